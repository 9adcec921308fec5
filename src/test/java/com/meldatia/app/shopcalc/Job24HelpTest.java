/*
 * Tests the help paths. Quick Help lists 27 topics, and its positive button starts HelpActivity,
 * which is built here from the started intent. In HelpActivity, section headers toggle their
 * contents so that only one section is open, the last section opens a web page, and the exit image
 * finishes the activity. The second test checks the first-run bubbles: they are placed after a
 * delay, any touch hides them, and using every marked control keeps them off after a restart. Some
 * help dialogs then open by themselves and others from their buttons.
 */
package com.meldatia.app.shopcalc;

import static com.meldatia.app.shopcalc.Job23BackupRestoreTest.dialogTitle;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

public class Job24HelpTest extends AppTestBase {

	/**
	 * One bubble for each control whose use turns that bubble off: menu, add item, equals (btn_11)
	 * and budget (btnPie).
	 */
	final int[] bubbles = {R.id.bubbleMenu, R.id.bubbleAddItem, R.id.bubbleEqual, R.id.bubbleBudget};

	void waitForBubbles() {
		// Runs main-looper tasks due within 600 ms, by which time the bubbles have been placed.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
	}

	@Test
	public void helpScreenFromQuickHelp() {
		startMain();
		click(R.id.act_help);
		assertEquals("Quick Help", dialogTitle());
		assertEquals(27, latestDialog().getListView().getAdapter().getCount());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		// Robolectric records started activities without launching them, so HelpActivity is built
		// from the recorded intent.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();

		View basic = help.findViewById(R.id.help_contents_basic), row = help.findViewById(R.id.help_contents_row);
		assertEquals(View.GONE, basic.getVisibility());
		help.findViewById(R.id.help_contents_basic_header).performClick();
		assertEquals(View.VISIBLE, basic.getVisibility());
		// Opening one section collapses the one that was open, and clicking an open header closes
		// it.
		help.findViewById(R.id.help_contents_row_header).performClick();
		assertEquals(View.GONE, basic.getVisibility());
		assertEquals(View.VISIBLE, row.getVisibility());
		help.findViewById(R.id.help_contents_row_header).performClick();
		assertEquals(View.GONE, row.getVisibility());

		ViewGroup sections = (ViewGroup) ((ViewGroup) help.findViewById(R.id.scrollHelp)).getChildAt(0);
		// The last child of the scroll contents is the online-help entry.
		sections.getChildAt(sections.getChildCount() - 1).performClick();
		Intent online = Shadows.shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, online.getAction());
		assertTrue(online.getDataString().startsWith("http"));

		help.findViewById(R.id.imgHelpExit).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void firstRunBubblesAndHelpDialogs() {
		startMain();
		waitForBubbles();
		RelativeLayout.LayoutParams placed = (RelativeLayout.LayoutParams) view(R.id.bubbleMenu).getLayoutParams();
		// A left margin above zero shows that the bubble was positioned next to its control rather
		// than left at its layout default.
		assertTrue(view(R.id.bubbleMenu).isShown() && placed.leftMargin > 0);
		// any tap hides the bubbles
		main.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
		for (int id : bubbles)
			assertEquals(View.GONE, view(id).getVisibility());

		// using each control turns its bubble off for good
		click(R.id.imgMenu);
		click(R.id.btn_11);
		click(R.id.btnPie);
		click(R.id.act_add_item);
		// A full restart shows that the "used" marks persist and are not only held in memory.
		controller.pause().stop().destroy();
		startMain();
		waitForBubbles();
		for (int id : bubbles)
			assertEquals(View.GONE, view(id).getVisibility());

		// the Quick List help shows by itself on its first opening; the others from their buttons
		click(R.id.act_quick);
		assertEquals("Quick List Help", dialogTitle());
		assertFalse(prefs().getBoolean("SHOW_HELP_QUICK", true));
		click(R.id.btnHelpLoad);
		assertEquals("Load Saved List Help", dialogTitle());
		click(R.id.btnHelpAuto);
		assertEquals("Auto Complete List Help", dialogTitle());
	}
}
