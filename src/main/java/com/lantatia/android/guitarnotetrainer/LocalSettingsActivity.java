package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * The common part of the mode screens' own settings screens. Each option is a spinner whose
 * position is the stored value; a change is saved at once and answered with RELOAD.
 */
public abstract class LocalSettingsActivity extends Activity {

	// "RELOAD" replies: the mode screens redraw what the settings show on 0
	public static final int RELOAD = 0;
	/**
	 * Sent by onCreate before any change.
	 */
	public static final int NO_RELOAD = 1;

	protected Database db;
	protected GuitarSettings gs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = Database.getDb(getApplicationContext());
		// Subclasses may use db and gs only after calling super.onCreate.
		gs = new GuitarSettings(db);
		// The callers read the extras of every RESULT_OK, so a reply is set before anything changes.
		reply(NO_RELOAD);
	}

	/**
	 * Each call replaces the last. NO_RELOAD is sent only from onCreate, before any change, so it
	 * never hides a RELOAD.
	 */
	protected void reply(int reload) {
		Intent data = new Intent();
		data.putExtra("RELOAD", reload);
		setResult(RESULT_OK, data);
	}

	/**
	 * Sets and saves the option of the spinner spnId; position is its new value.
	 */
	protected abstract void saveOption(int spnId, int position);

	protected void initSpinner(int spnId, int arrayId, int selection) {
		// The array order is the order of the stored values.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, arrayId, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		initSpinner(spnId, adapter, selection);
	}

	protected void initSpinner(final int spnId, SpinnerAdapter adapter, final int selection) {
		Spinner spn = (Spinner) findViewById(spnId);
		spn.setAdapter(adapter);
		spn.setSelection(selection);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Holds the last saved position, so a repeated report of that position saves nothing.
			private int selected = selection;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first call only reports the selection set above.
				if (position != selected) {
					selected = position;
					saveOption(spnId, position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * The large fretboard view takes only the first note button arrangement
	 * (DrawFretboard.fitNoteBtnArrange), so the option is hidden there.
	 */
	protected void initNoteBtnArrange(int selection) {
		// While the large view is on, the stored arrangement is kept but can't be changed here.
		if (gs.getLargeFretboardView())
			findViewById(R.id.noteBtnArrange).setVisibility(View.GONE);
		else
			initSpinner(R.id.spnNoteBtnArrange, R.array.noteBtnArrange, selection);
	}
}
