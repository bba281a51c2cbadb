/*
 * A Cordova plugin that opens a local file in `AppActivity` and reports back to JavaScript.
 * `execute` saves the callback and the first argument object in fields, then either loads at once
 * or asks for the permissions from `Utility`. After a permission grant,
 * `onRequestPermissionResult` replays the saved object. `loadPPTViewer` checks the file on a pool
 * thread, then starts the activity on the UI thread. `onActivityResult` sends success for
 * `RESULT_OK`.
 */
package cordova.plugin.pptviewer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.samsung.plus.mobile.Utility;

import cordova.plugin.pptviewer.office.officereader.AppActivity;
import cordova.plugin.sumtotal.sketch.socialsharing.PermissionHelper;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPTViewer extends CordovaPlugin {

    /**
     * Request code for the permission request; `onRequestPermissionResult` matches it to resume
     * loading.
     */
    private static final int FILE_CHOOSER = 24;
    /**
     * Request code for the viewer activity; `onActivityResult` reacts only to this value.
     */
    private static int PPT_VIEWER = 0x01;
    /**
     * Holds the callback from the latest `execute` call, so each later permission or activity
     * result goes to that callback.
     */
    private CallbackContext callbackContext;
    /**
     * Saved options that are replayed after permissions are granted.
     */
    private JSONObject jsonObject;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before any branch because the permission and activity results arrive later
        // through other methods that read this field.
        this.callbackContext = callbackContext;
        if (action.equals("loadPPTViewer")){
            jsonObject = args.getJSONObject(0);
            // Returns true in both branches; when permissions are requested, the real result comes
            // later from `onRequestPermissionResult`.
            if(Utility.getInstance().checkPermission(this)) {
                loadPPTViewer(jsonObject, callbackContext);
            }else {
                PermissionHelper.requestPermissions(this, FILE_CHOOSER, Utility.getInstance().getPermissions());
            }
            return true;
        }
        return false;
    }

    private void loadPPTViewer(JSONObject jsonObject, CallbackContext callbackContext){
        try{
            // Without `file_path` nothing is sent to the callback. Every other key is read with
            // `getString` or `getBoolean`, so a missing key throws `JSONException`. That exception
            // is printed below and no result is sent.
            if(jsonObject.has("file_path")){
                String filePath = jsonObject.getString("file_path");
                String activityName = jsonObject.getString("activityName");
                String colorCode = jsonObject.getString("color");
                String alertTitle = jsonObject.getString("alert_title");
                String alertMsg = jsonObject.getString("alert_msg");
                String okText = jsonObject.getString("ok_text");
                String leaveCourseMsg = jsonObject.getString("leaveCourse_msg");
                String leaveCourseYes = jsonObject.getString("leaveCourse_yes");
                String leaveCourseNo = jsonObject.getString("leaveCourse_no");
                boolean isScreenshotPreventEnabled = jsonObject.getBoolean("isScreenshotPreventEnabled");
                File file = new File(filePath);
                // The existence check runs on the plugin thread pool. The locals captured here are
                // effectively final, which the anonymous class requires.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (file.exists()) {
                            final Intent intent = new Intent(cordova.getActivity(), AppActivity.class);
                            intent.putExtra("filePath", filePath);
                            intent.putExtra("activity_name", activityName);
                            intent.putExtra("color_code", colorCode);
                            intent.putExtra("alert_title", alertTitle);
                            intent.putExtra("alert_msg", alertMsg);
                            intent.putExtra("ok_text", okText);
                            intent.putExtra("leaveCourse_msg", leaveCourseMsg);
                            intent.putExtra("leaveCourse_yes", leaveCourseYes);
                            intent.putExtra("leaveCourse_no", leaveCourseNo);
                            intent.putExtra("isScreenshotPreventEnabled", isScreenshotPreventEnabled);
                            // Starting the activity is posted back to the UI thread, since this
                            // code runs on a pool thread.
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cordova.startActivityForResult(PPTViewer.this, intent, PPT_VIEWER);
                                }
                            });
                        } else {
                            // Sent from the pool thread; no activity is started.
                            callbackContext.error("File is not available");
                        }
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            if (requestCode == PPT_VIEWER){
                // Any other result code, such as a cancel, sends no callback result.
                if (resultCode == Activity.RESULT_OK){
                    if (this.callbackContext != null){
                        this.callbackContext.success();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Numeric payload of the error result sent when a permission is denied.
     */
    private int PERMISSION_DENIED_ERROR = 20;

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // A single denied entry fails the whole request and skips loading. For example, results
        // {granted, denied} send error 20.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                return;
            }
        }
        switch(requestCode) {
            case FILE_CHOOSER:
                // Loading resumes only if `execute` saved options earlier.
                if (jsonObject != null){
                    loadPPTViewer(jsonObject, this.callbackContext);
                }
                break;
        }
    }
}
