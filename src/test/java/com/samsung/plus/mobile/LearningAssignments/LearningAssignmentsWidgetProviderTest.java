/*
 * Places a learning-assignments widget backed by a one-item list from WidgetServer. It checks the
 * request headers, the translated header, the filled and empty slots and the deep link started by
 * the play button. The body is registered before saveWidgetData, so the first fetch already gets
 * it.
 */
package com.samsung.plus.mobile.LearningAssignments;

import static com.samsung.plus.mobile.WidgetServer.await;
import static com.samsung.plus.mobile.WidgetServer.imageWidth;
import static com.samsung.plus.mobile.WidgetServer.tap;
import static com.samsung.plus.mobile.WidgetServer.text;
import static com.samsung.plus.mobile.WidgetServer.widgets;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.samsung.plus.mobile.CordovaApp;
import com.samsung.plus.mobile.R;
import com.samsung.plus.mobile.WidgetServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetServer.Host.class)
public class LearningAssignmentsWidgetProviderTest {

    @Test
    public void placedWidgetShowsOneAssignmentAndTwoEmptyShells() throws Exception {
        try (WidgetServer server = new WidgetServer()) {
            CordovaApp app = new CordovaApp();
            // mediaPath is a full URL here; the path /img/50.png makes the server return a PNG 50
            // pixels wide.
            server.bodies.put("/la", "[{\"activityPK\":\"201\",\"name\":\"Onboarding\",\"mediaPath\":\"" + server.url
                    + "/img/50.png\",\"duration\":\"5 min\"}]");
            app.exec("Generic", "saveWidgetData", "cb1", "[{\"learningAssignmentsUrl\":\"" + server.url + "/la\",\"token\":\"tok2\","
                    + "\"langCode\":\"de-de\",\"t_my_learning_assignments\":\"Meine Aufgaben\"}]");

            View view = widgets().getViewFor(widgets().createWidget(LearningAssignmentsWidgetProvider.class, R.layout.learning_assignment_widget));
            // A width of 50 shows the image was fetched and set, which happens after the texts.
            await(() -> imageWidth(view, R.id.first_activity_image) == 50);
            // Log format is path then the four headers: the token fills both auth headers,
            // langCode fills lang-code, and the hybrid flag is true.
            assertEquals("/la tok2 tok2 de-de true", server.requests.get(0));
            // The header text comes from t_my_learning_assignments; the unused second and third
            // slots have hidden names.
            assertEquals(Arrays.asList("Meine Aufgaben", "Onboarding", "5 min", "(gone)", "(gone)"), Arrays.asList(
                    text(view, R.id.resume_learning_widget_header), text(view, R.id.first_activity_name),
                    text(view, R.id.first_activity_duration), text(view, R.id.second_activity_name), text(view, R.id.third_activity_name)));
            assertEquals(View.VISIBLE, view.findViewById(R.id.second_activity_empty_shell).getVisibility());
            assertEquals(View.VISIBLE, view.findViewById(R.id.third_activity_empty_shell).getVisibility());
            // The play button opens the app's deep link with the item's activityPK, 201.
            assertEquals("sumtotalmobileapp://?isFromNativeWidgets=true&deeplinkToActDetails=true&ActivityId=201",
                    tap(view, R.id.first_activity_play));
        }
    }
}
