package com.meldatia.app.shopcalc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric, its host here (not a test): launches StartActivity, starts
 * the activity it asks for (MainActivity) and saves MainActivity's screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = Shadows.shadowOf(start).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// The help bubbles are placed 500 ms after the window attaches: run the looper past that.
		Shadows.shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
