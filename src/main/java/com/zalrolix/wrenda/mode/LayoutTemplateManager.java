package com.zalrolix.wrenda.mode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads and serves the layout templates of pages and covers. Templates live in the template
 * database (TemplateDatabaseHelper), one row per id and version; the library shipped with the app
 * (res/raw/layout_templates.json, a JSON array of templates) fills it on first use and after a
 * reset, and updateFromServer adds what the server's template library has beyond that. Template
 * types are those of LayoutTemplate: 0 inner page, 1 front cover, 2 rear cover; categories 0
 * normal, 1 social book, 2 foil, 3 mask, 4 premade book.
 */
public class LayoutTemplateManager {
    private static final String TAG = "LayoutTemplateManager";

    // Keys of a template's JSON read by LayoutTemplate.
    public static String keyPosition = "position";
    public static String keyRelatedTemplateId = "related_template_id";
    public static String keyTemplateCategory = "template_category";

    private static final String PREF_TEMPLATE_LIB_VERSION = "template_lib_version";
    // Version of the template JSON format this app reads.
    private static final String TEMPLATE_FORMAT = "2";
    // Width in pixels of the thumbnails drawn for templates that came without one.
    private static final int THUMBNAIL_WIDTH = 160;

    /**
     * Told when the templates changed (after a server update), on the main thread.
     */
    public interface TemplateObserver {
        void LayoutTemplateUpdated();
    }

    /**
     * Result of fetchTemplateJsonAndPng, on the main thread; the argument is the template's url
     * or the reason it failed.
     */
    public interface TemplateFetchCallback {
        void onFetchComplete(String s);

        void onFetchFailed(String s);
    }

    private static LayoutTemplateManager instance;

    private final TemplateDatabaseHelper dbHelper;
    private final HashMap<String, LayoutTemplate> templateCache = new HashMap<String, LayoutTemplate>();
    private HashMap<String, Integer> sortedMap;
    private final ArrayList<TemplateObserver> observers = new ArrayList<TemplateObserver>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready = false;
    private boolean updating = false;

    public static synchronized LayoutTemplateManager getInstance() {
        if (instance == null) {
            instance = new LayoutTemplateManager();
        }
        return instance;
    }

    private LayoutTemplateManager() {
        dbHelper = new TemplateDatabaseHelper(PurpleRainApp.getLastInstance());
        // "0" (set at install, on a new app version and on a reset) or an empty database means
        // the shipped library has to be stored.
        String libVersion = PreferenceStore.instance().getString(PREF_TEMPLATE_LIB_VERSION, "0");
        if ("0".equals(libVersion) || dbHelper.queryAllTemplateUIDsFromDB().isEmpty()) {
            restoreLocalDBFromAssets();
        } else {
            ready = true;
        }
    }

    /**
     * Templates' files (thumbnails, pngs) are kept here; the path ends with a separator.
     */
    public static String getLayoutTemplateCachePath() {
        String path = PurpleRainApp.getLastInstance().getFilesDir().getPath() + File.separator + "layout_templates" + File.separator;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }

