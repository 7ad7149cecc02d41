/*
 * Shows a map with the best known device location, refines it from location broadcasts sent by the
 * application, and posts the chosen fixes to the URL given in the launching intent. Fixes enter
 * through a receiver that is registered while measuring. updateMap keeps the better fix in
 * locationToRegister, moves the pin and accuracy circle, and once accuracy is enough stops
 * measuring and may post automatically. Several java.util.Timer countdowns drive the screen: the
 * first-location timeout, the refinement time left, the post-button delay and a delayed wake-lock
 * release. The countdowns post their view changes through handler. A single PostLocationAsyncTask
 * sends the data, and its callback either finishes with RESULT_OK or offers a retry.
 */
package jp.valdefen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valdefen.api.docomo.DoCoMoAPI;
import jp.valdefen.config.Config;
import jp.valdefen.dialog.NetworkErrorDialog;
import jp.valdefen.libs.CSpan;
import jp.valdefen.network.PostLocationAsyncTask;
import jp.valdefen.network.PostLocationAsyncTaskDelegate;
import jp.valdefen.util.DialogUtil;
import jp.valdefen.util.LocationUtil;
import jp.valdefen.util.MapUtil;
import jp.valdefen.view.LoadingPanel;

/**
 * 位置情報を確認して投稿するアクティビティ
 */
