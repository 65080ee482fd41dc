/*
 * Plays the note game in GameActivity under Robolectric and checks scoring, ticks, countdown,
 * levels, sounds, and what is saved per tuning and string count. Before each test the game mode is
 * saved and the string count is read. Helpers scan frets 0 to 3 for the asked ball (ball_int1),
 * work out its note from the saved tuning, and tap the matching btnNote button. Game time passes
 * only through play(), which steps the main looper in 100 ms slices; child screens are built from
 * the started intent and handed back with handBack().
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
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	private Context context;
	private Database db;
	/**
	 * String count from the saved guitar settings; every scan and Game lookup uses it, so a test
	 * that changes the count must set it again.
	 */
	private int strings;

	@Before
	public void installApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		AppTestSupport.startApp();
		db = Database.getDb(context);
		AppMode am = new AppMode(db);
		am.setMode(AppMode.NOTE_GAME);
		am.saveMode(db);
		strings = new GuitarSettings(db).getNumberOfStringsTotal();
	}

	/** Opens the game as StartActivity or the mode button does; the first game is inserted behind a progress dialog. */
	private ActivityController<GameActivity> openController() {
		// setup() returns before the first game row exists, so waitUntil polls until the database
		// has a game id for the saved tuning and string count (-1 means none) and no dialog is
		// still showing.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		final String tuning = new GameSettings(strings, db).getTuningName();
		AppTestSupport.waitUntil(() -> db.loadGame_id(tuning, strings) != -1
				&& (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
		return controller;
	}

	private GameActivity open() {
		return openController().get();
	}


	/** Lets ms of game time pass; the game posts its delays from new threads, so each step waits a little. */
	private static void play(int ms) {
		// Rounds up to whole 100 ms steps, so play(150) runs two steps, 200 ms. The 5 ms real
		// sleep gives other threads time to post their delays before the clock moves.
		for (int t = 0; t < ms; t += 100) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static int resOf(Drawable d) {
		// 0 means no drawable; otherwise the value is the resource the drawable was loaded from.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private static ViewGroup cell(Activity a, int string, int fret) {
		TableLayout tl = (TableLayout) a.findViewById(R.id.mainFretboard);
		// Unlike the explorer's board, row n here is string n with no header row, and the child
		// index is the fret.
		return (ViewGroup) ((ViewGroup) tl.getChildAt(string)).getChildAt(fret);
	}

	private static int ball(Activity a, int string, int fret) {
		return resOf(((ImageView) cell(a, string, fret).getChildAt(0)).getDrawable());
	}

	/** The {string, fret} of the note that shows the asked ball, or null. */
	private int[] asked(Activity a) {
		// Only frets 0 to 3 are scanned, and the first cell with the asked ball wins.
		for (int string = 0; string < strings; string++)
			for (int fret = 0; fret <= 3; fret++)
				if (ball(a, string, fret) == R.drawable.ball_int1)
					return new int[] {string, fret};
		return null;
	}

	private int noteOf(int[] pos) {
		Tuning t = new Tuning(new GameSettings(strings, db).getTuningName(), strings, db);
		// The open-string note plus the fret, wrapped to 0..11: open note 11 at fret 2 gives 1.
		// The tuning is reloaded from the saved name on each call.
		return (t.getNoteByString(pos[0]) + pos[1]) % 12;
	}

	private static void tapNote(Activity a, int note) {
		// Buttons are found by the resource names btnNote0 to btnNote11, so note n maps to button
		// n.
		int id = a.getResources().getIdentifier("btnNote" + note, "id", a.getPackageName());
		a.findViewById(id).performClick();
	}

	private int[] answer(Activity a, boolean right) {
		int[] pos = asked(a);
		assertNotNull("no question", pos);
		// A wrong answer is the next semitone up, (note + 1) % 12, which always differs from the
		// right one.
		tapNote(a, right ? noteOf(pos) : (noteOf(pos) + 1) % 12);
		return pos;
	}

	private static int tick(Activity a, int tick) {
		// Tick images are found by the names tick0, tick1 and so on.
		return resOf(((ImageView) a.findViewById(a.getResources().getIdentifier("tick" + tick, "id", a.getPackageName()))).getDrawable());
	}

	private static int score(Activity a) {
		// Strips the "Score: " prefix; any other text makes parseInt throw.
		return Integer.parseInt(text(a, R.id.score).replace("Score: ", ""));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void yes() {
		// Confirms the latest alert dialog and runs what the confirmation posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShadowSoundPool soundPool() throws Exception {
		Field f = Sound.class.getDeclaredField("sp");
		f.setAccessible(true);
		// getSound returns the Sound instance; its SoundPool sits in the private field sp, read by
		// reflection, and the shadow records each played resource with its volume.
		return shadowOf((SoundPool) f.get(Sound.getSound(RuntimeEnvironment.getApplication(), 0)));
	}

	private Game savedGame() {
		// Loads the stored game for the saved tuning and string count, so assertions see what the
		// activity wrote.
		return new Game(new GameSettings(strings, db).getTuningName(), strings, db);
	}

	@Test
	public void startInsertsTheFirstGameAndAsksANoteOfFretZero() throws Exception {
		// No game row exists for the default tuning until the screen opens.
		assertFalse(db.isExistentGame(Tuning.DEFAULT_TUNING, strings));
		GameActivity ga = open();
		assertTrue(db.isExistentGame(Tuning.DEFAULT_TUNING, strings));
		assertEquals("Game", text(ga, R.id.btnMode));
		assertEquals(Tuning.DEFAULT_TUNING, text(ga, R.id.btnTuning));
		assertEquals("Score: 0", text(ga, R.id.score));
		assertEquals("Level 0", text(ga, R.id.level));
		assertEquals("Best: 0", text(ga, R.id.bestScore));
		// the first tour has three ticks
		assertEquals(R.drawable.ok_n, tick(ga, 2));
		assertEquals(View.GONE, ga.findViewById(R.id.tick3).getVisibility());

		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		// After one 100 ms step the first question is running.
		assertEquals(GameActivity.PLAY, ga.getGameState());
		int[] pos = asked(ga);
		// level 0 plays fret 0 only
		assertEquals(0, pos[1]);
		Tuning t = new Tuning(Tuning.DEFAULT_TUNING, strings, db);
		int note = t.getNoteByString(pos[0]);
		// The name is s_, then the guitar sound, the string's octave and the note number, so the
		// asked open string's own sound must have played.
		int res = context.getResources().getIdentifier("raw/s_" + new GuitarSettings(db).getGuitarSound()
				+ t.getOctaveByString(pos[0]) + note, null, context.getPackageName());
		assertTrue(soundPool().wasResourcePlayed(res));
	}

	@Test
	public void rightAnswerScoresAndTicksAndAWrongOneTakesTheTickBack() {
		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		// A right answer adds a point, fills tick 0 and marks the asked cell with the OK ball.
		int[] first = answer(ga, true);
		assertEquals("Score: 1", text(ga, R.id.score));
		assertEquals(R.drawable.ok, tick(ga, 0));
		assertEquals(R.drawable.ball_int_ok, ball(ga, first[0], first[1]));

		// the next question asks another note
		play(1200);
		// After 1200 ms the next question is up; answering it wrong takes tick 0 back and leaves
		// the score at 1.
		int[] second = answer(ga, false);
		assertFalse(first[0] == second[0] && first[1] == second[1]);
		assertEquals("Score: 1", text(ga, R.id.score));
		assertEquals(R.drawable.ok_n, tick(ga, 0));
		assertEquals(R.drawable.ball, ball(ga, second[0], second[1]));
	}

	/** The text view is shown and wide enough for its text, and it ends within the screen. */
	private static void assertShownInFull(TextView tv) {
		assertEquals(View.VISIBLE, tv.getVisibility());
		// The width needed is the measured text plus left and right padding; the next check keeps
		// the view's right edge inside the root view.
		float needed = tv.getPaint().measureText(tv.getText().toString()) + tv.getPaddingLeft() + tv.getPaddingRight();
		assertTrue(tv.getText() + " in " + tv.getWidth() + " px", tv.getWidth() >= needed);
		int[] at = new int[2];
		tv.getLocationInWindow(at);
		assertTrue(tv.getText() + " cut", at[0] + tv.getWidth() <= tv.getRootView().getWidth());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scoreAndBestScoreShowInFullOnAnUprightPhone() {
		// Two portrait sizes are tried, and native graphics makes the text measuring real.
		for (String screen : new String[] {"w320dp-h470dp-port", "w411dp-h731dp-port"}) {
			RuntimeEnvironment.setQualifiers(screen);
			ActivityController<GameActivity> controller = openController();
			GameActivity ga = controller.get();
			ga.findViewById(R.id.btnStartPause).performClick();
			play(100);
			answer(ga, true);
			shadowOf(Looper.getMainLooper()).idle();
			assertShownInFull((TextView) ga.findViewById(R.id.score));
			assertShownInFull((TextView) ga.findViewById(R.id.bestScore));
			// Each pass tears its activity down before the qualifiers change for the next one.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void wrongFirstAnswerMarksAWrongTickAndARightOneClearsTheRow() {
		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		// A wrong first answer marks tick 0 wrong and scores nothing.
		int[] wrong = answer(ga, false);
		assertEquals(R.drawable.wrong, tick(ga, 0));
		assertEquals("Score: 0", text(ga, R.id.score));

		// the wrong note stays red; then the next question comes
		play(1600);
		assertEquals(R.drawable.ball, ball(ga, wrong[0], wrong[1]));
		// The following right answer scores 1 but resets tick 0 to the open mark.
		answer(ga, true);
		assertEquals(R.drawable.ok_n, tick(ga, 0));
		assertEquals("Score: 1", text(ga, R.id.score));
	}

	@Test
	public void countdownShowsTheLastSecondsAndTimesOutAsAWrongAnswer() {
		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		int[] pos = asked(ga);
		// After 8.6 s of the question, the asked cell counts down with "2" in the note shadow
		// colour while the tick is still open.
		play(8500);
		TextView seconds = (TextView) cell(ga, pos[0], pos[1]).getChildAt(1);
		assertEquals("2", seconds.getText().toString());
		assertEquals(context.getColor(R.color.noteShadow), seconds.getShadowColor());
		assertEquals(R.drawable.ok_n, tick(ga, 0));

		// 1.6 s more times the question out: tick 0 turns wrong and the cell is drawn plain.
		play(1600);
		assertEquals(R.drawable.wrong, tick(ga, 0));
		assertEquals(R.drawable.ball, ball(ga, pos[0], pos[1]));
	}

	@Test
	public void threeWrongTurnsEndTheGameWithTheGameOverSoundAtTheGameVolume() throws Exception {
		GameSettings gms = new GameSettings(strings, db);
		// The effects volume 0.4 is saved before opening, so the game reads it.
		gms.setSfxVolume(0.4f);
		gms.saveSfxVolume(db);
		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		// Each wrong turn fills the next tick with wrong, and 1.6 s lets the turn end.
		for (int turn = 0; turn < 3; turn++) {
			answer(ga, false);
			assertEquals(R.drawable.wrong, tick(ga, turn));
			play(1600);
		}

		assertEquals(GameActivity.STOP, ga.getGameState());
		assertNotNull(ga.findViewById(R.id.llGameFrame));
		int res = context.getResources().getIdentifier("raw/game_over", null, context.getPackageName());
		// The first game_over playback used the saved 0.4 as its left volume.
		assertEquals(0.4f, soundPool().getResourcePlaybacks(res).get(0).leftVolume, 0.001f);
		// A final score of 0 leaves the best score at 0.
		assertEquals(0, savedGame().getBestScore());
	}

	@Test
	public void stopSavesTheBestScore() {
		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		answer(ga, true);
		play(1200);
		// Stop asks first, and yes() confirms.
		ga.findViewById(R.id.btnStop).performClick();
		yes();

		assertEquals(GameActivity.STOP, ga.getGameState());
		assertEquals(1, savedGame().getBestScore());
		assertEquals("Best: 1", text(ga, R.id.bestScore));
		// A new best score is also written in the game frame.
		assertEquals("New best score: 1", text(ga, R.id.tvGameFrame));

		// a new game starts from nothing, the best score stays
		ga.findViewById(R.id.btnStartPause).performClick();
		assertEquals("Score: 0", text(ga, R.id.score));
		assertEquals("Best: 1", text(ga, R.id.bestScore));
	}

	@Test
	public void stopDuringAnAnswerAsksBeforeTheNextQuestionAndNoPlaysOn() {
		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		answer(ga, true);
		// pressed while the answer shows: the question comes at the end of the turn
		ga.findViewById(R.id.btnStop).performClick();
		// The stop question waits for the end of the turn, and no question starts behind it.
		play(1200);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals(ga.getString(R.string.stopGame), shadowOf(dlg).getMessage().toString());
		assertFalse("a question runs behind the stop question", isAsking(ga));

		// No closes the question, and the game plays on to the next question.
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		play(100);
		assertEquals(GameActivity.PLAY, ga.getGameState());
		assertTrue(isAsking(ga));
	}

	@Test
	public void pauseSavesTheGameAndARelaunchRestoresIt() {
		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		answer(ga, true);
		play(1200);
		int[] pos = asked(ga);
		// Pausing in mid-question saves in the background, so the test waits until the row reads
		// paused.
		ga.findViewById(R.id.btnStartPause).performClick();
		// saved in the background
		AppTestSupport.waitUntil(() -> savedGame().getIsPaused());
		Game saved = savedGame();
		assertEquals(1, saved.getScore());
		// Tick states are stored as text: tick 0 right, the others open.
		assertEquals("1,0,0,0,0", saved.getTickStateAsString());
		assertNotNull(ga.findViewById(R.id.llGameFrame));

		// A new activity reads the paused game back.
		GameActivity again = Robolectric.buildActivity(GameActivity.class).setup().get();
		// PAUSE
		assertEquals(2, again.getGameState());
		assertEquals("Score: 1", text(again, R.id.score));
		assertEquals("Level 0", text(again, R.id.level));
		assertEquals(R.drawable.ok, tick(again, 0));
		// The asked cell is restored with its question ball.
		assertEquals(R.drawable.ball_int1, ball(again, pos[0], pos[1]));
		assertNotNull(again.findViewById(R.id.llGameFrame));
		// The start button now shows the continue icon.
		assertEquals(R.drawable.continue_icon, resOf(((ImageButton) again.findViewById(R.id.btnStartPause)).getDrawable()));

		// continue: the same question runs on and is answered
		again.findViewById(R.id.btnStartPause).performClick();
		play(100);
		// Continuing clears the paused flag and removes the game frame.
		assertFalse(savedGame().getIsPaused());
		assertNull(again.findViewById(R.id.llGameFrame));
		answer(again, true);
		assertEquals("Score: 2", text(again, R.id.score));
		assertEquals(R.drawable.ok, tick(again, 1));
	}

	/** Starts what the game started for a result and hands its result back, as Android would. */
	private static Activity openStarted(Activity caller, int requestCode, Class<? extends Activity> screen) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	private static void handBack(Activity caller, Activity screen) {
		// The child's own intent is passed as the request intent.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leavingTheScreenPausesAndSavesAtOnce() {
		ActivityController<GameActivity> controller = openController();
		GameActivity ga = controller.get();
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		// onPause saves at once, without the background wait that the pause button needs.
		controller.pause();

		assertTrue(savedGame().getIsPaused());
		assertEquals(2, ga.getGameState());
		assertNotNull(ga.findViewById(R.id.llGameFrame));
	}

	@Test
	public void eachTuningHasItsOwnGame() {
		Tuning standard = new Tuning(strings);
		Tuning dropD = new Tuning(strings);
		// Drop D copies the standard tuning and lowers the last string to D in octave 1.
		int[] notes = new int[strings], octaves = new int[strings];
		for (int string = 0; string < strings; string++) {
			notes[string] = standard.getNoteByString(string);
			octaves[string] = standard.getOctaveByString(string);
		}
		notes[strings - 1] = Note.D;
		octaves[strings - 1] = 1;
		dropD.setTuning("Drop D", notes, octaves);
		dropD.insert(db);

		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		answer(ga, true);
		play(1200);
		// a running game is stopped first
		ga.findViewById(R.id.btnTuning).performClick();
		yes();
		assertEquals(GameActivity.STOP, ga.getGameState());
		// Stopping saved the score of 1 as the best for the standard game.
		assertEquals(1, savedGame().getBestScore());

		TuningListActivity list = (TuningListActivity) openStarted(ga, 0, TuningListActivity.class);
		assertEquals(Tuning.DEFAULT_TUNING, list.getIntent().getStringExtra("ACTIVE_TUNING_NAME"));
		ListView lv = list.getListView();
		// Picks the row mirrored from the checked one: with two tunings, checked row 0 gives row 1
		// and checked row 1 gives row 0, so the other tuning is chosen.
		shadowOf(lv).performItemClick(list.getListAdapter().getCount() - 1 - lv.getCheckedItemPosition());
		handBack(ga, list);

		assertEquals("Drop D", text(ga, R.id.btnTuning));
		assertEquals("Drop D", new GameSettings(strings, db).getTuningName());
		// The Drop D game is inserted in the background.
		AppTestSupport.waitUntil(() -> db.loadGame_id("Drop D", strings) != -1);
		assertEquals("Best: 0", text(ga, R.id.bestScore));
		// The standard game keeps its own best score.
		assertEquals(1, new Game(Tuning.DEFAULT_TUNING, strings, db).getBestScore());
	}

	@Test
	public void gameSettingsRedrawTheNoteButtonsAndSetTheStartLevel() {
		GameActivity ga = open();
		ga.findViewById(R.id.btnLocalSettings).performClick();
		// Request code 13 opens the game's own settings screen.
		GameSettingsActivity gsa = (GameSettingsActivity) openStarted(ga, 13, GameSettingsActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// Spinner entries: note button colour 1 and start level 2.
		GuitarSettingsActivityTest.select(gsa, R.id.spnNoteBtnColor, 1);
		GuitarSettingsActivityTest.select(gsa, R.id.spnStartLevel, 2);
		handBack(ga, gsa);

		int c = ga.getResources().getIdentifier("btnNote0", "id", ga.getPackageName());
		int cSharp = ga.getResources().getIdentifier("btnNote1", "id", ga.getPackageName());
		// The natural C gets the white footer, and the sharp C# gets the piano footer.
		assertEquals(R.drawable.btn_note_white_footer, resOf(ga.findViewById(c).getBackground()));
		assertEquals(R.drawable.btn_note_footer_piano, resOf(ga.findViewById(cSharp).getBackground()));

		// play starts at level 2, with frets 0..2 in the game
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		assertEquals("Level 2", text(ga, R.id.level));
		// Level 2 asks only frets 0 to 2.
		assertTrue(asked(ga)[1] <= 2);
	}

	@Test
	public void commonSettingsStopTheGameAndAnotherStringCountGetsItsOwnGame() {
		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		// Opening settings during play asks to stop first.
		ga.findViewById(R.id.btnSettings).performClick();
		yes();
		assertEquals(GameActivity.STOP, ga.getGameState());

		GuitarSettingsActivity gsa = (GuitarSettingsActivity) openStarted(ga, 1, GuitarSettingsActivity.class);
		// 5 strings
		GuitarSettingsActivityTest.select(gsa, R.id.spnNrStringsTotal, 1);
		// Confirms the dialog that the string change opens.
		yes();
		handBack(ga, gsa);

		assertEquals(5, ((TableLayout) ga.findViewById(R.id.mainFretboard)).getChildCount());
		// The five-string game is inserted in the background; strings is then updated so the
		// helpers scan five strings.
		AppTestSupport.waitUntil(() -> db.isExistentGame(Tuning.DEFAULT_TUNING, 5));
		strings = 5;
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		assertNotNull(asked(ga));
	}

	@Test
	public void modeButtonOpensTheChosenMode() {
		GameActivity ga = open();
		ga.findViewById(R.id.btnMode).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(AppMode.NOTE_EXPLORER);

		assertEquals(ExplorerActivity.class.getName(), shadowOf(ga).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AppMode.NOTE_EXPLORER, new AppMode(db).getMode());
		assertTrue(ga.isFinishing());
	}

	@Test
	public void backAsksToQuitAndResetsTheGameState() {
		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		play(100);
		// Back asks the exit question; yes stops the game and finishes the screen.
		ga.onBackPressed();
		assertEquals(ga.getString(R.string.exitProgram),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		yes();

		assertEquals(GameActivity.STOP, ga.getGameState());
		assertTrue(ga.isFinishing());
	}

	/** Answers the running question right: a note button, or on a right-note question the yellow note that shows its own name. */
	private void answerRight(Activity a) {
		int[] pos = asked(a);
		// A question marked with ball_int1 is answered with its note button.
		if (pos != null) {
			tapNote(a, noteOf(pos));
			return;
		}
		GameSettings gms = new GameSettings(strings, db);
		for (int string = 0; string < strings; string++)
			for (int fret = 0; fret <= 3; fret++) {
				int[] p = {string, fret};
				String shown = ((TextView) cell(a, string, fret).getChildAt(1)).getText().toString();
				// A right-note question shows yellow balls with names, and only the one whose name
				// matches its real note, in the current accidental symbol and naming, is right.
				if (ball(a, string, fret) == R.drawable.ball_yellow
						&& shown.equals(Note.getName(noteOf(p), gms.getAccidentalSymbol(), gms.getNoteNaming()))) {
					cell(a, string, fret).performClick();
					return;
				}
			}
		// If neither kind of question is showing, the test fails.
		throw new AssertionError("no question");
	}

	private boolean isAsking(Activity a) {
		for (int string = 0; string < strings; string++)
			for (int fret = 0; fret <= 3; fret++)
				if (ball(a, string, fret) == R.drawable.ball_int1 || ball(a, string, fret) == R.drawable.ball_yellow)
					return true;
		return false;
	}

	private void waitForQuestion(Activity a) {
		// Waits up to 8000 ms, in 100 ms steps, for either kind of question ball.
		for (int t = 0; !isAsking(a); t += 100) {
			assertTrue("no question", t < 8000);
			play(100);
		}
	}

	@Test
	public void threeToursOfRightAnswersMakeALevel() throws Exception {
		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		// tours 0, 1 and 2 take 3, 4 and 5 right answers
		for (int tour = 0; tour < 3; tour++) {
			for (int turn = 0; turn < tour + 3; turn++) {
				waitForQuestion(ga);
				answerRight(ga);
				assertEquals(R.drawable.ok, tick(ga, turn));
			}
			// One second lets the tour end.
			play(1000);
			if (tour == 0) {
				// the tour's ticks are done, the next tour has one more
				assertTrue(soundPool().wasResourcePlayed(context.getResources().getIdentifier("raw/disp", null, context.getPackageName())));
				play(1000);
				assertEquals(View.VISIBLE, ga.findViewById(R.id.tick3).getVisibility());
			}
		}

		waitForQuestion(ga);
		// 3 + 4 + 5 = 12 right answers make level 1; new_level plays and tick 3 hides again.
		assertEquals("Level 1", text(ga, R.id.level));
		assertTrue(soundPool().wasResourcePlayed(context.getResources().getIdentifier("raw/new_level", null, context.getPackageName())));
		assertEquals(View.GONE, ga.findViewById(R.id.tick3).getVisibility());
		// 12 answers, a point for each idle neighbour of a tour's last note, a point per string of the new fret
		assertTrue(score(ga) >= 12 + strings);
	}

	@Test
	public void theExtraLevelsKeepTheThreeSecondsThatLevelFourBrings() {
		GameSettings gms = new GameSettings(strings, db);
		// Starting at level 3 reaches level 6 in fewer tours.
		gms.setStartLevel(3);
		gms.saveStartLevel(db);
		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		// Answers right until the label reads Level 6.
		while (!text(ga, R.id.level).equals("Level 6")) {
			waitForQuestion(ga);
			answerRight(ga);
		}
		// the question has timed out after 3 s
		waitForQuestion(ga);
		// After 3.5 s the question ball is gone.
		play(3500);
		assertFalse(isAsking(ga));
	}

	private static int shownNoteButtons(Activity a) {
		int shown = 0;
		for (int note = 0; note < 12; note++) {
			View btn = a.findViewById(a.getResources().getIdentifier("btnNote" + note, "id", a.getPackageName()));
			// Buttons missing from the layout are skipped, as are hidden ones.
			if (btn != null && btn.getVisibility() == View.VISIBLE)
				shown++;
		}
		return shown;
	}

	@Test
	public void threeRightAnswersInARowBringACutNoteOrARightNoteQuestion() {
		GameActivity ga = open();
		ga.findViewById(R.id.btnStartPause).performClick();
		// Three right answers in a row.
		for (int turn = 0; turn < 3; turn++) {
			waitForQuestion(ga);
			answer(ga, true);
		}
		waitForQuestion(ga);

		int yellow = 0;
		for (int string = 0; string < strings; string++)
			if (ball(ga, string, 0) == R.drawable.ball_yellow)
				yellow++;
		if (asked(ga) != null) {
			// the asked note among tour + 3 = 4 buttons
			assertEquals(0, yellow);
			assertEquals(4, shownNoteButtons(ga));
		} else {
			// the asked note and two decoys under other names
			assertEquals(3, yellow);
			assertEquals(12, shownNoteButtons(ga));
		}
		// a right-note answer is worth 3 points
		int score = score(ga);
		answerRight(ga);
		assertEquals("Score: " + (score + (yellow == 0 ? 1 : 3)), text(ga, R.id.score));
		waitForQuestion(ga);
		// The question after that is a note-button question with all twelve buttons.
		assertEquals(12, shownNoteButtons(ga));
		assertNotNull(asked(ga));
	}
}
