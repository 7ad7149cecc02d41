/*
 * Downloads an app list as JSON and stores the raw text in the default shared preferences under
 * "applicationsList". It then parses that text lazily into a cached list of ValdefenApp objects.
 * updateConfig and invalidateAppsSorting clear the cache, so the next getApps call re-reads the
 * stored text, re-parses it and re-sorts it by the id-to-position map held in the application's
 * config. updateAppSorting writes that map from a user-ordered list and then clears the cache.
 * getApps, updateConfig and invalidateAppsSorting are synchronized on the instance. The platform
 * id is set only as a side effect of parsing.
 */
package jp.valdefen.config;

import android.content.Context;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.valdefen.ValdefenApp;
import jp.valdefen.ValdefenApplication;
import jp.valdefen.util.HTTP;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
	private static final String JSON_APP_ID = "id";
	private static final String JSON_APP_NAME = "shortName";
	private static final String JSON_APP_URL = "url";
	private static final String JSON_APP_ICON_URL = "imageUrl";

	private Context context;

	private List<ValdefenApp> apps;

	private String mPlatformId;

	public AppConfig(Context context) {
		this.context = context;
	}

	/**
	 * Returns true only when the fetch gives non-null text; on a null result the stored list and
	 * the cache are left as they were. commit() writes synchronously, so the new text is stored
	 * before the cache is cleared.
	 */
	public synchronized boolean updateConfig(String applicationsListUrl) {
		boolean isUpdate = false;
		String applicationsListString = HTTP.get(applicationsListUrl, null);
		if (applicationsListString != null) {
			isUpdate = true;
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString("applicationsList", applicationsListString).commit();
			apps = null;
		}
		return isUpdate;
	}

	synchronized public List<ValdefenApp> getApps() {
		if (apps != null) {
			return apps;
		}

		String applicationsListString = PreferenceManager.getDefaultSharedPreferences(context).getString(
				"applicationsList", null);
		if (applicationsListString == null) {
			// Nothing downloaded yet (the list loads after the first start): no apps until then.
			return new ArrayList<ValdefenApp>();
		}
		// Parse errors are only printed. apps then keeps whatever entries were added before the
		// failure and stays cached, so a bad list is not re-parsed until the cache is cleared
		// again.
		try {
			apps = new ArrayList<ValdefenApp>();
			JSONObject applicationsListJson = new JSONObject(applicationsListString);
			// "entry" may be an array or a single object. getJSONArray throws on a single object,
			// and the catch parses it as one app. If an array element fails to parse, the catch's
			// getJSONObject throws too and falls to the outer handler.
			try {
				JSONArray entry = applicationsListJson.getJSONArray("entry");
				for (int i = 0; i < entry.length(); ++i) {
					JSONObject appJson = (JSONObject) entry.get(i);
					ValdefenApp app = valdefenAppFromJsonObject(appJson);
					apps.add(app);
				}
			} catch (JSONException je) {
				JSONObject appJson = applicationsListJson.getJSONObject("entry");
				ValdefenApp app = valdefenAppFromJsonObject(appJson);
				apps.add(app);
			}
			if(applicationsListJson.has("puid")) {
				mPlatformId = applicationsListJson.getString("puid");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The map is keyed by numeric app id, with the wanted position as the value. With an empty
		// map the parsed order is kept as is.
		final HashMap<Integer, Integer> sortingMap = ((ValdefenApplication) context.getApplicationContext()).getConfig()
				.getAppPickerSorting();
		if (sortingMap.size() != 0) {
			Collections.sort(apps, new Comparator<ValdefenApp>() {
				private int compareNum(int a, int b) {
					return a - b;
				}

				@Override
				public int compare(ValdefenApp app0, ValdefenApp app1) {
					Integer order0 = null;
					Integer order1 = null;
					try {
						// An id that is not an integer matches no entry either.
						int id0 = NumberUtils.toInt(app0.getId(), Integer.MIN_VALUE);
						int id1 = NumberUtils.toInt(app1.getId(), Integer.MIN_VALUE);

						order0 = sortingMap.get(id0);
						order1 = sortingMap.get(id1);

						// Apps without a position go after those with one, and two such apps
						// compare equal. Because Collections.sort is stable, they keep their
						// parsed order. Example: with the map {7:0, 3:1}, ids 3, 9, 7 sort as 7,
						// 3, 9.
						if (order0 == null && order1 == null) {
							return 0;
						}
						if (order0 == null) {
							return 1;
						}
						if (order1 == null) {
							return -1;
						}

						return compareNum(order0, order1);
					} catch (NumberFormatException e) {
						return 0;
					}
				}
			});
		}

		return apps;
	}

	synchronized public void invalidateAppsSorting() {
		// データを破棄して次回再生成させる
		apps = null;
	}

	private ValdefenApp valdefenAppFromJsonObject(JSONObject appJson) throws JSONException {
		String id = appJson.getString(JSON_APP_ID);
		String shortName = appJson.getString(JSON_APP_NAME);
		String url = appJson.getString(JSON_APP_URL);
		String imageUrl = appJson.getString(JSON_APP_ICON_URL);
		ValdefenApp app = new ValdefenApp(id, shortName, url, imageUrl);
		return app;
	}

	/**
	 * Records each app's index in appsStore as its position, keyed by its integer id. Ids that are
	 * not integers are skipped and so sort last. If an id appears twice, the later index wins.
	 * Every element must be a ValdefenApp or the cast throws.
	 */
	public void updateAppSorting(Config config, final ArrayList<Parcelable> appsStore) {
		HashMap<Integer, Integer> appsOrder = new HashMap<Integer, Integer>();
		for (int i = 0; i < appsStore.size(); ++i) {
			ValdefenApp app = (ValdefenApp) appsStore.get(i);
			try {
				appsOrder.put(Integer.parseInt(app.getId()), i);
			} catch (NumberFormatException e) {
				continue;
			}
		}
		config.setAppPickerSorting(appsOrder);
		invalidateAppsSorting();
	}

	/**
	 * Null until getApps has parsed a list that carries "puid". The value is kept across cache
	 * clears.
	 */
	public String getPlatformId() {
		return mPlatformId;
	}
}
