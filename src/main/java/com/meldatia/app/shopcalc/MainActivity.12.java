package com.meldatia.app.shopcalc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.maltaisn.calcdialog.CalcDialog;
import app.ui.CurrencyAdapter;
import app.ui.DataRestorer;
import app.ui.PromoAd;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressLint("InlinedApi")
public class MainActivity extends BaseAdActivity implements CalcDialog.CalcDialogCallback {

	Context appContext = this;
	ArrayList listItems = new ArrayList();
	static ArrayList items = new ArrayList();
	static int selectedIndex;
	static final String[] MENU_ITEMS = { "Add Item", "Quick List", "Save List", "Load List", "Delete Items", "Check All",
			"View Invoice", "Statistics", "Font Size", "Sort List", "Export", "Price Compare", "Calculator", "Tax Tool",
			"Auto Complete", "Overall", "Settings", "Help", "Get Pro" };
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
	
	private static String displayValue = "0";
	BigDecimal multiplier = BigDecimal.ONE;
	BigDecimal taxRate = discountRate = BigDecimal.ZERO;
	String searchText = "";
	
	String headerText = "";
	boolean autoCompleteMode = false, dirty = false, isSearching = false;
	Map autoCompleteMap;
	
	String discountsList, taxesList;
	final String currencyName, currencyCode2, currencySymbol2;
	int localCurrencyIndex, homeCurrencyIndex, fontScale;
	int[] actionBarButtonIds;
	boolean autoValueEnabled;
	private String currentVersion;
	MultiAutoCompleteTextView autoText;
	int itemCounter, capitalizationMode;
	
	String itemFilter;
	String currencyCode; // text capitalization for add item form
	String appVersion;
	String[] currencyValues;
	
	int[] spinnerIds;
	int[] keyRowIds;
	String[] currencyLabels;
	FormSnapshot currentItemState;
	FormSnapshot dragStartPoint;
	FormSnapshot baselineSnapshot;
	List categoryNames, autoGroupNames;
	int tabletLayout;
	private boolean budgetEditing;
	private String budgetText;
	FormSnapshot budgetSnapshot;
	int[] buttonIds;
	String[] currencyCodes;
	private PromoAd promoAd;
	
	boolean helpStarted;
	boolean isAutoSave, autoSaveEnabled2;
	// right-to-left list layout
	boolean isDirty;
	
	enum AnchorPosition {
		BELOW_LEFT, BELOW_RIGHT, ABOVE_LEFT, ABOVE_RIGHT
	}
	
	class FormSnapshot {
		int[] fieldIds;
		String[] values;
		
		public FormSnapshot(int[] ids) {
			fieldIds = ids;
			values = new String[ids.length];
			for (int i = 0; i < ids.length; ++i) {
				View v = findViewById(ids[i]);
				if (v instanceof EditText) {
					values[i] = ((EditText) v).getText().toString();
				} else if (v instanceof AutoCompleteTextView) {
					values[i] = ((AutoCompleteTextView) v).getText().toString();
				} else if (v instanceof Spinner) {
					// A spinner is recorded by its selected position as text. Views of any other
					// type record null.
					values[i] = new StringBuilder().append(((Spinner) v).getSelectedItemPosition()).toString();
				} else {
					values[i] = null;
				}
			}
		}
		
		/**
		 * Only the value arrays are compared, not the field ids. Arrays.equals treats matching
		 * null entries as equal.
		 */
		public boolean matchesSnapshot(FormSnapshot other) {
			if (!Arrays.equals(this.values, other.getValues())) {
				return false;
			} else {
				return true;
			}
		}
		
		public String[] getValues() {
			return values;
		}
	}
	
