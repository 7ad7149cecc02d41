package jp.valdefen.notification;

import android.app.Activity;

public class NotificationListActivity extends Activity {
}
