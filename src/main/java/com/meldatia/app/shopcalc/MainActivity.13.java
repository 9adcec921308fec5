package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import app.ui.PromoAd;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements com.maltaisn.calcdialog.a_2.p_2 {

    /**
     * This request code identifies the speech result when it returns to this activity.
     */
    final static int RECORD_CODE = 1234;

    static ArrayList savedItems;

    // Auto complete list
    static String autoCompleteEntries[] = null;

    static ArrayList items = new ArrayList();

    String listName;
    String itemName;

    int spinnerColor;
    int fontScale;
    int budgetHeight;

    FormSnapshot currentItemState;
    AutoListAdapter calcDialog;
    FormSnapshot budgetSnapshot;

    int currencyPosition;

    ExpandableListView autoList;
    List autoGroupNames;

    private String budgetText;
    String currency;
    boolean isPrinting;
    private PromoAd bindings;
    private WebView reportWebView;
    private WebView helpWebViewQuick;

    Context appContext = this;

    ArrayList listItems = new ArrayList();

    boolean displayIsZero = false;
    boolean menuOpen = false;
    boolean homeScreenPending = false;
    boolean isReportShown = false;
    boolean autoListOpen = false;

    boolean isEmailPending = false;
    boolean isShareShown = false;

    BigDecimal multiplier = BigDecimal.ONE;
    BigDecimal taxRate = null;

    String searchText = "";

    boolean appendingToList = false;
    boolean isSearching = false;

    Map settingsMap;

    String discountsList;

    // Taxes list
    String  taxesList;

    final String currencyCode2;
    final String currencyName;

    MultiAutoCompleteTextView quickListInput;
    private boolean autoSaveEnabled;

    int[] primaryIds;
    int[] secondaryIds;

    private String confirmText;

    enum LoadMode {NEW, RELOAD, POPULATE}

    enum AnchorPosition {BELOW_LEFT, BELOW_RIGHT, ABOVE_LEFT, ABOVE_RIGHT}

    class Adjustment {
        public String itemName;
        public String discount;
        public String tax;

        public Adjustment(String name) {
            // Entries are stored as "name;`_discount;`_tax". Missing trailing fields default to
            // "0". String.split drops trailing empty parts, so "Milk;`_;`_" yields only "Milk",
            // and discount and tax both become "0".
            String[] e = name.split(";`_");
            this.itemName = (e.length > 0) ? applyCapitalization(e[0]) : "";
            this.discount = (e.length > 1) ? e[1] : "0";
            this.tax = (e.length > 2) ? e[2] : "0";
        }

        public String describe() {
            // A field counts as zero when it holds only '0' characters, so "", "0" and "000" are
            // hidden, while "0.0" stays visible because the '.' remains after the zeros are
            // removed.
            boolean ndiscount = discount.replace("0","").equals("") ? true : false;
            boolean ntax = tax.replace("0","").equals("") ? true : false;
            // This also writes the capitalized name back into itemName, so calling describe
            // changes the object.
            itemName = applyCapitalization(itemName);

            if(ndiscount && ntax){
               return itemName;
            } else if(ntax) {
               // Discount gets the currency symbol prefix and tax gets a "T" prefix and "%"
               // suffix. For example, name "Milk", discount "5" and tax "8" give "Milk (<symbol>5,
               // T8%)".
               return itemName + " (" + getCurrencySymbol() + discount + ")";
            } else if(ndiscount) {
               return itemName + " (T" + tax + "%)";
            } else {
               return itemName + " (" + getCurrencySymbol() + discount + ", T" + tax + "%)";
            }
        }

        @Override
        public String toString() {
           // This rebuilds the stored form that the constructor parses. A name containing ";`_"
           // would split into extra fields on the next parse.
           return  applyCapitalization(itemName) + ";`_" + discount + ";`_" + tax;
        }
    }

    /**
     * The dialog shows only while isSearching is set. Cancel changes nothing, Yes saves through
     * the rename handler, and No discards the edits.
     */
    void confirmRenaming() {
        if(!isSearching) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle("Save Changes?");
        builder.setMessage("Do you wish to save the changes you made?");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        btnRenameItemClicked(null);
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Discard changes
                clearEditState();

                if(appendingToList) {
                    loadList(LoadMode.RELOAD);
                    appendingToList = false;
                } else {
                    if(autoSaveEnabled) {
                        clearEditState();
                        // This is ARGB semi-transparent black (alpha 0x99, about 60%), dimming the
                        // screen behind the popup dialog.
                        findViewById(R.id.popup).setBackgroundColor(0x99000000);
                        showViews(R.id.popupDialog, R.id.popup);
                        homeScreenPending = true;
                        autoSaveEnabled = false;
                    }
                }
            }
        });

        builder.show();
    }

    void setupItemLayout() {
        final AutoCompleteTextView item_name = (AutoCompleteTextView)findViewById(R.id.item_name);
        final EditText edit_quantity = (EditText)findViewById(R.id.quantity);
        final EditText item_value = (EditText)findViewById(R.id.item_value);
        final EditText discount = (EditText)findViewById(R.id.discount);
        final EditText itemtax = (EditText)findViewById(R.id.itemtax);

        readDisplayMetrics();

        int width;
        if(isPortrait()) {
            // In portrait the screen is split into 8 columns. For example, a width of 1080 at
            // density 3 gives width 135 and width_200 (1080 - 48) / 8 = 129. The cast truncates
            // density, so 2.625 counts as 2.
            width = screenWidth / 8;
            int width_200 = (screenWidth - (int) density * 16) / 8;

            int []labelIds = {R.id.label_discount, R.id.label_quantity, R.id.label_itemtax};
            // Labels get 426/234 of a column, about 1.82 columns. With width 135 that is 270 * 213
            // / 234 = 245 wide by 90 high. Multiplying before dividing keeps integer precision.
            applyLayoutToViews(labelIds, width * 2 * 213 / 234, width * 2 / 3, 0);

            // With width 135 the input window is 405 high and each input is 101 high.
            int windowHeight = width * 3;
            int inputHeight = windowHeight / 4;
            int lower_margin = width;

            setViewSizeById(R.id.item_name, width_200 * 4, inputHeight, lower_margin / 2);
            setViewSizeById(R.id.item_value, width_200 * 7 / 2, inputHeight, lower_margin / 2);
            applyLayoutToViews(new int[]{R.id.discount, R.id.quantity, R.id.itemtax},
                                windowHeight, inputHeight, lower_margin / 2);

            setViewSizeById(R.id.btnQuantityPlus, inputHeight, inputHeight, 0);
            int minHeight = width * 2 / 3;
            setViewSizeById(R.id.btnBogo, width * 200 / 192, minHeight, 0);
            setViewSizeById(R.id.txtIndex, windowHeight / 2, width, minHeight);
         } else {
            // In landscape, 24 dp of padding is removed and the rest is split into 12 columns. For
            // example, 1920 at density 3 gives (1920 - 72) / 12 = 154.
            width = (screenWidth - (int) density * 24) / 12;
            int windowWidth = width * 3;
            int windowHeight = width * 22 / 8;

            setViewSizeById(R.id.popupBar, windowWidth, windowHeight, 0);
            setViewSizeById(R.id.popupContent, screenWidth, windowHeight, 0);

            int []labelIds = {R.id.label_discount, R.id.label_quantity, R.id.label_itemtax};
            applyLayoutToViews(labelIds, width * 2 * 213 / 234, width * 2 / 3, 0);

            int lower_margin = width;
            int inputHeight= windowWidth / 4;
            setViewSizeById(R.id.item_name, width * 5, inputHeight, lower_margin / 2);
            setViewSizeById(R.id.item_value, windowWidth, inputHeight, lower_margin / 2);
            applyLayoutToViews(new int[]{R.id.discount, R.id.itemtax, R.id.quantity},
                                windowWidth / 2, inputHeight, lower_margin / 2);

            setViewSizeById(R.id.btnQuantityPlus, inputHeight, inputHeight, 0);

            int minHeight = width * 2 / 3;
            setViewSizeById(R.id.btnBogo, width * 200 / 192, minHeight, 0);
            setViewSizeById(R.id.txtIndex, windowWidth / 2, width, minHeight);
        }

        int viewSize = width;
        int []iconIds = {R.id.btnPreviousItem, R.id.btnNextItem, R.id.btnCalc,
            R.id.btnBarcodePopup, R.id.btnComparator};
        applyLayoutToViews(iconIds, viewSize, viewSize, 0);

        applyLayoutToViews(new int[]{R.id.btnDelete, R.id.btnAdd, R.id.btnSave}, viewSize, viewSize, 0);

        // This consumes every touch inside the dialog, so touches never reach the popup handler
        // below, which asks to save.
        findViewById(R.id.popupDialog).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });



        // Only ACTION_DOWN triggers the prompt, so one gesture prompts once. Returning true
        // consumes the rest of the gesture.
        findViewById(R.id.popup).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    confirmItemSave();
                }
                return true;
            }
        });

        // These flags keep the keyboard from going fullscreen, so the form stays visible in
        // landscape. The GO action saves the item. Returning false leaves the event unconsumed.
        item_name.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                                EditorInfo.IME_FLAG_NO_FULLSCREEN |
                                EditorInfo.IME_ACTION_GO);
        item_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(i == EditorInfo.IME_ACTION_GO) {
                    btnSaveClicked(null);
                }
                return false;
            }
        });

        item_value.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_FLAG_NO_FULLSCREEN |
                EditorInfo.IME_ACTION_GO);
        item_value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(i == EditorInfo.IME_ACTION_GO) {
                    btnSaveClicked(null);
                }
                return false;
            }
        });

        edit_quantity.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_FLAG_NO_FULLSCREEN |
                EditorInfo.IME_ACTION_GO);
        edit_quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(i == EditorInfo.IME_ACTION_GO) {
                    btnSaveClicked(null);
                }
                return false;
            }
        });

        discount.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_FLAG_NO_FULLSCREEN |
                EditorInfo.IME_ACTION_GO);
        discount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(i == EditorInfo.IME_ACTION_GO) {
                    btnSaveClicked(null);
                }
                return false;
            }
        });

        itemtax.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                EditorInfo.IME_FLAG_NO_FULLSCREEN |
                EditorInfo.IME_ACTION_GO);
        itemtax.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(i == EditorInfo.IME_ACTION_GO) {
                    btnSaveClicked(null);
                }
                return false;
            }
        });
    }

    void showAutoComplete() {
        clearEditState();
        reloadSuggestions();
        if(autoCompleteEntries == null) {
            showMessage("No autocomplete entries.");
        } else {
            if(anyFlagSet(true, "SHOW_HELP_AUTO")) {
                showAutoCompleteHelp();
                // The help is shown only on the first opening, because the flag is cleared right
                // after.
                putBooleanPref("SHOW_HELP_AUTO", false);
            }

            listItems.clear();

            settingsMap = new LinkedHashMap();
            autoGroupNames = new ArrayList();
            String selectedItem;

            // CheckStates.states is static and created only once, so check marks survive closing
            // and reopening this list.
            if(CheckStates.states == null) {
                CheckStates.states = new LinkedHashMap();
            }

            selectedItem = "Auto Complete List";
            autoGroupNames.add(selectedItem);

            List<String> autoCompleteList = new ArrayList();

            for (String autoCompleteEntry : autoCompleteEntries) {
                Adjustment item = new Adjustment(autoCompleteEntry);
                autoCompleteList.add(item.describe());
            }

            settingsMap.put(selectedItem, autoCompleteList);

            if(!CheckStates.states.containsKey("0")) {
                CheckStates.states.put("0", CheckStates.CheckState.UNCHECKED);
            }
            // Child keys take the form "group_child", and group 0 is the only group here. Existing
            // states are kept, and keys for indexes beyond the current list are never removed.
            for (int i = 0; i < autoCompleteEntries.length; i++) {
                if(!CheckStates.states.containsKey("0_" + i)) {
                    CheckStates.states.put("0_" + i, CheckStates.CheckState.UNCHECKED);
                }
            }

            autoList = (ExpandableListView) findViewById(R.id.auto_list);

            calcDialog = new AutoListAdapter(this, autoGroupNames, settingsMap);
            autoList.setAdapter(calcDialog);

            autoListOpen = true;
            // Resource 0 clears the dimmed background behind the list.
            findViewById(R.id.popup).setBackgroundResource(0);
            findViewById(R.id.popup).setVisibility(View.VISIBLE);
            findViewById(R.id.autoList).setVisibility(View.VISIBLE);
            // The save-prompt touch handler set up for the item and quick-list popups is removed
            // here, so taps outside the autocomplete list do nothing.
            findViewById(R.id.popup).setOnTouchListener(null);
            int minSize = shortSide / 9;
            int []viewIds = {R.id.btnAutoShoppingList, R.id.btnAutoQuickList,
                                R.id.btnHelpAuto, R.id.btnAutoDeleteItems};
            applyLayoutToViews(viewIds, minSize, minSize, 0);
            setGroupIndicatorBounds(autoList);
            autoList.expandGroup(0);
            autoList.setOnGroupClickListener(null);

            setPopupTitle("Autocomplete Items");
        }
    }

    /**
     * The dialog shows only while isShareShown is set. No either closes the save panel, when the
     * report is shown, or clears the edit state.
     */
    void confirmListSave() {
        if(!isShareShown) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle("Save Changes?");
        builder.setMessage("Do you wish to save the changes you made?");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        btnSaveListClicked(null);
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(isReportShown) {
                    hideView(R.id.saveList);
                    hideView(R.id.saveGuard);
                    isShareShown = false;
                    hideKeyboard(findViewById(R.id.popup));
                } else {
                    clearEditState();
                }
            }
        });


        builder.show();
    }

    void setupQuickList(){
        readDisplayMetrics();
        final int []buttonIds = {R.id.qact_zoom_in, R.id.qact_zoom_out, R.id.btnVoiceInput,
                R.id.btnHelpQuick, R.id.btnSaveQuick, R.id.btnClearQuick};
        final int []buttonIds2 = {R.id.btnBarcodeQuick};

        if (isPortrait()) {
            int iconSize = screenWidth / 8;
            // A width of 0 leaves the list's width as laid out, while the height is a third of the
            // screen.
            setViewSizeById(R.id.quick_list, 0, screenHeight/ 3, 0);
            applyLayoutToViews(buttonIds2, iconSize * 4 / 3, iconSize, 0);
            applyLayoutToViews(buttonIds, iconSize, iconSize, 0);
        } else {
            int iconSize = screenWidth / 12;
            setViewSizeById(R.id.quick_list, 0, screenHeight/ 3, 0);
            applyLayoutToViews(buttonIds2, iconSize, iconSize * 3 / 4, 0);
            applyLayoutToViews(buttonIds, iconSize * 3 / 4, iconSize * 3 / 4, 0);
        }

        // The stored value is an index into fontScales, and the default is 3. Any stored index
        // must stay within that array's bounds.
        currencyPosition = BaseAdActivity.prefs.getInt("QLIST_FONT_SIZE", 3);
        setTextSize2(quickListInput, (int) (margin * fontScales[currencyPosition]));
        quickListInput.requestFocus();
        toggleKeyboard(quickListInput);

        findViewById(R.id.quickListView).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Tapping outside the quick list asks whether to save the autocomplete changes.
        findViewById(R.id.popup).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    confirmAutoCompleteSave();
                }
                return true;
            }
        });

        quickListInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        quickListInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_GO) {
                    btnSaveQuickClicked(null);
                }
                return false;
            }
        });
    }

    /**
     * Positions a popup menu or view next to an anchor view.
     *
     * @param closable_view         ID of the view to position.
     * @param tapped_view   ID of the anchor view.
     * @param anchorPosition        Position where the view will be aligned with the anchor view.
     */
    void positionPopup(int closable_view, final int tapped_view, AnchorPosition anchorPosition) {
        final View anchor = findViewById(tapped_view);
        final Rect anchorBounds = new Rect();
        // This returns false when no part of the anchor is on screen. The popup is then hidden
        // instead of being placed at stale bounds.
        if (!anchor.getGlobalVisibleRect(anchorBounds)) {
            hideView(closable_view);
            return;
        }

        int popupX = 0;
        int popupY = 0;


        View popup = findViewById(closable_view);
        int anchorRight = anchorBounds.right;
        int anchorLeft = anchorBounds.left;
        int anchorTop = anchorBounds.top;
        int anchorMiddleX = anchorLeft + (anchorRight - anchorLeft)/2;

        int popupWidth = popup.getWidth();
        int popupHeight = popup.getHeight();

        // LEFT variants start the popup at the anchor's horizontal center, and RIGHT variants end
        // it there. For example, an anchor spanning 100 to 200 has a middle of 150; with an 80 px
        // popup, BELOW_RIGHT puts x at 70. Both BELOW and ABOVE offset from the anchor top by the
        // popup height.
        switch (anchorPosition) {
        case BELOW_LEFT:
            popupY = anchorTop + popupHeight;
            popupX = anchorMiddleX;
            break;
        case BELOW_RIGHT:
            popupY = anchorTop + popupHeight;
            popupX = anchorMiddleX - popupWidth;
            break;
        case ABOVE_LEFT:
            popupY = anchorTop - popupHeight;
            popupX = anchorMiddleX;
            break;
        case ABOVE_RIGHT:
            popupY = anchorTop - popupHeight;
            popupX = anchorMiddleX - popupWidth;
            break;
        }

        // The cast requires the popup's parent to be a RelativeLayout. The global screen
        // coordinates computed above are written directly as margins.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) popup.getLayoutParams();
        layoutParams.leftMargin = popupX;
        layoutParams.topMargin = popupY;
        popup.setLayoutParams(layoutParams);
    }

    /**
     * Starts voice recognition.
     */
    public boolean startVoiceInput() {
        try {
            Intent intentSpeak = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intentSpeak.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intentSpeak.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak or Spell the Item Name");
            // This throws when no speech recognizer is installed. The catch turns that into a
            // message and a false return.
            startActivityForResult(intentSpeak, RECORD_CODE);
        } catch (Exception e) {
            showMessage("Unable to invoke speech input. check if Internet connection is active.");
            return false;
        }

        return true;
    }

    /**
     * Shows a dialog with the features of the pro version.
     */
    void showProFeatures() {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle("PRO Features");
        builder.setIcon(R.drawable.help_pro);
        builder.setMessage("Shop Calc Pro Features:\n\n" +
                "\u2714"+" Unlimited saved lists\n" +
                "\u2714"+" Voice input support\n" +
                "\u2714"+" Barcode support\n" +
                "\u2714"+" Custom receipt title\n" +
                "\u2714"+" Backup/Restore lists\n" +
                "\u2714"+" Ad-free (No ads)\n" +
                "\u2714"+" No exit prompts\n" +
                "\u2714 4-row number keypads\n" +
                "\u2714 Lightweight (< 0.5MB)\n" +
                "\u2714 One-time purchase\n");
        builder.setCancelable(true);
        builder.setPositiveButton("Get Pro!",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Intent viewIntent = new Intent("android.intent.action.VIEW",
                                    Uri.parse(getResString(R.string.buy_url)));
                            startActivity(viewIntent);
                        } catch(Exception e) {
                            showMessageRes(R.string.error_message);
                        }
                    }
                });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Remove Emojis from a string
     * @param inputString text to clean
     * @return String
     */
    String stripEmoji(String inputString) {
        // Emoji pattern
        String emojiPattern = "\\p{So}+";
        // \p{So} matches Unicode "Symbol, other" by code point, so emoji outside the BMP are
        // matched too. Other symbols in that category, such as U+2714, are also removed. Skin-tone
        // modifiers, variation selectors and zero-width joiners are in other categories and stay
        // in the text.
        return inputString.replaceAll(emojiPattern, "");
    }

    boolean amountEquals(BigDecimal a, BigDecimal b) {
        // compareTo ignores scale, so 1.0 and 1.00 count as equal here. BigDecimal.equals would
        // not treat them as equal.
        return a.compareTo(b) == 0;
    }

    @Override
    void setViewSize(View view, int width, int height) {
        final ViewGroup.LayoutParams layout = view.getLayoutParams();
        // Non-positive sizes keep the current layout value, so 0 means "unchanged". MATCH_PARENT
        // (-1) and WRAP_CONTENT (-2) cannot be set through this method.
        if (width > 0) {
            layout.width = width;
        }
        if (height > 0) {
            layout.height = height;
        }
        view.setLayoutParams(layout);
    }

    /**
     * Creates an arraylist with the autocomplete names only
     */
    ArrayList getAutoCompleteNames() {
        ArrayList<String> nameList = new ArrayList();

        for (String entry: autoCompleteEntries) {
            String e[] = entry.split(";`_");

            // Names of zero or one character are left out. This iterates autoCompleteEntries, so
            // that array must be non-null when this is called.
            if(e[0].length() > 1) {
                nameList.add(e[0]);
            }
        }
        return nameList;
    }

    boolean isAmountGreater(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) > 0;
    }

    void setupPriceCompare() {
        final int []textIds = {R.id.text_discount_A, R.id.text_discount_B, R.id.text_quantity_A,
            R.id.text_quantity_B, R.id.text_price_A, R.id.text_price_B};
        final int []labelIds = {R.id.label_result, R.id.label_A, R.id.label_B, R.id.labelc_discount,
            R.id.labelc_price, R.id.labelc_quantity, R.id.label_unit_price, R.id.label_unit_A,
            R.id.label_unit_B};

        // Sizes scale with the short side. For example, 1080 gives fields 360 wide and 108 high,
        // with a 54 px margin.
        int viewHeight = shortSide / 10;
        int viewMargin = shortSide / 20;

        applyLayoutToViews(textIds, shortSide / 3, viewHeight, viewMargin);
        applyLayoutToViews(labelIds, shortSide / 3, viewHeight, viewMargin);

        if(menuOpen) {
            closeMenu(null);
        }
        showView(R.id.layoutPriceCompare);
        isEmailPending = true;

        // One watcher is shared by all six fields, so any edit recomputes the comparison.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateComparisonResult();
            }
        };

        for (int edit_id : textIds) {
            TextView edit = (TextView) findViewById(edit_id);
            edit.addTextChangedListener(textWatcher);
        }
        // Focus starts on quantity A, and the keyboard is toggled for that field.
        findViewById(R.id.text_quantity_A).requestFocus();
        toggleKeyboard(findViewById(R.id.text_quantity_A));
    }
}
