/*
 * Drives ExplorerActivity under Robolectric and checks what it draws, plays and saves. Each test
 * opens the screen with open() and acts through the option buttons, the fretboard cells, or the
 * list dialogs and child screens those buttons start. It reads the board back through cell(),
 * string() and ballOf(), and reads the stored settings through saved(). Child screens are built
 * from the intent the explorer started, and answer() hands their result back so onActivityResult
 * runs as it would on a device. Posted work runs only when the test drives the main looper, so
 * every step that posts is followed by idle() or secondLater().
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
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExplorerActivityTest {

	private Context context;
	/**
	 * Seeds data before open() and reads back what the screens stored.
	 */
	private Database db;

	@Before
	public void installApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		AppTestSupport.startApp();
		db = Database.getDb(context);
	}

	/** The explorer as StartActivity or AppModeButton starts it (a plain intent). */
	private static ExplorerActivity open() {
		// setup() runs create, start, resume and visible, and idle() then runs what those posted,
		// so the board is drawn before the test reads it.
		ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
		idle();
		return explorer;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static RelativeLayout cell(Activity a, int string, int fret) {
		TableLayout table = a.findViewById(R.id.mainFretboard);
		// Row 0 of the table is the header of fret numbers, so string n sits in row n + 1 and the
		// child index is the fret: string 3, fret 1 is row 4, child 1.
		return (RelativeLayout) ((TableRow) table.getChildAt(string + 1)).getChildAt(fret);
	}

	/** The names shown on one string, frets 0..4, e.g. "G G# A A# ." ("." is an empty cell). */
	private static String string(Activity a, int string) {
		StringBuilder s = new StringBuilder();
		for (int fret = 0; fret <= 4; fret++) {
			// Child 1 of a cell is the name text; child 0 is the ball image that ballOf() reads.
			CharSequence text = ((TextView) cell(a, string, fret).getChildAt(1)).getText();
			// Empty names become "." and cells are joined by single spaces, so five cells always
			// give five tokens.
			s.append(fret > 0 ? " " : "").append(text.length() > 0 ? text : ".");
		}
		return s.toString();
	}

	private static int ballOf(Activity a, int string, int fret) {
		ImageView ball = (ImageView) cell(a, string, fret).getChildAt(0);
		// 0 stands for a cell with no ball; otherwise the value is the resource the drawable was
		// loaded from, which the tests compare with R.drawable constants.
		return ball.getDrawable() == null ? 0 : shadowOf(ball.getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks an option button and picks the entry of its list dialog. */
	private static void choose(Activity a, int buttonId, int which) {
		a.findViewById(buttonId).performClick();
		// Picks entry which of the list dialog the button opened; the tests pass settings
		// constants as that index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	private static void tap(Activity a, int string, int fret) {
		cell(a, string, fret).performClick();
		idle();
	}

	/** Lets the tapped note's second run out: the cell is drawn back and the next tap counts. */
	private static void secondLater() throws InterruptedException {
		// A short real sleep, then 1100 ms of main-looper time, just past the one second that a
		// tapped note holds its cell.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	private int soundOf(String name) {
		// Raw sound names are s_, then the guitar sound setting, then the octave and the note
		// number, as GameActivityTest also builds them: "15" is note 5 (F, counting C as 0) in
		// octave 1.
		return context.getResources().getIdentifier("s_" + new GuitarSettings(db).getGuitarSound() + name, "raw", context.getPackageName());
	}

	private static boolean played(int resId) throws Exception {
		// Sound keeps its SoundPool in the private field sp of its static thisInstance, so both
		// are read by reflection; the shadow SoundPool records each resource played.
		Field f = Sound.class.getDeclaredField("thisInstance");
		f.setAccessible(true);
		Field sp = Sound.class.getDeclaredField("sp");
		sp.setAccessible(true);
		return shadowOf((SoundPool) sp.get(f.get(null))).wasResourcePlayed(resId);
	}

	private ExplorerSettings saved() {
		// Loads the settings fresh from the database with the current string count, so assertions
		// check what was stored and not only what is on screen.
		return new ExplorerSettings(new GuitarSettings(db).getNumberOfStringsTotal(), db);
	}

	private static ShadowActivity.IntentForResult clickFor(Activity a, int buttonId, int requestCode, Class<?> screen) {
		a.findViewById(buttonId).performClick();
		// Takes the next activity started for a result and checks its request code and target
		// class before the test builds it.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	private static void answer(Activity caller, ShadowActivity.IntentForResult started, Activity child) {
		// receiveResult calls the caller's onActivityResult with the child's result code and data;
		// idle() then runs anything that call posted.
		shadowOf(caller).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	@Test
	public void showsTheCurrentTuningsNotesOnTheDemoFrets() {
		ExplorerActivity explorer = open();
		// A fresh install opens with these button labels.
		assertEquals("Explorer", text(explorer, R.id.btnMode));
		assertEquals("Standard", text(explorer, R.id.btnTuning));
		assertEquals("All notes", text(explorer, R.id.btnDisplayNotes));
		assertEquals("No highlight", text(explorer, R.id.btnHighlight));
		assertEquals("Real fretboard", text(explorer, R.id.btnFretboard));
		assertEquals("Show staff and play", text(explorer, R.id.btnAction));
		// a header of fret numbers, then the strings G D A E with frets 0..20
		TableLayout table = explorer.findViewById(R.id.mainFretboard);
		// Five rows are the header plus four strings; the 21 header cells are frets 0 to 20.
		assertEquals(5, table.getChildCount());
		assertEquals(21, ((TableRow) table.getChildAt(0)).getChildCount());
		// Frets 0 to 3 step up a semitone each from the open note, while fret 4 stays empty
		// because the demo fills only frets 0 to 3.
		assertEquals("G G# A A# .", string(explorer, 0));
		assertEquals("D D# E F .", string(explorer, 1));
		assertEquals("A A# B C .", string(explorer, 2));
		assertEquals("E F F# G .", string(explorer, 3));
		// Named cells carry the plain ball and empty cells carry none.
		assertEquals(R.drawable.ball, ballOf(explorer, 3, 0));
		assertEquals(0, ballOf(explorer, 3, 4));
	}

	@Test
	public void tappedNoteIsShownOnTheStaffAndPlayed() throws Exception {
		ExplorerActivity explorer = open();
		// E string, fret 1 is F in octave 1, hence the title "F (1)" and sound 15.
		tap(explorer, 3, 1);
		Dialog staff = ShadowDialog.getLatestDialog();
		assertTrue(staff.isShowing());
		assertEquals("F (1)", ((TextView) staff.findViewById(R.id.staffNoteTitle)).getText().toString());
		assertTrue(played(soundOf("15")));
		// The tapped cell turns yellow while its note holds.
		assertEquals(R.drawable.ball_yellow, ballOf(explorer, 3, 1));
		// a tap on the staff closes it; a second later the note is drawn as before
		staff.findViewById(R.id.dlg_staff_note).performClick();
		assertFalse(staff.isShowing());
		secondLater();
		assertEquals(R.drawable.ball, ballOf(explorer, 3, 1));
		assertEquals("E F F# G .", string(explorer, 3));
	}

	@Test
	public void displayNotesChoiceIsDrawnAndSaved() {
		ExplorerActivity explorer = open();
		// Natural notes keeps G and A and blanks G# and A#; accidental notes does the reverse.
		choose(explorer, R.id.btnDisplayNotes, ExplorerSettings.DN_NATURAL_NOTES);
		assertEquals("G . A . .", string(explorer, 0));
		assertEquals("Natural notes", text(explorer, R.id.btnDisplayNotes));
		choose(explorer, R.id.btnDisplayNotes, ExplorerSettings.DN_ACCIDENTAL_NOTES);
		assertEquals(". G# . A# .", string(explorer, 0));
		// Entry 1 is passed as a bare index; here it blanks all four names, and that same index is
		// what gets saved.
		choose(explorer, R.id.btnDisplayNotes, 1);
		assertEquals(". . . . .", string(explorer, 0));
		assertEquals(1, saved().getDisplayNotes());
	}

	@Test
	public void highlightedNoteAndOctaveAreDrawnAndSaved() {
		ExplorerActivity explorer = open();
		// The highlight button opens a custom AlertDialog in which a radio group switches which
		// panel shows.
		explorer.findViewById(R.id.btnHighlight).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) dlg.findViewById(R.id.rbtnHighlight)).check(R.id.rbtnNote);
		// Note mode shows the note panel and hides the octave panel.
		assertEquals(View.VISIBLE, dlg.findViewById(R.id.hlightNote).getVisibility());
		assertEquals(View.GONE, dlg.findViewById(R.id.hlightOctave).getVisibility());
		// C C# Db D D# Eb E F F# Gb G G# Ab A ...
		((Spinner) dlg.findViewById(R.id.spnNote)).setSelection(12);
		// The positive button applies the choice; the redraw runs on idle().
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The label uses the flat sign ♭, while the board writes Ab.
		assertEquals("A♭", text(explorer, R.id.btnHighlight));
		// G# is written as the chosen A flat, on the highlight ball
		assertEquals("G Ab A A# .", string(explorer, 0));
		// Fret 1 of the G string, the chosen A flat, gets the blue ball; fret 2 (A) keeps the
		// plain one.
		assertEquals(R.drawable.ball_blue, ballOf(explorer, 0, 1));
		assertEquals(R.drawable.ball, ballOf(explorer, 0, 2));

		explorer.findViewById(R.id.btnHighlight).performClick();
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Reopening the dialog shows the last applied note still selected.
		assertEquals("A♭", ((Spinner) dlg.findViewById(R.id.spnNote)).getSelectedItem());
		((RadioGroup) dlg.findViewById(R.id.rbtnHighlight)).check(R.id.rbtnOctave);
		// octaves 0..5 (scientific names by default): 1, natural notes only
		((Spinner) dlg.findViewById(R.id.spnOctave)).setSelection(1);
		((CheckBox) dlg.findViewById(R.id.chkAccidental)).setChecked(false);
		// With accidentals unchecked, the sharp/flat spinner is hidden.
		assertEquals(View.GONE, dlg.findViewById(R.id.spnSharpFlat).getVisibility());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1 (natural notes)", text(explorer, R.id.btnHighlight));
		// E string: E1 F1 F#1 G1
		assertEquals(R.drawable.ball_blue, ballOf(explorer, 3, 0));
		assertEquals(R.drawable.ball, ballOf(explorer, 3, 2));
		assertEquals(R.drawable.ball_blue, ballOf(explorer, 3, 3));
		assertEquals(R.drawable.ball, ballOf(explorer, 0, 0));

		// The saved Highlight holds group, item and category: octave mode, octave 1 and natural
		// notes.
		ExplorerSettings.Highlight hl = saved().getHighlight();
		assertEquals(ExplorerSettings.HN_OCTAVE, hl.getGroup());
		assertEquals(1, hl.getItem());
		assertEquals(ExplorerSettings.HN_NATURAL, hl.getCategory());
	}

	@Test
	public void fretboardViewChoiceRedrawsTheBoardAndIsSaved() {
		ExplorerActivity explorer = open();
		// Diagram draws a grid background on fretted cells, while the open-string cell at fret 0
		// has none; the names stay as before.
		choose(explorer, R.id.btnFretboard, ExplorerSettings.DF_DIAGRAM);
		assertEquals("Diagram", text(explorer, R.id.btnFretboard));
		assertEquals(R.drawable.cell_diagram_fretboard, shadowOf(cell(explorer, 0, 1).getBackground()).getCreatedFromResId());
		assertNull(cell(explorer, 0, 0).getBackground());
		assertEquals("G G# A A# .", string(explorer, 0));
		assertEquals(ExplorerSettings.DF_DIAGRAM, saved().getDisplayFretboard());
	}

	@Test
	public void playNoteActionPlaysWithoutStaff() throws Exception {
		ExplorerActivity explorer = open();
		choose(explorer, R.id.btnAction, ExplorerSettings.A_PLAY_NOTE);
		assertEquals("Play note", text(explorer, R.id.btnAction));
		assertEquals(ExplorerSettings.A_PLAY_NOTE, saved().getAction());
		// The latest dialog must be the same before and after the tap, which shows that play-note
		// mode opened no staff.
		Dialog before = ShadowDialog.getLatestDialog();
		tap(explorer, 0, 0);
		// The open G string is G2, so sound 27 plays.
		assertTrue(played(soundOf("27")));
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void tuningChosenInTheListIsDrawnAndSaved() {
		// A four-string Drop D is stored before the explorer opens so that it appears in the
		// tuning list; its last string drops to D in octave 1.
		Tuning dropD = new Tuning(4);
		dropD.setTuning("Drop D", new int[] {Note.G, Note.D, Note.A, Note.D}, new int[] {2, 2, 1, 1});
		dropD.insert(db);
		ExplorerActivity explorer = open();
		// Request code 0 starts the tuning list and passes the active tuning's name as an extra.
		ShadowActivity.IntentForResult started = clickFor(explorer, R.id.btnTuning, 0, TuningListActivity.class);
		assertEquals("Standard", started.intent.getStringExtra("ACTIVE_TUNING_NAME"));

		TuningListActivity list = Robolectric.buildActivity(TuningListActivity.class, started.intent).setup().get();
		idle();
		ListView lv = list.getListView();
		// Finds the Drop D row by its item text.
		int pos = 0;
		while (!"Drop D".equals(lv.getItemAtPosition(pos)))
			pos++;
		// The click picks the tuning and sets the list's result, and answer() hands that result
		// back.
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
		answer(explorer, started, list);

		assertEquals("Drop D", text(explorer, R.id.btnTuning));
		// The low string now starts on D.
		assertEquals("D D# E F .", string(explorer, 3));
		assertEquals("Drop D", saved().getTuningName());
	}

	@Test
	public void localSettingsResultRedrawsTheNames() {
		ExplorerActivity explorer = open();
		// Request code 15 opens the explorer's own settings screen.
		ShadowActivity.IntentForResult started = clickFor(explorer, R.id.btnLocalSettings, 15, ExplorerSettingsActivity.class);
		ExplorerSettingsActivity settings = Robolectric.buildActivity(ExplorerSettingsActivity.class, started.intent).setup().get();
		idle();
		// German names: B is H
		GuitarSettingsActivityTest.select(settings, R.id.spnNoteNaming, 1);
		answer(explorer, started, settings);
		// After the result, fret 2 of the A string is written H.
		assertEquals("A A# H C .", string(explorer, 2));
	}

	@Test
	public void commonSettingsResultRebuildsTheBoardForFiveStrings() {
		ExplorerActivity explorer = open();
		// Request code 1 opens the common guitar settings.
		ShadowActivity.IntentForResult started = clickFor(explorer, R.id.btnSettings, 1, GuitarSettingsActivity.class);
		GuitarSettingsActivity settings = Robolectric.buildActivity(GuitarSettingsActivity.class, started.intent).setup().get();
		idle();
		GuitarSettingsActivityTest.select(settings, R.id.spnNrStringsTotal, 1);
		// Spinner entry 1 picks five strings, and the positive answer confirms the dialog that
		// this change opens.
		GuitarSettingsActivityTest.answer(AlertDialog.BUTTON_POSITIVE);
		answer(explorer, started, settings);

		// Six rows are the header plus five strings; the new fifth string starts on B.
		assertEquals(6, ((TableLayout) explorer.findViewById(R.id.mainFretboard)).getChildCount());
		assertEquals("B C C# D .", string(explorer, 4));
		// The tuning keeps its name across the change of string count.
		assertEquals("Standard", text(explorer, R.id.btnTuning));
	}

	@Test
	public void modeButtonSwitchesToAnotherMode() {
		ExplorerActivity explorer = open();
		// Picking the trainer starts TrainerActivity, saves the mode and finishes the explorer.
		choose(explorer, R.id.btnMode, AppMode.NOTE_TRAINER);
		assertEquals(TrainerActivity.class.getName(), shadowOf(explorer).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AppMode.NOTE_TRAINER, new AppMode(db).getMode());
		assertTrue(explorer.isFinishing());
	}

	@Test
	public void backKeyAsksBeforeQuitting() {
		ExplorerActivity explorer = open();
		// Back opens the exit question: No leaves the activity running, and Yes finishes it.
		explorer.onBackPressed();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.exitProgram), shadowOf(dlg).getMessage().toString());
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(explorer.isFinishing());
		explorer.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(explorer.isFinishing());
	}

	@Test
	public void bannerShowsOnlyWhenItsServerAnswers() throws Exception {
		// Without the start flag, no banner dialog appears even after half a second of real time.
		open();
		Thread.sleep(500);
		idle();
		assertNull(ShadowDialog.getLatestDialog());

		AppMode am = new AppMode(db);
		// Setting and saving the start flag makes the next open() ask for the banner.
		am.setStart(true);
		am.saveStart(db);
		// The banner server is stopped in finally, even when an assertion fails.
		BannerServer server = BannerServer.start();
		try {
			open();
			// Polls for up to 15 s, idling the looper every 20 ms, because the banner shows only
			// after the server answers.
			long end = System.currentTimeMillis() + 15000;
			while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
				idle();
			}
			Dialog banner = ShadowDialog.getLatestDialog();
			assertNotNull(banner);
			assertNotNull(banner.findViewById(R.id.webBanner));
			assertTrue(banner.isShowing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aSecondTapWaitsForTheFirstNoteUnlessPlayingSolo() throws Exception {
		ExplorerActivity explorer = open();
		choose(explorer, R.id.btnAction, ExplorerSettings.A_PLAY_NOTE);
		// A second tap within one second of the first is ignored, so A2 (sound 29) does not play.
		tap(explorer, 0, 0);
		tap(explorer, 0, 2);
		assertFalse(played(soundOf("29")));
		secondLater();
		// Once that second has run out, the same tap plays it.
		tap(explorer, 0, 2);
		assertTrue(played(soundOf("29")));

		// Solo mode plays D#2 (sound 23) at once after the open D.
		choose(explorer, R.id.btnAction, ExplorerSettings.A_PLAY_SOLO);
		tap(explorer, 1, 0);
		tap(explorer, 1, 1);
		assertTrue(played(soundOf("23")));
		// the demo's frets above 3 take no tap
		secondLater();
		// F#2 (sound 26) at fret 4 of the D string plays nothing.
		tap(explorer, 1, 4);
		assertFalse(played(soundOf("26")));
	}

	@Test
	public void rootDistanceNumbersTheHigherOctavesOfTheNote() {
		ExplorerActivity explorer = open();
		explorer.findViewById(R.id.btnHighlight).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) dlg.findViewById(R.id.rbtnHighlight)).check(R.id.rbtnNote);
		((Spinner) dlg.findViewById(R.id.spnNote)).setSelection(13);
		((CheckBox) dlg.findViewById(R.id.chkRootDistance)).setChecked(true);
		// Spinner entry 13 is A, and the root-distance box numbers the higher octaves of it.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A1 on the A string is the root; A2 on the G string is one octave above
		assertEquals("A A# B C .", string(explorer, 2));
		// A2, at fret 2 of the G string, is one octave up and shows "1".
		assertEquals("G G# 1 A# .", string(explorer, 0));
		// The root-distance flag is stored in the field that getCategoryAccidental reads.
		assertEquals(1, saved().getHighlight().getCategoryAccidental());

		// left-handed, the board is mirrored (fret f in column frets - f) and the root stays A1
		GuitarSettings gs = new GuitarSettings(db);
		// Left-handed is saved to the database, so the explorer opened next reads it.
		gs.setLeftHanded(true);
		db.saveLeftHanded(gs);
		ExplorerActivity mirrored = open();
		int frets = gs.getNumberOfFretsTotal();
		// Fret 2 of the G string lands two columns before the end, and the open A string takes the
		// last column.
		assertEquals("1", ((TextView) cell(mirrored, 0, frets - 2).getChildAt(1)).getText().toString());
		assertEquals("A", ((TextView) cell(mirrored, 2, frets).getChildAt(1)).getText().toString());
	}

	@Test
	public void highlightDialogKeepsOneOctaveFilterCheckedAndCancelKeepsTheHighlight() {
		ExplorerActivity explorer = open();
		explorer.findViewById(R.id.btnHighlight).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) dlg.findViewById(R.id.rbtnHighlight)).check(R.id.rbtnOctave);
		// Once both are unchecked in turn, natural ends checked and accidental unchecked, so one
		// filter always stays on.
		CheckBox natural = dlg.findViewById(R.id.chkNatural);
		CheckBox accidental = dlg.findViewById(R.id.chkAccidental);
		natural.setChecked(false);
		accidental.setChecked(false);
		assertTrue(natural.isChecked());
		assertFalse(accidental.isChecked());
		// Cancel discards the dialog's changes: the label and the saved group stay at no
		// highlight.
		dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("No highlight", text(explorer, R.id.btnHighlight));
		assertEquals(ExplorerSettings.HN_NOTHING, saved().getHighlight().getGroup());
	}
}
