/*
 * Tests the message a resume-learning or learning-assignments widget shows for empty lists, HTTP
 * error codes and an unreachable server. Each case first stores URLs, token and optional texts
 * through the Generic.saveWidgetData bridge call. It then places a widget through the shadow
 * AppWidgetManager, which makes the provider fetch from a WidgetServer. await then runs the main
 * looper until the view shows the outcome.
 */
package com.samsung.plus.mobile;

import static com.samsung.plus.mobile.WidgetServer.await;
import static com.samsung.plus.mobile.WidgetServer.text;
import static com.samsung.plus.mobile.WidgetServer.widgets;
import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetProvider;
import android.view.View;

import com.samsung.plus.mobile.LearningAssignments.LearningAssignmentsWidgetProvider;
import com.samsung.plus.mobile.ResumeLearning.ResumeLearningWidgetProvider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetServer.Host.class)
public class GetDataFromServerAsyncTest {

    /** Places a widget; returns its message once shown. */
    private static String place(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        // createWidget returns the new widget id, and getViewFor gives the view that later updates
        // are applied to.
        View view = widgets().getViewFor(widgets().createWidget(provider, layout));
        // Waiting on widget_message suits only outcomes that show a message, not ones that show a
        // list.
        await(() -> view.findViewById(R.id.widget_message).getVisibility() == View.VISIBLE);
        return text(view, R.id.widget_message);
    }

    @Test
    public void twoActivitiesLeaveSlotThreeEmptyAndEmptyListsShowNoDataTexts() throws Exception {
        try (WidgetServer server = new WidgetServer()) {
            CordovaApp app = new CordovaApp();
            // The t_resumelearning_widget_no_data key replaces the default empty-list text for
            // resume learning only.
            app.exec("Generic", "saveWidgetData", "cb1", "[{\"resumeLearningUrl\":\"" + server.url + "/rl\",\"learningAssignmentsUrl\":\""
                    + server.url + "/la\",\"token\":\"t\",\"t_resumelearning_widget_no_data\":\"Nichts begonnen\"}]");
            server.bodies.put("/rl", "[{\"name\":\"Activity 1\"},{\"name\":\"Activity 2\"}]");
            View view = widgets().getViewFor(widgets().createWidget(ResumeLearningWidgetProvider.class, R.layout.resume_learning_widget));
            // The progress section turning GONE marks the end of loading.
            await(() -> view.findViewById(R.id.widget_progress_display_section).getVisibility() == View.GONE);
            // Two items fill two slots; the third slot's name is hidden and its empty shell is
            // shown instead.
            assertEquals(Arrays.asList("Activity 1", "Activity 2", "(gone)"), Arrays.asList(text(view, R.id.first_activity_name),
                    text(view, R.id.second_activity_name), text(view, R.id.third_activity_name)));
            assertEquals(View.VISIBLE, view.findViewById(R.id.third_activity_empty_shell).getVisibility());

            // The body changes before a second widget is placed, so that widget fetches an empty
            // list and shows the stored German text.
            server.bodies.put("/rl", "[]");
            assertEquals("Nichts begonnen", place(ResumeLearningWidgetProvider.class, R.layout.resume_learning_widget));
            // No body is set for /la, so the server's default [] applies; with no t_ key the
            // English default text appears.
            assertEquals("You have no learning assignments.", place(LearningAssignmentsWidgetProvider.class, R.layout.learning_assignment_widget));
        }
    }

    @Test
    public void errorCodesAndAMissingServerShowTheirMessages() throws Exception {
        String[] messages = { "Your session has expired. Please log in to the app again.", "Your account has been deactivated.",
            "Unable to reach the server. Please try again later." };
        try (WidgetServer server = new WidgetServer()) {
            new CordovaApp().exec("Generic", "saveWidgetData", "cb1", "[{\"resumeLearningUrl\":\"" + server.url + "/rl\",\"token\":\"t\"}]");
            for (int i = 0; i < 3; i++) {
                // Codes pair with messages by index: 401 means session expired, 403 means
                // deactivated, and 500 means unreachable.
                server.codes.put("/rl", new int[] { 401, 403, 500 }[i]);
                assertEquals(messages[i], place(ResumeLearningWidgetProvider.class, R.layout.resume_learning_widget));
            }
        }
        // The try block has closed the server, so the connection fails and the widget shows the
        // same text as for 500.
        assertEquals(messages[2], place(ResumeLearningWidgetProvider.class, R.layout.resume_learning_widget));
    }
}
