/*
 * Runs the HTTP helpers against a local JDK HttpServer. Its handler answers with a given status
 * and echoes the given body, the Cookie header and the request body joined by "|". It can also set
 * one given header to a fixed URL.
 */
package jp.valdefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPTest {
    private HttpServer server;

    private String serve(int status, String header, String body) throws Exception {
        // Port 0 lets the system choose a free port, read back for the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            // For the redirect test this gives "moved|s=1; t=2|location=a+b".
            String answer = body + "|" + ex.getRequestHeaders().getFirst("Cookie") + "|" + new String(in, StandardCharsets.UTF_8);
            if (header != null) {
                ex.getResponseHeaders().add(header, "http://127.0.0.1/next");
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/post";
    }

    @After
    public void stop() {
        // Every test calls serve first, so server is set here; stop(0) closes it without delay.
        server.stop(0);
    }

    @Test
    public void executePostKeepsRedirectAndItsHeaders() throws Exception {
        String url = serve(302, "Location", "moved");
        // The two cookies must arrive joined by "; ", and the value "a b" form-encoded as "a+b".
        SimpleHttpResponse res = HTTP.executePost(url, Collections.singletonMap("location", "a b"), Arrays.asList("s=1", "t=2"));
        // The 302 is returned to the caller rather than followed.
        assertEquals(302, res.getStatus());
        // The lowercase lookup finds the header the server sent as "Location".
        assertEquals("http://127.0.0.1/next", res.getFirstHeader("location"));
        assertEquals("moved|s=1; t=2|location=a+b", res.getBody());
    }

    @Test
    public void getAndPostGiveNullOnErrorStatus() throws Exception {
        String url = serve(500, null, "err");
        // A 500 makes both get and post return null instead of the body.
        assertNull(HTTP.get(url, null));
        assertNull(HTTP.post(url, Collections.singletonMap("k", "v"), null));
    }
}
