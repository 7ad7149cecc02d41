// Stand-in replacement for droid-fu's CacheHelper (the library is not served): turns a URL into
// a cache file name.
package com.github.droidfu.cachefu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CacheHelper {

    /**
     * URL-encodes the whole URL, so the name holds no path separator, differs for different
     * URLs and keeps the URL's start ("http...").
     */
    public static String getFileNameFromUrl(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
