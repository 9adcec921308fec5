/*
 * Tests the budget pie button: the dialog's message, setting and clearing the BUDGET preference,
 * and the pie image's colours. It also checks the blinking animation once spending reaches or
 * passes the budget. Native graphics mode makes the bitmap's pixels real so they can be read.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Job10BudgetTest extends ListTestBase {

	/**
	 * Opens the budget dialog, reads its message, then closes it with Back and idles so the next
	 * step starts from the main screen.
	 */
	private String budgetMessage() {
		click(R.id.btnPie);
		assertEquals(View.VISIBLE, view(R.id.dialogBudget).getVisibility());
		String s = text(R.id.label_budget_message);
		main.onBackPressed();
		idle();
		return s;
	}

	/** Colour of the pie button's image at (x, y) of its 128 px square. */
	private int pie(int x, int y) {
		// (100, 64) lies right of the centre at 64, and (28, 64) lies left of it.
		return ((BitmapDrawable) ((ImageView) view(R.id.btnPie)).getDrawable()).getBitmap().getPixel(x, y);
	}

	private boolean blinking() {
		return view(R.id.btnPie).getAnimation() != null;
	}

	@Test
	public void budget() {
		prefs().edit().putBoolean("SHOW_HELP_MENU", false).putBoolean("SHOW_HELP_ADD", false)
				.putBoolean("SHOW_HELP_EQUAL", false).putBoolean("SHOW_HELP_BUDGET", false).commit();
		startWith("Milk``_2", "Bread``_3");
		assertEquals("Budget not set.", budgetMessage());

		click(R.id.btnPie);
		type(R.id.txtBudget, "10");
		click(R.id.btnSetBudget);
		assertEquals("10", prefs().getString("BUDGET", ""));
		assertEquals(View.GONE, view(R.id.dialogBudget).getVisibility());
		// 5 of 10: the right half (12 to 6 o'clock) is red, the left half green.
		assertTrue(Color.red(pie(100, 64)) > Color.green(pie(100, 64)));
		assertTrue(Color.green(pie(28, 64)) > Color.red(pie(28, 64)));
		assertFalse(blinking());
		// Items 2 + 3 = 5 against a budget of 10 leaves 5.
		assertEquals("Current Budget: 10\n\nBudget Left: 5", budgetMessage());

		// Reaching the budget makes the pie blink.
		keys("5");
		// Adding 5 makes 10, equal to the budget; the later 2 gives 12, which is 2 over.
		click(R.id.btn_11);
		assertTrue(blinking());
		assertTrue(budgetMessage().endsWith("You have exhausted your budget!"));
		keys("2");
		click(R.id.btn_11);
		assertTrue(budgetMessage().endsWith("You have exceeded your budget by 2"));

		click(R.id.btnPie);
		click(R.id.btnClearBudget);
		// Clearing stores 0, which then reads as no budget.
		assertEquals("0", prefs().getString("BUDGET", ""));
		assertFalse(blinking());
		assertEquals("Budget not set.", budgetMessage());
	}

	@Test
	public void emptyBudgetCountsAsNone() {
		startWith("Milk``_2");
		click(R.id.btnPie);
		type(R.id.txtBudget, "");
		click(R.id.btnSetBudget);
		assertFalse(blinking());
		assertEquals("Budget not set.", budgetMessage());
	}
}
