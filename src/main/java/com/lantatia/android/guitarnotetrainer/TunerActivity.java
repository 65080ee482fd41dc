/*
 * Shows a live guitar tuner. A background engine posts detected pitch and signal level through two
 * handlers, and their runnables update the cents indicators, the frequency and note text, and a
 * fretboard grid where matching positions up to the third fret are marked. Per-string note buttons
 * play the open-string sound while held, repeating every second, and suppress the tuner display
 * until two seconds after the last repeat. The tuning and settings screens are opened for results,
 * and on return the tuning, note grid, fretboard table and buttons are rebuilt as the returned
 * extras ask. The engine is created in startTuner and closed in stopTuner, which are called from
 * onCreate, onResume, onPause and before leaving for another screen.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class TunerActivity extends Activity {
	
	/**
	 * Codes passed to redrawObjectInCell to choose a cell's image: cleared, exact-match ball, or
	 * neighbouring-note ball.
	 */
	private final int EMPTY_IMG = 0;
	private final int EXACT_NOTE = 1;
	private final int UNEXACT_NOTE = 2;
	/**
	 * Milliseconds between repeated plays of a held note button's sound.
	 */
	private final int TIME_OUT_PLAYING_NOTE = 1000;
	/**
	 * Milliseconds after the latest play before suppression ends; each replay restarts it, and it
	 * is longer than the replay interval, so detection stays hidden for as long as a button is
	 * held.
	 */
	private final int TIME_OUT_BEFORE_NEW_DETECTION = 2000;
	
	private Database db;
	private AppMode am;
	private ActivityConfig ac;
	private GuitarSettings gs;
	private TunerSettings ts;
	private Tuning at;
	private Button btnTuning;
	private TableLayout tl;
	private HorizontalScrollView hsv;
	/**
	 * Note grid indexed [string][fret]; it has one more column than there are frets, so column 0
	 * is the open string.
	 */
	private GuitarNote[][] gn;
	private DrawFretboard df;
	private ExitProgramDialog exp;
	/**
	 * Sized to Note.NR_OF_NOTES in init, but only the first number-of-strings buttons are made
	 * visible and given listeners.
	 */
	private Button[] btnNote;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL on a note button; while true, further
	 * down events are ignored and the replay callback keeps reposting itself.
	 */
	private boolean isNoteBtnPressed;
	private TextView[] txtSignalLevel;
	private TextView[] txtSignalLevel2;
	private TextView txtFrequency;
	private ImageView imgLeftCents;
	private ImageView imgRightCents;
	private TextView txtTunerNote;
	private TunerEngine te;
	/**
	 * Keeps startTuner from creating a second engine while one is running.
	 */
	private boolean isTunerThreadAlive;
	/**
	 * While true, both display runnables do nothing, so the tuner does not report the sound the
	 * app itself is playing.
	 */
	private boolean isNotePlaying;
	private Sound s;
	/**
	 * Note and octave of the last pressed button, read by the replay callback.
	 */
	private int currentPlayingNote;
	private int currentPlayingOctave;
	private final int SIGNAL_LEVEL_DEGREES_TOTAL = 4;
	/**
	 * Cells marked by the last drawNotesOnFretboard call, so the next call clears only those; set
	 * to null when the grid is rebuilt so old positions are not cleared against a new table.
	 */
	private ArrayList<ActiveNote> currentDisplayedNoteList;
	
    /**
     * Handed to TunerEngine in startTuner; engineCallback runs on the thread that created this
     * handler each time the engine posts it.
     */
    private final Handler engineHandler = new Handler();
    private final Runnable engineCallback = new Runnable() {
		public void run() {
			// Do not show any notes when one of the fretboard notes is playing
			if (!isNotePlaying) {
				// Do not show anything if tuner did not noticed any notes
				if (te.rn.getFreq() != 0) {
					boolean showExactNote = false;
					boolean showUpperNote = false;
					String freqFormat;
					// One decimal place, for example 110.04 becomes "110.0".
					DecimalFormat freqPrecision = new DecimalFormat("#0.0");					
					
					freqFormat = freqPrecision.format(te.rn.getFreq())+" "+ getResources().getString(R.string.signalHz);
					
					// Within ±12 cents the note counts as in tune: both side indicators idle and
					// the note text green; for example -8 cents is shown as exact and no neighbour
					// is marked.
					if (Math.abs(te.getNoteCents()) < 12) {
						imgLeftCents.setImageResource(R.drawable.tuner_degree_idle);
						txtTunerNote.setTextColor(Color.GREEN);
						imgRightCents.setImageResource(R.drawable.tuner_degree_idle);
						
						showExactNote = true;
						txtFrequency.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.correctNote));
					} else {
						// From 12 to 49 cents sharp the right indicator turns red and the
						// neighbour is the next semitone up; from -12 to -49 the left one turns
						// red and the neighbour is the semitone below. Other values leave the
						// indicator images as they were and also take the semitone below.
						if (te.getNoteCents() > 0 && te.getNoteCents() < 50) {
							imgLeftCents.setImageResource(R.drawable.tuner_degree_idle);
							txtTunerNote.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textTuner));
							imgRightCents.setImageResource(R.drawable.tuner_degree_red);
							
							showUpperNote = true;
						} else if (te.getNoteCents() < 0 && te.getNoteCents() > -50) {
							imgLeftCents.setImageResource(R.drawable.tuner_degree_red);
							txtTunerNote.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textTuner));
							imgRightCents.setImageResource(R.drawable.tuner_degree_idle);
						}
						
						txtFrequency.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textTuner));
					}
						
					txtFrequency.setText(freqFormat);
					
					// -1 means there is no neighbour; drawNotesOnFretboard skips neighbour marking
					// when either value is -1.
					int neighbourNote = -1;
					int neighbourOctave = -1;
					if (!showExactNote) {
						neighbourNote = te.rn.getNote();
						neighbourOctave = te.rn.getOctave();
						
						if (!showUpperNote) {
							// Notes wrap within 0..11. Going below note 0 gives note 11 one octave
							// lower: note 0 in octave 3 becomes note 11 in octave 2. At the first
							// configured octave there is no lower octave, so the octave becomes
							// -1.
							if (neighbourNote == 0) {
								neighbourNote = 11;
								if (neighbourOctave == getResources().getInteger(R.integer.octaveBegin)) {
									neighbourOctave = -1;
								} else {
									neighbourOctave -= 1;
								}
							} else {
								neighbourNote -= 1;
							}
						} else {
							// Going above note 11 gives note 0 one octave higher, or octave -1 at
							// the last configured octave.
							if (neighbourNote == 11) {
								neighbourNote = 0;
								if (neighbourOctave == getResources().getInteger(R.integer.octaveEnd)) {
									neighbourOctave = -1;
								} else {
									neighbourOctave += 1;
								}
							} else {
								neighbourNote += 1;
							}
						}
					}
					
					// The text always shows the detected note, even when a neighbour is marked on
					// the fretboard.
					txtTunerNote.setText(getFormattedTunerNote(te.rn.getNote(), te.rn.getOctave()));
					
					drawNotesOnFretboard(te.rn.getNote(), te.rn.getOctave(), showExactNote, neighbourNote, neighbourOctave);
				}
			}
		}
    };
    
    private final Handler signalLevelHandler = new Handler();
    private final Runnable callbackSignalLevel = new Runnable() {
		public void run() {
			// Do not show signal level value when one of the fretboard notes is playing
			if (!isNotePlaying) {
				// Lights the first getSignalLevel() cells and blacks out the rest: level 2 colours
				// cells 0 and 1 and blacks 2 and 3. Signal state 1 gives white, 2 gives
				// incorrectNote, and any other state gives textTuner.
				for (int i=0; i < SIGNAL_LEVEL_DEGREES_TOTAL; i++) {
					if (te.getSignalLevel() >= (i+1)) {
						int txtColor = R.color.textTuner;
						
						switch (te.getSignalState()) {
							case 1:
								txtColor = android.R.color.white;
							break;
							
							case 2:
								txtColor = R.color.incorrectNote;
							break;
						}
						txtSignalLevel[i].setTextColor(ContextCompat.getColor(getApplicationContext(), txtColor));
						txtSignalLevel2[i].setTextColor(ContextCompat.getColor(getApplicationContext(), txtColor));
					} else {
						txtSignalLevel[i].setTextColor(Color.BLACK);
						txtSignalLevel2[i].setTextColor(Color.BLACK);
					}
				}
			}
		}
    };
    
	private final Handler playingNoteAgainHandler = new Handler();
	/**
	 * While the button is held, replays the note every TIME_OUT_PLAYING_NOTE ms by reposting
	 * itself, and pushes the detection-resume timeout back each time.
	 */
	private final Runnable playingNoteAgainCallback = new Runnable() {
		public void run() {
			if (isNoteBtnPressed) {
				txtTunerNote.setText(getFormattedTunerNote(currentPlayingNote, currentPlayingOctave));
				s.playSoundById(currentPlayingOctave, currentPlayingNote);
				playingNoteAgainHandler.postDelayed(playingNoteAgainCallback, TIME_OUT_PLAYING_NOTE);
				isNotePlaying = true;
				// Removing before posting keeps a single pending resume, so it always counts from
				// the latest play.
				timeOutBeforeNewDetectionHandler.removeCallbacks(timeOutBeforeNewDetectionCallback);
				timeOutBeforeNewDetectionHandler.postDelayed(timeOutBeforeNewDetectionCallback, TIME_OUT_BEFORE_NEW_DETECTION);
			}
		}
	};
	
	// Resumes note detection once a played note has had time to fade
	private final Handler timeOutBeforeNewDetectionHandler = new Handler();
	private final Runnable timeOutBeforeNewDetectionCallback = new Runnable() {
		public void run() {			
			// Also releases the engine's forced idle, which the button press set, so the next
			// engine post updates the display again.
			isNotePlaying = false;
			te.setIsForcedIdle(false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  // remove title
		setContentView(R.layout.activity_tuner);		
		((ThisApplication) getApplicationContext()).tunerActivity = this;
		
		ac = new ActivityConfig(this, this.getWindowManager());
		ac.adjustActivityToScreenResolution(this.getWindow());
		db = Database.getDb(getApplicationContext());
		
		am = new AppMode(db);
				
		gs = new GuitarSettings(db);		
		// To improve screen drawing with devices with smaller resolution assist to get smaller view on having 7 strings
		if (gs.getNumberOfStringsTotal() == 7) {
			ac.adjustActivityToScreenResolution7strings(this.getWindow(), true, gs.getLargeFretboardView());
		}
		
		df = new DrawFretboard(gs);
		// init creates ts, at and gn, which drawFretboard, setNoteBtn and the display methods
		// read, so it must come before them.
		init();		
		
		s = Sound.getSound(getApplicationContext(), gs.getGuitarSound());
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Cleared here so the startTuner call below creates the engine.
		isTunerThreadAlive = false;
		isNotePlaying = false;
		
		txtSignalLevel = new TextView[SIGNAL_LEVEL_DEGREES_TOTAL];
		txtSignalLevel2 = new TextView[SIGNAL_LEVEL_DEGREES_TOTAL];
		for (int i=0; i < SIGNAL_LEVEL_DEGREES_TOTAL; i++) {
			// Views are found by composed names textSignalLevel1..4 and textSignalLevel1_2..4_2; a
			// missing id makes findViewById return null and setGravity throw.
			txtSignalLevel[i] = (TextView) findViewById (getResources().getIdentifier("textSignalLevel"+ (i+1), "id", getPackageName()));
			txtSignalLevel2[i] = (TextView) findViewById (getResources().getIdentifier("textSignalLevel"+ (i+1) +"_2", "id", getPackageName()));
			txtSignalLevel[i].setGravity(Gravity.CENTER_VERTICAL);		
			txtSignalLevel2[i].setGravity(Gravity.CENTER_VERTICAL);
		}
		
		imgLeftCents = (ImageView) findViewById(R.id.imgLeftCents);
		txtTunerNote = (TextView) findViewById(R.id.textTunerNote);
		imgRightCents = (ImageView) findViewById(R.id.imgRightCents);
		txtFrequency = (TextView) findViewById(R.id.textDetectedFrequency);
		
		txtTunerNote.setGravity(Gravity.CENTER);
		// Must follow the view lookups above, since it writes to the cent images, both texts and
		// both signal arrays.
		drawPanelIdleState();
		
	    tl = (TableLayout) findViewById(R.id.mainFretboard);
	    		
		new AppModeButton(am, this, db);
	    		
		//Tuning
		btnTuning = (Button) findViewById(R.id.btnTuning);
		// Removes the button's default all-caps transformation, so the tuning name is shown as
		// stored.
		btnTuning.setTransformationMethod(null);
		btnTuning.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The engine is closed before leaving; onResume starts it again on return.
				stopTuner();
				
				Intent intent = new Intent(TunerActivity.this, TuningListActivity.class);				
				// The tuning list gets the current name, and its result comes back with request
				// code 0.
				intent.putExtra("ACTIVE_TUNING_NAME", at.getName());
				
				startActivityForResult(intent, 0);
			}
		});
		    		
		//Local Settings
		ImageButton btnTunerSettings = (ImageButton) findViewById(R.id.btnLocalSettings);
		btnTunerSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopTuner();
	    			
				Intent intent = new Intent(TunerActivity.this, TunerSettingsActivity.class);
				startActivityForResult(intent, 14);
			}
		});	
		
		new SettingsButton(am, this);
		
		refreshMenus();		
		drawFretboard();
		df.setFooterSeparatorSize(this);
		setNoteBtn();
				
		new CheckPermission(this);
    		
		// Runs after the views exist, because a failed start writes a message into txtTunerNote.
		startTuner();
    		
		if (am.getStart()) {
			new RateApp(this, am);				
			new Banner(this);
		}
		
		ac.adjustOutsidedActivity(this, df, true);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only request code 100 is handled; a grant clears txtTunerNote, which may hold the
            // initialization-failure text from startTuner.
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	// Permission granted > clear the tuner note.
                	txtTunerNote.setText("");
                }
                return;
            }
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		
		// Every return resets the panel and clears the marks before any rebuild below.
		drawPanelIdleState();
		clearNotesOnFretboardAndScroll();
	    
		// Selecting tuning
		if (requestCode == 0) {		
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				String selectedTuningName = extras.getString("SELECTED_TUNING_NAME");				
				int replyMessage = extras.getInt("REPLY_MESSAGE");
	    		
				// Any non-zero reply saves the chosen name as active and shows it on the button.
				if (replyMessage != 0) {
					ts.setTuningName(selectedTuningName);   		
					ts.saveActiveTuningName(db);
					btnTuning.setText(selectedTuningName);
				}
	    		
				switch (replyMessage) {
					// no change - do not reload anything	
					case 0:
					
					break;    		

					case 1:	
						// Reply 1 only renames the current Tuning object and leaves the note grid
						// as it is.
						at.setName(selectedTuningName);
					break;
	    		
					case 2:
						// Reply 2 reloads the tuning and note grid through init, which also
						// replaces the button array, so the buttons are rebuilt with fresh
						// listeners.
						init();
						
						currentDisplayedNoteList = null;
						setNoteBtn();
					break;
	    		
				}
			}
		// Tuner settings activity
		} else if(requestCode == 14) {
			if (resultCode == Activity.RESULT_OK) {
				// Tuner settings are reloaded first, since setNoteBtn and the cell text read
				// naming and font size from ts.
				ts.load(db);
				Bundle extras = data.getExtras();
				int reload = extras.getInt("RELOAD");				
				switch (reload) {
					// Only the RELOAD value triggers a rebuild; any other value changes nothing
					// more.
					case LocalSettingsActivity.RELOAD:
						setNoteBtn();						
						clearNotesOnFretboardAndScroll();
						
					break;
				}
			}
		// Fretboard settings activity
		} else if(requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				// Guitar settings are reloaded first so string and fret counts and the view size
				// are current for every step below.
				gs.load(db);
				Bundle extras = data.getExtras();
				// Set if redraw everything after changes
				boolean reload = extras.getBoolean("RELOAD");
				boolean common = extras.getBoolean("COMMON");
				boolean toggleFretboardView = extras.getBoolean("TOGGLE_FRETBOARD_VIEW");
				
				// reload rebuilds everything; toggleFretboardView recomputes notes, redraws the
				// table and buttons and readjusts layout; common only recomputes notes and redraws
				// the table.
				if (reload || toggleFretboardView) {			
					ac.readjustActivityToScreenResolution7strings(this.getWindow(), gs.getNumberOfStringsTotal(), gs.getLargeFretboardView());
				}
				
				if (reload) {
					init();
					refreshMenus();
				}
				
				if (reload || toggleFretboardView || common) {
					// Skipped on reload because init has already called setGuitarNotes.
					if (!reload)
						setGuitarNotes();
					
					drawFretboard();
				}
				
				if (reload || toggleFretboardView) {	
					currentDisplayedNoteList = null;
					setNoteBtn();
				}
				
				if (reload || toggleFretboardView) {						
					ac.adjustOutsidedActivity(this, df, true);
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Show close dialog
		exp = new ExitProgramDialog(am, this, db);	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The microphone engine runs only while the activity is in the foreground.
		stopTuner();
				
		if (exp != null) {
			exp.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		startTuner();
	}
	
	private void init() {
		// ts must be built first, since the Tuning is loaded by the name ts holds.
		ts = new TunerSettings(gs.getNumberOfStringsTotal(), db);		
		at = new Tuning(ts.getTuningName(), gs.getNumberOfStringsTotal(), db);
		
		// For example 6 strings and 22 frets give a 6 × 23 grid.
		gn = new GuitarNote[gs.getNumberOfStringsTotal()][gs.getNumberOfFretsTotal()+1];
		
		for (int stringNo = 0; stringNo < gs.getNumberOfStringsTotal(); stringNo++) {
			for (int fretNo = 0; fretNo < gs.getNumberOfFretsTotal()+1; fretNo++) {
				gn[stringNo][fretNo] = new GuitarNote();
			}
		}
		
		setGuitarNotes();
		
		// A new, empty array; drawNoteBtn fills it by view id.
		btnNote = new Button[Note.NR_OF_NOTES];
		isNoteBtnPressed = false;	
	}
	
	private void setGuitarNotes() {
		for (int stringNo = 0; stringNo < gs.getNumberOfStringsTotal(); stringNo++) {
			for (int fretNo = 0; fretNo < gs.getNumberOfFretsTotal()+1; fretNo++) {
				// Each cell is filled by df.setGuitarNote from the active tuning.
				df.setGuitarNote(at, gn, stringNo, fretNo);
			}
		}
	}
	
	private void refreshMenus() {
		btnTuning.setText(at.getName());			
	}
	
	private void drawFretboard() {
		Context context = getApplicationContext();
		// Screen density, used to scale image sizes in the small view.
		float scale = getResources().getDisplayMetrics().density;
		
		// Draw real guitar strings
		tl.removeAllViews();		
		df.alignFretboard(this);
		
		// Rows (strings)
		for (int stringNo = 0; stringNo < gs.getNumberOfStringsTotal(); stringNo++) {			
			TableRow tr = new TableRow(context);
			
			// Columns (frets)
			for (int fretNo = 0; fretNo <= gs.getNumberOfFretsTotal(); fretNo++) {
				RelativeLayout layoutBgLayer = new RelativeLayout(context);
				
				int img = df.getCellImage(context, stringNo, fretNo, 0);				
				df.addCellToRow(layoutBgLayer, tr, context, img);
				
				// Small view
				if (!gs.getLargeFretboardView()) {						
					BitmapFactory.Options img_size = df.getImageSize(this, img);
				
					float img_resized_height = img_size.outHeight * scale;
					float img_resized_width = img_size.outWidth * scale;
				
					// Halves the scaled image size: a 60-pixel image at density 2 becomes 120 and
					// then 60.
					layoutBgLayer.getLayoutParams().height = Math.round(img_resized_height/2);
					layoutBgLayer.getLayoutParams().width = Math.round(img_resized_width/2);
				}
				  	
				// Cells are read later with child 0 cast to ImageView and child 1 to TextView, so
				// this order of children must hold.
				df.drawEmptyNote(context, layoutBgLayer);					    	  
				df.drawEmptyTextNote(context, layoutBgLayer);
				
				layoutBgLayer.setSoundEffectsEnabled(false);
			}
	    
			tl.addView(tr);
		}
		
		// Assigned before clearNotesOnFretboardAndScroll, which passes it to df.updateScroll.
		hsv = (HorizontalScrollView) findViewById(R.id.scrollFretboard);
		
		clearNotesOnFretboardAndScroll();		
	}
	
	/**
	 * Clears every cell, unlike drawNotesOnFretboard, which clears only the cells it listed.
	 */
	private void clearNotesOnFretboardAndScroll() {
		for (int stringNo = 0; stringNo < gs.getNumberOfStringsTotal(); stringNo++) {
			for (int fretNo = 0; fretNo <= gs.getNumberOfFretsTotal(); fretNo++) {
				redrawObjectInCell(stringNo, fretNo, EMPTY_IMG);				
				displayNoteText(stringNo, fretNo, true);
			}
		}
		
		df.updateScroll(hsv);
	}
	
	private void redrawObjectInCell(int stringNo, int fretNo, int obj) {
		TableRow trow = (TableRow) tl.getChildAt(stringNo);
		// fretNo is a fret index and is mapped to the table column through df.mirrorAdapter.
		RelativeLayout cell = (RelativeLayout) trow.getChildAt(df.mirrorAdapter(fretNo));
	    ImageView iv = (ImageView) cell.getChildAt(0);
		
	    switch (obj) {
			case EMPTY_IMG:
				// Resource 0 clears the image.
				iv.setImageResource(0);
			break;
	    	
			case EXACT_NOTE:
				iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.ball_excellent_1 : R.drawable.ball_excellent);
			break;
			
			case UNEXACT_NOTE:
				iv.setImageResource(gs.getLargeFretboardView() ? R.drawable.ball_very_bad_1 : R.drawable.ball_very_bad);
			break;
	    }
	}
	
	private void displayNoteText(int stringNo, int fretNo, boolean erase) {
		TableRow trow = (TableRow) tl.getChildAt(stringNo);
		RelativeLayout cell = (RelativeLayout) trow.getChildAt(df.mirrorAdapter(fretNo));
		
		TextView tv = (TextView) cell.getChildAt(1);
		
		if (!erase) {
			tv.setText(Note.getName(gn[stringNo][df.mirrorAdapter(fretNo)].getNote(), ts.getAccidentalSymbol(), ts.getNoteNaming()));
		} else {
			tv.setText(null);
		}
		
		// Style is applied first, then shadow and size are set so the style does not replace them.
		tv.setTextAppearance(getApplicationContext(), R.style.standardNoteText);
		
		tv.setShadowLayer(1, 1, 1, ContextCompat.getColor(getApplicationContext(), R.color.noteShadow));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, df.getNoteTextSize(ts.getFontSizeOnFretboard()));		
	}
	
	private String getFormattedTunerNote(int note, int octave) {
		// The result reads as the formatted note name followed by the octave name in parentheses.
		String sText = ts.getFormattedNote(note, false, this);		
		sText = sText +" ("+Octave.getName(octave, ts.getOctaveNaming())+")";
		
		return sText;
	}
	
	private void setNoteBtn() {
		drawNoteBtn();		
		
		// String index is reversed for buttons: with 6 strings, string 0 gets btnNote[5].
		for (int stringNo = 0; stringNo < gs.getNumberOfStringsTotal(); stringNo++) {
			btnNote[stringNo].setSoundEffectsEnabled(false);
			
			btnNote[stringNo].setTransformationMethod(null);
			
			// Sound has to mimic open string: the same note, the same octave
			final int notef = gn[stringNo][df.mirrorAdapter(0)].getNote();
			final int octavef = gn[stringNo][df.mirrorAdapter(0)].getOctave();
			
			// Not onClickListener to able to use sound of the note while pressing instead of simple click
			btnNote[gs.getNumberOfStringsTotal()-1-stringNo].setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Only one press is handled at a time; any other event while not pressed
					// returns false and is left to the view.
					if (!isNoteBtnPressed) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setPressed(true);
							drawPanelIdleState();
							txtTunerNote.setTextColor(Color.GREEN);
							s.playSoundById(octavef, notef);
							currentPlayingNote = notef;
							currentPlayingOctave = octavef;
							txtTunerNote.setText(getFormattedTunerNote(currentPlayingNote, currentPlayingOctave));
							
							// markExactNote is true, so only cells matching the open-string note
							// are marked.
							drawNotesOnFretboard(notef, octavef, true, notef, octavef);
							
							isNoteBtnPressed = true;
							playingNoteAgainHandler.postDelayed(playingNoteAgainCallback, TIME_OUT_PLAYING_NOTE);		
							isNotePlaying = true;
							timeOutBeforeNewDetectionHandler.removeCallbacks(timeOutBeforeNewDetectionCallback);
							timeOutBeforeNewDetectionHandler.postDelayed(timeOutBeforeNewDetectionCallback, TIME_OUT_BEFORE_NEW_DETECTION);
							// The engine is held idle until the timeout callback releases it.
							te.setIsForcedIdle(true);
							
							return true;	
						}
					} else {
						if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
							v.setPressed(false);
							// Releasing stops the replays but not the resume timeout, so detection
							// returns TIME_OUT_BEFORE_NEW_DETECTION ms after the last play.
							isNoteBtnPressed = false;
							playingNoteAgainHandler.removeCallbacks(playingNoteAgainCallback);
							
							return true;
						} else {
							return false;
						}
					}
					
					return false;
				}
			});
		}
	}
	
	private void drawNoteBtn() {
		// Delete all not used note layouts (if exists)
		for (int schCnt = 1; schCnt < 3; schCnt++) {
			int idSchemeNBR = getResources().getIdentifier("btn_note_scheme"+schCnt, "id", getPackageName());			
			LinearLayout layoutNoteScheme = (LinearLayout) findViewById(idSchemeNBR);
			
			if (layoutNoteScheme != null) {
				ViewGroup vg = (ViewGroup) layoutNoteScheme.getParent();
				vg.removeView(layoutNoteScheme);
			}
			
		}
				
		// Add layout of keys (if not exists)
		int scheme = 0;		
		LinearLayout layoutNoteScheme = (LinearLayout) findViewById(R.id.btn_note_scheme0);
		
		// Scheme 0 is inflated only once; later calls reuse the existing layout.
		if (layoutNoteScheme == null) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.footerNotes);
			
			int idSchemeNBR = getResources().getIdentifier("btn_note_scheme"+scheme, "layout", getPackageName());
			View inflate = getLayoutInflater().inflate(idSchemeNBR, null, false);
		
			LinearLayout.LayoutParams contentViewLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);			
			inflate.setLayoutParams(contentViewLayout);
			
			ll.addView(inflate);
		}
		
		// Get scheme keys
		for (int noteBtnNbr=0; noteBtnNbr < Note.NR_OF_NOTES; noteBtnNbr++) {			
			// Buttons btnNote0..11 and separators separator0..10 are found by name; with 6
			// strings, buttons 0–5 and separators 0–5 stay visible.
			btnNote[noteBtnNbr] = (Button) findViewById(getResources().getIdentifier("btnNote"+noteBtnNbr, "id", getPackageName()));	
			
			btnNote[noteBtnNbr].setVisibility(View.VISIBLE);
			
			// Visible all separators (-1 because of last has no following separator)
			if (noteBtnNbr < 11)
				findViewById(getResources().getIdentifier("separator"+noteBtnNbr, "id", getPackageName())).setVisibility(View.VISIBLE);
				
			// Hide unnecessary keys and separators
			if (noteBtnNbr >= gs.getNumberOfStringsTotal()) {
				btnNote[noteBtnNbr].setVisibility(View.GONE);
				
				// Hide separator (-1 because of last has no following separator)
				if (noteBtnNbr < 11)
					findViewById(getResources().getIdentifier("separator"+noteBtnNbr, "id", getPackageName())).setVisibility(View.GONE);
			}
		}
		
		// Draw keys
		for (int stringNo = 0; stringNo < gs.getNumberOfStringsTotal(); stringNo++) {
			final int notef = gn[stringNo][df.mirrorAdapter(0)].getNote();
			
			// Same reversed button index as in setNoteBtn, styled by the open-string note.
			df.applyBtnStyleToOneBtn(this, ts, btnNote[gs.getNumberOfStringsTotal()-1-stringNo], notef);
		}
	}

	public void startTuner() {
		if (!isTunerThreadAlive) {
			// A new engine is created on each start, limited to the frequency range from
			// resources, and posts to the two handlers above.
			te = new TunerEngine(engineHandler, engineCallback, signalLevelHandler, callbackSignalLevel, getResources().getInteger(R.integer.beginningFreq), getResources().getInteger(R.integer.endingFreq));
			
			// If the microphone fails, the flag stays false, so the next startTuner call tries
			// again.
			if (te.getIsMicrophoneInitialized()) {
				// The screen is kept on only while the engine runs.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				te.start();
				
				isTunerThreadAlive = true;
			} else {
				txtTunerNote.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textTuner));
				txtTunerNote.setText(R.string.tunerInitializationFailed);
			}
		}
	}
	
	public void stopTuner() {
		// If tuner engine was stopped when note was still playing - have to remove callback and reset variable (when it gets back, will start from the beginning)
		if (isNotePlaying) {
			timeOutBeforeNewDetectionHandler.removeCallbacks(timeOutBeforeNewDetectionCallback);
			isNotePlaying = false;
		}

		// Restores normal screen timeout, closes the engine and lets startTuner create a new one.
		if (te != null || isTunerThreadAlive) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			te.close();
			
			isTunerThreadAlive = false;
		}
	}
	
	// Check if there is a note on the fretboard which matches to what tuner detects. If so - mark the note (to locate the note on the fretboard)
	private void drawNotesOnFretboard(int exactNote, int exactOctave, boolean markExactNote, int neighbourNote, int neighbourOctave) {		
		// Clears only the previously marked cells and leaves the rest of the table as it is.
		if ((currentDisplayedNoteList != null) && (currentDisplayedNoteList.size() > 0)) {
			for (int i=0; i < currentDisplayedNoteList.size(); i++) {
				redrawObjectInCell(currentDisplayedNoteList.get(i).getString(), currentDisplayedNoteList.get(i).getFret(), EMPTY_IMG);				
				displayNoteText(currentDisplayedNoteList.get(i).getString(), currentDisplayedNoteList.get(i).getFret(), true);
			}
		}
		
		// A new list on each call, filled with the cells marked below.
		currentDisplayedNoteList = new ArrayList<ActiveNote>();
		
		// Scan strings
		for (int stringNo = 0; stringNo < gs.getNumberOfStringsTotal(); stringNo++) {
			// Scan frets
			for (int fretNo = 0; fretNo <= gs.getNumberOfFretsTotal(); fretNo++) {
				// Do not scan further than 3rd fret
				if (fretNo <= 3) {
					// Check exact note
					if (gn[stringNo][df.mirrorAdapter(fretNo)].getNote() == exactNote && gn[stringNo][df.mirrorAdapter(fretNo)].getOctave() == exactOctave) {						
						redrawObjectInCell(stringNo, fretNo, EXACT_NOTE);
						displayNoteText(stringNo, fretNo, false);
						
						currentDisplayedNoteList.add(new ActiveNote(stringNo, fretNo, exactNote, exactOctave));
					}
					
					// Neighbouring note
					if (!markExactNote && neighbourNote != -1 && neighbourOctave != -1) {
						if (gn[stringNo][df.mirrorAdapter(fretNo)].getNote() == neighbourNote && gn[stringNo][df.mirrorAdapter(fretNo)].getOctave() == neighbourOctave) {
							redrawObjectInCell(stringNo, fretNo, UNEXACT_NOTE);	
							displayNoteText(stringNo, fretNo, false);
							
							currentDisplayedNoteList.add(new ActiveNote(stringNo, fretNo, exactNote, exactOctave));
						}
					}
				}
			}
		}
	}
	
	private void drawPanelIdleState() {
		// Resets the panel to blank at creation, on each button press and on every activity
		// result.
		imgLeftCents.setImageResource(R.drawable.tuner_degree_idle);
		imgRightCents.setImageResource(R.drawable.tuner_degree_idle);
		txtTunerNote.setText("");
		txtFrequency.setText("");
		
		for (int i=0; i < SIGNAL_LEVEL_DEGREES_TOTAL; i++) {
			txtSignalLevel[i].setTextColor(Color.BLACK);
			txtSignalLevel2[i].setTextColor(Color.BLACK);
		}
	}
}
