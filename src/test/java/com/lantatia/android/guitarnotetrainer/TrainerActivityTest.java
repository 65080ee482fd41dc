/*
 * Drives TrainerActivity under Robolectric against the app's real database. Each test first builds
 * a Trainer with one question type and a chosen set of notes, saves it as the active trainer, then
 * opens the screen and clicks its views. Helpers read back the question text, the ball drawable in
 * each fretboard cell, the sounds played through Sound's SoundPool, and per-note statistics
 * reloaded from the database. The screen posts some reactions from threads, so tests follow a
 * fixed order: act, idle, assert, then after(ms) to reach the delayed state. Child screens are
 * built from the intent the trainer recorded, and their result is fed back with receiveResult.
 */
package com.lantatia.android.guitarnotetrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The trainer screen (mode 1): quizzing with the active trainer, answers on the fretboard and the
 * note buttons, the statistics, and the lists and settings it opens. In the standard 4-string
 * tuning string 0 is G2, 1 D2, 2 A1, 3 E1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainerActivityTest {

	/**
	 * Application context, used to resolve drawables and ids by their resource name.
	 */
	private Context context;
	/**
	 * Shared database instance; tests write trainers into it directly and read statistics back
	 * from it.
	 */
	private Database db;

	@Before
	public void installApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		AppTestSupport.startApp();
		db = Database.getDb(context);
		AppMode am = new AppMode(db);
		// Stores the trainer mode before any test opens TrainerActivity, so the mode button starts
		// out at the trainer.
		am.setMode(AppMode.NOTE_TRAINER);
		am.saveMode(db);
	}

	/** Makes the active trainer: only question type (or none with -1), notes selected at string, fret pairs. */
	private void activeTrainer(String name, int type, int... stringFret) {
		// A four-string trainer, matching the four rows the default fretboard draws.
		Trainer tr = new Trainer(4);
		tr.setName(name);
		// Each question-type flag is true only where t equals type, so type -1 leaves every type
		// off.
		for (int t = 0; t < Trainer.NR_OF_TOQ; t++)
			tr.setTypeOfQuestions(t, t == type);
		// Clears frets 0..12 on every string, so only the pairs passed in end up selected.
		for (int string = 0; string < 4; string++)
			for (int fret = 0; fret <= 12; fret++)
				tr.getProfileNote(string, fret).setState(Profile.STATE_UNSELECTED);
		// stringFret is read in pairs (string, fret); for example 3, 0, 3, 3 selects string 3 at
		// frets 0 and 3. An odd count throws ArrayIndexOutOfBoundsException on the last pair.
		for (int i = 0; i < stringFret.length; i += 2)
			tr.getProfileNote(stringFret[i], stringFret[i + 1]).setState(Profile.STATE_SELECTED);
		tr.insert(db);
		// Saving the name is what the screen opened next reads as its active trainer.
		TrainerSettings trs = new TrainerSettings(4, db);
		trs.setTrainerName(name);
		trs.saveActiveTrainerName(db);
	}

	private TrainerActivity open() {
		// setup() runs create, start and resume; the idle then flushes main-looper work posted
		// during them.
		TrainerActivity ta = Robolectric.buildActivity(TrainerActivity.class).setup().get();
		idle();
		return ta;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the screen's delayed reactions (posted from threads) run. */
	private static void after(long ms) throws InterruptedException {
		// The real sleep gives background threads time to post onto the main looper before its
		// clock is advanced by ms. Without it, a runnable posted late would not run inside this
		// idleFor. The sleep is always 100 ms, whatever ms is.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static void note(Activity a, int note) {
		// Note buttons are found by resource name, so note 4 becomes btnNote4. A missing name
		// gives id 0, findViewById returns null, and performClick then throws
		// NullPointerException.
		click(a, a.getResources().getIdentifier("btnNote" + note, "id", a.getPackageName()));
	}

	private static RelativeLayout cell(Activity a, int string, int fret) {
		TableLayout tl = (TableLayout) a.findViewById(R.id.mainFretboard);
		// The fretboard is a TableLayout with one TableRow per string, and each row's child index
		// is the fret.
		return (RelativeLayout) ((TableRow) tl.getChildAt(string)).getChildAt(fret);
	}

	private static void tap(Activity a, int string, int fret) {
		cell(a, string, fret).performClick();
		idle();
	}

	private static int ball(Activity a, int string, int fret) {
		// The first child of a cell is the ImageView that holds the ball. A cell without a
		// drawable reports 0, which the tests use as "no ball".
		Drawable d = ((ImageView) cell(a, string, fret).getChildAt(0)).getDrawable();
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String question(Activity a) {
		return text(a, R.id.textQuestion);
	}

	private GuitarNote stats(String trainer, int string, int fret) {
		// Reloads the trainer by name on every call, so the result is what was stored, not the
		// screen's in-memory copy.
		return new Trainer(trainer, 4, db).getProfileNote(string, fret);
	}

	private static boolean played(int rawRes) throws Exception {
		// Reflection opens the private SoundPool field of the Sound instance, so the shadow can
		// report whether the given raw resource was played.
		Field f = Sound.class.getDeclaredField("sp");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(Sound.getSound(null, 0))).wasResourcePlayed(rawRes);
	}

	private static Intent parceled(Intent intent) {
		// Writing the intent to a Parcel and reading it back gives a copy whose extras were
		// rebuilt from bytes, as when an activity is started across a process boundary.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** The screen the trainer started with the request code; then hands its result back. */
	private static ShadowActivity.IntentForResult started(Activity a, Class<?> screen, int requestCode) {
		// Consumes the recorded start, so a second call looks at the next one. The assertions
		// check that the expected screen was started with the expected request code.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return started;
	}

	private static void reply(Activity a, ShadowActivity.IntentForResult started, Activity answered) {
		// The result code and data come from the child activity after it called setResult or
		// finished. The idle lets the trainer redraw before the caller asserts.
		shadowOf(a).receiveResult(started.intent, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
		idle();
	}

	@Test
	public void startAnswerOnTheFretboardWrongThenRightAndStop() throws Exception {
		// Trainer "Low E", type 0, with string 3 selected at frets 0 and 3; the questions call
		// these E and G.
		activeTrainer("Low E", 0, 3, 0, 3, 3);
		TrainerActivity ta = open();
		assertEquals("Low E", text(ta, R.id.btnTrainer));
		assertEquals("Trainer", text(ta, R.id.btnMode));
		// A trainer with no answers shows zero counts and 0.0 s.
		assertEquals("Asked 0, correct 0 (0%), 0.0 s a note", text(ta, R.id.textBriefStatistics));

		click(ta, R.id.btnStartStop);
		assertEquals(R.drawable.stop_icon, shadowOf(((ImageButton) ta.findViewById(R.id.btnStartStop)).getDrawable()).getCreatedFromResId());
		String q = question(ta);
		assertTrue(q, q.equals("Find E (1) on string 4") || q.equals("Find G (1) on string 4"));
		// The first question may ask either note, so the test reads it from the text: E maps to
		// fret 0 and G to fret 3. other = 3 - asked swaps 0 and 3.
		int asked = q.startsWith("Find E") ? 0 : 3;
		int other = 3 - asked;
		// the asked string is highlighted
		assertEquals(context.getResources().getIdentifier("b4_v_" + (3 * 25 + 2), "drawable", context.getPackageName()),
				shadowOf(cell(ta, 3, 1).getBackground()).getCreatedFromResId());

		// a note the trainer doesn't ask, then the question again
		tap(ta, 3, 1);
		// Fret 1 is not among the selected notes, so the tap draws only a notice and records
		// nothing.
		assertEquals("This note is not selected", question(ta));
		// The notice lasts under 500 ms, after which the pending question text returns.
		after(500);
		assertEquals(q, question(ta));

		// wrong: the tapped note sounds and is marked, then the question comes back
		tap(ta, 3, other);
		assertEquals(other == 0 ? "E (1) is wrong" : "G (1) is wrong", question(ta));
		assertEquals(R.drawable.ball, ball(ta, 3, other));
		assertTrue(played(other == 0 ? R.raw.s_014 : R.raw.s_017));
		after(1000);
		assertEquals(q, question(ta));
		assertEquals(0, ball(ta, 3, other));
		// A wrong tap records no statistics for the note that was tapped.
		assertEquals(0, stats("Low E", 3, other).getTotalQuestions());

		// right after a wrong answer: asked once, not correct
		tap(ta, 3, asked);
		assertTrue(question(ta).endsWith(" is right"));
		assertEquals(R.drawable.ball_int_ok, ball(ta, 3, asked));
		// Only the asked note's statistics change: one question counted, and no correct answer
		// because a wrong try came first.
		assertEquals(1, stats("Low E", 3, asked).getTotalQuestions());
		assertEquals(0, stats("Low E", 3, asked).getCorrectAnswers());
		assertTrue(text(ta, R.id.textBriefStatistics).startsWith("Asked 1, correct 0 (0%), "));

		// the next question takes the other note; right at once counts correct
		after(1000);
		// With two selected notes, the next question moves to the other one; answering it at the
		// first try counts as correct.
		assertEquals(other == 0 ? "Find E (1) on string 4" : "Find G (1) on string 4", question(ta));
		tap(ta, 3, other);
		assertEquals(1, stats("Low E", 3, other).getCorrectAnswers());
		assertTrue(text(ta, R.id.textBriefStatistics).startsWith("Asked 2, correct 1 (50%), "));

		// stop clears the question
		after(1000);
		click(ta, R.id.btnStartStop);
		assertEquals("", question(ta));
		assertEquals(R.drawable.play_icon, shadowOf(((ImageButton) ta.findViewById(R.id.btnStartStop)).getDrawable()).getCreatedFromResId());
		// Stopping removes every ball from frets 0..3 of string 3.
		for (int fret = 0; fret <= 3; fret++)
			assertEquals(0, ball(ta, 3, fret));
		// Once stopped, fretboard taps no longer produce answers.
		tap(ta, 3, 0);
		assertEquals("", question(ta));
	}

	@Test
	public void noteButtonsAnswerTheMarkedNote() throws Exception {
		// Type 1 (name the marked note) with only string 1, fret 2 selected.
		activeTrainer("One", 1, 1, 2);
		TrainerActivity ta = open();
		// no answers before the start
		note(ta, 4);
		assertEquals("", question(ta));

		click(ta, R.id.btnStartStop);
		assertEquals("Name the marked note", question(ta));
		// The asked cell is marked with ball_int1 while the question waits for an answer.
		assertEquals(R.drawable.ball_int1, ball(ta, 1, 2));
		// the trainer plays the asked note (E2) with the question
		assertTrue(played(R.raw.s_024));
		// Button 5 reads F, so button 4 is E, the answer to this question.
		assertEquals("F", text(ta, context.getResources().getIdentifier("btnNote5", "id", context.getPackageName())));

		note(ta, 5);
		assertEquals("F is wrong", question(ta));
		// The wrongly named note is played as well.
		assertTrue(played(R.raw.s_025));
		after(1000);
		assertEquals("Name the marked note", question(ta));
		note(ta, 4);
		assertEquals("E is right", question(ta));
		// The right answer turns the marker into ball_int_ok. The earlier wrong try leaves the
		// counts at 1 asked, 0 correct.
		assertEquals(R.drawable.ball_int_ok, ball(ta, 1, 2));
		assertEquals(1, stats("One", 1, 2).getTotalQuestions());
		assertEquals(0, stats("One", 1, 2).getCorrectAnswers());

		after(1000);
		// Only one note is selected, so after the pause the same cell is marked again.
		assertEquals(R.drawable.ball_int1, ball(ta, 1, 2));
		note(ta, 4);
		// Answered right at once, the second round adds to both counts: 2 asked, 1 correct.
		assertEquals(2, stats("One", 1, 2).getTotalQuestions());
		assertEquals(1, stats("One", 1, 2).getCorrectAnswers());
	}

	/** The dialog's button lies within the dialog's window, high enough for its text on one line. */
	private static void assertShownOnOneLine(Dialog dlg, int id) {
		// Reads the button's position in window coordinates and compares its box against the decor
		// view's size, so any part lying outside fails.
		TextView btn = (TextView) dlg.findViewById(id);
		View window = dlg.getWindow().getDecorView();
		int[] at = new int[2];
		btn.getLocationInWindow(at);
		assertTrue(btn.isShown());
		assertTrue(btn.getText() + " outside", at[0] >= 0 && at[1] >= 0 && at[0] + btn.getWidth() <= window.getWidth() && at[1] + btn.getHeight() <= window.getHeight());
		// The label must fit on one line, and the view must be at least as tall as that line plus
		// its compound padding, or the text is cut off.
		assertEquals(btn.getText() + " lines", 1, btn.getLineCount());
		assertTrue(btn.getText() + " cut", btn.getHeight() >= btn.getLayout().getHeight() + btn.getCompoundPaddingTop() + btn.getCompoundPaddingBottom());
	}

	/**
	 * Native graphics mode measures text layouts for real, which the size and line-count checks in
	 * assertShownOnOneLine depend on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void everyQuestionTypeIsAskedAndAnsweredRight() throws Exception {
		// Expected first question for each type, indexed by type, so its length must cover
		// Trainer.NR_OF_TOQ.
		String[] questions = {"Find E (1) on string 4", "Name the marked note", "Find every E: 1 note left",
				"Name the staff note", "Find the staff note on string 4", "Find the staff note everywhere: 1 note left",
				"Name the note you hear", "Find the note you hear", "Name the staff notes in a row"};
		for (int type = 0; type < Trainer.NR_OF_TOQ; type++) {
			// A fresh trainer per type, each with only the E at string 3, fret 0, so every answer
			// is E.
			activeTrainer("Type " + type, type, 3, 0);
			TrainerActivity ta = open();
			click(ta, R.id.btnStartStop);
			assertEquals(questions[type], question(ta));
			// Taken as the latest dialog the app showed. It is only checked for the staff and
			// by-ear types, which open a dialog on start.
			Dialog dlg = ShadowDialog.getLatestDialog();
			if (type == 3 || type == 4 || type == 5 || type == 8)
				assertNotNull(dlg.findViewById(type == 8 ? R.id.staffNotes : R.id.staffNote));
			if (type == 6 || type == 7) {
				assertNotNull(dlg.findViewById(type == 6 ? R.id.noteByEar : R.id.noteByEarLocate));
				// the small view's by-ear dialogs take their size from the fretboard's cells
				assertShownOnOneLine(dlg, R.id.btnRepeat);
				assertShownOnOneLine(dlg, R.id.btnGiveUp);
			}
			// Naming types take their answer from note button 4 (E); locating types take it from a
			// tap on the cell.
			if (type == 1 || type == 3 || type == 6 || type == 8)
				note(ta, 4);
			else
				tap(ta, 3, 0);
			assertTrue(type + ": " + question(ta), question(ta).startsWith("E") && question(ta).endsWith(" is right"));
			assertEquals(1, stats("Type " + type, 3, 0).getCorrectAnswers());
			after(1000);
			assertEquals(questions[type], question(ta));
			// Stops and finishes the screen before the next type opens a new one.
			click(ta, R.id.btnStartStop);
			ta.finish();
		}
	}

	@Test
	public void givingUpByEarShowsTheAnswerAndCountsItWrong() throws Exception {
		// Type 6, naming by ear, with the single E at string 3, fret 0.
		activeTrainer("Ear", 6, 3, 0);
		TrainerActivity ta = open();
		click(ta, R.id.btnStartStop);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		// The speaker shows as on while the note plays, turns off after it ends, and Repeat turns
		// it on again.
		assertEquals(R.drawable.speaker, shadowOf(((ImageView) dlg.findViewById(R.id.imgSpeaker)).getDrawable()).getCreatedFromResId());
		after(1000);
		assertEquals(R.drawable.speaker_off, shadowOf(((ImageView) dlg.findViewById(R.id.imgSpeaker)).getDrawable()).getCreatedFromResId());
		dlg.findViewById(R.id.btnRepeat).performClick();
		assertEquals(R.drawable.speaker, shadowOf(((ImageView) dlg.findViewById(R.id.imgSpeaker)).getDrawable()).getCreatedFromResId());

		// Giving up shows the answer in the giveUpNote colour and counts the question as asked but
		// not correct.
		dlg.findViewById(R.id.btnGiveUp).performClick();
		idle();
		assertEquals("E (1) is right", question(ta));
		assertEquals(context.getResources().getColor(R.color.giveUpNote), ((TextView) ta.findViewById(R.id.textQuestion)).getCurrentTextColor());
		assertEquals(1, stats("Ear", 3, 0).getTotalQuestions());
		assertEquals(0, stats("Ear", 3, 0).getCorrectAnswers());
		// note buttons wait for the next question
		note(ta, 4);
		assertEquals("E (1) is right", question(ta));
		after(1000);
		assertEquals("Name the note you hear", question(ta));
		click(ta, R.id.btnStartStop);
		ta.finish();

		// locating by ear, in the large view: giving up marks every place of the note
		GuitarSettings gs = new GuitarSettings(db);
		gs.setLargeFretboardView(true);
		gs.saveLargeFretboardView(db);
		// Type 7, locating by ear, with E selected at string 3, fret 0 and at string 1, fret 2.
		activeTrainer("Locate", 7, 3, 0, 1, 2);
		ta = open();
		click(ta, R.id.btnStartStop);
		dlg = ShadowDialog.getLatestDialog();
		assertNotNull(dlg.findViewById(R.id.noteByEarLocate));
		dlg.findViewById(R.id.btnGiveUp).performClick();
		idle();
		String answer = question(ta);
		assertTrue(answer, answer.equals("E (1) is right") || answer.equals("E (2) is right"));
		// "(1)" in the answer is the E on string 3 and "(2)" the one on string 1; the marked cell
		// follows from that.
		int string = answer.contains("(1)") ? 3 : 1;
		// In the large view, the given-up answer is marked with ball_yellow_1 and cleared when the
		// next question comes.
		assertEquals(R.drawable.ball_yellow_1, ball(ta, string, string == 3 ? 0 : 2));
		assertEquals(0, stats("Locate", string, string == 3 ? 0 : 2).getCorrectAnswers());
		assertEquals(1, stats("Locate", string, string == 3 ? 0 : 2).getTotalQuestions());
		after(1000);
		assertEquals("Find the note you hear", question(ta));
		assertEquals(0, ball(ta, string, string == 3 ? 0 : 2));
	}

	@Test
	public void questionsComeOnlyFromSelectedNotesOfTheDemoFrets() throws Exception {
		// selected at fret 2 and beyond the demo's frets 0..3: only fret 2 is asked
		activeTrainer("Far", 1, 3, 2, 3, 5, 3, 7, 3, 9, 3, 12);
		TrainerActivity ta = open();
		// Five rounds make it unlikely that the check passes only by chance.
		for (int i = 0; i < 5; i++) {
			click(ta, R.id.btnStartStop);
			assertEquals(R.drawable.ball_int1, ball(ta, 3, 2));
			note(ta, 6);	// F sharp
			assertEquals("F♯ is right", question(ta));
			after(1000);
			// After each answer, every fret other than 2 stays without a ball.
			for (int fret = 0; fret <= 12; fret++)
				assertEquals(fret == 2 ? R.drawable.ball_int1 : 0, ball(ta, 3, fret));
			click(ta, R.id.btnStartStop);
		}
		ta.finish();

		// every E of the trainer: only the two within frets 0..3 are to be found
		activeTrainer("Every E", 2, 3, 0, 1, 2, 2, 7, 0, 9);
		ta = open();
		click(ta, R.id.btnStartStop);
		assertEquals("Find every E: 2 notes left", question(ta));
		tap(ta, 2, 7);	// beyond the demo's frets: no answer
		assertEquals("Find every E: 2 notes left", question(ta));
		tap(ta, 3, 0);
		assertEquals("E is right", question(ta));
		after(1000);
		assertEquals("Find every E: 1 note left", question(ta));
		tap(ta, 3, 0);
		// A note already found in this round gives a notice and no second count.
		assertEquals("You found this note already", question(ta));
		after(500);
		tap(ta, 1, 2);
		assertEquals("E is right", question(ta));
		after(1000);
		// Once both are found the round starts over with two notes, and each note counts one
		// correct answer.
		assertEquals("Find every E: 2 notes left", question(ta));
		assertEquals(1, stats("Every E", 3, 0).getCorrectAnswers());
		assertEquals(1, stats("Every E", 1, 2).getCorrectAnswers());
		click(ta, R.id.btnStartStop);
		ta.finish();

		// a selected note on another string than the asked one
		activeTrainer("Two strings", 0, 3, 0, 0, 0);
		ta = open();
		click(ta, R.id.btnStartStop);
		// "string 4" in the question means index 3; otherwise the asked string is index 0.
		int asked = question(ta).endsWith("string 4") ? 3 : 0;
		// The same fret on the other string is rejected as the wrong string and changes no
		// statistics.
		tap(ta, 3 - asked, 0);
		assertEquals("Wrong string", question(ta));
		assertEquals(0, stats("Two strings", 3 - asked, 0).getTotalQuestions());
	}

	@Test
	public void trainerListSelectsAnotherTrainerOrRenamesTheActiveOne() throws Exception {
		activeTrainer("One", 1, 1, 2);
		TrainerActivity ta = open();
		click(ta, R.id.btnStartStop);
		note(ta, 4);
		assertTrue(text(ta, R.id.textBriefStatistics).startsWith("Asked 1, "));

		// the list stops the quiz and knows the active trainer
		click(ta, R.id.btnTrainer);
		assertEquals("", question(ta));
		ShadowActivity.IntentForResult started = started(ta, TrainerListActivity.class, 4);
		assertEquals("One", started.intent.getStringExtra("ACTIVE_TRAINER_NAME"));
		TrainerListActivity list = Robolectric.buildActivity(TrainerListActivity.class, started.intent).setup().get();
		ListView lv = list.getListView();
		// Finds the list position of "Default" by its item text.
		int def = -1;
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).equals("Default"))
				def = i;
		lv.performItemClick(null, def, 0);
		reply(ta, started, list);
		assertEquals("Default", text(ta, R.id.btnTrainer));
		assertEquals("Default", new TrainerSettings(4, db).getTrainerName());
		// The brief statistics now show the newly chosen trainer, which has no answers yet.
		assertEquals("Asked 0, correct 0 (0%), 0.0 s a note", text(ta, R.id.textBriefStatistics));

		// the active trainer renamed in the list
		click(ta, R.id.btnTrainer);
		started = started(ta, TrainerListActivity.class, 4);
		// A hand-built reply like the list's answer to a rename of the active trainer: the new
		// name, REPLY_MESSAGE 1, and no statistics reset.
		Intent data = new Intent();
		data.putExtra("SELECTED_TRAINER_NAME", "Basics");
		data.putExtra("REPLY_MESSAGE", 1);
		data.putExtra("ACTIVE_STATISTICS_RESET", false);
		shadowOf(ta).receiveResult(started.intent, Activity.RESULT_OK, data);
		assertEquals("Basics", text(ta, R.id.btnTrainer));
		assertEquals("Basics", new TrainerSettings(4, db).getTrainerName());
	}

	@Test
	public void localAndCommonSettingsRedrawTheNoteButtonsAndTheFretboard() throws Exception {
		activeTrainer("One", 1, 1, 2);
		TrainerActivity ta = open();
		// The note buttons start in arrangement 0.
		assertNotNull(ta.findViewById(R.id.btn_note_scheme0));

		// trainer settings: flats and the second arrangement of the note buttons
		click(ta, R.id.btnLocalSettings);
		ShadowActivity.IntentForResult started = started(ta, TrainerSettingsActivity.class, 3);
		TrainerSettingsActivity tsa = Robolectric.buildActivity(TrainerSettingsActivity.class, started.intent).setup().get();
		idle();
		// Flat symbols plus note-button arrangement 1 in the trainer settings, which open with
		// request code 3.
		GuitarSettingsActivityTest.select(tsa, R.id.spnAccidentalSymbol, Note.FLAT);
		GuitarSettingsActivityTest.select(tsa, R.id.spnNoteBtnArrange, 1);
		reply(ta, started, tsa);
		// Returning swaps the button layout, so only the scheme1 ids exist; button 1 then reads
		// D♭.
		assertNull(ta.findViewById(R.id.btn_note_scheme0));
		assertNotNull(ta.findViewById(R.id.btn_note_scheme1));
		assertEquals("D♭", text(ta, context.getResources().getIdentifier("btnNote1", "id", context.getPackageName())));

		// common settings: the large view allows only the first arrangement
		click(ta, R.id.btnSettings);
		started = started(ta, GuitarSettingsActivity.class, 1);
		GuitarSettingsActivity gsa = Robolectric.buildActivity(GuitarSettingsActivity.class, started.intent).setup().get();
		((CheckBox) gsa.findViewById(R.id.chkLargeFretboardView)).setChecked(true);
		reply(ta, started, gsa);
		assertNotNull(ta.findViewById(R.id.btn_note_scheme0));
		assertNull(ta.findViewById(R.id.btn_note_scheme1));
		// The large view forces arrangement 0 back and saves it, then marks the asked note with
		// ball_int1_1.
		assertEquals(0, new TrainerSettings(4, db).getNoteBtnArrange());
		click(ta, R.id.btnStartStop);
		assertEquals(R.drawable.ball_int1_1, ball(ta, 1, 2));
		click(ta, R.id.btnStartStop);

		// five strings: the fretboard and the trainer of five strings
		click(ta, R.id.btnSettings);
		started = started(ta, GuitarSettingsActivity.class, 1);
		gsa = Robolectric.buildActivity(GuitarSettingsActivity.class, started.intent).setup().get();
		// Spinner position 1 sets five strings, confirmed in the dialog that follows.
		GuitarSettingsActivityTest.select(gsa, R.id.spnNrStringsTotal, 1);
		GuitarSettingsActivityTest.answer(AlertDialog.BUTTON_POSITIVE);
		reply(ta, started, gsa);
		// The fretboard grows to five rows, and the trainer falls back to "Default".
		assertEquals(5, ((TableLayout) ta.findViewById(R.id.mainFretboard)).getChildCount());
		assertEquals("Default", text(ta, R.id.btnTrainer));
	}

	@Test
	public void statisticsShowTheTrainerAndTheirResetClearsTheBriefStatistics() throws Exception {
		activeTrainer("One", 1, 1, 2);
		TrainerActivity ta = open();
		click(ta, R.id.btnStartStop);
		note(ta, 4);
		after(1000);

		// Tapping the brief statistics stops the quiz and opens the statistics screen with request
		// code 8.
		click(ta, R.id.textBriefStatistics);
		assertEquals("", question(ta));
		ShadowActivity.IntentForResult started = started(ta, StatisticsActivity.class, 8);
		// The trainer travels as a Serializable ProfileContainer whose p is the active trainer.
		ProfileContainer pc = (ProfileContainer) started.intent.getSerializableExtra("PROFILE_NOTE");
		assertEquals("One", pc.p.getName());
		// The statistics screen is built from a parcel copy, so it works on deserialized data as
		// on a device.
		StatisticsActivity sa = Robolectric.buildActivity(StatisticsActivity.class, parceled(started.intent)).setup().get();
		assertTrue(text(sa, R.id.textTotalStatistics).startsWith("Asked 1, correct 1 (100%)"));
		click(sa, R.id.btnReset);
		// Confirms the reset. Closing then hands the result back, and the trainer clears its brief
		// statistics and the stored counts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		click(sa, R.id.btnClose);
		reply(ta, started, sa);
		assertEquals("Asked 0, correct 0 (0%), 0.0 s a note", text(ta, R.id.textBriefStatistics));
		assertEquals(0, stats("One", 1, 2).getTotalQuestions());
	}

	@Test
	public void modeButtonStopsAndSwitchesBackAsksBeforeQuitting() throws Exception {
		activeTrainer("One", 1, 1, 2);
		TrainerActivity ta = open();
		click(ta, R.id.btnStartStop);
		// The mode button stops the quiz and offers the modes as a list; the position clicked is
		// the NOTE_EXPLORER constant.
		click(ta, R.id.btnMode);
		assertEquals("", question(ta));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(AppMode.NOTE_EXPLORER);
		idle();
		// Choosing the explorer starts its screen, saves the mode and finishes the trainer.
		assertEquals(ExplorerActivity.class.getName(), shadowOf(ta).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AppMode.NOTE_EXPLORER, new AppMode(db).getMode());
		assertTrue(ta.isFinishing());

		// open() builds TrainerActivity directly, whatever mode is now saved.
		ta = open();
		ta.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to quit?", shadowOf(exit).getMessage().toString());
		// Back asks first: No keeps the screen, Yes finishes it.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(ta.isFinishing());
		ta.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ta.isFinishing());
	}
}
