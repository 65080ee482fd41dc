/*
 * Exercises the trainer list, the trainer editor and the note picker, chaining the activities by
 * hand. The list is built from an intent carrying ACTIVE_TRAINER_NAME. Each child it starts for a
 * result is built from the recorded intent, and that child's result is delivered back with
 * receiveResult. Trainers are inserted straight into the database with frets 0..3 and reloaded by
 * name to check what the screens saved. Spinners use real, layout-driven selection for each test,
 * and that setting is cleared afterwards.
 */
package com.lantatia.android.guitarnotetrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The trainer list as TrainerActivity opens it, the trainer editor and the note picker.
 */
@RunWith(RobolectricTestRunner.class)
public class TrainerProfilesTest {

	/**
	 * The app database; trainers are inserted into it and reloaded from it directly.
	 */
	private Database db;

	@Before
	public void installApp() throws Exception {
		// spinners tell their listener of a selection on the next layout, as on a phone
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		AppTestSupport.startApp();
		db = Database.getDb(RuntimeEnvironment.getApplication());
	}

	@After
	public void restoreSpinners() {
		// Clears the system property so real spinner selection does not carry over into later
		// tests in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** The list as TrainerActivity starts it (request code 4). */
	static TrainerListActivity openList(String activeName) {
		// Only ACTIVE_TRAINER_NAME is put in the intent; the list takes the active trainer from
		// it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainerListActivity.class);
		intent.putExtra("ACTIVE_TRAINER_NAME", activeName);
		return Robolectric.buildActivity(TrainerListActivity.class, intent).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void select(Activity a, int spinnerId, int position) {
		((Spinner) a.findViewById(spinnerId)).setSelection(position);
		idle();
	}

	static AlertDialog latestDialog() {
		// Casts the latest dialog to AlertDialog, so a plain Dialog shown last throws
		// ClassCastException.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void clickButton(int which) {
		latestDialog().getButton(which).performClick();
		idle();
	}

	static String message(AlertDialog dlg) {
		return shadowOf(dlg).getMessage().toString();
	}

	/** Long-taps the named profile and picks one of the offered actions; returns their number. */
	static int longTap(ProfileListActivity list, String name, int action) {
		ListView lv = list.getListView();
		int position = -1;
		// Scans every item, so if two items share the name, the last one wins.
		for (int i = 0; i < lv.getCount(); i++) {
			if (lv.getItemAtPosition(i).equals(name))
				position = i;
		}
		// Calls the long-click listener directly, with no item view and the position as id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
		idle();
		AlertDialog dlg = latestDialog();
		// Counts the offered actions before any is clicked; a negative action leaves the dialog
		// open and only counts. For example, the active "Mine" offers 3 actions and "Default"
		// offers 1.
		int count = dlg.getListView().getCount();
		if (action >= 0) {
			shadowOf(dlg).clickOnItem(action);
			idle();
		}
		return count;
	}

	/** Opens the editor with the intent the list started, for its result. */
	static <T extends Activity> T openEditor(Activity list, Class<T> type, int requestCode) {
		// Consumes the recorded start, checks its screen and request code, then builds that screen
		// from its intent.
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Saves through the demo notice (Close goes on) and hands the editor's result to the list. */
	static Intent saveAndReturn(Activity editor, Activity list, int requestCode) throws Exception {
		// Save first shows the demo notice; its positive button goes on with the save.
		click(editor, R.id.btnSave);
		clickButton(AlertDialog.BUTTON_POSITIVE);
		// Waits for the editor to finish before its result is read; 10000 is the limit given to
		// AppTestSupport.waitForFinish.
		AppTestSupport.waitForFinish(editor, 10000);
		idle();
		return giveResult(editor, list, requestCode);
	}

	static Intent giveResult(Activity editor, Activity list, int requestCode) {
		Intent result = shadowOf(editor).getResultIntent();
		// The editor must have ended with RESULT_OK before its data is handed to the list.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The request is identified by an intent naming the editor's class, and the editor's own
		// result data is delivered with it.
		shadowOf(list).receiveResult(new Intent(list, editor.getClass()), Activity.RESULT_OK, result);
		idle();
		return result;
	}

	/** What the list hands back to its caller on back. */
	static Intent back(Activity list) {
		// Back finishes the list with RESULT_OK; the returned intent is what the trainer screen
		// would receive.
		list.onBackPressed();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		return shadowOf(list).getResultIntent();
	}

	private static void setName(Activity editor, int id, String name) {
		((EditText) editor.findViewById(id)).setText(name);
	}

	private Trainer insertTrainer(String name) {
		return insertTrainer(name, "Standard");
	}

	private Trainer insertTrainer(String name, String tuningName) {
		// frets 0..3, as the demo saves them
		Trainer tr = new Trainer(4);
		tr.setName(name);
		tr.setTuningName(tuningName);
		// setFrets(0, 3) sets the range; frets 4 and up are then cleared to state 0 on every
		// string.
		tr.setFrets(0, 3);
		for (int string = 0; string < 4; string++) {
			for (int fret = 4; fret < Profile.NR_OF_FRETS_TOTAL; fret++)
				tr.getProfileNote(string, fret).setState(0);
		}
		tr.insert(db);
		// Reloads by name so the returned object carries the id the database gave it.
		return new Trainer(name, 4, db);
	}

	@Test
	public void createsTrainerWithItsRangeTuningQuestionsAndNotes() throws Exception {
		// a tuning of its own: the lowest string a tone down
		Tuning dropD = new Tuning(4);
		dropD.setTuning("Drop D", new int[] {Note.G, Note.D, Note.A, Note.D}, new int[] {2, 2, 1, 1});
		dropD.insert(db);

		TrainerListActivity list = openList("Default");
		// The create menu starts the editor with request code 5 and empty trainer names.
		assertTrue(shadowOf(list).clickMenuItem(R.id.trainerCreateNew));
		TrainerEditActivity editor = openEditor(list, TrainerEditActivity.class, 5);
		assertEquals("", editor.getIntent().getStringExtra("SELECTED_TRAINER_NAME"));
		assertEquals("", editor.getIntent().getStringExtra("ACTIVE_TRAINER_NAME"));

		setName(editor, R.id.editTrainerName, "Low frets");
		// Fret end spinner position 3 and string begin position 1, read back below as fret end 3
		// and first string 1.
		select(editor, R.id.trainerFretEnd, 3);
		select(editor, R.id.trainerStringBegin, 1);

		click(editor, R.id.btnTuning);
		ShadowActivity.IntentForResult tuningList = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(TuningListActivity.class.getName(), tuningList.intent.getComponent().getClassName());
		// The tuning list receives the editor's current tuning, "Standard". It answers with Drop D
		// selected and REPLY_MESSAGE 2.
		assertEquals("Standard", tuningList.intent.getStringExtra("ACTIVE_TUNING_NAME"));
		Intent tuning = new Intent().putExtra("SELECTED_TUNING_NAME", "Drop D").putExtra("REPLY_MESSAGE", 2);
		shadowOf(editor).receiveResult(tuningList.intent, Activity.RESULT_OK, tuning);
		assertEquals("Drop D", ((Button) editor.findViewById(R.id.btnTuning)).getText().toString());

		// questions: only the staff and ear types 4..8
		click(editor, R.id.btnQuestions);
		AlertDialog questions = latestDialog();
		// Each click toggles one type; with these five clicks the saved trainer has types 0..3 off
		// and 4..8 on.
		for (int type : new int[] {0, 1, 2, 3, 8})
			shadowOf(questions).clickOnItem(type);
		clickButton(AlertDialog.BUTTON_POSITIVE);

		// notes: natural notes only, without C
		assertEquals("All notes", ((Button) editor.findViewById(R.id.btnNotes)).getText().toString());
		click(editor, R.id.btnNotes);
		ProfileNoteActivity notes = openEditor(editor, ProfileNoteActivity.class, 7);
		assertEquals("Trainer notes", ((TextView) notes.findViewById(R.id.profileNotesTitle)).getText().toString());
		assertEquals("C", ((Button) notes.findViewById(R.id.btnNote0)).getText().toString());
		// All notes here clears the selection, Natural adds the natural notes, and btnNote0 takes
		// C out again.
		click(notes, R.id.btnAllNotes);
		click(notes, R.id.btnNatural);
		click(notes, R.id.btnNote0);
		click(notes, R.id.btnSave);
		assertTrue(notes.isFinishing());
		Intent picked = shadowOf(notes).getResultIntent();
		shadowOf(editor).receiveResult(new Intent(editor, ProfileNoteActivity.class), Activity.RESULT_OK, picked);
		// A picked subset relabels the editor's Notes button.
		assertEquals("Custom notes", ((Button) editor.findViewById(R.id.btnNotes)).getText().toString());

		((CheckBox) editor.findViewById(R.id.chkPlayAtBeginning)).setChecked(false);
		Intent result = saveAndReturn(editor, list, 5);
		// A new trainer is reported with REPLY_MESSAGE 3, and the list then holds it alongside
		// "Default".
		assertEquals(3, result.getIntExtra("REPLY_MESSAGE", -1));
		assertEquals("Low frets", result.getStringExtra("SELECTED_TRAINER_NAME"));
		assertEquals(2, list.getListView().getCount());

		Trainer tr = new Trainer("Low frets", 4, db);
		assertEquals("Low frets", tr.getName());
		assertEquals(0, tr.getFretBegin());
		assertEquals(3, tr.getFretEnd());
		assertEquals(1, tr.getStringBegin());
		assertEquals(3, tr.getStringEnd());
		assertEquals("Drop D", tr.getTuningName());
		for (int type = 0; type < Trainer.NR_OF_TOQ; type++)
			assertEquals(type >= 4, tr.getTypeOfQuestions(type));
		assertFalse(tr.getPlayAtBeginning());
		// string 2 (A): A A# B C, string 3 (D): D D# E F; string 0 is out of the range
		int[][] states = {{0, 0, 0, 0}, {2, 1, 2, 2}, {2, 1, 2, 1}, {2, 1, 2, 2}};
		for (int string = 0; string < 4; string++) {
			for (int fret = 0; fret <= 4; fret++)
				assertEquals("string " + string + " fret " + fret, fret < 4 ? states[string][fret] : 0,
						tr.getProfileNote(string, fret).getState());
		}

		// nothing about the active trainer changed
		Intent toTrainer = back(list);
		assertEquals(0, toTrainer.getIntExtra("REPLY_MESSAGE", -1));
		assertEquals("Default", toTrainer.getStringExtra("SELECTED_TRAINER_NAME"));
	}

	@Test
	public void renamesAndEditsTheActiveTrainer() throws Exception {
		Trainer mine = insertTrainer("Mine");
		// Stores statistics for "Mine". After the rename they show as one question at string 0,
		// fret 2.
		db.updateStatistics(1, mine.get_id(), 0, 2, 1, 1.5f);
		TrainerListActivity list = openList("Mine");

		// The active, editable trainer offers three actions; action 1 opens the editor marked
		// EDITABLE_TRAINER.
		assertEquals(3, longTap(list, "Mine", 1));
		TrainerEditActivity editor = openEditor(list, TrainerEditActivity.class, 5);
		assertEquals("Mine", editor.getIntent().getStringExtra("ACTIVE_TRAINER_NAME"));
		assertTrue(editor.getIntent().getBooleanExtra("EDITABLE_TRAINER", false));
		setName(editor, R.id.editTrainerName, "Yours");
		Intent result = saveAndReturn(editor, list, 5);
		// A rename alone gives REPLY_MESSAGE 1 and keeps the same id and statistics, so the list
		// reports no statistics reset.
		assertEquals(1, result.getIntExtra("REPLY_MESSAGE", -1));
		assertEquals(mine.get_id(), new Trainer("Yours", 4, db).get_id());
		assertEquals(1, new Trainer("Yours", 4, db).getProfileNote(0, 2).getTotalQuestions());

		Intent toTrainer = back(list);
		assertEquals(1, toTrainer.getIntExtra("REPLY_MESSAGE", -1));
		assertEquals("Yours", toTrainer.getStringExtra("SELECTED_TRAINER_NAME"));
		assertFalse(toTrainer.getBooleanExtra("ACTIVE_STATISTICS_RESET", true));

		// a narrower range changes the questions and resets the statistics
		list = openList("Yours");
		longTap(list, "Yours", 1);
		editor = openEditor(list, TrainerEditActivity.class, 5);
		// Fret end position 2 narrows the range.
		select(editor, R.id.trainerFretEnd, 2);
		result = saveAndReturn(editor, list, 5);
		// A narrower range gives REPLY_MESSAGE 2, clears the statistics, sets fret 3 to state 0,
		// and makes the list report a reset.
		assertEquals(2, result.getIntExtra("REPLY_MESSAGE", -1));
		Trainer yours = new Trainer("Yours", 4, db);
		assertEquals(2, yours.getFretEnd());
		assertEquals(0, yours.getProfileNote(0, 2).getTotalQuestions());
		assertEquals(0, yours.getProfileNote(0, 3).getState());

		toTrainer = back(list);
		assertEquals(2, toTrainer.getIntExtra("REPLY_MESSAGE", -1));
		assertEquals("Yours", toTrainer.getStringExtra("SELECTED_TRAINER_NAME"));
		assertTrue(toTrainer.getBooleanExtra("ACTIVE_STATISTICS_RESET", false));
	}

	@Test
	public void selectsAndDeletesTrainers() {
		insertTrainer("Mine");
		insertTrainer("Other");

		// a tap selects
		TrainerListActivity list = openList("Default");
		ListView lv = list.getListView();
		// The list holds Default, Mine and Other, with the active Default checked at position 0.
		assertEquals(3, lv.getCount());
		assertEquals(0, lv.getCheckedItemPosition());
		// A tap at position 1 finishes the list at once with REPLY_MESSAGE 2 and "Mine".
		lv.performItemClick(null, 1, 1);
		assertTrue(list.isFinishing());
		Intent toTrainer = shadowOf(list).getResultIntent();
		assertEquals(2, toTrainer.getIntExtra("REPLY_MESSAGE", -1));
		assertEquals("Mine", toTrainer.getStringExtra("SELECTED_TRAINER_NAME"));

		// deleting another trainer leaves the active one; No keeps it
		list = openList("Mine");
		// Action 2 asks before deleting; No keeps all three entries.
		longTap(list, "Other", 2);
		clickButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, list.getListView().getCount());
		longTap(list, "Other", 2);
		assertEquals("Delete this trainer?", message(latestDialog()));
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(db.getAllNamesOfTrainers(4).contains("Other"));
		assertEquals(2, list.getListView().getCount());

		// deleting the active one falls back to the default trainer
		longTap(list, "Mine", 2);
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[Default]", db.getAllNamesOfTrainers(4).toString());
		toTrainer = back(list);
		assertEquals(2, toTrainer.getIntExtra("REPLY_MESSAGE", -1));
		assertEquals("Default", toTrainer.getStringExtra("SELECTED_TRAINER_NAME"));
	}

	@Test
	public void defaultTrainerIsOnlyViewed() {
		TrainerListActivity list = openList("Default");
		// The default trainer offers a single action, which opens the editor as a read-only viewer
		// with Save hidden.
		assertEquals(1, longTap(list, "Default", 0));
		TrainerEditActivity viewer = openEditor(list, TrainerEditActivity.class, 5);
		assertFalse(viewer.getIntent().getBooleanExtra("EDITABLE_TRAINER", true));
		assertFalse(viewer.findViewById(R.id.editTrainerName).isEnabled());
		assertFalse(viewer.findViewById(R.id.trainerFretEnd).isEnabled());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.btnSave).getVisibility());

		// its tuning and notes stay closed
		shadowOf(viewer).clearNextStartedActivities();
		click(viewer, R.id.btnTuning);
		click(viewer, R.id.btnNotes);
		assertEquals(null, shadowOf(viewer).getNextStartedActivityForResult());

		viewer.onBackPressed();
		Intent result = giveResult(viewer, list, 5);
		// Leaving the viewer gives REPLY_MESSAGE 4; the list then reports no change, and no
		// trainer is added.
		assertEquals(4, result.getIntExtra("REPLY_MESSAGE", -1));
		assertEquals(0, back(list).getIntExtra("REPLY_MESSAGE", -1));
		assertEquals(1, db.getAllNamesOfTrainers(4).size());
	}

