package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import com.maltaisn.calcdialog.CalcDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import app.ui.PromoAd;

/**
 * Suppresses lint warnings about constants from newer API levels that the compiler inlines into
 * this class.
 */
@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements CalcDialog.CalcDialogCallback {

    class GestureTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motion) {
            // The result is whether the detector consumed the event. False lets the view go on
            // handling the touch itself.
            return gestureDetector.onTouchEvent(motion);
        }
    }

    // Captures the current contents of a set of input views so that changes can be detected later.
    class FormSnapshot {
        int[] fieldIds;
        String[] values;

        public FormSnapshot(int[] ids) {
            fieldIds = ids;
            values = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                // A missing view or an unsupported view type gives null, which still takes part in
                // the comparison.
                View view = findViewById(ids[i]);
                if (view instanceof EditText) {
                    values[i] = ((EditText) view).getText().toString();
                } else if (view instanceof AutoCompleteTextView) {
                    values[i] = ((AutoCompleteTextView) view).getText().toString();
                } else if (view instanceof Spinner) {
                    // A Spinner is recorded by its selected position, so a change to the adapter
                    // contents with the same position is not detected.
                    values[i] = "" + ((Spinner) view).getSelectedItemPosition();
                } else {
                    values[i] = null;
                }
            }
        }

        public boolean matchesSnapshot(FormSnapshot s) {
            // Compares element by element, with nulls equal to nulls. The two snapshots must come
            // from the same id array in the same order, or the positions won't line up.
            return Arrays.equals(values, s.getValues());
        }

        public String[] getValues() {
            // Returns the internal array, so a caller that modifies it changes this snapshot.
            return values;
        }
    }

    enum EditMode {
        ADD,
        EDIT,
        ADD_ONCE,
        EDIT_ONCE
    }

    /**
     * Static fields belong to the class, not to one activity instance, so they keep their contents
     * while the process lives.
     */
    static ArrayList savedItems;
    static int savedPosition;
    public static int activeItem;

    private static final String[] keypadLabels = new String[] {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "+="
    };

    private static final String[] keypadLabels2 = new String[] {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "+="
    };

    static String[] autoCompleteEntries = null;
    static ArrayList items = new ArrayList();
    private static String displayValue = "0";

    /**
     * Kept index-aligned with menuIcons (19 entries each). emptyListMenuTitles and
     * emptyListMenuIcons pick by those indices, so inserting or reordering here shifts both
     * subsets.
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
     * actionIds, menuLabels, menuIconIds and actionViewIds are parallel arrays of 27 entries.
     * Entry i in each describes the same action, so edits must be made in all four at the same
     * position.
     */
    static final String[] actionIds = {
            "ACT_ADD_ITEM", "ACT_MENU_LIST", "ACT_QUICK", "ACT_SAVE", "ACT_LOAD", "ACT_DELETE", "ACT_CHECK_ALL",
            "ACT_MENU_VIEW", "ACT_REPORT", "ACT_STATS", "ACT_FONT_SIZE", "ACT_SORT", "ACT_PRINT",
            "ACT_MENU_EXPORT", "ACT_COPY", "ACT_EMAIL", "ACT_SHARE", "ACT_CSV", "ACT_SEND",
            "ACT_MENU_TOOLS", "ACT_COMPARATOR", "ACT_CALCULATOR", "ACT_TAX_TOOL", "ACT_AUTOCOMPLETE",
            "ACT_OVERALL", "ACT_SETTINGS", "ACT_HELP"
    };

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

    static int[] itemFieldIds = {
            R.id.discount, R.id.quantity, R.id.itemtax, R.id.item_name, R.id.item_value
    };

    static int[] settingFieldIds = {
            R.id.tax, R.id.odiscount, R.id.multiplier, R.id.local_currency, R.id.home_currency
    };

    EditMode editMode;
    String currency;
    String homeCurrencySymbol;
    String currencyCode;
    int currencyPosition;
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
    FormSnapshot budgetSnapshot;
    FormSnapshot baselineSnapshot;
    int fontSizeIndex;
    int budgetHeight;
    int budgetTextSize;
    SharedPreferences prefs;
    BigDecimal budgetAmount;
    String listName;
    private String budgetText;
    private int itemSelectCount;
    private int deletedItemCount;
    int startIndex;
    int endIndex;
    GestureDetector gestureDetector;
    GestureTouchListener touchListener;
    int itemCounter;
    ExpandableListView categoryListView;
    int checkedCount;
    ExpandableListView autoListView;
    boolean autoSaveEnabled;
    List categoryNames;
    List autoGroupNames;
    private boolean isReady;
    private String currentVersion;
    String appVersion;
    boolean settingsChanged;
    private PromoAd promoAd;
    private WebView reportWebView;
    private WebView helpWebView;
    private File exportDir;

    Context appContext = this;
    ArrayList listItems = new ArrayList();
    ArrayList adapterItems = new ArrayList();
    ArrayList undoHistory = new ArrayList();
    ArrayList displayedIndices = new ArrayList();
    int historyIndex = -1;
    boolean displayIsZero = false;
    boolean menuOpen = false;
    boolean homeScreenPending = false;
    boolean currencyPopupOpen = false;
    boolean isReportShown = false;
    boolean autoListOpen = false;
    boolean isSortPending = false;
    boolean helpShowing = false;
    boolean isEmailPending = false;
    boolean isShareShown = false;
    BigDecimal multiplier = BigDecimal.ONE;
    BigDecimal taxRate;
    /**
     * The chained assignment sets both taxRate and discountRate to ZERO. taxRate has no
     * initializer of its own.
     */
    BigDecimal discountRate = taxRate = BigDecimal.ZERO;
    String searchText = "";
    /**
     * The values that currencyMode can hold: 0 no currency, 1 symbol, 2 code.
     */
    int currencyModeNone = 0;
    int currencyModeSymbol = 1;
    int currencyModeCode = 2;
    String headerText = "";
    String footerText = "";
    boolean autoCompleteMode = false;
    boolean dirty = false;
    boolean appendingToList = false;
    boolean isSearching = false;
    final int itemLimit = 10;
    int lastUsedIndex = -1;
    int maxNameLength = 64;
    int maxInputLength = 12;
    int decimalPlaces = 6;
    int decimalScale = 6;
    int displayPlaces = 6;
    Map categoryItems = null;
    Map settingsMap = null;
    Map autoCompleteMap = null;
    String discountsList = "";
    String taxesList = "";

    // Quote, field separator and line end used when writing CSV.
    final String csvQuote = "\"";
    /**
     * Closes one quoted field, adds the comma and opens the next. A row is csvQuote + fields
     * joined with this + csvQuote + csvNewline, so a and b give "a","b" followed by a newline.
     */
    final String csvSeparator = "\",\"";
    final String csvNewline = "\n";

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

    MultiAutoCompleteTextView quickListInput = null;
    String itemFilter = "";
    String autoCompleteData = "";

    int[] inputFieldIds = {
            R.id.rename_item_title,
            R.id.save_title,
            R.id.item_name,
            R.id.save_title
    };

    // InputType.TYPE_TEXT_FLAG_CAP_WORDS
    int capitalizationMode = 8192;

    // Subset of the menu shown while the list is empty.
    String[] emptyListMenuTitles = {
            menuTitles[0], menuTitles[1], menuTitles[3], menuTitles[11], menuTitles[12],
            menuTitles[14], menuTitles[15], menuTitles[16], menuTitles[17], menuTitles[18]
    };

    /**
     * Must list the same indices as emptyListMenuTitles so that each title keeps its icon.
     */
    int[] emptyListMenuIcons = {
            menuIcons[0], menuIcons[1], menuIcons[3], menuIcons[11], menuIcons[12],
            menuIcons[14], menuIcons[15], menuIcons[16], menuIcons[17], menuIcons[18]
    };

    boolean isQuickMenuVisible = false;

    int[] bubbleViewIds = {
            R.id.bubbleMenu, R.id.bubbleAddItem, R.id.bubbleEqual, R.id.bubbleBudget
    };

    String[] helpPrefKeys = {
            "SHOW_HELP_MENU", "SHOW_HELP_ADD", "SHOW_HELP_EQUAL", "SHOW_HELP_BUDGET"
    };

    boolean helpStarted = false;
    boolean fromShoppingList = true;

    int[] actionViewIds = {
            R.id.act_add_item, R.id.act_menu_list, R.id.act_quick, R.id.act_save, R.id.act_load,
            R.id.act_delete, R.id.act_check_all, R.id.act_menu_view, R.id.act_report, R.id.act_stats,
            R.id.act_font_size, R.id.act_sort, R.id.act_print, R.id.act_menu_export, R.id.act_copy,
            R.id.act_email, R.id.act_share, R.id.act_csv, R.id.act_send, R.id.act_menu_tools,
            R.id.act_comparator, R.id.act_calculator, R.id.act_tax_tool, R.id.act_autocomplete,
            R.id.act_overall, R.id.act_settings, R.id.act_help
    };

    int[] shortcutViewIds = new int[] {
            R.id.sact_quick, R.id.sact_save, R.id.sact_load, R.id.sact_delete,
            R.id.sact_check_all, R.id.sact_report, R.id.sact_stats, R.id.sact_font_size,
            R.id.sact_sort, R.id.sact_print, R.id.sact_copy, R.id.sact_email,
            R.id.sact_share, R.id.sact_csv, R.id.sact_send, R.id.sact_comparator,
            R.id.sact_calculator, R.id.sact_tax_tool, R.id.sact_autocomplete
    };

    String[] defaultQuickActions = {
            "ACT_MENU_VIEW", "ACT_MENU_EXPORT", "ACT_SAVE", "ACT_DELETE", "ACT_CHECK_ALL",
            "ACT_REPORT", "ACT_STATS", "ACT_FONT_SIZE", "ACT_SORT", "ACT_COPY", "ACT_EMAIL",
            "ACT_SHARE", "ACT_CSV", "ACT_SEND", "ACT_REPORT", "ACT_PRINT"
    };

    boolean isAutoSave = true;
    private boolean budgetEditing = false;
    boolean expandAll = false;
    private String confirmText = "";
    String lastRawSaveData = "";
    String lastSavedData = "";
    CheckStates.CheckState checkState = CheckStates.CheckState.MIXED;
    boolean checkStateChanged = false;
    /**
     * Taken from checkState at construction, so both start as MIXED.
     */
    CheckStates.CheckState lastCheckState = checkState;
    boolean checkStatePending = false;
    int autoSaveDelay = 500;
    int scrollDelay = 500;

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

    /**
     * Sized from the id arrays at construction, so these must stay declared after scalableTextIds
     * and currencySpinnerIds. Entry i holds the value for the view at index i.
     */
    String[] savedTextValues = new String[scalableTextIds.length];
    int[] savedSpinnerPositions = new int[currencySpinnerIds.length];
    private String playedCountKey = "PLAYED_COUNT";
    BigDecimal totalAmount = new BigDecimal(0);
    boolean totalShown = false;

    private void showExitDialog() {
        final View exitDialog = View.inflate(appContext, R.layout.exit_dialog, null);
        final ImageView imgExitLogo = (ImageView) exitDialog.findViewById(R.id.imgExitLogo);
        ImageView imgExitCancel = (ImageView) exitDialog.findViewById(R.id.imgExitCancel);
        ImageView imgExit = (ImageView) exitDialog.findViewById(R.id.imgExit);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int shortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // The promo image has an aspect ratio of 528x309.
        int logoWidth = shortSide * 8 / 10;
        int logoHeight = logoWidth * 309 / 528;
        setViewSize(imgExitLogo, logoWidth, logoHeight);

        // Buttons are one eighth of the short side, for example 135 px when it is 1080.
        int buttonSize = shortSide / 8;
        setViewSize(imgExitCancel, 0, buttonSize);
        setViewSize(imgExit, 0, buttonSize);

        // A bitmap held by the promo wins, and the bundled resource is used only when getImage()
        // returns null.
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
                // The store is opened and then the activity finishes, so this tap also exits.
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
                int dialogWidth = exitDialog.getWidth();
                int padding = dialogWidth / 32;
                int contentWidth = dialogWidth - padding * 2;
                // Recomputed from the dialog's own width once it is showing, not from the screen.
                // With a width of 960: padding 30, content 900, height 900 * 309 / 528 = 526 after
                // integer truncation.
                int contentHeight = contentWidth * 309 / 528;
                setViewSize(imgExitLogo, contentWidth, contentHeight);
                ((LinearLayout) imgExitLogo.getParent()).setPadding(padding, padding, padding, padding);
                updateDialogLayout();
            }
        });

        exitAlertDialog.show();
    }

    private void printWebView(WebView view, String jobName) {
        try {
            ((PrintManager) getSystemService("print"))
                    .print(jobName, view.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
        } catch (Exception e) {
            showMessage("Unable to invoke Printer!");
        }
    }

    /**
     * Overwrites any existing file of that name in exportDir. Returns the absolute path on success
     * and null on any failure, so callers must check for null.
     */
    private String saveTextFile(String data, String fileName) {
        File outputFile = new File(exportDir, fileName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            // getBytes() encodes with the platform default charset.
            fileOutputStream.write(data.getBytes());
            fileOutputStream.close();
            return outputFile.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
