/*
 * Tests CourseLaunchActivity both directly and through the ContentPlayer plugin. It covers how
 * sumt-open links resolve, which MIME types and links leave the WebView, where the token goes,
 * when downloads are blocked, how the inline setting closes the player, how pop-up windows are
 * torn down, and the picture-in-picture ratio. Activities are built with Robolectric from intents
 * that carry the player's extras. WebView behaviour is checked through its shadow, whose client
 * and chrome client the tests call directly. The app field holds the CordovaApp from the last open
 * so that sumtOpen can read its messages.
 */
package com.fenvivik.cordova.plugin.contentplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.samsung.plus.mobile.CordovaApp;
import com.samsung.plus.mobile.WidgetServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CourseLaunchActivityTest {
    private static final String ROOT = "http://127.0.0.1:9/c";
    /**
     * Set by open and read by sumtOpen, so sumtOpen needs open to have run earlier in the same
     * test.
     */
    private CordovaApp app;

    /** The course WebView: first child of the activity's holder layout. */
    static WebView webView(Activity course) {
        ViewGroup content = course.findViewById(android.R.id.content);
        // Relies on the layout: the holder is the content view's first child, and the WebView is
        // the holder's first child.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The player's intent for a SCORM course at url, without player HTML. */
    private static Intent course(String url) {
        // Uses empty player HTML and the scorm tool.
        return new Intent().putExtra("url", url).putExtra("playerHTML", "").putExtra("authoringTool", "scorm");
    }

    private static CourseLaunchActivity start(Intent intent) {
        return Robolectric.buildActivity(CourseLaunchActivity.class, intent).setup().get();
    }

    private static CourseLaunchActivity start(boolean externalScormSupported) {
        // The course starts at ROOT/index.html.
        return start(course(ROOT + "/index.html").putExtra("IsExternalScormSupported", externalScormSupported));
    }

    /** A GET request the course page makes. */
    static WebResourceRequest get(final String url) {
        // Only the URL varies; the other methods describe a plain subresource GET with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /** Opens the course from the app and returns its WebView. */
    private WebView open(String tool, String url, String root) throws Exception {
        app = new CordovaApp();
        // The course root is set after openWithHTML and before the activity is built, so the root
        // is in place when the screen starts.
        app.exec("ContentPlayer", "openWithHTML", "cb1", "[\"" + url + "\",\"\",\"T\",0,0,\"a\",\"" + tool + "\"]");
        app.exec("ContentPlayer", "setCourseRootPath", "cb2", "[\"" + root + "\"]");
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        return webView(Robolectric.buildActivity(CourseLaunchActivity.class, started).setup().get());
    }

    /** The page navigates to sumt-open://path; returns the JSON the front end receives. */
    private JSONObject sumtOpen(WebView web, String path, boolean answerGetData) throws Exception {
        // The link must be consumed. When the activity asks the page for getData(), the test
        // answers with the string snap, which comes back as the registration snapshot.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sumt-open://" + path));
        if (answerGetData) {
            assertEquals("getData();", shadowOf(web).getLastEvaluatedJavascript());
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"snap\"");
        }
        String message = app.messages();
        // Returns the JSON part of the latest message.
        return new JSONObject(message.substring(message.indexOf('{')));
    }

    @Test
    public void sumtOpenResolvesRelativePathsOnTheRootOrTheLastPage() throws Exception {
        WebView web = open("scorm", ROOT + "/index.html", ROOT);
        // While no other page has loaded, a page path resolves on the root.
        assertEquals(ROOT + "/p2.html", sumtOpen(web, "p2.html", true).getString("urlToOpen"));

        // Intercepting a request for sub/page.html makes it the last page, so the next page path
        // resolves inside sub.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(ROOT + "/sub/page.html"));
        JSONObject opened = sumtOpen(web, "p3.html", true);
        assertEquals("javascriptWindowOpen", opened.getString("type"));
        assertEquals(ROOT + "/sub/p3.html", opened.getString("urlToOpen"));
        assertEquals("snap", opened.getString("registrationDataSnapshot"));
        // Anything but a page is taken from the root; an absolute URL stays as it is.
        assertEquals(ROOT + "/img/a.png", sumtOpen(web, "img/a.png", true).getString("urlToOpen"));
        assertEquals(ROOT + "/x.html", sumtOpen(web, ROOT + "/x.html", true).getString("urlToOpen"));
        // A local file the WebView cannot show goes to the app, without a download.
        JSONObject file = sumtOpen(open("scorm", "file:///data/c/index.html", "file:///data/c"), "a.pdf", false);
        assertEquals("openAppFromContentPlayer", file.getString("type"));
        assertEquals("file:///data/c/a.pdf", file.getString("url"));
        assertEquals("false", file.getString("needsDownload"));
        // launchASPX drops the root's last character and reports a load start.
        JSONObject aspx = sumtOpen(open("launchASPX", ROOT + "/index.html", ROOT + "/"), "/m/x.aspx", false);
        assertEquals("loadStart", aspx.getString("type"));
        assertEquals(ROOT + "/m/x.aspx", aspx.getString("url"));
    }

    @Test
    public void notSupportedByWebviewIsAnyApplicationTypeButScriptsDataAndBinWrappers() {
        CourseLaunchActivity course = start(true);
        // Cases: a pdf counts; octet-stream counts unless the file name ends in .bin in any letter
        // case; scripts, JSON, XML, other top-level types and null do not count.
        assertTrue(course.notSupportedByWebview("application/pdf", "a.pdf"));
        assertTrue(course.notSupportedByWebview("application/octet-stream", "a.exe"));
        assertFalse(course.notSupportedByWebview("application/octet-stream", "scorm.BIN"));
        for (String type : new String[] {"application/x-javascript", "application/json", "application/javascript",
                "application/xml", "text/html", "video/mp4", null}) {
            assertFalse(type, course.notSupportedByWebview(type, "a"));
        }
    }

    @Test
    public void externalLinksAndUrlsDependOnHostAndScormSupport() {
        CourseLaunchActivity course = start(true);
        // tel and mailto links are external either way. An http link to another host is external
        // only when the second argument is true, and the course's own host is not external even
        // when the scheme is upper case.
        assertTrue(course.isExternalLink("tel:123", false));
        assertTrue(course.isExternalLink("mailto:a@b.c", false));
        assertFalse(course.isExternalLink("http://other/a.html", false));
        assertTrue(course.isExternalLink("http://other/a.html", true));
        assertFalse(course.isExternalLink("HTTP://127.0.0.1:9/b.html", true));
        // Only an absolute URL on another host counts as external; a path on the course root and a
        // relative path do not.
        assertTrue(course.isExternalURL("https://other/x"));
        assertFalse(course.isExternalURL(ROOT + "/x"));
        assertFalse(course.isExternalURL("relative"));

        // Without external SCORM support, an http link to another host is external even with
        // false, and isExternalURL returns false even for another host.
        course = start(false);
        assertTrue(course.isExternalLink("http://other/a.html", false));
        assertFalse(course.isExternalLink(ROOT + "/a.html", false));
        assertFalse(course.isExternalURL("https://other/x"));
    }

    @Test
    public void withoutCookiesTheTokenGoesToTheCourseHostOnly() throws Exception {
        try (WidgetServer server = new WidgetServer()) {
            // The course is served by the local server, with token T and cookies turned off.
            WebView web = webView(start(course(server.url + "/c/index.html").putExtra("esbToken", "T").putExtra("isCookieSupported", false)));
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(server.url + "/c/a.js"));
            // localhost reaches the same server under a different host name, so this request is
            // off the course host.
            shadowOf(web).getWebViewClient().shouldInterceptRequest(web, get(server.url.replace("127.0.0.1", "localhost") + "/cdn/b.js"));
            // The recorded requests show T only on /c/a.js, the request to the course host.
            assertEquals("[/c/a.js T null null null, /cdn/b.js null null null null]", server.requests.toString());
            // Course pages from files reach no other origin, and http scripts stay out of an https course.
            WebSettings settings = web.getSettings();
            assertFalse(settings.getAllowUniversalAccessFromFileURLs());
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());
        }
    }

    @Test
    public void noDownloadWhenTheCourseAllowsNone() throws Exception {
        // Loads the texts for the refusal dialog before the activity starts.
        Globals.loadLocalizedStrings("{\"t_unauthorized_download_message\":\"Not allowed\",\"t_ok\":\"OK\"}");
        CourseLaunchActivity course = start(course(ROOT + "/index.html").putExtra("allowDownloadToDevice", 0));
        // With allowDownloadToDevice set to 0, a download started from the page queues nothing and
        // shows a dialog instead.
        shadowOf(webView(course)).getDownloadListener().onDownloadStart("https://other/f.pdf", "UA", "", "application/pdf", 9);
        assertEquals(0, shadowOf((DownloadManager) course.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void inlineSettingClosesTheScormPlayerOnTheMainThread() throws Exception {
        // A SCORM course with the inline setting turned on through the options JSON.
        final WebView web = webView(start(course(ROOT + "/index.html").putExtra("isScromCourse", true)
                .putExtra("options", "{\"isPlayerInlineSettingEnabled\":true}")));
        // The WebView asks from its own background thread.
        Thread loader = new Thread(() -> shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                get(ROOT + "/Learning/App/Management/LMS_Cnt_LaunchCourse.aspx?a=1")));
        loader.start();
        loader.join();
        // Nothing has run before the main looper idles, which shows the close is posted to the
        // main thread, not run on the loader thread.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        CordovaApp.idle();
        // After idling, the close script has been evaluated.
        assertEquals("javascript:window.close()", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void popUpsLeaveTheCourseViewWhenClosedOrDestroyed() {
        CourseLaunchActivity course = start(true);
        WebView web = webView(course);
        CustomWebChromeClient chrome = (CustomWebChromeClient) shadowOf(web).getWebChromeClient();
        for (boolean pageCloses : new boolean[] {true, false}) {
            // onCreateWindow fills this transport message with the new pop-up WebView.
            Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, web.new WebViewTransport());
            assertTrue(chrome.onCreateWindow(web, false, true, message));
            // The pop-up is added as the last child of the course WebView.
            WebView popUp = (WebView) web.getChildAt(web.getChildCount() - 1);
            if (pageCloses) {
                WebChromeClient popUpChrome = shadowOf(popUp).getWebChromeClient();
                popUpChrome.onCloseWindow(popUp);
            } else {
                chrome.destroyWebview();
            }
            // Both paths, the page closing the pop-up and destroyWebview, detach the pop-up and
            // destroy it.
            assertNull(popUp.getParent());
            assertTrue(shadowOf(popUp).wasDestroyCalled());
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void pictureInPictureRatioStaysWithinWhatAndroidAllowsInLandscape() {
        CourseLaunchActivity course = start(true);
        // The land qualifier makes the window wider than it is tall; this is checked before the
        // ratio.
        assertTrue(course.getWindow().getDecorView().getWidth() > course.getWindow().getDecorView().getHeight());
        // 2.39 is the widest aspect ratio Android accepts for picture-in-picture.
        assertTrue(course.getPipRatio().toString(), course.getPipRatio().floatValue() <= 2.39f);
    }
}
