/*
 * Drives a FeliCa session from service binding through activation and opening, then offers reads
 * on the opened client. openFelicaClient stores a FelicaCallback and binds through the shared
 * FelicaServiceConnection. Its onFelicaServiceConnected activates the shared MobileFelicaClient,
 * and a successful activation leads to open, after which successOpenFelica receives the client. A
 * failure at any step can post an error dialog through the handler, reports an error type (0
 * connect, 1 activate result, 2 activate callback, 3 open) to failedOpenFelica, and tears down the
 * binding.
 */
package jp.valdefen.libs.felica;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.felicanetworks.mfc.AppInfo;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;

import java.util.Date;

import jp.valdefen.R;
import jp.valdefen.dialog.ErrorDialogBuilder;
import jp.valdefen.util.Util;

public class FelicaLib implements FelicaServiceConnectionCallback,
		MobileFelicaClientCallback {

	private static final String TAG = "FelicaLib";

	private Activity activity;

	/**
	 * ハンドラ
	 */
	private Handler handler;

	/**
	 * 接続後のコールバック
	 */
	private FelicaCallback callback = null;

	/**
	 * エラーダイアログを表示するかどうか
	 */
	private boolean showDialogOnError = false;

	/**
	 * コールバックで通知する、エラーの内容
	 */
	// サービスへの接続エラー
	private static final int ERROR_TYPE_CONNECT_FAILED = 0;
	// アクティベートエラー
	private static final int ERROR_TYPE_ACTIVATE_ERROR = 1;
	// アクティベートエラー stateのcallbackでerrorの場合
	private static final int ERROR_TYPE_ACTIVATE_ERROR2 = 2;
	// オープンエラー
	private static final int ERROR_TYPE_OPEN_ERROR = 3;

	/** カザすエリアのサービスコード */
	private static final int SERVICE_CODE = 29899;

	/**
	 * コンストラクタ
	 * @param activity
	 * @param handler
	 */
	public FelicaLib(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	/**
	 * 「第2引数,第1引数,現在日時(yyyyMMddHHmmss)」の形式の文字列を生成する。
	 *
	 * @param giftCode
	 * @param charset
	 * @return 生成した文字列
	 */
	public static String genKazasuInfoString(String giftCode, String charset) {

		// The arguments come out in reverse order: genKazasuInfoString("A", "B") yields "B,A,"
		// followed by the 14-digit local timestamp.
		String kazasuDate = Util.getDateTimeFormat( new Date( ), "yyyyMMddHHmmss");
		StringBuffer sb = new StringBuffer(charset);
		sb.append(",");
		sb.append(giftCode);
		sb.append(",");
		sb.append(kazasuDate);

		return sb.toString();
	}

	/**
	 * FeliCa クライアントの開始
	 */
	public void openFelicaClient(FelicaCallback callback) {
		// The callback is kept for the whole session, and every later success or failure in this
		// instance reports to it. A null callback makes a successful open close everything again.
		this.callback = callback;
		connectToFelicaService();
	}

	/**
	 * FeliCa クライアントの終了
	 */
	public void closeFelicaClient() {
		closeFelicaAndDisconnectService();
	}

	/**
	 * Felica の初期化に失敗した際、エラーダイアログを表示するように設定する
	 * default で false。
	 * 
	 * @param isShow
	 */
	public void setShowDialogOnError(boolean isShow) {
		this.showDialogOnError = isShow;
	}

	/**
	 * Mobile FeliCa アプレットのバージョン取得
	 *
	 * @return バージョン情報（取得失敗の時はnull）
	 */
	public String getMFCVersion() {
		String version = null;
		try {
			// Any failure is swallowed, so the caller just sees null.
			version = Felica.getMFCVersion(this.activity);
		} catch (Exception e) {
			// 取得に失敗した場合でも処理を継続
		}
		return version;
	}

	/**
	 * フェリカサービスに接続する。 <br>
	 * 接続が完了すると、onFelicaServiceConnected()が呼ばる。
	 */
	public void connectToFelicaService() {
		FelicaServiceConnection connection = FelicaServiceConnection
				.getInstance();
		// An existing binding skips bindService and goes straight to activation, so opening again
		// on a live binding still reaches the callback.
		if (connection.isConnected()) {
			// すでに接続済みの場合も接続完了時の処理(=アクティベート)を実行する。
			Log.d(TAG, "already connected.");
			onFelicaServiceConnected();
			return;
		}

		try {
			// The singleton keeps this context, so the application context is passed rather than
			// the activity. Setting the callback replaces any earlier one, so only the latest
			// FelicaLib gets connection events.
			connection.setContext(this.activity.getApplicationContext());
			connection.setCallback(this);
			// This only requests the binding. Success arrives later through
			// onFelicaServiceConnected, and only a thrown exception lands in the catch below.
			connection.connect();
		} catch (Exception e) {
			try {
				// 接続に失敗した場合、エラーダイアログを表示する
				Log.e(TAG, e.toString());
				if (showDialogOnError && this.activity != null && this.handler != null) {
					this.handler.post( ErrorDialogBuilder.generateRunnable(
							this.activity,
							R.string.felica_dialog_title_connect_error,
							R.string.felica_dialog_message_connect_error));
				}
				if (this.callback != null) {
					this.callback.failedOpenFelica(this, ERROR_TYPE_CONNECT_FAILED,
							e);
				}
			} finally {
				// Runs even if the callback throws, and disconnect returns quietly when the
				// binding never completed.
				try {
					// フェリカサービスを切断(callbackで例外が発生しても切断する)
					connection.disconnect();
				} catch (Exception e1) {
					// 切断に失敗した場合も、処理を継続
				}
			}
		}
	}

	/**
	 * フェリカサービスから切断する。
	 */
	public void disconnectFelicaService() {
		try {
			FelicaServiceConnection connection = FelicaServiceConnection
					.getInstance();
			connection.disconnect();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		Log.d(TAG, "disconnectFelicaService done");
	}

	/**
	 * FeliCa サービスへの接続が完了した際に呼び出される
	 */
	@Override
	public void onFelicaServiceConnected() {
		Log.d(TAG, "onFelicaServiceConnected");
		// 接続が完了したら、カザすエリアをオープンする。(アクティベートを実行)
		MobileFelicaClient client = MobileFelicaClient.getInstance();
		client.setCallback(this);
		// A result of -1 is a failure, and 1 means the client is already active, so it proceeds
		// directly to open. Any other result takes no action here, and the flow then continues
		// only when the client calls successActivateFelica or failActivateFelica on the callback
		// registered just above.
		int result = client.activateFelica();
		if (result == -1) {
			// activate error
			Log.e(TAG, "activate error.");
			if (showDialogOnError && this.activity != null && this.handler != null) {
				this.handler.post( ErrorDialogBuilder.generateRunnable(
						this.activity,
						R.string.felica_dialog_title_activate_error,
						R.string.felica_dialog_msg_activate_error));
			}
			if (this.callback != null) {
				this.callback.failedOpenFelica(this, ERROR_TYPE_ACTIVATE_ERROR,
						null);
			}

			// Only the binding is released here, because the client was never opened, so close and
			// inactivate are skipped.
			disconnectFelicaService();
		} else if (result == 1) {
			// すでにアクティベート済み
			Log.d(TAG, "already activated.");
			successActivateFelica();
		}
	}

	/**
	 * FeliCa サービスへの切断時に呼び出される Felicaサービスが本処理以外の要因で切断された場合に呼び出される
	 */
	@Override
	public void onFelicaServiceDisconnected() {
		Log.d(TAG, "onFelicaServiceDisconnected");
	}

	@Override
	public void successActivateFelica() {

		MobileFelicaClient client = MobileFelicaClient.getInstance();
		try {
			// Opening is the last step. Once it succeeds, the callback holds the client and must
			// later call closeFelicaAndDisconnectService.
			client.open();
		} catch (Exception e) {
			if (showDialogOnError && this.activity != null && this.handler != null) {
				// エラー種別 31 はフォーマットされていない場合
				boolean isNotFormatting = e instanceof FelicaException
						&& ((FelicaException) e).getType() == 31;

				String message = this.activity
						.getString(isNotFormatting ? R.string.felica_dialog_msg_open_error_not_formatting
								: R.string.felica_dialog_msg_open_error);
				this.handler
						.post(ErrorDialogBuilder.generateRunnable(
								this.activity,
								this.activity
										.getString(R.string.felica_dialog_title_open_error),
								message));
			}
			if (this.callback != null) {
				if (this.callback != null) {
					this.callback.failedOpenFelica(this, ERROR_TYPE_OPEN_ERROR, null);
				}
				closeFelicaAndDisconnectService();
			} else {
				closeFelicaAndDisconnectService();
			}
			return;
		}

		if (this.callback != null) {
			this.callback.successOpenFelica(this, client);
		} else {
			// Without a callback nobody would use or close the opened client, so it is released at
			// once.
			closeFelicaAndDisconnectService();
		}

	}

	@Override
	public void failActivateFelica(int errorType, String errorMessage,
			AppInfo app) {
		// アクティベートのcallbackでエラー通知がきた場合、エラーを表示する
		if (showDialogOnError && this.activity != null && this.handler != null) {
			String title = this.activity
					.getString(R.string.felica_dialog_title_activate_error);
			// Error types 7 and 3 each get their own message, and every other type falls back to
			// the generic activate message.
			String message = errorType == 7 ? this.activity
					.getString(R.string.felica_dialog_msg_activate_callback_error_otherapp)
					: errorType == 3 ? this.activity
							.getString(R.string.felica_dialog_msg_activate_callback_error_http)
							: this.activity
									.getString(R.string.felica_dialog_msg_activate_callback_error);
			this.handler.post(ErrorDialogBuilder.generateRunnable(
					this.activity, title, message));
		}
		if (this.callback != null) {
			this.callback.failedOpenFelica(this, ERROR_TYPE_ACTIVATE_ERROR2,
					null);
		}

		disconnectFelicaService();
	}

	/**
	 * 仕事を終えたら、felicaクライアントを終了し、フェリカサービスも切断する。
	 */
	public void closeFelicaAndDisconnectService() {
		// The order matters: the client is closed, then inactivated, and only then is the service
		// binding dropped.
		MobileFelicaClient client = MobileFelicaClient.getInstance();
		if (client != null) {
			client.close();
			Log.d(TAG, "close mfc");

			// カードアクセスエリアを閉じる。
			client.inactivateFelica();
		}

		// FeliCa サービスから切断する。
		disconnectFelicaService();
	}

	/***
	 * IDmを読み出す
	 *
	 * @return
	 */
	public String getIDm() {

		MobileFelicaClient client = MobileFelicaClient.getInstance();
		byte[] byteIDm = null;
		if (client != null) {
			byteIDm = client.getIDm();
		}
		String idm = null;
		if (byteIDm != null) {
			// The bytes are rendered as hex by Util.asHex, and null comes back when there is no
			// client or no IDm.
			idm = Util.asHex(byteIDm);
		}
		return idm;
	}

	/**
	 * KZS_idを読み取る
	 *
	 * @return 読み取った文字列（失敗時はnull）
	 */
	public String readKZSId() {

		MobileFelicaClient client = MobileFelicaClient.getInstance();
		String[] felicaDatas = null;
		try {
			// Reads from SERVICE_CODE starting at block 0. The first two returned strings are
			// joined into the result, and any exception yields null.
			felicaDatas = client.readRandom(SERVICE_CODE, 0, 1);

		} catch (FelicaException e) {
			// エラー種別 11 はエリアが見つからない場合
			if (e.getType() == 11) {
				Log.d(TAG, "Area Not Found. skip");
			}
			felicaDatas = null;
		} catch (Exception e) {
			Log.e(TAG, "readKZSId: exception =" + e.toString());
			felicaDatas = null;
		}

		String data = null;
		if (felicaDatas != null) {
			data = felicaDatas[0] + felicaDatas[1];
		}
		return data;
	}

	/**
	 * FeliCa クライアントにインテントを送る
	 *
	 * @param intent
	 * @return
	 */
	public boolean pushToSendIntent(Intent intent) {

		MobileFelicaClient client = MobileFelicaClient.getInstance();
		return client != null ? client.pushToSendIntent(intent) : false;
	}
}
