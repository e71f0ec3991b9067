package com.zalrolix.wrenda.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;

/**
 * Forwards a layout-deleted broadcast to the single listener passed to the constructor.
 */
public class LayoutDeleteReceiver extends BroadcastReceiver {
    private PhotoBook.OnPageLayoutDeletedListener observer = null;

    /**
     * When you create your LayoutDeleteReceiver, pass this in so that the listener of the onLayoutDeleted event can be notified
     */
    public LayoutDeleteReceiver(PhotoBook.OnPageLayoutDeletedListener observer) {
        this.observer = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from the manager call is printed and swallowed, so a failure never escapes
        // onReceive.
        try {
            // With no listener, the broadcast is only logged and dropped.
            if (observer == null) {
                AppLogger.debug("LayoutDeleteReceiver", "onReceive: layout deleted, no observer found");
                return;
            }

            // Notify the observer that the layout was deleted
            PhotoBookManager.haveDeletedLayout(observer, (observer instanceof WDDesignPhotoBookActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
