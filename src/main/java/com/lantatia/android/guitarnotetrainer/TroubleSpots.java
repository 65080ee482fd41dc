package com.lantatia.android.guitarnotetrainer;

import java.util.Arrays;

/**
 * The asked notes (state 2) of a profile that went badly, by their share of correct answers and
 * the levels of StatisticsActivity: very bad below BAD_PERCENT, bad below GOOD_PERCENT, good below
 * VERY_GOOD_PERCENT. Notes never asked are no trouble spots.
 */
public class TroubleSpots {
	// kinds of trouble spots
	public final static int NONE = 0;
	public final static int VERY_BAD = 1;
	public final static int BAD = 2;
	public final static int GOOD = 3;

	// kind of every note, [string][fret] with frets 0..nrOfFrets of the container
	private final int[][] spots;

	public TroubleSpots(GuitarSettings gs, ProfileContainer pc) {
		spots = new int[gs.getNumberOfStringsTotal()][pc.getNrOfFrets() + 1];
		for (int string = 0; string < gs.getNumberOfStringsTotal(); string++)
			for (int fret = 0; fret <= pc.getNrOfFrets(); fret++) {
				GuitarNote gn = pc.p.getProfileNote(string, fret);
				if (gn.getState() == Profile.STATE_SELECTED && gn.getTotalQuestions() > 0)
					spots[string][fret] = getKind(gn.getCorrectAnswers() * 100 / gn.getTotalQuestions());
			}
	}

	private int getKind(int percent) {
		if (percent < StatisticsActivity.BAD_PERCENT)
			return VERY_BAD;
		if (percent < StatisticsActivity.GOOD_PERCENT)
			return BAD;
		if (percent < StatisticsActivity.VERY_GOOD_PERCENT)
			return GOOD;
		return NONE;
	}

	/**
	 * The kind of the note; NONE beyond the frets of the container.
	 */
	public int getTroubleSpot(int string, int fret) {
		return fret < spots[string].length ? spots[string][fret] : NONE;
	}

	public int getNumberOfTroubleSpots(int kind) {
		int count = 0;
		for (int[] frets : spots)
			for (int spot : frets)
				if (spot == kind)
					count++;
		return count;
	}

	public boolean isEmptyTroubleSpots() {
		return getNumberOfTroubleSpots(VERY_BAD) + getNumberOfTroubleSpots(BAD) + getNumberOfTroubleSpots(GOOD) == 0;
	}

	/**
	 * After the statistics are reset no note was asked, so none is a trouble spot.
	 */
	public void resetTroubleSpots() {
		for (int[] frets : spots)
			Arrays.fill(frets, NONE);
	}
}
