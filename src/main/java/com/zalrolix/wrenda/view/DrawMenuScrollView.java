/*
 * Builds the navigation drawer panel: it inflates the menu rows, attaches a handler to each row,
 * and decides which page fragment fills the activity's root_layout container. Construction runs
 * initView, which reads two styled attributes, binds the rows, installs the click handlers through
 * refreshDrawer, and sets up a HomeFragment. On the first layout pass it sizes the panel from the
 * screen. Most row handlers close the drawer and then post their action after a short delay.
 * In-drawer pages go through showFragment, which stacks them above home and tracks curFragment and
 * the cart, while backToHomeFragment unwinds back to home. Login state controls which rows are
 * visible, through setAccountInfoVisibility and updateMenuVisibility.
 */
package com.zalrolix.wrenda.view;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.account.AccountSettingsFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.ContactUsFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeBaseFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeMenuFragment;
import com.zalrolix.wrenda.workflow.pages.home.PrivacyTermsFragment;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.MyProjectsBookListFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.MyProjectsFragment;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.tellafriend.InviteAndEarnFragment;
import com.zalrolix.wrenda.workflow.pages.tellafriend.WDShareActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the menu row views and the page fragments they open. Most pages are created on their first
 * click and reused afterwards; the FAQ and policy page is built again on every click.
 */
public class DrawMenuScrollView extends BaseDrawerMenuScrollView {

    private final static String TAG = "DrawMenuScrollView";
    /**
     * Tag for the hidden home fragment added when the drawer is disabled, so initView can find
     * that instance again after the activity is recreated.
     */
    private final static String TAG_HOME = "drawer_home_fragment";

    /**
     * Stays null until setDrawerLayout is called. Most click handlers call closeDrawers and
     * postDelayed on it directly, so it must be set before any row is tapped.
     */
    private DrawerLayout drawerLayout = null;
    //log in or register
    private LinearLayout homeLayout = null;
    private LinearLayout signInLayout = null;
    private TextView signInText = null;
    //top four items
    private LinearLayout myBooksLayout = null;
    private LinearLayout productInfoLayout = null;
    private LinearLayout faqsLayout = null;
    private LinearLayout feedbackLayout = null;
    //bottom items
    private LinearLayout shareLayout = null ;
    private LinearLayout earnBonusLayout = null;
    private LinearLayout writeReviewLayout = null;
    private LinearLayout policyTermsLayout = null;
    private LinearLayout imprintLayout = null;
    private LinearLayout settingsLayout = null;

    private LinearLayout myOrdersLayout = null;
    private Button accountButton = null;

    private MyProjectsFragment myProjectsFragment = null;    //my books

    private AccountSettingsFragment changePasswordFragment = null;    //change password

    private WebViewFragment webFragment = null;

    private ContactUsFragment feedBackFragment = null;    //feedback

    private PrivacyTermsFragment webPageFragment = null;   //faqs, policy term

    private WebViewFragment imprintFragment = null;   //imprint

    private InviteAndEarnFragment inviteFragment = null;

    private HomeMenuFragment settingsFragment = null;    //settings

    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Constructor used by layout inflation. Both constructors run initView, which throws
     * IllegalArgumentException unless the context is an FBYActivity.
     */
    public DrawMenuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public DrawMenuScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    @Override
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    @Override
    public Fragment getCurFragment() {
        return curFragment;
    }

    @Override
    public void setCurFragment(Fragment curFragment){
        this.curFragment = curFragment;
    }

    /**
     * Compares references, so this is true only when the page showing is the exact home instance
     * held here.
     */
    @Override
    public boolean isCurrentHome() {
        return this.curFragment == homeFragment;
    }

    @Override
    public  HomeBaseFragment getHomeFragment() {
        return homeFragment;
    }

