/*
 * Builds the app's navigation drawer as a scroll view inflated from a layout, and wires each menu
 * row either to a fragment in the host activity's root_layout container or to another activity.
 * Construction calls initView, which inflates the layout, binds views through findViewById, fills
 * the account header through refreshDrawer and then installs the home fragment. showFragment
 * stacks menu fragments over home on the back stack, while replaceFragment clears the stack first.
 * Both record curFragment and highlight the matching row through changeItemBgState. The account
 * header, free-count badge, photo book links and photo tile link are recomputed from the static
 * Account, region and developer preference state whenever refreshDrawer, udpateRemainCountsCtrls
 * or updateAccountInfoAsync run.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.feedback.rating.RatingDialog;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.DebugLog;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.FontHelper;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoBookManager.PhotoBookInfo;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.DeveloperOptionsDialog;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.view.BaseDrawerMenuScrollView;
import com.zalrolix.wrenda.workflow.pages.account.AccountSettingsFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.ContactUsFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeBaseFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeMenuFragment;
import com.zalrolix.wrenda.workflow.pages.home.PrivacyTermsFragment;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.MyProjectsFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.tellafriend.WDShareActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.List;

import org.json.JSONObject;

public class PADrawerMenuScrollView extends BaseDrawerMenuScrollView implements View.OnClickListener {

	/**
	 * Tag under which the hidden home fragment is added when the drawer is disabled, so a
	 * recreated activity can find it again instead of adding a duplicate.
	 */
	private final static String TAG_HOME = "drawer_home_fragment";

	protected ViewGroup homeLayout;
	protected ViewGroup loginLayout = null;
	protected ViewGroup accountLayout = null;
	protected ViewGroup faqsLayout = null;
	protected ViewGroup productInfoLayout = null;
	protected ViewGroup contactUsLayout = null;
	protected ViewGroup inviteEarnLayout = null;
	protected ViewGroup writeReviewLayout = null;
	protected ViewGroup shareLayout=null;
	protected ViewGroup spareLayout=null;
	protected ViewGroup settingsLayout = null;
	protected ViewGroup myOrdersLayout = null;
	protected ViewGroup myBooksLayout = null;
	protected ViewGroup accountInformationLayout = null;
	protected ViewGroup freeprintsLogoLayout = null;
	protected ViewGroup photoBookLinkContainer = null;

	protected TextView welcomeTitle = null;
	protected FrameLayout remainingCountFrame = null;
	protected LinearLayout logoLayout = null;
	protected ViewGroup photoBookLogoLayout = null;

	protected ImageView welcomeHomeLogo = null;
	protected TextView remainingCountText = null;
	protected TextView remainingTitle = null;


	private TextView photoTileLinkText;
	private TextView photoTileLinkIcon;
	private ImageView photoTileIcon;
	private ImageView accountNoticeIcon;
	private ViewGroup photoTileLinkContainer;
	private ViewTreeObserver.OnGlobalLayoutListener photoTileLinkLayoutListener = null;

	/**
	 * Set from outside through setDrawerLayout and null until then. Click handling skips closing
	 * the drawers while it is null.
	 */
	protected DrawerLayout drawerLayout;

	/**
	 * Menu fragments are created lazily on their first click and then reused, so showFragment may
	 * receive an instance that is still added and only needs attaching.
	 */
	protected HomeMenuFragment settingsFragment = null;
	protected AccountSettingsFragment changePasswordFragment=null;
	protected ContactUsFragment feedbackFragment=null;
	protected PrivacyTermsFragment faqsFragment=null;

	// time of the first tap of the current series on the welcome title, and taps counted since
	private long lastTapTime = 0L;
	private long tapCount = 0L;

	/**
	 * Maps a fragment or activity class name to the id of the menu row that stands for it;
	 * changeItemBgState looks names up here. A class without an entry, such as the home fragment,
	 * highlights no row. WDMyProjectsActivity appears twice, once plain and once with a
	 * "Purchased" suffix, giving two distinct keys.
	 */
	private static ArrayMap<String, Integer> classNameToMenuId =new ArrayMap<>();
	static{
		classNameToMenuId.put(AccountSettingsFragment.class.getName(), R.id.menu_account_layout);
		classNameToMenuId.put(PrivacyTermsFragment.class.getName(), R.id.menu_faqs_layout);
		classNameToMenuId.put(ContactUsFragment.class.getName(), R.id.menu_contactus_layout);
		classNameToMenuId.put(HomeMenuFragment.class.getName(), R.id.menu_settings_layout);
		classNameToMenuId.put(WDMyProjectsActivity.class.getName(), R.id.menu_mybooks_layout);
		classNameToMenuId.put(WDMyProjectsActivity.class.getName()+"Purchased", R.id.menu_myorders_layout);
		classNameToMenuId.put(WDShareActivity.class.getName(), R.id.menu_share_layout);

	}

	public PADrawerMenuScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs, 0);
	}

	public PADrawerMenuScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}

	@Override
	protected void initView(Context context, AttributeSet attrs, int defStyle) {
		// Rejects a null context or one that is not an FBYActivity. The cast further down also
		// needs an FBYDrawerBaseActivity, so any other FBYActivity fails there with a
		// ClassCastException.
		if (null == context) {
			throw new IllegalArgumentException();
		} else if (!(context instanceof FBYActivity)) {
			throw new IllegalArgumentException();
		}

		if (null != attrs) {
			// Index 1 of the styled attributes holds the drawer-enabled flag, defaulting to true,
			// and index 0 holds the root layout id, defaulting to R.id.root_layout. The recycle
			// call in finally releases the TypedArray even if a read throws.
			TypedArray a = context.obtainStyledAttributes(attrs, DebugLog.CirclePageIndicatorStyleable.DrawMenuScrollView, defStyle, 0);
			try {
				drawerEnabled = a.getBoolean(1, true);
				rootLayoutId = a.getInteger(0, R.id.root_layout);
			} finally {
				a.recycle();
			}
		}

		// add view into parent container
		this.activity = (FBYDrawerBaseActivity)context;
		inflater = LayoutInflater.from(context);
		// The layout must be inflated into this view before findViewById binds the fields, and
		// refreshDrawer must come after the binding because it dereferences those fields without
		// null checks.
		inflater.inflate(R.layout.pa_drawer_scroll_view, this);
		findViewById();
		refreshDrawer();

		if(activity instanceof BaseStartActivity) {
			((BaseStartActivity)activity).resetLaunchFragment();
		}

		// With the drawer enabled, home replaces the root content and becomes current. Otherwise
		// it is added hidden and curFragment stays unset, so isCurrentHome() is false until
		// something sets it; a recreated activity keeps the hidden home it restored instead of
		// adding a second one.
		homeFragment = createHomeFragment();
		if (drawerEnabled) {
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, homeFragment).commit();
			curFragment = homeFragment;
		} else {
			Fragment restoredHome = activity.getSupportFragmentManager().findFragmentByTag(TAG_HOME);
			if (restoredHome instanceof HomeBaseFragment) {
				homeFragment = (HomeBaseFragment) restoredHome;
			} else {
				activity.getSupportFragmentManager().beginTransaction().add(R.id.root_layout, homeFragment, TAG_HOME).hide(homeFragment).commit();
			}
		}
	}

	/**
	 * Factory hook for the home fragment that a subclass can override to supply another
	 * HomeBaseFragment. This one returns the HomeFragment of this app's own package, named in full
	 * because the imported HomeFragment is a different class.
	 */
	public HomeBaseFragment createHomeFragment(){
		return new com.alnoro.freeprints.workflow.pages.home.HomeFragment();
	}
	
	
	@Override
	public void setDrawerLayout(DrawerLayout layout){
		this.drawerLayout = layout;
	}
	

	/**
	 * Reference equality, so a second HomeFragment instance on screen does not count as home.
	 */
	@Override
	public boolean isCurrentHome()
	{
		return curFragment == homeFragment;
	}

	/**
	 * Shows a menu fragment over the current content and records it as current; a null fragment is
	 * ignored. An instance that is still added is only re-attached, with no new back-stack entry.
	 * A new instance is added on top in root_layout and pushed onto the back stack, so Back
	 * returns to what was there before.
	 */
	public void showFragment(Fragment fragment)
	{
		if(fragment == null)
			return;

		if(fragment != null) {
			changeItemBgState(fragment.getClass().getName());
		}

		FragmentTransaction transaction= activity.getSupportFragmentManager().beginTransaction();

		if(fragment.isAdded())
		{
			transaction.attach(fragment);
			
		}else {
			
	
			// When a menu fragment is on top, the top back-stack entry is popped first and a
			// hidden home is made visible again beneath the new fragment. popBackStack is
			// asynchronous, and it is queued ahead of this transaction's commit.
			if (curFragment != homeFragment) {
				activity.getSupportFragmentManager().popBackStack();
				
				if (homeFragment!=null&&homeFragment.isHidden()) {
					transaction.show(homeFragment);
				}
			}
			transaction.add(R.id.root_layout, fragment);
			transaction.addToBackStack(null);
		}

		// commit throws IllegalStateException once the activity has saved its state. The method
		// then returns without changing curFragment, so the previous fragment stays current.
		try {
			transaction.commit();
		} catch(IllegalStateException e) {
			e.printStackTrace();
			return;
		}
		// A My Projects fragment reloads its purchased list each time it is shown here.
		if (fragment instanceof MyProjectsFragment){
			((MyProjectsFragment)fragment).freshPurchasedList();
		}
		

		curFragment=fragment;
	}

	/**
	 * Clears the back stack and replaces the current fragment.
	 */
	@Override
	public void replaceFragment(Fragment fragment) {
		if(fragment == null)
			return;
		if(fragment != null) {
			changeItemBgState(fragment.getClass().getName());
		}

		// popBackStack with a null name and POP_BACK_STACK_INCLUSIVE pops every entry, and
		// executePendingTransactions applies the pop at once. The count re-read by the loop
		// condition is therefore zero after the first pass. A failure in a pass is printed and the
		// loop goes on.
		if (activity.getSupportFragmentManager().getBackStackEntryCount() != 0) {
			for (int i = 0; i < activity.getSupportFragmentManager().getBackStackEntryCount(); i++) {
				try {
					activity.getSupportFragmentManager().popBackStack(null,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
					activity.getSupportFragmentManager()
							.executePendingTransactions();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		// Unlike showFragment, a new fragment takes root_layout through replace, so the previous
		// content is removed rather than kept underneath. The transaction is still pushed onto the
		// back stack.
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		if (fragment.isAdded()) {
			transaction.attach(fragment);
		} else {
			transaction.replace(R.id.root_layout, fragment);
		}
		// If commit throws IllegalStateException because state was saved, the activity's back
		// handling runs and the same transaction is committed with commitAllowingStateLoss, whose
		// changes can be lost on restore. If that also fails, the error is logged and the method
		// returns before touching curFragment. Any other exception is logged and the method
		// continues.
		try {
			transaction.addToBackStack(null);
			transaction.commit();
		} catch (IllegalStateException e) {
			try {
				activity.onBackPressed();
				transaction.commitAllowingStateLoss();
			} catch (Exception ex) {
				PhotobookLogger.error(ex.toString());
				return;
			}
		} catch (Exception e) {
			PhotobookLogger.error(e.toString());
		}
		// Only the imported HomeFragment type replaces the stored home reference, and only when
		// one is already stored and differs. Title 0 is the value passed for home.
		if (fragment instanceof HomeFragment) {
			if (null != homeFragment && homeFragment != fragment){
				homeFragment = (HomeFragment) fragment;
			}

			changeTitle(0);
		}
		curFragment = fragment;
		// Highlighting is applied again after the transaction, with the same class name as at the
		// start.
		changeItemBgState(fragment.getClass().getName());
	}

	@Override
	public void refreshDrawer(){
		setAccountInfoVisibility(Account.hasLogin());
		//plus statusbar's height
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			 int s_height = DeviceUtils.getStatusHeight(getContext()) ;
			 LinearLayout.LayoutParams lp_home = (LinearLayout.LayoutParams) homeLayout.getLayoutParams();
              if(!WrendaCommonUtils.isScreenLandscape(getContext())){
                      lp_home.topMargin=s_height;
              }
              else{
                      lp_home.topMargin=0;
              }
              homeLayout.setLayoutParams(lp_home);
		}
		// The count badge and photo tile link are recomputed after the account area, so they see
		// the same login state.
		udpateRemainCountsCtrls();

		updatePhotoTileLinkVisibility();
	}



	/**
	 * Switches the header between its logged-in and logged-out forms. Logged in: the account row
	 * replaces the login row, the greeting is MENU_HI formatted with the first name, the logo box
	 * is 74dp tall and the logo is 145 by 26 dp. Logged out: the reverse, with the welcome title
	 * pulled up by a -12dp bottom margin, a 64dp box, a 178 by 32 dp logo, and the activity's
	 * photo tile notice cleared.
	 */
	@Override
	public void setAccountInfoVisibility(boolean isVisible){
		if(isVisible){
			loginLayout.setVisibility(View.GONE);
			accountLayout.setVisibility(View.VISIBLE);
			// A non-zero email status shows the account notice icon both in the activity and in
			// this drawer, and zero hides both. Either icon may be missing, hence the null checks.
			if (Account.getEmailStatus() != 0) {
				if (activity.getIconAccountNotice() != null) {
					activity.getIconAccountNotice().setVisibility(View.VISIBLE);
				}
				if (accountNoticeIcon != null) {
					accountNoticeIcon.setVisibility(VISIBLE);
				}
			}else {
				if (activity.getIconAccountNotice() != null) {
					activity.getIconAccountNotice().setVisibility(View.GONE);
				}
				if (accountNoticeIcon != null) {
					accountNoticeIcon.setVisibility(GONE);
				}
			}
			welcomeTitle.setText(String.format(RegionHelper.getString(R.string.MENU_HI), Account.getAccountFirstName()));
			remainingCountFrame.setVisibility(View.VISIBLE);
			// The box that is resized is the parent of the logo layout visible in this region: the
			// freeprints logo in IN and the photo book logo elsewhere. A detached layout with no
			// parent is skipped.
			ViewGroup parent = (ViewGroup) logoLayout.getParent();
			if(!RegionHelper.isIN()){
				parent = (ViewGroup) photoBookLogoLayout.getParent();
			}
			if(parent != null){
				parent.getLayoutParams().height =  WrendaCommonUtils.dipToPixels(74);
			}
			
			welcomeHomeLogo.getLayoutParams().width = WrendaCommonUtils.dipToPixels(145);
			welcomeHomeLogo.getLayoutParams().height = WrendaCommonUtils.dipToPixels(26);
			remainingCountText.setVisibility(View.VISIBLE);
			remainingTitle.setVisibility(View.VISIBLE);
			myOrdersLayout.setVisibility(View.VISIBLE);
		}else {
			loginLayout.setVisibility(View.VISIBLE);
			accountLayout.setVisibility(View.GONE);
			welcomeTitle.setText(RegionHelper.getString(R.string.MENU_WELCOME));
			((ViewGroup.MarginLayoutParams) welcomeTitle.getLayoutParams()).bottomMargin =  WrendaCommonUtils.dipToPixels(-12);
			remainingCountFrame.setVisibility(View.GONE);
			ViewGroup parent = (ViewGroup) logoLayout.getParent();
			if(!RegionHelper.isIN()){
				parent = (ViewGroup) photoBookLogoLayout.getParent();
			}
			if(parent != null){
				parent.getLayoutParams().height =  WrendaCommonUtils.dipToPixels(64);
			}
			welcomeHomeLogo.getLayoutParams().width = WrendaCommonUtils.dipToPixels(178);
			welcomeHomeLogo.getLayoutParams().height = WrendaCommonUtils.dipToPixels(32);
			remainingCountText.setVisibility(View.GONE);
			remainingTitle.setVisibility(View.GONE);
			myOrdersLayout.setVisibility(View.GONE); 
			activity.setPhotoTileNoticeVisibility(false);
		}

		updateBookLinksVisibility();

	}

	/**
	 * Shows at most one of the My Books row and the photo book link. A logged-in Purchaser or
	 * Registrant gets My Books, a Lurker gets the link, and any other account type, or no login,
	 * hides both.
	 */
	private void updateBookLinksVisibility() {
		List<PhotoBookInfo>
				myPhotobookList = PhotoBookManager.getInstance().allPhotoBooks();
		int visibleItemCount = 0;

		if (myPhotobookList != null) {
			visibleItemCount = myPhotobookList.size();
		}
		if (Account.hasLogin()) {
			if (Account.getAccountType() == Account.eAccountType.Purchaser

					|| Account.getAccountType() == Account.eAccountType.Registrant

					) {
				myBooksLayout.setVisibility(View.VISIBLE);
				photoBookLinkContainer.setVisibility(View.GONE);
			} else {
				myBooksLayout.setVisibility(View.GONE);
				if (Account.getAccountType() == Account.eAccountType.Lurker ) {
					photoBookLinkContainer.setVisibility(View.VISIBLE);
				}else{
					photoBookLinkContainer.setVisibility(View.GONE);
				}
			}
		} else {
			photoBookLinkContainer.setVisibility(View.GONE);
			myBooksLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public HomeBaseFragment getHomeFragment(){
		return homeFragment;
	}

	/**
	 * Reuses one contact fragment and refreshes its text on each later call. On the photo book
	 * design screen, the common menu is switched off before the fragment is shown.
	 */
	@Override
	public void showFeedBackFragment(){
		if(feedbackFragment==null) {
			feedbackFragment=new ContactUsFragment();
		}else{
			feedbackFragment.refreshText();
		}

		if(activity instanceof WDDesignPhotoBookActivity){
			((WDDesignPhotoBookActivity)(activity)).showCommonMenu(false, null);
		}
		showFragment(feedbackFragment);
		changeTitle(R.string.contact_us);
	}

	@Override
	public Fragment getCurFragment(){
		return curFragment;
	}
	
	@Override
	public void setCurFragment(Fragment fragment){
		curFragment = fragment;
	}
	
	/**
	 * Goes back one step through the activity's own back handling. Home is shown and made current
	 * with title 0 only when the back stack is empty afterwards; otherwise curFragment keeps its
	 * old value. Because home has no entry in classNameToMenuId, the last call clears the
	 * highlight from every mapped row.
	 */
	@Override
	public void backToHomeFragment(){
		if(curFragment==homeFragment){
			return ;
		}
		activity.onBackPressed();
		if (null != homeFragment && activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
			activity.getSupportFragmentManager().beginTransaction().show(homeFragment).commit();
			curFragment = homeFragment;
			changeTitle(0);
		}
		changeItemBgState(homeFragment.getClass().getName());
	}

	/**
	 * Binds each menu view and registers this view as the click listener of the clickable rows. It
	 * must run after inflation, and every later update reads the fields it sets.
	 */
	@Override
	protected void findViewById() {
		homeLayout = (ViewGroup) findViewById(R.id.menu_home_layout);
		homeLayout.setOnClickListener(this);
		loginLayout = (ViewGroup)findViewById(R.id.menu_login_layout);
		loginLayout.setOnClickListener(this);
		accountLayout = (ViewGroup)findViewById(R.id.menu_account_layout);
		accountLayout.setOnClickListener(this);

		FontHelper fh = FontHelper.getInstance();
		Typeface fontTG = fh.loadTypeface(R.raw.trade_gothic_lt_pro_bold, true);
		photoTileLinkIcon = (TextView) findViewById(R.id.sliding_menu_phototile_link_icon);
		photoTileLinkIcon.setTypeface(fontTG);
		photoTileIcon = (ImageView) findViewById(R.id.sliding_menu_pt_icon);
		photoTileLinkText = (TextView) findViewById(R.id.sliding_menu_phototile_link);
		photoTileLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_phototile_link_container);
		photoTileLinkContainer.setOnClickListener(this);

		accountNoticeIcon = (ImageView) findViewById(R.id.account_notice_drawer);

		myOrdersLayout = (ViewGroup) findViewById(R.id.menu_myorders_layout);
		myOrdersLayout.setOnClickListener(this);

		myBooksLayout = (ViewGroup) findViewById(R.id.menu_mybooks_layout);
		myBooksLayout.setOnClickListener(this);
		photoBookLinkContainer = (ViewGroup) findViewById(R.id.sliding_menu_photobook_link_container);
		photoBookLinkContainer.setOnClickListener(this);
		
		productInfoLayout = (ViewGroup)findViewById(R.id.menu_productinfo_layout);
		productInfoLayout.setOnClickListener(this);

		faqsLayout = (ViewGroup)findViewById(R.id.menu_faqs_layout);
		faqsLayout.setOnClickListener(this);
		contactUsLayout = (ViewGroup)findViewById(R.id.menu_contactus_layout);
		contactUsLayout.setOnClickListener(this);
		settingsLayout=(ViewGroup)findViewById(R.id.menu_settings_layout);
		settingsLayout.setOnClickListener(this);
		inviteEarnLayout =(ViewGroup)findViewById(R.id.menu_inviteearn_layout);
		shareLayout =(ViewGroup)findViewById(R.id.menu_share_layout);
		// In IN the invite row is hidden, share is clickable and both book entries start hidden.
		// Elsewhere share and product info are shown, and the invite row is clickable and
		// relabelled with the bonus prints text.
		if (RegionHelper.isIN()) {
			inviteEarnLayout.setVisibility(View.GONE);
			
			shareLayout.setOnClickListener(this);

			myBooksLayout.setVisibility(GONE);
			photoBookLinkContainer.setVisibility(GONE);

		} else {

			shareLayout.setVisibility(View.VISIBLE);
			inviteEarnLayout.setOnClickListener(this);
			shareLayout.setOnClickListener(this);
			productInfoLayout.setVisibility(View.VISIBLE);
			
			TextView inviteTv=(TextView)findViewById(R.id.sliding_menu_inviteearn);
			inviteTv.setText(R.string.TXT_EARN_BONUS_PRINTS);

		}

		writeReviewLayout =(ViewGroup)findViewById(R.id.menu_writereview_layout);
		writeReviewLayout.setOnClickListener(this);
		accountInformationLayout = (ViewGroup) findViewById(R.id.menu_account_information);

		welcomeTitle = (TextView) findViewById(R.id.menu_welcome_title);
		// Hidden gesture: the first touch opens a window of 5 seconds measured from that touch,
		// and each further touch inside it adds one. When tapCount reaches 15, on the 16th touch
		// within 5 seconds of the first, server development mode is switched and counting
		// restarts. Returning false leaves the touch to normal handling.
		welcomeTitle.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (System.currentTimeMillis() - lastTapTime > 5000) {
						lastTapTime = System.currentTimeMillis();
						tapCount = 0;
					}else{
						// increase tap count 
						tapCount += 1;
						if (tapCount >= 15) {
							// switch server development mode
							if (activity != null) {
								DeveloperOptionsDialog adlg = new DeveloperOptionsDialog(activity);
								adlg.switchServerDevelopmentMode();
							}
							lastTapTime = System.currentTimeMillis();
							tapCount = 0;
						}
					}
				}
				return false;
			}
		});

		welcomeHomeLogo = (ImageView) findViewById(R.id.welcome_home_logo);
		remainingCountText = (TextView) findViewById(R.id.sliding_menu_remaining_count);
		remainingCountFrame = (FrameLayout) findViewById(R.id.remaining_count_frame);
		logoLayout = (LinearLayout) findViewById(R.id.layout_logo);
		photoBookLogoLayout = (ViewGroup) findViewById(R.id.layout_pb_logo);
		remainingTitle = (TextView) findViewById(R.id.remaining_title);
		// Outside IN, the remaining title lives in the photo book header, so later visibility
		// changes go to that view instead.
		if(!RegionHelper.isIN()){
			remainingTitle = (TextView) findViewById(R.id.remaining_title_pb);
		}
		freeprintsLogoLayout = (ViewGroup) findViewById(R.id.sliding_menu_fplogo);
		
		if(RegionHelper.isIN()){
			logoLayout.setVisibility(View.VISIBLE);
			photoBookLogoLayout.setVisibility(View.GONE);
		}else{
			logoLayout.setVisibility(View.GONE);
			photoBookLogoLayout.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Every row's action runs 300 ms after the tap. Inside the delayed task the drawers close
	 * first, and the tapped row stays disabled while its case runs. The row is re-enabled after
	 * the switch, including when a case leaves early through break.
	 */
	@Override
	public void onClick(final View v) {
		// handle the click after a short delay
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(drawerLayout!=null)
					drawerLayout.closeDrawers();

				v.setEnabled(false);

				switch (v.getId()) {
					case R.id.menu_home_layout: {
						activity.backToHome();
					}
						break;
					case R.id.menu_login_layout:
						// Stores page number 1 under CreateAccountSign_page_number in the
						// preference store before email sign-in opens.
						PreferenceStore.instance().putInt("CreateAccountSign_page_number", 1);
						NavigationUtils.SignWithEmail(getContext(), activity);
						break;

					case R.id.menu_myorders_layout: {
						showMyOrders();
					}
					
						break;
					case R.id.menu_account_layout:
						showChangePasswordFragment();
						activity.setTitle(RegionHelper.getString(R.string.account_settings));
						break;
					case R.id.sliding_menu_photobook_link_container:
						// In IN the photo book link sets the product type to photo book and starts
						// photo selection. Elsewhere it opens My Books through showMyBooks.
						if(RegionHelper.isIN()) {
							PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
							com.alnoro.freeprints.workflow.pages.home.HomeFragment.startSelectPhoto(activity);
						}else {
							showMyBooks();
						}
						break;
					case R.id.menu_mybooks_layout: {
						// Sets pendingTabJump for MyProjectsFragment to read. The tab logic
						// matches showMyBooks, but no fromWhere extra is added in this case.
						MyProjectsFragment.pendingTabJump = true;
						Intent intent = new Intent(activity, WDMyProjectsActivity.class);

						List<PhotoBookInfo>
								myPhotobookList = PhotoBookManager.getInstance().allPhotoBooks();
						boolean
								hasNewPremadeBooks =
								PremadeBooksHelper.getInstance().hasNewPremadeBooks();
						boolean
								hasPremadeBooks =
								PremadeBooksHelper.getInstance().hasPremadeBooks();

						// freeprintsbooks is chosen when there are new premade books, or when
						// premade books exist and the user's own list is non-null and empty.
						// Example: no new books, premade books present and 0 own books gives
						// freeprintsbooks, while 2 own books or a null list gives inprogress.
						String tabName = "inprogress";
						if (hasNewPremadeBooks
								|| (!hasNewPremadeBooks && hasPremadeBooks && myPhotobookList != null
								&& myPhotobookList.size() <= 0)) {
							tabName = "freeprintsbooks";
						}

						intent.putExtra("show_premadebook_tab", hasPremadeBooks);

						WDMyProjectsActivity.prepareIntent(intent, "mybooks", tabName);

						// CLEAR_TOP closes any activities above an existing My Projects instance
						// in the task. The current activity is then finished unless it is a
						// BaseStartActivity, which stays in the task.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						intent.addCategory("android.intent.category.DEFAULT");
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
						if (!(activity instanceof BaseStartActivity)) {
							activity.finish();
						}
					}
						break;
					case R.id.menu_productinfo_layout: {
						// The web page opens after a further 300 ms posted through drawerLayout,
						// so this case needs setDrawerLayout to have been called.
						drawerLayout.postDelayed(new Runnable() {
							@Override
							public void run() {
								String sURL = Preference.urlForStaticPage("preview.php");
								Intent intent = new Intent(activity, WebViewActivity.class);
								intent.addCategory("android.intent.category.DEFAULT");

								android.os.Bundle b = new android.os.Bundle();

								b.putString("WebData", sURL);
								b.putString("Title", RegionHelper.getString(R.string.product_info));
								b.putBoolean("DoneActionBar", false);
								intent.putExtras(b);

								activity.startActivity(intent);
								activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
							}
						}, 300);
					}
						break;
					case R.id.menu_faqs_layout:
						// The FAQ fragment is built once, with argument 0, and reused on later
						// taps.
						if(faqsFragment==null) {
							faqsFragment = PrivacyTermsFragment.newInstacne(getContext(), 0);
						}
						showFragment(faqsFragment);
						changeTitle(R.string.FAQs);
						break;
					case R.id.menu_contactus_layout:
						showFeedBackFragment();
						break;

					case R.id.menu_settings_layout://my settings
						if(settingsFragment==null)
							settingsFragment=new HomeMenuFragment();
						showFragment(settingsFragment);
						changeTitle(R.string.TXT_SETTINGS);
						break;
					case R.id.menu_share_layout:
						// Share acts only in IN; elsewhere the case starts nothing.
						if (RegionHelper.isIN()) {
							Intent intent = new Intent(activity, WDShareActivity.class);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_up);
						}
						break;
					case R.id.menu_writereview_layout:
						// Without a network the helper alerts the user and the case ends here.
						if(!NetworkHelper.checkNetworkAvailableAndAlert(getContext()))
							break;
						final RatingDialog alertDialog=new RatingDialog(activity);
						// Only the feedback-positive callback acts, opening the contact fragment;
						// the other callbacks do nothing here.
						alertDialog.setAdditionalListener(new RatingDialog.AdditionalListener() {
							@Override
							public void handlePositive() {

							}

							@Override
							public void handleNegative() {
	
							}

							@Override
							public void handleNeutral() {

							}

							@Override
							public void handleFeedBackPositive() {
								showFeedBackFragment();
							}

	                        @Override
	                        public void handleFeedBackNegative() {

	                        }
						});
						alertDialog.setDialogMessage(RegionHelper.getString(R.string.DLG_TEXT_GOOD_FEEDBACK));
						alertDialog.setDialogTitle(RegionHelper.getString(R.string.DLG_TITLE_RATE_ASK));
						alertDialog.setPositiveBtn(RegionHelper.getString(R.string.BTN_RATE));
						alertDialog.setNegativeBtn(RegionHelper.getString(R.string.BTN_NO_THANKS));
						alertDialog.setNeutralBtn(RegionHelper.getString(R.string.BTN_LATER));
						alertDialog.showInitFeedbackDialog();

						break;
					case R.id.sliding_menu_phototile_link_container:
						// photo tile page
						photoTileLinkContainer.setEnabled(false);
						String ptLink_in_Drawer = DeveloperPreferences.getPTLink();

						// An empty or null link launches nothing. A non-empty link is opened as an
						// ACTION_VIEW intent in a new task, and a failure, such as no app handling
						// the URI, is printed. Home is shown and the drawers close in either case.
						if (!TextUtils.isEmpty(ptLink_in_Drawer)) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(ptLink_in_Drawer));
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// close menu, back to home
						activity.backToHome();
						if (drawerLayout != null) {
							drawerLayout.closeDrawers();
						}
						photoTileLinkContainer.setEnabled(true);
						break;
					default:
						break;
				}

				v.setEnabled(true);
			}
		}, 300);

	}

	/**
	 * Opens My Projects on its orders section. In IN it passes only subjump purchased and
	 * fromWhere myorders. Elsewhere it picks the tab as for My Books and prepares the intent for
	 * myorders. The launch flags, animation and finishing rule match the My Books case.
	 */
	private void showMyOrders() {

		MyProjectsFragment.pendingTabJump = true;
		Intent intent = new Intent(activity, WDMyProjectsActivity.class);
		if(RegionHelper.isIN()){
			intent.putExtra("subjump", "purchased");
			intent.putExtra("fromWhere", "myorders");
		}else {
			List<PhotoBookInfo> myPhotobookList = PhotoBookManager.getInstance().allPhotoBooks();

			boolean hasNewPremadeBooks = PremadeBooksHelper.getInstance().hasNewPremadeBooks();
			boolean hasPremadeBooks = PremadeBooksHelper.getInstance().hasPremadeBooks();

			String tabName = "inprogress";
			if (hasNewPremadeBooks
					|| (!hasNewPremadeBooks && hasPremadeBooks && myPhotobookList != null
					&& myPhotobookList.size() <= 0)) {
				tabName = "freeprintsbooks";
			}

			intent.putExtra("show_premadebook_tab", hasPremadeBooks);
			WDMyProjectsActivity.prepareIntent(intent, "myorders", tabName);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.addCategory("android.intent.category.DEFAULT");
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		if (!(activity instanceof BaseStartActivity)) {
			activity.finish();
		}
	}

	/**
	 * Same tab choice and launch as the My Books row, plus a fromWhere extra of mybooks.
	 */
	private void showMyBooks() {
		MyProjectsFragment.pendingTabJump = true;
		Intent intent = new Intent(activity, WDMyProjectsActivity.class);

		List<PhotoBookInfo> myPhotobookList = PhotoBookManager.getInstance().allPhotoBooks();

		boolean hasNewPremadeBooks = PremadeBooksHelper.getInstance().hasNewPremadeBooks();
		boolean hasPremadeBooks = PremadeBooksHelper.getInstance().hasPremadeBooks();

		String tabName = "inprogress";
		if (hasNewPremadeBooks
				|| (!hasNewPremadeBooks && hasPremadeBooks && myPhotobookList != null
				&& myPhotobookList.size() <= 0)) {
			tabName = "freeprintsbooks";
		}

		intent.putExtra("show_premadebook_tab", hasPremadeBooks);
		intent.putExtra("fromWhere", "mybooks");
		WDMyProjectsActivity.prepareIntent(intent, "mybooks", tabName);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.addCategory("android.intent.category.DEFAULT");
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		if (!(activity instanceof BaseStartActivity)) {
			activity.finish();
		}
	}
	
	/**
	 * Fetches account info from the server. On success the Account state is updated and the count
	 * badge redrawn. On failure only a failed update result is broadcast, and the drawer is left
	 * as it was.
	 */
	@Override
	public void updateAccountInfoAsync() {
		PhotoBookAPI api = PhotoBookAPI.getsInstance();
		api.getAccountInfo(new PhotoBookAPI.APICallBack() {

			@Override
			public void onSuccess(JSONObject info) {
				Account.updateAccountInfo(info);
				udpateRemainCountsCtrls();
			}

			@Override
			public void onFailed(JSONObject info) {
				Account.broadcastResultOfUpdateAccountInfo(false);
			}
		});
	}

	/**
	 * Sizes and fills the free-count badge, using the FP free count in IN and the PB free count
	 * elsewhere. Any exception is printed and reported as a failed account-info update, and the
	 * photo tile updates at the end are then skipped.
	 */
	@Override
	public void udpateRemainCountsCtrls(){
		try {
			if(Account.hasLogin()) {

				if (!RegionHelper.isIN()) {//photobooks UI
					accountInformationLayout.setVisibility(View.VISIBLE);
				}

				Typeface counttype = FontHelper.getInstance().loadTypeface_light(R.raw.roboto_light, true);
				if (counttype != null) {
					remainingCountText.setTypeface(counttype);
				}
				int countsFP = 0;

				if (RegionHelper.isIN()) {
					countsFP = Account.getFPFreeCount();
				} else {
					countsFP = Account.getPBFreeCount();
				}

				// Badge width follows the digit count, and each logo's left margin is that width
				// plus a gap. Over 99 gives 92dp, 0 to 9 gives 32dp, and 10 to 99 or a negative
				// count gives 64dp. Example: a count of 5 sets 32dp, giving a freeprints logo
				// margin of 32 + 10 = 42 dp and a photo book logo margin of 32 + 5 = 37 dp, both
				// converted by dipToPixels.
				if (countsFP > 99) {
					remainingCountFrame.getLayoutParams().width = WrendaCommonUtils.dipToPixels(92);
					((ViewGroup.MarginLayoutParams) logoLayout.getLayoutParams()).leftMargin = remainingCountFrame.getLayoutParams().width + WrendaCommonUtils.dipToPixels(8);
					((ViewGroup.MarginLayoutParams) photoBookLogoLayout.getLayoutParams()).leftMargin = remainingCountFrame.getLayoutParams().width + WrendaCommonUtils.dipToPixels(3);
				}else if(countsFP >= 0 && countsFP < 10){
					// For a single digit the badge also gets a negative right margin: -62dp in IN,
					// -3dp for DE, FR, ES, IT and French-language BE, and -42dp otherwise.
					if (RegionHelper.isIN()) {
						((ViewGroup.MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = WrendaCommonUtils.dipToPixels(-62);
					} else if (RegionHelper.isDE() || RegionHelper.isFR() || RegionHelper.isES() || RegionHelper.isIT() || (RegionHelper.isBE() && RegionHelper.isLaunguageFR())) {
						((ViewGroup.MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = WrendaCommonUtils.dipToPixels(-3);
					} else {
						((ViewGroup.MarginLayoutParams) remainingCountFrame.getLayoutParams()).rightMargin = WrendaCommonUtils.dipToPixels(-42);
					}
					remainingCountFrame.getLayoutParams().width = WrendaCommonUtils.dipToPixels(32);
					((ViewGroup.MarginLayoutParams) logoLayout.getLayoutParams()).leftMargin = remainingCountFrame.getLayoutParams().width + WrendaCommonUtils.dipToPixels(10);
					((ViewGroup.MarginLayoutParams) photoBookLogoLayout.getLayoutParams()).leftMargin = remainingCountFrame.getLayoutParams().width + WrendaCommonUtils.dipToPixels(5);

				}else {
					remainingCountFrame.getLayoutParams().width = WrendaCommonUtils.dipToPixels(64);
					((ViewGroup.MarginLayoutParams) logoLayout.getLayoutParams()).leftMargin = remainingCountFrame.getLayoutParams().width + WrendaCommonUtils.dipToPixels(10);
					((ViewGroup.MarginLayoutParams) photoBookLogoLayout.getLayoutParams()).leftMargin = remainingCountFrame.getLayoutParams().width + WrendaCommonUtils.dipToPixels(5);
				}
				// Outside IN, a logged-in user with zero or fewer free books has the account
				// information block hidden again after it was shown above.
				if (countsFP <= 0 && !RegionHelper.isIN()) {//photobooks UI
					accountInformationLayout.setVisibility(View.GONE);
				}
				remainingCountText.setText(String.valueOf(countsFP));
				remainingCountText.setVisibility(View.VISIBLE);
				logoLayout.setGravity(Gravity.CENTER);
			}else {
				// Logged out: outside IN the account information block is hidden, and in IN the
				// logo margin returns to 0. The count is then hidden and the logo aligned left.
				if (!RegionHelper.isIN()) {//photobooks UI
					accountInformationLayout.setVisibility(View.GONE);
				}else{
					((ViewGroup.MarginLayoutParams) logoLayout.getLayoutParams()).leftMargin = 0;
				}
				remainingCountText.setVisibility(View.GONE);
				logoLayout.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			}
			updatePhotoTileNotice();
			updatePhotoTileLinkVisibility();

		} catch (Exception e) {
			e.printStackTrace();
			Account.broadcastResultOfUpdateAccountInfo(false);
		}
	}


	private void updatePhotoTileLinkVisibility() {

		// Nothing happens if the container was not bound. With the developer preference off the
		// link is hidden; with it on, the link shows only for a logged-in user.
		if (photoTileLinkContainer != null) {
			boolean showPTLink = DeveloperPreferences.showPTLinkInDrawer();
			if (!showPTLink) {
				photoTileLinkContainer.setVisibility(View.GONE);
			} else {
				// The notice is updated only after the link text has a real measured height. The
				// listener removes itself on the first non-zero pass. Each call while the link is
				// enabled replaces any listener still pending.
				if (photoTileLinkLayoutListener != null) {
					photoTileLinkText.getViewTreeObserver().removeGlobalOnLayoutListener(photoTileLinkLayoutListener);
				}
				photoTileLinkLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						int _h = photoTileLinkText.getMeasuredHeight();
						if (_h <= 0)
							return;

						// The older listener-removal name is used up to Jelly Bean, and the newer
						// one above it.
						if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
							photoTileLinkText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							photoTileLinkText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}

						updatePhotoTileNotice();
					}
				};
				photoTileLinkText.getViewTreeObserver().addOnGlobalLayoutListener(photoTileLinkLayoutListener);
				photoTileLinkContainer.setVisibility(Account.hasLogin() ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Creates the account settings fragment on first use and shows it through showFragment, which
	 * also highlights the account row.
	 */
	@Override
	public void showChangePasswordFragment(){
		if(changePasswordFragment==null)
			changePasswordFragment=AccountSettingsFragment.newInstacne(activity);
		
		showFragment(changePasswordFragment);
	}
	
	/**
	 * For a logged-in user who is new to photo tiles, the text icon replaces the image icon. The
	 * activity's notice then shows only if the user is also returning and the drawer link
	 * preference is on. In every other case the image icon returns and the notice is cleared.
	 */
	private void updatePhotoTileNotice() {
		if (Account.hasLogin() && Account.isNewToPT()) {
			if (photoTileLinkIcon != null) {
				photoTileLinkIcon.setVisibility(View.VISIBLE);
			}

			if (null != photoTileIcon)
				photoTileIcon.setVisibility(View.GONE);

			activity.setPhotoTileNoticeVisibility(Account.isReturningUser() && DeveloperPreferences.showPTLinkInDrawer());
			AppLogger.d("PTLink", "DeveloperPreferences.showPTLinkInDrawer() = " + DeveloperPreferences.showPTLinkInDrawer());
		} else {
			if (photoTileLinkIcon != null) {
				photoTileLinkIcon.setVisibility(View.GONE);
			}

			if (null != photoTileIcon)
				photoTileIcon.setVisibility(View.VISIBLE);

			activity.setPhotoTileNoticeVisibility(false);
		}
	}

	@Override
	public AccountSettingsFragment getChangePasswordFragment() {
		return changePasswordFragment;
	}

	@Override
	public void destory() {

	}

	/**
	 * Highlights the row mapped to className by making its first TextView child bold and painting
	 * the row dark gray, then resets the other mapped rows. Example: ContactUsFragment's name
	 * turns the contact row bold and gray and resets the account, FAQ, settings, books, orders and
	 * share rows. A name with no entry, such as the home fragment's, highlights nothing and resets
	 * all of them.
	 */
	@Override
	public void changeItemBgState(String className){
		if(classNameToMenuId!=null){
			Integer menuItemKey=classNameToMenuId.get(className);
			if(menuItemKey!=null){
				ViewGroup menuItemLayout= (ViewGroup) findViewById(menuItemKey);
				for(int i=0;menuItemLayout!=null&&i<menuItemLayout.getChildCount();i++){
					View view=menuItemLayout.getChildAt(i);
					if(view instanceof TextView){
						((TextView)view).setTypeface(Typeface.DEFAULT_BOLD);
						menuItemLayout.setBackgroundColor(ContextCompat.getColor(PurpleRainApp.getLastInstance(), R.color.gray_colors_page_background_dark));
						break;
					}
				}
			}

			for(int i=0;i<classNameToMenuId.size();i++){
				String key=classNameToMenuId.keyAt(i);
				// Empty keys and the key being highlighted are skipped.
				if(TextUtils.isEmpty(key)||TextUtils.equals(className,key)){
					continue;
				}


				Integer menuItemDeselectKey=classNameToMenuId.valueAt(i);
				if(menuItemDeselectKey!=null){
					ViewGroup menuItemLayout= (ViewGroup) findViewById(menuItemDeselectKey);
					for(int j=0;menuItemLayout!=null&&j<menuItemLayout.getChildCount();j++){
						View view=menuItemLayout.getChildAt(j);

						if(view instanceof TextView){
							// Typefaces are compared by reference. The scan stops at the first
							// TextView child already using Typeface.DEFAULT, treating it as not
							// highlighted. Each TextView child before that one is set to DEFAULT,
							// and the row's background is cleared to transparent.
							if(((TextView)view).getTypeface()==Typeface.DEFAULT){
								break;
							}
							menuItemLayout.setBackgroundColor(ContextCompat.getColor(PurpleRainApp.getLastInstance(), R.color.transparent));
							((TextView)view).setTypeface(Typeface.DEFAULT);
						}
					}
				}

			}
		}
	}


}
