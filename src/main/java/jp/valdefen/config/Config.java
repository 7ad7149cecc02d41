/*
 * Keeps the server's settings JSON as a string in default SharedPreferences and parses it again
 * only when the stored string changes. Every getter that reads a setting goes through that cached
 * object and returns null or a default for a missing key. setSettings stores a JSON only when
 * every REQUIRED_SETTINGS entry is non-empty, then names the session after it. The remaining
 * methods each read or commit one preference key, such as launch counters, the report date and the
 * app picker order.
 */
package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import jp.valdefen.BuildConfig;
import jp.valdefen.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server settings (the settings JSON, kept in default preferences under "settings") and the user's
 * stored choices and counters.
 */
public class Config {
	public static boolean debuggable = BuildConfig.DEBUG;
	public static String URL_SETTINGS = BuildConfig.URL_SETTINGS;

	private static final String KEY_SETTINGS = "settings";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long REPORT_DEVICE_INFO_INTERVAL = 24 * 60 * 60 * 1000L;

	/** Settings every job reads; a settings JSON without one of them is not used. */
	private static final String[] REQUIRED_SETTINGS = { "sessionName", "baseUrl", "cookieDomain",
			"cookiePlDomain", "appVersionCookieName", "appTypeCookieName", "appTypeCookieValue",
			"androidTokenCookieName", "trackingCookieName", "pseudoTermIdCookieName", "mailToPhotoSubmit",
			"locationCheckKey", "felicaAllianceCode", "urlOfStart", "urlOfPlTop", "urlOfUpgrade",
			"urlOfApplicationsUrl", "urlOfAreas", "urlOfPhotoUpload", "urlOfProfileCameraButton",
			"urlOfFelicaInviteButton", "urlOfSingleCheckIn", "urlOfSingleCheckInLink",
			"urlOfSingleCheckInPost", "urlOfMulticastCheckIn", "urlOfMulticastCheckInLink",
			"urlOfMulticastCheckInPost", "urlOfNotificationDevicePost", "urlOfNotificationDeviceDelete",
			"urlOfBillingLibraryV3Deposit", "urlOfNotificationList" };

	/**
	 * The application context when there is one, so a Config built from an activity does not hold
	 * that activity.
	 */
	private Context context;
	/**
	 * Built from the same context; setSettings renames it and allClear clears its sid.
	 */
	private Session session;
	/**
	 * The stored string last parsed successfully; settings() compares against it to skip parsing
	 * again.
	 */
	private String settingsString;
	/**
	 * Starts empty, so setting getters return null or their defaults until a settings JSON has
	 * been stored.
	 */
	private JSONObject settings = new JSONObject();

