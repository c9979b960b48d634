/*
 * Launches MainActivity and runs the looper until a visible XListView has rows, then gives it one
 * more second. It draws the window's decor view into a bitmap under native graphics, saves that as
 * a PNG, and prints every visible text in order.
 */
package com.galnelix.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.galnelix.education.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.maxwin.view.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the launcher activity under Robolectric against the backend
 * stand-in, waits for the home lists, writes target/start-screen.png and prints the texts on the
 * screen. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View decor = main.getWindow().getDecorView();
		// The wait succeeds once any visible XListView has an adapter with at least one row; it
		// fails after 30 s.
		AppHost.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (XListView list : AppHost.views(decor, XListView.class)) {
					if (list.getAdapter() != null && list.getAdapter().getCount() > 0) {
						return true;
					}
				}
				return false;
			}
		}, 30000);
		// One more second lets delayed work queued after the first rows fall due before drawing.
		AppHost.idleFor(1000);

		// The decor must already be laid out, since createBitmap throws when the width or height
		// is 0.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory; FileOutputStream throws if target does
		// not exist.
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		List<String> texts = new ArrayList<String>();
		AppHost.collectTexts(decor, texts);
		System.out.println("Screenshot: " + png.getAbsolutePath());
		System.out.println("On the screen:");
		for (String text : texts) {
			System.out.println("  " + text);
		}
	}
}
