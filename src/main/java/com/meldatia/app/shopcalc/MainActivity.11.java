package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import com.maltaisn.calcdialog.CalcDialog;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements CalcDialog.CalcDialogCallback {

	static int selectedIndex;
	public static int activeItem;
	private static final String[] keypadLabels = {"0","1","2","3","4","5","6","7","8","9",".","+="};
	static String[] autoCompleteEntries = null;
	static ArrayList items = new ArrayList();
	private static String lastValue = "0";

	String currencyCode;
	int localCurrencyIndex;
	int homeCurrencyIndex;
	boolean autoValueEnabled;
	int fontSize;
	boolean autoTaxEnabled;
	String currency;
	int itemsPerPage;
	int actionBarLevel;
	int fontSizeIndex;
	SharedPreferences prefs2;
	private String currentInput;
	private int childrenVisited;
	private int childrenIncluded;
	int groupsVisited;
	int groupsIncluded;
	ExpandableListView ingredientListView;
	ExpandableListView autoList;
	boolean isDirty;
	List savedListHeaders;
	Context appContext=this;
	ArrayList listItems = new ArrayList();
	ArrayList displayedIndices = new ArrayList();
	BigDecimal multiplier=BigDecimal.ONE;
	BigDecimal taxRate=BigDecimal.ZERO;
	BigDecimal discountRate=BigDecimal.ZERO;
	boolean dirty=false;
	Map savedListChildren;
	Map autoListChildren;
	MultiAutoCompleteTextView quickListInput;
	String autoCompleteData;
	int capitalizationMode;
	boolean expandAll;
	private String currentVersion;
	String selectedListName;
	String selectedListSettings;
	boolean checkAll;
	CheckStates.State checkState;
	boolean autoSaveEnabled;
	int autoCompleteMargin;
	int autoCompleteLimit;
	int[] keyRowIds;
	int[] spinnerIds;
	String[] currencyLabels;
	int[] buttonIds;

	public void imgBackClicked(View v){
		onBackPressed();
	}
	
	void updateItemName(int index, String newName, boolean save){
		ListItem listItem;

		listItem = new ListItem((ListItem) items.get(index));
		listItem.setName(newName);
		items.set(index,listItem);
		
		// Without save, only the in-memory list changes.
		if (save)
			saveList("LISTVALUES", items);
	}
	
	/**
	 * Puts newValue at the front of the comma-separated list under theKey and keeps at most
	 * maxItems entries. A blank value, or one already present, leaves the preference untouched.
	 */
	void addUniqueValue(String theKey, String newValue, String theValues, int maxItems){
		
		String[] previousValues;
	    StringBuffer buffer;
	    
		theValues=theValues.trim();
		newValue=newValue.trim();
		
		if (newValue.equals("")) return; // ignore blank values
		
		if (theValues.equals("")) {
			putStringPref(theKey, newValue);
		} else{
			// Wrapping both sides in commas matches whole entries only, so "ab" is not found
			// inside "abc,d".
			if (("," + theValues + ",").contains("," + newValue + ",")) return; // entry present, so exit
			previousValues=theValues.split(",");
			
			buffer=new StringBuffer(newValue);
			// The loop stops at maxItems-1 to leave room for the new value. For example, maxItems
			// 3 with "a,b,c" and the new value "d" stores "d,a,b".
			for (int i=0;i<previousValues.length && i<(maxItems-1); i++) 
				buffer.append("," + previousValues[i]);
			putStringPref(theKey,buffer.toString());
		}
	}

    void captureFormFields(){
		// Any failure ends the copying silently, and the banner ad is destroyed either way.
		try{
			int index=0; while(index< keyRowIds.length){
				currencyLabels[index] = ((TextView)findViewById(keyRowIds[index])).getText().toString();
				index++;
			}
			index=0; while(index<spinnerIds.length){
				buttonIds[index] = ((Spinner)findViewById(spinnerIds[index])).getSelectedItemPosition();
				index++;
			}
		} catch (Exception e){
		}	
		destroyBannerAd();
	}
	
	class Adjustment{
		public String itemName;
		public String discount;
		public String tax;
		
		public Adjustment(String theName){
			// Expects "name;`_discount;`_tax". Missing parts default to "0", and toString writes
			// the same layout back.
			String[] components=theName.split(";`_");
			itemName= components.length > 0 ? applyCapitalization(components[0]) : "";
			discount=components.length>1 ? components[1] : "0";
			tax=components.length>2 ? components[2] : "0";
		}

		public String describe(){
			String descriptor;
			// A value made only of zeros, or an empty one, counts as absent. "0.0" does not, since
			// the "." remains. For example, discount "5" with tax "0" gives "name (symbol5)".
			boolean noDiscount = discount.replace("0","").equals("");
			boolean noTax=tax.replace("0","").equals("");
			
			// describe also stores the capitalized name back into itemName.
			itemName = applyCapitalization(itemName);
			if (noDiscount && noTax) return itemName;
			if (noTax) return itemName + " (" + getCurrencySymbol() + discount + ")";
			if (noDiscount) return itemName + " (T" + tax + "%)";
			descriptor=itemName + " (" + getCurrencySymbol() + discount + ", T" + tax + "%)";
			return descriptor;
		}
		
		@Override
		public String toString(){
			return applyCapitalization(itemName) + ";`_" + discount + ";`_" + tax;
		}
	}

	// Returns the list text holding only the unchecked items of the given group, or null if none are left.
	String getUncheckedListText(String listText, int group){
		// The visit counters grow even when a fully checked group is skipped.
		groupsVisited++;
		if (CheckStates.states.get("" + group) == CheckStates.State.CHECKED) return null;
		groupsIncluded++;
		
		SavedList savedList = new SavedList(listText);
		String[] children = savedList.content.split("<~>");
		StringBuilder builder = new StringBuilder();
		for (int i=0; i<children.length; i++){
			childrenVisited++;
			// A child with no stored state is left out. Only UNCHECKED and XUNCHECKED children are
			// kept.
			CheckStates.State state = (CheckStates.State) CheckStates.states.get(group + "_" + i);
			if (state == CheckStates.State.UNCHECKED || state == CheckStates.State.XUNCHECKED){
				if (!builder.toString().equals("")) builder.append("<~>");
				builder.append(children[i]);
				childrenIncluded++;
			}
		}
		if (builder.toString().equals("")) return null;
		
		savedList.content = builder.toString();
		String result = savedList.serialize();
		if (result != null && !result.equals("")) return result;
		return null;
	}
	
	/**
	 * fallback must itself parse, or the constructor in the catch throws out of this method.
	 */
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
		
		// Keys without "_" are group indices, and keys "g_c" are children.
		for (Map.Entry entry : (Set<Map.Entry>) CheckStates.states.entrySet()){
			String key = (String) entry.getKey();
			CheckStates.State value = (CheckStates.State) entry.getValue();
			if (value != CheckStates.State.CHECKED && value != CheckStates.State.XCHECKED){
				// A MIXED group means a partly checked list, which stops the list settings from
				// loading.
				if (!key.contains("_") && value == CheckStates.State.MIXED) hasMixedGroup = true;
				continue;
			}
			if (key.contains("_")){
				// child key in the form group_child
				String[] parts = key.split("_");
				int group = Integer.parseInt(parts[0]);
				int child = Integer.parseInt(parts[1]);
				String itemText = (String) ((List) savedListChildren.get(savedListHeaders.get(group))).get(child);
				list.add(new ListItem(itemText));
				continue;
			}
			// This is the first checked group in map iteration order. It is used only when exactly
			// one group is checked.
			if (firstCheckedGroup == -1) firstCheckedGroup = Integer.parseInt(key);
			checkedGroups++;
		}
		
		if (!hasMixedGroup && checkedGroups == 1 && loadListSettings){
			selectedListName = getCurrentListName();
			// The fourth "``_" field of the header holds the settings.
			loadSettings(selectedListSettings = ((String) savedListHeaders.get(firstCheckedGroup)).split("``_")[3]);
		} else{
			selectedListName = "";
			selectedListSettings = "";
		}
		return list;
	}

	String buildSideBySideHtml(String[] entries, String[] items){
		int maxEntries, entryLength, itemsLength, i;  
		boolean newTotalEntries=false;
		String fillCharacter;
		String item, entry;
		String result="";
		
		if (entries==null || items==null) return result;
		
		entryLength=entries.length;
		itemsLength=items.length;
		maxEntries = entryLength>itemsLength ? entryLength : itemsLength;
		
		for(i=0;i<maxEntries;i++){
			entry=safeElementAt(entries,i);
			item=safeElementAt(items,i);
			
			if (entry.startsWith("<b>TOTAL") || entry.startsWith("<b>Sub Total"))
				newTotalEntries=true;
			
			// dots on the first line and on the total lines up to the Grand TOTAL line
			fillCharacter = i==0 || newTotalEntries ? "." : "&nbsp;";
			// The Grand TOTAL line still gets dots, because the fill was chosen before the flag is
			// cleared.
			if (entry.startsWith("<b>Grand TOTAL")) newTotalEntries=false;
			
			// When isDirty, the two columns swap order and each is wrapped in U+202D
			// (left-to-right override) and U+202C (pop directional formatting), so the row keeps a
			// left-to-right layout.
			if (isDirty){
				result += "\u202d" + padText(item, actionBarLevel, fillCharacter) + "\u202c" +
						"\u202d" + padToWidth(entry, itemsPerPage, fillCharacter) + "\u202c<br/>";
			} else{
				result += padText(entry, itemsPerPage, fillCharacter) +
						padToWidth(item, actionBarLevel, fillCharacter) + "<br/>";
			}
		}
		return result;
	}

	
	void importItems(boolean addToList){
		String[] entries;
		Adjustment adjustment;
		ListItem item;
		
		listItems.clear();
		int itemCount=0;
		// With addToList false, the old items are dropped before parsing.
		if (!addToList) items.clear();
		
		entries = quickListInput.getText().toString().split("\\n");
		
		displayedIndices.clear();
		boolean autoValue, autoTax;

		for (int index=0; index<entries.length; index++){
			item=parseItemLine(entries[index]);
			
			if (item != null){

				// Auto fill applies only where the line's price or tax is zero. findSuggestion
				// runs only when one of them applies.
				autoValue = autoValueEnabled && (isZero(parseAmount(item.getPrice())));
				autoTax = autoTaxEnabled && (isZero(parseAmount(item.getTax())));
				adjustment = !(autoValue || autoTax) ? null : findSuggestion(item.getName());
				if (adjustment != null){
					// The middle field of an autocomplete entry holds the stored price, which
					// Adjustment reads into its discount field, so the price is taken from there.
					if (autoValue) item.setPrice(adjustment.discount);
					if (autoTax) item.setTax(adjustment.tax);
				}
				items.add(item);
				itemCount++;
				// displayedIndices records the positions of the items just added.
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
		
		// An empty list removes the key instead of storing empty text.
		if (theList.size()>0){
			editor.putString(listName, serializeList(theList));
		}
		else editor.remove(listName);
		editor.apply();
	}

	@Override
	public void onValueEntered(int callBackId, BigDecimal value){
		// A zero value, or any other callback id, adds nothing.
		if (callBackId == 0 && isZero(value) == false){
			ListItem newItem = new ListItem("", value.toString(),"1", "0", "0", "");
			items.add(newItem);
			
			refreshList();
			showMessage("Item with price " + value.toPlainString() + " added.");
		}
	}

	String serializeList(ArrayList theList){return serializeItems(theList, false,true);}
	
	// Stores a name with its price and tax in the autocomplete data, replacing an earlier entry of the same name.
	void rememberAutoComplete(String name, String price, String tax){
		// The name needs at least two characters.
		if (name.length() < 2) return;
		// the name needs at least one letter
		if (name.length() - name.replaceAll("[\\p{L}\\p{M}]", "").length() < 1) return;
		
		int start;
		// Once the entries outgrow autoCompleteLimit, the oldest ones at the front are dropped.
		// For example, with a limit of 100, a margin of 10 and 105 entries, copying starts at
		// index 90, keeping 15 entries plus the new one.
		if (autoCompleteEntries != null && autoCompleteEntries.length > autoCompleteLimit)
			start = autoCompleteLimit - autoCompleteMargin;
		else
			start = 0;
		
		StringBuilder builder = new StringBuilder();
		if (autoCompleteEntries != null){
			String previousEntry = "";
			for (int i=start; i<autoCompleteEntries.length; i++){
				// Names match case-insensitively. A matching entry is taken out here and added
				// again at the end, so it counts as the newest.
				if (autoCompleteEntries[i].split(";`_")[0].equalsIgnoreCase(name))
					previousEntry = autoCompleteEntries[i];
				else
					builder.append((builder.length() == 0 ? "" : "``_") + autoCompleteEntries[i]);
			}
			if (!previousEntry.equals("")){
				// a zero price keeps the price stored before
				String[] parts = previousEntry.split(";`_");
				String previousPrice = parts.length > 1 ? parts[1] : "0";
				// A zero price keeps the price stored before, but the tax is always replaced.
				builder.append("``_" + name + ";`_" + (isZero(parseAmount(price)) ? previousPrice : price) + ";`_" + tax);
			} else{
				builder.append("``_" + name + ";`_" + price + ";`_" + tax);
			}
		} else{
			builder.append(name + ";`_" + price + ";`_" + tax);
		}
		
		autoCompleteData = builder.toString();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AUTOCOMPLETE", autoCompleteData);
		editor.apply();
		setupAutoComplete(autoCompleteData);
	}
	
	// Joins the items with "<~>", leaving out the total rows.
	String serializeItems(ArrayList list, boolean namesOnly, boolean forStorage){
		if (list.size() > 0){
			Iterator iterator = list.iterator();
			StringBuilder builder = new StringBuilder();
			while (iterator.hasNext()){
				ListItem item = (ListItem) iterator.next();
				String title = item.getTitle();
				// Rows whose title starts with "`__TOTAL" are never written.
				if (!title.startsWith("`__TOTAL")){
					String separator = "<~>";
					if (namesOnly){
						ListItem nameOnly = new ListItem(title, "", "", "", "");
						StringBuilder entry = new StringBuilder();
						// The separator goes only between entries, never before the first.
						if (builder.length() == 0) separator = "";
						builder.append(entry.append(separator).append(nameOnly.toString()).toString());
						continue;
					}
					StringBuilder entry = new StringBuilder();
					if (builder.length() == 0) separator = "";
					builder.append(entry.append(separator).append(forStorage ? item.toStorageString() : item.toString()).toString());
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
		// Index 0 stores an empty code. Other entries use their first three characters, so every
		// entry needs at least three.
		if (localCurrencyIndex==0) editor.putString("LOCAL_CURRENCY", "");
        else editor.putString("LOCAL_CURRENCY", currencyNames[localCurrencyIndex].substring(0, 3));
        if (homeCurrencyIndex==0) editor.putString("HOME_CURRENCY", "");
        else editor.putString("HOME_CURRENCY", currencyNames[homeCurrencyIndex].substring(0, 3));
        editor.apply();
        
	}
	
	ListItem newItem(String itemString){
		return new ListItem(itemString);
	}

	public void menuClicked(View v){
		setupMenuGrid();
	}
	
	class GestureTouchListener implements View.OnTouchListener{
		@Override
        public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
		
	}
	
	String applyCapitalization(String toCapitalize){
		if (toCapitalize.length()==0) return toCapitalize;
		if (capitalizationMode==InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) return toCapitalize.toUpperCase();

		char[] chars=toCapitalize.toCharArray();
		int i;
		
		if (capitalizationMode==InputType.TYPE_TEXT_FLAG_CAP_WORDS){
			for(i=0;i<chars.length;i++){
				// Only a space starts a new word, and all other letters are lowercased. "hELLO
				// wORLD" gives "Hello World".
				if (i==0 || chars[i-1]==' ')
					chars[i]=Character.toUpperCase(chars[i]);
				else
					chars[i]=Character.toLowerCase(chars[i]);
			}
			return new String(chars);
		}
		else if (capitalizationMode==InputType.TYPE_TEXT_FLAG_CAP_SENTENCES){
			// Only the first character is uppercased. "ABC. DEF" gives "Abc. def".
			chars[0]=Character.toUpperCase(chars[0]);
			for(i=1;i<chars.length;i++) chars[i]=Character.toLowerCase(chars[i]);
			return new String(chars);
		}
		else
			return toCapitalize;
				
	}
	
	/**
	 * Fields, separated by ";", are local currency index, home currency index, multiplier, tax and
	 * discount. An empty field keeps the current value.
	 */
	void loadSettings(String settings){
		
		String[] values = settings.split(";");
		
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
		// The values are stored before the names are synced and the list is rebuilt.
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
		int remoteIndex, spokenItemCount, removedItemCount;
		ArrayList<String> result, spokenItems;
		String itemsText, barCode, spokenItem, spokenWord;
		StringBuffer mergedItems;
		boolean autoValue, autoTax;
		Adjustment adjustment;
		ListItem item;
		
		switch(requestCode){
			
			case 100: // settings
				boolean restart;
				restart=prefs.getBoolean("RESTART",false);
				if (restart){
					// The flag is cleared before recreate, so the next return from settings
					// restores the form instead.
					putBooleanPref("RESTART",restart=false);
					showMessage("Data restored successfully!");
					// items is static and outlives recreate, so it is reloaded first.
					items=loadItemList("LISTVALUES");
					recreate();
				}
				else
					restoreFormState();
				
				break;

			case 1234: // speech input
				try{
					if (resultCode == RESULT_OK ) {
						result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
						spokenItems=new ArrayList();
						if (result.size()>0){
							words=result.get(0).split("\\s+");
							
							// a spoken "undo" reverts the last change
							if (words.length==1 && words[0].equals("undo")){
								// Only one earlier version is held, and it is cleared after use,
								// so a second undo reports nothing.
								if (currentVersion.equals(""))
									showMessage("Nothing to UNDO");
								else{
									quickListInput.setText(currentVersion);
									currentVersion="";
									showMessage("UNDO Success. Last changes reverted.");
								}
								return;
							}
							
							// "remove" or "delete" followed by words drops the lines starting with any of these words
							if (words.length>1 && (words[0].equals("remove") || words[0].equals("delete"))){
								
								StringBuilder inputListText = new StringBuilder(quickListInput.getText().toString());
								
								entries = inputListText.toString().split("\\n");
								StringBuilder resultText = new StringBuilder();
								removedItemCount=0;
								
								for(int i=0; i<entries.length; i++){
									entries[i] = entries[i].trim();
									// Blank lines and lines starting with "#" are always kept.
									if (entries[i].equals("") || entries[i].startsWith("#")){
										resultText.append(entries[i]).append("\n");
										continue;
									}
									
									boolean matched=false;
									// The trailing space makes a word match whole leading words
									// only. "milk" matches "milk 2" but not "milkshake".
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
								// The text before removal is kept so that a spoken "undo" can
								// bring it back.
								currentVersion=quickListInput.getText().toString();
								quickListInput.setText(resultText.toString());
								
								if (removedItemCount==0)
									showMessage("No items removed");
								else
									showMessage(removedItemCount + " items removed");
								
								return;
							}

							// Smart handling of numeric word combinations
							entries=words; words=null;
							for (remoteIndex=0; remoteIndex<entries.length; remoteIndex++){
								spokenWord=entries[remoteIndex];
								if (isNumeric(spokenWord)){
									// Joins split decimals. "3." followed by "50" becomes "3.50",
									// and "3" followed by ".5" becomes "3.5".
									if (spokenWord.endsWith(".") && remoteIndex<entries.length-1){
										spokenItem=entries[remoteIndex+1];
										if (isNumeric(spokenItem)){
											spokenWord+=spokenItem;
											remoteIndex++;
										}
									}
									else if (remoteIndex < entries.length - 1 && entries[remoteIndex+1].startsWith(".") && isNumeric(entries[remoteIndex+1])){
										spokenWord+=entries[remoteIndex+1];
										remoteIndex++;
									}
								}
								// single spoken letters are joined into one word
								if (spokenWord.length()==1 && !isNumeric(spokenWord)){
									for(spokenItemCount=remoteIndex+1; spokenItemCount<entries.length; spokenItemCount++){
										spokenItem=entries[spokenItemCount];
										if (spokenItem.length()==1 && !isNumeric(spokenItem)){
											spokenWord+=spokenItem;
											remoteIndex++;
										}
										else
											break;
									}
								}
								
								if (!spokenWord.equals("")){
									spokenItemCount=spokenItems.size();
									// A number joins the previous item when that item starts with
									// a non-number. "milk", "2" gives "milk 2", while "2", "3"
									// gives two items.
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
								// The newline makes the first appended item start on its own line.
								if (!itemsText.endsWith("\n")) itemsText+="\n";
								
								mergedItems = new StringBuffer();
								for(remoteIndex=0; remoteIndex<spokenItems.size(); remoteIndex++){
									item=parseItemLine(spokenItems.get(remoteIndex));
									if (item == null) continue;
									
									// With both auto options off, lines are kept as parsed.
									if (!autoValueEnabled && !autoTaxEnabled){
										mergedItems.append(item.serialize()).append("\n");
										continue;
									}
									
									autoValue = autoValueEnabled && (isZero(parseAmount(item.getPrice())));
									autoTax = autoTaxEnabled && (isZero(parseAmount(item.getTax())));
									
									adjustment = findSuggestion(item.getName());
									if (adjustment==null){
										mergedItems.append(item.serialize()).append("\n");
										continue;
									}
									
									// change only blank or zero values and if autoValue or autoTax turned on
									if (autoValue) 
										item.setPrice(adjustment.discount);
									if (autoTax) 
										item.setTax(adjustment.tax);
									
									mergedItems.append(item.serialize()).append("\n");
								}
								
								String newText = itemsText + mergedItems;
								quickListInput.setText(newText);
								// Puts the cursor after the appended items.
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
						// The "BC:" prefix marks the input as a scanned barcode for the rename
						// popup.
						currentInput="BC:" +barCode;
						showRenameItemPopup();
					}else
						showMessage("Barcode scan unsuccessful.");
				} 
				
				break;

		}
	}
	
}
