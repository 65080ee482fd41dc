package com.lantatia.android.guitarnotetrainer;

import android.content.Context;

import java.io.Serializable;

/**
 * The display settings each mode keeps for itself. Note naming, octave naming and clef have no
 * column of their own: they travel in the extra_data text as "noteNaming,octaveNaming,clef".
 */
public class ModeSettings implements Serializable {
	private static final long serialVersionUID = 1L;

	// note naming: 0 English, 1 German, 2 Latin
	private int noteNaming = 0;
	// octave naming: 0 traditional, 1 scientific
	private int octaveNaming = 1;
	// clef: 0 treble 8vb, 1 bass, 2 classic treble
	private int clef = 1;
	// accidental symbol: Note.SHARP, Note.FLAT or Note.SHARP_AND_FLAT
	private int accidentalSymbol = Note.SHARP;
	// font size: 0 small, 1 normal, 2 large, 3 huge
	private int fontSizeOnFretboard = 1;
	// 0 plain, otherwise piano colours
	private int noteBtnColor = 0;
	// layout btn_note_scheme0..2
	private int noteBtnArrange = 0;

	public void update(ModeSettings ms) {
		noteNaming = ms.noteNaming;
		octaveNaming = ms.octaveNaming;
		clef = ms.clef;
		accidentalSymbol = ms.accidentalSymbol;
		fontSizeOnFretboard = ms.fontSizeOnFretboard;
		noteBtnColor = ms.noteBtnColor;
		noteBtnArrange = ms.noteBtnArrange;
	}

	public String getExtraData() {
		return noteNaming + "," + octaveNaming + "," + clef;
	}

	/**
	 * Reads the text getExtraData writes; values it does not hold keep their defaults.
	 */
	public void setExtraData(String extraData) {
		String[] values = extraData.split(",");
		if (values.length == 3) {
			noteNaming = Integer.parseInt(values[0]);
			octaveNaming = Integer.parseInt(values[1]);
			clef = Integer.parseInt(values[2]);
		}
	}

	/**
	 * The note's name without octave, spelled as the accidental symbol says; with isSufix an
	 * accidental is written out as a word after the natural note ("C sharp").
	 */
	public String getFormattedNote(int note, boolean isSufix, Context context) {
		if (Note.isNaturalNote(note))
			return Note.getName(note, Note.SHARP, noteNaming);

		String sharp, flat;
		if (isSufix) {
			String[] sharpFlat = context.getResources().getStringArray(R.array.sharpFlat);
			sharp = context.getString(R.string.note_sufix, Note.getName(note - 1, Note.SHARP, noteNaming), sharpFlat[0]);
			flat = context.getString(R.string.note_sufix, Note.getName((note + 1) % Note.NR_OF_NOTES, Note.SHARP, noteNaming), sharpFlat[1]);
		} else {
			sharp = Note.convertAccidentalToUnicode(Note.getName(note, Note.SHARP, noteNaming));
			flat = Note.convertAccidentalToUnicode(Note.getName(note, Note.FLAT, noteNaming));
		}

		switch (accidentalSymbol) {
		case Note.FLAT: return flat;
		case Note.SHARP_AND_FLAT: return context.getString(R.string.note_sufix_slash, sharp, flat);
		default: return sharp;
		}
	}

	public int getNoteNaming() {
		return noteNaming;
	}
	public void setNoteNaming(int noteNaming) {
		this.noteNaming = noteNaming;
	}

	public int getOctaveNaming() {
		return octaveNaming;
	}
	public void setOctaveNaming(int octaveNaming) {
		this.octaveNaming = octaveNaming;
	}

	public int getClef() {
		return clef;
	}
	public void setClef(int clef) {
		this.clef = clef;
	}

	public int getAccidentalSymbol() {
		return accidentalSymbol;
	}
	public void setAccidentalSymbol(int accidentalSymbol) {
		this.accidentalSymbol = accidentalSymbol;
	}

	public int getFontSizeOnFretboard() {
		return fontSizeOnFretboard;
	}
	public void setFontSizeOnFretboard(int fontSizeOnFretboard) {
		this.fontSizeOnFretboard = fontSizeOnFretboard;
	}

	public int getNoteBtnColor() {
		return noteBtnColor;
	}
	public void setNoteBtnColor(int noteBtnColor) {
		this.noteBtnColor = noteBtnColor;
	}

	public int getNoteBtnArrange() {
		return noteBtnArrange;
	}
	public void setNoteBtnArrange(int noteBtnArrange) {
		this.noteBtnArrange = noteBtnArrange;
	}
}
