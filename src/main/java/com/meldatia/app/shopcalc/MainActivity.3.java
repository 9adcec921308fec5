package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.meldatia.app.shopcalc.CheckStates.CheckState;

import app.ui.GridAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity
		implements
		com.maltaisn.calcdialog.a_2.p_2 {

	BigDecimal balance;

	private static final String[] keypadLabels = { "0", "1", "2", "3", "4",
			"5", "6", "7", "8", "9", ".", "+=" };

	private static final String[] keypadLabels2 = { "0", "1", "2", "3", "4",
			"5", "6", "7", "8", "9", ".", "+=" };
	GridView menuGrid;

	private boolean autoSaveEnabled;
	private String currentVersion;
	String currency;
	int decimalScale = 0;
	boolean budgetExceeded;
	static String[] autoCompleteEntries = null;
	boolean displayIsZero = false;
	int autoSaveDelay;

	/**
	 * A static list is shared by every instance of this activity.
	 */
	static ArrayList<ShopItem> items = new ArrayList<ShopItem>();

	int actionBarLevel;

	private static String displayValue = "0";

	private String confirmText;

	int homeCurrencyIndex;

	EditMode editMode;
	MultiAutoCompleteTextView quickListInput;

	int budgetHeight, fontSize;
	int budgetWidth;
	BigDecimal totalAmount;
	private int deletedItemCount;
	private File backupFile;
	boolean menuOpen = false;
	private int itemSelectCount;
	Context appContext = MainActivity.this;

	/**
	 * Shown for a non-empty list, matched by index to menuIcons.
	 */
	static final String[] menuTitles = { "Add Item", "Quick List",
			"Save List", "Load List", "Delete Items", "Check All",
			"View Invoice", "Statistics", "Font Size", "Sort List", "Export",
			"Price Compare", "Calculator", "Tax Tool", "Auto Complete",
			"Overall", "Settings", "Help", "Get Pro" };

	/**
	 * Used as the titles of the empty-list menu, matched by index to emptyListMenuIcons.
	 */
	String[] currencyNames;
	int[] emptyListMenuIcons;
	String[] optionLabels;
	int[] iconIds;
	String[] iconLabels;
	CheckState cachedTheme;
	CheckState calcSettings;

	ArrayList listItems = new ArrayList();
	com.meldatia.app.shopcalc.ItemAdapter listAdapter;
	boolean isReportShown = false;
	String searchText = "";
	Map categoryItems;
	Map autoCompleteMap;
	List categoryNames;
	ExpandableListView ingredientListView;
	final String currencySymbol2;
	boolean fromShoppingList;
	String itemFilter;
	enum EditMode {
		ADD, EDIT, ADD_ONCE, EDIT_ONCE
	}

	enum LoadMode {
		NEW, RELOAD, POPULATE
	}

	private void shareListAsHtml() {
		String titleDate = currentTimestamp();
		String emailSubject = "Shopping List " + titleDate;
		String attachmentName = "Shopping_List_" + titleDate + ".html";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/html");
		shareIntent.putExtra(Intent.EXTRA_TEXT, emailSubject);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

		String quickListText = buildQuickListText();
		// The quick-list text rides inside an HTML comment, so it travels with the attachment but
		// does not show when the page is rendered.
		String attachmentContent = buildReportHtml(titleDate) + "\n<!--\n"
				+ quickListText + "\n-->\n";
		Uri attachmentUri = createShareUri(attachmentContent, attachmentName);
		shareIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
		// The receiving app needs this grant to read the attachment Uri.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// With no app able to handle the intent, nothing is started and nothing is shown.
		if (shareIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share_via)));
		}

	}

	private void setTotalDisplay(String value) {
		final TextView totalView = (TextView) findViewById(R.id.txtTotal);
		totalView.setText(value);
		// The static field and the CURRENT_NUMBER preference both mirror the shown total.
		displayValue = value;
		putStringPref("CURRENT_NUMBER", value);
		// A value other than "0" leaves displayIsZero unchanged.
		if (value.equals("0")) {
			displayIsZero = true;
		}
	}

	private void setGroupIndicatorBounds(ExpandableListView listView) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int groupIndicatorWidth = dpToPx(40);
		int rightMargin = dpToPx(16);
		// The indicator is drawn at the right edge. Example: at 1080 px and 3x density, 40 dp is
		// 120 and 16 dp is 48, giving bounds 960..1032.
		listView.setIndicatorBounds(screenWidth - groupIndicatorWidth, screenWidth
				- rightMargin);
	}

	private void setPopupTitle(String title) {
		if (title == null) {
			hideView(R.id.layoutPopupTitle);
			showView(R.id.layoutMainTitle);
		} else {
			final TextView lblPopupTitle = (TextView) findViewById(R.id.popupTitle);
			lblPopupTitle.setText(title);
			showView(R.id.layoutPopupTitle);
			hideView(R.id.layoutMainTitle);
		}

	}

	private Drawable loadDrawable(int resourceId) {
		return loadTintedDrawable(resourceId, Color.GRAY);
	}

	// Utility helpers

	@SuppressWarnings("deprecation")
	private Drawable loadTintedDrawable(int resourceId, int color) {
		Drawable drawable;
		// getDrawable with a Theme argument exists from API 21 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			drawable = getResources().getDrawable(resourceId, null);
		} else {
			drawable = getResources().getDrawable(resourceId);
		}
		// SRC_ATOP keeps the drawable's alpha shape and replaces its colours with the tint.
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

	private void shareListAsCsv() {
		String titleDate = currentTimestamp();
		loadItemsIfEmpty();

		String csvContent = "\"Name\",\"Value\",\"Quantity\",\"Discount\",\"Tax\"\n";
		for (Object item : listItems) {
			csvContent += ((ShopItem) item).toCsv();
		}

		String attachmentName = "Shopping_List_" + titleDate + ".csv";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		Uri attachmentUri = createShareUri(csvContent, attachmentName);
		shareIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (shareIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share_via)));
		}
	}

	private void shareListAsText() {
		String titleDate = currentTimestamp();
		String toShare = buildPrintableHtml(titleDate,
				BaseAdActivity.prefs.getBoolean(
						"IS_IMPORT_CODE_SHOWN", true));
		// A throwaway TextView turns the HTML into plain text for sharing.
		TextView tv = new TextView(activityContext);
		tv.setText(Html.fromHtml(toShare));
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, tv.getText().toString());
		if (share.resolveActivity(getPackageManager()) != null) {
			startActivity(Intent.createChooser(share,
					getString(R.string.share_via)));
		}
	}

	private void incrementCounter() {
		int i = readStoredInt();
		// The count is stored under the key held in confirmText. commit writes synchronously.
		BaseAdActivity.prefs.edit().putInt(confirmText, ++i)
				.commit();
	}

	/**
	 * Only entries directly inside TEMP are deleted. File.delete fails on a non-empty
	 * subdirectory.
	 */
	private void prepareTempDirectory() {
		File tempDir = new File(getFilesDir(), "TEMP");

		if (tempDir.exists()) {
			String[] files = tempDir.list();
			if (files != null) {
				for (String name : files) {
					new File(tempDir, name).delete();
				}
			}
		} else {
			tempDir.mkdir();
		}
		// backupFile holds the TEMP directory, not a file inside it.
		backupFile = tempDir;

	}

	private void showCalculatorDialog() {
		com.maltaisn.calcdialog.a_2 dialog = new com.maltaisn.calcdialog.a_2();
		dialog.b2().f(balance);
		dialog.b2().g(0);
		dialog.U1(this.C(), "calc_dialog");
	}

	void copyListToClipboard() {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		String printData = buildPrintableHtml(currentTimestamp(), true);
		cm.setText(Html.fromHtml(printData));
		showMessage("List copied to Clipboard.");
	}

	boolean isLessOrEqual(BigDecimal a, BigDecimal b) {
		return a.compareTo(b) <= 0;
	}

	/**
	 * This uses BigDecimal syntax, so "1e3" passes while "", "1,000" and null fail.
	 */
	boolean isNumeric(String str) {
		try {
			new BigDecimal(str);
		} catch (Exception nfe) {
			return false;
		}
		return true;
	}

	void openHelp() {
		Intent i = new Intent(this, HelpActivity.class);
		startActivity(i);
	}

	void deleteSelectedSavedItems() {
		String oldSaveListFileName = BaseAdActivity.prefs.getString(
				"LIST_DB_FILE", "");
		if (oldSaveListFileName.equals(""))
			return;
		int ctr = 0;
		try {
			InputStream inputStream = openFileInput(oldSaveListFileName);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream, StandardCharsets.UTF_8));
			String line;
			// Survivors go to a new timestamped file. LIST_DB_FILE is switched only after both
			// streams close, and an exception before then leaves the old file and preference in
			// place.
			String newDBFileName = "LIST" + System.currentTimeMillis() + ".txt";
			FileOutputStream fos = appContext.openFileOutput(newDBFileName,
					Context.MODE_PRIVATE);
			deletedItemCount = 0;
			itemSelectCount=0;
			decimalScale = 0;
			fontSize = 0;
			while ((line = reader.readLine()) != null) {
				// Blank lines are skipped without advancing ctr, so ctr counts only real records.
				if (line.equals(""))
					continue;

				String fileRecord = describeUnchecked(line, ctr);
				ctr++;
				if (fileRecord != null) {
					fos.write((fileRecord + "\n").getBytes());
				}
			}
			inputStream.close();

			fos.close();
			putStringPref("LIST_DB_FILE", newDBFileName);
			try {

				File oldFile = new File(getFilesDir(), oldSaveListFileName);
				oldFile.delete();
			} catch (Exception e) {
				System.out.print("Unable to delete " + oldSaveListFileName);
			}
			String logInfo;
			// The four counters are reset before the loop and read back after it. Example:
			// fontSize 5 and decimalScale 3 give "2 lists deleted".
			int listsDeleted = fontSize - decimalScale;
			int itemsDeleted = itemSelectCount - deletedItemCount;
			if (listsDeleted > 0 && itemsDeleted > 0) {
				logInfo = listsDeleted + " lists and " + itemsDeleted
						+ " items deleted";
			} else if (listsDeleted > 0) {
				logInfo = listsDeleted + " lists deleted";
			} else if (itemsDeleted > 0) {
				logInfo = itemsDeleted + " items deleted";
			} else {
				logInfo = "No items deleted";
			}
			// Check-state keys are positional, so any deletion shifts them. Nulling the map makes
			// loadSavedLists rebuild it from scratch.
			if (listsDeleted + itemsDeleted > 0) {
				CheckStates.states.clear();
				CheckStates.states = null;
			}
			if (listsDeleted > 0) {
				autoCompleteMap.clear();
				autoCompleteMap = null;
			}
			showMessage(logInfo);
			loadSavedLists();
		} catch (Exception e) {
			showMessage("Error deleting items");

		}
	}

	boolean isOne(BigDecimal nbr) {
		return nbr.compareTo(BigDecimal.ONE) == 0;
	}

	void toggleKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED toggles the keyboard regardless of focus.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
	}

	void toggleCheckAll() {

		// The first call only turns checkboxes on and toggles nothing. A missing preference counts
		// as on.
		if (!anyFlagSet(true, "IS_CHECKBOX_ON")) {
			putBooleanPref("IS_CHECKBOX_ON",true);
			return;
		}
		if (items.isEmpty()) {
			showMessage("List is empty. Nothing to check/uncheck.");
			return;
		}
		saveUndoState();
		// If any item is checked, uncheck all items. If no item is checked,
		// then check all items.
		int checkCtr = 0;
		for (int j = items.size() - 1; j >= 0; j--) {
			if (items.get(j).getChecked().equals("Y")) {
				checkCtr++;
			}
		}
		String checked = "Y";
		// A single checked item is enough to make this uncheck everything.
		if (checkCtr != 0) {
			checked = "N";
		}
		for (int j = items.size() - 1; j >= 0; j--) {
			updateItemName(j, checked, false);
		}
		saveList("LISTVALUES", items);
		updateList(false);
	}

	/**
	 * An unset TAX_MODE counts as tax_on_discount.
	 */
	boolean isTaxOnDiscount() {
		return BaseAdActivity.prefs.getString(
				"TAX_MODE", "tax_on_discount").equals(
				"tax_on_discount");
	}

	void loadSavedLists() {

		clearEditState();
		String finalSaveListFileName = BaseAdActivity.prefs.getString(
				"LIST_DB_FILE", "");
		if (finalSaveListFileName.equals("")) {
			showMessage("No saved lists");
			return;
		} else {
			listItems.clear();
			categoryItems = new LinkedHashMap();
			categoryNames = new ArrayList<>();
			// A null map or an UNCHECKED cachedTheme starts a fresh map, dropping every remembered
			// expansion state.
			if (autoCompleteMap == null||cachedTheme==CheckState.UNCHECKED) {
				autoCompleteMap = new LinkedHashMap<String, Boolean>();
			}
			if (CheckStates.states == null) {
				CheckStates.states = new LinkedHashMap<String, CheckState>();
			}

			try {
				InputStream inputStream = openFileInput(finalSaveListFileName);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, StandardCharsets.UTF_8));
				String line;
				int g = 0;
				while ((line = reader.readLine()) != null) {
					if (line.equals(""))
						continue;

					PackedRecord r = new PackedRecord(line);

					// The group key joins title, unit, category and note with "``_". Its prefix is
					// reused below as the expansion key.
					String group = r.title + "``_" + r.unit + "``_" + r.category
							+ "``_" + r.note;
					categoryNames.add(group);
					// Each "<~>"-separated piece becomes one child. An empty extras string still
					// yields one empty child, because splitting "" returns a one-element array.
					String[] pairs = r.extras.split("<~>");
					List pairList = Arrays.asList(pairs);
					categoryItems.put(group, pairList);

					// CHECKED marks every list for expansion. Otherwise only titles not yet seen
					// default to true, which means collapsed.
					if(cachedTheme == CheckState.CHECKED) {
						autoCompleteMap.put(r.title, false);
					}else if (!autoCompleteMap.containsKey(r.title)) {
						autoCompleteMap.put(r.title, true);
					}
					// Check states are keyed "g" for a group and "g_i" for its i-th child, by
					// position in the file. When calcSettings is not MIXED it overwrites every
					// state. When it is MIXED, existing states are kept and only missing ones
					// default to UNCHECKED.
					if (calcSettings != CheckState.MIXED) {
						CheckStates.states.put("" + g, calcSettings);
					} else if (!CheckStates.states.containsKey("" + g)) {
						CheckStates.states.put("" + g, CheckState.UNCHECKED);
					}
					if (calcSettings != CheckState.MIXED) {
						for (int i = 0; i < pairs.length; i++) {
							CheckStates.states.put(g + "_" + i, calcSettings);
						}
					} else {
						for (int i = 0; i < pairs.length; i++) {
							if (!CheckStates.states.containsKey(g + "_" + i)) {
								CheckStates.states.put(g + "_" + i, CheckState.UNCHECKED);
							}
						}
					}
					g++;
				}
				// Both are reset to MIXED after a full read, so a forced CHECKED or UNCHECKED
				// applies to one load only. A read error skips this reset.
				calcSettings=cachedTheme=CheckState.MIXED;
				inputStream.close();
				syncCheckedStates();
			} catch (Exception e) {
				showMessage("Error loading values");
			}

			if (categoryNames == null || categoryNames.isEmpty()) {
				showMessage("No saved lists");
				return;
			}

			ingredientListView = (ExpandableListView) findViewById(R.id.load_list);

			ColorDrawable divider=new ColorDrawable(getResources().getColor(R.color.divider_line));
			ingredientListView.setDivider(divider);
			ingredientListView.setChildDivider(divider);
			ingredientListView.setDividerHeight(1);
			listAdapter = new com.meldatia.app.shopcalc.ItemAdapter(MainActivity.this,
					categoryNames, categoryItems);

			ingredientListView.setAdapter(listAdapter);
			isReportShown = true;

			findViewById(R.id.popup).setVisibility(View.VISIBLE);
			findViewById(R.id.popup).setBackgroundResource(0);
			findViewById(R.id.loadList).setVisibility(View.VISIBLE);
			findViewById(R.id.popup).setOnTouchListener(null);
			// Example: a 1080 px short side gives 120 px.
			final int groupPadding = shortSide / 9;
			applyViewHeight(new int[] { R.id.btnLoadShoppingList,
							R.id.btnLoadQuickList, R.id.btnLoadListAdd, R.id.btnHelpLoad,
							 R.id.btnViewList, R.id.btnDeleteListItems,
							R.id.btnExpandAll, R.id.btnCheckAll },
					groupPadding, groupPadding, 0);
			setGroupIndicatorBounds(ingredientListView);

			if (autoCompleteMap != null) {
				for (int i = 0; i < categoryNames.size(); i++) {
					// The first 13 characters of each group key serve as the remembered-expansion
					// key, and a stored false re-expands the group. Example: stored false means
					// the group was collapsed when last clicked and then opened, so it opens again
					// here.
					String key = ((String) categoryNames.get(i)).substring(0, 13);
					if (autoCompleteMap.containsKey(key)) {
						Boolean boolState = (Boolean) autoCompleteMap.get(key);
						if (boolState!=null&&!boolState) {
							ingredientListView.expandGroup(i);
						}
					}
				}
			}

			ingredientListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				// This listener fires just before the groups are opened or closed.
				// This allows you to capture both, the opening and the closing of any group.
				@Override
				public boolean onGroupClick(
						ExpandableListView parent, View v, int groupPosition, long id) {
					// This runs before the toggle, so it stores the state the group is leaving.
					// True is stored for a group about to collapse, which keeps it closed on the
					// next load.
					autoCompleteMap.put(((String) categoryNames.get(groupPosition)).substring(0,13), ingredientListView.isGroupExpanded(groupPosition));
					return false;
				}

			});
			// The load help shows once, until the preference is set back to true.
			if(anyFlagSet(true, "SHOW_HELP_LOAD")){
				showLoadHelp();
				putBooleanPref("SHOW_HELP_LOAD", false);
			}

			setPopupTitle("Saved Lists");

		}
	}

	/**
	 * Each missing key falls back to defaultValue. With no keys given the result is false.
	 */
	boolean anyFlagSet(boolean defaultValue, String... keys) {
		for (String key : keys) {
			if (BaseAdActivity.prefs.getBoolean(key,
					defaultValue)) {
				return true;
			}
		}
		return false;
	}
	void showLoadHelp() {
		new AlertDialog.Builder(this)
			.setTitle("Load Saved List Help")
			.setIcon(loadDrawable(R.drawable.ic_help))
			.setMessage(
				"View/open saved lists. You can select items from multiple lists to form new shopping list.\n\n"
						+ "You can create categorized lists for Fruits, Dairy Products etc. You could group together items for a recipe.\n\n"
						+ "If you shop from multiple shops, you could save those as separate lists.\n\n"
						+ "If you want to load not just the items but also the associated exchange rates, overall taxes etc., choose to load one complete list into the Shopping List.\n\n"
						+ "To COPY a list or multiple items into a new list, select the items/list and press the COPY button.\n\n"
						+ "To MOVE items from a list to a new list, do a COPY first. The earlier items would still be selected. Press delete button to delete them.\n\n"
						+ "To MOVE items from one list to another, select items from the source list as well as the full destination list and perform the normal MOVE.\n\n"
						+ "To RENAME a list, make a COPY of the list and delete the old list.\n\n"
						+ "NOTE: The Free version has a limit of 10 saved lists at a time.")
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	boolean isZero(BigDecimal nbr1) {
		return nbr1.compareTo(BigDecimal.ZERO) == 0;
	}

	void setupMenuGrid() {
		clearEditState();
		putBooleanPref("SHOW_HELP_MENU",false);
		menuGrid = (GridView) findViewById(R.id.gridMenu);

		if (items.isEmpty()) {
			menuGrid.setAdapter(new GridAdapter(MainActivity.this, currencyNames,
					emptyListMenuIcons));
		} else {
			menuGrid.setAdapter(new GridAdapter(MainActivity.this, menuTitles,
					menuIcons));
		}

		int baseIconDp = getResources().getDimensionPixelSize(R.dimen.menu_cell_width);
		// Columns are clamped to 3..7 in portrait and 3..10 in landscape. Example: a 1080 px width
		// and a 180 px cell give 6.
		int columns = screenWidth / baseIconDp;
		if (columns < 3) {
			columns = 3;
		}
		if (!isPortrait()) {
			if (columns > 10) {
				columns = 10;
			}
		} else {
			if (columns > 7) {
				columns = 7;
			}
		}
		menuGrid.setNumColumns(columns);
		menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {
				closeMenu(null);
				int menuItemId;
				// The icon array is chosen by the same emptiness test as the adapter, so position
				// maps to the icon that was drawn.
				if (items.isEmpty()) {
					menuItemId = emptyListMenuIcons[position];
				} else {
					menuItemId = menuIcons[position];
				}

				switch (menuItemId) {

				case R.drawable.menu_overall:
					showCurrencyPopup();
					break;
				case R.drawable.menu_font_size:
					showFontSizeDialog();
					break;
				case R.drawable.menu_check_all:
					toggleCheckAll();
					break;
				case R.drawable.menu_save_list:
					// listItems is emptied before the refresh and the save popup.
					listItems.clear();
					updateList(true);
					showSaveListPopup();
					break;

				case R.drawable.menu_plus:
					editMode = EditMode.ADD;
					startNewItem();
					break;

				case R.drawable.menu_calculator:

					showCalculatorDialog();
					break;
				case R.drawable.menu_comparator:
					setupPriceCompare();
					break;
				case R.drawable.menu_load_list:
					loadSavedLists();
					break;
				case R.drawable.menu_export:
					showShareDialog();
					break;

				case R.drawable.menu_autocomplete:

					showAutoComplete();
					break;
				case R.drawable.menu_settings:
					openPreferences();
					break;
				case R.drawable.menu_delete:
					deleteSelectedItems();
					break;

				case R.drawable.menu_quick_list:
					fromShoppingList = false;
					// ArrayList.clone is shallow, so both lists share the same ShopItem objects.
					listItems = (ArrayList) items.clone();
					loadItems(LoadMode.POPULATE);
					break;

				case R.drawable.menu_sort:
					showSortDialog();
					break;
				case R.drawable.menu_report:
					showReportScreen();
					break;
				case R.drawable.menu_stats:
					showStatistics();
					break;

				case R.drawable.menu_tax_tool:
					showApplyTaxDialog();
					break;
				case R.drawable.menu_pro:
					showProFeatures();
					break;
				case R.drawable.menu_help:
					showQuickHelp();
					break;
				}
			}
		});

		showView(R.id.imgMenuCloser);

		showView(R.id.gridMenu);
		menuOpen = true;
	}
}
