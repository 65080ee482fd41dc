package com.lantatia.android.guitarnotetrainer;

/**
 * The open-string pitches of one tuning; string 0 is the highest string.
 */
public class Tuning {
	public final static String DEFAULT_TUNING = "Standard";

	// standard bass tuning of 6 strings, highest first: C3 G2 D2 A1 E1 B0; 5 strings leave out
	// the C, 4 strings the C and the B.
	private final static int[] STANDARD_NOTE = {Note.C, Note.G, Note.D, Note.A, Note.E, Note.B};
	private final static int[] STANDARD_OCTAVE = {3, 2, 2, 1, 1, 0};

	private int _id;
	private String name;
	private final int numberOfStringsTotal;
	private final int[] note;
	private final int[] octave;

	public Tuning(int nrStringsTotal) {
		numberOfStringsTotal = nrStringsTotal;
		note = new int[nrStringsTotal];
		octave = new int[nrStringsTotal];
		_id = Database.NO_ID;
		name = DEFAULT_TUNING;
		// 6 strings start at C3, 5 and 4 strings at G2
		int first = (nrStringsTotal == 6) ? 0 : 1;
		for (int string = 0; string < nrStringsTotal; string++) {
			note[string] = STANDARD_NOTE[first + string];
			octave[string] = STANDARD_OCTAVE[first + string];
		}
	}

	public Tuning(String tuningName, int nrStringsTotal, Database db) {
		this(nrStringsTotal);
		load(tuningName, db);
	}

	public void update(Tuning t) {
		setTuning(t.name, t.note, t.octave);
		_id = t._id;
	}

	public void setTuning(String name, int[] note, int[] octave) {
		this.name = name;
		System.arraycopy(note, 0, this.note, 0, numberOfStringsTotal);
		System.arraycopy(octave, 0, this.octave, 0, numberOfStringsTotal);
	}

	public void load(String tuningName, Database db) {
		update(db.loadTuning(tuningName, numberOfStringsTotal));
	}

	public void save(Database db) {
		db.saveTuning(this);
	}

	public void insert(Database db) {
		db.insertTuning(this);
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

	public int getNumberOfStringsTotal() {
		return numberOfStringsTotal;
	}

	public int getNoteByString(int string) {
		return note[string];
	}

	public int getOctaveByString(int string) {
		return octave[string];
	}
}
