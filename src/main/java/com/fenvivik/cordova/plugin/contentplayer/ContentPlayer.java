/*
 * Cordova plugin entry point that turns JavaScript actions into calls on the native course player.
 * execute matches the action name and either starts CourseLaunchActivity with the call's arguments
 * as intent extras, or forwards the call to the running activity held in Globals. An open call
 * stores its callback in Globals before launching, so the callback can be reached later. Every
 * other player action needs Globals to already hold an activity, set through
 * setCourseLaunchActivity.
 */
package com.fenvivik.cordova.plugin.contentplayer;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ContentPlayer extends CordovaPlugin
{
    /**
     * Callback of the latest open call, replaced on each openWithHTML or openDocument.
     */
    private CallbackContext callbackContext;

    /**
     * Each action is tested by its own if, and the names are distinct, so at most one branch runs.
     * The method returns true whatever the action is. A JSONException from a missing required
     * argument propagates to Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
    {

        // Both open actions take the same path: keep the callback here and in Globals, then launch
        // the player.
        if (action.equals("openWithHTML"))
        {
            this.callbackContext = callbackContext;
            Globals.setCallbackContext(callbackContext);
            this.openBrowser(data);
        }

        if (action.equals("openDocument"))
        {
            this.callbackContext = callbackContext;
            Globals.setCallbackContext(callbackContext);
            this.openBrowser(data);
        }

        if (action.equals("redirectWithHTML"))
            this.redirectWithHTML(data);

        if (action.equals("close"))
            this.closeBrowser();

        if (action.equals("loadBlank"))
            this.loadBlank();

        if (action.equals("loadLocalizedStrings"))
            this.loadLocalizedStrings(data);

        if (action.equals("handleError"))
            this.handleError(data);

        if (action.equals("setCourseRootPath"))
            this.setCourseRootPath(data);

        // This action and promptYouTubeResume hand their own callback to the activity, not the one
        // stored at open time.
        if (action.equals("getYouTubeTime"))
            this.getYouTubeTime(callbackContext);

        if (action.equals("seekYouTubeTime"))
            this.seekYouTubeTime(data);

        if (action.equals("promptYouTubeResume"))
            this.promptYouTubeResume(callbackContext);

        if (action.equals("promptYouTubeComplete"))
            this.promptYouTubeComplete();

        return true;
    }
    /**
     * Reads a positional argument array. Indices 0 (url), 2 (token), 3 and 4 (forward and back
     * flags) and 6 (authoring tool) are required and throw JSONException if absent or unreadable.
     * Every other index falls back to a default when reading it fails.
     */
    private void openBrowser(JSONArray arguments) throws JSONException
    {
        Intent intent = new Intent(this.cordova.getActivity(), CourseLaunchActivity.class);

        String url = arguments.getString(0);

        // A missing playerHTML becomes an empty string instead of failing the launch.
        String playerHTML = "";
        try {
            playerHTML = arguments.getString(1);
        } catch (JSONException e) {
        }
        String esbToken = arguments.getString(2);
        int enableForward = arguments.getInt(3);
        int enableBack = arguments.getInt(4);
        String activityId = "";
        try {
            activityId = arguments.getString(5);
        } catch (JSONException e) {
        }
        String authoringTool = arguments.getString(6);

        Log.d("CourseLaunchActivity", "authoring tool: " + authoringTool);
        // Defaults to true when index 7 is absent or cannot be read as a boolean.
        boolean isCookieSupported = true;
        try {
            isCookieSupported = arguments.getBoolean(7);
        } catch (JSONException e) {
        }
        String langCode = "";
        try {
            langCode = arguments.getString(8);
        } catch (JSONException e) {
        }
        boolean isScreenshotPreventEnabled = false;
        try {
            // Index 9 is not read; screenshot prevention comes from index 10.
            isScreenshotPreventEnabled = arguments.getBoolean(10);
        } catch (JSONException e) {
        }
        boolean isScromCourse = false;
        try {
            isScromCourse = arguments.getBoolean(11);
        } catch (JSONException e) {
        }
        // Like cookie support, defaults to true when index 12 is missing.
        boolean isExternalScormSupported = true;

        try {
            isExternalScormSupported = arguments.getBoolean(12);
        } catch (JSONException e) {
        }

        boolean isVideoCourse = false;
        // Both the length check and the catch guard index 13. For example, an array of 13 elements
        // (indices 0 to 12) leaves isVideoCourse false.
        if (arguments.length() >= 14) {
            try {
                isVideoCourse = arguments.getBoolean(13);
            } catch (JSONException e) {}
        }

        // The options object is passed on as its JSON text. When index 14 is missing or is not an
        // object, no options extra is set at all, so it is absent rather than empty.
        if (arguments.length() >= 15) {
            try {
                String optionsString = arguments.getJSONObject(14).toString();
                intent.putExtra("options", optionsString);
            } catch (JSONException e) {}
        }


        intent.putExtra("url", url);
        intent.putExtra("playerHTML", playerHTML);
        intent.putExtra("esbToken", esbToken);
        intent.putExtra("enableForward", enableForward);
        intent.putExtra("enableBack", enableBack);
        // Download to device is always passed as 1; no argument controls it.
        int allowDownloadToDevice = 1;
        intent.putExtra("allowDownloadToDevice", allowDownloadToDevice);
        intent.putExtra("isCookieSupported", isCookieSupported);
        intent.putExtra("activityId", activityId);
        intent.putExtra("authoringTool", authoringTool);
        intent.putExtra("langCode", langCode);
        intent.putExtra("isScreenshotPreventEnabled", isScreenshotPreventEnabled);
        intent.putExtra("isScromCourse", isScromCourse);
        intent.putExtra("IsExternalScormSupported", isExternalScormSupported);
        intent.putExtra("isVideoCourse", isVideoCourse);
        // Keeps the player activity out of the recent-tasks list.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        this.cordova.getActivity().startActivity(intent);
    }

    /**
     * Reuses the open player. All four arguments are required, and the new values are written into
     * the activity's fields before redirect() is called.
     */
    private void redirectWithHTML(JSONArray arguments) throws JSONException
    {
        String url = arguments.getString(0);
        String playerHTML = arguments.getString(1);
        int enableForward = arguments.getInt(2);
        int enableBack = arguments.getInt(3);

        Globals.getCourseLaunchActivity().url = url;
        Globals.getCourseLaunchActivity().playerHTML = playerHTML;
        Globals.getCourseLaunchActivity().enableBack = enableBack;
        Globals.getCourseLaunchActivity().enableForward = enableForward;

        Globals.getCourseLaunchActivity().redirect();
    }

    public void loadBlank()
    {
        Globals.getCourseLaunchActivity().loadBlank();
    }

    /**
     * Index 0 must be JSON text; Globals keeps an empty object if it does not parse.
     */
    public void loadLocalizedStrings(JSONArray arguments) throws JSONException
    {
        String json = arguments.getString(0);
        Globals.loadLocalizedStrings(json);
    }

    public void handleError(JSONArray arguments) throws JSONException
    {
        String error = arguments.getString(0);
        Globals.getCourseLaunchActivity().handleError(error);
    }

    public void setCourseRootPath(JSONArray arguments) throws JSONException
    {
        String courseRootPath = arguments.getString(0);
        Globals.setCourseRootPath(courseRootPath);
    }

    public void getYouTubeTime(CallbackContext callbackContext)
    {
        Globals.getCourseLaunchActivity().getYouTubeTime(callbackContext);
    }

    public void seekYouTubeTime(JSONArray arguments) throws JSONException
    {
        String time = arguments.getString(0);
        Globals.getCourseLaunchActivity().seekYouTubeTime(time);
    }

    public void promptYouTubeResume(CallbackContext callbackContext)
    {
        Globals.getCourseLaunchActivity().promptYouTubeResume(callbackContext);
    }

    public void promptYouTubeComplete()
    {
        Globals.getCourseLaunchActivity().promptYouTubeComplete();
    }

    /**
     * Reached through the close action; asks the running player to close itself.
     */
    public void closeBrowser()
    {
        Globals.getCourseLaunchActivity().nativeClose();
    }
}
