/*
 * Drives PreferencesActivity the way MainActivity launches it: for a result with request code 100.
 * The result is then delivered back to main, where the choices take effect. openSettings, start
 * and tapPref are static so that the backup test can reuse them against any AppTestBase. One test
 * runs through these steps in order: orientation, share and contact links, the quick-launch
 * choice, then drag ordering, then the return to main.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

public class Job22SettingsTest extends AppTestBase {

	/**
	 * Set by the test before tapPref(String) and chosen() are used; both read it.
	 */
	PreferencesActivity settings;

	/** Opens the settings from the quick-launch bar, as the user does; returns the request. */
	static Intent openSettings(AppTestBase t) {
		t.click(R.id.act_settings);
		ShadowActivity.IntentForResult req = Shadows.shadowOf(t.main).getNextStartedActivityForResult();
		// The same request intent is later handed to receiveResult, so main handles the reply as
		// the reply to request 100.
		assertEquals(100, req.requestCode);
		return req.intent;
	}

	static PreferencesActivity start(Intent request) {
		// setup() runs the activity through create, start and resume, and idling the looper runs
		// the work it posted, such as filling the preference list.
		PreferencesActivity s = Robolectric.buildActivity(PreferencesActivity.class, request).setup().get();
		ShadowLooper.idleMainLooper();
		return s;
	}

	/** Taps the row of the preference with this key. */
	static void tapPref(PreferencesActivity s, String key) {
		ListView list = s.getListView();
		ListAdapter rows = list.getAdapter();
		// Matches rows by identity against the Preference found for the key; if no row matches,
		// nothing is clicked and the test fails at its next assertion.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == s.findPreference(key))
				list.performItemClick(null, i, rows.getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	void tapPref(String key) {
		tapPref(settings, key);
	}

	/**
	 * Each call consumes the next activity started by settings, so it must follow exactly one tap
	 * that starts a chooser.
	 */
	Intent chosen() {
		Intent chooser = Shadows.shadowOf(settings).getNextStartedActivity();
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Sends a single-pointer event at x = 5 and the given y, relative to the view.
	 */
	void touch(View v, int action, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, y, 0));
	}

	@Test
	public void settingsApplyOnReturn() {
		startMain();
		keys("5");
		click(R.id.btn_11);
		Intent request = openSettings(this);
		settings = start(request);

		// summary with VALUE:, orientation at once
		assertTrue(settings.findPreference("ORIENTATION").getSummary().toString().endsWith("\nVALUE: Portrait"));
		tapPref("ORIENTATION");
		ListView choices = latestDialog().getListView();
		// Row 1 of the orientation choices is Landscape; the summary and the requested orientation
		// both change at once, before returning to main.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		idle();
		assertEquals("Screen orientation\nVALUE: Landscape", settings.findPreference("ORIENTATION").getSummary().toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());

		// share app, contact mail
		tapPref("SHARE");
		assertEquals(settings.getString(R.string.share_url), chosen().getStringExtra(Intent.EXTRA_TEXT));
		tapPref("CONTACT");
		assertTrue(chosen().getDataString().startsWith("mailto:support@"));

		// Quick Launch choice: untick Add Item (row 0), tick Quick List (row 2)
		tapPref("QUICK_LAUNCH");
		ListView buttons = latestDialog().getListView();
		// Toggling row 0 off and row 2 on keeps the count at 8, and the newly ticked button is
		// appended at the end.
		buttons.getChildAt(0).performClick();
		buttons.getChildAt(2).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		String[] before = prefs().getString("QUICK_LAUNCH", "").split(";");
		assertEquals(8, before.length);
		assertEquals(MainActivity.actionIds[2], before[7]);   // a newly ticked button goes last

		// Quick Launch order: drag the first row's handle below the second row
		tapPref("QUICK_LAUNCH_SORT");
		ViewGroup rows = latestDialog().findViewById(R.id.dragLayout);
		View handle = rows.getChildAt(0).findViewById(R.id.drag_icon);
		// The drag distance is derived from the row height, so layout must already have given the
		// rows a size; with 0 the handle would not move.
		int h = rows.getChildAt(0).getHeight();
		assertTrue(h > 0);
		touch(handle, MotionEvent.ACTION_DOWN, 0);
		// Moves the handle 1.5 rows down, for example 150 pixels for a 100-pixel row, which is
		// past the middle of the second row, so the first two entries swap.
		touch(handle, MotionEvent.ACTION_MOVE, h * 3 / 2);
		touch(handle, MotionEvent.ACTION_UP, h * 3 / 2);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		String[] after = prefs().getString("QUICK_LAUNCH", "").split(";");
		assertEquals(before[1], after[0]);
		assertEquals(before[0], after[1]);
		tapPref("QUICK_LAUNCH");   // choosing again with no change keeps the dragged order
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(after, prefs().getString("QUICK_LAUNCH", "").split(";"));

		// back on the main screen the choices apply
		settings.finish();
		// Delivers RESULT_OK for the original request to main's onActivityResult, which reapplies
		// orientation, button visibility and bar order.
		Shadows.shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		assertEquals(View.GONE, view(R.id.act_add_item).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.act_quick).getVisibility());
		ViewGroup bar = (ViewGroup) view(R.id.layoutActionBarInner);
		// Bar buttons are tagged with their action ids, so the saved order can be read back from
		// the children.
		assertEquals(after[0], bar.getChildAt(0).getTag());
		assertEquals(after[1], bar.getChildAt(1).getTag());
	}
}
