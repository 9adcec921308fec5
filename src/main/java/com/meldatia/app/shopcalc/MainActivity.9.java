package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Lint warnings about constants from newer API levels being inlined are suppressed for the whole
 * activity.
 */
@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements com.maltaisn.calcdialog.a_2.p_2 {

    // ===============================================================================================================================================
    // Variables:
    // ===============================================================================================================================================
    Map settingsMap;
    FormSnapshot currentItemState;
    boolean isPrinting, fromShoppingList, appendingToList;
    boolean expandAll, checkAll;
    CheckStates.CheckState cachedTheme, calcSettings;
    boolean displayIsZero = false, isSortPending = false;
    /**
     * Static, so it is shared by every instance of this activity. It holds ListItem entries whose
     * getIndex() gives their position in items.
     */
    static ArrayList savedItems;
    int[] spinnerIds;
    String currentSettings;
    private boolean autoSaveEnabled;
    String currency;
    Context appContext = this;
    String currencySymbol, listName, quickListText, autoCompleteData;

    ArrayList listItems = new ArrayList();
    static ArrayList items = new ArrayList();
    ArrayList displayedIndices = new ArrayList();
    static String[] autoCompleteEntries = null;

    EditMode editMode;
    FormSnapshot dragStartPoint, budgetSnapshot;
    boolean helpStarted;
    MultiAutoCompleteTextView quickListInput;
    boolean autoTaxEnabled;
    /**
     * A value of -1 means the form does not refer to a saved item yet. Delete and Next test for
     * exactly this value.
     */
    static int selectedIndex;
    int capitalizationMode, budgetHeight, itemCounter, fontSize, lastUsedIndex, homeCurrencyIndex;

    class GestureTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning the detector's result decides whether the touch is consumed or passed on
            // to the view.
            return gestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Modes for loading items
     */
    enum LoadMode {
        NEW, RELOAD, POPULATE
    }

    /**
     * Captures each field's text, or a Spinner's selected position as a string, so two captures
     * can be compared later. Views of any other kind are stored as null.
     */
    class FormSnapshot {
        int[] fieldIds;
        String[] values;

        public FormSnapshot(int[] ids) {
            this.fieldIds = ids;
            this.values = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                View view = findViewById(ids[i]);
                if (view instanceof EditText) {
                    this.values[i] = ((EditText) view).getText().toString();
                }
                else if (view instanceof AutoCompleteTextView) {
                    this.values[i] = ((AutoCompleteTextView) view).getText().toString();
                }
                else if (view instanceof Spinner) {
                    // The position is stored as text so that spinners and text fields compare the
                    // same way in Arrays.equals.
                    this.values[i] = "" + ((Spinner) view).getSelectedItemPosition();
                }
                else {
                    this.values[i] = null;
                }
            }
        }

        /**
         * Compares the values of all Fields and returns True if they are all equal.
         *
         * @param other Other FormSnapshot which is matched with self.
         * @return True/False
         */
        public boolean matchesSnapshot(FormSnapshot other) {
            // Arrays.equals needs the same length and order and treats two nulls as equal. Both
            // snapshots must therefore be built from the same id array to be comparable.
            return Arrays.equals(this.values, other.getValues());
        }

        public String[] getValues() {
            // This returns the array itself, not a copy, so a caller that writes into it changes
            // this snapshot.
            return this.values;
        }
    }

    /**
     * List of valid working modes
     */
    enum EditMode {
        ADD, EDIT, ADD_ONCE, EDIT_ONCE;
    }

    // ===============================================================================================================================================
    // User Interface Events
    // ===============================================================================================================================================

    public void btnAutoDeleteItemsClicked(View currentV) {
        ArrayList selectedAutoComplete = new ArrayList();
        int tot = 0, sel = 0;
        // Walks the entries in order and stops at the first index with no "0_" state. Unchecked
        // entries are kept and checked ones are counted for deletion, so delItems = tot - sel.
        for (int i = 0; i < autoCompleteEntries.length; i++) {
            if (CheckStates.states.containsKey("0_" + i)) {
                tot++;
                // Example: with five states and two UNCHECKED, those two are kept and three are
                // reported as deleted.
                if (CheckStates.states.get("0_" + i) == CheckStates.CheckState.UNCHECKED) {
                    selectedAutoComplete.add(autoCompleteEntries[i]);
                    sel++;
                }
            }
            else
                break;
        }

        int delItems = tot - sel;
        if (delItems == 0) {
            showMessage("Please select one or more items to delete");
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Confirm Delete");
        dialog.setIcon(R.drawable.warning);
        dialog.setMessage("You have selected " + delItems + " items to be deleted.\n\nAre you sure you want to delete these? The action cannot be undone!");
        dialog.setCancelable(true);
        dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // When nothing is kept, the data is set to "" and the entries to null directly.
                // Splitting an empty string would give a one-element array holding "", which would
                // leave a blank suggestion behind.
                if (selectedAutoComplete.size() == 0) {
                    autoCompleteData = "";
                    autoCompleteEntries = null;
                }
                else {
                    // The "``_" separator must match the one used by split on the next line and by
                    // whatever reads the AUTOCOMPLETE preference.
                    autoCompleteData = TextUtils.join("``_", selectedAutoComplete);
                    autoCompleteEntries = autoCompleteData.split("``_");
                }
                putStringPref("AUTOCOMPLETE", autoCompleteData);
                // The states are keyed by position, so they are cleared once the entries are
                // rebuilt and no longer line up with the old indices.
                CheckStates.states.clear();
                showAutoComplete();
            }
        });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void btnAutoQuickListClicked(View currentV) {
        ArrayList selectedItems = getCheckedItems();
        if (selectedItems.size() == 0) {
            showMessage("Select the items to show as Quick List");
            return;
        }
        fromShoppingList = true;
        listItems = selectedItems;
        loadWithMode(LoadMode.POPULATE);
        // listItems is the same object as selectedItems here, so clearing it empties the selection
        // too. loadWithMode must finish using the list before this line runs.
        listItems.clear();
    }

    public void btnAutoShoppingListClicked(View currentV) {
        ArrayList selectedItems = getCheckedItems();
        if (selectedItems.size() == 0) {
            showMessage("Select the items to add to the Shopping List");
            return;
        }
        items.addAll(selectedItems);
        refreshList();
        clearEditState();
        showMessage(selectedItems.size() + " items added.");
    }

    public void btnBackspaceClicked(View currentV) {
        String currTotal = ((TextView) findViewById(R.id.txtTotal)).getText().toString();
        // Erase a digit
        if (currTotal.length() == 2 && currTotal.startsWith("-")) {
            // A single digit with a minus sign, such as "-5", would otherwise become "-", so the
            // display is reset to "0" instead.
            setTotalDisplay("0");
        }
        else if (currTotal.length() > 1) {
            setTotalDisplay(currTotal.substring(0, currTotal.length() - 1));
        }
        else {
            setTotalDisplay("0");
        }
    }

    public void btnBarcodeClicked(View currentV) {
        Intent i = new Intent("com.google.zxing.client.android.SCAN");
        // Checks that some installed activity handles the scan intent before starting it. Without
        // a handler, startActivityForResult would throw.
        List<ResolveInfo> it = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        if (it.size() > 0) {
            i.putExtra("SCAN_FORMATS", "UPC_A,UPC_E,EAN_8,EAN_13,RSS_14,QR_CODE");
            i.putExtra("SAVE_HISTORY", true);
            readDisplayMetrics();
            // The scan area is always wider than tall, whatever the orientation. On 1080x1920 the
            // width is 960 and the height is 540.
            i.putExtra("SCAN_WIDTH", Math.max(screenWidth, screenHeight) / 2);
            i.putExtra("SCAN_HEIGHT", Math.min(screenWidth, screenHeight) / 2);
            i.putExtra("RESULT_DISPLAY_DURATION_MS", 100L);
            i.putExtra("PROMPT_MESSAGE", "Focus the full barcode inside the rectangle.\nAlign the red line across the barcode lines.\nHold your hand steady for a second.");
            captureFormFields();
            startActivityForResult(i, 0);
            captureFormFields();
        }
        else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            dialog.setTitle("Barcode Scanner Missing!");
            dialog.setMessage("Would you like to install Barcode Scanner from Google Play?");
            dialog.setCancelable(true);
            dialog.setPositiveButton("Get Barcode Scanner", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Intent q = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android"));
                        startActivity(q);
                    }
                    catch (Exception ex) {
                        showMessageRes(R.string.error_message);
                    }
                }
            });
            dialog.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    public void btnBarcodePopupClicked(View currentV) {
        // The flag is set before the shared scan flow starts. Nothing in this method resets it.
        autoSaveEnabled = true;
        btnBarcodeClicked(currentV);
    }

    public void btnBarcodeQuickClicked(View currentV) {
        appendingToList = true;
        btnBarcodeClicked(currentV);
    }

    public void btnBogoClicked(View currentV) {
        EditText item_qty = (EditText) findViewById(R.id.quantity);
        AutoCompleteTextView item_dis = (AutoCompleteTextView) findViewById(R.id.discount);
        String qty = item_qty.getText().toString();
        String offer = prefs.getString("BOGO_MODE", "QD");

        // A quantity that is not an integer makes parseInt throw before the discount is set.
        // Nothing changes in that case and no message is shown.
        try {
            // In "QD" mode the quantity is doubled and half is taken off, so 3 becomes 6 at 50%
            // and the price stays that of 3. In other modes only the discount is set.
            if (offer.equals("QD"))
                item_qty.setText(String.valueOf(Integer.parseInt(qty) * 2));

            item_dis.setText("50");
            showMessage("Buy One, Get One Free offer applied");
        }
        catch (Exception ignore) {
        }
    }

    public void btnCalcClicked(View currentV) {
        showCalculatorDialog();
    }

    public void btnCheckAllClicked(View currentV) {
        // The state to apply is chosen from the flag before it is toggled. If everything was
        // checked, UNCHECKED is applied next.
        if (checkAll)
            calcSettings = CheckStates.CheckState.UNCHECKED;
        else
            calcSettings = CheckStates.CheckState.CHECKED;

        checkAll = !checkAll;
        loadSavedLists();
    }

    public void btnClearBudgetClicked(View currentV) {
        // The budget is stored as the string "0", not removed.
        putStringPref("BUDGET", "0");
        showMessage("Budget cleared");
        drawBudgetPie();
        clearEditState();
    }

    public void btnClearClicked(View currentV) {
        // listItems is emptied on every path, including when the list is already empty.
        listItems.clear();
        // No point in prompting user if list is already empty
        if (!items.isEmpty()) {
            if (anyFlagSet(true, "IS_CLEAR_PROMPT_ON")) {
                // isPrinting holds the "Do not prompt" tick while the dialog is open. It is reset
                // first so an earlier value does not silently turn the prompt off.
                isPrinting = false;
                new AlertDialog.Builder(this).setTitle("Do you wish to clear the list?").setIcon(R.drawable.warning).setCancelable(true).setMultiChoiceItems(new CharSequence[]{" Do not prompt"}, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isCancel) {
                        isPrinting = isCancel;
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isPrinting)
                            putBooleanPref("IS_CLEAR_PROMPT_ON", false);

                        items.clear();
                        selectedIndex = -1;
                        refreshList();
                        displayIsZero = true;
                        drawBudgetPie();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
            }
            else {
                items.clear();
                refreshList();
                displayIsZero = true;
                drawBudgetPie();
            }
        }
        else
            setTotalDisplay("0");
    }

    public void btnClearQuickClicked(View currentView) {
        fromShoppingList = true;
        String val = quickListInput.getText().toString().trim();
        // A null view means a call from code, which resets without asking. The template is
        // compared without its trailing blank lines because val has been trimmed.
        if (currentView == null || val.equals("") || val.equals("#Enter one item per line\n#Name Value Quantity Discount Tax")) {
            quickListInput.setText("#Enter one item per line\n#Name Value Quantity Discount Tax\n\n");
            // Puts the cursor after the template: 25 + 33 + 2 = 60 characters. If the template
            // text changes, this number must change too, or setSelection throws for an index past
            // the end.
            quickListInput.setSelection(60);
            quickListText = "#Enter one item per line\n#Name Value Quantity Discount Tax\n\n";
        }
        else {
            AlertDialog.Builder myDialog = new AlertDialog.Builder(appContext);
            myDialog.setTitle("Confirm Clear");
            myDialog.setMessage("Are you sure you want to clear the Quick List entries?\nThe action cannot be undone.");
            myDialog.setCancelable(true);
            myDialog.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    quickListInput.setText("#Enter one item per line\n#Name Value Quantity Discount Tax\n\n");
                    quickListInput.setSelection(60);
                    quickListText = "#Enter one item per line\n#Name Value Quantity Discount Tax\n\n";
                }
            });
            myDialog.setNegativeButton("No, Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            myDialog.show();
        }
    }

    public void btnComparatorClicked(View currentV) {
        setupPriceCompare();
    }

    public void btnDeleteClicked(View currentV) {
        if (selectedIndex == -1)
            showMessage("Current item not saved yet. Nothing to delete!");
        else {
            try {
                // The name and price are read before the removal, because the item is gone
                // afterwards.
                String name = ((ListItem) items.get(selectedIndex)).getName() + " " + ((ListItem) items.get(selectedIndex)).getPrice();
                items.remove(selectedIndex);
                showMessage("Deleted " + name);
            }
            catch (Exception ex) {
                showMessage("Unable to delete");
            }

            setTotalDisplay("0");
            clearEditState();
            // Removing an item shifts the positions of later items, so the cached indices are
            // dropped.
            displayedIndices.clear();
            refreshList();
            drawBudgetPie();
        }
    }

    public void btnDeleteListItemsClicked(View currentV) {
        String delItems = getDeletionSummary();
        if (delItems.equals("")) {
            showMessage("Please select the items to be deleted");
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Confirm Delete");
        dialog.setIcon(R.drawable.warning);
        dialog.setMessage(delItems + "\n\n" + "Are you sure you want to delete these? The action cannot be undone!");
        dialog.setCancelable(true);
        dialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteSelectedSavedItems();
            }
        });

        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void btnDotClicked(View currentV) {
        String currTotal = getTotalText();

        if (displayIsZero) {
            displayIsZero = false;
            // After a result is shown, the first key starts a new number, so "." becomes "0.".
            setTotalDisplay("0.");
        }
        else if (currTotal.indexOf(".") > -1) {
            // Don't allow another
        }
        else if (currTotal.length() < 12)
            setTotalDisplay(currTotal + ".");
    }

    public void btnExpandAllClicked(View currentV) {
        // The same toggle pattern as Check All, applied to expansion through cachedTheme.
        if (expandAll)
            cachedTheme = CheckStates.CheckState.UNCHECKED;
        else
            cachedTheme = CheckStates.CheckState.CHECKED;

        expandAll = !expandAll;
        loadSavedLists();
    }

    public void btnFullScrClicked(View currentV) {
        boolean fullscr = prefs.getBoolean("IS_FULLSCR", false);

        // A null view applies the stored state without toggling it.
        if (currentV != null) {
            fullscr = !fullscr; // Triggered by clicking the button itself, so reverse the state
            putBooleanPref("IS_FULLSCR", fullscr);
        }

        if (fullscr) { // Go Full-Screen
            // Hide all UI elements not required in full-screen mode
            hideViews(R.id.layoutButtons, R.id.txtTotal, R.id.btnBackspace);
        }
        else { // Quit Full-Screen mode
            // Show all UI elements previously hidden
            showViews(R.id.layoutButtons, R.id.txtTotal, R.id.btnBackspace);
        }
    }

    public void btnHelpAutoClicked(View currentV) {
        showAutoCompleteHelp();
    }

    public void btnHelpLoadClicked(View currentV) {
        showLoadHelp();
    }

    public void btnHelpQuickClicked(View currentV) {
        showQuickListHelp();
    }

    public void btnLoadListAddClicked(View currentView) {
        ArrayList selectedItems = collectCheckedItems(true);
        if (selectedItems.size() == 0) {
            showMessage("Select the items to copy/move to a new list");
            return;
        }

        // ArrayList.clone makes a shallow copy. The list object is new, but the ListItem objects
        // are shared.
        listItems = (ArrayList) selectedItems.clone();
        showSaveListPopup();
    }

    public void btnLoadQuickListClicked(View currentV) {
        ArrayList selectedItems = collectCheckedItems(false);
        if (selectedItems.size() == 0) {
            showMessage("Select the items to show as Quick List");
            return;
        }

        fromShoppingList = true;
        listItems = selectedItems;
        loadWithMode(LoadMode.POPULATE);
        listItems.clear();
    }

    public void btnLoadReportClicked(View currentV) {
        ArrayList selectedItems = collectCheckedItems(true);
        if (selectedItems.size() == 0) {
            showMessage("Select the items to show as Shopping Bill/Receipt");
            return;
        }

        listItems = selectedItems;
        isSortPending = true;
        showReportScreen();

        // Revert values, if a list was loaded
        if (!currentSettings.equals("")) {
            // A non-empty currentSettings holds the values in force before the stored list was
            // loaded. They are restored once the report has been built.
            loadSettings(currentSettings);
            currentSettings = "";
        }
    }

    public void btnLoadShoppingListClicked(View currentView) {
        final ArrayList selectedItems = collectCheckedItems(true);
        if (selectedItems.size() == 0) {
            showMessage("Select the items to add to the Shopping List");
            return;
        }

        // Prompt only if: Settings available and different from current
        if (!currentSettings.equals("") && !currencySymbol.equals(currentSettings)) {
            // "Load values & settings" keeps the settings already applied from the stored list.
            // "Load only values" and Cancel restore the earlier ones through loadSettings.
            new AlertDialog.Builder(this).setTitle("Single List Confirmation").setIcon(R.drawable.warning).setMessage("The following settings of the stored list is different from current values:\n\n" + describeChanges(currencySymbol, currentSettings)).setCancelable(false).setPositiveButton("Load values & settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    items.addAll(selectedItems);
                    currentSettings = "";
                    // pending is cleared and then set to null, so it must be created again before
                    // its next use.
                    CheckStates.pending.clear();
                    CheckStates.pending = null;
                    selectedIndex = -1;
                    refreshList();
                    clearEditState();
                    showMessage(selectedItems.size() + " items added.");
                }
            }).setNeutralButton("Load only values", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadSettings(currentSettings);
                    currentSettings = "";
                    items.addAll(selectedItems);
                    CheckStates.pending.clear();
                    CheckStates.pending = null;
                    selectedIndex = -1;
                    refreshList();
                    clearEditState();
                    showMessage(selectedItems.size() + " items added.");
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    loadSettings(currentSettings);
                    currentSettings = "";
                }
            }).show();
        }
        else {
            currentSettings = "";
            items.addAll(selectedItems);
            CheckStates.pending.clear();
            CheckStates.pending = null;
            refreshList();
            clearEditState();
            showMessage(selectedItems.size() + " items added.");
        }
    }

    public void btnNextItemClicked(View currentV) {
        // The form holds an unsaved new item. It is saved and reopened instead of moving on.
        if (selectedIndex == -1) {
            btnSaveClicked(null);
            showItemPopup();
            return;
        }
        else
            lastUsedIndex = findItemIndex(selectedIndex);

        // lastUsedIndex is a position in savedItems, and the last valid one is size - 1. Anything
        // above size - 2 means there is no next item.
        if (lastUsedIndex > savedItems.size() - 2) {
            showMessage("No next items");
            return;
        }

        // Save it ONLY if Form has been modified
        if (currentItemState != null && dragStartPoint != null)
            if (!currentItemState.matchesSnapshot(dragStartPoint))
                btnSaveClicked(null);

        // Move to the next item
        lastUsedIndex++;
        ((TextView) findViewById(R.id.txtIndex)).setText(String.valueOf(lastUsedIndex + 1));
        // The position in savedItems is mapped back to the item's index in items, and the counter
        // shows it 1-based.
        selectedIndex = ((ListItem) savedItems.get(lastUsedIndex)).getIndex();
        setTotalDisplay(((ListItem) items.get(selectedIndex)).getPrice());
        displayedIndices.clear();
        displayedIndices.add(selectedIndex);
        editMode = EditMode.EDIT;
        showItemPopup();
    }

    public void btnNumberClicked(View currentV) {
        String currTotal = getTotalText();

        // After a result, the pressed digit replaces the display instead of being appended.
        if (displayIsZero) {
            displayIsZero = false;
            // The view's tag must be a digit string. When appending, it goes through
            // Integer.parseInt, which throws on anything else, and the display is capped at 12
            // characters.
            setTotalDisplay((String) currentV.getTag());
        }
        else if (currTotal.length() < 12) {
            // Append the digit
            setTotalDisplay(currTotal + Integer.parseInt((String) currentV.getTag()));
        }
    }

}
