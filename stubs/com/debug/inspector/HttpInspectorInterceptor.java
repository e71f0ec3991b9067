// Stand-in for a debug HTTP inspector (an OkHttp interceptor that records the app's HTTP traffic for
// looking at during development): it passes every call on unchanged and logs its method, URL, status
// code and duration.
package com.debug.inspector;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpInspectorInterceptor implements Interceptor {
    private static final String TAG = "HttpInspector";

    public HttpInspectorInterceptor(Context context) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        long startNanos = System.nanoTime();
        try {
            Response response = chain.proceed(request);
            Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code() + " in "
                    + (System.nanoTime() - startNanos) / 1000000 + " ms");
            return response;
        } catch (IOException e) {
            Log.d(TAG, request.method() + " " + request.url() + " failed: " + e);
            throw e;
        }
    }
}
