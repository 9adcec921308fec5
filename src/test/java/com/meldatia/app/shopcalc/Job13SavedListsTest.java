package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

public class Job13SavedListsTest extends SavedListTestBase {

	static final String WEEKLY = "1700000000001<~>t<~>Weekly<~>0;0;1;0;0<~>Milk``_2``_1``_0``_0``_N<~>Bread``_3``_1``_0``_0``_N";
	static final String PARTY = "1700000000002<~>t<~>Party<~>1;3;2;0;0<~>Cake``_10``_1``_0``_0``_N";

	void openSavedLists() throws Exception {
		prefs().edit().putString("LIST_DB_FILE", "L.txt").putBoolean("SHOW_HELP_LOAD", false).commit();
		startMain();
		Files.write(new File(main.getFilesDir(), "L.txt").toPath(), (WEEKLY + "\n" + PARTY + "\n").getBytes());
		click(R.id.act_load);
	}

	/** A whole list checked goes to the shopping list; its other settings prompt first. */
	@Test
	public void savedListToShoppingList() throws Exception {
		openSavedLists();
		assertEquals(View.VISIBLE, view(R.id.loadList).getVisibility());
		tick(R.id.load_list, "Party");
		click(R.id.btnLoadShoppingList);
		assertEquals("Single List Confirmation", dialogTitle());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1 items added.", snack());
		assertEquals("Cake", ((MainActivity.ShopItem) MainActivity.items.get(0)).getName());
		assertEquals("2", prefs().getString("MULTIPLIER", ""));
		assertEquals("AUD", prefs().getString("LOCAL_CURRENCY", ""));
		main.loadSettings("0;0;;;");   // empty fields keep the values in force
		assertEquals("0;0;2;0;0", main.serializeState());
	}

	/** Checked items go to the quick list, are copied to a new saved list and shown as a bill. */
	@Test
	public void toQuickListCopyAndBill() throws Exception {
		openSavedLists();
		click(R.id.btnExpandAll);
		tick(R.id.load_list, "Bread");
		click(R.id.btnLoadQuickList);
		assertEquals(View.VISIBLE, view(R.id.quickListView).getVisibility());
		assertTrue(text(R.id.quick_list), text(R.id.quick_list).endsWith("\nBread 3\n"));
		click(R.id.act_load);
		click(R.id.btnLoadListAdd);
		type(R.id.save_title, "Copy");
		click(R.id.btnSaveList);
		assertTrue(listFile().get(2).matches("\\d+<~>.*<~>Copy<~>0;0;1;0;0<~>Bread``_3``_1``_0``_0``_N"));
		click(R.id.act_load);
		click(R.id.btnViewList);
		assertEquals(View.VISIBLE, view(R.id.layoutReportScreen).getVisibility());
	}

	/** A whole list copied to a new list keeps its settings there; those in force stay. */
	@Test
	public void copyKeepsTheSettingsInForce() throws Exception {
		openSavedLists();
		tick(R.id.load_list, "Party");
		click(R.id.btnLoadListAdd);
		type(R.id.save_title, "Copy");
		click(R.id.btnSaveList);
		assertTrue(listFile().get(2).matches("\\d+<~>.*<~>Copy<~>1;3;2;0;0<~>Cake``_10``_1``_0``_0``_N"));
		assertEquals("1", prefs().getString("MULTIPLIER", ""));
		assertEquals("0;0;1;0;0", main.serializeState());
	}

	/** Deleting asks for a selection, then counts and removes the checked lists and items. */
	@Test
	public void deleteSelected() throws Exception {
		openSavedLists();
		click(R.id.btnDeleteListItems);
		assertEquals("Please select the items to be deleted", snack());
		click(R.id.btnExpandAll);
		tick(R.id.load_list, "Party");
		tick(R.id.load_list, "Bread");
		click(R.id.btnDeleteListItems);
		assertTrue(Shadows.shadowOf(latestDialog()).getMessage().toString().startsWith("You have selected 1 lists and 1 items for deletion."));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1 lists and 1 items deleted", snack());
		assertEquals(1, listFile().size());
		assertTrue(listFile().get(0).endsWith("<~>Weekly<~>0;0;1;0;0<~>Milk``_2``_1``_0``_0``_N"));
	}

	/** Expand all opens every list, check all ticks every row and then clears them; help opens. */
	@Test
	public void expandAllCheckAllHelp() throws Exception {
		openSavedLists();
		click(R.id.btnExpandAll);
		ExpandableListView list = (ExpandableListView) view(R.id.load_list);
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
		click(R.id.btnCheckAll);
		assertEquals(R.drawable.checked, Shadows.shadowOf(((android.widget.ImageView) row(R.id.load_list, "Cake").findViewById(R.id.imgCheck)).getDrawable()).getCreatedFromResId());
		click(R.id.btnCheckAll);
		assertTrue(CheckStates.states.values().stream().allMatch(v -> v == CheckStates.CheckState.UNCHECKED));
		click(R.id.btnHelpLoad);
		assertEquals("Load Saved List Help", dialogTitle());
	}
}
