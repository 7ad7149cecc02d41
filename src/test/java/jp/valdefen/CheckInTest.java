/*
 * Robolectric tests of location check-in started from StartActivity's web page, run against a
 * local test server. setUp grants fine location, turns on the GPS and network providers and stores
 * a session id. Helpers open a page, feed simulated fixes and tap the check-in link through the
 * WebView client. The tests cover: an immediate post when auto-register is on and the fix is good;
 * the fallback to LocationConfirmActivity with request code 1; the retry dialog after a cancel;
 * the JavaScript bridge's key check; and reposting after a network failure.
 */
package jp.valdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import jp.valdefen.config.Config;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.VendorServer;

/** Location check-in from the page: at once, through LocationConfirmActivity, the bridge, a failed post. */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
    @Rule
    public final Host.Server server = new Host.Server();
    private LocationManager lm;
    /**
     * Holds the Intent that started the confirm screen, so its result can be delivered back to
     * StartActivity the way the system would.
     */
    private Intent confirmIntent;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        new Config(app).getSession().setSid("s1");
    }

    /**
     * commit() writes synchronously, so the setting is stored before the next step reads it.
     */
    private static void autoRegister(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_autoregister), on).commit();
    }

    /** StartActivity on the given page of the server. */
    private ActivityController<StartActivity> page(String path) {
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Host.splash(c.get());
        Host.finishPage(c.get(), server.baseUrl() + path);
        return c;
    }

    private void fix(String provider, double lat, double lng, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        // Each fix is stamped with the current time.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        Host.await(() -> true);
    }

    /** The page's check-in link tapped. */
    private void tapCheckIn(StartActivity start) {
        WebView wv = Host.webView(start);
        // shouldOverrideUrlLoading must return true: the app handles the check-in link itself
        // instead of the WebView loading it.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, server.baseUrl() + "/c/checkin/single/link?spot=7"));
        Host.await(() -> true);
    }

    private String loaded(StartActivity start) {
        return shadowOf(Host.webView(start)).getLastLoadedUrl();
    }

    @Test
    public void accurateFixWithAutoRegisterPostsAtOnce() {
        autoRegister(true);
        StartActivity start = page("/c/checkin/single?spot=7").get();
        // Accuracy of 20 m is within the 60 m bound that hasEnoughAccuracy uses, so with
        // auto-register on the post goes out without the confirm screen.
        fix(LocationManager.GPS_PROVIDER, 35.6938, 139.7034, 20);
        tapCheckIn(start);
        Host.await(() -> loaded(start).contains("/c/checkin/result"));
        assertEquals(1, server.received("/c/api/checkin/single").size());
        assertEquals("7", server.received("/c/api/checkin/single").get(0).query().get("spot"));
        // The result page's URL carries the spot and the fix's coordinates.
        assertTrue(loaded(start), loaded(start).contains("spot=7&lat=35.6938&lng=139.7034"));
    }

    @Test
    public void withLocationOffAnOldFixIsNotPosted() {
        autoRegister(true);
        StartActivity start = page("/c/checkin/single?spot=7").get();
        fix(LocationManager.GPS_PROVIDER, 35.6938, 139.7034, 20);
        // With both providers off after a fix, reloading the page shows the location error and the
        // tap opens the confirm screen (request code 1) instead of posting the earlier fix.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Host.finishPage(start, server.baseUrl() + "/c/checkin/single?spot=7");
        assertEquals(start.getString(R.string.location_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        tapCheckIn(start);
        assertEquals(1, shadowOf(start).getNextStartedActivityForResult().requestCode);
        assertTrue(server.received("/c/api/checkin").isEmpty());
    }

    /** Taps the link without a good fix and runs the check-in screen it starts. */
    private LocationConfirmActivity confirm(StartActivity start, GoogleMap[] map) {
        tapCheckIn(start);
        IntentForResult next = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(1, next.requestCode);
        // The confirm screen gets the post URL with the page's spot in it.
        assertEquals(server.baseUrl() + "/c/api/checkin/single?spot=7", next.intent.getStringExtra("postLocationUrl"));
        confirmIntent = next.intent;
        LocationConfirmActivity confirm = Robolectric.buildActivity(LocationConfirmActivity.class, next.intent).setup().get();
        ((SupportMapFragment) confirm.getSupportFragmentManager().findFragmentById(R.id.map_location_confirm)).getMapAsync(m -> map[0] = m);
        // The test waits for the map because the tests then read its markers.
        Host.await(() -> map[0] != null);
        return confirm;
    }

    @Test
    public void withoutAGoodFixTheConfirmScreenPostsTheMostAccurateOne() {
        ActivityController<StartActivity> c = page("/c/checkin/single?spot=7");
        GoogleMap[] map = new GoogleMap[1];
        LocationConfirmActivity confirm = confirm(c.get(), map);
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.waiting_icon_frame).getVisibility());
        assertTrue(map[0].getMarkers().isEmpty());

        // A 300 m network fix, outside the 60 m bound, still places a marker and hides the waiting
        // icon.
        fix(LocationManager.NETWORK_PROVIDER, 34.70, 135.50, 300);
        assertEquals(34.70, map[0].getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(View.GONE, confirm.findViewById(R.id.waiting_icon_frame).getVisibility());
        // The 15 m GPS fix has the smaller radius, so it becomes the marker and the fix that is
        // posted.
        fix(LocationManager.GPS_PROVIDER, 34.5733, 135.4830, 15);
        assertEquals(34.5733, map[0].getMarkers().get(0).getPosition().latitude, 1e-9);
        // Nothing is posted before the bottom button is pressed.
        assertTrue(server.received("/c/api/checkin").isEmpty());

        confirm.findViewById(R.id.bottom_button).performClick();
        Host.await(confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        Intent result = shadowOf(confirm).getResultIntent();
        String url = result.getStringExtra(LocationConfirmActivity.EXTRAS_POST_RESULT);
        // 135.4830 shows up as 135.483 because the double is formatted without trailing zeros.
        assertTrue(url, url.contains("lat=34.5733&lng=135.483&"));
        // The result is handed to StartActivity by hand, and it loads the returned URL.
        shadowOf(c.get()).receiveResult(confirmIntent, Activity.RESULT_OK, result);
        assertEquals(url, loaded(c.get()));
    }

    @Test
    public void cancelOnTheConfirmScreenBringsTheRetryDialog() {
        ActivityController<StartActivity> c = page("/c/checkin/single?spot=7");
        LocationConfirmActivity confirm = confirm(c.get(), new GoogleMap[1]);
        confirm.findViewById(R.id.button_location_cancel).performClick();
        // The positive button of the cancel dialog finishes the screen with RESULT_CANCELED and
        // the manually-canceled flag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(confirm::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
        assertTrue(shadowOf(confirm).getResultIntent().getBooleanExtra(LocationConfirmActivity.EXTRAS_MANUALLY_CANCELED, false));
        shadowOf(c.get()).receiveResult(confirmIntent, Activity.RESULT_CANCELED, shadowOf(confirm).getResultIntent());
        // The pause and resume after the result is what brings up the retry dialog checked below.
        c.pause().resume();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(c.get().getString(R.string.dialog_title_location_retry), shadowOf(retry).getTitle());
        assertTrue(server.received("/c/api/checkin").isEmpty());
    }

    private Object bridge(StartActivity start, String method, String key) {
        // Calls a bridge method by name through reflection, with the key as its only String
        // argument.
        return ReflectionHelpers.callInstanceMethod(Host.bridge(start), method, ClassParameter.from(String.class, key));
    }

    @Test
    public void theBridgeAnswersOnlyToThePagesKey() throws Exception {
        StartActivity start = page("/c/top").get();
        String key = VendorServer.locationKeyForHost("127.0.0.1"), other = VendorServer.locationKeyForHost("example.com");
        assertEquals(0, bridge(start, "startLocationCheck", other));
        assertEquals(1, bridge(start, "startLocationCheck", key));
        fix(LocationManager.GPS_PROVIDER, 35.6940, 139.7536, 30);
        assertNull(bridge(start, "getLocation", other));
        assertEquals(35.6940, new JSONObject((String) bridge(start, "getLocation", key)).getDouble("latitude"), 1e-9);
    }

    @Test
    public void aFailedPostIsRetriedAtTheSameUrl() throws Exception {
        autoRegister(true);
        StartActivity start = page("/c/checkin/single?spot=7").get();
        fix(LocationManager.GPS_PROVIDER, 35.6640, 139.6982, 10);
        // The port is taken from the base URL so a new server can be started at the same address
        // after this one stops.
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:", ""));
        server.stop();
        tapCheckIn(start);
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(start.getString(R.string.network_error), shadowOf(dialog).getTitle());

        VendorServer again = new VendorServer(port);
        again.start();
        try {
            // The positive button of the network-error dialog retries the post, which reaches the
            // new server with the same spot.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.await(() -> loaded(start).contains("/c/checkin/result"));
            assertEquals("7", again.received("/c/api/checkin/single").get(0).query().get("spot"));
        } finally {
            // The replacement server is not the rule's, so it is stopped here even when an
            // assertion fails.
            again.stop();
        }
    }
}
