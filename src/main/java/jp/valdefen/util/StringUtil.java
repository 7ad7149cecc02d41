package jp.valdefen.util;

import android.net.Uri;

public class StringUtil {
    /**
     * The decoded value of the named query parameter, or null.
     */
    public static String getQueryParamter(String url, String name) {
        // Uri.getQueryParameter throws UnsupportedOperationException for non-hierarchical URIs
        // such as "mailto:". A repeated name gives its first value.
        return Uri.parse(url).getQueryParameter(name);
    }

    public static boolean isMarketUrl(String url) {
        // "market:" is case sensitive, and only the exact host matches, not its subdomains.
        return url.startsWith("market:") || "play.google.com".equals(Uri.parse(url).getHost());
    }

    /**
     * False when either URL has no host.
     */
    public static boolean isSameHost(String url1, String url2) {
        if (url1 == null || url2 == null) {
            return false;
        }
        String host1 = Uri.parse(url1).getHost();
        String host2 = Uri.parse(url2).getHost();
        // Only host1 needs the null check, since equalsIgnoreCase(null) is false when host2 is
        // missing.
        return host1 != null && host1.equalsIgnoreCase(host2);
    }
}
