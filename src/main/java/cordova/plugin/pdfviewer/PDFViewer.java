/*
 * Opens a PDF in PDFViewerActivity for a Cordova JavaScript call and reports back whether the user
 * saved it. execute keeps the callback and the argument object in fields, then either loads at
 * once or asks for permissions. onRequestPermissionResult reads those same fields to resume, and
 * onActivityResult answers the stored callback when the viewer closes. The fields hold only the
 * latest call, so a second call made before the first finishes replaces the callback the first
 * would have been answered on.
 */
package cordova.plugin.pdfviewer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.samsung.plus.mobile.Utility;

import cordova.plugin.sumtotal.sketch.socialsharing.PermissionHelper;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDFViewer extends CordovaPlugin {
    /**
     * Request code for the permission prompt; onRequestPermissionResult resumes loading only for
     * this code.
     */
    private static final int FILE_CHOOSER = 25;
    /**
     * Request code for the viewer activity, matched in onActivityResult.
     */
    private static int PDF_VIEWER = 2;
    private CallbackContext callbackContext;
    private JSONObject jsonObject;
    private int PERMISSION_DENIED_ERROR = 20;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        // Any other action returns false, so Cordova treats it as unhandled.
        if (action.equals("loadPDFViewer")) {
            this.jsonObject = args.getJSONObject(0);
            if (Utility.getInstance().checkPermission(this)) {
                loadPDFViewer(this.jsonObject, callbackContext);
                return true;
            }
            // Loading resumes in onRequestPermissionResult with the stored jsonObject.
            PermissionHelper.requestPermissions(this, FILE_CHOOSER, Utility.getInstance().getPermissions());
            return true;
        }
        return false;
    }

    /**
     * Builds the viewer intent from the argument object. Every getString or getBoolean key is
     * required, so a missing one throws JSONException, which the catch below only prints, leaving
     * the JavaScript callback unanswered. Without file_path nothing happens at all. requestType
     * defaults to "activity" and dest_Dir to an empty string.
     */
    private void loadPDFViewer(JSONObject data, final CallbackContext callbackContext) {
        try {
            if (data.has("file_path")) {
                final String filePath = data.getString("file_path");
                final Intent intent = new Intent(this.cordova.getActivity(), PDFViewerActivity.class);
                intent.putExtra("filePath", filePath);
                intent.putExtra("activity_name", data.getString("activityName"));
                intent.putExtra("isInRTL", data.getBoolean("isInRTL"));
                intent.putExtra("course_exit_msg", data.getString("leaveCourse_msg"));
                intent.putExtra("cancel_text", data.getString("leaveCourse_no"));
                intent.putExtra("ok_text", data.getString("leaveCourse_yes"));
                intent.putExtra("isScreenshotPreventEnabled", data.getBoolean("isScreenshotPreventEnabled"));
                intent.putExtra("isTablet", data.getBoolean("isTablet"));
                intent.putExtra("requestType", data.optString("requestType", "activity"));
                intent.putExtra("dest_Dir", data.optString("dest_Dir", ""));
                final File file = new File(filePath);
                // The existence check runs on Cordova's thread pool, and the activity launch is
                // posted back to the UI thread.
                this.cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (file.exists()) {
                            PDFViewer.this.cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PDFViewer.this.cordova.startActivityForResult(PDFViewer.this, intent, PDFViewer.PDF_VIEWER);
                                }
                            });
                        } else {
                            callbackContext.error("File is not available");
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            // Only RESULT_OK, which PDFViewerActivity sets in finishActivity, produces a reply
            // carrying isDownloaded.
            if (requestCode == PDF_VIEWER && resultCode == Activity.RESULT_OK && this.callbackContext != null) {
                // The reply looks like {"isDownloaded": true} when the user confirmed a diploma
                // download, and false otherwise.
                JSONObject jo = new JSONObject();
                jo.put("isDownloaded", intent.getBooleanExtra("isDownloaded", false));
                this.callbackContext.success(jo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        for (int r : grantResults) {
            // A single denied permission fails the whole request with code 20.
            if (r == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, this.PERMISSION_DENIED_ERROR));
                return;
            }
        }
        // An empty grantResults array passes the loop above and still resumes loading.
        if (requestCode == FILE_CHOOSER && this.jsonObject != null) {
            loadPDFViewer(this.jsonObject, this.callbackContext);
        }
    }
}
