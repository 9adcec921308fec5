/*
 * Tests that the open item form survives a switch to landscape with its typed values and the keyed
 * amount.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.Configuration;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 29: turning the device keeps what was typed into the open item form. */
public class Job29RotationTest extends AppTestBase {

	@Test
	public void rotationKeepsTheFormValues() {
		startMain();
		keys("8");
		click(R.id.act_add_item);
		type(R.id.item_name, "Rice");
		type(R.id.item_value, "4.5");
		type(R.id.quantity, "3");
		// Setting the qualifiers changes the app configuration; configurationChange then delivers
		// it to the running activity.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		idle();
		assertSame(main, controller.get());        // the manifest lets the activity handle the change
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, main.getResources().getConfiguration().orientation);
		assertEquals(View.VISIBLE, view(R.id.popupDialog).getVisibility());
		assertEquals("Rice", text(R.id.item_name));
		assertEquals("4.5", text(R.id.item_value));
		assertEquals("3", text(R.id.quantity));
		// The amount 8, keyed before the form was opened, still shows as the total.
		assertEquals("8", text(R.id.txtTotal));
	}
}
