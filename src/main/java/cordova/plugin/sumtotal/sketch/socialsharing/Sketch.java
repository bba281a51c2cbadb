/*
 * Copies the front end's options into an intent, starts TouchDrawActivity for a result, and keeps
 * the callback so onActivityResult can answer it. This class answers only error and cancel
 * results; any other result code leaves the callback unanswered here.
 */
package cordova.plugin.sumtotal.sketch.socialsharing;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts TouchDrawActivity with the front end's options and answers when it closes.
 */
public class Sketch extends CordovaPlugin {

    /**
     * Request code that marks the drawing screen's result.
     */
    private static final int TOUCH_DRAW = 1;
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!action.equals("open")) {
            return false;
        }
        this.callbackContext = callbackContext;
        JSONObject options = args.getJSONObject(0);
        Intent intent = new Intent(cordova.getActivity(), TouchDrawActivity.class);
        // Missing options fall back to defaults: the background type to the ordinal of COLOUR, the
        // URL to an empty string and the stroke width to 8.
        intent.putExtra(TouchDrawActivity.BACKGROUND_IMAGE_TYPE, options.optInt(TouchDrawActivity.BACKGROUND_IMAGE_TYPE, TouchDrawActivity.BackgroundImageType.COLOUR.ordinal()));
        intent.putExtra(TouchDrawActivity.BACKGROUND_IMAGE_URL, options.optString(TouchDrawActivity.BACKGROUND_IMAGE_URL));
        intent.putExtra(TouchDrawActivity.STROKE_WIDTH, options.optInt(TouchDrawActivity.STROKE_WIDTH, 8));
        intent.putExtra("isInRTL", options.optBoolean("isInRTL"));
        // Texts left out keep the activity's own defaults.
        for (String key : new String[] { "alert_title", "alert_msg", "cancel_text", "ok_text" }) {
            if (options.has(key)) {
                intent.putExtra(key, options.getString(key));
            }
        }
        // Starting the activity through cordova sends its result to this plugin's
        // onActivityResult.
        cordova.startActivityForResult(this, intent, TOUCH_DRAW);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result for another request code, or one that arrives before any open call, is ignored.
        if (requestCode != TOUCH_DRAW || callbackContext == null) {
            return;
        }
        if (resultCode == TouchDrawActivity.RESULT_TOUCHDRAW_ERROR) {
            callbackContext.error(intent.getStringExtra(TouchDrawActivity.DRAWING_RESULT_ERROR));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callbackContext.error("cancelled");
        }
    }
}
