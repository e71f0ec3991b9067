/*
 * Turns each connectivity broadcast into an Observer notification. getObservable lazily creates
 * one static ConnectionObservable shared by all receiver instances, and onReceive tells it the
 * connection changed.
 */
package com.zalrolix.wrenda.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Observable;

public class NetConnectionChangedReceiver extends BroadcastReceiver {
    // Shared observable; every connectivity broadcast notifies its observers
    private static ConnectionObservable observable;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Broadcasts that arrive before anyone calls getObservable are dropped.
            if (observable != null) {
                observable.connectionChanged();
            }
        } catch (Exception e) {
            PhotobookLogger.error(e.toString());
        }
    }

    public ConnectionObservable getObservable() {
        if (observable == null) {
            observable = new ConnectionObservable();
        }
        return observable;
    }

    public class ConnectionObservable extends Observable {
        public void connectionChanged() {
            try {
                // Observable only notifies its observers when marked changed, so setChanged must
                // come first.
                setChanged();
                notifyObservers();
            } catch (Exception e) {
                PhotobookLogger.error(e.toString());
            }
        }
    }
}
