/*
 * Positions a bitmap with a hand-built matrix. The bitmap is scaled to fit both the view width and
 * the height left under the toolbar, the status bar and a 50dp band, then centered horizontally
 * and shifted up by a title margin. Layout dimensions come in three sets, for tablet, tall phone
 * and other devices. They are converted to bitmap pixels through the ratio of a background-width
 * dimension to the bitmap width. The matrix is rebuilt each time a bitmap is set and whenever the
 * view size changes.
 */
package com.alnoro.freeprints.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

public class FitXBottomView extends AppCompatImageView
{
    private int cachedOrientation = -1;

    public FitXBottomView(Context context)
    {
        super(context);
    }

    public FitXBottomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FitXBottomView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        resetMatrix();
    }

    private void resetMatrix() {
        int viewWidth = this.getWidth();
        int viewHeight = this.getHeight();
        // The drawable must be a BitmapDrawable; setImageBitmap provides one, and onSizeChanged
        // checks the type before calling.
        Bitmap bmp = ((BitmapDrawable)getDrawable()).getBitmap();
        boolean isPad = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4;
        boolean isTall720x1280 = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2;

        int widthID = R.dimen.tutorial_bg_width;
        if (isPad)
            widthID = R.dimen.tutorial_bg_width_pad;
        else if (isTall720x1280)
            widthID = R.dimen.tutorial_bg_width_s8;

        float bgWidth = this.getResources().getDimension(widthID);

        if (bmp != null) {
            int toolbar_height = this.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
            int themetop = WrendaCommonUtils.dipToPixels(50);
            int statusHeight = DeviceUtils.getStatusHeight(getContext());

            // fixScale converts bitmap pixels to layout pixels. Example: a 360-pixel background
            // width and a 1080-pixel bitmap give 1/3, so a 500-pixel content height becomes 1500
            // bitmap pixels.
            float fixScale = bgWidth / bmp.getWidth();
            int contentHeightID = R.dimen.tutorial_content_height;

            if (isPad) {
                contentHeightID = R.dimen.tutorial_content_height_pad;
            } else if (isTall720x1280) {
                contentHeightID = R.dimen.tutorial_content_height_s8;
            }

            float contentHeight = this.getResources().getDimension(contentHeightID) / fixScale;
            float scale1 = (float) viewWidth / bmp.getWidth();
            float scale2 = (viewHeight - toolbar_height - themetop - statusHeight) / contentHeight;

            // The smaller scale wins, so the bitmap fits the width and its content height fits the
            // free space; 720 / 1080 = 0.667 against 1200 / 1500 = 0.8 gives 0.667.
            float scale = Math.min(scale1, scale2);

            bmp.getHeight();
            float range;

            int titleTopID = R.dimen.tutorial_title_top_margin;

            if (isPad) {
                titleTopID = R.dimen.tutorial_title_top_margin_pad;
            } else if (isTall720x1280) {
                titleTopID = R.dimen.tutorial_title_top_margin_s8;
            }
            // The title margin is converted to bitmap pixels and then to view pixels, and the
            // image is moved up by that amount less the bar height; example, 100 * 0.667 * 3 = 200
            // with 150 pixels of bars gives -50. From Lollipop on, the status bar counts as well
            // as the toolbar.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                range = -(this.getResources().getDimensionPixelSize(titleTopID) * scale / fixScale - (toolbar_height + statusHeight));
            } else {
                range = -(this.getResources().getDimensionPixelSize(titleTopID) * scale / fixScale - toolbar_height);
            }

            // Centers horizontally; this is zero when the width scale was chosen.
            float offsetX = (viewWidth - (bmp.getWidth() * scale)) / 2;
            Matrix m = new Matrix();
            m.postScale(scale, scale);
            AppLogger.debug("FitXBottomView", "resetMatrix: scroll Y = " + range);
            m.postTranslate(offsetX, range);
            this.setScaleType(ScaleType.MATRIX);
            this.setImageMatrix(m);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real size change triggers a rebuild, which also replaces a matrix computed before
        // layout, while width and height were still zero.
        if (oldw != w || oldh != h){
            if (this.getDrawable() != null &&this.getDrawable() instanceof BitmapDrawable) {
                resetMatrix();
            }
        }
    }
}
