/*
 * Runs the app's main screen: a WebView that loads the service's pages inside a native header,
 * footer, app picker and menu grid. Navigation passes through ValdefenWebViewClient, which turns
 * check-in links, camera and invite buttons and non-http schemes into native actions. The
 * JavascriptInterface object, registered as "android", lets pages set the title, build the menu
 * and footer, read location and start billing. Child activities (splash, location confirm, image
 * pickers, bookmarks, preferences, notifications, file chooser) report back through
 * onActivityResult, keyed by request code. The splash result triggers activityRouting, which
 * chooses the first URL from the launching intent. Bridge calls arrive off the UI thread, so they
 * post their view work to handler and read the page URL through the mUrlString cache.
 */
package jp.valdefen;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.location.Location;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.github.droidfu.cachefu.CacheHelper;
import com.github.droidfu.concurrent.BetterAsyncTask;
import com.github.droidfu.imageloader.ImageLoader;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

import jp.valdefen.bookmark.BookmarkDatabase;
import jp.valdefen.bookmark.BookmarkListActivity;
import jp.valdefen.config.Config;
import jp.valdefen.dialog.ValdefenDialog;
import jp.valdefen.dialog.FelicaDialog;
import jp.valdefen.dialog.FileChooserDialogBuilder;
import jp.valdefen.dialog.ImagePickerDialogBuilder;
import jp.valdefen.dialog.ImagePickerDialogCallback;
import jp.valdefen.dialog.NetworkErrorDialog;
import jp.valdefen.dialog.PhotoSubmitPickerDialogBuilder;
import jp.valdefen.image.PhotoCropAsyncTask;
import jp.valdefen.image.PhotoCropAsyncTaskDelegate;
import jp.valdefen.image.PhotoUploadAsyncTask;
import jp.valdefen.image.PhotoUploadAsyncTaskDelegate;
import jp.valdefen.image.exception.ImageReadException;
import jp.valdefen.libs.ShortCutIcon;
import jp.valdefen.libs.billing.BillingHelper;
import jp.valdefen.libs.felica.FelicaCallback;
import jp.valdefen.libs.felica.FelicaLib;
import jp.valdefen.libs.felica.MobileFelicaClient;
import jp.valdefen.libs.webkit.ValdefenWebChromeClient;
import jp.valdefen.network.HttpFormRequestAsyncTask;
import jp.valdefen.network.HttpRequestAsyncTask;
import jp.valdefen.network.HttpRequestListener;
import jp.valdefen.network.PostLocationAsyncTask;
import jp.valdefen.network.PostLocationAsyncTaskDelegate;
import jp.valdefen.notification.NotificationConstant;
import jp.valdefen.notification.NotificationListActivity;
import jp.valdefen.util.CacheUtil;
import jp.valdefen.util.Crypto;
import jp.valdefen.util.DebugLog;
import jp.valdefen.util.DeviceUtil;
import jp.valdefen.util.DialogUtil;
import jp.valdefen.util.HTTP;
import jp.valdefen.util.ImageUtil;
import jp.valdefen.util.IntentUtil;
import jp.valdefen.util.LogUtil;
import jp.valdefen.util.MailTo;
import jp.valdefen.util.RuntimePermissionAdapter;
import jp.valdefen.util.StringUtil;
import jp.valdefen.util.UrlStringUtil;
import jp.valdefen.view.AppPicker;
import jp.valdefen.view.DetectableKeyboardEventLayout;
import jp.valdefen.view.FooterButton;
import jp.valdefen.view.FooterButtonContainer;
import jp.valdefen.view.ImageButton;
import jp.valdefen.view.LoadingPanel;
import jp.valdefen.view.MenuGridAdapter;
import jp.valdefen.view.MenuGridView;
import jp.valdefen.view.MessageText;
import jp.valdefen.view.ObservableHorizontalScrollView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends ValdefenActivity
  implements View.OnClickListener, ImagePickerDialogCallback, PhotoCropAsyncTaskDelegate, PhotoUploadAsyncTaskDelegate, PostLocationAsyncTaskDelegate, FelicaCallback, AdapterView.OnItemClickListener, PopupMenu.OnMenuItemClickListener, DetectableKeyboardEventLayout.KeyboardListener
{
  private static final String TAG = "StartActivity";
  /**
   * Item ids for the footer-button context menu built in onCreateContextMenu and dispatched in
   * onContextItemSelected; CONTEXT_MENU_ID_NONE is the cancel entry and simply closes the menu.
   */
  private static final int CONTEXT_MENU_ID_ACCESS = 0;
  private static final int CONTEXT_MENU_ID_SORT_APP_PICKER = 1;
  private static final int CONTEXT_MENU_ID_CREATE_SHORTCUT = 2;
  private static final int CONTEXT_MENU_ID_NONE = -1;
  /**
   * Page-side JavaScript object that billing results are sent to; getJavascriptCodeString wraps
   * each call in a guard, so a page without this object ignores the call instead of raising a
   * script error.
   */
  private static final String JAVASCRIPT_OBJECT_NAME = "ValdefenJS";
  /**
   * Keys read from each footer-menu JSON object in getFooterMenuData; a missing key or a
   * placeholder value such as "undefined" or "null" becomes a null field.
   */
  private static final String FOOTER_JSON_LABEL = "label";
  private static final String FOOTER_JSON_ICON = "icon";
  private static final String FOOTER_JSON_LINK = "link";
  /**
   * Bundle key for mailToPhotoSubmit, so an address captured before the picker opened is still
   * there if the activity is recreated while the picker is in front.
   */
  private static final String KEY_SAVE_PHOTO_SUBMIT_MAIL_ADDRESS = "key_save_photo_submit";
  /**
   * Five minutes in milliseconds (5 × 60 × 1000 = 300000); setAuthenticationCookies(false) returns
   * early while the last cookie refresh is newer than this.
   */
  private static final long LAST_UPDATE_AUTH_COOKIES_MAX_INTERVAL = 300000L;
  /**
   * Requests runtime permissions and runs the granted-path runnable; onRequestPermissionsResult
   * routes request codes 101 to 104 back to it.
   */
  private RuntimePermissionAdapter mRuntimePermissionAdapter;
  private WebView webView;
  private TextView titleView;
  private ImageButton menuButton;
  private View backButton;
  private View forwardButton;
  private ImageButton reloadButton;
  private ImageButton stopButton;
  private ImageButton bookmarkButton;
  private MessageText bookmarkAddMessage;
  private ImageButton optionMenuButton;

  /**
   * Current AppState; switchState writes it as its last step, and onKeyDown and
   * onClickSoftMenuButton read it to decide whether the back key or menu button opens or closes
   * the menu grid.
   */
  private AppState state;
  /**
   * Last requested bottom-bar mode; the keyboard listener hides footer and picker directly without
   * changing it, so onKeyboardHidden can restore the mode that was in force before the keyboard
   * appeared.
   */
  private BottomBarState bottomBarState;
  private DetectableKeyboardEventLayout rootView;
  private ImageButton checkinButton;
  private MenuGridView menuGridView;
  private MenuGridAdapter menuGridAdapter;
  private AppPicker appPicker;
  private LoadingPanel loadingPanel;
  private ProgressDialog felicaProgressDialog;
  /**
   * Footer button whose context menu is open; set in onCreateContextMenu and read then cleared in
   * onContextItemSelected, so a second selection cannot reuse a stale button.
   */
  private View contextView;

  /**
   * Set when leaving for LocationConfirmActivity so onStop keeps location measurement running
   * while that activity covers this one; onRestart clears it.
   */
  private boolean isToContinuingLocationFetch = false;
  /**
   * Set when location confirmation was cancelled by hand; onResume shows the retry dialog once and
   * clears the flag.
   */
  private boolean isToShowLocationRetryDialog = false;
  /**
   * Set after a successful post from LocationConfirmActivity so the next onRestart does not
   * restart location measurement for the check-in page; onRestart clears it again.
   */
  private boolean isResultOKBackFromLocationConfirmActivity = false;
  private AlertDialog imagePickerDialog;
  private AlertDialog photoSubmitDialog;
  private AlertDialog fileChooserDialog;
  /**
   * Pending WebView file-chooser callbacks, array form and single-URI form; onFileChooserComplete
   * answers whichever is set and nulls it, so each request receives exactly one answer.
   */
  private ValueCallback<Uri[]> mFileChooserFilePathCallbackMulti;
  private ValueCallback<Uri> mFileChooserFilePathCallbackSingle;
  private AlertDialog dialogOnStartLocation;
  private PostLocationAsyncTask postLocationAsyncTask;
  /**
   * Post URL of the last location send, kept so the network-error dialog's retry can call
   * sendLocations again with the same target.
   */
  private String postLocationUrl;
  /**
   * Two FelicaLib instances share the FelicaCallback methods; successOpenFelica and
   * failedOpenFelica compare the passed instance with felicaLibKazasu to tell the start-up ID read
   * apart from a push.
   */
  private FelicaLib felicaLibKazasu;
  private FelicaLib felicaLibPush;
  private PhotoCropAsyncTask photoCropAsyncTask;
  private PhotoUploadAsyncTask photoUploadAsyncTask;
  private HttpFormRequestAsyncTask mUpdateFCMTokenAsyncTask;

  /**
   * Created when a felica invite link is intercepted; the sent and error dialogs after pushFelica
   * are built from it, so a push must follow an intercepted invite.
   */
  private FelicaDialog.Builder felicaDialogBuilder;
  /**
   * Target URL of the current felica push; successOpenFelica wraps it in an ACTION_VIEW intent for
   * the push.
   */
  private String pushUrl;
  private String mailToPhotoSubmit;

  private TextView notificationBadge;
  private BroadcastReceiver notificationReceiver;
  /**
   * Last unread count from the notification broadcast; drives the badge and the count in the popup
   * menu's notification title, and is reset to 0 on return from the notification list.
   */
  private int notificationCount = 0;
  /**
   * Single bridge instance, added again on every LOADING state so each new page sees the same
   * object under the name "android".
   */
  private JavascriptInterface javascriptInterface = new JavascriptInterface();
  /**
   * Ten minutes in milliseconds (10 × 60 × 1000 = 600000); onRestart reloads the app list only
   * when more time than this has passed since the last load finished.
   */
  private final long MIN_INTERVAL_FOR_GET_APPINFO = 600000L;
  private long lastLoadTimeMillisGetAppInfo = 0L;
  private final long MIN_INTERVAL_FOR_CLEAR_WEBVIEW_CACHE = 180000L;
  private long lastClearTimeMillisClearWebViewCache = 0L;
  /**
   * Menu URL of the last successfully parsed menu; createAppMenu returns early when a page reports
   * the same URL, so the grid is not rebuilt on every page load.
   */
  private String urlOfMenuAtLast;
  /**
   * Set when the splash screen returns OK; onStart then decides whether to show the version-change
   * dialog or record this version as launched.
   */
  private boolean shouldShowFirstLaunchDialog = false;
  /**
   * Time of the last cookie write, compared against LAST_UPDATE_AUTH_COOKIES_MAX_INTERVAL by the
   * throttled cookie refresh.
   */
  private long lastUpdateAuthenticationCookies = 0L;
  private final int NUM_OF_LAUNCHE_TO_SHOWMESSAGE = 5;
  private int mNumOfLaunches = 0;

  // アプリアップデート時に利用する変数
  private int lastVersionCode;

  // for in-app-billing
  private boolean isInitPurchase = false;
  /**
   * Pages can switch this off through enableBackButton; every onPageStarted sets it back to true,
   * and while it is false the WebView touch listener stops refreshing the back and forward
   * buttons.
   */
  public boolean mEnableBackButton;

  /**
   * Bundle keys for the pending-payment fields, saved in onSaveInstanceState and read back in
   * onRestoreInstanceState.
   */
  private static final String BUNDLE_KEY_PAYMENT_PRODUCTID = "bundlepid";
  private static final String BUNDLE_KEY_PAYMENT_PRODUCTNAME = "bundlepname";
  private static final String BUNDLE_KEY_PAYMENT_RETURNURL = "bundlerurl";
  private static final String BUNDLE_KEY_PAYMENT_CURRENTURL = "currenturl";

  /**
   * Pending-payment data: set by inappbillingAgree and notifyPurchasedFromIABV3 and then used as
   * the arguments of the purchase-result JavaScript callbacks; mPaymentCurrentUrl is the page on
   * which the purchase started.
   */
  private String mPaymentCurrentUrl;
  private String mPaymentReturnUrl;
  private String mPaymentProductId;
  private String mPaymentProductName;

  /**
   * Cached page URL, written on the UI thread and by shouldOverrideUrlLoading, so bridge-thread
   * callers of getUrl can read a URL without touching the WebView.
   */
  private String mUrlString;

  /**
   * Three exclusive bottom-bar modes applied by setBottomBarState: GONE hides footer and picker,
   * FOOTER_VISIBLE shows only the footer (and only if it has buttons), APPS_VISIBLE shows only the
   * app picker.
   */
  public enum BottomBarState
  {
    GONE, 
    FOOTER_VISIBLE, 
    APPS_VISIBLE;
  }

  /**
   * LOADING while a page loads, LOADED after onPageFinished, MENU_VISIBLE while the menu grid
   * covers the page, ERROR after a connection error replaced the page.
   */
  public enum AppState {
    LOADING, 
    LOADED, 
    MENU_VISIBLE, 
    ERROR;
  }

  /**
   * Receiver for the "actionChangedNotification" broadcast that startNotificationService
   * registers; a missing count extra is read as 0, which hides the badge.
   */
  private BroadcastReceiver getNotificationReceiver() {
    return new BroadcastReceiver()
    {
      public void onReceive(Context context, Intent intent) {
        int notificationCount = intent.getIntExtra("extraNotificationCount", 0);
        StartActivity.this.notificationCount = notificationCount;
        StartActivity.this.updateNotificationBadge(notificationCount);
      }
    };
  }

  /**
   * Examples: 0 hides and clears the badge, 7 shows "7", 12 shows "9+". Returns early until
   * setUpHeaderView has bound the badge view.
   */
  private void updateNotificationBadge(int notificationCount)
  {
    if (this.notificationBadge == null) {
      return;
    }

    if (notificationCount == 0) {
      this.notificationBadge.setVisibility(View.GONE);
      this.notificationBadge.setText("");
    } else if (notificationCount < 10) {
      this.notificationBadge.setVisibility(View.VISIBLE);
      this.notificationBadge.setText(String.valueOf(notificationCount));
    } else {
      this.notificationBadge.setVisibility(View.VISIBLE);
      this.notificationBadge.setText("9+");
    }
  }

  /**
   * Compares the session id stored in config with the session cookie; StringUtils.equals treats
   * two nulls as equal, so only a real difference, including null against a value, counts as a
   * change.
   */
  private boolean isMainTokenChanged(String pt)
  {
    String currentToken = getConfig().getSession().getSid();
    boolean isChanged = !StringUtils.equals(currentToken, pt);
    DebugLog.d(TAG, "isMainTokenChanged: " + isChanged);

    return isChanged;
  }

  /**
   * Blocking call, so it only runs from PageFinishedTask's background work; dropping the instance
   * id when the session changes means the next registerFCMToken sends a token not tied to the old
   * session. Failures are logged and ignored.
   */
  private void deleteFirebaseInstanceId()
  {
    DebugLog.d(TAG, "[firebase] deleteInstanceId.");
    try
    {
      FirebaseInstanceId.getInstance().deleteInstanceId();
    }
    catch (IOException e) {
      Log.e(TAG, "[firebase] deleteInstanceId failed.", e);
    }
  }

  /**
   * Runs after each session update: registers the push token when notifications are accepted,
   * otherwise asks the server to forget it.
   */
  private void configurePushNotificationToken()
  {
    if (getConfig().acceptNotification())
      registerFCMToken();
    else
      unregisterFCMToken();
  }

  /**
   * Fetches the token asynchronously and posts it only when it is non-empty and differs from the
   * id stored after the last successful registration, so repeated page loads do not re-send the
   * same token.
   */
  private void registerFCMToken()
  {
    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
    {
      public void onComplete(@NonNull Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
          Log.w(TAG, "registerFCMToken: getInstanceId failed", task.getException());

          return;
        }

        String token = task.getResult().getToken();
        DebugLog.d(TAG, "registerFCMToken: FCMTOKEN=" + token);

        if (StringUtils.isEmpty(token))
        {
          Log.d(TAG, "registerFCMToken: token is empty");
        } else if (!StringUtils.equals(StartActivity.this.getConfig().getC2DMRegistrationId(), token))
        {
          StartActivity.this.startRegisterFCMTokenAsyncTask(token);
        }
      }
    });
  }

  /**
   * Sends the delete request only while a registration id is stored; a successful delete stores
   * "", which stops further requests.
   */
  private void unregisterFCMToken() {
    if (StringUtils.isNotBlank(getConfig().getC2DMRegistrationId()))
      startUnregisterFCMTokenAsyncTask();
  }

  /**
   * Refreshes the app configuration from the given URL: up to 10 attempts, sleeping 100 ms after
   * each failure, stopping at the first success or on cancel, so an all-failed run takes about 1
   * second of sleeps.
   */
  private class LoadApplicationsTask extends BetterAsyncTask<String, Void, Boolean>
  {
    public LoadApplicationsTask(Context context)
    {
      super(context);
    }

    protected Boolean doCheckedInBackground(Context context, String[] urls) throws Exception
    {
      boolean isSuccess = false;
      for (int i = 0; i < 10; i++) {
        if (isCancelled())
          break;
        if (isSuccess = StartActivity.this.getAppConfig().updateConfig(urls[0]))
        {
          break;
        }
        Thread.sleep(100L);
      }

      return isSuccess;
    }

    /**
     * Records the finish time whatever the result, so a failed load also starts the ten-minute
     * wait in startLoadApplicationsTaskIfTimePassed.
     */
    protected void after(Context context, Boolean result)
    {
      StartActivity.this.lastLoadTimeMillisGetAppInfo = System.currentTimeMillis();
    }
    protected void handleError(Context context, Exception e) {
    }
  }
  LoadApplicationsTask loadApplicationsTask;
  private PageFinishedTask pageFinishedAsync;

  /**
   * Runs without a progress dialog; onPageFinished cancels the previous task before starting a new
   * one, so only the latest page's cookie check is kept running.
   */
  private void startPageFinishedTask(Context context) { this.pageFinishedAsync = new PageFinishedTask(context);
    this.pageFinishedAsync.disableDialog();
    this.pageFinishedAsync.execute(); }

  private void cancelPageFinishedTask()
  {
    if (this.pageFinishedAsync != null)
      this.pageFinishedAsync.cancel(true);
  }

  /**
   * Posted to handler because createAppMenu calls this from the JavaScript bridge thread and the
   * button may only be changed on the UI thread.
   */
  private void setMenuButtonEnabled(final boolean enabled)
  {
    this.handler.post(new Runnable()
    {
      public void run() {
        StartActivity.this.menuButton.setEnabled(enabled);
      }
    });
  }

  private boolean isPrefetchLocationUrl(String url)
  {
    if (url == null) {
      return false;
    }

    String baseUrl = url.split("[;\\?]")[0];
    return (baseUrl.equals(getConfig().getUrlOfSingleCheckIn())) || 
      (baseUrl.equals(getConfig().getUrlOfMulticastCheckIn()));
  }

  /**
   * With the auto-register setting on and the application's current accuracy at 60.0 or below, the
   * location is posted at once (accuracy 45.0 posts); a larger value such as 80.0, or the setting
   * off, opens LocationConfirmActivity instead.
   */
  private void clickHandlerWhenLocationRegisterUrl(String urlString)
  {
    if ((getConfig().isAutoRegisterSettingON()) && (((ValdefenApplication)getApplication()).getNowAccuracy() <= 60.0F))
    {
      sendLocations(urlString, true);
    }
    else
      startActivityForLocationConfirm(urlString);
  }

  /**
   * After each page finish, reads the session cookie and, if present, stores it as the session id
   * and re-runs the push-token setup, so push registration follows logins and logouts done in the
   * page.
   */
  private class PageFinishedTask extends BetterAsyncTask<Void, Void, Boolean>
  {
    public PageFinishedTask(Context context)
    {
      super(context);
    }

    protected Boolean doCheckedInBackground(Context context, Void[] syncArgs) throws Exception
    {
      if (isCancelled()) {
        return false;
      }
      // Cookie name and domain come from config; a null value means no session cookie, and then
      // nothing is changed.
      String ptValue = StartActivity.this.getCookie(StartActivity.this.getConfig().getCookieDomain(), StartActivity.this.getConfig().getSession().getName());
      if (ptValue != null)
      {
        // Must run before setSid, because after setSid the stored id always equals the cookie and
        // a change would never be seen.
        if (StartActivity.this.isMainTokenChanged(ptValue)) {
          StartActivity.this.deleteFirebaseInstanceId();
        }

        StartActivity.this.getConfig().getSession().setSid(ptValue);
        StartActivity.this.configurePushNotificationToken();
      }

      return true;
    }

    protected void after(Context context, Boolean result)
    {
    }

    @Override
    protected void handleError(Context context, Exception e) {
    }
  }

  /**
   * Returns true when the URL was handled natively. Checks run in order: tel, photo-submit mailto,
   * openmapapp, openbrowser, generic mailto, then any other URL as ACTION_VIEW. It returns false
   * only when openmapapp or openbrowser lack a usable parameter, letting the WebView handle the
   * link.
   */
  public boolean onClickOtherSchemeLink(WebView view, String url)
  {
    Intent intent;
    if (url.startsWith("tel:")) {
      intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
      startActivity(intent);

      return true;
    }

    // Photo-submit addresses are matched against a pattern from config and must be tested before
    // the generic mailto branch; the address is kept for PhotoSubmit2Activity, and the dialog
    // opens only through the storage-permission request code 102.
    if ((url.startsWith("mailto:")) && (url.matches(getConfig().getMailToPhotoSubmit()))) {
      this.mailToPhotoSubmit = url;
      this.mRuntimePermissionAdapter.checkAppPermission(102, getStoragePermission(), new Runnable()
      {
        public void run()
        {
          StartActivity.this.showPhotoSubmitDialog();
        }
      }
      , null, "フォト投稿を行うには端末上の写真、メディア、ファイルへのアクセス権限が必要です", true);
      return true;
    }if (url.startsWith("valdefen://openmapapp/?"))
    {
      // Example: latlng "35.0,139.0" builds "geo:35.0,139.0?q=35.0,139.0&z=18", a geo URI with a
      // marker at that point and zoom level 18.
      Map<String, String> params = UrlStringUtil.parseParamAsMap(url);
      String latlng = params.get("latlng");
      if (StringUtils.isBlank(latlng)) {
        return false;
      }
      StringBuilder googleMapsUrl = new StringBuilder(128)
      .append("geo:" + latlng)
      .append("?q=" + latlng)
      .append("&z=18");

      Uri uri = Uri.parse(googleMapsUrl.toString());
      Intent it = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(it);
      return true;
    }if (url.startsWith("valdefen://openbrowser/?"))
    {
      Map<String, String> params = UrlStringUtil.parseParamAsMap(url);
      String browserUrl = params.get("url");
      if (StringUtils.isBlank(browserUrl)) {
        return false;
      }

      // Only URLs matching the platform's web-URL pattern are opened; others are logged and left
      // to the WebView.
      if (!Patterns.WEB_URL.matcher(browserUrl).matches()) {
        LogUtil.w(TAG, "open browser failed. invalid url=" + browserUrl);

        return false;
      }

      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));

      // On API 23 and above MATCH_ALL lists every activity that can view the URL, not only those
      // marked default, so all installed browsers become candidates.
      int flag = PackageManager.MATCH_DEFAULT_ONLY;
      if (Build.VERSION.SDK_INT >= 23) {
        flag = PackageManager.MATCH_ALL;
      }

      List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(i, flag);
      List<Intent> listItems = new ArrayList<Intent>();

      // offer every browser except this app
      for (ResolveInfo ri : resolveInfos) {
        Intent it2 = new Intent(i);
        String pckName = ri.activityInfo.packageName;
        if (getPackageName().equals(pckName))
          continue;
        it2.setPackage(pckName);
        listItems.add(it2);
      }

      // With no other browser found the plain view intent is started; with exactly one, that
      // browser is started directly without a chooser.
      if (listItems.isEmpty()) {
        LogUtil.w(TAG, "open browser failed. kickBrowser url=" + browserUrl);
        kickBrowser("StartActivity", browserUrl);
        return true;
      }if (listItems.size() == 1) {
        startActivity(listItems.get(0));
        return true;
      }

      Intent chooser;
      // On API 23 and above the chooser wraps an empty intent and every candidate goes into
      // EXTRA_INITIAL_INTENTS; on older versions the first candidate becomes the chooser target
      // and is removed from the list so it is not shown twice.
      if (Build.VERSION.SDK_INT >= 23) {
        Intent dummyIntent = new Intent();
        chooser = Intent.createChooser(dummyIntent, "ブラウザで開く");
      } else {
        Intent firstIntent = listItems.remove(0);
        chooser = Intent.createChooser(firstIntent, "ブラウザで開く");
      }

      chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, listItems.toArray(new Parcelable[0]));
      startActivity(chooser);
      return true;
    }

    MailTo mailTo;
    // Generic mailto: recipient, subject and body are copied into an ACTION_SENDTO intent whose
    // data is the bare "mailto:" URI; any "mailto:" left in the recipient is stripped.
    if (MailTo.isMailTo(url)) {
      mailTo = MailTo.parse(url);
      intent = new Intent(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse("mailto:"));
      intent.putExtra(Intent.EXTRA_EMAIL, new String[] { StringUtils.removeFirst(mailTo.getTo(), "mailto:") });

      intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
      intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
      startActivity(intent);
      return true;
    }
    // Any other scheme is opened with ACTION_VIEW; when no activity resolves the intent, an error
    // dialog is shown instead, since starting it would throw ActivityNotFoundException.
    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    DebugLog.d(TAG, IntentUtil.dumpIntent(intent));
    if (!checkImplicitIntent(intent)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(R.drawable.error_kuma).setTitle(R.string.message_implicit_intent_error_title).setMessage(R.string.message_implicit_intent_error).setCancelable(false)
      .setNeutralButton(R.string.close, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          // Marks this activity's result as cancelled before closing the dialog.
          StartActivity.this.setResult(RESULT_CANCELED);
          dialog.cancel();
        }
      });
      DialogUtil.show(builder);
    } else {
      startActivity(intent);
    }

    return true;
  }

  /**
   * Returns the "url" query parameter of an invite link; shouldOverrideUrlLoading returns false
   * when it is null, so the WebView loads the link itself.
   */
  private String getFelicaInviteUrl(String url) {
    return StringUtil.getQueryParamter(url, "url");
  }

  /**
   * Used from the app picker and the menu grid: the picker gets its slide-out animation, the
   * footer is requested, the grid is hidden, and the load goes through the forced-update check.
   */
  public void loadWithSlideAnimation(String url)
  {
    this.appPicker.setAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_rightout));
    setBottomBarStateRunnable(BottomBarState.FOOTER_VISIBLE);
    this.menuGridView.hide();
    loadUrlWithCheckRequiredVersion(this.webView, url);
  }

  /**
   * Appends the session id as a path segment when logged in: base ".../apps" with id "abc" gives
   * ".../apps/abc"; an empty or null id leaves the base URL unchanged.
   */
  private void startLoadApplicationsTask() {
    String urlOfApplicationsUrl = getConfig().getUrlOfApplicationsUrl();
    String ptKey = getConfig().getSession().getSid();
    String url = urlOfApplicationsUrl + ((ptKey == null) || (ptKey.length() == 0) ? "" : "/" + ptKey);

    this.loadApplicationsTask = new LoadApplicationsTask(this);
    this.loadApplicationsTask.disableDialog();
    this.loadApplicationsTask.execute(url);
  }

  /**
   * Reloads the app list at most once per ten minutes; a running load is cancelled first so two
   * loads never race.
   */
  private void startLoadApplicationsTaskIfTimePassed()
  {
    long curTime = System.currentTimeMillis();

    if (curTime - this.lastLoadTimeMillisGetAppInfo > MIN_INTERVAL_FOR_GET_APPINFO) {
      cancelLoadApplicationsTask();
      startLoadApplicationsTask();
    }
  }

  private void cancelLoadApplicationsTask() {
    if (this.loadApplicationsTask != null)
      this.loadApplicationsTask.cancel(true);
  }

  /**
   * Called from onDestroy so that no background task calls back into a destroyed activity.
   */
  private void cancelAsyncTasks()
  {
    cancelLoadApplicationsTask();
    cancelPageFinishedTask();
    cancelPhotoCropAsyncTask();
    cancelPhotoUploadAsyncTask();
    cancelPostLocationAsyncTask();
  }

  /**
   * Overridden so every launched intent is logged before it is started.
   */
  public void startActivity(Intent intent)
  {
    DebugLog.v(TAG, "startActivity: " + IntentUtil.dumpIntent(intent));
    super.startActivity(intent);
  }

  /**
   * Only builds the UI here: the first page is loaded later, when SplashActivity returns with
   * request code 99 and activityRouting picks a URL.
   */
  public void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);

    DebugLog.v(TAG, "onCreate");

    this.mRuntimePermissionAdapter = new RuntimePermissionAdapter(this);

    // Notification channels exist from API 26; creating the channel at start-up lets notifications
    // posted under "notification_feed" appear.
    if (Build.VERSION.SDK_INT >= 26)
    {
      initNotificationChannel();
    }

    // Notification permission is requested from API 33 under request code 104; nothing more runs
    // once it is granted.
    if (Build.VERSION.SDK_INT >= 33) {
      this.mRuntimePermissionAdapter.checkAppPermission(104, Manifest.permission.POST_NOTIFICATIONS, new Runnable()
      {
        public void run()
        {
        }
      }
      , null, "通知を受け取るには、通知のアクセス権限が必要です", false);
    }

    this.mNumOfLaunches = getConfig().getNumberOfLaunces();

    this.lastVersionCode = getConfig().getVersionCodeOfLastLaunch();

    // Window features must be requested before setContentView, so the no-title request comes
    // first.
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    // The splash screen is started before the layout is set and covers this activity until it
    // returns; a cancelled splash exits the app.
    startActivityForResult(new Intent(this, SplashActivity.class), 99);
    setContentView(R.layout.webview);

    this.rootView = (DetectableKeyboardEventLayout) findViewById(R.id.panel_root);
    this.rootView.setKeyboardListener(this);

    this.bottomBarState = BottomBarState.GONE;

    this.loadingPanel = (LoadingPanel) findViewById(R.id.loadingPanel);
    this.appPicker = (AppPicker) findViewById(R.id.app_picker);
    this.menuGridView = (MenuGridView) findViewById(R.id.menu_grid_view);
    this.menuGridView.setOnItemClickListener(this);
    this.checkinButton = (ImageButton) findViewById(R.id.button_checkin);
    this.checkinButton.setOnClickListener(this);

    this.mEnableBackButton = true;

    this.webView = (WebView) findViewById(R.id.webview);

    this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    this.webView.getSettings().setDefaultFontSize(20);
    this.webView.getSettings().setJavaScriptEnabled(true);

    this.webView.getSettings().setDomStorageEnabled(true);
    // Lets page media start without a user tap; the setting exists from API 17.
    if (Build.VERSION.SDK_INT >= 17) {
      this.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    this.webView.setWebViewClient(new ValdefenWebViewClient());

    // On long press a left-shift key-down is sent to the WebView before the platform's default
    // handling runs.
    if (Build.VERSION.SDK_INT >= 9)
    {
      this.webView.setOnLongClickListener(new View.OnLongClickListener()
      {
        public boolean onLongClick(View v)
        {
          // shift key press so that a long press starts text selection
          KeyEvent keyEventDown = new KeyEvent(
            0L, 
            0L, 
            KeyEvent.ACTION_DOWN, 
            KeyEvent.KEYCODE_SHIFT_LEFT, 
            0, 
            0);

          // Returning false lets the platform's own long-press handling continue after the shift
          // key-down.
          keyEventDown.dispatch(StartActivity.this.webView);

          return false;
        }
      });
    }
    // The chrome client receives this activity, through which onShowFileChooser calls arrive here.
    this.webView.setWebChromeClient(new ValdefenWebChromeClient(this));

    // Must run after the WebView is bound, because it reads canGoBack and canGoForward to set the
    // initial button states.
    setUpHeaderView();

    ImageLoader.initialize(getApplicationContext());

    ObservableHorizontalScrollView hScroll = (ObservableHorizontalScrollView)findViewById(R.id.app_picker_hscroll);
    hScroll.setHorizontalScrollBarEnabled(false);
    // Shows the picker's horizontal scrollbar only during a touch; on up or cancel the event is
    // passed on first so scrolling ends normally, then the scrollbar is hidden and the event
    // consumed.
    hScroll.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE)) {
          v.setHorizontalScrollBarEnabled(true);
        } else {
          if (action == MotionEvent.ACTION_CANCEL)
          {
            v.onTouchEvent(event);
            v.setHorizontalScrollBarEnabled(false);
            return true;
          }if (action == MotionEvent.ACTION_UP)
          {
            v.onTouchEvent(event);
            v.setHorizontalScrollBarEnabled(false);
            return true;
          }
        }
        return false;
      }
    });
    // Opened once at start; successOpenFelica stores the encrypted ID that
    // setupStartPageQueryParam later adds to the start URL.
    this.felicaLibKazasu = new FelicaLib(this, this.handler);
    this.felicaLibKazasu.openFelicaClient(this);

    // Billing is initialised once per activity instance; a failure is only printed and
    // isInitPurchase stays false.
    if (!this.isInitPurchase)
      try {
        BillingHelper.Init(this);
        this.isInitPurchase = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
  }

  /**
   * Single channel with default importance; creating a channel that already exists does not
   * duplicate it.
   */
  @TargetApi(26)
  private void initNotificationChannel()
  {
    List<NotificationChannel> channels = new ArrayList<NotificationChannel>();
    channels.add(new NotificationChannel("notification_feed", NotificationConstant.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));

    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.createNotificationChannels(channels);
  }

  /**
   * Empties and re-inflates both navigation containers, then rebinds every header field and
   * listener, so it can be called again; the second, floating container is shown only when config
   * enables floating navigation.
   */
  public void setUpHeaderView()
  {
    LinearLayout navigationLayout1 = (LinearLayout)findViewById(R.id.browser_navigation1);
    LinearLayout navigationLayout2 = (LinearLayout)findViewById(R.id.browser_navigation2);

    navigationLayout1.removeAllViews();
    navigationLayout2.removeAllViews();

    LayoutInflater layoutInflater = getLayoutInflater();
    layoutInflater.inflate(R.layout.webview_header_layout, navigationLayout1);

    layoutInflater.inflate(R.layout.webview_header_layout_new2, navigationLayout2);

    this.backButton = findViewById(R.id.button_back);
    this.backButton.setOnClickListener(this);
    // Back and forward start enabled only if the WebView already has history in that direction.
    this.backButton.setEnabled(this.webView.canGoBack());
    this.reloadButton = (ImageButton) findViewById(R.id.button_reload);
    this.reloadButton.setOnClickListener(this);
    this.forwardButton = findViewById(R.id.button_forward);
    this.forwardButton.setOnClickListener(this);
    this.forwardButton.setEnabled(this.webView.canGoForward());
    this.stopButton = (ImageButton) findViewById(R.id.button_stop);
    this.stopButton.setOnClickListener(this);

    this.menuButton = (ImageButton) findViewById(R.id.button_menu);
    this.menuButton.setOnClickListener(this);
    // Long press on the menu button opens the same popup as the option-menu button, built with the
    // current badge count and login state.
    this.menuButton.setOnLongClickListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View v) {
        PopupMenu popup = StartActivity.this.createPopupMenu(v, StartActivity.this.notificationCount, StartActivity.this.isLoggedIn());
        popup.show();

        return true;
      }
    });
    this.titleView = (TextView) findViewById(R.id.text_title);

    // Only when a page is already loaded does it ask the page to report its title through the
    // bridge.
    if (this.webView.getUrl() != null) {
      this.webView.loadUrl("javascript:android.setTitle(document.title)");
    }

    // Each touch refreshes back and forward unless a page disabled them or the soft keyboard is
    // open.
    this.webView.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event) {
        if ((StartActivity.this.webView != null) && (StartActivity.this.mEnableBackButton) && 
          (!StartActivity.this.rootView.isShownKeyboard())) {
          StartActivity.this.backButton.setEnabled(StartActivity.this.webView.canGoBack());
          StartActivity.this.forwardButton.setEnabled(StartActivity.this.webView.canGoForward());
        }

        // Consumes move events while the app picker is visible, so the page does not scroll
        // underneath it.
        return (StartActivity.this.isAppPickerVisible()) && (event.getAction() == MotionEvent.ACTION_MOVE);
      }
    });
    this.bookmarkButton = (ImageButton) findViewById(R.id.button_bookmark);
    this.bookmarkButton.setOnClickListener(this);
    this.bookmarkAddMessage = (MessageText) findViewById(R.id.message_add_bookmark);
    // Tapping the title opens the bookmark list for the current page.
    this.titleView.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        StartActivity.this.showBookmarks();
      }
    });
    if (this.webView.getUrl() != null) {
      setBookmark();
    }

    if (getConfig().isUseFloatingNavigation())
    {
      navigationLayout2.setVisibility(View.VISIBLE);
    }
    else
    {
      navigationLayout2.setVisibility(View.GONE);
    }

    // The badge stays hidden until a notification broadcast reports a count.
    this.notificationBadge = (TextView) findViewById(R.id.notification_badge);
    this.notificationBadge.setVisibility(View.GONE);

    this.optionMenuButton = (ImageButton) findViewById(R.id.button_option_menu);
    this.optionMenuButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        PopupMenu popup = StartActivity.this.createPopupMenu(StartActivity.this.optionMenuButton, StartActivity.this.notificationCount, StartActivity.this.isLoggedIn());
        popup.show();
      }
    });
  }

  /**
   * Builds the option popup on a light theme. Reflection on the popup's internal helper forces
   * item icons to show; if it fails the menu still opens, just without icons. The notification
   * title shows the count, e.g. 3 gives "3件:" followed by the title text; when logged out three
   * items are hidden.
   */
  private PopupMenu createPopupMenu(View anchor, int notificationCount, boolean isUserLoggedin)
  {
    Context context = new ContextThemeWrapper(this, R.style.Theme_AppCompat_Light);
    PopupMenu popup = new PopupMenu(context, anchor);
    try
    {
      // force the popup menu to show item icons
      Field field = popup.getClass().getDeclaredField("mPopup");
      field.setAccessible(true);
      Object menuPopupHelper = field.get(popup);
      // Reaches the popup's hidden helper class by name; any exception lands in the catch and
      // leaves the menu without icons.
      Method setForceIcons = Class.forName("com.android.internal.view.menu.MenuPopupHelper").getDeclaredMethod("setForceShowIcon", boolean.class);
      setForceIcons.setAccessible(true);
      setForceIcons.invoke(menuPopupHelper, true);
    } catch (Exception e) {
      Log.e(TAG, "setupPopupMenu icon setting failed.", e);
    }

    popup.getMenuInflater().inflate(R.menu.popup_config_menu, popup.getMenu());
    popup.setOnMenuItemClickListener(this);

    MenuItem item = popup.getMenu().findItem(R.id.menu_item_notification);
    if (item != null) {
      item.setTitle(
        notificationCount == 0 ? String.format("%s", getString(R.string.notification_title)) : 
        String.format("%d件:%s", notificationCount, getString(R.string.notification_title)));
    }

    // Items are hidden, not disabled, so a logged-out user does not see notifications, bookmarks
    // or preferences.
    if (!isUserLoggedin) {
      int[] itemIdsToDisable = { R.id.menu_item_notification, R.id.menu_item_show_bookmarks, R.id.menu_item_preferences };

      disableMenuItem(popup, itemIdsToDisable);
    }

    return popup;
  }

  private void disableMenuItem(PopupMenu popup, int[] itemIdsToDisable)
  {
    for (int id : itemIdsToDisable) {
      MenuItem item = popup.getMenu().findItem(id);
      if (item != null)
        item.setVisible(false);
    }
  }

  /**
   * Passes title, URL and favicon so the list can offer the current page; the result returns under
   * request code 14, which refreshes the star and may load a chosen URL.
   */
  private void showBookmarks()
  {
    getConfig().setDisplayedBookmarkList(true);
    Intent intent = new Intent(this, BookmarkListActivity.class);
    intent.putExtra("title", this.titleView.getText());
    intent.putExtra("url", this.webView.getUrl());
    intent.putExtra("favicon", this.webView.getFavicon());
    startActivityForResult(intent, 14);
  }

  /**
   * Queries the database on the calling thread and posts only the button change, so it may be
   * called from the WebView client as well as the UI thread.
   */
  private void setBookmark()
  {
    if (this.bookmarkButton == null) {
      return;
    }
    if (this.webView == null)
      return;
    if (this.webView.getUrl() == null) {
      return;
    }

    BookmarkDatabase db = new BookmarkDatabase(this);
    final int count = db.queryCountByUrl(this.webView.getUrl());
    db.close();

    this.handler.post(new Runnable()
    {
      public void run() {
        StartActivity.this.bookmarkButton.setSelected(count > 0);
      }
    });
  }

  /**
   * Toggles the current page: unselected adds a bookmark, selected deletes every bookmark with
   * this URL.
   */
  private void switchBookmark() {
    if (this.bookmarkButton == null) {
      return;
    }

    BookmarkDatabase db = new BookmarkDatabase(this);

    if (!this.bookmarkButton.isSelected())
    {
      // Caps the list at 100 bookmarks; at the limit only a dialog is shown and nothing is added.
      if (db.queryCount() >= 100) {
        new AlertDialog.Builder(this)
          .setTitle(R.string.dialog_title_limit_bookmark)
          .setIcon(R.drawable.kuma)
          .setMessage(R.string.dialog_message_limit_bookmark)
          .setCancelable(true)
          .setPositiveButton(R.string.ok, null)
          .show();
      } else {
        // Reorders existing rows before the insert, so the new bookmark's position is taken into
        // account.
        db.updateAllOrder();
        db.insertBookmark(this.titleView.getText().toString(), this.webView.getUrl(), null);
        this.bookmarkAddMessage.show();
        this.bookmarkButton.setSelected(true);
      }
    }
    else {
      db.deleteBookmarksByUrl(this.webView.getUrl());
      this.bookmarkButton.setSelected(false);
    }

    db.close();
  }

  /**
   * Decides which URLs the WebView loads itself and drives AppState, the loading panel and the
   * bridge scripts around each load.
   */
  private class ValdefenWebViewClient extends WebViewClient
  {
    public ValdefenWebViewClient()
    {
    }

    /**
     * Location measurement is stopped at every page start and restarted only for check-in pages,
     * so it never keeps running after leaving one.
     */
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      super.onPageStarted(view, url, favicon);
      StartActivity.this.mEnableBackButton = true;

      StartActivity.this.stopLocationMeasurement();
      if (StartActivity.this.isPrefetchLocationUrl(url)) {
        StartActivity.this.startLocationMeasurement();
      }

      // An empty URL stops the load before the state changes to LOADING; the toast is for debug
      // builds only.
      if (TextUtils.isEmpty(url)) {
        if (Config.debuggable) {
          Toast.makeText(StartActivity.this.getApplicationContext(), "URLが不正です。", Toast.LENGTH_LONG).show();
        }
        view.stopLoading();
        return;
      }

      StartActivity.this.switchState(StartActivity.AppState.LOADING);
      StartActivity.this.loadingPanel.showLoadingPanel(R.string.loading);
    }

    /**
     * Returns true when the app handled the URL and false to let the WebView load it. The URL is
     * cached first, so bridge calls made during the redirect see the target URL.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      StartActivity.this.mUrlString = url;

      if (TextUtils.isEmpty(url)) {
        if (Config.debuggable) {
          Toast.makeText(StartActivity.this.getApplicationContext(), "URLが不正です。", Toast.LENGTH_LONG).show();
        }
        view.stopLoading();
        return true;
      }

      // URLs under one fixed external http host are handed to another app instead of being loaded
      // here.
      if (url.startsWith("http://www.jalan.net")) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        StartActivity.this.startActivity(intent);
        return true;
      }if (url.startsWith("http://maps.google.com/maps?")) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        intent.setData(Uri.parse(url));
        List apps = StartActivity.this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (apps.size() != 0) {
          StartActivity.this.startActivity(intent);
          return true;
        }

        return false;
      }

      // Navigating to another host hides the bottom bar, because the footer belongs to the page
      // being left.
      if ((url.startsWith("http")) && 
        (!StringUtil.isSameHost(view.getUrl(), url))) {
        StartActivity.this.setBottomBarState(StartActivity.BottomBarState.GONE);
      }

      // Cookies are rewritten before every intercepted navigation, without the five-minute
      // throttle.
      StartActivity.this.setAuthenticationCookies();

      // While an update is required, every URL except a market link is replaced by the upgrade
      // page, so the user can still reach the store.
      if ((StartActivity.this.getApplicationContext().isUpdateRequired()) && 
        (!StringUtil.isMarketUrl(url))) {
        StartActivity.this.loadUpdatePage(view);
        return true;
      }if (url.startsWith(StartActivity.this.getConfig().getUrlOfFelicaInviteButton())) {
        String pushUrl = StartActivity.this.getFelicaInviteUrl(url);
        if (pushUrl == null) {
          return false;
        }
        StartActivity.this.felicaDialogBuilder = new FelicaDialog.Builder(StartActivity.this, pushUrl);
        DialogUtil.show(StartActivity.this.felicaDialogBuilder.createConfirmFelicaMarkDialog());
        return true;
      }if (url.startsWith(StartActivity.this.getConfig().getUrlOfSingleCheckInLink())) {
        DebugLog.d(TAG, "SingleCheckinLink click");
        // Captured final so the permission runnable can post to it once location access is
        // granted.
        final String urlString = StartActivity.this.getConfig().getUrlOfSingleCheckInPost() + url.replace(StartActivity.this.getConfig().getUrlOfSingleCheckInLink(), "");

        StartActivity.this.mRuntimePermissionAdapter.checkAppPermission(101, Manifest.permission.ACCESS_FINE_LOCATION, new Runnable()
        {
          public void run() {
            StartActivity.this.clickHandlerWhenLocationRegisterUrl(urlString);
          } } 
        , null, StartActivity.this.getString(R.string.permission_explanation_dialog_message_access_location), true);
        return true;
      }if (url.startsWith(StartActivity.this.getConfig().getUrlOfMulticastCheckInLink())) {
        DebugLog.d(TAG, "MulticastCheckinLink click");
        final String urlString = StartActivity.this.getConfig().getUrlOfMulticastCheckInPost() + url.replace(StartActivity.this.getConfig().getUrlOfMulticastCheckInLink(), "");

        StartActivity.this.mRuntimePermissionAdapter.checkAppPermission(101, Manifest.permission.ACCESS_FINE_LOCATION, new Runnable()
        {
          public void run() {
            StartActivity.this.clickHandlerWhenLocationRegisterUrl(urlString);
          } } 
        , null, StartActivity.this.getString(R.string.permission_explanation_dialog_message_access_location), true);
        return true;
      }if (url.startsWith(StartActivity.this.getConfig().getUrlOfProfileCameraButton())) {
        DebugLog.d(TAG, "ProfileCameraButton click");
        StartActivity.this.mRuntimePermissionAdapter.checkAppPermission(103, StartActivity.this.getStoragePermission(), new Runnable()
        {
          public void run() {
            StartActivity.this.showImagePickerDialog();
          }
        }
        , null, "アイコン画像を変更するには端末上の写真、メディア、ファイルへのアクセス権限が必要です", true);
        return true;
      }if (((!url.startsWith("http")) || (url.contains("youtube.com"))) && (
        (!url.startsWith("javascript:")) && 
        (StartActivity.this.onClickOtherSchemeLink(StartActivity.this.webView, url))))
      {
        return true;
      }

      return false;
    }

    /**
     * Dismisses the loading panel as soon as history updates, before onPageFinished, so the page
     * is usable earlier.
     */
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
    {
      super.doUpdateVisitedHistory(view, url, isReload);
      StartActivity.this.loadingPanel.dismissLoadingPanel();
    }

    /**
     * Restarts the cookie check, refreshes the bookmark star, then injects scripts that call back
     * into the bridge for title, pixel ratio, menu and footer. The menu script runs before
     * switchState(LOADED), which injects the footer-data script.
     */
    public void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);
      StartActivity.this.cancelPageFinishedTask();
      StartActivity.this.startPageFinishedTask(StartActivity.this);
      StartActivity.this.setBookmark();

      if (Config.debuggable) {
        DebugLog.d(TAG, "onPageFinished: url=" + url);
        Toast.makeText(StartActivity.this.getApplicationContext(), url, Toast.LENGTH_LONG).show();
      }

      view.loadUrl("javascript:android.setTitle(document.title)");

      // The pixel ratio is asked for only while the stored value is 0.0, so it is fetched once and
      // then reused for every menu URL.
      if (StartActivity.this.getConfig().getDevicePixcelRatio() == 0.0F)
      {
        view.loadUrl("javascript:android.setDevicePixcelRatio(window.devicePixelRatio)");
      }

      // Sends the text of the element with id spMenuUrl, or '' when absent; createAppMenu returns
      // at once on ''.
      view.loadUrl("javascript:android.createAppMenu(document.getElementById('spMenuUrl') ? document.getElementById('spMenuUrl').innerText : '' )");

      StartActivity.this.switchState(StartActivity.AppState.LOADED);
      view.loadUrl("javascript:android.enableFooterMenuButton(typeof footermenu == 'object' && typeof footermenu.getData == 'function')");

      StartActivity.this.loadingPanel.dismissLoadingPanel();

      // The error page is loaded with this asset base URL; on it, every navigation and bookmark
      // control is disabled.
      if (url.equals("file:///android_asset/")) {
        if (StartActivity.this.bookmarkButton != null) {
          StartActivity.this.bookmarkButton.setEnabled(false);
        }
        StartActivity.this.optionMenuButton.setEnabled(false);
        StartActivity.this.titleView.setEnabled(false);
        StartActivity.this.forwardButton.setEnabled(false);
        StartActivity.this.reloadButton.setEnabled(false);
        StartActivity.this.backButton.setEnabled(false);
      }
    }

    /**
     * Only host-lookup, connect, I/O and timeout errors replace the page with the asset error
     * page; other errors are only logged.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      super.onReceivedError(view, errorCode, description, failingUrl);

      if (Config.debuggable) {
        Toast.makeText(StartActivity.this.getApplicationContext(), "ページ読み込みでエラーが発生しました。", Toast.LENGTH_LONG).show();
      }

      // The failing URL is stored as the view's tag so reloadErrorPage can retry it from the
      // page's button.
      if ((errorCode == ERROR_HOST_LOOKUP) || (errorCode == ERROR_CONNECT) || (errorCode == ERROR_IO) || (errorCode == ERROR_TIMEOUT))
      {
        StartActivity.this.switchState(StartActivity.AppState.ERROR);
        view.setTag(failingUrl);
        view.loadDataWithBaseURL("file:///android_asset/", getErrorPageHtml(view, errorCode, failingUrl), "text/html", "utf-8", failingUrl);
      }
      else
      {
        Log.e(TAG, "ErrorCode:" + errorCode + " Description:" + description + " URL:" + failingUrl);
      }
    }

    /**
     * Fills the asset error.html template. If the first history entry exists and differs from the
     * failing URL, %DISPLAY% becomes "inline" and %BACKURL% that entry; otherwise %DISPLAY% is
     * "none". The hint text depends on whether a mobile connection is active.
     */
    private String getErrorPageHtml(WebView view, int errorCode, String errorUrl)
    {
      Resources resources = StartActivity.this.getResources();
      AssetManager assetManager = resources.getAssets();
      StringBuilder sb = new StringBuilder();
      BufferedReader reader = null;
      InputStream is = null;
      try {
        is = assetManager.open("error.html");
        reader = new BufferedReader(new InputStreamReader(is));

        String line = null;
        // readLine drops the line breaks, so the template is joined into one line; a read failure
        // leaves an empty or partial template.
        while ((line = reader.readLine()) != null) {
          sb.append(line);
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (reader != null) {
          try {
            reader.close();
          }
          catch (IOException e) {
          }
        }
        if (is != null) {
          try {
            is.close();
          }
          catch (IOException e) {
          }
        }
      }
      // Index 0 is the oldest entry in the history, not the previous page.
      WebBackForwardList webBackForwardList = view.copyBackForwardList();
      WebHistoryItem historyItem = webBackForwardList.getItemAtIndex(0);
      String backUrl = null;
      if (historyItem != null) {
        backUrl = historyItem.getUrl();
      }

      String html = sb.toString();

      // URLs go through Matcher.quoteReplacement because '$' or '\' in a replacement string would
      // otherwise be read as group references.
      if ((backUrl != null) && (!backUrl.equals(errorUrl))) {
        html = html.replaceAll("%DISPLAY%", "inline").replaceAll("%BACKURL%", Matcher.quoteReplacement(backUrl));
      } else {
        html = html.replaceAll("%DISPLAY%", "none");
      }
      return html
        .replaceAll("%ERRORURL%", Matcher.quoteReplacement(errorUrl))
        .replaceAll("%MYPASSPORTURL%", StartActivity.this.getConfig().getUrlOfPlTop())
        .replaceAll("%HINTTEXT%", StartActivity.this.getApplicationContext().isMobileConnectivity() ? StartActivity.this.getString(R.string.error_asset_hinttext_3g) : StartActivity.this.getString(R.string.error_asset_hinttext_wifi));
    }
  }

  /**
   * Methods marked as bridge methods are callable from page JavaScript and run on the WebView's
   * bridge thread, not the UI thread, so each one posts view changes to handler.
   */
  private class JavascriptInterface
    implements MenuGridAdapter.MenuImageLoaderCallback
  {
    /**
     * Return values of startLocationCheck: 1 when measurement started, 0 for a bad key or a failed
     * start.
     */
    private static final int LOCATION_START_NG = 0;
    private static final int LOCATION_START_OK = 1;

    /**
     * The key must equal the MD5 of the configured check key, a dot and the current page host.
     * With check key "k" on host "a.example", the page must pass the MD5 of "k.a.example". A blank
     * URL, unparsable URI or hashing failure rejects the key.
     */
    private boolean checkLocationKey(String key)
    {
      if (key == null) {
        return false;
      }

      String url = StartActivity.this.getUrl();
      if (StringUtils.isBlank(url)) {
        return false;
      }

      String host = null;
      try {
        URI uri = new URI(url);
        host = uri.getHost();
      } catch (URISyntaxException e) {
        e.printStackTrace();
        return false;
      }

      // the key must be the MD5 of the configured check key and the current page host
      String origKey = StartActivity.this.getConfig().getLocationCheckKey();
      String keyByHost = null;
      try {
        keyByHost = Crypto.encryptMD5(origKey + "." + host);
      } catch (Exception e) {
        e.printStackTrace();
      }

      if ((keyByHost != null) && (keyByHost.equals(key))) {
        return true;
      }
      return false;
    }

    /**
     * Starts measurement without a dialog; application codes of 1 or more count as started and are
     * reported to the page as 1.
     */
    @android.webkit.JavascriptInterface
    public int startLocationCheck(String key)
    {
      if (!checkLocationKey(key)) {
        return 0;
      }

      // Codes of 1 or more are reported as started.
      if (StartActivity.this.startLocationMeasurementCheck(false) >= 1) {
        return 1;
      }
      return 0;
    }

    @android.webkit.JavascriptInterface
    public void stopLocationCheck(String key)
    {
      if (!checkLocationKey(key)) {
        return;
      }
      StartActivity.this.stopLocationMeasurement();
    }

    /**
     * Returns the application's latest fix as JSON with latitude, longitude and time, or null when
     * the key is wrong, no fix exists or JSON building fails.
     */
    @android.webkit.JavascriptInterface
    public String getLocation(String key)
    {
      if (!checkLocationKey(key)) {
        return null;
      }

      Location loc = ((ValdefenApplication)StartActivity.this.getApplication()).getLatestLocation();
      String ret = null;
      if (loc != null) {
        JSONObject locationJson = new JSONObject();
        try {
          locationJson.put("latitude", loc.getLatitude());
          locationJson.put("longitude", loc.getLongitude());
          locationJson.put("time", loc.getTime());

          ret = locationJson.toString();
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      return ret;
    }

    /**
     * Runs only for pages on the app's own hosts; the product, return URL and name are stored for
     * the purchase-result callbacks, and the page URL is read on the UI thread because
     * WebView.getUrl must be called there.
     */
    @android.webkit.JavascriptInterface
    public void inappbillingAgree(String productId, String returnUrl, String productName)
    {
      if (!isValdefenDomain()) {
        return;
      }
      if (StartActivity.this.inappbillingStart(productId)) {
        StartActivity.this.mPaymentReturnUrl = returnUrl;
        StartActivity.this.mPaymentProductName = productName;
        StartActivity.this.mPaymentProductId = productId;
        // mPaymentCurrentUrl is filled asynchronously, so for a short time it may still hold the
        // previous purchase's page.
        StartActivity.this.handler.post(new Runnable()
        {
          public void run() {
            StartActivity.this.mPaymentCurrentUrl = StartActivity.this.webView.getUrl();
          }
        });
      }
    }

    /**
     * With a connection, reloads the failing URL that onReceivedError stored in the view tag;
     * without one, shows a network-error dialog on the UI thread.
     */
    @android.webkit.JavascriptInterface
    public void reloadErrorPage() {
      if (((ValdefenApplication)StartActivity.this.getApplication()).networkIsConnected())
      {
        String tag = (String)StartActivity.this.webView.getTag();
        StartActivity.this.webView.loadUrl(tag);
      } else {
        StartActivity.this.handler.post(new Runnable() {
          public void run() {
            DialogUtil.show(new AlertDialog.Builder(StartActivity.this).setIcon(R.drawable.error_kuma).setTitle(R.string.network_error).setMessage(R.string.network_error_occurred).setCancelable(true).setPositiveButton(R.string.ok, null));
          }
        });
      }
    }

    /**
     * The title comes from document.title through the scripts injected after each page finishes.
     */
    @android.webkit.JavascriptInterface
    public void setTitle(final String title) {
      StartActivity.this.handler.post(new Runnable() {
        public void run() {
          StartActivity.this.titleView.setText(title);
        }
      });
    }

    /**
     * Stores the page's devicePixelRatio; createAppMenu appends it to the menu URL so the server
     * can return images for that density.
     */
    @android.webkit.JavascriptInterface
    public void setDevicePixcelRatio(float ratio)
    {
      StartActivity.this.getConfig().setDevicePixcelRatio(ratio);

      DebugLog.v("devicePixcelRatio", Float.toString(StartActivity.this.getConfig().getDevicePixcelRatio()));
    }

    /**
     * Builds the menu grid from a JSON document at the URL the page reports. The document comes
     * from the file cache or, on a miss, from the network; it is accepted only when status.code is
     * 100, and the grid is filled on the UI thread.
     */
    @android.webkit.JavascriptInterface
    public void createAppMenu(String url)
    {
      if ((url == null) || (url.equals(""))) {
        return;
      }
      url = url.replaceAll("\n", "");
      StartActivity.this.setMenuButtonEnabled(!url.equals(""));
      // The same URL as last time means the grid is already built.
      if (url.equals(StartActivity.this.urlOfMenuAtLast)) {
        return;
      }
      String urlWithParams = url + "?ratio=" + Float.toString(StartActivity.this.getConfig().getDevicePixcelRatio());
      String fileName = CacheHelper.getFileNameFromUrl(urlWithParams);

      // only data fetched from the network needs to be cached
      boolean hasNeedToBeCached = false;
      // Cache hits are used even if they would be stale; hasNeedToBeCached stays false for them so
      // they are not rewritten.
      String originalData = CacheUtil.get(StartActivity.this, fileName);
      if (originalData == null) {
        // the app's cookies go only to its own hosts
        String host = Uri.parse(url).getHost();
        boolean ownHost = StartActivity.this.isValdefenHost(host) || StringUtils.equals(host, Uri.parse(StartActivity.this.getConfig().getBaseUrl()).getHost());
        originalData = HTTP.get(urlWithParams, ownHost ? HTTP.createCookies(StartActivity.this.getConfig()) : null);
        hasNeedToBeCached = true;
      }

      if (originalData == null) {
        hasNeedToBeCached = false;
      } else {
        try
        {
          JSONObject object = new JSONObject(originalData);

          JSONObject status = object.getJSONObject("status");
          int code = status.getInt("code");
          // Any other code disables the menu button and leaves urlOfMenuAtLast unchanged, so the
          // next page with this URL tries again; this data is not cached.
          if (code != 100) {
            StartActivity.this.setMenuButtonEnabled(false);
            return;
          }

          final String imageUrl = object.getString("imageUrl");
          final JSONArray menues = object.getJSONArray("menues");
          StartActivity.this.handler.post(new Runnable()
          {
            public void run()
            {
              if (StartActivity.this.menuGridAdapter == null) {
                StartActivity.this.menuGridAdapter = new MenuGridAdapter(StartActivity.this);
              }

              StartActivity.this.menuGridAdapter.clear();
              StartActivity.this.menuGridAdapter.setImageUrl(imageUrl, StartActivity.JavascriptInterface.this);
              for (int i = 0; i < menues.length(); i++) {
                try {
                  JSONObject menu = (JSONObject)menues.get(i);
                  StartActivity.this.menuGridAdapter.add(menu);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
              StartActivity.this.menuGridView.setAdapter(StartActivity.this.menuGridAdapter);
            }
          });
          // Set only after a good parse, so a failed parse is retried on the next page.
          StartActivity.this.urlOfMenuAtLast = url;
        }
        catch (JSONException e)
        {
          e.printStackTrace();
          return;
        }

      }

      // Saves only data fetched over the network that parsed with code 100; parse failures
      // returned before this point.
      if (hasNeedToBeCached)
        CacheUtil.save(StartActivity.this, fileName, originalData);
    }

    /**
     * Page JavaScript sends the string "true" when a footermenu object with getData exists;
     * anything that Boolean.parseBoolean does not read as true hides the bottom bar.
     */
    @android.webkit.JavascriptInterface
    public void enableFooterMenuButton(String value) {
      final boolean existsFooterMenu = Boolean.parseBoolean(value);
      if (StartActivity.this.menuButton == null) {
        return;
      }

      StartActivity.this.handler.post(new Runnable() {
        public void run() {
          StartActivity.this.setBottomBarState(existsFooterMenu ? StartActivity.BottomBarState.FOOTER_VISIBLE : StartActivity.BottomBarState.GONE);
        }
      });
    }

    /**
     * Lays out the footer from a JSON array of {label, icon, link} objects, reusing existing
     * button views by index.
     */
    @android.webkit.JavascriptInterface
    public void getFooterMenuData(final String data)
    {
      StartActivity.this.handler.post(new Runnable()
      {
        public void run()
        {
          if (StartActivity.this.isFinishing()) {
            StartActivity.this.footerButtonSize = 0;
            return;
          }

          // Placeholder values from JavaScript mean no footer: the count is reset and the toolbar
          // hidden.
          if ((data.equals("undefined")) || (data.equals("\"\"")) || (data.equals("null")) || (data.equals(""))) {
            StartActivity.this.footerButtonSize = 0;
            StartActivity.this.showFooter(false);
            return;
          }if (StartActivity.this.webView == null) {
            return;
          }

          // Example: WebView width 1080 with 3 footer objects gives 1080 / 4 = 270 pixels per
          // slot; the check-in panel takes one slot and each footer button another. With 0 objects
          // the panel takes the whole width, but showFooter keeps the toolbar hidden.
          int width = StartActivity.this.webView.getWidth();
          float height = StartActivity.this.getResources().getDimension(R.dimen.toolbar_height);

          try
          {
            int buttonHeight = (int)height;
            LinearLayout footerButtonContainer = (LinearLayout)StartActivity.this.findViewById(R.id.footer_buttons);

            JSONArray array = new JSONArray(data);
            List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
            // Non-object entries are skipped, so the slot count is the number of objects, not the
            // array length.
            for (int i = 0; i < array.length(); i++) {
              Object obj = array.get(i);
              if ((obj instanceof JSONObject)) {
                jsonObjects.add((JSONObject)obj);
              }
            }

            // the check-in button takes one slot beside the footer buttons
            int buttonWidth = width / (jsonObjects.size() + 1);
            FrameLayout checkinPanel = (FrameLayout)StartActivity.this.findViewById(R.id.button_checkin_panel);
            checkinPanel.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
            StartActivity.this.footerButtonSize = jsonObjects.size();
            for (int idx = 0; idx < jsonObjects.size(); idx++) {
              JSONObject json = jsonObjects.get(idx);
              String label = getStringFromJSONObject(json, FOOTER_JSON_LABEL);
              String iconUrl = getStringFromJSONObject(json, FOOTER_JSON_ICON);
              String link = getStringFromJSONObject(json, FOOTER_JSON_LINK);
              if (link != null) {
                link = link.replaceAll("&amp;", "&");
              }

              // An existing child at this index is updated and shown; otherwise a new container is
              // created and inserted there.
              FooterButtonContainer buttonContainer = (FooterButtonContainer)footerButtonContainer.getChildAt(idx);
              if (buttonContainer == null) {
                buttonContainer = new FooterButtonContainer(StartActivity.this, label, iconUrl, link);
                buttonContainer.setLayoutParams(new FrameLayout.LayoutParams(buttonWidth, buttonHeight));
                buttonContainer.setOnFooterButtonClickListener(StartActivity.this);
                footerButtonContainer.addView(buttonContainer, idx);
              } else {
                buttonContainer.updateButton(label, iconUrl, link);
                ViewGroup.LayoutParams params = buttonContainer.getLayoutParams();
                params.height = buttonHeight;
                params.width = buttonWidth;
                buttonContainer.setLayoutParams(params);
                buttonContainer.setVisibility(View.VISIBLE);
              }
            }
            // Children left over from a longer earlier footer get width 0 and GONE, so they take
            // no space.
            for (int i = jsonObjects.size(); i < footerButtonContainer.getChildCount(); i++) {
              FooterButtonContainer buttonContainer = (FooterButtonContainer)footerButtonContainer.getChildAt(i);
              if (buttonContainer != null) {
                ViewGroup.LayoutParams params = buttonContainer.getLayoutParams();
                params.height = buttonHeight;
                params.width = 0;
                buttonContainer.setLayoutParams(params);
                buttonContainer.setVisibility(View.GONE);
              }
            }
          } catch (JSONException e) {
            StartActivity.this.footerButtonSize = 0;
            e.printStackTrace();
          }
        }

        // Maps absent keys and the same placeholder strings to null, so buttons only receive real
        // values.
        private String getStringFromJSONObject(JSONObject json, String key)
        {
          if (!json.has(key)) {
            return null;
          }
          String ret = null;
          try
          {
            ret = json.getString(key);
          }
          catch (JSONException e) {
          }
          if ((ret == null) || (ret.equals("undefined")) || (ret.equals("\"\"")) || (ret.equals("null")) || (ret.equals(""))) {
            return null;
          }
          return ret;
        }
      });
    }

    /**
     * The check runs on the bridge thread; cookies are refreshed with the five-minute throttle,
     * and only when showLoadingPanel reports that the panel was actually shown.
     */
    @android.webkit.JavascriptInterface
    public void showLoadingPanel() {
      if (StartActivity.this.loadingPanel.isShown()) {
        return;
      }
      StartActivity.this.handler.post(new Runnable() {
        public void run() {
          if (StartActivity.this.loadingPanel.showLoadingPanel(R.string.loading))
            StartActivity.this.setAuthenticationCookies(false);
        }
      });
    }

    /**
     * Returns early when nothing is shown; the dismissal itself is posted to the UI thread.
     */
    @android.webkit.JavascriptInterface
    public void dismissLoadingPanel()
    {
      if (!StartActivity.this.loadingPanel.isShown()) {
        return;
      }
      StartActivity.this.handler.post(new Runnable() {
        public void run() {
          StartActivity.this.loadingPanel.dismissLoadingPanel();
        }
      });
    }

    @android.webkit.JavascriptInterface
    public boolean isNewDesign()
    {
      return true;
    }

    @android.webkit.JavascriptInterface
    public void switchDesign(boolean bSD)
    {
    }

    /**
     * Opens the URL with ACTION_VIEW outside the app; null or empty strings are ignored.
     */
    @android.webkit.JavascriptInterface
    public void openWithBrowser(String url) {
      if ((url == null) || (url.length() == 0)) {
        return;
      }

      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      StartActivity.this.startActivity(intent);
    }

    /**
     * Returns a fresh random UUID string on every call.
     */
    @android.webkit.JavascriptInterface
    public String getRandomToken()
    {
      return UUID.randomUUID().toString();
    }

    /**
     * Called by MenuGridAdapter when a menu image arrives; the posted refresh redraws the grid on
     * the UI thread.
     */
    public void loadedMenuImage()
    {
      StartActivity.this.handler.post(new Runnable() {
        public void run() {
          StartActivity.this.menuGridAdapter.notifyDataSetChanged();
        }
      });
    }

    /**
     * Lets the page stop the touch listener from refreshing the back and forward buttons until the
     * next page start.
     */
    @android.webkit.JavascriptInterface
    public void enableBackButton(boolean enabled)
    {
      StartActivity.this.mEnableBackButton = enabled;
    }

    @android.webkit.JavascriptInterface
    public boolean isBackButtonEnabled()
    {
      return StartActivity.this.mEnableBackButton;
    }

    /**
     * An empty URL counts as the app's own domain; otherwise the host must pass isValdefenHost.
     */
    private boolean isValdefenDomain()
    {
      String url = StartActivity.this.getUrl();
      if (TextUtils.isEmpty(url)) {
        return true;
      }

      Uri uri = Uri.parse(url);
      String host = uri.getHost();
      return StartActivity.this.isValdefenHost(host);
    }

    /**
     * Billing inventory check, allowed only from the app's own hosts.
     */
    @android.webkit.JavascriptInterface
    public void restoreInventory(boolean canRestore)
    {
      if (!isValdefenDomain())
        return;
      BillingHelper.CheckInventory(canRestore, false);
    }

    /**
     * Splits a comma-separated list, e.g. "a,b" gives ["a", "b"]; an empty string returns without
     * a query.
     */
    @android.webkit.JavascriptInterface
    public void querySkuDetails(String skuString)
    {
      if (TextUtils.isEmpty(skuString)) {
        return;
      }

      String[] skus = skuString.split(",");
      BillingHelper.QueryProductDetails(skus);
    }

    @android.webkit.JavascriptInterface
    public void checkPendingTransactions()
    {
      if (!isValdefenDomain())
        return;
      BillingHelper.CheckPending();
    }
  }

  /**
   * Shows an authorisation dialog with a do-not-show-again box; either button saves the inverse of
   * the box into config, and the positive button opens authorizeUrl in another app, with null
   * treated as "".
   */
  private class RunnableToShowSPModeDialog
    implements Runnable, DialogInterface.OnClickListener
  {
    private String authorizeUrl;
    private CheckBox notShowAgain;

    public RunnableToShowSPModeDialog(String authorizeUrl)
    {
      this.authorizeUrl = authorizeUrl;
    }

    public void run() {
      LayoutInflater li = LayoutInflater.from(StartActivity.this);
      View view = li.inflate(R.layout.alert_dialog_docomo_api, null);
      this.notShowAgain = ((CheckBox)view.findViewById(R.id.not_show_again));

      AlertDialog dialog = new AlertDialog.Builder(StartActivity.this).setIcon(R.drawable.kuma).setView(view).setTitle(StartActivity.this.getString(R.string.need_spmode_authorize_title)).setCancelable(true).setPositiveButton(StartActivity.this.getString(R.string.need_spmode_authorize_ok), this).setNegativeButton(R.string.need_spmode_authorize_cancel, this).create();

      DialogUtil.show(dialog);
    }

    public void onClick(DialogInterface dialog, int which) {
      // Stored on every button, so ticking the box and pressing cancel also turns the dialog off.
      StartActivity.this.getConfig().setShowDialogForDoCoMoAPI(!this.notShowAgain.isChecked());
      if (which == DialogInterface.BUTTON_POSITIVE) {
        String url = this.authorizeUrl;
        if (url == null) {
          url = "";
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        StartActivity.this.startActivity(intent);
      }
    }
  }

  /**
   * Version code 52 shows the icon-change dialog; other versions show the general change notice.
   */
  private class RunnableToShowInformIconChangeDialog
    implements Runnable
  {
    public void run() { ValdefenDialog dialog = null;
      ValdefenDialog.Builder builder = new ValdefenDialog.Builder(StartActivity.this);
      if (StartActivity.this.getConfig().getVersionCode() == 52)
        dialog = builder.createIconChangeDialog();
      else {
        dialog = builder.createInformChangeDialog();
      }

      if (dialog != null)
        DialogUtil.show(dialog); }
  }

  /**
   * Built once and reused, and not shown again while already visible, so repeated taps do not
   * stack dialogs.
   */
  private void showPhotoSubmitDialog() {
    if (this.photoSubmitDialog == null) {
      PhotoSubmitPickerDialogBuilder builder = new PhotoSubmitPickerDialogBuilder(this, this.webView);
      this.photoSubmitDialog = builder.create(this);
    }

    if (!this.photoSubmitDialog.isShowing())
      DialogUtil.show(this.photoSubmitDialog);
  }

  private void dismissPhotoSubmitDialog()
  {
    if (this.photoSubmitDialog != null) {
      this.photoSubmitDialog.dismiss();
    }
  }

  /**
   * Built once; its cancel runnable answers the WebView callback with null, so a dismissed chooser
   * does not leave the page's file input waiting.
   */
  private void showFileChooserDialog() {
    if (this.fileChooserDialog == null) {
      FileChooserDialogBuilder builder = new FileChooserDialogBuilder(this, this.webView);
      this.fileChooserDialog = builder.create(this, new Runnable()
      {
        public void run()
        {
          StartActivity.this.onFileChooserComplete(null);
        }
      });
    }

    if (!this.fileChooserDialog.isShowing())
      DialogUtil.show(this.fileChooserDialog);
  }

  private void dismissFileChooserDialog()
  {
    if (this.fileChooserDialog != null)
      this.fileChooserDialog.dismiss();
  }

  /**
   * The array callback takes priority; the single callback gets the first URI or null. Each
   * callback is nulled after use so it is answered only once.
   */
  private void onFileChooserComplete(Uri[] uri)
  {
    if (this.mFileChooserFilePathCallbackMulti != null) {
      this.mFileChooserFilePathCallbackMulti.onReceiveValue(uri);
      this.mFileChooserFilePathCallbackMulti = null;
    }
    else if (this.mFileChooserFilePathCallbackSingle != null)
    {
      Uri singlePath = null;
      if ((uri != null) && (uri.length > 0)) {
        singlePath = uri[0];
      }
      this.mFileChooserFilePathCallbackSingle.onReceiveValue(singlePath);
      this.mFileChooserFilePathCallbackSingle = null;
    } else {
      Log.e(ValdefenWebChromeClient.TAG_FILECHOOSER, "mFileChooserFilePathCallback and mFileChooserFilePathCallbackSingle are null.");
    }
  }

  private void showImagePickerDialog() {
    if (this.imagePickerDialog == null) {
      ImagePickerDialogBuilder builder = new ImagePickerDialogBuilder(this, this.webView);
      this.imagePickerDialog = builder.create(this);
    }

    if (!this.imagePickerDialog.isShowing())
      DialogUtil.show(this.imagePickerDialog);
  }

  private void dismissImagePickerDialog()
  {
    if (this.imagePickerDialog != null) {
      this.imagePickerDialog.dismiss();
    }
  }

  /**
   * Logged in means a non-empty session id is stored.
   */
  private boolean isLoggedIn() {
    return StringUtils.isNotEmpty(getConfig().getSession().getSid());
  }

  /**
   * Matches each listed domain exactly or as a subdomain: "a.vendor.example" passes, while
   * "xvendor.example" fails because the suffix check includes the leading dot; null is never
   * accepted.
   */
  private boolean isValdefenHost(String host)
  {
    if (host == null) {
      return false;
    }
    return (host.equals("vendor.example")) || (host.endsWith(".vendor.example")) || (host.equals("vendorshort.example")) || (host.endsWith(".vendorshort.example")) || (host.equals("vendorcorp.example")) || (host.endsWith(".vendorcorp.example")) || (host.startsWith("file:///android_asset/"));
  }

  /**
   * Adds the encrypted felica ID and alliance code to the install referrer, unless the referrer
   * already carries c, p or a or no ID was read. Example: "utm=x" with code "AC" and ID "K" gives
   * "utm=x" plus "&c=AC" and "&a=K", in HashMap iteration order; a null referrer starts from "".
   */
  private String setupStartPageQueryParam(String queryString)
  {
    String originalQueryString = UrlStringUtil.extractQueryString(queryString);
    UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
    urlQuerySanitizer.setAllowUnregisteredParamaters(true);
    urlQuerySanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getUrlAndSpaceLegal());
    urlQuerySanitizer.parseQuery(originalQueryString);
    // True only when none of c, p and a has a non-blank value.
    boolean lacksInstallParams = (!StringUtils.isNotBlank(urlQuerySanitizer.getValue("c"))) && (!StringUtils.isNotBlank(urlQuerySanitizer.getValue("p"))) && (!StringUtils.isNotBlank(urlQuerySanitizer.getValue("a")));

    if (!lacksInstallParams)
      return queryString;
    String kazasuID = ((ValdefenApplication)getApplication()).getEncryptedFelicaKazasuID();
    if (kazasuID == null) {
      return queryString;
    }

    String trackingParams = "";
    Map<String, String> paramMap = new HashMap<String, String>();
    paramMap.put("c", getConfig().getFelicaAllianceCode());
    paramMap.put("a", kazasuID);
    for (Map.Entry<String, String> entry : paramMap.entrySet()) {
      try {
        trackingParams = trackingParams + "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
      }
      catch (UnsupportedEncodingException e) {
      }
    }
    // Values are URL-encoded as UTF-8; an encoding failure drops that pair.
    return StringUtils.defaultString(queryString) + trackingParams;
  }

  /**
   * Back closes the menu grid when it is open, else goes back in history, else exits; the hardware
   * menu key opens the option popup.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (this.state == AppState.MENU_VISIBLE)
        onClickSoftMenuButton();
      else if (this.webView.canGoBack())
        this.webView.goBack();
      else {
        valdefenAppExit();
      }
      return true;
    }
    if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
      PopupMenu popup = createPopupMenu(this.optionMenuButton, this.notificationCount, isLoggedIn());
      popup.show();

      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * From API 21 finishAndRemoveTask also removes the task from recents; older versions just
   * finish.
   */
  private void valdefenAppExit() {
    if (Build.VERSION.SDK_INT >= 21)
      finishAndRemoveTask();
    else
      finish();
  }

  /**
   * Looks up setAppCacheMaxSize by reflection and sets 5242880 bytes (5 × 1024 × 1024); a missing
   * method or a failed call is only printed.
   */
  private void setWebViewAppCacheMaxSize(WebView webView)
  {
    if (Build.VERSION.SDK_INT < 7)
      return;
    Method setAppCacheMaxSize = null;
    WebSettings settings = webView.getSettings();
    try
    {
      setAppCacheMaxSize = settings.getClass().getMethod("setAppCacheMaxSize", long.class);
    }
    catch (SecurityException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
    if (setAppCacheMaxSize == null) {
      return;
    }
    try {
      setAppCacheMaxSize.invoke(settings, 5242880L);
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }

  private void setAuthenticationCookies()
  {
    setAuthenticationCookies(true);
  }

  /**
   * With drop true cookies are always rewritten; with false they are skipped within five minutes
   * of the last write: last write at t, a call at t+200000 ms is skipped and one at t+310000 ms
   * writes. Writes the token cookie, the tracking and pseudo-terminal cookies, and two extra
   * cookies in debug builds.
   */
  private void setAuthenticationCookies(boolean drop)
  {
    long curTime = System.currentTimeMillis();
    if ((!drop) && 
      (curTime - this.lastUpdateAuthenticationCookies < LAST_UPDATE_AUTH_COOKIES_MAX_INTERVAL)) {
      return;
    }

    this.lastUpdateAuthenticationCookies = curTime;

    String token = getConfig().generateToken();
    setCookie(getConfig().getCookieDomain(), getConfig().getAndroidTokenCookieName(), token);
    if (Build.VERSION.SDK_INT >= 11) {
      String domain = getConfig().getCookieDomain();
      // The token is also set for the domain without its leading dot, e.g. ".vendor.example"
      // becomes "vendor.example", so hosts matching either form receive it.
      setCookie(domain.startsWith(".") ? domain.substring(1) : domain, getConfig().getAndroidTokenCookieName(), token);
    }

    // Tracking and pseudo-terminal cookies go to the separate domain returned by
    // getCookiePlDomain.
    setCookie(getConfig().getCookiePlDomain(), getConfig().getTrackingCookieName(), getConfig().getReferrerAtInstalled());
    setCookie(getConfig().getCookiePlDomain(), getConfig().getPseudoTermIdCookieName(), getConfig().getPseudoTermIdCookieString());
    if (Config.debuggable) {
      try {
        String hexCrypted = Crypto.encryptMD5("lhmovdkjedd," + String.valueOf(curTime));
        setCookie(getConfig().getCookieDomain(), "_dyhsiuj", hexCrypted);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      setCookie(getConfig().getCookieDomain(), "_yomr", String.valueOf(curTime));
    }
  }

  /**
   * Pairs the loading panel with a fresh dialog in the inherited dialog field;
   * dismissBlockingLoadingPanel closes whichever dialog that field holds at that moment.
   */
  private void showBlockingLoadingPanel(int messageId, boolean cancelable)
  {
    this.dialog = new Dialog(this, R.style.Dialog);
    this.dialog.setCancelable(cancelable);
    this.loadingPanel.showLoadingPanel(messageId);
    DialogUtil.show(this.dialog);
  }

  /**
   * Posted so the photo and location callbacks can call it from any thread.
   */
  private void dismissBlockingLoadingPanel()
  {
    this.handler.post(new Runnable() {
      public void run() {
        StartActivity.this.loadingPanel.dismissLoadingPanel();
        if ((StartActivity.this.dialog != null) && (StartActivity.this.dialog.isShowing()))
          StartActivity.this.dialog.dismiss();
      }
    });
  }

  /**
   * Only views whose class is exactly FooterButtonContainer get this menu; subclasses and other
   * views get none.
   */
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    if (v.getClass() == FooterButtonContainer.class) {
      FooterButtonContainer container = (FooterButtonContainer)v;
      super.onCreateContextMenu(menu, v, menuInfo);
      menu.setHeaderTitle(container.getTitle());
      menu.add(0, CONTEXT_MENU_ID_SORT_APP_PICKER, 0, getString(R.string.sort_app_picker));
      menu.add(0, CONTEXT_MENU_ID_CREATE_SHORTCUT, 0, getString(R.string.create_short_cut));
      menu.add(0, CONTEXT_MENU_ID_NONE, 0, getString(R.string.cancel));
      this.contextView = v;
    }
  }

  /**
   * Takes the stored footer button and clears the field before acting; the shortcut uses that
   * button's app id, title and target URL.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    FooterButtonContainer container = (FooterButtonContainer)this.contextView;
    this.contextView = null;
    switch (item.getItemId()) {
    case CONTEXT_MENU_ID_NONE:
      return true;
    case CONTEXT_MENU_ID_SORT_APP_PICKER:
      Intent intent = new Intent(this, SortingAppActivity.class);
      // The sorting screen receives the current app list and returns the new order under request
      // code 9.
      intent.putParcelableArrayListExtra(SortingAppActivity.KEY_APP_LIST, (ArrayList)getAppConfig().getApps());
      startActivityForResult(intent, 9);
      return true;
    case CONTEXT_MENU_ID_CREATE_SHORTCUT:
      int appIcon = ShortCutIcon.getAppIcon(this, container.getAppId());
      ShortCutIcon.createShortCutIcon(this, container.getTitle(), container.getTargetUrl(), appIcon);
      return true;
    }
    return super.onContextItemSelected(item);
  }

  private ValdefenApplication getValdefenApplication()
  {
    return (ValdefenApplication)getApplication();
  }

  /**
   * True when at least one activity can handle the intent.
   */
  private boolean checkImplicitIntent(Intent intent)
  {
    return getPackageManager().queryIntentActivities(intent, 0).size() > 0;
  }

  /**
   * Shows the sending dialog, then opens a second FelicaLib whose result reaches successOpenFelica
   * or failedOpenFelica; both of those paths dismiss the dialog.
   */
  public void pushFelica(String url)
  {
    this.handler.post(new Runnable() {
      public void run() {
        StartActivity.this.felicaProgressDialog = new ProgressDialog(StartActivity.this);
        StartActivity.this.felicaProgressDialog.setMessage(StartActivity.this.getString(R.string.felica_in_sending));

        DialogUtil.show(StartActivity.this.felicaProgressDialog);
      }
    });
    this.pushUrl = url;

    this.felicaLibPush = new FelicaLib(this, this.handler);
    this.felicaLibPush.openFelicaClient(this);
  }

  /**
   * For the start-up instance, reads IDm and then the KZS id, closes the client and stores the
   * encrypted pair, or null when either read or the encryption fails. For a push, sends a view
   * intent for pushUrl, closes the client and shows the sent dialog.
   */
  public void successOpenFelica(FelicaLib felicaLib, MobileFelicaClient felicaClient)
  {
    if (felicaLib == this.felicaLibKazasu) {
      Log.i(TAG, "successOpenFelica (felicaKazasu)");
      String idmString = felicaLib.getIDm();

      String kzsIdString = null;
      if (idmString != null)
      {
        kzsIdString = felicaLib.readKZSId();
      }

      // The client is closed before encryption so the connection is released even if encryption
      // fails.
      felicaLib.closeFelicaAndDisconnectService();

      String encryptedInfo = null;
      if ((kzsIdString == null) || (idmString == null)) {
        Log.i(TAG, "failed to readKZSId");
      } else {
        String kazasuInfo = FelicaLib.genKazasuInfoString(idmString, kzsIdString);
        try {
          encryptedInfo = Crypto.encrypt(kazasuInfo);
        } catch (Exception e) {
          Log.e(TAG, "failed to encrypt");
        }
      }

      ((ValdefenApplication)getApplication()).setEncryptedFelicaKazasuID(encryptedInfo);
    } else {
      DebugLog.v(TAG, "successOpenFelica (felicaLib)");
      felicaClient.pushToSendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(this.pushUrl)));
      felicaLib.closeFelicaAndDisconnectService();
      showFelicaConfirmSentDialog();
    }
  }

  /**
   * A failed start-up read is only logged; a failed push replaces the sending dialog with an error
   * dialog.
   */
  public void failedOpenFelica(FelicaLib felicaLib, int result, Exception e)
  {
    if (felicaLib == this.felicaLibKazasu)
    {
      DebugLog.v(TAG, "successOpenFelica (felicaLib)");
    }
    else showFelicaOpenErrorDialog();
  }

  /**
   * Posted because the FelicaLib callback may arrive off the UI thread.
   */
  private void showFelicaConfirmSentDialog()
  {
    this.handler.post(new Runnable() {
      public void run() {
        StartActivity.this.felicaProgressDialog.dismiss();
        DialogUtil.show(StartActivity.this.felicaDialogBuilder.createConfirmSentDialog());
      }
    });
  }

  private void showFelicaOpenErrorDialog() {
    this.handler.post(new Runnable() {
      public void run() {
        StartActivity.this.felicaProgressDialog.dismiss();
        DialogUtil.show(StartActivity.this.felicaDialogBuilder.createOpenErrorDialog());
      }
    });
  }

  /**
   * Location map held by the application; sendLocations posts a copy of it.
   */
  private HashMap<String, Location> getLocations() {
    return ((ValdefenApplication)getApplication()).getLocations();
  }

  /**
   * Starts measurement with the error dialog enabled, after location permission under request code
   * 101.
   */
  private void startLocationMeasurement() {
    DebugLog.v(TAG, "startLocationMeasurement");
    this.mRuntimePermissionAdapter.checkAppPermission(101, Manifest.permission.ACCESS_FINE_LOCATION, new Runnable()
    {
      public void run() {
        StartActivity.this.startLocationMeasurementCheck(true);
      }
    }
    , null, getString(R.string.permission_explanation_dialog_message_access_location), true);
  }

  private void stopLocationMeasurement()
  {
    DebugLog.v(TAG, "stopLocationMeasurement");
    ((ValdefenApplication)getApplication()).stopLocationMeasurement(true);
  }

  /**
   * Starts measurement through the application and returns its code. Codes 1 and -4 return
   * silently, as does -2 or any code when withDialog is false. -1 and -3 show an error dialog;
   * every other code shows a softer dialog with a continue button. The settings button opens the
   * app's preferences for code 3 and the system location settings otherwise.
   */
  private int startLocationMeasurementCheck(boolean withDialog)
  {
    ValdefenApplication app = (ValdefenApplication)getApplication();
    int errorCode = app.startLocationMeasurement();

    // 1 and -4 never show a dialog.
    if ((errorCode == 1) || (errorCode == -4))
    {
      return errorCode;
    }

    if ((!withDialog) || (errorCode == -2)) {
      return errorCode;
    }
    int neutralButtonTextId = R.string.cancel;
    int iconId = R.drawable.error_kuma;
    int titleHeaderId = R.string.location_error_title;
    String message;
    if (errorCode == -1) {
      String[] locationSettings = getConfig().getLocationSettingWording();
      if (locationSettings == null) {
        message = getString(R.string.cannot_access_location);
      } else {
        message = String.format(getString(R.string.cannot_access_location2), locationSettings[0], locationSettings[1]);
      }
    } else if (errorCode == -3) {
      message = getString(R.string.required_both_location_provider);
    } else {
      iconId = R.drawable.kuma;
      titleHeaderId = R.string.location_error_more;
      neutralButtonTextId = R.string.location_continue;
      if (errorCode == 2) {
        message = getString(R.string.cannot_access_location3);
      } else {
        message = getString(R.string.cannot_access_location4);
      }
    }

    // Code 3 opens the preference screen; every other code opens the system location source
    // settings.
    final Intent intent;
    if (errorCode == 3) {
      intent = new Intent(this, ValdefenPreferenceActivity.class);
    } else {
      intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    // Dismisses any earlier dialog first, so at most one location dialog is ever shown.
    dismissDialogOnStartLocation();
    this.dialogOnStartLocation = new AlertDialog.Builder(this).setTitle(titleHeaderId).setMessage(message).setIcon(iconId).setCancelable(true).setNeutralButton(neutralButtonTextId, null).setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        StartActivity.this.startActivity(intent);dialog.dismiss();
      }
    }).create();
    DialogUtil.show(this.dialogOnStartLocation);

    return errorCode;
  }

  private void dismissDialogOnStartLocation() {
    if ((this.dialogOnStartLocation != null) && 
      (this.dialogOnStartLocation.isShowing()))
      this.dialogOnStartLocation.dismiss();
  }

  /**
   * The flag keeps onStop from stopping measurement while the confirm screen is in front.
   */
  private synchronized void startActivityForLocationConfirm(String url)
  {
    this.isToContinuingLocationFetch = true;

    transitionActivityToLocationConfirm(null, url);
  }

  /**
   * Stops measurement, shows a cancelable blocking panel and posts a copy of the current
   * locations, so later updates to the application's map do not change what is sent.
   */
  private synchronized void sendLocations(String postLocationUrl, boolean isAutoCheckin)
  {
    this.postLocationUrl = postLocationUrl;
    stopLocationMeasurement();
    showBlockingLoadingPanel(isAutoCheckin ? R.string.sending_location_auto : R.string.sending_loaction, true);

    // A new HashMap is a shallow copy: the Location objects are shared, the map itself is not.
    startPostLocationAsyncTask(postLocationUrl, new HashMap(getLocations()));
  }

  public void onPostLocation(final String postResponse) {
    dismissBlockingLoadingPanel();

    if (postResponse == null)
      this.handler.post(new Runnable()
      {
        public void run() {
          if (StartActivity.this.isFinishing())
            return;

          StartActivity.this.handler.post(new Runnable()
          {
            public void run() {
              NetworkErrorDialog.create(StartActivity.this, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  StartActivity.this.sendLocations(StartActivity.this.postLocationUrl, false);
                }
              }
              , new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                }
              });
            }
          });
        }
      });
    else if (postResponse.startsWith("http://")) {
      this.webView.loadUrl(postResponse);
    } else {
      this.webView.loadDataWithBaseURL(getConfig().getBaseUrl(), postResponse, "text/html", "UTF-8", null);
    }
  }

  /**
   * Not cancelable: retry rewrites the cookies and reloads the page.
   */
  private void showLocationRetryDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_location_retry).setIcon(R.drawable.kuma).setMessage(R.string.dialog_message_location_retry).setCancelable(false)
    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        StartActivity.this.setAuthenticationCookies();
        dialog.dismiss();
        StartActivity.this.webView.reload();
      }
    });
    DialogUtil.show(builder);
  }

  /**
   * While an update is required, every load through this method goes to the upgrade page instead.
   */
  private void loadUrlWithCheckRequiredVersion(WebView view, String url)
  {
    if (getApplicationContext().isUpdateRequired())
      loadUpdatePage(view);
    else
      view.loadUrl(url);
  }

  /**
   * Loads the upgrade URL from config into the activity's WebView.
   */
  private void loadUpdatePage(WebView view)
  {
    String updateUrl = getConfig().getUrlOfUpgrade();
    this.webView.loadUrl(updateUrl);
  }

  /**
   * A null location is passed as a null extra; otherwise a copy is sent so the receiver cannot
   * change the caller's object.
   */
  private void transitionActivityToLocationConfirm(Location location, String postLocationUrl)
  {
    // Uses the platform Location copy constructor.
    Location argLoc = location == null ? null : new Location(location);
    Intent intent = new Intent(this, LocationConfirmActivity.class);
    intent.putExtra("location",argLoc);
    intent.putExtra("postLocationUrl",postLocationUrl);
    startActivityForResult(intent, 1);
  }

  /**
   * Routes child results by request code: 99 splash, 1 location confirm, 5 notification list, 2
   * image choice, 3 camera, 6 and 7 photo-submit pickers, 8 preferences, 9 app sorting, 10 photo
   * submit, 14 bookmarks, 15 file chooser.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent activityResultIntent)
  {
    DebugLog.d(TAG, "onActivityResult");
    DebugLog.v(TAG, "onActivityResult: getIntent()=" + IntentUtil.dumpIntent(getIntent()));
    DebugLog.v(TAG, "onActivityResult: activityResultIntent=" + IntentUtil.dumpIntent(activityResultIntent));

    if (requestCode == 99)
      onActivityResultShowLoadingScreen(requestCode, resultCode, activityResultIntent);
    else if (requestCode == 1)
      onActivityResultShowLocaitonConfirm(requestCode, resultCode, activityResultIntent);
    else if (requestCode == 5) {
      // The badge is reset whatever the result, since the list has been opened.
      this.notificationCount = 0;
      updateNotificationBadge(this.notificationCount);

      if (resultCode == RESULT_OK) {
        setAuthenticationCookies();

        // The same page is reloaded so it picks up changes; a different URL is loaded through the
        // update check.
        if (StringUtils.equals(activityResultIntent.getStringExtra("url"), this.webView.getOriginalUrl()))
          this.webView.reload();
        else
          loadUrlWithCheckRequiredVersion(this.webView, activityResultIntent.getStringExtra("url"));
      }
    }
    else if (requestCode == 2)
      onActivityResultChoiceImage(requestCode, resultCode, activityResultIntent);
    else if (requestCode == 3)
      onActivityResultCameraCapture(requestCode, resultCode, activityResultIntent);
    else if ((requestCode == 6) || (requestCode == 7)) {
      // The temp image URI permission is revoked first; the original request code goes along so a
      // cancelled submit can reopen the same picker.
      PhotoSubmitPickerDialogBuilder.revokeUriPermission(this, ImageUtil.getTempImageUri(this));

      dismissPhotoSubmitDialog();
      if (resultCode == RESULT_OK) {
        Intent intent = new Intent(this, PhotoSubmit2Activity.class);
        if (activityResultIntent != null) {
          intent.setData(activityResultIntent.getData());
        }
        intent.putExtra("mail", this.mailToPhotoSubmit);
        // Read back by onActivityResultPhotoSubmit, with 7 as the default.
        intent.putExtra("orgreqcode", requestCode);
        startActivityForResult(intent, 10);
      }
    } else if (requestCode == 8) {
      onActivityResultShowPreference(requestCode, resultCode, activityResultIntent);
    }
    else if (requestCode == 9) {
      onActivityResultSortingApp(requestCode, resultCode, activityResultIntent);
    }
    else if (requestCode == 10) {
      onActivityResultPhotoSubmit(requestCode, resultCode, activityResultIntent);
    } else if (requestCode == 14) {
      setBookmark();
      if (resultCode == RESULT_OK) {
        setAuthenticationCookies();

        String url = activityResultIntent.getStringExtra("url");
        if (url != null)
          this.webView.loadUrl(url);
      }
    }
    else if (requestCode == 15) {
      // An OK result with a data URI becomes a one-element array; cancel or missing data answers
      // the page with null.
      DebugLog.v(ValdefenWebChromeClient.TAG_FILECHOOSER, "submit: resultCode = " + resultCode);
      dismissFileChooserDialog();

      Uri uri[] = null;
      if (resultCode == RESULT_OK) {
        String uriString = activityResultIntent.getDataString();
        DebugLog.v(ValdefenWebChromeClient.TAG_FILECHOOSER, uriString);
        if (uriString != null) {
          uri = new Uri[] { Uri.parse(uriString) };
        }

      }

      onFileChooserComplete(uri);

      DebugLog.d(ValdefenWebChromeClient.TAG_FILECHOOSER, "end process.");
    }
  }

  /**
   * A cancel with reason 0 reopens the picker it came from (7 means camera, also the default;
   * otherwise image choice); other reasons do nothing. On success the photo list URL is loaded,
   * and the first success also asks for a review once.
   */
  private void onActivityResultPhotoSubmit(int requestCode, int resultCode, Intent activityResultIntent)
  {
    if (resultCode == RESULT_CANCELED) {
      int reason = 1;
      if (activityResultIntent != null)
        reason = activityResultIntent.getIntExtra("reason", 1);
      if (reason == 0) {
        // Reached only when reason 0 was read from a present intent, so the intent is not null
        // here.
        int orgrequestCode = activityResultIntent.getIntExtra("orgreqcode", 7);
        if (orgrequestCode == 7)
          PhotoSubmitPickerDialogBuilder.startActivityForCameraCaptureForSubmit(this);
        else
          PhotoSubmitPickerDialogBuilder.startActivityForChoiceImageForSubmit(this);
      }
    }
    else if (resultCode == RESULT_OK) {
      String listURL = null;
      if (activityResultIntent != null) {
        listURL = activityResultIntent.getStringExtra("photoUrl");
      }
      if (!TextUtils.isEmpty(listURL)) {
        this.webView.loadUrl(listURL);
      }
      // The proposal flag is saved before the dialog opens, so the review request appears only
      // once, whichever button is pressed.
      if (!getConfig().isProposalReview()) {
        getConfig().setProposalReview(true);

        AlertDialog dialog = new AlertDialog.Builder(this).setIcon(R.drawable.kuma).setTitle(R.string.dialog_title_review).setMessage(R.string.dialog_message_review).setCancelable(true)
        .setPositiveButton(R.string.write_review, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + StartActivity.this.getPackageName()));

            StartActivity.this.startActivity(intent);
          }
        }).setNegativeButton(R.string.later, null).create();

        DialogUtil.show(dialog);
      }
    }
  }

  /**
   * Applies preference changes reported in extras: notification on or off, app order, a cache
   * clear and the floating navigation bar.
   */
  private void onActivityResultShowPreference(int requestCode, int resultCode, Intent activityResultIntent)
  {
    if (resultCode != RESULT_OK) {
      return;
    }
    // Turning notifications on both registers the push token and listens for count broadcasts;
    // turning them off reverses both.
    boolean changedNotification = activityResultIntent.getBooleanExtra(ValdefenPreferenceActivity.EXTRA_CHANGED_NOTIFICATION, false);
    if (changedNotification) {
      boolean notification = activityResultIntent.getBooleanExtra(ValdefenPreferenceActivity.EXTRA_NOTIFICATION_SETTING_VALUE, false);
      if (notification) {
        registerFCMToken();
        startNotificationService();
      } else {
        stopNotificationService();
        unregisterFCMToken();
      }
    }
    if (activityResultIntent.getBooleanExtra(ValdefenPreferenceActivity.EXTRA_CHANGED_SORTINGAPP, false))
    {
      populateApps();
    }
    // The preference screen only asks; the WebView cache is cleared here.
    if (activityResultIntent.getBooleanExtra(ValdefenPreferenceActivity.EXTRA_EXECUTE_WEBVIEW_CLEAR_CACHE, false))
    {
      this.webView.clearCache(true);
      Toast.makeText(getApplicationContext(), "ブラウザのキャッシュを削除しました。", Toast.LENGTH_LONG).show();
    }

    boolean useFloatingNavigation = activityResultIntent.getBooleanExtra(ValdefenPreferenceActivity.EXTRA_USE_FLOATING_NAVIGATION_VALUE, false);

    LinearLayout navigationLayout2 = (LinearLayout)findViewById(R.id.browser_navigation2);
    if (useFloatingNavigation)
    {
      navigationLayout2.setVisibility(View.VISIBLE);
    }
    else
    {
      navigationLayout2.setVisibility(View.GONE);
    }
  }

  /**
   * OK routes the launching intent and marks the version dialog for onStart; a cancelled splash
   * exits the app.
   */
  private void onActivityResultShowLoadingScreen(int requestCode, int resultCode, Intent activityResultIntent)
  {
    DebugLog.v(TAG, "onActivityResultShowLoadingScreen");
    if (resultCode == RESULT_OK) {
      Intent intent = getIntent();
      activityRouting(intent);

      this.shouldShowFirstLaunchDialog = true;
    }
    else if (resultCode == RESULT_CANCELED)
    {
      valdefenAppExit();
    }
  }

  private void onActivityResultShowLocaitonConfirm(int requestCode, int resultCode, Intent intent)
  {
    if (resultCode == RESULT_OK) {
      DebugLog.d(TAG, "onActivityResult: RESULT_OK");
      this.isResultOKBackFromLocationConfirmActivity = true;

      String postResult = intent.getStringExtra("postResult");
      if (postResult.startsWith("http://")) {
        this.webView.loadUrl(postResult);
      } else {
        this.webView.loadDataWithBaseURL(getConfig().getBaseUrl(), postResult, "text/html", "UTF-8", null);
      }
    } else if (resultCode == RESULT_CANCELED) {
      // Only an explicit manual cancel asks for a retry; other cancels do nothing.
      if ((intent != null) && 
        (intent.getBooleanExtra("manuallyCanceled", false)))
        this.isToShowLocationRetryDialog = true;
    }
  }

  /**
   * Writes the chosen image as JPEG at quality 90 to the temp file and uploads it. The bitmap is
   * taken from the "data" extra when extras exist, otherwise decoded from the content URI; a null
   * bitmap, a failed compress or an I/O error closes the panel and shows an error dialog.
   */
  private void onActivityResultChoiceImage(int requestCode, int resultCode, Intent activityResultIntent)
  {
    dismissImagePickerDialog();
    if (resultCode != RESULT_OK) {
      return;
    }

    showBlockingLoadingPanel(R.string.upload_profile_image, false);
    File imageFile = ImageUtil.getTempFile(getApplicationContext());

    FileOutputStream fos = null;
    String filePath = imageFile.getAbsolutePath();
    try {
      fos = new FileOutputStream(filePath);

      Bitmap bm = null;
      // Any extras bundle selects the "data" path, even if it holds no bitmap; the null check
      // below then reports the read error.
      if (activityResultIntent.getExtras() != null) {
        bm = (Bitmap)activityResultIntent.getExtras().get("data");
      } else {
        InputStream is = getContentResolver().openInputStream(activityResultIntent.getData());
        bm = BitmapFactory.decodeStream(is);
        is.close();
      }
      if (bm == null) {
        DialogUtil.showImageReadErrorDialog(this);
        dismissBlockingLoadingPanel();
        return;
      }
      // compress returns false when it could not write the image.
      boolean isNotEmpty = bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);

      bm.recycle();

      if (!isNotEmpty) {
        DialogUtil.showImageResizeErrorDialog(this);
        dismissBlockingLoadingPanel();
        return;
      }
    } catch (IOException e) {
      dismissBlockingLoadingPanel();
      DialogUtil.showImageReadErrorDialog(this);
      return;
    }
    finally
    {
      if (fos != null) {
        try {
          fos.close();
        }
        catch (IOException e)
        {
        }
      }
    }

    if (fos == null) {
      dismissBlockingLoadingPanel();
      DialogUtil.showImageReadErrorDialog(this);
      return;
    }

    // Runs only after the stream has been closed, so the file is complete before upload.
    uploadProfileImage(imageFile);
  }

  /**
   * Saves the returned order into the app config and redraws the picker.
   */
  private void onActivityResultSortingApp(int requestCode, int resultCode, Intent activityResultIntent)
  {
    if (resultCode != RESULT_OK) {
      return;
    }
    ArrayList apps = activityResultIntent.getParcelableArrayListExtra(SortingAppActivity.KEY_APP_LIST);
    getAppConfig().updateAppSorting(getConfig(), apps);
    populateApps();
  }

  /**
   * Sends the session id as a form field and builds cookies as "name=value" strings: the token,
   * the app version and, in debug builds, two extra values.
   */
  private void uploadProfileImage(File imageFile)
  {
    Map params = new HashMap();
    params.put("mainToken", getConfig().getSession().getSid());

    List cookies = new ArrayList();
    cookies.add(getConfig().getAndroidTokenCookieName() + "=" + getConfig().generateToken());
    cookies.add(getConfig().getAppVersionCookieName() + "=" + getConfig().getVersionCode());

    if (Config.debuggable) {
      long curTime = System.currentTimeMillis();
      try {
        String hexCrypted = Crypto.encryptMD5("lhmovdkjedd," + String.valueOf(curTime));
        cookies.add("_dyhsiuj=" + hexCrypted);
      } catch (Exception e) {
        e.printStackTrace();
      }
      cookies.add("_yomr=" + String.valueOf(curTime));
    }

    startPhotoUploadAsyncTask(getConfig().getUrlOfPhotoUpload(), imageFile, params, cookies);
  }

  /**
   * Cancels any running register or unregister first, since both share mUpdateFCMTokenAsyncTask,
   * so only the latest request runs.
   */
  private void startRegisterFCMTokenAsyncTask(final String FCMTOKEN) {
    // Cancelling a request that already reached the server does not undo it.
    cancelUpdateFCMTokenAsyncTask();

    Map params = new HashMap();
    params.put("mainToken", getConfig().getSession().getSid());
    params.put("deviceToken", FCMTOKEN);
    params.put("tokenType", "fcm_android");

    this.mUpdateFCMTokenAsyncTask = new HttpFormRequestAsyncTask(this, getConfig().getUrlOfNotificationDevicePost(), params);
    this.mUpdateFCMTokenAsyncTask.setListener(new HttpRequestListener()
    {
      public void onReceiveResponse(HttpRequestAsyncTask task, String responseBody) {
        DebugLog.d(TAG, "[FCM] startRegisterFCMTokenAsyncTask.onReceiveResponse : " + responseBody);
        try {
          JSONObject responseJson = new JSONObject(responseBody);
          // Only code "100" stores the token, so registerFCMToken keeps retrying with each session
          // update until the server accepts it.
          if (responseJson.getString("code").equals("100")) {
            DebugLog.d(TAG, "[FCM] register fcm token success.");
            StartActivity.this.getConfig().setC2DMRegistrationId(FCMTOKEN);
          } else {
            Log.e(TAG, "[FCM] register fcm token failed. responseJson=" + responseJson);
          }
        }
        catch (JSONException e) {
          Log.e(TAG, "[FCM] register fcm token failed. " + e.getMessage(), e);
        }
      }

      public void onReceiveError(HttpRequestAsyncTask task, Exception e) {
        DebugLog.d(TAG, "[FCM] startRegisterFCMTokenAsyncTask.onReceiveError : " + e.getMessage());
      }
    });
    this.mUpdateFCMTokenAsyncTask.execute();
  }

  private void cancelUpdateFCMTokenAsyncTask() {
    if (this.mUpdateFCMTokenAsyncTask != null)
      this.mUpdateFCMTokenAsyncTask.cancel(true);
  }

  /**
   * Shares the task field with registration; a successful delete stores "", which makes
   * unregisterFCMToken skip later calls.
   */
  private void startUnregisterFCMTokenAsyncTask()
  {
    cancelUpdateFCMTokenAsyncTask();

    Map params = new HashMap();
    params.put("mainToken", getConfig().getSession().getSid());
    params.put("tokenType", "fcm_android");

    this.mUpdateFCMTokenAsyncTask = new HttpFormRequestAsyncTask(this, getConfig().getUrlOfNotificationDeviceDelete(), params);
    this.mUpdateFCMTokenAsyncTask.setListener(new HttpRequestListener()
    {
      public void onReceiveResponse(HttpRequestAsyncTask task, String responseBody) {
        DebugLog.d(TAG, "[FCM] startUnregisterFCMTokenAsyncTask.onReceiveResponse : " + responseBody);
        try {
          JSONObject responseJson = new JSONObject(responseBody);
          if (responseJson.getString("code").equals("100")) {
            DebugLog.d(TAG, "[FCM] unregister fcm token success.");
            // An empty id also means registerFCMToken will post any token again.
            StartActivity.this.getConfig().setC2DMRegistrationId("");
          } else {
            Log.e(TAG, "[FCM] unregister fcm token failed. responseJson=" + responseJson);
          }
        }
        catch (JSONException e) {
          Log.e(TAG, "[FCM] unregister fcm token faied. " + e.getMessage(), e);
        }
      }

      public void onReceiveError(HttpRequestAsyncTask task, Exception e) {
        Log.e(TAG, "[FCM] startUnregisterFCMTokenAsyncTask.onReceiveError : " + e.getMessage(), e);
      }
    });
    this.mUpdateFCMTokenAsyncTask.execute();
  }

  /**
   * Creates the receiver once and reuses it, so stopNotificationService can unregister the same
   * object.
   */
  private void startNotificationService()
  {
    IntentFilter filter = new IntentFilter("actionChangedNotification");
    if (this.notificationReceiver == null) {
      this.notificationReceiver = getNotificationReceiver();
    }
    registerReceiver(this.notificationReceiver, filter);
  }

  /**
   * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered; that
   * case is logged and ignored.
   */
  private void stopNotificationService()
  {
    try {
      if (this.notificationReceiver != null)
        unregisterReceiver(this.notificationReceiver);
    }
    catch (IllegalArgumentException e) {
      Log.e(TAG, "stopNotificationService catch exception.");
      e.printStackTrace();
    }
  }

  /**
   * The Picture goes through the application object; the WebView size and vertical scroll offset
   * are sent as extras.
   */
  public void onWebViewCaptured(Picture screenShot)
  {
    getApplicationContext().screenShot = screenShot;

    Intent intent = new Intent(this, ScreenshotActivity.class);
    intent.putExtra(ScreenshotActivity.PictureWidth, this.webView.getWidth());
    intent.putExtra(ScreenshotActivity.PictureHeight, this.webView.getHeight());
    intent.putExtra(ScreenshotActivity.PictureOffset, this.webView.getScrollY());
    startActivity(intent);
  }

  /**
   * Handles header, check-in and footer buttons. Every click rewrites the cookies first, without
   * the five-minute throttle.
   */
  public void onClick(View v)
  {
    // Runs even for back and forward, so pages reached by history also see fresh cookies.
    setAuthenticationCookies();
    switch (v.getId())
    {
    case R.id.button_back:
      if (this.webView.canGoBack())
        this.webView.goBack();
      break;
    case R.id.button_bookmark:
      switchBookmark();
      break;
    case R.id.button_checkin:
      DebugLog.v(TAG, "onClick: button_checkin");
      this.mRuntimePermissionAdapter.checkAppPermission(101, Manifest.permission.ACCESS_FINE_LOCATION, new Runnable()
      {
        public void run() {
          StartActivity.this.loadUrlWithCheckRequiredVersion(StartActivity.this.webView, StartActivity.this.getConfig().getUrlOfMulticastCheckIn());
        } } 
      , null, getString(R.string.permission_explanation_dialog_message_access_location), true);
      break;
    case R.id.button_forward:
      if (this.webView.canGoForward())
        this.webView.goForward();
      break;
    case R.id.button_menu:
      onClickSoftMenuButton();
      break;
    case R.id.button_reload:
      this.webView.stopLoading();

      // With no page loaded yet, reload starts from the configured start URL.
      if (this.webView.getUrl() == null) {
        String startUrl = getConfig().getUrlOfStart();
        this.webView.loadUrl(startUrl);
      } else {
        this.webView.reload();
      }break;
    // Stop also requests the footer back and stops location measurement started by a check-in
    // page.
    case R.id.button_stop:
      setBottomBarStateRunnable(BottomBarState.FOOTER_VISIBLE);
      this.webView.stopLoading();

      stopLocationMeasurement();
      break;
    // Any other id is treated as a FooterButton; with the app picker open the load uses the slide
    // animation, mailto targets go to the scheme handler, and everything else loads through the
    // update check.
    default:
      String url = ((FooterButton)v).getTargetUrl();
      if (url != null)
      {
        if (isAppPickerVisible()) {
          loadWithSlideAnimation(url);
        } else if (url.startsWith("mailto:")) {
          onClickOtherSchemeLink(this.webView, url);
        } else
          loadUrlWithCheckRequiredVersion(this.webView, url);
      }
    }
  }

  /**
   * True while the picker is visible or invisible, since only GONE counts as hidden.
   */
  private boolean isAppPickerVisible()
  {
    return (this.appPicker != null) && (this.appPicker.getVisibility() != View.GONE);
  }

  /**
   * Fixed Runnable instances, so setBottomBarStateRunnable can remove pending posts by identity.
   */
  private Runnable appsVisibleRunnable = new Runnable()
  {
    public void run() {
      StartActivity.this.setBottomBarState(StartActivity.BottomBarState.APPS_VISIBLE);
    }
  };
  private Runnable footerVisibleRunnable = new Runnable()
  {
    public void run() {
      StartActivity.this.setBottomBarState(StartActivity.BottomBarState.FOOTER_VISIBLE);
    }
  };
  private Runnable footerGoneRunnable = new Runnable()
  {
    public void run() {
      StartActivity.this.setBottomBarState(StartActivity.BottomBarState.GONE);
    }
  };
  /**
   * Number of footer buttons built from the page's data; showFooter keeps the toolbar hidden while
   * it is 0, and switchState(LOADING) resets it.
   */
  private int footerButtonSize = 0;
  /**
   * Registered for screen-off only, in onResume, and unregistered in onPause; screen off stops
   * location measurement.
   */
  BroadcastReceiver mReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      DebugLog.d(TAG, "mReceiver received : " + action);
      if (action.equals(Intent.ACTION_SCREEN_ON)) {
        return;
      }if (action.equals(Intent.ACTION_SCREEN_OFF))
      {
        StartActivity.this.stopLocationMeasurement();
      }
    }
  };

  /**
   * Removes any pending post of all three runnables, then posts one, so the last request wins:
   * FOOTER_VISIBLE followed by GONE before the queue runs leaves only GONE.
   */
  private void setBottomBarStateRunnable(BottomBarState state)
  {
    this.handler.removeCallbacks(this.footerVisibleRunnable);
    this.handler.removeCallbacks(this.footerGoneRunnable);
    this.handler.removeCallbacks(this.appsVisibleRunnable);

    switch (state) {
    case GONE:
      this.handler.post(this.footerGoneRunnable);
      break;
    case FOOTER_VISIBLE:
      this.handler.post(this.footerVisibleRunnable);
      break;
    case APPS_VISIBLE:
      this.handler.post(this.appsVisibleRunnable);
      break;
    }
  }

  /**
   * Synchronous; stores the mode so the keyboard listener can restore it.
   */
  private void setBottomBarState(BottomBarState state) {
    this.bottomBarState = state;
    switch (state) {
    case GONE:
      showFooter(false);
      showAppPicker(false);
      break;
    case FOOTER_VISIBLE:
      showFooter(true);
      showAppPicker(false);
      break;
    case APPS_VISIBLE:
      showFooter(false);
      showAppPicker(true);
    }
  }

  /**
   * The toolbar is shown only when requested and the page supplied at least one footer button.
   */
  private void showFooter(boolean show)
  {
    LinearLayout toolbar = (LinearLayout)findViewById(R.id.toolbar);
    if (toolbar != null)
      toolbar.setVisibility((show) && (this.footerButtonSize != 0) ? View.VISIBLE : View.GONE);
  }

  /**
   * The slide-in animation is set only when showing.
   */
  private void showAppPicker(boolean show)
  {
    if (this.appPicker != null) {
      this.appPicker.setVisibility(show ? View.VISIBLE : View.GONE);
      if (show)
        this.appPicker.setAnimation(AnimationUtils.loadAnimation(this, R.anim.menu_rightin));
    }
  }

  /**
   * Fills the picker from the app config, passing the current URL; nothing happens while the app
   * list is null.
   */
  private void populateApps()
  {
    List<ValdefenApp> apps = getAppConfig().getApps();
    if (apps != null) {
      LinearLayout root = (LinearLayout)findViewById(R.id.panel_root);
      this.appPicker.populateApps(this, root, this, apps, this.webView.getUrl());
    }
  }

  /**
   * Opens the menu grid only from LOADED; from any other state, including LOADING and ERROR, it
   * switches to LOADED and closes the grid.
   */
  private void onClickSoftMenuButton() {
    if (this.state == AppState.LOADED) {
      this.menuGridView.show();
      switchState(AppState.MENU_VISIBLE);
      setBottomBarStateRunnable(BottomBarState.APPS_VISIBLE);

      populateApps();
    } else {
      switchState(AppState.LOADED);
      setBottomBarStateRunnable(BottomBarState.FOOTER_VISIBLE);

      this.menuGridView.hide();
    }
  }

  /**
   * Saves WebView history plus the pending payment data and the photo-submit address.
   */
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    this.webView.saveState(outState);

    outState.putString(BUNDLE_KEY_PAYMENT_PRODUCTID, this.mPaymentProductId);
    outState.putString(BUNDLE_KEY_PAYMENT_PRODUCTNAME, this.mPaymentProductName);
    outState.putString(BUNDLE_KEY_PAYMENT_RETURNURL, this.mPaymentReturnUrl);
    outState.putString(BUNDLE_KEY_PAYMENT_CURRENTURL, this.mPaymentCurrentUrl);

    outState.putString(KEY_SAVE_PHOTO_SUBMIT_MAIL_ADDRESS, this.mailToPhotoSubmit);
  }

  /**
   * Restores WebView history before the fields.
   */
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    this.webView.restoreState(state);
    if (state != null) {
      this.mPaymentProductId = state.getString(BUNDLE_KEY_PAYMENT_PRODUCTID);
      this.mPaymentProductName = state.getString(BUNDLE_KEY_PAYMENT_PRODUCTNAME);
      this.mPaymentReturnUrl = state.getString(BUNDLE_KEY_PAYMENT_RETURNURL);
      this.mPaymentCurrentUrl = state.getString(BUNDLE_KEY_PAYMENT_CURRENTURL);
      this.mailToPhotoSubmit = state.getString(KEY_SAVE_PHOTO_SUBMIT_MAIL_ADDRESS);
    }
  }

  /**
   * Each grid cell's tag holds the MenuGridAdapter holder with its target URL.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    loadWithSlideAnimation(((MenuGridAdapter.MenuItemHolder)view.getTag()).getTargetUrl());
  }

  /**
   * Refreshes cookies before opening any item; notifications return under code 5 and preferences
   * under code 8.
   */
  public boolean onMenuItemClick(MenuItem item) {
    setAuthenticationCookies();
    switch (item.getItemId()) {
    case R.id.menu_item_notification:
      Intent intent = new Intent(this, NotificationListActivity.class);
      startActivityForResult(intent, 5);
      return true;
    case R.id.menu_item_exit:
      valdefenAppExit();
      return true;
    case R.id.menu_item_inquiry:
      startActivity(new Intent(this, InquiryActivity.class));
      return true;
    case R.id.menu_item_preferences:
      startActivityForResult(new Intent(this, ValdefenPreferenceActivity.class), 8);
      return true;
    case R.id.menu_item_show_bookmarks:
      showBookmarks();
      return true;
    }return false;
  }

  /**
   * Crop results arrive through photoCropSuccess or photoCropFailure.
   */
  private void startPhotoCropAsyncTask()
  {
    this.photoCropAsyncTask = new PhotoCropAsyncTask(this);
    this.photoCropAsyncTask.setDelegate(this);
    this.photoCropAsyncTask.execute((Void[])null);
  }

  private void cancelPhotoCropAsyncTask() {
    if (this.photoCropAsyncTask != null)
      this.photoCropAsyncTask.cancel(true);
  }

  private void startPhotoUploadAsyncTask(String serviceUrl, File file, Map<String, String> tokenParam, List<String> cookies)
  {
    this.photoUploadAsyncTask = new PhotoUploadAsyncTask(this, serviceUrl, file, tokenParam, cookies);
    this.photoUploadAsyncTask.setDelegate(this);
    this.photoUploadAsyncTask.execute((Void[])null);
  }

  private void cancelPhotoUploadAsyncTask()
  {
    if (this.photoUploadAsyncTask != null)
      this.photoUploadAsyncTask.cancel(true);
  }

  /**
   * Uploads the temp file that the crop task wrote.
   */
  public void photoCropSuccess()
  {
    uploadProfileImage(ImageUtil.getTempFile(getApplicationContext()));
  }

  /**
   * Read errors and resize errors get different dialogs.
   */
  public void photoCropFailure(Exception e)
  {
    dismissBlockingLoadingPanel();
    if ((e instanceof ImageReadException))
      DialogUtil.showImageReadErrorDialog(this);
    else
      DialogUtil.showImageResizeErrorDialog(this);
  }

  /**
   * Reloads the page so it shows the new profile image.
   */
  public void photoUploadSuccess(String responseBody)
  {
    dismissProgressDialog();
    this.webView.reload();
  }

  public void photoUploadFailure()
  {
    dismissBlockingLoadingPanel();
    DialogUtil.showImageUploadErrorDialog(this);
  }

  /**
   * Revokes the temp URI permission first; on OK the captured image is cropped and then uploaded.
   */
  private void onActivityResultCameraCapture(int requestCode, int resultCode, Intent activityResultIntent)
  {
    PhotoSubmitPickerDialogBuilder.revokeUriPermission(this, ImageUtil.getTempImageUri(this));
    dismissImagePickerDialog();
    if (resultCode == RESULT_OK) {
      showBlockingLoadingPanel(R.string.upload_profile_image, false);
      startPhotoCropAsyncTask();
    }
  }

  /**
   * The result arrives in onPostLocation.
   */
  private void startPostLocationAsyncTask(String url, HashMap<String, Location> locations) {
    this.postLocationAsyncTask = new PostLocationAsyncTask(this, url, locations);
    this.postLocationAsyncTask.setDelegate(this);
    this.postLocationAsyncTask.execute((Void[])null);
  }

  private void cancelPostLocationAsyncTask()
  {
    if (this.postLocationAsyncTask != null)
      this.postLocationAsyncTask.cancel(true);
  }

  /**
   * Reload and stop are enabled on every call. LOADING hides the grid, re-adds the bridge and
   * disables navigation; LOADED asks the page for footer data and, when logged in on a loaded
   * page, enables bookmark, title and option controls; MENU_VISIBLE disables navigation and
   * scrolls to the top.
   */
  private synchronized void switchState(AppState state)
  {
    this.reloadButton.setEnabled(true);
    this.stopButton.setEnabled(true);

    switch (state) {
    case ERROR:
      this.titleView.setText(R.string.loading_error);
      setBottomBarStateRunnable(BottomBarState.GONE);
      showFooter(false);
    // ERROR falls through into this branch to show the reload button; the LOADED check below keeps
    // the footer script from running on the error page.
    case LOADED:
        this.webView.setVerticalScrollBarEnabled(true);
        this.webView.setHorizontalScrollBarEnabled(true);

      this.reloadButton.setVisibility(View.VISIBLE);
      this.stopButton.setVisibility(View.GONE);
      // Only LOADED asks the page for footer data.
      if (state == AppState.LOADED) {
        this.webView
          .loadUrl("javascript:if(typeof footermenu !=='undefined' && footermenu!= null){android.getFooterMenuData(footermenu.getData());}");

        // Without a URL or a login, bookmark, title and option menu stay disabled from LOADING.
        if ((this.webView.getUrl() == null) || (!isLoggedIn()))
          break;
        this.bookmarkButton.setEnabled(true);
        this.titleView.setEnabled(true);
        this.optionMenuButton.setEnabled(true);
      }
      break;
    case LOADING:
      this.footerButtonSize = 0;
      if (this.menuGridView.getIsShow()) {
        this.menuGridView.hide();
      }
      // Adding the same object again replaces the earlier binding under "android".
      this.webView.addJavascriptInterface(this.javascriptInterface, "android");
      this.webView.setVisibility(View.VISIBLE);
      this.reloadButton.setVisibility(View.GONE);
      this.stopButton.setVisibility(View.VISIBLE);
      this.backButton.setEnabled(false);
      this.forwardButton.setEnabled(false);
      this.menuButton.setEnabled(false);
      this.optionMenuButton.setEnabled(false);
      this.titleView.setEnabled(false);
      if (this.bookmarkButton != null)
        this.bookmarkButton.setEnabled(false);
      break;
    // The menu grid covers the page, so the page is scrolled to its top and its scrollbars hidden.
    case MENU_VISIBLE:
          this.backButton.setEnabled(false);
          this.reloadButton.setEnabled(false);
          this.forwardButton.setEnabled(false);
          this.stopButton.setEnabled(false);

          this.webView.scrollTo(0, 0);
          this.webView.setVerticalScrollBarEnabled(false);
          this.webView.setHorizontalScrollBarEnabled(false);
    }

    this.state = state;
  }

  /**
   * From API 33 image reading needs READ_MEDIA_IMAGES; older versions use the storage write
   * permission.
   */
  private String getStoragePermission()
  {
    if (Build.VERSION.SDK_INT >= 33) {
      return Manifest.permission.READ_MEDIA_IMAGES;
    }
    return Manifest.permission.WRITE_EXTERNAL_STORAGE;
  }

  /**
   * Always returns true to take over the request; the permission result either opens the chooser
   * dialog or answers the page with null.
   */
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams)
  {
    // An unanswered earlier request is answered with null before being replaced, so it is not left
    // waiting.
    if (this.mFileChooserFilePathCallbackMulti != null)
    {
      this.mFileChooserFilePathCallbackMulti.onReceiveValue(null);
    }
    this.mFileChooserFilePathCallbackMulti = filePathCallback;
    this.mRuntimePermissionAdapter.checkAppPermission(102, getStoragePermission(), new Runnable()
    {
      public void run() {
        StartActivity.this.showFileChooserDialog();
      }
    }
    , new Runnable()
    {
      public void run() {
        StartActivity.this.onFileChooserComplete(null);
      }
    }
    , "フォト投稿を行うには端末上の写真、メディア、ファイルへのアクセス権限が必要です", true);
    return true;
  }

  /**
   * Single-URI variant with the same flow as the array form.
   */
  public void onShowFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture)
  {
    if (this.mFileChooserFilePathCallbackSingle != null)
    {
      this.mFileChooserFilePathCallbackSingle.onReceiveValue(null);
    }
    this.mFileChooserFilePathCallbackSingle = filePathCallback;
    this.mRuntimePermissionAdapter.checkAppPermission(102, getStoragePermission(), new Runnable()
    {
      public void run() {
        StartActivity.this.showFileChooserDialog();
      }
    }
    , new Runnable()
    {
      public void run() {
        StartActivity.this.onFileChooserComplete(null);
      }
    }
    , "フォト投稿を行うには端末上の写真、メディア、ファイルへのアクセス権限が必要です", true);
  }

  /**
   * An empty result array means the request was interrupted and nothing is done; codes 101 to 104
   * pass only the first permission's result to the adapter, with a message pointing to app
   * settings.
   */
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
  {
    // Empty arrays also mean permissions[0] would not exist.
    if (grantResults.length == 0) {
      return;
    }
    switch (requestCode) {
    case 101:
      this.mRuntimePermissionAdapter.processRequestPermissionResult(requestCode, permissions[0], grantResults[0], "位置登録を行うには、アプリ情報>許可から位置情報を有効にしてください。");

      break;
    case 102:
      this.mRuntimePermissionAdapter.processRequestPermissionResult(requestCode, permissions[0], grantResults[0], "フォト投稿を行うには、アプリ情報>許可からストレージを有効にしてください。");
      break;
    case 103:
      this.mRuntimePermissionAdapter.processRequestPermissionResult(requestCode, permissions[0], grantResults[0], "アイコン画像を変更するには、アプリ情報>許可からストレージを有効にしてください。");
      break;
    case 104:
      this.mRuntimePermissionAdapter.processRequestPermissionResult(requestCode, permissions[0], grantResults[0], "通知を受け取るには、アプリ情報>許可から通知を有効にしてください。");

      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Loads directly on the UI thread and posts otherwise, since billing callbacks may arrive on any
   * thread.
   */
  private void loadUrl(String url)
  {
    if (isUiThread()) {
      this.webView.loadUrl(url);
    } else {
      this.handler.post(new Runnable()
      {
        public void run() {
          StartActivity.this.webView.loadUrl(url);
        }
      });
    }
  }

  /**
   * On the UI thread reads the WebView and refreshes the cache; elsewhere returns the cache.
   */
  private String getUrl()
  {
    String retField = null;
    if ((isUiThread()) && (this.webView != null)) {
      retField = this.mUrlString = this.webView.getUrl();
    } else {
      retField = this.mUrlString;
    }

    // While the cache is null a refresh is posted, so the first off-thread call may return null
    // and later calls see the URL.
    if (this.mUrlString == null) {
      this.handler.post(new Runnable() {
        public void run() {
          StartActivity.this.doGetUrl();
        }
      });
    }
    return retField;
  }

  private void doGetUrl() {
    if (this.webView != null)
      this.mUrlString = this.webView.getUrl();
  }

  /**
   * Compares the current thread with the main looper's thread.
   */
  private boolean isUiThread()
  {
    return Thread.currentThread().equals(getMainLooper().getThread());
  }

  /**
   * Prefixes the product id, e.g. "gold" becomes "jp.valdefen.gold", and passes a hash of the
   * session id as the user id.
   */
  private boolean inappbillingStart(String productId)
  {
    BillingHelper.StartBilling("jp.valdefen." + productId, generateObfuscatedUserId(getConfig().getSession().getSid()));

    return true;
  }

  /**
   * Returns the SHA-256 of the UTF-8 session id as lowercase hex; "%064x" pads with zeros, so a
   * digest starting with a zero byte still gives 64 characters. Any failure, including a null
   * token, returns "".
   */
  private String generateObfuscatedUserId(String mainToken)
  {
    String ret = "";
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.reset();

      digest.update(mainToken.getBytes("utf8"));
      // BigInteger with signum 1 reads the digest as unsigned, so no minus sign appears.
      ret = String.format("%064x", new BigInteger(1, digest.digest()));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return ret;
  }

  /**
   * Stores the purchased product before the shared success path.
   */
  public void notifyPurchasedFromIABV3(String productId, String productName)
  {
    this.mPaymentProductName = productName;
    this.mPaymentProductId = productId;

    notifyPurchasedImpl();
  }

  /**
   * Reports failure to the page as onPurchaseResponse(0, "<id>", "<name>") with the stored payment
   * fields.
   */
  public void notifyErrorPurchasedFromIABV3()
  {
    loadUrl(getAppJavascriptCodeString("onPurchaseResponse", "0, \"" + this.mPaymentProductId + "\", \"" + this.mPaymentProductName + "\""));
  }

  /**
   * wasError maps to the first argument and allCompleted to the second: (true, false) sends "0,
   * 1".
   */
  public void notifyCheckPending(boolean allCompleted, boolean wasError)
  {
    int permitContinue = wasError ? 1 : 0;
    int isComplete = allCompleted ? 1 : 0;
    loadUrl(getAppJavascriptCodeString("onCheckedPending", permitContinue + ", " + isComplete));
  }

  /**
   * The status is inserted inside double quotes as given.
   */
  public void notifyPendingRequestFinished(String status)
  {
    loadUrl(getAppJavascriptCodeString("onPurchaseResponsePending", "1, \"" + status + "\""));
  }

  /**
   * Returns when no success URL is configured. The callback is skipped when this process reports
   * service or cached importance, or when the page changed since the purchase started; otherwise
   * onPurchaseResponse(1, "<id>", "<name>") is sent to the page.
   */
  private void notifyPurchasedImpl()
  {
    String inappbillingReturnUrl = getConfig().getUrlOfInAppBillingSuccess();
    if (inappbillingReturnUrl == null) {
      return;
    }

    String url = inappbillingReturnUrl;
    String params = "";
    if (this.mPaymentProductName != null) {
      params = params + "productName=" + Uri.encode(this.mPaymentProductName);
    }
    if (this.mPaymentProductId != null) {
      params = params + (params != null ? "&" : "") + "productId=" + Uri.encode(this.mPaymentProductId);
    }

    url = url + "?" + params;

    // Set when this app's process is listed with service or cached importance.
    boolean onForeground = false;
    ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
    if (procList != null) {
      for (ActivityManager.RunningAppProcessInfo process : procList) {
        if ((getApplicationInfo().processName.equals(process.processName)) && (
          (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) || (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)))
          onForeground = true;
      }
    }
    // Compares the page at purchase start with the current page.
    boolean needResumeAfterReload = (!onForeground) && (this.webView != null) && (getUrl() != null) && (this.mPaymentCurrentUrl != null) && (!this.mPaymentCurrentUrl.equals(getUrl()));

    if ((onForeground) || (needResumeAfterReload)) {
      return;
    }
    loadUrl(getAppJavascriptCodeString("onPurchaseResponse", "1, \"" + this.mPaymentProductId + "\", \"" + this.mPaymentProductName + "\""));
  }

  /**
   * Calls a method on the page's ValdefenJS object.
   */
  private String getAppJavascriptCodeString(String method, String param)
  {
    return getJavascriptCodeString(method, param, JAVASCRIPT_OBJECT_NAME);
  }

  /**
   * Example: method "m", param "1", object "O" gives "javascript:(function(){if( O != undefined &&
   * O != null && typeof O == 'object' && typeof O.m == 'function' ){O.m(1);} })();". The param is
   * inserted as raw script text; null becomes an empty argument list.
   */
  private String getJavascriptCodeString(String method, String param, String objectName)
  {
    if (param == null) {
      param = "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("javascript:").append("(function(){").append("if( ").append(objectName).append(" != undefined ").append("&& ").append(objectName).append(" != null ").append("&& typeof ").append(objectName).append(" == 'object'").append(" && typeof ").append(objectName).append(".").append(method).append(" == 'function'").append(" ){");

    sb.append(objectName).append(".").append(method).append("(").append(param).append(");").append("} ").append("})();");

    return sb.toString();
  }

  /**
   * After the splash result, shows the version dialog once for this version; otherwise records the
   * version as launched.
   */
  protected void onStart()
  {
    super.onStart();
    DebugLog.v(TAG, "onStart");

    if (this.shouldShowFirstLaunchDialog) {
      int currentVersionCode = getConfig().getVersionCode();
      // Version 52 shows the dialog on its first launch; other versions only after an update.
      // Version 52 also clears the menu cache and, on a worker thread, cached images whose keys
      // start with "http".
      if (((currentVersionCode == 52) && (getConfig().isFirstLaunchOfThisVersion())) || ((currentVersionCode != 52) && (getConfig().isUpdatedAndFirstLaunchOfThisVersion()))) {
        this.shouldShowFirstLaunchDialog = false;
        this.handler.post(new RunnableToShowInformIconChangeDialog());
        if (currentVersionCode == 52) {
          CacheUtil.removeAllMenuCache(this);
          new Thread(new Runnable() {
            public void run() {
              CacheUtil.removeAllWithStringPrefix(ImageLoader.getImageCache(), "http");
            }
          }).start();
        }
      } else {
        getConfig().updateVersionCodeOfLastLaunch();
      }
    }
  }

  /**
   * Stops measurement on leaving unless LocationConfirmActivity is taking over the flow.
   */
  protected void onStop()
  {
    super.onStop();
    DebugLog.v(TAG, "onStop");
    if (!this.isToContinuingLocationFetch)
      stopLocationMeasurement();
  }

  /**
   * Resumes measurement on a check-in page unless a post just succeeded, shows a pending
   * authorisation dialog once, and reloads the app list when ten minutes have passed.
   */
  protected void onRestart()
  {
    super.onRestart();
    DebugLog.v(TAG, "onRestart");
    this.isToContinuingLocationFetch = false;

    // The check-in page check uses the WebView's current URL.
    boolean isToContinuingLocationFetchByPrefetchLocationUrl = (this.webView != null) && (isPrefetchLocationUrl(this.webView.getUrl()));

    if ((isToContinuingLocationFetchByPrefetchLocationUrl) && 
      (!this.isResultOKBackFromLocationConfirmActivity)) {
      startLocationMeasurement();
    }
    this.isResultOKBackFromLocationConfirmActivity = false;

    // The URL is cleared after posting, so the dialog appears only once.
    ValdefenApplication appForSPModeDialog = (ValdefenApplication)getApplication();
    String urlOfShowSPModeDialog = appForSPModeDialog.getUrlOfShowSPModeDialog();

    if ((urlOfShowSPModeDialog != null) && (urlOfShowSPModeDialog.length() != 0))
    {
      this.handler.post(new RunnableToShowSPModeDialog(urlOfShowSPModeDialog));

      appForSPModeDialog.setUrlOfShowSPModeDialog(null);
    }

    startLoadApplicationsTaskIfTimePassed();
  }

  /**
   * Unregisters the screen-off receiver; the RuntimeException from a receiver that is not
   * registered is ignored.
   */
  protected void onPause()
  {
    super.onPause();
    DebugLog.v(TAG, "onPause");

    try {
      getApplicationContext().unregisterReceiver(this.mReceiver); } catch (RuntimeException e) {
    }
  }

  /**
   * Shows a pending retry dialog, refreshes the URL cache, registers the screen-off receiver and
   * reports device info.
   */
  protected void onResume() {
    super.onResume();
    DebugLog.v(TAG, "onResume");

    if (this.isToShowLocationRetryDialog) {
      showLocationRetryDialog();
      this.isToShowLocationRetryDialog = false;
    }

    if (this.webView != null) {
      this.mUrlString = this.webView.getUrl();
    }

    // Registered on the application context, matching the unregister in onPause.
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    getApplicationContext().registerReceiver(this.mReceiver, filter);

    try {
      reportDeviceInfo();
    }
    catch (Exception e) {
      Log.e(TAG, "reportDeviceInfo failed.", e);
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  /**
   * Skips when no report URL is configured, no report is due or the user is logged out. Otherwise
   * posts the encrypted device JSON with the session id; the report date is updated on any parsed
   * response, even a non-100 code, but not on network or parse errors.
   */
  private void reportDeviceInfo()
    throws Exception
  {
    String urlOfDeviceInfoPost = getConfig().getUrlOfDeviceInfoPost();
    if (StringUtils.isBlank(urlOfDeviceInfoPost)) {
      DebugLog.d(TAG, "reportDeviceInfo skip 1.");
      return;
    }

    boolean needDeviceInfoReport = getConfig().isNeedReportDeviceInfo();
    if (!needDeviceInfoReport) {
      DebugLog.d(TAG, "reportDeviceInfo skip.");

      return;
    }

    boolean isLoggedin = isLoggedIn();
    if (!isLoggedin) {
      DebugLog.d(TAG, "reportDeviceInfo skip. not logged in.");

      return;
    }
    // Plain JSON is built first and encrypted with Crypto.encrypt before sending.
    String rawDeviceInfo = createAndroidDeviceInfo();
    String androidDeviceInfo = Crypto.encrypt(rawDeviceInfo);
    DebugLog.v(TAG, "reportDeviceInfo rawDeviceInfo=" + rawDeviceInfo);

    Map params = new HashMap();
    params.put("mainToken", getConfig().getSession().getSid());
    params.put("androidDeviceInfo", androidDeviceInfo);

    DebugLog.v(TAG, "reportDeviceInfo androidDeviceInfo=" + androidDeviceInfo);

    HttpFormRequestAsyncTask task = new HttpFormRequestAsyncTask(this, urlOfDeviceInfoPost, params);
    task.setListener(new HttpRequestListener()
    {
      public void onReceiveResponse(HttpRequestAsyncTask task, String responseBody) {
        DebugLog.d(TAG, "reportDeviceInfo.onReceiveResponse : " + responseBody);
        try {
          JSONObject responseJson = new JSONObject(responseBody);
          if (responseJson.getString("code").equals("100")) {
            DebugLog.d(TAG, "reportDeviceInfo success.");
          } else {
            Log.w(TAG, "reportDeviceInfo failed. responseJson=" + responseJson);
          }

          // Runs for any parsed response, so a rejected report also waits for the next due date.
          StartActivity.this.getConfig().updateReportDeviceInfoDate();
        }
        catch (JSONException e) {
          Log.e(TAG, "reportDeviceInfo failed. " + e.getMessage(), e);
        }
      }

      public void onReceiveError(HttpRequestAsyncTask task, Exception e) {
        DebugLog.d(TAG, "reportDeviceInfo.onReceiveError : " + e.getMessage());
      }
    });
    task.execute();
  }

  /**
   * Collects build, version, location-provider, network, user-agent and timestamp values; a JSON
   * error leaves the fields added so far.
   */
  private String createAndroidDeviceInfo()
  {
    JSONObject json = new JSONObject();
    try {
      json.put("buildProduct", Build.PRODUCT);
      json.put("buildModel", Build.MODEL);
      json.put("buildVersionRelease", Build.VERSION.RELEASE);
      json.put("buildAbis", TextUtils.join(", ", DeviceUtil.getSupportedABIs()));
      json.put("versionCode", getConfig().getVersionCode());
      json.put("versionName", getConfig().getVersionName());
      json.put("locationProviders", TextUtils.join(", ", getApplicationContext().getEnabledLocationProviders()));
      json.put("connectivityType", getApplicationContext().getActiveNetworkTypeName());
      json.put("userAgent", this.webView.getSettings().getUserAgentString());
      json.put("timestamp", new Date().getTime());
    } catch (JSONException e) {
      Log.e(TAG, "createAndroidDeviceInfo failed.", e);
    }

    return json.toString();
  }

  /**
   * Clears queued runnables first so none touches the WebView after destroy, then stops services
   * and tasks and releases the WebView.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    DebugLog.v(TAG, "onDestroy");
    // A null token removes every callback and message.
    this.handler.removeCallbacksAndMessages(null);

    if (getConfig().acceptNotification()) {
      stopNotificationService();
    }
    stopLocationMeasurement();
    cancelAsyncTasks();
    dismissDialogOnStartLocation();
    this.dialogOnStartLocation = null;
    this.webView.destroy();
    this.webView = null;
  }

  /**
   * Stores the new intent and routes it only when it carries data.
   */
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    DebugLog.v(TAG, "onNewIntent: " + IntentUtil.dumpIntent(intent));
    setIntent(intent);

    if (!IntentUtil.hasData(intent)) {
      return;
    }

    activityRouting(intent);
  }

  /**
   * Hides the bar without changing bottomBarState, so it can be restored.
   */
  public void onKeyboardShown()
  {
    showFooter(false);
    showAppPicker(false);
  }

  /**
   * Reapplies the mode that was in force before the keyboard appeared.
   */
  public void onKeyboardHidden()
  {
    setBottomBarState(this.bottomBarState);
  }

  /**
   * Type 2 marks an announcement push; a missing extra reads as 1.
   */
  private boolean isPushAnnounceIntent(Intent activityResultIntent)
  {
    return 
      activityResultIntent.getIntExtra("notifytype", 1) == 2;
  }

  /**
   * Picks the first page: upgrade page when required; without data the start page (or an external
   * browser when logged out and a logged-out URL is set); a notification link opens the
   * notification list; app-scheme links are rewritten to http; http links either open in the
   * WebView or go to another browser.
   */
  private void activityRouting(Intent intent)
  {
    DebugLog.v(TAG, "activityRouting: " + IntentUtil.dumpIntent(intent));
    setAuthenticationCookies();
    if (getConfig().acceptNotification()) {
      startNotificationService();
    }

    // The upgrade check comes first, so nothing else loads while an update is required.
    if (getApplicationContext().isUpdateRequired()) {
      webViewLoad("UPGRADE_NEEDED", getConfig().getUrlOfUpgrade());

      return;
    }if (!IntentUtil.hasData(intent)) {
      String referrerQueryParams = setupStartPageQueryParam(getConfig().getReferrerAtInstalled());
      if (isLoggedIn()) {
        webViewLoad("LOGIN_START", UrlStringUtil.addParam(getConfig().getUrlOfStart(), referrerQueryParams));
      }
      else
      {
        String url = getConfig().getUrlOfStartForNotLogin();
        if (StringUtils.isEmpty(url))
          webViewLoad("NOT_LOGIN_START_FALLBACK", UrlStringUtil.addParam(getConfig().getUrlOfStart(), referrerQueryParams));
        else {
          kickBrowser("NOT_LOGIN_START", UrlStringUtil.addParam(url, referrerQueryParams));
        }
      }return;
    }

    // Loads the start page under the notification list when no page is loaded yet, so going back
    // lands on a page.
    if (IntentUtil.isIntentUrlEquals(intent, "valdefen://vendor.example/notification")) {
      if (this.webView.getUrl() == null) {
        webViewLoad("NOTIFICATION_FEED_LOAD_PASSPORT_PAGE", getConfig().getUrlOfStart());
      }
      startNotificationActivity();
    }
    else if (IntentUtil.isIntentSchemeEquals(intent, "valdefen"))
    {
      // Announcement pushes clear the notification posted under the app-name id.
      if (isPushAnnounceIntent(intent)) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.app_name);

        DebugLog.v(TAG, "PushAnnounce clear notification: intent=" + IntentUtil.dumpIntent(intent));
      }

      if (IntentUtil.isIntentHostEquals(intent, "portal.vendor.example"))
      {
        String url = intent.getData().toString().replaceFirst("^valdefen://", "http://");

        webViewLoad("VALDEFEN_SCHEME_REPLACE", url);
      } else {
        webViewLoad("VALDEFEN_SCHEME_REPLACE_FALLBACK", getConfig().getUrlOfStart());
      }
    } else if (IntentUtil.isIntentSchemeEquals(intent, "http")) {
      Uri dataUri = intent.getData();
      // The signup hook is sent to an external browser with its mkey value.
      if (isSignupHookUrl(dataUri)) {
        String mkey = dataUri.getQueryParameter("mkey");
        kickBrowser("SIGNUP_REPORT", UrlStringUtil.addParam("http://s.vendorshort.example/ad/signup.php", "mkey=" + mkey));
      }
      else if (!isValdefenHost(dataUri.getHost())) {
        kickBrowser("EXTERNAL_HOST", dataUri.toString());
      }
      else {
        // Debug builds warn before loading production portal URLs.
        String uri = dataUri.toString();
        if ((Config.debuggable) && ((uri.contains("://portal.vendor.example/")) || (uri.contains("://rc.portal.vendor.example/"))))
          showProductionWarningDialog();
        webViewLoad("NORMAL", uri);
      }
    } else {
      webViewLoad("FALLBACK", getConfig().getUrlOfStart());
    }
  }

  /**
   * Starts a plain view intent; the routing name is for the log only.
   */
  private void kickBrowser(String routingName, String kickUrl) {
    DebugLog.v(TAG, "kickBrowser(" + routingName + "): kickUrl=" + kickUrl);
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(kickUrl));
    startActivity(intent);
  }

  /**
   * Hides the bottom bar, restarts the count receiver when notifications are accepted, then loads
   * the URL.
   */
  private void webViewLoad(String routingName, String loadUrl) {
    DebugLog.v(TAG, "webViewLoad(" + routingName + "): loadUrl=" + loadUrl);
    setBottomBarState(BottomBarState.GONE);
    if (getConfig().acceptNotification()) {
      startNotificationService();
    }
    this.webView.loadUrl(loadUrl);
  }

  /**
   * True only for http, host portal.vendor.example, path "/c/c/platformUsers/signup", an mkey
   * parameter and no _done parameter, e.g. "...signup?mkey=1" passes while
   * "...signup?mkey=1&_done=1" does not.
   */
  private boolean isSignupHookUrl(Uri uri) {
    if (!uri.getScheme().equals("http")) {
      return false;
    }

    if (!uri.getHost().equals("portal.vendor.example")) {
      return false;
    }

    if (!uri.getPath().equals("/c/c/platformUsers/signup")) {
      return false;
    }

    if (uri.getQueryParameter("mkey") == null) {
      return false;
    }

    if (uri.getQueryParameter("_done") != null) {
      return false;
    }
    return true;
  }

  /**
   * Opens the list under code 5, so the badge is reset on return, and clears the notification
   * posted under the app-name id.
   */
  private void startNotificationActivity() {
    DebugLog.v(TAG, "startNotificationActivity");
    Intent intent = new Intent(this, NotificationListActivity.class);
    startActivityForResult(intent, 5);
    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(R.string.app_name);
  }

  /**
   * Warning only; OK just closes the dialog.
   */
  private void showProductionWarningDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.confirm).setMessage(R.string.dialog_message_production_warning).setPositiveButton(R.string.ok, null);
    DialogUtil.show(builder);
  }
}
