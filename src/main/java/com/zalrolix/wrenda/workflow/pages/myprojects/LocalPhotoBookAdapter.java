/*
 * Binds a list of photo-book entries to rows that show a rendered front cover, the book name, its
 * page count and edit-mode controls. getView reuses rows through ViewHolder tags, loads each
 * PhotoBook from PhotoBookManager, strips deleted layouts and saves it, then builds or reuses a
 * cover view. Loaded books, page views and cover views sit in soft-reference caches keyed by list
 * position, which both refresh methods clear together with the list. Cover sizes come from
 * updateLayoutSize, which the constructor and both refresh methods run before any cover is built.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalPhotoBookAdapter extends BaseBookAdapter {
    private static final String TAG = "LocalPhotoBookAdapter";

    /**
     * Holds the row's subviews, found once at inflation, plus the bound book info and loaded
     * PhotoBook. It is stored as the row tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView nameView = null;
        public TextView timestampView = null;

        public LinearLayout coverLayout = null;
        public LinearLayout itemCoverLayout = null;
        public ImageView grayCoverView = null;

        public ImageView arrowView = null;
        public AppCompatCheckBox checkBox = null;
        public PhotoBookManager.PhotoBookInfo bookItem = null;
        public PhotoBook photoBook = null;
        public TextView renameView = null;
    }

    Context context;
    List<PhotoBookManager.PhotoBookInfo> bookList = new ArrayList<>();

    /**
     * Soft references let the system reclaim books and views under memory pressure, so getView
     * checks both the entry and its referent and rebuilds when either is missing. Keys are
     * positions, so entries are valid only for the current bookList.
     */
    SparseArray<SoftReference<PhotoBook>> bookCache = new SparseArray<>();
    SparseArray<SoftReference<WDPageView>> pageViewCache = new SparseArray<>();
    SparseArray<SoftReference<ViewGroup>> coverViewCache = new SparseArray<>();

    String bookMode = "InProgress";

    /**
     * Set by fitPageSize from the cover size; pages are fitted inside a coverSize minus 10 pixel
     * square.
     */
    private int pageWidth;
    private int pageHeight;
    private int coverSize = 0;
    private int coverMargin = 0;

    /**
     * Chooses whether rows show the arrow or the checkbox and rename button.
     */
    private BaseBookAdapter.EditMode editMode = BaseBookAdapter.EditMode.NO_EDIT_MODE;

    private View.OnClickListener clickListener;


    /**
     * Sizes are computed here so getView can build covers even before any refresh call.
     */
    public LocalPhotoBookAdapter(Context context, int selected, View.OnClickListener listener) {
        super(context, R.layout.item_photo_book);
        this.context = context;
        this.clickListener = listener;
        updateLayoutSize();
    }

    @Override
    public void refresh(List<PhotoBookManager.PhotoBookInfo> photoBookInfos) {
        // Sizes are recomputed, the list swapped and, as in refresh(), the caches cleared.
        updateLayoutSize();
        bookList = photoBookInfos;
        pageViewCache.clear();
        bookCache.clear();
        coverViewCache.clear();
    }

    @Override
    public void setEditMode(BaseBookAdapter.EditMode editMode) {
        this.editMode = editMode;
        // Entering INITIALIZED_EDIT_MODE resets every isLocked flag so the checkbox selection
        // starts empty. No notifyDataSetChanged is called here, so visible rows change only when
        // the list is redrawn.
        if (this.editMode == BaseBookAdapter.EditMode.INITIALIZED_EDIT_MODE) {
            clearAlldeleteChecked();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (bookList == null) ? 0 : bookList.size();
    }

    @Override
    public void refresh() {
        updateLayoutSize();
        // Reloads the full list from PhotoBookManager. The caches are cleared because positions
        // may now map to different books.
        bookList = PhotoBookManager.getInstance().allPhotoBooks();
        pageViewCache.clear();
        bookCache.clear();
        coverViewCache.clear();
    }

    @Override
    public PhotoBookManager.PhotoBookInfo getItem(int position) {
        return (bookList == null) ? null : bookList.get(position);
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // getCount guards a null list, so getView is only reached with a valid position.
        PhotoBookManager.PhotoBookInfo bookItem = bookList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_photo_book, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.book_name);
            holder.timestampView = (TextView) convertView.findViewById(R.id.book_timestamp);
            holder.itemCoverLayout = (LinearLayout) convertView.findViewById(R.id.item_cover);
            holder.coverLayout = (LinearLayout) convertView.findViewById(R.id.bookcover);
            holder.grayCoverView = (ImageView) convertView.findViewById(R.id.bookcover_gray);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.image_arrow);
            holder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.book_check);
            holder.renameView = (TextView) convertView.findViewById(R.id.book_rename);
            // Alpha 90 of 255 makes the gray selection overlay translucent; it is set once, when
            // the row is first inflated.
            holder.grayCoverView.getBackground().setAlpha(90);
            // Cache the holder
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only the row at selectedPosition shows the gray overlay; every other row hides it.
        if (position == selectedPosition) {
            holder.grayCoverView.setVisibility(View.VISIBLE);
        } else {
            holder.grayCoverView.setVisibility(View.GONE);
        }
        // Both edit modes show the checkbox and rename button; any other mode shows only the
        // arrow.
        if (editMode == EditMode.INITIALIZED_EDIT_MODE) {
            holder.arrowView.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.renameView.setVisibility(View.VISIBLE);
        } else if (editMode == EditMode.EDIT_MODE) {
            holder.arrowView.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.renameView.setVisibility(View.VISIBLE);
        } else {
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.GONE);
            holder.renameView.setVisibility(View.GONE);
        }
        // The checkbox mirrors isLocked, the flag clearAlldeleteChecked resets.
        holder.checkBox.setChecked(bookItem.isLocked);
        holder.bookItem = bookItem;

        // Cache hit: the PhotoBook is reused, but deleted layouts are still stripped and the book
        // saved on every bind.
        if (bookCache.get(position) != null && bookCache.get(position).get() != null) {
            holder.photoBook = bookCache.get(position).get();
            removeDeletedLayoutsAndSave(holder.photoBook);
            if (coverViewCache.get(position) != null && coverViewCache.get(position).get() != null) {
                // A view can have only one parent, and the cached cover may still be attached to
                // another recycled row. Its old parent is emptied first, since adding a view that
                // already has a parent throws IllegalStateException.
                if (coverViewCache.get(position).get().getParent() != null) {
                    ((ViewGroup) coverViewCache.get(position).get().getParent()).removeAllViews();
                }
                holder.coverLayout.removeAllViews();
                holder.coverLayout.addView(coverViewCache.get(position).get());
            } else {
                attachCoverView(bookItem, holder.coverLayout, holder.photoBook, position);
            }
        } else {
            // Cache miss: getPhotoBook may return null. A null result is still cached, but its
            // referent fails the get() check on the next bind, so the load is tried again.
            holder.photoBook = PhotoBookManager.getInstance().getPhotoBook(bookItem.uuid);
            if (holder.photoBook != null) {
                removeDeletedLayoutsAndSave(holder.photoBook);
            }
            bookCache.put(position, new SoftReference<>(holder.photoBook));
            // The cover is built only when the book loaded.
            if (holder.coverLayout != null && holder.photoBook != null) {
                attachCoverView(bookItem, holder.coverLayout, holder.photoBook, position);
            }
        }

        if (holder.nameView != null) {
            holder.nameView.setText(bookItem.name);
        }


        // The timestamp view holds the page count. It is blanked first so a recycled row never
        // shows the previous book's count, and it stays blank when the count is 0. For 12 pages it
        // reads "12 " followed by the TXT_PAGES string.
        if (holder.timestampView != null && holder.photoBook != null && bookItem != null) {
            holder.timestampView.setText("");
            try {
                final int count = holder.photoBook.getInternalPageCount();
                if (count > 0) {
                    holder.timestampView.setText(String.format(Locale.getDefault(),
                            "%d %s", count, PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_PAGES)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (holder.itemCoverLayout != null) {
            // Raises the cover container above its siblings in the row's drawing order.
            holder.itemCoverLayout.bringToFront();
        }
        if (bookItem != null) {
            // A new listener is set on each bind so it captures the current bookItem. The book is
            // loaded again to pass its dimension version. The result comes back with
            // REQUEST_CODE_RENAME, and the cast requires context to be an Activity.
            holder.renameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    intent = new Intent(context, WDMyProjectsRenameActivity.class);
                    // 设置参数
                    Bundle b = new Bundle();
                    PhotoBook book = PhotoBookManager.getInstance().loadCurrentPhotoBook(bookItem.uuid);
                    b.putString("BookUID", bookItem.uuid);
                    b.putString("BookVersion", bookItem.rowId);
                    b.putString("BookDimensionVersion", book.getDimensionVersion());
                    b.putString("BookMode", "InProgress");
                    b.putString("BookName", bookItem.name);
                    intent.putExtras(b);
                    // 设置一个category
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    ((Activity) context).startActivityForResult(intent, WDMyProjectsRenameActivity.REQUEST_CODE_RENAME);
                }
            });
        }
        // Runs last so the PhotoBook's own name, when non-empty, replaces the list name set above.
        setBookTitle(holder);
        return convertView;
    }

    /**
     * Asks the book for pages whose layouts were deleted and removes those layouts from each page.
     * doSave is called on every call, even when nothing was removed.
     */
    private void removeDeletedLayoutsAndSave(PhotoBook book) {
        ArrayList<WDPage> pageList = book.checkIfLayoutsDeleted(true);
        if (pageList != null && pageList.size() > 0) {
            for (WDPage page : pageList) {
                if (page != null) {
                    page.removeDeletedLayout();
                }
            }
        }
        book.doSave();
    }

    @Override
    public void clearAlldeleteChecked() {
        // Only the flags change; rows show the cleared state only after they are redrawn.
        for (PhotoBookManager.PhotoBookInfo bookInfo : bookList) {
            bookInfo.isLocked = false;
        }
    }


    /**
     * coverSize is a third of the shorter screen side. For example, 1080x1920 gives 360, so pages
     * are fitted inside 350x350. coverMargin is 10dp in pixels, which is 30 at density 3.
     */
    private void updateLayoutSize() {
        DisplayMetrics m = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics();
        int screenWidth = m.widthPixels;
        int screenHeight = m.heightPixels;
        coverSize = Math.min(screenWidth, screenHeight) / 3;
        fitPageSize(coverSize - 10, coverSize - 10);
        coverMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, m);

    }

    /**
     * When the view ratio is within 0.01 of ASPECT_RATIO, the view size is used as is. Otherwise
     * one side is kept and the other is derived: height as width times the ratio, or width as
     * height divided by the ratio.
     */
    private void fitPageSize(int viewWidth, int viewHeight) {
        if (Math.abs((float) viewHeight / (float) viewWidth - LayoutConstants.ASPECT_RATIO) > 0.01f) {
            if (viewHeight / viewWidth > LayoutConstants.ASPECT_RATIO) {
                //Width is ok, resize height
                pageWidth = viewWidth;
                pageHeight = DeviceUtils.mathRound2Int(viewWidth * LayoutConstants.ASPECT_RATIO);
            } else {
                //Height is ok, resize width
                pageHeight = viewHeight;
                pageWidth = DeviceUtils.mathRound2Int(viewHeight / LayoutConstants.ASPECT_RATIO);
            }
        } else {
            pageWidth = viewWidth;
            pageHeight = viewHeight;
        }
    }

    /**
     * Renders the book's front cover into a WDPageView of coverSize minus 10. The view's own touch
     * handling is turned off, and clicks go to the adapter's listener, tagged with bookItem so the
     * listener can tell which book was tapped. A rear background image is layered behind the page
     * in a frame, offset by rear margins.
     */
    private void attachCoverView(PhotoBookManager.PhotoBookInfo bookItem, LinearLayout layout, PhotoBook book, int position) {
        layout.removeAllViews();
        WDPage cover = book.getPageCoverFront();
        View pageView = cover.getPageView(context, coverSize - 10, coverSize - 10, null);
        pageView.setClickable(true);
        pageView.setLongClickable(true);
        pageView.setEnabled(true);
        WDPageView wdPageView = (WDPageView) pageView;
        wdPageView.setTag(bookItem);
        wdPageView.setOnClickListener(clickListener);
        wdPageView.enableTouch(false);
        wdPageView.removeOnClickSupport();
        wdPageView.enableShowAdd(false);
        wdPageView.refresh();
        // Called before the background drawable is chosen below, with the same size and the book's
        // dimension version.
        DimensionHelper.getInstance().updateBGValue(coverSize - 10, book.getDimensionVersion());
        InterceptorEventFrameLayout itemCoverLayout = new InterceptorEventFrameLayout(getContext());
        int rearLeftOffset;
        int rearTopOffset;
        // For non-default dimensions, the page height follows the print aspect ratio, the rear
        // uses the pixel constants unscaled, and the background is shifted down 2dp.
        if (!DimensionHelper.getInstance().isDefaultDimensionVersion(book.getDimensionVersion())) {
            float pageCoverRatio = getPageAspectRatio(book.getDimensionVersion());
            int rearWidth = coverSize - 10 + ArrangePageAdapter.REAR_WIDTH_EXTRA + ArrangePageAdapter.REAR_RIGHT_OFFSET;
            // Rear height is the page height plus top offset and bottom gap, minus the 2dp
            // downward shift applied to the background.
            int rearHeight = (int) ((coverSize - 10) * pageCoverRatio + ArrangePageAdapter.REAR_TOP_OFFSET + ArrangePageAdapter.REAR_BOTTOM_GAP - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));
            rearLeftOffset = ArrangePageAdapter.REAR_WIDTH_EXTRA;
            rearTopOffset = ArrangePageAdapter.REAR_TOP_OFFSET;
            ImageView bg = new ImageView(context);
            bg.setId(R.id.bg_cover);
            int resId = DimensionHelper.getInstance().getDrawableID(context, "page_cover_front_bg", coverSize - 10);
            bg.setImageResource(resId);
            bg.setScaleType(ImageView.ScaleType.FIT_XY);
            bg.setClickable(true);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(rearWidth, rearHeight);
            p.gravity = Gravity.TOP | Gravity.LEFT;
            //使背景图往下移点
            p.topMargin += DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2);
            bg.setLayoutParams(p);
            itemCoverLayout.addView(bg);

            FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(wdPageView.getPageWidth(), (int) (wdPageView.getPageWidth() * pageCoverRatio));
            pp.gravity = Gravity.TOP | Gravity.LEFT;
            pp.leftMargin = rearLeftOffset;
            pp.topMargin = rearTopOffset;
            itemCoverLayout.addView(pageView, pp);
        } else {
            // Maps the spread constants to screen pixels. With a 350-pixel cover, the rear width
            // is SPREAD_WIDTH times 350 divided by SPREAD_INNER_WIDTH, truncated to an int, and
            // the offsets are scaled the same way.
            float scaleRatio = (float) (coverSize - 10) / ArrangePageAdapter.SPREAD_INNER_WIDTH;
            int rearWidth = (int) (ArrangePageAdapter.SPREAD_WIDTH * scaleRatio);
            int rearHeight = (int) (ArrangePageAdapter.SPREAD_HEIGHT * scaleRatio);
            rearLeftOffset = (int) (ArrangePageAdapter.REAR_WIDTH_EXTRA * scaleRatio);
            rearTopOffset = (int) (ArrangePageAdapter.REAR_TOP_OFFSET * scaleRatio);
            ImageView bg = new ImageView(context);
            bg.setId(R.id.bg_cover);
            bg.setImageResource(R.drawable.page_cover_front_bg);
            bg.setClickable(true);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(rearWidth, rearHeight);
            p.gravity = Gravity.TOP | Gravity.LEFT;
            bg.setLayoutParams(p);
            itemCoverLayout.addView(bg);

            FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(wdPageView.getPageWidth(), wdPageView.getPageHeight());
            pp.gravity = Gravity.TOP | Gravity.LEFT;
            pp.leftMargin = rearLeftOffset;
            pp.topMargin = rearTopOffset;
            itemCoverLayout.addView(pageView, pp);
        }
        // The row's gray overlay is resized and moved to match the page's position plus
        // coverMargin, so the selection tint covers the page rather than the rear background.
        ViewGroup v = (ViewGroup) layout.getParent();
        if (v.findViewById(R.id.bookcover_gray) != null) {
            RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(wdPageView.getPageWidth(), wdPageView.getPageHeight());
            pp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            pp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            pp.setMargins(rearLeftOffset + coverMargin, rearTopOffset, 0, 0);
            v.findViewById(R.id.bookcover_gray).setLayoutParams(pp);
        }
        layout.addView(itemCoverLayout);
        // Both the page view and its wrapper are cached so the next bind of this position reuses
        // them instead of rendering again.
        pageViewCache.put(position, new SoftReference<>(wdPageView));
        coverViewCache.put(position, new SoftReference<>(itemCoverLayout));
    }

    /**
     * Uses the print page proportions of the book's dimension version, falling back to the latest
     * dimension when that version is unknown.
     */
    private float getPageAspectRatio(String dimensionVersion) {
        DimensionHelper.DimensionModel dm = DimensionHelper.getInstance().getDimension(dimensionVersion);
        if (dm == null) {
            dm = DimensionHelper.getInstance().getLatestDimension();
        }
        return dm.printPageHeight / dm.printPageWidth;
    }

    /**
     * Any exception while reading the name is printed and leaves the list name in place.
     */
    private void setBookTitle(ViewHolder holder) {
        if (holder != null) {
            String bookTitle = null;
            try {
                if (PhotoBookManager.getInstance() != null && holder.photoBook != null && !TextUtils.isEmpty(holder.photoBook.getName())) {
                    bookTitle = holder.photoBook.getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bookTitle != null && !bookTitle.isEmpty()) {
                holder.nameView.setText(bookTitle);
            }
        }
    }

}
