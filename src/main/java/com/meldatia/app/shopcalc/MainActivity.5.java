package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.ui.FilterableListAdapter;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements com.maltaisn.calcdialog.a_2.p_2 {
   static ArrayList savedItems;
   public static int activeItem;
   static String[] autoCompleteEntries = null;
   static ArrayList items = new ArrayList();
   String listName;
   String currency;
   String homeCurrencySymbol;
   int localCurrencyIndex;
   int homeCurrencyIndex;
   int budgetHeight;
   int fontScale;
   GridView menuGrid;
   int capitalizationMode;
   FormSnapshot budgetSnapshot;
   int reportFontSize;
   SharedPreferences prefs2;
   BigDecimal totalAmount;
   private String currentInput;
   int decimalPlaces2;
   String itemName;
   private WebView reportWebView;
   ArrayList listItems = new ArrayList();
   boolean menuOpen = false;
   boolean showSaveGuard = false;
   boolean isShareShown = false;
   BigDecimal multiplier = BigDecimal.ONE;
   String searchText = "";
   int currencyModeNone = 0;
   int currencyModeSymbol = 1;
   int currencyModeCode = 2;
   boolean isReportShown = false;
   boolean dirty = false;
   boolean isSearching = false;
   final String currencyCode2;
   final String currencyName;
   MultiAutoCompleteTextView quickListInput;
   String previousQuickText;
   int actionBarLevel;
   String[] currencyNames;
   int[] emptyListMenuIcons;
   boolean isQuickMenuVisible;
   int autoSaveDelay;
   int[] spinnerIds;

   enum LoadMode {
      NEW,
      RELOAD,
      POPULATE
   }

   class GestureTouchListener implements View.OnTouchListener {
      public boolean onTouch(View view, MotionEvent event) {
         return MainActivity.this.gestureDetector.onTouchEvent(event);
      }
   }

   class Adjustment {
      public String itemName;
      public String discount;
      public String tax;

      public Adjustment(String entry) {
         // An entry is "name;`_discount;`_tax", e.g. "milk;`_0.50;`_5" gives discount "0.50" and
         // tax "5". Missing fields default to "0", and the name goes through applyCapitalization.
         String[] parts = entry.split(";`_");
         this.itemName = parts.length > 0 ? MainActivity.this.applyCapitalization(parts[0]) : "";
         this.discount = parts.length > 1 ? parts[1] : "0";
         this.tax = parts.length > 2 ? parts[2] : "0";
      }

      public String describe() {
         // A field counts as unset only when nothing is left after removing every '0'. So "0" and
         // "" are unset, but "0.00" keeps its dot and counts as set.
         boolean noDiscount = this.discount.replace("0", "").equals("");
         boolean noTax = this.tax.replace("0", "").equals("");
         this.itemName = MainActivity.this.applyCapitalization(this.itemName);
         String name = this.itemName;
         // Output forms are "name", "name (sym0.50)", "name (T5%)" or "name (sym0.50, T5%)", where
         // sym is the current currency symbol.
         if (noDiscount && noTax) {
            return name;
         } else {
            StringBuilder builder = new StringBuilder();
            builder.append(name);
            String suffix;
            if (noTax) {
               builder.append(" (");
               builder.append(MainActivity.this.getCurrencySymbol());
               builder.append(this.discount);
               suffix = ")";
            } else if (noDiscount) {
               builder.append(" (T");
               builder.append(this.tax);
               suffix = "%)";
            } else {
               builder.append(" (");
               builder.append(MainActivity.this.getCurrencySymbol());
               builder.append(this.discount);
               builder.append(", T");
               builder.append(this.tax);
               suffix = "%)";
            }

            builder.append(suffix);
            return builder.toString();
         }
      }

      /**
       * Writes the same ";`_" layout the constructor reads, so an entry can be parsed, edited and
       * stored again.
       */
      public String toString() {
         StringBuilder builder = new StringBuilder();
         builder.append(MainActivity.this.applyCapitalization(this.itemName));
         builder.append(";`_");
         builder.append(this.discount);
         builder.append(";`_");
         builder.append(this.tax);
         return builder.toString();
      }
   }

   void showQuickListPopup(LoadMode mode) {
      // Items must be loaded before POPULATE reads listItems below.
      this.loadItemsIfEmpty();
      this.setupQuickList();
      this.clearEditState();
      this.reloadSuggestions();
      // After the help has been shown, the flag is stored as false so it is not shown again.
      if (this.anyFlagSet(true, "SHOW_HELP_QUICK")) {
         this.showQuickListHelp();
         this.putBooleanPref("SHOW_HELP_QUICK", false);
      }

      this.dirty = true;
      this.findViewById(R.id.popup).setBackgroundColor(-1728053248);
      this.findViewById(R.id.popup).setVisibility(0);
      this.findViewById(R.id.quickListView).setVisibility(0);
      this.quickListInput.setImeOptions(268435458);
      if (mode == LoadMode.NEW) {
         this.btnClearQuickClicked((View) null);
      } else if (mode == LoadMode.POPULATE) {
         if (this.listItems.isEmpty()) {
            this.btnClearQuickClicked((View) null);
         } else {
            // The quick text is a header line, then one summary line per item, then a trailing
            // newline. The cursor is placed at the end so typing continues on a new line.
            String quickText = "# Shopping list loaded into Quick List\n";

            for (int i = 0; i < this.listItems.size(); ++i) {
               StringBuilder lineBuilder = new StringBuilder();
               lineBuilder.append(quickText);
               lineBuilder.append("\n");
               lineBuilder.append(((ListItem) this.listItems.get(i)).getSummary());
               quickText = lineBuilder.toString();
            }

            StringBuilder textBuilder = new StringBuilder();
            textBuilder.append(quickText);
            textBuilder.append("\n");
            String loadedText = textBuilder.toString();
            this.quickListInput.setText(loadedText);
            this.quickListInput.setSelection(loadedText.length());
            this.previousQuickText = loadedText;
         }
      }

      if (autoCompleteEntries != null) {
         FilterableListAdapter adapter = new FilterableListAdapter(this, R.layout.autocomplete_text, R.id.text1, this.getAutoCompleteNames());
         this.quickListInput.setAdapter(adapter);
         // Each line of the quick list is one token; completion ends at the next space
         this.quickListInput.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            // The token ends at the first space after the cursor, or at the end of the text.
            public int findTokenEnd(CharSequence text, int cursor) {
               int length = text.length();

               for (int i = cursor; i < length; ++i) {
                  if (text.charAt(i) == ' ') {
                     return i;
                  }
               }

               return length;
            }

            // The token runs from the start of the current line. On the first line there is no
            // preceding newline, so this returns the cursor itself and nothing is offered for
            // completion.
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
                  // Copying the spans onto the new string keeps any styling the adapter attached
                  // to the completed text.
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
            // While the quick menu is visible, edits skip the inline adjustments and the dropdown
            // repositioning.
            if (!MainActivity.this.isQuickMenuVisible) {
               MainActivity.this.applyInlineAdjustments();
            }

         }

         public void beforeTextChanged(CharSequence text, int start, int count, int after) {
         }

         public void onTextChanged(CharSequence text, int start, int before, int count) {
            if (!MainActivity.this.isQuickMenuVisible) {
               int height = MainActivity.this.quickListInput.getHeight();
               // The suggestion dropdown takes the right half of the screen and is lifted by the
               // field's height.
               MainActivity.this.quickListInput.setDropDownWidth(MainActivity.this.screenWidth / 2);
               MainActivity.this.quickListInput.setDropDownVerticalOffset(-height);
               MainActivity.this.quickListInput.setDropDownHorizontalOffset(MainActivity.this.screenWidth / 2);
            }

         }
      };
      this.toggleKeyboard(this.quickListInput);
      String currentText = this.quickListInput.getText().toString();
      int length = currentText.length();
      // Setting the text again and selecting its end puts the cursor after the last line.
      // previousQuickText then matches what is shown.
      this.quickListInput.setText(currentText);
      this.quickListInput.setSelection(length);
      this.quickListInput.addTextChangedListener(watcher);
      this.previousQuickText = currentText;
   }

   ArrayList getCheckedItems() {
      ArrayList checkedItems = new ArrayList();

      for (int i = 0; i < autoCompleteEntries.length; ++i) {
         StringBuilder keyBuilder = new StringBuilder();
         keyBuilder.append("0");
         keyBuilder.append("_");
         keyBuilder.append(i);
         // Check states are keyed "0_<index>". The scan stops at the first index that has no key,
         // so checks after a gap are never collected.
         if (!CheckStates.states.containsKey(keyBuilder.toString())) {
            break;
         }

         StringBuilder stateKeyBuilder = new StringBuilder();
         stateKeyBuilder.append("0");
         stateKeyBuilder.append("_");
         stateKeyBuilder.append(i);
         if (CheckStates.states.get(stateKeyBuilder.toString()) == CheckStates.CheckState.CHECKED) {
            Adjustment adjustment = new Adjustment(autoCompleteEntries[i]);
            // Each checked entry becomes a ListItem from its name, discount and tax, plus the
            // fixed values "1" and "0".
            checkedItems.add(new ListItem(adjustment.itemName, adjustment.discount, "1", "0", adjustment.tax));
         }
      }

      return checkedItems;
   }

   void loadCurrencies() {
      String[] currencyList = this.getResources().getStringArray(R.array.currency_list);
      this.searchText = BaseAdActivity.prefs.getString("LOCAL_CURRENCY", "");
      // If the stored code matches no entry, the index and symbol keep whatever values they had
      // before.
      if (this.searchText.equals("")) {
         this.localCurrencyIndex = 0;
         this.currency = "";
      } else {
         // Index 0 is skipped and means "no currency". The first entry starting with the stored
         // code wins. Fields are ';'-separated: field 0 is the code and field 2 the symbol.
         for (int i = 1; i < currencyList.length; ++i) {
            if (currencyList[i].startsWith(this.searchText)) {
               this.localCurrencyIndex = i;
               this.currency = currencyList[i].split(";")[2];
               break;
            }
         }
      }

      this.listName = BaseAdActivity.prefs.getString("HOME_CURRENCY", "");
      if (this.listName.equals("")) {
         this.homeCurrencyIndex = 0;
         this.homeCurrencySymbol = "";
      } else {
         for (int i = 1; i < currencyList.length; ++i) {
            if (currencyList[i].startsWith(this.listName)) {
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
      // The scale is capped at 6 decimals. For example, 19.99 at 8 percent with 2 places gives
      // 1.5992, which rounds half-up to 1.60.
      return amount.multiply(percent).divide(new BigDecimal(100), Math.min(6, this.decimalPlaces2), RoundingMode.HALF_UP);
   }

   /**
    * The reverse of loadCurrencies: it rebuilds the codes (searchText, listName) and the symbols
    * from the selected indices.
    */
   void syncCurrencyNames() {
      String[] currencyList = this.getResources().getStringArray(R.array.currency_list);
      String[] parts;
      if (this.localCurrencyIndex == 0) {
         this.currency = "";
         this.searchText = "";
      } else {
         parts = currencyList[this.localCurrencyIndex].split(";");
         this.searchText = parts[0];
         this.currency = parts[2];
      }

      if (this.homeCurrencyIndex == 0) {
         this.homeCurrencySymbol = "";
         this.listName = "";
      } else {
         parts = currencyList[this.homeCurrencyIndex].split(";");
         this.listName = parts[0];
         this.homeCurrencySymbol = parts[2];
      }

   }

   void showRenameItemPopup() {
      this.clearEditState();
      // Nothing is shown unless there is a non-empty current input. It is the preference key for
      // the saved name.
      if (this.currentInput != null && !this.currentInput.equals("")) {
         EditText titleEdit = (EditText) this.findViewById(R.id.rename_item_title);
         titleEdit.setImeOptions(301989890);
         titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
               if (actionId == 2) {
                  MainActivity.this.btnRenameItemClicked((View) null);
               }

               return false;
            }
         });
         this.isSearching = true;
         this.findViewById(R.id.popup).setBackgroundColor(-1728053248);
         this.findViewById(R.id.popup).setVisibility(0);
         this.findViewById(R.id.renameItem).setVisibility(0);
         if (this.isPortrait()) {
            // Sizes follow screen width. At 1080px, buttons are 135, text 67, and the field is 877
            // by 101.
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
         // The "BC:" prefix is hidden only in the label. The lookup key and the tag keep the full
         // input.
         if (!this.currentInput.startsWith("BC:")) {
            labelBuilder.append(this.currentInput);
         } else {
            labelBuilder.append(this.currentInput.substring(3));
         }

         ((TextView) this.findViewById(R.id.label_rename_item)).setText(labelBuilder.toString());
         String savedName = this.prefs2.getString(this.currentInput, "");
         // A previously saved name is preferred. Otherwise the raw input is offered for editing.
         titleEdit.setText(savedName.equals("") ? this.currentInput : savedName);
         titleEdit.setTag(this.currentInput);
         // Consuming touches inside the panel keeps them from reaching the outer popup, where a
         // touch would confirm.
         this.findViewById(R.id.renameItem).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
               return true;
            }
         });
         this.findViewById(R.id.popup).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
               // Every event is consumed, but only action 0 confirms, so one tap triggers one
               // confirmation.
               if (event.getAction() != 0) {
                  return true;
               } else {
                  MainActivity.this.confirmSaveItem();
                  return true;
               }
            }
         });
      }

   }

   String getCurrencyLabel(boolean local) {
      String empty = "";
      String label;
      // budgetHeight holds the currency display mode. Local labels come from the local currency,
      // others from the home currency, and mode "none" always gives "".
      if (local) {
         if (this.budgetHeight == this.currencyModeSymbol) {
            label = this.currency;
         } else if (this.budgetHeight == this.currencyModeCode) {
            label = this.searchText;
         } else {
            label = "";
         }
      } else if (this.budgetHeight == this.currencyModeSymbol) {
         label = this.homeCurrencySymbol;
      } else if (this.budgetHeight == this.currencyModeCode) {
         label = this.listName;
      } else {
         label = "";
      }

      return label != null ? label : empty;
   }

   void loadCurrencyMode() {
      String mode = BaseAdActivity.prefs.getString("CURRENCY_MODE", "symbol");
      // Any stored value other than "none" or "symbol" falls back to code mode.
      if (mode.equals("none")) {
         this.budgetHeight = this.currencyModeNone;
      } else if (mode.equals("symbol")) {
         this.budgetHeight = this.currencyModeSymbol;
      } else {
         this.budgetHeight = this.currencyModeCode;
      }

   }

   void showReportScreen() {
      int[] actionIds = new int[]{R.id.ract_zoom_in, R.id.ract_zoom_out, R.id.ract_copy_list, R.id.ract_email_list, R.id.ract_share_list, R.id.ract_print_list};
      // Metrics must be read before shortSide is used for the action sizes.
      this.readDisplayMetrics();
      int actionSize = this.shortSide / 8;
      this.loadItemsIfEmpty();
      this.applyLayoutToViews(actionIds, actionSize, actionSize, 0);
      View reportView = this.findViewById(R.id.layoutReportScreen);
      if (this.listItems != null && !this.listItems.isEmpty()) {
         reportView.setVisibility(0);
         // The report font size defaults to 3 when none is stored.
         this.reportFontSize = BaseAdActivity.prefs.getInt("RLIST_FONT_SIZE", 3);
         this.loadWebView(this.reportWebView);
         this.isReportShown = true;
      } else {
         this.showMessage("List is empty. Report not available.");
         this.isReportShown = false;
         reportView.setVisibility(8);
      }

   }

   public int dpToPx(float dp) {
      float density = this.getResources().getDisplayMetrics().density;
      // Adding 0.5 before truncating rounds positive results to the nearest pixel. For example,
      // 10dp at density 2.75 gives 27.5 + 0.5, which becomes 28.
      return (int) (dp * density + 0.5F);
   }

   ArrayList loadItemList(String key) {
      ArrayList itemList = new ArrayList();
      String stored = BaseAdActivity.prefs.getString(key, "");
      String[] entries = new String[0];
      // An empty or missing preference gives an empty list rather than one blank item.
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
            String entry = entries[i];
            itemList.add(i, new ListItem(entry));
         }
      }

      return itemList;
   }

   void showSaveListPopup() {
      // With the guard on, edit state is left as is and tapping the guard confirms the save
      // instead.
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
               // Each non-empty line in the list database file counts as one saved list.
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
               // At the limit the save popup is never opened. The dialog is the only way forward.
               return;
            }
         }

         this.isShareShown = true;
         this.findViewById(R.id.popup).setBackgroundColor(-1728053248);
         this.findViewById(R.id.popup).setVisibility(0);
         this.findViewById(R.id.saveList).setVisibility(0);
         // The old outside-tap handler is dropped before the save panel's own handler is installed
         // below.
         this.findViewById(R.id.popup).setOnTouchListener(null);
         CompoundButton saveItemsOnly = (CheckBox) this.findViewById(R.id.chkSaveItemsOnly);
         saveItemsOnly.setChecked(false);
         this.setTextSize2(saveItemsOnly, this.shortSide / 20);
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

         // The timestamp is the suggested title, and the tag keeps it for comparison with what the
         // user enters.
         String title = this.currentTimestamp();
         EditText titleEdit = (EditText) this.findViewById(R.id.save_title);
         titleEdit.setText(title);
         titleEdit.setTag(title);
         titleEdit.setImeOptions(301989890);
         titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
               if (actionId == 2) {
                  MainActivity.this.btnSaveListClicked((View) null);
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
               if (event.getAction() != 0) {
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
      // text must not be null, because trim runs outside the try. Blank or non-numeric text gives
      // 0, while "NaN" and "Infinity" parse as such.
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
      // Form fields are captured before leaving, and RESTART is reset. Request code 100 identifies
      // the result from preferences.
      this.captureFormFields();
      this.putBooleanPref("RESTART", false);
      this.startActivityForResult(intent, 100);
   }
}
