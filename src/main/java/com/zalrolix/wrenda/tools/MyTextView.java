/*
 * A caption view that draws its own text string with a private TextPaint in onDraw, instead of
 * relying on TextView's text layout. Setters store font, size, colour, alignment flags and
 * ellipsizing and then invalidate the view. prepareText turns the alignment flags into a baseline
 * point inside the padded content area set in onLayout. contentSizeToFit works out a
 * verticalOffset, based on font, that onDraw subtracts from that baseline. The text kept here is
 * separate from TextView's own text.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zalrolix.wrenda.mode.CaptionFont;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.view.WDPageView;

/**
 * Because the paint uses Paint.Align.CENTER, textX is the horizontal centre of the drawn string.
 * That is why left and right alignment add or subtract half the text width.
 */
public class MyTextView extends AppCompatTextView {
    private String text;

    private float textSize;

    private int textAlign;

    private int textColor;

    private Typeface typeface;

    private int contentWidth;

    private int contentHeight;

    private float verticalOffset;

    private TextUtils.TruncateAt ellipsizeAt;

    private float tracking = 0.0f;

    private float textY;

    private float textX;

    private TextPaint textPaint;

    private Paint highlightPaint;

    private Paint.FontMetrics fontMetrics;

    private float textOffsetLeft;

    private Context context;

    private CaptionSlot captionSlot;


    public MyTextView(Context context) {
        super(context);
        this.context = context;
        initPaints();

    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    private void initPaints() {
        setIncludeFontPadding(false);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // 0x1100 combines the horizontal-centre flag 0x1000 with the vertical-centre flag 0x100.
        textAlign = 0x1100; // centered horizontally and vertically
        textColor = Color.BLACK;

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(Color.RED);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The content area is set before super.onLayout, so the next draw uses the new size minus
        // captionPadding on each side.
        contentWidth = (int) (getWidth() - WDPageView.captionPadding * 2);
        contentHeight = (int) (getHeight() - WDPageView.captionPadding * 2);

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        applyLetterSpacing();
        String fullText = text;
        prepareText();
        // The string is placed inside the padding and moved right by textOffsetLeft.
        // verticalOffset moves it up when positive and down when negative.
        canvas.drawText(text, textX + WDPageView.captionPadding + textOffsetLeft, textY - verticalOffset + WDPageView.captionPadding, textPaint);
        // Puts back the full string, because prepareText may have swapped in an ellipsized copy.
        text = fullText;
        super.onDraw(canvas);
    }

    private void applyLetterSpacing() {
        if (textPaint != null) {
            // Letter spacing exists only on API 21 and later. Older devices get an X scale of 1,
            // so tracking has no effect there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                textPaint.setTextScaleX(1.0f);

            } else {
                textPaint.setLetterSpacing(tracking);
            }
        }
    }

    private void prepareText() {
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);

        fontMetrics = textPaint.getFontMetrics();

        if (ellipsizeAt != null) {
            // The ellipsized string replaces the stored text for this draw only; onDraw restores
            // the full text afterwards.
            text = TextUtils.ellipsize(text, textPaint, (int) (contentWidth - textOffsetLeft), ellipsizeAt).toString();
        }
        float textWidth = textPaint.measureText(text);
        // Baseline that centres the text vertically. With contentHeight 100, ascent -40 and
        // descent 10, this gives 50 - 10 + 25 = 65, so the text spans 25 to 75.
        float reference = contentHeight / 2 - fontMetrics.descent + (fontMetrics.descent - fontMetrics.ascent) / 2;

