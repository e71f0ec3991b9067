/*
 * Sends the app's requests to its backend server through Retrofit and OkHttp and hands every reply
 * back as a JSONObject. One instance, built lazily by getsInstance, holds three service proxies:
 * one on a client with 30-second timeouts for ordinary calls, and two on a client with 600-second
 * timeouts for blocking calls, uploads and RxJava streams. Each public endpoint method builds a
 * query map (device, app, language, version, screen, the server method name and, in the isIN
 * region, a project tag) and a form field map that carries the session key when one exists. It
 * then passes both to one of the private senders. Asynchronous replies are split by APICallBack
 * into onSuccess and onFailed. Blocking senders return the body or the HttpHelper fallback JSON.
 */
package com.zalrolix.wrenda.utilities.networking;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.debug.inspector.HttpInspectorInterceptor;
import com.facebook.AccessToken;
import com.alnoro.freeprints.workflow.pages.home.CartManager;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.helper.SMSHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.FPABTest;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.PAProductManager.eFreeprints_ProductType;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.MarketCollectTracker;
import com.zalrolix.wrenda.tools.PhotobookLogger;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.workflow.pages.home.ServerDevelopModeActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Only getsInstance creates instances, since the constructor is private. Each instance owns its
 * own pair of OkHttp clients, and the server base URL is fixed into its services when they are
 * built.
 */
public class PhotoBookAPI {

    /**
     * Shared instance; it is read and replaced only inside the synchronized getsInstance.
     */
    private static PhotoBookAPI instance = null;

    /**
     * Country reported by RegionHelper when this instance was built. getsInstance compares it with
     * the current country to decide whether to rebuild.
     */
    private String country;
    // The server the clients were built for; a server switch (developer settings) builds new ones.
    private String serverUrl;


    // 短连接的retrofit apiService
    private IPhotoBookService shortService;
    // 长连接的retrofit apiService
    private IPhotoBookService longService;
    // rx单独的请求类
    private IPhotoBookService rxService;

    /**
     * Acts only on API levels 16 to 20, from JELLY_BEAN up to but not including LOLLIPOP. On those
     * levels it installs a socket factory that enables TLS 1.2 and sets an ordered list of
     * connection specs. On other levels the builder comes back untouched. It changes the builder
     * it is given and returns that same builder, so callers can ignore the return value, as the
     * constructor does.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Null key managers, trust managers and random source make init fall back to the
                // platform defaults for each.
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                // Takes the MODERN_TLS spec and narrows its allowed versions to TLS 1.2 alone.
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // OkHttp uses these specs in list order: the TLS 1.2 spec first, then
                // COMPATIBLE_TLS. CLEARTEXT lets plain http URLs still connect through this
                // client.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                exc.printStackTrace();
                AppLogger.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }
        return client;
    }




    /**
     * Wraps another SSLSocketFactory and forwards every call to it. Each socket from the five
     * createSocket overloads passes through patch, and the cipher suite queries pass through
     * unchanged.
     */
    public static class Tls12SocketFactory extends SSLSocketFactory {

        /**
         * Protocol list given to setEnabledProtocols, so sockets from this factory can negotiate
         * TLS 1.2 only.
         */
        private static final String[] TLS_V12_ONLY = {"TLSv1.2"};

        final SSLSocketFactory delegate;

        public Tls12SocketFactory(SSLSocketFactory base) {
            this.delegate = base;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        /**
         * Layers TLS over an already connected socket s. autoClose decides whether closing the TLS
         * socket also closes s.
         */
        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return patch(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return patch(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return patch(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Non-SSL sockets come back as they are. SSL sockets get their protocol list set here,
         * before OkHttp starts the handshake, because enabled protocols only affect handshakes
         * that begin afterwards.
         */
        private Socket patch(Socket s) {
            if (s instanceof SSLSocket) {
                ((SSLSocket) s).setEnabledProtocols(TLS_V12_ONLY);
            }
            return s;
        }

    }

    /**
     * A new instance, with new clients and services built from the current
     * Preference.urlServer(true), replaces the old one whenever RegionHelper reports a country
     * or a server other than the ones captured at construction. Callers still holding the old instance keep its
     * clients. The method is synchronized so concurrent callers share one instance.
     */
    public static synchronized PhotoBookAPI getsInstance() {
        if (instance != null) {
            if (!instance.country.equals(RegionHelper.getCountry()) || !instance.serverUrl.equals(Preference.urlServer(true))) {
                instance = new PhotoBookAPI();
            }
            return instance;
        }
        // First call: there is nothing to compare against yet, so the instance is built directly.
        instance = new PhotoBookAPI();
        return instance;
    }

    /**
     * Captures country and server first, so getsInstance compares against the values the services
     * were built with. It then builds two clients with the same interceptors and puts three
     * Retrofit services on top of them.
     */
    private PhotoBookAPI() {
        country = RegionHelper.getCountry();
        serverUrl = Preference.urlServer(true);

        // 所有请求的头部拦截器
        Interceptor headInterceptor = new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                // Adds a User-Agent of the form FPPB Android/<version name> to every request.
                // addHeader appends a value rather than replacing existing ones.
                Request original = chain.request();
                Request request = original.newBuilder()
                        .addHeader("User-Agent", "FPPB Android/" + HttpHelper.getVersionName())
                        .build();
                return chain.proceed(request);
            }
        };

        // Application interceptors run in the order they are added. The header interceptor goes
        // first, so the inspector sees each request with its User-Agent already set.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(headInterceptor)
                .addInterceptor(new HttpInspectorInterceptor(PurpleRainApp.getLastInstance()))
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);

        // Must run before build(), because build() copies the socket factory and connection specs
        // into the client.
        enableTls12OnPreLollipop(builder);

        // short
        OkHttpClient shortClient = builder.build();
        // Short service: 30-second connect, read and write limits. It is used by postRequest,
        // postRequestWithBookIds, getCountryFromServer and getContentFromUrl.
        shortService = createService(shortClient, false);

        // long
        builder = new OkHttpClient.Builder()
                .addInterceptor(headInterceptor)
                .addInterceptor(new HttpInspectorInterceptor(PurpleRainApp.getLastInstance()))
                .connectTimeout(600, TimeUnit.SECONDS)
                .readTimeout(600, TimeUnit.SECONDS)
                .writeTimeout(600, TimeUnit.SECONDS);

        // The long client starts from a fresh builder, so the TLS setup has to be applied again
        // here.
        enableTls12OnPreLollipop(builder);

        OkHttpClient longClient = builder.build();
        // Long service: 600-second limits. It is used by postRequestSync, postRequestSyncToUrl,
        // postUploadRequest and localUpload, where large bodies or blocking waits are expected.
        longService = createService(longClient, false);

        // The Rx service shares the long client; only its call adapter differs.
        rxService = createService(longClient, true);
    }

    /**
     * isRx picks the adapter. create() gives Observables that run the call on the subscribing
     * thread, and createAsync() gives Observables that enqueue on OkHttp's dispatcher. Service
     * methods that return Call are unaffected by either choice.
     */
    private IPhotoBookService createService(OkHttpClient client, boolean isRx) {
        // JsonResponseConverterFactory turns every response body into a JSONObject, whatever the
        // declared type. The base URL is read from Preference only when the service is built.
        // Callbacks run on the main thread, where the callers show their dialogs and pages.
        return  new Retrofit.Builder()
                .callbackExecutor(new Executor() {
                    private final Handler mainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        // post only queues the callback on the main looper; it never runs inline
                        // on the network thread.
                        mainHandler.post(command);
                    }
                })
                .addConverterFactory(new JsonResponseConverterFactory())
                .addCallAdapterFactory(isRx ? RxJava2CallAdapterFactory.create() : RxJava2CallAdapterFactory.createAsync())
                .client(client)
                .baseUrl(Preference.urlServer(true))
                .build()
                .create(IPhotoBookService.class);
    }




