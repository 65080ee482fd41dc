/*
 * Robolectric tests of the tuning list and its editor, checking both the database and the tuning
 * named in each mode's settings. The list is opened with an ACTIVE_TUNING_NAME extra, as each
 * caller passes it. Creating, viewing, editing and deleting are driven through the options menu
 * and the long-click options dialog. openEditor peeks at the editor request without taking it, and
 * closeEditor later takes that request and pairs it with the editor's reply. The result intents
 * carry REPLY_MESSAGE values, and the tests check which value follows each action without
 * interpreting them.
 */
package com.lantatia.android.guitarnotetrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TuningListTest {

	private Database db;

	@Before
	public void installApp() throws Exception {
		AppTestSupport.startApp();
		db = Database.getDb(RuntimeEnvironment.getApplication());
	}

	@Test
	public void createdTuningIsListedAndSelectedFromExplorer() {
		// as ExplorerActivity opens it
		TuningListActivity list = openList(new ExplorerSettings(4, db).getTuningName());
		assertEquals(Arrays.asList("Standard"), db.getAllNamesOfTunings(4));
		// Checked position 0 marks the active tuning, the only one in the list.
		assertEquals(0, list.getListView().getCheckedItemPosition());

		shadowOf(list).clickMenuItem(R.id.tuningCreateNew);
		Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
		// A new tuning is requested with empty strings for both names.
		assertEquals("", request.getStringExtra("SELECTED_TUNING_NAME"));
		assertEquals("", request.getStringExtra("ACTIVE_TUNING_NAME"));
		TuningEditActivity editor = openEditor(list);
		((EditText) editor.findViewById(R.id.editTuningName)).setText("Drop D");
		// Note constants double as spinner positions. The editor's string 4 is stored as string
		// index 3, as the asserts below show.
		spinner(editor, R.id.noteString4).setSelection(Note.D);
		spinner(editor, R.id.octaveString4).setSelection(1);
		editor.findViewById(R.id.btnSave).performClick();
		Intent reply = closeEditor(list, editor);
		// Creating a tuning replies with 3.
		assertEquals(3, reply.getIntExtra("REPLY_MESSAGE", -1));

		Tuning t = new Tuning("Drop D", 4, db);
		assertEquals("Drop D", t.getName());
		assertEquals(Note.D, t.getNoteByString(3));
		assertEquals(1, t.getOctaveByString(3));
		assertEquals(Note.G, t.getNoteByString(0));
		// Unchanged strings keep their values, so string 0 stays G in octave 2.
		assertEquals(2, t.getOctaveByString(0));

		clickItem(list, "Drop D");
		Intent result = shadowOf(list).getResultIntent();
		assertEquals("Drop D", result.getStringExtra("SELECTED_TUNING_NAME"));
		assertEquals(2, result.getIntExtra("REPLY_MESSAGE", -1));
		// The default is true, so a missing extra would also fail this check.
		assertFalse(result.getBooleanExtra("ACTIVE_TUNING_DATA_EDITED", true));
	}

	@Test
	public void renameReachesEveryModeThatUsesTheTuning() {
		useDropDEverywhere();
		TuningListActivity list = openList("Drop D");
		// Option 1 opens the editor in edit mode, which is marked with EDITABLE_TUNING.
		chooseOption(list, "Drop D", 1);
		Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
		assertEquals("Drop D", request.getStringExtra("ACTIVE_TUNING_NAME"));
		assertTrue(request.getBooleanExtra("EDITABLE_TUNING", false));
		TuningEditActivity editor = openEditor(list);
		((EditText) editor.findViewById(R.id.editTuningName)).setText("Low D");
		editor.findViewById(R.id.btnSave).performClick();
		// Renaming replies with 1, and the new name lists after Standard.
		assertEquals(1, closeEditor(list, editor).getIntExtra("REPLY_MESSAGE", -1));
		assertEquals(Arrays.asList("Standard", "Low D"), db.getAllNamesOfTunings(4));

		Intent result = back(list);
		assertEquals("Low D", result.getStringExtra("SELECTED_TUNING_NAME"));
		assertEquals(1, result.getIntExtra("REPLY_MESSAGE", -1));
		assertFalse(result.getBooleanExtra("ACTIVE_TUNING_DATA_EDITED", true));
		assertEquals("Low D", new ExplorerSettings(4, db).getTuningName());
		assertEquals("Low D", new GameSettings(4, db).getTuningName());
		assertEquals("Low D", new TunerSettings(4, db).getTuningName());
		// The rename reaches the explorer, game and tuner settings and the trainer "Drop" alike.
		assertEquals("Low D", new Trainer("Drop", 4, db).getTuningName());
	}

	@Test
	public void changedNotesDeleteTheTrainersOfTheTuning() {
		useDropDEverywhere();
		// as TrainerEditActivity opens it, with its trainer's tuning
		TuningListActivity list = openList(new Trainer("Drop", 4, db).getTuningName());
		chooseOption(list, "Drop D", 1);
		TuningEditActivity editor = openEditor(list);
		// The editor's string 1 is stored as string index 0, as the assert after the save shows.
		spinner(editor, R.id.noteString1).setSelection(Note.A);
		editor.findViewById(R.id.btnSave).performClick();
		// Changing the notes of a tuning in use asks for confirmation with the tuningModifying
		// message.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.tuningModifying), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(2, closeEditor(list, editor).getIntExtra("REPLY_MESSAGE", -1));

		Intent result = back(list);
		assertEquals("Drop D", result.getStringExtra("SELECTED_TUNING_NAME"));
		assertEquals(2, result.getIntExtra("REPLY_MESSAGE", -1));
		// Because the active tuning's notes changed, the result flags the data as edited.
		assertTrue(result.getBooleanExtra("ACTIVE_TUNING_DATA_EDITED", false));
		assertEquals(Note.A, new Tuning("Drop D", 4, db).getNoteByString(0));
		// Trainers of the changed tuning are deleted, while the settings keep its name.
		assertFalse(db.isTrainerNameExistent("Drop", -1, 4));
		assertEquals("Drop D", new ExplorerSettings(4, db).getTuningName());
	}

	@Test
	public void deletedTuningTakesItsTrainersAndGameAndLeavesTheDefault() {
		useDropDEverywhere();
		// A saved game on Drop D gives the delete something more to remove.
		Game g = new Game(4);
		g.setTuningName("Drop D");
		g.insert(db);
		// as GameActivity opens it
		TuningListActivity list = openList(new GameSettings(4, db).getTuningName());
		// Option 2 is delete, which asks for confirmation with the tuningDeleting message.
		chooseOption(list, "Drop D", 2);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.tuningDeleting), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the list refresh before its count is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, list.getListView().getCount());
		assertEquals(Arrays.asList("Standard"), db.getAllNamesOfTunings(4));
		assertFalse(db.isTrainerNameExistent("Drop", -1, 4));
		assertFalse(db.isExistentGame("Drop D", 4));
		// Every mode that used the deleted tuning falls back to Standard.
		assertEquals("Standard", new ExplorerSettings(4, db).getTuningName());
		assertEquals("Standard", new GameSettings(4, db).getTuningName());
		assertEquals("Standard", new TunerSettings(4, db).getTuningName());

		Intent result = back(list);
		assertEquals("Standard", result.getStringExtra("SELECTED_TUNING_NAME"));
		assertEquals(2, result.getIntExtra("REPLY_MESSAGE", -1));
		assertTrue(result.getBooleanExtra("ACTIVE_TUNING_DATA_EDITED", false));
	}

	@Test
	public void emptyAndDuplicateNamesAreRefused() {
		TuningListActivity list = openList("Standard");
		shadowOf(list).clickMenuItem(R.id.tuningCreateNew);
		TuningEditActivity editor = openEditor(list);
		EditText name = (EditText) editor.findViewById(R.id.editTuningName);
		// Whitespace only gives tuningIncorrect, and an existing name gives tuningExists. Each
		// dialog is dismissed before the next try.
		String[] typed = {"  ", "Standard"};
		int[] message = {R.string.tuningIncorrect, R.string.tuningExists};
		for (int i = 0; i < 2; i++) {
			name.setText(typed[i]);
			editor.findViewById(R.id.btnSave).performClick();
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(editor.getString(message[i]), shadowOf(dlg).getMessage().toString());
			dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(editor.isFinishing());
		// After both refusals the editor is still open, has set no result, and nothing was saved.
		assertNull(shadowOf(editor).getResultIntent());
		assertEquals(1, db.getAllNamesOfTunings(4).size());
	}

	@Test
	public void defaultTuningIsOnlyViewed() {
		TuningListActivity list = openList("Standard");
		longClickItem(list, "Standard");
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// The default tuning offers one option, view, where other tunings offer view, edit and
		// delete.
		assertEquals(1, options.getListView().getCount());
		shadowOf(options).clickOnItem(0);
		TuningEditActivity editor = openEditor(list);
		assertFalse(editor.findViewById(R.id.editTuningName).isEnabled());
		assertFalse(spinner(editor, R.id.octaveString4).isEnabled());
		// In view mode the name and spinners are disabled, save is hidden and the unused fifth
		// string row is gone.
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.btnSave).getVisibility());
		assertEquals(View.GONE, editor.findViewById(R.id.tuningString5).getVisibility());
		editor.findViewById(R.id.btnClose).performClick();
		// Closing the viewer replies with 4, and picking the already active tuning below replies
		// with 0.
		assertEquals(4, shadowOf(editor).getResultIntent().getIntExtra("REPLY_MESSAGE", -1));

		clickItem(list, "Standard");
		assertEquals(0, shadowOf(list).getResultIntent().getIntExtra("REPLY_MESSAGE", -1));
	}

	/** A tuning "Drop D" that the explorer, game, tuner and trainer "Drop" use. */
	private void useDropDEverywhere() {
		// These are the same Drop D notes that the tuner test uses.
		Tuning t = new Tuning(4);
		t.setTuning("Drop D", new int[] {Note.G, Note.D, Note.A, Note.D}, new int[] {2, 2, 1, 1});
		t.insert(db);
		ExplorerSettings es = new ExplorerSettings(4, db);
		es.setTuningName("Drop D");
		// Each settings object stores the name in the database only when saveActiveTuningName
		// runs.
		es.saveActiveTuningName(db);
		GameSettings gms = new GameSettings(4, db);
		gms.setTuningName("Drop D");
		gms.saveActiveTuningName(db);
		TunerSettings ts = new TunerSettings(4, db);
		ts.setTuningName("Drop D");
		ts.saveActiveTuningName(db);
		Trainer tr = new Trainer(4);
		tr.setName("Drop");
		tr.setTuningName("Drop D");
		tr.insert(db);
	}

	private TuningListActivity openList(String activeTuningName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TuningListActivity.class);
		intent.putExtra("ACTIVE_TUNING_NAME", activeTuningName);
		return Robolectric.buildActivity(TuningListActivity.class, intent).setup().get();
	}

	private static View item(TuningListActivity list, String name) {
		ListView lv = list.getListView();
		// Idling lets the adapter lay out its rows. Only rows that exist as children are searched,
		// which is enough for these short lists.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (lv.getItemAtPosition(i).equals(name))
				return lv.getChildAt(i);
		}
		// Throwing AssertionError fails the test and names the missing tuning.
		throw new AssertionError(name + " not listed");
	}

	private static void clickItem(TuningListActivity list, String name) {
		View v = item(list, name);
		ListView lv = list.getListView();
		// The position comes from the list itself, so clicking does not depend on where the tuning
		// sorts.
		int pos = lv.getPositionForView(v);
		lv.performItemClick(v, pos, pos);
	}

	private static void longClickItem(TuningListActivity list, String name) {
		item(list, name).performLongClick();
	}

	/** Long click, then option 0 view, 1 edit or 2 delete. */
	private static void chooseOption(TuningListActivity list, String name, int option) {
		longClickItem(list, name);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	private static TuningEditActivity openEditor(TuningListActivity list) {
		// peek leaves the request queued so that closeEditor can take it with
		// getNextStartedActivityForResult.
		Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(TuningEditActivity.class, request).setup().get();
	}

	/** Closes the editor's demo notice and hands its result to the list. */
	private static Intent closeEditor(TuningListActivity list, TuningEditActivity editor) {
		shadowOf(Looper.getMainLooper()).idle();
		// Saving shows a notice dialog, and the editor finishes only after its positive button is
		// pressed.
		AlertDialog demo = (AlertDialog) ShadowDialog.getLatestDialog();
		demo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
		Intent reply = shadowOf(editor).getResultIntent();
		Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
		// The editor's reply goes back to the list as the result of the queued request.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, reply);
		return reply;
	}

	private static Intent back(TuningListActivity list) {
		// Back finishes the list, which sets the result intent that is returned for checking.
		list.onBackPressed();
		assertTrue(list.isFinishing());
		return shadowOf(list).getResultIntent();
	}
}
