/*
 * Tests the exit dialog shown by Back on the bare main screen. The @Before step starts main and
 * spends one Back on closing the first-run bubbles, so every test's first back() reaches the exit
 * dialog. Cancel only dismisses the dialog, each Back builds a new dialog, and the exit image and
 * the promo image both finish the activity, the promo image after opening the store page.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;

public class Job25ExitTest extends AppTestBase {

	/**
	 * Returns the newest dialog, or null if Back showed none.
	 */
	private AlertDialog back() {
		main.onBackPressed();
		idle();
		return latestDialog();
	}

	@Before
	public void startBare() {
		startMain();
		assertNull(back());	// the first Back closes the first-run help bubbles
	}

	@Test
	public void backOnTheBareMainScreenShowsTheExitDialog() {
		AlertDialog dialog = back();
		assertTrue(dialog.isShowing());
		assertNotNull(((ImageView) dialog.findViewById(R.id.imgExitLogo)).getDrawable());
		dialog.findViewById(R.id.imgExitCancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());

		AlertDialog again = back();
		// Each Back builds a new dialog rather than reshowing the cancelled one.
		assertNotSame(dialog, again);
		again.findViewById(R.id.imgExit).performClick();
		assertFalse(again.isShowing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void thePromoImageOpensTheStoreAndLeaves() {
		back().findViewById(R.id.imgExitLogo).performClick();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith("https://play.google.com/store/"));
		assertTrue(main.isFinishing());
	}
}
