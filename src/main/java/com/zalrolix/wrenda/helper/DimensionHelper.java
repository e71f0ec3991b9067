/*
 * Builds and holds print-page dimension models, one per version key, parsed from a JSON object,
 * and publishes the chosen model's page size and height-to-width ratio into the static fields of
 * LayoutConstants. load fills the map and then picks a "latest" model, which getLatestDimension
 * returns, falling back to a built-in 8 by 6 default when none was loaded. Every getter that
 * resolves a model also writes LayoutConstants, so the last call decides which page size the rest
 * of the app sees. A second path picks drawable size buckets from an image width in pixels.
 * updateBGValue uses those buckets to reset and then scale the static layout offsets in
 * ArrangePageAdapter.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DimensionHelper {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    static private DimensionHelper mInstance;
    private static final String TAG = DimensionHelper.class.getSimpleName();

    public static final String VERSION_DEFAULT = "1.1";
    public static final boolean IS_TEST = false;
    /**
     * Version key to parsed model; cleared and refilled by each non-null load.
     */
    private HashMap<String , DimensionModel> m_dimensions;
    /**
     * Result of the last initLatestDimension run, or null when no model is loaded;
     * getLatestDimension substitutes the default for null.
     */
    private DimensionModel m_latestDimension;

    /**
     * Needs PurpleRainApp.getLastInstance to be available, because the window manager is fetched
     * from it here.
     */
    private DimensionHelper(){
        m_dimensions = new HashMap<>();
        m_latestDimension = null;

        final WindowManager wm = (WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
    }

    public static DimensionHelper getInstance(){
        if (mInstance == null){
            mInstance = new DimensionHelper();
        }
        return mInstance;
    }

    /**
     * A null argument returns early and leaves the models from the previous load, and the latest
     * model, in place.
     */
    public void load(JSONObject obj){
        if (obj == null){
            AppLogger.e(TAG, "load--->json==null!");
            return ;
        }

        // Clearing first means the new JSON fully replaces the old set; a JSON with no object
        // values leaves the map empty.
        m_dimensions.clear();

        Iterator<String> keys = obj.keys();
        String versionKey;
        while (keys.hasNext()) {
            versionKey = keys.next();

            JSONObject json = obj.optJSONObject(versionKey);
            // Values that are not JSON objects are skipped, so they produce no model.
            if (json == null)
                continue ;

            DimensionModel model;
            JSONObject tempJSON;
            model = new DimensionModel();
            model.version = versionKey;

            // Cover
            tempJSON = json.optJSONObject("1");
            // A section that is absent leaves its fields at 0; a section present but lacking one
            // of the summed keys gives NaN, because optDouble returns NaN for a missing key and
            // NaN spreads through the sum.
            if (tempJSON != null) {
                // Left cover bleed adds the "s" value to its two own parts, while every other side
                // sums only two parts; the same extra "s" term appears on the right side of
                // section "8".
                model.bleedCoverLeft = (float) (tempJSON.optDouble("s") + tempJSON.optDouble("lw") + tempJSON.optDouble("lb"));
                model.bleedCoverRight = (float) (tempJSON.optDouble("rw") + tempJSON.optDouble("rb"));
                model.bleedCoverTop = (float) (tempJSON.optDouble("tw") + tempJSON.optDouble("tb"));
                model.bleedCoverBottom = (float) (tempJSON.optDouble("bw") + tempJSON.optDouble("bb"));

                // A missing "pw" or "ph" gives NaN, so the page ratio later written to
                // LayoutConstants is NaN as well.
                model.printPageWidth = (float) tempJSON.optDouble("pw");
                model.printPageHeight = (float) tempJSON.optDouble("ph");
            }

            // The object under key "2" fills the odd-page bleed fields.
            tempJSON = json.optJSONObject("2");
            if (tempJSON != null) {
                model.bleedOddPageLeft = (float) (tempJSON.optDouble("lw") + tempJSON.optDouble("lb"));
                model.bleedOddPageRight = (float) (tempJSON.optDouble("rw") + tempJSON.optDouble("rb"));
                model.bleedOddPageTop = (float) (tempJSON.optDouble("tw") + tempJSON.optDouble("tb"));
                model.bleedOddPageBottom = (float) (tempJSON.optDouble("bw") + tempJSON.optDouble("bb"));
            }

            // The object under key "4" fills the even-page bleed fields.
            tempJSON = json.optJSONObject("4");
            if (tempJSON != null) {
                model.bleedEvenPageLeft = (float) (tempJSON.optDouble("lw") + tempJSON.optDouble("lb"));
                model.bleedEvenPageRight = (float) (tempJSON.optDouble("rw") + tempJSON.optDouble("rb"));
                model.bleedEvenPageTop = (float) (tempJSON.optDouble("tw") + tempJSON.optDouble("tb"));
                model.bleedEvenPageBottom = (float) (tempJSON.optDouble("bw") + tempJSON.optDouble("bb"));
            }

            // The object under key "8" fills the rear bleed fields.
            tempJSON = json.optJSONObject("8");
            if (tempJSON != null) {
                model.bleedRearLeft = (float) (tempJSON.optDouble("lw") + tempJSON.optDouble("lb"));
                model.bleedRearRight = (float) (tempJSON.optDouble("s") + tempJSON.optDouble("rw") + tempJSON.optDouble("rb"));
                model.bleedRearTop = (float) (tempJSON.optDouble("tw") + tempJSON.optDouble("tb"));
                model.bleedRearBottom = (float) (tempJSON.optDouble("bw") + tempJSON.optDouble("bb"));
            }

            m_dimensions.put(versionKey, model);
        }

        // Must run after the loop so the choice of latest model sees the whole new map.
        initLatestDimension();
    }

    /**
     * Returns null for an empty code or an unknown version and then leaves LayoutConstants
     * untouched; a hit overwrites them with that model's size.
     */
    public DimensionModel getDimension(String versionCode) {
        if (m_dimensions == null || TextUtils.isEmpty(versionCode))
            return null;

        DimensionModel model = m_dimensions.get(versionCode);
        if (model != null) {
            // Height over width; a width of 0 gives Infinity or NaN in float division instead of
            // throwing.
            LayoutConstants.PAGE_RATIO = model.printPageHeight / model.printPageWidth;
            LayoutConstants.PRINT_PAGE_WIDTH = model.printPageWidth;
            LayoutConstants.PRINT_PAGE_HEIGHT = model.printPageHeight;
        }
        return model;
    }

    /** 取已加载的dimension数据中最新的一条数据，没有则取默认数据 */
    public DimensionModel getLatestDimension() {
        DimensionModel latestDimension = m_latestDimension;
        if (latestDimension == null) {
            // getDefaultDimension builds a new model and writes LayoutConstants itself, so only
            // the loaded branch needs the writes below.
            latestDimension = getDefaultDimension();
        } else {
            LayoutConstants.PAGE_RATIO = latestDimension.printPageHeight / latestDimension.printPageWidth;
            LayoutConstants.PRINT_PAGE_WIDTH = latestDimension.printPageWidth;
            LayoutConstants.PRINT_PAGE_HEIGHT = latestDimension.printPageHeight;
        }
        return latestDimension;
    }

    /**
     * Selects the model with the greatest version key; the returned value is not used by load,
     * which relies on the field instead.
     */
    private DimensionModel initLatestDimension() {
        if (m_dimensions == null || m_dimensions.size() <= 0) {
            AppLogger.e(TAG, "getLatestDimension--->m_dimensions==null!");
            m_latestDimension = null;
            return m_latestDimension;
        }

        // With exactly one entry the sort is skipped and that entry becomes the latest.
        if (m_dimensions.size() == 1) {
            Iterator<Map.Entry<String, DimensionModel>> iter = m_dimensions.entrySet().iterator();
            if (iter.hasNext()) {
                Map.Entry entry = iter.next();
                m_latestDimension = (DimensionModel) entry.getValue();

                AppLogger.d(TAG, "getLatestDimension--->" + entry.getKey() + " : " + entry.getValue());

                LayoutConstants.PAGE_RATIO = m_latestDimension.printPageHeight / m_latestDimension.printPageWidth;
                LayoutConstants.PRINT_PAGE_WIDTH = m_latestDimension.printPageWidth;
                LayoutConstants.PRINT_PAGE_HEIGHT = m_latestDimension.printPageHeight;

                return m_latestDimension;
            }
        }

        List<Map.Entry<String, DimensionModel>> list = new ArrayList<Map.Entry<String, DimensionModel>>(m_dimensions.entrySet());
        // 降序
        Collections.sort(list, new Comparator<Map.Entry<String, DimensionModel>>() {
            @Override
            public int compare(Map.Entry<String, DimensionModel> o1, Map.Entry<String, DimensionModel> o2) {
                return o2.getKey().compareTo(o1.getKey());
            }
        });

        Iterator<Map.Entry<String, DimensionModel>> iter = list.iterator();
        // Only the first element, the greatest key, is taken; the loop stops right away.
        while (iter.hasNext()) {
            Map.Entry entry = iter.next();
            AppLogger.d(TAG, "getLatestDimension--->" + entry.getKey() + " : " + entry.getValue());
            m_latestDimension = (DimensionModel) entry.getValue();
            break;
        }

        // Reached only with two or more entries, so m_latestDimension is non-null here.
        LayoutConstants.PAGE_RATIO = m_latestDimension.printPageHeight / m_latestDimension.printPageWidth;
        LayoutConstants.PRINT_PAGE_WIDTH = m_latestDimension.printPageWidth;
        LayoutConstants.PRINT_PAGE_HEIGHT = m_latestDimension.printPageHeight;

        return m_latestDimension;
    }

    /**
     * Returns a fresh object on each call, so callers may change it without touching the loaded
     * models.
     */
    public DimensionModel getDefaultDimension() {

        DimensionModel model = new DimensionModel();

        model.printPageWidth = 8;
        // 6 over 8 gives a PAGE_RATIO of 0.75.
        model.printPageHeight = 6;

        model.bleedCoverTop = 0.90f;
        // Only the left cover bleed depends on region: 1.08 when RegionHelper reports the UK or
        // Ireland, 0.84 otherwise.
        model.bleedCoverLeft = (RegionHelper.isUK() || RegionHelper.isIE()) ? 1.08f : 0.84f;
        model.bleedCoverBottom = 0.90f;
        model.bleedCoverRight = 0.95f;

        model.bleedRearTop = 0.90f;
        model.bleedRearLeft = 0.95f;
        model.bleedRearBottom = 0.90f;
        model.bleedRearRight = 0.2f;

        model.bleedOddPageTop = 0.2f;
        model.bleedOddPageLeft = 0.4f;
        model.bleedOddPageBottom = 0.2f;
        model.bleedOddPageRight = 0.26667f;

        model.bleedEvenPageTop = 0.2f;
        model.bleedEvenPageLeft = 0.26667f;
        model.bleedEvenPageBottom = 0.2f;
        model.bleedEvenPageRight = 0.4f;

        model.version = VERSION_DEFAULT;
        LayoutConstants.PAGE_RATIO = model.printPageHeight / model.printPageWidth;
        LayoutConstants.PRINT_PAGE_WIDTH = model.printPageWidth;
        LayoutConstants.PRINT_PAGE_HEIGHT = model.printPageHeight;

        return model;
    }

    /**
     * Returns -1 for a null context; otherwise getIdentifier returns 0 when no drawable with the
     * suffixed name exists.
     */
    public int getDrawableID(Context context, String resName, int maxwidth){
        if (context == null){
            AppLogger.e(TAG, "getDrawableID--->context==null!");
            return -1;
        }

        int drawableSize = getDrawableSize(maxwidth);

        // Bucket S maps to "_50", M to "_75", L to "_100" and anything else to "_150"; for example
        // "frame" with an M-sized width looks up "frame_75".
        String postFix = (drawableSize == DimensionHelper.DRAWABLE_S) ? "_50" :
                (drawableSize == DimensionHelper.DRAWABLE_M) ? "_75" :
                        (drawableSize == DimensionHelper.DRAWABLE_L) ? "_100" : "_150";
        return context.getResources().getIdentifier(resName + postFix, "drawable", context.getPackageName());
    }

    /**
     * Size buckets returned by getDrawableSize, ordered from smallest to largest.
     */
    public static final int DRAWABLE_S=1;
    public static final int DRAWABLE_M=2;
    public static final int DRAWABLE_L=3;
    public static final int DRAWABLE_XL=4;

    /**
     * Compares the width against 125, 250 and 400 passed through DeviceUtils.dipToPixels; a width
     * below the first result is S, below the second M, below the third L, otherwise XL. If 125
     * converts to 250 pixels and 250 to 500, a width of 300 pixels falls in M.
     */
    public int getDrawableSize(int imgwidth) {
        return (imgwidth < DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 125f)) ? DRAWABLE_S
                : ((imgwidth < DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 250f)) ? DRAWABLE_M
                : ((imgwidth < DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400f)) ? DRAWABLE_L
                : DRAWABLE_XL));
    }

    /**
     * 根据不同版本和分辨率来更改相关bg的系数
     * @param widthImage 图片宽度
     * @param dimensionVersion dimension版本，为空时取当前相册的版本
     */
    public void updateBGValue(int widthImage, String dimensionVersion) {
        // An empty version falls back to the current photo book's version; with no current book
        // the method returns before changing any static value.
        if (TextUtils.isEmpty(dimensionVersion)) {
            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (photoBook == null) {
                AppLogger.e(TAG, "updateBGValue--->photoBook==null!");
                return ;
            }
            dimensionVersion = photoBook.getDimensionVersion();
        }

        // The factor stays 1 for the default version whatever the width; other versions use 0.5,
        // 0.75, 1.0 or 1.5 by size bucket, the same scales as the drawable suffixes.
        float devicePar = 1f;
        if (!isDefaultDimensionVersion(dimensionVersion)) {
            int drawableSize = getDrawableSize(widthImage);
            if (drawableSize == DRAWABLE_S) {
                devicePar = 0.5f;
            } else if (drawableSize == DRAWABLE_M) {
                devicePar = 0.75f;
            } else if (drawableSize == DRAWABLE_L) {
                devicePar = 1.0f;
            } else {
                devicePar = 1.5f;
            }
        }

        // Resetting every value to its base before scaling keeps repeated calls from compounding
        // the factor.
        LayoutConstants.PAGE_RATIO = 0.75f;
        LayoutConstants.PRINT_PAGE_WIDTH = 8f;
        LayoutConstants.PRINT_PAGE_HEIGHT = 6f;

        // Default dimension.
        ArrangePageAdapter.SPINE_GAP = 35;
        ArrangePageAdapter.LEFT_EDGE_GAP = 28;
        ArrangePageAdapter.TIP_GAP = 12;

        // Cover.
        ArrangePageAdapter.COVER_WIDTH_EXTRA = 75;
        ArrangePageAdapter.COVER_TOP_OFFSET = 30;
        ArrangePageAdapter.COVER_RIGHT_OFFSET = 47;
        ArrangePageAdapter.BOTTOM_GAP = 28;
        ArrangePageAdapter.SINGLE_PAGE_WIDTH = 507;
        ArrangePageAdapter.SINGLE_PAGE_HEIGHT = 348;
        // Derived from the values just set: 507 - 75 - 47 = 385.
        ArrangePageAdapter.COVER_FRONT_WIDTH = ArrangePageAdapter.SINGLE_PAGE_WIDTH - ArrangePageAdapter.COVER_WIDTH_EXTRA - ArrangePageAdapter.COVER_RIGHT_OFFSET;
        // 348 - 30 - 28 = 290.
        ArrangePageAdapter.COVER_FRONT_HEIGHT = ArrangePageAdapter.SINGLE_PAGE_HEIGHT - ArrangePageAdapter.COVER_TOP_OFFSET - ArrangePageAdapter.BOTTOM_GAP;

        // Rear part.
        ArrangePageAdapter.REAR_WIDTH_EXTRA = 38;
        ArrangePageAdapter.REAR_TOP_OFFSET = 30;
        ArrangePageAdapter.REAR_RIGHT_OFFSET = 39;
        ArrangePageAdapter.REAR_BOTTOM_GAP = 28;
        ArrangePageAdapter.SPREAD_WIDTH = 465;
        ArrangePageAdapter.SPREAD_HEIGHT = 348;
        // 465 - 38 - 39 = 388, and the height below is 348 - 30 - 28 = 290.
        ArrangePageAdapter.SPREAD_INNER_WIDTH = ArrangePageAdapter.SPREAD_WIDTH - ArrangePageAdapter.REAR_WIDTH_EXTRA - ArrangePageAdapter.REAR_RIGHT_OFFSET;
        ArrangePageAdapter.SPREAD_INNER_HEIGHT = ArrangePageAdapter.SPREAD_HEIGHT - ArrangePageAdapter.REAR_TOP_OFFSET - ArrangePageAdapter.REAR_BOTTOM_GAP;

        // Front page.
        ArrangePageAdapter.FRONT_WIDTH_EXTRA = 40;
        ArrangePageAdapter.FRONT_TOP_OFFSET = 30;
        ArrangePageAdapter.FRONT_RIGHT_OFFSET = 37;
        ArrangePageAdapter.FRONT_BOTTOM_GAP = 28;
        ArrangePageAdapter.SPINE_SPREAD_WIDTH = 465;
        ArrangePageAdapter.SPINE_SPREAD_HEIGHT = 348;
        // 465 - 40 - 37 = 388, and the height below is 348 - 30 - 28 = 290.
        ArrangePageAdapter.SPINE_FRONT_WIDTH = ArrangePageAdapter.SPINE_SPREAD_WIDTH - ArrangePageAdapter.FRONT_WIDTH_EXTRA - ArrangePageAdapter.FRONT_RIGHT_OFFSET;
        ArrangePageAdapter.SPINE_FRONT_HEIGHT = ArrangePageAdapter.SPINE_SPREAD_HEIGHT - ArrangePageAdapter.FRONT_TOP_OFFSET - ArrangePageAdapter.FRONT_BOTTOM_GAP;

        // Inner pages.
        ArrangePageAdapter.TEXT_TOP_OFFSET = 52;
        ArrangePageAdapter.TIP_MARGIN_LEFT = 7;
        ArrangePageAdapter.TIP_MARGIN_TOP = 4;
        ArrangePageAdapter.TIP_MARGIN_RIGHT = 7;
        ArrangePageAdapter.TIP_MARGIN_BOTTOM = 10;

        ArrangePageAdapter.LANDSCAPE_WIDTH = 550;
        ArrangePageAdapter.LANDSCAPE_HEIGHT = 417;

        try {
            // A factor of exactly 1, from the default version or from bucket L, ends here, so
            // LayoutConstants keep the 8 by 6 values set above and the version's own model is not
            // looked up.
            if (Float.compare(devicePar, 1.0f) == 0) {
                return ;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getDimension already writes LayoutConstants on a hit and getDefaultDimension writes them
        // on a miss, so the writes just below repeat them.
        DimensionModel model = getDimension(dimensionVersion);
        if (model == null)
            model = getDefaultDimension();

        LayoutConstants.PAGE_RATIO = model.printPageHeight / model.printPageWidth;
        LayoutConstants.PRINT_PAGE_WIDTH = model.printPageWidth;
        LayoutConstants.PRINT_PAGE_HEIGHT = model.printPageHeight;

        // Scale by the device factor.
        ArrangePageAdapter.SPINE_GAP *= devicePar;
        ArrangePageAdapter.LEFT_EDGE_GAP *= devicePar;
        ArrangePageAdapter.TIP_GAP *= devicePar;

        // Cover.
        ArrangePageAdapter.COVER_WIDTH_EXTRA *= devicePar;
        ArrangePageAdapter.COVER_TOP_OFFSET *= devicePar;
        ArrangePageAdapter.COVER_RIGHT_OFFSET *= devicePar;
        ArrangePageAdapter.BOTTOM_GAP *= devicePar;
        ArrangePageAdapter.SINGLE_PAGE_WIDTH *= devicePar;
        ArrangePageAdapter.SINGLE_PAGE_HEIGHT *= devicePar;
        ArrangePageAdapter.COVER_FRONT_WIDTH *= devicePar;
        ArrangePageAdapter.COVER_FRONT_HEIGHT *= devicePar;

        // Rear part.
        ArrangePageAdapter.REAR_WIDTH_EXTRA *= devicePar;
        ArrangePageAdapter.REAR_TOP_OFFSET *= devicePar;
        ArrangePageAdapter.REAR_RIGHT_OFFSET *= devicePar;
        ArrangePageAdapter.REAR_BOTTOM_GAP *= devicePar;
        ArrangePageAdapter.SPREAD_WIDTH *= devicePar;
        ArrangePageAdapter.SPREAD_HEIGHT *= devicePar;
        ArrangePageAdapter.SPREAD_INNER_WIDTH *= devicePar;
        ArrangePageAdapter.SPREAD_INNER_HEIGHT *= devicePar;

        // Front part.
        ArrangePageAdapter.FRONT_WIDTH_EXTRA *= devicePar;
        ArrangePageAdapter.FRONT_TOP_OFFSET *= devicePar;
        ArrangePageAdapter.FRONT_RIGHT_OFFSET *= devicePar;
        ArrangePageAdapter.FRONT_BOTTOM_GAP *= devicePar;
        ArrangePageAdapter.SPINE_SPREAD_WIDTH *= devicePar;
        ArrangePageAdapter.SPINE_SPREAD_HEIGHT *= devicePar;
        ArrangePageAdapter.SPINE_FRONT_WIDTH *= devicePar;
        ArrangePageAdapter.SPINE_FRONT_HEIGHT *= devicePar;

        ArrangePageAdapter.TEXT_TOP_OFFSET *= devicePar;
        ArrangePageAdapter.TIP_MARGIN_LEFT *= devicePar;
        ArrangePageAdapter.TIP_MARGIN_TOP *= devicePar;
        ArrangePageAdapter.TIP_MARGIN_RIGHT *= devicePar;
        ArrangePageAdapter.TIP_MARGIN_BOTTOM *= devicePar;

        ArrangePageAdapter.LANDSCAPE_WIDTH *= devicePar;
        ArrangePageAdapter.LANDSCAPE_HEIGHT *= devicePar;
    }

    /**
     * True for null, empty or "1.1" in any letter case, so blank versions are treated as the
     * default.
     */
    public boolean isDefaultDimensionVersion(String versionCode) {
        return TextUtils.isEmpty(versionCode) || versionCode.equalsIgnoreCase(DimensionHelper.VERSION_DEFAULT);
    }

    /**
     * 按页面高宽比查找对应的版本
     * @param ratio printPageHeight / printPageWidth
     * @return 匹配的版本，没有则返回null
     */
    public String getVersionByPageRatio(float ratio){

        // Returns the first model whose height-to-width ratio lies within 0.01 of the argument,
        // for example 0.755 matches a 6 by 8 model at 0.75; HashMap order is unspecified, so with
        // several matches any of them may be returned. LayoutConstants are not changed here.
        for (Map.Entry<String, DimensionModel> entry: m_dimensions.entrySet()){
            String versionCode = entry.getKey();
            DimensionModel model = entry.getValue();
            float pageRatio = model.printPageHeight / model.printPageWidth;
            float diff = Math.abs(pageRatio - ratio);
            if ( diff <= 0.01f){
                return versionCode;
            }
        }
        return null;
    }

    /**
     * Metrics of the default display, captured once in the constructor.
     */
    private DisplayMetrics metrics;

    /**
     * Plain value holder filled by load or getDefaultDimension; sections absent from the JSON
     * leave their fields at 0.
     */
    public static class DimensionModel{
        public String version;
        public float bleedOddPageLeft;
        public float bleedOddPageRight;
        public float bleedOddPageTop;
        public float bleedOddPageBottom;

        public float bleedEvenPageLeft;
        public float bleedEvenPageRight;
        public float bleedEvenPageTop;
        public float bleedEvenPageBottom;

        public float bleedRearLeft;
        public float bleedRearRight;
        public float bleedRearTop;
        public float bleedRearBottom;

        public float bleedCoverLeft;
        public float bleedCoverRight;
        public float bleedCoverTop;
        public float bleedCoverBottom;

        public float printPageWidth;
        public float printPageHeight;
    }
}
