/*
 * Checks that App.onCreate fetches remote config from a local HTTP server and records the fetch
 * time in shared preferences, and that checkForceUpdate reads the fetched values. The helpers
 * share static state: serve sets the server, its hit counter and the remote_config_url property.
 * Restart reruns onCreate and waits for the sync time to move, and sync wraps both and then tears
 * the server down. GenericTest also uses sync and TEXTS. stopServer clears the server and property
 * after each test so no later test fetches from a stale address.
 */
package cordova.plugin.sumtotal.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import com.samsung.plus.mobile.CordovaApp;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * With these values the first test expects the update prompt: exec returns null and an
     * activity is started.
     */
    static final String CONFIG = "{\"force_update_required\": true, \"force_update_current_version\": \"9.0.0\"}";
    static final String TEXTS = "[{\"t_force_update_msg\":\"Update\",\"t_upgrade\":\"Upgrade\",\"t_cancel\":\"Cancel\"}]";
    /**
     * Static, so the server thread's increments and the test's reads share one counter; serve
     * resets it to 0.
     */
    static final AtomicInteger hits = new AtomicInteger();
    static HttpServer server;

    /** Serves json on 127.0.0.1 as the remote config address, counting the fetches. */
    static void serve(final String json) throws Exception {
        hits.set(0);
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = json.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("remote_config_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static long lastSync() {
        // Returns -1 when the key was never written, which the failed-fetch test reads as no sync
        // yet.
        return getApplication().getSharedPreferences("remote_config_local_cache", 0).getLong("force_update_last_sync", -1);
    }

    static void setLastSync(int hoursAgo) {
        getApplication().getSharedPreferences("remote_config_local_cache", 0).edit()
                .putLong("force_update_last_sync", System.currentTimeMillis() - hoursAgo * 3600000L).commit();
    }

    /** Runs the main looper until the sync time changes from before, for up to two seconds. */
    static void awaitSync(long before) throws Exception {
        // 40 passes of 50 ms, about two seconds. There is no assertion; when nothing changes, as
        // after a skipped fetch, the loop just runs out.
        for (int i = 0; i < 40 && lastSync() == before; i++) {
            Thread.sleep(50);
            CordovaApp.idle();
        }
    }

    /** A restart of the app: App.onCreate again, then its fetch. */
    static void restart() throws Exception {
        long before = lastSync();
        getApplication().onCreate();
        awaitSync(before);
    }

    /** The app synced from a server that serves json. */
    static void sync(String json) throws Exception {
        serve(json);
        restart();
        // Stopped right after the sync, so the rest of the test reads the stored values without
        // reaching the server.
        server.stop(0);
        System.clearProperty("remote_config_url");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("remote_config_url");
    }

    @Test
    public void onCreateSyncsRemoteConfigForTheForceUpdateCheck() throws Exception {
        CordovaApp app = new CordovaApp();
        serve(CONFIG);
        restart();
        assertEquals(1, hits.get());
        assertTrue(lastSync() > 0);
        assertNull(app.exec("Generic", "checkForceUpdate", "cb1", TEXTS));
        assertNotNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    @Test
    public void fetchesAgainOnlyAfter12Hours() throws Exception {
        serve(CONFIG);
        restart();
        // 11 hours ago is inside the 12-hour window, so that restart must not fetch and hits stays
        // 1. 13 hours ago is outside it and adds one fetch.
        setLastSync(11);
        restart();
        assertEquals(1, hits.get());
        setLastSync(13);
        restart();
        assertEquals(2, hits.get());
    }

    @Test
    public void failedFetchKeepsDefaultsAndIsRetriedWhileValuesWaitForActivation() throws Exception {
        CordovaApp app = new CordovaApp();
        serve(CONFIG);
        // Stopped before the restart so the fetch fails and no sync time is written.
        server.stop(0);
        restart();
        assertEquals(-1, lastSync());
        assertEquals("11 S01 cb1 sOK", app.exec("Generic", "checkForceUpdate", "cb1", TEXTS));

        // synced an hour ago, but the last fetch failed: fetched again
        setLastSync(1);
        serve(CONFIG);
        long before = lastSync();
        getApplication().onCreate();
        // Waits only for the server hit, without idling the main looper, so the fetched values are
        // not yet applied for the next check.
        for (int i = 0; i < 40 && hits.get() == 0; i++) {
            Thread.sleep(50);
        }
        // fetched, not yet activated (the main looper has not run): the defaults answer
        assertEquals("11 S01 cb2 sOK", app.exec("Generic", "checkForceUpdate", "cb2", TEXTS));
        awaitSync(before);
        assertEquals(1, hits.get());
        // Once the looper has run, the fetched config is active and the update prompt path returns
        // null.
        assertNull(app.exec("Generic", "checkForceUpdate", "cb3", TEXTS));
    }
}
