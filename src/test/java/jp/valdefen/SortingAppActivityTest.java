/*
 * Drives the app picker from StartActivity's menu through SortingAppActivity and back, then pins a
 * shortcut from the reordered picker. The server is started by hand and stopped in finally, and
 * the app config is pointed at its apps list before StartActivity launches, so the picker shows
 * the four apps in server order. Sorting is done by tapping rows in SortingAppActivity; its
 * confirm dialog sets the result, which is handed back to StartActivity by hand.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import jp.valdefen.config.Config;
import jp.valdefen.view.FooterButtonContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class SortingAppActivityTest {
    /**
     * Joins the app ids of the picker's children in view order, so four single-digit ids read as
     * one string such as 1234.
     */
    private static String ids(ViewGroup picker) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < picker.getChildCount(); i++) {
            b.append(((FooterButtonContainer) picker.getChildAt(i)).getAppId());
        }
        return b.toString();
    }

    @Test
    public void theAppPickersMenuSortsTheAppsAndMakesShortcuts() throws Exception {
        VendorServer server = Host.startServer();
        try {
            ValdefenApplication app = (ValdefenApplication) RuntimeEnvironment.getApplication();
            new Config(app).getSession().setSid("s1");
            app.getAppConfig().updateConfig(server.baseUrl() + "/c/api/apps/s1");
            StartActivity start = Host.start(new Intent(app, StartActivity.class));
            Host.finishPage(start, server.baseUrl() + "/c/top");
            start.findViewById(R.id.button_menu).performClick();
            Host.await(() -> true);
            ViewGroup picker = start.findViewById(R.id.app_picker_container);
            assertEquals("1234", ids(picker));
            // A long press on the first app opens a list dialog; its first row starts sorting
            // under request code 9.
            picker.getChildAt(0).performLongClick();
            Host.await(() -> true);
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            shadowOf(menu).performItemClick(0);
            ShadowActivity.IntentForResult sort = shadowOf(start).getNextStartedActivityForResult();
            assertEquals(9, sort.requestCode);
            SortingAppActivity sorting = Robolectric.buildActivity(SortingAppActivity.class, sort.intent).setup().get();
            ListView list = sorting.getListView();
            // Rows 3, 2, 3 and 3 are tapped in this order; the order they produce is checked below
            // as 4231 once StartActivity receives the result.
            for (int tap : new int[] {3, 2, 3, 3}) {
                shadowOf(list).performItemClick(tap);
            }
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits until the first row's icon is drawn before reading the result code.
            Host.await(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.image1)).getDrawable() != null);
            assertEquals(Activity.RESULT_OK, shadowOf(sorting).getResultCode());
            shadowOf(start).receiveResult(sort.intent, Activity.RESULT_OK, shadowOf(sorting).getResultIntent());
            // The picker is rebuilt from the returned order without relaunching StartActivity.
            assertEquals("4231", ids(picker));

            // After sorting, position 1 holds app 2; the second row of its menu pins a shortcut
            // labelled with the app's name that opens its page.
            picker.getChildAt(1).performLongClick();
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
            List<ShortcutInfo> pinned = start.getSystemService(ShortcutManager.class).getPinnedShortcuts();
            assertEquals("天気", pinned.get(0).getShortLabel());
            assertEquals(server.baseUrl() + "/c/app/2", pinned.get(0).getIntent().getDataString());
        } finally {
            server.stop();
        }
    }
}
