/*
 * Tests saving the current list into the list file. Each saved list is one line of <~>-separated
 * fields, with the title at index 2, the settings at index 3 and the items after them. The
 * items-only option and the ten-list limit are covered too.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class Job12SaveListTest extends SavedListTestBase {

	static final String LIST = "Milk``_2``_3``_10``_5``_Y<~>Bread``_1.5``_1``_0``_0``_N";

	/** The list is saved as one line of the list file under its title; then its names only. */
	@Test
	public void saveListAsLine() throws Exception {
		prefs().edit().putString("LISTVALUES", LIST).commit();
		startMain();
		click(R.id.act_save);
		assertEquals(View.VISIBLE, view(R.id.saveList).getVisibility());
		type(R.id.save_title, "Weekly");
		click(R.id.btnSaveList);
		assertEquals("List saved with 2 items.", snack());
		// A limit of 5 keeps the items' own <~> separators inside the last field, so that field
		// equals LIST.
		String[] f = listFile().get(0).split("<~>", 5);
		assertEquals("Weekly", f[2]);
		assertEquals("0;0;1;0;0", f[3]);
		assertEquals(LIST, f[4]);

		click(R.id.act_save);
		((CheckBox) view(R.id.chkSaveItemsOnly)).setChecked(true);
		type(R.id.save_title, "");
		click(R.id.btnSaveList);
		f = listFile().get(1).split("<~>", 5);
		assertEquals(f[1], f[2]);
		// Items only means price 0, quantity 1, discount and tax 0 and no check flag; the blank
		// title takes the value of field 1.
		assertEquals("Milk``_0``_1``_0``_0<~>Bread``_0``_1``_0``_0", f[4]);
	}

	/** With 10 saved lists the free version offers the saved lists instead of saving an 11th. */
	@Test
	public void tenListLimit() throws Exception {
		prefs().edit().putString("LISTVALUES", LIST).putString("LIST_DB_FILE", "L.txt").commit();
		startMain();
		StringBuilder lines = new StringBuilder();
		// Ten lines are joined by blank lines, so the count below skips the empty ones.
		for (int i = 0; i < 10; i++) lines.append(i).append("<~>t<~>List ").append(i).append("<~>0;0;1;0;0<~>").append(LIST).append("\n\n");
		Files.write(new File(main.getFilesDir(), "L.txt").toPath(), lines.toString().getBytes());
		click(R.id.act_save);
		assertEquals("List Limit Reached!", dialogTitle());
		assertEquals(View.GONE, view(R.id.saveList).getVisibility());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, view(R.id.loadList).getVisibility());
		// There are still ten lists, so nothing was appended.
		assertEquals(10, listFile().stream().filter(l -> !l.isEmpty()).count());
	}
}