	void confirmBudgetSave() {
		if (!this.budgetEditing) {
			return;
		}
		
		String v = ((TextView) this.findViewById(R.id.txtBudget)).getText().toString();
		// budgetText holds the value from when editing began and must be non-null while
		// budgetEditing is true. If the value is unchanged, the form closes without a prompt.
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
			// Cancel only dismisses the dialog and leaves the edit state as it was, so the form
			// stays open.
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
		// The banner is held off while help bubbles show and is re-enabled only after they are
		// placed.
		if (anyFlagSet(true, this.currencyCodes)) {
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
						// The add-item bubble is anchored to act_add_item, so it is shown only
						// when ACT_ADD_ITEM is the first quick-launch action.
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
		((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	String padCenter(String s, int size, String c, String i) {
		int sz = s.length();
		if (sz >= size) {
			return s;
		}
		int p = size - sz;
		// Odd padding puts the extra character on the right. For example, "ab" at size 7 gives p =
		// 5, so 2 copies of c go on the left and 3 copies of i on the right. A string already at
		// or past size comes back unchanged, not truncated.
		int a = p / 2;
		int b = p - a;
		StringBuilder sb = new StringBuilder();
		sb.append(repeatString(c, a)).append(s).append(repeatString(i, b));
		
		return sb.toString();
	}
	
	@Override
	public void onBackPressed() {
		// The checks run in priority order and only the first matching state handles Back. Open
		// menus and help come first, and the exit dialog comes last.
		if (menuOpen || helpShowing || autoSaveEnabled2) {
			this.autoSaveEnabled2 = false;
			closeMenu(null);
		}
		else if (isEmailPending) {
			hideView(R.id.layoutPriceCompare);
			isEmailPending = false;
		}
		else if (this.homeScreenPending) {
			confirmListSave();
		} else if (this.currencyPopupOpen) {
			confirmRateSave();
		} else if (this.dirty) {
			confirmAutoCompleteSave();
		} else if (this.isSearching) {
			confirmSaveItem();
		} else if (this.budgetEditing) {
			confirmBudgetSave();
		} else if (isShareShown) {
			confirmSaveList();
		} else if (this.isSortPending) {
			hideView(R.id.layoutReportScreen);
			listItems.clear();
			this.isSortPending = false;
		} else if (this.isReportShown) {
			hideViews(new int[] { R.id.loadList, R.id.popup });
			setPopupTitle(null);
			// The report branch and the auto-list branch both restore the popup to this same
			// colour value, so keep the two in step.
			findViewById(R.id.popup).setBackgroundColor(-1728053248);
			listItems.clear();
			this.isReportShown = false;
		} else if (this.autoListOpen) {
			hideViews(new int[] { R.id.autoList, R.id.popup });
			setPopupTitle(null);
			findViewById(R.id.popup).setBackgroundColor(-1728053248);
			listItems.clear();
			this.autoListOpen = false;
		}
		else if (!autoCompleteMode && (this.findViewById(R.id.layoutSubActionBar)
				.getVisibility() == android.view.View.GONE)) {
			showExitDialog();
		}
		 else {
			clearEditState();
		}
	}
	
	void confirmRateSave() {
		// If either snapshot is missing, this returns while currencyPopupOpen stays true, so Back
		// does nothing in that state.
		if (!this.currencyPopupOpen || this.baselineSnapshot == null || this.budgetSnapshot == null) {
			return;
		}
		if (!this.baselineSnapshot.matchesSnapshot(this.budgetSnapshot)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle("Save Changes?");
			builder.setMessage("Do you wish to save the changes you made?");
			builder.setCancelable(true);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					btnSaveRateClicked(null);
					baselineSnapshot = null;
					budgetSnapshot = null;
				}
			});
			builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					baselineSnapshot = null;
					budgetSnapshot = null;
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
		// Form contents are captured before super and restored after it, so typed values survive
		// the rotation. The banner is destroyed first and reloaded last, so it is rebuilt for the
		// new layout.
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
		if (dirty || this.homeScreenPending || this.currencyPopupOpen || this.autoCompleteMode || this.isSearching || this.budgetEditing) {
		} else {
			setupMenuGrid();
		}
		// Returning false keeps the system options menu from showing. The app's own grid opens
		// only when no edit mode is active.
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
		// State is saved before super.onPause, while the views still hold current values.
		saveState();
		hideKeyboard(this.autoText);		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// The isAutoSave path rebuilds the whole screen, then restores data, and clears the flag
		// so this happens once.
		if (this.isAutoSave) {
			super.onResume();
			initialize();
			this.isAutoSave = false;
			new DataRestorer(this).restore();
		} else {
			super.onResume();
			// IS_RTL selects the list row layout, which is kept in fontScale.
			this.isDirty = prefs.getBoolean("IS_RTL", false);
			if(this.isDirty) {
				this.fontScale = R.layout.list_item_rtl;
			}else {
				this.fontScale = R.layout.list_item;
			}
			applyOrientation();
			updateList(true);
			((MyDigitalClock) findViewById(R.id.digiclock)).updateTime();
		}
	}
	
	class GestureTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			return gestureDetector.onTouchEvent(motionEvent);
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// While help is showing, any touch dismisses it. autoSaveEnabled2 lets Back close it too.
		if (this.helpShowing) {
			this.autoSaveEnabled2 = true;
			closeMenu(null);
		}
	}
	
	/**
	 * This resets every mode flag, so after it Back falls through to the exit or reset branch.
	 */
	void clearEditState() {
		this.dirty = false;
		this.homeScreenPending = false;
		this.currencyPopupOpen = false;
		this.autoCompleteMode = false;
		this.isReportShown = false;
		this.autoListOpen = false;
		this.isSortPending = false;
		this.isShareShown = false;
		this.isSearching = false;
		this.budgetEditing = false;
		this.menuOpen = false;
		this.isEmailPending = false;

		actionBarClicked(null);		
		findViewById(R.id.popup).setBackgroundResource(0);
		hideViews(this.actionBarButtonIds);
		hideKeyboard(findViewById(R.id.popup));
		setPopupTitle(null);
	}
	
	void confirmAutoCompleteSave() {
		if (!this.dirty) {
			return;
		}
		// itemFilter must be set whenever dirty is true, since equals is called on it.
		if (!itemFilter.equals(this.autoText.getText().toString())) {
			showSaveChangesDialog();
		} else {
			clearEditState();
		}
	}
	
	void confirmListSave() {
		if (!this.homeScreenPending) {
			return;
		}
		// A missing snapshot counts as unchanged and closes the form without asking.
		if (currentItemState != null && dragStartPoint != null && !currentItemState.matchesSnapshot(dragStartPoint)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle("Save Changes?");
			builder.setMessage("Do you wish to save the changes you made?");
			builder.setCancelable(true);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					btnSaveClicked(null);
					currentItemState = null;
					dragStartPoint = null;
				}
			});
			builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					currentItemState = null;
					dragStartPoint = null;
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
		// An index of -1 with "*" in txtIndex marks a brand-new item, not an edit. Cleared
		// snapshots mean Back closes it without a prompt.
		selectedIndex = -1;
		this.currentItemState = null;
		this.dragStartPoint = null;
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
		// A button is added only when its label is non-empty. Exceptions thrown by a callback are
		// swallowed.
		if (okString != null && (!okString.equals(""))) {
			// With a null onOk the positive button just dismisses the dialog.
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
			builder.setNegativeButton(noString, onOk == null ? null : new DialogInterface.OnClickListener() {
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
			builder.setNeutralButton(cancelString, onOk != null ? new DialogInterface.OnClickListener() {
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
			// "NA" stands in for the version name when the package lookup fails.
			appVersion = "NA";
		}
		
		this.currencyCode = prefs.getString("TEXT_CASE", "title");
		Map<String, Integer> captializationMap = new HashMap<String, Integer>(4);
		captializationMap.put("none", 1);
		captializationMap.put("title", 8192);
		captializationMap.put("sentence", 16384);
		captializationMap.put("upper", 4096);
		// TEXT_CASE must hold one of the four keys above. Any other stored value makes get return
		// null, and unboxing it into the int field throws.
		this.capitalizationMode = captializationMap.get(currencyCode);
		restoreState();
		
		setupMainLayout();
		setTotalDisplay(displayValue);
		refreshList();
		
		promoAd = new PromoAd();
		promoAd.loadAds(this.appContext);
		
		incrementCounter();
		final int counter = readStoredInt(); 
		// The interstitial loads only once the stored count exceeds 3.
		if (counter > 3) loadInterstitialAd();
	}
	
//===================== CURRENCY LAYOUT START =====================================
	
	void layoutCurrencyViews() {
		this.loadCurrencies();
		Spinner list1, list2;
		
		list1 = ((Spinner) findViewById(R.id.local_currency));
		list2 = ((Spinner) findViewById(R.id.home_currency));
		
		// view sizes
		readDisplayMetrics();
		int innerSize;
		if (isPortrait()) {
			// The margin is density cast to int before the multiply, so density 2.625 gives a
			// 32-pixel margin. At 1080 px wide and density 3, portrait gives (1080 - 48) / 8 = 129
			// per unit, and landscape divides by 12 instead.
			innerSize = (screenWidth - (int) density * 16) / 8;
			setViewSizeById(R.id.currencyView, 0, innerSize * 5, 0);
			applyLayoutToViews(new int[] { R.id.label_local_currency, R.id.label_home_currency }, innerSize * 2 * 90 / 216, innerSize * 2 / 3,
					0);
			applyLayoutToViews(new int[] { R.id.label_multiplier, R.id.label_tax, R.id.label_odiscount }, innerSize * 2 * 213
					/ 234, innerSize * 2 / 3, 0);
			applyLayoutParams(list1, innerSize * 27 / 4, innerSize * 2 / 3, 0);
			applyLayoutParams(list2, innerSize * 27 / 4, innerSize * 2 / 3, 0);
			applyLayoutToViews(new int[] { R.id.multiplier, R.id.tax, R.id.odiscount }, innerSize * 3, innerSize * 3 / 4, innerSize / 2);
			setViewSizeById(R.id.link_currency, innerSize * 3 / 4, innerSize * 3 / 4, 0);
			// itemCounter is one third of a unit and is passed to both currency adapters.
			itemCounter = innerSize / 3;
		} else {
			innerSize = (screenWidth - (int) density * 16) / 12;
			setViewSizeById(R.id.currencyView, 0, innerSize * 3, 0);
			applyLayoutToViews(new int[] { R.id.label_local_currency, R.id.label_home_currency }, innerSize * 3 / 4, innerSize * 3 * 72
					/ 360, 0);
			applyLayoutToViews(new int[] { R.id.label_multiplier, R.id.label_tax, R.id.label_odiscount }, innerSize * 2 * 213
					/ 234, innerSize * 2 / 3, 0);
			applyLayoutParams(list1, innerSize * 6, innerSize * 2 / 3, 0);
			applyLayoutParams(list2, innerSize * 6, innerSize * 2 / 3, 0);
			applyLayoutToViews(new int[] { R.id.tax, R.id.odiscount }, innerSize * 3, innerSize * 3 / 4, innerSize / 2);
			setViewSizeById(R.id.multiplier, innerSize * 3, innerSize * 3 / 4, innerSize / 2);
			setViewSizeById(R.id.link_currency, innerSize * 3 / 4, innerSize * 3 / 4, 0);
			itemCounter = innerSize / 3;
		}
		
		View saveRate = findViewById(R.id.btnSaveRate);
		int size = innerSize * 9 / 8;
		applyLayoutParams(saveRate, size, size, 0);
		list1.setAdapter(new CurrencyAdapter(this, R.layout.currency_row, getResources().getStringArray(R.array.currency_list),
				itemCounter));
		list1.setSelection(localCurrencyIndex);
		
		list2.setAdapter(new CurrencyAdapter(this, R.layout.currency_row, getResources().getStringArray(R.array.currency_list),
				itemCounter));
		list2.setSelection(homeCurrencyIndex);
		
		// This consumes every touch on the currency form, so taps inside it never fall through to
		// the popup listener below and trigger the save prompt.
		this.findViewById(R.id.currencyView).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return true;
				
			}
		});
		
		this.findViewById(R.id.popup).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// A tap on the dimmed area outside the form acts like Back. Only ACTION_DOWN is
				// handled, so one tap opens the prompt only once.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					confirmRateSave();
				}
				return true;
			}
		});

		final TextView inputField = (EditText) findViewById(R.id.multiplier);
		// GO on the keyboard saves the rates. The no-extract and no-fullscreen flags keep the form
		// visible while typing in landscape.
		inputField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO);
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
				boolean bleh = false;
				if (actionId == EditorInfo.IME_ACTION_GO) {
					btnSaveRateClicked(null);
				}
				// Returning false lets the default IME action handling run after the save.
				return bleh;
			}
		});

		final TextView inputField2 = (EditText) findViewById(R.id.tax);
		inputField2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO);
		inputField2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
				boolean bleh = false;
				if (actionId == EditorInfo.IME_ACTION_GO) {
					btnSaveRateClicked(null);
				}
				return bleh;
			}
		});
		
		final TextView inputField3 = (EditText) findViewById(R.id.odiscount);
		inputField3.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO);
		inputField3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
				boolean bleh = false;
				if (actionId == EditorInfo.IME_ACTION_GO) {
					btnSaveRateClicked(null);
				}
				return bleh;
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
	
}
