/*
 * Renders a photo-book page's caption slots as Android text views inside a FrameLayout, and
 * declares the callback interface for loading the page's images. refreshCaption runs the whole
 * path for one slot. It expands the slot rectangle by the caption padding, then reuses, recreates
 * or swaps the slot's view. Next it applies the caption's content, font, colour and alignment, and
 * fits the font size. Social captions are truncated with an ellipsis, and finally their visibility
 * is set from the book's meta flags. Views are cached in maps keyed by slot key, so repeated
 * refreshes of the same slot update one view instead of stacking new ones. The static caption
 * padding is shared by every instance, and the fitted font size and line count are left in fields
 * for later reads.
 */
package com.zalrolix.wrenda.view;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.CaptionFont;
import com.zalrolix.wrenda.mode.CaptionSlot;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;
import com.zalrolix.wrenda.tools.MyTextView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextLayout;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

/**
 * Page view that hosts caption views and listens for image change and tap events from
 * ImageTouchView.
 */
public class WDPageView extends FrameLayout  implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTappedListener {
    protected static final String TAG = WDPageView.class.getSimpleName();

    /**
     * Static, so a value set by one page view (for example the PAD_3x4 branch of refreshCaption)
     * applies to all page views; it is subtracted from each side when caption bounds are widened.
     */
    public static float captionPadding;//Caption top&left padding
    protected int pageHeight;
    protected int pageWidth;

    protected PhotoBook book;
    protected WDPage page;

    /**
     * Views per slot, keyed by slot key; refreshCaption looks up, replaces and removes entries
     * here in step with addView/removeView so each map entry matches one attached child.
     */
    protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
    protected HashMap<String, RelativeLayout> borderLayouts = new HashMap<String, RelativeLayout>();
    protected HashMap<String, LinearLayout> captionContainers = new HashMap<String, LinearLayout>();

    /**
     * Gates creation, reuse and removal of the bordered LinearLayout drawn around each caption
     * slot.
     */
    protected boolean captionContainersEnabled = false;

    /**
     * Measures text for the debug logging of fitted caption sizes.
     */
    protected CaptionTextLayout captionEditor = new CaptionTextLayout();

    /**
     * Read in the Comments branch to compare the page width against half the default display
     * width.
     */
    protected WindowManager windowManager;
    // Key identifying a slot by name, ratios, tag and index
    private static class SlotKey{
        public SlotKey(String _key, SizeF _ratios, String _tag, int _index){
            key = _key;
            size = _ratios;
            tag = _tag;
            index = _index;
        }
        String key=null;
        private String tag;
        private int index;
        SizeF size=new SizeF(0,0);
        /**
         * Tag comparison goes through TextUtils.equals, so two null tags match; a key whose size
         * is null is never equal to any key, itself included.
         */
        @Override
        public boolean equals(Object other) {
            if (other == null) return false;
            if (!(other instanceof SlotKey))
                return false;
            SlotKey otherMyClass = (SlotKey)other;
            if(otherMyClass.size == null) return false;
            if(size == null) return false;
            if(otherMyClass.key.equals(key) && otherMyClass.size.width==size.width && otherMyClass.size.height==size.height && TextUtils.equals(otherMyClass.tag, tag) && otherMyClass.index==index)
                return true;
            else
                return false;
        }
    };

    protected boolean disableReferContent = false;// when true, the fitted text is shown instead of the refer content

    /**
     * Last line count stored by refreshCaption, either from the multi-line layout of a text-only
     * template or from the Comments slot height.
     */
    protected int captionMaxLines = 0;// 最大行数

    /**
     * Last font size in pixels stored by refreshCaption, set on the same paths as captionMaxLines.
     */
    protected float captionFontSize = 0.0f;// 字号


