/*
 * Keeps one process-wide binding to the FeliCa service and relays its events. connect and
 * disconnect need setContext first and throw otherwise. connect only asks to bind: the connected
 * flag turns true only in onServiceConnected, after the bound Felica instance has been handed to
 * the shared MobileFelicaClient, and it drops again in disconnect or onServiceDisconnected. Only
 * the most recently set callback is notified.
 */
package jp.valdefen.libs.felica;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.felicanetworks.mfc.Felica;

public class FelicaServiceConnection implements ServiceConnection {

	/**
	 * シングルトンインスタンス
	 */
	private static final FelicaServiceConnection instance = new FelicaServiceConnection();

	/**
	 * コールバック
	 */
	private FelicaServiceConnectionCallback callback = null;

	/**
	 * Context
	 */
	private Context context = null;

	/**
	 * 接続状態
	 */
	private boolean connected = false;

	/**
	 * コンストラクタ
	 */
	private FelicaServiceConnection() {
	}

	/**
	 * シングルトンインスタンスを得る
	 */
	public static FelicaServiceConnection getInstance() {
		return instance;
	}

	/**
	 * Context オブジェクトをセットする
	 *
	 * @param context
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * コールバックをセットする
	 *
	 * @param callback
	 */
	public void setCallback(FelicaServiceConnectionCallback callback) {
		this.callback = callback;
	}

	/**
	 * 接続状態を取得する
	 *
	 * @return 接続状態
	 */
	public boolean isConnected() {
		return this.connected;
	}

	/**
	 * Felicaサービスにバインド(接続)する
	 *
	 * @throws Exception
	 */
	public void connect() throws Exception {
		if (this.context == null) {
			throw new Exception("connect error:Context is not set.");
		}
		if (this.connected) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this.context, Felica.class);

		// BIND_AUTO_CREATE starts the service if needed. A false return means the bind request was
		// refused, so it is thrown as an exception.
		if (!this.context.bindService(intent,
				this, Context.BIND_AUTO_CREATE)) {
			throw new Exception("connect error:Context#bindService() failed.");
		}
	}

	/**
	 * Felicaサービスからアンバインド(切断)する
	 *
	 * @throws Exception
	 */
	public void disconnect() throws Exception {
		if (this.context == null) {
			throw new Exception("connect error:Context is not set.");
		}
		// Unbinding is skipped when no binding has completed, so calling this again does nothing.
		if (!this.connected) {
			return;
		}
		this.context.unbindService(this);

		this.connected = false;
	}

	/**
	 * バインド完了時に呼ばれる
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder iBinder) {
		// A null binder leaves the state unconnected and fires no callback.
		if (iBinder == null) {
			return;
		}
		Object instance = ((Felica.LocalBinder) iBinder).getInstance();
		MobileFelicaClient client = MobileFelicaClient.getInstance();
		// The client gets the Felica instance before the flag is set and the callback fires, since
		// that callback activates this client right away.
		client.setFelica((Felica) instance);

		this.connected = true;

		if (this.callback != null) {
			this.callback.onFelicaServiceConnected();
		}
	}

	/**
	 * アンバインド時(FeliCaサービス停止時)に呼ばれる
	 */
	@Override
	public void onServiceDisconnected(ComponentName completeName) {
		MobileFelicaClient client = MobileFelicaClient.getInstance();
		// The client loses its Felica reference when the service stops, so later calls on it no
		// longer reach a stale instance.
		client.setFelica(null);

		this.connected = false;

		if (this.callback != null) {
			this.callback.onFelicaServiceDisconnected();
		}
	}
}
