package com.lantatia.android.guitarnotetrainer;

/**
 * Practicum settings for one string count; every load and save is keyed by numberOfStringsTotal.
 */
public class PracticumSettings extends ModeSettings {
	private static final long serialVersionUID = 1L;

	private int numberOfStringsTotal;
	private String practicumName;

	public PracticumSettings(int nrStringsTotal) {
		numberOfStringsTotal = nrStringsTotal;
		practicumName = Practicum.DEFAULT_PRACTICUM;
	}

	public PracticumSettings(int nrStringsTotal, Database db) {
		this(nrStringsTotal);
		load(db);
	}

	public void update(PracticumSettings prs) {
		super.update(prs);
		practicumName = prs.practicumName;
	}

	public void insert(Database db) {
		db.insertPracticumSettings(this);
	}

	public void load(Database db) {
		update(db.loadPracticumSettings(numberOfStringsTotal));
	}

	public void saveNoteBtnArrange(Database db) {
		db.saveNoteBtnArrange(this);
	}

	public void setPracticumName(String practicumName) {
		this.practicumName = practicumName;
	}
	public String getPracticumName() {
		return practicumName;
	}

	public void saveActivePracticumName(Database db) {
		db.saveActivePracticumName(this);
	}

	public int getNumberOfStringsTotal() {
		return numberOfStringsTotal;
	}

	public void saveNoteBtnColor(Database db) {
		db.saveNoteBtnColor(this);
	}

	public void saveAccidentalSymbol(Database db) {
		db.saveAccidentalSymbol(this);
	}

	public void saveFontSize(Database db) {
		db.saveFontSize(this);
	}

	public void saveExtraData(Database db) {
		db.saveExtraData(this);
	}
}