    // 添加query请求参数
    public static HashMap<String, String> getQueryMap() {
        // Builds a new map on each call, so callers can add entries such as _method without
        // affecting other requests.
        HashMap<String, String> parmList = new HashMap<>();
        parmList.put("_device", Preference.getInstallID());
        parmList.put("_app", Preference.getClientID());
        parmList.put("_language", RegionHelper.getLocaleString());
        parmList.put("_full_version", Preference.getVersionCode());

        // 上传当前的页面
        Activity lastActivity = FBYActivity.getLastPossibleActivity();
        // The screen value is the simple class name of the last possible activity. For example, an
        // activity class HomeActivity yields _screen=HomeActivity. With no activity, the literal
        // text null is sent.
        if (lastActivity != null) {
            parmList.put("_screen", lastActivity.getClass().getSimpleName());
        } else {
            parmList.put("_screen", "null");
        }
        return parmList;
    }

    /**
     * An empty methodName returns an empty map with none of the standard keys. Otherwise the
     * method adds _method to the five getQueryMap keys. In the isIN region it also adds project=fp
     * or project=pb for those two product types; COMMON and any other type add no project.
     * Example: a PB request in that region carries seven keys, the last being project=pb.
     */
    public static HashMap<String, String> getMethodNameQueryMap(String methodName, eFreeprints_ProductType productType) {
        if (TextUtils.isEmpty(methodName)) {
            return new HashMap<String, String>();
        }
        HashMap<String, String> queryMap =  PhotoBookAPI.getQueryMap();
        queryMap.put("_method", methodName);

        if (RegionHelper.isIN()) {
            if (productType == eFreeprints_ProductType.FP) {
                queryMap.put("project", "fp");
            } else if (productType == eFreeprints_ProductType.PB) {
                queryMap.put("project", "pb");
            }
        }
        return queryMap;
    }

    /**
     * Writes into the map the caller passes in, under the name held in Preference.sessionKey, and
     * only when Account has a non-empty key. Because it is static and public, it is also used on
     * query maps, as registerSnapfish does.
     */
    public static void addSessionKeyIfHave(HashMap<String, String> fieldMap) {
        if (!TextUtils.isEmpty(Account.getSessionKey())) {
            fieldMap.put(Preference.sessionKey, Account.getSessionKey());
        }
    }

    /**
     * Multipart counterpart of addSessionKeyIfHave: the same key name, with the value wrapped as a
     * text/plain part.
     */
    private void addSessionKeyPart(HashMap<String, RequestBody> photoBookParts) {
        if (!TextUtils.isEmpty(Account.getSessionKey())) {
            photoBookParts.put(Preference.sessionKey, toTextBody(Account.getSessionKey()));
        }
    }

