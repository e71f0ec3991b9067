/*
 * Concrete drawer menu that shows either a logged-in or a logged-out header and routes menu taps.
 * Invite opens a fragment in place, books and orders launch WDMyProjectsActivity with tab extras,
 * and share starts WDShareActivity; any other id falls through to the parent menu. showFragment
 * and backToHomeFragment keep the static HomeFragment.showCart flag and the activity's cart
 * container in step with whether the home fragment is current. Account visibility changes always
 * end by recomputing the books and orders rows and the remaining counts.
 */
package com.zalrolix.wrenda.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.freeprints.workflow.pages.home.PADrawerMenuScrollView;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.home.HomeBaseFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.MyProjectsBookListFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.MyProjectsFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.tellafriend.InviteAndEarnFragment;
import com.zalrolix.wrenda.workflow.pages.tellafriend.WDShareActivity;

import java.util.List;

public class PBDrawerMenuScrollView extends PADrawerMenuScrollView {

	/**
	 * Created lazily on the first invite tap and then reused, so later taps show the same fragment
	 * instance.
	 */
	private InviteAndEarnFragment tellAFriendFragment;

	public PBDrawerMenuScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PBDrawerMenuScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Supplies the home fragment type this menu uses in place of the parent's default.
	 */
	@Override
	public HomeBaseFragment createHomeFragment() {
		return new HomeFragment();
	}

	@Override
	public void setAccountInfoVisibility(boolean accountFlag) {
		// Logged in shows the account header with a greeting built from the first name, the
		// remaining-count widgets and a 74 dp info row with a 145×26 dp logo. Logged out shows the
		// login header, a 64 dp row with a larger 178×32 dp logo, and hides the counts.
		if (accountFlag) {
			loginLayout.setVisibility(View.GONE);
			accountLayout.setVisibility(View.VISIBLE);
			welcomeTitle.setText(String.format(RegionHelper.getString(R.string.MENU_HI),
					Account.getAccountFirstName()));
			remainingCountFrame.setVisibility(View.VISIBLE);
			// The parent may be absent, in which case only the logo size changes.
			ViewGroup phtoBookInfoLayout = (ViewGroup) photoBookLogoLayout.getParent();
			if (null != phtoBookInfoLayout) {
				phtoBookInfoLayout.getLayoutParams().height = WrendaCommonUtils.dipToPixels(74);
			}
			welcomeHomeLogo.getLayoutParams().width = WrendaCommonUtils.dipToPixels(145);
			welcomeHomeLogo.getLayoutParams().height = WrendaCommonUtils.dipToPixels(26);
			remainingCountText.setVisibility(View.VISIBLE);
			remainingTitle.setVisibility(View.VISIBLE);
			myOrdersLayout.setVisibility(View.VISIBLE);
			inviteEarnLayout.setVisibility(View.GONE);
		} else {
			loginLayout.setVisibility(View.VISIBLE);
			accountLayout.setVisibility(View.GONE);
			welcomeTitle.setText(RegionHelper.getString(R.string.MENU_WELCOME));
			// A negative bottom margin of 12 dp pulls the content below up toward the welcome
			// title. It is set only in the logged-out branch.
			MarginLayoutParams params = (MarginLayoutParams) welcomeTitle.getLayoutParams();
			params.bottomMargin = WrendaCommonUtils.dipToPixels(-12);
			remainingCountFrame.setVisibility(View.GONE);
			ViewGroup phtoBookInfoLayout = (ViewGroup) photoBookLogoLayout.getParent();
			if (null != phtoBookInfoLayout) {
				phtoBookInfoLayout.getLayoutParams().height = WrendaCommonUtils.dipToPixels(64);
			}
			welcomeHomeLogo.getLayoutParams().width = WrendaCommonUtils.dipToPixels(178);
			welcomeHomeLogo.getLayoutParams().height = WrendaCommonUtils.dipToPixels(32);
			remainingCountText.setVisibility(View.GONE);
			remainingTitle.setVisibility(View.GONE);
			myOrdersLayout.setVisibility(View.GONE);
			inviteEarnLayout.setVisibility(View.GONE);
		}
		// Runs after both branches. It decides the final visibility of the books and orders rows,
		// overriding the orders setting made above.
		updateBookLinksVisibility();
		udpateRemainCountsCtrls();
	}

