/*
 * Works out caption layout for photo book pages: the page size from the book's print dimensions
 * and the display width, font size and line spacing from a shared CaptionTextLayout, and the
 * wrapped or truncated caption text. calcMultiLineCaptionParam is the entry point. It finds the
 * caption's slot and gets font metrics from refreshMultiLineCaptionContentAndFontSize, which falls
 * back to getPageSize when no screen size is given. It then derives a maximum line count from the
 * cached page size and has the caption compute its line breaks. The singleton keeps the last page
 * ratio and page size, so every caller shares them. Once a page width is known it is kept, and
 * later ratio changes only recompute the height.
 */
package com.zalrolix.wrenda.tools;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextLayout;

import java.util.ArrayList;

import org.json.JSONException;

public class CaptionLayoutHelper {
    private static final String logTag = "CaptionLayoutHelper";
    /**
     * The single shared instance, so the cached page ratio and size below are shared by every
     * caller of getInstance.
     */
    private static CaptionLayoutHelper instance = null;

    /**
     * Created on first use and reused, with its fields overwritten on each refresh call before
     * font metrics are read.
     */
    private CaptionTextLayout socialEditor;
    /**
     * Page height divided by width; 0 means no ratio has been computed yet.
     */
    private float cachedPageRatio = 0.0f;
    /**
     * A width and height of 0 mark the size as not yet known, which both getPageSize and
     * calcMultiLineCaptionParam test for.
     */
    private SizeF cachedPageSize = new SizeF(0, 0);

    private CaptionLayoutHelper(){
    }

    public static CaptionLayoutHelper getInstance(){
        if (instance == null){
            instance = new CaptionLayoutHelper();
        }

        return instance;
    }

