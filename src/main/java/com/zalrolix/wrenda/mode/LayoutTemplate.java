/*
 * Builds an in-memory page layout template from one JSON description and answers geometry and
 * styling lookups on it. The constructor sets defaults and then calls parseTemplate. parseTemplate
 * reads the template-wide attributes. For each of up to four layout modes present under "layouts",
 * it calls parseLayoutMode, which fills per-mode maps of photo, caption, png, line and rect slots,
 * z-order lists and raster areas. The getters read those maps by mode and, when a mode has no
 * entry, fall back to its enlarge/shrink counterpart. Static helpers map one mode to another, and
 * the parsed JSON object is kept so toJSONString can return it.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.RectF;
import android.text.TextUtils;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundSpec;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorBackground;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each per-mode map gets an entry only when that section exists in the mode's JSON. A missing key
 * therefore means the section was absent, the mode was absent, or parsing of that mode stopped on
 * an exception.
 */
public class LayoutTemplate {

    /**
     * True only when photo_count is exactly 1. It is set on the first read of photo_count in
     * parseTemplate and not on the second.
     */
    public boolean singlePhoto = false;
    protected String templateId;
    /**
     * Raw string from "ver", defaulting to "1". getCurrentVersion parses it as an int, and
     * getTemplateUID appends it to the id.
     */
    protected String version;
    protected Boolean deleteFlag = false;
    /**
     * Encoded from the template "type" value: 1 for cover, 2 for rear or coverrear, 0 for inner,
     * and 1000 for any other value or when the key is absent.
     */
    protected int layoutType;
    /**
     * Read from photo_count and left at 0 when that key is absent, which makes isTextOnlyTemplate
     * return true.
     */
    protected int slotCount;
    /**
     * Cache of thumbnail file paths per mode. getLayoutTemplateThumbnail fills it lazily, and only
     * after finding the file on disk.
     */
    protected HashMap<WDPage.LayoutMode, String> thumbnailPaths;
    /**
     * Photo slots per mode, in the order the JSON object's keys iterate. Unlike caption slots,
     * they are not sorted afterwards.
     */
    protected HashMap< WDPage.LayoutMode, ArrayList<PhotoSlot> > photoSlotsByMode;
    /**
     * Caption slots per mode, sorted by ascending top after parsing by CaptionYComparator.
     */
    protected HashMap< WDPage.LayoutMode, ArrayList<CaptionSlot> > captionSlotsByMode;
    /**
     * Entries parsed from pngslots, holding both raster and non-raster elements. The raster ones
     * are picked out through isRasterElement.
     */
    protected HashMap<WDPage.LayoutMode, ArrayList<RasterElement>> coverSlotsByMode;
    /**
     * Line slots from lineslots, stored as start and end points rather than as a box; see the
     * conversion in parseLayoutMode.
     */
    protected HashMap<WDPage.LayoutMode, ArrayList<CropRect>> lineSlotsByMode;
    /**
     * Rectangles from rectslots. Each color string is kept in the SlotInfo subtitle.
     */
    protected HashMap<WDPage.LayoutMode, ArrayList<SlotInfo>> textWrapSlotsByMode;
    /**
     * Slot names from the z_order array, in array order.
     */
    protected HashMap<WDPage.LayoutMode, ArrayList<String>> zOrderByMode;
    protected HashMap<WDPage.LayoutMode, ArrayList<RasterArea>> rasterAreasByMode;
    /**
     * Per-mode flag that is true when noTextslotMerge equals 1. parseLayoutMode stores it first
     * for every mode it parses, before reading any slot section.
     */
    protected HashMap<WDPage.LayoutMode, Boolean> noTextslotMergeByMode;
    /**
     * Modes found under "layouts", always in the fixed order Default, DefaultCP, Enlarge,
     * EnlargeCP regardless of JSON order. The isSupport checks and findRelevantLayoutMode read
     * this list.
     */
    protected ArrayList<WDPage.LayoutMode> layoutModes;
    /**
     * Key string of the mode most recently handed to parseLayoutMode.
     */
    protected String layoutModeKey;

    /**
     * Names of the per-mode JSON sections read by parseLayoutMode; "thumbnail" is not read in this
     * class.
     */
    public static String sectionThumbnail = "thumbnail";
    public static String sectionPhotoSlots = "photoslots";
    public static String sectionTextSlots = "textslots";
    public static String sectionPngSlots = "pngslots";
    public static String sectionLineSlots = "lineslots";
    public static String sectionRectSlots = "rectslots";
    /**
     * Per-slot attribute keys. The geometry keys x, y, w and h hold numbers read as doubles and
     * narrowed to float.
     */
    public static String keyString = "str";
    public static String keyPlaceHolder = "place_holder";
    public static String keyFace = "face";
    public static String keyAlign = "align";
    public static String keyVerticalAlignment = "verticalAlignment";
    public static String keySize = "size";
    public static String keyMaxHeight = "max_h";
    public static String keyColor = "color";
    public static String keyThickness = "thickness";
    public static String keyMultiLines = "multi_lines";
    public static String keyLeading = "leading";
    public static String keyTextTracking = "text_tracking"; // default : -10000
    public static String keyTextTopOffset = "text_top_offset";
    public static String keyId = "id";
    public static String keyPng = "png";
    public static String keyPositionRefSlot = "position_ref_slot";
    public static String keyIsFoil = "is_foil";
    public static String keyVersion = "ver";
    public static String keyPhotoCount = "photo_count";
    public static String keyLayouts = "layouts";
    public static String keyX = "x";
    public static String keyY = "y";
    public static String keyW = "w";
    public static String keyS = "s";
    public static String keyT = "t";
    public static String keyR = "p";
    public static String keyLetterR = "r";
    public static String keyZOrder = "z_order";
    public static String keyRasterAreas = "raster_areas";
    public static String keyHeight = "h";
    /**
     * Template-level type key. keyCaptionType below has the same string but is read inside each
     * text slot, so the two never collide.
     */
    public static String keyType = "type";
    /**
     * Accepted template type values, compared ignoring case; rear and coverrear both give
     * layoutType 2.
     */
    public static String typeCover = "cover";
    public static String typeInner = "inner";
    public static String typeRear = "rear";
    public static String typeCoverRear = "coverrear";
    public static String suffixRectangle = "-rectangle";
    public static String suffixDefault = "-default";
    public static String keyIsOverlap = "is_overlap"; //determine whether photo slot can be overlapped. Default value is 0
    public static String keyCaptionType = "type";  //caption type of a text slot
    public static String keyRef = "ref"; // ref slot name
    /**
     * Template key whose value is portrait, square or landscape, mapped to photoSharp 0, 1 and 2.
     */
    public static String keyPhotoSharp = "photo_sharp";
    public static String keySortOrder = "sort_order";
    /**
     * Keys for the light and dark preview thumbnails. Their values pass through
     * LayoutTemplateManager.makeInternaleStoragePath before being stored.
     */
    public static String keyThumbnailLight = "template_thumbnail_light";
    public static String keyThumbnailDark = "template_thumbnail_dark";
    private boolean layoutOverlap; // Indicate whether the layout can be overlapped or not.
    private boolean bgMenuDisable;  //if yes the background menu is disabled
    private int position; // 0 = none 1= left 2= right
    /**
     * Id read with optString, so it is empty rather than null when absent; getRelatedTemplate
     * treats empty as no relation.
     */
    private String relatedTemplateId;
    private int category; //0 normal template, 1 social book, 2 foil, 3 mask, 4 premade book
    private int photoSharp; //-1, default value 0, portrait 1,square 2 landscape
    /**
     * Starts at 999 in the constructor and is changed in this class only through setSortOrder;
     * keySortOrder is not read here.
     */
    private int sortOrder;
    /**
     * Paths returned by getPreviewThumbnail, chosen by theme; either can stay null when its key is
     * missing or empty.
     */
    private String previewThumbnailDark;
    private String previewThumbnailLight;
    /**
     * foil png path
     **/
    private String foilPng;

