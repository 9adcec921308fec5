package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Html;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import app.ui.HighlightListAdapter;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements com.maltaisn.calcdialog.a_2.p_2 {
	EditMode editMode;
	int homeCurrencyIndex;
	boolean autoValueEnabled;
	boolean autoTaxEnabled;
	String currencyCode;
	int itemsPerPage;
	int actionBarLevel;
	ItemAdapter listAdapter;
	AutoListAdapter calcDialog;
	/**
	 * Static, so the list is shared by every instance of this activity.
	 */
	static ArrayList items = new ArrayList();
	static ArrayList savedItems;
	public static int activeItem;
	int fontSizeIndex;
	int reportFontSize;
	int currencyPosition;
	SharedPreferences prefs2;
	BigDecimal totalAmount;
	String appVersion;
	List categoryNames;
	private File backupFile;

	class Adjustment {

		public String itemName;
		public String discount;
		public String tax;

		public Adjustment(String encoded) {
			// Format is name;`_discount;`_tax, the inverse of toString. Missing or trailing empty
			// fields default to "0", so "Milk;`_;`_" has discount and tax "0".
			String[] parts = encoded.split(";`_");
			itemName = parts.length > 0 ? applyCapitalization(parts[0]) : "";
			discount = parts.length > 1 ? parts[1] : "0";
			tax = parts.length > 2 ? parts[2] : "0";
		}

		/**
		 * Readable description: the name, followed by the value and tax when they are set
		 */
		public String describe() {
			// A value counts as unset only when it is empty or made only of '0' characters; "0.00"
			// leaves a "." and counts as set.
			boolean noDiscount = discount.replace("0", "").equals("");
			boolean noTax = tax.replace("0", "").equals("");

			// Capitalization is written back to itemName on every call.
			itemName = applyCapitalization(itemName);

			if (noDiscount && noTax)
				return itemName;
			else if (noTax)
				return itemName + " (" + getCurrencySymbol() + discount + ")";
			else if (noDiscount)
				return itemName + " (T" + tax + "%)";

			return itemName + " (" + getCurrencySymbol() + discount + ", T" + tax + "%)";
		}

		@Override
		public String toString() {
			return applyCapitalization(itemName)
					+ ";`_"+ discount
					+ ";`_"+ tax;
		}
	};

	ArrayList listItems = new ArrayList();
	
	ArrayList undoHistory = new ArrayList();
	int historyIndex = -1;
	
	boolean autoCompleteMode = false;
	MultiAutoCompleteTextView quickListInput;
	
	private final static String[] keypadLabels = {
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "+="
	};
	
	int[] emptyListMenuIcons;
	boolean isQuickMenuVisible;
	
	private static String displayValue = "0";
	int[] bubbleViewIds;
	
	boolean helpStarted;
	
	boolean fromShoppingList;
	int[] actionIds2;
    int[] iconIds;
    
    String[] defaultQuickActions;

	boolean isAutoSave;
	int autoSaveDelay;
	
	String currencySymbol;
	BigDecimal balance;
	boolean budgetExceeded;

	void saveSortType(String sortKey){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("SORT_TYPE", sortKey);
		editor.apply();
		
		updateList(true);
	}
	
	public String padText(String content, int targetLength, String fillChar) {
	    // Length is measured on the rendered HTML, so tags and entities count as shown: "a&amp;b"
	    // counts as 3.
	    int paddingLength = targetLength - Html.fromHtml(content.trim()).toString().length();
	    String filling = paddingLength > 0 ? repeatString(fillChar, paddingLength) : "";
	    // Blank content is followed by fillChar instead of a space.
	    if ( content.trim().equals("") )
    		return content + fillChar + filling;
		return content + " " + filling;
	}
	
	/**
	 * Parses a free typed line into an item: up to 4 trailing numbers become columns, the rest is the name
	 * @param line
	 */
	ShopItem parseItemLine(String line) {
		if ( line.equals("") )
			return null;
		
		line = line.replaceAll("[\"']", "");
		// Commas and semicolons become spaces, so "1,50" is read as two numbers, 1 and 50.
		line = line.replace(';',' ').replace(',',' ').trim();

		// Lines starting with "#" are skipped like blank ones.
		if ( line.equals("") || line.startsWith("#"))
			return null;
		
		String[] parts = line.split("\\s+");
		int length = parts.length;
		
		//Auto detect prices and columns. Scan from the last and work right to left, until max (4) are picked up
		ArrayList itemCols = new ArrayList();
		int colPriceCount = 0;
		boolean isNameFound = false;
		// Scans right to left, taking at most 4 trailing numbers. The first non-number, or the 5th
		// number, and everything to its left become the name, so "1 2 3 4 5" keeps "1" in the
		// name.
		for ( int i=length-1; i>=0; i-- ) {
			if ( isNumeric(parts[i]) && colPriceCount < 4 ) { 
				itemCols.add(parts[i]);
				++colPriceCount;
			} else {
				itemCols.add(joinPrefix(parts,i));	//Join Rest
				isNameFound=true;
				break;
			}
		}

		// An all-number line of up to 4 values gets an empty name.
		if ( !isNameFound )
			itemCols.add("");
		
		int displayColCount = itemCols.size();
		StringBuilder output = new StringBuilder((String)itemCols.get(displayColCount-1));
		// Columns were collected in reverse, so walking back from the end restores typed order
		// with the name first.
		for ( int i=displayColCount-2; i>=0; i-- ) 
			output.append("``_"+(String)itemCols.get(i));

		// Pads to exactly four value columns after the name: "Milk 2 1.50" becomes
		// "Milk``_2``_1.50``_``_", five fields in all.
		for ( int i=0; i<4-(displayColCount-1); i++ )
			output.append("``_");

		return new ShopItem(output.toString());
	}
	/**
	 * Finds the position of the saved item with the supplied index, or -1
	 * @param indexVal
	 */
	int findItemIndex(int indexVal) {
		//Check fail conditions
		if ( savedItems == null)
			return -1;
		
		// Linear search returning the first saved item whose getIndex matches.
		for ( int i=0; i<savedItems.size(); i++ ) 
			if ( ((ShopItem)savedItems.get(i)).getIndex() == indexVal )
				return i;

		return -1;
	}
	
	/**
	 * Provides help options to the user
	 */
	void showQuickHelp() {
		// listItems and listImages are parallel, 27 entries each. Keep them the same length and
		// order.
		String[] listItems = {
			"Open application main menu. Alternatively, click result text box.",
			"Show/hide keyboard. Expands list to full screen",
			"The blue quick launch bar can be customised or hidden in Settings page.",
			"Press after typing each number/price. Long press to subtract.",
			"Clear list. Click twice to clear result box. To delete items selectively, use Delete Items option",
			"Undo last action. Long press to Redo.",
			"Backspace. Long press to clear result box.",
			
			"Add a new item. To edit item, touch the item row.",
			"Quick List to free type items. Alternatively, double click list.",
			"For item level discount/tax as %, touch row. For discount as value ($5 off), add a row in main list.",
			"Overall Tax/VAT, Discount & Currency configuration.",
			"Save active list to archive or as item picker.",
			"Load saved lists or use as item picker.",
			"Budget entry to set upper limit warning.",
			
			"Right swipe to increment item quantity.",
			"Left swipe to decrement. Deletes item if quantity is 0 or 1.",
			"View Summary Bill/Receipt (touch TOTAL row).",
			"View active list statistics (double click total).",
			"Sort active list by name, value or time of entry.",
			"Change list font size.",
			"Export/send active list via Mail/Copy/Bluetooth.",
			
			"Price Compare Tool: Find out the cheaper product",
			"Tax Tool: Find out the cheaper product",
			"Auto Complete entries, pick from or delete.",
			"Scan item barcode (PRO only).",
			"Input items via voice (PRO only).",
			"Settings: Application preferences."
		};
		Integer[] listImages = {
			R.drawable.help_menu,
			R.drawable.help_keyboard,
			R.drawable.help_quicklaunch,
			R.drawable.help_plus,
			R.drawable.help_clear,
			R.drawable.undo_button_normal,
			R.drawable.red_button_normal,
				
			R.drawable.menu_plus,
			R.drawable.menu_quick_list,
			R.drawable.help_discount,
			R.drawable.menu_overall,
			R.drawable.menu_save_list,
			R.drawable.menu_load_list,
			R.drawable.help_budget,
			
			R.drawable.help_right,
			R.drawable.help_left,
			R.drawable.menu_report,
			R.drawable.menu_stats,
			R.drawable.menu_sort,
			R.drawable.menu_font_size,
			R.drawable.menu_export,
			
			R.drawable.menu_comparator,
			R.drawable.menu_tax_tool,
			R.drawable.menu_autocomplete,
			R.drawable.menu_barcode,
			R.drawable.help_mic,
			R.drawable.menu_settings
		};

		HighlightListAdapter listAdapter = new HighlightListAdapter(this, listItems, listImages, activeItem, activeItem*3, null, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(loadDrawable(R.drawable.ic_help));
		alert.setTitle("Quick Help");
		alert.setAdapter(listAdapter, null);
		alert.setPositiveButton("Detailed Help", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int arg1) {
				openHelp();
			}
		});
		alert.setNegativeButton("Close Help", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int arg1) {
				dlg.dismiss();
			}
		});
		alert.show();
	}
	
	//Draws the budget pie on the pie button, blinking when the budget is reached
	void drawBudgetPie() {
		ImageView pie = (ImageView) findViewById(R.id.btnPie);

		Bitmap bgBitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		Canvas bgCanvas = new Canvas(bgBitmap);
		Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);

	    fg.setColor(Color.GREEN);
	    fg.setShader(new RadialGradient(64, 64, 60, 0x9900FF00, 0xFF006600, Shader.TileMode.CLAMP));
	    bgCanvas.drawArc(new RectF(8,8,120,120), 0, 360, true, fg);
	    
	    // Stops any earlier blink, so it does not continue once the total drops back under budget.
	    try {
		    pie.clearAnimation();
	    } catch (Exception e) {}
	    
		// totalAmount holds the budget here, not a list total. An empty list or a zero budget
		// leaves only the green disc.
		totalAmount = parseDecimalOr(prefs.getString("BUDGET", "0"), "0");
	    if ( items.isEmpty() || isZero(totalAmount) ) {
			pie.setImageBitmap(bgBitmap);
			return;
	    }
	    
		BigDecimal listTotal = computeGrandTotal();
	    if ( isLessOrEqual(listTotal, BigDecimal.ZERO) ) {
			pie.setImageBitmap(bgBitmap);
			return;
		}

	    //Create Pie!
		fg.setShader(new RadialGradient(64, 64, 60, 0x99FF0000, 0xFF660000, Shader.TileMode.CLAMP));
		// Sweep is the share of the budget in degrees: a total of 75 against a budget of 300 gives
		// 75*360/300 = 90, a quarter circle from 12 o'clock. Over budget, the sweep exceeds 360
		// and draws a full disc.
		int angle = (listTotal.multiply(new BigDecimal(360))).divide(totalAmount, 0, RoundingMode.HALF_UP).intValue();
		bgCanvas.drawArc(new RectF(8,8,120,120), -90, angle, true, fg);
		pie.setImageBitmap(bgBitmap);
		
		//Handle budget exceeded
		if ( isAtLeast(listTotal, totalAmount) ){
			// Fades between full and 30% opacity every 300 ms, reversing forever until the next
			// redraw clears it.
			Animation fadeOut = new AlphaAnimation(1, 0.3f);
			fadeOut.setDuration(300); //You can manage the blinking time with this parameter
			fadeOut.setInterpolator(new LinearInterpolator());
			fadeOut.setRepeatCount(Animation.INFINITE);
			fadeOut.setRepeatMode(Animation.REVERSE);
			pie.startAnimation(fadeOut);
		}
	}
	
	/**
	 * Returns the element at the index, or an empty string when the index is out of range
	 */
	String safeElementAt(String[] array, int targetIndex) {
		// Only the upper bound is checked, so callers must pass a non-negative index.
		if ( targetIndex < array.length )
			return array[targetIndex];
		return "";
	}
	
	/**
	 * Generate the summary report
	 */
	String getSummaryReport() {
		if ( listItems.isEmpty() )
			return "No items in list";
		
		String title = currentTimestamp();
		ArrayList htmlItems = buildRows(listItems);
		return buildHtmlTable(title, htmlItems, listItems);
	}
	
	/**
	 * Shows a List of Options with icons on share
	 */
	void showShareDialog() {
		String[] options = {
			"Copy List",
			"Mail List",
			"Share List",
			"Export to CSV/Excel",
			"Send List"
		};
		Integer[] optionsImages = {
			R.drawable.menu_copy,
			R.drawable.menu_email,
			R.drawable.menu_share,
			R.drawable.menu_csv,
			R.drawable.menu_bluetooth
		};
		HighlightListAdapter listAdapter = new HighlightListAdapter(this, options, optionsImages, activeItem, activeItem*3, null, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Choose Sharing Mode");
		alert.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int index) {
				switch(index){
					case 0:
						copyListToClipboard();
						break;
					case 1:
						shareShoppingList();
						break;
					case 2:
						shareListAsText();
						break;
					case 3:
						shareListAsCsv();
						break;
					case 4:
						shareListAsHtml();
						break;
					default:
						break;
				}
			}
		}).show();
	}

	/**
	 * Saves the current state of the list to undo storage, dropping any redo states after the current one
	 */
	void saveUndoState() {
		// Writing a new state after an undo discards the redo states beyond historyIndex.
		if ( historyIndex > -1 && historyIndex < undoHistory.size() - 1) 
			undoHistory.subList(historyIndex + 1, undoHistory.size()).clear();
		
		// ArrayList.clone is shallow: the list is copied, but the ShopItem objects are shared with
		// items and later undo states.
		undoHistory.add((ArrayList)items.clone());		
		historyIndex = undoHistory.size() - 1; 
	}

	/**
	 * Function get Currency Label
	 * @return The desired currency Label
	 */
	String getMainCurrencyLabel() {
		return getCurrencyLabel(true);
	}

	/**
	 * Generate the summary report, with the given title
	 */
	String getSummaryReportFor(String title) {
		if ( listItems.isEmpty() )
			return "No items in list";

		ArrayList htmlItems = buildRows(listItems);
		return buildHtmlTable(title, htmlItems, listItems);
	}
	
	/**
	 * Presents the available sort options and saves the chosen one
	 */
	void showSortDialog() {
		// Row order must match the key array and the switch cases below; TIME_ASC is the default.
		String[] options = {
			"Sort List by Name " + '\u25B2',
			"Sort List by Name " + '\u25BC',
			"Sort List by Value "+ '\u25B2',
			"Sort List by Value "+ '\u25BC',
			"Sort List by Time "+ '\u25B2',
			"Sort List by Time "+ '\u25BC'
		};
		Integer[] optionsImages = {
				R.drawable.menu_sort_alpha,
				R.drawable.menu_sort_alpha,
				R.drawable.menu_sort_numeral,
				R.drawable.menu_sort_numeral,
				R.drawable.menu_sort_time,
				R.drawable.menu_sort_time
		};
		
		HighlightListAdapter listAdapter = new HighlightListAdapter(this, options, optionsImages, activeItem, activeItem*3, 
				new String[] {"NAME_ASC", "NAME_DESC", "VALUE_ASC", "VALUE_DESC", "TIME_ASC", "TIME_DESC"},
				prefs.getString("SORT_TYPE", "TIME_ASC"));
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Choose Sort Type");
		alert.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int index) {
				switch(index) {
					case 0:
						saveSortType("NAME_ASC");
						break;
					case 1:
						saveSortType("NAME_DESC");
						break;
					case 2:
						saveSortType("VALUE_ASC");
						break;
					case 3:
						saveSortType("VALUE_DESC");
						break;
					case 4:
						saveSortType("TIME_ASC");
						break;
					case 5:
						saveSortType("TIME_DESC");
						break;
				}
			}
		}).show();
	}

	/**
	 * Fills in price and tax of the last typed quick list line from the matching suggestion
	 */
	void applyInlineAdjustments() {
		isQuickMenuVisible = true;
		int anchorPosition = quickListInput.getSelectionEnd();
		
		if ( autoValueEnabled || autoTaxEnabled ) {
			String text = quickListInput.getText().toString();
			int originalLength = quickListInput.length();
			
			// Runs only once the text ends in a newline, that is, right after a line is finished.
			// Trailing empty strings from split are dropped, so the last element is that line.
			if ( text.endsWith("\n") ) {
				String[] compList = text.split("\\n");
				int cL = compList.length;
				
				if ( cL > 0 ) {
					ShopItem selItem = parseItemLine(compList[cL-1]);
					if ( selItem != null ) {
						Adjustment item = findSuggestion(selItem.getName());
						if ( item != null ) {
							boolean isItemChanged = false;
							
							//Fill up price
							if ( autoValueEnabled && isZero(parseAmount(selItem.getPrice())) ){
								// The suggestion's discount field supplies the price.
								selItem.setPrice(item.discount);
								isItemChanged = true;
							}
							
							//Fill up tax
							if ( autoValueEnabled && isZero(parseAmount(selItem.getTax())) ) {
								selItem.setTax(item.tax);
								isItemChanged = true;
							}
							
							if ( isItemChanged ) {
								 String content = "";
								 for ( int i = 0; i < cL -1; i++ ) {
									 content += compList[i] + "\n";
								 }
								 content = content + selItem.getSummary();
								 quickListInput.setText(content + "\n");
								 
								 //Preserve original position
								 if ( anchorPosition >= originalLength - 1 )
									 quickListInput.setSelection(content.length() + 1);
								 else
									 quickListInput.setSelection(anchorPosition);
							}
						}
					}
				}
			}
		}
		
		isQuickMenuVisible = false;
	}
	
	/**
	 * Gets the currency label, falling back to the main one when it is empty
	 */
	String getCurrencySymbol() {
		String symbol = getCurrencyLabel(true);
		String lab = getCurrencyLabel(false);
		// The label from getCurrencyLabel(false) wins whenever it is not empty.
		return ( !lab.equals("") ) ? lab : symbol;
	}

	/**
	 * Generate the html formatted table report
	 */
	String buildHtmlTable(String title, ArrayList rows, ArrayList originalItems) {
		
		// Totals
		BigDecimal itemCount = BigDecimal.ZERO;
		// Item Count sums whole quantities of the original items, not the number of report rows.
		for ( int i =0; i< originalItems.size(); i++){
			ShopItem item = (ShopItem) originalItems.get(i);
			itemCount = itemCount.add(new BigDecimal(item.getWholeQuantity()));
		}
		
		// Build
		StringBuilder tableData = new StringBuilder();
		boolean includeSerials = prefs.getBoolean("IS_REPORT_SERIAL_ON", true);
		// With serial numbers, the title and separator rows span 3 columns, otherwise 2. span1
		// spans the name and serial columns so total amounts line up under item amounts.
		String span = " colspan="+ (includeSerials ? 3 : 2);
		String span1 = " colspan="+ (includeSerials ? 2 : 1);
		tableData.append("<TABLE>");
		tableData.append("<TR><TD"+span+" align=center><b>Shopping List</b><br>"+title+"</TD></TR>\n");
		tableData.append("<TR><TD"+span+" align=center>&nbsp;</TD></TR>\n");

		for (int i = 0; i<rows.size(); i++) {
			ReportRow myRow = (ReportRow) rows.get(i);
			
			if ( myRow.isTotalRow() ) {
				tableData.append("<TR><TD"+span+"><hr></TD></TR>\n");				
				tableData.append("<TR><TD"+span1+" valign=top>"+myRow.getName()+"</TD><TD nowrap valign=top align=right>"+myRow.getAmount()+"</TD></TR>\n");
			} else {
				// Serials follow the position in rows, so a total row still advances the count.
				String count = includeSerials ? i+1 + ". " : "";
				String detail = myRow.getDetail();
				String name = myRow.getName() + (detail.isEmpty()? "" : " (" + detail + ")");
				tableData.append("<TR>" + (includeSerials ? "<TD nowrap>"+count+"</TD>":"") +
						"<TD>"+name+"</TD>" +
						"<TD nowrap align=right>" + myRow.getAmount() + "</TD></TR>\n");
			}
		}

		tableData.append("<TR><TD"+span+" align=center>&nbsp;</TD></TR>\n");
		tableData.append("<TR><TD"+span+" align=center>" + "Item Count: "+ itemCount +
				"<br>" + getString(R.string.app_name) + " Ver. "+ appVersion +
				"<br><a href='http://vendor.example' target=_blank>vendor.example</TD></TR>");
		tableData.append("</TABLE>");
		
		return tableData.toString();
	}

	/**
	 * Handles the input for different font sizes
	 */
	void showFontSizeDialog() {
		String[] options = getResources().getStringArray(R.array.font_size_texts);
		String[] optionsValues = getResources().getStringArray(R.array.font_size_values);
		Integer[] optionsIcons = new Integer[] {
			R.drawable.font0,
			R.drawable.font1,
			R.drawable.font2,
			R.drawable.font3,
			R.drawable.font4,
			R.drawable.font5,
			R.drawable.font6
		};
		HighlightListAdapter listAdapter = new HighlightListAdapter(this, options, optionsIcons, activeItem, activeItem*3, optionsValues, 
				prefs.getString("FONT_SIZE", "3"));
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Choose Font Size");
		alert.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int index) {
				// Saves the row position, not the matching font_size_values entry.
				putStringPref("FONT_SIZE", ""+ index);
				updateList(true);
			}
		}).show();
	}
	
	void refreshList() {
		updateList(false);
	}
	
	BigDecimal parseAmount(String sAmount) {
		return parseDecimalOr(sAmount, "0");
	}
	
	/**
	 * Returns the HTML report text as string of the bill for the given title 
	 * @param title Title
	 * @return html text report
	 */
	String getHtmlReport(String title) {
		loadItemsIfEmpty();
		
		ArrayList itemRows = buildPlainReport(listItems);
		return buildHtmlDocument(title, itemRows, listItems);
	}

	/**
	 * Lazy load data items if none are picked/active
	 */
	boolean loadItemsIfEmpty() {
		// Returns true only when it replaced listItems, even with an empty list. savedItems is
		// preferred over items, and both are copied shallowly.
		if ( !listItems.isEmpty() )
			return false;
		
		if ( savedItems != null && !savedItems.isEmpty() )
			listItems = (ArrayList)savedItems.clone();
		else if ( items != null && !items.isEmpty() )
			listItems = (ArrayList)items.clone();
		else
			listItems = new ArrayList();
		
		return true;
	}
	
	/**
	 * Shortcut for reloadList without a position
	 * @param retainPosition
	 */
	void updateList(boolean retainPosition) {
		reloadList(retainPosition, -1);
	}

	/**
	 * Returns the float value of the control with given id
	 * @param id The id of the view access
	 * @return The float value of the text view
	 */
	float readViewValue(int id) {
		// Text that does not parse is read as 0 through the "0" fallback.
		return parseAmount(((TextView)findViewById(id)).getText().toString()).floatValue();
	}

	/**
	 * Function to create HTML texts using the simplified itemRows
	 */
	String buildHtmlDocument(String title, ArrayList itemRows, ArrayList items) {
		// Report width in characters, used for the separator and for centering.
		int linesCount = itemsPerPage + actionBarLevel + 2;

		// This local listItems and the items parameter hide the fields of the same name.
		String listItems = "";
		
		//Separator line before the last row
		for ( int i = 0; i< itemRows.size() ; i++ ) {
			// A separator line goes before the last row only.
			if ( i == itemRows.size() -1 ) {
				listItems = listItems + repeatString("_",linesCount) + "<br/>";
			}
			// Drops the first "`__" marker, then splits into item text and amount. Rows without
			// both parts are skipped.
			String formatted =  ( (String)itemRows.get(i) ).replaceFirst("`__", "");
			String[] rowPieces = formatted.split("``_");
			if ( rowPieces.length >= 2 ) {
				String[] itemLines = rowPieces[0].split("<br/>");
				String[] amountLines = rowPieces[1].split("<br/>");
				String listItem = buildSideBySideHtml(itemLines, amountLines);
				listItems = listItems + listItem;
			}
		}
		
		// Details
		BigDecimal itemCount = BigDecimal.ZERO;
		for ( int i =0; i< items.size(); i++){
			ShopItem singleItem = (ShopItem) items.get(i);
			itemCount = itemCount.add(new BigDecimal(singleItem.getWholeQuantity()));
		}
			
		return "<font face=\"monospace\"><b>" + padCenter("Shopping List", linesCount, "&nbsp;", "&nbsp;") + "</b><br/>" +
				"<i>" + padCenter(title, linesCount, "&nbsp;", "&nbsp;") + "</i><br/>&nbsp;<br/>" +
				 listItems + "</i><br/>" +
				 padCenter("Item Count: "+ itemCount, linesCount, "&nbsp;", "&nbsp;") + "<br/>" + 
				 "&nbsp;<br/>" +
				 padCenter("Shop Calc Ver. " + appVersion, linesCount, "&nbsp;", "&nbsp;") + "<br/>" +
				 padCenter("vendor.example", linesCount, "&nbsp;", "&nbsp;") + "</font>";
	}
}
