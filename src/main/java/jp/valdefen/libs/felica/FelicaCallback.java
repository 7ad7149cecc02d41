package jp.valdefen.libs.felica;

/**
 * Exactly one of the two methods is called per open attempt; the type values are defined in
 * FelicaLib.
 */
public interface FelicaCallback {
	
	/**
	 * FeliCa の初期化が完了した際に呼び出される
	 */
	public void successOpenFelica(FelicaLib felicaLib, MobileFelicaClient mfc);
	
	/**
	 * FeliCa の初期化に失敗した際に呼び出される
	 * @param type Felica の初期化の進行段階を表す。
	 * @param e 進行段階の 0 の場合、e には Exception が入る。それ以外の場合だとnull
	 */
	public void failedOpenFelica(FelicaLib felicaLib, int type, Exception e);

}
