/*
 * Wraps the Android runtime-permission flow for one Activity. checkAppPermission either runs the
 * granted callback at once, or stores the granted and denied callbacks and asks for the
 * permission, possibly after an explanatory dialog. The Activity must forward its permission
 * result to processRequestPermissionResult, which runs the matching stored callback once and
 * clears it. Only one pending pair is kept, so a second check made before the result arrives
 * replaces the first pair. When a denial comes with no rationale to show, a dialog offers the
 * app's settings screen.
 */
package jp.valdefen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.valdefen.R;

public class RuntimePermissionAdapter {

    private static final String TAG = "PermissionAdapter";
    private Activity        mActivity;
    private Runnable        mPermissionGrantedOperation;
    private Runnable        mPermissionDeniedOperation;





    public RuntimePermissionAdapter(@NonNull Activity activity) {
        mActivity = activity;
    }


    public synchronized void checkAppPermission(final int requestCode,
                                                @NonNull final String checkPermission,
                                                @NonNull Runnable operation,
                                                Runnable operationCancel,
                                                @NonNull final String showEnableInfoMessage,
                                                boolean isMust) {


        DebugLog.d(TAG, "checkAppPermission: " + checkPermission + ", requestCode=" + requestCode + ", isMust=" + isMust);
        if (ContextCompat.checkSelfPermission(mActivity, checkPermission)
                == PackageManager.PERMISSION_GRANTED) {
            // パーミッションがある場合
            DebugLog.d(TAG, "checkAppPermission: GRANTED:" + checkPermission + ", requestCode=" + requestCode);
            // Clears callbacks left over from an earlier pending request, so a late result for
            // that request runs nothing.
            mPermissionGrantedOperation = null;
            mPermissionDeniedOperation  = null;
            operation.run();
            return;
        }

        // パーミッションがない場合（最初、もしくは確認ダイアログでユーザーが拒否を選択している状態）
        // 状態の保存
        mPermissionGrantedOperation = operation;
        // operationCancel may be null; a denial then runs no callback.
        mPermissionDeniedOperation  = operationCancel;

        // Rationale is true after an earlier denial that did not also block future prompts, so
        // here the request waits for the user to confirm the explanation.
        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                checkPermission)) {
            // 過去に「許可」or「許可しない」で拒否された場合

            // 要求の意味を伝える
            DebugLog.d(TAG, "shouldShowRequestPermissionRationale = true, isMust = " + isMust);
            // With isMust false no request is made, and the stored callbacks stay pending until a
            // later result or check replaces them.
            if (isMust) {

                DialogUtil.show(new AlertDialog.Builder(mActivity)
                        .setTitle("\u30a2\u30af\u30bb\u30b9\u8a31\u53ef\u306b\u3064\u3044\u3066")
                        .setMessage(showEnableInfoMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OKを選択した後に許可ダイアログを表示
                                DebugLog.d(TAG, "requestPermissions(dialog): " + checkPermission + ", requestCode=" + requestCode);
                                // Runs from the OK button; the dialog cannot be cancelled, so this
                                // is its only way out.
                                ActivityCompat.requestPermissions(mActivity,
                                        new String[]{checkPermission},
                                        requestCode);
                            }
                        }));
            }
        } else {
            // 許可ダイアログを表示
            DebugLog.d(TAG, "requestPermissions: " + checkPermission + ", requestCode=" + requestCode);
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{checkPermission},
                    requestCode);
        }
    }



    /**
     * grantResult is a single result for checkPermission, and requestCode is only logged, so the
     * caller must match the result to the right permission before calling.
     */
    public void processRequestPermissionResult(final int requestCode, @NonNull final String checkPermission, int grantResult, @NonNull final String showAppSettingsMessage) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            DebugLog.d(TAG, "processRequestPermissionResult: GRANTED:" + checkPermission + ", requestCode=" + requestCode);
            executePermissionGrantedOperation();
        } else {
            // permission denied
            DebugLog.d(TAG, "processRequestPermissionResult: DENIED:" + checkPermission + ", requestCode=" + requestCode);

            // After a denial, a false rationale means the system will not prompt again, so the
            // user is pointed to the settings screen; the denied callback still runs straight
            // after, without waiting for this dialog.
            if (! ActivityCompat.shouldShowRequestPermissionRationale(mActivity, checkPermission)) {
                // 根拠の表示が不要になった状態（"今後聞かない"で拒否された場合など）なので設定を促す
                Log.d(TAG, "processRequestPermissionResult: show app settings guide");
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(mActivity)
                        .setTitle("\u30a2\u30af\u30bb\u30b9\u8a31\u53ef\u306e\u304a\u9858\u3044")
                        .setMessage(showAppSettingsMessage)
                        .setNegativeButton(R.string.preferences,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openAppSettings();
                                    }
                                })
                        .setPositiveButton("\u3084\u3081\u308b", null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            executePermissionDeniedOperation();
        }
    }



    /**
     * Reads and clears the field under the lock before running it, so repeated results run the
     * callback at most once.
     */
    private synchronized void executePermissionGrantedOperation() {
        Runnable tmpPermissionGrantedOperation = mPermissionGrantedOperation;
        if (tmpPermissionGrantedOperation == null) {
            DebugLog.d(TAG, "executePermissionGrantedOperation: mPermissionGrantedOperation is null." );
            return;
        }

        // operationは一度しか実行されない前提。２回以上実行できないようにする
        mPermissionGrantedOperation = null;
        // PermissionGrantedは入っていれば必ず以下を実行
        tmpPermissionGrantedOperation.run();
    }



    /**
     * The same once-only handoff as the granted path, for the callback stored from
     * operationCancel.
     */
    private synchronized void executePermissionDeniedOperation() {
        Runnable tmpPermissionDeniedOperation = mPermissionDeniedOperation;
        if (tmpPermissionDeniedOperation == null) {
            DebugLog.d(TAG, "executePermissionDeniedOperation: tmpPermissionDeniedOperation is null." );
            return;
        }

        // operationは一度しか実行されない前提
        mPermissionDeniedOperation = null;
        // PermissionDeniedは入っていれば必ず以下を実行
        tmpPermissionDeniedOperation.run();
    }



    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a package URI from this app's package name, which the details-settings action
        // needs to open this app's own page.
        intent.setData(Uri.fromParts("package", mActivity.getPackageName(), null));
        mActivity.startActivity(intent);
    }
}
