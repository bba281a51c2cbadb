/*
 * Home-screen widget provider for learning assignments. onUpdate builds the layout and wires three
 * taps: the header to a deep link into the app's assignments page, the logo to MainActivity, and
 * the refresh icon to a broadcast back to this provider. It then hands data loading to Utility
 * with type 2. A refresh broadcast is recognized by its isToRefreshWidget extra and redraws every
 * instance in a progress state before reloading. Enabling and disabling record in preferences
 * whether any instance exists.
 */
package com.samsung.plus.mobile.LearningAssignments;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.samsung.plus.mobile.MainActivity;
import com.samsung.plus.mobile.R;
import com.samsung.plus.mobile.Utility;

public class LearningAssignmentsWidgetProvider extends AppWidgetProvider {
	
	public static final String EXTRA_LABEL= "TASK_TEXT";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.learning_assignment_widget);
		
		// Both activity PendingIntents use request code 0 but stay distinct: one has an action and
		// data URI, the other an explicit component.
		view.setOnClickPendingIntent(R.id.resume_learning_widget_header, PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("sumtotalmobileapp://?isFromNativeWidgets=true&pagenavigation=true&pagetonavigate=learningassignments")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        view.setOnClickPendingIntent(R.id.widget_logo_icon, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        view.setOnClickPendingIntent(R.id.widget_refresh_icon, getPendingSelfIntent(context));
        ComponentName thisAppWidget = new ComponentName(context, LearningAssignmentsWidgetProvider.class);
        // 2 identifies the learning assignments widget
        Utility.getInstance().GetData(context,view, appWidgetManager, appWidgetIds, 2,thisAppWidget);
	}
	
	/**
	 * Explicit broadcast to this class carrying the refresh extra, so a tap lands in onReceive's
	 * refresh branch.
	 */
	protected PendingIntent getPendingSelfIntent(Context context) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra("isToRefreshWidget", true);
        
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
	
	/**
	 * Sends the same refresh broadcast as the refresh icon, from any context.
	 */
	public static void sendRefreshBroadcast(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, LearningAssignmentsWidgetProvider.class));
        intent.putExtra("isToRefreshWidget", true);
        context.sendBroadcast(intent);
    }
	
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();        
        // The system's own update broadcasts lack isToRefreshWidget and go straight to super,
        // which calls onUpdate with the ids they carry.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) && intent.getBooleanExtra("isToRefreshWidget", false)) {
        	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);      
            ComponentName thisAppWidget = new ComponentName(context, LearningAssignmentsWidgetProvider.class);
            // A fresh RemoteViews starts from the layout defaults, and updateAppWidget replaces
            // the whole view. The stored header text is therefore set again so it does not revert.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.learning_assignment_widget);
            
            String previousStoredHeader = Utility.getInstance().getStringFromPreference(context, "t_my_learning_assignments");
            if(Utility.getInstance().isStringNotEmpty(previousStoredHeader)) {
				remoteViews.setTextViewText(R.id.resume_learning_widget_header, previousStoredHeader);
			}
            
            Utility.getInstance().showProgressBar(remoteViews);
            // Refreshes every instance of this widget, not only the tapped one.
            int[] appWidgetIds =  appWidgetManager.getAppWidgetIds(thisAppWidget);
            
            // show the progress state before the data is reloaded
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
            Utility.getInstance().GetData(context, remoteViews, appWidgetManager, appWidgetIds, 2, thisAppWidget);
        }
        // Also runs for refresh broadcasts; these carry no widget ids, so super does not call
        // onUpdate again.
        super.onReceive(context, intent);
    }
	
	@Override
	public void onEnabled(Context context) {
		// onEnabled runs when the first instance is placed, and onDisabled when the last one is
		// removed.
		Utility.getInstance().saveBooleanInPreference(context, "isLearningAssignmentsWidgetEnabled", true);
	}
	
	@Override
	public void onDisabled(Context context) {
		Utility.getInstance().saveBooleanInPreference(context, "isLearningAssignmentsWidgetEnabled", false);
	}
}
