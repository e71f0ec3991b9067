// Stand-in for the Facebook SDK's app invite dialog. Facebook is not reachable here, so no invite can
// be sent: showing the dialog reports that the user cancelled, through the registered callback.
package com.facebook.share.widget;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    private FacebookCallback<Result> callback;

    public static final class Result {
    }

    public AppInviteDialog(Fragment fragment) {
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(AppInviteContent content) {
        final FacebookCallback<Result> inviteCallback = callback;
        if (inviteCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    inviteCallback.onCancel();
                }
            });
        }
    }
}
