/*
 * Keeps session state in shared preferences: the session name in the default preferences and the
 * sid in a separate private file named by PREFERENCE_NAME. Both getters return null when nothing
 * is stored. signOut clears the WebView cookies and leaves both stored values untouched.
 */
package jp.valdefen.config;

import android.content.Context;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class Session {
	private static String PREFERENCE_NAME = "jp.valdefen.session";
	private Context context;

	Session(Context context) {
		this.context = context;
	}

	public void setName(String sessionName) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("sessionName", sessionName).commit();
	}

	public String getName() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"sessionName", null);
	}

	public void setSid(String sid) {
		context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString("sid", sid)
				.commit();
	}

	public String getSid() {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString("sid",
				null);
	}

	/**
	 * createInstance must run before CookieSyncManager.getInstance, which otherwise throws. sync
	 * pushes the cleared cookie store to persistent storage.
	 */
	public void signOut() {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}
}
