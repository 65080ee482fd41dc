/*
 * Stores the app's state in SQLite through one shared SQLiteOpenHelper. getDb builds the helper
 * once and opens the writable database into the static dbInstance, and the data methods read and
 * write through that handle, so getDb has to run before any of them. Settings tables hold one row
 * per string count, or a single row matched by this=this, while list tables hold named tunings,
 * trainers, practicums and games keyed by name or tuning name plus string count. Trainers,
 * practicums and games own per-fret rows in profile_notes, tagged with profile type 1, 2 or 3 and
 * the owner's _id; the insert, save, load and delete paths create, update, read and remove these
 * rows alongside the owner row. onCreate builds the newest schema, while onUpgrade adds tables and
 * columns step by step and records the old version for getIsDatabaseUpgraded and getOldVersion.
 */
package com.lantatia.android.guitarnotetrainer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * A singleton: the constructor is private and getDb hands out thisInstance. All table and column
 * names are held as instance constants, grouped by a numeric prefix for each table, and the SQL is
 * built by joining them.
 */
public class Database extends SQLiteOpenHelper 
{
	/**
	 * Marker for an object not yet saved. The name-existence checks test for it too.
	 */
	public final static int NO_ID = -1;
	
	/**
	 * Passed to SQLiteOpenHelper; when it is above the version stored on disk, the framework calls
	 * onUpgrade on the next open. Each raise therefore needs a matching upgradeToVersionN step in
	 * onUpgrade and the new columns in the CREATE statements of onCreate.
	 */
	private final static int DB_VER = 4;
	/**
	 * Writable handle used by the data methods. It is set by getDb, not by the constructor, so it
	 * is null until the first getDb call returns.
	 */
	private static SQLiteDatabase dbInstance;
	/**
	 * The single helper instance, created lazily by the first getDb; insertAllTunerSettings and
	 * insertAllTheorySettings pass it to the settings objects they build.
	 */
	private static Database thisInstance;
	
	/**
	 * Set true by onUpgrade, which the framework runs inside getWritableDatabase when the stored
	 * version is below DB_VER. It stays false on a fresh install, because onCreate runs instead.
	 */
	private boolean isDatabaseUpgraded;
	/**
	 * The schema version found on disk when onUpgrade ran; it keeps Java's default of 0 when no
	 * upgrade happened.
	 */
	private int oldVersion;
	
	//####### APP MODE #######
	private final String _0_TB_ACTIVE_MODE =			"active_mode";
	/**
	 * Every row written by insertAppMode holds the text "this" here. Queries and updates use the
	 * clause this=this, which compares the column with itself and so matches each row whose value
	 * is not null.
	 */
	private final String _0_THIS =						"this";
	private final String _0_MODE =						"mode";
	private final String _0_START = 					"start";
	private final String _0_INSTALLATION_DATE =			"installation_date";
	private final String _0_ACTIVE_RATE_APP_TIMER =		"active_rate_app_timer";
	
	/**
	 * Projection for loadAppMode. A column the loader reads must be listed here, because
	 * getColumnIndex returns -1 for a column missing from the projection.
	 */
	private final String[] all_0_TB_Cols = {_0_THIS, _0_MODE, _0_START, _0_INSTALLATION_DATE, _0_ACTIVE_RATE_APP_TIMER};
	
	//####### TUNINGS #######
	private final String _1_TB_TUNINGS =			"tunings";
	
	private final String _1_NAME = 					"name";
	private final String _1_NOTE_1 = 				"note1";
	private final String _1_NOTE_2 = 				"note2";
	private final String _1_NOTE_3 = 				"note3";
	private final String _1_NOTE_4 = 				"note4";
	private final String _1_NOTE_5 = 				"note5";
	private final String _1_NOTE_6 = 				"note6";
	private final String _1_NOTE_7 = 				"note7";
	private final String _1_OCTAVE_1 = 				"octave1";
	private final String _1_OCTAVE_2 = 				"octave2";
	private final String _1_OCTAVE_3 = 				"octave3";
	private final String _1_OCTAVE_4 = 				"octave4";
	private final String _1_OCTAVE_5 = 				"octave5";
	private final String _1_OCTAVE_6 = 				"octave6";
	private final String _1_OCTAVE_7 = 				"octave7";
	private final String _1_NR_OF_STRINGS_TOTAL =	"nr_of_strings_total";
	
	/**
	 * Prefixes joined with a 1-based string number to build column names: string index 2 gives
	 * "note3" and "octave3". The table has note and octave columns up to 7 only, so seven strings
	 * is the most a stored tuning can have.
	 */
	private final String _1_OCTAVE_ =				"octave";
	private final String _1_NOTE_ =					"note";
	
	/**
	 * Projection for loadTuning. "_id" is listed because loadTuning copies it into the Tuning, and
	 * saveTuning later updates by that _id.
	 */
	private final String[] all_1_TB_Cols = {"_id", _1_NAME, _1_NOTE_1, _1_NOTE_2, _1_NOTE_3, _1_NOTE_4, _1_NOTE_5, _1_NOTE_6, _1_NOTE_7, _1_OCTAVE_1, _1_OCTAVE_2, 
		_1_OCTAVE_3, _1_OCTAVE_4, _1_OCTAVE_5,_1_OCTAVE_6, _1_OCTAVE_7, _1_NR_OF_STRINGS_TOTAL};
	
	//####### GUITAR SETTINGS #######
	private final String _2_TB_GUITAR_SETTINGS =		"guitar_settings";
	/**
	 * Same self-comparing key as _0_THIS: guitar settings are held in one row that is matched by
	 * this=this.
	 */
	private final String _2_THIS =						"this";
	private final String _2_NR_OF_STRINGS_TOTAL =		"nr_of_strings_total";
	private final String _2_LEFT_HANDED = 				"left_handed";
	private final String _2_SOUND_VOLUME =				"sound_volume";
	private final String _2_GUITAR_SOUND =				"guitar_sound";
	private final String _2_NR_OF_FRETS_TOTAL =			"nr_of_frets_total";
	private final String _2_VISIBLE_MARKER_DOTS =		"visible_marker_dots";
	private final String _2_MARKER_DOT_ON_5TH =			"marker_dot_on_5th";
	private final String _2_COLOR_OF_MARKER_DOTS =		"color_of_marker_dots";
	private final String _2_LARGE_FRETBOARD_VIEW =		"large_fretboard_view";
	
	/**
	 * Projection for loadGuitarSettings. It leaves out color_of_marker_dots, which
	 * loadGuitarSettings does not read and insertGuitarSettings does not write.
	 */
	private final String[] all_2_TB_Cols = {_2_THIS, _2_NR_OF_STRINGS_TOTAL, _2_LEFT_HANDED, _2_SOUND_VOLUME, _2_GUITAR_SOUND, _2_NR_OF_FRETS_TOTAL, _2_VISIBLE_MARKER_DOTS,
			_2_MARKER_DOT_ON_5TH, _2_LARGE_FRETBOARD_VIEW};
	
	//####### EXPLORER SETTINGS #######
	private final String _3_TB_EXPLORER_SETTINGS =		"explorer_settings";
	private final String _3_NR_OF_STRINGS_TOTAL = 		"nr_of_strings_total";
	/**
	 * The constant is named for display notes, but the column it names is group_notes; raw SQL has
	 * to use the string, not the constant name.
	 */
	private final String _3_DISPLAY_NOTES =				"group_notes";
	private final String _3_HIGHLIGHT_GROUP =			"highlight_group";
	private final String _3_HIGHLIGHT_ITEM =			"highlight_item";
	private final String _3_HIGHLIGHT_CATEGORY =		"highlight_category";
	private final String _3_HIGHLIGHT_CATEGORY_A =		"highlight_category_a";
	private final String _3_DISPLAY_FRETBOARD =			"display_fretboard";
	private final String _3_ACTION =					"action";
	private final String _3_NOTES_COLOR =				"notes_color";
	private final String _3_ACCIDENTAL_SYMBOL =			"display_sharp_or_flat";
	private final String _3_FONT_SIZE =					"font_size"; 
	private final String _3_EXTRA_DATA =				"extra_data";
	private final String _3_TUNING =					"tuning";
	
	/**
	 * Projection for loadExplorerSettings. The settings tables have no _id, and rows are found
	 * only by nr_of_strings_total.
	 */
	private final String[] all_3_TB_Cols = {_3_NR_OF_STRINGS_TOTAL, _3_DISPLAY_NOTES, _3_HIGHLIGHT_GROUP, _3_HIGHLIGHT_ITEM, _3_HIGHLIGHT_CATEGORY, _3_HIGHLIGHT_CATEGORY_A,
			_3_DISPLAY_FRETBOARD, _3_ACTION, _3_NOTES_COLOR, _3_ACCIDENTAL_SYMBOL, _3_FONT_SIZE, _3_EXTRA_DATA,_3_TUNING};
		
	//####### TRAINER_SETTINGS #######
	private final String _4_TB_TRAINER_SETTINGS =				"trainer_settings";
	private final String _4_NR_OF_STRINGS_TOTAL = 				"nr_of_strings_total";
	private final String _4_NOTE_BTN_COLOR =					"note_btn_color";
	private final String _4_ACCIDENTAL_SYMBOL =					"accidental_symbol";
	private final String _4_ACCIDENTAL_SYMBOL_FONT =			"accidental_symbol_font";
	private final String _4_NOTE_BTN_ARRANGE =					"note_btn_arrang";
	private final String _4_FONT_SIZE =							"font_size"; 
	private final String _4_DISPLAY_FRETBOARD =					"display_fretboard";
	private final String _4_INCORRECT_NOTE_IN_ANSWER =			"incorrect_note_in_answer";
	private final String _4_NOTE_NAME_ON_FRETBOARD = 			"note_name_on_fretboard";
	private final String _4_TIME_TO_DISPLAY_ANSWER = 			"time_to_display_answer";
	private final String _4_ASK_THE_SAME_QUESTION =				"ask_the_same_question";
	private final String _4_EXTRA_DATA =						"extra_data";
	private final String _4_TRAINER =							"trainer";
	
	/**
	 * Projection for loadTrainerSettings. It lists only what the loader reads, so columns such as
	 * display_fretboard and time_to_display_answer exist in the table but are not loaded here.
	 */
	private final String[] all_4_TB_Cols = {_4_NR_OF_STRINGS_TOTAL, _4_NOTE_BTN_COLOR, _4_ACCIDENTAL_SYMBOL, 
			_4_ACCIDENTAL_SYMBOL_FONT, _4_NOTE_BTN_ARRANGE, _4_FONT_SIZE, _4_EXTRA_DATA, _4_TRAINER};
	
	//####### TRAINERS #######
	private final String _5_TB_TRAINERS =				"trainers";
	
	private final String _5_NAME =						"name";
	private final String _5_FRET_BEGIN =				"fret_begin";
	private final String _5_FRET_END =					"fret_end";
	private final String _5_STRING_BEGIN =				"string_begin";
	private final String _5_STRING_END =				"string_end";
	private final String _5_TUNING =					"tuning";
	/**
	 * toq0 to toq8 are nine flag columns, one per question type index, each stored as 1 or 0. On
	 * databases created before version 4, toq8 comes from upgradeToVersion4.
	 */
	private final String _5_TOQ_0 =						"toq0";
	private final String _5_TOQ_1 =						"toq1";
	private final String _5_TOQ_2 = 					"toq2";
	private final String _5_TOQ_3 =						"toq3";
	private final String _5_TOQ_4 =						"toq4";
	private final String _5_TOQ_5 =						"toq5";
	private final String _5_TOQ_6 =						"toq6";
	private final String _5_TOQ_7 =						"toq7";
	private final String _5_TOQ_8 =						"toq8";
	private final String _5_PLAY_AT_BEGINNING =			"play_at_beginning";
	private final String _5_SMART_QUIZ_ENGINE =			"smart_quiz_engine";
	private final String _5_EXTRA_DATA =				"extra_data";
	private final String _5_NR_OF_STRINGS_TOTAL = 		"nr_of_strings_total";
	
	/**
	 * Prefix for building toqN names from a question type index; type 3 gives "toq3".
	 */
	private final String _5_TOQ_ =						"toq";
	
	/**
	 * Projection for trainer loads. smart_quiz_engine and extra_data are not in it, and
	 * takeBasicTrainerWithoutNameAndId reads neither of them.
	 */
	private final String[] all_5_TB_Cols = {"_id", _5_NAME, _5_FRET_BEGIN, _5_FRET_END, _5_STRING_BEGIN, _5_STRING_END, _5_TUNING, _5_TOQ_0, _5_TOQ_1, _5_TOQ_2, _5_TOQ_3, 
			_5_TOQ_4, _5_TOQ_5, _5_TOQ_6, _5_TOQ_7, _5_TOQ_8, _5_PLAY_AT_BEGINNING, _5_NR_OF_STRINGS_TOTAL};
	
	//####### PROFILE NOTES #######
	private final String _6_TB_PROFILE_NOTES =		"profile_notes";
	
	/**
	 * profile_type tells which owner table profile_id refers to. This class writes 1 for trainers,
	 * 2 for practicums and 3 for games.
	 */
	private final String _6_PROFILE_TYPE =		"profile_type";
	private final String _6_PROFILE_ID =		"profile_id";
	private final String _6_STRING =			"string";
	private final String _6_FRET =				"fret";
	private final String _6_NOTE =				"note";
	private final String _6_OCTAVE =			"octave";
	private final String _6_STATE =				"state";
	private final String _6_TOTAL_QUESTIONS =	"total_questions";
	private final String _6_CORRECT_ANSWERS =	"correct_answers";
	/**
	 * REAL, because updateStatistics adds float answer times to it.
	 */
	private final String _6_TOTAL_TIME =		"total_time";
	
	/**
	 * Projection for loadProfileNotes and updateStatistics. The note and octave columns are not
	 * listed, and no method here writes them.
	 */
	private final String[] all_6_TB_Cols = {_6_PROFILE_TYPE, _6_PROFILE_ID, _6_STRING, _6_FRET, _6_STATE, _6_TOTAL_QUESTIONS, _6_CORRECT_ANSWERS, _6_TOTAL_TIME};
	
	//####### PRACTICUM_SETTINGS #######
	private final String _7_TB_PRACTICUM_SETTINGS =				"practicum_settings";
	private final String _7_NR_OF_STRINGS_TOTAL = 				"nr_of_strings_total";
	private final String _7_NOTE_BTN_COLOR =					"note_btn_color";
	private final String _7_ACCIDENTAL_SYMBOL =					"accidental_symbol";
	private final String _7_ACCIDENTAL_SYMBOL_FONT =			"accidental_symbol_font";
	private final String _7_NOTE_BTN_ARRANGE =					"note_btn_arrang";
	private final String _7_FONT_SIZE =							"font_size"; 
	private final String _7_DISPLAY_FRETBOARD =					"display_fretboard";
	private final String _7_INCORRECT_NOTE_IN_ANSWER =			"incorrect_note_in_answer";
	private final String _7_NOTE_NAME_ON_FRETBOARD = 			"note_name_on_fretboard";
	private final String _7_TIME_TO_DISPLAY_ANSWER = 			"time_to_display_answer";
	private final String _7_ASK_THE_SAME_QUESTION =				"ask_the_same_question";
	private final String _7_EXTRA_DATA =						"extra_data";
	private final String _7_PRACTICUM =							"practicum";
		
	/**
	 * Projection for loadPracticumSettings; like the trainer settings it lists only the fields the
	 * loader reads plus the key.
	 */
	private final String[] all_7_TB_Cols = {_7_NR_OF_STRINGS_TOTAL, _7_NOTE_BTN_COLOR, _7_ACCIDENTAL_SYMBOL, 
				_7_ACCIDENTAL_SYMBOL_FONT, _7_NOTE_BTN_ARRANGE, _7_FONT_SIZE, _7_EXTRA_DATA, _7_PRACTICUM};
	
	//####### PRACTICUMS #######
	private final String _8_TB_PRACTICUMS =						"practicums";
	