    /**
     * The path of a template's file in the template directory; a path that is already absolute
     * or a url is kept.
     */
    public static String makeInternaleStoragePath(String fileName) {
        if (TextUtils.isEmpty(fileName) || fileName.startsWith(File.separator) || fileName.contains("://")) {
            return fileName;
        }
        return getLayoutTemplateCachePath() + fileName;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Stores the template library shipped with the app (a stored template of the same id and
     * version is overwritten). The library version goes back to "1", so the server sends what is
     * newer.
     */
    public synchronized void restoreLocalDBFromAssets() {
        ready = false;
        // The database file may just have been deleted (PhotoBookManager's reset); closing makes
        // the next query open a new one.
        dbHelper.close();
        InputStream in = null;
        try {
            in = PurpleRainApp.getLastInstance().getResources().openRawResource(R.raw.layout_templates);
            JSONArray templates = new JSONArray(readAll(in));
            int stored = storeTemplates(templates);
            PreferenceStore.instance().putString(PREF_TEMPLATE_LIB_VERSION, "1");
            AppLogger.d(TAG, "restoreLocalDBFromAssets--->stored " + stored + " templates");
        } catch (Exception e) {
            AppLogger.e(TAG, "restoreLocalDBFromAssets--->failed", e);
        } finally {
            closeQuietly(in);
        }
        clearCache();
        ready = !dbHelper.queryAllTemplateUIDsFromDB().isEmpty();
    }

    /**
     * Asks the server for the templates newer than the stored library version. The answer's
     * "data" holds "template_lib_ver" and "templates", an array of template JSON objects (a
     * template with "deleted": true marks that id and version deleted). Observers are told when
     * anything was stored. One request at a time.
     */
    public void updateFromServer() {
        synchronized (this) {
            if (updating) {
                return;
            }
            updating = true;
        }
        String libVersion = PreferenceStore.instance().getString(PREF_TEMPLATE_LIB_VERSION, "0");
        Observable<JSONObject> request = PhotoBookAPI.getsInstance().layoutTemplate_RX(libVersion, TEMPLATE_FORMAT);
        if (request == null) {
            AppLogger.e(TAG, "updateFromServer--->no request");
            updating = false;
            return;
        }
        request.subscribeOn(Schedulers.io())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(JSONObject response) {
                        JSONObject data = response == null ? null : response.optJSONObject("data");
                        if (data == null) {
                            AppLogger.e(TAG, "updateFromServer--->no data");
                            return;
                        }
                        JSONArray templates = data.optJSONArray("templates");
                        int stored = 0;
                        if (templates != null) {
                            stored = storeTemplates(templates);
                        }
                        String newVersion = data.optString("template_lib_ver", null);
                        if (!TextUtils.isEmpty(newVersion)) {
                            PreferenceStore.instance().putString(PREF_TEMPLATE_LIB_VERSION, newVersion);
                        }
                        if (stored > 0) {
                            clearCache();
                            ready = true;
                            notifyObservers();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLogger.e(TAG, "updateFromServer--->failed", e);
                        updating = false;
                    }

                    @Override
                    public void onComplete() {
                        updating = false;
                    }
                });
    }

