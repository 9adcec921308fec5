package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import com.meldatia.app.shopcalc.CheckState;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements com.maltaisn.calcdialog.a_2.p_2 {
    /**
     * Index i labels the button btn_i, and the loops below read exactly 12 entries. The last key
     * is "+=".
     */
    private static final String[] keypadLabels = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "+="};
    private static final String[] keypadLabels2 = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", "+="};
    final static String[] menuTitles = {"Add Item", "Quick List", "Save List", "Load List", "Delete Items", "Check All",
            "View Invoice", "Statistics", "Font Size", "Sort List", "Export", "Price Compare", "Calculator", "Tax Tool",
            "Auto Complete", "Overall", "Settings", "Help", "Get Pro"};
    ArrayList<ShopItem> listItems = new ArrayList<>();
    static ArrayList savedItems;
    static ArrayList items = new ArrayList<>();
    ArrayList undoHistory = new ArrayList<>();
    /**
     * A value of -1 means no history position; restoreState resets it to this.
     */
    int historyIndex = -1;
    static private String displayValue = "0";
    static String[] autoCompleteEntries = null;
    public static int activeItem;
    private int deletedItemCount;
    boolean displayIsZero = false;
    boolean menuOpen = false;
    boolean homeScreenPending = false;
    boolean currencyPopupOpen = false;
    boolean isReportShown = false;
    boolean autoListOpen = false;
    boolean isSortPending = false;
    boolean isEmailPending = false;
    boolean isShareShown = false;
    BigDecimal totalAmount;
    boolean autoValueEnabled;
    boolean autoTaxEnabled;
    BigDecimal multiplier = BigDecimal.ONE;
    BigDecimal taxRate, discountRate = taxRate = BigDecimal.ZERO;
    int decimalScale;
    String searchText = "";
    int currencyModeCode = 2;
    int itemCounter;
    String currentSettings;
    boolean isDirty;
    CheckState cachedTheme;
    String headerText = "";
    boolean autoCompleteMode = false;
    boolean autoSaveEnabled = false;
    String currentVersion;
    private boolean dirty;
    String discountsList;
    String taxesList;
    int homeCurrencyIndex;
    private String homeCurrencySymbol;
    int fontScale;
    boolean isSearching = false;
    int actionBarLevel;
    GestureDetector gestureDetector;
    GestureTouchListener touchListener;
    MultiAutoCompleteTextView quickListInput;
    FormSnapshot dragStartPoint;
    FormSnapshot budgetSnapshot;
    int reportFontSize;
    SharedPreferences prefs2;
    String autoCompleteData;
    int capitalizationMode;

    String[] currencyNames;
    String[] currencyCodes;
    boolean helpStarted;

    private boolean budgetEditing;

    private WebView reportWebView;
    private WebView helpWebViewQuick;

    private String confirmText;

    int[] iconIds;
    int[] actionIds2;
    int[] actionBarButtonIds;
    int[] spinnerIds;
    int[] bubbleViewIds;
    int[] inputFieldIds;

    enum LoadMode {
        NEW,
        RELOAD,
        POPULATE
    }

    /**
     * Every touch on the list goes to the gesture detector, and its result decides whether the
     * touch is consumed.
     */
    class GestureTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    }

    private void setupMainLayout() {
        setContentView(R.layout.main_activity);
        setTiledBackground(findViewById(R.id.layoutMain), R.drawable.bkg_repeat);
        setTiledBackground(findViewById(R.id.layoutPriceCompare), R.drawable.bkg_repeat);
        adContainer = findViewById(R.id.adViewContainer);
        readDisplayMetrics();
        updateAdSize();
        // The base text size is a share of the short side, for example 1080 / 24 = 45 or 600 / 20
        // = 30. It is then capped at the system medium text size.
        if (shortSide >= 720)
            activeItem = shortSide / 24;
        else activeItem = shortSide / 20;
        TextView textValues = new TextView(this);
        int androidApi = Build.VERSION.SDK_INT;
        // The resource-only setTextAppearance overload exists from API 23. Older devices need the
        // overload that takes a Context.
        if (androidApi >= Build.VERSION_CODES.M) {
            textValues.setTextAppearance(android.R.style.TextAppearance_DeviceDefault_Medium);
        } else {
            textValues.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
        }
        int sysTextSize = (int) textValues.getTextSize();
        if (activeItem > sysTextSize) activeItem = sysTextSize;
        autoValueEnabled = prefs.getBoolean("AUTO_VALUE", true);
        autoTaxEnabled = prefs.getBoolean("AUTO_TAX", true);
        quickListInput = findViewById(R.id.quick_list);
        reportWebView = findViewById(R.id.webReportScreen);
        hideViews(R.id.btnBarcode, R.id.btnBarcodeQuick, R.id.btnBarcodePopup);
        ViewGroup keyboardLayoutHost = findViewById(R.id.layoutButtons);
        // Removing old children first keeps a repeated setup from stacking a second keypad.
        keyboardLayoutHost.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        String keypadType = prefs.getString("KEYBOARD_TYPE", "789");
        int keypadLayout = R.layout.keyboard123;
        // "123" keeps the keyboard123 layout set above, and any unknown value falls to
        // keyboard012. The position of default among the cases does not affect matching.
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
        // Inflating with no parent means layout params on the keyboard's root element are not
        // applied.
        keyboardLayoutHost.addView(inflater.inflate(keypadLayout, null, false));

        // isDirty is read from the IS_RTL preference, and fontScale holds the row layout resource
        // chosen from it.
        if (isDirty)
            fontScale = R.layout.list_item_rtl;
        else fontScale = R.layout.list_item;
        boolean keepScreenOn = prefs.getBoolean("IS_SCREEN_ON", false);
        // The flag is set or cleared on every setup, so a changed preference takes effect without
        // a restart.
        if (keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int[] keyIds = {R.id.btnBackspace, R.id.btnUndoList, R.id.btnClear, R.id.btnBarcode, R.id.btnPie};
        // Every quick-launch icon receives this same params object.
        LinearLayout.LayoutParams quickLaunchPadding = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        boolean quickLaunchEnabled = prefs.getBoolean("IS_QUICKLAUNCH_ON", true);
        if (quickLaunchEnabled) {
            showView(R.id.layoutActionBar);
        } else {
            hideView(R.id.layoutActionBar);
        }

        if (isPortrait()) {     // Portrait layout
            // The keypad has four columns and the screen height is split in sevenths. At 1080 x
            // 1920: width 270, height 274, keySize 182, and 898 px remain for the total and list.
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
                applyLayoutToViews(iconIds, shortSide / 8, shortSide / 8, 0);
                // Each quick-launch slot is an eighth of the width and holds an icon at 80% of it.
                // At 1080: slot 135, icon 108, side margins 13, top and bottom margins 6.
                int quickSlot = screenWidth / 8;
                int quickIconSize = quickSlot * 80 / 100;
                int iconMargin = (quickSlot - quickIconSize) / 2;
                int iconMarginHalf = iconMargin / 2;
                quickLaunchPadding.setMargins(iconMargin, iconMarginHalf, iconMargin, iconMarginHalf);
                for (int iconId : actionIds2) {
                    View iconView = findViewById(iconId);
                    quickLaunchPadding.height = quickIconSize;
                    quickLaunchPadding.width = quickIconSize;
                    iconView.setLayoutParams(quickLaunchPadding);
                }
            }

            float buttonWeight = 0.7f;
            float paddingWeight = 0.8f;
            float rowHeight = buttonHeight;
            int keyHeight = Math.round(buttonWeight * rowHeight);
            Math.round(rowHeight * paddingWeight);
            for (int i = 0; i < 12; i++) {
                Button button = (Button) findViewByName("btn_" + i);
                applyLayoutParams(button, buttonWidth, keyHeight, keyHeight / 2);
                button.setText(keypadLabels[i]);
                button.setTag(keypadLabels2[i]);
            }
        } else { // Landscape layout
            int buttonWidth = screenWidth / 8;
            // The ad strip is excluded before sizing keys. At 1080 high with a 150 px ad: 930 * 2
            // / 13 = 143 per row.
            int availableHeight = screenHeight - adHeight;
            int buttonHeight = availableHeight * 2 / 13;
            int vertCenter = buttonHeight / 2;
            applyLayoutToViews(keyIds, buttonHeight, buttonHeight, vertCenter);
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
            setViewSizeById(R.id.txtTotal, buttonWidth * 4, buttonHeight, vertCenter);
            // Whatever height is left under the list padding and the total row is shared by the
            // three key rows.
            int keypadHeight = availableHeight - listTopPadding - buttonHeight;
            // quick launch
            if (quickLaunchEnabled) {
                applyLayoutToViews(iconIds, shortSide / 8, shortSide / 8, 0);
                int quickSlot = screenWidth / 16;
                int quickIconSize = quickSlot * 80 / 100;
                int iconMargin = (quickSlot - quickIconSize) / 2;
                int iconMarginHalf = iconMargin / 2;
                quickLaunchPadding.setMargins(iconMargin, iconMarginHalf, iconMargin, iconMarginHalf);
                for (int iconId : actionIds2) {
                    View iconView = findViewById(iconId);
                    quickLaunchPadding.height = quickIconSize;
                    quickLaunchPadding.width = quickIconSize;
                    iconView.setLayoutParams(quickLaunchPadding);
                }
            }
            int keyHeight = keypadHeight / 3;
            for (int i = 0; i < 12; i++) {
                Button button = (Button) findViewByName("btn_" + i);
                applyLayoutParams(button, buttonWidth * 97 / 100, keyHeight, keyHeight / 2);
                button.setText(keypadLabels[i]);
                button.setTag(keypadLabels2[i]);
            }
        }

        applyLayoutToViews(bubbleViewIds, 0, 0, shortSide / 16);
        ListView listView = (ListView) findViewById(R.id.listValues);
        listView.setClickable(false);
        listView.setItemsCanFocus(false);
        // A long press resets the display to 0 and marks the sum as shown before running the
        // normal clear.
        findViewById(R.id.btnClear).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setTotalDisplay("0");
                displayIsZero = true;
                btnClearClicked(null);
                return true;
            }
        });
        findViewById(R.id.btnBackspace).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                setTotalDisplay("0");
                displayIsZero = true;
                return true;
            }
        });
        findViewById(R.id.btnUndoList).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on undo steps forward instead of back.
                redo();
                return true;
            }
        });
        findViewById(R.id.btn_11).setOnLongClickListener(new View.OnLongClickListener() {        // Long press negates the shown total
            @Override
            public boolean onLongClick(View v) {
                TextView total = findViewById(R.id.txtTotal);
                String summary = total.getText().toString();
                if (!summary.startsWith("-")) {
                    summary = String.format("-%s", summary);
                    total.setText(summary);
                }
                // Returning false leaves the long press unconsumed, so the key's normal click
                // still runs on release after the minus sign is added.
                return false;
            }
        });
        // Only the first pending flag in this chain is restored, so the order of the tests sets
        // which screen wins when several flags are set. With none set, the edit state is cleared.
        drawBudgetPie();
        if (homeScreenPending)
            showItemPopup();
        else if (currencyPopupOpen) {
            showCurrencyPopup();
        } else if (autoCompleteMode) {
            showReportScreen();
        } else if (autoSaveEnabled) {
            startLoad(LoadMode.RELOAD);
        } else if (isReportShown) {
            loadSavedLists();
            if (isSortPending)
                showView(R.id.layoutReportScreen);
        } else if (autoListOpen)
            showAutoComplete();
        else if (isShareShown)
            showSaveListPopup();
        else if (isSearching)
            showRenameItemPopup();
        else if (budgetEditing)
            btnPieClicked(null);
        else if (menuOpen)
            setupMenuGrid();
        else if (isEmailPending)
            setupPriceCompare();
        else clearEditState();
        gestureDetector = new GestureDetector(this, new RowGestureListener());
        listView.setOnTouchListener(touchListener = new GestureTouchListener());
        btnFullScrClicked(null);
        // When helpStarted is set or anyFlagSet returns false, the bubble views are hidden and the
        // banner ad is enabled and loaded.
        if (helpStarted || !anyFlagSet(true, currencyCodes)) {
            hideViews(bubbleViewIds);
            bannerEnabled = true;
            loadBannerAd();
        }
        for (int inputId : inputFieldIds) {
            ((EditText) findViewById(inputId)).setInputType(capitalizationMode);
        }
    }

    private void restoreState() {
        loadCurrencies();
        displayValue = prefs.getString("CURRENT_NUMBER", "0");
        displayIsZero = prefs.getBoolean("IS_SUM_SHOWN", true);
        discountsList = prefs.getString("DISCOUNTS_LIST", "");
        taxesList = prefs.getString("TAXES_LIST", "");
        prefs2 = getSharedPreferences("com.meldatia.app.shopcalc_barcodes", MODE_PRIVATE);
        loadCurrencyMode();

        items.clear();
        historyIndex = -1;
        displayIsZero = true;
        items = loadItemList("LISTVALUES");
        isDirty = prefs.getBoolean("IS_RTL", false);
        // Unparsable stored rates fall back to a multiplier of 1 and to zero discount and tax.
        multiplier = parseDecimalOr(prefs.getString("MULTIPLIER", "1"), "1");
        discountRate = parseDecimalOr(prefs.getString("DISCOUNT", "0"), "0");
        taxRate = parseDecimalOr(prefs.getString("TAX", "0"), "0");
        reloadSuggestions();
    }

    private void shareShoppingList() {
        String timestamp = currentTimestamp();
        String listTitle = "Shopping List " + timestamp;
        String fileName = "Shopping_List_" + timestamp + ".html";
        Intent email;
        email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_SUBJECT, listTitle);
        boolean isImportCodePrinted = prefs.getBoolean("IS_IMPORT_CODE_SHOWN",true);
        String importCode = buildQuickListText();
        // With list text enabled, the body carries both the HTML and a styled-text rendering of
        // it. Otherwise it carries a short note plus, optionally, the import text.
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
        // Starting the chooser only when some app resolves avoids ActivityNotFoundException.
        if (email.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(email, getString(R.string.share_via)));
        }
    }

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
        // Discount is always taken off the full subtotal, while tax is taken from the discounted
        // remainder only when isTaxOnDiscount() is true. Taking calcPercent as rate percent of the
        // amount: subtotal 100, discount 10, tax 5 gives 90 + 4.5 = 94.5 with tax on discount, or
        // 100 + 5 - 10 = 95 without.
        return grandTotal.add(taxTotal).subtract(discountTotal);
    }

    private String buildReportHtml(String timestamp) {
        // The stored size defaults to 3, which gives a body font of 4vw.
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

    private void loadReportPage(String timestamp, final String tabTitle) {
        WebView wvReportExport = new WebView(this);
        wvReportExport.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The reference is dropped only after printing, once the page has fully loaded.
                printWebView(view, tabTitle);
                helpWebViewQuick = null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load followed links itself.
                return false;
            }
        });
        loadWebView(wvReportExport);
        // Keeps a reference so the off-screen view survives until it has been printed
        helpWebViewQuick = wvReportExport;
    }

    private void loadWebView(WebView wv) {
        final String summarizedList = buildReportHtml(currentTimestamp());
        // Together with the overview mode and wide viewport, a scale of 1 fits the whole page to
        // the view width on first display.
        wv.setInitialScale(1);
        WebSettings settings = wv.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        wv.loadDataWithBaseURL(null, summarizedList, "text/HTML", "UTF-8", null);
    }

    private int readStoredInt() {
        return prefs.getInt(confirmText, 0);
    }

    private String buildQuickListText() {
        // The block starts with a 22-underscore rule and the "#Quick List Paste Text" marker,
        // followed by one summary line per item.
        String importCode = "\n\n"
                + repeatString("_", 22)
                + "\n#Quick List Paste Text";
        for (int i = 0; i < listItems.size(); i++) {
            importCode += "\n"+ listItems.get(i).getSummary();
        }
        return importCode;
    }

    private void saveState() {
        saveList("LISTVALUES", items);
        SharedPreferences.Editor ed = prefs.edit();
        // What is stored is the text currently shown in the total field.
        ed.putString("CURRENT_NUMBER", getTotalText());
        ed.putBoolean("IS_SUM_SHOWN", displayIsZero);
        ed.apply();
    }

    private BigDecimal sumListItems() {
        BigDecimal sum = new BigDecimal(0);
        // Items are loaded before summing so that an empty in-memory list does not produce a zero
        // total.
        loadItemsIfEmpty();
        Iterator<ShopItem> items = listItems.iterator();
        boolean taxOnDiscount = isTaxOnDiscount();
        while (items.hasNext()) {
            ShopItem item = items.next();
            BigDecimal itemSum = parseDecimalOr(item.getPrice(), "0");
            BigDecimal unitPrice = itemSum.multiply(parseDecimalOr(item.getQuantity(), "1"));
            BigDecimal itemDiscount = calcPercent(unitPrice, parseDecimalOr(item.getDiscount(), "0"));
            BigDecimal baseForTax = taxOnDiscount
                    ? unitPrice.subtract(itemDiscount)
                    : unitPrice;
            BigDecimal itemTax = calcPercent(baseForTax, parseDecimalOr(item.getTax(), "0"));
            // Taking calcPercent as rate percent of the amount: price 20, quantity 3, discount 10,
            // tax 5 with tax on discount gives 60 - 6 + 2.7 = 56.7. A missing price counts as 0
            // and a missing quantity as 1.
            BigDecimal lineTotal = unitPrice.subtract(itemDiscount).add(itemTax);
            // Subtotal rows are not counted again
            if (!item.getRawName().startsWith("`__TOTAL"))
                sum = sum.add(lineTotal);
        }
        return sum;
    }

    private String getTotalText() {
        return ((TextView) findViewById(R.id.txtTotal)).getText().toString();
    }

    private Uri createShareUri(String summarizedList, String fileName) {
        String filePath = saveTextFile(summarizedList, fileName);
        if (filePath == null) return null;
        File file = new File(filePath);
        // The authority must match a FileProvider declared under the package name plus ".files".
        return FileProvider.getUriForFile(this,getPackageName() +".files", file);
    }
}
