/*
 * Shows one profile's training results as a fretboard grid of coloured balls, with a clickable
 * header of totals. onCreate takes the ProfileContainer from the saved state or the "PROFILE_NOTE"
 * intent extra, loads settings, and calls init() to copy each profile note's counters into gn. It
 * then sums gn for the header and calls drawFretboard() to build one table row per string. Reset,
 * toggle and the dialogs all work on gn and the table. The isReset flag survives recreation
 * through onSaveInstanceState and is returned by onBackPressed together with the profile name.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Shows training statistics of the selected profile.
 *
 */
public class StatisticsActivity extends Activity {

	// request/result code
	public static final int ACTIVITY_RESULT = 8;
	/**
	 * Extra key under which onBackPressed returns the profile name to the caller.
	 */
	public static final String SELECTED_PROFILE_NAME = "SELECTED_PROFILE_NAME";

	// icon themes
	private final boolean ICON = true;
	/**
	 * ICON and NOT_ICON are passed as isIcon to getStatisticsImage: ICON for the dialog title
	 * icon, NOT_ICON for fretboard cells, which use the "_1" images in large view.
	 */
	private final boolean NOT_ICON = false;
	
	// percentage levels
	private static final int EXCELLENT_PERCENT = 100;
	/**
	 * Percent bands used by getStatisticsImage: exactly 100 is excellent, 80-99 very good, 50-79
	 * good, 20-49 bad and 0-19 very bad.
	 */
	public static final int VERY_GOOD_PERCENT = 80;
	public static final int GOOD_PERCENT = 50;
	public static final int BAD_PERCENT = 20;
	public static final int VERY_BAD_PERCENT = 0;

	/**
	 * Note grid indexed [string][df.mirrorAdapter(fret)], sized strings x (frets+1) so fret 0
	 * (open string) fits; init() replaces it with a new array.
	 */
	private GuitarNote[][] gn;

	private ActivityConfig ac;
	private DrawFretboard df;
	private GuitarSettings gs;
	private Database db;
	private AppMode am;
	/**
	 * Fretboard table; redrawNoteInCell reads string rows at index string+1.
	 */
	private TableLayout tl;
	private Staff staff;

	// states
	private boolean isReset;
	/**
	 * When false, cells show note names; when true, they show the truncated correct percentage.
	 */
	private boolean isPercentageView;

