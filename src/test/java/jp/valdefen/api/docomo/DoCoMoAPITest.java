/*
 * Checks how DoCoMoAPI.getLocationInfo reads its two kinds of answer, using a JDK HttpServer on a
 * system-chosen local port that replies to the first request with ANSWER[0] and to the second with
 * ANSWER[1]. Result code 2 yields no location and an authorisation URL; code 0 yields a Location
 * with provider DoCoMoSPApi and accuracy 40 and no authorisation URL.
 */
package jp.valdefen.api.docomo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoCoMoAPITest {
    /**
     * Answers are served in request order through a call counter, so a third request would index
     * past the end of this array.
     */
    private static final String[] ANSWER = { "{\"result\":{\"code\":2}}",
            "{\"result\":{\"code\":0},\"latitude\":35.5,\"longitude\":139.5,\"accuracy\":40,\"time\":1000}" };

    @Test
    public void answerGivesAuthorizeUrlOrLocation() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda increment a counter it captures, which a
        // local int would not allow.
        int[] calls = { 0 };
        server.createContext("/", ex -> {
            byte[] out = ANSWER[calls[0]++].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            // The static URL_LOCATION is pointed at this server; port 0 above made the system
            // choose a free port, read back here through getAddress.
            DoCoMoAPI.URL_LOCATION = "http://127.0.0.1:" + server.getAddress().getPort() + "/location";
            DoCoMoAPI api = new DoCoMoAPI(RuntimeEnvironment.getApplication());
            DoCoMoLocationInfo info = api.getLocationInfo();
            assertNull(info.getLocation());
            assertEquals("https://spmode.ne.jp/setting/apiUsePermitAuthAction.do?apikey=YOUR_SPMODE_API_KEY",
                    info.getResultInfo().getUrlForAuthorize());
            info = api.getLocationInfo();
            assertNull(info.getResultInfo().getUrlForAuthorize());
            assertEquals("DoCoMoSPApi", info.getLocation().getProvider());
            // Compared as a float with zero tolerance, so the 40 in the JSON must reach the
            // Location as exactly 40.0.
            assertEquals(40.0F, info.getLocation().getAccuracy(), 0.0F);
        } finally {
            server.stop(0);
        }
    }
}
