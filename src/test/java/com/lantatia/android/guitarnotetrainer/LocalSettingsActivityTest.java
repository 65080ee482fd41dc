/*
 * Opens each mode's local settings screen (explorer, trainer, practicum, game and tuner) with a
 * bare intent, as the mode screens send it. It changes spinners through
 * GuitarSettingsActivityTest.select and reads the saved values back through the matching settings
 * class. The int RELOAD extra of the result tells the mode whether to redraw:
 * LocalSettingsActivity.RELOAD after a change that affects the display, and NO_RELOAD when nothing
 * changed or only the start level or volume did. Settings are stored per number of strings, so
 * each reader is built with the current string total.
 */
package com.lantatia.android.guitarnotetrainer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingsActivityTest {

	private Context context;
	private Database db;

	@Before
	public void installApp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		AppTestSupport.startApp();
		db = Database.getDb(context);
	}

	/** Opens a settings screen with the intent its mode screen sends (no extras). */
	private <T extends Activity> T open(Class<T> screen) {
		// The mode screens send no extras, so the screen must find everything it needs in the
		// database.
		T activity = Robolectric.buildActivity(screen, new Intent(context, screen)).setup().get();
		// the spinners report their first selection
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private int reload(Activity activity) {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The default -1 tells a missing extra apart from both RELOAD and NO_RELOAD.
		return shadowOf(activity).getResultIntent().getExtras().getInt("RELOAD", -1);
	}

	private int strings() {
		// The local settings are kept per string count, so readers are built with the total
		// currently saved.
		return new GuitarSettings(db).getNumberOfStringsTotal();
	}

	@Test
	public void explorerSettingsSaveNamingAndNotesColour() {
		ExplorerSettingsActivity esa = open(ExplorerSettingsActivity.class);
		GuitarSettingsActivityTest.select(esa, R.id.spnNoteNaming, 2);
		// The spinner position equals the stored constant, which shows that positions map one to
		// one onto saved values.
		GuitarSettingsActivityTest.select(esa, R.id.spnNotesColor, ExplorerSettings.DN_NOTES_COLOR_3);

		ExplorerSettings es = new ExplorerSettings(strings(), db);
		assertEquals(2, es.getNoteNaming());
		assertEquals(ExplorerSettings.DN_NOTES_COLOR_3, es.getDisplayNotesColor());
		assertEquals(LocalSettingsActivity.RELOAD, reload(esa));
	}

	@Test
	public void trainerSettingsSaveClefAndNoteButtonArrangement() {
		TrainerSettingsActivity tsa = open(TrainerSettingsActivity.class);
		GuitarSettingsActivityTest.select(tsa, R.id.spnClef, 0);
		GuitarSettingsActivityTest.select(tsa, R.id.spnNoteBtnArrange, 2);

		TrainerSettings trs = new TrainerSettings(strings(), db);
		assertEquals(0, trs.getClef());
		assertEquals(2, trs.getNoteBtnArrange());
		assertEquals(LocalSettingsActivity.RELOAD, reload(tsa));
	}

	@Test
	public void practicumSettingsSaveAccidentalsAndFontSize() {
		PracticumSettingsActivity psa = open(PracticumSettingsActivity.class);
		// Note.SHARP_AND_FLAT serves both as the spinner position and as the stored accidental
		// value.
		GuitarSettingsActivityTest.select(psa, R.id.spnAccidentalSymbol, Note.SHARP_AND_FLAT);
		GuitarSettingsActivityTest.select(psa, R.id.spnFontSize, 3);

		PracticumSettings prs = new PracticumSettings(strings(), db);
		assertEquals(Note.SHARP_AND_FLAT, prs.getAccidentalSymbol());
		assertEquals(3, prs.getFontSizeOnFretboard());
		assertEquals(LocalSettingsActivity.RELOAD, reload(psa));
	}

	@Test
	public void gameSettingsSaveNoteButtonColourStartLevelAndVolume() {
		GameSettingsActivity gsa = open(GameSettingsActivity.class);
		// the start level and the volume alone redraw nothing
		GuitarSettingsActivityTest.select(gsa, R.id.spnStartLevel, 2);
		((SeekBar) gsa.findViewById(R.id.skbSoundVolume)).setProgress(40);
		// The result is checked before the note button colour changes, while only non-redrawing
		// values differ.
		assertEquals(LocalSettingsActivity.NO_RELOAD, reload(gsa));
		GuitarSettingsActivityTest.select(gsa, R.id.spnNoteBtnColor, 1);

		GameSettings gms = new GameSettings(strings(), db);
		assertEquals(2, gms.getStartLevel());
		// Progress 40 reads back as 0.4f, so the volume is stored as the seek bar value over 100.
		assertEquals(0.4f, gms.getSfxVolume(), 0.001f);
		assertEquals(1, gms.getNoteBtnColor());
		assertEquals(LocalSettingsActivity.RELOAD, reload(gsa));
		// the demo offers the levels of its active frets only
		assertEquals(AppVersion.ACTIVE_NR_OF_FRETS_DEMO_VERSION + 1,
				((Spinner) gsa.findViewById(R.id.spnStartLevel)).getCount());
	}

	@Test
	public void tunerSettingsSaveNamingInTheirOwnColumns() {
		TunerSettingsActivity tsa = open(TunerSettingsActivity.class);
		GuitarSettingsActivityTest.select(tsa, R.id.spnNoteNaming, 1);
		GuitarSettingsActivityTest.select(tsa, R.id.spnOctaveNaming, 0);

		TunerSettings ts = new TunerSettings(strings(), db);
		assertEquals(1, ts.getNoteNaming());
		assertEquals(0, ts.getOctaveNaming());
		assertEquals(LocalSettingsActivity.RELOAD, reload(tsa));
	}

	@Test
	public void unchangedScreenAnswersNoReload() {
		// Opening and leaving a screen without touching it keeps NO_RELOAD.
		assertEquals(LocalSettingsActivity.NO_RELOAD, reload(open(ExplorerSettingsActivity.class)));
		assertEquals(LocalSettingsActivity.NO_RELOAD, reload(open(PracticumSettingsActivity.class)));
	}

	@Test
	public void settingsFollowTheCurrentStringsAndHideArrangementOnLargeView() {
		GuitarSettings gs = new GuitarSettings(db);
		// With 6 strings and the large fretboard saved, the screen must both read and write the
		// 6-string settings.
		gs.setNumberOfStringsTotal(6);
		gs.saveNumberOfStringsTotal(db);
		gs.setLargeFretboardView(true);
		gs.saveLargeFretboardView(db);

		TrainerSettingsActivity tsa = open(TrainerSettingsActivity.class);
		// The note button arrangement row is hidden while the large fretboard view is on.
		assertEquals(View.GONE, tsa.findViewById(R.id.noteBtnArrange).getVisibility());
		GuitarSettingsActivityTest.select(tsa, R.id.spnNoteBtnColor, 1);
		assertEquals(1, new TrainerSettings(6, db).getNoteBtnColor());
		// The 4-string settings keep colour 0, which shows the change was stored under 6 strings
		// only.
		assertEquals(0, new TrainerSettings(4, db).getNoteBtnColor());
	}
}
