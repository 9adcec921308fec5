/*
 * Tests the export sub-bar against a two-item list seeded in preferences: copy to the clipboard,
 * email with an HTML attachment, a plain-text share, a CSV share and an HTML share. share() clicks
 * one export button and unwraps the chooser it starts, returning the inner ACTION_SEND intent.
 * attachment() follows that intent's content URI back to the file under the app's files/TEMP
 * folder and reads it. Each check after the first opening of the sub-bar builds on the same seeded
 * list, so the sums 6.00, 1.50 and 7.50 recur throughout.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Job 16: the export bar copies the list, mails it as HTML, shares it as text, CSV and HTML. */
public class Job16ExportTest extends AppTestBase {

	/** Clicks an export button and returns the intent inside the chooser it starts. */
	Intent share(int id) {
		click(id);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real send intent in EXTRA_INTENT, so the type, extras and flags
		// are read from that inner intent and not from the chooser.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	/**
	 * Reads the file behind the send intent's EXTRA_STREAM URI; it fails if the URI is missing or
	 * does not come from the app's file provider.
	 */
	String attachment(Intent send) throws Exception {
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.meldatia.app.shopcalc.files", uri.getAuthority());
		// The provider's "temp" path is the app's files/TEMP folder.
		assertEquals("temp", uri.getPathSegments().get(0));
		// Only the last URI segment is used as the file name, so the file must sit directly in
		// files/TEMP and not in a subfolder.
		return new String(Files.readAllBytes(new File(main.getFilesDir(), "TEMP/" + uri.getLastPathSegment()).toPath()));
	}

	@Test
	public void exportBarCopiesMailsAndShares() throws Exception {
		// Items are split by "<~>" and fields by "``_" in CSV column order (name, value, quantity,
		// discount, tax): Milk 2×3 = 6.00 and Bread 1.5×1 = 1.50, total 7.50.
		prefs().edit().putString("LISTVALUES", "Milk``_2``_3``_0``_0<~>Bread``_1.5``_1``_0``_0").commit();
		startMain();
		// Registers one resolvable ACTION_SEND activity for each MIME type the exports use: mail,
		// plain text and HTML.
		for (String type : new String[] {"message/rfc822", "text/plain", "text/html"}) {
			ResolveInfo app = new ResolveInfo();
			app.activityInfo = new ActivityInfo();
			app.activityInfo.packageName = "mail.app";
			app.activityInfo.name = "mail.app.Send";
			shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), app);
		}
		// The export buttons sit in a sub-bar that this click opens; the clicks below reach them
		// only after it.
		click(R.id.act_menu_export);

		click(R.id.sact_copy);
		String clip = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// The copied text holds both the numbered report line and the quick-list paste section,
		// whose lines read name, value, quantity.
		assertTrue(clip.contains("1. Milk ... 6.00") && clip.contains("#Quick List Paste Text\nMilk 2 3\nBread 1.5"));

		Intent mail = share(R.id.sact_email);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Shopping List "));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Shopping List attached.")
				&& mail.getStringExtra(Intent.EXTRA_TEXT).contains("Milk 2 3"));
		String html = attachment(mail);
		assertTrue(html.contains("<TD>Milk (2x3)</TD><TD nowrap align=right>6.00</TD>"));
		// The quick-list text is also embedded in the HTML inside a comment, from "<!--" through
		// the last item line.
		assertTrue(html.contains("<!--\n") && html.contains("Bread 1.5\n-->"));

		Intent text = share(R.id.sact_share);
		assertEquals("text/plain", text.getType());
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("TOTAL ..... 7.50"));

		Intent csv = share(R.id.sact_csv);
		assertTrue(attachment(csv).equals("\"Name\",\"Value\",\"Quantity\",\"Discount\",\"Tax\"\n"
				+ "\"Milk\",\"2\",\"3\",\"0\",\"0\"\n\"Bread\",\"1.5\",\"1\",\"0\",\"0\"\n"));
		// The CSV intent must grant read access on its URI so that the receiving app can open the
		// provider file.
		assertTrue((csv.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		Intent send = share(R.id.sact_send);
		assertEquals("text/html", send.getType());
		assertTrue(attachment(send).contains("<b>TOTAL</b></TD><TD nowrap valign=top align=right><b>7.50</b>"));
	}
}
