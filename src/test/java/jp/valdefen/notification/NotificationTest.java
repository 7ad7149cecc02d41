/*
 * Drives push notifications and the notification list through StartActivity. push() wraps a JSON
 * payload (type, latestNotificationCount, subject, message, url), URL-encoded, in the "message"
 * data of a RemoteMessage and hands it to a new ValdefenFCMService. posted() reads the
 * NotificationManager shadow. tapNotification feeds the first posted notification's content intent
 * to onNewIntent. The tests cover badge counts, opening the list or a page from a notification,
 * notifications switched off, picking from the list, a list that fails to load, and token
 * registration and deletion as seen in server.pushTokens.
 */
package jp.valdefen.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import jp.valdefen.Host;
import jp.valdefen.R;
import jp.valdefen.StartActivity;
import jp.valdefen.config.Config;
import jp.valdefen.libs.fcm.ValdefenFCMService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Rule
	public final Host.Server server = new Host.Server();

	/**
	 * The count goes in as a JSON string. The body "body" plus count lets a test tell which push a
	 * posted notification came from.
	 */
	private static void push(String type, int count, String url) throws Exception {
		String json = "{\"type\":\"" + type + "\",\"latestNotificationCount\":\"" + count
				+ "\",\"subject\":\"s\",\"message\":\"body" + count + "\",\"url\":\"" + url + "\"}";
		// A new service instance is set up for each push, so no state carries over inside the
		// service object between calls.
		Robolectric.setupService(ValdefenFCMService.class)
				.onMessageReceived(new RemoteMessage("push", Map.of("message", URLEncoder.encode(json, "UTF-8")), null, null));
		Host.await(() -> true);
	}

	private static List<Notification> posted() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/** Hands the content intent of the posted notification to StartActivity, as tapping it does. */
	private static void tapNotification(StartActivity start) {
		// getSavedIntent returns the Intent the PendingIntent wraps, the one a tap would deliver.
		Intent intent = shadowOf(posted().get(0).contentIntent).getSavedIntent();
		// onNewIntent is protected, so it is called through reflection.
		ReflectionHelpers.callInstanceMethod(start, "onNewIntent", ClassParameter.from(Intent.class, intent));
	}

	@Test
	public void aPushSetsTheBadgeAndItsNotificationOpensTheList() throws Exception {
		StartActivity start = Host.start(new Intent(Intent.ACTION_MAIN));
		TextView badge = start.findViewById(R.id.notification_badge);
		// A count of 12 shows "9+", 0 hides the badge, and 3 shows "3" and makes it visible again.
		push("1", 12, "x");
		assertEquals("9+", badge.getText().toString());
		push("1", 0, "x");
		assertEquals(View.GONE, badge.getVisibility());
		push("1", 3, "x");
		assertEquals("3", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		// After three pushes, the first posted notification carries the latest push's text and
		// subject.
		assertEquals("body3", shadowOf(posted().get(0)).getContentText());
		assertEquals("s", shadowOf(posted().get(0)).getContentTitle());
		// Tapping a type "1" notification starts NotificationListActivity for a result.
		tapNotification(start);
		Intent list = shadowOf(start).getNextStartedActivityForResult().intent;
		assertEquals(NotificationListActivity.class.getName(), list.getComponent().getClassName());
	}

	@Test
	public void aPushedPageOpensFromItsNotification() throws Exception {
		StartActivity start = Host.start(new Intent(Intent.ACTION_MAIN));
		// Type "2" carries a page URL that the tap should load.
		push("2", 1, "https://portal.vendor.example/c/app/2?page=news");
		tapNotification(start);
		// The page is expected to load over http although the push gave https, and the
		// notification is gone after the tap.
		assertEquals("http://portal.vendor.example/c/app/2?page=news", shadowOf(Host.webView(start)).getLastLoadedUrl());
		assertTrue(posted().isEmpty());
	}

	@Test
	public void withNotificationsOffNothingIsPosted() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the switch is off before the push arrives.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_key_notification), false).commit();
		push("1", 1, "x");
		// Switched off, the push only sends the actionChangedNotification broadcast and posts
		// nothing.
		assertEquals("actionChangedNotification", shadowOf((android.app.Application) app).getBroadcastIntents().get(0).getAction());
		assertTrue(posted().isEmpty());
	}

	@Test
	public void thePickedNotificationLoads() {
		new Config(RuntimeEnvironment.getApplication()).getSession().setSid("s1");
		StartActivity start = Host.start(new Intent(Intent.ACTION_MAIN));
		// The notification menu item starts the list for a result; the same intent builds the list
		// activity below.
		start.onMenuItemClick(new RoboMenuItem(R.id.menu_item_notification));
		Intent intent = shadowOf(start).getNextStartedActivityForResult().intent;
		NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class, intent).setup().get();
		// The list loads in the background, so the test waits for its adapter.
		Host.await(() -> list.getListAdapter() != null);
		assertEquals(2, list.getListAdapter().getCount());
		// Picks the second of the two entries; the list then finishes with a result.
		list.getListView().performItemClick(null, 1, 1);
		assertTrue(list.isFinishing());
		// Passes the list's result back to StartActivity, which is expected to load
		// /c/checkin/single.
		shadowOf(start).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(server.baseUrl() + "/c/checkin/single", shadowOf(Host.webView(start)).getLastLoadedUrl());
	}

	@Test
	public void aListThatCannotLoadSaysSo() {
		Host.start(new Intent(Intent.ACTION_MAIN));
		// With the server stopped before the list is built, its load fails and the empty view must
		// show notification_list_error.
		server.stop();
		NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
		TextView state = list.findViewById(android.R.id.empty);
		Host.await(() -> list.getString(R.string.notification_list_error).equals(state.getText().toString()));
	}

	@Test
	public void aSessionRegistersTheTokenOnceAndSwitchingOffDeletesIt() {
		StartActivity start = Host.start(new Intent(Intent.ACTION_MAIN));
		// A session cookie s2 on the cookie domain; finishing a page is expected to register the
		// token under s2.
		CookieManager.getInstance().setCookie(new Config(start).getCookieDomain(), VendorServer.SESSION_NAME + "=s2; path=/");
		Host.finishPage(start, server.baseUrl() + "/c/top");
		Host.await(() -> server.pushTokens.containsKey("s2"));
		// A second finish of the same page, then one second of waiting, must still leave exactly
		// one register request.
		Host.finishPage(start, server.baseUrl() + "/c/top");
		long settle = System.currentTimeMillis() + 1000;
		Host.await(() -> System.currentTimeMillis() > settle);
		assertEquals(1, server.received("/c/api/device/token/register").size());
		// Request code 8 with a result saying notifications changed to off is expected to delete
		// the token, emptying pushTokens.
		Intent prefs = new Intent().putExtra("changedNotification", true).putExtra("value_notification", false);
		ReflectionHelpers.callInstanceMethod(start, "onActivityResult", ClassParameter.from(int.class, 8),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, prefs));
		Host.await(() -> server.pushTokens.isEmpty());
	}
}
