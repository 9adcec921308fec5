package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class Job27ClockTest extends AppTestBase {

	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Returns the hour the clock shows, after returning to the main screen with the setting. */
	private int shownHour(boolean is24hr) {
		prefs().edit().putBoolean("IS_TIME_24HR", is24hr).commit();
		controller.pause().resume();
		return Integer.parseInt(text(R.id.digiclock).split(":")[0]);
	}

	@Test
	public void clockFollowsThe24HourSettingAndTimeTicks() {
		// A zone where it is now 14:xx (15:xx should the hour turn meanwhile).
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		int offset = 14 - utcHour;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
		startMain();
		assertEquals(14, shownHour(true), 1);
		assertEquals(2, shownHour(false), 1);

		((TextView) view(R.id.digiclock)).setText("");
		main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		assertEquals(2, Integer.parseInt(text(R.id.digiclock).split(":")[0]), 1);
	}
}
