/*
 * Creates two instances of MyAppWidget through Robolectric's widget shadow, clicks the second
 * one's view and checks that the application started MainActivity. It does not extend AppTestBase,
 * so no main activity exists beforehand.
 */
package com.meldatia.app.shopcalc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class Job26WidgetTest {

	@Test
	public void tappingTheWidgetOpensTheMainScreen() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Two widgets are created so that the click on ids[1] shows that a widget other than the
		// first also launches the app.
		int[] ids = widgets.createWidgets(MyAppWidget.class, R.layout.my_app_widget, 2);
		widgets.getViewFor(ids[1]).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}
}
