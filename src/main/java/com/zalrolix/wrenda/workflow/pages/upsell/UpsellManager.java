/*
 * Keeps one static catalog of upsell SKUs and builds upsell screen products from it. updateSKUMap
 * replaces the key-to-UpsellSku map from a JSON configuration. While doing so it picks background
 * assets for the current device type and, through UpsellSku.setPCAPhotoPositions, photo slot
 * geometry. CreateProduct then gathers SKUs by key into an UpsellProduct, whose setBannerUrl reads
 * layout hints from the banner URL query. The type predicates and getDisplayName answer from the
 * map when a key is known and fall back to key prefixes otherwise. CreateProduct reads only the
 * map, so updateSKUMap must run before it.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.graphics.Rect;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils.DeviceType;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.SizeTypeManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is to manage the upsells.
 */
public class UpsellManager {

    /**
     * Stored on a product by CreateProduct through setUiType and not read anywhere else in this
     * class.
     */
    public enum UiFinalizeState {
        UIFinalizeShown,
        UIFinalizeHidden,
    }

    /**
     * Assigned in updateSKUMap from the config "type" string; a SKU whose type string matches none
     * of the known values keeps a null type.
     */
    public enum UpsellType {
        FRAME,
        EASEL,
        GIFT_BOX,
        HOLIDAY_CARD,
        CANVAS,
        PHOTO_BOOK,
        T_SHIRT,
        MORE_BOOKS,
        SMALLHARD_UPGRADE,
        LARGEHARD_UPGRADE,
        HOLIDAY_GIFTING,
        PHOTOTILE,
    }

    /**
     * One configured SKU, filled field by field in updateSKUMap from the config entry stored under
     * the same key.
     */
    public static class UpsellSku implements Serializable {

        /**
         * The config key this SKU was read from, which is also its key in skuMap.
         */
        private String key;
        private String displayName;
        private String framePortraitUrl;
        private String frameLandscapeUrl;
        private String buttonColor;
        private String buttonCaptionColor;
        private String welcomeCTAButtonColor;
        /**
         * For T-shirt SKUs this holds two tokens separated by '|', which setSkuMapForTShirt splits
         * apart.
         */
        private String buttonName;
        private UpsellType type;
        private int sizeWidth;
        private int sizeHeight;
        /**
         * Left null unless the config gives a non-empty "upgrade" string.
         */
        private String upgrade;

        /**
         * bannerYOld and bannerY stay 0 unless setPCAPhotoPositions finds a block for the current
         * device.
         */
        private int bannerYOld = 0;
        private int bannerY = 0;
        /**
         * One bounding box per photo slot; the empty default lets readers see zero slots when no
         * positions were configured.
         */
        private Rect photoRects[] = new Rect[0];
        /**
         * For each slot, eight values: each corner's x and y measured from the bounding-box edge
         * that corner lies on (see setPCAPhotoPositions).
         */
        private int[][] photoOffsets = new int[0][0];
        private SizeF bgImageSize = new SizeF(0, 0);
        private String externalUrl;
        private String noThanksColor;

        public UpsellSku() {
        }

        public String getButtonCaptionColor() {
            return buttonCaptionColor;
        }

        public void setButtonCaptionColor(String buttonCaptionColor) {
            this.buttonCaptionColor = buttonCaptionColor;
        }

        public String getButtonColor() {
            return buttonColor;
        }

