/*
 * Builds a multipart/form-data body whose text parts and file-part header are encoded to UTF-8
 * bytes once, in the constructor. getContentType and getContentLength give the values a caller
 * puts on the request. writeTo then streams the head, the file's contents and the closing tail in
 * that order, reporting progress after each chunk. The file is only read by getContentLength (its
 * current length) and by writeTo, so it must not change between the two calls or the declared
 * length will not match the bytes sent.
 */
package jp.valdefen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A multipart/form-data body: the text fields, then one file.
 */
public class HttpMultipartRequest {
    private static final String CRLF = "\r\n";

    /**
     * Hears the bytes of the body written so far, and the body's length.
     */
    public interface ProgressCallback {
        void progress(int transferred, int total);
    }

    /**
     * The hex of System.nanoTime() makes each instance's boundary its own; getContentType must
     * report the same value that separates the parts.
     */
    private final String boundary = "----ValdefenBoundary" + Long.toHexString(System.nanoTime());
    private final File file;
    private final byte[] head;
    private final byte[] tail;

    public HttpMultipartRequest(Map<String, String> fields, String fileField, File file) {
        this.file = file;
        StringBuilder sb = new StringBuilder();
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                sb.append("--").append(boundary).append(CRLF)
                        .append("Content-Disposition: form-data; name=\"").append(field.getKey()).append('"').append(CRLF)
                        .append(CRLF).append(field.getValue()).append(CRLF);
            }
        }
        // The part's Content-Type is guessed from the file name's extension; when URLConnection
        // knows none it returns null and the part falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        sb.append("--").append(boundary).append(CRLF)
                .append("Content-Disposition: form-data; name=\"").append(fileField)
                .append("\"; filename=\"").append(file.getName()).append('"').append(CRLF)
                .append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append(CRLF)
                .append(CRLF);
        head = sb.toString().getBytes(StandardCharsets.UTF_8);
        // The tail starts with CRLF because the file bytes carry no line end of their own;
        // "--boundary--" then closes the body.
        tail = (CRLF + "--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public long getContentLength() {
        // Example: a 200-byte head, a 1,000-byte file and a 40-byte tail give 1,240.
        return head.length + file.length() + tail.length;
    }

    public void writeTo(OutputStream out, ProgressCallback callback) throws IOException {
        int total = (int) getContentLength();
        // The head is counted up front, so the first report covers the head plus the first chunk.
        int transferred = head.length;
        out.write(head);
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                transferred += n;
                if (callback != null) {
                    callback.progress(transferred, total);
                }
            }
        }
        out.write(tail);
        out.flush();
        if (callback != null) {
            // The per-chunk reports stop short of the tail's bytes, so this last call reports
            // total of total; for an empty file it is the only call.
            callback.progress(total, total);
        }
    }
}