	private final String _8_NAME =								"name";
	private final String _8_FRET_BEGIN =						"fret_begin";
	private final String _8_FRET_END =							"fret_end";
	private final String _8_STRING_BEGIN =						"string_begin";
	private final String _8_STRING_END =						"string_end";
	private final String _8_TUNING =							"tuning";
	/**
	 * Practicums use seven question type flags, toq0 to toq6, where trainers use nine. On older
	 * databases toq6 is added by upgradeToVersion4.
	 */
	private final String _8_TOQ_0 =								"toq0";
	private final String _8_TOQ_1 =								"toq1";
	private final String _8_TOQ_2 =								"toq2";
	private final String _8_TOQ_3 =								"toq3";
	private final String _8_TOQ_4 =								"toq4";
	private final String _8_TOQ_5 =								"toq5";
	private final String _8_TOQ_6 =								"toq6";
	private final String _8_PLAY_AT_BEGINNING =					"play_at_beginning";
	private final String _8_DETECT_PLAYING_NOTE =				"detect_playing_note";
	private final String _8_WAITING_TIME_BEFORE_AUTO_ANSWER =	"waiting_time_before_auto_answer";
	private final String _8_NR_OF_REPEATING_ANSWERS =			"nr_of_repeating_answers";
	private final String _8_SMART_QUIZ_ENGINE =					"smart_quiz_engine";
	private final String _8_EXTRA_DATA =						"extra_data";
	private final String _8_NR_OF_STRINGS_TOTAL = 				"nr_of_strings_total";
	
	private final String _8_TOQ_ =								"toq";
	
	/**
	 * Projection for practicum loads. It lists toq0 to toq6 and the detect, waiting-time and
	 * repeat columns that takeBasicPracticumWithoutNameAndId reads.
	 */
	private final String[] all_8_TB_Cols = {"_id", _8_NAME, _8_FRET_BEGIN, _8_FRET_END, _8_STRING_BEGIN, _8_STRING_END, _8_TUNING, _8_TOQ_0, _8_TOQ_1, _8_TOQ_2, _8_TOQ_3, 
			_8_TOQ_4, _8_TOQ_5, _8_TOQ_6, _8_PLAY_AT_BEGINNING, _8_DETECT_PLAYING_NOTE, _8_WAITING_TIME_BEFORE_AUTO_ANSWER, _8_NR_OF_REPEATING_ANSWERS, _8_NR_OF_STRINGS_TOTAL};

	//####### GAME SETTINGS #######
	private final String _9_TB_GAME_SETTINGS =					"game_settings";
	private final String _9_NR_OF_STRINGS_TOTAL = 				"nr_of_strings_total";
	private final String _9_NOTE_BTN_COLOR =					"note_btn_color";
	private final String _9_ACCIDENTAL_SYMBOL =					"accidental_symbol";
	private final String _9_ACCIDENTAL_SYMBOL_FONT =			"accidental_symbol_font";
	private final String _9_NOTE_BTN_ARRANGE =					"note_btn_arrang";
	private final String _9_FONT_SIZE =							"font_size";
	private final String _9_START_LEVEL =						"start_level";
	/**
	 * REAL column. upgradeToVersion4 adds it with default 1 to game_settings tables created before
	 * version 4.
	 */
	private final String _9_SFX_VOLUME =						"sfx_volume";
	private final String _9_DISPLAY_FRETBOARD =					"display_fretboard";
	private final String _9_EXTRA_DATA =						"extra_data";
	private final String _9_TUNING =							"tuning";
		
	/**
	 * Projection for loadGameSettings; display_fretboard is not listed and is not read.
	 */
	private final String[] all_9_TB_Cols = {_9_NR_OF_STRINGS_TOTAL, _9_NOTE_BTN_COLOR, _9_ACCIDENTAL_SYMBOL, 
			_9_ACCIDENTAL_SYMBOL_FONT, _9_NOTE_BTN_ARRANGE, _9_FONT_SIZE, _9_START_LEVEL, _9_SFX_VOLUME, _9_EXTRA_DATA, _9_TUNING};
		
	//####### GAMES #######
	private final String _10_TB_GAMES =						"games";
	
	/**
	 * Games have no name of their own. Lookups below find a game by tuning_name plus string count
	 * and take the first matching row.
	 */
	private final String _10_TUNING_NAME =					"tuning_name";
	private final String _10_STATE =						"state";
	private final String _10_TOUR =							"tour";
	private final String _10_TURN =							"turn";
	private final String _10_TICK_STATE =					"tick_state";
	private final String _10_BEST_SCORE =					"best_score";
	private final String _10_SCORE =						"score";
	private final String _10_LEVEL =						"level";
	private final String _10_TIME_OUT =						"time_out";
	private final String _10_COUNTDOWN =					"countdown";
	private final String _10_SUCCESSIVE_ANSWERS_COUNT =		"successive_answers_count";
	private final String _10_EXTRA_COUNTS =					"extra_counts";
	private final String _10_EXTRA_DATA =					"extra_data";
	private final String _10_NR_OF_FRETS =					"nr_of_frets";
	private final String _10_NR_OF_STRINGS_TOTAL = 			"nr_of_strings_total";
	
	/**
	 * Projection for loadGame. It includes "_id", because loadGame needs it to load the game's
	 * profile notes.
	 */
	private final String[] all_10_TB_Cols = {"_id", _10_TUNING_NAME, _10_STATE, _10_TOUR, _10_TURN, _10_TICK_STATE, _10_BEST_SCORE, _10_SCORE, _10_LEVEL, 
			_10_TIME_OUT, _10_COUNTDOWN, _10_SUCCESSIVE_ANSWERS_COUNT, _10_EXTRA_COUNTS, _10_EXTRA_DATA, _10_NR_OF_FRETS, _10_NR_OF_STRINGS_TOTAL};
	
	
	//####### TUNER SETTINGS #######
	private final String _11_TB_TUNER_SETTINGS =				"tuner_settings";
	private final String _11_NR_OF_STRINGS_TOTAL = 				"nr_of_strings_total";
	private final String _11_NOTE_NAMING =						"note_notation";
	private final String _11_OCTAVE_NAMING =					"octave_notation";
	private final String _11_NOTE_BTN_COLOR =					"note_btn_color";
	private final String _11_ACCIDENTAL_SYMBOL =				"accidental_symbol";
	private final String _11_ACCIDENTAL_SYMBOL_FONT =			"accidental_symbol_font";
	private final String _11_FONT_SIZE =						"font_size";
	private final String _11_DISPLAY_FRETBOARD =				"display_fretboard";
	
	/**
	 * The columns from bitrate to calibration are created in the table, but no method here writes
	 * or reads them, so insertTunerSettings leaves them null.
	 */
	private final String _11_BITRATE =							"bitrate";
	private final String _11_ENCODING =							"encoding";
	private final String _11_CHANNEL =							"channel";
	private final String _11_NR_OF_READING_FOR_VALIDATION = 	"nr_of_reading_for_validation";
	private final String _11_THRESHOLD_OF_BEGINNING_VALIDATION = "threshold_of_beginning_validation";
	private final String _11_NR_OF_FIRST_PEAKS_FOR_LOWEST_OCTAVE = "nr_of_first_peaks_for_lowest_octave";
	private final String _11_SAME_BUNDLE_DELTA_MAGNITUDE =		"same_bundle_delta_magnitude";
	private final String _11_DYNAMICS_OF_NOISE_BAND =			"dynamics_of_noise_band";
	private final String _11_TEMPERAMENT =						"temperament";
	private final String _11_CALIBRATIOIN =						"calibration";
	
	private final String _11_EXTRA_DATA =						"extra_data";
	private final String _11_TUNING =							"tuning";
		
	/**
	 * Projection for loadTunerSettings; it covers the naming, colour, accidental, font size and
	 * tuning fields the loader reads.
	 */
	private final String[] all_11_TB_Cols = {_11_NR_OF_STRINGS_TOTAL, _11_NOTE_NAMING, _11_OCTAVE_NAMING, _11_NOTE_BTN_COLOR, _11_ACCIDENTAL_SYMBOL, 
												_11_ACCIDENTAL_SYMBOL_FONT, _11_FONT_SIZE, _11_TUNING};
					
	//####### THEORY SETTINGS #######
	private final String _12_TB_THEORY_SETTINGS =				"theory_settings";
	private final String _12_THEORY_ID = 						"theory";
	private final String _12_FONT_SIZE =						"font_size";
	private final String _12_FONT_TYPE =						"font_type";
	private final String _12_THEME =							"theme";
	private final String _12_EXTRA_DATA =						"extra_data";
	
	/**
	 * Projection for loadTheorySettings. font_type and theme are not listed, and no method here
	 * writes them.
	 */
	private final String[] all_12_TB_Cols = {_12_THEORY_ID, _12_FONT_SIZE};
		
	/**
	 * Private, so getDb is the only way to get an instance. The file name comes from the dbName
	 * string resource, and no file is opened until getWritableDatabase is called.
	 */
	private Database(Context context) {
		super(context, context.getString(R.string.dbName), null, DB_VER);
		isDatabaseUpgraded = false;
	}

	/**
	 * Called by the framework inside the first getWritableDatabase when no database file exists,
	 * with db already open. It builds every table at the newest layout, so the version 4 columns
	 * toq8, toq6 and sfx_volume appear directly in the CREATE statements below.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{		
		//modes
			db.execSQL("CREATE TABLE " + _0_TB_ACTIVE_MODE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + _0_THIS + " TEXT NOT NULL, " + 
					_0_MODE + " INTEGER, " + _0_START + " INTEGER, " + _0_INSTALLATION_DATE + " INTEGER, " + _0_ACTIVE_RATE_APP_TIMER + " INTEGER" + " );");	
			
		//tunings
			db.execSQL("CREATE TABLE " + _1_TB_TUNINGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + _1_NAME + " TEXT NOT NULL, " + 
					_1_NOTE_1 + " INTEGER, " + _1_NOTE_2 + " INTEGER, " + _1_NOTE_3 + " INTEGER, " + _1_NOTE_4 + " INTEGER, " + 
					_1_NOTE_5 + " INTEGER, " + _1_NOTE_6 + " INTEGER, " + _1_NOTE_7 + " INTEGER, " + 
					_1_OCTAVE_1 + " INTEGER, " + _1_OCTAVE_2 + " INTEGER, " + _1_OCTAVE_3 + " INTEGER, " + _1_OCTAVE_4 + " INTEGER, " + 
					_1_OCTAVE_5 + " INTEGER, " + _1_OCTAVE_6 + " INTEGER, " + _1_OCTAVE_7 + " INTEGER, " + 
					_1_NR_OF_STRINGS_TOTAL + " INTEGER" + " );");				
					
		//guitar settings
			db.execSQL("CREATE TABLE " + _2_TB_GUITAR_SETTINGS + " (" + _2_THIS + " TEXT NOT NULL, " + _2_NR_OF_STRINGS_TOTAL + " INTEGER, " + 
					_2_LEFT_HANDED + " INTEGER, " + _2_SOUND_VOLUME + " INTEGER, " + _2_GUITAR_SOUND + " INTEGER, " + _2_NR_OF_FRETS_TOTAL + " INTEGER, " + 
					_2_VISIBLE_MARKER_DOTS + " TEXT, " + _2_MARKER_DOT_ON_5TH + " INTEGER, " + _2_COLOR_OF_MARKER_DOTS + " TEXT, " + 
					_2_LARGE_FRETBOARD_VIEW + " INTEGER" + " );");			
			
		//explorer settings
			db.execSQL("CREATE TABLE " + _3_TB_EXPLORER_SETTINGS + " (" + _3_NR_OF_STRINGS_TOTAL + " INTEGER, " + _3_DISPLAY_NOTES + " INTEGER, " + 
					_3_HIGHLIGHT_GROUP + " INTEGER, " + _3_HIGHLIGHT_ITEM + " INTEGER, " + _3_HIGHLIGHT_CATEGORY + " INTEGER, " + 
					_3_HIGHLIGHT_CATEGORY_A + " INTEGER, " + _3_DISPLAY_FRETBOARD + " INTEGER, "  + _3_ACTION + " INTEGER, " + 
					_3_NOTES_COLOR + " INTEGER, " + _3_ACCIDENTAL_SYMBOL + " INTEGER, " + _3_FONT_SIZE + " INTEGER, " + 
					_3_EXTRA_DATA + " TEXT NOT NULL, " + _3_TUNING + " TEXT NOT NULL" + " );");			
		
		//trainer settings
		db.execSQL("CREATE TABLE " + _4_TB_TRAINER_SETTINGS + " (" + _4_NR_OF_STRINGS_TOTAL + " INTEGER, " + _4_NOTE_BTN_COLOR + " INTEGER, " + 
				_4_ACCIDENTAL_SYMBOL + " INTEGER, " + _4_ACCIDENTAL_SYMBOL_FONT + " INTEGER, " + 
				_4_NOTE_BTN_ARRANGE + " INTEGER, " + _4_FONT_SIZE + " INTEGER, "  +  _4_DISPLAY_FRETBOARD + " INTEGER, " + _4_INCORRECT_NOTE_IN_ANSWER + " INTEGER, " + _4_NOTE_NAME_ON_FRETBOARD + " INTEGER, " + 
				_4_TIME_TO_DISPLAY_ANSWER + " INTEGER, " + _4_ASK_THE_SAME_QUESTION + " INTEGER, " + 
				_4_EXTRA_DATA + " TEXT NOT NULL, " + _4_TRAINER + " TEXT NOT NULL" + " );");	
		
		//trainers
		db.execSQL("CREATE TABLE " + _5_TB_TRAINERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + _5_NAME + " TEXT NOT NULL, " + 
				_5_FRET_BEGIN + " INTEGER, " + _5_FRET_END + " INTEGER, " + _5_STRING_BEGIN + " INTEGER, " + _5_STRING_END + " INTEGER, " + _5_TUNING + " TEXT NOT NULL, " + 
				_5_TOQ_0 + " INTEGER, " + _5_TOQ_1 + " INTEGER, " + _5_TOQ_2 + " INTEGER, " + _5_TOQ_3 + " INTEGER, " + _5_TOQ_4 + " INTEGER, " +
				_5_TOQ_5 + " INTEGER, " + _5_TOQ_6 + " INTEGER, " + _5_TOQ_7 + " INTEGER, " + _5_TOQ_8 + " INTEGER, " +
				_5_PLAY_AT_BEGINNING + " INTEGER, " + _5_SMART_QUIZ_ENGINE + " INTEGER, " + _5_EXTRA_DATA + " TEXT NOT NULL, " +
				_5_NR_OF_STRINGS_TOTAL + " INTEGER" + " );");					
						
		//profile notes
			db.execSQL("CREATE TABLE " + _6_TB_PROFILE_NOTES + " (" + _6_PROFILE_TYPE + " INTEGER, " + _6_PROFILE_ID + " INTEGER NOT NULL, " + 
					_6_STRING + " INTEGER, " + _6_FRET + " INTEGER, " + _6_NOTE + " INTEGER, " + _6_OCTAVE + " INTEGER, " + _6_STATE + " INTEGER, " + _6_TOTAL_QUESTIONS + " INTEGER, " +
					_6_CORRECT_ANSWERS + " INTEGER, " + _6_TOTAL_TIME + " REAL" + ");");		
								
		//practicum settings
		db.execSQL("CREATE TABLE " + _7_TB_PRACTICUM_SETTINGS + " (" + _7_NR_OF_STRINGS_TOTAL + " INTEGER, " + _7_NOTE_BTN_COLOR + " INTEGER, " + 
				_7_ACCIDENTAL_SYMBOL + " INTEGER, " + _7_ACCIDENTAL_SYMBOL_FONT + " INTEGER, " + 
				_7_NOTE_BTN_ARRANGE + " INTEGER, " + _7_FONT_SIZE + " INTEGER, "  +  _7_DISPLAY_FRETBOARD + " INTEGER, " + _7_INCORRECT_NOTE_IN_ANSWER + " INTEGER, " + _7_NOTE_NAME_ON_FRETBOARD + " INTEGER, " + 
				_7_TIME_TO_DISPLAY_ANSWER + " INTEGER, " + _7_ASK_THE_SAME_QUESTION + " INTEGER, " + 
				_7_EXTRA_DATA + " TEXT NOT NULL, " + _7_PRACTICUM + " TEXT NOT NULL" + " );");	
		
		//practicums
		db.execSQL("CREATE TABLE " + _8_TB_PRACTICUMS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + _8_NAME + " TEXT NOT NULL, " + 
				_8_FRET_BEGIN + " INTEGER, " + _8_FRET_END + " INTEGER, " + _8_STRING_BEGIN + " INTEGER, " + _8_STRING_END + " INTEGER, " + _8_TUNING + " TEXT NOT NULL, " + 
				_8_TOQ_0 + " INTEGER, " + _8_TOQ_1 + " INTEGER, " + _8_TOQ_2 + " INTEGER, " + _8_TOQ_3 + " INTEGER, " + _8_TOQ_4 + " INTEGER, " +
				_8_TOQ_5 + " INTEGER, " + _8_TOQ_6 + " INTEGER, " + 
				_8_PLAY_AT_BEGINNING + " INTEGER, " + 
				_8_DETECT_PLAYING_NOTE + " INTEGER, " + 
				_8_WAITING_TIME_BEFORE_AUTO_ANSWER + " INTEGER, " + _8_NR_OF_REPEATING_ANSWERS + " INTEGER, " + 
				_8_SMART_QUIZ_ENGINE + " INTEGER, " + _8_EXTRA_DATA + " TEXT NOT NULL, " +
				_8_NR_OF_STRINGS_TOTAL + " INTEGER" + " );");	
		
		//game settings
			db.execSQL("CREATE TABLE " + _9_TB_GAME_SETTINGS + " (" + _9_NR_OF_STRINGS_TOTAL + " INTEGER, " + 
					_9_NOTE_BTN_COLOR + " INTEGER, " + _9_ACCIDENTAL_SYMBOL + " INTEGER, " + _9_ACCIDENTAL_SYMBOL_FONT + " INTEGER, " + 
					_9_NOTE_BTN_ARRANGE + " INTEGER, " + _9_FONT_SIZE + " INTEGER, " +  _9_START_LEVEL + " INTEGER, " + _9_SFX_VOLUME + " REAL, " + 
					_9_DISPLAY_FRETBOARD + " INTEGER, " + _9_EXTRA_DATA + " TEXT NOT NULL, " + _9_TUNING + " TEXT NOT NULL" + " );");			
						
		//games
			db.execSQL("CREATE TABLE " + _10_TB_GAMES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
					+ _10_NR_OF_STRINGS_TOTAL + " INTEGER, " + _10_STATE + " INTEGER, " + 
					_10_TOUR + " INTEGER, " + _10_TURN + " INTEGER, " + _10_TICK_STATE + " TEXT NOT NULL, " + 
					_10_BEST_SCORE + " INTEGER, " + _10_SCORE + " INTEGER, " + _10_LEVEL + " INTEGER, " + 
					_10_TIME_OUT + " INTEGER, " + _10_COUNTDOWN + " INTEGER, " + _10_SUCCESSIVE_ANSWERS_COUNT + " INTEGER, " +  
					_10_EXTRA_COUNTS + " TEXT NOT NULL, " + _10_EXTRA_DATA + " TEXT NOT NULL, " + 
					_10_NR_OF_FRETS + " INTEGER, " + _10_TUNING_NAME + " TEXT NOT NULL" +  " );");
					
		// Tables from versions 2 and 3 are made by the same methods onUpgrade uses, so fresh and
		// upgraded databases get identical definitions. upgradeToVersion4 is not called here: it
		// only adds columns that the CREATE statements above already contain, and SQLite rejects
		// ADD COLUMN for a name that already exists.
		upgradeToVersion2(db);
		upgradeToVersion3(db);
	}	
	
	/**
	 * Creates tuner_settings, which is keyed like the other settings tables by
	 * nr_of_strings_total. It runs from onCreate and from onUpgrade when the stored version is
	 * below 2, and creates only the table; rows come from insertTunerSettings.
	 */
	private void upgradeToVersion2(SQLiteDatabase db)
	{
		//tuner settings
		db.execSQL("CREATE TABLE " + _11_TB_TUNER_SETTINGS + " (" + _11_NR_OF_STRINGS_TOTAL + " INTEGER, " + _11_NOTE_NAMING + " INTEGER, " + _11_OCTAVE_NAMING + " INTEGER, " + 
				_11_NOTE_BTN_COLOR + " INTEGER, " + _11_ACCIDENTAL_SYMBOL + " INTEGER, " + 
				_11_ACCIDENTAL_SYMBOL_FONT + " INTEGER, " + _11_FONT_SIZE + " INTEGER, "  +  _11_DISPLAY_FRETBOARD + " INTEGER, " + 
				_11_BITRATE + " INTEGER, " + _11_ENCODING + " INTEGER, " + _11_CHANNEL + " INTEGER, " + 
				_11_NR_OF_READING_FOR_VALIDATION + " INTEGER, " + _11_THRESHOLD_OF_BEGINNING_VALIDATION + " REAL, " + _11_NR_OF_FIRST_PEAKS_FOR_LOWEST_OCTAVE + " INTEGER, " + 
				_11_SAME_BUNDLE_DELTA_MAGNITUDE + " INTEGER, " + _11_DYNAMICS_OF_NOISE_BAND + " REAL, " + _11_TEMPERAMENT + " TEXT, " + _11_CALIBRATIOIN + " REAL, " +
				_11_EXTRA_DATA + " TEXT NOT NULL, " + _11_TUNING + " TEXT NOT NULL" + " );");	
	}
	
