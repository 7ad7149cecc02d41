// Stand-in for the FeliCa library's FelicaEventListener (com.felicanetworks.mfc is not served): activation outcome.
package com.felicanetworks.mfc;

public interface FelicaEventListener {
	void finished();

	void errorOccurred(int id, String message, AppInfo owner);
}
