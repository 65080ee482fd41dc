package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Saves the trouble spots of the profile shown in StatisticsActivity as a new profile of the same
 * mode: the asked notes of the chosen kinds stay asked, the others are unselected.
 */
public class TroubleSpotsActivity extends Activity {

	private Database db;
	private ProfileContainer pc;
	private TroubleSpots ts;

	// check boxes by kind of trouble spot (TroubleSpots.VERY_BAD..GOOD)
	private final CheckBox[] chkSpot = new CheckBox[TroubleSpots.GOOD + 1];
	private EditText editName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trouble_spots);

		if (savedInstanceState != null)
			pc = (ProfileContainer) savedInstanceState.getSerializable("PROFILE_NOTE");
		else
			pc = (ProfileContainer) getIntent().getSerializableExtra("PROFILE_NOTE");

		db = Database.getDb(getApplicationContext());
		ts = new TroubleSpots(new GuitarSettings(db), pc);
		setTitle(pc.p.getTitle(this, 2));

		final String modeName = pc.p.getModeName(this);
		((TextView) findViewById(R.id.profileNewName)).setText(getString(R.string.troubleSpotsProfileNewName, modeName));
		editName = (EditText) findViewById(R.id.editNewProfileName);

		// one row a kind: its check box and its text with the number of notes; a kind without
		// notes can't be chosen
		initSpot(TroubleSpots.VERY_BAD, R.id.chkVeryBadSpot, R.id.tvVeryBadSpot,
				getString(R.string.statisticsVeryBad, StatisticsActivity.VERY_BAD_PERCENT, StatisticsActivity.BAD_PERCENT - 1,
						ts.getNumberOfTroubleSpots(TroubleSpots.VERY_BAD)), true);
		initSpot(TroubleSpots.BAD, R.id.chkBadSpot, R.id.tvBadSpot,
				getString(R.string.statisticsBad, StatisticsActivity.BAD_PERCENT, StatisticsActivity.GOOD_PERCENT - 1,
						ts.getNumberOfTroubleSpots(TroubleSpots.BAD)), true);
		initSpot(TroubleSpots.GOOD, R.id.chkGoodSpot, R.id.tvGoodSpot,
				getString(R.string.statisticsGood, StatisticsActivity.GOOD_PERCENT, StatisticsActivity.VERY_GOOD_PERCENT - 1,
						ts.getNumberOfTroubleSpots(TroubleSpots.GOOD)), false);

		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setTransformationMethod(null);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String name = editName.getText().toString().trim();
				if (name.equals(""))
					showMessage(String.format(getString(R.string.profileIncorrect), modeName));
				else if (pc.p.isProfileNameExistent(name, db))
					showMessage(String.format(getString(R.string.profileExists), modeName, modeName));
				else if (!chkSpot[TroubleSpots.VERY_BAD].isChecked() && !chkSpot[TroubleSpots.BAD].isChecked()
						&& !chkSpot[TroubleSpots.GOOD].isChecked())
					showMessage(getString(R.string.statisticsNoOptionsTroubleSpots));
				else {
					saveTroubleSpots(name);
					Toast.makeText(TroubleSpotsActivity.this, getString(R.string.troubleSpotsText, modeName, name),
							Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setTransformationMethod(null);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("PROFILE_NOTE", pc);
	}

	private void initSpot(int kind, int chkId, int tvId, String text, boolean checked) {
		chkSpot[kind] = (CheckBox) findViewById(chkId);
		((TextView) findViewById(tvId)).setText(text);
		boolean hasSpots = ts.getNumberOfTroubleSpots(kind) > 0;
		chkSpot[kind].setEnabled(hasSpots);
		chkSpot[kind].setChecked(hasSpots && checked);
	}

	private void showMessage(String message) {
		AlertDialog.Builder dlgb = new AlertDialog.Builder(this);
		dlgb.setTitle(R.string.troubleSpotsTitle);
		dlgb.setMessage(message);
		dlgb.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dlgb.create().show();
	}

	/**
	 * Inserts the profile under the new name, its asked notes of the chosen kinds asked, the other
	 * asked notes unselected.
	 */
	private void saveTroubleSpots(String name) {
		for (int string = 0; string < pc.p.getNumberOfStringsTotal(); string++)
			for (int fret = 0; fret < pc.p.getNumberOfFretsTotal(); fret++) {
				GuitarNote gn = pc.p.getProfileNote(string, fret);
				int kind = ts.getTroubleSpot(string, fret);
				if (gn.getState() == Profile.STATE_SELECTED)
					gn.setState(kind != TroubleSpots.NONE && chkSpot[kind].isChecked()
							? Profile.STATE_SELECTED : Profile.STATE_UNSELECTED);
			}
		pc.p.setName(name);
		pc.p.insertProfileAsTroubleSpots(db);
	}
}
