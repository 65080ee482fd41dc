/*
 * Runs the practicum mode end to end. installApp saves mode 2 as the app mode, grants audio
 * recording and starts with ToneMicrophone silent, and each test builds and activates a Practicum
 * before it opens the screen. The asked note is found from the fretboard cell images, and answers
 * are given by setting the frequency ToneMicrophone.hear reports. idleFor moves the looper past
 * the app's timed pauses, while waitUntil polls for results that come from the audio thread. The
 * tests check question texts, cell drawables, brief statistics and the counts stored in the
 * database, and how the list, local settings, statistics and common settings screens report back
 * through giveResult.
 */
package com.lantatia.android.guitarnotetrainer;

import static com.lantatia.android.guitarnotetrainer.TunerActivityTest.cellImage;
import static com.lantatia.android.guitarnotetrainer.TunerActivityTest.click;
import static com.lantatia.android.guitarnotetrainer.TunerActivityTest.giveResult;
import static com.lantatia.android.guitarnotetrainer.TunerActivityTest.openStarted;
import static com.lantatia.android.guitarnotetrainer.TunerActivityTest.resource;
import static com.lantatia.android.guitarnotetrainer.TunerActivityTest.soundPool;
import static com.lantatia.android.guitarnotetrainer.TunerActivityTest.text;
import static com.lantatia.android.guitarnotetrainer.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The practicum as the mode button opens it; played answers come through the microphone stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticumActivityTest {

	/**
	 * The exact question text of TOQ_LOCATE_NOTE.
	 */
	private static final String MARKED = "Play the marked note";

	private Database db;
	private ActivityController<PracticumActivity> controller;

	@Before
	public void installApp() throws Exception {
		AppTestSupport.startApp();
		db = Database.getDb(RuntimeEnvironment.getApplication());
		AppMode am = new AppMode(db);
		am.setMode(2);
		am.saveMode(db);
		// Without RECORD_AUDIO the screen could not start listening, and detection tests would
		// never see the mic image.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Silence at the start means nothing is answered before a test chooses a pitch.
		ToneMicrophone.hear(0);
	}

	/** Leaving the screen stops the quiz and its audio thread. */
	@After
	public void leave() {
		// The controller is null when a test never opened the screen.
		if (controller != null)
			controller.pause().stop().destroy();
		// stopQuizzing interrupts the main thread
		Thread.interrupted();
	}

	private PracticumActivity open() {
		// The controller is kept so that leave can pause, stop and destroy the screen and end its
		// quiz.
		controller = Robolectric.buildActivity(PracticumActivity.class).setup();
		return controller.get();
	}

	/** A practicum of one question type over frets 0..fretEnd, not yet saved. */
	private static Practicum practicum(String name, int type, boolean detect, int fretEnd) {
		Practicum pr = new Practicum(4);
		pr.setName(name);
		// Only the flag of the given type is true, so every question is of that one type.
		for (int t = 0; t < Practicum.NR_OF_TOQ; t++)
			pr.setTypeOfQuestions(t, t == type);
		pr.setDetectPlayingNote(detect);
		// No note is played at the beginning, so detection starts at once instead of after the 1.5
		// s fade.
		pr.setPlayAtBeginning(false);
		pr.setFrets(0, fretEnd);
		// Every cell above fretEnd is hidden on all 4 strings; with fretEnd 3, frets 4 up to
		// NR_OF_FRETS_TOTAL - 1 cannot be asked.
		for (int string = 0; string < 4; string++) {
			for (int fret = fretEnd + 1; fret < Profile.NR_OF_FRETS_TOTAL; fret++)
				pr.getProfileNote(string, fret).setState(Profile.STATE_HIDDEN);
		}
		return pr;
	}

	/** Saves the practicum and makes it the active one. */
	private void use(Practicum pr) {
		// The practicum is inserted before its name is saved as the active one, so the screen can
		// load it by that name.
		pr.insert(db);
		PracticumSettings prs = new PracticumSettings(4, db);
		prs.setPracticumName(pr.getName());
		prs.saveActivePracticumName(db);
	}

	/** The cell a "play the marked note" question marks: {string, fret}. */
	private static int[] askedCell(PracticumActivity pa) {
		// The rows of the fretboard table are strings and their children are frets; only the asked
		// cell shows ball_int1.
		TableLayout tl = pa.findViewById(R.id.mainFretboard);
		for (int string = 0; string < tl.getChildCount(); string++) {
			for (int fret = 0; fret < ((TableRow) tl.getChildAt(string)).getChildCount(); fret++) {
				if (cellImage(pa, string, fret) == R.drawable.ball_int1)
					return new int[] {string, fret};
			}
		}
		throw new AssertionError("no note marked");
	}

	/** The frequency of a cell in the standard tuning. */
	private double pitch(int[] cell) {
		Tuning t = new Tuning("Standard", 4, db);
		// n is the open string's note index plus the fret. n / 12 carries into the octave and n %
		// 12 is the note, so an open note index 9 plus fret 5 gives n = 14, one octave up and note
		// 2.
		int n = t.getNoteByString(cell[0]) + cell[1];
		return ToneMicrophone.pitch(t.getOctaveByString(cell[0]) + n / 12, n % 12);
	}

	private static int image(PracticumActivity pa, int id) {
		return resource(((ImageView) pa.findViewById(id)).getDrawable());
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void startsAndStopsWithTheInstalledPracticum() {
		PracticumActivity pa = open();
		assertEquals("Default", ((Button) pa.findViewById(R.id.btnPracticum)).getText().toString());
		// Before the quiz starts, the detection image has no drawable.
		assertEquals(0, image(pa, R.id.imgvDetection));

		click(pa, R.id.btnStartStop);
		assertEquals(R.drawable.stop_icon, image(pa, R.id.btnStartStop));
		assertTrue(text(pa, R.id.textQuestion).startsWith("Play"));
		// it listens at once, or after the note played at the beginning has faded (1.5 s)
		idleFor(1500);
		assertEquals(R.drawable.mic, image(pa, R.id.imgvDetection));

		click(pa, R.id.btnStartStop);
		assertEquals(R.drawable.play_icon, image(pa, R.id.btnStartStop));
		assertEquals("", text(pa, R.id.textQuestion));
		assertEquals(0, image(pa, R.id.imgvDetection));
	}

	@Test
	public void playedNoteAnswersAndIsCountedInTheStatistics() throws Exception {
		use(practicum("Marked", Practicum.TOQ_LOCATE_NOTE, true, 3));
		final PracticumActivity pa = open();
		click(pa, R.id.btnStartStop);
		assertEquals(MARKED, text(pa, R.id.textQuestion));
		assertEquals(R.drawable.mic, image(pa, R.id.imgvDetection));
		int[] asked = askedCell(pa);
		double hz = pitch(asked);

		// a fifth higher is wrong: the marked cell turns red
		ToneMicrophone.hear(hz * Math.pow(2, 7 / 12.0));
		// The audio thread reports the answer, so the test polls instead of idling once.
		waitUntil(() -> text(pa, R.id.textQuestion).endsWith(" is wrong"));
		assertEquals(R.drawable.ball, cellImage(pa, asked[0], asked[1]));

		// a moment's silence, the question is asked again, and the right note answers it
		ToneMicrophone.hear(0);
		// The real sleep lets the audio thread hear the silence before idleFor moves the looper
		// clock past the pause between questions.
		Thread.sleep(200);
		idleFor(1000);
		assertEquals(MARKED, text(pa, R.id.textQuestion));
		assertEquals(R.drawable.ball_int1, cellImage(pa, asked[0], asked[1]));
		ToneMicrophone.hear(hz);
		waitUntil(() -> text(pa, R.id.textQuestion).endsWith(" is right"));
		assertEquals(R.drawable.ball_int_ok, cellImage(pa, asked[0], asked[1]));
		// The wrong answer counts as asked but not correct, on screen and in the stored note.
		assertTrue(text(pa, R.id.textBriefStatistics).startsWith("Asked 1, correct 0 (0%)"));
		GuitarNote stored = new Practicum("Marked", 4, db).getProfileNote(asked[0], asked[1]);
		assertEquals(1, stored.getTotalQuestions());
		assertEquals(0, stored.getCorrectAnswers());

		// then another note is asked
		ToneMicrophone.hear(0);
		idleFor(1000);
		assertEquals(MARKED, text(pa, R.id.textQuestion));
		int[] next = askedCell(pa);
		// The next question marks a cell other than the one just answered.
		assertTrue(next[0] != asked[0] || next[1] != asked[1]);
	}

	@Test
	public void everyPlaceOfTheNoteIsFoundInWhateverOctaveItIsPlayed() throws Exception {
		// only the A's are selected: A1 (string 2, open) and A2 (string 0, fret 2)
		Practicum pr = practicum("Every A", Practicum.TOQ_IDENTIFY_SAME_NOTES, true, 3);
		// Every cell of frets 0..3 is unselected first, so only the two A's below remain to be
		// asked.
		for (int string = 0; string < 4; string++) {
			for (int fret = 0; fret <= 3; fret++)
				pr.getProfileNote(string, fret).setState(Profile.STATE_UNSELECTED);
		}
		pr.getProfileNote(2, 0).setState(Profile.STATE_SELECTED);
		pr.getProfileNote(0, 2).setState(Profile.STATE_SELECTED);
		use(pr);
		final PracticumActivity pa = open();
		click(pa, R.id.btnStartStop);
		assertEquals("Play every A: 2 notes left", text(pa, R.id.textQuestion));

		// 55 Hz and 110 Hz are an octave apart, and each matches only one of the two selected
		// places, so the octave picks the cell.
		ToneMicrophone.hear(55);
		waitUntil(() -> text(pa, R.id.textQuestion).equals("A (1) is right"));
		assertEquals(R.drawable.ball_int_ok, cellImage(pa, 2, 0));
		ToneMicrophone.hear(0);
		Thread.sleep(200);
		idleFor(1000);
		assertEquals("Play every A: 1 note left", text(pa, R.id.textQuestion));

		ToneMicrophone.hear(110);
		waitUntil(() -> text(pa, R.id.textQuestion).equals("A (2) is right"));
		assertEquals(R.drawable.ball_int_ok, cellImage(pa, 0, 2));
		assertTrue(text(pa, R.id.textBriefStatistics).startsWith("Asked 2, correct 2 (100%)"));
		assertEquals(1, new Practicum("Every A", 4, db).getProfileNote(2, 0).getCorrectAnswers());
		assertEquals(1, new Practicum("Every A", 4, db).getProfileNote(0, 2).getCorrectAnswers());
		// all found: a new round
		ToneMicrophone.hear(0);
		idleFor(1000);
		// Once both A's are found, a new round asks for both again.
		assertEquals("Play every A: 2 notes left", text(pa, R.id.textQuestion));
	}

	@Test
	public void withoutDetectionItAnswersByItselfAndTheStatisticsScreenResets() throws Exception {
		use(practicum("Shown", Practicum.TOQ_LOCATE_NOTE, false, 3));
		PracticumActivity pa = open();
		click(pa, R.id.btnStartStop);
		int[] asked = askedCell(pa);
		assertEquals(0, image(pa, R.id.imgvDetection));

		// after the waiting time (3 s) the app plays the note and shows it
		Thread.sleep(200);
		idleFor(3000);
		assertTrue(text(pa, R.id.textQuestion).endsWith(" is right"));
		assertEquals(R.drawable.ball_int_ok, cellImage(pa, asked[0], asked[1]));
		Tuning t = new Tuning("Standard", 4, db);
		int n = t.getNoteByString(asked[0]) + asked[1];
		// The played resource name is "s_0" followed by the octave and the note index, computed as
		// in pitch.
		int sound = pa.getResources().getIdentifier("s_0" + (t.getOctaveByString(asked[0]) + n / 12) + n % 12, "raw", pa.getPackageName());
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(sound));
		assertTrue(text(pa, R.id.textBriefStatistics).startsWith("Asked 1, correct 1 (100%)"));
		assertEquals(1, new Practicum("Shown", 4, db).getProfileNote(asked[0], asked[1]).getCorrectAnswers());

		// the brief statistics open the practicum's statistics; a reset there clears them here too
		click(pa, R.id.textBriefStatistics);
		// Opening the statistics stops the running quiz.
		assertEquals(R.drawable.play_icon, image(pa, R.id.btnStartStop));
		StatisticsActivity sa = openStarted(pa, StatisticsActivity.class, 8);
		assertTrue(text(sa, R.id.textTotalStatistics).startsWith("Asked 1, correct 1 (100%)"));
		click(sa, R.id.btnReset);
		TrainerProfilesTest.clickButton(AlertDialog.BUTTON_POSITIVE);
		click(sa, R.id.btnClose);
		giveResult(sa, pa);
		assertTrue(text(pa, R.id.textBriefStatistics).startsWith("Asked 0, correct 0 (0%)"));
		// The reset on the statistics screen cleared the stored counts too, not only the text.
		assertEquals(0, new Practicum("Shown", 4, db).getProfileNote(asked[0], asked[1]).getTotalQuestions());
	}

	@Test
	public void asksOnlySelectedNotesOfFretsZeroToThree() {
		// selected up to fret 12, but the demo asks frets 0..3; the G string's are left out
		Practicum pr = practicum("Wide", Practicum.TOQ_LOCATE_NOTE, false, 12);
		for (int fret = 0; fret <= 12; fret++)
			pr.getProfileNote(0, fret).setState(Profile.STATE_UNSELECTED);
		use(pr);
		PracticumActivity pa = open();
		Set<String> asked = new HashSet<>();
		// Each start and stop asks one fresh question; more than 3 different cells over 20 rounds
		// shows that the question varies.
		for (int i = 0; i < 20; i++) {
			click(pa, R.id.btnStartStop);
			int[] cell = askedCell(pa);
			// Although frets up to 12 are selected, only frets 0..3 are asked, and never string 0,
			// whose cells were unselected.
			assertTrue(cell[1] <= 3);
			assertNotEquals(0, cell[0]);
			asked.add(cell[0] + "/" + cell[1]);
			click(pa, R.id.btnStartStop);
		}
		assertTrue(asked.size() > 3);
	}

	@Test
	public void practicumChosenInTheListIsQuizzedAndKept() {
		use(practicum("Second", Practicum.TOQ_IDENTIFY_FRET, false, 3));
		PracticumSettings prs = new PracticumSettings(4, db);
		prs.setPracticumName("Default");
		// "Default" stays active, so only the choice in the list can switch to "Second".
		prs.saveActivePracticumName(db);
		PracticumActivity pa = open();

		click(pa, R.id.btnPracticum);
		PracticumListActivity list = openStarted(pa, PracticumListActivity.class, 11);
		assertEquals("Default", list.getIntent().getStringExtra("ACTIVE_PRACTICUM_NAME"));
		ListView lv = list.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		// The list order is not assumed; the test clicks whichever row holds "Second".
		int pos = lv.getItemAtPosition(0).equals("Second") ? 0 : 1;
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		giveResult(list, pa);

		assertEquals("Second", ((Button) pa.findViewById(R.id.btnPracticum)).getText().toString());
		assertEquals("Second", new PracticumSettings(4, db).getPracticumName());
		click(pa, R.id.btnStartStop);
		// A TOQ_IDENTIFY_FRET question names a note, its octave number and a string from 1 to 4.
		assertTrue(text(pa, R.id.textQuestion).matches("Play [A-G]♯? \\(\\d\\) on string [1-4]"));
	}

	@Test
	public void localSettingsNameTheAskedNotes() {
		use(practicum("Named", Practicum.TOQ_IDENTIFY_FRET, false, 3));
		PracticumActivity pa = open();
		click(pa, R.id.btnLocalSettings);
		PracticumSettingsActivity psa = openStarted(pa, PracticumSettingsActivity.class, 10);
		GuitarSettingsActivityTest.select(psa, R.id.spnNoteNaming, 2);
		// Note naming 2 and octave naming 0 turn the question into solfège names with Contra or
		// Great octaves, as the pattern below expects.
		GuitarSettingsActivityTest.select(psa, R.id.spnOctaveNaming, 0);
		giveResult(psa, pa);

		click(pa, R.id.btnStartStop);
		assertTrue(text(pa, R.id.textQuestion), text(pa, R.id.textQuestion)
				.matches("Play (Do|Re|Mi|Fa|Sol|La|Si)♯? \\((Contra|Great)\\) on string [1-4]"));
	}

	@Test
	public void commonSettingsWithFiveStringsStopTheQuizAndRebuildIt() {
		PracticumActivity pa = open();
		click(pa, R.id.btnStartStop);
		click(pa, R.id.btnSettings);
		// Opening the common settings stops the running quiz first.
		assertEquals(R.drawable.play_icon, image(pa, R.id.btnStartStop));
		assertEquals("", text(pa, R.id.textQuestion));
		GuitarSettingsActivity gsa = openStarted(pa, GuitarSettingsActivity.class, 1);
		GuitarSettingsActivityTest.select(gsa, R.id.spnNrStringsTotal, 1);
		GuitarSettingsActivityTest.answer(AlertDialog.BUTTON_POSITIVE);
		giveResult(gsa, pa);

		// After 5 strings are confirmed, the fretboard is rebuilt with 5 rows and the quiz can
		// start again.
		assertEquals(5, ((TableLayout) pa.findViewById(R.id.mainFretboard)).getChildCount());
		click(pa, R.id.btnStartStop);
		assertTrue(text(pa, R.id.textQuestion).startsWith("Play"));
	}
}
