/*
 * Runs the note-naming game on a drawn guitar fretboard. Each turn marks one active note, plays
 * its sound and starts a countdown. The player answers with a note-name button or, for right-note
 * questions, by touching the correctly labelled cell. startGame picks the question; the button,
 * cell and timer callbacks judge it and call postAnswerBtnNoteOrFretboardNote, which updates the
 * tick row and after a delay calls finalPostAnswer to start a turn, end a tour through nextTour,
 * or stop the game. gameState (STOP, PLAY, PAUSE) and the per-turn state (IDLE, QUESTION, ANSWER)
 * are shared by every callback, and the delayed steps test them so a stopped game ignores them.
 * Progress lives in a Game object, saved to the database on pause and rebuilt from its per-note
 * states in onCreate.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Screen that owns the game loop, the three fretboard tables and the answer buttons. Its fields
 * hold the whole turn state, so every handler below reads and writes the same values on the main
 * thread.
 */
public class GameActivity extends Activity {
    /**
     * Buffer codes for gameBufferStopState and gameBufferPauseState. A stop or pause asked for
     * during ANSWER is first stored as STOP or PAUSE. startGame later turns it into STOP_NOW or
     * PAUSE_NOW before clicking the button again, so that second click acts instead of buffering
     * again. -1 means nothing is buffered. PAUSE (2) is also the third gameState value beside the
     * public STOP (0) and PLAY (1).
     */
    private final int PAUSE = 2;
    private final int PAUSE_NOW = 3;
    private final int STOP_NOW = 4;

    /**
     * Values of questionType. SIMPLE_QUESTION is answered with all note buttons,
     * CUT_NOTES_QUESTION with only a few, WRONG_NOTE_QUESTION asks again a note marked wrong, and
     * RIGHT_NOTE_QUESTION has the player touch the one truly labelled cell among three. The value
     * 3 of RIGHT_NOTE_QUESTION is also passed as the points for that kind, while a button answer
     * passes 1.
     */
    private final int SIMPLE_QUESTION = 0;
    private final int CUT_NOTES_QUESTION = 1;
    private final int WRONG_NOTE_QUESTION = 2;
    private final int RIGHT_NOTE_QUESTION = 3;

    private final int NR_OF_NOTES_FOR_RIGHT_NOTE_QUESTION_TOTAL = 3;
    /**
     * The same-way limit is compared with the absolute net count of right minus wrong answers, so
     * a net +3 and a net -3 both trigger a special question. The next limit caps a run of one
     * special kind at two in a row. The last one is the number of answers, counted only while
     * wrong notes exist, before one of them is asked again.
     */
    private final int CONSECUTIVE_SAME_WAY_ANSWERS_CNT_TOTAL = 3;
    private final int CONSECUTIVE_QUESTION_TYPE_OF_RIGHT_NOTE_OR_CUT_NOTE_CNT_TOTAL = 2;
    private final int ANSWERS_SINCE_INCORRECT_NOTE_WAS_DETECTED_CNT_TOTAL = 5;

    /**
     * Three wrong ticks in a wrong row end the game in finalPostAnswer. IDLE, QUESTION and ANSWER
     * are the per-turn values of state; IDLE is also what initGame sets on a stop, which the
     * delayed runnables test before doing anything.
     */
    private final int WRONG_TURN_TOTAL = 3;
    private final int IDLE = 0;
    private final int QUESTION = 1;
    private final int ANSWER = 2;

    /**
     * Image codes taken by redrawObjectInCell. Each one maps to a large or a small drawable
     * depending on the fretboard view, and EMPTY_IMG clears the cell image.
     */
    private final int STAR_IMG = 0;
    private final int CORRECT_NOTE_IMG = 1;
    private final int WRONG_NOTE_IMG = 2;
    private final int ASKED_NOTE_IMG = 3;
    private final int EMPTY_IMG = 4;
    private final int STAR_OFF_IMG = 5;
    private final int STAR_ON_IMG = 6;

    /**
     * Delays in milliseconds. In order: the tick animation before the delayed answer handling, the
     * end-of-tour tick fade, the pause before a new turn after a tour (halved after a wrong answer
     * whose name is already shown), the note-name display before the next turn, the new-level
     * frame, and the wrong-notes animation before finalPostAnswer.
     */
    private final int TIME_OUT_TICK_ANIMATION = 1000;
    private final int TIME_OUT_END_TOUR_TICKS_ANIMATION = 900;
    private final int DELAY_BEFORE_NEW_TOUR = 200;
    private final int PREDELAY_DISPLAY_NOTE_NAME = 400;
    private final int TIME_OUT_DISPLAY_NEW_LEVEL = 1600;
    private final int TIME_OUT_WRONG_NOTES_ANIMATION = 900;

    /**
     * Bonus kinds tell displayBonus where to place the floating points. New-level and minus
     * bonuses go one fret from the note, end-of-tour bonuses two frets, and successive bonuses are
     * bounded by the LAST_FRET values. The count constants pay 10 points on each tenth correct
     * answer in a row and 100 on the fiftieth, which also restarts the count.
     */
    private final int NEW_LEVEL_BONUS = 0;
    private final int END_OF_TOUR_BONUS = 1;
    private final int SUCCESSIVE_BONUS = 2;
    private final int MINUS_BONUS = 3;
    private final int LAST_FRET_OF_FIRST_BONUS = 19;
    private final int LAST_FRET_OF_SECOND_BONUS = 16;
    private final int FIRST_BONUS_CNT = 10;
    private final int SECOND_BONUS_CNT = 50;
    private final int FIRST_BONUS_POINTS = 10;
    private final int SECOND_BONUS_POINTS = 100;

    /**
     * Answer times in milliseconds, each with the level at which nextTour switches to it. Play
     * starts at FIRST_COUNT_DOWN, 10000 ms, and the time only changes when nextTour raises the
     * level.
     */
    private final int SECOND_COUNT_DOWN = 5000;
    private final int SECOND_COUNT_DOWN_FIRST_FRET = 6;
    private final int THIRD_COUNT_DOWN = 4000;
    private final int THIRD_COUNT_DOWN_FIRST_FRET = 13;
    private final int FOURTH_COUNT_DOWN = 3000;
    private final int FOURTH_COUNT_DOWN_FIRST_FRET = 25;
    private final int FOURTH_COUNT_DOWN_FIRST_FRET_GUITAR_18 = 19;
    private final int FOURTH_COUNT_DOWN_FIRST_FRET_GUITAR_22 = 23;
    private final int FOURTH_COUNT_DOWN_FIRST_FRET_DEMO_VERSION = 4;

    /**
     * Arguments to SavingData: save the paused game, or insert a new game record and read back its
     * id.
     */
    private final int SAVE_GAME = 0;
    private final int INSERT_GAME = 1;

    /**
     * Modes for rebuildAndDrawPausedGame. One rebuilds noteList and the turn state from the saved
     * game and draws it; the other only redraws the fretboard from the states already saved.
     */
    private final boolean BOTH_REBUILD_AND_DRAW = true;
    private final boolean ONLY_DRAW = false;

    /**
     * Frame kinds for drawFrameText. Only the game-over and finished frames check for and show a
     * new best score.
     */
    private final int GAME_OVER_FRAME = 0;
    private final int PAUSED_FRAME = 1;
    private final int GAME_FINISHED_FRAME = 2;

    /**
     * STOP and PLAY are the gameState values that other classes can read and set through
     * getGameState and setGameState. A tour has tour + TOUR_TO_TICKS_ADAPTER turns, so tours 0, 1
     * and 2 have 3, 4 and 5 turns, and 3 + 3 - 1 = 5 tick images cover the longest tour.
     */
    public static final int STOP = 0;
    public static final int PLAY = 1;
    public static final int FIRST_COUNT_DOWN = 10000;
    public static final int NR_OF_TOUR_TOTAL = 3;
    public static final int TOUR_TO_TICKS_ADAPTER = 3;

    // States of the notes on the fretboard
    private static final int IDLE_NOTE_STATE = 0;
    /**
     * A listed note stays idle until it is answered wrong. The ASKED_* states are written only
     * into the saved profile, to mark by question kind the note that was asking when the game
     * paused. The frozen states belong to notes on a fret that left play in an extra level.
     * RANDOM_FOR_RIGHT_NOTE_STATE marks the two falsely labelled cells of a right-note question.
     */
    private static final int WRONG_NOTE_STATE = 1;
    private static final int ASKED_NOTE_STATE = 2;
    private static final int ASKED_WRONG_NOTE_STATE = 3;
    private static final int WRONG_NOTE_FROZEN_STATE = 4;
    private static final int IDLE_NOTE_FROZEN_STATE = 5;
    private static final int ASKED_RIGHT_NOTE_STATE = 6;
    private static final int RANDOM_FOR_RIGHT_NOTE_STATE = 7;

    private Button btnTuning;
    private ImageButton btnStop;
    private ImageButton btnStartPause;

    private TextView txtBestScore;
    private TextView txtScore;
    private TextView txtLevel;

    // Variable needed for scrolling HorizontalScrollView
    private HorizontalScrollView hsv;

    // The table with guitar fretboard
    private TableLayout tl;
    // The table with guitar fretboard background
    private TableLayout tlb;
    // The table for player bonuses
    private TableLayout tlbs;
    // Active note buttons
    private Button[] btnNote;
    // Ticks for correct or wrong answers
    private ImageView[] imgTicks;
    // Class responsible for drawing guitar fretboard
    private DrawFretboard df;
    // Class responsible for playing sounds
    private Sound s;
    // App mode object
    private AppMode am;
    // Database object in which user settings and game data is saved and retrieved
    private Database db;
    // Object holding guitar settings like number of strings, frets, etc
    private GuitarSettings gs;
    // Object holding game settings like tuning, volume on and off, etc
    private GameSettings gms;
    // Object holding game specific data like score, level, tick, etc
    private Game g;
    // Active tuning
    private Tuning at;
    // Object countdown timer for each answer
    private CountDownTimer cdt;
    // Array with notes and octaves
    private GuitarNote[][] gn;
    // Object needed to display properly according to
    // Android screen resolution and size
    private ActivityConfig ac;
    // Exit program dialog
    private ExitProgramDialog exp;

    // The list of active notes to be displayed on fretboard
    private ArrayList<ActiveNote> noteList;
    // Idle notes selected for the right note question
    private ArrayList<Integer> selectedIdleNoteList;

    // Object used for picking a random note
    private Random rand;

    // Variables that contain the current note on the fretboard
    private int correctString, correctFret;
    /**
     * correctNote and correctOctave identify the sound of the asked note. All four values at -1
     * mean no note is being asked, which cancelCountDown checks before it touches a cell.
     */
    private int correctNote, correctOctave;

    // Variables that contain Question Type, the question types are: simple question,
    // question with cut note buttons, question for a wrong note, question for the right note
    private int questionType;
    /**
     * The last special kind drawn (0 cut notes, 1 right note, -1 none yet) and how many times in a
     * row it has repeated; startGame uses both to force the other kind.
     */
    private int consecutiveLastQuestionTypeOfRightNoteOrCutNoteCnt;
    private int lastQuestionTypeOfRightNoteOrCutNote;

    // Variables that say if the answer given is correct or not
    private boolean isCorrect;
    /**
     * True when the current tick row began with a wrong answer. In that mode wrong answers add
     * wrong ticks, and one correct answer wipes the whole row.
     */
    private boolean isWrongRow;
    // Counters of wrong notes and wrong turns
    private int wrongNotesCnt;
    /**
     * wrongNotesCnt follows the noteList entries in WRONG_NOTE_STATE as the code marks and heals
     * them. wrongTurnCnt counts the wrong ticks of the current wrong row.
     */
    private int wrongTurnCnt;

    // State of Note Buttons and Fretboard Notes. IDLE: no note is
    // asking question, QUESTION: a note is asking question, ANSWER:
    // the question was answered
    private int state;

    // Private variable containing the state of the game: STOP - game not yet started,
    // PLAY - game is running, PAUSE - just a PAUSE in game, no state is lost
    private int gameState;

    // Buffers for stopping or pausing the game while an answer is being processed
    private int gameBufferStopState;
    /**
     * isPauseBtnPressed blocks start/pause clicks from the start of a button pause until saveGame
     * ends. isDisplayNoteName is true while a fading note name is shown, so cancelCountDown leaves
     * that label alone. isDialogEndGameShown keeps the stop button from opening a second dialog.
     */
    private int gameBufferPauseState;
    private boolean isPauseBtnPressed;
    private boolean isDisplayNoteName;
    private boolean isDialogEndGameShown;

    // Private variable containing a specific number
    // for frets displayed on the screen that can be active
    private int gameActiveNrOfFrets;

    // Time for answer countdown
    private long msecCountdown;

    // Frame text font
    private String gameFontName;

    // Variable to contain touched fretboard note position
    private int touchedString, touchedFret;

