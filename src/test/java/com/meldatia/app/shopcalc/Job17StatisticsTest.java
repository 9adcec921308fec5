package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Job 17: the statistics dialog sums up the list. */
public class Job17StatisticsTest extends AppTestBase {

	@Test
	public void statisticsDialogShowsCountsTotalsAndExtremes() {
		prefs().edit().putString("LISTVALUES", "Milk``_2``_3``_0``_0<~>Bread``_1.5``_1``_0``_0").commit();
		startMain();
		click(R.id.act_menu_view);
		click(R.id.sact_stats);
		assertEquals("List Statistics", shadowOf(latestDialog()).getTitle().toString());
		// Average is the total over the summed quantities; maximum and minimum are row totals,
		// the first row's included.
		assertEquals("Row Count..: 2\nItem Count.: 4\n\nQuantity...: 4\nTotal......: 7.5\n\n"
				+ "Average....: 1.88\nMaximum....: 6.0\nMinimum....: 1.5",
				shadowOf(latestDialog()).getMessage().toString().trim());
	}
}
