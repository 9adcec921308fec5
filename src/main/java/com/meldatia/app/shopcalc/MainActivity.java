package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.speech.RecognizerIntent;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import app.ui.CurrencyAdapter;
import app.ui.DataRestorer;
import app.ui.FilterableListAdapter;
import app.ui.GridAdapter;
import app.ui.HighlightListAdapter;
import app.ui.PromoAd;
import com.maltaisn.calcdialog.CalcDialog;
import com.meldatia.app.shopcalc.CheckStates.CheckState;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements CalcDialog.CalcDialogCallback {

    /**
     * Forwards each touch on the item list to gestureDetector and returns whatever the detector
     * returns. setupMainLayout creates the detector just before attaching this listener, so a
     * touch never finds it null.
     */
    class GestureTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motion) {
            return gestureDetector.onTouchEvent(motion);
        }
    }

    // Captures the current contents of a set of input views so that changes can be detected later.
    class FormSnapshot {
        int[] fieldIds;
        String[] values;

        /**
         * Reads each view in id order: editable text as typed, a spinner as its selected position
         * written as a string, and any other view as null. matchesSnapshot compares position by
         * position, so two snapshots can only be compared when they were built from the same id
         * array.
         */
        public FormSnapshot(int[] ids) {
            fieldIds = ids;
            values = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                View view = findViewById(ids[i]);
                if (view instanceof EditText) {
                    values[i] = ((EditText) view).getText().toString();
                } else if (view instanceof AutoCompleteTextView) {
                    values[i] = ((AutoCompleteTextView) view).getText().toString();
                } else if (view instanceof Spinner) {
                    values[i] = "" + ((Spinner) view).getSelectedItemPosition();
                } else {
                    values[i] = null;
                }
            }
        }

        /**
         * Arrays.equals compares element by element with equals and treats two nulls as equal. A
         * spinner moved from position 2 to 3 therefore counts as a change, while reopening an
         * untouched form matches.
         */
        public boolean matchesSnapshot(FormSnapshot s) {
            return Arrays.equals(values, s.getValues());
        }

        public String[] getValues() {
            return values;
        }
    }

    /**
     * Decides what btnSaveClicked does after storing. ADD_ONCE and EDIT_ONCE close the popup, EDIT
     * reopens it on the same item, and ADD opens a blank form for the next item.
     */
    enum EditMode {
        ADD,
        EDIT,
        ADD_ONCE,
        EDIT_ONCE
    }

    /**
     * Display-ordered copy of items made by refreshList, reversed or sorted by SORT_TYPE. A row
     * position in the list view indexes savedItems, and each entry's getIndex gives its position
     * in items; findItemIndex maps the other way.
     */
    static ArrayList<ShopItem> savedItems;
    static int savedPosition;
    /**
     * Set in setupMainLayout and passed to the menu, help, share, sort and font dialogs as their
     * text size, with three times that for their icons.
     */
    public static int menuTextSize;
    // Text size of the auto-complete dropdown rows.
    public static int listTextSize;

    /**
     * Button btn_i shows keypadLabels[i] and carries keypadTags[i] as its tag. btnNumberClicked
     * parses the tag with Integer.parseInt, so only the ten digit buttons can route to it.
     */
    private static final String[] keypadLabels = new String[] {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "+="
    };

    private static final String[] keypadTags = new String[] {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "+="
    };

    /**
     * Autocomplete entries in name order, each "name;`_price;`_tax", rebuilt by loadSuggestions.
     * The array is null when no data is stored, which the popups and the picker check for.
     */
    static String[] autoCompleteEntries = null;
    /**
     * The live shopping list, shared by the whole class and persisted by saveState under
     * LISTVALUES. It keeps entry order; sorting only reorders savedItems.
     */
    public static ArrayList<ShopItem> items = new ArrayList<>();
    /**
     * Text of the total box. It is kept static and persisted as CURRENT_NUMBER so the display
     * survives a rebuild of the layout.
     */
    private static String displayValue = "0";

    /**
     * menuTitles and menuIcons are parallel. The grid click handler finds the chosen action from
     * the icon at the clicked position, so a title must stay at the same index as its icon.
     */
    static final String[] menuTitles = {
            "Add Item", "Quick List", "Save List", "Load List", "Delete Items", "Check All", "View Invoice",
            "Statistics", "Font Size", "Sort List", "Export", "Price Compare", "Calculator", "Tax Tool",
            "Auto Complete", "Overall", "Settings", "Help", "Get Pro"
    };

    static final int[] menuIcons = {
            R.drawable.menu_plus, R.drawable.menu_quick_list, R.drawable.menu_save_list, R.drawable.menu_load_list,
            R.drawable.menu_delete, R.drawable.menu_check_all, R.drawable.menu_report, R.drawable.menu_stats,
            R.drawable.menu_font_size, R.drawable.menu_sort, R.drawable.menu_export, R.drawable.menu_comparator,
            R.drawable.menu_calculator, R.drawable.menu_tax_tool, R.drawable.menu_autocomplete, R.drawable.menu_overall,
            R.drawable.menu_settings, R.drawable.menu_help, R.drawable.menu_pro
    };

    /**
     * Action tags in the same order as actionViewIds, 27 of each. arrangeActionBar pairs them by
     * index, and actionBarClicked dispatches on the tag string.
     */
    static final String[] actionIds = {
            "ACT_ADD_ITEM", "ACT_MENU_LIST", "ACT_QUICK", "ACT_SAVE", "ACT_LOAD", "ACT_DELETE", "ACT_CHECK_ALL",
            "ACT_MENU_VIEW", "ACT_REPORT", "ACT_STATS", "ACT_FONT_SIZE", "ACT_SORT", "ACT_PRINT",
            "ACT_MENU_EXPORT", "ACT_COPY", "ACT_EMAIL", "ACT_SHARE", "ACT_CSV", "ACT_SEND",
            "ACT_MENU_TOOLS", "ACT_COMPARATOR", "ACT_CALCULATOR", "ACT_TAX_TOOL", "ACT_AUTOCOMPLETE",
            "ACT_OVERALL", "ACT_SETTINGS", "ACT_HELP"
    };

    /**
     * menuLabels and menuIconIds each hold 27 entries in the same order as actionIds: one label
     * and one icon for each action tag.
     */
    static final String[] menuLabels = {
            "Add Item", "LIST MENU", "Quick List", "Save List", "Load List", "Delete Items", "Check/Uncheck Items",
            "VIEW MENU", "View Bill/Receipt", "View Statistics", "Font Size", "Sort List",
            "Print List", "EXPORT MENU", "Copy List", "Email List", "Share List", "CSV List",
            "Bluetooth Send", "TOOLS MENU", "Comparator", "Calculator", "Tax Tool", "Auto Complete",
            "Overall Rate/Tax", "Settings", "Help"
    };

    static final Integer[] menuIconIds = {
            R.drawable.menu_plus, R.drawable.menu_list, R.drawable.menu_quick_list,
            R.drawable.menu_save_list, R.drawable.menu_load_list, R.drawable.menu_delete,
            R.drawable.menu_check_all, R.drawable.menu_view, R.drawable.menu_report,
            R.drawable.menu_stats, R.drawable.menu_font_size, R.drawable.menu_sort,
            R.drawable.menu_print, R.drawable.menu_export, R.drawable.menu_copy,
            R.drawable.menu_email, R.drawable.menu_share, R.drawable.menu_csv,
            R.drawable.menu_bluetooth, R.drawable.menu_tools, R.drawable.menu_comparator,
            R.drawable.menu_calculator, R.drawable.menu_tax_tool, R.drawable.menu_autocomplete,
            R.drawable.menu_overall, R.drawable.menu_settings, R.drawable.menu_help
    };

    /**
     * Item popup fields captured by FormSnapshot. Their order fixes the positions compared when
     * deciding whether the item was edited.
     */
    static int[] itemFieldIds = {
            R.id.discount, R.id.quantity, R.id.itemtax, R.id.item_name, R.id.item_value
    };

    /**
     * Rates popup fields, three text inputs and the two currency spinners, captured the same way
     * to detect unsaved rate changes.
     */
    static int[] settingFieldIds = {
            R.id.tax, R.id.odiscount, R.id.multiplier, R.id.local_currency, R.id.home_currency
    };

    /**
     * Set by each caller before the item popup opens, and read at the end of btnSaveClicked.
     */
    EditMode editMode;
    String localCurrencySymbol;
    String homeCurrencySymbol;
    String textCase;
    int quickListFontIndex;
    /**
     * localCurrencyIndex and homeCurrencyIndex are positions in the currency_list resource, where
     * 0 means no currency. They drive the spinners, and saveCurrencyPrefs writes them back as
     * codes.
     */
    int localCurrencyIndex;
    boolean autoValueEnabled;
    int homeCurrencyIndex;
    boolean autoTaxEnabled;
    String itemName;
    int currencyMode;
    GridView menuGrid;
    int listFontSize;
    int reportFontSize;
    ItemAdapter listAdapter;
    FormSnapshot itemSnapshot;
    AutoListAdapter autoListAdapter;
    FormSnapshot settingsSnapshot;
    FormSnapshot ratesEditSnapshot;
    FormSnapshot ratesBaselineSnapshot;
    int fontSizeIndex;
    int currencyDisplayMode;
    int budgetTextSize;
    BigDecimal budgetAmount;
    String homeCurrencyCode;
    private String budgetText;
    private int itemSelectCount;
    private int deletedItemCount;
    int startIndex;
    int endIndex;
    GestureDetector gestureDetector;
    GestureTouchListener touchListener;
    int currencyTextSize;
    ExpandableListView categoryListView;
    int checkedCount;
    ExpandableListView autoListView;
    boolean autoSaveEnabled;
    List categoryNames;
    List autoGroupNames;
    private boolean isReady;
    /**
     * Quick list text saved just before a spoken remove command rewrites it. A spoken undo puts it
     * back once and resets it to "", which means there is nothing to undo.
     */
    private String quickListUndoText = "";
    String appVersion;
    boolean settingsChanged;
    private PromoAd promoAd;
    private WebView reportWebView;
    private WebView helpWebView;
    private File exportDir;

    Context appContext = this;
    /**
     * Working copy read by reports, exports, quick list filling and saving. loadItemsIfEmpty fills
     * it from savedItems or items only when it is empty, so callers clear it first when they need
     * fresh contents.
     */
    ArrayList<ShopItem> listItems = new ArrayList<>();
    ArrayList adapterItems = new ArrayList();
    /**
     * Each snapshot is a shallow clone of items. historyIndex points at the snapshot that matches
     * items, and -1 means none has been taken.
     */
    ArrayList<ArrayList<ShopItem>> undoHistory = new ArrayList<>();
    /**
     * Positions in items to highlight in the list. refreshList turns them into display rows
     * through toDisplayPositions.
     */
    ArrayList displayedIndices = new ArrayList();
    int historyIndex = -1;
    /**
     * True when the next digit or dot should replace the total box instead of being appended, for
     * example right after an item is added.
     */
    boolean displayIsZero = false;
    /**
     * Each of these flags marks one open popup or panel. clearEditState resets all of them,
     * onBackPressed acts on the first one set, and setupMainLayout reopens the matching view after
     * a rebuild.
     */
    boolean menuOpen = false;
    boolean itemPopupOpen = false;
    boolean currencyPopupOpen = false;
    boolean savedListsOpen = false;
    boolean autoListOpen = false;
    boolean savedListReportOpen = false;
    boolean helpShowing = false;
    boolean priceCompareOpen = false;
    boolean saveListOpen = false;
    /**
     * Exchange rate used to show amounts in the second currency. A value of 1 means no conversion,
     * and the extra report line is then hidden.
     */
    BigDecimal multiplier = BigDecimal.ONE;
    BigDecimal taxRate;
    /**
     * The chained assignment gives taxRate and discountRate the same ZERO start; restoreState then
     * reads both from preferences.
     */
    BigDecimal discountRate = taxRate = BigDecimal.ZERO;
    String localCurrencyCode = "";
    /**
     * The values that currencyDisplayMode can hold: 0 no currency, 1 symbol, 2 code.
     */
    int currencyModeNone = 0;
    int currencyModeSymbol = 1;
    int currencyModeCode = 2;
    String headerText = "";
    String footerText = "";
    boolean reportScreenOpen = false;
    boolean quickListOpen = false;
    /**
     * True while a barcode scan started from the quick list is pending, so btnRenameItemClicked
     * appends the confirmed name to the quick list.
     */
    boolean appendingToList = false;
    boolean renamePopupOpen = false;
    final int itemLimit = 10;
    int lastUsedIndex = -1;
    /**
     * Length limits applied by ShopItem.truncate when fields are set or read. Longer text is cut,
     * not rejected.
     */
    int maxNameLength = 64;
    int maxInputLength = 12;
    int maxQuantityLength = 6;
    int maxDiscountLength = 6;
    int maxTaxLength = 6;
    /**
     * Saved lists keyed by group name, each mapped to its item strings. loadSavedLists rebuilds
     * it, and other code reads it by position through categoryNames.
     */
    Map<String, List<String>> categoryItems = null;
    /**
     * Maps the single autocomplete group name to the entry texts built in showAutoComplete.
     */
    Map autoGroupItems = null;
    /**
     * Remembers which saved lists are collapsed. Lookups use the first 13 characters of the group
     * name, which begins with the record's title, while loadSavedLists writes entries keyed by the
     * whole title.
     */
    Map listCollapsedStates = null;
    /**
     * Comma lists of recent discount and tax values offered in the item popup dropdowns, newest
     * first. They are read again from preferences whenever the popup opens.
     */
    String discountsList = "";
    String taxesList = "";

    // Quote, field separator and line end used when writing CSV.
    final String csvQuote = "\"";
    final String csvSeparator = "\",\"";
    final String csvNewline = "\n";

    /**
     * Every overlay part that clearEditState hides in one call.
     */
    int[] popupViewIds = new int[] {
            R.id.popupDialog,
            R.id.popup,
            R.id.quickListView,
            R.id.layoutReportScreen,
            R.id.renameItem,
            R.id.saveList,
            R.id.loadList,
            R.id.autoList,
            R.id.currencyView,
            R.id.dialogBudget,
            R.id.layoutPriceCompare,
            R.id.gridMenu,
            R.id.imgMenuCloser,
            R.id.saveGuard
    };

    /**
     * The quick list text box, found in setupMainLayout. Each of its lines is one item, in the
     * form parseItemLine reads.
     */
    MultiAutoCompleteTextView quickListInput = null;
    /**
     * Quick list text at the moment the popup was filled. confirmAutoCompleteSave and
     * btnSaveQuickClicked compare against it to see whether anything was typed.
     */
    String quickListStartText = "";
    /**
     * Raw autocomplete text as stored under AUTOCOMPLETE, entries separated by "``_".
     * findSuggestion runs a fast substring check on it before scanning the entries.
     */
    String autoCompleteData = "";

    /**
     * Text inputs that receive capitalizationMode as their input type in setupMainLayout.
     */
    int[] inputFieldIds = {
            R.id.rename_item_title,
            R.id.save_title,
            R.id.item_name,
            R.id.save_title
    };

    /**
     * Input type flag taken from the TEXT_CASE preference in initialize. applyCapitalization uses
     * the same value to recase names for display.
     */
    int capitalizationMode = InputType.TYPE_TEXT_FLAG_CAP_WORDS;

    // Subset of the menu shown while the list is empty.
    String[] emptyListMenuTitles = {
            menuTitles[0], menuTitles[1], menuTitles[3], menuTitles[11], menuTitles[12],
            menuTitles[14], menuTitles[15], menuTitles[16], menuTitles[17], menuTitles[18]
    };

    /**
     * Taken from the same positions of menuIcons as emptyListMenuTitles takes from menuTitles, so
     * titles and icons stay paired in the short menu.
     */
    int[] emptyListMenuIcons = {
            menuIcons[0], menuIcons[1], menuIcons[3], menuIcons[11], menuIcons[12],
            menuIcons[14], menuIcons[15], menuIcons[16], menuIcons[17], menuIcons[18]
    };

    /**
     * Guard set while applyInlineAdjustments rewrites the quick list text. The text watcher skips
     * changes while it is set, so the rewrite does not re-enter itself.
     */
    boolean isQuickMenuVisible = false;

    /**
     * Help bubbles and helpPrefKeys are parallel: bubble i is shown while helpPrefKeys[i] is true.
     */
    int[] bubbleViewIds = {
            R.id.bubbleMenu, R.id.bubbleAddItem, R.id.bubbleEqual, R.id.bubbleBudget
    };

    String[] helpPrefKeys = {
            "SHOW_HELP_MENU", "SHOW_HELP_ADD", "SHOW_HELP_EQUAL", "SHOW_HELP_BUDGET"
    };

    boolean helpStarted = false;
    /**
     * Records where the quick list text came from. False means it was filled from the current
     * list, so saving replaces the list; true means picked or typed items, so saving asks whether
     * to append or replace.
     */
    boolean fromShoppingList = true;

    int[] actionViewIds = {
            R.id.act_add_item, R.id.act_menu_list, R.id.act_quick, R.id.act_save, R.id.act_load,
            R.id.act_delete, R.id.act_check_all, R.id.act_menu_view, R.id.act_report, R.id.act_stats,
            R.id.act_font_size, R.id.act_sort, R.id.act_print, R.id.act_menu_export, R.id.act_copy,
            R.id.act_email, R.id.act_share, R.id.act_csv, R.id.act_send, R.id.act_menu_tools,
            R.id.act_comparator, R.id.act_calculator, R.id.act_tax_tool, R.id.act_autocomplete,
            R.id.act_overall, R.id.act_settings, R.id.act_help
    };

    /**
     * Sub-bar shortcut buttons, all sized together in setupMainLayout.
     */
    int[] shortcutViewIds = new int[] {
            R.id.sact_quick, R.id.sact_save, R.id.sact_load, R.id.sact_delete,
            R.id.sact_check_all, R.id.sact_report, R.id.sact_stats, R.id.sact_font_size,
            R.id.sact_sort, R.id.sact_print, R.id.sact_copy, R.id.sact_email,
            R.id.sact_share, R.id.sact_csv, R.id.sact_send, R.id.sact_comparator,
            R.id.sact_calculator, R.id.sact_tax_tool, R.id.sact_autocomplete
    };

    /**
     * Action tags that arrangeActionBar hides from the quick launch bar while the list is empty.
     */
    String[] itemOnlyActions = {
            "ACT_MENU_VIEW", "ACT_MENU_EXPORT", "ACT_SAVE", "ACT_DELETE", "ACT_CHECK_ALL",
            "ACT_REPORT", "ACT_STATS", "ACT_FONT_SIZE", "ACT_SORT", "ACT_COPY", "ACT_EMAIL",
            "ACT_SHARE", "ACT_CSV", "ACT_SEND", "ACT_REPORT", "ACT_PRINT"
    };

    /**
     * True until the first onResume has run initialize.
     */
    boolean firstResume = true;
    /**
     * True while the budget popup is open; confirmBudgetSave does nothing without it.
     */
    private boolean budgetEditing = false;
    /**
     * Flips on each Expand All press, so the next press requests the opposite expansion state.
     */
    boolean expandAll = false;
    private String confirmText = "";
    String lastRawSaveData = "";
    String lastSavedData = "";
    /**
     * A value other than MIXED is applied to every saved list and item state on the next
     * loadSavedLists, which then resets it to MIXED.
     */
    CheckStates.CheckState checkState = CheckStates.CheckState.MIXED;
    boolean checkStateChanged = false;
    /**
     * Expansion request for the next loadSavedLists: CHECKED expands every list, UNCHECKED starts
     * a fresh collapse map, and MIXED keeps the remembered states.
     */
    CheckStates.CheckState expandState = checkState;
    boolean checkStatePending = false;
    int autoSaveDelay = 500;
    int scrollDelay = 500;

    /**
     * scalableTextIds and savedTextValues are parallel, as are currencySpinnerIds and
     * savedSpinnerPositions. captureFormFields copies view contents into the arrays, and
     * restoreFormState writes them back after the layout is rebuilt.
     */
    int[] scalableTextIds = new int[] {
            R.id.quick_list, R.id.rename_item_title, R.id.item_name, R.id.item_value,
            R.id.quantity, R.id.multiplier, R.id.discount, R.id.itemtax,
            R.id.odiscount, R.id.tax, R.id.quick_list, R.id.label_rename_item,
            R.id.save_title, R.id.text_discount_A, R.id.text_discount_B, R.id.text_quantity_A,
            R.id.text_quantity_B, R.id.text_price_A, R.id.text_price_B
    };

    int[] currencySpinnerIds = new int[] {
            R.id.home_currency, R.id.local_currency
    };

    String[] savedTextValues = new String[scalableTextIds.length];
    int[] savedSpinnerPositions = new int[currencySpinnerIds.length];
    /**
     * Preference key of the launch counter; initialize shows an interstitial once the count passes
     * 3.
     */
    private String playedCountKey = "PLAYED_COUNT";
    /**
     * Budget amount from the BUDGET preference, read again by drawBudgetPie and btnPieClicked.
     * Zero means no budget is set.
     */
    BigDecimal budgetValue = new BigDecimal(0);
    boolean totalShown = false;

    /**
     * Shows the exit prompt with a promotional image. Tapping the image opens its store page and
     * closes the activity, the exit icon closes the activity, and the cancel icon only dismisses
     * the dialog.
     */
    private void showExitDialog() {
        final View exitDialog = View.inflate(appContext, R.layout.exit_dialog, null);
        final ImageView imgExitLogo = exitDialog.findViewById(R.id.imgExitLogo);
        ImageView imgExitCancel = exitDialog.findViewById(R.id.imgExitCancel);
        ImageView imgExit = exitDialog.findViewById(R.id.imgExit);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Sizes follow the shorter screen side. For 1080 px the logo starts at 864 by 505 and both
        // icons are 135 high.
        int shortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // The promo image has an aspect ratio of 528x309.
        int logoWidth = shortSide * 8 / 10;
        int logoHeight = logoWidth * 309 / 528;
        setViewSize(imgExitLogo, logoWidth, logoHeight);

        int buttonSize = shortSide / 8;
        setViewSize(imgExitCancel, 0, buttonSize);
        setViewSize(imgExit, 0, buttonSize);

        // A downloaded promo bitmap is preferred; otherwise the bundled image resource is shown.
        if (promoAd.getImage() != null) {
            imgExitLogo.setImageBitmap(promoAd.getImage());
        } else {
            imgExitLogo.setImageResource(promoAd.getImageRes());
        }

        final AlertDialog exitAlertDialog = new AlertDialog.Builder(this)
                .setView(exitDialog)
                .create();

        imgExitLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAlertDialog.dismiss();
                openInPlayStore(promoAd.getStoreUrl());
                finish();
            }
        });

        exitDialog.findViewById(R.id.imgExitCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAlertDialog.dismiss();
            }
        });

        exitDialog.findViewById(R.id.imgExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAlertDialog.dismiss();
                finish();
            }
        });

        exitAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Once the dialog has its real width, the logo is refitted inside a padding of
                // width/32. A 960 px dialog gives 30 padding, 900 content width and 526 height.
                int dialogWidth = exitDialog.getWidth();
                int padding = dialogWidth / 32;
                int contentWidth = dialogWidth - padding * 2;
                int contentHeight = contentWidth * 309 / 528;
                setViewSize(imgExitLogo, contentWidth, contentHeight);
                ((LinearLayout) imgExitLogo.getParent()).setPadding(padding, padding, padding, padding);
                updateDialogLayout();
            }

            // Lays the dialog out again with the new sizes of its views.
            void updateDialogLayout() {
                exitDialog.requestLayout();
            }
        });

        exitAlertDialog.show();
    }

    /**
     * Hands the WebView's print adapter to the system print service under the given job name. Any
     * failure, such as a missing print service, shows a message instead.
     */
    private void printWebView(WebView view, String jobName) {
        try {
            ((PrintManager) getSystemService(Context.PRINT_SERVICE))
                    .print(jobName, view.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
        } catch (Exception e) {
            showMessage("Unable to invoke Printer!");
        }
    }

    /**
     * Writes the text into exportDir with String.getBytes and returns the absolute path. Any
     * failure returns null, which createShareUri passes on as a null Uri.
     */
    private String saveTextFile(String data, String fileName) {
        File outputFile = new File(exportDir, fileName);
        try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
            fileOutputStream.write(data.getBytes());
            return outputFile.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Serialized settings that were active before a saved list's settings were loaded for preview
     * or loading; "" means there is nothing to restore. getCheckedItems sets it, and passing it to
     * loadSettings puts the old values back.
     */
    String currentSettings = "";
    /**
     * Read from IS_RTL. It selects the row layout and makes buildSideBySideHtml swap the amount
     * and label columns.
     */
    boolean isRtl;
    int rowLayoutId;
    int amountColumnWidth;
    /**
     * Snapshot of the item form, retaken on each edit and compared with itemBaselineSnapshot to
     * find unsaved changes.
     */
    FormSnapshot itemEditSnapshot;
    // The text watchers of the last opening of the item, rates and quick list popups.
    TextWatcher itemNameWatcher, itemFieldWatcher, rateFieldWatcher, quickListWatcher;
    /**
     * Separate preferences file that maps a scanned-code key such as "BC:<code>" to the name the
     * user confirmed for it.
     */
    SharedPreferences barcodePrefs;

    /**
     * Modes for loading items
     */
    enum LoadMode {
        /**
         * NEW clears the quick list to its placeholder, POPULATE writes listItems into it, and
         * RELOAD keeps the text already there.
         */
        NEW, RELOAD, POPULATE
    }

    /**
     * Builds the main screen from preferences and screen size. It must run after restoreState
     * because it reads isRtl, autoSaveEnabled and the popup flags. It inflates the chosen keypad,
     * sizes every control, wires the long presses, redraws the budget pie and reopens whichever
     * popup was open before the rebuild.
     */
    private void setupMainLayout() {
        setContentView(R.layout.main_activity);
        setTiledBackground(findViewById(R.id.layoutMain), R.drawable.bkg_repeat);
        setTiledBackground(findViewById(R.id.layoutPriceCompare), R.drawable.bkg_repeat);
        adContainer = findViewById(R.id.adViewContainer);
        readDisplayMetrics();
        updateAdSize();
        // Menu text is a 24th of the short side on larger screens and a 20th otherwise, then
        // capped at the system medium text size. A 1080 px side gives 45 before the cap; 600 gives
        // 30.
        if (shortSide >= 720)
            menuTextSize = shortSide / 24;
        else menuTextSize = shortSide / 20;
        TextView sampleText = new TextView(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sampleText.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        } else {
            sampleText.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
        }
        int sysTextSize = (int) sampleText.getTextSize();
        if (menuTextSize > sysTextSize) menuTextSize = sysTextSize;
        listTextSize = menuTextSize;
        // AUTO_VALUE and AUTO_TAX allow price and tax to be filled from a matching autocomplete
        // entry.
        autoValueEnabled = prefs.getBoolean("AUTO_VALUE", true);
        autoTaxEnabled = prefs.getBoolean("AUTO_TAX", true);
        quickListInput = findViewById(R.id.quick_list);
        reportWebView = findViewById(R.id.webReportScreen);
        // The barcode buttons start hidden in this layout.
        hideViews(R.id.btnBarcode, R.id.btnBarcodeQuick, R.id.btnBarcodePopup);
        ViewGroup keyboardLayoutHost = findViewById(R.id.layoutButtons);
        keyboardLayoutHost.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        String keypadType = prefs.getString("KEYBOARD_TYPE", "789");
        int keypadLayout = R.layout.keyboard123;
        // Unrecognised types reach the default branch and get keyboard012, while "123" keeps the
        // keyboard123 layout set above. A default placed among the cases still runs only when no
        // case matches.
        switch (keypadType) {
            case "789":
                keypadLayout = R.layout.keyboard789;
                break;
            case "987":
                keypadLayout = R.layout.keyboard987;
                break;
            case "123":
                break;
            default:
                keypadLayout = R.layout.keyboard012;
                break;
            case "789_4":
                // Old four-row setting is migrated to its current form
                putStringPref("KEYBOARD_TYPE", "789");
                keypadLayout = R.layout.keyboard789;
                break;
            case "123_4":
                putStringPref("KEYBOARD_TYPE", "123");
                break;
        }
        keyboardLayoutHost.addView(inflater.inflate(keypadLayout, null, false));

        // The row layout follows the IS_RTL preference.
        if (isRtl)
            rowLayoutId = R.layout.list_item_rtl;
        else rowLayoutId = R.layout.list_item;
        // IS_SCREEN_ON keeps the display awake while this window is shown.
        boolean keepScreenOn = prefs.getBoolean("IS_SCREEN_ON", false);
        if (keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int[] keyIds = {R.id.btnBackspace, R.id.btnUndoList, R.id.btnClear, R.id.btnBarcode, R.id.btnPie};
        // One LayoutParams object is given to every quick launch icon below, so all icons share a
        // single size and set of margins.
        LinearLayout.LayoutParams quickLaunchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boolean quickLaunchEnabled = prefs.getBoolean("IS_QUICKLAUNCH_ON", true);
        if (quickLaunchEnabled) {
            showView(R.id.layoutActionBar);
        } else {
            hideView(R.id.layoutActionBar);
        }

        // Portrait splits the width into four and the height into seven. For a 1080 by 2160
        // screen: buttons are 270 by 308, the key icons 205 square, the title margin 67 and the
        // total box 875 wide.
        if (isPortrait()) {     // Portrait layout
            int buttonWidth = screenWidth / 4;
            int buttonHeight = screenHeight / 7;
            int[] labelIds = {R.id.mainTitle, R.id.digiclock, R.id.popupTitle};
            int titleMargin = buttonWidth / 4;
            applyLayoutToViews(labelIds, 0, 0, titleMargin);
            setTextSizeById(R.id.digiclock, buttonWidth / 5);
            int keySize = buttonHeight * 2 / 3;
            int totalDisplay = screenWidth - keySize;
            applyLayoutToViews(keyIds, keySize, keySize, keySize / 2);
            int paddingUnit = titleMargin / 4;
            // Size the back, menu and fullscreen icons
            int[] navIconIds = {R.id.imgBack, R.id.imgMenu, R.id.imgFullscreen};
            int paddingDouble = paddingUnit * 2;
            int navIconSize = titleMargin + paddingDouble;
            applyLayoutToViews(navIconIds, navIconSize, navIconSize, 0);
            View toolbarHost = findViewById(R.id.loadList);
            int listTopPadding = titleMargin + paddingUnit * 4;
            toolbarHost.setPadding(0, listTopPadding, 0, 0);
            findViewById(R.id.autoList).setPadding(0, listTopPadding, 0, 0);
            findViewById(R.id.mainTitle).setPadding(paddingUnit, 0, 0, 0);
            findViewById(R.id.popupTitle).setPadding(paddingUnit, 0, 0, 0);
            findViewById(R.id.titleBar).setPadding(paddingDouble, paddingUnit, paddingDouble, paddingUnit);
            setViewSizeById(R.id.txtTotal, totalDisplay, keySize, buttonHeight * 3 / 8);
            setViewSizeById(R.id.listValues, totalDisplay, 0, 0);
            // quick launch
            if (quickLaunchEnabled) {
                applyLayoutToViews(shortcutViewIds, shortSide / 8, shortSide / 8, 0);
                // Eight quick launch slots per row. A 135 px slot gives a 108 px icon with 13 px
                // side margins and 6 px top and bottom margins.
                int quickSlot = screenWidth / 8;
                int quickIconSize = quickSlot * 80 / 100;
                int iconMargin = (quickSlot - quickIconSize) / 2;
                int iconMarginHalf = iconMargin / 2;
                quickLaunchParams.setMargins(iconMargin, iconMarginHalf, iconMargin, iconMarginHalf);
                for (int iconId : actionViewIds) {
                    View iconView = findViewById(iconId);
                    quickLaunchParams.height = quickIconSize;
                    quickLaunchParams.width = quickIconSize;
                    iconView.setLayoutParams(quickLaunchParams);
                }
            }

            // Keypad buttons take 70% of a row. With a 308 px row a key is 216 px high with 108 px
            // text.
            float buttonWeight = 0.7f;
            float rowHeight = buttonHeight;
            int keyHeight = Math.round(buttonWeight * rowHeight);
            // Buttons are found by the names btn_0 to btn_11, which every keypad layout must
            // contain, and get their label and tag from the arrays.
            for (int i = 0; i < 12; i++) {
                Button button = (Button) findViewByName("btn_" + i);
                applyLayoutParams(button, buttonWidth, keyHeight, keyHeight / 2);
                button.setText(keypadLabels[i]);
                button.setTag(keypadTags[i]);
            }
        } else { // Landscape layout
            // Landscape uses eighths of the width and 2/13 of the height left above the ad. With
            // 975 px available: buttons 150 high, title block 600, nav icons 100, list top padding
            // 148 and a keypad of 677, or 225 per key row.
            int buttonWidth = screenWidth / 8;
            int availableHeight = screenHeight - adHeight;
            int buttonHeight = availableHeight * 2 / 13;
            int keyTextSize = buttonHeight / 2;
            applyLayoutToViews(keyIds, buttonHeight, buttonHeight, keyTextSize);
            int[] titleLabels = {R.id.mainTitle, R.id.digiclock, R.id.popupTitle};
            int titleSize = buttonHeight * 4;
            applyLayoutToViews(titleLabels, 0, 0, titleSize / 10);
            setTextSizeById(R.id.digiclock, titleSize / 12);
            // Size the back, menu and fullscreen icons
            int navIconSize = buttonHeight * 2 / 3;
            applyLayoutToViews(new int[]{R.id.imgBack, R.id.imgMenu, R.id.imgFullscreen}, 0, navIconSize, 0);
            int paddingUnit = navIconSize / 32;
            int buttonMargin = paddingUnit * 8;
            View toolbarHost = findViewById(R.id.titleBar);
            int titlePadding = paddingUnit * 16;
            toolbarHost.setPadding(titlePadding, buttonMargin, buttonMargin, buttonMargin);
            toolbarHost = findViewById(R.id.loadList);
            int listTopPadding = navIconSize + buttonMargin * 2;
            toolbarHost.setPadding(0, listTopPadding, 0, 0);
            findViewById(R.id.autoList).setPadding(0, listTopPadding, 0, 0);
            findViewById(R.id.mainTitle).setPadding(titlePadding, 0, 0, 0);
            findViewById(R.id.popupTitle).setPadding(titlePadding, 0, 0, 0);
            setViewSizeById(R.id.txtTotal, buttonWidth * 4, buttonHeight, keyTextSize);
            int keypadHeight = availableHeight - listTopPadding - buttonHeight;
            // quick launch
            if (quickLaunchEnabled) {
                applyLayoutToViews(shortcutViewIds, shortSide / 8, shortSide / 8, 0);
                int quickSlot = screenWidth / 16;
                int quickIconSize = quickSlot * 80 / 100;
                int iconMargin = (quickSlot - quickIconSize) / 2;
                int iconMarginHalf = iconMargin / 2;
                quickLaunchParams.setMargins(iconMargin, iconMarginHalf, iconMargin, iconMarginHalf);
                for (int iconId : actionViewIds) {
                    View iconView = findViewById(iconId);
                    quickLaunchParams.height = quickIconSize;
                    quickLaunchParams.width = quickIconSize;
                    iconView.setLayoutParams(quickLaunchParams);
                }
            }
            int keyHeight = keypadHeight / 3;
            for (int i = 0; i < 12; i++) {
                Button button = (Button) findViewByName("btn_" + i);
                // Keys use 97% of the column width, leaving a small gap between them.
                applyLayoutParams(button, buttonWidth * 97 / 100, keyHeight, keyHeight / 2);
                button.setText(keypadLabels[i]);
                button.setTag(keypadTags[i]);
            }
        }

        // Help bubble text is a sixteenth of the short side.
        applyLayoutToViews(bubbleViewIds, 0, 0, shortSide / 16);
        ListView listView = findViewById(R.id.listValues);
        listView.setClickable(false);
        listView.setItemsCanFocus(false);
        // Long press on Clear zeroes the total and then runs the normal clear, which empties the
        // list and asks first when IS_CLEAR_PROMPT_ON is set.
        findViewById(R.id.btnClear).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setTotalDisplay("0");
                displayIsZero = true;
                btnClearClicked(null);
                return true;
            }
        });
        // Long press on backspace zeroes the total box at once.
        findViewById(R.id.btnBackspace).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setTotalDisplay("0");
                displayIsZero = true;
                return true;
            }
        });
        // Long press on undo steps forward through the history.
        findViewById(R.id.btnUndoList).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                redo();
                return true;
            }
        });
        findViewById(R.id.btn_11).setOnLongClickListener(new View.OnLongClickListener() {        // Long press negates the shown total
            @Override
            public boolean onLongClick(View v) {
                // Only a missing minus sign is added, so a second long press does not make the
                // value positive again. Returning false leaves the press unconsumed, so the
                // button's normal click runs on release and adds the negated value as an item.
                TextView total = findViewById(R.id.txtTotal);
                String summary = total.getText().toString();
                if (!summary.startsWith("-")) {
                    summary = String.format("-%s", summary);
                    total.setText(summary);
                }
                return false;
            }
        });
        // The pie is redrawn first. Then the first open flag, in this order, decides which popup
        // is reopened on the rebuilt layout; with none set, the overlay is cleared.
        drawBudgetPie();
        if (itemPopupOpen)
            showItemPopup();
        else if (currencyPopupOpen) {
            showCurrencyPopup();
        } else if (reportScreenOpen) {
            showReportScreen();
        } else if (autoSaveEnabled) {
            showQuickListPopup(LoadMode.RELOAD);
        } else if (savedListsOpen) {
            loadSavedLists();
            if (savedListReportOpen)
                showView(R.id.layoutReportScreen);
        } else if (autoListOpen)
            showAutoComplete();
        else if (saveListOpen)
            showSaveListPopup();
        else if (renamePopupOpen)
            showRenameItemPopup();
        else if (budgetEditing)
            btnPieClicked(null);
        else if (menuOpen)
            setupMenuGrid();
        else if (priceCompareOpen)
            setupPriceCompare();
        else clearEditState();
        // The detector is created before the list's touch listener, so the listener never forwards
        // to null.
        gestureDetector = new GestureDetector(this, new RowGestureListener());
        listView.setOnTouchListener(touchListener = new GestureTouchListener());
        // Called with null, it reapplies the stored full-screen state without flipping it.
        btnFullScrClicked(null);
        // The banner loads here only when no help bubble is pending; otherwise onAttachedToWindow
        // loads it after placing the bubbles.
        if (helpStarted || !anyFlagSet(true, helpPrefKeys)) {
            hideViews(bubbleViewIds);
            bannerEnabled = true;
            loadBannerAd();
        }
        for (int inputId : inputFieldIds) {
            ((EditText) findViewById(inputId)).setInputType(capitalizationMode);
        }
    }

    /**
     * Reads saved state into fields and must run before setupMainLayout. Currencies load before
     * the display mode, and the list, rates and multiplier fall back to their defaults when the
     * stored text does not parse.
     */
    private void restoreState() {
        loadCurrencies();
        displayValue = prefs.getString("CURRENT_NUMBER", "0");
        displayIsZero = prefs.getBoolean("IS_SUM_SHOWN", true);
        discountsList = prefs.getString("DISCOUNTS_LIST", "");
        taxesList = prefs.getString("TAXES_LIST", "");
        barcodePrefs = getSharedPreferences("com.meldatia.app.shopcalc_barcodes", MODE_PRIVATE);
        loadCurrencyMode();

        // Resetting historyIndex drops the undo position from before the reload; the list is then
        // replaced by the stored one.
        items.clear();
        historyIndex = -1;
        items = loadItemList("LISTVALUES");
        isRtl = prefs.getBoolean("IS_RTL", false);
        multiplier = parseDecimalWithDefault(prefs.getString("MULTIPLIER", "1"), "1");
        discountRate = parseDecimalWithDefault(prefs.getString("DISCOUNT", "0"), "0");
        taxRate = parseDecimalWithDefault(prefs.getString("TAX", "0"), "0");
        reloadSuggestions();
    }

    /**
     * Builds an email with the list attached as an HTML file. With IS_LIST_TEXT_SHOWN the body is
     * the rendered report; otherwise it is a short note followed by the quick list text, if
     * IS_IMPORT_CODE_SHOWN allows it.
     */
    private void shareShoppingList() {
        String timestamp = currentTimestamp();
        String listTitle = "Shopping List " + timestamp;
        String fileName = "Shopping_List_" + timestamp + ".html";
        Intent email;
        email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_SUBJECT, listTitle);
        boolean isImportCodePrinted = prefs.getBoolean("IS_IMPORT_CODE_SHOWN",true);
        String importCode = buildQuickListText();
        if (prefs.getBoolean("IS_LIST_TEXT_SHOWN", false)) {
            final String summarizedList = buildPrintableHtml(timestamp, prefs.getBoolean("IS_IMPORT_CODE_SHOWN", true));
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(summarizedList));
            email.putExtra(Intent.EXTRA_HTML_TEXT, summarizedList);
        } else {
            email.putExtra(Intent.EXTRA_TEXT, "Shopping List attached. Open in any browser app."
                    + (isImportCodePrinted ? importCode : "") + "\n");
        }
        // The attached HTML carries the quick list text in a comment so it can be imported again
        email.putExtra(Intent.EXTRA_STREAM,
                createShareUri(buildReportHtml(timestamp)+ "\n" + "<!--\n" + importCode + "\n-->\n", fileName));
        // The chooser opens only when some app can handle the email intent; otherwise nothing
        // happens.
        if (email.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(email, getString(R.string.share_via)));
        }
    }

    /**
     * Applies the overall discount and tax to the item total. For a total of 200 with 10% discount
     * and 5% tax: discount 20, remainder 180 and tax 9 on the discounted amount, giving 189; when
     * TAX_MODE is not tax_on_discount the tax is 10 on the full amount, giving 190.
     */
    private BigDecimal computeGrandTotal() {
        BigDecimal grandTotal = sumListItems();
        if (isZero(taxRate) && isZero(discountRate)) return grandTotal;
        BigDecimal discountTotal = BigDecimal.ZERO;
        if (!isZero(discountRate))
            discountTotal = calcPercent(grandTotal, discountRate);
        BigDecimal remainder = grandTotal.subtract(discountTotal);
        BigDecimal taxTotal = BigDecimal.ZERO;
        if (!isZero(taxRate)) {
            if (isTaxOnDiscount()) {
                taxTotal = calcPercent(remainder, taxRate);
            } else {
                taxTotal = calcPercent(grandTotal, taxRate);
            }
        }
        return grandTotal.add(taxTotal).subtract(discountTotal);
    }

    /**
     * Wraps the summary table in a standalone HTML page. The body font is RLIST_FONT_SIZE plus one
     * in viewport-width units, so the default 3 gives 4vw; the zoom buttons keep the setting
     * within 0 to 6.
     */
    private String buildReportHtml(String timestamp) {
        reportFontSize = prefs.getInt("RLIST_FONT_SIZE", 3);
        return ("<!DOCTYPE html>\n"
                + "<html lang=\"en-US\">\n"
                + "<head>\n"
                + "<title>Shopping List "
                + timestamp + "</title>\n"
                + "<meta charset=\"utf-8\">" + "\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<style>\n"
                + "body {background-color: white; color:black;}\n"
                + "table {border:1px solid #fff;}\n"
                + "body, table {width:90vw; margin: 0 auto;}\n"
                + "body, td {font-size: " + (reportFontSize + 1) + "vw;}\n"
                + "body, td {font-family: sans-serif}\n"
                + "a, a:link {text-decoration: none;}\n"
                + "</style>\n</head>\n" + "<body><br>\n"
                + getSummaryReportFor(timestamp)
                + "<br>&nbsp;\n" + "</body></html>");
    }

    /**
     * Renders the report in an off-screen WebView and starts printing once the page has loaded;
     * clicked links stay inside the view.
     */
    private void loadReportPage(String timestamp, final String tabTitle) {
        WebView wvReportExport = new WebView(this);
        wvReportExport.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                printWebView(view, tabTitle);
                helpWebView = null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        loadWebView(wvReportExport);
        // Keeps a reference so the off-screen view survives until it has been printed
        helpWebView = wvReportExport;
    }

    /**
     * Loads a report built from listItems with the current time. The initial scale, overview mode
     * and wide viewport make the page fit the view's width, and zoom stays available.
     */
    private void loadWebView(WebView wv) {
        final String summarizedList = buildReportHtml(currentTimestamp());
        wv.setInitialScale(1);
        WebSettings settings = wv.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        wv.loadDataWithBaseURL(null, summarizedList, "text/HTML", "UTF-8", null);
    }

    private int readPlayedCount() {
        return prefs.getInt(playedCountKey, 0);
    }

    /**
     * Appends a rule of 22 underscores, a heading, and one getSummary line per item of listItems.
     * Those lines are in the form parseItemLine reads, so the text can be pasted back into the
     * quick list.
     */
    private String buildQuickListText() {
        String importCode = "\n\n"
                + repeatString("_", 22)
                + "\n#Quick List Paste Text";
        for (int i = 0; i < listItems.size(); i++) {
            importCode += "\n"+ listItems.get(i).getSummary();
        }
        return importCode;
    }

    /**
     * Persists the list and the text of the total box. refreshList calls it, and so do onPause and
     * onDestroy.
     */
    private void saveState() {
        saveList("LISTVALUES", items);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("CURRENT_NUMBER", getTotalText());
        ed.putBoolean("IS_SUM_SHOWN", displayIsZero);
        ed.apply();
    }

    /**
     * Sums each item's price times quantity, minus its discount, plus its tax, skipping subtotal
     * rows. Price 2.50, quantity 4, discount 10 and tax 5 with tax on discount gives 10.00 - 1.00
     * + 0.45 = 9.45. It reads listItems, which loadItemsIfEmpty fills first when it is empty.
     */
    private BigDecimal sumListItems() {
        BigDecimal sum = new BigDecimal(0);
        loadItemsIfEmpty();
        Iterator<ShopItem> itemIterator = listItems.iterator();
        boolean taxOnDiscount = isTaxOnDiscount();
        while (itemIterator.hasNext()) {
            ShopItem item = itemIterator.next();
            BigDecimal price = parseDecimalWithDefault(item.getPrice(), "0");
            BigDecimal grossAmount = price.multiply(parseDecimalWithDefault(item.getQuantity(), "1"));
            BigDecimal itemDiscount = calcPercent(grossAmount, parseDecimalWithDefault(item.getDiscount(), "0"));
            BigDecimal baseForTax = taxOnDiscount
                    ? grossAmount.subtract(itemDiscount)
                    : grossAmount;
            BigDecimal itemTax = calcPercent(baseForTax, parseDecimalWithDefault(item.getTax(), "0"));
            BigDecimal lineTotal = grossAmount.subtract(itemDiscount).add(itemTax);
            // Subtotal rows are not counted again
            if (!item.getRawName().startsWith("`__TOTAL"))
                sum = sum.add(lineTotal);
        }
        return sum;
    }

    private String getTotalText() {
        return ((TextView) findViewById(R.id.txtTotal)).getText().toString();
    }

    /**
     * Saves the text to a file and returns a content Uri for it from FileProvider, with the
     * package name plus ".files" as the authority. Returns null when the file could not be
     * written.
     */
    private Uri createShareUri(String content, String fileName) {
        String filePath = saveTextFile(content, fileName);
        if (filePath == null) return null;
        return FileProvider.getUriForFile(this,getPackageName() +".files", new File(filePath));
    }

	/**
	 * Initial value given to the calculator dialog.
	 */
	BigDecimal balance;
	boolean budgetExceeded;
    int fontSize;
	int budgetWidth;
	String[] optionLabels;
	String[] iconLabels;

	/**
	 * Shares the list as an HTML file with the quick list text inside an HTML comment. The read
	 * grant lets the receiving app open the content Uri.
	 */
	private void shareListAsHtml() {
		String titleDate = currentTimestamp();
		String emailSubject = "Shopping List " + titleDate;
		String attachmentName = "Shopping_List_" + titleDate + ".html";
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/html");
		shareIntent.putExtra(Intent.EXTRA_TEXT, emailSubject);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

		String quickListText = buildQuickListText();
		String attachmentContent = buildReportHtml(titleDate) + "\n<!--\n"
				+ quickListText + "\n-->\n";
		Uri attachmentUri = createShareUri(attachmentContent, attachmentName);
		shareIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if (shareIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share_via)));
		}

	}

	/**
	 * Shows the value, keeps it in displayValue and CURRENT_NUMBER, and marks the display as fresh
	 * only when the value is exactly "0". It never clears displayIsZero; the digit and dot
	 * handlers do that.
	 */
	private void setTotalDisplay(String value) {
		final TextView totalView = findViewById(R.id.txtTotal);
		totalView.setText(value);
		displayValue = value;
		putStringPref("CURRENT_NUMBER", value);
		if (value.equals("0")) {
			displayIsZero = true;
		}
	}

	/**
	 * Places the group arrow between 40 dp and 16 dp from the right edge. At 1080 px and density 3
	 * the indicator spans 960 to 1032.
	 */
	private void setGroupIndicatorBounds(ExpandableListView listView) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int groupIndicatorWidth = dpToPx(40);
		int rightMargin = dpToPx(16);
		listView.setIndicatorBounds(screenWidth - groupIndicatorWidth, screenWidth
				- rightMargin);
	}

	/**
	 * A title switches the header to the popup title bar; null switches back to the main title.
	 */
	private void setPopupTitle(String title) {
		if (title == null) {
			hideView(R.id.layoutPopupTitle);
			showView(R.id.layoutMainTitle);
		} else {
			final TextView lblPopupTitle = findViewById(R.id.popupTitle);
			lblPopupTitle.setText(title);
			showView(R.id.layoutPopupTitle);
			hideView(R.id.layoutMainTitle);
		}

	}

	/**
	 * Loads a drawable tinted gray, used for the help dialog icons.
	 */
	private Drawable loadDrawable(int resourceId) {
		return loadTintedDrawable(resourceId, Color.GRAY);
	}

	// Utility helpers

	@SuppressWarnings("deprecation")
	private Drawable loadTintedDrawable(int resourceId, int color) {
		Drawable drawable;
		// From Lollipop on, the getDrawable overload that takes a theme is used; earlier versions
		// use the older one. The SRC_ATOP color filter paints the color over the drawable's
		// visible pixels and keeps its shape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			drawable = getResources().getDrawable(resourceId, null);
		} else {
			drawable = getResources().getDrawable(resourceId);
		}
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

	/**
	 * Builds CSV with a header row and one quoted row per item of listItems, then shares it as a
	 * text/plain attachment.
	 */
	private void shareListAsCsv() {
		String titleDate = currentTimestamp();
		loadItemsIfEmpty();

		String csvContent = "\"Name\",\"Value\",\"Quantity\",\"Discount\",\"Tax\"\n";
		for (ShopItem item : listItems) {
			csvContent += item.toCsv();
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

	/**
	 * Renders the HTML report through a TextView to get plain text, and shares that text directly.
	 */
	private void shareListAsText() {
		String titleDate = currentTimestamp();
		String toShare = buildPrintableHtml(titleDate,
				BaseAdActivity.prefs.getBoolean(
						"IS_IMPORT_CODE_SHOWN", true));
		TextView tv = new TextView(appContext);
		tv.setText(Html.fromHtml(toShare));
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, tv.getText().toString());
		if (share.resolveActivity(getPackageManager()) != null) {
			startActivity(Intent.createChooser(share,
					getString(R.string.share_via)));
		}
	}

	/**
	 * Called once per first resume from initialize, which reads the count right afterwards to
	 * decide on interstitials.
	 */
	private void incrementPlayedCount() {
		int playedCount = readPlayedCount();
		// The count is stored under the key held in playedCountKey. commit writes synchronously.
		BaseAdActivity.prefs.edit().putInt(playedCountKey, ++playedCount)
				.commit();
	}

	/**
	 * Empties the TEMP directory left by the previous run, or creates it, so exported files do not
	 * pile up; share attachments are written here.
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
		// exportDir holds the TEMP directory, not a file inside it.
		exportDir = tempDir;

	}

	/**
	 * Opens the calculator with request code 0, which onValueEntered checks before adding the
	 * result as an item.
	 */
	private void showCalculatorDialog() {
		CalcDialog dialog = new CalcDialog();
		dialog.getSettings().setInitialValue(balance);
		dialog.getSettings().setRequestCode(0);
		dialog.show(getSupportFragmentManager(), "calc_dialog");
	}

	/**
	 * Copies the rendered report to the clipboard as styled text, including the quick list text
	 * when IS_IMPORT_CODE_SHOWN is set.
	 */
	void copyListToClipboard() {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(Html.fromHtml(buildPrintableHtml(currentTimestamp(), true)));
		showMessage("List copied to Clipboard.");
	}

	boolean isLessOrEqual(BigDecimal a, BigDecimal b) {
		return a.compareTo(b) <= 0;
	}

	/**
	 * True for any text BigDecimal accepts, so "2.5", ".5", "5.", "-3" and "1E3" count as numbers
	 * while "" and "2,5" do not.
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
		startActivity(new Intent(this, HelpActivity.class));
	}

	/**
	 * Rewrites the saved-lists file without the ticked lists and items. Each line is filtered by
	 * getUncheckedListText, the surviving lines go to a new file, LIST_DB_FILE is switched to that
	 * file and the old one is removed. Does nothing when no file has been saved yet.
	 */
	void deleteSelectedSavedItems() {
		String oldSaveListFileName = BaseAdActivity.prefs.getString(
				"LIST_DB_FILE", "");
		if (oldSaveListFileName.equals(""))
			return;
		int ctr = 0;
		// A new name each time, so the old file stays readable while the new one is written.
		String newDBFileName = "LIST" + System.currentTimeMillis() + ".txt";
		try (InputStream inputStream = openFileInput(oldSaveListFileName);
				FileOutputStream fos = appContext.openFileOutput(newDBFileName,
						Context.MODE_PRIVATE)) {

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream, StandardCharsets.UTF_8));
			String line;
			childrenIncluded = 0;
			childrenVisited=0;
			groupsIncluded = 0;
			groupsVisited = 0;
			while ((line = reader.readLine()) != null) {
				if (line.equals(""))
					continue;

				// ctr counts only non-blank lines, matching the group positions that
				// loadSavedLists gave the check states.
				String fileRecord = getUncheckedListText(line, ctr);
				ctr++;
				if (fileRecord != null) {
					fos.write((fileRecord + "\n").getBytes());
				}
			}
			inputStream.close();

			fos.close();
			// The preference is switched only after the new file has been written completely.
			putStringPref("LIST_DB_FILE", newDBFileName);
			try {

				new File(getFilesDir(), oldSaveListFileName).delete();
			} catch (Exception e) {
				System.out.print("Unable to delete " + oldSaveListFileName);
			}
			String logInfo;
			// The four counters are reset before the loop and read back after it. Example:
			// groupsVisited 5 and groupsIncluded 3 give "2 lists deleted".
			int listsDeleted = groupsVisited - groupsIncluded;
			int itemsDeleted = childrenVisited - childrenIncluded;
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
			// Check states are keyed by position, so once anything is removed they no longer match
			// and are dropped; loadSavedLists then creates a fresh map.
			if (listsDeleted + itemsDeleted > 0) {
				CheckStates.states.clear();
				CheckStates.states = null;
			}
			// Collapse states are reset only when whole lists were removed.
			if (listsDeleted > 0) {
				listCollapsedStates.clear();
				listCollapsedStates = null;
			}
			showMessage(logInfo);
			loadSavedLists();
		} catch (Exception e) {
			showMessage("Error deleting items");

		}
	}

	/**
	 * compareTo ignores scale, so 1.00 counts as one.
	 */
	boolean isOne(BigDecimal nbr) {
		return nbr.compareTo(BigDecimal.ONE) == 0;
	}

	/**
	 * Toggles the soft keyboard for the window; the view argument is not used to choose a target.
	 */
	void toggleKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * The first call while checkboxes are hidden only turns them on. After that, if any item is
	 * ticked every item is unticked, otherwise every item is ticked; with 1 of 3 ticked, all three
	 * end unticked.
	 */
	void toggleCheckAll() {

		if (!anyFlagSet(true, "IS_CHECKBOX_ON")) {
			putBooleanPref("IS_CHECKBOX_ON",true);
			return;
		}
		if (items.isEmpty()) {
			showMessage("List is empty. Nothing to check/uncheck.");
			return;
		}
		// This records the state before the change, and updateList(false) records another after
		// it, so one undo restores the earlier ticks.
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
		if (checkCtr != 0) {
			checked = "N";
		}
		// Each item is replaced by a copy carrying the new flag, so older undo snapshots keep
		// their values.
		for (int j = items.size() - 1; j >= 0; j--) {
			setItemChecked(j, checked, false);
		}
		saveList("LISTVALUES", items);
		updateList(false);
	}

	/**
	 * TAX_MODE defaults to tax_on_discount, where tax is charged on the amount left after the
	 * discount.
	 */
	boolean isTaxOnDiscount() {
		return BaseAdActivity.prefs.getString(
				"TAX_MODE", "tax_on_discount").equals(
				"tax_on_discount");
	}

	/**
	 * Reads the saved-lists file into categoryNames and categoryItems, prepares collapse and check
	 * states for every list and item, and shows them in the expandable list. Each non-blank line
	 * is a PackedRecord whose extras hold the items separated by "<~>".
	 */
	void loadSavedLists() {

		clearEditState();
		String finalSaveListFileName = BaseAdActivity.prefs.getString(
				"LIST_DB_FILE", "");
		if (finalSaveListFileName.equals("")) {
			showMessage("No saved lists");
			return;
		} else {
			// The maps are rebuilt on each load, so a list's position in the file is its group
			// index.
			listItems.clear();
			categoryItems = new LinkedHashMap();
			categoryNames = new ArrayList<>();
			// A null map or an UNCHECKED expandState starts a fresh map, dropping every remembered
			// expansion state.
			if (listCollapsedStates == null||expandState==CheckStates.CheckState.UNCHECKED) {
				listCollapsedStates = new LinkedHashMap<String, Boolean>();
			}
			if (CheckStates.states == null) {
				CheckStates.states = new LinkedHashMap<String, CheckStates.CheckState>();
			}

			try (InputStream inputStream = openFileInput(finalSaveListFileName)) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, StandardCharsets.UTF_8));
				String line;
				int g = 0;
				while ((line = reader.readLine()) != null) {
					if (line.equals(""))
						continue;

					PackedRecord r = new PackedRecord(line);

					// The group name carries all four header fields. btnSaveListClicked writes the
					// settings string as the fourth field, which getCheckedItems later takes back
					// out at index 3.
					String group = r.title + "``_" + r.unit + "``_" + r.category
							+ "``_" + r.note;
					categoryNames.add(group);
					String[] pairs = r.extras.split("<~>");
					categoryItems.put(group, Arrays.asList(pairs));

					// CHECKED from Expand All expands every list; otherwise a list seen for the
					// first time starts collapsed.
					if(expandState == CheckStates.CheckState.CHECKED) {
						listCollapsedStates.put(r.title, false);
					}else if (!listCollapsedStates.containsKey(r.title)) {
						listCollapsedStates.put(r.title, true);
					}
					// Check states are keyed "g" for a group and "g_i" for its i-th child, by
					// position in the file. When checkState is not MIXED it overwrites every
					// state. When it is MIXED, existing states are kept and only missing ones
					// default to UNCHECKED.
					if (checkState != CheckStates.CheckState.MIXED) {
						CheckStates.states.put("" + g, checkState);
					} else if (!CheckStates.states.containsKey("" + g)) {
						CheckStates.states.put("" + g, CheckStates.CheckState.UNCHECKED);
					}
					if (checkState != CheckStates.CheckState.MIXED) {
						for (int i = 0; i < pairs.length; i++) {
							CheckStates.states.put(g + "_" + i, checkState);
						}
					} else {
						for (int i = 0; i < pairs.length; i++) {
							if (!CheckStates.states.containsKey(g + "_" + i)) {
								CheckStates.states.put(g + "_" + i, CheckStates.CheckState.UNCHECKED);
							}
						}
					}
					g++;
				}
				// Both one-shot requests are used up here, so the next load keeps per-entry
				// states. syncCheckedStates then marks entries that are already in the current
				// list.
				checkState=expandState=CheckStates.CheckState.MIXED;
				syncCheckedStates();
			} catch (Exception e) {
				showMessage("Error loading values");
			}

			if (categoryNames == null || categoryNames.isEmpty()) {
				showMessage("No saved lists");
				return;
			}

			categoryListView = findViewById(R.id.load_list);

			ColorDrawable divider=new ColorDrawable(getResources().getColor(R.color.divider_line));
			categoryListView.setDivider(divider);
			categoryListView.setChildDivider(divider);
			categoryListView.setDividerHeight(1);
			// The adapter reads the same categoryNames and categoryItems that the check-state keys
			// index into.
			listAdapter = new com.meldatia.app.shopcalc.ItemAdapter(MainActivity.this,
					categoryNames, categoryItems);

			categoryListView.setAdapter(listAdapter);
			savedListsOpen = true;

			findViewById(R.id.popup).setVisibility(View.VISIBLE);
			findViewById(R.id.popup).setBackgroundResource(0);
			findViewById(R.id.loadList).setVisibility(View.VISIBLE);
			findViewById(R.id.popup).setOnTouchListener(null);
			// Panel buttons are square, a ninth of the short side.
			final int groupPadding = shortSide / 9;
			applyLayoutToViews(new int[] { R.id.btnLoadShoppingList,
							R.id.btnLoadQuickList, R.id.btnLoadListAdd, R.id.btnHelpLoad,
							 R.id.btnViewList, R.id.btnDeleteListItems,
							R.id.btnExpandAll, R.id.btnCheckAll },
					groupPadding, groupPadding, 0);
			setGroupIndicatorBounds(categoryListView);

			// Lists remembered as not collapsed are expanded again.
			if (listCollapsedStates != null) {
				for (int i = 0; i < categoryNames.size(); i++) {
					String key = ((String) categoryNames.get(i)).substring(0, 13);
					if (listCollapsedStates.containsKey(key)) {
						Boolean collapsed = (Boolean) listCollapsedStates.get(key);
						if (collapsed!=null&&!collapsed) {
							categoryListView.expandGroup(i);
						}
					}
				}
			}

			categoryListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				// This listener fires just before the groups are opened or closed.
				// This allows you to capture both, the opening and the closing of any group.
				@Override
				public boolean onGroupClick(
						ExpandableListView parent, View v, int groupPosition, long id) {
					// The stored value is the state after the click: an expanded list being
					// clicked is stored as collapsed (true), a collapsed one as expanded (false).
					listCollapsedStates.put(((String) categoryNames.get(groupPosition)).substring(0,13), categoryListView.isGroupExpanded(groupPosition));
					return false;
				}

			});
			if(anyFlagSet(true, "SHOW_HELP_LOAD")){
				showLoadHelp();
				putBooleanPref("SHOW_HELP_LOAD", false);
			}

			setPopupTitle("Saved Lists");

		}
	}

	/**
	 * True if any key is set. A missing key counts as defaultValue, so with true a key never
	 * written counts as set; keys that are all false give false.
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

	/**
	 * compareTo ignores scale, so 0.00 counts as zero.
	 */
	boolean isZero(BigDecimal nbr1) {
		return nbr1.compareTo(BigDecimal.ZERO) == 0;
	}

	/**
	 * Shows the action grid, using the short menu while the list is empty, and dispatches the
	 * chosen entry by its icon.
	 */
	void setupMenuGrid() {
		clearEditState();
		putBooleanPref("SHOW_HELP_MENU",false);
		menuGrid = findViewById(R.id.gridMenu);

		if (items.isEmpty()) {
			menuGrid.setAdapter(new GridAdapter(MainActivity.this, emptyListMenuTitles,
					emptyListMenuIcons));
		} else {
			menuGrid.setAdapter(new GridAdapter(MainActivity.this, menuTitles,
					menuIcons));
		}

		// Columns are the screen width divided by the cell width, clamped to 3..7 in portrait and
		// 3..10 in landscape; 1080 px over a 150 px cell gives 7.
		int baseIconDp = getResources().getDimensionPixelSize(R.dimen.menu_cell_width);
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
				// The action is read from the icon array of the menu that was shown, since both
				// menus share this click handler.
				int menuItemId;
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
				// Clearing listItems makes loadItemsIfEmpty refill it from the current list, so
				// the whole list is what gets saved.
				case R.drawable.menu_save_list:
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

				// A shallow copy of the current list fills the quick list, and fromShoppingList
				// false makes saving replace the list.
				case R.drawable.menu_quick_list:
					fromShoppingList = false;
					listItems = (ArrayList) items.clone();
					showQuickListPopup(LoadMode.POPULATE);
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
  static int selectedIndex;
  FormSnapshot itemBaselineSnapshot;

	/**
	 * Lists the fields that differ between two settings strings in serializeState order. The first
	 * two fields are currency positions, shown as the first three characters of their
	 * currency_list entry or NONE for 0; the fields after the third get a % sign. "0;5;1;0;0"
	 * against "0;5;1;7;0" gives "Tax/VAT: 0% (7%)".
	 */
	String describeChanges(String oldSettings,String newSettings) {
        String prev[]=oldSettings.split(";");
        String newVals[]=newSettings.split(";");
        String currencyNames[]=getResources().getStringArray(R.array.currency_list);
        
        int currencyIndex= Integer.parseInt(prev[0]);
        prev[0]=(currencyIndex==0?"NONE":currencyNames[currencyIndex].substring(0,3));
        currencyIndex= Integer.parseInt(newVals[0]);
        newVals[0]=(currencyIndex==0?"NONE":currencyNames[currencyIndex].substring(0,3));
        
        currencyIndex= Integer.parseInt(prev[1]);
        prev[1]=(currencyIndex==0?"NONE":currencyNames[currencyIndex].substring(0,3));
        currencyIndex= Integer.parseInt(newVals[1]);
        newVals[1]=(currencyIndex==0?"NONE":currencyNames[currencyIndex].substring(0,3));
        
        String fieldLabels[]={"Home: ", "Travel: ","Exch Rate: ","Tax/VAT: ","Discount: "};
        StringBuilder sb=new StringBuilder();
        
        for (int i=0;i<prev.length; i++) {
            if (!prev[i].equals(newVals[i])) {
                String percentSign=i>2 ? "%" : "";
                sb.append(fieldLabels[i]+prev[i]+percentSign+" ("+newVals[i]+percentSign+")\n");
            }
        }        
        return sb.toString();
    }

	void reloadSuggestions() {
	    loadSuggestions(null);
	}
	
    /**
     * Opens the rates popup with the current multiplier, tax, discount and currencies filled in,
     * then takes the baseline snapshot so that only later edits count as changes.
     */
    void showCurrencyPopup() {
        layoutCurrencyViews();
        reportScreenOpen=false;quickListOpen=false;
        currencyPopupOpen=true;
        itemPopupOpen=false;
        findViewById(R.id.popup).setBackgroundColor(0x99000000);
        findViewById(R.id.popup).setVisibility(View.VISIBLE);       
        findViewById(R.id.currencyView).setVisibility(View.VISIBLE);
        findViewById(R.id.popupDialog).setVisibility(View.GONE);
        EditText multiplierInput = findViewById(R.id.multiplier);
        multiplierInput.setText(multiplier.toString());
        EditText taxInput = findViewById(R.id.tax);
        EditText discountInput = findViewById(R.id.odiscount);
        taxInput.setText(taxRate.toString());
        discountInput.setText(discountRate.toString());

        // IME_FLAG_NO_EXTRACT_UI | IME_ACTION_GO
        multiplierInput.setImeOptions(0x10000002);taxInput.setImeOptions(0x10000002);discountInput.setImeOptions(0x10000002);
        
        updateList(true);
        // ratesBaselineSnapshot stays fixed while ratesEditSnapshot is retaken on every edit or spinner
        // change. Comparing the two shows whether the settings were touched.
        ratesBaselineSnapshot = new FormSnapshot(settingFieldIds);     
        ratesEditSnapshot = new FormSnapshot(settingFieldIds);        
        // The watcher of an earlier opening is removed before the new one is added.
        multiplierInput.removeTextChangedListener(rateFieldWatcher);taxInput.removeTextChangedListener(rateFieldWatcher);discountInput.removeTextChangedListener(rateFieldWatcher);
        rateFieldWatcher=new TextWatcher() {
            public void afterTextChanged(Editable s) {ratesEditSnapshot = new FormSnapshot(settingFieldIds);};
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
        multiplierInput.addTextChangedListener(rateFieldWatcher);taxInput.addTextChangedListener(rateFieldWatcher);discountInput.addTextChangedListener(rateFieldWatcher);
        
        Spinner localCurrencySpinner = findViewById(R.id.local_currency);
        Spinner homeCurrencySpinner = findViewById(R.id.home_currency);
        // The spinners are set before the listener is attached; any later selection callback only
        // retakes the edit snapshot.
        localCurrencySpinner.setSelection(localCurrencyIndex);
        homeCurrencySpinner.setSelection(homeCurrencyIndex);
        
        AdapterView.OnItemSelectedListener currencySelectionListener=new AdapterView.OnItemSelectedListener() {

            public void onNothingSelected(AdapterView<?> parent) {}
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            { ratesEditSnapshot = new FormSnapshot(settingFieldIds);}           
        };
        localCurrencySpinner.setOnItemSelectedListener(currencySelectionListener);
        homeCurrencySpinner.setOnItemSelectedListener(currencySelectionListener);             
    }

    /**
     * Formats with the default locale's currency pattern but an empty symbol, then removes
     * non-breaking spaces and trims. In auto mode the ceiling wins when it is 0 or at least the
     * locale's default: with a default of 2, ceiling 3 gives 3 places, ceiling 0 gives none and
     * ceiling 1 gives 2. A fixed DECIMALS value overrides both.
     */
    String formatCurrency(BigDecimal amount,int ceiling) {
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        String dec=prefs.getString("DECIMALS","auto");
        if (dec.equals("auto")) {
            int digits=nf.getMinimumFractionDigits();
            if (ceiling==0 || digits<=ceiling) {
                nf.setMinimumFractionDigits(ceiling);
                nf.setMaximumFractionDigits(ceiling);
            } else {
                nf.setMinimumFractionDigits(digits);
                nf.setMaximumFractionDigits(digits);
            }
        } else {
             int digits= Integer.parseInt(dec);
             nf.setMinimumFractionDigits(digits);
             nf.setMaximumFractionDigits(digits);
        }
        DecimalFormat df = (DecimalFormat)nf;
        DecimalFormatSymbols symbol = df.getDecimalFormatSymbols();
        symbol.setCurrencySymbol("");
        df.setDecimalFormatSymbols(symbol);

        // The absolute value is formatted and the minus is put in front, so negatives read like
        // "-12.50" rather than in the locale's negative currency style.
        BigDecimal absAmount=amount.abs();
        String sign=(amount.signum()<0?"-":"");          
        String formatted = null;
        try {
            formatted=nf.format(absAmount);
        } catch (Exception e) {
             formatted=absAmount.toString();
        } 
        return sign + formatted.replace("\u00A0","").trim();
    }
    
    

    // entries are separated by "``_", their fields by ";`_"
    void loadSuggestions(String data) {
        // With null the data is read from preferences; otherwise the given text replaces it in
        // memory. Entries are parsed into Suggestions, sorted by name and written back in their
        // recased form.
        if (data==null) autoCompleteData=prefs.getString("AUTOCOMPLETE",""); else autoCompleteData=data;
        if (!autoCompleteData.equals("")) {
            autoCompleteEntries=autoCompleteData.split("``_");
            ArrayList list=new ArrayList();
            for (int i=0;i<autoCompleteEntries.length;i++) {list.add(new Suggestion(autoCompleteEntries[i]));}
            Collections.sort(list,new NameComparator());
            for (int i=0;i<autoCompleteEntries.length;i++) {autoCompleteEntries[i]= list.get(i).toString();}
        } else {autoCompleteEntries=null;}                 
    }

   /**
    * One autocomplete entry, split into name, price and tax.
    */
   class Suggestion {
      public String itemName;
      public String price;
      public String tax;

      public Suggestion(String entry) {
         // An entry is "name;`_price;`_tax", e.g. "milk;`_0.50;`_5" gives price "0.50" and
         // tax "5". Missing fields default to "0", and the name goes through applyCapitalization.
         String[] parts = entry.split(";`_");
         this.itemName = parts.length > 0 ? MainActivity.this.applyCapitalization(parts[0]) : "";
         this.price = parts.length > 1 ? parts[1] : "0";
         this.tax = parts.length > 2 ? parts[2] : "0";
      }

      /**
       * Builds the picker text: the price with the currency symbol, the tax as T and %, or both,
       * in parentheses. A value made only of zeros counts as absent, so "0" is hidden while "0.00"
       * still shows because its dot remains; price "0" with tax "5" gives "Milk (T5%)".
       */
      public String describe() {
         boolean noPrice = this.price.replace("0", "").equals("");
         boolean noTax = this.tax.replace("0", "").equals("");
         this.itemName = MainActivity.this.applyCapitalization(this.itemName);
         String name = this.itemName;
         if (noPrice && noTax) {
            return name;
         } else {
            StringBuilder builder = new StringBuilder();
            builder.append(name);
            String suffix;
            if (noTax) {
               builder.append(" (");
               builder.append(MainActivity.this.getCurrencySymbol());
               builder.append(this.price);
               suffix = ")";
            } else if (noPrice) {
               builder.append(" (T");
               builder.append(this.tax);
               suffix = "%)";
            } else {
               builder.append(" (");
               builder.append(MainActivity.this.getCurrencySymbol());
               builder.append(this.price);
               builder.append(", T");
               builder.append(this.tax);
               suffix = "%)";
            }

            builder.append(suffix);
            return builder.toString();
         }
      }

      /**
       * Rebuilds the stored form, recasing the name.
       */
      public String toString() {
         StringBuilder builder = new StringBuilder();
         builder.append(MainActivity.this.applyCapitalization(this.itemName));
         builder.append(";`_");
         builder.append(this.price);
         builder.append(";`_");
         builder.append(this.tax);
         return builder.toString();
      }
   }

    /**
     * Orders suggestions by name
     */
    class NameComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {

            return compareNames((Suggestion) o1, (Suggestion) o2);
        }

        /**
         * Case-insensitive name order. Collections.sort is stable, so equal names keep their
         * stored order.
         */
        public int compareNames(Suggestion lhs, Suggestion rhs) {
            return lhs.itemName.compareToIgnoreCase(rhs.itemName);
        }
    }
        
    void showItemPopup() {
        putBooleanPref("SHOW_HELP_ADD",false);
        if (!itemPopupOpen) clearEditState();
        setupItemLayout();
        itemPopupOpen = true;
        showViews(R.id.popup,R.id.popupDialog);      
        reloadSuggestions();
        findViewById(R.id.popup).setBackgroundColor(0x99000000);
        findViewById(R.id.popup).setVisibility(View.VISIBLE);
        findViewById(R.id.popupDialog).setVisibility(View.VISIBLE);
        AutoCompleteTextView nameInput=findViewById(R.id.item_name);
        EditText valueInput=findViewById(R.id.item_value);
        EditText quantityInput=findViewById(R.id.quantity);
        AutoCompleteTextView discountInput=findViewById(R.id.discount);
        AutoCompleteTextView taxInput=findViewById(R.id.itemtax);

        AutoCompleteTextView[] suggestionInputs= {nameInput,discountInput,taxInput};  
        for(int i=0;i<3;i++) {
          suggestionInputs[i].setThreshold(1000);
          suggestionInputs[i].setOnFocusChangeListener(null);
        }
        // The text watchers of an earlier opening are removed too; new ones are added below.
        nameInput.removeTextChangedListener(itemNameWatcher);
        valueInput.removeTextChangedListener(itemFieldWatcher);quantityInput.removeTextChangedListener(itemFieldWatcher);
        discountInput.removeTextChangedListener(itemFieldWatcher);taxInput.removeTextChangedListener(itemFieldWatcher);
        
        if (items==null||items.isEmpty()||selectedIndex<0||selectedIndex>=items.size()) {
         nameInput.setText("");valueInput.setText("");
         quantityInput.setText("1"); discountInput.setText("0"); taxInput.setText("0");
         selectedIndex=-1;
        } else {
          ShopItem item=items.get(selectedIndex);
          nameInput.setText(item.getName());
          nameInput.setTag(item.getChecked());
          valueInput.setText(item.getPrice());
          quantityInput.setText(item.getQuantity());
          discountInput.setText(item.getDiscount());
          taxInput.setText(item.getTax());                
        }
                 
        Button buttonBogo=findViewById(R.id.btnBogo);
        if (prefs.getString("BOGO_MODE","QD").equals("QD")) {
          buttonBogo.setBackgroundResource(R.drawable.bogo);
        } else {
          buttonBogo.setBackgroundResource(R.drawable.bogo50);
        }
         
        TextView txtIndex=findViewById(R.id.txtIndex);
        if (selectedIndex==-1) {
          txtIndex.setText("*");
        } else {
         txtIndex.setText(String.format("%d",findItemIndex(selectedIndex)+1));
        }
                 
        //fill autocomplete arrays here
        if (autoCompleteEntries!=null) {
           FilterableListAdapter adapter =new FilterableListAdapter(this,R.layout.autocomplete_text,R.id.text1,getAutoCompleteNames());
           nameInput.setAdapter(adapter);
        }
        
        discountsList=prefs.getString("DISCOUNTS_LIST","");
        if (!discountsList.equals("")) {
           try {
             discountInput.setAdapter(new ArrayAdapter<String>(this.getApplicationContext(),R.layout.autocomplete_text,discountsList.split(",")));
           } catch (Exception ex) {}
        }

        taxesList=prefs.getString("TAXES_LIST","");
        if (!taxesList.equals("")) {
           try {
            taxInput.setAdapter(new ArrayAdapter<String>(this.getApplicationContext(),R.layout.autocomplete_text,taxesList.split(",") ));
           } catch (Exception ex) {}
        } 
                   
        updateList(true);
        // Both snapshots are taken after the fields are filled. The watchers below then retake
        // itemEditSnapshot on every edit.
        itemBaselineSnapshot=new FormSnapshot(itemFieldIds);
        itemEditSnapshot=new FormSnapshot(itemFieldIds);

        itemFieldWatcher=new TextWatcher() {
            public void afterTextChanged(Editable s) {itemEditSnapshot=new FormSnapshot(itemFieldIds);};
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
        
        nameInput.addTextChangedListener(itemNameWatcher=new TextWatcher() {
          public void afterTextChanged(Editable s) {
          
            Suggestion suggestion=(autoValueEnabled||autoTaxEnabled ? findSuggestion(s.toString()) : null);
            valueInput.setTextColor(Color.parseColor("#000000"));
            taxInput.setTextColor(Color.parseColor("#000000"));  
            if (suggestion!=null) {
                if (autoValueEnabled && !isZero(parseAmount(suggestion.price))) {
                  valueInput.setText(suggestion.price);
                  valueInput.setTextColor(Color.parseColor("#FF6A00"));
                }
                if (autoTaxEnabled) {taxInput.setText(suggestion.tax);taxInput.setTextColor(Color.parseColor("#FF6A00"));}  
            }
            itemEditSnapshot=new FormSnapshot(itemFieldIds);
         };
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
         public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        valueInput.addTextChangedListener(itemFieldWatcher);quantityInput.addTextChangedListener(itemFieldWatcher);
        discountInput.addTextChangedListener(itemFieldWatcher);taxInput.addTextChangedListener(itemFieldWatcher);

        // The name was set before the watcher was attached, so the autofill is repeated here for
        // an existing name. itemEditSnapshot is then retaken so it includes the filled values.
        Suggestion suggestion=(autoValueEnabled||autoTaxEnabled ? findSuggestion(nameInput.getText().toString()) : null);
        valueInput.setTextColor(Color.parseColor("#000000"));
        taxInput.setTextColor(Color.parseColor("#000000"));
        if (suggestion!=null) {
            if (autoValueEnabled && !isZero(parseAmount(suggestion.price))) {
              valueInput.setText(suggestion.price);
              valueInput.setTextColor(Color.parseColor("#FF6A00"));
            }
            if (autoTaxEnabled) {
              taxInput.setText(suggestion.tax);
              taxInput.setTextColor(Color.parseColor("#FF6A00"));
            }
            itemEditSnapshot=new FormSnapshot(itemFieldIds);        
        } 
  
        String focusField= prefs.getString("FOCUS_FIELD","none");
        switch (focusField) {
          case ("qty") : { quantityInput.requestFocus();toggleKeyboard(quantityInput); break; }
          case ("disc") : { discountInput.requestFocus();toggleKeyboard(discountInput); break; } 
          case ("tax") : { taxInput.requestFocus();toggleKeyboard(taxInput); break; }
          case ("name") : { nameInput.requestFocus();toggleKeyboard(nameInput); break; }
          case ("value") : { valueInput.requestFocus();toggleKeyboard(valueInput);break; }
          default : {
                      if (nameInput.getText().toString().equals("")) {
                         nameInput.requestFocus();toggleKeyboard(nameInput);
                      } else if (valueInput.getText().toString().equals("") || valueInput.getText().toString().equals("0")) {
                         valueInput.requestFocus();toggleKeyboard(valueInput);                      
                      } else {
                         hideKeyboard(nameInput);
                      }
          }
        }

        for(int i=0;i<3;i++) {
          AutoCompleteTextView edTxt=suggestionInputs[i];
          edTxt.setThreshold(1);
          edTxt.setOnFocusChangeListener(null);
          edTxt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
              @Override
              public void onFocusChange(View v, boolean hasFocus) {
                   if(hasFocus) {((AutoCompleteTextView)v).showDropDown();}
              }
           });
        }
    }

    Suggestion findSuggestion(String name) {
        String trimmedName=name.trim();
        if (trimmedName.equals("")) return null; 
        if (!autoCompleteData.toLowerCase().contains(trimmedName.toLowerCase())) return null;
        for (int i=0;i<autoCompleteEntries.length;i++) {
            Suggestion suggestion=new Suggestion(autoCompleteEntries[i]);
            if (suggestion.itemName.equalsIgnoreCase(trimmedName)) {return suggestion;}
        }

        return null;
    }
   private String currentInput;
   int displayDecimals;
   boolean showSaveGuard = false;

   void showQuickListPopup(LoadMode mode) {
      this.loadItemsIfEmpty();
      this.setupQuickList();
      // The watcher of an earlier opening is removed; a new one is added at the end.
      this.quickListInput.removeTextChangedListener(this.quickListWatcher);
      this.clearEditState();
      this.reloadSuggestions();
      if (this.anyFlagSet(true, "SHOW_HELP_QUICK")) {
         this.showQuickListHelp();
         this.putBooleanPref("SHOW_HELP_QUICK", false);
      }

      this.quickListOpen = true;
      this.findViewById(R.id.popup).setBackgroundColor(0x99000000);
      this.findViewById(R.id.popup).setVisibility(View.VISIBLE);
      this.findViewById(R.id.quickListView).setVisibility(View.VISIBLE);
      this.quickListInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO);
      if (mode == LoadMode.NEW) {
         this.btnClearQuickClicked(null);
      } else if (mode == LoadMode.POPULATE) {
         if (this.listItems.isEmpty()) {
            this.btnClearQuickClicked(null);
         } else {
            String quickText = "# Shopping list loaded into Quick List\n";

            for (int i = 0; i < this.listItems.size(); ++i) {
               StringBuilder lineBuilder = new StringBuilder();
               lineBuilder.append(quickText);
               lineBuilder.append("\n");
               lineBuilder.append(this.listItems.get(i).getSummary());
               quickText = lineBuilder.toString();
            }

            StringBuilder textBuilder = new StringBuilder();
            textBuilder.append(quickText);
            textBuilder.append("\n");
            String loadedText = textBuilder.toString();
            this.quickListInput.setText(loadedText);
            this.quickListInput.setSelection(loadedText.length());
            this.quickListStartText = loadedText;
         }
      }

      if (autoCompleteEntries != null) {
         FilterableListAdapter adapter = new FilterableListAdapter(this, R.layout.autocomplete_text, R.id.text1, this.getAutoCompleteNames());
         this.quickListInput.setAdapter(adapter);
         // Each line of the quick list is one token; completion ends at the next space
         this.quickListInput.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            public int findTokenEnd(CharSequence text, int cursor) {
               int length = text.length();

               for (int i = cursor; i < length; ++i) {
                  if (text.charAt(i) == ' ') {
                     return i;
                  }
               }

               return length;
            }

            public int findTokenStart(CharSequence text, int cursor) {
               int start;
               for (start = cursor; start > 0 && text.charAt(start - 1) != '\n'; --start) {
               }

               if (start >= 1 && text.charAt(start - 1) == '\n') {
                  return start;
               } else {
                  return cursor;
               }
            }

            public CharSequence terminateToken(CharSequence text) {
               int end = text.length();

               while (end > 0 && text.charAt(end - 1) == ' ') {
                  --end;
               }

               if (end > 0 && text.charAt(end - 1) == ' ') {
                  return text;
               } else if (text instanceof Spanned) {
                  SpannableString spannable = new SpannableString(text + " ");
                  TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, spannable, 0);
                  return spannable;
               } else {
                  StringBuilder builder = new StringBuilder();
                  builder.append(text);
                  builder.append(" ");
                  return builder.toString();
               }
            }
         });
      }

      TextWatcher watcher = new TextWatcher() {
         public void afterTextChanged(Editable editable) {
            if (!MainActivity.this.isQuickMenuVisible) {
               MainActivity.this.applyInlineAdjustments();
            }

         }

         public void beforeTextChanged(CharSequence text, int start, int count, int after) {
         }

         public void onTextChanged(CharSequence text, int start, int before, int count) {
            if (!MainActivity.this.isQuickMenuVisible) {
               int height = MainActivity.this.quickListInput.getHeight();
               MainActivity.this.quickListInput.setDropDownWidth(MainActivity.this.screenWidth / 2);
               MainActivity.this.quickListInput.setDropDownVerticalOffset(-height);
               MainActivity.this.quickListInput.setDropDownHorizontalOffset(MainActivity.this.screenWidth / 2);
            }

         }
      };
      this.toggleKeyboard(this.quickListInput);
      String currentText = this.quickListInput.getText().toString();
      // Setting the text again and selecting its end puts the cursor after the last line.
      // quickListStartText then matches what is shown.
      this.quickListInput.setText(currentText);
      this.quickListInput.setSelection(currentText.length());
      this.quickListInput.addTextChangedListener(this.quickListWatcher = watcher);
      this.quickListStartText = currentText;
   }

   ArrayList getCheckedItems() {
      ArrayList checkedItems = new ArrayList();

      for (int i = 0; i < autoCompleteEntries.length; ++i) {
         StringBuilder keyBuilder = new StringBuilder();
         keyBuilder.append("0");
         keyBuilder.append("_");
         keyBuilder.append(i);
         if (!CheckStates.states.containsKey(keyBuilder.toString())) {
            break;
         }

         StringBuilder stateKeyBuilder = new StringBuilder();
         stateKeyBuilder.append("0");
         stateKeyBuilder.append("_");
         stateKeyBuilder.append(i);
         if (CheckStates.states.get(stateKeyBuilder.toString()) == CheckStates.CheckState.CHECKED) {
            Suggestion suggestion = new Suggestion(autoCompleteEntries[i]);
            // Each checked entry becomes a ShopItem from its name, discount and tax, plus the
            // fixed values "1" and "0".
            checkedItems.add(new ShopItem(suggestion.itemName, suggestion.price, "1", "0", suggestion.tax));
         }
      }

      return checkedItems;
   }

   void loadCurrencies() {
      String[] currencyList = this.getResources().getStringArray(R.array.currency_list);
      this.localCurrencyCode = BaseAdActivity.prefs.getString("LOCAL_CURRENCY", "");
      if (this.localCurrencyCode.equals("")) {
         this.localCurrencyIndex = 0;
         this.localCurrencySymbol = "";
      } else {
         for (int i = 1; i < currencyList.length; ++i) {
            if (currencyList[i].startsWith(this.localCurrencyCode)) {
               this.localCurrencyIndex = i;
               this.localCurrencySymbol = currencyList[i].split(";")[2];
               break;
            }
         }
      }

      this.homeCurrencyCode = BaseAdActivity.prefs.getString("HOME_CURRENCY", "");
      if (this.homeCurrencyCode.equals("")) {
         this.homeCurrencyIndex = 0;
         this.homeCurrencySymbol = "";
      } else {
         for (int i = 1; i < currencyList.length; ++i) {
            if (currencyList[i].startsWith(this.homeCurrencyCode)) {
               this.homeCurrencyIndex = i;
               this.homeCurrencySymbol = currencyList[i].split(";")[2];
               break;
            }
         }
      }

   }

   void showQuickListHelp() {
      (new AlertDialog.Builder(this)).setTitle("Quick List Help").setIcon(this.loadDrawable(R.drawable.ic_help)).setMessage(Html.fromHtml(this.getResString(R.string.help_text_qlist))).setCancelable(true).setPositiveButton(android.R.string.ok, null).show();
   }

   BigDecimal calcPercent(BigDecimal amount, BigDecimal percent) {
      return amount.multiply(percent).divide(new BigDecimal(100), Math.min(6, this.displayDecimals), RoundingMode.HALF_UP);
   }

   /**
    * The reverse of loadCurrencies: it rebuilds the codes (localCurrencyCode, homeCurrencyCode) and
    * the symbols from the selected indices.
    */
   void syncCurrencyNames() {
      String[] currencyList = this.getResources().getStringArray(R.array.currency_list);
      String[] parts;
      if (this.localCurrencyIndex == 0) {
         this.localCurrencySymbol = "";
         this.localCurrencyCode = "";
      } else {
         parts = currencyList[this.localCurrencyIndex].split(";");
         this.localCurrencyCode = parts[0];
         this.localCurrencySymbol = parts[2];
      }

      if (this.homeCurrencyIndex == 0) {
         this.homeCurrencySymbol = "";
         this.homeCurrencyCode = "";
      } else {
         parts = currencyList[this.homeCurrencyIndex].split(";");
         this.homeCurrencyCode = parts[0];
         this.homeCurrencySymbol = parts[2];
      }

   }

   void showRenameItemPopup() {
      this.clearEditState();
      if (this.currentInput != null && !this.currentInput.equals("")) {
         EditText titleEdit = this.findViewById(R.id.rename_item_title);
         titleEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO);
         titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
               if (actionId == EditorInfo.IME_ACTION_GO) {
                  MainActivity.this.btnRenameItemClicked(null);
               }

               return false;
            }
         });
         this.renamePopupOpen = true;
         this.findViewById(R.id.popup).setBackgroundColor(0x99000000);
         this.findViewById(R.id.popup).setVisibility(View.VISIBLE);
         this.findViewById(R.id.renameItem).setVisibility(View.VISIBLE);
         if (this.isPortrait()) {
            int buttonSize = this.screenWidth / 8;
            int textSize = buttonSize / 2;
            this.setTextSizeById(R.id.label_rename_item, textSize);
            this.setViewSizeById(R.id.btnRenameItem, buttonSize, buttonSize, 0);
            int fieldWidth = buttonSize * 13 / 2;
            int fieldHeight = buttonSize * 3 / 4;
            this.setViewSizeById(R.id.rename_item_title, fieldWidth, fieldHeight, textSize);
            this.setViewSizeById(R.id.link_barcode, fieldHeight, fieldHeight, 0);
         } else {
            int buttonSize = this.screenWidth / 12;
            int textSize = buttonSize / 2;
            this.setTextSizeById(R.id.label_rename_item, textSize);
            this.setViewSizeById(R.id.btnRenameItem, buttonSize, buttonSize, 0);
            int fieldHeight = buttonSize * 3 / 4;
            this.setViewSizeById(R.id.rename_item_title, buttonSize * 11, fieldHeight, textSize);
            this.setViewSizeById(R.id.link_barcode, fieldHeight, fieldHeight, 0);
         }

         StringBuilder labelBuilder = new StringBuilder();
         labelBuilder.append("Enter/confirm item name for Barcode:\n");
         if (!this.currentInput.startsWith("BC:")) {
            labelBuilder.append(this.currentInput);
         } else {
            labelBuilder.append(this.currentInput.substring(3));
         }

         ((TextView) this.findViewById(R.id.label_rename_item)).setText(labelBuilder.toString());
         String savedName = this.barcodePrefs.getString(this.currentInput, "");
         titleEdit.setText(savedName.equals("") ? this.currentInput : savedName);
         titleEdit.setTag(this.currentInput);
         this.findViewById(R.id.renameItem).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
               return true;
            }
         });
         this.findViewById(R.id.popup).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
               // Every event is consumed, but only ACTION_DOWN confirms, so one tap triggers one
               // confirmation.
               if (event.getAction() != MotionEvent.ACTION_DOWN) {
                  return true;
               } else {
                  MainActivity.this.confirmRenaming();
                  return true;
               }
            }
         });
      }

   }

   String getCurrencyLabel(boolean local) {
      String label;
      // Local labels come from the local currency, others from the home currency, and mode "none"
      // always gives "".
      if (local) {
         if (this.currencyDisplayMode == this.currencyModeSymbol) {
            label = this.localCurrencySymbol;
         } else if (this.currencyDisplayMode == this.currencyModeCode) {
            label = this.localCurrencyCode;
         } else {
            label = "";
         }
      } else if (this.currencyDisplayMode == this.currencyModeSymbol) {
         label = this.homeCurrencySymbol;
      } else if (this.currencyDisplayMode == this.currencyModeCode) {
         label = this.homeCurrencyCode;
      } else {
         label = "";
      }

      return label != null ? label : "";
   }

   void loadCurrencyMode() {
      String mode = BaseAdActivity.prefs.getString("CURRENCY_MODE", "symbol");
      if (mode.equals("none")) {
         this.currencyDisplayMode = this.currencyModeNone;
      } else if (mode.equals("symbol")) {
         this.currencyDisplayMode = this.currencyModeSymbol;
      } else {
         this.currencyDisplayMode = this.currencyModeCode;
      }

   }

   void showReportScreen() {
      int[] reportActionIds = new int[]{R.id.ract_zoom_in, R.id.ract_zoom_out, R.id.ract_copy_list, R.id.ract_email_list, R.id.ract_share_list, R.id.ract_print_list};
      this.readDisplayMetrics();
      int actionSize = this.shortSide / 8;
      this.loadItemsIfEmpty();
      this.applyLayoutToViews(reportActionIds, actionSize, actionSize, 0);
      View reportView = this.findViewById(R.id.layoutReportScreen);
      if (this.listItems != null && !this.listItems.isEmpty()) {
         reportView.setVisibility(View.VISIBLE);
         this.reportFontSize = BaseAdActivity.prefs.getInt("RLIST_FONT_SIZE", 3);
         this.loadWebView(this.reportWebView);
         this.reportScreenOpen = true;
      } else {
         this.showMessage("List is empty. Report not available.");
         this.reportScreenOpen = false;
         reportView.setVisibility(View.GONE);
      }

   }

   public int dpToPx(float dp) {
      float density = this.getResources().getDisplayMetrics().density;
      return (int) (dp * density + 0.5F);
   }

   public ArrayList loadItemList(String key) {
      ArrayList itemList = new ArrayList();
      String stored = BaseAdActivity.prefs.getString(key, "");
      String[] entries = new String[0];
      if (!stored.equals("")) {
         if (stored.startsWith("<~>")) {
            stored = stored.replaceFirst("<~>", "");
         }

         // Older lists were separated by "~", newer ones by "<~>"
         if (!stored.contains("<~>") && stored.contains("~")) {
            if (stored.contains("~")) {
               entries = stored.split("~");
            }
         } else {
            entries = stored.split("<~>");
         }

         for (int i = 0; i < entries.length; ++i) {
            itemList.add(i, new ShopItem(entries[i]));
         }
      }

      return itemList;
   }

   void showSaveListPopup() {
      if (this.showSaveGuard) {
         this.showView(R.id.saveGuard);
         this.findViewById(R.id.saveGuard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               MainActivity.this.confirmSaveList();
            }
         });
      } else {
         this.clearEditState();
      }

      this.loadItemsIfEmpty();
      if (this.listItems != null && !this.listItems.isEmpty()) {
         String dbFile = BaseAdActivity.prefs.getString("LIST_DB_FILE", "");
         if (!dbFile.equals("")) {
            int savedCount = 0;
            try {
               InputStream stream = this.openFileInput(dbFile);
               BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));

               while (true) {
                  String line = reader.readLine();
                  if (line == null) {
                     break;
                  }

                  if (!line.equals("")) {
                     ++savedCount;
                  }
               }

               stream.close();
            } catch (Exception e) {
               // Keep the lines counted so far
            }

            // The free version keeps at most 10 saved lists
            if (savedCount >= 10) {
               (new AlertDialog.Builder(this)).setTitle("List Limit Reached!").setIcon(R.drawable.warning).setMessage("Sorry, the free version supports only 10 saved lists.\nDelete some old lists to make space.").setCancelable(true).setPositiveButton("Go to Saved Lists", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     MainActivity.this.loadSavedLists();
                  }
               }).setNeutralButton("Get PRO Version", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     try {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(MainActivity.this.getResString(R.string.buy_url)));
                        MainActivity.this.startActivity(intent);
                     } catch (Exception e) {
                        MainActivity.this.showMessageRes(R.string.error_message);
                     }

                  }
               }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               }).show();
               return;
            }
         }

         this.saveListOpen = true;
         this.findViewById(R.id.popup).setBackgroundColor(0x99000000);
         this.findViewById(R.id.popup).setVisibility(View.VISIBLE);
         this.findViewById(R.id.saveList).setVisibility(View.VISIBLE);
         this.findViewById(R.id.popup).setOnTouchListener(null);
         CompoundButton saveItemsOnly = this.findViewById(R.id.chkSaveItemsOnly);
         saveItemsOnly.setChecked(false);
         this.setViewTextSize(saveItemsOnly, this.shortSide / 20);
         if (this.isPortrait()) {
            int buttonSize = this.screenWidth / 8;
            int textSize = buttonSize / 2;
            this.setTextSizeById(R.id.label_save_list, textSize);
            this.setViewSizeById(R.id.btnSaveList, buttonSize, buttonSize, 0);
            this.setViewSizeById(R.id.save_title, buttonSize * 6, buttonSize * 3 / 4, textSize);
         } else {
            int buttonSize = this.screenWidth / 12;
            int textSize = buttonSize / 2;
            this.setTextSizeById(R.id.label_save_list, textSize);
            this.setViewSizeById(R.id.btnSaveList, buttonSize, buttonSize, 0);
            this.setViewSizeById(R.id.save_title, buttonSize * 10, buttonSize * 3 / 4, textSize);
         }

         String title = this.currentTimestamp();
         EditText titleEdit = this.findViewById(R.id.save_title);
         titleEdit.setText(title);
         titleEdit.setTag(title);
         titleEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO);
         titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
               if (actionId == EditorInfo.IME_ACTION_GO) {
                  MainActivity.this.btnSaveListClicked(null);
               }

               return false;
            }
         });
         this.findViewById(R.id.saveList).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
               return true;
            }
         });
         this.findViewById(R.id.popup).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
               if (event.getAction() != MotionEvent.ACTION_DOWN) {
                  return true;
               } else {
                  MainActivity.this.confirmSaveList();
                  return true;
               }
            }
         });
      } else {
         this.showMessage("List empty. Nothing to save.");
      }

   }

   float parseNumber(String text) {
      text = text.trim();

      float value;
      try {
         value = Float.parseFloat(text);
      } catch (Exception e) {
         value = 0.0F;
      }

      return value;
   }

   void openPreferences() {
      Intent intent = new Intent(this, PreferencesActivity.class);
      this.captureFormFields();
      this.putBooleanPref("RESTART", false);
      this.startActivityForResult(intent, 100);
   }
	int labelColumnWidth;

	ArrayList buildPlainReport(final ArrayList items) {

		if (items == null || items.isEmpty()) {
			return null;
		}

		displayDecimals = 0;

		headerText = footerText = "";
		final ArrayList out = new ArrayList();
		String decimalsSetting = prefs.getString("DECIMALS", "auto");
		boolean isRTLPref = prefs.getBoolean("IS_RTL", false);

		if (!decimalsSetting.equals("auto")) {
			displayDecimals = Integer.parseInt(decimalsSetting);
		}
		else { //determine decimal places to display automatically
			displayDecimals = 0; //reset
			for (int i = 0; i < items.size(); i++) {
				final ShopItem currentItem = (ShopItem) items.get(i);
				// check Item Price
				int len = countDecimalPlaces(currentItem.getPrice());
				if (len > displayDecimals) {
					displayDecimals = len;
				}
				if (displayDecimals < 2) { //check discount and tax rates
					if (countDecimalPlaces(((parseNumber(currentItem.getDiscount()) / 100.0)) + "") < 2
							&&
							countDecimalPlaces(((parseNumber(currentItem.getTax()) / 100.0)) + "") < 2
							)
						continue; //no need to open up for two decimal place display
					if (isRTLPref) {
						if (displayDecimals < 3)
							displayDecimals = 3;
					}
					else {
						if (displayDecimals < 2)
							displayDecimals = 2;
					} //arbitrary two decimal places
				} //end if
			} //end for
		} //end else

		// These two start at 6 and only grow. Each maxVisibleLength call keeps the widest rendered
		// text seen so far: labelColumnWidth for the label column, amountColumnWidth for the amount
		// column.
		labelColumnWidth = 6;
		amountColumnWidth = 6;

		BigDecimal total = BigDecimal.ZERO;
		BigDecimal qty, discount, tax, netPrice, taxval;
		BigDecimal totalTaxValue = BigDecimal.ZERO;
		BigDecimal totalDiscount = totalTaxValue;
		BigDecimal originalMoneyTotal = totalDiscount;
		BigDecimal discountAmt;

		final boolean taxOnDiscount = isTaxOnDiscount();
		final String currencySym = getCurrencySymbol();
		final String currencySymAbbr = getMainCurrencyLabel();

		for (int i = 0; i < items.size(); i++) {

			final ShopItem currentItem = (ShopItem) items.get(i);
			String netPriceDetail = "";
			String netPriceText = currentItem.getPrice();

			boolean isSerial = prefs.getBoolean("IS_LIST_SERIAL_ON", true);
			String serialPrefix = "";
			if (isSerial) {
				serialPrefix = String.format("%d. ", i + 1);
			}

			String itemName = serialPrefix + currentItem.getName();
			labelColumnWidth = maxVisibleLength(itemName, labelColumnWidth);

			if (netPriceText.equals("")) {
				netPriceText = "0"; //must have a value
			}

			netPrice = parseDecimalWithDefault(netPriceText, "0");
			qty = parseDecimalWithDefault(currentItem.getQuantity(), "1");
			discount = parseDecimalWithDefault(currentItem.getDiscount(), "0");
			tax = parseDecimalWithDefault(currentItem.getTax(), "0");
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
				taxval = taxOnDiscount ? calcPercent(netPrice.subtract(discountAmt), tax) : calcPercent(netPrice, tax);
				netPriceDetail += tax.toString() + "%";
			}

			totalDiscount = totalDiscount.add(discountAmt);
			totalTaxValue = totalTaxValue.add(taxval);
			originalMoneyTotal = originalMoneyTotal.add(netPrice);
			netPrice = netPrice.subtract(discountAmt);
			netPrice = netPrice.add(taxval);
			total = total.add(netPrice);

			if (!netPriceDetail.equals("")) {
				netPriceDetail = "&nbsp;&nbsp;&nbsp(" + netPriceDetail + ")";
			}

			labelColumnWidth = maxVisibleLength(netPriceDetail, labelColumnWidth);

			netPriceText = currencySym + formatCurrency(netPrice, displayDecimals);

			amountColumnWidth = maxVisibleLength(netPriceText, amountColumnWidth);

			if (!isOne(multiplier)) {
				int mdp = countDecimalPlaces(multiplier.toString());
				mdp = mdp < displayDecimals ? displayDecimals : mdp;
				String netPriceTextX = currencySymAbbr + "<i>"
						+ formatCurrency(netPrice.multiply(multiplier), mdp) + "</i>";
				amountColumnWidth = maxVisibleLength(netPriceTextX, amountColumnWidth);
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
		if (!isVerbose)
			originalMoneyTotal = total;

		String netPriceText = "<b>" + currencySym + formatCurrency(originalMoneyTotal, displayDecimals) + "</b>";
		amountColumnWidth = maxVisibleLength(netPriceText, amountColumnWidth);

		String label;
		if (isVerbose) {
			if (!isZero(totalDiscount) || !isZero(totalTaxValue)) {
				label = "`__<b>Sub Total</b>";

				if (!isZero(totalDiscount)) {
					label += "<br/><font color='#660000'>Item Discounts (-)</font>";
					String discountText = "<br/><font color='#660000'>" + currencySym
							+ formatCurrency(totalDiscount, displayDecimals) + "</font>";
					netPriceText += discountText;
					labelColumnWidth = maxVisibleLength("<br/><font color='#660000'>Item Discounts (-)</font>", labelColumnWidth);
					amountColumnWidth = maxVisibleLength(discountText, amountColumnWidth);
				}

				if (!isZero(totalTaxValue)) {
					label = label + "<br/><font color='#660000'>Item Taxes (+)</font>";
					String taxText = "<br/><font color='#660000'>" + currencySym
							+ formatCurrency(totalTaxValue, displayDecimals) + "</font>";
					netPriceText += taxText;
					labelColumnWidth = maxVisibleLength("<br/><font color='#660000'>Item Taxes (+)</font>", labelColumnWidth);
					amountColumnWidth = maxVisibleLength(taxText, amountColumnWidth);
				}

				label = label + "<br/><b>TOTAL</b>";
				String totalText = "<br/><b>" + currencySym
						+ formatCurrency(total, displayDecimals) + "</b>";
				netPriceText += totalText;
				labelColumnWidth = maxVisibleLength("<br/><b>TOTAL</b>", labelColumnWidth);
				amountColumnWidth = maxVisibleLength(totalText, amountColumnWidth);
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

			if (displayDecimals == 0) {
				displayDecimals = 2; //restore arbitrary two decimal place display
			}

			totalDiscount = BigDecimal.ZERO;
			totalTaxValue = BigDecimal.ZERO;

			if (!isZero(discountRate)) {
				String discountLabel = "Overall Discount @ " + discountRate + "%";
				labelColumnWidth = maxVisibleLength(discountLabel, labelColumnWidth);
				label = label + "<br/>" + discountLabel;
				taxval = calcPercent(total, discountRate);
				tdp = countDecimalPlaces(taxval.toString());
				String discountText = currencySym
						+ formatCurrency(taxval, tdp < displayDecimals ? displayDecimals : tdp);
				amountColumnWidth = maxVisibleLength(discountText, amountColumnWidth);
				netPriceText += "<br/>" + discountText;
				totalDiscount = taxval;
			}

			if (!isZero(taxRate)) {
				String taxLabel = "Overall Tax @ " + taxRate + "%";
				labelColumnWidth = maxVisibleLength(taxLabel, labelColumnWidth);
				label = label + "<br/>" + taxLabel;
				taxval = taxOnDiscount
						? calcPercent(total.subtract(totalDiscount), taxRate)
						: calcPercent(total, taxRate);
				tdp = countDecimalPlaces(taxval.toString());
				String taxText = currencySym
						+ formatCurrency(taxval, tdp < displayDecimals ? displayDecimals : tdp);
				amountColumnWidth = maxVisibleLength(taxText, amountColumnWidth);
				netPriceText += "<br/>" + taxText;
				totalTaxValue = taxval;
			}

			labelColumnWidth = maxVisibleLength("<b>Grand TOTAL</b>", labelColumnWidth);
			label = label + "<br/><b>Grand TOTAL</b>";
			int mtdp = countDecimalPlaces(totalTaxValue.toString());
			mtdp = mtdp < displayDecimals ? displayDecimals : mtdp;
			originalMoneyTotal = total.add(totalTaxValue).subtract(totalDiscount);
			String grandTotalText = "<b>" + currencySym + formatCurrency(originalMoneyTotal, mtdp) + "</b>";
			amountColumnWidth = maxVisibleLength(grandTotalText, amountColumnWidth);
			netPriceText += "<br/>" + grandTotalText;

		}
		if (!isOne(multiplier)) {
			int mdp = countDecimalPlaces(multiplier.toString());
			// The converted amount shows at least as many places as the multiplier has. A
			// multiplier of 1.355 gives 3 places even when displayDecimals is 2.
			mdp = mdp < displayDecimals ? displayDecimals : mdp;
			String multipliedText = currencySymAbbr + "<i>"
					+ formatCurrency((isTaxable ? originalMoneyTotal : total).multiply(multiplier), mdp) + "</i>";
			amountColumnWidth = maxVisibleLength(multipliedText, amountColumnWidth);
			netPriceText += "<br/>" + multipliedText;
		}

		out.add(label + "``_" + netPriceText);

		return out;
	}

	int maxVisibleLength(final String val, final int max) {
		return Math.max(Html.fromHtml(val).toString().length(), max);
	}

	void showStatistics() {

		if (items.isEmpty()) {
			showMessage("List is empty. No statistics to display.");
			return;
		}

		final ShopItem firstItem = items.get(0); //initialize min & max

		final BigDecimal total = computeGrandTotal();
		final BigDecimal rowCount = new BigDecimal(items.size());
		BigDecimal quantityTotal = BigDecimal.ZERO;
		BigDecimal itemCount = quantityTotal;

		for (int i = 0; i < items.size(); i++) {
			quantityTotal = quantityTotal.add(new BigDecimal(items.get(i).getQuantity()));
			itemCount = itemCount.add(new BigDecimal(items.get(i).getWholeQuantity()));
		}

		BigDecimal average = BigDecimal.ZERO;
		if (!isZero(quantityTotal)) {
			average = total.divide(quantityTotal, 2, RoundingMode.HALF_UP);
		}

		BigDecimal max = firstItem.getTotal();
		BigDecimal min = firstItem.getTotal();
		for (int i = 1; i < items.size(); i++) {
			BigDecimal itemTotal = items.get(i).getTotal();
			if (itemTotal.compareTo(min) < 0) {
				min = itemTotal;
			}
			if (itemTotal.compareTo(max) > 0) {
				max = itemTotal;
			}
		}

		final String msg = "<font face=\"monospace\">Row Count..: <b>" + rowCount + "</b><br/>Item Count.: <b>" + itemCount + "</b><br/><br/>Quantity...: <b>"
				+ quantityTotal + "</b><br/>Total......: <b>" + total + "</b><br/><br/>Average....: <b>"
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

	ArrayList buildRows(final ArrayList items) {

		if (items == null || items.isEmpty()) {
			return null;
		}

		displayDecimals = 0;

		headerText = footerText = "";
		final ArrayList out = new ArrayList();
		String decimalsSetting = prefs.getString("DECIMALS", "auto");

		if (!decimalsSetting.equals("auto")) {
			displayDecimals = Integer.parseInt(decimalsSetting);
		}
		else { //determine decimal places to display automatically
			displayDecimals = 0; //reset
			for (int i = 0; i < items.size(); i++) {
				final ShopItem currentItem = (ShopItem) items.get(i);
				// check Item Price
				int len = countDecimalPlaces(currentItem.getPrice());
				if (len > displayDecimals) {
					displayDecimals = len;
				}
				if (displayDecimals < 2) { //check discount and tax rates
					if (countDecimalPlaces(((parseNumber(currentItem.getDiscount()) / 100.0)) + "") < 1
							&&
							countDecimalPlaces(((parseNumber(currentItem.getTax()) / 100.0)) + "") < 1
							)
						continue; //no need to open up for two decimal place display
					displayDecimals = 2; //arbitrary two decimal places
				}
			}
		}

		BigDecimal total = BigDecimal.ZERO;
		BigDecimal qty, discount, tax, netPrice, taxval, discountval, discountAmt;
		BigDecimal originalMoneyTotal = total;
		BigDecimal totalDiscount = originalMoneyTotal;
		BigDecimal totalTaxValue = totalDiscount;

		for (int i = 0; i < items.size(); i++) {

			final ShopItem currentItem = (ShopItem) items.get(i);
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

			originalMoneyTotal = originalMoneyTotal.add(netPrice);
			totalDiscount = totalDiscount.add(discountAmt).add(discountval);
			totalTaxValue = totalTaxValue.add(taxval);

			netPrice = (((netPrice.subtract(discountAmt)).subtract(discountval)).add(taxval));
			total = total.add(netPrice);

			netPriceText = formatCurrency(netPrice, displayDecimals);

			netPriceText = getCurrencySymbol() + netPriceText;

			if (!isOne(multiplier)) {
				int mdp = countDecimalPlaces(multiplier.toString());
				mdp = mdp < displayDecimals ? displayDecimals : mdp;
				netPriceText += "<br/>" + getMainCurrencyLabel() + formatCurrency(netPrice.multiply(multiplier), mdp);
			}

			out.add(new ReportRow(itemName, netPriceText, netPriceDetail, false, false));

		}

		String currencySym = getCurrencySymbol();

		// total stats - beg
		boolean isVerbose = anyFlagSet(true, "IS_VERBOSE_TOTAL_ON");
		if (!isVerbose)
			originalMoneyTotal = total;

		String netPriceText = currencySym + formatCurrency(originalMoneyTotal, displayDecimals);
		netPriceText = "<b>" + netPriceText + "</b>";

		String label;
		if (isVerbose) {
			if (!isZero(totalDiscount) || !isZero(totalTaxValue)) {
				label = "<b>Sub Total</b>";
				if (!isZero(totalDiscount)) {
					label += "<br/>Item Discounts (-)";
					netPriceText += "<br/>" + currencySym + formatCurrency(totalDiscount, displayDecimals);
				}
				if (!isZero(totalTaxValue)) {
					label = label + "<br/>Item Taxes (+)";
					netPriceText += "<br/>" + currencySym + formatCurrency(totalTaxValue, displayDecimals);
				}
				label = label + "<br/><b>TOTAL</b>";
				netPriceText += "<br/><b>" + currencySym
						+ formatCurrency(total, displayDecimals) + "</b>";
			}
			else {
				label = "<b>TOTAL</b>";
			}
		}
		else
			label = "<b>TOTAL</b>";
		// total stats - end

		int tdp;
		boolean isTaxable = !isZero(taxRate) || !isZero(discountRate);

		if (isTaxable) { //financial stats

			if (displayDecimals == 0) {
				displayDecimals = 2; //restore arbitrary two decimal place display
			}

			totalDiscount = BigDecimal.ZERO;
			totalTaxValue = BigDecimal.ZERO;

			if (!isZero(discountRate)) {
				label = label + "<br/>" + "Overall Discount @ " + discountRate + "%";
				taxval = calcPercent(total, discountRate);
				tdp = countDecimalPlaces(taxval.toString());
				netPriceText += "<br/>" + currencySym
						+ formatCurrency(taxval, tdp < displayDecimals ? displayDecimals : tdp);
				totalDiscount = taxval;
			}

			if (!isZero(taxRate)) {
				label = label + "<br/>" + "Overall Tax @ " + taxRate + "%";
				taxval = isTaxOnDiscount()
						? calcPercent(total.subtract(totalDiscount), taxRate)
						: calcPercent(total, taxRate);
				tdp = countDecimalPlaces(taxval.toString());
				netPriceText += "<br/>" + currencySym
						+ formatCurrency(taxval, tdp < displayDecimals ? displayDecimals : tdp);
				totalTaxValue = taxval;
			}

			label = label + "<br/><b>Grand TOTAL</b>";
			int mtdp = countDecimalPlaces(totalTaxValue.toString());
			mtdp = mtdp < displayDecimals ? displayDecimals : mtdp;
			originalMoneyTotal = total.add(totalTaxValue).subtract(totalDiscount);
			netPriceText += "<br/><b>" + currencySym
					+ formatCurrency(originalMoneyTotal, mtdp) + "</b>";
		}
		if (!isOne(multiplier)) {
			int mdp = countDecimalPlaces(multiplier.toString());
			mdp = mdp < displayDecimals ? displayDecimals : mdp;
			String multipliedText = formatCurrency((isTaxable ? originalMoneyTotal : total).multiply(multiplier), mdp);
			netPriceText += "<br/>" + getMainCurrencyLabel() + "<i>" + multipliedText + "</i>";

		}
		out.add(new ReportRow(label, netPriceText, "", true, false));
		return out;
	}

	public void openInPlayStore(final String storeUrl) {
		try {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(storeUrl)).setPackage("com.android.vending"));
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

		if (!anyFlagSet(true, "IS_CHECKBOX_ON")) {
			putBooleanPref("IS_CHECKBOX_ON", true);
			showMessage("Please select one or more items to apply tax.");
			return;
		}

		int itemsSelected = 0;
		for (int i = 0; i < items.size(); i++) {
			if ((items.get(i).getChecked()).equals("Y")) {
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
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		builder.setView(input);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				String nTax = input.getText().toString();

				// step 3: commit - beg
				int itemsChecked = 0;

				for (int i = items.size() - 1; i >= 0; i--) {

					ShopItem item = new ShopItem(items.get(i));

					if ((item.getChecked()).equals("Y")) {
						item.setTax(nTax);
						items.set(i, item);
						itemsChecked++;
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

	public String padToWidth(final String txt, final int maxWidth, final String padChar) {
		int len = maxWidth - Html.fromHtml(txt.trim()).toString().length();
		String padded = (len > 0) ? repeatString(padChar, len) : "";
		padded += txt.trim().equals("") ? padChar + txt : " " + txt;
		return padded;
	}
	
	String loadedListSettings = "";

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
		line = line.replace(';',' ').replace(',',' ').trim();

		if ( line.equals("") || line.startsWith("#"))
			return null;
		
		String[] parts = line.split("\\s+");
		int length = parts.length;
		
		//Auto detect prices and columns. Scan from the last and work right to left, until max (4) are picked up
		ArrayList itemCols = new ArrayList();
		int colPriceCount = 0;
		boolean isNameFound = false;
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

		if ( !isNameFound )
			itemCols.add("");
		
		int displayColCount = itemCols.size();
		StringBuilder output = new StringBuilder((String)itemCols.get(displayColCount-1));
		for ( int i=displayColCount-2; i>=0; i-- ) 
			output.append("``_"+itemCols.get(i));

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
		
		for ( int i=0; i<savedItems.size(); i++ ) 
			if ( savedItems.get(i).getIndex() == indexVal )
				return i;

		return -1;
	}
	
	/**
	 * Provides help options to the user
	 */
	void showQuickHelp() {
		// helpTexts and helpIcons are parallel, 27 entries each. Keep them the same length and
		// order.
		String[] helpTexts = {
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
		Integer[] helpIcons = {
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

		HighlightListAdapter listAdapter = new HighlightListAdapter(this, helpTexts, helpIcons, menuTextSize, menuTextSize*3, null, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(loadDrawable(R.drawable.ic_help));
		alert.setTitle("Quick Help");
		alert.setAdapter(listAdapter, null);
		alert.setPositiveButton("Detailed Help", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				openHelp();
			}
		});
		alert.setNegativeButton("Close Help", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
			}
		});
		alert.show();
	}
	
	//Draws the budget pie on the pie button, blinking when the budget is reached
	void drawBudgetPie() {
		ImageView pie = findViewById(R.id.btnPie);

		Bitmap bgBitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		Canvas bgCanvas = new Canvas(bgBitmap);
		Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);

	    fg.setColor(Color.GREEN);
	    fg.setShader(new RadialGradient(64, 64, 60, 0x9900FF00, 0xFF006600, Shader.TileMode.CLAMP));
	    bgCanvas.drawArc(new RectF(8,8,120,120), 0, 360, true, fg);
	    
	    try {
		    pie.clearAnimation();
	    } catch (Exception e) {}
	    
		// An empty list or a zero budget leaves only the green disc.
		budgetValue = parseDecimalWithDefault(prefs.getString("BUDGET", "0"), "0");
	    if ( items.isEmpty() || isZero(budgetValue) ) {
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
		int angle = (listTotal.multiply(new BigDecimal(360))).divide(budgetValue, 0, RoundingMode.HALF_UP).intValue();
		bgCanvas.drawArc(new RectF(8,8,120,120), -90, angle, true, fg);
		pie.setImageBitmap(bgBitmap);
		
		//Handle budget exceeded
		if ( isAtLeast(listTotal, budgetValue) ){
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
		HighlightListAdapter listAdapter = new HighlightListAdapter(this, options, optionsImages, menuTextSize, menuTextSize*3, null, null);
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
		if ( historyIndex > -1 && historyIndex < undoHistory.size() - 1) 
			undoHistory.subList(historyIndex + 1, undoHistory.size()).clear();
		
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
		
		HighlightListAdapter listAdapter = new HighlightListAdapter(this, options, optionsImages, menuTextSize, menuTextSize*3, 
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
			
			if ( text.endsWith("\n") ) {
				String[] compList = text.split("\\n");
				int lineCount = compList.length;
				
				if ( lineCount > 0 ) {
					ShopItem selItem = parseItemLine(compList[lineCount-1]);
					if ( selItem != null ) {
						Suggestion suggestion = findSuggestion(selItem.getName());
						if ( suggestion != null ) {
							boolean isItemChanged = false;
							
							//Fill up price
							if ( autoValueEnabled && isZero(parseAmount(selItem.getPrice())) ){
								selItem.setPrice(suggestion.price);
								isItemChanged = true;
							}
							
							//Fill up tax
							if ( autoTaxEnabled && isZero(parseAmount(selItem.getTax())) ) {
								selItem.setTax(suggestion.tax);
								isItemChanged = true;
							}
							
							if ( isItemChanged ) {
								 String content = "";
								 for ( int i = 0; i < lineCount -1; i++ ) {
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
		String localLabel = getCurrencyLabel(true);
		String homeLabel = getCurrencyLabel(false);
		return ( !homeLabel.equals("") ) ? homeLabel : localLabel;
	}

	/**
	 * Generate the html formatted table report
	 */
	String buildHtmlTable(String title, ArrayList rows, ArrayList originalItems) {
		
		// Totals
		BigDecimal itemCount = BigDecimal.ZERO;
		for ( int i =0; i< originalItems.size(); i++){
			ShopItem item = (ShopItem) originalItems.get(i);
			itemCount = itemCount.add(new BigDecimal(item.getWholeQuantity()));
		}
		
		// Build
		StringBuilder tableData = new StringBuilder();
		boolean includeSerials = prefs.getBoolean("IS_REPORT_SERIAL_ON", true);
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
		HighlightListAdapter listAdapter = new HighlightListAdapter(this, options, optionsIcons, menuTextSize, menuTextSize*3, optionsValues, 
				prefs.getString("FONT_SIZE", "3"));
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Choose Font Size");
		alert.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int index) {
				putStringPref("FONT_SIZE", ""+ index);
				updateList(true);
			}
		}).show();
	}
	
	void refreshList() {
		updateList(false);
	}
	
	BigDecimal parseAmount(String sAmount) {
		return parseDecimalWithDefault(sAmount, "0");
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
	 * Shortcut for refreshList without a position
	 * @param useUndo
	 */
	void updateList(boolean useUndo) {
		refreshList(useUndo, -1);
	}

	/**
	 * Returns the float value of the control with given id
	 * @param id The id of the view access
	 * @return The float value of the text view
	 */
	float readViewValue(int id) {
		return parseAmount(((TextView)findViewById(id)).getText().toString()).floatValue();
	}

	/**
	 * Function to create HTML texts using the simplified itemRows
	 */
	String buildHtmlDocument(String title, ArrayList itemRows, ArrayList items) {
		int reportWidth = labelColumnWidth + amountColumnWidth + 2;

		// The items parameter hides the field of the same name.
		String rowsHtml = "";
		
		//Separator line before the last row
		for ( int i = 0; i< itemRows.size() ; i++ ) {
			if ( i == itemRows.size() -1 ) {
				rowsHtml = rowsHtml + repeatString("_",reportWidth) + "<br/>";
			}
			String formatted =  ( (String)itemRows.get(i) ).replaceFirst("`__", "");
			String[] rowPieces = formatted.split("``_");
			if ( rowPieces.length >= 2 ) {
				String[] itemLines = rowPieces[0].split("<br/>");
				String[] amountLines = rowPieces[1].split("<br/>");
				rowsHtml = rowsHtml + buildSideBySideHtml(itemLines, amountLines);
			}
		}
		
		// Details
		BigDecimal itemCount = BigDecimal.ZERO;
		for ( int i =0; i< items.size(); i++){
			ShopItem singleItem = (ShopItem) items.get(i);
			itemCount = itemCount.add(new BigDecimal(singleItem.getWholeQuantity()));
		}
			
		return "<font face=\"monospace\"><b>" + padCenter("Shopping List", reportWidth, "&nbsp;", "&nbsp;") + "</b><br/>" +
				"<i>" + padCenter(title, reportWidth, "&nbsp;", "&nbsp;") + "</i><br/>&nbsp;<br/>" +
				 rowsHtml + "</i><br/>" +
				 padCenter("Item Count: "+ itemCount, reportWidth, "&nbsp;", "&nbsp;") + "<br/>" + 
				 "&nbsp;<br/>" +
				 padCenter("Shop Calc Ver. " + appVersion, reportWidth, "&nbsp;", "&nbsp;") + "<br/>" +
				 padCenter("vendor.example", reportWidth, "&nbsp;", "&nbsp;") + "</font>";
	}
    int selectedItemIndex;
    BigDecimal listTotal;
    boolean showCalculatorOnResume = false;
    boolean newList;
    private String lastActionBarVisiSetup;

    /**
     * Orders items by the chosen sort type
     */
    class ItemComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((ShopItem) o1, (ShopItem) o2);
        }

        public int compareItems(ShopItem lhs, ShopItem rhs) {
            String sortType = MainActivity.prefs.getString("SORT_TYPE", "TIME_ASC");
            if (sortType.equals("NAME_ASC"))
                return stripEmoji(lhs.getName()).compareToIgnoreCase(stripEmoji(rhs.getName()));
            else if (sortType.equals("NAME_DESC"))
                return stripEmoji(rhs.getName()).compareToIgnoreCase(stripEmoji(lhs.getName()));
            else if (sortType.equals("VALUE_ASC"))
                return lhs.getTotal().compareTo(rhs.getTotal());
            else if (sortType.equals("VALUE_DESC"))
                return rhs.getTotal().compareTo(lhs.getTotal());
            else
                return 0; //TIME_ASC
        }
    }

    void refreshList(boolean useUndo, int target) {
        fontSizeIndex = Integer.parseInt(prefs.getString("FONT_SIZE", "3"));
        loadCurrencyMode();
        saveState();
        drawBudgetPie();
        arrangeActionBar();
        ListView lv = findViewById(R.id.listValues);
        if (!useUndo) saveUndoState();
        if (items != null && !(items.isEmpty())) {

            for (int i = 0; i < items.size(); i++) {
                items.get(i).setIndex(i);
            }
            // Shallow clone: sorting savedItems never reorders items, but both lists share the same
            // ShopItem objects.
            savedItems = (ArrayList<ShopItem>) items.clone();

            String sort_type = prefs.getString("SORT_TYPE", "TIME_ASC");
            if (sort_type.equals("TIME_DESC")) Collections.reverse(savedItems);
            else if (!(sort_type.equals("TIME_ASC"))) Collections.sort(savedItems, new ItemComparator());
            listItems.clear();

            loadItemsIfEmpty();
            adapterItems = buildPlainReport(savedItems);

            readDisplayMetrics();
            int rowPadding = ((isPortrait() ? screenWidth : screenHeight) / 16);
            boolean rtl = prefs.getBoolean("IS_RTL", false);

            ItemListAdapter adapter = new ItemListAdapter(this, rowLayoutId, adapterItems, (int) (baseFontSize * fontScales[fontSizeIndex]), toDisplayPositions(displayedIndices),
                    rowPadding, rtl, anyFlagSet(true, "IS_CHECKBOX_ON"));
            lv.setAdapter(adapter);

            if (target > -1) lv.setSelection(target);
            else lv.setSelection(adapter.getCount() - 1);
            drawBudgetPie();
        } else {
            savedItems = (ArrayList<ShopItem>) items.clone();
            lv.setAdapter(null);
        }
    }

    BigDecimal parseDecimal(String input) {
        return parseDecimalWithDefault(input, "1");
    }

    String buildPrintableHtml(String introLine, boolean forSharing) {

        String body = getHtmlReport(introLine);
        String suffix = "";
        if (forSharing && prefs.getBoolean("IS_IMPORT_CODE_SHOWN", true)) {
            suffix = "<br/>&nbsp;<br/>" + repeatString("_", 22) + "<br/>#Quick List Paste Text";
            for (int i = 0; i < listItems.size(); i++) {
                suffix += "<br/>" + listItems.get(i).getSummary();
            }
        }
        return "<font face=\"monospace\">" + body + suffix + "</font><br>&nbsp;<br>";
    }

    void showSaveChangesDialog() {
        AlertDialog.Builder saveDialog = new AlertDialog.Builder(appContext);
        saveDialog.setTitle("Save Changes?");
        saveDialog.setMessage("Do you wish to save the changes you made?");
        saveDialog.setCancelable(true);
        saveDialog.setPositiveButton("Yes, Save",
                (dialog, whichButton) -> btnSaveQuickClicked(null));

        saveDialog.setNegativeButton("No, Discard",
                (dialog, whichButton) -> clearEditState());

        saveDialog.setNeutralButton("Cancel", null);
        saveDialog.show();
    }

    // Marks checklist entries whose item is already in the current list (X states), and unmarks the rest.
    void syncCheckedStates() {
        ArrayList<String> currentItemNames = new ArrayList<>();
        if (!items.isEmpty()) {
            for (ShopItem item : items) {
                String item_name_lower = item.getName().toLowerCase();
                if (!((item_name_lower.equals("")) || currentItemNames.contains(item_name_lower)))
                    currentItemNames.add(item_name_lower);
            }
        }

        for (Map.Entry entry : (Set<Map.Entry>) CheckStates.states.entrySet()) {
            String key = (String) entry.getKey();
            CheckStates.CheckState check_state = (CheckStates.CheckState) entry.getValue();
            if (!(key.contains("_"))) continue;

            String[] part = key.split("_");
            int category_index = Integer.parseInt(part[0]);
            int item_index = Integer.parseInt(part[1]);
            List<String> items_in_category = categoryItems.get(categoryNames.get(category_index));
            String item_name = items_in_category.get(item_index);
            // The name goes through the ShopItem constructor so it is normalised the same way as
            // names in the list before the lower-case comparison.
            String item_name_lower = new ShopItem(item_name).getName().toLowerCase();
            if (!((items.isEmpty()) || item_name_lower.equals(""))) {
                if (currentItemNames.contains(item_name_lower)) {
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
        return localCurrencyIndex
                + ";" + homeCurrencyIndex
                + ";" + multiplier
                + ";" + taxRate
                + ";" + discountRate;
    }

    void redo() {
        if (undoHistory == null || historyIndex >= (undoHistory.size() - 1)) {
            showMessage("Nothing to Redo...");
        } else if (++historyIndex < undoHistory.size()) {
            items.clear();
            items.addAll(undoHistory.get(historyIndex));
            updateList(true);
        } else {
            showMessage("Nothing to Redo...");
        }
    }

    void arrangeActionBar() {
        LinearLayout parent;
        String quick_launch = prefs.getString("QUICK_LAUNCH", "ACT_ADD_ITEM;ACT_MENU_LIST;ACT_MENU_VIEW;ACT_MENU_EXPORT;ACT_MENU_TOOLS;ACT_OVERALL;ACT_SETTINGS;ACT_HELP");
        if (quick_launch == null || quick_launch.length() == 0)
            quick_launch = "ACT_ADD_ITEM;ACT_MENU_LIST;ACT_MENU_VIEW;ACT_MENU_EXPORT;ACT_MENU_TOOLS;ACT_OVERALL;ACT_SETTINGS;ACT_HELP";

        final String[] action_ids = quick_launch.split(";");
        final List<String> action_id_list = Arrays.asList(action_ids);
        final List<String> item_actions = Arrays.asList(itemOnlyActions);
        ArrayList<Integer> visible_buttons = new ArrayList<>();

        // actionIds and actionViewIds are parallel arrays: index i holds an action tag and its button
        // view id. Item-only actions stay hidden while the list is empty.
        for (int i = 0; i < actionViewIds.length; i++) {
            if (action_id_list.contains(actionIds[i])) {
                if ((items.size() == 0) && (item_actions.contains(actionIds[i]))) hideView(actionViewIds[i]);
                else {
                    showView(actionViewIds[i]);
                    visible_buttons.add(i);
                }
            } else hideView(actionViewIds[i]);
        }
        parent = findViewById(R.id.layoutActionBarInner);

        // Move the visible buttons to the front, in the configured order
        for (int z = action_ids.length - 1; z >= 0; z--) {
            String id = action_ids[z];

            for (int index : visible_buttons) {
                if (actionIds[index].equals(id)) {
                    View v = parent.findViewById(actionViewIds[index]);
                    parent.removeView(v);
                    parent.addView(v, 0);
                    break;
                }
            }
        }
    }

    String currentTimestamp() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return (sdf.format(Calendar.getInstance().getTime()));
    }

    ArrayList<Integer> toDisplayPositions(ArrayList<Integer> data) {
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


        result_a = findViewById(R.id.label_unit_A);
        result_b = findViewById(R.id.label_unit_B);
        result_c = findViewById(R.id.label_result);

        if (!((quantity_a == 0) || (amount_a == 0))) {
            price_a = new BigDecimal((double) amount_a * (100.0 - (double) discount_a) / ((double) quantity_a * 100.0));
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
        int[] action_sub_bars = {R.id.layoutSubActionBar, R.id.layoutSubActionBarList, R.id.layoutSubActionBarView, R.id.layoutSubActionBarExport, R.id.layoutSubActionBarTools};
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
            listItems = (ArrayList<ShopItem>) items.clone();
            showQuickListPopup(LoadMode.POPULATE);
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
                loadReportPage(report, getString(R.string.app_name));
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
            if (reportFontSize < 6) putIntPref("RLIST_FONT_SIZE", ++reportFontSize);
            else return;
            loadWebView(reportWebView);
        } else if (action_tag.equals("RACT_ZOOM_OUT")) {
            if (reportFontSize > 0) putIntPref("RLIST_FONT_SIZE", --reportFontSize);
            else return;
            loadWebView(reportWebView);
        } else if (action_tag.equals("QACT_ZOOM_IN")) {
            // The quick list font index is kept within 0..6 so it stays inside fontScales.
            if (quickListFontIndex < 6) {
                quickListFontIndex++;
                setViewTextSize(quickListInput, (int) (baseFontSize * fontScales[quickListFontIndex]));
                putIntPref("QLIST_FONT_SIZE", quickListFontIndex);
            }
        } else if (action_tag.equals("QACT_ZOOM_OUT")) {
            if (quickListFontIndex > 0) {
                quickListFontIndex--;
                setViewTextSize(quickListInput, (int) (baseFontSize * fontScales[quickListFontIndex]));
                putIntPref("QLIST_FONT_SIZE", quickListFontIndex);
            }
        } else {
            showMessage(action_tag);
        }
    }

    int countDecimalPlaces(String value) {
        int point = value.indexOf(".");
        return point < 0 ? 0 : value.length() - point - 1;
    }

    String repeatString(String s, int length) {
        return new String(new char[length]).replace("\0", s);
    }

    public void barcodeLinkClicked(View v) {
        try {
            String barcode = findViewById(R.id.rename_item_title).getTag().toString();
            if (barcode.startsWith("BC:")) barcode = barcode.substring(3);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/m/products?q=" + barcode)));
        } catch (Exception e) {
            showMessage("Unable to fetch product details.\nPlease check the Internet connection.");
        }
    }

    public void btnAddClicked(View v) {
        if (itemBaselineSnapshot != null && itemEditSnapshot != null
                && !itemBaselineSnapshot.matchesSnapshot(itemEditSnapshot)) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
            alertDialogBuilder.setTitle("Add New Item");
            alertDialogBuilder.setMessage("Do you wish to save the changes you made to current item?");
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("Yes",
                    (dialog, whichButton) -> {
                        btnSaveClicked(null);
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
    boolean skipClearPrompt;
    boolean checkAll;

    // ===============================================================================================================================================
    // User Interface Events
    // ===============================================================================================================================================

    public void btnAutoDeleteItemsClicked(View currentV) {
        ArrayList keptEntries = new ArrayList();
        int tot = 0, keptCount = 0;
        // Walks the entries in order and stops at the first index with no "0_" state. Unchecked
        // entries are kept and checked ones are counted for deletion, so delItems = tot - keptCount.
        for (int i = 0; i < autoCompleteEntries.length; i++) {
            if (CheckStates.states.containsKey("0_" + i)) {
                tot++;
                if (CheckStates.states.get("0_" + i) == CheckStates.CheckState.UNCHECKED) {
                    keptEntries.add(autoCompleteEntries[i]);
                    keptCount++;
                }
            }
            else
                break;
        }

        int delItems = tot - keptCount;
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
                if (keptEntries.size() == 0) {
                    autoCompleteData = "";
                    autoCompleteEntries = null;
                }
                else {
                    autoCompleteData = TextUtils.join("``_", keptEntries);
                    autoCompleteEntries = autoCompleteData.split("``_");
                }
                putStringPref("AUTOCOMPLETE", autoCompleteData);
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
        showQuickListPopup(LoadMode.POPULATE);
        // listItems is the same object as selectedItems here, so clearing it empties the selection
        // too. showQuickListPopup must finish using the list before this line runs.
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
        List<ResolveInfo> scanHandlers = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        if (scanHandlers.size() > 0) {
            i.putExtra("SCAN_FORMATS", "UPC_A,UPC_E,EAN_8,EAN_13,RSS_14,QR_CODE");
            i.putExtra("SAVE_HISTORY", true);
            readDisplayMetrics();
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
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.zxing.client.android")));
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
        autoSaveEnabled = true;
        btnBarcodeClicked(currentV);
    }

    public void btnBarcodeQuickClicked(View currentV) {
        appendingToList = true;
        btnBarcodeClicked(currentV);
    }

    public void btnBogoClicked(View currentV) {
        EditText item_qty = findViewById(R.id.quantity);
        AutoCompleteTextView item_dis = findViewById(R.id.discount);
        String qty = item_qty.getText().toString();
        String offer = prefs.getString("BOGO_MODE", "QD");

        try {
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
        if (checkAll)
            checkState = CheckStates.CheckState.UNCHECKED;
        else
            checkState = CheckStates.CheckState.CHECKED;

        checkAll = !checkAll;
        loadSavedLists();
    }

    public void btnClearBudgetClicked(View currentV) {
        putStringPref("BUDGET", "0");
        showMessage("Budget cleared");
        drawBudgetPie();
        clearEditState();
    }

    public void btnClearClicked(View currentV) {
        listItems.clear();
        // No point in prompting user if list is already empty
        if (!items.isEmpty()) {
            if (anyFlagSet(true, "IS_CLEAR_PROMPT_ON")) {
                // The "Do not prompt" tick is reset first so an earlier value does not silently turn
                // the prompt off.
                skipClearPrompt = false;
                new AlertDialog.Builder(this).setTitle("Do you wish to clear the list?").setIcon(R.drawable.warning).setCancelable(true).setMultiChoiceItems(new CharSequence[]{" Do not prompt"}, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        skipClearPrompt = isChecked;
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (skipClearPrompt)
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
                selectedIndex = -1;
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
        if (currentView == null || val.equals("") || val.equals("#Enter one item per line\n#Name Value Quantity Discount Tax")) {
            quickListInput.setText("#Enter one item per line\n#Name Value Quantity Discount Tax\n\n");
            quickListInput.setSelection(60);
            quickListStartText = "#Enter one item per line\n#Name Value Quantity Discount Tax\n\n";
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
                    quickListStartText = "#Enter one item per line\n#Name Value Quantity Discount Tax\n\n";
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
                String name = items.get(selectedIndex).getName() + " " + items.get(selectedIndex).getPrice();
                items.remove(selectedIndex);
                showMessage("Deleted " + name);
            }
            catch (Exception ex) {
                showMessage("Unable to delete");
            }

            setTotalDisplay("0");
            clearEditState();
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
            setTotalDisplay("0.");
        }
        else if (currTotal.indexOf(".") > -1) {
            // Don't allow another
        }
        else if (currTotal.length() < 12)
            setTotalDisplay(currTotal + ".");
    }

    public void btnExpandAllClicked(View currentV) {
        // The same toggle pattern as Check All, applied to expansion through expandState.
        if (expandAll)
            expandState = CheckStates.CheckState.UNCHECKED;
        else
            expandState = CheckStates.CheckState.CHECKED;

        expandAll = !expandAll;
        loadSavedLists();
    }

    public void btnFullScrClicked(View currentV) {
        boolean fullscr = prefs.getBoolean("IS_FULLSCR", false);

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
        ArrayList selectedItems = getCheckedItems(true);
        if (selectedItems.size() == 0) {
            showMessage("Select the items to copy/move to a new list");
            return;
        }

        // ArrayList.clone makes a shallow copy. The list object is new, but the ShopItem objects
        // are shared.
        listItems = (ArrayList) selectedItems.clone();
        showSaveListPopup();
    }

    public void btnLoadQuickListClicked(View currentV) {
        ArrayList selectedItems = getCheckedItems(false);
        if (selectedItems.size() == 0) {
            showMessage("Select the items to show as Quick List");
            return;
        }

        fromShoppingList = true;
        listItems = selectedItems;
        showQuickListPopup(LoadMode.POPULATE);
        listItems.clear();
    }

    public void btnLoadReportClicked(View currentV) {
        ArrayList selectedItems = getCheckedItems(true);
        if (selectedItems.size() == 0) {
            showMessage("Select the items to show as Shopping Bill/Receipt");
            return;
        }

        listItems = selectedItems;
        savedListReportOpen = true;
        showReportScreen();

        // Revert values, if a list was loaded
        if (!currentSettings.equals("")) {
            loadSettings(currentSettings);
            currentSettings = "";
        }
    }

    public void btnLoadShoppingListClicked(View currentView) {
        final ArrayList selectedItems = getCheckedItems(true);
        if (selectedItems.size() == 0) {
            showMessage("Select the items to add to the Shopping List");
            return;
        }

        // Prompt only if: Settings available and different from current
        if (!currentSettings.equals("") && !loadedListSettings.equals(currentSettings)) {
            new AlertDialog.Builder(this).setTitle("Single List Confirmation").setIcon(R.drawable.warning).setMessage("The following settings of the stored list is different from current values:\n\n" + describeChanges(loadedListSettings, currentSettings)).setCancelable(false).setPositiveButton("Load values & settings", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    items.addAll(selectedItems);
                    currentSettings = "";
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
        if (selectedIndex == -1) {
            btnSaveClicked(null);
            showItemPopup();
            return;
        }
        else
            lastUsedIndex = findItemIndex(selectedIndex);

        if (lastUsedIndex > savedItems.size() - 2) {
            showMessage("No next items");
            return;
        }

        // Save it ONLY if Form has been modified
        if (itemBaselineSnapshot != null && itemEditSnapshot != null)
            if (!itemBaselineSnapshot.matchesSnapshot(itemEditSnapshot))
                btnSaveClicked(null);

        // Move to the next item
        lastUsedIndex++;
        ((TextView) findViewById(R.id.txtIndex)).setText(String.valueOf(lastUsedIndex + 1));
        selectedIndex = savedItems.get(lastUsedIndex).getIndex();
        setTotalDisplay(items.get(selectedIndex).getPrice());
        displayedIndices.clear();
        displayedIndices.add(selectedIndex);
        editMode = EditMode.EDIT;
        showItemPopup();
    }

    public void btnNumberClicked(View currentV) {
        String currTotal = getTotalText();

        if (displayIsZero) {
            displayIsZero = false;
            setTotalDisplay((String) currentV.getTag());
        }
        else if (currTotal.length() < 12) {
            // Append the digit
            setTotalDisplay(currTotal + Integer.parseInt((String) currentV.getTag()));
        }
    }
	boolean helpJustClosed;
	boolean voiceInputActive;
	
	String currency2;
	

	public void btnPieClicked(View v) {
		putBooleanPref("SHOW_HELP_BUDGET", false);

		int base1 = Math.min(screenWidth, screenHeight) / 8;

		setTextSizeById(R.id.label_budget_message , base1 * 2 / 5);
		setViewSizeById(R.id.imgBudget , base1 * 3 / 2, base1 * 3 / 2, 0);
		setViewSizeById(R.id.txtBudget , base1 * 3, base1, base1 / 2);
		setViewSizeById(R.id.label_budget , base1 * 2 * 3/4, base1 * 3 / 4, base1 / 2);

		applyLayoutToViews(new int[] { R.id.btnClearBudget, R.id.btnSetBudget }, base1, base1, 0);
		
		ImageView imgBudget = findViewById(R.id.imgBudget);
		imgBudget.setImageDrawable(((ImageView) findViewById(R.id.btnPie)).getDrawable());
		
		EditText txtBudget = findViewById(R.id.txtBudget);
		txtBudget.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI + EditorInfo.IME_ACTION_GO);
		txtBudget.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_GO:
					btnSetBudgetClicked(null);
				default:
				}
				return false;
			}
		});
		
		TextView label = findViewById(R.id.label_budget_message);

		budgetText = BaseAdActivity.prefs.getString("BUDGET", "0");
		budgetValue = parseDecimalWithDefault(budgetText, "0");
		String messageText = "";
		if (isZero(budgetValue)) {
			messageText = "Budget not set.";
		} else {
			listItems = (ArrayList) items.clone();
			BigDecimal grandTotal = computeGrandTotal();
			// Rounds half down at displayDecimals. With 2 places, a budget of 100 against a total
			// of 33.335 leaves 66.665, shown as 66.66.
			BigDecimal amountLeft = budgetValue.subtract(grandTotal).setScale(displayDecimals, RoundingMode.HALF_DOWN);
			
			messageText = "Current Budget: <font color=\'#ffff00\'>" + getCurrencySymbol() + budgetValue + "</font>";

			switch (budgetValue.compareTo(grandTotal)) {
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
		txtBudget.setText(budgetValue.toString());

		clearEditState();

		findViewById(R.id.popup).setBackgroundColor(0x99000000);
		showViews(R.id.popup , R.id.dialogBudget);
		budgetEditing = true;
		
		findViewById(R.id.dialogBudget).setOnTouchListener(new View.OnTouchListener() {


			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		findViewById(R.id.popup).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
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

		if (totalText.endsWith(".")) {
			totalText = totalText.substring(0, totalText.length() - 1);
			setTotalDisplay(totalText);
		}

		BigDecimal totalValue = parseDecimalWithDefault(totalText, "0");
		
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
		displayedIndices.add(items.size() - 1);

		refreshList();
		displayIsZero = true;
	}

	public void btnPreviousItemClicked(View v) {
		if (selectedIndex == -1) {
			editMode = EditMode.EDIT;
			btnSaveClicked(null);
			showItemPopup();
			return ;
		}
		lastUsedIndex = findItemIndex(selectedIndex);
		
		if (lastUsedIndex < 1) {
			showMessage("No previous items");
			return ;
		}
		
		if (itemBaselineSnapshot != null && itemEditSnapshot != null && !itemBaselineSnapshot.matchesSnapshot(itemEditSnapshot)) {
			btnSaveClicked(null);
		}
		
		lastUsedIndex--;
		
		((TextView) findViewById(R.id.txtIndex)).setText(String.valueOf(lastUsedIndex + 1));
		
		selectedIndex = savedItems.get(lastUsedIndex).getIndex();
		setTotalDisplay(items.get(selectedIndex).getPrice());
		
		displayedIndices.clear();
		displayedIndices.add(selectedIndex);
		
		editMode = EditMode.EDIT;
		
		showItemPopup();
		
	}
	
	public void btnQuantityPlusClicked(View v) {
		try {
			EditText quantityInput = findViewById(R.id.quantity);
			String quantityText = quantityInput.getText().toString().trim();
			BigDecimal quantityAmount = parseDecimalWithDefault(quantityText, "1");

			quantityAmount = quantityAmount.add(BigDecimal.ONE);

			quantityInput.setText(quantityAmount.stripTrailingZeros().toPlainString());
		} catch (Exception x) {
		}

	}
	
	public void btnRenameItemClicked(View v) {
		EditText renameInput = findViewById(R.id.rename_item_title);
		itemName = renameInput.getText().toString().trim();
		String previousName = renameInput.getTag().toString();
		if (itemName.equals("")) {
			itemName = previousName;
		} else if (!itemName.equals(previousName)) {
			SharedPreferences.Editor editor = barcodePrefs.edit();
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
			showQuickListPopup(LoadMode.RELOAD);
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
								((EditText) findViewById(R.id.item_name)).setText(itemName);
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
			autoSaveEnabled = false;
		} else {
			editMode = EditMode.ADD_ONCE;
			startNewItem();
			((EditText) findViewById(R.id.item_name)).setText(itemName);
		}
	}

	public void btnSaveClicked(View v) {
		EditText nameInput = findViewById(R.id.item_name);
		EditText valueInput = findViewById(R.id.item_value);
		EditText discountInput = findViewById(R.id.discount);
		EditText taxInput = findViewById(R.id.itemtax);
		EditText quantityInput = findViewById(R.id.quantity);
		String itemTitle = nameInput.getText().toString();
		String itemValue = valueInput.getText().toString();
		String itemQuantity = quantityInput.getText().toString();
		String itemDiscount = discountInput.getText().toString();
		String itemTax = taxInput.getText().toString();

		String location = "N";
		try {
			location = nameInput.getTag().toString();
		} catch (Exception e) {
		}
		
		
		if (selectedIndex == -1 || items == null || items.isEmpty() || selectedIndex >= items.size()) {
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
			ShopItem currentItem = items.get(selectedIndex);
			String previousDiscount = currentItem.getDiscount();
			if (!itemDiscount.equals("") && !itemDiscount.equals(previousDiscount)) {
				addUniqueValue("DISCOUNTS_LIST", itemDiscount, discountsList, 20);
			}
			String previousTax = currentItem.getTax();
			if (!itemTax.equals("") && !itemTax.equals(previousTax)) {
				addUniqueValue("TAXES_LIST", itemTax, taxesList, 20);
			}
			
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
		EditText titleInput = findViewById(R.id.save_title);

		String titleText = titleInput.getText().toString();
		String titleTag = titleInput.getTag().toString();
		
		String saveTitle = titleText.equals("") ? titleTag : titleText;
		
		String settings = serializeState();

		String id = System.currentTimeMillis()+"";
		
		boolean onlyCheckedItems = ((CheckBox) findViewById(R.id.chkSaveItemsOnly)).isChecked();
		String itemDetail = serializeItems(listItems, onlyCheckedItems, !onlyCheckedItems);
		
		PackedRecord row = new PackedRecord(id, titleTag, saveTitle, settings, itemDetail);

		String fileName = BaseAdActivity.prefs.getString("LIST_DB_FILE", "");
		if (fileName.equals("")) {
			fileName = "LIST"+id+".txt";
			putStringPref("LIST_DB_FILE", fileName);
		}
		
		// Each save appends one line to the same file.
		try (FileOutputStream fos = appContext.openFileOutput(fileName,Context.MODE_APPEND)) {
			
			fos.write((row.line + "\n").getBytes());
			
			showMessage("List saved with " + listItems.size() + " items.");
		} catch (Exception e) {
			showMessage("Unable to save list.");
		}
		
		if (!currentSettings.equals("")) {
			//	Restore the pending settings, then clear them
			loadSettings(currentSettings);
			currentSettings = "";					
		}
		
		if (savedListsOpen) {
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
			// Text unchanged since the quick list opened means nothing to import.
			if (quickListStartText.equals(quickListInput.getText().toString())) {
				showMessage("Nothing to save");
				clearEditState();				
			} else {
				importItems(false);
			}
		}
		
	}

	public void btnSaveRateClicked(View v) {
		BigDecimal oldMultiplier = multiplier;
		EditText multiplierInput = findViewById(R.id.multiplier);
		String multiplierText = multiplierInput.getText().toString();
		if (multiplierText.equals(""))
			multiplierText = "1";

		BigDecimal newMultiplier = parseDecimalWithDefault(multiplierText, "1");

		if (isZero(newMultiplier) || isOne(newMultiplier))
			multiplier = BigDecimal.ONE;
		else
			multiplier = newMultiplier;

		
		EditText taxInput = findViewById(R.id.tax);
		String taxText = taxInput.getText().toString();
		if (taxText.equals(""))
			taxText = "0";
		
		taxRate = parseDecimalWithDefault(taxText, "0");
	
		EditText discountInput = findViewById(R.id.odiscount);
		String discountText = discountInput.getText().toString();
		if (discountText.equals(""))
			discountText = "0";
		
		discountRate = parseDecimalWithDefault(discountText, "0");

		int oldLocalIndex = localCurrencyIndex;
		int oldHomeIndex = homeCurrencyIndex;
		
		localCurrencyIndex =  ((Spinner)findViewById(R.id.local_currency)).getSelectedItemPosition();
		homeCurrencyIndex = ((Spinner)findViewById(R.id.home_currency)).getSelectedItemPosition();
		String message = "Changes Saved.";
		if ((!amountEquals(multiplier, oldMultiplier)) && ((localCurrencyIndex == 0 && homeCurrencyIndex != 0) || (localCurrencyIndex != 0 && homeCurrencyIndex == 0))){
			multiplier = BigDecimal.ONE;
			message = "Changes Saved." + "\n" + "Single currency. Exch Rate reset to 1.";
		}

		// Picking a first currency while the currency display mode is none switches it to symbol.
		if (currencyDisplayMode == currencyModeNone && ((oldLocalIndex == 0 && localCurrencyIndex > 0) || (oldHomeIndex == 0 && homeCurrencyIndex > 0))){
			putStringPref("CURRENCY_MODE", "symbol");
			currencyDisplayMode = currencyModeSymbol;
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
			historyIndex -= 1;

			if (historyIndex > -1) {
				items.clear();
				items.addAll(undoHistory.get(historyIndex));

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
			// An exception stops restoring the remaining labels and selections. A savedSpinnerPositions entry
			// of -1 means no saved selection.
			for (i = 0; i < scalableTextIds.length; i++) {
				((TextView) findViewById(scalableTextIds[i])).setText(savedTextValues[i]);
			}
			for (i = 0; i < currencySpinnerIds.length; i++) {
				if (savedSpinnerPositions[i] != -1)
					((Spinner) findViewById(currencySpinnerIds[i])).setSelection(savedSpinnerPositions[i]);
			}
		} catch (Exception x) {
			//	Nothing to do
		}
	}

	//	Builds a summary of the lists and items selected for deletion
	String getDeletionSummary() {
		String fileName = BaseAdActivity.prefs.getString("LIST_DB_FILE", "");
		if (fileName.equals("")) {
			return "";
		}
		String messageText = "";
		String lineData = null;
		try (InputStream file = openFileInput(fileName)) {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(file, StandardCharsets.UTF_8));

			int position = 0;
			// These counters are reset here, updated by getUncheckedListText for each line, and read
			// afterwards.
			childrenIncluded = 0;
			childrenVisited = 0;
			groupsIncluded = 0;
			groupsVisited = 0;
			while ((lineData = bufferedReader.readLine()) != null) {
				if (lineData.equals(""))
					continue;
				getUncheckedListText(lineData, position);
				position++;
			}
			// For example, groupsVisited 5 and groupsIncluded 3 give 2 lists.
			int listCount = groupsVisited - groupsIncluded;
			int itemCount = childrenVisited - childrenIncluded;
			if (listCount <= 0 || itemCount <= 0) {
				if (listCount > 0) {
					messageText = " " + listCount + " lists for deletion.";
				} else if (itemCount > 0) {
					messageText = " " + itemCount + " items for deletion.";
				}
			} else {
				messageText = "You have selected " + listCount + " lists and " + itemCount + " items for deletion.";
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

		int localIndex = ((Spinner)findViewById(R.id.local_currency)).getSelectedItemPosition();
		int homeIndex = ((Spinner)findViewById(R.id.home_currency)).getSelectedItemPosition();
		
		if (localIndex == 0 || homeIndex == 0) {
			showMessage("Please select Local & Home currency first");			
			return;
		}
		
		String[] cList = getResources().getStringArray(R.array.currency_list);
		// The first three characters of each entry are used as the currency code. The rate shown
		// converts from the home to the local currency.
		final String localCode = cList[localIndex].substring(0, 3);
		final String homeCode = cList[homeIndex].substring(0, 3);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle("View latest Exchange Rate");
		builder.setMessage("Do you wish to view latest exchange rate from www.xe.com?\n\nThis action requires an active Internet connection.");

		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent getUpdate = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.xe.com/ucc/convert.cgi?template=mobile&Amount=1&From=" + homeCode + "&To=" + localCode));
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
	private static String lastValue = "0";
	private int childrenVisited;
	private int childrenIncluded;
	int groupsVisited;
	int groupsIncluded;
	Map autoListChildren;
	int autoCompleteMargin;
	int autoCompleteLimit;

	public void imgBackClicked(View v){
		onBackPressed();
	}
	
	void setItemChecked(int index, String newName, boolean save){
		ShopItem listItem;

		listItem = new ShopItem(items.get(index));
		listItem.setChecked(newName);
		items.set(index,listItem);
		
		if (save)
			saveList("LISTVALUES", items);
	}
	
	void addUniqueValue(String theKey, String newValue, String theValues, int maxItems){
		
		String[] previousValues;
	    StringBuffer buffer;
	    
		theValues=theValues.trim();
		newValue=newValue.trim();
		
		if (newValue.equals("")) return; // ignore blank values
		
		if (theValues.equals("")) {
			putStringPref(theKey, newValue);
		} else{
			if (("," + theValues + ",").contains("," + newValue + ",")) return; // entry present, so exit
			previousValues=theValues.split(",");
			
			buffer=new StringBuffer(newValue);
			for (int i=0;i<previousValues.length && i<(maxItems-1); i++) 
				buffer.append("," + previousValues[i]);
			putStringPref(theKey,buffer.toString());
		}
	}

    void captureFormFields(){
		try{
			int index=0; while(index< scalableTextIds.length){
				savedTextValues[index] = ((TextView)findViewById(scalableTextIds[index])).getText().toString();
				index++;
			}
			index=0; while(index<currencySpinnerIds.length){
				savedSpinnerPositions[index] = ((Spinner)findViewById(currencySpinnerIds[index])).getSelectedItemPosition();
				index++;
			}
		} catch (Exception e){
		}	
		destroyBannerAd();
	}

	// Returns the list text holding only the unchecked items of the given group, or null if none are left.
	String getUncheckedListText(String listText, int group){
		groupsVisited++;
		if (CheckStates.states.get("" + group) == CheckStates.CheckState.CHECKED) return null;
		groupsIncluded++;
		
		PackedRecord savedList = new PackedRecord(listText);
		String[] children = savedList.extras.split("<~>");
		StringBuilder builder = new StringBuilder();
		for (int i=0; i<children.length; i++){
			childrenVisited++;
			CheckStates.CheckState state = (CheckStates.CheckState) CheckStates.states.get(group + "_" + i);
			if (state == CheckStates.CheckState.UNCHECKED || state == CheckStates.CheckState.XUNCHECKED){
				if (!builder.toString().equals("")) builder.append("<~>");
				builder.append(children[i]);
				childrenIncluded++;
			}
		}
		if (builder.toString().equals("")) return null;
		
		savedList.extras = builder.toString();
		String result = savedList.toLine();
		if (result != null && !result.equals("")) return result;
		return null;
	}
	
	BigDecimal parseDecimalWithDefault(String value, String fallback){
		BigDecimal decimal;
		try{
			decimal = new BigDecimal(value);
		} catch (Exception e){
			decimal = new BigDecimal(fallback);
		}
		return decimal;
	}
	
	// Collects the checked saved items. When exactly one whole list is checked, its settings are loaded too.
	ArrayList getCheckedItems(boolean loadListSettings){
		ArrayList list = new ArrayList();
		boolean hasMixedGroup = false;
		int checkedGroups = 0;
		int firstCheckedGroup = -1;
		
		for (Map.Entry entry : (Set<Map.Entry>) CheckStates.states.entrySet()){
			String key = (String) entry.getKey();
			CheckStates.CheckState value = (CheckStates.CheckState) entry.getValue();
			if (value != CheckStates.CheckState.CHECKED && value != CheckStates.CheckState.XCHECKED){
				if (!key.contains("_") && value == CheckStates.CheckState.MIXED) hasMixedGroup = true;
				continue;
			}
			if (key.contains("_")){
				// child key in the form group_child
				String[] parts = key.split("_");
				int group = Integer.parseInt(parts[0]);
				int child = Integer.parseInt(parts[1]);
				String itemText = categoryItems.get(categoryNames.get(group)).get(child);
				list.add(new ShopItem(itemText));
				continue;
			}
			if (firstCheckedGroup == -1) firstCheckedGroup = Integer.parseInt(key);
			checkedGroups++;
		}
		
		if (!hasMixedGroup && checkedGroups == 1 && loadListSettings){
			currentSettings = serializeState();
			loadSettings(loadedListSettings = ((String) categoryNames.get(firstCheckedGroup)).split("``_")[3]);
		} else{
			currentSettings = "";
			loadedListSettings = "";
		}
		return list;
	}

	String buildSideBySideHtml(String[] entries, String[] amounts){
		int maxEntries, entryLength, amountsLength, i;  
		boolean newTotalEntries=false;
		String fillCharacter;
		String amount, entry;
		String result="";
		
		if (entries==null || amounts==null) return result;
		
		entryLength=entries.length;
		amountsLength=amounts.length;
		maxEntries = entryLength>amountsLength ? entryLength : amountsLength;
		
		for(i=0;i<maxEntries;i++){
			entry=safeElementAt(entries,i);
			amount=safeElementAt(amounts,i);
			
			if (entry.startsWith("<b>TOTAL") || entry.startsWith("<b>Sub Total"))
				newTotalEntries=true;
			
			// dots on the first line and on the total lines up to the Grand TOTAL line
			fillCharacter = i==0 || newTotalEntries ? "." : "&nbsp;";
			if (entry.startsWith("<b>Grand TOTAL")) newTotalEntries=false;
			
			// When isRtl, the two columns swap order and each is wrapped in U+202D
			// (left-to-right override) and U+202C (pop directional formatting), so the row keeps a
			// left-to-right layout.
			if (isRtl){
				result += "\u202d" + padText(amount, amountColumnWidth, fillCharacter) + "\u202c" +
						"\u202d" + padToWidth(entry, labelColumnWidth, fillCharacter) + "\u202c<br/>";
			} else{
				result += padText(entry, labelColumnWidth, fillCharacter) +
						padToWidth(amount, amountColumnWidth, fillCharacter) + "<br/>";
			}
		}
		return result;
	}

	
	void importItems(boolean addToList){
		String[] entries;
		Suggestion suggestion;
		ShopItem item;
		
		listItems.clear();
		int itemCount=0;
		if (!addToList) items.clear();
		
		entries = quickListInput.getText().toString().split("\\n");
		
		displayedIndices.clear();
		boolean autoValue, autoTax;

		for (int index=0; index<entries.length; index++){
			item=parseItemLine(entries[index]);
			
			if (item != null){

				autoValue = autoValueEnabled && (isZero(parseAmount(item.getPrice())));
				autoTax = autoTaxEnabled && (isZero(parseAmount(item.getTax())));
				suggestion = !(autoValue || autoTax) ? null : findSuggestion(item.getName());
				if (suggestion != null){
					// The middle field of an autocomplete entry holds the stored price.
					if (autoValue) item.setPrice(suggestion.price);
					if (autoTax) item.setTax(suggestion.tax);
				}
				items.add(item);
				itemCount++;
				displayedIndices.add(items.size()-1);
				if (!item.getName().equals(""))
					rememberAutoComplete(item.getName(),item.getPrice(), item.getTax());
			}
		}
		
		if (addToList)
			showMessage(itemCount + " items added to list");
		else
			showMessage("List replaced with " + itemCount + " items");
		
		clearEditState();
		btnClearQuickClicked(null);
		refreshList();
	}
	
	void saveList(String listName, ArrayList theList){
		SharedPreferences.Editor editor;
		editor = prefs.edit();
		
		if (theList.size()>0){
			editor.putString(listName, serializeList(theList));
		}
		else editor.remove(listName);
		editor.apply();
	}

	@Override
	public void onValueEntered(int callBackId, BigDecimal value){
		if (callBackId == 0 && isZero(value) == false){
			items.add(new ShopItem("", value.toString(),"1", "0", "0", ""));
			
			refreshList();
			showMessage("Item with price " + value.toPlainString() + " added.");
		}
	}

	String serializeList(ArrayList theList){return serializeItems(theList, false,true);}
	
	// Stores a name with its price and tax in the autocomplete data, replacing an earlier entry of the same name.
	void rememberAutoComplete(String name, String price, String tax){
		if (name.length() < 2) return;
		// the name needs at least one letter
		if (name.length() - name.replaceAll("[\\p{L}\\p{M}]", "").length() < 1) return;
		
		int start;
		if (autoCompleteEntries != null && autoCompleteEntries.length > autoCompleteLimit)
			start = autoCompleteLimit - autoCompleteMargin;
		else
			start = 0;
		
		StringBuilder builder = new StringBuilder();
		if (autoCompleteEntries != null){
			String previousEntry = "";
			for (int i=start; i<autoCompleteEntries.length; i++){
				if (autoCompleteEntries[i].split(";`_")[0].equalsIgnoreCase(name))
					previousEntry = autoCompleteEntries[i];
				else
					builder.append((builder.length() == 0 ? "" : "``_") + autoCompleteEntries[i]);
			}
			if (!previousEntry.equals("")){
				// a zero price keeps the price stored before
				String[] parts = previousEntry.split(";`_");
				String previousPrice = parts.length > 1 ? parts[1] : "0";
				builder.append((builder.length() == 0 ? "" : "``_") + name + ";`_" + (isZero(parseAmount(price)) ? previousPrice : price) + ";`_" + tax);
			} else{
				builder.append((builder.length() == 0 ? "" : "``_") + name + ";`_" + price + ";`_" + tax);
			}
		} else{
			builder.append(name + ";`_" + price + ";`_" + tax);
		}
		
		autoCompleteData = builder.toString();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AUTOCOMPLETE", autoCompleteData);
		editor.apply();
		loadSuggestions(autoCompleteData);
	}
	
	// Joins the items with "<~>", leaving out the total rows.
	String serializeItems(ArrayList list, boolean namesOnly, boolean forStorage){
		if (list.size() > 0){
			Iterator iterator = list.iterator();
			StringBuilder builder = new StringBuilder();
			while (iterator.hasNext()){
				ShopItem item = (ShopItem) iterator.next();
				String title = item.getRawName();
				if (!title.startsWith("`__TOTAL")){
					String separator = "<~>";
					if (namesOnly){
						ShopItem nameOnly = new ShopItem(title, "", "", "", "");
						StringBuilder entry = new StringBuilder();
						if (builder.length() == 0) separator = "";
						builder.append(entry.append(separator).append(nameOnly.toString()).toString());
						continue;
					}
					StringBuilder entry = new StringBuilder();
					if (builder.length() == 0) separator = "";
					builder.append(entry.append(separator).append(forStorage ? item.serialize() : item.toString()).toString());
				}
			}
			return builder.toString();
		}
		return "";
	}
	
	void saveCurrencyPrefs(){
		SharedPreferences.Editor editor;
		editor=prefs.edit();
		
		String[] currencyNames = getResources().getStringArray(R.array.currency_list);
		if (localCurrencyIndex==0) editor.putString("LOCAL_CURRENCY", "");
        else editor.putString("LOCAL_CURRENCY", currencyNames[localCurrencyIndex].substring(0, 3));
        if (homeCurrencyIndex==0) editor.putString("HOME_CURRENCY", "");
        else editor.putString("HOME_CURRENCY", currencyNames[homeCurrencyIndex].substring(0, 3));
        editor.apply();
        
	}
	
	ShopItem newItem(String itemString){
		return new ShopItem(itemString);
	}

	public void menuClicked(View v){
		setupMenuGrid();
	}
	
	String applyCapitalization(String toCapitalize){
		if (toCapitalize.length()==0) return toCapitalize;
		if (capitalizationMode==InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) return toCapitalize.toUpperCase();

		char[] chars=toCapitalize.toCharArray();
		int i;
		
		if (capitalizationMode==InputType.TYPE_TEXT_FLAG_CAP_WORDS){
			for(i=0;i<chars.length;i++){
				if (i==0 || chars[i-1]==' ')
					chars[i]=Character.toUpperCase(chars[i]);
				else
					chars[i]=Character.toLowerCase(chars[i]);
			}
			return new String(chars);
		}
		else if (capitalizationMode==InputType.TYPE_TEXT_FLAG_CAP_SENTENCES){
			chars[0]=Character.toUpperCase(chars[0]);
			for(i=1;i<chars.length;i++) chars[i]=Character.toLowerCase(chars[i]);
			return new String(chars);
		}
		else
			return toCapitalize;
				
	}
	
	void loadSettings(String settings){
		
		String[] values = settings.split(";", -1);
		
		if (!values[0].equals(""))
			localCurrencyIndex=Integer.parseInt(values[0]);
		if (!values[1].equals(""))
			homeCurrencyIndex=Integer.parseInt(values[1]);
		if (!values[2].equals(""))
			multiplier=parseDecimal(values[2]);
		if (!values[3].equals(""))
			taxRate=parseAmount(values[3]);
		if (!values[4].equals(""))
			discountRate=parseAmount(values[4]);
		saveCurrencyPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("MULTIPLIER", multiplier.toString());
		editor.putString("TAX", taxRate.toString());
		editor.putString("DISCOUNT", discountRate.toString());
		editor.apply();
		
		syncCurrencyNames();
		updateList(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String[] entries, words;
		int wordIndex, spokenItemCount, removedItemCount;
		ArrayList<String> result, spokenItems;
		String itemsText, barCode, nextWord, spokenWord;
		StringBuffer mergedItems;
		boolean autoValue, autoTax;
		Suggestion suggestion;
		ShopItem item;
		
		switch(requestCode){
			
			case 100: // settings
				boolean restart;
				restart=prefs.getBoolean("RESTART",false);
				if (restart){
					putBooleanPref("RESTART",restart=false);
					showMessage("Data restored successfully!");
					items=loadItemList("LISTVALUES");
					recreate();
				}
				else
					restoreFormState();
				
				break;

			case RECORD_CODE: // speech input
				try{
					if (resultCode == RESULT_OK ) {
						result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
						spokenItems=new ArrayList();
						if (result.size()>0){
							words=result.get(0).split("\\s+");
							
							// a spoken "undo" reverts the last change
							if (words.length==1 && words[0].equals("undo")){
								if (quickListUndoText.equals(""))
									showMessage("Nothing to UNDO");
								else{
									quickListInput.setText(quickListUndoText);
									quickListUndoText="";
									showMessage("UNDO Success. Last changes reverted.");
								}
								return;
							}
							
							// "remove" or "delete" followed by words drops the lines starting with any of these words
							if (words.length>1 && (words[0].equals("remove") || words[0].equals("delete"))){
								
								entries = quickListInput.getText().toString().split("\\n");
								StringBuilder resultText = new StringBuilder();
								removedItemCount=0;
								
								for(int i=0; i<entries.length; i++){
									entries[i] = entries[i].trim();
									if (entries[i].equals("") || entries[i].startsWith("#")){
										resultText.append(entries[i]).append("\n");
										continue;
									}
									
									boolean matched=false;
									String paddedEntry = entries[i] + " ";
									for (int j=1;j<words.length; j++){
										if (paddedEntry.startsWith(words[j] + " ")){
											removedItemCount ++;
											matched=true;
											break;
										}
									}
									if (matched) continue;
									resultText.append(entries[i]).append("\n");
								}
								quickListUndoText=quickListInput.getText().toString();
								quickListInput.setText(resultText.toString());
								
								if (removedItemCount==0)
									showMessage("No items removed");
								else
									showMessage(removedItemCount + " items removed");
								
								return;
							}

							// Smart handling of numeric word combinations
							entries=words; words=null;
							for (wordIndex=0; wordIndex<entries.length; wordIndex++){
								spokenWord=entries[wordIndex];
								if (isNumeric(spokenWord)){
									if (spokenWord.endsWith(".") && wordIndex<entries.length-1){
										nextWord=entries[wordIndex+1];
										if (isNumeric(nextWord)){
											spokenWord+=nextWord;
											wordIndex++;
										}
									}
									else if (wordIndex < entries.length - 1 && entries[wordIndex+1].startsWith(".") && isNumeric(entries[wordIndex+1])){
										spokenWord+=entries[wordIndex+1];
										wordIndex++;
									}
								}
								// single spoken letters are joined into one word
								if (spokenWord.length()==1 && !isNumeric(spokenWord)){
									for(spokenItemCount=wordIndex+1; spokenItemCount<entries.length; spokenItemCount++){
										nextWord=entries[spokenItemCount];
										if (nextWord.length()==1 && !isNumeric(nextWord)){
											spokenWord+=nextWord;
											wordIndex++;
										}
										else
											break;
									}
								}
								
								if (!spokenWord.equals("")){
									spokenItemCount=spokenItems.size();
									if (isNumeric(spokenWord) && spokenItemCount>0){
										spokenItemCount--;
										words=spokenItems.get(spokenItemCount).split("\\s+");
										if (words.length>0 && !isNumeric(words[0])) // attach the number to the preceding name
											spokenItems.set(spokenItemCount, spokenItems.get(spokenItemCount)+" "+spokenWord);
										else
											spokenItems.add(spokenWord);
									}
									else
										spokenItems.add(spokenWord);
								}
							}
							
							// Processing of each recognised item
							if (spokenItems.size()>0){
								itemsText=quickListInput.getText().toString();
								if (!itemsText.endsWith("\n")) itemsText+="\n";
								
								mergedItems = new StringBuffer();
								for(wordIndex=0; wordIndex<spokenItems.size(); wordIndex++){
									item=parseItemLine(spokenItems.get(wordIndex));
									if (item == null) continue;
									
									if (!autoValueEnabled && !autoTaxEnabled){
										mergedItems.append(item.getSummary()).append("\n");
										continue;
									}
									
									autoValue = autoValueEnabled && (isZero(parseAmount(item.getPrice())));
									autoTax = autoTaxEnabled && (isZero(parseAmount(item.getTax())));
									
									suggestion = findSuggestion(item.getName());
									if (suggestion==null){
										mergedItems.append(item.getSummary()).append("\n");
										continue;
									}
									
									// change only blank or zero values and if autoValue or autoTax turned on
									if (autoValue) 
										item.setPrice(suggestion.price);
									if (autoTax) 
										item.setTax(suggestion.tax);
									
									mergedItems.append(item.getSummary()).append("\n");
								}
								
								String newText = itemsText + mergedItems;
								quickListInput.setText(newText);
								quickListInput.setSelection(newText.length());
							}
						} else
							showMessage("No speech recognised");
					}
				} catch (Exception e){
						showMessage("Unable to process speech input");
				}
				break;
				
			case 0: // barcode scan
				if (resultCode == RESULT_OK ) {
					barCode = data.getStringExtra("SCAN_RESULT");
					if (barCode != null && !barCode.equals("")){
						restoreFormState();
						currentInput="BC:" +barCode;
						showRenameItemPopup();
					}else
						showMessage("Barcode scan unsuccessful.");
				} 
				
				break;

		}
	}
	static final String[] MENU_ITEMS = { "Add Item", "Quick List", "Save List", "Load List", "Delete Items", "Check All",
			"View Invoice", "Statistics", "Font Size", "Sort List", "Export", "Price Compare", "Calculator", "Tax Tool",
			"Auto Complete", "Overall", "Settings", "Help", "Get Pro" };
	String[] currencyValues;
	int tabletLayout;
	
	enum AnchorPosition {
		BELOW_LEFT, BELOW_RIGHT, ABOVE_LEFT, ABOVE_RIGHT
	}
	
	void confirmBudgetSave() {
		if (!this.budgetEditing) {
			return;
		}
		
		String v = ((TextView) this.findViewById(R.id.txtBudget)).getText().toString();
		if (this.budgetText.equals(v)) {
			clearEditState();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.appContext);
			builder.setTitle("Save Changes?");
			builder.setMessage("Do you wish to save the changes you made?");
			builder.setCancelable(true);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					btnSetBudgetClicked(null);
				}
			});
			builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					clearEditState();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});
			builder.show();
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (anyFlagSet(true, this.helpPrefKeys)) {
			this.bannerEnabled = false;
			this.helpShowing = true;
			this.helpStarted = true;
			final Handler handler = new Handler();
			// show the help bubbles once the window is laid out
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try{
					if (anyFlagSet(true, new String[] { "SHOW_HELP_MENU" })) {
						positionPopup(R.id.bubbleMenu, R.id.imgMenu, AnchorPosition.BELOW_LEFT);
					}
					if (anyFlagSet(true, new String[] { "IS_QUICKLAUNCH_ON" })
							&& anyFlagSet(true, new String[] { "SHOW_HELP_ADD" })) {
						if (prefs.getString("QUICK_LAUNCH",
								"ACT_ADD_ITEM;ACT_MENU_LIST;ACT_MENU_VIEW;ACT_MENU_EXPORT;ACT_MENU_TOOLS;ACT_OVERALL;ACT_SETTINGS;ACT_HELP").startsWith("ACT_ADD_ITEM")) {
							positionPopup(R.id.bubbleAddItem, R.id.act_add_item, AnchorPosition.ABOVE_LEFT);
						}
					}
					if (anyFlagSet(true, new String[] { "SHOW_HELP_EQUAL" })) {
						positionPopup(R.id.bubbleEqual, R.id.btn_11, AnchorPosition.ABOVE_RIGHT);
					}
					if (anyFlagSet(true, new String[] { "SHOW_HELP_BUDGET" })) {
						positionPopup(R.id.bubbleBudget, R.id.btnPie, AnchorPosition.BELOW_RIGHT);
					}
					handler.removeCallbacksAndMessages(null);
					bannerEnabled = true;
					loadBannerAd();	
				}catch(Exception ie){closeMenu(null);}
				}
			}, 500);
		}
	}
	
	void hideKeyboard(View v) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	String padCenter(String s, int size, String leftPad, String rightPad) {
		int sz = s.length();
		if (sz >= size) {
			return s;
		}
		int p = size - sz;
		// Odd padding puts the extra character on the right. For example, "ab" at size 7 gives p =
		// 5, so 2 copies of leftPad go on the left and 3 of rightPad on the right. A string already at
		// or past size comes back unchanged, not truncated.
		int a = p / 2;
		int b = p - a;
		StringBuilder sb = new StringBuilder();
		sb.append(repeatString(leftPad, a)).append(s).append(repeatString(rightPad, b));
		
		return sb.toString();
	}
	
	@Override
	public void onBackPressed() {
		if (menuOpen || helpShowing || helpJustClosed) {
			this.helpJustClosed = false;
			closeMenu(null);
		}
		else if (priceCompareOpen) {
			hideView(R.id.layoutPriceCompare);
			priceCompareOpen = false;
		}
		else if (this.itemPopupOpen) {
			confirmItemSave();
		} else if (this.currencyPopupOpen) {
			confirmRateSave();
		} else if (this.quickListOpen) {
			confirmAutoCompleteSave();
		} else if (this.renamePopupOpen) {
			confirmRenaming();
		} else if (this.budgetEditing) {
			confirmBudgetSave();
		} else if (saveListOpen) {
			confirmSaveList();
		} else if (this.savedListReportOpen) {
			hideView(R.id.layoutReportScreen);
			listItems.clear();
			this.savedListReportOpen = false;
		} else if (this.savedListsOpen) {
			hideViews(new int[] { R.id.loadList, R.id.popup });
			setPopupTitle(null);
			findViewById(R.id.popup).setBackgroundColor(0x99000000);
			listItems.clear();
			this.savedListsOpen = false;
		} else if (this.autoListOpen) {
			hideViews(new int[] { R.id.autoList, R.id.popup });
			setPopupTitle(null);
			findViewById(R.id.popup).setBackgroundColor(0x99000000);
			listItems.clear();
			this.autoListOpen = false;
		}
		else if (!reportScreenOpen && (this.findViewById(R.id.layoutSubActionBar)
				.getVisibility() == android.view.View.GONE)) {
			showExitDialog();
		}
		 else {
			clearEditState();
		}
	}
	
	void confirmRateSave() {
		if (!this.currencyPopupOpen || this.ratesBaselineSnapshot == null || this.ratesEditSnapshot == null) {
			return;
		}
		if (!this.ratesBaselineSnapshot.matchesSnapshot(this.ratesEditSnapshot)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle("Save Changes?");
			builder.setMessage("Do you wish to save the changes you made?");
			builder.setCancelable(true);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					btnSaveRateClicked(null);
					ratesBaselineSnapshot = null;
					ratesEditSnapshot = null;
				}
			});
			builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					ratesBaselineSnapshot = null;
					ratesEditSnapshot = null;
					clearEditState();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});
			builder.show();
		} else {
			clearEditState();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		destroyBannerAd();
		captureFormFields();
		super.onConfigurationChanged(newConfig);
		restoreFormState();
		loadBannerAd();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prepareTempDirectory();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (quickListOpen || this.itemPopupOpen || this.currencyPopupOpen || this.reportScreenOpen || this.renamePopupOpen || this.budgetEditing) {
		} else {
			setupMenuGrid();
		}
		return false;
	}
	
	@Override
	public void onDestroy() {
		saveState();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		saveState();
		hideKeyboard(this.quickListInput);		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// The firstResume path rebuilds the whole screen, then restores data, and clears the flag
		// so this happens once.
		if (this.firstResume) {
			super.onResume();
			initialize();
			this.firstResume = false;
			new DataRestorer(this).restore();
		} else {
			super.onResume();
			// IS_RTL selects the list row layout, which is kept in rowLayoutId.
			this.isRtl = prefs.getBoolean("IS_RTL", false);
			if(this.isRtl) {
				this.rowLayoutId = R.layout.list_item_rtl;
			}else {
				this.rowLayoutId = R.layout.list_item;
			}
			applyOrientation();
			updateList(true);
			((MyDigitalClock) findViewById(R.id.digiclock)).updateTime();
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// While help is showing, any touch dismisses it. helpJustClosed lets Back close it too.
		if (this.helpShowing) {
			this.helpJustClosed = true;
			closeMenu(null);
		}
	}
	
	void clearEditState() {
		this.quickListOpen = false;
		this.itemPopupOpen = false;
		this.currencyPopupOpen = false;
		this.reportScreenOpen = false;
		this.savedListsOpen = false;
		this.autoListOpen = false;
		this.savedListReportOpen = false;
		this.saveListOpen = false;
		this.renamePopupOpen = false;
		this.budgetEditing = false;
		this.menuOpen = false;
		this.priceCompareOpen = false;

		actionBarClicked(null);		
		findViewById(R.id.popup).setBackgroundResource(0);
		hideViews(this.popupViewIds);
		hideKeyboard(findViewById(R.id.popup));
		setPopupTitle(null);
	}
	
	void confirmAutoCompleteSave() {
		if (!this.quickListOpen) {
			return;
		}
		// quickListStartText must be set whenever quickListOpen is true, since equals is called on it.
		if (!quickListStartText.equals(this.quickListInput.getText().toString())) {
			showSaveChangesDialog();
		} else {
			clearEditState();
		}
	}
	
	void confirmItemSave() {
		if (!this.itemPopupOpen) {
			return;
		}
		if (itemBaselineSnapshot != null && itemEditSnapshot != null && !itemBaselineSnapshot.matchesSnapshot(itemEditSnapshot)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle("Save Changes?");
			builder.setMessage("Do you wish to save the changes you made?");
			builder.setCancelable(true);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					btnSaveClicked(null);
					itemBaselineSnapshot = null;
					itemEditSnapshot = null;
				}
			});
			builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					itemBaselineSnapshot = null;
					itemEditSnapshot = null;
					clearEditState();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});
			builder.show();
			return;
		}
		clearEditState();
	}
	
	void startNewItem() {
		putBooleanPref("SHOW_HELP_ADD", false);
		selectedIndex = -1;
		this.itemBaselineSnapshot = null;
		this.itemEditSnapshot = null;
		showItemPopup();
		((TextView) this.findViewById(R.id.txtIndex)).setText("*");
	}
	
	void showSimpleDialog(Context ctx, String title, String message, Drawable icon, boolean cancelable, String okString,
			Callable onOk, String noString, Callable onNo) {
		showMessageDialog(ctx, title, message, icon, cancelable, okString, onOk, noString, onNo, null, null);
	}
	
	// Utility method for showing the message
	void showMessageDialog(Context ctx, String title, String message, Drawable icon, boolean cancelable, String okString,
			final Callable onOk, String noString, final Callable onNo, String cancelString, final Callable onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(message);
		if (icon != null) {
			builder.setIcon(icon);
		}
		
		builder.setCancelable(cancelable);
		if (okString != null && (!okString.equals(""))) {
			builder.setPositiveButton(okString, onOk == null ? null : new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (onOk != null) {
						try {
							onOk.call();
						} catch (Exception e) {
						}
					}
				}
			});
		}
		if (noString != null && (!noString.equals(""))) {
			builder.setNegativeButton(noString, onNo == null ? null : new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (onNo != null) {
						try {
							onNo.call();
						} catch (Exception e) {
						}
					}
				}
			});
		}
		if (cancelString != null && (!cancelString.equals(""))) {
			builder.setNeutralButton(cancelString, onCancel != null ? new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (onCancel != null) {
						try {
							onCancel.call();
						} catch (Exception e) {
						}
					}
				}
			} : null);
		}
		
		builder.show();
		
	}
	
	void initialize() {
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVersion = "NA";
		}
		
		this.textCase = prefs.getString("TEXT_CASE", "title");
		Map<String, Integer> capitalizationMap = new HashMap<String, Integer>(4);
		capitalizationMap.put("none", InputType.TYPE_CLASS_TEXT);
		capitalizationMap.put("title", InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		capitalizationMap.put("sentence", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		capitalizationMap.put("upper", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		this.capitalizationMode = capitalizationMap.get(textCase);
		restoreState();
		
		setupMainLayout();
		setTotalDisplay(displayValue);
		refreshList();
		
		promoAd = new PromoAd();
		promoAd.loadAds(this.appContext);
		
		incrementPlayedCount();
		if (readPlayedCount() > 3) loadInterstitialAd();
	}
	
//===================== CURRENCY LAYOUT START =====================================
	
	void layoutCurrencyViews() {
		this.loadCurrencies();
		Spinner localCurrencySpinner, homeCurrencySpinner;
		
		localCurrencySpinner = findViewById(R.id.local_currency);
		homeCurrencySpinner = findViewById(R.id.home_currency);
		
		// view sizes
		readDisplayMetrics();
		int innerSize;
		if (isPortrait()) {
			innerSize = (screenWidth - (int) density * 16) / 8;
			setViewSizeById(R.id.currencyView, 0, innerSize * 5, 0);
			applyLayoutToViews(new int[] { R.id.label_local_currency, R.id.label_home_currency }, innerSize * 2 * 90 / 216, innerSize * 2 / 3,
					0);
			applyLayoutToViews(new int[] { R.id.label_multiplier, R.id.label_tax, R.id.label_odiscount }, innerSize * 2 * 213
					/ 234, innerSize * 2 / 3, 0);
			applyLayoutParams(localCurrencySpinner, innerSize * 27 / 4, innerSize * 2 / 3, 0);
			applyLayoutParams(homeCurrencySpinner, innerSize * 27 / 4, innerSize * 2 / 3, 0);
			applyLayoutToViews(new int[] { R.id.multiplier, R.id.tax, R.id.odiscount }, innerSize * 3, innerSize * 3 / 4, innerSize / 2);
			setViewSizeById(R.id.link_currency, innerSize * 3 / 4, innerSize * 3 / 4, 0);
			// One third of a unit, passed to both currency adapters.
			currencyTextSize = innerSize / 3;
		} else {
			innerSize = (screenWidth - (int) density * 16) / 12;
			setViewSizeById(R.id.currencyView, 0, innerSize * 3, 0);
			applyLayoutToViews(new int[] { R.id.label_local_currency, R.id.label_home_currency }, innerSize * 3 / 4, innerSize * 3 * 72
					/ 360, 0);
			applyLayoutToViews(new int[] { R.id.label_multiplier, R.id.label_tax, R.id.label_odiscount }, innerSize * 2 * 213
					/ 234, innerSize * 2 / 3, 0);
			applyLayoutParams(localCurrencySpinner, innerSize * 6, innerSize * 2 / 3, 0);
			applyLayoutParams(homeCurrencySpinner, innerSize * 6, innerSize * 2 / 3, 0);
			applyLayoutToViews(new int[] { R.id.tax, R.id.odiscount }, innerSize * 3, innerSize * 3 / 4, innerSize / 2);
			setViewSizeById(R.id.multiplier, innerSize * 3, innerSize * 3 / 4, innerSize / 2);
			setViewSizeById(R.id.link_currency, innerSize * 3 / 4, innerSize * 3 / 4, 0);
			currencyTextSize = innerSize / 3;
		}
		
		View saveRate = findViewById(R.id.btnSaveRate);
		int size = innerSize * 9 / 8;
		applyLayoutParams(saveRate, size, size, 0);
		localCurrencySpinner.setAdapter(new CurrencyAdapter(this, R.layout.currency_row, getResources().getStringArray(R.array.currency_list),
				currencyTextSize));
		localCurrencySpinner.setSelection(localCurrencyIndex);
		
		homeCurrencySpinner.setAdapter(new CurrencyAdapter(this, R.layout.currency_row, getResources().getStringArray(R.array.currency_list),
				currencyTextSize));
		homeCurrencySpinner.setSelection(homeCurrencyIndex);
		
		this.findViewById(R.id.currencyView).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return true;
				
			}
		});
		
		this.findViewById(R.id.popup).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					confirmRateSave();
				}
				return true;
			}
		});

		final TextView multiplierField = findViewById(R.id.multiplier);
		multiplierField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO);
		multiplierField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					btnSaveRateClicked(null);
				}
				return false;
			}
		});

		final TextView taxField = findViewById(R.id.tax);
		taxField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO);
		taxField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					btnSaveRateClicked(null);
				}
				return false;
			}
		});
		
		final TextView discountField = findViewById(R.id.odiscount);
		discountField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO);
		discountField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					btnSaveRateClicked(null);
				}
				return false;
			}
		});
		
	}
	
	/** HELP FOR AUTO COMPLETE LIST */
	void showAutoCompleteHelp() {
		new AlertDialog.Builder(this)
				.setTitle("Auto Complete List Help")
				.setIcon(loadDrawable(R.drawable.ic_help))
				.setMessage(
						"This list has the item names and last price/tax of items that have been added by you in your shopping list. It is filled automatically when a new item is saved in your shopping list.\n\nUse this page to delete unwanted entries (example: wrongly spelt item name).\n\nYou may also use it as a quick picker for historical items, even if you have not saved your shopping lists.\n\nTo add an item, just save the item in the main shopping list and the entry will appear here.\n\nFor a more organised list, use the Save List option from the main menu.\n\nNOTE: The items deleted from here will not appear in your auto complete drop downs when you try to enter an item name.")
				.setCancelable(true).setPositiveButton(android.R.string.ok, null).show();
	}

    final static int RECORD_CODE = 1234;

    int spinnerColor;

    int[] primaryIds;
    int[] secondaryIds;

    /**
     * The dialog shows only while renamePopupOpen is set. Cancel changes nothing, Yes saves through
     * the rename handler, and No discards the edits.
     */
    void confirmRenaming() {
        if(!renamePopupOpen) {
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
                    showQuickListPopup(LoadMode.RELOAD);
                    appendingToList = false;
                } else {
                    if(autoSaveEnabled) {
                        clearEditState();
                        findViewById(R.id.popup).setBackgroundColor(0x99000000);
                        showViews(R.id.popupDialog, R.id.popup);
                        itemPopupOpen = true;
                        autoSaveEnabled = false;
                    }
                }
            }
        });

        builder.show();
    }

    void setupItemLayout() {
        final AutoCompleteTextView item_name = findViewById(R.id.item_name);
        final EditText edit_quantity = findViewById(R.id.quantity);
        final EditText item_value = findViewById(R.id.item_value);
        final EditText discount = findViewById(R.id.discount);
        final EditText itemtax = findViewById(R.id.itemtax);

        readDisplayMetrics();

        int width;
        if(isPortrait()) {
            // In portrait the screen is split into 8 columns. For example, a width of 1080 at
            // density 3 gives width 135 and innerColumnWidth (1080 - 48) / 8 = 129. The cast truncates
            // density, so 2.625 counts as 2.
            width = screenWidth / 8;
            int innerColumnWidth = (screenWidth - (int) density * 16) / 8;

            int []labelIds = {R.id.label_discount, R.id.label_quantity, R.id.label_itemtax};
            applyLayoutToViews(labelIds, width * 2 * 213 / 234, width * 2 / 3, 0);

            int windowHeight = width * 3;
            int inputHeight = windowHeight / 4;
            int lower_margin = width;

            setViewSizeById(R.id.item_name, innerColumnWidth * 4, inputHeight, lower_margin / 2);
            setViewSizeById(R.id.item_value, innerColumnWidth * 7 / 2, inputHeight, lower_margin / 2);
            applyLayoutToViews(new int[]{R.id.discount, R.id.quantity, R.id.itemtax},
                                windowHeight, inputHeight, lower_margin / 2);

            setViewSizeById(R.id.btnQuantityPlus, inputHeight, inputHeight, 0);
            int minHeight = width * 2 / 3;
            setViewSizeById(R.id.btnBogo, width * 200 / 192, minHeight, 0);
            setViewSizeById(R.id.txtIndex, windowHeight / 2, width, minHeight);
         } else {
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

        findViewById(R.id.popupDialog).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });



        findViewById(R.id.popup).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    confirmItemSave();
                }
                return true;
            }
        });

        item_name.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI |
                                EditorInfo.IME_FLAG_NO_FULLSCREEN |
                                EditorInfo.IME_ACTION_GO);
        item_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_GO) {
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
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_GO) {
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
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_GO) {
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
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_GO) {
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
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_GO) {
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
                putBooleanPref("SHOW_HELP_AUTO", false);
            }

            listItems.clear();

            autoGroupItems = new LinkedHashMap();
            autoGroupNames = new ArrayList();
            String groupName;

            if(CheckStates.states == null) {
                CheckStates.states = new LinkedHashMap();
            }

            groupName = "Auto Complete List";
            autoGroupNames.add(groupName);

            List<String> autoCompleteList = new ArrayList();

            for (String autoCompleteEntry : autoCompleteEntries) {
                Suggestion item = new Suggestion(autoCompleteEntry);
                autoCompleteList.add(item.describe());
            }

            autoGroupItems.put(groupName, autoCompleteList);

            if(!CheckStates.states.containsKey("0")) {
                CheckStates.states.put("0", CheckStates.CheckState.UNCHECKED);
            }
            for (int i = 0; i < autoCompleteEntries.length; i++) {
                if(!CheckStates.states.containsKey("0_" + i)) {
                    CheckStates.states.put("0_" + i, CheckStates.CheckState.UNCHECKED);
                }
            }

            autoListView = findViewById(R.id.auto_list);

            autoListAdapter = new AutoListAdapter(this, autoGroupNames, autoGroupItems);
            autoListView.setAdapter(autoListAdapter);

            autoListOpen = true;
            findViewById(R.id.popup).setBackgroundResource(0);
            findViewById(R.id.popup).setVisibility(View.VISIBLE);
            findViewById(R.id.autoList).setVisibility(View.VISIBLE);
            findViewById(R.id.popup).setOnTouchListener(null);
            int minSize = shortSide / 9;
            int []viewIds = {R.id.btnAutoShoppingList, R.id.btnAutoQuickList,
                                R.id.btnHelpAuto, R.id.btnAutoDeleteItems};
            applyLayoutToViews(viewIds, minSize, minSize, 0);
            setGroupIndicatorBounds(autoListView);
            autoListView.expandGroup(0);
            autoListView.setOnGroupClickListener(null);

            setPopupTitle("Autocomplete Items");
        }
    }

    /**
     * The dialog shows only while saveListOpen is set. No either closes the save panel, when the
     * report is shown, or clears the edit state.
     */
    void confirmSaveList() {
        if(!saveListOpen) {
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
                if(savedListsOpen) {
                    hideView(R.id.saveList);
                    hideView(R.id.saveGuard);
                    saveListOpen = false;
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
        final int []barcodeButtonIds = {R.id.btnBarcodeQuick};

        if (isPortrait()) {
            int iconSize = screenWidth / 8;
            setViewSizeById(R.id.quick_list, 0, screenHeight/ 3, 0);
            applyLayoutToViews(barcodeButtonIds, iconSize * 4 / 3, iconSize, 0);
            applyLayoutToViews(buttonIds, iconSize, iconSize, 0);
        } else {
            int iconSize = screenWidth / 12;
            setViewSizeById(R.id.quick_list, 0, screenHeight/ 3, 0);
            applyLayoutToViews(barcodeButtonIds, iconSize, iconSize * 3 / 4, 0);
            applyLayoutToViews(buttonIds, iconSize * 3 / 4, iconSize * 3 / 4, 0);
        }

        quickListFontIndex = BaseAdActivity.prefs.getInt("QLIST_FONT_SIZE", 3);
        setViewTextSize(quickListInput, (int) (baseFontSize * fontScales[quickListFontIndex]));
        quickListInput.requestFocus();
        toggleKeyboard(quickListInput);

        findViewById(R.id.quickListView).setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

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
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    btnSaveQuickClicked(null);
                }
                return false;
            }
        });
    }

    /**
     * Positions a popup menu or view next to an anchor view.
     *
     * @param popupId        ID of the view to position.
     * @param anchorId       ID of the anchor view.
     * @param anchorPosition        Position where the view will be aligned with the anchor view.
     */
    void positionPopup(int popupId, final int anchorId, AnchorPosition anchorPosition) {
        final View anchor = findViewById(anchorId);
        final Rect anchorBounds = new Rect();
        if (!anchor.getGlobalVisibleRect(anchorBounds)) {
            hideView(popupId);
            return;
        }

        int popupX = 0;
        int popupY = 0;


        View popup = findViewById(popupId);
        int anchorRight = anchorBounds.right;
        int anchorLeft = anchorBounds.left;
        int anchorTop = anchorBounds.top;
        int anchorBottom = anchorBounds.bottom;
        int anchorMiddleX = anchorLeft + (anchorRight - anchorLeft)/2;

        int popupWidth = popup.getWidth();
        int popupHeight = popup.getHeight();

        // LEFT variants start the popup at the anchor's horizontal center, and RIGHT variants end
        // it there. For example, an anchor spanning 100 to 200 has a middle of 150; with an 80 px
        // popup, BELOW_RIGHT puts x at 70. BELOW starts at the anchor's bottom, and ABOVE ends at
        // its top.
        switch (anchorPosition) {
        case BELOW_LEFT:
            popupY = anchorBottom;
            popupX = anchorMiddleX;
            break;
        case BELOW_RIGHT:
            popupY = anchorBottom;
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
        return inputString.replaceAll(emojiPattern, "");
    }

    boolean amountEquals(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) == 0;
    }

    @Override
    void setViewSize(View view, int width, int height) {
        final ViewGroup.LayoutParams layout = view.getLayoutParams();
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
            String parts[] = entry.split(";`_");

            if(parts[0].length() > 1) {
                nameList.add(parts[0]);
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

        int viewHeight = shortSide / 10;
        int viewMargin = shortSide / 20;

        applyLayoutToViews(textIds, shortSide / 3, viewHeight, viewMargin);
        applyLayoutToViews(labelIds, shortSide / 3, viewHeight, viewMargin);

        if(menuOpen) {
            closeMenu(null);
        }
        showView(R.id.layoutPriceCompare);
        priceCompareOpen = true;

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
            TextView edit = findViewById(edit_id);
            edit.addTextChangedListener(textWatcher);
        }
        findViewById(R.id.text_quantity_A).requestFocus();
        toggleKeyboard(findViewById(R.id.text_quantity_A));
    }


    /**
     * Joins the elements of an array, from the first up to and including the given index, with spaces.
     *
     * @param inp      Input strings
     * @param lastIndex Last index to include
     * @return Joined string from index 0 to lastIndex
     */
    String joinPrefix(String inp[], int lastIndex) {
        String result = "";
        // Indices past the end are skipped, and a negative lastIndex gives "". {"a","b","c"} with 1
        // gives "a b".
        for (int i = 0; i <= lastIndex; i++)
            if (i < inp.length)
                result = result + (i == 0 ? "" : " ") + inp[i];
        return result;
    }

    boolean isAtLeast(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) >= 0;
    }

	void deleteSelectedItems() {
        if (items.isEmpty()) {
            showMessage("List is empty. Nothing to delete.");
            return;
        }
        if (!anyFlagSet(true, "IS_CHECKBOX_ON")) {
            putBooleanPref("IS_CHECKBOX_ON", true);
            showMessage("Please select the items to delete.");
            return;
        }

        int selectedCount = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getChecked().equals("Y")) {
                selectedCount++;
            }
        }
        if (selectedCount == 0) {
            showMessage("Please select the items to delete.");
            return;
        }

        Callable<Void> deleteAction = new Callable<Void>() {
            @Override
            public Void call() {
                int deletedCount = 0;
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).getChecked().equals("Y")) {
                        items.remove(i);
                        deletedCount++;
                    }
                }
                showMessage(deletedCount + " items deleted.");
                refreshList();
                return null;
            }
        };
        showSimpleDialog(this, "Confirm Delete Items",
                "Are you sure you want to delete the selected items?",
                getDrawable(R.drawable.warning), true,
                "Delete", deleteAction,
                "Cancel", null);
    }


    // Consumes all touch events on the activity
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Handles events from the list
     */
    class RowGestureListener extends GestureDetector.SimpleOnGestureListener {
        private MotionEvent downEvent = null;

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            fromShoppingList = false;
            listItems = (ArrayList<ShopItem>) items.clone();
            showQuickListPopup(LoadMode.POPULATE);
            return super.onDoubleTap(event);
        }

        @Override
        public boolean onDown(MotionEvent evt) {
            downEvent = evt;
            return super.onDown(evt);
        }

        /**
         * Handles horizontal swipes on a row
         */
        @Override
        public boolean onFling(MotionEvent m1, MotionEvent m2, float velocityX, float velocityY) {
            if (items.isEmpty()) return false;

            if (m1 == null) m1 = downEvent;
            if (m1 == null || m2 == null) return false;

            try {
                float diffX = m2.getX() - m1.getX();
                float diffY = m1.getY() - m2.getY();
                ListView listView = findViewById(R.id.listValues);
                int listViewIndex = listView.pointToPosition(Math.round(m1.getX()), Math.round(m1.getY()));
                if (listViewIndex < 0 || listViewIndex >= items.size()) return false;
                selectedIndex = savedItems.get(listViewIndex).getIndex();

                if (Math.abs(diffY) < 100 && Math.abs(velocityX) >= 100 && Math.abs(diffX) >= 150) {
                    if (diffX > 0) { // this was a right fling
                        ShopItem updatedItem = new ShopItem(items.get(selectedIndex));
                        setTotalDisplay(updatedItem.getPrice());
                        BigDecimal q = new BigDecimal(updatedItem.getQuantity()), one = BigDecimal.ONE;
                        updatedItem.setQuantity(q.add(one).toString());
                        items.set(selectedIndex, new ShopItem(updatedItem));
                        displayedIndices.clear();
                        displayedIndices.add(selectedIndex);
                        showMessage("Quantity of " + updatedItem.getRawName() + " " + updatedItem.getPrice() + " incremented by 1");
                        refreshList(false, listViewIndex);
                    } else { // left fling
                        selectedIndex = savedItems.get(listViewIndex).getIndex();
                        ShopItem updatedItem = new ShopItem(items.get(selectedIndex));
                        setTotalDisplay(updatedItem.getPrice());
                        BigDecimal q = new BigDecimal(updatedItem.getQuantity()), one = BigDecimal.ONE;
                        if (isAmountGreater(q, one)) {
                            updatedItem.setQuantity(q.subtract(one).toString());
                            items.set(selectedIndex, new ShopItem(updatedItem));
                            displayedIndices.clear();
                            displayedIndices.add(selectedIndex);
                            showMessage("Quantity of " + updatedItem.getRawName() + " " + updatedItem.getPrice() + " decremented by 1");
                            refreshList(false, listViewIndex);
                        } else if (anyFlagSet(true, "IS_SWIPE_DELETE_ON")) {
                            int i = listViewIndex - listView.getFirstVisiblePosition();
                            View v = listView.getChildAt(i);
                            setTotalDisplay(items.get(selectedIndex).getPrice());
                            displayedIndices.clear();
                            v.clearAnimation();
                            final int swipedIndex = selectedIndex;
                            Animation animation = new TranslateAnimation(0, -screenWidth, 0, 0);
                            animation.setDuration(250);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // No need to add code here
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                    // No need to add code here
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    try {
                                        items.remove(swipedIndex);
                                        new Handler().post(new Runnable() {

                                            @Override
                                            public void run() {
                                                refreshList();
                                            }
                                        });
                                    } catch (Exception e) {
                                        // No need to add code here
                                    }
                                }
                            });
                            v.startAnimation(animation);
                        }
                    }
                    return true;
                } else
                    return false;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Handles long tap for deletion
         */
        @Override
        public void onLongPress(MotionEvent event) {
            try {
                ListView lv = findViewById(R.id.listValues);
                int i = lv.pointToPosition(Math.round(event.getX()), Math.round(event.getY()));

                if (i == items.size()) {// footer
                    setTotalDisplay(sumListItems().toString());
                    showStatistics();
                } else if (!items.isEmpty() && i >= 0) {
                    if (prefs.getBoolean("IS_LONG_CLICK_DELETE", true)) {
                        // tap and delete
                        lastUsedIndex = i;
                        selectedIndex = savedItems.get(i).getIndex();
                        setTotalDisplay(items.get(selectedIndex).getPrice());
                        displayedIndices.clear();
                        displayedIndices.add(selectedIndex);
                        btnDeleteClicked(null);
                    } else showMessage("Swipe left on row to delete.");
                }
            } catch (Exception e) {
            }
            super.onLongPress(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            try {
                if (items == null || items.isEmpty()) {
                    editMode = EditMode.ADD;
                    startNewItem();
                    return true;
                }
                ListView lv = findViewById(R.id.listValues);
                int i = lv.pointToPosition(Math.round(event.getX()), Math.round(event.getY()));

                if (i < 0) { // tapped outside any row
                    editMode = EditMode.ADD;
                    startNewItem();
                    return true;
                }
                if (i < items.size()) { // tapped on an item row
                    lastUsedIndex = i;
                    selectedIndex = savedItems.get(i).getIndex();
                    setTotalDisplay(items.get(selectedIndex).getPrice());
                    displayedIndices.clear();
                    displayedIndices.add(selectedIndex);
                    editMode = EditMode.EDIT_ONCE;
                    showItemPopup();
                } else { // footer
                    setTotalDisplay(sumListItems().toString());
                    showReportScreen();
                }
            } catch (Exception e) {
            }
            return super.onSingleTapConfirmed(event);
        }
    }

    /**
     * A shopping list item.
     */

    class ShopItem {
        private String checked = "";
        private String name, tax, price, quantity, discount;
        private int index;

        ShopItem(String name, String price, String quantity, String discount, String tax) {

            setName(name.trim());
            setPrice(price.trim());
            setQuantity(quantity.trim());
            setDiscount(discount.trim());
            setTax(tax.trim());
        }

        ShopItem(String name, String price, String quantity, String discount, String tax, String checked) {

            setName(name.trim());
            setPrice(price.trim());
            setQuantity(quantity.trim());
            setDiscount(discount.trim());
            setTax(tax.trim());
            setChecked(checked.trim());
        }

        ShopItem(ShopItem copy) {
            setName(copy.getRawName());
            setPrice(copy.getPrice());
            setQuantity(copy.getQuantity());
            setDiscount(copy.getDiscount());
            setTax(copy.getTax());
            setChecked(copy.getChecked());
        }

        ShopItem(String joinedToStr) {
            if (!joinedToStr.contains("``_")) joinedToStr = "``_" + joinedToStr + "``_``_``_";

            String[] tokens = joinedToStr.split("``_", -1);
            if (tokens.length == 4)
                tokens = (tokens[0] + "``_" + tokens[1] + "``_" + tokens[3] + "``_" + tokens[2] + "``_").split("``_", -1);

            setName(tokens.length > 0 ? tokens[0].trim() : "");
            setPrice(tokens.length > 1 ? tokens[1].trim() : "0");
            setQuantity(tokens.length > 2 ? tokens[2].trim() : "1");
            setDiscount(tokens.length > 3 ? tokens[3].trim() : "0");
            setTax(tokens.length > 4 ? tokens[4].trim() : "0");
            setChecked(tokens.length > 5 ? tokens[5].trim() : "N");
        }

        /**
         * Truncates the string.
         *
         * @param string a string
         * @param max    maximum length
         * @return a truncated string
         */
        String truncate(String string, int max) {
            string = string.trim();

            if (string.equals(""))
                string = "";
            else if (string.length() > max)
                string = string.substring(0, max);

            return string;
        }

        public String getName() {
            String name = this.name.replaceFirst("`__", "").trim();
            if (name.matches("^\\[\\d+\\]$")) name = "";
            return applyCapitalization(name);
        }

        public void setName(String name) {
            this.name = truncate(name, maxNameLength);
            if (this.name.matches("^\\[\\d+\\]$")) this.name = "";
        }

        public String getDiscount() {
            discount = truncate(discount.trim().replace("-", ""), maxDiscountLength);

            if (discount.equals("") || !discount.matches("^[\\d.]*$")) return "0";

            return discount;
        }

        public void setDiscount(String discount) {
            discount = truncate(discount.trim().replace("-", ""), maxDiscountLength);

            if (discount.equals("") || !discount.matches("^[\\d.]*$"))
                this.discount = "0";
            else
                this.discount = discount;
        }

        public String getChecked() {

            if (checked == null || checked.equals("")) return "N";
            return checked;
        }

        public void setChecked(String checked) {
            this.checked = checked;
        }

        int getIndex() {
            return index;
        }

        void setIndex(int index) {
            this.index = index;
        }

        private boolean isWholeNumber(BigDecimal a) {
            return a.signum() == 0 || a.scale() <= 0 || a.stripTrailingZeros().scale() <= 0;
        }

        public String getWholeQuantity() {
            BigDecimal q = new BigDecimal(getQuantity());
            return isWholeNumber(q) ? q.toString() : "1";
        }

        public String getRawName() {
            return name;
        }

        public String getQuantity() {
            quantity = truncate(quantity.replace("-", ""), maxQuantityLength);

            if (quantity.equals("") || !quantity.matches("^[\\d.]*$")) return "1";

            return quantity;
        }

        public void setQuantity(String quantity) {
            quantity = truncate(quantity, maxQuantityLength);

            if (quantity.equals("") || !quantity.matches("^[\\d.-]*$"))
                this.quantity = "1";
            else
                this.quantity = quantity;
        }

        public String getTax() {
            tax = truncate(tax.replace("-", ""), maxTaxLength);

            if (tax.equals("") || !tax.matches("^[\\d.]*$")) return "0";

            return tax;
        }

        public void setPrice(String price) {
            price = truncate(price, maxInputLength);

            if (price.equals("") || !price.matches("^[\\d.-]*$"))
                this.price = "0";
            else
                this.price = price;
        }

        public BigDecimal getTotal() {

            BigDecimal p = parseDecimalWithDefault(getPrice(), "0");
            BigDecimal q = parseDecimalWithDefault(getQuantity(), "1");
            BigDecimal pct = parseDecimalWithDefault(getDiscount(), "0");
            BigDecimal tax_pct = parseDecimalWithDefault(getTax(), "0");
            BigDecimal total = p.multiply(q);
            BigDecimal discount = calcPercent(total, pct);
            BigDecimal tax;
            if (isTaxOnDiscount())
                tax = calcPercent(total.subtract(discount), tax_pct);
            else
                tax = calcPercent(total, tax_pct);
            total = total.subtract(discount);
            return total.add(tax);
        }

        public String getPrice() {
            price = truncate(price, maxInputLength);

            if (price.equals("") || !price.matches("^[\\d.-]*$")) return "0";

            return price;
        }

        public void setTax(String tax) {
            tax = truncate(tax, maxTaxLength);

            if (tax.equals("") || !tax.matches("^[\\d.]*$"))
                this.tax = "0";
            else
                this.tax = tax;
        }

        public String toCsv() {
            return "\"" + getName().replace("\"", "\"\"") + "\","
                    + "\"" + getPrice() + "\","
                    + "\"" + getQuantity() + "\","
                    + "\"" + getDiscount() + "\","
                    + "\"" + getTax() + "\"\n";
        }

        @Override
        public String toString() {
            return this.name + "``_" + this.price + "``_" + this.quantity + "``_" + this.discount + "``_" + this.tax;
        }

        public String describe() {
            String description = getName();
            String price = getPrice();

            if (description.equals(""))
                description = price + " ";
            else if (!price.equals("0")) description = description + " " + getCurrencySymbol() + price;

            String qty = !getQuantity().equals("0") && !getQuantity().equals("1") ? " x" + getQuantity()
                    : "";

            description = description + qty + (getDiscount().equals("0") ? "" : " -D" + getDiscount() + "%")
                    + (getTax().equals("0") ? "" : " +T" + getTax() + "%");

            return description;
        }

        /**
         * Returns a list item summary.
         *
         * @return a string representation
         */
        public String getSummary() {
            String summary;

            summary = getTax().equals("0") ? "" : " " + getTax();
            summary = !summary.equals("") || !getDiscount().equals("0") ? " " + getDiscount() + summary : summary;
            summary = !summary.equals("") || !getQuantity().equals("1") ? " " + getQuantity() + summary : summary;

            summary = summary.equals("") && getPrice().equals("0") ? (getName().equals("") ? "0" : getName()) + summary
                    : (getName().equals("") ? getPrice() + summary : getName() + " " + getPrice() + summary);

            return summary;
        }

        /**
         * Returns a string representation of the object, including the checked flag.
         *
         * @return a string representation of the object.
         */
        public String serialize() {
            return this.name + "``_" + this.price + "``_" + this.quantity + "``_" + this.discount + "``_" + this.tax + "``_" + getChecked();
        }
    }

    /**
     * A record of five fields joined with "<~>"; any further separators belong to the last field
     */

    static class PackedRecord {

        public String title = "", unit = "", category = "", note = "", extras = "", line;

        public PackedRecord(String line) {
            this.line = line;

            String tokens[] = line.split("<~>");

            if (tokens.length > 0) title = tokens[0];
            if (tokens.length > 1) unit = tokens[1];
            if (tokens.length > 2)
                category = tokens[2];
            if (tokens.length > 3)
                note = tokens[3];
            if (tokens.length > 4) {
                StringBuilder extrasBuilder = new StringBuilder(tokens[4]);
                for (int i = 5; i < tokens.length; i++)
                    extrasBuilder.append("<~>").append(tokens[i]);
                extras = extrasBuilder.toString();
            }
        }

        public PackedRecord(String title, String unit, String category, String note, String extras) {
            this.title = title;
            this.unit = unit;
            this.category = category;
            this.note = note;
            this.extras = extras;

            this.line = title + "<~>" + unit + "<~>" + category + "<~>" + note + "<~>" + extras;
        }

        public String toLine() {
            return title + "<~>" + unit + "<~>" + category + "<~>" + note + "<~>" + extras;
        }

    }
}
