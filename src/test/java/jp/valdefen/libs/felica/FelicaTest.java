/*
 * Checks that the app reads the card and pushes to another device only after activation succeeds.
 * setUp stores a session id, starts a Felica service with one system and one two-block service,
 * and sends the app's bind for that component to this same instance. The service answers every
 * activateFelica with errorOccurred(4) on the main looper. So each test first asserts that nothing
 * was read or pushed. It then calls MobileFelicaClient.getInstance().finished() as the successful
 * activation result and asserts the read or push that follows.
 */
package jp.valdefen.libs.felica;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.PushIntentSegment;

import java.net.URLEncoder;
import java.util.Arrays;


import jp.valdefen.Host;
import jp.valdefen.R;
import jp.valdefen.StartActivity;
import jp.valdefen.ValdefenApplication;
import jp.valdefen.config.Config;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.VendorServer;

/**
 * FeliCa. The stand-in chip refuses every activation (no permit); only the test's own activation
 * result, MobileFelicaClient.finished() after that refusal, goes behind the check.
 */
@RunWith(RobolectricTestRunner.class)
public class FelicaTest {
    @Rule
    public final Host.Server server = new Host.Server();
    /**
     * The bound service instance, shared with the app; tests inspect its pushed list after the app
     * acts.
     */
    private Felica chip;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The session id is stored through Config before StartActivity starts in either test.
        new Config(app).getSession().setSid("s1");
        chip = Robolectric.setupService(Felica.class);
        // System code 0xfe00 carries the IDm 01..08, which appears as the middle field
        // 0102030405060708 of the decrypted ID.
        chip.systems.put(0xfe00, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // Block 0 holds sixteen 0x11 bytes and block 1 sixteen 0x22 bytes; read in order they give
        // the 64 hex digits (11){16}(22){16}. Any other service code makes read throw
        // TYPE_SERVICE_NOT_FOUND.
        chip.services.put(29899, new byte[][] {block(0x11), block(0x22)});
        // Any bindService for this component gets this instance's LocalBinder, so app and test see
        // one chip.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Felica.class), chip.onBind(null));
        // as on Android: an explicit unbind calls no onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Builds one 16-byte block filled with a single value, e.g. block(0x22) gives sixteen 0x22
     * bytes.
     */
    private static byte[] block(int b) {
        byte[] block = new byte[16];
        Arrays.fill(block, (byte) b);
        return block;
    }

    private static String text1(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.text1)).getText().toString();
    }

    /**
     * Acts on whichever dialog is newest, so after a click opens another dialog, the next call
     * presses that one's button.
     */
    private static void click(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        Host.await(() -> true);
    }

    @Test
    public void startReadsTheKazasuIdOnlyBehindThePermitCheck() throws Exception {
        StartActivity start = Host.start(new Intent());
        ValdefenApplication app = (ValdefenApplication) start.getApplication();
        // While activation is refused, no ID has been stored, no dialog is shown and the page
        // loads with no query.
        assertNull(app.getEncryptedFelicaKazasuID());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(server.baseUrl() + "/c/top", shadowOf(Host.webView(start)).getLastLoadedUrl());

        // Reporting success here is what, per the asserts below, makes the app read IDm and blocks
        // and store the encrypted result.
        MobileFelicaClient.getInstance().finished();
        String id = app.getEncryptedFelicaKazasuID();
        String plain = VendorServer.decrypt(id);
        // The decrypted text is three comma-separated fields: block hex, IDm hex, and fourteen
        // digits.
        assertTrue(plain, plain.matches("(11){16}(22){16},0102030405060708,\\d{14}"));

        // A fresh start now carries the stored ID as query parameter a and VD01 as c on /c/top.
        Uri later = Uri.parse(shadowOf(Host.webView(Host.start(new Intent()))).getLastLoadedUrl());
        assertEquals(server.baseUrl() + "/c/top", later.buildUpon().clearQuery().toString());
        assertEquals(id + " VD01", later.getQueryParameter("a") + " " + later.getQueryParameter("c"));
    }

    @Test
    public void inviteLinkPushesOnlyBehindThePermitCheck() {
        StartActivity start = Host.start(new Intent());
        String page = server.baseUrl() + "/c/top";
        // True means the app takes over the invite link; its url parameter, URL-encoded, is the
        // page to push.
        assertTrue(shadowOf(Host.webView(start)).getWebViewClient().shouldOverrideUrlLoading(Host.webView(start),
                server.baseUrl() + "/c/felica/invite?url=" + URLEncoder.encode(page, UTF_8)));
        Host.await(() -> true);
        assertEquals(start.getString(R.string.felica_dialog_exists_felica_mark), text1(ShadowDialog.getLatestDialog()));
        // Three OK presses lead through the dialogs to felica_dialog_open_error1, and nothing is
        // pushed because activation failed with error 4.
        click(R.id.button_ok);
        click(R.id.button_ok);
        click(R.id.button_ok);
        assertEquals(start.getString(R.string.felica_dialog_open_error1), text1(ShadowDialog.getLatestDialog()));
        assertTrue(chip.pushed.isEmpty());

        // After success, exactly the page from the link is pushed as an ACTION_VIEW intent and the
        // send confirmation shows.
        MobileFelicaClient.getInstance().finished();
        Host.await(() -> true);
        Intent pushed = ((PushIntentSegment) chip.pushed.get(0)).getIntent();
        assertEquals(Intent.ACTION_VIEW + " " + page, pushed.getAction() + " " + pushed.getDataString());
        assertEquals(start.getString(R.string.felica_dialog_push_confirm_send), text1(ShadowDialog.getLatestDialog()));
    }
}
