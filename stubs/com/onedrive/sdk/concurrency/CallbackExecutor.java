// Stand-in for the OneDrive SDK's executors: work runs on a background thread, and its callback on the
// main thread.
package com.onedrive.sdk.concurrency;

import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.core.ClientException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class CallbackExecutor {
    private final ExecutorService background = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable work) {
            Thread thread = new Thread(work, "OneDrive");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <Result> void execute(final Callable<Result> work, final ICallback<Result> callback) {
        background.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Result result = work.call();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(result);
                        }
                    });
                } catch (final Exception e) {
                    final ClientException exception = e instanceof ClientException
                            ? (ClientException) e : new ClientException(e.getMessage(), e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.failure(exception);
                        }
                    });
                }
            }
        });
    }
}
