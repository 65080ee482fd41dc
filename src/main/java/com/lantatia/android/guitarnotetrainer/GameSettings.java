/*
 * Holds the game mode's settings for one string count: the start level, the sound effect volume
 * and the active tuning name, on top of what ModeSettings holds. The loading constructor starts
 * from defaults and copies in the object the database returns for numberOfStringsTotal. Each save
 * method hands the object to one Database call named after the field it writes.
 */
package com.lantatia.android.guitarnotetrainer;

/**
 * Game settings for one string count; every load and save is keyed by numberOfStringsTotal.
 */
public class GameSettings extends ModeSettings {
	private static final long serialVersionUID = 1L;

	private int numberOfStringsTotal;
	private int startLevel;
	private float sfxVolume;	// 0..1
	private String tuningName;

	/**
	 * Defaults: start level 0, full volume and the default tuning; ModeSettings fields are left to
	 * its own constructor.
	 */
	public GameSettings(int nrStringsTotal) {
		numberOfStringsTotal = nrStringsTotal;
		startLevel = 0;
		sfxVolume = 1f;
		tuningName = Tuning.DEFAULT_TUNING;
	}

	public GameSettings(int nrStringsTotal, Database db) {
		this(nrStringsTotal);
		load(db);
	}

	/**
	 * numberOfStringsTotal is not copied, so this object keeps its own key.
	 */
	public void update(GameSettings gms) {
		super.update(gms);
		startLevel = gms.startLevel;
		sfxVolume = gms.sfxVolume;
		tuningName = gms.tuningName;
	}

	public void insert(Database db) {
		db.insertGameSettings(this);
	}

	public void load(Database db) {
		update(db.loadGameSettings(numberOfStringsTotal));
	}

	public void saveNoteBtnArrange(Database db) {
		db.saveNoteBtnArrange(this);
	}

	public void setStartLevel(int startLevel) {
		this.startLevel = startLevel;
	}
	public int getStartLevel() {
		return startLevel;
	}

	public void setSfxVolume(float sfxVolume) {
		this.sfxVolume = sfxVolume;
	}
	public float getSfxVolume() {
		return sfxVolume;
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

	public void saveNoteBtnColor(Database db) {
		db.saveNoteBtnColor(this);
	}

	public void saveAccidentalSymbol(Database db) {
		db.saveAccidentalSymbol(this);
	}

	public void saveFontSizeOnFretboard(Database db) {
		db.saveFontSizeOnFretboard(this);
	}

	public void saveStartLevel(Database db) {
		db.saveStartLevel(this);
	}

	public void saveSfxVolume(Database db) {
		db.saveSfxVolume(this);
	}

	public void saveExtraData(Database db) {
		db.saveExtraData(this);
	}
}
