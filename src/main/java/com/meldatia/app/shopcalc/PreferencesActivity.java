/*
 * Runs the settings screen over the "com.meldatia.app.shopcalc.prefs" file and keeps the summaries
 * of the keys in prefKeys in step with their values through a change listener. It also wires the
 * share, support mail, Quick Launch sort and backup entries. Backup nests two layers: wrapTagged
 * base64-encodes the SETTINGS and LISTS exports and adds a CRC32 line to each, and the joined
 * result is wrapped again as DATA and mailed. Restore reads the clipboard and checks the outer
 * DATA checksum. It then passes the text to RestoreConfirmListener and RestoreFinalListener, which
 * call back into extractBackupBody and extractTag to remove both layers.
 */
package com.meldatia.app.shopcalc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.BackupHelper;
import app.ui.DataHelper;
import app.ui.DelegatingPreferenceActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Settings screen backed by "com.meldatia.app.shopcalc.prefs". It also handles share, support
 * mail, Quick Launch sorting, and backup/restore by mail and clipboard.
 */
@SuppressWarnings("deprecation")
public class PreferencesActivity extends DelegatingPreferenceActivity {
	/**
	 * Lets the anonymous listeners and the two restore listeners reach this activity as a Context.
	 */
	Context context = this;
	SharedPreferences prefs;
	/**
	 * Only these keys get a "VALUE:" line under their summary, and refreshSummaries walks this
	 * array in order.
	 */
	String [] prefKeys = {"KEYBOARD_TYPE", "KEEP_ALIVE_TIME", "CURRENCY_MODE", "FOCUS_FIELD", "ORIENTATION", "DECIMALS", "TAX_MODE", "BOGO_MODE", "TEXT_CASE"};
	String versionLabel;
    /**
     * Set by the swap listener in showSortDialog and read by its APPLY button, so an order that
     * was never dragged writes nothing.
     */
    boolean orderChanged;

