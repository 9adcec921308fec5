package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements com.maltaisn.calcdialog.a_2.p_2 {
    static ArrayList<ListItem> items2;
    static ArrayList<ListItem> items = new ArrayList<>();
    private static String displayValue = "0";
    EditMode editMode;
    String currentInput;
    int localCurrencyIndex, homeCurrencyIndex, rowLayoutId, selectedItemIndex;
    ShopCalcData shopCalcData;
    FormSnapshot currentItemState, dragStartPoint, budgetSnapshot;
    int fontSizeIndex, report_font_size, currencyPosition;
    BigDecimal listTotal;
    private String itemFilter;
    int itemCounter;
    List<String> categoryNames;
    private WebView reportWebView;
    private WebView helpWebViewQuick;
    Context c = this;
    ArrayList<ListItem> listItems = new ArrayList<>();
    ArrayList<String> adapterItems = new ArrayList<>();
    ArrayList<ArrayList<ListItem>> undoHistory = new ArrayList<>();
    ArrayList<Integer> displayedIndices = new ArrayList<>();
    /**
     * -1 means no snapshot has been recorded yet.
     */
    int historyIndex = -1;
    boolean displayIsZero = false, menuOpen = false;
    /**
     * Chained assignment: taxRate and discountRate both start at zero, and the rate starts at one.
     */
    BigDecimal currencyValue = BigDecimal.ONE, taxRate, discountRate = taxRate = BigDecimal.ZERO;
    boolean showCalculatorOnResume = false, dirty = false;
    Map<String, List<String>> categoryItems;
    MultiAutoCompleteTextView quickListInput;
    String currency;
    boolean helpStarted, fromShoppingList;
    int[] actionIds2;
    String[] itemActions;
    private boolean autoSaveEnabled;
    boolean newList;
    int[] spinnerIds;
    private String lastActionBarVisiSetup;

    enum LoadMode {NEW, RELOAD, POPULATE}

    class FormSnapshot {
        int[] fieldIds;
        String[] source;

        public FormSnapshot(int[] viewIds) {
            fieldIds = viewIds;
            source = new String[viewIds.length];
            for (int i = 0; i < viewIds.length; i++) {
                View v = findViewById(viewIds[i]);
                if (v instanceof EditText) {
                    EditText tv = (EditText) v;
                    source[i] = tv.getText().toString();
                } else if (v instanceof AutoCompleteTextView) {
                    AutoCompleteTextView acTv = (AutoCompleteTextView) v;
                    source[i] = acTv.getText().toString();
                } else if (v instanceof Spinner) {
                    Spinner sp = (Spinner) v;
                    source[i] = "" + sp.getSelectedItemPosition();
                } else {
                    source[i] = null;
                }
            }
        }

        /**
         * Values are compared element by element: spinners as position strings, other view types
         * as null, and two nulls count as equal.
         */
        public boolean matchesSnapshot(FormSnapshot buffer2) {
            return Arrays.equals(source, buffer2.getValues());
        }

        public String[] getValues() {
            return source;
        }
    }

    enum EditMode {
        ADD, EDIT, ADD_ONCE, EDIT_ONCE

    }

    class ItemComparator implements Comparator {

        public int compareItems(ListItem a, ListItem b) {
            String sort_type = prefs.getString("SORT_TYPE", "TIME_ASC");

            if (sort_type.equals("NAME_ASC"))
                return stripEmoji(a.getName()).compareToIgnoreCase(stripEmoji(b.getName()));
            else if (sort_type.equals("NAME_DESC"))
                return stripEmoji(b.getName()).compareToIgnoreCase(stripEmoji(a.getName()));
            else if (sort_type.equals("VALUE_ASC"))
                return a.getTotal().compareTo(b.getTotal());
            else if (sort_type.equals("VALUE_DESC"))
                return b.getTotal().compareTo(a.getTotal());
            // An unknown sort type compares equal. Collections.sort is stable, so insertion order
            // is kept.
            return 0;
        }

        @Override
        public int compare(Object o, Object o2) {
            return compareItems((ListItem) o, (ListItem) o2);
        }
    }

    void refreshList(boolean useUndo, int target) {
        fontSizeIndex = Integer.parseInt(prefs.getString("FONT_SIZE", "3"));
        loadCurrencyMode();
        saveState();
        drawBudgetPie();
        arrangeActionBar();
        ListView lv = (ListView) findViewById(R.id.listValues);
        // An undo or redo replay passes useUndo = true so it does not push a new history entry.
        if (!useUndo) saveUndoState();
        if (items != null && !(items.isEmpty())) {

            for (int i = 0; i < items.size(); i++) {
                // Indices are stamped before cloning, so each row of the sorted copy still knows
                // its position in items.
                items.get(i).setIndex(i);
            }
            // Shallow clone: sorting items2 never reorders items, but both lists share the same
            // ListItem objects.
            items2 = (ArrayList<ListItem>) items.clone();

            String sort_type = prefs.getString("SORT_TYPE", "TIME_ASC");
            // TIME_ASC is insertion order and TIME_DESC is its reverse. Every other value goes
            // through ItemComparator.
            if (sort_type.equals("TIME_DESC")) Collections.reverse(items2);
            else if (!(sort_type.equals("TIME_ASC"))) Collections.sort(items2, new ItemComparator());
            listItems.clear();

            loadItemsIfEmpty();
            adapterItems = buildPlainReport(items2);

            readDisplayMetrics();
            // Row padding is one sixteenth of the width in portrait, or of the height otherwise,
            // e.g. 1080 / 16 = 67 with integer division.
            int padding2 = ((isPortrait() ? screenWidth : screenHeight) / 16);
            boolean rtl = prefs.getBoolean("IS_RTL", false);

            ItemListAdapter adapter = new ItemListAdapter(this, rowLayoutId, adapterItems, (int) (margin * fontScales[fontSizeIndex]), mapIdsToResources(displayedIndices),
                    padding2, rtl, anyFlagSet(true, "IS_CHECKBOX_ON"));
            lv.setAdapter(adapter);

            // A non-negative target scrolls to that row; otherwise the list shows its last row.
            if (target > -1) lv.setSelection(target);
            else lv.setSelection(adapter.getCount() - 1);
            drawBudgetPie();
        } else {
            items2 = (ArrayList<ListItem>) items.clone();
            lv.setAdapter(null);
        }
    }

    BigDecimal parseDecimal(String input) {
        return parseDecimalOr(input, "1");
    }

    String buildPrintableHtml(String introLine, boolean forSharing) {

        String body = getHtmlReport(introLine);
        String suffix = "";
        if (forSharing && prefs.getBoolean("IS_IMPORT_CODE_SHOWN", true)) {
            // A line of 22 underscores separates the report from a "#Quick List Paste Text"
            // header, followed by one summary per entry of listItems. An empty listItems leaves
            // only the header.
            suffix = "<br/>&nbsp;<br/>" + repeatString("_", 22) + "<br/>#Quick List Paste Text";
            for (int i = 0; i < listItems.size(); i++) {
                ListItem item = listItems.get(i);
                suffix += "<br/>" + item.getSummary();
            }
        }
        return "<font face=\"monospace\">" + body + suffix + "</font><br>&nbsp;<br>";
    }

    void showSaveChangesDialog() {
        AlertDialog.Builder saveDialog = new AlertDialog.Builder(c);
        saveDialog.setTitle("Save Changes?");
        saveDialog.setMessage("Do you wish to save the changes you made?");
        saveDialog.setCancelable(true);
        saveDialog.setPositiveButton("Yes, Save",
                (dialog, whichButton) -> btnSaveQuickClicked(null));

        saveDialog.setNegativeButton("No, Discard",
                (dialog, whichButton) -> clearEditState());

        // Cancel closes the dialog and leaves the edit state as it is.
        saveDialog.setNeutralButton("Cancel", null);
        saveDialog.show();
    }

    // Marks checklist entries whose item is already in the current list (X states), and unmarks the rest.
    void syncCheckedStates() {
        // Holds distinct lower-case names of current items; empty names are left out.
        ArrayList<String> categories = new ArrayList<>();
        if (!items.isEmpty()) {
            for (ListItem item : items) {
                String item_name_lower = item.getName().toLowerCase();
                if (!((item_name_lower.equals("")) || categories.contains(item_name_lower)))
                    categories.add(item_name_lower);
            }
        }

        // Keys look like "categoryIndex_itemIndex". Keys without an underscore are skipped, and a
        // non-numeric part makes parseInt throw.
        for (Map.Entry entry : (Set<Map.Entry>) CheckStates.states.entrySet()) {
            String str_ab = (String) entry.getKey();
            CheckStates.CheckState check_state = (CheckStates.CheckState) entry.getValue();
            if (!(str_ab.contains("_"))) continue;

            String[] part = str_ab.split("_");
            int category_index = Integer.parseInt(part[0]);
            int item_index = Integer.parseInt(part[1]);
            List<String> items_in_category = categoryItems.get(categoryNames.get(category_index));
            String item_name = items_in_category.get(item_index);
            // The name goes through the ListItem constructor so it is normalised the same way as
            // names in the list before the lower-case comparison.
            String item_name_lower = new ListItem(item_name).getName().toLowerCase();
            // An empty list or an empty name turns every X state back into its plain state.
            if (!((items.isEmpty()) || item_name_lower.equals(""))) {
                if (categories.contains(item_name_lower)) {
                    if (check_state == CheckStates.CheckState.CHECKED)
                        entry.setValue(CheckStates.CheckState.XCHECKED);
                    else if (check_state == CheckStates.CheckState.UNCHECKED)
                        entry.setValue(CheckStates.CheckState.XUNCHECKED);
                } else {
                    if (check_state == CheckStates.CheckState.XCHECKED)
                        entry.setValue(CheckStates.CheckState.CHECKED);
                    else if (check_state == CheckStates.CheckState.XUNCHECKED)
                        entry.setValue(CheckStates.CheckState.UNCHECKED);
                }
            } else {
                if (check_state == CheckStates.CheckState.XCHECKED)
                    entry.setValue(CheckStates.CheckState.CHECKED);
                else if (check_state == CheckStates.CheckState.XUNCHECKED)
                    entry.setValue(CheckStates.CheckState.UNCHECKED);
            }
        }
    }

    String serializeState() {
        // Five semicolon-separated fields in a fixed order: local currency, home currency, rate,
        // tax, discount. With the defaults and index 0 for both currencies this is "0;0;1;0;0".
        return localCurrencyIndex
                + ";" + homeCurrencyIndex
                + ";" + currencyValue
                + ";" + taxRate
                + ";" + discountRate;
    }

    void redo() {
        // historyIndex points at the current snapshot; redo is possible only while a later one
        // exists.
        if (undoHistory == null || historyIndex >= (undoHistory.size() - 1)) {
            showMessage("Nothing to Redo...");
        } else if (++historyIndex < undoHistory.size()) {
            items.clear();
            // Copies the snapshot's elements into items rather than aliasing the stored list, so
            // later edits leave the history entry intact.
            items.addAll(undoHistory.get(historyIndex));
            updateList(true);
        } else {
            showMessage("Nothing to Redo...");
        }
    }

    void arrangeActionBar() {
        LinearLayout parent;
        String quick_launch = prefs.getString("QUICK_LAUNCH", "ACT_ADD_ITEM;ACT_MENU_LIST;ACT_MENU_VIEW;ACT_MENU_EXPORT;ACT_MENU_TOOLS;ACT_OVERALL;ACT_SETTINGS;ACT_HELP");
        // A null or empty QUICK_LAUNCH setting falls back to the full default set of buttons.
        if (quick_launch == null || quick_launch.length() == 0)
            quick_launch = "ACT_ADD_ITEM;ACT_MENU_LIST;ACT_MENU_VIEW;ACT_MENU_EXPORT;ACT_MENU_TOOLS;ACT_OVERALL;ACT_SETTINGS;ACT_HELP";

        final String[] action_ids = quick_launch.split(";");
        final List<String> action_id_list = Arrays.asList(action_ids);
        final List<String> item_actions = Arrays.asList(itemActions);
        ArrayList<Integer> visible_buttons = new ArrayList<>();

        // actionIds and actionIds2 are parallel arrays: index i holds an action tag and its button
        // view id. Item-only actions stay hidden while the list is empty.
        for (int i = 0; i < actionIds2.length; i++) {
            if (action_id_list.contains(actionIds[i])) {
                if ((items.size() == 0) && (item_actions.contains(actionIds[i]))) hideView(actionIds2[i]);
                else {
                    showView(actionIds2[i]);
                    visible_buttons.add(i);
                }
            } else hideView(actionIds2[i]);
        }
        parent = (LinearLayout) findViewById(R.id.layoutActionBarInner);

        // Move the visible buttons to the front, in the configured order
        for (int z = action_ids.length - 1; z >= 0; z--) {
            String id = action_ids[z];

            for (int index : visible_buttons) {
                if (actionIds[index].equals(id)) {
                    View v = parent.findViewById(actionIds2[index]);
                    parent.removeView(v);
                    parent.addView(v, 0);
                    break;
                }
            }
        }
    }

    String currentTimestamp() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        return (sdf.format(cal.getTime()));
    }

    /**
     * The result has the same size and order as the input, each entry mapped through
     * findItemIndex.
     */
    ArrayList<Integer> mapIdsToResources(ArrayList<Integer> data) {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            result.add(findItemIndex(data.get(i)));
        }
        return result;
    }

    void updateComparisonResult() {
        TextView result_a, result_b, result_c;
        BigDecimal price_a = BigDecimal.ZERO;
        BigDecimal price_b = BigDecimal.ZERO;
        float quantity_a = readViewValue(R.id.text_quantity_A);
        float quantity_b = readViewValue(R.id.text_quantity_B);
        float amount_a = readViewValue(R.id.text_price_A);
        float amount_b = readViewValue(R.id.text_price_B);
        float discount_a = readViewValue(R.id.text_discount_A);
        float discount_b = readViewValue(R.id.text_discount_B);


        result_a = (TextView) findViewById(R.id.label_unit_A);
        result_b = (TextView) findViewById(R.id.label_unit_B);
        result_c = (TextView) findViewById(R.id.label_result);

        // A zero quantity or amount skips the division. Dividing by zero quantity would give
        // Infinity, and new BigDecimal(Infinity) throws NumberFormatException.
        if (!((quantity_a == 0) || (amount_a == 0))) {
            // Unit price is amount × (100 − discount%) ÷ (quantity × 100). For example, amount
            // 200, quantity 4 and discount 10 give 200 × 90 / 400 = 45. A BigDecimal built from a
            // binary float keeps its full expansion, so results are rounded to 4 significant
            // digits, e.g. 2.5 / 3 becomes 0.8333.
            price_a = new BigDecimal((100.0f - discount_a) * amount_a / (quantity_a * 100.0f));
            if (price_a.precision() > 4)
                price_a = price_a.round(new MathContext(4));

            if (!isZero(price_a)) result_a.setText(price_a.stripTrailingZeros().toPlainString());
            else result_a.setText("-");
        } else {
            result_a.setText("-");
        }

        if (!((quantity_b == 0) || (amount_b == 0))) {
            price_b = new BigDecimal((double) amount_b * (100.0 - (double) discount_b) / ((double) quantity_b * 100.0));
            if (price_b.precision() > 4)
                price_b = price_b.round(new MathContext(4));

            if (!isZero(price_b)) result_b.setText(price_b.stripTrailingZeros().toPlainString());
            else result_b.setText("-");
        } else {
            result_b.setText("-");
        }

        if ((isZero(price_a)) && (isZero(price_b)))
            result_c.setText("A ? B");
        else if (amountEquals(price_a, price_b))
            result_c.setText("A = B");
        else if (isAmountGreater(price_a, price_b))
            result_c.setText("A > B");
        else
            result_c.setText("A < B");
    }

    public void actionBarClicked(View v) {
        int[] action_sub_bars = {R.id.layoutSubActionBar, R.id.layoutSubActionBarView, R.id.layoutSubActionBarExport, R.id.layoutSubActionBarTools};
        // Sub-bar visibility is read before all sub-bars are hidden. Pressing a menu button while
        // a sub-bar is open therefore just closes it, and a null view only hides them.
        boolean sub_bar_visi = findViewById(R.id.layoutSubActionBar).getVisibility() == View.VISIBLE;
        hideViews(action_sub_bars);
        if (v == null) return;
        String action_tag = v.getTag().toString();
        if (action_tag.startsWith("ACT_MENU_") && (sub_bar_visi)) return;
        if (action_tag.equals("ACT_ADD_ITEM")) {
            editMode = EditMode.ADD;
            startNewItem();
        } else if (action_tag.equals("ACT_MENU_LIST")) {
            showViews(R.id.layoutSubActionBarList, R.id.layoutSubActionBar);
        } else if (action_tag.equals("ACT_QUICK")) {
            fromShoppingList = false;
            // The quick list works on a copy, so edits there do not touch items directly.
            listItems = (ArrayList<ListItem>) items.clone();
            showQuickList(LoadMode.POPULATE);
        } else if (action_tag.equals("ACT_LOAD")) {
            loadSavedLists();
        } else if (action_tag.equals("ACT_SAVE")) {
            listItems.clear();
            updateList(true);
            showSaveListPopup();
        } else if (action_tag.equals("ACT_DELETE")) {
            deleteSelectedItems();
        } else if (action_tag.equals("ACT_CHECK_ALL")) {
            toggleCheckAll();
        } else if (action_tag.equals("ACT_MENU_VIEW")) {
            showViews(R.id.layoutSubActionBarView, R.id.layoutSubActionBar);
        } else if (action_tag.equals("ACT_STATS")) {
            showStatistics();
        } else if (action_tag.equals("ACT_REPORT")) {
            showReportScreen();
        } else if (action_tag.equals("ACT_FONT_SIZE")) {
            showFontSizeDialog();
        } else if (action_tag.equals("ACT_SORT")) {
            showSortDialog();
        } else if (action_tag.equals("ACT_PRINT")) {
            loadItemsIfEmpty();
            if (listItems != null && !(listItems.isEmpty())) {
                String report = getSummaryReport();
                String currentList = getString(R.string.app_name);
                loadReportPage(report, currentList);
            } else showMessage("List is empty. Nothing to print.");
        } else if (action_tag.equals("ACT_MENU_EXPORT")) {
            showViews(R.id.layoutSubActionBarExport, R.id.layoutSubActionBar);
        } else if (action_tag.equals("ACT_COPY")) {
            copyListToClipboard();
        } else if (action_tag.equals("ACT_EMAIL")) {
            shareShoppingList();
        } else if (action_tag.equals("ACT_SHARE")) {
            shareListAsText();
        } else if (action_tag.equals("ACT_CSV")) {
            shareListAsCsv();
        } else if (action_tag.equals("ACT_SEND")) {
            shareListAsHtml();
        } else if (action_tag.equals("ACT_MENU_TOOLS")) {
            showViews(R.id.layoutSubActionBarTools, R.id.layoutSubActionBar);
        } else if (action_tag.equals("ACT_COMPARATOR")) {
            setupPriceCompare();
        } else if (action_tag.equals("ACT_CALCULATOR")) {
            showCalculatorDialog();
        } else if (action_tag.equals("ACT_TAX_TOOL")) {
            showApplyTaxDialog();
        } else if (action_tag.equals("ACT_AUTOCOMPLETE")) {
            showAutoComplete();
        } else if (action_tag.equals("ACT_OVERALL")) {
            showCurrencyPopup();
        } else if (action_tag.equals("ACT_SETTINGS")) {
            openPreferences();
        } else if (action_tag.equals("ACT_HELP")) {
            showQuickHelp();
        } else if (action_tag.equals("RACT_ZOOM_IN")) {
            // Report font size stays within 0..6; at either bound the method returns without
            // reloading the page.
            if (report_font_size < 6) putIntPref("RLIST_FONT_SIZE", ++report_font_size);
            else return;
            loadWebView(reportWebView);
        } else if (action_tag.equals("RACT_ZOOM_OUT")) {
            if (report_font_size > 0) putIntPref("RLIST_FONT_SIZE", --report_font_size);
            else return;
            loadWebView(reportWebView);
        } else if (action_tag.equals("QACT_ZOOM_IN")) {
            // currencyPosition serves as the quick list font index, kept within 0..6 so it stays
            // inside fontScales.
            if (currencyPosition < 6) {
                currencyPosition++;
                setTextSize2(quickListInput, (int) (margin * fontScales[currencyPosition]));
                putIntPref("QLIST_FONT_SIZE", currencyPosition);
            }
        } else if (action_tag.equals("QACT_ZOOM_OUT")) {
            if (currencyPosition > 0) {
                currencyPosition--;
                setTextSize2(quickListInput, (int) (margin * fontScales[currencyPosition]));
                putIntPref("QLIST_FONT_SIZE", currencyPosition);
            }
        } else {
            showMessage(action_tag);
        }
    }

    /**
     * "12.345" gives 3; "12" and "12." give 0.
     */
    int countDecimalPlaces(String value) {
        int point = value.indexOf(".");
        return point < 0 ? 0 : value.length() - point - 1;
    }

    /**
     * The new char array is filled with '\0', and each one is replaced by s: ("_", 3) gives "___",
     * 0 gives "", and a negative length throws NegativeArraySizeException.
     */
    String repeatString(String s, int length) {
        return new String(new char[length]).replace("\0", s);
    }

    public void barcodeLinkClicked(View v) {
        try {
            String barcode = findViewById(R.id.rename_item_title).getTag().toString();
            // The tag may carry a "BC:" prefix, which is dropped before the code goes into the
            // search URL.
            if (barcode.startsWith("BC:")) barcode = barcode.substring(3);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/m/products?q=" + barcode)));
        } catch (Exception e) {
            showMessage("Unable to fetch product details.\nPlease check the Internet connection.");
        }
    }

    public void btnAddClicked(View v) {
        // The prompt appears only when both snapshots exist and the fields differ from the
        // starting state.
        if (currentItemState != null && dragStartPoint != null
                && !currentItemState.matchesSnapshot(dragStartPoint)) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
            alertDialogBuilder.setTitle("Add New Item");
            alertDialogBuilder.setMessage("Do you wish to save the changes you made to current item?");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("Yes",
                    (dialog, whichButton) -> {
                        btnSaveClicked(null);
                        // The mode is set after saving so the new item starts in ADD mode.
                        editMode = EditMode.ADD;
                        startNewItem();
                    });

            alertDialogBuilder.setNeutralButton("No",
                    (dialog, whichButton) -> startNewItem());

            alertDialogBuilder.setNegativeButton("Cancel",
                    (dialog, which) -> {
                    });
            alertDialogBuilder.show();
        } else startNewItem();
    }
}
