/*
 * Settings screen built from R.xml.preferences. When EXTRA_ONLY_AUTO_REGISTER is true, it strips
 * everything but the auto-register setting inside the location category. Otherwise it wires up the
 * full screen: the DoCoMo category depends on isCarrierDoCoMo and mobile connectivity, the
 * sort-order entry launches SortingAppActivity, and three dialog preferences call back into
 * onClickPositiveButton. In the full mode Back returns RESULT_OK with extras that report whether
 * notification settings or app order changed, plus the floating-navigation and cache-clear flags.
 * Progress dialogs are created and dismissed through the handler, so worker threads can drive
 * them.
 */
package jp.valdefen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.github.droidfu.imageloader.ImageLoader;

import java.util.ArrayList;

import jp.valdefen.libs.ShortCutIcon;
import jp.valdefen.prefs.ValdefenDialogPreference;
import jp.valdefen.util.CacheUtil;
import jp.valdefen.util.DialogUtil;

/**
 * 環境設定画面
 *
 */
public class ValdefenPreferenceActivity extends PreferenceActivity implements
    ValdefenDialogPreference.ValdefenDialogPreferenceCallback {

    /** 通知設定が変更があったことを知らせる */
    public static final String EXTRA_CHANGED_NOTIFICATION = "changedNotification";

    /** 並び順が変更があったことを知らせる */
    public static final String EXTRA_CHANGED_SORTINGAPP = "changedSotringApp";

    /** 通知設定の値 */
    public static final String EXTRA_NOTIFICATION_SETTING_VALUE = "value_notification";

    /** フローティングナビゲーション使用フラグ */
    public static final String EXTRA_USE_FLOATING_NAVIGATION_VALUE = "value_useFloatingNavigation";

    /** ウェブビューのキャッシュ削除が実行されたことを知らせる */
    public static final String EXTRA_EXECUTE_WEBVIEW_CLEAR_CACHE = "executeWebViewClearCache";

    /** 自動登録以外の機能を除去する（Intentに値を付けて呼び出す） */
    public static final String EXTRA_ONLY_AUTO_REGISTER = "autoregister";

    /**
     * Set only by setupPreference. onKeyDown reads it only when not in auto-register mode, the
     * same mode in which it is set.
     */
    private Preference notificationPref;
    private Preference locationServicePref;
    /**
     * Notification setting as it was when the screen was created, defaulting to true. Back
     * compares it with the current value.
     */
    private boolean acceptNotification;
    /**
     * Set only after the sort screen returns RESULT_OK.
     */
    private boolean sortingAppChanged;
    /**
     * Set when the cache-clear dialog is confirmed. It is reported on Back and then reset; this
     * class itself clears nothing.
     */
    private boolean executeWebViewClearCache;

    private Dialog progressDialog;

    /**
     * Created while the activity is constructed on the main thread, so the Runnables posted from
     * the icon-cache thread run on the UI thread.
     */
    protected Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed because the icon-cache removal reads ImageLoader.getImageCache().
        ImageLoader.initialize(this.getApplicationContext());

        addPreferencesFromResource(R.xml.preferences);

        boolean autoregister = this.getIntent().getBooleanExtra(EXTRA_ONLY_AUTO_REGISTER, false);
        if (!autoregister) {
            setupPreference();
        } else {
            // Two passes: keep only the location category at the top level, then keep only the
            // auto-register setting inside it.
            Preference p = this.removeOtherPrefs(this.getPreferenceScreen(), getString(R.string.prefs_category_location_category));
            if (p != null) {
                removeOtherPrefs((PreferenceGroup) p, this.getString(R.string.pref_key_autoregister));
            }
        }

    }

    /**
     * 指定したキーの設定だけを残し、グループ内の他の設定を除去する
     *
     * @param group
     * @param keep 残す設定のキー
     * @return 残した設定（見つからなければnull）
     */
    private Preference removeOtherPrefs(PreferenceGroup group, String keep) {
        // Takes the first child whose key matches, then empties the group and adds that child
        // back.
        Preference p = null;
        for (int i = 0 ; i < group.getPreferenceCount(); i++) {
            Preference candidate = group.getPreference(i);
            String key = candidate.getKey();
            if (key != null && key.equals(keep)) {
                p = candidate;
                break;
            }
        }

        // 一度消去してもう一度登録
        group.removeAll();
        group.addPreference(p);

        return p;
    }

    /**
     * 設定画面の設定
     */
    private void setupPreference() {
        // 位置情報
        this.locationServicePref = this.findPreference(this.getString(R.string.pref_key_location_service));

        // docomo端末のみ処理
        Preference docomoSpModePref = this.findPreference(this.getString(R.string.pref_key_docomospmode));
        Preference docomoSpModePref2 = this.findPreference(this.getString(R.string.pref_key_docomospmode2));
        Preference docomoChkOnLaunchPref = this.findPreference(this.getString(R.string.pref_key_docomochkonlaunch));
        PreferenceCategory docomoPrefCategory = (PreferenceCategory) this.findPreference(this.getString(R.string.prefs_category_docomospmode_category));

        // Without the DoCoMo carrier the whole category is hidden. With it but without mobile
        // connectivity, the three settings are disabled with a summary saying mobile connectivity
        // is needed. Otherwise the first two open web pages in a browser through ACTION_VIEW.
        if (!getApplicationContext().isCarrierDoCoMo()) {
            this.getPreferenceScreen().removePreference(docomoPrefCategory);
        } else {
            if (!getApplicationContext().isMobileConnectivity()) {
                docomoSpModePref.setEnabled(false);
                docomoSpModePref.setSummary(R.string.prefs_needed_mobile_connectivity);
                docomoSpModePref2.setEnabled(false);
                docomoSpModePref2.setSummary(R.string.prefs_needed_mobile_connectivity);
                docomoChkOnLaunchPref.setEnabled(false);
                docomoChkOnLaunchPref.setSummary(R.string.prefs_needed_mobile_connectivity);
            } else {
                docomoSpModePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://spmode.ne.jp/setting/apiControlAuthKeyClean.do"));
                        startActivity(intent);
                        return true;
                    }

                });

                docomoSpModePref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://spmode.ne.jp/setting/apiUsePermitAuthAction.do?apikey=YOUR_SPMODE_API_KEY"));
                        startActivity(intent);
                        return true;
                    }

                });
            }
        }

        // アプリ順序設定
        Preference sortingAppPref = this.findPreference(this.getString(R.string.pref_key_sortingapp));

        sortingAppPref.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(ValdefenPreferenceActivity.this, SortingAppActivity.class);
                    // SortingAppActivity reads the list under this key.
                    intent.putParcelableArrayListExtra(SortingAppActivity.KEY_APP_LIST, (ArrayList<? extends Parcelable>) getApplicationContext().getAppConfig().getApps());
                    // Request code 9 is the one onActivityResult checks.
                    startActivityForResult(intent, 9);
                    return true;
                }

            }
        );

        String keyNotification = getString(R.string.pref_key_notification);
        this.notificationPref = this.findPreference(keyNotification);
        // Default true, matching the default used in onKeyDown, so an unset value is not reported
        // as changed.
        this.acceptNotification = this.notificationPref.getSharedPreferences().getBoolean(keyNotification, true);

        // アイコンのキャッシュの削除
        ValdefenDialogPreference prefIconCache = (ValdefenDialogPreference) this.findPreference(this.getString(R.string.pref_key_iconcache));
        // All three dialog preferences share this activity as their callback, and
        // onClickPositiveButton tells them apart by key.
        prefIconCache.setCallback(this);

        // ショートカット作成
        ValdefenDialogPreference prefCreateShortcut = (ValdefenDialogPreference) this.findPreference(this.getString(R.string.pref_key_create_shortcut));
        prefCreateShortcut.setCallback(this);

        ValdefenDialogPreference prefClearWebViewCache = (ValdefenDialogPreference) this.findPreference(this.getString(R.string.pref_key_clear_webview_cache));
        prefClearWebViewCache.setCallback(this);

        this.setupNotificationPreference();
    }

    /**
     * 通知関連の設定
     */
    private void setupNotificationPreference() {
        PreferenceCategory category = (PreferenceCategory) this.findPreference("pref_notification_category");

        // The background-data setting is removed from the notification category each time the full
        // screen is built.
        category.removePreference(this.findPreference(getString(R.string.pref_key_backgrounddata)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshed on every resume so that location changes made outside this screen show up in
        // the summary.
        boolean autoregister = this.getIntent().getBooleanExtra(EXTRA_ONLY_AUTO_REGISTER, false);
        if (!autoregister) {
            this.setLocationServicePrefSummary();
            this.checkBackgroundDataSetting();
        }
    }

    /**
     * 位置情報
     */
    private void setLocationServicePrefSummary() {
        boolean isNetworkLocationEnabled = ((ValdefenApplication) this.getApplication()).isNetworkLocationEnabled();
        boolean isGPSLocationEnabled = ((ValdefenApplication) this.getApplication()).isGPSLocationEnabled();

        // The format string receives the network value first and GPS second; network on and GPS
        // off gives "する", "しない".
        this.locationServicePref.setSummary(Html.fromHtml(String.format(
            this.getString(R.string.pref_location_services_summary),
            isNetworkLocationEnabled ? "する" : "しない",
            isGPSLocationEnabled ? "する" : "しない")
        ));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean autoregister = this.getIntent().getBooleanExtra(EXTRA_ONLY_AUTO_REGISTER, false);

        // In auto-register mode Back falls to the default handling, so none of these extras are
        // set.
        if((keyCode == KeyEvent.KEYCODE_BACK) && !autoregister) {
            SharedPreferences sharedPrefs = this.notificationPref.getSharedPreferences();
            boolean value = sharedPrefs.getBoolean(this.getString(R.string.pref_key_notification), true);
            Intent intent = new Intent();
            // Example: true at creation and false now gives changed=true, value=false.
            intent.putExtra(EXTRA_CHANGED_NOTIFICATION, this.acceptNotification != value);
            intent.putExtra(EXTRA_NOTIFICATION_SETTING_VALUE, value);
            intent.putExtra(EXTRA_CHANGED_SORTINGAPP, this.sortingAppChanged);
            intent.putExtra(EXTRA_USE_FLOATING_NAVIGATION_VALUE, sharedPrefs.getBoolean(this.getString(R.string.pref_key_use_floating_navigation), false));
            intent.putExtra(EXTRA_EXECUTE_WEBVIEW_CLEAR_CACHE, this.executeWebViewClearCache);
            // Reset after reporting, so the flag reflects only a confirmation made since the last
            // report.
            this.executeWebViewClearCache = false;
            this.setResult(Activity.RESULT_OK, intent);
            this.finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * ダイアログプリファレンスのボタンを選択したときのコールバック
     */
    public void onClickPositiveButton(String key, ValdefenDialogPreference pref) {
        // Keys other than these three are ignored.
        if (this.getString(R.string.pref_key_iconcache).equals(key)) {
            onClickIconCachePositiveButton();
        } else if (this.getString(R.string.pref_key_create_shortcut).equals(key)) {
            onClickCreateShortCutPositiveButton();
        } else if(this.getString(R.string.pref_key_clear_webview_cache).equals(key)) {
            this.executeWebViewClearCache = true;
        }
    }

    /**
     * iconキャッシュの削除
     */
    private void onClickIconCachePositiveButton() {

        // Cache removal runs off the UI thread. Show, dismiss and the toast are all posted to the
        // same handler, so they run in that order.
        Thread th = new Thread(new Runnable(){

            public void run() {
                ValdefenPreferenceActivity.this.showProgressDialog(ValdefenPreferenceActivity.this.getString(R.string.prefs_iconcache_deleting), false);
                // CacheUtil receives the ImageLoader cache and the prefix "http".
                CacheUtil.removeAllWithStringPrefix(ImageLoader.getImageCache(), "http");
                ValdefenPreferenceActivity.this.dismissProgressDialog();
                ValdefenPreferenceActivity.this.handler.post(new Runnable(){

                    public void run() {
                        Toast.makeText(ValdefenPreferenceActivity.this, R.string.prefs_iconcache_delete_complete, Toast.LENGTH_LONG).show();
                    }

                });
            }

        });
        th.start();
    }

    /**
     * ショートカットの作成
     */
    private void onClickCreateShortCutPositiveButton() {
        ShortCutIcon.createAppShortCutIcon(this);
    }

    /**
     * プログレスダイアログを表示する
     * @param message
     * @param cancelable
     */
    protected void showProgressDialog(final String message, final boolean cancelable) {
        this.handler.post(new Runnable(){

            public void run() {
                // A new dialog is made on each call, and the field holds the latest one for
                // dismissProgressDialog.
                ValdefenPreferenceActivity.this.progressDialog = new Dialog(ValdefenPreferenceActivity.this, R.style.Dialog);
                ValdefenPreferenceActivity.this.progressDialog.setCancelable(cancelable);
                ValdefenPreferenceActivity.this.progressDialog.setContentView(R.layout.custom_progress_dialog);
                TextView tv = (TextView) ValdefenPreferenceActivity.this.progressDialog.findViewById(R.id.progressDialogMessage);
                tv.setText(message);
                DialogUtil.show(ValdefenPreferenceActivity.this.progressDialog);
            }

        });
    }

    /**
     * プログレスダイアログを消す
     */
    protected void dismissProgressDialog() {
        this.handler.post(new Runnable(){

            public void run() {
                // The null check covers a dismiss that runs before any dialog has been shown.
                if (ValdefenPreferenceActivity.this.progressDialog != null && ValdefenPreferenceActivity.this.progressDialog.isShowing()) {
                    ValdefenPreferenceActivity.this.progressDialog.dismiss();
                }

            }

        });
    }

    @Override
    public ValdefenApplication getApplicationContext() {
        // The return type is narrowed so callers reach ValdefenApplication methods directly. The
        // cast fails if the application is another class.
        return (ValdefenApplication) super.getApplicationContext();
    }

    /**
     * @see Activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the sort screen's request code is handled; results for other request codes are
        // dropped.
        if(requestCode == 9) {
            onActivityResultSortingApp(requestCode, resultCode, data);
        }
    }

    /**
     * 並び順の設定からの戻り
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    private void onActivityResultSortingApp(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on. On cancel the config stays as it was and sortingAppChanged
        // stays false.
        switch(resultCode) {
        case Activity.RESULT_OK:
            ArrayList apps = data.getParcelableArrayListExtra(SortingAppActivity.KEY_APP_LIST);
            // data is present here because SortingAppActivity always attaches an intent with
            // RESULT_OK. The reordered list and getConfig() are passed to
            // AppConfig.updateAppSorting.
            this.getApplicationContext().getAppConfig().updateAppSorting(this.getApplicationContext().getConfig(), apps);
            this.sortingAppChanged = true;
            break;
        }
    }

    private void checkBackgroundDataSetting() {
    }
}
