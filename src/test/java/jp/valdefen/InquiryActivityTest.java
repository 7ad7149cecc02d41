/*
 * Checks that the inquiry screen's page mailer builds a mail intent carrying device and app
 * details. The app config is loaded once from the local server, which is then stopped, so the
 * activity must build the mail from state AppConfig already holds. The page's javascript bridge is
 * then called the way the bundled asset calls it, and the started intent is read back from the
 * shadow activity.
 */
package jp.valdefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.valdefen.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class InquiryActivityTest {
    @Test
    public void thePagesMailerCarriesTheDeviceInfo() throws Exception {
        VendorServer server = Host.startServer();
        ValdefenApplication app = (ValdefenApplication) RuntimeEnvironment.getApplication();
        AppConfig apps = app.getAppConfig();
        // Pointing the config at the server's apps endpoint and fetching the apps before stopping
        // the server means the state checked below is fetched while the server still answers.
        apps.updateConfig(server.baseUrl() + "/c/api/apps/s1");
        apps.getApps();
        server.stop();
        InquiryActivity inquiry = Robolectric.buildActivity(InquiryActivity.class, new Intent(app, InquiryActivity.class)).setup().get();
        // The WebView is found as the first child of the content root, not by a view id.
        WebView webView = (WebView) ((ViewGroup) inquiry.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/inquiry.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream in = inquiry.getAssets().open("inquiry.html")) {
            // Reading the asset confirms the page itself calls startMailer with 1, so the direct
            // bridge call below matches what the page would do.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("android.startMailer(1)"));
        }
        Object android = shadowOf(webView).getJavascriptInterface("android");
        ReflectionHelpers.callInstanceMethod(android, "startMailer", ClassParameter.from(int.class, 1));
        // getNextStartedActivity takes the intent off the shadow's queue, so this is the mail
        // intent the bridge call just started.
        Intent mail = shadowOf(inquiry).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[android]位置登録に関するお問い合わせ:vc=" + app.getConfig().getVersionCode(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the body as the assertion message prints the whole mail text if the model or
        // platform id line is missing.
        assertTrue(body, body.contains("モデル名: " + Build.MODEL + "\n") && body.contains("パスポート番号: P" + apps.getPlatformId()));
    }
}
