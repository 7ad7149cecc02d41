package jp.valdefen;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Plays the Android host's part in tests: Android's CookieManager may be used from several threads,
 * Robolectric's is not. A later launch's splash screen writes cookies from its worker thread and
 * the main thread at once, so the calls the app makes are serialised here.
 */
@Implements(CookieManager.class)
public class ThreadSafeCookieManager {
    /**
     * There is one shared manager per test, created on first use. The resetter drops it so the
     * next test gets a fresh one.
     */
    private static CookieManager instance;

    @Resetter
    public static synchronized void reset() {
        instance = null;
    }

    @Implementation
    protected static synchronized CookieManager getInstance() {
        if (instance == null) {
            // All three overrides lock on this one object, so setting, reading and removing
            // cookies never interleave. Other methods are not serialised.
            instance = new RoboCookieManager() {
                @Override
                public synchronized void setCookie(String url, String value) {
                    super.setCookie(url, value);
                }

                @Override
                public synchronized String getCookie(String url) {
                    return super.getCookie(url);
                }

                @Override
                public synchronized void removeAllCookie() {
                    super.removeAllCookie();
                }
            };
        }
        return instance;
    }
}
