/*
 * Binds online photo-book entries to rows, showing a thumbnail loaded by Universal Image Loader
 * inside a front-cover frame instead of rendered pages. The list comes only from refresh(List).
 * Rows are recycled without a holder, so each bind looks up subviews again and tags the row with
 * its book info. Each bind also tries to load the matching PhotoBook for its dimension version;
 * any failure is caught and leaves it null. coverWidth is set by fitCoverSize inside getView just
 * before the frame is built, so it holds the size for the current bind.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OnlinePhotoBookAdapter extends BaseBookAdapter {
    private static final String TAG = "OnlinePhotoBookAdapter";

    Context context;
    private String sourceName;
    /**
     * Written by fitCoverSize on each bind; coverWidth sizes the cover frame.
     */
    int coverWidth;
    int coverHeight;

    ImageLoader imageLoader = ImageLoader.getInstance();
    List<PhotoBookManager.PhotoBookInfo> bookList = new ArrayList<PhotoBookManager.PhotoBookInfo>();

    private EditMode editMode = EditMode.NO_EDIT_MODE;
    private View.OnClickListener clickListener;


    /**
     * sourceName is later dereferenced in getView, so it must not be null. The value
     * "FreePrintsBooks", compared without case, turns on the new badge and source icon.
     */
    public OnlinePhotoBookAdapter(Context context, int selected, String sourceName, View.OnClickListener listener) {
        super(context, R.layout.item_photo_book);
        this.context = context;
        this.sourceName = sourceName;
        this.clickListener = listener;
    }

    @Override
    public void refresh(List<PhotoBookManager.PhotoBookInfo> photoBookInfos) {
        bookList = photoBookInfos;
    }

    @Override
    public void refresh() {

    }

    /**
     * Unlike a plain field change, this redraws the list at once so checkboxes appear or
     * disappear.
     */
    @Override
    public void setEditMode(EditMode editMode) {
        this.editMode = editMode;
        if (this.editMode == EditMode.INITIALIZED_EDIT_MODE) {
            clearAlldeleteChecked();
        }
        notifyDataSetChanged();
    }

    @Override
    public void clearAlldeleteChecked() {
        for (PhotoBookManager.PhotoBookInfo bookInfo : bookList) {
            bookInfo.isLocked = false;
        }
    }

    @Override
    public int getCount() {
        return (bookList != null) ? bookList.size() : 0;
    }

    @Override
    public PhotoBookManager.PhotoBookInfo getItem(int position) {
        return bookList.get(position);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PhotoBookManager.PhotoBookInfo bookItem = bookList.get(position);
        if (convertView == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_photo_book, parent, false);
        }
        // The row tag is the book info itself, not a holder.
        convertView.setTag(bookItem);
        // Hides the locally rendered cover container and shows the web cover container in the same
        // layout.
        convertView.findViewById(R.id.bookcover).setVisibility(View.GONE);
        convertView.findViewById(R.id.bookcoverwebrelative).setVisibility(View.VISIBLE);
        ImageView arrowView = (ImageView) convertView.findViewById(R.id.image_arrow);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.book_check);
        if (editMode == EditMode.INITIALIZED_EDIT_MODE) {
            arrowView.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
        } else if (editMode == EditMode.EDIT_MODE) {
            arrowView.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
        } else {
            arrowView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
        }
        checkBox.setChecked(bookItem.isLocked);
        TextView nameView = (TextView) convertView.findViewById(R.id.book_name);
        if (nameView != null) {
            nameView.setText(bookItem.name);
        }

        TextView timestampView = (TextView) convertView.findViewById(R.id.book_timestamp);
        if (timestampView != null && bookItem != null) {
            // Shows bookType as the number before the TXT_PAGES text.
            timestampView.setText(String.format(Locale.getDefault(),
                    "%d %s", bookItem.bookType,
                    PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_PAGES)));
        }
        RelativeLayout coverLayout = (RelativeLayout) convertView.findViewById(R.id.bookcoverwebrelative);
        // The new badge is hidden for temporary entries and shown for the rest, only for the
        // FreePrintsBooks source.
        if (this.sourceName.equalsIgnoreCase("FreePrintsBooks")) {
            ImageView imgNew = (ImageView) convertView.findViewById(R.id.image_new);
            if (bookItem != null) {
                if (bookItem.isTemporary) {
                    imgNew.setVisibility(View.GONE);
                } else {
                    imgNew.setVisibility(View.VISIBLE);
                }
            }
        }
        // A new ImageView is made on each bind, tagged with the book and wired to the adapter's
        // click listener.
        ImageView view = new ImageView(context);
        view.setTag(bookItem);
        view.setOnClickListener(clickListener);
        final ProgressBar loadingBar = (ProgressBar) convertView.findViewById(R.id.loading);
        boolean isLocalBook = true;
        DisplayMetrics m = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        int screenWidth = m.widthPixels;
        int screenHeight = m.heightPixels;
        // The cover is five-twelfths of the shorter screen side. For example, 1080 gives 450, then
        // 10dp is subtracted before fitting.
        int coverSize = Math.min(screenWidth, screenHeight) * 5 / 12;
        PhotoBook book = null;
        String dimensionVersion = null;
        String bookName = null;
        // Any exception, such as no matching local book, leaves dimensionVersion and bookName
        // null, and null is then passed to getPageViewFrontView.
        try {
            book = PhotoBookManager.getInstance().getPhotoBook(bookItem.uuid);
            dimensionVersion = book.getDimensionVersion();
            bookName = book.getName();
            DimensionHelper.getInstance().updateBGValue(coverSize - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10), book.getDimensionVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.d(TAG, "book name = " + bookName + ", dimensionVersion = " + dimensionVersion);
        fitCoverSize(coverSize - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10), coverSize - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10));
        if (loadingBar != null) {
            // Centers the loading bar once after layout, then removes itself. Up to API 16 the
            // older removal method is used.
            loadingBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (loadingBar != null) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loadingBar.getLayoutParams();
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        loadingBar.setLayoutParams(lp);
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                            loadingBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            loadingBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
        }
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // Drops the frame from the previous bind so recycled rows do not stack covers.
        removeOverlayChild(coverLayout);
        coverLayout.addView(WrendaCommonUtils.getPageViewFrontView(context, view, coverWidth, isLocalBook, dimensionVersion));

        if (bookItem.version != null) {
            // File URIs pass true to getThumbnailDisplayOptions.
            boolean cache = (ImageDownloader.Scheme.ofUri(bookItem.version) == ImageDownloader.Scheme.FILE) ? true : false;
            // The image stays hidden and the loading bar shows until loading completes or fails.
            view.setVisibility(View.GONE);
            // Loading is asynchronous; the listener toggles the loading bar and image visibility
            // when it starts, fails or completes.
            ImageLoader.getInstance().displayImage(bookItem.version, view,
                    PurpleRainApp.getThumbnailDisplayOptions(cache), new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View loadedView) {
                            loadingBar.setVisibility(View.VISIBLE);
                            ((ImageView) loadedView).setImageBitmap(null);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View loadedView, FailReason failReason) {
                            loadingBar.setVisibility(View.GONE);
                            loadedView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View loadedView, Bitmap loadedImage) {
                            loadingBar.setVisibility(View.GONE);
                            loadedView.setVisibility(View.VISIBLE);
                        }
                    });
        } else {
            // With no URI nothing is loaded, so the loading bar is hidden and the empty view is
            // shown at once.
            loadingBar.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }

        ImageView premadeIcon = (ImageView) convertView.findViewById(R.id.premadeIcon);
        String sourceNameMobile = "FreePrintsBooks";
        // Same source check as the badge, done by lower-casing; the icon is set only when the
        // context is an FBYActivity.
        if (sourceNameMobile.toLowerCase().equals(this.sourceName.toLowerCase())) {
            premadeIcon.setVisibility(View.VISIBLE);
            if (context instanceof FBYActivity) {
                applySourceIcon(premadeIcon, (FBYActivity) context, bookItem);
            }
        } else {
            premadeIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * The icon is square, 50/482 of the shorter screen side, so 1080 gives 112 pixels. The
     * drawable is picked by source, and any other source keeps whatever image the view already
     * had.
     */
    private void applySourceIcon(ImageView imgView, FBYActivity activity, PhotoBookManager.PhotoBookInfo photoBookInfo) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgView.getLayoutParams();
        DisplayMetrics displayMatrics = DeviceUtils.getDisplayMetrics(activity);
        int minScreenWidthOrHeight = Math.min(displayMatrics.widthPixels, displayMatrics.heightPixels);
        lp.height = lp.width = (int) ((50f * minScreenWidthOrHeight) / 482);
        imgView.setLayoutParams(lp);

        if (photoBookInfo == null) {
            return;
        }
        if (photoBookInfo.source == PhotoBookManager.PhotoBookSource.FREEPRINTS) {
            imgView.setImageResource(R.drawable.freeprint_online_source_icon);
        } else if (photoBookInfo.source == PhotoBookManager.PhotoBookSource.INSTAGRAM) {
            imgView.setImageResource(R.drawable.instagram_online_source_icon);
        }
    }

    /**
     * Same fitting as the local adapter, writing coverWidth and coverHeight instead of page sizes.
     */
    private void fitCoverSize(int viewWidth, int viewHeight) {
        if (Math.abs((float) viewHeight / (float) viewWidth - LayoutConstants.ASPECT_RATIO) > 0.01f) {
            if (viewHeight / viewWidth > LayoutConstants.ASPECT_RATIO) {
                //Width is ok, resize height
                coverWidth = viewWidth;
                coverHeight = DeviceUtils.mathRound2Int(viewWidth * LayoutConstants.ASPECT_RATIO);
            } else {
                //Height is ok, resize width
                coverHeight = viewHeight;
                coverWidth = DeviceUtils.mathRound2Int(viewHeight / LayoutConstants.ASPECT_RATIO);
            }
        } else {
            coverWidth = viewWidth;
            coverHeight = viewHeight;
        }
    }

    /**
     * Removes only the first child that is a ViewGroup, the frame added on the previous bind. The
     * loop stops after one removal, so shifted indices never matter.
     */
    private void removeOverlayChild(RelativeLayout coverLayout) {
        for (int i = 0; i < coverLayout.getChildCount(); i++) {
            if (coverLayout.getChildAt(i) instanceof ViewGroup) {
                coverLayout.removeView(coverLayout.getChildAt(i));
                break;
            }
        }
    }

}
