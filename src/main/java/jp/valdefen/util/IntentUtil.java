/*
 * Null-safe helpers that inspect an Intent's data URI. hasData guards the three comparison
 * methods, so each of them returns false when the intent or its data is null. dumpIntent renders
 * the action, the categories and the data string as one line for logging.
 */
package jp.valdefen.util;

import android.content.Intent;
import android.text.TextUtils;

public class IntentUtil {
    public static boolean hasData(Intent intent) {
        if(intent == null) {
            return false;
        }

        return intent.getData() != null;
    }

    public static String dumpIntent(Intent intent) {
        if(intent == null) {
            return "Intent{ null }";
        }

        return String.format("Intent{ act=%s, cat=[%s], data=%s}",
            intent.getAction(),
            intent.getCategories() == null ? "null" : TextUtils.join(",", intent.getCategories()),
            intent.getDataString());
    }

    public static boolean isIntentUrlEquals(Intent intent, String url) {
        if(!hasData(intent)) {
            return false;
        }
        // Compares the whole URI string exactly, so a trailing slash or a difference in case gives
        // false; url must be non-null or equals throws a NullPointerException.
        return url.equals(intent.getData().toString());
    }

    public static boolean isIntentSchemeEquals(Intent intent, String scheme) {

        if(!hasData(intent)) {
            return false;
        }
        return scheme.equals(intent.getData().getScheme());
    }

    public static boolean isIntentHostEquals(Intent intent, String host) {
        if(!hasData(intent)) {
            return false;
        }
        return host.equals(intent.getData().getHost());
    }
}
