/*
 * Draws the edit frame around a photo slot on a canvas, plus optional grab handles on its four
 * edges, treating slot coordinates as fractions of the given width and height. The three paints
 * are created on first use and kept for later calls on the same renderer. Areas in hollowOutList
 * are clipped away with Region.Op.DIFFERENCE before drawing, and the clip is not undone here. A
 * caller that draws more on the same canvas afterwards should save and restore it around the call.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout.handles;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.RasterElement;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;

import java.util.ArrayList;

/**
 * Used to draw edit handle.
 */
public class EditHandleRenderer {
    private static final String TAG = "EditHandleRenderer";


    private Paint borderPaint;
    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * Chooses which edges get a handle; every flag is false after construction or reset.
     */
    public static class HandleFlags {
        public boolean showLeft;
        public boolean showTop;
        public boolean showRight;
        public boolean showBottom;

        public HandleFlags() {
            reset();
        }

        public void reset() {
            showLeft = false;
            showTop = false;
            showRight = false;
            showBottom = false;
        }
    }

    /**
     * Same as the full overload, with no areas clipped out.
     */
    public void draw(Canvas canvas, WDPage page, PhotoSlot adjustSlot, int width, int height, HandleFlags param) {
        draw(canvas, page, adjustSlot, width, height, param, null);
    }

    public void draw(Canvas canvas, WDPage page, PhotoSlot adjustSlot, int width, int height, HandleFlags param, ArrayList<RasterElement> hollowOutList) {
        // Nothing is drawn for a missing slot or a non-positive size.
        if (adjustSlot == null) {
            AppLogger.e(TAG, "draw--->slot==null!");
            return;
        }

        if (width <= 0 || height <= 0) {
            AppLogger.e(TAG, "draw--->width<=0 || height<=0!");
            return;
        }

        // A null param is only logged: the frame is still drawn, and the handle checks below skip
        // all four handles.
        if (param == null) {
            AppLogger.e(TAG, "draw--->param==null!");
        }


        // An exception ends the clipping loop, leaving later areas unclipped, but the frame and
        // handles are still drawn.
        try {
            if (hollowOutList != null) {
                for (RasterElement hollowOut : hollowOutList) {
                    canvas.clipRect(hollowOut.left * width, hollowOut.top * height, (hollowOut.left + hollowOut.width) * width, (hollowOut.top + hollowOut.height) * height, Region.Op.DIFFERENCE);
                }
            }
        } catch (Exception ex) {
            // ignore this error to prevent crash.
            ex.printStackTrace();
        }

        // On front and rear covers, a slot reaching past 0.99 of the page's width or height has
        // its frame shortened by 1 dp on that side. For example, left 0.5 plus width 0.5 gives
        // 1.0, so offsetX becomes 1 dp in pixels.
        int offsetX = 0;
        int offsetY = 0;
        if (page != null) {
            WDPage.PageType pageType = page.getPageType();
            if ((pageType == WDPage.PageType.CoverFront || pageType == WDPage.PageType.CoverRear)
                    && adjustSlot != null) {
                if (Float.compare(adjustSlot.left + adjustSlot.width, 0.99f) > 0) {
                    offsetX = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
                }
                if (Float.compare(adjustSlot.top + adjustSlot.height, 0.99f) > 0) {
                    offsetY = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1);
                }
            }
        }


        // The frame's left and top are the slot's edges plus 1 px, and its width and height are
        // the slot's size minus 2 px and any cover offset. With width 1000, slot left 0.1 and slot
        // width 0.5, the slot spans x 100 to 600 and the frame spans 101 to 599.
        final float right = adjustSlot.left * width - 3 + 4;
        final float top = adjustSlot.top * height - 3 + 4;
        final float bottom = adjustSlot.height * height + 6 - 8 - offsetY;
        final float _right = adjustSlot.width * width + 6 - 8 - offsetX;

        // The 6 px stroke is centred on the frame's path, so it extends 3 px to each side of it.
        if (borderPaint == null) {
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.pageview_edit_handle_color));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(6f);
        }
        canvas.drawRect(right, top, right + _right, top + bottom, borderPaint);

        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.pageview_edit_handle_color));
        }


        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.pageview_edit_handle_color_border));
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(0.5f);
        }

        // Each handle is an 18 px thick bar centred on the slot's raw edge, ignoring the cover
        // offsets, and spanning the middle half of that edge. For example, with height 1000, slot
        // top 0.2 and slot height 0.4, the left handle runs from y 300 to 500. It is filled, then
        // outlined with the thin border paint, with corner radius 6.
        if (param != null && param.showLeft) {
            RectF r0 = new RectF(adjustSlot.left * width - 9 - 0, adjustSlot.top * height + adjustSlot.height * height / 4, adjustSlot.left * width + 9 - 0, adjustSlot.top * height + adjustSlot.height * height * 3 / 4);
            canvas.drawRoundRect(r0, 6, 6, fillPaint);
            canvas.drawRoundRect(r0, 6, 6, strokePaint);
        }

        if (param != null && param.showTop) {
            RectF r1 = new RectF(adjustSlot.left * width + adjustSlot.width * width / 4, adjustSlot.top * height - 9 - 0, adjustSlot.left * width + adjustSlot.width * width * 3 / 4, adjustSlot.top * height + 9 - 0);
            canvas.drawRoundRect(r1, 6, 6, fillPaint);
            canvas.drawRoundRect(r1, 6, 6, strokePaint);
        }

        if (param != null && param.showRight) {
            RectF r2 = new RectF(adjustSlot.left * width + adjustSlot.width * width - 9 + 0, adjustSlot.top * height + adjustSlot.height * height / 4, adjustSlot.left * width + adjustSlot.width * width + 9 + 0, adjustSlot.top * height + adjustSlot.height * height * 3 / 4);
            canvas.drawRoundRect(r2, 6, 6, fillPaint);
            canvas.drawRoundRect(r2, 6, 6, strokePaint);
        }

        if (param != null && param.showBottom) {
            RectF r3 = new RectF(adjustSlot.left * width + adjustSlot.width * width / 4, adjustSlot.top * height + adjustSlot.height * height - 9 + 0, adjustSlot.left * width + adjustSlot.width * width * 3 / 4, adjustSlot.top * height + adjustSlot.height * height + 9 + 0);
            canvas.drawRoundRect(r3, 6, 6, fillPaint);
            canvas.drawRoundRect(r3, 6, 6, strokePaint);
        }
    }
}
