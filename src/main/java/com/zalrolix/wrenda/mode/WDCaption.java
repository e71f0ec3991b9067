/*
 * Wraps one caption's settings in a single JSONObject and exposes typed getters and setters over
 * its keys: text, size, alignment, colour, font, flags and stored line-break layout. It also keeps
 * a link to its parent WDPage, which is not serialized and is used by save(). The constructors
 * fill that JSON in one of four ways: from fixed social-cover values, from user preferences
 * checked against the page's default colours, from a template slot, or from existing JSON.
 * Line-break layout follows a fixed order: refreshSocialCommentsLinebreaks reads the stored width,
 * font size, line space and row limit, asks CaptionTextLayout for line ends, and writes them back.
 * exportJSONObject then emits text with U+00A4 markers at soft breaks, and the JSON constructor
 * strips them again on import. Parcels carry only the JSON string.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextLayout;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.CaptionTextLayout.CommentsResult;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WDCaption implements Parcelable {

    /**
     * Horizontal alignment, using the lowercase strings stored under the "align" key; CERTER maps
     * to "center".
     */
    public static enum Alignment {
        LEFT("left"), CERTER("center"), RIGHT("right");

        private String value;

        private Alignment(String value) {
            this.value = value;
        };

        public String getValue() {
            return value;
        };

        /**
         * Looks up the stored string ignoring case. Null or any unmatched text gives null, and
         * setAlgin then removes the key rather than storing a default.
         */
        public static Alignment fromString(String text) {
            if (text != null) {
                for (Alignment alignment : Alignment.values()) {
                    if (text.equalsIgnoreCase(alignment.value)) {
                        return alignment;
                    }
                }
            }
            return null;
        };
    };

    /**
     * Vertical alignment strings, which setVerticalAlign writes under two keys.
     */
    public static enum VerticalAlign {
        TOP("top"), CENTER("center"), BOTTOM("bottom");

        private String value;

        private VerticalAlign(String value) {
            this.value = value;
        };

        public String getValue() {
            return value;
        };

        public static VerticalAlign fromString(String text) {
            if (text != null) {
                for (VerticalAlign align : VerticalAlign.values()) {
                    if (text.equalsIgnoreCase(align.value)) {
                        return align;
                    }
                }
            }
            return null;
        }
    };

    /**
     * Size codes stored under "size": "s", "m" and "l" for SMALL, MEDIUM and BIG.
     * getTextFontPhysicalScale and getLineHeightScale turn them into ratios.
     */
    public static enum TextSize {
        SMALL("s"), MEDIUM("m"), BIG("l");

        private String value;

        private TextSize(String value) {
            this.value = value;
        };

        public String getValue() {
            return value;
        };

        public static TextSize fromString(String text) {
            if (text != null) {
                for (TextSize size : TextSize.values()) {
                    if (text.equalsIgnoreCase(size.value)) {
                        return size;
                    }
                }
            }
            return null;
        };
    };

    /**
     * Owning page. It is not written to the parcel, so save() does nothing on instances built from
     * a parcel or from JSON until setParent is called.
     */
    private WDPage page;
    /**
     * Holds every caption property. It stays null if the JSON or parcel constructor cannot parse
     * its input, and most accessors dereference it without a check.
     */
    private JSONObject json;

    /**
     * Returns the live object, so edits made through it change this caption directly.
     */
    public JSONObject getJsonRaw() {
        return json;
    };

    public WDPage getParent() {
        return page;
    };

    public void setParent(WDPage page) {
        this.page = page;
    };

    public String getSlotName() {
        return json.optString("slot");
    };

    public void setSlotName(String slotName) throws JSONException {
        json.put("slot", slotName);
    };

    public String getContent() {
        return json.optString("str");
    };

    public void setContent(String content) throws JSONException {
        json.put("str", content);
    };

    /**
     * Records the text only while the is_text_cut_default flag is false, so once a cut is flagged
     * the stored original is kept as it was.
     */
    public void setOriginalContent(String content) {
        if (!isTextCut()) {
            try {
                json.put("original_str", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public String getOriginalContent() {
        return json.optString("original_str");
    };

    /**
     * Maps "s", "m" or "l" back to TextSize. A missing key or any other value gives null, which
     * the scale methods treat as their default case.
     */
    public TextSize getSize() {
        return TextSize.fromString(json.optString("size"));
    };

    public void setSize(TextSize size) throws JSONException {
        json.put("size", size.getValue());
    };

    public void setFontSize(int fontSize) throws JSONException {
        json.put("size", fontSize);
    };

    /**
     * Parses the comma-separated "linebreaks" string into character offsets; for example "12,30"
     * gives [12, 30]. A missing or empty value, or one with no fields such as ",", returns null.
     * Entries that Integer.parseInt rejects, including ones with spaces, are logged and dropped.
     */
    public ArrayList<Integer> getLineBreaks() {
        String linesStr = json.optString("linebreaks");
        if (TextUtils.isEmpty(linesStr) == false) {
            String[] vals = linesStr.split(",");
            if (vals != null && vals.length > 0) {
                ArrayList<Integer> result = new ArrayList<Integer>();
                for (String val : vals) {
                    try {
                        int lineBreak = Integer.parseInt(val);
                        result.add(lineBreak);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }
        }
        return null;
    };

    /**
     * Joins offsets with commas, so [12, 30] becomes "12,30". An empty list stores "", which
     * getLineBreaks reads back as null. A null list throws inside the try and leaves the key
     * unchanged.
     */
    public void setLineBreaks(ArrayList<Integer> lineBreaks) {
        try {
            String linesStr = new String();
            for (int i = 0; i < lineBreaks.size(); i++) {
                linesStr += String.valueOf(lineBreaks.get(i));
                if (i != lineBreaks.size() - 1)
                    linesStr += ",";
            }
            json.put("linebreaks", linesStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * optDouble gives NaN when the key is absent; both refresh methods use these stored values as
     * their layout inputs.
     */
    public float getLineBreaks_CaptionLineSpace() {
        return (float)json.optDouble("linebreaks_captionlinespace");
    };

    public void setLineBreaks_CaptionLineSpace(float lineSpace) throws JSONException {
        json.put("linebreaks_captionlinespace", lineSpace);
    };

    /**
     * An absent key gives NaN, and the refresh methods' (int) cast turns that into a width of 0.
     */
    public float getLineBreaks_CaptionWidth() {
        return (float)json.optDouble("linebreaks_captionwidth");
    };

    public void setLineBreaks_CaptionWidth(float captionWidth) throws JSONException {
        json.put("linebreaks_captionwidth", captionWidth);
    };

    public float getLineBreaks_CaptionFontSize() {
        return (float)json.optDouble("linebreaks_captionfontsize");
    };

    public void setLineBreaks_CaptionFontSize(float fontSize) throws JSONException {
        json.put("linebreaks_captionfontsize", fontSize);
    };

    /**
     * An absent key gives 0 via optInt. exportJSONObject marks soft breaks only when this value is
     * above 1.
     */
    public int getLineBreaks_CaptionMaxLineCount() {
        return json.optInt("linebreaks_caption_maxlinecount");
    };

    public void setLineBreaks_CaptionMaxLineCount(int maxLineCount) throws JSONException {
        json.put("linebreaks_caption_maxlinecount", maxLineCount);
    };

    public float getLineBreaks_CaptionSlotPageRatio() {
        return (float)json.optDouble("linebreaks_caption_slotpageratio");
    };

    public void setLineBreaks_CaptionSlotPageRatio(float slotPageRatio) throws JSONException {
        json.put("linebreaks_caption_slotpageratio", slotPageRatio);
    };

    /**
     * Removes the stored line ends and all five layout parameters together, so getLineBreaks
     * returns null and exportJSONObject falls back to the unmarked text. A null json is allowed
     * here.
     */
    public void clearAllLineBreaksInfos() {
        if (json != null) {
            if (json.has("linebreaks")) {
                json.remove("linebreaks");
            }
            if (json.has("linebreaks_captionlinespace")) {
                json.remove("linebreaks_captionlinespace");
            }
            if (json.has("linebreaks_captionwidth")) {
                json.remove("linebreaks_captionwidth");
            }
            if (json.has("linebreaks_captionfontsize")) {
                json.remove("linebreaks_captionfontsize");
            }
            if (json.has("linebreaks_caption_maxlinecount")) {
                json.remove("linebreaks_caption_maxlinecount");
            }
            if (json.has("linebreaks_caption_slotpageratio")) {
                json.remove("linebreaks_caption_slotpageratio");
            }
        }
    }

    /**
     * Resolves the stored "face" name through FontManager. setFont stores the font's export name,
     * so the round trip relies on FontManager accepting that name.
     */
    public CaptionFont getFont() {
        String nameWithData = json.optString("face");
        return FontManager.getInstance().getFont(nameWithData);
    };

    /**
     * Same lookup as getFont but for any name; the slot constructor uses it to turn a preference
     * or slot font string into a CaptionFont.
     */
    public CaptionFont StringToFont(String nameWithData) {
        return FontManager.getInstance().getFont(nameWithData);
    };

    public void setFont(CaptionFont font) throws JSONException {
        json.put("face", font.getFont_export_name());
    };

    public Alignment getAlgin() {
        return Alignment.fromString(json.optString("align"));
    };

    /**
     * A null alignment removes the key instead of storing a value, after which getAlgin returns
     * null.
     */
    public void setAlgin(Alignment algin) throws JSONException {
        if (algin != null) {
            json.put("align", algin.getValue());
        }
        else {
            json.remove("align");
        }
    };

    /**
     * Prefers "verticalAlign" and falls back to "verticalAlignment" only when the first key is
     * absent; setVerticalAlign keeps both keys in step.
     */
    public VerticalAlign getVerticalAlign() {
        if (json.has("verticalAlign")) {
            return VerticalAlign.fromString(json.optString("verticalAlign"));
        }
        else {
            return VerticalAlign.fromString(json.optString("verticalAlignment"));
        }
    };

    public void setVerticalAlign(VerticalAlign verticalAlign) throws JSONException {
        if (verticalAlign != null) {
            json.put("verticalAlign", verticalAlign.getValue());
            json.put("verticalAlignment", verticalAlign.getValue());
        }
        else {
            json.remove("verticalAlign");
            json.remove("verticalAlignment");
        }
    };

    public String getColor() {
        return json.optString("color");
    };

    public void setColor(String color) throws JSONException {
        json.put("color", color);
    };

    public void setIsLocalEdited(boolean is_local_edited) throws JSONException {
        json.put("is_local_edited", is_local_edited);
    }

    public boolean isLocalEdited() {
        return json.optBoolean("is_local_edited");
    }

    public void setIsAlignEdited(boolean align) throws JSONException {
        json.put("is_align_edited", align);
    }

    /**
     * Setting this flag makes setOriginalContent stop recording.
     */
    public void setIsTextCut(boolean text_cut_default) throws JSONException {
        json.put("is_text_cut_default", text_cut_default);
    }

    public boolean isTextCut() {
        return json.optBoolean("is_text_cut_default");
    }

    /**
     * Saves by delegating to the parent page; without a parent nothing is saved.
     */
    protected void save() {
        if (page != null) {
            page.save();
        }
    };

    /**
     * When stored line ends exist and the row limit is above 1, returns a copy rebuilt from the
     * JSON string whose "str" holds the marked text from addWhiteSpaceWithLineBreaks, so the
     * caption's own text stays unmarked. Otherwise, or if building the copy throws, it returns the
     * live json itself, not a copy.
     */
    public JSONObject exportJSONObject() {

        ArrayList<Integer> lineBreaks = getLineBreaks();
        int captionMaxLineCount = getLineBreaks_CaptionMaxLineCount();

        if (lineBreaks != null && lineBreaks.size() > 0 && captionMaxLineCount > 1) {

            try {

                JSONObject jObj = new JSONObject(json.toString());
                String contentWithWhiteSpace = addWhiteSpaceWithLineBreaks();
                jObj.remove("str");
                jObj.put("str", contentWithWhiteSpace);
                return jObj;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    // Init a caption either following the default caption setting
    // or using the parent's template default caption setting.
    public WDCaption(WDPage page) {
        // page must be non-null, because its template, type and parent are read below.
        setParent(page);
        json = new JSONObject();
        try {
            // When creating social cover rear, must always use black.
            if ((page.getLayoutTemplate() != null && page.getLayoutTemplate().isSocialTemplate()
                    || (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear)
                    && page.getParent() != null && page.getParent().isSocialBook())
                    && page.getPageType() == WDPage.PageType.CoverRear
                    && page.getParent() != null && (page.getLayoutTemplate() == null || !page.getLayoutTemplate().isTextOnlyTemplate())) {
                // Reached only for a cover rear, with a parent and a template that is not
                // text-only, that belongs to a social template or a social book. Inside the first
                // parenthesis && binds tighter than ||, so the cover-rear test applies to both
                // social cases.
                setAlgin(Alignment.CERTER);
                setSize(TextSize.SMALL);
                setColor(DeviceUtils.hexStringForColor(Color.BLACK));
                setFont(FontManager.getInstance().getFont("Hind"));
            }
            else {
                // If the saved text matches no alignment, fromString returns null and setAlgin
                // then removes the align key.
                setAlgin(Alignment.fromString(PreferenceStore.instance().getString("last_align", Alignment.CERTER.getValue())));
                setSize(TextSize.fromString(PreferenceStore.instance().getString("last_size", TextSize.SMALL.getValue())));
                String lastColor = PreferenceStore.instance().getString("last_color", null);
                // Starts from the page's first default colour, so getDefaultCaptionColors must be
                // non-empty. The saved last_color replaces it only if it equals one of those
                // defaults: with defaults {A, B}, a last_color of B gives B, while a colour
                // outside the list gives A.
                int color = page.getDefaultCaptionColors()[0];
                if (lastColor != null) {
                    int foundColor = DeviceUtils.colorWithHexString(lastColor);
                    for (int c : page.getDefaultCaptionColors()) {
                        if (c == foundColor) {
                            color = foundColor;
                            break;
                        }
                    }
                }
                setColor(DeviceUtils.hexStringForColor(color));
                // When no last_font preference exists, the Slabo font's export name is used.
                setFont(FontManager.getInstance().getFont(PreferenceStore.instance().getString("last_font", FontManager.getInstance().getFont("Slabo").getFont_export_name())));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    };

    // Slot from default template, the minimal slot has: align, color, font
    public WDCaption(WDPage page, CaptionSlot slot) {
        // Of all the constructors, only this one can set a vertical alignment, and only for
        // text-only pages.
        setParent(page);
        json = new JSONObject();
        try {
            if (page.getLayoutTemplate() != null && page.getLayoutTemplate().isSocialTemplate()) {
                // Social templates take alignment and colour straight from the slot, with a fixed
                // small Hind font.
                setAlgin(slot.alignment);
                setSize(TextSize.SMALL);
                setColor(slot.color);
                setFont(FontManager.getInstance().getFont("Hind"));
            }
            // For Inner template text only page.
            // For Cover Rear's Text Only Template with Custom Text
            else if (page != null && page.isPageInnerTemplateTextOnly() || page.getPageType() == WDPage.PageType.CoverRear && page.getLayoutTemplate() != null && page.getLayoutTemplate().isTextOnlyTemplate()) {
                // Text-only pages: a null slot alignment becomes CERTER and a null vertical
                // alignment becomes CENTER. Size, colour and font follow the same preference and
                // default-colour rules as the page-only constructor.
                setAlgin(slot.alignment == null ? Alignment.CERTER : slot.alignment);
                setVerticalAlign(slot.verticalAlignment == null ? VerticalAlign.CENTER : slot.verticalAlignment);
                setSize(TextSize.fromString(PreferenceStore.instance().getString("last_size", TextSize.SMALL.getValue())));
                String lastColor = PreferenceStore.instance().getString("last_color", null);
                int color = page.getDefaultCaptionColors()[0];
                if (lastColor != null) {
                    int foundColor = DeviceUtils.colorWithHexString(lastColor);
                    for (int c : page.getDefaultCaptionColors()) {
                        if (c == foundColor) {
                            color = foundColor;
                            break;
                        }
                    }
                }
                setColor(DeviceUtils.hexStringForColor(color));
                CaptionFont font = FontManager.getInstance().getFont(PreferenceStore.instance().getString("last_font", FontManager.getInstance().getFont("Slabo").getFont_export_name()));
                setFont(font);
            }
            else {
                // Saved preferences take priority here and slot values are only the fallback.
                // slot.alignment must be non-null because its value is read eagerly.
                setAlgin(Alignment.fromString(PreferenceStore.instance().getString("last_align", slot.alignment.getValue())));
                setSize(TextSize.fromString(PreferenceStore.instance().getString("last_size", TextSize.SMALL.getValue())));
                // Unlike the branch above, the saved colour is used as is, without checking it
                // against the page's default colours; the slot colour applies only when no
                // preference exists.
                String color = PreferenceStore.instance().getString("last_color", slot.color);
                setColor(color);
                // StringToFont resolves the saved font name or, when there is no preference, the
                // slot's fontFace.
                CaptionFont font = StringToFont(PreferenceStore.instance().getString("last_font", slot.fontFace));
                setFont(font);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    };

    /**
     * Leaves the parent unset; callers must attach one with setParent before save() has any
     * effect.
     */
    public WDCaption(JSONObject json) {
        // Removes every U+00A4 marker from the whole serialized object, undoing the soft-break
        // marks that exportJSONObject adds, and then parses it again.
        String new_format = json.toString().replaceAll("\\u00A4", "");
        try {
            this.json = new JSONObject(new_format);
            String newContenet = getContent();
            // Drops all leading newlines, so "\n\nHi" becomes "Hi". A missing "str" reads as ""
            // and is written back as an empty string.
            while (!TextUtils.isEmpty(newContenet) && newContenet.startsWith("\n")) {
                newContenet = newContenet.replaceFirst("\n", "");
            }
            setContent(newContenet);
        }
        catch (JSONException e) {
            // If parsing fails, json stays null.
            e.printStackTrace();
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON string crosses the parcel. A null json is written as a null string, which
        // the parcel constructor reads back as a null json.
        String jsonStr = json == null ? null : json.toString();
        dest.writeString(jsonStr);
    }

    /**
     * Rebuilds instances through the private Parcel constructor; copy() passes this creator to
     * DeviceUtils.copy.
     */
    public static final Parcelable.Creator<WDCaption> CREATOR = new Parcelable.Creator<WDCaption>() {

        @Override
        public WDCaption createFromParcel(Parcel source) {
            return new WDCaption(source);
        };

        @Override
        public WDCaption[] newArray(int size) {
            return new WDCaption[size];
        };
    };

    /**
     * Unlike the JSON constructor, it does not strip markers or leading newlines, and it sets no
     * parent.
     */
    private WDCaption(Parcel in) {
        String jsonStr = in.readString();
        if (jsonStr != null) {
            try {
                json = new JSONObject(jsonStr);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public WDCaption copy() {
        WDCaption myCaption = DeviceUtils.copy(this, WDCaption.CREATOR);
        // Parent is not part of the copy
        myCaption.setParent(page);
        return myCaption;
    }

    /**
     * Static form of the FontManager lookup, usable without a caption instance.
     */
    public static CaptionFont fontNameByNameString(String font) {
        return FontManager.getInstance().getFont(font);
    }

    // System fonts and custom fonts use different ratio values.
    public float getTextFontPhysicalScale(CaptionFont font) {
        // BIG and MEDIUM each have one ratio for system fonts and another for custom fonts. SMALL,
        // a null size or any other size give 1.0. font is only dereferenced for BIG and MEDIUM, so
        // it may be null otherwise.
        TextSize size = getSize();
        if (size != null) {
            switch (size) {
                case BIG:
                    if (font.isIs_system_font())
                        return 1.5130434f;
                    else
                        return 1.5217391f;
                case MEDIUM:
                    if (font.isIs_system_font())
                        return 1.2434783f;
                    else
                        return 1.2608696f;
                case SMALL:
                    return 1.0f;
                default:
                    return 1.0f;
            }
        }
        return 1.0f;
    }

    /**
     * System fonts get 1.6 for BIG and 1.55 for MEDIUM and SMALL. Among custom fonts only "Hind
     * Medium" (matched ignoring case) differs, with 1.62 at any size. Every other case, including
     * a null size, returns 1.5, and font is read only when size is non-null.
     */
    public float getLineHeightScale(CaptionFont font) {
        TextSize size = getSize();
        if (size != null) {
            if (font.isIs_system_font()) {
                if (size == TextSize.BIG) {
                    return 1.6f;
                }
                else if (size == TextSize.MEDIUM) {
                    return 1.55f;
                }
                else if (size == TextSize.SMALL) {
                    return 1.55f;
                }
            }
            else {
                if (font.getFont_export_name().equalsIgnoreCase("Hind Medium")) {
                    return 1.6200001f;
                }
            }
        }
        return 1.5f;
    }

    /**
     * The size only gates the check. With any non-null size, "Lucia" gives 1.05 and "GOTHIC WEST"
     * gives 0.96, matched ignoring case; all other fonts, or a null size, give 1.0.
     */
    public float getTextTrackingScaleForDisplay(CaptionFont font) {
        TextSize size = getSize();
        if (size != null) {
            if (font.getFont_export_name().equalsIgnoreCase("Lucia")) {
                return 1.05f;
            }
            else if (font.getFont_export_name().equalsIgnoreCase("GOTHIC WEST")) {
                return 0.96f;
            }
        }
        return 1.0f;
    }

    public String getReferContent() {
        return json.optString("refercontent");
    };

    public void setReferContent(String referContent) throws JSONException {
        json.put("refercontent", referContent);
    };

    /**
     * A count of exactly 1 uses the singular label and any other count, including 0, uses the
     * plural. %,d adds the default locale's grouping, so 1234 prints as 1,234 in English locales,
     * and the label is lowercased.
     */
    public String formatSocialLikeContent(int likeCount) {
        String formatString = "";
        if (likeCount == 1) {
            formatString = String.format(Locale.getDefault(), "%,d %s", likeCount, RegionHelper.getString(R.string.TXT_LIKE).toLowerCase());
        }
        else {
            formatString = String.format(Locale.getDefault(), "%,d %s", likeCount, RegionHelper.getString(R.string.SELECT_META_DATA_ITEM_LIKES).toLowerCase());
        }
        return formatString;
    }

    /**
     * Lays out the caption text using layout inputs already stored by the setters above, so those
     * must be set first; a missing width becomes 0 and a missing row limit 0. The print path
     * measures with the caption's own font and the other path with CaptionTextLayout's comments
     * paint; both apply the slot's tracking. On a non-null result it can store the line ends with
     * their inputs and save the page, then copies the result bounds into updateRect if one is
     * given. A null result changes nothing and returns null.
     */
    public CommentsResult refreshSocialCommentsLinebreaks(boolean isSave, Rect updateRect, boolean isPrintInch) {
        String captionContent = getContent();
        int capitonMaxLineRows = getLineBreaks_CaptionMaxLineCount();
        int captionMaxWidth = (int)getLineBreaks_CaptionWidth();
        float captionFontSize = getLineBreaks_CaptionFontSize();
        float captionLineSpace = getLineBreaks_CaptionLineSpace();

        AppLogger.debug("WDCaption", "refreshSocialCommentsLinebreaks--->captionMaxLineCount = "
                + capitonMaxLineRows + ", captionWidth = " + captionMaxWidth + ", captionFontSize = "
                + captionFontSize + ", captionLineSpace = " + captionLineSpace);

        TextPaint textPaint = null;
        if (isPrintInch) {
            textPaint = CaptionTextLayout.initTextPaint(getFont(), captionFontSize, CaptionTextLayout.initCaptionTracking(page, getSlotName()));
        } else {
            textPaint = CaptionTextLayout.initCommentsTextPaint(captionFontSize, CaptionTextLayout.initCaptionTracking(page, getSlotName()));
        }

        CommentsResult commentsResult = CaptionTextLayout.validateComments(captionContent, textPaint, captionMaxWidth, capitonMaxLineRows,  captionLineSpace);
        if (commentsResult != null) {
            if (isSave) {
                try {
                    // Stores the line ends together with the inputs used, so a later export marks
                    // breaks that match this layout; the slot-page ratio is left as it was.
                    setLineBreaks(commentsResult.lineEnds);
                    setLineBreaks_CaptionLineSpace(captionLineSpace);
                    setLineBreaks_CaptionWidth(captionMaxWidth);
                    setLineBreaks_CaptionFontSize(captionFontSize);
                    setLineBreaks_CaptionMaxLineCount(capitonMaxLineRows);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // save() runs even if a setter threw, so the page is saved with whatever keys were
                // written.
                save();
            }

            if (updateRect != null) {
                updateRect.left = commentsResult.bounds.left;
                updateRect.top = commentsResult.bounds.top;
                updateRect.right = commentsResult.bounds.right;
                updateRect.bottom = commentsResult.bounds.bottom;
            }
            return commentsResult;
        } else {
            return null;
        }
    }

    /**
     * Same layout as refreshSocialCommentsLinebreaks, but it always writes the line-break keys
     * into json and never calls save(). Those keys are only persisted when something else saves
     * the page, and there is no bounds output.
     */
    public CommentsResult refreshSocialCommentsLinebreaks_WithoutSaveToFile(boolean isPrintInch) {
        String captionContent = getContent();
        int capitonMaxLineRows = getLineBreaks_CaptionMaxLineCount();
        int captionMaxWidth = (int)getLineBreaks_CaptionWidth();
        float captionFontSize = getLineBreaks_CaptionFontSize();
        float captionLineSpace = getLineBreaks_CaptionLineSpace();

        AppLogger.debug("WDCaption", "refreshSocialCommentsLinebreaks--->captionMaxLineCount = "
                + capitonMaxLineRows + ", captionWidth = " + captionMaxWidth + ", captionFontSize = " + captionFontSize);

        TextPaint textPaint = null;
        if (isPrintInch) {
            textPaint = CaptionTextLayout.initTextPaint(getFont(), captionFontSize, CaptionTextLayout.initCaptionTracking(page, getSlotName()));
        } else {
            textPaint = CaptionTextLayout.initCommentsTextPaint(captionFontSize, CaptionTextLayout.initCaptionTracking(page, getSlotName()));
        }

        CommentsResult commentsResult = CaptionTextLayout.validateComments(captionContent, textPaint, captionMaxWidth, capitonMaxLineRows,  captionLineSpace);
        if (commentsResult != null) {

            try {
                setLineBreaks(commentsResult.lineEnds);
                setLineBreaks_CaptionLineSpace(captionLineSpace);
                setLineBreaks_CaptionWidth(captionMaxWidth);
                setLineBreaks_CaptionFontSize(captionFontSize);
                setLineBreaks_CaptionMaxLineCount(capitonMaxLineRows);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return commentsResult;
        } else {
            return null;
        }
    }

    /**
     * Builds the export text by cutting the content at each stored line end and appending a U+00A4
     * marker after each cut whose last character is not a newline. Offsets must be ascending and
     * inside the content: an out-of-range or descending offset throws, and the caught exception
     * returns the unmarked content. Empty content is returned unchanged.
     */
    public String addWhiteSpaceWithLineBreaks() {

        String ret = getContent();
        if (TextUtils.isEmpty(ret)) {
            AppLogger.error("WDCaption","addWhiteSpaceWithLineBreaks--->ret==null!");
            return ret;
        }

        ArrayList<Integer> lineBreaks = getLineBreaks();

        if (lineBreaks != null && lineBreaks.size() > 0) {

            StringBuilder builder = new StringBuilder();
            try {
                // Runs one step past the last break so the tail after it is emitted too; for
                // example, "Hello world" with [6] yields "Hello " plus a marker, then "world".
                for (int i=0; i<=lineBreaks.size(); i++) {

                    int startPos = 0;
                    int endPos = 0;
                    if (i > 0) {

                        startPos = lineBreaks.get(i - 1);

                        // The tail is skipped when the last break already reaches the end of the
                        // content, so nothing empty is appended.
                        if (i == lineBreaks.size()) {

                            endPos = ret.length();
                            if (endPos <= lineBreaks.get(i - 1)) {
                                continue;
                            }
                        }
                        else {
                            endPos = lineBreaks.get(i);
                        }
                    }
                    else {
                        endPos = lineBreaks.get(i);
                    }

                    StringBuilder line = new StringBuilder(ret.substring(startPos, endPos));
                    // No marker follows the tail, and none follows a segment ending in a newline,
                    // since that break is already explicit.
                    if (i != lineBreaks.size()) {
                        char compareChar8 = ret.charAt(endPos - 1);
                        if (compareChar8 != '\n') {
                            line.append('\u00A4');
                        }
                    }

                    builder.append(line);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return ret;
            }

            ret = builder.toString();
        }

        return ret;
    }
}
