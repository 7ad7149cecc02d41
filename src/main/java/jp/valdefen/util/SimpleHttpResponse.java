package jp.valdefen.util;

import java.util.List;
import java.util.Map;

/**
 * Status, headers and body of one HTTP exchange.
 */
public class SimpleHttpResponse {
    private final int status;
    private final Map<String, List<String>> headers;
    private final String body;

    public SimpleHttpResponse(int status, Map<String, List<String>> headers, String body) {
        this.status = status;
        this.headers = headers;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The first value of the named header (any case), or null when it is absent.
     */
    public String getFirstHeader(String name) {
        // A linear scan, because keys keep whatever case they arrived in. A null key, if present,
        // never matches, since equalsIgnoreCase(null) is false.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // A header with an empty value list counts as absent.
            if (name.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    public String getBody() {
        return body;
    }
}
