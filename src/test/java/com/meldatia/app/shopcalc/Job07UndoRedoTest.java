package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Job 7: undo steps back through the list's states, a long press on undo steps forward. */
public class Job07UndoRedoTest extends AppTestBase {

	@Test
	public void undoAndRedoStepThroughListStates() {
		startMain();
		keys("5");
		click(R.id.btn_11);
		keys("7");
		click(R.id.btn_11);
		click(R.id.btnUndoList);
		assertEquals("[5]", prices());
		click(R.id.btnUndoList);
		assertEquals("[]", prices());
		longClick(R.id.btnUndoList);               // redo
		assertEquals("[5]", prices());
		keys("9");
		click(R.id.btn_11);                        // a new change drops the states after this one
		longClick(R.id.btnUndoList);
		assertEquals("[5, 9]", prices());
		assertEquals("Nothing to Redo...", snackbar());
	}

	private String prices() {
		List<String> out = new ArrayList<>();
		for (MainActivity.ShopItem item : MainActivity.items) out.add(item.getPrice());
		return out.toString();
	}

	private String snackbar() {
		return ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
	}
}
