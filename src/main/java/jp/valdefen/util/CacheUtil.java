/*
 * Keeps menu data as UTF-8 text files in a "menu" directory inside the app's cache dir, under
 * names the caller chooses. get reads a file back, save writes it, and removeAllMenuCache empties
 * the directory. I/O failures are logged and turn into a null read or a skipped write instead of
 * exceptions. A separate helper drops image-cache entries by URL prefix.
 */
package jp.valdefen.util;

import android.content.Context;
import android.util.Log;

import com.github.droidfu.imageloader.ImageCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The menu JSON cache: one file a menu URL in a directory under the app's cache dir.
 */
public class CacheUtil {
    private static final String TAG = "CacheUtil";
    private static final String MENU_CACHE_DIR = "menu";

    private static File menuCacheDir(Context context) {
        return new File(context.getCacheDir(), MENU_CACHE_DIR);
    }

    /**
     * The cached data, or null when there is none.
     */
    public static String get(Context context, String fileName) {
        File file = new File(menuCacheDir(context), fileName);
        // A missing file and a directory with that name both count as no cache.
        if (!file.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // Reading loops because one read may return fewer bytes than asked for. If the file
            // ends early, -1 stops the loop and only the bytes read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n == -1) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "get " + fileName + ": " + e);
            return null;
        }
    }

    public static void save(Context context, String fileName, String data) {
        File dir = menuCacheDir(context);
        // Creates the directory on the first save. Its result is not checked, so a failure here
        // surfaces as the write's IOException.
        dir.mkdirs();
        // Replaces any earlier file with the same name.
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "save " + fileName + ": " + e);
        }
    }

    public static void removeAllMenuCache(Context context) {
        File[] files = menuCacheDir(context).listFiles();
        // listFiles returns null when the directory does not exist yet, for example before any
        // save.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Drops every image whose URL starts with the prefix.
     */
    public static void removeAllWithStringPrefix(ImageCache cache, String prefix) {
        for (String url : cache.keySet()) {
            if (url.startsWith(prefix)) {
                cache.remove(url);
            }
        }
    }
}
