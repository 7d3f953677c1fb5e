/*
 * Loads camera snapshots into ImageViews and caches each decoded Bitmap per CameraDevice behind a
 * soft reference, so the memory can be reclaimed when it runs short. displayImage records which
 * device each view currently shows. It then either sets a cached bitmap directly, or sets the
 * placeholder and queues a download on a four-thread pool. The downloaded bitmap comes back
 * through a Handler on the calling thread and is applied only if the view still maps to the same
 * device, so a reused view does not show a stale image.
 */
package com.soldatra.clicksmartapp.network;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.soldatra.clicksmartapp.model.CameraDevice;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class ImageLoader2 {
    private final Map<CameraDevice, SoftReference<Bitmap>> bitmapCache =
            Collections.synchronizedMap(new HashMap<CameraDevice, SoftReference<Bitmap>>());
    private final ExecutorService executor;
    /**
     * Weak keys let views that are no longer referenced elsewhere drop out of the map.
     */
    private Map<ImageView, CameraDevice> imageViews = Collections.synchronizedMap(
            new WeakHashMap<ImageView, CameraDevice>());
    private Bitmap placeholderBitmap;
    public ImageLoader2( ) {

        executor = Executors.newFixedThreadPool(4);
    }
    public Bitmap getCachedBitmap(CameraDevice url) {
        if (bitmapCache.containsKey(url)) {
            // The soft reference may already have been cleared, so an existing entry can still
            // yield null, which callers treat as a cache miss.
            return bitmapCache.get(url).get();
        }
        return null;
    }
    public void shutdown() {
        // shutdownNow interrupts running downloads and discards queued ones, and any later
        // loadAsync submission is rejected and silently ignored.
        executor.shutdownNow();
    }
    public void loadAsync(final CameraDevice device, final ImageView imageView ) {

        // The Handler is created on the calling thread, so loadAsync must run on a thread with a
        // Looper, normally the main thread, which is also where the view gets updated.
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message message) {
                // Here is where we know the bitmap download request has finished.
                CameraDevice current = imageViews.get(imageView);
                // The view is updated only if it is still mapped to this device; if it was rebound
                // in the meantime, this result is dropped.
                if (current != null && current.equals(device)) {
                    if (message.obj != null) {
                        Bitmap bitmap = (Bitmap) message.obj;
                        imageView.setImageBitmap(bitmap);
                    } else {
                        // A null bitmap means the download or the decode failed.
                        imageView.setImageBitmap(placeholderBitmap);
                    }
                }
            }
        };
        try {
            executor.submit(new Runnable(){
                @Override
                public void run() {
                    Bitmap bmp = downloadBitmap(device);
                    Message message = Message.obtain();
                    message.obj = bmp;
                    // send the result to the handler
                    handler.sendMessage(message);
                }
            });
        } catch (RejectedExecutionException e) {
        }
    }

    /**
     * Loads and displays an image, first by checking if it is in the cache and then by downloading
     * it.
     */
    public void displayImage(CameraDevice url, ImageView imageView) {
        // The request is saved as an instance variable in the imageviews map
        imageViews.put(imageView, url);
        // check for cached bitmap
        Bitmap bitmap = getCachedBitmap(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else { // download the image
            imageView.setImageBitmap(placeholderBitmap);
            loadAsync(url, imageView);
        }
    }





    private Bitmap downloadBitmap(CameraDevice url) {
        HttpFetcher fetcher;
        JpegStreamReader reader;
        Bitmap bitmap = null;
        // A new fetcher is created for each download and shut down in finally, so no connection
        // outlives a single image.
        fetcher = new HttpFetcher(url.deviceId, url.model);
        reader = new JpegStreamReader(fetcher.openStream(url.location));
        try {
            bitmap = reader.readBitmap();
            // Only a successful read is cached; on IOException null is returned and nothing is
            // stored.
            bitmapCache.put(url, new SoftReference<Bitmap>(bitmap));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            reader.close();
            fetcher.shutdown2();
        }
        return bitmap;
    }
}
