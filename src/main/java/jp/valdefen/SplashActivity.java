/*
 * Shows a splash screen while the app gets ready to start. onCreate counts the launch, records the
 * install date and sends start analytics. onResume then decides how this activity is started as a
 * Runnable on a worker thread. run waits for the network, loads the settings JSON in debug mode or
 * on the first launch, sets the cookies, checks for a location authorization URL, keeps the splash
 * up for a minimum time and posts finish to the UI thread. Because run works off the UI thread,
 * every dialog it needs is posted through the handler.
 */
package jp.valdefen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.valdefen.api.docomo.DoCoMoAPI;
import jp.valdefen.api.docomo.DoCoMoLocationInfo;
import jp.valdefen.api.docomo.ResultInfo;
import jp.valdefen.config.Config;
import jp.valdefen.config.UrlConfig;
import jp.valdefen.libs.ValdefenAppInfo;
import jp.valdefen.util.AnalyticsUtil;
import jp.valdefen.util.DebugLog;
import jp.valdefen.util.DialogUtil;
import jp.valdefen.util.HTTP;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the Runnable given to each new worker thread, so fields set in onCreate,
 * such as isFirstLaunch and numOfLaunches, are read from those threads.
 */
public class SplashActivity extends ValdefenActivity implements Runnable  {
	private static final String TAG = "SplashActivity";
	/**
	 * Minimum splash time on later launches; run sleeps away whatever part of it the startup work
	 * did not use.
	 */
	private static final int MINIMUM_SPLASHTIME = 1000; // ms
	private static final int MINIMUM_SPLASHTIME_FIRSTTIME = 2500; // ms
	private AnimationDrawable splashAnimation;

	private Dialog dialogForDebug;
	private Dialog dialogForAcceptance;

