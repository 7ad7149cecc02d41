package jp.valdefen;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Picture;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;

import jp.valdefen.api.docomo.DoCoMoAPI;
import jp.valdefen.api.docomo.DoCoMoLocationInfo;
import jp.valdefen.config.AppConfig;
import jp.valdefen.config.Config;
import jp.valdefen.util.AnalyticsUtil;
import jp.valdefen.util.LocationUtil;

/**
 * The application: config, app list, analytics, network and carrier state, and the location
 * measurement that the check-in screens share.
 */
public class ValdefenApplication extends Application {
	/**
	 * The broadcast is limited to this package by setPackage in onLocation.
	 */
	public static final String ACTION_CHANGED_LOCATION = "jp.valdefen.action.CHANGED_LOCATION";

	private static final String CARRIER_DOCOMO = "44010";
	private static final String CARRIER_SOFTBANK = "44020";

	/** The page captured for ScreenshotActivity. */
	public Picture screenShot;

	private Config config;
	/**
	 * When true, the next getConfig builds a fresh Config, with a new Session.
	 */
	private boolean configDirty;
	private AppConfig appConfig;
	private AnalyticsUtil analyticsUtil;
	private String encryptedFelicaKazasuID;
	private String urlOfShowSPModeDialog;

	/**
	 * One location per provider name, the latest. It is emptied at each startLocationMeasurement.
	 */
	private final HashMap<String, Location> locations = new HashMap<String, Location>();
	private LocationListener locationListener;
	private PowerManager.WakeLock wakeLock;
	private DoCoMoLocationInfo doCoMoLocationInfo;

	@Override
	public void onCreate() {
		super.onCreate();
		config = new Config(this);
		appConfig = new AppConfig(this);
		analyticsUtil = new AnalyticsUtil(this);
	}

	/**
	 * Synchronized so that checking the dirty flag and rebuilding happen as one step.
	 */
	public synchronized Config getConfig() {
		if (configDirty) {
			config = new Config(this);
			configDirty = false;
		}
		return config;
	}

	public synchronized void setConfigDirty(boolean dirty) {
		configDirty = dirty;
	}

	public AppConfig getAppConfig() {
		return appConfig;
	}

	public AnalyticsUtil getAnalyticsUtil() {
		return analyticsUtil;
	}

	public boolean isReleaseBuild() {
		return "release".equals(BuildConfig.BUILD_TYPE);
	}

	/** True until the install date is kept on the first launch. */
	public boolean isFirstLaunch() {
		return getConfig().getInstallDate() == null;
	}

	/** True when the server asks for a newer version than this one. */
	public boolean isUpdateRequired() {
		// Without requiredVersionCode the settings give 0, which never exceeds a positive version
		// code.
		return getConfig().getRequiredVersionCode() > getConfig().getVersionCode();
	}

	public String getEncryptedFelicaKazasuID() {
		return encryptedFelicaKazasuID;
	}

	public void setEncryptedFelicaKazasuID(String id) {
		encryptedFelicaKazasuID = id;
	}

	public String getUrlOfShowSPModeDialog() {
		return urlOfShowSPModeDialog;
	}

	public void setUrlOfShowSPModeDialog(String url) {
		urlOfShowSPModeDialog = url;
	}

	private NetworkInfo getActiveNetworkInfo() {
		return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public boolean networkIsConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isMobileConnectivity() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public String getActiveNetworkTypeName() {
		NetworkInfo info = getActiveNetworkInfo();
		return info == null ? null : info.getTypeName();
	}

	private String getSimOperator() {
		return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
	}

	public boolean isCarrierDoCoMo() {
		// getSimOperator is empty without a SIM, which matches neither carrier.
		return CARRIER_DOCOMO.equals(getSimOperator());
	}

	public boolean isCarrierSoftBank() {
		return CARRIER_SOFTBANK.equals(getSimOperator());
	}

	// MARK - location

	private LocationManager getLocationManager() {
		return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isGPSLocationEnabled() {
		return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetworkLocationEnabled() {
		return getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public List<String> getEnabledLocationProviders() {
		return getLocationManager().getProviders(true);
	}

	/**
	 * Starts measuring on the enabled providers. The locations of the last measurement are forgotten
	 * even when no provider can start, so a later check-in never posts an old fix.
	 *
	 * @return 1 both providers, 2 network only, 3 network only where the sp-mode API could help,
	 *         -1 no provider, -2 no permission, -3 GPS only (the network provider is needed too),
	 *         -4 already measuring
	 */
	public synchronized int startLocationMeasurement() {
		// The permission is checked before the running test, so this gives -2 even while a
		// measurement runs.
		if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return -2;
		}
		// A listener is set only while a measurement runs; stopLocationMeasurement clears it.
		if (locationListener != null) {
			return -4;
		}
		locations.clear();
		boolean gps = isGPSLocationEnabled();
		boolean network = isNetworkLocationEnabled();
		if (!gps && !network) {
			return -1;
		}
		// With GPS only, no updates are requested and no wake lock is taken.
		if (!network) {
			return -3;
		}

		// The lock is held until stopLocationMeasurement(true) or releaseWakeLock;
		// stopLocationMeasurement(false) keeps it.
		acquireWakeLock();
		locationListener = new MeasurementListener();
		LocationManager lm = getLocationManager();
		// Zero time and distance deliver every fix. Callbacks run on the main looper.
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListener, getMainLooper());
		if (gps) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener, getMainLooper());
			return 1;
		}
		// With the network provider alone, the sp-mode API is asked as well, and its fix joins the
		// map under its own provider name.
		if (DoCoMoAPI.isAvailableDoCoMoAPI(this)) {
			requestDoCoMoLocationInfo();
			return 3;
		}
		return 2;
	}

