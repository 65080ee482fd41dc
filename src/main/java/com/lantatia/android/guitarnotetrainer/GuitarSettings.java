/*
 * Holds the instrument settings and their defaults, and persists them through Database. The
 * loading constructor sets the defaults, then update copies every field from the object
 * loadGuitarSettings returns. Each save method hands the object to one Database call named after a
 * field, and GuitarSettingsActivity calls the matching one right after each setter.
 */
package com.lantatia.android.guitarnotetrainer;

/**
 * The instrument settings common to every mode; the database keeps a single row of them.
 */
public class GuitarSettings {
	private int numberOfStringsTotal;
	private int numberOfFretsTotal;
	private boolean leftHanded;
	private int guitarSound;		// sound type 0..2 of Sound
	private int soundVolume;
	private String visibleMarkerDots;	// frets with a marker dot, comma separated
	private int markerDotOn5th;		// 0 no coloured dot, 1 or 2 its colour
	private boolean largeFretboardView;

	public GuitarSettings() {
		numberOfStringsTotal = 4;
		numberOfFretsTotal = 20;
		leftHanded = false;
		guitarSound = 0;
		soundVolume = 100;
		visibleMarkerDots = "3,5,7,9,12,15,17,19,21,24";
		markerDotOn5th = 1;
		largeFretboardView = false;
	}

	public GuitarSettings(Database db) {
		this();
		load(db);
	}

	/**
	 * Copies every field; the marker dot text is shared, which is harmless since String is
	 * immutable.
	 */
	public void update(GuitarSettings gs) {
		numberOfStringsTotal = gs.numberOfStringsTotal;
		numberOfFretsTotal = gs.numberOfFretsTotal;
		leftHanded = gs.leftHanded;
		guitarSound = gs.guitarSound;
		soundVolume = gs.soundVolume;
		visibleMarkerDots = gs.visibleMarkerDots;
		markerDotOn5th = gs.markerDotOn5th;
		largeFretboardView = gs.largeFretboardView;
	}

	public void insert(Database db) {
		db.insertGuitarSettings(this);
	}

	public void load(Database db) {
		// Replaces all fields with the stored ones, so values set here but not saved are lost.
		update(db.loadGuitarSettings());
	}

	public void setNumberOfStringsTotal(int numberOfStringsTotal) {
		this.numberOfStringsTotal = numberOfStringsTotal;
	}
	/**
	 * Key for the data kept per string count: GameSettings, Game and the mode settings screens
	 * load by it.
	 */
	public int getNumberOfStringsTotal() {
		return numberOfStringsTotal;
	}

	public void setNumberOfFretsTotal(int numberOfFretsTotal) {
		this.numberOfFretsTotal = numberOfFretsTotal;
	}
	/**
	 * Also bounds the start levels offered by the game settings.
	 */
	public int getNumberOfFretsTotal() {
		return numberOfFretsTotal;
	}

	public void setLeftHanded(boolean leftHanded) {
		this.leftHanded = leftHanded;
	}
	public boolean getLeftHanded() {
		return leftHanded;
	}

	public void setGuitarSound(int guitarSound) {
		this.guitarSound = guitarSound;
	}
	/**
	 * Used as the spinner position in GuitarSettingsActivity.
	 */
	public int getGuitarSound() {
		return guitarSound;
	}

	public void setSoundVolume(int soundVolume) {
		this.soundVolume = soundVolume;
	}
	public int getSoundVolume() {
		return soundVolume;
	}

	public void setVisibleMarkerDots(String visibleMarkerDots) {
		this.visibleMarkerDots = visibleMarkerDots;
	}
	public String getVisibleMarkerDots() {
		return visibleMarkerDots;
	}

	public void setMarkerDotOn5th(int markerDotOn5th) {
		this.markerDotOn5th = markerDotOn5th;
	}
	/**
	 * Used as the spinner position in GuitarSettingsActivity.
	 */
	public int getMarkerDotOn5th() {
		return markerDotOn5th;
	}

	public void setLargeFretboardView(boolean largeFretboardView) {
		this.largeFretboardView = largeFretboardView;
	}
	public boolean getLargeFretboardView() {
		return largeFretboardView;
	}

	public void saveNumberOfStringsTotal(Database db) {
		db.saveNumberOfStringsTotal(this);
	}

	public void saveNumberOfFretsTotal(Database db) {
		db.saveNumberOfFretsTotal(this);
	}

	public void saveLeftHanded(Database db) {
		db.saveLeftHanded(this);
	}

	public void saveGuitarSound(Database db) {
		db.saveGuitarSound(this);
	}

	public void saveMarkerDotOn5th(Database db) {
		db.saveMarkerDotOn5th(this);
	}

	public void saveLargeFretboardView(Database db) {
		db.saveLargeFretboardView(this);
	}
}
