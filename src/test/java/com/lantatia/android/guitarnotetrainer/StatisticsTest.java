/*
 * Checks the statistics screen and the trouble-spots screen against answers written straight into
 * the database. ask() records questions through Database.updateStatistics, and openStatistics
 * saves the app mode and starts StatisticsActivity with a ProfileContainer extra. The tests read
 * the fretboard balls, the header and the dialogs, open TroubleSpotsActivity from the screen, and
 * reload profiles by name to see what a save or reset stored. Every intent goes through a Parcel
 * first, so each screen works on copies of its extras as it would when started by the system. The
 * controller of the last statistics screen is kept, so a test can recreate it.
 */
package com.lantatia.android.guitarnotetrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private Context context;
	private Database db;
	private GuitarSettings gs;
	/**
	 * Set by openStatistics, so a test can recreate that same screen as after a rotation and read
	 * its result.
	 */
	private ActivityController<StatisticsActivity> statistics;

	@Before
	public void installApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		AppTestSupport.startApp();
		db = Database.getDb(context);
		gs = new GuitarSettings(db);
	}

	/** Asks a note n times, right the first right times. */
	private void ask(int type, Profile p, int string, int fret, int n, int right) {
		// Each call is one question taking 2 seconds. The first right questions are written as
		// correct (1) and the rest as wrong (0). For example, n 5 with right 4 gives four 1s then
		// a 0, which is 80%.
		for (int i = 0; i < n; i++)
			db.updateStatistics(type, p.get_id(), string, fret, i < right ? 1 : 0, 2f);
	}

	/** The statistics screen as TrainerActivity or PracticumActivity opens it (mode 1 or 2). */
	private StatisticsActivity openStatistics(int mode, Profile p, ModeSettings ms) {
		// The mode is saved before the screen is built. The tests expect the title and the rows a
		// reset clears to follow it: 1 for the trainer, 2 for the practicum.
		AppMode am = new AppMode(db);
		am.setMode(mode);
		am.saveMode(db);
		Intent intent = new Intent(context, StatisticsActivity.class);
		intent.putExtra("PROFILE_NOTE", new ProfileContainer(context, p, ms, 1, gs.getNumberOfFretsTotal()));
		statistics = Robolectric.buildActivity(StatisticsActivity.class, parceled(intent)).setup();
		StatisticsActivity sa = statistics.get();
		// forget the explorer that the start opened
		while (shadowOf(sa).getNextStartedActivityForResult() != null);
		return sa;
	}

	/** The intent as the system hands it on: through a parcel, so the extra is a copy. */
	private static Intent parceled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The position is rewound to 0 before reading, otherwise createFromParcel would read past
		// the written intent.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	private static RelativeLayout cell(Activity a, int string, int fret) {
		TableLayout tl = (TableLayout) a.findViewById(R.id.mainFretboard);
		// Row 0 of the fretboard is not a string, so string s sits in row s + 1. Child 0 of a cell
		// is the ball image and child 1 is the note text.
		return (RelativeLayout) ((TableRow) tl.getChildAt(string + 1)).getChildAt(fret);
	}

	private static int ball(Activity a, int string, int fret) {
		// Returns the drawable resource the ball was made from, for comparison with the
		// R.drawable.ball_ ids.
		return shadowOf(((ImageView) cell(a, string, fret).getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs posted work, so dialogs and started activities exist before the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Opens the trouble spots the way the statistics screen does. */
	private TroubleSpotsActivity openTroubleSpots(StatisticsActivity sa) {
		click(sa, R.id.btnTroubleSpots);
		ShadowActivity.IntentForResult started = shadowOf(sa).getNextStartedActivityForResult();
		assertEquals(TroubleSpotsActivity.class.getName(), started.intent.getComponent().getClassName());
		// 9 is the request code the screen uses for the trouble spots.
		assertEquals(9, started.requestCode);
		return Robolectric.buildActivity(TroubleSpotsActivity.class, parceled(started.intent)).setup().get();
	}

	@Test
	public void trainerStatisticsShowTroubleSpotsSavedAsNewTrainerThenReset() {
		Trainer tr = new Trainer("Default", 4, db);
		ask(1, tr, 0, 1, 5, 5);	// excellent
		ask(1, tr, 0, 2, 5, 4);	// very good, 80%
		ask(1, tr, 3, 0, 3, 2);	// good, 66%
		ask(1, tr, 2, 3, 4, 1);	// bad, 25%
		ask(1, tr, 1, 2, 5, 0);	// very bad

		StatisticsActivity sa = openStatistics(1, new Trainer("Default", 4, db), new TrainerSettings(4, db));
		assertEquals("Trainer statistics", sa.getTitle().toString());
		// 5+5+3+4+5 = 22 asked and 5+4+2+1+0 = 12 correct. 12/22 is 54.5%, shown as 54%. 22
		// questions at 2 s each is 44 s, shown as 00:44.
		assertEquals("Asked 22, correct 12 (54%), 2.0 s a note, time 00:44", text(sa, R.id.textTotalStatistics));
		assertEquals(R.drawable.ball_excellent, ball(sa, 0, 1));
		assertEquals(R.drawable.ball_very_good, ball(sa, 0, 2));
		assertEquals(R.drawable.ball_good, ball(sa, 3, 0));
		assertEquals(R.drawable.ball_bad, ball(sa, 2, 3));
		assertEquals(R.drawable.ball_very_bad, ball(sa, 1, 2));
		// String 1, fret 0 was never asked.
		assertEquals(R.drawable.ball_never_asked, ball(sa, 1, 0));
		// string 2 (D) at fret 2 is E; in percentage view the share of correct answers
		assertEquals("E", ((TextView) cell(sa, 1, 2).getChildAt(1)).getText().toString());
		assertEquals(sa.getColor(R.color.noteShadow), ((TextView) cell(sa, 1, 2).getChildAt(1)).getShadowColor());
		click(sa, R.id.btnToggleName);
		// Percentages are truncated: 0 of 5 shows 0, and 2 of 3 shows 66.
		assertEquals("0", ((TextView) cell(sa, 1, 2).getChildAt(1)).getText().toString());
		assertEquals("66", ((TextView) cell(sa, 3, 0).getChildAt(1)).getText().toString());

		// a note's own statistics
		cell(sa, 2, 3).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The string is shown one-based, so cell (2, 3) reads "String 3, fret 3"; 1 of 4 correct
		// is 25%.
		assertEquals("String 3, fret 3\nQuestions: 4\nCorrect answers: 1 (25%)\nAverage time: 2.0 s",
				((TextView) dlg.findViewById(R.id.statistics)).getText().toString());

		// in the demo only frets 0..3 tell their statistics
		cell(sa, 0, 5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No new dialog comes up for a fret outside 0 to 3, so the latest dialog is still the
		// previous one.
		assertSame(dlg, ShadowAlertDialog.getLatestAlertDialog());
		click(sa, R.id.textTotalStatistics);
		assertEquals("Questions: 22\nCorrect answers: 12 (54%)\nAverage time: 2.0 s\nTraining time: 00:44", latestMessage());

		// trouble spots: very bad and bad are chosen, good is offered
		TroubleSpotsActivity tsa = openTroubleSpots(sa);
		assertEquals("Trainer trouble spots", tsa.getTitle().toString());
		// 0/5 falls in very bad and 2/3 in good, with 1/4 (25%) in bad. Very bad and bad come
		// pre-checked; good does not.
		assertEquals("Very bad (0 to 19%): 1 notes", text(tsa, R.id.tvVeryBadSpot));
		assertEquals("Good (50 to 79%): 1 notes", text(tsa, R.id.tvGoodSpot));
		assertTrue(((CheckBox) tsa.findViewById(R.id.chkVeryBadSpot)).isChecked());
		assertTrue(((CheckBox) tsa.findViewById(R.id.chkBadSpot)).isChecked());
		assertFalse(((CheckBox) tsa.findViewById(R.id.chkGoodSpot)).isChecked());
		((EditText) tsa.findViewById(R.id.editNewProfileName)).setText(" Weak notes ");
		click(tsa, R.id.btnSave);
		assertTrue(tsa.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tsa).getResultCode());
		assertEquals("The trouble spots are saved as the new Trainer \"Weak notes\".", ShadowToast.getTextOfLatestToast());

		Trainer weak = new Trainer("Weak notes", 4, db);
		assertEquals("Weak notes", weak.getName());
		assertTrue(weak.get_id() != tr.get_id());
		for (int string = 0; string < 4; string++)
			for (int fret = 0; fret <= 12; fret++)
				assertEquals(string + "/" + fret, (string == 1 && fret == 2) || (string == 2 && fret == 3) ? 2 : 1,
						weak.getProfileNote(string, fret).getState());
		assertEquals(0, weak.getProfileNote(0, 13).getState());
		// The fret range and question types are taken over from the trainer the statistics belong
		// to.
		assertEquals(tr.getFretEnd(), weak.getFretEnd());
		assertEquals(tr.getTypeOfQuestions(8), weak.getTypeOfQuestions(8));

		// reset: the database, the board and the header are cleared, and no trouble spot is left
		click(sa, R.id.btnReset);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Trainer reset = new Trainer("Default", 4, db);
		assertEquals(0, reset.getProfileNote(1, 2).getTotalQuestions());
		assertEquals(0, reset.getProfileNote(0, 1).getCorrectAnswers());
		// A reset clears the counts but leaves the note's selection state as it was.
		assertEquals(2, reset.getProfileNote(0, 1).getState());
		assertEquals(R.drawable.ball_never_asked, ball(sa, 1, 2));
		assertEquals("Asked 0, correct 0 (0%), 0.0 s a note, time 00:00", text(sa, R.id.textTotalStatistics));
		assertTrue(new TroubleSpots(gs, new ProfileContainer(context, reset, new TrainerSettings(4, db), 1, 20)).isEmptyTroubleSpots());
		click(sa, R.id.btnTroubleSpots);
		// With no trouble spots left, the button shows a message instead of starting the
		// trouble-spots screen.
		assertNull(shadowOf(sa).getNextStartedActivityForResult());
		assertEquals(context.getString(R.string.statisticsNoTroubleSpots), latestMessage());

		// the callers read whether it was reset and the profile's name, also after the phone turned
		sa = statistics.recreate().get();
		click(sa, R.id.btnClose);
		assertEquals(Activity.RESULT_OK, shadowOf(sa).getResultCode());
		// REPLY_MESSAGE is a boolean here, true because a reset took place.
		assertTrue(shadowOf(sa).getResultIntent().getBooleanExtra("REPLY_MESSAGE", false));
		assertEquals("Default", shadowOf(sa).getResultIntent().getStringExtra(StatisticsActivity.SELECTED_PROFILE_NAME));
	}

	@Test
	public void practicumTroubleSpotsOfTheChosenKindBecomeANewPracticum() {
		Practicum pr = new Practicum("Default", 4, db);
		// 2/2 is excellent, 1/2 is exactly 50% and so the lowest good value, and 0/5 is very bad.
		ask(2, pr, 0, 0, 2, 2);	// excellent
		ask(2, pr, 1, 1, 2, 1);	// good, 50%
		ask(2, pr, 3, 3, 5, 0);	// very bad

		StatisticsActivity sa = openStatistics(2, new Practicum("Default", 4, db), new PracticumSettings(4, db));
		assertEquals("Practicum statistics", sa.getTitle().toString());
		assertEquals(R.drawable.ball_good, ball(sa, 1, 1));
		// the help shows each level with its ball
		click(sa, R.id.btnHelp);
		LinearLayout levels = (LinearLayout) ((ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
		// Six rows, one for each level from excellent to never asked, each holding its ball as the
		// second child's background.
		assertEquals(6, levels.getChildCount());
		for (int i = 0; i < 6; i++)
			assertNotNull(((LinearLayout) levels.getChildAt(i)).getChildAt(1).getBackground());

		// only the good notes; bad has no notes and can't be chosen
		TroubleSpotsActivity tsa = openTroubleSpots(sa);
		assertFalse(tsa.findViewById(R.id.chkBadSpot).isEnabled());
		// These clicks toggle: very bad goes off and good goes on, leaving only the good notes.
		tsa.findViewById(R.id.chkVeryBadSpot).performClick();
		tsa.findViewById(R.id.chkGoodSpot).performClick();
		((EditText) tsa.findViewById(R.id.editNewProfileName)).setText("Fifty");
		click(tsa, R.id.btnSave);

		Practicum fifty = new Practicum("Fifty", 4, db);
		assertEquals("Fifty", fifty.getName());
		int asked = 0;
		for (int string = 0; string < 4; string++)
			for (int fret = 0; fret < Profile.NR_OF_FRETS_TOTAL; fret++)
				if (fifty.getProfileNote(string, fret).getState() == 2)
					asked++;
		// Only (1, 1) is selected in the new practicum; the very bad note (3, 3) is saved
		// unselected as 1.
		assertEquals(1, asked);
		assertEquals(2, fifty.getProfileNote(1, 1).getState());
		assertEquals(1, fifty.getProfileNote(3, 3).getState());
		assertEquals(pr.getDetectPlayingNote(), fifty.getDetectPlayingNote());

		// the practicum's reset goes to the practicum's rows only
		Trainer tr = new Trainer("Default", 4, db);
		// A trainer row for the same note shows that the practicum's reset leaves trainer
		// statistics alone.
		ask(1, tr, 3, 3, 1, 0);
		click(sa, R.id.btnReset);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, new Practicum("Default", 4, db).getProfileNote(3, 3).getTotalQuestions());
		assertEquals(1, new Trainer("Default", 4, db).getProfileNote(3, 3).getTotalQuestions());
	}

	@Test
	public void troubleSpotsRefuseAnEmptyOrTakenNameAndNoKind() {
		Trainer tr = new Trainer("Default", 4, db);
		// A single wrong answer makes a very bad spot, which is checked when the screen opens.
		ask(1, tr, 0, 0, 1, 0);
		Trainer other = new Trainer(4);
		other.setName("Taken");
		other.insert(db);

		TroubleSpotsActivity tsa = openTroubleSpots(openStatistics(1, new Trainer("Default", 4, db), new TrainerSettings(4, db)));
		EditText name = (EditText) tsa.findViewById(R.id.editNewProfileName);
		// A name of only spaces counts as empty.
		name.setText("  ");
		click(tsa, R.id.btnSave);
		assertEquals("Please enter a name for the Trainer.", latestMessage());
		name.setText("Taken");
		click(tsa, R.id.btnSave);
		assertEquals("A Trainer with this name exists already. Please choose another name for the Trainer.", latestMessage());
		name.setText("New");
		// Unchecking very bad leaves no kind chosen, because it is the only kind with notes.
		tsa.findViewById(R.id.chkVeryBadSpot).performClick();
		click(tsa, R.id.btnSave);
		assertEquals(context.getString(R.string.statisticsNoOptionsTroubleSpots), latestMessage());
		assertFalse(tsa.isFinishing());
		// None of the refused saves stored anything under the name.
		assertFalse(db.isTrainerNameExistent("New", -1, 4));

		click(tsa, R.id.btnCancel);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tsa).getResultCode());
	}

	@Test
	public void troubleSpotsGoByTheStatisticsLevels() {
		Trainer tr = new Trainer(4);
		// Each pair is {asked, correct} for string 0 at the fret equal to its index. The pairs run
		// 0%, 19%, 20%, 49%, 50%, 79%, 80%, 100% and never asked, testing each level boundary from
		// both sides.
		int[][] asked = {{5, 0}, {100, 19}, {5, 1}, {100, 49}, {2, 1}, {100, 79}, {5, 4}, {1, 1}, {0, 0}};
		for (int fret = 0; fret < asked.length; fret++) {
			tr.getProfileNote(0, fret).setTotalQuestions(asked[fret][0]);
			tr.getProfileNote(0, fret).setCorrectAnswers(asked[fret][1]);
		}
		// an unselected note and a note beyond the frets of the guitar are no trouble spots
		tr.getProfileNote(1, 0).setState(1);
		tr.getProfileNote(1, 0).setTotalQuestions(3);
		// Fret 9 lies beyond the 8 frets given to the ProfileContainer below.
		tr.getProfileNote(2, 9).setTotalQuestions(3);
		TroubleSpots ts = new TroubleSpots(gs, new ProfileContainer(context, tr, new TrainerSettings(4, db), 1, 8));

		int[] kinds = {TroubleSpots.VERY_BAD, TroubleSpots.VERY_BAD, TroubleSpots.BAD, TroubleSpots.BAD,
				TroubleSpots.GOOD, TroubleSpots.GOOD, TroubleSpots.NONE, TroubleSpots.NONE, TroubleSpots.NONE};
		for (int fret = 0; fret < kinds.length; fret++)
			assertEquals("fret " + fret, kinds[fret], ts.getTroubleSpot(0, fret));
		assertEquals(TroubleSpots.NONE, ts.getTroubleSpot(1, 0));
		assertEquals(TroubleSpots.NONE, ts.getTroubleSpot(2, 9));
		// Frets 4 (1/2) and 5 (79/100) are the two good spots.
		assertEquals(2, ts.getNumberOfTroubleSpots(TroubleSpots.GOOD));
		assertFalse(ts.isEmptyTroubleSpots());
		ts.resetTroubleSpots();
		assertTrue(ts.isEmptyTroubleSpots());
	}
}
