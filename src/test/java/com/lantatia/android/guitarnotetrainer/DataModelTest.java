package com.lantatia.android.guitarnotetrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataModelTest {

	private Context context;
	private Database db;

	@Before
	public void installApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Intent next = AppTestSupport.startApp();
		// a first run opens the explorer, the default mode
		assertEquals(ExplorerActivity.class.getName(), next.getComponent().getClassName());
		db = Database.getDb(context);
	}

	@Test
	public void firstRunInstallsEveryStringCount() {
		GuitarSettings gs = new GuitarSettings(db);
		assertEquals(4, gs.getNumberOfStringsTotal());
		assertEquals(0, new AppMode(db).getMode());

		for (int strings = 4; strings <= 6; strings++) {
			Tuning t = new Tuning("Standard", strings, db);
			assertTrue(t.get_id() != Database.NO_ID);
			// the lowest string is E1 on 4 strings, B0 on 5 and 6
			assertEquals(strings == 4 ? Note.E : Note.B, t.getNoteByString(strings - 1));
			assertEquals(strings == 4 ? 1 : 0, t.getOctaveByString(strings - 1));

			Trainer tr = new Trainer("Default", strings, db);
			assertEquals(0, tr.getFretBegin());
			assertEquals(12, tr.getFretEnd());
			assertEquals(strings - 1, tr.getStringEnd());
			assertEquals(2, tr.getProfileNote(strings - 1, 3).getState());
			assertEquals(0, tr.getProfileNote(0, 13).getState());

			Practicum pr = new Practicum("Default", strings, db);
			assertTrue(pr.getDetectPlayingNote());
			assertEquals(2, pr.getProfileNote(0, 0).getState());

			assertEquals("Default", new TrainerSettings(strings, db).getTrainerName());
			assertEquals("Default", new PracticumSettings(strings, db).getPracticumName());
			assertEquals("Standard", new GameSettings(strings, db).getTuningName());
			assertEquals(1f, new GameSettings(strings, db).getSfxVolume(), 0f);
			assertEquals("Standard", new TunerSettings(strings, db).getTuningName());
			assertEquals("Standard", new ExplorerSettings(strings, db).getTuningName());
		}
	}

	@Test
	public void startScreenTurnedWhileLoadingOpensTheModeOnceAndCloses() throws Exception {
		AppTestSupport.resetSingletons();
		PausedExecutorService loading = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loading);
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		// the phone turns before the loading task has run
		start.recreate();
		loading.runAll();
		shadowOf(Looper.getMainLooper()).idle();

		StartActivity turned = start.get();
		assertEquals(ExplorerActivity.class.getName(), shadowOf(turned).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(turned).getNextStartedActivity());
		assertTrue(turned.isFinishing());
	}

	@Test
	public void unknownNamesFallBackToTheDefaults() {
		Tuning t = new Tuning("Drop D", 5, db);
		assertEquals("Standard", t.getName());
		assertEquals(new Tuning("Standard", 5, db).get_id(), t.get_id());

		Trainer tr = new Trainer("Nobody", 4, db);
		assertEquals("Default", tr.getName());
		assertEquals(new Trainer("Default", 4, db).get_id(), tr.get_id());
	}

	@Test
	public void gameRoundTripKeepsTicksAndExtraState() {
		Game g = new Game(4);
		g.setTuningName("Standard");
		g.setNrOfFrets(20);
		g.insert(db);
		g.load_id(db);
		assertTrue(g.get_id() != Database.NO_ID);

		g.setIsPaused(true);
		g.setLevel(2);
		g.setScore(130);
		g.setTickState(0, 2);
		g.setTickState(3, 1);
		g.setConsecutiveSameWayAnswersCnt(-2);
		g.setAnswersSinceIncorrectNoteWasDetectedCnt(4);
		g.setRandNote(7);
		g.setRandomNamesForRightNoteQuestion(1, 11);
		g.setBtnsForCutNoteQuestion(0, 5);
		g.getProfileNote(3, 2).setState(6);
		g.save(db);

		Game loaded = new Game("Standard", 4, db);
		assertTrue(loaded.getIsPaused());
		assertEquals(130, loaded.getScore());
		assertEquals(2, loaded.getTickState(0));
		assertEquals(1, loaded.getTickState(3));
		assertEquals(-2, loaded.getConsecutiveSameWayAnswersCnt());
		assertEquals(4, loaded.getAnswersSinceIncorrectNoteWasDetectedCnt());
		assertEquals(7, loaded.getRandNote());
		assertEquals(11, loaded.getRandomNamesForRightNoteQuestion(1));
		assertEquals(5, loaded.getBtnsForCutNoteQuestion(0));
		assertEquals(-1, loaded.getBtnsForCutNoteQuestion(1));
		assertEquals(6, loaded.getProfileNote(3, 2).getState());

		// a game kept for another number of frets is no longer paused
		loaded.reset(22, db);
		Game reset = new Game("Standard", 4, db);
		assertFalse(reset.getIsPaused());
		assertEquals(22, reset.getNrOfFrets());
	}

	@Test
	public void statisticsUpdateAndResetKeepStates() {
		Trainer tr = new Trainer("Default", 4, db);
		db.updateStatistics(1, tr.get_id(), 1, 2, 1, 1.5f);
		db.updateStatistics(1, tr.get_id(), 1, 2, 0, 2f);

		tr.load("Default", db);
		GuitarNote gn = tr.getProfileNote(1, 2);
		assertEquals(2, gn.getTotalQuestions());
		assertEquals(1, gn.getCorrectAnswers());
		assertEquals(3.5f, gn.getTotalTime(), 0.001f);

		db.resetStatistics(1, tr.get_id());
		tr.resetStatistics();
		assertEquals(0, tr.getProfileNote(1, 2).getTotalQuestions());
		Trainer reloaded = new Trainer("Default", 4, db);
		assertEquals(0, reloaded.getProfileNote(1, 2).getCorrectAnswers());
		assertEquals(2, reloaded.getProfileNote(1, 2).getState());
	}

	@Test
	public void modeSettingsKeepNamingAndClefInExtraData() {
		TrainerSettings trs = new TrainerSettings(4, db);
		trs.setNoteNaming(1);
		trs.setOctaveNaming(0);
		trs.setClef(2);
		db.saveExtraData(trs);

		TrainerSettings loaded = new TrainerSettings(4, db);
		assertEquals(1, loaded.getNoteNaming());
		assertEquals(0, loaded.getOctaveNaming());
		assertEquals(2, loaded.getClef());
		// the other string counts keep theirs
		assertEquals(1, new TrainerSettings(5, db).getClef());
	}

	@Test
	public void updateCopiesWithoutSharingNotes() {
		Trainer a = new Trainer(4);
		Trainer b = new Trainer(4);
		b.update(a);
		b.getProfileNote(0, 0).setState(1);
		b.setTypeOfQuestions(0, false);
		assertEquals(2, a.getProfileNote(0, 0).getState());
		assertTrue(a.getTypeOfQuestions(0));
		assertNotSame(a.getProfileNote(0, 0), b.getProfileNote(0, 0));
	}

	@Test
	public void formattedNoteFollowsAccidentalSymbol() {
		ModeSettings ms = new TrainerSettings(4);
		assertEquals("C\u266f", ms.getFormattedNote(Note.Cd, false, context));
		ms.setAccidentalSymbol(Note.FLAT);
		assertEquals("D\u266d", ms.getFormattedNote(Note.Cd, false, context));
		ms.setAccidentalSymbol(Note.SHARP_AND_FLAT);
		assertEquals("C sharp / D flat", ms.getFormattedNote(Note.Cd, true, context));
		assertEquals("E", ms.getFormattedNote(Note.E, true, context));
	}
}
