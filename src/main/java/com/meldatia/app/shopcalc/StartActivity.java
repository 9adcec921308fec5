package com.meldatia.app.shopcalc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Entry activity. With the EXPORT extra it hands all preferences and the list file to the package
 * getPackageName()+"pro". Otherwise it sets the help flags and opens MainActivity.
 */
public class StartActivity extends Activity {

	SharedPreferences prefs;

	private String serializePrefs()
	{
		Map<String, ?> keys = prefs.getAll();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, ?> entry : keys.entrySet()) 
		{
			// Class names such as "java.lang.Integer" or "java.util.HashSet" have a 10-character
			// prefix. substring(10) leaves "Integer" or "HashSet", so each line reads "KEY;Type:
			// value".
			String type = entry.getValue().getClass().getName();

			// extract last part
			type = type.substring(10);
			sb.append(entry.getKey() + ";" + type + ": " + entry.getValue().toString() + "\n");
		}

		return sb.toString();
	}

	String readListFile()
	{
		// No list file name stored means there is no content to send.
		String fileName = prefs.getString("LIST_DB_FILE", "");
		if (fileName.equals(""))
			return "";

		StringBuilder sb = new StringBuilder();
		try (FileInputStream inputStream = openFileInput(fileName))
		{
			String encoding = "UTF-8";
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, encoding));

			String line = "";
			while ((line = reader.readLine()) != null) {
				// Blank lines are dropped, so the result is not a byte-for-byte copy of the file.
				if (!line.equals(""))
					sb.append(line + "\n");
			}
		}
		catch (Exception e)
		{
			// Any read failure sends empty file content instead of stopping the export.
			return "";
		}

		return sb.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = getSharedPreferences("com.meldatia.app.shopcalc.prefs", MODE_PRIVATE);

		super.onCreate(savedInstanceState);

		// check export flag and export preferences if true
		Intent me = getIntent();
		boolean export = me.getBooleanExtra("EXPORT", false);
		if (export)
		{
			PackageManager pm = getPackageManager();
			String app = getPackageName() + "pro";

			try
			{
				// This is null when the target package is not installed. The putExtra below then
				// throws, and the catch says so and closes this activity.
				Intent i = pm.getLaunchIntentForPackage(app);

				// tell the target list app to import with preferences
				i.putExtra("IMPORT", true);

				// send all preference data serialized as String
				i.putExtra("IMPORT_SP", serializePrefs());

				// also send list file content
				i.putExtra("IMPORT_FILE", readListFile());

				startActivity(i);
				finish();
			}
			catch (Exception e)
			{ // don't launch
				Toast.makeText(this, "Unable to export", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		else
		{
			SharedPreferences.Editor ed = prefs.edit();

			// check if help has been reviewed before
			if (!prefs.contains("EXIT_MODE"))
			{   // new installation
				ed.putBoolean("CHECKED_HELP", true);
			}
			else if (!prefs.getBoolean("CHECKED_HELP", false))
			{
				// old installation without help check
				String [] helpKeys = { "SHOW_HELP_MENU","SHOW_HELP_ADD",
						"SHOW_HELP_EQUAL","SHOW_HELP_BUDGET"};
				// On installs that existed before CHECKED_HELP, these help prompts are turned off
				// once.
				for (int i = 0; i < helpKeys.length; i++)
					ed.putBoolean(helpKeys[i], false);

				// set as checked now
				ed.putBoolean("CHECKED_HELP", true);
			}

			// reset flag
			ed.putBoolean("EXIT_MODE", false);
			// commit() writes synchronously, so the flags are stored before MainActivity starts.
			ed.commit();

			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();	// do not show in activity history
		}
	}
}
