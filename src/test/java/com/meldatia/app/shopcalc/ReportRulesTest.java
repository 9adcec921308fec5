package com.meldatia.app.shopcalc;

import static org.junit.Assert.*;

import android.text.Html;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The totals and number rules that the main list, the bill and the budget rest on. */
public class ReportRulesTest extends AppTestBase {

	private ArrayList<MainActivity.ShopItem> list(String... fields) {
		ArrayList<MainActivity.ShopItem> l = new ArrayList<>();
		for (int i = 0; i < fields.length; i += 5)
			l.add(main.new ShopItem(fields[i], fields[i + 1], fields[i + 2], fields[i + 3], fields[i + 4]));
		return l;
	}

	/** Amount column of the last (totals) row of buildPlainReport, and the same from buildRows. */
	private String[] totals(ArrayList<MainActivity.ShopItem> l) {
		ArrayList plain = main.buildPlainReport(l), rows = main.buildRows(l);
		String p = ((String) plain.get(plain.size() - 1)).split("``_")[1];
		String r = ((ReportRow) rows.get(rows.size() - 1)).getAmount();
		return new String[] {Html.fromHtml(p).toString(), Html.fromHtml(r).toString()};
	}

	@Test
	public void totalsWithOverallDiscountTaxAndExchangeRate() {
		prefs().edit().putString("DISCOUNT", "10").putString("TAX", "5").putString("MULTIPLIER", "2").commit();
		startMain();
		ArrayList<MainActivity.ShopItem> l = list("Milk", "2", "2", "10", "0", "Bread", "3", "1", "0", "5");
		// Sub total 7.00, item discounts 0.40, item taxes 0.15, TOTAL 6.75, overall discount 0.68,
		// overall tax on 6.75 - 0.68, Grand TOTAL, converted at 2.
		String taxOnDiscount = "7.00\n0.40\n0.15\n6.75\n0.68\n0.30\n6.37\n12.74";
		assertEquals(Arrays.asList(taxOnDiscount, taxOnDiscount), Arrays.asList(totals(l)));

		prefs().edit().putString("TAX_MODE", "tax_on_price").commit();
		String taxOnPrice = "7.00\n0.40\n0.15\n6.75\n0.68\n0.34\n6.41\n12.82";
		assertEquals(Arrays.asList(taxOnPrice, taxOnPrice), Arrays.asList(totals(l)));

		// With no overall rate, the converted amount is that of the TOTAL.
		main.taxRate = main.discountRate = BigDecimal.ZERO;
		String noOverall = "7.00\n0.40\n0.15\n6.75\n13.50";
		assertEquals(Arrays.asList(noOverall, noOverall), Arrays.asList(totals(l)));
	}

	@Test
	public void decimals() {
		startMain();
		// Auto: a ceiling of 0 gives whole numbers, a larger one is kept, a smaller one gives way to
		// the currency's 2; the sign is always a leading minus.
		assertEquals("1,235", main.formatCurrency(new BigDecimal("1234.56"), 0));
		assertEquals("2.500", main.formatCurrency(new BigDecimal("2.5"), 3));
		assertEquals("-2.50", main.formatCurrency(new BigDecimal("-2.5"), 1));
		// The list's places follow the prices, and open to two for a tax or discount of 5%.
		assertEquals("1. A``_1.255``_N", main.buildPlainReport(list("A", "1.255", "1", "0", "0")).get(0));
		assertEquals("1. A``_3``_N", main.buildPlainReport(list("A", "3", "1", "0", "0")).get(0));
		assertTrue(((String) main.buildPlainReport(list("A", "3", "1", "0", "5")).get(0)).endsWith("``_3.15``_N"));

		// A set count wins over both.
		prefs().edit().putString("DECIMALS", "1").commit();
		assertEquals("2.5", main.formatCurrency(new BigDecimal("2.46"), 3));
		assertEquals("1. A``_1.3``_N", main.buildPlainReport(list("A", "1.255", "1", "0", "0")).get(0));
	}
}
