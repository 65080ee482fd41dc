package com.lantatia.android.guitarnotetrainer;

import android.os.Bundle;

/**
 * The practicum's own settings, for the current number of strings; opened with request code 10.
 */
public class PracticumSettingsActivity extends LocalSettingsActivity {

	private PracticumSettings prs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_practicum_settings);
		setTitle(R.string.practicumSettingsTitle);
		prs = new PracticumSettings(gs.getNumberOfStringsTotal(), db);

		initSpinner(R.id.spnNoteNaming, R.array.noteNaming, prs.getNoteNaming());
		initSpinner(R.id.spnOctaveNaming, R.array.octaveNaming, prs.getOctaveNaming());
		initSpinner(R.id.spnAccidentalSymbol, R.array.accidentalSymbol, prs.getAccidentalSymbol());
		// The practicum leaves out the notes that do not fit the clef.
		initSpinner(R.id.spnClef, R.array.clefExcluding, prs.getClef());
		initSpinner(R.id.spnFontSize, R.array.fontSize, prs.getFontSizeOnFretboard());
		initSpinner(R.id.spnNoteBtnColor, R.array.noteBtnColor, prs.getNoteBtnColor());
		initNoteBtnArrange(prs.getNoteBtnArrange());
	}

	@Override
	protected void saveOption(int spnId, int position) {
		switch (spnId) {
		case R.id.spnNoteNaming:
			prs.setNoteNaming(position);
			prs.saveExtraData(db);
			break;
		case R.id.spnOctaveNaming:
			prs.setOctaveNaming(position);
			prs.saveExtraData(db);
			break;
		case R.id.spnClef:
			prs.setClef(position);
			prs.saveExtraData(db);
			break;
		case R.id.spnAccidentalSymbol:
			prs.setAccidentalSymbol(position);
			prs.saveAccidentalSymbol(db);
			break;
		case R.id.spnFontSize:
			prs.setFontSizeOnFretboard(position);
			prs.saveFontSize(db);
			break;
		case R.id.spnNoteBtnColor:
			prs.setNoteBtnColor(position);
			prs.saveNoteBtnColor(db);
			break;
		case R.id.spnNoteBtnArrange:
			prs.setNoteBtnArrange(position);
			prs.saveNoteBtnArrange(db);
			break;
		}
		reply(RELOAD);
	}
}
