package com.lantatia.android.guitarnotetrainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Starts the app as the phone would: a fresh Database and Sound, then StartActivity, whose loading
 * task runs in the background; returns the intent it started.
 */
final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Forgets the static single instances that a previous test's app left behind. */
	static void resetSingletons() throws Exception {
		setStatic(Database.class, "thisInstance", null);
		setStatic(Database.class, "dbInstance", null);
		setStatic(Sound.class, "thisInstance", null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Launches StartActivity on a fresh app and returns the intent its loading task started. */
	static Intent startApp() throws Exception {
		resetSingletons();
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		return waitForStartedActivity(start, 30000);
	}

	/** Idles the main looper until the activity has started another one (AsyncTasks run on threads). */
	static Intent waitForStartedActivity(Activity activity, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(20);
		}
		throw new AssertionError("no activity started");
	}

	/** Idles the main looper until the activity finishes, e.g. after a saving AsyncTask. */
	static void waitForFinish(Activity activity, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (activity.isFinishing())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("activity not finished");
	}

	/**
	 * Idles the main looper until the condition holds, while background threads (AsyncTasks, the
	 * audio thread: a microphone read lasts ~93 ms) go on.
	 */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// the practicum interrupts the main thread when it stops quizzing
			Thread.interrupted();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
