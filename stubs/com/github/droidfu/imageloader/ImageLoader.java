// Stand-in replacement for droid-fu's ImageLoader (the library is not served): downloads images
// one after another on a background thread, caches them (ImageCache) and hands each to its
// ImageLoaderHandler on the main thread.
package com.github.droidfu.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader {

    private static final int TIMEOUT_MILLIS = 15000;

    // One thread: images arrive in the order they were asked for, so a reused ImageView ends
    // with the image asked for last.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ImageLoader");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static ImageCache imageCache;

    /**
     * Sets up the image cache in the app's cache dir; a later call for the same dir keeps the
     * cache as it is.
     */
    public static synchronized void initialize(Context context) {
        File dir = new File(context.getCacheDir(), "images");
        if (imageCache == null || !imageCache.dir.equals(dir)) {
            imageCache = new ImageCache(dir);
        }
    }

    public static synchronized ImageCache getImageCache() {
        return imageCache;
    }

    public static void start(String imageUrl, ImageView imageView) {
        start(imageUrl, new ImageLoaderHandler(imageView, imageUrl));
    }

    public static void start(String imageUrl, ImageLoaderHandler handler) {
        executor.execute(new Load(getImageCache(), imageUrl, handler));
    }

    private static class Load implements Runnable {

        private final ImageCache cache;
        private final String imageUrl;
        private final ImageLoaderHandler handler;

        Load(ImageCache cache, String imageUrl, ImageLoaderHandler handler) {
            this.cache = cache;
            this.imageUrl = imageUrl;
            this.handler = handler;
        }

        public void run() {
            Bitmap bitmap = cache.get(imageUrl);
            if (bitmap == null) {
                byte[] data = download();
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        cache.put(imageUrl, data, bitmap);
                    }
                }
            }
            handler.sendMessage(handler.obtainMessage(ImageLoaderHandler.HANDLER_MESSAGE_ID, bitmap));
        }

        /**
         * The body of a 200 answer, else null.
         */
        private byte[] download() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
