/*
 * Holds the saved state of one game and turns its array fields into and out of comma separated
 * text for storage. A game is built empty for a string count, then filled by update from a loaded
 * Game or by the setters; the Database methods read and write it through the getters, including
 * the three text forms. profileNotes holds one GuitarNote per string and fret, created once in the
 * constructor and afterwards only updated in place, so references handed out by getProfileNote
 * still belong to this game after update.
 */
package com.lantatia.android.guitarnotetrainer;

/**
 * The saved game of one tuning and string count. The ticks, the two counters and the state of the
 * running question are kept as comma separated text (tick_state, extra_counts, extra_data).
 */
public class Game {
	// 3 ticks in the first tour, up to 5 in the last
	private final static int NR_OF_TICKS = 5;
	private final static int NR_OF_RANDOM_NAMES = 2;
	private final static int NR_OF_CUT_NOTE_BTNS = 5;

	/**
	 * Starts as Database.NO_ID; load_id and set_id give it a row id.
	 */
	private int _id;
	private String tuningName;
	private final int numberOfStringsTotal;
	private boolean isPaused;
	private int tour, turn;
	private final int[] tickState = new int[NR_OF_TICKS];	// 0 empty, 1 correct, 2 wrong
	private int bestScore, score, level;
	private int timeOut;		// seconds left of the running question
	private int countdown;		// answer time limit in seconds
	private int successiveAnswersCount;
	private int nrOfFrets;
	/**
	 * Sized strings by Profile.NR_OF_FRETS_TOTAL, not by nrOfFrets.
	 */
	private final GuitarNote[][] profileNotes;

	// extra_counts
	private int consecutiveSameWayAnswersCnt;
	private int answersSinceIncorrectNoteWasDetectedCnt;
	// extra_data: randNote, the random names, the cut note buttons
	private int randNote;
	private final int[] randomNamesForRightNoteQuestion = new int[NR_OF_RANDOM_NAMES];
	private final int[] btnsForCutNoteQuestion = new int[NR_OF_CUT_NOTE_BTNS];

	/**
	 * Fills every cell so that update can copy into them; randNote and the cut note buttons start
	 * at -1 and the ticks at 0.
	 */
	public Game(int nrStringsTotal) {
		numberOfStringsTotal = nrStringsTotal;
		profileNotes = new GuitarNote[nrStringsTotal][Profile.NR_OF_FRETS_TOTAL];
		for (int string = 0; string < nrStringsTotal; string++) {
			for (int fret = 0; fret < Profile.NR_OF_FRETS_TOTAL; fret++) {
				profileNotes[string][fret] = new GuitarNote();
			}
		}
		_id = Database.NO_ID;
		tuningName = Tuning.DEFAULT_TUNING;
		randNote = -1;
		initTicks();
		initShortQuestionBtns();
	}

	public Game(String tuningName, int nrStringsTotal, Database db) {
		this(nrStringsTotal);
		// Copies from the second Game that loadGame returns for this tuning and string count.
		update(db.loadGame(tuningName, nrStringsTotal));
	}

	/**
	 * numberOfStringsTotal is final and not copied; g must have at least as many strings, or the
	 * profile loop throws ArrayIndexOutOfBoundsException. The three arrays pass through their text
	 * forms, so they are copied by value.
	 */
	public void update(Game g) {
		_id = g._id;
		tuningName = g.tuningName;
		isPaused = g.isPaused;
		tour = g.tour;
		turn = g.turn;
		bestScore = g.bestScore;
		score = g.score;
		level = g.level;
		timeOut = g.timeOut;
		countdown = g.countdown;
		successiveAnswersCount = g.successiveAnswersCount;
		nrOfFrets = g.nrOfFrets;
		setTickStateFromString(g.getTickStateAsString());
		setExtraCntFromString(g.getExtraCntAsString());
		setExtraDataFromString(g.getExtraDataAsString());
		for (int string = 0; string < numberOfStringsTotal; string++) {
			for (int fret = 0; fret < Profile.NR_OF_FRETS_TOTAL; fret++) {
				profileNotes[string][fret].update(g.profileNotes[string][fret]);
			}
		}
	}

	public void insert(Database db) {
		db.insertGame(this);
	}

	/**
	 * Looks up the row id by tuning name and string count, the same key the loading constructor
	 * uses.
	 */
	public void load_id(Database db) {
		_id = db.loadGame_id(tuningName, numberOfStringsTotal);
	}

	public void save(Database db) {
		db.saveGame(this);
	}

	public void saveState(Database db) {
		db.saveGameState(this);
	}

	public void saveBestScore(Database db) {
		db.saveGameBestScore(this);
	}

	/**
	 * A game saved for another number of frets can't be resumed: it is kept for the new number,
	 * not paused.
	 */
	public void reset(int nrOfFrets, Database db) {
		this.nrOfFrets = nrOfFrets;
		isPaused = false;
		db.saveGameNrOfFrets(this);
		db.saveGameState(this);
	}

	/**
	 * Joins the values with commas and no spaces, e.g. 7, 3, 9 gives "7,3,9"; no values give an
	 * empty string.
	 */
	private static String toText(int... values) {
		StringBuilder sb = new StringBuilder();
		for (int value : values) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * Splits on commas and parses each item; any item that is not a whole number makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private static int[] fromText(String text) {
		String[] items = text.split(",");
		int[] values = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			values[i] = Integer.parseInt(items[i]);
		}
		return values;
	}

