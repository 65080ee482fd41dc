package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class TrainerActivity extends Activity {
	// =============================================
	// Declarations
	// =============================================
	// resources
	private ActivityConfig ac;
	private Sound s;
	private GuitarSettings gs;
	private TrainerSettings trs;
	private Tuning at;
	private DrawFretboard df;
	private GuitarNote[][] gn;
	private Trainer atr;
	private AppMode am;
	private Database db;
	// local small widgets
	private TextView briefStatistics;
	// local buttons
	private Button btnTrainer;
	private ImageButton btnStartStop;
	private Button[] btnNote;
	private TableLayout tl;
	// local text views
	private TextView tvQuestion;
	// local horizontal layouts
	private HorizontalScrollView hsv;
	// local others
	private Dialog dlgStaffNote;
	private Staff staff;
	private Dialog dlgNoteByEar;
	private ExitProgramDialog exp;
	private Handler handler;
	private ArrayList<Integer> qList;
	private ArrayList<ActiveNote> noteList;
	private ArrayList<ActiveNote> cnList;
	private boolean isTrainerStarted;
	private int state;
	private int typeOfQuestion;
	private int randTypeOfQuestion;
	private int correctString;
	private int correctFret;
	private int correctNote;
	private int correctOctave;
	private int touchedString;
	private int touchedFret;
	private Random rand;
	private int correctNoteCnt;
	private int staffNoteWidth;
	private int correctAnswers;
	private int totalQuestions;
	private int percent;
	private float totalTime;
	private float averageTime;
	private int randNote;
	private boolean isGiveUp;
	private boolean isGiveUpPressed;
	private ArrayList<ActiveNote> selectedRandomNoteList;
	private int selectedRandomNoteListPointer;
	private long startTime;
	private boolean incorrectAnswer;
	private boolean isCorrect;
	// state of trainer or answer (quiz)
	private final int IDLE_NOTE = 0;
	private final int FOUND_NOTE = 1;
	private final int IDLE = 0; // no answer
	private final int QUESTION = 1; // note is draw in appropriate cell
	private final int ANSWER = 2; // correct note is draw in appropriate cell
	private final int CLEAR =3; //  there is no question or/and answer
	// time in ms to set Text in tvQuestions (e.g. Correct Answer...)
	private final int TIME_OUT_INFO_MESSAGE = 500;
	// time interval between correct answer and next note
	private final int TIME_OUT_DISPLAY_ANSWER = 1000;
	// length of playing note
	private final int TIME_OUT_PLAYING_NOTE = 1000; // ms
	// fret images used to calculate the width of the staff note dialog
	private final int WIDTH_IMG_1_GUITAR = 6;
	private final int WIDTH_IMG_2_GUITAR = 7;
	private final int WIDTH_IMG_1_BASS_GUITAR = 9;
	private final int WIDTH_IMG_2_BASS_GUITAR = 10;
	// empty cell resource number
	private final int EMPTY_IMG = 4;
	// constant variable for cycle "Notes in row" quiz

	private final int NR_OF_NOTES_IN_ROW_TOTAL = 7;
	private final int NR_OF_NOTES_IN_ROW_SMALL_TABLET_TOTAL = 8;
	private final int NR_OF_NOTES_IN_ROW_LARGE_TABLET_TOTAL = 6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// title bar without caption
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_trainer);

		// set main activity as a member of global variable
		((ThisApplication) getApplicationContext()).trainerActivity = this;

		// adjust activity according to screen resolution or GuitarSettings
		ac = new ActivityConfig(this, getWindowManager());
		ac.adjustActivityToScreenResolution(getWindow());

		// read stored settings
		db = Database.getDb(getApplicationContext());
		am = new AppMode(db);
		gs = new GuitarSettings(db);
		// handle 7 strings guitar
		if (gs.getNumberOfStringsTotal() == 7)
			ac.adjustActivityToScreenResolution7strings(getWindow(), true,
					gs.getLargeFretboardView());
		staff = new Staff();

		// local guitar variables
		df = new DrawFretboard(gs);
		init();

		// initialize random number generator
		rand = new Random();
		// load sounds
		s = Sound.getSound(getApplicationContext(), gs.getGuitarSound());
		// allow control sound level with HW buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// preconditions and variable declaration
		isTrainerStarted = false;
		typeOfQuestion = -1;
		correctString = -1;
		correctFret = -1;
		correctNote = -1;
		correctOctave = -1;
		isCorrect = true;
		isGiveUp = false;
		isGiveUpPressed = false;
		state = IDLE;
		randNote = -1;
		randTypeOfQuestion = -1;
		correctNoteCnt = -1;
		staffNoteWidth = -1;
		initBriefStatistics();

		// initialize layout widgets
		tvQuestion = (TextView) findViewById(R.id.textQuestion);
		tl = (TableLayout) findViewById(R.id.mainFretboard);
		// app mode button
		new AppModeButton(am, this, db);
		btnTrainer = (Button) findViewById(R.id.btnTrainer);
		btnTrainer.setTransformationMethod(null);
		btnTrainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopQuizzing();
				Intent intent = new Intent(TrainerActivity.this,
						TrainerListActivity.class);
				intent.putExtra("ACTIVE_TRAINER_NAME", atr.getName());
				startActivityForResult(intent, 4);
			}
		});
		handler = new Handler();
		btnStartStop = (ImageButton) findViewById(R.id.btnStartStop);
		btnStartStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Start and stop are ignored while an answer is being shown (ANSWER) or while
				// clearing, so the delayed follow-up of an answer does not collide with a restart.
				if (state == IDLE || state == QUESTION) {
					isTrainerStarted = !isTrainerStarted;

					if (isTrainerStarted) {
						// set flags to maintain screen on when timeOut reached
						getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						btnStartStop.setImageResource(R.drawable.stop_icon);
						startQuizzing();
					} else
						stopQuizzing();
				}
			}
		});
		ImageButton btnTrainerSettings = (ImageButton) findViewById(R.id.btnLocalSettings);
		btnTrainerSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// stop quizzing because new settings concerning strings and
				// frets can be applied
				stopQuizzing();
				Intent intent = new Intent(TrainerActivity.this,
						TrainerSettingsActivity.class);
				startActivityForResult(intent, 3);
			}
		});
		// settings button
		new SettingsButton(am, this);
		briefStatistics = (TextView) findViewById(R.id.textBriefStatistics);
		briefStatistics.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopQuizzing();
				// set length of name and profile for "All" strings and all frets
				Trainer tr = new Trainer(atr.getName(),
						gs.getNumberOfStringsTotal(), db);
				ProfileContainer pc = new ProfileContainer(TrainerActivity.this, tr,
						trs, 1, gs.getNumberOfFretsTotal());
				Intent intent = new Intent(TrainerActivity.this,
						StatisticsActivity.class);
				intent.putExtra("PROFILE_NOTE", pc);
				// set returned activity request code as 8
				startActivityForResult(intent, StatisticsActivity.ACTIVITY_RESULT);
			}
		});

		updateBriefStatistics();

		// finally draw inflated guitar and buttons in activity
		refreshMenus();
		drawFretboard();
		// set footer separator size
		df.setFooterSeparatorSize(this);
		setNoteBtn();

		// rate this App
		if (am.getStart()) {
			// call dialog to rate app
			new RateApp(this, am);
			// show banner
			new Banner(this);
		}

		// adjust the activity layout when it is displayed outsided
		ac.adjustOutsidedActivity(this, df, true);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == StatisticsActivity.ACTIVITY_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				// Request code 8 is the statistics screen, 4 is the trainer list, 3 is the trainer
				// settings and 1 is the guitar settings.
				boolean replyMessage = data.getExtras().getBoolean(
						"REPLY_MESSAGE");
				if (replyMessage) {
					// synchronize statistics with Activity resources only when
					// something has changed
					initBriefStatistics();
					updateBriefStatistics();
				}
			}
		} else if (requestCode == 4) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				String selectedTrainerName = extras
						.getString("SELECTED_TRAINER_NAME");
				boolean isReset = extras.getBoolean("ACTIVE_STATISTICS_RESET");
				if (isReset) {
					initBriefStatistics();
					updateBriefStatistics();
				}
				int replyMessage = extras.getInt("REPLY_MESSAGE");
				switch (replyMessage) {
				case 1:
					// only the trainer name changed
					atr.setName(selectedTrainerName);
					btnTrainer.setText(atr.getName());
					break;
				case 2:
					// another trainer selected
					if (!isReset) {
						initBriefStatistics();
						updateBriefStatistics();
					}
					atr.load(selectedTrainerName, db);
					btnTrainer.setText(atr.getName());
					
					at.load(atr.getTuningName(), db);
					setGuitarNotes();
					drawFretboard();
					initQuizzing();
					break;
				}
				if (replyMessage != 0) {
					trs.setTrainerName(atr.getName());
					trs.saveActiveTrainerName(db);
				}
			}
		} else if (requestCode == 3) {
			if (resultCode == Activity.RESULT_OK) {
				trs.load(db);
				int reload = data.getExtras().getInt("RELOAD");
				// redraw note buttons only
				if (reload == LocalSettingsActivity.RELOAD)
					setNoteBtn();
			}
		} else if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				gs.load(db);
				Bundle extras = data.getExtras();
				boolean reload = extras.getBoolean("RELOAD");
				boolean toggleFretboardView = extras
						.getBoolean("TOGGLE_FRETBOARD_VIEW");
				boolean common = extras.getBoolean("COMMON");
				// adjust guitar view for 7 strings
				if (reload || toggleFretboardView) {
					ac.readjustActivityToScreenResolution7strings(getWindow(),
							gs.getNumberOfStringsTotal(),
							gs.getLargeFretboardView());
				}
				if (reload) {
					// reload guitar settings
					init();
					refreshMenus();
					initBriefStatistics();
					updateBriefStatistics();
				}

				if (reload || toggleFretboardView || common) {
					// A reload already rebuilt the notes in init, so they are only recalculated
					// here when nothing else did it.
					if (!reload)
						setGuitarNotes();
					drawFretboard();
				}
				if (reload || toggleFretboardView)
					setNoteBtn();
				// if any of the above adjust the width
				if (reload || toggleFretboardView) {
					ac.adjustOutsidedActivity(this, df, true);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		exp = new ExitProgramDialog(am, TrainerActivity.this, db);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopQuizzing();
		// ExitProgramDialog
		if (exp != null)
			exp.dismiss();
	}

	// =============================================
	// Methods
	// =============================================
	// load or create parts of menus
	private void init() {
		// load trainer settings, active trainer and its tuning
		trs = new TrainerSettings(gs.getNumberOfStringsTotal(), db);
		atr = new Trainer(trs.getTrainerName(), gs.getNumberOfStringsTotal(),
				db);
		at = new Tuning(atr.getTuningName(), gs.getNumberOfStringsTotal(), db);
		// create guitar notes matrix according to guitar settings
		gn = new GuitarNote[gs.getNumberOfStringsTotal()][gs
				.getNumberOfFretsTotal() + 1];
		for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
			for (int fret = 0; fret < gs.getNumberOfFretsTotal() + 1; fret++) {
				gn[string][fret] = new GuitarNote();
			}
		}
		setGuitarNotes();
		// initialize note buttons adapter
		btnNote = new Button[Note.NR_OF_NOTES];
		// initialize quizzing parameters
		initQuizzing();
	}

	// set strings, frets and notes
	private void setGuitarNotes() {
		// scan all strings and frets
		for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
			for (int fret = 0; fret < gs.getNumberOfFretsTotal() + 1; fret++) {
				// get note according to tuning
				df.setGuitarNote(at, gn, string, fret);
				// set note state according to current profile
				gn[string][df.mirrorAdapter(fret)]
						.setState(atr.getProfileNote(string, fret).getState());
			}
		}
	}

	// draw guitar with dots to help find particular note
	private void drawFretboard() {
		Context context = this.getApplicationContext();
		// clear table before drawing new guitar fretboard
		tl.removeAllViews();
		// calculate parameters of the fretboard view (size of cells)
		df.alignFretboard(this);

		for (int row = 0; row < gs.getNumberOfStringsTotal(); row++) {
			TableRow tr = new TableRow(context);
			for (int col = 0; col < gs.getNumberOfFretsTotal() + 1; col++) {
				RelativeLayout cell = new RelativeLayout(context);
				// get background cell resource value for selected fret and
				// adjust it according to string no. and fret no.
				int imgRes = df.getCellImage(context, row, col, 0);
				df.addCellToRow(cell, tr, context, imgRes);
				// scale down image for small fretboard view
				if (!gs.getLargeFretboardView()) {
					// get a size of the selected image resource
					BitmapFactory.Options dimensions = df.getImageSize(this,
							imgRes);
					// scale image to display density
					cell.getLayoutParams().height = Math.round(dimensions.outHeight
							* ac.getDisplayDensity() / 2);
					cell.getLayoutParams().width = Math.round(dimensions.outWidth
							* ac.getDisplayDensity() / 2);					
				}
				// draw note inside cell to point right place of the note on the
				// fretboard
				df.drawEmptyNote(context, cell);
				df.drawEmptyTextNote(context, cell);

				// variables referenced in setOnClickListener
				int rowf = row;
				int colf = col;
				cell.setSoundEffectsEnabled(false);
				// handle cell on clicked. Cell can be clicked only in trainer
				// mode and by allowed question types
				cell.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// only the first frets can be answered
						if (colf <= 3
								&& isTrainerStarted
								&& state == QUESTION
								&& !isGiveUpPressed
								&& (typeOfQuestion == 0 ||
									typeOfQuestion == 2 ||
									typeOfQuestion == 4
									|| typeOfQuestion == 5 ||
									typeOfQuestion == 7))
							{
							// note is not selected in the trainer profile
							if (gn[rowf][df.mirrorAdapter(colf)].getState() == Profile.STATE_HIDDEN
									|| gn[rowf][df.mirrorAdapter(colf)]
											.getState() == Profile.STATE_UNSELECTED) {
								if (typeOfQuestion == 0 || typeOfQuestion == 4) {
									if (rowf != correctString) {
										tvQuestion
												.setTextColor(getResources()
														.getColor(
																R.color.incorrectString));
										tvQuestion
												.setText(getString(R.string.incorrectString));
									} else {
										tvQuestion
												.setTextColor(getResources()
														.getColor(
																R.color.unselectedNote));
										tvQuestion
												.setText(getString(R.string.unselectedNote));
									}
								} else {
									tvQuestion
											.setTextColor(getResources()
													.getColor(
															R.color.unselectedNote));
									tvQuestion
											.setText(getString(R.string.unselectedNote));
								}
								// return to text Question after an arbitrary
								// interval
								timeOutInfoMessage();

								return;
							}
							// note is selected in the trainer profile
							else if (gn[rowf][df.mirrorAdapter(colf)]
									.getState() == Profile.STATE_SELECTED) {
								// check if correct string selected in the
								// question selected note in answer about string
								// location
								if ((typeOfQuestion == 0 || typeOfQuestion == 4)
										&& rowf != correctString) {
									tvQuestion
											.setTextColor(getResources()
													.getColor(
															R.color.incorrectString));
									tvQuestion
											.setText(getString(R.string.incorrectString));
									// return to text Question after an
									// arbitrary interval
									timeOutInfoMessage();

									return;
								} else if (typeOfQuestion == 2
										|| typeOfQuestion == 5) {
									// check if note has already been found
									boolean found = false;
									// State 1 in cnList marks a note that was already found during
									// this multi-note question. Tapping it again only shows a
									// hint.
									for (int i = 0; i < cnList.size(); i++) {
										if (cnList.get(i).getString() == rowf
												&& cnList.get(i).getFret() == colf
												&& cnList.get(i).getState() == FOUND_NOTE)
											found = true;
									}
									if (found) {
										// text concerning that note has been
										// found before
										tvQuestion
												.setTextColor(getResources()
														.getColor(
																R.color.alreadyFound));
										tvQuestion
												.setText(getString(R.string.alreadyFound));
										// return to text Question after an
										// arbitrary interval
										timeOutInfoMessage();

										return;
									}
								}
							}

							// Setting state to ANSWER before any further work blocks repeated taps
							// until the delayed follow-up either returns the state to QUESTION or
							// starts the next question.
							state = ANSWER;
							s.playSoundById(gn[rowf][df.mirrorAdapter(colf)]
									.getOctave(), gn[rowf][df
									.mirrorAdapter(colf)].getNote());


							// check if string selected in the question in
							// answer about string location
							if (typeOfQuestion == 0 || typeOfQuestion == 4) {
								if (rowf == correctString
										&& colf == correctFret) {
									isCorrect = true;
								} else {
									isCorrect = false;
									// save tapped note if it is incorrect
									touchedString = rowf;
									touchedFret = colf;
								}
							} else if (typeOfQuestion == 2) {
								// check if it is note with correct note
								if (gn[rowf][df.mirrorAdapter(colf)].getNote() == correctNote) {
									// correctNoteCnt counts the notes still to be found. When it
									// reaches 0, postAnswerFretboard moves on to a new question.
									correctNoteCnt--;
									for (int i = 0; i < cnList.size(); i++) {
										if (cnList.get(i).getString() == rowf
												&& cnList.get(i).getFret() == colf) {
											// set flag note has been found
											cnList.get(i).setState(FOUND_NOTE);
										}
									}
									isCorrect = true;
								} else {
									isCorrect = false;
								}
								// save tapped string and fret
								touchedString = rowf;
								touchedFret = colf;
							} else if (typeOfQuestion == 5) {
								// check if it is note with correct note and
								// octave
								if (gn[rowf][df.mirrorAdapter(colf)].getNote() == correctNote
										&& gn[rowf][df.mirrorAdapter(colf)]
												.getOctave() == correctOctave) {
									correctNoteCnt--;
									for (int i = 0; i < cnList.size(); i++) {
										if (cnList.get(i).getString() == rowf
												&& cnList.get(i).getFret() == colf) {
											// set flag note has been found
											cnList.get(i).setState(FOUND_NOTE);
										}
									}
									isCorrect = true;
								} else {
									isCorrect = false;
								}
								// save tapped string and fret
								touchedString = rowf;
								touchedFret = colf;
							} else if (typeOfQuestion == 7) {
								if (gn[rowf][df.mirrorAdapter(colf)]
										.getNote() == correctNote
										&& gn[rowf][df.mirrorAdapter(colf)]
												.getOctave() == correctOctave) {
									isCorrect = true;
								} else {
									isCorrect = false;
									touchedString = rowf;
									touchedFret = colf;
								}
							}
							// if cycle like "Locate note" finished then update
							// all notes in fretboard
							if (typeOfQuestion == 7 && isCorrect){
								for (int i = 0; i < cnList.size(); i++)
									redrawNoteInCell(cnList.get(i).getString(),
										cnList.get(i).getFret());
							}
							else
								// update only tapped note on fretboard
								redrawNoteInCell(rowf, colf);
							// display annotation in tvQuestion whether
							// answer is correct or incorrect
							String answerText;
							if (isCorrect) {
								answerText = getString(R.string.correctNote);
								tvQuestion
										.setTextColor(getResources().getColor(
												R.color.correctNote));
								// stop time and save statistics in database
								stopTimeAndSave();
							} else {
								answerText = getString(R.string.incorrectNote);
								tvQuestion
										.setTextColor(getResources().getColor(
												R.color.incorrectNote));
								incorrectAnswer = true;
							}
							// add octave name to the answer text
							String octave = "";
							switch (typeOfQuestion) {
							case 0:
							case 4:
							case 5:
								if (isCorrect) {
									octave = Octave.getName(
											correctOctave,
											trs.getOctaveNaming());
								} else {
									// A wrong answer names the octave of the tapped cell, so
									// touchedString and touchedFret must already be set above.
									octave = Octave.getName(
											gn[touchedString][df.mirrorAdapter(touchedFret)].getOctave(),
											trs.getOctaveNaming());
								}
								break;
							case 7:
								// octave for this cycle appears only if correct
								// answer given
								if (isCorrect)
									octave = Octave.getName(
											correctOctave,
											trs.getOctaveNaming());
								break;
							}

							if (!octave.equals(""))
								// adds octave to text Question
								octave = " (" + octave + ")";

							String str = getFormattedNote(
									rowf, colf, -1)
									+ octave
									+ answerText;
							tvQuestion.setText(str);
							// post answer ...
							boolean isGiveUpMessage = false;
							postAnswerFretboard(rowf, colf, isGiveUpMessage);
						}
					}
				});
			}
			// add additional row for guitar fretboard
			tl.addView(tr);
		}

		// re-calculate width of an staff note
		staffNoteWidth = 0;
		int widthImgPart1 = WIDTH_IMG_1_BASS_GUITAR;
		int widthImgPart2 = WIDTH_IMG_2_BASS_GUITAR;
		for (int fret = widthImgPart1; fret <= widthImgPart2; fret++) {
			int imgRes = df.getCellImage(context, 0, fret, 0);
			BitmapFactory.Options dimensions = df.getImageSize(this, imgRes);
			staffNoteWidth += dimensions.outWidth;
		}
		// add one pixel
		staffNoteWidth++;

		hsv =  (HorizontalScrollView) findViewById(R.id.scrollFretboard);
		df.updateScroll(hsv);
	}

	// refresh buttons and menu names
	private void refreshMenus() {
		btnTrainer.setText(atr.getName());
	}

	// init quizzing according to current trainer and guitar profile notes
	private void initQuizzing() {
		// create questions table
		qList = new ArrayList<Integer>();
		// Question types are numbered 0 to 8. qList holds only the types that are enabled for the
		// active trainer, and startQuizzing picks from this list by index.
		for (int nrQuest = 0; nrQuest < Trainer.NR_OF_TOQ; nrQuest++) {
			if (atr.getTypeOfQuestions(nrQuest))
				qList.add(nrQuest);
		}
		// create arbitrary notes with actual settings and profiles,
		// limited to the 3rd fret
		int endFret = atr.getFretEnd();
		// Random notes are taken only from the first three frets. The fretboard click handler
		// accepts answers only for columns 0 to 3, so notes beyond that could not be answered.
		if (endFret > 3)
			endFret = 3;

		noteList = new ArrayList<ActiveNote>();
		for (int string = atr.getStringBegin(); string <= atr
				.getStringEnd(); string++) {
			for (int fret = atr.getFretBegin(); fret <= endFret; fret++) {
				// check if note is selected in the profile
				if (atr.getProfileNote(string, fret).getState() == Profile.STATE_SELECTED) {
					noteList.add(new ActiveNote(string, fret,
							gn[string][df.mirrorAdapter(fret)].getNote(), gn
									[string][df.mirrorAdapter(fret)].getOctave()));
				}
			}
		}
		// reset to force random new type of question and note
		randNote = -1;
		randTypeOfQuestion = -1;
	}

	// start quizzing
	private void startQuizzing() {
		if (isTrainerStarted) {
			state = QUESTION;
			incorrectAnswer = false;
			// generate an arbitrary question; do not repeat the same type of
			// question if there is only one note

			int prevTypeOfQuestion = randTypeOfQuestion;
			int prevRandNote = randNote;
			// A question type is drawn when none was drawn yet or when there is more than one type
			// to choose from. With a single note, the loop avoids the same type twice in a row; with
			// a single type it runs only for the first question, so it cannot spin.
			if ((randTypeOfQuestion == -1) || (qList.size() > 1))
				do {
					randTypeOfQuestion = rand.nextInt(qList.size());
				} while ((prevTypeOfQuestion == randTypeOfQuestion)
						&& (noteList.size() == 1));
			typeOfQuestion = qList.get(randTypeOfQuestion);
			// Type 8 draws a whole row of notes instead of a single one, and the first note of
			// that row becomes the current question.
			if (typeOfQuestion != 8) {
				// generate an arbitrary note
				if ((randNote == -1) || (noteList.size() > 1))
					do {
						// This loop never accepts the previous index. With exactly one note it is
						// skipped by the guard above, because randNote is then already 0, so the
						// loop cannot spin on a one-element list.
						randNote = rand.nextInt(noteList.size());
					} while (prevRandNote == randNote);
				correctString = noteList.get(randNote).getString();
				correctFret = noteList.get(randNote).getFret();
				correctNote = noteList.get(randNote).getNote();
				correctOctave = noteList.get(randNote).getOctave();
			} else {
				// typeOfQuestion == 8
				// copy notes to a temporary ArrayList to shuffle them
				ArrayList<ActiveNote> randomNoteList = new ArrayList<ActiveNote>(
						noteList);
				Collections.shuffle(randomNoteList);
				// notes shown on the staff
				selectedRandomNoteList = new ArrayList<ActiveNote>();
				selectedRandomNoteListPointer = 0;
				// number of notes shown on the staff depends on the view and
				// device
				int nrOfNotesToShowOnStaveTotal = NR_OF_NOTES_IN_ROW_TOTAL;
				if (gs.getLargeFretboardView())
					nrOfNotesToShowOnStaveTotal = NR_OF_NOTES_IN_ROW_LARGE_TABLET_TOTAL;
				else if (ac.getIsTablet())
					nrOfNotesToShowOnStaveTotal = NR_OF_NOTES_IN_ROW_SMALL_TABLET_TOTAL;

				// calculate how many arbitrary notes will be displayed on
				// stave
				int arrayLength = 0;
				// When there are at least as many notes as the staff shows, the row is filled
				// completely. Otherwise every available note is used. For example, 5 notes with a
				// row of 7 gives arrayLength 5.
				if (randomNoteList.size() > nrOfNotesToShowOnStaveTotal - 1)
					arrayLength = nrOfNotesToShowOnStaveTotal;
				else
					arrayLength = randomNoteList.size();

				// check if selected notes fit the range of the selected clef
				boolean isNotesForBassClefExist = false;
				boolean isNotesForTrebleClefExist = false;
				boolean isNotesForTrebleClefClasicExist = false;
				if (trs.getClef() == 1) {
					for (int idx = 0; idx < randomNoteList.size(); idx++) {
						if (randomNoteList.get(idx).getOctave() < 5) {
							isNotesForBassClefExist = true;
							break;
						}
					}
				} else if (trs.getClef() == 0) {
					for (int idx = 0; idx < randomNoteList.size(); idx++) {
						if (randomNoteList.get(idx).getOctave() > 0) {
							isNotesForTrebleClefExist = true;
							break;
						}
					}
				} else if (trs.getClef() == 2) {
					for (int idx = 0; idx < randomNoteList.size(); idx++) {
						if (randomNoteList.get(idx).getOctave() > 1) {
							isNotesForTrebleClefClasicExist = true;
							break;
						}
					}
				}

				// add arbitrary notes to note list, skipping notes out of the
				// clef range when notes in range exist
				int selectedCount = 0;
				int index = -1;
				// The loop stops either when the row is full or when the shuffled list is
				// exhausted. When it is exhausted, fewer than arrayLength notes may be selected.
				while (selectedCount < arrayLength
						&& index < randomNoteList.size() - 1) {
					index++;
					if (trs.getClef() == 1) {
						if (randomNoteList.get(index).getOctave() > 4
								&& isNotesForBassClefExist)
							continue;
					} else if (trs.getClef() == 0) {
						if (randomNoteList.get(index).getOctave() < 1
								&& isNotesForTrebleClefExist)
							continue;
					} else if (trs.getClef() == 2) {
						if (randomNoteList.get(index).getOctave() < 2
								&& isNotesForTrebleClefClasicExist)
							continue;
					}
					// add arbitrary note to notes list
					selectedRandomNoteList.add(randomNoteList.get(index));
					selectedCount++;
				}

				// This reads the first selected note, so it relies on noteList holding at least
				// one note. The clef filter keeps at least one note whenever the list is not
				// empty.
				correctString = selectedRandomNoteList.get(0).getString();
				correctFret = selectedRandomNoteList.get(0).getFret();
				correctNote = selectedRandomNoteList.get(0).getNote();
				correctOctave = selectedRandomNoteList.get(0).getOctave();
			}
			// draw question according to arbitrary typeOfQuestion
			switch (typeOfQuestion) {
			case 0:
				// paint correctString
				for (int fret = 0; fret <= gs.getNumberOfFretsTotal(); fret++)
					redrawBackgroundCell(correctString, fret, DrawFretboard.HIGHLITED_STRING);
				break;
			case 1:
				// draw note point in cell
				redrawNoteInCell(correctString, correctFret);
				scrollToNote(correctString, correctFret);
				break;
			case 2:
				correctNoteCnt = 0;
				cnList = new ArrayList<ActiveNote>();
				for (int string = atr.getStringBegin(); string <= atr
						.getStringEnd(); string++) {
					for (int fret = atr.getFretBegin(); fret <= atr
							.getFretEnd() && fret <= 3; fret++) {
						if (gn[string][df.mirrorAdapter(fret)]
								.getState() == Profile.STATE_SELECTED) {
							// get note in cn list if note state is on
							int note = gn[string][df.mirrorAdapter(fret)]
									.getNote();
							if (note == correctNote) {
								correctNoteCnt++;
								// collect all notes on fretboard equal to
								// arbitrary note
								cnList.add(new ActiveNote(string, fret, note, gn
										[string][df.mirrorAdapter(fret)].getOctave()));
							}
						}
					}
				}
				break;
			case 3:
				// draw staff with correct note
				drawStaffNote();
				break;
			case 4:
				// paint correctString
				for (int fret = 0; fret <= gs.getNumberOfFretsTotal(); fret++)
					redrawBackgroundCell(correctString, fret, DrawFretboard.HIGHLITED_STRING);
				// and draw staff note
				drawStaffNote();
				break;
			case 5:
				correctNoteCnt = 0;
				cnList = new ArrayList<ActiveNote>();
				for (int string = atr.getStringBegin(); string <= atr
						.getStringEnd(); string++) {
					for (int fret = atr.getFretBegin(); fret <= atr
							.getFretEnd() && fret <= 3; fret++) {
						if (gn[string][df.mirrorAdapter(fret)]
								.getState() == Profile.STATE_SELECTED) {
							// get note in cn list if note state is on
							int note = gn[string][df.mirrorAdapter(fret)]
									.getNote();
							int octave = gn[string][df.mirrorAdapter(fret)]
									.getOctave();
							if (correctNote == note && correctOctave == octave) {
								correctNoteCnt++;
								// collect all notes on fretboard equal to
								// arbitrary note and octave
								cnList.add(new ActiveNote(string, fret, note,
										octave));
							}
						}
					}
				}
				// draw staff note
				drawStaffNote();
				break;
			case 6:
				// show dialog to play note by ear
				drawNoteByEar();
				break;
			case 7:
				// temporary cn list
				cnList = new ArrayList<ActiveNote>();
				for (int string = atr.getStringBegin(); string <= atr
						.getStringEnd(); string++) {
					for (int fret = atr.getFretBegin(); fret <= atr
							.getFretEnd() && fret <= 3; fret++) {
						if (gn[string][df.mirrorAdapter(fret)]
								.getState() == Profile.STATE_SELECTED) {
							// get note in cn list if note state is on
							int note = gn[string][df.mirrorAdapter(fret)]
									.getNote();
							int octave = gn[string][df.mirrorAdapter(fret)]
									.getOctave();
							if (correctNote == note && correctOctave == octave) {
								// collect all notes on fretboard equal to
								// arbitrary note and octave
								cnList.add(new ActiveNote(string, fret, note,
										octave));
							}
						}
					}
				}
				// shows dialog to Play arbitrary note
				drawNoteByEar();
				break;
			case 8:
				// draw staff with selected notes in row
				drawStaffNotesInRow();
				break;
			}
			// Set question Text in tvQuestion according to arbitrary
			// typeOfQuestion
			setQuestionText();
			if (atr.getPlayAtBeginning()
					|| typeOfQuestion == 6|| typeOfQuestion == 7 )
			// always play note in cycle "Notes by ear"
			{
				// set speaker on in dialog
				if (typeOfQuestion == 6|| typeOfQuestion == 7) {
					ImageView ivSpeaker = (ImageView) dlgNoteByEar
							.findViewById(R.id.imgSpeaker);
					if (gs.getLargeFretboardView()) {
						ivSpeaker.setImageResource(R.drawable.speaker_1);
					} else {
						ivSpeaker.setImageResource(R.drawable.speaker);
					}
				}
				// do not play note for these question types
				if (typeOfQuestion != 2 && typeOfQuestion != 8) {
					s.playSoundById(gn[correctString][df.mirrorAdapter(correctFret)].getOctave(), gn
							[correctString][df.mirrorAdapter(correctFret)].getNote());
				}
				// switch speaker off
				if (typeOfQuestion == 6|| typeOfQuestion == 7)
					speakerOff();
			}
			startTime = System.currentTimeMillis();
		}
	}

	// stop quizzing and erase question and answer
	public void stopQuizzing() {
		// clear flags to maintain screen off when timeOut reached
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		isTrainerStarted = false;
		isGiveUp = false;
		btnStartStop.setImageResource(R.drawable.play_icon);

		// After a wrong answer the tapped cell is the one that shows a mark, so that cell is
		// cleared instead of the correct one.
		if (state == QUESTION)
			drawClear(correctString, correctFret);
		else if (state == ANSWER) {
			if (isCorrect)
				drawClear(correctString, correctFret);
			else
				drawClear(touchedString, touchedFret);
		}
		// IDLE is set last because drawClear leaves the state at CLEAR.
		state = IDLE;
	}

	/**
	 * This undoes the drawing made for the current question type and then resets all question
	 * variables to -1. Setting state to CLEAR first makes delayed callbacks that are still pending
	 * ignore this question.
	 */
	private void drawClear(int string, int fret) {
		// block pending answers while clearing
		state = CLEAR;

		switch (typeOfQuestion) {
		case 0:
			for (int fr = 0; fr < gs.getNumberOfFretsTotal() + 1; fr++)
				redrawBackgroundCell(correctString, fr, DrawFretboard.UNHIGHLITED_STRING);
			redrawNoteInCell(string, fret);
			break;
		case 1:
			// clear note in cell
			redrawNoteInCell(string, fret);
			break;
		case 2:
			for (int i = 0; i < cnList.size(); i++)
				redrawNoteInCell(cnList.get(i).getString(), cnList
						.get(i).getFret());
			redrawNoteInCell(string, fret);
			break;
		case 3:
			// clear dialog with staff
			dlgStaffNote.cancel();
			break;
		case 4:
			for (int fr = 0; fr < gs.getNumberOfFretsTotal() + 1; fr++)
				redrawBackgroundCell(correctString, fr, DrawFretboard.UNHIGHLITED_STRING);
			redrawNoteInCell(string, fret);
			// clear dialog with staff
			dlgStaffNote.cancel();
			break;
		case 5:
			for (int i = 0; i < cnList.size(); i++)
				redrawNoteInCell(cnList.get(i).getString(), cnList
						.get(i).getFret());
			redrawNoteInCell(string, fret);
			// clear dialog with staff
			dlgStaffNote.cancel();
			break;
		case 6:
			dlgNoteByEar.cancel();
			break;
		case 7:
			for (int i = 0; i < cnList.size(); i++)
				redrawNoteInCell(cnList.get(i).getString(), cnList
						.get(i).getFret());
			// also clear touched fret
			redrawNoteInCell(string, fret);
			dlgNoteByEar.cancel();
			break;
		case 8:
			// clear dialog with staff with selected notes in row
			dlgStaffNote.cancel();
			break;
		}
		// The resets below must come after the switch, because the switch still reads
		// typeOfQuestion and correctString.
		tvQuestion.setText("");
		// reset question variables to initial default values
		correctString = -1;
		correctFret = -1;
		correctNote = -1;
		correctOctave = -1;
		touchedString = -1;
		touchedFret = -1;
		typeOfQuestion = -1;
		correctNoteCnt = -1;
		isCorrect = true;
	}

	private void redrawBackgroundCell(int string, int fret, int state) {
		TableRow trow = (TableRow) tl.getChildAt(string);
		RelativeLayout cell = (RelativeLayout) trow.getChildAt(df
				.mirrorAdapter(fret));
		// take resource according to matrix and mirror image for left handed
		int imgRes = df.getCellImage(this, string, fret, state);
		Drawable d;
		if (gs.getLeftHanded())
			d = df.mirrorOutlook(this, imgRes);
		else
			d = getResources().getDrawable(imgRes);
		// The background is mirrored for left-handed players so that the fret images face the
		// correct way.
		cell.setBackgroundDrawable(d);
	}

	private void scrollToNote(int string, int fret) {
		// access to cell note
		TableRow trow = (TableRow) tl.getChildAt(string);
		RelativeLayout cell = (RelativeLayout) trow.getChildAt(df
				.mirrorAdapter(fret));
		// check if it is necessary to scroll cell to displayed area
		Rect rect = new Rect();
		boolean isVisible = cell.getLocalVisibleRect(rect);
		// check if cell is only partially visible or not visible at all
		if (!isVisible)
			hsv.scrollTo(rect.left, 0);
		else if (rect.width() < cell.getWidth()) {
			// cell is cut from left or right; scroll by cell width in the
			// proper direction
			int sign = -1;
			if (rect.left == 0)
				sign = 1;
			hsv.scrollBy(sign * cell.getWidth(), 0);
		}
	}

	private void redrawObjectInCell(int string, int fret,
			int obj) {
		TableRow trow = (TableRow) tl.getChildAt(string);
		RelativeLayout cell = (RelativeLayout) trow.getChildAt(df
				.mirrorAdapter(fret));
		ImageView iv = (ImageView) cell.getChildAt(0);
		switch (obj) {
		case EMPTY_IMG:
			// deactivate imgView
			iv.setImageResource(0);
			break;
		}
	}

	// draw note inside RelativeLayout cell according to current state
	private void redrawNoteInCell(int string, int fret) {
		TableRow trow = (TableRow) tl.getChildAt(string);
		RelativeLayout cell = (RelativeLayout) trow.getChildAt(df
				.mirrorAdapter(fret));
		ImageView iv = (ImageView) cell.getChildAt(0);
		drawNote(iv);
	}

	private void drawNote(ImageView iv) {
		// isGiveUp variable forces to always draw "give up" note in the cell
		if (isGiveUp) {
			if (gs.getLargeFretboardView())
				iv.setImageResource(R.drawable.ball_yellow_1);
			else
				iv.setImageResource(R.drawable.ball_yellow);
		} else if (state == ANSWER) {
			if (isCorrect) {
				if (gs.getLargeFretboardView())
					iv.setImageResource(R.drawable.ball_int_ok_1);
				else
					iv.setImageResource(R.drawable.ball_int_ok);
			} else {
				if (gs.getLargeFretboardView())
					iv.setImageResource(R.drawable.ball_1);
				else
					iv.setImageResource(R.drawable.ball);
			}
		}
		else if (state == QUESTION){			   
			if (typeOfQuestion == 1) {
				if (gs.getLargeFretboardView())
					iv.setImageResource(R.drawable.ball_int1_1);
				else
					iv.setImageResource(R.drawable.ball_int1);
			} else {
				iv.setImageResource(0);
			}
		}
		else
				iv.setImageResource(0);
	}

	// set Text in tvQuestions according to current type of question
	private void setQuestionText() {
		// sets and formats question string
		String quizText = null;
		String[] quizArray = getResources().getStringArray(
				R.array.trainerFormattedQuestions);

		switch (typeOfQuestion) {
		case 0:
			quizText = String.format(quizArray[typeOfQuestion],
					getFormattedNote(correctString, correctFret, -1),
					Octave.getName(gn[correctString][df.mirrorAdapter(correctFret)].getOctave(), trs.getOctaveNaming()),
					(correctString + 1));
			break;
		case 1:
			quizText = quizArray[typeOfQuestion];
			break;
		case 2:
			quizText = String.format(quizArray[typeOfQuestion], getFormattedNote(correctString,
					correctFret, -1), correctNoteCnt, (correctNoteCnt == 1) ? getString(R.string.note_left)
					: getString(R.string.notes_left));
			break;
		case 3:
			quizText = quizArray[typeOfQuestion];
			break;
		case 4:
			quizText = String.format(quizArray[typeOfQuestion], correctString + 1);
			break;
		case 5:
			quizText = String.format(quizArray[typeOfQuestion], correctNoteCnt,
					(correctNoteCnt == 1) ? getString(R.string.note_left)
							: getString(R.string.notes_left));
			break;
		case 6:
			quizText = quizArray[typeOfQuestion];
			break;
		case 7:
			quizText = quizArray[typeOfQuestion];
			// when giveup pressed answer concerning note and octave displayed
			if (isGiveUp) {
				String answerText;
				answerText = getString(R.string.correctNote);
				quizText = getFormattedNote(correctString,
						correctFret, -1)
						+ " ("+ Octave.getName(correctOctave,
						trs.getOctaveNaming()) + ")" + answerText;
			}
			break;
		case 8:
			// only for the first time
			if (correctNoteCnt == -1)
				quizText = quizArray[typeOfQuestion];

			break;
		}
		// set colorText according to normal or Give up situation
		if (isGiveUp)
			tvQuestion.setTextColor(getResources().getColor(
					R.color.giveUpNote));
		else
			tvQuestion.setTextColor(getResources().getColor(
					R.color.questionText));

		tvQuestion.setText(quizText);
	}

	private void timeOutInfoMessage() {
		// return to text Question after an arbitrary interval
		// at this moment quizzing could be stopped (IDLE)
		new Thread() {
			public void run() {
				handler.postDelayed(new Runnable() {
					public void run() {
						// The info message is replaced by the question again only if the same
						// question is still open.
						if (state == QUESTION)
							setQuestionText();
					}
				}, TIME_OUT_INFO_MESSAGE);
			}
		}.start();
	}

	private String getFormattedNote(int string, int fret, int note) {
		if (note == -1)
			note = gn[string][df.mirrorAdapter(fret)].getNote();

		boolean isSufix = false;
		// use suffix notation of accidentals while asking question type 2
		if ((typeOfQuestion == 2) && (state == QUESTION))
			isSufix = true;

		return trs.getFormattedNote(note, isSufix, this);
	}

	private void setNoteBtn() {
		if (df.drawNoteBtn(this, trs, btnNote)) {
			// save new button table to database
			trs.saveNoteBtnArrange(db);
		}
		// play clicked note and check whether it is the note in question
		for (int note = 0; note < Note.NR_OF_NOTES; note++) {
			// variable referenced in setOnClickListener
			int notef = note;
			btnNote[note].setSoundEffectsEnabled(false);
			btnNote[note].setTransformationMethod(null);
			btnNote[note].setOnClickListener(new View.OnClickListener() {
				// handle clicked note only when quizzing and not given up
				public void onClick(View v) {
					if (isTrainerStarted && (state == QUESTION)
							&& !isGiveUpPressed) {
						// only question types answered with note buttons
						if (typeOfQuestion == 1 || typeOfQuestion == 3
								|| typeOfQuestion == 6
								|| typeOfQuestion == 8) {

							state = ANSWER;
							// A button answer plays the tapped pitch class in the octave of the
							// question note.
							s.playSoundById(correctOctave, notef);

							String answerText;
							if (notef == correctNote) {
								isCorrect = true;
								answerText = getString(R.string.correctNote);
								tvQuestion
										.setTextColor(getResources().getColor(
												R.color.correctNote));
								// stop time and save statistics in database
								stopTimeAndSave();
								// in notes in row update current note color
								if (typeOfQuestion == 8) {
									staff.updateStaffNotesInRowSpan(
											ContextCompat
													.getColor(TrainerActivity.this, R.color.correctNoteInRow),
											selectedRandomNoteList,
											selectedRandomNoteListPointer);
									// Setting correctNoteCnt away from -1 stops setQuestionText
									// from writing the type 8 intro text again for the following
									// notes of the row.
									correctNoteCnt = 1;
								}
							} else {
								incorrectAnswer = true;
								isCorrect = false;
								answerText = getString(R.string.incorrectNote);
								tvQuestion
										.setTextColor(getResources().getColor(
												R.color.incorrectNote));
								// in notes in row mark current note as wrong
								if (typeOfQuestion == 8) {
									staff.updateStaffNotesInRowSpan(Color.RED,
											selectedRandomNoteList,
											selectedRandomNoteListPointer);
								}
							}
							if (typeOfQuestion == 1) {
								touchedString = correctString;
								touchedFret = correctFret;
								redrawNoteInCell(correctString, correctFret);
							}

							String octave = "";
							switch (typeOfQuestion) {
							case 3:
							case 6:
							case 8:
								if (isCorrect)
									octave = Octave.getName(
											correctOctave,
											trs.getOctaveNaming());
								break;
							}

							if (!octave.equals(""))
								// adds octave to text Question
								octave = " (" + octave + ")";

							// For a correct type 8 answer, the answer text is shown with the
							// accidental symbol used on the staff, then the user's setting is
							// restored. A value of 2 from the staff keeps the default symbol.
							int originalAccidentalSymbol = -1;
							// use accidental symbol of the note shown on the
							// staff
							if (isCorrect && typeOfQuestion == 8
									&& staff.getAccidentSymbolTypeList(
											selectedRandomNoteListPointer) != 2) {
								originalAccidentalSymbol = trs
										.getAccidentalSymbol();
								trs.setAccidentalSymbol(staff.getAccidentSymbolTypeList(selectedRandomNoteListPointer));
							}
							String str = getFormattedNote(-1, -1,
									notef) + octave + answerText;
							// restore default accidental symbol
							if (isCorrect && typeOfQuestion == 8
									&& originalAccidentalSymbol != -1)
								trs.setAccidentalSymbol(originalAccidentalSymbol);
							// display annotation in tvQuestion whether answer is
							// correct or incorrect
							tvQuestion.setText(str);
							// post answer ...
							boolean isGiveUpMessage = false;
							postAnswerBtnNote(isGiveUpMessage);
						}
					}
				}
			});
		}
	}

	/**
	 * The reaction to an answer is delayed by TIME_OUT_DISPLAY_ANSWER on the main handler. The
	 * extra thread only schedules the post, and the runnable itself runs on the UI thread.
	 */
	private void postAnswerBtnNote(boolean isGiveUpMessage) {
		// give up message is always posted
		if ((!isGiveUpPressed || isGiveUpMessage))
			new Thread() {
				public void run() {
					handler.postDelayed(new Runnable() {
						public void run() {
							// Once give up has been pressed, only the give up post is handled. It
							// clears the flag so ordinary answers work again afterwards.
							if ((!isGiveUpPressed || isGiveUpMessage)) {
								if (isGiveUpPressed && isGiveUpMessage) {
									isGiveUpPressed = false;
								}
								// check if quizzing was stopped before
								// postDelayed executed
								if (state != IDLE && state != CLEAR) {
									if (isCorrect) {
										if (typeOfQuestion == 8) {
											// move to next note in row or
											// start new question
											selectedRandomNoteListPointer++;
											// In type 8 a correct answer moves to the next note of
											// the row. After the last note the row is cleared and
											// a new question is drawn.
											if (selectedRandomNoteListPointer < selectedRandomNoteList
													.size()) {
												correctString = selectedRandomNoteList
														.get(selectedRandomNoteListPointer)
														.getString();
												correctFret = selectedRandomNoteList
														.get(selectedRandomNoteListPointer)
														.getFret();
												correctNote = selectedRandomNoteList
														.get(selectedRandomNoteListPointer)
														.getNote();

												correctOctave = selectedRandomNoteList.get(selectedRandomNoteListPointer).getOctave();

												state = QUESTION;
												setQuestionText();
												startTime = System
														.currentTimeMillis();
											} else {
												// drawClear is passed -1 for string and fret, which
												// is fine because case 8 only cancels the staff
												// dialog.
												drawClear(-1, -1);
												startQuizzing();
											}
										} else {

											// Correct note appear on guitar
											// and next note appear
											drawClear(correctString,
													correctFret);
											startQuizzing();
										}
									} else {
										// return to the question
										state = QUESTION;
										if (typeOfQuestion == 1)
											redrawNoteInCell(correctString, correctFret);
										else if (typeOfQuestion == 8)
											// clear error color
											staff.updateStaffNotesInRowSpan(
													Color.BLACK,
													selectedRandomNoteList,
													selectedRandomNoteListPointer);
										setQuestionText();
									}
								}
							}
						}
					}, TIME_OUT_DISPLAY_ANSWER);
				}
			}.start();
	}

	private void postAnswerFretboard(final int string, final int fret,
			boolean isGiveUpMessage) {
		// give up message is always posted
		if ((!isGiveUpPressed || isGiveUpMessage))
			new Thread() {
				public void run() {
					handler.postDelayed(new Runnable() {
						public void run() {
							if ((!isGiveUpPressed || isGiveUpMessage)) {
								if (isGiveUpPressed && isGiveUpMessage) {
									isGiveUpPressed = false;
								}
								// check if quizzing was stopped before
								// postDelayed executed
								if (state != IDLE && state != CLEAR) {
									if (isCorrect) {
										if (typeOfQuestion == 0
												|| typeOfQuestion == 4) {
											drawClear(string, fret);
											startQuizzing();
										} else if (typeOfQuestion == 2
												|| typeOfQuestion == 5) {
											// In types 2 and 5 the question stays open while
											// matching notes remain. Type 5 rebuilds the staff
											// dialog, since its position depends on which notes
											// are still unfound.
											if (correctNoteCnt > 0) {
												// some notes still to locate
												state = QUESTION;
												if (typeOfQuestion == 5) {
													// and draw staff note
													dlgStaffNote.dismiss();
													drawStaffNote();
												}
												setQuestionText();

												startTime = System
														.currentTimeMillis();
											}
											// all notes located
											else {
												drawClear(string, fret);
												startQuizzing();
											}
										} else if (typeOfQuestion == 7) {
											// isGiveUp must be false before drawClear, because
											// drawNote would otherwise keep drawing the give up
											// mark.
											isGiveUp = false;
											dlgNoteByEar.dismiss();
											drawClear(string, fret);
											startQuizzing();
										}
									} else {
										// return to the question
										state = QUESTION;
										redrawNoteInCell(string, fret);
										setQuestionText();
									}
								}
							}
						}
					}, TIME_OUT_DISPLAY_ANSWER);
				}
			}.start();
	}

	private void drawStaffNote() {
		// initialize dialog
		dlgStaffNote = new Dialog(this, R.style.dlgStaffNote);
		dlgStaffNote.setContentView(R.layout.dlg_staff_note);
		ac.adjustActivityToScreenResolution(dlgStaffNote.getWindow());
		// type of dialog view
		int typeOfDlgView = Staff.IS_NARROW;

		int width = -1;
		int gravity = -1;
		// set size and location of the dialog according to question type
		if (typeOfQuestion == 3) {
			typeOfDlgView = Staff.NO_TITLE_NO_NARROW;
			if (gs.getLargeFretboardView())
				width = (int) (hsv.getWidth() / 1.8);
			else if (ac.getIsTablet())
				width = hsv.getWidth() / 3;
			else
				width = hsv.getWidth() / 2;
			gravity = Gravity.TOP;

		} else if (typeOfQuestion == 4) {
			// find transition fret
			int transitionFret = getTransitionFret();
			if (gs.getLeftHanded()) {
				if (correctFret < transitionFret)
					// set cell gravity to upper left corner
					gravity = Gravity.START | Gravity.TOP;
				else
					// set cell gravity to upper right corner
					gravity = Gravity.END | Gravity.TOP;
			} else {
				// default right Handed
				if (correctFret < transitionFret)
					// set cell gravity to upper right corner
					gravity = Gravity.END | Gravity.TOP;
				else
					// set cell gravity to upper left corner
					gravity = Gravity.START | Gravity.TOP;
			}
			if (gs.getLargeFretboardView())
				width = Math.round(staffNoteWidth
						* ac.getDisplayDensity());
			else
				width = Math.round(staffNoteWidth * ac.getDisplayDensity() / 2);
			
		} else if (typeOfQuestion == 5) {
			// find transition fret
			int transitionFret = getTransitionFret();
			// keep staff note location if any not found note lies below the
			// transition fret
			boolean changeStaffNoteLocation = true;
			for (int i = 0; i < cnList.size(); i++) {
				// at least one not found note is lower than transition fret
				if (cnList.get(i).getFret() < transitionFret
						&& cnList.get(i).getState() == IDLE_NOTE) {
					changeStaffNoteLocation = false;
					break;
				}
			}
			if (gs.getLeftHanded()) {
				if (!changeStaffNoteLocation)
					// set cell gravity to upper left corner
					gravity = Gravity.START | Gravity.TOP;
				else
					// set cell gravity to upper right corner
					gravity = Gravity.END | Gravity.TOP;
			} else {
				// default right Handed
				if (!changeStaffNoteLocation)
					// set cell gravity to upper right corner
					gravity = Gravity.END | Gravity.TOP;
				else
					// set cell gravity to upper left corner
					gravity = Gravity.START | Gravity.TOP;
			}
			if (gs.getLargeFretboardView())
				width = Math.round(staffNoteWidth
						* ac.getDisplayDensity());
			else
				width = Math.round(staffNoteWidth * ac.getDisplayDensity() / 2);		
		}
		staff.buildDialog(dlgStaffNote, this, tl,
				width, hsv.getHeight(), gravity, ac.getOutsidedActivity(),
				gs.getLargeFretboardView());
		staff.addStaffNoteToDlg(dlgStaffNote,
				correctOctave, correctNote, trs, ac.getIsTablet(), gs
						.getLargeFretboardView(), this, typeOfDlgView);
		// and show it
		dlgStaffNote.show();
	}

	private void drawStaffNotesInRow() {
		// initialize dialog
		dlgStaffNote = new Dialog(this, R.style.dlgStaffNote);
		dlgStaffNote.setContentView(R.layout.dlg_staff_notes_in_row);
		ac.adjustActivityToScreenResolution(dlgStaffNote.getWindow());
		staff.buildDialog(dlgStaffNote, this, tl,
				hsv.getWidth(), hsv.getHeight(), Gravity.TOP,
				ac.getOutsidedActivity(), gs.getLargeFretboardView());
		staff.addStaffNotesInRowToDlg(dlgStaffNote, trs,
				ac.getIsTablet(), gs.getLargeFretboardView(), this,
				selectedRandomNoteList);
		// and show it
		dlgStaffNote.show();
	}

	private void drawNoteByEar() {
		dlgNoteByEar = new Dialog(this, R.style.dlgStaffNote);
		ac.adjustActivityToScreenResolution(dlgNoteByEar.getWindow());
		// delete title bar
		dlgNoteByEar.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (typeOfQuestion == 6) {
			dlgNoteByEar.setContentView(R.layout.dlg_note_by_ear);
			// set speaker image for large fretboard view
			if (gs.getLargeFretboardView()) {
				ImageView ivSpeaker = (ImageView) dlgNoteByEar
						.findViewById(R.id.imgSpeaker);
				ivSpeaker.setImageResource(R.drawable.speaker_off_1);
			}
		} else if (typeOfQuestion == 7) {
			if (gs.getLargeFretboardView())
				dlgNoteByEar
						.setContentView(R.layout.dlg_note_by_ear_locate_large);
			else
				dlgNoteByEar.setContentView(R.layout.dlg_note_by_ear_locate);
		}

		Button btnRepeat = (Button) dlgNoteByEar.findViewById(R.id.btnRepeat);
		btnRepeat.setSoundEffectsEnabled(false);
		btnRepeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// change speaker resource for off state to on
				ImageView ivSpeaker = (ImageView) dlgNoteByEar
						.findViewById(R.id.imgSpeaker);
				if (gs.getLargeFretboardView())
					ivSpeaker.setImageResource(R.drawable.speaker_1);
				else
					ivSpeaker.setImageResource(R.drawable.speaker);
				s.playSoundById(gn[correctString][df.mirrorAdapter(correctFret)].getOctave(), gn
						[correctString][df.mirrorAdapter(correctFret)].getNote());
				// switch speaker off
				speakerOff();
			}
		});
		Button btnGiveUp = (Button) dlgNoteByEar.findViewById(R.id.btnGiveUp);
		btnGiveUp.setSoundEffectsEnabled(false);
		btnGiveUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// make event only if previous operation finished
				if ((!isGiveUpPressed)
						&& !(state == ANSWER && isCorrect)) {
					isGiveUpPressed = true;
					// display correct answer in tvQuestion
					String answerText = getString(R.string.correctNote);

					tvQuestion.setTextColor(getResources().getColor(
							R.color.giveUpNote));
					String str = getFormattedNote(
							correctString, correctFret, -1)
							+ " ("
							+ Octave.getName(correctOctave, trs.getOctaveNaming())
							+ ")" + answerText;
					tvQuestion.setText(str);
					// counts this operation as wrong answer
					incorrectAnswer = true;
					stopTimeAndSave();
					// remember whether a wrong note was tapped before and
					// treat the answer as correct from now on
					boolean isCorrectWas = isCorrect;
					isCorrect = true;
					boolean isGiveUpMessage = true;
					if (typeOfQuestion == 6)
						postAnswerBtnNote(isGiveUpMessage);
					else if (typeOfQuestion == 7) {
						// If a wrong cell was tapped and is still showing, its mark is removed
						// before all the correct positions are drawn as given up.
						if (state == ANSWER && !isCorrectWas)
							// clear wrong touched note
							redrawObjectInCell(touchedString, touchedFret,
									EMPTY_IMG);
						dlgNoteByEar.dismiss();
						// set up flag that forces to draw all notes in
						// fretboard as given up
						isGiveUp = true;
						
						for (int i = 0; i < cnList.size(); i++)
							// update all notes in fretboard
							redrawNoteInCell(cnList.get(i).getString(),
								cnList.get(i).getFret());

						scrollToNote(correctString, correctFret);

						postAnswerFretboard(correctString, correctFret,
								isGiveUpMessage);
					}
				}
			}
		});

		// handle keys pressed while dialog is shown
		dlgNoteByEar.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// handle back key in activity
				if ((keyCode == KeyEvent.KEYCODE_BACK)
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					onBackPressed();
				}
				// pass volume keys to the activity
				if (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP
						|| keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN) {
					return onKeyUp(keyCode, event);
				}
				return true;
			}
		});
		
		// let touches outside the dialog reach the activity
		dlgNoteByEar.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		// do not dim the activity behind the dialog
		dlgNoteByEar.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// get curent top position of guitar frame in the main window
		int[] location = new int[2];
		// The dialog's y offset is measured relative to the top of the activity view, so the
		// dialog lines up with the fretboard table.
		findViewById(R.id.activityView).getLocationInWindow(location);
		int topOffset = location[1];
		tl.getLocationInWindow(location);
		
		WindowManager.LayoutParams wlmp = dlgNoteByEar.getWindow()
				.getAttributes();
		if (typeOfQuestion == 6) {
			wlmp.gravity = Gravity.TOP;
			int height;
			int delta ;
			if (gs.getLargeFretboardView()) {
				height = hsv.getHeight() / 3;
				delta = 2 * height;
			}
			else {
				// adjust height and lowerGap of dialog for small fretboard view
				delta = 95;
				height = hsv.getHeight() - Math.round(delta * ac.getDisplayDensity());
				delta = Math.round(delta * ac.getDisplayDensity());
			}
			wlmp.height = height;
			wlmp.y = location[1] - topOffset  + delta;
			wlmp.width = hsv.getWidth();
		} else if (typeOfQuestion == 7) {
			int paddingTopBottom = 7;
			if (ac.getOutsidedActivity())
				paddingTopBottom = 0;
			wlmp.height = hsv.getHeight();
			// padding only for large fretboard view
			if (!gs.getLargeFretboardView())
				paddingTopBottom = 0;
			wlmp.y = location[1] - topOffset + paddingTopBottom;
			if (gs.getLargeFretboardView())
				wlmp.width = Math.round(staffNoteWidth
						* ac.getDisplayDensity());
			else
				wlmp.width = Math.round(staffNoteWidth
						* ac.getDisplayDensity() / 2);

			int gravity;
			// find transition fret
			int transitionFret = getTransitionFret();
			// keep dialog location if any not found note lies below the
			// transition fret
			boolean changeStaffNoteLocation = true;
			// The dialog stays on its default side while any unfound note lies below the
			// transition fret. Otherwise it moves to the other side so it does not cover the
			// notes.
			for (int i = 0; i < cnList.size(); i++) {
				// at least one not found note is lower than transition fret
				if (cnList.get(i).getFret() < transitionFret
						&& cnList.get(i).getState() == IDLE_NOTE) {
					changeStaffNoteLocation = false;
					break;
				}
			}
			if (gs.getLeftHanded()) {
				if (!changeStaffNoteLocation)
					// set cell gravity to upper left corner
					gravity = Gravity.START | Gravity.TOP;
				else
					// set cell gravity to upper right corner
					gravity = Gravity.END | Gravity.TOP;
			} else {
				// default right Handed
				if (!changeStaffNoteLocation)
					// set cell gravity to upper right corner
					gravity = Gravity.END | Gravity.TOP;
				else
					// set cell gravity to upper left corner
					gravity = Gravity.START | Gravity.TOP;
			}
			wlmp.gravity = gravity;
		}
		dlgNoteByEar.show();
	}

	/**
	 * Returns -1 for fret counts other than 12, 18, 22 and 24. Then no fret is below it, and the
	 * staff dialog always takes the "change location" side.
	 */
	private int getTransitionFret() {
		// get transition fret according to number of frets
		int transitionFret = -1;
		switch (gs.getNumberOfFretsTotal()) {
		case 12:
			transitionFret = 10;
			break;
		case 18:
			transitionFret = 16;
			break;
		case 22:
			transitionFret = 19;
			break;
		case 24:
			transitionFret = 21;
			break;
		}
		return transitionFret;
	}

	private void speakerOff() {
		// switch speaker image off after the note was played
		// at this moment quizzing could be stopped (IDLE)
		new Thread() {
			public void run() {
				handler.postDelayed(new Runnable() {
					public void run() {
						// The speaker icon is reset only if a listening question is still shown,
						// because otherwise the dialog may already be cancelled.
						if ((state != IDLE && state != CLEAR)
								&& (typeOfQuestion == 6 || typeOfQuestion == 7)) {
							// change speaker resource for on state to off
							ImageView ivSpeaker = (ImageView) dlgNoteByEar
									.findViewById(R.id.imgSpeaker);
							if (gs.getLargeFretboardView())
								ivSpeaker
										.setImageResource(R.drawable.speaker_off_1);
							else
								ivSpeaker
										.setImageResource(R.drawable.speaker_off);
						}
					}
				}, TIME_OUT_PLAYING_NOTE);
			}
		}.start();
	}

	private void stopTimeAndSave() {
		// stop time

		long stopTime = System.currentTimeMillis();
		// Duration is in seconds. For example, 2500 ms gives 2.5.
		float duration = (float) (stopTime - startTime) / (float) 1000;
		int correctAnswers = 1;
		if (incorrectAnswer)
			correctAnswers = 0;
		incorrectAnswer = false;
		int string = -1;
		int fret = -1;
		boolean isCycle = false;
		if (typeOfQuestion == 0 || typeOfQuestion == 4 || typeOfQuestion == 1
				|| typeOfQuestion == 3 || typeOfQuestion == 6
				|| typeOfQuestion == 8) {
			string = correctString;
			fret = correctFret;
		} else if (typeOfQuestion == 2 || typeOfQuestion == 5) {
			// for this type of question the tapped note is saved
			string = touchedString;
			fret = touchedFret;
		} else if (typeOfQuestion == 7) {
			// for question type cycle
			isCycle = true;
		}
		int questions;
		if (!isCycle) {
			questions = 1;
			db.updateStatistics(1, atr.get_id(),
					string, fret, correctAnswers, duration);
		} else {
			// save statistics for every located note
			for (int i = 0; i < cnList.size(); i++) {
				db.updateStatistics(1, atr.get_id(), cnList.get(i).getString(),
						cnList.get(i).getFret(), correctAnswers, duration);
			}
			questions = cnList.size();
			if (correctAnswers > 0)
				correctAnswers = questions;
		}

		totalQuestions += questions;
		this.correctAnswers += correctAnswers;
		percent = 0;
		// Integer percentage, truncated. For example, 2 correct out of 3 gives 66.
		if (totalQuestions > 0)
			percent = this.correctAnswers * 100 / totalQuestions;
		totalTime += duration;
		// totalQuestions is above 0 here, because at least one question was just added, unless
		// cnList is empty in a cycle.
		averageTime = totalTime / totalQuestions;

		// synchronize total and correct with Activity resources
		updateBriefStatistics();
	}

	private void updateBriefStatistics() {
		briefStatistics.setText(getString(R.string.statisticsFormattedShort,
				totalQuestions, correctAnswers, percent, averageTime));
	}

	private void initBriefStatistics() {
		totalQuestions = 0;
		correctAnswers = 0;
		percent = 0;
		averageTime = 0;
		totalTime = 0;

	}
}
