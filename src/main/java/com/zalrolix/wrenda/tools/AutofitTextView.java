/*
 * A TextView that shrinks its text size so a single line of text fits the available width, and
 * never grows the text past the size it started with. onTextChanged, onSizeChanged and onMeasure
 * each pass the current text and a width to fitTextToWidth. That method measures with a private
 * Paint copied from the view's own paint and, when the text is too wide, runs a recursive binary
 * search for a smaller size. The result is applied in pixels.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

public class AutofitTextView extends AppCompatTextView {

    private Paint paint;
    private float minTextSize;
    private float maxTextSize;
    private float precision;

    public AutofitTextView(Context context, AttributeSet attr) {
        super(context, attr);
        initDefaults();
    }

    private void initDefaults() {
        minTextSize = 8;
        // The upper bound is the text size in place when the view is built, such as one set in the
        // layout XML.
        maxTextSize = getTextSize();
        precision = 0.5f;
        paint = new Paint();
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    public float getPrecision() {
        return precision;
    }

    public void setPrecision(float precision) {
        this.precision = precision;
    }

    /**
     * Example, assuming width scales with size: maxTextSize is 40, the target width is 100 px, and
     * the text measures 160 px at size 40. The search tries 20 (80 px, fits), then 30 (120 px, too
     * wide), then 25 (100 px, exact) and returns 25.
     */
    private void fitTextToWidth(String text, int textViewWidth) {
        if (textViewWidth <= 0) return;

        int targetWidth = textViewWidth - getPaddingLeft() - getPaddingRight();
        float textSize = this.maxTextSize;
        // The typeface, style and other paint settings are copied from the view, so measurements
        // match what is drawn.
        paint.set(getPaint());
        paint.setTextSize(textSize);

        // Measure the width of the text to see if it will fit the space we have.
        float textWidth = paint.measureText(text);

        if (textWidth > targetWidth) {
            Context context = getContext();
            Resources resources = context != null ? context.getResources() : Resources.getSystem();
            textSize = binarySearchTextSize(resources, text, targetWidth, 0f, textSize);
            // Clamping to the minimum can leave text wider than the target. The minimum takes
            // priority.
            if (textSize < minTextSize) textSize = minTextSize;
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * The lower bound only rises after a size was measured narrower than the target, so returning
     * it when the range drops below precision never gives a size that is too wide, except the
     * starting 0.
     */
    private float binarySearchTextSize(Resources resources, String text, float targetWidth, float textSizeMin, float textSizeMax) {
        float textSizeNext = (textSizeMin + textSizeMax) / 2;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSizeNext, resources.getDisplayMetrics()));
        float currentTextSize = paint.measureText(text);
        if (textSizeMax - textSizeMin < precision) {
            return textSizeMin;
        } else if (currentTextSize > targetWidth) {
            return binarySearchTextSize(resources, text, targetWidth, textSizeMin, textSizeNext);
        } else if (currentTextSize < targetWidth) {
            return binarySearchTextSize(resources, text, targetWidth, textSizeNext, textSizeMax);
        } else {
            return textSizeNext;
        }
    }

    /**
     * Before layout getWidth() is 0, so fitTextToWidth returns early. onSizeChanged and onMeasure
     * refit once a width is known.
     */
    @Override
    protected void onTextChanged(final CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        String textString = text.toString();
        int textViewWidth = getWidth();

        AutofitTextView.this.fitTextToWidth(textString, textViewWidth);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int textViewWidth = w;

        // Refits only when the width changes, since height does not affect a single-line fit.
        if (w != oldw) {
            AutofitTextView.this.fitTextToWidth(AutofitTextView.this.getText().toString(), textViewWidth);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int textViewWidth = MeasureSpec.getSize(widthMeasureSpec);

        AutofitTextView.this.fitTextToWidth(AutofitTextView.this.getText().toString(), textViewWidth);

    }

}
