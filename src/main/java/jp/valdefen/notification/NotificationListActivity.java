/*
 * Shows a list screen without a title bar, fetches the notification list from the server with the
 * app's cookies, and fills the list from the JSON it gets back. The HTTP task calls back
 * onReceiveResponse or onReceiveError. Both write to the state text, which is the list's empty
 * view, so the empty or error message shows only while there are no rows. Tapping a row returns
 * that item's url to the caller and closes the screen.
 */
package jp.valdefen.notification;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.valdefen.R;
import jp.valdefen.ValdefenApplication;
import jp.valdefen.config.Config;
import jp.valdefen.network.HttpRequestAsyncTask;
import jp.valdefen.network.HttpRequestListener;
import jp.valdefen.util.DebugLog;
import jp.valdefen.util.HTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's notifications from the server's list. The picked one's url goes back as the "url"
 * extra with RESULT_OK; closing leaves RESULT_CANCELED.
 */
public class NotificationListActivity extends ListActivity implements HttpRequestListener {
	private static final String TAG = "NotificationListActivity";

	private TextView stateText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_list);

		// android.R.id.empty is the view a ListActivity shows in place of an empty list, so it
		// doubles as the status line.
		stateText = (TextView) findViewById(android.R.id.empty);
		findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		Config config = ((ValdefenApplication) getApplication()).getConfig();
		// Cookies are built at request time, so they carry the current session id and a freshly
		// generated token.
		HttpRequestAsyncTask task = new HttpRequestAsyncTask(this, config.getUrlOfNotificationList(), HTTP.createCookies(config));
		task.setListener(this);
		task.execute();
	}

	public void onReceiveResponse(HttpRequestAsyncTask task, String responseBody) {
		List<JSONObject> notifications = new ArrayList<JSONObject>();
		try {
			// Expects an object with a "notifications" array. A missing key, a non-array value or
			// a non-object item throws, and that is reported as an error with no adapter set.
			JSONArray items = new JSONObject(responseBody).getJSONArray("notifications");
			for (int i = 0; i < items.length(); i++) {
				notifications.add(items.getJSONObject(i));
			}
		} catch (JSONException e) {
			onReceiveError(task, e);
			return;
		}

		// The state text switches to the empty message only after parsing succeeds, and it is seen
		// only if the array had no items.
		stateText.setText(R.string.notification_list_empty);
		setListAdapter(new ArrayAdapter<JSONObject>(this, R.layout.notification_list_row, notifications) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when one is given and inflates a new one otherwise.
				// optString yields an empty string for a missing field, so incomplete items still
				// render.
				View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.notification_list_row, parent, false);
				JSONObject notification = getItem(position);
				((TextView) v.findViewById(R.id.notification_title)).setText(notification.optString("title"));
				((TextView) v.findViewById(R.id.notification_body)).setText(notification.optString("body"));
				((TextView) v.findViewById(R.id.notification_date)).setText(notification.optString("date"));
				return v;
			}
		});
	}

	public void onReceiveError(HttpRequestAsyncTask task, Exception e) {
		DebugLog.d(TAG, "onReceiveError: " + e);
		stateText.setText(R.string.notification_list_error);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		// getItemAtPosition returns the adapter's JSONObject. A missing "url" gives an empty
		// string, not null.
		intent.putExtra("url", ((JSONObject) l.getItemAtPosition(position)).optString("url"));
		setResult(RESULT_OK, intent);
		finish();
	}
}
