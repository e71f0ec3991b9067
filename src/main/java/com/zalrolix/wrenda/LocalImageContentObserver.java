package com.zalrolix.wrenda;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the device's images and tells LocalImageManager's handler (message 1) when they change.
 */
public class LocalImageContentObserver extends ContentObserver {
    static final int MSG_LOCAL_IMAGE_UPDATED = 1;

    private final Handler handler;

    public LocalImageContentObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        handler.sendEmptyMessage(MSG_LOCAL_IMAGE_UPDATED);
    }
}