	@Test
	public void refusesTakenNamesEmptyNotesAndFretsPastTheDemo() {
		insertTrainer("Mine");
		TrainerListActivity list = openList("Default");
		longTap(list, "Mine", 1);
		TrainerEditActivity editor = openEditor(list, TrainerEditActivity.class, 5);

		// An existing name and a blank name are both refused at save.
		setName(editor, R.id.editTrainerName, "Default");
		click(editor, R.id.btnSave);
		assertEquals("A Trainer with this name exists already. Please choose another name for the Trainer.",
				message(latestDialog()));
		setName(editor, R.id.editTrainerName, " ");
		click(editor, R.id.btnSave);
		assertEquals("Please enter a name for the Trainer.", message(latestDialog()));

		// frets 5..7: the demo asks frets 0..3 only
		setName(editor, R.id.editTrainerName, "Mine");
		// Fret begin position 5 and end position 7. Notes then shows the out-of-range notice
		// instead of opening the picker.
		select(editor, R.id.trainerFretBegin, 5);
		select(editor, R.id.trainerFretEnd, 7);
		click(editor, R.id.btnNotes);
		assertTrue(message(latestDialog()).startsWith("This Trainer is out of the demo's range."));
		click(editor, R.id.btnSave);
		clickButton(AlertDialog.BUTTON_POSITIVE);
		AlertDialog outOfRange = latestDialog();
		assertTrue(message(outOfRange).startsWith("This Trainer is out of the demo's range."));
		// The notice's negative button starts an ACTION_VIEW intent; the editor stays open and the
		// stored fret end keeps 3.
		outOfRange.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(editor).getNextStartedActivity().getAction());
		assertFalse(editor.isFinishing());
		assertEquals(3, new Trainer("Mine", 4, db).getFretEnd());

