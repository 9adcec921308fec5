/*
 * Drives the list's row gestures with synthetic MotionEvents and advances Robolectric's main
 * looper to control their timing. Right swipes raise a quantity, and left swipes lower it and then
 * remove the item. Holds act on item rows and on the totals row, and single and double taps open
 * the item popup, the report or the quick list.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Touches sent to the list view, where the app's GestureDetector listens. */
public class Job06RowGesturesTest extends ListTestBase {
	/**
	 * Down time of the current gesture, shared by every event in it so they read as one gesture.
	 */
	private long down;

	private void touch(int action, float x, float y) {
		list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private void wait(int ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Middle of a row on screen. */
	private float y(int pos) {
		// Child views exist only for visible rows, so the position is offset by the first visible
		// one.
		View c = list().getChildAt(pos - list().getFirstVisiblePosition());
		return (c.getTop() + c.getBottom()) / 2f;
	}

	/** Presses a row at x, holding it for ms, or moving it to x2 in 30 ms. */
	private void press(int pos, float x, int ms, float x2) {
		float y = y(pos);
		down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y);
		wait(ms);
		// Adds moves at a third and two thirds of the way; for example, 60 to 290 gives 136.7 and
		// 213.3. When x2 == x the loop is skipped and the press becomes a hold.
		for (int i = 1; i < 3 && x2 != x; i++) {
			touch(MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 3, y);
			wait(10);
		}
		touch(MotionEvent.ACTION_UP, x2, y);
	}

	private void swipe(int pos, float x, float x2) {
		press(pos, x, 10, x2);
		wait(1000);
	}

	private void tap(int pos) {
		press(pos, 150, 0, 150);
	}

	@Test
	public void rowGestures() {
		prefs().edit().putBoolean("SHOW_HELP_MENU", false).putBoolean("SHOW_HELP_ADD", false)
				.putBoolean("SHOW_HELP_EQUAL", false).putBoolean("SHOW_HELP_BUDGET", false).commit();
		startWith("Milk``_2", "Bread``_3", "Egg``_1``_2");
		swipe(0, 60, 290);
		assertEquals("1. Milk\n   (2x2) | 4", row(0));
		assertEquals("Quantity of Milk 2 incremented by 1", snack());
		swipe(2, 290, 60);
		assertEquals("3. Egg | 1", row(2));
		swipe(2, 290, 60);
		// Egg went from 2 to 1, then the second left swipe removed it; the count of 3 is Milk,
		// Bread and the totals row.
		assertEquals(3, list().getCount());

		press(1, 150, 1000, 150);
		assertEquals("TOTAL | 4", row(1));
		press(1, 150, 1000, 150);
		assertEquals("List Statistics", shadowOf(latestDialog()).getTitle());
		latestDialog().dismiss();

		tap(0);
		wait(1000);
		assertEquals(View.VISIBLE, view(R.id.popupDialog).getVisibility());
		assertEquals("Milk", text(R.id.item_name));
		main.onBackPressed();
		idle();
		assertEquals(View.GONE, view(R.id.popup).getVisibility());

		tap(1);
		wait(1000);
		assertEquals(View.VISIBLE, view(R.id.layoutReportScreen).getVisibility());
		main.onBackPressed();
		idle();

		tap(0);
		// At 50 ms apart, the two taps fall inside the double-tap window.
		wait(50);
		tap(0);
		idle();
		assertEquals(View.VISIBLE, view(R.id.quickListView).getVisibility());
		assertTrue(text(R.id.quick_list).contains("\nMilk 2 2\n"));
	}
}
