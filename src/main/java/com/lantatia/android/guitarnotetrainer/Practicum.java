/*
 * Holds the settings of a practicum profile on top of the Profile base: which of the seven
 * question types are active, play-at-beginning, playing-note detection, the auto-answer wait and
 * the repeat count. Each constructor first allocates the question-type array through create(). It
 * then either applies defaults through init() or copies a Practicum loaded from Database through
 * update(). Loading, saving, inserting and name checks are passed to Database, keyed by the total
 * number of strings. insertProfileAsTroubleSpots combines the stored settings with the in-memory
 * per-fret results into a new record.
 */
package com.lantatia.android.guitarnotetrainer;

import android.content.Context;

public class Practicum extends Profile {
	// for create/update profile
	public final static String DEFAULT_PRACTICUM = "Default";
	/**
	 * Question types 0 to 4 are active by default, and types 5 and 6 are off.
	 */
	private final static int NR_OF_DEFAULT_TOQ = 5; 
	
	// type of questions
	public final static int TOQ_IDENTIFY_FRET = 0;	// identify fret
	public final static int TOQ_LOCATE_NOTE = 1;	// locate note
	public final static int TOQ_IDENTIFY_SAME_NOTES = 2;	// identify the fret of the same note on a different string
	public final static int TOQ_LOCATE_STAFF_NOTE = 3;	// note on the staff
	public final static int TOQ_IDENTIFY_SAME_STAFF_NOTES = 4;	// identify same staff note
	public final static int TOQ_LOCATE_PLAYING_NOTE = 5;
	public final static int TOQ_LOCATE_STAFF_NOTES_IN_ROW = 6;	// note in a row on the staff
	public final static int NR_OF_TOQ = 7;
	
	public final static int MAX_WAITING_TIME_BEFORE_AUTO_ANSWER = 30;	
	public final static int MAX_NR_OF_REPEATING_ANSWER = 4;

	/**
	 * These are the defaults that init() applies: 3 seconds and 1 repetition.
	 */
	private final int WAITING_TIME_BEFORE_AUTO_ANSWER = 3;
	private final int NR_OF_REPEATING_ANSWERS = 1;

	/**
	 * Holds one flag per question type id, with length NR_OF_TOQ.
	 */
	private boolean [] typeOfQuestions;

	// common settings
	private boolean playAtBeginning;				// play at beginning
	private boolean detectPlayingNote;	// automatically detect the playing note
	private int waitingTimeBeforeAutoAnswer;	// in sec.
	private int numberOfRepeatingAnswers;

	/**
	 * Builds a profile from defaults without touching the database.
	 */
	public Practicum(int nrStringsTotal) {
		super(nrStringsTotal, true);
		create();
		init();
	}	

	/**
	 * Loads a stored practicum by its row id. Only insertProfileAsTroubleSpots uses this
	 * constructor.
	 */
	private Practicum(int _id, int nrStringsTotal, Database db) {
		super(nrStringsTotal, false);
		create();
		update(db.loadBasicPracticumById(_id, nrStringsTotal));
	}	
	
	public Practicum(String practicumName, int nrStringsTotal, Database db) {
		super(nrStringsTotal, false);
		create();
		update(db.loadPracticum(practicumName, getNumberOfStringsTotal()));
	}	
	
	/**
	 * Must run before init() or update(), because both write into this array.
	 */
	private void create() {
		typeOfQuestions = new boolean [NR_OF_TOQ]; 
	}
	
	private void init() {
		setName(DEFAULT_PRACTICUM);
		setDefaultTypeOfQuestions();
		playAtBeginning = true;
		detectPlayingNote = true;
		waitingTimeBeforeAutoAnswer = WAITING_TIME_BEFORE_AUTO_ANSWER;
		numberOfRepeatingAnswers = NR_OF_REPEATING_ANSWERS; 
	}

	/**
	 * Copies pr's base data through super.update first, then copies the practicum-specific
	 * settings.
	 */
	public void update(Practicum pr) {
		super.update(pr);
		// Copies the elements instead of assigning pr's array, so later changes to either
		// profile's flags stay separate.
		System.arraycopy(pr.typeOfQuestions, 0, typeOfQuestions, 0, NR_OF_TOQ);  
		playAtBeginning = pr.playAtBeginning;
		detectPlayingNote = pr.detectPlayingNote;
		waitingTimeBeforeAutoAnswer = pr.waitingTimeBeforeAutoAnswer;
		numberOfRepeatingAnswers = pr.numberOfRepeatingAnswers;
	}

