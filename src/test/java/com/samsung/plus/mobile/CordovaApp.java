package com.samsung.plus.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity with the real Cordova and talks to the plugins as cordova.js does: the
 * bridge secret from gap_init, then exec and retrieveJsMessages on the _cordovaNative interface.
 */
public class CordovaApp {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();
    public final CordovaWebView appView = (CordovaWebView) field(CordovaActivity.class, activity, "appView");
    private final ExposedJsApi api = (ExposedJsApi) shadowOf((WebView) appView.getView()).getJavascriptInterface("_cordovaNative");
    private final int secret;

    public CordovaApp() {
        // The page loads, as far as Cordova can tell (a WebView loads nothing here); this also stops its load timeout.
        WebView webView = (WebView) appView.getView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, appView.getUrl(), null);
        client.onPageFinished(webView, appView.getUrl());
        CordovaBridge bridge = (CordovaBridge) field(SystemWebViewEngine.class, appView.getEngine(), "bridge");
        secret = Integer.parseInt(bridge.promptOnJsPrompt(appView.getUrl(), "", "gap_init:0"));
    }

    static Object field(Class<?> type, Object object, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** cordova.exec(service, action, args) with the given callback id; returns what exec answers at once. */
    public String exec(String service, String action, String callbackId, String jsonArgs) throws Exception {
        return api.exec(secret, service, action, callbackId, jsonArgs);
    }

    /** Runs the main looper, then returns the plugin results queued for the page since the last call. */
    public String messages() throws Exception {
        idle();
        String messages = api.retrieveJsMessages(secret, false);
        return messages == null ? "" : messages;
    }

    /** Runs the main looper until results arrive from background threads, for up to five seconds. */
    public String awaitMessages() throws Exception {
        StringBuilder messages = new StringBuilder(messages());
        for (int i = 0; i < 100 && messages.length() == 0; i++) {
            Thread.sleep(50);
            messages.append(messages());
        }
        return messages.toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
