/*
 * Reads the launcher class from the package manager's launch intent, builds it with Robolectric
 * and lets two seconds of delayed main-looper work run before the first capture. capture draws the
 * decor view at its laid-out size into an ARGB bitmap and writes the file under a running number
 * and the activity's class name. find walks the view tree depth first and returns the first view
 * of the wanted type, or null. Later pages are set without animation, and the looper is idled
 * before each capture.
 */
package com.meltano.hnu;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * The start (README): the replacement server comes up, the manifest's launcher activity starts as
 * a phone would start it, and each screen it shows is written to target/screens/ as a PNG;
 * guide pages are swiped through as a person would.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {
	/**
	 * Counts captures so the files sort in the order they were taken: 01-, 02-, and so on.
	 */
	private int shot;

	@Test
	public void start() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Lets delayed main-thread work run before the first shot is taken.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		capture(activity);
		ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
		// Page 0 was already captured above; with no ViewPager on screen the loop does not run at
		// all.
		for (int page = 1; pager != null && page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			capture(activity);
		}
	}

	private void capture(Activity activity) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shot,
				activity.getClass().getSimpleName())));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
