/*
 * Tests the ad banner and the keep-screen-on timer. advance() moves the shadow clock and then runs
 * the tasks that became due, so timed behaviour can be checked step by step.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class Job28AdsKeepAliveTest extends AppTestBase {

	private void advance(int seconds) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
		idle();
	}

	@Test
	public void consentLetsTheBannerIntoItsContainer() {
		startMain();
		advance(1);	// the banner waits for the first-run help bubbles
		LinearLayout container = (LinearLayout) view(R.id.adViewContainer);
		// After consent the container holds exactly one child, the AdView.
		assertEquals(1, container.getChildCount());
		assertTrue(container.getChildAt(0) instanceof AdView);
		assertNull(ShadowAlertDialog.getLatestDialog());	// no "ads required" prompt
		main.showInterstitialAd();	// no fill: nothing to show
	}

	@Test
	public void screenStaysOnForKeepAliveTimeAfterTheLastTouch() {
		prefs().edit().putString("KEEP_ALIVE_TIME", "1").commit();
		startMain();
		View content = main.findViewById(android.R.id.content);
		// With the setting "1", the screen-on flag still holds after 50 s and is gone by 75 s, so
		// the timeout falls between the two.
		advance(50);
		assertTrue(content.getKeepScreenOn());
		advance(25);
		assertFalse(content.getKeepScreenOn());
		// Any user interaction restarts the timer and turns the flag on again.
		main.onUserInteraction();
		assertTrue(content.getKeepScreenOn());

		prefs().edit().putString("KEEP_ALIVE_TIME", "always").commit();
		// With "always", the window flag FLAG_KEEP_SCREEN_ON is used instead of the content view's
		// timed flag.
		main.onUserInteraction();
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}
}