    /**
     * Downloads one template's JSON and its png (into the template directory, under the url's
     * file name) and stores the template. The callback runs on the main thread.
     */
    public void fetchTemplateJsonAndPng(final String jsonUrl, final String pngUrl, final TemplateFetchCallback callback) {
        if (TextUtils.isEmpty(jsonUrl)) {
            if (callback != null) {
                callback.onFetchFailed("jsonUrl==null");
            }
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    JSONObject json = new JSONObject(new String(download(jsonUrl), "UTF-8"));
                    if (!TextUtils.isEmpty(pngUrl)) {
                        String fileName = lastPathSegment(pngUrl);
                        FileOutputStream out = new FileOutputStream(makeInternaleStoragePath(fileName));
                        try {
                            out.write(download(pngUrl));
                        } finally {
                            out.close();
                        }
                    }
                    JSONArray one = new JSONArray();
                    one.put(json);
                    if (storeTemplates(one) == 0) {
                        error = "template not stored: " + jsonUrl;
                    }
                    clearCache();
                } catch (Exception e) {
                    error = e.toString();
                }
                final String failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (failure == null) {
                            callback.onFetchComplete(jsonUrl);
                        } else {
                            callback.onFetchFailed(failure);
                        }
                    }
                });
            }
        });
    }

    public void addObserver(TemplateObserver observer) {
        synchronized (observers) {
            if (observer != null && !observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    /**
     * A template by its UID ("id.version"), or null when that version isn't stored.
     */
    public LayoutTemplate getLayoutTemplate(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        synchronized (templateCache) {
            LayoutTemplate template = templateCache.get(uid);
            if (template != null) {
                return template;
            }
        }
        LayoutTemplate template = dbHelper.querTemplateFromDB(uid);
        if (template != null && !template.getDelteFlag()) {
            synchronized (templateCache) {
                templateCache.put(uid, template);
            }
            return template;
        }
        return null;
    }

    /**
     * The highest stored, not deleted version of the template id (a UID's version is ignored).
     */
    public LayoutTemplate getLatestLayoutTemplate(String templateId) {
        if (TextUtils.isEmpty(templateId)) {
            return null;
        }
        LayoutTemplate template = dbHelper.queryLatestTemplateFromDB(templateId);
        if (template != null) {
            synchronized (templateCache) {
                templateCache.put(template.getTemplateUID(), template);
            }
        }
        return template;
    }

    /**
     * The first single-photo inner page template, else the first inner page template.
     */
    public LayoutTemplate getDefaultLayoutTemplate() {
        ArrayList<LayoutTemplate> templates = getNormalLayoutTemplatesBy(1, WDPage.LayoutMode.ModeDefault, 0);
        if (templates.isEmpty()) {
            templates = templatesOf(dbHelper.queryAllTypedTempaltes(0));
        }
        return templates.isEmpty() ? null : templates.get(0);
    }

    /**
     * The default template for the kind of page: front cover, rear cover or inner page.
     */
    public LayoutTemplate getDefaultLayoutTemplate(WDPage page) {
        if (page != null && page.getPageType() == WDPage.PageType.CoverFront) {
            return getDefaultFrontCoverLayout();
        } else if (page != null && page.getPageType() == WDPage.PageType.CoverRear) {
            return getRearLayoutTemplate();
        }
        return getDefaultLayoutTemplate();
    }

    /**
     * The first single-photo front cover template that is not a social one, else the first
     * front cover template of a normal book.
     */
    public LayoutTemplate getDefaultFrontCoverLayout() {
        LayoutTemplate template = firstNotSocial(getTypedTemplatesBy(1, 1, WDPage.LayoutMode.ModeEnlarge));
        if (template == null) {
            template = firstNotSocial(getAllCoverTemplatesWithoutPremade());
        }
        return template;
    }

    /**
     * The first front cover template of a social book, else the default front cover.
     */
    public LayoutTemplate getDefaultSocialFrontCoverLayout() {
        for (LayoutTemplate template : templatesOf(dbHelper.queryAllTypedTempaltesByCategory(1, 1))) {
            if (template.isSocialTemplate()) {
                return template;
            }
        }
        return getDefaultFrontCoverLayout();
    }

    /**
     * The first rear cover template (of any photo count) that is not a social one.
     */
    public LayoutTemplate getRearLayoutTemplate() {
        return firstNotSocial(getAllRearTemplates());
    }

    /**
     * The first single-photo rear cover template that is not a social one, else the rear
     * template.
     */
    public LayoutTemplate getDefaultBackCoverLayout() {
        LayoutTemplate template = firstNotSocial(getTypedTemplatesBy(2, 1, WDPage.LayoutMode.ModeDefault));
        if (template == null) {
            template = getRearLayoutTemplate();
        }
        return template;
    }

    /**
     * Templates of the type with photoCount photo slots that have the layout mode (or its
     * enlarge/shrink counterpart); social book templates are left out.
     */
    public ArrayList<LayoutTemplate> getTypedTemplatesBy(int layoutType, int photoCount, WDPage.LayoutMode layoutMode) {
        return filter(templatesOf(dbHelper.queryAllTypedTempaltes(layoutType)), photoCount, layoutMode);
    }

    /**
     * Templates of the type with photoCount photo slots in the category (e.g. 3 for masks).
     */
    public ArrayList<LayoutTemplate> getTypedTemplatesBy(int layoutType, int photoCount, int category) {
        return templatesOf(dbHelper.queryTempalteBySlotCount(photoCount, layoutType, category));
    }

    /**
     * As getTypedTemplatesBy, without the mask templates.
     */
    public ArrayList<LayoutTemplate> getTypedTemplatesWithoutMaskBy(int layoutType, int photoCount, WDPage.LayoutMode layoutMode) {
        return filter(templatesOf(dbHelper.queryAllTypedTempaltesWithoutCategory(layoutType, 3)), photoCount, layoutMode);
    }

    /**
     * Templates of the normal category, of the type with photoCount photo slots, that have the
     * layout mode.
     */
    public ArrayList<LayoutTemplate> getNormalLayoutTemplatesBy(int photoCount, WDPage.LayoutMode layoutMode, int layoutType) {
        return filter(templatesOf(dbHelper.queryNormalTempalteBySlotCount(photoCount, layoutType)), -1, layoutMode);
    }

    /**
     * Inner page templates of social books at the position (1 left, 2 right), or of every
     * position for -1. The social front cover is not among them.
     */
    public ArrayList<LayoutTemplate> getSocialBookTemplatesByPosition(int position) {
        ArrayList<LayoutTemplate> result = new ArrayList<LayoutTemplate>();
        for (LayoutTemplate template : templatesOf(dbHelper.queryTemplateIdsByPosition(position))) {
            if (template.getLayoutType() == 0) {
                result.add(template);
            }
        }
        return result;
    }

    public ArrayList<LayoutTemplate> getSocialBookTemplatesByPosition(int position, WDPage.LayoutMode layoutMode) {
        return filter(getSocialBookTemplatesByPosition(position), -1, layoutMode);
    }

    public ArrayList<LayoutTemplate> getAllCoverTemplates() {
        return templatesOf(dbHelper.queryAllTypedTempaltes(1));
    }

    public ArrayList<LayoutTemplate> getAllCoverTemplatesWithoutPremade() {
        return templatesOf(dbHelper.queryAllTypedTempaltesWithoutCategory(1, 4));
    }

    public ArrayList<LayoutTemplate> getAllCoverTemplatesWithoutFoil() {
        return templatesOf(dbHelper.queryAllTypedTempaltesWithoutCategory(1, 2));
    }

    public ArrayList<LayoutTemplate> getAllCoverTemplatesOnlyFoil() {
        ArrayList<LayoutTemplate> result = new ArrayList<LayoutTemplate>();
        for (LayoutTemplate template : templatesOf(dbHelper.queryAllTypedTempaltesByCategory(1, 2))) {
            if (template.isFoil()) {
                result.add(template);
            }
        }
        return result;
    }

    public ArrayList<LayoutTemplate> getAllRearTemplates() {
        return templatesOf(dbHelper.queryAllTypedTempaltes(2));
    }

    /**
     * Sort order of every stored template by its UID (as stored and in lower case), for
     * TemplateDatabaseHelper.sortTemplateIDBySortOrder.
     */
    public HashMap<String, Integer> getSortedMap() {
        synchronized (templateCache) {
            if (sortedMap == null) {
                HashMap<String, Integer> map = new HashMap<String, Integer>();
                for (LayoutTemplate template : dbHelper.queryAllTemplatesFromDB()) {
                    String uid = template.getTemplateUID();
                    map.put(uid, template.getSortOrder());
                    map.put(uid.toLowerCase(), template.getSortOrder());
                }
                sortedMap = map;
            }
            return sortedMap;
        }
    }

    /**
     * Stores each template (a template with "deleted": true is stored flagged as deleted) and
     * returns how many were stored.
     */
    private int storeTemplates(JSONArray templates) {
        int stored = 0;
        for (int i = 0; i < templates.length(); i++) {
            JSONObject json = templates.optJSONObject(i);
            if (json == null) {
                continue;
            }
            LayoutTemplate template = new LayoutTemplate(json);
            if (TextUtils.isEmpty(template.getTemplateId())) {
                continue;
            }
            template.setDelteFlag(json.optBoolean("deleted", false));
            if (json.has("sort_order")) {
                template.setSortOrder(json.optInt("sort_order", 999));
            }
            if (dbHelper.UpdateTemplateToDB(template)) {
                stored++;
                drawMissingThumbnails(template);
            }
        }
        return stored;
    }

    /**
     * The layout picker shows "<uid>_<mode>.png" of the template directory (see
     * LayoutTemplate.getLayoutTemplateThumbnail). Where the library brought none, one is drawn
     * from the slots: photo slots as grey boxes, text slots as darker bars on a white page.
     */
    private static void drawMissingThumbnails(LayoutTemplate template) {
        for (WDPage.LayoutMode mode : template.getLayoutModes()) {
            File file = new File(getLayoutTemplateCachePath() + template.getTemplateUID() + "_" + mode.getValue() + ".png");
            if (file.exists()) {
                continue;
            }
            int width = THUMBNAIL_WIDTH;
            int height = Math.round(THUMBNAIL_WIDTH * LayoutConstants.defaultPageAspectRatio);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            paint.setColor(Color.rgb(200, 200, 200));
            ArrayList<PhotoSlot> photoSlots = template.getLayoutTemplatePhotoSlots(mode);
            if (photoSlots != null) {
                for (PhotoSlot slot : photoSlots) {
                    canvas.drawRect(slot.left * width, slot.top * height, (slot.left + slot.width) * width, (slot.top + slot.height) * height, paint);
                }
            }
            paint.setColor(Color.rgb(140, 140, 140));
            ArrayList<CaptionSlot> captionSlots = template.getLayoutTemplateCaptionSlots(mode);
            if (captionSlots != null) {
                for (CaptionSlot slot : captionSlots) {
                    float centerY = (slot.top + slot.height / 2f) * height;
                    canvas.drawRect(slot.left * width, centerY - 1.5f, (slot.left + slot.width) * width, centerY + 1.5f, paint);
                }
            }
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                AppLogger.e(TAG, "drawMissingThumbnails--->" + file, e);
            } finally {
                bitmap.recycle();
            }
        }
    }

    private ArrayList<LayoutTemplate> templatesOf(ArrayList<String> uids) {
        ArrayList<LayoutTemplate> result = new ArrayList<LayoutTemplate>();
        if (uids != null) {
            for (String uid : uids) {
                LayoutTemplate template = getLayoutTemplate(uid);
                if (template != null) {
                    result.add(template);
                }
            }
        }
        return result;
    }

    /**
     * Keeps the templates with photoCount photo slots (any count for -1) that have the layout
     * mode or its enlarge/shrink counterpart (any mode for null).
     */
    private static ArrayList<LayoutTemplate> filter(ArrayList<LayoutTemplate> templates, int photoCount, WDPage.LayoutMode layoutMode) {
        ArrayList<LayoutTemplate> result = new ArrayList<LayoutTemplate>();
        for (LayoutTemplate template : templates) {
            if (photoCount >= 0 && template.getSlotCount() != photoCount) {
                continue;
            }
            if (layoutMode != null && !template.containsLayoutMode(layoutMode)
                    && !template.containsLayoutMode(LayoutTemplate.findRelevantLayoutModeByEnlargeShrink(layoutMode))) {
                continue;
            }
            result.add(template);
        }
        return result;
    }

    private static LayoutTemplate firstNotSocial(ArrayList<LayoutTemplate> templates) {
        for (LayoutTemplate template : templates) {
            if (!template.isSocialTemplate()) {
                return template;
            }
        }
        return null;
    }

    private void clearCache() {
        synchronized (templateCache) {
            templateCache.clear();
            sortedMap = null;
        }
    }

    private void notifyObservers() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<TemplateObserver> copy;
                synchronized (observers) {
                    copy = new ArrayList<TemplateObserver>(observers);
                }
                for (TemplateObserver observer : copy) {
                    observer.LayoutTemplateUpdated();
                }
            }
        });
    }

    private static String lastPathSegment(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                return readBytes(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(readBytes(in), "UTF-8");
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }
}
