package com.zalrolix.wrenda.workflow.pages.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.DurationScroller;
import com.alnoro.wrenda.commonlibrary.tools.LoopViewPager;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.facedetection.WDFaceResult;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.IDeveloperPreferencesListener;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.InProgressDialog;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.utilities.networking.SharedUploadController;
import com.zalrolix.wrenda.utilities.networking.UploadController;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoPicker;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Album;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Photo;
import com.zalrolix.wrenda.workflow.pages.selectphoto.common.Source;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomeScreens;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomeResourceFactory;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class HomeFragment extends HomeBaseFragment implements IDeveloperPreferencesListener{
	
	private static final String TAG = "HomeFragment";

	/**
	 * Tags passed to showSelectPhotoErrorDialog so its "again" button knows which action to retry:
	 * 1 restarts photo selection, 2 reopens My Projects.
	 */
	private static int RETRY_SELECT_PHOTO = 1;
	private static int RETRY_CONTINUE_BOOK = 2;

	private Context context;
	private DeskRootView deskRootView;
	
	private LoopViewPager 						welcomePager;
	private PageIndicator      					pageIndicator;
	private WelcomePagerAdapter 				pagerAdapter;
	private WelcomeScreens 					welcomeResource;
	private LinearLayout getStartedLayout;
	private FrameLayout continuePrebookLayout;
	private LinearLayout startInfoLayout;
	private TextView continueTipView;
	private TextView padContinueTipView;
	private ImageView newBadgeImage;
	private Handler handler;
	/**
	 * Cached orientation, set in onCreateView and onConfigurationChanged. It picks the bitmap
	 * cache, the image size source in updateViewSize and the tip text size.
	 */
	private boolean isLandscape = false;
	/**
	 * Auto-slide task created once in the UI step of loadImagesAsync when there is more than one
	 * welcome screen. It is nulled in onDestroy, and startSlideImages does nothing while it is
	 * null.
	 */
	private Runnable slideRunnable = null;
	/**
	 * Decoded welcome images keyed by image index, one cache per orientation. updateAdapter treats
	 * fewer than 3 entries as incomplete and reseeds the cache with only index 0.
	 */
	SparseArray<Bitmap> pageBitmapsPortrait = new SparseArray<Bitmap>();
	SparseArray<Bitmap> pageBitmapsLandscape = new SparseArray<Bitmap>();
	private int currentPageIndex = 0;
	/**
	 * Static so a rotation, which runs onConfigurationChanged, can rebuild the promo dialog opened
	 * from the info button. release() clears the dialog reference.
	 */
	private static PromoOverlayDialog infoDialog;
	private static String infoUrl;
	private FrameLayout cartContainer;
	/**
	 * Static switch read by cartVisibleOrGone; when false the cart container is hidden outside the
	 * design screen.
	 */
	public static boolean showCart = true;
	private TextView cartNumberView;
    private ImageView cartHomeImage;
	private TextView getStartDesView;
	private View divider;
	InviteEarnDialog inviteEarnDialog;
	
	RelativeLayout debugLogLayout;
	TextView debugLogView;
	Button debugLogClearButton;
	private AppLogger.ScreenLogObserver screenLogObserver;
	
	WelcomeImageView[] welcomeImageViews;
	WelcomeScreens.ImageInfo[] imagesPortrait = null;
	WelcomeScreens.ImageInfo[] imagesLandscape = null;
	
	/**
	 * Static and shared by every instance and by the static openMyProjects. It is reloaded from
	 * PremadeBooksHelper in onCreateView, openMyProjects and, when logged in, in
	 * refreshPremadeBooks.
	 */
	private static ArrayList<PhotoBookManager.PhotoBookInfo> premadeBookList = new ArrayList<PhotoBookManager.PhotoBookInfo>();
	/**
	 * Static guard so only one badge status request is in flight at a time across instances; both
	 * callbacks clear it.
	 */
	private static boolean premadeBadgeUpdating = false;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-reads the orientation before updateAdapter so the cache and image list for the new
		// orientation are used.
		super.onConfigurationChanged(newConfig);
		isLandscape = DeviceUtils.isScreenLandScape(getActivity());
		updateAdapter();
		loadImagesAsync(isLandscape);

		// refresh returns a new dialog when it rebuilds the open promo overlay, and null
		// otherwise; only a non-null result replaces the static reference.
		PromoOverlayDialog dialog = (PromoOverlayDialog) PromoOverlayDialog.refresh(infoDialog,infoUrl, getContext());
		if (dialog != null) {
			infoDialog = dialog;
		}
		// The tip text size depends on isLandscape, so it is reapplied after rotation.
		updateTipText(premadeBookList != null && premadeBookList.size()>0);
		
	}

	@Override
	public void doUIRefresh() {

		updateViewSize();

		// Setting the same adapter again makes the pager drop and rebuild its page views. The
		// saved index is restored because setAdapter resets the position.
		if(pagerAdapter!=null && welcomePager!=null) {
			int current = welcomePager.getCurrentItem();
			welcomePager.setAdapter(pagerAdapter);
			welcomePager.setCurrentItem(current);
		}
	}

	/**
	 * Seeds the pager with a one-page adapter, because getCount is the number of cached bitmaps,
	 * unless the current orientation already has at least 3 cached. Example: empty portrait cache
	 * with 4 portrait images. The cache is cleared, index 0 is decoded on the UI thread, and the
	 * adapter shows 1 page until loadImagesAsync installs all 4.
	 */
	private void updateAdapter(){
		if (isLandscape) {

			if ( pageBitmapsLandscape.size() < 3 ) {
				pageBitmapsLandscape.clear();
				pageBitmapsLandscape.put(0, loadBitmap(welcomeResource.getImageList(true)[0].resourceId));
				imagesLandscape = welcomeResource.getImageList(true);
				pagerAdapter = new WelcomePagerAdapter(welcomeImageViews,imagesLandscape,pageBitmapsLandscape,getActivity(),this);
			} else {
			   // With a cache this full the adapter already in place is kept, and the view is not
			   // resized here.
			   return;
			}
		} else {
			if ( pageBitmapsPortrait.size() < 3 ) {
				pageBitmapsPortrait.clear();
				pageBitmapsPortrait.put(0, loadBitmap(welcomeResource.getImageList(false)[0].resourceId));
				imagesPortrait   = welcomeResource.getImageList(false);
				pagerAdapter = new WelcomePagerAdapter(welcomeImageViews,imagesPortrait,pageBitmapsPortrait,getActivity(),this);
			} else {
			   return;
			}
		}
		pagerAdapter.notifyDataSetChanged();
		welcomePager.setAdapter(pagerAdapter);
		updateViewSize();
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The welcome resource must exist before updateAdapter, the swipe flag and the adapters,
		// all of which read it.
		welcomeResource = WelcomeResourceFactory.createWelcomeResource();
		handler = new Handler();
		setHasOptionsMenu(true);
		context = getActivity();
        isLandscape = DeviceUtils.isScreenLandScape(getActivity());
        
        // Registered here and unregistered in onDestroy; both the broadcast and the helper
        // listener lead to refreshPremadeBooks.
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(refreshReceiver, 
                new IntentFilter("refresh_premadebook_homebadge"));
        PremadeBooksHelper.getInstance().addPremadeBooksListener(premadeBooksListener);

		View view = inflater.inflate(R.layout.welcome_home_btest_fragment, container, false);

		debugLogLayout = (RelativeLayout) view.findViewById(R.id.debuglogLayout);
		// The debug log block exists only when the inflated layout has it, so every use checks
		// debugLogLayout for null.
		if ( debugLogLayout!=null ) {
			debugLogView =  (TextView) view.findViewById(R.id.debuglogView);
			debugLogClearButton =  (Button) view.findViewById(R.id.debuglogClearBtn);
			debugLogClearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogger.clearScreenLog();
					debugLogView.setText(AppLogger.getScreenLog());
				}
			});
		}
		openDebugWindow();
		
		welcomePager = (LoopViewPager) view.findViewById(R.id.welcome_fragment_viewpager);
		pageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

		// With a single welcome screen swiping is disabled, and the indicator is made INVISIBLE
		// rather than GONE so its space is kept.
		welcomePager.setSwipeEnabled(welcomeResource.getScreenCount()          > 1);
		if (pageIndicator!=null && pageIndicator instanceof View) {
			((View)pageIndicator).setVisibility(welcomeResource.getScreenCount() > 1 ? View.VISIBLE : View.INVISIBLE);
		}

		// replace the pager's scroller so the slide duration can be controlled
		try {
			// Swaps the ViewPager's private scroller by reflection for a DurationScroller so
			// automatic slides take 500 ms. The original is kept in savedScroller: touches put it
			// back, and startSlideImages installs the slow one again. If the lookup fails the
			// error is ignored and mScroller stays null, so the later set calls throw inside their
			// own try blocks.
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			durationScroller = new DurationScroller(welcomePager.getContext(), new AccelerateInterpolator());
			savedScroller = (Scroller) mScroller.get(welcomePager);
			mScroller.set(welcomePager, durationScroller);
			//speed change
			durationScroller.setmDuration(500);
		} catch (Exception e1) {
		}

		pageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		startInfoLayout = (LinearLayout)view.findViewById(R.id.startinfo);
		getStartedLayout = (LinearLayout) view.findViewById(R.id.getStarted);
		continuePrebookLayout = (FrameLayout) view.findViewById(R.id.continueprebook);
		continueTipView = (TextView)view.findViewById(R.id.continue_tip);
		padContinueTipView = (TextView)view.findViewById(R.id.pad_continue_tip);
		getStartDesView = (TextView)view.findViewById(R.id.tv_get_start_des);
		divider = view.findViewById(R.id.view1);
		// The cart container belongs to the host activity's layout, not this fragment's view.
		cartContainer = (FrameLayout) getActivity().findViewById(R.id.cart_container);
		newBadgeImage = (ImageView) view.findViewById(R.id.image_new);
		deskRootView = (DeskRootView)view.findViewById(R.id.layout_root);
		// The resize is posted rather than run inside the size callback, so it happens in a later
		// main-thread message. updateViewSize reads deskRootView.getHeight() on 1x2 phones.
		deskRootView.setSizeChangedObserver(new DeskRootView.SizeChangedObserver() {
			@Override
			public void onSizeChanged(final int w, final int h, int oldW, int oldH) {
				new Handler().post(new Runnable(){
					@Override
					public void run() {
						updateViewSize();
					}
				});
			}
		});

		// The badge starts hidden; refreshPremadeBooks decides later whether to show it.
		premadeBookList = PremadeBooksHelper.getInstance().getPremadeBookList();
		setBadgeVisible(false);
		
		boolean hasPreMadeBook = (premadeBookList!=null && premadeBookList.size()>0);
		updateTipText(hasPreMadeBook);
		
		// Order matters: updateAdapter caches image 0 so that updateViewSize, which
		// updateContinueBookButton calls, can measure. loadImagesAsync then fills the remaining
		// pages.
		updateAdapter();
		loadImagesAsync(isLandscape);
		updateContinueBookButton();

		return view;
	}

	@Override
	public void refreshWelcomeABC() {
		// Emptying both caches drops them below 3 entries, so updateAdapter rebuilds from the new
		// welcome resource instead of returning early.
		if (pageBitmapsPortrait != null)
		   pageBitmapsPortrait.clear();
		if (pageBitmapsLandscape != null)
		   pageBitmapsLandscape.clear();
		welcomeResource = WelcomeResourceFactory.createWelcomeResource();
		welcomePager.setSwipeEnabled(welcomeResource.getScreenCount() > 1);
		if (pageIndicator!=null && pageIndicator instanceof View) {
			((View)pageIndicator).setVisibility(welcomeResource.getScreenCount() > 1 ? View.VISIBLE : View.INVISIBLE);
		}
		updateAdapter();
		loadImagesAsync(isLandscape());
	}

    @SuppressLint("NewApi")
    private void updateContinueBookButton() {
		List<PhotoBookManager.PhotoBookInfo> books = PhotoBookManager.getInstance().allPhotoBooks();

		// Two layouts. When showContinueBook() is true, the get-started and continue buttons sit
		// side by side with a divider. Otherwise only the start area shows and the whole of it
		// starts photo selection.
		if (showContinueBook()) {
            if (getStartedLayout != null) {
                getStartedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeFragment.startSelectPhoto(getActivity());
                    }
                });
            }

            continuePrebookLayout.setVisibility(View.VISIBLE);
			if (divider != null)
		        divider.setVisibility(View.VISIBLE);

			if(getStartedLayout!=null) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getStartedLayout.getLayoutParams();
				layoutParams.gravity = Gravity.CENTER_VERTICAL;
				getStartedLayout.setLayoutParams(layoutParams);

				continuePrebookLayout.setOnClickListener(new View.OnClickListener() {
	                 @Override
	                 public void onClick(View v) {
						 // Records that the user opened My Books.
						 PreferenceStore.instance().putBoolean("has_click_mybooks",true);
	                     // The template check runs before navigation; when templates are not
	                     // ready, the retry dialog reopens My Projects through
	                     // RETRY_CONTINUE_BOOK.
	                     if ( !LayoutTemplateManager.getInstance().isReady() ) {
	                         AppLogger.error(TAG, "startSelectPhoto--->Template is not ready!");
	                         showSelectPhotoErrorDialog(getActivity(), RETRY_CONTINUE_BOOK);
	                         return;
	                    }
	                    openMyProjects(getActivity());
	                 }
	            });
			}
        } else {
              if (continuePrebookLayout != null)
				  continuePrebookLayout.setVisibility(View.GONE);
              if (startInfoLayout != null) {
				  // setBackground exists from API 16 (JELLY_BEAN); older devices use the
				  // deprecated setBackgroundDrawable with the same drawable.
				  if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					  startInfoLayout.setBackground(getResources().getDrawable(R.drawable.linearlayout_click));
				  } else {
					  startInfoLayout .setBackgroundDrawable(getResources().getDrawable(R.drawable.linearlayout_click));
				  }
                  startInfoLayout.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          HomeFragment.startSelectPhoto(getActivity());
                      }

                  });
              }
              if (getStartedLayout != null) {
				  if (divider != null)
				      divider.setVisibility(View.INVISIBLE);

				  LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getStartedLayout.getLayoutParams();
				  layoutParams.gravity = Gravity.CENTER_VERTICAL;
				  getStartedLayout.setLayoutParams(layoutParams);
			  }
        }
        // Recomputes the heights of the pager and the start area after the visibility changes
        // above.
        updateViewSize();
    }

    /**
     * Asks whether to edit or duplicate the saved book pbuuid, then opens the designer. Editing
     * loads the book itself; duplicating copies it and makes the copy current. Both add
     * "designphotobook_previous_screen" as "premade" when the book has a premade ID, otherwise as
     * "reorder" when it has a reorder ID, otherwise add nothing. Both set the product type to PB
     * after starting the activity and run callback last when it is not null.
     */
    public static void showChooseDialog(final FragmentActivity activity, final String pbuuid, final Runnable callback) {
        InProgressDialog.show(activity, new InProgressDialog.ChoiceCallback(){
            @Override
            public void _handleEditChoice() {
                // A null result still opens the designer, only without the previous-screen extra.
                PhotoBook pb = PhotoBookManager.getInstance().loadCurrentPhotoBook(pbuuid);
                Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
                if (pb != null) {
                    String prebookID = pb.getPremadeBookID();
                    String reorderID = pb.getReorderBookID();
                    if (!TextUtils.isEmpty(prebookID)) {
                        intent.putExtra("designphotobook_previous_screen", "premade");
                    } else if (!TextUtils.isEmpty(reorderID)) {
                        intent.putExtra("designphotobook_previous_screen",
                                "reorder");
                    }
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
                if (callback != null)
                    callback.run();

            }

            @Override
            public void _handleDuplicateChoice() {
                // The copy becomes the current book before the designer starts, so the designer
                // edits the duplicate and leaves the original unchanged.
                PhotoBook pb = PhotoBookManager.getInstance().copyPhotoBook(pbuuid);
                PhotoBookManager.getInstance().setCurrentPhotoBook(pb);
                Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
                if (pb != null) {
                    String prebookID = pb.getPremadeBookID();
                    String reorderID = pb.getReorderBookID();
                    if (!TextUtils.isEmpty(prebookID)){
                        intent.putExtra("designphotobook_previous_screen", "premade");
                    } else if (!TextUtils.isEmpty(reorderID)) {
                        intent.putExtra("designphotobook_previous_screen",
                                "reorder");
                    }
                }
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
                if (callback != null)
                    callback.run();
            }
        });
    }

	@Override
	public void hideContinueInProgressBook() {
		updateContinueBookButton();
		refreshPremadeBooks();
	}

	@Override
	public void onPause() {
		// Stops the automatic slide while paused and resets slideTarget to its starting value of
		// 2. The handler itself is kept for reuse.
		if ( handler!=null ) {
			handler.removeCallbacks(slideRunnable);
			handler.removeCallbacksAndMessages(null);
			slideTarget = 2;
		}
		super.onPause();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onResume() {
		super.onResume();
		// Rebuilds the state that may have changed while away: the cart count, the debug log, the
		// continue button and the premade badge.
		cartVisibleOrGone(getActivity());
		openDebugWindow();
		updateContinueBookButton();

		refreshPremadeBooks();
        
        // A failure to show the promo overlay is printed and does not stop the rest of resume.
        try {
            PromoOverlayController.getInstance().showPromoOverlayDialog(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
		
        // The host decides how the promo is fetched: a BaseStartActivity does it through
        // requestPO, any other host through the app-wide device registration call.
        if ( PurpleRainApp.apiReady ) {
            if ( getActivity() instanceof BaseStartActivity) {
                 ((BaseStartActivity)getActivity()).requestPO();
            } else {
                PurpleRainApp.deviceRegisterAndGetPromo();
            }
        }
        
		if ( getActivity() != null ) {
			DeviceUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
		}
            
		// Any touch on the pager puts back the original scroller, so finger swipes use normal
		// speed, and cancels the pending automatic slide. Returning false lets the pager still
		// handle the touch. Sliding resumes only when startSlideImages is called.
		welcomePager.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (handler != null && welcomePager != null ) {
					try {
						mScroller.set(welcomePager, savedScroller);
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.removeCallbacks(slideRunnable);
					slideTarget = 2;
				}
				return false;
			}
		});
	}

	@Override
	public void cartVisibleOrGone(Activity activity) {
		Locale locale = Locale.getDefault();
		// The cart stays hidden while the host is the design screen. Elsewhere showCart decides,
		// and with no items the cart still shows, dimmed to half alpha and without a count.
		if (activity instanceof WDDesignPhotoBookActivity) {
			if (cartContainer != null)
			    cartContainer.setVisibility(View.GONE);
		} else {
			if (showCart) {
				if (cartContainer != null) {
			        cartNumberView = (TextView) activity.findViewById(R.id.cart_number);
			        cartHomeImage = (ImageView) activity.findViewById(R.id.cart_home);
			        // Item count used for the badge; only a value above 0 shows the number.
			        int number = PBCart.getInstance().checkPhotoBookIsNull();
			        if (number > 0) {
						cartContainer.setVisibility(View.VISIBLE);
					    String numberStr = String.format(locale, "%d", number);
                        cartNumberView.setText(numberStr);
                        cartHomeImage.setAlpha(1.0f);
                        cartNumberView.setVisibility(View.VISIBLE);
			            // The original text size is saved in a tag the first time, and each call
			            // starts from it, so repeated calls do not keep shrinking the number.
			            // Example: base 30 px. A count of 12 becomes 27 px (90%). A count of 150
			            // becomes 27 then 21.6 px (90% then 80%).
			            if (cartNumberView.getTag(R.id.cart_number) == null) {
			                cartNumberView.setTag(R.id.cart_number, cartNumberView.getTextSize());
			            }
			            cartNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) cartNumberView.getTag(R.id.cart_number));
			            if (number > 9) {
			                cartNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cartNumberView.getTextSize() * 9 / 10);
			            }
			            if (number > 99) {
			                cartNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cartNumberView.getTextSize() * 8 / 10);
			            }
			            cartContainer.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                	if (PBCart.getInstance() != null) {
			                        // The count is read again at click time. A ready
			                        // DeveloperPreferences opens the basket; otherwise the
			                        // price-failure path runs.
			                        int count = PBCart.getInstance().checkPhotoBookIsNull();
			                        if (count > 0) {
					                    if (DeveloperPreferences.isReady()) {
					                        jumpToShoppingBasket();
					                    } else {
					                         onGetPriceFailed();
					                    }
			                        }
			                    }
			                }
			            });
		            } else {
			        	cartNumberView.setVisibility(View.GONE);
		                cartContainer.setVisibility(View.VISIBLE);
		                cartHomeImage.setAlpha(0.5f);
		            }
			    }
		    } else {
		        if (cartContainer != null)
		            cartContainer.setVisibility(View.GONE);
		    }
		}
	}

	public void openDebugWindow() {
		if ( debugLogLayout!=null ) {
			if (AppLogger.enabled) {
				debugLogLayout.setVisibility(View.VISIBLE);
				debugLogView.setText(AppLogger.getScreenLog());
				if (screenLogObserver == null)
				screenLogObserver = new AppLogger.ScreenLogObserver() {
					@Override
					public void onLogChanged() {
						PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
							@Override
							public void run() {
								debugLogView.setText(AppLogger.getScreenLog());
							}
						});
					}
				};
				// AppLogger keeps one observer; each resume hands it this screen's again.
				AppLogger.addScreenLogObserver(screenLogObserver);
			} else {
				debugLogLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts a new book from the home screen. The template check comes first; after it, the
	 * persisted last album and the root and selected album lists are cleared so the picker starts
	 * empty.
	 */
	public static void startSelectPhoto(final FragmentActivity activity) {
        if ( !LayoutTemplateManager.getInstance().isReady() ) {
            AppLogger.error(TAG, "startSelectPhoto--->Template is not ready!");
            showSelectPhotoErrorDialog(activity, RETRY_SELECT_PHOTO);
            return;
        }
		BaseGalleryProvider.removeLastAlbumFromPersitData();
		BaseGalleryProvider._removeAllRootAlbums();
		BaseGalleryProvider._removeAllSelectedAlbums();
		startSelectPhotoInternal(activity, null);
	}

	/**
	 * Same as startSelectPhoto, except the picker opens on the given source.
	 */
	public static void startSelectPhotoForSocialBook(final FragmentActivity activity, Source preSource) {
        if ( !LayoutTemplateManager.getInstance().isReady() ) {
            AppLogger.error(TAG, "startSelectPhoto--->Template is not ready!");
            showSelectPhotoErrorDialog(activity, RETRY_SELECT_PHOTO);
            return;
        }
		BaseGalleryProvider.removeLastAlbumFromPersitData();
		BaseGalleryProvider._removeAllRootAlbums();
		BaseGalleryProvider._removeAllSelectedAlbums();
		startSelectPhotoInternal(activity, preSource);
	}
    
    /**
     * Creates a new current photo book, clears any earlier select-photo updater and opens the
     * picker. The listener keeps the book in step with the selection: each pick adds a photo, each
     * unpick removes the item and cancels its upload, cancelling deletes the book, and dismissing
     * builds a default layout and opens the designer.
     */
    private static void startSelectPhotoInternal(final FragmentActivity activity, Source preSource) {
		// create empty photo book
        PhotoBookManager.getInstance().createPhotoBook(true);
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
        SelectPhotoPicker.show(activity, false, false, preSource, null, true,  new SelectPhotoPicker.SelectPhotoPickerListener() {

			boolean selectionFlag = false;

			@Override
			public SelectPhotoPicker.PhotoWillSelectReturnType photoWillSelect(Photo photo) {
				// Refuses a new pick once the item count equals pageMaxNum. Example: with a limit
				// of 100 and 100 photos, it returns CANNOT_SELECT_DIALOG carrying MAXIMUN_PAGE_MSG
				// formatted with 100.
				if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null
						&& PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems() != null
						&& PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems().size() == DeveloperPreferences.pageMaxNum()) {
					SelectPhotoPicker.PhotoWillSelectReturnType type = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
					type.setDialog(null, String.format(RegionHelper.getString(R.string.MAXIMUN_PAGE_MSG), DeveloperPreferences.pageMaxNum()));
					return type;
				} else {
					return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
				}
			}

			@Override
			public void photoSelected(String uri, Photo photo, Album album, WDFaceResult faceResult) {
				PhotoBookManager.getInstance().getCurrentPhotoBook().addNewPhoto(uri, photo);
			}

			@Override
			public void photoUnselected(Photo photo) {
				// The item is looked up by file path first and by photo id second. The upload
				// queue is cancelled on the shared controller for self-service books and on the
				// regular controller otherwise. With no match, nothing changes.
				PhotoBook book = PhotoBookManager.getInstance().getCurrentPhotoBook();
				CartItem item = book.getItemByUri(photo.path);
				if (item != null) {
					PhotoBookManager.getInstance().getCurrentPhotoBook().removePhotoItem(item);
					if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
						SharedUploadController.sharedController().cancelTask(item);
					} else {
						UploadController.sharedController().cancelTask(item);
					}
				} else {
					item = book.getItemByPhotoId(photo.id);
					if (item != null) {
						PhotoBookManager.getInstance().getCurrentPhotoBook().removePhotoItem(item);
						if (PhotoBookManager.getInstance().getCurrentPhotoBook().isSelfServiceBook()) {
							SharedUploadController.sharedController().cancelTask(item);
						} else {
							UploadController.sharedController().cancelTask(item);
						}
					}
				}
			}

			@Override
			public SelectPhotoPicker.PhotoWillSelectReturnType pickerWillDismissed() {
				return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
			}

			@Override
			public void pickerCancelled() {
				PhotoBookManager.getInstance().deleteCurrentPhotoBook();
			}

			@Override
			public void pickerDismissed() {
				// The default layout is generated and the temporary flag cleared before the
				// designer starts, so the designer opens a finished, kept book.
				PhotoBookManager.getInstance().getCurrentPhotoBook().generateDefaultBook();
				PhotoBookManager.getInstance().setPhotoBookTemporary(PhotoBookManager.getInstance().getCurrentPhotoBook(), false);
				Intent intent = new Intent(activity, WDDesignPhotoBookActivity.class);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
				// The Dropbox thumbnail cacher is shut down once the picker is gone.
				DropboxThumbnailCacher.sharedController().ShutDown();
				PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
			}

			@Override
			public ArrayList<String> getPreviewList() {
				ArrayList<String> previewList = new ArrayList<>();
				List<CartItem> cartItemList = PhotoBookManager.getInstance().getCurrentPhotoBook().getAllPhotoItems();
				for (int i = 0; i < cartItemList.size(); i++) {
					CartItem item = cartItemList.get(i);
					Source source = item.getSource();
					if (source != null
							&& (source == Source.OneDrive || source == Source.Dropbox
							|| source == Source.DropboxListAll
							|| source == Source.GoogleDrive
							|| source == Source.Amazon || source == Source.FreePrints)) {
						String photoId = item.getPhotoId();
						if (TextUtils.isEmpty(photoId)) {
							if (previewList.contains(item.getUri()) == false)
								previewList.add(item.getUri());
						} else{
							if (previewList.contains(photoId) == false)
								previewList.add(photoId);
						}
					} else {
							if (previewList.contains(item.getUri()) == false)
								previewList.add(item.getUri());
					}
				}
				return previewList;
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the cache's references to bitmaps that are still live, then empties both caches.
		// Bitmaps are not recycled, so an adapter still holding them can draw them.
		try {
			if (pageBitmapsPortrait != null && pageBitmapsPortrait.size() > 0) {
				for (int i = 0; i < pageBitmapsPortrait.size(); i++) {
					if (pageBitmapsPortrait.get(i) != null && !pageBitmapsPortrait.get(i).isRecycled()) {
						pageBitmapsPortrait.put(i, null);
					}
				}
				pageBitmapsPortrait.clear();
			}
			if (pageBitmapsLandscape != null && pageBitmapsLandscape.size() > 0) {
				for (int i = 0; i < pageBitmapsLandscape.size(); i++) {
					if ( pageBitmapsLandscape.get(i) != null && !pageBitmapsLandscape.get(i).isRecycled()) {
						pageBitmapsLandscape.put(i, null);
					}
				}
				pageBitmapsLandscape.clear();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void updateViewSize() {
		// Called before the views exist, for example from the size observer or the async load; it
		// returns here until they are bound.
		if ( context == null || welcomePager == null || startInfoLayout == null || continuePrebookLayout == null) {
			AppLogger.error(TAG, "updateViewSize: view is not initialized yet");
			return;
		}

		Bitmap bitmap = null;
		// The first cached image of the current orientation sets the pager's aspect ratio. With no
		// image 0 yet, nothing is resized, and the next updateAdapter or async load calls this
		// again.
		if ( isLandscape && pageBitmapsLandscape != null  && pageBitmapsLandscape.get(0) != null) {
			bitmap = pageBitmapsLandscape.get(0);
		} else if ( isLandscape ) {
			AppLogger.error(TAG, "updateViewSize: bitmap == null");
			return;
		} else if ( pageBitmapsPortrait != null  && pageBitmapsPortrait.get(0) != null) {
			bitmap = pageBitmapsPortrait.get(0);
		} else {
			AppLogger.error(TAG, "updateViewSize: bitmap == null");
			return;
		}

		if ( bitmap == null) {
			 AppLogger.error(TAG, "updateViewSize: bitmap == null!");
			 return;
		}

		// On 1x2 phones the root view's measured height is used instead of the display height.
		boolean phone1x2 = (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())== DeviceUtils.DeviceType.PHONE_1x2);
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = phone1x2 ? deskRootView.getHeight() : displayMetrics.heightPixels;

		List<PhotoBookManager.PhotoBookInfo> books = PhotoBookManager.getInstance().allPhotoBooks();

		// With no saved books and no premade books, only the get-started button shows. It takes
		// the whole height left under the pager.
		if (books == null || books.size() < 1 ) {
			if (premadeBookList == null || premadeBookList.size() <= 0){
				RelativeLayout.LayoutParams layoutParams = new  RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						(int)(((float)screenWidth/ bitmap.getWidth()) * bitmap.getHeight()));
				welcomePager.setLayoutParams(layoutParams);
				RelativeLayout.LayoutParams startInfoParams = (RelativeLayout.LayoutParams) startInfoLayout.getLayoutParams();
				startInfoLayout.setGravity(Gravity.CENTER);
				if (phone1x2) {
					// Remaining height for the start area, raised to at least 80 dp. For
					// FBYActivity hosts the toolbar height is also subtracted.
					startInfoParams.height = screenHeight - (int) (((float) screenWidth / bitmap.getWidth()) * bitmap.getHeight());
					if (startInfoParams.height < DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80)) {
						startInfoParams.height = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80);
					}
				} else if (context instanceof FBYActivity) {
					startInfoParams.height =  screenHeight - (int)(((float)screenWidth/ bitmap.getWidth()) * bitmap.getHeight()) - ((FBYActivity)context).getmToolbarHeight();
					if (startInfoParams.height < DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80)) {
						startInfoParams.height = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 80);
					}
				} else {
					startInfoParams.height =  screenHeight - (int)(((float)screenWidth/ bitmap.getWidth()) * bitmap.getHeight());
				}
				// A final floor at the home_start_info_mini_height dimension applies in every case
				// of this branch.
				startInfoParams.height = Math.max(startInfoParams.height, (int) getResources().getDimension(R.dimen.home_start_info_mini_height));
				startInfoLayout.setLayoutParams(startInfoParams);

				LinearLayout.LayoutParams getStartParams = (LinearLayout.LayoutParams) getStartedLayout.getLayoutParams();
				getStartParams.height = startInfoParams.height;
				getStartedLayout.setLayoutParams(getStartParams);
				return;
			}
		}

		// Otherwise the start area is split in two equal halves, one for get-started and one for
		// continue.
		RelativeLayout.LayoutParams layoutParams = new  RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(int)(((float)screenWidth/ bitmap.getWidth()) * bitmap.getHeight()));
		welcomePager.setLayoutParams(layoutParams);
		RelativeLayout.LayoutParams startInfoParams = (RelativeLayout.LayoutParams) startInfoLayout.getLayoutParams();
		if (phone1x2) {
			startInfoParams.height = (int) (screenHeight - (((float) screenWidth / bitmap.getWidth()) * bitmap.getHeight()));
		} else if (context instanceof FBYActivity) {
			startInfoParams.height =  (int) (screenHeight - (((float)screenWidth/ bitmap.getWidth()) * bitmap.getHeight()) - ((FBYActivity)context).getmToolbarHeight());
		} else {
			startInfoParams.height =  (int)(screenHeight - (((float)screenWidth/ bitmap.getWidth()) * bitmap.getHeight()));
		}

		// Each half is at least the minimum dimension, and the area is twice one half. Example:
		// screen 1920, pager 800, toolbar 160 leaves 960. Each half is 480 when the minimum is
		// below that, and the area stays 960.
		int  getstartheight  = (int) Math.max((int) (startInfoParams.height / 2.0f), getResources().getDimension(R.dimen.home_start_info_mini_height));
		startInfoParams.height =  2 * getstartheight;

		startInfoLayout.setLayoutParams(startInfoParams);

		LinearLayout.LayoutParams getStartParams = (LinearLayout.LayoutParams) getStartedLayout.getLayoutParams();
		getStartParams.height = getstartheight;
		getStartedLayout.setLayoutParams(getStartParams);

		ViewGroup.LayoutParams prebookParams = continuePrebookLayout.getLayoutParams();
		prebookParams.height = getstartheight;
		continuePrebookLayout.setLayoutParams(prebookParams);

		// square size for the "new" badge
		ViewGroup.LayoutParams params = newBadgeImage.getLayoutParams();
	    // Square badge with a side of max(min(60 dp, half), half × 0.75), or × 0.95 in landscape,
	    // so it always falls between that fraction of the half and the whole half. Example: half
	    // 480 and 60 dp = 180 px gives max(180, 360) = 360 px.
	    params.height = (int) Math.max(Math.min(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 60),getstartheight),getstartheight*(isLandscape?0.95f:0.75f));
		params.width = params.height;
		newBadgeImage.setLayoutParams(params);
	}

	@Override
	public void onDestroy() {
		if ( inviteEarnDialog!=null && inviteEarnDialog.isShowing() ) {
			  inviteEarnDialog.dismiss();
		}

		PhotobookLogger.error("HomeFragment: onDestroy");
		// Stops slides before super.onDestroy. Clearing handler and slideRunnable afterwards means
		// a late async UI step creates a new handler but no new runnable while there is only one
		// screen.
		if ( handler!=null ) {
			handler.removeCallbacks(slideRunnable);
			handler.removeCallbacksAndMessages(null);
			slideTarget = 2;
		}
		super.onDestroy();
		if ( pageIndicator!=null) {
			pageIndicator.setOnPageChangeListener(null);
			pageIndicator = null;
		}
		// With context and welcomePager null, later calls to updateViewSize return early.
		context = null;
		handler = null;
		slideRunnable = null;

		// Pairs with the registrations in onCreateView.
		LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(refreshReceiver);
		PremadeBooksHelper.getInstance().removePremadeBooksListener(premadeBooksListener);

		if ( imagesPortrait!=null && imagesPortrait.length>0) {
			for (int i = 0; i < imagesPortrait.length; i++)
				imagesPortrait[i] = null;
		}
		imagesPortrait = null;

		if ( welcomeImageViews!=null && welcomeImageViews.length>0) {
			for (int i = 0; i < welcomeImageViews.length; i++)
				welcomeImageViews[i] = null;
		}
		welcomeImageViews = null;
		welcomePager = null;
		pagerAdapter = null;
	}

	@Override
	protected void release() {
		infoDialog   = null;
	}

	@Override
	public void startSlideImages() {
		// Runs only once the async load has created slideRunnable. Pending messages are cleared so
		// a single slide is queued, the first one fires after 7 s, and the 500 ms scroller is
		// reinstalled for automatic moves.
		if (handler!=null && slideRunnable!=null) {
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(slideRunnable, 7000);

			try {
				mScroller.set(welcomePager, durationScroller);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void stopSlideImages() {
		// Removes every pending message, including the queued slide, and leaves the current
		// scroller in place.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onPageLayoutDeleted(ArrayList<WDPage> WDPage) {

	}

	/**
	 * Pager adapter over a fixed copy of the bitmap cache, so its page count is the number of
	 * bitmaps at construction. Positions wrap by the image count. Page 0 carries an info button
	 * unless the screen type is C.
	 */
	private static class WelcomePagerAdapter extends PagerAdapter {
		
		private WelcomeImageView[] imageViews = null;
		private WelcomeScreens.ImageInfo[] imageInfos = null;
		private SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();
		private Activity activity = null;
		private HomeFragment homeFragment = null;
		
		public WelcomePagerAdapter(WelcomeImageView[] imageViews, WelcomeScreens.ImageInfo[] imageInfos, SparseArray<Bitmap> bitmaps, Activity activity, HomeFragment homeFragment) {
			this.imageViews = imageViews;
			this.imageInfos = imageInfos;
			// Copies the cache into its own array, so later clearing of the fragment's cache does
			// not change this adapter's count.
			if (bitmaps != null) {
				this.bitmaps.clear();
				for (int i = 0; i < bitmaps.size(); i++)
					this.bitmaps.put(i,bitmaps.get(i));
			}
			this.activity = activity;
			this.homeFragment = homeFragment;
			
			// When no views are supplied, an empty array the size of the image list is allocated.
			if (this.imageViews == null) {
				this.imageViews = new WelcomeImageView[imageInfos.length];
			}
		}

		@Override
		public int getCount() {
			return bitmaps != null ? bitmaps.size() : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages with no bitmap at their position are not created and return null.
			if ( activity !=null && bitmaps !=null && bitmaps.get(position)!=null ) {
				int positionIndex = position % imageInfos.length;
				WelcomeImageView welcomeImageView = WelcomeImageView.newInstacne(activity, imageInfos[positionIndex],bitmaps.get(positionIndex),homeFragment.welcomeResource);
				Button btnInfo = (Button) welcomeImageView.findViewById(R.id.btn_promoverlay_info);
				if (positionIndex == 0 && btnInfo != null && homeFragment.welcomeResource != null
						&& homeFragment.welcomeResource.getType() != WelcomeScreens.ScreenType.C) {
					btnInfo.setVisibility(View.VISIBLE);
					btnInfo.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	// In the DE region the info button opens a static web page. Elsewhere
	                    	// it opens a promo dialog whose URL is stored statically for refresh
	                    	// on rotation, and dismissing that dialog restarts the slides. Either
	                    	// way sliding stops while the info is shown.
	                    	if (RegionHelper.isDE()) {
	                    		String webUrl = Preference.urlForStaticPage("preview.php");
			                    Intent intent = new Intent(homeFragment.getActivity(), WebViewActivity.class);
			                    intent.addCategory(Intent.CATEGORY_DEFAULT);
			                    Bundle data = new Bundle();
			                    data.putString("WebData", webUrl);
			                    data.putString("Title", RegionHelper.getString(R.string.product_info));
			                    data.putBoolean("DoneActionBar", true);
			                    intent.putExtras(data);
			                    homeFragment.getActivity().startActivity(intent);
			                    homeFragment.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	                    	} else {
	                    		infoUrl = PurpleRainApp.getLastInstance().getString(
			                            R.string.LINK_WELCOME1_INFO);
			                    infoDialog = new PromoOverlayDialog(activity) {
			                        @Override
									protected String getUrl() {
			                            return infoUrl;
			                        }
			                    };
			                    infoDialog.setCancelable(true);
			                    infoDialog.show();
			                    infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			                        @Override
				                   public void onDismiss(DialogInterface dialog) {
			                           homeFragment.startSlideImages();
					                }
			            		});
	                    	}
	                        if (homeFragment != null)
	                            homeFragment.stopSlideImages();
	                    }
	
	                });
				}
				
				container.addView(welcomeImageView);

				return welcomeImageView;
			}
			return null;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		    if (object != null && object instanceof View)
			container.removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Counter passed through LoopViewPager.toRealPosition(…, 4) to choose the next automatic page.
	 * It increases after each slide and returns to 2 whenever sliding stops.
	 */
	private int slideTarget = 2;

	/**
	 * Reflected handle to ViewPager's private scroller field, with the 500 ms scroller and the
	 * original one swapped into it.
	 */
	private Field mScroller;
	private DurationScroller durationScroller;
	private Scroller savedScroller;

	/**
	 * Decodes every welcome image for one orientation off the UI thread, then installs them on the
	 * UI thread. The reload flags and the current page are captured before the thread starts. A
	 * reload happens only for the orientation passed in and only when its image list is unknown or
	 * its cache is short. Example: portrait cache holding only index 0 of 4 images gives
	 * reloadPortrait true.
	 */
	private void loadImagesAsync(final boolean landscape) {
		final int currentPage = welcomePager.getCurrentItem();
		final boolean reloadPortrait = ( imagesPortrait==null || ( pageBitmapsPortrait!=null && imagesPortrait!=null && pageBitmapsPortrait.size()<imagesPortrait.length) ) && !landscape;
		final boolean reloadLandscape = ( imagesLandscape==null  || ( pageBitmapsLandscape!=null && imagesLandscape!=null && pageBitmapsLandscape.size()< imagesLandscape.length) ) && landscape;
		final SparseArray<Bitmap> loadedBitmaps = new SparseArray<Bitmap>();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if ( welcomeResource == null ) {
						AppLogger.error(TAG, "run: m_welcomeResource == null");
						return;
					}
					// Portrait images reload only in portrait, and only when none are cached yet
					// or the cache holds fewer bitmaps than images. updateAdapter leaves just
					// index 0, which counts as incomplete. The bitmaps are decoded into a fresh
					// array so the old and new sets never mix.
					if( reloadPortrait ) {
						// The array was just cleared, so each index is decoded. A failed decode
						// leaves a gap, and the cache then counts as incomplete in the UI step.
						loadedBitmaps.clear();
						imagesPortrait = welcomeResource.getImageList(landscape);
						for (int i = 0; imagesPortrait != null && i < imagesPortrait.length; i++) {
							if (loadedBitmaps.get(i) == null) {
								Bitmap bmp = loadBitmap(imagesPortrait[i].resourceId);
								if (bmp != null)
									loadedBitmaps.put(i, bmp);
							}
						}
					}

					if( reloadLandscape ) {
						loadedBitmaps.clear();
						imagesLandscape = welcomeResource.getImageList(landscape);
						for (int i = 0; imagesLandscape != null && i < imagesLandscape.length; i++) {
							if (loadedBitmaps.get(i) == null) {
								Bitmap bmp = loadBitmap(imagesLandscape[i].resourceId);
								if (bmp != null)
									loadedBitmaps.put(i, bmp);
							}
						}
					}
				} catch (Exception ex) {
					// Errors are reported and the UI step still runs; a short cache then makes it
					// return without installing an adapter.
					PhotobookLogger.sendExceptionToGA(ex);
					AppLogger.error(TAG, "run: " + ex.getMessage());
				}

				// With the fragment detached there is no activity, and the decoded bitmaps are
				// dropped.
				if ( getActivity()!= null ) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// The new set replaces the cache even if the orientation has since
							// changed, so it is kept for a later rotation.
							if (reloadPortrait) {
								pageBitmapsPortrait = loadedBitmaps;
							} else if (reloadLandscape) {
								pageBitmapsLandscape = loadedBitmaps;
							}

							if(landscape != isLandscape) {
								AppLogger.warning(TAG, "run: orientation changed ");
								return;
							}

							if ( !landscape ) {
								// An incomplete set, for example after a failed decode, leaves the
								// one-page adapter from updateAdapter in place.
								if (pageBitmapsPortrait == null || imagesPortrait == null || pageBitmapsPortrait.size() < imagesPortrait.length) {
									return;
								}
								pagerAdapter = new WelcomePagerAdapter(welcomeImageViews, imagesPortrait, pageBitmapsPortrait, getActivity(), HomeFragment.this);
								Bitmap bitmap =  pageBitmapsPortrait.get(0);
							} else {
								if (pageBitmapsLandscape == null || imagesLandscape == null || pageBitmapsLandscape.size() < imagesLandscape.length) {
									return;
								}
								pagerAdapter = new WelcomePagerAdapter(welcomeImageViews, imagesLandscape, pageBitmapsLandscape, getActivity(), HomeFragment.this);
								Bitmap bitmap =  pageBitmapsLandscape.get(0);
							}

							// A complete adapter replaces the one-page one; updateViewSize and the
							// indicator are then bound to it.
							if ( welcomePager !=null && pagerAdapter!=null) {
								welcomePager.setAdapter(pagerAdapter);
							}

							updateViewSize();

							if (pageIndicator != null) {
								pageIndicator.setViewPager(welcomePager);
								pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
									@Override
									public void onPageScrollStateChanged(int arg0) {
									}

									@Override
									public void onPageScrolled(int arg0, float arg1, int arg2) {
									}

									@Override
									public void onPageSelected(final int position) {
										// The last selected page is recorded only from the
										// indicator's page-change callback.
										if (currentPageIndex != position) {
											currentPageIndex = position;
										}
									}
								});
							}

							pagerAdapter.notifyDataSetChanged();

							try {
								// Restores the page captured before the load, since setAdapter
								// resets the position.
								welcomePager.setCurrentItem(currentPage);
								if (handler == null) {
									handler = new Handler();
								}
								// The slide runnable is created and posted once per fragment life,
								// only with more than one screen. A single screen cancels any
								// pending messages and drops the runnable.
								if (slideRunnable == null && welcomeResource.getScreenCount() > 1) {
									slideRunnable = new Runnable() {
										@Override
										public void run() {
											// Each run moves to the page toRealPosition gives for
											// slideTarget and then increments it. When the mapped
											// target is 0 and this is not the first step, the next
											// run is queued at once instead of after 7 s.
											if (slideTarget != 2 && LoopViewPager.toRealPosition(slideTarget, 4) == 0) {
												handler.postDelayed(this, 0);
											} else {
												handler.postDelayed(this, 7000);
											}
											welcomePager.setCurrentItem(LoopViewPager.toRealPosition(slideTarget++, 4), true);
										}
									};
									handler.post(slideRunnable);
								} else if (welcomeResource.getScreenCount() <= 1) {
									if (handler != null) {
										handler.removeCallbacksAndMessages(null);
									}
									slideRunnable = null;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Scales decoding to the screen width by an integer factor taken from a bounds-only decode.
	 * Example: a 2160 px wide image on a 1080 px screen gives inSampleSize 2. An image narrower
	 * than the screen gives 0, which BitmapFactory treats as 1. It runs on the UI thread from
	 * updateAdapter and on the worker thread from loadImagesAsync.
	 */
	public Bitmap loadBitmap(int resId) {
		DisplayMetrics displayMetrics = PurpleRainApp.getLastInstance().getResources()
				.getDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		
		BitmapFactory.decodeResource(PurpleRainApp.getLastInstance().getResources(), resId, bmpFactoryOptions);
		int bmpWidth = bmpFactoryOptions.outWidth;
		int bmpHeight = bmpFactoryOptions.outHeight;
		bmpFactoryOptions.inSampleSize = bmpWidth / screenWidth;
		bmpFactoryOptions.inJustDecodeBounds = false;
		return decodeBitmapSafe(PurpleRainApp.getLastInstance(), resId, bmpFactoryOptions,false);
	}

	/**
	 * Decodes with the given options and returns null on any exception or OutOfMemoryError,
	 * requesting a GC on the latter. loadBitmap passes false, so the sample size is multiplied by
	 * 1 and left unchanged.
	 */
	private Bitmap decodeBitmapSafe(Context context, int resId, BitmapFactory.Options op, boolean addScaleFactor) {
		try {
			op.inSampleSize *= addScaleFactor ? 2 : 1;
			return BitmapFactory.decodeResource(getResources(), resId, op);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		}

		if ( addScaleFactor ) {
			decodeBitmapSafe(context, resId, op, true);
		}
		return null;
	}


	/**
	 * Shows a network-error message when the device is offline and a server-error message
	 * otherwise. "Later" only closes the dialog. "Again" checks template readiness once more and,
	 * only if ready, restarts photo selection with no preset source or opens My Projects,
	 * according to lastOption. Any exception while building the dialog is swallowed.
	 */
	private static void showSelectPhotoErrorDialog(final FragmentActivity activity, final int lastOption) {
		try {
			String strDes = null;
			if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
		        strDes = RegionHelper.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
		    } else {
		        strDes = RegionHelper.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.strGetPriceErrorTitle)
				.setMessage(strDes).setNegativeButton(R.string.strGetPriceErrorLater,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    if (LayoutTemplateManager.getInstance().isReady()) {
							if (RETRY_SELECT_PHOTO == lastOption){
								startSelectPhotoInternal(activity, null);
							}else if (RETRY_CONTINUE_BOOK == lastOption)
								openMyProjects(activity);
					    }
					}
			});
			builder.create().show();
		} catch (Exception ex) { }
	}

	/**
	 * Chooses the My Projects tab. The condition reduces to: no new premade books, and either no
	 * premade books, unknown saved books or at least one saved book. Then the in-progress tab
	 * opens, with the premade tab shown only when premade books exist. Otherwise, when there are
	 * new premade books or only premade books, the premade tab opens and is forced visible.
	 * Example: none new, 3 premade, 0 saved leads to the premade tab.
	 */
	private static void openMyProjects(final FragmentActivity activity){
		boolean hasNewPremadeBook = PremadeBooksHelper.getInstance().hasNewPremadeBooks();
		premadeBookList = PremadeBooksHelper.getInstance().getPremadeBookList();
		AppLogger.debug(TAG, "doContinueBook--->hasNewPremadeBook = "+hasNewPremadeBook);
		List<PhotoBookManager.PhotoBookInfo> books = PhotoBookManager.getInstance().allPhotoBooks();
		if (!hasNewPremadeBook && (hasNewPremadeBook || premadeBookList == null ||
				premadeBookList.size() <= 0 || books == null || books.size() > 0)) {
	        Intent intent = new Intent(activity, WDMyProjectsActivity.class);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("subjump", "inprogress");
	        boolean hasPreMadeBook = (premadeBookList != null && premadeBookList.size() > 0);
	        intent.putExtra("show_premadebook_tab", hasPreMadeBook);// show premadebook tab when premadebook count > 0
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		} else {
			Intent intent = new Intent(activity, WDMyProjectsActivity.class);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("subjump", "freeprintsbooks");
			intent.putExtra("show_premadebook_tab", true);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
		}
	}

	/**
	 * Receiver for the local "refresh_premadebook_homebadge" broadcast.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug(TAG, "mRefreshHomeBadgeReceiver--->Successfully");
            refreshPremadeBooks();
        }
    };

	/**
	 * Registered with PremadeBooksHelper in onCreateView and removed in onDestroy. Failed loads
	 * are ignored.
	 */
	private PremadeBooksHelper.IPremadeBooksListener premadeBooksListener = new PremadeBooksHelper.IPremadeBooksListener() {
        @Override
        public void onSuccess(ArrayList<PhotoBookManager.PhotoBookInfo> premadeBooks) {
			refreshPremadeBooks();
        }

        @Override
        public void onFailed(JSONObject response) {
        }
    };

	/**
	 * Recomputes the continue button, the badge and the tip text from the premade list. When
	 * logged in, the list is reloaded, and the badge shows only if some entry has uuidAlias
	 * "normal", compared case-insensitively. When logged out, the badge is hidden and the static
	 * list keeps its previous contents.
	 */
	private void refreshPremadeBooks() {
		boolean shouldShow = false;
		boolean hasPreMadeBook = false;
		if ( Account.hasLogin()) {
			premadeBookList   = PremadeBooksHelper.getInstance().getPremadeBookList();
			if (premadeBookList != null && premadeBookList.size() > 0 ) {
				shouldShow    = !PreferenceStore.instance().getBoolean("has_click_mybooks",false);
				hasPreMadeBook= true;
				// Each entry that does not match clears the flag and a match stops the loop, so
				// the flag is true exactly when some entry matches.
				for (PhotoBookManager.PhotoBookInfo info : premadeBookList) {
					if (!TextUtils.isEmpty(info.uuidAlias) && info.uuidAlias.equalsIgnoreCase("normal")) {
						shouldShow    = true;
						hasPreMadeBook= true;
						break;
					}
					shouldShow    = false;
				}
				updateContinueBookButton();
				setBadgeVisible(shouldShow);
				updateTipText(hasPreMadeBook);
			} else {
				updateContinueBookButton();
				setBadgeVisible(false);
				updateTipText(hasPreMadeBook);
			}
		} else {
			updateContinueBookButton();
			setBadgeVisible(false);
			updateTipText(hasPreMadeBook);
		}
		// The tip is set once more from the list size, so it reflects the stored list in every
		// branch, including the logged-out one.
		hasPreMadeBook = (premadeBookList!=null && premadeBookList.size()>0);
		updateTipText(hasPreMadeBook);
	}
	
	@Override
	public void queryBadgeOfMybooks() {
        // Forces a fresh query of the premade list (true flag) and refreshes on success; failures
        // leave the screen as it is.
        PremadeBooksHelper.getInstance().queryPremadeBooksList(new PremadeBooksHelper.IPremadeBooksListener() {
            @Override
            public void onSuccess(ArrayList<PhotoBookManager.PhotoBookInfo> premadeBooks) {
				refreshPremadeBooks();
            }

            @Override
            public void onFailed(JSONObject response) {
            }
        }, true);
	}
	
    private void setBadgeVisible(boolean visible) {
        newBadgeImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The status update is sent only while the badge is visible, an account email exists, and
        // that email's "_premade_shown" flag is not yet stored.
        if (visible && Account.getEmail() != null) {
            if (!PreferenceStore.instance().getBoolean(Account.getEmail() + "_premade_shown", false)) {
                sendPremadeBadgeUpdate();
            }
        }
    }

    private void sendPremadeBadgeUpdate() {
        if (!premadeBadgeUpdating) {
            premadeBadgeUpdating = true;
            PhotoBookAPI.getsInstance().preMadeBookUpdateStatus(null, "home_view", new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    // After a success the per-email flag is stored, so later badge displays send
                    // nothing. A failure leaves the flag unset, so the next display retries. Both
                    // outcomes send a tracking event.
                    PreferenceStore.instance().putBoolean(Account.getEmail() + "_premade_shown", true);
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PreMadeHomeNewBadge", "Success",
                            Preference.getInstallID(), 1l);
                    premadeBadgeUpdating = false;
                }

                @Override
                public void onFailed(JSONObject response) {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "PreMadeHomeNewBadge", "Failed",
                            Preference.getInstallID(), 1l);
                    premadeBadgeUpdating = false;
                }
            });
        }
    }

	private void updateTipText(boolean hasPremadeBooks ){
		// Defaults: the normal tip is visible and the alternate tip view is hidden.
		continueTipView.setVisibility(View.VISIBLE);
		padContinueTipView.setVisibility(View.GONE);
		if (hasPremadeBooks) {
			String premadeTipText = getPremadeTipText();
			// The combined text appears only when both sources have books, and it uses the
			// alternate view. That view gets 80% of the normal tip's size in landscape or on 3x4
			// tablets, and otherwise the get-started description's size.
			if (premadeTipText.equals(RegionHelper.getString(R.string.TXT_PREMADE_FROM_FREEPRINTS_AND_INSTAGRAM))) {
				continueTipView.setVisibility(View.GONE);
				padContinueTipView.setVisibility(View.VISIBLE);
				padContinueTipView.setText(RegionHelper.getString(R.string.TXT_PREMADE_FROM_FREEPRINTS_AND_INSTAGRAM));
				if (isLandscape ||  DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())== DeviceUtils.DeviceType.PAD_3x4){
					padContinueTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (continueTipView.getTextSize()*0.8f));
				} else if(!isLandscape){
					padContinueTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (getStartDesView.getTextSize()));
				}
			} else {
				continueTipView.setText(premadeTipText);
			}
		} else {
			continueTipView.setText(RegionHelper.getString(R.string.TXT_MY_BOOKS_TIP));
		}
	}

	/**
	 * Picks the tip from the two premade counts. Example: 2 book-service books and 0 Instagram
	 * books give the book-service text. Both above 0 give the combined text. Both 0 or below fall
	 * back to the My Books tip.
	 */
	private String getPremadeTipText() {
		int freePrintsCount = PremadeBooksHelper.getInstance().getFreePrintsPremadeCount();
		int instagramCount = PremadeBooksHelper.getInstance().getInstrgamPremadeCount();

		if (freePrintsCount > 0 && instagramCount > 0) {
			return RegionHelper.getString(R.string.TXT_PREMADE_FROM_FREEPRINTS_AND_INSTAGRAM);
		} else if (freePrintsCount <= 0 && instagramCount > 0) {
			return RegionHelper.getString(R.string.TXT_PREMADE_FROM_INSTAGRAM);
		} else if (freePrintsCount > 0 && instagramCount <= 0) {
			return RegionHelper.getString(R.string.TXT_PREMADE_FROM_FREEPRINTS);
		} else {
			return RegionHelper.getString(R.string.TXT_MY_BOOKS_TIP);
		}
	}
}
