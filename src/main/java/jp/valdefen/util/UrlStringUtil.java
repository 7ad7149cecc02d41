package jp.valdefen.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlStringUtil {
    /**
     * Appends params ("a=1&b=2", a leading "&" or "?" is dropped) after "?" or, when the URL has a
     * query already, after "&". Empty params leave the URL as it is.
     */
    public static String addParam(String url, String params) {
        if (params == null) {
            return url;
        }
        // Strips any run of leading separators. For example, "&?a=1" becomes "a=1".
        while (params.startsWith("&") || params.startsWith("?")) {
            params = params.substring(1);
        }
        if (params.length() == 0) {
            return url;
        }
        if (url.indexOf('?') == -1) {
            return url + "?" + params;
        }
        // "x?a=1" plus "b=2" gives "x?a=1&b=2". "x?" or "x?a=1&" take the params with no separator
        // added.
        return (url.endsWith("?") || url.endsWith("&")) ? url + params : url + "&" + params;
    }

    /**
     * The part after "?", or the whole string when it has none.
     */
    public static String extractQueryString(String s) {
        // Null gives an empty string. Any fragment after the query is kept.
        if (s == null) {
            return "";
        }
        int i = s.indexOf('?');
        return i == -1 ? s : s.substring(i + 1);
    }

    /**
     * The query parameters of the URL with decoded values; a name without "=" maps to "".
     */
    public static Map<String, String> parseParamAsMap(String url) {
        Map<String, String> params = new HashMap<String, String>();
        int i = url.indexOf('?');
        if (i == -1) {
            return params;
        }
        String query = url.substring(i + 1);
        // The fragment is cut before splitting, so it does not end up in the last value.
        int hash = query.indexOf('#');
        if (hash != -1) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            // Skips the empty pieces from "&&" or a trailing "&".
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : pair.substring(eq + 1);
            // A repeated name keeps its last value. URLDecoder turns "+" into a space, unlike
            // MailTo.
            params.put(decode(name), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
