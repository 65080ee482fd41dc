package com.lantatia.android.guitarnotetrainer;

/**
 * Tuner settings for one string count; every load and save is keyed by numberOfStringsTotal.
 * Unlike the other modes, note and octave naming have columns of their own.
 */
public class TunerSettings extends ModeSettings {
	private static final long serialVersionUID = 1L;

	private int numberOfStringsTotal;
	private String tuningName;

	public TunerSettings(int nrStringsTotal) {
		numberOfStringsTotal = nrStringsTotal;
		tuningName = Tuning.DEFAULT_TUNING;
	}

	public TunerSettings(int nrStringsTotal, Database db) {
		this(nrStringsTotal);
		load(db);
	}

	public void update(TunerSettings ts) {
		super.update(ts);
		tuningName = ts.tuningName;
	}

	public void insert(Database db) {
		db.insertTunerSettings(this);
	}

	public void load(Database db) {
		update(db.loadTunerSettings(numberOfStringsTotal));
	}

	public void setTuningName(String tuningName) {
		this.tuningName = tuningName;
	}
	public String getTuningName() {
		return tuningName;
	}

	public void saveActiveTuningName(Database db) {
		db.saveActiveTuningName(this);
	}

	public int getNumberOfStringsTotal() {
		return numberOfStringsTotal;
	}

	public void saveNoteNaming(Database db) {
		db.saveNoteNaming(this);
	}

	public void saveOctaveNaming(Database db) {
		db.saveOctaveNaming(this);
	}

	public void saveNoteBtnColor(Database db) {
		db.saveNoteBtnColor(this);
	}

	public void saveAccidentalSymbol(Database db) {
		db.saveAccidentalSymbol(this);
	}

	public void saveFontSizeOnFretboard(Database db) {
		db.saveFontSizeOnFretboard(this);
	}
}
