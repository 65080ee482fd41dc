/*
 * Checks the theory screen. Each test saves the theory mode and restarts StartActivity, which has
 * to start TheoryActivity, then builds that screen from the started intent. The eleven texts
 * textTheory0 to textTheory10 are found by resource name and compared with the matching noteTheory
 * strings. Their sizes, converted with sp(), are compared with the font size saved through
 * TheorySettingsActivity. The mode dialog and the exit question behind the back key are driven as
 * a user would.
 */
package com.lantatia.android.guitarnotetrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TheoryActivityTest {

	private Context context;
	private Database db;

	@Before
	public void installApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		AppTestSupport.startApp();
		db = Database.getDb(context);
	}

	/** Saves mode 5 and starts the app again: StartActivity opens the theory. */
	private TheoryActivity openTheory() throws Exception {
		AppMode am = new AppMode(db);
		am.setMode(AppMode.NOTE_THEORY);
		am.saveMode(db);
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// Waits up to 30 seconds for the start screen to pick the next screen.
		Intent intent = AppTestSupport.waitForStartedActivity(start, 30000);
		assertEquals(TheoryActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(TheoryActivity.class, intent).setup().get();
	}

	private static TextView text(Activity activity, int i) {
		// Looks the id up by name so the loops can cover textTheory0 to textTheory10. An unknown
		// name gives id 0 and so no view.
		return (TextView) activity.findViewById(activity.getResources().getIdentifier("textTheory" + i, "id", activity.getPackageName()));
	}

	private float sp(float size) {
		// Converts a size in sp to pixels with the test's display metrics, the unit getTextSize
		// returns.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
	}

	@Test
	public void savedTheoryModeOpensTheTexts() throws Exception {
		TheoryActivity theory = openTheory();
		assertEquals(context.getResources().getStringArray(R.array.optionsAppMode)[AppMode.NOTE_THEORY],
				((TextView) theory.findViewById(R.id.btnMode)).getText().toString());
		for (int i = 0; i <= 10; i++) {
			String shown = text(theory, i).getText().toString();
			assertEquals(context.getString(theory.getResources().getIdentifier("noteTheory" + i, "string", theory.getPackageName())), shown);
			assertFalse(shown.isEmpty());
			// the default font size is Normal
			assertEquals(sp(16f), text(theory, i).getTextSize(), 0.01f);
		}
	}

	@Test
	public void fontSizeChangedInSettingsResizesTheTexts() throws Exception {
		TheoryActivity theory = openTheory();
		theory.findViewById(R.id.btnLocalSettings).performClick();
		ShadowActivity.IntentForResult request = shadowOf(theory).getNextStartedActivityForResult();
		assertEquals(TheorySettingsActivity.class.getName(), request.intent.getComponent().getClassName());
		// 2 is the request code the theory screen uses for its settings.
		assertEquals(2, request.requestCode);

		TheorySettingsActivity settings = Robolectric.buildActivity(TheorySettingsActivity.class, request.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Spinner position 3 is saved as soon as it is chosen, before any result goes back; the
		// theory screen shows it at 24 sp.
		GuitarSettingsActivityTest.select(settings, R.id.spnFontSize, 3);
		TheorySettings ths = new TheorySettings(0);
		ths.load(db);
		assertEquals(3, ths.getFontSize());

		// The settings result is delivered by hand, because Robolectric does not pass it between
		// separately built activities.
		shadowOf(theory).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(sp(24f), text(theory, 0).getTextSize(), 0.01f);
		assertEquals(sp(24f), text(theory, 10).getTextSize(), 0.01f);
		// a new theory screen starts at the saved size
		assertEquals(sp(24f), text(Robolectric.buildActivity(TheoryActivity.class).setup().get(), 5).getTextSize(), 0.01f);
	}

	@Test
	public void modeButtonKeepsTheoryOrSwitchesToAnotherMode() throws Exception {
		TheoryActivity theory = openTheory();
		theory.findViewById(R.id.btnMode).performClick();
		// Choosing the current mode changes nothing: the screen neither finishes nor starts
		// another.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(AppMode.NOTE_THEORY);
		assertFalse(theory.isFinishing());
		assertEquals(null, shadowOf(theory).getNextStartedActivity());

		theory.findViewById(R.id.btnMode).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(AppMode.NOTE_EXPLORER);
		assertEquals(ExplorerActivity.class.getName(), shadowOf(theory).getNextStartedActivity().getComponent().getClassName());
		// Picking another mode saves it and starts that mode's screen before this one finishes.
		assertEquals(AppMode.NOTE_EXPLORER, new AppMode(db).getMode());
		assertTrue(theory.isFinishing());
	}

	@Test
	public void backAsksBeforeExit() throws Exception {
		TheoryActivity theory = openTheory();
		theory.onBackPressed();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.exitProgram), shadowOf(dlg).getMessage().toString());
		// No keeps the screen open; yes finishes it.
		GuitarSettingsActivityTest.answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(theory.isFinishing());

		theory.onBackPressed();
		GuitarSettingsActivityTest.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(theory.isFinishing());
	}
}
