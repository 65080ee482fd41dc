package com.lantatia.android.guitarnotetrainer;

import java.io.Serializable;

/**
 * One fretboard cell, or one note of a profile: its pitch, a state whose meaning depends on the
 * screen, and the statistics of the questions asked on it.
 */
public class GuitarNote implements Serializable {
	/**
	 * Serialization version. Data serialized under another value is refused when read back.
	 */
	private static final long serialVersionUID = 1L;

	private int note;		// 0..11, C to B
	private int octave;		// scientific octave number
	private int state;
	private int totalQuestions;
	private int correctAnswers;
	private float totalTime;	// in sec.

	/**
	 * Copies every field, so the target stays the same object.
	 */
	public void update(GuitarNote gn) {
		note = gn.note;
		octave = gn.octave;
		state = gn.state;
		totalQuestions = gn.totalQuestions;
		correctAnswers = gn.correctAnswers;
		totalTime = gn.totalTime;
	}

	/**
	 * Pitch and octave are set together. For example, (9, 4) is A4, counting C as 0.
	 */
	public void setGuitarNote(int note, int octave) {
		this.note = note;
		this.octave = octave;
	}

	public int getNote() {
		return note;
	}

	public int getOctave() {
		return octave;
	}

	public void setState(int state) {
		this.state = state;
	}
	public int getState() {
		return state;
	}

	public void setTotalQuestions(int totalQuestions) {
		this.totalQuestions = totalQuestions;
	}
	public int getTotalQuestions() {
		return totalQuestions;
	}

	public void setCorrectAnswers(int correctAnswers) {
		this.correctAnswers = correctAnswers;
	}
	public int getCorrectAnswers() {
		return correctAnswers;
	}

	public void setTotalTime(float totalTime) {
		this.totalTime = totalTime;
	}
	public float getTotalTime() {
		return totalTime;
	}
}