    public SizeF getPageSize(PhotoBook photoBook){
        float ratio = getPageRatio(photoBook);
        // The cache is reused while the ratio moves by no more than 0.01 and both cached
        // dimensions are positive.
        if (Math.abs(ratio - cachedPageRatio) <= .01f && cachedPageRatio > 0 && cachedPageSize.getWidth() > 0 && cachedPageSize.getHeight() > 0){
            // Size not changed, return cached result to avoid calculation
            return cachedPageSize;
        }

        cachedPageRatio = ratio;
        // If a width is already known, only the height follows the new ratio: with cached width
        // 1080 and a ratio moving from 1.0 to 1.5, the size becomes 1080 x 1620.
        if (cachedPageSize.getWidth() > 0){
            cachedPageSize = new SizeF(cachedPageSize.getWidth(), cachedPageRatio * cachedPageSize.getWidth());
            return cachedPageSize;
        }

        // The display width is used only the first time; if reading the display fails, the size
        // stays 0 x 0 and is returned as it is.
        try {
            WindowManager wm = (WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();

            float width = d.getWidth();
            float height = cachedPageRatio * width;
            cachedPageSize = new SizeF(width, height);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return cachedPageSize;
    }

    /**
     * Returns null when the slot, the text or the book is null; page is dereferenced unchecked, so
     * callers must pass one.
     */
    public CaptionTextLayout.SocialFontParams refreshMultiLineCaptionContentAndFontSize(PhotoBook photoBook, WDPage page, CaptionSlot slot, String editText, float screenWidth, float screenHeight){
        if (slot == null || editText == null){
            AppLogger.error(logTag, "refreshSocialCaptionContentAndFontSize--->slot==null || editText==null!");
            return null;
        }
        if (photoBook == null){
            AppLogger.error(logTag, "refreshSocialCaptionContentAndFontSize--->photoBook==null!");
            return null;
        }

        // A zero for either screen dimension makes both come from getPageSize.
        if (screenWidth == 0 || screenHeight == 0){
            SizeF pageSize = getPageSize(photoBook);
            screenWidth = pageSize.getWidth();
            screenHeight = pageSize.getHeight();
        }

        if (socialEditor == null){
            socialEditor = new CaptionTextLayout();
        }

        SizeF baseLineSize = CaptionTextLayout.getScreenBaseLineSize(PurpleRainApp.getLastInstance());

        socialEditor.slotKey = slot.imagePath;
        socialEditor.pageView = null;
        socialEditor.page = page;
        socialEditor.textContent = editText;
        socialEditor.fixedFontSize = page.getPageType() == WDPage.PageType.CoverFront;
        // The text box is the slot's fractional size scaled to the screen: screen width 1080 and
        // slot.width 0.5 give a box 540 wide.
        socialEditor.textBox = new RectF(.0f, .0f, screenWidth * slot.width, screenHeight * slot.height);
        socialEditor.pageBounds = new RectF(0, 0, baseLineSize.getWidth(), baseLineSize.getHeight());
        socialEditor.needsRelayout = false;

        // The font metrics are computed by the editor from the fields just set.
        CaptionTextLayout.SocialFontParams socialParams = socialEditor.getSocialFontParam(true);

        return socialParams;
    }

    /**
     * Filled in by calcMultiLineCaptionParam; when it bails out early, the fields keep their Java
     * defaults.
     */
    public static class CaptionLayoutResult {
        public String displayText;
        public String wrappedText; // Text with whitespace added
        public float fontSize;
        public float lineSpace; // Extra line spacing
        public boolean isEllipsized = false;
        public int maxLineCount;
    }

    /**
     * The ratio comes from the dimension set matching the book's version, or from the latest set
     * if none matches; a print page 300 high and 200 wide gives 1.5.
     */
    public float getPageRatio(PhotoBook photoBook) {
        // Get page ratio, which is page height / width

        float ratio = LayoutConstants.DEFAULT_PAGE_RATIO;
        if (photoBook != null){
            DimensionHelper.DimensionModel dim = DimensionHelper.getInstance().getDimension(photoBook.getDimensionVersion());
            if (dim == null)
                dim = DimensionHelper.getInstance().getLatestDimension();
            ratio = dim.printPageHeight / dim.printPageWidth;
        }

        return ratio;
    }

    /**
     * Cuts the text so that, with "...", it is length characters long: if the two characters
     * before length form an emoji, two are dropped, otherwise three. With length 10 and no emoji,
     * the first 7 characters plus "..." are kept.
     */
    private String truncateWithEllipsis(String text, int length){
        String result = "";

        if (!TextUtils.isEmpty(text)) {
            // Keep a trailing emoji (two chars) intact when cutting
            String last2 = null;
            // If those two characters can't be read, last2 stays null and the three-character cut
            // is used.
            try {
                last2 = String.valueOf(new char[]{text.charAt(length - 2), text.charAt(length - 1)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (!TextUtils.isEmpty(last2) && DeviceUtils.isEmojiString(last2)) {
                result = text.substring(0, length - 2) + "...";
            } else {
                result = text.substring(0, length - 3) + "...";
            }
        }

        return result;
    }

    public CaptionLayoutResult calcMultiLineCaptionParam(PhotoBook photoBook, WDPage page, WDCaption caption, float screenWidth, float screenHeight, boolean needsTruncate) {
        CaptionLayoutResult captionLayoutResult = new CaptionLayoutResult();
        if (caption == null) {
            AppLogger.error(logTag, "calcMultiLineCaptionParam: caption is null");
            return captionLayoutResult;
        }
        CaptionSlot slot = page.getCaptionSlot(caption.getSlotName());

        CaptionTextLayout.SocialFontParams fontParams = refreshMultiLineCaptionContentAndFontSize(photoBook, page, slot, caption.getContent(), screenWidth, screenHeight);
        if (fontParams == null) {
            AppLogger.error(logTag, "calcMultiLineCaptionParam: font params are null");
            return captionLayoutResult;
        }
        captionLayoutResult.fontSize = fontParams.fontSize;
        captionLayoutResult.lineSpace = fontParams.lineTop;
        // If no page size has been cached yet, the passed screen size seeds the cache so the line
        // count below has a height to use.
        if (cachedPageSize.getWidth() == 0 && cachedPageSize.getHeight() == 0){
            cachedPageSize = new SizeF(screenWidth, screenHeight);
        }
        // The slot height is divided by the line height, with a third of a line added so that a
        // final line at least two-thirds visible still counts: a page 1620 high, slot.height 0.2
        // and line height 40 give (324 + 13.3) / 40 = 8.4, so 8 lines.
        captionLayoutResult.maxLineCount = (int)((cachedPageSize.getHeight() * slot.height + fontParams.lineHeight / 3) / fontParams.lineHeight);
        if (caption != null){

            String context = caption.getContent();
            Rect singleLineRect = new Rect();
            CaptionTextLayout.CommentsResult commentsResult;
            ArrayList<Integer> lineBreaks = caption.getLineBreaks();
            // Captions that already have line breaks are refreshed with false; otherwise the
            // layout inputs are stored on the caption first and the refresh runs with true.
            if (lineBreaks != null && lineBreaks.size() > 0){
                commentsResult = caption.refreshSocialCommentsLinebreaks(false, singleLineRect, true);
            }
            else
            {
                try {
                    caption.setLineBreaks_CaptionMaxLineCount(captionLayoutResult.maxLineCount);
                    // Spacing, width and font size are stored multiplied by 5, while the slot's
                    // width fraction is stored unscaled.
                    caption.setLineBreaks_CaptionLineSpace(fontParams.lineTop * 5);
                    caption.setLineBreaks_CaptionWidth(slot.width * cachedPageSize.getWidth() * 5);
                    caption.setLineBreaks_CaptionFontSize(captionLayoutResult.fontSize * 5);
                    caption.setLineBreaks_CaptionSlotPageRatio(slot.width);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                commentsResult = caption.refreshSocialCommentsLinebreaks(true, singleLineRect, true);
            }
            // When the refresh returns nothing, the full content is shown.
            String displayText = commentsResult != null ? commentsResult.text : caption.getContent();
            captionLayoutResult.displayText = displayText;

            if (!TextUtils.isEmpty(caption.getContent()) && !TextUtils.isEmpty(displayText) && caption.getContent().length() > displayText.length()) {
                AppLogger.debug(logTag, "refreshCaption--->social comments: showEllipsize");
                captionLayoutResult.isEllipsized = true;
                // With needsTruncate, the caption itself is changed: the full text is saved as
                // original content and the content is replaced by the cut text.
                if (needsTruncate) {
                    String cutText = truncateWithEllipsis(caption.getContent(), displayText.length());
                    try {
                        caption.setOriginalContent(caption.getContent());
                        caption.setContent(cutText);
                        caption.setIsTextCut(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            captionLayoutResult.wrappedText = caption.addWhiteSpaceWithLineBreaks().replaceAll("\\u00A4","\n");
        }

        return captionLayoutResult;
    }
}
