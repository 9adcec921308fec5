/*
 * Tests the quick list editor. Typed lines become ShopItems on save, and a dialog choice either
 * appends them or replaces the list. A saved list reloads as text and bare names are autofilled.
 * Zoom stores a font size, and speech results delivered through the activity result are merged in
 * and edited by spoken commands.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class Job11QuickListTest extends SavedListTestBase {

	/**
	 * Header lines start with #; the editor shows this text when empty and after a clear.
	 */
	static final String TEMPLATE = "#Enter one item per line\n#Name Value Quantity Discount Tax\n\n";

	private String item(int i) {
		// The serialized form is name, price, quantity, discount, tax and check flag, joined by
		// ``_.
		return ((MainActivity.ShopItem) MainActivity.items.get(i)).serialize();
	}

	/** Typed lines become items; later lines are appended or replace the list; a bare name is autofilled. */
	@Test
	public void typedLinesBecomeItems() {
		startMain();
		click(R.id.act_quick);
		assertEquals(TEMPLATE, text(R.id.quick_list));
		type(R.id.quick_list, TEMPLATE + "Milk 2 3 10 5\n\"Bread\" 1.5\n");
		click(R.id.btnSaveQuick);
		assertEquals("2 items added to list", snack());
		assertEquals("Milk``_2``_3``_10``_5``_N", item(0));
		// Missing fields default to quantity 1, discount 0, tax 0 and unchecked N, and the quotes
		// around Bread are dropped.
		assertEquals("Bread``_1.5``_1``_0``_0``_N", item(1));

		click(R.id.act_quick);
		// Reloading drops trailing defaults: Bread 1.5 loses its 1 0 0, while Milk keeps all its
		// fields.
		assertEquals("# Shopping list loaded into Quick List\n\nMilk 2 3 10 5\nBread 1.5\n", text(R.id.quick_list));
		click(R.id.btnClearQuick);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(TEMPLATE, text(R.id.quick_list));
		type(R.id.quick_list, "milk\n");
		// The bare name is filled with price 2 and tax 5, plus quantity 1 and discount 0 between
		// them.
		assertEquals("Milk 2 1 0 5\n", text(R.id.quick_list));
		click(R.id.btnSaveQuick);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE); // Append
		assertEquals("Milk``_2``_1``_0``_5``_N", item(2));

		click(R.id.act_quick);
		click(R.id.btnClearQuick);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		type(R.id.quick_list, "Eggs 4");
		click(R.id.btnSaveQuick);
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // Replace
		assertEquals("List replaced with 1 items", snack());
		assertEquals("Eggs``_4``_1``_0``_0``_N", item(0));
	}

	/** Typed autofill fills the price but leaves the tax when AUTO_TAX is off. */
	@Test
	public void autofillFollowsAutoTax() {
		// The autocomplete entry gives Milk price 2 and tax 5; with AUTO_TAX off, only the price
		// is filled.
		prefs().edit().putBoolean("AUTO_TAX", false).putString("AUTOCOMPLETE", "Milk;`_2;`_5").commit();
		startMain();
		click(R.id.act_quick);
		type(R.id.quick_list, TEMPLATE + "milk\n");
		assertEquals(TEMPLATE + "Milk 2\n", text(R.id.quick_list));
	}

	/** Zoom changes the text size and stores it; help opens its dialog. */
	@Test
	public void zoomAndHelp() {
		startMain();
		click(R.id.act_quick);
		float size = ((TextView) view(R.id.quick_list)).getTextSize();
		click(R.id.qact_zoom_in);
		// 3 is the fallback default here, and one zoom in stores 4.
		assertEquals(4, prefs().getInt("QLIST_FONT_SIZE", 3));
		assertTrue(((TextView) view(R.id.quick_list)).getTextSize() > size);
		click(R.id.btnHelpQuick);
		assertEquals("Quick List Help", dialogTitle());
	}

	/** Speech results (request 1234) are merged into the quick list; "remove" and "undo" edit it. */
	@Test
	public void speechMergedIntoQuickList() {
		startMain();
		click(R.id.act_quick);
		click(R.id.btnVoiceInput);
		ShadowActivity shadow = Shadows.shadowOf(main);
		// The voice request intent is kept so each spoken result can be delivered back to it.
		Intent asked = shadow.getNextStartedActivityForResult().intent;
		speak(shadow, asked, "milk 3. 50 b r e a d 2");
		// The spaced letters join into Bread, and "3. 50" joins into 3.50.
		assertEquals(TEMPLATE + "Milk 3.50\nBread 2\n", text(R.id.quick_list));
		speak(shadow, asked, "undo");
		assertEquals("Nothing to UNDO", snack());
		speak(shadow, asked, "remove Milk");
		assertEquals("1 items removed", snack());
		speak(shadow, asked, "undo");
		assertTrue(text(R.id.quick_list).contains("Milk 3.50"));
		click(R.id.btnSaveQuick);
		assertEquals("2 items added to list", snack());
		assertEquals("Bread``_2``_1``_0``_0``_N", item(1));
	}

	private void speak(ShadowActivity shadow, Intent asked, String words) {
		// A single recognized phrase goes in EXTRA_RESULTS; receiveResult passes it back with
		// RESULT_OK, and idle runs the work it posts.
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words)));
		shadow.receiveResult(asked, Activity.RESULT_OK, result);
		idle();
	}
}
