/*
 * Handles Firebase Cloud Messaging callbacks: a new token is only logged, and each incoming
 * message is read from the URL-encoded JSON in its "message" data field. From that JSON it
 * broadcasts the latest notification count within this package, fills in title and body when the
 * notification payload lacks them, and picks a target: type "2" opens the JSON url moved to the
 * app's own scheme, and any other type opens a fixed notification screen. notifyActivity then
 * posts a system notification unless the application config refuses notifications. Any exception
 * while parsing or building ends handling after printing its stack trace.
 */
package jp.valdefen.libs.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.Map;

import jp.valdefen.ValdefenApplication;
import jp.valdefen.R;
import jp.valdefen.util.DebugLog;
import jp.valdefen.util.IntentUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ValdefenFCMService extends FirebaseMessagingService {
    private static final String TAG            = "ValdefenFCMService";

    @Override
    public void onNewToken(String token) {
        DebugLog.d(TAG, "onNewToken: Refreshed token=" + token);

        // The application cast throws ClassCastException if the app's Application class is not a
        // ValdefenApplication.
        ValdefenApplication app = ValdefenApplication.class.cast(this.getApplication());
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void onMessageReceived(RemoteMessage message) {
        DebugLog.d(TAG, "From: " + message.getFrom());

        Map<String, String> data = message.getData();
        // Without a data map nothing is shown, even when a notification payload exists.
        if (data == null) {
            return;
        }
        RemoteMessage.Notification notification = message.getNotification();
        String title = StringUtils.EMPTY;
        String body = StringUtils.EMPTY;
        if (notification != null) {
            title = notification.getTitle();
            body = notification.getBody();
        }
        //noinspection CatchMayIgnoreException
        try {
            // A missing "message" key makes decoding throw, so the catch ends handling with no
            // broadcast and no notification.
            String jsonBody = URLDecoder.decode(data.get("message"), "utf-8");
            JSONObject json = new JSONObject(jsonBody);

            String type = json.optString("type");

            // Defaults to "0" when absent; a non-numeric value makes parseInt throw, which skips
            // the broadcast and the notification.
            String notificationCount = json.optString("latestNotificationCount", "0");

            // Notification Widget Updated
            Intent intent = new Intent("actionChangedNotification");
            // Limiting the broadcast to this package keeps it inside the app.
            intent.setPackage(this.getPackageName());
            intent.putExtra("extraNotificationCount",  Integer.parseInt(notificationCount));
            sendBroadcast(intent);

            // change key from subject-> title
            if (StringUtils.isEmpty(title) && json.has("subject")) {
                // The payload title wins; the JSON subject is used only when that title is null or
                // empty, and the body follows the same rule with the JSON message.
                title = json.getString("subject");
            }

            if (StringUtils.isEmpty(body) && json.has("message")) {
                body = json.getString("message");
            }

            // getString throws when "url" is absent, so every message, including those that open
            // the fixed screen, needs that key to be shown.
            String url = json.getString("url");

            if (StringUtils.isEmpty(title)) {
                title = this.getString(R.string.app_name);
            }

            if (StringUtils.equals(type, "2")) {
                url = url.replaceFirst("^https?://", "valdefen://");
                Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activityIntent.setPackage(this.getPackageName());
                activityIntent.putExtra("notifytype", 2);
                this.notifyActivity(activityIntent, title, body);
            } else {
                Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("valdefen://vendor.example/notification"));
                activityIntent.setPackage(this.getPackageName());
                this.notifyActivity(activityIntent, title, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyActivity(Intent activityIntent, String title, String body) {
        DebugLog.d(TAG, "notifyActivity: intent=" + IntentUtil.dumpIntent(activityIntent));

        ValdefenApplication application = ValdefenApplication.class.cast(this.getApplication());
        // Checked for each notification; when refused, nothing is posted, though the count
        // broadcast has already gone out.
        if (!application.getConfig().acceptNotification()) {
            DebugLog.d(TAG, "notifyActivity: notifyActivity ignored.");
            return;
        }

        // FLAG_ONE_SHOT lets this pending intent fire only once, and FLAG_IMMUTABLE keeps senders
        // from changing the wrapped intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, activityIntent,
                PendingIntent.FLAG_ONE_SHOT |
                PendingIntent.FLAG_IMMUTABLE
        );

        // On Android 8 and later the notification appears only if a channel with this id exists.
        String channelId = "notification_feed";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

        notificationBuilder
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setColor(this.getResources().getColor(R.color.notification_icon_color))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.icon))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingIntent);

        // Using the app_name resource id as the notification id with no tag means each new
        // notification replaces the previous one instead of stacking.
        NotificationManagerCompat.from(this).notify(R.string.app_name, notificationBuilder.build());
    }
}
