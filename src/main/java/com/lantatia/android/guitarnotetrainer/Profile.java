package com.lantatia.android.guitarnotetrainer;

import android.content.Context;

import java.io.Serializable;

/**
 * The common part of a trainer and a practicum: name, tuning, the range of strings and frets it
 * asks, and one note per string and fret (0..24) with its state and statistics.
 */
public abstract class Profile implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Profile rows in the database cover frets 0..24.
	 */
	public final static int NR_OF_FRETS_TOTAL = 25;
	private final static int DEFAULT_FRET_END = 12;

	// states of a profile note
	public final static int STATE_HIDDEN = 0;
	public final static int STATE_UNSELECTED = 1;
	public final static int STATE_SELECTED = 2;

	private int _id;
	private String name;
	private String tuningName;
	private int fretBegin, fretEnd;
	private int stringBegin, stringEnd;	// 0-based
	private final int numberOfStringsTotal;
	private final GuitarNote[][] profileNotes;

	/**
	 * With init true the default range (all strings, frets 0..12) is set, its notes selected;
	 * otherwise the caller fills the profile through update.
	 */
	public Profile(int nrStringsTotal, boolean init) {
		numberOfStringsTotal = nrStringsTotal;
		profileNotes = new GuitarNote[nrStringsTotal][NR_OF_FRETS_TOTAL];
		for (int string = 0; string < nrStringsTotal; string++) {
			for (int fret = 0; fret < NR_OF_FRETS_TOTAL; fret++) {
				profileNotes[string][fret] = new GuitarNote();
			}
		}
		_id = Database.NO_ID;
		tuningName = "Standard";
		if (init) {
			setFrets(0, DEFAULT_FRET_END);
			setStrings(0, nrStringsTotal - 1);
			for (int string = 0; string < nrStringsTotal; string++) {
				for (int fret = 0; fret <= DEFAULT_FRET_END; fret++) {
					profileNotes[string][fret].setState(STATE_SELECTED);
				}
			}
		}
	}

	/**
	 * Copies every value, the notes included; the two profiles share no note.
	 */
	public void update(Profile p) {
		_id = p._id;
		name = p.name;
		tuningName = p.tuningName;
		fretBegin = p.fretBegin;
		fretEnd = p.fretEnd;
		stringBegin = p.stringBegin;
		stringEnd = p.stringEnd;
		for (int string = 0; string < numberOfStringsTotal; string++) {
			for (int fret = 0; fret < NR_OF_FRETS_TOTAL; fret++) {
				profileNotes[string][fret].update(p.profileNotes[string][fret]);
			}
		}
	}

	/**
	 * Zeroes the statistics of every note; the states stay.
	 */
	public void resetStatistics() {
		for (GuitarNote[] notes : profileNotes) {
			for (GuitarNote gn : notes) {
				gn.setTotalQuestions(0);
				gn.setCorrectAnswers(0);
				gn.setTotalTime(0);
			}
		}
	}

	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getTuningName() {
		return tuningName;
	}
	public void setTuningName(String tuningName) {
		this.tuningName = tuningName;
	}

	public void setFrets(int fretBegin, int fretEnd) {
		this.fretBegin = fretBegin;
		this.fretEnd = fretEnd;
	}
	public int getFretBegin() {
		return fretBegin;
	}
	public int getFretEnd() {
		return fretEnd;
	}

	public void setStrings(int stringBegin, int stringEnd) {
		this.stringBegin = stringBegin;
		this.stringEnd = stringEnd;
	}
	public int getStringBegin() {
		return stringBegin;
	}
	public int getStringEnd() {
		return stringEnd;
	}

	public int getNumberOfStringsTotal() {
		return numberOfStringsTotal;
	}

	public int getNumberOfFretsTotal() {
		return NR_OF_FRETS_TOTAL;
	}

	public GuitarNote getProfileNote(int string, int fret) {
		return profileNotes[string][fret];
	}

	public GuitarNote[][] getProfileNotes() {
		return profileNotes;
	}

	/**
	 * 0: notes, 1: statistics, 2: trouble spots
	 */
	public abstract String getTitle(Context context, int fra);

	public abstract String getModeName(Context context);

	public abstract boolean isProfileNameExistent(String profileNewName, Database db);

	/**
	 * Inserts this profile, under its current name, as a new profile with its notes' states and
	 * statistics.
	 */
	public abstract void insertProfileAsTroubleSpots(Database db);
}
