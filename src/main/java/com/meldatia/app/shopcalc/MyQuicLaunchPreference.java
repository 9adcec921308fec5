package com.meldatia.app.shopcalc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import app.ui.CheckableListAdapter;

/**
 * Dialog for choosing the Quick Launch buttons. The choice is stored under QUICK_LAUNCH as
 * ';'-separated button keys, e.g. "ACT_ADD_ITEM;ACT_HELP".
 */
public class MyQuicLaunchPreference extends DialogPreference {

	Context context;
	SharedPreferences prefs;
	private AlertDialog.Builder dialogBuilder = null;

	public MyQuicLaunchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		prefs = context.getSharedPreferences("com.meldatia.app.shopcalc.prefs", Context.MODE_PRIVATE);

		// MUST: set it to false as the dialog buttons save SP manually
		setPersistent(false);
	}

	void savePref(String key, String value)
	{
		// This writes through BaseAdActivity.prefs, not the prefs field of this class.
		SharedPreferences.Editor editor = BaseAdActivity.prefs.edit();
        editor.putString(key, value);
        editor.commit();	// apply to xml now
	}

    @Override
    protected void onBindDialogView(View view) {
		// dialogBuilder is only set once onPrepareDialogBuilder has run, so the first bind shows
		// nothing extra.
		if (dialogBuilder != null)
			dialogBuilder.show();

		super.onBindDialogView(view);
	}


    @Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		final String DEFAULT_BUTTONS = "ACT_ADD_ITEM;ACT_MENU_LIST;ACT_MENU_VIEW;ACT_MENU_EXPORT;ACT_MENU_TOOLS;ACT_OVERALL;ACT_SETTINGS;ACT_HELP";
		String buttons = prefs.getString("QUICK_LAUNCH", DEFAULT_BUTTONS);
		// An empty stored value falls back to all eight default buttons. Applying with nothing
		// selected therefore reads back as the default.
		if (buttons == null || buttons.length() == 0)
			buttons = DEFAULT_BUTTONS;
		// With the default value this gives 8 keys. They are passed to the adapter together with
		// all MainActivity.actionIds.
		final String [] keys = buttons.split(";");
		CheckableListAdapter adapter =
			new CheckableListAdapter(context, MainActivity.menuLabels, MainActivity.menuIconIds, MainActivity.menuTextSize, MainActivity.menuTextSize*3, MainActivity.actionIds, keys);

		builder.setTitle(Html.fromHtml("<b>Customize Quick Launch Bar</b><br>" +
				"<i>Select buttons to show on Quick Launch menu bar.</i>"));
		builder.setIcon(R.drawable.pref_quicklaunch);
		builder.setAdapter(adapter, null);
		builder.setCancelable(true);	// key handler for back
		builder.setPositiveButton("Apply", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// construct updated string of selected buttons separated by ';'
				StringBuilder sb = new StringBuilder("");
				boolean first = true;
				// The saved selection comes from MultiSelectState.checkedValues, so the stored order
				// follows that map's key iteration order. No selection saves "".
				for(String key : MultiSelectState.checkedValues.keySet()){
					if (!first)
						key = ";" + key;
					first = false;
					sb.append(key);
				}
				savePref("QUICK_LAUNCH", sb.toString());
			}}
			);
		builder.setNeutralButton("Reset", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reset restores the full default list, including its order.
				savePref("QUICK_LAUNCH", DEFAULT_BUTTONS);
			}}
		);
		builder.setNegativeButton("Cancel", null);

		dialogBuilder = builder;

		super.onPrepareDialogBuilder(builder);
	}
}
