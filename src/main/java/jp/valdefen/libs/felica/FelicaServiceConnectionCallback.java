package jp.valdefen.libs.felica;

/**
 * Felica サービスのコネクションコールバック
 * 
 */
public interface FelicaServiceConnectionCallback {

	/**
	 * FeliCa サービスへの接続完了時に呼び出される
	 */
	public void onFelicaServiceConnected();

	/**
	 * FeliCa サービスへの切断時に呼び出される Felicaサービスが本処理以外の要因で切断された場合に呼び出される
	 */
	public void onFelicaServiceDisconnected();

}
