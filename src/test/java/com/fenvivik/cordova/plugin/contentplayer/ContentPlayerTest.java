/*
 * Drives the ContentPlayer plugin's openWithHTML action under Robolectric and checks the course
 * screen it opens. ARGS is a complete argument list. The first test loads it and follows a commit
 * link back to the callback, and the second test cuts the list short at each required position.
 */
package com.fenvivik.cordova.plugin.contentplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.samsung.plus.mobile.CordovaApp;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ContentPlayerTest {
    /**
     * The first two entries are the values checked later as the loaded page's base URL and data.
     */
    private static final String ARGS = "[\"http://127.0.0.1:9/c/index.html\",\"<p>player</p>\",\"T\",1,0,\"a\",\"scorm\"]";

    @Test
    public void openWithHTMLLoadsThePlayerAndReportsACommit() throws Exception {
        CordovaApp app = new CordovaApp();
        app.exec("ContentPlayer", "openWithHTML", "cb1", ARGS);
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        CourseLaunchActivity course = Robolectric.buildActivity(CourseLaunchActivity.class, started).setup().get();

        WebView web = CourseLaunchActivityTest.webView(course);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("http://127.0.0.1:9/c/index.html", load.baseUrl);
        assertEquals("<p>player</p>", load.data);
        // The sumt-commit link is intercepted, and its host, D1, comes back to cb1 as courseData.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sumt-commit://D1"));
        assertTrue(app.messages().endsWith(" S11 cb1 {\"type\":\"commit\",\"courseData\":\"D1\"}"));
    }

    @Test
    public void aMissingRequiredArgumentOpensNothing() throws Exception {
        CordovaApp app = new CordovaApp();
        JSONArray full = new JSONArray(ARGS);
        for (int missing : new int[] {0, 2, 3, 4, 6}) {
            JSONArray args = new JSONArray();
            // Copies only the entries before the missing index; for example, missing 3 leaves
            // three arguments, at indices 0 to 2.
            for (int i = 0; i < missing; i++) {
                args.put(full.get(i));
            }
            // The error comes back as exec's own answer, as cordova.js reads it.
            String answer = app.exec("ContentPlayer", "openWithHTML", "cb" + missing, args.toString());
            assertEquals("19 F08 cb" + missing + " sJSON error", answer);
        }
        // None of the short calls started an activity.
        assertNull(shadowOf(app.activity).getNextStartedActivity());
    }
}