    /**
     * Builds the screen in a fixed order. Settings and the saved game are loaded by init, the
     * three fretboard tables are drawn, and only then can a paused game be redrawn onto their
     * cells and the answer buttons be bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_game);

        // Put the running activity in application class
        ((ThisApplication) this.getApplicationContext()).gameActivity = this;

        // ac supplies the display density that drawFretboard multiplies every cell size by, so it
        // has to exist before the fretboard is drawn.
        ac = new ActivityConfig(this, this.getWindowManager());

        ac.adjustActivityToScreenResolution(this.getWindow());

        db = Database.getDb(this.getApplicationContext());

        am = new AppMode(db);
        gs = new GuitarSettings(db);

        // Seven-string guitars get one more layout adjustment, which also depends on whether the
        // large fretboard view is selected.
        if (gs.getNumberOfStringsTotal() == 7) {
            ac.adjustActivityToScreenResolution7strings(this.getWindow(), true, gs.getLargeFretboardView());
        }

        df = new DrawFretboard(gs);

        // init needs db, gs and df to be set already. It loads the game settings, the tuning, the
        // note grid and the saved game that the rest of onCreate draws.
        init();

        rand = new Random();
        s = Sound.getSound(this.getApplicationContext(), gs.getGuitarSound());

        // While this screen is shown, the hardware volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Three stacked tables: the background images, the note images with their labels, and the
        // bonus labels. drawFretboard gives all three the same cell sizes.
        tlb = (TableLayout) this.findViewById(R.id.mainFretboardBackground);
        tl = (TableLayout) this.findViewById(R.id.mainFretboard);
        tlbs = (TableLayout) this.findViewById(R.id.mainFretboardBonus);

        new AppModeButton(am, this, db);

        btnTuning = (Button) this.findViewById(R.id.btnTuning);
        btnTuning.setTransformationMethod(null);
        // A running game must be confirmed stopped before a tuning is picked. A paused or stopped
        // game opens the tuning list at once, and its reply comes back to onActivityResult with
        // request code 0.
        btnTuning.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gameState == PLAY) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(GameActivity.this);

                    adb.setMessage(R.string.stopGame);
                    adb.setCancelable(false);
                    adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (gameState == PLAY) {
                                stopGame();
                            }

                            startTuningListActivity();
                        }
                    });
                    adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    adb.create().show();
                } else {
                    startTuningListActivity();
                }
            }
        });

        btnStop = (ImageButton) this.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With a stop dialog already open, or no game running or paused, the button does
                // nothing.
                if (isDialogEndGameShown || gameState == STOP) {
                    return;
                }

                // While an answer is being animated, the stop is only buffered. startGame later
                // turns it into STOP_NOW and clicks this button again, and that click reaches the
                // dialog.
                if (gameState == PLAY && state == ANSWER && gameBufferStopState != STOP_NOW) {
                    gameBufferStopState = STOP;

                    return;
                } else {
                    gameBufferStopState = -1;
                }

                AlertDialog.Builder adb = new AlertDialog.Builder(GameActivity.this);

                adb.setMessage(R.string.stopGame);
                adb.setCancelable(false);
                adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        ((ImageButton) findViewById(R.id.btnStartPause)).setImageResource(R.drawable.play_icon);

                        // A paused game has a saved record marked paused and a paused frame on
                        // screen. Clearing the flag and saving keeps the stopped game from being
                        // restored on the next launch.
                        if (gameState == PAUSE) {
                            g.setIsPaused(false);
                            g.saveState(db);
                            clearFretboardFrame();
                        } else if (questionType == CUT_NOTES_QUESTION) {
                            resetCutNoteQuestion();
                        }

                        if (gameState != STOP) {
                            stopGame();
                        }

                        isDialogEndGameShown = false;
                    }
                });
                adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        isDialogEndGameShown = false;

                        // a stop buffered between turns held back the next question
                        if (gameState == PLAY && state == ANSWER) {
                            // startGame returned without asking when it handled the buffered stop,
                            // so declining asks the held-back question now.
                            startGame();
                        }
                    }
                });

                adb.create().show();
                isDialogEndGameShown = true;
            }
        });

        btnStartPause = (ImageButton) this.findViewById(R.id.btnStartPause);
        btnStartPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While a button pause is still being saved, further start/pause clicks are
                // ignored.
                if ((gameState == PLAY || gameState == PAUSE) && isPauseBtnPressed) {
                    return;
                }

                // A stopped game starts and a paused one continues; a playing game is paused in
                // the else branch.
                if (gameState == STOP || gameState == PAUSE) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    btnStartPause.setImageResource(R.drawable.pause_icon);

                    clearFretboardFrame();

                    if (gameState == STOP) {
                        gameState = PLAY;
                        clearGameFretboard();

                        int startLevel = gms.getStartLevel();

                        // Adds one fret of notes per level up to the chosen start level. For a
                        // start level of 2, fret 0 is added at level 0, then the level is raised
                        // to 1 and 2, adding frets 1 and 2.
                        for (int fret = 0; fret <= startLevel; fret++) {
                            if (fret > 0) {
                                g.setLevel(g.getLevel() + 1);
                            }

                            initGameLevel();
                        }

                        updateLevelView();
                        startGame();
                    } else if (gameState == PAUSE) {
                        g.setIsPaused(false);
                        g.saveState(db);
                        gameState = PLAY;

                        // A pause during a question resumes that same question. The timer restarts
                        // from the whole seconds stored at its last tick, and the view scrolls
                        // back to the asked note. A pause taken between turns asks a new question
                        // instead.
                        if (state == QUESTION) {
                            createCountdown(g.getTimeOut() * 1000);

                            if (questionType != RIGHT_NOTE_QUESTION) {
                                scrollToNote(correctString, correctFret);
                            }
                        } else {
                            startGame();
                        }
                    }
                } else {
                    // During ANSWER the pause is only buffered, and startGame clicks this button
                    // again with PAUSE_NOW, which passes this test.
                    if (state == ANSWER && gameBufferPauseState != PAUSE_NOW) {
                        gameBufferPauseState = PAUSE;

                        return;
                    } else {
                        gameBufferPauseState = -1;
                    }

                    // A button pause saves on a background task, so clicks stay blocked until
                    // saveGame clears this flag.
                    isPauseBtnPressed = true;

                    boolean isByThread = true;

                    doPauseGame(isByThread);
                }
            }
        });

        ImageButton btnGameSettings = (ImageButton) this.findViewById(R.id.btnLocalSettings);
        btnGameSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (gameState == PLAY) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(GameActivity.this);

                    adb.setMessage(R.string.stopGame);
                    adb.setCancelable(false);
                    adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (gameState == PLAY) {
                                stopGame();
                            }

                            startGameSettingsActivity();
                        }
                    });
                    adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    adb.create().show();
                } else {
                    startGameSettingsActivity();
                }
            }
        });

        new SettingsButton(am, this);

        refreshMenus();

        // One tick image for each turn of the longest tour. They are found by the ids tick0 to
        // tick4.
        imgTicks = new ImageView[TOUR_TO_TICKS_ADAPTER + NR_OF_TOUR_TOTAL - 1];

        for (int tick = 0; tick < (TOUR_TO_TICKS_ADAPTER + NR_OF_TOUR_TOTAL - 1); tick++) {
            int id = this.getResources().getIdentifier("tick" + tick, "id", this.getPackageName());

            imgTicks[tick] = (ImageView) this.findViewById(id);
        }

        this.drawTicks();

        // The same asset font is loaded for the score texts, the bonus labels and the best-score
        // frame text.
        gameFontName = "fonts/" + this.getResources().getString(R.string.gameFont);
        Typeface font = Typeface.createFromAsset(this.getAssets(), gameFontName);

        txtBestScore = (TextView) this.findViewById(R.id.bestScore);
        txtBestScore.setTypeface(font);
        updateBestScoreView();

        txtScore = (TextView) this.findViewById(R.id.score);
        txtScore.setTypeface(font);
        updateScoreView();

        txtLevel = (TextView) this.findViewById(R.id.level);
        txtLevel.setTypeface(font);
        updateLevelView();

        drawFretboard();

        df.setFooterSeparatorSize(this);

        // btnNote is only allocated here. setNoteBtn fills it from the current button layout,
        // after any paused game has set questionType.
        btnNote = new Button[Note.NR_OF_NOTES];

        // A game saved while paused is restored here, after drawFretboard has created the cells it
        // redraws. It stays behind the paused frame until the player continues.
        if (g.getIsPaused()) {
            btnStartPause.setImageResource(R.drawable.continue_icon);

            gameState = PAUSE;

            rebuildAndDrawPausedGame(BOTH_REBUILD_AND_DRAW);
            drawFrameText(PAUSED_FRAME);
        }

        setNoteBtn();

        if (am.getStart()) {
            new RateApp(this, am);
            new Banner(this);
        }

        // Runs after the fretboard and buttons exist, and again in onActivityResult whenever they
        // are rebuilt.
        ac.adjustOutsidedActivity(this, df, true);
    }

    /**
     * Handles the replies of the tuning list (0), the game settings (13) and request code 1, which
     * reloads guitar settings. Each branch acts only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the tuning list started by startTuningListActivity.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();

                String selectedTuningName = extras.getString("SELECTED_TUNING_NAME");
                int replyMessage = extras.getInt("REPLY_MESSAGE");

                // The reply is 0 when the tuning is as it was, 1 when it was renamed and 2 when the
                // selected tuning has to be loaded. Only 0 keeps the previous tuning name.
                if (replyMessage != 0) {
                    gms.setTuningName(selectedTuningName);
                    gms.saveActiveTuningName(db);

                    btnTuning.setText(selectedTuningName);
                }

                switch (replyMessage) {
                    case 1:
                        at.setName(selectedTuningName);
                        g.setTuningName(selectedTuningName);
                        break;

                    // Loading the selected tuning discards the paused game and rebuilds the state
                    // for that tuning.
                    case 2:
                        // The old game is saved as not paused before init replaces g with the game
                        // stored for the new tuning.
                        g.setIsPaused(false);
                        g.saveState(db);

                        if (questionType == CUT_NOTES_QUESTION) {
                            resetCutNoteQuestion();
                        }

                        // init loads or creates the game for the selected tuning and, when that
                        // game is not paused, resets the turn state to a stopped game.
                        init();

                        btnStartPause.setImageResource(R.drawable.play_icon);
                        clearFretboardFrame();
                        clearGameFretboard();

                        break;
                }
            }
        } else if (requestCode == 13) {
            // Request code 13 is the game settings screen started by startGameSettingsActivity, so
            // the game settings are reloaded first.
            if (resultCode == Activity.RESULT_OK) {
                gms.load(db);

                int reload = data.getExtras().getInt("RELOAD");

                // A RELOAD reply means a setting other than the start level changed. The buttons
                // are redrawn and, if paused, the right-note texts are redrawn too.
                if (reload == LocalSettingsActivity.RELOAD) {
                    setNoteBtn();

                    if (gameState == PAUSE && questionType == RIGHT_NOTE_QUESTION) {
                        rebuildAndDrawPausedGame(ONLY_DRAW);
                    }
                }
            }
        } else if (requestCode == 1) {
            // Request code 1 replies after guitar settings change. gs is reloaded before the three
            // flags are read, so init and drawFretboard see the new values.
            if (resultCode == Activity.RESULT_OK) {
                gs.load(db);

                Bundle extras = data.getExtras();
                boolean reload = extras.getBoolean("RELOAD");
                boolean toggleFretboardView = extras.getBoolean("TOGGLE_FRETBOARD_VIEW");
                boolean common = extras.getBoolean("COMMON");

                if (reload || toggleFretboardView) {
                    ac.readjustActivityToScreenResolution7strings(getWindow(), gs.getNumberOfStringsTotal(), gs.getLargeFretboardView());
                }

                // Consolidate the changes and let the application update the user interface properly
                if (reload) {
                    // A reload discards the paused game and rebuilds the settings, tuning, note
                    // grid and game for the new guitar settings. Cut-note buttons are removed
                    // first, because they are not part of the regular arrangement.
                    if (questionType == CUT_NOTES_QUESTION) {
                        removeCutNoteQuestionBtns();
                    }

                    g.setIsPaused(false);
                    g.saveState(db);

                    init();

                    btnStartPause.setImageResource(R.drawable.play_icon);
                    clearAllExceptFretboard();
                    refreshMenus();
                }

                if (reload || toggleFretboardView || common) {
                    // init already recomputed the note names on reload, so only the other cases
                    // refresh them from the tuning.
                    if (!reload) {
                        setGuitarNotes();
                    }
                    
                    drawFretboard();

                    // A paused game keeps its saved states and is redrawn on the new fretboard. A
                    // running or stopped game is cleared back to an empty board.
                    if (gameState == PAUSE && !reload) {
                        rebuildAndDrawPausedGame(ONLY_DRAW);
                    } else if (gameState != PAUSE) {
                        clearAllExceptFretboard();
                    }
                }

                if (reload || toggleFretboardView) {
                    setNoteBtn();
                }

                if (reload || toggleFretboardView) {
                    ac.adjustOutsidedActivity(this, df, true);
                }
            }
        }
    }

    /**
     * The dialog is kept in exp so that onPause can dismiss it.
     */
    @Override
    public void onBackPressed() {
        exp = new ExitProgramDialog(am, this, db);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only a running game that is waiting for an answer is paused here; during ANSWER the
        // delayed callbacks keep running. The save runs on the calling thread instead of through
        // SavingData.
        if (gameState == PLAY && state != ANSWER) {
            boolean isByThread = false;

            doPauseGame(isByThread);
        }

        if (this.exp != null) {
            this.exp.dismiss();
        }
    }

    /**
     * Loads everything a game depends on: the game settings, the active tuning, the note grid, and
     * the saved or newly created Game for this tuning and string count. It then resets or keeps
     * the turn state depending on whether that game was paused.
     */
    private void init() {
        gms = new GameSettings(gs.getNumberOfStringsTotal(), db);

        at = new Tuning(gms.getTuningName(), gs.getNumberOfStringsTotal(), db);

        // One GuitarNote per string and fret, for frets 0 to the total inclusive. setGuitarNotes
        // fills each one through df from the active tuning.
        gn = new GuitarNote[gs.getNumberOfStringsTotal()][gs.getNumberOfFretsTotal() + 1];

        for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
            for (int fret = 0; fret < (gs.getNumberOfFretsTotal() + 1); fret++) {
                gn[string][fret] = new GuitarNote();
            }
        }