	/**
	 * Loads the Default practicum for 4, 5 and 6 strings, turns detect_playing_note on and writes
	 * the row back. An include of 0 makes savePracticum skip its profile-note loop, so only the
	 * practicums row changes. Each Default row has to exist, because loadPracticum handles a
	 * missing name by calling loadPracticum for Default.
	 */
	public void updateAllDefaultPracticumToVersion2()
	{
		Practicum pr = null;
		
		pr = loadPracticum("Default", 4);
		pr.setDetectPlayingNote(true);
		savePracticum(pr, 0);
		pr = loadPracticum("Default", 5);
		pr.setDetectPlayingNote(true);
		savePracticum(pr, 0);		
		pr = loadPracticum("Default", 6);
		pr.setDetectPlayingNote(true);
		savePracticum(pr, 0);		
	}
	
	/**
	 * Adds frets 23 and 24 to the profile notes of every non-Default trainer and practicum for 4,
	 * 5 and 6 strings. It goes through dbInstance, so it works only after getDb has returned.
	 * Nothing checks for rows that are already there, so running it twice inserts the rows twice.
	 */
	public void add2FretsToAllTrainersAndPracticums()
	{
		add2FretsToAllTrainers(4);
		add2FretsToAllTrainers(5);
		add2FretsToAllTrainers(6);
		add2FretsToAllPracticums(4);
		add2FretsToAllPracticums(5);
		add2FretsToAllPracticums(6);
	}
	
	/**
	 * Fetches the trainer names for the string count and passes each _id to add2FretToNoteProfile
	 * with profile type 1. Default is skipped because insertProfileNotes gives Default profiles
	 * only frets 0 to 12.
	 */
	private void add2FretsToAllTrainers(int nrOfStrings)
	{	
		ArrayList<String> nList = getAllNamesOfTrainers(nrOfStrings);
		
		for (String name : nList)
		{
			if (name.equals("Default"))
				continue;
		
			// The _id is re-queried by name and string count. If two trainers share that pair,
			// only the first row returned gets the new notes.
			Cursor c = dbInstance.query(_5_TB_TRAINERS, all_5_TB_Cols, _5_NAME + "=? AND " + _5_NR_OF_STRINGS_TOTAL + "=?", new String[] {name, String.valueOf(nrOfStrings)}, null, null, null);
			if (c.moveToFirst())
			{
				int _id = c.getInt(c.getColumnIndex("_id"));
				add2FretToNoteProfile(1, _id, nrOfStrings);
			}
			c.close();
		}	
	}
	
	/**
	 * Same steps as add2FretsToAllTrainers, but against the practicums table with profile type 2;
	 * Default is skipped here too.
	 */
	private void add2FretsToAllPracticums(int nrOfStrings)
	{	
		ArrayList<String> nList = getAllNamesOfPracticums(nrOfStrings);
		
		for (String name : nList)
		{
			if (name.equals("Default"))
				continue;
		
			Cursor c = dbInstance.query(_8_TB_PRACTICUMS, all_8_TB_Cols, _8_NAME + "=? AND " + _8_NR_OF_STRINGS_TOTAL + "=?", new String[] {name, String.valueOf(nrOfStrings)}, null, null, null);
			if (c.moveToFirst())
			{
				int _id = c.getInt(c.getColumnIndex("_id"));
				add2FretToNoteProfile(2, _id, nrOfStrings);
			}
			c.close();
		}	
	}
	
	/**
	 * Inserts one profile_notes row for each string and each of frets 23 and 24, with zero state
	 * and statistics; 6 strings give 12 rows. One ContentValues is reused, and every key is
	 * overwritten on each pass, so no value carries over from the previous row.
	 */
	private void add2FretToNoteProfile(int profileType, int profileId, int nrOfStrings)
	{
		ContentValues cv = new ContentValues();
		
		for (int string = 0; string < nrOfStrings; string++)
		{
			// The bound of 25 matches the 0 to 24 fret range that saveTrainer and savePracticum
			// update, so these frets are included in those loops.
			for (int fret = 23; fret < 25; fret++)
			{
				cv.put(_6_PROFILE_TYPE, profileType);
				cv.put(_6_PROFILE_ID, profileId);
				cv.put(_6_STRING, string);
				cv.put(_6_FRET, fret);
				cv.put(_6_STATE, 0);
				cv.put(_6_TOTAL_QUESTIONS, 0);
				cv.put(_6_CORRECT_ANSWERS, 0);
				cv.put(_6_TOTAL_TIME, 0);
				
				dbInstance.insert(_6_TB_PROFILE_NOTES, null, cv);
			}
		}
	}
	
	/**
	 * Creates theory_settings on fresh installs and for stored versions below 3. The table has no
	 * _id, and rows are found by the theory column.
	 */
	private void upgradeToVersion3(SQLiteDatabase db)
	{
		//theory settings
		db.execSQL("CREATE TABLE " + _12_TB_THEORY_SETTINGS + " (" + _12_THEORY_ID + " INTEGER, " + _12_FONT_SIZE + " INTEGER, "  + 
				_12_FONT_TYPE + " INTEGER,"  + _12_THEME + " INTEGER,"  +  _12_EXTRA_DATA + " TEXT NOT NULL );");	
	}
	
	/**
	 * Adds toq8 to trainers, toq6 to practicums and sfx_volume to game_settings for stored
	 * versions below 4. The DEFAULT clauses give rows that already exist 0 for the new flags and 1
	 * for the volume.
	 */
	private void upgradeToVersion4(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE " + _5_TB_TRAINERS + " ADD COLUMN " + _5_TOQ_8 + " INTEGER " + "DEFAULT 0");
		db.execSQL("ALTER TABLE " + _8_TB_PRACTICUMS + " ADD COLUMN " + _8_TOQ_6 + " INTEGER " + "DEFAULT 0");
		db.execSQL("ALTER TABLE " + _9_TB_GAME_SETTINGS + " ADD COLUMN " + _9_SFX_VOLUME + " REAL " + "DEFAULT 1");
	}
	
	/**
	 * Runs each upgrade step whose version is above the stored one, in ascending order. A version
	 * 1 database gets steps 2, 3 and 4, and a version 3 database gets only step 4. Plain ifs
	 * rather than else-ifs let the steps chain.
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
    	// Recorded here because onUpgrade runs inside getWritableDatabase, before getDb assigns
    	// dbInstance. Methods that go through dbInstance cannot run at this point, but they can
    	// check these values later through the getters.
    	isDatabaseUpgraded = true;
    	this.oldVersion = oldVersion;
    	
    	if (oldVersion < 2)
    		upgradeToVersion2(db);
    	if (oldVersion < 3)
    		upgradeToVersion3(db);
    	if (oldVersion < 4)
    		upgradeToVersion4(db);
    }
	
	/**
	 * Creates the helper on the first call and reuses it afterwards, so context is used only that
	 * first time. Each call refreshes dbInstance from getWritableDatabase. That call opens the
	 * database, and runs onCreate or onUpgrade, only when the database is not open yet; otherwise
	 * it returns the handle it already has.
	 */
	public static Database getDb(Context context)
	{
		if (thisInstance == null)
			thisInstance = new Database(context);
		
		dbInstance = thisInstance.getWritableDatabase();
		return thisInstance;
	}
	
	/**
	 * True only when onUpgrade ran for this helper; the value is meaningful once getDb has been
	 * called.
	 */
	public boolean getIsDatabaseUpgraded() {
		return isDatabaseUpgraded;
	}
	
	/**
	 * Returns 0 when no upgrade ran.
	 */
	public int getOldVersion() {
		return oldVersion;
	}
	
	/**
	 * Writes the app-mode row with "this" as its key, so the this=this clause in loadAppMode and
	 * the save methods finds it. Booleans are stored as 1 or 0. Calling it twice leaves two rows,
	 * and loadAppMode then reads whichever comes first.
	 */
	public void insertAppMode(AppMode am)
	{
		ContentValues cv = new ContentValues();
		cv.put(_0_THIS, "this");
		cv.put(_0_MODE, am.getMode());
		cv.put(_0_START, am.getStart() ? 1 : 0); 
		cv.put(_0_INSTALLATION_DATE, am.getInstallationDate());
		cv.put(_0_ACTIVE_RATE_APP_TIMER, am.getActiveRateAppTimer() ? 1 : 0);
		dbInstance.insert(_0_TB_ACTIVE_MODE, null, cv);
	}
	
	/**
	 * Reads the first row that matches this=this. The result of moveToFirst is not checked, so a
	 * row must already exist, or the first getInt throws on the empty cursor.
	 */
	public AppMode loadAppMode()
	{
		Cursor c = dbInstance.query(_0_TB_ACTIVE_MODE, all_0_TB_Cols, _0_THIS + "=" + _0_THIS, null, null, null, null);
		c.moveToFirst();
		AppMode am = new AppMode();
		am.setMode(c.getInt(c.getColumnIndex(_0_MODE)));
		// start is decoded with ==0 and active_rate_app_timer with >0. Both agree on the 1 and 0
		// that insertAppMode writes.
		am.setStart(c.getInt(c.getColumnIndex(_0_START)) == 0 ? false : true);
		am.setInstallationDate(c.getLong(c.getColumnIndex(_0_INSTALLATION_DATE)));
		am.setActiveRateAppTimer((c.getInt(c.getColumnIndex(_0_ACTIVE_RATE_APP_TIMER)) > 0) ? true : false);
		c.close();
		return am;
	}
	
	/**
	 * Updates only the mode column and leaves the start and rate-app fields as they are.
	 */
	public void saveMode(AppMode am)
	{
		ContentValues cv = new ContentValues();
		cv.put(_0_MODE, am.getMode());
		dbInstance.update(_0_TB_ACTIVE_MODE, cv, _0_THIS + "=" + _0_THIS, null);
	}
	
	/**
	 * Puts the Boolean directly instead of 1 or 0. The platform binds a Boolean as 1 or 0, so the
	 * ==0 test in loadAppMode still decodes it.
	 */
	public void saveStart(AppMode am)
	{
		ContentValues cv = new ContentValues();
		cv.put(_0_START, am.getStart());
		dbInstance.update(_0_TB_ACTIVE_MODE, cv, _0_THIS + "=" + _0_THIS, null);
	}
	
	/**
	 * Saves the installation date and the timer flag together, leaving mode and start unchanged.
	 */
	public void saveRateAppData(AppMode am)
	{
		ContentValues cv = new ContentValues();
		cv.put(_0_INSTALLATION_DATE, am.getInstallationDate());
		cv.put(_0_ACTIVE_RATE_APP_TIMER, am.getActiveRateAppTimer() ? 1 : 0);
		dbInstance.update(_0_TB_ACTIVE_MODE, cv, _0_THIS + "=" + _0_THIS, null);
	}
	
