/*
 * Draws two vertical and two horizontal lines that split the view into thirds, plus an outline
 * round its edge, in a half-transparent white stroke about one density-independent pixel wide.
 */
package com.zalrolix.wrenda.workflow.pages.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thirds grid drawn over a photo while it is moved or turned, to help line it up.
 */
public class OverlayGridView extends View {
    private static final int DIVISIONS = 3;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OverlayGridView(Context context) {
        super(context);
        init();
    }

    public OverlayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        linePaint.setColor(Color.argb(160, 255, 255, 255));
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        for (int i = 1; i < DIVISIONS; i++) {
            // Example: in a 300-pixel-wide view, i = 1 and 2 give x = 100 and 200; width is a
            // float, so the division is not truncated.
            float x = width * i / DIVISIONS;
            float y = height * i / DIVISIONS;
            canvas.drawLine(x, 0, x, height, linePaint);
            canvas.drawLine(0, y, width, y, linePaint);
        }
        // The outline stops one pixel short so its right and bottom edges fall inside the view.
        canvas.drawRect(0, 0, width - 1, height - 1, linePaint);
    }
}
