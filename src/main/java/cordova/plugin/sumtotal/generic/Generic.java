/*
 * Takes three actions from the web side and sends each to its own handler. The session popup and
 * the force-update prompt both open AlertActivity. The popup's callback is stored in the shared
 * Utility so that screen can answer it, while the force-update callback stays in this plugin and
 * is answered in onActivityResult. The force-update check reads remote config values and compares
 * the installed version name with the configured current version. Widget data is copied key by key
 * into the app preferences, and then each widget that is placed is asked to refresh.
 */
package cordova.plugin.sumtotal.generic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.samsung.plus.mobile.LearningAssignments.LearningAssignmentsWidgetProvider;
import com.samsung.plus.mobile.ResumeLearning.ResumeLearningWidgetProvider;
import com.samsung.plus.mobile.Utility;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own plugin: the session-extension popup, the force-update check on the remote config
 * that App syncs, and the values the home-screen widgets read.
 */
public class Generic extends CordovaPlugin {

    /**
     * Request code that links the AlertActivity result back to the force-update check.
     */
    private static final int FORCE_UPDATE = 1;
    private CallbackContext forceUpdateCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("showSessionPopup")) {
            // AlertActivity answers this callback: OK on extend, ERROR 1 on cancel, ERROR 2 on timeout.
            Utility.getInstance().setCallbackContext(callbackContext);
            Intent intent = new Intent(cordova.getActivity(), AlertActivity.class);
            intent.putExtra("sessionpopup", 1);
            intent.putExtra("data", args.getJSONObject(0).toString());
            cordova.getActivity().startActivity(intent);
            return true;
        }
        if (action.equals("checkForceUpdate")) {
            checkForceUpdate(args.getJSONObject(0), callbackContext);
            return true;
        }
        if (action.equals("saveWidgetData")) {
            saveWidgetData(args.getJSONObject(0), callbackContext);
            return true;
        }
        // Returning false tells Cordova that the action is unknown.
        return false;
    }

    private void checkForceUpdate(JSONObject texts, CallbackContext callbackContext) throws JSONException {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        Activity activity = cordova.getActivity();
        String installedVersion;
        try {
            // The installed version name, such as 2.3, is the value compared with the remote
            // config's current version.
            installedVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            callbackContext.error(e.getMessage());
            return;
        }
        // The prompt is skipped with a plain success when forcing is off or the installed version
        // is not lower. An installed 2.3 against a current 2.4 goes on to the prompt.
        if (!remoteConfig.getBoolean("force_update_required")
                || !isVersionLower(installedVersion, remoteConfig.getString("force_update_current_version"))) {
            callbackContext.success();
            return;
        }
        forceUpdateCallback = callbackContext;
        Intent intent = new Intent(activity, AlertActivity.class);
        for (String key : new String[] { "t_force_update_msg", "t_upgrade", "t_cancel" }) {
            // getString throws JSONException when a key is absent, so the argument object must
            // hold all three texts.
            intent.putExtra(key, texts.getString(key));
        }
        intent.putExtra("store_url", remoteConfig.getString("force_update_store_url"));
        intent.putExtra("allow_user_legacy", remoteConfig.getBoolean("force_update_allow_user_legacy"));
        // Starting the activity through cordova sends its result to this plugin's
        // onActivityResult.
        cordova.startActivityForResult(this, intent, FORCE_UPDATE);
    }

    /**
     * Compares dotted version numbers part by part; a missing part counts as 0.
     */
    static boolean isVersionLower(String version, String otherVersion) {
        String[] parts = version.split("\\.");
        String[] otherParts = otherVersion.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // Example: 2.10 against 2.9 compares 2 with 2, then 10 with 9, and returns false. 1.2
            // against 1.2.1 pads the shorter version with 0 and returns true. Equal versions
            // return false, and a part that is not a number makes Integer.parseInt throw
            // NumberFormatException.
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (part != otherPart) {
                return part < otherPart;
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only an OK result answers the callback; any other result code leaves it unanswered.
        if (requestCode == FORCE_UPDATE && resultCode == Activity.RESULT_OK && forceUpdateCallback != null) {
            try {
                JSONObject result = new JSONObject();
                // The allow-legacy flag comes from the result intent and defaults to false when
                // absent.
                result.put("force_update_allow_legacy", intent.getBooleanExtra("force_update_allow_legacy", false));
                forceUpdateCallback.success(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores every given string (server and request addresses, token, langCode, t_ texts) and
     * refreshes the widgets that are placed.
     */
    private void saveWidgetData(JSONObject values, CallbackContext callbackContext) throws JSONException {
        Context context = cordova.getActivity().getApplicationContext();
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each key is saved as a string in the shared preferences and overwrites any earlier
            // value under the same key.
            Utility.getInstance().saveStringInPreference(context, key, values.getString(key));
        }
        // The enabled flags come from preferences; a widget whose flag was never saved as true
        // gets no refresh.
        if (Utility.getInstance().getBooleanFromPreference(context, "isResumeLearningWidgetEnabled")) {
            ResumeLearningWidgetProvider.sendRefreshBroadcast(context);
        }
        if (Utility.getInstance().getBooleanFromPreference(context, "isLearningAssignmentsWidgetEnabled")) {
            LearningAssignmentsWidgetProvider.sendRefreshBroadcast(context);
        }
        callbackContext.success();
    }
}
