/*
 * Fits a caption's text into its slot on a photo-book page. A caller fills the public fields
 * first. run() derives a maximum line height from the slot and the caption font, searches for a
 * font size between a maximum and a minimum, and cuts characters from the end of textContent until
 * its measured width fits. getSocialFontParam derives a font size and line metrics from the same
 * inputs without cutting any text. Both measure through getFontHeight and getFontWidth and both
 * widen textBox, so an instance carries state from one call to the next; the static helpers wrap
 * text with DynamicLayout, build paints and cache a screen-size baseline.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.EmojiUtils;
import com.zalrolix.wrenda.mode.CaptionFont;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.view.WDPageView;

import java.util.ArrayList;
import java.util.List;

public class CaptionTextLayout {

    private static final String LOG_TAG = "CaptionTextLayout";
    /**
     * Tracking values are divided by this to get Paint letter spacing in ems, so a tracking of 50
     * becomes 0.05 em.
     */
    private final int trackingUnit = 1000;
    /**
     * Used as the line-height fraction when the slot's maxHeight is within 0.01 of zero.
     */
    private final float defaultLineScale = 0.73394495f;
    public WDPage page;
    public WDPageView pageView;
    /**
     * Gives the page width when pageView is absent or reports a non-positive width.
     */
    public RectF pageBounds;
    /**
     * Replaced by a slot-sized rectangle when null or empty; both run and getSocialFontParam then
     * add 2 to its right edge.
     */
    public RectF textBox;
    /**
     * Every width measurement in getFontWidth uses this field, and run shortens it in place, so it
     * holds the cut text after run returns.
     */
    public String textContent;
    /**
     * When set, run's minimum font size equals its maximum and the physical font scale is skipped.
     */
    public boolean fixedFontSize;
    public String slotKey;
    public boolean needsRelayout;

    /**
     * fontScale is the reciprocal of the caption font's bounding box, or 1 when the caption or its
     * font is missing.
     */
    public static class FitResult {
        public String text;
        public float fontSize;
        public float fontScale;
    }

    public static class SingleLineResult {
        public String text = "";
        public Rect bounds = null;
    }

    /**
     * lineEnds holds character offsets into the source string where kept lines end.
     */
    public static class CommentsResult {
        public int lineCount;
        public ArrayList<Integer> lineEnds = new ArrayList<Integer>();
        public String text = "";
        public Rect bounds;

        public CommentsResult() {
            lineEnds.clear();
            lineCount = 0;
            bounds = null;
        }
    }

    /**
     * Needs page or pageView, plus slotKey and textContent, set beforehand; a missing value is
     * only logged, and a missing page is taken from pageView.
     */
    public FitResult run() {
        if (TextUtils.isEmpty(textContent)) {
            AppLogger.e(LOG_TAG, "run--->textContent = null!");
        }
        if (TextUtils.isEmpty(slotKey)) {
            AppLogger.e(LOG_TAG, "run--->slotKey = null!");
        }
        if (pageView == null) {
            AppLogger.e(LOG_TAG, "run--->pageView = null!");
        }
        if (page == null) {
            AppLogger.e(LOG_TAG, "run--->pageContext = null!");
            if (pageView != null) {
                page = pageView.getWDPage();
            }
        }
        FitResult result = new FitResult();
        result.text = textContent;
        CaptionSlot captionSlot = page.getCaptionSlot(slotKey);
        float pageWidth = 0;
        float pageHeight = 0;
        if (pageView != null) {
            pageWidth = pageView.getPageWidth();
            // Height comes from the width and a fixed aspect ratio, not from the view's own
            // height.
            pageHeight = pageWidth * LayoutConstants.pageAspectRatio;
        }
        if (pageWidth <= 0 || pageHeight <= 0) {
            pageWidth = pageBounds.width();
            pageHeight = pageWidth * LayoutConstants.pageAspectRatio;
        }
        // Slot width and height are fractions of the page, so a page width of 1000 and a slot
        // width of 0.4 give 400.
        float slotWidth = pageWidth * captionSlot.width;
        float slotHeight = pageHeight * captionSlot.height;
        if (textBox == null || textBox.isEmpty()) {
            textBox = new RectF(0, 0, slotWidth, slotHeight);
        }
        // Because textBox is a field, each further call on the same instance widens it by another
        // 2.
        textBox.right += 2; // 给右边预留空间

        float lineScale = captionSlot.maxHeight;
        if (Math.abs(lineScale - 0) < 0.01f) {
            lineScale = defaultLineScale;
        }
        // For example, a box height of 100 with a lineScale of 0.5 gives a maximum line height of
        // 50.
        float kMaxLineHeight = textBox.height() * lineScale;
        WDCaption captionInfo = page.getCaption(slotKey);
        // The physical font scale only stretches the line height when the size may vary.
        if (fixedFontSize == false && captionInfo != null) {
            float p_scale = captionInfo.getTextFontPhysicalScale(captionInfo.getFont());
            kMaxLineHeight *= p_scale;
        }
        CaptionFont textFont = null;
        float textFontScale = 1;
        if (captionInfo != null) {
            textFont = captionInfo.getFont();
            if (textFont != null) {
                float boundingBox = textFont.getBounding_box();
                // A bounding box of 1.25 gives a fontScale of 0.8.
                textFontScale = 1 / boundingBox;
                CaptionFont defaultFont = WDCaption.fontNameByNameString(captionSlot.fontFace);
                // Scaling by the font's bounding box and by its size scale relative to the slot's
                // default face adjusts the height for the chosen font; for example, 50 × 1.25 ×
                // (1.2 / 1.0) = 75.
                kMaxLineHeight = kMaxLineHeight * boundingBox
                        * (textFont.getSize_scale() / defaultFont.getSize_scale());
            }
        } else {
            AppLogger.e(LOG_TAG, "run--->captionInfo==null!");
        }

        float kTestSize = 10.0f;
        // Font metric height grows linearly with size, so measuring once at size 10 is enough; a
        // line height of 50 with a height of 12 at size 10 gives 50 × 10 / 12 ≈ 41.7.
        float kMaxFontSize = kMaxLineHeight * kTestSize / this.getFontHeight(kTestSize, captionInfo);
        RectF textSize = new RectF(0, 0, this.getFontWidth(kMaxFontSize, captionInfo), this.getFontHeight(kMaxFontSize, captionInfo));
        // The minimum line height is a fixed fraction of the maximum, and the minimum font size is
        // derived from it the same way.
        float kMinLineHeight = 0.71428573f * kMaxLineHeight;
        float kMinFontSize = kMinLineHeight * kTestSize / this.getFontHeight(kTestSize, captionInfo);
        if (this.fixedFontSize) {
            // With a fixed size, any later shrink below this value is undone by the minimum check,
            // so width is handled only by cutting characters.
            kMinFontSize = kMaxFontSize;
        }

        float kMaxLainWidth = this.textBox.width() - 0;

        // This counter is shared by the shrink loop and the grow loop below, so together they run
        // at most 11 steps.
        int errorCount = 0;
        float currentFontSize = kMaxFontSize;

        // Shrinks by 1% per step while rounding leaves the measured height above the limit.
        while (textSize.height() > kMaxLineHeight + 0.01f) {
            currentFontSize *= 0.99f;
            textSize = new RectF(0, 0, this.getFontWidth(currentFontSize, captionInfo), this.getFontHeight(currentFontSize, captionInfo));
            if (++errorCount > 10) {
                AppLogger.d(LOG_TAG, "break 0!");
                break;
            }
        }

        if (textSize.width() > kMaxLainWidth + 0.01f) {
            // try to make it best fit
            currentFontSize = kMaxLainWidth * currentFontSize / textSize.width();
            float fw = getFontWidth(currentFontSize, captionInfo);
            while (fw > kMaxLainWidth + 0.01f) {
                currentFontSize -= 1.0f;
                // If dropping one point leaves the width unchanged, further steps would not help,
                // so the loop stops.
                if (fw == getFontWidth(currentFontSize, captionInfo)) {
                    break; // to prevent endless loop
                }
                fw = getFontWidth(currentFontSize, captionInfo);
            }

            textSize = new RectF(0, 0, getFontWidth(currentFontSize, captionInfo), getFontHeight(currentFontSize, captionInfo));
        }

        // Either condition resets the size to the minimum, which can make the text wider than the
        // box again; the cut loop then deals with that.
        if (textSize.height() < kMinLineHeight - 0.01f || currentFontSize < kMinFontSize) {
            // text is small enough to fit in max line height(rect height)
            // we need scale up to make sure it won't be too small
            // so once it exceeded min font size, choose min font size
            currentFontSize = kMinFontSize;
            textSize = new RectF(0, 0, this.getFontWidth(currentFontSize, captionInfo), this.getFontHeight(currentFontSize, captionInfo));
        }

        // Grows by 1% per step until the height reaches the minimum, within whatever remains of
        // the shared step budget.
        while (textSize.height() < kMinLineHeight - 0.01f) {
            currentFontSize *= 1.01f;
            textSize = new RectF(0, 0, this.getFontWidth(currentFontSize, captionInfo), this.getFontHeight(currentFontSize, captionInfo));
            if (++errorCount > 10) {
                AppLogger.d(LOG_TAG, "break 1!");
                break;
            }
        }

        // if the text exceed the max text rect's width, check if this text exceeded the text rect's height
        // we need cut redundant chars
        boolean noNeedFix = true;
        int errCount = 0;
        // The first pass only measures; each later pass removes one trailing character, or two
        // when they form an emoji, and the loop stops when the width fits, the text is empty, or
        // after 1000 passes.
        while (true) {
            if (!noNeedFix) {
                if (textContent.length() > 0) {
                    // An emoji outside the basic plane takes two UTF-16 chars, so removing one
                    // char would leave half a surrogate pair.
                    char[] emojiChars = new char[2];
                    String emojiString = null;

                    // With a single character left, charAt(length - 2) throws, emojiString stays
                    // null, and one character is removed.
                    try {
                        emojiChars[0] = textContent.charAt(textContent.length() - 2);
                        emojiChars[1] = textContent.charAt(textContent.length() - 1);
                        emojiString = String.valueOf(emojiChars);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!TextUtils.isEmpty(emojiString) && EmojiUtils.isEmojiString(emojiString)) {
                        // 最后一个字符是emoji
                        textContent = textContent.substring(0, textContent.length() - 2);
                    } else {
                        textContent = textContent.substring(0, textContent.length() - 1);
                    }

                } else {
                    break;
                }
            } else {
                noNeedFix = false;
            }
            // The size stays the same here; only the shortened textContent changes the measured
            // width.
            textSize = new RectF(0, 0, getFontWidth(currentFontSize, captionInfo), getFontHeight(currentFontSize, captionInfo));
            if (++errCount > 1000) {
                AppLogger.d(LOG_TAG, "break 2!");
                break;
            }
            if (textSize.width() <= kMaxLainWidth + 0.01f) {
                break;
            }
        }
        result.text = textContent;
        // The returned size may be reduced further when another caption on the page uses the
        // Niconne font.
        result.fontSize = adjustForNiconne(currentFontSize);
        result.fontScale = textFontScale;

        AppLogger.d(LOG_TAG, "kMaxLineHeight = " + kMaxLineHeight + ", kMinLineHeight = " + kMinLineHeight);
        AppLogger.d(LOG_TAG, "maxFontSize = " + kMaxFontSize + ", minFontSize = " + kMinFontSize);
        AppLogger.d(LOG_TAG, "fontSize = " + result.fontSize + ", text = " + textContent);
        AppLogger.d(LOG_TAG, "textSize = " + textSize);

        return result;
    }

    /**
     * Mirrors run's setup, but sizes the line height to the maximum without searching or cutting
     * text, and returns line metrics for the chosen layout mode.
     */
    public SocialFontParams getSocialFontParam(boolean isGaoDing) {
        if (TextUtils.isEmpty(textContent)) {
            AppLogger.e(LOG_TAG, "run--->textContent = null!");
        }
        if (TextUtils.isEmpty(slotKey)) {
            AppLogger.e(LOG_TAG, "run--->slotKey = null!");
        }
        if (pageView == null) {
            AppLogger.e(LOG_TAG, "run--->pageView = null!");
        }
        if (page == null) {
            AppLogger.e(LOG_TAG, "run--->pageContext = null!");
            if (pageView != null) {
                page = pageView.getWDPage();
            }
        }

        SocialFontParams result = new SocialFontParams();
        CaptionSlot captionSlot = page.getCaptionSlot(slotKey);
        float pageWidth = 0;
        float pageHeight = 0;
        if (pageView != null) {
            pageWidth = pageView.getPageWidth();
            pageHeight = pageWidth * LayoutConstants.pageAspectRatio;
        }
        if (pageWidth <= 0 || pageHeight <= 0) {
            pageWidth = pageBounds.width();
            pageHeight = pageWidth * LayoutConstants.pageAspectRatio;
        }
        float slotWidth = pageWidth * captionSlot.width;
        float slotHeight = pageHeight * captionSlot.height;

        if (textBox == null || textBox.isEmpty()) {
            textBox = new RectF(0, 0, slotWidth, slotHeight);
        }
        textBox.right += 2; // 给右边预留空间

        if (textBox != null) {
            // When the box differs from the slot width by more than 5, slotHeight is rebuilt from
            // the box width, so the line metrics follow the box actually used.
            if (Math.abs(slotWidth - textBox.width()) > 5) {
                float widthInPixel = (textBox.width() / captionSlot.width) * LayoutConstants.pageAspectRatio;
                slotHeight = widthInPixel * captionSlot.height;
                slotWidth = captionSlot.width;
            }
        }

        float lineScale = captionSlot.maxHeight;
        if (Math.abs(lineScale - 0) < 0.01f) {
            lineScale = defaultLineScale;
        }
        float kMaxLineHeight = textBox.height() * lineScale;

        WDCaption captionInfo = page.getCaption(slotKey);
        // Unlike run, the physical scale applies only on text-only template pages.
        if (fixedFontSize == false && page.isPageInnerTemplateTextOnly() && captionInfo != null) {
            float p_scale = captionInfo.getTextFontPhysicalScale(captionInfo.getFont());
            kMaxLineHeight *= p_scale;
        }
        CaptionFont textFont = null;
        if (captionInfo != null) {
            if (page.isPageInnerTemplateTextOnly()) {
                textFont = captionInfo.getFont();
            } else {
                // Pages that are not text-only measure against the Hind font instead of the
                // caption's own font.
                textFont = FontManager.getInstance().getFont("Hind");
            }

            if (textFont != null) {
                CaptionFont deafultFont = WDCaption.fontNameByNameString(captionSlot.fontFace);
                kMaxLineHeight = kMaxLineHeight * textFont.getBounding_box()
                        * (textFont.getSize_scale() / deafultFont.getSize_scale());
            }
        } else {
            AppLogger.e(LOG_TAG, "run--->captionInfo==null!");
        }

        // Height is still measured with the caption's font through getFontHeight, even when
        // textFont is Hind.
        float fontSize = kMaxLineHeight * 10.0f / this.getFontHeight(10.0f, captionInfo);
        result.fontSize = fontSize;
        if (isGaoDing && textFont != null) {
            // In this mode the line height undoes the bounding-box factor and applies the
            // caption's line-height scale.
            result.lineHeight = (kMaxLineHeight / textFont.getBounding_box())
                    * captionInfo.getLineHeightScale(captionInfo.getFont());
            result.lineTop = result.lineHeight - kMaxLineHeight;
        } else {
            result.lineHeight = (float) (0f
                    + (lineScale * slotHeight) + (captionSlot.leading * slotHeight));

            result.lineTop = result.lineHeight - kMaxLineHeight;
        }
        return result;
    }

    public static class SocialFontParams {
        public float fontSize;
        public float lineHeight;
        public float lineTop;
    }

    // 如果有Niconne字体，所有字缩小到82%
    private float adjustForNiconne(float fSize) {
        // Pages with fewer than two captions, or without a page view, keep the size unchanged.
        if (page.getAllCaptions().size() < 2) {
            return fSize;
        }
        if (pageView == null) {
            return fSize;
        }

        float tmpSize = fSize;
        List<WDCaption> captions = page.getAllCaptions();
        for (final WDCaption cap : captions) {
            String fontNameString = cap.getFont().getFont_export_name();
            if (fontNameString.equalsIgnoreCase("Niconne")) {
                // The factor is applied to the input size, so several Niconne captions still give
                // one reduction; size 20 becomes 16.4.
                tmpSize = fSize * 0.82f;
            }
        }

        return tmpSize;
    }

    /**
     * Returns descent minus ascent for the caption's typeface at this size, with tracking applied,
     * so run can relate line height to font size.
     */
    public float getFontHeight(float fontSize, WDCaption captionInfo) {
        Paint p = new Paint();
        p.setTextSize(fontSize);
        if (captionInfo != null) {
            CaptionFont f = captionInfo.getFont();
            p.setTypeface(f.getTypeface());
        } else {
            AppLogger.e(LOG_TAG, "getFontHeight--->captionInfo==null!");
        }
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            int letterSpace = initCaptionTracking(page, slotKey);
            // Tracking comes from initCaptionTracking for this instance's page and slot, not from
            // the captionInfo argument.
            p.setLetterSpacing((float) letterSpace / trackingUnit);
        }
        Paint.FontMetrics metrics = p.getFontMetrics();
        return (metrics.descent - metrics.ascent);
    }

    /**
     * Measures textContent, not an argument, with the same typeface and tracking used for height.
     * Example: size 12.5 with width 100 at 12 and 108 at 13 gives 100 + 0.5 × 8 = 104.
     */
    public float getFontWidth(float fontSize, WDCaption captionInfo) {
        Paint p = new Paint();
        p.setTextSize(fontSize);
        if (captionInfo != null) {
            CaptionFont f = captionInfo.getFont();
            p.setTypeface(f.getTypeface());
        } else {
            AppLogger.e(LOG_TAG, "getFontWidth--->captionInfo==null!");
        }
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            int letterSpace = initCaptionTracking(page, slotKey);
            p.setLetterSpacing((float) letterSpace / trackingUnit);
        }
        // The size set above is replaced here; only the widths at the two neighbouring whole sizes
        // feed the result.
        p.setTextSize((int) fontSize);
        float oldWidth = p.measureText(textContent);
        p.setTextSize((int) fontSize + 1);
        float newwidth = p.measureText(textContent);
        int fontSizeI = (int) fontSize;
        float fontSizeD = fontSize - fontSizeI;
        float widthDiff = newwidth - oldWidth;
        // 按小数部分在相邻整数字号之间插值
        return oldWidth + fontSizeD * widthDiff;
    }

    /**
     * letterSpace is in thousandths of an em, as initCaptionTracking returns it.
     */
    public static TextPaint initTextPaint(CaptionFont font, float fontSize, int letterSpace) {
        TextPaint p = new TextPaint();
        p.setAntiAlias(true);
        p.setTypeface(font.getTypeface());
        p.setStyle(Paint.Style.STROKE);
        p.setTextSize(fontSize);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            p.setLetterSpacing((float) letterSpace / (float) 1000);
        }
        return p;
    }

    public static TextPaint initCommentsTextPaint(float fontSize, int letterSpace) {
        TextPaint p = new TextPaint();
        p.setAntiAlias(true);

        // Comment paints always use the Hind Medium font from FontManager, whatever the caption
        // font.
        p.setTypeface(FontManager.getInstance().getFont("Hind Medium").getTypeface());
        p.setStyle(Paint.Style.STROKE);
        p.setTextSize(fontSize);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            p.setLetterSpacing((float) letterSpace / (float) 1000);
        }
        return p;
    }

    /**
     * Wraps str to maxWidth and keeps at most maxLines lines; it returns null for an empty string.
     */
    public static CommentsResult validateComments(String str,
                                                  TextPaint p,
                                                  int maxWidth,
                                                  int maxLines,
                                                  float lineSpacing) {
        if (TextUtils.isEmpty(str)) {
            AppLogger.e(LOG_TAG, "validateComments--->str==null!");
            return null;
        }
        CommentsResult results = new CommentsResult();
        // The spacing multiplier is 1.0, lineSpacing is added per line, and no font padding is
        // included.
        DynamicLayout layout = new DynamicLayout(str,
                p,
                maxWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                lineSpacing,
                false);
        boolean appendEllipsis = false;
        int lineCount = layout.getLineCount();
        // When the text wraps into more lines than allowed, the extra lines are dropped and the
        // result is marked as cut.
        if (lineCount > maxLines) {
            lineCount = maxLines;
            appendEllipsis = true;
        }
        for (int i = 0; i < lineCount; i++) {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            layout.getLineVisibleEnd(i);
            // getLineEnd includes trailing spaces and newlines, so the joined text keeps them.
            String lineText = str.substring(lineStart, lineEnd);
            results.text += lineText;
            AppLogger.d(LOG_TAG, "i = " + i + ", [" + lineStart + ", " + lineEnd + "], str = " + lineText);
            if (i != lineCount - 1 || appendEllipsis == false) {
                results.lineEnds.add(lineEnd);
            }
        }
        results.lineCount = lineCount;
        // The height covers the whole layout, including dropped lines, and the width is the layout
        // width.
        results.bounds = new Rect(0, 0, layout.getWidth(), layout.getHeight());
        return results;
    }

    /**
     * Keeps only the first wrapped line of str, while the bounds still cover the whole wrapped
     * layout.
     */
    public static SingleLineResult validateSingleLine(String str,
                                                      TextPaint p,
                                                      int maxWidth,
                                                      float lineSpacing) {
        if (TextUtils.isEmpty(str)) {
            AppLogger.e(LOG_TAG, "validateComments--->str==null!");
            return null;
        }
        SingleLineResult results = new SingleLineResult();
        DynamicLayout layout = new DynamicLayout(str,
                p,
                maxWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                lineSpacing,
                false);
        int lineCount = 1;
        for (int i = 0; i < lineCount; i++) {
            int lineStart = layout.getLineStart(i);
            int lineEnd = layout.getLineEnd(i);
            layout.getLineVisibleEnd(i);
            String lineText = str.substring(lineStart, lineEnd);
            results.text += lineText;
        }
        results.bounds = new Rect(0, 0, layout.getWidth(), layout.getHeight());
        return results;
    }


    public static SizeF getScreenBaseLineSize(Context context) {
        int w = PreferenceStore.instance().getInt("textcalc_screen_width_baseline", 0);
        int h = PreferenceStore.instance().getInt("textcalc_screen_height_baseline", 0);
        // The stored baseline is reused whenever either value is positive, so the display is read
        // and saved only when neither has been stored.
        if (w <= 0 && h <= 0) {
            WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            w = windowmanager.getDefaultDisplay().getWidth();
            h = windowmanager.getDefaultDisplay().getHeight();
            PreferenceStore.instance().putInt("textcalc_screen_width_baseline", w);
            PreferenceStore.instance().putInt("textcalc_screen_height_baseline", h);
        }
        return new SizeF(w, h);
    }

    /**
     * Returns 0 below Lollipop, for books older than version 1.6, or when the page, slot key, slot
     * or caption is missing.
     */
    public static int initCaptionTracking(WDPage pageContext, String slotKey) {
        int iTracking = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                && (WrendaCommonUtils.compareBookVersion(PhotoBookManager.getBookVersion(pageContext), "1.6") >= 0)) {
            if (pageContext != null && !TextUtils.isEmpty(slotKey)) {
                CaptionSlot captionSlot = pageContext.getCaptionSlot(slotKey);
                WDCaption caption = pageContext.getCaption(slotKey);
                if (captionSlot == null || caption == null) {
                    iTracking = 0;
                } else {
                    // The caption font's tracking is the default; the slot's own tracking replaces
                    // it only when the slot's face names the same font, ignoring case, and its
                    // tracking is not negative.
                    iTracking = caption.getFont().getText_tracking();
                    String fontName = caption.getFont().getFont_name();
                    String sFontName = captionSlot.fontFace;
                    if (!TextUtils.isEmpty(fontName)
                            && !TextUtils.isEmpty(sFontName)
                            && fontName.equalsIgnoreCase(sFontName)
                            && captionSlot.textTracking >= 0) {
                        iTracking = captionSlot.textTracking;
                        AppLogger.d(LOG_TAG, "initCaptionTracking--->from captionslot, tracking = " + iTracking);
                    } else {
                        AppLogger.d(LOG_TAG, "initCaptionTracking--->from fontlist, tracking = " + iTracking);
                    }
                }
            }
        }
        return iTracking;
    }
}
