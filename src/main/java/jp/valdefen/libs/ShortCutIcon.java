/*
 * Builds launch intents aimed at StartActivity by class name and asks the launcher, through the
 * AndroidX shortcut compat library, to pin them with a label and a drawable icon. The app shortcut
 * uses the fixed id "app", while a url shortcut uses the url itself as its id.
 */
package jp.valdefen.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import jp.valdefen.R;

/**
 * Home screen shortcuts, asked of the launcher as pinned shortcuts.
 */
public class ShortCutIcon {
    /**
     * Given as a class name, and set with the caller's context, so the intent targets that
     * activity inside this app's package.
     */
    private static final String START_ACTIVITY = "jp.valdefen.StartActivity";

    public static void createAppShortCutIcon(Activity activity) {
        // The main action with the launcher category, the same pair a home screen uses to start
        // the app.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(activity, START_ACTIVITY);
        requestPin(activity, "app", activity.getString(R.string.app_name), intent, R.drawable.icon);
    }

    /**
     * The icon of an app of the app picker; one icon serves them all.
     */
    public static int getAppIcon(Context context, String appId) {
        return R.drawable.icon;
    }

    /**
     * A shortcut that opens the url in StartActivity.
     */
    public static void createShortCutIcon(Context context, String title, String url, int iconRes) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setClassName(context, START_ACTIVITY);
        requestPin(context, url, title, intent, iconRes);
    }

    /**
     * The id keys the shortcut, so pinning the same url again reuses that id. No callback intent
     * is passed, so the app is not told whether the user accepted the pin.
     */
    private static void requestPin(Context context, String id, String label, Intent intent, int iconRes) {
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, id).setShortLabel(label)
                .setIcon(IconCompat.createWithResource(context, iconRes)).setIntent(intent).build();
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
    }
}
