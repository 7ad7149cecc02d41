/*
 * Checks SplashActivity on its own. A good settings load finishes it with RESULT_OK, stores the
 * start URL and sets cookies for the server; a settings URL that returns something unusable ends
 * in a quit dialog and RESULT_CANCELED; and a missing network shows a dialog whose retry succeeds
 * once the network is back. The rule points Config.URL_SETTINGS at the server before each test,
 * and the second test overrides it after that.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;

import jp.valdefen.config.Config;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public final Host.Server server = new Host.Server();

    private SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void loadsTheSettingsAndSetsTheCookies() {
        // The session id set before launch comes back as the pt cookie.
        new Config(RuntimeEnvironment.getApplication()).getSession().setSid("s1");
        SplashActivity splash = splash();
        Host.await(splash::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        Config config = new Config(splash);
        assertEquals(server.baseUrl() + "/c/top", config.getUrlOfStart());
        String cookies = CookieManager.getInstance().getCookie(server.baseUrl());
        // Version and app type cookies are set alongside the session one; the cookie string is
        // printed if the check fails.
        assertTrue(cookies, cookies.contains("appVer=20106") && cookies.contains("appType=android") && cookies.contains("pt=s1"));
    }

    @Test
    public void unusableSettingsEndInTheQuitDialog() {
        // The areas endpoint answers, but not with settings, so the failure lies in reading them
        // rather than in connecting.
        Config.URL_SETTINGS = server.baseUrl() + "/c/api/areas";
        SplashActivity splash = splash();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.settings_error), shadowOf(dialog).getTitle());
        // The neutral button here quits, finishing the splash with RESULT_CANCELED.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.await(splash::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).getResultCode());
    }

    @Test
    public void withoutNetworkTheDialogRetriesOrQuits() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored before the retry.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = splash();
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.network_error), shadowOf(dialog).getTitle());
        // The dialog offers a negative button as well as the neutral retry.
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        shadowOf(cm).setActiveNetworkInfo(connected);
        // With the network restored, retrying loads the settings and the splash finishes with
        // RESULT_OK.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.await(splash::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
    }
}