	private void showBackupDialog()
	{
		// BACKUP builds and mails the data at once. RESTORE carries no data from here and reads
		// the clipboard in showRestoreDialog.
		new AlertDialog.Builder(context)
		.setIcon(R.drawable.pref_backup)
		.setTitle("Backup/Restore Data")
		.setMessage(
				"Backup your lists and settings to your mail box.\n\n"
						+ "To restore data, copy full contents of the backed up mail, first.")
						.setNeutralButton("BACKUP", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The SETTINGS and LISTS sections are already tagged and encoded,
								// and they are encoded a second time inside DATA, so restore has
								// to decode twice.
								String body = wrapTagged("DATA", buildBackupData());
								sendBackupMail(body);

							}}
						)
						.setPositiveButton("RESTORE", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showRestoreDialog();
							}}
						)
						.setNegativeButton("CANCEL", null)
						.show();
	}

	private String buildBackupData() {
		// If exportSettings gives an empty string, wrapTagged returns "" and the backup starts
		// directly with the LISTS section.
		String settings = BackupHelper.exportSettings(prefs);
		StringBuilder sb = new StringBuilder();
		sb.append(wrapTagged("SETTINGS", settings));

		// read list file
		settings = BackupHelper.exportLists(context, prefs);

		// LISTS is left out when the export is blank or only whitespace. RestoreFinalListener then
		// finds no LISTS tag and skips importLists.
		if (!settings.trim().isEmpty())
			sb.append("\n\n" + wrapTagged("LISTS", settings));

		return sb.toString();
	}

	private Drawable tintDrawable(int id, int color) 
	{          
		Drawable d;
		// The two-argument getDrawable is only available from API 21, so older devices use the
		// one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			d = getResources().getDrawable(id, null);
		else
			d = getResources().getDrawable(id);

		// SRC_ATOP paints the color only over the drawable's opaque pixels and leaves its
		// transparent ones, so the icon keeps its shape.
		d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);          
		return d;      
	}

	/**
	 * Gives the tinted warning icon shown on the restore dialogs and on the missing-data dialog.
	 */
	final Drawable warningIcon(int id){
		return tintDrawable(R.drawable.warning, 0xFFCC0000);
	}

	private void showRestoreDialog()
	{
		// The clipboard text is searched for the first <DATA>...</DATA> pair. With no pair,
		// extractTag returns "", and verifyChecksum then fails because "" has no newline.
		String data = new DataHelper().getClipboardText(this);
		String body = extractTag(data, "DATA");

		// verify message data if not empty
		if (verifyChecksum(body))
		{
			// Only the DATA body that passed the checksum is passed on, carried by
			// RestoreConfirmListener to the second confirmation.
			new AlertDialog.Builder(context)
			.setIcon(warningIcon(R.drawable.warning))
			.setTitle("Confirm Full Restore")
			.setMessage(Html.fromHtml(
					"Backup Data detected in Clipboard.<br><br>" +
							"Restoring will <b>reset/remove all current settings and lists</b>.<br><br>" +
					"The process <b>cannot be undone</b>.<br><br>" +
			"Are you sure you want to proceed?"))
			.setPositiveButton("RESTORE", 
					new RestoreConfirmListener(this, body))
					.setNegativeButton("CANCEL", null)
					.show();
		}
		else
		{
			new AlertDialog.Builder(this)
			.setIcon(warningIcon(R.drawable.warning))
			.setTitle("Restore Data Missing!")
			.setMessage("No valid backup data available " +
					"To use this restore method:\n\n" +
					"1. Open the mail with previously backed up data\n\n" +
			"2. Long click (or double click) text to Select All and Copy")
			.setPositiveButton("Go to Email", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					try
					{
						// ACTION_MAIN with CATEGORY_APP_EMAIL opens a mail app's main screen so
						// the user can copy a backup. If no app matches, startActivity throws and
						// the catch shows a toast instead.
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_APP_EMAIL);
						startActivity(intent);
					}
					catch (Exception e)
					{
						showToast("Unable to open default Mail application.");
					}
				}}
			)
			.setNegativeButton("Cancel", null)
			.show();
		}
	}

	private void sendBackupMail(String body) {
		// versionLabel already starts with " v", or it is empty when the package info lookup in
		// onCreate failed.
		String subject = getString(R.string.app_name) + " Ver " + versionLabel + " Backup " + timestamp();

		// The instructions go before the DATA block. Restore ignores them because it reads only
		// between the DATA tags.
		body = "*** Please do not alter the contents of this mail. ***\n\n" +
				"To restore data to this or another phone:\n\n" +
				"1. Copy full contents of this mail. To copy, long click mail text " +
				"and choose Select All followed by Copy.\n\n" +
				"2. Open the " + getString(R.string.app_name) + " app.\n\n" +
				"3. Under Settings choose the Backup/Restore option.\n\n" +
				"4. Click Restore button and follow the instructions.\n\n" + 
				body;	// main message

		Intent i = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that send mail.
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT   , body);
		startActivity(Intent.createChooser(i, "Select Mail App"));
	}

	/**
	 * Decodes base64 into UTF-8 text. On bad input it returns the text "Decoding Error!", which
	 * contains no tags, so a later extractTag on it gives "".
	 */
	String base64Decode(String s)
	{
		String result;
		try {
			byte[] bytes = Base64.decode(s, Base64.DEFAULT);
			result = new String(bytes, "UTF-8");
		} catch (Exception e) {
			result = "Decoding Error!";
		}

		return result;
	}

	/**
	 * Base64.DEFAULT inserts line breaks into long output. These stay inside the body that
	 * wrapTagged checksums.
	 */
	String base64Encode(String s)
	{
		String result;
		try {
			byte[] bytes = s.getBytes("UTF-8");
			result = Base64.encodeToString(bytes, Base64.DEFAULT);
		} catch (Exception e) {
			result = "Encoding Error!";
		}

		return result;
	}

	/**
	 * Returns the trimmed text between the first open tag and the first close tag. Example: "x<A>
	 * hi </A>" gives start 1, content from index 4 and end 8, so the result is "hi".
	 */
	String extractTag(String s, String tag)
	{
		String openTag = "<" + tag + ">";
		String closeTag = "</" + tag + ">";

		int start = s.indexOf(openTag);
		if (start < 0)
			return "";

		int end = s.indexOf(closeTag);
		// This also covers a missing close tag: indexOf returns -1, which is below start plus the
		// tag length, so the result is "".
		if (end < start + openTag.length())
			return "";

		// trim whitespaces
		return s.substring(start + openTag.length(), end).trim();
	}

	// decodes the base64 data that follows the checksum line
	String extractBackupBody(String msg)
	{
		// The first line is the checksum written by wrapTagged. Without a newline there is no body
		// to decode.
		int last = msg.indexOf("\n");
		if (last < 0)
			return "";

		// Cutting at the index keeps the newline at the front of the base64 text passed to the
		// decoder.
		msg = msg.substring(last);
		return base64Decode(msg);
	}

	String crc32Hex(String msg) {
		// Uses the platform default charset; the base64 text hashed here is plain ASCII.
		byte bytes[] = msg.getBytes();
		Checksum checksum = new CRC32();
		checksum.update(bytes, 0, bytes.length);
		// getValue holds an unsigned 32-bit value in a long, so the result is a decimal string of
		// up to ten digits.
		return "" + checksum.getValue();
	}

	/**
	 * Builds a tagged section of the backup with the base64-encoded body
	 * and its CRC32 checksum on the second line:
	 * 
	 * <DATA>
	 * CRC32
	 * data
	 * </DATA>
	 * 
	 * @param tag section tag name
	 * @param body plain text to encode
	 * @return tagged section, or empty string if body is empty
	 */
	String wrapTagged(String tag, String body)
	{
		// An empty body gives no section at all, so a backup with no settings and no lists yields
		// "" rather than an empty tagged block.
		if (body.equals(""))
			return "";

		StringBuilder sb = new StringBuilder();

		// add message header tag
		String openTag = "<" + tag + ">";

		// convert to Base64
		body = base64Encode(body).trim();

		sb.append(openTag + "\n");

		// add checksum
		String crc32 = crc32Hex(body);
		// The checksum covers the trimmed base64 text exactly. After extractTag trims the section,
		// verifyChecksum recomputes it over everything after this line, which is that same text.
		sb.append(crc32 + "\n");

		// append base64 data
		sb.append(body + "\n");

		// message footer tag
		String closeTag = "</" + tag + ">" + "\n\n";
		sb.append(closeTag);

		return sb.toString();
	}

	/**
	 * Treats the first line as the stored checksum and compares it with the CRC32 of the rest. A
	 * body that has been altered since wrapping, including changed line endings inside it, almost
	 * always fails the match.
	 */
	boolean verifyChecksum(String msg)
	{
		int index = msg.indexOf("\n");
		if (index < 0)
			return false;	// no chksum line

		String crcDigest = msg.substring(0, index);
		String crc = crc32Hex(msg.substring(index+1));
		if (crcDigest.equals(crc))
		{
			return true;
		}

		return false;
	}

	String timestamp()
	{
		// Uses the device's local time and appears only in the backup mail subject.
		String pattern = "yyyy-MM-dd HH:mm:ss";	// Android friendly
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(pattern);
		java.util.Calendar c = java.util.Calendar.getInstance();
		return sdf.format(c.getTime());
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prefs must be set before applyOrientation on the next line reads it.
		prefs = getSharedPreferences("com.meldatia.app.shopcalc.prefs", MODE_PRIVATE);
		applyOrientation();

		PreferenceManager preferenceManager = getPreferenceManager();
		// Pointing the PreferenceManager at the same file makes the XML preferences read and write
		// the values the rest of the app uses.
		preferenceManager.setSharedPreferencesName("com.meldatia.app.shopcalc.prefs");
		preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);
		addPreferencesFromResource(R.xml.preferences);

		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
		}

		// If the lookup failed, both labels stay empty and titles and mail subjects simply lose
		// the version part.
		versionLabel = pInfo == null ? "" : (" v" + pInfo.versionName);
		String vcString = pInfo == null ? "" : (" VC " + pInfo.versionCode);

		final String appTitle = getString(R.string.app_name) + versionLabel;
		setTitle(appTitle);

		// Share button
		getPreferenceScreen().findPreference("SHARE").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Checkout this Shopping Calculator!");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_url));
				sendIntent.setType("text/plain");

				// This opens chooser dialog["Share via"] each time.
				startActivity(Intent.createChooser(sendIntent, "Share via"));

				// Returning false leaves the click open to the preference's default handling. The
				// other three listeners do the same.
				return false;
			}});

		// Sort Quick Launch list
		getPreferenceScreen().findPreference("QUICK_LAUNCH_SORT").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Show drag and drop list
				showSortDialog();
				return false;
			}});

		// Email support
		getPreferenceScreen().findPreference("CONTACT").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String brand = Build.BRAND.toUpperCase(), model = Build.MODEL.toUpperCase(),
						sdk = Build.VERSION.SDK_INT + "";

				// build device info section after user-defined message body.
				String devInfo = "[" + brand + " " + model + " OS" + sdk + "] \r\n" +
						"Please type your message below and press send.\r\n";

				// The subject carries the title and version code, and the body starts with the
				// device line. Both go through Uri.encode so that spaces and line breaks survive
				// in the mailto query.
				Uri dataUri = Uri.parse("mailto:support@shopcalc.example?subject=" +
						Uri.encode(appTitle + vcString) + "&body=" + Uri.encode(devInfo));

				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setData(dataUri);
				try
				{
					startActivity(Intent.createChooser(emailIntent, "Select Email App"));
				}
				catch (Exception e)
				{
					// No email handler available
					Toast.makeText(context, "Unable to open mail app", Toast.LENGTH_SHORT).show();
				}
				return false;
			}});

		// Backup/Restore data
		getPreferenceScreen().findPreference("MIGRATE").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showBackupDialog();
				return false;
			}});

		// Passing null fills every listed summary once, before any change arrives.
		refreshSummaries(null);

		// SharedPreferences holds its listeners only weakly, so prefListener is kept in a field.
		// onDestroy removes it again.
		preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefListener);
		super.onDestroy();
	}

	void showToast(CharSequence msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	void showSortDialog()
	{
        // Builds one draggable cell for each stored Quick Launch key, in stored order, so actions
        // that are not selected never appear here.
        View sortView = View.inflate(context, R.layout.drag_sort_layout, null);
        DragLinearLayout dragView = sortView.findViewById(R.id.dragLayout);
        dragView.setContainerScrollView( sortView.findViewById(R.id.scrollLayout) );

        // Keep this default in step with DEFAULT_BUTTONS in MyQuicLaunchPreference.
        String sortString = prefs.getString("QUICK_LAUNCH", "ACT_ADD_ITEM;ACT_MENU_LIST;ACT_MENU_VIEW;ACT_MENU_EXPORT;ACT_MENU_TOOLS;ACT_OVERALL;ACT_SETTINGS;ACT_HELP");
        if (sortString == null || sortString.length() == 0)
            sortString = "ACT_ADD_ITEM;ACT_MENU_LIST;ACT_MENU_VIEW;ACT_MENU_EXPORT;ACT_MENU_TOOLS;ACT_OVERALL;ACT_SETTINGS;ACT_HELP";

        // The positions in order match the positions of the cells. The swap listener keeps the two
        // aligned.
        final ArrayList<String> order = new ArrayList<String>();
        Collections.addAll(order, sortString.split(";"));

        // add selected items first
        String [] labels = MainActivity.menuLabels;
        Integer [] icons = MainActivity.menuIconIds;
        final ArrayList<String> all = new ArrayList<String>();
        Collections.addAll(all, MainActivity.actionIds);

        for (int i = 0; i < order.size(); i++)
        {
            LinearLayout cell = (LinearLayout) View.inflate(context, R.layout.drag_sort_cell, null);
            TextView t = cell.findViewById(R.id.text);
            ImageView icon = cell.findViewById(R.id.icon);

            // Every stored key must be in MainActivity.actionIds. An unknown key gives -1, and
            // labels[-1] throws ArrayIndexOutOfBoundsException.
            final int pos = all.indexOf(order.get(i));
            t.setText(labels[pos]);
            icon.setBackgroundResource(icons[pos]);

            dragView.addDragView(cell, cell.findViewById(R.id.drag_icon));
        }

        // default is false until order is changed
        orderChanged = false;

        dragView.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
            @Override
            public void onSwap(View firstView, int firstPosition,
                    View secondView, int secondPosition) {
                // Applying each reported swap keeps order reading top to bottom. Example: a stored
                // "ACT_ADD_ITEM;ACT_MENU_LIST" with the two cells swapped saves
                // "ACT_MENU_LIST;ACT_ADD_ITEM".
                Collections.swap(order, firstPosition, secondPosition);

                orderChanged = true;
            }});

        new AlertDialog.Builder(this)
        .setTitle("Drag up/down to sort")
        .setView(sortView)
        .setPositiveButton("APPLY", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (orderChanged)
                {
                    // apply changes
                    String s = TextUtils.join(";", order);
                    // commit writes synchronously. This is the only place the new order is stored,
                    // so CANCEL discards it.
                    prefs.edit().putString("QUICK_LAUNCH", s).commit();
                }
            }
        })
        .setNegativeButton("CANCEL", null)
        .show();
	}

	@SuppressWarnings("deprecation")
	void updateSummary(String key)
	{
		Preference pref = getPreferenceScreen().findPreference(key);
		String summary = (String) pref.getSummary();
		// Keeping only the first line as the description means each call replaces the old VALUE
		// line instead of adding another.
		String [] lines = summary.split("\n");	// [0] is user description
		// A ListPreference shows its entry label rather than the stored value, and an
		// EditTextPreference shows its raw text.
		if (pref instanceof ListPreference)
			summary = ((ListPreference)pref).getEntry().toString();
		else if (pref instanceof EditTextPreference)
			summary = ((EditTextPreference)pref).getText();

		// display current value and description
		pref.setSummary(lines[0] + "\nVALUE: " + summary);
	}

	SharedPreferences.OnSharedPreferenceChangeListener prefListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
		{
			// clear() can report a null key on newer Android releases, so returning early avoids
			// calling equals on null.
			if (key == null)
				return;

			if (key.equals("ORIENTATION"))
				applyOrientation();

			refreshSummaries(key);
		}
	};

	void applyOrientation()
	{
		// The default is portrait when the key is absent. Any stored value other than "portrait"
		// or "landscape" leaves the requested orientation unchanged.
		final String label = prefs.getString("ORIENTATION", "portrait");
		if (label.equals("portrait"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (label.equals("landscape"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	void refreshSummaries(String changedKey)
	{
		for (String key : prefKeys)
		{	// refresh all or selected key
			// null refreshes all nine keys. A key outside prefKeys, such as QUICK_LAUNCH,
			// refreshes nothing.
			if (changedKey == null || key.equals(changedKey))
				updateSummary(key);
		}
	}
}
