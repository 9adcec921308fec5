package com.meldatia.app.shopcalc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;

public class Job08CheckedItemsTest extends ListTestBase {

	/** The checked flags of the item rows, as the list adapter holds them. */
	private String checks() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list().getCount() - 1; i++) s.append(list().getAdapter().getItem(i).toString().endsWith("``_Y") ? 'Y' : 'N');
		return s.toString();
	}

	@Test
	public void checkedItems() {
		startWith("Milk``_2", "Bread``_3", "Egg``_1");
		// Nothing ticked: nothing to delete.
		click(R.id.act_delete);
		assertEquals("Please select the items to delete.", snack());
		assertEquals("NNN", checks());

		click(R.id.act_check_all);
		assertEquals("YYY", checks());
		click(R.id.act_check_all);
		assertEquals("NNN", checks());

		// Ticks Bread's check box in the list.
		list().getChildAt(1).findViewById(R.id.imgCheck).performClick();
		idle();
		assertEquals("NYN", checks());

		click(R.id.act_tax_tool);
		((EditText) shadowOf(latestDialog()).getView()).setText("5");
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("2. Bread\n   (3x1 +T5%) | 3.15", row(1));
		assertEquals("1. Milk | 2.00", row(0));

		click(R.id.act_delete);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1. Milk | 2", row(0));
		assertEquals("2. Egg | 1", row(1));
		assertEquals(3, list().getCount());
	}

	/** No and Cancel run their own callbacks, also where the dialog has no OK callback. */
	@Test
	public void dialogButtonsRunTheirOwnCallbacks() {
		startWith("Milk``_2");
		StringBuilder ran = new StringBuilder();
		main.showMessageDialog(main, "Title", "Message", null, true, "OK", null, "No", () -> ran.append("no"), "Cancel", null);
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		main.showMessageDialog(main, "Title", "Message", null, true, "OK", null, "No", null, "Cancel", () -> ran.append(" cancel"));
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("no cancel", ran.toString());
	}
}
