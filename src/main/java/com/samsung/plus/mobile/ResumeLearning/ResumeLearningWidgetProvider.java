/*
 * Home-screen widget provider for resume learning, built like the learning assignments provider
 * but with its own layout, deep-link page, header preference key and data type 1. Taps on the
 * header, logo and refresh icon open the app's resume page, open MainActivity or trigger a refresh
 * broadcast. A refresh redraws all instances with a progress bar, then Utility reloads their data.
 */
package com.samsung.plus.mobile.ResumeLearning;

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

public class ResumeLearningWidgetProvider extends AppWidgetProvider {
	
	public static final String EXTRA_LABEL= "TASK_TEXT";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.resume_learning_widget);
		// Header and logo intents share request code 0 but differ in action, data and component,
		// so neither PendingIntent overwrites the other.
		view.setOnClickPendingIntent(R.id.resume_learning_widget_header, PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("sumtotalmobileapp://?isFromNativeWidgets=true&pagenavigation=true&pagetonavigate=resumelearning")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        view.setOnClickPendingIntent(R.id.widget_logo_icon, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        view.setOnClickPendingIntent(R.id.widget_refresh_icon, getPendingSelfIntent(context));
        ComponentName thisAppWidget = new ComponentName(context, ResumeLearningWidgetProvider.class);
        // 1 identifies the resume learning widget
        Utility.getInstance().GetData(context, view, appWidgetManager, appWidgetIds, 1,thisAppWidget);
	}
	
	/**
	 * Explicit refresh broadcast to this class, which onReceive handles.
	 */
	protected PendingIntent getPendingSelfIntent(Context context) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra("isToRefreshWidget", true);
        
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
	
	public static void sendRefreshBroadcast(Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(new ComponentName(context, ResumeLearningWidgetProvider.class));
        intent.putExtra("isToRefreshWidget", true);
        context.sendBroadcast(intent);
    }
	
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();        
        // Only broadcasts with isToRefreshWidget take this branch; system updates reach onUpdate
        // through super.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) && intent.getBooleanExtra("isToRefreshWidget", false)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);      
            ComponentName thisAppWidget = new ComponentName(context, ResumeLearningWidgetProvider.class);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.resume_learning_widget);
            
            // Reapplies the saved header, because the new RemoteViews would otherwise show the
            // layout's default text.
            String previousStoredHeader = Utility.getInstance().getStringFromPreference(context, "t_resume_learning");
			if(Utility.getInstance().isStringNotEmpty(previousStoredHeader)) {
				remoteViews.setTextViewText(R.id.resume_learning_widget_header, previousStoredHeader);
			}
            
            Utility.getInstance().showProgressBar(remoteViews);
            // Covers every placed instance of this widget.
            int[] appWidgetIds =  appWidgetManager.getAppWidgetIds(thisAppWidget);
            
            // show the progress state before the data is reloaded
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

            Utility.getInstance().GetData(context,remoteViews, appWidgetManager, appWidgetIds, 1,thisAppWidget);
        }
        // Refresh broadcasts carry no widget ids, so super does not run onUpdate for them.
        super.onReceive(context, intent);
    }
	
	@Override
	public void onEnabled(Context context) {
		// The flag is set when the first instance is placed and cleared when the last one is
		// removed.
		Utility.getInstance().saveBooleanInPreference(context, "isResumeLearningWidgetEnabled", true);
	}
	
	@Override
	public void onDisabled(Context context) {
		Utility.getInstance().saveBooleanInPreference(context, "isResumeLearningWidgetEnabled", false);
	}
}