    /**
     * A non-empty value means the background color is fixed. It is null when the key is absent
     * because optString is given a null fallback.
     */
    private String fixedBgColor;

    /**
     * Background built from default_bg_color by prefix: a color for "#", a theme for "theme_",
     * otherwise a pattern looked up by name.
     */
    private BackgroundSpec defaultBackground;

    /**
     * Background specs parsed from bg_color_blacklist. Entries that are empty or that
     * BackgroundSpec.parseString rejects are left out.
     */
    private List<BackgroundSpec> backgroundBlackList;

    private static final String TAG = "LayoutTemplate";
    /**
     * The JSON object given to the constructor, kept as-is for toJSONString.
     */
    private JSONObject json;

    /**
     * Template-level keys for foil art, background color rules and the per-slot flags of png
     * slots.
     */
    public static String keyFoilPng = "foilpng";
    public static String keyFixedBgColor = "fixed_bg_color";
    public static String keyShowOriginal = "show_original";
    public static String keyIsRaster = "is_raster";
    public static String keyIsRasterNoColorChange = "is_raster_no_color_change";      //% 检测raster element是否能变颜色
    public static String keyRasterColor = "raster_color";                //% raster color默认值
    public static String keyDefaultBgColor = "default_bg_color";
    public static String keyBgMenuDisable = "bg_menu_disable";
    public static String keyNoTextslotMerge = "noTextslotMerge"; // 是否将textslot合并到文字说明

    /**
     * Creates every map and list before parsing, so the per-mode getters never meet a null map
     * after construction. The defaults set here are what remain when a key is missing or when
     * parseTemplate stops early on an exception.
     */
    public LayoutTemplate(JSONObject jsonObject) {
        this.thumbnailPaths = new HashMap<>();
        this.photoSlotsByMode = new HashMap<>();
        this.captionSlotsByMode = new HashMap<>();
        this.coverSlotsByMode = new HashMap<>();
        this.lineSlotsByMode = new HashMap<>();
        this.textWrapSlotsByMode = new HashMap<>();
        this.zOrderByMode = new HashMap<>();
        this.rasterAreasByMode = new HashMap<>();
        this.noTextslotMergeByMode = new HashMap<>();
        this.layoutModes = new ArrayList<>();
        this.version = "1";
        this.layoutType = 0;
        this.layoutOverlap = false;
        this.bgMenuDisable = false;
        this.position = 0;
        this.category = 0;
        this.photoSharp = -1;
        this.sortOrder = 999;
        this.fixedBgColor = null;
        this.defaultBackground = null;
        this.json = null;
        this.backgroundBlackList = new ArrayList<>();
        parseTemplate(jsonObject);
    }

    /**
     * Returns the slots of the requested mode. If that mode has no entry, it returns the slots of
     * its enlarge/shrink counterpart instead: asking ModeEnlarge on a template that only defines
     * ModeDefault gives the ModeDefault slots. The result is null when neither mode has photo
     * slots.
     */
    public ArrayList<PhotoSlot> getLayoutTemplatePhotoSlots(WDPage.LayoutMode layoutMode) {
        if (photoSlotsByMode == null) {
            return null;
        }
        ArrayList<PhotoSlot> templatePhotoSlots = photoSlotsByMode.get(layoutMode);
        if (templatePhotoSlots == null) {
            return photoSlotsByMode.get(findRelevantLayoutModeByEnlargeShrink(layoutMode));
        }
        return photoSlotsByMode.get(layoutMode);
    }

    /**
     * Uses the same counterpart fallback as the photo lookup. An empty list comes back only when
     * the map itself is null; a mode and counterpart that are both missing still yield null.
     */
    public ArrayList<CaptionSlot> getLayoutTemplateCaptionSlots(WDPage.LayoutMode layoutMode) {
        if (captionSlotsByMode == null) {
            return new ArrayList<CaptionSlot>();
        }
        ArrayList<CaptionSlot> _captionSlots = captionSlotsByMode.get(layoutMode);
        if (_captionSlots == null) {
            return captionSlotsByMode.get(findRelevantLayoutModeByEnlargeShrink(layoutMode));
        }
        return captionSlotsByMode.get(layoutMode);
    }

    /**
     * Counterpart fallback as in the other slot getters; null when neither mode has a lineslots
     * section.
     */
    public ArrayList<CropRect> getLayoutTemplateLineSlots(WDPage.LayoutMode layoutMode) {
        if (lineSlotsByMode == null) {
            return new ArrayList<CropRect>();
        }
        ArrayList<CropRect> lineSlots = lineSlotsByMode.get(layoutMode);
        if (lineSlots == null) {
            return lineSlotsByMode.get(findRelevantLayoutModeByEnlargeShrink(layoutMode));
        }
        return lineSlotsByMode.get(layoutMode);
    }

    /**
     * Returns the rectslots entries, with the same counterpart fallback and the same null result
     * when both modes lack them.
     */
    public ArrayList<SlotInfo> getLayoutTemplateTextWrapSlots(WDPage.LayoutMode layoutMode) {
        if (textWrapSlotsByMode == null) {
            return new ArrayList<SlotInfo>();
        }
        ArrayList<SlotInfo> slotInfos = textWrapSlotsByMode.get(layoutMode);
        if (slotInfos == null) {
            return textWrapSlotsByMode.get(findRelevantLayoutModeByEnlargeShrink(layoutMode));
        }
        return textWrapSlotsByMode.get(layoutMode);
    }

    /**
     * Returns every png-slot element, raster or not, falling back to the counterpart mode; null
     * when neither mode defines pngslots.
     */
    public ArrayList<RasterElement> getLayoutTemplateCoverSlots(WDPage.LayoutMode layoutMode) {
        if (coverSlotsByMode == null)
            return null;

        ArrayList<RasterElement> scaleSlots = coverSlotsByMode.get(layoutMode);
        if (scaleSlots == null) {
            return coverSlotsByMode.get(findRelevantLayoutModeByEnlargeShrink(layoutMode));
        }
        return coverSlotsByMode.get(layoutMode);
    }

    /**
     * Scans the png elements of the mode, including the counterpart fallback, and stops at the
     * first one flagged as raster.
     */
    public boolean hasRasterElementWithLayoutMode(WDPage.LayoutMode layoutMode) {
        boolean bResult = false;
        ArrayList<RasterElement> rasterElements = getLayoutTemplateCoverSlots(layoutMode);
        if (rasterElements != null && rasterElements.size() > 0) {
            for (RasterElement e : rasterElements) {
                if (e.isRasterElement()) {
                    bResult = true;
                    break;
                }
            }
        }
        return bResult;
    }

    /**
     * Always returns a fresh list, empty when the mode has no png elements or none is flagged as
     * raster, so callers need no null check.
     */
    public ArrayList<RasterElement> getRasterElementWithLayoutMode(WDPage.LayoutMode layoutMode) {
        ArrayList<RasterElement> scaleSlotsResult = new ArrayList<>();
        ArrayList<RasterElement> rasterElements = getLayoutTemplateCoverSlots(layoutMode);
        if (rasterElements != null && rasterElements.size() > 0) {
            for (RasterElement e : rasterElements) {
                if (e.isRasterElement()) {
                    scaleSlotsResult.add(e);
                }
            }
        }
        return scaleSlotsResult;
    }

