package com.lantatia.android.guitarnotetrainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a start of the app (README: mvn -q test -Dtest=StartApp): Robolectric plays
 * the phone, with a fresh app data directory and the banner stand-in running. StartActivity loads,
 * the screen it asks for is started, its visible texts are printed and its picture is written
 * to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Started before the app so the first screen can reach it. It is stopped in finally, so a
		// failed step doesn't leave it running.
		BannerServer banner = BannerServer.start();
		try {
			Activity startActivity = Robolectric.buildActivity(StartActivity.class).setup().get();
			// Waits up to 30 s for StartActivity to start its next screen.
			Intent next = AppTestSupport.waitForStartedActivity(startActivity, 30000);
			// The class is taken from the intent, so whatever mode is saved decides which screen
			// is shown.
			Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, next).setup().get();
			// the first screen asks for the banner on a thread
			long end = System.currentTimeMillis() + 15000;
			// Runs the main looper's queued work every 20 ms for up to 15 s, until a dialog
			// appears or time runs out.
			while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("Screen: " + screen.getSimpleName());
			printTexts(root);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The banner counts as shown only if the latest dialog is showing and holds webBanner.
			boolean bannerShown = dialog != null && dialog.isShowing() && dialog.findViewById(R.id.webBanner) != null;
			System.out.println("Banner dialog: " + (bannerShown ? "shown" : "not shown"));
			File png = new File("target/start-screen.png");
			// Sized from the decor view's layout; Bitmap.createBitmap throws on a width or height
			// of 0.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality value of 100 is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			banner.stop();
		}
	}

	/** Prints the shown texts, those of a row (a table row, a row of widgets) on one line. */
	private static void printTexts(View view) {
		StringBuilder line = new StringBuilder();
		// A row is printed as one line; any other group is walked child by child.
		if (view instanceof TableRow || isRowOfWidgets(view)) {
			collect(view, line);
			if (line.length() > 0)
				System.out.println(" " + line);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
		} else {
			collect(view, line);
			if (line.length() > 0)
				System.out.println(" " + line);
		}
	}

	/**
	 * A horizontal LinearLayout counts as a row only if none of its children is a group.
	 */
	private static boolean isRowOfWidgets(View view) {
		if (!(view instanceof LinearLayout) || ((LinearLayout) view).getOrientation() != LinearLayout.HORIZONTAL)
			return false;
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			if (((ViewGroup) view).getChildAt(i) instanceof ViewGroup)
				return false;
		return true;
	}

	private static void collect(View view, StringBuilder line) {
		// Only shown, non-empty TextViews count. Buttons and EditTexts are TextViews too, so their
		// texts count.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			line.append(" [").append(((TextView) view).getText()).append("]");
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), line);
	}
}
