package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Rules the list jobs (9, 11-14) rest on, and the harmless mistakes their forms check. */
public class ListRulesTest extends SavedListTestBase {

	private String parsed(String line) {
		return main.parseItemLine(line).serialize();
	}

	/** Comments and blank lines give no item; up to four trailing numbers are the columns. */
	@Test
	public void parseItemLine() {
		startMain();
		assertNull(main.parseItemLine(""));
		assertNull(main.parseItemLine(" ;, "));
		assertNull(main.parseItemLine("# Milk 2"));
		assertEquals("Milk``_2``_1.50``_0``_0``_N", parsed("Milk 2 1.50"));
		assertEquals("1``_2``_3``_4``_5``_N", parsed("1 2 3 4 5"));
		assertEquals("``_12``_1``_0``_0``_N", parsed("12"));
		assertEquals("Apple pie x``_3``_50``_0``_0``_N", parsed("\"Apple pie\" 'x' 3,50"));
		assertEquals("Tea 2a``_0``_1``_0``_0``_N", parsed("Tea 2a"));
	}

	/** Names need two characters and a letter; a name is replaced case-blind, keeping its price on zero; the limit drops the first. */
	@Test
	public void rememberAutoComplete() {
		startMain();
		main.rememberAutoComplete("Milk", "2", "5");
		main.rememberAutoComplete("A", "1", "0");
		main.rememberAutoComplete("12", "1", "0");
		main.rememberAutoComplete("milk", "0", "7");
		assertEquals("milk;`_2;`_7", prefs().getString("AUTOCOMPLETE", ""));
		main.rememberAutoComplete("MILK", "3", "0");
		assertEquals("MILK;`_3;`_0", prefs().getString("AUTOCOMPLETE", ""));
		main.autoCompleteLimit = 2;
		main.autoCompleteMargin = 1;
		main.rememberAutoComplete("Bread", "3", "0");
		main.rememberAutoComplete("Cake", "9", "0");
		assertEquals("Bread;`_3;`_0|Cake;`_9;`_0|Milk;`_3;`_0", String.join("|", MainActivity.autoCompleteEntries));
		main.rememberAutoComplete("Eggs", "4", "0");
		assertEquals("Cake;`_9;`_0``_Milk;`_3;`_0``_Eggs;`_4;`_0", prefs().getString("AUTOCOMPLETE", ""));
	}

	/** A checked list is dropped whole; of the others only unchecked (or X-unchecked) items stay, and the list counters tell what went. */
	@Test
	public void uncheckedListText() {
		startMain();
		CheckStates.states = new LinkedHashMap();
		CheckStates.states.put("0", CheckStates.CheckState.CHECKED);
		CheckStates.states.put("1", CheckStates.CheckState.MIXED);
		CheckStates.states.put("1_0", CheckStates.CheckState.XUNCHECKED);
		CheckStates.states.put("1_1", CheckStates.CheckState.XCHECKED);
		CheckStates.states.put("1_2", CheckStates.CheckState.UNCHECKED);
		assertNull(main.getUncheckedListText("1<~>t<~>A<~>s<~>a<~>b", 0));
		assertEquals("2<~>t<~>B<~>s<~>c<~>e", main.getUncheckedListText("2<~>t<~>B<~>s<~>c<~>d<~>e", 1));
		assertEquals("2 1", main.groupsVisited + " " + main.groupsIncluded);
	}

	/** The old "~" separated list and a leading "<~>" load as items. */
	@Test
	public void loadItemListOldFormat() {
		prefs().edit().putString("OLD", "Milk``_2``_1``_0``_0~Bread``_3").putString("NEW", "<~>Tea``_1``_2``_0``_0``_Y").commit();
		startMain();
		ArrayList old = main.loadItemList("OLD");
		assertEquals(2, old.size());
		assertEquals("Bread``_3``_1``_0``_0``_N", ((MainActivity.ShopItem) old.get(1)).serialize());
		assertEquals("Tea``_1``_2``_0``_0``_Y", ((MainActivity.ShopItem) main.loadItemList("NEW").get(0)).serialize());
		assertEquals(0, main.loadItemList("NONE").size());
	}

	/** An unchanged quick list and an empty list have nothing to save. */
	@Test
	public void nothingToSave() {
		startMain();
		click(R.id.act_save);
		assertEquals("List empty. Nothing to save.", snack());
		MainActivity.items.add(main.newItem("Milk``_2"));
		click(R.id.act_quick);
		click(R.id.btnSaveQuick);
		assertEquals("Nothing to save", snack());
		assertEquals(1, MainActivity.items.size());
	}
}
