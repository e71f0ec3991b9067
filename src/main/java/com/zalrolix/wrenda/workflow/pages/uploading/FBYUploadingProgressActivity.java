/*
 * Shows the upload progress of every photo in the current cart or photo book and leaves the screen
 * once all uploads are done. onResume registers a connectivity receiver and a storage-mount
 * receiver, sets the status line and starts a timer that polls the managers every 300 ms; onPause
 * undoes all three. On each tick the timer thread rebuilds photoItems (pending items, an empty
 * separator item, then completed items) and posts a UI refresh through handler. When the cart or
 * self-service book reports all uploads done, it returns a result or opens the next screen. Each
 * row can offer a retry, or a delete that for photo books reopens the design screen.
 */
package com.zalrolix.wrenda.workflow.pages.uploading;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.NavigationUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.config.AppFlavor;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.NetConnectionChangedReceiver;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.UploadScheduler;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.workflow.pages.home.HomeFragment;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A list screen that also observes the network receiver's Observable, so update() runs on
 * connectivity changes while the activity is between onResume and onPause.
 */
@SuppressLint("NewApi")
public class FBYUploadingProgressActivity extends FBYActivity implements Observer {

    /**
     * Log tag, used only by the debug line in update().
     */
    private static final String TAG = "FBYUploadingProgressActivity";

    /**
     * Built in onCreate only when the list view is found; the timer task, update() and the delete
     * handler all call notifyDataSetChanged on it.
     */
    private UploadProgressAdapter adapter;

    // for auto refresh list

    private Handler handler = new Handler();

    /**
     * A new Timer is made on each onResume and cancelled in onPause, or earlier when all uploads
     * finish or a photo book page is deleted.
     */
    private Timer pollTimer;

    /**
     * Taken from the "jumpTpShoppingBasket" extra; used by openNextScreen only when the product is
     * not free prints, to choose the basket screen over the cart screen.
     */
    private boolean jumpToShoppingBasket = false;

    /**
     * Taken from the "isSelfServiceUpLoad" extra; when true, completion is read from the current
     * photo book instead of the cart, and the screen ends with a result instead of opening another
     * screen.
     */
    private boolean selfServiceUpload = false;

    /**
     * Status line shared by the mount receiver, onResume and the timer's UI runnable, so whichever
     * runs last decides the text; black means waiting, red means no storage or no network.
     */
    private TextView statusText;

    /**
     * Registered for CONNECTIVITY_ACTION in onResume; its Observable calls update() on this
     * activity.
     */
    protected NetConnectionChangedReceiver networkReceiver = new NetConnectionChangedReceiver();

    private LayoutInflater inflater;

    private ListView uploadListView;

    /**
     * Rows shown by the adapter. Replaced with a new list on each refreshItems call rather than
     * edited in place, so the adapter always reads one whole snapshot.
     */
    List<CartItem> photoItems;

    /**
     * Updates the status line when external storage is mounted or removed; registered in onResume
     * and unregistered in onPause.
     */
    private BroadcastReceiver mountReceiver;

    /**
     * Media broadcasts carry a file: data URI, so the filter must declare the "file" scheme or
     * none of the three actions would match.
     */
    private IntentFilter mountFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any failure while reading extras or building the views is reported and swallowed; the
        // mount receiver and filter below are created either way, so onResume can still register
        // them.
        super.onCreate(savedInstanceState);

        try {
            Bundle params = getIntent().getExtras();
            if (params != null) {
                if (params.containsKey("isSelfServiceUpLoad")) {
                    selfServiceUpload = params
                            .getBoolean("isSelfServiceUpLoad");
                }

                if (params
                        .containsKey("jumpTpShoppingBasket")) {
                    this.jumpToShoppingBasket = params
                            .getBoolean("jumpTpShoppingBasket");
                }
            }

            setContentView(R.layout.upload_progress_activity);

            // The up arrow is handled in onOptionsItemSelected, where it behaves like the back
            // key.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.TXT_TITLE_UPLOADING);

            inflater = LayoutInflater.from(this);
            statusText = (TextView) findViewById(R.id.text_sd_unmounted);

            uploadListView = (ListView) findViewById(R.id.listView_upload);
            // The first snapshot is built before the adapter is attached, so the first layout pass
            // already has rows to show.
            if (uploadListView != null) {
                refreshItems();
                adapter = new UploadProgressAdapter(this);
                uploadListView.setAdapter(adapter);
            }

        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }

        mountReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String state = Environment.getExternalStorageState();
                    // Any state other than MEDIA_MOUNTED, such as removed or unmountable, is shown
                    // in red as an unmounted card.
                    if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
                        if (statusText != null) {
                            statusText.setText(R.string.str_waiting_uploading);
                            statusText.setTextColor(Color.BLACK);
                        }
                    } else {
                        if (statusText != null) {
                            statusText.setText(R.string.str_sd_card_unmounted);
                            statusText.setTextColor(Color.RED);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        mountFilter = new IntentFilter();
        mountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        mountFilter.addDataScheme("file");
    }

    /**
     * Starts both the on-screen polling and the shared UploadScheduler. Must be paired with the
     * cancel in onPause, since every onResume creates a fresh Timer. The Timer is created as
     * non-daemon (false).
     */
    private void startUploadPolling() {
        pollTimer = new Timer(false);

        TimerTask uploadTask = new TimerTask() {
            // Runs on the Timer's thread, not the UI thread, so view work is handed to handler
            // further down.
            public void run() {
                try {

                    // The cart total is read first; for a self-service upload it is replaced by
                    // the current photo book's total, so only one of the two sources decides
                    // completion.
                    boolean isallDone = CartManager.getInstance()
                            .isUploadAllDone();
                    if (selfServiceUpload) {

                        isallDone = PhotoBookManager.getInstance()
                                .getCurrentPhotoBook().isUploadAllDone();
                    }

                    if (isallDone) {
                        try {
                            // Cancelling stops later ticks; the current run still finishes, and
                            // the return below keeps it from posting one more list refresh.
                            pollTimer.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Self-service callers get RESULT_OK with "UploadFinished" set to true;
                        // every other caller is sent on to a cart or basket screen instead.
                        if (selfServiceUpload) {
                            Intent intent = new Intent();
                            intent.putExtra("UploadFinished",
                                    true);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            openNextScreen();
                        }
                        return;

                    } else {

                        // Builds a new snapshot off the UI thread; the adapter only picks it up
                        // once the posted runnable calls notifyDataSetChanged.
                        refreshItems();

                    }
                } catch (Exception e) {

                    // A failed tick is reported and skips the UI refresh, but the timer stays
                    // scheduled, so the next tick 300 ms later tries again.
                    PhotobookLogger.sendExceptionToGA(e);
                    return;
                }

                try {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                // Runs on the main thread through handler. The network check here
                                // overwrites any storage message on each tick, so while polling is
                                // active the status line reflects the network state.
                                adapter.notifyDataSetChanged();

                                if (!DeviceUtils
                                        .isNetworkAvailable(PurpleRainApp
                                                .getLastInstance())) {
                                    if (statusText != null) {
                                        statusText
                                                .setText(R.string.DLG_TEXT_NETWORK_ERROR);
                                        statusText.setTextColor(Color.RED);
                                    }

                                } else {
                                    if (statusText != null) {
                                        statusText
                                                .setText(R.string.str_waiting_uploading);
                                        statusText.setTextColor(Color.BLACK);
                                    }
                                }
                            } catch (Exception e) {

                            }

                        }
                    });
                } catch (Exception e) {

                }

            }
        };

        // First run after 300 ms, then every 300 ms, so the rows refresh about three times a
        // second until completion or onPause.
        pollTimer.schedule(uploadTask, 300, 300);
        UploadScheduler.sharedInstance().start();
    }

    /**
     * Chooses the follow-up screen. Example: jumpToShoppingBasket true and isFP() false opens
     * WDShoppingBasketActivity; every other case opens ShoppingCartActivity. This activity is
     * finished afterwards, so back does not return to the progress list.
     */
    private void openNextScreen() {
        try {
            Intent intent = new Intent();

            if (jumpToShoppingBasket) {
                if (PAProductManager.getInstance().isFP()) {
                    intent.setClass(this, ShoppingCartActivity.class);
                } else {
                    intent.setClass(this, WDShoppingBasketActivity.class);
                }
            } else {
                intent.setClass(this, ShoppingCartActivity.class);
            }

            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            // The new screen slides in from the right while this one stays still until it is
            // finished.
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            finish();
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    /**
     * Sorts every photo item into pending and completed and stores the result in photoItems.
     * Example: items A (done), B (pending), C (pending) give [B, C, separator, A], so getCount
     * returns 4. The separator is added even when both groups are empty, so the list always has at
     * least one row.
     */
    private void refreshItems() {

        List<CartItem> completedImages = new ArrayList<CartItem>();
        List<CartItem> unCompletedImages = new ArrayList<CartItem>();

        List<CartItem> allPhotoItems = new ArrayList<CartItem>();
        // Source of items: free prints use the free-prints cart; otherwise the current photo book
        // when it is self-service, else the photo book cart.
        if (PAProductManager.getInstance().isFP()) {

            allPhotoItems = CartManager.getInstance().getFreePrintsCart()
                    .getAllPhotoItems();

        }
        else{
            boolean isSelfPhotobook = PhotoBookManager.getInstance()
                    .getCurrentPhotoBook().isSelfServiceBook();
            if (isSelfPhotobook) {
                allPhotoItems = PhotoBookManager.getInstance().getCurrentPhotoBook()
                        .getAllPhotoItems();
            } else {
                allPhotoItems = CartManager.getInstance().getPhotoBookCart()
                        .getAllPhotoItems();
            } 
        }
        for (CartItem photo : allPhotoItems) {
            if (photo.isUploadCompleted()) {
                completedImages.add(photo);
            } else {
                unCompletedImages.add(photo);
            }
        }

        List<CartItem> result = new ArrayList<CartItem>();
        result.addAll(unCompletedImages);
        // add an empty CartItem to separate completed images from uncompleted
        // images
        result.add(new CartItem());
        result.addAll(completedImages);

        photoItems = result;
    }

    /**
     * Adapter over photoItems. The context argument is not kept; rows are inflated with the
     * activity's inflater field.
     */
    class UploadProgressAdapter extends BaseAdapter {
        public UploadProgressAdapter(Context context) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows with no item, or an item with a null or empty ID (the separator), are disabled.
            CartItem uploadingItem = (CartItem) this.getItem(position);
            if (uploadingItem == null)
                return false;
            String itemID = uploadingItem.getItemID();
            if (itemID != null && itemID.length() > 0)
                return true;

            return false;
        }

        @Override
        public int getCount() {
            int numberOfItems = 0;
            if (photoItems != null) {
                numberOfItems = photoItems.size();
            }
            return numberOfItems;
        }

        @Override
        public Object getItem(int position) {
            // An index outside the current snapshot yields null instead of throwing, since the
            // timer thread can swap photoItems between getCount and getItem.
            Object item = null;
            try {
                item = photoItems.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the ID, so IDs are not stable across refreshes when items
            // move between the pending and completed groups.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                CartItem uploadingItem = (CartItem) getItem(position);
                // The thumbnail comes from the preview when it is set and non-empty, otherwise
                // from the item URI.
                String preview = uploadingItem.getPreview();
                if (preview == null || preview.isEmpty())
                    preview = uploadingItem.getUri();
                uploadingItem.getUri();
                String itemID = uploadingItem.getItemID();

                // Local files get different display options than remote images from
                // PurpleRainApp.getThumbnailDisplayOptions.
                boolean isLocalFile = ImageDownloader.Scheme.ofUri(preview) == ImageDownloader.Scheme.FILE;

                // Recycled views are reused as they are, so every branch below has to set the
                // visibility of each part it touches, or a row would keep the state of an earlier
                // item.
                if (convertView == null) {
                    convertView = inflater.inflate(
                            R.layout.upload_progress_list_item_uploading,
                            parent, false);
                }
                // A missing or empty item ID marks the separator row: only the divider is visible.
                if (itemID == null || itemID.length() < 1) {
                    // separator row between pending and completed uploads
                    convertView.findViewById(R.id.main_layout).setVisibility(
                            View.GONE);
                    convertView.findViewById(R.id.btn_retry_delete)
                            .setVisibility(View.GONE);
                    convertView.findViewById(R.id.segment_spliter)
                            .setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.segment_spliter)
                            .setVisibility(View.GONE);
                    View mainLayout = convertView
                            .findViewById(R.id.main_layout);
                    mainLayout.setVisibility(View.VISIBLE);
                    final AppCompatButton btn_retry = (AppCompatButton) convertView
                            .findViewById(R.id.btn_retry_delete);
                    btn_retry.setVisibility(View.GONE);
                    TextView status = (TextView) mainLayout
                            .findViewById(R.id.upload_list_item_completed);
                    // Completed items show a done label instead of the bar; the retry or delete
                    // button stays hidden for them.
                    if (uploadingItem.isUploadCompleted()) {
                        mainLayout.findViewById(
                                R.id.upload_list_item_progressbar)
                                .setVisibility(View.GONE);
                        status.setText(R.string.str_upload_completed);
                        status.setVisibility(View.VISIBLE);
                    } else {
                        float progress = uploadingItem.uploadProgress;
                        // Progress is a fraction from 0 to 1. Below 0.01 the row reads as waiting;
                        // otherwise the bar shows it as a percent, e.g. 0.37 becomes 37.
                        if (progress < 0.01f) {
                            mainLayout.findViewById(
                                    R.id.upload_list_item_progressbar)
                                    .setVisibility(View.GONE);
                            status.setText(R.string.str_waiting_to_upload);
                            status.setVisibility(View.VISIBLE);
                        } else {
                            mainLayout.findViewById(
                                    R.id.upload_list_item_progressbar)
                                    .setVisibility(View.VISIBLE);
                            status.setVisibility(View.GONE);

                            ProgressBar bar = (ProgressBar) mainLayout
                                    .findViewById(R.id.upload_list_item_progressbar);

                            bar.setProgress((int) (progress * 100));
                        }

                        // The item is stored on the button so the shared click listener can find
                        // which row was tapped.
                        btn_retry.setTag(uploadingItem);
                        // Button rules by attempt count: 2 attempts with uploadStarted set hides
                        // it; exactly 2 without it shows a blue Retry; 3 or more show a red
                        // Delete; 0 or 1 keep it hidden. Example: uploadAttempts 3 marks the row
                        // failed and offers Delete.
                        if (uploadingItem.uploadAttempts == 2
                                && uploadingItem.uploadStarted) {
                            btn_retry.setVisibility(View.GONE);
                        } else if (uploadingItem.uploadAttempts > 1) {
                            btn_retry.setVisibility(View.VISIBLE);
                            if (uploadingItem.uploadAttempts == 2) {
                                mainLayout
                                        .findViewById(
                                                R.id.upload_list_item_progressbar)
                                        .setVisibility(View.GONE);
                                status.setText(R.string.TXT_UPLOADING_STATUS_FAILED);
                                status.setVisibility(View.VISIBLE);

                                ViewCompat.setBackgroundTintList(btn_retry,
                                        ColorStateList.valueOf(getResources()
                                                .getColor(R.color.freeprints_blue)));
                                btn_retry.setText(R.string.strRetry);

                            } else {
                                status.setText(R.string.TXT_UPLOADING_STATUS_FAILED);
                                status.setVisibility(View.VISIBLE);

                                ViewCompat.setBackgroundTintList(
                                        btn_retry,
                                        ColorStateList
                                                .valueOf(Color.RED));
                                btn_retry.setText(R.string.strDelete);
                            }

                            btn_retry
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View v) {
                                            final CartItem tag = (CartItem) v
                                                    .getTag();

                                            // Retry only sets uploadStarted, so on the next redraw
                                            // the first rule hides the button and the upload
                                            // machinery can take the item again.
                                            if (tag.uploadAttempts == 2) {
                                                tag.uploadStarted = true;
                                            } else {
                                                // Free prints delete at once with no confirmation;
                                                // photo books ask first because removing a page
                                                // sends the user back to the designer.
                                                if (PAProductManager
                                                        .getInstance().isFP()) {
                                                    // The cast assumes every free-prints row item is a
                                                    // ShoppingCart.CartItem.
                                                    ShoppingCart.getInstance()
                                                            .deleteItem((ShoppingCart.CartItem) tag);

                                                    try {
                                                        // The list is rebuilt here on the UI thread so the
                                                        // deleted row disappears without waiting for the
                                                        // next timer tick.
                                                        refreshItems();
                                                        if (adapter != null) {
                                                            adapter.notifyDataSetChanged();
                                                        }

                                                        ShoppingCart cart = ShoppingCart
                                                                .getInstance();
                                                        int size = cart
                                                                .getItems().size();

                                                        // When the cart is left empty there is nothing to
                                                        // upload, so the user is sent to photo selection and
                                                        // this screen is closed.
                                                        if ( size <= 0) {
                                                            HomeFragment
                                                                    .startSelectPhoto_FP_FromHistory(
                                                           FBYUploadingProgressActivity.this);
                                                            FBYUploadingProgressActivity.this
                                                                    .finish();

                                                        }
                                                    } catch (Throwable e) {

                                                    }
                                                } else {

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                                            FBYUploadingProgressActivity.this);
                                                    builder.setTitle(R.string.DLG_TITLE_UPLOADDELETE);
                                                    builder.setMessage(R.string.DLG_TXT_UPLOADDELETE);
                                                    builder.setPositiveButton(
                                                            "OK",
                                                            new DialogInterface.OnClickListener() {

                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    // Only items that carry a photo book ID known to
                                                                    // PhotoBookManager are removed; otherwise the dialog
                                                                    // just closes, though the button was already hidden
                                                                    // below.
                                                                    dialog.dismiss();
                                                                    String photoBookID = tag
                                                                            .getPhotoBookID();
                                                                    if (!TextUtils
                                                                            .isEmpty(photoBookID)) {
                                                                        PhotoBook photobook = PhotoBookManager
                                                                                .getInstance()
                                                                                .getPhotoBook(
                                                                                        photoBookID);
                                                                        if (photobook != null) {
                                                                            try {
                                                                                // Polling is stopped first so a tick cannot finish
                                                                                // or navigate while the book is being edited and the
                                                                                // design screen opened.
                                                                                pollTimer
                                                                                        .cancel();
                                                                                if (pollTimer != null) {
                                                                                    pollTimer = null;
                                                                                }
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                            // The book becomes current before the item is
                                                                            // removed, so the design screen opens on the book
                                                                            // the page came from.
                                                                            PhotoBookManager
                                                                                    .getInstance()
                                                                                    .setCurrentPhotoBook(
                                                                                            photobook);
                                                                            // The index returned by removePhotoItem is used both
                                                                            // in the tracking label, e.g. "Page 4 <itemID>", and
                                                                            // as the page the design screen opens on.
                                                                            int photoIdx = photobook
                                                                                    .removePhotoItem(tag);
                                                                            TrackerHelper
                                                                                    .sendEvent(
                                                                                            FBYUploadingProgressActivity.this,
                                                                                            "PhotoUploadingDelete",
                                                                                            photoBookID,
                                                                                            "Page "
                                                                                                    + photoIdx
                                                                                                    + " "
                                                                                                    + tag.getItemID(),
                                                                                            Long.valueOf(1));
                                                                            Intent intent = new Intent();

                                                                            intent.setClass(
                                                                                    FBYUploadingProgressActivity.this,
                                                                                    WDDesignPhotoBookActivity.class);
                                                                            intent.putExtra(
                                                                                    "INTENT_PARAM_PAGE_INDEX",
                                                                                    photoIdx);
                                                                            // With FLAG_ACTIVITY_CLEAR_TOP, if the design screen
                                                                            // is already in the task, the activities above it,
                                                                            // this one included, are finished and that instance
                                                                            // is reused.
                                                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                            startActivity(intent);
                                                                            // The product type is switched to photo book after
                                                                            // the design screen is started, before its lifecycle
                                                                            // runs on the main thread.
                                                                            PAProductManager
                                                                                    .getInstance()
                                                                                    .setFreeprintsProductType(
                                                                                            PAProductManager.eFreeprints_ProductType.PB);
                                                                        }
                                                                    }
                                                                }
                                                            });
                                                    AlertDialog alertDialog = builder
                                                            .create();
                                                    alertDialog.show();

                                                }
                                            }
                                            // The button hides on any tap, whether retried,
                                            // deleted or left for the dialog to confirm.
                                            v.setVisibility(View.GONE);
                                        }
                                    });
                        } else {
                            btn_retry.setVisibility(View.GONE);
                        }
                    }

                    ImageView thumbnail = (ImageView) mainLayout
                            .findViewById(R.id.upload_list_item_thumbnail);
                    if (thumbnail != null) {
                        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The loading spinner covers the thumbnail while the image loads; the
                        // image view is hidden and cleared at start so a recycled row does not
                        // show the previous item's picture.
                        final ProgressBar loading = (ProgressBar) convertView
                                .findViewById(R.id.loading);
                        ImageLoader.getInstance().displayImage(preview, thumbnail,
                                        PurpleRainApp.getThumbnailDisplayOptions(isLocalFile),
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(
                                            String imageUri, View view) {
                                        loading.setVisibility(View.VISIBLE);
                                        ImageView imageView = (ImageView) view;
                                        imageView
                                                .setImageBitmap(null);
                                        imageView
                                                .setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            String imageUri, View view,
                                            FailReason failReason) {
                                        loading.setVisibility(View.GONE);
                                        // On failure the thumbnail view is shown again anyway,
                                        // keeping whatever the display options put there.
                                        view.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            String imageUri, View view,
                                            Bitmap loadedImage) {
                                        loading.setVisibility(View.GONE);
                                        view.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                }

                return convertView;
            } catch (Exception e) {
                // A row that fails to bind is reported and getView returns null for it.
                PhotobookLogger.sendExceptionToGA(e);
            }
            return null;
        }

    }

    /**
     * Registers the connectivity and mount receivers, sets the status line, handles a pending
     * Dropbox sign-in, then starts polling. onPause undoes the receivers and the timer, so the two
     * must stay paired.
     */
    protected void onResume() {
        TrackerHelper.sendTaplyticsView(this, "UploadingProgress");
        if (networkReceiver != null) {
            networkReceiver.getObservable().addObserver(this);
            registerReceiver(networkReceiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // Starting from MEDIA_REMOVED means a failure to read the storage state shows the
        // unmounted message.
        String state = Environment.MEDIA_REMOVED;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {

        }
        if (state != null && state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            if (statusText != null) {
                statusText.setText(R.string.str_waiting_uploading);
                statusText.setTextColor(Color.BLACK);
            }
        } else {
            if (statusText != null) {
                statusText.setText(R.string.str_sd_card_unmounted);
                statusText.setTextColor(Color.RED);
            }
        }

        // Mount changes after this point are reported live by mountReceiver.
        registerReceiver(mountReceiver, mountFilter);

        if (AppFlavor.ISAMAZON()) {

        } else {
            // Completes a Dropbox session the user approved while away; when a session exists but
            // was not approved, STARTAUTH is set to 1. Skipped when the ISAMAZON flavor check is
            // true.
            if (DropboxGalleryProvider.mApi != null
                    && DropboxGalleryProvider.mApi.getSession()
                            .authenticationSuccessful()) {
                try {
                    DropboxGalleryProvider.mApi.getSession()
                            .finishAuthentication();
                } catch (Exception e) {
                    PhotobookLogger.sendExceptionToGA(e);
                }
            } else if (DropboxGalleryProvider.mApi != null
                    && !DropboxGalleryProvider.mApi.getSession()
                            .authenticationSuccessful()) {
                DropboxGalleryProvider.STARTAUTH = 1;
            }

        }

        // Polling starts on every resume; the timer from the last resume was cancelled in onPause.
        startUploadPolling();

        super.onResume();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void release() {

    }

    /**
     * Each step has its own try so a failure to unregister one receiver does not stop the others
     * or leave the timer running.
     */
    protected void onPause() {
        super.onPause();

        try {
            // Removing the observer first keeps update() from being called while the receiver is
            // being unregistered.
            networkReceiver.getObservable().deleteObserver(this);
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            PhotobookLogger.sendExceptionToGA(e);
            e.printStackTrace();
        }

        try {
            unregisterReceiver(mountReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            pollTimer.cancel();
            if (pollTimer != null) {
                pollTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        try {

            if (DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {

                // Reads CartManager's full item list whatever the product mode, while refreshItems
                // below picks its own source.
                List<CartItem> photos = CartManager.getInstance()
                        .getAllPhotoItems();
                for (CartItem photo : photos) {
                    if (photo.isUploadCompleted() == false) {
                        photo.ResetStatus();
                    }
                }

                refreshItems();
                adapter.notifyDataSetChanged();
            }

            AppLogger.d(TAG, "update: observable = " + observable
                    + "  data = " + data);

        } catch (Exception e) {

            PhotobookLogger.sendExceptionToGA(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the shared app menu; passing false is handled inside NavigationUtils.
        NavigationUtils.CommonMenuCreation(menu, false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up acts like back. Every other item goes to the shared handler and is reported as
        // consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            NavigationUtils.CommangMenuOperation(FBYUploadingProgressActivity.this,
                    this, 0, item);
        }

        return true;
    }
}
