/*
 * Robolectric tests of the main shopping list. Preferences are committed before the app starts
 * with serialized items. The tests then check the row texts, the totals row, the six sort orders,
 * a font-size choice, the highlight on a newly added row and the right-to-left layout against the
 * rendered list.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class Job05MainListTest extends ListTestBase {

	/**
	 * Pixel text size of the row's text view, compared before and after the font-size change.
	 */
	private float textSize(int pos) {
		return ((TextView) rowView(pos).findViewById(R.id.text)).getTextSize();
	}

	@Test
	public void mainList() {
		prefs().edit().putString("DISCOUNT", "10").putString("MULTIPLIER", "2").commit();
		startWith("banana``_1.5``_2", "Apple``_1", "cherry``_2");
		assertEquals("1. Banana\n   (1.5x2) | 3.00\n6.00", row(0));
		// The totals are 3.00 + 1 + 2 = 6.00; the 10% discount is 0.60, leaving 5.40, and the
		// multiplier 2 turns that into 10.80.
		assertEquals("TOTAL\nOverall Discount @ 10%\nGrand TOTAL | 6.00\n0.60\n5.40\n10.80", row(3));

		// The six sorts of the sort dialog, each shown as the order of the rows.
		StringBuilder orders = new StringBuilder();
		for (int kind = 0; kind < 6; kind++) {
			click(R.id.act_sort);
			shadowOf(latestDialog()).clickOnItem(kind);
			idle();
			// Index 3 skips the "1. " serial and lands on the name's first letter, lower-cased so
			// Apple and banana compare alike.
			for (int i = 0; i < 3; i++) orders.append(row(i).toLowerCase().charAt(3));
			orders.append(' ');
		}
		assertEquals("abc cba acb bca bac cab ", orders.toString());

		float normal = textSize(0);
		click(R.id.act_font_size);
		shadowOf(latestDialog()).clickOnItem(6);
		idle();
		assertEquals("6", prefs().getString("FONT_SIZE", ""));
		assertEquals(normal * 2, textSize(0), 1);

		// The row just added with += (first, newest first) is highlighted.
		keys("4");
		click(R.id.btn_11);
		System.out.println("ROW[" + row(0) + "]");
		int highlight = main.getResources().getColor(R.color.highlight);
		assertEquals(highlight, ((ColorDrawable) rowView(0).getBackground()).getColor());
		assertNotEquals(highlight, ((ColorDrawable) rowView(1).getBackground()).getColor());
	}

	@Test
	public void rightToLeftRowsWithoutCheckboxes() {
		prefs().edit().putBoolean("IS_RTL", true).putBoolean("IS_CHECKBOX_ON", false).commit();
		startWith("Milk``_2");
		ViewGroup row = (ViewGroup) rowView(0);
		assertEquals(R.id.txtAmount, row.getChildAt(0).getId());
		// Masks off the vertical bits so only the horizontal gravity is compared.
		assertEquals(Gravity.RIGHT, ((TextView) row.findViewById(R.id.text)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(View.GONE, row.findViewById(R.id.imgCheck).getVisibility());
	}
}
