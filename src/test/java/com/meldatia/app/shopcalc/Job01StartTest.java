/*
 * Tests StartActivity's launch: it stores EXIT_MODE false and CHECKED_HELP true and opens
 * MainActivity showing keypad, list, total, clock and action bar.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class Job01StartTest extends AppTestBase {

	@Test
	public void launcherStoresFlagsAndOpensTheMainScreen() {
		startMain();
		assertFalse(prefs().getBoolean("EXIT_MODE", true));
		assertTrue(prefs().getBoolean("CHECKED_HELP", false));
		assertFalse(main.isFinishing());
		// btn_7 and btn_11 stand for the keypad's digit and += keys.
		for (int id : new int[] { R.id.btn_7, R.id.btn_11, R.id.listValues, R.id.txtTotal, R.id.digiclock, R.id.layoutActionBar })
			assertEquals(View.VISIBLE, view(id).getVisibility());
	}

	@Test
	public void anOldInstallWithoutHelpCheckTurnsTheHelpPromptsOffOnce() {
		// EXIT_MODE true without CHECKED_HELP stands for an old install; all four help prompts
		// must end up off, not just the one stored.
		prefs().edit().putBoolean("EXIT_MODE", true).putBoolean("SHOW_HELP_MENU", true).commit();
		startMain();
		for (String key : new String[] { "SHOW_HELP_MENU", "SHOW_HELP_ADD", "SHOW_HELP_EQUAL", "SHOW_HELP_BUDGET" })
			assertFalse(key, prefs().getBoolean(key, true));
		assertTrue(prefs().getBoolean("CHECKED_HELP", false));
		assertFalse(prefs().getBoolean("EXIT_MODE", true));
	}
}
