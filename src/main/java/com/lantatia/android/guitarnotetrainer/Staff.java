/*
 * Builds music-staff text out of single font characters and shows it in a dialog, either one note
 * at a time or as a row of notes. Octave, clef and semitone are turned into row and column indices
 * of glyph lookup tables. The strings are assembled from those glyphs plus padding characters, and
 * the font asset and dip size are chosen from the same inputs. addStaffNotesInRowToDlg fills three
 * parallel strings and stores the notes TextView, its spannable and the per-note accidental
 * choices; updateStaffNotesInRowSpan and getAccidentSymbolTypeList read that state, so they must
 * be called after it. buildDialog sets the dialog's key handling, window flags and position.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class Staff {
	/**
	 * Set by addStaffNotesInRowToDlg, together with the spannable and the list below. Until that
	 * call they are null, so updateStaffNotesInRowSpan and getAccidentSymbolTypeList can only be
	 * used after it.
	 */
	private TextView tvStaffNotesInRow;
	/**
	 * Wraps the notes-row text so updateStaffNotesInRowSpan can colour single note glyphs; spans
	 * added to it stay until addStaffNotesInRowToDlg builds a new one.
	 */
	private Spannable spannableStaffNotesInRow;
	/**
	 * The spelling used for each note of the last row built: the ModeSettings value, or a random 0
	 * or 1 when that value is 2. It is recorded for natural notes too, so index i matches
	 * selectedNotesList index i.
	 */
	private ArrayList<Integer> accidentSymbolTypeList;
	
	/**
	 * Values for the type argument of addStaffNoteToDlg. Only IS_NARROW selects the narrow string
	 * layout; the other two only change font sizes and the separator handling.
	 */
	public static final int WITH_TITLE_NO_NARROW = 0;
	public static final int NO_TITLE_NO_NARROW = 1;
	public static final int IS_NARROW = 2;
	
	/**
	 * Text sizes in dip, passed to setTextSize with COMPLEX_UNIT_DIP. The TABLET set mirrors the
	 * phone set below it, and inside each set later checks in addStaffNoteToDlg can overwrite
	 * earlier ones.
	 */
	private final float FONT_SIZE_TABLET = 135;
	private final float FONT_SIZE_TABLET_NARROW = 106;
	private final float FONT_SIZE_TABLET_3LINE_FIRST_NOTES = 130;
	private final float FONT_SIZE_TABLET_3LINE = 115;
	private final float FONT_SIZE_TABLET_WITH_TITLE_CONTRA_FIRST_NOTES = 127;
	private final float FONT_SIZE_TABLET_NO_TITLE_CONTRA_FIRST_NOTES = 122;
	private final float FONT_SIZE_TABLET_NO_TITLE_CONTRA = 130;
	private final float FONT_SIZE_TABLET_NO_TITLE_3LINE_FIRST_NOTES = 122;
	private final float FONT_SIZE_TABLET_NO_TITLE_3LINE = 108;
	private final float FONT_SIZE_TABLET_BASS_1LINE = 130;
	private final float FONT_SIZE_TABLET_BASS_NO_TITLE_1LINE = 130;
	private final float FONT_SIZE_TABLET_IN_ROW = 132;
	
	private final float FONT_SIZE = 75;
	private final float FONT_SIZE_IN_ROW = 66;
	private final float FONT_SIZE_NARROW = 59;
	private final float FONT_SIZE_NARROW_BASS = 55;
	public static final float FONT_SIZE_NARROW_3LINE = 55;		
	private final float FONT_SIZE_3LINE = 60;
	private final float FONT_SIZE_3LINE_FIRST_NOTES = 69;
	private final float FONT_SIZE_WITH_TITLE_CONTRA_FIRST_NOTES = 68;
	private final float FONT_SIZE_NO_TITLE_CONTRA_FIRST_NOTES = 61;
	private final float FONT_SIZE_NO_TITLE_CONTRA = 69;
	private final float FONT_SIZE_NO_TITLE_2LINE = 70;
	private final float FONT_SIZE_NO_TITLE_3LINE_FIRST_NOTES = 62;
	private final float FONT_SIZE_NO_TITLE_3LINE = 55;
	private final float FONT_SIZE_BASS_1LINE = 72;
	private final float FONT_SIZE_BASS_NO_TITLE_1LINE = 65;
	
				
	/**
	 * Single characters drawn as staff symbols by the Hymnus font assets. The _TRANSPARENT
	 * variants sit in the notes and ottava strings at the positions where the staff-lines string
	 * holds the visible symbol, so per-note character positions line up.
	 */
	private final String STAFF = "-";
	private final String STAFF_TRANSPARENT = "0";

	private final String STAFF_SHORT = "=";
	private final String STAFF_SHORT_2 = "_";
	private final String STAFF_SHORT_2_TRANSPARENT = ".";

	private final String STAFF_END = "\\";
	
	private final String TREBLE_CLEF = "!";
	private final String TREBLE_CLEF_LOW_8 = "\u001f";
	private final String TREBLE_CLEF_LOW_8_TRANSPARENT = "?";
	private final String BASS_CLEF_LOW_8 = "\u0019";
	private final String BASS_CLEF_LOW_8_TRANSPARENT = "#";
	
	/**
	 * Ottava markers as stored in the ottava tables; addStaffNotesInRowToDlg compares consecutive
	 * markers to decide when a dotted continuation or its end is drawn.
	 */
	private final String OTTAVA_8VA = "I";
	private final String OTTAVA_8VB = "J";
	private final String OTTAVA_15MA = "K";
	private final String OTTAVA_15MB = "L";
	
	/**
	 * The A forms follow OTTAVA_8VA or OTTAVA_15MA and the B forms follow OTTAVA_8VB or
	 * OTTAVA_15MB; the END forms close a run of equal markers.
	 */
	private final String DOTTED_LINE_END_A = "N";
	private final String DOTTED_LINE_END_B = "X";
	
	private final String DOTTED_LINE_A = "M";
	private final String DOTTED_LINE_B = "W";
	
	
	private final int C = 0;
	private final int D = 1;
	private final int E = 2;
	private final int F = 3;
	private final int G = 4;
	private final int A = 5;
	private final int B = 6;

	private final int BASS_FONT_ARRAY_ADAPTER = 6;
	
	/**
	 * Glyph of each natural note, indexed [row][column]. The row comes from octave and clef: rows
	 * 0-5 are treble, row 6 is octave 0 and rows 7-10 are bass octaves 1-4. The column comes from
	 * getNoteAdapterForStaffArrays. All the 11-row tables below share this indexing.
	 */
	private final String[][] noteFont = new String[][] 
	{ 	//octave/note     ""/C ""/D  ""/E ""/F ""/G ""/A ""/B
		{"\u0190", "\u0191", "\u0192", "\u0193", "\u0194", "\u0195", "\u0196"},
		{"\u0122", "\u0123", "\u0124", "\u0125", "\u0126", "\u0127",     "b"},	// 1
		{"c",      "d",      "e",      "f",      "g",      "a",          "h"},	// 2
		{"i",      "j",      "k",      "\u0104", "\u0105", "\u0106", "\u0107"},// 3
		{"\u0108", "\u0109", "\u010a", "\u010b", "\u010c", "\u010d", "\u010e"},// 4
		{"\u016c", "\u016d", "\u016e", "\u016f", "\u0170", "\u0171", "\u0172"},// 5
		{"\u0195", "\u0196", "\u0122", "\u0123", "\u0124", "\u0125", "\u0126"},//     clef adapter for bass, ""= octave 5
		{"\u0127",     "b",      "c",      "d",      "e",      "f",      "g"},// 1	
		{"a",          "h",      "i",      "j",      "k",     "\u0104", "\u0105" },// 2	
		{"\u0106", "\u0107", "\u0108", "\u0109", "\u010a", "\u010b", "\u010c"},// 3
		{"\u010d", "\u010e", "\u016c", "\u016d", "\u016e", "\u016f", "\u0170"}// 4
	};

	
	/**
	 * Sharp glyph drawn before the natural glyph of the same column. The E and B columns are empty
	 * because a sharp takes the column of the natural below it, which for semitones 1, 3, 6, 8 and
	 * 10 is C, D, F, G or A.
	 */
	private final String[][] sharpFont = new String[][] 
	{ 	//octave/note     Cis Dis  Eis Fis Gis Ais Bis
		{"\u019a", "\u019b", "",    "\u019d", "\u019e", "\u019f", ""},
		{"\u012c", "\u012d", "",      "\u012f", "\u0130", "\u0131", ""},	// 1
		{"\u00c0", "\u00c1", "",      "\u00c3", "\u00c4", "\u00c5", ""},	// 2
		{"\u00c7", "\u00c8", "",      "\u00ca", "\u00cb",     "\u0110", ""},// 3
		{"\u0112", "\u0113", "",      "\u0115", "\u0116", "\u0117", ""},// 4
		{"\u0179", "\u017a", "",      "\u017c", "\u017d", "\u017e", ""},// 5
		{"\u019f", "\u01a0", "",      "\u012d", "\u012e", "\u012f", ""},//  clef adapter for bass, ""= octave 5
		{"\u0131",     "\u00bf",      "",      "\u00c1", "\u00c2", "\u00c3", ""},// 1	
		{"\u00c5", "\u00c6", "",      "\u00c8", "\u00c9", "\u00ca", ""	},// 2	
		{"\u0110", "\u0111", "",     "\u0113", "\u0114", "\u0115", ""},// 3
		{"\u0117", "\u0118", "",      "\u017a", "\u017b", "\u017c", ""}// 4
	};
	
	/**
	 * Flat glyph read one column to the right of the note's adapter column, so semitone 1 reads
	 * column 1 (D). The C and F columns are empty because no accidental semitone lands there.
	 */
	private final String[][] flatFont = new String[][] 
	{ 	//octave/note      ""/C Des  ""/D Es  ""/E ""/F Ges  ""/G Aes  ""/A 	""/B
		{"",  "\u01a5", "\u01a6", "",  "\u01a8", "\u01a9", "\u01aa"},
		{"",  "\u0137", "\u0138", "",  "\u013a", "\u013b", "\u00cc"},    // 1
		{"",  "\u00ce", "\u00cf", "",  "\u00d1", "\u00d2", "\u00d3"},    // 2
		{"",  "\u00d5", "\u00d6", "",  "\u0119", "\u011a", "\u011b"},    // 3
		{"",  "\u011d", "\u011e", "",  "\u0120", "\u0121", "\u0122"},    // 4
		{"",  "\u0187", "\u0188", "",  "\u018a", "\u018b", "\u018c"},    // 5
		{"",  "\u01aa", "\u0136", "",  "\u0138", "\u0139", "\u013a"},    // clef adapter for bass, ""= octave 5
		{"",  "\u00cc", "\u00cd", "",  "\u00cf", "\u00d0", "\u00d1"},    // 1	
		{"",  "\u00d3", "\u00d4", "",  "\u00d6", "\u00d7", "\u0119"},    // 2	
		{"",  "\u011b", "\u011c", "",  "\u011e", "\u011f", "\u0120"},    // 3
		{"",  "\u0122", "\u0186", "",  "\u0188", "\u0189", "\u018a"}     // 4
	};

	
	/**
	 * Ledger symbol for each natural note in the row view; STAFF means no extra ledger.
	 * staffLinesAccidental differs from this table only at column 2 of rows 0 and 1, which is what
	 * flat spellings of semitone 3 read.
	 */
	private final String[][] staffLines = new String[][] 
	{ 	//octave/note     ""/C ""/D  ""/E ""/F ""/G ""/A ""/B        
		{"4",      STAFF, "6",      "6",      "5",      "5",      "4"},
		{"4",      STAFF, "6",      "6",      "5",      "5",      "4"},	// 1
		{"4",      STAFF, STAFF,    STAFF,    STAFF,    STAFF,    STAFF},	// 2
		{STAFF,    STAFF, STAFF,    STAFF,    STAFF,    "1",      "1"},// 3
		{"2",      "2",   "3",      STAFF,    STAFF,    "1",      "1"},// 4
		{"2",      "2",   "3",      STAFF,    STAFF,    "1",      "1"},// 5
		{"5",      "4",   "4",      STAFF,    STAFF,    STAFF,    STAFF},//     clef adapter for bass, ""= octave 5
		{"5",      "4",   "4",      STAFF,    STAFF,    STAFF,    STAFF},// 1	
		{STAFF,    STAFF, STAFF,    STAFF,    STAFF,    STAFF,    STAFF},// 2	
		{"1",      "1",   "2",      "2",      "3",      "3",      "7"},// 3
		{"1",      "1",   "2",      "2",      "3",      "3",      "7"}// 4
	};

	private final String[][] staffLinesAccidental = new String[][] 
	{ 	//octave/note     ""/C ""/D  ""/E ""/F ""/G ""/A ""/B        
		{"4",      STAFF, STAFF,      "6",      "5",      "5",      "4"},
		{"4",      STAFF, STAFF,      "6",      "5",      "5",      "4"},	// 1
		{"4",      STAFF, STAFF,      STAFF,    STAFF,    STAFF,    STAFF},	// 2
		{STAFF,    STAFF, STAFF,    STAFF,    STAFF,    "1",      "1"},// 3
		{"2",      "2",   "3",      STAFF,    STAFF,    "1",      "1"},// 4
		{"2",      "2",   "3",      STAFF,    STAFF,    "1",      "1"},// 5
		{"5",      "4",   "4",      STAFF,    STAFF,    STAFF,    STAFF},//     clef adapter for bass, ""= octave 5
		{"5",      "4",   "4",      STAFF,    STAFF,    STAFF,    STAFF},// 1	
		{STAFF,    STAFF, STAFF,    STAFF,    STAFF,    STAFF,    STAFF},// 2	
		{"1",      "1",   "2",      "2",      "3",      "3",      "7"},// 3
		{"1",      "1",   "2",      "2",      "3",      "3",      "7"}// 4
	};
	
	/**
	 * Row-view glyphs. Unlike noteFont, rows 0 and 1, 4 and 5, 6 and 7, and 9 and 10 are
	 * identical, as in the sharp and flat row tables below, so those octave pairs draw the same
	 * glyphs in the row view.
	 */
	private final String[][] notesInTurnFont = new String[][] 
	{ 	//octave/note     ""/C ""/D  ""/E ""/F ""/G ""/A ""/B
		{"c", "d",      "\u0124", "\u0125", "\u0126", "\u0127",     "b"},
		{"c", "d",      "\u0124", "\u0125", "\u0126", "\u0127",     "b"},	// 1
		{"c", "d",      "e",    "f",    "g",    "a",       "h"},	// 2
		{"i", "j",      "k",    "\u0104", "\u0105", "\u0106", "\u0107"},// 3
		{"\u0108", "\u0109","\u010a", "\u0104", "\u0105", "\u0106", "\u0107"},// 4
		{"\u0108", "\u0109","\u010a", "\u0104", "\u0105", "\u0106", "\u0107"},// 5
		{"\u0127",     "b",    "c",    "d",    "e",    "f",    "g"},//     clef adapter for bass, ""= octave 5
		{"\u0127",     "b",    "c",    "d",    "e",    "f",    "g"},// 1	
		{"a",     "h",    "i",    "j",    "k",    "\u0104","\u0105"},// 2	
		{"\u0106","\u0107","\u0108","\u0109","\u010a","\u010b","\u010c"},// 3
		{"\u0106","\u0107","\u0108","\u0109","\u010a","\u010b","\u010c"}// 4
	};

	private final String[][] sharpNotesInTurnFont = new String[][] 
	{ 	//octave/note     Cis Dis  Eis Fis Gis Ais Bis
		{"\u00c0", "\u00c1", "",    "\u012f", "\u0130", "\u0131", ""},
		{"\u00c0", "\u00c1", "",    "\u012f", "\u0130", "\u0131", ""},	// 1
		{"\u00c0", "\u00c1", "",    "\u00c3", "\u00c4", "\u00c5", ""},	// 2
		{"\u00c7", "\u00c8", "",    "\u00ca", "\u00cb", "\u0110", ""},// 3
		{"\u0112", "\u0113", "",    "\u00ca", "\u00cb", "\u0110", ""},// 4
		{"\u0112", "\u0113", "",    "\u00ca", "\u00cb", "\u0110", ""},// 5
		{"\u0131", "\u00bf", "",    "\u00c1", "\u00c2", "\u00c3", ""},// clef adapter for bass, ""= octave 5
		{"\u0131", "\u00bf", "",    "\u00c1", "\u00c2", "\u00c3", ""},// 1	
		{"\u00c5", "\u00c6", "",    "\u00c8", "\u00c9", "\u00ca", ""},// 2	
		{"\u0110", "\u0111", "",    "\u0113", "\u0114", "\u0115", ""},// 3
		{"\u0110", "\u0111", "",    "\u0113", "\u0114", "\u0115", ""}// 4
	};
	
	private final String[][] flatNotesInTurnFont = new String[][] 
	{ 	//octave/note      ""/C Des  ""/D Es  ""/E ""/F Ges  ""/G Aes  ""/A 	""/B
		{"",  "\u00ce", "\u00cf",     "",  "\u013a", "\u013b", "\u00cc"},
		{"",  "\u00ce", "\u00cf",     "",  "\u013a", "\u013b", "\u00cc"},    // 1
		{"",  "\u00ce", "\u00cf",     "",  "\u00d1", "\u00d2", "\u00d3"},    // 2
		{"",  "\u00d5", "\u00d6",     "",  "\u0119", "\u011a", "\u011b"},    // 3
		{"", "\u011d", "\u011e",   "", "\u0119", "\u011a", "\u011b"},    // 4
		{"", "\u011d", "\u011e",   "", "\u0119", "\u011a", "\u011b"},    // 5
		{"", "\u00cc", "\u00cd",   "", "\u00cf", "\u00d0", "\u00d1"},    // clef adapter for bass, ""= octave 5
		{"", "\u00cc", "\u00cd",   "", "\u00cf", "\u00d0", "\u00d1"},    // 1	
		{"", "\u00d3", "\u00d4",   "",     "\u00d6", "\u00d7", "\u0119"},// 2	
		{"", "\u011b", "\u011c",   "",     "\u011e", "\u011f", "\u0120"},// 3
		{"", "\u011b", "\u011c",   "",     "\u011e", "\u011f", "\u0120"}// 4
	};

	
	/**
	 * Ottava marker per note for clefs 0 and 1, indexed like noteFont, with STAFF_TRANSPARENT
	 * meaning none. The first loop of addStaffNotesInRowToDlg scans it to decide whether the
	 * ottava line is built at all.
	 */
	private final String[][] ottavaSymbols = new String[][] 
	{ 	//octave/note     ""/C ""/D  ""/E  ""/F  ""/G  ""/A  ""/B        
		{OTTAVA_15MB, OTTAVA_15MB, OTTAVA_8VB, OTTAVA_8VB, OTTAVA_8VB, OTTAVA_8VB, OTTAVA_8VB},
		{OTTAVA_8VB,  OTTAVA_8VB,  STAFF_TRANSPARENT, STAFF_TRANSPARENT, STAFF_TRANSPARENT, STAFF_TRANSPARENT, STAFF_TRANSPARENT},	// 1
		{STAFF_TRANSPARENT,  STAFF_TRANSPARENT, STAFF_TRANSPARENT,    STAFF_TRANSPARENT,    STAFF_TRANSPARENT,    STAFF_TRANSPARENT,    STAFF_TRANSPARENT},	// 2
		{STAFF_TRANSPARENT,    STAFF_TRANSPARENT, STAFF_TRANSPARENT,    STAFF_TRANSPARENT,    STAFF_TRANSPARENT,    STAFF_TRANSPARENT,    STAFF_TRANSPARENT},// 3
		{STAFF_TRANSPARENT,    STAFF_TRANSPARENT,   STAFF_TRANSPARENT,      OTTAVA_8VA,   OTTAVA_8VA,       OTTAVA_8VA, OTTAVA_8VA},// 4
		{OTTAVA_8VA,    OTTAVA_8VA,   OTTAVA_8VA,      OTTAVA_15MA,   OTTAVA_15MA,       OTTAVA_15MA, OTTAVA_15MA},// 5
		{OTTAVA_8VB,  OTTAVA_8VB,  OTTAVA_8VB, OTTAVA_8VB, OTTAVA_8VB, OTTAVA_8VB, OTTAVA_8VB},//  clef adapter for bass, ""= octave 5
		{STAFF_TRANSPARENT,    STAFF_TRANSPARENT, STAFF_TRANSPARENT,    STAFF_TRANSPARENT,    STAFF_TRANSPARENT,    STAFF_TRANSPARENT,    STAFF_TRANSPARENT},// 1	
		{STAFF_TRANSPARENT,    STAFF_TRANSPARENT,   STAFF_TRANSPARENT,      STAFF_TRANSPARENT,   STAFF_TRANSPARENT,       STAFF_TRANSPARENT, STAFF_TRANSPARENT},// 2	
		{STAFF_TRANSPARENT,    STAFF_TRANSPARENT,   STAFF_TRANSPARENT,      STAFF_TRANSPARENT,   STAFF_TRANSPARENT,       STAFF_TRANSPARENT, STAFF_TRANSPARENT},// 3
		{OTTAVA_8VA,  OTTAVA_8VA,  OTTAVA_8VA, OTTAVA_8VA, OTTAVA_8VA, OTTAVA_8VA, OTTAVA_8VA}// 4
	};
	
	/**
	 * Ottava markers for the classic treble clef. It is indexed [octave - 1][column] rather than
	 * through getOctaveAdapterForStaffArrays, so octaves 1 to 6 map to rows 0 to 5.
	 */
	private final String[][] ottavaSymbolsTrebleClasic = new String[][] 
	{ 	//octave-1/note     ""/C ""/D  ""/E  ""/F  ""/G  ""/A  ""/B        
		{OTTAVA_15MB, OTTAVA_15MB, OTTAVA_8VB, OTTAVA_8VB, OTTAVA_8VB, OTTAVA_8VB, OTTAVA_8VB},
		{OTTAVA_15MB, OTTAVA_15MB, OTTAVA_8VB, OTTAVA_8VB, OTTAVA_8VB, OTTAVA_8VB, OTTAVA_8VB},	// 1
		{OTTAVA_8VB,  OTTAVA_8VB,  STAFF_TRANSPARENT, STAFF_TRANSPARENT, STAFF_TRANSPARENT, STAFF_TRANSPARENT, STAFF_TRANSPARENT},	// 2
		{STAFF_TRANSPARENT,  STAFF_TRANSPARENT, STAFF_TRANSPARENT,    STAFF_TRANSPARENT,    STAFF_TRANSPARENT,    STAFF_TRANSPARENT,    STAFF_TRANSPARENT},// 3
		{STAFF_TRANSPARENT,  STAFF_TRANSPARENT, STAFF_TRANSPARENT,      STAFF_TRANSPARENT,   STAFF_TRANSPARENT,       STAFF_TRANSPARENT, STAFF_TRANSPARENT},// 4
		{STAFF_TRANSPARENT,   STAFF_TRANSPARENT, STAFF_TRANSPARENT,      OTTAVA_8VA,   OTTAVA_8VA,       OTTAVA_8VA, OTTAVA_8VA}   // 5
	};
	
	
	public Staff() {}
	
	/**
	 * Returns the spelling recorded for note i by the last addStaffNotesInRowToDlg call; i must be
	 * below the size of the list passed there.
	 */
	public int getAccidentSymbolTypeList(int i) {
		return accidentSymbolTypeList.get(i);
	}
	
	/**
	 * Colours the glyphs of note noteIndex by walking the layout addStaffNotesInRowToDlg builds.
	 * That layout is two leading characters, then per note a pad, one glyph (natural) or two
	 * (accidental), and another pad. Example: a natural then an accidental with noteIndex 1: start
	 * 1→3, end 4, start 4→6, end 8, so span [6, 8) covers accidental plus note. Spans accumulate,
	 * since none is removed. The width test uses Note.isNaturalNote just as the builder does.
	 */
	public void updateStaffNotesInRowSpan(int color, ArrayList<ActiveNote> selectedNotesList, int noteIndex) {
		int start = 1;
		int end = 1;
		for(int i = 0; i <= noteIndex; i++) {
			start += 2;				//skip the padding before the note
			
			boolean isNatural = false;
			if(Note.isNaturalNote(selectedNotesList.get(i).getNote())) {
				end = start + 1;
				isNatural = true;
			} else  {
				end = start + 2;
			}
			
			// Adding 1 or 2 moves start onto the note's trailing pad; the +2 at the top of the
			// next pass then crosses that pad and the next leading pad, landing on the next glyph.
			if(i != noteIndex) {
				if(isNatural)  
					start += 1;
				else
					start += 2;
			}
			
		}

		spannableStaffNotesInRow.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvStaffNotesInRow.setText(spannableStaffNotesInRow);
	}


	/* Builds the staff line string (clef, padding and note glyphs) for a single note.
	 * clef: 0 = treble 8vb, 1 = bass, 2 = classic treble
	 * accidentalSymbol: 0 = sharp, 1 = flat, 2 = both
	 */

	public String buildStaff(int octave, int note, int accidentalSymbol, int clef, boolean isNarrow, boolean isUsedClef) 
	{		
		// Octaves 0, 5 and 6 are set here for every clef. The clef switches below then override
		// octaves 1-4, and for the classic treble also 5 and 6. An octave outside 0-6 leaves -1,
		// and the table lookups then throw.
		int octaveToArray = -1;
		String clefSymbol = "";
		switch(octave) {
			case 0: {
				octaveToArray = 6;
				clefSymbol =  BASS_CLEF_LOW_8;
				break;
			}
			case 5: {
				octaveToArray = 4;
				clefSymbol = TREBLE_CLEF_LOW_8;
				break;
			}
			case 6: {
				octaveToArray = 5;
				clefSymbol = TREBLE_CLEF_LOW_8;
				break;
			}
			
		}
		
		
		// Example: clef 1, octave 2 gives row 8 and the low-8 bass clef. Clef 2, octave 5 gives
		// row 3 with the plain treble clef, whereas clefs 0 and 1 keep row 4 from above.
		if(clef == 0) {		//treble 8vb
			switch(octave) {
			case 1: {						//C2, contra octave
				octaveToArray = 0;
				clefSymbol = TREBLE_CLEF_LOW_8;
				break;
			}
			case 2: {						//2nd octave
				octaveToArray = 1;
				clefSymbol = TREBLE_CLEF_LOW_8;
				break;
			}
			case 3: {						//3rd octave
				octaveToArray = 2;
				clefSymbol = TREBLE_CLEF_LOW_8;
				break;
			}
			case 4: {						//4th octave
				octaveToArray = 3;
				clefSymbol = TREBLE_CLEF_LOW_8;
				break;
			}
		}
		} else if (clef == 1)  {		//bass
			switch(octave) {
			case 1: {						//C2, contra octave
				octaveToArray = 7;
				clefSymbol = BASS_CLEF_LOW_8;
				break;
			}
			case 2: {						//2nd octave
				octaveToArray = 8;
				clefSymbol = BASS_CLEF_LOW_8;
				break;
			}
			case 3: {						//3rd octave
				octaveToArray = 9;
				clefSymbol = BASS_CLEF_LOW_8;
				break;
			}
			case 4: {						//4th octave
				octaveToArray = 10;
				clefSymbol = BASS_CLEF_LOW_8;
				break;
			}
			}
		} else {		//classic treble
			// The classic treble uses its own mapping here, one row lower than clef 0 from octave
			// 2 up. getOctaveAdapterForStaffArrays maps this clef differently and is not called by
			// this method.
			switch(octave) {
			case 1: {						//C2, contra octave
				octaveToArray = 0;
				clefSymbol =  TREBLE_CLEF_LOW_8;
				break;
			}
			case 2: {
				octaveToArray = 0;
				clefSymbol =  TREBLE_CLEF;
				break;
			}
			case 3: {
				octaveToArray = 1;
				clefSymbol =  TREBLE_CLEF;
				break;
			}
			case 4: {						//4th octave
				octaveToArray = 2;
				clefSymbol = TREBLE_CLEF;
				break;
			}
			case 5: {
				octaveToArray = 3;
				clefSymbol = TREBLE_CLEF;
				break;
			}
			case 6: {
				octaveToArray = 4;
				clefSymbol = TREBLE_CLEF;
				break;
			}
			}
		}
		
		
		boolean isAccidentalNote = false;
		if(!Note.isNaturalNote(note))
			isAccidentalNote = true;
		
		// A sharp spelling uses the adapter column and a flat spelling the next column; for
		// example, semitone 1 becomes sharp C (column 0) or flat D (column 1).
		int noteToArray = getNoteAdapterForStaffArrays(note);

		// theNote stays "x" if an accidental note comes with an accidentalSymbol other than 0, 1
		// or 2.
		String theNote = "x";
		boolean isSharpAndFlat = false;
		if(isAccidentalNote) {
			switch(accidentalSymbol) {
			case 0: {		//sharp
				theNote = sharpFont[octaveToArray][noteToArray] + noteFont[octaveToArray][noteToArray];
				break;
			}
			case 1: {		//flat
				theNote = flatFont[octaveToArray][noteToArray + 1] +  noteFont[octaveToArray][noteToArray + 1];
				break;
			}
			case 2: {		//sharp and flat
				isSharpAndFlat = true;	
				// Both spellings are drawn side by side, separated by one staff character, and the
				// paddings below shrink to make room for them.
				theNote = sharpFont[octaveToArray][noteToArray] + noteFont[octaveToArray][noteToArray] + (isNarrow ? STAFF_SHORT : STAFF) + flatFont[octaveToArray][noteToArray + 1] +  noteFont[octaveToArray][noteToArray + 1];
				break;
			}
			}
		} else
			theNote = noteFont[octaveToArray][noteToArray];

		String leftStaffPadding = STAFF;		//default background '-'
		if(clef == 1 || octave == 0)		//bass and contra octave use background '='
			leftStaffPadding = STAFF_SHORT;
		

		String strNote;
		// Narrow layout: no leading spaces and no STAFF_END, and isUsedClef can drop the clef.
		// Before the note it puts two staff characters for a natural, one for a single accidental
		// and none for both spellings; after it two, or "=" with both spellings.
		if(isNarrow) {
			String paddingStaffBefore = (leftStaffPadding + STAFF);		//!-- for shorter staff    
			String paddingStaffAfter = (STAFF + STAFF);
			if(isAccidentalNote)  {
				if(isSharpAndFlat)  {
					paddingStaffBefore = "";
					paddingStaffAfter = ("=") ;
				} else {
					paddingStaffBefore = (STAFF) ;
				}
			}
			
			if(!isUsedClef) 
				clefSymbol = "";
			
			strNote = clefSymbol + paddingStaffBefore  + theNote + paddingStaffAfter;
			
		} else {
			// Wide layout: two spaces on each side, the clef always, and a fixed pair of STAFF on
			// each side of the note around the variable paddings. A natural gets 2 extra
			// characters before and 3 after, a single accidental 1 before, and both spellings none
			// on either side.
			String paddingStaffBefore = (leftStaffPadding) + STAFF_SHORT;		//!-- for shorter staff    
			String paddingStaffAfter = (STAFF + STAFF + STAFF_SHORT);
			if(isAccidentalNote)  {
				if(isSharpAndFlat)  {
					paddingStaffBefore = "";
					paddingStaffAfter = ("") ;
				} else {
					paddingStaffBefore = (STAFF_SHORT) ;
				}
			}
			strNote = "  " + clefSymbol +	paddingStaffBefore +STAFF + STAFF +  theNote  
								+ STAFF + STAFF+ paddingStaffAfter   + STAFF_END + "  ";
		}
		
		return strNote;
	}
	
	
	/**
	 * Shows one note in the dialog's staffNote view. The text comes from buildStaff with the clef
	 * always drawn, the font asset from getStaffFont, and the dip size from type, clef, octave and
	 * note. It may also show or hide the staffNoteSeparator view.
	 */
	void addStaffNoteToDlg(Dialog dlgLearnFretboard, int octave, int note, ModeSettings ms, boolean isTablet, boolean isLargeFretboardView, Activity ma, int type) {
		//=============================	STAFF NOTE	======================================
		TextView tv = (TextView) dlgLearnFretboard.findViewById(R.id.staffNote);
		boolean isNarrow = false;
		if(type == IS_NARROW)
			isNarrow = true;
		tv.setText(buildStaff(octave, note, ms.getAccidentalSymbol(), ms.getClef(), isNarrow, true));		
		
		Typeface staffFont = Typeface.createFromAsset(ma.getAssets(), getStaffFont(ms, octave, note));
		tv.setTypeface(staffFont);
		float fontSize;
		// isSeparator decides whether the separator view is touched at all; when it ends false,
		// that view's visibility is left as it was.
		boolean isSeparator = true;
		
		// The tablet sizes apply only when both flags are set. A tablet without the large
		// fretboard view uses the phone sizes.
		if(isTablet && isLargeFretboardView) {
			fontSize = FONT_SIZE_TABLET;
			switch(type) {
				case WITH_TITLE_NO_NARROW:{
					isSeparator = false;
					if(octave == 6) {
						fontSize = FONT_SIZE_TABLET_3LINE_FIRST_NOTES;	
						// B equals 6, so this test holds for semitones 6 and 8 to 11. Later checks
						// overwrite fontSize: clef 2, octave 6, note 9 goes 130, then 115, then
						// back to 135 in the classic-treble branch.
						if(note == B || note >= 8) {
							fontSize = FONT_SIZE_TABLET_3LINE;
						}
					}
					if(ms.getClef() == 1)  {
							if(octave == 4) {
								fontSize = FONT_SIZE_TABLET_BASS_1LINE;
							}
					} else if(ms.getClef() == 0)  {
						// note < 4 covers semitones 0 to 3.
						if(octave == 1 && note < 4) {
							fontSize = FONT_SIZE_TABLET_WITH_TITLE_CONTRA_FIRST_NOTES;
						}
					}else {
						if(octave == 1 || octave == 2) {
							if(note < 4) 
								fontSize = FONT_SIZE_TABLET_WITH_TITLE_CONTRA_FIRST_NOTES;
						} else if(octave == 6) {
							fontSize = FONT_SIZE_TABLET;
						}
					}
					break;
				}
				case NO_TITLE_NO_NARROW:{
					if(octave == 6) {
						fontSize = FONT_SIZE_TABLET_NO_TITLE_3LINE_FIRST_NOTES;	
						if(note == B || note >= 8) {
							fontSize = FONT_SIZE_TABLET_NO_TITLE_3LINE;
						}
					}
					if(ms.getClef() == 1)  {
						if(octave == 4) {
							fontSize = FONT_SIZE_TABLET_BASS_NO_TITLE_1LINE;
						}
					} else if(ms.getClef() == 0)  {	
						if(octave == 1) {
							isSeparator = false;
							fontSize = FONT_SIZE_TABLET_NO_TITLE_CONTRA;
							if(note < 4) 
								fontSize = FONT_SIZE_TABLET_NO_TITLE_CONTRA_FIRST_NOTES;
						}
					}else {
						if(octave == 1 || octave == 2) {
							isSeparator = false;
							fontSize = FONT_SIZE_TABLET_NO_TITLE_CONTRA;
							if(note < 4) 
								fontSize = FONT_SIZE_TABLET_NO_TITLE_CONTRA_FIRST_NOTES;
						} else if(octave == 6) {
							fontSize = FONT_SIZE_TABLET;
						}
					}
					break;
				}
				case IS_NARROW:{
					fontSize = FONT_SIZE_TABLET_NARROW;
					break;
				}
			}
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			
			
		} else {
			fontSize = FONT_SIZE;
			switch(type) {
				case WITH_TITLE_NO_NARROW:{
					isSeparator = false;
					if(octave == 6) {
						fontSize = FONT_SIZE_3LINE_FIRST_NOTES;	
						if(note == B || note >= 8) {
							fontSize = FONT_SIZE_3LINE;
						}
					}
					if(ms.getClef() == 1)  {
							if(octave == 4) {
								fontSize = FONT_SIZE_BASS_1LINE;
							}
					} else if(ms.getClef() == 0)  {
						if(octave == 1 && note < 4) {
							fontSize = FONT_SIZE_WITH_TITLE_CONTRA_FIRST_NOTES;
						}
					}else {
						if(octave == 1 || octave == 2) {
							if(note < 4) 
								fontSize = FONT_SIZE_WITH_TITLE_CONTRA_FIRST_NOTES;
						} else if(octave == 6) {
							fontSize = FONT_SIZE;
						}
					}
					break;
				}
				case NO_TITLE_NO_NARROW:{
					// Example: with clef 1 and octave 4, the size ends at 72 for semitones 0-5 and
					// 7, and at 65 for 6 and 8-11. The classic treble resets octaves 5 and 6 to
					// 75.
					if(octave == 5 && (note == B || note >= 8)) {
						fontSize = FONT_SIZE_NO_TITLE_2LINE;			//70
					} else if(octave == 6) {
						fontSize = FONT_SIZE_NO_TITLE_3LINE_FIRST_NOTES;	
						if(note == B || note >= 8) {
							fontSize = FONT_SIZE_NO_TITLE_3LINE;			//55
						}
					}
					if(ms.getClef() == 0)  {
						if(octave == 1) {
							isSeparator = false;
							fontSize = FONT_SIZE_NO_TITLE_CONTRA;
							if(note < 4) 
								fontSize = FONT_SIZE_NO_TITLE_CONTRA_FIRST_NOTES;
						}
					}else if(ms.getClef() == 1)  {
						if(octave == 4) {
							fontSize = FONT_SIZE_BASS_1LINE;
							if(note == B || note >= 8) {
								fontSize = FONT_SIZE_BASS_NO_TITLE_1LINE;
							}
						}
					}else {
						if(octave == 1 || octave == 2) {
							isSeparator = false;
							fontSize = FONT_SIZE_NO_TITLE_CONTRA;
							if(note < 4) 
								fontSize = FONT_SIZE_NO_TITLE_CONTRA_FIRST_NOTES;
						} else if(octave == 5 || octave == 6) {
							fontSize = FONT_SIZE;
						}
					}
					break;
				}
				case IS_NARROW:{
					// The bass clef forces 55 for every octave. The classic treble puts octave 6
					// back to 59 after the 55 set for its upper notes.
					fontSize = FONT_SIZE_NARROW;
					if(octave == 0)
						fontSize = FONT_SIZE_NARROW_BASS;
					else if(octave == 6 && (note == B || note >= 8)) {
						fontSize = FONT_SIZE_NARROW_3LINE;			//55
					}
					if(ms.getClef() == 1)  {
						fontSize = FONT_SIZE_NARROW_BASS;
					} else if(ms.getClef() == 2 && octave == 6) {
						fontSize = FONT_SIZE_NARROW;
					}

					break;
				}
			}
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		}
		
		if(isSeparator) {
			//======================		staff lines TRANSPARENT	===============================================
			TextView tvSeparator = (TextView) dlgLearnFretboard.findViewById(R.id.staffNoteSeparator);
			tvSeparator.setVisibility(View.GONE);
			
			// For clef 0 the separator is shown for octaves 1 and 2 with semitones 7-11, except
			// semitone 8 in octave 1. For clef 2 it is shown for octaves below 3 with semitones 7,
			// 9, 10 and 11. It is never shown for clef 1.
			if(ms.getClef() == 0 && octave != 0)  {
				if(octave < 3 && note > 6 && (octave != 1 || note != 8)) 
					tvSeparator.setVisibility(View.VISIBLE);		//split staff line
			} else if(ms.getClef() == 2 && octave < 3 && note > 6 && note != 8) {
				tvSeparator.setVisibility(View.VISIBLE);		//split staff line
			}
			
		}
	}
	
	/**
	 * Row index for the row view's tables. It matches buildStaff for clefs 0 and 1, but maps the
	 * classic treble as octave 1→0, 2 and 3→1, 4→2 and 5→3. Octave 6 keeps row 5 and octave 0
	 * keeps row 6 from the first switch; unmatched octaves give -1.
	 */
	private int getOctaveAdapterForStaffArrays(int octave, int clef) {
		int octaveToArray = -1;
		
		switch(octave) {
			case 0: {
				octaveToArray = 6;
				break;
			}
			case 5: {
				octaveToArray = 4;
				break;
			}
			case 6: {
				octaveToArray = 5;
				break;
			}
			
		}
		
		if(clef == 0) {
			switch(octave) {
			case 1: {						//C2, contra octave
				octaveToArray = 0;
				break;
			}
			case 2: {						//2nd octave
				octaveToArray = 1;
				break;
			}
			case 3: {						//3rd octave
				octaveToArray = 2;
				break;
			}
			case 4: {						//4th octave
				octaveToArray = 3;
				break;
			}
		}
		}else if (clef == 1)  {
			switch(octave) {
			case 1: {						//C2, contra octave
				octaveToArray = 7;		//bass rows follow the treble rows in the arrays
				break;
			}
			case 2: {						//2nd octave
				octaveToArray = 8;
				break;
			}
			case 3: {						//3rd octave
				octaveToArray = 9;
				break;
			}
			case 4: {						//4th octave
				octaveToArray = 10;
				break;
			}
			}
		} else {		//classic treble
			switch(octave) {
			case 1: {			//C2
				octaveToArray = 0;
				break;
			}
			case 2: {
				octaveToArray = 1;
				break;
			}
			case 3: {
				octaveToArray = 1;		//1 repeat for different clef
				break;
			}
			case 4: {						//4th octave
				octaveToArray = 2;
				break;
			}
			case 5: {
				octaveToArray = 3;
				break;
			}
			}
		}
		
		return octaveToArray;
	}
	
	//semitone of the note -> column of the staff arrays
	private int getNoteAdapterForStaffArrays(int note) {
		// Each sharp/flat pair shares the column of the lower natural: 0,1→0; 2,3→1; 4→2; 5,6→3;
		// 7,8→4; 9,10→5; 11→6. Any other value gives -1.
		int noteToArray = -1;
		switch(note) {
			case 0: {
				noteToArray = 0;
				break;
			}
			case 1: {
				noteToArray = 0;
				break;
			}
			case 2: {
				noteToArray = 1;
				break;
			}
			case 3: {
				noteToArray = 1;
				break;
			}
			case 4: {
				noteToArray = 2;
				break;
			}
			case 5: {
				noteToArray = 3;
				break;
			}
			case 6: {
				noteToArray = 3;
				break;
			}
			case 7: {
				noteToArray = 4;
				break;
			}
			case 8: {
				noteToArray = 4;
				break;
			}
			case 9: {
				noteToArray = 5;
				break;
			}
			case 10: {
				noteToArray = 5;
				break;
			}
			case 11: {
				noteToArray = 6;
				break;
			}
		}
		return noteToArray;
	}

	
	/**
	 * Builds three parallel strings for the row view: staff lines with ledgers, pad-separated note
	 * glyphs, and an optional ottava line. It puts them into the staff, staffNotes and
	 * staffOttavaSymbol views with one row font and size, and replaces the three fields read by
	 * later calls. selectedNotesList must not be empty, since its first note picks the clef.
	 */
	void addStaffNotesInRowToDlg(Dialog dlgLearnFretboard, ModeSettings ms, boolean isTablet, boolean isLargeFretboardView, Activity ma, ArrayList<ActiveNote> selectedNotesList) {
		//=============================	STAFF NOTES IN TURN	======================================
		TextView tvStaff = (TextView) dlgLearnFretboard.findViewById(R.id.staff);
		tvStaffNotesInRow = (TextView) dlgLearnFretboard.findViewById(R.id.staffNotes);
		TextView tvStaffOttavaSymbol = (TextView) dlgLearnFretboard.findViewById(R.id.staffOttavaSymbol);
		
		// First pass: the ottava line is built only if some note has a marker other than
		// STAFF_TRANSPARENT, and the loop stops at the first such note.
		boolean isOttavaSymbol = false;
		String prevOttavaSymbol = "";
		String currentOttavaSymbol;
		for(int i = 0; i < selectedNotesList.size(); i++) {
			int octaveToArray = getOctaveAdapterForStaffArrays(selectedNotesList.get(i).getOctave(), ms.getClef());
			int noteToArray = getNoteAdapterForStaffArrays(selectedNotesList.get(i).getNote());
			
			if(ms.getClef() == 2)
				currentOttavaSymbol = ottavaSymbolsTrebleClasic[selectedNotesList.get(i).getOctave() - 1][noteToArray];	// -1 to start with 1st
			else 
				currentOttavaSymbol = ottavaSymbols[octaveToArray][noteToArray];
			
			if(!currentOttavaSymbol.equals(STAFF_TRANSPARENT)) {
				isOttavaSymbol = true;
				break;
			}
		}

		//======================		staff lines BOTH	===============================================
		String staffLinesInTurn = "";
		String staffNotesInTurn = "";
		String staffOttavaSymbol = "";
		
		// The clef drawn and the row font depend only on the first note's octave; each note's
		// table row still comes from ms.getClef(). Example: a bass setting whose first octave is 5
		// draws the low-8 treble clef and loads the treble row font.
		int clefSymbol = ms.getClef();

		if(clefSymbol == 1) {
			if(selectedNotesList.get(0).getOctave() > 4) { 
				clefSymbol = 0;		//high notes use the treble clef
			}
		} else if(clefSymbol == 0) {
			if(selectedNotesList.get(0).getOctave() < 1) {
				clefSymbol = 1;		//lowest octave uses the bass clef
			}
		} else if(clefSymbol == 2) {
			if(selectedNotesList.get(0).getOctave() < 2) { 
				clefSymbol = 0;
			}
		}
		
		// Each string starts with two characters: the visible clef and a staff character in the
		// lines string, their transparent forms in the others. This keeps note positions aligned,
		// and updateStaffNotesInRowSpan relies on this two-character prefix.
		switch(clefSymbol) {
		case 0: {
			staffLinesInTurn = (TREBLE_CLEF_LOW_8  + STAFF);
			staffNotesInTurn = (TREBLE_CLEF_LOW_8_TRANSPARENT + STAFF_TRANSPARENT);
			if(isOttavaSymbol) 
				staffOttavaSymbol = (TREBLE_CLEF_LOW_8_TRANSPARENT + STAFF_TRANSPARENT);
			
			break;
		}
		case 1: {
			staffLinesInTurn = (BASS_CLEF_LOW_8 + STAFF_SHORT_2);
			staffNotesInTurn = (BASS_CLEF_LOW_8_TRANSPARENT + STAFF_SHORT_2_TRANSPARENT);
			if(isOttavaSymbol) 
				staffOttavaSymbol = (BASS_CLEF_LOW_8_TRANSPARENT + STAFF_SHORT_2_TRANSPARENT);
			
			break;
		}
		case 2: {
			staffLinesInTurn = (TREBLE_CLEF + STAFF);
			staffNotesInTurn = (TREBLE_CLEF_LOW_8_TRANSPARENT + STAFF_TRANSPARENT);
			if(isOttavaSymbol) 
				staffOttavaSymbol = (TREBLE_CLEF_LOW_8_TRANSPARENT + STAFF_TRANSPARENT);
			break;
		}
		}
			
		// A new list and a new Random are made on each call. With setting 2 every note gets its
		// own random spelling, so the same notes can be spelled differently on each call.
		accidentSymbolTypeList = new ArrayList<Integer>();
		Random rand = new Random();
		int accidentSymbolType = ms.getAccidentalSymbol();
		
		boolean doRandomAccidentalSymbol = false;
		if(ms.getAccidentalSymbol() == 2)
			doRandomAccidentalSymbol = true;
		
		
		boolean isDottedLine =false;
		for(int i = 0; i < selectedNotesList.size(); i++) {
			int octave = selectedNotesList.get(i).getOctave();
			int note = selectedNotesList.get(i).getNote();
			
			int octaveToArray = getOctaveAdapterForStaffArrays(octave, ms.getClef());
			int noteToArray = getNoteAdapterForStaffArrays(note);
			
	
			boolean isAccidentalNote = false;
			if(!Note.isNaturalNote(note))
				isAccidentalNote = true;
	
			// rand.nextInt(2) yields 0 (sharp) or 1 (flat).
			if(doRandomAccidentalSymbol) 
				accidentSymbolType = rand.nextInt(2);	
			
			accidentSymbolTypeList.add(accidentSymbolType);
			
			// Accidental notes take two characters here, STAFF_SHORT plus the ledger of the sharp
			// or flat column, matching the two glyphs in the notes string.
			String staffLinesAndLedgers = "";
			if(isAccidentalNote) {
				switch(accidentSymbolType) {
				case 0: {		//sharp
					staffLinesAndLedgers = (STAFF_SHORT + staffLinesAccidental[octaveToArray][noteToArray]);
					break;
				}
				case 1: {		//flat
					staffLinesAndLedgers = (STAFF_SHORT + staffLinesAccidental[octaveToArray][(noteToArray + 1)]) ;
					break;
				}
				}
			} else 
				staffLinesAndLedgers = staffLines[octaveToArray][noteToArray];
			
			String paddingStaffBefore = (STAFF) ;
			String paddingStaffAfter = (STAFF) ;
			// Each note adds a staff character on either side, as the transparent pads do in the
			// notes string, so a natural takes 3 characters and an accidental 4 in both strings.
			staffLinesInTurn +=  paddingStaffBefore + (staffLinesAndLedgers) + paddingStaffAfter;
				
				
			String staffNote = "";
			if(isAccidentalNote) {
				switch(accidentSymbolType) {
				case 0: {		//sharp
					staffNote = (sharpNotesInTurnFont[octaveToArray][noteToArray] + notesInTurnFont[octaveToArray][noteToArray]) ;
					break;
				}
				case 1: {		//flat
					//use font 'e' where there is no flat-e char
					String flatNoteFont = notesInTurnFont[octaveToArray][noteToArray + 1];
					// This replaces the glyph only for flat spellings in column 1 of rows 0 and 1,
					// that is, semitone 3 in the two lowest treble rows.
					if(octaveToArray == 1 && noteToArray == 1 || octaveToArray == 0 && noteToArray == 1)
							flatNoteFont = "e";
							
					staffNote = (flatNotesInTurnFont[octaveToArray][noteToArray + 1] +  flatNoteFont) ;
					break;
				}
				}
			} else 
				staffNote = notesInTurnFont[octaveToArray][noteToArray];
			
			
			paddingStaffBefore = (STAFF_TRANSPARENT);
			paddingStaffAfter = STAFF_TRANSPARENT ;
			staffNotesInTurn +=  paddingStaffBefore + (staffNote) + paddingStaffAfter;

			
			//=============================	STAFF OTTAVA SYMBOLS	======================================
			if(isOttavaSymbol) {
				String ottavaSymbol = "";
				if(ms.getClef() == 2)
					currentOttavaSymbol = ottavaSymbolsTrebleClasic[selectedNotesList.get(i).getOctave() - 1][noteToArray];	// -1 to start with 1st
				else 
					currentOttavaSymbol = ottavaSymbols[octaveToArray][noteToArray];

				paddingStaffBefore = STAFF_TRANSPARENT;
				paddingStaffAfter = STAFF_TRANSPARENT ;
				String paddingAccidentalStaff = "";
				
				// The first note always lands here, because prevOttavaSymbol starts as the empty
				// string.
				if(!currentOttavaSymbol.equals(prevOttavaSymbol)) {
					ottavaSymbol = currentOttavaSymbol;
					// Example for markers 8va, 8va, 8va, none on natural notes: note 0 gives
					// STAFF_TRANSPARENT then OTTAVA_8VA with no after pad, and notes 1 and 2 give
					// three DOTTED_LINE_A each. Note 3 gives DOTTED_LINE_END_A followed by two
					// STAFF_TRANSPARENT.
					if(isDottedLine && prevOttavaSymbol.equals(STAFF_TRANSPARENT) == false 
											&& prevOttavaSymbol.equals("") == false ) {
						if(prevOttavaSymbol.equals(OTTAVA_15MA) || prevOttavaSymbol.equals(OTTAVA_8VA)) 
							paddingStaffBefore = DOTTED_LINE_END_A;		//if previous has 8va/15ma symbol
						else if(prevOttavaSymbol.equals(OTTAVA_8VB) || prevOttavaSymbol.equals(OTTAVA_15MB))
							paddingStaffBefore = DOTTED_LINE_END_B;
					}
					// A real marker drops the after pad, and an accidental note adds one
					// transparent pad.
					if(!currentOttavaSymbol.equals(STAFF_TRANSPARENT) && !currentOttavaSymbol.equals(""))
						paddingStaffAfter = "";
					
					if(isAccidentalNote)  {
						paddingAccidentalStaff = STAFF_TRANSPARENT;
					}
	
					isDottedLine = false;
					
				} else 		//same symbol as the previous note: continue with a dotted line
					if(currentOttavaSymbol.equals(prevOttavaSymbol) ) {
						isDottedLine = false;
						ottavaSymbol = currentOttavaSymbol;	
						if(prevOttavaSymbol.equals(OTTAVA_8VA) || prevOttavaSymbol.equals(OTTAVA_15MA)) {
							paddingStaffBefore = DOTTED_LINE_A;
							
							if(isAccidentalNote)  {
								paddingAccidentalStaff = paddingStaffBefore;
							}
								
							ottavaSymbol =  paddingStaffBefore;
							paddingStaffAfter = paddingStaffBefore;
															
							isDottedLine = true;
							
						} else if(prevOttavaSymbol.equals(OTTAVA_8VB) || prevOttavaSymbol.equals(OTTAVA_15MB)) {
							paddingStaffBefore = DOTTED_LINE_B;
							
							if(isAccidentalNote)  {
								paddingAccidentalStaff = paddingStaffBefore;
							}
								
							ottavaSymbol =  paddingStaffBefore;
							paddingStaffAfter = paddingStaffBefore;
							
							isDottedLine =  true;
						} else {		//no ottava symbol
							if(isAccidentalNote)  {
								paddingAccidentalStaff = STAFF_TRANSPARENT;
							}
						}
					} 
				
				// Runs before prevOttavaSymbol is updated below, so it compares the last note with
				// the one before it; a run that reaches the end of the row gets its END form as
				// the after pad.
				if(i == selectedNotesList.size() - 1 && !currentOttavaSymbol.equals(STAFF_TRANSPARENT)) {	//last note check
					if(prevOttavaSymbol.equals(currentOttavaSymbol) ) {
						if(currentOttavaSymbol.equals(OTTAVA_8VA) || currentOttavaSymbol.equals(OTTAVA_15MA)) 
							paddingStaffAfter = DOTTED_LINE_END_A;
						else if(prevOttavaSymbol.equals(OTTAVA_8VB) || prevOttavaSymbol.equals(OTTAVA_15MB)) 
							paddingStaffAfter = DOTTED_LINE_END_B;
					}
					
				}
				
				// Set to the raw marker for every note, not to the dotted glyph written, so the
				// next pass compares markers.
				prevOttavaSymbol = currentOttavaSymbol;
				staffOttavaSymbol +=  paddingStaffBefore + paddingAccidentalStaff + ottavaSymbol + paddingStaffAfter;
			}
			
		}
		
		//=============================	STAFF NOTES IN TURN	======================================
		//staff lines
		tvStaff.setText(staffLinesInTurn);
		// Kept in a field so updateStaffNotesInRowSpan can add colour spans to this exact text
		// later.
		spannableStaffNotesInRow = new SpannableString(staffNotesInTurn);
		tvStaffNotesInRow.setText(spannableStaffNotesInRow);

		// The bass row font is used when the first note chose the bass clef, and the treble row
		// font otherwise; all three views share it.
		Typeface staffFont;
		if(clefSymbol == 1) 
			staffFont = Typeface.createFromAsset(ma.getAssets(), "fonts/Hymnus_row_b.ttf");
		else
			staffFont = Typeface.createFromAsset(ma.getAssets(), "fonts/Hymnus_row_t.ttf");
		tvStaff.setTypeface(staffFont);
		tvStaffNotesInRow.setTypeface(staffFont);
		
		// When no note needs a marker, the ottava view is neither filled nor resized here, so it
		// keeps whatever it showed before.
		if(isOttavaSymbol) {
			tvStaffOttavaSymbol.setText(staffOttavaSymbol);
			tvStaffOttavaSymbol.setTypeface(staffFont);
		}


		
		// All three views get the same size: 132 dip on a tablet with the large fretboard view, 66
		// dip otherwise.
		float fontSize;
		if(isTablet && isLargeFretboardView) {
			fontSize = FONT_SIZE_TABLET_IN_ROW;
			tvStaff.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			tvStaffNotesInRow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		} else {
			fontSize = FONT_SIZE_IN_ROW;
			tvStaff.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			tvStaffNotesInRow.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		}
		
		
		if(isOttavaSymbol) 
			tvStaffOttavaSymbol.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	}
	
	
	
	/**
	 * Picks the font asset for the single-note view. Octaves 0, 5 and 6 get defaults first, and
	 * the clef branch then overrides octaves 1-4 (and 5 and 6 for the classic treble). Octave 0
	 * keeps the bass subscript font for every clef, and "x" is returned if nothing matches.
	 */
	public String getStaffFont(ModeSettings ms, int octave, int note) {
		String fontName = "x";
		
		if(octave == 0) {		//contra treble staff symbols consists bass clef subscript
			fontName = "fonts/Hymnus_b_s.ttf";
		} else if(octave == 5) {
			// Same semitone test as the font sizes in addStaffNoteToDlg: semitones 6 and 8 to 11
			// take the first file.
			if(note == B || note >= 8)
				fontName = "fonts/Hymnus_t_2.ttf";
			else
				fontName = "fonts/Hymnus_t_2_.ttf";
		} else if(octave == 6) {
			if(note == B || note >= 8)
				fontName = "fonts/Hymnus_t_3.ttf";
			else
				fontName = "fonts/Hymnus_t_3_.ttf";
			
		}

		if(ms.getClef() == 0) {
			if(octave == 1) {
				fontName = "fonts/Hymnus_t_c_.ttf";
				if(note < 4)
					fontName = "fonts/Hymnus_t_c.ttf";
			} else if(octave == 2) {
				fontName = "fonts/Hymnus_t_g.ttf";
			} else if(octave == 3 || octave == 4) {
				fontName = "fonts/Hymnus_t_s1.ttf";
			} 
		} 
		else if  (ms.getClef() == 1){
			if(octave == 1 || octave == 2) {
				fontName = "fonts/Hymnus_b_cg.ttf";
			} else if(octave == 3) {
				fontName = "fonts/Hymnus_b_sm.ttf";
			} else if(octave == 4) {
				fontName = "fonts/Hymnus_b_1_.ttf";
				if(note == B || note >= 8)
					fontName = "fonts/Hymnus_b_1.ttf";
			}
		} else {		//classic treble
			// The classic treble reads each font one octave later than clef 0: t_c variants at
			// octave 2, t_g at 3, s1 at 4 and 5, and at octave 6 the t_2 files that clef 0 uses at
			// octave 5.
			if(octave == 1) {
				fontName = "fonts/Hymnus_t_c_.ttf";
			} else if(octave == 2) {
				fontName = "fonts/Hymnus_t_c_.ttf";
				if(note < 4)
					fontName = "fonts/Hymnus_t_c.ttf";
			} else if(octave == 3) { 		
				fontName = "fonts/Hymnus_t_g.ttf";
			} else if(octave == 4 || octave == 5) {
				fontName = "fonts/Hymnus_t_s1.ttf";
			} else if(octave == 6) {
				if(note == B || note >= 8)
					fontName = "fonts/Hymnus_t_2.ttf";
				else
					fontName = "fonts/Hymnus_t_2_.ttf";
			}
		}
		
		return fontName;
	}

	
	/**
	 * Makes the dialog a non-dimming window sized and placed by the caller. Key events go to the
	 * activity, touches outside it reach the windows behind through FLAG_NOT_TOUCH_MODAL, and its
	 * y offset puts it at the top of tlNotes relative to the activity view.
	 */
	public void buildDialog(Dialog dlgLearnFretboard, Activity ma, TableLayout tlNotes, int width, int height, int gravity, boolean isOutsideActivity, boolean isLargeFretboardView) {
		dlgLearnFretboard.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event) {
					
			    // Back is forwarded only on ACTION_DOWN. Volume keys go to the activity's onKeyUp
			    // for both down and up events, and its result is returned. Every other key, and
			    // the back key's up event, is consumed by returning true.
			    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
			    	ma.onBackPressed();
			    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
			    	return ma.onKeyUp(keyCode, event);
			    return true;
			}
		});
		
		dlgLearnFretboard.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		dlgLearnFretboard.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// location is reused: first it holds the activity view's window position, then that of
		// tlNotes, so mainTopY keeps the first y before it is overwritten.
		int[] location = new int[2];
		
		
		final View mainView = ma.findViewById(R.id.activityView);
		mainView.getLocationInWindow(location);
		final int mainTopY = location[1];		
			
		tlNotes.getLocationInWindow(location);
		
		WindowManager.LayoutParams wlp = dlgLearnFretboard.getWindow().getAttributes();
		wlp.width = width;
		wlp.height = height;
		wlp.gravity = gravity;
			// The 7-pixel shift applies only with the large fretboard view when isOutsideActivity
			// is false. Example: tlNotes at y 400 and the activity view at 100, with the large
			// view inside the activity, gives y = 307.
			int overlapOffset = isOutsideActivity ? 0 : 7;
			wlp.y = (location[1] - mainTopY) + (isLargeFretboardView ? overlapOffset : 0);	//y relative to the activity view
	}
}
