package com.lantatia.android.guitarnotetrainer;

import android.content.Context;

public class Trainer extends Profile {
	// for create/update profile
	public final static String DEFAULT_TRAINER = "Default";
	/**
	 * Question types 0 to 7 are enabled by default; the staff notes in a row (8) starts disabled.
	 */
	private final static int NR_OF_DEFAULT_TOQ = 8;

	/**
	 * This must be one more than the highest question type, since it sizes typeOfQuestions.
	 */
	public final static int NR_OF_TOQ = 9;

	private boolean [] typeOfQuestions;

	private boolean playAtBeginning;

	/**
	 * A new default trainer: create must run before init, which writes into the question array.
	 */
	public Trainer(int nrStringsTotal) {
		super(nrStringsTotal, true);
		create();
		init();
	}

	/**
	 * Builds from the basic stored trainer with this id; used only to make a trouble-spots copy.
	 */
	private Trainer(int _id, int nrStringsTotal, Database db) {
		super(nrStringsTotal, false);
		create();
		update(db.loadBasicTrainerById(_id, nrStringsTotal));
	}

	public Trainer(String trainerName, int nrStringsTotal, Database db) {
		super(nrStringsTotal, false);
		create();
		update(db.loadTrainer(trainerName, getNumberOfStringsTotal()));
	}

	private void create() {
		typeOfQuestions = new boolean [NR_OF_TOQ];
	}

	private void init() {
		setName(DEFAULT_TRAINER);
		for (int type = 0; type < NR_OF_TOQ; type++) {
			typeOfQuestions[type] = type < NR_OF_DEFAULT_TOQ;
		}
		playAtBeginning = true;
	}

	public void update(Trainer tr) {
		super.update(tr);
		System.arraycopy(tr.typeOfQuestions, 0, typeOfQuestions, 0, NR_OF_TOQ);
		playAtBeginning = tr.playAtBeginning;
	}

	public void load(String name, Database db) {
		update(db.loadTrainer(name, getNumberOfStringsTotal()));
	}

	public void save(Database db, int fraToSave) {
		db.saveTrainer(this, fraToSave);
	}

	public void insert(Database db) {
		db.insertTrainer(this);
	}

	public boolean existent(Database db) {
		return db.isExistentTrainer(get_id(), getNumberOfStringsTotal());
	}

	public boolean getTypeOfQuestions(int type) {
		return typeOfQuestions[type];
	}
	public void setTypeOfQuestions(int type, boolean active) {
		typeOfQuestions[type] = active;
	}

	public void setPlayAtBeginning(boolean playAtBeginning) {
		this.playAtBeginning = playAtBeginning;
	}
	public boolean getPlayAtBeginning() {
		return playAtBeginning;
	}

	@Override
	public String getTitle(Context context, int fraStatistics) {
		String resTitle = "";
		// 0: notes, 1: statistics, 2: trouble spots
		switch (fraStatistics) {
		case 0: resTitle = context.getString(R.string.trainerNotesTitle); break;
		case 1: resTitle = context.getString(R.string.trainerStatisticsTitle); break;
		case 2: resTitle = context.getString(R.string.trainerTroubleSpotsTitle); break;
		}
		return resTitle;
	}

	@Override
	public String getModeName(Context context) {
		return context.getString(R.string.trainer);
	}

	@Override
	public boolean isProfileNameExistent(String profileNewName, Database db) {
		return db.isTrainerNameExistent(profileNewName, Database.NO_ID, getNumberOfStringsTotal());
	}

	@Override
	public void insertProfileAsTroubleSpots(Database db) {
		Trainer tr = new Trainer(get_id(), getNumberOfStringsTotal(), db);
		tr.setName(getName());
		for (int string = 0; string < getNumberOfStringsTotal(); string++) {
			for (int fret = 0; fret < getNumberOfFretsTotal(); fret++) {
				tr.getProfileNote(string, fret).update(getProfileNote(string, fret));
			}
		}
		db.insertTrainer(tr);
	}
}