    /**
     * Builds or updates the caption view for one slot and fills it from the page's caption; with
     * skipCreation true a cached view is kept as it is and no container is touched.
     */
    protected void refreshCaption(CaptionSlot slot, boolean skipCreation){
        TextView textView = null;
        LinearLayout containerView = null;

        // On PAD_3x4 devices the shared padding becomes 7 dip converted to pixels.
        if(DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4){
            captionPadding = DeviceUtils.dipToPixels (PurpleRainApp.getLastInstance(),3.5f*2);
        }
        FrameLayout.LayoutParams captionLayoutParams = getLayoutParamsBySlot(slot);
        // lp is the same object as captionLayoutParams, so the margin and size changes below apply
        // to that object. Example: slot left 100, top 50, width 200, height 40 and padding 7 give
        // left 93, top 43, width 214 and height 54.
        FrameLayout.LayoutParams lp=captionLayoutParams;
        lp.leftMargin = (int) (lp.leftMargin - captionPadding);
        lp.topMargin = (int) (lp.topMargin - captionPadding);

        lp.width = (int) (lp.width + captionPadding * 2);
        lp.height = (int) (lp.height + captionPadding * 2);


        textView = captionViews.get(slot.key);
        containerView = captionContainers.get(slot.key);


        //fix error view
        if ((page.isPageInnerTemplateTextOnly() || slot.type == CaptionSlot.CaptionType.Comments || slot.type == CaptionSlot.CaptionType.Date || slot.type == CaptionSlot.CaptionType.Like || slot.type == CaptionSlot.CaptionType.Location) && textView instanceof MyTextView) {
            if (captionViews.containsKey(slot.key)) {
                removeView(captionViews.remove(slot.key));
            }

            // The border container is removed only when containers are enabled; otherwise the
            // container reference is kept and just the text view is dropped.
            if (captionContainers.containsKey(slot.key) && captionContainersEnabled) {
                removeView(captionContainers.remove(slot.key));
                textView = null;
                containerView = null;
            } else {
                textView = null;
            }
        } else if (!(page.isPageInnerTemplateTextOnly() || slot.type == CaptionSlot.CaptionType.Comments || slot.type == CaptionSlot.CaptionType.Date || slot.type == CaptionSlot.CaptionType.Like || slot.type == CaptionSlot.CaptionType.Location) && !(textView instanceof MyTextView)) {
            if (captionViews.containsKey(slot.key)) {
                removeView(captionViews.remove(slot.key));
            }

            if (captionContainers.containsKey(slot.key) && captionContainersEnabled) {
                removeView(captionContainers.remove(slot.key));
                textView = null;
                containerView = null;
            } else {
                textView = null;
            }
        }


        // Reuses the cached view with the new bounds, or creates one whose class and padding
        // depend on the template and slot type, attaches it and caches it by slot key.
        if (skipCreation == false) {
            if (textView != null) {
                updateViewLayout(textView, lp);
            } else {
                if (page.isPageInnerTemplateTextOnly()) {
                    textView = new TextView(this.getContext());
                    textView.setPadding((int) captionPadding, (int) captionPadding, 0,0);
                }else if (slot.type == CaptionSlot.CaptionType.Comments){
                    textView = new TextView(this.getContext());
                    textView.setPadding ((int) captionPadding, (int) captionPadding, 0,0);
                } else if (slot.type == CaptionSlot.CaptionType.Date) {
                    textView = new TextView(this.getContext());
                    textView.setPadding((int) captionPadding, 0, (int) captionPadding, 0);
                } else if (slot.type == CaptionSlot.CaptionType.Like || slot.type == CaptionSlot.CaptionType.Location) {
                    textView = new TextView(this.getContext());
                    textView.setPadding((int) captionPadding, 0, (int) captionPadding, 0);
                    // Like and Location views also get a drawable attached through
                    // addDrawableForSocialCaption before being added.
                    addDrawableForSocialCaption(textView, slot);
                } else {
                    textView = new MyTextView(this.getContext());
                }

                addView(textView, lp);

                captionViews.put(slot.key, textView);
            }



            // The container is laid out with the unexpanded slot bounds, so its border drawable
            // traces the slot itself while the text view extends past it by the padding.
            if (captionContainersEnabled) {
                if (containerView == null) {
                    containerView = new LinearLayout(this.getContext());
                    containerView.setContentDescription("m_captionWraperView");

                    containerView.setVisibility(VISIBLE);

                    LayoutParams _lp = getLayoutParamsBySlot(slot);
                    addView(containerView, _lp);
                } else {
                    containerView.setVisibility(VISIBLE);

                    LayoutParams _lp = getLayoutParamsBySlot(slot);
                    updateViewLayout(containerView, _lp);
                }

                containerView.setGravity(Gravity.TOP | Gravity.LEFT);
                containerView.setBackgroundResource(R.drawable.border_text_slot);

                captionContainers.put(slot.key, containerView);
            }
        }

        // The view is enabled only when captions are editable. Bringing it to the front keeps it
        // above sibling views added before it.
        textView.setEnabled(this.captionEditable);
        textView.setBackgroundDrawable(null);

        textView.bringToFront();

        WDCaption caption = page.getCaption(slot.key);
        if (caption != null) {
            // For non-social books, missing content is filled with the page's default caption
            // text. On regular pages that are not text-only templates, empty content is filled the
            // same way.
            if (book != null && !(book.isSocialBook())) {
                if (caption.getContent() == null || (page.getPageType() == WDPage.PageType.Page && !page.isPageInnerTemplateTextOnly() && caption.getContent().isEmpty())) {
                    try{
                        caption.setContent(page.getDefaultCaptionText(slot));
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }

            // MyTextView also receives the slot and takes the caption's own font. Plain views on
            // non-Normal types use the Hind Medium font, and Like and Location text is prefixed
            // with one space.
            if (textView instanceof MyTextView) {
                MyTextView myText = (MyTextView) textView;
                myText.setText(caption.getContent());
                myText.setCaptionSlot(slot);
                textView.setTypeface(caption.getFont().getTypeface());
                textView.setTextColor(DeviceUtils.colorWithHexString(caption.getColor()));
            }else{
                if (slot.type != CaptionSlot.CaptionType.Normal) {
                    textView.setTypeface(FontManager.getInstance().getFont("Hind Medium").getTypeface());

                    if (slot.type == CaptionSlot.CaptionType.Like) {
                        textView.setText(String.format("%s%s", " ", caption.getContent()));
                    } else if (slot.type == CaptionSlot.CaptionType.Location) {
                        textView.setText(String.format("%s%s", " ", caption.getContent()));
                    } else {
                        textView.setText(caption.getContent());
                    }
                } else {
                    textView.setTypeface(caption.getFont().getTypeface());
                    textView.setText(caption.getContent());
                }
                textView.setTextColor(DeviceUtils.colorWithHexString(caption.getColor()));


            }
            setCaptionTracking(textView, slot, caption);

            // Front-cover MyTextViews get the converted alignment combined with one extra flag;
            // the last branch combines it with a different flag for single-line MyTextView slots.
            if (page.getPageType() == WDPage.PageType.CoverFront && textView instanceof MyTextView) {
                MyTextView myTextView = (MyTextView) textView;
                // MyTextView's own alignment flags
                int align;
                if (caption.getAlgin() == WDCaption.Alignment.LEFT) {
                    align = 1;
                } else if (caption.getAlgin() == WDCaption.Alignment.RIGHT) {
                    align = 16;
                } else {
                    align = 4096;
                }

                myTextView.setTextAlign(align | 0x10000);
            } else if(page.isPageInnerTemplateTextOnly()) {
                if(caption.getAlgin() == WDCaption.Alignment.RIGHT){
                    textView.setPadding(0,(int)captionPadding,(int) captionPadding,0);
                }else{
                    textView.setPadding((int)captionPadding,(int)captionPadding, 0,0);
                }

                textView.setSingleLine(false);
                int gravity = Gravity.NO_GRAVITY;
                if(caption.getAlgin() == WDCaption.Alignment.LEFT){
                    gravity |= Gravity.LEFT;
                }else if(caption.getAlgin() == WDCaption.Alignment.RIGHT){
                    gravity |= Gravity.RIGHT;
                }else{
                    gravity |= Gravity.CENTER_HORIZONTAL;
                }

                if(caption.getVerticalAlign() != null){
                    gravity |= (caption.getVerticalAlign() == WDCaption.VerticalAlign.TOP) ? Gravity.TOP : Gravity.CENTER;
                }

                textView.setGravity(gravity);
            } else if (slot.type == CaptionSlot.CaptionType.Comments){
                textView.setSingleLine(false);
                textView.setGravity(Gravity.TOP | Gravity.LEFT);
            } else if (slot.type == CaptionSlot.CaptionType.Like || slot.type == CaptionSlot.CaptionType.Location || slot.type == CaptionSlot.CaptionType.Date) {
                textView.setSingleLine(true);
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else {
                textView.setSingleLine(true);
                MyTextView myTextView = (MyTextView) textView;
                // MyTextView's own alignment flags
                int align;
                if (caption.getAlgin() == WDCaption.Alignment.LEFT) {
                    align = 1;
                } else if (caption.getAlgin() == WDCaption.Alignment.RIGHT) {
                    align = 16;
                } else {
                    align = 4096;
                }

                myTextView.setTextAlign(align | 0x100);
            }

        }

        // Normal slots are sized in one of two ways: by CaptionLayoutHelper's multi-line layout
        // for text-only templates, or by auto-fit for other pages. All other types are sized by
        // the social font parameters.
        if(slot.type == CaptionSlot.CaptionType.Normal){
            if (page.isPageInnerTemplateTextOnly()) {
                CaptionLayoutHelper.CaptionLayoutResult rst = CaptionLayoutHelper.getInstance().calcMultiLineCaptionParam(book, page, caption, pageWidth, pageHeight, true);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rst.fontSize);
                textView.setLineSpacing(rst.lineSpace, 1);
                textView.setText(rst.wrappedText);

                captionFontSize = rst.fontSize;
                captionMaxLines = rst.maxLineCount;

            }
            else {
                // auto-fit
                CaptionTextLayout.FitResult rst = refreshCaptionContentAndFontSize(slot, textView);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, rst.fontSize);
                String origContent = null;
                if (caption != null) {
                    origContent = caption.getReferContent();
                }
                // When the fitted text and the refer content are both non-empty and differ
                // ignoring case, the refer content is displayed unless disableReferContent is set;
                // in every other case the fitted text is shown.
                if (TextUtils.isEmpty(rst.text) == false && TextUtils.isEmpty(origContent) == false && rst.text.equalsIgnoreCase(origContent) == false) {
                    if (disableReferContent == false) {
                        ((MyTextView) textView).setText(origContent);
                    } else {
                        ((MyTextView) textView).setText(rst.text);
                    }
                } else {
                    ((MyTextView) textView).setText(rst.text);
                }

                // On the front cover with at least two captions, the slot is flagged when it is
                // the topmost caption and its font's export name is Niconne; the flag is passed to
                // contentSizeToFit with the fit's font scale.
                if (page.getPageType() == WDPage.PageType.CoverFront) {
                    boolean  isToppestNiConneCaption = false;
                    if(page.getAllCaptions().size() >= 2){
                        String toppestKey = getToppestCaptionView();
                        String currentKey = slot.key;
                        WDCaption cationCaption = page.getCaption(currentKey);
                        if(cationCaption != null) {
                            CaptionFont currentFont = cationCaption.getFont();
                            if (currentKey.equalsIgnoreCase(toppestKey) && currentFont.getFont_export_name().equalsIgnoreCase("Niconne")){
                                isToppestNiConneCaption = true;
                            }
                        }
                    }
                    // set the font size according to the fit result's font scale
                    if (caption != null) {
                        ((MyTextView) textView).contentSizeToFit(rst.fontScale, caption.getFont(), isToppestNiConneCaption);
                    }
                }


                // Logs the measured text box at the fitted size next to the slot box in pixels,
                // for comparing the fit.
                if (caption != null) {
                    AppLogger.debug("WDTextFontSizeCalculator", "refreshCaption--->textSize = " + new RectF(0, 0, this.captionEditor.getFontWidth(rst.fontSize, caption), this.captionEditor.getFontHeight(rst.fontSize, caption)));
                    AppLogger.debug("WDTextFontSizeCalculator", "refreshCaption--->slot = " + new RectF(0, 0, pageWidth * slot.widthRatio, pageHeight * slot.heightRatio));
                }
            }
        }else {
            CaptionTextLayout.SocialFontParams socialCaptionFontSize = refreshSocialCaptionContentAndFontSize(slot, textView);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, socialCaptionFontSize.fontSize);
            textView.setLineSpacing(socialCaptionFontSize.lineTop, 1);
            if (slot.type == CaptionSlot.CaptionType.Comments) {
                captionFontSize = socialCaptionFontSize.fontSize;
                // Lines that fit in the padded height, rounded up when a third of a line remains.
                // Example: height 300, padding 5 and line height 30 give (290 + 10) / 30 = 10.
                captionMaxLines = (int) (((lp.height - captionPadding * 2) + socialCaptionFontSize.lineHeight / 3) / socialCaptionFontSize.lineHeight);


                // Counts above 18 are reduced by one line.
                if(captionMaxLines > 18){
                    captionMaxLines--;
                }

                // With exactly 17 lines in portrait on a page narrower than half the display
                // width, line spacing grows by 10 percent, rounded.
                if (captionMaxLines == 17 && isLandScape() == false && pageWidth < windowManager.getDefaultDisplay().getWidth() / 2) {
                    textView.setLineSpacing(Math.round(socialCaptionFontSize.lineTop * 1.1f), 1);
                }

                if (caption != null) {
                    String contentStr = caption.getContent();

                    Rect srcRect = new Rect();

                    CaptionTextLayout.CommentsResult result = null;

                    ArrayList<Integer> lineBreaksDsp = caption.getLineBreaks();

                    // Stored line breaks are reused as they are; otherwise the layout inputs are
                    // stored at five times their size and the breaks are recomputed. Example:
                    // width ratio 0.5 on a 400 px page gives a width of 1000.
                    if (lineBreaksDsp != null && lineBreaksDsp.size() > 0) {
                        result = caption.refreshSocialCommentsLinebreaks(false, srcRect, false);
                    } else {
                        // WARNING: take it as 500%
                        try {
                            caption.setLineBreaks_CaptionMaxLineCount(captionMaxLines);
                            caption.setLineBreaks_CaptionLineSpace(socialCaptionFontSize.lineTop * 5);
                            caption.setLineBreaks_CaptionWidth(slot.widthRatio * getPageWidth() * 5);
                            caption.setLineBreaks_CaptionFontSize(captionFontSize * 5);
                            caption.setLineBreaks_CaptionSlotPageRatio(slot.widthRatio);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                        result = caption.refreshSocialCommentsLinebreaks(true, srcRect, false);
                    }
                    String dryRunText = "";
                    if (result != null) {
                        dryRunText = result.text;
                    } else {
                        dryRunText = caption.getContent();
                    }
                    // When the dry-run layout holds fewer characters than the content, the content
                    // is cut with an ellipsis. The full text is kept as the original content and
                    // the caption is marked as cut.
                    if (TextUtils.isEmpty(caption.getContent()) == false && TextUtils.isEmpty(dryRunText) == false && caption.getContent().length() > dryRunText.length()) {
                        AppLogger.debug(TAG, "refreshCaption--->social comments: showEllipsize");
                        String _content = caption.getContent();
                        _content = addEllipsize(_content, dryRunText.length());
                        try {
                            caption.setOriginalContent(caption.getContent());
                            caption.setContent(_content);
                            caption.setIsTextCut(true);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                    // The displayed text has whitespace added at the line breaks, and each U+00A4
                    // character becomes a newline.
                    textView.setText(caption.addWhiteSpaceWithLineBreaks().replaceAll("\\u00A4", "\n"));
                }
            } else if (slot.type == CaptionSlot.CaptionType.Location) {
                // Returns before the visibility update when there is no caption for the slot.
                if (caption == null) {
                    AppLogger.error(TAG, "refreshCaption: caption == null");
                    return;
                }
                float pageRatio = caption.getLineBreaks_CaptionSlotPageRatio();
                // True when a stored width ratio exists and is within 0.01 of this slot's ratio;
                // fitting is then skipped only if the content already ends with "...".
                boolean dynaDelCurrentPageLocationSlot = pageRatio > 0 && Math.abs(pageRatio - slot.widthRatio) < 0.01f;

                if (!dynaDelCurrentPageLocationSlot || (caption != null && caption.getContent() != null && !caption.getContent().endsWith("..."))) {
                    String oriStr = caption.getContent().trim();

                    // Measures at five times the font size, plus 0.5, with the page's tracking,
                    // against five times the slot width, matching the scale used for comments.
                    TextPaint tp = CaptionTextLayout.initCommentsTextPaint((socialCaptionFontSize.fontSize + 0.5f) * 5, CaptionTextLayout.initCaptionTracking(page, slot.key));

                    CaptionTextLayout.SingleLineResult rst = CaptionTextLayout.validateSingleLine(oriStr, tp, (int) (slot.widthRatio * pageWidth * 5), socialCaptionFontSize.lineTop * 5);

                    try {
                        // Stores this slot's width ratio so a later refresh at the same width can
                        // skip refitting already-truncated text.
                        caption.setLineBreaks_CaptionSlotPageRatio(slot.widthRatio);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                    // A differing single-line result is shortened by its last four characters and
                    // given "...". Example: "Paris Fra" becomes "Paris...", shown with a leading
                    // space and saved as the content unless it is blank.
                    if (rst != null && (TextUtils.isEmpty(rst.text) == false) && (rst.text.equalsIgnoreCase(oriStr) == false)) {
                        String _content = rst.text.substring(0, rst.text.length() - 4) + "...";
                        if (textView instanceof MyTextView) {
                            ((MyTextView) textView).setText(" " + _content);
                        } else {
                            textView.setText(String.format(Locale.getDefault(), " %s", _content));
                        }
                        try {
                            if (_content != null && !_content.trim().isEmpty()) {
                                caption.setContent(_content);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Runs on every path except the missing Location caption, and after the view has been
        // created or reused.
        refreshSocialCaptionVisibility(slot);
    }

    /**
     * Cuts content so it ends in "..." at about dryRunLen characters. Example: "abcdefghij" with 6
     * keeps "abc" and returns "abc...". When the two characters before dryRunLen form an emoji,
     * they are dropped instead, keeping dryRunLen - 2 characters.
     */
    protected String addEllipsize(String _content, int dryRunLen) {
        String retStr = "";
        if (TextUtils.isEmpty(_content) == false) {
            String charStr = null;
            // An index out of range (dryRunLen below 2 or past the content length) is caught and
            // leaves charStr null, which leads to a bare "...".
            try {
                char[] last2Char = new char[2];
                last2Char[0] = _content.charAt(dryRunLen - 2);
                last2Char[1] = _content.charAt(dryRunLen - 1);
                charStr = String.valueOf(last2Char);
            } catch (Exception e) {
                e.printStackTrace();
            }
            retStr = new String();


            // A dryRunLen of 3 or less also yields just "..."; empty content returns an empty
            // string.
            if (dryRunLen > 3 && charStr != null) {
                if (TextUtils.isEmpty(charStr) == false && DeviceUtils.isEmojiString(charStr)) {
                    retStr = _content.substring(0, dryRunLen - 2) + "...";
                } else {
                    retStr = _content.substring(0, dryRunLen - 3) + "...";
                }

            }else{
                retStr += "...";
            }
        }
        return retStr;
    }

    /**
     * Acts only for social books on social templates: each Date, Like, Location or Comments view
     * is shown or set to GONE by the matching book meta flag, and Normal slots are untouched.
     */
    public void refreshSocialCaptionVisibility(CaptionSlot slot) {
        if (book.isSocialBook()) {
            if (page.getLayoutTemplate().isSocialTemplate()) {
                TextView view = captionViews.get(slot.key);
                if (slot.type == CaptionSlot.CaptionType.Date) {
                    view.setVisibility(book.isSocialMetaDate() ? View.VISIBLE : View.GONE);
                } else if (slot.type == CaptionSlot.CaptionType.Like) {
                    view.setVisibility(book.isSocialMetaLikes() ? View.VISIBLE : View.GONE);
                } else if (slot.type == CaptionSlot.CaptionType.Location) {
                    view.setVisibility(book.isSocialMetaLocation() ? View.VISIBLE : View.GONE);
                } else if (slot.type == CaptionSlot.CaptionType.Comments) {
                    view.setVisibility(book.isSocialMetaCaption() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Applies the same padding expansion as refreshCaption, but into a new params object so the
     * input is not changed; only left and top margins are carried over.
     */
    protected FrameLayout.LayoutParams formatCaptionsLayoutParams(FrameLayout.LayoutParams captionParams){
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(captionParams.width, captionParams.height);
        lp.leftMargin = (int) (captionParams.leftMargin - captionPadding);
        lp.topMargin = (int) (captionParams.topMargin - captionPadding);

        lp.width = (int) (captionParams.width + captionPadding * 2);
        lp.height = (int) (captionParams.height + captionPadding * 2);

        return lp;
    }

    /**
     * Callbacks for the start, success and failure of one photo slot's image load, plus completion
     * of the whole page.
     */
    public interface ImageLoadListener {
        void onImageLoadingStarted(WDPageView pageView, PhotoSlot photoSlot);
        void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot photoSlot);
        void onImageLoadingFailed(WDPageView pageView, PhotoSlot photoSlot);
        void onPageLoadingComplete(WDPageView pageView);
    }

    protected RectF pageBounds;

    protected boolean doubleTapEnabled = true;
    protected boolean longTapEnabled = true;
    /**
     * Copied into each caption view's enabled state by refreshCaption.
     */
    protected boolean captionEditable = true;
}
