/*
 * Drives the common guitar settings screen under Robolectric the way a mode screen opens it: a
 * minimal activity that holds only a settings button starts GuitarSettingsActivity for a result,
 * and the test then builds that activity from the started intent. Each test changes spinners or
 * check boxes and answers any confirmation dialog. It then checks what GuitarSettings reads back
 * from the database and the RELOAD, TOGGLE_FRETBOARD_VIEW and COMMON flags in the result intent.
 * The static select and answer helpers are shared with the other settings and practicum tests.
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
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GuitarSettingsActivityTest {

	/** A mode screen as far as SettingsButton sees it: a btnSettings view. */
	public static class ModeScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ImageButton btnSettings = new ImageButton(this);
			btnSettings.setId(R.id.btnSettings);
			setContentView(btnSettings);
			// The SettingsButton is not kept; its constructor alone makes a click on btnSettings
			// start the settings screen, which openFromModeScreen relies on.
			new SettingsButton(new AppMode(Database.getDb(this)), this);
		}
	}

	private Context context;
	private Database db;

	@Before
	public void installApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The app data is installed before Database.getDb opens it, so every test starts from the
		// installed defaults, including the "Default" trainer and 20 frets.
		AppTestSupport.startApp();
		db = Database.getDb(context);
	}

	/** Clicks the settings button of an explorer screen and opens what it started. */
	private GuitarSettingsActivity openFromModeScreen() {
		Activity mode = Robolectric.buildActivity(ModeScreen.class).setup().get();
		mode.findViewById(R.id.btnSettings).performClick();
		ShadowActivity.IntentForResult started = shadowOf(mode).getNextStartedActivityForResult();
		// Request code 1 is also the code expected when the practicum opens these settings.
		assertEquals(1, started.requestCode);
		assertEquals(GuitarSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		// The settings screen is built from the very intent the button started, so it receives
		// whatever extras SettingsButton put there.
		return Robolectric.buildActivity(GuitarSettingsActivity.class, started.intent).setup().get();
	}

	static void select(Activity activity, int spnId, int position) {
		((Spinner) activity.findViewById(spnId)).setSelection(position);
		// Spinner selection callbacks are posted rather than called by setSelection, so the main
		// looper is idled to run onItemSelected and its save before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void answer(int button) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Fails early if the latest dialog was already dismissed, instead of clicking a stale
		// dialog.
		assertTrue(dlg.isShowing());
		dlg.getButton(button).performClick();
		// Idling runs the button's handler so that database writes and spinner resets are done
		// when the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bundle reply(Activity activity) {
		// The result is set while the screen stays open, so a test can read it both before and
		// after a change.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getExtras();
	}

	private Trainer insertTrainer(String name, int fretEnd) {
		// A 4-string trainer covering frets 0..fretEnd; its fret end decides whether lowering the
		// fret total must ask first.
		Trainer tr = new Trainer(4);
		tr.setName(name);
		tr.setFrets(0, fretEnd);
		tr.insert(db);
		return tr;
	}

	@Test
	public void loweringFretsBelowATrainerDeletesItAfterConfirmation() {
		insertTrainer("Up to 18", 18);
		insertTrainer("Up to 14", 14);
		GuitarSettingsActivity gsa = openFromModeScreen();
		assertEquals("20", ((Spinner) gsa.findViewById(R.id.spnNrFretsTotal)).getSelectedItem());
		Bundle extras = reply(gsa);
		// Opening without changing anything already sets RESULT_OK, with RELOAD false.
		assertFalse(extras.getBoolean("RELOAD"));

		// frets 12..24: 15 is position 3
		select(gsa, R.id.spnNrFretsTotal, 3);
		// Going from 20 to 15 frets asks first, because one trainer reaches fret 18.
		assertEquals(context.getString(R.string.gsLoweringFrets),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);

		// Only the trainer above the new total is removed: 18 > 15 is deleted, while 14 and the
		// "Default" trainer stay.
		assertFalse(db.isTrainerNameExistent("Up to 18", -1, 4));
		assertTrue(db.isTrainerNameExistent("Up to 14", -1, 4));
		assertTrue(db.isTrainerNameExistent("Default", -1, 4));
		assertEquals(15, new GuitarSettings(db).getNumberOfFretsTotal());
		extras = reply(gsa);
		assertTrue(extras.getBoolean("RELOAD"));
		assertFalse(extras.getBoolean("TOGGLE_FRETBOARD_VIEW"));
		assertFalse(extras.getBoolean("COMMON"));
	}

	@Test
	public void fretsChangeWithoutQuestionUnlessAProfileIsHigherAndNoKeepsAll() {
		insertTrainer("Up to 18", 18);
		GuitarSettingsActivity gsa = openFromModeScreen();

		// 22 frets: nothing asks above them
		select(gsa, R.id.spnNrFretsTotal, 10);
		// 22 frets is above the trainer's 18, so no dialog is created at all.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(22, new GuitarSettings(db).getNumberOfFretsTotal());

		// 12 frets, declined: trainer, frets and spinner stay
		select(gsa, R.id.spnNrFretsTotal, 0);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(db.isTrainerNameExistent("Up to 18", -1, 4));
		assertEquals(22, new GuitarSettings(db).getNumberOfFretsTotal());
		// Declining puts the spinner back on position 10, which is 22 frets, rather than leaving
		// it on 12.
		assertEquals(10, ((Spinner) gsa.findViewById(R.id.spnNrFretsTotal)).getSelectedItemPosition());
	}

	@Test
	public void stringsLeftHandedAndLargeViewAreSavedAndFlagged() {
		GuitarSettingsActivity gsa = openFromModeScreen();

		// Position 1 of the strings spinner means 5 strings, as read back below.
		select(gsa, R.id.spnNrStringsTotal, 1);
		assertEquals(context.getString(R.string.gsChangingStringsNumber),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		((CheckBox) gsa.findViewById(R.id.chkLeftHanded)).performClick();
		((CheckBox) gsa.findViewById(R.id.chkLargeFretboardView)).performClick();

		GuitarSettings gs = new GuitarSettings(db);
		assertEquals(5, gs.getNumberOfStringsTotal());
		assertTrue(gs.getLeftHanded());
		assertTrue(gs.getLargeFretboardView());
		Bundle extras = reply(gsa);
		assertTrue(extras.getBoolean("RELOAD"));
		// Changing the string count sets RELOAD, and ticking the large view sets
		// TOGGLE_FRETBOARD_VIEW; both also set COMMON.
		assertTrue(extras.getBoolean("TOGGLE_FRETBOARD_VIEW"));
		assertTrue(extras.getBoolean("COMMON"));

		// declining another change keeps 5 strings
		select(gsa, R.id.spnNrStringsTotal, 2);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(5, new GuitarSettings(db).getNumberOfStringsTotal());
		assertEquals(1, ((Spinner) gsa.findViewById(R.id.spnNrStringsTotal)).getSelectedItemPosition());
	}

	@Test
	public void soundAndMarkerDotAreSavedAndTheSoundReloaded() throws Exception {
		GuitarSettingsActivity gsa = openFromModeScreen();
		select(gsa, R.id.spnGuitarSound, 2);
		select(gsa, R.id.spnMarkerDot, 0);

		GuitarSettings gs = new GuitarSettings(db);
		assertEquals(2, gs.getGuitarSound());
		assertEquals(0, gs.getMarkerDotOn5th());
		// Reflection reads Sound's private soundType, which shows that the sound object was
		// switched to guitar sound 2 as soon as the spinner changed.
		Field soundType = Sound.class.getDeclaredField("soundType");
		soundType.setAccessible(true);
		assertEquals(2, soundType.get(Sound.getSound(context, 0)));
		Bundle extras = reply(gsa);
		assertTrue(extras.getBoolean("COMMON"));
		// A sound or marker change sets COMMON but not RELOAD.
		assertFalse(extras.getBoolean("RELOAD"));
	}

	@Test
	public void demoMenuShowsInfoLinksTheFullVersionAndCloses() {
		GuitarSettingsActivity gsa = openFromModeScreen();

		shadowOf(gsa).clickMenuItem(R.id.info);
		// The info dialog's message starts with the app name.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(context.getString(R.string.appName)));

		shadowOf(gsa).clickMenuItem(R.id.get_full_version);
		Intent market = shadowOf(gsa).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(context.getString(R.string.marketFullVersionLink), market.getDataString());

		shadowOf(gsa).clickMenuItem(R.id.close);
		// Close finishes the screen with RESULT_OK, so the mode screen still gets its flags.
		assertTrue(gsa.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gsa).getResultCode());
	}
}
