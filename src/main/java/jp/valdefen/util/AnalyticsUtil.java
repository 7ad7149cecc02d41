package jp.valdefen.util;

import android.content.Context;

/**
 * No analytics service is reached: page views are only logged in debuggable builds.
 */
public class AnalyticsUtil {
    private static final String TAG = "AnalyticsUtil";
    public static final int SLOT_NO1 = 1;
    public static final int SCOPE_PAGE = 3;

    /**
     * The context is not kept.
     */
    public AnalyticsUtil(Context context) {
    }

    public void trackPageView(String page) {
        DebugLog.v(TAG, "trackPageView " + page);
    }

    /**
     * Slot and scope are only written to the debug log.
     */
    public void setCustomVar(int slot, String name, String value, int scope) {
        DebugLog.v(TAG, "setCustomVar " + slot + " " + name + "=" + value + " scope=" + scope);
    }
}