	private String activityTitle;
	private String selectedProfileName;
	private TroubleSpots ts;
	/**
	 * Profile holder; pc.p carries the per-note counters that init() copies and reset clears, and
	 * the whole container is saved across recreation.
	 */
	private ProfileContainer pc;
	/**
	 * Header view; after a reset it is overwritten with zeros without recomputing.
	 */
	private TextView totalStatistics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// inflate the main layout
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);

		// create special config for the device and set screen scaling
		ac = new ActivityConfig(this, getWindowManager());
		ac.adjustActivityToScreenResolution(getWindow());

		// On recreation, the saved container is used, and it already reflects any reset, because
		// the reset handler clears pc.p in place.
		if (savedInstanceState != null)
			pc = (ProfileContainer) savedInstanceState
					.getSerializable("PROFILE_NOTE");
		else {
			// get profile info
			Intent intent = getIntent();
			pc = (ProfileContainer) (intent
					.getSerializableExtra("PROFILE_NOTE"));
		}
		
		// pc must be present by now; both branches leave it null if no "PROFILE_NOTE" entry
		// exists, and these calls would then fail.
		activityTitle = pc.getTitleName(); 
		selectedProfileName = pc.p.getName();

		// create database instance
		db = Database.getDb(getApplicationContext());
		
		// retrieve current state
		am = new AppMode(db);

		// retrieve guitar settings from database
		gs = new GuitarSettings(db);
		
		// adjust the screen for 7 strings
		if (gs.getNumberOfStringsTotal() == 7) 
			ac.adjustActivityToScreenResolution7strings(this.getWindow(), true, gs.getLargeFretboardView());

		// initialize staff helper
		staff = new Staff();
		
		// initialize drawing class
		df = new DrawFretboard(gs);
		
		// read training statistics data
		init();

		// initialize rest of data
		ts = new TroubleSpots(gs, pc);
		// a reset made before the screen turned is still reported to the caller
		isReset = savedInstanceState != null && savedInstanceState.getBoolean("IS_RESET");
		// The title comes from the profile container, not from a string resource.
		setTitle(activityTitle);
		// Every creation starts in note-name view; the toggle state is not saved.
		isPercentageView = false;
		
		// calculate total statistics
		int totalQuestions = 0;
		int correctAnswers = 0;
		float totalTime = 0;
		
		// Totals read gn through the same mirrorAdapter mapping init() used to store values, over
		// frets 0 to getNumberOfFretsTotal() inclusive.
		for (int string = 0; string < gs.getNumberOfStringsTotal(); string++)
			for (int fret = 0; fret < gs.getNumberOfFretsTotal()+1; fret++)	{
				totalQuestions += gn[string][df.mirrorAdapter(fret)].getTotalQuestions();
				correctAnswers += gn[string][df.mirrorAdapter(fret)].getCorrectAnswers();
				totalTime += gn[string][df.mirrorAdapter(fret)].getTotalTime();
			}

		int percent = 0;
		float averageTime = 0;
		// Guard against division by zero; with no questions asked, percent and average stay 0.
		if (totalQuestions > 0)	{
			// Integer division truncates, so 2 correct out of 3 gives 200/3 = 66.
			percent = (correctAnswers * 100/totalQuestions);
			averageTime = totalTime/totalQuestions;
		}
		
		// build proper format time
		String trainingTime =  String.format("%02d:%02d", (int)(totalTime / 60), Math.round(totalTime % 60));
		
		// display total statistics in the header text view 
		totalStatistics = (TextView) findViewById(R.id.textTotalStatistics);
		totalStatistics.setText(getString(R.string.statisticsFormattedTitle, totalQuestions, correctAnswers, percent, averageTime, trainingTime));

		// Final copies let the anonymous click listener below capture the totals computed at
		// creation time.
		final int totalQuestionsf = totalQuestions;
		final int correctAnswersf = correctAnswers;
		final int percentf = percent;
		final float averageTimef = averageTime;
		final String trainingTimef = trainingTime;
		
		totalStatistics.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View v) {
		
				AlertDialog.Builder dlgb = new AlertDialog.Builder(StatisticsActivity.this);
				dlgb.setTitle(selectedProfileName);
				String statistics = getString(R.string.statisticsFormattedTotal, totalQuestionsf, correctAnswersf, percentf, averageTimef, trainingTimef);
				// After a reset, the captured totals are out of date, so the dialog shows zeros
				// instead.
				if (isReset)
					statistics = getString(R.string.statisticsFormattedTotal, 0, 0, 0, (float) 0.0, "00:00");
				dlgb.setMessage(statistics);
				
				dlgb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
							
				final AlertDialog ad = dlgb.create();
				ad.show();
			}
		});
		
		// build fretboard layout
		tl = (TableLayout) findViewById(R.id.mainFretboard);
		// draw fret board grid
		drawFretboard();
		
		// BUTTON LISTENERS ----------------------------------------------------------------------
		
		/* Close button */
		Button btnClose = (Button) findViewById(R.id.btnClose);
		// Clearing the transformation method removes any text transformation, such as all caps, so
		// the label shows as written.
		btnClose.setTransformationMethod(null);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Closing goes through onBackPressed so the result intent is always set before
				// finishing.
				StatisticsActivity.this.onBackPressed();
			}
		});
		
		/* Reset all data button */
		Button btnReset = (Button) findViewById(R.id.btnReset);
		btnReset.setTransformationMethod(null);
		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog.Builder dlb = new AlertDialog.Builder(StatisticsActivity.this);
				dlb.setTitle(selectedProfileName);
				dlb.setMessage(getString(R.string.statisticsReset));
				
				dlb.setCancelable(true);
				dlb.setPositiveButton(R.string.yes,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The order matters: storage and the in-memory profile are cleared first,
						// init() rebuilds gn from the cleared profile, and only then can
						// drawFretboard() draw from gn. The flag makes onBackPressed report the
						// reset.
						isReset = true;
						// reset data
						db.resetStatistics(am.getMode(), pc.p.get_id());
						pc.p.resetStatistics();
						init();
						drawFretboard();
						totalStatistics.setText(getString(R.string.statisticsFormattedTitle, 0, 0, 0, (float) 0.0, "00:00"));
						ts.resetTroubleSpots();
					}
				});
				
				dlb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
				AlertDialog ad = dlb.create();
				ad.show();
			}
		});
		
		/* Trouble Spots button */
		Button btnTroubleSpots = (Button) findViewById(R.id.btnTroubleSpots);
		btnTroubleSpots.setTransformationMethod(null);
		btnTroubleSpots.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// check if there are trouble spots
				if(ts.isEmptyTroubleSpots()) {
					
					AlertDialog.Builder dlgb = new AlertDialog.Builder(StatisticsActivity.this);
					dlgb.setTitle(selectedProfileName);
					dlgb.setMessage(getResources().getString(R.string.statisticsNoTroubleSpots));
					
					dlgb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});	
					final AlertDialog ad = dlgb.create();
					ad.show();
				}
				else {
					
					// Open trouble spots activity
					Intent intent = new Intent(StatisticsActivity.this, TroubleSpotsActivity.class);
					intent.putExtra("PROFILE_NOTE", pc);
					startActivityForResult(intent, 9);
					
				}
			}
		});
		
		/* Toggle name button */
		final Button btnToggleName = (Button) findViewById(R.id.btnToggleName);
		btnToggleName.setTransformationMethod(null);
		btnToggleName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// toggle note name
				isPercentageView = !isPercentageView;
				// The button reads "N" while percentages are shown, and the resource label while
				// names are shown.
				if (isPercentageView)
					btnToggleName.setText("N");
				else
					btnToggleName.setText(R.string.statisticsBtnToggleName);
				// Only the existing cells are redrawn in place, over the same string and fret
				// ranges as init(); the table is not rebuilt.
				for(int string = 0; string < gs.getNumberOfStringsTotal(); string++)
					for (int fret = 0; fret <= gs.getNumberOfFretsTotal() ; fret++) 
						redrawNoteInCell(string, fret);
			}
		});
		
		// build simple Help dialog
		Button btnHelp = (Button) findViewById(R.id.btnHelp);
		btnHelp.setTransformationMethod(null);
		btnHelp.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog.Builder dlgb = new AlertDialog.Builder(StatisticsActivity.this);
				dlgb.setTitle(getResources().getString(R.string.statisticsHelpTitle));
		        
		        // get resources
		        String[] levels = getResources().getStringArray(R.array.statisticsLevels);

		        // build the main vertical layout holding the list contained in a scroll view
				ScrollView svLinear = new ScrollView(StatisticsActivity.this);
				
				// Help is a scrollable legend with one row per entry in statisticsLevels. Each row
				// is paired by index with the drawable named in statisticsIcons, so that array
				// needs at least as many entries.
				svLinear.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				LinearLayout llm = new LinearLayout(StatisticsActivity.this);
				llm.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				llm.setOrientation(LinearLayout.VERTICAL);
				llm.setBackgroundColor(Color.WHITE);
				
				svLinear.addView(llm);
				
		        /*
		         * build item
		         */
				
				int item;
				
				String[] icons = getResources().getStringArray(R.array.statisticsIcons);
				for (item = 0; item < levels.length; item ++) {
					
			        ImageView ivIcon = new ImageView(StatisticsActivity.this);
			        // The drawable is resolved by name at runtime; a name that is not found yields
			        // 0.
			        int image = getResources().getIdentifier(icons[item], "drawable", getPackageName());
			        ivIcon.setBackgroundResource(image);
		        
					TextView tvEx0 = new TextView(StatisticsActivity.this);
					// Three-space text acts as a left indent before the icon.
					tvEx0.setText("   ");
					TextView tvEx = new  TextView(StatisticsActivity.this);
					tvEx.setTextColor(Color.BLACK);
					tvEx.setText(" - " + levels[item]);

					LinearLayout ll = new LinearLayout(StatisticsActivity.this);
					ll.setOrientation(LinearLayout.HORIZONTAL);
					ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
					ll.setGravity(Gravity.CENTER_VERTICAL);
					ll.addView(tvEx0);
					ll.addView(ivIcon);
					ll.addView(tvEx);
					// add space
					tvEx.setPadding(5, 0, 0, 0);	
					llm.addView(ll);
				}
				
				dlgb.setView(svLinear);

				// Ok button
				dlgb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick (DialogInterface dialog, int which) { 
					    	dialog.dismiss();
					}
				});
				
				// show dialog
				dlgb.create().show();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Both values are read back in onCreate, so a reset made before recreation still reaches
		// the caller.
		outState.putSerializable("PROFILE_NOTE", pc);
		outState.putBoolean("IS_RESET", isReset);
	}

	// ----------------------------------------------------------------------------------------------------------
	// OVERRIDE OnBackPressed()
	// ----------------------------------------------------------------------------------------------------------

	@Override
	public void onBackPressed() {
		
		// return the result to the calling activity
		Intent intent = new Intent();
		// "REPLY_MESSAGE" is true if statistics were reset at any point during this activity,
		// including before a recreation.
		intent.putExtra("REPLY_MESSAGE", isReset);
		intent.putExtra(SELECTED_PROFILE_NAME, selectedProfileName);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// INITIALIZE STATISTICS DATA
	// ----------------------------------------------------------------------------------------------------------
	
	private void init() {

		/*
		 * (1) Initialize regular note array, representing the fretboard with tuning 
		 */
		
		Tuning st = new Tuning(pc.p.getTuningName(), gs.getNumberOfStringsTotal(), db);
		
		// fill notes data pool with this array
		gn = new GuitarNote[gs.getNumberOfStringsTotal()][gs.getNumberOfFretsTotal()+1];
		// Every cell gets a GuitarNote before setGuitarNote is called, since that call receives
		// the whole array. The second pass then copies state and counters from the profile note at
		// the plain fret into the mirrored gn column.
		for (int string = 0; string < gs.getNumberOfStringsTotal(); string++)
			for (int fret = 0; fret < gs.getNumberOfFretsTotal()+1; fret++)
				gn[string][fret] = new GuitarNote();
		for (int string = 0; string < gs.getNumberOfStringsTotal(); string++)
			for (int fret = 0; fret < gs.getNumberOfFretsTotal()+1; fret++) {
				
				// set note
				df.setGuitarNote(st, gn, string, fret);
				// set state
				gn[string][df.mirrorAdapter(fret)].setState(pc.p.getProfileNote(string, fret).getState());
				// set total questions and correct answers
				gn[string][df.mirrorAdapter(fret)].setTotalQuestions(pc.p.getProfileNote(string, fret).getTotalQuestions());
				gn[string][df.mirrorAdapter(fret)].setCorrectAnswers(pc.p.getProfileNote(string, fret).getCorrectAnswers());
				
				// set total time
				gn[string][df.mirrorAdapter(fret)].setTotalTime(pc.p.getProfileNote(string, fret).getTotalTime());
			}
	}

	// ----------------------------------------------------------------------------------------------------------
	// DRAWING FRETBOARD METHODS
	// ----------------------------------------------------------------------------------------------------------

	/**
	 * 
	 * Draws entire fretboard layout with strings and frets
	 * 
	 */
	private void drawFretboard() {
	
		// Rebuilds the whole table from gn, so init() must run first whenever the data changes.
		TableRow tr;
		RelativeLayout cell;
		ImageView ivf;
		TextView tvf;

		// Views are created with the application context; dialogs below use the activity instead.
		final Context context = getApplicationContext();
		
		// remove fretboard table structure in main layout
		tl.removeAllViews();
		
		df.alignFretboard(this);
	
		// draw all strings in a row with all frets in a column
		for (int row = -1; row < gs.getNumberOfStringsTotal(); row++) {
			
			tr = new TableRow(context);
			
			// Row -1 is the header, handed to df together with tl and tr; only string rows are
			// added to tl here.
			if(row == -1)
				df.drawFretboardHeader(this, tl, tr);
			else {
			
				// fill notes between fret 0 and last fret
				// draw fretboard
				for (int col = 0; col < gs.getNumberOfFretsTotal()+1; col++) {
					
					// Each column index is used as the fret number by drawNote and by the click
					// handler.
					cell = new RelativeLayout(context);
					
					int imgRes = df.getCellImage(context, row, col, 0);
					df.addCellToRow(cell, tr, context, imgRes);
					
					// resize cells for normal view
					if (!gs.getLargeFretboardView()) {
						// retrieve image dimension
						BitmapFactory.Options dimensions = df.getImageSize(this, imgRes);
						// In normal view the cell is half the image's pixel size times the display
						// density. For example, a 100x60 image at density 1.5 gives a 75x45 cell.
						cell.getLayoutParams().height = Math.round(dimensions.outHeight*ac.getDisplayDensity()/2.0f);
						cell.getLayoutParams().width = Math.round(dimensions.outWidth*ac.getDisplayDensity()/2.0f);
					}
					// draw a circle as a note/ball image
					ivf = df.drawEmptyNote(context, cell);
					// draw a text to hold note name
					tvf = df.drawEmptyTextNote(context, cell);
				
					// final copies of row and col for the click listener
					final int rowf = row;
					final int colf = col;
					// Cell clicks make no click sound.
					cell.setSoundEffectsEnabled(false);
					cell.setOnClickListener(new View.OnClickListener() { 
						
						@Override
						public void onClick(View v) {
							
							// show note statistics in dialog box (state 2: asked)
							if(colf <= 3 && gn[rowf][df.mirrorAdapter(colf)].getState() == 2) {
								
								int totalQuestions = gn[rowf][df.mirrorAdapter(colf)].getTotalQuestions();
								int correctAnswers = gn[rowf][df.mirrorAdapter(colf)].getCorrectAnswers();
								
								int percent = 0;
								float averageTime = 0;
								if (totalQuestions > 0)	{
									percent = (correctAnswers * 100/totalQuestions);
									averageTime = gn[rowf][df.mirrorAdapter(colf)].getTotalTime()/totalQuestions;
								}
								
								int octave = gn[rowf][df.mirrorAdapter(colf)].getOctave();
								int note = gn[rowf][df.mirrorAdapter(colf)].getNote();
								
								AlertDialog.Builder dlgb = new AlertDialog.Builder(StatisticsActivity.this);
								// The title is the formatted note name with its octave name, and
								// the icon comes from the ICON image set for this note's band.
								dlgb.setTitle(pc.getModeSettings().getFormattedNote(note, false, context) + " (" + Octave.getName(octave, pc.getModeSettings().getOctaveNaming()) + ")")
										.setIcon(getStatisticsImage(totalQuestions, percent, ICON));

								View dlg = View.inflate(StatisticsActivity.this, R.layout.dlg_statistics, null);
								TextView iv = (TextView) dlg.findViewById(R.id.imgStaffNote);
								// add space at the left
								if (ac.getIsTablet())
									iv.setPadding(25, iv.getPaddingTop(), iv.getPaddingRight(), iv.getPaddingBottom());
								// The staff note is drawn as text in a font loaded from the
								// assets; staff.getStaffFont chooses the font for this octave and
								// note.
								iv.setText(staff.buildStaff(octave, note, pc.getModeSettings().getAccidentalSymbol(), 
										     	   pc.getModeSettings().getClef(), true, true));
								Typeface staffFont = Typeface.createFromAsset(getAssets(), 
										   staff.getStaffFont(pc.getModeSettings(), octave, note));
								iv.setTypeface(staffFont);
								// smaller font for high notes on non-tablet devices
								if(!ac.getIsTablet() && octave == 6 && (note == 6 || note >= 8))
									iv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 55);

								// display statistics
								TextView tvStatistics = (TextView) dlg.findViewById(R.id.statistics);
								// The string number is shown counting from 1; the fret is the
								// column index as is.
								String statistics = getString(R.string.statisticsFormattedNote, rowf+1,colf, totalQuestions, correctAnswers, percent, averageTime);
								tvStatistics.setText(statistics);
								// add space at the left
								if (ac.getIsTablet()) {
									tvStatistics.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
									tvStatistics.setPadding(25, tvStatistics.getPaddingTop(), tvStatistics.getPaddingRight(), tvStatistics.getPaddingBottom());
								}
								dlgb.setView(dlg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});	
								final AlertDialog ad = dlgb.create();
								ad.show();
							}
						}
					});

					// Fills the empty ball and text created above with this note's data.
					drawNote(ivf, tvf, row, col);
				}
				tl.addView(tr);
			}
		}
		// Scroll position is updated only after all rows exist.
		HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.scrollFretboard);
		// update scroll
		df.updateScroll(hsv);
	}

	/**
	 * 
	 * Add a drawing to a note in a main (grid-like) note view
	 * 
	 */
	private void drawNote(ImageView iv, TextView tv, int string, int fret)
	{
		// only asked notes (state 2) are displayed on the fretboard
		if (gn[string][df.mirrorAdapter(fret)].getState() == 2) {
			
			// correctPercent stays 0 when nothing was asked, so percentage view shows "0".
			// getStatisticsImage still picks the never-asked image, because it tests
			// totalQuestions first.
			int correctPercent = 0;
			int totalQuestions = gn[string][df.mirrorAdapter(fret)].getTotalQuestions();

			// set icon which represents statistics data
			if(totalQuestions > 0) {
					
				// correctPercent is the truncated correct-answer percentage, 0 to 100. It picks the ball
				// image and is also the text shown in percentage view.
				correctPercent = gn[string][df.mirrorAdapter(fret)].getCorrectAnswers() * 100 / totalQuestions;
			}
			// The NOT_ICON image set is used because this is a fretboard cell.
			iv.setImageResource(getStatisticsImage(totalQuestions, correctPercent, NOT_ICON));
			
			// set text
			tv.setTextAppearance(getApplicationContext(), R.style.standardNoteText);
			tv.setShadowLayer(1, 1, 1, getResources().getColor(R.color.noteShadow));
			// In name view the name follows the profile's accidental symbol and note naming
			// settings.
			if (!isPercentageView) {
				tv.setText(Note.getName(gn[string][df.mirrorAdapter(fret)].getNote(),
					pc.getModeSettings().getAccidentalSymbol(), pc.getModeSettings().getNoteNaming()));
			}
			else
			{
				String str = "" + correctPercent;
				tv.setText(str);
			}
		}
		else {
			// set icons and texts to empty data
			iv.setImageResource(0);
			// Resource 0 and empty text blank cells that are not asked, which matters when cells
			// are redrawn after a reset.
			tv.setText("");
		}
		// Text size is set in both branches, so blanked cells keep the profile's font size.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, df.getNoteTextSize(pc.getModeSettings().getFontSizeOnFretboard()));
	}
	
	
	// ----------------------------------------------------------------------------------------------------------
	// RE-DRAW specified cell
	// ----------------------------------------------------------------------------------------------------------
	
	private void redrawNoteInCell(int string, int fret) {
		
		// Index string+1 skips the header row. The cell is expected to hold the ball at child 0
		// and the text at child 1, the order in which drawFretboard creates them.
		TableRow trow = (TableRow) tl.getChildAt(string +1);
		RelativeLayout cell = (RelativeLayout) trow.getChildAt(df.mirrorAdapter(fret)); 
		ImageView iv = (ImageView) cell.getChildAt(0);
		TextView tv = (TextView) cell.getChildAt(1);
		
		drawNote(iv, tv, string, fret);
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// GET STATISTICS IMAGE
	// ----------------------------------------------------------------------------------------------------------
	
	private int getStatisticsImage(int totalQuestions, int correctPercent, boolean isIcon) {
		
		// Picks the image in order: never asked first, then the percent bands from high to low. In
		// large view isIcon chooses the plain or "_1" image; normal view always uses the plain
		// one. For example, 85% in large view for a cell gives ball_very_good_1.
		int imgR = 0;
		
		if (totalQuestions == 0) {
			if(gs.getLargeFretboardView())
				if (isIcon)
					imgR = R.drawable.ball_never_asked;
				else
					imgR = R.drawable.ball_never_asked_1;
			else
				imgR =  R.drawable.ball_never_asked;
		}
		else if(correctPercent == EXCELLENT_PERCENT) {
			if(gs.getLargeFretboardView())
				if (isIcon)
					imgR = R.drawable.ball_excellent;
				else
					imgR = R.drawable.ball_excellent_1;
			else
				imgR =  R.drawable.ball_excellent;
		}
		else if(correctPercent >= VERY_GOOD_PERCENT && correctPercent < EXCELLENT_PERCENT) {
			if(gs.getLargeFretboardView())
				if (isIcon)
					imgR = R.drawable.ball_very_good;
				else
					imgR = R.drawable.ball_very_good_1;
			else
				imgR =  R.drawable.ball_very_good;
		}
		else if(correctPercent >= GOOD_PERCENT && correctPercent < VERY_GOOD_PERCENT) {
			if(gs.getLargeFretboardView())
				if (isIcon)
					imgR = R.drawable.ball_good;
				else
					imgR = R.drawable.ball_good_1;
			else
				imgR =  R.drawable.ball_good;
		}
		else if(correctPercent >= BAD_PERCENT && correctPercent < GOOD_PERCENT) {
			if(gs.getLargeFretboardView())
				if (isIcon)
					imgR = R.drawable.ball_bad;
				else
					imgR = R.drawable.ball_bad_1;
			else
				imgR =  R.drawable.ball_bad;
		}
		else if(correctPercent >= VERY_BAD_PERCENT && correctPercent < BAD_PERCENT) {
			if(gs.getLargeFretboardView())
				if (isIcon)
					imgR = R.drawable.ball_very_bad;
				else
					imgR = R.drawable.ball_very_bad_1;
			else
				imgR =  R.drawable.ball_very_bad;
		}
		// A percent outside 0 to 100 with questions asked matches no band, so 0 is returned and no
		// image is set.
		return imgR;
	}

}
