/*
 * Checks that saveWidgetData stores the address and token the learning assignments widget uses. A
 * widget placed after the first save fetches from that address. A second save with a new address,
 * token and language makes the widget fetch again and show the returned activity name.
 * WidgetServer records each request and serves bodies by path.
 */
package cordova.plugin.sumtotal.generic;

import static com.samsung.plus.mobile.WidgetServer.await;
import static com.samsung.plus.mobile.WidgetServer.text;
import static com.samsung.plus.mobile.WidgetServer.widgets;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.samsung.plus.mobile.CordovaApp;
import com.samsung.plus.mobile.LearningAssignments.LearningAssignmentsWidgetProvider;
import com.samsung.plus.mobile.R;
import com.samsung.plus.mobile.WidgetServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetServer.Host.class)
public class SaveWidgetDataTest {

    @Test
    public void savedAddressAndTokenReachThePlacedWidget() throws Exception {
        try (WidgetServer server = new WidgetServer()) {
            CordovaApp app = new CordovaApp();
            app.exec("Generic", "saveWidgetData", "cb1", "[{\"learningAssignmentsUrl\":\"" + server.url + "/old\",\"token\":\"old\"}]");
            View view = widgets().getViewFor(widgets().createWidget(LearningAssignmentsWidgetProvider.class, R.layout.learning_assignment_widget));
            // Placing the widget is expected to cause exactly one request, to the old address.
            await(() -> server.requests.size() == 1);

            server.bodies.put("/new", "[{\"name\":\"Activity 1\"}]");
            assertEquals("11 S01 cb2 sOK", app.exec("Generic", "saveWidgetData", "cb2", "[{\"learningAssignmentsUrl\":\""
                    + server.url + "/new\",\"token\":\"new\",\"langCode\":\"fr-fr\"}]"));
            await(() -> text(view, R.id.first_activity_name).equals("Activity 1"));
            // The first save gave no langCode and its recorded request carries en-us; the second
            // carries fr-fr.
            assertEquals("[/old old old en-us true, /new new new fr-fr true]", server.requests.toString());
        }
    }
}
