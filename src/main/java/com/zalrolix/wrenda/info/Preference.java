/*
 * Holds process-wide static settings for talking to the backend: the selected server environment,
 * per-device identity strings, and the dotted API method names that requests carry. The
 * environment lives in ServerKind and TemplateKind. The set methods write it to a JSON file under
 * the external storage ".dev" folder and to PreferenceStore, and the restore methods read it back,
 * so serverKind() shows a saved choice only after a restore or set call. serverName and urlServer
 * combine the kind with the RegionHelper region into a host and base URL. urlForStaticPage,
 * urlMethod and urlByWebPayInsertingStaff then extend that base with paths and query parameters.
 */
package com.zalrolix.wrenda.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.InstallIdUtils;
import com.zalrolix.wrenda.tools.JsonFileHelper;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference {
    /**
     * Stays null until setVersionCode is called; nothing in this class assigns it otherwise.
     */
    private static String versionCode = null;
    /**
     * Starts as LIVE and changes only through restoreServerKind or setServerKind. serverName,
     * urlServer and sepaServerName all branch on it, so it decides which host every request goes
     * to.
     */
    private static SERVER_KIND ServerKind = SERVER_KIND.LIVE;
    /**
     * Kept apart from ServerKind and saved under its own file and preference key ("dev_server1"),
     * so the two kinds can differ.
     */
    private static SERVER_KIND TemplateKind = SERVER_KIND.LIVE;
    /**
     * Filled lazily by getInstallID. Passing null to setInstallID clears the cache, so the next
     * get fetches the ID from InstallIdUtils again.
     */
    private static String installID = null;
    /**
     * Overwritten on every getClientID call rather than cached, so it always reflects the current
     * region and version_name.
     */
    private static String clientID = null;
    /**
     * Filled lazily by getFootPrint on the first call and reused after that.
     */
    private static String footPrint = null;
    /**
     * Concatenated into the client ID as is; until setVersionName runs, the string concatenation
     * renders it as "null".
     */
    private static String version_name = null;
    /**
     * Public and mutable; this class never reads it.
     */
    public static String sessionKey = "_sessionKey";

    /**
     * Maps each constant to the lowercase string that identifies it.
     */
    public enum PremadeTrackType {
        Overlay("overlay"),
        Banner("banner");
        private String value;

        PremadeTrackType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches without regard to case, so "BANNER" yields Banner. Null input, or a string that
         * matches no constant such as "popup", yields null.
         */
        public static PremadeTrackType fromString(String text) {
            if (text != null) {
                for (PremadeTrackType b : PremadeTrackType.values()) {
                    if (text.equalsIgnoreCase(b.value)) {
                        return b;
                    }
                }
            }
            return null;
        }
    }


    public static String getVersionCode() {
        return versionCode;
    }

    public static void setVersionCode(String versionCode) {
        Preference.versionCode = versionCode;
    }

    /**
     * Returns only the in-memory value and does not touch storage; it is LIVE until a restore or
     * set call runs.
     */
    public static SERVER_KIND serverKind() {
        return ServerKind;
    }

    public static SERVER_KIND templateKind() {
        return TemplateKind;
    }

    // Reads the developer override file, falling back to the stored preference when the file is missing.
    public static SERVER_KIND restoreTemplateKind() {
        // Resetting to LIVE first means every failure path below returns LIVE rather than a value
        // left over from an earlier call.
        TemplateKind = SERVER_KIND.LIVE;
        try {
            String dir = Environment.getExternalStorageDirectory() + "/.dev";
            // The file takes priority; the stored preference is consulted only when the file
            // yields no JSON.
            JSONObject localJSon = JsonFileHelper.getJSONFormFile(dir + "/.developer1.txt");
            if (localJSon == null) {
                // Any exception from reading or parsing the stored string is swallowed, which
                // leaves localJSon null and the kind at LIVE.
                try {
                    String dev = PreferenceStore.instance().getString("dev_server1", null);
                    localJSon = new JSONObject(dev);
                } catch (Exception ex) {
                }
            }
            if (localJSon != null && localJSon.has("TEMPLATE_KIND")) {
                // valueOf needs an exact constant name: "PRE" gives SERVER_KIND.PRE. An unknown
                // name throws, the outer catch logs it, and TemplateKind stays LIVE.
                TemplateKind = SERVER_KIND.valueOf(localJSon.getString("TEMPLATE_KIND"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return TemplateKind;
    }

    /**
     * Saves the kind as {"TEMPLATE_KIND": name} both to the file that restoreTemplateKind reads
     * first and to the "dev_server1" preference used as its fallback.
     */
    public static SERVER_KIND setTemplateKind(SERVER_KIND controllerKind) {
        try {
            JSONObject localJson = new JSONObject();
            localJson.put("TEMPLATE_KIND", controllerKind.name());
            String dir = Environment.getExternalStorageDirectory() + "/.dev";
            JsonFileHelper.saveJSONToFile(dir + "/.developer1.txt", localJson);
            PreferenceStore.instance().putString("dev_server1", localJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Assigned outside the try, so the in-memory kind changes even when building the JSON
        // fails and nothing is saved.
        TemplateKind = controllerKind;
        return controllerKind;
    }

    // Reads the server kind from the app's stored preference.
    public static SERVER_KIND restoreServerKind() {
        // Same reset as in restoreTemplateKind: a missing or bad stored value ends as LIVE.
        ServerKind = SERVER_KIND.LIVE;
        try {
            JSONObject localJSon = null;
            // Unlike restoreTemplateKind, this reads only the "dev_server" preference and never
            // the ".developer.txt" file.
            try {
                String dev = PreferenceStore.instance().getString("dev_server", null);
                localJSon = new JSONObject(dev);
            } catch (Exception ex) {
            }
            if (localJSon != null && localJSon.has("SERVER_KIND")) {
                ServerKind = SERVER_KIND.valueOf(localJSon.getString("SERVER_KIND"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ServerKind;
    }

    /**
     * Writes no SERVER_URL key. Afterwards getServerURL finds the file, sees no URL and returns ""
     * without falling back to the preference, so urlServer and serverName use the built-in hosts.
     */
    public static SERVER_KIND setServerKind(SERVER_KIND controllerKind) {
        try {
            JSONObject localJson = new JSONObject();
            localJson.put("SERVER_KIND", controllerKind.name());
            String dir = Environment.getExternalStorageDirectory() + "/.dev";
            JsonFileHelper.saveJSONToFile(dir + "/.developer.txt", localJson);
            PreferenceStore.instance().putString("dev_server", localJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Updated even if saving failed, matching setTemplateKind.
        ServerKind = controllerKind;
        return controllerKind;
    }


    // for custom url
    public static SERVER_KIND setServerKind(SERVER_KIND controllerKind, String customUrl) {
        try {
            JSONObject localJson = new JSONObject();
            localJson.put("SERVER_KIND", controllerKind.name());
            localJson.put("SERVER_URL", customUrl);
            String dir = Environment.getExternalStorageDirectory() + "/.dev";
            JsonFileHelper.saveJSONToFile(dir + "/.developer.txt", localJson);
            PreferenceStore.instance().putString("dev_server", localJson.toString());
            String customFileName = Environment.getExternalStorageDirectory() + "/.dev/.custom_developer.txt";
            JsonFileHelper.saveJSONToFile(customFileName, localJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ServerKind = controllerKind;
        return controllerKind;
    }

    /**
     * Reads only ".custom_developer.txt", with no preference fallback. Returns "" when the file is
     * missing, has no SERVER_URL key, or fails to read.
     */
    public static String getCustomServerURL() {
        try {
            String dir = Environment.getExternalStorageDirectory() + "/.dev";
            JSONObject localJSon = JsonFileHelper.getJSONFormFile(dir + "/.custom_developer.txt");
            if (localJSon != null && localJSon.has("SERVER_URL")) {
                return localJSon.getString("SERVER_URL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Falls back to the "dev_server" preference only when the file yields no JSON. A file that
     * exists without SERVER_URL returns "" even if the preference holds a URL.
     */
    public static String getServerURL() {
        try {
            String dir = Environment.getExternalStorageDirectory() + "/.dev";
            JSONObject localJSon = JsonFileHelper.getJSONFormFile(dir + "/.developer.txt");
            if (localJSon == null) {
                try {
                    String dev = PreferenceStore.instance().getString("dev_server", null);
                    localJSon = new JSONObject(dev);
                } catch (Exception ex) {
                }
            }
            if (localJSon != null && localJSon.has("SERVER_URL")) {
                return localJSon.getString("SERVER_URL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Public constant; this class never reads it.
     */
    public static final int RETRY_TIME = 3;

    public static String S3_FOLDER_URL = "https://s3.amazonaws.com/client.site-four.example/debug";

    /**
     * These accessors return dotted backend method names such as "customer.delete_address", not
     * addresses, despite the url prefix in their names.
     */
    public static String deleteAddressUrl() {
        return "customer.delete_address";
    }

    public static String getAddressUrl() {
        return "customer.get_all_addresses";
    }

    public static String promoOverlayDisplayedUrl() {
        return "site.promo_overlay_displayed";
    }

    public static String saveAddressUrl() {
        return "customer.update_address";
    }

    public static String uploadGoogleEmailUrl() {
        return "site.upload_google_email";
    }

    public static String uploadFacebookEmailUrl() {
        return "site.upload_facebook_email";
    }

    public static void setVersionName(String ver) {
        version_name = ver;
    }

    /**
     * The first call fetches the ID from InstallIdUtils and caches it; later calls return the
     * cached value until setInstallID replaces it.
     */
    public static String getInstallID() {
        if (installID == null) {
            installID = InstallIdUtils.getInstalledId();
        }
        return installID;
    }

    public static void setInstallID(String newID) {
        installID = newID;
    }

    /**
     * Built fresh on every call: the prefix is "Android-CB" for the IN region and "Android-PB"
     * otherwise, followed by the upper-cased country and the version name. For example, country
     * "us" with version "5.2" gives "Android-PBUS-5.2".
     */
    public static String getClientID() {

        if (RegionHelper.isIN()) {
            clientID = "Android-CB" + RegionHelper.getCountry().toUpperCase() + "-" + version_name;
        } else {
            clientID = "Android-PB" + RegionHelper.getCountry().toUpperCase() + "-" + version_name;
        }
        return clientID;
    }

    /**
     * The first call needs PurpleRainApp.getLastInstance() to return an app instance, because the
     * ID is derived from its content resolver; later calls use the cache.
     */
    public static String getFootPrint() {
        if (footPrint == null) {
            footPrint = DeviceUtils.getUniquePsuedoID(PurpleRainApp.getLastInstance().getContentResolver());
        }
        return footPrint;
    }

    /**
     * Both static pages go through urlForStaticPage, so they carry the device, client, language
     * and unlock query parameters.
     */
    public static String urlFAQ() {
        return urlForStaticPage("FAQs.php");
    }

    public static String urlImprint() {
        return urlForStaticPage("impressum.php");
    }


    /**
     * The IN region uses the products checkout method; every other region uses the prints one.
     */
    public static String urlCheckout() {
        if (RegionHelper.isIN()) {
            return "products.checkout";
        } else {
            return "prints.checkout";
        }
    }

    /**
     * Shipping and tax share the price method, so changing urlGetPrice changes this too.
     */
    public static String urlGetShippingAndTax() {
        return urlGetPrice();
    }

    public static boolean useSSL() {
        return false;
    }

    public static String userAgent() {
        return "user-agent=SampleApp";
    }

    public static String urlServer(boolean useHttps) {
        if (Preference.serverKind() == SERVER_KIND.CUSTOM && !TextUtils.isEmpty(Preference.getServerURL())) {
            return Preference.getServerURL();
        }
        if (Preference.serverKind() != SERVER_KIND.STAGE) {
            return "http" + (useHttps ? "s" : "") + "://" + serverName();
        }
        return "http://" + serverName();

    }

    public static String serverName() {
        // A custom server (the developer setting) is the app's server: its host and port, as urlServer goes to it.
        if (serverKind() == SERVER_KIND.CUSTOM && !TextUtils.isEmpty(getServerURL())) {
            return getServerURL().replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/.*$", "");
        }
        // STAGE has one host for the IN region and one for every other region.
        if (serverKind() == SERVER_KIND.STAGE) {
            if (RegionHelper.isIN()) {
                return "stage-in.vendor.example";
            }
            return "stage.vendor.example";
        } else if (serverKind() == SERVER_KIND.LIVE) {
            if (RegionHelper.isUS()) {
                return "books.site-one.example";
            } else if (RegionHelper.isFR()) {
                return "books.site-two.example";
            } else if (RegionHelper.isUK()) {
                return "books.site-two.example";
            } else if (RegionHelper.isDE()) {
                return "books.site-two.example";
            } else if (RegionHelper.isIT()) {
                return "books.site-two.example";
            } else if (RegionHelper.isES()) {
                return "books.site-two.example";
            } else if (RegionHelper.isIE()) {
                return "books.site-two.example";
            } else if (RegionHelper.isNL()) {
                return "books.site-two.example";
            } else if (RegionHelper.isBE()) {
                return "books.site-two.example";
            } else if (RegionHelper.isIN()) {
                return "prints.site-three.example";
            } else {
                return "prints.site-one.example";
            }
        } else if (serverKind() == SERVER_KIND.PATCH) {
            if (RegionHelper.isUS()) {
                return "patch.vendor.example";
            } else {
                return "patch-eu.vendor.example";
            }
        } else {
            if (RegionHelper.isUS()) {
                return "pre.vendor.example";
            } else if (RegionHelper.isIN()) {
                return "pre-in.vendor.example";
            } else {
                return "pre-eu.vendor.example";
            }
        }
    }

    /**
     * Only STAGE changes the result; every other kind, including CUSTOM, gets the same fixed host.
     */
    public static String sepaServerName() {
        if (serverKind() == SERVER_KIND.STAGE) {
            return "stage.vendor.example";
        } else {
            return "site-two.example";
        }
    }

    /**
     * Read from a region-aware string resource, so the link follows the current region.
     */
    public static String urlfullBellyPAIntroUrl() {
        return RegionHelper.getString(R.string.LINK_TITLE_BAR_LOGO);
    }



    /**
     * urlForStaticPage already adds "?_device=...", so urlByInsertingLocalId takes its ".php?"
     * branch and places locale first:
     * ".../tracking_order.php?locale=<id>&_device=...&deliveryNo=<n>&orderID=<o>". The numbers are
     * inserted without URL encoding.
     */
    public static String getTrackShipmentUrl(String trackingNo, String orderNo) {
        return urlByInsertingLocalId(String.format("%s&deliveryNo=%s&orderID=%s", urlForStaticPage("tracking_order.php"), trackingNo, orderNo));
    }

    /**
     * Builds a query of locale, android_version, every non-empty commonParams entry and then the
     * shared query map, with each pair ending in "&". A URL without "?" gets "?" plus that query,
     * leaving a trailing "&". A URL with "?" gets the query right after its first "?", so
     * "pay?x=1" becomes "pay?locale=..&android_version=..&...&x=1". Tracker events before and
     * after both report the original url; tracker failures are logged and ignored.
     */
    public static String urlByWebPayInsertingStaff(String url, JSONObject commonParams) {
        try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_without_fp_param", url, 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String locale = RegionHelper.LocalIdentifier();
        // Stays null if the package lookup fails; the literal version below is then sent instead.
        PackageInfo packageInfo = null;
        PackageManager packageManager = PurpleRainApp.getLastInstance().getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(PurpleRainApp.getLastInstance().getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = "1.6.4.0";
        if (packageInfo != null && packageInfo.versionName != null) {
            version = packageInfo.versionName;
        }
        StringBuilder urlBuilder = new StringBuilder();
        String commonParam = String.format("locale=%s&android_version=%s&",
                locale, version);
        urlBuilder.append(commonParam);
        // optString yields "" for values it cannot read as text, and those entries are skipped,
        // like other empty values. Keys follow the JSONObject's iteration order.
        if (commonParams != null) {
            Iterator<String> iterator = commonParams.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = commonParams.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    urlBuilder.append(key);
                    urlBuilder.append("=");
                    urlBuilder.append(value);
                    urlBuilder.append("&");
                }
            }
        }
        // Appends to the same builder and returns its full contents, so this string is the whole
        // query and not just the shared part.
        String format = addCommonQueryParam(urlBuilder);
        String s;
        if (url.indexOf("?") == -1) {
            s = String.format("%s?%s", url, format);
        } else {
            // The "?" must be escaped because replaceFirst treats its first argument as a regular
            // expression.
            String regex = "\\?";
            s = url.replaceFirst(regex, "?" + format);
        }
        try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "urlByWebPayInsertingStaff", "url_with_fp_param", url, 2L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Adds the session key to the shared map when one exists, then appends each non-empty entry as
     * key=value&. HashMap order is unspecified, so parameter order can vary. A null or empty map
     * leaves the builder unchanged.
     */
    private static String addCommonQueryParam(StringBuilder stringBuilder) {
        HashMap<String, String> queryMap = PhotoBookAPI.getQueryMap();
        PhotoBookAPI.addSessionKeyIfHave(queryMap);
        if (queryMap != null && queryMap.size() > 0) {
            Set<Map.Entry<String, String>> entries = queryMap.entrySet();
            Iterator<Map.Entry<String, String>> iterator = entries
                    .iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(value)) {
                    stringBuilder.append(entry.getKey());
                    stringBuilder.append("=");
                    stringBuilder.append(entry.getValue());
                    stringBuilder.append("&");
                }
            }

        }
        return stringBuilder.toString();
    }

    /**
     * Three cases. A URL containing ".php?" gets "locale=<id>&" as its first parameter. A URL with
     * ".php" but no "?" after it gets "?locale=<id>" after every ".php", because String.replace
     * replaces all occurrences. A URL without ".php" is returned unchanged. For example, "a/b.php"
     * becomes "a/b.php?locale=<id>".
     */
    public static String urlByInsertingLocalId(String url) {
        final String id = RegionHelper.LocalIdentifier();
        if (url.indexOf(".php?") == -1) {
            if (url.indexOf(".php") != -1) {
                url = url.replace(".php", ".php?locale=" + id);
            }
        } else {
            url = url.replace(".php?", ".php?locale=" + id + "&");
        }
        return url;
    }

    /**
     * Built from METHOD_ORIGIN and serverName rather than urlServer, so it is always plain http,
     * even for CUSTOM, where only the stripped host and port are kept.
     */
    public static String urlGetBrowerInfo() {
        return METHOD_ORIGIN + serverName() + "/services/webview_info.php";
    }

    public static String urlGetPaymentCancel() {
        return METHOD_ORIGIN + serverName() + "/services/payment_cancelled.php";
    }

    /**
     * The value after "?" is the query: device ID, client ID, locale string and the photo-book
     * unlock flag, all unencoded. Because the path then contains ".php?", urlByInsertingLocalId
     * inserts locale ahead of these. The page name is also written to the screen log.
     */
    public static String urlForStaticPage(final String methodName) {
        String path = urlServer(true) + "/services/inapp/" + methodName + "?_device="
                + getInstallID() + "&_app=" + getClientID() + "&_language="
                + RegionHelper.getLocaleString()
                + "&_is_pb_unlock=" + Account.isPhotoBookUnlocked();
        AppLogger.appendScreenLog("", methodName);
        return path;
    }

    /**
     * The endpoint normally has no "?", so the first key is joined with "?" and the rest with "&".
     * For example, {"a":"1","b":"2"} can give ".../api/?a=1&b=2", in HashMap order. Values are
     * appended raw, so a null value appears as "null".
     */
    public static String urlMethod(HashMap<String, String> paramsMap) {
        StringBuffer urlBuffer = new StringBuffer(urlEndPoint());
        for (String key : paramsMap.keySet()) {
            if (urlBuffer.indexOf("?") < 0) {
                urlBuffer.append("?");
            } else {
                urlBuffer.append("&");
            }
            urlBuffer.append(key);
            urlBuffer.append("=");
            urlBuffer.append(paramsMap.get(key));
        }
        AppLogger.appendScreenLog("", urlBuffer.toString());
        return urlBuffer.toString();
    }

    /**
     * Same joining as urlMethod, but starting from the upload link in DeveloperPreferences instead
     * of the API endpoint; a "?" already in that link makes the first key use "&".
     */
    public static String urlMethodForNewUpload(HashMap<String, String> paramsMap) {
        StringBuffer urlBuffer = new StringBuffer(DeveloperPreferences.getLocalPhotoUploadLink());
        for (String key : paramsMap.keySet()) {
            if (urlBuffer.indexOf("?") < 0) {
                urlBuffer.append("?");
            } else {
                urlBuffer.append("&");
            }
            urlBuffer.append(key);
            urlBuffer.append("=");
            urlBuffer.append(paramsMap.get(key));
        }
        AppLogger.appendScreenLog("", urlBuffer.toString());
        return urlBuffer.toString();
    }

    /**
     * Base for urlMethod; in CUSTOM mode it is the saved URL with "/api/" appended directly.
     */
    private static String urlEndPoint() {
        return urlServer(true) + "/api/";
    }

    /**
     * Fixed scheme for urlGetBrowerInfo and urlGetPaymentCancel, which bypass urlServer's https
     * choice.
     */
    private static final String METHOD_ORIGIN = "http://";

    /**
     * Backend method names. The url... accessors below return them unchanged, while some accessors
     * return literal names directly.
     */
    private static final String METHOD_ACCOUNT_CREATE = "account.create";
    private static final String METHOD_GEN_SESSION_KEY = "site.generate_session_key";
    private static final String METHOD_GET_PHONE_CODE = "account.get_phone_code";
    private static final String METHOD_SEND_PHONE_CODE = "account.verify_phone_code";
    private static final String METHOD_ACCOUNT_VERIFY = "account.login";
    private static final String METHOD_GPS_BOUNDS = "service.gps_bounds";
    private static final String METHOD_FOR_GET_PRODUCTS_LIST = "site.get_products";
    private static final String METHOD_GET_DEVELOPER_PREFERENCE = "site.get_preferences";
    private static final String METHOD_GET_PRE_MADE_BOOKS = "customer.get_premade_books";
    private static final String METHOD_GET_PRE_MADE_BOOK = "customer.get_premade_book";
    private static final String METHOD_REGISTER_DEVICE = "site.register";
    private static final String METHOD_GET_AB = "site.get_ab";

    private static final String METHOD_GET_PREMADE_TRACK = "customer.get_premade_instagram_page_views";
    private static final String METHOD_GET_HC_TEMPLATE_QUERY = "padesign.get_templates_v2";
    private static final String METHOD_GET_HC_PRICE_TABLE = "padesign.get_price_table";


    private static final String METHOD_PRE_CHECKOUT = "prints.pre_checkout";
    private static final String METHOD_CANCEL_PAYMENT = "products.cancel_payment";


    private static final String METHOD_GET_PREMADE_UPDATE_ACTIVITYSTATE = "customer.update_premade_book_state";

    private static final String METHOD_GET_PROGRESS_ACTIVE_ORDERS = "books.track_status";
    private static final String METHOD_GET_CART_ID_COLLECTION = "customer.track_cart_abandon";
    private static final String METHOD_GET_AMBER = "site.get_region";
    private static final String METHOD_GET_QUERY_ORDER = "site.query_order";
    private static final String METHOD_GET_MYDEALS = "site.get_mydeals_drawer";

    private static final String METHOD_REGISTER_SNAPFISH = "site.register_snapfish";



    private static final String METHOD_REDEEM_REWARD = "perks.redeem_reward";
    private static final String METHOD_INVITE_AND_EARN = "customer.shared";

    private static final String METHOD_FOR_FLICKR_CALLBACK_API = "flickr.call_api";
    private static final String METHOD_FOR_FLICKR_OBTAIN_REQUEST_TOKEN = "flickr.obtain_request_token";

    private static final String METHOD_GET_CHECKOUT_UP_SELL = "prints.checkout_upsell";

    private static final String METHOD_FOR_PRINTS_GETPRICE = "prints.get_price";

    private static final String METHOD_FETCH_TEMPLATE = "books.fetch_template";
    private static final String METHOD_SUBMIT_FPE = "selfservice.submit_pb_change";
    private static final String METHOD_START_EDIT = "selfservice.start_edit_book";
    private static final String METHOD_CANCEL_EDIT = "selfservice.cancel_edit_book";
    private static final String MGTHOD_GET_ALBUM_LIST = "albums.list";
    private static final String METHOD_GET_BONUS_HISTORY = "customer.earn_history";
    private static final String METHOD_CART_START_OVER = "site.cart_start_over";

    private static final String METHOD_LIVE_CHAT_FIRST_GROUP_HEALTH = "livechat.get_group_detail";
    private static final String METHOD_LIVE_CHAT_TRACK = "livechat.track_screen";

    private static final String METHOD_CUSTOMER_ORDER_HISTORY = "customer.get_orders";
    private static final String METHOD_OPEN_SIGN_UP = "site.open_sign_up";
    private static final String METHOD_GET_ACCOUNT_INFO = "customer.get_info";
    private static final String METHOD_RESTORE_DEVICE_ID = "site.restore_device_id";

    private static final String METHOD_UPDATE_CART = "prints.update_cart";

    private static final String METHOD_LOCAL_UPLOAD = "prints.upload.local";
    private static final String METHOD_REMOTE_UPLOAD = "prints.upload.remote";


    private static final String METHOD_INVITE_AND_EARN_VIEWED = "perks.customer_viewed_ie";
    private static final String METHOD_INVITE_AND_EARN_TAPPED = "perks.customer_tapped_invite_button";

    private static final String METHOD_GET_ALBUM_INFO = "albums.album";

    private static final String METHOD_POSTUPSELL_OPEN = "products.get_postupsell";
    private static final String METHOD_RUN_EXPERIMENT = "site.run_experiment";

    private static final String METHOD_INVITE_AND_EARN_PERKS = "perks.get_locked_and_earned";

    private static final String METHOD_QUERY_TEMPLATE_UPDATE = "books.query_template_update_new";
    private static final String METHOD_MARKET_COLLECTOR = "site.track_events";
    private static final String METHOD_BOOKS_RE_ORDER = "books.reorder";

    private static final String METHOD_REGISTER_PATOKEN = "site.register_push";
    private static final String METHOD_REGISTER_SOCIAL_TOKEN = "site.register_social_token";
    private static final String METHOD_REGISTER_NOTIFIER_FEED = "site.push_notification_echo";
    private static final String METHOD_TRACKING_LAYOUT_SWITCH_WORKFLOW = "books.edit_layout";
    private static final String METHOD_TRACKING_MUGS = "site.deeplink_tracking";
    private static final String METHOD_TRACKING_INVALID_CARD = "customer.tracking_invalid_card";
    private static final String METHOD_TRACKING_DEEPLINK_OPENTIME = "customer.tracking_deeplink_opentime";

    private static final String METHOD_CCAVENUE = "customer.ccav_logging";

    private static final String METHOD_SERVER_HEART_BEAT = "site.heartbeat";

    private static final String METHOD_POST_LOGOUT = "customer.logout";


    private static final String METHOD_SELFSERVICE_RENAME = "books.rename";

    private static final String METHOD_PREMADE_PRIORITY_USER = "perks.customer_viewed";

    private static final String METHOD_UPLOAD_AVATAR = "perks.upload_avatar";

    private static final String METHOD_EXPIRE_RENEW_ALBUMS = "selfservice.reprint";
    private static final String METHOD_REGISTER_MODULE = "perks.register_module";

    private static final String METHOD_CUSTOMER_GET_PRINTABLE_PHOTOS = "customer.get_printable_photos";

    private static final String METHOD_FOR_NO_UPSELL = "prints.no_upsell";
    private static final String METHOD_FOR_CHANGE_PASSWORD = "account.reset_password_by_phone";
    private static final String METHOD_FOR_SS_VALIDATE = "customer.smartystreets_addr_validate";
    private static final String METHOD_FOR_SS_LOG = "customer.write_smartystreets_log";

    private static final String METHOD_GET_ORDER_PREVIEW = "customer.get_order_preview";

    private static final String METHOD_FUNCTION_BOX_TRACK_CLICK = "customer.track_address_verification_ab";
    private static final String METHOD_UPDATE_PT_PCU_CHOICE = "customer.update_pt_pcu_choice";
    private static final String METHOD_UPDATE_PCU_CHOICE = "customer.update_pcu_choice";
    private static final String METHOD_UPDATE_USER_PB_PCU = "customer.update_pb_pcu_choice";

    private static final String METHOD_GET_PRICETABLE = "price.get_price_table_in";

    /**
     * From here on each accessor only returns a fixed method name and applies no region or server
     * logic.
     */
    public static String urlGPSBounds() {
        return METHOD_GPS_BOUNDS;
    }

    public static String urlGenerateSessionKey() {
        return METHOD_GEN_SESSION_KEY;
    }

    public static String urlGetAlbumList() {
        return MGTHOD_GET_ALBUM_LIST;
    }

    public static String urlGetAlbumInfo() {
        return METHOD_GET_ALBUM_INFO;
    }

    public static String urlPreMadeUpdateState() {
        return METHOD_GET_PREMADE_UPDATE_ACTIVITYSTATE;
    }

    /**
     * The two premade methods differ only by a plural: "get_premade_books" lists books and
     * "get_premade_book" returns a single one.
     */
    public static String urlPreMadeBoooks() {
        return METHOD_GET_PRE_MADE_BOOKS;
    }

    public static String urlPreMadeBook() {
        return METHOD_GET_PRE_MADE_BOOK;
    }

    public static String urlPremadeTrack() {
        return METHOD_GET_PREMADE_TRACK;
    }

    public static String urlCollectCartId() {
        return METHOD_GET_CART_ID_COLLECTION;
    }

    public static String urlGetCountryFromServer() {
        return METHOD_GET_AMBER;
    }

    public static String urlGetMyDealsList() {
        return METHOD_GET_MYDEALS;
    }

    public static String urlUpdateCart() {
        return METHOD_UPDATE_CART;
    }

    public static String urlUpdatePCUChoice() {
        return METHOD_UPDATE_PCU_CHOICE;
    }

    public static String urlUpdatePTPCUChoice() {
        return METHOD_UPDATE_PT_PCU_CHOICE;
    }

    public static String urlUpdatePBPCUChoice() {
        return METHOD_UPDATE_USER_PB_PCU;
    }

    public static String urlAccountCreate() {
        return METHOD_ACCOUNT_CREATE;
    }

    public static String urlAccountGetPhoneCode() {
        return METHOD_GET_PHONE_CODE;
    }

    public static String urlAccountVerify() {
        return METHOD_ACCOUNT_VERIFY;
    }

    public static String urlAccountVerifyPhoneCode() {
        return METHOD_SEND_PHONE_CODE;
    }

    public static String urlBonusHistory() {
        return METHOD_GET_BONUS_HISTORY;
    }

    public static String urlBookFetchTemplate() {
        return METHOD_FETCH_TEMPLATE;
    }

    public static String urlBookReOrder() {
        return METHOD_BOOKS_RE_ORDER;
    }

    public static String urlBooksRename() {
        return METHOD_SELFSERVICE_RENAME;
    }

    public static String urlCCAvenuePaymentTracking() {
        return METHOD_CCAVENUE;
    }

    /**
     * Several accessors return a literal instead of a named constant; callers see no difference.
     */
    public static String urlCancelOrder() {
        return "selfservice.cancel_order";
    }

    public static String urlCancelPayment() {
        return METHOD_CANCEL_PAYMENT;
    }

    public static String urlCartStartOver() {
        return METHOD_CART_START_OVER;
    }

    public static String urlChangeInfo() {
        return "customer.change_info";
    }

    public static String urlCheckOrder() {
        return METHOD_GET_QUERY_ORDER;
    }

    public static String urlCheckoutUpsell() {
        return METHOD_GET_CHECKOUT_UP_SELL;
    }

    public static String urlCreateFeedback() {
        return "site.create_feedback";
    }

    public static String urlCustomerTypeInviteAndEarn() {
        return METHOD_INVITE_AND_EARN_TAPPED;
    }

    public static String urlCustomerViewed() {
        return METHOD_PREMADE_PRIORITY_USER;
    }

    public static String urlFlickrCallAPI() {
        return METHOD_FOR_FLICKR_CALLBACK_API;
    }

    public static String urlFlickrObtainAccessToken() {
        return "flickr.obtain_access_token";
    }

    public static String urlFlickrObtainRequestToken() {
        return METHOD_FOR_FLICKR_OBTAIN_REQUEST_TOKEN;
    }

    public static String urlForgetPasword() {
        return "account.forgot_password";
    }

    public static String urlGetAB() {
        return METHOD_GET_AB;
    }

    public static String urlGetAccountInfo() {
        return METHOD_GET_ACCOUNT_INFO;
    }

    public static String urlGetBtToken() {
        return "prints.get_bt_token";
    }

    public static String urlGetDeveloperPreference() {
        return METHOD_GET_DEVELOPER_PREFERENCE;
    }

    public static String urlGetLayoutTemplate() {
        return METHOD_QUERY_TEMPLATE_UPDATE;
    }

    public static String urlGetLockedAndEarned() {
        return METHOD_INVITE_AND_EARN_PERKS;
    }

    public static String urlGetPostupsell() {
        return METHOD_POSTUPSELL_OPEN;
    }

    /**
     * Also returned by urlGetShippingAndTax, so both share one backend method.
     */
    public static String urlGetPrice() {
        return METHOD_FOR_PRINTS_GETPRICE;
    }

    public static String urlGetPriceTable() {
        return METHOD_GET_PRICETABLE;
    }

    public static String urlGetPrintablePhotos() {
        return METHOD_CUSTOMER_GET_PRINTABLE_PHOTOS;
    }

    public static String urlHCPriceTable() {
        return METHOD_GET_HC_PRICE_TABLE;
    }

    public static String urlHCTemplate() {
        return METHOD_GET_HC_TEMPLATE_QUERY;
    }

    public static String urlHolidayCardViewTracking() {
        return "customer.holidaycard_view_tracking";
    }

    public static String urlInviteAndEarn() {
        return METHOD_INVITE_AND_EARN;
    }

    public static String urlInviteAndEarnViewed() {
        return METHOD_INVITE_AND_EARN_VIEWED;
    }

    public static String urlLivechatGetGroupDetail() {
        return METHOD_LIVE_CHAT_FIRST_GROUP_HEALTH;
    }

    public static String urlLivechatTrack() {
        return METHOD_LIVE_CHAT_TRACK;
    }

    /**
     * Local and server uploads map to separate methods, "prints.upload.local" and
     * "prints.upload.remote".
     */
    public static String urlLocalUpload() {
        return METHOD_LOCAL_UPLOAD;
    }

    public static String urlLogout() {
        return METHOD_POST_LOGOUT;
    }

    public static String urlMarketCollect() {
        return METHOD_MARKET_COLLECTOR;
    }

    public static String urlNoUpsell() {
        return METHOD_FOR_NO_UPSELL;
    }

    public static String urlOpenSignUp() {
        return METHOD_OPEN_SIGN_UP;
    }

    public static String urlOrder() {
        return "customer.get_order";
    }

    public static String urlOrderHistory() {
        return METHOD_CUSTOMER_ORDER_HISTORY;
    }

    public static String urlOrderPreview() {
        return METHOD_GET_ORDER_PREVIEW;
    }

    public static String urlPayloadProtectionFeedback() {
        return METHOD_REGISTER_NOTIFIER_FEED;
    }

    public static String urlPreCheckout() {
        return METHOD_PRE_CHECKOUT;
    }

    public static String urlRedeemReward() {
        return METHOD_REDEEM_REWARD;
    }

    public static String urlRegisterDevice() {
        return METHOD_REGISTER_DEVICE;
    }

    public static String urlRegisterFacebookId() {
        return "site.register_facebook";
    }

    public static String urlRegisterModule() {
        return METHOD_REGISTER_MODULE;
    }

    public static String urlRegisterPushToken() {
        return METHOD_REGISTER_PATOKEN;
    }

    public static String urlRegisterSnapfish() {
        return METHOD_REGISTER_SNAPFISH;
    }

    public static String urlRegisterSocialToken() {
        return METHOD_REGISTER_SOCIAL_TOKEN;
    }

    public static String urlReorder() {
        return "customer.reorder";
    }

    public static String urlResendEmailVerification() {
        return "customer.resend_email_verification";
    }

    public static String urlResetPasswordByPhone() {
        return METHOD_FOR_CHANGE_PASSWORD;
    }

    public static String urlRestoreDeviceId() {
        return METHOD_RESTORE_DEVICE_ID;
    }

    public static String urlRunExperiment() {
        return METHOD_RUN_EXPERIMENT;
    }

    public static String urlSelfServiceCancelEdit() {
        return METHOD_CANCEL_EDIT;
    }

    public static String urlSelfServiceChangeOrderAddress() {
        return "selfservice.change_order_address";
    }

    public static String urlSelfServiceDonwloadBook() {
        return "books.get_book";
    }

    public static String urlSelfServiceHeartBeat() {
        return METHOD_SERVER_HEART_BEAT;
    }

    public static String urlSelfServiceReprint() {
        return METHOD_EXPIRE_RENEW_ALBUMS;
    }

    public static String urlSelfServiceStartEdit() {
        return METHOD_START_EDIT;
    }

    public static String urlSelfServiceSubmit() {
        return METHOD_SUBMIT_FPE;
    }

    public static String urlServerUpload() {
        return METHOD_REMOTE_UPLOAD;
    }

    public static String urlSiteGetProducts() {
        return METHOD_FOR_GET_PRODUCTS_LIST;
    }

    public static String urlSmartStreetValidate() {
        return METHOD_FOR_SS_VALIDATE;
    }

    public static String urlTrackAddressVerificationAB() {
        return METHOD_FUNCTION_BOX_TRACK_CLICK;
    }

    public static String urlTrackChangeLayoutWorkflow() {
        return METHOD_TRACKING_LAYOUT_SWITCH_WORKFLOW;
    }

    public static String urlTrackMugs() {
        return METHOD_TRACKING_MUGS;
    }

    public static String urlTrackMyDeals() {
        return "prints.mydeals_tracking";
    }

    public static String urlTrackOnBoarding() {
        return "site.track_onboarding";
    }

    public static String urlTrackStatus() {
        return METHOD_GET_PROGRESS_ACTIVE_ORDERS;
    }

    public static String urlTrackingDeeplinkOpentime() {
        return METHOD_TRACKING_DEEPLINK_OPENTIME;
    }

    public static String urlTrackingInvalidCard() {
        return METHOD_TRACKING_INVALID_CARD;
    }

    public static String urlUploadAvatar() {
        return METHOD_UPLOAD_AVATAR;
    }

    public static String urlWriteSmartystreetsLog() {
        return METHOD_FOR_SS_LOG;
    }

    /**
     * Fixed version string; nothing in this class appends it to a URL.
     */
    public static String apiVer() {
        return "v1.7";
    }

    /**
     * The set methods save constants by name() and the restore methods read them back with
     * valueOf. Renaming a constant makes saved values fail to parse, and they then fall back to
     * LIVE.
     */
    public enum SERVER_KIND {STAGE, PRE, LIVE, PATCH, CUSTOM}
}
