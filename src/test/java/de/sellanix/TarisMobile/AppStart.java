/*
 * One-off runner that drives AppHost by hand, calling before() and after() itself, since it
 * declares no @Rule.
 */
package de.sellanix.TarisMobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (not a test; see README): the stand-in server
 * on loopback, the settings pointing at it, the start screen from the launcher intent with the
 * real MobileService bound, the main looper running for -Dseconds, then a screenshot of the
 * showing screen in target/startscreen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.before();
		View screen = host.launch().getWindow().getDecorView();
		// The seconds system property, 5 by default, sets how long the looper runs: -Dseconds=10
		// gives 10000 ms.
		long until = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 5);
		while (System.currentTimeMillis() < until) {
			// Each pass runs the main looper, sleeps 50 ms and runs it again.
			host.idle(50);
		}
		// Sized to the decor view as laid out; NATIVE graphics mode makes draw produce real pixels
		// to save.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The target directory must already exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream(new File("target", "startscreen.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Ends the session and stops the server, as the rule would after a test.
		host.after();
	}
}