        public void setButtonColor(String buttonColor) {
            this.buttonColor = buttonColor;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getButtonName() {
            return buttonName;
        }

        public void setButtonName(String buttonName) {
            this.buttonName = buttonName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getFramePUrl() {
            return framePortraitUrl;
        }

        public void setFramePUrl(String framePUrl) {
            this.framePortraitUrl = framePUrl;
        }

        public void setFrameLUrl(String frameLUrl) {
            this.frameLandscapeUrl = frameLUrl;
        }

        public int getSizeWidth() {
            return sizeWidth;
        }

        public void setSizeWidth(int width) {
            this.sizeWidth = width;
        }

        public int getSizeHeight() {
            return sizeHeight;
        }

        public void setSizeHeight(int height) {
            this.sizeHeight = height;
        }

        public UpsellType getType() {
            return type;
        }

        public void setType(UpsellType type) {
            this.type = type;
        }

        /**
         * Builds the size as width "x" height, e.g. width 5 and height 7 give "5x7"; digits are
         * formatted for the default locale.
         */
        public String getSize() {
            return String.format(Locale.getDefault(), "%dx%d", this.sizeWidth, this.sizeHeight);
        }

        public String getUpgrade() {
            return this.upgrade;
        }

        public void setUpgrade(String upgrade) {
            this.upgrade = upgrade;
        }


        public void setWelcomeCTAButtonColor(String welcomeCTAButtonColor) {
            this.welcomeCTAButtonColor = welcomeCTAButtonColor;
        }

        public String getWelcomeCTAButtonColor() {
            return welcomeCTAButtonColor;
        }

        public void setExternalUrl(String externalUrl) {
            this.externalUrl = externalUrl;
        }

        public String getExternalUrl() {
            return externalUrl;
        }


        /**
         * Reads the block for the current device type from the photo positions object. It fills
         * the banner offsets, the background size and, for each listed photo, a bounding rectangle
         * plus per-corner offsets. A null argument, or no block for this device, leaves every
         * field unchanged.
         */
        public void setPCAPhotoPositions(JSONObject photoPositions) {
            if (photoPositions == null) {
                return;
            }

            //get positions
            DeviceType currentDevice = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
            // Any device type other than the three handled below also uses the "normal" block.
            String deviceString = "normal";
            if (currentDevice == DeviceType.PAD_3x4) {
                deviceString = "ipad";
            } else if (currentDevice == DeviceType.DEFAULT) {
                deviceString = "normal";
            } else if (currentDevice == DeviceType.PHONE_1x2) {
                deviceString = "aspect_ratio_2";
            }
            JSONObject jsonSize = photoPositions.optJSONObject(deviceString);
            if (jsonSize != null) {
                // optInt yields 0 for a missing key, so absent values become 0 rather than
                // failing.
                bannerY = jsonSize.optInt("banner_y_android");
                bannerYOld = jsonSize.optInt("banner_y_android_old");
                int bgw = jsonSize.optInt("background_width");
                int bgh = jsonSize.optInt("background_height");
                bgImageSize = new SizeF(bgw, bgh);

                JSONArray jsonPhotos = jsonSize.optJSONArray("photos");
                if (jsonPhotos != null && jsonPhotos.length() > 0) {
                    // Corner coordinates in the order tl, tr, br, bl, each as an x then y pair;
                    // the offset code below relies on this index order.
                    String allKeyNames[] = {"tlx", "tly", "trx", "try", "brx", "bry", "blx", "bly"};
                    // These arrays replace any earlier ones and are sized to the photo count
                    // before any entry is parsed.
                    photoRects = new Rect[jsonPhotos.length()];
                    photoOffsets = new int[jsonPhotos.length()][8];
                    int allCornerValue[][] = new int[jsonPhotos.length()][8];
                    for (int i = 0; i < jsonPhotos.length(); i++) {
                        // If an entry has no "positions" object the lookup throws, and the
                        // exception is caught, so that slot's Rect stays null and its offsets stay
                        // zero while later slots are still parsed.
                        try {
                            JSONObject jsonImage = jsonPhotos.optJSONObject(i).optJSONObject("positions");
                            for (int j = 0; j < allKeyNames.length; j++) {
                                allCornerValue[i][j] = jsonImage.optInt(allKeyNames[j]);
                            }
                            // The bounding box spans the smallest and largest x (even indices) and
                            // y (odd indices) of the four corners.
                            int minx = Math.min(Math.min(Math.min(allCornerValue[i][0], allCornerValue[i][2]), allCornerValue[i][4]), allCornerValue[i][6]);
                            int maxx = Math.max(Math.max(Math.max(allCornerValue[i][0], allCornerValue[i][2]), allCornerValue[i][4]), allCornerValue[i][6]);
                            int miny = Math.min(Math.min(Math.min(allCornerValue[i][1], allCornerValue[i][3]), allCornerValue[i][5]), allCornerValue[i][7]);
                            int maxy = Math.max(Math.max(Math.max(allCornerValue[i][1], allCornerValue[i][3]), allCornerValue[i][5]), allCornerValue[i][7]);
                            photoRects[i] = new Rect(minx, miny, maxx, maxy);
                            // Left-named corners measure x from minx and right-named ones from
                            // maxx; top-named corners measure y from miny and bottom-named ones
                            // from maxy. Example: tl(10,20) tr(110,25) br(105,220) bl(12,215) give
                            // Rect(10,20,110,220) and offsets tl(0,0) tr(0,5) br(-5,0) bl(2,-5).
                            photoOffsets[i][0] = allCornerValue[i][0] - minx;
                            photoOffsets[i][1] = allCornerValue[i][1] - miny;
                            photoOffsets[i][2] = allCornerValue[i][2] - maxx;
                            photoOffsets[i][3] = allCornerValue[i][3] - miny;
                            photoOffsets[i][4] = allCornerValue[i][4] - maxx;
                            photoOffsets[i][5] = allCornerValue[i][5] - maxy;
                            photoOffsets[i][6] = allCornerValue[i][6] - minx;
                            photoOffsets[i][7] = allCornerValue[i][7] - maxy;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }

        public SizeF getBgImageSize() {
            return bgImageSize;
        }

        public String getNoThanksColor() {
            return noThanksColor;
        }


        public void setNoThanksColor(String color) {
            noThanksColor = color;

        }


    }

    /**
     * The data for one upsell screen: the SKUs it offers, its banner and background, and layout
     * hints parsed from the banner URL.
     */
    public static class UpsellProduct implements Serializable {

        private List<UpsellSku> skus;
        private String bannerUrl;
        private String backgroundUrl;
        private UpsellType type;
        private String displayName;
        private String size;
        private UiFinalizeState uiType;

        //t - shirt
        private HashMap<String, ArrayList<UpsellSku>> skuMapForTShirt;  //key is the first part of the button name
        /**
         * Distinct second tokens of T-shirt button names, in first-seen order; setSkuMapForTShirt
         * clears the map but not this list.
         */
        private ArrayList<String> secondaryKeys = new ArrayList<String>();

        private String itemDefaultChoose;
        private String itemSubtitle;
        private String itemTitle;
        private String itemPrice;
        private String itemShipping;

        //banner position
        private int bannerTopMargin = 0;
        /**
         * Turned on by a "smart=true" query parameter in the banner URL, and turned off again if
         * the top margin value cannot be parsed.
         */
        private boolean useSmartTopMargin = false;


        public List<UpsellSku> getSkus() {
            return this.skus;
        }

        public void setBackgroundUrl(String backgroundUrl) {
            this.backgroundUrl = backgroundUrl;
        }

        public void setSkus(List<UpsellSku> skus) {
            this.skus = skus;
        }

        public String getBannerUrl() {
            return bannerUrl;
        }

        /**
         * Groups T-shirt SKUs by the first '|' token of their button name, so "Black|M" files the
         * SKU under "Black" and records "M" as a secondary key. Every button name needs both
         * tokens, because StringTokenizer.nextToken throws when a token is missing.
         */
        public void setSkuMapForTShirt(List<UpsellSku> skus) {
            if (skuMapForTShirt == null) {
                skuMapForTShirt = new HashMap<>();
            }
            // Clearing first means each call rebuilds the grouping from just the given list.
            skuMapForTShirt.clear();
            ArrayList<String> keys = new ArrayList<String>();
            for (UpsellSku sku : skus) {
                //button name holds two keys separated by '|'
                StringTokenizer s = new StringTokenizer(sku.buttonName, "|");
                String colorName = s.nextToken();
                if (!keys.contains(colorName)) {
                    keys.add(colorName);
                    skuMapForTShirt.put(colorName, new ArrayList<UpsellSku>());
                }
                skuMapForTShirt.get(colorName).add(sku);

                String nextKey = s.nextToken();
                if (!secondaryKeys.contains(nextKey)) {
                    secondaryKeys.add(nextKey);
                }
            }
        }

        /**
         * Keeps the URL and then scans its query parameters for "smart" and the top margin key for
         * the current device type. The margin value is a ratio of the real screen height: with
         * normal_top_margin=0.1 on a 2000-pixel-high screen the margin becomes 200. With no
         * matching key the margin stays 0.
         */
        public void setBannerUrl(String bannerUrl) {
            this.bannerUrl = bannerUrl;
            Map<String, String> keyValues = extractParam(bannerUrl);
            if (keyValues != null && keyValues.size() > 0) {
                for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                    if ("smart".equalsIgnoreCase(entry.getKey()) && "true".equalsIgnoreCase(entry.getValue())) {
                        useSmartTopMargin = true;
                    }
                    DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                    String topMarginKey;
                    // Device types other than PAD_3x4 and PHONE_1x2 fall back to the normal key.
                    switch (deviceType) {
                        case PAD_3x4:
                            topMarginKey = "ipad_top_margin";
                            break;
                        case PHONE_1x2:
                            topMarginKey = "s8_top_margin";
                            break;
                        case DEFAULT:
                        default:
                            topMarginKey = "normal_top_margin";
                            break;
                    }
                    if (topMarginKey.equalsIgnoreCase(entry.getKey())) {
                        try {
                            // A value that Double.valueOf cannot parse throws here; the catch then
                            // stores Integer.MIN_VALUE as a marker that the check after the loop
                            // looks for.
                            double topMarginRatio = Double.valueOf(entry.getValue());
                            bannerTopMargin = (int) (WrendaCommonUtils.getRealScreenSize().height * topMarginRatio);
                        } catch (Exception e) {
                            e.printStackTrace();
                            bannerTopMargin = Integer.MIN_VALUE;
                        }
                    }
                }

                //an unreadable top margin value turns the smart top margin off
                if (bannerTopMargin == Integer.MIN_VALUE) {
                    useSmartTopMargin = false;
                }
            }
        }

        /**
         * Turns the query part of a URL into a key-value map. For example
         * "banner.png?smart=true&normal_top_margin=0.12" gives smart to true and normal_top_margin
         * to 0.12. Pairs with an empty key or value are dropped, text after a second '=' is
         * ignored, and a repeated key keeps its last value. If there is no '?' or nothing follows
         * it, the map comes back empty.
         */
        public Map<String, String> extractParam(String url) {
            String keyword = "?";
            try {
                // The whole URL is decoded before splitting, so encoded '&' or '=' inside a value
                // become separators and '+' becomes a space; if decoding fails the raw URL is
                // used.
                url = URLDecoder.decode(url, "UTF8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            int queryStart = url.indexOf(keyword);
            Map<String, String> keyValues = new HashMap<>();
            // A '?' at index 0 also counts as no query, because the check needs queryStart > 0.
            if (queryStart > 0 && queryStart < url.length() - 1) {
                String param = url.substring(queryStart + 1);
                String[] keyValueArray = param.split("&");
                if (keyValueArray != null && keyValueArray.length > 0) {
                    for (int i = 0; i < keyValueArray.length; i++) {
                        String[] pair = keyValueArray[i].split("=");
                        if (pair != null && pair.length > 1 && !TextUtils.isEmpty(pair[0]) && !TextUtils.isEmpty(pair[1])) {
                            keyValues.put(pair[0], pair[1]);
                        }
                    }
                }
            }
            AppLogger.debug("product info", "banner url = " + url + "   extractParam: " + keyValues);
            return keyValues;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public UpsellType getType() {
            return type;
        }

        public void setType(UpsellType type) {
            this.type = type;
        }

        public void setUiType(UiFinalizeState uiType) {
            this.uiType = uiType;
        }

        public void setItemPrice(String itemPrice) {
            this.itemPrice = itemPrice;
        }

        public void setItemShipping(String itemShipping) {
            this.itemShipping = itemShipping;
        }

        public void setItemSubtitle(String itemSubtitle) {
            this.itemSubtitle = itemSubtitle;
        }

        public void setItemTitle(String itemTitle) {
            this.itemTitle = itemTitle;
        }

        public void setItemDefaultChoose(String itemDefaultChoose) {
            this.itemDefaultChoose = itemDefaultChoose;
        }

        /**
         * 0 when the banner URL had no margin for this device, Integer.MIN_VALUE when its value
         * could not be parsed, otherwise a pixel height.
         */
        public int getBannerTopMargin() {
            return bannerTopMargin;
        }

        public boolean useSmartTopmargin() {
            return this.useSmartTopMargin;
        }
    }

    /**
     * SKUs by config key; emptied and refilled on each updateSKUMap call and read by CreateProduct
     * and by every lookup method.
     */
    private HashMap<String, UpsellSku> skuMap;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static UpsellManager instance = new UpsellManager();

    private UpsellManager() {
        skuMap = new HashMap<>();
    }

    public static UpsellManager getInstance() {
        return instance;
    }


    //Update the skus from the given configuration.
    public void updateSKUMap(JSONObject skus) {

        // Clearing first drops SKUs whose keys are absent from the new config; lists in products
        // built earlier still hold the old SKU objects.
        skuMap.clear();
        Iterator<String> iter = skus.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            JSONObject skuConfig = skus.optJSONObject(key);
            // Entries whose value is not a JSON object are skipped and never reach the map.
            if (skuConfig != null) {
                UpsellSku si = new UpsellSku();
                si.setKey(key);
                // optString gives an empty string for a missing key, so unset text and colour
                // fields become "" rather than null.
                si.setButtonName(skuConfig.optString("button"));
                si.setDisplayName(skuConfig.optString("text"));
                si.setButtonColor(skuConfig.optString("Button Color"));
                si.setButtonCaptionColor(skuConfig.optString("Button Title Color"));
                si.setWelcomeCTAButtonColor(skuConfig.optString("button_color"));
                // Matching is case-sensitive except for PhotoTile, which ignores case.
                String type = skuConfig.optString("type", "");
                if (type.equals("frame")) {
                    si.setType(UpsellType.FRAME);
                } else if (type.equals("canvas_ship")) {
                    si.setType(UpsellType.CANVAS);
                } else if (type.equals("easel")) {
                    si.setType(UpsellType.EASEL);
                } else if (type.equals("giftbox")) {
                    si.setType(UpsellType.GIFT_BOX);
                } else if (type.equals("holiday_card")) {
                    si.setType(UpsellType.HOLIDAY_CARD);
                } else if (type.equals("photobook")) {
                    si.setType(UpsellType.PHOTO_BOOK);
                } else if (type.equals("tshirt")) {
                    si.setType(UpsellType.T_SHIRT);
                } else if (type.equals("more_books_pcu")) {
                    si.setType(UpsellType.MORE_BOOKS);
                } else if (type.equals("hard_cover_pcu")) {
                    si.setType(UpsellType.SMALLHARD_UPGRADE);
                } else if (type.equals("hard_cover_pcu_8x11")) {
                    si.setType(UpsellType.LARGEHARD_UPGRADE);
                } else if (type.equals("holiday_gifting_pcu")) {
                    si.setType(UpsellType.HOLIDAY_GIFTING);
                } else if (type.equalsIgnoreCase("PhotoTile")) {
                    si.setType(UpsellType.PHOTOTILE);
                }

                si.setSizeWidth(skuConfig.optInt("width"));
                si.setSizeHeight(skuConfig.optInt("height"));
                // The empty default lets the photo-position step below fill this in from the
                // "color" field.
                si.setNoThanksColor(skuConfig.optString("no_thanks_color", ""));


                String upgrade = skuConfig.optString("upgrade", "");
                if (!TextUtils.isEmpty(upgrade)) {
                    si.setUpgrade(upgrade);
                }

                //parse assets
                JSONObject assets = skuConfig.optJSONObject("assets");
                if (assets != null) {
                    // These types use one background image, kept in the portrait URL field.
                    // PAD_3x4 devices take "background_ipad" and PHONE_1x2 devices take
                    // "background_aspect_ratio_2", each only when non-empty; all other cases take
                    // "background".
                    if (type.equals("giftbox") || type.equals("holiday_card")
                            || type.equals("photobook") || type.equals("more_books_pcu")
                            || type.equals("hard_cover_pcu") || type.equals("hard_cover_pcu_8x11")
                            || type.equals("holiday_gifting_pcu") || type.equalsIgnoreCase("PhotoTile")) {
                        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4
                                && assets.optString("background_ipad") != null && !assets.optString("background_ipad").isEmpty()) {
                            si.setFramePUrl(assets.optString("background_ipad"));
                        } else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PHONE_1x2
                                && assets.optString("background_aspect_ratio_2") != null && !assets.optString("background_aspect_ratio_2").isEmpty()) {
                            si.setFramePUrl(assets.optString("background_aspect_ratio_2"));
                        } else {
                            si.setFramePUrl(assets.optString("background"));
                        }
                    } else {
                        // Frame, canvas, easel, T-shirt and unrecognised types take separate
                        // landscape and portrait assets.
                        si.setFrameLUrl(assets.optString("landscape"));
                        si.setFramePUrl(assets.optString("portrait"));

                        if (type.equals("tshirt")) {
                            if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4) {
                                assets.optString("background_ipad_a");
                                assets.optString("background_ipad_b");
                            } else {
                                assets.optString("background_a");
                                assets.optString("background_b");
                            }
                        }
                    }

                }

                //photo positions and external url
                if ("PhotoTile".equalsIgnoreCase(type) || skuConfig.has("photo_positions")) {
                    si.setPCAPhotoPositions(skuConfig.optJSONObject("photo_positions"));

                    //if no thanks color is not set, use the color from 'color' field.

                    if (TextUtils.isEmpty(si.getNoThanksColor())) {
                        si.setNoThanksColor(skuConfig.optString("color"));
                    }


                    try {
                        // getJSONObject throws JSONException when "assets" is missing or not an
                        // object; that is caught, leaving the external URL unset.
                        JSONObject assetsJson = skuConfig.getJSONObject("assets");
                        if (assetsJson != null && !TextUtils.isEmpty(assetsJson.optString("external_url"))) {
                            si.setExternalUrl(assetsJson.optString("external_url"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                skuMap.put(key, (si));
            }
        }

        //default button names for frame skus
        if (skuMap.containsKey("frame_5x7brt")) {
            UpsellSku sku = skuMap.get("frame_5x7brt");
            if (TextUtils.isEmpty(sku.getButtonName())) {
                sku.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BLACK));
            }
        }

        if (skuMap.containsKey("frame_5x7nb")) {
            UpsellSku sku = skuMap.get("frame_5x7nb");
            if (TextUtils.isEmpty(sku.getButtonName())) {
                sku.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_NATURAL));
            }
        }

        if (skuMap.containsKey("frame_5x7mb")) {
            UpsellSku sku = skuMap.get("frame_5x7mb");
            if (TextUtils.isEmpty(sku.getButtonName())) {
                sku.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BROWN));
            }
        }

        // The "2" variants repeat the same colour mapping as their counterparts above.
        if (skuMap.containsKey("frame_5x7br2")) {
            UpsellSku sku = skuMap.get("frame_5x7br2");
            if (TextUtils.isEmpty(sku.getButtonName())) {
                sku.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BLACK));
            }

        }

        if (skuMap.containsKey("frame_5x7nb2")) {
            UpsellSku sku = skuMap.get("frame_5x7nb2");
            if (TextUtils.isEmpty(sku.getButtonName())) {
                sku.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_NATURAL));
            }

        }

