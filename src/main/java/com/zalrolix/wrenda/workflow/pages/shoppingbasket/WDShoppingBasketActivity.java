/*
 * Shows the photo book basket as a RecyclerView with one card per cart book and a final row of
 * buttons. From each card the user can change size and quantity, turn upsell extras on or off,
 * remove the book, open a preview or the editor, and then move on to checkout. The intent extra
 * "fromWhere" picks the backing store for all of this: UpsellManager2 for the upsell flow, PBCart
 * otherwise. Each change goes through forceUpdatePrice, which disables the UI and asks
 * AskPriceHelper for a server price. afterQueryOrderInfo then stores the returned CartSummary in
 * orderInfo, syncs the stored upsell choices with it and rebinds the cards. Checkout runs
 * checkFoilCovers, then showSmallPhotoWarning, then continueOperation, which saves cover
 * thumbnails and picks the next page.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingbasket;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.AorBTestHelper;
import com.zalrolix.wrenda.helper.AskPriceHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.ActivityNavigator;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.LiveChatHelper;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.NCClearButton;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.tools.SelfServiceOrderHelper;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoApplyManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextLayout;
import com.zalrolix.wrenda.workflow.pages.designphotobook.preview.WDPhotoBookPreviewActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartBook;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartItem;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellShoppingCartActivity;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Basket screen activity. The private field fromWhere is read in almost every handler to decide
 * whether book data, upsell choices and deletions go to UpsellManager2 (FROM_UPSELL) or to PBCart
 * (FROM_NORMAL and FROM_BASKET). The fields below the nested adapter class hold the state that the
 * adapter and the price callbacks share.
 */
public class WDShoppingBasketActivity extends FBYActivity {
    /**
     * Used as the log tag and also sent as the "from" extra when the add-more-size link opens the
     * book chooser.
     */
    public static final String TAG = "WDShoppingBasketActivity";
    /**
     * getItemCount returns the number of books plus one, and the extra last position is the
     * buttons row. An empty book list gives zero items, so the buttons row also disappears when
     * the basket is empty.
     */
    class BasketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Holder for the trailing row with the new-book and checkout buttons. Their enabled state
         * is set in onBindViewHolder from the adapter's enabled flag, and only while firstBind is
         * true.
         */
        class ButtonsViewHolder extends RecyclerView.ViewHolder {
            Button newButton;
            Button checkoutButton;
            LinearLayout buttonsLayout;
            LinearLayout checkoutLayout;

            public ButtonsViewHolder (View view) {
                super(view);
                newButton = (Button) view.findViewById(R.id.btn_new);
                checkoutButton = (Button) view.findViewById(R.id.btn_checkout);
                buttonsLayout = (LinearLayout) view.findViewById(R.id.buttons_layout);
                checkoutLayout = (LinearLayout) view.findViewById(R.id.checkout_layout);
                // fromWhere and localeMismatch are both set in onCreate before the adapter is
                // created, so the new-book button's visibility is decided once per holder. It is
                // hidden for the holiday gifting upsell product, for the upsell flow and for books
                // whose locale differs.
                if (ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING == UpsellManager2
                        .getInstance().getProduct() || fromWhere == FROM_UPSELL || localeMismatch) {
                    newButton.setVisibility(View.GONE);
                } else {
                    newButton.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Holder for one book card. It keeps references to every label, link, layout and progress
         * wheel that onBindViewHolder toggles between a loading state and a loaded state.
         */
        class BookViewHolder extends RecyclerView.ViewHolder {
            View root;
            TextView titleText;
            NCClearButton removeButton;
            LinearLayout removeLayout;
            TextView sizeText;
            ImageButton infoButton;
            TextView addPageText;
            TextView priceText;
            TextView countText;
            TextView previewText;
            TextView editText;
            TextView addMoreSizeText;
            LinearLayout upsellLayout;
            LinearLayout buttonsRow;
            LinearLayout textLayout;
            FrameLayout shadowFrame;
            RelativeLayout photoBookInfoLayout;
            RelativeLayout photoBookImageLayout;
            LinearLayout coverLayout;
            ImageView coverWebView;
            ProgressBar addPageProgress;
            ProgressBar sizeProgress;
            ProgressBar priceProgress;
            ProgressBar coverProgress;

            public BookViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                titleText = (TextView) itemView.findViewById(R.id.txt_title);
                removeButton = (NCClearButton) itemView.findViewById(R.id.btn_remove);
                removeLayout = (LinearLayout) itemView.findViewById(R.id.layout_remove);
                sizeText = (TextView) itemView.findViewById(R.id.photobook_size);
                infoButton = (ImageButton) itemView.findViewById(R.id.cart_info);
                addPageText = (TextView) itemView.findViewById(R.id.photobook_addpage);
                priceText = (TextView) itemView.findViewById(R.id.photobook_price);
                countText = (TextView) itemView.findViewById(R.id.photobook_count);
                previewText = (TextView) itemView.findViewById(R.id.txtPreview);
                editText = (TextView) itemView.findViewById(R.id.txtEdit);
                addMoreSizeText = (TextView) itemView.findViewById(R.id.photobook_addmoresize);
                upsellLayout = (LinearLayout) itemView.findViewById(R.id.upsellLayout);
                buttonsRow = (LinearLayout) itemView.findViewById(R.id.layout_buttons);
                textLayout = (LinearLayout) itemView.findViewById(R.id.txtLayout);
                shadowFrame = (FrameLayout) itemView.findViewById(R.id.bookshadowed);
                photoBookInfoLayout = (RelativeLayout) itemView.findViewById(R.id.photobook_info);
                photoBookImageLayout = (RelativeLayout) itemView.findViewById(R.id.photobook_image);
                coverLayout = (LinearLayout) itemView.findViewById(R.id.bookcover);
                coverWebView = (ImageView) itemView.findViewById(R.id.bookcoverWeb);
                addPageProgress = (ProgressBar) itemView.findViewById(R.id.wheel_addpage);
                sizeProgress = (ProgressBar) itemView.findViewById(R.id.wheel_size);
                priceProgress = (ProgressBar) itemView.findViewById(R.id.wheel_price);
                coverProgress = (ProgressBar) itemView.findViewById(R.id.wheel_bookcover);
                // Outside the US, UK and IE regions, the size labels may wrap to two lines;
                // onBindViewHolder repeats this setting for the size text when it binds data.
                if(!RegionHelper.isUS()&&!RegionHelper.isUK()&&!RegionHelper.isIE()) {
                    addMoreSizeText.setMaxLines(2);
                    sizeText.setMaxLines(2);
                }
                // the upsell cart doesn't support the edit and add-more-size buttons
                if (ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING == UpsellManager2
                        .getInstance().getProduct()) {
                    editText.setVisibility(View.INVISIBLE);
                    addMoreSizeText.setVisibility(View.INVISIBLE);
                    itemView.findViewById(R.id.line_divide).setVisibility(View.INVISIBLE);
                } else if (fromWhere != FROM_UPSELL && fromWhere != FROM_BASKET && !localeMismatch) {
                    editText.setVisibility(View.VISIBLE);
                    addMoreSizeText.setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.line_divide).setVisibility(View.VISIBLE);
                } else {
                    editText.setVisibility(View.INVISIBLE);
                    itemView.findViewById(R.id.line_divide).setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Adapter position of the card whose quantity or upsell was last changed; -1 means none
         * yet. Only this card swaps its price and add-page text for progress wheels while a price
         * query is running.
         */
        private int selectedPosition = -1;
        /**
         * False while a price query is in flight; set only through enableButtons, which hold()
         * calls with the inverted value. Upsell switches, touch handling and the buttons row all
         * follow this flag on the next bind.
         */
        private boolean enabled = false;
        /**
         * When true, a bind applies the enabled flag to the buttons row and to the selected card's
         * size and info fields. toggleUpsell sets it to false so the immediate rebind leaves those
         * fields as they are. afterQueryOrderInfo then posts a rebind with it back at true.
         */
        private boolean firstBind = true;
        /**
         * Values toggled for the upsells of the card at selectedPosition, indexed like that book's
         * full upsell list (non-selectable entries included). It is reallocated whenever its
         * length no longer matches the list.
         */
        private boolean[] checkedStates = null;

        @Override
        public int getItemViewType(int position) {
            // The last index is the buttons row (type 1) and every earlier index is a book card
            // (type 0). onCreateViewHolder and onBindViewHolder both rely on this split.
            if(getItemCount() - 1 == position) {
                //buttons layout
                return 1;
            } else {
                // book layout
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 inflates the buttons row; every other type inflates a book card.
            boolean buttonsLayout = viewType == 1;
            if (buttonsLayout) {
                return new ButtonsViewHolder(LayoutInflater.from(WDShoppingBasketActivity.this).inflate(R.layout.item_shoppingbasket_buttons, parent, false));
            } else {
                return new BookViewHolder(LayoutInflater.from(WDShoppingBasketActivity.this).inflate(R.layout.item_shoppingbasket, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            //buttons state binding and button click
            if(position == getItemCount() - 1) {
                ButtonsViewHolder buttonsHolder = (ButtonsViewHolder) holder;
                // The new-book button does nothing while checkFoilCovers finds a large hardcover
                // with a foil cover, because that check shows its own dialog and returns false.
                // Otherwise it sets pendingHomeReturn and brings the start activity back to the
                // top with CLEAR_TOP.
                buttonsHolder.newButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkFoilCovers()) {
                            BaseStartActivity.pendingHomeReturn = true;
                            Intent intent = new Intent(WDShoppingBasketActivity.this, BaseStartActivity.getWorkingStartActivity());
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                    }
                });

                // In the upsell flow, checkout goes straight to the upsell cart page. Otherwise it
                // runs the foil check, then the small-photo check, which ends in
                // continueOperation.
                buttonsHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (fromWhere == FROM_UPSELL) {
                            //go to upsell checkout page
                            gotoUpsellShoppingCartPage();
                        } else { //normal pipeline or basket
                            //foil covers check
                            if (checkFoilCovers()) {
                                showSmallPhotoWarning();
                            }
                        }
                    }
                });

                // After an upsell toggle, firstBind is false, so the buttons keep their current
                // state while the repricing runs. The rebind that afterQueryOrderInfo posts, with
                // firstBind true, applies the final state.
                if(firstBind) {
                    buttonsHolder.newButton.setEnabled(enabled);
                    buttonsHolder.checkoutButton.setEnabled(enabled);
                }

                // set book layout width constraints
                DeviceUtils.setContentWidth(buttonsHolder.checkoutLayout, WDShoppingBasketActivity.this);
            } else {
                //books card layout binding and event handle
                final PBCart.BookItem bookItem = bookItems.get(position);

                // Every book position gets a BookViewHolder because getItemViewType returns 0 for
                // all positions except the last.
                final BookViewHolder bookHolder = (BookViewHolder) holder;

                // set book layout width constraints
                DeviceUtils.setContentWidth(bookHolder.photoBookInfoLayout, WDShoppingBasketActivity.this);
                DeviceUtils.setContentWidth(bookHolder.buttonsRow, WDShoppingBasketActivity.this);

                // The card's server data is the CartBook for this book id in the last price
                // response. It stays null until the first query has finished, and then only the
                // title and the remove action are bound.
                CartBook cartBook = null;
                if(orderInfo != null && orderInfo.booksById != null && orderInfo.booksById.size() > 0) {
                    cartBook = orderInfo.booksById.get(bookItem.getBookId());
                }

                // numPage stays 0 when the PhotoBook cannot be found, which keeps the add-page
                // text and its wheel out of the conditions below.
                int numPage = 0;
                final PhotoBook photoBook = PBCart.getInstance().getPhotoBook(bookItem.getBookId());
                if(photoBook != null) {
                    bookHolder.titleText.setText(photoBook.getName());
                    numPage = photoBook.getInternalPageCount();
                } else {
                    AppLogger.error(TAG, "onBindViewHolder--->photoBook==null! position = " + position);
                }

                // The clear button itself ignores taps; the surrounding layout handles them in two
                // steps. Mode 0 plays the button's animation and records it as openedView so that
                // dispatchTouchEvent can close it on an outside touch. Mode 1 deletes the book.
                bookHolder.removeButton.setClickable(false);
                bookHolder.removeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bookHolder.removeButton.getMode() == 0) {
                            bookHolder.removeButton.animator();
                            touchActive = true;
                            openedView = bookHolder.removeButton;
                        } else if (bookHolder.removeButton.getMode() == 1) {
                            AppLogger.debug(TAG, "onRemove! position = " + position);
                            bookHolder.removeButton.reset();
                            // The book id comes from the layout tag set later in this bind. A null
                            // or empty tag skips the deletion and the list reload, but the
                            // empty-basket check below still runs.
                            String bookID = (String)bookHolder.removeLayout.getTag();
                            if(bookID != null && !TextUtils.isEmpty(bookID)) {
                                if (fromWhere == FROM_UPSELL) {
                                    UpsellManager2.getInstance().deletePhotoBook(bookID);
                                } else {//NORMAL_PIPELINE
                                    PBCart.getInstance().deletePhotoBook(bookID);
                                }

                                // The index removed here is the adapter position captured when
                                // this card was bound, and the matching book has already been
                                // deleted from the store above.
                                if (orderInfo != null && orderInfo.books != null) {
                                    orderInfo.books.remove(position);
                                }

                                // The list is reloaded from the store that was just changed. In
                                // the normal pipeline, the first remaining book becomes the
                                // current PhotoBook. When no book remains, the cart's shipping
                                // address is cleared.
                                if (fromWhere == FROM_UPSELL) {
                                    bookItems = UpsellManager2.getInstance().getBookItemList();
                                } else {
                                    bookItems = PBCart.getInstance().getBookItemList();
                                    if (bookItems != null && bookItems.size() > 0) {
                                        PBCart.BookItem item = bookItems.get(0);
                                        PhotoBook photoBookInit = PBCart.getInstance()
                                                .getPhotoBook(item.getBookId());
                                        if (photoBookInit != null) {
                                            PhotoBookManager.getInstance().setCurrentPhotoBook(photoBookInit);
                                        }
                                    } else {//the shopping cart is empty
                                        PBCart.getInstance().removeShippingAddress();
                                    }
                                }

                                notifyDataSetChanged();
                            }

                            // Empty basket: the upsell flow returns RESULT_OK to its caller. For
                            // the holiday gifting product with at least one CartManager order
                            // entry, the first entry goes to the order confirmation page. Every
                            // other case returns to the start activity.
                            if(bookItems.size() <= 0) {
                                if (fromWhere == FROM_UPSELL) {
                                    finishWithResult();
                                    return;
                                }

                                //multi gifting upsell pipeline
                                ProductCheckoutManager.PRODUCT product = UpsellManager2.getInstance()
                                        .getProduct();
                                if (ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING ==
                                        product) {
                                    String uploadShipping = CartManager.getInstance()
                                        .getShippingMethod();
                                    List<CartManager.OrderEntry> orderEntries = CartManager
                                        .getInstance().getOrderInfoList();
                                    // Only the first order entry is passed on, together with the
                                    // cart's shipping method, under the extras that
                                    // OrderConfirmActivity is given here.
                                    if (null != orderEntries && orderEntries.size() > 0) {
                                        CartManager.OrderEntry entry = orderEntries
                                                .get(0);
                                        //succeed to place order, jump to order confirmation page
                                        Intent to_orderConfirm = new
                                                Intent(WDShoppingBasketActivity.this, OrderConfirmActivity.class);
                                        to_orderConfirm.putExtra("orderInfo",
                                                entry.getResult());
                                        to_orderConfirm.putExtra("OrderSummary",
                                                entry.getOrderinfo());
                                        to_orderConfirm.putExtra("ShippingMethod",
                                                uploadShipping);
                                        to_orderConfirm.putExtra("PayMethod", entry.
                                                getPaymethod());
                                        to_orderConfirm.addCategory(Intent.CATEGORY_DEFAULT);
                                        WDShoppingBasketActivity.this.startActivity(to_orderConfirm);
                                        WDShoppingBasketActivity.this.overridePendingTransition(R.anim
                                                .slide_in_right, R.anim.no_animation);
                                    } else {   //normal pipeline
                                        BaseStartActivity.pendingHomeReturn = true;
                                        Intent homeScreenIntent = new Intent(WDShoppingBasketActivity
                                                .this, BaseStartActivity.getWorkingStartActivity());
                                        homeScreenIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(homeScreenIntent);
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                } else {                       //normal pipeline
                                    BaseStartActivity.pendingHomeReturn = true;
                                    Intent homeScreenIntent = new Intent(WDShoppingBasketActivity.this,
                                            BaseStartActivity.getWorkingStartActivity());
                                    homeScreenIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(homeScreenIntent);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                }
                            } else {
                                //update price after removing a book
                                forceUpdatePrice();
                            }
                       }
                    }
                });

