package com.lantatia.android.guitarnotetrainer;

import android.os.Bundle;

/**
 * The trainer's own settings, for the current number of strings; opened with request code 3.
 */
public class TrainerSettingsActivity extends LocalSettingsActivity {

	private TrainerSettings trs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trainer_settings);
		setTitle(R.string.trainerSettingsTitle);
		trs = new TrainerSettings(gs.getNumberOfStringsTotal(), db);

		initSpinner(R.id.spnNoteNaming, R.array.noteNaming, trs.getNoteNaming());
		initSpinner(R.id.spnOctaveNaming, R.array.octaveNaming, trs.getOctaveNaming());
		initSpinner(R.id.spnAccidentalSymbol, R.array.accidentalSymbol, trs.getAccidentalSymbol());
		initSpinner(R.id.spnClef, R.array.clef, trs.getClef());
		initSpinner(R.id.spnFontSize, R.array.fontSize, trs.getFontSizeOnFretboard());
		initSpinner(R.id.spnNoteBtnColor, R.array.noteBtnColor, trs.getNoteBtnColor());
		initNoteBtnArrange(trs.getNoteBtnArrange());
	}

	@Override
	protected void saveOption(int spnId, int position) {
		switch (spnId) {
		case R.id.spnNoteNaming:
			trs.setNoteNaming(position);
			trs.saveExtraData(db);
			break;
		case R.id.spnOctaveNaming:
			trs.setOctaveNaming(position);
			trs.saveExtraData(db);
			break;
		case R.id.spnClef:
			trs.setClef(position);
			trs.saveExtraData(db);
			break;
		case R.id.spnAccidentalSymbol:
			trs.setAccidentalSymbol(position);
			trs.saveAccidentalSymbol(db);
			break;
		case R.id.spnFontSize:
			trs.setFontSizeOnFretboard(position);
			trs.saveFontSizeOnFretboard(db);
			break;
		case R.id.spnNoteBtnColor:
			trs.setNoteBtnColor(position);
			trs.saveNoteBtnColor(db);
			break;
		case R.id.spnNoteBtnArrange:
			trs.setNoteBtnArrange(position);
			trs.saveNoteBtnArrange(db);
			break;
		}
		reply(RELOAD);
	}
}
