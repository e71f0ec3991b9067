/*
 * Binds the title row of one day in the month view. It shows the photo's dateTitle and, unless the
 * fragment is gone or in single-select mode, a check box that is marked when the fragment reports
 * every photo of that day selected. The fragment is asked again on each bind, so rebinding the row
 * is what brings the check box up to date after the selection changes.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.workflow.pages.selectphoto.SelectPhotoMainFragment;

import java.lang.ref.WeakReference;

/**
 * The title row of one day in the month view, with a check box that shows whether every photo of
 * that day is selected. In single-select mode the check box is hidden.
 */
public class DateTitleViewHolder extends RecyclerView.ViewHolder implements IBinderCustomViewHolder {
    private final TextView titleView;
    private final ImageView selectStatusView;
    /**
     * A weak reference, so a recycled holder does not keep the fragment alive; once it is
     * collected, get() returns null and the check box is hidden.
     */
    private final WeakReference<SelectPhotoMainFragment> parentActivity;
    protected int width;
    protected int height;

    public DateTitleViewHolder(View view, boolean isLocal, SelectPhotoMainFragment fragment) {
        super(view);
        titleView = (TextView) view.findViewById(R.id.date_title);
        selectStatusView = (ImageView) view.findViewById(R.id.date_select_status);
        parentActivity = new WeakReference<>(fragment);
    }

    public void setupImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void BinderCustomViewHolder(Object itemDataObj) {
        // Items that are not a Photo are ignored, and the row keeps whatever it showed before.
        if (!(itemDataObj instanceof Photo)) {
            return;
        }
        Photo photo = (Photo) itemDataObj;
        titleView.setText(photo.dateTitle);
        SelectPhotoMainFragment fragment = parentActivity.get();
        // With no fragment there is nothing to ask about the selection, so the row is treated like
        // single-select mode and only the title shows.
        if (fragment == null || fragment.isSingleSelectMode()) {
            selectStatusView.setVisibility(View.GONE);
            return;
        }
        selectStatusView.setVisibility(View.VISIBLE);
        if (fragment.isAllSameDateTileSelected(photo.dateTitle)) {
            selectStatusView.setImageResource(R.drawable.ic_checkbox_marked_blue);
        } else {
            selectStatusView.setImageResource(R.drawable.ic_checkbox_circle_white);
            // The tint is applied after setImageResource so that it lands on the drawable just
            // set, giving the unselected circle a gray colour.
            selectStatusView.setImageDrawable(tintDrawable(selectStatusView.getDrawable(),
                    selectStatusView.getResources().getColorStateList(R.color.clrGray)));
        }
    }

    /**
     * A tinted copy of the drawable; the drawable itself and others sharing its state keep their
     * colours.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        // mutate() comes first so the tint stays on this drawable alone; without it, other
        // drawables loaded from the same resource share its state and would turn gray as well.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }
}
