/*
 * Tests the autocomplete screen. Entries stored in the AUTOCOMPLETE preference are ticked and sent
 * to the shopping list or the quick list with their price and tax. They can also be deleted after
 * a confirmation, which leaves the remaining entries stored.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.Shadows;

public class Job14AutoCompleteTest extends SavedListTestBase {

	void openAutoList() {
		// Entries are separated by ``_ and fields by ;`_: name, price and tax, as Milk's 2 and 5
		// show in its serialized item.
		prefs().edit().putString("AUTOCOMPLETE", "Milk;`_2;`_5``_Bread;`_3;`_0``_Eggs;`_4;`_0").putBoolean("SHOW_HELP_AUTO", false).commit();
		startMain();
		click(R.id.act_autocomplete);
	}

	/** Checked entries go to the shopping list and to the quick list with their stored price and tax. */
	@Test
	public void entriesToShoppingAndQuickList() {
		openAutoList();
		assertEquals(View.VISIBLE, view(R.id.autoList).getVisibility());
		tick(R.id.auto_list, "Bread");
		tick(R.id.auto_list, "Milk");
		click(R.id.btnAutoShoppingList);
		assertEquals("2 items added.", snack());
		// Bread lands at index 0 even though Milk comes first in the stored string.
		assertEquals("Bread``_3``_1``_0``_0``_N", ((MainActivity.ShopItem) MainActivity.items.get(0)).serialize());
		assertEquals("Milk``_2``_1``_0``_5``_N", ((MainActivity.ShopItem) MainActivity.items.get(1)).serialize());
		click(R.id.act_autocomplete);
		click(R.id.btnAutoQuickList);
		assertEquals(View.VISIBLE, view(R.id.quickListView).getVisibility());
		// Quick list lines end at the last non-default field: Bread gives "Bread 3", but Milk
		// needs "2 1 0 5" to reach its tax.
		assertTrue(text(R.id.quick_list), text(R.id.quick_list).endsWith("\nBread 3\nMilk 2 1 0 5\n"));
	}

	/** Deleting asks for a selection, confirms the count and stores the rest; help opens. */
	@Test
	public void deleteEntriesAndHelp() {
		openAutoList();
		click(R.id.btnAutoDeleteItems);
		assertEquals("Please select one or more items to delete", snack());
		tick(R.id.auto_list, "Milk");
		click(R.id.btnAutoDeleteItems);
		assertTrue(Shadows.shadowOf(latestDialog()).getMessage().toString().startsWith("You have selected 1 items to be deleted."));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Bread;`_3;`_0``_Eggs;`_4;`_0", prefs().getString("AUTOCOMPLETE", ""));
		row(R.id.auto_list, "Eggs");
		click(R.id.btnHelpAuto);
		assertEquals("Auto Complete List Help", dialogTitle());
	}
}
