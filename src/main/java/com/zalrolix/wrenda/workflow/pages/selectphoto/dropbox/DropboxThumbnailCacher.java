package com.zalrolix.wrenda.workflow.pages.selectphoto.dropbox;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the lookups that make Dropbox photos displayable (the links of their images), one at a
 * time in the background. Each task is keyed by its photo's "dropboxthumbnail:" uri, so that a
 * task can be dropped while it waits, and ShutDown drops every waiting task, e.g. when the user
 * leaves the Dropbox folder.
 */
public class DropboxThumbnailCacher {
    public static final String SCHEME = "dropboxthumbnail:";

    private static DropboxThumbnailCacher sController;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, Future<?>> tasks = new HashMap<>();

    public static synchronized DropboxThumbnailCacher sharedController() {
        if (sController == null) {
            sController = new DropboxThumbnailCacher();
        }
        return sController;
    }

    public synchronized void AddTask(final String uri, final Runnable work) {
        RemoveTask(uri);
        final Future<?>[] self = new Future<?>[1];
        tasks.put(uri, self[0] = executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } finally {
                    synchronized (DropboxThumbnailCacher.this) {
                        if (tasks.get(uri) == self[0]) {
                            tasks.remove(uri);
                        }
                    }
                }
            }
        }));
    }

    /**
     * A task that is already running finishes.
     */
    public synchronized void RemoveTask(String uri) {
        Future<?> task = tasks.remove(uri);
        if (task != null) {
            task.cancel(false);
        }
    }

    public synchronized void ShutDown() {
        Iterator<Future<?>> iterator = tasks.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().cancel(false);
            iterator.remove();
        }
    }
}
