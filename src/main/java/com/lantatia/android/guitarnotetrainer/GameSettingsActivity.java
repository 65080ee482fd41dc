/*
 * Lets the user pick the game's options for the current number of strings and saves each pick at
 * once. onCreate loads GameSettings keyed by the string count and fills the spinners, the start
 * level list and the volume bar. Spinner changes reach saveOption through LocalSettingsActivity,
 * while the volume bar saves through its own listener and sends no reply.
 */
package com.lantatia.android.guitarnotetrainer;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;

/**
 * The game's own settings, for the current number of strings; opened with request code 13.
 */
public class GameSettingsActivity extends LocalSettingsActivity {

	private GameSettings gms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_settings);
		setTitle(R.string.gameSettingsTitle);
		gms = new GameSettings(gs.getNumberOfStringsTotal(), db);

		initSpinner(R.id.spnNoteNaming, R.array.noteNaming, gms.getNoteNaming());
		initSpinner(R.id.spnOctaveNaming, R.array.octaveNaming, gms.getOctaveNaming());
		initSpinner(R.id.spnAccidentalSymbol, R.array.accidentalSymbol, gms.getAccidentalSymbol());
		initSpinner(R.id.spnFontSize, R.array.fontSize, gms.getFontSizeOnFretboard());
		initSpinner(R.id.spnNoteBtnColor, R.array.noteBtnColor, gms.getNoteBtnColor());
		initNoteBtnArrange(gms.getNoteBtnArrange());

		// Level n adds fret n to the game; the demo plays its active frets only.
		int lastLevel = AppVersion.DEMO_VERSION ? AppVersion.ACTIVE_NR_OF_FRETS_DEMO_VERSION : gs.getNumberOfFretsTotal();
		// One entry per level from 0 to lastLevel, e.g. 20 frets give 21 entries, "0" to "20".
		String[] levels = new String[lastLevel + 1];
		for (int level = 0; level <= lastLevel; level++)
			levels[level] = String.valueOf(level);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, levels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// A stored level above lastLevel, for instance after fewer frets were set, is shown as
		// lastLevel but not saved until the user picks one.
		initSpinner(R.id.spnStartLevel, adapter, Math.min(gms.getStartLevel(), lastLevel));

		SeekBar skbSfxVolume = (SeekBar) findViewById(R.id.skbSoundVolume);
		// Maps 0..1 onto 0..max, e.g. 0.5 with max 100 gives 50; this is set before the listener,
		// so it isn't saved back.
		skbSfxVolume.setProgress(Math.round(gms.getSfxVolume() * skbSfxVolume.getMax()));
		skbSfxVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Saved on every step of a drag, not only when the touch ends.
				gms.setSfxVolume((float) progress / seekBar.getMax());
				gms.saveSfxVolume(db);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	protected void saveOption(int spnId, int position) {
		switch (spnId) {
		case R.id.spnNoteNaming:
			gms.setNoteNaming(position);
			// Both naming options are written through saveExtraData.
			gms.saveExtraData(db);
			break;
		case R.id.spnOctaveNaming:
			gms.setOctaveNaming(position);
			gms.saveExtraData(db);
			break;
		case R.id.spnAccidentalSymbol:
			gms.setAccidentalSymbol(position);
			gms.saveAccidentalSymbol(db);
			break;
		case R.id.spnFontSize:
			gms.setFontSizeOnFretboard(position);
			gms.saveFontSizeOnFretboard(db);
			break;
		case R.id.spnNoteBtnColor:
			gms.setNoteBtnColor(position);
			gms.saveNoteBtnColor(db);
			break;
		case R.id.spnNoteBtnArrange:
			gms.setNoteBtnArrange(position);
			gms.saveNoteBtnArrange(db);
			break;
		case R.id.spnStartLevel:
			// Nothing on the game screen shows the start level: no redraw.
			gms.setStartLevel(position);
			gms.saveStartLevel(db);
			// Returning skips reply, so the last reply stands, which is RELOAD if another option
			// changed earlier in this visit.
			return;
		}
		reply(RELOAD);
	}
}
