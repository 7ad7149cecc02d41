// Stand-in replacement for droid-fu's image cache (the library is not served): decoded images
// in memory, downloaded bytes in files under the app's cache dir, both keyed by image URL.
package com.github.droidfu.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.github.droidfu.cachefu.CacheHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

public class ImageCache {

    final File dir;
    private final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    ImageCache(File dir) {
        this.dir = dir;
    }

    /**
     * The URLs of all cached images, in memory or on disk.
     */
    public synchronized Set<String> keySet() {
        Set<String> urls = new HashSet<String>(memory.snapshot().keySet());
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                try {
                    urls.add(URLDecoder.decode(name, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return urls;
    }

    public synchronized void remove(String url) {
        memory.remove(url);
        file(url).delete();
    }

    /**
     * The image from memory, else decoded from its file; null when neither has it.
     */
    synchronized Bitmap get(String url) {
        Bitmap bitmap = memory.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        File file = file(url);
        if (!file.isFile()) {
            return null;
        }
        bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            memory.put(url, bitmap);
        }
        return bitmap;
    }

    /**
     * Keeps the downloaded bytes in a file and the decoded image in memory. A file that cannot
     * be written leaves the image in memory only.
     */
    synchronized void put(String url, byte[] data, Bitmap bitmap) {
        memory.put(url, bitmap);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file(url))) {
            out.write(data);
        } catch (IOException e) {
            file(url).delete();
        }
    }

    private File file(String url) {
        return new File(dir, CacheHelper.getFileNameFromUrl(url));
    }
}
