/*
 * Maps the twelve pitch classes, numbered 0 (C) to 11 (B), to and from short names in English,
 * German and Latin spelling, with sharp or flat variants and Cyrillic forms of the Latin names
 * chosen by the device locale. getName turns an id into a name, and convertAccidentalToUnicode can
 * then swap the trailing # or b for the music sharp or flat sign. getNoteIdByName accepts both the
 * ASCII and the Unicode forms and turns them back into an id. isNaturalNote and isSharpNote
 * classify ids and names. Every member is static, and the only shared state is the constant name
 * tables.
 */
package com.lantatia.android.guitarnotetrainer;

import java.util.Locale;

public class Note {
	/**
	 * BEGIN and END bound the valid ids, and getName checks against them.
	 */
	public final static int BEGIN = 0;
	
	public final static int NR_OF_NOTES = 12;
	public final static int C = 0;
	public final static int Cd = 1;
	public final static int D = 2;
	public final static int Dd = 3;
	public final static int E = 4;
	public final static int F = 5;
	public final static int Fd = 6;
	public final static int G = 7;
	public final static int Gd = 8;
	public final static int A = 9;
	public final static int Ad = 10;
	public final static int B = 11;
	public final static int END = 11;

	// options for naming sharp notes and flat notes
	public final static int SHARP = 0;
	public final static int FLAT = 1;
	/**
	 * getName treats SHARP_AND_FLAT like SHARP, so it gets the sharp spelling.
	 */
	public final static int SHARP_AND_FLAT = 2;

