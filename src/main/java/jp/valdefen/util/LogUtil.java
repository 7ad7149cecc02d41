package jp.valdefen.util;

import android.util.Log;

/**
 * Logs in every build.
 */
public class LogUtil {
    public static void w(String tag, String msg) {
        // No build check, so warnings reach the log in release builds too.
        Log.w(tag, msg);
    }
}
