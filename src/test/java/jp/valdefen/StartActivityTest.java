/*
 * Covers StartActivity: routing on the splash result, deep links, page title and error page,
 * page-driven menus and footer, the options popup, the daily device report, links to other apps,
 * and the authorization offer on launch. Most tests go through Host.start or Host.launch, which
 * run the splash round trip so StartActivity resumes with loaded settings, then drive the page by
 * calling its WebViewClient and javascript bridge directly. The server rule resets
 * Config.URL_SETTINGS for each test, and tests that need a logged-in user set a session id before
 * launching.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import jp.valdefen.api.docomo.DoCoMoAPI;
import jp.valdefen.config.Config;
import jp.valdefen.notification.NotificationListActivity;
import jp.valdefen.view.FooterButtonContainer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Rule
    public final Host.Server server = new Host.Server();
    /**
     * Config objects built from this context read and write the settings the activity reads, which
     * lets tests change them between steps.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private void logIn() {
        new Config(app).getSession().setSid("s1");
    }

    private String url(StartActivity start) {
        // The WebView's current URL, or null when nothing has loaded.
        return Host.webView(start).getUrl();
    }

    private Intent next(Activity activity) {
        // getNextStartedActivity takes the intent off the queue, so each call sees a newer start.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void routingLoadsTheStartPageOrSendsGuestsAndOldVersionsOn() throws Exception {
        logIn();
        // A logged-in launch lands on the server's top page.
        assertEquals(server.baseUrl() + "/c/top", url(Host.start(null)));

        // a server naming a guest page and a newer version, as the settings the splash loads
        new Config(app).getSession().setSid(null);
        // This launch is built by hand so the settings can change between the splash start and its
        // result.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        Intent splash = shadowOf(start).getNextStartedActivityForResult().intent;
        // The settings JSON is read straight from the server and edited before being stored, so
        // only the named field differs from what the splash would load.
        JSONObject settings = new JSONObject(new java.util.Scanner(new java.net.URL(server.settingsUrl()).openStream(), "UTF-8").useDelimiter("\\A").next());
        new Config(app).setSettings(settings.put("urlOfStartForNotLogin", server.baseUrl() + "/c/guest"));
        // With no session and a guest start page named, the result starts an outside view of that
        // page and leaves the WebView empty.
        shadowOf(start).receiveResult(splash, Activity.RESULT_OK, null);
        assertEquals(server.baseUrl() + "/c/guest", next(start).getDataString());
        assertNull(url(start));

        // A required version above the app's own sends the next result to the upgrade page in the
        // WebView.
        new Config(app).setSettings(settings.put("requiredVersionCode", 99999));
        shadowOf(start).receiveResult(splash, Activity.RESULT_OK, null);
        assertEquals(server.baseUrl() + "/c/upgrade", url(start));

        // A cancelled splash finishes StartActivity.
        shadowOf(start).receiveResult(splash, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
    }

    @Test
    public void deepLinksReachTheirPage() {
        logIn();
        ActivityController<StartActivity> controller = Host.launch(null);
        StartActivity start = controller.get();
        // Discards what the launch started, so the checks below see only what the deep links
        // start.
        next(start);

        // A custom-scheme link to notification opens the notification list for a result.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("valdefen://vendor.example/notification")));
        assertEquals(NotificationListActivity.class.getName(), shadowOf(start).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A custom-scheme link with a path is turned into http on the same host, path and query,
        // and loaded in place.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("valdefen://portal.vendor.example/c/app/2?page=a")));
        assertEquals("http://portal.vendor.example/c/app/2?page=a", url(start));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.vendor.example/c/top")));
        assertEquals("http://portal.vendor.example/c/top", url(start));

        // A signup link is not loaded but handed to another site, keeping its mkey value.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.vendor.example/c/c/platformUsers/signup?mkey=K1")));
        assertEquals("http://s.vendorshort.example/ad/signup.php?mkey=K1", next(start).getDataString());

        // A host outside the app's own opens outside, and the WebView stays on the last page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://elsewhere.example/x")));
        assertEquals("http://elsewhere.example/x", next(start).getDataString());
        assertEquals("http://portal.vendor.example/c/top", url(start));

        // A host whose name only ends in the same letters as the app's domain, with no dot before
        // them, also goes outside, so matching is by domain, not plain suffix.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://myvendor.example/x")));
        assertEquals("http://myvendor.example/x", next(start).getDataString());
    }

    @Test
    public void pageTitleAndErrorPage() {
        StartActivity start = Host.start(null);
        String page = url(start);
        // Finishing the current URL gives the bridge a page to act on before setTitle.
        Host.finishPage(start, page);
        Host.js(start, "setTitle", "天気");
        Host.await(() -> true);
        assertEquals("天気", ((TextView) start.findViewById(R.id.text_title)).getText().toString());

        WebView webView = Host.webView(start);
        // A host lookup failure for a URL one character longer than the page replaces the content
        // with an error page passed through loadDataWithBaseURL.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", page + "x");
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(page + "x") && html.contains(server.baseUrl() + "/c/pl/top") && !html.contains("%"));
        // The error also sets the toolbar title to the loading error text.
        assertEquals(start.getString(R.string.loading_error), ((TextView) start.findViewById(R.id.text_title)).getText().toString());

        // reloadErrorPage loads the URL that failed, not the page shown before it.
        Host.js(start, "reloadErrorPage");
        assertEquals(page + "x", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageMenusFooterAndAppPicker() throws Exception {
        logIn();
        StartActivity start = Host.start(null);
        // Waits until the app config holds the four apps fetched from the server after start.
        Host.await(() -> start.getAppConfig().getApps().size() == 4);
        Host.finishPage(start, url(start));

        // createAppMenu runs on another thread, as a bridge call from the page would; the main
        // looper is idled meanwhile so any work it posts there can run and let the call return.
        Thread page = new Thread(() -> Host.js(start, "createAppMenu", server.baseUrl() + "/c/api/menu/top"));
        page.start();
        Host.await(() -> !page.isAlive());
        GridView grid = start.findViewById(R.id.menu_grid_view);
        // The server's menu fills the grid with six entries.
        assertEquals(6, grid.getAdapter().getCount());

        // the page's answers come in the order the app asks: footer data, then whether a footer exists
        Host.js(start, "getFooterMenuData", "[{\"label\":\"A\",\"link\":\"" + server.baseUrl() + "/c/app/1\"},{\"label\":\"B\",\"link\":\"tel:1\"}]");
        Host.js(start, "enableFooterMenuButton", "true");
        Host.await(() -> true);
        ViewGroup footer = start.findViewById(R.id.footer_buttons);
        assertEquals(2, footer.getChildCount());
        assertEquals(View.VISIBLE, start.findViewById(R.id.toolbar).getVisibility());

        // The menu button shows the grid together with the app picker holding the four apps.
        start.findViewById(R.id.button_menu).performClick();
        Host.await(() -> true);
        ViewGroup apps = start.findViewById(R.id.app_picker_container);
        assertTrue(grid.isShown());
        assertEquals(View.VISIBLE, start.findViewById(R.id.app_picker).getVisibility());
        assertEquals(4, apps.getChildCount());

        // an app: a tap loads it, a long press offers ordering
        FooterButtonContainer news = (FooterButtonContainer) apps.getChildAt(0);
        news.getChildAt(0).performClick();
        Host.await(() -> true);
        assertEquals(server.baseUrl() + "/c/app/1", url(start));
        // Registering the context menu by hand lets the long press lead to onContextItemSelected,
        // which is then called with item id 1 to start ordering.
        start.registerForContextMenu(news);
        news.getChildAt(0).performLongClick();
        start.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
        Intent sorting = shadowOf(start).getNextStartedActivityForResult().intent;
        // The sort request carries all four apps in its app extra.
        assertEquals(4, sorting.getParcelableArrayListExtra("app").size());

        // a menu on another host is fetched without the app's cookies
        Thread other = new Thread(() -> Host.js(start, "createAppMenu", server.baseUrl().replace("127.0.0.1", "localhost") + "/c/api/menu/top"));
        other.start();
        Host.await(() -> !other.isAlive());
        // Index 1 is this second menu request, which arrives with no cookies.
        assertTrue(server.received("/c/api/menu/").get(1).cookies().isEmpty());
    }

    @Test
    public void optionsPopupHidesMemberItemsFromGuests() {
        StartActivity start = Host.start(null);
        start.findViewById(R.id.button_option_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(popup.getMenu().findItem(R.id.menu_item_show_bookmarks).isVisible());
        start.onMenuItemClick(popup.getMenu().findItem(R.id.menu_item_inquiry));
        assertEquals(InquiryActivity.class.getName(), next(start).getComponent().getClassName());

        logIn();
        start.findViewById(R.id.button_option_menu).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.menu_item_preferences).isVisible());
        start.onMenuItemClick(popup.getMenu().findItem(R.id.menu_item_preferences));
        assertEquals(8, shadowOf(start).getNextStartedActivityForResult().requestCode);
        start.onMenuItemClick(popup.getMenu().findItem(R.id.menu_item_exit));
        assertTrue(start.isFinishing());
    }

    @Test
    public void deviceReportIsPostedOncePerDay() {
        logIn();
        ActivityController<StartActivity> controller = Host.launch(null);
        // Waits until the config no longer needs a report, meaning the post has been made.
        Host.await(() -> !new Config(app).isNeedReportDeviceInfo());
        // The report is kept under the session id and carries the app's version code.
        assertTrue(server.deviceReports.get("s1").contains("\"versionCode\":20106"));
        // Pausing and resuming on the same day must not post again, so the server records exactly
        // one report request.
        controller.pause().resume();
        Host.await(() -> true);
        assertEquals(1, server.received("/c/api/device/info").size());
    }

    @Test
    public void otherLinksStartTheirApps() {
        StartActivity start = Host.start(null);
        WebView webView = Host.webView(start);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Each handled link returns true so the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0120000000"));
        assertEquals(Intent.ACTION_DIAL, next(start).getAction());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@vendor.example?subject=Hi&body=Yo"));
        Intent mail = next(start);
        // The mailto address and subject are split out into the mail intent's extras.
        assertEquals("info@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // openbrowser takes an encoded url parameter and opens it outside; a value that is not a
        // URL returns false and is left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "valdefen://openbrowser/?url=" + Uri.encode("http://www.example.com/")));
        assertEquals("http://www.example.com/", next(start).getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView, "valdefen://openbrowser/?url=notaurl"));

        assertTrue(client.shouldOverrideUrlLoading(webView, "valdefen://openmapapp/?latlng=35.6,139.7"));
        // openmapapp turns a latlng pair into a geo URI that also queries that point, at zoom 18.
        assertEquals("geo:35.6,139.7?q=35.6,139.7&z=18", next(start).getDataString());

        // An unknown scheme is still claimed, but with no app to take it an error dialog shows
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown-scheme:x"));
        Host.await(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.message_implicit_intent_error_title), shadowOf(dialog).getTitle());
    }

    @Test
    public void spModeAuthorizationIsOfferedOnDoCoMo() throws Exception {
        // A throwaway HTTP server on a free loopback port answers every request with the same JSON
        // result code.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", ex -> {
            byte[] body = "{\"result\":{\"code\":1}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        api.start();
        // Sends the location lookup to that local server.
        DoCoMoAPI.URL_LOCATION = "http://127.0.0.1:" + api.getAddress().getPort() + "/location";
        // This SIM operator and two recorded launches put the app in the state where StartActivity
        // offers authorization, as the dialog check below shows.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("44010");
        Config config = new Config(app);
        config.incrementNumberOfLaunches();
        config.incrementNumberOfLaunches();
        try {
            StartActivity start = Host.start(null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(dialog);
            assertEquals(start.getString(R.string.need_spmode_authorize_title), shadowOf(dialog).getTitle());
            // Accepting opens the authorization settings page outside the app.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.await(() -> true);
            assertEquals("https://spmode.ne.jp/setting/apiControlAuthKeyClean.do", next(start).getDataString());
        } finally {
            // Stopped with no delay, even when an assertion fails.
            api.stop(0);
        }
    }
}
