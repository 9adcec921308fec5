package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;

/** Job 3: the keypad types a number into the total, and += turns it into a list item. */
public class Job03KeypadTest extends AppTestBase {

	@Test
	public void keypadTypesAddsNegatesAndClears() {
		startMain();
		keys("12..");                     // a second dot is ignored
		assertEquals("12.", text(R.id.txtTotal));
		click(R.id.btnBackspace);
		assertEquals("12", text(R.id.txtTotal));
		longClick(R.id.btnBackspace);
		assertEquals("0", text(R.id.txtTotal));

		keys("7.5");
		click(R.id.btn_11);               // += adds 7.5
		keys("3");                        // after +=, a digit starts a new number
		assertEquals("3", text(R.id.txtTotal));
		longClick(R.id.btn_11);           // the long press negates, its release adds
		assertEquals("-3", text(R.id.txtTotal));
		click(R.id.btn_11);
		assertEquals("7.5", MainActivity.items.get(0).getPrice());
		assertEquals("-3", MainActivity.items.get(1).getPrice());
		assertEquals(3, ((ListView) view(R.id.listValues)).getAdapter().getCount()); // two rows and the totals
		assertTrue(prefs().getString("LISTVALUES", "").contains("-3"));

		keys("4");
		longClick(R.id.btnClear);         // shows 0, then asks before clearing the list
		assertEquals("0", text(R.id.txtTotal));
		assertEquals(2, MainActivity.items.size());
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(MainActivity.items.isEmpty());
		assertNull(((ListView) view(R.id.listValues)).getAdapter());

		keys("9");
		click(R.id.btnClear);             // an empty list: clear only resets the total
		assertEquals("0", text(R.id.txtTotal));
	}
}
