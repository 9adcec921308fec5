package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements com.maltaisn.calcdialog.a_2.p_2 {

	static ArrayList savedItems;
	static int selectedIndex;
	static ArrayList items = new ArrayList<>();
	private static String displayValue = "0";

	int budgetHeight;
	EditMode editMode;
	private boolean autoSaveEnabled;
	private int deletedItemCount;
	private int itemSelectCount;
	boolean autoSaveEnabled2;
	int decimalPlaces2;
	ExpandableListView autoList;
	List autoGroupNames;
	boolean isPrinting;
	boolean fromShoppingList;
	boolean voiceInputActive;

	private static final String[] keypadLabels2 = {  "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "+=" };
	Context appContext = this;
	SharedPreferences prefs2;
	ArrayList listItems = new ArrayList();
	String itemName;
	String currency ;
	int localCurrencyIndex;
	int homeCurrencyIndex;
	boolean autoValueEnabled;
	private String budgetText;
	private boolean budgetEditing;
	BigDecimal totalAmount;
	String taxesList;
	String discountsList;
	ExpandableListView ingredientListView;
	int fontSize;
	int decimalScale;
	int lastUsedIndex;
	MultiAutoCompleteTextView quickListInput;
	String itemFilter;
	
	ArrayList undoHistory = new ArrayList();
	ArrayList displayedIndices = new ArrayList();
	int historyIndex = -1;
	int itemCounter;
	int currencyPosition;
	boolean displayIsZero = false;
	boolean menuOpen = false;
	boolean isReportShown = false;
	boolean helpShowing = false;
	BigDecimal multiplier = BigDecimal.ONE;
	BigDecimal taxRate = BigDecimal.ZERO;
	BigDecimal discountRate = BigDecimal.ZERO;
	String searchText = "";
	int currencyModeNone = 0;
	int currencyModeSymbol = 1;
	int currencyModeCode = 2;
	boolean appendingToList = false;
	
	String currencySymbol;
	FormSnapshot dragStartPoint;
	FormSnapshot baselineSnapshot;
	
	FormSnapshot currentItemState;
		
	Map settingsMap;
	private String currentSettings;
	com.meldatia.app.shopcalc.CheckStates.CheckState calcSettings;
	
	String currency2;
	String[] currencyLabels;
	int[] spinnerIds;
	int[] keyRowIds;
	int[] buttonIds;
	int[] bubbleViewIds;
	

	public void btnPieClicked(View v) {
		putBooleanPref("SHOW_HELP_BUDGET", false);

		// Sizes scale from the shorter screen side so the dialog fits in either orientation. A
		// 1080x1920 screen gives base1 135, message text 54, and 202 for both imgBudget arguments.
		int diameter = Math.min(screenWidth, screenHeight);
		int base1 = diameter / 8;

		setTextSizeById(R.id.label_budget_message , base1 * 2 / 5);
		setViewSizeById(R.id.imgBudget , base1 * 3 / 2, base1 * 3 / 2, 0);
		setViewSizeById(R.id.txtBudget , base1 * 3, base1, base1 / 2);
		setViewSizeById(R.id.label_budget , base1 * 2 * 3/4, base1 * 3 / 4, base1 / 2);

		applyLayoutToViews(new int[] { R.id.btnClearBudget, R.id.btnSetBudget }, base1, base1, 0);
		
		ImageView imgBudget = (ImageView) findViewById(R.id.imgBudget);
		imgBudget.setImageDrawable(((ImageView) findViewById(R.id.btnPie)).getDrawable());
		
		EditText txtBudget = (EditText) findViewById(R.id.txtBudget);
		// The two flags occupy separate bits, so adding them equals OR-ing them. Disabling the
		// extract UI keeps the full-screen landscape editor from hiding the dialog.
		txtBudget.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI + EditorInfo.IME_ACTION_GO);
		txtBudget.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_GO:
					btnSetBudgetClicked(null);
				default:
				}
				// Returning false leaves the key event unconsumed, so default IME handling still
				// runs after the GO action.
				return false;
			}
		});
		
		TextView label = (TextView) findViewById(R.id.label_budget_message);

		budgetText = BaseAdActivity.prefs.getString("BUDGET", "0");
		totalAmount = parseDecimalOr(budgetText, "0");
		String messageText = "";
		// A stored budget of zero counts as no budget.
		if (isZero(totalAmount)) {
			messageText = "Budget not set.";
		} else {
			listItems = (ArrayList) items.clone();
			BigDecimal grandTotal = computeGrandTotal();
			// Rounds half down at decimalPlaces2. With 2 places, a budget of 100 against a total
			// of 33.335 leaves 66.665, shown as 66.66.
			BigDecimal amountLeft = totalAmount.subtract(grandTotal).setScale(decimalPlaces2, RoundingMode.HALF_DOWN);
			
			messageText = "Current Budget: <font color=\'#ffff00\'>" + getCurrencySymbol() + totalAmount + "</font>";

			// BigDecimal.compareTo returns exactly -1, 0 or 1 and ignores scale, so 100.0 against
			// 100 reaches case 0.
			switch (totalAmount.compareTo(grandTotal)) {
			case 0:
				messageText += "<br><br>You have exhausted your budget!";
				break;
			case 1:
				messageText += "<br><br>Budget Left: <font color=\'#ffff00\'>" + getCurrencySymbol() + amountLeft.stripTrailingZeros().toPlainString() + "</font>";
				break;
			case -1:
				messageText += "<br><br>You have exceeded your budget by <font color=\'#ffff00\'>" + getCurrencySymbol() + amountLeft.abs().stripTrailingZeros().toPlainString() + "</font>";
				break;
			}
		}
		
		label.setText(Html.fromHtml(messageText));
		txtBudget.setText(totalAmount.toString());

		clearEditState();

		// ARGB color: black with alpha 0x99, a semi-transparent backdrop.
		findViewById(R.id.popup).setBackgroundColor(0x99000000);
		showViews(R.id.popup , R.id.dialogBudget);
		budgetEditing = true;
		
		// Consuming every touch on the dialog keeps it from reaching the popup backdrop, which
		// would save and close the budget.
		findViewById(R.id.dialogBudget).setOnTouchListener(new View.OnTouchListener() {


			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		findViewById(R.id.popup).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN saves, so one tap triggers one save. Other actions are still
				// consumed.
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return true;
				confirmBudgetSave();
				return true;
			}
		});
	}

	public void btnPlusClicked(View view) {
		putBooleanPref("SHOW_HELP_EQUAL", false);

		String totalText = getTotalText();

		// A trailing decimal point is dropped from the display too, so "12." becomes "12".
		if (totalText.endsWith(".")) {
			totalText = totalText.substring(0, totalText.length() - 1);
			setTotalDisplay(totalText);
		}

		BigDecimal totalValue = parseDecimalOr(totalText, "0");
		
		// A zero total adds no item.
		if (totalValue.signum() == 0) {
			return;
		}

		items.add(new ShopItem("", totalValue.toString(), "", "", ""));

		if (historyIndex > -1) {
			// Drop the history entries after the current position
			while (undoHistory.size() > historyIndex + 1) {
				undoHistory.remove(undoHistory.size() - 1);
			}
		}

		displayedIndices.clear();
		// Only the newly added row is highlighted.
		displayedIndices.add(items.size() - 1);

		refreshList();
		displayIsZero = true;
	}

	public void btnPreviousItemClicked(View v) {
		// With nothing selected, the current form is saved as an item first and then opened for
		// editing.
		if (selectedIndex == -1) {
			btnSaveClicked(null);
			editMode = EditMode.EDIT;
			showItemPopup();
			return ;
		}
		// lastUsedIndex is a position in savedItems, not an index into items. Below 1 means the
		// first row or not found.
		lastUsedIndex = findItemIndex(selectedIndex);
		
		if (lastUsedIndex < 1) {
			showMessage("No previous items");
			return ;
		}
		
		// Save before moving only if the form differs from the snapshot taken when editing began.
		if (currentItemState != null && dragStartPoint != null && !currentItemState.matchesSnapshot(dragStartPoint)) {
			btnSaveClicked(null);
		}
		
		lastUsedIndex--;
		
		((TextView) findViewById(R.id.txtIndex)).setText(String.valueOf(lastUsedIndex + 1));
		
		// savedItems maps display order to the item's real index in items.
		selectedIndex = ((ShopItem) savedItems.get(lastUsedIndex)).getIndex();
		setTotalDisplay(((ShopItem)items.get(selectedIndex)).getPrice());
		
		displayedIndices.clear();
		displayedIndices.add(selectedIndex);
		
		editMode = EditMode.EDIT;
		
		showItemPopup();
		
	}
	
	public void btnQuantityPlusClicked(View v) {
		try {
			EditText quantityInput = (EditText) findViewById(R.id.quantity);
			String quantityText = quantityInput.getText().toString().trim();
			BigDecimal quantityAmount = parseDecimalOr(quantityText, "1");

			quantityAmount = quantityAmount.add(BigDecimal.ONE);

			// Trailing zeros are dropped, so "1.50" becomes "2.5". Any exception leaves the field
			// unchanged.
			quantityInput.setText(quantityAmount.stripTrailingZeros().toString());
		} catch (Exception x) {
		}

	}
	
	public void btnRenameItemClicked(View v) {
		EditText renameInput = (EditText) findViewById(R.id.rename_item_title);
		itemName = renameInput.getText().toString().trim();
		// The tag holds the name before editing. An empty entry keeps that name.
		String previousName = renameInput.getTag().toString();
		if (itemName.equals("")) {
			itemName = previousName;
		} else if (!itemName.equals(previousName)) {
			// The rename is stored under the old name as its key.
			SharedPreferences.Editor editor = prefs2.edit();
			editor.putString(previousName, itemName);
			editor.apply();
		}
		if (appendingToList) {
			//	Append the new item to the shopping list text and reload
			String pasteData = quickListInput.getText().toString().replace("\\n+$", "");
			if (pasteData.trim().equals("")) {
				quickListInput.setText(itemName + "\n");
			} else {
				quickListInput.setText(pasteData.trim() + "\n" + itemName + "\n");
			}
			
			applyInlineAdjustments();
			
			fromShoppingList = true;
			loadItemsInMode(LoadMode.RELOAD);
			appendingToList = false;
		} else if (autoSaveEnabled) {
			//	With no item selected, start a new item with this name.
			//	Otherwise ask whether to rename the selected item or add a new one.
			if (selectedIndex == -1) {
				editMode = EditMode.ADD;
				startNewItem();
				((EditText) findViewById(R.id.item_name)).setText(itemName);
			}
			else {
				showItemPopup();
				showMessageDialog(this, "Confirm Replace", "How do you want to apply the scanned item?", 
						getDrawable(R.drawable.warning), true , "Replace Existing Item", new Callable<Void>() {
							@Override
							public Void call() {
								EditText name = ((EditText) findViewById(R.id.item_name));
								name.setText(itemName);
								return null;
							}
						}, "Add as New Item", new Callable<Void>() {
							
							@Override
							public Void call() {
								editMode = EditMode.ADD;
								startNewItem();
								((EditText) findViewById(R.id.item_name)).setText(itemName);
								return null;
							}
						}, "Cancel", null);
			}
			// This flag applies to one rename only.
			autoSaveEnabled = false;
		} else {
			// ADD_ONCE makes btnSaveClicked stop after a single save.
			editMode = EditMode.ADD_ONCE;
			startNewItem();
			((EditText) findViewById(R.id.item_name)).setText(itemName);
		}
	}

	public void btnSaveClicked(View v) {
		EditText nameInput = (EditText) findViewById(R.id.item_name);
		EditText valueInput = (EditText) findViewById(R.id.item_value);
		EditText discountInput = (EditText) findViewById(R.id.discount);
		EditText taxInput = (EditText) findViewById(R.id.itemtax);
		EditText quantityInput = (EditText) findViewById(R.id.quantity);
		String itemTitle = nameInput.getText().toString();
		String itemValue = valueInput.getText().toString();
		String itemQuantity = quantityInput.getText().toString();
		String itemDiscount = discountInput.getText().toString();
		String itemTax = taxInput.getText().toString();

		// "N" is used when the name field has no tag.
		String location = "N";
		try {
			location = nameInput.getTag().toString();
		} catch (Exception e) {
		}
		
		
		// No selection or an out-of-range selection appends a new item. New items always get
		// location "N", whatever the tag holds.
		if (selectedIndex == -1 || items == null || items.isEmpty() || selectedIndex >= items.size()) {
			// Set before the add so it equals the new item's index.
			selectedIndex = items.size();
			items.add(new ShopItem(itemTitle,itemValue,itemQuantity,itemDiscount,itemTax,"N"));
			
			rememberAutoComplete(itemTitle, itemValue, itemTax);

			displayedIndices.clear();
			displayedIndices.add(selectedIndex);
			refreshList();
			showMessage("New item added");

			setTotalDisplay(itemValue);

		} else {
			//	Get the current values of this item
			ShopItem currentItem = (ShopItem) items.get(selectedIndex);
			String previousDiscount = currentItem.getDiscount();
			// Discounts and taxes are remembered only when non-empty and different from the item's
			// previous value.
			if (!itemDiscount.equals("") && !itemDiscount.equals(previousDiscount)) {
				addUniqueValue("DISCOUNTS_LIST", itemDiscount, discountsList, 20);
			}
			String previousTax = currentItem.getTax();
			if (!itemTax.equals("") && !itemTax.equals(previousTax)) {
				addUniqueValue("TAXES_LIST", itemTax, taxesList, 20);
			}
			
			// The item is replaced by a new object, not modified in place.
			currentItem = new ShopItem(itemTitle,itemValue,itemQuantity,itemDiscount,itemTax,location);
			items.set(selectedIndex, currentItem);
			
			rememberAutoComplete(currentItem.getName(), currentItem.getPrice(), currentItem.getTax());

			showMessage("Changes saved.");

			setTotalDisplay(itemValue);
			
			displayedIndices.clear();
			displayedIndices.add(selectedIndex);
			
			refreshList();
		}
			
		clearEditState();

		// ONCE modes end after this save. EDIT reopens the popup, and ADD starts another blank
		// item.
		if (editMode == EditMode.ADD_ONCE || editMode == EditMode.EDIT_ONCE)
			return ;
		if (editMode == EditMode.EDIT)
			showItemPopup();
		else 
			startNewItem();
	}

	public void btnSaveListClicked(View v) {
		loadItemsIfEmpty();

		if (listItems.size() == 0) {
			return ;
		}
		EditText titleInput = (EditText) findViewById(R.id.save_title);

		String titleText = titleInput.getText().toString();
		String titleTag = titleInput.getTag().toString();
		
		// A blank title falls back to the title field's tag.
		int del = titleText.equals("") ? 1 : 2;
		String saveTitle = del == 1 ? titleTag : titleText;
		
		String settings = serializeState();

		// The timestamp is the row id, and it also names the list file on the first save.
		String id = System.currentTimeMillis()+"";
		
		boolean onlyCheckedItems = ((CheckBox) findViewById(R.id.chkSaveItemsOnly)).isChecked();
		String itemDetail = serializeItems(listItems, onlyCheckedItems, !onlyCheckedItems);
		
		PackedRecord row = new PackedRecord(id, titleTag, saveTitle, settings, itemDetail);

		String fileName = BaseAdActivity.prefs.getString("LIST_DB_FILE", "");
		if (fileName.equals("")) {
			fileName = "LIST"+id+".txt";
			putStringPref("LIST_DB_FILE", fileName);
		}
		
		try {
			// 32768 is Context.MODE_APPEND, so each save adds one line to the same file.
			FileOutputStream fos = appContext.openFileOutput(fileName,32768);
			
			fos.write((row.line + "\n").getBytes());
			fos.close();
			
			showMessage("List saved with " + listItems.size() + " items.");
		} catch (Exception e) {
			showMessage("Unable to save list.");
		}
		
		if (!currencySymbol.equals("")) {
			//	Restore the pending settings, then clear them
			loadSettings(currencySymbol);
			currencySymbol = "";					
		}
		
		if (isReportShown) {
			clearEditState();
			loadSavedLists();
		} else {
			clearEditState();
		}
		
	}

	public void btnSaveQuickClicked(View v) {
		if (fromShoppingList) {
			if (items.isEmpty()) {
				importItems(true);
			} else {
				//	Ask whether to append to or replace the current list
				showMessageDialog(this, "Confirm Save Action", "There are entries already present in the Shopping list. "+
						"How would you like to save?", 
						getDrawable(R.drawable.warning), true,
						"Append", new Callable<Void>() {
							@Override
							public Void call() {
								importItems(true);
								return null;
							}
						}, 
						"Replace", new Callable<Void>() {
							@Override
							public Void call() {
								importItems(false);
								return null;
							}
						}, "Cancel", null);
			}
		} else {
			// itemFilter holds the text present when the quick list opened. Unchanged text means
			// nothing to import.
			if (itemFilter.equals(quickListInput.getText().toString())) {
				showMessage("Nothing to save");
				clearEditState();				
			} else {
				importItems(false);
			}
		}
		
	}

	public void btnSaveRateClicked(View v) {
		BigDecimal oldMultiplier = multiplier;
		EditText multiplierInput2 = (EditText) findViewById(R.id.multiplier);
		String multiplierText = multiplierInput2.getText().toString();
		if (multiplierText.equals(""))
			multiplierText = "1";

		BigDecimal newMultiplier = parseDecimalOr(multiplierText, "1");

		// A rate of zero is treated as 1.
		if (isZero(newMultiplier) || isOne(newMultiplier))
			multiplier = BigDecimal.ONE;
		else
			multiplier = newMultiplier;

		
		EditText taxInput2 = (EditText) findViewById(R.id.tax);
		String taxText = taxInput2.getText().toString();
		if (taxText.equals(""))
			taxText = "0";
		
		taxRate = parseDecimalOr(taxText, "0");
	
		EditText discountInput = (EditText) findViewById(R.id.odiscount);
		String discountText = discountInput.getText().toString();
		if (discountText.equals(""))
			discountText = "0";
		
		discountRate = parseDecimalOr(discountText, "0");

		int oldLocalIndex = localCurrencyIndex;
		int oldHomeIndex = homeCurrencyIndex;
		
		localCurrencyIndex =  ((Spinner)findViewById(R.id.local_currency)).getSelectedItemPosition();
		homeCurrencyIndex = ((Spinner)findViewById(R.id.home_currency)).getSelectedItemPosition();
		String message = "Changes Saved.";
		// If the rate changed while only one of the two currencies is selected (index 0 is
		// unselected), the rate is forced back to 1.
		if ((!amountEquals(multiplier, oldMultiplier)) && ((localCurrencyIndex == 0 && homeCurrencyIndex != 0) || (localCurrencyIndex != 0 && homeCurrencyIndex == 0))){
			multiplier = BigDecimal.ONE;
			message = "Changes Saved." + "\n" + "Single currency. Exch Rate reset to 1.";
		}

		// budgetHeight holds the currency display mode here. Picking a first currency while the
		// mode is none switches it to symbol.
		if (budgetHeight == currencyModeNone && ((oldLocalIndex == 0 && localCurrencyIndex > 0) || (oldHomeIndex == 0 && homeCurrencyIndex > 0))){
			putStringPref("CURRENCY_MODE", "symbol");
			budgetHeight = currencyModeSymbol;
		}

		showMessage(message);

		saveCurrencyPrefs();
		loadCurrencies();

		SharedPreferences.Editor editor = BaseAdActivity.prefs.edit();
		editor.putString("MULTIPLIER", multiplier.toString());
		editor.putString("TAX", taxRate.toString());
		editor.putString("DISCOUNT", discountRate.toString());
		editor.apply();

		clearEditState();

		updateList(true);
	}

	public void btnSetBudgetClicked(View v) {
		String budgetText = ((EditText) findViewById(R.id.txtBudget)).getText().toString().trim();

		putStringPref("BUDGET", budgetText);

		showMessage("Budget set to " + getCurrencySymbol() + budgetText);

		drawBudgetPie();
		
		clearEditState();
	}

	public void btnUndoListClicked(View v) {
		if (historyIndex > -1) {
			// Decrement first: undoHistory[historyIndex] is the state to restore. For example,
			// index 2 restores entry 1, and reaching -1 restores nothing.
			historyIndex -= 1;

			if (historyIndex > -1) {
				items.clear();
				// The snapshot's elements are copied into items, so later changes to items do not
				// alter the snapshot list itself.
				items.addAll((Collection) undoHistory.get(historyIndex));

				updateList(true);
				drawBudgetPie();
			} else {
				showMessage("Nothing to Undo...");
			}
		} else {
			showMessage("Nothing to Undo...");
		}
	}
	
	public void btnVoiceInputClicked(View v) {
		startVoiceInput();
	}
	
	void restoreFormState() {
		applyOrientation();
		loadCurrencies();
		loadCurrencyMode();
		setupMainLayout();
		setTotalDisplay(displayValue);
		updateList(true);
		int i = 0;
		try {
			// An exception stops restoring the remaining labels and selections. A buttonIds entry
			// of -1 means no saved selection.
			for (i = 0; i < keyRowIds.length; i++) {
				((TextView) findViewById(keyRowIds[i])).setText(currencyLabels[i]);
			}
			for (i = 0; i < spinnerIds.length; i++) {
				if (buttonIds[i] != -1)
					((Spinner) findViewById(spinnerIds[i])).setSelection(buttonIds[i]);
			}
		} catch (Exception x) {
			//	Nothing to do
		}
	}

	//	Builds a summary of the lists and items selected for deletion
	String getDeletionSummary() {
		// Returns "" when no list file is set or reading fails.
		String fileName = BaseAdActivity.prefs.getString("LIST_DB_FILE", "");
		if (fileName.equals("")) {
			return "";
		}
		String messageText = "";
		String lineData = null;
		try {
			InputStream file = openFileInput(fileName);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(file, StandardCharsets.UTF_8));

			int position = 0;
			// These counters are reset here, updated by describeUnchecked for each line, and read
			// afterwards.
			deletedItemCount = 0;
			itemSelectCount = 0;
			decimalScale = 0;
			fontSize = 0;
			while ((lineData = bufferedReader.readLine()) != null) {
				// Blank lines are skipped and do not advance position.
				if (lineData.equals(""))
					continue;
				describeUnchecked(lineData, position);
				position++;
			}
			file.close();
			// j3 counts lists and j4 items. For example, fontSize 5 and decimalScale 3 give 2
			// lists.
			int j3 = fontSize - decimalScale;
			int j4 = itemSelectCount - deletedItemCount;
			// The combined message appears only when both counts are positive. When both are zero
			// or less, the text stays empty.
			if (j3 <= 0 || j4 <= 0) {
				if (j3 > 0) {
					messageText = " " + j3 + " lists for deletion.";
				} else if (j4 > 0) {
					messageText = " " + j4 + " items for deletion.";
				}
			} else {
				messageText = "You have selected " + j3 + " lists and " + j4 + " items for deletion.";
			}
		} catch (Exception e) {
		}
		
		return messageText;
	}

	public void closeMenu(View view) {
		hideView(R.id.imgMenuCloser);
		hideView(R.id.gridMenu);
		if (helpShowing) {
			hideViews(bubbleViewIds);
			helpShowing = false;
		}
		applyOrientation();
		menuOpen = false;
	}

	public void currencyLinkClicked(View v) {

		int x = ((Spinner)findViewById(R.id.local_currency)).getSelectedItemPosition();
		int x1 = ((Spinner)findViewById(R.id.home_currency)).getSelectedItemPosition();
		
		// Index 0 means no currency was chosen.
		if (x == 0 || x1 == 0) {
			showMessage("Please select Local & Home currency first");			
			return;
		}
		
		String[] cList = getResources().getStringArray(R.array.currency_list);
		// The first three characters of each entry are used as the currency code. The rate shown
		// converts from home (cur0) to local (cur1).
		final String cur1 = cList[x].substring(0, 3);
		final String cur0 = cList[x1].substring(0, 3);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle("View latest Exchange Rate");
		builder.setMessage("Do you wish to view latest exchange rate from www.xe.com?\n\nThis action requires an active Internet connection.");

		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent getUpdate = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.xe.com/ucc/convert.cgi?template=mobile&Amount=1&From=" + cur0 + "&To=" + cur1));
					startActivity(getUpdate);
				} catch (Exception x) {
					showMessage("Unable to connect to XE.com.\nPlease check the Internet connection.");
				}
			}
				});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
				});
		
		builder.show();
	}
	
	/**
	 * ADD and EDIT keep the item form open after saving. The ONCE variants close it after one
	 * save.
	 */
	enum EditMode {ADD, EDIT, ADD_ONCE, EDIT_ONCE};
	enum LoadMode {NEW, RELOAD, POPULATE};

	//	Captures the current text or selection of the given views
	class FormSnapshot {
		int[] fieldIds;
		String[] values;

		public FormSnapshot(int[] ids) {
			this.fieldIds = ids;
			this.values = new String[ids.length];
			for (int i = 0; i < ids.length; i++) {
				View control = findViewById(ids[i]);
				if (control instanceof EditText)
					values[i] = ((EditText) control).getText().toString();
				else if (control instanceof AutoCompleteTextView)
					values[i] = ((AutoCompleteTextView) control).getText().toString();
				else if (control instanceof Spinner)
					values[i] = ((Spinner) control).getSelectedItemPosition() + "";
				else
					values[i] = null;
			}
		}
		
		public boolean matchesSnapshot(FormSnapshot other) {
			// Arrays.equals treats null elements as equal to each other.
			return Arrays.equals(values, other.getValues());
		}

		public String[] getValues() {
			return values;
		}
	}
}
