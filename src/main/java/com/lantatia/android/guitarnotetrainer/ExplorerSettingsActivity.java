/*
 * Lets the user pick the explorer's display options for the current number of strings and saves
 * each pick at once. onCreate loads ExplorerSettings keyed by the string count from
 * GuitarSettings, then gives each spinner its stored value. When a spinner moves,
 * LocalSettingsActivity calls saveOption, which stores the value through the matching save method
 * and replies RELOAD.
 */
package com.lantatia.android.guitarnotetrainer;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The explorer's own settings, for the current number of strings; opened with request code 15.
 */
public class ExplorerSettingsActivity extends LocalSettingsActivity {

	private ExplorerSettings es;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explorer_settings);
		setTitle(R.string.explorerSettingsTitle);
		// gs and db are set by the superclass onCreate, so this must come after super.onCreate.
		es = new ExplorerSettings(gs.getNumberOfStringsTotal(), db);

		initSpinner(R.id.spnNoteNaming, R.array.noteNaming, es.getNoteNaming());
		initSpinner(R.id.spnOctaveNaming, R.array.octaveNaming, es.getOctaveNaming());
		initSpinner(R.id.spnAccidentalSymbol, R.array.accidentalSymbol, es.getAccidentalSymbol());
		initSpinner(R.id.spnClef, R.array.clef, es.getClef());
		initSpinner(R.id.spnFontSize, R.array.fontSize, es.getFontSizeOnFretboard());
		// The notes colour spinner shows images instead of a text array; its position is stored as
		// the colour index.
		initSpinner(R.id.spnNotesColor, new NotesColorAdapter(), es.getDisplayNotesColor());
	}

	@Override
	protected void saveOption(int spnId, int position) {
		switch (spnId) {
		// Note naming, octave naming and clef are all written through saveExtraData.
		case R.id.spnNoteNaming:
			es.setNoteNaming(position);
			es.saveExtraData(db);
			break;
		case R.id.spnOctaveNaming:
			es.setOctaveNaming(position);
			es.saveExtraData(db);
			break;
		case R.id.spnClef:
			es.setClef(position);
			es.saveExtraData(db);
			break;
		case R.id.spnAccidentalSymbol:
			es.setAccidentalSymbol(position);
			es.saveAccidentalSymbol(db);
			break;
		case R.id.spnFontSize:
			es.setFontSizeOnFretboard(position);
			es.saveFontSizeOnFretboard(db);
			break;
		case R.id.spnNotesColor:
			es.setDisplayNotesColor(position);
			es.saveDisplayNotesColor(db);
			break;
		}
		reply(RELOAD);
	}

	/**
	 * Shows each notes colour (DN_NOTES_COLOR_1..3) with the note images the explorer draws for it.
	 */
	private class NotesColorAdapter extends BaseAdapter {
		/**
		 * One row per colour, each holding the images shown side by side in that spinner entry;
		 * the third row shows two.
		 */
		private final int[][] images = {
				{R.drawable.ball},
				{R.drawable.ball_green3},
				{R.drawable.ball_white, R.drawable.ball_black}};

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public Object getItem(int position) {
			return images[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is built on every call, whether or not convertView is given; the padding
			// is in pixels.
			LinearLayout item = new LinearLayout(ExplorerSettingsActivity.this);
			item.setPadding(16, 16, 16, 16);
			for (int image : images[position]) {
				ImageView iv = new ImageView(ExplorerSettingsActivity.this);
				iv.setImageResource(image);
				item.addView(iv);
			}
			return item;
		}
	}
}
