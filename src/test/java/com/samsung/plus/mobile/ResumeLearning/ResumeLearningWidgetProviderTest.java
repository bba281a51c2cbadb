/*
 * Covers the resume-learning widget from first fetch to disabling. The first test feeds four
 * activities with different mediaPath forms and checks images, texts, durations and deep links.
 * The second test places two instances and holds the server's gate closed so the shared progress
 * state can be seen. It then releases the gate and expects both instances to reload from one
 * refresh tap, and finally checks that a DISABLED broadcast clears the enabled flag.
 */
package com.samsung.plus.mobile.ResumeLearning;

import static com.samsung.plus.mobile.WidgetServer.await;
import static com.samsung.plus.mobile.WidgetServer.imageWidth;
import static com.samsung.plus.mobile.WidgetServer.tap;
import static com.samsung.plus.mobile.WidgetServer.text;
import static com.samsung.plus.mobile.WidgetServer.widgets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.samsung.plus.mobile.CordovaApp;
import com.samsung.plus.mobile.R;
import com.samsung.plus.mobile.Utility;
import com.samsung.plus.mobile.WidgetServer;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetServer.Host.class)
public class ResumeLearningWidgetProviderTest {

    @Test
    public void placedWidgetShowsFirstThreeActivitiesWithImagesAndDeepLinks() throws Exception {
        try (WidgetServer server = new WidgetServer()) {
            CordovaApp app = new CordovaApp();
            // Four activities cover a leading slash, no slash, no mediaPath and an extra item;
            // only the first three have slots.
            server.bodies.put("/rl", "[{\"activityPK\":\"101\",\"name\":\"Safety\",\"mediaPath\":\"/img/30.png\",\"duration\":\"15 min\"},"
                    + "{\"activityPK\":\"102\",\"name\":\"Leading\",\"mediaPath\":\"img/40.png\",\"duration\":\"\"},"
                    + "{\"activityPK\":\"103\",\"name\":\"Ethics\",\"duration\":\"1 h\"},{\"activityPK\":\"104\",\"name\":\"Fourth\"}]");
            // serverUrl ends in a slash; both relative mediaPath forms still reach /img/30.png and
            // /img/40.png on the server.
            app.exec("Generic", "saveWidgetData", "cb1", "[{\"serverUrl\":\"" + server.url + "/\",\"resumeLearningUrl\":\""
                    + server.url + "/rl\",\"token\":\"tok1\"}]");

            View view = widgets().getViewFor(widgets().createWidget(ResumeLearningWidgetProvider.class, R.layout.resume_learning_widget));
            await(() -> imageWidth(view, R.id.first_activity_image) == 30 && imageWidth(view, R.id.second_activity_image) == 40);
            // With no langCode saved, the lang-code header is en-us.
            assertEquals("/rl tok1 tok1 en-us true", server.requests.get(0));
            // One list request plus two images: Ethics has no mediaPath, and the fourth activity
            // is never shown.
            assertEquals(3, server.requests.size());
            // The empty duration of Leading hides its duration view, while the header keeps its
            // default text.
            assertEquals(Arrays.asList("Resume Learning", "Safety", "15 min", "Leading", "(gone)", "Ethics", "1 h"), Arrays.asList(
                    text(view, R.id.resume_learning_widget_header), text(view, R.id.first_activity_name),
                    text(view, R.id.first_activity_duration), text(view, R.id.second_activity_name), text(view, R.id.second_activity_duration),
                    text(view, R.id.third_activity_name), text(view, R.id.third_activity_duration)));
            assertEquals("sumtotalmobileapp://?isFromNativeWidgets=true&deeplinkToActDetails=true&ActivityId=102",
                    tap(view, R.id.second_activity_play));
            // Tapping the header opens the list page instead of one activity.
            assertTrue(tap(view, R.id.resume_learning_widget_header).endsWith("pagetonavigate=resumelearning"));
        }
    }

    @Test
    public void refreshTapShowsProgressThenReloadsEveryInstance() throws Exception {
        try (WidgetServer server = new WidgetServer()) {
            CordovaApp app = new CordovaApp();
            app.exec("Generic", "saveWidgetData", "cb1", "[{\"resumeLearningUrl\":\"" + server.url + "/rl\",\"token\":\"tok1\","
                    + "\"t_resume_learning\":\"Weiterlernen\"}]");
            // Both instances belong to one provider, so an update by provider reaches both through
            // the Host shadow.
            int[] ids = widgets().createWidgets(ResumeLearningWidgetProvider.class, R.layout.resume_learning_widget, 2);
            // Placing a widget sets the enabled preference that the DISABLED broadcast clears
            // again at the end.
            assertTrue(Utility.getInstance().getBooleanFromPreference(app.activity, "isResumeLearningWidgetEnabled"));
            // The message turning visible on the second instance shows the first fetch of [] is
            // done before the gate is closed.
            await(() -> !text(widgets().getViewFor(ids[1]), R.id.widget_message).equals("(gone)"));

            // A closed gate holds the next list response, so the progress state stays on screen
            // while it is checked.
            server.gate = new CountDownLatch(1);
            server.bodies.put("/rl", "[{\"name\":\"Activity 1\"}]");
            // Only the first instance is tapped; the loop below expects the second to show
            // progress too.
            widgets().getViewFor(ids[0]).findViewById(R.id.widget_refresh_icon).performClick();
            CordovaApp.idle();
            for (int id : ids) {
                View view = widgets().getViewFor(id);
                assertEquals(View.VISIBLE, view.findViewById(R.id.widget_progress_display_section).getVisibility());
                // During loading the header already uses t_resume_learning while the message is
                // hidden.
                assertEquals("Weiterlernen (gone)", text(view, R.id.resume_learning_widget_header) + " " + text(view, R.id.widget_message));
            }
            server.gate.countDown();
            await(() -> text(widgets().getViewFor(ids[1]), R.id.first_activity_name).equals("Activity 1"));
            // Exactly two list requests are made, one at placement and one for the refresh, even
            // though two instances show the result.
            assertEquals(2, server.requests.size());
            assertEquals("Activity 1", text(widgets().getViewFor(ids[0]), R.id.first_activity_name));

            widgets().getAppWidgetProviderFor(ids[0]).onReceive(app.activity, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
            assertFalse(Utility.getInstance().getBooleanFromPreference(app.activity, "isResumeLearningWidgetEnabled"));
        }
    }
}
