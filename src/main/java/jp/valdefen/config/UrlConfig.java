/*
 * Holds a process-wide key-to-URL map behind the static setUrl, getUrl and clearAll, all routed
 * through one lazily created instance. Only getInstance is synchronized; the map itself is a plain
 * HashMap.
 */
package jp.valdefen.config;

import java.util.HashMap;

/**
 * アプリケーション内に保持されるURL設定
 */
public class UrlConfig {

	private HashMap<String, String> mUrlMap = new HashMap<String, String>();
	private static UrlConfig instance;

	private UrlConfig() {
	}

	public static String getUrl(String key) {
		return UrlConfig.getInstance().getUrlString(key);
	}

	private static synchronized UrlConfig getInstance() {
		if (instance == null) {
			instance = new UrlConfig();
		}
		return instance;
	}

	public static void clearAll() {
		UrlConfig.getInstance().clearAllSetting();
	}

	private String getUrlString(String key) {
		return mUrlMap.get(key);
	}

	public static void setUrl(String key, String url) {
		UrlConfig.getInstance().setUrlString(key, url);
	}

	/**
	 * Null keys are ignored rather than stored. Null URLs are stored, so getUrl returns null both
	 * for them and for unknown keys.
	 */
	private void setUrlString(String key, String url) {
		if (key == null) {
			return;
		}
		mUrlMap.put(key, url);
	}

	private void clearAllSetting() {
		mUrlMap.clear();
	}
}