	public void initTicks() {
		for (int tick = 0; tick < NR_OF_TICKS; tick++) {
			tickState[tick] = 0;
		}
	}

	public int getTickState(int tick) {
		return tickState[tick];
	}
	public void setTickState(int tick, int state) {
		tickState[tick] = state;
	}

	public String getTickStateAsString() {
		return toText(tickState);
	}
	public void setTickStateFromString(String text) {
		// The text needs at least NR_OF_TICKS values; extra ones are ignored, and fewer make
		// arraycopy throw.
		System.arraycopy(fromText(text), 0, tickState, 0, NR_OF_TICKS);
	}

	public String getExtraCntAsString() {
		// Two values in this order; setExtraCntFromString reads them back by position.
		return toText(consecutiveSameWayAnswersCnt, answersSinceIncorrectNoteWasDetectedCnt);
	}
	public void setExtraCntFromString(String text) {
		int[] values = fromText(text);
		consecutiveSameWayAnswersCnt = values[0];
		answersSinceIncorrectNoteWasDetectedCnt = values[1];
	}

	public String getExtraDataAsString() {
		// Eight values: randNote, then the two random names, then the five cut note buttons, e.g.
		// 7,3,9,-1,-1,-1,-1,-1 when no cut note button is in use.
		return toText(randNote) + "," + toText(randomNamesForRightNoteQuestion) + "," + toText(btnsForCutNoteQuestion);
	}
	public void setExtraDataFromString(String text) {
		int[] values = fromText(text);
		randNote = values[0];
		// The offsets follow the layout written above: names from index 1, buttons from 1 +
		// NR_OF_RANDOM_NAMES = 3.
		System.arraycopy(values, 1, randomNamesForRightNoteQuestion, 0, NR_OF_RANDOM_NAMES);
		System.arraycopy(values, 1 + NR_OF_RANDOM_NAMES, btnsForCutNoteQuestion, 0, NR_OF_CUT_NOTE_BTNS);
	}

	/**
	 * Marks every cut note button as unused (-1).
	 */
	public void initShortQuestionBtns() {
		for (int btn = 0; btn < NR_OF_CUT_NOTE_BTNS; btn++) {
			btnsForCutNoteQuestion[btn] = -1;
		}
	}

	/**
	 * btn is 0..4; -1 marks an unused button.
	 */
	public int getBtnsForCutNoteQuestion(int btn) {
		return btnsForCutNoteQuestion[btn];
	}
	public void setBtnsForCutNoteQuestion(int btn, int note) {
		btnsForCutNoteQuestion[btn] = note;
	}

	public int getRandomNamesForRightNoteQuestion(int i) {
		return randomNamesForRightNoteQuestion[i];
	}
	/**
	 * i is 0 or 1, one per random name.
	 */
	public void setRandomNamesForRightNoteQuestion(int i, int noteIdx) {
		randomNamesForRightNoteQuestion[i] = noteIdx;
	}

	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}

	public String getTuningName() {
		return tuningName;
	}
	public void setTuningName(String tuningName) {
		this.tuningName = tuningName;
	}

	public int getNumberOfStringsTotal() {
		return numberOfStringsTotal;
	}

	public boolean getIsPaused() {
		return isPaused;
	}
	public void setIsPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}

	public int getTour() {
		return tour;
	}
	public void setTour(int tour) {
		this.tour = tour;
	}

	public int getTurn() {
		return turn;
	}
	public void setTurn(int turn) {
		this.turn = turn;
	}

	public int getBestScore() {
		return bestScore;
	}
	public void setBestScore(int bestScore) {
		this.bestScore = bestScore;
	}

	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}

	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}

	public int getTimeOut() {
		return timeOut;
	}
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public int getCountdown() {
		return countdown;
	}
	public void setCountdown(int countdown) {
		this.countdown = countdown;
	}

	public int getSuccessiveAnswersCount() {
		return successiveAnswersCount;
	}
	public void setSuccessiveAnswersCount(int successiveAnswersCount) {
		this.successiveAnswersCount = successiveAnswersCount;
	}

	public int getNrOfFrets() {
		return nrOfFrets;
	}
	public void setNrOfFrets(int nrOfFrets) {
		this.nrOfFrets = nrOfFrets;
	}

	public int getRandNote() {
		return randNote;
	}
	public void setRandNote(int randNote) {
		this.randNote = randNote;
	}

	public int getConsecutiveSameWayAnswersCnt() {
		return consecutiveSameWayAnswersCnt;
	}
	public void setConsecutiveSameWayAnswersCnt(int cnt) {
		consecutiveSameWayAnswersCnt = cnt;
	}

	public int getAnswersSinceIncorrectNoteWasDetectedCnt() {
		return answersSinceIncorrectNoteWasDetectedCnt;
	}
	public void setAnswersSinceIncorrectNoteWasDetectedCnt(int cnt) {
		answersSinceIncorrectNoteWasDetectedCnt = cnt;
	}

	/**
	 * Returns the live cell, so changes to it change this game.
	 */
	public GuitarNote getProfileNote(int string, int fret) {
		return profileNotes[string][fret];
	}

	/**
	 * The array itself, not a copy.
	 */
	public GuitarNote[][] getProfileNotes() {
		return profileNotes;
	}
}