    /**
     * Swaps the held home fragment without running any transaction; isCurrentHome, showFragment
     * and backToHomeFragment all compare against whatever is set here.
     */
    public void setHomeFragment(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    protected void initView(Context context, AttributeSet attrs, int defStyle) {
        // Rejects a null context, or one that is not an FBYActivity, before anything is inflated.
        if (null == context) {
            throw new IllegalArgumentException();
        }
        if (!(context instanceof FBYActivity)) {
            throw new IllegalArgumentException();
        }

        // Without attrs, drawerEnabled and rootLayoutId keep the values they already hold. Styled
        // index 1 becomes drawerEnabled (default true) and index 0 becomes rootLayoutId (default
        // R.id.root_layout). The array is recycled in finally even if a read throws.
        if (null != attrs){
            TypedArray a =
                    context.obtainStyledAttributes(attrs, R.styleable.DrawMenuScrollView, defStyle,
                            0);
            try {
                drawerEnabled = a.getBoolean(1, true);
                rootLayoutId = a.getInteger(0, R.id.root_layout);
            } finally {
                a.recycle();
            }
        }

        this.activity = (FBYDrawerBaseActivity)context;
        this.inflater = LayoutInflater.from(context);
        // Inflates the menu into this view itself. This has to come before findViewById, so the
        // row lookups succeed, and before refreshDrawer, which attaches listeners to those rows.
        inflater.inflate(R.layout.dm_scroll_view, this);
        findViewById();
        refreshDrawer();

        // With the drawer enabled, home replaces whatever is in root_layout and becomes the
        // current page. Otherwise it is added but hidden, and curFragment is left unchanged; a
        // recreated activity keeps the hidden home it restored instead of adding a second one.
        homeFragment = new HomeFragment();
        if (drawerEnabled) {
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, homeFragment).commit();
            curFragment = homeFragment;
        }else{
            Fragment restoredHome = activity.getSupportFragmentManager().findFragmentByTag(TAG_HOME);
            if (restoredHome instanceof HomeFragment) {
                homeFragment = (HomeFragment) restoredHome;
            } else {
                activity.getSupportFragmentManager().beginTransaction().add(R.id.root_layout, homeFragment, TAG_HOME).hide(homeFragment).commit();
            }
        }

        // Runs once after the first layout, then removes itself. The width is one third of the
        // screen on phones and one quarter on tablets, taken from the height when width > height,
        // so the shorter side always decides. Example: 1080x1920 portrait gives 1080/3 = 360 px,
        // and 1920x1080 landscape gives 1080/3 = 360 px, so the panel keeps its width on rotation.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DisplayMetrics metrics = DeviceUtils.getDisplayMetrics(activity);
                int width = metrics.widthPixels;
                int height = metrics.heightPixels;

                int num = 3;

                if (isTablet()) {
                    num = 4;
                }

                int menu_width = width/num;

                if(width>height)
                {
                    menu_width = height/num;
                }


                // The cast requires FrameLayout params from the parent; NavigationView extends
                // FrameLayout, which fits the parent check below.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)getLayoutParams();
                if (params!=null) {
                    params.width = menu_width;
                }

                setLayoutParams(params);

                // The enclosing NavigationView is narrowed to the same width, because the drawer's
                // width follows that view. Its params are cast to DrawerLayout.LayoutParams, so it
                // has to be a direct child of the DrawerLayout.
                if (getParent()!=null && getParent() instanceof NavigationView) {
                    DrawerLayout.LayoutParams p = (DrawerLayout.LayoutParams)((NavigationView)getParent()).getLayoutParams();

                    p.width = menu_width;

                    ((NavigationView)getParent()).setLayoutParams(p);
                }

                // Removing the listener stops the width from being recomputed on every later
                // layout. The deprecated method name is used up to JELLY_BEAN and the newer one
                // after that.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * My Books shows when the user is logged in or any local photo book exists. My Orders shows
     * only when logged in and there is a book or a saved last order number; it then copies My
     * Books' visibility, which login alone already made VISIBLE. Earn Bonus follows login.
     * Example: a guest with two local books sees My Books, but neither My Orders nor Earn Bonus.
     */
    private void updateMenuVisibility() {
        boolean orderedBook = false;
        // A null list and an empty list both count as having no book.
        if (PhotoBookManager.getInstance().allPhotoBooks()!=null && PhotoBookManager.getInstance().allPhotoBooks().size()>0) {
            orderedBook = true;
        }
        boolean lastOrder = false;
        // TextUtils.isEmpty treats null as empty, so a missing order number and "" both mean no
        // last order.
        if (!TextUtils.isEmpty(Account.getLastOrderNo())) {
            lastOrder = true;
        }

        if (myBooksLayout!=null) {
            if (!Account.hasLogin() && !orderedBook) {
                myBooksLayout.setVisibility(View.GONE);
            }else{
                myBooksLayout.setVisibility(View.VISIBLE);
            }
        }

        if (myOrdersLayout!=null) {
            if (Account.hasLogin() && (orderedBook || lastOrder)) {
                myOrdersLayout.setVisibility(myBooksLayout.getVisibility());
            }else{
                myOrdersLayout.setVisibility(View.GONE);
            }
        }

        if (earnBonusLayout!=null) {
            if (Account.hasLogin()) {
                earnBonusLayout.setVisibility(View.VISIBLE);
            } else {
                earnBonusLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the cart container in the activity's layout, not in this view; if there is no
     * container, nothing happens.
     */
    private void setCartVisibility(boolean enable) {
        FrameLayout cartLayout = (FrameLayout)activity.findViewById(R.id.cart_container);
        if (cartLayout!=null) {
            if (enable) {
                cartLayout.setVisibility(View.VISIBLE);
            } else {
                cartLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds each row from the inflated menu; refreshDrawer null-checks most of these before using
     * them. On tablets, the rows listed below get 30 dp of bottom padding, the sign-in row also
     * gets it on top, and every icon is enlarged through setImageViewSize.
     */
    @Override
    protected void findViewById(){
        homeLayout = (LinearLayout)findViewById(R.id.sliding_menu_home);
        signInLayout = (LinearLayout)findViewById(R.id.sliding_menu_sign_photaffection);
        signInText=(TextView)findViewById(R.id.tv_sing_abt);

        myBooksLayout =(LinearLayout)findViewById(R.id.sliding_menu_mybooks);
        productInfoLayout = (LinearLayout)findViewById(R.id.sliding_menu_productinfo);
        faqsLayout = (LinearLayout)findViewById(R.id.sliding_menu_faqs);
        feedbackLayout = (LinearLayout)findViewById(R.id.sliding_menu_feedbacksupport);

        shareLayout = (LinearLayout)findViewById(R.id.sliding_menu_share);
        earnBonusLayout = (LinearLayout)findViewById(R.id.sliding_menu_earn_bonus);
        writeReviewLayout = (LinearLayout)findViewById(R.id.sliding_menu_writereview);
        policyTermsLayout = (LinearLayout)findViewById(R.id.sliding_menu_policyterms);
        imprintLayout = (LinearLayout)findViewById(R.id.sliding_menu_imprint);
        settingsLayout = (LinearLayout)findViewById(R.id.sliding_menu_settings);

        myOrdersLayout = (LinearLayout)findViewById(R.id.sliding_menu_myorders);

        if (isTablet())
        {
        	int padding10 =  DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30);
        	signInLayout.setPadding(0, padding10, 0, padding10);
        	homeLayout.setPadding(0, 0, 0, padding10);
            myBooksLayout.setPadding(0, 0, 0, padding10);
            productInfoLayout.setPadding(0, 0, 0, padding10);
            faqsLayout.setPadding(0, 0, 0, padding10);
            feedbackLayout.setPadding(0, 0, 0, padding10);
        	writeReviewLayout.setPadding(0, 0, 0, padding10);
        	policyTermsLayout.setPadding(0, 0, 0, padding10);
        	imprintLayout.setPadding(0, 0, 0, padding10);
        	settingsLayout.setPadding(0, 0, 0, padding10);

        	setImageViewSize(this);
        }
	}
    
    

	/**
	 * Creates the account settings fragment on the first call and reuses it afterwards, then shows
	 * it through showFragment.
	 */
	@Override
	public void showChangePasswordFragment() {
		if(changePasswordFragment == null)
		{
			changePasswordFragment = AccountSettingsFragment.newInstacne(activity);
		}
		
		showFragment(changePasswordFragment);
	}
	
	@Override
	public AccountSettingsFragment getChangePasswordFragment(){
		return changePasswordFragment;
	}
	
	/**
	 * Walks the subtree depth-first and scales every ImageView's layout width and height by 1.3.
	 * The int *= float assignment truncates toward zero: 24 becomes 31 (31.2), while WRAP_CONTENT
	 * (-2 → -2.6) and MATCH_PARENT (-1 → -1.3) keep their values. A second call on the same tree
	 * would scale the icons again.
	 */
	public void setImageViewSize(ViewGroup v) {
		// Get the number of children.
		int childcount = v.getChildCount();
		
		for (int i=0 ; i < childcount ; i++){
			View c = v.getChildAt(i);
		    
		    if (c instanceof ViewGroup)
			{
		    	setImageViewSize((ViewGroup)c);
			}
			else if(c instanceof ImageView)
			{
				ViewGroup.LayoutParams params = c.getLayoutParams();
				params.width *= 1.3f;
	    		params.height *= 1.3f;
	    		c.setLayoutParams(params);
			}
		}				
	}
	
	/**
	 * Attaches a listener to each present row, sets the sign-in row's top margin and applies
	 * login-dependent visibility. Each call replaces the earlier listeners, so calling it again
	 * re-applies the current login state.
	 */
	@Override
	public void refreshDrawer(){
		if (homeLayout!=null) {
			homeLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					homeLayout.setEnabled(false);
					if (drawerLayout!=null) {
						drawerLayout.closeDrawers();
						// The 300 ms delay lets the drawer close before backToHome changes the
						// screen. showCart is set first so that home shows its cart.
						drawerLayout.postDelayed(new Runnable() {
							public void run() {
								HomeFragment.showCart = true;
								activity.backToHome();
							}
						}, 300);
					}
					homeLayout.setEnabled(true);
				    // These run right away on the current homeFragment, before the delayed
				    // backToHome runs.
				    homeFragment.hideContinueInProgressBook();
                    homeFragment.cartVisibleOrGone(activity);
				}
			});
		}
        // This empty listener is replaced further down, when accountClicklistener is set on the
        // same row.
        if (null != signInLayout) {
            signInLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                }
            });
        }

		
		// From Lollipop on, the sign-in row is pushed down by the status bar height in portrait;
		// in landscape its top margin is set to zero.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			int height = DeviceUtils.getStatusHeight(getContext());
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)signInLayout.getLayoutParams();
			if (DeviceUtils.isScreenLandScape(activity)) {
		    	params.topMargin = 0;
		    } else {
		    	params.topMargin = height;
		    }
			signInLayout.setLayoutParams(params);
		}
		
        // Applies login-dependent row visibility and the sign-in label through
        // setAccountInfoVisibility.
        if(Account.hasLogin()) {
            setAccountInfoVisibility(true);
            if (accountButton!=null) {
                accountButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                       
                    }
                });
            }
         }else {
             setAccountInfoVisibility(false);
          }

        if (myBooksLayout!=null) {
            myBooksLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // When the network check fails, the tap does nothing further.
                    if (NetworkHelper.checkNetworkAvailableAndAlert(getContext())) {
                        drawerLayout.closeDrawers();

                        drawerLayout.postDelayed(new Runnable() {
                            public void run() {
                                MyProjectsFragment.pendingTabJump = true;
                                Intent intent = new Intent(activity, WDMyProjectsActivity.class);
                                List<PhotoBookManager.PhotoBookInfo> localPhotobooks = PhotoBookManager.getInstance().allPhotoBooks();
                                boolean hasNewPremadeBooks = PremadeBooksHelper.getInstance().hasNewPremadeBooks();
                                boolean hasPremadeBooks = PremadeBooksHelper.getInstance().hasPremadeBooks();
                                // Opens the premade-books tab when new premade books exist, or
                                // when premade books exist and the local book list is empty;
                                // otherwise it opens the in-progress tab. Example: with no new
                                // premade books, some premade books and an empty local list, the
                                // choice is "freeprintsbooks"; with a null local list the choice
                                // is "inprogress", because null fails the localPhotobooks!=null
                                // test.
                                boolean goFreeprintsBooks = hasNewPremadeBooks
                                        || (hasPremadeBooks
                                        && localPhotobooks!=null && localPhotobooks.size()<=0);
                                if (!goFreeprintsBooks) {
                                    intent.putExtra("subjump", "inprogress");
                                } else {
                                    intent.putExtra("subjump", "freeprintsbooks");
                                }
                                intent.putExtra("show_premadebook_tab", hasPremadeBooks);

                                // CLEAR_TOP reuses a WDMyProjectsActivity already in the task and
                                // clears the activities above it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_right , R.anim.no_animation);

                                // The current activity is finished unless it is a
                                // BaseStartActivity, which stays in the back stack.
                                if (!(activity instanceof BaseStartActivity)) {
                                    activity.finish();
                                }
                            };
                        }, 300);
                    }
                }
            });
        }

        if (myOrdersLayout!=null) {
            myOrdersLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();

                    drawerLayout.postDelayed(new Runnable() {
                        public void run() {
                            MyProjectsFragment.pendingTabJump = true;

                            Intent intent = new Intent(activity, WDMyProjectsActivity.class);
                            // Goes straight to the purchased tab; unlike My Books, there is no
                            // network check first.
                            intent.putExtra("subjump", "purchased");

                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right , R.anim.no_animation);

                            if (!(activity instanceof BaseStartActivity)) {
                                activity.finish();
                            }
                        };
                    }, 300);

                }
            });
        }

        // When logged in, it shows the account settings page inside the drawer host. Otherwise it
        // stores 1 under "CreateAccountSign_page_number" and opens email sign-in. Both paths wait
        // 300 ms after closing the drawer. The view is disabled and re-enabled within the same
        // call.
        OnClickListener accountClicklistener= new View.OnClickListener() {

  			public void onClick(View v) {
				v.setEnabled(false); 
				if(Account.hasLogin()){
					// Show account settings
					drawerLayout.closeDrawers();
					drawerLayout.postDelayed(new Runnable() {
					    public void run() {
					        if(changePasswordFragment == null)
					        {
					        	changePasswordFragment = AccountSettingsFragment.newInstacne(getContext());
					        }
					        showFragment(changePasswordFragment);
					        changeTitle(R.string.account_settings);
					        activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					    }
					}, 300);

				} else{
					PreferenceStore.instance().putInt("CreateAccountSign_page_number", 1);

					drawerLayout.closeDrawers();
					drawerLayout.postDelayed(new Runnable() {
						public void run() {
							NavigationUtils.SignWithEmail(getContext(), activity);
						};
					}, 300);
				}
				v.setEnabled(true); 
			}
		};
        if (null != signInLayout) {
            signInLayout.setOnClickListener(accountClicklistener);
        }

        if (productInfoLayout!=null) {
            productInfoLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (NetworkHelper.checkNetworkAvailableAndAlert(getContext())) {
                        if (drawerLayout==null) {
                            return;
                        }

                        // Waits 200 ms, then closes the drawer, then waits 300 ms more, so
                        // WebViewActivity starts about 500 ms after the tap. This is the only
                        // handler here that returns early when drawerLayout is null.
                        drawerLayout.postDelayed(new Runnable() {
                            public void run() {
                                drawerLayout.closeDrawers();
                                drawerLayout.postDelayed(new Runnable() {
                                    public void run() {
                                        // The static page URL comes from Preference for
                                        // "preview.php". It is passed with the title and
                                        // DoneActionBar=false in a single extras bundle.
                                        String fileUrl = Preference.urlForStaticPage("preview.php");
                                        Intent intent = new Intent(activity, WebViewActivity.class);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("WebData", fileUrl);
                                        bundle.putString("Title", RegionHelper.getString(R.string.product_info));
                                        bundle.putBoolean("DoneActionBar", false);
                                        intent.putExtras(bundle);
                                        activity.startActivity(intent);
                                        activity.overridePendingTransition(R.anim.slide_in_right , R.anim.no_animation);
                                    };
                                }, 300);
                            }
                        }, 200);
                    }
                }
            });
        }

        if (faqsLayout!=null) {
            faqsLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (NetworkHelper.checkNetworkAvailableAndAlert(getContext())) {
                        drawerLayout.closeDrawers();
                        // A zero delay still defers the work to a later pass of the UI thread's
                        // message loop. A new PrivacyTermsFragment replaces webPageFragment on
                        // each click.
                        drawerLayout.postDelayed(new Runnable() {
                            public void run() {
                                webPageFragment = PrivacyTermsFragment.newInstacne(getContext(), 0);
                                showFragment(webPageFragment);
                                changeTitle(R.string.FAQs);
                            };
                        }, 0);
                    }
                }
            });
        }

        if (feedbackLayout!=null) {
            feedbackLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (NetworkHelper.checkNetworkAvailableAndAlert(getContext())) {
                        drawerLayout.closeDrawers();

                        drawerLayout.postDelayed(new Runnable() {
                            public void run() {
                                showFeedBackFragment();
                            };
                        }, 300);
                    }
                }
            });
        }

        // Closes the drawer and starts the share screen at once, with no delay and no network
        // check.
        if (null != shareLayout) {
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("static-access")
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
					Intent intent = new Intent(activity, WDShareActivity.class);
					activity.startActivity(intent);
				}
			});
		}

        if (earnBonusLayout!=null) {
            earnBonusLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (NetworkHelper.checkNetworkAvailableAndAlert(getContext())) {
                        drawerLayout.closeDrawers();

                        drawerLayout.postDelayed(new Runnable() {
                            public void run() {
                                // The invite page is created on the first click and reused
                                // afterwards.
                                if(inviteFragment == null)
                                {
                                    inviteFragment = InviteAndEarnFragment.newInstacne();
                                }
                                showFragment(inviteFragment);
                                changeTitle(R.string.INVITE_FRIENDS);
                            };
                        }, 300);
                    }
                }
            });
        }

        if (writeReviewLayout!=null) {
            writeReviewLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (NetworkHelper.checkNetworkAvailableAndAlert(getContext())) {
                        // The try wraps closeDrawers and postDelayed only; the dialog code inside
                        // run executes later, outside its scope.
                        try {
                            drawerLayout.closeDrawers();

                            drawerLayout.postDelayed(new Runnable() {
                                public void run() {
                                    com.feedback.rating.RatingDialog currentFeedbackDialog = new com.feedback.rating.RatingDialog (activity);
                                    currentFeedbackDialog.setAdditionalListener(new com.feedback.rating.RatingDialog.AdditionalListener() {
                                        // Only positive feedback does anything: it opens the
                                        // contact page. The other four callbacks are empty.
                                        public void handleFeedBackPositive() {
                                            showFeedBackFragment();
                                        }

                                        public void handleFeedBackNegative() {
                                        }
                                        
                                        public void handlePositive() {
                                        }
                                        
                                        public void handleNegative() {
                                        }
                                        
                                        public void handleNeutral() {
                                        }
                                    });
                                    
                                    currentFeedbackDialog.setDialogMessage(RegionHelper.getString(R.string.DLG_TEXT_GOOD_FEEDBACK));
                                    currentFeedbackDialog.setDialogTitle(RegionHelper.getString(R.string.DLG_TITLE_RATE_ASK));
                                    currentFeedbackDialog.setPositiveBtn(RegionHelper.getString(R.string.BTN_RATE));
                                    currentFeedbackDialog.setNegativeBtn(RegionHelper.getString(R.string.BTN_NO_THANKS));
                                    currentFeedbackDialog.setNeutralBtn(RegionHelper.getString(R.string.BTN_LATER));
                                    currentFeedbackDialog.showInitFeedbackDialog();
                                };
                            }, 300);
                        }catch (Exception e) {
                            PhotobookLogger.error(e.toString());
                        }
                    }
                }
            });
        }

        if (policyTermsLayout!=null) {
            policyTermsLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (NetworkHelper.checkNetworkAvailableAndAlert(getContext())) {
                        drawerLayout.closeDrawers();
                        drawerLayout.postDelayed(new Runnable() {
                            public void run() {
                                webPageFragment = PrivacyTermsFragment.newInstacne(getContext(), 0);
                                showFragment(webPageFragment);
                                changeTitle(R.string.policy_terms);
                            };
                        }, 300);
                    }
                }
            });
        }

		if (imprintLayout!=null) {
			// The imprint row is visible only when RegionHelper.isDE() is true; its listener is
			// attached either way.
			imprintLayout.setVisibility(RegionHelper.isDE() ? View.VISIBLE : View.GONE);
			imprintLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();
                    drawerLayout.postDelayed(new Runnable() {
                        public void run() {
                            if (imprintFragment==null) {
                                // Built once with the imprint URL and reused for every later
                                // click.
                                imprintFragment = WebViewFragment.newInstacne(getContext(), -1, Preference.urlImprint(), false);
                            }
                            showFragment(imprintFragment);
                            changeTitle(R.string.TXT_IMPRINT);
                            activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                        };
                    }, 300);
                }
            });
        }

		if (settingsLayout!=null) {
			settingsLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    drawerLayout.closeDrawers();

                    drawerLayout.postDelayed(new Runnable() {
                        public void run() {
                            if(settingsFragment == null)
                            {
                                settingsFragment = new HomeMenuFragment();
                            }
                            showFragment(settingsFragment);
                            changeTitle(R.string.TXT_SETTINGS);
                            activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                        };
                    }, 300);
                }
            });
        }
	}

    /**
     * Creates the contact page once and reuses it. In WDDesignPhotoBookActivity it first calls
     * showCommonMenu(false, null), then shows the page, sets its title and switches the action bar
     * to standard navigation.
     */
    @Override
    public void showFeedBackFragment() {
        if(feedBackFragment == null)
        {
            feedBackFragment = new ContactUsFragment();
        }
        
        if (activity instanceof WDDesignPhotoBookActivity) {
        	((WDDesignPhotoBookActivity) activity).showCommonMenu(false, null);
        }

        showFragment(feedBackFragment);

        changeTitle(R.string.contact_us);
        activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
	
	/**
	 * When logged in, it labels the sign-in row create_account_account. When logged out, it makes
	 * the row visible and labels it str_log_in. Both branches re-run updateMenuVisibility when My
	 * Books exists, and both show or hide accountButton when it is set.
	 */
	@Override
	public void setAccountInfoVisibility(boolean isLogin){
		if(isLogin)
		{
            if (accountButton!=null) {
                accountButton.setVisibility(VISIBLE);
            }
			if (myBooksLayout!=null) {
                updateMenuVisibility();
            }
			if (signInLayout!=null) {
			    signInText.setText(getResources().getString(R.string.create_account_account));
            }
		}else{
            if (accountButton!=null) {
                accountButton.setVisibility(GONE);
            }
			if (myBooksLayout!=null) {
                updateMenuVisibility();
            }
			if (signInLayout!=null) {
				signInLayout.setVisibility(VISIBLE);
                signInText.setText(getResources().getString(R.string.str_log_in));
			}
		}
	}

    /**
     * A fragment that is already added is re-attached in place; any other fragment replaces
     * whatever is in root_layout, with no back-stack entry. If commit throws IllegalStateException
     * because state is already saved, commitAllowingStateLoss is tried, and that change can be
     * lost if the activity is later restored. Other exceptions from commit are logged, and the
     * fields below are still updated.
     */
    @Override
    public void replaceFragment(Fragment replaceFragment){

        if(replaceFragment == null)
        {
            return;
        }

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if(replaceFragment.isAdded())
        {
            transaction.attach(replaceFragment);
        }else{
            transaction.replace(R.id.root_layout, replaceFragment);
        }

        try {
        	transaction.commit();
        }catch (java.lang.IllegalStateException e) {
            try {
            	transaction.commitAllowingStateLoss();
            }catch (Exception e1) {
                PhotobookLogger.error(e1.toString());
                return;
            }
        }catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }

        // homeFragment and curFragment are updated after the commit, unless the fallback commit
        // failed too.
        if(replaceFragment instanceof HomeFragment)
        {
            homeFragment = (HomeFragment)replaceFragment;
        }
        curFragment = replaceFragment;
    }

    /**
     * An added fragment is simply attached. Otherwise, when the current page is not home, the top
     * back-stack entry is popped and a hidden home is shown again; the new page is then added with
     * its own back-stack entry. Example: home → FAQs adds one entry, and FAQs → Settings pops FAQs
     * and adds Settings, leaving one entry once both have run.
     */
    public void showFragment(Fragment showFragment){
        if(showFragment == null)
        {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if(showFragment.isAdded())
        {
            transaction.attach(showFragment);
        }else{
            if(curFragment != homeFragment) {
                activity.getSupportFragmentManager().popBackStack();
                if (null != homeFragment && homeFragment.isHidden())
                {
                    transaction.show(homeFragment);
                }
            }
            transaction.add(R.id.root_layout, showFragment);
            transaction.addToBackStack(null);
        }

        // On IllegalStateException it returns without touching curFragment or the cart, unlike
        // replaceFragment, which falls back to a state-loss commit.
        try {
        	transaction.commit();
        }catch (java.lang.IllegalStateException e) {
            e.printStackTrace();
            return;
        }
        
        // The projects page refreshes its purchased list each time it is shown through here.
        if (showFragment instanceof MyProjectsFragment) {
			((MyProjectsFragment)showFragment).freshPurchasedList();
		}
        
        curFragment = showFragment;
        // The cart is shown only on home, and the static HomeFragment.showCart flag is kept in
        // step with it.
        if (curFragment==homeFragment) {
        	HomeFragment.showCart = true;
        	setCartVisibility(true);
        }else {
        	HomeFragment.showCart = false;
        	setCartVisibility(false);
        }
    }

    /**
     * Does nothing on home. Otherwise it delegates to the activity's back handling, and if the
     * back stack is then empty it shows home, restores its cart and resets the title.
     */
    @Override
    public void backToHomeFragment(){
        if(curFragment == homeFragment)
        {
            return;
        }

        if (curFragment instanceof MyProjectsFragment) {
			// Leaving the projects page keeps the cart hidden while the book list's action mode is
			// active.
			HomeFragment.showCart = !MyProjectsBookListFragment.actionModeActive;
			homeFragment.hideContinueInProgressBook();
		}

        activity.onBackPressed();

        // Make homeFragment visible
        if(null != homeFragment
                && activity.getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            activity.getSupportFragmentManager().beginTransaction().show(homeFragment).commit();
            curFragment = homeFragment;
            HomeFragment.showCart = true;
            homeFragment.cartVisibleOrGone(activity);
			homeFragment.hideContinueInProgressBook();
            changeTitle(0);
        }
    }

	@Override
	public void destory() {
	}
}
