package com.lantatia.android.guitarnotetrainer;

/**
 * Trainer settings for one string count; every load and save is keyed by numberOfStringsTotal.
 */
public class TrainerSettings extends ModeSettings {
	private static final long serialVersionUID = 1L;

	private int numberOfStringsTotal;
	private String trainerName;

	public TrainerSettings(int nrStringsTotal) {
		numberOfStringsTotal = nrStringsTotal;
		trainerName = Trainer.DEFAULT_TRAINER;
	}

	public TrainerSettings(int nrStringsTotal, Database db) {
		this(nrStringsTotal);
		load(db);
	}

	public void update(TrainerSettings trs) {
		super.update(trs);
		trainerName = trs.trainerName;
	}

	public void insert(Database db) {
		db.insertTrainerSettings(this);
	}

	public void load(Database db) {
		update(db.loadTrainerSettings(numberOfStringsTotal));
	}

	public void saveNoteBtnArrange(Database db) {
		db.saveNoteBtnArrange(this);
	}

	public void setTrainerName(String trainerName) {
		this.trainerName = trainerName;
	}
	public String getTrainerName() {
		return trainerName;
	}

	public void saveActiveTrainerName(Database db) {
		db.saveActiveTrainerName(this);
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

	public void saveFontSizeOnFretboard(Database db) {
		db.saveFontSizeOnFretboard(this);
	}

	public void saveExtraData(Database db) {
		db.saveExtraData(this);
	}
}
