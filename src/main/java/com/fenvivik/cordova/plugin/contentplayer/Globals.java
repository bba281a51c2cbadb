/*
 * Process-wide holder for state shared between the plugin and the player activity: the latest open
 * callback, the running activity, a map, localized strings and the course root path. Each static
 * getter and setter works on one lazily created instance, and values stay until they are
 * overwritten. It also offers a helper that sets or clears screenshot blocking on an activity's
 * window.
 */
package com.fenvivik.cordova.plugin.contentplayer;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class Globals {
	/**
	 * Created on first access by singleton().
	 */
	private static Globals globals;
	
	protected Globals() {	
	}
	
	private static Globals singleton(){
		if(globals == null)	{
			globals = new Globals();
		}
		
		return globals;
	}
	
	private CallbackContext callbackContext;
	public static CallbackContext getCallbackContext() {
		return singleton().callbackContext;
	}
	public static void setCallbackContext(CallbackContext callbackContext) {
		singleton().callbackContext = callbackContext;
	}
	
	private CourseLaunchActivity courseLaunchActivity;
	public static CourseLaunchActivity getCourseLaunchActivity() {
		return singleton().courseLaunchActivity;
	}	
	public static void setCourseLaunchActivity(CourseLaunchActivity launchActivity) {
		singleton().courseLaunchActivity = launchActivity;
	}
	
	private HashMap<String, Boolean> isCSSOrFontRequestMap;
	public static HashMap getIsCSSOrFontRequestMap() {
		return singleton().isCSSOrFontRequestMap;
	}
	public static void setIsCSSOrFontRequestMap(HashMap isCSSOrFontRequestMap) {
		singleton().isCSSOrFontRequestMap = isCSSOrFontRequestMap;
	}
	
	private JSONObject localizedStrings;
	/**
	 * Resets to an empty object first, so invalid JSON leaves an empty dictionary instead of the
	 * previous one; the failure is only logged.
	 */
	public static void loadLocalizedStrings(String json) {
		singleton().localizedStrings = new JSONObject();
		JSONObject dictionary;
		
		try {
			dictionary = new JSONObject(json);	
			singleton().localizedStrings = dictionary;
		} catch (JSONException e) {
			Log.e("Globals", "Error creating dictionary from localizedStrings. " + e.toString());
		}		
	}
	/**
	 * Null until loadLocalizedStrings has run once.
	 */
	public static JSONObject getLocalizedStrings() {
		return singleton().localizedStrings;
	}
	
	private String courseRootPath;
	public static String getCourseRootPath() {
		return singleton().courseRootPath;
	}
	public static void setCourseRootPath(String courseRootPath) {
		singleton().courseRootPath = courseRootPath;
	}

	// Prevent screenshot related changes
	public static void preventScreenshot(final Activity activity, final boolean isScreenshotPreventEnabled){
		// Window flags are changed on the UI thread. Any exception there is swallowed, which
		// leaves the flag as it was.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// This will set if its secured content
					if (isScreenshotPreventEnabled) {
						// FLAG_SECURE blocks screenshots and screen recording of this window.
						activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
					} else {
						activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
					}
				}catch(Exception ex){

				}
			}
		});
	}
}
