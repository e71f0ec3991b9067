/*
 * Downloads thumbnails for queued photos on one background AsyncTask at a time and hands each
 * bitmap to the receiver on the UI thread. push puts the given photos at the front of the queue
 * and starts a worker when none is running. The worker takes photos from the front until the queue
 * is empty and then clears processor. The queue and processor are only read and changed while
 * holding lock and then tasks, in that order. So each pushed photo is either taken by the running
 * worker or starts a new one.
 */
package com.zalrolix.wrenda.workflow.pages.selectphoto.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.HttpHelper;

import java.io.File;
import java.util.ArrayList;

public class RemoteThumbGen
{
    /**
     * Gets every result; a Photo whose exact class is Album goes to gotCover and any other photo
     * goes to gotThumb.
     */
    private IGalleryReceiver receiver;
    private ArrayList<Photo> tasks;
    private Object lock;
    private AsyncTask<Void, Object, Void> processor;

    public RemoteThumbGen(IGalleryReceiver receiver)
    {
        this.receiver = receiver;
        tasks = new ArrayList<Photo>();
        lock = new Object();
        processor = null;
    }

    public void push(ArrayList<Photo> photos)
    {
        synchronized (tasks)
        {
            // Removing first and then adding at index 0 moves photos that are already queued to
            // the front, as decided by Photo.equals, instead of queuing them twice.
            tasks.removeAll(photos);
            tasks.addAll(0, photos);
        }
        synchronized (lock)
        {
            // A non-null processor means a worker will still see the queue before it stops, so no
            // second task is started.
            if (processor == null)
            {
                processor = new AsyncTask<Void, Object, Void>()
                {
                    private Bitmap getThumb(Photo photo)
                    {
                        // The cache file is named by the hash of the photo path plus the URL's
                        // extension. For example, ".../a.jpg" becomes "<cache>/<hash>.jpg". A
                        // URL whose last path segment has no '.' gives no extension.
                        String filehash = HashUtils.getStringHash(photo.path);
                        String url = photo.thumbPath;
                        int dot = url.lastIndexOf('.');
                        String ext = dot > url.lastIndexOf('/') ? url.substring(dot) : "";
                        String file = String.format("%s/%s%s", PurpleRainApp.getLastInstance().getExternalCacheDir(), filehash, ext);

                        // Downloads only when no cached file exists, so each thumbnail URL is
                        // fetched once per cache; if the file cannot be decoded the receiver gets
                        // a null bitmap.
                        if (!(new File(file).exists()))
                        {
                            HttpHelper.pull(url, file);
                        }

                        return BitmapFactory.decodeFile(file);
                    }

                    protected Void doInBackground(Void... none)
                    {
                        Photo photo = null;

                        synchronized (lock)
                        {
                            synchronized (tasks)
                            {
                                if (tasks.size() > 0)
                                {
                                    photo = tasks.remove(0);
                                }
                                else
                                {
                                    // Clearing processor while holding both locks and seeing an
                                    // empty queue is what lets the next push start a new worker.
                                    processor = null;
                                }
                            }
                        }
                        while (photo != null)
                        {
                            // Each photo and its bitmap go to onProgressUpdate on the UI thread,
                            // while the next download continues here.
                            publishProgress(photo, getThumb(photo));
                            synchronized (lock)
                            {
                                synchronized (tasks)
                                {
                                    if (tasks.size() > 0)
                                    {
                                        photo = tasks.remove(0);
                                    }
                                    else
                                    {
                                        photo = null;
                                        processor = null;
                                    }
                                }
                            }
                        }
                        return null;
                    }

                    protected void onProgressUpdate(Object... values)
                    {
                        // getClass is compared exactly, so a subclass of Album would be sent to
                        // gotThumb.
                        if (values[0].getClass() == Album.class)
                        {
                            receiver.gotCover((Album) values[0], (Bitmap) values[1]);
                        }
                        else
                        {
                            receiver.gotThumb(null, (Photo) values[0], (Bitmap) values[1]);
                        }
                    }
                }.execute();
            }
        }
    }
}