	/**
	 * The default is replaced in onCreate before onResume can start run.
	 */
	private boolean isFirstLaunch = true;
	/**
	 * Holds the count as stored before this onCreate increments it, so the current launch is not
	 * included.
	 */
	private int numOfLaunches;

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.v(TAG, "onCreate(savedInstanceState)");

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.splash);

		// Clears any authorization URL left from an earlier start; checkDoCoMoAPIIsAvailable may
		// set it again during run.
		getApplicationContext().setUrlOfShowSPModeDialog(StringUtils.EMPTY);

		numOfLaunches = getConfig().getNumberOfLaunces();
		getConfig().incrementNumberOfLaunches();

		String versionName = getConfig().getVersionName();
		AnalyticsUtil analyticsUtil = getValdefenApplication().getAnalyticsUtil();

		isFirstLaunch = getApplicationContext().isFirstLaunch();
		String installDate = null;
		if (isFirstLaunch) {
			// remember the install date on the very first launch
			Date date = new Date();
			// Formats the date as eight digits: four for the year, then two each for month and
			// day.
			installDate = new SimpleDateFormat("yyyyMMdd").format(date);
			getConfig().setInstallDate(installDate);
			analyticsUtil.trackPageView("/install/" + (ValdefenAppInfo.isFromAuOneMarket(this) ? "au/" : "a/") + versionName);
		}
		if( installDate == null) {
			installDate = getConfig().getInstallDate();
		}
		// Set before the start page view below, so that page view carries the install date.
		analyticsUtil.setCustomVar(AnalyticsUtil.SLOT_NO1, "installDate", installDate, AnalyticsUtil.SCOPE_PAGE);

		analyticsUtil.trackPageView("/start/" + (ValdefenAppInfo.isFromAuOneMarket(this) ? "au/" : "a/") + versionName);

		// for Splash Image Animation
		ImageView splashImageView = (ImageView) findViewById(R.id.splash_image);
		splashImageView.setBackgroundResource(R.drawable.splash01);
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.v(TAG, "onResume");
		if( Config.debuggable ) {
			// An expired debug build stops here without starting run, so the splash stays until
			// the dialog's OK finishes the activity.
			if (System.currentTimeMillis() > Config.getExpireTime()) {
				showExpireApkDialog();
				return;
			}
			getConfig().getSession().signOut();
			if( dialogForDebug == null ) {
				View view = LayoutInflater.from(this).inflate(R.layout.dialog, null);
				final EditText edit = (EditText)view.findViewById(R.id.dialog_text);
				edit.setText(Config.URL_SETTINGS);
				dialogForDebug = new AlertDialog.Builder(this)
				.setTitle("URL\u8a2d\u5b9a")
				.setIcon(R.drawable.kuma)
				.setMessage("\u30b5\u30fc\u30d0\u306eURL\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044")
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								// Saves the typed URL and clears the config and URL caches before
								// run starts, so run's settings fetch uses the new URL; the text
								// "crash" makes run throw a test exception.
								Config.URL_SETTINGS = edit.getText().toString();
								Config.allClear(SplashActivity.this);
								UrlConfig.clearAll();
								(new Thread(SplashActivity.this)).start();
							}
						}).create();
			}
			if( !dialogForDebug.isShowing() ) DialogUtil.show(dialogForDebug);
		}else{
			if (this.isFirstLaunch) {
				// installs from the au market must accept the terms first
				if (ValdefenAppInfo.isFromAuOneMarket(this)) {
					showDialogForAcceptance();
				} else {
					(new Thread(this)).start();
				}
			} else {
				(new Thread(this)).start();
				// update cookie
				setVersionCookie();
				// refresh the settings in the background
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// The false result is ignored here, so a failed background refresh does
						// not stop startup, which relies on the settings already stored.
						getJSONSettings();
					}
				});
				thread.start();
			}
		}
	}

	/**
	 * The positive button starts run; cancelling, for example with the back key, finishes with
	 * RESULT_CANCELED instead.
	 */
	private void showDialogForAcceptance() {
		if (dialogForAcceptance == null) {

			View view = LayoutInflater.from(this).inflate(R.layout.dialog_acceptance, null);

			dialogForAcceptance = new AlertDialog.Builder(this)
					.setTitle(R.string.confirm)
					.setIcon(R.drawable.kuma)
					.setView(view)
					.setPositiveButton(R.string.start_app, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							(new Thread(SplashActivity.this)).start();
						}})
					.create();
			dialogForAcceptance.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});
		}
		if (!dialogForAcceptance.isShowing()) {
			DialogUtil.show(dialogForAcceptance);
		}
	}

	/**
	 * The dialog is not cancelable, so pressing OK and finishing is the only way out.
	 */
	private void showExpireApkDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog
				.setIcon(R.drawable.error_kuma)
				.setTitle(getString(R.string.apk_expire_dialog_title))
				.setMessage(getString(R.string.apk_expire_dialog_message))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								setResult(Activity.RESULT_CANCELED);
								finish();
							}
						});
		DialogUtil.show(dialog);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public void run() {
		DebugLog.v(TAG, "run");
		// Timing starts before the network wait, so time spent waiting counts toward the minimum
		// splash time.
		long beforeTime = System.currentTimeMillis();
		// wait for the network, giving up after five checks
		for (int i = 0; i < 5; i++) {
			if (((ValdefenApplication) getApplication()).networkIsConnected()) {
				break;
			}
			// On the fifth failed check it returns without sleeping, so there are at most four 500
			// ms sleeps, about 2 s, before the timeout dialog is posted to the UI thread.
			if (i == 4) {
				dismissProgressDialog();
				handler.post(new NetworkTimeoutTask());
				return;
			}

			try {
				Thread.sleep(500L);
			} catch (Exception e) {
				// nop
			}
		}

		if (Config.debuggable && StringUtils.equals(Config.URL_SETTINGS, "crash")) {
			throw new RuntimeException("Test Crash");
		}

		// Other launches skip the blocking fetch and use the stored settings, while onResume
		// refreshes them in the background.
		if (Config.debuggable || this.isFirstLaunch) {
			DebugLog.d(TAG, "isFirstLaunch call getJSONSettings");
			boolean settingsLoaded = getJSONSettings();
			// update cookie
			setVersionCookie();
			if (!settingsLoaded) {
				dismissProgressDialog();
				finishAfterAlert(getString(R.string.settings_error), getString(R.string.settings_error_occurred));
				return;
			}
		}
		// Sets the request-token cookie to an empty value on every start.
		setCookie(getConfig().getCookieDomain(), "androidRequestToken", StringUtils.EMPTY);
		String sid = getConfig().getSession().getSid();
		// The session cookie is set only when a sid exists.
		if( sid != null ) {
			setCookie(getConfig().getCookieDomain(), getConfig().getSession().getName(), sid);
		}
		checkDoCoMoAPIIsAvailable();

		setResult(Activity.RESULT_OK);

		long splashTime = System.currentTimeMillis() - beforeTime;
		// Example: if the work took 300 ms, a first launch sleeps 2200 ms and a later launch
		// sleeps 700 ms; if it took 1200 ms on a later launch, there is no sleep.
		long minSplashTime = (this.isFirstLaunch ? MINIMUM_SPLASHTIME_FIRSTTIME : MINIMUM_SPLASHTIME);
		// keep the splash visible for at least the minimum time
		if (splashTime < minSplashTime) {
			try {
				Thread.sleep(minSplashTime - splashTime);
			} catch (InterruptedException e) {
				Log.e(TAG, e.toString());
			}
		}
		dismissProgressDialog();
		DebugLog.d(TAG, "Activity finish!!");
		// finish must run on the UI thread; the debug dialog is dismissed first so it is not left
		// attached to a finishing activity.
		postToHandler(new Runnable() {
			public void run() {
				if (dialogForDebug != null && dialogForDebug.isShowing()) {
					dialogForDebug.dismiss();
				}
				finish();
			}
		});

	}

	/**
	 * Loads the settings JSON, retrying up to three times.
	 *
	 * @return false if the settings could not be loaded
	 */
	private boolean getJSONSettings() {
		// Success also marks the config dirty. After each failure loopCount equals i + 1, so the
		// third failure returns false without a final sleep: at most two 500 ms pauses.
		DebugLog.d(TAG, "getJSONSettings -- start --");
		JSONObject result = null;
		int loopCount = 0;
		for (int i = 0; i < 3; i++) {
			result = getSettings();

			// A null response, a parse failure or setSettings returning false all count as a
			// failed attempt.
			if (result != null && getConfig().setSettings(result)) {
				getApplicationContext().setConfigDirty(true);
				break;
			}

			loopCount++;

			if (loopCount == 3) {
				return false;
			}

			try {
				Thread.sleep(500);
			} catch (Exception e) {
				// nop
			}
		}

		return true;
	}

	/**
	 * Stores the sp-mode authorization URL when the DoCoMo location API asks for authorization.
	 */
	private boolean checkDoCoMoAPIIsAvailable() {
		DebugLog.d(TAG, "checkDoCoMoAPIIsAvailable");
		ValdefenApplication application = this.getApplicationContext();

		// Skipped when fewer than two earlier launches were counted, or when the API check reports
		// it unavailable for this application.
		if (numOfLaunches < 2 || !DoCoMoAPI.isAvailableDoCoMoAPI(application)) {
			return false;
		}

		// A stored config flag must allow the dialog before any location request is made.
		if (!getConfig().getShowDialogForDoCoMoAPI()) {
			return false;
		}
		DoCoMoAPI apiDoCoMo = new DoCoMoAPI(getApplicationContext());
		DoCoMoLocationInfo locationInfo = apiDoCoMo.getLocationInfo();
		ResultInfo resultInfo = (locationInfo == null) ? null : locationInfo.getResultInfo();

		// Either authorization flag stores the URL in the application object; a null location or
		// result leaves it as cleared in onCreate.
		if (resultInfo != null && (resultInfo.isNeedToAuthroize() || resultInfo.isNeedToAuthroizeAll())) {
			String url = resultInfo.getUrlForAuthorize();
			getApplicationContext().setUrlOfShowSPModeDialog(url);
		}

		return false;
	}

	/**
	 * Fetches the settings JSON from the server.
	 */
	private JSONObject getSettings() {
		// A null response means nothing is parsed, and the method returns null.
		String json = HTTP.get(Config.URL_SETTINGS, null);
		JSONObject jsonObj = null;

		if (json != null) {
			DebugLog.v(TAG, "setting json=" + json);
			try {
				jsonObj = new JSONObject(json);
			} catch (JSONException e) {
				// A parse error is only logged; the null result counts as a failed attempt in
				// getJSONSettings.
				e.printStackTrace();
			}
		}
		return jsonObj;
	}

	/**
	 * Posted by run when the network never connects. Retry shows a progress dialog and starts a
	 * new run thread, which begins the five checks again.
	 */
	private class NetworkTimeoutTask implements Runnable {
		public void run() {
			// Avoids showing a dialog on an activity that is already finishing.
			if (isFinishing()) {
				return;
			}
			getValdefenApplication().getAnalyticsUtil().trackPageView("/error/start/a/" + getConfig().getVersionName());
			AlertDialog.Builder dialog = new AlertDialog.Builder(SplashActivity.this)
					.setIcon(R.drawable.error_kuma)
					.setTitle(getString(R.string.network_error))
					.setMessage(getString(R.string.network_error_occurred))
					.setCancelable(false)
					.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showProgressDialog(getString(R.string.waiting_for_network));
							new Thread(SplashActivity.this).start();
						}

					})
					.setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					});
			DialogUtil.show(dialog);
		}
	}

	/**
	 * Shows an error dialog whose only button quits the app.
	 *
	 * @param title
	 * @param message
	 */
	private void finishAfterAlert(final String title, final String message) {
		// Posted because the caller runs on a worker thread; it sends the same error page view as
		// the network timeout.
		handler.post(new Runnable() {
			public void run() {
				if (isFinishing()) {
					return;
				}
				getValdefenApplication().getAnalyticsUtil().trackPageView("/error/start/a/" + getConfig().getVersionName());
				AlertDialog.Builder dialog = new AlertDialog.Builder(SplashActivity.this)
						.setIcon(R.drawable.error_kuma)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setNeutralButton(R.string.quit_app, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								setResult(Activity.RESULT_CANCELED);
								finish();
							}
						});
				DialogUtil.show(dialog);
			}
		});
	}

	private void setVersionCookie() {
		// The version code is sent as a decimal string, for example 42 becomes "42".
		String appVer = Integer.toString(getConfig().getVersionCode());
		// Called after the settings load in run and on every resume that is not the first launch.
		setCookie(getConfig().getCookieDomain(), getConfig().getAppVersionCookieName(), appVer);
		setCookie(getConfig().getCookieDomain(), getConfig().getAppTypeCookieName(), getConfig().getAppTypeCookieValue());
	}

	private ValdefenApplication getValdefenApplication() {
		return (ValdefenApplication) getApplication();
	}
}