	/**
	 * Each table holds NR_OF_NOTES names in id order, so a note id indexes it directly.
	 */
	private final static String [] englishNoteShortName = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};
	private final static String [] englishNoteShortNameFlat = {"C","Db","D","Eb","E","F","Gb","G","Ab","A","Bb","B"};

	/**
	 * The German tables differ from the English ones only at ids 10 and 11: H is B natural, and in
	 * the flat table B is B flat.
	 */
	private final static String [] germanNoteShortName = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","H"};
	private final static String [] germanNoteShortNameFlat = {"C","Db","D","Eb","E","F","Gb","G","Ab","A","B","H"};

	private final static String [] latinNoteShortName = {"Do","Do#","Re","Re#","Mi","Fa","Fa#","Sol","Sol#","La","La#","Si"};
	/**
	 * The Cyrillic tables mirror the Latin ones entry for entry and are picked only when the
	 * default locale language is "ru".
	 */
	private final static String [] latinNoteShortNameRU = {"До","До#","Ре","Ре#","Ми","Фа","Фа#","Соль","Соль#","Ля","Ля#","Си"};
	private final static String [] latinNoteShortNameFlat = {"Do","Reb","Re","Mib","Mi","Fa","Solb","Sol","Lab","La","Sib","Si"};
	private final static String [] latinNoteShortNameFlatRU = {"До","Реb","Ре","Миb","Ми","Фа","Сольb","Соль","Ляb","Ля","Сиb","Си"};

	public static String getName(int noteId, int sharpOrFlat, int language) {
		String name;
		// An out-of-range id gives "x" rather than an array index exception.
		if (noteId < Note.BEGIN || noteId > Note.END) return "x";
		if (sharpOrFlat == Note.SHARP || sharpOrFlat == Note.SHARP_AND_FLAT) {
			// Language 0 is English, 1 is German, and any other value is Latin. For example,
			// getName(Note.Fd, FLAT, 2) gives "Solb", or "Сольb" on a Russian locale.
			switch (language) {
			case 0: name = englishNoteShortName[noteId]; break;
			case 1: name = germanNoteShortName[noteId]; break;
			default:
				name = Locale.getDefault().getLanguage().equals("ru") ? latinNoteShortNameRU[noteId] : latinNoteShortName[noteId];
				break;
			}
		} else {
			switch (language) {
			case 0: name = englishNoteShortNameFlat[noteId]; break;
			case 1: name = germanNoteShortNameFlat[noteId]; break;
			default:
				name = Locale.getDefault().getLanguage().equals("ru") ? latinNoteShortNameFlatRU[noteId] : latinNoteShortNameFlat[noteId];
				break;
			}
		}
		return name;  
	}
	
	public static String convertAccidentalToUnicode(String str) {
		// Only the last character decides the replacement, so the string must be non-empty. "C#"
		// becomes "C♯" and "Bb" becomes "B♭", while "C" is returned unchanged.
		String append = str.substring(str.length() - 1);
		if(append.equals("#")) str = str.replace("#", "\u266f");	// sharp symbol instead of hash symbol
		else if(append.equals("b")) str = str.replace("b", "\u266d");	// flat symbol instead of b symbol

		return str;
	}

	// check if note is natural (true) or accidental (false)
	public static boolean isNaturalNote(int noteId) {
		// Stays false for the five accidental ids and for any value outside 0..11.
		boolean bClearNote = false;
		switch(noteId) {
		case Note.C:
		case Note.D:
		case Note.E:
		case Note.F:
		case Note.G:
		case Note.A:
		case Note.B:
			bClearNote = true;
			break;
		}
		return bClearNote;
	}

	/**
	 * Returns -1 for any name not listed. Each id accepts the ASCII and Unicode spellings that
	 * getName and convertAccidentalToUnicode can produce.
	 */
	public static int getNoteIdByName(String noteName, int language) {
		int noteId = -1;
		switch (noteName) {
		case "C":
		case "Do":
		case "До": noteId=Note.C; break;
		case "C#":
		case "C\u266f":
		case "D♭":
		case "Db":
		case "Do#":
		case "Do\u266f":
		case "До#":
		case "До\u266f":
		case "Reb":
		case "Re\u266d":
		case "Реb":
		case "Ре♭": noteId=Note.Cd; break;
		case "D":
		case "Re":
		case "Ре": noteId=Note.D; break;
		case "D#":
		case "D\u266f":
		case "Eb":
		case "E♭":
		case "Re#":
		case "Re\u266f":
		case "Mib":
		case "Mi\u266d":
		case "Ре#":
		case "Ре\u266f":
		case "Миb":
		case "Ми♭": noteId=Note.Dd; break;
		case "E":
		case "Mi":
		case "Ми": noteId=Note.E; break;
		case "F":
		case "Fa":
		case "Фа": noteId=Note.F; break;
		case "F#":
		case "F\u266f":
		case "Gb":
		case "G♭":
		case "Fa#":
		case "Fa\u266f":
		case "Solb":
		case "Sol\u266d":
		case "Фа#":
		case "Фа\u266f":
		case "Сольb":
		case "Соль♭": noteId=Note.Fd; break;
		case "G":
		case "Sol":
		case "Соль": noteId=Note.G; break;
		case "G#":
		case "G\u266f":
		case "Ab":
		case "A♭":
		case "Sol#":
		case "Sol\u266f":
		case "Lab":
		case "La\u266d":
		case "Соль#":
		case "Соль\u266f":
		case "Ляb":
		case "Ля♭": noteId=Note.Gd; break;
		case "A":
		case "La":
		case "Ля": noteId=Note.A; break;
		case "A#":
		case "A\u266f":
		case "Bb":
		case "B♭":
		case "La#":
		case "La\u266f":
		case "Sib":
		case "Si\u266d":
		case "Ля#":
		case "Ля\u266f":
		case "Сиb":
		case "Си♭": noteId=Note.Ad; break;
		// Here "B" maps to B natural, and the German check after the switch overrides it.
		// getNoteIdByName("B", 0) gives 11, but getNoteIdByName("B", 1) gives 10.
		case "B":
		case "Si":
		case "H":
		case "Си": noteId=Note.B; break;
		}
		// in German naming "B" is B flat
		if(language == 1 && noteName.equals("B")) noteId=Note.Ad;
		return noteId;
	}

	// check if note is sharp
	public static boolean isSharpNote(String noteName) {
		// Flat spellings, naturals and unknown names all return false, so a false result does not
		// mean the note is flat.
		boolean bSharpNote = false;
		switch (noteName) {
		case "C#":
		case "C\u266f":
		case "D#":
		case "D\u266f":
		case "F#":
		case "F\u266f":
		case "G#":
		case "G\u266f":
		case "A#":
		case "A\u266f":
		case "Do#":
		case "Do\u266f":
		case "Re#":
		case "Re\u266f":
		case "Fa#":
		case "Fa\u266f":
		case "Sol#":
		case "Sol\u266f":
		case "La#":
		case "La\u266f":
		case "До#":
		case "До\u266f":
		case "Ре#":
		case "Ре\u266f":
		case "Фа#":
		case "Фа\u266f":
		case "Соль#":
		case "Соль\u266f":
		case "Ля#":
		case "Ля\u266f": bSharpNote = true; break;		
		}
				return bSharpNote;
	}
}