    // 带bookIds
    private void postRequestWithBookIds(HashMap<String, String> queryMap, HashMap<String, String> fieldMap, ArrayList<String> bookIdList, final APICallBack apiCallBack) {
        // With an empty current country from CountryManager, nothing is sent. The callback gets
        // the HttpHelper fallback JSON at once, on the calling thread, not through the main-thread
        // executor.
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            if (apiCallBack != null) {
                apiCallBack.onFailed(HttpHelper.handleJsonException());
            }
            return;
        }
        try {
            Call<JSONObject> call = shortService.postRequest_withBookIDs(queryMap, fieldMap, bookIdList);
            if (call != null) {
                // enqueue needs a Callback, so a no-op APICallBack receives the reply when the
                // caller passed null, and the reply is then dropped.
                if (apiCallBack == null) {
                    call.enqueue(new APICallBack() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {

                        }

                        @Override
                        public void onFailed(JSONObject jsonObject) {

                        }
                    });
                } else {
                    call.enqueue(apiCallBack);
                }
            }
        } catch (Exception e) {
            // An exception while creating or enqueuing the call is only printed; the callback is
            // not told about it.
            e.printStackTrace();
        }
    }


    // 异步短方法
    private void postRequest(HashMap<String, String> queryMap, HashMap<String, String> fieldMap, final APICallBack apiCallBack) {
        // Same flow as postRequestWithBookIds without the id list: the country check, then an
        // enqueue on the short service with the no-op callback when none is given.
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            if (apiCallBack != null) {
                apiCallBack.onFailed(HttpHelper.handleJsonException());
            }
            return;
        }
        try {
            Call<JSONObject> call = shortService.postRequest(queryMap, fieldMap);
            if (call != null) {
                if (apiCallBack == null) {
                    call.enqueue(new APICallBack() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {

                        }

                        @Override
                        public void onFailed(JSONObject jsonObject) {

                        }
                    });
                } else {
                    call.enqueue(apiCallBack);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread on the long service through execute(), so it must run off the main
     * thread. It returns the converted body, which is null for a non-2xx status (Retrofit only
     * fills body() on success) or for a reply that is not valid JSON. An IOException yields the
     * fallback JSON instead.
     */
    private JSONObject postRequestSync(HashMap<String, String> queryMap, HashMap<String, String> fieldMap) {
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            return HttpHelper.handleJsonException();
        }
        JSONObject jsonReturn = null;
        try {
            Call<JSONObject> call = longService.postRequestSync(queryMap, fieldMap);
            if (call != null) {
                Response<JSONObject> response = call.execute();
                jsonReturn = response.body();
            }
        } catch (IOException e) {
            PhotobookLogger.error(e.getLocalizedMessage());
            jsonReturn = HttpHelper.handleJsonException();
        }
        return jsonReturn;
    }


    /**
     * Same as postRequestSync, except the call goes to url through the service's url-taking
     * overload while keeping the same query and field maps.
     */
    private JSONObject postRequestSyncToUrl(String url, HashMap<String, String> queryMap, HashMap<String, String> fieldMap) {
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            return HttpHelper.handleJsonException();
        }
        JSONObject jsonReturn = null;
        try {
            Call<JSONObject> call = longService.postRequestSync(url, queryMap, fieldMap);
            if (call != null) {
                Response<JSONObject> response = call.execute();
                jsonReturn = response.body();
            }
        } catch (IOException e) {
            PhotobookLogger.error(e.getLocalizedMessage());
            jsonReturn = HttpHelper.handleJsonException();
        }
        return jsonReturn;
    }

    // 上传较大数据的文件等
    private void postUploadRequest(HashMap<String, String> queryMap, HashMap<String, RequestBody> photoBookParts, List<MultipartBody.Part> fileList, final APICallBack callBack) {
        // Multipart sender on the long service: named text parts plus file parts. It uses the same
        // country check and no-op callback handling as postRequest.
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            if (callBack != null) {
                callBack.onFailed(HttpHelper.handleJsonException());
            }
            return;
        }
        try {
            Call<JSONObject> call = longService.postRequestUpload(queryMap, photoBookParts, fileList);
            if (call != null) {
                if (callBack == null) {
                    call.enqueue(new APICallBack() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {

                        }

                        @Override
                        public void onFailed(JSONObject jsonObject) {

                        }
                    });
                } else {
                    call.enqueue(callBack);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Form field name for file parts in getPrice, uploadTempCoverImage and localUpload.
     */
    private static String fileFieldName = "Filedata";


    /**
     * Returns a converter for every declared response type and ignores the type and annotations,
     * so each service method's body is parsed with new JSONObject. Invalid JSON is logged and
     * becomes a null body, which APICallBack then treats as an error.
     */
    private static class JsonResponseConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, JSONObject> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            return new Converter<ResponseBody, JSONObject>() {
                @Override
                public JSONObject convert(ResponseBody value) throws IOException {

                    try {
                        // string() reads the whole body into memory and closes it. Empty text or a
                        // top-level JSON array fails this parse and ends up as null.
                        return new JSONObject(value.string());
                    } catch (JSONException e) {
                        PhotobookLogger.error(e.getLocalizedMessage());
                        return null;
                    }
                }
            };
        }
    }

    /**
     * Every non-file multipart part is built through this as text/plain.
     */
    private RequestBody toTextBody(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /**
     * File parts are typed multipart/form-data; the file is read from disk when the body is
     * written, not here.
     */
    private RequestBody toFileBody(File file) {
        return RequestBody.create(MediaType.parse("multipart/form-data"), file);
    }

    // 先用UrlConnection上传, 没有拿到服务器结果时再用Retrofit重试
    private void uploadMultipart(final HashMap<String, String> queryMap, final HashMap<String, String> fieldMap, final HashMap<String, File> files, final APICallBack callBack) {
        // Runs on the app's urgent queue. It posts the fields and files through MultipartUploader
        // to the URL that Preference.urlMethod builds from queryMap, then hands the result to the
        // main queue. A result whose flag is true goes to onSuccess, and one with an error key
        // goes to onFailed. A null result or JSON lacking both leads to one retry through
        // postUploadRequest with the same maps.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String dstUrl = Preference.urlMethod(queryMap);
                MultipartUploader multipart = null;
                JSONObject result = null;
                try {
                    multipart = new MultipartUploader(dstUrl, null);
                    // Writes the session key into the caller's fieldMap itself, so the Retrofit
                    // retry sends it too. For callers coming through uploadWithSessionKey, this is
                    // a second put of the same value.
                    addSessionKeyIfHave(fieldMap);

                    // form data
                    if (fieldMap != null && !fieldMap.isEmpty()) {
                        Iterator<Map.Entry<String, String>> iterator = fieldMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> entry = iterator.next();
                            // Entries with an empty key or value are skipped, here and in
                            // toFormBodies, so both transports send the same set of fields.
                            if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                                multipart.addFormField(entry.getKey(), entry.getValue());
                            }
                        }
                    }

                    // file
                    if (files != null && !files.isEmpty()) {
                        Iterator<Map.Entry<String, File>> iterator = files.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, File> entry = iterator.next();
                            // Null or missing files are skipped. The map key becomes the part's
                            // field name.
                            if (entry.getValue() != null && entry.getValue().exists()) {
                                multipart.addFilePart(entry.getKey(), entry.getValue());
                            }
                        }
                    }

                    // The returned text is the server reply; empty text is handled like a failed
                    // request and replaced by the fallback JSON.
                    String reply = multipart.finish();
                    if (TextUtils.isEmpty(reply)) {
                        result = HttpHelper.handleJsonException();
                    } else {
                        try {
                            result = new JSONObject(reply);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = HttpHelper.handleJsonException();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = HttpHelper.handleJsonException();
                }

                // Copied into a final local because result is reassigned above, and the inner
                // Runnable can only capture effectively final variables.
                final JSONObject finalResult = result;
                // Reporting is handed to PurpleRainApp.postInMainQuery instead of running on the
                // upload queue.
                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                    @Override
                    public void run() {
                        // optBoolean gives false when the result key is missing or not
                        // boolean-like, so such replies fall through to the error check.
                        if (finalResult != null && finalResult.optBoolean(HttpHelper.kResponseResult)) {
                            callBack.onSuccess(finalResult);
                        } else if (finalResult != null && finalResult.has("error")) {
                            callBack.onFailed(finalResult);
                        } else {
                            AppLogger.e("PhotoBookAPI", "urlconnection upload failed, retry upload using Retrofit");
                            // The retry converts the same maps with toFormBodies and toFileParts
                            // and sends them on the long client. Its outcome reaches callBack
                            // through APICallBack as usual, and no further retry follows.
                            PhotoBookAPI.this.postUploadRequest(queryMap, toFormBodies(fieldMap), toFileParts(files), callBack);
                        }
                    }
                });
            }
        };
        // uploadMultipart returns as soon as the runnable is queued; all network work happens
        // later.
        PurpleRainApp.getLastInstance().postInUrgentQuery(runnable);

    }

    /**
     * Turns string fields into text parts and drops entries with an empty key or value. Null or
     * empty input gives an empty map.
     */
    private HashMap<String, RequestBody> toFormBodies(Map<String, String> params) {
        HashMap<String, RequestBody> requestBodyMap = new HashMap<>();
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    requestBodyMap.put(entry.getKey(), toTextBody(entry.getValue()));
                }
            }
        }
        return requestBodyMap;
    }

    /**
     * Makes one part per existing file, named by its map key and carrying the file's own name as
     * filename. Null or missing files are dropped, so the list can be empty.
     */
    private List<MultipartBody.Part> toFileParts(Map<String, File> files) {
        List<MultipartBody.Part> fileParts = new ArrayList<>();
        if (files != null && !files.isEmpty()) {
            for (Map.Entry<String, File> entry : files.entrySet()) {
                if (entry.getValue() != null && entry.getValue().exists()) {
                    File file = entry.getValue();
                    fileParts.add(MultipartBody.Part.createFormData(entry.getKey(), file.getName(), toFileBody(file)));
                }
            }
        }
        return fileParts;
    }

    /**
     * Adds the session key to fieldMap, then starts the two-stage upload, with queryMap deciding
     * the destination.
     */
    private void uploadWithSessionKey(String url, final HashMap<String, String> queryMap, final HashMap<String, String> fieldMap, final HashMap<String, File> files, final APICallBack callBack) {
        addSessionKeyIfHave(fieldMap);
        uploadMultipart(queryMap, fieldMap, files, callBack);
    }


    /**
     * --------- rx start/
     */
    private Observable<JSONObject> postRequestRx(HashMap<String, String> queryMap, HashMap<String, String> fieldMap) {
        // With no current country, it returns an Observable that emits the fallback JSON once and
        // completes, without contacting the server. Otherwise the Rx service builds the
        // Observable, and the request runs on each subscription, on the subscribing thread. If
        // building throws, null is returned.
        if (TextUtils.isEmpty(CountryManager.sharedManager().LoadCurrentCountry())) {
            return Observable.create(new ObservableOnSubscribe<JSONObject>() {
                @Override
                public void subscribe(ObservableEmitter<JSONObject> emitter) throws Exception {
                    emitDefaultJson(emitter);
                }
            });
        }
        Observable<JSONObject> jsonObjectObservable = null;
        try {
            jsonObjectObservable = rxService.postRequest_RX(queryMap, fieldMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObjectObservable;
    }

    /**
     * Emits one fallback value and then completes, so subscribers see an ordinary single-item
     * stream.
     */
    private static void emitDefaultJson(ObservableEmitter<JSONObject> emitter) throws Exception {

        emitter.onNext(HttpHelper.handleJsonException());
        emitter.onComplete();
    }


    /**
     * --------- rx end/
     */

    // 下面是所有的对外接口

    public enum FROM_WHERE {
        /**
         * getPrice maps SHOPPING_CART, CHECKOUT and UPSELL to its fromWhere field; OTHERS sends no
         * fromWhere.
         */
        SHOPPING_CART,
        CHECKOUT,
        UPSELL,
        OTHERS
    }

    // 开发者设置
    public void developerPreferences(final APICallBack callBack) {
        // Pattern shared by most endpoints below: a query map from the method name, a field map
        // starting with the session key, then the asynchronous postRequest. COMMON adds no project
        // tag.
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlGetDeveloperPreference(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        this.postRequest(dstUrl, fieldMap, callBack);
    }


    // 账户验证
    public void accountVerify(String email, String password, String vcode, final APICallBack apiCallBack) {
        // The email goes through getEmailOrEmpty, so an empty one may be replaced by the stored
        // account email. vcode is sent only in the isIN region and only when non-empty.
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlAccountVerify(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", getEmailOrEmpty(email));
        fieldMap.put("password", password);

        if (RegionHelper.isIN() && !TextUtils.isEmpty(vcode)) {
            fieldMap.put("vcode", vcode);
        }

        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * Invite code, invite link and phone are added only when non-empty. In the isIN region the
     * request also carries the user_registration A/B result as register_type when a model exists,
     * vcode when non-empty, and is_debug_phone as 1 or 0.
     */
    public void accountCreate(String firstName, String lastName, String email, String password, String inviteCode, String inviteLink, String phone, String vcode, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlAccountCreate(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("first_name", firstName);
        fieldMap.put("last_name", lastName);
        fieldMap.put("email", getEmailOrEmpty(email));
        fieldMap.put("password", password);
        if (!TextUtils.isEmpty(inviteCode)) {
            fieldMap.put("invite_code", inviteCode);
        }
        if (!TextUtils.isEmpty(inviteLink)) {
            fieldMap.put("invite_link", inviteLink);
        }
        if (!TextUtils.isEmpty(phone)) {
            fieldMap.put("phone", phone);
        }

        if (RegionHelper.isIN()) {
            FPABTest.ABTestModel abTestModel = FPABTest.getABTestModel("user_registration");
            if (abTestModel != null) {
                fieldMap.put("register_type", abTestModel.getAb_result());
            }

            if (!TextUtils.isEmpty(vcode)) {
                fieldMap.put("vcode", vcode);
            }
            fieldMap.put("is_debug_phone", ServerDevelopModeActivity.isPhoneNumberDebugMode() ? "1":"0");
        }

        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * Unlike the account calls, this one sends is_debug_phone in every region. type is passed
     * through as given, and email only when non-empty.
     */
    public void accountGetPhoneCode(String phone, String email, String type, final APICallBack apiCallBack) {
        SMSHelper.getInstance().startGoogleSMSRetriever(PurpleRainApp.getLastInstance());
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlAccountGetPhoneCode(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("phone", phone);
        if (!TextUtils.isEmpty(email)) {
            fieldMap.put("email", email);
        }
        fieldMap.put("is_debug_phone", ServerDevelopModeActivity.isPhoneNumberDebugMode() ? "1":"0");
        fieldMap.put("type", type);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public  void accountResetPasswordByPhone(String phoneNumber, String vcode, String password, final APICallBack callBack) {
        HashMap<String, String> urlMethod = getMethodNameQueryMap(Preference.urlResetPasswordByPhone(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        // Dashes are stripped, so 12-34-56 is sent as 123456; a null phoneNumber throws here
        // before anything is sent.
        fieldMap.put("phone", phoneNumber.replace("-",""));
        fieldMap.put("is_debug_phone", ServerDevelopModeActivity.isPhoneNumberDebugMode() ? "1":"0");
        fieldMap.put("vcode", vcode);
        fieldMap.put("password", password);
        postRequest(urlMethod, fieldMap, callBack);
    }

    public void getAB(boolean firstLaunch, String string, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlGetAB(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);

        // client_params becomes a JSON object such as {"first_launch":"1"}, and experiment_names
        // becomes the array ["user_registration"]; both are sent as strings.
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonObject.put("first_launch", firstLaunch ? "1" : "0");
            jsonArray.put("user_registration");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        fieldMap.put("client_params", jsonObject.toString());
        fieldMap.put("experiment_names", jsonArray.toString());
        postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * The account email goes in the from field and the token in the key field.
     */
    public void generateSessionKey(String accountEmail, String googleToken, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlGenerateSessionKey(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("from", accountEmail);
        fieldMap.put("key", googleToken);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void booksRename(String bookId, String newName, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlBooksRename(), eFreeprints_ProductType.PB);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("book_id", bookId);
        fieldMap.put("new_name", newName);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * Posts to the account-create method. If reading the current access token throws, for example
     * because there is no current token, facebook_token is sent empty. Null names, email and id
     * become empty strings.
     */
    public void loginUsingFacebookToken(String firstName, String lastName, String email, String accountId, String inviteCode, String inviteLink, String phone, String vcode, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlAccountCreate(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        String token = "";
        try {
            token = AccessToken.getCurrentAccessToken().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }

        fieldMap.put("first_name", firstName == null ? "" : firstName);
        fieldMap.put("last_name", lastName == null ? "" : lastName);
        fieldMap.put("email", email == null ? "" : email);
        fieldMap.put("facebook_id", accountId == null ? "" : accountId);
        fieldMap.put("facebook_token", token);
        if (!TextUtils.isEmpty(inviteCode)) {
            fieldMap.put("invite_code", inviteCode);
        }
        if (!TextUtils.isEmpty(inviteLink)) {
            fieldMap.put("invite_link", inviteLink);
        }
        if (!TextUtils.isEmpty(phone)) {
            fieldMap.put("phone", phone);
        }

        if (RegionHelper.isIN()) {
            FPABTest.ABTestModel abTestModel = FPABTest.getABTestModel("user_registration");
            if (abTestModel != null) {
                fieldMap.put("register_type", abTestModel.getAb_result());
            }

            if (!TextUtils.isEmpty(vcode)) {
                fieldMap.put("vcode", vcode);
            }
            fieldMap.put("is_debug_phone", ServerDevelopModeActivity.isPhoneNumberDebugMode() ? "1":"0");
        }

        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * Also posts to the account-create method. accountId is what goes out as google_token, and no
     * separate id field is added; the rest matches the Facebook variant.
     */
    public void loginUsingGoogleToken(String firstName, String lastName, String email, String accountId, String inviteCode, String inviteLink, String phone, String vcode, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlAccountCreate(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        String token = accountId;

        fieldMap.put("first_name", firstName == null ? "" : firstName);
        fieldMap.put("last_name", lastName == null ? "" : lastName);
        fieldMap.put("email", email == null ? "" : email);
        fieldMap.put("google_token", token);
        if (!TextUtils.isEmpty(inviteCode)) {
            fieldMap.put("invite_code", inviteCode);
        }
        if (!TextUtils.isEmpty(inviteLink)) {
            fieldMap.put("invite_link", inviteLink);
        }
        if (!TextUtils.isEmpty(phone)) {
            fieldMap.put("phone", phone);
        }

        if (RegionHelper.isIN()) {
            FPABTest.ABTestModel abTestModel = FPABTest.getABTestModel("user_registration");
            if (abTestModel != null) {
                fieldMap.put("register_type", abTestModel.getAb_result());
            }

            if (!TextUtils.isEmpty(vcode)) {
                fieldMap.put("vcode", vcode);
            }
            fieldMap.put("is_debug_phone", ServerDevelopModeActivity.isPhoneNumberDebugMode() ? "1":"0");
        }

        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void inviteAndEarn(String inviteEmails, String link, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlInviteAndEarn(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", inviteEmails);
        fieldMap.put("target", link);
        this.postRequest(dstUrl, fieldMap, apiCallBack);

    }

    public void changeInfo(String email, String oldPassword, String newPassword, String firstName, String lastName, String phone, String inviteCode, String vcode, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlChangeInfo(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", getEmailOrEmpty(email));
        fieldMap.put("oldPassword", oldPassword);
        fieldMap.put("newPassword", newPassword);
        fieldMap.put("first_name", firstName);
        fieldMap.put("last_name", lastName);
        // The phone's field name depends on region: register_phone when isIN holds, phone
        // otherwise.
        if (RegionHelper.isIN()) {
            fieldMap.put("register_phone", phone);
        } else {
            fieldMap.put("phone", phone);
        }

        if (!TextUtils.isEmpty(inviteCode)) {
            fieldMap.put("invite_code", inviteCode);
        }
        if (RegionHelper.isIN()) {
            if (!TextUtils.isEmpty(vcode)) {
                fieldMap.put("vcode", vcode);
            }
            fieldMap.put("is_debug_phone", ServerDevelopModeActivity.isPhoneNumberDebugMode() ? "1":"0");
        }

        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * Goes through uploadMultipart, so each photo in photoMap becomes a file part named by its
     * key. account is the signed-in email or empty, and the project tag follows productType.
     */
    public void createFeedback(String requester, String senderEmail, String message, String subject, String priority, String orderId, String platform, eFreeprints_ProductType productType, HashMap<String, File> photoMap, final APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlCreateFeedback(), productType);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("requester", requester);
        fieldMap.put("email", senderEmail);
        fieldMap.put("account", Account.getEmail() == null ? "" : Account.getEmail());
        fieldMap.put("desc", message);
        fieldMap.put("region",RegionHelper.getCountryCode());
        fieldMap.put("subject", subject == null ? "" : subject);
        fieldMap.put("priority", priority == null ? "" : priority);
        fieldMap.put("orderID", orderId);
        fieldMap.put("platform", platform);
        fieldMap.put("client", Preference.getClientID());

        uploadMultipart(dstUrl, fieldMap, photoMap, callBack);
    }

    public void getAccountInfo(final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlGetAccountInfo(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void logout(final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlLogout(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void forgetPasword(String email, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlForgetPasword(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", email);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void bonusHistory(String orderEmail, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlBonusHistory(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", orderEmail);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void orderInfo(String orderId, final APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlOrder(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("orderID", orderId);
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    /**
     * photoIds travels as the id list of postRequestWithBookIds, together with the cart version.
     */
    public void bookReOrder(ArrayList<String> photoIds, final APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlBookReOrder(), eFreeprints_ProductType.PB);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("cartVersion", PBCart.cartVersion);
        this.postRequestWithBookIds(dstUrl, fieldMap, photoIds, callBack);
    }

    public void bookFetchTemplate(String template, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlBookFetchTemplate(), eFreeprints_ProductType.PB);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("template", template);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void orderHistory(String email, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlOrderHistory(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", email);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void cancelOrder(eFreeprints_ProductType productType, String orderId, String reason, String message, final APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlCancelOrder(), productType);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("orderID", orderId);
        fieldMap.put("reason", reason);
        if (!TextUtils.isEmpty(message)) {
            fieldMap.put("msg", message);
        }
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    public void selfServiceChangeOrderAddress(eFreeprints_ProductType productType, String orderID, String shippingAddressID, final APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlSelfServiceChangeOrderAddress(), productType);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("orderID", orderID);
        fieldMap.put("addressID", shippingAddressID);
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    public void selfServiceHeartBeat(String bookId, final APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlSelfServiceHeartBeat(), eFreeprints_ProductType.PB);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        // 把data放到field里面
        JSONObject root = new JSONObject();
        JSONObject editingObject = new JSONObject();
        try {
            editingObject.put("bookID", bookId);
            root.put("pb_books_editing", editingObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For bookId b1, data is {"pb_books_editing":{"bookID":"b1"}}. A null bookId makes put
        // drop the key, leaving an empty inner object.
        fieldMap.put("data", root.toString());
        this.postRequest(dstUrl, fieldMap, callBack);

    }

    public void selfServiceGetBooks(String bookId, final APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlSelfServiceDonwloadBook(), eFreeprints_ProductType.PB);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("book_id", bookId);
        fieldMap.put("cartVersion", PBCart.cartVersion);
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    public void getPreMadeBooks(String orderEmail, final APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlPreMadeBoooks(), eFreeprints_ProductType.PB);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", orderEmail);
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    public void getPreMadeBook(String itemId, final APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlPreMadeBook(), eFreeprints_ProductType.PB);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("bookId", itemId);
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    public void preMadeBookUpdateStatus(ArrayList<String> orderIds, String status, final APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlPreMadeUpdateState(), eFreeprints_ProductType.PB);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("cartVersion", PBCart.cartVersion);
        fieldMap.put("action", status);
        this.postRequestWithBookIds(dstUrl, fieldMap, orderIds, callBack);
    }

    /**
     * Uses the multipart uploader even when no file is attached. The file at fileParthUrl, if it
     * exists, goes in as the Filedata part. The project tag follows PAProductManager's current
     * product type.
     */
    public void getPrice(String shipAddrEmail, boolean ignorePhotoCheck, FROM_WHERE fromWhere, String fileParthUrl, APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlGetPrice(), PAProductManager.getInstance().getFreeprintsProductType());
        HashMap<String, String> fieldMap = new HashMap<>();

        fieldMap.put("email", shipAddrEmail);
        fieldMap.put("ignore_photo_check", ignorePhotoCheck ? "1" : "0");
        // Null fromWhere and OTHERS both add no fromWhere field.
        if (fromWhere == FROM_WHERE.SHOPPING_CART) {
            fieldMap.put("fromWhere", "shoppingcart");
        } else if (fromWhere == FROM_WHERE.CHECKOUT) {
            fieldMap.put("fromWhere", "checkout");
        } else if (fromWhere == FROM_WHERE.UPSELL) {
            fieldMap.put("fromWhere", "upsell");
        }

        addSessionKeyIfHave(fieldMap);

        HashMap<String, File> photoMap = new HashMap<>();
        if (fileParthUrl != null) {
            File file = new File(fileParthUrl);
            if (file.exists()) {
                photoMap.put(fileFieldName, file);
            }
        }

        uploadMultipart(dstUrl, fieldMap, photoMap, callBack);
    }

    /**
     * Blocking call on the long service. It returns the server JSON, null, or the fallback, as
     * described for postRequestSync. The cleanup id goes under customer_code only when non-empty.
     */
    public JSONObject registerDeviceSync(boolean firstLaunch, String cleanupDeviceId) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlRegisterDevice(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        PhotoBookAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("first_launch", firstLaunch ? "1" : "0");
        if (!TextUtils.isEmpty(cleanupDeviceId)) {
            fieldMap.put("customer_code", cleanupDeviceId);
        }
        // Reports whether notifications are currently enabled for the app, as on or off.
        fieldMap.put("push_notif_onoff", NotificationManagerCompat.from(PurpleRainApp.getLastInstance()).areNotificationsEnabled() ? "on" : "off");

        // deeplink_url carries the full url of the first unapplied deep link, when there is one
        // and its url is non-empty.
        if (DeepLinkController.sharedController().getFirstUnAppliedDeepLink() != null) {
            String deeplink = DeepLinkController.sharedController().getFirstUnAppliedDeepLink().url;
            if (!TextUtils.isEmpty(deeplink)) {
                fieldMap.put("deeplink_url", deeplink);
            }
        }

        return this.postRequestSync(dstUrl, fieldMap);
    }

    public void feedbackPayloadProtection(String via, String taskId, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlPayloadProtectionFeedback(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("response_via", via);
        fieldMap.put("task_id", taskId);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void registerFacebookId(String id, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlRegisterFacebookId(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("facebookID", id);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * pushType carries the given name as is. The same kind of cleanup id that registerDeviceSync
     * sends as customer_code goes here under cleanup_device_id.
     */
    public void registerPushToken(String token, String gcmOrFcm, boolean firstLaunch, String cleanupDeviceId, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlRegisterPushToken(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("pushToken", token);
        fieldMap.put("pushType", gcmOrFcm);
        fieldMap.put("first_launch", firstLaunch ? "1" : "0");
        if (!TextUtils.isEmpty(cleanupDeviceId)) {
            fieldMap.put("cleanup_device_id", cleanupDeviceId);
        }
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * Adds the session key into the caller's map, and that whole map is sent as the form.
     */
    public void saveAddressUrl(HashMap<String, String> fieldMap, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.saveAddressUrl(), eFreeprints_ProductType.COMMON);
        addSessionKeyIfHave(fieldMap);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void getAddressUrl(final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.getAddressUrl(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        // country is the RegionHelper country code, separate from the language in the query map.
        fieldMap.put("country", RegionHelper.getCountryCode());
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void deleteAddressUrl(String addressId, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.deleteAddressUrl(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("id", addressId);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void promoOverlayDisplayed(String promocode, String url, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.promoOverlayDisplayedUrl(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("promo", promocode);
        fieldMap.put("url", url);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void uploadFacebookEmailUrl(String email, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.uploadFacebookEmailUrl(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", email);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void uploadGoogleEmailUrl(String email, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.uploadGoogleEmailUrl(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", email);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * Blocking like registerDeviceSync; from and limit are paging values passed through as
     * strings.
     */
    public JSONObject getAlbumList(String from, String limit) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlGetAlbumList(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("from", from);
        fieldMap.put("limit", limit);
        return this.postRequestSync(dstUrl, fieldMap);
    }

    public JSONObject getAlbumInfo(String album_id, String from, String limit) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlGetAlbumInfo(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("album_id", album_id);
        fieldMap.put("include_album", "0");
        fieldMap.put("from", from);
        fieldMap.put("limit", limit);
        return this.postRequestSync(dstUrl, fieldMap);
    }

    public JSONObject getPrintablePhotosSync(String cartId) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlGetPrintablePhotos(), PAProductManager.getInstance().getFreeprintsProductType());
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("order_id", cartId);
        return this.postRequestSync(dstUrl, fieldMap);
    }

    // 根据cartId 检查order的实际状态
    public void checkOrder(String cartId, final APICallBack apiCallBack) {
        // The project tag follows CartManager.getLastCartType() rather than the current product
        // type.
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlCheckOrder(), CartManager.getLastCartType());
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("cart_id", cartId);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void trackStatus(String cartId, String taskId, String status, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlTrackStatus(), eFreeprints_ProductType.PB);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("cart_id", cartId);
        fieldMap.put("book_id", taskId);
        fieldMap.put("status", status);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * Two-stage upload. The session key is written by uploadWithSessionKey and again inside
     * uploadMultipart, both times with the same value.
     */
    public void checkout(HashMap<String, String> fieldMap, HashMap<String, File> photoMap, APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlCheckout(), PAProductManager.getInstance().getFreeprintsProductType());
        this.uploadWithSessionKey(Preference.urlCheckout(), dstUrl, fieldMap, photoMap, callBack);
    }

    public void preCheckout(HashMap<String, String> fieldMap, HashMap<String, File> photoMap, APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlPreCheckout(), PAProductManager.getInstance().getFreeprintsProductType());
        this.uploadWithSessionKey(Preference.urlPreCheckout(), dstUrl, fieldMap, photoMap, callBack);
    }

    public void submitSelfSerivce(HashMap<String, String> fieldMap, HashMap<String, File> coverMap, APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlSelfServiceSubmit(), eFreeprints_ProductType.PB);
        uploadWithSessionKey(Preference.urlSelfServiceSubmit(), dstUrl, fieldMap, coverMap, callBack);
    }

    /**
     * Skips MultipartUploader and goes straight to postUploadRequest. Every field is converted
     * without the empty-value filter of toFormBodies. File parts use their map key as field name,
     * so an entry keyed Filedata lands in that field.
     */
    public void uploadTempCoverImage(HashMap<String, String> fieldMap, HashMap<String, File> fileMap, APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlLocalUpload(), PAProductManager.eFreeprints_ProductType.PB);
        HashMap<String, RequestBody> requestBodyMap = new HashMap<>();
        for (String key : fieldMap.keySet()) {
            requestBodyMap.put(key, toTextBody(fieldMap.get(key)));
        }

        addSessionKeyPart(requestBodyMap);

        List<MultipartBody.Part> fileList = new ArrayList<>();
        for (String key : fileMap.keySet()) {
            if (fileMap.get(key) != null && fileMap.get(key).exists()) {
                if (key.equals(fileFieldName)) {
                    fileList.add(MultipartBody.Part.createFormData(fileFieldName, fileMap.get(key).getName(), toFileBody(fileMap.get(key))));
                } else {
                    fileList.add(MultipartBody.Part.createFormData(key, fileMap.get(key).getName(), toFileBody(fileMap.get(key))));
                }
            }
        }

        PhotoBookAPI.this.postUploadRequest(dstUrl, requestBodyMap, fileList, callBack);
    }

    /**
     * A non-empty email is returned as given. An empty one is replaced by Account.getEmail() only
     * when Account.isRealEmail() is false, with null turning into empty; when it is true, empty is
     * returned.
     */
    private String getEmailOrEmpty(String email) {
        if (TextUtils.isEmpty(email) && !Account.isRealEmail()) {
            String accountEmail = Account.getEmail();
            return accountEmail ==null ? "" : accountEmail;
        } else if (!TextUtils.isEmpty(email)) {
            return email;
        }
        return "";
    }

    /**
     * Blocking upload of one photo on the long service. Text parts give the file name, cart, size
     * in bytes from file.length(), hash with hash type md5_4096, type identifier, and
     * UploadBy=retrofit. The file part's body is a ProgressRequestBody built with
     * progressListener, and the project tag follows the cart's product type.
     */
    public JSONObject localUpload(String picId, String picType, String cartId, String photoHash, long photoCreateTime, File file, ProgressRequestBody.ProgressListener progressListener) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlLocalUpload(), com.alnoro.freeprints.CartManager.getProductType(cartId));
        HashMap<String, RequestBody> requestBodyMap = new HashMap<>();
        requestBodyMap.put("fileName", toTextBody(picId));
        requestBodyMap.put("CartID", toTextBody(cartId));
        requestBodyMap.put("fileSize", toTextBody(String.valueOf(file.length())));
        requestBodyMap.put("hash", toTextBody(photoHash));
        requestBodyMap.put("hashType", toTextBody("md5_4096"));
        requestBodyMap.put("UniformTypeIdentifier", toTextBody(picType));
        requestBodyMap.put("UploadBy", toTextBody("retrofit"));

        try {
            // Z prints the numeric offset, +0000 in UTC; Locale.US keeps the digits ASCII whatever
            // the device locale is.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date photoCreateDate = new Date(photoCreateTime);
            requestBodyMap.put("photoCreateTime", toTextBody(simpleDateFormat.format(photoCreateDate)));
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        addSessionKeyPart(requestBodyMap);

        ProgressRequestBody progressRequestBody = new ProgressRequestBody(file, progressListener);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData(fileFieldName, file.getName(), progressRequestBody);


        Call<JSONObject> call = null;
        JSONObject jsonObject;
        try {
            call = longService.postRequestTypedFileUpload(dstUrl, requestBodyMap, filePart);
            if (call != null) {
                // A non-2xx reply or an unparsable body leaves jsonObject null, not the fallback.
                jsonObject = call.execute().body();
            } else {
                jsonObject = HttpHelper.handleJsonException();
            }
        } catch (Exception e) {
            // The report joins the install id and the exception text, for example
            // abc:\t(java.io.IOException: timeout).
            String errorStr = Preference.getInstallID() + ":" + "\t(" + e.toString() + ")";
            TrackerHelper.sendExceptionToFirebase(errorStr, false);
            jsonObject = HttpHelper.handleJsonException();
        }
        return jsonObject;
    }

    /**
     * The project tag comes from the product type of the CartID field when it is present, COMMON
     * otherwise. The session key is added into the caller's map, and the call blocks.
     */
    public JSONObject serverUpload(HashMap<String, String> fieldMap) {
        eFreeprints_ProductType productType = eFreeprints_ProductType.COMMON;
        if (!TextUtils.isEmpty(fieldMap.get("CartID"))) {
            productType = com.alnoro.freeprints.CartManager.getProductType(fieldMap.get("CartID"));
        }
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlServerUpload(), productType);
        addSessionKeyIfHave(fieldMap);
        return this.postRequestSync(dstUrl, fieldMap);
    }

    /**
     * Same as the overload above, but the request goes to url through postRequestSyncToUrl.
     */
    public JSONObject serverUpload(String url, HashMap<String, String> fieldMap) {
        eFreeprints_ProductType productType = eFreeprints_ProductType.COMMON;
        if (!TextUtils.isEmpty(fieldMap.get("CartID"))) {
            productType = com.alnoro.freeprints.CartManager.getProductType(fieldMap.get("CartID"));
        }
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlServerUpload(), productType);
        addSessionKeyIfHave(fieldMap);
        return this.postRequestSyncToUrl(url, dstUrl, fieldMap);
    }

    public void getOrderPreview(String orderId, String itemId, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlOrderPreview(), eFreeprints_ProductType.PB);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("orderID", orderId);
        fieldMap.put("bookID", itemId);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void updatePBPCUChoice(String addMore, final APICallBack apiCallBack) {
        // The project tag follows the current product type; choice_type carries addMore as given.
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlUpdatePBPCUChoice(), PAProductManager.getInstance().getFreeprintsProductType());
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("choice_type", addMore);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void noUpsellCheckout(String origOrder, APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlNoUpsell(), PAProductManager.getInstance().getFreeprintsProductType());
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("orig_order", origOrder);
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    public void checkoutUpsell(HashMap<String, String> fieldMap, HashMap<String, File> photoMap, APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlCheckoutUpsell(), PAProductManager.getInstance().getFreeprintsProductType());
        this.uploadWithSessionKey(Preference.urlCheckoutUpsell(), dstUrl, fieldMap, photoMap, callBack);
    }

    public void registerSocialToken(String socialType, String accountId, boolean nowGenerate, APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlRegisterSocialToken(), PAProductManager.eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("social_type", socialType);
        fieldMap.put("token", accountId);
        fieldMap.put("now_generate_book", nowGenerate ? "1" : "0");
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    /**
     * Skips both the country check and the standard query map. The reply is still parsed into a
     * JSONObject by the converter, and callBack goes straight to enqueue.
     */
    public void getContentFromUrl(String url, APICallBack callBack) {
        Call<JSONObject> call = shortService.getContentFromUrl(url);
        if (call != null) {
            call.enqueue(callBack);
        }
    }

    public void registerSnapfish(APICallBack getSurveyLinkApiCallBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlRegisterSnapfish(), PAProductManager.eFreeprints_ProductType.COMMON);
        // Here the session key goes into the query map, and the form is sent empty.
        PhotoBookAPI.addSessionKeyIfHave(dstUrl);
        this.postRequest(dstUrl, new HashMap<String, String>(), getSurveyLinkApiCallBack);
    }

    /**
     * The returned Observable sends nothing until it is subscribed. template_env is the lowercased
     * name of Preference.templateKind().
     */
    public Observable<JSONObject> layoutTemplate_RX(String libVersion, String dataVersion) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlGetLayoutTemplate(), eFreeprints_ProductType.PB);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("template_lib_ver", libVersion);
        fieldMap.put("template_env", Preference.templateKind().toString().toLowerCase());
        fieldMap.put("template_format", dataVersion);

        return this.postRequestRx(dstUrl, fieldMap);
    }

    /**
     * Asks the server's address service (SmartyStreets) about a US address; the reply's
     * "candidates" are the matching addresses, best first.
     */
    public void smartyStreetsValidate(final HashMap<String, String> fieldMap, final APICallBack apiCallBack) {
        // Adds the session key into the caller's fieldMap before sending it as the whole form.
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlSmartStreetValidate(), eFreeprints_ProductType.COMMON);
        addSessionKeyIfHave(fieldMap);

        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void writeSmartystreetsLog(final HashMap<String, String> fieldMap, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlWriteSmartystreetsLog(), eFreeprints_ProductType.COMMON);
        addSessionKeyIfHave(fieldMap);

        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * All market-collect events post to the same method and are told apart by the event field:
     * enter_screen here, track and change_cart_id below.
     */
    public void trackScreen(String screenId, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlMarketCollect(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("event", "enter_screen");
        fieldMap.put("screen_id", screenId);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void trackCustomEvent(String eventName, String eventOptionName, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlMarketCollect(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("event", eventName);
        if (!TextUtils.isEmpty(eventOptionName)) {
            fieldMap.put("option", eventOptionName);
        }

        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void trackMarketCollectScreen(String cartId, MarketCollectTracker.MarketCollectScreen screen, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlMarketCollect(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("event", "track");
        fieldMap.put("cart_id", cartId);
        fieldMap.put("screen_id", screen.getValue());
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * While signed out with REASON_FP_LOGOUT, the key saved under expired_sessionkey is sent as
     * the session key and then deleted; the event is dropped when none is saved. Otherwise the
     * current key, if any, is added.
     */
    public void trackMarketCollectScreen(String oldCartId, String cartId, MarketCollectTracker.CartChangeReason reason, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlMarketCollect(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        if (TextUtils.isEmpty(Account.getSessionKey()) && reason == MarketCollectTracker.CartChangeReason.REASON_FP_LOGOUT) {
            String sessionKey = PreferenceStore.instance().getString("expired_sessionkey", null);
            if (TextUtils.isEmpty(sessionKey)) {
                AppLogger.d("", "trackMarketCollectScreen Reason--->sessionKey is null!");
                return;
            }
            fieldMap.put(Preference.sessionKey, sessionKey);
            // Removing the saved key means a second event for the same logout finds nothing and is
            // not sent.
            PreferenceStore.instance().remove("expired_sessionkey");
        } else {
            addSessionKeyIfHave(fieldMap);
        }
        fieldMap.put("event", "change_cart_id");
        fieldMap.put("old_cart_id", oldCartId);
        fieldMap.put("cart_id", cartId);
        fieldMap.put("change_cart_reason", reason.getValue());

        // While signed out with REASON_SESSIONEXPIRED, the saved key goes out as old_sessionkey
        // and is removed. A missing key returns before postRequest, so nothing is sent even though
        // the fields are filled.
        if (TextUtils.isEmpty(Account.getSessionKey()) && reason == MarketCollectTracker.CartChangeReason.REASON_SESSIONEXPIRED) {
            String sessionKey = PreferenceStore.instance().getString("expired_sessionkey", null);
            if (TextUtils.isEmpty(sessionKey)) {
                AppLogger.d("", "trackMarketCollectScreen Reason--->sessionKey is null!");
                return;
            }
            fieldMap.put("old_sessionkey", sessionKey);
            PreferenceStore.instance().remove("expired_sessionkey");
        }
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void trackLiveChatScreen(MarketCollectTracker.LiveChatScreen liveChatScreen, eFreeprints_ProductType productType, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlLivechatTrack(), productType);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("screen", liveChatScreen.getValue());
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }


    /**
     * act_ret and fail_type are sent as decimal strings.
     */
    public void trackCreditCard(String cartId, int act_ret, int fail_type, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlTrackingInvalidCard(), PAProductManager.getInstance().getFreeprintsProductType());
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("cart_id", cartId);
        fieldMap.put("act_ret", String.valueOf(act_ret));
        fieldMap.put("fail_type", String.valueOf(fail_type));
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void trackingDeeplinkOpentime(String deeplink, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlTrackingDeeplinkOpentime(), PAProductManager.eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("deeplink_url", deeplink);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    /**
     * groupId goes into both the query map and the form.
     */
    public void isLiveChatAvailable(String groupId, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlLivechatGetGroupDetail(), eFreeprints_ProductType.COMMON);
        dstUrl.put("groupId", groupId);
        HashMap<String, String> fieldMap = new HashMap<>();
        fieldMap.put("groupId", groupId);
        addSessionKeyIfHave(fieldMap);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void updatePTCUChoice(String addMore, final APICallBack apiCallBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlUpdatePTPCUChoice(), PAProductManager.getInstance().getFreeprintsProductType());
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("choice_type", addMore);
        this.postRequest(dstUrl, fieldMap, apiCallBack);
    }

    public void getBtToken(final APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlGetBtToken(), PAProductManager.eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    /**
     * Looks for a cart id and a first item id in this order: in the isIN region, the free-prints
     * cart when it has items; then the current photo book; then the first photo book in
     * allPhotoBooks with photo items. Nothing is sent when no source yields both values.
     */
    public void collectCartId(final APICallBack callBack) {
        // Both start empty, so the emptiness checks below treat them as not found.
        String cartId = new String();
        String itemId = new String();
        if (RegionHelper.isIN()) {
            if (com.alnoro.freeprints.CartManager.getInstance().getFreePrintsCart() != null) {
                List<com.alnoro.freeprints.ShoppingCart.CartItem> fpbCartItems = com.alnoro.freeprints.ShoppingCart.getInstance().getItems();
                if (fpbCartItems != null && fpbCartItems.size() > 0) {
                    cartId = com.alnoro.freeprints.ShoppingCart.getInstance().getGuid();
                    itemId = fpbCartItems.get(0).getItemID();
                }
            }
        }

        if (TextUtils.isEmpty(cartId) || TextUtils.isEmpty(itemId)) {
            PhotoBook cutImageCart = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (cutImageCart != null) {
                ArrayList<CartItem> cartItems = (ArrayList<CartItem>) cutImageCart.getAllPhotoItems();
                if (cartItems != null && cartItems.size() > 0) {
                    cartId = cutImageCart.getUUID();
                    itemId = cartItems.get(0).getPhotoId();
                }
            }

            if (TextUtils.isEmpty(cartId) || TextUtils.isEmpty(itemId)) {
                if (PhotoBookManager.getInstance().allPhotoBooks() != null) {
                    for (PhotoBookManager.PhotoBookInfo bookInfo : PhotoBookManager.getInstance().allPhotoBooks()) {
                        PhotoBook cutImageCart1 = PhotoBookManager.getInstance().getPhotoBook(bookInfo.uuid);
                        if (cutImageCart1 != null) {
                            ArrayList<CartItem> cartItems = (ArrayList<CartItem>) cutImageCart1.getAllPhotoItems();
                            if (cartItems != null && cartItems.size() > 0) {
                                // The book's uuid is used as cart_id, as in the current-book
                                // branch above.
                                cartId = bookInfo.uuid;
                                itemId = cartItems.get(0).getPhotoId();
                                // Stops at the first book that has items; later books are not
                                // examined.
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (TextUtils.isEmpty(cartId) || TextUtils.isEmpty(itemId)) {
            return;
        }

        HashMap<String, String> fetchUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlCollectCartId(), PAProductManager.eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        PhotoBookAPI.addSessionKeyIfHave(fieldMap);
        fieldMap.put("cart_id", cartId);
        fieldMap.put("first_photo_id", itemId);
        this.postRequest(fetchUrl, fieldMap, callBack);
    }

    public void resendEmailVerification(String email, final APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlResendEmailVerification(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("email", email);
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    public void ccAvenuePaymentTracking(String transactionId, String log, final APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlCCAvenuePaymentTracking(), PAProductManager.getInstance().getFreeprintsProductType());

        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("attempt_id", transactionId);
        fieldMap.put("log", log);
        // ts is the current time in epoch milliseconds, as a decimal string.
        fieldMap.put("ts", "" + System.currentTimeMillis());
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    public void restoreDeviceId(String newId, String oldId, final APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlRestoreDeviceId(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("new_id", newId);
        fieldMap.put("old_id", oldId);
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    /**
     * This and the next two methods are blocking calls that pass OAuth tokens and parameters to
     * the server and return its JSON as postRequestSync does.
     */
    public JSONObject flickrObtainRequestTokenSync() {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlFlickrObtainRequestToken(), eFreeprints_ProductType.COMMON);

        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        return this.postRequestSync(dstUrl, fieldMap);
    }

    public JSONObject flickrObtainAccessTokenSync(String oauthToken, String oauthTokenSecret, String oauthVerifier) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlFlickrObtainAccessToken(), eFreeprints_ProductType.COMMON);

        HashMap<String, String> fieldMap = new HashMap<>();
        fieldMap.put("oauth_token", oauthToken);
        fieldMap.put("oauth_token_secret", oauthTokenSecret);
        fieldMap.put("oauth_verifier", oauthVerifier);
        addSessionKeyIfHave(fieldMap);
        return this.postRequestSync(dstUrl, fieldMap);
    }

    public JSONObject flickrCallAPI(String method, String oauthToken, String oauthTokenSecret, String params) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlFlickrCallAPI(), eFreeprints_ProductType.COMMON);

        HashMap<String, String> fieldMap = new HashMap<>();
        fieldMap.put("method", method);
        fieldMap.put("oauth_token", oauthToken);
        fieldMap.put("oauth_token_secret", oauthTokenSecret);
        fieldMap.put("params", params);
        addSessionKeyIfHave(fieldMap);
        return this.postRequestSync(dstUrl, fieldMap);
    }

    /**
     * deeplink and deeplink_source are sent only when non-empty; the event name alone always goes
     * out.
     */
    public void trackDeeplinkDetected(String deeplink, String deeplinkSource, APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlMarketCollect(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("event", "deeplink_detected");
        if (!TextUtils.isEmpty(deeplink)) {
            fieldMap.put("deeplink", deeplink);
        }
        if (!TextUtils.isEmpty(deeplinkSource) ) {
            fieldMap.put("deeplink_source", deeplinkSource);
        }
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    public void trackPoBlockedByDeeplink(String deeplink, String poUrl, APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlMarketCollect(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("event", "po_blocked_by_deeplink");
        if (!TextUtils.isEmpty(deeplink)) {
            fieldMap.put("deeplink", deeplink);
        }
        if (!TextUtils.isEmpty(poUrl) ) {
            fieldMap.put("po_url", poUrl);
        }
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    public void trackNormalPoDisplayed(String code, String url, APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlMarketCollect(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("event", "normal_po_displayed");
        if (!TextUtils.isEmpty(code)) {
            fieldMap.put("po_code", code);
        }
        if (!TextUtils.isEmpty(url)) {
            fieldMap.put("po_url", url);
        }

        this.postRequest(dstUrl, fieldMap, callBack);
    }

    public void trackDeeplinkUrlDisplayed(String deeplink, String parsedDeeplinkUrl, APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlMarketCollect(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        fieldMap.put("event", "deeplink_url_displayed");
        if (!TextUtils.isEmpty(deeplink)) {
            fieldMap.put("deeplink", deeplink);
        }
        if (!TextUtils.isEmpty(parsedDeeplinkUrl)) {
            fieldMap.put("parsed_deeplink_url", parsedDeeplinkUrl);
        }
        this.postRequest(dstUrl, fieldMap, callBack);
    }



    /**
     * Calls the short service directly, so unlike postRequest it still sends when CountryManager
     * has no current country.
     */
    public void getCountryFromServer(final APICallBack callBack) {
        HashMap<String, String> dstUrl = getMethodNameQueryMap(Preference.urlGetCountryFromServer(), eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        try {
            Call<JSONObject> call = shortService.postRequest(dstUrl, fieldMap);
            if (call != null) {
                if (callBack == null) {
                    call.enqueue(new APICallBack() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {

                        }

                        @Override
                        public void onFailed(JSONObject jsonObject) {

                        }
                    });
                } else {
                    call.enqueue(callBack);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void siteGetProducts(final APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlSiteGetProducts(), PAProductManager.eFreeprints_ProductType.COMMON);
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        postRequest(dstUrl, fieldMap, callBack);
    }

    public void getPostUpsells(String origOrder, final APICallBack callBack) {
        HashMap<String, String> dstUrl = PhotoBookAPI.getMethodNameQueryMap(Preference.urlGetPostupsell(), PAProductManager.getInstance().getFreeprintsProductType());
        HashMap<String, String> fieldMap = new HashMap<>();
        addSessionKeyIfHave(fieldMap);
        // A null or empty origOrder is sent as an empty string.
        fieldMap.put("orig_order", TextUtils.isEmpty(origOrder) ? "" : origOrder);
        this.postRequest(dstUrl, fieldMap, callBack);
    }

    /**
     * Turns Retrofit's two outcomes into onSuccess and onFailed. onSuccess receives bodies whose
     * result flag is true. Server JSON with a false or missing flag reaches onFailed as it is.
     * Non-2xx statuses, null bodies, transport failures and exceptions reach onFailed as the
     * HttpHelper fallback JSON.
     */
    public static abstract class APICallBack implements Callback<JSONObject> {
        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            if (!response.isSuccessful()) {
                handleError();
            } else {
                try {
                    JSONObject json = response.body();
                    if (json == null) {
                        handleError();
                    } else if (json.optBoolean(HttpHelper.kResponseResult)) {
                        onSuccess(json);
                    } else {

                        // optInt gives 0 when error is absent. On a matching code, a local
                        // broadcast goes out first, with the reply's email when present, and
                        // onFailed still follows.
                        if (json.optInt("error") == ServerResponseErrorCode.ERROR_SESSIONKEY_INVALID) { // 无效的sessionKey
                            Intent intent = new Intent(HttpHelper.kActionSessionKeyExpired);
                            if (!json.isNull("email")) {
                                intent.putExtra("email", json.optString("email"));
                            }
                            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                        }
                        onFailed(json);
                    }
                } catch (Exception e) {
                    handleError();
                }
            }
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            handleError();

        }

        /**
         * Gives subclasses a JSONObject even when no server reply exists, so onFailed never
         * receives null from this class.
         */
        private void handleError() {
            onFailed(HttpHelper.handleJsonException());
        }

        /**
         * Receives a non-null body whose result flag is true.
         */
        public abstract void onSuccess(JSONObject json);

        /**
         * Receives either the server's reply or the HttpHelper fallback JSON.
         */
        public abstract void onFailed(JSONObject json);

    }
}
