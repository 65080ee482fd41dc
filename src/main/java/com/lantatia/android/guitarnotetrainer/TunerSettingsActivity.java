package com.lantatia.android.guitarnotetrainer;

import android.os.Bundle;

/**
 * The tuner's own settings, for the current number of strings; opened with request code 14.
 * Its note and octave naming have columns of their own.
 */
public class TunerSettingsActivity extends LocalSettingsActivity {

	private TunerSettings ts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuner_settings);
		setTitle(R.string.tunerSettingsTitle);
		ts = new TunerSettings(gs.getNumberOfStringsTotal(), db);

		initSpinner(R.id.spnNoteNaming, R.array.noteNaming, ts.getNoteNaming());
		initSpinner(R.id.spnOctaveNaming, R.array.octaveNaming, ts.getOctaveNaming());
		initSpinner(R.id.spnAccidentalSymbol, R.array.accidentalSymbol, ts.getAccidentalSymbol());
		initSpinner(R.id.spnFontSize, R.array.fontSize, ts.getFontSizeOnFretboard());
		initSpinner(R.id.spnNoteBtnColor, R.array.noteBtnColor, ts.getNoteBtnColor());
	}

	@Override
	protected void saveOption(int spnId, int position) {
		switch (spnId) {
		case R.id.spnNoteNaming:
			ts.setNoteNaming(position);
			ts.saveNoteNaming(db);
			break;
		case R.id.spnOctaveNaming:
			ts.setOctaveNaming(position);
			ts.saveOctaveNaming(db);
			break;
		case R.id.spnAccidentalSymbol:
			ts.setAccidentalSymbol(position);
			ts.saveAccidentalSymbol(db);
			break;
		case R.id.spnFontSize:
			ts.setFontSizeOnFretboard(position);
			ts.saveFontSizeOnFretboard(db);
			break;
		case R.id.spnNoteBtnColor:
			ts.setNoteBtnColor(position);
			ts.saveNoteBtnColor(db);
			break;
		}
		reply(RELOAD);
	}
}