	public synchronized void stopLocationMeasurement(boolean releaseWakeLock) {
		if (locationListener != null) {
			getLocationManager().removeUpdates(locationListener);
			locationListener = null;
		}
		if (releaseWakeLock) {
			releaseWakeLock();
		}
	}

	private void acquireWakeLock() {
		if (wakeLock == null) {
			// A partial lock keeps the CPU running while the screen may turn off. It is made once
			// and reused.
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valdefen:location");
		}
		// acquire is never called twice, so a single release frees the lock.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public synchronized void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/** The latest location of each provider, by provider name. */
	public synchronized HashMap<String, Location> getLocations() {
		// This returns the live map, not a copy; it can change while a caller reads it outside the
		// lock.
		return locations;
	}

	public synchronized Location getLatestLocation() {
		Location latest = null;
		for (Location location : locations.values()) {
			// On equal times the first one found stays, and HashMap order is unspecified.
			if (latest == null || location.getTime() > latest.getTime()) {
				latest = location;
			}
		}
		return latest;
	}

	/** The accuracy of the best location held, or Float.MAX_VALUE without one. */
	public synchronized float getNowAccuracy() {
		Location best = LocationUtil.getMostAccurateLocation(locations);
		// A best location without accuracy also counts as Float.MAX_VALUE.
		return best == null || !best.hasAccuracy() ? Float.MAX_VALUE : best.getAccuracy();
	}

	/** Keeps the location and tells the screens; the first fix of a provider is adopted. */
	private void onLocation(Location location) {
		boolean adopt;
		// Fixes arrive on the main looper and on the sp-mode thread, so the check and the put
		// happen under one lock. The broadcast is sent outside it.
		synchronized (this) {
			// adopt is true only for a provider's first fix since the last start. Later fixes
			// replace the stored one with adopt false.
			adopt = !locations.containsKey(location.getProvider());
			locations.put(location.getProvider(), location);
		}
		Intent intent = new Intent(ACTION_CHANGED_LOCATION);
		intent.setPackage(getPackageName());
		intent.putExtra("location", location);
		intent.putExtra("force", false);
		intent.putExtra("adopt", adopt);
		intent.putExtra("doubt", false);
		sendBroadcast(intent);
	}

	private class MeasurementListener implements LocationListener {
		public void onLocationChanged(Location location) {
			onLocation(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}

	// MARK - sp-mode location API

	/** Asks the sp-mode API for a location in the background; its location joins the others. */
	public void requestDoCoMoLocationInfo() {
		new Thread(new Runnable() {
			public void run() {
				// This network call must stay off the main thread.
				DoCoMoLocationInfo info = new DoCoMoAPI(ValdefenApplication.this).getLocationInfo();
				synchronized (ValdefenApplication.this) {
					// null is stored too when the API was unreachable, which
					// isResultInFailureDoCoMOAPI then reads as no failure.
					doCoMoLocationInfo = info;
				}
				Location location = info == null ? null : info.getLocation();
				if (location != null) {
					onLocation(location);
				}
			}
		}).start();
	}

	public synchronized void clearDoCoMoLocationInfo() {
		doCoMoLocationInfo = null;
	}

	public synchronized boolean isResultInFailureDoCoMOAPI() {
		// True only when an answer arrived without a location. No answer yet, or an unreachable
		// API, gives false.
		return doCoMoLocationInfo != null && doCoMoLocationInfo.getLocation() == null;
	}

	/** The sp-mode page where the user allows the API, while the API asks for it. */
	public synchronized String getUrlForAuthorizeDoCoMoAPI() {
		if (doCoMoLocationInfo == null || doCoMoLocationInfo.getResultInfo() == null) {
			return null;
		}
		return doCoMoLocationInfo.getResultInfo().getUrlForAuthorize();
	}
}
