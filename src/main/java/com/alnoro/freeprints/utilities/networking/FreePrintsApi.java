/*
 * Sends form-encoded POST requests to the app's server through Retrofit and OkHttp, and turns the
 * JSON replies into success or failure callbacks. One instance, built when the class loads,
 * creates two services from the same interface: one with 30-second timeouts for queued calls whose
 * callbacks run on the main thread, and one with 600-second timeouts for blocking calls. Each
 * endpoint method builds two maps and passes them to sendAsync or sendSync. The query map holds
 * device, app, language, version, screen and method name. The form map holds the session key, when
 * there is one, plus that endpoint's fields. JsonConverterFactory parses bodies into JSONObject.
 * ApiCallback picks onSuccess or onFailed, and broadcasts when the server reports an invalid
 * session key.
 */
package com.alnoro.freeprints.utilities.networking;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alnoro.freeprints.ShoppingCart;
import com.alnoro.freeprints.workflow.pages.home.CartManager;
import com.zalrolix.wrenda.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.info.ServerResponseErrorCode;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.PhotobookLogger;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FreePrintsApi {
    /**
     * The constructor reads the application instance and the server URL, so both must be ready the
     * first time this class is touched.
     */
    private static FreePrintsApi instance = new FreePrintsApi();
    private IFreePrintsService asyncService;
    private IFreePrintsService syncService;

    private static String fileDataKey = "Filedata";

    /**
     * No lazy set-up or locking is needed, because the instance is built during class
     * initialisation, which the JVM runs once.
     */
    public static FreePrintsApi getsInstance() {
        return instance;
    }

    private FreePrintsApi(){
        // Adds a User-Agent of "FREEPRINT Android/" plus the version name to every request on both
        // clients. Application interceptors run before OkHttp's own, so OkHttp leaves this value
        // in place.
        final Interceptor headInterceptor = new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                Request originalRequest = chain.request();
                return chain.proceed(originalRequest.newBuilder().addHeader("User-Agent", "FREEPRINT Android/" + HttpHelper.getVersionName()).build());
            }
        };

        // Client for queued calls: connect, read and write each time out after 30 seconds.
        OkHttpClient.Builder asyncClientBuilder = new OkHttpClient.Builder()
                .addInterceptor(headInterceptor).addInterceptor(new com.debug.inspector.HttpInspectorInterceptor(PurpleRainApp.getLastInstance()))
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS);
        // Client for blocking calls: each timeout is 600 seconds, ten minutes per phase, so a slow
        // sendSync can hold its thread that long.
        OkHttpClient.Builder syncClientBuilder=new OkHttpClient.Builder()
                .addInterceptor(headInterceptor).addInterceptor(new com.debug.inspector.HttpInspectorInterceptor(PurpleRainApp.getLastInstance()))
                .connectTimeout(600L, TimeUnit.SECONDS)
                .readTimeout(600L, TimeUnit.SECONDS)
                .writeTimeout(600L, TimeUnit.SECONDS);

        // The TLS patch is applied to the builder before build(), because a built client keeps the
        // settings it had at that moment.
        OkHttpClient asyncClient= FreePrintsApi.enableTls12OnPreLollipop(asyncClientBuilder).build();
        OkHttpClient syncClient= FreePrintsApi.enableTls12OnPreLollipop(syncClientBuilder).build();

        // Each client gets its own Retrofit instance, with the same base URL, converter and
        // main-thread callback executor.
        asyncService = createService(asyncClient);
        syncService = createService(syncClient);


    }

    // TLS 1.2 is supported but not enabled by default on API 16-20
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        // Runs only for API 16 through 20. For example, SDK 19 gets the patched factory and specs,
        // while SDK 21 or SDK 15 gets the builder back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < 21) {
            try {
                // Passing null to init means the platform's default key managers, trust managers
                // and random source are used.
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                // On any failure the error is logged and the builder is returned without the
                // patch, so the client still builds with the platform's TLS defaults.
                exc.printStackTrace();
                AppLogger.errorWithThrowable("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return client;
    }

    /**
     * Wraps another SSL socket factory. Each socket it creates has TLSv1.2 as its only enabled
     * protocol, while cipher suite queries go straight to the wrapped factory.
     */
    public static class Tls12SocketFactory extends SSLSocketFactory {
        private static final String[] TLS_PROTOCOLS = new String[] {"TLSv1.2"};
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

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTls12(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls12(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls12(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * setEnabledProtocols replaces the whole protocol list, so older TLS versions are off on
         * these sockets. Sockets that are not SSL pass through untouched.
         */
        private Socket enableTls12(Socket socket) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
            }
            return socket;
        }
    }


    private IFreePrintsService createService(OkHttpClient client) {

        // Callbacks run on the main thread, as PhotoBookAPI's do: their listeners show toasts and pages.
        Retrofit retrofit = new Retrofit.Builder()
                .callbackExecutor(new Executor() {
                    // The handler is bound to the main looper once and shared by every callback
                    // this Retrofit instance delivers.
                    private final Handler mainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        // post queues the callback, so it runs later on the main thread even when
                        // the call was started from the main thread.
                        mainHandler.post(command);
                    }
                })
                .addConverterFactory(new JsonConverterFactory())
                .client(client)
                .baseUrl(Preference.urlServer(true)).build();
        return retrofit.create(IFreePrintsService.class);
    }

    /**
     * Returns a new map on each call. _screen holds the simple class name of the last live
     * activity, or the literal text "null" when there is none.
     */
    private static HashMap<String, String> buildCommonParams() {
        HashMap<String, String> result = new HashMap<>();

        result.put("_device", Preference.getInstallID());
        result.put("_app", Preference.getClientID());
        result.put("_language", RegionHelper.getLocaleString());
        result.put("_full_version", Preference.getVersionCode());
        Activity lastAliveActivity = FBYActivity.getLastPossibleActivity();
        if (lastAliveActivity != null) {
            result.put("_screen", lastAliveActivity.getClass().getSimpleName());
        }
        else {
            result.put("_screen", "null");
        }

        return result;
    }
    /**
     * An empty or null method name returns an empty map, so the request then carries no common
     * query parameters at all. "project" is added only in the IN region and only for FP or PB. For
     * example, IN with FP adds project=fp, while COMMON or any other region adds nothing.
     */
    public static HashMap<String, String> getMethodNameQueryMap(String methodName, PAProductManager.eFreeprints_ProductType productType) {
        if (TextUtils.isEmpty(methodName)) {
            return new HashMap<>();
        }

        HashMap<String, String> result = buildCommonParams();

        result.put("_method", methodName);

        if (RegionHelper.isIN()) {
            if (productType == PAProductManager.eFreeprints_ProductType.FP) {
                result.put("project", "fp");
            }
            else if (productType == PAProductManager.eFreeprints_ProductType.PB) {
                result.put("project", "pb");
            }
        }

        return result;
    }

    /**
     * Writes the session key, under Preference.sessionKey, into the caller's map when the account
     * has a non-empty key. Callers pass the map they will send and rely on this change being made
     * in place.
     */
    public static void addSessionKeyIfHave(HashMap<String, String> map) {
        if(!TextUtils.isEmpty(Account.getSessionKey())) {
            if (map == null) {
                map = new HashMap<String, String>();
            }

            map.put(Preference.sessionKey, Account.getSessionKey());
        }
    }

    /**
     * onSuccess runs only for an HTTP success whose body parses and whose result flag is true.
     * Every other outcome ends in onFailed. That includes a failed status, a body that is not
     * JSON, a network error, and a false or missing flag. onFailed receives either the server's
     * JSON or the fallback object from HttpHelper.
     */
    abstract public static class ApiCallback implements Callback<JSONObject> {
        public abstract void onSuccess(JSONObject json);
        public abstract void onFailed(JSONObject json);

        @Override
        public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
            boolean bSuccess = false;

            if (response.isSuccessful()) {
                try {
                    JSONObject json = response.body();
                    // The body is null when the converter could not parse it, or when Retrofit
                    // skips conversion, as for 204 or 205 replies. That is reported as a generic
                    // error.
                    if (json == null) {
                        handleError();
                        return;
                    }
                    // optBoolean gives false when the key is missing or not a boolean, so a reply
                    // without the flag counts as a failure.
                    if (json.optBoolean(HttpHelper.kResponseResult)) {
                        bSuccess = true;
                        try {
                            // Exceptions from onSuccess are caught here. Otherwise the outer catch
                            // would also call onFailed after a success.
                            onSuccess(json);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    if (!bSuccess) {
                        // optInt gives 0 for a missing code, so only an explicit session-invalid
                        // code triggers the broadcast.
                        if (json.optInt("error") == ServerResponseErrorCode.ERROR_SESSIONKEY_INVALID) {
                            // session expired
                            Intent intent = new Intent(HttpHelper.kActionSessionKeyExpired);
                            // isNull is true for a missing key as well as a JSON null, so the
                            // email extra is added only when a real value is present.
                            if (!json.isNull("email")) {
                                String email = json.optString("email");
                                intent.putExtra("email", email);
                            }
                            // LocalBroadcastManager delivers asynchronously on the main thread, so
                            // receivers run after this method, and after onFailed, return.
                            LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
                        }

                        onFailed(json);
                    }
                } catch (Exception e) {
                    // Covers failures in JSON handling and in the broadcast. An exception thrown
                    // by onFailed above also lands here and leads to a second onFailed call with
                    // the fallback JSON.
                    handleError();
                }

            } else {
                // Any non-2xx status ends here. The error body is not read.
                handleError();
                return;
            }
        }

        /**
         * Listeners always get a JSONObject, built by HttpHelper, instead of null or an exception.
         */
        private void handleError() {
            JSONObject json = HttpHelper.handleJsonException();

            onFailed(json);
        }

        @Override
        public void onFailure(Call<JSONObject> call, Throwable t) {
            // Network errors, timeouts, cancellation and exceptions thrown while converting the
            // body all arrive here.
            handleError();
        }
    }

    /**
     * Supplies the same JSON converter for every response type requested. Request fields use
     * Retrofit's built-in string handling.
     */
    public static class JsonConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, JSONObject> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            return new Converter<ResponseBody, JSONObject>() {
                @Override
                public JSONObject convert(ResponseBody value) throws IOException {
                    JSONObject result;

                    // string() reads the whole body into memory and closes it, so the body cannot
                    // be read a second time.
                    String rawContent = value.string();

                    try {
                        result = new JSONObject(rawContent);
                    } catch (JSONException e) {
                        PhotobookLogger.error(e.getLocalizedMessage());
                        result = null;
                    }

                    return result;
                }
            };
        }
    }

    /**
     * Queues the call on the 30-second client, and the result comes back on the main thread.
     * Anything thrown while creating or queuing the call is printed and dropped, and then the
     * callback is never called.
     */
    private void sendAsync(HashMap<String, String> commonParms, HashMap<String, String> parms, ApiCallback callback) {
        try {
            Call<JSONObject> call = asyncService.postRequest(commonParms, parms);
            if (call != null) {
                // Retrofit will not queue a call with a null callback, so a callback that does
                // nothing stands in.
                if (callback == null) {
                    callback = new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {

                        }

                        @Override
                        public void onFailed(JSONObject json) {

                        }
                    };
                }
                call.enqueue(callback);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread for up to 600 seconds per phase, so it must not run on the main
     * thread, where Android throws on network access. The result is null for a non-2xx reply or a
     * body that will not parse. An IOException yields HttpHelper's fallback JSON. Other exceptions
     * reach the caller.
     */
    private JSONObject sendSync(HashMap<String, String> commonParms, HashMap<String, String> parms) {
        JSONObject json = null;
        try {
            Call<JSONObject> call = syncService.postRequestSync(commonParms, parms);

            if (call != null) {
                Response<JSONObject> response = call.execute();
                json = response.body();
            }
        } catch (IOException e) {
            PhotobookLogger.error(e.getLocalizedMessage());
            json = HttpHelper.handleJsonException();
        }

        return json;
    }

    public void urlCartStartOver(String cartId, ApiCallback callback) {
        String methodName =  Preference.urlCartStartOver();
        // The product type comes from the current PAProductManager state, so the "project" tag
        // follows whichever product is active.
        HashMap<String, String> commonParams = getMethodNameQueryMap(methodName, PAProductManager.getInstance().getFreeprintsProductType());

        HashMap<String, String> parms = new HashMap<>();
        FreePrintsApi.addSessionKeyIfHave(parms);
        parms.put("cart_id", cartId);

        sendAsync(commonParams, parms, callback);
    }

    public void customerTypeInviteAndEarn(String abtestGroup, ApiCallback callback) {
        String methodName =  Preference.urlCustomerTypeInviteAndEarn();
        HashMap<String, String> commonParams = getMethodNameQueryMap(methodName, PAProductManager.eFreeprints_ProductType.FP);

        HashMap<String, String> parms = new HashMap<>();
        // The test-group field is sent only when it is non-empty.
        if(!TextUtils.isEmpty(abtestGroup)) {
            parms.put("ab_test_ui_group", abtestGroup);
        }

        FreePrintsApi.addSessionKeyIfHave(parms);

        sendAsync(commonParams, parms, callback);
    }

    /**
     * Blocking call on the long-timeout client. include_album is fixed at "0", and from and limit
     * are sent as given.
     */
    public JSONObject getAlbumInfo(String albumID, String from, String limit) {

        String methodName =  Preference.urlGetAlbumInfo();
        HashMap<String, String> commonParams = getMethodNameQueryMap(methodName, PAProductManager.eFreeprints_ProductType.COMMON);

        HashMap<String, String> parms = new HashMap<>();
        FreePrintsApi.addSessionKeyIfHave(parms);
        parms.put("album_id", albumID);
        parms.put("include_album", "0");
        parms.put("from", from);
        parms.put("limit", limit);

        return sendSync(commonParams, parms);
    }

    public void checkOrder(String cartId, ApiCallback callback) {
        String methodName =  Preference.urlCheckOrder();
        // The product type comes from the last cart type, not from the current product setting.
        HashMap<String, String> commonParams = getMethodNameQueryMap(methodName, CartManager.getLastCartType());

        HashMap<String, String> parms = new HashMap<>();
        FreePrintsApi.addSessionKeyIfHave(parms);
        parms.put("cart_id", cartId);

        sendAsync(commonParams, parms, callback);
    }

    public void reorderInfo(String orderID, ApiCallback callback) {
        String methodName = Preference.urlReorder();
        HashMap<String, String> commonParams
                = getMethodNameQueryMap(methodName, PAProductManager.eFreeprints_ProductType.FP);

        HashMap<String, String> parms = new HashMap<>();
        FreePrintsApi.addSessionKeyIfHave(parms);
        parms.put("orderID", orderID);
        // Sends the cart format version so the server can answer in a form this client
        // understands.
        parms.put("cartVersion", ShoppingCart.formatVersion);

        sendAsync(commonParams, parms, callback);
    }

    public void trackAddressVerificationAB(String ab, String updateOrVerify, String cartId, ApiCallback callback) {
        String methodName = Preference.urlTrackAddressVerificationAB();
        HashMap<String, String> commonParams = getMethodNameQueryMap(methodName, PAProductManager.eFreeprints_ProductType.COMMON);

        HashMap<String, String> params = new HashMap<>();
        FreePrintsApi.addSessionKeyIfHave(params);
        params.put("ab", ab);
        params.put("update_or_verify", updateOrVerify);
        params.put("cart_id", cartId);

        sendAsync(commonParams, params, callback);
    }

    public void getPriceTable(String promoOverlay, String promoDeeplink, ApiCallback callback) {
        String methodName = Preference.urlGetPriceTable();
        HashMap<String, String> commonParams
                = getMethodNameQueryMap(methodName, PAProductManager.eFreeprints_ProductType.COMMON);

        HashMap<String, String> parms = new HashMap<>();
        FreePrintsApi.addSessionKeyIfHave(parms);

        // Each promo field is sent only when it is non-empty, so an empty value sends no key at
        // all.
        if (!TextUtils.isEmpty(promoOverlay))
            parms.put("promo_overlay", promoOverlay);

        if (!TextUtils.isEmpty(promoDeeplink))
            parms.put("promo_deeplink", promoDeeplink);

        sendAsync(commonParams, parms, callback);
    }

    public void cancelCCAvenuePayment(String paymentID, ApiCallback callback) {
        String methodName =  Preference.urlCancelPayment();
        HashMap<String, String> commonParams = getMethodNameQueryMap(methodName, PAProductManager.getInstance().getFreeprintsProductType());

        HashMap<String, String> parms = new HashMap<>();
        FreePrintsApi.addSessionKeyIfHave(parms);
        // Unlike other endpoints here, this one sends the payment ID under attempt_payment_id.
        parms.put("attempt_payment_id", paymentID);


        sendAsync(commonParams, parms, callback);
    }


}