        // alignment flags: 0x1 left, 0x10 right, 0x1000 horizontal center,
        // 0x100 vertical center, 0x10000 top, 0x100000 bottom
        switch (textAlign) {
            // An alignment value not matched by any case leaves textX and textY as they were after
            // the previous draw.
            case 0x101:
                textX = textWidth / 2;
                textY = reference;
                break;
            case 0x110:
                textX = contentWidth - textWidth / 2;
                textY = reference;
                break;
            case 0x1100:
                textX = contentWidth / 2.0f;
                textY = reference;
                break;
            case 0x10001:
                textX = textWidth / 2;
                // A baseline at minus the ascent puts the top of the tallest glyphs at the top
                // edge of the content area.
                textY = -fontMetrics.ascent;
                break;
            case 0x10010:
                textX = contentWidth - textWidth / 2;
                textY = -fontMetrics.ascent;
                break;
            case 0x11000:
                textX = contentWidth / 2;
                textY = -fontMetrics.ascent;
                break;
            case 0x100001:
                textX = textWidth / 2;
                // Taking off the font's bottom metric keeps descenders inside the content area.
                textY = contentHeight - fontMetrics.bottom;
                break;
            case 0x100010:
                textX = contentWidth - textWidth / 2;
                textY = contentHeight - fontMetrics.bottom;
                break;
            case 0x101000:
                textX = contentWidth / 2;
                textY = contentHeight - fontMetrics.bottom;
                break;
        }
    }

    public void setText(String text) {
        this.text = text;

        invalidate();
    }


    public String getText() {
        return text;
    }

    /**
     * TextView converts the unit. The pixel result is read back into textSize, which is what
     * onDraw uses.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        textSize = super.getTextSize();
        invalidate();
    }

    /**
     * Unlike TextView's version, this stores the value as pixels with no unit conversion and does
     * not update TextView's own size.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;

        invalidate();
    }

    @Override
    public float getTextSize() {
        return textSize;
    }

    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;

        invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;

        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;

        invalidate();
    }

    public void setEllipsize(TextUtils.TruncateAt ellipsizeAt) {
        this.ellipsizeAt = ellipsizeAt;

        invalidate();
    }

    /**
     * Neither this setter nor setTracking invalidates the view, so the change appears on the next
     * redraw.
     */
    public void setTextOffset_Left(int offsetLeft) {
        textOffsetLeft = offsetLeft;
    }

    public void setTopOffset(float topOffset) {
    }

    public void setTracking(float tracking) {
        this.tracking = tracking;
    }

    /**
     * Must run after the size, typeface and content size are set, because it measures with them.
     * The verticalOffset it computes applies only to later draws.
     */
    public void contentSizeToFit(float offsetRatio, CaptionFont captionFont, boolean isfromDetailActivity) {
        // Re-apply font paint and text tracking
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        applyLetterSpacing();

        fontMetrics = textPaint.getFontMetrics();
        final float textHeight = fontMetrics.descent - fontMetrics.ascent;
        final float availableHeight = contentHeight - textHeight;

        if (availableHeight < 0) {
            verticalOffset = 0;
        }

        // clamp to zero if the text is taller than the view
        float freeSpace = availableHeight > 0 ? availableHeight : 0;

        // Top-aligned text is raised by the unused part of its line height. With textHeight 50 and
        // offsetRatio 0.8, most fonts get verticalOffset 0.2 × 50 = 10 px. Certain fonts scale the
        // ratio or use half of that amount.
        if ((textAlign & 0x10000) > 0) {
            if (captionFont.getFont_export_name().equalsIgnoreCase("Playfair") || captionFont.getFont_export_name().equalsIgnoreCase("Playfair Bold"))
                offsetRatio *= 1.08f;
            float emptyRatio = 1.0f - offsetRatio;
            // This is computed before the lowercase adjustment below, so that adjustment only
            // changes the halved formula.
            float textTailRatio = emptyRatio * textHeight;

            if (!TextUtils.isEmpty(text) && text.toLowerCase().equals(text) && captionFont.getFont_export_name().equalsIgnoreCase("Alegreya Sans"))
                offsetRatio *= 0.75;

            if (captionFont.getFont_export_name().equalsIgnoreCase("Alegreya Sans") || captionFont.getFont_export_name().equalsIgnoreCase("Hind"))
                verticalOffset = (float) (textHeight * (1.0f - offsetRatio) / 2.0f);
            else
                verticalOffset = textTailRatio;

        } else {
            // A negative offset moves the text down by half the free height. With contentHeight
            // 100 and textHeight 60, the text moves 20 px lower.
            verticalOffset = -freeSpace / 2.0f; //这是要调整空白部分
        }
        if (isfromDetailActivity) {
            verticalOffset += 1.0f;
        }

        // For top-aligned text, a non-zero offset on the caption slot takes priority over the
        // font's own offset. Either one is scaled by the text size.
        if ((textAlign & 0x10000) > 0) {
            if (captionSlot != null && Float.compare(captionSlot.textTopOffset, 0.0f) != 0) {
                verticalOffset += textSize * captionSlot.textTopOffset;
            } else if (Float.compare(captionFont.getTexttopoffset(), 0.0f) != 0) {
                verticalOffset += textSize * captionFont.getTexttopoffset();
            }
        }
        invalidate();

    }

    public CaptionSlot getCaptionSlot() {
        return captionSlot;
    }

    public void setCaptionSlot(CaptionSlot captionSlot) {
        this.captionSlot = captionSlot;
    }
}
