package com.meldatia.app.shopcalc;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as its launcher does and drives its views as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestBase {

	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void resetProcessState() {
		// Static state outlives an activity, as in a process; each test starts a fresh install.
		MainActivity.items.clear();
		MainActivity.savedItems = null;
		MainActivity.autoCompleteEntries = null;
		CheckStates.states = null;
		CheckStates.pending = null;
	}

	/**
	 * Material's SnackbarManager is a process-wide singleton that outlives a test's activity; a
	 * Snackbar queued behind a stale one is held only weakly and may be lost to GC. Each test
	 * starts with a fresh one, and checks only a Snackbar that nothing else queued before.
	 */
	@Before
	public void resetSnackbarManager() throws Exception {
		Field f = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
		f.setAccessible(true);
		f.set(null, null);
	}

	SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.meldatia.app.shopcalc.prefs", 0);
	}

	/** Launches StartActivity and then the MainActivity it asks for. */
	MainActivity startMain() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = Shadows.shadowOf(start).getNextStartedActivity();
		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		main = controller.get();
		idle();
		return main;
	}

	void idle() {
		ShadowLooper.idleMainLooper();
	}

	View view(int id) {
		return main.findViewById(id);
	}

	void click(int id) {
		view(id).performClick();
		idle();
	}

	void longClick(int id) {
		view(id).performLongClick();
		idle();
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void type(int id, String s) {
		((TextView) view(id)).setText(s);
		idle();
	}

	/** Presses the keypad keys for the given characters (digits and '.'). */
	void keys(String s) {
		for (char c : s.toCharArray()) click(c == '.' ? R.id.btn_10 : getKeyId(c - '0'));
	}

	int getKeyId(int digit) {
		return main.getResources().getIdentifier("btn_" + digit, "id", main.getPackageName());
	}

	AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	void clickDialogButton(int which) {
		latestDialog().getButton(which).performClick();
		idle();
	}
}
