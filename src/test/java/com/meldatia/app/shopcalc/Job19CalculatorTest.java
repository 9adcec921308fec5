package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

/** Job 19: the calculator dialog, opened from the menu, adds the value it works out as an item. */
public class Job19CalculatorTest extends AppTestBase {

	AlertDialog calculate(String typed) {
		click(R.id.imgMenu);
		((GridView) view(R.id.gridMenu)).performItemClick(null, 4, 0);   // "Calculator" in the empty-list menu
		idle();
		AlertDialog calc = latestDialog();
		((EditText) calc.findViewById(android.R.id.edit)).setText(typed);
		calc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return calc;
	}

	@Test
	public void calculatorResultBecomesAnItem() {
		startMain();
		assertFalse(calculate("2-2").isShowing());   // a zero result adds no item
		assertEquals(0, MainActivity.items.size());
		assertFalse(calculate("12+3*2").isShowing());
		assertEquals(1, MainActivity.items.size());
		assertEquals("18", MainActivity.items.get(0).getPrice());
		assertEquals("Item with price 18 added.",
				((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
	}
}
