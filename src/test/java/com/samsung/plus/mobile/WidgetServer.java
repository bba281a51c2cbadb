/*
 * A loopback HTTP server and shared view helpers for the widget tests. Tests fill bodies and codes
 * per path and may swap gate to hold list responses, and requests records what the widget code
 * sent. The server handler runs on the server's own threads, so those fields are concurrent or
 * volatile. The static helpers drive the Robolectric main looper, because widget results are
 * posted there after background fetches. Host makes an update by provider reach every widget of
 * that provider.
 */
package com.samsung.plus.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * 127.0.0.1 server for the widget tests: a path answers its code and body (else 200, []) once the
 * gate is open, /img/W.png is a W x 20 PNG; requests are logged as "path + the four headers".
 */
public class WidgetServer implements AutoCloseable {
    /**
     * Response body per path; paths without an entry answer [].
     */
    public final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Status code per path; paths without an entry answer 200.
     */
    public final Map<String, Integer> codes = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * A count of zero means open; a test assigns a new latch of one to hold list responses until
     * it counts down.
     */
    public volatile CountDownLatch gate = new CountDownLatch(0);
    public final String url;
    /**
     * Port 0 lets the system pick a free port, which url reads after start.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);

    public WidgetServer() throws Exception {
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            StringBuilder request = new StringBuilder(path);
            // A header the client did not send is logged as the word null.
            for (String header : new String[] { "sumtauth-header", "ESBToken", "lang-code", "HYBRID_CLIENT" }) {
                request.append(' ').append(exchange.getRequestHeaders().getFirst(header));
            }
            requests.add(request.toString());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (path.startsWith("/img/")) {
                // The width is the digits of the path, so /img/30.png gives a 30 x 20 image;
                // images never wait on the gate.
                ImageIO.write(new BufferedImage(Integer.parseInt(path.replaceAll("\\D", "")), 20, BufferedImage.TYPE_INT_RGB), "png", body);
            } else {
                try {
                    // After five seconds the response goes out even if the gate is still closed.
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                body.write(bodies.getOrDefault(path, "[]").getBytes("UTF-8"));
            }
            // The code is sent together with the body, so error answers still carry the stored or
            // default body.
            exchange.sendResponseHeaders(codes.getOrDefault(path, 200), body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** The text of a view, or "(gone)" when it or a parent is not visible. */
    public static String text(View root, int id) {
        TextView text = root.findViewById(id);
        // Walks up through parents while they are Views, so a hidden container also counts as
        // hidden.
        for (View view = text; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getVisibility() != View.VISIBLE) {
                return "(gone)";
            }
        }
        return text.getText().toString();
    }

    public static int imageWidth(View root, int id) {
        // Tests use the bitmap width to tell which served image a view holds and whether it has
        // arrived yet.
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    /** Taps a view; returns the started activity's data. */
    public static String tap(View root, int id) {
        root.findViewById(id).performClick();
        CordovaApp.idle();
        // Reads the activity that the click's pending intent started on the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    /** Runs the main looper until done holds; fails after five seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each wait; 250 rounds of 20 ms give the five-second
        // limit.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 250) {
                throw new AssertionError("not done in 5 s");
            }
            Thread.sleep(20);
            CordovaApp.idle();
        }
    }

    @Override
    public void close() {
        server.stop(0);
        // Resets Glide's singleton so the next test does not reuse its loaders or caches.
        Glide.tearDown();
    }

    /** As the system does, an update by provider goes to each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class Host extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds lists every widget placed for the provider, so one RemoteViews
            // updates them all.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
}
