package com.meldatia.app.shopcalc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.R.id;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** Helpers for the main-list jobs: a list stored as the app stores it, rows as shown, Snackbar text. */
abstract class ListTestBase extends AppTestBase {

	/** Starts the app on a list saved under LISTVALUES; each row is "name``_price``_qty``_discount``_tax``_checked". */
	void startWith(String... rows) {
		prefs().edit().putString("LISTVALUES", String.join("<~>", rows)).commit();
		startMain();
	}

	ListView list() {
		return (ListView) view(R.id.listValues);
	}

	/** The row the list adapter draws at pos. */
	View rowView(int pos) {
		return list().getAdapter().getView(pos, null, list());
	}

	/** A row's name and amount texts as shown, joined by " | ". */
	String row(int pos) {
		View v = rowView(pos);
		return (((TextView) v.findViewById(R.id.text)).getText() + " | " + ((TextView) v.findViewById(R.id.txtAmount)).getText()).replace('\u00A0', ' ');
	}

	/** Text of the Snackbar on screen. */
	String snack() {
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		TextView t = find(main.getWindow().getDecorView(), null);
		return t == null ? null : t.getText().toString();
	}

	private TextView find(View v, TextView last) {
		if (v.getId() == id.snackbar_text) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			last = find(((ViewGroup) v).getChildAt(i), last);
		return last;
	}
}
