/*
 * Drives the practicum list and editor screens under Robolectric against the app's own database,
 * using the shared screen helpers of TrainerProfilesTest. Each test opens PracticumListActivity
 * with the extra PracticumActivity would send and walks into PracticumEditActivity by menu or long
 * tap. It works the editor's spinners, dialogs and child screens, and hands child results back by
 * hand. It then checks the reply intents and the Practicum reloaded by name from the database.
 * Child screens must be opened, saved and returned in this order, because the parent only sees a
 * result once the test delivers it.
 */
package com.lantatia.android.guitarnotetrainer;

import static com.lantatia.android.guitarnotetrainer.TrainerProfilesTest.click;
import static com.lantatia.android.guitarnotetrainer.TrainerProfilesTest.clickButton;
import static com.lantatia.android.guitarnotetrainer.TrainerProfilesTest.latestDialog;
import static com.lantatia.android.guitarnotetrainer.TrainerProfilesTest.longTap;
import static com.lantatia.android.guitarnotetrainer.TrainerProfilesTest.message;
import static com.lantatia.android.guitarnotetrainer.TrainerProfilesTest.openEditor;
import static com.lantatia.android.guitarnotetrainer.TrainerProfilesTest.saveAndReturn;
import static com.lantatia.android.guitarnotetrainer.TrainerProfilesTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The practicum list as PracticumActivity opens it, and the practicum editor.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticumProfilesTest {

	private Database db;

	@Before
	public void installApp() throws Exception {
		// Set before any activity is built, because every editor spinner in these tests is changed
		// through select(). It is cleared again after each test, so other test classes run with
		// Robolectric's default spinner handling.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		AppTestSupport.startApp();
		// The database the tests seed with insertPracticum and read back from after the screens
		// have saved.
		db = Database.getDb(RuntimeEnvironment.getApplication());
	}

	@After
	public void restoreSpinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** The list as PracticumActivity starts it (request code 11). */
	private static PracticumListActivity openList(String activeName) {
		// The extra names the practicum the list marks as active. A tap, back or delete then
		// reports relative to this practicum.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticumListActivity.class);
		intent.putExtra("ACTIVE_PRACTICUM_NAME", activeName);
		// setup() runs the activity through creation and resume, so the list is filled when it is
		// returned.
		return Robolectric.buildActivity(PracticumListActivity.class, intent).setup().get();
	}

	private static void setName(Activity editor, String name) {
		((EditText) editor.findViewById(R.id.editPracticumName)).setText(name);
	}

	/**
	 * Seeds a 4-string practicum with frets 0 to 3 and note detection off, which puts it in
	 * auto-answer mode. It then reloads it by name, so the caller holds what was stored, including
	 * the id used for statistics.
	 */
	private Practicum insertPracticum(String name) {
		// frets 0..3, as the demo saves them; answered by itself
		Practicum pr = new Practicum(4);
		pr.setName(name);
		pr.setDetectPlayingNote(false);
		pr.setFrets(0, 3);
		for (int string = 0; string < 4; string++) {
			// Every fret from 4 up to NR_OF_FRETS_TOTAL (exclusive) is set to state 0, leaving
			// only frets 0 to 3 in play.
			for (int fret = 4; fret < Profile.NR_OF_FRETS_TOTAL; fret++)
				pr.getProfileNote(string, fret).setState(0);
		}
		pr.insert(db);
		return new Practicum(name, 4, db);
	}

	@Test
	public void createsPracticumWithItsRangeQuestionsWaitingTimeAndRepeats() throws Exception {
		PracticumListActivity list = openList("Default");
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(list).clickMenuItem(R.id.practicumCreateNew));
		PracticumEditActivity editor = openEditor(list, PracticumEditActivity.class, 12);
		// A new practicum is opened with an empty selected name rather than the active-name extra
		// used for editing.
		assertEquals("", editor.getIntent().getStringExtra("SELECTED_PRACTICUM_NAME"));

		setName(editor, "Slow");
		// Spinner position 2 gives fret end 2 and position 1 gives string end 1, as the reloaded
		// practicum shows below.
		select(editor, R.id.practicumFretEnd, 2);
		select(editor, R.id.practicumStringEnd, 1);

		click(editor, R.id.btnTuning);
		ShadowActivity.IntentForResult tuningList = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(TuningListActivity.class.getName(), tuningList.intent.getComponent().getClassName());
		// The tuning list is only checked as started with the current tuning; it is never
		// completed.
		assertEquals("Standard", tuningList.intent.getStringExtra("ACTIVE_TUNING_NAME"));

		// questions 3..5: the staff notes and the note heard
		click(editor, R.id.btnQuestions);
		// Each click toggles one type in the multi-choice dialog. The saved result has exactly
		// types 3 to 5, so going in, types 0 to 4 were on and 5 was off.
		for (int type : new int[] {0, 1, 2, 5})
			shadowOf(latestDialog()).clickOnItem(type);
		clickButton(AlertDialog.BUTTON_POSITIVE);

		// the open strings' notes are left out
		click(editor, R.id.btnNotes);
		// Request code 7 is what the editor uses for the note picker.
		ProfileNoteActivity notes = openEditor(editor, ProfileNoteActivity.class, 7);
		assertEquals("Practicum notes", ((TextView) notes.findViewById(R.id.profileNotesTitle)).getText().toString());
		click(notes, R.id.btnNote7);	// G, string 0 fret 0
		click(notes, R.id.btnNote2);	// D, string 1 fret 0
		click(notes, R.id.btnSave);
		// Robolectric does not pass results between separately built activities, so the picker's
		// result intent is delivered to the editor here.
		shadowOf(editor).receiveResult(new Intent(editor, ProfileNoteActivity.class), Activity.RESULT_OK,
				shadowOf(notes).getResultIntent());

		// answering by itself shows its options only without note detection
		View autoAnswer = editor.findViewById(R.id.isAutoansweringPracticum);
		// A new practicum starts with note detection on, which hides the auto-answer block until
		// the box is cleared.
		assertEquals(View.GONE, autoAnswer.getVisibility());
		((CheckBox) editor.findViewById(R.id.chkDetectPlayingNote)).setChecked(false);
		assertEquals(View.VISIBLE, autoAnswer.getVisibility());
		// The stored values are the spinner position plus one: position 9 is saved as 10 seconds
		// and position 2 as 3 repeats.
		select(editor, R.id.practicumWaitingTimeBefore, 9);
		select(editor, R.id.practicumNrOfRepeating, 2);
		((CheckBox) editor.findViewById(R.id.chkPlayAtBeginning)).setChecked(false);

		Intent result = saveAndReturn(editor, list, 12);
		// 3 is the reply the editor gives for a newly created practicum.
		assertEquals(3, result.getIntExtra("REPLY_MESSAGE", -1));
		// Two rows: Default and the new one.
		assertEquals(2, list.getListView().getCount());

		Practicum pr = new Practicum("Slow", 4, db);
		assertEquals("Slow", pr.getName());
		assertEquals(2, pr.getFretEnd());
		assertEquals(0, pr.getStringBegin());
		assertEquals(1, pr.getStringEnd());
		for (int type = 0; type < Practicum.NR_OF_TOQ; type++)
			assertEquals(type >= 3 && type <= 5, pr.getTypeOfQuestions(type));
		assertFalse(pr.getDetectPlayingNote());
		assertFalse(pr.getPlayAtBeginning());
		assertEquals(10, pr.getWaitingTimeBeforeAutoAnswer());
		assertEquals(3, pr.getNumberOfRepeatingAnswers());
		for (int string = 0; string < 4; string++) {
			for (int fret = 0; fret <= 3; fret++) {
				// Only strings 0 and 1 with frets 0 to 2 are in range. For example, string 0 fret
				// 0 is 1 (the open note clicked away), string 1 fret 2 is 2 (selected), and string
				// 2 or fret 3 is 0.
				int state = (string > 1 || fret > 2) ? 0 : (fret == 0 ? 1 : 2);
				assertEquals("string " + string + " fret " + fret, state, pr.getProfileNote(string, fret).getState());
			}
		}
	}

	@Test
	public void renamesEditsSelectsAndDeletesPracticums() throws Exception {
		Practicum mine = insertPracticum("Mine");
		// One answered question for string 1, fret 1 under type 2, so the edit below can be shown
		// to keep statistics.
		db.updateStatistics(2, mine.get_id(), 1, 1, 1, 2f);
		PracticumListActivity list = openList("Mine");
		// Long-tap option 1 opens the editor; option 2 asks to delete.
		longTap(list, "Mine", 1);
		PracticumEditActivity editor = openEditor(list, PracticumEditActivity.class, 12);
		assertEquals("Mine", editor.getIntent().getStringExtra("ACTIVE_PRACTICUM_NAME"));
		setName(editor, "Yours");
		// A rename alone is answered with reply 1.
		assertEquals(1, saveAndReturn(editor, list, 12).getIntExtra("REPLY_MESSAGE", -1));

		// a longer waiting time changes the practicum but keeps its statistics
		longTap(list, "Yours", 1);
		editor = openEditor(list, PracticumEditActivity.class, 12);
		// Mine was stored with note detection off, so the auto-answer block is shown on opening.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.isAutoansweringPracticum).getVisibility());
		select(editor, R.id.practicumWaitingTimeBefore, 5);
		// Position 5 saves a waiting time of 6. A changed setting is answered with reply 2, unlike
		// the rename.
		assertEquals(2, saveAndReturn(editor, list, 12).getIntExtra("REPLY_MESSAGE", -1));
		Practicum yours = new Practicum("Yours", 4, db);
		assertEquals(mine.get_id(), yours.get_id());
		assertEquals(6, yours.getWaitingTimeBeforeAutoAnswer());
		assertEquals(1, yours.getProfileNote(1, 1).getTotalQuestions());

		// Back returns the list's result to PracticumActivity. It carries reply 2, the edited
		// practicum's new name and the statistics-reset flag.
		Intent toPracticum = TrainerProfilesTest.back(list);
		assertEquals(2, toPracticum.getIntExtra("REPLY_MESSAGE", -1));
		assertEquals("Yours", toPracticum.getStringExtra("SELECTED_PRACTICUM_NAME"));
		assertTrue(toPracticum.getBooleanExtra("ACTIVE_STATISTICS_RESET", false));

		// a tap selects
		list = openList("Yours");
		ListView lv = list.getListView();
		// The active practicum is checked at its position, with Default at 0 and Yours at 1.
		assertEquals(1, lv.getCheckedItemPosition());
		// A plain tap at position 0 chooses Default and sets the list's result at once.
		lv.performItemClick(null, 0, 0);
		toPracticum = shadowOf(list).getResultIntent();
		assertEquals(2, toPracticum.getIntExtra("REPLY_MESSAGE", -1));
		assertEquals("Default", toPracticum.getStringExtra("SELECTED_PRACTICUM_NAME"));

		list = openList("Default");
		longTap(list, "Yours", 2);
		assertEquals("Delete this practicum?", message(latestDialog()));
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[Default]", db.getAllNamesOfPracticums(4).toString());
		// After a delete that leaves the active practicum in place, back replies 0.
		assertEquals(0, TrainerProfilesTest.back(list).getIntExtra("REPLY_MESSAGE", -1));
	}

	@Test
	public void keepsDefaultAndRefusesTakenNamesAndFretsPastTheDemo() {
		insertPracticum("Mine");
		PracticumListActivity list = openList("Default");
		assertEquals(1, longTap(list, "Default", 0));
		PracticumEditActivity viewer = openEditor(list, PracticumEditActivity.class, 12);
		// Default opens read-only: its fields are disabled and there is no save button.
		assertFalse(viewer.findViewById(R.id.editPracticumName).isEnabled());
		assertFalse(viewer.findViewById(R.id.practicumNrOfRepeating).isEnabled());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.btnSave).getVisibility());

		longTap(list, "Mine", 1);
		PracticumEditActivity editor = openEditor(list, PracticumEditActivity.class, 12);
		// A name taken by another practicum is refused with a dialog, and nothing is saved.
		setName(editor, "Default");
		click(editor, R.id.btnSave);
		assertEquals("A Practicum with this name exists already. Please choose another name for the Practicum.",
				message(latestDialog()));

		setName(editor, "Mine");
		// Fret begin at position 4 leaves the demo's frets 0 to 3. Saving first asks for
		// confirmation, which is accepted, and then the demo refusal follows.
		select(editor, R.id.practicumFretBegin, 4);
		click(editor, R.id.btnSave);
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(message(latestDialog()).startsWith("This Practicum is out of the demo's range."));
		assertFalse(editor.isFinishing());
		// The refused save leaves the stored practicum unchanged, and the editor stays open.
		assertEquals(0, new Practicum("Mine", 4, db).getFretBegin());
		assertEquals(2, db.getAllNamesOfPracticums(4).size());
	}
}
