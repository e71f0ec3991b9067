/*
 * Routes some WebView requests through an OkHttp client instead of the system loader.
 * shouldInterceptRequest asks useSystemLoader whether to pass the URL on. If not, fetchWithOkHttp
 * performs a GET with a client built once per instance, with a custom User-Agent, 30-second
 * timeouts and TLS setup from PhotoBookAPI. It wraps the response for the WebView and falls back
 * to the system loader on any failure.
 */
package com.zalrolix.wrenda.tools;

import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Add TLS 1.2 compatibility to webviews intended to load HTTPS urls on pre-lollipop devices
 */
public class TLSCompatibleWebViewClient extends WebViewClient {

    private final Interceptor userAgentInterceptor = new Interceptor() {
        @Override public Response intercept(final Interceptor.Chain chain) throws IOException {
            Request originalRequest = chain.request();

            // The header is added to the request rather than replacing it, giving for example
            // "FPPB Android/" followed by the app's version name.
            Request newRequest = originalRequest.newBuilder().addHeader("User-Agent","FPPB Android/" + HttpHelper.getVersionName()).build();
            return chain.proceed(newRequest);
        }
    };
    private final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().addInterceptor(userAgentInterceptor)
        .addInterceptor(new com.debug.inspector.HttpInspectorInterceptor(PurpleRainApp.getLastInstance()))
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS);
    /**
     * enableTls12OnPreLollipop receives the already configured builder, so the interceptors and
     * timeouts set above carry into the built client.
     */
    private final OkHttpClient httpClient = PhotoBookAPI.enableTls12OnPreLollipop(clientBuilder).build();

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        if (useSystemLoader(url)) {
            return super.shouldInterceptRequest(view, url);
        }
        else {
            return fetchWithOkHttp(view, url);
        }
    }

    private static boolean useSystemLoader(final String url) {
        // This returns true on Lollipop and later, for non-https URLs, or for https URLs outside
        // Preference.urlServer(true) that contain none of the listed substrings. So OkHttp handles
        // only pre-Lollipop https requests to the app server or to URLs containing those
        // substrings.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ||
                !url.startsWith("https:") ||
                (url.startsWith("https") && !url.startsWith(Preference.urlServer(true)) &&
                !url.contains("examplecorp") && !url.contains("exampleapp") && !url.contains("examplegifts") && !url.contains("ExampleBrand"));
    }

    private WebResourceResponse fetchWithOkHttp(final WebView view, final String url) {
        final Request httpGet = new Request.Builder().url(url).build();
        try {
            final Response httpResponse = FirebasePerfOkHttpClient.execute(httpClient.newCall(httpGet));
            // A non-success status closes the response to free the connection, then lets the
            // WebView load the URL itself.
            if (!httpResponse.isSuccessful()) {
                httpResponse.close();
                return super.shouldInterceptRequest(view, url);
            }
            // Reported with the response's Content-Type, defaulting to UTF-8 HTML; the WebView
            // reads the body stream.
            final MediaType contentType = httpResponse.body().contentType();
            final Charset charset = contentType != null ? contentType.charset() : null;
            // The response is left open because its body stream is handed over to the WebView.
            return new WebResourceResponse(
                    contentType != null ? contentType.type() + "/" + contentType.subtype() : "text/html",
                    charset != null ? charset.name() : "utf-8",
                    httpResponse.body().byteStream());
        }
        catch (final Exception e) {
            e.printStackTrace();
            // Network or parsing errors also fall back to the system loader, so the page still
            // attempts a normal load.
            return super.shouldInterceptRequest(view, url);
        }
    }
}
