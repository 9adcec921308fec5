package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import app.ui.FilterableListAdapter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity
    implements com.maltaisn.calcdialog.a_2.p_2 {


  static ArrayList savedItems;
  static ArrayList items=new ArrayList();
  static int selectedIndex;
  private static String displayValue="0";
  boolean homeScreenPending=false ;
  boolean currencyPopupOpen=false;
  
  BigDecimal multiplier= BigDecimal.ONE;
  BigDecimal  discountRate=BigDecimal.ZERO;
  boolean autoCompleteMode=false;
  BigDecimal taxRate=discountRate;
  private WebView reportWebView;
  int budgetHeight;
  SharedPreferences prefs2;
  private String budgetText;
  private boolean budgetEditing;
  boolean dirty=false;
  int[] inputFieldIds; 
  int[] keyRowIds;
  int[] spinnerIds;
   
  FormSnapshot dragStartPoint;
  FormSnapshot baselineSnapshot;
  FormSnapshot budgetSnapshot;
  FormSnapshot currentItemState;
  static int[] itemFieldIds={R.id.discount, R.id.quantity, R.id.itemtax, R.id.item_name, R.id.item_value};
  static int[] settingFieldIds={R.id.tax, R.id.odiscount, R.id.multiplier, R.id.local_currency,R.id.home_currency};
  static String[] autoCompleteEntries=null;
  String currencyCode;
  String autoCompleteData;
  boolean autoValueEnabled, autoTaxEnabled;
  String discountsList,taxesList;
  int localCurrencyIndex, homeCurrencyIndex;
  boolean helpStarted;

	// ── Snapshot & format helpers ────────────────────────────────────────────

	class FormSnapshot {

	    int[] fieldIds;
	    String[] values;

	    public FormSnapshot(int[] fieldIds) {

	        this.fieldIds = fieldIds;
	        this.values = new String[fieldIds.length];
	        for (int i = 0; i < fieldIds.length; i++) {
	            View v = findViewById(fieldIds[i]);
	            if (v instanceof EditText) {
	                values[i] = ((EditText) v).getText().toString();
	            } else if (v instanceof AutoCompleteTextView) {
	                values[i] = ((AutoCompleteTextView) v).getText().toString();
	            } else if (v instanceof Spinner) {
	                values[i] = "" + ((Spinner) v).getSelectedItemPosition();
	            } else {
	                values[i] = null;
	            }

	        }

	    }

	    /**
	     * Arrays.equals compares element by element and treats two nulls as equal.
	     */
	    public boolean matchesSnapshot(FormSnapshot o2) {
	        return Arrays.equals(values, o2.getValues());
	    }

	    public String[] getValues() {
	        return values;
	    }

	}

	/**
	 * Both arguments are ";"-separated settings: home currency index, travel currency index,
	 * exchange rate, tax, then discount. Only differing positions are listed as "old (new)", e.g.
	 * "3;0;1.5;10;0" against "3;0;1.5;12;0" gives "Tax/VAT: 10% (12%)".
	 */
	String describeChanges(String prev1,String newVals1) {
        String prev[]=prev1.split(";");
        String newVals[]=newVals1.split(";");
        String cl[]=getResources().getStringArray(R.array.currency_list);
        
        // The first two positions index currency_list. Index 0 shows as "NONE"; any other shows
        // the first three characters of its entry.
        int x= Integer.parseInt(prev[0]);
        prev[0]=(x==0?"NONE":cl[x].substring(0,3));
        x= Integer.parseInt(newVals[0]);
        newVals[0]=(x==0?"NONE":cl[x].substring(0,3));
        
        x= Integer.parseInt(prev[1]);
        prev[1]=(x==0?"NONE":cl[x].substring(0,3));
        x= Integer.parseInt(newVals[1]);
        newVals[1]=(x==0?"NONE":cl[x].substring(0,3));
        
        String flds[]={"Home: ", "Travel: ","Exch Rate: ","Tax/VAT: ","Discount: "};
        StringBuilder sb=new StringBuilder();
        
        for (int i=0;i<prev.length; i++) {
            if (!prev[i].equals(newVals[i])) {
                // Only positions after the exchange rate, which are tax and discount, get a "%"
                // suffix.
                String x2=i>2 ? "%" : "";
                sb.append(flds[i]+prev[i]+x2+" ("+newVals[i]+x2+")\n");
            }
        }        
        return sb.toString();
    }

	void reloadSuggestions() {
	    loadSuggestions(null);
	}
	
    void showCurrencyPopup() {
        layoutCurrencyViews();
        autoCompleteMode=false;dirty=false;
        currencyPopupOpen=true;
        homeScreenPending=false;
        findViewById(R.id.popup).setBackgroundColor(0x99000000);
        findViewById(R.id.popup).setVisibility(View.VISIBLE);       
        findViewById(R.id.currencyView).setVisibility(View.VISIBLE);
        findViewById(R.id.popupDialog).setVisibility(View.GONE);
        EditText m = (EditText)findViewById(R.id.multiplier);
        m.setText(multiplier.toString());
        EditText t = (EditText)findViewById(R.id.tax);
        EditText d = (EditText)findViewById(R.id.odiscount);
        t.setText(taxRate.toString());
        d.setText(discountRate.toString());

        // IME_FLAG_NO_EXTRACT_UI | IME_ACTION_GO
        m.setImeOptions(0x10000002);t.setImeOptions(0x10000002);d.setImeOptions(0x10000002);
        
        updateList(true);
        // baselineSnapshot stays fixed while budgetSnapshot is retaken on every edit or spinner
        // change. Comparing the two shows whether the settings were touched.
        baselineSnapshot = new FormSnapshot(settingFieldIds);     
        budgetSnapshot = new FormSnapshot(settingFieldIds);        
        TextWatcher watcher1=new TextWatcher() {
            public void afterTextChanged(Editable s) {budgetSnapshot = new FormSnapshot(settingFieldIds);};
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
        m.addTextChangedListener(watcher1);t.addTextChangedListener(watcher1);d.addTextChangedListener(watcher1);
        
        Spinner s1 = (Spinner) findViewById(R.id.local_currency);
        Spinner s2 = (Spinner) findViewById(R.id.home_currency);
        s1.setSelection(localCurrencyIndex);
        s2.setSelection(homeCurrencyIndex);
        
        AdapterView.OnItemSelectedListener sil=new AdapterView.OnItemSelectedListener() {

            public void onNothingSelected(AdapterView<?> parent) {}
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            { budgetSnapshot = new FormSnapshot(settingFieldIds);}           
        };
        s1.setOnItemSelectedListener(sil);
        s2.setOnItemSelectedListener(sil);             
    }

    /**
     * The "DECIMALS" preference is either "auto" or a digit count. In auto mode a ceiling of 0
     * forces whole numbers. Otherwise the larger of the ceiling and the locale's default is used:
     * with a locale default of 2, ceiling 3 gives 3 and ceiling 1 gives 2.
     */
    String formatCurrency(BigDecimal a,int ceiling) {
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
        // The currency symbol is blanked so only the number is returned.
        symbol.setCurrencySymbol("");
        df.setDecimalFormatSymbols(symbol);

        // Formatting the absolute value and prefixing "-" makes negatives always show a leading
        // minus, whatever the locale's negative pattern.
        BigDecimal z=a.abs();
        String sign=(a.signum()<0?"-":"");          
        String ret = null;
        try {
            ret=nf.format(z);
        } catch (Exception e) {
             ret=z.toString();
        } 
        // Non-breaking spaces that the locale places around the removed symbol are stripped.
        return sign + ret.replace("\u00A0","").trim();
    }    
    

    // entries are separated by "``_", their fields by ";`_"
    void loadSuggestions(String s) {
        if (s==null) autoCompleteData=prefs.getString("AUTOCOMPLETE",""); else autoCompleteData=s;
        if (!autoCompleteData.equals("")) {
            autoCompleteEntries=autoCompleteData.split("``_");
            ArrayList list=new ArrayList();
            for (int i=0;i<autoCompleteEntries.length;i++) {list.add(new Adjustment(autoCompleteEntries[i]));}
            Collections.sort(list,new NameComparator());
            for (int i=0;i<autoCompleteEntries.length;i++) {autoCompleteEntries[i]= list.get(i).toString();}
        } else {autoCompleteEntries=null;}                 
    }
    
    class Adjustment {
        /**
         * Missing second or third fields default to "0".
         */
        public Adjustment(String s) {
            String[] array=s.split(";`_");
            itemName= array.length>0 ? applyCapitalization(array[0]) : "";
            discount= array.length>1 ? array[1] : "0";
            tax= array.length>2 ? array[2] : "0";            

        }

        public String describe() {
            // A value made only of zeros, or an empty one, counts as absent. "0.00" still counts
            // as present, because the dot remains.
            boolean nodec=discount.replace("0","").equals("");
            boolean notax=tax.replace("0","").equals("");
            itemName=applyCapitalization(itemName);
            if (nodec && notax) return itemName;
            if (notax) return itemName+" ("+getCurrencySymbol()+discount+")";
            if (nodec) return itemName+" (T"+tax+"%)";
            return itemName+" ("+getCurrencySymbol()+discount+", T"+tax+"%)";
        }

        public String itemName;
        public String discount;
        public String tax;

        /**
         * Re-serialises with the same ";`_" separator that the constructor splits on.
         */
        public String toString() {
            return applyCapitalization(itemName)+";`_"+discount+";`_"+tax;
        }
    }
    
    class NameComparator implements Comparator {
        public int compare(Object o1,Object o2) {return compareNames((Adjustment)o1,(Adjustment)o2);}    
        public int compareNames(Adjustment o1, Adjustment o2) {return o1.itemName.compareToIgnoreCase(o2.itemName);}        
    }
        
    void showItemPopup() {
        putBooleanPref("SHOW_HELP_ADD",false);
        // A new-item form is cleared only when it is not already pending.
        if (!homeScreenPending) clearEditState();
        setupItemLayout();
        homeScreenPending = true;
        showViews(R.id.popup,R.id.popupDialog);      
        reloadSuggestions();
        findViewById(R.id.popup).setBackgroundColor(0x99000000);
        findViewById(R.id.popup).setVisibility(View.VISIBLE);
        findViewById(R.id.popupDialog).setVisibility(View.VISIBLE);
        AutoCompleteTextView t1=(AutoCompleteTextView)findViewById(R.id.item_name);
        EditText et3=(EditText)findViewById(R.id.item_value);
        EditText et2=(EditText)findViewById(R.id.quantity);
        AutoCompleteTextView et1=(AutoCompleteTextView)findViewById(R.id.discount);
        AutoCompleteTextView et4=(AutoCompleteTextView)findViewById(R.id.itemtax);

        // While texts are set in code, a threshold of 1000 keeps suggestion dropdowns from opening
        // and focus listeners are removed. Both are restored at the end of this method.
        AutoCompleteTextView[] v= {t1,et1,et4};  
        for(int i=0;i<3;i++) {
          v[i].setThreshold(1000);
          v[i].setOnFocusChangeListener(null);
        }
        
        // An empty list or an out-of-range index opens a blank new item with quantity 1, and
        // selectedIndex becomes -1.
        if (items==null||items.isEmpty()||selectedIndex<0||selectedIndex>=items.size()) {
         t1.setText("");et3.setText("");
         et2.setText("1"); et1.setText("0"); et4.setText("0");
         selectedIndex=-1;
        } else {
          ListItem item=(ListItem)(items.get(selectedIndex));
          t1.setText(item.getName());
          t1.setTag(item.getTag());
          et3.setText(item.getValue());
          et2.setText(item.getQuantity());
          et1.setText(item.getDiscount());
          et4.setText(item.getTax());                
        }
                 
        Button buttonBogo=(Button)findViewById(R.id.btnBogo);
        if (prefs.getString("BOGO_MODE","QD").equals("QD")) {
          buttonBogo.setBackgroundResource(R.drawable.bogo);
        } else {
          buttonBogo.setBackgroundResource(R.drawable.bogo50);
        }
         
        TextView txtIndex=(TextView)findViewById(R.id.txtIndex);
        if (selectedIndex==-1) {
          txtIndex.setText("*");
        } else {
         // Shown one-based. "*" marks a new item.
         txtIndex.setText(String.format("%d",findItemIndex(selectedIndex)+1));
        }
                 
        //fill autocomplete arrays here
        if (autoCompleteEntries!=null) {
           FilterableListAdapter adapter =new FilterableListAdapter(this,R.layout.autocomplete_text,R.id.text1,getAutoCompleteNames());
           t1.setAdapter(adapter);
        }
        
        discountsList=prefs.getString("DISCOUNTS_LIST","");
        if (!discountsList.equals("")) {
           // Both lists are comma-separated. A failure here only leaves the field without
           // suggestions.
           try {
             et1.setAdapter(new ArrayAdapter<String>(this.getApplicationContext(),R.layout.autocomplete_text,discountsList.split(",")));
           } catch (Exception ex) {}
        }

        taxesList=prefs.getString("TAXES_LIST","");
        if (!taxesList.equals("")) {
           try {
            et4.setAdapter(new ArrayAdapter<String>(this.getApplicationContext(),R.layout.autocomplete_text,taxesList.split(",") ));
           } catch (Exception ex) {}
        } 
                   
        updateList(true);
        // Both snapshots are taken after the fields are filled. The watchers below then retake
        // dragStartPoint on every edit.
        currentItemState=new FormSnapshot(itemFieldIds);
        dragStartPoint=new FormSnapshot(itemFieldIds);

        TextWatcher watcher2=new TextWatcher() {
            public void afterTextChanged(Editable s) {dragStartPoint=new FormSnapshot(itemFieldIds);};
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
        
        t1.addTextChangedListener(new TextWatcher() {
          public void afterTextChanged(Editable s) {
          
            String k=s.toString();
            // Typing a name that exactly matches a saved suggestion fills the value and tax fields
            // and colours them orange. Any further name change resets them to black first.
            Adjustment element=(autoValueEnabled||autoTaxEnabled ? findSuggestion(k) : null);
            et3.setTextColor(Color.parseColor("#000000"));
            et4.setTextColor(Color.parseColor("#000000"));  
            if (element!=null) {
                // The value is only filled when the saved one is non-zero. The tax is filled even
                // when it is zero.
                if (autoValueEnabled && !isZero(parseAmount(element.discount))) {
                  et3.setText(element.discount);
                  et3.setTextColor(Color.parseColor("#FF6A00"));
                }
                if (autoTaxEnabled) {et4.setText(element.tax);et4.setTextColor(Color.parseColor("#FF6A00"));}  
            }
            dragStartPoint=new FormSnapshot(itemFieldIds);
         };
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
         public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        et3.addTextChangedListener(watcher2);et2.addTextChangedListener(watcher2);
        et1.addTextChangedListener(watcher2);et4.addTextChangedListener(watcher2);

        // The name was set before the watcher was attached, so the autofill is repeated here for
        // an existing name. dragStartPoint is then retaken so it includes the filled values.
        String k=t1.getText().toString();
        Adjustment element=(autoValueEnabled||autoTaxEnabled ? findSuggestion(k) : null);
        et3.setTextColor(Color.parseColor("#000000"));
        et4.setTextColor(Color.parseColor("#000000"));
        if (element!=null) {
            if (autoValueEnabled && !isZero(parseAmount(element.discount))) {
              et3.setText(element.discount);
              et3.setTextColor(Color.parseColor("#FF6A00"));
            }
            if (autoTaxEnabled) {
              et4.setText(element.tax);
              et4.setTextColor(Color.parseColor("#FF6A00"));
            }
            dragStartPoint=new FormSnapshot(itemFieldIds);        
        } 
  
        String focusField= prefs.getString("FOCUS_FIELD","none");
        switch (focusField) {
          case ("qty") : { et2.requestFocus();toggleKeyboard(et2); break; }
          case ("disc") : { et1.requestFocus();toggleKeyboard(et1); break; } 
          case ("tax") : { et4.requestFocus();toggleKeyboard(et4); break; }
          case ("name") : { t1.requestFocus();toggleKeyboard(t1); break; }
          case ("value") : { et3.requestFocus();toggleKeyboard(et3);break; }
          // With no preferred field, focus goes to an empty name, then to an empty or "0" value.
          // Otherwise the keyboard is hidden.
          default : {
                      if (t1.getText().toString().equals("")) {
                         t1.requestFocus();toggleKeyboard(t1);
                      } else if (et3.getText().toString().equals("") || et3.getText().toString().equals("0")) {
                         et3.requestFocus();toggleKeyboard(et3);                      
                      } else {
                         hideKeyboard(t1);
                      }
          }
        }

        for(int i=0;i<3;i++) {
          AutoCompleteTextView edTxt=v[i];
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

    /**
     * Matches only on the trimmed name, ignoring case. A blank name returns null.
     */
    Adjustment findSuggestion(String name) {
        String k=name.trim();
        if (k.equals("")) return null; 
        // This cheap substring check on the raw data skips parsing each entry when there can be no
        // match. With empty data it also returns before the null autoCompleteEntries is touched.
        if (!autoCompleteData.toLowerCase().contains(k.toLowerCase())) return null;
        for (int i=0;i<autoCompleteEntries.length;i++) {
            Adjustment element=new Adjustment(autoCompleteEntries[i]);
            if (element.itemName.equalsIgnoreCase(k)) {return element;}
        }

        return null;
    }
         
 }