    /**
     * Matches on the slot name that parseLayoutMode stored in each element's text field, using an
     * exact, case-sensitive comparison. Only raster elements are searched, so a non-raster png
     * slot with that name gives null.
     */
    public RasterElement getRasterSlotWithLayoutMode(WDPage.LayoutMode layoutMode, String slotName) {
        RasterElement result = null;
        ArrayList<RasterElement> rasterElements = getRasterElementWithLayoutMode(layoutMode);
        if (rasterElements != null && rasterElements.size() > 0) {
            for (RasterElement e : rasterElements) {
                if (!TextUtils.isEmpty(e.text) && e.text.equals(slotName)) {
                    result = e;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Slot names in drawing order for the mode or its counterpart; null when neither has a z_order
     * array.
     */
    public ArrayList<String> getZOrderWithLayoutMode(WDPage.LayoutMode layoutMode) {
        if (zOrderByMode == null)
            return null;

        ArrayList<String> zOrder = zOrderByMode.get(layoutMode);
        if (zOrder == null) {
            return zOrderByMode.get(findRelevantLayoutModeByEnlargeShrink(layoutMode));
        }
        return zOrderByMode.get(layoutMode);
    }

    /**
     * Raster areas for the mode or its counterpart; null when neither has a raster_areas array.
     */
    public ArrayList<RasterArea> getRasterAreasWithLayoutMode(WDPage.LayoutMode layoutMode) {
        if (rasterAreasByMode == null)
            return null;

        ArrayList<RasterArea> rasterAreas = rasterAreasByMode.get(layoutMode);
        if (rasterAreas == null) {
            return rasterAreasByMode.get(findRelevantLayoutModeByEnlargeShrink(layoutMode));
        }
        return rasterAreasByMode.get(layoutMode);
    }

    /**
     * Builds the file name from the cache path, the template UID, an underscore, the mode value
     * and ".png"; for id abc at version 3 the name starts with abc.3_. A path is cached only once
     * the file exists, so a missing file is checked again on the next call and null is returned
     * meanwhile.
     */
    public String getLayoutTemplateThumbnail(WDPage.LayoutMode layoutMode) {
        if (!thumbnailPaths.containsKey(layoutMode)) {
            String thumbnailPath = LayoutTemplateManager.getLayoutTemplateCachePath() + getTemplateUID() + "_" + layoutMode.getValue() + ".png";
            File file = new File(thumbnailPath);
            if (file.exists()) {
                thumbnailPaths.put(layoutMode, thumbnailPath);
            }
        }
        return thumbnailPaths.get(layoutMode);
    }

    public ArrayList<WDPage.LayoutMode> getLayoutModes() {
        return layoutModes;
    }

    /**
     * Gives -1 when version is null or empty. Otherwise it parses the string, and Integer.valueOf
     * throws NumberFormatException if the string is not a plain integer.
     */
    public int getCurrentVersion() {
        int iResult = -1;
        if (version != null && !version.isEmpty()) {
            iResult = Integer.valueOf(version);
        }
        return iResult;
    }

    public boolean isLayoutOverlap() {
        return this.layoutOverlap;
    }

    /**
     * Reads the flag for exactly this mode, with no fallback to a counterpart mode.
     */
    public boolean isNoTextslotMerge(WDPage.LayoutMode layoutMode) {
        return this.noTextslotMergeByMode != null && this.noTextslotMergeByMode.get(layoutMode);
    }

    String getTemplateId() {
        return templateId;
    }

    /**
     * Joins id and version with a dot, so id abc at version 3 yields abc.3; the thumbnail file
     * names use this value.
     */
    public String getTemplateUID() {
        return templateId + "." + version;
    }

    public Boolean getDelteFlag() {
        return deleteFlag;
    }

    public void setDelteFlag(Boolean bFlag) {
        deleteFlag = bFlag;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns the JSON object from the constructor, so changes made through setSortOrder,
     * setPosition and the other setters do not appear in the result.
     */
    public String toJSONString() {
        if (json == null) {
            return null;
        }
        return json.toString();
    }

    public int getSlotCount() {
        return this.slotCount;
    }

    /**
     * Checks only the exact mode, with no counterpart fallback. Text-only templates are judged by
     * their caption slots and all others by their photo slots.
     */
    public boolean containsLayoutMode(WDPage.LayoutMode layoutMode) {
        if (isTextOnlyTemplate()) {
            if (captionSlotsByMode == null) {
                return false;
            }
            return captionSlotsByMode.containsKey(layoutMode);
        } else {
            if (photoSlotsByMode == null) {
                return false;
            }
            return photoSlotsByMode.containsKey(layoutMode);
        }
    }

    /**
     * Only cover (1) and back cover (2) templates use the slot's own text, with its first date
     * token filled in by formatDateTokens; any exception there is logged and leaves result null.
     * An empty or null result falls back to a resource string: TXT_DEFAULT_CAPTION when titleID
     * starts with t0, otherwise TXT_DEFAULT_CAPTION_OTHERS.
     */
    public String getDefaultCaptionText(String titleID, WDPage.LayoutMode layoutMode) {
        String result = null;
        if (layoutType == 1 || layoutType == 2) {
            ArrayList<CaptionSlot> list = getLayoutTemplateCaptionSlots(layoutMode);
            for (CaptionSlot slot : list != null ? list : new ArrayList<CaptionSlot>()) {
                // Slot names are compared ignoring case, and the first match ends the search.
                if (slot.imagePath.equalsIgnoreCase(titleID)) {
                    try {
                        result = formatDateTokens(slot.text);
                    } catch (Exception e) {
                        PhotobookLogger.error("getDefaultCaptionText--->" + e.toString());
                    }
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(result)) {
            if (titleID.startsWith("t0")) {
                result = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
            } else {
                result = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION_OTHERS);
            }
        }
        return result;
    }

    /**
     * Returns the place_holder value of the first caption slot whose name matches titleID ignoring
     * case, or null when no slot matches or the slot had no place_holder.
     */
    public String getPlaceHolderText(String titleID, WDPage.LayoutMode layoutMode) {
        String result = null;
        ArrayList<CaptionSlot> list = getLayoutTemplateCaptionSlots(layoutMode);
        for (CaptionSlot slot : list) {
            if (slot.imagePath.equalsIgnoreCase(titleID)) {
                try {
                    result = slot.placeHolder;
                } catch (Exception e) {
                    PhotobookLogger.error("getDefaultCaptionText--->" + e.toString());
                }
                break;
            }
        }
        return result;
    }

    /**
     * Picks the dark or light preview path; the chosen one may be null even when the other is set.
     */
    public String getPreviewThumbnail(boolean isDarkTheme) {
        return isDarkTheme ? previewThumbnailDark : previewThumbnailLight;
    }

    public int getLayoutType() {
        return this.layoutType;
    }

    /**
     * Replaces the first brace-delimited token of the form name:pattern with the current date
     * formatted by that SimpleDateFormat pattern. The text comes back unchanged when there is no
     * brace pair, when the closing brace precedes the opening one, or when the token does not
     * split into exactly two parts on ':'.
     */
    private String formatDateTokens(String text) {

        int indexOpen = text.indexOf('{');
        if(indexOpen > -1){

            int indexClose = text.indexOf('}');
            if(indexClose > -1 && indexClose > indexOpen){

                // For "Since {d:yyyy}" the token is d:yyyy, parts[1] is yyyy, and the result is
                // "Since " followed by the current four-digit year.
                String token = text.substring(indexOpen + 1, indexClose);
                String[] parts = token.split(":");
                if(parts.length == 2){
                    String format = parts[1];
                    SimpleDateFormat dateFormatter;

                    // The locale follows the region reported by RegionHelper and defaults to US.
                    // It matters for patterns with month or day names; Belgium takes the helper's
                    // current locale instead of a fixed one.
                    Locale locale = Locale.US;

                    if (RegionHelper.isFR()) {
                        locale = Locale.FRANCE;
                    } else if (RegionHelper.isUK()) {
                        locale = Locale.UK;
                    } else if (RegionHelper.isDE()) {
                        locale = Locale.GERMANY;
                    } else if (RegionHelper.isIT()) {
                        locale = Locale.ITALY;
                    } else if (RegionHelper.isES()) {
                        locale = new Locale("es", "ES");
                    } else if (RegionHelper.isIE()) {
                        locale = new Locale("en", "IE");
                    } else if (RegionHelper.isNL()) {
                        locale = new Locale("nl", "NL");
                    } else if (RegionHelper.isIN()) {
                        locale = new Locale("en", "IN");
                    } else if (RegionHelper.isBE()) {
                        locale = RegionHelper.getCurrentLocale();
                    }

                            // An invalid pattern makes SimpleDateFormat throw
                            // IllegalArgumentException, which reaches the caller's catch block.
                            dateFormatter = new SimpleDateFormat(format, locale);

                    String dateOut = dateFormatter.format(new Date());

                    // String.replace swaps every occurrence of the exact token text, so a repeated
                    // identical token is replaced too, while a different second token is left as
                    // written.
                    return text.replace(text.substring(indexOpen, indexClose + 1), dateOut);

                }

            }

        }
        return text;
    }

    /**
     * Reads the template attributes into fields. Any exception is caught and logged, so parsing
     * stops at the failing point and the fields not yet reached keep their constructor defaults.
     */
    private void parseTemplate(JSONObject jsonObject) {
        try {
            // Resets the photo, caption, cover, merge-flag, thumbnail and mode collections before
            // they are refilled.
            this.photoSlotsByMode.clear();
            this.captionSlotsByMode.clear();
            this.coverSlotsByMode.clear();
            this.noTextslotMergeByMode.clear();
            this.thumbnailPaths.clear();
            this.layoutModes.clear();
            this.json = jsonObject;
            // opt is checked first so that a missing id or version leaves the current value in
            // place instead of throwing.
            if (jsonObject.opt(keyId) != null) {
                this.templateId = jsonObject.getString(keyId);
            }
            if (jsonObject.opt(keyVersion) != null) {
                this.version = jsonObject.getString(keyVersion);
            }

            if (jsonObject.opt(keyPhotoCount) != null) {
                this.slotCount = jsonObject.getInt(keyPhotoCount);
                this.singlePhoto = (this.slotCount == 1);
            }

            // A missing type key gets the same 1000 as an unknown value.
            if (jsonObject.opt(keyType) != null) {
                String layoutTypeString = jsonObject.getString(keyType);
                if (layoutTypeString.compareToIgnoreCase(typeCover) == 0) {
                    this.layoutType = 1; //cover
                } else if (layoutTypeString.compareToIgnoreCase(typeRear) == 0 || layoutTypeString.compareToIgnoreCase(typeCoverRear) == 0) {
                    this.layoutType = 2; //back cover
                } else if (layoutTypeString.equalsIgnoreCase(typeInner)) {
                    this.layoutType = 0; //inner
                } else {
                    this.layoutType = 1000; //background
                }
            } else {
                this.layoutType = 1000;
            }

            // optString returns an empty string for a missing key, so only non-empty names are
            // turned into paths.
            if (!TextUtils.isEmpty(jsonObject.optString(keyThumbnailLight))) {
                this.previewThumbnailLight = LayoutTemplateManager.makeInternaleStoragePath(jsonObject.optString(keyThumbnailLight));
            }

            if (!TextUtils.isEmpty(jsonObject.optString(keyThumbnailDark))) {
                this.previewThumbnailDark = LayoutTemplateManager.makeInternaleStoragePath(jsonObject.optString(keyThumbnailDark));
            }
            if (jsonObject.opt(keyLayouts) != null) {
                // The cast assumes "layouts" is an object; any other type throws and ends the
                // whole parse.
                JSONObject layouts = (JSONObject) jsonObject.get(keyLayouts);

                // Check the keys and parse any valid ones
                if (layouts.opt(WDPage.LayoutMode.ModeDefault.getValue()) != null) {
                    // Each mode is added to layoutModes before it is parsed. While ModeDefault is
                    // parsed, isSupportEnlargeMode therefore only sees modes already added, which
                    // affects the cover fit setting.
                    this.layoutModes.add(WDPage.LayoutMode.ModeDefault);
                    this.parseLayoutMode(layouts, WDPage.LayoutMode.ModeDefault.getValue(), WDPage.LayoutMode.ModeDefault);
                }

                if (layouts.opt(WDPage.LayoutMode.ModeDefaultCP.getValue()) != null) {
                    this.layoutModes.add(WDPage.LayoutMode.ModeDefaultCP);
                    this.parseLayoutMode(layouts, WDPage.LayoutMode.ModeDefaultCP.getValue(), WDPage.LayoutMode.ModeDefaultCP);
                }

                if (layouts.opt(WDPage.LayoutMode.ModeEnlarge.getValue()) != null) {
                    this.layoutModes.add(WDPage.LayoutMode.ModeEnlarge);
                    this.parseLayoutMode(layouts, WDPage.LayoutMode.ModeEnlarge.getValue(), WDPage.LayoutMode.ModeEnlarge);
                }

                if (layouts.opt(WDPage.LayoutMode.ModeEnlargeCP.getValue()) != null) {
                    this.layoutModes.add(WDPage.LayoutMode.ModeEnlargeCP);
                    this.parseLayoutMode(layouts, WDPage.LayoutMode.ModeEnlargeCP.getValue(), WDPage.LayoutMode.ModeEnlargeCP);
                }
            }

            // Reads photo_count a second time; singlePhoto keeps the value set by the first read.
            if (jsonObject.opt(keyPhotoCount) != null) {
                this.slotCount = jsonObject.getInt(keyPhotoCount);
            }

            //if is_overlap==1, photo can overlay, default is 0
            this.layoutOverlap = (jsonObject.optInt(keyIsOverlap, 0) == 1);

            // optString yields an empty string when the key is missing, so foilPng ends up empty
            // rather than null in that case.
            foilPng = jsonObject.optString(keyFoilPng);

            if (!TextUtils.isEmpty(foilPng)) {
                foilPng = LayoutTemplateManager.makeInternaleStoragePath(foilPng);
            }
            // Check if the background color is fixed or it can be changed by user
            fixedBgColor = jsonObject.optString(keyFixedBgColor, null);
            // Read through WrendaCommonUtils.optBoolean with false as the fallback when the key is
            // absent.
            bgMenuDisable = WrendaCommonUtils.optBoolean(jsonObject, keyBgMenuDisable, false);

            // The prefix decides the kind: a "#" value becomes a ColorBackground, a "theme_" value
            // is looked up as a theme, and any other name is looked up as a pattern. The lookups
            // may return null, which leaves no default background.
            String colorStr = jsonObject.optString(keyDefaultBgColor, null);
            if (!TextUtils.isEmpty(colorStr)) {
                if (colorStr.startsWith("#")) {
                    defaultBackground = new ColorBackground(colorStr);
                } else if (colorStr.startsWith("theme_")) {
                    defaultBackground = DeveloperPreferences.getThemeByName(colorStr);
                } else {
                    defaultBackground = DeveloperPreferences.getPatternByName(colorStr);
                }
            }

            JSONArray bg_array = jsonObject.optJSONArray("bg_color_blacklist");
            // The list is reset on every parse, so entries from an earlier JSON do not remain.
            if (backgroundBlackList == null) {
                backgroundBlackList = new ArrayList<>();
            } else {
                backgroundBlackList.clear();
            }
            if (bg_array != null && bg_array.length() > 0) {
                for (int i = 0; i < bg_array.length(); i++) {
                    String spec = bg_array.optString(i);
                    if (!TextUtils.isEmpty(spec)) {
                        BackgroundSpec backgroundSpec = BackgroundSpec.parseString(spec);
                        if (backgroundSpec != null) {
                            backgroundBlackList.add(backgroundSpec);
                        }
                    }
                }
            }

            String strPosition = jsonObject.optString(LayoutTemplateManager.keyPosition);
            this.relatedTemplateId = jsonObject.optString(LayoutTemplateManager.keyRelatedTemplateId);
            String strTemplateCategory = jsonObject.optString(LayoutTemplateManager.keyTemplateCategory);

            String strPhotoSharp = jsonObject.optString(keyPhotoSharp);
            // "left" gives 1 and "right" gives 2, ignoring case; an empty value gives 0. Any other
            // value leaves position as it was, which is 0 right after construction.
            if (TextUtils.isEmpty(strPosition)) {
                this.position = 0;
            } else {
                if (strPosition.equalsIgnoreCase("left")) {
                    this.position = 1;
                } else if (strPosition.equalsIgnoreCase("right")) {
                    this.position = 2;
                }
            }
            // Known names map to 1 to 4 ignoring case, and an empty value gives 0. An unknown name
            // leaves the current category unchanged.
            if (TextUtils.isEmpty(strTemplateCategory)) {
                this.category = 0;
            } else {
                if (strTemplateCategory.equalsIgnoreCase("social_book")) {
                    this.category = 1; //social book
                } else if (strTemplateCategory.equalsIgnoreCase("foil")) {
                    this.category = 2; //foil template
                } else if (strTemplateCategory.equalsIgnoreCase("mask")) {
                    this.category = 3; //mask template
                } else if (strTemplateCategory.equalsIgnoreCase("premade_book")) {
                    this.category = 4; //Premade Photobook
                }
            }
            // portrait, square and landscape map to 0, 1 and 2, and an empty value gives -1. An
            // unknown word leaves the current value unchanged.
            if (TextUtils.isEmpty(strPhotoSharp)) {
                this.photoSharp = -1;
            } else {
                if (strPhotoSharp.equalsIgnoreCase("portrait")) {
                    this.photoSharp = 0;
                } else if (strPhotoSharp.equalsIgnoreCase("square")) {
                    this.photoSharp = 1;
                } else if (strPhotoSharp.equalsIgnoreCase("landscape")) {
                    this.photoSharp = 2;
                }
            }

        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }

    }

    /**
     * Parses one mode's config object into the per-mode maps under layoutModeEnum. Each section
     * gets a map entry only when its key is present. An exception is caught and logged, so the
     * sections after the failing one are missing for this mode, while parseTemplate still goes on
     * to the next mode.
     */
    private void parseLayoutMode(JSONObject layouts, String layoutMode, WDPage.LayoutMode layoutModeEnum) {
        try {
            // Parse the metrics of a single layout mode.
            this.layoutModeKey = layoutMode;
            JSONObject config = layouts.getJSONObject(layoutMode);
            // Only the value 1 counts as true; a missing key stores false.
            boolean bNoTextslotMerge = config.optInt(keyNoTextslotMerge, 0) == 1;
            noTextslotMergeByMode.put(layoutModeEnum, bNoTextslotMerge);

            // Parse photo slots
            if (config.opt(sectionPhotoSlots) != null) {
                JSONObject photoSlots = config.getJSONObject(sectionPhotoSlots);
                // Parse each photo slot inside the template's slot definition
                ArrayList<PhotoSlot> array = new ArrayList<PhotoSlot>();
                Iterator<String> slotiterator = photoSlots.keys();
                while (slotiterator.hasNext()) {
                    String key = slotiterator.next();
                    // The slot name is the JSON key itself and is stored in imagePath. Missing
                    // geometry keys leave the PhotoSlot's own initial values.
                    if (photoSlots.opt(key) != null) {
                        PhotoSlot emptySlot = new PhotoSlot();
                        emptySlot.imagePath = key;//slot name, such as p1...
                        JSONObject objSlot = photoSlots.getJSONObject(emptySlot.imagePath);

                        if (objSlot.opt(keyX) != null) {
                            emptySlot.left = (float) objSlot.getDouble(keyX);
                        }
                        if (objSlot.opt(keyY) != null) {
                            emptySlot.top = (float) objSlot.getDouble(keyY);
                        }
                        if (objSlot.opt(keyW) != null) {
                            emptySlot.width = (float) objSlot.getDouble(keyW);
                        }
                        if (objSlot.opt(keyHeight) != null) {
                            emptySlot.height = (float) objSlot.getDouble(keyHeight);
                        }
                        // Only cover templates set the fit flag: it is true when
                        // isSupportEnlargeMode is false at this moment. Because layoutModes is
                        // still being filled, a ModeDefault slot on a template that also defines
                        // ModeEnlarge is parsed before ModeEnlarge is added.
                        if (layoutType == 1) {
                            //on a cover, the slot starts fitted only if no enlarge mode is supported
                            if (isSupportEnlargeMode()) {
                                emptySlot.setFitInit(false);
                            } else {
                                emptySlot.setFitInit(true);
                            }

                        }
                        array.add(emptySlot);
                    }
                }
                photoSlotsByMode.put(layoutModeEnum, array);
            }

            // Parse text slots
            ArrayList<CaptionSlot> array = new ArrayList<CaptionSlot>();
            if (config.opt(sectionTextSlots) != null) {
                JSONObject textSlots = config.getJSONObject(sectionTextSlots);
                // Parse each text slot inside the template's slot definition
                Iterator<String> slotiterator = textSlots.keys();
                while (slotiterator.hasNext()) {
                    String key = slotiterator.next();
                    if (textSlots.opt(key) != null) {
                        CaptionSlot emptySlot = new CaptionSlot();
                        emptySlot.imagePath = key;//slot name, such as t0...

                        // Text slots are keyed by name as for photo slots, and every style
                        // attribute is optional.
                        JSONObject objSlot = textSlots.getJSONObject(emptySlot.imagePath);
                        if (objSlot == null) {
                            continue;
                        }
                        if (objSlot.opt(keyX) != null) {
                            emptySlot.left = (float) objSlot.getDouble(keyX);
                        }
                        if (objSlot.opt(keyY) != null) {
                            emptySlot.top = (float) objSlot.getDouble(keyY);
                        }
                        if (objSlot.opt(keyW) != null) {
                            emptySlot.width = (float) objSlot.getDouble(keyW);
                        }
                        if (objSlot.opt(keyHeight) != null) {
                            emptySlot.height = (float) objSlot.getDouble(keyHeight);
                        }

                        if (objSlot.opt(keyString) != null) {
                            emptySlot.text = objSlot.getString(keyString);
                        }
                        if (objSlot.opt(keyPlaceHolder) != null) {
                            emptySlot.placeHolder = objSlot.getString(keyPlaceHolder);
                        }
                        if (objSlot.opt(keyFace) != null) {
                            emptySlot.fontFace = objSlot.getString(keyFace);
                        }
                        if (objSlot.opt(keyAlign) != null) {
                            emptySlot.alignment = WDCaption.Alignment.fromString(objSlot.getString(keyAlign));
                        }
                        if (objSlot.opt(keyVerticalAlignment) != null) {
                            emptySlot.verticalAlignment = WDCaption.VerticalAlign.fromString(objSlot.getString(keyVerticalAlignment));
                        }
                        if (objSlot.opt(keySize) != null) {
                            emptySlot.textSize = WDCaption.TextSize.fromString(objSlot.getString(keySize));
                        }
                        if (objSlot.opt(keyMaxHeight) != null) {
                            emptySlot.maxHeight = (float) objSlot.getDouble(keyMaxHeight);
                        }
                        // Leading is set only when the key exists, so a missing key keeps the
                        // CaptionSlot's own default.
                        if (objSlot.has(keyLeading)) {
                            emptySlot.leading = objSlot.optDouble(keyLeading);
                        }
                        emptySlot.textTracking = objSlot.optInt(keyTextTracking, -10000);
                        if(objSlot.has(keyTextTopOffset)){
                            emptySlot.textTopOffset = (float) objSlot.optDouble(keyTextTopOffset);
                        }

                        // A missing color is stored as null, not as an empty string.
                        emptySlot.color = objSlot.optString(keyColor, null);

                        // Caption type falls back to Normal when the slot has none, so slots built
                        // here never carry a null type.
                        if (!TextUtils.isEmpty(objSlot.optString(keyCaptionType))) {
                            emptySlot.captionType = CaptionSlot.CaptionType.fromString(objSlot.optString(keyCaptionType));
                        } else {
                            emptySlot.captionType = CaptionSlot.CaptionType.Normal;
                        }
                        // optString gives an empty string when ref is missing, so ref is never
                        // null on slots built here.
                        emptySlot.ref = objSlot.optString(keyRef);
                        emptySlot.titleSid = objSlot.optString("cap_title_sid");
                        emptySlot.multiLines = WrendaCommonUtils.optBoolean(objSlot, keyMultiLines, false);

                        array.add(emptySlot);
                    }
                }
                //sort the caption slots from top to bottom
                Collections.sort(array, new CaptionYComparator());
                captionSlotsByMode.put(layoutModeEnum, array);
            }

            // Parse png slots
            ArrayList<RasterElement> scaleSlots = new ArrayList<RasterElement>();

            if (config.opt(sectionPngSlots) != null) {
                JSONObject pngSlots = config.getJSONObject(sectionPngSlots);
                // Parse each png slot inside the template's slot definition
                Iterator<String> slotiterator = pngSlots.keys();
                while (slotiterator.hasNext()) {
                    String key = slotiterator.next();
                    if (pngSlots.opt(key) != null) {
                        // The slot name is kept in the element's text field, which
                        // getRasterSlotWithLayoutMode matches on.
                        RasterElement rasterElement = new RasterElement();
                        rasterElement.text = key;//slotname;

                        JSONObject objSlot = pngSlots.getJSONObject(rasterElement.text);

                        if (objSlot == null) {
                            continue;
                        }
                        if (objSlot.opt(keyX) != null) {
                            rasterElement.left = (float) objSlot.getDouble(keyX);
                        }
                        if (objSlot.opt(keyY) != null) {
                            rasterElement.top = (float) objSlot.getDouble(keyY);
                        }
                        if (objSlot.opt(keyW) != null) {
                            rasterElement.width = (float) objSlot.getDouble(keyW);
                        }
                        if (objSlot.opt(keyHeight) != null) {
                            rasterElement.height = (float) objSlot.getDouble(keyHeight);
                        }
                        //Set is_show_original & raster or vector element
                        rasterElement.setShowOriginal(WrendaCommonUtils.optBoolean(objSlot, keyShowOriginal, false));
                        rasterElement.setRasterElement(WrendaCommonUtils.optBoolean(objSlot, keyIsRaster, false));
                        if (objSlot.has(keyRasterColor)) {
                            rasterElement.setRasterElementDefaultColor(objSlot.optString(keyRasterColor));
                        }
                        rasterElement.setRasterElementNoColorChange(WrendaCommonUtils.optBoolean(objSlot, keyIsRasterNoColorChange, false));
                        if (objSlot.opt(keyPng) != null) {
                            rasterElement.sourcePath = LayoutTemplateManager.makeInternaleStoragePath(objSlot.getString(keyPng));
                            rasterElement.sourcePath = com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme.FILE.wrap(rasterElement.sourcePath);
                        }
                        // sourceUrl holds the name of the slot this element is positioned against,
                        // not a URL.
                        if (objSlot.opt(keyPositionRefSlot) != null) {
                            String savedSourceUrl = objSlot.optString(keyPositionRefSlot);
                            rasterElement.sourceUrl = savedSourceUrl;
                        }
                        // enabled is true only when is_foil is a positive number.
                        if (objSlot.opt(keyIsFoil) != null) {
                            rasterElement.enabled = objSlot.optInt(keyIsFoil) > 0;
                        }
                        scaleSlots.add(rasterElement);
                    }
                }
                coverSlotsByMode.put(layoutModeEnum, scaleSlots);
            }
            // Parse line slots
            ArrayList<CropRect> lineField = new ArrayList<CropRect>();
            if (config.opt(sectionLineSlots) != null) {
                JSONObject lineSlots = config.getJSONObject(sectionLineSlots);
                // Parse each line slot inside the template's slot definition
                Iterator<String> slotiterator = lineSlots.keys();
                while (slotiterator.hasNext()) {
                    String key = slotiterator.next();
                    if (lineSlots.opt(key) != null) {
                        CropRect lineSlot = new CropRect();
                        // Each line is read as a box and stored as two endpoints. The x and y
                        // fields hold the start, width and height hold the end point, and rotation
                        // holds the thickness.
                        lineSlot.label = key; //slotname, label

                        JSONObject objSlot = lineSlots.getJSONObject(lineSlot.label);

                        if (objSlot == null) {
                            continue;
                        }

                        // optDouble returns NaN for a missing key, and that NaN passes into the
                        // endpoints.
                        float fposX = (float) objSlot.optDouble(keyX);
                        float fposY = (float) objSlot.optDouble(keyY);
                        float fwidth = (float) objSlot.optDouble(keyW);
                        float fheight = (float) objSlot.optDouble(keyHeight);
                        float fAngle = (float) objSlot.optDouble(keyThickness);

                        // A wider-than-tall box becomes a horizontal line through its vertical
                        // middle: x 0.1, y 0.2, w 0.5, h 0.02 gives a line from (0.1, 0.21) to
                        // (0.6, 0.21). A box with w not larger than h becomes a vertical line
                        // through its horizontal middle: x 0.3, y 0.1, w 0.01, h 0.4 gives (0.305,
                        // 0.1) to (0.305, 0.5).
                        if (fwidth > fheight) {
                            lineSlot.x = fposX;
                            lineSlot.y = fposY + fheight / 2.0f;
                            lineSlot.width = lineSlot.x + fwidth;
                            lineSlot.height = lineSlot.y;
                            lineSlot.rotation = fAngle;
                        } else {
                            lineSlot.x = fposX + fwidth / 2.0f;
                            lineSlot.y = fposY;
                            lineSlot.width = lineSlot.x;
                            lineSlot.height = lineSlot.y + fheight;
                            lineSlot.rotation = fAngle;
                        }

                        // The color string is stored in sourceId.
                        if (objSlot.opt(keyColor) != null) {
                            lineSlot.sourceId = objSlot.optString(keyColor);
                        }

                        lineField.add(lineSlot);
                    }
                }
                lineSlotsByMode.put(layoutModeEnum, lineField);
            }
            // Parse rect slots
            ArrayList<SlotInfo> slotInfos = new ArrayList<SlotInfo>();
            // optJSONObject skips both a missing section and one that is not an object, and
            // entries that are not objects are skipped as well.
            if (config.optJSONObject(sectionRectSlots) != null) {
                JSONObject rectSlots = config.optJSONObject(sectionRectSlots);
                // Parse each rect slot inside the template's slot definition
                Iterator<String> slotiterator = rectSlots.keys();
                while (slotiterator.hasNext()) {
                    String key = slotiterator.next();
                    if (rectSlots.optJSONObject(key) != null) {
                        SlotInfo slotInfo = new SlotInfo();
                        slotInfo.title = key;
                        JSONObject objSlot = rectSlots.optJSONObject(slotInfo.title);
                        if (objSlot == null) {
                            continue;
                        }
                        if (objSlot.opt(keyX) != null) {
                            slotInfo.left = (float) objSlot.optDouble(keyX);
                        }
                        if (objSlot.opt(keyY) != null) {
                            slotInfo.top = (float) objSlot.optDouble(keyY);
                        }
                        if (objSlot.opt(keyW) != null) {
                            slotInfo.width = (float) objSlot.optDouble(keyW);
                        }
                        if (objSlot.opt(keyHeight) != null) {
                            slotInfo.height = (float) objSlot.optDouble(keyHeight);
                        }
                        if (!TextUtils.isEmpty(objSlot.optString(keyColor))) {
                            slotInfo.subtitle = objSlot.optString(keyColor);
                        }
                        slotInfos.add(slotInfo);
                    }
                }
                textWrapSlotsByMode.put(layoutModeEnum, slotInfos);
            }
            ArrayList<String> zOrderList = new ArrayList<String>();
            // z_order must be an array; any other type throws and ends this mode's parsing.
            if (config.opt(keyZOrder) != null) {
                JSONArray zOrder = config.getJSONArray(keyZOrder);
                for (int nIndex = 0; nIndex < zOrder.length(); nIndex++) {
                    String zOrderString = zOrder.getString(nIndex);
                    zOrderList.add(zOrderString);
                }
                zOrderByMode.put(layoutModeEnum, zOrderList);
            }
            ArrayList<RasterArea> slotsList;
            slotsList = new ArrayList<RasterArea>();
            if (config.opt(keyRasterAreas) != null) {
                JSONArray rasterAreas = config.getJSONArray(keyRasterAreas);
                // Array entries that are not objects are skipped. Missing coordinates become NaN
                // from optDouble.
                for (int nIndex = 0; nIndex < rasterAreas.length(); nIndex++) {
                    JSONObject rasterArea = rasterAreas.optJSONObject(nIndex);
                    if (rasterArea != null) {
                        RasterArea rasterAreaSlot = new RasterArea();
                        rasterAreaSlot.left = (float) rasterArea.optDouble(keyX);
                        rasterAreaSlot.top = (float) rasterArea.optDouble(keyY);
                        rasterAreaSlot.width = (float) rasterArea.optDouble(keyW);
                        rasterAreaSlot.height = (float) rasterArea.optDouble(keyHeight);
                        slotsList.add(rasterAreaSlot);
                    }
                }
                rasterAreasByMode.put(layoutModeEnum, slotsList);
            }

        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    /**
     * Derives page margins from the outermost slots of the default mode, reading coordinates as
     * fractions of the page, since the right and bottom margins are taken from 1. Photo slots are
     * used, or caption slots for text-only templates. The result holds left, top, right and bottom
     * margins in the RectF fields, and it is null when neither ModeDefault nor ModeDefaultCP
     * exists.
     */
    public RectF getDefaultLayoutMargins() {
        if (!containsLayoutMode(WDPage.LayoutMode.ModeDefault) && !containsLayoutMode(WDPage.LayoutMode.ModeDefaultCP)) {
            AppLogger.e(TAG, "getDefaultLayoutMarginRect--->doesn't contain default layout!");
            return null;
        }
        ArrayList<? extends PhotoSlot> list;
        // ModeDefault is tried first. The slot getter may return the ModeEnlarge counterpart when
        // ModeDefault has no entry.
        if (isTextOnlyTemplate()) {
            list = getLayoutTemplateCaptionSlots(WDPage.LayoutMode.ModeDefault);
        } else {
            list = getLayoutTemplatePhotoSlots(WDPage.LayoutMode.ModeDefault);
        }

        // Falls back to ModeDefaultCP when the default mode gives no slots.
        if (list == null || list.size() <= 0) {
            if (isTextOnlyTemplate()) {
                list = getLayoutTemplateCaptionSlots(WDPage.LayoutMode.ModeDefaultCP);
            } else {
                list = getLayoutTemplatePhotoSlots(WDPage.LayoutMode.ModeDefaultCP);
            }
        }
        // Tracks four slots separately: the one with the smallest left, the smallest top, the
        // largest right edge and the largest bottom edge.
        PhotoSlot minX = null, maxX = null, minY = null, maxY = null;
        for (PhotoSlot _slot : list) {
            if (minX == null) {
                minX = _slot;
            }
            if (minY == null) {
                minY = _slot;
            }
            if (maxX == null) {
                maxX = _slot;
            }
            if (maxY == null) {
                maxY = _slot;
            }
            if(_slot.left < minX.left){
                minX = _slot;
            }
            if(_slot.top < minY.top){
                minY = _slot;
            }
            if(_slot.left + _slot.width > maxX.left + maxX.width){
                maxX = _slot;
            }
            if(_slot.top + _slot.height > maxY.top + maxY.height){
                maxY = _slot;
            }
        }
        // For slots at left 0.1 width 0.3 and left 0.5 width 0.4, the left margin is 0.1 and the
        // right margin is 1 - 0.5 - 0.4 = 0.1.
        return new RectF(minX.left, minY.top, 1 - maxX.left - maxX.width, 1 - maxY.top - maxY.height);
    }

    /**
     * Shrink means a default mode, with or without caption, and text-only templates never support
     * it.
     */
    public boolean isSupportShrinkMode() {
        if (isTextOnlyTemplate()) {
            return false;
        }

        return (layoutModes != null && layoutModes.size() > 0
                && (layoutModes.contains(WDPage.LayoutMode.ModeDefault) || layoutModes.contains(WDPage.LayoutMode.ModeDefaultCP)));
    }

    /**
     * True when ModeEnlarge or ModeEnlargeCP was found under layouts.
     */
    public boolean isSupportEnlargeMode() {

        return (layoutModes != null && layoutModes.size() > 0
                && (layoutModes.contains(WDPage.LayoutMode.ModeEnlarge) || layoutModes.contains(WDPage.LayoutMode.ModeEnlargeCP)));
    }

    /**
     * True when either caption-panel mode, DefaultCP or EnlargeCP, was found under layouts.
     */
    public boolean isSupportCaptionMode() {

        return (layoutModes != null && layoutModes.size() > 0
                && (layoutModes.contains(WDPage.LayoutMode.ModeDefaultCP) || layoutModes.contains(WDPage.LayoutMode.ModeEnlargeCP)));
    }

    /**
     * Checks the exact mode only, with no counterpart fallback.
     */
    public boolean isSupportMode(WDPage.LayoutMode mode) {
        return (layoutModes != null && layoutModes.size() > 0
                && layoutModes.contains(mode));
    }

    public boolean isTextOnlyTemplate() {

        //A layout without photo slots is a text-only template.
        return (this.slotCount <= 0);
    }

    /**
     * True when at least one of the two preview paths is non-empty.
     */
    public boolean havePreviewThumbnail() {
        return !TextUtils.isEmpty(previewThumbnailDark) || !TextUtils.isEmpty(previewThumbnailLight);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Changes position only in memory; the stored JSON is not updated.
     */
    void setPosition(int position) {
        this.position = position;
    }

    public String getRelatedTemplateId() {
        return this.relatedTemplateId;
    }


    void setRelatedTemplateId(String relatedTemplateId) {
        this.relatedTemplateId = relatedTemplateId;
    }

    //find the related template, falling back to this one
    public LayoutTemplate getRelatedTemplate() {
        if (TextUtils.isEmpty(relatedTemplateId)) {
            return this;
        }
        LayoutTemplate t = LayoutTemplateManager.getInstance().getLayoutTemplate(relatedTemplateId);
        if (t == null) {
            return this;
        }
        return t;
    }

    public int getCategory() {
        return this.category;
    }

    void setCategory(int category) {
        this.category = category;
    }

    public int getPhotoSharp() {
        return photoSharp;
    }

    /**
     * Finds the first caption slot, in top-to-bottom order, whose type equals nType and whose ref
     * equals ref exactly. It returns null when none matches.
     */
    public CaptionSlot getTypedCaptionSlot(WDPage.LayoutMode layoutMode, String ref, CaptionSlot.CaptionType nType) {
        ArrayList<CaptionSlot> list = getLayoutTemplateCaptionSlots(layoutMode);
        for (CaptionSlot slot : list) {
            if (slot.captionType != null && slot.captionType == nType && slot.ref.equals(ref)) {
                return slot;
            }
        }
        return null;
    }

    public boolean isSocialTemplate() {
        return this.category == 1; //category ==1 for social book
    }

    /**
     * Tries the exact mode, then its enlarge/shrink counterpart, then its caption counterpart. If
     * none is defined, the caption counterpart is still returned. Trace: a template with only
     * ModeEnlargeCP asked for ModeDefault checks ModeEnlarge, then ModeDefaultCP, and returns
     * ModeDefaultCP although it is absent.
     */
    public WDPage.LayoutMode findRelevantLayoutMode(WDPage.LayoutMode layoutMode) {
        if (layoutModes.contains(layoutMode)) {
            return layoutMode;
        }
        WDPage.LayoutMode common = findRelevantLayoutModeByEnlargeShrink(layoutMode);
        if (layoutModes.contains(common)) {
            return common;
        } else {
            common = findRelevantLayoutModeByCP(layoutMode);
            if (layoutModes.contains(common)) {
                return common;
            }
        }
        return common;
    }

    /**
     * Pairs each default mode with its enlarged form and back, keeping the caption-panel variant;
     * null for any other mode.
     */
    public static WDPage.LayoutMode findRelevantLayoutModeByEnlargeShrink(WDPage.LayoutMode layoutMode) {
        if (layoutMode == WDPage.LayoutMode.ModeDefault) {
            return WDPage.LayoutMode.ModeEnlarge;
        } else if (layoutMode == WDPage.LayoutMode.ModeEnlarge) {
            return WDPage.LayoutMode.ModeDefault;
        } else if (layoutMode == WDPage.LayoutMode.ModeDefaultCP) {
            return WDPage.LayoutMode.ModeEnlargeCP;
        } else if (layoutMode == WDPage.LayoutMode.ModeEnlargeCP) {
            return WDPage.LayoutMode.ModeDefaultCP;
        }
        return null;
    }

    /**
     * Pairs each mode with its caption-panel variant and back, keeping default versus enlarge;
     * null for any other mode.
     */
    public static WDPage.LayoutMode findRelevantLayoutModeByCP(WDPage.LayoutMode layoutMode) {
        if (layoutMode == WDPage.LayoutMode.ModeDefault) {
            return WDPage.LayoutMode.ModeDefaultCP;
        } else if (layoutMode == WDPage.LayoutMode.ModeEnlarge) {
            return WDPage.LayoutMode.ModeEnlargeCP;
        } else if (layoutMode == WDPage.LayoutMode.ModeDefaultCP) {
            return WDPage.LayoutMode.ModeDefault;
        } else if (layoutMode == WDPage.LayoutMode.ModeEnlargeCP) {
            return WDPage.LayoutMode.ModeEnlarge;
        }
        return null;
    }

    /**
     * Maps every mode to its caption-panel variant of the same size, so ModeEnlarge gives
     * ModeEnlargeCP. Any other mode gives ModeDefaultCP.
     */
    public static WDPage.LayoutMode convertNormalModeToSocialMode(WDPage.LayoutMode layoutMode) {
        switch (layoutMode) {
            case ModeDefault:
            case ModeDefaultCP:
                return WDPage.LayoutMode.ModeDefaultCP;
            case ModeEnlarge:
            case ModeEnlargeCP:
                return WDPage.LayoutMode.ModeEnlargeCP;
            default:
                return WDPage.LayoutMode.ModeDefaultCP;
        }
    }

    /**
     * Walks the slots in order, keeping a slot when the running top is 0 or larger than its top.
     * The running value starts at 0 as a not-yet-chosen marker, so the first slot is always taken.
     */
    public CaptionSlot getTopCaption(WDPage.LayoutMode layoutMode) {
        CaptionSlot result = null;
        float top = 0;
        for (CaptionSlot caption : getLayoutTemplateCaptionSlots(layoutMode)) {
            if (top == 0 || top > caption.top) {
                top = caption.top;
                result = caption;
            }

        }
        return result;
    }

    /**
     * Compares the slots' top values, not their bottom edges. The running value starts at 0 and 0
     * also means none chosen, so with the sorted list the last slot with the greatest top is kept.
     */
    public CaptionSlot getBottomCaption(WDPage.LayoutMode layoutMode) {
        CaptionSlot result = null;
        float bottom = 0;
        for (CaptionSlot caption : getLayoutTemplateCaptionSlots(layoutMode)) {
            if (bottom == 0 || bottom < caption.top) {
                bottom = caption.top;
                result = caption;
            }
        }
        return result;
    }

    public boolean isFoil() {
        return category == 2;
    }

    public boolean isMask() {
        return category == 3;
    }


    public String getFoilPNG() {
        return foilPng;
    }

    /**
     * Any non-empty fixed_bg_color counts as fixed; the value itself is not checked here.
     */
    public boolean isBgFixed() {
        return !TextUtils.isEmpty(fixedBgColor);
    }

    public boolean isBgMenuDisable() {
        return bgMenuDisable;
    }

    public String getFixedBgColor() {
        return fixedBgColor;
    }

    public BackgroundSpec getDefaultBackground() {
        return defaultBackground;
    }

    public List<BackgroundSpec> getBackgroundBlackList() {
        return backgroundBlackList;
    }

    /**
     * Orders caption slots by ascending top. It returns -1, 0 or 1 from the sign of the
     * difference, so equal tops keep their relative order under the stable Collections.sort.
     */
    private static class CaptionYComparator implements Comparator<CaptionSlot> {

        @Override
        public int compare(CaptionSlot lhs, CaptionSlot rhs) {
            float v = lhs.top - rhs.top;
            return (v > 0 )? 1 :((v== 0)?0:-1);
        }
    }
}
