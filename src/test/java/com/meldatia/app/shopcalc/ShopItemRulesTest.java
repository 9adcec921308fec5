/*
 * Checks the item rules behind the list through a started MainActivity: how a ShopItem reads a
 * stored line or five fields and tidies them, how TAX_MODE changes its total, what the BOGO button
 * does under BOGO_MODE, how addUniqueValue keeps remembered lists, how names are capitalised, and
 * that a zero entry adds nothing. Every test calls startMain, writing beforehand any preference
 * needed at start.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import org.junit.Test;

import java.math.BigDecimal;

/** Rules under jobs 3, 4 and 7: items as stored and totalled, the remembered lists, name case, a zero +=. */
public class ShopItemRulesTest extends AppTestBase {

	@Test
	public void storedLinesParseAndRoundTrip() {
		startMain();
		// A lone number is read as the price: empty name, quantity 1, no discount or tax,
		// unchecked.
		MainActivity.ShopItem bare = main.new ShopItem("12.5");
		assertEquals(" 12.5 1 0 0 N", line(bare));
		// a four-field line is name, price, discount, quantity
		assertEquals("Milk 2 3 10 0 N", line(main.new ShopItem("Milk``_2``_10``_3")));
		// Six fields are name, price, quantity, discount, tax and check mark; serialize keeps all
		// six, Y included.
		MainActivity.ShopItem checked = main.new ShopItem("Tea``_4``_2``_0``_7``_Y");
		assertEquals("Tea 4 2 0 7 Y", line(main.new ShopItem(checked.serialize())));
		// The toString form parses back unchecked.
		assertEquals("N", main.new ShopItem(checked.toString()).getChecked());
	}

	@Test
	public void fieldsAreNormalised() {
		startMain();
		// The constructor takes name, price, quantity, discount, tax: the name is title-cased, the
		// 13-digit price cut to 12 digits, -2 and -5 lose their sign, and the non-numeric tax
		// becomes 0.
		MainActivity.ShopItem item = main.new ShopItem("fresh mILK", "1234567890123", "-2", "-5", "x");
		assertEquals("Fresh Milk 123456789012 2 5 0 N", line(item));
		assertEquals("0", main.new ShopItem("x", "abc", "", "", "").getPrice());
		assertEquals("", main.new ShopItem("[12]", "1", "", "", "").getName());
	}

	@Test
	public void taxIsTakenOnTheDiscountedPriceUnlessTaxModeSaysFullPrice() {
		startMain();
		MainActivity.ShopItem item = main.new ShopItem("Oil", "40", "5", "10", "5");
		assertEquals(0, new BigDecimal("189").compareTo(item.getTotal()));   // 200 - 20 + 5% of 180
		// Though written after start, TAX_MODE still changes the next getTotal.
		prefs().edit().putString("TAX_MODE", "tax_on_price").commit();
		assertEquals(0, new BigDecimal("190").compareTo(item.getTotal()));   // 200 - 20 + 5% of 200
	}

	@Test
	public void bogoModes() {
		prefs().edit().putString("BOGO_MODE", "D").commit();
		startMain();
		click(R.id.act_add_item);
		type(R.id.quantity, "3");
		click(R.id.btnBogo);                       // "D": half off, the quantity stays
		assertEquals("3", text(R.id.quantity));
		assertEquals("50", text(R.id.discount));
		// Changed after start, the mode still applies at the next press.
		prefs().edit().putString("BOGO_MODE", "QD").commit();
		type(R.id.quantity, "1.5");
		type(R.id.discount, "0");
		click(R.id.btnBogo);                       // a fractional quantity cannot be doubled: no change
		assertEquals("1.5", text(R.id.quantity));
		assertEquals("0", text(R.id.discount));
	}

	@Test
	public void addUniqueValuePutsNewValuesFirstWithinTheLimit() {
		startMain();
		// The new value goes first and the list is cut to the limit of 3, so c drops off.
		main.addUniqueValue("TAXES_LIST", "d", "a,b,c", 3);
		assertEquals("d,a,b", prefs().getString("TAXES_LIST", ""));
		main.addUniqueValue("TAXES_LIST", "ab", "abc,b", 3);   // only whole entries match
		assertEquals("ab,abc,b", prefs().getString("TAXES_LIST", ""));
		main.addUniqueValue("TAXES_LIST", "b", "abc,b", 3);    // present: unchanged
		main.addUniqueValue("TAXES_LIST", " ", "abc,b", 3);    // blank: unchanged
		assertEquals("ab,abc,b", prefs().getString("TAXES_LIST", ""));
		// An empty current list gives the value alone.
		main.addUniqueValue("DISCOUNTS_LIST", "5", "", 3);
		assertEquals("5", prefs().getString("DISCOUNTS_LIST", ""));
	}

	@Test
	public void namesFollowTextCase() {
		prefs().edit().putString("TEXT_CASE", "sentence").commit();
		startMain();
		assertEquals("Hello world", main.applyCapitalization("hELLO wORLD"));
		// Set directly, this field, not TEXT_CASE, decides the case.
		main.capitalizationMode = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		assertEquals("Hello World", main.applyCapitalization("hELLO wORLD"));
		main.capitalizationMode = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
		assertEquals("HELLO WORLD", main.applyCapitalization("hELLO wORLD"));
		main.capitalizationMode = InputType.TYPE_CLASS_TEXT;                 // TEXT_CASE "none"
		assertEquals("hELLO wORLD", main.applyCapitalization("hELLO wORLD"));
	}

	@Test
	public void aZeroPlusAddsNothing() {
		startMain();
		// A typed 0. counts as zero, so pressing btn_11 keeps the total at 0 and the static items
		// list empty.
		keys("0.");
		click(R.id.btn_11);
		assertEquals("0", text(R.id.txtTotal));
		assertTrue(MainActivity.items.isEmpty());
	}

	/**
	 * Fields in stored order, space-separated; an empty name leaves a leading space.
	 */
	private static String line(MainActivity.ShopItem i) {
		return i.getName() + " " + i.getPrice() + " " + i.getQuantity() + " " + i.getDiscount() + " " + i.getTax() + " " + i.getChecked();
	}
}
