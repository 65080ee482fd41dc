package com.lantatia.android.guitarnotetrainer;

/**
 * Settings of one theory page; only page 0 has a row.
 */
public class TheorySettings {
	private final int theoryId;
	private int fontSize = 1;

	public TheorySettings(int theoryId) {
		this.theoryId = theoryId;
	}

	public void insert(Database db) {
		db.insertTheorySettings(this);
	}

	public int getTheoryId() {
		return theoryId;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
	public int getFontSize() {
		return fontSize;
	}

	public void load(Database db) {
		fontSize = db.loadTheorySettings(theoryId).getFontSize();
	}

	public void saveFontSize(Database db) {
		db.saveFontSize(this);
	}
}
