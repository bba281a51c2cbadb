/*
 * Tests the PPT viewer plugin through a CordovaApp. loadPPTViewer is expected to start AppActivity
 * for a result with the front end's options as intent extras, to send nothing until that activity
 * returns, and to answer a missing file with an error. A second test answers the storage
 * permission request itself, once with a refusal and once with both permissions granted. This
 * checks both the failure and the start that follows the grant.
 */
package cordova.plugin.pptviewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.samsung.plus.mobile.CordovaApp;

import cordova.plugin.pptviewer.office.officereader.AppActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PPTViewerTest {

    /**
     * Passed both to grantPermissions and as the names in the permission result, so the order here
     * is the order of the grants given to answer.
     */
    static final String[] PERMS = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };

    static String args(String path) {
        return "[{\"file_path\":\"" + path + "\",\"activityName\":\"Deck\",\"color\":\"#1A73E8\",\"alert_title\":\"t\",\"alert_msg\":\"m\","
                + "\"ok_text\":\"OK\",\"leaveCourse_msg\":\"Leave?\",\"leaveCourse_yes\":\"Yes\",\"leaveCourse_no\":\"No\",\"isScreenshotPreventEnabled\":true}]";
    }

    /** Waits, bounded, for the viewer the plugin starts from its thread pool. */
    static IntentForResult awaitStarted(CordovaApp app) throws Exception {
        // 100 passes with a 50 ms sleep bound the wait to about five seconds; null tells the
        // caller nothing was started.
        for (int i = 0; i < 100; i++) {
            CordovaApp.idle();
            IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void loadPPTViewerOpensTheDocumentAndAnswersOnClose() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        File deck = File.createTempFile("deck", ".pptx");
        CordovaApp app = new CordovaApp();
        app.exec("PPTViewer", "loadPPTViewer", "cb1", args(deck.getPath()));
        IntentForResult viewer = awaitStarted(app);
        Intent intent = viewer.intent;
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        // The five extras are joined into one string so a single assertion checks them all. The
        // boolean comes from isScreenshotPreventEnabled being true in args.
        assertEquals(deck.getPath() + " Deck #1A73E8 Leave? true", intent.getStringExtra("filePath") + " " + intent.getStringExtra("activity_name") + " "
                + intent.getStringExtra("color_code") + " " + intent.getStringExtra("leaveCourse_msg") + " " + intent.getBooleanExtra("isScreenshotPreventEnabled", false));
        // An empty message list shows the plugin holds the callback until the viewer returns.
        assertEquals("", app.messages());

        shadowOf(app.activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("11 S01 cb1 sOK", app.messages());

        // The answer is sent from the thread pool: it comes with exec or later.
        String missing = app.exec("PPTViewer", "loadPPTViewer", "cb2", args("/no/such.pptx"));
        assertEquals("30 F09 cb2 sFile is not available", missing != null ? missing : app.awaitMessages());
    }

    /** Answers the pending permission request the way the system does, through the activity result. */
    static void answer(CordovaApp app, int... grants) {
        // The permission request arrives as an activity started for a result, so it is taken from
        // the same queue that awaitStarted reads.
        IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grants));
    }

    @Test
    public void deniedPermissionFailsAndGrantedOneReplays() throws Exception {
        File deck = File.createTempFile("deck", ".ppt");
        CordovaApp app = new CordovaApp();
        app.exec("PPTViewer", "loadPPTViewer", "cb1", args(deck.getPath()));
        // Following the order of PERMS, this gives -1 for WRITE and 0 for READ. One refusal is
        // enough for the failure below.
        answer(app, -1, 0);
        assertEquals("11 F09 cb1 n20", app.messages());

        app.exec("PPTViewer", "loadPPTViewer", "cb2", args(deck.getPath()));
        // Granted on the application before the answer, so the system state and the result both
        // show the permissions as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        answer(app, 0, 0);
        assertEquals(deck.getPath(), awaitStarted(app).intent.getStringExtra("filePath"));
    }
}
