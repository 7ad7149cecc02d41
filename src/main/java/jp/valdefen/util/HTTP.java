package jp.valdefen.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.valdefen.config.Config;

/**
 * HTTP requests with the app's cookies ("Cookie" header, "; " between them). The app version, once
 * set, goes in the User-Agent of every request.
 */
public class HTTP {
    private static final String TAG = "HTTP";
    /**
     * 30 s for connecting and 30 s for each read, so a whole request can take longer than 30 s.
     */
    private static final int TIMEOUT = 30 * 1000;
    /** The multipart field that carries the uploaded file. */
    private static final String FILE_FIELD = "file";

    /**
     * Null until set. Requests made before then keep the default User-Agent.
     */
    private static String appVersion;

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    /**
     * "name=value" for the app version, the app type, the session (when signed in) and a fresh
     * request token.
     */
    public static List<String> createCookies(Config config) {
        List<String> cookies = new ArrayList<String>();
        // Each entry is "name=value"; open() joins them with "; ".
        cookies.add(config.getAppVersionCookieName() + "=" + config.getVersionCode());
        cookies.add(config.getAppTypeCookieName() + "=" + config.getAppTypeCookieValue());
        String sid = config.getSession().getSid();
        // Without a session, no session cookie is sent.
        if (sid != null) {
            cookies.add(config.getSession().getName() + "=" + sid);
        }
        // generateToken runs on each call, so every list built here carries its own token.
        cookies.add(config.getAndroidTokenCookieName() + "=" + config.generateToken());
        return cookies;
    }

    /**
     * The body, or null on a failure or a status other than 2xx.
     */
    public static String get(String url, List<String> cookies) {
        return exchange("GET", url, cookies, new Exchange<String>() {
            public String run(HttpURLConnection connection) throws IOException {
                return bodyOf2xx(connection);
            }
        });
    }

    /**
     * A form-urlencoded POST; the body, or null on a failure or a status other than 2xx.
     */
    public static String post(String url, final Map<String, String> params, List<String> cookies) {
        return exchange("POST", url, cookies, new Exchange<String>() {
            public String run(HttpURLConnection connection) throws IOException {
                writeForm(connection, params);
                return bodyOf2xx(connection);
            }
        });
    }

    /**
     * A form-urlencoded POST that does not follow redirects; the response whatever its status, or
     * null when the exchange fails.
     */
    public static SimpleHttpResponse executePost(String url, final Map<String, String> params, List<String> cookies) {
        return exchange("POST", url, cookies, new Exchange<SimpleHttpResponse>() {
            public SimpleHttpResponse run(HttpURLConnection connection) throws IOException {
                // Redirects are returned rather than followed, so a 3xx status and its Location
                // header reach the caller.
                connection.setInstanceFollowRedirects(false);
                writeForm(connection, params);
                int status = connection.getResponseCode();
                // Statuses below 400, 3xx included, are read from the input stream. The error
                // stream may be null, which read() turns into an empty body.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                return new SimpleHttpResponse(status, connection.getHeaderFields(), read(in));
            }
        });
    }

    /**
     * A multipart POST of the fields and the file, reporting the bytes sent; the body, or null on a
     * failure or a status other than 2xx.
     */
    public static String postMultipart(String url, final Map<String, String> params, List<String> cookies, final File file,
            final HttpMultipartRequest.ProgressCallback callback) {
        return exchange("POST", url, cookies, new Exchange<String>() {
            public String run(HttpURLConnection connection) throws IOException {
                HttpMultipartRequest request = new HttpMultipartRequest(params, FILE_FIELD, file);
                connection.setDoOutput(true);
                // The length is fixed in advance so the file streams without being buffered whole.
                // It must equal exactly what writeTo writes, or the request fails.
                connection.setFixedLengthStreamingMode(request.getContentLength());
                connection.setRequestProperty("Content-Type", request.getContentType());
                // The stream is closed before the response is asked for, which ends the request
                // body.
                try (OutputStream out = connection.getOutputStream()) {
                    request.writeTo(out, callback);
                }
                return bodyOf2xx(connection);
            }
        });
    }

    private interface Exchange<T> {
        T run(HttpURLConnection connection) throws IOException;
    }

    /** Opens the connection, runs the exchange on it and closes it; null when it fails. */
    private static <T> T exchange(String method, String url, List<String> cookies, Exchange<T> exchange) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, cookies);
            // A malformed URL is an IOException too, so it also yields null.
            return exchange.run(connection);
        } catch (IOException e) {
            Log.w(TAG, method + " " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                // The connection is released on success and on failure alike.
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, List<String> cookies) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setUseCaches(false);
        if (appVersion != null) {
            connection.setRequestProperty("User-Agent", "Valdefen/" + appVersion);
        }
        // A null or empty list sends no Cookie header at all.
        if (cookies != null && !cookies.isEmpty()) {
            connection.setRequestProperty("Cookie", TextUtils.join("; ", cookies));
        }
        return connection;
    }

    private static void writeForm(HttpURLConnection connection, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // URLEncoder writes a space as '+' and escapes '&' and '=', so "a b&c" becomes
            // "a+b%26c".
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        // The encoded form is plain ASCII, so its byte count equals its length. The fixed length
        // below must match it exactly.
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }

    private static String bodyOf2xx(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Any status outside 2xx yields null, so the caller cannot tell it from a network failure.
        if (status < 200 || status >= 300) {
            Log.w(TAG, connection.getURL() + " answered " + status);
            return null;
        }
        return read(connection.getInputStream());
    }

    private static String read(InputStream in) throws IOException {
        // A missing stream counts as an empty body, not as an error.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }
}