        setGuitarNotes();

        // Saved games are keyed by tuning name and string count. A new one is inserted on a
        // background task, and a stored one whose fret count differs from the settings is reset.
        if (!db.isExistentGame(gms.getTuningName(), gs.getNumberOfStringsTotal())) {
            g = new Game(gs.getNumberOfStringsTotal());
            g.setTuningName(gms.getTuningName());
            g.setNrOfFrets(gs.getNumberOfFretsTotal());

            new SavingData().execute(INSERT_GAME);
        } else {
            g = new Game(gms.getTuningName(), gs.getNumberOfStringsTotal(), db);

            if (g.getNrOfFrets() != gs.getNumberOfFretsTotal()) {
                g.reset(gs.getNumberOfFretsTotal(), db);
            }
        }

        // Only frets 0 to 3 take part in play. Levels above 3 freeze these frets one by one
        // instead of adding new ones.
        gameActiveNrOfFrets = 3;

        createGame();

        // A paused game keeps its saved values for rebuildAndDrawPausedGame, and only the button
        // buffers are cleared.
        if (!g.getIsPaused()) {
            initGame();
        } else {
            initGameBufferStates();
        }
    }

    /**
     * Recomputes the note and octave of every cell from the active tuning. It runs after a tuning
     * load and after guitar-setting changes that keep the game.
     */
    private void setGuitarNotes() {
        for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
            for (int fret = 0; fret < (gs.getNumberOfFretsTotal() + 1); fret++) {
                df.setGuitarNote(at, gn, string, fret);
            }
        }
    }

    /**
     * Rebuilds the three stacked tables with one cell per string and fret, columns 0 to the total
     * fret count. The background layer sets each cell's size from its image, and the note and
     * bonus layers copy those sizes so the three line up.
     */
    private void drawFretboard() {
        Context context = this.getApplicationContext();

        tlb.removeAllViews();
        tl.removeAllViews();
        tlbs.removeAllViews();

        df.alignFretboard(this);

        int[][] cellHeight = new int[gs.getNumberOfStringsTotal()][gs.getNumberOfFretsTotal() + 1];
        int[][] cellWidth = new int[gs.getNumberOfStringsTotal()][gs.getNumberOfFretsTotal() + 1];

        // Create objects for fretboard background
        for (int row = 0; row < gs.getNumberOfStringsTotal(); row++) {
            TableRow tr = new TableRow(context);

            for (int col = 0; col <= gs.getNumberOfFretsTotal(); col++) {
                RelativeLayout cell = new RelativeLayout(context);

                int imgRes = df.getCellImage(context, row, col, 0);

                df.addCellToRow(cell, tr, context, imgRes);

                // A cell's size is the image's pixel size times the display density, halved in the
                // small view. For example, a 45 px tall image at density 1.5 in the small view
                // gives round(45 * 1.5 / 2) = 34.
                BitmapFactory.Options dimensions = df.getImageSize(this, imgRes);
                int zoomOut = 1;

                if (!gs.getLargeFretboardView()) {
                    zoomOut = 2;
                }

                cell.getLayoutParams().height = cellHeight[row][col] =
                        Math.round(dimensions.outHeight * ac.getDisplayDensity() / zoomOut);
                cell.getLayoutParams().width = cellWidth[row][col] =
                        Math.round(dimensions.outWidth * ac.getDisplayDensity() / zoomOut);
                cell.setSoundEffectsEnabled(false);
            }

            tlb.addView(tr);
        }

        // Create objects for fretboard notes
        for (int row = 0; row < gs.getNumberOfStringsTotal(); row++) {
            TableRow tr = new TableRow(context);
            tr.setClipChildren(false);

            for (int col = 0; col <= gs.getNumberOfFretsTotal(); col++) {
                RelativeLayout cell = new RelativeLayout(context);
                cell.setClipChildren(false);

                // getNoteInCell and getTextInCell read child 0 of these cells as the note image
                // and child 1 as its label.
                df.addCellToRow(cell, tr);

                cell.getLayoutParams().height = cellHeight[row][col];
                cell.getLayoutParams().width = cellWidth[row][col];

                df.drawEmptyNote(context, cell);
                df.drawEmptyTextNote(context, cell);

                cell.setSoundEffectsEnabled(false);

                // Final copies so the click listener knows which string and column it belongs to.
                final int rowf = row;
                final int colf = col;

                cell.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Touches count only while a right-note question is being asked, and only
                        // on columns 0 to 3, the active frets. The listener uses the column as a
                        // fret number, the same way noteList does.
                        if (colf <= 3 && gameState == PLAY && questionType == RIGHT_NOTE_QUESTION
                                && state == QUESTION) {
                            int i;
                            boolean isNoteOfQuestion = false;

                            // Touching one of the two falsely labelled cells is a wrong answer.
                            // Touching any cell other than these and the asked note returns
                            // without effect.
                            for (i = 0; i < 2; i++) {
                                if (noteList.get(selectedIdleNoteList.get(i)).getString() == rowf
                                        && noteList.get(selectedIdleNoteList.get(i)).getFret() == colf) {
                                    isNoteOfQuestion = true;
                                    isCorrect = false;
                                    break;
                                }
                            }

                            if (!isNoteOfQuestion) {
                                if (correctString != rowf || correctFret != colf) {
                                    return;
                                }

                                isCorrect = true;

                                // A correct touch removes the two decoy labels and images and
                                // returns both decoys to idle before scoring.
                                for (i = 0; i < 2; i++) {
                                    int string = noteList.get(selectedIdleNoteList.get(i)).getString();
                                    int fret = noteList.get(selectedIdleNoteList.get(i)).getFret();
                                    noteList.get(selectedIdleNoteList.get(i)).setState(IDLE_NOTE_STATE);
                                    getTextInCell(string, fret).setText(null);

                                    redrawObjectInCell(string, fret, EMPTY_IMG);
                                }
                            }

                            // The value 3 of RIGHT_NOTE_QUESTION is the score for a correct touch.
                            updateScoreAndBonusAndSuccessiveAnswersCount(RIGHT_NOTE_QUESTION);

                            cancelCountDown();

                            state = ANSWER;

                            displayTrueNoteTextOrThisText(correctString, correctFret, -1);

                            // The sound is that of the touched cell, so a decoy plays its own true
                            // note.
                            s.playSoundById(gn[rowf][df.mirrorAdapter(colf)].getOctave(), gn[rowf][df.mirrorAdapter(colf)].getNote());

                            // Recording the touched cell lets postAnswerBtnNoteOrFretboardNote
                            // tell a decoy touch from a timeout, which leaves touched equal to the
                            // asked note.
                            touchedString = rowf;
                            touchedFret = colf;

                            redrawNoteInCell(rowf, colf);

                            postAnswerBtnNoteOrFretboardNote();
                        }
                    }
                });
            }

            tl.addView(tr);
        }

        // Create objects for fretboard bonuses
        for (int row = 0; row < gs.getNumberOfStringsTotal(); row++) {
            TableRow tr = new TableRow(context);
            tr.setClipChildren(false);

            // The bonus layer has a single label per cell, read back as child 0 by getBonusInCell.
            for (int col = 0; col <= gs.getNumberOfFretsTotal(); col++) {
                RelativeLayout cell = new RelativeLayout(context);
                cell.setClipChildren(false);

                df.addCellToRow(cell, tr);

                cell.getLayoutParams().height = cellHeight[row][col];
                cell.getLayoutParams().width = cellWidth[row][col];

                df.drawEmptyTextNote(context, cell);
                cell.setSoundEffectsEnabled(false);
            }

            tlbs.addView(tr);
        }

        // The scroll view is looked up again each time the tables are rebuilt.
        hsv = (HorizontalScrollView) this.findViewById(R.id.scrollFretboard);
        df.updateScroll(hsv);
    }

    private void refreshMenus() {
        btnTuning.setText(at.getName());
    }

    private void createGame() {
        noteList = new ArrayList<ActiveNote>();
    }

    /**
     * Resets the per-game values to a stopped game: level, tour, turn, score, ticks and the
     * question counters go to zero and the countdown back to FIRST_COUNT_DOWN. state becomes IDLE,
     * which makes the pending delayed runnables do nothing.
     */
    private void initGame() {
        initGameBufferStates();

        gameState = STOP;

        correctString = -1;
        correctFret = -1;
        correctNote = -1;
        correctOctave = -1;

        isCorrect = true;
        state = IDLE;

        touchedString = -1;
        touchedFret = -1;

        g.setLevel(0);
        g.setTour(0);
        g.setTurn(0);
        g.setScore(0);
        g.setSuccessiveAnswersCount(0);
        g.setTimeOut(0);

        wrongNotesCnt = 0;
        isWrongRow = false;
        wrongTurnCnt = 0;

        g.initTicks();

        // Emptied here; frets are added again by initGameLevel when the next game starts.
        noteList.clear();

        msecCountdown = FIRST_COUNT_DOWN;
        isDisplayNoteName = false;

        g.setConsecutiveSameWayAnswersCnt(0);
        g.setAnswersSinceIncorrectNoteWasDetectedCnt(0);

        questionType = SIMPLE_QUESTION;
        consecutiveLastQuestionTypeOfRightNoteOrCutNoteCnt = 0;
        lastQuestionTypeOfRightNoteOrCutNote = -1;
    }

    /**
     * Clears the buffered stop and pause and the two click guards without touching the game
     * itself.
     */
    private void initGameBufferStates() {
        gameBufferPauseState = -1;
        gameBufferStopState = -1;

        isPauseBtnPressed = false;
        isDialogEndGameShown = false;
    }

    /**
     * Appends one ActiveNote per string for the fret equal to the level, and only for levels up to
     * 3. Because frets are added in order, a note's index in noteList is strings * fret + string,
     * which nextTour and the wrong-note spreading rely on. On 6 strings, string 2 of fret 3 is
     * index 20.
     */
    private void initGameLevel() {
        if (g.getLevel() <= gameActiveNrOfFrets) {
            for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
                noteList.add(new ActiveNote(
                        string, g.getLevel(), gn[string][df.mirrorAdapter(g.getLevel())].getNote(), gn[string][df.mirrorAdapter(g.getLevel())].getOctave()));
            }
        }
    }

    /**
     * Copies each listed note's state into the game's per-note profile before saving. The note
     * being asked is stored with the ASKED_* state of its question kind, so
     * rebuildAndDrawPausedGame can restore the question.
     */
    private void prepareForSavingPausedGame() {
        g.setIsPaused(true);

        for (int item = 0; item < noteList.size(); item++) {
            int string = noteList.get(item).getString();
            int fret = noteList.get(item).getFret();

            if (state == QUESTION && string == correctString && fret == correctFret) {
                if (questionType == RIGHT_NOTE_QUESTION) {
                    g.getProfileNote(string, fret).setState(ASKED_RIGHT_NOTE_STATE);
                } else if (questionType == WRONG_NOTE_QUESTION) {
                    g.getProfileNote(string, fret).setState(ASKED_WRONG_NOTE_STATE);
                } else {
                    g.getProfileNote(string, fret).setState(ASKED_NOTE_STATE);
                }
            } else {
                g.getProfileNote(string, fret).setState(noteList.get(item).getState());
            }
        }

        // The countdown is stored in whole seconds, so 4000 ms is saved as 4 and read back as
        // 4000.
        g.setCountdown((int) (msecCountdown / 1000));
    }

    /**
     * Restores a paused game from the saved per-note states, or with bothRebuildAndDraw false only
     * redraws them. A rebuild appends notes fret by fret in the order initGameLevel uses and
     * counts the wrong notes. state becomes QUESTION with the matching kind when an asked or decoy
     * note is found; otherwise it stays ANSWER, so continuing asks a new question.
     */
    private void rebuildAndDrawPausedGame(boolean bothRebuildAndDraw) {
        int selectedIdleNoteListPointer = -1;

        if (bothRebuildAndDraw) {
            // A first tick of 2 (wrong) means the saved row is a wrong row, so its wrong ticks
            // among the five are counted back into wrongTurnCnt.
            if (g.getTickState(0) == 2) {
                isWrongRow = true;

                for (int tick = 0; tick < 5; tick++) {
                    if (g.getTickState(tick) == 2) {
                        wrongTurnCnt ++;
                    }
                }
            }

            state = ANSWER;

            msecCountdown = g.getCountdown() * 1000L;
            
            selectedIdleNoteList = new ArrayList<Integer>();
        }

        // Covers frets 0 up to the level, but never past 3.
        for (int fret = 0; fret <= gameActiveNrOfFrets; fret++) {
            if (fret <= g.getLevel()) {
                for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
                    if (bothRebuildAndDraw) {
                        noteList.add(new ActiveNote(
                                string, fret, gn[string][df.mirrorAdapter(fret)].getNote(), gn[string][df.mirrorAdapter(fret)].getOctave()));
                    }

                    if (g.getProfileNote(string, fret).getState() == WRONG_NOTE_STATE) {
                        if (bothRebuildAndDraw) {
                            noteList.get(noteList.size() - 1).setState(WRONG_NOTE_STATE);
                            wrongNotesCnt ++;
                        }

                        redrawObjectInCell(string, fret, WRONG_NOTE_IMG);
                    } else if (g.getProfileNote(string, fret).getState() != ASKED_NOTE_STATE
                            && g.getProfileNote(string, fret).getState() != ASKED_WRONG_NOTE_STATE
                            && g.getProfileNote(string, fret).getState() != ASKED_RIGHT_NOTE_STATE) {
                        if (bothRebuildAndDraw) {
                            noteList.get(noteList.size() - 1).setState(g.getProfileNote(string, fret).getState());
                        }

                        if (g.getProfileNote(string, fret).getState() == WRONG_NOTE_FROZEN_STATE) {
                            redrawObjectInCell(string, fret, STAR_OFF_IMG);
                        } else if (g.getProfileNote(string, fret).getState() == IDLE_NOTE_FROZEN_STATE) {
                            redrawObjectInCell(string, fret, STAR_ON_IMG);
                        } else if (g.getProfileNote(string, fret).getState() == RANDOM_FOR_RIGHT_NOTE_STATE) {
                            if (bothRebuildAndDraw) {
                                state = QUESTION;
                                questionType = RIGHT_NOTE_QUESTION;
                                selectedIdleNoteList.add(noteList.size() - 1);
                            }

                            // Decoys are met in ascending index order, the order in which
                            // startGame stored their false names, so the pointer picks the right
                            // saved name for each one.
                            selectedIdleNoteListPointer ++;

                            redrawNoteInCell(string, fret);
                            displayTrueNoteTextOrThisText(string, fret, g.getRandomNamesForRightNoteQuestion(selectedIdleNoteListPointer));
                        }
                    } else {
                        if (bothRebuildAndDraw) {
                            state = QUESTION;
                        }

                        if (g.getProfileNote(string, fret).getState() == ASKED_NOTE_STATE) {
                            if (bothRebuildAndDraw) {
                                noteList.get(noteList.size() - 1).setState(IDLE_NOTE_STATE);
                                questionType = SIMPLE_QUESTION;

                                // An asked note restores a cut-notes question when the same-way
                                // counter had reached 3, and a simple question otherwise.
                                if (Math.abs(g.getConsecutiveSameWayAnswersCnt()) >= CONSECUTIVE_SAME_WAY_ANSWERS_CNT_TOTAL) {
                                    questionType = CUT_NOTES_QUESTION;
                                }
                            }

                            redrawObjectInCell(string, fret, ASKED_NOTE_IMG);
                        } else if (g.getProfileNote(string, fret).getState() == ASKED_RIGHT_NOTE_STATE) {
                            if (bothRebuildAndDraw) {
                                noteList.get(noteList.size() - 1).setState(IDLE_NOTE_STATE);
                                questionType = RIGHT_NOTE_QUESTION;
                            }

                            redrawNoteInCell(string, fret);
                            displayTrueNoteTextOrThisText(string, fret, -1);
                        } else {
                            // ASKED_WRONG_NOTE_STATE: the note being asked again is itself wrong,
                            // so it counts toward wrongNotesCnt.
                            if (bothRebuildAndDraw) {
                                questionType = WRONG_NOTE_QUESTION;
                                wrongNotesCnt ++;
                                noteList.get(noteList.size() - 1).setState(WRONG_NOTE_STATE);
                            }

                            redrawNoteInCell(string, fret);
                        }

                        // Restores the asked position, with touched equal to it, as startGame sets
                        // it before a question.
                        if (bothRebuildAndDraw) {
                            touchedString = string;
                            correctString = string;
                            touchedFret = fret;
                            correctFret = fret;
                            correctNote = gn[string][df.mirrorAdapter(fret)].getNote();
                            correctOctave = gn[string][df.mirrorAdapter(fret)].getOctave();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the images and labels on the active frets and redraws the scores and ticks from g,
     * which is how a new game starts from an empty board.
     */
    private void clearGameFretboard()
    {
        for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
            for (int fret = 0; fret <= gameActiveNrOfFrets; fret++) {
                this.redrawObjectInCell(string, fret, EMPTY_IMG);
                this.getTextInCell(string, fret).setText(null);
            }
        }

        this.updateAllScoresAndLevelView();
        this.drawTicks();
    }

    /**
     * Draws the tick row from the saved tick states (0 pending, 1 correct, 2 wrong) and hides the
     * ticks beyond the current tour's turn count. In tour 1, ticks 0 to 3 show and tick 4 is
     * hidden.
     */
    private void drawTicks() {
        for (int tick = 0; tick < (TOUR_TO_TICKS_ADAPTER + NR_OF_TOUR_TOTAL - 1); tick++) {
            int resId = R.drawable.ok;

            if (g.getTickState(tick) == 0) {
                resId = R.drawable.ok_n;
            } else if (g.getTickState(tick) == 2) {
                resId = R.drawable.wrong;
            }

            if (tick >= (g.getTour() + TOUR_TO_TICKS_ADAPTER)) {
                imgTicks[tick].setVisibility(View.GONE);
            } else {
                imgTicks[tick].setVisibility(View.VISIBLE);
                imgTicks[tick].setImageResource(resId);
            }
        }
    }

    /**
     * Asks the next question when the game is playing. A buffered stop or pause is handled first
     * by clicking the matching button again, and then no question is asked. Otherwise it draws a
     * random idle note other than the last one, chooses the question kind from the counters, draws
     * the asked note and any labels, plays its sound and starts the countdown.
     */
    private void startGame() {
        if (gameBufferStopState == STOP) {
            gameBufferStopState = STOP_NOW;
            btnStop.performClick();

            // A buffered stop only asks whether to stop; No asks the next question then.
            return;
        } else if (gameBufferPauseState == PAUSE) {
            gameBufferPauseState = PAUSE_NOW;
            btnStartPause.performClick();

            // After a buffered pause no new question is asked.
            return;
        }

        if (gameState == PLAY) {
            state = QUESTION;

            int prevRandNote = g.getRandNote();
            boolean foundNote = false;

            // Draws indices until one is idle and differs from the previous question. If the
            // repeat is the only idle note left, the tour ends at once through nextTour instead.
            do {
                g.setRandNote(rand.nextInt(noteList.size()));

                if (noteList.get(g.getRandNote()).getState() == IDLE_NOTE_STATE) {
                    foundNote = true;

                    if (prevRandNote == g.getRandNote()) {
                        foundNote = false;

                        boolean isOnlyOneIdleNote = true;
                        int noteCnt = 0;

                        for (int note = 0; note < noteList.size(); note++) {
                            if (noteList.get(note).getState() == IDLE_NOTE_STATE) {
                                noteCnt ++;

                                if (noteCnt > 1) {
                                    isOnlyOneIdleNote = false;

                                    break;
                                }
                            }
                        }

                        if (isOnlyOneIdleNote) {
                            state = ANSWER;

                            nextTour(
                                    noteList.get(g.getRandNote()).getString(), noteList.get(g.getRandNote()).getFret());

                            return;
                        }
                    }
                }
            } while (!foundNote);

            correctString = noteList.get(g.getRandNote()).getString();
            correctFret = noteList.get(g.getRandNote()).getFret();
            correctNote = noteList.get(g.getRandNote()).getNote();
            correctOctave = noteList.get(g.getRandNote()).getOctave();

            // Simple unless one of the two counters below calls for another kind.
            questionType = SIMPLE_QUESTION;

            // The counter grows by one for each correct simple or wrong-note answer and shrinks by
            // one for each wrong one. At a net of +3 or -3 a cut-note or right-note question is
            // asked instead.
            if (Math.abs(g.getConsecutiveSameWayAnswersCnt()) >= CONSECUTIVE_SAME_WAY_ANSWERS_CNT_TOTAL) {
                Random rand = new Random();
                // 0: cut notes question, 1: right note question
                int qType = rand.nextInt(2);

                // The same special type may repeat at most twice. On the third draw in a row of
                // one type, the other type is forced and the run count restarts.
                if (lastQuestionTypeOfRightNoteOrCutNote == qType) {
                    consecutiveLastQuestionTypeOfRightNoteOrCutNoteCnt ++;

                    if (consecutiveLastQuestionTypeOfRightNoteOrCutNoteCnt >= CONSECUTIVE_QUESTION_TYPE_OF_RIGHT_NOTE_OR_CUT_NOTE_CNT_TOTAL) {
                        consecutiveLastQuestionTypeOfRightNoteOrCutNoteCnt = 0;

                        if (qType == 0) {
                            qType = 1;
                        } else {
                            qType = 0;
                        }
                    }
                } else {
                    consecutiveLastQuestionTypeOfRightNoteOrCutNoteCnt = 0;
                }

                lastQuestionTypeOfRightNoteOrCutNote = qType;

                if (qType == 1) {
                    questionType = RIGHT_NOTE_QUESTION;

                    // Decoy candidates are the idle notes other than the asked one.
                    ArrayList<Integer> allIdleNoteList = new ArrayList<Integer>();

                    for (int item = 0; item < noteList.size(); item++) {
                        if (item != g.getRandNote() && noteList.get(item).getState() == IDLE_NOTE_STATE) {
                            allIdleNoteList.add(item);
                        }
                    }

                    // With fewer than two other idle notes no right-note question can be built, so
                    // a cut-notes question is asked and the run count restarts.
                    if (allIdleNoteList.size() >= 2) {
                        Collections.shuffle(allIdleNoteList);

                        selectedIdleNoteList = new ArrayList<Integer>();

                        int i;

                        for (i = 0; i < 2; i++) {
                            selectedIdleNoteList.add(allIdleNoteList.get(i));
                        }

                        // Ascending order is the order in which rebuildAndDrawPausedGame meets the
                        // decoys after a restore, so the false names stored by position stay
                        // matched to their cells.
                        Collections.sort(selectedIdleNoteList);

                        int rNoteIdx;

                        for (i = 0; i < 2; i++) {
                            // Each decoy gets a random note name other than its true one, kept in
                            // g so it can be drawn and saved.
                            rNoteIdx = getRandomNoteNameExcept(noteList.get(selectedIdleNoteList.get(i)).getNote());

                            noteList.get(selectedIdleNoteList.get(i)).setState(RANDOM_FOR_RIGHT_NOTE_STATE);
                            g.setRandomNamesForRightNoteQuestion(i, rNoteIdx);
                        }
                    } else {
                        qType = 0;

                        consecutiveLastQuestionTypeOfRightNoteOrCutNoteCnt = 0;
                        lastQuestionTypeOfRightNoteOrCutNote = qType;
                    }
                }

                // setNoteBtn sees CUT_NOTES_QUESTION and replaces the regular buttons with the few
                // chosen by drawNoteBtn.
                if (qType == 0) {
                    questionType = CUT_NOTES_QUESTION;

                    setNoteBtn();
                }
            } else if (g.getAnswersSinceIncorrectNoteWasDetectedCnt() >= ANSWERS_SINCE_INCORRECT_NOTE_WAS_DETECTED_CNT_TOTAL) {
                if (wrongNotesCnt == 0) {
                    g.setAnswersSinceIncorrectNoteWasDetectedCnt(0);
                } else {
                    ArrayList<Integer> wrongNoteList = new ArrayList<Integer>();

                    for (int item = 0; item < noteList.size(); item++) {
                        if (noteList.get(item).getState() == WRONG_NOTE_STATE) {
                            wrongNoteList.add(item);
                        }
                    }

                    if (wrongNoteList.size() > 0) {
                        Random rand = new Random();
                        int wrongNote = rand.nextInt(wrongNoteList.size());

                        if (wrongNoteList.get(wrongNote) != prevRandNote) {
                            questionType = WRONG_NOTE_QUESTION;

                            correctString = noteList.get(wrongNoteList.get(wrongNote)).getString();
                            correctFret = noteList.get(wrongNoteList.get(wrongNote)).getFret();
                            correctNote = noteList.get(wrongNoteList.get(wrongNote)).getNote();
                            correctOctave = noteList.get(wrongNoteList.get(wrongNote)).getOctave();

                            g.setRandNote(wrongNoteList.get(wrongNote));
                        }
                    }
                }
            }

            // For button answers and timeouts, the touched position is the asked note itself.
            touchedString = correctString;
            touchedFret = correctFret;

            if (questionType != RIGHT_NOTE_QUESTION) {
                redrawNoteInCell(correctString, correctFret);
                scrollToNote(correctString, correctFret);
            } else {
                // A right-note question draws the asked note with its true name and both decoys
                // with their false names, then scrolls to the lowest fret of the three.
                int fret;
                int minFret = correctFret;
                int stringOfMinFret = correctString;
                int string;

                redrawNoteInCell(correctString, correctFret);
                displayTrueNoteTextOrThisText(correctString, correctFret, -1);

                for (int i = 0; i < 2; i++) {
                    string = noteList.get(selectedIdleNoteList.get(i)).getString();
                    fret = noteList.get(selectedIdleNoteList.get(i)).getFret();

                    if (fret < minFret) {
                        minFret = fret;
                        stringOfMinFret = string;
                    }

                    redrawNoteInCell(string, fret);
                    displayTrueNoteTextOrThisText(string, fret, g.getRandomNamesForRightNoteQuestion(i));
                }

                scrollToNote(stringOfMinFret, minFret);
            }

            // Play the asked guitar note
            s.playSoundById(
                    gn[correctString][df.mirrorAdapter(correctFret)].getOctave(), gn[correctString][df.mirrorAdapter(correctFret)].getNote());

            // Uses the time of the current level, not the seconds saved at a pause.
            createCountdown(msecCountdown);
        }
    }

    /**
     * Starts a timer of msec that ticks once per second. Each tick stores the whole seconds left
     * in g, so a pause can resume from that value. When time runs out the answer counts as wrong
     * and takes the same post-answer path as a wrong button.
     */
    private void createCountdown(long msec) {
        // Countdown for the answer
        cdt = new CountDownTimer(msec, 1000) {
            public void onTick(long millisUntilFinished){
                // A tick that arrives after a pause or stop cancels the timer.
                if (gameState != PLAY) {
                    cdt.cancel();

                    return;
                }

                // Integer division truncates, so 2999 ms left gives 2.
                int sec = (int) millisUntilFinished / 1000;

                g.setTimeOut(sec);

                // Display the remaining seconds close to note on guitar fretboard
                if (msecCountdown > SECOND_COUNT_DOWN && sec <= 3
                        && questionType != RIGHT_NOTE_QUESTION) {
                    TextView tv = getTextInCell(correctString, correctFret);

                    tv.setText(String.valueOf(sec));
                    tv.setTextAppearance(getApplicationContext(), R.style.standardNoteText);
                    tv.setShadowLayer(1.0f, 1.0f, 1.0f, getResources().getColor(R.color.noteShadow));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, df.getNoteTextSize(gms.getFontSizeOnFretboard()));
                }
            }

            public void onFinish(){
                // touched stays on the asked note, which the right-note handling reads as a
                // timeout.
                state = ANSWER;
                isCorrect = false;

                // Display the wrong note in game fretboard
                getTextInCell(correctString, correctFret).setText(null);
                redrawNoteInCell(correctString, correctFret);

                // The successive-answer count restarts, as for any wrong answer.
                g.setSuccessiveAnswersCount(0);
                g.setTimeOut(0);

                // Play final actions for answer
                postAnswerBtnNoteOrFretboardNote();
            }
        };
        cdt.start();
    }

    /**
     * Compares the score with the best one, and on a higher score saves it and refreshes the
     * best-score text.
     */
    private boolean isBestScoreAndUpdateViewIfSo() {
        boolean isBestScore = false;

        if (g.getBestScore() < g.getScore()) {
            g.setBestScore(g.getScore());
            g.saveBestScore(db);

            isBestScore = true;

            updateBestScoreView();
        }

        return isBestScore;
    }

    /**
     * Ends the game as lost. It cancels the timer, restores the regular buttons, and shows the
     * game-over frame, which also records a new best score. initGame then sets state to IDLE, so
     * pending delayed steps do nothing.
     */
    public void stopGame() {
        btnStartPause.setImageResource(R.drawable.play_icon);

        cancelCountDown();

        if (questionType == CUT_NOTES_QUESTION) {
            resetCutNoteQuestion();
        }

        Animation scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_level);
        LinearLayout llGameFrame = drawFrameText(GAME_OVER_FRAME);

        llGameFrame.startAnimation(scaleAnimation);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initGame();

        // Game over sound
        s.playGameSoundById(Sound.GAME_OVER, gms.getSfxVolume());
    }

    /**
     * Ends the game as won after the last fret has been frozen, with the same reset and best-score
     * check as stopGame.
     */
    private void gameFinished() {
        btnStartPause.setImageResource(R.drawable.play_icon);

        if (questionType == CUT_NOTES_QUESTION) {
            resetCutNoteQuestion();
        }

        int string, fret;

        // Frozen wrong notes show their image again together with their true name on the finished
        // board.
        for (int item = 0; item < noteList.size(); item++) {
            string = noteList.get(item).getString();
            fret = noteList.get(item).getFret();

            if (noteList.get(item).getState() == WRONG_NOTE_FROZEN_STATE) {
                redrawObjectInCell(string, fret, WRONG_NOTE_IMG);
                displayTrueNoteTextOrThisText(string, fret, -1);
            }
        }

        Animation scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_level);
        LinearLayout llGameFrame = drawFrameText(GAME_FINISHED_FRAME);

        llGameFrame.startAnimation(scaleAnimation);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initGame();

        // Game finished sound
        s.playGameSoundById(Sound.YOU_WIN, gms.getSfxVolume());
    }

    /**
     * Inflates a frame over the fretboard in frameLayout, with the image for the frame kind, and
     * returns it so the caller can animate it. clearFretboardFrame removes these frames again.
     */
    private LinearLayout drawFrameText(int frameType) {
        int frameId = -1;

        switch (frameType) {
            case GAME_OVER_FRAME:
                frameId = R.drawable.game_over;
                break;

            case PAUSED_FRAME:
                frameId = R.drawable.paused;
                break;

            case GAME_FINISHED_FRAME:
                frameId = R.drawable.you_win;
                break;
        }

        FrameLayout fl = (FrameLayout) this.findViewById(R.id.frameLayout);

        View view = this.getLayoutInflater().inflate(R.layout.frm_game, fl, false);

        fl.addView(view);

        LinearLayout llGameFrame = (LinearLayout) this.findViewById(R.id.llGameFrame);
        TextView textView = (TextView) this.findViewById(R.id.tvGameFrame);

        Drawable top = this.getResources().getDrawable(frameId);
        textView.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);

        ((ImageView) this.findViewById(R.id.ivGameLevel)).setVisibility(View.GONE);
        ((TextView) this.findViewById(R.id.tvNewLevel)).setVisibility(View.GONE);

        boolean isBestScore = false;

        // A pause never updates the best score; game over and game finished do.
        if (frameType != PAUSED_FRAME) {
            isBestScore = isBestScoreAndUpdateViewIfSo();
        }

        if (isBestScore) {
            textView.setText(this.getResources().getString(R.string.gameNewBest, g.getBestScore()));
            textView.setShadowLayer(1.6f, 1.5f, 1.3f, 0xff000000);

            Typeface font = Typeface.createFromAsset(this.getAssets(), gameFontName);
            textView.setTypeface(font);
        } else {
            textView.setText(null);
        }

        return llGameFrame;
    }

    /**
     * Labels a cell with a note name: the true name at that position when note is -1, otherwise
     * the given note index. Every label drawn while a right-note question is asked gets the
     * reverse text style, the true one and the false ones alike.
     */
    private void displayTrueNoteTextOrThisText(int string, int fret, int note) {
        TextView tv = getTextInCell(string, fret);

        int noteIdx = note;

        if (note == -1) {
            noteIdx = gn[string][df.mirrorAdapter(fret)].getNote();
        }

        tv.setText(
                Note.getName(noteIdx, gms.getAccidentalSymbol(), gms.getNoteNaming()));

        if (questionType == RIGHT_NOTE_QUESTION && state == QUESTION) {
            tv.setTextAppearance(getApplicationContext(), R.style.reverseNoteText);
            tv.setShadowLayer(0.0f, 0.0f, 0.0f, getResources().getColor(R.color.noteShadow));
        } else {
            tv.setTextAppearance(getApplicationContext(), R.style.standardNoteText);
            tv.setShadowLayer(1.0f, 1.0f, 1.0f, getResources().getColor(R.color.noteShadow));
        }

        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, df.getNoteTextSize(gms.getFontSizeOnFretboard()));
    }

    /**
     * Empties the asked cell and forgets the asked and touched positions before a new turn, and
     * sets isCorrect back to true.
     */
    private void drawClear(int string, int fret) {
        redrawObjectInCell(string, fret, EMPTY_IMG);

        correctString = -1;
        correctFret = -1;
        correctNote = -1;
        correctOctave = -1;

        touchedString = -1;
        touchedFret = -1;

        isCorrect = true;
    }

    /**
     * Scrolls the fretboard so the cell of this note is fully visible. A cell not visible at all
     * is scrolled to directly.
     */
    private void scrollToNote(int string, int fret) {
        TableRow trow = (TableRow) tl.getChildAt(string);
        RelativeLayout cell = (RelativeLayout) trow.getChildAt(df.mirrorAdapter(fret));
        Rect rect = new Rect();

        boolean isVisible = cell.getLocalVisibleRect(rect);

        if (!isVisible) {
            hsv.scrollTo(rect.left, 0);
        } else {
            // A partly visible cell is moved by one cell width: to the right when its visible part
            // starts at its left edge (rect.left 0), otherwise to the left.
            if (rect.width() < cell.getWidth()) {
                int sign = -1;

                if (rect.left == 0) {
                    sign = 1;
                }

                hsv.scrollBy(cell.getWidth() * sign, 0);
            }
        }
    }

    private void redrawNoteInCell(int string, int fret) {
        TableRow trow = (TableRow) tl.getChildAt(string);

        RelativeLayout cell = (RelativeLayout) trow.getChildAt(df.mirrorAdapter(fret));

        ImageView iv = (ImageView)cell.getChildAt(0);

        drawNote(iv);
    }

    /**
     * Picks the ball image from the turn state: after an answer, the ok ball for a correct answer
     * and the plain ball for a wrong one; while asking, one image per question kind; otherwise
     * none.
     */
    private void drawNote(ImageView iv) {
        if (state == ANSWER) {
            if (isCorrect) {
                iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.ball_int_ok_1 : R.drawable.ball_int_ok);
            } else {
                iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.ball_1 : R.drawable.ball);
            }
        } else if (state == QUESTION) {
            if (questionType == WRONG_NOTE_QUESTION) {
                iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.ball_blue3_1 : R.drawable.ball_blue3);
            } else if (questionType == RIGHT_NOTE_QUESTION) {
                iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.ball_yellow_1 : R.drawable.ball_yellow);
            } else {
                iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.ball_int1_1 : R.drawable.ball_int1);
            }
        } else {
            iv.setImageResource(0);
        }
    }

    /**
     * The three cell getters map the fret through mirrorAdapter to the table column, the same
     * mapping used when the tables were built.
     */
    private ImageView getNoteInCell(int string, int fret) {
        TableRow trow = (TableRow) tl.getChildAt(string);

        RelativeLayout cell = (RelativeLayout) trow.getChildAt(df.mirrorAdapter(fret));

        return (ImageView) cell.getChildAt(0);
    }

    private TextView getTextInCell(int string, int fret) {
        TableRow trow = (TableRow) tl.getChildAt(string);

        RelativeLayout cell = (RelativeLayout) trow.getChildAt(df.mirrorAdapter(fret));

        return (TextView) cell.getChildAt(1);
    }

    private TextView getBonusInCell(int string, int fret) {
        TableRow trow = (TableRow) tlbs.getChildAt(string);

        RelativeLayout cell = (RelativeLayout) trow.getChildAt(df.mirrorAdapter(fret));

        return (TextView) cell.getChildAt(0);
    }

    /**
     * Sets the note image of a cell to one of the *_IMG codes; an unknown code leaves the image as
     * it was.
     */
    private void redrawObjectInCell(int string, int fret, int img) {
        TableRow trow = (TableRow) tl.getChildAt(string);
        RelativeLayout cell = (RelativeLayout) trow.getChildAt(df.mirrorAdapter(fret));
        ImageView iv = (ImageView) cell.getChildAt(0);

        switch (img) {
            case STAR_IMG:
                iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.star_1 : R.drawable.star);
                break;

            case CORRECT_NOTE_IMG:
                iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.ball_int_ok_1 : R.drawable.ball_int_ok);
                break;

            case WRONG_NOTE_IMG:
                iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.ball_1 : R.drawable.ball);
                break;

            case ASKED_NOTE_IMG:
                iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.ball_int1_1 : R.drawable.ball_int1);
                break;

            case EMPTY_IMG:
                iv.setImageResource(0);
                break;

            case STAR_OFF_IMG:
                iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.star_off_1 : R.drawable.star_off);
                break;

            case STAR_ON_IMG:
                iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.star_on_1 : R.drawable.star_on);
                break;
        }
    }

    /**
     * Lays out the answer buttons and binds their clicks. Outside cut-notes questions df draws the
     * regular arrangement, and a changed arrangement is saved; during one, drawNoteBtn shows only
     * a few buttons. Listeners are bound again every time, because the buttons may be new views.
     */
    private void setNoteBtn() {
        boolean isBtnArrangeChanged = false;

        if (questionType != CUT_NOTES_QUESTION) {
            isBtnArrangeChanged = df.drawNoteBtn(this, gms, btnNote);

            if (isBtnArrangeChanged) {
                gms.saveNoteBtnArrange(db);
            }
        } else {
            drawNoteBtn(gms);
        }

        for (int note = 0; note < Note.NR_OF_NOTES; note++) {
            final int notef = note;

            btnNote[note].setSoundEffectsEnabled(false);
            btnNote[note].setTransformationMethod(null);
            btnNote[note].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Check the user note selected, if correct score +1
                    if (gameState == PLAY && state == QUESTION && questionType != RIGHT_NOTE_QUESTION) {
                        // Right-note questions are answered on the fretboard, so the buttons
                        // ignore them.
                        cancelCountDown();

                        state = ANSWER;
                        // The sound is the pressed name at the asked octave, so a wrong press is
                        // heard as such.
                        s.playSoundById(correctOctave, notef);
                        isCorrect = (notef == correctNote);

                        updateScoreAndBonusAndSuccessiveAnswersCount(1);

                        redrawNoteInCell(correctString, correctFret);

                        postAnswerBtnNoteOrFretboardNote();
                    }
                }
            });
        }
    }

    /**
     * Records an answer on the tick row, updates the question counters and animates. After
     * TIME_OUT_TICK_ANIMATION it applies the answer's effect on the notes and calls
     * finalPostAnswer. The first answer of a row sets tick 0 and decides whether the row is a
     * wrong row. In a normal row a correct answer adds an ok tick and a wrong one removes the last
     * tick. In a wrong row a wrong answer adds a wrong tick and a correct one clears the row back
     * to turn 0.
     */
    private void postAnswerBtnNoteOrFretboardNote() {
        int resId;
        int animTurn;
        int multiAnimation = 0;

        if (g.getTurn() == 0) {
            if (isCorrect) {
                resId = R.drawable.ok;

                g.setTickState(g.getTurn(), 1);

            } else {
                resId = R.drawable.wrong;

                g.setTickState(g.getTurn(), 2);
                isWrongRow = true;
                wrongTurnCnt ++;
            }

            animTurn = g.getTurn();

            g.setTurn(g.getTurn() + 1);
        } else {
            if (isCorrect) {
                if (!isWrongRow) {
                    resId = R.drawable.ok;

                    g.setTickState(g.getTurn(), 1);

                    animTurn = g.getTurn();

                    g.setTurn(g.getTurn() + 1);
                } else {
                    // Example: with two wrong ticks (turn 2), the turn drops to 1, ticks 1 and 0
                    // are reset, multiAnimation becomes 1, and the loop below animates ticks 1 and
                    // 0.
                    resId = R.drawable.ok_n;

                    g.setTurn(g.getTurn() - 1);
                    g.setTickState(g.getTurn(), 0);

                    for (int turn = 0; turn < g.getTurn(); turn++) {
                        g.setTickState(turn, 0);
                        multiAnimation ++;
                    }

                    isWrongRow = false;
                    wrongTurnCnt = 0;

                    animTurn = g.getTurn();

                    g.setTurn(0);
                }
            } else {
                // Example: ok ticks at 0 and 1 (turn 2) become turn 1 with tick 1 reset, so the
                // row loses one tick and tick 1 is animated.
                if (!isWrongRow) {
                    resId = R.drawable.ok_n;

                    g.setTurn(g.getTurn() - 1);
                    g.setTickState(g.getTurn(), 0);

                    animTurn = g.getTurn();
                } else {
                    resId = R.drawable.wrong;

                    g.setTickState(g.getTurn(), 2);
                    wrongTurnCnt ++;

                    animTurn = g.getTurn();

                    g.setTurn(g.getTurn() + 1);
                }
            }
        }

        // Special questions do not move the same-way counter; their reset functions set it back to
        // 0 instead.
        if (questionType != CUT_NOTES_QUESTION && questionType != RIGHT_NOTE_QUESTION) {
            if (isCorrect) {
                g.setConsecutiveSameWayAnswersCnt(g.getConsecutiveSameWayAnswersCnt() + 1);
            } else {
                g.setConsecutiveSameWayAnswersCnt(g.getConsecutiveSameWayAnswersCnt() - 1);
            }
        }

        // This count grows only while wrong notes exist, and drops to 0 when none are left.
        if (questionType != WRONG_NOTE_QUESTION) {
            if (wrongNotesCnt > 0) {
                g.setAnswersSinceIncorrectNoteWasDetectedCnt(g.getAnswersSinceIncorrectNoteWasDetectedCnt() + 1);
            } else {
                g.setAnswersSinceIncorrectNoteWasDetectedCnt(0);
            }
        }

        // Animate the tick corresponding to the answer
        Animation tickAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_animation);
        // Animates the ticks from animTurn down to animTurn - multiAnimation, which is one tick
        // except after a wrong row has been wiped.
        int turn = animTurn;

        while (turn > animTurn - 1 - multiAnimation) {
            imgTicks[turn].setImageResource(resId);
            imgTicks[turn].startAnimation(tickAnimation);

            turn --;
        }

        if (!isCorrect) {
            Animation wrongAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_animation_mare_mic);

            // A right-note miss clears all three labels. When touched equals the asked note,
            // nothing was touched (the time ran out), so the negative ending runs now without the
            // tick delay. Otherwise the touched decoy gets the wrong-answer animation.
            if (questionType == RIGHT_NOTE_QUESTION) {
                getTextInCell(correctString, correctFret).setText(null);

                int string, fret;

                for (int i = 0; i < 2; i++) {
                    string = noteList.get(selectedIdleNoteList.get(i)).getString();
                    fret = noteList.get(selectedIdleNoteList.get(i)).getFret();

                    getTextInCell(string, fret).setText(null);
                }

                if (touchedString == correctString && touchedFret == correctFret) {
                    resetRightNoteQuestion();
                    negativeFinalOfRightNoteQuestion();

                    return;
                } else {
                    getNoteInCell(touchedString, touchedFret).startAnimation(wrongAnimation);
                }
            } else {
                scrollToNote(correctString, correctFret);
                getNoteInCell(correctString, correctFret).startAnimation(wrongAnimation);
            }
        }

        // The new thread only schedules the runnable. It runs on the main thread, because the
        // Handler was created there, once TIME_OUT_TICK_ANIMATION has passed.
        Handler handler = new Handler();

        new Thread() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (state != IDLE) { // If the game was not stopped meanwhile
                            boolean isNoteAlreadyDisplayed = false;

                            // A missed simple or cut-notes question marks the asked note wrong; a
                            // cut-notes question also gets its regular buttons back.
                            if (questionType == SIMPLE_QUESTION || questionType == CUT_NOTES_QUESTION) {
                                if (!isCorrect) {
                                    noteList.get(g.getRandNote()).setState(WRONG_NOTE_STATE);

                                    wrongNotesCnt ++;
                                }

                                // Restore the regular note buttons
                                if (questionType == CUT_NOTES_QUESTION) {
                                    resetCutNoteQuestion();
                                }
                            } else if (questionType == WRONG_NOTE_QUESTION) {
                                // A wrong-note question is always followed by a simple one, and
                                // the answers-since-wrong count restarts.
                                questionType = SIMPLE_QUESTION;

                                g.setAnswersSinceIncorrectNoteWasDetectedCnt(0);

                                if (!isCorrect) {
                                    // Set the note state and display it
                                    noteList.get(g.getRandNote()).setState(WRONG_NOTE_STATE);
                                    displayCorrectOrTouchedNoteName(PLAY, false);

                                    isNoteAlreadyDisplayed = true;

                                    // Mark the notes around the wrong note as wrong too
                                    int endString = correctString;
                                    int beginString = endString;
                                    int endFret = correctFret;
                                    int beginFret = endFret;
                                    int string, fret, i;

                                    // The window is 3x3 around the asked note. It is cut to the
                                    // existing strings, to frets up to the level and at most 3,
                                    // and in extra levels kept off frozen frets: from level 5 on
                                    // the frets below level - 4 are frozen, so a window that would
                                    // start there starts at the asked fret.
                                    if (beginString > 0) {
                                        beginString --;
                                    }

                                    if (endString < gs.getNumberOfStringsTotal() - 1) {
                                        endString ++;
                                    }

                                    if (beginFret > 0) {
                                        beginFret --;

                                        if (g.getLevel() > gameActiveNrOfFrets) {
                                            if (beginFret < g.getLevel() - gameActiveNrOfFrets - 1) {
                                                beginFret = correctFret;
                                            }
                                        }
                                    }

                                    if (endFret < gameActiveNrOfFrets) {
                                        endFret ++;

                                        if (endFret > g.getLevel()) {
                                            endFret = g.getLevel();
                                        }
                                    }

                                    Animation wrongAnimation = AnimationUtils.loadAnimation(GameActivity.this, R.anim.scale_animation_mare_mic);
                                    boolean foundWrongNotesAround = false;

                                    for (fret = beginFret; fret < endFret + 1; fret++) {
                                        for (string = beginString; string < endString + 1; string++) {
                                            // Uses the fret-major index order of noteList; notes
                                            // already wrong are skipped, including the asked one.
                                            i = gs.getNumberOfStringsTotal() * fret + string;

                                            if (noteList.get(i).getState() != WRONG_NOTE_STATE) {
                                                wrongNotesCnt ++;
                                                foundWrongNotesAround = true;

                                                noteList.get(i).setState(WRONG_NOTE_STATE);
                                                redrawObjectInCell(string, fret, WRONG_NOTE_IMG);
                                                getNoteInCell(string, fret).startAnimation(wrongAnimation);
                                            }
                                        }
                                    }

                                    // Only when new neighbours turned wrong does the wrong-notes
                                    // animation get its delay. Otherwise the answer goes on
                                    // straight to finalPostAnswer with the name already shown.
                                    if (foundWrongNotesAround) {
                                        // Wrong notes detected sound
                                        s.playGameSoundById(Sound.WRONG, gms.getSfxVolume());

                                        final boolean isNoteAlreadyDisplayedf = isNoteAlreadyDisplayed;

                                        Handler handler = new Handler();

                                        new Thread() {
                                            @Override
                                            public void run() {
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finalPostAnswer(isNoteAlreadyDisplayedf);
                                                    }
                                                }, TIME_OUT_WRONG_NOTES_ANIMATION);
                                            }
                                        }.start();

                                        return;
                                    }
                                } else {
                                    // A correct answer to a wrong-note question heals that note
                                    // back to idle.
                                    if (wrongNotesCnt > 0) {
                                        wrongNotesCnt --;
                                    }

                                    noteList.get(g.getRandNote()).setState(IDLE_NOTE_STATE);
                                }
                            } else if (questionType == RIGHT_NOTE_QUESTION) {
                                // Whatever the answer, the next question is simple and the
                                // same-way counter restarts.
                                resetRightNoteQuestion();

                                if (!isCorrect) {
                                    displayCorrectOrTouchedNoteName(PLAY, true);
                                    negativeFinalOfRightNoteQuestion();

                                    return;
                                }

                                getTextInCell(correctString, correctFret).setText(null);
                            }

                            finalPostAnswer(isNoteAlreadyDisplayed);
                        }
                    }
                }, TIME_OUT_TICK_ANIMATION);
            }
        }.start();
    }

    /**
     * Moves on after an answer. A correct one ends the tour once the turn reaches the tour's turn
     * count; otherwise it clears the asked note and asks again. A wrong one ends the game when
     * every still-playable note is wrong or the wrong row reaches three ticks; otherwise the asked
     * note's name fades in and a new turn follows after a delay.
     */
    private void finalPostAnswer(boolean isNoteAlreadyDisplayed) {
        if (isCorrect) {
            // If this is last turn
            if (g.getTurn() >= (g.getTour() + TOUR_TO_TICKS_ADAPTER)) {
                // The turn has reached tour + 3, e.g. 4 in tour 1, so that tour is complete.
                nextTour(correctString, correctFret); // Start new tour
            } else {
                drawClear(correctString, correctFret);
                startGame(); // Start new turn
            }
        } else {
            // Frozen frets leave play, so their notes are subtracted. At level 6 on 6 strings,
            // wrongAdapter is (6 - 1 - 3) * 6 = 12, so with 24 listed notes the game ends at 12
            // wrong notes.
            int wrongAdapter = 0;

            if (g.getLevel() > gameActiveNrOfFrets) {
                wrongAdapter = (g.getLevel() - 1 - gameActiveNrOfFrets) * gs.getNumberOfStringsTotal();
            }

            if (wrongNotesCnt >= (noteList.size() - wrongAdapter)) {
                displayCorrectOrTouchedNoteName(STOP, false);

                stopGame();
            } else if (wrongTurnCnt >= WRONG_TURN_TOTAL) {
                // On game over the name is shown without fading, so it stays on the final board.
                displayCorrectOrTouchedNoteName(STOP, false);

                stopGame();
            } else if (!isNoteAlreadyDisplayed) {
                // The name has not been shown yet, so the longer delay gives time to read it.
                displayCorrectOrTouchedNoteName(PLAY, false);

                // A little delay before new turn or new tour
                // to allow to the user to see the note name faster
                delayBeforeNewTurn(PREDELAY_DISPLAY_NOTE_NAME);
            } else {
                // Otherwise just the transition animation time
                delayBeforeNewTurn(DELAY_BEFORE_NEW_TOUR / 2);
            }
        }
    }

    /**
     * Adds points only for a correct answer: 1 for a button, 3 for a right-note touch. The 10th,
     * 20th, 30th and 40th correct answers in a row add 10 more each, and the 50th adds 100 and
     * restarts the count. A wrong answer restarts the count too.
     */
    private void updateScoreAndBonusAndSuccessiveAnswersCount(int points) {
        if (isCorrect) {
            g.setScore(g.getScore() + points);
            g.setSuccessiveAnswersCount(g.getSuccessiveAnswersCount() + 1);

            int bonus = 0;

            if (g.getSuccessiveAnswersCount() == SECOND_BONUS_CNT) {
                g.setScore(g.getScore() + SECOND_BONUS_POINTS);
                g.setSuccessiveAnswersCount(0);
                bonus = SECOND_BONUS_POINTS;
            } else if (g.getSuccessiveAnswersCount() % FIRST_BONUS_CNT == 0) {
                g.setScore(g.getScore() + FIRST_BONUS_POINTS);
                bonus = FIRST_BONUS_POINTS;
            }

            if (bonus > 0) {
                this.displayBonus(correctString, correctFret, bonus, SUCCESSIVE_BONUS);
                // Bonus sound
                s.playGameSoundById(Sound.BONUS, gms.getSfxVolume());
            }

            this.updateScoreView();
        } else {
            g.setSuccessiveAnswersCount(0);
        }
    }

    /**
     * Ends a missed right-note question. The asked note and both decoys become wrong notes, adding
     * 3 to wrongNotesCnt, and all are drawn as wrong except a touched decoy, which already shows.
     * On a timeout touched is the asked note, so isNoteAlreadyDisplayed is false and
     * finalPostAnswer shows its name.
     */
    private void negativeFinalOfRightNoteQuestion() {
        boolean isNoteAlreadyDisplayed = true;

        if (correctString == touchedString && correctFret == touchedFret) {
            isNoteAlreadyDisplayed = false;
        }

        Animation wrongAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_animation_mare_mic);
        int string, fret;

        wrongNotesCnt ++;

        noteList.get(g.getRandNote()).setState(WRONG_NOTE_STATE);

        // Mark the asked note as wrong on guitar fretboard
        redrawObjectInCell(correctString, correctFret, WRONG_NOTE_IMG);
        getNoteInCell(correctString, correctFret).startAnimation(wrongAnimation);

        for (int i = 0; i < 2; i++) {
            string = noteList.get(selectedIdleNoteList.get(i)).getString();
            fret = noteList.get(selectedIdleNoteList.get(i)).getFret();

            wrongNotesCnt ++;

            noteList.get(selectedIdleNoteList.get(i)).setState(WRONG_NOTE_STATE);

            // The touched decoy already shows its image and its true name, so only the others are
            // redrawn.
            if (string != touchedString || fret != touchedFret) {
                redrawObjectInCell(string, fret, WRONG_NOTE_IMG);
                getNoteInCell(string, fret).startAnimation(wrongAnimation);
            }
        }

        // Wrong notes detected sound
        s.playGameSoundById(Sound.WRONG, gms.getSfxVolume());

        final boolean isNoteAlreadyDisplayedf = isNoteAlreadyDisplayed;

        Handler handler = new Handler();

        new Thread() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalPostAnswer(isNoteAlreadyDisplayedf);
                    }
                }, TIME_OUT_WRONG_NOTES_ANIMATION);
            }
        }.start();
    }

    /**
     * Shows the true name of the asked note, or of the touched one. In play the name fades out by
     * animation and is cleared at its end, with isDisplayNoteName true in between; with STOP it
     * stays on the board. The gameState parameter hides the field of the same name.
     */
    private void displayCorrectOrTouchedNoteName(int gameState, boolean isTouchedNoteName) {
        int string = correctString;
        int fret = correctFret;

        if (isTouchedNoteName) {
            string = touchedString;
            fret = touchedFret;
        }

        displayTrueNoteTextOrThisText(
                string, fret, -1);
        isDisplayNoteName = true;

        if (gameState == PLAY) {
            Animation noteName = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.alpha_disparitie_text);

            getTextInCell(string, fret).startAnimation(noteName);

            final int fWrongNoteString = string;
            final int fWrongNoteFret = fret;

            noteName.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}

                public void onAnimationRepeat(Animation animation) {}

                public void onAnimationEnd(Animation animation) {
                    isDisplayNoteName = false;

                    getTextInCell(fWrongNoteString, fWrongNoteFret).setText(null);
                }
            });
        }
    }

    /**
     * Shows floating points near a note and clears them when the animation ends. The kind picks an
     * offset so the text lands beside the note rather than on it, and a minus bonus is shown in
     * red with a leading minus sign.
     */
    private void displayBonus(int bonusString, int bonusFret, int bonus, final int type) {
        switch (type) {
            // One fret to the right while below the last active fret, else one to the left: a note
            // on fret 3 shows the bonus on fret 2.
            case NEW_LEVEL_BONUS:
            case MINUS_BONUS:
                if (bonusFret < gameActiveNrOfFrets) {
                    bonusFret ++;
                } else {
                    bonusFret --;
                }

                break;

            // Two frets to the right, or only one when the fret already equals the level; from
            // fret 2 on it moves two to the left. Fret 1 at level 3 gives fret 3, and fret 2 gives
            // fret 0.
            case END_OF_TOUR_BONUS:
                if (bonusFret < (gameActiveNrOfFrets - 1)) {
                    if (bonusFret < g.getLevel()) {
                        bonusFret ++;
                    }

                    bonusFret ++;
                } else {
                    bonusFret -= 2;
                }

                break;

            // offset is 1 on a 12-fret guitar or below fret 12, otherwise 0. Example on 12 frets:
            // fret 2 is below 19, so it moves 2 - 1 = 1 to fret 3; fret 11 moves to 12, which is
            // not below 12, so it drops by 4 - 2 = 2 to fret 10.
            case SUCCESSIVE_BONUS:
                int lastFret = LAST_FRET_OF_FIRST_BONUS;
                int offset = 0;

                if (bonus == SECOND_BONUS_POINTS) {
                    lastFret = LAST_FRET_OF_SECOND_BONUS;
                }

                if (gs.getNumberOfFretsTotal() == 12 || bonusFret < 12) {
                    offset = 1;
                }

                if (bonusFret < lastFret - (1 - offset)) {
                    bonusFret += 2 - offset;
                } else if (bonusFret < 2 - offset + lastFret) {
                    bonusFret -= 2 - offset;
                } else {
                    bonusFret = lastFret;
                }

                if (bonusFret >= gs.getNumberOfFretsTotal()) {
                    bonusFret -= 4 - offset * 2;
                }

                break;
        }

        TextView tv = getBonusInCell(bonusString, bonusFret);

        if (type == MINUS_BONUS) {
            tv.setText("-" + bonus);
        } else {
            tv.setText("+" + bonus);
        }

        tv.setTextAppearance(this, R.style.pointText);

        Typeface font = Typeface.createFromAsset(getAssets(), gameFontName);

        tv.setTypeface(font);

        if (type == MINUS_BONUS) {
            tv.setTextColor(0xFFFF0000);
        }

        if (gs.getLargeFretboardView()) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        }

        tv.setShadowLayer(1.0f, 1.0f, 1.0f, 0xFF444444);

        Animation bonusAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.scale_animation_points);

        tv.startAnimation(bonusAnimation);

        final int fBonusString = bonusString;
        final int fBonusFret = bonusFret;

        bonusAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                getBonusInCell(fBonusString, fBonusFret).setText(null);
            }
        });
    }

    /**
     * Ends a tour around the last asked note. The ticks fade, and within a 3x3 window limited like
     * the wrong-note window, wrong neighbours are healed and idle neighbours each show a star and
     * earn 1 point. When the ball animation ends it advances the tour, and after the third tour
     * the level, then shows the next screen or asks the next question.
     */
    private void nextTour(int currentString, int currentFret) {
        // Alpha animation for all ticks
        Animation tickAnimation = new AlphaAnimation(1.0f, 0.0f);

        tickAnimation.setDuration(TIME_OUT_END_TOUR_TICKS_ANIMATION);

        // Fades only the ticks this tour used.
        for (int tick = 0; tick < g.getTour() + TOUR_TO_TICKS_ADAPTER; tick++) {
            imgTicks[tick].setImageResource(R.drawable.ok_tura);
            imgTicks[tick].startAnimation(tickAnimation);
        }

        Animation ballAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_mare);
        Animation starAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_star);

        int endString = currentString;
        int beginString = currentString;
        int endFret = currentFret;
        int beginFret = currentFret;

        // Find the minimum and maximum strings and frets
        // around the current note
        if (beginString > 0) {
            beginString --;
        }

        if (endString < gs.getNumberOfStringsTotal() - 1) {
            endString ++;
        }

        // The same fret limits as the wrong-note window in postAnswerBtnNoteOrFretboardNote, so
        // frozen frets and inactive frets stay out.
        if (beginFret > 0) {
            beginFret --;

            if (g.getLevel() > gameActiveNrOfFrets) {
                if (beginFret < g.getLevel() - gameActiveNrOfFrets - 1) {
                    beginFret = currentFret;
                }
            }
        }

        if (endFret < gameActiveNrOfFrets) {
            endFret ++;

            if (endFret > g.getLevel()) {
                endFret = g.getLevel();
            }
        }

        // Tour finished sound
        s.playGameSoundById(Sound.END_OF_TOUR, gms.getSfxVolume());

        int fret, string, endTourScore = 0;

        for (fret = beginFret; fret < endFret + 1; fret++) {
            for (string = beginString; string < endString + 1; string++) {
                if (string == currentString && fret == currentFret) {
                    redrawObjectInCell(string, fret, CORRECT_NOTE_IMG);
                    scrollToNote(currentString, currentFret);
                    getNoteInCell(currentString, currentFret).startAnimation(ballAnimation);
                } else {
                    int i = gs.getNumberOfStringsTotal() * fret + string;

                    // A healed neighbour goes back to idle and leaves wrongNotesCnt, which never
                    // goes below 0 here.
                    if (noteList.get(i).getState() == WRONG_NOTE_STATE) {
                        getTextInCell(string, fret).setText(null);
                        redrawObjectInCell(string, fret, CORRECT_NOTE_IMG);
                        getNoteInCell(string, fret).startAnimation(ballAnimation);

                        noteList.get(i).setState(IDLE_NOTE_STATE);

                        if (wrongNotesCnt > 0) {
                            wrongNotesCnt --;
                        }
                    } else if (noteList.get(i).getState() == IDLE_NOTE_STATE) {
                        // Each idle neighbour earns 1 point, so a note with five idle neighbours
                        // adds 5 at the end of the tour.
                        redrawObjectInCell(string, fret, STAR_IMG);
                        getNoteInCell(string, fret).startAnimation(starAnimation);
                        endTourScore ++;
                    }
                }
            }
        }

        // Display the end of tour bonus
        if (endTourScore > 0) {
            g.setScore(g.getScore() + endTourScore);
            updateScoreView();

            displayBonus(correctString, correctFret, endTourScore, END_OF_TOUR_BONUS);
        }

        final int fBeginString = beginString;
        final int fEndString = endString;
        final int fBeginFret = beginFret;
        final int fEndFret = endFret;

        ballAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                if (state != IDLE) { // If the game was not stopped meanwhile
                    // The IDLE check above stops a game ended during the animation from advancing.
                    g.setTour(g.getTour() + 1);
                    g.setTurn(0);

                    boolean isNewLevel = false;
                    boolean isGameFinished = false;

                    // Three tours make a level: finishing tour 2 resets the tour to 0 and either
                    // finishes the game or raises the level.
                    if (g.getTour() >= NR_OF_TOUR_TOTAL) {
                        g.setTour(0);

                        if (isGameFinishedByOverLastLevel()) {
                            isGameFinished = true;
                        } else {
                            g.setLevel(g.getLevel() + 1);
                            initGameLevel();

                            isNewLevel = true;

                            // The answer time shrinks on reaching certain levels. The 4000 and
                            // 3000 ms cases depend on whether the level is above the active frets;
                            // above them the 3000 ms stay.
                            switch (g.getLevel()) {
                                case SECOND_COUNT_DOWN_FIRST_FRET:
                                    if (g.getLevel() <= gameActiveNrOfFrets) {
                                        msecCountdown = SECOND_COUNT_DOWN;
                                    }
                                    break;

                                case THIRD_COUNT_DOWN_FIRST_FRET:
                                case FOURTH_COUNT_DOWN_FIRST_FRET_GUITAR_18:
                                case FOURTH_COUNT_DOWN_FIRST_FRET_GUITAR_22:
                                case FOURTH_COUNT_DOWN_FIRST_FRET:
                                    if (g.getLevel() > gameActiveNrOfFrets) {
                                        msecCountdown = FOURTH_COUNT_DOWN;
                                    } else {
                                        msecCountdown = THIRD_COUNT_DOWN;
                                    }

                                    break;
                            }

                            // With 3 active frets, level 4 is the first above them and sets 3000
                            // ms here. The level 6 case above leaves the time as it was, because 6
                            // > 3.
                            if (g.getLevel() > gameActiveNrOfFrets) {
                                if (g.getLevel() == FOURTH_COUNT_DOWN_FIRST_FRET_DEMO_VERSION) {
                                    msecCountdown = FOURTH_COUNT_DOWN;
                                }
                            }
                        }
                    }

                    // A new tour starts with all ticks pending and drawn again for its turn count.
                    g.initTicks();
                    drawTicks();

                    // Clears the stars and balls that the tour end drew in its window.
                    for (int string = fBeginString; string < fEndString + 1; string++) {
                        for (int fret = fBeginFret; fret < fEndFret + 1; fret++) {
                            redrawObjectInCell(string ,fret, EMPTY_IMG);
                        }
                    }

                    // A level raised to 5 or more goes through the fret-freezing bonus first, and
                    // levels up to 4 show the new-level frame directly.
                    if (isNewLevel) {
                        if (g.getLevel() - 1 > gameActiveNrOfFrets) {
                            displayNewExtraLevelBonus();
                        } else {
                            displayNewLevel();
                            updateLevelView();
                        }
                    } else if (isGameFinished) {
                        displayNewExtraLevelBonus();
                    } else {
                        delayBeforeNewTurn(DELAY_BEFORE_NEW_TOUR);
                    }
                }
            }
        });
    }

    /**
     * Calls startGame on the main thread after timeOut ms; startGame itself checks that the game
     * is still playing.
     */
    private void delayBeforeNewTurn(int timeOut) {
        Handler handler = new Handler();

        new Thread() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startGame();
                    }
                }, timeOut);
            }
        }.start();
    }

    /**
     * Shows the new-level frame with the level number, plus the answer time at level 4, and plays
     * its sound. After the animation and TIME_OUT_DISPLAY_NEW_LEVEL, levels up to 3 add one point
     * per string and show the new fret's stars before the next turn; higher levels ask at once.
     */
    private void displayNewLevel() {
        FrameLayout fl = (FrameLayout) this.findViewById(R.id.frameLayout);

        View view = this.getLayoutInflater().inflate(R.layout.frm_game, fl, false);

        fl.addView(view);

        LinearLayout llGameFrame = (LinearLayout) this.findViewById(R.id.llGameFrame);
        TextView textView = (TextView) this.findViewById(R.id.tvGameFrame);

        textView.setText("");

        // Retrieve the resource file name with the new level frame, display new level number on it
        int imageLevel = this.getResources().getIdentifier("drawable/new_level_1", null, getPackageName());
        // Both images are looked up by resource name at run time.
        int imageStar = this.getResources().getIdentifier("drawable/level_star_1", null, getPackageName());

        ImageView imageView = (ImageView) this.findViewById(R.id.ivGameLevel);
        imageView.setImageResource(imageLevel);

        TextView star = (TextView) this.findViewById(R.id.tvNewLevel);
        star.setVisibility(View.VISIBLE);

        String newLevel = String.format("%d", g.getLevel());

        boolean showCountdown = false;

        if (g.getLevel() ==FOURTH_COUNT_DOWN_FIRST_FRET_DEMO_VERSION) {
            showCountdown = true;
        }

        if (showCountdown) {
            textView.setText(this.getResources().getString(R.string.gameSeconds, msecCountdown / 1000));
        }

        // Levels above the active frets get the extra-level colour for their number.
        if (g.getLevel() > gameActiveNrOfFrets) {
            star.setTextColor(this.getResources().getColor(R.color.extralevelGame));
        }

        star.setBackgroundResource(imageStar);
        star.setText(newLevel);

        Animation newLevelAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_level);

        llGameFrame.startAnimation(newLevelAnimation);

        // New level sound
        s.playGameSoundById(Sound.NEW_LEVEL, gms.getSfxVolume());

        newLevelAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                Handler handler = new Handler();

                new Thread() {
                    @Override
                    public void run() {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clearFretboardFrame();

                                // At an ordinary level the new fret brings one point per string,
                                // e.g. 6 points on a six-string guitar.
                                if (g.getLevel() <= gameActiveNrOfFrets) {
                                    g.setScore(g.getScore() + gs.getNumberOfStringsTotal());

                                    updateScoreView();
                                    displayNewOrdinaryLevelBonus();
                                } else {
                                    startGame();
                                }
                            }
                        }, TIME_OUT_DISPLAY_NEW_LEVEL);
                    }
                }.start();
            }
        });
    }

    /**
     * Removes the game frames shown over the fretboard.
     */
    private void clearFretboardFrame() {
        FrameLayout fl = (FrameLayout) this.findViewById(R.id.frameLayout);

        // Child 0 of frameLayout stays, and each frame added after it by drawFrameText or
        // displayNewLevel is removed.
        fl.removeViewsInLayout(1, fl.getChildCount() - 1);
        fl.invalidate();
    }

    /**
     * Brings the board back to an empty frame with the current scores, level and ticks, leaving
     * the fretboard cells untouched.
     */
    private void clearAllExceptFretboard() {
        clearFretboardFrame();

        updateAllScoresAndLevelView();
        drawTicks();
    }

    /**
     * Marks the new fret with stars on every string and shows its bonus on string 2. When the
     * stars finish, they are cleared and the next turn follows after DELAY_BEFORE_NEW_TOUR.
     */
    private void displayNewOrdinaryLevelBonus() {
        Animation starAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_fret_star);

        // Display new ordinary level bonus along new active fret on strings
        for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
            redrawObjectInCell(string, g.getLevel(), STAR_IMG);
            getNoteInCell(string, g.getLevel()).startAnimation(starAnimation);
        }

        scrollToNote(0, g.getLevel());
        displayBonus(2, g.getLevel(), gs.getNumberOfStringsTotal(), NEW_LEVEL_BONUS);

        starAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
                    redrawObjectInCell(string, g.getLevel(), EMPTY_IMG);
                }

                delayBeforeNewTurn(DELAY_BEFORE_NEW_TOUR);
            }
        });
    }

    /**
     * Freezes fret level - 5 when an extra level starts: fret 0 at level 5, up to fret 3 at level
     * 8. Wrong notes become WRONG_NOTE_FROZEN_STATE and leave wrongNotesCnt; the others become
     * IDLE_NOTE_FROZEN_STATE and each earns a point. After the star animation the game either
     * finishes or shows the new level.
     */
    private void displayNewExtraLevelBonus() {
        Animation starAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_fret_star);
        int extraLevelAdapter = g.getLevel() - 1 - gameActiveNrOfFrets - 1;
        int string, fret, bonus = 0, stringCnt = 0;
        int item;

        // Freeze the notes of the fret that leaves the game and count the bonus for its idle notes
        for (item = 0; item < noteList.size(); item++) {
            string = noteList.get(item).getString();
            fret = noteList.get(item).getFret();

            if (fret == extraLevelAdapter) {
                redrawObjectInCell(string, extraLevelAdapter, EMPTY_IMG);

                if (noteList.get(item).getState() == WRONG_NOTE_STATE) {
                    noteList.get(item).setState(WRONG_NOTE_FROZEN_STATE);

                    redrawObjectInCell(string, extraLevelAdapter, STAR_OFF_IMG);

                    wrongNotesCnt --;

                    getNoteInCell(string, extraLevelAdapter).startAnimation(starAnimation);
                } else {
                    bonus ++;

                    noteList.get(item).setState(IDLE_NOTE_FROZEN_STATE);

                    redrawObjectInCell(string, extraLevelAdapter, STAR_ON_IMG);

                    getNoteInCell(string, extraLevelAdapter).startAnimation(starAnimation);
                }

                stringCnt ++;

                // One note per string is the whole fret, so the scan stops there.
                if (stringCnt == gs.getNumberOfStringsTotal()) {
                    break;
                }
            }
        }

        // Display the total extra bonus
        scrollToNote(0, extraLevelAdapter);

        // The bonus text goes on string 3 of the frozen fret, and the points are added only when
        // some idle note was frozen.
        if (bonus > 0) {
            displayBonus(3, extraLevelAdapter, bonus, NEW_LEVEL_BONUS);

            g.setScore(g.getScore() + bonus);

            updateScoreView();

            // Bonus sound
            s.playGameSoundById(Sound.BONUS, gms.getSfxVolume());
        }

        starAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationEnd(Animation animation) {
                // Reached at level 8, after the last of the frets 0 to 3 has been frozen.
                if (isGameFinishedByOverLastLevel()) {
                    gameFinished();
                } else {
                    displayNewLevel();
                    updateLevelView();
                }
            }
        });
    }

    private void updateLevelView() {
        txtLevel.setText(this.getResources().getString(R.string.gameLevel, g.getLevel()));
    }

    private void updateScoreView() {
        txtScore.setText(this.getResources().getString(R.string.gameScore, g.getScore()));
    }

    private void updateBestScoreView() {
        txtBestScore.setText(this.getResources().getString(R.string.gameBestScore, g.getBestScore()));
    }

    /**
     * Refreshes the best-score, score and level texts from g in one call.
     */
    private void updateAllScoresAndLevelView() {
        updateBestScoreView();
        updateScoreView();
        updateLevelView();
    }

    private boolean isGameFinishedByOverLastLevel() {
        boolean isFinished = false;

        // With 3 active frets the game ends when the level goes past 3 * 2 + 1 = 7, once levels 5
        // to 8 have frozen frets 0 to 3.
        if (g.getLevel() > gameActiveNrOfFrets * 2 + 1) {
            isFinished = true;
        }

        return isFinished;
    }

    /**
     * Stops the answer timer and removes the seconds shown on the asked note. The label is left
     * alone while a note name is fading, during a right-note question whose label is a name, or
     * when no note is asked.
     */
    private void cancelCountDown() {
        if (!isDisplayNoteName && questionType != RIGHT_NOTE_QUESTION && correctString != -1 && correctFret != -1) {
            getTextInCell(correctString, correctFret).setText(null);
        }

        g.setTimeOut(0);

        if(cdt != null) {
            cdt.cancel();
        }
    }

    /**
     * Lets other classes read or change the play state without touching the turn state.
     */
    public void setGameState(int state) {
        gameState = state;
    }

    public int getGameState() {
        return gameState;
    }

    /**
     * Shows only a few answer buttons for a cut-notes question. Any other scheme layout is
     * removed, the scheme0 layout is inflated into the footer if missing, and the buttons not
     * chosen are hidden with their separators.
     */
    private void drawNoteBtn(ModeSettings ms) {
        for (int schCnt = 1; schCnt < 3; schCnt ++) {
            int resId = this.getResources().getIdentifier("btn_note_scheme" + schCnt, "id", this.getPackageName());
            LinearLayout hiddenLayout = (LinearLayout)this.findViewById(resId);

            if (hiddenLayout != null) {
                ViewGroup parent = (ViewGroup)hiddenLayout.getParent();

                parent.removeView(hiddenLayout);
            }
        }

        LinearLayout hiddenLayout = (LinearLayout)this.findViewById(R.id.btn_note_scheme0);

        if (hiddenLayout == null) {
            LinearLayout footer = (LinearLayout) this.findViewById(R.id.footerNotes);
            int resLayout = this.getResources().getIdentifier("btn_note_scheme0", "layout", getPackageName());
            View hiddenInfo = this.getLayoutInflater().inflate(resLayout, null, false);
            LinearLayout.LayoutParams contentViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            hiddenInfo.setLayoutParams(contentViewLayout);
            footer.addView(hiddenInfo);
        }

        boolean[] randNotes = new boolean[Note.NR_OF_NOTES];
        int note;

        for (note = 0; note < Note.NR_OF_NOTES; note++) {
            randNotes[note] = false;
        }

        // When not paused, the asked note is always among the buttons, and random distinct notes
        // are added until the count equals the tour's turn count: 3, 4 or 5 buttons.
        if (!g.getIsPaused()) {
            Random rand = new Random();

            randNotes[correctNote] = true;

            int foundNoteCnt = 1;

            do {
                note = rand.nextInt(Note.NR_OF_NOTES);

                if (!randNotes[note]) {
                    randNotes[note] = true;
                    foundNoteCnt ++;
                }
            } while (foundNoteCnt < g.getTour() + TOUR_TO_TICKS_ADAPTER);

            g.initShortQuestionBtns();
        } else {
            // A paused game restores the saved choice, and slots holding -1 are skipped.
            for (int btn = 0; btn < g.getTour() + TOUR_TO_TICKS_ADAPTER; btn++) {
                if (g.getBtnsForCutNoteQuestion(btn) != -1) {
                    randNotes[g.getBtnsForCutNoteQuestion(btn)] = true;
                }
            }
        }

        int btnIndex = 0;

        for (note = 0; note < Note.NR_OF_NOTES; note++) {
            int resId = this.getResources().getIdentifier("btnNote" + note, "id", this.getPackageName());
            btnNote[note] = (Button) this.findViewById(resId);

            if (!randNotes[note]) {
                btnNote[note].setVisibility(View.GONE);

                // Separators are looked up only for notes below 11.
                if (note < 11) {
                    resId = this.getResources().getIdentifier("separator" + note, "id", this.getPackageName());

                    View separator = this.findViewById(resId);

                    separator.setVisibility(View.GONE);
                }
            } else {
                // The shown notes are recorded in ascending note order, which is what the paused
                // branch reads back.
                g.setBtnsForCutNoteQuestion(btnIndex, note);

                btnIndex ++;
            }
        }

        df.applyBtnStyle(this, ms, btnNote);
    }

    /**
     * Returns a random note index different from except, drawing again on a match.
     */
    private int getRandomNoteNameExcept(int except) {
        Random rand = new Random();
        boolean isFound = false;
        int note;

        do {
            note = rand.nextInt(Note.NR_OF_NOTES);

            if (note != except) {
                isFound = true;
            }
        } while (!isFound);

        return note;
    }

    /**
     * Request code 13 routes the reply to the game-settings branch of onActivityResult.
     */
    private void startGameSettingsActivity() {
        Intent intent = new Intent(this, GameSettingsActivity.class);

        this.startActivityForResult(intent, 13);
    }

    /**
     * Pauses the running game: the timer stops, the note states and countdown are copied into g,
     * and the game is saved either by SavingData (isByThread) or on this thread. The paused frame
     * is drawn in both cases.
     */
    private void doPauseGame(boolean isByThread) {
        gameState = PAUSE;

        if(cdt != null) {
            cdt.cancel();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        btnStartPause.setImageResource(R.drawable.continue_icon);

        prepareForSavingPausedGame();

        if (isByThread) {
            new SavingData().execute(SAVE_GAME);
        } else {
            this.saveGame();
        }

        drawFrameText(PAUSED_FRAME);
    }

    /**
     * Request code 0 routes the reply to the tuning branch of onActivityResult; the active tuning
     * name goes along in the intent.
     */
    private void startTuningListActivity() {
        Intent intent = new Intent(this, TuningListActivity.class);

        intent.putExtra("ACTIVE_TUNING_NAME", at.getName());

        this.startActivityForResult(intent, 0);
    }

    /**
     * Removes the cut-notes button layout if present; setNoteBtn then draws the regular one.
     */
    private void removeCutNoteQuestionBtns() {
        LinearLayout hiddenLayout = (LinearLayout)this.findViewById(R.id.btn_note_scheme0);

        if (hiddenLayout != null) {
            ViewGroup parent = (ViewGroup) hiddenLayout.getParent();

            parent.removeView(hiddenLayout);
        }
    }

    /**
     * Ends a cut-notes question. The kind returns to simple, the same-way counter restarts so
     * another special question needs three more same-way answers, and the regular buttons come
     * back.
     */
    private void resetCutNoteQuestion() {
        questionType = SIMPLE_QUESTION;
        g.setConsecutiveSameWayAnswersCnt(0);

        removeCutNoteQuestionBtns();
        setNoteBtn();
    }

    /**
     * Like resetCutNoteQuestion, but with no buttons to swap, because right-note questions keep
     * the regular ones.
     */
    private void resetRightNoteQuestion() {
        questionType = SIMPLE_QUESTION;
        g.setConsecutiveSameWayAnswersCnt(0);
    }

    /**
     * Clearing isPauseBtnPressed after the save lets start/pause clicks through again.
     */
    private void saveGame() {
        g.save(db);
        isPauseBtnPressed = false;
    }

    /**
     * Runs a database write off the main thread behind a progress dialog: either saving the paused
     * game or inserting a new game and loading its id. The dialog is shown in onPreExecute and
     * dismissed in onPostExecute, both on the main thread.
     */
    private class SavingData extends AsyncTask<Integer, Void, Void> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(GameActivity.this, null, null);
            progress.setContentView(R.layout.dlg_progress);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            if (params[0] == SAVE_GAME) {
                saveGame();
            } else {
                g.insert(db);
                g.load_id(db);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Void result) {
            if (progress != null) {
                progress.dismiss();
            }
        }
    }
}