		// a picker left without notes is refused
		select(editor, R.id.trainerFretBegin, 0);
		click(editor, R.id.btnNotes);
		ProfileNoteActivity notes = openEditor(editor, ProfileNoteActivity.class, 7);
		// All notes clears every note here, so the save is refused and the picker stays open.
		// Cancel then returns BACK_CLOSE.
		click(notes, R.id.btnAllNotes);
		click(notes, R.id.btnSave);
		assertEquals("Please select at least one note.", message(latestDialog()));
		assertFalse(notes.isFinishing());
		click(notes, R.id.btnCancel);
		assertEquals(ProfileNoteActivity.BACK_CLOSE, shadowOf(notes).getResultIntent().getIntExtra("REPLY_MESSAGE", -1));
	}

	@Test
	public void notePickerLeavesTheFretsPastTheDemoHidden() throws Exception {
		TrainerListActivity list = openList("Default");
		assertTrue(shadowOf(list).clickMenuItem(R.id.trainerCreateNew));
		TrainerEditActivity editor = openEditor(list, TrainerEditActivity.class, 5);
		setName(editor, R.id.editTrainerName, "High A");
		// string 4 (E), frets 0..7: its only A lies on fret 5
		select(editor, R.id.trainerStringBegin, 3);
		select(editor, R.id.trainerFretEnd, 7);

		click(editor, R.id.btnNotes);
		ActivityController<ProfileNoteActivity> picker = Robolectric.buildActivity(ProfileNoteActivity.class,
				shadowOf(editor).getNextStartedActivityForResult().intent).setup();
		ProfileNoteActivity notes = picker.get();
		click(notes, R.id.btnAllNotes);
		// Picking only A counts as no notes, because its fret lies past the demo's frets.
		click(notes, R.id.btnNote9);
		click(notes, R.id.btnSave);
		assertEquals("Please select at least one note.", message(latestDialog()));
		assertFalse(notes.isFinishing());

		// F lies on fret 1; the phone turns before the save
		click(notes, R.id.btnNote5);
		// recreate() rebuilds the picker as on a rotation; the F picked before must survive for
		// the save to pass.
		notes = picker.recreate().get();
		click(notes, R.id.btnSave);
		assertTrue(notes.isFinishing());
		shadowOf(editor).receiveResult(new Intent(editor, ProfileNoteActivity.class), Activity.RESULT_OK,
				shadowOf(notes).getResultIntent());
		saveAndReturn(editor, list, 5);

		Trainer tr = new Trainer("High A", 4, db);
		assertEquals(7, tr.getFretEnd());
		for (int fret = 0; fret <= 7; fret++)
			assertEquals("fret " + fret, fret == 1 ? 2 : fret <= 3 ? 1 : 0, tr.getProfileNote(3, fret).getState());
	}

	@Test
	public void activeTrainerGoneWithItsTuningFallsBackToDefault() {
		insertTrainer("Mine", "Drop D");
		TrainerListActivity list = openList("Mine");
		// Action 0 opens the trainer in the viewer.
		longTap(list, "Mine", 0);
		TrainerEditActivity viewer = openEditor(list, TrainerEditActivity.class, 5);

		// the tuning list reports that the notes of the trainer's tuning were edited, which
		// deleted the trainers using it
		click(viewer, R.id.btnTuning);
		ShadowActivity.IntentForResult tuningList = shadowOf(viewer).getNextStartedActivityForResult();
		// Deletes the trainers on Drop D before the reply, as the tuning list's edit would have.
		db.deleteAllTrainersWithTuning("Drop D", 4);
		Intent tuning = new Intent().putExtra("SELECTED_TUNING_NAME", "Drop D")
				.putExtra("REPLY_MESSAGE", 0).putExtra("ACTIVE_TUNING_DATA_EDITED", true);
		shadowOf(viewer).receiveResult(tuningList.intent, Activity.RESULT_OK, tuning);
		viewer.onBackPressed();
		// The viewer reports the loss with REPLY_MESSAGE 5.
		assertEquals(5, giveResult(viewer, list, 5).getIntExtra("REPLY_MESSAGE", -1));

		Intent toTrainer = back(list);
		// The list falls back to "Default" with REPLY_MESSAGE 2 and reports the active statistics
		// as reset.
		assertEquals(2, toTrainer.getIntExtra("REPLY_MESSAGE", -1));
		assertEquals("Default", toTrainer.getStringExtra("SELECTED_TRAINER_NAME"));
		assertTrue(toTrainer.getBooleanExtra("ACTIVE_STATISTICS_RESET", false));
	}
}
