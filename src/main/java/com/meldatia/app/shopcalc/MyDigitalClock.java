/*
 * Shows the current hour and minute in a TextView and advances it once a minute from the system
 * time-tick broadcast. updateTime reads the 12/24-hour choice from the shared preferences and
 * builds the formatter that the tick handler reuses, so a changed choice shows only after
 * updateTime runs again. The receiver is registered when the view is attached to a window and
 * unregistered when it is detached.
 */
package com.meldatia.app.shopcalc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyDigitalClock extends TextView {

	private TextView clockView = this;	// display text clock
	private SimpleDateFormat dateFormat;
	private Activity activity;
	private Context context;

	BroadcastReceiver receiver;

	public MyDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		// The cast needs an Activity context; inflating this view with any other kind of context
		// throws ClassCastException here.
		activity = (Activity) context;

		updateTime();
	}

	public void updateTime()
	{
		SharedPreferences prefs = context.getSharedPreferences("com.meldatia.app.shopcalc.prefs", Context.MODE_PRIVATE);
		boolean is24hr = prefs.getBoolean("IS_TIME_24HR", false);
		// HH gives hours 00 to 23, while hh gives 01 to 12 with no AM/PM marker.
		if (is24hr)
			dateFormat = new SimpleDateFormat("HH:mm");
		else
			dateFormat = new SimpleDateFormat("hh:mm");

		clockView.setText(dateFormat.format(new Date()));
	}


	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// create a BroadcastReceiver that handles TIME_TICK action   
		receiver = new BroadcastReceiver () {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0)
				{
					// update view with current date/time   
					// use the UI thread to do the visual part
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							clockView.setText(dateFormat.format(new Date()));
						}
					});
				}
			}
		};   

		// register for the TIME_TICK action
		context.registerReceiver(receiver, new 
				IntentFilter(Intent.ACTION_TIME_TICK));

		// trigger first time
		clockView.setText(dateFormat.format(new Date())); 
	}

	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		if (receiver != null)
			context.unregisterReceiver(receiver);
	}

}
