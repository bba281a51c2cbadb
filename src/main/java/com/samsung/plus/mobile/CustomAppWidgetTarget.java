/*
 * Glide target that loads a bitmap into one view of a home-screen widget's RemoteViews. When
 * loading fails it shows a default drawable and pushes the views to the given widget ids. Its own
 * copies of the manager, views, view id and ids are used only on that failure path.
 */
package com.samsung.plus.mobile;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import com.bumptech.glide.request.target.AppWidgetTarget;

public class CustomAppWidgetTarget extends AppWidgetTarget {

    private AppWidgetManager appWidgetManager;
    private RemoteViews remoteViews;
    private int viewId = 0;
    private int[] widgetIds;
    public CustomAppWidgetTarget(Context context, int viewId, RemoteViews remoteViews,
                                 ComponentName comp, AppWidgetManager appWidgetManager, int[] widgetIds) {
        super(context, viewId, remoteViews, comp);
        this.appWidgetManager = appWidgetManager;
        this.remoteViews = remoteViews;
        this.viewId = viewId;
        this.widgetIds = widgetIds;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        // The fallback image goes into the same view id, so a failed load never leaves the slot
        // without an image.
        remoteViews.setImageViewResource(viewId, R.drawable.default_rep_large);
        appWidgetManager.updateAppWidget(widgetIds, remoteViews);
    }
}
