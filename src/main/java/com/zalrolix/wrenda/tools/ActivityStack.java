/*
 * Keeps a process-wide stack of weak references to activities behind a lazily created singleton;
 * each add pushes one entry and logs the new size.
 */
package com.zalrolix.wrenda.tools;

import android.support.v7.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.Stack;

public class ActivityStack {
    private static ActivityStack instance;
    /**
     * Weak references let an activity be garbage-collected even while it is listed here, so
     * entries may later hold null.
     */
    private static Stack<WeakReference<AppCompatActivity>> activities = new Stack<>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void addActivity(AppCompatActivity activity) {
        if (activities == null) {
            activities = new Stack<>();
        }
        activities.add(new WeakReference<>(activity));

        if (activities != null) {
            AppLogger.debug(getClass().getSimpleName(), "activity stack size " + activities.size());
        }
    }
}
