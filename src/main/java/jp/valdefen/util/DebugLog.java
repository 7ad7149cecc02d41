/*
 * Wraps Log.v and Log.d behind the static Config.debuggable flag, checked on every call, so other
 * builds drop these messages even though callers still build the strings.
 */
package jp.valdefen.util;

import android.util.Log;

import jp.valdefen.config.Config;

/**
 * Logs only in debuggable builds.
 */
public class DebugLog {
    public static void v(String tag, String msg) {
        if (Config.debuggable) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (Config.debuggable) {
            Log.d(tag, msg);
        }
    }
}
