/*
 * Shows the three photo book sizes (small soft, small hard, large hard) as an auto-scrolling
 * looping image pager next to a column of price and size views, and lets the user pick one size,
 * or pick quantities per size when opened from the shopping basket. onCreate reads the intent into
 * fromSource, bookId, bookItem and the two flags, then loadSizeItems fills sizeItems from prices
 * and captions, and refreshInfoUI builds the views that fill the shared indicators and sizeViews
 * arrays. selectedPrintType is the single selection that the image pager, the content views and
 * the Next action all read or write. refreshLayout depends on rootView's measured size, so
 * refreshPagerAdapter posts the rebuild to run after layout. onResume starts the auto-scroll loop
 * with a fixed-duration scroller swapped in by reflection, and any touch on the pager stops it.
 */
package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.alnoro.freeprints.CartManager;
import com.alnoro.wrenda.commonlibrary.tools.DurationScroller;
import com.alnoro.wrenda.commonlibrary.tools.LoopViewPager;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Price;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBook.PrintType;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.LiveChatHelper;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayController;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.SizeQuantityDialog;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class WDChooseYourPhotoBookAcitivity extends FBYActivity {
	public static final String TAG = "WDChooseYourPhotoBookAcitivity";

	/**
	 * Looping pager for the three book images; its page callbacks are forwarded to every indicator
	 * in indicators.
	 */
	private LoopViewPager viewPager;
	private LinearLayout indicatorLayout;
	private LinearLayout contentLayout;
	private FrameLayout viewPagerLayout;
	private Handler handler;
	private Runnable autoScrollRunnable;
	private PhotoBookPagerAdapter pagerAdapter = null;
	/**
	 * The pager's own scroller, kept so a touch can put it back in place of durationScroller.
	 */
	private Scroller originalScroller;
	/**
	 * Scroller with a fixed 400 ms duration, installed so each auto-scroll step animates at a
	 * steady speed.
	 */
	private DurationScroller durationScroller;
	private DeskRootView rootView;
	/**
	 * Reflective handle to the pager's scroller field; stays null if the lookup fails, and the
	 * touch listener's set call then throws and is caught.
	 */
	private Field scrollerField;

	/**
	 * Counter passed to LoopViewPager.toRealPosition with 4 to pick the next auto-scroll page; it
	 * is reset to 2 on touch, stop, rotation and price refresh, and the value 2 also keeps the
	 * first tick out of the zero-delay branch.
	 */
	private int autoScrollPosition = 2;
	
	//each value corresponds to the page image in the res directory.
	private int[] portraitPageImages = {R.drawable.smallsoft1,R.drawable.smallhard1,R.drawable.largehard1};
	/**
	 * Landscape versions of the first page, used instead of portraitPageImages when the device is
	 * in landscape.
	 */
	private int[] landscapePageImages = {R.drawable.smallsoft1_land,R.drawable.smallhard1_land,R.drawable.largehard1_land};
	/**
	 * Images for pager pages 1 and 2; unlike the first page they have no landscape variant.
	 */
	private int[] secondPageImages = {R.drawable.smallsoft2,R.drawable.smallhard2,R.drawable.largehard2};
	private int[] thirdPageImages = {R.drawable.smallsoft3,R.drawable.smallhard3,R.drawable.largehard3};

	/**
	 * Offers in the fixed order SmallSoft, SmallHard, LargeHard; refreshInfoUI reads indexes 0 to
	 * 2, so a partial load makes it stop early.
	 */
	private ArrayList<PhotoBookOffer> sizeItems = new ArrayList<PhotoBookOffer>();
	/**
	 * Slot i holds the indicator built for sizeItems[i]; the pager listener forwards scroll events
	 * to each non-null slot.
	 */
	private CirclePageIndicator[] indicators = new CirclePageIndicator[3];
	/**
	 * Slot i holds the content view for sizeItems[i]; the click handlers use it to clear the
	 * highlight on the other sizes.
	 */
	private ChooseYourPhotoBookSizeView[] sizeViews = new ChooseYourPhotoBookSizeView[3];
	
	//equals WDShoppingBasketActivity.TAG if this activity is entered from the shopping basket
	private String fromSource;
	/**
	 * Book being sized; when the intent gives none it falls back to the current book's UUID.
	 */
	private String bookId;
	/**
	 * Quantities picked in basket mode, kept outside the views so they can be restored when
	 * refreshInfoUI rebuilds the views.
	 */
	private Map<PhotoBook.PrintType, Integer> quantityByPrintType = new HashMap<PhotoBook.PrintType, Integer>();
	/**
	 * Set from the action_from extra; either flag changes where checkout navigates and what the
	 * activity removes from the cart.
	 */
	private boolean isSendToFriends = false;
	private boolean isFromOtherLocale = false;
	
	/**
	 * Normalised to one of the three size families; null means nothing is selected, and Next then
	 * shows a prompt instead of checking out.
	 */
	private PhotoBook.PrintType selectedPrintType;
	/**
	 * Cart entry for bookId; addToBasket adds to its quantity when a picked size matches its print
	 * type.
	 */
	private PBCart.BookItem bookItem;

    private PromoOverlayDialog poUpgradeDialog;
    /**
     * URL for the select-book promo overlay, kept so a rotation can rebuild the dialog.
     */
    private String poUrl;

    private PromoOverlayDialog largeHardUpgradeDialog;
    /**
     * Large hard upgrade overlay URL for the book, kept so a rotation can rebuild the dialog.
     */
    private String largeHardOverlayUrl;
    /**
     * Static, so the large hard overlay is shown once per distinct URL across every instance of
     * this activity for the life of the process.
     */
    private static String shownOverlayUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks the photo book as the active product before any pricing or tracking runs.
		PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
		setContentView(R.layout.activity_choose_your_photobook);
		rootView = (DeskRootView) findViewById(R.id.root);
		// refreshLayout sizes the columns from rootView, which has no size before its first
		// layout, so every size change rebuilds the pager with the new dimensions.
		rootView.setSizeChangedObserver(new DeskRootView.SizeChangedObserver() {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				refreshPagerAdapter();
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		if (intent != null) {
			fromSource = intent.getStringExtra("from");
			bookId = intent.getStringExtra("bookID");
			// Without a bookID extra the current book is used; if getting it throws, the stack
			// trace is printed and bookId stays empty, which later lookups treat as "use the
			// current book".
			if (TextUtils.isEmpty(bookId)) {
				try {
					bookId = PhotoBookManager.getInstance().getCurrentPhotoBook().getUUID();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			bookItem = PBCart.getInstance().getBookItem(bookId);
			String actionFrom = intent.getStringExtra("action_from");
			// Only the two known action_from values set a flag; any other value is ignored.
			if (!TextUtils.isEmpty(actionFrom)) {
				if (actionFrom.equals("send_to_friends")) {
					isSendToFriends = true;
				} else if (actionFrom.equals("from_other_locale")) {
					isFromOtherLocale = true;
				}
			}
		}
		
		// The same screen serves "add more sizes" from the basket and the first size selection, so
		// the title follows fromSource.
		if (WDShoppingBasketActivity.TAG.equals(fromSource)) {
			setTitle(R.string.TXT_TITLE_ADDMORESIZE);
		} else {
			setTitle(R.string.TXT_TITLE_SELECTBOOK);
		}
		AorBTestHelper.sharedInstance().checkRunningExperiments();
		viewPager = (LoopViewPager) this.findViewById(R.id.viewpager);
		indicatorLayout = (LinearLayout) this.findViewById(R.id.indicator_layout);
		contentLayout = (LinearLayout)this.findViewById(R.id.content_layout);
		viewPagerLayout = (FrameLayout)this.findViewById(R.id.viewpager_layout);
		
		//Load images for display. 
		final boolean isLandScape = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE); 
		// Runs before layout, so the sizes it computes come from an unmeasured rootView; the
		// posted refreshPagerAdapter at the end of onCreate recomputes them.
		refreshLayout(isLandScape);
		pagerAdapter = new PhotoBookPagerAdapter();
		
		viewPager.setAdapter(pagerAdapter);

        viewPager.post(new Runnable() {
            @Override
            public void run() {
                Log.e(viewPager.getWidth()+"",viewPager.getHeight()+"");
            }
        });
		
		// swap the pager's scroller for one with a fixed duration
		try {
			Class<?> viewpager = ViewPager.class;
			// Looks up ViewPager's private scroller field; if the lookup or assignment fails, the
			// pager keeps its default scroller and only the stack trace is printed.
			scrollerField = viewpager.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			durationScroller = new DurationScroller(viewPager.getContext(), new AccelerateInterpolator());
			// The original must be read before it is replaced, or the touch listener would have
			// nothing to restore.
			originalScroller = (Scroller) scrollerField.get(viewPager);
			scrollerField.set(viewPager, durationScroller);
			durationScroller.setmDuration(400);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A single pager drives three indicator views, so each callback is passed on to every
		// indicator that refreshInfoUI has created.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
				if (indicators != null) {
					for (int j = 0; j < indicators.length; j++) {
						if (indicators[j] != null) {
							((CirclePageIndicator)indicators[j]).onPageScrolled(i, v, i1);
						}
					}
				}
			}

			public void onPageSelected(int i) {
				if (indicators != null) {
					for (int j = 0; j < indicators.length; j++) {
						if (indicators[j] != null) {
							((CirclePageIndicator)indicators[j]).onPageSelected(i);
						}
					}
				}
			}

			public void onPageScrollStateChanged(int i) {
				if (indicators != null) {
					for (int j = 0; j < indicators.length; j++) {
						if (indicators[j] != null) {
							((CirclePageIndicator)indicators[j]).onPageScrollStateChanged(i);
						}
					}
				}
			}
		});
		
		//load the size items and build the info views
		loadSizeItems(bookId);
		// Passing true lets refreshInfoUI choose the default selection from prices and region.
		refreshInfoUI(true);

        // The promo overlay appears only when a URL exists and differs from the last one shown, so
        // the same promo is not shown again when the screen reopens.
        if(Account.SELECT_BOOK_PO_URL != null && (Account.SELECT_BOOK_PO_URL_DISPLAYED == null || !Account.SELECT_BOOK_PO_URL_DISPLAYED.equals(Account.SELECT_BOOK_PO_URL))) {

            poUrl = Account.SELECT_BOOK_PO_URL;

            poUpgradeDialog = new PromoOverlayDialog(this) {
                @Override
                protected String getUrl() {
                    return poUrl;
                }
            };

            poUpgradeDialog.setCancelable(true);
            poUpgradeDialog.show();

            // Records the URL as shown as soon as the dialog opens, whether or not the user reads
            // it.
            Account.SELECT_BOOK_PO_URL_DISPLAYED = Account.SELECT_BOOK_PO_URL;
        }

        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if(bookId != null && (! "".equals(bookId)))
        {
            // A non-empty bookId takes the book from the cart; otherwise the current book supplies
            // the overlay URL.
            photoBook = PBCart.getInstance().getPhotoBook(bookId);
        }
        this.largeHardOverlayUrl = Price.getPrintBookAdvertiseUrl(photoBook, PrintType.LargeHard);

        Log.d(TAG, "overlayURL_LargeHardUpgrade = " + largeHardOverlayUrl);

        if((largeHardOverlayUrl != null) && (!TextUtils.isEmpty(largeHardOverlayUrl))) {

            // The large hard overlay follows the same once-per-URL rule, tracked by the static
            // shownOverlayUrl.
            if(TextUtils.isEmpty(shownOverlayUrl) || !shownOverlayUrl.equals(largeHardOverlayUrl)) {
                largeHardUpgradeDialog = new PromoOverlayDialog(this) {
                    @Override
                    protected String getUrl() {
                        return largeHardOverlayUrl;
                    }
                };
                largeHardUpgradeDialog.setCancelable(true);
                largeHardUpgradeDialog.show();

                shownOverlayUrl = largeHardOverlayUrl;
            }
        }

        // Queued after layout so the pager and columns are sized from rootView's real dimensions.
        refreshPagerAdapter();
	}
	/**
	 * Loads sizeItems data for display.
	 * @param bookID Book ID. Passes null or empty string for loading data for current book
	 */
	private void loadSizeItems(String bookID)
	{
        // A null or empty bookID means the current book; otherwise the book comes from the cart.
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if(bookID != null && (! "".equals(bookID)))
        {
            photoBook = PBCart.getInstance().getPhotoBook(bookID);
        }
		// Folds every finish variant into its family: SmallHard variants become SmallHard,
		// LargeHard variants become LargeHard, any other non-null type becomes SmallSoft, and null
		// stays null.
		selectedPrintType = photoBook.getPrintType();
		if (selectedPrintType == PrintType.SmallHard || selectedPrintType == PrintType.SmallHardFlat || selectedPrintType == PrintType.SmallHardFlatMatte || selectedPrintType == PrintType.SmallHardUV || selectedPrintType == PrintType.SmallHardUVMatte || selectedPrintType == PrintType.SmallHardMatte || selectedPrintType == PrintType.SmallHardGloss) {
			selectedPrintType = PrintType.SmallHard;
		} else if (selectedPrintType == PrintType.LargeHard || selectedPrintType == PrintType.LargeHardFlat || selectedPrintType == PrintType.LargeHardFlatMatte || selectedPrintType == PrintType.LargeHardMatte
					|| selectedPrintType == PrintType.LargeHardUltraFlat || selectedPrintType == PrintType.LargeHardUltraFlatMatte || selectedPrintType == PrintType.LargeHardUV || selectedPrintType == PrintType.LargeHardUVMatte) {
			selectedPrintType = PrintType.LargeHard;
		} else if (selectedPrintType != null) {
			selectedPrintType = PrintType.SmallSoft;
		}
		try {
			// Each size reads three prices for quantity 1: the current price, the original price
			// and the price without the free offer.
			float smallfalt = Price.getPrintBookPrice(photoBook, PrintType.SmallSoft, 1);
			float smallfaltPrice = Price.getPrintBookOriginalPrice(photoBook, PrintType.SmallSoft, 1);
            float smallfaltnofreeprice = Price.getPrintBookNoFreePrice(photoBook, PrintType.SmallSoft, 1);


            // The caption must hold at least three "|"-separated tokens, e.g. "A|B|C" gives A, B
            // and C; with fewer, nextToken throws, the outer catch ends loading and sizeItems
            // stays partial.
            String smallfaltStr = Price.getPrintBookCaption(photoBook, PrintType.SmallSoft);
            StringTokenizer smallfaltStrToken = null;
			smallfaltStrToken = new StringTokenizer(smallfaltStr, "|");
			String[] smallfaltStrTokenArray = new String[3];
			smallfaltStrTokenArray[0] = trimText(smallfaltStrToken.nextToken());
			smallfaltStrTokenArray[1] = trimText(smallfaltStrToken.nextToken());
			smallfaltStrTokenArray[2] = trimText(smallfaltStrToken.nextToken());
			// Token 0 is passed twice, as the first field and again as the seventh argument.
			sizeItems.add(new PhotoBookOffer(smallfaltStrTokenArray[0], smallfaltStrTokenArray[1],
					smallfalt, smallfaltStrTokenArray[2], smallfaltPrice, smallfaltnofreeprice,smallfaltStrTokenArray[0],PrintType.SmallSoft));
			
			float smallhardprice = Price.getPrintBookPrice(photoBook, PrintType.SmallHard, 1);
			float smallhardprice_original = Price.getPrintBookOriginalPrice(photoBook, PrintType.SmallHard, 1);
			float smallhardprice_nofree = Price.getPrintBookNoFreePrice(photoBook, PrintType.SmallHard, 1);
            String smallHardStr = Price.getPrintBookCaption(photoBook, PrintType.SmallHard);
			StringTokenizer smallHardStrToken = null;
			smallHardStrToken = new StringTokenizer(smallHardStr, "|");
			String[] smallHardStrTokenArray = new String[3];
			smallHardStrTokenArray[0] = trimText(smallHardStrToken.nextToken());
			smallHardStrTokenArray[1] = trimText(smallHardStrToken.nextToken());
			smallHardStrTokenArray[2] = trimText(smallHardStrToken.nextToken());

			// When small hard is free, a fourth caption token is joined back onto the third, e.g.
			// "A|B|C|D" gives "C|D"; with no fourth token the local catch leaves "C".
			if (smallhardprice == 0) {
				try {
					smallHardStrTokenArray[2] = smallHardStrTokenArray[2] + "|" + trimText(smallHardStrToken.nextToken());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			sizeItems.add(new PhotoBookOffer(smallHardStrTokenArray[0], smallHardStrTokenArray[1],
					smallhardprice, smallHardStrTokenArray[2], smallhardprice_original, smallhardprice_nofree, smallHardStrTokenArray[0], PrintType.SmallHard));
			
			// A missing selection becomes SmallHard only when small hard is free, and an existing
			// selection is dropped when it is not; e.g. a LargeHardMatte book becomes LargeHard,
			// then a small hard price of 12.99 turns the selection back to null.
			if (selectedPrintType == null) {
				if (Float.compare(smallhardprice, 0) == 0) {
					selectedPrintType = PrintType.SmallHard;
				}
			} else {
				if (Float.compare(smallhardprice, 0) != 0) {
					selectedPrintType = null;
				}
			}
			
			float largehardprice = Price.getPrintBookPrice(photoBook, PrintType.LargeHard, 1);
			float largehardprice_original = Price.getPrintBookOriginalPrice(photoBook, PrintType.LargeHard, 1);
            float largehardprice_nofree = Price.getPrintBookNoFreePrice(photoBook, PrintType.LargeHard, 1);

            String largeHardStr = Price.getPrintBookCaption(photoBook, PrintType.LargeHard);
			StringTokenizer largeHardStrToken = null;
			largeHardStrToken = new StringTokenizer(largeHardStr, "|");
			String[] largeHardStrTokenArray = new String[3];
			largeHardStrTokenArray[0] = trimText(largeHardStrToken.nextToken());
			largeHardStrTokenArray[1] = trimText(largeHardStrToken.nextToken());
			largeHardStrTokenArray[2] = trimText(largeHardStrToken.nextToken());
			sizeItems.add(new PhotoBookOffer(largeHardStrTokenArray[0], largeHardStrTokenArray[1],
					largehardprice,largeHardStrTokenArray[2], largehardprice_original, largehardprice_nofree,largeHardStrTokenArray[0],PrintType.LargeHard));
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Remove whitespace from the beginning and end of a string
	 * @param text
	 * @return trimmed text
	 */
	private String trimText(String text) {
		// Null and empty strings are returned unchanged, so trim is never called on null.
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		return text.trim();
	}
	
	//scroll the view pager every 3 seconds in a loop
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onResume() {
		super.onResume();
        // Rebuilds the options menu each time the screen returns, so it follows the current
        // fromSource.
        invalidateOptionsMenu();   
        // The handler and runnable are created once; later resumes remove any pending tick before
        // posting again, so only one auto-scroll loop runs.
        if(handler == null){
        	handler = new Handler();
        	if(autoScrollRunnable == null){
        		autoScrollRunnable = new Runnable() {
					
					@Override
					public void run() {
						// The next tick is queued before the scroll: once the counter has moved
						// past its starting value and maps to real position 0, the next tick runs
						// with no delay, otherwise after 3000 ms.
						if(autoScrollPosition != 2 && LoopViewPager.toRealPosition(autoScrollPosition, 4) == 0){
							handler.postDelayed(this, 0);
						}else{
							handler.postDelayed(this, 3000);
						}
						// Post-increment, so each tick targets one position further along than the
						// previous tick.
						int targetItem = LoopViewPager.toRealPosition(autoScrollPosition++, 4);
						viewPager.setCurrentItem(targetItem,true);
					}
				};
        	}
        	// The first tick runs at once instead of waiting 3000 ms.
        	handler.post(autoScrollRunnable);
        } else {
        	handler.removeCallbacks(autoScrollRunnable);
        	handler.post(autoScrollRunnable);
        }

    	
    	// touching the pager stops auto scrolling and restores the original scroller
    	viewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(handler != null && viewPager != null){
					try {
						// Swipes then use the pager's default scroller; nothing in this activity
						// puts durationScroller back.
						scrollerField.set(viewPager, originalScroller);
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.removeCallbacks(autoScrollRunnable);
        			autoScrollPosition = 2;
        		}
				// Returning false leaves the event to the pager, so the user can still swipe.
				return false;
			}
		});
    	
    	// show promo overlay dialog for india.
    	if (RegionHelper.isIN()) {
    		PromoOverlayController.getInstance().showPromoOverlayDialog(WDChooseYourPhotoBookAcitivity.this);
    		// The receiver is registered only for India and unregistered in onPause under the same
    		// check, so the two calls stay paired.
    		registerPromoOverlayReceiver();
    	}
		// Screen views are reported on every resume, not only on first creation.
		TrackerHelper.sendTaplyticsView(this, "ChooseYourPhotoBook");
        TrackerHelper.sendView(this, "sc_select_book_size");
        TrackerHelper.sendView(this, "and_select_book_size");
        TrackerHelper.sendView(this, "com_select_book_size");
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		if (RegionHelper.isIN()) {
			// Matches the registration in onResume, which also runs only for India.
			unregisterPromoOverlayReceiver();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(handler != null){
			handler.removeCallbacks(autoScrollRunnable);
			// Clears everything still queued on the handler, not only the auto-scroll tick.
			handler.removeCallbacksAndMessages(null);
			autoScrollPosition = 2;
			// Resetting the counter and returning to page 0 makes the next onResume start the
			// cycle from the first page.
			viewPager.setCurrentItem(0);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared first, because invalidateOptionsMenu on each resume calls this again.
		menu.clear();
		if(WDShoppingBasketActivity.TAG.equals(fromSource)) {
			// String resource ids double as menu item ids, and onOptionsItemSelected matches them.
			menu.add(0, R.string.add, 0, getResources().getString(R.string.add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			// Basket mode shows only Add; the normal flow shows live chat and Next.
			LiveChatHelper.addLiveChatToOptionMenu(menu);
			String nextTxt = getResources().getString(R.string.navigate_next);
			menu.add(0, R.string.navigate_next, 0, nextTxt).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.string.add) {
            // Add works only in basket mode, which is the only mode that shows it.
            if (WDShoppingBasketActivity.TAG.equals(fromSource)) {
                addToBasket();
            }
		} else if (item.getItemId() == R.string.navigate_next) {
            // Next checks out only with a size selected, otherwise it prompts the user to choose
            // one.
            if (selectedPrintType != null) {
                checkOutOperationOfSelectSize();
			} else {
				showSelectBookDialog();
			}
		} else if (item.getItemId() == 10001) {
			// live chat menu item
			LiveChatHelper.startLiveChatActivity(this, this.getClass().getSimpleName(), PAProductManager.eFreeprints_ProductType.PB);
		}
		return super.onOptionsItemSelected(item);
    }


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation is handled here without recreating the activity, so every view that depends on
		// size is rebuilt by hand.
		final boolean isLandScape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		
		//Load images for display. 
		refreshLayout(isLandScape);
		
		if (viewPager != null) {
			// A fresh adapter is needed because the first page's image set depends on orientation.
			viewPager.removeAllViews();
            pagerAdapter = new PhotoBookPagerAdapter();
			viewPager.setAdapter(pagerAdapter);
			autoScrollPosition = 2;
		}
		
		// refreshInfoUI adds views, so the old ones must be removed first or the columns would
		// hold six views.
		contentLayout.removeAllViews();
		indicatorLayout.removeAllViews();
		
		// false keeps the user's current selection and only highlights it again instead of
		// choosing a new default.
		refreshInfoUI(false);

        // device rotation, update view and area
        PromoOverlayDialog refreshedPoDialog = (PromoOverlayDialog) PromoOverlayDialog.refresh(poUpgradeDialog, poUrl, this);
        // refresh gives a replacement dialog sized for the new orientation, or null, in which case
        // the old reference is kept.
        if (refreshedPoDialog != null) {
            poUpgradeDialog = refreshedPoDialog;
        }
        PromoOverlayDialog refreshedLargeHardDialog = (PromoOverlayDialog) PromoOverlayDialog.refresh(largeHardUpgradeDialog, largeHardOverlayUrl, this);
        if (refreshedLargeHardDialog != null) {
            largeHardUpgradeDialog = refreshedLargeHardDialog;
        }

        // Posts one more rebuild so the layout uses the rootView size measured after rotation.
        refreshPagerAdapter();
	}

    public void refreshPrice() {
        Log.d(TAG, "refreshPrice: ");
        // loadSizeItems appends, so the list is cleared first to keep exactly three offers.
        sizeItems.clear();
        loadSizeItems(bookId);
        final boolean isLandScape = WrendaCommonUtils.isScreenLandscape(this);
        refreshLayout(isLandScape);

        if (viewPager != null) {
            viewPager.removeAllViews();
            pagerAdapter = new PhotoBookPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            autoScrollPosition = 2;
        }

        contentLayout.removeAllViews();
        indicatorLayout.removeAllViews();
        // true recomputes the default selection from the newly loaded prices.
        refreshInfoUI(true);
    }
	@Override
	public void onBackPressed() {
		// When the flow came from another locale, leaving removes the current book from the cart.
		super.onBackPressed();
		if (isFromOtherLocale) {
			String uuid = PhotoBookManager.getInstance().getCurrentPhotoBook().getUUID();
			if (!TextUtils.isEmpty(uuid)) {
				PBCart.getInstance().deletePhotoBook(uuid);
			}
		}
	}	
	
	private void refreshPagerAdapter() {
		// Posted to rootView so it runs after the pending layout, when rootView has its real size.
		rootView.post(new Runnable() {
			@Override
			public void run() {
				final boolean isLandScape = WrendaCommonUtils.isScreenLandscape(WDChooseYourPhotoBookAcitivity.this);
				refreshLayout(isLandScape);
				int position = 0;
				if (viewPager != null) {
					// The current page is saved and restored so a rebuild does not jump the pager
					// back to page 0.
					position = viewPager.getCurrentItem();
				}
				pagerAdapter = new PhotoBookPagerAdapter();
				viewPager.setAdapter(pagerAdapter);
				viewPager.setCurrentItem(position);
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private class PhotoBookPagerAdapter extends PagerAdapter {

		/**
		 * Keys 0 to 2 are page positions; instantiateItem reads them with valueAt, which matches
		 * the key only because keys are inserted in ascending order.
		 */
		SparseArray<int[]> pageImageIds;

		public PhotoBookPagerAdapter() {
			super();
			if (pageImageIds == null)
				pageImageIds = new SparseArray<int[]>();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				pageImageIds.put(0,landscapePageImages);
			} else {
				pageImageIds.put(0,portraitPageImages);
			}
			pageImageIds.put(1,secondPageImages);
			pageImageIds.put(2,thirdPageImages);
			// Measures the first-page images once per process into the static ScaleFactors; the
			// bitmaps are decoded only for their dimensions and then recycled.
			if (ChooseYourPhotoBookSizeView.ScaleFactors.portraitBookWidth == 0) {
				Bitmap portraitBitmap = BitmapFactory.decodeResource(getResources(), portraitPageImages[0]);
				Bitmap landscapeBitmap = BitmapFactory.decodeResource(getResources(), landscapePageImages[0]);
				ChooseYourPhotoBookSizeView.ScaleFactors.portraitBookWidth = portraitBitmap.getWidth();
				ChooseYourPhotoBookSizeView.ScaleFactors.portraitBookHeight = portraitBitmap.getHeight();
				ChooseYourPhotoBookSizeView.ScaleFactors.landscapeBookWidth = landscapeBitmap.getWidth();
				ChooseYourPhotoBookSizeView.ScaleFactors.landscapeBookHeight = landscapeBitmap.getHeight();
				portraitBitmap.recycle();
				landscapeBitmap.recycle();
				System.gc();
			}
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only on API levels below 11 are drawable callbacks released and child views removed
			// before the page is dropped.
			if (Build.VERSION.SDK_INT < 11) {
				releaseViewTree((View)object);
				System.gc();
			}
			container.removeView((View)object);
		}
		
		/**
		 * Walks the tree depth first, detaching each background drawable's callback and then
		 * removing each group's children.
		 */
		private void releaseViewTree(View aView) {
			if (aView.getBackground() != null)
				aView.getBackground().setCallback(null);
			if (aView instanceof ViewGroup) {
				for(int i = 0; i < ((ViewGroup)aView).getChildCount(); i++) {
					releaseViewTree(((ViewGroup)aView).getChildAt(i));
				}
				((ViewGroup)aView).removeAllViews();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final HashMap<Integer, Object> args = new HashMap<Integer, Object>();
			// for display images
			args.put(1, pageImageIds.valueAt(position));
			final ChooseYourPhotoBookSizeView photoBookSizeView = ChooseYourPhotoBookSizeView.newInstance(WDChooseYourPhotoBookAcitivity.this, args, bookId, position);
			// clicking an image selects its size unless entered from the shopping basket
			if (!WDShoppingBasketActivity.TAG.equals(fromSource)) {
				photoBookSizeView.setViewPagerListener(new ChooseYourPhotoBookSizeView.OnClickImageListener() {
					@Override
					public void onClickImage(PrintType printType) {
						// Choosing LargeHard may first show a foil alert; when
						// showLargeHardFoilAlert returns true the selection is abandoned.
						if (printType == PrintType.LargeHard) {
							if (showLargeHardFoilAlert(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})) {
								return;
							}
						}

						// Highlights the content view for the tapped type and clears the others,
						// keeping the column in step with selectedPrintType.
						for (ChooseYourPhotoBookSizeView sv : sizeViews) {
							if (sv != null) {
								sv.selectedContentView(sv.getPrintType() == printType);
							}
						}
						selectedPrintType = printType;
					}
				});
			}
			container.addView(photoBookSizeView);
			return photoBookSizeView;
		}

		@Override
		public int getCount() {
			// Always three pages, one per image set in pageImageIds.
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}


	private boolean showLargeHardFoilAlert(DialogInterface.OnClickListener l) {
		// Uses the same empty-id fallback as findPhotoBook to choose between the named book and
		// the current book.
		PhotoBook photobook = findPhotoBook(bookId);
		// The first listener opens the design screen with isJumpFromFoilAlert set and CLEAR_TOP;
		// the second comes from the caller. Callers stop the selection when this returns true.
		return WrendaCommonUtils.showFoilAlertDlg(this, photobook.getUUID(), true, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(WDChooseYourPhotoBookAcitivity.this, WDDesignPhotoBookActivity.class);
				intent.putExtra("isJumpFromFoilAlert", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
			}
		}, l);
	}

	public void refreshInfoUI(boolean isRefreshCachePrice) {
		// Each of the three slots adds one indicator view and one content view; map key 5 or 4 is
		// used in basket mode and 2 or 3 otherwise, and any exception, such as a short sizeItems,
		// ends the loop.
		for (int i = 0; i < 3; i++) {
			try {
				HashMap<Integer, Object> args = new HashMap();
				if (WDShoppingBasketActivity.TAG.equals(fromSource)) {
					args.put(5, sizeItems.get(i));
				} else {
					args.put(2, sizeItems.get(i));
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				ChooseYourPhotoBookSizeView indicatorView = ChooseYourPhotoBookSizeView.newInstance(WDChooseYourPhotoBookAcitivity.this, args, bookId, -1);
				indicatorLayout.addView(indicatorView, params);
				// The indicator is bound to the pager and stored so the page-change listener can
				// forward events to it.
				CirclePageIndicator indicator = (CirclePageIndicator)indicatorView.setIndicator(viewPager);
				indicators[i] = indicator;

				HashMap<Integer, Object> args2 = new HashMap();
				if (WDShoppingBasketActivity.TAG.equals(fromSource)) {
					args2.put(4, sizeItems.get(i));
					ChooseYourPhotoBookSizeView bookSizeView = ChooseYourPhotoBookSizeView.newInstance(WDChooseYourPhotoBookAcitivity.this, args2, bookId, -1);
					final int pos = i;
					// Basket mode: tapping the count opens a quantity picker; a chosen quantity is
					// stored in quantityByPrintType and shown on this slot's view.
					bookSizeView.setContentItemListener(new ChooseYourPhotoBookSizeView.OnClickCountListener() {
						@Override
						public void onClickCount(View view, final PrintType printType, int count) {
							SizeQuantityDialog dialog = new SizeQuantityDialog();
							dialog.setResultListener(new SizeQuantityDialog.ResultListener() {
								@Override
								public void onResult(int quantity, PrintType type) {
									// For LargeHard a foil alert may appear first, and then the
									// picked quantity is discarded.
									if (type == PrintType.LargeHard) {
										PhotoBook photobook = findPhotoBook(bookId);
										if (WrendaCommonUtils.showFoilAlertDlg(WDChooseYourPhotoBookAcitivity.this, photobook.getUUID(), false, null, null)) {
											return;
										}
									}
									quantityByPrintType.put(type, quantity);
									if (sizeViews != null && sizeViews.length > pos && sizeViews[pos] != null) {
										sizeViews[pos].setQuantity(quantity);
									}
								}
							});
							// choseCount is the cart quantity already held for that size: the
							// book's own item when the type matches, else an existing related
							// book's item, else 0.
							Bundle args = new Bundle();
							int tipCount = count;
							args.putInt("count", tipCount);
							args.putString("size", printType.getValue());
							args.putString("bookId", bookId);
							args.putBoolean("isAddMoreSize", true);
							if (bookItem != null) {
								if (printType == bookItem.getPrintType()) {
									args.putInt("choseCount", bookItem.getQuantity());
								} else {
									String exisistRelatedId = PBCart.getInstance().findExistRelatedBook(bookId, printType);
									if (!TextUtils.isEmpty(exisistRelatedId)) {
										PBCart.BookItem item = PBCart.getInstance().getBookItem(exisistRelatedId);
										if (item != null) {
											args.putInt("choseCount", item.getQuantity());
										} else {
											args.putInt("choseCount", 0);
										}
									} else {
										args.putInt("choseCount", 0);
									}
								}
							} else {
								args.putInt("choseCount", 0);
							}
							dialog.setArguments(args);
							dialog.show(getSupportFragmentManager(), "SizeAndCountPickerDialog");
						}
					});
					// Restores a quantity picked before the rebuild, e.g. one picked before a
					// rotation.
					if (bookSizeView.getPrintType() != null && quantityByPrintType.get(bookSizeView.getPrintType()) != null) {
						bookSizeView.setQuantity(quantityByPrintType.get(bookSizeView.getPrintType()));
					}
					contentLayout.addView(bookSizeView, params);
					sizeViews[i] = bookSizeView;
				} else {
					args2.put(3, sizeItems.get(i));
					ChooseYourPhotoBookSizeView bookSizeView = ChooseYourPhotoBookSizeView.newInstance(WDChooseYourPhotoBookAcitivity.this, args2, bookId, -1);
					// On true, a FREE badge on the view selects SmallHard; otherwise only the
					// SmallHard slot is decided: India selects it, a user with a past order
					// selects it unless in the experiment's baseline, and others leave it
					// unselected.
					if (isRefreshCachePrice) {
						if (ChooseYourPhotoBookSizeView.UpgradeBadgeType.FREE == bookSizeView.getSmallHardType()) {
							selectedPrintType = PrintType.SmallHard;
							bookSizeView.selectedContentView(true);
						} else {
							if (PrintType.SmallHard == sizeItems.get(i).type) {
								if (RegionHelper.isIN()) {
									selectedPrintType = PrintType.SmallHard;
									bookSizeView.selectedContentView(true);
								} else if (!TextUtils.isEmpty(Account.getLastOrderNo())) {
									if(AorBTestHelper.sharedInstance().isVariationBaseline("MyBooks Selection V3")) {
										bookSizeView.selectedContentView(false);
									} else {
										selectedPrintType = PrintType.SmallHard;
										bookSizeView.selectedContentView(true);
									}
								} else {
									bookSizeView.selectedContentView(false);
								}
							}
						}
					} else {
						// On false only the slot matching the existing selection is highlighted
						// again.
						if (selectedPrintType == sizeItems.get(i).type) {
							bookSizeView.selectedContentView(true);
						}
					}
					// Reorders hide the description on every content view.
					if (PhotoBookManager.getInstance().getCurrentPhotoBook().isReorder()) {
						bookSizeView.setTvdescVisibility(false);
					}
					final int pos = i;
					// Tapping a content view follows the same rules as tapping a pager image: a
					// LargeHard foil check, then a single highlight and the new selection.
					bookSizeView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ChooseYourPhotoBookSizeView sizeView = (ChooseYourPhotoBookSizeView) v;
							if (sizeView.getPrintType() == PrintType.LargeHard) {
								if (showLargeHardFoilAlert(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})) {
									return;
								}
							}
							sizeView.selectedContentView(true);
							for (int i = 0; i < sizeViews.length; i++) {
								if (i != pos && sizeViews[i] != null) {
									sizeViews[i].selectedContentView(false);
								}
							}
							selectedPrintType = sizeView.getPrintType();
						}
					});
					contentLayout.addView(bookSizeView, params);
					sizeViews[i] = bookSizeView;
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}

    /**
     *  Set height/width of the viewPager/textView,
     * DeskRootView, the parent view, which bound to the size of the screen.
     * DeskRootView.getWidth()
     * DeskRootView.getHeight
     */
    public void refreshLayout(boolean isLandscape){
        // Both sizes are 0 before the first layout, which is why refreshPagerAdapter runs this
        // again later.
        int containerWidth = rootView.getWidth();
        int containerHeight = rootView.getHeight();

        float pbImageWidth, pbImageHeight;
        float actualHeight, actualWidth;
        if (isLandscape){
            pbImageWidth = ChooseYourPhotoBookSizeView.LANDSCAPE_REFERENCE_SIZE.x;
            pbImageHeight = ChooseYourPhotoBookSizeView.LANDSCAPE_REFERENCE_SIZE.y;
            // Height is a third of the container minus the action bar, and width keeps the
            // reference aspect ratio; e.g. height 1296 with a 96 action bar gives 400, and a 3 by
            // 4 reference gives width 300.
            actualHeight = (containerHeight
                              - getResources().getDimension(R.dimen.actionBarHeight)) / 3;
            actualWidth = pbImageWidth * actualHeight / pbImageHeight;
        } else {
            pbImageWidth = ChooseYourPhotoBookSizeView.PORTRAIT_REFERENCE_SIZE.x;
            pbImageHeight = ChooseYourPhotoBookSizeView.PORTRAIT_REFERENCE_SIZE.y;
            actualHeight = (containerHeight
                              - getResources().getDimension(R.dimen.actionBarHeight)) / 3;
            actualWidth = pbImageWidth * actualHeight / pbImageHeight;
        }
        // The pager column gets the image width and the content column gets the rest of the
        // container width.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPagerLayout.getLayoutParams();
        params.width = (int)actualWidth;

        params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        params.width = (int)(containerWidth - actualWidth);

        // Stored in the static ScaleFactors so the size views can scale to the same display size.
        ChooseYourPhotoBookSizeView.ScaleFactors.displayWidth = actualWidth;
        ChooseYourPhotoBookSizeView.ScaleFactors.displayHeight = actualHeight;
    }

	
	public void checkOutOperationOfSelectSize() {
		try {
			PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
			// Uses the book's own print quantity, or 1 when there is no book or the quantity is 0.
			int printQuantity = 0;
			if (photoBook != null && photoBook.getPrintQuantity() != 0) {
				printQuantity = photoBook.getPrintQuantity();
			} else {
				printQuantity = 1;
			}
			//If fromOtherLocale, we should clear the last book item
			if (isFromOtherLocale) {
				PBCart.getInstance().clearBookItems();
			}
			// Records the chosen size and quantity for the current book before navigating.
			PBCart.getInstance().setPhotoBookSizeAndCount(PhotoBookManager.getInstance().getCurrentPhotoBook().getUUID(), selectedPrintType, printQuantity);
			// Reorder books carry their upsells into the cart, iterating over a copy of the list.
			if (photoBook != null && photoBook.isReorderBook()) {
				ArrayList<String> upsellings = photoBook.getUpsellings();
				if(upsellings!=null)
				{
					ArrayList<String> tempUpsellings = new ArrayList<String>(upsellings);
					for (String upselling : tempUpsellings) {
						PBCart.getInstance().addPhotoBookUpsellingData(photoBook.getUUID(), upselling);
					}
				}
			}
			Bundle bundle = new Bundle();
			// Logged-in users go to the send-to-friends flow if flagged, else to the basket when
			// shipping addresses exist, else to review with the selected address, else to a
			// new-address form.
			if (Account.hasLogin()) {
				if (!navigateSendToFriends()) {
					if (CartManager.getInstance().getShippingAddress() != null && CartManager.getInstance().getShippingAddress().size()> 0) {
						Intent intent = new Intent();
						intent.setClass(this, WDShoppingBasketActivity.class);
						if (isFromOtherLocale) {
							intent.putExtra("fromWhere", 2);
						}
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);				
					} else if (Account.hasAddress() && Account.getAddressBook().getSelected() != null) {
						CartManager.getInstance().putShippingAddress(Account.getAddressBook().getSelected());
						Intent intent = new Intent();
						intent.setClass(this, ReviewAddressActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.no_animation);					
					} else {
						Intent intent = new Intent();
						intent.setClass(this, EditAddressActivity.class);
						intent.setAction(EditAddressActivity.NEW_ADDRESS_ACTION);
						startActivity(intent);
						overridePendingTransition(R.anim.fade_in, R.anim.no_animation);						
					}
				}
			} else {
				bundle.putInt("SelectPage", 1);
				Intent intent = new Intent(this, SigninActivity.class);
				// ForwardPage is the class name without the package prefix, e.g.
				// "workflow.pages.shoppingcart.ShoppingCartActivity".
				intent.putExtra("ForwardPage", ShoppingCartActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);	
			}
		} catch (Exception e) {
			// Any failure during checkout is reported through PhotobookLogger rather than shown to
			// the user.
			PhotobookLogger.sendExceptionToGA(e);
		}
    }

	private boolean navigateSendToFriends() {
		
		// Returning false lets checkOutOperationOfSelectSize continue with the normal address
		// routing.
		if (!isSendToFriends) {
			return false;
		}
		
		if (CartManager.getInstance().getShippingAddress() != null && CartManager.getInstance().getShippingAddress().size()> 0) {
			Intent intent = new Intent();
			intent.setClass(this, WDShoppingBasketActivity.class);
			if (isFromOtherLocale) {
				intent.putExtra("fromWhere", 2);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);				
		} else {
			// Without shipping addresses, the user is asked for the friend's address, tagged with
			// the photo book product type.
			Intent intent = new Intent();
			intent.setClass(this, EditAddressActivity.class);
			intent.setAction(EditAddressActivity.SELFSERVICE_FRIEND_ADDRESS_ACTION);
			intent.putExtra("selfservice_product_type", PAProductManager.eFreeprints_ProductType.PB);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.no_animation);						
		}
		return true;
	}
	
    private void addToBasket() {
		// Each slot with a non-zero quantity is added: to the book's own item when the type
		// matches, else to an existing related book, else to a new copy of the book.
		for (ChooseYourPhotoBookSizeView view : sizeViews) {
			if (view == null) {
				continue;
			}
			PrintType printType = view.getPrintType();
			int quantity = view.getQuantity();
			if (quantity != 0) {
				if(bookItem.getPrintType() == view.getPrintType()) {
					// Adds to the existing count, e.g. 2 in the cart plus 3 picked gives 5.
					PBCart.getInstance().setPhotoBookSizeAndCount(bookId, printType, quantity + bookItem.getQuantity());
				} else {
					boolean existRelatedBook = false;
					String exisistRelatedId = PBCart.getInstance().findExistRelatedBook(bookId, view.getPrintType());
					if (!TextUtils.isEmpty(exisistRelatedId)) {
						PBCart.BookItem item = PBCart.getInstance().getBookItem(exisistRelatedId);
						if (item != null) {
							existRelatedBook = true;
							PBCart.getInstance().setPhotoBookSizeAndCount(exisistRelatedId, printType, item.getQuantity() + quantity);
						}
					}
					if (!existRelatedBook) {
						// A copy holds the extra size; it is linked to the original and given the
						// original item's upsells.
						PhotoBook book = PhotoBookManager.getInstance().copyPhotoBook(bookId);
						PBCart.getInstance().setPhotoBookSizeAndCount(book.getUUID(), printType, quantity);
						PBCart.getInstance().addBookRelationShip(bookId, book.getUUID());
						ArrayList<String> upsellings = bookItem.getUpsellingData();
						if(upsellings!=null)
						{
							ArrayList<String> tempUpsellings = new ArrayList<String>(upsellings);
							for (String upselling : tempUpsellings) {
								PBCart.getInstance().addPhotoBookUpsellingData(book.getUUID(), upselling);
							}
						}
					}
				}
			} 
		}
		Intent intent = new Intent(this, WDShoppingBasketActivity.class);
		if (isFromOtherLocale) {
			intent.putExtra("fromWhere", 2);
		}
		// CLEAR_TOP with finish returns to the existing basket instead of stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
    }
    
    @Override
	protected void release() {
		// Drops the handler, runnable and adapter; after this onResume would create a new handler
		// and loop.
		this.handler = null;
		this.autoScrollRunnable = null;
		this.pagerAdapter = null;
	}


	private void showSelectBookDialog() {
    	try {
			// Shown when Next is tapped with no size selected; any failure showing it only prints
			// the stack trace.
			new AlertDialog.Builder(this).setTitle(R.string.select_book_dialog_title)
					.setMessage(R.string.select_book_dialog_body)
					.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private PhotoBook findPhotoBook(String bookId) {
		// A null or empty id means the current book; otherwise the book is looked up by id.
		if (bookId != null && !"".equals(bookId)) {
			return PhotoBookManager.getInstance().getPhotoBook(bookId);
		}
		return PhotoBookManager.getInstance().getCurrentPhotoBook();
	}
}
