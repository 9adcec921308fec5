/*
 * Tests the backup and restore behind the MIGRATE preference. The neutral button mails a backup
 * whose text carries a <DATA> section. After the items, a setting and the list file are changed,
 * that mail text is placed on the clipboard and restored through two confirmations. The restore
 * finishes the settings screen and sets RESTART, and main clears that flag on the result and
 * reloads the old state. The second test calls wrapTagged, extractTag, verifyChecksum and
 * extractBackupBody directly, then checks that a damaged clipboard backup is refused. The static
 * settings helpers come from Job22SettingsTest.
 */
package com.meldatia.app.shopcalc;

import static com.meldatia.app.shopcalc.Job22SettingsTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class Job23BackupRestoreTest extends AppTestBase {

	/**
	 * Writes to the private file named by the LIST_DB_FILE preference, so the test can check that
	 * the file content is restored too.
	 */
	void writeListFile(String text) throws Exception {
		try (FileOutputStream out = main.openFileOutput("LISTS.txt", Context.MODE_PRIVATE)) {
			out.write(text.getBytes());
		}
	}

	void toClipboard(String text) {
		((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("mail", text));
	}

	/**
	 * Static so the help test can read dialog titles the same way.
	 */
	static String dialogTitle() {
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	@Test
	public void backupByMailThenRestoreFromClipboard() throws Exception {
		startMain();
		keys("5");
		click(R.id.btn_11);
		prefs().edit().putString("DECIMALS", "2").putString("LIST_DB_FILE", "LISTS.txt").commit();
		writeListFile("Saved list one\n");

		Intent request = openSettings(this);
		PreferencesActivity settings = start(request);
		tapPref(settings, "MIGRATE");
		// The neutral button of the MIGRATE dialog mails the backup; the positive button restores
		// it.
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		Intent mail = Shadows.shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.contains("<DATA>"));

		// everything changes after the backup
		keys("7");
		click(R.id.btn_11);
		// A second item, a DECIMALS of 0 and a new file content give three differences for the
		// restore to undo.
		assertEquals(2, MainActivity.items.size());
		prefs().edit().putString("DECIMALS", "0").commit();
		writeListFile("Other list\n");

		// restore: the mail text on the clipboard, two confirmations
		toClipboard("Fwd:\n" + body);
		// The "Fwd:" prefix shows that restore finds the tagged section inside the surrounding
		// mail text.
		tapPref(settings, "MIGRATE");
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Confirm Full Restore", dialogTitle());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Re-Confirm Full Restore!", dialogTitle());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		// The restore only marks RESTART; the items, settings and file are checked only after main
		// receives the result.
		assertTrue(prefs().getBoolean("RESTART", false));

		Shadows.shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		idle();
		// Main clears RESTART while reloading; afterwards there is one item, DECIMALS is 2 again
		// and the saved file text is back.
		assertFalse(prefs().getBoolean("RESTART", true));
		assertEquals(1, MainActivity.items.size());
		assertEquals("2", prefs().getString("DECIMALS", ""));
		assertEquals("Saved list one\n", new String(Files.readAllBytes(main.getFileStreamPath("LISTS.txt").toPath())));
	}

	@Test
	public void backupSectionRules() {
		startMain();
		PreferencesActivity settings = start(openSettings(this));
		// a body long enough for base64 to break its lines
		String text = "DECIMALS;String: 2\nLISTVALUES;String: Milk``_2.50\nBread``_1.20\nSORT_TYPE;String: NAME_ASC\n";
		String section = settings.wrapTagged("SETTINGS", text);
		String body = settings.extractTag("mail text\n" + section + "signature", "SETTINGS");
		// The first newline lies more than 76 characters before the last one, so the body spans
		// several lines.
		assertTrue(body.indexOf('\n') < body.lastIndexOf('\n') - 76);
		assertTrue(settings.verifyChecksum(body));
		assertEquals(text, settings.extractBackupBody(body));

		// one changed character fails the check; a missing or misplaced tag gives nothing
		String broken = body.substring(0, body.length() - 3) + (body.charAt(body.length() - 3) == 'A' ? 'B' : 'A') + body.substring(body.length() - 2);
		assertFalse(settings.verifyChecksum(broken));
		// The section holds a SETTINGS tag, not DATA, so the extracted text is not a valid body.
		assertFalse(settings.verifyChecksum(settings.extractTag(section, "DATA")));
		// A closing tag before the opening tag yields an empty string.
		assertEquals("", settings.extractTag("</SETTINGS><SETTINGS>", "SETTINGS"));
		assertEquals("", settings.wrapTagged("LISTS", ""));

		// a damaged backup on the clipboard is refused before any confirmation
		toClipboard(settings.wrapTagged("DATA", section).replace("\n", "\n\n"));
		tapPref(settings, "MIGRATE");
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Restore Data Missing!", dialogTitle());
	}
}
