/*
 * Tests ValdefenPreferenceActivity under Robolectric against a server supplied by a JUnit rule.
 * Each test opens the preferences screen, clicks preferences by their string keys, and checks what
 * follows: the result StartActivity receives and applies, the emptied image cache, or the pinned
 * shortcut. Before each test the app configuration is loaded from the server's apps endpoint, so
 * app lists and icon URLs come from it. click, confirm and back imitate a user's taps and the back
 * key.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.droidfu.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;

import jp.valdefen.config.Config;
import jp.valdefen.view.FooterButtonContainer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ValdefenPreferenceActivityTest {
    /**
     * Host.Server is a JUnit rule, so each test gets a running server whose baseUrl feeds the
     * config and the page URLs below.
     */
    @Rule
    public final Host.Server server = new Host.Server();
    private ValdefenApplication app;

    @Before
    public void setUp() throws Exception {
        app = (ValdefenApplication) RuntimeEnvironment.getApplication();
        // Loads the app list from the server's apps endpoint; the icon cache test relies on it
        // holding at least one app.
        app.getAppConfig().updateConfig(server.baseUrl() + "/c/api/apps");
    }

    private static ValdefenPreferenceActivity prefs(Intent intent) {
        // setup() takes the activity through create, start and resume, so its preference list is
        // filled before click searches it.
        return Robolectric.buildActivity(ValdefenPreferenceActivity.class, intent).setup().get();
    }

    private static void click(ValdefenPreferenceActivity a, int key) {
        // The preference is matched by identity against the list rows; a key with no row leads to
        // no click and no error.
        Preference p = a.findPreference(a.getString(key));
        ListView list = a.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == p) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    private static void confirm(ValdefenPreferenceActivity a, int key) {
        click(a, key);
        // Presses the positive button of the most recently created alert dialog, so the click
        // before it must have opened one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> true);
    }

    private static void back(Activity a) {
        // Only the key-down event is sent; the activity's handling of it must set the result that
        // getResultIntent reads below.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backHandsTheChangesToStartActivity() {
        // A session id and a registration token are stored first, so turning notifications off has
        // a token for the server's delete endpoint.
        Config config = new Config(app);
        config.getSession().setSid("s1");
        config.setC2DMRegistrationId("token1");
        StartActivity start = Host.start(new Intent(app, StartActivity.class));
        Host.finishPage(start, server.baseUrl() + "/c/top");
        start.onMenuItemClick(new RoboMenuItem(R.id.menu_item_preferences));
        ShadowActivity.IntentForResult opened = shadowOf(start).getNextStartedActivityForResult();
        // 8 is the request code StartActivity uses for the preferences screen; receiveResult later
        // routes the result back through this same intent.
        assertEquals(8, opened.requestCode);
        ValdefenPreferenceActivity a = prefs(opened.intent);
        // Each click toggles a check preference from its current value; value_notification being
        // false afterwards shows notifications went from on to off.
        click(a, R.string.pref_key_notification);
        click(a, R.string.pref_key_use_floating_navigation);
        click(a, R.string.pref_key_sortingapp);
        ShadowActivity.IntentForResult sort = shadowOf(a).getNextStartedActivityForResult();
        // The sorting click opens SortingAppActivity for result with request code 9 and the
        // current app list under KEY_APP_LIST.
        assertEquals(9, sort.requestCode);
        ArrayList<ValdefenApp> apps = sort.intent.getParcelableArrayListExtra(SortingAppActivity.KEY_APP_LIST);
        // Reversing the list imitates the user reordering apps; since the picker's first button
        // afterwards must have app id 4, app 4 is the last app in the server's original order.
        Collections.reverse(apps);
        shadowOf(a).receiveResult(sort.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("app", apps));
        back(a);
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("changedNotification", false));
        assertFalse(result.getBooleanExtra("value_notification", true));
        // Passes the preferences result to StartActivity as if the screen had returned; the wait
        // then ends only once the server has logged a request to the token delete path, and the
        // navigation bar visibility reflects the floating navigation toggle.
        shadowOf(start).receiveResult(opened.intent, shadowOf(a).getResultCode(), result);
        Host.await(() -> !server.received("/c/api/device/token/delete").isEmpty());
        assertEquals(View.VISIBLE, start.findViewById(R.id.browser_navigation2).getVisibility());
        ViewGroup picker = start.findViewById(R.id.app_picker_container);
        assertEquals("4", ((FooterButtonContainer) picker.getChildAt(0)).getAppId());
    }

    @Test
    public void iconCacheRemovalEmptiesTheImageCache() {
        // The loader is initialised before use; the first configured app's icon is loaded and the
        // wait ends once the ImageView has a drawable, so the cache holds at least one key before
        // removal.
        ImageLoader.initialize(app);
        ImageView icon = new ImageView(app);
        ImageLoader.start(app.getAppConfig().getApps().get(0).getIconUrl(), icon);
        Host.await(() -> icon.getDrawable() != null);
        assertFalse(ImageLoader.getImageCache().keySet().isEmpty());
        ValdefenPreferenceActivity a = prefs(new Intent(app, ValdefenPreferenceActivity.class));
        // Confirming the icon cache preference empties the cache; the completion toast is waited
        // for before its text and the cache are checked.
        confirm(a, R.string.pref_key_iconcache);
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.prefs_iconcache_delete_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(ImageLoader.getImageCache().keySet().isEmpty());
    }

    @Test
    public void shortcutIsRequestedOfTheLauncher() {
        ValdefenPreferenceActivity a = prefs(new Intent(app, ValdefenPreferenceActivity.class));
        confirm(a, R.string.pref_key_create_shortcut);
        // get(0) needs the confirm to have requested at least one pinned shortcut; its label must
        // be the app name and its intent must target StartActivity.
        ShortcutInfo shortcut = a.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals(a.getString(R.string.app_name), shortcut.getShortLabel());
        assertEquals(StartActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
    }
}
