/*
 * Cordova plugin that receives an action name and a positional JSON argument array from the web
 * layer. The two open actions copy the arguments into Intent extras and start
 * CourseLaunchActivity. Every other action passes its arguments to the activity instance returned
 * by Globals.getCourseLaunchActivity(), or to static Globals state, so those calls act on whatever
 * activity Globals currently holds. The open actions also store their callback in Globals, where
 * code outside this class can reach it.
 */
package com.fenvivik.plugin.ContentPlayer;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ContentPlayer extends CordovaPlugin {

	/**
	 * Set by the two open actions from their latest call but not read anywhere in this class.
	 */
	private CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext)	throws JSONException {

		if (action.equals("openWithHTML")) {
			// Both open actions also register the callback globally, so code outside this plugin
			// can report back through it.
			this.callbackContext = callbackContext;
			Globals.setCallbackContext(callbackContext);
			this.openBrowser(data);
		}

		if (action.equals("openDocument")) {
			this.callbackContext = callbackContext;
			Globals.setCallbackContext(callbackContext);
			this.openBrowser(data);
		}

		if (action.equals("redirectWithHTML")) {
			this.redirectWithHTML(data);

		}
		if (action.equals("close")) {
			this.closeBrowser();
		}
		if (action.equals("loadBlank")) {
			this.loadBlank();
		}
		if (action.equals("loadLocalizedStrings")) {
			this.loadLocalizedStrings(data);
		}
		if (action.equals("handleError")) {
			this.handleError(data);
		}
		if (action.equals("setCourseRootPath")) {
			this.setCourseRootPath(data);
		}

		if (action.equals("getYouTubeTime")) {
			// The activity gets this call's own callback to answer on, rather than the one stored
			// by an open action.
			this.getYouTubeTime(callbackContext);
		}
		if (action.equals("seekYouTubeTime")) {
			this.seekYouTubeTime(data);
		}
		if (action.equals("promptYouTubeResume")) {
			this.promptYouTubeResume(callbackContext);
		}
		if (action.equals("promptYouTubeComplete")) {
			this.promptYouTubeComplete();
		}

		return true;
	}

	// ---OPEN BROWSER--------------------------------------------------------------
	private void openBrowser(JSONArray data) throws JSONException {
		
		// Indices 0, 2, 3, 4 and 6 are required, so a missing or mistyped value throws before
		// startActivity. The other indices read here fall back to defaults. Index 9 is never read.
		Intent intent = new Intent(this.cordova.getActivity(),
				CourseLaunchActivity.class);

		String url = data.getString(0);
		String playerHTML = "";
		// Index 1 is optional, so a missing player HTML becomes an empty string.
		try {
			playerHTML = data.getString(1);
		} catch (JSONException e) {
			playerHTML = "";
		}
		String esbToken = data.getString(2);
		int enableForward = data.getInt(3);
		int enableBack = data.getInt(4);

		String activityId = "";
		try {
			activityId = data.getString(5);
		} catch (JSONException e) {
			activityId = "";
		}

		String authoringTool = data.getString(6);
		Log.d("CourseLaunchActivity", "authoring tool: " + authoringTool);

		// Cookies count as supported unless index 7 holds a boolean false.
		boolean isCookieSupported = true;
		try {
			isCookieSupported = data.getBoolean(7);
		} catch (JSONException e) {
			isCookieSupported = true;
		}
		String langCode = "";
		try {
			langCode = data.getString(8);
		} catch (JSONException e) {
			langCode = "";
		}
		boolean isScreenshotPreventEnabled = false;
		try {
			isScreenshotPreventEnabled = data.getBoolean(10);
		} catch (JSONException e) {
			isScreenshotPreventEnabled = false;
		}
		boolean isScromCourse = false;
		try {
			isScromCourse = data.getBoolean(11);
		} catch (JSONException e) {
			isScromCourse = false;
		}
		boolean IsExternalScormSupported = true;
		try {
			IsExternalScormSupported = data.getBoolean(12);
		} catch (JSONException e) {
			IsExternalScormSupported = true;
		}

		boolean isVideoCourse = false;
		// With only 13 elements, index 13 is absent, so the flag stays false without relying on
		// the catch.
		if (data.length() >= 14) {
			try {
				isVideoCourse = data.getBoolean(13);
			} catch (JSONException e) {
				isVideoCourse = false;
			}
		}

		intent.putExtra("url", url);
		intent.putExtra("playerHTML", playerHTML);
		intent.putExtra("esbToken", esbToken);
		intent.putExtra("enableForward", enableForward);
		intent.putExtra("enableBack", enableBack);
		// Always 1, whatever the arguments say.
		intent.putExtra("allowDownloadToDevice", 1);
		intent.putExtra("isCookieSupported", isCookieSupported);
		intent.putExtra("activityId", activityId);
		intent.putExtra("authoringTool", authoringTool);
		intent.putExtra("langCode", langCode);
		intent.putExtra("isScreenshotPreventEnabled",
				isScreenshotPreventEnabled);
		intent.putExtra("isScromCourse", isScromCourse);
		intent.putExtra("IsExternalScormSupported", IsExternalScormSupported);
		intent.putExtra("isVideoCourse", isVideoCourse);
		// Keeps the launched course screen out of the recent-apps list.
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		this.cordova.getActivity().startActivity(intent);
	}
	
	// --Redirect to new url with HTML
	// -------------------------------------------------------
	private void redirectWithHTML(JSONArray data) throws JSONException {

		// The order differs from openBrowser here: enableForward is at index 2 and enableBack at
		// index 3. All four fields are assigned before redirect() so that it sees the new values.
		String url = data.getString(0);
		String playerHTML = data.getString(1);
		int enableForward = data.getInt(2);
		int enableBack = data.getInt(3);
		Globals.getCourseLaunchActivity().url = url;
		Globals.getCourseLaunchActivity().playerHTML = playerHTML;
		Globals.getCourseLaunchActivity().enableBack = enableBack;
		Globals.getCourseLaunchActivity().enableForward = enableForward;
		Globals.getCourseLaunchActivity().redirect();

	}

	// ---Load Blank
	// -------------------------------------------------------------------------------
	public void loadBlank() {

		Globals.getCourseLaunchActivity().loadBlank();

	}

	// ---Load Localized Strings
	// -------------------------------------------------------------------------------
	public void loadLocalizedStrings(JSONArray data) throws JSONException {

		String localizedStrings = data.getString(0);
		// Index 0 is passed through unparsed as one string.
		Globals.loadLocalizedStrings(localizedStrings);
	}

	// ---Handle Error
	// -------------------------------------------------------------------------------
	public void handleError(JSONArray data) throws JSONException {

		String error = data.getString(0);
		Globals.getCourseLaunchActivity().handleError(error);
	}

	// ---Handle Course Root Path
	// -------------------------------------------------------------------------------
	public void setCourseRootPath(JSONArray data) throws JSONException {

		String courseRootPath = data.getString(0);
		// Stored in static Globals state, so it applies to later uses and not only to the current
		// activity.
		Globals.setCourseRootPath(courseRootPath);
	}

	// get Youtube Time
	public void getYouTubeTime(CallbackContext callbackContext) {

		Globals.getCourseLaunchActivity().getYouTubeTime(callbackContext);
	}

	// seek Youtube Time
	public void seekYouTubeTime(JSONArray data) throws JSONException {

		String time = data.getString(0);
		Globals.getCourseLaunchActivity().seekYouTubeTime(time);
	}

	// promptYouTubeResume
	public void promptYouTubeResume(CallbackContext callbackContext) {

		Globals.getCourseLaunchActivity().promptYouTubeResume(callbackContext);
	}

	public void promptYouTubeComplete() {

		Globals.getCourseLaunchActivity().promptYouTubeComplete();
	}

	// -CLOSE BROWWER-------------------------------------------------------------------------------
	public void closeBrowser() {

		// Closing is delegated to the activity's own nativeClose routine.
		Globals.getCourseLaunchActivity().nativeClose();
	}

}
