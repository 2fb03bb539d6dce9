package com.welnetra.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welnetra.mobile.activities.MainTabsActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app with the stand-in servers, runs it until the tour
 * is loaded, prints the screen (title, tabs, visible texts) and writes target/start/screen.png.
 * Not one of the tests: its name keeps it out of "mvn test".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		MainTabsActivity activity = RaceApp.launch(Integer.getInteger("stage", 1)).get();
		RaceApp.runUntil(() -> false, 3000);
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle() + " (tab " + activity.getTabHost().getCurrentTabTag() + ")");
		System.out.print(Screens.text(root));		// laid out as the screenshot is
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target/start").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: target/start/screen.png");
	}
}
