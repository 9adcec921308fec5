package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ExpandableListView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements com.maltaisn.calcdialog.a_2.p_2 {

	ExpandableListView ingredientListView;
	ItemAdapter listAdapter;
	int currencyPosition;
	int itemsPerPage;
	int actionBarLevel;
	int budgetHeight;
	int reportFontSize;
	AutoListAdapter calcDialog;
	static String[] autoCompleteEntries = null;
	static ArrayList items = new ArrayList();
	static int[] itemFieldIds = { R.id.discount, R.id.quantity, R.id.itemtax, R.id.item_name, R.id.item_value };
	static int[] settingFieldIds = { R.id.tax, R.id.odiscount, R.id.multiplier, R.id.local_currency, R.id.home_currency };
	String currency;
	BigDecimal multiplier = BigDecimal.ONE;
	BigDecimal taxRate, discountRate = taxRate = BigDecimal.ZERO;
	String headerText = "";
	String footerText = "";
	boolean dirty = false;
	int[] inputFieldIds;
	String[] currencyNames;
	boolean isQuickMenuVisible;
	int[] bubbleViewIds;
	private static final String[] keypadLabels2 = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "+=" };
	private String currentInput;
	private static String displayValue = "0";
	int decimalPlaces2;
	SharedPreferences prefs2;

	/**
	 * Builds one display string per item plus a final totals row. Fields are joined with "``_".
	 * Item rows carry name, price text and checked flag; the totals row starts with "`__" and has
	 * only label and amounts. Returns null for a null or empty list.
	 */
	ArrayList buildPlainReport(final ArrayList items) {

		if (items == null || items.isEmpty()) {
			return null;
		}

		decimalPlaces2 = 0;

		headerText = footerText = "";
		final ArrayList out = new ArrayList();
		// Any DECIMALS value other than "auto" must be an integer string, or parseInt throws
		// NumberFormatException.
		String d = prefs.getString("DECIMALS", "auto");
		boolean isRTLPref = prefs.getBoolean("IS_RTL", false);

		if (!d.equals("auto")) {
			decimalPlaces2 = Integer.parseInt(d);
		}
		else { //determine decimal places to display automatically
			decimalPlaces2 = 0; //reset
			for (int i = 0; i < items.size(); i++) {
				final ListItem currentItem = (ListItem) items.get(i);
				// check Item Price
				int len = countDecimalPlaces(currentItem.getPrice());
				if (len > decimalPlaces2) {
					decimalPlaces2 = len;
				}
				// Rates are checked as fractions. Tax "5" becomes 0.05, which has two places and
				// raises the display to 2 (3 with IS_RTL). Tax "10" becomes 0.1, which stays below
				// 2 and changes nothing.
				if (decimalPlaces2 < 2) { //check discount and tax rates
					if (countDecimalPlaces(((parseNumber(currentItem.getDiscount()) / 100.0)) + "") < 2
							&&
							countDecimalPlaces(((parseNumber(currentItem.getTax()) / 100.0)) + "") < 2
							)
						continue; //no need to open up for two decimal place display
					if (isRTLPref) {
						if (decimalPlaces2 < 3)
							decimalPlaces2 = 3;
					}
					else {
						if (decimalPlaces2 < 2)
							decimalPlaces2 = 2;
					} //arbitrary two decimal places
				} //end if
			} //end for
		} //end else

		// These two start at 6 and only grow. Each maxVisibleLength call keeps the widest rendered
		// text seen so far: itemsPerPage for the label column, actionBarLevel for the amount
		// column.
		itemsPerPage = 6;
		actionBarLevel = 6;

		BigDecimal total = BigDecimal.ZERO;
		BigDecimal qty, discount, tax, netPrice, taxval;
		BigDecimal totalTaxValue = BigDecimal.ZERO;
		BigDecimal totalDiscount = totalTaxValue;
		BigDecimal originalMoneyTotal = totalDiscount;
		BigDecimal discountAmt;

		final boolean taxOnDiscount = isTaxOnDiscount();
		final String currencySym = getCurrencySymbol();
		final String currencySymAbbr = getCurrencyLabel();

		for (int i = 0; i < items.size(); i++) {

			final ListItem currentItem = (ListItem) items.get(i);
			String netPriceDetail = "";
			String netPriceText = currentItem.getPrice();

			boolean isSerial = prefs.getBoolean("IS_LIST_SERIAL_ON", true);
			String sn = "";
			if (isSerial) {
				sn = String.format("%d. ", i + 1);
			}

			String itemName = sn + currentItem.getName();
			itemsPerPage = maxVisibleLength(itemName, itemsPerPage);

			if (netPriceText.equals("")) {
				netPriceText = "0"; //must have a value
			}

			netPrice = parseDecimalOr(netPriceText, "0");
			qty = parseDecimalOr(currentItem.getQuantity(), "1");
			discount = parseDecimalOr(currentItem.getDiscount(), "0");
			tax = parseDecimalOr(currentItem.getTax(), "0");
			// The detail line appears only when quantity, discount or tax alters the price, e.g.
			// "$10x2 -D10% +T5%". A plain single item shows no second line.
			if (!isOne(qty) || !isZero(discount) || !isZero(tax)) {
				BigDecimal unitPrice = netPrice; //keep
				netPrice = netPrice.multiply(qty);
				netPriceDetail = currencySym + unitPrice + "x" + (qty.toString()); //modify
			}

			taxval = BigDecimal.ZERO;
			discountAmt = BigDecimal.ZERO;

			if (!isZero(discount)) {
				netPriceDetail += netPriceDetail.equals("") ? "-D" : " -D";
				discountAmt = calcPercent(netPrice, discount);
				netPriceDetail += discount.abs().toString() + "%";
			}

			if (!isZero(tax)) {
				netPriceDetail += netPriceDetail.equals("") ? "+T" : " +T";
				// With tax-on-discount, the tax base is the price after the item discount. For
				// 10x2 with -D10% and +T5%, that base is 18 instead of 20.
				taxval = taxOnDiscount ? calcPercent(netPrice.subtract(discountAmt), tax) : calcPercent(netPrice, tax);
				netPriceDetail += tax.toString() + "%";
			}

			// These sums must run before netPrice is reduced and increased below, because
			// originalMoneyTotal needs the pre-discount, pre-tax amount.
			totalDiscount = totalDiscount.add(discountAmt);
			totalTaxValue = totalTaxValue.add(taxval);
			originalMoneyTotal = originalMoneyTotal.add(netPrice);
			netPrice = netPrice.subtract(discountAmt);
			netPrice = netPrice.add(taxval);
			total = total.add(netPrice);

			if (!netPriceDetail.equals("")) {
				netPriceDetail = "&nbsp;&nbsp;&nbsp(" + netPriceDetail + ")";
			}

			itemsPerPage = maxVisibleLength(netPriceDetail, itemsPerPage);

			netPriceText = currencySym + formatCurrency(netPrice, decimalPlaces2);

			actionBarLevel = maxVisibleLength(netPriceText, actionBarLevel);

			if (!isOne(multiplier)) {
				int mdp = countDecimalPlaces(multiplier.toString());
				mdp = mdp < decimalPlaces2 ? decimalPlaces2 : mdp;
				String netPriceTextX = currencySymAbbr + "<i>"
						+ formatCurrency(netPrice.multiply(multiplier), mdp) + "</i>";
				actionBarLevel = maxVisibleLength(netPriceTextX, actionBarLevel);
				netPriceText += "<br/>" + netPriceTextX;
			}
			if (netPriceDetail.equals("")) {
				out.add(itemName + "``_" + netPriceText + "``_" + currentItem.getChecked());
			}
			else {
				out.add(itemName + "<br/>"
						+ netPriceDetail + "``_" + netPriceText + "``_" + currentItem.getChecked());
			}
		}

		// total stats - beg
		boolean isVerbose = anyFlagSet(true, "IS_VERBOSE_TOTAL_ON");
		// Without verbose totals, the first total line shows the after-item total rather than the
		// raw sum.
		if (!isVerbose)
			originalMoneyTotal = total;

		String netPriceText = "<b>" + currencySym + formatCurrency(originalMoneyTotal, decimalPlaces2) + "</b>";
		actionBarLevel = maxVisibleLength(netPriceText, actionBarLevel);

		String label;
		if (isVerbose) {
			if (!isZero(totalDiscount) || !isZero(totalTaxValue)) {
				label = "`__<b>Sub Total</b>";

				if (!isZero(totalDiscount)) {
					label += "<br/><font color='#660000'>Item Discounts (-)</font>";
					String discountText = "<br/><font color='#660000'>" + currencySym
							+ formatCurrency(totalDiscount, decimalPlaces2) + "</font>";
					netPriceText += discountText;
					itemsPerPage = maxVisibleLength("<br/><font color='#660000'>Item Discounts (-)</font>", itemsPerPage);
					actionBarLevel = maxVisibleLength(discountText, actionBarLevel);
				}

				if (!isZero(totalTaxValue)) {
					label = label + "<br/><font color='#660000'>Item Taxes (+)</font>";
					String taxText = "<br/><font color='#660000'>" + currencySym
							+ formatCurrency(totalTaxValue, decimalPlaces2) + "</font>";
					netPriceText += taxText;
					itemsPerPage = maxVisibleLength("<br/><font color='#660000'>Item Taxes (+)</font>", itemsPerPage);
					actionBarLevel = maxVisibleLength(taxText, actionBarLevel);
				}

				label = label + "<br/><b>TOTAL</b>";
				String totalText = "<br/><b>" + currencySym
						+ formatCurrency(total, decimalPlaces2) + "</b>";
				netPriceText += totalText;
				itemsPerPage = maxVisibleLength("<br/><b>TOTAL</b>", itemsPerPage);
				actionBarLevel = maxVisibleLength(totalText, actionBarLevel);
			}
			else {
				label = "`__<b>TOTAL</b>";
			}
		}
		else
			label = "`__<b>TOTAL</b>";
		// total stats - end

		int tdp;
		boolean isTaxable = !isZero(taxRate) || !isZero(discountRate);

		if (isTaxable) { //financial stats

			// Overall rates always show at least two decimals, even if every item price is whole.
			if (decimalPlaces2 == 0) {
				decimalPlaces2 = 2; //restore arbitrary two decimal place display
			}

			// From here these hold only the overall discount and tax. Item-level amounts are
			// already inside total, so keeping them would subtract and add them twice.
			totalDiscount = BigDecimal.ZERO;
			totalTaxValue = BigDecimal.ZERO;

			if (!isZero(discountRate)) {
				String discountLabel = "Overall Discount @ " + discountRate + "%";
				itemsPerPage = maxVisibleLength(discountLabel, itemsPerPage);
				label = label + "<br/>" + discountLabel;
				// The overall discount is taken from total, which already includes item discounts
				// and taxes.
				taxval = calcPercent(total, discountRate);
				tdp = countDecimalPlaces(taxval.toString());
				String discountText = currencySym
						+ formatCurrency(taxval, tdp < decimalPlaces2 ? decimalPlaces2 : tdp);
				actionBarLevel = maxVisibleLength(discountText, actionBarLevel);
				netPriceText += "<br/>" + discountText;
				totalDiscount = taxval;
			}

			if (!isZero(taxRate)) {
				String taxLabel = "Overall Tax @ " + taxRate + "%";
				itemsPerPage = maxVisibleLength(taxLabel, itemsPerPage);
				label = label + "<br/>" + taxLabel;
				taxval = taxOnDiscount
						? calcPercent(total.subtract(totalDiscount), taxRate)
						: calcPercent(total, taxRate);
				tdp = countDecimalPlaces(taxval.toString());
				String taxText = currencySym
						+ formatCurrency(taxval, tdp < decimalPlaces2 ? decimalPlaces2 : tdp);
				actionBarLevel = maxVisibleLength(taxText, actionBarLevel);
				netPriceText += "<br/>" + taxText;
				totalTaxValue = taxval;
			}

			itemsPerPage = maxVisibleLength("<b>Grand TOTAL</b>", itemsPerPage);
			label = label + "<br/><b>Grand TOTAL</b>";
			// The grand total uses the larger of the current display decimals and the tax amount's
			// own decimals.
			int mtdp = countDecimalPlaces(totalTaxValue.toString());
			mtdp = mtdp < decimalPlaces2 ? decimalPlaces2 : mtdp;
			// Grand total = item total + overall tax - overall discount.
			originalMoneyTotal = total.add(totalTaxValue).subtract(totalDiscount);
			String grandTotalText = "<b>" + currencySym + formatCurrency(originalMoneyTotal, mtdp) + "</b>";
			actionBarLevel = maxVisibleLength(grandTotalText, actionBarLevel);
			netPriceText += "<br/>" + grandTotalText;

		}
		if (!isOne(multiplier)) {
			int mdp = countDecimalPlaces(multiplier.toString());
			// The converted amount shows at least as many places as the multiplier has. A
			// multiplier of 1.355 gives 3 places even when decimalPlaces2 is 2.
			mdp = mdp < decimalPlaces2 ? decimalPlaces2 : mdp;
			String multipliedText = currencySymAbbr + "<i>"
					+ formatCurrency(originalMoneyTotal.multiply(multiplier), mdp) + "</i>";
			actionBarLevel = maxVisibleLength(multipliedText, actionBarLevel);
			netPriceText += "<br/>" + multipliedText;
		}

		out.add(label + "``_" + netPriceText);

		return out;
	}

	/**
	 * Measures the rendered length, so tags and entities do not count. "<b>TOTAL</b>" counts as 5.
	 */
	int maxVisibleLength(final String val, final int max) {
		return Math.max(Html.fromHtml(val).toString().length(), max);
	}

	void showStatistics() {

		if (items.isEmpty()) {
			showMessage("List is empty. No statistics to display.");
			return;
		}

		final ListItem currentItem = (ListItem) items.get(0); //initialize min & max

		// The average divides the total by summed quantities, not row count, rounded HALF_UP to 2
		// places. A zero quantity sum leaves it at 0 instead of dividing by zero.
		final BigDecimal total = computeGrandTotal();
		final BigDecimal line = new BigDecimal(items.size());
		BigDecimal count = BigDecimal.ZERO;
		BigDecimal top = count;

		for (int i = 0; i < items.size(); i++) {
			// Each quantity must be a number BigDecimal can parse, or the constructor throws
			// NumberFormatException.
			count = count.add(new BigDecimal(((ListItem) items.get(i)).getQuantity()));
			top = top.add(new BigDecimal(((ListItem) items.get(i)).getWholeQuantity()));
		}

		BigDecimal average = BigDecimal.ZERO;
		if (!isZero(count)) {
			average = total.divide(count, 2, RoundingMode.HALF_UP);
		}

		BigDecimal max = new BigDecimal(currentItem.getPrice());
		BigDecimal min = new BigDecimal(currentItem.getPrice());
		for (int i = 1; i < items.size(); i++) {
			BigDecimal data = ((ListItem) items.get(i)).getTotal();
			if (data.compareTo(min) < 0) {
				min = data;
			}
			if (data.compareTo(max) > 0) {
				max = data;
			}
		}

		final String msg = "<font face=\"monospace\">Row Count..: <b>" + line + "</b><br/>Item Count.: <b>" + top + "</b><br/><br/>Quantity...: <b>"
				+ count + "</b><br/>Total......: <b>" + total + "</b><br/><br/>Average....: <b>"
				+ average + "</b><br/>Maximum....: <b>" + max + "</b><br/>Minimum....: <b>"
				+ min + "</b><br/></font>";

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle("List Statistics");
		builder.setMessage(Html.fromHtml(msg));
		builder.setCancelable(true);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		builder.show();
	}

	/**
	 * Same totals logic as buildPlainReport, but returns ReportRow objects and does not track
	 * column widths. Returns null for a null or empty list.
	 */
	ArrayList buildRows(final ArrayList items) {

		if (items == null || items.isEmpty()) {
			return null;
		}

		decimalPlaces2 = 0;

		headerText = footerText = "";
		final ArrayList out = new ArrayList();
		String d = prefs.getString("DECIMALS", "auto");

		if (!d.equals("auto")) {
			decimalPlaces2 = Integer.parseInt(d);
		}
		else { //determine decimal places to display automatically
			decimalPlaces2 = 0; //reset
			for (int i = 0; i < items.size(); i++) {
				final ListItem currentItem = (ListItem) items.get(i);
				// check Item Price
				int len = countDecimalPlaces(currentItem.getPrice());
				if (len > decimalPlaces2) {
					decimalPlaces2 = len;
				}
				if (decimalPlaces2 < 2) { //check discount and tax rates
					// The threshold here is below 1 rather than below 2, so a rate whose fraction
					// has one decimal place also raises the display to two places.
					if (countDecimalPlaces(((parseNumber(currentItem.getDiscount()) / 100.0)) + "") < 1
							&&
							countDecimalPlaces(((parseNumber(currentItem.getTax()) / 100.0)) + "") < 1
							)
						continue; //no need to open up for two decimal place display
					decimalPlaces2 = 2; //arbitrary two decimal places
				}
			}
		}

		BigDecimal total = BigDecimal.ZERO;
		BigDecimal qty, discount, tax, netPrice, taxval, discountval, discountAmt;
		BigDecimal originalMoneyTotal = total;
		BigDecimal totalDiscount = originalMoneyTotal;
		BigDecimal totalTaxValue = totalDiscount;

		for (int i = 0; i < items.size(); i++) {

			final ListItem currentItem = (ListItem) items.get(i);
			String netPriceDetail = "";

			String netPriceText = currentItem.getPrice();
			String itemName = currentItem.getName();

			if (netPriceText.equals("")) {
				netPriceText = "0"; //must have a value
			}

			netPrice = parseAmount(netPriceText);
			qty = parseDecimal(currentItem.getQuantity());
			discount = parseAmount(currentItem.getDiscount());
			discountval = BigDecimal.ZERO;
			tax = parseAmount(currentItem.getTax());
			if (!isOne(qty) || !isZero(discount) || !isZero(tax) || !isZero(discountval)) {
				BigDecimal unitPrice = netPrice; //keep
				netPrice = netPrice.multiply(qty);
				netPriceDetail = getCurrencySymbol() + unitPrice
						+ "x" + (qty.toString()); //modify
			}

			taxval = BigDecimal.ZERO;
			discountAmt = BigDecimal.ZERO;

			if (!isZero(discount)) {
				netPriceDetail += netPriceDetail.equals("") ? "-D" : " -D";
				discountAmt = calcPercent(netPrice, discount);
				netPriceDetail += discount.abs().toString() + "%";
			}

			if (!isZero(tax)) {
				netPriceDetail += netPriceDetail.equals("") ? "+T" : " +T";
				taxval = isTaxOnDiscount() ?
						calcPercent((netPrice.subtract(discountAmt)).subtract(discountval), tax)
						: calcPercent(netPrice, tax);
				netPriceDetail += tax.toString() + "%";
			}

			if (!isZero(discountval)) {
				netPriceDetail += netPriceDetail.equals("") ? "-D" : " -D";
				netPriceDetail += discountval.toString() + getCurrencySymbol();
			}

			// The running totals must be updated before netPrice is replaced with the final line
			// amount.
			originalMoneyTotal = originalMoneyTotal.add(netPrice);
			totalDiscount = totalDiscount.add(discountAmt).add(discountval);
			totalTaxValue = totalTaxValue.add(taxval);

			netPrice = (((netPrice.subtract(discountAmt)).subtract(discountval)).add(taxval));
			total = total.add(netPrice);

			netPriceText = formatCurrency(netPrice, decimalPlaces2);

			netPriceText = getCurrencySymbol() + netPriceText;

			if (!isOne(multiplier)) {
				int mdp = countDecimalPlaces(multiplier.toString());
				mdp = mdp < decimalPlaces2 ? decimalPlaces2 : mdp;
				netPriceText += "<br/>" + getCurrencyLabel() + formatCurrency(netPrice.multiply(multiplier), mdp);
			}

			out.add(new ReportRow(itemName, netPriceText, netPriceDetail, false, false));

		}

		String currencySym = getCurrencySymbol();

		// total stats - beg
		boolean isVerbose = anyFlagSet(true, "IS_VERBOSE_TOTAL_ON");
		if (!isVerbose)
			originalMoneyTotal = total;

		String netPriceText = currencySym + formatCurrency(originalMoneyTotal, decimalPlaces2);
		netPriceText = "<b>" + netPriceText + "</b>";

		String label;
		if (isVerbose) {
			if (!isZero(totalDiscount) || !isZero(totalTaxValue)) {
				label = "<b>Sub Total</b>";
				if (!isZero(totalDiscount)) {
					label += "<br/>Item Discounts (-)";
					netPriceText += "<br/>" + currencySym + formatCurrency(totalDiscount, decimalPlaces2);
				}
				if (!isZero(totalTaxValue)) {
					label = label + "<br/>Item Taxes (+)";
					netPriceText += "<br/>" + currencySym + formatCurrency(totalTaxValue, decimalPlaces2);
				}
				label = label + "<br/><b>TOTAL</b>";
				netPriceText += "<br/><b>" + currencySym
						+ formatCurrency(total, decimalPlaces2) + "</b>";
			}
			else {
				label = "<b>TOTAL</b>";
			}
		}
		else
			label = "<b>TOTAL</b>";
		// total stats - end

		int tdp;
		// Either overall rate being non-zero adds the overall discount, overall tax and Grand
		// TOTAL lines.
		boolean isTaxable = !isZero(taxRate) || !isZero(discountRate);

		if (isTaxable) { //financial stats

			if (decimalPlaces2 == 0) {
				decimalPlaces2 = 2; //restore arbitrary two decimal place display
			}

			totalDiscount = BigDecimal.ZERO;
			totalTaxValue = BigDecimal.ZERO;

			if (!isZero(discountRate)) {
				label = label + "<br/>" + "Overall Discount @ " + discountRate + "%";
				taxval = calcPercent(total, discountRate);
				tdp = countDecimalPlaces(taxval.toString());
				netPriceText += "<br/>" + currencySym
						+ formatCurrency(taxval, tdp < decimalPlaces2 ? decimalPlaces2 : tdp);
				totalDiscount = taxval;
			}

			// When tax-on-discount is set, the tax base is total minus only the overall discount
			// from the block above.
			if (!isZero(taxRate)) {
				label = label + "<br/>" + "Overall Tax @ " + taxRate + "%";
				taxval = isTaxOnDiscount()
						? calcPercent(total.subtract(totalDiscount), taxRate)
						: calcPercent(total, taxRate);
				tdp = countDecimalPlaces(taxval.toString());
				netPriceText += "<br/>" + currencySym
						+ formatCurrency(taxval, tdp < decimalPlaces2 ? decimalPlaces2 : tdp);
				totalTaxValue = taxval;
			}

			label = label + "<br/><b>Grand TOTAL</b>";
			int mtdp = countDecimalPlaces(totalTaxValue.toString());
			mtdp = mtdp < decimalPlaces2 ? decimalPlaces2 : mtdp;
			originalMoneyTotal = total.add(totalTaxValue).subtract(totalDiscount);
			netPriceText += "<br/><b>" + currencySym
					+ formatCurrency(originalMoneyTotal, mtdp) + "</b>";
		}
		if (!isOne(multiplier)) {
			int mdp = countDecimalPlaces(multiplier.toString());
			mdp = mdp < decimalPlaces2 ? decimalPlaces2 : mdp;
			String multipliedText = formatCurrency(originalMoneyTotal.multiply(multiplier), mdp);
			netPriceText += "<br/>" + getCurrencyLabel() + "<i>" + multipliedText + "</i>";

		}
		out.add(new ReportRow(label, netPriceText, "", true, false));
		return out;
	}

	/**
	 * setPackage limits the intent to the Play Store app. If it cannot be started, the exception
	 * is swallowed and nothing is shown.
	 */
	public void openInPlayStore(final String token) {
		try {
			startActivity(new Intent(
					"android.intent.action.VIEW",
					Uri.parse(token)).setPackage("com.android.vending"));
		}
		catch (Exception ignore) {
		}
	}

	void showApplyTaxDialog() {

		// step 1
		if (items.isEmpty()) {
			showMessage("List is empty. Nothing to set tax for.");
			return;
		}

		// If checkboxes are off, they are turned on and the dialog is not opened, so the user can
		// first tick items and then call this again.
		if (!anyFlagSet(true, "IS_CHECKBOX_ON")) {
			putBooleanPref("IS_CHECKBOX_ON", true);
			showMessage("Please select one or more items to apply tax.");
			return;
		}

		int itemsSelected = 0;
		for (int i = 0; i < items.size(); i++) {
			if ((((ListItem) items.get(i)).getChecked()).equals("Y")) {
				itemsSelected++;
			}
		}

		if (itemsSelected == 0) { //no items checked
			showMessage("Please select one or more items to apply tax.");
			return;
		}

		// step 2
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("Tax Tool: Apply Tax");
		builder.setMessage("Please enter a tax figure in percentage (%) to apply to " + itemsSelected + " selected items.\n");

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Input is limited to 6 characters of decimal digits. An empty entry is still applied as
		// the tax text.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		builder.setView(input);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				String nTax = input.getText().toString();

				// step 3: commit - beg
				int itemsChecked = 0;
				final int len = items.size();

				for (int i = len - 1; i >= 0; i--) {

					// Each checked entry is replaced with an updated copy rather than changed in
					// place.
					ListItem item = new ListItem((ListItem) items.get(i));

					if ((item.getChecked()).equals("Y")) {
						item.setTax(nTax);
						items.set(i, item);
						itemsChecked++;
						// Only named items are remembered for autocomplete, together with their
						// new tax.
						if (!item.getName().equals("")) {
							rememberAutoComplete(item.getName(), item.getPrice(), item.getTax());
						}
					}
				}
				// step 3: commit - end

				refreshList();
				showMessage("Tax of " + nTax + "% applied to " + itemsChecked + " items.");

			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * Left-pads text to maxWidth using its rendered length, then adds one separator: a space
	 * before non-blank text, or padChar when the text is blank. "<b>12</b>" at width 5 gets a pad
	 * for 3 characters.
	 */
	public String padToWidth(final String txt, final int maxWidth, final String padChar) {
		int txtLen = Html.fromHtml(txt.trim()).toString().length();
		int len = maxWidth - txtLen;
		String s = (len > 0) ? repeatString(padChar, len) : "";
		s += txt.trim().equals("") ? padChar + txt : " " + txt;
		return s;
	}

}
