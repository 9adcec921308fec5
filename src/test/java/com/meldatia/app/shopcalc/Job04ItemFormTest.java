package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** Job 4: the item form adds, edits, steps through and deletes items. */
public class Job04ItemFormTest extends AppTestBase {

	@Test
	public void itemFormAddsEditsStepsAndDeletes() {
		prefs().edit().putString("AUTOCOMPLETE", "Milk;`_2.25;`_5").commit();
		startMain();
		click(R.id.act_add_item);
		assertEquals(View.VISIBLE, view(R.id.popupDialog).getVisibility());
		assertEquals("*", text(R.id.txtIndex));
		type(R.id.item_name, "milk");             // a known name fills value and tax
		assertEquals("2.25", text(R.id.item_value));
		assertEquals("5", text(R.id.itemtax));
		type(R.id.quantity, "2");
		click(R.id.btnBogo);                       // buy one, get one: double quantity, half off
		assertEquals("4", text(R.id.quantity));
		assertEquals("50", text(R.id.discount));
		click(R.id.btnQuantityPlus);
		assertEquals("5", text(R.id.quantity));
		type(R.id.quantity, "9");
		click(R.id.btnQuantityPlus);
		assertEquals("10", text(R.id.quantity));
		click(R.id.btnSave);
		assertEquals("", text(R.id.item_name));    // a blank form follows for the next item
		assertEquals("Milk 2.25 10 50 5", MainActivity.items.get(0).getSummary());
		type(R.id.item_name, "Eggs");
		type(R.id.item_value, "3");
		click(R.id.btnPreviousItem);               // a new item is saved and opened for editing
		assertEquals("Eggs", text(R.id.item_name));
		assertEquals("2", text(R.id.txtIndex));
		click(R.id.btnPreviousItem);
		assertEquals("Milk", text(R.id.item_name));
		assertEquals("1", text(R.id.txtIndex));
		click(R.id.btnNextItem);
		assertEquals("Eggs", text(R.id.item_name));
		type(R.id.discount, "15");
		type(R.id.itemtax, "8");
		click(R.id.btnPreviousItem);               // the changed item is saved before moving
		assertEquals("Milk", text(R.id.item_name));
		assertEquals("Eggs 3 1 15 8", MainActivity.items.get(1).getSummary());
		assertEquals("15", prefs().getString("DISCOUNTS_LIST", ""));
		assertEquals("8", prefs().getString("TAXES_LIST", ""));
		assertTrue(prefs().getString("AUTOCOMPLETE", "").contains("Eggs;`_3;`_8"));

		click(R.id.btnDelete);
		assertEquals(1, MainActivity.items.size());
		assertEquals("Eggs", MainActivity.items.get(0).getName());
	}
}
