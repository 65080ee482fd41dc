package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The theory mode: paragraphs textTheory0..10 on the notes of the fretboard, shown at the font size
 * of theory id 0, the only theory with a settings row.
 */
public class TheoryActivity extends Activity {

	private static final int NR_OF_TEXTS = 11;
	// text sizes in scaled pixels for the positions of R.array.fontSize
	private static final float[] TEXT_SIZES = {14f, 16f, 20f, 24f};

	private Database db;
	private AppMode am;
	private TheorySettings ths;
	private ExitProgramDialog exp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_theory);
		db = Database.getDb(getApplicationContext());
		am = new AppMode(db);
		ths = new TheorySettings(0);
		ths.load(db);
		new AppModeButton(am, this, db);
		// theory settings by user
		ImageButton btnTheorySettings = (ImageButton) findViewById(R.id.btnLocalSettings);
		btnTheorySettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TheoryActivity.this, TheorySettingsActivity.class);
				startActivityForResult(intent, 2);
			}
		});
		setTextSize();
		if (am.getStart()) {
			// advertising for start application
			new RateApp(this, am);
			new Banner(this);
		}
	}

	private void setTextSize() {
		for (int i = 0; i < NR_OF_TEXTS; i++) {
			TextView text = (TextView) findViewById(getResources().getIdentifier("textTheory" + i, "id", getPackageName()));
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZES[ths.getFontSize()]);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && resultCode == RESULT_OK) {
			// RELOAD 0: the font size changed
			if (data.getExtras().getInt("RELOAD") == LocalSettingsActivity.RELOAD) {
				ths.load(db);
				setTextSize();
			}
		}
	}

	@Override
	public void onBackPressed() {
		exp = new ExitProgramDialog(am, this, db);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (exp != null) exp.dismiss();
	}
}
