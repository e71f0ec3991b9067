/*
 * Fetches JSON, files and redirect targets over HttpURLConnection, uploads photos and cover
 * thumbnails, and builds fallback failure objects when requests fail. Most requests go through
 * createConnection, which escapes the URL and sets timeouts. Several of them follow up to
 * MAX_REDIRECT_COUNT 3xx hops before reading. JSON readers turn the body into a string with
 * fromStream. The dejson and cloud-drive variants substitute handleJsonException's object, whose
 * flags and message depend on whether the device is online, and dejsonResponse also broadcasts
 * kActionSessionKeyExpired when the server reports an invalid session key.
 */
package com.zalrolix.wrenda.helper;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.freeprints.CartManager;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.utilities.networking.MultipartUploader;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.ProgressRequestBody;
import com.zalrolix.wrenda.workflow.pages.selectphoto.clouddrive.IHttpErrorReciever;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class HttpHelper {
    /**
     * Action string of the local broadcast sent by dejsonResponse when the server's "error" field
     * equals ServerResponseErrorCode.ERROR_SESSIONKEY_INVALID.
     */
    public static String kActionSessionKeyExpired = "action.session.key.expired";
    /**
     * Keys written into the fallback object built by handleJsonException, where kResponseResult is
     * set false and exactly one of the two unavailable flags is set true.
     */
    public static String kFailReason = "reason";
    public static String kRepFPServerUnavailable = "frserver_error";
    public static String kRepNetworkUnavailable = "network_error";
    public static String kResponseMessage = "message";
    public static String kResponseResult = "result";

    protected static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5000;    // Milliseconds
    public static final int DEFAULT_HTTP_READ_TIMEOUT = 20000;      // Milliseconds

    /**
     * Buffer size in bytes for the BufferedInputStream wrappers returned by the stream helpers.
     */
    protected static final int BUFFER_SIZE = 32768;
    /**
     * Number of 3xx responses followed before the last connection is read as it stands.
     */
    protected static final int MAX_REDIRECT_COUNT = 5;

    private static final String TAG = HttpHelper.class.getSimpleName();

    /**
     * Downloads link into the file at path local, following redirects. Returns false if opening,
     * copying or flushing throws, and closes both streams in the finally block either way.
     */
    public static boolean pull(String link, String local) {
        InputStream src = null;
        FileOutputStream dst = null;
        boolean success = true;

        try {
            src = getStreamFromNetwork(link);
            dst = new FileOutputStream(local);
            IoUtils.copyStream(src, dst, null);
            dst.flush();
            dst.close();
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(src);
            IoUtils.closeSilently(dst);
        }
        return success;
    }

    /**
     * Reads the debug menu password returned by the given URL.
     */
    public static String getDebugMenuPW (String strUrl) {
        // Stays empty when anything in the request or read throws, so callers get "" rather than
        // null.
        String strDebugToken = "";
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        BufferedReader br = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.connect();
            in = getStreamFromNetwork(strUrl);
            // Lines are joined without separators and then trimmed, so a multi-line body comes
            // back as one string.
            br = new BufferedReader(new InputStreamReader(in, "utf-8"));
            String inputStr = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((inputStr = br.readLine()) != null) {
                stringBuilder.append(inputStr);
            }
            strDebugToken = stringBuilder.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeSilently(in);
            IoUtils.closeSilently(br);
            try {
                // Wrapped in its own try because urlConnection is still null when the URL is
                // malformed or openConnection throws.
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return strDebugToken;
    }

    /**
     * Opens the URL and follows up to MAX_REDIRECT_COUNT Location headers, disconnecting each hop
     * before the next connection is made. A non-2xx final status makes getInputStream throw
     * IOException, which propagates to the caller.
     */
    protected static InputStream getStreamFromNetwork(String imageUri) throws IOException {
        HttpURLConnection conn = createConnection(imageUri);

        int redirectCount = 0;
        // Integer division groups every 3xx code, e.g. 302 / 100 == 3. After five hops the loop
        // stops even if the response is still a redirect.
        while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            conn = createConnection(location);
            redirectCount++;
        }

        InputStream imageStream = conn.getInputStream();
        return new BufferedInputStream(imageStream, BUFFER_SIZE);
    }

    /**
     * Escapes the URL with ALLOWED_URI_CHARS and applies the default 5 s connect and 20 s read
     * timeouts. Nothing is sent until the caller connects or asks for a response.
     */
    protected static HttpURLConnection createConnection(String url) throws IOException {
        String encodedUrl = Uri.encode(url, ALLOWED_URI_CHARS);
        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(encodedUrl).openConnection());
        conn.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
        conn.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);
        return conn;
    }

    /**
     * Returns null on any failure: a network error, a non-2xx status after redirects, or a body
     * that is not a JSON object.
     */
    public static JSONObject get(String link) {
        JSONObject response = null;
        try {
            InputStream stream = getStreamFromNetwork(link);
            String data = fromStream(stream);
            response = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Same as get, except that a non-200 final status still yields the error body, so server JSON
     * error payloads can be parsed. Returns null on failure.
     */
    public static JSONObject getContainsError(String link) {
        JSONObject response = null;
        try {
            InputStream stream = getStreamContainErrorFromNetwork(link);
            String data = fromStream(stream);
            response = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    protected static InputStream getStreamContainErrorFromNetwork(String imageUri) throws IOException {
        HttpURLConnection conn = createConnection(imageUri);

        int redirectCount = 0;
        while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            conn = createConnection(location);
            redirectCount++;
        }
        // Only 200 counts as success here; any other final code, such as 201 or 404, reads
        // getErrorStream instead.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
            InputStream imageStream = conn.getInputStream();
            return new BufferedInputStream(imageStream, BUFFER_SIZE);
        }else {
            InputStream errorStream = conn.getErrorStream();
            return new BufferedInputStream(errorStream, BUFFER_SIZE);
        }
    }

    /**
     * getContainsError catches its own exceptions and returns null on failure, so this can return
     * null rather than the handleJsonException object.
     */
    public static JSONObject dejsonContaineErrorResponse(String url) {
        JSONObject response = null;
        try {
            response = getContainsError(url);
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
            if (response == null) {
                response = handleJsonException();
            }
        }

        return response;
    }

    /**
     * Returns the URL of the last connection after following up to five redirects, in the escaped
     * form createConnection produced, or null if any step throws.
     */
    public static String getRedirectURL(String link) {
        HttpURLConnection conn; String redirectUrl = null;
        try {
            // Sets a JVM-wide system property, so it applies to HTTPS connections made anywhere in
            // the process afterwards.
            System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
            conn = createConnection(link);
            int redirectCount = 0;
            while (conn.getResponseCode() / 100 == 3 && redirectCount < MAX_REDIRECT_COUNT) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                conn = createConnection(location);
                redirectCount++;
            }
            redirectUrl = conn.getURL().toString();
            conn.disconnect();
        }catch (Exception e){
            return null;
        }
        return redirectUrl;
    }

    /**
     * Reads the whole stream as characters in 1024-char chunks using the platform default charset.
     * It closes the stream even when reading throws.
     */
    public static String fromStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder out = new StringBuilder();
        try {
            char[] buf = new char[1024];
            for (; ; ) {
                int len = reader.read(buf);
                if (len == -1) {
                    break;
                }
                out.append(buf, 0, len);
            }
        } finally {
            reader.close();
        }

        return out.toString();
    }

    /**
     * Sends a GET with an "OAuth" Authorization header. On any failure it returns the
     * handleJsonException object and reports selected status codes to httpErrorReciever. The
     * connection is disconnected in every case.
     */
    public static JSONObject get_snapfish(String link,final String authorization, IHttpErrorReciever httpErrorReciever){
        JSONObject response = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = createConnection(link);
            urlConnection.setRequestProperty("Authorization", "OAuth " + authorization);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            InputStream in = urlConnection.getInputStream();
            String data = fromStream(in);
            response = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
            if (httpErrorReciever != null && urlConnection != null) {
                try {
                    // getResponseCode can itself throw when the failure came before any response
                    // arrived; that is logged and the receiver is not called.
                    int statusCode = urlConnection.getResponseCode();
                    // statusCode % 500 < 100 holds for 500 to 599: 503 % 500 = 3 passes, while 404
                    // % 500 = 404 fails. So 400, 401 and 5xx codes are reported and 404 is not.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_BAD_REQUEST
                            || statusCode % 500 < 100) {
                        httpErrorReciever.OnHttpError(statusCode, urlConnection.getResponseMessage());
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            response = handleJsonException();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Same flow as get_snapfish, but with a "Bearer" Authorization header and an error log line
     * before the receiver is called.
     */
    public static JSONObject get_clouddrive(String link,final String authorization, IHttpErrorReciever httpErrorReciever){
        JSONObject response = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = createConnection(link);
            urlConnection.setRequestProperty("Authorization", "Bearer " + authorization);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            InputStream in = urlConnection.getInputStream();
            String data = fromStream(in);
            response = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
            if (httpErrorReciever != null && urlConnection != null) {
                try {
                    int statusCode = urlConnection.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_BAD_REQUEST
                            || statusCode % 500 < 100) {
                        AppLogger.e("get_clouddrive","error_code = " + statusCode);
                        httpErrorReciever.OnHttpError(statusCode, urlConnection.getResponseMessage());
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            response = HttpHelper.handleJsonException();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    /**
     * Returns the open response stream for the caller to read. On failure it returns null, after
     * reporting 400, 401 and 5xx codes to httpErrorReciever with the exception message.
     */
    public static InputStream download_clouddrive(String link,final String authorization, IHttpErrorReciever httpErrorReciever){
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = createConnection(link);
            urlConnection.setRequestProperty("Authorization", "Bearer " + authorization);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            InputStream in = urlConnection.getInputStream();
            // The caller reads and closes the stream, so the connection is left open here.
            urlConnection = null;
            return in;
        } catch (Exception e) {
            e.printStackTrace();
            if (httpErrorReciever != null && urlConnection != null) {
                try {
                    int statusCode = urlConnection.getResponseCode();
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_BAD_REQUEST
                            || statusCode % 500 < 100) {
                        AppLogger.e("get_clouddrive","error_code = " + statusCode);
                        httpErrorReciever.OnHttpError(statusCode, e.getMessage());
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * POSTs params as a form-style body and parses the reply as a JSON object. Returns null on any
     * failure.
     */
    public static JSONObject ask(String link, HashMap<String, String> params) {
        JSONObject response = null;
        try {
            HttpURLConnection conn = createConnection(link);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            StringBuilder sb = new StringBuilder();
            for (String key : params.keySet()) {
                // Only values are URL-encoded, and each pair gets a leading "&". So {a=1, b=x y}
                // gives "&a=1&b=x+y", in HashMap iteration order, and a null value is sent as
                // "null".
                sb.append("&").append(key).append("=").append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
            conn.getOutputStream().write(sb.toString().getBytes());
            String data = fromStream(conn.getInputStream());
            response = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Writes bitmap as a JPEG beside the book's cover thumbnail and uploads it with its size and
     * tail hash. On success the book's temp cover is marked uploaded and the file is deleted. On
     * failure the callback only logs and the file stays.
     */
    public static void uploadCoverThumbnail(Bitmap bitmap, final PhotoBook photoBook) {
        if (photoBook == null) {
            AppLogger.e(HttpHelper.class.getSimpleName(), "uploadCoverThumbnail: photobook == null");
            return;
        }

        String tempFileName = photoBook.getUUID() + "_temp_cover_image";
        String newPath = photoBook.getCoverThumbnailFilePath(tempFileName);

        DeviceUtils.convertBitmapToJpgFile(bitmap, newPath);

        HashMap<String, String> params = new HashMap<>();
        params.put("fileName", photoBook.getUUID() + ".jpg");
        params.put("CartID", photoBook.getUUID());

        final File file = new File(newPath);
        params.put("fileSize", "" + file.length());
        // Hash of the last 4096 bytes, matching the "md5_4096" hashType sent with it.
        params.put("hash", handleMD5String(newPath));
        params.put("hashType", "md5_4096");

        HashMap<String, File> bodyParams = new HashMap<>();
        bodyParams.put("Filedata", file);

        PhotoBookAPI.getsInstance().uploadTempCoverImage(params, bodyParams, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                AppLogger.d(TAG, "onSuccess: response = " + response);
                photoBook.setTempCoverUploaded(true);
                if (file != null && file.exists()) {
                    file.delete();
                }
            }

            @Override
            public void onFailed(JSONObject json) {
                AppLogger.e(TAG, "onFailed: json == " + json);
            }
        });
    }

    /**
     * Returns "" when the file cannot be opened or hashing throws; the stream is closed here, not
     * by the hash call.
     */
    private static String handleMD5String(String path) {
        String md5 = "";
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
            InputStream md5Stream = geStreamtLast4K(stream);
            md5 = HashUtils.getStreamHash(md5Stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return md5;
    }

    /**
     * Positions the stream so that only its last 4096 bytes remain, using available() as the
     * remaining length. A 10000-byte file skips 5904 bytes, while a file of 4096 bytes or less is
     * left at its start and hashed whole. Returns null if available or skip throws.
     */
    private static InputStream geStreamtLast4K (FileInputStream stream) {
        try {
            int size = stream.available();
            int skipBytes = size - 1024 * 4;
            if (skipBytes > 0) {
                stream.skip(skipBytes);
            }
            return stream;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cached version name; once set it is never read again from the package manager.
     */
    static private String sVersionName = null;

    /**
     * Falls back to "0.1.0" when the package lookup throws and caches that fallback too, so later
     * calls do not retry.
     */
    public static String getVersionName() {
        if (sVersionName == null) {
            sVersionName = "0.1.0";
            try {
                PackageInfo packageInfo = PurpleRainApp.getLastInstance().getPackageManager().getPackageInfo(
                        PurpleRainApp.getLastInstance().getPackageName(),
                        PackageManager.GET_CONFIGURATIONS);
                sVersionName = packageInfo.versionName;
            } catch (Exception e) {
            }
        }

        return sVersionName;
    }

    /**
     * Fetches JSON with get and, when its "error" field is the invalid-session code, broadcasts
     * kActionSessionKeyExpired with an optional "email" extra. When get returns null, optInt
     * throws and the catch substitutes the handleJsonException object, so the result is never
     * null.
     */
    public static JSONObject dejsonResponse(String url) {
        JSONObject response = null;
        try {
            response = get(url);
            // optInt returns 0 when "error" is missing or not numeric.
            int errorCode = response.optInt("error");
            if (errorCode == ServerResponseErrorCode.ERROR_SESSIONKEY_INVALID) {
                Intent intent = new Intent(kActionSessionKeyExpired);
                if (!response.isNull("email")) {
                    intent.putExtra("email", response.optString("email"));
                }
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
            if (response == null) {
                response = handleJsonException();
            }
        }

        return response;
    }

    /**
     * Builds a failure object with result false, a flag naming the cause, and the same localized
     * text under both message and reason. The cause is network_error when the device reports no
     * connection at call time, otherwise frserver_error.
     */
    public static JSONObject handleJsonException(){
        JSONObject retObject = new JSONObject();
        try {
            if (!DeviceUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                retObject.put(kResponseResult, false);
                retObject.put(kRepNetworkUnavailable, true);
                String sError = RegionHelper.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                retObject.put(kResponseMessage, sError);
                retObject.put(kFailReason, sError);
            } else {
                retObject.put(kResponseResult, false);
                retObject.put(kRepFPServerUnavailable, true);
                String sError = RegionHelper.getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
                retObject.put(kResponseMessage, sError);
                retObject.put(kFailReason, sError);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return retObject;
    }

    /**
     * Uploads a local photo as a multipart form request.
     */
    public static JSONObject localUploadWithHttpUrlConnection(String fileName,String uniformTypeIdentifier,String CartID,String hashValue, long photoCreateTime,
                                                  File uploadFile, ProgressRequestBody.ProgressListener listener) {
        // Sends the photo to the local-upload method for the cart's product type and returns the
        // server's JSON. If the reply is empty or anything throws, it returns the
        // handleJsonException object instead, and exceptions are also sent to Firebase tracking
        // with the install ID.
        try {
            PAProductManager.eFreeprints_ProductType productType = CartManager.getProductType(CartID);

            MultipartUploader multipart;

            // An empty developer override link selects Preference.urlMethod; any non-empty one
            // selects urlMethodForNewUpload for the same method query.
            if (TextUtils.isEmpty(DeveloperPreferences.getLocalPhotoUploadLink())) {
                multipart = new MultipartUploader(
                        Preference.urlMethod(
                                FreePrintsApi.getMethodNameQueryMap(Preference.urlLocalUpload(), productType)), listener);
            } else {
                multipart = new MultipartUploader(
                        Preference.urlMethodForNewUpload(
                                FreePrintsApi.getMethodNameQueryMap(Preference.urlLocalUpload(), productType)), listener);
            }
            multipart.addFormField("fileName", fileName);
            multipart.addFormField("CartID", CartID);

            multipart.addFormField("fileSize", String.valueOf(uploadFile.length()));
            multipart.addFormField("hash", hashValue);
            multipart.addFormField("hashType", "md5_4096");
            multipart.addFormField("UniformTypeIdentifier", uniformTypeIdentifier);
            multipart.addFormField("UploadBy", "httpurlconnection");
            try {
                // Formats the creation time in UTC with a numeric zone, so the offset is always
                // "+0000". A failure here drops only this field and the upload continues.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String gmtTime = sdf.format(new Date(photoCreateTime));
                multipart.addFormField("photoCreateTime", gmtTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The session key field is left out, rather than sent empty, when no session is
            // stored.
            if (!TextUtils.isEmpty(Account.getSessionKey())) {
                multipart.addFormField(Preference.sessionKey, Account.getSessionKey());
            }

            // The file part follows all form fields; finish then sends the request and returns the
            // response body.
            multipart.addFilePart("Filedata", uploadFile);

            String uploadRes = multipart.finish();

            if (!TextUtils.isEmpty(uploadRes)) {
                return new JSONObject(uploadRes);
            } else {
                return handleJsonException();
            }
        } catch (Exception e) {
            TrackerHelper.sendExceptionToFirebase(Preference.getInstallID() + ":\t(" + e.toString() + ")", false);
            return handleJsonException();
        }
    }
}