        if (skuMap.containsKey("frame_5x7mb2")) {
            UpsellSku sku = skuMap.get("frame_5x7mb2");
            if (TextUtils.isEmpty(sku.getButtonName())) {
                sku.setButtonName(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BROWN));
            }
        }
    }

    /**
     * Builds a product from SKU keys in the given order, skipping keys missing from skuMap. The
     * first key that resolves decides the product's display name, size and type. At least one key
     * must resolve, since firstSku is dereferenced right after the loop.
     */
    public UpsellProduct CreateProduct(String bannerUrl, JSONArray jsonSkus, UiFinalizeState uiType) {

        UpsellProduct product = new UpsellProduct();
        ArrayList<UpsellSku> skus = new ArrayList<>();
        UpsellSku firstSku = null;
        // The list holds the same UpsellSku objects that skuMap holds, and a key listed twice is
        // added twice.
        for (int j = 0; j < jsonSkus.length(); j++) {
            String value = jsonSkus.optString(j);
            if (skuMap.get(value) != null) {
                skus.add(skuMap.get(value));
            }
            // firstSku ends up as the first key that resolves to a SKU, even when earlier keys are
            // unknown.
            if (firstSku == null) {
                firstSku = skuMap.get(value);
            }
        }
        product.setSkus(skus);

        //set url
        product.setBannerUrl(bannerUrl);

        //set display name
        product.setDisplayName(getDisplayName(firstSku.getKey()));

        //set size
        product.setSize(firstSku.getSize());

        //set type
        product.setType(firstSku.getType());
        // Only the first SKU's type is checked, so every collected SKU is grouped, whatever its
        // own type.
        if (firstSku.getType() == UpsellType.T_SHIRT) {
            product.setSkuMapForTShirt(skus);
        }
        //set ui finalize type
        product.setUiType(uiType);

        return product;
    }


    /**
     * Returns the configured "text" when it is non-empty. Otherwise the first matching type check
     * below decides a fixed name, and types with no name here give null. Example: an unknown key
     * "frame_4x6" in the UK or IE matches the frame prefix and contains "4x6", so it gives "Framed
     * 6x4".
     */
    public String getDisplayName(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        String displayName = null;
        if (sku != null) {
            displayName = sku.getDisplayName();
        }
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        if (isFrameUpsellType(skuIdentifier)) {
            if (RegionHelper.isUK() || RegionHelper.isIE()) {
                if (is4x6Size(skuIdentifier)) {
                    return "Framed 6x4";
                } else {
                    return "Framed 7x5";
                }
            } else {
                return "Framed 5x7";
            }
        } else if (isEaselUpsellType(skuIdentifier)) {
            // Easels take their name from the size type description registered under "easel_5x7".
            return SizeTypeManager.sharedController().findSizeTypeDescription("easel_5x7").displayName;
        } else if (isGiftBoxUpsellType(skuIdentifier)) {
            return "Photo Box";
        } else if (isHolidayCardUpsellType(skuIdentifier)) {
            return "Holiday Card";
        } else if (isTShirtUpsellType(skuIdentifier)) {
            return "T Shirt";
        } else {
            return null;
        }
    }

    /**
     * Each type check below follows the same rule: a key found in skuMap is judged only by its
     * stored type, and an unknown key by its prefix, so results can change once the map is loaded.
     */
    public boolean isFrameUpsellType(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        if (sku != null) {
            return (sku.getType() == UpsellType.FRAME);
        } else {
            return skuIdentifier.startsWith("frame_");
        }
    }

    public boolean isEaselUpsellType(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        if (sku != null) {
            return (sku.getType() == UpsellType.EASEL);
        } else {
            // An unknown key counts as an easel only when it has the "easel_" prefix and also
            // contains "up" anywhere.
            return skuIdentifier.startsWith("easel_") && skuIdentifier.contains("up");
        }
    }

    public boolean isGiftBoxUpsellType(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        if (sku != null) {
            return (sku.getType() == UpsellType.GIFT_BOX);
        } else {
            return skuIdentifier.startsWith("giftbox_");
        }
    }

    public boolean isHolidayCardUpsellType(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        if (sku != null) {
            return (sku.getType() == UpsellType.HOLIDAY_CARD);
        } else {
            return skuIdentifier.startsWith("holidaycard_");
        }
    }

    public boolean isCanvasUpsellType(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        if (sku != null) {
            return (sku.getType() == UpsellType.CANVAS);
        } else {
            // Canvas has no entry in getDisplayName, so canvas SKUs without configured text get a
            // null name.
            return skuIdentifier.startsWith("canvas_");
        }
    }

    public boolean isPhotoBookUpsellType(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        if (sku != null) {
            return (sku.getType() == UpsellType.PHOTO_BOOK);
        } else {
            return skuIdentifier.startsWith("photobook_");
        }
    }

    public boolean isPhotoTileUpsellType(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        if (sku != null) {
            return (sku.getType() == UpsellType.PHOTOTILE);
        } else {
            // This prefix has no trailing underscore, so any unknown key starting with "phototile"
            // matches.
            return skuIdentifier.startsWith("phototile");
        }
    }

    public boolean isTShirtUpsellType(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        if (sku != null) {
            return (sku.getType() == UpsellType.T_SHIRT);
        } else {
            return skuIdentifier.startsWith("tshirt_");
        }
    }

    public boolean isMoreBooks(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        if (sku != null) {
            return (sku.getType() == UpsellType.MORE_BOOKS);
        } else {
            // Used only when the key is not in skuMap; a known key is judged by its MORE_BOOKS
            // type alone.
            return skuIdentifier.startsWith("more_books_pcu");
        }
    }

    public boolean isSmallHardUpgrade(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        if (sku != null) {
            return (sku.getType() == UpsellType.SMALLHARD_UPGRADE);
        } else {
            // For unknown keys this prefix also matches "hard_cover_pcu_8x11..." keys, so both
            // upgrade checks can be true for such a key; known keys are told apart by their stored
            // type.
            return skuIdentifier.startsWith("hard_cover_pcu");
        }
    }

    public boolean isLargeHardUpgrade(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        if (sku != null) {
            return (sku.getType() == UpsellType.LARGEHARD_UPGRADE);
        } else {
            // Used only when the key is not in skuMap; a known key is judged by its
            // LARGEHARD_UPGRADE type alone.
            return skuIdentifier.startsWith("hard_cover_pcu_8x11");
        }
    }

    public boolean isHolidayGifting(String skuIdentifier) {
        UpsellSku sku = skuMap.get(skuIdentifier);
        if (sku != null) {
            return (sku.getType() == UpsellType.HOLIDAY_GIFTING);
        } else {
            // Used only when the key is not in skuMap; a known key is judged by its
            // HOLIDAY_GIFTING type alone.
            return skuIdentifier.startsWith("holiday_gifting_pcu");
        }
    }


    /**
     * A known SKU must be exactly 4 wide and 6 high, so a 6x4 SKU gives false; an unknown key only
     * needs to contain "4x6".
     */
    public boolean is4x6Size(String key) {
        UpsellSku sku = skuMap.get(key);
        if (sku != null) {
            return sku.getSizeWidth() == 4 && sku.getSizeHeight() == 6;
        } else {
            return key.contains("4x6");
        }
    }
}
