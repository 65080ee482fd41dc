/*
 * Runs a guitar note quiz on a fretboard built as a TableLayout, with one TableRow per string and
 * one cell per fret column. startQuizzing picks a random enabled question type and a random
 * selected position, and draws the question on the fretboard or in a staff dialog. The answer then
 * comes from one of two sources: a timed auto-answer chain in timeOutBeforeAutoAnswer and
 * timeOutAutoAnswer, or, when note detection is on, TunerEngine posting engineCallback with a
 * detected note. The shared state field moves through QUESTION, ANSWER and CLEAR back to QUESTION
 * or IDLE, and each delayed callback checks it before acting, so stopQuizzing or drawClear turns a
 * pending step into a no-op. stopTimeAndSave times each answer, writes it to the database and adds
 * it to the on-screen brief statistics, while onActivityResult reloads data changed by the
 * practicum list, settings and statistics screens.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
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

public class PracticumActivity extends Activity {
    /**
     * Holds the screen-dependent setup: window adjustments, the display density used to scale
     * fretboard cells and the staff dialog, and the tablet flag that sets the length of the type 6
     * staff row.
     */
    private ActivityConfig activityConfig;
    private Database database;
    private AppMode appMode;
    private HorizontalScrollView scrollFretboard;
    private GuitarSettings guitarSettings;
    /**
     * Holds the note, octave and selection state for each position, sized strings × (frets + 1).
     * Every read in this class passes the fret through drawFretboard.mirrorAdapter, the same
     * mapping used to find a fret's cell inside a TableRow, so array columns and table columns
     * stay aligned.
     */
    private GuitarNote[][] guitarNotes;
    private Tuning tuning;
    private PracticumSettings practicumSettings;
    private Practicum practicum;
    private TextView tvQuestion;
    private Sound sound;
    private DrawFretboard drawFretboard;
    private TableLayout mainFretboard;
    private Random rand;
    /**
     * Lists the question type numbers the practicum enables. randTypeOfQuestion is an index into
     * this list, and the type itself is qList.get(randTypeOfQuestion).
     */
    private ArrayList<Integer> qList;
    /**
     * Holds the candidate positions for the asked note, built by initQuizzing from selected cells
     * with frets capped at 3.
     */
    private ArrayList<ActiveNote> noteList;
    /**
     * For types 2, 4 and 5, holds every selected position in range that matches the asked note.
     * Each item's state records whether that position has already been answered.
     */
    private ArrayList<ActiveNote> cnList; //correctNoteList
    private boolean isPracticumStarted;
    /**
     * Keeps the last indexes drawn into qList and noteList between questions, so startQuizzing can
     * avoid repeating itself; -1 means nothing has been drawn yet.
     */
    private int randTypeOfQuestion;
    private int typeOfQuestion;
    private int randNote;
    /**
     * Holds one of IDLE, QUESTION, ANSWER or CLEAR. drawNote picks its images from it, and the
     * delayed callbacks check it before acting.
     */
    private int state;
    private int correctString;
    private int correctFret;
    private int correctNote;
    private int correctOctave;
    /**
     * Counts the positions still to be found in types 2 and 4; drawClear sets it to -1.
     */
    private int correctNoteCnt;
    /**
     * Records the position shown as the answer when it can differ from the asked one: a wrong fret
     * on the asked string, or the auto-answered position in types 2 and 4. It is kept so that the
     * marker can be erased or the position recorded later.
     */
    private int touchedString;
    private int touchedFret;
    /**
     * Holds the remaining auto-answer replays, counted down by timeOutAutoAnswer; drawClear resets
     * it to -1.
     */
    private int nrOfRepeatingAnswer;
    /**
     * The auto-answer timers are kept in fields so stopQuizzing can remove the runnable that is
     * pending.
     */
    private Handler hTimeOutAutoAnswer;
    private Handler hTimeOutBeforeAutoAnswer;
    private Runnable rTimeOutAutoAnswer;
    private Runnable rTimeOutBeforeAutoAnswer;
    /**
     * State values. callbackSignalLevel also compares TunerEngine.getSignalState() against IDLE,
     * QUESTION and ANSWER, so it reads the engine's signal states in the same numbering.
     */
    private final int IDLE = 0;
    private final int QUESTION = 1;
    private final int ANSWER = 2;
    private final int CLEAR = 3;
    /**
     * Delays, in milliseconds.
     */
    private final int TIME_OUT_PLAYING_NOTE = 1000;
    private final int TIME_OUT_END_ANSWER = 1000;

    /**
     * Sets the gap between auto-answer replays; TIME_OUT_BETWEEN_SAME_NOTES is the short gap
     * before the next position of a multi-position question.
     */
    private final int TIME_OUT_BEFORE_REPEAT_NOTE = 500;
    private final int TIME_OUT_BETWEEN_SAME_NOTES = 10;

    private TextView briefStatistics;
    /**
     * Session-only counters shown in briefStatistics: stopTimeAndSave adds to them and
     * initBriefStatistics zeroes them.
     */
    private int totalQuestions;
    private int correctAnswers;
    private int percent;
    private float averageTime;
    private float totalTime;
    private long startTime;


    private ImageButton btnStartStop;
    private Button btnPracticum;

    /**
     * Holds the result of the latest answer. drawNote reads it to pick the ball image, and
     * timeOutBeforeNewQuestionCallback reads it to choose between asking again and moving on.
     */
    private boolean isCorrect;
    /**
     * Set by any wrong detection during the current question and cleared only in startQuizzing and
     * stopTimeAndSave, so a later correct answer is still saved with answer 0.
     */
    private boolean incorrectAnswer;
    /**
     * Lets the first detection of each question be screened for the right note in the wrong
     * octave.
     */
    private boolean isFirstDetection;
    private final boolean PAUSE = true;
    private final boolean PLAY= false;

    private final int WIDTH_IMG_1_GUITAR = 6;
    private final int WIDTH_IMG_2_GUITAR = 7;
    private final int WIDTH_IMG_1_BASS_GUITAR = 9;
    private final int WIDTH_IMG_2_BASS_GUITAR = 10;

    /**
     * Width, in raw image pixels, of two fretboard cell images plus one. drawFretboard sets it and
     * drawStaffNote scales it by display density.
     */
    private int staffNoteWidth;

    /**
     * Sets how long listening pauses after a note is played at the start of a question;
     * stopTimeAndSave takes the same span off the answer time.
     */
    private final int TIME_OUT_BEFORE_NEW_DETECTION = 1500;
    private final int TIME_OUT_DISPLAY_ANSWER = 1000;
    /**
     * Number of signal level indicators in each of the two indicator rows.
     */
    private final int SIGNAL_LEVEL_DEGREES_TOTAL = 4;

    private TextView[] txtSignalLevel;
    private TextView[] txtSignalLevel2;

    @SuppressWarnings("FieldCanBeLocal")
    private TunerEngine tunerEngine;
    private final int EMPTY_IMG = 0;

    private ImageView imgvDetection;
    /**
     * Gates both tuner callbacks. It is set only through updateRecognitionStuff, which also shows
     * or hides the microphone icon.
     */
    private boolean isReadyForRecognition;

    /**
     * These values serve both as cnList item states and as the typeOfNote argument of
     * redrawObjectInCell.
     */
    private final int CORRECT_NOTE = 1;
    private final int INCORRECT_NOTE = 2;

    /**
     * Maximum number of notes in the type 6 staff row on phones, on smaller tablets and in the
     * large fretboard view.
     */
    private final int NR_OF_NOTES_IN_ROW_TOTAL = 7;
    private final int NR_OF_NOTES_IN_ROW_SMALL_TABLET_TOTAL = 8;
    private final int NR_OF_NOTES_IN_ROW_LARGE_TABLET_TOTAL = 6;

    /**
     * The type 6 sequence: the notes drawn on the staff row and the index of the note currently
     * asked.
     */
    private ArrayList<ActiveNote> selectedRandomNoteList;
    private int selectedRandomNoteListPointer;

    /**
     * True from a successful startTuner until stopTuner, so startQuizzing starts the engine only
     * once per run.
     */
    private boolean isTunerThreadAlive;
    private boolean isAlreadyFound;
    /**
     * Holds the positions drawn for the latest detection. clearDetectedDisplayedNoteList erases
     * them, and stopTimeAndSave records them when detection answers types 2, 4 or 5.
     */
    private ArrayList<ActiveNote> detectedDisplayedNoteList;

    /**
     * Kept so that onPause can dismiss an open exit dialog.
     */
    private ExitProgramDialog exp;

    /**
     * Staff renders the single staff note and the type 6 row inside dlgStaffNote; that dialog is
     * rebuilt for every staff question.
     */
    private Staff staff;
    private Dialog dlgStaffNote;

    /**
     * The Handler is created during field initialisation on the thread that builds the activity,
     * so runnables posted to it by TunerEngine run on the UI thread.
     */
    private final Handler engineHandler = new Handler();
    private final Runnable engineCallback = new Runnable() {
        public void run() {
            // Detections that arrive while recognition is off, during an answer display or after a
            // stop are dropped here.
            if(isReadyForRecognition && state == QUESTION) {
                if(tunerEngine.getAnswerIsReady()) {
                    // The ready flag is cleared before handling, so the same result is not taken
                    // up again on a later callback.
                    tunerEngine.setAnswerIsReady(false);
                    final int detectedNote = tunerEngine.rn.getNote();
                    final int detectedOctave = tunerEngine.rn.getOctave();
                    // Type 2 accepts the note in any octave, so the octave screen is skipped
                    // there.
                    if(typeOfQuestion != 2 && isFirstDetection) {
                        isFirstDetection = false;
                        // the first detection of the asked note in another octave is ignored
                        if(detectedNote == correctNote && detectedOctave != correctOctave) {
                            // Because isFirstDetection is already false, a repeat of the same
                            // wrong-octave note is judged as a normal answer.
                            return;
                        }
                    }

                    // ANSWER is set before any redraw so that drawNote picks the answer images.
                    state = ANSWER;

                    // Listening stays off while the answer is shown; pauseTunerEngine switches it
                    // back on after the display time.
                    updateRecognitionStuff(false);
                    String answerText = "";
                    isAlreadyFound = false;
                    boolean isUnselectedNote = false;
                    // In type 2, a detected note whose position is already marked found is
                    // reported as identified and not scored. isCorrect false then makes the
                    // new-question callback ask the same question again.
                    if (typeOfQuestion == 2) {
                        for (int item=0; item < cnList.size(); item++) {
                            if (cnList.get(item).getNote() == detectedNote &&
                                    cnList.get(item).getOctave() == detectedOctave) {
                                if (cnList.get(item).getState() == CORRECT_NOTE) {
                                    isAlreadyFound = true;
                                }
                            }
                        }
                        if(isAlreadyFound) {
                            isCorrect = false;
                            answerText = getString(R.string.identifiedNote);
                            tvQuestion.setTextColor(getResources().getColor(R.color.alreadyFound));
                        }
                    }

                    if(!isAlreadyFound) {
                        // Groups as (type 2 and same note name) or (same note and octave, type 4
                        // or 5): type 2 accepts any octave here, while types 4 and 5 need the
                        // exact pitch. Example: asked A in octave 2 under type 2, a detected A in
                        // octave 3 enters this branch, and only cnList entries in octave 3 can
                        // then match.
                        if ((typeOfQuestion == 2 || typeOfQuestion == 4 || typeOfQuestion == 5) &&
                                (detectedNote == correctNote && typeOfQuestion == 2) ||
                                (detectedNote == correctNote && detectedOctave == correctOctave &&
                                        (typeOfQuestion == 4 || typeOfQuestion == 5))) {

                            isCorrect = true;
                            // A fresh list per detection, so stopTimeAndSave records only the
                            // positions this detection matched.
                            detectedDisplayedNoteList = new ArrayList<>();
                            boolean isNoteFound = false;
                            // Every cnList entry with the detected note and octave is marked. One
                            // detected pitch sitting on two selected positions therefore counts
                            // twice and lowers correctNoteCnt by two.
                            for (int item = 0; item < cnList.size(); item++) {
                                if (cnList.get(item).getNote() == detectedNote &&
                                        cnList.get(item).getOctave() == detectedOctave) {
                                    correctNoteCnt--;
                                    cnList.get(item).setState(CORRECT_NOTE);
                                    redrawNoteInCell(cnList.get(item).getString(),
                                            cnList.get(item).getFret());
                                    detectedDisplayedNoteList.add(new ActiveNote(cnList.get(item).getString(),
                                            cnList.get(item).getFret(),
                                            cnList.get(item).getNote(),
                                            cnList.get(item).getOctave()));
                                    isNoteFound = true;
                                }
                            }
                            // When no selected position has the detected octave, the attempt
                            // counts as wrong and is reported as an unselected note.
                            if (isNoteFound) {
                                if (typeOfQuestion == 4) {
                                    dlgStaffNote.cancel();
                                }
                                stopTimeAndSave();
                                // Scrolls to the first matched position only.
                                scrollToNote(detectedDisplayedNoteList.get(0).getString(),
                                        detectedDisplayedNoteList.get(0).getFret());
                            } else {
                                isCorrect = false;
                                incorrectAnswer = true;
                                isUnselectedNote = true;
                            }

                        } else if (typeOfQuestion == 0 || typeOfQuestion == 1 ||
                                typeOfQuestion == 3 || typeOfQuestion == 6) {
                            // Types 0, 1, 3 and 6 require the exact note and octave.
                            if (detectedNote == correctNote && detectedOctave == correctOctave) {
                                isCorrect = true;
                                if (typeOfQuestion == 6) {
                                    // Type 6 colours the current staff note instead of a fretboard
                                    // cell.
                                    staff.updateStaffNotesInRowSpan( ContextCompat.getColor(
                                            PracticumActivity.this, R.color.correctNoteInRow),
                                            selectedRandomNoteList, selectedRandomNoteListPointer);
                                } else {
                                    if (typeOfQuestion == 3) {
                                        dlgStaffNote.cancel();
                                    }
                                    // With state ANSWER and isCorrect true, this draws the
                                    // correct-answer ball at the asked position.
                                    redrawNoteInCell(correctString, correctFret);
                                    scrollToNote(correctString, correctFret);
                                }

                                stopTimeAndSave();
                            } else {
                                isCorrect = false;
                                incorrectAnswer = true;
                                if (typeOfQuestion == 0 || typeOfQuestion == 3) {
                                        // Types 0 and 3: if the wrong pitch exists at a selected
                                        // fret of the asked string, the lowest such fret in the
                                        // practicum range is marked incorrect. It is also stored
                                        // in touchedString and touchedFret so it can be erased
                                        // later.
                                        for (int fret = practicum.getFretBegin(); fret <= practicum.getFretEnd(); fret++) {
                                            if (practicum.getProfileNote(correctString, fret).getState() == Profile.STATE_SELECTED &&
                                                    guitarNotes[correctString][drawFretboard.mirrorAdapter(fret)].getNote() == detectedNote &&
                                                    guitarNotes[correctString][drawFretboard.mirrorAdapter(fret)].getOctave() == detectedOctave) {
                                                if (typeOfQuestion == 3) {
                                                    dlgStaffNote.cancel();
                                                }
                                                redrawNoteInCell(correctString, fret);
                                                touchedString = correctString;
                                                touchedFret = fret;
                                                scrollToNote(correctString, fret);
                                                break;
                                            }
                                        }
                                } else {
                                    // Types 1 and 6 mark the asked position, or its staff note,
                                    // itself as wrong.
                                    touchedString = correctString;
                                    touchedFret = correctFret;
                                    if (typeOfQuestion == 6) {
                                        staff.updateStaffNotesInRowSpan(Color.RED,
                                                selectedRandomNoteList, selectedRandomNoteListPointer);
                                    } else {
                                        redrawNoteInCell(touchedString, touchedFret);
                                    }
                                }
                            }
                        } else if(typeOfQuestion == 2 || typeOfQuestion == 4 || typeOfQuestion == 5) {
                            // Types 2, 4 and 5 with a wrong pitch draw every selected position in
                            // range with that exact pitch as incorrect. The type 4 dialog is
                            // closed only if something was drawn.
                            isCorrect = false;
                            incorrectAnswer = true;
                            if(drawNotesOnFretboard(detectedNote, detectedOctave, INCORRECT_NOTE, true)) {
                                if(typeOfQuestion == 4) { dlgStaffNote.cancel(); }
                            }
                        }

                        // Picks the suffix text and its colour; the formatted note name is put in
                        // front of it below.
                        if (!isUnselectedNote) {
                            if (isCorrect) {
                                answerText = getString(R.string.correctNote);
                                tvQuestion.setTextColor(getResources().getColor(R.color.correctNote));
                            } else {
                                answerText = getString(R.string.incorrectNote);
                                tvQuestion.setTextColor(getResources().getColor(R.color.incorrectNote));
                            }
                        }else {
                            answerText = getString(R.string.unselectedNote);
                            tvQuestion.setTextColor(getResources().getColor(R.color.unselectedNote));
                        }
                    }//end if(!isAlreadyFound)
                    final String formattedNote;

                    if (!isUnselectedNote) {
                        // An empty octave name leaves the parentheses out.
                        String octave = Octave.getName(detectedOctave, practicumSettings.getOctaveNaming());
                        if(!octave.equals("")) {
                            octave = " (" + octave + ")";
                        }

                        // -1 marks that the accidental setting was not swapped and needs no
                        // restore.
                        int tmpAccidental = -1;
                        if(isCorrect && typeOfQuestion == 6) {
                            int staffAccidental = staff.getAccidentSymbolTypeList(selectedRandomNoteListPointer);
                            // A staff accidental type of SHARP_AND_FLAT keeps the user setting; any
                            // other type is swapped in just long enough to format the note name the
                            // way the staff shows it, then restored below.
                            if (staffAccidental != Note.SHARP_AND_FLAT) {
                                tmpAccidental = practicumSettings.getAccidentalSymbol();
                                practicumSettings.setAccidentalSymbol(staff.getAccidentSymbolTypeList(selectedRandomNoteListPointer));
                            }
                        }
                        //noinspection StringConcatenationMissingWhitespace
                        formattedNote =
                                getFormattedNote(-1, -1,
                                detectedNote) + octave + answerText;

                        if(isCorrect && typeOfQuestion == 6 && tmpAccidental != -1) {
                            practicumSettings.setAccidentalSymbol(tmpAccidental);
                        }
                    } else {
                        formattedNote = answerText;
                    }
                    tvQuestion.setText(formattedNote);
                    // Types 0 and 3 show the answer for 1000 - 300 = 700 ms, the other types for
                    // 1000 ms, before the next step.
                    int offSet = 0;
                    if (typeOfQuestion == 0 || typeOfQuestion == 3) {
                        offSet = 300;
                    }
                    // The new-question callback and the resume-detection callback are both
                    // scheduled after the same delay. The first decides whether the question
                    // repeats or moves on; the second switches listening back on.
                    timeOutBeforeNewQuestionHandler.postDelayed(timeOutBeforeNewQuestionCallback, TIME_OUT_DISPLAY_ANSWER - offSet);
                    pauseTunerEngine(TIME_OUT_DISPLAY_ANSWER - offSet);
                } //end if(tunerEngine.getAnswerIsReady())
            } //end if(isReadyForRecognition)
        } //end run()
    }; //end final Runnable engineCallback;

    private final Handler signalLevelHandler = new Handler();
    private final Runnable callbackSignalLevel = new Runnable() {
        public void run() {
            if(isReadyForRecognition) {
                // Lights the first getSignalLevel() indicators and blanks the rest; for example,
                // level 2 colours indexes 0 and 1 and blanks 2 and 3.
                for (int i = 0; i < SIGNAL_LEVEL_DEGREES_TOTAL; i++) {
                    if (tunerEngine.getSignalLevel() >= i + 1) {
                        int colorId = R.color.textStatistics;
                        // The colour follows the engine signal state: the statistics colour for
                        // IDLE, white for QUESTION and the incorrect-note colour for ANSWER.
                        switch (tunerEngine.getSignalState()) {
                            case IDLE:
                                break;
                            case QUESTION:
                                colorId = android.R.color.white;
                                break;
                            case ANSWER:
                                colorId = R.color.incorrectNote;
                                break;
                            default:
                                break;
                        }
                        txtSignalLevel[i].setTextColor(ContextCompat.getColor(getApplicationContext(), colorId));
                        txtSignalLevel2[i].setTextColor(ContextCompat.getColor(getApplicationContext(), colorId));
                    } else {
                        // Colour 0 is fully transparent ARGB, which hides the indicator.
                        txtSignalLevel[i].setTextColor(0);
                        txtSignalLevel2[i].setTextColor(0);
                    }
                }
            }
        }
    }; //end final Runnable callbackSignalLevel;

    private final Handler timeOutBeforeNewDetectionHandler = new Handler();
    private final Runnable timeOutBeforeNewDetectionCallback = new Runnable() {
        public void run() { //after the pause, resume detection
            if (state != IDLE && state != CLEAR) { //id tokom cekanja na novi question prekine se q, smatracemo a je state idle...
                // Ends a pauseTunerEngine pause by clearing the forced idle and showing the
                // microphone, unless a stop or clear happened during the pause.
                tunerEngine.setIsForcedIdle(false);
                updateRecognitionStuff(true);
            }
        }
    }; //end final Runnable timeOutBeforeNewDetectionCallback;

    private final Handler timeOutBeforeNewQuestionHandler = new Handler();
    private final Runnable timeOutBeforeNewQuestionCallback = new Runnable() {
        public void run() {
            if(state != IDLE && state != CLEAR) { //id tokom cekanja na novi question prekine se q, smatracemo a je state idle...
                // After a wrong answer the same question is asked again, with its wrong markers
                // erased first.
                if(!isCorrect) {
                    state = QUESTION;
                    if (typeOfQuestion == 2 || typeOfQuestion == 4 || typeOfQuestion == 5) {
                        // When the note was already found, nothing new was drawn and the list
                        // still holds the earlier found markers, so they stay on screen.
                        if(!isAlreadyFound) {
                            clearDetectedDisplayedNoteList();
                        }
                        if(typeOfQuestion == 4) {
                            // The answer branch may have closed the type 4 dialog, so a new one is
                            // built only when none is showing.
                            if(!dlgStaffNote.isShowing()) {
                                drawStaffNote();
                            }
                        }
                    } else {
                        // touchedFret -1 means no wrong marker was drawn. Redrawing under state
                        // QUESTION leaves an empty cell, or shows the question ball again for type
                        // 1.
                        if (touchedFret != -1) {
                            if (typeOfQuestion == 3) {
                                if(!dlgStaffNote.isShowing()) {
                                    drawStaffNote();
                                }
                            }
                            if (typeOfQuestion == 6) {
                                // Restores the current staff note to black.
                                staff.updateStaffNotesInRowSpan(Color.BLACK,
                                        selectedRandomNoteList, selectedRandomNoteListPointer);
                            } else {
                                redrawNoteInCell(touchedString, touchedFret);
                            }
                        }
                    }
                    setQuestionText();
                    updateRecognitionStuff(true);
                } else {
                    // After a correct answer, single-position types clear the board and ask a new
                    // question.
                    if (typeOfQuestion == 0 || typeOfQuestion == 1 || typeOfQuestion == 3) {
                        drawClear(correctString, correctFret);
                        startQuizzing();
                    } else if (typeOfQuestion == 2 || typeOfQuestion == 4 || typeOfQuestion == 5) {
                        // Types 2 and 4 keep the question while positions remain. Type 5 leaves
                        // correctNoteCnt at -1 from drawClear, so it ends after one correct
                        // answer.
                        if (correctNoteCnt > 0) {
                            state = QUESTION;
                            setQuestionText();
                            // Each remaining position is timed from here.
                            startTime = System.currentTimeMillis();
                        } else {
                            drawClear(-1, -1);
                            startQuizzing();
                        }
                    } else if (typeOfQuestion == 6) {
                        // Type 6 moves on to the next staff note and asks it, or clears and starts
                        // over after the last one.
                        selectedRandomNoteListPointer++;
                        if(selectedRandomNoteListPointer < selectedRandomNoteList.size()) {
                            correctString = selectedRandomNoteList.get(selectedRandomNoteListPointer).getString();
                            correctFret = selectedRandomNoteList.get(selectedRandomNoteListPointer).getFret();
                            correctNote = selectedRandomNoteList.get(selectedRandomNoteListPointer).getNote();
                            correctOctave = selectedRandomNoteList.get(selectedRandomNoteListPointer).getOctave();
                            state = QUESTION;
                            setQuestionText();
                            startTime = System.currentTimeMillis();
                        } else {
                            drawClear(-1, -1);
                            startQuizzing();
                        }
                    }

                }
            } //end if != idle i != clear
        }
    }; //end final Runnable timeOutBeforeNewQuestionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting the window feature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_practicum);
        ((ThisApplication) getApplicationContext()).practicumActivity = this;

        activityConfig = new ActivityConfig(this, getWindowManager());
        activityConfig.adjustActivityToScreenResolution(getWindow());

        database = Database.getDb(getApplicationContext());

        appMode = new AppMode(database);

        guitarSettings = new GuitarSettings(database);

        // Seven-string instruments get an extra layout adjustment.
        if(guitarSettings.getNumberOfStringsTotal() == 7) {
            activityConfig.adjustActivityToScreenResolution7strings(getWindow(), true, guitarSettings.getLargeFretboardView());
        }

        staff = new Staff();
        // drawFretboard must exist before init, because setGuitarNotes maps frets through it.
        drawFretboard = new DrawFretboard(guitarSettings);

        // Loads practicumSettings, practicum and tuning, then builds guitarNotes and the quiz
        // lists.
        init();

        rand = new Random();

        sound = Sound.getSound(getApplicationContext(), guitarSettings.getGuitarSound());

        setVolumeControlStream(AudioManager.STREAM_MUSIC); //skalira vrednost levela
        // -1 means none for positions, notes and previous picks. startQuizzing relies on randNote
        // and randTypeOfQuestion being -1 before the first question.
        isPracticumStarted = false;
        typeOfQuestion = -1;
        correctString = -1;
        correctFret = -1;
        correctNote = -1;
        correctOctave = -1;
        isCorrect = true;
        state = IDLE;
        randNote = -1;
        randTypeOfQuestion = -1;
        correctNoteCnt = -1;
        staffNoteWidth = -1;

        nrOfRepeatingAnswer = -1;
        isTunerThreadAlive = false;
        isReadyForRecognition = false;
        isAlreadyFound = false;

        initBriefStatistics();

        tvQuestion = findViewById(R.id.textQuestion);

        mainFretboard = findViewById(R.id.mainFretboard);

        // Both are built only for their effect on the screen's buttons; no reference to either is
        // kept.
        new AppModeButton(appMode, this, database);
        new SettingsButton(appMode, this);

        btnPracticum = findViewById(R.id.btnPracticum);
        btnPracticum.setTransformationMethod(null); //set clean text in button
        btnPracticum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The running question is stopped and cleared before another practicum can be
                // chosen; the reply arrives under request code 11.
                stopQuizzing();

                Intent intent = new Intent(PracticumActivity.this, PracticumListActivity.class);
                intent.putExtra("ACTIVE_PRACTICUM_NAME", practicum.getName());
                startActivityForResult(intent, 11);
            }
        });

        btnStartStop = findViewById(R.id.btnStartStop);
        btnStartStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // stopQuizzing also sets isPracticumStarted to false, through
                    // updateStopQuizzingStuff.
                    isPracticumStarted = !isPracticumStarted;

                    if(isPracticumStarted) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        btnStartStop.setImageResource(R.drawable.stop_icon);
                        startQuizzing();
                    } else {
                        stopQuizzing();
                    }
                }
            });

        ImageButton btnPracticumSettings = findViewById(R.id.btnLocalSettings);
        btnPracticumSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopQuizzing();

                Intent intent = new Intent(PracticumActivity.this, PracticumSettingsActivity.class);
                startActivityForResult(intent, 10);
            }
        });

        briefStatistics = findViewById(R.id.textBriefStatistics);
        briefStatistics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopQuizzing();
                // The statistics screen gets a Practicum built with the database and the active
                // name, wrapped in ProfileContainer. Passing it as an intent extra requires it to
                // be Parcelable or Serializable.
                Practicum pr = new Practicum(practicum.getName(),
                        guitarSettings.getNumberOfStringsTotal(), database);
                ProfileContainer pc = new ProfileContainer(PracticumActivity.this, pr,
                        practicumSettings, 1, guitarSettings.getNumberOfFretsTotal());

                Intent intent = new Intent(PracticumActivity.this, StatisticsActivity.class);
                intent.putExtra("PROFILE_NOTE", pc);
                startActivityForResult(intent, StatisticsActivity.ACTIVITY_RESULT);
            }
        });

        updateBriefStatistics();

        refreshMenus();
        drawFretboard();
        drawFretboard.setFooterSeparatorSize(this);

        setProfileNoteBtn();

        // The indicator views are found by generated ids, textSignalLevel1 to textSignalLevel4 and
        // the same names ending in "_2". Each must exist in the layout, since the views are used
        // without a null check.
        txtSignalLevel = new TextView[SIGNAL_LEVEL_DEGREES_TOTAL];
        txtSignalLevel2 = new TextView[SIGNAL_LEVEL_DEGREES_TOTAL];
        for (int i = 0; i < SIGNAL_LEVEL_DEGREES_TOTAL; i++) {
            txtSignalLevel[i] = findViewById(getResources().getIdentifier("textSignalLevel" +
                    (i + 1), "id", getPackageName()));
            txtSignalLevel2[i] = findViewById(getResources().getIdentifier("textSignalLevel" +
                    (i + 1) + "_2", "id", getPackageName()));
            txtSignalLevel[i].setGravity(Gravity.CENTER_VERTICAL);
            txtSignalLevel2[i].setGravity(Gravity.CENTER_VERTICAL);
        }

        imgvDetection = findViewById(R.id.imgvDetection);
        // The screen starts with the microphone icon hidden and all indicators blank.
        updateRecognitionStuff(false);

        new CheckPermission(this);

        if(appMode.getStart()) { //RATE APP
            new RateApp(this, appMode);
            new Banner(this);
        }
        activityConfig.adjustOutsidedActivity(this, drawFretboard, true);
    } //end onCreate

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 100: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // dozvole odobrene
                }
                break;
            }
        }
    } //end onRequestPermissionsResult()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REPLY_MESSAGE true from the statistics screen zeroes the session counters.
        if (requestCode == StatisticsActivity.ACTIVITY_RESULT) { //code == 8 => Statistics
            if (resultCode == RESULT_OK) {
                boolean replyMessage = data.getExtras().getBoolean("REPLY_MESSAGE");
                if (replyMessage) {
                    initBriefStatistics();
                    updateBriefStatistics();
                }
            }
        } else if (requestCode == 11) { //code == 11 => Practicum list
            // REPLY_MESSAGE 0 means no change, 1 a rename of the active practicum and 2 a
            // different practicum selected. ACTIVE_STATISTICS_RESET zeroes the counters, and case
            // 2 zeroes them as well unless that already happened.
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String selectedPracticumName;
                boolean isReset;
                int replyMessage;
                selectedPracticumName = extras.getString("SELECTED_PRACTICUM_NAME");
                isReset = extras.getBoolean("ACTIVE_STATISTICS_RESET");
                if (isReset) {
                    initBriefStatistics();
                    updateBriefStatistics();
                }
                replyMessage = extras.getInt("REPLY_MESSAGE");
                switch (replyMessage) {
                    case 0:break;
                    case 1:
                        practicum.setName(selectedPracticumName);
                        btnPracticum.setText(practicum.getName());
                        break;
                    case 2:
                        if (!isReset) {
                            initBriefStatistics();
                            updateBriefStatistics();
                        }
                        // Order matters here: the practicum supplies the tuning name, the tuning
                        // and profile feed setGuitarNotes, the fretboard is redrawn from
                        // guitarNotes, and initQuizzing builds its lists from them.
                        practicum.load(selectedPracticumName, database);
                        btnPracticum.setText(practicum.getName());
                        tuning.load(practicum.getTuningName(), database);
                        setGuitarNotes();
                        drawFretboard();
                        initQuizzing();
                        break;
                    default: break;
                }
                // Any change is saved as the active practicum name.
                if (replyMessage != 0) {
                    practicumSettings.setPracticumName(practicum.getName());
                    practicumSettings.saveActivePracticumName(database);
                }
            }
        }
        else if (requestCode == 10) { //code == 10 => Settings
            if (resultCode == RESULT_OK) {
                practicumSettings.load(database);
            }
        }
        else if (requestCode == 1) { //code == 1 => Settings global
            if (resultCode == RESULT_OK) {
                // Global settings: RELOAD rebuilds everything, while TOGGLE_FRETBOARD_VIEW and
                // COMMON only recompute notes and redraw. The window is readjusted for the first
                // two.
                guitarSettings.load(database);
                Bundle extras = data.getExtras();
                boolean reload = extras.getBoolean("RELOAD");
                boolean toggleFretboardView = extras.getBoolean("TOGGLE_FRETBOARD_VIEW");
                boolean common = extras.getBoolean("COMMON");

                if(reload || toggleFretboardView) {
                    activityConfig.readjustActivityToScreenResolution7strings(getWindow(), guitarSettings.getNumberOfStringsTotal(), guitarSettings.getLargeFretboardView());
                }

                if(reload) {
                    init();
                    refreshMenus();
                    initBriefStatistics();
                    updateBriefStatistics();
                }

                if(reload || toggleFretboardView || common) {
                    // On a reload, init has already run setGuitarNotes.
                    if(!reload) {
                        setGuitarNotes();
                    }
                    drawFretboard();
                }

                if(reload || toggleFretboardView) {
                    activityConfig.adjustOutsidedActivity(this, drawFretboard, true);
                }

                if(toggleFretboardView) {
                    setProfileNoteBtn();
                }
            }
        }
    } //end onActivityResult()

    @Override
    public void onBackPressed() {
        exp = new ExitProgramDialog(appMode, this, database);
    } //end onBackPressed()

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground stops both the quiz and the tuner.
        stopQuizzing();
        if(exp != null) {
            exp.dismiss();
        }
    } //end onPause()

    private void init() {
        // Runs after drawFretboard is created and again on a global settings reload, replacing
        // practicumSettings, practicum, tuning and guitarNotes.
        practicumSettings = new PracticumSettings(guitarSettings.getNumberOfStringsTotal(), database); 											//Okvir sa nastavenim i bazom podataka
        practicum = new Practicum(practicumSettings.getPracticumName(), guitarSettings.getNumberOfStringsTotal(), database);					 	//Setuj default practicum
        tuning = new Tuning(practicum.getTuningName(), guitarSettings.getNumberOfStringsTotal(), database);										//Uzmi deklarisanu defaultnu postavku za stemovanje
        guitarNotes = new GuitarNote[guitarSettings.getNumberOfStringsTotal()][guitarSettings.getNumberOfFretsTotal() + 1];			//dodatni prostor za zaglavlje (broj ladova + 1)
        for (int s = 0; s < guitarSettings.getNumberOfStringsTotal(); s++) {																		//Napravi prostor za zadatu tablu
            for (int f = 0; f < (guitarSettings.getNumberOfFretsTotal() + 1); f++) { 															//napravi prostor za frets + 1 gde je + 1 nulti fret (prazni)
                guitarNotes[s][f] = new GuitarNote();																								//Napravi instancu gitarske note
            }
        }
        // The notes must be set before initQuizzing, which reads note, octave and state from
        // guitarNotes.
        setGuitarNotes();
        initQuizzing();
    } //end init()

    private void setGuitarNotes() {
        for (int string = 0; string < guitarSettings.getNumberOfStringsTotal(); string++) {
            for (int fret = 0; fret < guitarSettings.getNumberOfFretsTotal() + 1 ; fret++) { //+1 jer nulti bi trebao biti prazan
                // setGuitarNote fills the position's note and octave from the tuning; the
                // profile's selection state is then copied into the mirrored column.
                drawFretboard.setGuitarNote(tuning, guitarNotes, string, fret);
                guitarNotes[string][drawFretboard.mirrorAdapter(fret)].setState(practicum.getProfileNote(string, fret).getState());    //staru vrednost stavi u novi array
            }
        }
    } //end setGuitarNotes()

    private void drawFretboard() {
        Context context = getApplicationContext();
        // Old rows are removed so that a redraw after a settings change starts from an empty
        // table.
        mainFretboard.removeAllViews();
        drawFretboard.alignFretboard(this);
        // The row index equals the string number, which later lookups through
        // mainFretboard.getChildAt(string) rely on.
        for (int row = 0; row < guitarSettings.getNumberOfStringsTotal(); row++) {
            TableRow tr = new TableRow(context);
            for (int col = 0; col < guitarSettings.getNumberOfFretsTotal() + 1; col++) {
                RelativeLayout cell = new RelativeLayout(context);
                // State 0, IDLE, picks each cell's resting image.
                int imgRes = drawFretboard.getCellImage(context, row, col, 0);
                drawFretboard.addCellToRow(cell, tr, context, imgRes);
                // In the small view each cell is half its image size times density; for example, a
                // 60 × 40 px image at density 3.0 gives a 90 × 60 cell.
                if(!guitarSettings.getLargeFretboardView()) {
                    BitmapFactory.Options dimensions = drawFretboard.getImageSize(this, imgRes);
                    cell.getLayoutParams().height = Math.round(dimensions.outHeight * activityConfig.getDisplayDensity() / 2);
                    cell.getLayoutParams().width = Math.round(dimensions.outWidth * activityConfig.getDisplayDensity() / 2);
                }
                // redrawNoteInCell and redrawObjectInCell cast the cell's first child to
                // ImageView, so the note image has to be the first view added.
                drawFretboard.drawEmptyNote(context, cell);
                drawFretboard.drawEmptyTextNote(context, cell);

                cell.setSoundEffectsEnabled(false);
            }
            mainFretboard.addView(tr);
        }

        //////////////SIZE OF STAFF
        staffNoteWidth = 0;
        int widthImgPart1; //9
        int widthImgPart2; //10
        widthImgPart1 = WIDTH_IMG_1_BASS_GUITAR;
        widthImgPart2 = WIDTH_IMG_2_BASS_GUITAR;
        // Sums the image widths of columns 9 and 10 in row 0, then adds one; for example, 40 and
        // 42 px give 83.
        for (int i = widthImgPart1; i <= widthImgPart2; i++) {
            int imgRes = drawFretboard.getCellImage(context, 0, i, 0);
            BitmapFactory.Options dimensions = drawFretboard.getImageSize(this, imgRes);
            staffNoteWidth += dimensions.outWidth;
        }
        staffNoteWidth++;
        ///////////////////////
        scrollFretboard = findViewById(R.id.scrollFretboard);
        // The scroll view is looked up again after every redraw, and its position is set by
        // drawFretboard.updateScroll.
        drawFretboard.updateScroll(scrollFretboard);
    } //end drawFretboard()

    private void refreshMenus() {
        btnPracticum.setText(practicum.getName());
    }

    private void initQuizzing() {
        qList = new ArrayList<>();
        // Keeps the type numbers the practicum enables, in ascending order.
        for (int nrQuest = 0; nrQuest < Practicum.NR_OF_TOQ; nrQuest++) {
            if (practicum.getTypeOfQuestions(nrQuest)) {
                qList.add(nrQuest);
            }
        }
        // Only frets up to 3 become asked positions; a range of 2 to 9, for example, gives frets 2
        // and 3. Types 2, 4 and 5 still search the full range for matches.
        int endFret = practicum.getFretEnd();
        if (endFret > 3) {
            endFret = 3;
        }
        noteList = new ArrayList<>();
        for (int string = practicum.getStringBegin(); string <= practicum.getStringEnd(); string++) {
            for (int fret = practicum.getFretBegin(); fret <= endFret; fret++) {
                if(practicum.getProfileNote(string, fret).getState() == Profile.STATE_SELECTED) {
                    noteList.add(new ActiveNote(string, fret, guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getNote(),
                            guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getOctave()));
                }
            }
        }
        // Reset so that the next question may pick any type and note.
        randNote = -1;
        randTypeOfQuestion = -1;
    } //end private void initQuizzing()

    private void startQuizzing() {
        if(isPracticumStarted) {
            // The tuner starts with the first question of a run. If the microphone can't be
            // initialised, the run stops and the failure message stays shown.
            if(practicum.getDetectPlayingNote() && !isTunerThreadAlive) {
                if(!startTuner()) {
                    updateStopQuizzingStuff();
                    return;
                }
            }

            state = QUESTION;
            incorrectAnswer = false;
            // These are reset per question: the wrong-answer flag feeds stopTimeAndSave, and the
            // first-detection flag enables the octave screen.
            isFirstDetection = true;

            int prevTypeOfQuestion = randTypeOfQuestion;
            int prevRandNote = randNote;
            // A new type is drawn for the first question or when more than one type is enabled.
            // The loop repeats only when the same index comes up and noteList has a single
            // position, so in that case the type changes every question.
            if(randTypeOfQuestion == -1 || qList.size() > 1) {
                do {
                    randTypeOfQuestion = rand.nextInt(qList.size());
                } while (prevTypeOfQuestion == randTypeOfQuestion && noteList.size() == 1);
            }

            typeOfQuestion = qList.get(randTypeOfQuestion);
            if (typeOfQuestion != 6) {
                // Draws a note index different from the previous one; with a single candidate, the
                // previous index is kept. For example, with three candidates and previous index 1,
                // drawing repeats until it gets 0 or 2.
                if (randNote == -1 || noteList.size() > 1) {
                    do {
                        randNote = rand.nextInt(noteList.size()); //insure that new question will not be the same note with the previous one
                    } while (prevRandNote == randNote);
                }
                correctString = noteList.get(randNote).getString();
                correctFret = noteList.get(randNote).getFret();
                correctNote = noteList.get(randNote).getNote();
                correctOctave = noteList.get(randNote).getOctave();
            } else {
                // Type 6 fills the staff row from a shuffled copy of the candidates.
                ArrayList<ActiveNote> randomNoteList = new ArrayList<>(noteList);
                Collections.shuffle(randomNoteList); // create random order of notes

                selectedRandomNoteList = new ArrayList<>();
                selectedRandomNoteListPointer = 0;
                int arrayLength;

                int nrOfNotesToShowOnStaveTotal = NR_OF_NOTES_IN_ROW_TOTAL;
                if(guitarSettings.getLargeFretboardView()) {
                    nrOfNotesToShowOnStaveTotal = NR_OF_NOTES_IN_ROW_LARGE_TABLET_TOTAL;
                } else if(activityConfig.getIsTablet()) {
                    nrOfNotesToShowOnStaveTotal = NR_OF_NOTES_IN_ROW_SMALL_TABLET_TOTAL;
                }

                // size > total - 1 is the same as size >= total, so the row gets min(candidates,
                // limit) slots; 10 candidates on a phone, for example, give 7.
                if(randomNoteList.size() > nrOfNotesToShowOnStaveTotal - 1) {
                    arrayLength = nrOfNotesToShowOnStaveTotal;
                } else {
                    arrayLength = randomNoteList.size();
                }

                boolean isNotesForBassClefExist = false;
                boolean isNotesForTrebleClefExist = false;
                boolean isNotesForTrebleClefClasicExist = false;

                // Clef filter: clef 1 skips notes in octave 5 and above, clef 0 octave 0 and
                // below, and clef 2 octave 1 and below. Each filter applies only when at least one
                // note outside that range exists; for example, clef 0 with octaves 0, 2 and 3
                // skips the octave 0 notes.
                if (practicumSettings.getClef() == 1) {
                    for (int index = 0; index < randomNoteList.size(); index++) {
                        if (randomNoteList.get(index).getOctave() < 5) {
                            isNotesForBassClefExist = true;
                            break;
                        }
                    }
                } else if (practicumSettings.getClef() == 0) {
                    for (int index = 0; index < randomNoteList.size(); index++) {
                        if (randomNoteList.get(index).getOctave() > 0) {
                            isNotesForTrebleClefExist = true;
                            break;
                        }
                    }
                } else if (practicumSettings.getClef() == 2) {
                    for (int index = 0; index < randomNoteList.size(); index++) {
                        if (randomNoteList.get(index).getOctave() > 1) {
                            isNotesForTrebleClefClasicExist = true;
                            break;
                        }
                    }
                }
                int counter = 0;
                int index = -1;
                // Walks the shuffled list until the row is full or the list ends, so filtering can
                // leave fewer notes than arrayLength.
                while (counter < arrayLength && index < randomNoteList.size() - 1) {
                    index++;
                    if (!(practicumSettings.getClef() == 1 &&
                            randomNoteList.get(index).getOctave() >= 5 &&
                            isNotesForBassClefExist) &&
                            !(practicumSettings.getClef() == 0 &&
                                    randomNoteList.get(index).getOctave() <= 0 &&
                                    isNotesForTrebleClefExist) &&
                            !(practicumSettings.getClef() == 2 &&
                                    randomNoteList.get(index).getOctave() <= 1 &&
                                    isNotesForTrebleClefClasicExist))

                    {
                        selectedRandomNoteList.add(randomNoteList.get(index));
                        counter++;
                    }
                }

                // The first note of the row is asked first.
                correctString = selectedRandomNoteList.get(0).getString();
                correctFret = selectedRandomNoteList.get(0).getFret();
                correctNote = selectedRandomNoteList.get(0).getNote();
                correctOctave = selectedRandomNoteList.get(0).getOctave();
            }

            if(practicum.getDetectPlayingNote()) {
                // The engine is given the asked note and a cleared answer flag.
                tunerEngine.setIsQuizzingMode(true);
                tunerEngine.setAnswerIsReady(false);
                tunerEngine.setAskedNote(correctOctave, correctNote);
            }

            switch (typeOfQuestion) {
                case 0: //where is this note
                    // Type 0 highlights every cell of the asked string.
                    for (int fret = 0; fret < guitarSettings.getNumberOfFretsTotal() + 1; fret++) {
                        redrawBackgroundCell(correctString, fret, QUESTION);
                    }
                    break;
                case 1: //play it
                    // Type 1 shows the asked position as a question ball.
                    redrawNoteInCell(correctString, correctFret);
                    scrollToNote(correctString, correctFret);
                    break;
                case 2: //where are these note
                    // Type 2 counts every selected position in range with the asked note name in
                    // any octave, scanning strings from the last to the first.
                    correctNoteCnt = 0;
                    cnList = new ArrayList<>();
                    for (int string = practicum.getStringEnd(); string >= practicum.getStringBegin(); string--) {
                        for (int fret = practicum.getFretBegin(); fret <= practicum.getFretEnd(); fret++) {
                            if (guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getState() == Profile.STATE_SELECTED) {
                                int note = guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getNote();
                                if (note == correctNote) {
                                    correctNoteCnt++;
                                    cnList.add(new ActiveNote(string, fret, note,
                                            guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getOctave()));
                                }
                            }
                        }
                    }
                    break;
                case 3: //where is this note (ako pronadje a moze biti vise od jedan)
                    for (int fret = 0; fret < guitarSettings.getNumberOfFretsTotal() + 1; fret++) {
                        redrawBackgroundCell(correctString, fret, QUESTION);
                    }
                    drawStaffNote();
                    break;
                case 4: //where are these notes (ako pronadje a moze biti vise od jedan)
                    // Type 4 counts only positions with the same note and octave.
                    correctNoteCnt = 0;
                    cnList = new ArrayList<>();
                    for (int string = practicum.getStringEnd(); string >= practicum.getStringBegin(); string--) {
                        for (int fret = practicum.getFretBegin(); fret <= practicum.getFretEnd(); fret++) {
                            if (guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getState() == Profile.STATE_SELECTED) {
                                int note = guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getNote();
                                int octave = guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getOctave();
                                if (correctNote == note && correctOctave == octave) {
                                    correctNoteCnt++;
                                    cnList.add(new ActiveNote(string, fret, note, octave));
                                }
                            }
                        }
                    }
                    drawStaffNote();
                    break;
                case 5: //the note is played at the beginning
                    // Type 5 collects exact matches but leaves correctNoteCnt untouched.
                    cnList = new ArrayList<>();
                    for (int string = practicum.getStringEnd(); string >= practicum.getStringBegin(); string--) {
                        for (int fret = practicum.getFretBegin(); fret <= practicum.getFretEnd(); fret++) {
                            if (guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getState() == Profile.STATE_SELECTED) {
                                int note = guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getNote();
                                int octave = guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getOctave();
                                if (correctNote == note && correctOctave == octave) {
                                    cnList.add(new ActiveNote(string, fret, note, octave));
                                }
                            }
                        }
                    }
                    break;
                case 6:
                    drawStaffNotesInRow();
                    break;
                default:
            }

            setQuestionText();

            boolean isPlayAtBeginning = false;
            // The note is played at the start when the practicum enables it or for type 5, but not
            // for types 2 and 6. With detection on, listening waits TIME_OUT_BEFORE_NEW_DETECTION,
            // and the resume callback switches recognition on instead of the code below.
            if((practicum.getPlayAtBeginning() || typeOfQuestion == 5) && typeOfQuestion != 2 &&
                    typeOfQuestion != 6) {
                if(practicum.getDetectPlayingNote()) {
                    isPlayAtBeginning = true;
                    pauseTunerEngine(TIME_OUT_BEFORE_NEW_DETECTION);
                }
                sound.playSoundById(guitarNotes[correctString][drawFretboard.mirrorAdapter(correctFret)].getOctave(),
                        guitarNotes[correctString][drawFretboard.mirrorAdapter(correctFret)].getNote());
            }
            startTime = System.currentTimeMillis();
            // Without detection, the auto-answer chain gives the answer after the practicum's
            // waiting time.
            if(!practicum.getDetectPlayingNote()) {
                timeOutBeforeAutoAnswer();
            } else if(!isPlayAtBeginning) {
                updateRecognitionStuff(true);
            }
        } //end if(isPracticumStarted)
    } //end startQuizzing

    public void stopQuizzing() {
        if(practicum.getDetectPlayingNote()) {
            stopTuner();
            clearDetectedDisplayedNoteList();
        }
        if (Thread.currentThread() != null) {
            if(hTimeOutBeforeAutoAnswer != null) {
                hTimeOutBeforeAutoAnswer.removeCallbacks(rTimeOutBeforeAutoAnswer);
            }
            if(hTimeOutAutoAnswer != null) {
                hTimeOutAutoAnswer.removeCallbacks(rTimeOutAutoAnswer);
            }
            Thread.currentThread().interrupt();
        }
        // Resets the start button, the keep-screen-on flag and the recognition display.
        updateStopQuizzingStuff();

        // Erases what the current step drew: the question or correct answer at the asked position,
        // or a wrong marker at touchedString and touchedFret.
        if (state == QUESTION) {
            drawClear(correctString, correctFret);
        } else if (state == ANSWER) {
            if (isCorrect) {
                drawClear(correctString, correctFret);
            } else {
                drawClear(touchedString, touchedFret);
            }
        }
        // IDLE is set after drawClear's CLEAR and turns any pending callback into a no-op.
        state = IDLE;
    }

    private void updateStopQuizzingStuff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isPracticumStarted = false;
        btnStartStop.setImageResource(R.drawable.play_icon);

        updateRecognitionStuff(false);
    }

    private void drawClear(int string, int fret) {
        // CLEAR is set first so that drawNote draws empty images in the redraws below.
        state = CLEAR;
        switch (typeOfQuestion) {
            case 0:
                for (int fr = 0; fr < guitarSettings.getNumberOfFretsTotal() + 1; fr++) {
                    redrawBackgroundCell(correctString, fr, IDLE);
                }
                redrawNoteInCell(string, fret);
                break;
            case 1:
                redrawNoteInCell(string, fret);
                break;
            case 2:
                for(int item = 0; item < cnList.size(); item++) {
                    redrawNoteInCell(cnList.get(item).getString(), cnList.get(item).getFret());
                }
                break;
            case 3:
                for (int fr = 0; fr < guitarSettings.getNumberOfFretsTotal() + 1; fr++) {
                    redrawBackgroundCell(correctString, fr, IDLE);
                }
                redrawNoteInCell(string, fret);
                // Types 3, 4 and 6 close the staff dialog that startQuizzing opened.
                dlgStaffNote.cancel();
                break;
            case 4:
                for(int item = 0; item < cnList.size(); item++) {
                    redrawNoteInCell(cnList.get(item).getString(), cnList.get(item).getFret());
                }
                dlgStaffNote.cancel();
                break;
            case 5:
                for(int item = 0; item < cnList.size(); item++) {
                    redrawNoteInCell(cnList.get(item).getString(), cnList.get(item).getFret());
                }
                break;
            case 6:
                dlgStaffNote.cancel();
                break;
            default:
        }
        tvQuestion.setText("");
        // Every question field goes back to -1 and isCorrect back to true.
        correctString = -1;
        correctFret = -1;
        correctNote = -1;
        correctOctave = -1;
        touchedString = -1;
        touchedFret = -1;
        typeOfQuestion = -1;
        correctNoteCnt = -1;

        isCorrect = true;
        nrOfRepeatingAnswer = -1;
    } //end private void drawClear(int string, int fret)

    private void redrawBackgroundCell(int string, int fret, int state) {
        TableRow trow = (TableRow) mainFretboard.getChildAt(string);
        // The table column comes from mirrorAdapter while getCellImage gets the logical fret; in
        // left-handed mode the drawable is mirrored as well.
        RelativeLayout cell = (RelativeLayout) trow.getChildAt(drawFretboard.mirrorAdapter(fret));
        int imgRes = drawFretboard.getCellImage(this, string, fret, state);
        Drawable d;
        if(guitarSettings.getLeftHanded()) {
            d = drawFretboard.mirrorOutlook(this, imgRes);
        } else {
            d = getResources().getDrawable(imgRes);
        }
        cell.setBackgroundDrawable(d);
    } //end private void redrawBackgroundCell(int string, int fret, int state)

    private void scrollToNote(int string, int fret) {
        TableRow trow = (TableRow) mainFretboard.getChildAt(string);
        RelativeLayout cell = (RelativeLayout) trow.getChildAt(drawFretboard.mirrorAdapter(fret));
        Rect rect = new Rect();
        // getLocalVisibleRect returns false for a fully hidden cell, and the view then scrolls to
        // rect.left. A partly shown cell scrolls by one cell width: to the right when the visible
        // part starts at the cell's left edge, otherwise to the left. For example, a 100 px cell
        // visible from x 30 scrolls by -100.
        boolean isVisible = cell.getLocalVisibleRect(rect);
        if(!isVisible) {
            scrollFretboard.scrollTo(rect.left, 0);
        } else {
            if(rect.width() < cell.getWidth()) {
                int sign = -1;
                if(rect.left == 0) { sign = 1; }
                scrollFretboard.scrollBy(cell.getWidth() * sign, 0);
            }
        }
    } //end private void scrollToNote(int string, int fret)

    private void redrawNoteInCell(int string, int fret) {
        if(string != -1 || fret != -1) {
            TableRow trow = (TableRow) mainFretboard.getChildAt(string);
            RelativeLayout cell = (RelativeLayout) trow.getChildAt(drawFretboard.mirrorAdapter(fret));
            ImageView iv = (ImageView) cell.getChildAt(0); //img je prvo view u RelativeLayout-u
            // drawNote picks the image from state, isCorrect and typeOfQuestion, so callers must
            // set those first.
            drawNote(iv);
        }
    } //end private void redrawNoteInCell(int string, int fret)

    private void drawNote(ImageView iv) {
        if (state == ANSWER) {
            if (isCorrect) {
                // The large fretboard view uses the "_1" images.
                iv.setImageResource(guitarSettings.getLargeFretboardView() ? R.drawable.ball_int_ok_1 : R.drawable.ball_int_ok);
            } else {
                iv.setImageResource(guitarSettings.getLargeFretboardView() ? R.drawable.ball_1 : R.drawable.ball);
            }
        } else if (state == QUESTION) {
            // In QUESTION, only type 1 shows a ball; every other type clears the cell.
            if (typeOfQuestion == 1) {
                iv.setImageResource(guitarSettings.getLargeFretboardView() ? R.drawable.ball_int1_1 : R.drawable.ball_int1);
            } else {
                iv.setImageResource(EMPTY_IMG);
            }
        } else { //state == IDLE or CLEAR
            iv.setImageResource(EMPTY_IMG);
        }
    } //end private void drawNote(ImageView iv)

    /**
     * typeOfNote 0 draws nothing, 1 draws the correct image, 2 the incorrect image; these match
     * IDLE, CORRECT_NOTE and INCORRECT_NOTE.
     */
    private void redrawObjectInCell(int string, int fret, int typeOfNote) {
        TableRow trow = (TableRow) mainFretboard.getChildAt(string);
        RelativeLayout cell = (RelativeLayout) trow.getChildAt(drawFretboard.mirrorAdapter(fret));
        ImageView iv = (ImageView) cell.getChildAt(0); //img je prvo view u RelativeLayout-u
        // Unlike drawNote, the image comes from the argument rather than from state.
        switch (typeOfNote) {
            case IDLE:
                iv.setImageResource(EMPTY_IMG);
                break;
            case CORRECT_NOTE:
                iv.setImageResource(guitarSettings.getLargeFretboardView() ? R.drawable.ball_int_ok_1 : R.drawable.ball_int_ok);
                break;
            case INCORRECT_NOTE:
                iv.setImageResource(guitarSettings.getLargeFretboardView() ? R.drawable.ball_1 : R.drawable.ball);
                break;
            default:
        }
    } //end private void redrawObjectInCell(int string, int fret, int typeOfNote)

    private void setQuestionText() {
        String quizText = null;
        // The array is indexed by question type, so its entries must follow type order 0 to 6.
        String[] quizArray = getResources().getStringArray(R.array.practicumFormattedQuestions);
        switch (typeOfQuestion) {
            case 0:
                // String numbers are shown 1-based.
                quizText = String.format(quizArray[typeOfQuestion],
                        getFormattedNote(correctString, correctFret, -1),
                        Octave.getName(guitarNotes[correctString][drawFretboard.mirrorAdapter(correctFret)].getOctave(),
                                practicumSettings.getOctaveNaming()), correctString + 1);
                break;
            case 1:
                quizText = quizArray[typeOfQuestion];
                break;
            case 2:
                // The singular text is used when exactly one position is left.
                quizText = String.format(quizArray[typeOfQuestion],
                        getFormattedNote(correctString, correctFret, -1),
                        correctNoteCnt, correctNoteCnt == 1 ?
                                getString(R.string.note_left) : getString(R.string.notes_left));
                break;
            case 3:
                quizText = String.format(quizArray[typeOfQuestion], correctString + 1);
                break;
            case 4:
                quizText = String.format(quizArray[typeOfQuestion], correctNoteCnt,
                        correctNoteCnt == 1 ? getString(R.string.note_left) : getString(R.string.notes_left));
                break;
            case 5:
                quizText = quizArray[typeOfQuestion];
                break;
            case 6:
                quizText = quizArray[typeOfQuestion];
                break;
            default:
        }
        // Each new question text resets the colour that an answer display changed.
        tvQuestion.setTextColor(getResources().getColor(R.color.questionText));
        tvQuestion.setText(quizText);
    }//end void setQuestionText()

    private String getFormattedNote(int string, int fret, int note) {
        // A note of -1 means the note is read from the given position.
        if(note == -1) {
            note = guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getNote();
        }
        boolean isSufix = false;
        // The suffix is added only while a type 2 question is being asked.
        if(typeOfQuestion == 2 && state == QUESTION) {
            isSufix = true;
        }
        return practicumSettings.getFormattedNote(note, isSufix, this);
    }//end private String getFormattedNote(int string, int fret, int note)

    private void setProfileNoteBtn() {
        // The arrangement is saved only when fitNoteBtnArrange returns true.
        if(drawFretboard.fitNoteBtnArrange(practicumSettings)) {
            practicumSettings.saveNoteBtnArrange(database);
        }
    } //end private void setProfileNoteBtn()

    private void timeOutBeforeAutoAnswer() {
        // The Handler is created on the calling UI thread; the new thread only posts to it, so the
        // runnable itself runs on the UI thread.
        hTimeOutBeforeAutoAnswer = new Handler();
        new Thread() {
            @Override
            public void run() {
                // The waiting time is given in seconds; a setting of 3, for example, gives 3000
                // ms.
                hTimeOutBeforeAutoAnswer.postDelayed(rTimeOutBeforeAutoAnswer = new Runnable() {
                    public void run() {
                        // Nothing happens if the run was stopped or cleared during the wait.
                        if (state != IDLE && state != CLEAR) {
                            state = ANSWER;
                            int string = correctString;
                            int fret = correctFret;
                            // For types 2 and 4 the next not yet answered position (IDLE_NOTE) is
                            // given as the answer and marked ACTIVE_NOTE until its repeats end.
                            if (typeOfQuestion == 2|| typeOfQuestion == 4) {
                                for(int item = 0; item < cnList.size(); item++) {
                                    if(cnList.get(item).getState() == ActiveNote.IDLE_NOTE) {
                                        string = cnList.get(item).getString();
                                        fret = cnList.get(item).getFret();
                                        cnList.get(item).setState(ActiveNote.ACTIVE_NOTE);
                                        touchedString = string;
                                        touchedFret = fret;
                                        correctNoteCnt--;
                                        break;
                                    }
                                }
                            }
                            // The staff dialog is closed so the answer on the fretboard is
                            // visible.
                            if(typeOfQuestion == 3|| typeOfQuestion == 4) { dlgStaffNote.cancel(); }
                            sound.playSoundById(guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getOctave(),
                                    guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getNote());
                            // An auto answer is shown and saved as correct; incorrectAnswer is
                            // still false from startQuizzing, since only detection sets it.
                            isCorrect = true;
                            // Type 5 marks every matching position.
                            if(typeOfQuestion == 5) {
                                for(int item = 0; item < cnList.size(); item++) {
                                    redrawNoteInCell(cnList.get(item).getString(), cnList.get(item).getFret());
                                }
                            } else if(typeOfQuestion != 6) {
                                redrawNoteInCell(string, fret);
                            }

                            if(typeOfQuestion != 6) {
                                scrollToNote(string, fret);
                            } else {
                                staff.updateStaffNotesInRowSpan(ContextCompat.getColor(PracticumActivity.this, R.color.correctNoteInRow),
                                        selectedRandomNoteList, selectedRandomNoteListPointer);
                            }

                            tvQuestion.setTextColor(getResources().getColor(R.color.correctNote));
                            stopTimeAndSave(); //save the auto answer to statistics
                            String octave = Octave.getName(guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getOctave(),
                                    practicumSettings.getOctaveNaming());
                            if (!octave.equals("")) {
                                octave = " (" + octave + ")";
                            }
                            String str;
                            int tmpAccidental = -1;

                            if (typeOfQuestion == 6) {
                                int staffAccidental = staff.getAccidentSymbolTypeList(selectedRandomNoteListPointer);
                                if (staffAccidental != Note.SHARP_AND_FLAT) {
                                    tmpAccidental = practicumSettings.getAccidentalSymbol();
                                    practicumSettings.setAccidentalSymbol(staff.getAccidentSymbolTypeList(selectedRandomNoteListPointer));
                                }
                            }
                            str = getFormattedNote(string, fret, -1)
                                    + octave + getString(R.string.correctNote);
                            if (typeOfQuestion == 6 && tmpAccidental != -1) {
                                practicumSettings.setAccidentalSymbol(tmpAccidental);
                            }

                            tvQuestion.setText(str);
                            // The replay countdown starts here, and the first step of the chain,
                            // with play true, waits without sound.
                            nrOfRepeatingAnswer = practicum.getNumberOfRepeatingAnswers();
                            timeOutAutoAnswer(TIME_OUT_END_ANSWER, true);
                        }
                    }
                }, (practicum.getWaitingTimeBeforeAutoAnswer() * 1000)); //After taking prepare time play your note...
            }
        }.start();
    } //end private void timeOutBeforeAutoAnswer()

    private void timeOutAutoAnswer(final long time, final boolean play) {
        // Each step replaces the handler and runnable fields, so stopQuizzing removes the step
        // that is pending.
        hTimeOutAutoAnswer = new Handler();
        if (state != IDLE && state != CLEAR) {
            new Thread() {
                @Override
                public void run() {
                    hTimeOutAutoAnswer.postDelayed(rTimeOutAutoAnswer = new Runnable() {
                        public void run() {
                            if (state != IDLE && state != CLEAR) {
                                // With N replays, the first step waits 1000 ms silently and
                                // schedules 500 ms; the next step plays the note, decrements and
                                // schedules 1000 ms. Then the step at count 1 marks the active
                                // cnList position found and zeroes the count. For N = 2 the note
                                // sounds twice in all, counting the first play.
                                long tmp = TIME_OUT_BEFORE_REPEAT_NOTE;
                                if (nrOfRepeatingAnswer > 0) {
                                    // On the last step the position marked ACTIVE_NOTE is switched
                                    // to found; a short delay is used if positions are still left.
                                    if (nrOfRepeatingAnswer == 1) {
                                        tmp = TIME_OUT_END_ANSWER;
                                        if(typeOfQuestion == 2 || typeOfQuestion == 4) {
                                            if(correctNoteCnt > 0) {
                                                // When type 2 or 4 positions remain, only 10 ms pass
                                                // before the next position is asked.
                                                tmp = TIME_OUT_BETWEEN_SAME_NOTES;
                                            }
                                        }
                                        if(typeOfQuestion == 2 || typeOfQuestion == 4) {
                                            for(int item = 0; item < cnList.size(); item++) {
                                                if(cnList.get(item).getState() == ActiveNote.ACTIVE_NOTE) {
                                                    cnList.get(item).setState(CORRECT_NOTE);
                                                    break;
                                                }
                                            }
                                        }
                                        nrOfRepeatingAnswer = 0;
                                    } else {
                                        if (!play) {
                                            int string = correctString;
                                            int fret = correctFret;
                                            if(typeOfQuestion == 2 || typeOfQuestion == 4) {
                                                string = touchedString;
                                                fret = touchedFret;
                                            }
                                            sound.playSoundById(guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getOctave(),
                                                    guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getNote());
                                            tmp = TIME_OUT_END_ANSWER;
                                            nrOfRepeatingAnswer--;
                                        }
                                    }
                                    // play is flipped so that silent steps and sounding steps
                                    // alternate.
                                    timeOutAutoAnswer(tmp, !(play));
                                } else { //if (nrOfRepeatingAnswer <= 0)
                                    // Once the count is used up, the chain moves on the way the
                                    // new-question callback does, but restarts the auto-answer
                                    // timer for questions that continue.
                                    if(typeOfQuestion == 0 || typeOfQuestion == 1 ||
                                            typeOfQuestion == 3) {
                                        drawClear(correctString, correctFret);
                                        startQuizzing();
                                    } else if(typeOfQuestion == 2 || typeOfQuestion == 4) {
                                        if(correctNoteCnt > 0) {
                                            state = QUESTION;
                                            if(typeOfQuestion == 4) {
                                                drawStaffNote();
                                            }
                                            setQuestionText();
                                            startTime = System.currentTimeMillis();
                                            timeOutBeforeAutoAnswer();
                                        } else {
                                            drawClear(-1, -1);
                                            startQuizzing();
                                        }
                                    } else if(typeOfQuestion == 5) {
                                        drawClear(-1, -1);
                                        startQuizzing();
                                    } else if(typeOfQuestion == 6) {
                                        selectedRandomNoteListPointer++;
                                        if (selectedRandomNoteListPointer < selectedRandomNoteList.size()) {
                                            correctString = selectedRandomNoteList.get(selectedRandomNoteListPointer).getString();
                                            correctFret = selectedRandomNoteList.get(selectedRandomNoteListPointer).getFret();
                                            correctNote = selectedRandomNoteList.get(selectedRandomNoteListPointer).getNote();
                                            correctOctave = selectedRandomNoteList.get(selectedRandomNoteListPointer).getOctave();
                                            state = QUESTION;
                                            setQuestionText();
                                            startTime = System.currentTimeMillis();
                                            timeOutBeforeAutoAnswer();
                                        } else {
                                            drawClear(-1, -1);
                                            startQuizzing();
                                        }
                                    }
                                }
                            }
                        }
                    }, time); //After taking prepare time play your note...
                }
            }.start();
        }
    } //end private void timeOutAutoAnswer(final long time, final boolean play)

    private void drawStaffNote() {
        // A new dialog is built per call, and dlgStaffNote then points to it for later cancel
        // calls.
        dlgStaffNote = new Dialog(this, R.style.dlgStaffNote);
        //noinspection AndroidLintInflateParams
        dlgStaffNote.setContentView(R.layout.dlg_staff_note);

        activityConfig.adjustActivityToScreenResolution(dlgStaffNote.getWindow());

        int width = -1;
        int gravity = -1;

        // Types 3 and 4 use staffNoteWidth times density, halved in the small view; 83 at density
        // 2.0, for example, gives 83 or 166 px. Other types pass -1 for both width and gravity.
        switch (typeOfQuestion) {
            case 3:
            case 4:
                if(guitarSettings.getLargeFretboardView()) {
                    width = Math.round(staffNoteWidth * activityConfig.getDisplayDensity());
                } else {
                    width = Math.round(staffNoteWidth * activityConfig.getDisplayDensity() / 2);
                }
                gravity = Gravity.TOP;
                break;
            default:
                break;
        }
        staff.buildDialog(dlgStaffNote, this, mainFretboard,
                width, scrollFretboard.getHeight(), gravity,
                activityConfig.getOutsidedActivity(), guitarSettings.getLargeFretboardView());

        staff.addStaffNoteToDlg(dlgStaffNote, correctOctave, correctNote,
                practicumSettings, activityConfig.getIsTablet(),
                guitarSettings.getLargeFretboardView(), this, Staff.IS_NARROW);

        dlgStaffNote.show();
    } //end private void drawStaffNote()

    private void drawStaffNotesInRow() {
        dlgStaffNote = new Dialog(this, R.style.dlgStaffNote);
        //noinspection AndroidLintInflateParams
        dlgStaffNote.setContentView(R.layout.dlg_staff_notes_in_row);

        activityConfig.adjustActivityToScreenResolution(dlgStaffNote.getWindow());

        // The row dialog spans the full width of the fretboard scroll view.
        staff.buildDialog(dlgStaffNote, this, mainFretboard,
                scrollFretboard.getWidth(), scrollFretboard.getHeight(), Gravity.TOP,
                activityConfig.getOutsidedActivity(), guitarSettings.getLargeFretboardView());

        staff.addStaffNotesInRowToDlg(dlgStaffNote, practicumSettings, activityConfig.getIsTablet(),
                guitarSettings.getLargeFretboardView(), this, selectedRandomNoteList);

        dlgStaffNote.show();
    } //end private void drawStaffNotesInRow()

    private void stopTimeAndSave() {
        long stopTime = System.currentTimeMillis();
        float duration = stopTime - startTime;
        // With detection on and a note played at the start (types other than 2 and 6, or type 5),
        // the listening pause is taken off. For example, 4200 ms becomes 2700 ms and then 2.7 s;
        // nothing is taken off below 1500 ms.
        if(practicum.getDetectPlayingNote() && ((practicum.getPlayAtBeginning() &&
                typeOfQuestion != 2 && typeOfQuestion != 6) || typeOfQuestion == 5) &&
                duration >= TIME_OUT_BEFORE_NEW_DETECTION) {
            duration = duration - TIME_OUT_BEFORE_NEW_DETECTION;
        }
        duration = duration / 1000;
        int answer = 1;
        if(incorrectAnswer) {
            answer = 0;
        }
        // Reset so that the next position of the same question starts as correct.
        incorrectAnswer = false;
        int string = -1;
        int fret = -1;
        boolean isCycle = false;
        // The asked position is recorded for types 0, 1, 3 and 6, and the auto-answered one for
        // types 2 and 4. Type 5, and types 2 and 4 under detection, record a set of positions.
        if(typeOfQuestion == 0 || typeOfQuestion == 3 ||
                typeOfQuestion == 1 || typeOfQuestion == 6) {
            string = correctString;
            fret = correctFret;
        } else if(typeOfQuestion == 2 || typeOfQuestion == 4) {
            string = touchedString;
            fret = touchedFret;
        } else if(typeOfQuestion == 5) {
            isCycle = true;
        }

        if(practicum.getDetectPlayingNote() && (typeOfQuestion == 2 || typeOfQuestion == 4)) {
            isCycle = true;
        }
        int questions;
        if(!isCycle) {
            questions = 1;
            database.updateStatistics(2,
                    practicum.get_id(), string, fret, answer, duration);
        } else {
            // Without detection the whole cnList is recorded; with detection, only the positions
            // the detection matched.
            if(!practicum.getDetectPlayingNote()) {
                for (int item = 0; item < cnList.size(); item++) {
                    database.updateStatistics(2,
                            practicum.get_id(), cnList.get(item).getString(),
                            cnList.get(item).getFret(), answer, duration);
                }
                questions = cnList.size();
            } else {
                for (int item = 0; item < detectedDisplayedNoteList.size(); item++) {
                    database.updateStatistics(2,
                            practicum.get_id(),detectedDisplayedNoteList.get(item).getString(),
                            detectedDisplayedNoteList.get(item).getFret(), answer, duration);
                }
                questions = detectedDisplayedNoteList.size();
            }
            // In a set, each position counts as one question and, when correct, one correct
            // answer. For example, two positions answered in 3 s add 2 questions, 2 correct
            // answers and 6 s to totalTime.
            if(answer > 0) {
                answer = questions;
            }
        }
        totalQuestions += questions;
        correctAnswers += answer;
        percent = 0;
        if (totalQuestions > 0) {
            // Integer division truncates; 7 correct out of 9, for example, gives 77.
            percent = (correctAnswers * 100) / totalQuestions;
        }

        totalTime += (!isCycle ? duration : duration * questions);

        averageTime = totalTime / totalQuestions;

        updateBriefStatistics();
    } //end private void stopTimeAndSave()

    private void updateBriefStatistics() {
        briefStatistics.setText(getString(R.string.statisticsFormattedShort, totalQuestions, correctAnswers, percent, averageTime));
    } //end private void updateBriefStatistics()

    private void initBriefStatistics() {
        totalQuestions = 0;
        correctAnswers = 0;
        percent = 0;
        averageTime = 0;
        totalTime = 0;
    } //end private void initBriefStatistics()

    private boolean startTuner() {
        if(!isTunerThreadAlive) {
            // The engine gets both handler and runnable pairs and a frequency range read from
            // integer resources.
            tunerEngine = new TunerEngine(engineHandler, engineCallback, signalLevelHandler, callbackSignalLevel,
                    getResources().getInteger(R.integer.beginningFreq), getResources().getInteger(R.integer.endingFreq));
            // On failure the message is shown, and the false return makes startQuizzing stop the
            // run.
            if (!tunerEngine.getIsMicrophoneInitialized()) {
                tvQuestion.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.unselectedNote));
                tvQuestion.setText(R.string.tunerInitializationFailed);
                return false;
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            tunerEngine.start();
            isTunerThreadAlive = true;
        }
        return true;
    } //end private boolean startTuner()

    private void stopTuner() {
        // Pending resume and next-question callbacks are removed so that neither fires after a
        // stop.
        timeOutBeforeNewDetectionHandler.removeCallbacks(timeOutBeforeNewDetectionCallback);
        timeOutBeforeNewQuestionHandler.removeCallbacks(timeOutBeforeNewQuestionCallback);
        if (tunerEngine != null || isTunerThreadAlive) {
            tunerEngine.close();
            isTunerThreadAlive = false;
        }
        updateRecognitionStuff(false);
    } //end private void stopTuner()

    private void pauseTunerEngine(long timer) {
        // Any pending resume is removed first, so only one is ever scheduled and the pause ends
        // timer ms from now.
        timeOutBeforeNewDetectionHandler.removeCallbacks(timeOutBeforeNewDetectionCallback);
        timeOutBeforeNewDetectionHandler.postDelayed(timeOutBeforeNewDetectionCallback, timer); //slusaj kad se ustima dati sa trazenom
        tunerEngine.setIsForcedIdle(true);
    } //end private void pauseTunerEngine()

    private void updateRecognitionStuff(boolean ready) {
        isReadyForRecognition = ready;
        if(isReadyForRecognition) {
            imgvDetection.setImageResource(R.drawable.mic);
        } else {
            imgvDetection.setImageResource(EMPTY_IMG);
        }
        // The indicators are blanked on every change; callbackSignalLevel lights them again while
        // recognition is ready.
        for (int i = 0; i < SIGNAL_LEVEL_DEGREES_TOTAL; i++) {
            txtSignalLevel[i].setTextColor(0);
            txtSignalLevel2[i].setTextColor(0);
        }
    } //end private void updateRecognitionStuff()

    private void clearDetectedDisplayedNoteList() {
        // The list itself is kept until the next detection replaces it.
        if(detectedDisplayedNoteList != null && detectedDisplayedNoteList.size() > 0) {
            for (int i = 0; i < detectedDisplayedNoteList.size(); i++) {
                redrawObjectInCell(detectedDisplayedNoteList.get(i).getString(), detectedDisplayedNoteList.get(i).getFret(), IDLE);
            }
        }
    }

    private boolean drawNotesOnFretboard(int exactNote, int exactOctave, int typeOfNote, boolean isScrolling) {
        boolean isNoteFound = false;
        // Replacing the list means a later clearDetectedDisplayedNoteList erases exactly these
        // cells.
        detectedDisplayedNoteList = new ArrayList<>();
        // Frets are scanned in the outer loop and strings in the inner one; only the first match
        // is scrolled to.
        for (int fret = practicum.getFretBegin(); fret <= practicum.getFretEnd(); fret++) {
            for (int string = practicum.getStringBegin(); string <= practicum.getStringEnd(); string++) {
                if (guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getState() == Profile.STATE_SELECTED &&
                        guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getNote() == exactNote &&
                        guitarNotes[string][drawFretboard.mirrorAdapter(fret)].getOctave() == exactOctave) {
                    redrawObjectInCell(string, fret, typeOfNote);

                    if(isScrolling) {
                        scrollToNote(string, fret);
                        isScrolling = false;
                    }
                    detectedDisplayedNoteList.add(new ActiveNote(string, fret, exactNote, exactOctave));
                    isNoteFound = true;
                }
            }
        }
        return isNoteFound;
    }
} //end class PracticumActivity
