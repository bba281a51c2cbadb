/*
 * Drives the PDF viewer plugin end to end under Robolectric. Each test sends loadPDFViewer through
 * a CordovaApp's exec and waits for the plugin to start PDFViewerActivity for a result. It then
 * builds that activity from the captured intent, acts on it, and passes its result back to the
 * host activity to read the message the front end receives. The started field links open and
 * result, so result only works after open in the same test. Both storage permissions are granted
 * in start, and only the test that needs a refusal takes one away.
 */
package cordova.plugin.pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.samsung.plus.mobile.CordovaApp;
import com.samsung.plus.mobile.R;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CordovaApp app;
    private File pdf;
    /**
     * Set by open once the plugin has started the viewer, and reused by result so the answer is
     * matched to this request. JUnit makes a new test instance for each test method, so it starts
     * null each time.
     */
    private IntentForResult started;

    @Before
    public void start() throws Exception {
        app = new CordovaApp();
        // The space in the name is deliberate: the loaded URL is expected to carry it as %20.
        pdf = tmp.newFile("My Doc.pdf");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
    }

    /**
     * Builds the one-element JSON array the plugin reads. Extra is spliced in just before the
     * closing brace, so it must be empty or start with a comma, as the diploma test's options do.
     */
    private String args(String path, String extra) {
        return "[{\"file_path\":\"" + path + "\",\"activityName\":\"Safety\",\"isInRTL\":false,\"leaveCourse_msg\":\"Leave?\","
                + "\"leaveCourse_no\":\"No\",\"leaveCourse_yes\":\"Yes\",\"isScreenshotPreventEnabled\":false,\"isTablet\":true" + extra + "}]";
    }

    /** Calls loadPDFViewer as the front end does and starts the activity it asks for. */
    private PDFViewerActivity open(String extra) throws Exception {
        app.exec("PDFViewer", "loadPDFViewer", "cb1", args(pdf.getPath(), extra));
        // Polls up to 250 times with a 20 ms sleep, about five seconds, because the viewer is
        // started off the test thread. If nothing starts, started stays null and the next line
        // fails.
        for (int i = 0; i < 250 && started == null; i++) {
            Thread.sleep(20);
            CordovaApp.idle();
            started = shadowOf(app.activity).getNextStartedActivityForResult();
        }
        return Robolectric.buildActivity(PDFViewerActivity.class, started.intent).setup().get();
    }

    /** Hands the finished viewer's result to the plugin; returns what the front end gets. */
    private String result(PDFViewerActivity viewer) throws Exception {
        // The viewer must already have called finish, otherwise its result code and data are not
        // final.
        assertTrue(viewer.isFinishing());
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        return app.messages();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        CordovaApp.idle();
    }

    @Test
    public void loadPDFViewerShowsThePageAndAnswersNotDownloaded() throws Exception {
        PDFViewerActivity viewer = open("");
        CordovaApp.idle();
        // With isTablet true the URL is expected to end in &isTablet after the file path, and only
        // the file name's space is encoded.
        assertEquals("file:///android_asset/www/assets/pdfjs/index.html?" + pdf.getParent() + "/My%20Doc.pdf&isTablet",
                shadowOf(viewer.mWebView).getLastLoadedUrl());
        // The page and the pdf.js build it loads are in the assets.
        viewer.getAssets().open("www/assets/pdfjs/index.html").close();
        viewer.getAssets().open("www/assets/pdfjs/pdf.min.js").close();
        assertEquals("Safety", ((TextView) viewer.findViewById(R.id.pdfviewer_title)).getText().toString());

        // Back asks first: "No" keeps the viewer, "Yes" closes it and releases the page.
        viewer.onBackPressed();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(viewer.isFinishing());
        viewer.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming the leave prompt is expected to run destroy() in the page before the activity
        // finishes.
        assertEquals("javascript:destroy()", shadowOf(viewer.mWebView).getLastEvaluatedJavascript());
        assertTrue(result(viewer).endsWith("S01 cb1 {\"isDownloaded\":false}"));
    }

    @Test
    public void diplomaDownloadMovesTheFileIntoDestDir() throws Exception {
        File dest = tmp.newFolder("dest");
        PDFViewerActivity viewer = open(",\"requestType\":\"diploma\",\"dest_Dir\":\"" + dest + "\"");
        assertEquals(View.GONE, viewer.findViewById(R.id.pagination).getVisibility());
        View download = viewer.findViewById(R.id.download_icon);
        assertEquals(View.VISIBLE, download.getVisibility());

        // The download moves rather than copies: the source file is gone and a file of the same
        // name appears in dest.
        download.performClick();
        assertFalse(pdf.exists());
        assertTrue(new File(dest, "My Doc.pdf").exists());
        // The dialog left open after the download is closed with its positive button before going
        // back.
        click(DialogInterface.BUTTON_POSITIVE);
        // A diploma closes on back without asking.
        viewer.onBackPressed();
        assertTrue(result(viewer).endsWith("S01 cb1 {\"isDownloaded\":true}"));
    }

    @Test
    public void missingFileAndDeniedPermissionAnswerErrors() throws Exception {
        // The background check may answer before exec returns; then exec itself carries the error.
        String answer = app.exec("PDFViewer", "loadPDFViewer", "cb1", args(pdf.getPath() + ".none", ""));
        // The expected text is the same either way; awaitMessages covers the case where the answer
        // arrives after exec returns.
        assertEquals("30 F09 cb1 sFile is not available", answer != null ? answer : app.awaitMessages());

        // Only READ is taken away; WRITE, granted in start, stays granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_EXTERNAL_STORAGE");
        app.exec("PDFViewer", "loadPDFViewer", "cb2", args(pdf.getPath(), ""));
        String[] asked = shadowOf(app.activity).getLastRequestedPermission().requestedPermissions;
        // The results 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED for the first and
        // second names in asked, so one permission is refused and the call must fail.
        app.activity.onRequestPermissionsResult(shadowOf(app.activity).getLastRequestedPermission().requestCode, asked, new int[] {0, -1});
        assertEquals("11 F09 cb2 n20", app.messages());
    }

    @Test
    public void pageReportsSetThePaginationText() throws Exception {
        PDFViewerActivity viewer = open("");
        // The page reaches the activity through the object registered under the name pdfViewer;
        // calling its methods directly acts as the page would.
        PDFViewerActivity.WebViewJavaScriptInterface page =
                (PDFViewerActivity.WebViewJavaScriptInterface) shadowOf(viewer.mWebView).getJavascriptInterface("pdfViewer");
        TextView pagination = viewer.findViewById(R.id.pagination);
        page.totalPages(10);
        page.pageChange(3);
        awaitText(pagination, "3/10");
        // After a total of 1, the text must read 1/1 rather than keep page 3 as 3/1.
        page.totalPages(1);
        awaitText(pagination, "1/1");
    }

    /** The bridge calls change views from their own threads through runOnUiThread. */
    private static void awaitText(TextView view, String text) throws Exception {
        // Each pass sleeps and then idles the main looper so the posted change can run. After
        // about five seconds it stops and lets the assertion report the text it found.
        for (int i = 0; i < 250 && !text.contentEquals(view.getText()); i++) {
            Thread.sleep(20);
            CordovaApp.idle();
        }
        assertEquals(text, view.getText().toString());
    }
}