                // The tag is refreshed on every bind because holders are recycled, so the remove
                // handler always deletes the book that is currently shown.
                bookHolder.removeLayout.setTag(bookItem.getBookId());

                if(cartBook != null) {
                    // set the book cover thumbnail container
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                    int rl_photobook_info_width = (outMetrics.widthPixels > outMetrics.heightPixels ? outMetrics.heightPixels: outMetrics.widthPixels)*260/720;
                    int rl_photobook_info_heigth = (int)(rl_photobook_info_width * LayoutConstants.PAGE_ASPECT_RATIO);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rl_photobook_info_width, rl_photobook_info_heigth);
                    // The shadow frame is scaled from the spine-front width to the spread size.
                    // Example: scale = 390 / SPINE_FRONT_WIDTH, then width = SPINE_SPREAD_WIDTH *
                    // scale and height = SPINE_SPREAD_HEIGHT * scale, each truncated to int.
                    float scale = (float) params.width / ArrangePageAdapter.SPINE_FRONT_WIDTH;
                    params.width = (int) (ArrangePageAdapter.SPINE_SPREAD_WIDTH * scale);
                    params.height = (int) (ArrangePageAdapter.SPINE_SPREAD_HEIGHT * scale);
                    bookHolder.shadowFrame.setLayoutParams(params);

                    // set cover background
                    bookHolder.shadowFrame.setBackgroundResource(R.drawable.page_cover_front_bg);

