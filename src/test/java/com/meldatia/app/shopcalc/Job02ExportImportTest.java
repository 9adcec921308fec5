/*
 * Tests the export to the Pro package and the import on its side. export() launches StartActivity
 * with EXPORT=true and returns the intent it started; installPro registers a Pro launcher activity
 * for it to target. The first test replays that intent into MainActivity on cleared preferences
 * and checks the restored list file and list rows; the second feeds the exported settings lines
 * into another preferences file and compares all values.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.ui.BackupHelper;

public class Job02ExportImportTest extends AppTestBase {

	static final String PRO = "com.meldatia.app.shopcalcpro";
	static final String LIST_LINE = "1700000000000``_Weekly``_...";

	/** The Pro package as the package manager knows it: one launcher activity. */
	private void installPro() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName launcher = new ComponentName(PRO, PRO + ".StartActivity");
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
	}

	private Intent export() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class,
				new Intent().putExtra("EXPORT", true)).setup().get();
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void exportHandsSettingsAndListsToProWhichImportsThem() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		prefs().edit().putBoolean("EXIT_MODE", false).putString("DECIMALS", "3").putString("LIST_DB_FILE", "LIST1.txt")
				.putString("LISTVALUES", "Milk``_2``_3``_0``_0<~>Bread``_1.5``_1``_0``_0").commit();
		try (FileOutputStream out = app.openFileOutput("LIST1.txt", 0)) {
			// The trailing blank line must not reach IMPORT_FILE, which holds LIST_LINE plus one
			// newline.
			out.write((LIST_LINE + "\n\n").getBytes());
		}
		installPro();
		Intent sent = export();
		assertEquals(PRO, sent.getComponent().getPackageName());
		assertTrue(sent.getBooleanExtra("IMPORT", false));
		assertEquals(LIST_LINE + "\n", sent.getStringExtra("IMPORT_FILE"));

		// The receiving side: a fresh install whose launcher has stored EXIT_MODE=false.
		prefs().edit().clear().putBoolean("EXIT_MODE", false).commit();
		// Deleted so that the file read below can only come from the import.
		app.deleteFile("LIST1.txt");
		controller = Robolectric.buildActivity(MainActivity.class, sent.setClass(app, MainActivity.class)).setup();
		idle();
		assertEquals(LIST_LINE + "\n", new String(Files.readAllBytes(new File(app.getFilesDir(), "LIST1.txt").toPath())));
		ListView list = controller.get().findViewById(R.id.listValues);
		assertEquals(3, list.getAdapter().getCount());	// two items and the totals row
		String row = list.getAdapter().getItem(0).toString();
		// Milk at 2 with quantity 3 totals 6, shown as "6.000" only when the imported DECIMALS
		// value is used.
		assertTrue(row, row.startsWith("1. Milk") && row.contains("``_6.000``_"));	// DECIMALS=3 in force
	}

	@Test
	public void importSettingsRestoresEachTypeOfTheExportLines() {
		// NOTE holds a newline and a later ';' to test line continuation, and the other keys cover
		// each non-String type.
		prefs().edit().clear().putBoolean("EXIT_MODE", false).putString("NOTE", "two\nlines: a;b").putInt("COUNT", 7)
				.putLong("STAMP", 12345678901L).putFloat("RATE", 1.25f).putBoolean("IS_RTL", true).commit();
		Map<String, ?> before = new HashMap<>(prefs().getAll());
		installPro();
		String lines = export().getStringExtra("IMPORT_SP");
		assertTrue(lines, lines.contains("COUNT;Integer: 7\n"));
		SharedPreferences other = RuntimeEnvironment.getApplication().getSharedPreferences("other", 0);
		// STALE must vanish, because the import clears the target before writing.
		other.edit().putString("STALE", "x").commit();
		BackupHelper.importSettings(other, lines);
		// Comparing the maps checks both keys and typed values, such as 12345678901L staying a
		// Long.
		assertEquals(before, other.getAll());
	}
}
