/*
 * Tests the rates popup opened by act_overall. The saved exchange rate, tax, discount and both
 * currency spinners land in preferences, and a single chosen currency forces the rate back to 1.
 * The rate link needs both currencies before it starts a view intent.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Shadows;

public class Job09RatesTest extends SavedListTestBase {

	/**
	 * Idles after setSelection because the spinner's selection callback is posted rather than run
	 * at once.
	 */
	private void select(int spinner, int position) {
		((Spinner) view(spinner)).setSelection(position);
		idle();
	}

	/** The popup stores exchange rate, overall tax and discount and both currencies. */
	@Test
	public void ratesPopupSavesRatesAndCurrencies() {
		startMain();
		click(R.id.act_overall);
		assertEquals(View.VISIBLE, view(R.id.currencyView).getVisibility());
		// Positions 1 and 3 of the spinners are stored as AUD and CAD.
		select(R.id.local_currency, 1);
		select(R.id.home_currency, 3);
		type(R.id.multiplier, "2");
		type(R.id.tax, "10");
		type(R.id.odiscount, "5");
		click(R.id.btnSaveRate);
		assertEquals("Changes Saved.", snack());
		assertEquals("2", prefs().getString("MULTIPLIER", ""));
		assertEquals("10", prefs().getString("TAX", ""));
		assertEquals("5", prefs().getString("DISCOUNT", ""));
		assertEquals("AUD", prefs().getString("LOCAL_CURRENCY", ""));
		assertEquals("CAD", prefs().getString("HOME_CURRENCY", ""));
		assertEquals(View.GONE, view(R.id.currencyView).getVisibility());
	}

	/** A new rate with only one currency chosen is reset to 1. */
	@Test
	public void singleCurrencyResetsRate() {
		startMain();
		click(R.id.act_overall);
		select(R.id.local_currency, 2);
		// Multiplier 3 is typed, yet with only the local currency set the saved value is 1.
		type(R.id.multiplier, "3");
		click(R.id.btnSaveRate);
		assertEquals("Changes Saved.\nSingle currency. Exch Rate reset to 1.", snack());
		assertEquals("1", prefs().getString("MULTIPLIER", ""));
	}

	/** The link asks for both currencies, then opens xe.com from home to local. */
	@Test
	public void exchangeRateLink() {
		startMain();
		click(R.id.act_overall);
		click(R.id.link_currency);
		assertEquals("Please select Local & Home currency first", snack());
		select(R.id.local_currency, 1);
		select(R.id.home_currency, 3);
		click(R.id.link_currency);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent web = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The home currency CAD is From and the local AUD is To; the URL itself serves as the
		// failure message.
		assertTrue(web.getDataString(), web.getDataString().endsWith("From=CAD&To=AUD"));
	}
}