	private void updateBookLinksVisibility() {
		// An empty or null book list both count as having no books.
		boolean hasBooks = PhotoBookManager.getInstance().allPhotoBooks() != null
				&& PhotoBookManager.getInstance().allPhotoBooks().size() > 0;

		boolean hasOrders = !TextUtils.isEmpty(Account.getLastOrderNo());
		if (null != myBooksLayout) {
			// The books row is hidden only when the user is logged out and has no books. A
			// logged-in user always sees it.
			if (!Account.hasLogin() && !hasBooks) {
				myBooksLayout.setVisibility(View.GONE);
			} else {
				myBooksLayout.setVisibility(View.VISIBLE);
			}
		}
		if (null != myOrdersLayout) {
			// Orders need a login plus either a book or a stored last order number. For example,
			// logged in with no books but order number "A1" shows the row.
			if (!Account.hasLogin() || (!hasBooks && !hasOrders)) {
				myOrdersLayout.setVisibility(View.GONE);
			} else {
				// Reached only when logged in, so the books row has just been made VISIBLE and
				// orders copies that state.
				myOrdersLayout.setVisibility(myBooksLayout.getVisibility());
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.menu_inviteearn_layout: {
			// The alert helper returns false when there is no network, and the tap is then
			// ignored.
			if (NetworkHelper.checkNetworkAvailableAndAlert(getContext())) {
				if (drawerLayout != null) {
					drawerLayout.closeDrawers();
					// The fragment switch and title change run 300 ms after the drawers are told
					// to close.
					drawerLayout.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (tellAFriendFragment == null) {
								tellAFriendFragment = InviteAndEarnFragment.newInstacne();
							}
							showFragment(tellAFriendFragment);
							changeTitle(R.string.INVITE_FRIENDS);
						}
					}, 300);
				}
			}
		}
			break;
		case R.id.menu_mybooks_layout:
			if (drawerLayout != null) {
				drawerLayout.closeDrawers();

				// Queued on this view's message loop rather than run inline, so the activity
				// launch happens after closeDrawers returns.
				post(new Runnable() {

					@Override
					public void run() {
						// The static jump flag is set before the activity starts.
						MyProjectsFragment.pendingTabJump = true;
						Intent homeIntent = new Intent(activity, WDMyProjectsActivity.class);
						List<PhotoBookManager.PhotoBookInfo> arrays = PhotoBookManager.getInstance().allPhotoBooks();
						boolean isShowNewPremadeBooks = PremadeBooksHelper.getInstance().hasNewPremadeBooks();
						boolean premadeBookNotEmpty = PremadeBooksHelper.getInstance().hasPremadeBooks();
						// Opens the premade-books tab when new premade books exist, or when
						// premade books exist and the project list is empty but not null.
						// Otherwise it opens the in-progress tab. For example, no new premade
						// books, some premade books and an empty list gives "freeprintsbooks".
						if (isShowNewPremadeBooks || (premadeBookNotEmpty && null != arrays && arrays.size() <= 0)) {
							homeIntent.putExtra("subjump", "freeprintsbooks");
						} else {
							homeIntent.putExtra("subjump", "inprogress");
						}
						homeIntent.putExtra("show_premadebook_tab", premadeBookNotEmpty);
						homeIntent.putExtra("fromWhere", "mybooks");

						// CLEAR_TOP brings an existing WDMyProjectsActivity in this task forward
						// and removes the activities above it instead of stacking a second copy.
						homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						activity.startActivity(homeIntent);
						activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
						// if current activity is
						// BaseStartActivity,
						// use it, or I will open
						// project activity and
						// close current activity
						if (!(activity instanceof BaseStartActivity)) {
							activity.finish();
						}
					}
				});

			}
			break;
		case R.id.menu_myorders_layout: {
			if (drawerLayout != null) {
				drawerLayout.closeDrawers();
				// Same launch pattern as the books entry, but fixed to the purchased tab and
				// delayed 300 ms instead of posted.
				drawerLayout.postDelayed(new Runnable() {

					@Override
					public void run() {

						MyProjectsFragment.pendingTabJump = true;
						Intent homeIntent = new Intent(activity, WDMyProjectsActivity.class);
						homeIntent.putExtra("subjump", "purchased");
						homeIntent.putExtra("fromWhere", "myorders");

						homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						activity.startActivity(homeIntent);
						activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

						// if current activity is BaseStartActivity,
						// use it, or I will open project activity
						// and close current activity
						if (!(activity instanceof BaseStartActivity)) {
							activity.finish();
						}

					}
				}, 300);

			}
		}
			break;
		case R.id.menu_share_layout:
			if (drawerLayout != null) {
				drawerLayout.closeDrawers();
				// Starts the share screen right away without finishing the current activity.
				Intent it = new Intent(activity, WDShareActivity.class);
				activity.startActivity(it);
			}
			break;
		default:
			// Unhandled ids go to the parent's click handling.
			super.onClick(v);
			break;
		}

	}

	@Override
	public void showFragment(Fragment fragment) {
		super.showFragment(fragment);
		// After the parent has switched fragments, the cart is shown only when the current
		// fragment is the home fragment. Every other fragment hides it and clears the static flag.
		if (curFragment != homeFragment) {
			HomeFragment.showCart = false;
			this.setCartContainerVisibility(false);
		} else {
			HomeFragment.showCart = true;
			this.setCartContainerVisibility(true);
		}
	}

	private void setCartContainerVisibility(boolean isShow) {
		// shows or hides the activity's cart container
		FrameLayout cartContainer = (FrameLayout) activity.findViewById(R.id.cart_container);
		// Layouts without a cart_container view are left untouched.
		if (cartContainer != null) {
			if (isShow) {
				cartContainer.setVisibility(VISIBLE);
			} else {
				cartContainer.setVisibility(GONE);
			}
		}
	}

	@Override
	public void backToHomeFragment() {
		// Already home, so the back press, the stack clearing and the title reset are all skipped.
		if (curFragment == homeFragment) {
			return;
		}

		if (curFragment instanceof MyProjectsFragment) {
			// Leaving projects shows the cart only if no book-list action mode is active, although
			// showCart is forced to true further down.
			HomeFragment.showCart = !MyProjectsBookListFragment.actionModeActive;
			homeFragment.hideContinueInProgressBook();
		}
		activity.onBackPressed();
		if (activity.getSupportFragmentManager().getBackStackEntryCount() != 0) {
			// The loop re-reads the count on every pass. One inclusive pop of everything plus
			// executePendingTransactions drops it to zero. With three entries, pass 0 empties the
			// stack and the loop ends.
			for (int i = 0; i < activity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
				try {
					activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					activity.getSupportFragmentManager().executePendingTransactions();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The home fragment is re-shown only once the stack is empty and it is still attached to
		// the activity.
		if (homeFragment != null && activity.getSupportFragmentManager().getBackStackEntryCount() == 0
				&& homeFragment.isAdded()) {
			activity.getSupportFragmentManager().beginTransaction().show(homeFragment).commit();
			homeFragment.hideContinueInProgressBook();
		}

		// The state is reset even when the home fragment was not re-shown above. This includes the
		// current fragment, the cart flag and its visibility, the cleared title and the
		// highlighted menu item.
		curFragment = homeFragment;
		HomeFragment.showCart = true;
		homeFragment.cartVisibleOrGone(activity);
		changeTitle(0);

		changeItemBgState(HomeFragment.class.getName());
	}

}