                    // add cover page
                    bookHolder.shadowFrame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(WDShoppingBasketActivity.this, WDPhotoBookPreviewActivity.class);
                            if (photoBook != null) intent.putExtra("uuid", photoBook.getUUID());
                            startActivity(intent);
                        }
                    });

                    //  show or hide the content layout
                    if (bookItem.getType() != PBCart.BookItem.TYPE_REORDER) {
                        // the regular cover view
                        bookHolder.coverLayout.removeAllViews();

                        // The view is stored through a WeakReference keyed by book id, so
                        // continueOperation can find it later to save cover thumbnails, while
                        // recycled views can still be garbage-collected.
                        WDPageView pageView = cartBook.generateThumbnailView(WDShoppingBasketActivity.this, rl_photobook_info_width);
                        if(pageView != null) {
                            bookHolder.coverLayout.addView(pageView);// add page view

                            thumbnailViews.put(bookItem.getBookId(), new WeakReference<View>(pageView));
                        }

                        bookHolder.coverLayout.setVisibility(View.VISIBLE);
                        bookHolder.coverWebView.setVisibility(View.GONE);
                        bookHolder.coverProgress.setVisibility(View.GONE);
                    } else {
                        // the reorder cover view, loaded as an image
                        String cartBookImageUrl = cartBook.generateThumbnailUrl();
                        // Local file URIs get different display options from remote ones;
                        // PurpleRainApp builds both.
                        ImageDownloader.Scheme cartBookImageScheme = ImageDownloader.Scheme.ofUri(cartBookImageUrl);
                        boolean isLocalFile = cartBookImageScheme == ImageDownloader.Scheme.FILE;

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)bookHolder.coverWebView.getLayoutParams();
                        layoutParams.width = rl_photobook_info_width;
                        layoutParams.height = rl_photobook_info_heigth;
                        bookHolder.coverWebView.setLayoutParams(layoutParams);

                        // For a reorder book, the shadow frame stops being clickable in both
                        // branches, so tapping the cover opens no preview. The preview link still
                        // works.
                        if (cartBookImageUrl != null && !"".equals(cartBookImageUrl)) {
                            bookHolder.shadowFrame.setClickable(false);
                            ImageLoader.getInstance().displayImage(cartBookImageUrl, bookHolder.coverWebView, PurpleRainApp.getThumbnailDisplayOptions(isLocalFile), new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    super.onLoadingStarted(imageUri, view);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    // A failed load shows the default front-cover drawable and its
                                    // border, and hides the loading wheel. The view is not added
                                    // to thumbnailViews, so continueOperation saves nothing extra
                                    // for this book.
                                    super.onLoadingFailed(imageUri, view, failReason);

                                    // if the reorder thumbnail can not be loaded, show default cover thumbnail
                                    ((ImageView) view).setImageResource(R.drawable.page_front_left);
                                    view.setBackgroundResource(R.drawable.page_border_left);
                                    view.setVisibility(View.VISIBLE);
                                    bookHolder.coverLayout.setVisibility(View.GONE);
                                    bookHolder.coverProgress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    view.setVisibility(View.VISIBLE);
                                    bookHolder.coverLayout.setVisibility(View.GONE);
                                    bookHolder.coverProgress.setVisibility(View.GONE);

                                    // add into hash map
                                    thumbnailViews.put(bookItem.getBookId(), new WeakReference<View>(view));
                                }

                            });
                        } else {
                            bookHolder.coverWebView.setImageResource(R.drawable.page_front_left);
                            bookHolder.coverWebView.setBackgroundResource(R.drawable.page_border_left);
                            bookHolder.coverWebView.setVisibility(View.VISIBLE);
                            bookHolder.coverLayout.setVisibility(View.GONE);
                            bookHolder.coverProgress.setVisibility(View.GONE);
                            bookHolder.shadowFrame.setClickable(false);
                        }
                    }

                    // set book caption layout data
                    ArrayList<CartItem> cartItems = cartBook.getItems();
                    final ArrayList upsellingList = cartBook.getUpsellings();

                    if (cartItems != null && cartItems.size() > 0) {
                        if(!RegionHelper.isUS()&&!RegionHelper.isUK()&&!RegionHelper.isIE()){
                            bookHolder.sizeText.setMaxLines(2);
                        }
                        // The size label is the first cart item's previewUrl field. Its literal
                        // backslash-r-backslash-n pairs become a real CR LF line break, so one
                        // label can span two lines.
                        String sizeString = cartItems.get(0).previewUrl;
                        if (sizeString != null )
                        {
                            // turn escaped line breaks into real ones
                            sizeString = sizeString.replace("\\r\\n", "\r\n");
                        }
                        bookHolder.sizeText.setText(sizeString);
                        bookHolder.sizeText.setVisibility(View.VISIBLE);
                        bookHolder.infoButton.setVisibility(View.VISIBLE);
                        // The info dialog's URL and the dialog itself are kept in fields, so
                        // onConfigurationChanged can rebuild the dialog after a rotation.
                        bookHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                url = PurpleRainApp.getLastInstance().getString(R.string.LINK_WELCOME1_INFO);
                                dialog = new PromoOverlayDialog(WDShoppingBasketActivity.this) {
                                    @Override
                                    protected String getUrl() {
                                        return url;
                                    }
                                };
                                dialog.setCancelable(true);
                                dialog.show();
                            }
                        });

                        //add extra pages layout
                        if(numPage <= DeveloperPreferences.pageMinNum() || cartItems.size() < 2) {
                            bookHolder.addPageText.setVisibility(View.GONE);
                        } else {
                            String addPageString = firstMessage(cartItems);
                            if(TextUtils.isEmpty(addPageString)) {
                                bookHolder.addPageText.setVisibility(View.GONE);
                            } else {
                                bookHolder.addPageText.setText(addPageString);
                                bookHolder.addPageText.setVisibility(View.VISIBLE);
                                bookHolder.addPageProgress.setVisibility(View.GONE);
                            }
                        }

                        // calc price: a book row holds its amount in tax (see CartSummary)
                        float price = 0;
                        for (int i = 0; i < cartItems.size(); i++) {
                            price += cartItems.get(i).tax;
                        }

                        if (price <= 0) {
                            bookHolder.priceText.setText(getResources().getText(R.string.TXT_FREE));
                            bookHolder.priceText.setTextColor(ContextCompat.getColor(WDShoppingBasketActivity.this, R.color.colorAccent));
                        } else {
                            bookHolder.priceText.setText(RegionHelper.getRegionPrice(price));
                            // Copying the size label's colors undoes the accent color that a
                            // recycled holder may still have from showing Free.
                            bookHolder.priceText.setTextColor(bookHolder.sizeText.getTextColors());
                        }
                        bookHolder.priceText.setVisibility(View.VISIBLE);

                        // add listener for count editor change
                        bookHolder.countText.setText(String.valueOf(bookItem.getQuantity()));

                        // firstBind is set back to true so that the bind after this change again
                        // shows wheels and an empty size label until the new price arrives.
                        bookHolder.countText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                firstBind = true;
                                SizeQuantityDialog sizeQuantityDialog = new SizeQuantityDialog();
                                sizeQuantityDialog.setResultListener(new SizeQuantityDialog.ResultListener() {
                                    @Override
                                    public void onResult(int count, PhotoBook.PrintType type) {
                                        // When showFoilAlertDlg returns true for a large
                                        // hardcover, the result is dropped: the size and count are
                                        // not saved and no repricing happens.
                                        if (type == PhotoBook.PrintType.LargeHard && null != photoBook) {
                                            if (WrendaCommonUtils.showFoilAlertDlg(WDShoppingBasketActivity.this, photoBook.getUUID(), false, null, null))
                                                return;
                                        }

                                        // The new size and count are written to the active store.
                                        // Then this card becomes selectedPosition with a fresh
                                        // checkedStates sized to its upsell list, and
                                        // forceUpdatePrice disables the UI until the server
                                        // answers.
                                        if (null != photoBook) {
                                            if (fromWhere == FROM_UPSELL) {
                                                UpsellManager2.getInstance().setPhotoBookSizeAndCount(photoBook.getUUID(), type, count);
                                            } else {
                                                PBCart.getInstance().setPhotoBookSizeAndCount(photoBook.getUUID(), type, count);
                                            }
                                        }

                                        bookHolder.countText.setText(String.valueOf(count));
                                        checkedStates = new boolean[upsellingList != null ? upsellingList.size() : 0];
                                        selectedPosition = position;
                                        forceUpdatePrice();
                                    }
                                });
                                // The dialog starts from the card's current quantity and print
                                // type, and it receives the book id and the UpsellManager2
                                // product.
                                Bundle args = new Bundle();
                                args.putInt("count", bookItem.getQuantity());
                                args.putString("size", bookItem.getPrintType().getValue());
                                args.putString("bookId", bookItem.getBookId());
                                ProductCheckoutManager.PRODUCT prod = UpsellManager2.getInstance().getProduct();
                                args.putSerializable("product_type", prod);
                                sizeQuantityDialog.setArguments(args);
                                sizeQuantityDialog.show(getSupportFragmentManager(), "SizeAndCountPickerDialog");
                            }
                        });

                        if(!RegionHelper.isUS()&&!RegionHelper.isUK()&&!RegionHelper.isIE()){
                            bookHolder.addMoreSizeText.setMaxLines(2);
                        }
                        // In the upsell flow, this returns to the caller with RESULT_OK. Otherwise
                        // it opens the book chooser for this book with NO_HISTORY, so the chooser
                        // is not kept on the back stack.
                        bookHolder.addMoreSizeText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (fromWhere == FROM_UPSELL) {
                                    finishWithResult();
                                }else {//both FROM_NORMAL and FROM_BASKET
                                    Intent intent = new Intent(WDShoppingBasketActivity.this,
                                            WDChooseYourPhotoBookAcitivity.class);
                                    intent.putExtra("from",TAG);
                                    intent.putExtra("bookID", bookItem.getBookId());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    startActivity(intent);
                                }
                            }
                        });

                        // display the upsell items
                        bookHolder.upsellLayout.removeAllViews();
                        boolean hasShownGiftBox = false;
                        if (upsellingList != null && upsellingList.size() > 0) {
                            // A non-empty checkedStates from another card or an older response is
                            // reallocated when its length differs from this book's upsell count.
                            if (checkedStates != null && checkedStates.length > 0 && upsellingList.size() != checkedStates.length) {
                                checkedStates = new boolean[upsellingList.size()];
                            }
                            int showCount = 0;
                            for (int i = 0; i < upsellingList.size(); i++) {
                                final CartSummary.Upsell upsell = (CartSummary.Upsell) upsellingList.get(i);
                                // Non-selectable upsells are neither shown nor counted, but they
                                // keep their index i, which createUpsellItemView passes on as the
                                // slot in checkedStates.
                                if (!upsell.selectable) {
                                    continue;
                                }
                                View convertView = createUpsellItemView(photoBook, upsell, upsellingList.size(),
                                        i, bookHolder, position);

                                bookHolder.upsellLayout.addView(convertView);
                                final LinearLayout finalRootItemView = (LinearLayout) convertView;
                                final int finalScreenWidth = outMetrics.widthPixels;
                                final String finalUpsellTitle = upsell.title;
                                // A listener is added for each shown upsell, and each one removes
                                // itself after the first layout pass. It measures the title at
                                // 14sp against the available width and, if the title needs more
                                // than one line, applies 14sp and a 60dp right margin.
                                ViewTreeObserver vto = bookHolder.upsellLayout.getViewTreeObserver();
                                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // Up to Jelly Bean, the older removeGlobalOnLayoutListener
                                        // name is used to unregister this listener.
                                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                                            bookHolder.upsellLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                        } else {
                                            bookHolder.upsellLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        }

                                        try {
                                            int mTitleLeftPadding = 30;
                                            // Example on a 1080 px wide screen at density 3: 1080
                                            // - 96 = 984 px of upsell width. 984*4/5 = 787 with
                                            // integer division, and 787 - 90 = 697 px is left for
                                            // the title.
                                            int mUpsellWidthValue = (finalScreenWidth - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 32));
                                            //the title view takes 4/5 of the upsell item width, minus its padding
                                            int titleWidth = ((mUpsellWidthValue * 4) / 5) - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), mTitleLeftPadding);
                                            TextPaint myPaint = new TextPaint();
                                            myPaint.setTextSize(DeviceUtils.sp2px(PurpleRainApp.getLastInstance(), 14));
                                            myPaint.setAntiAlias(true);
                                            myPaint.setStyle(Paint.Style.STROKE);

                                            /* If occupied two lines, reduce font size and text margin */
                                            if (CaptionTextLayout.validateComments(finalUpsellTitle, myPaint, titleWidth, 2, 0.0f).lineCount > 1) {
                                                TextView upsell_title = (TextView) finalRootItemView.findViewById(R.id.txtUpsellTitle);
                                                upsell_title.setTextSize(14);
                                                LinearLayout.LayoutParams upsell_title_params = (LinearLayout.LayoutParams) upsell_title.getLayoutParams();
                                                upsell_title_params.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 60);
                                                upsell_title.setLayoutParams(upsell_title_params);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                // The shown count is kept as the layout's tag. A visible
                                // "upgrade_giftbox" upsell sets PBCart's gift box flag, which
                                // onCreate clears.
                                showCount++;
                                if (upsell.upsellId.equalsIgnoreCase("upgrade_giftbox"))
                                    hasShownGiftBox = true;
                            }
                            bookHolder.upsellLayout.setTag(Integer.valueOf(showCount));
                        }
                        if (hasShownGiftBox)
                            PBCart.getInstance().putGiftBoxSCUShown(true);

                        // Once the server data is bound, the wheels are hidden. The add-page wheel
                        // is INVISIBLE, keeping its space, only when the add-page line can appear;
                        // otherwise it is GONE.
                        bookHolder.sizeProgress.setVisibility(View.INVISIBLE);
                        bookHolder.priceProgress.setVisibility(View.INVISIBLE);
                        if(numPage>DeveloperPreferences.pageMinNum())bookHolder.addPageProgress.setVisibility(View.INVISIBLE);
                        else bookHolder.addPageProgress.setVisibility(View.GONE);
                        // Outside the US, UK and IE regions, the size label gets a fixed width:
                        // 140dp on PHONE_1x2 devices and 150dp on others.
                        if(!RegionHelper.isUS()&&!RegionHelper.isUK()&&!RegionHelper.isIE()){
                            bookHolder.sizeText.setMaxLines(2);
                            int device_width = (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils
                                    .DeviceType.PHONE_1x2) ? DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 140) : DeviceUtils
                                    .dipToPixels
                                            (PurpleRainApp.getLastInstance(), 150);
                            bookHolder.sizeText.setWidth(device_width);
                        }
                        bookHolder.sizeText.setVisibility(View.VISIBLE);
                        bookHolder.priceText.setVisibility(View.VISIBLE);
                        bookHolder.infoButton.setVisibility(View.VISIBLE);
                    }

                    // img and text container
                    if (bookItem.getType() != PBCart.BookItem.TYPE_REORDER) {
                        bookHolder.textLayout.setVisibility(View.VISIBLE);
                    } else {//no image text stack view for reorder book
                        RelativeLayout.LayoutParams rl_photobook_image_params = (RelativeLayout.LayoutParams) bookHolder.photoBookImageLayout.getLayoutParams() ;
                        rl_photobook_image_params.bottomMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
                        bookHolder.photoBookImageLayout.setLayoutParams(rl_photobook_image_params);
                    }

                    // links
                    bookHolder.previewText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != photoBook) {
                                Intent intentPrev = new Intent(WDShoppingBasketActivity.this,
                                        WDPhotoBookPreviewActivity.class);
                                intentPrev.putExtra("uuid", photoBook.getUUID());
                                startActivity(intentPrev);
                            }
                        }
                    });

                    // Makes this card's book the current PhotoBook before the designer opens, so
                    // the designer edits this book.
                    bookHolder.editText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PhotoBookManager.getInstance().setCurrentPhotoBook(photoBook);

                            Intent intent = new Intent(WDShoppingBasketActivity.this, WDDesignPhotoBookActivity.class);
                            intent.putExtra("isJumpFromShoppingCart", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });

                }

                // Only the card at selectedPosition shows loading. While enabled is false, its
                // wheels replace the price and add-page text and removal is disabled. The next
                // bind after afterQueryOrderInfo swaps them back.
                if(selectedPosition == position) {
                    if(numPage > DeveloperPreferences.pageMinNum()) {
                        bookHolder.addPageProgress.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
                        bookHolder.addPageText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
                    }
                    bookHolder.priceProgress.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
                    bookHolder.priceText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
                    bookHolder.removeLayout.setEnabled(enabled);

                    // While firstBind is true and a query is running, the size label is also
                    // emptied, and outside the US, UK and IE regions its width is set to zero, so
                    // no stale size shows until the answer arrives.
                    if(firstBind) {
                        bookHolder.infoButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
                        bookHolder.sizeProgress.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
                        bookHolder.sizeText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
                        if(!RegionHelper.isUS()&&!RegionHelper.isUK()&&!RegionHelper.isIE()){
                            bookHolder.sizeText.setMaxLines(2);
                            if(!enabled){
                                bookHolder.sizeText.setWidth(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 0));
                            }
                        }
                        if(!enabled) {
                            bookHolder.sizeText.setText("");
                        }
                    }
                }
            }
        }

        /**
         * Returns the first non-empty itemId among the cart rows, or an empty string when every
         * row's itemId is empty; the caller hides the add-page line in that case.
         */
        private String firstMessage(ArrayList<CartItem> cartItems){
            // get the first non-empty addpage string
            String ret = "";
            for(CartItem cartItem : cartItems) {
                if(!TextUtils.isEmpty(cartItem.itemId)) {
                    ret = cartItem.itemId;
                    break;
                }
            }
            return ret;
        }

        @Override
        public int getItemCount() {
            if(bookItems.size() == 0) {
                return 0;
            } else {
                return bookItems.size() + 1;
            }
        }

        /**
         * Only stores the flag. hold() does not rebind, so callers follow it with
         * notifyDataSetChanged, as forceUpdatePrice and afterQueryOrderInfo do.
         */
        public void enableButtons(boolean enable) {
            enabled = enable;
        }

        @SuppressLint("ClickableViewAccessibility")
        private ViewGroup createUpsellItemView(final PhotoBook photoBook, final CartSummary.Upsell
                upsell, final int total, final int index, final BookViewHolder holder, final int position) {
            LinearLayout mainLayout = (LinearLayout) getLayoutInflater().inflate(R.layout
                    .upsell_item_view, holder.upsellLayout,false);
            TextView title = (TextView) mainLayout.findViewById(R.id.txtUpsellTitle);
            title.setText(upsell.title);
            TextView discount = (TextView) mainLayout.findViewById(R.id.txtdiscount);
            discount.setText(upsell.discount);
            if (TextUtils.isEmpty(upsell.link)) {
                discount.setTextColor(ContextCompat.getColor(WDShoppingBasketActivity.this, R.color.clrRed));
            }
            if (!TextUtils.isEmpty(upsell.color)) {
                discount.setTextColor(DeviceUtils.colorWithHexString(upsell.color));
            }
            TextView price = (TextView) mainLayout.findViewById(R.id.txtUpsellPrice);
            if (upsell.price > 0) {
                if (!TextUtils.isEmpty(upsell.amountDescription)) {
                    price.setText(String.format(Locale.getDefault(), "%s%s", upsell.amountDescription, RegionHelper.getRegionPrice_EvendollarToInt(upsell.price)));
                } else if (bookItems.get(position).getQuantity() > 1) {
                    price.setText(WDShoppingBasketActivity.this.getString(R.string.TXT_CART_ADD_EACH, RegionHelper.getRegionPrice_EvendollarToInt(upsell.price)));
                } else {
                    price.setText(WDShoppingBasketActivity.this.getString(R.string.TXT_CART_ADD_AMOUNT, RegionHelper.getRegionPrice_EvendollarToInt(upsell.price)));
                }
            } else {
                price.setText(WDShoppingBasketActivity.this.getString(R.string.TXT_FREE));
                price.setTextColor(ContextCompat.getColor(WDShoppingBasketActivity.this, R.color.clrRed));
            }
            if (!TextUtils.isEmpty(upsell.amountColor)) {
                price.setTextColor(DeviceUtils.colorWithHexString(upsell.amountColor));
            }

            TextView newLabel = (TextView) mainLayout.findViewById(R.id.text_free_flag);
            newLabel.setVisibility(upsell.isNew ? View.VISIBLE : View.GONE);
            SwitchCompat upsellSwitchButton = (SwitchCompat) mainLayout.findViewById(R.id
                    .upsell_switch);
            //Check the initial state
            if (!enabled && selectedPosition == position) {
                upsellSwitchButton.setChecked(upsell.selected);
            } else {
                upsellSwitchButton.setChecked(upsell.selected);
            }
            // While enabled, every build copies upsell.selected from the last server answer into
            // the store for this book, adding or removing the id so the store matches that answer.
            if (enabled) {
                if (upsell.selected) {
                    //add to UpsellsList
                    if (fromWhere == FROM_UPSELL) {
                        UpsellManager2.getInstance().addPhotoBookUpsellingData(photoBook
                                .getUUID(), upsell.upsellId);
                    } else {
                        PBCart.getInstance().addPhotoBookUpsellingData(photoBook.getUUID(),
                                upsell.upsellId);
                    }
                } else {
                    //remove from the UpsellsList
                    if (fromWhere == FROM_UPSELL) {
                        UpsellManager2.getInstance().removePhotoBookUpsellingData
                                (photoBook.getUUID(), upsell.upsellId);
                    } else {
                        PBCart.getInstance().removePhotoBookUpsellingData(photoBook.getUUID(),
                                upsell.upsellId);
                    }
                }
            }

            // Taps reach the switch only while enabled, and the server's disabled flag greys it
            // out. The change listener is attached after setChecked, so setting the starting state
            // does not call toggleUpsell.
            upsellSwitchButton.setClickable(enabled);
            upsellSwitchButton.setEnabled(!upsell.disabled);
            CompoundButton.OnCheckedChangeListener upsellSwitchListener = new CompoundButton
                    .OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    toggleUpsell(upsell, photoBook, position, total, index);
                }
            };
            upsellSwitchButton.setOnCheckedChangeListener(enabled ? upsellSwitchListener : null);

            // The tap detector is handed the discount view as its reference area. A confirmed tap
            // inside that view's horizontal span opens the upsell link dialog if a link exists; a
            // tap anywhere else on the row toggles the upsell. The touch listener is attached only
            // while enabled.
            final TitleTapListener titleTapListener = new TitleTapListener(mainLayout, discount, new TitleTapListener
                    .TitleClickListener() {
                @Override
                public void onTitleClick(View view, MotionEvent e) {
                    // if not have link do nothing.
                    if (TextUtils.isEmpty(upsell.link)) {
                        return;
                    }
                    url = upsell.link;
                    dialog = new PromoOverlayDialog(WDShoppingBasketActivity.this) {
                        @Override
                        protected String getUrl() {
                            return upsell.link;
                        }
                    };
                    dialog.setCancelable(true);
                    dialog.show();
                }

                @Override
                public void onUpCellCheckClick(View view, MotionEvent e) {
                    toggleUpsell(upsell, photoBook, position, total, index);
                }
            });
            final GestureDetector titleTapGesture = new GestureDetector(WDShoppingBasketActivity.this, titleTapListener);
            mainLayout.setOnTouchListener(enabled ? new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    return titleTapGesture.onTouchEvent(event);
                }
            } : null);
            return mainLayout;
        }

        /**
         * The direction comes from upsell.selected as the server last reported it, not from the
         * switch. Example: selected false at index 2 of 3 adds the id, sets checkedStates to
         * [false, false, true] and sends true as the result. Then firstBind is cleared and the
         * price is requested again.
         */
        private void toggleUpsell(CartSummary.Upsell upsell, PhotoBook photoBook, int position, int total, int index) {
            if (upsell.selected) {
                if (fromWhere == FROM_UPSELL) {
                    UpsellManager2.getInstance().removePhotoBookUpsellingData(
                            photoBook.getUUID(), upsell.upsellId);
                } else {
                    PBCart.getInstance().removePhotoBookUpsellingData(
                            photoBook.getUUID(), upsell.upsellId);
                }
            } else {
                if (fromWhere == FROM_UPSELL) {
                    UpsellManager2.getInstance().addPhotoBookUpsellingData(
                            photoBook.getUUID(), upsell.upsellId);
                } else {
                    PBCart.getInstance().addPhotoBookUpsellingData(
                            photoBook.getUUID(), upsell.upsellId);
                }
            }

            // Toggling an upsell on a different card starts a new checkedStates for that card.
            if (selectedPosition != position) {
                checkedStates = new boolean[total];
                selectedPosition = position;
            }

            if (checkedStates == null || total != checkedStates.length) {
                checkedStates = new boolean[total];
            }

            // An index outside checkedStates only prints a stack trace here; the same index is
            // read again in the next statement.
            try {
                checkedStates[index] = !upsell.selected;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (fromWhere == FROM_UPSELL) {
                UpsellManager2.getInstance().setPhotoBookUpsellingResult(photoBook.getUUID(),
                        upsell.upsellId, checkedStates[index]);
            } else {
                PBCart.getInstance().setPhotoBookUpsellingResult(photoBook.getUUID(),
                        upsell.upsellId, checkedStates[index]);
            }
            this.firstBind = false;
            forceUpdatePrice();
        }

    }

    /**
     * Maps book id to that book's cover view, a live page view or an image view, as stored during
     * binding. Entries are never removed, and a collected reference simply fails the checks in
     * continueOperation.
     */
    private HashMap<String, WeakReference<View>> thumbnailViews = new HashMap<>();

    /**
     * Book rows of the active store. They are loaded in initData and reloaded after a removal; the
     * adapter's item count and each card's position index into this list.
     */
    private List<PBCart.BookItem> bookItems;
    private BasketAdapter adapter;
    RecyclerView.LayoutManager layoutManager = null;

    private AskPriceHelper askPriceHelper = new AskPriceHelper();

    /**
     * Kept together so onConfigurationChanged can hand the open promo dialog and its URL to
     * PromoOverlayDialog.refresh.
     */
    private String url;
    private PromoOverlayDialog dialog;
    private PromoApplyManager promoCodeStrategy;
    /**
     * Last price answer from AskPriceHelper, stored by update(). Cards look up their CartBook here
     * and continueOperation passes it on as "OrderSummary".
     */
    protected CartSummary orderInfo = null;
    /**
     * When true, the next continueOperation reprices instead of leaving the page. It is set by the
     * helper's connection callback and when continueOperation finds no network, and cleared by a
     * successful afterQueryOrderInfo.
     */
    protected boolean connected = false;
    /**
     * The remove button that currently shows its confirmation state. dispatchTouchEvent resets it
     * and clears both fields when a touch lands outside it.
     */
    private boolean touchActive = false;
    private View openedView = null;
    /**
     * Entry points read from the "fromWhere" intent extra. Only FROM_UPSELL switches the backing
     * store; FROM_BASKET only changes which card links are shown.
     */
    private static final int FROM_NORMAL = 0;
    private static final int FROM_UPSELL = 1;
    private static final int FROM_BASKET = 2;
    private int fromWhere = FROM_NORMAL;
    /**
     * These defaults are replaced by intent extras and are only forwarded when
     * gotoUpsellShoppingCartPage opens the upsell cart page.
     */
    protected ProductCheckoutManager.PRODUCT product = ProductCheckoutManager.PRODUCT.NORMAL_CART;
    protected ProductCheckoutManager.CHECKOUT checkoutWay = ProductCheckoutManager.CHECKOUT.NORMAL;
    protected String orderId;
    protected ProductCheckoutManager.PAYMENTMETHOD payMethod = ProductCheckoutManager.PAYMENTMETHOD
            .CREDIT_CARD;

    protected boolean hasProceedAsNewOrder = false;

    /**
     * Set in initData from the first book that can be resolved. When true, it hides the new-book
     * button and the edit link.
     */
    private boolean localeMismatch = false;

    /**
     * The order of steps matters. Extras are read first because the address check, initData and
     * the holders depend on fromWhere. initData runs before the adapter because getItemCount reads
     * bookItems. The price listener is registered before forceUpdatePrice so the answer reaches
     * this activity. The foil check is posted, so it runs on a later turn of the main loop after
     * onCreate has returned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PAProductManager.getInstance().setFreeprintsProductType(PAProductManager. eFreeprints_ProductType.PB);
        setContentView(R.layout.activity_shoppingbasket);

        AorBTestHelper.sharedInstance().checkRunningExperiments();

        MarketCollectTracker.getInstance().trackScreen(MarketCollectTracker.MarketCollectScreen
                .INDEX_SHOPPINGCART);

        // check the jump entrance.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bd = intent.getExtras();
            if (bd != null) {
                fromWhere = bd.getInt("fromWhere", FROM_NORMAL);
                Serializable s = bd.getSerializable("INTENT_PARAM_PRODUCT");
                if (s != null) product = (ProductCheckoutManager.PRODUCT) s;

                orderId = bd.getString("INTENT_PARAM_ORDER_ID");
                s = bd.getSerializable("INTENT_PARAM_CHECKOUT_WAY");
                if (s != null) checkoutWay = (ProductCheckoutManager.CHECKOUT) s;
                hasProceedAsNewOrder = bd.getBoolean("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", false);
                s = bd.getSerializable("PayMethod");
                if (s != null) payMethod = (ProductCheckoutManager.PAYMENTMETHOD) s;
            }
        }

        // When no address can be found anywhere, the address editor has already been started, so
        // this activity finishes without building its UI.
        if (ensureShippingAddress()) {
            this.finish();      // kill the activity when there is no shipping address info.
            return;
        }
        // Cleared before the cards are bound; binding sets it again if a gift box upsell is shown.
        PBCart.getInstance().putGiftBoxSCUShown(false);
        connected = false;

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Removes only the show-home display option, while home-as-up stays enabled so the
            // back arrow still reaches onOptionsItemSelected.
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        }

        findViewById(R.id.welcome_drawer_layout).setVisibility(View.GONE);
        setTitle(RegionHelper.getString(R.string.TXT_SELECT_OPTIONS));
        invalidateOptionsMenu();

        initData();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BasketAdapter();
        recyclerView.setAdapter(adapter);

        TextView bannerText = (TextView) findViewById(R.id.txt_banner);
        bannerText.setTypeface(FontManager.getInstance().getFont("Slabo").getTypeface(), Typeface.NORMAL);

        // banner text.
        if (fromWhere == FROM_UPSELL) {
            bannerText.setVisibility(View.GONE);
        } else {
            bannerText.setVisibility(View.VISIBLE);
        }

        setupAskPriceListener();

        forceUpdatePrice();

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                checkFoilCovers();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void release() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the menu and sends the screen view events every time the basket becomes visible
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        TrackerHelper.sendTaplyticsView(this,"ShoppingCart");
        TrackerHelper.sendView(this, "sc_shopping_cart");
        TrackerHelper.sendView(this, "and_pb_shopping_cart");
        TrackerHelper.sendView(this, "com_pb_shopping_cart");
    }

    /**
     * Rebinding recomputes the cover sizes from the new display metrics. An open promo dialog is
     * rebuilt from the stored URL, and the field is replaced only when refresh returns a dialog.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adapter.notifyDataSetChanged();

        PromoOverlayDialog tempDialog = (PromoOverlayDialog) PromoOverlayDialog.refresh(dialog, url, this);
        if (tempDialog != null) {
            dialog = tempDialog;
        }
    }

    /**
     * The next or checkout item uses the string resource id R.string.navigate_next as its menu
     * item id, and onOptionsItemSelected matches on it. In the DE region its label is the checkout
     * string.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LiveChatHelper.addLiveChatToOptionMenu(menu);
        MenuItem mi;
        if(RegionHelper.isDE()) {
            mi = menu.add(0, R.string.navigate_next, Menu.NONE, getResources().getString(R.string.TXT_CHECKOUT));
        } else {
            mi = menu.add(0, R.string.navigate_next, Menu.NONE, getResources().getString(R.string.navigate_next));
        }
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home behaves like back: the upsell flow returns RESULT_OK. The next item repeats the
     * checkout button's logic. Id 10001 opens live chat.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            if (fromWhere == FROM_UPSELL) {
                finishWithResult();
            } else {
                finish();
            }
            return true;
        }

        if(item.getItemId() == R.string.navigate_next) {
            if (fromWhere == FROM_UPSELL) {
                //go to upsell checkout page
                gotoUpsellShoppingCartPage();
            } else { //normal pipeline or basket
                //foil covers check
                if (checkFoilCovers()) {
                    showSmallPhotoWarning();
                }
            }
            return true;
        }
        // live chat menu item
        if (item.getItemId() == 10001) {
            LiveChatHelper.startLiveChatActivity(WDShoppingBasketActivity.this, this.getClass().getSimpleName(), PAProductManager.eFreeprints_ProductType.PB);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the book rows from the store chosen by fromWhere. localeMismatch comes only from the
     * first book that PBCart can resolve, and PBCart is used in both flows. If no book resolves,
     * it stays false.
     */
    protected void initData() {
        if (fromWhere == FROM_UPSELL) {
            bookItems = UpsellManager2.getInstance().getBookItemList();
        } else {
            bookItems = PBCart.getInstance().getBookItemList();
        }
        if(bookItems != null) {
            for (int i = 0; i < bookItems.size(); i++) {
                PBCart.BookItem item = bookItems.get(i);
                PhotoBook photo = PBCart.getInstance().getPhotoBook(item.getBookId());
                if (photo != null) {
                    localeMismatch = !SelfServiceOrderHelper.getInstance().equalsBookLocale(photo
                            .getBookLocale());
                    break;
                }
            }
        }
    }

    /**
     * Sends the helper's callbacks to this activity's overridable methods. The connection callback
     * only stores the flag, and the promo strategy is created on first request and reused after
     * that.
     */
    private void setupAskPriceListener() {
        askPriceHelper.setAskPriceListener(new AskPriceHelper.IAskPriceListener() {
            @Override
            public void onQueryOrderInfoCompleted() {
                WDShoppingBasketActivity.this.onQueryOrderInfoCompleted();
            }

            @Override
            public void onQueryOrderInfoFailed(int errCode, String errMsg) {
                WDShoppingBasketActivity.this.onQueryOrderInfoFailed(errCode, errMsg);
            }

            @Override
            public void preQueryOrderInfo() {
                WDShoppingBasketActivity.this.preQueryOrderInfo();
            }

            @Override
            public void afterQueryOrderInfo(boolean enable, String code, String errMsg, boolean
                    bSyncPriceInfo) {
                WDShoppingBasketActivity.this.afterQueryOrderInfo(enable, code, errMsg, bSyncPriceInfo);
            }

            @Override
            public void onConnectionChanged(boolean bSyncPriceInfo) {
                connected = bSyncPriceInfo;
            }

            @Override
            public void freeUpgradeExpShippingResult(int type) {
                // nothing to do
            }

            @Override
            public PromoApplyManager getPromoCodeStrategy() {
                if (null == promoCodeStrategy) {
                    promoCodeStrategy = new PromoApplyManager();
                }
                return promoCodeStrategy;
            }

            @Override
            public void onPromoCodeError() {
            }
        });
    }

    protected void onQueryOrderInfoCompleted() { /*override when needed*/ }
    /**
     * Missing-photo errors are ignored, and a locked book shows the locked dialog with the
     * server's message. Other error codes do nothing here.
     */
    protected void onQueryOrderInfoFailed(int errCode, String errMsg) {
        if (ServerResponseErrorCode.ERROR_MISSING_PHOTOS != errCode) {
            // the photo book is locked
            if (ServerResponseErrorCode.ERROR_PB_LOCKED == errCode) {
                ActivityNavigator.showPBIsLockedDialog(WDShoppingBasketActivity.this, errMsg);
            }
        }
    }
    /**
     * hold(false) enables first. On success, update() refreshes orderInfo and the stored upsells.
     * On failure, hold(true) keeps the UI disabled. Any server message is toasted in both cases.
     * If an upsell toggle cleared firstBind, a second rebind is posted with it back at true, so
     * the buttons and size fields get their final state too.
     */
    protected void afterQueryOrderInfo(boolean enable, String code, String errMsg, boolean
            bSyncPriceInfo) {
        try {
            hold(false);

            if (enable) {
                update();
                if (connected) {
                    connected = false;
                }
                if (errMsg != null && !errMsg.isEmpty()) {
                    ToastHelper.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                hold(true);
                if (errMsg != null && !errMsg.isEmpty()) {
                    ToastHelper.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                }
            }

            adapter.notifyDataSetChanged();
            if(!adapter.firstBind) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.firstBind = true;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            PhotobookLogger.log(TAG, e.toString());
        }
    }

    /**
     * The field is read before the local variable of the same name hides it. Upsell maps to the
     * API's UPSELL source; every other entry maps to SHOPPING_CART.
     */
    public void askForServerCalc() {
        boolean isUpsell = (fromWhere == FROM_UPSELL);
        PhotoBookAPI.FROM_WHERE fromWhere = isUpsell ? PhotoBookAPI.FROM_WHERE.UPSELL : PhotoBookAPI.FROM_WHERE.SHOPPING_CART;
        askPriceHelper.askForServerCalc(true, fromWhere, false);
    }

    /**
     * Call-me when you changed photo book configuration and need to refresh the price.
     */
    public void forceUpdatePrice() {
        hold(true);
        adapter.notifyDataSetChanged();
        askForServerCalc();
    }

    protected void preQueryOrderInfo() { /*override when needed*/ }


    /**
     * The argument is inverted: hold(true) disables the adapter and hold(false) enables it. The
     * caller must rebind for the change to show.
     */
    protected void hold(boolean enable) {
        try{
            adapter.enableButtons(!enable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Final step of checkout. With no network, it sets connected and shows a toast. With connected
     * already true, it reprices instead of going on. If PhotoBookManager reports a deleted layout,
     * it stops. Otherwise it starts saving cover thumbnails for every book and then opens the
     * upload progress page, the cart page, or the cart page with a forward to payment when nobody
     * is logged in.
     */
    protected void continueOperation() {
        if (! DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {

            connected = true;
            ToastHelper.makeText(WDShoppingBasketActivity.this, R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
            return;
        }

        if(connected) {
            forceUpdatePrice();
            return;
        }

        if (PhotoBookManager.haveDeletedLayout(null, false)) {
            return;
        }
        // generate the thumbnail view.
        for(int i = 0 ; i < bookItems.size() ; i++) {
            PBCart.BookItem item = bookItems.get(i);
            PhotoBook photoBook = PBCart.getInstance().getPhotoBook(item.getBookId());
            if (photoBook != null) {
                loadCoverThumbnail(photoBook, 0);
            }
            // The extra cover pages are saved only when the card's cover view is still alive. A
            // live page view takes the first branch; an image view, as stored for reorder books,
            // takes the second.
            if (thumbnailViews.containsKey(item.getBookId()) && thumbnailViews.get(item.getBookId()) != null
                    && thumbnailViews.get(item.getBookId()).get() != null && thumbnailViews.get(item.getBookId()).get() instanceof WDPageView) {
                final WDPageView bookCover = (WDPageView) thumbnailViews.get(item.getBookId()).get();
                if(bookCover != null && photoBook != null) {
                    // Page 11 is saved first. Page 12 is tried next, and pages 2 and 3 are saved
                    // only when page 12 has no photo items.
                    saveCoverPageThumbnail(photoBook, 11);

                    // save the front page preview
                    if(!saveCoverPageThumbnail(photoBook, 12)) {
                        // no image-only front page, save the front pages instead.
                        saveCoverPageThumbnail(photoBook, 2);
                        saveCoverPageThumbnail(photoBook, 3);
                    }
                }
            } else if (thumbnailViews.containsKey(item.getBookId()) && thumbnailViews.get(item.getBookId()) != null
                    && thumbnailViews.get(item.getBookId()).get() != null && thumbnailViews.get(item.getBookId()).get() instanceof ImageView) {
                final ImageView bookCover = (ImageView) thumbnailViews.get(item.getBookId()).get();
                if(bookCover != null) {
                    // Renders the loaded image at the card's thumbnail size. Example: on a
                    // 1080x1920 screen that is 390 px wide. The bitmap is only checked for null,
                    // and the saved files still come from the book's pages.
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                    int rl_photobook_info_width = (outMetrics.widthPixels > outMetrics.heightPixels ? outMetrics.heightPixels: outMetrics.widthPixels)*260/720;
                    int rl_photobook_info_heigth = (int)(rl_photobook_info_width * LayoutConstants.PAGE_ASPECT_RATIO);
                    Bitmap bitmap = DeviceUtils.getCachedBmpOfView(bookCover, rl_photobook_info_width, rl_photobook_info_heigth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    if(bitmap != null && PhotoBookManager.getInstance().getPhotoBook(item.getBookId()) != null) {
                        saveCoverPageThumbnail(photoBook, 11);

                        // save the front page preview
                        if(!saveCoverPageThumbnail(photoBook, 12)) {
                            // no image-only front page, save the front pages instead.
                            saveCoverPageThumbnail(photoBook, 2);
                            saveCoverPageThumbnail(photoBook, 3);
                        }
                    }
                }
            }
        }

        //UPLOADING: if uploading is not complete, go to the uploading progress page.
        if(!CartManager.getInstance().isUploadAllDone()) {
            Intent intent = new Intent();
            intent.setClass(WDShoppingBasketActivity.this, FBYUploadingProgressActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else if (Account.hasLogin()) {
            Intent intent = new Intent(WDShoppingBasketActivity.this, ShoppingCartActivity.class);
            intent.putExtra("OrderSummary", orderInfo);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("SelectPage", 1);
            Intent intent = new Intent(this, ShoppingCartActivity.class);
            // The forward page is the class name relative to the app package. For example,
            // com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity becomes
            // workflow.pages.payment.PaymentActivity.
            intent.putExtra("ForwardPage",
                    PaymentActivity.class.getName().replace("com.zalrolix.wrenda.", ""));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    /**
     * Renders the given page off screen. When the whole page has loaded, it saves the view's
     * cached bitmap under the book's UUID, so it is the only key without an index suffix.
     */
    private void loadCoverThumbnail(PhotoBook photoBook , int coverIndex) {
        WDPage cover = photoBook.getPage(coverIndex);

        final PhotoBook book = photoBook;
        WrendaCommonUtils.getPageViewByWDPageForPCU(WDShoppingBasketActivity.this, cover, new WDPageView.ImageLoadListener() {
            @Override
            public void onImageLoadingStarted(WDPageView pageView, PhotoSlot slotIndex) {

            }

            @Override
            public void onImageLoadingFailed(WDPageView pageView, PhotoSlot slotIndex) {

            }

            @Override
            public void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot slotIndex) {

            }

            @Override
            public void onPageLoadingComplete(WDPageView pageView) {
                if (pageView != null) {
                    Bitmap bitmap = pageView.getCachedBmpOfView();
                    if(bitmap != null) {
                        book.saveCoverThumbnail(bitmap, book.getUUID());
                    }
                }
            }
        });
    }

    // save the cover page
    private boolean saveCoverPageThumbnail(PhotoBook photoBook , final int coverIndex) {
        WDPage cover = photoBook.getPage(coverIndex);
        if(cover.getAllPhotoItems().size() <= 0) {
            return false;
        }

        // to new page.
        WDPage tempCover = cover.copy();
        tempCover.setLayoutTemplate(
                LayoutTemplateManager.getInstance().getDefaultLayoutTemplate());
        tempCover.setLayout(WDPage.LayoutMode.ModeEnlarge);

        // to start load the thumbnail.
        final PhotoBook book = photoBook;
        WrendaCommonUtils.getPageViewByWDPageForPCU(WDShoppingBasketActivity.this, tempCover, new WDPageView.ImageLoadListener() {
            @Override
            public void onImageLoadingStarted(WDPageView pageView, PhotoSlot slotIndex) {

            }

            @Override
            public void onImageLoadingFailed(WDPageView pageView, PhotoSlot slotIndex) {

            }

            @Override
            public void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot slotIndex) {

            }

            @Override
            public void onPageLoadingComplete(WDPageView pageView) {
                if (pageView != null) {
                    Bitmap bitmap = pageView.getCachedBmpOfView();
                    if(bitmap != null) {
                        book.saveCoverThumbnail(bitmap, book.getUUID()+"_"+coverIndex);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Run only after a successful query: the stored selections are first aligned with the answer,
     * and then ids the answer no longer allows are dropped.
     */
    protected void update() {
        // fetch the info
        orderInfo = askPriceHelper.getOrderInfo();

        // update upselling object.
        applyUpsellingResults();

        // remove disabled upsellings from upselling data list.
        removeStaleUpsellings();
    }

    /**
     * For every book in the answer, pushes each upsell's selected, selectable, disabled and
     * modified flags into the active store under that book's id. Null entries are skipped.
     */
    private void applyUpsellingResults() {
        if(orderInfo != null && orderInfo.booksById != null) {
            Set<String> keys = orderInfo.booksById.keySet();
            for (String key : keys) {
                CartBook book = orderInfo.booksById.get(key);
                if(book != null && book.getUpsellings() != null) {      // the book has the upselling list.
                    ArrayList<CartSummary.Upsell> list = book.getUpsellings();
                    for (CartSummary.Upsell upsell : list) {
                        if(upsell != null) {
                            if (fromWhere == FROM_UPSELL) {
                                UpsellManager2.getInstance().setPhotoBookUpsellingFinalResult(
                                        book.getBookID(), upsell.upsellId, upsell.selected,
                                        upsell.selectable, upsell.disabled, upsell.modified);
                            } else { //NORMAL_PIPELINE
                                PBCart.getInstance().setPhotoBookUpsellingFinalResult(
                                        book.getBookID(), upsell.upsellId, upsell.selected,
                                        upsell.selectable, upsell.disabled, upsell.modified);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An id stays in a book's upselling data only while the answer lists it as selectable for that
     * book. Example: stored [a, b] with a selectable and b not gives [a]. A book missing from the
     * answer loses all its ids. With no orderInfo, nothing is removed. The loop runs over a copy
     * because the store is changed during it.
     */
    private void removeStaleUpsellings() {
        List<String> invalidUpsellings = new ArrayList<>();
        List<PBCart.BookItem> itemList = (fromWhere == FROM_UPSELL) ? UpsellManager2.getInstance().getBookItemList() :
                PBCart.getInstance().getBookItemList();
        for (PBCart.BookItem item : itemList){
            if (null == item) continue;
            if (null == item.getUpsellingData()) continue;
            ArrayList<String> upsellings = new ArrayList<>(item.getUpsellingData());
            for (String id : upsellings) {
                if (null == orderInfo) break;
                if (null == orderInfo.booksById) break;
                CartBook cartBook = orderInfo.booksById.get(item.getBookId());
                boolean valid = false;
                if (null != cartBook && null != cartBook.getUpsellings()) {
                    for (CartSummary.Upsell upsell : cartBook.getUpsellings()) {
                        // still offered and selectable.
                        if (null != upsell && upsell.upsellId.equals(id) && upsell.selectable){
                            valid = true;
                            break;
                        }
                    }
                }
                if (!valid ) {
                    if (fromWhere == FROM_UPSELL) {
                        UpsellManager2.getInstance().removePhotoBookUpsellingData
                                (item.getBookId(), id);
                    } else {//NORMAL_PIPELINE
                        PBCart.getInstance().removePhotoBookUpsellingData(item.getBookId(), id);
                    }
                }
            }
        }
    }

    /**
     * While a remove confirmation is open, a touch outside the parent of the open button resets
     * it, unless the button is still animating. The event is always passed on afterwards, so the
     * touch also reaches its normal target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (touchActive && (openedView != null)) {
            if (((NCClearButton)openedView).isM_doingAnimation()) {
                return super.dispatchTouchEvent(ev);
            }
            final int x = (int)ev.getX();
            final int y = (int)ev.getY();
            boolean inViewArea = false;

            View v = (View)openedView.getParent();
            if (v != null) {
                int[] fLoc = new int[2];
                int[] loc = new int[2];
                v.getLocationOnScreen(fLoc);
                v.getLocationInWindow(loc);

                int width = v.getWidth();
                int height = v.getHeight();

                int areaLeft = fLoc[0];
                int areaRight = fLoc[0] + width;
                int areaTop = fLoc[1];
                int areaBottom = fLoc[1] + height;

                // The bounds are strict: a touch exactly on the parent's edge counts as outside.
                if (x > areaLeft && x < areaRight && y > areaTop && y < areaBottom) {
                    inViewArea = true;
                }
                if (!inViewArea) {
                    inViewArea = ((NCClearButton)openedView).isM_doingAnimation();
                    if (!inViewArea) {
                        ((NCClearButton)openedView).reset();
                        touchActive = false;
                        openedView = null;
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Scans PBCart's books, not the upsell store, skipping missing and reorder books, and stops at
     * the first whose cover lacks fit-init. If none does, checkout goes on at once. Otherwise a
     * dialog offers Review, which clears the cover photos' edit info and opens the designer on
     * that book, or Checkout, which goes on anyway.
     */
    private void showSmallPhotoWarning(){
        ArrayList<PhotoBook> list = new ArrayList<PhotoBook>();
        boolean fitMissing = false;
        PhotoBook errorBook = null;
        String errorBookID = "";
        for (PBCart.BookItem item : PBCart.getInstance().getBookItemList()) {
            errorBookID = item.getBookId();
            errorBook = PhotoBookManager.getInstance().getPhotoBook(errorBookID);
            if (null == errorBook || errorBook.isReorder()) continue;
            fitMissing = isCoverFitMissing(errorBook);
            if (fitMissing) {
                break;
            }
        }

        if(!fitMissing) {
            continueOperation();
        } else {
            final PhotoBook finalErrorBook = errorBook;
            final String finalErrorBookID = errorBookID;
            new AlertDialog.Builder(WDShoppingBasketActivity.this)
                    .setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO)
                    .setMessage(R.string.DLG_TXT_ERRORCOVER_WARN_MSG)
                    .setPositiveButton(R.string.TXT_REVIEW, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            PhotoBookManager.getInstance().setCurrentPhotoBook(finalErrorBook);
                            resetCoverEditInfo(finalErrorBook);

                            TrackerHelper.sendEvent(WDShoppingBasketActivity.this, "Error Cover", "Review", "error bookid = " + finalErrorBookID + ", Account = " + Preference.getInstallID(), 1L);

                            // Enter design photo Book.
                            Intent to_designPB = new Intent();
                            to_designPB.setClass(WDShoppingBasketActivity.this, WDDesignPhotoBookActivity.class);
                            to_designPB.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(to_designPB);
                            PAProductManager.getInstance().setFreeprintsProductType(PAProductManager. eFreeprints_ProductType.PB);
                        }
                    })
                    .setNegativeButton(R.string.TXT_CHECKOUT, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TrackerHelper.sendEvent(WDShoppingBasketActivity.this, "Error Cover", "Continue", "Account = " + Preference.getInstallID(), 1L);
                            continueOperation();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * A null book counts as having nothing missing, so a book that cannot be loaded does not block
     * checkout.
     */
    private boolean isCoverFitMissing(PhotoBook book) {
        if (null == book) {
            AppLogger.error(TAG,"isFitinitMissing--->photoBook == null!");
            return false;
        }

        if(!book.isHasFitInitForCover())
            return true;
        return false;
    }

    /**
     * Acts only when the front cover page really has the CoverFront type. It clears every photo's
     * edit info and then saves the book. A null book, page or photo list is logged and nothing is
     * changed.
     */
    private void resetCoverEditInfo(PhotoBook photoBook) {
        if (null == photoBook) {
            AppLogger.error(TAG,"resetCoverEditInfo--->photoBook == null!");
            return;
        }

        WDPage page = photoBook.getPageCoverFront();
        if (null == page) {
            AppLogger.error(TAG,"resetCoverEditInfo--->page == null!");
            return;
        }

        if (page.getPageType() == WDPage.PageType.CoverFront) {
            List<WDPhoto> photos = page.getAllPhotos();
            if (null == photos) {
                AppLogger.error(TAG,"resetCoverEditInfo--->photos == null!");
                return;
            }

            for (WDPhoto photo : photos) {
                photo.clearEditInfo();
            }
            photoBook.save();
        }
    }

    /**
     * For each book in order, first sets the book's foil flag to match its cover template and
     * saves it when the two differ. The first book that is both foil and large hardcover gets a
     * dialog that cannot be cancelled, and the method returns false; books after it are not
     * checked in this call. It returns true when no book hits that case.
     */
    private boolean checkFoilCovers(){
        for (PBCart.BookItem item : bookItems) {

            final PhotoBook photoBook = PhotoBookManager.getInstance().getPhotoBook(item.getBookId());
            if(photoBook!=null){

                // make the foil flag of the book match its cover template
                WDPage coverPage = photoBook.getPageCoverFront();
                if (null != coverPage && coverPage.getPageType() == WDPage.PageType.CoverFront){
                    LayoutTemplate coverTemplate = coverPage.getLayoutTemplate();
                    if (null != coverTemplate && coverTemplate.isFoil() != photoBook.isFoilCover()){
                        photoBook.setFoilCover(coverTemplate.isFoil());
                        photoBook.save();
                    }
                }
            }

            // Select-new-cover opens the designer on this book. Select-new-book opens the chooser
            // and finishes the basket, so the basket is rebuilt when the user comes back.
            if (photoBook != null && photoBook.isFoilCover() && item.getPrintType() == PhotoBook.PrintType.LargeHard) {
                try {
                    new AlertDialog.Builder(WDShoppingBasketActivity.this)
                        .setTitle(R.string.DLG_TITLE_FOIL_ALERT)
                        .setMessage(R.string.DLG_TXT_FOIL_ALERT_SHOPPINGBASKET)
                            .setCancelable(false)
                        .setPositiveButton(R.string.DLG_BTN_FOIL_SELECTNEWCOVER, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // to edit pb.
                                    PhotoBookManager.getInstance().setCurrentPhotoBook(photoBook);
                                    Intent intent = new Intent(WDShoppingBasketActivity.this, WDDesignPhotoBookActivity.class);
                                    intent.putExtra("isJumpFromFoilAlert", true);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    PAProductManager.getInstance().setFreeprintsProductType(PAProductManager. eFreeprints_ProductType.PB);
                                }
                            })
                            .setNegativeButton(R.string.DLG_BTN_FOIL_SELECTNEWBOOK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // to choose pb.
                                    dialogInterface.dismiss();
                                    PhotoBookManager.getInstance().setCurrentPhotoBook(photoBook);
                                    Intent intent = new Intent(WDShoppingBasketActivity.this, WDChooseYourPhotoBookAcitivity.class);
                                    intent.putExtra("bookID", photoBook.getUUID());
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                        .show();
                } catch(Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Forwards the product, order id, checkout way, proceed flag and pay method that onCreate read
     * from the intent, using the same extra keys.
     */
    public final void gotoUpsellShoppingCartPage() {
        // go to the upsell shopping cart page
        Intent intent = new Intent(this, UpsellShoppingCartActivity.class);
        intent.putExtra("INTENT_PARAM_PRODUCT", product);
        intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkoutWay);
        intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", hasProceedAsNewOrder);
        intent.putExtra("PayMethod", payMethod);
        startActivity(intent);
    }

    /**
     * RESULT_OK tells the caller of the upsell flow that the user returned from the basket rather
     * than cancelling.
     */
    private final void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (fromWhere == FROM_UPSELL) {
            //return to edit books page.
            finishWithResult();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only when it has started the new-address editor because neither the cart, the
     * selected address-book entry nor any saved address gives an address. Otherwise the first
     * address found is put into the cart and it returns false. Tracking errors are swallowed so
     * they cannot stop the check.
     */
    private boolean ensureShippingAddress() {
        if(CartManager.getInstance().getShippingAddress() == null || CartManager.getInstance()
                .getShippingAddress().size()<=0) {
            try{
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"WDShoppingBasketActivity Empty address", "Enter", Preference.getInstallID(),1L, true);
            } catch (Exception e){}
            if (Account.getAddressBook().getSelected() != null) {
                CartManager.getInstance().putShippingAddress(Account.getAddressBook().getSelected());
                try{
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"WDShoppingBasketActivity Empty address", "Get selected address: "+Account.getAddressBook().getSelected().toString(), Preference.getInstallID(),1L, true);
                } catch (Exception e){}
            } else {
                ArrayList<ShippingAddress> addresses = Account.getAddressBook().getAddresses();
                if(addresses != null && addresses.size() > 0) {
                    CartManager.getInstance().putShippingAddress(addresses.get(0));
                    try{
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"WDShoppingBasketActivity Empty address", "Get first address: "+addresses.get(0).toString(), Preference.getInstallID(),1L, true);
                    } catch (Exception e){}
                } else {
                    Intent intent = new Intent();
                    intent.setClass(WDShoppingBasketActivity.this, EditAddressActivity.class);
                    intent.setAction(EditAddressActivity.NEW_ADDRESS_ACTION);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    try{
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"WDShoppingBasketActivity Empty address", "Jump to New Address", Preference.getInstallID(),1L, true);
                    } catch (Exception e){}
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gesture listener for an upsell row. onDown returns true so the detector keeps receiving the
     * gesture and can report a confirmed single tap. That tap is compared with the reference
     * view's left and right edges to choose between its two callbacks.
     */
    private static class TitleTapListener extends GestureDetector.SimpleOnGestureListener {
        public interface TitleClickListener {
            void onTitleClick(View view, MotionEvent e);
            void onUpCellCheckClick(View view, MotionEvent e);
        }

        private final View itemView;
        private final TextView titleView;
        private TitleClickListener listener;

        public TitleTapListener(View itView, TextView title, TitleClickListener aClickListener) {
            itemView = itView;
            titleView = title;
            listener = aClickListener;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (null == titleView || null == itemView || null == listener) {
                return true;
            }
            float titleStart = titleView.getLeft();
            float titleEnd = titleView.getRight();
            if (null != listener) {
                // Only the horizontal position is tested, so a tap above or below the reference
                // view but inside its left-to-right span still counts as a title tap.
                if (e.getX() >= titleStart && e.getX() <= titleEnd) {
                    AppLogger.debug(TAG, "in title, onSingleTapConfirmed: e " + e);
                    listener.onTitleClick(itemView, e);
                } else {
                    AppLogger.debug(TAG, "out title, onSingleTapConfirmed: e " + e);
                    listener.onUpCellCheckClick(itemView, e);
                }
            }
            return true;
        }
    }
}