	public Config(Context context) {
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
		this.session = new Session(this.context);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Keeps the settings when every required entry is there, and names the session cookie after
	 * them.
	 */
	public boolean setSettings(JSONObject json) {
		for (String key : REQUIRED_SETTINGS) {
			// A missing key and an empty value both fail: a JSON without "urlOfAreas" returns
			// false, and nothing is stored or renamed.
			if (json.optString(key, "").length() == 0) {
				return false;
			}
		}
		// commit writes synchronously, so the next settings() call already sees the new string and
		// parses it.
		prefs().edit().putString(KEY_SETTINGS, json.toString()).commit();
		session.setName(json.optString("sessionName"));
		return true;
	}

	/**
	 * Synchronized so two threads do not parse and swap the cache at once. If parsing fails, the
	 * previous object is kept and settingsString is not updated, so the same string is tried again
	 * on the next call.
	 */
	private synchronized JSONObject settings() {
		String stored = prefs().getString(KEY_SETTINGS, null);
		// With nothing stored, the current object is returned: empty at first.
		if (stored != null && !stored.equals(settingsString)) {
			try {
				settings = new JSONObject(stored);
				settingsString = stored;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return settings;
	}

	private String setting(String key) {
		// Returns null for a key the settings lack.
		return settings().optString(key, null);
	}

	public static long getExpireTime() {
		try {
			// Parses the build's expiry date as midnight in the device's time zone, in epoch
			// milliseconds; a date that does not parse gives 0.
			return new SimpleDateFormat("yyyy-MM-dd").parse(BuildConfig.APK_EXPIRE_DATE).getTime();
		} catch (ParseException e) {
			return 0L;
		}
	}

	/** Forgets the settings, the user's choices and the session. */
	public static void allClear(Context context) {
		// Clears every default preference, including the settings, the pseudo terminal id and all
		// counters.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		// A fresh Config reads the cleared preferences; its session sid is then cleared too.
		new Config(context).getSession().setSid(null);
	}

	public Session getSession() {
		return session;
	}

	public int getVersionCode() {
		return BuildConfig.VERSION_CODE;
	}

	public String getVersionName() {
		return BuildConfig.VERSION_NAME;
	}

	/**
	 * The setting getters read whatever the stored JSON has. Keys outside REQUIRED_SETTINGS, such
	 * as urlOfStartForNotLogin, urlOfPhotoActivity, urlOfDeviceInfoPost and
	 * urlOfInAppBillingSuccess, may be null even after setSettings succeeded.
	 */
	public String getBaseUrl() { return setting("baseUrl"); }
	/** The server's own domain until the settings name the cookie domain. */
	public String getCookieDomain() { return settings().optString("cookieDomain", BuildConfig.SERVER_DOMAIN); }
	public String getCookiePlDomain() { return setting("cookiePlDomain"); }
	public String getAppVersionCookieName() { return setting("appVersionCookieName"); }
	public String getAppTypeCookieName() { return setting("appTypeCookieName"); }
	public String getAppTypeCookieValue() { return setting("appTypeCookieValue"); }
	public String getAndroidTokenCookieName() { return setting("androidTokenCookieName"); }
	public String getTrackingCookieName() { return setting("trackingCookieName"); }
	public String getPseudoTermIdCookieName() { return setting("pseudoTermIdCookieName"); }
	public String getMailToPhotoSubmit() { return setting("mailToPhotoSubmit"); }
	public String getLocationCheckKey() { return setting("locationCheckKey"); }
	public String getFelicaAllianceCode() { return setting("felicaAllianceCode"); }
	public String getUrlOfStart() { return setting("urlOfStart"); }
	public String getUrlOfStartForNotLogin() { return setting("urlOfStartForNotLogin"); }
	public String getUrlOfPlTop() { return setting("urlOfPlTop"); }
	public String getUrlOfUpgrade() { return setting("urlOfUpgrade"); }
	public String getUrlOfApplicationsUrl() { return setting("urlOfApplicationsUrl"); }
	public String getUrlOfAreas() { return setting("urlOfAreas"); }
	public String getUrlOfPhotoUpload() { return setting("urlOfPhotoUpload"); }
	/** The address a posted photo's id is appended to for its page. */
	public String getUrlOfPhotoActivity() { return setting("urlOfPhotoActivity"); }
	public String getUrlOfProfileCameraButton() { return setting("urlOfProfileCameraButton"); }
	public String getUrlOfFelicaInviteButton() { return setting("urlOfFelicaInviteButton"); }
	public String getUrlOfSingleCheckIn() { return setting("urlOfSingleCheckIn"); }
	public String getUrlOfSingleCheckInLink() { return setting("urlOfSingleCheckInLink"); }
	public String getUrlOfSingleCheckInPost() { return setting("urlOfSingleCheckInPost"); }
	public String getUrlOfMulticastCheckIn() { return setting("urlOfMulticastCheckIn"); }
	public String getUrlOfMulticastCheckInLink() { return setting("urlOfMulticastCheckInLink"); }
	public String getUrlOfMulticastCheckInPost() { return setting("urlOfMulticastCheckInPost"); }
	public String getUrlOfNotificationDevicePost() { return setting("urlOfNotificationDevicePost"); }
	public String getUrlOfNotificationDeviceDelete() { return setting("urlOfNotificationDeviceDelete"); }
	public String getUrlOfDeviceInfoPost() { return setting("urlOfDeviceInfoPost"); }
	public String getUrlOfBillingLibraryV3Deposit() { return setting("urlOfBillingLibraryV3Deposit"); }
	public String getUrlOfInAppBillingSuccess() { return setting("urlOfInAppBillingSuccess"); }
	public String getUrlOfNotificationList() { return setting("urlOfNotificationList"); }

	/** The oldest version code the server still serves; 0 when it names none. */
	public int getRequiredVersionCode() {
		// Without the entry this is 0, which no version code exceeds, so no update is required.
		return settings().optInt("requiredVersionCode", 0);
	}

	/** The two words of the system's location settings screen, or null when the server gives none. */
	public String[] getLocationSettingWording() {
		JSONArray wording = settings().optJSONArray("locationSettingWording");
		// Fewer than two entries gives null; entries after the second are ignored.
		if (wording == null || wording.length() < 2) {
			return null;
		}
		return new String[] { wording.optString(0), wording.optString(1) };
	}

	public boolean acceptNotification() {
		// Notifications count as accepted until the user turns them off.
		return prefs().getBoolean(context.getString(R.string.pref_key_notification), true);
	}

	public boolean isAutoRegisterSettingON() {
		return prefs().getBoolean(context.getString(R.string.pref_key_autoregister), false);
	}

	public boolean isUseFloatingNavigation() {
		return prefs().getBoolean(context.getString(R.string.pref_key_use_floating_navigation), false);
	}

	/** A fresh value for the request token cookie. */
	public String generateToken() {
		// Random on every call and never stored.
		return UUID.randomUUID().toString();
	}

	/** An id made once on this device and kept. */
	public String getPseudoTermIdCookieString() {
		// Made on the first call and committed, then returned unchanged until allClear removes it.
		String id = prefs().getString("pseudoTermId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs().edit().putString("pseudoTermId", id).commit();
		}
		return id;
	}

	public String getReferrerAtInstalled() {
		return prefs().getString("referrerAtInstalled", "");
	}

	public String getC2DMRegistrationId() {
		return prefs().getString("c2dmRegistrationId", "");
	}

	public void setC2DMRegistrationId(String id) {
		prefs().edit().putString("c2dmRegistrationId", id).commit();
	}

	public float getDevicePixcelRatio() {
		// 0 until a ratio has been stored.
		return prefs().getFloat("devicePixcelRatio", 0.0F);
	}

	public void setDevicePixcelRatio(float ratio) {
		prefs().edit().putFloat("devicePixcelRatio", ratio).commit();
	}

	public void setDisplayedBookmarkList(boolean displayed) {
		prefs().edit().putBoolean("displayedBookmarkList", displayed).commit();
	}

	public String getInstallDate() {
		return prefs().getString("installDate", null);
	}

	public void setInstallDate(String date) {
		prefs().edit().putString("installDate", date).commit();
	}

	public boolean isProposalReview() {
		return prefs().getBoolean("proposalReview", false);
	}

	public void setProposalReview(boolean proposed) {
		prefs().edit().putBoolean("proposalReview", proposed).commit();
	}

	public boolean getShowDialogForDoCoMoAPI() {
		return prefs().getBoolean("showDialogForDoCoMoAPI", true);
	}

	public void setShowDialogForDoCoMoAPI(boolean show) {
		prefs().edit().putBoolean("showDialogForDoCoMoAPI", show).commit();
	}

	public int getNumberOfLaunces() {
		return prefs().getInt("numberOfLaunches", 0);
	}

	public void incrementNumberOfLaunches() {
		// Reads and then writes, so two launches counted at the same moment could count as one.
		prefs().edit().putInt("numberOfLaunches", getNumberOfLaunces() + 1).commit();
	}

	public int getVersionCodeOfLastLaunch() {
		return prefs().getInt("versionCodeOfLastLaunch", 0);
	}

	public void updateVersionCodeOfLastLaunch() {
		prefs().edit().putInt("versionCodeOfLastLaunch", getVersionCode()).commit();
	}

	public boolean isFirstLaunchOfThisVersion() {
		// Also true on the very first launch, when nothing is stored and the last version reads as
		// 0.
		return getVersionCodeOfLastLaunch() != getVersionCode();
	}

	public boolean isUpdatedAndFirstLaunchOfThisVersion() {
		int last = getVersionCodeOfLastLaunch();
		// 0 means never recorded and is excluded; last 41 with current 42 is true, and an equal or
		// lower current version is false.
		return last != 0 && last < getVersionCode();
	}

	public boolean isNeedReportDeviceInfo() {
		// With no report stored, the time since 0 exceeds a day, so a report is due; after
		// updateReportDeviceInfoDate it is due again 86,400,000 ms later.
		return System.currentTimeMillis() - prefs().getLong("reportDeviceInfoDate", 0L) > REPORT_DEVICE_INFO_INTERVAL;
	}

	public void updateReportDeviceInfoDate() {
		prefs().edit().putLong("reportDeviceInfoDate", System.currentTimeMillis()).commit();
	}

	/** App id to its place in the app picker. */
	public HashMap<Integer, Integer> getAppPickerSorting() {
		HashMap<Integer, Integer> sorting = new HashMap<Integer, Integer>();
		try {
			// JSON object keys are strings, so each app id is stored as text and turned back into
			// an Integer here.
			JSONObject json = new JSONObject(prefs().getString("appPickerSorting", "{}"));
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				sorting.put(Integer.valueOf(key), json.getInt(key));
			}
		} catch (JSONException e) {
			// Pairs read before a JSONException stay in the returned map.
			e.printStackTrace();
		}
		return sorting;
	}

	public void setAppPickerSorting(HashMap<Integer, Integer> sorting) {
		JSONObject json = new JSONObject();
		try {
			for (Integer id : sorting.keySet()) {
				json.put(String.valueOf(id), sorting.get(id));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Replaces the whole stored order with this map.
		prefs().edit().putString("appPickerSorting", json.toString()).commit();
	}
}
