/*
 * Receives activateFelica's asynchronous outcome, forwarded from the client's listener methods.
 */
package jp.valdefen.libs.felica;

import com.felicanetworks.mfc.AppInfo;

public interface MobileFelicaClientCallback {
	public void successActivateFelica();
	public void failActivateFelica(int errorID, String detailMessage, AppInfo owner);
}