	/**
	 * Writes the single guitar settings row with key "this". color_of_marker_dots is not set, so
	 * it stays null.
	 */
	public void insertGuitarSettings(GuitarSettings gs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_2_THIS, "this");
		cv.put(_2_NR_OF_STRINGS_TOTAL, gs.getNumberOfStringsTotal());
		cv.put(_2_LEFT_HANDED, gs.getLeftHanded() ? 1 : 0);
		cv.put(_2_SOUND_VOLUME, gs.getSoundVolume());
		cv.put(_2_GUITAR_SOUND, gs.getGuitarSound());
		cv.put(_2_NR_OF_FRETS_TOTAL, gs.getNumberOfFretsTotal());
		cv.put(_2_VISIBLE_MARKER_DOTS, gs.getVisibleMarkerDots());
		cv.put(_2_MARKER_DOT_ON_5TH, gs.getMarkerDotOn5th());
		cv.put(_2_LARGE_FRETBOARD_VIEW, gs.getLargeFretboardView() ? 1 : 0);
		dbInstance.insert(_2_TB_GUITAR_SETTINGS, null, cv);
	}
	
	/**
	 * Like loadAppMode, this expects the row to exist, since moveToFirst is not checked. Booleans
	 * are decoded with >0.
	 */
	public GuitarSettings loadGuitarSettings()
	{
		Cursor c = dbInstance.query(_2_TB_GUITAR_SETTINGS, all_2_TB_Cols, _2_THIS + "=" + _2_THIS, null, null, null, null);
		c.moveToFirst();
		GuitarSettings gs = new GuitarSettings();
		gs.setNumberOfStringsTotal(c.getInt(c.getColumnIndex(_2_NR_OF_STRINGS_TOTAL)));
		gs.setLeftHanded(c.getInt(c.getColumnIndex(_2_LEFT_HANDED)) > 0 ? true : false);
		gs.setSoundVolume(c.getInt(c.getColumnIndex(_2_SOUND_VOLUME)));
		gs.setGuitarSound(c.getInt(c.getColumnIndex(_2_GUITAR_SOUND)));
		gs.setNumberOfFretsTotal(c.getInt(c.getColumnIndex(_2_NR_OF_FRETS_TOTAL)));
		gs.setVisibleMarkerDots(c.getString(c.getColumnIndex(_2_VISIBLE_MARKER_DOTS)));
		gs.setMarkerDotOn5th(c.getInt(c.getColumnIndex(_2_MARKER_DOT_ON_5TH)));
		gs.setLargeFretboardView(c.getInt(c.getColumnIndex(_2_LARGE_FRETBOARD_VIEW)) > 0 ? true : false);
		
		c.close();
		
		return gs;
	}
	
	/**
	 * Each saveX method for guitar settings updates one column of the "this" row and ignores the
	 * rest of the GuitarSettings object, so callers save only the field that changed.
	 */
	public void saveNumberOfStringsTotal(GuitarSettings gs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_2_NR_OF_STRINGS_TOTAL, gs.getNumberOfStringsTotal());
		dbInstance.update(_2_TB_GUITAR_SETTINGS, cv, _2_THIS + "=" + _2_THIS, null);
	}
	
	public void saveLeftHanded(GuitarSettings gs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_2_LEFT_HANDED, gs.getLeftHanded() ? 1 : 0);
		dbInstance.update(_2_TB_GUITAR_SETTINGS, cv, _2_THIS + "=" + _2_THIS, null);
	}
	
	public void saveGuitarSound(GuitarSettings gs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_2_GUITAR_SOUND, gs.getGuitarSound());
		dbInstance.update(_2_TB_GUITAR_SETTINGS, cv, _2_THIS + "=" + _2_THIS, null);
	}
	
	public void saveNumberOfFretsTotal(GuitarSettings gs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_2_NR_OF_FRETS_TOTAL, gs.getNumberOfFretsTotal());
		dbInstance.update(_2_TB_GUITAR_SETTINGS, cv, _2_THIS + "=" + _2_THIS, null);
	}
	
	public void saveMarkerDotOn5th(GuitarSettings gs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_2_MARKER_DOT_ON_5TH, gs.getMarkerDotOn5th());
		dbInstance.update(_2_TB_GUITAR_SETTINGS, cv, _2_THIS + "=" + _2_THIS, null);
	}
	
	public void saveVisibleMarkerDots(GuitarSettings gs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_2_VISIBLE_MARKER_DOTS, gs.getVisibleMarkerDots());
		dbInstance.update(_2_TB_GUITAR_SETTINGS, cv, _2_THIS + "=" + _2_THIS, null);
	}
	
	public void saveLargeFretboardView(GuitarSettings gs)
	{
		ContentValues cv = new ContentValues();
		// Put as a Boolean, which is stored as 1 or 0 and read back by the >0 test in
		// loadGuitarSettings.
		cv.put(_2_LARGE_FRETBOARD_VIEW, gs.getLargeFretboardView());
		dbInstance.update(_2_TB_GUITAR_SETTINGS, cv, _2_THIS + "=" + _2_THIS, null);
	}
	
	/**
	 * Writes one tunings row. For each string index i, the note and octave go into the columns
	 * numbered i+1: a 4-string tuning fills note1 to note4 and leaves note5 to note7 null. The
	 * string count is stored under _8_NR_OF_STRINGS_TOTAL, which holds the same
	 * nr_of_strings_total column name.
	 */
	public void insertTuning(Tuning it)
	{
		ContentValues cv = new ContentValues();
		cv.put(_1_NAME, it.getName());
		
		for (int string = 0; string < it.getNumberOfStringsTotal(); string++)
		{
			cv.put(_1_NOTE_ + (string + 1), it.getNoteByString(string));
			cv.put(_1_OCTAVE_ + (string + 1), it.getOctaveByString(string));
		}
		cv.put(_8_NR_OF_STRINGS_TOTAL, it.getNumberOfStringsTotal());
				
		dbInstance.insert(_1_TB_TUNINGS, null, cv);
	}

	/**
	 * Reads the tuning with this name and string count into a new Tuning, together with the row's
	 * _id so that saveTuning can address it. If no row matches, it fills the Tuning from a
	 * recursive loadTuning of "Standard", so a Standard row must exist for every string count in
	 * use.
	 */
	public Tuning loadTuning(String tuningName, int nrOfStrings)
	{
		Cursor c = dbInstance.query(_1_TB_TUNINGS, all_1_TB_Cols, _1_NAME + "=? AND " + 
				_1_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrOfStrings)}, null, null, null);
		int[] note = new int[nrOfStrings];
		int[] octave = new int[nrOfStrings];
		
		Tuning t = new Tuning(nrOfStrings);
		
		if (c.moveToFirst())
		{
			int _id = c.getInt(c.getColumnIndex("_id"));
			
			for (int i = 0; i < nrOfStrings; i++)
			{
				note[i] = c.getInt(c.getColumnIndex(_1_NOTE_ + (i + 1)));
				octave[i] = c.getInt(c.getColumnIndex(_1_OCTAVE_ + (i + 1)));
			}		
			t.setTuning(tuningName, note, octave);
			t.set_id(_id);
		}
		else
			t.update(loadTuning("Standard", nrOfStrings));
		c.close();

		return t;
	}
	
	/**
	 * Rewrites the name, notes, octaves and string count of the row whose _id the Tuning carries.
	 * An _id that matches no row changes nothing.
	 */
	public void saveTuning(Tuning t)
	{
		ContentValues cv = new ContentValues();
		cv.put(_1_NAME, t.getName());
		
		for (int string = 0; string < t.getNumberOfStringsTotal(); string++)
		{
			cv.put(_1_NOTE_ + (string + 1), t.getNoteByString(string));
			cv.put(_1_OCTAVE_ + (string + 1), t.getOctaveByString(string));
		}
		cv.put(_8_NR_OF_STRINGS_TOTAL, t.getNumberOfStringsTotal());
		
		dbInstance.update(_1_TB_TUNINGS, cv, "_id=" + t.get_id(), null);
	}
	
	/**
	 * Deletes every row with this name and string count. Trainers, practicums and games that name
	 * the tuning are not touched here; deleteAllTrainersWithTuning, deleteAllPracticumsWithTuning
	 * and deleteGame handle those.
	 */
	public void deleteTuning(String tuningName, int nrStringsTotal)
	{
		dbInstance.delete(_1_TB_TUNINGS, _1_NAME + "=? AND " + _1_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrStringsTotal)});
	}
	
	/**
	 * Renames the tuning in explorer_settings only, and only when the explorer's current tuning
	 * for that string count equals oldName. It checks the first matching row, then updates every
	 * row with that string count.
	 */
	public void renameTuningForAllViews(String oldName, String newName, int nrStringsTotal)
	{
		//explorer
			String tableName = _3_TB_EXPLORER_SETTINGS;
			String tuningName = _3_TUNING;
			String stringsTotal = _3_NR_OF_STRINGS_TOTAL;
			
			Cursor c = dbInstance.query(tableName, new String[] {tuningName}, stringsTotal + "=?", new String[] {String.valueOf(nrStringsTotal)}, null, null, null);
			if (c.moveToFirst())
			{
				String name = c.getString(c.getColumnIndex(tuningName));
				if (name.equals(oldName))
				{
					ContentValues cv = new ContentValues();
					cv.put(tuningName, newName);
					dbInstance.update(tableName, cv, stringsTotal + "=?", new String[] {String.valueOf(nrStringsTotal)});
				}
			}
			c.close();
	}
	
	/**
	 * Writes one explorer_settings row with all thirteen columns. nr_of_strings_total is the key
	 * that the loader and the saveX methods use.
	 */
	public void insertExplorerSettings(ExplorerSettings es)
	{
		ContentValues cv = new ContentValues();
		cv.put(_3_NR_OF_STRINGS_TOTAL, es.getNumberOfStringsTotal());
		cv.put(_3_DISPLAY_NOTES, es.getDisplayNotes());
		cv.put(_3_HIGHLIGHT_GROUP, es.getHighlight().getGroup());
		cv.put(_3_HIGHLIGHT_ITEM, es.getHighlight().getItem());
		cv.put(_3_HIGHLIGHT_CATEGORY, es.getHighlight().getCategory());
		cv.put(_3_HIGHLIGHT_CATEGORY_A, es.getHighlight().getCategoryAccidental());
		cv.put(_3_DISPLAY_FRETBOARD, es.getDisplayFretboard());
		cv.put(_3_ACTION, es.getAction());
		cv.put(_3_NOTES_COLOR, es.getDisplayNotesColor());
		cv.put(_3_ACCIDENTAL_SYMBOL, es.getAccidentalSymbol());
		cv.put(_3_FONT_SIZE, es.getFontSizeOnFretboard());
		cv.put(_3_EXTRA_DATA, es.getExtraData());
		cv.put(_3_TUNING, es.getTuningName());
		dbInstance.insert(_3_TB_EXPLORER_SETTINGS, null, cv);
	}
	
	/**
	 * Expects a row for nrStringsTotal, since moveToFirst is not checked. The string count goes
	 * into the constructor and is not read from the row.
	 */
	public ExplorerSettings loadExplorerSettings(int nrStringsTotal)
	{
		Cursor c = dbInstance.query(_3_TB_EXPLORER_SETTINGS, all_3_TB_Cols, _3_NR_OF_STRINGS_TOTAL + "=" + nrStringsTotal, null, null, null, null);
		c.moveToFirst();
		ExplorerSettings es = new ExplorerSettings(nrStringsTotal);
		es.setDisplayNotes(c.getInt(c.getColumnIndex(_3_DISPLAY_NOTES)));
		es.getHighlight().setGroup(c.getInt(c.getColumnIndex(_3_HIGHLIGHT_GROUP)));
		es.getHighlight().setItem(c.getInt(c.getColumnIndex(_3_HIGHLIGHT_ITEM)));
		es.getHighlight().setCategory(c.getInt(c.getColumnIndex(_3_HIGHLIGHT_CATEGORY)));
		es.getHighlight().setCategoryAccidental(c.getInt(c.getColumnIndex(_3_HIGHLIGHT_CATEGORY_A)));
		es.setDisplayFretboard(c.getInt(c.getColumnIndex(_3_DISPLAY_FRETBOARD)));
		es.setAction(c.getInt(c.getColumnIndex(_3_ACTION)));
		es.setDisplayNotesColor(c.getInt(c.getColumnIndex(_3_NOTES_COLOR)));
		es.setAccidentalSymbol(c.getInt(c.getColumnIndex(_3_ACCIDENTAL_SYMBOL)));
		es.setFontSizeOnFretboard(c.getInt(c.getColumnIndex(_3_FONT_SIZE)));
		es.setExtraData(c.getString(c.getColumnIndex(_3_EXTRA_DATA)));
		es.setTuningName(c.getString(c.getColumnIndex(_3_TUNING)));
		c.close();
		
		return es;
	}
	
	/**
	 * The explorer saveX methods each rewrite one column of the row whose nr_of_strings_total
	 * equals the settings' string count.
	 */
	public void saveDisplayNotes(ExplorerSettings es)
	{
		ContentValues cv = new ContentValues();
		cv.put(_3_DISPLAY_NOTES, es.getDisplayNotes());
		dbInstance.update(_3_TB_EXPLORER_SETTINGS, cv, _3_NR_OF_STRINGS_TOTAL + "=" + es.getNumberOfStringsTotal(), null);
	}
	
	public void saveDisplayFretboard(ExplorerSettings es)
	{
		ContentValues cv = new ContentValues();
		cv.put(_3_DISPLAY_FRETBOARD, es.getDisplayFretboard());
		dbInstance.update(_3_TB_EXPLORER_SETTINGS, cv, _3_NR_OF_STRINGS_TOTAL + "=" + es.getNumberOfStringsTotal(), null);
	}
	
	public void saveAction(ExplorerSettings es)
	{
		ContentValues cv = new ContentValues();
		cv.put(_3_ACTION, es.getAction());
		dbInstance.update(_3_TB_EXPLORER_SETTINGS, cv, _3_NR_OF_STRINGS_TOTAL + "=" + es.getNumberOfStringsTotal(), null);
	}
	
	/**
	 * The four highlight fields are saved together, as loadExplorerSettings reads them together
	 * into the same highlight object.
	 */
	public void saveHighlight(ExplorerSettings es)
	{
		ContentValues cv = new ContentValues();
		cv.put(_3_HIGHLIGHT_GROUP, es.getHighlight().getGroup());
		cv.put(_3_HIGHLIGHT_ITEM, es.getHighlight().getItem());
		cv.put(_3_HIGHLIGHT_CATEGORY, es.getHighlight().getCategory());
		cv.put(_3_HIGHLIGHT_CATEGORY_A, es.getHighlight().getCategoryAccidental());
		dbInstance.update(_3_TB_EXPLORER_SETTINGS, cv, _3_NR_OF_STRINGS_TOTAL + "=" + es.getNumberOfStringsTotal(), null);
	}
	
	public void saveDisplayNotesColor(ExplorerSettings es)
	{
		ContentValues cv = new ContentValues();
		cv.put(_3_NOTES_COLOR, es.getDisplayNotesColor());
		dbInstance.update(_3_TB_EXPLORER_SETTINGS, cv, _3_NR_OF_STRINGS_TOTAL + "=" + es.getNumberOfStringsTotal(), null);
	}
	
	public void saveAccidentalSymbol(ExplorerSettings es)
	{
		ContentValues cv = new ContentValues();
		cv.put(_3_ACCIDENTAL_SYMBOL, es.getAccidentalSymbol());
		dbInstance.update(_3_TB_EXPLORER_SETTINGS, cv, _3_NR_OF_STRINGS_TOTAL + "=" + es.getNumberOfStringsTotal(), null);
	}
	
	public void saveFontSizeOnFretboard(ExplorerSettings es)
	{
		ContentValues cv = new ContentValues();
		cv.put(_3_FONT_SIZE, es.getFontSizeOnFretboard());
		dbInstance.update(_3_TB_EXPLORER_SETTINGS, cv, _3_NR_OF_STRINGS_TOTAL + "=" + es.getNumberOfStringsTotal(), null);
	}
	
	public void saveExtraData(ExplorerSettings es)
	{
		ContentValues cv = new ContentValues();
		cv.put(_3_EXTRA_DATA, es.getExtraData());
		dbInstance.update(_3_TB_EXPLORER_SETTINGS, cv, _3_NR_OF_STRINGS_TOTAL + "=" + es.getNumberOfStringsTotal(), null);
	}
	
	public void saveActiveTuningName(ExplorerSettings es)
	{
		ContentValues cv = new ContentValues();
		cv.put(_3_TUNING, es.getTuningName());
		dbInstance.update(_3_TB_EXPLORER_SETTINGS, cv, _3_NR_OF_STRINGS_TOTAL + "=" + es.getNumberOfStringsTotal(), null);
	}
	
	/**
	 * Returns the tuning names for one string count in cursor order, or an empty list when there
	 * are none.
	 */
	public ArrayList<String> getAllNamesOfTunings(int nrOfStringsTotal)
	{		
		ArrayList<String> tl = new ArrayList<String>();
		
		String[] cols = {_1_NAME};
		Cursor c = dbInstance.query(_1_TB_TUNINGS, cols, _1_NR_OF_STRINGS_TOTAL + "=" + nrOfStringsTotal, null, null, null, null);
		if (c.moveToFirst())
		{
			do{				
				tl.add(c.getString(c.getColumnIndex(_1_NAME)));
			}while(c.moveToNext());
		}
		c.close();
		return tl;
	}	
	
	/**
	 * Example: checking a name held only by row 5 gives false with _id 5 and true with NO_ID. The
	 * name is passed as a bound argument, while the numbers are joined into the clause.
	 */
	public boolean isTuningNameExistent(String tuningName, int _id, int nrStringsTotal)
	{
		String[] cols = {_1_NAME};
		String where = _1_NAME + "=? AND " + _1_NR_OF_STRINGS_TOTAL + "=" + nrStringsTotal;
		// An _id of NO_ID means a new tuning, so every row with the name counts. Otherwise
		// the tuning's own row is excluded, which lets a rename keep its current name.
		if (_id != NO_ID)
			where += " AND _id != " + _id;
		Cursor c = dbInstance.query(_1_TB_TUNINGS, cols, where, new String[] {String.valueOf(tuningName)}, null, null, null);
		boolean isExistent = c.moveToFirst();
		c.close();
		return isExistent;
	}
	
	/**
	 * Writes one trainer_settings row. accidental_symbol_font, display_fretboard and the
	 * answer-timing columns are not set and stay null.
	 */
	public void insertTrainerSettings(TrainerSettings trs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_4_NR_OF_STRINGS_TOTAL, trs.getNumberOfStringsTotal());
		cv.put(_4_NOTE_BTN_COLOR, trs.getNoteBtnColor());
		cv.put(_4_ACCIDENTAL_SYMBOL, trs.getAccidentalSymbol());
		cv.put(_4_NOTE_BTN_ARRANGE, trs.getNoteBtnArrange());
		cv.put(_4_FONT_SIZE, trs.getFontSizeOnFretboard());
		cv.put(_4_EXTRA_DATA, trs.getExtraData());
		cv.put(_4_TRAINER, trs.getTrainerName());
		dbInstance.insert(_4_TB_TRAINER_SETTINGS, null, cv);
	}
	
	/**
	 * Expects a row for the string count and reads only the six fields the projection lists.
	 */
	public TrainerSettings loadTrainerSettings(int nrStringsTotal)
	{
		Cursor c = dbInstance.query(_4_TB_TRAINER_SETTINGS, all_4_TB_Cols, _4_NR_OF_STRINGS_TOTAL + "=" + nrStringsTotal, null, null, null, null);
		c.moveToFirst();
		TrainerSettings ts = new TrainerSettings(nrStringsTotal);
		ts.setNoteBtnColor(c.getInt(c.getColumnIndex(_4_NOTE_BTN_COLOR)));
		ts.setAccidentalSymbol(c.getInt(c.getColumnIndex(_4_ACCIDENTAL_SYMBOL)));
		ts.setNoteBtnArrange(c.getInt(c.getColumnIndex(_4_NOTE_BTN_ARRANGE)));
		ts.setFontSizeOnFretboard(c.getInt(c.getColumnIndex(_4_FONT_SIZE)));
		ts.setExtraData(c.getString(c.getColumnIndex(_4_EXTRA_DATA)));
		ts.setTrainerName(c.getString(c.getColumnIndex(_4_TRAINER)));
		c.close();		
		return ts;
	}
	
	/**
	 * The trainer saveX methods each rewrite one column of the row keyed by the settings' string
	 * count.
	 */
	public void saveNoteBtnColor(TrainerSettings trs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_4_NOTE_BTN_COLOR, trs.getNoteBtnColor());
		dbInstance.update(_4_TB_TRAINER_SETTINGS, cv, _4_NR_OF_STRINGS_TOTAL + "=" + trs.getNumberOfStringsTotal(), null);
	}
	
	public void saveAccidentalSymbol(TrainerSettings trs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_4_ACCIDENTAL_SYMBOL, trs.getAccidentalSymbol());
		dbInstance.update(_4_TB_TRAINER_SETTINGS, cv, _4_NR_OF_STRINGS_TOTAL + "=" + trs.getNumberOfStringsTotal(), null);
	}
	
	public void saveNoteBtnArrange(TrainerSettings trs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_4_NOTE_BTN_ARRANGE, trs.getNoteBtnArrange());
		dbInstance.update(_4_TB_TRAINER_SETTINGS, cv, _4_NR_OF_STRINGS_TOTAL + "=" + trs.getNumberOfStringsTotal(), null);
	}
	
	public void saveFontSizeOnFretboard(TrainerSettings trs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_4_FONT_SIZE, trs.getFontSizeOnFretboard());
		dbInstance.update(_4_TB_TRAINER_SETTINGS, cv, _4_NR_OF_STRINGS_TOTAL + "=" + trs.getNumberOfStringsTotal(), null);
	}
	
	public void saveExtraData(TrainerSettings trs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_4_EXTRA_DATA, trs.getExtraData());
		dbInstance.update(_4_TB_TRAINER_SETTINGS, cv, _4_NR_OF_STRINGS_TOTAL + "=" + trs.getNumberOfStringsTotal(), null);
	}
	
	public void saveActiveTrainerName(TrainerSettings trs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_4_TRAINER, trs.getTrainerName());
		dbInstance.update(_4_TB_TRAINER_SETTINGS, cv, _4_NR_OF_STRINGS_TOTAL + "=" + trs.getNumberOfStringsTotal(), null);
	}
	
	/**
	 * Inserts a trainer row with nine toq flags as 1 or 0 and extra_data "0,0". If the insert
	 * succeeds, it then inserts the profile notes with type 1 and the new row id. insert returns
	 * -1 on failure, and then no notes are written. A trainer named Default gets only frets 0 to
	 * 12.
	 */
	public void insertTrainer(Trainer itr)
	{
		ContentValues cv = new ContentValues();
		cv.put(_5_NAME, itr.getName());
		cv.put(_5_FRET_BEGIN, itr.getFretBegin());
		cv.put(_5_FRET_END, itr.getFretEnd());
		cv.put(_5_STRING_BEGIN, itr.getStringBegin());
		cv.put(_5_STRING_END, itr.getStringEnd());
		cv.put(_5_TUNING, itr.getTuningName());
		for (int type = 0; type < 9; type++)
			cv.put(_5_TOQ_ + type, itr.getTypeOfQuestions(type) ? 1 : 0);
		cv.put(_5_PLAY_AT_BEGINNING, itr.getPlayAtBeginning() ? 1 : 0);
		cv.put(_5_EXTRA_DATA, "0,0");
		cv.put(_5_NR_OF_STRINGS_TOTAL, itr.getNumberOfStringsTotal());
		
		long id = dbInstance.insert(_5_TB_TRAINERS, null, cv);
		if (id != -1)
		{
			boolean isDefault = false;
			if (itr.getName().equals("Default"))
				isDefault = true;
			insertProfileNotes(1, id, itr.getProfileNotes(), itr.getNumberOfStringsTotal(), isDefault);
		}	
	}
	
	/**
	 * Loads the trainer with this name and string count, then its profile notes. When no row
	 * matches, it copies the Default trainer for that string count, so a Default row has to exist
	 * for that count.
	 */
	public Trainer loadTrainer(String trainerName, int nrOfStrings)
	{
		Cursor c = dbInstance.query(_5_TB_TRAINERS, all_5_TB_Cols, _5_NAME + "=? AND " + 
				_5_NR_OF_STRINGS_TOTAL + "=?", new String[] {trainerName, String.valueOf(nrOfStrings)}, null, null, null);

		Trainer tr = new Trainer(nrOfStrings);
		
		if (c.moveToFirst())
		{
			int _id = c.getInt(c.getColumnIndex("_id"));
			tr.setName(trainerName);
			tr.set_id(_id);
			takeBasicTrainerWithoutNameAndId(c, tr);
			// The notes are looked up by the _id set just above, so they must be loaded after
			// set_id.
			loadProfileNotes(1, tr.get_id(), tr.getProfileNotes());
		}
		else
			tr.update(loadTrainer("Default", nrOfStrings));
		c.close();
		return tr;
	}
	
	/**
	 * Looks up by _id instead of name and takes the name from the row. It does not load profile
	 * notes. A missing _id falls back to the Default trainer.
	 */
	public Trainer loadBasicTrainerById(int _id, int nrOfStrings)
	{
		Cursor c = dbInstance.query(_5_TB_TRAINERS, all_5_TB_Cols, "_id=" + _id, null, null, null, null);

		Trainer tr = new Trainer(nrOfStrings);
		
		if (c.moveToFirst())
		{
			tr.setName(c.getString(c.getColumnIndex(_5_NAME)));
			tr.set_id(_id);
			takeBasicTrainerWithoutNameAndId(c, tr);
		}
		else
			tr.update(loadTrainer("Default", nrOfStrings));
		c.close();
		return tr;
	}
	
	/**
	 * Copies the tuning, fret range, string range, nine question flags and play_at_beginning from
	 * the current row, with any nonzero value read as true. It closes the cursor, so the caller
	 * cannot read from c afterwards.
	 */
	private void takeBasicTrainerWithoutNameAndId(Cursor c, Trainer tr)
	{
		tr.setTuningName(c.getString(c.getColumnIndex(_5_TUNING)));
		tr.setFrets(c.getInt(c.getColumnIndex(_5_FRET_BEGIN)), c.getInt(c.getColumnIndex(_5_FRET_END)));
		tr.setStrings(c.getInt(c.getColumnIndex(_5_STRING_BEGIN)), c.getInt(c.getColumnIndex(_5_STRING_END)));
		for (int type = 0; type < 9; type++)
			tr.setTypeOfQuestions(type, c.getInt(c.getColumnIndex(_5_TOQ_ + type)) != 0  ? true : false);
		tr.setPlayAtBeginning(c.getInt(c.getColumnIndex(_5_PLAY_AT_BEGINNING)) == 0  ? false : true);
		c.close();
	}
	
	/**
	 * Rewrites the trainer row by _id. With include equal to 1, it also writes each note's state,
	 * one UPDATE per string and fret from 0 to 24, which is 150 statements for 6 strings. Rows
	 * that do not exist, such as frets above 12 in a Default profile, match nothing. Any other
	 * include value saves only the row, and the statistics columns are never touched here.
	 */
	public void saveTrainer(Trainer tr, int include)
	{
		ContentValues cv = new ContentValues();
		cv.put(_5_NAME, tr.getName());
		cv.put(_5_FRET_BEGIN, tr.getFretBegin());
		cv.put(_5_FRET_END, tr.getFretEnd());
		cv.put(_5_STRING_BEGIN, tr.getStringBegin());
		cv.put(_5_STRING_END, tr.getStringEnd());
		cv.put(_5_TUNING, tr.getTuningName());
		for (int type = 0; type < 9; type++)
			cv.put(_5_TOQ_ + type, tr.getTypeOfQuestions(type) ? 1 : 0);
		cv.put(_5_PLAY_AT_BEGINNING, tr.getPlayAtBeginning());
		cv.put(_5_NR_OF_STRINGS_TOTAL, tr.getNumberOfStringsTotal());
		
		dbInstance.update(_5_TB_TRAINERS, cv, "_id=" + tr.get_id(), null);
		
		if (include == 1)
		{
			ContentValues stateCv = new ContentValues();
			for (int string = 0; string < tr.getNumberOfStringsTotal(); string++)
			{
				for (int fret = 0; fret < 25; fret++)
				{
					stateCv.put(_6_STATE, tr.getProfileNotes()[string][fret].getState());
					dbInstance.update(_6_TB_PROFILE_NOTES, stateCv, _6_PROFILE_TYPE + "=" + 1 + " AND " + 
			                _6_PROFILE_ID + "=" + tr.get_id() + " AND " + _6_STRING + "=" + string + " AND " + _6_FRET + "=" + fret, null);
				}
			}
		}
	}
	
	/**
	 * True when a trainer with that _id also has that string count.
	 */
	public boolean isExistentTrainer(int trainerId, int nrOfStrings)
	{
		Cursor c = dbInstance.query(_5_TB_TRAINERS, new String[] {_5_NAME}, "_id=? AND " + _5_NR_OF_STRINGS_TOTAL + "=?", new String[] {String.valueOf(trainerId), String.valueOf(nrOfStrings)}, null, null, null);
		boolean isExistent = c.moveToFirst();
		c.close();
		return isExistent;
	}
	
	/**
	 * Profile notes go first, because deleteProfileNotes finds the trainer _ids through the same
	 * where clause, which would match nothing once the trainer rows are gone.
	 */
	public void deleteTrainer(String trainerName, int nrStringsTotal)
	{
		deleteProfileNotes(_5_TB_TRAINERS, 1, _5_NAME + "=? AND " + _5_NR_OF_STRINGS_TOTAL + "=?", new String[] {trainerName, String.valueOf(nrStringsTotal)});	
		dbInstance.delete(_5_TB_TRAINERS, _5_NAME + "=? AND " + _5_NR_OF_STRINGS_TOTAL + "=?", new String[] {trainerName, String.valueOf(nrStringsTotal)});
	}
	
	/**
	 * True when any trainer for the string count ends above currentNumberOfFrets; with 21 frets, a
	 * trainer whose fret_end is 22 makes it true.
	 */
	public boolean isExistentTrainerWithHigherNumberOfFrets(int currentNumberOfFrets, int nrStringsTotal)
	{
		Cursor c = dbInstance.query(_5_TB_TRAINERS, new String[] {_5_NAME}, _5_FRET_END + ">? AND " + _5_NR_OF_STRINGS_TOTAL + "=?", new String[] {String.valueOf(currentNumberOfFrets), String.valueOf(nrStringsTotal)}, null, null, null);
		boolean isExistent = c.moveToFirst();
		c.close();
		return isExistent;
	}
	
	/**
	 * Same two-step order as deleteTrainer: first the notes of the matching trainers, then the
	 * trainers.
	 */
	public void deleteAllTrainersWithHigherNumberOfFrets(int currentNumberOfFrets, int nrStringsTotal)
	{	
		deleteProfileNotes(_5_TB_TRAINERS, 1, _5_FRET_END + ">? AND " + _5_NR_OF_STRINGS_TOTAL + "=?", new String[] {String.valueOf(currentNumberOfFrets), String.valueOf(nrStringsTotal)});
		dbInstance.delete(_5_TB_TRAINERS, _5_FRET_END + ">? AND " + _5_NR_OF_STRINGS_TOTAL + "=?", new String[] {String.valueOf(currentNumberOfFrets), String.valueOf(nrStringsTotal)});
	}
	
	/**
	 * Removes the trainers built on this tuning, notes first for the same reason as in
	 * deleteTrainer.
	 */
	public void deleteAllTrainersWithTuning(String tuningName, int nrStringsTotal)
	{	
		deleteProfileNotes(_5_TB_TRAINERS, 1, _5_TUNING + "=? AND " + _5_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrStringsTotal)});
		dbInstance.delete(_5_TB_TRAINERS, _5_TUNING + "=? AND " + _5_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrStringsTotal)});
	}
	
	/**
	 * Points every trainer of that string count from oldName to newName. Trainers with other
	 * string counts keep the old name.
	 */
	public void renameTuningForAllTrainers(String oldName, String newName, int nrStringsTotal)
	{
		ContentValues cv = new ContentValues();
		cv.put(_5_TUNING, newName);
		
		dbInstance.update(_5_TB_TRAINERS, cv, _5_TUNING + "=? AND " + _5_NR_OF_STRINGS_TOTAL + "=?", new String[] {oldName, String.valueOf(nrStringsTotal)});
	}
	
	/**
	 * Returns the trainer names for one string count in cursor order, Default included when it
	 * exists, or an empty list when there are none.
	 */
	public ArrayList<String> getAllNamesOfTrainers(int nrOfStringsTotal)
	{		
		ArrayList<String> tl = new ArrayList<String>();
		
		String[] cols = {_5_NAME};
		Cursor c = dbInstance.query(_5_TB_TRAINERS, cols, _5_NR_OF_STRINGS_TOTAL + "=" + nrOfStringsTotal, null, null, null, null);
		if (c.moveToFirst())
		{
			do{				
				tl.add(c.getString(c.getColumnIndex(_5_NAME)));
			}while(c.moveToNext());
		}
		c.close();
		return tl;
	}	
	
	/**
	 * Same rule as isTuningNameExistent, applied to the trainers table.
	 */
	public boolean isTrainerNameExistent(String trainerName, int _id, int nrStringsTotal)
	{
		String[] cols = {_5_NAME};
		String where = _5_NAME + "=? AND " + _5_NR_OF_STRINGS_TOTAL + "=" + nrStringsTotal;
		if (_id != NO_ID)
			where += " AND _id != " + _id;
		Cursor c = dbInstance.query(_5_TB_TRAINERS, cols, where, new String[] {String.valueOf(trainerName)}, null, null, null);
		boolean isExistent = c.moveToFirst();
		c.close();
		return isExistent;
	}
	
	/**
	 * Returns the practicum names for one string count in cursor order, or an empty list when
	 * there are none.
	 */
	public ArrayList<String> getAllNamesOfPracticums(int nrOfStringsTotal)
	{		
		ArrayList<String> tl = new ArrayList<String>();
		
		String[] cols = {_8_NAME};
		Cursor c = dbInstance.query(_8_TB_PRACTICUMS, cols, _8_NR_OF_STRINGS_TOTAL + "=" + nrOfStringsTotal, null, null, null, null);
		if (c.moveToFirst())
		{
			do{				
				tl.add(c.getString(c.getColumnIndex(_8_NAME)));
			}while(c.moveToNext());
		}
		c.close();
		return tl;
	}	
	
	/**
	 * Same rule as isTuningNameExistent, applied to the practicums table.
	 */
	public boolean isPracticumNameExistent(String practicumName, int _id, int nrStringsTotal)
	{
		String[] cols = {_8_NAME};
		String where = _8_NAME + "=? AND " + _8_NR_OF_STRINGS_TOTAL + "=" + nrStringsTotal;
		if (_id != NO_ID)
			where += " AND _id != " + _id;
		Cursor c = dbInstance.query(_8_TB_PRACTICUMS, cols, where, new String[] {String.valueOf(practicumName)}, null, null, null);
		boolean isExistent = c.moveToFirst();
		c.close();
		return isExistent;
	}
		
	/**
	 * Inserts one row per string and fret with the note's current state and zero statistics: 25
	 * frets, or 13 for a Default profile, so 6 strings give 150 rows or 78. pn must cover
	 * nrStringsTotal strings and nrOfFrets frets. The ContentValues is reused, and every key is
	 * replaced on each pass.
	 */
	private void insertProfileNotes(int profileType, long profileId, GuitarNote[][] pn, int nrStringsTotal, boolean isDefault)
	{
		ContentValues cv = new ContentValues();
		int nrOfFrets = 25;
		
		//the default profile only covers the first 13 frets
		if (isDefault)
			nrOfFrets = 13;
		
		for (int string = 0; string < nrStringsTotal; string++)
		{
			for (int fret = 0; fret < nrOfFrets; fret++)
			{
				cv.put(_6_PROFILE_TYPE, profileType);
				cv.put(_6_PROFILE_ID, profileId);
				cv.put(_6_STRING, string);
				cv.put(_6_FRET, fret);
				cv.put(_6_STATE, pn[string][fret].getState());
				cv.put(_6_TOTAL_QUESTIONS, 0);
				cv.put(_6_CORRECT_ANSWERS, 0);
				cv.put(_6_TOTAL_TIME, 0);
				
				dbInstance.insert(_6_TB_PROFILE_NOTES, null, cv);
			}
		}
	}
	
	/**
	 * Copies the state, question count, correct answers and time from each stored row into pn at
	 * [string][fret]. Notes without a row keep their current values. Row order does not matter,
	 * because each row carries its own string and fret.
	 */
	private void loadProfileNotes(int profileType, long profileId, GuitarNote[][] pn)
	{
		Cursor c = dbInstance.query(_6_TB_PROFILE_NOTES, all_6_TB_Cols, _6_PROFILE_TYPE + "=? AND " + 
				_6_PROFILE_ID + "=?", new String[] {String.valueOf(profileType), String.valueOf(profileId)}, null, null, null);
		
		if (c.moveToFirst())
		{
			while(!c.isAfterLast())
			{
				int string = c.getInt(c.getColumnIndex(_6_STRING));
				int fret = c.getInt(c.getColumnIndex(_6_FRET));
				pn[string][fret].setState(c.getInt(c.getColumnIndex(_6_STATE)));
				pn[string][fret].setTotalQuestions(c.getInt(c.getColumnIndex(_6_TOTAL_QUESTIONS)));
				pn[string][fret].setCorrectAnswers(c.getInt(c.getColumnIndex(_6_CORRECT_ANSWERS)));
				pn[string][fret].setTotalTime(c.getFloat(c.getColumnIndex(_6_TOTAL_TIME)));
				c.moveToNext();
			}
		}	
		c.close();
	}
	
	/**
	 * Collects the _id of each owner row in profileTables that matches where and array, then
	 * deletes that owner's notes of profileType. The owner rows themselves are left for the caller
	 * to delete next.
	 */
	private void deleteProfileNotes(String profileTables, int profileType, String where, String[] array)
	{
		//load _id's of profiles
		Cursor c = dbInstance.query(profileTables, new String[] {"_id"}, where, array, null, null, null);
		ArrayList<Integer> idList = new ArrayList<Integer>();
		
		if (c.moveToFirst())
		{
			while(!c.isAfterLast())
			{
				idList.add(c.getInt(c.getColumnIndex("_id")));
				c.moveToNext();
			}
		}
		c.close();
		
		for (int item = 0; item < idList.size(); item++)
		{
			dbInstance.delete(_6_TB_PROFILE_NOTES, _6_PROFILE_TYPE + "=? AND " + _6_PROFILE_ID + "=?", new String[] {String.valueOf(profileType), String.valueOf(idList.get(item))});
		}
	}
	
	/**
	 * Reads the note's row, increments total_questions, adds answers to correct_answers and time
	 * to total_time, then writes the three back. Stored values 3, 2 and 4.5 with answers 1 and
	 * time 1.2 become 4, 3 and 5.7. The row must exist, since moveToFirst is not checked.
	 */
	public void updateStatistics(int profileType, int profileId, int string, int fret, int answers, float time)
	{
		Cursor c = dbInstance.query(_6_TB_PROFILE_NOTES, all_6_TB_Cols, _6_PROFILE_TYPE + "=" + profileType + " AND " + 
				_6_PROFILE_ID + "=" + profileId + " AND " + _6_STRING + "=" + string + " AND " + _6_FRET + "=" + fret, null, null, null, null);
		
		c.moveToFirst();
		
		int totalQuestions = c.getInt(c.getColumnIndex(_6_TOTAL_QUESTIONS));
		int correctAnswers = c.getInt(c.getColumnIndex(_6_CORRECT_ANSWERS));
		float totalTime = c.getFloat(c.getColumnIndex(_6_TOTAL_TIME));
		
		c.close();
		
		totalQuestions++;
		correctAnswers += answers;
		totalTime += time;	
		
		ContentValues cv = new ContentValues();		
		cv.put(_6_TOTAL_QUESTIONS, totalQuestions);
		cv.put(_6_CORRECT_ANSWERS, correctAnswers);
		cv.put(_6_TOTAL_TIME, totalTime);
		
		dbInstance.update(_6_TB_PROFILE_NOTES, cv, _6_PROFILE_TYPE + "=" + profileType + " AND " + _6_PROFILE_ID + "=" + profileId + " AND " + 
                _6_STRING + "=" + string + " AND " + _6_FRET + "=" + fret, null);	
	}
	
	/**
	 * Zeros the statistics of every note in one profile and keeps each note's state.
	 */
	public void resetStatistics(int profileType, int profileId)
	{
		ContentValues cv = new ContentValues();
		cv.put(_6_TOTAL_QUESTIONS, 0);
		cv.put(_6_CORRECT_ANSWERS, 0);
		cv.put(_6_TOTAL_TIME, 0);
		
		dbInstance.update(_6_TB_PROFILE_NOTES, cv, _6_PROFILE_TYPE + "=" + profileType + " AND " + _6_PROFILE_ID + "=" + profileId, null);	
	}
	
	/**
	 * Writes one practicum_settings row with the same fields as the trainer settings; the font,
	 * display and answer-timing columns stay null.
	 */
	public void insertPracticumSettings(PracticumSettings prs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_7_NR_OF_STRINGS_TOTAL, prs.getNumberOfStringsTotal());
		cv.put(_7_NOTE_BTN_COLOR, prs.getNoteBtnColor());
		cv.put(_7_ACCIDENTAL_SYMBOL, prs.getAccidentalSymbol());
		cv.put(_7_NOTE_BTN_ARRANGE, prs.getNoteBtnArrange());
		cv.put(_7_FONT_SIZE, prs.getFontSizeOnFretboard());
		cv.put(_7_EXTRA_DATA, prs.getExtraData());
		cv.put(_7_PRACTICUM, prs.getPracticumName());
		dbInstance.insert(_7_TB_PRACTICUM_SETTINGS, null, cv);
	}
	
	/**
	 * Expects a row for the string count and reads only the six listed fields.
	 */
	public PracticumSettings loadPracticumSettings(int nrStringsTotal)
	{
		Cursor c = dbInstance.query(_7_TB_PRACTICUM_SETTINGS, all_7_TB_Cols, _7_NR_OF_STRINGS_TOTAL + "=" + nrStringsTotal, null, null, null, null);
		c.moveToFirst();
		PracticumSettings ps = new PracticumSettings(nrStringsTotal);
		ps.setNoteBtnColor(c.getInt(c.getColumnIndex(_7_NOTE_BTN_COLOR)));
		ps.setAccidentalSymbol(c.getInt(c.getColumnIndex(_7_ACCIDENTAL_SYMBOL)));
		ps.setNoteBtnArrange(c.getInt(c.getColumnIndex(_7_NOTE_BTN_ARRANGE)));
		ps.setFontSizeOnFretboard(c.getInt(c.getColumnIndex(_7_FONT_SIZE)));
		ps.setExtraData(c.getString(c.getColumnIndex(_7_EXTRA_DATA)));
		ps.setPracticumName(c.getString(c.getColumnIndex(_7_PRACTICUM)));
		c.close();		
		return ps;
	}
	
	/**
	 * The practicum saveX methods each rewrite one column of the row keyed by the settings' string
	 * count.
	 */
	public void saveNoteBtnColor(PracticumSettings prs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_7_NOTE_BTN_COLOR, prs.getNoteBtnColor());
		dbInstance.update(_7_TB_PRACTICUM_SETTINGS, cv, _7_NR_OF_STRINGS_TOTAL + "=" + prs.getNumberOfStringsTotal(), null);
	}
	
	public void saveAccidentalSymbol(PracticumSettings prs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_7_ACCIDENTAL_SYMBOL, prs.getAccidentalSymbol());
		dbInstance.update(_7_TB_PRACTICUM_SETTINGS, cv, _7_NR_OF_STRINGS_TOTAL + "=" + prs.getNumberOfStringsTotal(), null);
	}
	
	public void saveNoteBtnArrange(PracticumSettings prs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_7_NOTE_BTN_ARRANGE, prs.getNoteBtnArrange());
		dbInstance.update(_7_TB_PRACTICUM_SETTINGS, cv, _7_NR_OF_STRINGS_TOTAL + "=" + prs.getNumberOfStringsTotal(), null);
	}
	
	/**
	 * Writes the same font_size column that saveFontSizeOnFretboard writes for the other settings
	 * types.
	 */
	public void saveFontSize(PracticumSettings prs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_7_FONT_SIZE, prs.getFontSizeOnFretboard());
		dbInstance.update(_7_TB_PRACTICUM_SETTINGS, cv, _7_NR_OF_STRINGS_TOTAL + "=" + prs.getNumberOfStringsTotal(), null);
	}
	
	public void saveExtraData(PracticumSettings prs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_7_EXTRA_DATA, prs.getExtraData());
		dbInstance.update(_7_TB_PRACTICUM_SETTINGS, cv, _7_NR_OF_STRINGS_TOTAL + "=" + prs.getNumberOfStringsTotal(), null);
	}
	
	public void saveActivePracticumName(PracticumSettings prs)
	{
		ContentValues cv = new ContentValues();
		cv.put(_7_PRACTICUM, prs.getPracticumName());
		dbInstance.update(_7_TB_PRACTICUM_SETTINGS, cv, _7_NR_OF_STRINGS_TOTAL + "=" + prs.getNumberOfStringsTotal(), null);
	}
	
	/**
	 * Inserts a practicum row with seven toq flags, the detect, waiting-time and repeat fields,
	 * and extra_data "0,0". If the insert succeeds, it adds profile notes of type 2. The _5_ keys
	 * it uses hold the same column names as the practicums table.
	 */
	public void insertPracticum(Practicum ipr)
	{
		ContentValues cv = new ContentValues();
		cv.put(_5_NAME, ipr.getName());
		cv.put(_5_FRET_BEGIN, ipr.getFretBegin());
		cv.put(_5_FRET_END, ipr.getFretEnd());
		cv.put(_5_STRING_BEGIN, ipr.getStringBegin());
		cv.put(_5_STRING_END, ipr.getStringEnd());
		cv.put(_5_TUNING, ipr.getTuningName());
		for (int type = 0; type < 7; type++)
			cv.put(_5_TOQ_ + type, ipr.getTypeOfQuestions(type) ? 1 : 0);
		cv.put(_5_PLAY_AT_BEGINNING, ipr.getPlayAtBeginning() ? 1 : 0);
		cv.put(_8_DETECT_PLAYING_NOTE, ipr.getDetectPlayingNote() ? 1 : 0);
		cv.put(_8_WAITING_TIME_BEFORE_AUTO_ANSWER, ipr.getWaitingTimeBeforeAutoAnswer());
		cv.put(_8_NR_OF_REPEATING_ANSWERS, ipr.getNumberOfRepeatingAnswers());
		cv.put(_5_EXTRA_DATA, "0,0");
		cv.put(_5_NR_OF_STRINGS_TOTAL, ipr.getNumberOfStringsTotal());
		
		long id = dbInstance.insert(_8_TB_PRACTICUMS, null, cv);
		
		if (id != -1)
		{
			boolean isDefault = false;
			if (ipr.getName().equals("Default"))
				isDefault = true;			
			insertProfileNotes(2, id, ipr.getProfileNotes(), ipr.getNumberOfStringsTotal(), isDefault);
		}	
	}
	
	/**
	 * Same pattern as loadTrainer, against the practicums table with profile type 2. A missing
	 * name falls back to the Default practicum for that string count.
	 */
	public Practicum loadPracticum(String practicumName, int nrOfStrings)
	{
		Cursor c = dbInstance.query(_8_TB_PRACTICUMS, all_8_TB_Cols, _8_NAME + "=? AND " + 
				_8_NR_OF_STRINGS_TOTAL + "=?", new String[] {practicumName, String.valueOf(nrOfStrings)}, null, null, null);
		Practicum pr = new Practicum(nrOfStrings);
		
		if (c.moveToFirst())
		{
			int _id = c.getInt(c.getColumnIndex("_id"));
			pr.setName(practicumName);
			pr.set_id(_id);
			takeBasicPracticumWithoutNameAndId(c, pr);
			loadProfileNotes(2, pr.get_id(), pr.getProfileNotes());
		}
		else
			pr.update(loadPracticum("Default", nrOfStrings));
		
		c.close();

		return pr;
	}
	
	/**
	 * Looks up by _id, takes the name from the row and does not load profile notes. A missing _id
	 * falls back to the Default practicum.
	 */
	public Practicum loadBasicPracticumById(int _id, int nrOfStrings)
	{
		Cursor c = dbInstance.query(_8_TB_PRACTICUMS, all_8_TB_Cols, "_id=" + _id, null, null, null, null);
		Practicum pr = new Practicum(nrOfStrings);
		
		if (c.moveToFirst())
		{
			pr.setName(c.getString(c.getColumnIndex(_8_NAME)));
			pr.set_id(_id);
			takeBasicPracticumWithoutNameAndId(c, pr);
		}
		else
			pr.update(loadPracticum("Default", nrOfStrings));
		
		c.close();

		return pr;
	}
	
	/**
	 * Like the trainer version, but with seven flags plus detect_playing_note, the waiting time
	 * and the repeat count. It also closes the cursor.
	 */
	private void takeBasicPracticumWithoutNameAndId(Cursor c, Practicum pr)
	{
		pr.setTuningName(c.getString(c.getColumnIndex(_8_TUNING)));
		pr.setFrets(c.getInt(c.getColumnIndex(_8_FRET_BEGIN)), c.getInt(c.getColumnIndex(_8_FRET_END)));
		pr.setStrings(c.getInt(c.getColumnIndex(_8_STRING_BEGIN)), c.getInt(c.getColumnIndex(_8_STRING_END)));
		for (int type = 0; type < 7; type++)
			pr.setTypeOfQuestions(type, c.getInt(c.getColumnIndex(_8_TOQ_ + type)) != 0  ? true : false);
		pr.setPlayAtBeginning(c.getInt(c.getColumnIndex(_8_PLAY_AT_BEGINNING)) == 0  ? false : true);
		pr.setDetectPlayingNote(c.getInt(c.getColumnIndex(_8_DETECT_PLAYING_NOTE)) == 0  ? false : true);
		pr.setWaitingTimeBeforeAutoAnswer(c.getInt(c.getColumnIndex(_8_WAITING_TIME_BEFORE_AUTO_ANSWER)));
		pr.setNumberOfRepeatingAnswers(c.getInt(c.getColumnIndex(_8_NR_OF_REPEATING_ANSWERS)));
		c.close();
	}
	
	/**
	 * Same as saveTrainer for practicums, with profile type 2 and the 0 to 24 fret loop.
	 * play_at_beginning and detect_playing_note are put as Booleans and stored as 1 or 0.
	 */
	public void savePracticum(Practicum pr, int include)
	{
		ContentValues cv = new ContentValues();
		cv.put(_8_NAME, pr.getName());
		cv.put(_8_FRET_BEGIN, pr.getFretBegin());
		cv.put(_8_FRET_END, pr.getFretEnd());
		cv.put(_8_STRING_BEGIN, pr.getStringBegin());
		cv.put(_8_STRING_END, pr.getStringEnd());
		cv.put(_8_TUNING, pr.getTuningName());
		for (int type = 0; type < 7; type++)
			cv.put(_8_TOQ_ + type, pr.getTypeOfQuestions(type) ? 1 : 0);
		cv.put(_8_PLAY_AT_BEGINNING, pr.getPlayAtBeginning());
		cv.put(_8_DETECT_PLAYING_NOTE, pr.getDetectPlayingNote());
		cv.put(_8_WAITING_TIME_BEFORE_AUTO_ANSWER, pr.getWaitingTimeBeforeAutoAnswer());
		cv.put(_8_NR_OF_REPEATING_ANSWERS, pr.getNumberOfRepeatingAnswers());
		cv.put(_8_NR_OF_STRINGS_TOTAL, pr.getNumberOfStringsTotal());
		
		dbInstance.update(_8_TB_PRACTICUMS, cv, "_id=" + pr.get_id(), null);
		
		if (include == 1)
		{
			ContentValues stateCv = new ContentValues();
			for (int string = 0; string < pr.getNumberOfStringsTotal(); string++)
			{
				for (int fret = 0; fret < 25; fret++)
				{
					stateCv.put(_6_STATE, pr.getProfileNotes()[string][fret].getState());
					dbInstance.update(_6_TB_PROFILE_NOTES, stateCv, _6_PROFILE_TYPE + "=" + 2 + " AND " + 
			                _6_PROFILE_ID + "=" + pr.get_id() + " AND " + _6_STRING + "=" + string + " AND " + _6_FRET + "=" + fret, null);
				}
			}
		}
	}
	
	/**
	 * True when a practicum with that _id also has that string count.
	 */
	public boolean isExistentPracticum(int practicumId, int nrOfStrings)
	{
		Cursor c = dbInstance.query(_8_TB_PRACTICUMS, new String[] {_8_NAME}, "_id=? AND " + _8_NR_OF_STRINGS_TOTAL + "=?", new String[] {String.valueOf(practicumId), String.valueOf(nrOfStrings)}, null, null, null);
		boolean isExistent = c.moveToFirst();
		c.close();
		return isExistent;
	}
	
	/**
	 * Notes first, because the practicum _ids are found through the same where clause that then
	 * deletes the practicum rows.
	 */
	public void deletePracticum(String practicumName, int nrStringsTotal)
	{
		deleteProfileNotes(_8_TB_PRACTICUMS, 2, _8_NAME + "=? AND " + _8_NR_OF_STRINGS_TOTAL + "=?", new String[] {practicumName, String.valueOf(nrStringsTotal)});	
		dbInstance.delete(_8_TB_PRACTICUMS, _8_NAME + "=? AND " + _8_NR_OF_STRINGS_TOTAL + "=?", new String[] {practicumName, String.valueOf(nrStringsTotal)});
	}
	
	/**
	 * True when any practicum for the string count has a fret_end above currentNumberOfFrets.
	 */
	public boolean isExistentPracticumWithHigherNumberOfFrets(int currentNumberOfFrets, int nrStringsTotal)
	{
		Cursor c = dbInstance.query(_8_TB_PRACTICUMS, new String[] {_8_NAME}, _8_FRET_END + ">? AND " + _8_NR_OF_STRINGS_TOTAL + "=?", new String[] {String.valueOf(currentNumberOfFrets), String.valueOf(nrStringsTotal)}, null, null, null);
		boolean isExistent = c.moveToFirst();
		c.close();
		return isExistent;
	}
	
	/**
	 * Deletes the matching practicums' notes first, then the practicums.
	 */
	public void deleteAllPracticumsWithHigherNumberOfFrets(int currentNumberOfFrets, int nrStringsTotal)
	{	
		deleteProfileNotes(_8_TB_PRACTICUMS, 2, _8_FRET_END + ">? AND " + _8_NR_OF_STRINGS_TOTAL + "=?", new String[] {String.valueOf(currentNumberOfFrets), String.valueOf(nrStringsTotal)});
		dbInstance.delete(_8_TB_PRACTICUMS, _8_FRET_END + ">? AND " + _8_NR_OF_STRINGS_TOTAL + "=?", new String[] {String.valueOf(currentNumberOfFrets), String.valueOf(nrStringsTotal)});
	}
	
	/**
	 * Removes the practicums built on this tuning, notes first.
	 */
	public void deleteAllPracticumsWithTuning(String tuningName, int nrStringsTotal)
	{	
		deleteProfileNotes(_8_TB_PRACTICUMS, 2, _8_TUNING + "=? AND " + _8_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrStringsTotal)});
		dbInstance.delete(_8_TB_PRACTICUMS, _8_TUNING + "=? AND " + _8_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrStringsTotal)});
	}
	
	/**
	 * The tuning column key comes from _5_TUNING, which names the same tuning column that the
	 * practicums table has.
	 */
	public void renameTuningForAllPracticums(String oldName, String newName, int nrStringsTotal)
	{
		ContentValues cv = new ContentValues();
		cv.put(_5_TUNING, newName);
		
		dbInstance.update(_8_TB_PRACTICUMS, cv, _5_TUNING + "=? AND " + _8_NR_OF_STRINGS_TOTAL + "=?", new String[] {oldName, String.valueOf(nrStringsTotal)});
	}
	
	/**
	 * Writes one game_settings row; display_fretboard is not set and stays null.
	 */
	public void insertGameSettings(GameSettings gms)
	{
		ContentValues cv = new ContentValues();
		cv.put(_9_NR_OF_STRINGS_TOTAL, gms.getNumberOfStringsTotal());
		cv.put(_9_NOTE_BTN_COLOR, gms.getNoteBtnColor());
		cv.put(_9_ACCIDENTAL_SYMBOL, gms.getAccidentalSymbol());
		cv.put(_9_NOTE_BTN_ARRANGE, gms.getNoteBtnArrange());
		cv.put(_9_FONT_SIZE, gms.getFontSizeOnFretboard());
		cv.put(_9_START_LEVEL, gms.getStartLevel());
		cv.put(_9_SFX_VOLUME, gms.getSfxVolume());
		cv.put(_9_EXTRA_DATA, gms.getExtraData());
		cv.put(_9_TUNING, gms.getTuningName());
		dbInstance.insert(_9_TB_GAME_SETTINGS, null, cv);
	}
	
	/**
	 * Expects a row for the string count. sfx_volume is read as a float to match its REAL column.
	 */
	public GameSettings loadGameSettings(int nrStringsTotal)
	{
		Cursor c = dbInstance.query(_9_TB_GAME_SETTINGS, all_9_TB_Cols, _9_NR_OF_STRINGS_TOTAL + "=" + nrStringsTotal, null, null, null, null);
		c.moveToFirst();
		GameSettings gms = new GameSettings(nrStringsTotal);
		gms.setNoteBtnColor(c.getInt(c.getColumnIndex(_9_NOTE_BTN_COLOR)));
		gms.setAccidentalSymbol(c.getInt(c.getColumnIndex(_9_ACCIDENTAL_SYMBOL)));
		gms.setNoteBtnArrange(c.getInt(c.getColumnIndex(_9_NOTE_BTN_ARRANGE)));
		gms.setFontSizeOnFretboard(c.getInt(c.getColumnIndex(_9_FONT_SIZE)));
		gms.setStartLevel(c.getInt(c.getColumnIndex(_9_START_LEVEL)));
		gms.setSfxVolume(c.getFloat(c.getColumnIndex(_9_SFX_VOLUME)));
		gms.setExtraData(c.getString(c.getColumnIndex(_9_EXTRA_DATA)));
		gms.setTuningName(c.getString(c.getColumnIndex(_9_TUNING)));
		c.close();		
		return gms;
	}
	
	/**
	 * The game saveX methods each rewrite one column of the row keyed by the settings' string
	 * count.
	 */
	public void saveNoteBtnColor(GameSettings gms)
	{
		ContentValues cv = new ContentValues();
		cv.put(_9_NOTE_BTN_COLOR, gms.getNoteBtnColor());
		dbInstance.update(_9_TB_GAME_SETTINGS, cv, _9_NR_OF_STRINGS_TOTAL + "=" + gms.getNumberOfStringsTotal(), null);
	}
	
	public void saveAccidentalSymbol(GameSettings gms)
	{
		ContentValues cv = new ContentValues();
		cv.put(_9_ACCIDENTAL_SYMBOL, gms.getAccidentalSymbol());
		dbInstance.update(_9_TB_GAME_SETTINGS, cv, _9_NR_OF_STRINGS_TOTAL + "=" + gms.getNumberOfStringsTotal(), null);
	}
	
	public void saveNoteBtnArrange(GameSettings gms)
	{
		ContentValues cv = new ContentValues();
		cv.put(_9_NOTE_BTN_ARRANGE, gms.getNoteBtnArrange());
		dbInstance.update(_9_TB_GAME_SETTINGS, cv, _9_NR_OF_STRINGS_TOTAL + "=" + gms.getNumberOfStringsTotal(), null);
	}
	
	public void saveFontSizeOnFretboard(GameSettings gms)
	{
		ContentValues cv = new ContentValues();
		cv.put(_9_FONT_SIZE, gms.getFontSizeOnFretboard());
		dbInstance.update(_9_TB_GAME_SETTINGS, cv, _9_NR_OF_STRINGS_TOTAL + "=" + gms.getNumberOfStringsTotal(), null);
	}
	
	public void saveStartLevel(GameSettings gms)
	{
		ContentValues cv = new ContentValues();
		cv.put(_9_START_LEVEL, gms.getStartLevel());
		dbInstance.update(_9_TB_GAME_SETTINGS, cv, _9_NR_OF_STRINGS_TOTAL + "=" + gms.getNumberOfStringsTotal(), null);
	}
	
	public void saveSfxVolume(GameSettings gms)
	{
		ContentValues cv = new ContentValues();
		cv.put(_9_SFX_VOLUME, gms.getSfxVolume());
		dbInstance.update(_9_TB_GAME_SETTINGS, cv, _9_NR_OF_STRINGS_TOTAL + "=" + gms.getNumberOfStringsTotal(), null);
	}
	
	public void saveExtraData(GameSettings gms)
	{
		ContentValues cv = new ContentValues();
		cv.put(_9_EXTRA_DATA, gms.getExtraData());
		dbInstance.update(_9_TB_GAME_SETTINGS, cv, _9_NR_OF_STRINGS_TOTAL + "=" + gms.getNumberOfStringsTotal(), null);
	}
	
	public void saveActiveTuningName(GameSettings gms)
	{
		ContentValues cv = new ContentValues();
		cv.put(_9_TUNING, gms.getTuningName());
		dbInstance.update(_9_TB_GAME_SETTINGS, cv, _9_NR_OF_STRINGS_TOTAL + "=" + gms.getNumberOfStringsTotal(), null);
	}
	
	/**
	 * Inserts a game row with the paused flag as 1 or 0, the counters, and the tick state, extra
	 * counts and extra data as strings taken from the Game. If the insert succeeds, it adds type 3
	 * profile notes for 25 frets per string; the 13-fret Default limit never applies to games.
	 */
	public void insertGame(Game g)
	{
		ContentValues cv = new ContentValues();
		cv.put(_10_TUNING_NAME, g.getTuningName());
		cv.put(_10_STATE, g.getIsPaused() ? 1 : 0);
		cv.put(_10_TOUR, g.getTour());	
		cv.put(_10_TURN, g.getTurn());
		cv.put(_10_TICK_STATE, g.getTickStateAsString());
		cv.put(_10_BEST_SCORE, g.getBestScore());
		cv.put(_10_SCORE, g.getScore());
		cv.put(_10_LEVEL, g.getLevel());
		cv.put(_10_TIME_OUT, g.getTimeOut());
		cv.put(_10_COUNTDOWN, g.getCountdown());
		cv.put(_10_SUCCESSIVE_ANSWERS_COUNT, g.getSuccessiveAnswersCount());
		cv.put(_10_EXTRA_COUNTS, g.getExtraCntAsString());
		cv.put(_10_EXTRA_DATA, g.getExtraDataAsString());
		cv.put(_10_NR_OF_FRETS, g.getNrOfFrets());
		cv.put(_10_NR_OF_STRINGS_TOTAL, g.getNumberOfStringsTotal());
		
		long _id = dbInstance.insert(_10_TB_GAMES, null, cv);
		
		if (_id != -1)		
			insertProfileNotes(3, _id, g.getProfileNotes(), g.getNumberOfStringsTotal(), false);
	}
	
	/**
	 * Loads the game for a tuning and string count, with all counters and its profile notes. When
	 * none exists it copies the game for "Standard", so a Standard game must exist for that string
	 * count.
	 */
	public Game loadGame(String tuningName, int nrOfStrings)
	{
		Cursor c = dbInstance.query(_10_TB_GAMES, all_10_TB_Cols, _10_TUNING_NAME + "=? AND " + 
				_10_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrOfStrings)}, null, null, null);
		Game g = new Game(nrOfStrings);
		
		if (c.moveToFirst())
		{
			int _id = c.getInt(c.getColumnIndex("_id"));
			g.setTuningName(tuningName);
			g.set_id(_id);
			g.setIsPaused(c.getInt(c.getColumnIndex(_10_STATE)) == 0 ? false : true);
			g.setTour(c.getInt(c.getColumnIndex(_10_TOUR)));
			g.setTurn(c.getInt(c.getColumnIndex(_10_TURN)));
			g.setTickStateFromString(c.getString(c.getColumnIndex(_10_TICK_STATE)));
			g.setBestScore(c.getInt(c.getColumnIndex(_10_BEST_SCORE)));
			g.setScore(c.getInt(c.getColumnIndex(_10_SCORE)));
			g.setLevel(c.getInt(c.getColumnIndex(_10_LEVEL)));
			g.setTimeOut(c.getInt(c.getColumnIndex(_10_TIME_OUT)));
			g.setCountdown(c.getInt(c.getColumnIndex(_10_COUNTDOWN)));
			g.setSuccessiveAnswersCount(c.getInt(c.getColumnIndex(_10_SUCCESSIVE_ANSWERS_COUNT)));
			g.setExtraCntFromString(c.getString(c.getColumnIndex(_10_EXTRA_COUNTS)));
			g.setExtraDataFromString(c.getString(c.getColumnIndex(_10_EXTRA_DATA)));
			g.setNrOfFrets(c.getInt(c.getColumnIndex(_10_NR_OF_FRETS)));
			loadProfileNotes(3, g.get_id(), g.getProfileNotes());
		}
		else
			g.update(loadGame("Standard", nrOfStrings));
		
		c.close();

		return g;
	}
	
	/**
	 * Rewrites the game row by _id, then the note states of the frets reached so far.
	 */
	public void saveGame(Game g)
	{
		ContentValues cv = new ContentValues();
		cv.put(_10_TUNING_NAME, g.getTuningName());
		cv.put(_10_STATE, g.getIsPaused() ? 1 : 0);
		cv.put(_10_TOUR, g.getTour());	
		cv.put(_10_TURN, g.getTurn());
		cv.put(_10_TICK_STATE, g.getTickStateAsString());
		cv.put(_10_BEST_SCORE, g.getBestScore());
		cv.put(_10_SCORE, g.getScore());
		cv.put(_10_LEVEL, g.getLevel());
		cv.put(_10_TIME_OUT, g.getTimeOut());
		cv.put(_10_COUNTDOWN, g.getCountdown());
		cv.put(_10_SUCCESSIVE_ANSWERS_COUNT, g.getSuccessiveAnswersCount());
		cv.put(_10_EXTRA_COUNTS, g.getExtraCntAsString());
		cv.put(_10_EXTRA_DATA, g.getExtraDataAsString());
		cv.put(_10_NR_OF_FRETS, g.getNrOfFrets());
		cv.put(_10_NR_OF_STRINGS_TOTAL, g.getNumberOfStringsTotal());
		
		dbInstance.update(_10_TB_GAMES, cv, "_id=" + g.get_id(), null);		
		saveGameProfileNotes(g);		
	}
	
	/**
	 * Writes note states for frets 0 through the level, capped at 25 frets: level 4 gives frets 0
	 * to 4, and level 30 gives all 25. Frets above the level keep their stored state.
	 */
	private void saveGameProfileNotes(Game g)
	{
		ContentValues cv = new ContentValues();
		for (int string = 0; string < g.getNumberOfStringsTotal(); string++)
		{
			int nrOfFrets = g.getLevel() + 1;
			
			if (nrOfFrets > 25)
				nrOfFrets = 25;
			
			for (int fret = 0; fret < nrOfFrets; fret++)
			{
				cv.put(_6_STATE, g.getProfileNotes()[string][fret].getState());
				dbInstance.update(_6_TB_PROFILE_NOTES, cv, _6_PROFILE_TYPE + "=" + 3 + " AND " + 
		                _6_PROFILE_ID + "=" + g.get_id() + " AND " + _6_STRING + "=" + string + " AND " + _6_FRET + "=" + fret, null);
			}
		}
	}
	
	public int loadGame_id(String tuningName, int nrOfStrings)
	{
		Cursor c = dbInstance.query(_10_TB_GAMES, new String[] {"_id"}, _10_TUNING_NAME + "=? AND " + _10_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrOfStrings)}, null, null, null);
		// Returns the game's _id, or NO_ID when none exists for that tuning and string count.
		if (c.moveToFirst())
		{
			int _id = c.getInt(c.getColumnIndex("_id"));
			c.close();
			return _id;
		}
		c.close();
		return NO_ID;
	}
	
	/**
	 * Reads only the _id, paused state, best score and fret count. Unlike loadGame it has no
	 * fallback, so a missing game returns a new Game with constructor values.
	 */
	public Game loadGameStateAndBasicData(String tuningName, int nrOfStrings)
	{
		Cursor c = dbInstance.query(_10_TB_GAMES, new String[] {"_id", _10_STATE, _10_BEST_SCORE, _10_NR_OF_FRETS}, _10_TUNING_NAME + "=? AND " + 
				_10_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrOfStrings)}, null, null, null);
		Game g = new Game(nrOfStrings);
		
		if (c.moveToFirst())
		{
			g.set_id(c.getInt(c.getColumnIndex("_id")));
			g.setTuningName(tuningName);	
			g.setIsPaused(c.getInt(c.getColumnIndex(_10_STATE)) == 0 ? false : true);
			g.setBestScore(c.getInt(c.getColumnIndex(_10_BEST_SCORE)));
			g.setNrOfFrets(c.getInt(c.getColumnIndex(_10_NR_OF_FRETS)));
		}
		c.close();

		return g;
	}
	
	/**
	 * Finds the row by tuning name and string count, not by _id, so the Game needs only those two
	 * fields set.
	 */
	public void saveGameState(Game g)
	{
		ContentValues cv = new ContentValues();
		cv.put(_10_STATE, g.getIsPaused() ? 1 : 0);
		dbInstance.update(_10_TB_GAMES, cv, _10_TUNING_NAME + "=? AND " + _10_NR_OF_STRINGS_TOTAL + "=?", new String[] {g.getTuningName(), String.valueOf(g.getNumberOfStringsTotal())});
	}
	
	/**
	 * Writes only best_score, matching the row by tuning name and string count.
	 */
	public void saveGameBestScore(Game g)
	{
		ContentValues cv = new ContentValues();
		cv.put(_10_BEST_SCORE, g.getBestScore());
		dbInstance.update(_10_TB_GAMES, cv, _10_TUNING_NAME + "=? AND " + _10_NR_OF_STRINGS_TOTAL + "=?", new String[] {g.getTuningName(), String.valueOf(g.getNumberOfStringsTotal())});
	}
	
	/**
	 * Writes only nr_of_frets, matching the row by tuning name and string count.
	 */
	public void saveGameNrOfFrets(Game g)
	{
		ContentValues cv = new ContentValues();
		cv.put(_10_NR_OF_FRETS, g.getNrOfFrets());
		dbInstance.update(_10_TB_GAMES, cv, _10_TUNING_NAME + "=? AND " + _10_NR_OF_STRINGS_TOTAL + "=?", new String[] {g.getTuningName(), String.valueOf(g.getNumberOfStringsTotal())});
	}
	
	/**
	 * Moves the game of oldName to newName for one string count; the game's profile notes follow,
	 * since they are keyed by the game's _id.
	 */
	public void renameTuningForGame(String oldName, String newName, int nrStringsTotal)
	{
		ContentValues cv = new ContentValues();
		cv.put(_10_TUNING_NAME, newName);		
		dbInstance.update(_10_TB_GAMES, cv, _10_TUNING_NAME + "=? AND " + _10_NR_OF_STRINGS_TOTAL + "=?", new String[] {oldName, String.valueOf(nrStringsTotal)});
	}
	
	/**
	 * Sets best_score to 0 and keeps the rest of the game.
	 */
	public void resetBestScoreForGame(String tuningName, int nrStringsTotal)
	{
		ContentValues cv = new ContentValues();
		cv.put(_10_BEST_SCORE, 0);		
		dbInstance.update(_10_TB_GAMES, cv, _10_TUNING_NAME + "=? AND " + _10_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrStringsTotal)});		
	}
	
	/**
	 * Notes first, because the game _ids are found through the same tuning and string-count
	 * clause.
	 */
	public void deleteGame(String tuningName, int nrStringsTotal)
	{	
		deleteProfileNotes(_10_TB_GAMES, 3, _10_TUNING_NAME + "=? AND " + _10_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrStringsTotal)});
		dbInstance.delete(_10_TB_GAMES, _10_TUNING_NAME + "=? AND " + _10_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrStringsTotal)});
	}
	
	/**
	 * True when a game exists for this tuning and string count.
	 */
	public boolean isExistentGame(String tuningName, int nrOfStrings)
	{
		Cursor c = dbInstance.query(_10_TB_GAMES, new String[] {_10_TUNING_NAME}, _10_TUNING_NAME + "=? AND " + _10_NR_OF_STRINGS_TOTAL + "=?", new String[] {tuningName, String.valueOf(nrOfStrings)}, null, null, null);
		boolean isExistent = c.moveToFirst();
		c.close();
		return isExistent;
	}
	
	/**
	 * Creates tuner settings for 4, 5 and 6 strings by passing thisInstance to
	 * TunerSettings.insert; it uses thisInstance, so getDb must already have run.
	 */
	public void insertAllTunerSettings()
	{
		TunerSettings ts4 = new TunerSettings(4);
		ts4.insert(thisInstance);
		
		TunerSettings ts5 = new TunerSettings(5);
		ts5.insert(thisInstance);		
		
		TunerSettings ts6 = new TunerSettings(6);
		ts6.insert(thisInstance);
	}
	
	/**
	 * Writes the note and octave naming, button colour, accidental symbol, font size, tuning and
	 * extra_data "0,0". The accidental font, display and audio columns stay null.
	 */
	public void insertTunerSettings(TunerSettings ts)
	{
		ContentValues cv = new ContentValues();
		cv.put(_11_NOTE_NAMING, ts.getNoteNaming());
		cv.put(_11_OCTAVE_NAMING, ts.getOctaveNaming());
		cv.put(_11_NR_OF_STRINGS_TOTAL, ts.getNumberOfStringsTotal());
		cv.put(_11_NOTE_BTN_COLOR, ts.getNoteBtnColor());
		cv.put(_11_ACCIDENTAL_SYMBOL, ts.getAccidentalSymbol());
		cv.put(_11_FONT_SIZE, ts.getFontSizeOnFretboard());
		cv.put(_11_EXTRA_DATA, "0,0");
		cv.put(_11_TUNING, ts.getTuningName());
		dbInstance.insert(_11_TB_TUNER_SETTINGS, null, cv);
	}
	
	/**
	 * Expects a row for the string count and reads only the naming, colour, accidental, font size
	 * and tuning fields.
	 */
	public TunerSettings loadTunerSettings(int nrStringsTotal)
	{
		Cursor c = dbInstance.query(_11_TB_TUNER_SETTINGS, all_11_TB_Cols, _11_NR_OF_STRINGS_TOTAL + "=" + nrStringsTotal, null, null, null, null);
		c.moveToFirst();
		TunerSettings ts = new TunerSettings(nrStringsTotal);
		ts.setNoteNaming(c.getInt(c.getColumnIndex(_11_NOTE_NAMING)));
		ts.setOctaveNaming(c.getInt(c.getColumnIndex(_11_OCTAVE_NAMING)));
		ts.setNoteBtnColor(c.getInt(c.getColumnIndex(_11_NOTE_BTN_COLOR)));
		ts.setAccidentalSymbol(c.getInt(c.getColumnIndex(_11_ACCIDENTAL_SYMBOL)));
		ts.setFontSizeOnFretboard(c.getInt(c.getColumnIndex(_11_FONT_SIZE)));
		ts.setTuningName(c.getString(c.getColumnIndex(_11_TUNING)));
		c.close();				
		return ts;
	}
	
	/**
	 * The tuner saveX methods each rewrite one column of the row keyed by the settings' string
	 * count.
	 */
	public void saveNoteNaming(TunerSettings ts)
	{
		ContentValues cv = new ContentValues();
		cv.put(_11_NOTE_NAMING, ts.getNoteNaming());
		dbInstance.update(_11_TB_TUNER_SETTINGS, cv, _11_NR_OF_STRINGS_TOTAL + "=" + ts.getNumberOfStringsTotal(), null);
	}
	
	public void saveOctaveNaming(TunerSettings ts)
	{
		ContentValues cv = new ContentValues();
		cv.put(_11_OCTAVE_NAMING, ts.getOctaveNaming());
		dbInstance.update(_11_TB_TUNER_SETTINGS, cv, _11_NR_OF_STRINGS_TOTAL + "=" + ts.getNumberOfStringsTotal(), null);
	}
	
	public void saveNoteBtnColor(TunerSettings ts)
	{
		ContentValues cv = new ContentValues();
		cv.put(_11_NOTE_BTN_COLOR, ts.getNoteBtnColor());
		dbInstance.update(_11_TB_TUNER_SETTINGS, cv, _11_NR_OF_STRINGS_TOTAL + "=" + ts.getNumberOfStringsTotal(), null);
	}
	
	public void saveAccidentalSymbol(TunerSettings ts)
	{
		ContentValues cv = new ContentValues();
		cv.put(_11_ACCIDENTAL_SYMBOL, ts.getAccidentalSymbol());
		dbInstance.update(_11_TB_TUNER_SETTINGS, cv, _11_NR_OF_STRINGS_TOTAL + "=" + ts.getNumberOfStringsTotal(), null);
	}
	
	public void saveFontSizeOnFretboard(TunerSettings ts)
	{
		ContentValues cv = new ContentValues();
		cv.put(_11_FONT_SIZE, ts.getFontSizeOnFretboard());
		dbInstance.update(_11_TB_TUNER_SETTINGS, cv, _11_NR_OF_STRINGS_TOTAL + "=" + ts.getNumberOfStringsTotal(), null);
	}
	
	public void saveActiveTuningName(TunerSettings ts)
	{
		ContentValues cv = new ContentValues();
		cv.put(_11_TUNING, ts.getTuningName());
		dbInstance.update(_11_TB_TUNER_SETTINGS, cv, _11_NR_OF_STRINGS_TOTAL + "=" + ts.getNumberOfStringsTotal(), null);
	}
	
	/**
	 * Renames the tuner's tuning only where it equals oldName for that string count.
	 */
	public void renameTuningForTuner(String oldName, String newName, int nrStringsTotal)
	{
		ContentValues cv = new ContentValues();
		cv.put(_11_TUNING, newName);
		
		dbInstance.update(_11_TB_TUNER_SETTINGS, cv, _11_TUNING + "=? AND " + _11_NR_OF_STRINGS_TOTAL + "=?", new String[] {oldName, String.valueOf(nrStringsTotal)});
	}
	
	/**
	 * Creates one theory settings row, for theory id 0, through TheorySettings.insert with
	 * thisInstance.
	 */
	public void insertAllTheorySettings()
	{
		TheorySettings ths = new TheorySettings(0);
		ths.insert(thisInstance);
	}
	
	/**
	 * Writes the theory id, font size and extra_data "0,0"; font_type and theme stay null.
	 */
	public void insertTheorySettings(TheorySettings ths)
	{
		ContentValues cv = new ContentValues();
		cv.put(_12_THEORY_ID, ths.getTheoryId());
		cv.put(_12_FONT_SIZE, ths.getFontSize());
		cv.put(_12_EXTRA_DATA, "0,0");
		dbInstance.insert(_12_TB_THEORY_SETTINGS, null, cv);
	}
	
	/**
	 * Finds the row by theory id and reads only the font size; the row must exist, since
	 * moveToFirst is not checked.
	 */
	public TheorySettings loadTheorySettings(int theoryId)
	{
		Cursor c = dbInstance.query(_12_TB_THEORY_SETTINGS, all_12_TB_Cols, _12_THEORY_ID + "=" + theoryId, null, null, null, null);
		c.moveToFirst();
		TheorySettings ths = new TheorySettings(theoryId);
		ths.setFontSize(c.getInt(c.getColumnIndex(_12_FONT_SIZE)));
		c.close();		
		return ths;
	}
	
	/**
	 * Updates font_size in the row with this theory id.
	 */
	public void saveFontSize(TheorySettings ths)
	{
		ContentValues cv = new ContentValues();
		cv.put(_12_FONT_SIZE, ths.getFontSize());
		dbInstance.update(_12_TB_THEORY_SETTINGS, cv, _12_THEORY_ID + "=" + ths.getTheoryId(), null);
	}
}
