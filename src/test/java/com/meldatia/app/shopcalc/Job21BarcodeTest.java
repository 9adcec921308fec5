/*
 * Tests a barcode result fed directly to MainActivity.onActivityResult as a SCAN_RESULT extra. A
 * new code opens the rename popup with a product-search link. The confirmed name is stored in a
 * separate barcode preferences file and opens the item popup. A repeat scan pre-fills the stored
 * name, and an empty code reports a failed scan.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/** Job 21: a scanned barcode is named in the rename popup and the name is remembered. */
public class Job21BarcodeTest extends AppTestBase {

	/**
	 * Feeds the scanner result directly, because the scan buttons are hidden in this version; the
	 * request code is not checked here.
	 */
	void scan(String code) {
		main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		idle();
	}

	@Test
	public void scannedCodeIsNamedRememberedAndLinked() {
		startMain();
		// the free version hides the barcode buttons
		assertEquals(View.GONE, view(R.id.btnBarcode).getVisibility());
		assertEquals(View.GONE, view(R.id.btnBarcodeQuick).getVisibility());
		assertEquals(View.GONE, view(R.id.btnBarcodePopup).getVisibility());

		scan("4006381333931");
		assertEquals(View.VISIBLE, view(R.id.renameItem).getVisibility());
		assertEquals("Enter/confirm item name for Barcode:\n4006381333931", text(R.id.label_rename_item));
		click(R.id.link_barcode);
		assertEquals("http://www.google.com/m/products?q=4006381333931",
				shadowOf(main).getNextStartedActivity().getDataString());
		type(R.id.rename_item_title, "Pencils");
		click(R.id.btnRenameItem);
		// Names are kept in their own preferences file under the key "BC:" followed by the code.
		assertEquals("Pencils", main.getSharedPreferences("com.meldatia.app.shopcalc_barcodes", 0)
				.getString("BC:4006381333931", null));
		assertEquals(View.VISIBLE, view(R.id.popupDialog).getVisibility());   // a new item by that name
		assertEquals("Pencils", text(R.id.item_name));

		scan("4006381333931");
		assertEquals("Pencils", text(R.id.rename_item_title));
		// An empty code counts as an unsuccessful scan and only shows a snackbar.
		scan("");
		assertEquals("Barcode scan unsuccessful.",
				((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
	}
}
