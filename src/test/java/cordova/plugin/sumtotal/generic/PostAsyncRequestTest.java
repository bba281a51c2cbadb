/*
 * Checks PostAsyncRequest against a local server that echoes the posted body. The completion
 * callback gets the body only for a 200 reply, and null for a 500 or when no server answers.
 */
package cordova.plugin.sumtotal.generic;

import static org.junit.Assert.assertArrayEquals;

import com.samsung.plus.mobile.CordovaApp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostAsyncRequestTest {

    /** Posts to the address and returns what onCompletion got, waiting up to five seconds. */
    private static String[] post(String url) throws Exception {
        // Slot 0 marks that the callback ran, so a null body in slot 1 can be told apart from no
        // call at all.
        final String[] result = new String[2];
        new PostAsyncRequest(body -> {
            result[0] = "called";
            result[1] = body;
        }).execute(url, "{\"q\":1}");
        // Up to 100 passes of 50 ms, idling the main looper each time in case the callback is
        // delivered there.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            Thread.sleep(50);
            CordovaApp.idle();
        }
        return result;
    }

    @Test
    public void only200HandsTheBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            // /ok answers 200 and any other path answers 500, both echoing the request body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, request.length);
            exchange.getResponseBody().write(request);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertArrayEquals(new String[] { "called", "{\"q\":1}" }, post(url + "/ok"));
            assertArrayEquals(new String[] { "called", null }, post(url + "/fail"));
        } finally {
            server.stop(0);
        }
        // After stop, the same address has no listener, and the callback must still run with null.
        assertArrayEquals(new String[] { "called", null }, post(url + "/ok"));
    }
}
