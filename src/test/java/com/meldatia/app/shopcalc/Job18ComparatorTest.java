package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

/** Job 18: the price comparator shows A's and B's unit prices and which is dearer. */
public class Job18ComparatorTest extends AppTestBase {

	String compared() {
		return text(R.id.label_unit_A) + " " + text(R.id.label_unit_B) + " " + text(R.id.label_result);
	}

	@Test
	public void comparatorShowsUnitPricesAfterDiscount() {
		startMain();
		click(R.id.act_menu_tools);
		click(R.id.sact_comparator);
		assertEquals(View.VISIBLE, view(R.id.layoutPriceCompare).getVisibility());
		type(R.id.text_price_A, "200");
		type(R.id.text_quantity_A, "4");
		type(R.id.text_discount_A, "10");   // 200 less 10% over 4
		type(R.id.text_price_B, "2.5");
		type(R.id.text_quantity_B, "3");    // rounded to 4 digits
		assertEquals("45 0.8333 A > B", compared());
	}

	@Test
	public void comparatorBranches() {
		startMain();
		click(R.id.act_menu_tools);
		click(R.id.sact_comparator);
		type(R.id.text_price_A, "10");
		assertEquals("- - A ? B", compared());         // no quantity: no unit price
		type(R.id.text_quantity_A, "2");
		assertEquals("5 - A > B", compared());
		type(R.id.text_price_B, "15");
		type(R.id.text_quantity_B, "3");
		assertEquals("5 5 A = B", compared());
		type(R.id.text_discount_B, "50");
		type(R.id.text_discount_A, "20");
		assertEquals("4 2.5 A > B", compared());
		type(R.id.text_discount_B, "10");
		assertEquals("4 4.5 A < B", compared());
		// the same price, quantity and discount on both sides are worked alike
		for (int id : new int[] { R.id.text_price_A, R.id.text_price_B }) type(id, "1.07");
		for (int id : new int[] { R.id.text_quantity_A, R.id.text_quantity_B }) type(id, "1");
		for (int id : new int[] { R.id.text_discount_A, R.id.text_discount_B }) type(id, "5");
		assertEquals("1.017 1.017 A = B", compared());
	}
}
