package com.meldatia.app.shopcalc;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class MyAppWidget extends AppWidgetProvider {

	/**
	 * Every widget gets the same request code and intent, so FLAG_UPDATE_CURRENT leaves them all
	 * sharing one PendingIntent that opens MainActivity.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			                          int appWidgetId) {
		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_app_widget);
		
		
		// When user clicks on widget, run the app.
		// Intent to launch app...
		Intent intent = new Intent(context, MainActivity.class);

        // PendingIntent to launch activity if the user interacts with widget...
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                                            intent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.appwidget_layout, pendingIntent);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	                                                            int[] appWidgetIds) {
		// There may be multiple widgets active, so update all of them
		for (int appWidgetId : appWidgetIds) {
			// An empty ID array updates nothing.
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * Nothing is set up when the first widget is added or released when the last is removed.
	 */
	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}
}
