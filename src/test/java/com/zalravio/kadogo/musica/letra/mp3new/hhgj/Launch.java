/*
 * Opens every launcher screen that Host.launcherScreens reports, draws it into a 1080 by 1920
 * bitmap and writes that bitmap as a PNG named after the screen class. Host.startHosts runs first
 * so the screens can reach the hosts they fetch from. Each screen then prints its list titles from
 * Host.rows next to the path of its image.
 */
package com.zalravio.kadogo.musica.letra.mp3new.hhgj;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: starts the stand-in hosts, opens each launcher
 * screen, saves a screenshot of it to target/screens/<Screen>.png and prints the rows of its list.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		Host.startHosts();
		File dir = new File("target/screens");
		// mkdirs returns false when the folder already exists, so repeated runs keep writing into
		// the same folder and overwrite earlier PNGs of the same name.
		dir.mkdirs();
		for (Class<? extends Activity> type : Host.launcherScreens()) {
			Activity screen = new Host().open(type).get();
			View root = screen.getWindow().getDecorView();
			// Measuring and laying out by hand at exactly the bitmap's size means the drawn view
			// fills the 1080 by 1920 bitmap; without these two calls the decor view may still have
			// no size when draw runs.
			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 1920);
			Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File(dir, type.getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println(type.getSimpleName() + " (" + png + "): " + Host.rows(screen));
		}
	}
}
