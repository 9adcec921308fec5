/*
 * Tests the menu grid in its two states, the quick-launch bar with its sub-bars, and the Get Pro
 * prompt. With an empty list the grid holds 10 entries; after one item is added it holds 19, with
 * Get Pro last. openMenu() opens the grid and checks that it is visible, and label() reads an
 * entry's caption by building its cell through the adapter. The test runs in order: the empty-list
 * menu and Price Compare first, then one item, then the sub-bars, then the full menu.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

/** Job 20: the menu grid (full and empty-list), the quick-launch bar and its sub-bars, Get Pro. */
public class Job20MenuTest extends AppTestBase {

	GridView openMenu() {
		click(R.id.imgMenu);
		GridView menu = (GridView) view(R.id.gridMenu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		return menu;
	}

	/**
	 * Builds a fresh cell (no recycled view) for the position and returns the text of its
	 * R.id.text view.
	 */
	String label(GridView menu, int position) {
		View cell = menu.getAdapter().getView(position, null, menu);
		return ((TextView) cell.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void menusQuickLaunchBarAndGetPro() {
		startMain();
		GridView menu = openMenu();
		assertEquals(10, menu.getAdapter().getCount());
		assertEquals("Price Compare", label(menu, 3));
		// Passing the cell built for position 0 as the recycled view checks that the adapter
		// rebinds it to position 3's caption and not the old one.
		View recycled = menu.getAdapter().getView(3, menu.getAdapter().getView(0, null, menu), menu);
		assertEquals("Price Compare", ((TextView) recycled.findViewById(R.id.text)).getText().toString());
		// Choosing an entry hides the grid; entry 3 opens the price-compare panel.
		menu.performItemClick(null, 3, 0);
		idle();
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(View.VISIBLE, view(R.id.layoutPriceCompare).getVisibility());
		// the item-only quick-launch buttons wait for an item
		assertEquals(View.GONE, view(R.id.act_menu_view).getVisibility());

		// Typing 4 and pressing btn_11 adds an item, which makes the item-only quick-launch
		// buttons appear.
		keys("4");
		click(R.id.btn_11);
		assertEquals(View.VISIBLE, view(R.id.act_menu_view).getVisibility());
		click(R.id.act_menu_list);
		assertEquals(View.VISIBLE, view(R.id.layoutSubActionBar).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.layoutSubActionBarList).getVisibility());
		click(R.id.act_menu_view);   // another menu button first closes the open sub-bar
		assertEquals(View.GONE, view(R.id.layoutSubActionBar).getVisibility());
		// The second click, with no sub-bar open, opens the view sub-bar; only one sub-bar section
		// shows at a time.
		click(R.id.act_menu_view);
		assertEquals(View.VISIBLE, view(R.id.layoutSubActionBarView).getVisibility());
		assertEquals(View.GONE, view(R.id.layoutSubActionBarList).getVisibility());

		menu = openMenu();
		assertEquals(19, menu.getAdapter().getCount());
		assertEquals("Statistics", label(menu, 7));
		assertEquals("Get Pro", label(menu, 18));
		menu.performItemClick(null, 18, 0);
		idle();
		assertEquals("PRO Features", shadowOf(latestDialog()).getTitle().toString());
		// Accepting the PRO dialog starts a market URI for the pro package.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.meldatia.app.shopcalcpro",
				shadowOf(main).getNextStartedActivity().getDataString());
	}
}
