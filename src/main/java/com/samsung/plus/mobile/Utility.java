/*
 * Keeps one shared Utility whose helpers serve both the widget providers and the plugins. Every
 * preference helper goes through one private store opened under Constants.USER_PREFERENCES, so a
 * value the plugin side saves (server address, token, texts) is the value the widget requests read
 * later. The view helpers switch three sections of a widget's RemoteViews so that one of them
 * shows. GetData reads the header text, request address and token from that store and hands them
 * to GetDataFromServerAsync. The callback context waits here between the call that opens the
 * session popup and the screen that answers it.
 */
package com.samsung.plus.mobile;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import cordova.plugin.sumtotal.sketch.socialsharing.PermissionHelper;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;

/**
 * Shared helpers: the app's preferences, the widgets' views and data requests, the storage
 * permissions, and the callback the session popup answers.
 */
public class Utility {

    /**
     * Created on the first getInstance call; because the getter is synchronized, two threads
     * cannot each create an instance.
     */
    private static Utility utility;
    private static final String[] PERMISSIONS = { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };
    /**
     * Only one pending callback is held, so a second setCallbackContext replaces the first.
     */
    private CallbackContext callbackContext;

    public static synchronized Utility getInstance() {
        if (utility == null) {
            utility = new Utility();
        }
        return utility;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Constants.USER_PREFERENCES, Context.MODE_PRIVATE);
    }

    public String getStringFromPreference(Context context, String key) {
        // Null when the key was never saved; isStringNotEmpty treats null the same as an empty
        // value.
        return getPreferences(context).getString(key, null);
    }

    public void saveStringInPreference(Context context, String key, String value) {
        // apply writes to disk in the background, so the call returns before the write finishes,
        // but later reads in this process already see the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public boolean getBooleanFromPreference(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public void saveBooleanInPreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public boolean isStringNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public void showProgressBar(RemoteViews remoteViews) {
        // Leaves only the progress section visible; showWidgetMessage does the same for the
        // message section.
        remoteViews.setViewVisibility(R.id.widget_progress_display_section, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_content_section, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_message, View.GONE);
    }

    public void showWidgetMessage(RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.widget_message, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_content_section, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_progress_display_section, View.GONE);
    }

    /**
     * The message shows the text stored under key (the app's localized text), else defaultText.
     */
    public void setTxtForRemoteView(RemoteViews remoteViews, Context context, String defaultText, String key) {
        String storedText = getStringFromPreference(context, key);
        remoteViews.setTextViewText(R.id.widget_message, isStringNotEmpty(storedText) ? storedText : defaultText);
    }

    /**
     * Resolves an activity's media path on the stored server address; a full address stays as it is.
     */
    public String getImagePath(String mediaPath, Context context) {
        try {
            return new URL(new URL(getStringFromPreference(context, "serverUrl")), mediaPath).toString();
        } catch (MalformedURLException e) {
            return mediaPath;
        }
    }

    /**
     * Requests the activities of a widget: mode 1 resume learning, mode 2 learning assignments.
     */
    public void GetData(Context context, RemoteViews remoteViews, AppWidgetManager appWidgetManager, int[] appWidgetIds, int mode, ComponentName componentName) {
        // Any mode other than 1 counts as learning assignments, for the header key and also for
        // the request address.
        String header = getStringFromPreference(context, mode == 1 ? "t_resume_learning" : "t_my_learning_assignments");
        // With no stored header, the layout's own header text stays.
        if (isStringNotEmpty(header)) {
            remoteViews.setTextViewText(R.id.resume_learning_widget_header, header);
        }
        String requestUrl = getStringFromPreference(context, mode == 1 ? "resumeLearningUrl" : "learningAssignmentsUrl");
        // The request runs on GetDataFromServerAsync, with the request address and the stored
        // token as its two parameters. The views, widget ids, component and mode go with it so
        // that the answer can update the right widgets.
        new GetDataFromServerAsync(context, remoteViews, appWidgetManager, appWidgetIds, componentName, mode)
                .execute(requestUrl, getStringFromPreference(context, "token"));
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public String[] getPermissions() {
        return PERMISSIONS;
    }

    public boolean checkPermission(CordovaPlugin plugin) {
        // Every entry in PERMISSIONS must be granted; the first missing one ends the check with
        // false.
        for (String permission : PERMISSIONS) {
            if (!PermissionHelper.hasPermission(plugin, permission)) {
                return false;
            }
        }
        return true;
    }
}