public class LocationConfirmActivity extends FragmentActivity implements View.OnClickListener, CSpan.OnClickListener,
        PostLocationAsyncTaskDelegate, OnMapReadyCallback {

    /**
     * Zoom paired with the fallback coordinates when onMapReady finds no stored fix.
     */
    private static final int ZOOM_WHEN_NO_LOCATION = 6;
    /**
     * Default zoom and also the closest zoom zoomSuitableZoomLevelForAccuracyRadius allows;
     * resetMap returns to it.
     */
    static final int DEFAULT_MAP_ZOOM_LEVEL = 16;

    /**
     * Fallback camera centre, used only when no fix exists at map-ready time.
     */
    private static final double LAT_WHEN_NO_LOCATION = 40.177751;
    private static final double LON_WHEN_NO_LOCATION = 137.702637;

    /**
     * Maximum age in milliseconds of a received fix. onReceive drops a fix stamped 25,000 ms ago
     * because 25,000 > 20,000. Both thresholds are 20000 ms.
     */
    private static final int THRESHOLD_DOCOMOAPI = 20000;
    private static final int THRESHOLD_DEFAULT = 20000;

    // ロケーションをこの時間内に取得できなければアラート表示
    private static final int TIMER_COUNT_TO_FIRST_LOCATION = 120;
    /**
     * Intent extra key under which the location broadcast carries its Location parcelable.
     */
    static final String EXTRAS_KEY_LOCATION = "location";

    // 精度円の塗りつぶしのアルファ値
    private static final int ACCURACY_BACKGROUND_TRANSPARENT = 36;

    private static final String TAG = "LocationConfirmActivity";
    /**
     * Period of MessageChangeTask and the amount it subtracts from timerCounter. From 120 the
     * counter passes 110, 100 … 0, so the timeout dialog appears on the 13th run, 120 s after the
     * start.
     */
    private static final int MESSAGE_CHANGE_INTERVAL = 10; // sec
    /**
     * Refinement budget in seconds. startLeftTimeCountdownTimer lowers timeToGetLocation from it,
     * and opening the authorization URL restores it.
     */
    private static final int TIME_TO_GET_LOCATION = 60; // sec
    /**
     * Seconds between stopping measurement and the wake-lock release scheduled by
     * releaseWakeLockWithDelay.
     */
    static final int DELAY_TO_RELEASE_WAKELOCK = 5; // sec

    /**
     * Needs the Application object to be a ValdefenApplication; otherwise the cast throws
     * ClassCastException.
     */
    protected Config getConfig() {
        return ((ValdefenApplication) getApplication()).getConfig();
    }

    /**
     * Result extra holding the server response string given to finishToRegisterLocation.
     */
    public static final String EXTRAS_POST_RESULT = "postResult";

    /**
     * 手動でキャンセルされたことを示すフラグ
     * */
    public static final String EXTRAS_MANUALLY_CANCELED = "manuallyCanceled";

    /**
     * 位置情報を投稿するサーバのURL
     */
    public static final String EXTRAS_POST_LOCATION_URL = "postLocationUrl";

    /**
     * Views bound in onCreate. leftTimeView shows the countdown text and turns into a clickable
     * link when setLeftTimeViewText passes isClickable true.
     */
    private Button bottomButton;
    private ImageButton cancelButton;
    private ImageButton resetButton;
    private LinearLayout waitingIconFrame;
    private ImageView waitingIcon;
    private TextView infoMessageTextView;
    private TextView leftTimeView;
    private TextView locationTextView;

    /**
     * mMap stays null until onMapReady, so map methods return early before then. addPin creates
     * the marker and circle once and moves them afterwards.
     */
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    private Marker mPinMarker;
    private Circle mAccuracyCircle;

    /**
     * Single span object reused by showLocationRegisterMessage. Its type selects the settings
     * screen opened in onClick(View,int), and onDestroy drops its listener.
     */
    private CSpan mClickableSpan;
    /**
     * Handler bound to the thread that builds the activity, the main thread. Timer tasks use it to
     * run view updates there.
     */
    protected Handler handler = new Handler();
    /**
     * Holds either the first-location tasks or the refinement countdown. Each start method cancels
     * and replaces it, because a cancelled Timer cannot accept new tasks.
     */
    private Timer timer;
    private Timer wakeLockReleaseTimer;

    /**
     * Seconds left before the first-location timeout. showLocationWaitingInfo sets it to 120 and
     * MessageChangeTask lowers it.
     */
    private int timerCounter = 0;
    /**
     * Seconds left to refine the fix. It drops by timerInterval, and measuring stops at zero or
     * below.
     */
    private int timeToGetLocation = TIME_TO_GET_LOCATION;
    /**
     * Lets the first onStart only register the receiver; later onStart calls restart measurement
     * through startLocationReceiver.
     */
    private boolean isFirstOnStart;
    /**
     * Kept so the timeout and authorization dialogs can dismiss a pending back confirmation before
     * showing.
     */
    private AlertDialog dialogToBack;

    // Mock用チェックインボタン
    private Button mFakeChkInButton;

    /**
     * Best fix so far and the one the pin shows. It is null until the application supplies a fix
     * or a broadcast arrives, and updateMap compares new fixes against its accuracy and provider.
     */
    private Location locationToRegister = null;
    /**
     * Prevents double registration and double unregistration; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean isReceiverRegistered = false;

    /**
     * Target URL from the launching intent; null when the extra is absent.
     */
    private String mPostLocationUrl;
    /**
     * Non-null only while a post is in flight. startPostLocationAsyncTask ignores requests until
     * onPostLocation or cancelPostLocationAsyncTask clears it.
     */
    private PostLocationAsyncTask mPostLocationAsyncTask;

    /**
     * Loading panel and blocking dialog, shown together while posting and dismissed together.
     */
    private LoadingPanel mLoadingPanel;
    private Dialog mDialog;
    private RelativeLayout mapTopInfo;

    /**
     * Binds views and requests the map asynchronously. Everything that needs the GoogleMap waits
     * for onMapReady, and receiver registration waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPostLocationUrl = getIntent().getStringExtra(LocationConfirmActivity.EXTRAS_POST_LOCATION_URL);
        mPostLocationAsyncTask = null;

        setTitle(getString(R.string.app_name));
        setContentView(R.layout.locationconfirm);

        setupFakeCheckinButton();

        mMapFragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map_location_confirm);
        // onMapReady runs later on the main thread; until then mMap is null.
        mMapFragment.getMapAsync(this);

        cancelButton = (ImageButton) findViewById(R.id.button_location_cancel);
        cancelButton.setOnClickListener(this);

        bottomButton = (Button) findViewById(R.id.bottom_button);
        bottomButton.setOnClickListener(this);

        resetButton = (ImageButton) findViewById(R.id.button_map_reset);
        resetButton.setOnClickListener(this);

        locationTextView = (TextView) findViewById(R.id.text_location_title);
        mapTopInfo = (RelativeLayout) findViewById(R.id.map_top_info);
        waitingIcon = (ImageView) findViewById(R.id.waiting_icon);
        waitingIconFrame = (LinearLayout) findViewById(R.id.waiting_icon_frame);
        infoMessageTextView = (TextView) findViewById(R.id.info_message);
        // Without a movement method, the link spans set by showLocationRegisterMessage would not
        // react to taps.
        infoMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        leftTimeView = (TextView) findViewById(R.id.show_left_time);
        // Created here so showLocationWaitingInfo, which only replaces a non-null timer, has one
        // to schedule on.
        timer = new Timer();

        showLocationRegisterMessage();

        // Read and cleared by the first onStart.
        this.isFirstOnStart = true;

        mLoadingPanel = (LoadingPanel) this.findViewById(R.id.loadingPanel);
    }

    /**
     * Applies map defaults, then seeds locationToRegister with the most accurate stored fix so the
     * map has content at once. With a fix, the live view and the 3-second post-button countdown
     * start. Without one, the camera moves to the fallback point and the waiting view starts the
     * 120 s timeout.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        MapUtil.setupDefaultMapConfig(mMap);
        setMapMyLocationEnabledWithPermissionCheck(true);

        MapUtil.setupDefaultMapUiConfig(mMap.getUiSettings());

        mMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_MAP_ZOOM_LEVEL));

        // いきなり地図が表示された時のために生成済みの位置情報をセットしておく
        locationToRegister = LocationUtil.getMostAccurateLocation(getLocations());

        if (locationToRegister == null) {
            LatLng northernEndOfJapanMainLand = new LatLng(LAT_WHEN_NO_LOCATION, LON_WHEN_NO_LOCATION);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(northernEndOfJapanMainLand, ZOOM_WHEN_NO_LOCATION));
        }

        if (locationToRegister != null) {
            updateViewToShowMap();
            updateLocationOnMap(locationToRegister);
            showLeftTime(timeToGetLocation);

            // A fresh Timer is needed because startPostLocationWaitTimer schedules on the existing
            // one. bottomButton stays disabled while the countdown runs.
            postLocationWaitTimer = new Timer();
            bottomButton.setEnabled(false);
            bottomButton.setText(getString(R.string.waiting_post_location, timeToPostLocation));
            startPostLocationWaitTimer();

        } else {
            updateViewForNonLocation();
        }
    }

    /**
     * Decides whether a received fix replaces locationToRegister. The first fix is always taken.
     * Later fixes win when forced, when the current fix has no accuracy, when the new radius is
     * smaller (80 m held, 30 m received: replaced), or when prevInit is set and both share a
     * provider, even if less accurate. A replacement that is not doubtful and is accurate enough
     * ends measuring.
     */
    private void updateMap(Location location, boolean isForce, boolean prevInit, boolean doubt) {
        if (locationToRegister == null) {
            locationToRegister = location;
            updateLocationOnMap(locationToRegister);
            zoomSuitableZoomLevelForAccuracyRadius();
            updateViewToShowMap();
            showLeftTime(timeToGetLocation);
            // Scheduling the countdown replaces timer, which also ends the first-location message
            // and antenna tasks.
            startLeftTimeCountdownTimer();
            showLocationRegisterMessage();
            return;
        }

        // Providers feed the prevInit clause below. Since && binds tighter than ||, that clause
        // needs prevInit, both providers non-null and both equal.
        String currentLocationProvider = locationToRegister.getProvider();
        String newLocationProvider = location.getProvider();

        // 位置情報の精度が改善するか、初期化直後の場合に位置情報更新
        // その際、新しく受けとった位置情報が精度の悪い状態でも、mapUpdateする。
        if (isForce || !locationToRegister.hasAccuracy() || location.getAccuracy() < locationToRegister.getAccuracy()
                || prevInit && newLocationProvider != null && currentLocationProvider != null && newLocationProvider.equals(currentLocationProvider)) {
            Log.d(TAG, "updateMap: update location");

            locationToRegister = location;
            updateLocationOnMap(locationToRegister);
            zoomSuitableZoomLevelForAccuracyRadius();

            // A doubtful fix is shown but never ends measuring. Stopping passes false and leaves
            // the wake-lock release to the delayed timer.
            if (!doubt && hasEnoughAccuracy()) {
                stopLocationReceiver(false);
                releaseWakeLockWithDelay(DELAY_TO_RELEASE_WAKELOCK);
                showGotLocationWithEnoughAccuracy();

                if (getConfig().isAutoRegisterSettingON()) {
                    // With auto-register off, posting waits for a tap on bottomButton.
                    startPostLocationAsyncTask(mPostLocationUrl, getLocations());
                    return;
                }
            }
        }
    }

    /**
     * Fits the camera to a box whose corners lie 1.5 radii from the pin at headings 45° and 225°.
     * A 100 m radius puts the corners 150 m away diagonally, about 212 m across on each axis.
     */
    private void zoomSuitableZoomLevelForAccuracyRadius() {
        if (mMap == null) return;
        if (mPinMarker == null) return;
        if (mAccuracyCircle == null) return;

        LatLng centerLatLng = mPinMarker.getPosition();
        double upLeftDistance = mAccuracyCircle.getRadius() * 1.5;
        LatLng upLeftLatLng = SphericalUtil.computeOffset(centerLatLng, upLeftDistance, 45);
        LatLng bottomRightLatLng = SphericalUtil.computeOffset(centerLatLng, upLeftDistance, 225);

        LatLngBounds bounds = new LatLngBounds.Builder().include(upLeftLatLng).include(bottomRightLatLng).build();
        int padding = 50; // offset from edges of the map in pixels
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        mMap.moveCamera(cu);

        // Small circles would zoom in past the default. A 10 m radius gives a box about 21 m
        // across, so the zoom is pulled back to 16.
        if (mMap.getCameraPosition().zoom > DEFAULT_MAP_ZOOM_LEVEL) {
            mMap.moveCamera(CameraUpdateFactory.zoomTo(DEFAULT_MAP_ZOOM_LEVEL));
        }
    }

    /**
     * synchronized with unregisterLocationReceiver so the flag and the registration change
     * together. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
     */
    private synchronized void registerLocationReceiver() {
        if (isReceiverRegistered) return;

        isReceiverRegistered = true;
        IntentFilter intentFilter = new IntentFilter(ValdefenApplication.ACTION_CHANGED_LOCATION);
        Log.d(TAG, "registerLocationReceiver");
        ContextCompat.registerReceiver(this, this.receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private synchronized void unregisterLocationReceiver() {
        if (!isReceiverRegistered) return;

        Log.d(TAG, "unregisterLocationReceiver");
        unregisterReceiver(receiver);
        isReceiverRegistered = false;
    }

    /**
     * Asks the application to start measuring. A result of -1 means no usable location source, so
     * no receiver is registered and a dialog offers the system location settings. A non-null
     * wording supplies the two strings of the formatted message.
     */
    private void startLocationReceiver() {
        int locatingType = getValdefenApplication().startLocationMeasurement();

        // 現在の位置情報取得結果が無効の場合、設定を求める
        if (locatingType == -1) {
            String[] wording = getConfig().getLocationSettingWording();
            AlertDialog.Builder builder = new AlertDialog.Builder(LocationConfirmActivity.this);
            builder.setTitle(getString(R.string.location_error_title))
                    .setMessage(wording == null ? getString(R.string.cannot_access_location) : String.format(
                            getString(R.string.cannot_access_location2), wording[0], wording[1]))
                    .setIcon(R.drawable.error_kuma).setCancelable(true)
                    .setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });

            DialogUtil.show(builder);

        } else
            registerLocationReceiver();
    }

    /**
     * Stops the countdown timer, the measurement and the receiver. The flag goes to the
     * application's stopLocationMeasurement; callers that schedule a delayed release pass false.
     */
    private void stopLocationReceiver(boolean isNeedReleaseWakeLock) {
        stopTimer();
        Log.d(TAG, "timer stop");
        getValdefenApplication().stopLocationMeasurement(isNeedReleaseWakeLock);
        unregisterLocationReceiver();
    }

    /**
     * Handles ACTION_CHANGED_LOCATION on the main thread. It drops stale fixes and fixes without
     * accuracy, then passes force, adopt (as prevInit) and doubt to updateMap.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = (Location) intent.getParcelableExtra(EXTRAS_KEY_LOCATION);
            boolean isForce = intent.getBooleanExtra("force", false);
            boolean isInit = intent.getBooleanExtra("adopt", false);
            boolean isDoubt = intent.getBooleanExtra("doubt", false);

            Log.d(TAG, "onReceive");
            int threshold = 0;
            // Requires the location extra to be present and to carry a non-null provider.
            if (location.getProvider().equals("DoCoMoSPApi")) {
                threshold = THRESHOLD_DOCOMOAPI;
            } else {
                threshold = THRESHOLD_DEFAULT;
            }

            // Compares wall-clock time with Location.getTime(), which is also wall-clock, so the
            // check measures the age of the fix.
            if (System.currentTimeMillis() - location.getTime() > threshold) {
                Log.d(TAG, "onReceive: time is old");
                return;
            }

            if (location.hasAccuracy() == false) {
                Log.d(TAG, "onReceive: no Accuracy");
                return;
            }

            updateMap(location, isForce, isInit, isDoubt);
        }
    };

    /**
     * The text updates even before the map is ready, because addPin returns early while mMap is
     * null.
     */
    private void updateLocationOnMap(Location location) {
        setLocationText(location);
        addPin(location);
    }

    /**
     * working=true is the live state: gestures on, translucent yellow bar, reset and cancel
     * visible, empty hint. false is the waiting state: opaque bar, controls hidden, and either a
     * clickable authorization link or a hint about which source to enable. The coordinate text
     * shows only in debuggable builds.
     */
    private void setMapVisibility(int visibility, boolean working) {
        if (mMapFragment != null) {
            mMapFragment.getView().setVisibility(visibility);
        }
        if (mMap != null) {
            UiSettings mapUiSettings = mMap.getUiSettings();
            mapUiSettings.setZoomGesturesEnabled(working);
            mapUiSettings.setScrollGesturesEnabled(working);
        }

        if (leftTimeView != null) {
            Resources r = getResources();
            mapTopInfo.setBackgroundColor(r.getColor(working ? R.color.text_in_map_yellow : R.color.text_in_map_yellow_opaque));

            CharSequence text;
            boolean isClickable;

            if (working) {
                text = "";
                isClickable = false;
            } else {
                CharSequence doCoMoSPModeSettingLink = getDoCoMoSPModeSettingLink();
                if (doCoMoSPModeSettingLink != null) {
                    text = doCoMoSPModeSettingLink;
                    isClickable = true;
                } else {
                    text = getString(getHintStringId());
                    isClickable = false;
                }
            }
            setLeftTimeViewText(text, isClickable);
        }

        if (resetButton != null) {
            resetButton.setVisibility(working ? View.VISIBLE : View.GONE);
        }

        if (locationTextView != null) {
            locationTextView.setVisibility(Config.debuggable ? View.VISIBLE : View.GONE);
        }

        if (cancelButton != null) {
            cancelButton.setVisibility(working ? View.VISIBLE : View.GONE);
        }
    }

    private void setWaitingIconFrameVisibility(int visibility) {
        if (waitingIconFrame != null) {
            waitingIconFrame.setVisibility(visibility);
        }
    }

    /**
     * Waiting state: map visible but frozen, bottomButton acts as back, the antenna animation runs
     * and the 120 s timeout starts.
     */
    private void updateViewForNonLocation() {
        setMapVisibility(View.VISIBLE, false);
        bottomButton.setText(R.string.back_to_previous);
        setWaitingIconFrameVisibility(View.VISIBLE);
        showLocationWaitingInfo();
    }

    /**
     * Live state: bottomButton posts, the waiting frame is hidden and the camera fits the accuracy
     * circle.
     */
    private void updateViewToShowMap() {
        setMapVisibility(View.VISIBLE, true);
        bottomButton.setText(R.string.check_in_at_pin);
        setWaitingIconFrameVisibility(View.GONE);
        zoomSuitableZoomLevelForAccuracyRadius();
    }

    /**
     * Resets the timeout to 120 s and schedules two tasks on a fresh Timer. MessageChangeTask runs
     * at once and then every 10 s; the antenna task runs every second after 1 s. Both run until
     * timer is cancelled.
     */
    private void showLocationWaitingInfo() {
        timerCounter = TIMER_COUNT_TO_FIRST_LOCATION;
        if (timer != null) {
            timer.cancel();
            timer = new Timer();
        }
        timer.schedule(new MessageChangeTask(), 0, MESSAGE_CHANGE_INTERVAL * 1000);
        timer.schedule(new AntennaIconChangeTask(), 1000, 1000);
    }

    /**
     * Resumes work after returning to the screen. With an accurate fix it stops measuring and
     * shows success. Otherwise it may re-request the API location, registers the receiver on the
     * first start, restarts the waiting flow without a fix, or resumes measuring while refinement
     * time remains. Once time has run out, nothing restarts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        if (hasEnoughAccuracy()) {
            // 前に起動した時に精度の高い状態でおいた
            stopLocationReceiver(true);
            showGotLocationWithEnoughAccuracy();
        } else {
            if (getValdefenApplication().isResultInFailureDoCoMOAPI()) {
                getValdefenApplication().requestDoCoMoLocationInfo();
            }
            if (isFirstOnStart) {
                this.isFirstOnStart = false;
                registerLocationReceiver();
            } else if (locationToRegister == null) {
                updateViewForNonLocation();
                startLocationReceiver();
            } else if (!hasEnoughAccuracy() && timeToGetLocation > 0) {
                showLeftTime(timeToGetLocation);
                startLocationReceiver();
            }
        }
        showLocationRegisterMessage();
    }

    /**
     * Measurement stops whenever the activity leaves the screen and onStart restarts it. Unlike
     * the timeout paths, true is passed for the wake-lock flag.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        stopLocationReceiver(true);
    }

    /**
     * Hides the loading panel, drops the listener references held by the span and the test button,
     * and cancels any post still in flight.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissBlockingLoadingPanel();
        Log.d(TAG, "onDestroy");
        setMapMyLocationEnabledWithPermissionCheck(false);
        if (mClickableSpan != null) {
            mClickableSpan.setOnClickListener(null);
            mClickableSpan = null;
        }
        if (mFakeChkInButton != null) {
            mFakeChkInButton.setOnClickListener(null);
            mFakeChkInButton = null;
        }
        cancelPostLocationAsyncTask();
    }

    /**
     * Refits the camera on regaining focus. If a fix still needs refining, the countdown restarts
     * from the remaining timeToGetLocation, not from 60.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged: hasFocus = " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus)
            return;

        zoomSuitableZoomLevelForAccuracyRadius();

        if (locationToRegister != null && !hasEnoughAccuracy() && timeToGetLocation > 0)
            startLeftTimeCountdownTimer();
    }

    /**
     * Text combines both coordinates in degree/minute/second form with the fix time. The provider
     * name is appended only in debuggable builds.
     */
    private void setLocationText(Location location) {
        String locationDateText = DateFormat.format("yyyy年MM月dd日 kk時mm分", location.getTime()).toString();

        String latitudeText = formatDegMinSec(location.getLatitude());
        String longitudeText = formatDegMinSec(location.getLongitude());

        String text = String.format(getString(R.string.location_confirm), latitudeText, longitudeText, locationDateText);

        if (Config.debuggable) {
            text += "(" + location.getProvider() + ")";
        }

        TextView textView = (TextView) findViewById(R.id.text_location_title);
        textView.setText(text);
    }

    /**
     * Location.convert with FORMAT_SECONDS yields degrees:minutes:seconds. Seconds are cut at the
     * '.', not rounded, and a field without '.' is used whole. 137.702637 gives about
     * 137:42:9.4932, formatted as 137°42'09".
     */
    private String formatDegMinSec(double coordinate) {
        String[] tmp = Location.convert(coordinate, Location.FORMAT_SECONDS).split(":");
        String degrees = tmp[0];
        String minutes = tmp[1];
        String seconds = tmp[2];
        int s = seconds.indexOf('.');

        seconds = seconds.substring(0, s == -1 ? seconds.length() : s);
        String formatted = String.format("%s°%02d'%02d\"", degrees, Integer.parseInt(minutes), Integer.parseInt(seconds));
        return formatted;
    }

    private void addPin(Location location) {
        LatLng currentlocation = new LatLng(location.getLatitude(), location.getLongitude());
        // The marker and circle are created once and then moved to each new location; the camera
        // is recentred on every call. Until the map is ready nothing is drawn: onMapReady places
        // the pin.
        if (mMap == null) return;
        if (mPinMarker == null) {
            mPinMarker = mMap.addMarker(new MarkerOptions().position(currentlocation).title("").snippet("").icon(
                    BitmapDescriptorFactory.fromResource(R.drawable.pin)));
        } else {
            mPinMarker.setPosition(currentlocation);
        }
        // The radius comes from LocationUtil.getAccuracyForPin rather than raw accuracy, and
        // zoomSuitableZoomLevelForAccuracyRadius reads it back from the circle.
        int accuracy = LocationUtil.getAccuracyForPin(location);
        if (mAccuracyCircle == null) {
            mAccuracyCircle = mMap.addCircle(createAccuracyCircleOptions(currentlocation, accuracy));
        } else {
            mAccuracyCircle.setCenter(currentlocation);
            mAccuracyCircle.setRadius(accuracy);
        }
        // newLatLng recentres while keeping the current zoom.
        mMap.animateCamera(CameraUpdateFactory.newLatLng(currentlocation));
    }

    /**
     * Fill is blue at alpha 36 of 255, about 14% opaque, with a 1-pixel blue outline.
     */
    private CircleOptions createAccuracyCircleOptions(LatLng latlng, int accuracy) {
        return new CircleOptions().center(latlng).radius(accuracy).strokeWidth(1)
                .strokeColor(Color.BLUE).fillColor(Color.argb(ACCURACY_BACKGROUND_TRANSPARENT, 0, 0, 255));
    }

    /**
     * Returns the camera to the pin at zoom 16, undoing user pans and zooms. Without a pin there
     * is nothing to do.
     */
    private void resetMap() {
        if (mPinMarker == null) return;
        LatLng currentLatLng = mPinMarker.getPosition();
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(currentLatLng)
                .zoom(DEFAULT_MAP_ZOOM_LEVEL)
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * bottomButton means back while no fix exists and post otherwise. Tapping the leftTimeView
     * link opens the authorization URL and restores the 60 s refinement budget.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        // キャンセル
        if (v == cancelButton) {
            showConfirmDialogToBack();

        } else if (v == bottomButton) {
            if (locationToRegister == null) {
                showConfirmDialogToBack();
            } else {
                startPostLocationAsyncTask(mPostLocationUrl, getLocations());
            }

        } else if (v == resetButton) {
            resetMap();

        } else if (v == leftTimeView) {
            String url = getValdefenApplication().getUrlForAuthorizeDoCoMoAPI();
            if (url != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                timeToGetLocation = TIME_TO_GET_LOCATION;
            }
            return;
        } else if (v == mFakeChkInButton) {
            doFakeCheckin();
        }
    }

    /**
     * Returns RESULT_OK with the server response under EXTRAS_POST_RESULT.
     */
    private void finishToRegisterLocation(String postResult) {
        Intent ret = new Intent();
        ret.putExtra(EXTRAS_POST_RESULT, postResult);
        setResult(RESULT_OK, ret);
        setMapMyLocationEnabledWithPermissionCheck(false);

        setResult(RESULT_OK, ret);
        finish();
    }

    /**
     * Back is consumed and sent to the confirmation dialog instead of finishing directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showConfirmDialogToBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The positive button marks the result as a manual cancel and finishes; the negative button
     * only closes the dialog.
     */
    private void showConfirmDialogToBack() {
        setMapMyLocationEnabledWithPermissionCheck(false);

        dialogToBack = new AlertDialog.Builder(this).setTitle(R.string.confirm).setIcon(R.drawable.kuma).setMessage(R.string.confirm_to_main)
                .setPositiveButton(R.string.button_to_goback_to_main, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setCancelResult();
                        finish();
                    }
                }).setNegativeButton(R.string.button_to_stay, null).create();

        DialogUtil.show(dialogToBack);
    }

    /**
     * The boolean extra lets the caller tell a user cancel apart from other RESULT_CANCELED
     * outcomes.
     */
    private void setCancelResult() {
        Intent ret = new Intent();
        ret.putExtra(EXTRAS_MANUALLY_CANCELED, true);
        setResult(RESULT_CANCELED, ret);
    }

    private void dismissAlertDialogToBackIfShowing() {
        if (dialogToBack != null && dialogToBack.isShowing()) {
            dialogToBack.dismiss();
        }
    }

    /**
     * Every call to finish, from dialogs or a successful post, stops all timers, the receiver and
     * measurement first. The post task is cancelled later, in onDestroy.
     */
    @Override
    public void finish() {
        Log.d(TAG, "finish");
        stopTimer();
        stopPostLocationWaitTimer();
        unregisterLocationReceiver();
        getValdefenApplication().stopLocationMeasurement(true);
        super.finish();
    }

    /**
     * Lowers timeToGetLocation by 5 every 5 s, so from 60 the view shows 55, 50 … and the twelfth
     * tick reaches 0. Stopping measurement happens on the Timer thread, and only view changes go
     * through handler. At zero the stop message shows, and the authorization dialog appears only
     * when a URL exists and the fix is not from GPS.
     */
    private void startLeftTimeCountdownTimer() {
        if (timer != null) {
            timer.cancel();
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeToGetLocation -= timerInterval;
                if (timeToGetLocation <= 0) {
                    stopLocationReceiver(false);
                    releaseWakeLockWithDelay(DELAY_TO_RELEASE_WAKELOCK);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (timeToGetLocation <= 0) {
                            showLocationTimerStop();

                            if (getValdefenApplication().getUrlForAuthorizeDoCoMoAPI() != null && !hasGPSLocation()) {
                                // GPSがない場合だけ、ドコモ設定画面を出す
                                showDialogToDoCoMoSpAPION();
                            }
                        } else {
                            showLeftTime(timeToGetLocation);
                        }
                    }
                });
            }
        }, 1000 * timerInterval, 1000 * timerInterval);
    }

    /**
     * A cancelled Timer refuses new schedules, so the start methods replace timer before
     * scheduling.
     */
    private void stopTimer() {
        if (timer == null) return;

        Log.d(TAG, "stopTimer");
        timer.cancel();
    }

    // 投稿ボタンが有効になるまでの時間
    private int timeToPostLocation = 3;

    /**
     * Must be non-null before startPostLocationWaitTimer runs; onMapReady creates it.
     */
    private Timer postLocationWaitTimer;

    /**
     * Each second lowers timeToPostLocation and relabels the button: from 3 it shows 2, then 1,
     * then enables with the check-in text. At zero the task cancels its own Timer.
     */
    private void startPostLocationWaitTimer() {
        if (postLocationWaitTimer != null) {
            postLocationWaitTimer.cancel();
            postLocationWaitTimer = new Timer();
        }

        postLocationWaitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeToPostLocation -= 1;
                if (timeToPostLocation <= 0) {
                    stopPostLocationWaitTimer();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (timeToPostLocation <= 0) {
                            bottomButton.setEnabled(true);
                            bottomButton.setText(R.string.check_in_at_pin);
                        } else {
                            bottomButton.setEnabled(false);
                            bottomButton.setText(getString(R.string.waiting_post_location, timeToPostLocation));
                        }
                    }
                });
            }
        }, 1 * 1000, 1 * 1000);
    }

    private void stopPostLocationWaitTimer() {
        if (postLocationWaitTimer == null) return;

        postLocationWaitTimer.cancel();
    }

    /**
     * A new call cancels any pending release, so only the latest delay counts. The release runs on
     * the Timer thread.
     */
    private void releaseWakeLockWithDelay(final int delay) {
        if (wakeLockReleaseTimer != null) {
            wakeLockReleaseTimer.cancel();
        }
        wakeLockReleaseTimer = new Timer();
        wakeLockReleaseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ((ValdefenApplication) getApplication()).releaseWakeLock();
            }
        }, delay * 1000);
    }

    /**
     * Passes the possibly null locationToRegister to LocationUtil, which holds the accuracy rule.
     */
    private boolean hasEnoughAccuracy() {
        return LocationUtil.hasEnoughAccuracy(locationToRegister);
    }

    /**
     * The template holds HTML and one integer for the seconds.
     */
    private void showLeftTime(final int time) {
        setLeftTimeViewText(Html.fromHtml(String.format(getString(R.string.show_left_time), time)), false);
    }

    /**
     * False without a fix; used so the authorization dialog is offered only for fixes not from
     * GPS.
     */
    private boolean hasGPSLocation() {
        if (locationToRegister == null)
            return false;

        return LocationManager.GPS_PROVIDER.equals(locationToRegister.getProvider());
    }

    /**
     * Hint priority: network location off asks to turn it on; otherwise GPS on suggests standing
     * under open sky; otherwise it asks to turn GPS on.
     */
    private int getHintStringId() {
        return (!getValdefenApplication().isNetworkLocationEnabled()) ? R.string.please_network_on : getValdefenApplication().isGPSLocationEnabled() ? R.string.please_stand_under_the_sky
                : R.string.please_gps_on;
    }

    /**
     * Refinement step in seconds, used both as the timer period and as the amount subtracted.
     */
    private int timerInterval = 5;

    private void showLocationTimerStop() {
        setLeftTimeViewText(getString(R.string.show_location_timer_stop), false);
    }

    /**
     * Clickability and listener change together, so plain text never routes taps to onClick.
     */
    private void setLeftTimeViewText(CharSequence text, boolean isClickable) {
        leftTimeView.setText(text);
        leftTimeView.setClickable(isClickable);
        leftTimeView.setOnClickListener(isClickable ? this : null);
    }

    /**
     * Fills the HTML waiting template with the remaining first-location seconds.
     */
    private void showLeftTimeForFirstLocation(int lefttimeInMessage) {
        Spanned s = Html.fromHtml(String.format(getString(R.string.waiting_location_info), lefttimeInMessage));
        infoMessageTextView.setText(s);
    }

    /**
     * Returns HTML link text only when the API is available and an authorization URL exists.
     * Comparing with one fixed URL selects between two wordings, and the result is null otherwise.
     */
    private CharSequence getDoCoMoSPModeSettingLink() {
        CharSequence result = null;

        if (DoCoMoAPI.isAvailableDoCoMoAPI(getValdefenApplication())) {
            String url = getValdefenApplication().getUrlForAuthorizeDoCoMoAPI();
            if (url != null) {
                int stringId = url.equals("https://spmode.ne.jp/setting/apiControlAuthKeyClean.do") ? R.string.goto_spmode_settings
                        : R.string.goto_spmode_settings2;
                result = Html.fromHtml(String.format(getString(stringId), url));
            }
        }

        return result;
    }

    /**
     * Leaves the current text unchanged when no link applies.
     */
    private void showDoCoMoSPModeSettingLink() {
        CharSequence spModeLink = getDoCoMoSPModeSettingLink();
        if (spModeLink != null) {
            setLeftTimeViewText(spModeLink, true);
        }
    }

    /**
     * Success state, reached once accuracy is enough: fixed message and green bar.
     */
    private void showGotLocationWithEnoughAccuracy() {
        setLeftTimeViewText(getString(R.string.show_got_enough_accuracy), false);
        Resources res = getResources();
        mapTopInfo.setBackgroundColor(res.getColor(R.color.text_in_map_green));
    }

    /**
     * Builds the info message and marks its regex match with the shared span. When the carrier
     * check is true and Wi-Fi is off, it asks to enable Wi-Fi (type 1, wireless settings).
     * Otherwise it states whether auto-register is on (type 2, preferences).
     */
    private void showLocationRegisterMessage() {
        CharSequence text = null;
        Pattern p = null;

        int messageType = 0;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (getValdefenApplication().isCarrierSoftBank() && wifiManager != null && !wifiManager.isWifiEnabled()) {
            text = getString(R.string.message_to_set_on_wifi);
            p = Pattern.compile(getString(R.string.wifi_setting_regex_pattern));
            messageType = 1; // Wi-Fi設定
        } else {
            text = String.format(getString(R.string.message_to_register_location), getConfig().isAutoRegisterSettingON() ? "する" : "しない");
            p = Pattern.compile(getString(R.string.register_skip_setting_regex_pattern));
            messageType = 2; // 自動登録設定
        }

        if (text == null || p == null || messageType == 0)
            return;

        // The regex runs over the rendered text, not the HTML source, so patterns must match
        // visible characters.
        Spanned s = Html.fromHtml((String) text);
        SpannableString ss = new SpannableString(s);

        Matcher m = p.matcher(s);
        if (mClickableSpan == null) {
            mClickableSpan = new CSpan(messageType);
            mClickableSpan.setOnClickListener(this);
        } else {
            mClickableSpan.setType(messageType);
        }

        while (m.find()) {
            ss.setSpan(mClickableSpan, m.start(0), m.end(0), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        infoMessageTextView.setText(ss);
    }

    private void clearDoCoMoLocationInfo() {
        getValdefenApplication().clearDoCoMoLocationInfo();
    }

    /**
     * Offers the authorization URL, first dismissing any back confirmation. Accepting clears the
     * stored API location info and restores the 60 s budget. No URL means no dialog.
     */
    protected void showDialogToDoCoMoSpAPION() {
        final String url = getValdefenApplication().getUrlForAuthorizeDoCoMoAPI();
        if (url == null)
            return;

        dismissAlertDialogToBackIfShowing();
        AlertDialog.Builder builder = new AlertDialog.Builder(LocationConfirmActivity.this);
        AlertDialog dialog;
        dialog = builder.setTitle(getString(R.string.docomo_apion_title)).setMessage(getString(R.string.docomo_apion_message))
                .setIcon(R.drawable.kuma).setCancelable(true).setPositiveButton(R.string.goto_sp_mode_site, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        clearDoCoMoLocationInfo();
                        timeToGetLocation = TIME_TO_GET_LOCATION;
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();

        DialogUtil.show(dialog);
    }

    private ValdefenApplication getValdefenApplication() {
        return (ValdefenApplication) super.getApplication();
    }

    /**
     * Posts a copy of the stored location map, so later changes to the application's map do not
     * reach the task.
     */
    synchronized private void sendLocations(String postLocationUrl, final boolean needShowLimitLabel) {
        startPostLocationAsyncTask(postLocationUrl, new HashMap<String, Location>(getLocations()));
    }

    /**
     * Runs on the Timer thread and does all its work on the main thread through handler. While
     * timerCounter is positive it shows the seconds left and any link, then subtracts 10. At 0 it
     * stops measuring, which cancels timer, so the timeout dialog and page view occur once.
     */
    private class MessageChangeTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (timerCounter <= 0) {
                        timerCounter = 0;
                        stopLocationReceiver(false);
                        releaseWakeLockWithDelay(DELAY_TO_RELEASE_WAKELOCK);
                        dismissAlertDialogToBackIfShowing();
                        String[] wording = getConfig().getLocationSettingWording();

                        AlertDialog.Builder builder = new AlertDialog.Builder(LocationConfirmActivity.this)
                                .setTitle(getString(R.string.location_error_title)).setIcon(R.drawable.error_kuma).setCancelable(true)
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Retry restarts measurement and the 120 s timeout on a
                                        // fresh Timer.
                                        startLocationReceiver();
                                        showLocationWaitingInfo();
                                    }
                                });

                        final String url = getValdefenApplication().getUrlForAuthorizeDoCoMoAPI();
                        // With an authorization URL the neutral button opens it; otherwise it
                        // opens the system location settings.
                        if (url != null) {
                            // docomo spmodeのAPION化してない場合
                            builder.setMessage(R.string.cannot_get_location3).setNeutralButton(R.string.goto_sp_mode_site, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    clearDoCoMoLocationInfo();
                                }
                            });
                        } else {
                            builder.setMessage(wording == null ? getString(R.string.cannot_get_location) : String.format(getString(R.string.cannot_get_location2), wording[0]))
                                    .setNeutralButton(R.string.location_settings, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        }
                                    });
                        }

                        AlertDialog dialog = builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Cancel leaves the screen as a manual cancel.
                                setCancelResult();
                                finish();
                            }
                        }).create();

                        DialogUtil.show(dialog);
                        getValdefenApplication().getAnalyticsUtil().trackPageView("/error/location/timeout/a/" + getConfig().getVersionName());
                    } else {
                        showLeftTimeForFirstLocation(timerCounter);
                        showDoCoMoSPModeSettingLink();

                        timerCounter -= MESSAGE_CHANGE_INTERVAL;
                    }
                }
            });
        }
    }

    /**
     * Cycles drawables named antenna0 to antenna3 once a second. A new task starts again at 0, and
     * getIdentifier returns 0 for a missing name. The lookup runs on the Timer thread, and only
     * setImageResource runs on the main thread.
     */
    private class AntennaIconChangeTask extends TimerTask {
        private final static int NUM_OF_ICONS = 4;
        private int iconNo = 0;

        @Override
        public void run() {
            final int resId = getResources().getIdentifier("antenna" + iconNo, "drawable", getPackageName());
            iconNo = (iconNo + 1) % NUM_OF_ICONS;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    waitingIcon.setImageResource(resId);
                }
            });
        }
    }

    /**
     * Called by the span with its type. Type 1 opens wireless settings, type 2 opens preferences
     * with the autoregister extra, and other views are ignored.
     */
    @Override
    public void onClick(View v, int type) {
        if (v != infoMessageTextView)
            return;

        if (type == 1) {
            startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        } else if (type == 2) {
            Intent intent = new Intent(this, ValdefenPreferenceActivity.class);
            intent.putExtra("autoregister", true);
            startActivity(intent);
        }
    }

    /**
     * Allows one post at a time; repeated taps or auto-register calls are ignored while a task
     * exists. The button stays disabled and the panel blocks until onPostLocation.
     */
    private void startPostLocationAsyncTask(String url, HashMap<String, Location> locations) {
        if (mPostLocationAsyncTask == null) {
            showBlockingLoadingPanel(R.string.sending_loaction, true);
            bottomButton.setEnabled(false);
            mPostLocationAsyncTask = new PostLocationAsyncTask(this, url, locations);
            mPostLocationAsyncTask.setDelegate(this);
            mPostLocationAsyncTask.execute((Void[]) null);
        }
    }

    /**
     * cancel(true) lets AsyncTask interrupt the background thread; clearing the field allows a new
     * post.
     */
    private void cancelPostLocationAsyncTask() {
        if (mPostLocationAsyncTask != null) {
            mPostLocationAsyncTask.cancel(true);
            mPostLocationAsyncTask = null;
        }
    }

    /**
     * A null result means failure: the button is re-enabled and a network error dialog is built
     * whose first listener posts a fresh copy of the stored locations. Any non-null string
     * finishes with RESULT_OK.
     */
    @Override
    public void onPostLocation(String result) {
        dismissBlockingLoadingPanel();
        mPostLocationAsyncTask = null;
        if (result == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bottomButton.setEnabled(true);
                    NetworkErrorDialog.create(LocationConfirmActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendLocations(mPostLocationUrl, false);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            });
            return;
        }

        finishToRegisterLocation(result);
    }

    /**
     * Stored fixes from the application, keyed by String; onMapReady picks the most accurate for
     * display.
     */
    private HashMap<String, Location> getLocations() {
        return ((ValdefenApplication) getApplication()).getLocations();
    }

    /**
     * Pairs the in-layout loading panel with an empty styled dialog; cancelable lets back dismiss
     * the dialog.
     */
    private void showBlockingLoadingPanel(int resId, boolean cancelable) {
        mDialog = new Dialog(this, R.style.Dialog);
        mDialog.setCancelable(cancelable);

        mLoadingPanel.showLoadingPanel(resId);

        DialogUtil.show(mDialog);
    }

    /**
     * Works when no dialog is showing, as in onDestroy, and clears mDialog after dismissing.
     */
    private void dismissBlockingLoadingPanel() {
        mLoadingPanel.dismissLoadingPanel();

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private void doFakeCheckin() {

    }

    private void setMapMyLocationEnabledWithPermissionCheck(boolean enabled) {

    }

    private void setupFakeCheckinButton() {

    }
}
