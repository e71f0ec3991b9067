/*
 * Adds an icon loaded through Universal Image Loader to the colour button. Until the bitmap
 * arrives, the inherited light-grey circle is drawn; after that, the icon is scaled to cover the
 * circle and clipped to it by a BitmapShader. In the code shown, setBtnStatus is the only trigger
 * for the load, so the icon appears only after it has been called.
 */
package com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * A round button showing an icon image (of a pattern or a theme), loaded when it is first shown.
 */
abstract class WDCircleImageButton extends WDCircleColorButton {
    private final String iconUri;
    private Bitmap icon;
    private boolean loading = false;

    WDCircleImageButton(Context context, String iconUri) {
        super(context, 0xffdddddd);
        this.iconUri = iconUri;
    }

    /**
     * Loads the icon if it is not there yet and redraws the selection.
     */
    public void setBtnStatus() {
        // A load in progress or an icon already loaded blocks a second request; a failure clears
        // loading, so a later call tries again.
        if (icon == null && !loading && !TextUtils.isEmpty(iconUri)) {
            loading = true;
            ImageLoader.getInstance().loadImage(iconUri, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    icon = loadedImage;
                    loading = false;
                    invalidate();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    loading = false;
                }
            });
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (icon == null) {
            super.onDraw(canvas);
            return;
        }
        float radius = getRadius();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        BitmapShader shader = new BitmapShader(icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The shorter side is made to match the diameter, so the icon covers the whole circle:
        // with radius 16 and a 64x48 icon, scale = 32/48 ≈ 0.667, which gives 42.7x32 px, with the
        // left and right edges cropped.
        float scale = 2 * radius / Math.min(icon.getWidth(), icon.getHeight());
        matrix.setScale(scale, scale);
        // This centres the scaled bitmap on the circle's centre.
        matrix.postTranslate(cx - icon.getWidth() * scale / 2f, cy - icon.getHeight() * scale / 2f);
        shader.setLocalMatrix(matrix);
        fillPaint.setShader(shader);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        // The shader is cleared because the inherited onDraw fills with this same paint, and a
        // shader left on it would draw over the plain colour.
        fillPaint.setShader(null);
        drawSelection(canvas);
    }
}