	public void load(String name, Database db) { 
		update(db.loadPracticum(name, getNumberOfStringsTotal()));	
	}
	
	public void save(Database db, int fraToSave) {
		db.savePracticum(this, fraToSave);	
	}

	public void insert(Database db) {
		db.insertPracticum(this);
	}
	
	public boolean existent(Database db) {
		return db.isExistentPracticum(get_id(), getNumberOfStringsTotal());
	}
	
	/**
	 * type is a TOQ id from 0 to 6; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public boolean getTypeOfQuestions(int type) {
		return typeOfQuestions[type];
	}
	public void setTypeOfQuestions(int type, boolean active) {
		typeOfQuestions[type] = active;
	}

	private void setDefaultTypeOfQuestions() {
		for(int type = 0; type < NR_OF_TOQ; type++) {
			// For example, type 4 gives 4 < 5, which is active, and type 5 gives false.
			typeOfQuestions[type] = (type < NR_OF_DEFAULT_TOQ) ? true : false;
		}
	}

	public void setPlayAtBeginning(boolean playAtBeginning) {
		this.playAtBeginning = playAtBeginning;
	}
	public boolean getPlayAtBeginning() {
		return playAtBeginning;
	}

	public void setDetectPlayingNote(boolean detectNote) {
		this.detectPlayingNote = detectNote;
	}
	
	public boolean getDetectPlayingNote() {
		return detectPlayingNote;
	}

	public void setWaitingTimeBeforeAutoAnswer(int sec) {
		waitingTimeBeforeAutoAnswer = sec;
	}

	public int getWaitingTimeBeforeAutoAnswer() {
		return waitingTimeBeforeAutoAnswer;
	}

	public void setNumberOfRepeatingAnswers(int repeatingAnswers) {
		this.numberOfRepeatingAnswers = repeatingAnswers;
	}
	
	public int getNumberOfRepeatingAnswers() {
		return numberOfRepeatingAnswers; 
	}

	@Override
	public String getTitle(Context context, int fraStatistics) {
		String resTitle = "";
		// 0: notes, 1: statistics, 2: trouble spots
		switch (fraStatistics) {
		case 0: resTitle = context.getString(R.string.practicumNotesTitle); break;
		case 1: resTitle = context.getString(R.string.practicumStatisticsTitle); break;
		case 2: resTitle = context.getString(R.string.practicumTroubleSpotsTitle); break;
		}  
		return resTitle;
	}
	
	@Override
	public String getModeName(Context context) {
	    return context.getString(R.string.practicum);	
	}
	
	@Override
	public boolean isProfileNameExistent(String profileNewName, Database db) {
    	// NO_ID excludes no row: any practicum of the current string count with this name counts.
    	return db.isPracticumNameExistent(profileNewName, Database.NO_ID, getNumberOfStringsTotal());   
	}
	
	@Override
	public void insertProfileAsTroubleSpots(Database db) {
		// Loading by id means the copy gets the settings as stored in the database, not any
		// unsaved setting changes on this object.
		Practicum pr = new Practicum(get_id(), getNumberOfStringsTotal(), db);
		pr.setName(getName());
		// Overwrites each string and fret of the copy with this profile's state, question count,
		// correct answers and total time.
		for (int string = 0; string < getNumberOfStringsTotal(); string++) {
			for (int fret = 0; fret < getNumberOfFretsTotal(); fret++) {
				pr.getProfileNote(string, fret).setState(getProfileNote(string, fret).getState());
				pr.getProfileNote(string,  fret).setTotalQuestions(getProfileNote(string, fret).getTotalQuestions());
				pr.getProfileNote(string,  fret).setCorrectAnswers(getProfileNote(string, fret).getCorrectAnswers());
				pr.getProfileNote(string,  fret).setTotalTime(getProfileNote(string, fret).getTotalTime());
			}
		}
		// The copy keeps this profile's name, so the inserted record appears under the same name.
		db.insertPracticum(pr);
	}
}
