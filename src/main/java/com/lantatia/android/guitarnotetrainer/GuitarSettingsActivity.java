/*
 * Shows the instrument settings shared by every mode and saves each change as soon as it is made.
 * onCreate loads GuitarSettings and sets a first reply with all flags false. It then fills two
 * spinners from the string and fret lists, two more by position and two checkboxes, each with a
 * listener that saves and updates the reply. The three flags only go from false to true, so the
 * last reply carries every kind of change made during the visit. Changing the strings or lowering
 * the frets goes through a confirmation dialog first.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

/**
 * The instrument settings common to every mode, opened by SettingsButton with request code 1.
 * Each change is saved at once; the reply tells the mode screen what to redraw.
 */
public class GuitarSettingsActivity extends Activity {

	private Database db;
	private GuitarSettings gs;
	private String[] optStrings, optFrets;
	private Spinner spnStrings, spnFrets;
	// RELOAD: strings or frets changed; TOGGLE_FRETBOARD_VIEW: large view; COMMON: other drawing
	private boolean reload, toggleFretboardView, common;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guitar_settings_bass);
		setTitle(R.string.guitarSettingsTitle);
		db = Database.getDb(getApplicationContext());
		gs = new GuitarSettings(db);
		// A reply is set before any change, so closing without changes still returns RESULT_OK
		// with all flags false.
		reply();

		optStrings = getResources().getStringArray(R.array.numberStringsTotalBassGuitar);
		// The lists hold numbers as text; the selection is found by value, not by position.
		spnStrings = initSpinner(R.id.spnNrStringsTotal, optStrings, indexOf(optStrings, gs.getNumberOfStringsTotal()));
		spnStrings.setOnItemSelectedListener(new OnSelected() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int strings = Integer.parseInt(optStrings[position]);
				// The check skips the callback the spinner makes for its initial selection and the
				// one after a No resets it.
				if (strings != gs.getNumberOfStringsTotal())
					askChangingStringsNumber(strings);
			}
		});

		optFrets = getResources().getStringArray(R.array.numberOfFretsBassGuitar);
		spnFrets = initSpinner(R.id.spnNrFretsTotal, optFrets, indexOf(optFrets, gs.getNumberOfFretsTotal()));
		spnFrets.setOnItemSelectedListener(new OnSelected() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int frets = Integer.parseInt(optFrets[position]);
				if (frets != gs.getNumberOfFretsTotal())
					changeNumberOfFrets(frets);
			}
		});

		Spinner spnGuitarSound = initSpinner(R.id.spnGuitarSound, getResources().getStringArray(R.array.bassGuitarSound), gs.getGuitarSound());
		spnGuitarSound.setOnItemSelectedListener(new OnSelected() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != gs.getGuitarSound()) {
					gs.setGuitarSound(position);
					gs.saveGuitarSound(db);
					// Sound is reloaded here, so no flag is set for the mode screens.
					Sound.getSound(getApplicationContext(), position).reload(position);
				}
			}
		});

		Spinner spnMarkerDot = initSpinner(R.id.spnMarkerDot, getResources().getStringArray(R.array.highlightedMarkerDot), gs.getMarkerDotOn5th());
		spnMarkerDot.setOnItemSelectedListener(new OnSelected() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != gs.getMarkerDotOn5th()) {
					gs.setMarkerDotOn5th(position);
					gs.saveMarkerDotOn5th(db);
					common = true;
					reply();
				}
			}
		});

		CheckBox chkLeftHanded = (CheckBox) findViewById(R.id.chkLeftHanded);
		// Set before the listener, so the initial state isn't saved back.
		chkLeftHanded.setChecked(gs.getLeftHanded());
		chkLeftHanded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				gs.setLeftHanded(isChecked);
				gs.saveLeftHanded(db);
				common = true;
				reply();
			}
		});

		CheckBox chkLargeFretboardView = (CheckBox) findViewById(R.id.chkLargeFretboardView);
		chkLargeFretboardView.setChecked(gs.getLargeFretboardView());
		chkLargeFretboardView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				gs.setLargeFretboardView(isChecked);
				gs.saveLargeFretboardView(db);
				toggleFretboardView = true;
				// Only this flag is set: the view toggle is reported apart from other drawing
				// changes.
				reply();
			}
		});
	}

	/**
	 * The mode screens read every flag of a RESULT_OK reply (request code 1).
	 */
	private void reply() {
		Intent data = new Intent();
		data.putExtra("RELOAD", reload);
		data.putExtra("TOGGLE_FRETBOARD_VIEW", toggleFretboardView);
		data.putExtra("COMMON", common);
		// Each call replaces the previous result.
		setResult(RESULT_OK, data);
	}

	private Spinner initSpinner(int spnId, String[] options, int selection) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spn = (Spinner) findViewById(spnId);
		spn.setAdapter(adapter);
		spn.setSelection(selection);
		return spn;
	}

	/**
	 * Finds the option whose number equals value; when none does, the first option is chosen, e.g.
	 * 7 in the list 4,5,6 gives 0.
	 */
	private int indexOf(String[] options, int value) {
		for (int i = 0; i < options.length; i++) {
			if (Integer.parseInt(options[i]) == value)
				return i;
		}
		return 0;
	}

	/**
	 * Base with an empty onNothingSelected, so each listener only writes onItemSelected.
	 */
	private abstract class OnSelected implements AdapterView.OnItemSelectedListener {
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Each number of strings has its own tunings, profiles and mode settings, so the change is
	 * confirmed first.
	 */
	private void askChangingStringsNumber(final int strings) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.gsChangingStringsNumber);
		// Not cancelable, so the user must pick Yes or No and the spinner never stays on an
		// unsaved value.
		adb.setCancelable(false);
		adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				gs.setNumberOfStringsTotal(strings);
				gs.saveNumberOfStringsTotal(db);
				reload = true;
				reply();
			}
		});
		adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Moves the spinner back to the stored count; the listener then sees no difference
				// and does nothing.
				spnStrings.setSelection(indexOf(optStrings, gs.getNumberOfStringsTotal()));
			}
		});
		adb.create().show();
	}

	/**
	 * Trainers and practicums (of every number of strings) that ask frets above the new number
	 * are deleted, after a confirmation.
	 */
	private void changeNumberOfFrets(final int frets) {
		boolean isHigher = false;
		// Every listed string count is checked, not only the current one, since each has its own
		// trainers and practicums.
		for (String strings : optStrings) {
			int n = Integer.parseInt(strings);
			if (db.isExistentTrainerWithHigherNumberOfFrets(frets, n) || db.isExistentPracticumWithHigherNumberOfFrets(frets, n))
				isHigher = true;
		}

		if (!isHigher) {
			// Nothing would be deleted, so the new number is saved without asking.
			saveNumberOfFrets(frets);
			return;
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.gsLoweringFrets);
		adb.setCancelable(false);
		adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				for (String strings : optStrings) {
					int n = Integer.parseInt(strings);
					db.deleteAllTrainersWithHigherNumberOfFrets(frets, n);
					db.deleteAllPracticumsWithHigherNumberOfFrets(frets, n);
				}
				// Saved only after the deletions for every string count.
				saveNumberOfFrets(frets);
			}
		});
		adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				spnFrets.setSelection(indexOf(optFrets, gs.getNumberOfFretsTotal()));
			}
		});
		adb.create().show();
	}

	/**
	 * Shared by both paths of changeNumberOfFrets; it sets the RELOAD flag, as a string count
	 * change does.
	 */
	private void saveNumberOfFrets(int frets) {
		gs.setNumberOfFretsTotal(frets);
		gs.saveNumberOfFretsTotal(db);
		reload = true;
		reply();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.guitar_settings_menu_demo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.info:
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.info);
			// The info text takes the app name as its argument.
			adb.setMessage(getString(R.string.textAppProfiles_F_appName, getString(R.string.appName)));
			adb.setPositiveButton(R.string.ok, null);
			adb.create().show();
			return true;
		case R.id.get_full_version:
			new AppVersionDialog(this).getFullVersion();
			return true;
		case R.id.close:
			// The caller receives the reply set so far.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
