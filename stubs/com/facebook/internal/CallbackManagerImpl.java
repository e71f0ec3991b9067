// Stand-in for the Facebook SDK's CallbackManager implementation: keeps one handler per request code.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    private final Map<Integer, Callback> callbacks = new HashMap<>();

    /**
     * Handles the activity result for one request code.
     */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    /**
     * The request codes of the SDK's screens. They stay below 0x10000, so a support Fragment can
     * start them too.
     */
    public enum RequestCodeOffset {
        Login,
        Share,
        AppInvite;

        private static final int BASE_REQUEST_CODE = 0xface;

        public int toRequestCode() {
            return BASE_REQUEST_CODE + ordinal();
        }
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
