/*
 * Keeps the app's catalog of caption fonts, turns their URLs into Typefaces, and keeps remote font
 * files in a local disk cache. The singleton constructor restores the last JSON list saved in
 * PreferenceStore and otherwise falls back to a hard-coded built-in list; addFontList later swaps
 * in a new list and saves it for the next start. Parsing a list hands every non-system font's url
 * to FontDownloader, which downloads on TaskExecutor into files named by a hash of the URL and
 * records each result through a runnable posted with postInMainQuery. getTypeface memoizes by URL,
 * reading http URLs through that disk cache and any other URL as an app asset path.
 */
package com.zalrolix.wrenda.mode;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.AppLogger;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FontManager {

    /**
     * Current catalog in display order. addFontList replaces it whole rather than editing it, and
     * index 0 is the fallback font for getFont and getFirstSystemFont.
     */
    private ArrayList<CaptionFont> fontList = new ArrayList<>();
    /**
     * Typefaces already built, keyed by the exact URL string passed to getTypeface; only non-null
     * results are stored.
     */
    private HashMap<String, Typeface> typefaceCache = new HashMap<>();

    public static FontManager getInstance() {
        return FontManagerHolder.INSTANCE;
    }

    /**
     * With this holder, INSTANCE is created on the first getInstance call, and so are the
     * preference read and any downloads the constructor starts; JVM class initialization runs that
     * creation once.
     */
    private static class FontManagerHolder {
        private static final FontManager INSTANCE = new FontManager();
    }

    /**
     * parseFontList here also queues downloads for the restored remote fonts, so cached files are
     * checked as soon as the manager is first used.
     */
    private FontManager() {
        String jsonString = PreferenceStore.instance().getString("FontManager_LastFontList", "");
        if (!TextUtils.isEmpty(jsonString)) {
            // Malformed JSON is swallowed and leaves the list empty, which sends control to the
            // built-in list below.
            try {
                ArrayList<CaptionFont> arrayList = parseFontList(new JSONArray(jsonString));
                // An empty parse result is not adopted, so the stored list must contain at least
                // one JSON object to replace the defaults.
                if (arrayList != null && (arrayList.size() > 0)) {
                    fontList = arrayList;
                }
            } catch (Exception ignore) {
            }
        }

        // Fall back to the built-in fonts when no stored list is available
        if (fontList == null || fontList.size() == 0) {
            // Built-in entries use asset-relative urls like "fonts/Slabo13px-Regular.ttf", which
            // getTypeface loads with createFromAsset because they do not start with "http". Slabo
            // comes first in this list, so it is the result for unknown names.
            fontList.add(
                    new CaptionFont.FontInfoBuilder().withFont_display_name("Slabo").
                            withFont_export_name("Slabo").
                            withFont_name("Slabo13px-Regular").
                            withIs_hidden(false).
                            withText_tracking(0).
                            withUrl("fonts/Slabo13px-Regular.ttf").
                            withIs_system_font(false).
                            withBounding_box(1.2292317f).
                            withSize_scale(1f).
                            withTexttopoffset(0f).
                            build()
            );


            fontList.add(
                    new CaptionFont.FontInfoBuilder().withFont_display_name("Alegreya Sans").
                            withFont_export_name("Alegreya Sans").
                            withFont_name("AlegreyaSansSC-Medium").
                            withIs_hidden(false).
                            withIs_system_font(false).
                            withText_tracking(0).
                            withUrl("fonts/AlegreyaSansSC-Medium.ttf").
                            withBounding_box(1.4065934f).
                            withSize_scale(1.0952381f).
                            withTexttopoffset(0f).
                            build()
            );


            fontList.add(
                    new CaptionFont.FontInfoBuilder().withFont_display_name("Lora").
                            withFont_export_name("Lora").
                            withFont_name("Lora-Regular").
                            withIs_hidden(false).
                            withIs_system_font(false).
                            withText_tracking(0).
                            withUrl("fonts/Lora-Regular.ttf").
                            withBounding_box(1.1690822f).
                            withSize_scale(1.f).
                            withTexttopoffset(0f).
                            build()
            );


            fontList.add(
                    new CaptionFont.FontInfoBuilder().withFont_display_name("Lora Italic").
                            withFont_export_name("Lora Italic").
                            withFont_name("Lora-Italic").
                            withIs_hidden(false).
                            withIs_system_font(false).
                            withText_tracking(0).
                            withUrl("fonts/Lora-Italic.ttf").
                            withBounding_box(1.1726501f).
                            withSize_scale(1.f).
                            withTexttopoffset(0f).
                            build()
            );



            fontList.add(
                    new CaptionFont.FontInfoBuilder().withFont_display_name("Niconne").
                            withFont_export_name("Niconne").
                            withFont_name("Niconne-Regular").
                            withIs_hidden(false).
                            withIs_system_font(false).
                            withText_tracking(0).
                            withUrl("fonts/Niconne-Regular.ttf").
                            withBounding_box(1.200248f).
                            withSize_scale(1.3809524f).
                            withTexttopoffset(0f).
                            build()
            );


            fontList.add(
                    new CaptionFont.FontInfoBuilder().withFont_display_name("Playfair").
                            withFont_export_name("Playfair").
                            withFont_name("PlayfairDisplay-Regular").
                            withIs_system_font(false).
                            withIs_hidden(false).
                            withText_tracking(0).
                            withUrl("fonts/PlayfairDisplay-Regular.ttf").
                            withBounding_box(1.3818182f).
                            withSize_scale(0.95238096f).
                            withTexttopoffset(0f).
                            build()
            );


            fontList.add(
                    new CaptionFont.FontInfoBuilder().withFont_display_name("Playfair Bold").
                            withFont_export_name("Playfair Bold").
                            withFont_name("PlayfairDisplay-Bold").
                            withIs_hidden(false).
                            withIs_system_font(false).
                            withText_tracking(0).
                            withUrl("fonts/PlayfairDisplay-Bold.ttf").
                            withBounding_box(1.3793551f).
                            withSize_scale(0.95238096f).
                            withTexttopoffset(0f).
                            build()
            );


            fontList.add(
                    new CaptionFont.FontInfoBuilder().withFont_display_name("Hind").
                            withFont_export_name("Hind").
                            withFont_name("Hind-Regular").
                            withIs_hidden(false).
                            withIs_system_font(false).
                            withText_tracking(0).
                            withUrl("fonts/Hind-Regular.ttf").
                            withBounding_box(1.7894737f).
                            withSize_scale(1.0476191f).
                            withTexttopoffset(0f).
                            build()
            );



            fontList.add(
                    new CaptionFont.FontInfoBuilder().withFont_display_name("Itim").
                            withFont_export_name("Itim").
                            withFont_name("Itim-Regular").
                            withIs_hidden(false).
                            withIs_system_font(false).
                            withText_tracking(0).
                            withUrl("fonts/Itim-Regular.ttf").
                            withBounding_box(1.3483146f).
                            withSize_scale(1.0952381f).
                            withTexttopoffset(0f).
                            build()
            );


            // This is the only built-in system font, with an empty url. getFirstSystemFont returns
            // this entry from the default list.
            fontList.add(
                    new CaptionFont.FontInfoBuilder().withFont_display_name("Arial").
                            withFont_export_name("Arial").
                            withFont_name("Arial").
                            withIs_hidden(false).
                            withIs_system_font(true).
                            withText_tracking(0).
                            withUrl("").
                            withBounding_box(1.2292317f).
                            withSize_scale(0.9238095f).
                            withTexttopoffset(0f).
                            build()
            );


            // This entry is hidden: getFontList leaves it out, but getFont can still resolve it by
            // any of its names.
            fontList.add(
                    new CaptionFont.FontInfoBuilder().withFont_display_name("Hind Medium").
                            withFont_export_name("Hind Medium").
                            withFont_name("Hind-Medium").
                            withIs_hidden(true).
                            withIs_system_font(false).
                            withText_tracking(0).
                            withUrl("fonts/Hind-Medium.ttf").
                            withBounding_box(1.7894737f).
                            withSize_scale(1.0476191f).
                            withTexttopoffset(0f).
                            build()
            );


        }
    }

    /**
     * Returns a new array of the visible fonts in catalog order. With the 11 built-in fonts it
     * returns 10, since only Hind Medium is hidden.
     */
    public CaptionFont[] getFontList() {
        // ArrayList.clone is shallow, so removing from the copy leaves fontList intact, while the
        // returned CaptionFont objects are the same shared instances.
        ArrayList<CaptionFont> copy = (ArrayList<CaptionFont>) fontList.clone();
        Iterator iterator = copy.iterator();
        while (iterator.hasNext()) {
            CaptionFont font = (CaptionFont) iterator.next();
            if (font.isIs_hidden())
                iterator.remove();
        }

        return (CaptionFont[]) copy.toArray(new CaptionFont[0]);
    }

    /**
     * Compares fontName case-insensitively with the font_name, export name and display name of
     * each entry in order, and returns the first entry where any of them matches. For example,
     * "lora italic" finds Lora Italic through its display name.
     */
    public CaptionFont getFont(String fontName) {
        for (CaptionFont f : fontList) {
            if (f.getFont_name().equalsIgnoreCase(fontName) || f.getFont_export_name().equalsIgnoreCase(fontName)
                    || f.getFont_display_name().equalsIgnoreCase(fontName)) {
                return f;
            }
        }
        // An unmatched name yields the first catalog entry instead of null.
        return fontList.get(0);
    }

    public CaptionFont getFirstSystemFont() {
        for (CaptionFont f : fontList) {
            if (f.isIs_system_font()) {
                return f;
            }
        }
        // When the list has no system font, the first entry is returned, the same fallback getFont
        // uses.
        return fontList.get(0);
    }

    /**
     * Returns null for a null URL or when the typeface cannot be built. A null result is not
     * cached, so the next call with the same URL tries again.
     */
    Typeface getTypeface(String fontUrl) {
        if (typefaceCache == null) {
            return null;
        }
        if (fontUrl == null) {
            return null;
        }
        Typeface typeface = typefaceCache.get(fontUrl);
        if (typeface != null) {
            return typeface;
        }
        // Remote fonts come from the download cache, others from the app assets
        if (fontUrl.startsWith("http")) {
            // Covers both http and https URLs. This returns null and starts the download while the
            // file is still missing, so a call made after the download finishes succeeds.
            typeface = FontDownloader.getInstance().loadTypeface(fontUrl);
        } else {
            // Any other URL is treated as a path inside the app's assets, such as the built-in
            // "fonts/Lora-Regular.ttf".
            typeface = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), fontUrl);
        }
        if (typeface != null) {
            typefaceCache.put(fontUrl, typeface);
        } else {
            // Failures are not cached, so each failed call sends its own tracker event naming the
            // URL.
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "FontManager", "createTypeface", String.format("%s-%s-%s", Preference.getInstallID(), Preference.getInstallID(), fontUrl), 1L);
        }
        return typeface;
    }

    /**
     * Replaces the whole catalog and stores the raw JSON under the preference key the constructor
     * reads, so the new list survives a restart.
     */
    public void addFontList(JSONArray obj) {
        ArrayList<CaptionFont> parsedFonts = parseFontList(obj);
        // A null, empty or all-invalid array changes nothing, neither the in-memory list nor the
        // stored JSON.
        if (parsedFonts != null && parsedFonts.size() > 0) {
            fontList = parsedFonts;
            PreferenceStore.instance().putString("FontManager_LastFontList", obj.toString());
        }
    }

    /**
     * Builds one CaptionFont per JSON object entry. It returns null for a null or empty array and
     * an empty list when no entry is an object; both callers treat either result as no list.
     */
    private ArrayList<CaptionFont> parseFontList(JSONArray arrayobj) {
        ArrayList<CaptionFont> parsedFonts = null;

        if (arrayobj != null && arrayobj.length() != 0) {
            parsedFonts = new ArrayList<>();
            for (int e = 0; e < arrayobj.length(); e++) {
                // optJSONObject yields null for entries that are not objects, and those entries
                // are skipped without stopping the loop.
                JSONObject obj = arrayobj.optJSONObject(e);
                if (obj != null) {
                    // Missing numeric keys fall back to bounding_box 1.0, size_scale 1.0,
                    // text_tracking 0 and text_top_offset 0. Missing strings become empty strings
                    // under org.json optString.
                    CaptionFont fontInfo = new CaptionFont.FontInfoBuilder()
                            .withBounding_box((float) obj.optDouble("bounding_box", 1.0))
                            .withFont_display_name(obj.optString("font_display_name"))
                            .withFont_export_name(obj.optString("font_export_name"))
                            .withFont_name(obj.optString("font_name"))
                            .withIs_hidden(WrendaCommonUtils.optBoolean(obj, "is_hidden", false))
                            .withIs_system_font(WrendaCommonUtils.optBoolean(obj, "is_system_font", false))
                            .withSize_scale((float) obj.optDouble("size_scale", 1.0))
                            .withText_tracking(obj.optInt("text_tracking", 0))
                            .withUrl(obj.optString("url"))
                            .withTexttopoffset((float) obj.optDouble("text_top_offset", 0))
                            .build();
                    parsedFonts.add(fontInfo);
                    // Each non-system font is queued for download as soon as it is parsed, so
                    // parsing touches disk and network. downloadAndCacheFont ignores empty urls.
                    if (!fontInfo.isIs_system_font())
                        FontDownloader.getInstance().downloadAndCacheFont(fontInfo.getUrl());

                }
            }
        }

        return parsedFonts;
    }

    /**
     * DownloadTask's posted runnable calls these: onLoadSuccess or onLoadFailed for each URL, and
     * onCompleted after a success once every tracked URL is cached.
     */
    public interface FontLoadListener {
        void onLoadSuccess(String fontUrl);

        void onLoadFailed(String fontUrl);

        void onCompleted();
    }

    /**
     * Maps each remote font URL to one cached .ttf file. Because of pendingUrls, at most one
     * DownloadTask is queued for a URL while that URL is pending.
     */
    static class FontDownloader {
        private static String TAG = "FontDownloader";
        /**
         * Cache state per URL: true once the file is known to be on disk, false while a download
         * is pending or after it failed. isAllCached reads only this map.
         */
        private HashMap<String, Boolean> cacheStatus = new HashMap<>();
        /**
         * Holds the URLs with a DownloadTask in flight. Only the posted result runnable removes an
         * entry.
         */
        private ArrayList<String> pendingUrls = new ArrayList<>();
        private FontLoadListener listener;

        private FontDownloader() {
        }

        private static class FontDownloaderHolder {
            private static final FontDownloader INSTANCE = new FontDownloader();
        }

        public static FontDownloader getInstance() {
            return FontDownloaderHolder.INSTANCE;
        }


        /**
         * Skips empty and already-cached URLs. Otherwise it records the URL as not cached, then
         * either marks it cached because its file exists or starts a download unless one is
         * already pending.
         */
        public void downloadAndCacheFont(String remoteUrl) {
            if (TextUtils.isEmpty(remoteUrl)) {
                return;
            }
            if (cacheStatus.get(remoteUrl) != null && cacheStatus.get(remoteUrl)) {
                return;
            }
            // Marking false first means isAllCached reports false for this URL until the file is
            // confirmed.
            cacheStatus.put(remoteUrl, false);

            String cachedPath = getCachePath(remoteUrl);
            if (new File(cachedPath).exists()) {
                cacheStatus.put(remoteUrl, true);
            } else {
                // A URL that failed earlier is no longer pending, so calling again retries it.
                if (!pendingUrls.contains(remoteUrl)) {
                    pendingUrls.add(remoteUrl);
                    startDownload(remoteUrl, HashUtils.getStringHash(remoteUrl));
                }
            }
        }

        /**
         * True only when every URL seen so far has its file. An empty map, before any download
         * request, also yields true.
         */
        public boolean isAllCached() {
            for (Boolean cached : cacheStatus.values()) {
                if (!cached) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns a Typeface only from an existing cache file. A file that cannot be read as a
         * font is logged and gives null, and a missing file triggers downloadAndCacheFont and
         * gives null.
         */
        public Typeface loadTypeface(String remoteUrl) {
            String absoluteFilePath = getCachePath(remoteUrl);
            if (new File(absoluteFilePath).exists()) {
                try {
                    return Typeface.createFromFile(absoluteFilePath);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                downloadAndCacheFont(remoteUrl);
            }
            return null;
        }

        private String getCacheDir() {
            return String.format("%s/%s", (PurpleRainApp.getLastInstance()).getItemCachePath(), "font_asset");
        }

        /**
         * The file name is HashUtils.getStringHash of the URL plus ".ttf". One URL therefore
         * always maps to the same file, and a file left by an earlier run counts as cached.
         */
        private String getCachePath(String remoteUrl) {
            return getCacheDir() + File.separator + HashUtils.getStringHash(remoteUrl) + ".ttf";
        }

        /**
         * Checks its arguments and the destination file again before queuing work. If the file is
         * already present, the URL is marked cached and nothing is downloaded.
         */
        private void startDownload(String imageurl, String key) {
            if (imageurl == null || imageurl.length() <= 0) {
                AppLogger.e(TAG, "doLoadImage--->imageurl==null!");
                return;
            }
            if (key == null || key.length() <= 0) {
                AppLogger.e(TAG, "doLoadImage--->key==null!");
                return;
            }

            String cachePath = getCachePath(imageurl);

            if (!new File(cachePath).exists()) {
                TaskExecutor.execute(new DownloadTask(key, imageurl));
            } else {
                cacheStatus.put(imageurl, true);
            }
        }

        /**
         * Background job that fetches one URL into the cache directory and reports the outcome
         * through postInMainQuery.
         */
        private class DownloadTask implements Runnable {
            private String hash;
            private String url;

            DownloadTask(String hash, String url) {
                this.hash = hash;
                this.url = url;
            }

            @Override
            public void run() {
                if (this.url != null) {
                    String downloadDir = getCacheDir();
                    String destPath = getCachePath(this.url);
                    // If the file appeared after the task was queued, nothing is downloaded and no
                    // result is posted.
                    if (!new File(destPath).exists()) {
                        int downloadCount = 0;
                        boolean success = false;
                        File dirPathFile = new File(downloadDir);
                        if (!dirPathFile.exists()) {
                            // createTempFile throws an IOException when the directory is missing,
                            // so the directory is created first.
                            dirPathFile.mkdirs();
                        }
                        // Up to three attempts; the font is downloaded to a temp file and then moved into place
                        while (downloadCount++ < 3) {
                            File tempFile = null;
                            try {

                                // The download goes to a temp file in the same directory and is
                                // then renamed. A path from getCachePath therefore only ever names
                                // a complete file, which the existence checks elsewhere rely on.
                                tempFile = File.createTempFile("source", ".ttf", new File(downloadDir));

                                success = HttpHelper.pull(this.url, tempFile.getAbsolutePath());

                                if (success) {
                                    // The loop ends after a successful pull even if the rename
                                    // fails, and success then carries the rename result.
                                    // downloadCount starts at 0, so downloadCount++ < 3 allows
                                    // attempts at 0, 1 and 2: at most three tries.
                                    success = tempFile.renameTo(new File(destPath));
                                    break;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (tempFile != null) {
                                    // After a successful rename the temp path no longer exists, so
                                    // this removes only partial or failed temp files.
                                    tempFile.delete();
                                }
                            }
                        }

                        final boolean finalsuccess = success;
                        // The status maps and listener calls are updated inside the posted
                        // runnable, not on the download thread.
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the pending entry lets a later downloadAndCacheFont
                                // call start a fresh download after a failure.
                                pendingUrls.remove(url);
                                if (finalsuccess) {
                                    cacheStatus.put(url, true);
                                    if (listener != null) {
                                        listener.onLoadSuccess(url);
                                    }
                                    if (listener != null && isAllCached()) {
                                        listener.onCompleted();
                                    }
                                } else {
                                    // The failure stays recorded as false, so isAllCached remains
                                    // false until the URL is retried successfully.
                                    cacheStatus.put(url, false);
                                    if (listener != null) {
                                        listener.onLoadFailed(url);
                                    }
                                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "FontManager", "loadFont", String.format("%s-%s-%s", Preference.getInstallID(), Preference.getInstallID(), url), 1L);
                                }
                            }
                        });
                    }
                }
            }
        }

    }

}
