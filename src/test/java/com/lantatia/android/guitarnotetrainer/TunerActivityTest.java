/*
 * Robolectric tests that open the tuner screen and check what it shows and plays. Before each
 * test, installApp saves app mode 4, grants the record permission and sets ToneMicrophone to 0 Hz.
 * Each test then opens the screen through open(), which keeps the controller so leave() can shut
 * the screen down afterwards. Pitches are fed with ToneMicrophone.hear, and the tests check the
 * note text, its colour, the two cent indicators and the marks on the fretboard. The click, touch
 * and result helpers idle the main looper after acting, so work the screen posts has run before
 * any assertion.
 */
package com.lantatia.android.guitarnotetrainer;

import static com.lantatia.android.guitarnotetrainer.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The tuner as the mode button opens it, listening through the microphone stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TunerActivityTest {

	private Database db;
	/**
	 * Stays null until open() runs, and leave() skips teardown in that case.
	 */
	private ActivityController<TunerActivity> controller;

	@Before
	public void installApp() throws Exception {
		// The app is started before the database is fetched from the same application.
		AppTestSupport.startApp();
		db = Database.getDb(RuntimeEnvironment.getApplication());
		AppMode am = new AppMode(db);
		am.setMode(4);
		am.saveMode(db);
		// With the permission granted, the screen starts listening at once; the microphone test
		// reverses this with denyPermissions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// ToneMicrophone.hear is static, so each test starts from 0 Hz whatever the previous test
		// fed it.
		ToneMicrophone.hear(0);
	}

	/** Stops the tuner's audio thread, as leaving the screen does. */
	@After
	public void leave() {
		// Pause, stop, destroy reverses the lifecycle that setup() drove, which ends the tuner's
		// audio thread.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private TunerActivity open() {
		// setup() runs create, start and resume, so the screen is live and listening when it is
		// returned.
		controller = Robolectric.buildActivity(TunerActivity.class).setup();
		return controller.get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The resource a drawable was made from, 0 for none. */
	static int resource(Drawable d) {
		// A null drawable maps to 0, so an unmarked cell compares equal to 0.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	/** The image on a fretboard cell (right-handed: column = fret). */
	static int cellImage(Activity a, int string, int fret) {
		// Rows run from the highest string down: row 0 is the G string and row 3 is the low E in
		// these tests. The ball image is the first child of each cell.
		TableRow row = (TableRow) ((TableLayout) a.findViewById(R.id.mainFretboard)).getChildAt(string);
		return resource(((ImageView) ((RelativeLayout) row.getChildAt(fret)).getChildAt(0)).getDrawable());
	}


	private static void touch(View v, int action) {
		// The event goes straight to dispatchTouchEvent so the button sees separate DOWN and UP
		// actions rather than a click. Idling then runs what the touch posted.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the screen started for its result, checked against the expected screen and request code. */
	static <T extends Activity> T openStarted(Activity a, Class<T> type, int requestCode) {
		// This takes the pending request off the queue, so a second call sees the next one.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		// The child is built from the very intent the screen sent, so it receives the same extras.
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	static void giveResult(Activity child, Activity a) {
		assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
		// The child's own intent serves as the request and its result intent as the data, which
		// triggers the parent's result handling.
		shadowOf(a).receiveResult(child.getIntent(), Activity.RESULT_OK, shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The SoundPool the Sound singleton plays through. */
	static SoundPool soundPool() throws Exception {
		// The private field sp is read by reflection so the shadow can count which sounds were
		// played.
		Field sp = Sound.class.getDeclaredField("sp");
		sp.setAccessible(true);
		return (SoundPool) sp.get(Sound.getSound(RuntimeEnvironment.getApplication(), 0));
	}

	private static String buttonText(Activity a, int id) {
		return ((Button) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsThePlayedNoteAndHowFarOffItIs() throws Exception {
		final TunerActivity ta = open();
		final ImageView left = ta.findViewById(R.id.imgLeftCents);
		final ImageView right = ta.findViewById(R.id.imgRightCents);

		// A2 in tune: green, no indicator lit, marked where it lies in frets 0..3 (G string, fret 2)
		ToneMicrophone.hear(110);
		waitUntil(() -> text(ta, R.id.textTunerNote).equals("A (2)"));
		assertEquals(Color.GREEN, ((TextView) ta.findViewById(R.id.textTunerNote)).getCurrentTextColor());
		// The frequency text has " Hz" stripped before it is parsed, and the test allows 0.5 Hz of
		// error.
		assertEquals(110, Double.parseDouble(text(ta, R.id.textDetectedFrequency).replace(" Hz", "")), 0.5);
		assertEquals(R.drawable.tuner_degree_idle, resource(left.getDrawable()));
		assertEquals(R.drawable.tuner_degree_idle, resource(right.getDrawable()));
		assertEquals(R.drawable.ball_excellent, cellImage(ta, 0, 2));

		// 20 cents sharp: the right indicator, and A#2 next to it (fret 3) marked as the neighbour
		ToneMicrophone.hear(110 * Math.pow(2, 20 / 1200.0));
		waitUntil(() -> resource(right.getDrawable()) == R.drawable.tuner_degree_red);
		assertEquals("A (2)", text(ta, R.id.textTunerNote));
		assertEquals(R.drawable.tuner_degree_idle, resource(left.getDrawable()));
		assertEquals(ta.getColor(R.color.textTuner), ((TextView) ta.findViewById(R.id.textTunerNote)).getCurrentTextColor());
		assertEquals(R.drawable.ball_excellent, cellImage(ta, 0, 2));
		assertEquals(R.drawable.ball_very_bad, cellImage(ta, 0, 3));

		// 30 cents flat: the left indicator, and G#2 below it (fret 1)
		ToneMicrophone.hear(110 * Math.pow(2, -30 / 1200.0));
		waitUntil(() -> resource(left.getDrawable()) == R.drawable.tuner_degree_red);
		assertEquals(R.drawable.tuner_degree_idle, resource(right.getDrawable()));
		assertEquals(R.drawable.ball_very_bad, cellImage(ta, 0, 1));
		// The sharp-side neighbour mark at fret 3 has been cleared, so only the current neighbour
		// stays marked.
		assertEquals(0, cellImage(ta, 0, 3));

		// below C lies B of the octave below: C2 flat marks B1 (A string, fret 2)
		ToneMicrophone.hear(ToneMicrophone.pitch(2, Note.C) * Math.pow(2, -30 / 1200.0));
		waitUntil(() -> text(ta, R.id.textTunerNote).equals("C (2)"));
		// On row 2, fret 3 is C2 and fret 2 is B1, the neighbour one octave lower.
		assertEquals(R.drawable.ball_excellent, cellImage(ta, 2, 3));
		assertEquals(R.drawable.ball_very_bad, cellImage(ta, 2, 2));
	}

	@Test
	public void stringButtonPlaysItsOpenStringWhileTheTunerIsDeaf() throws Exception {
		TunerActivity ta = open();
		// four strings, the lowest (E1) on the first button
		Button e = ta.findViewById(R.id.btnNote0);
		assertEquals("E", e.getText().toString());
		assertEquals("G", buttonText(ta, R.id.btnNote3));
		// With four strings the fifth button is hidden.
		assertEquals(View.GONE, ta.findViewById(R.id.btnNote4).getVisibility());

		// The microphone hears A2 while the button is held, so "E (1)" below shows that the screen
		// ignores it.
		ToneMicrophone.hear(110);
		touch(e, MotionEvent.ACTION_DOWN);
		assertEquals("E (1)", text(ta, R.id.textTunerNote));
		assertEquals(R.drawable.ball_excellent, cellImage(ta, 3, 0));
		assertEquals(1, shadowOf(soundPool()).getResourcePlaybacks(R.raw.s_014).size());
		// held, it sounds again each second, and the tuner shows nothing it hears meanwhile
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, shadowOf(soundPool()).getResourcePlaybacks(R.raw.s_014).size());
		// The real sleep gives the audio thread time to deliver 110 Hz, which must still not
		// appear.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("E (1)", text(ta, R.id.textTunerNote));

		// released, it listens again 2 s after the last sound
		touch(e, MotionEvent.ACTION_UP);
		// Two seconds of fake time pass after release before listening resumes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		waitUntil(() -> text(ta, R.id.textTunerNote).equals("A (2)"));
		// The count stays at 2, which shows that release stopped the repeat.
		assertEquals(2, shadowOf(soundPool()).getResourcePlaybacks(R.raw.s_014).size());
	}

	@Test
	public void chosenTuningBecomesTheTunersAndRelabelsTheStrings() {
		Tuning dropD = new Tuning(4);
		// The notes and octaves are listed per string from index 0 (G2) to index 3 (D1).
		dropD.setTuning("Drop D", new int[] {Note.G, Note.D, Note.A, Note.D}, new int[] {2, 2, 1, 1});
		dropD.insert(db);
		TunerActivity ta = open();
		assertEquals("Standard", buttonText(ta, R.id.btnTuning));

		click(ta, R.id.btnTuning);
		// Request code 0 is expected for the tuning list.
		TuningListActivity list = openStarted(ta, TuningListActivity.class, 0);
		assertEquals("Standard", list.getIntent().getStringExtra("ACTIVE_TUNING_NAME"));
		ListView lv = list.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		// The list order is not assumed. With exactly two tunings, Drop D is at 0 or else at 1.
		int pos = lv.getItemAtPosition(0).equals("Drop D") ? 0 : 1;
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		giveResult(list, ta);

		assertEquals("Drop D", buttonText(ta, R.id.btnTuning));
		// The choice is also saved in the tuner's settings, not just shown on the button.
		assertEquals("Drop D", new TunerSettings(4, db).getTuningName());
		assertEquals("D", buttonText(ta, R.id.btnNote0));
		touch(ta.findViewById(R.id.btnNote0), MotionEvent.ACTION_DOWN);
		assertEquals("D (1)", text(ta, R.id.textTunerNote));
	}

	@Test
	public void localSettingsRenameTheNotes() {
		TunerActivity ta = open();
		click(ta, R.id.btnLocalSettings);
		// Request code 14 is expected for the tuner's own settings.
		TunerSettingsActivity tsa = openStarted(ta, TunerSettingsActivity.class, 14);
		GuitarSettingsActivityTest.select(tsa, R.id.spnNoteNaming, 2);
		GuitarSettingsActivityTest.select(tsa, R.id.spnOctaveNaming, 0);
		// Spinner positions 2 and 0 are chosen, and the asserts below show the resulting names
		// "Mi" and "Contra".
		giveResult(tsa, ta);

		assertEquals("Mi", buttonText(ta, R.id.btnNote0));
		touch(ta.findViewById(R.id.btnNote0), MotionEvent.ACTION_DOWN);
		assertEquals("Mi (Contra)", text(ta, R.id.textTunerNote));
	}

	@Test
	public void commonSettingsWithFiveStringsRedrawTheFretboardAndButtons() {
		TunerActivity ta = open();
		click(ta, R.id.btnSettings);
		GuitarSettingsActivity gsa = openStarted(ta, GuitarSettingsActivity.class, 1);
		// Spinner position 1 on the total strings spinner gives five strings. The positive answer
		// accepts the dialog that follows.
		GuitarSettingsActivityTest.select(gsa, R.id.spnNrStringsTotal, 1);
		GuitarSettingsActivityTest.answer(AlertDialog.BUTTON_POSITIVE);
		giveResult(gsa, ta);

		assertEquals(5, ((TableLayout) ta.findViewById(R.id.mainFretboard)).getChildCount());
		assertEquals("B", buttonText(ta, R.id.btnNote0));
		assertEquals("G", buttonText(ta, R.id.btnNote4));
		assertEquals(View.VISIBLE, ta.findViewById(R.id.btnNote4).getVisibility());
	}

	@Test
	public void asksForTheMicrophoneAndClearsTheNoteOnceAllowed() {
		// Denying the permission makes the screen request it on open, with code 100.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		TunerActivity ta = open();
		ShadowActivity.PermissionsRequest request = shadowOf(ta).getLastRequestedPermission();
		assertEquals(100, request.requestCode);
		assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

		// The touch first puts "E (1)" on screen, so the empty text after the grant shows that
		// granting cleared it.
		touch(ta.findViewById(R.id.btnNote0), MotionEvent.ACTION_DOWN);
		ta.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("", text(ta, R.id.textTunerNote));
	}
}
