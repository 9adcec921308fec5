package com.meldatia.app.shopcalc;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** Helpers of the list-job tests (jobs 9, 11-14): Snackbar message, rows of the expandable lists, dialog title, list file. */
abstract class SavedListTestBase extends AppTestBase {

	/**
	 * A spoken-feedback service is on, so Snackbars come and go without animations (animation
	 * frames would need the clock moved) and the newest one shows at once.
	 */
	@Before
	public void showSnackbarsAtOnce() {
		AccessibilityServiceInfo spoken = new AccessibilityServiceInfo();
		spoken.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class))
				.setEnabledAccessibilityServiceList(Collections.singletonList(spoken));
	}

	/** Text of the newest Snackbar on the screen, or "" when none shows. */
	String snack() {
		idle();
		String[] last = { "" };
		findSnack(main.getWindow().getDecorView(), last);
		return last[0];
	}

	private void findSnack(View v, String[] last) {
		if (v.getId() == com.google.android.material.R.id.snackbar_text)
			last[0] = ((TextView) v).getText().toString();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) findSnack(((ViewGroup) v).getChildAt(i), last);
	}

	/** The row of an expandable list that shows the text, laid out as on screen. */
	View row(int listId, String text) {
		ViewGroup list = (ViewGroup) view(listId);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 4000);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString().startsWith(text)) return list.getChildAt(i);
		throw new AssertionError("no row " + text);
	}

	/** Taps a row's check mark: a child row by itself, a group row by its check image. */
	void tick(int listId, String text) {
		View r = row(listId, text);
		if (r.hasOnClickListeners()) r.performClick(); else r.findViewById(R.id.imgCheck).performClick();
		idle();
	}

	String dialogTitle() {
		return Shadows.shadowOf(latestDialog()).getTitle().toString();
	}

	/** Lines of the saved-lists file. */
	List<String> listFile() throws Exception {
		return Files.readAllLines(new File(main.getFilesDir(), prefs().getString("LIST_DB_FILE", "")).toPath());
	}
}
