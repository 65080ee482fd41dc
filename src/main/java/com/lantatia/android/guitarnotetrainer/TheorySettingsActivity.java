package com.lantatia.android.guitarnotetrainer;

import android.os.Bundle;

/**
 * The theory's own settings: the font size of its texts (theory id 0); opened with request code 2.
 */
public class TheorySettingsActivity extends LocalSettingsActivity {

	private TheorySettings ths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theory_settings);
		setTitle(R.string.theorySettingsTitle);
		ths = new TheorySettings(0);
		ths.load(db);

		initSpinner(R.id.spnFontSize, R.array.fontSize, ths.getFontSize());
	}

	@Override
	protected void saveOption(int spnId, int position) {
		ths.setFontSize(position);
		ths.saveFontSize(db);
		reply(RELOAD);
	}
}
