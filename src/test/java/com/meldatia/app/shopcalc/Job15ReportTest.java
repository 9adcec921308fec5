/*
 * Tests the report screen. The list is rendered as an HTML bill into a WebView, and the
 * RLIST_FONT_SIZE zoom level sets the page's vw font size. Copy puts a text bill on the clipboard,
 * and print loads an off-screen page held in a field. Rotation, Back and a table without serial
 * numbers are checked as well.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 15: the report screen shows the list as an HTML bill, zooms, copies and prints it. */
public class Job15ReportTest extends AppTestBase {

	String shownHtml() {
		// Data of the WebView's latest loadDataWithBaseURL call, so each re-render after a zoom is
		// seen.
		return shadowOf((WebView) view(R.id.webReportScreen)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void reportShowsZoomsCopiesAndPrintsTheBill() {
		prefs().edit().putString("LISTVALUES", "Milk``_2``_3``_0``_0<~>Bread``_1.5``_1``_0``_0").commit();
		startMain();
		click(R.id.act_menu_view);
		click(R.id.sact_report);
		assertEquals(View.VISIBLE, view(R.id.layoutReportScreen).getVisibility());
		String html = shownHtml();
		assertTrue(html.contains("<TD nowrap>1. </TD><TD>Milk (2x3)</TD><TD nowrap align=right>6.00</TD>"));
		// Milk at 2x3 is 6.00, and adding Bread's 1.5 gives 7.50.
		assertTrue(html.contains("<b>TOTAL</b></TD><TD nowrap valign=top align=right><b>7.50</b>"));
		// Font size is the level plus 1, in vw: the default level 3 gives 4vw, 4 gives 5vw and 0
		// gives 1vw.
		assertTrue(html.contains("font-size: 4vw"));

		click(R.id.ract_zoom_in);
		assertEquals(4, prefs().getInt("RLIST_FONT_SIZE", -1));
		assertTrue(shownHtml().contains("font-size: 5vw"));
		for (int i = 0; i < 6; i++) click(R.id.ract_zoom_out);   // stops at 0
		assertEquals(0, prefs().getInt("RLIST_FONT_SIZE", -1));
		assertTrue(shownHtml().contains("font-size: 1vw"));

		click(R.id.ract_copy_list);
		CharSequence clip = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText();
		assertTrue(clip.toString().contains("TOTAL ..... 7.50"));

		click(R.id.ract_print_list);   // an off-screen page is printed once it has loaded
		// helpWebView is a private field of the activity, read by reflection.
		WebView printed = ReflectionHelpers.getField(main, "helpWebView");
		assertTrue(shadowOf(printed).getLastLoadDataWithBaseURL().data.contains("Milk (2x3)"));
		// The shadow WebView never finishes a page on its own, so the client's onPageFinished is
		// called by hand; the field is cleared afterwards.
		shadowOf(printed).getWebViewClient().onPageFinished(printed, null);
		idle();
		assertNull(ReflectionHelpers.getField(main, "helpWebView"));
		TextView message = (TextView) main.findViewById(com.google.android.material.R.id.snackbar_text);
		assertEquals("List copied to Clipboard.", message.getText().toString());   // no printer error
	}

	/** Rotation keeps the report up; Back closes it without the exit dialog. */
	@Test
	public void reportStaysOnRotationAndClosesWithBack() {
		prefs().edit().putString("LISTVALUES", "Milk``_2``_3``_0``_0").commit();
		startMain();
		main.onBackPressed();   // closes the first-run help bubbles
		click(R.id.act_menu_view);
		click(R.id.sact_report);
		// Applies a landscape configuration through the activity controller.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		idle();
		assertEquals(View.VISIBLE, view(R.id.layoutReportScreen).getVisibility());
		assertEquals(View.GONE, view(R.id.loadList).getVisibility());
		main.onBackPressed();
		idle();
		assertEquals(View.GONE, view(R.id.layoutReportScreen).getVisibility());
		assertNull(latestDialog());
	}

	@Test
	public void tableRowsWithoutSerialsShowDetailsAndWholeItemCount() {
		prefs().edit().putBoolean("IS_REPORT_SERIAL_ON", false)
				.putString("LISTVALUES", "Rice``_4``_0.5``_10``_0<~>Soap``_2``_2``_0``_0").commit();
		startMain();
		click(R.id.act_menu_view);
		click(R.id.sact_report);
		String html = shownHtml();
		assertTrue(html.contains("<TR><TD colspan=2 align=center><b>Shopping List</b>"));
		// Rice at 4 x 0.5 = 2.00, less 10%, is 1.80; without serials the row has two cells, and
		// the count below is Rice's one plus Soap's two.
		assertTrue(html.contains("<TR><TD>Rice (4x0.5 -D10%)</TD><TD nowrap align=right>1.80</TD></TR>"));
		assertFalse(html.contains("1. "));
		assertTrue(html.contains("Item Count: 3<br>"));   // a fractional quantity counts as one item
	}
}
