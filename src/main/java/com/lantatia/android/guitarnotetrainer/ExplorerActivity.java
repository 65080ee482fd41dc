/*
 * Draws a guitar fretboard as a grid of cells and lets the user explore its first four frets:
 * which note names show, which note or octave is highlighted, whether the board looks real or like
 * a diagram, and what tapping a cell does. onCreate loads settings from the Database, builds the
 * note matrix in init, wires menu buttons whose dialogs write into explorerSettings, then calls
 * drawFretboard. drawFretboard builds the table cells and calls drawFretboardNotes, which gives
 * each GuitarNote a state (1 name hidden, 2 name shown, 3 highlighted). redrawNoteInCell and
 * drawNote then restyle a cell's image and text from that state. guitarNotes, explorerSettings and
 * fretboardDrawer are shared by all of these, so init must run before drawFretboard, and
 * drawFretboard before any redraw. onActivityResult takes results from the tuning list (request
 * 0), the explorer settings screen (15) and the common settings screen (1).
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

public class ExplorerActivity extends Activity 
{
	private Database database;
	private AppMode appMode;
	private GuitarSettings guitarSettings;
	private Tuning tuning;
	private ExplorerSettings explorerSettings;
	/**
	 * Passed as flagInvalidate to drawFretboardNotes. With DRAW_ALL every unhighlighted cell in
	 * frets 0 to 3 is redrawn even if its state is unchanged. This is needed when styles change
	 * but states do not.
	 */
	private final boolean DRAW_ALL = true;
	/**
	 * With DRAW_BY_STATE an unhighlighted cell is redrawn only when its state changes. Highlighted
	 * cells are redrawn in both modes.
	 */
	private final boolean DRAW_BY_STATE = false;
	private DrawFretboard fretboardDrawer;
	/**
	 * Indexed [string][column]. It has one more column than the fret count, so column 0 holds the
	 * open string. Every access goes through fretboardDrawer.mirrorAdapter.
	 */
	private GuitarNote[][] guitarNotes;
	private Sound sound;
	private TableLayout fretboardTable;
	/**
	 * Set when a tap gives a cell its temporary look. The Runnable posted 1000 ms later clears it.
	 * While it is true, further taps are ignored unless the action setting is 3.
	 */
	private boolean activeNotes;
	private ActivityConfig activityConfig;
	private HorizontalScrollView fretboardScroll;
	private Button btnTuning;
	private Button btnDisplayNotes;
	private Button btnHighlight;
	private Button btnFretboard;
	private Button btnAction;
    /**
     * Set only by onBackPressed; onPause dismisses it if one exists.
     */
    private ExitProgramDialog exp;
	private String[] optDisplayNotes;
	private String[] optFretboard;
	private String[] optAction;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_explorer);
		activityConfig = new ActivityConfig(this, getWindowManager());
		activityConfig.adjustActivityToScreenResolution(getWindow());
		database = Database.getDb(getApplicationContext());
		appMode = new AppMode(database);
		guitarSettings = new GuitarSettings(database);
		// A 7-string guitar needs its own window layout, so it is adjusted here before any views
		// are filled.
		if (guitarSettings.getNumberOfStringsTotal() == 7) activityConfig.adjustActivityToScreenResolution7strings(getWindow(), true, guitarSettings.getLargeFretboardView());
		init();
		// Uses guitarSettings, which must be loaded before this line.
		sound = Sound.getSound(getApplicationContext(), guitarSettings.getGuitarSound());
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		fretboardTable = (TableLayout) findViewById(R.id.mainFretboard);
		// No tapped note is pending when the screen starts.
		activeNotes = false;
		new AppModeButton(appMode, this, database);
		// explorer settings by user
		ImageButton btnExplorerSettings = (ImageButton)  findViewById(R.id.btnLocalSettings);
		btnExplorerSettings.setOnClickListener(new ImageButton.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				Intent intent = new Intent(ExplorerActivity.this, ExplorerSettingsActivity.class);
		        // The result comes back to onActivityResult with request code 15.
		        startActivityForResult(intent, 15);
			}
		});
	// common settings by user
    new SettingsButton(appMode, this);
	// menu for options "Display notes"
	optDisplayNotes = getResources().getStringArray(R.array.optionsDisplayNotes);
	btnDisplayNotes = (Button) findViewById(R.id.btnDisplayNotes);
	btnDisplayNotes.setTransformationMethod(null);  
	// Shows a single-choice list with the current display-notes index checked. Picking an entry
	// applies it through getResultDisplayNotes and closes the list.
	btnDisplayNotes.setOnClickListener(new Button.OnClickListener() 
	{
		// Kept as a field of the listener so the inner click handler can dismiss the dialog. It is
		// assigned before show(), so it is set by the time a choice is made.
		AlertDialog ad;
		@Override
		public void onClick(View v) 
		{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(ExplorerActivity.this);
	    	builder.setTitle(getString(R.string.expDisplayNotes))
	    		   .setSingleChoiceItems(optDisplayNotes, explorerSettings.getDisplayNotes(), new DialogInterface.OnClickListener() 
	    		   {
	                  public void onClick(DialogInterface dialog, int which) 
	                  {
	                	  getResultDisplayNotes(which);
	                      ad.dismiss();
	                  } 
	    		   });
	    	ad = builder.create();
	    	ad.show();
		}
	});
	// menu for options "Highlight notes"
	btnHighlight = (Button) findViewById(R.id.btnHighlight);
	btnHighlight.setTransformationMethod(null);  
	btnHighlight.setOnClickListener(new Button.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
	    	AlertDialog.Builder dlgb = new AlertDialog.Builder(ExplorerActivity.this);
			dlgb.setTitle(getString(R.string.expHighlight));
			// Not cancelable, so the dialog closes only through OK or Cancel.
			dlgb.setCancelable(false);
			final View dlg = View.inflate(ExplorerActivity.this, R.layout.dlg_highlight_notes, null);
			// sharp and flat is for Note
			final View hnv = dlg.findViewById(R.id.hlightNote);
			final Spinner spnNote = (Spinner) dlg.findViewById(R.id.spnNote); 
			// Naming 1 and 2 swap in the matching note list. For any other naming value the
			// spinner keeps the entries its layout supplies.
			if (explorerSettings.getNoteNaming() == 1)
			{
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ExplorerActivity.this, R.array.notesWithSharpAndFlatGerman, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spnNote.setAdapter(adapter);
			}
			else if (explorerSettings.getNoteNaming() == 2)
			{
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ExplorerActivity.this, R.array.notesWithSharpAndFlatLatin, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spnNote.setAdapter(adapter);
			}
			// sharp and flat is for Octave
			final View hov = dlg.findViewById(R.id.hlightOctave);
			final Spinner spnOctave = (Spinner) dlg.findViewById(R.id.spnOctave); 
			int resIdOctave;
			// The octave list depends on the octave naming: 0 picks the traditional names and any
			// other value picks the scientific ones.
			if (explorerSettings.getOctaveNaming() == 0) resIdOctave = R.array.octavesBassGuitarTraditional; else resIdOctave = R.array.octavesBassGuitarScientific;
			final ArrayAdapter<String> spnArrayAdapter = new ArrayAdapter<String>(ExplorerActivity.this, android.R.layout.simple_spinner_item, getResources().getStringArray(resIdOctave));
	        spnArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spnOctave.setAdapter(spnArrayAdapter);
			final CheckBox chkRootDistance = (CheckBox) dlg.findViewById(R.id.chkRootDistance);
			final CheckBox chkNatural = (CheckBox) dlg.findViewById(R.id.chkNatural);
			final CheckBox chkAccidental = (CheckBox) dlg.findViewById(R.id.chkAccidental);
			final Spinner spnAccidental = (Spinner) dlg.findViewById(R.id.spnSharpFlat); 
			// Unchecking Natural while Accidental is also unchecked turns Accidental back on. This
			// way the octave filter always keeps at least one kind of note.
			chkNatural.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
			    @Override
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			    {
			    	if (!isChecked && !chkAccidental.isChecked())
			        {
			        	chkAccidental.setChecked(true);
			        }
			    }
			});
			// Unchecking Accidental does the same for Natural. It also hides the accidental
			// spelling spinner, which is only shown while Accidental is checked.
			chkAccidental.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
			{
			    @Override
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			    {
			    	if (!isChecked && !chkNatural.isChecked())
			        {
			        	chkNatural.setChecked(true);
			        }
			    	if (!isChecked)
			    	{
			    		spnAccidental.setVisibility(Spinner.GONE);
			    	}
			    	else
			    	{
			    		spnAccidental.setVisibility(Spinner.VISIBLE);
			    	}
			    }
			});
			final RadioGroup rBtn = (RadioGroup) dlg.findViewById(R.id.rbtnHighlight);
	        // Switches the detail panels: None hides both, Note shows only the note panel, and
	        // Octave shows only the octave panel.
	        rBtn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() 
	        {
	            @Override
	            public void onCheckedChanged(RadioGroup rGroup, int checkedId) 
	            {
	                final int id = rBtn.getCheckedRadioButtonId();
	                if (id == R.id.rbtnNone) 
	                {
	                	hov.setVisibility(View.GONE);
	                	hnv.setVisibility(View.GONE);
	                } 
	                else if (id == R.id.rbtnNote) 
	                {
	                	hov.setVisibility(View.GONE);
	                	hnv.setVisibility(View.VISIBLE);
	                }
	                else if (id == R.id.rbtnOctave) 
	                {
	                	hov.setVisibility(View.VISIBLE);
	                	hnv.setVisibility(View.GONE);
	                }
	            }
	        });
	        // Fills the dialog from the current highlight. rBtn.check fires the listener above, so
	        // the right panel becomes visible.
	        if (explorerSettings.getHighlight().getGroup() == ExplorerSettings.HN_NOTHING)
	        {
	        	rBtn.check(R.id.rbtnNone);
	        }
	        else if (explorerSettings.getHighlight().getGroup() == ExplorerSettings.HN_NOTE)
	        {
	        	rBtn.check(R.id.rbtnNote);
	        	// The stored note is turned into display text with Unicode accidentals and matched
	        	// against the spinner entries. If no entry matches, the spinner keeps its default
	        	// selection.
	        	String strCurrHighlight = Note.convertAccidentalToUnicode(Note.getName(explorerSettings.getHighlight().getItem(), explorerSettings.getHighlight().getCategory(), explorerSettings.getNoteNaming()));
	            for (int pos = 0; pos < spnNote.getCount(); pos++)
	            {
	            	if (spnNote.getItemAtPosition(pos).toString().equals(strCurrHighlight))
	            	{
	            		spnNote.setSelection(pos);
	            		break;
	            	}
	            }
    			// For a note highlight, categoryAccidental holds the root octave, and -1 means
    			// root distance is off. Any other value ticks the box.
    			if (explorerSettings.getHighlight().getCategoryAccidental() != -1) chkRootDistance.setChecked(true);
	        }
	        else if (explorerSettings.getHighlight().getGroup() == ExplorerSettings.HN_OCTAVE)
	        {
	        	rBtn.check(R.id.rbtnOctave);
	        	// Spinner positions start at R.integer.octaveBegin, so an item equal to
	        	// octaveBegin selects position 0.
	        	spnOctave.setSelection(explorerSettings.getHighlight().getItem() - getResources().getInteger(R.integer.octaveBegin));
	        	if (explorerSettings.getHighlight().getCategory() == ExplorerSettings.HN_NATURAL)
	        	{
	        		chkNatural.setChecked(true);
	        		chkAccidental.setChecked(false);
	        	}
	        	else if (explorerSettings.getHighlight().getCategory() == ExplorerSettings.HN_ACCIDENTAL)
	        	{
	        		chkNatural.setChecked(false);
	        		chkAccidental.setChecked(true);
	        		spnAccidental.setSelection(explorerSettings.getHighlight().getCategoryAccidental());
	        	}
	        	else
	        	{
	        		// Any other category, such as natural-and-accidental, leaves both check boxes
	        		// as the layout sets them and only restores the accidental spelling.
	        		spnAccidental.setSelection(explorerSettings.getHighlight().getCategoryAccidental());
	        	}
	        }
			// buttons
			dlgb.setView(dlg)
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// e is filled from explorerSettings before the edits below. The
							// comparison at the end uses it to call getResultHighlight only when
							// one of the four highlight fields differs.
							ExplorerSettings e = new ExplorerSettings(guitarSettings.getNumberOfStringsTotal());
							e.update(explorerSettings);
							final int id = rBtn.getCheckedRadioButtonId();
			                if (id == R.id.rbtnNone) 
			                {
			                	explorerSettings.getHighlight().setGroup(ExplorerSettings.HN_NOTHING);
			                } 
			                else if (id == R.id.rbtnNote) 
			                {
			        	        explorerSettings.getHighlight().setGroup(ExplorerSettings.HN_NOTE);
			                	String note = spnNote.getSelectedItem().toString();
			                	// The note id is looked up from the text of the selected entry
			                	// under the current naming.
			                	int item = Note.getNoteIdByName(note, explorerSettings.getNoteNaming());
			                	explorerSettings.getHighlight().setItem(item);
			                	// A natural note gets HN_NATURAL, an accidental HN_SHARP or HN_FLAT
			                	// by its name. drawNote passes the category to Note.getName, so the
			                	// spelling chosen here is the one shown on the board.
			                	if (Note.isNaturalNote(item)) explorerSettings.getHighlight().setCategory(ExplorerSettings.HN_NATURAL);
			                	else if (Note.isSharpNote(note)) explorerSettings.getHighlight().setCategory(ExplorerSettings.HN_SHARP);
                				else explorerSettings.getHighlight().setCategory(ExplorerSettings.HN_FLAT);
                    			// With root distance on, the lowest octave of this note in the
                    			// first four frets is stored (see getRootOctave). If the note is
                    			// not found there, the stored value is -1, which means off.
                    			if (chkRootDistance.isChecked()) explorerSettings.getHighlight().setCategoryAccidental(getRootOctave(item));
                    			else explorerSettings.getHighlight().setCategoryAccidental(-1);
			                }
			                else if (id == R.id.rbtnOctave) 
			                {
			        	        explorerSettings.getHighlight().setGroup(ExplorerSettings.HN_OCTAVE);
			                	// The spinner position is shifted by octaveBegin, the reverse of
			                	// the mapping used when the dialog opened.
			                	int item = spnOctave.getSelectedItemPosition();
			                	explorerSettings.getHighlight().setItem(getResources().getInteger(R.integer.octaveBegin) + item);
			                	// Both boxes give the combined category plus the accidental
			                	// spelling from the spinner. Natural alone leaves
			                	// categoryAccidental as it was.
			                	if (chkNatural.isChecked() && chkAccidental.isChecked())
			                	{
			                		explorerSettings.getHighlight().setCategory(ExplorerSettings.HN_NATURAL_AND_ACCIDENTAL);
			                		explorerSettings.getHighlight().setCategoryAccidental(spnAccidental.getSelectedItemPosition());
			                	}
			                	else if (chkNatural.isChecked())
			                	{
			                		explorerSettings.getHighlight().setCategory(ExplorerSettings.HN_NATURAL);
			                	}
			                	else if (chkAccidental.isChecked())
			                	{
			                		explorerSettings.getHighlight().setCategory(ExplorerSettings.HN_ACCIDENTAL);
			                		explorerSettings.getHighlight().setCategoryAccidental(spnAccidental.getSelectedItemPosition());
			                	}
			                }
			                // Nothing is redrawn or saved when OK is pressed without a change.
			                if (e.getHighlight().getGroup() != explorerSettings.getHighlight().getGroup() ||
			                	e.getHighlight().getItem() != explorerSettings.getHighlight().getItem() ||
			                	e.getHighlight().getCategory() != explorerSettings.getHighlight().getCategory() ||
			                	e.getHighlight().getCategoryAccidental() != explorerSettings.getHighlight().getCategoryAccidental())
			                {
			                	getResultHighlight();
			                }
			                dialog.dismiss();
						}
						
					})
				.setNegativeButton(R.string.cancel, 
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int id) 
						{
							// Cancel leaves explorerSettings untouched, because all edits happen
							// only in the OK handler.
							dialog.cancel();
						}
					});
			AlertDialog logDialog = dlgb.create();
			logDialog.show();	    		
		}
	});
	// menu for options "Fretboard"
	optFretboard = getResources().getStringArray(R.array.optionsFretboard);
	btnFretboard = (Button) findViewById(R.id.btnFretboard);
	btnFretboard.setTransformationMethod(null);  
	// Same single-choice pattern as the display-notes menu. A new choice goes to
	// getResultFretboard.
	btnFretboard.setOnClickListener(new Button.OnClickListener() 
	{
		AlertDialog ad;
		@Override
		public void onClick(View v) 
		{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(ExplorerActivity.this);
	    	builder.setTitle(getString(R.string.expFretboard))
	    		   .setSingleChoiceItems(optFretboard, explorerSettings.getDisplayFretboard(), new DialogInterface.OnClickListener() 
	    		   {
	                  public void onClick(DialogInterface dialog, int which) 
	                  {
	                	  getResultFretboard(which);
	                      ad.dismiss();
	                  } 
	    		   });
	    	ad = builder.create();
	    	ad.show();
		}
	});
	// menu for options "Action"
	optAction = getResources().getStringArray(R.array.optionsAction);
	btnAction = (Button) findViewById(R.id.btnAction);
	btnAction.setTransformationMethod(null);  
	// Same pattern for the tap action. A new choice goes to getResultAction.
	btnAction.setOnClickListener(new Button.OnClickListener() 
	{
		AlertDialog ad;
		@Override
		public void onClick(View v) 
		{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(ExplorerActivity.this);
	    	builder.setTitle(getString(R.string.expAction))
	    		   .setSingleChoiceItems(optAction, explorerSettings.getAction(), new DialogInterface.OnClickListener() 
	    		   {
	                  public void onClick(DialogInterface dialog, int which) 
	                  {
	                	  getResultAction(which);
	                      ad.dismiss();
	                  } 
	    		   });
	    	ad = builder.create();
	    	ad.show();
		}
	});
	// Tuning menu for guitar
	btnTuning = (Button) findViewById(R.id.btnTuning);
	btnTuning.setTransformationMethod(null);  
	btnTuning.setOnClickListener(new Button.OnClickListener() 
	{
		@Override
		public void onClick(View arg0) 
		{
			Intent intent = new Intent(ExplorerActivity.this, TuningListActivity.class);
			// The tuning list gets the active tuning name. Its result returns with request code 0.
			intent.putExtra("ACTIVE_TUNING_NAME",  tuning.getName());
	        startActivityForResult(intent, 0);
		}
	});
	// Needs tuning and explorerSettings, which init created.
	refreshMenus();
	drawFretboard();
	// Must follow drawFretboard, because fretboardDrawer is created there.
	fretboardDrawer.setFooterSeparatorSize(this);
	// The rating prompt and banner are shown only when appMode reports a start.
	if (appMode.getStart())
	{
		// advertising for start application
	    new RateApp(this, appMode);
		new Banner(this);
	}
	activityConfig.adjustOutsidedActivity(this, fretboardDrawer, true);
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The tuning list replies with REPLY_MESSAGE. 1 renames the active tuning only, so just
		// the button text changes. 2 loads a different tuning, whose notes differ, so the
		// fretboard is rebuilt.
		if (requestCode == 0)
		{
			if (resultCode == RESULT_OK)
			{
			    Bundle extras = data.getExtras();
			    String selectedTuningName = extras.getString("SELECTED_TUNING_NAME");
			    int replyMessage = extras.getInt("REPLY_MESSAGE");
			    switch (replyMessage)
			    {
			    case 1:
			    	tuning.setName(selectedTuningName);
			    	btnTuning.setText(tuning.getName());
			    	break;
			    case 2:
			    	tuning.load(selectedTuningName, database);
					drawFretboard();
			    	btnTuning.setText(tuning.getName());
					break;
			    default:
			    	break;
			    }
			    // Any reply other than 0 stores the tuning name, including values with no case
			    // above.
			    if (replyMessage != 0)
			    {
				    explorerSettings.setTuningName(tuning.getName());
				    explorerSettings.saveActiveTuningName(database);
				}
			}
		} 
		else if (requestCode == 15)
		{
			if (resultCode == RESULT_OK)
			{
			    Bundle extras = data.getExtras();
			    int reload = extras.getInt("RELOAD");
			    // RELOAD from the explorer settings screen means the settings changed. The
			    // states are kept, so DRAW_ALL is needed to restyle every cell.
			    if (reload == LocalSettingsActivity.RELOAD)
			    {
		    		explorerSettings.load(database);
					drawFretboardNotes(DRAW_ALL);
					btnHighlight.setText(Note.convertAccidentalToUnicode(explorerSettings.getHighlight().getHighlightName(getApplicationContext(), explorerSettings.getNoteNaming(), explorerSettings.getOctaveNaming())));
			    }
			}
		}
		else if (requestCode == 1) 
		{
			// Request 1 comes from the common settings screen, which SettingsButton
			// starts. A reload rebuilds the note matrix through init, so the string or fret count
			// may change, and that has to happen before drawFretboard.
			if (resultCode == RESULT_OK) 
			{
				// Reloaded before init and drawFretboard use the string count, fret count and view
				// size.
				guitarSettings.load(database);
				Bundle extras = data.getExtras();
				boolean reload = extras.getBoolean("RELOAD");
				boolean toggleFretboardView = extras.getBoolean("TOGGLE_FRETBOARD_VIEW");
				// The 7-string layout is readjusted when strings were reloaded or the fretboard
				// view was toggled.
				if (reload || toggleFretboardView) activityConfig.readjustActivityToScreenResolution7strings(getWindow(), guitarSettings.getNumberOfStringsTotal(), guitarSettings.getLargeFretboardView());
				if (reload) init();
				// Runs even when neither flag is set, so any other change to the common settings
				// still redraws the board.
				drawFretboard();
				if (reload) refreshMenus();
				if (reload || toggleFretboardView) activityConfig.adjustOutsidedActivity(this, fretboardDrawer, true);
			}
		}
	}

    @Override
	public void onBackPressed() 
    {
    	// super.onBackPressed is not called, so leaving is handled by the ExitProgramDialog.
    	exp = new ExitProgramDialog(appMode, this, database);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Dismisses the exit dialog when the activity pauses.
		if (exp != null) exp.dismiss();
	}

	/**
	 * Reloads explorerSettings and the tuning from the database and builds a fresh note matrix
	 * sized to the current string and fret counts. Every cell's note values are filled in later by
	 * drawFretboard.
	 */
	private void init()
	{
		// tuning settings by user
		explorerSettings = new ExplorerSettings(guitarSettings.getNumberOfStringsTotal(), database);
		// create tuning of guitar
		tuning = new Tuning(explorerSettings.getTuningName(), guitarSettings.getNumberOfStringsTotal(), database);
		// create internal matrix of notes on fretboard
		guitarNotes = new GuitarNote[guitarSettings.getNumberOfStringsTotal()][guitarSettings.getNumberOfFretsTotal() + 1];
		for (int string = 0; string < guitarSettings.getNumberOfStringsTotal(); string++)
		{
			for (int fret = 0; fret < guitarSettings.getNumberOfFretsTotal() + 1; fret++)
			{
				// Every slot gets its own empty GuitarNote, because setGuitarNote and setState
				// write into existing objects.
				guitarNotes[string][fret] = new GuitarNote();
			}
		}
	}
	
	/**
	 * Rebuilds the whole table from scratch with a new DrawFretboard, so the current
	 * guitarSettings and display mode apply. Row -1 becomes the header, which makes each string's
	 * table row index string + 1; redrawNoteInCell relies on this. Each cell gets a tap listener,
	 * then states are assigned by drawFretboardNotes.
	 */
	private void drawFretboard()
	{
		Context context = getApplicationContext();
		Staff staff = new Staff();
		fretboardDrawer = new DrawFretboard(guitarSettings);
		// draw fretboard
		fretboardTable.removeAllViews();
		fretboardDrawer.alignFretboard(this);
		for (int row = -1; row < guitarSettings.getNumberOfStringsTotal(); row++)
		{
			TableRow tr = new TableRow(context);
			if (row == -1) 
			{
				// first row with fret digits
				fretboardDrawer.drawFretboardHeader(this, fretboardTable, tr);
			}
			else
			{
				for (int col = 0; col <= guitarSettings.getNumberOfFretsTotal(); col++)
				{
					ImageView iv;
					TextView tv;
					RelativeLayout cell = new RelativeLayout(context);
					int imgR = fretboardDrawer.getCellImage(context, row, col, 0);
					// In the real view, the drawer supplies the cell image. Outside the large
					// view, the cell is half the image size scaled by density. For example, a 100
					// px tall image at density 2 gives 100 * 2 / 2 = 100.
					if (explorerSettings.getDisplayFretboard() == ExplorerSettings.DF_REAL)
					{
						fretboardDrawer.addCellToRow(cell, tr, context, imgR);
						if (!guitarSettings.getLargeFretboardView()) 
						{
							BitmapFactory.Options dimensions = fretboardDrawer.getImageSize(this, imgR);
							cell.getLayoutParams().height = Math.round((dimensions.outHeight * activityConfig.getDisplayDensity()) / 2.0F);
							cell.getLayoutParams().width = Math.round((dimensions.outWidth * activityConfig.getDisplayDensity()) / 2.0F);
						}
					}
					else
					{
						// The diagram view takes its size from the real image. Its background
						// becomes the diagram cell from column 1 on, and column 0 gets none.
						BitmapFactory.Options dimensions = fretboardDrawer.getImageSize(this, imgR);
						if (col > 0)
							imgR = getResources().getIdentifier("drawable/cell_diagram_fretboard", null, getPackageName());
						else
							imgR = 0;
						cell.setBackgroundResource(imgR);
						fretboardDrawer.addCellToRow(cell, tr);
						// The scale is 1 for the large view and 2 otherwise. For example, a 60 px
						// high image at density 1.5 becomes 90 or 45.
						int viewScale = 1;
						if (!guitarSettings.getLargeFretboardView()) viewScale = 2;
						cell.getLayoutParams().height = Math.round((dimensions.outHeight * activityConfig.getDisplayDensity()) / viewScale);
						cell.getLayoutParams().width = Math.round((dimensions.outWidth * activityConfig.getDisplayDensity()) / viewScale);
					}
					// Fills in this cell's note, then resets its state to 0, which shows nothing
					// until drawFretboardNotes assigns a state.
					fretboardDrawer.setGuitarNote(tuning, guitarNotes, row, col);
					guitarNotes[row][fretboardDrawer.mirrorAdapter(col)].setState(0);
					// redrawNoteInCell later reads these back as child 0 (image) and child 1
					// (text).
					iv = fretboardDrawer.drawEmptyNote(context, cell);
					tv = fretboardDrawer.drawEmptyTextNote(context, cell);
					final int rowf = row;
					final int colf = col;
					final ImageView ivf = iv;
					final TextView tvf = tv;
					// The click sound is turned off, so the only sound on a tap is the note
					// itself.
					cell.setSoundEffectsEnabled(false);
					cell.setOnClickListener(new RelativeLayout.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							// clicked on note
							if (colf <= 3 &&
									(explorerSettings.getAction() == 3 || !activeNotes))
							{
								// Only taps in display columns 0 to 3 respond. Unless the action
								// is 3, a tap counts only when no earlier tap is waiting to be
								// restored.
								activeNotes = true;
								// show name of note
								if (guitarNotes[rowf][fretboardDrawer.mirrorAdapter(colf)].getState() == 1)
								{
									// Only a cell whose name is hidden (state 1) gets its name
									// here. States 2 and 3 already show text.
									tvf.setText(Note.getName(guitarNotes[rowf][fretboardDrawer.mirrorAdapter(colf)].getNote(), explorerSettings.getAccidentalSymbol(), explorerSettings.getNoteNaming()));
								}
								if (explorerSettings.getDisplayFretboard() == ExplorerSettings.DF_REAL)
								{
									if (guitarSettings.getLargeFretboardView()) ivf.setImageResource(R.drawable.ball_yellow_1);
									else ivf.setImageResource(R.drawable.ball_yellow);
									tvf.setTextAppearance(context, R.style.reverseNoteText);
									removeShadowAtNoteText(tvf);
								}
								else if (explorerSettings.getDisplayFretboard() == ExplorerSettings.DF_DIAGRAM)
								{
									tvf.setTextAppearance(context, R.style.clickedTextDiagramFretboard);
									removeShadowAtNoteText(tvf);
								}
								// setTextAppearance can take the text size from the style, so the
								// font-size setting is applied after it.
								tvf.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fretboardDrawer.getNoteTextSize(explorerSettings.getFontSizeOnFretboard()));
								// draw note on staff if needed
								if (explorerSettings.getAction() == ExplorerSettings.A_SHOW_STAFF || explorerSettings.getAction() == ExplorerSettings.A_SHOW_STAFF_AND_PLAY)
								{
									// A tap on the dialog's content closes it.
									final Dialog dlg = new Dialog(ExplorerActivity.this, R.style.dlgStaffNote);
									dlg.setContentView(R.layout.dlg_staff_note);
									activityConfig.adjustActivityToScreenResolution(dlg.getWindow());
									LinearLayout ll = (LinearLayout) dlg.findViewById(R.id.dlg_staff_note);
									ll.setSoundEffectsEnabled(false);
									ll.setOnClickListener(new LinearLayout.OnClickListener()
									{
										@Override
										public void onClick(View v) 
										{
											dlg.cancel();
										}

									});
									staff.addStaffNoteToDlg(dlg, guitarNotes[rowf][fretboardDrawer.mirrorAdapter(colf)].getOctave(), guitarNotes[rowf][fretboardDrawer.mirrorAdapter(colf)].getNote(), explorerSettings, activityConfig.getIsTablet(), guitarSettings.getLargeFretboardView(), ExplorerActivity.this, Staff.WITH_TITLE_NO_NARROW);
									TextView tvTitle = (TextView) dlg.findViewById(R.id.staffNoteTitle);
									tvTitle.setVisibility(TextView.VISIBLE);
									// On a tablet outside the large view, the title is 26 dip.
									if (activityConfig.getIsTablet() && !guitarSettings.getLargeFretboardView()) tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26.0F);
									// With a Russian locale and naming 2, some notes get a smaller
									// title, as chosen by isNoteForTitleAdjustingRU: 24 dip on
									// phones, or 25 dip on tablets outside the large view.
									if (Locale.getDefault().getLanguage().equals("ru") && explorerSettings.getNoteNaming() == 2)
									{
										if (!activityConfig.getIsTablet())
										{
											if (isNoteForTitleAdjustingRU(guitarNotes[rowf][fretboardDrawer.mirrorAdapter(colf)].getNote(), guitarNotes[rowf][fretboardDrawer.mirrorAdapter(colf)].getOctave()))
												tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0F);
										}
										else if (activityConfig.getIsTablet() && !guitarSettings.getLargeFretboardView() &&
												isNoteForTitleAdjustingRU(guitarNotes[rowf][fretboardDrawer.mirrorAdapter(colf)].getNote(), guitarNotes[rowf][fretboardDrawer.mirrorAdapter(colf)].getOctave()))
										{
											tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
										}
									}
									tvTitle.setText(
											explorerSettings.getFormattedNote(guitarNotes[rowf][fretboardDrawer.mirrorAdapter(colf)].getNote(), false, context) +
											" (" + 
											Octave.getName(guitarNotes[rowf][fretboardDrawer.mirrorAdapter(colf)].getOctave(), explorerSettings.getOctaveNaming()) +
											")");
									Typeface staffFont = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font));
									tvTitle.setTypeface(staffFont);
									// The board behind the staff dialog is not dimmed.
									dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
									int location[] = new int[2];
					        		View mainView = findViewById(R.id.activityView);
									mainView.getLocationInWindow(location);
									// Top of the activity view within the window. The fretboard's
									// top is read next into the same array.
									int topOffset = location[1];
									fretboardTable.getLocationInWindow(location);
									int extraHeight = !activityConfig.getOutsidedActivity() ? 11 : 0;
									android.view.WindowManager.LayoutParams wlp = dlg.getWindow().getAttributes();
								    wlp.gravity = Gravity.TOP;
								    // The height reaches from the activity's top to the bottom of
								    // the fretboard. The extra padding is 7 outside the large
								    // view, otherwise 11 unless the activity is outsided, then 0.
								    // The width is the scroll width divided by 1.8 in the large
								    // view, by 3 on tablets and by 2 on phones. For example, a 900
								    // px scroll in the large view gives 500.
								    wlp.height = fretboardScroll.getHeight() + location[1] - topOffset + (!guitarSettings.getLargeFretboardView() ? 7 : extraHeight);
							    	if (guitarSettings.getLargeFretboardView())
							    		wlp.width = (int)(fretboardScroll.getWidth() / 1.8);
							    	else
							    		if (activityConfig.getIsTablet()) wlp.width = fretboardScroll.getWidth() / 3;
									    else wlp.width = fretboardScroll.getWidth() / 2;
							    	dlg.show();
								}
								// play note sound
								if (explorerSettings.getAction() == ExplorerSettings.A_PLAY_NOTE ||
										explorerSettings.getAction() == ExplorerSettings.A_PLAY_SOLO ||
										explorerSettings.getAction() == ExplorerSettings.A_SHOW_STAFF_AND_PLAY)
								{
									// Plays the note for the play-note, play-solo and
									// staff-and-play actions.
									sound.playSoundById(guitarNotes[rowf][fretboardDrawer.mirrorAdapter(colf)].getOctave(), guitarNotes[rowf][fretboardDrawer.mirrorAdapter(colf)].getNote());
								}
								// change to its previous state
								final Handler handler = new Handler();
								Thread t = new Thread()
								{
									@Override
									public void run() 
									{
										handler.postDelayed(
											new Runnable()
											{
												@Override
												public void run()
												{
													drawNote(ivf, tvf, rowf, colf);
													activeNotes = false;
												}
											}
											, 1000L);
									}
								};
								t.start();
							}
						}
					});
				}
				// Rows are added after the header, so string n is child n + 1 of the table.
				fretboardTable.addView(tr);
			}
		}
		// get root octave
		reloadRootOctave();
		// draw fretboard notes
		drawFretboardNotes(DRAW_ALL);
		// scroll fretboard
		fretboardScroll = (HorizontalScrollView) findViewById(R.id.scrollFretboard);
		// The scroll view is looked up here, and the tap handlers use it later to size the staff
		// dialog.
		fretboardDrawer.updateScroll(fretboardScroll);
	}

	/**
	 * Finds the cell for a string and fret and restyles it from its stored state. This only works
	 * after drawFretboard has built the table.
	 */
	private void redrawNoteInCell(int string, int fret)
	{
		TableRow trow = (TableRow) fretboardTable.getChildAt(string + 1);
		// The same mirrorAdapter index is used for the table column and the matrix, so view and
		// data stay paired.
		RelativeLayout cell = (RelativeLayout) trow.getChildAt(fretboardDrawer.mirrorAdapter(fret));
		ImageView iv = (ImageView) cell.getChildAt(0);
		TextView tv = (TextView) cell.getChildAt(1);
		drawNote(iv, tv, string, fret);
	}
	
	/**
	 * Returns the image for a shown note under the colour setting. Colour 1 is the default ball,
	 * colour 2 the green ball, and colour 3 white for naturals and black for other notes. Each has
	 * a "_1" variant for the large view. Any other colour value returns 0, which clears the image.
	 */
	private int getNoteImage(boolean natural)
	{
		int imgR = 0;
		if (explorerSettings.getDisplayNotesColor() == ExplorerSettings.DN_NOTES_COLOR_1) 
		{
			if (guitarSettings.getLargeFretboardView()) imgR = R.drawable.ball_1;
			else imgR = R.drawable.ball;
		} 
		else if (explorerSettings.getDisplayNotesColor() == ExplorerSettings.DN_NOTES_COLOR_2) 
		{
			if (guitarSettings.getLargeFretboardView()) imgR = R.drawable.ball_green3_1;
			else imgR = R.drawable.ball_green3;
		}
		else if (explorerSettings.getDisplayNotesColor() == ExplorerSettings.DN_NOTES_COLOR_3) 
		{
			if (natural)
			{
				if (guitarSettings.getLargeFretboardView()) imgR = R.drawable.ball_white_1;
				else imgR = R.drawable.ball_white;
			}
			else
			{
				if (guitarSettings.getLargeFretboardView()) imgR = R.drawable.ball_black_1;
				else imgR = R.drawable.ball_black;
			}
		}
		return imgR;
	}
	
	/**
	 * Returns the blue ball in its large or small variant. Every colour branch picks the same
	 * image.
	 */
	private int getHighlightNoteImage()
	{
		int imgR;
		if (guitarSettings.getLargeFretboardView()) imgR = R.drawable.ball_blue_1;
		else imgR = R.drawable.ball_blue;
		if (explorerSettings.getDisplayNotesColor() == ExplorerSettings.DN_NOTES_COLOR_2)
		{
			if (guitarSettings.getLargeFretboardView()) imgR = R.drawable.ball_blue_1;
			else imgR = R.drawable.ball_blue;
		}
		else if (explorerSettings.getDisplayNotesColor() == ExplorerSettings.DN_NOTES_COLOR_3)
		{
			if (guitarSettings.getLargeFretboardView()) imgR = R.drawable.ball_blue_1;
			else imgR = R.drawable.ball_blue;
		}
		return imgR;
	}
	
	/**
	 * Assigns states for frets 0 to 3. A highlight match sets state 3 and is always redrawn. Other
	 * cells get state 2 or 1 from the display-notes setting. For example, switching from all notes
	 * to naturals with DRAW_BY_STATE redraws only the accidentals, which go from 2 to 1. A cell
	 * that was highlighted and no longer is also changes state, so it is redrawn.
	 */
	private void drawFretboardNotes(boolean flagInvalidate)
	{
		for (int string = 0; string < guitarSettings.getNumberOfStringsTotal(); string++)
		{
			for (int fret = 0; fret <= guitarSettings.getNumberOfFretsTotal(); fret++)
			{
				// Cells past fret 3 get no state here; they are only redrawn from whatever state
				// they hold.
				if (fret > 3)
				{
					redrawNoteInCell(string, fret);
				}
				else
				{
					boolean highlited = false;
					// highlight like a root of chord
					if (explorerSettings.getHighlight().getGroup() == ExplorerSettings.HN_NOTE)
					{
						// The match is on note only, so every octave of that note is highlighted.
						if (guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getNote() == explorerSettings.getHighlight().getItem()) 
						{
							guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].setState(3);
							redrawNoteInCell(string, fret);
							highlited = true;
						}
					}
					// highlight like all notes of same octave
					else if (explorerSettings.getHighlight().getGroup() == ExplorerSettings.HN_OCTAVE)
					{
						// The match is on octave only; the category checks below narrow it
						// further.
						if (guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getOctave() == explorerSettings.getHighlight().getItem())
						{
							boolean canBeHighlighted = true;
							// HN_NATURAL limits the highlight to natural notes and HN_ACCIDENTAL to
							// non-natural notes. Any other category, such as HN_NATURAL_AND_ACCIDENTAL,
							// takes every note in the octave.
							if (explorerSettings.getHighlight().getCategory() == ExplorerSettings.HN_NATURAL)
							{
								if (!Note.isNaturalNote(guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getNote()))
									canBeHighlighted = false;
							}
							else if (explorerSettings.getHighlight().getCategory() == ExplorerSettings.HN_ACCIDENTAL)
							{
								if (Note.isNaturalNote(guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getNote()))
									canBeHighlighted = false;
							}
							if (canBeHighlighted)
							{
								guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].setState(3);
								redrawNoteInCell(string, fret);
								highlited = true;
							}
						}
					}
					// not highlighted notes
					if (!highlited)
					{
						// The display-notes value picks state 2 (name shown) or state 1 (hidden):
						// DN_ALL_NOTES shows all notes, DN_NATURAL_NOTES only naturals,
						// DN_ACCIDENTAL_NOTES only non-naturals, and any other value hides all.
						if (explorerSettings.getDisplayNotes() == ExplorerSettings.DN_ALL_NOTES)
						{
							if (guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getState() != 2 ||
								flagInvalidate)
							{
								guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].setState(2);
								redrawNoteInCell(string, fret);
							}
						}
						else if (explorerSettings.getDisplayNotes() == ExplorerSettings.DN_NATURAL_NOTES)
						{
							if (Note.isNaturalNote(guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getNote()))
							{
								if (guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getState() != 2 ||
									flagInvalidate)
								{
									guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].setState(2);
									redrawNoteInCell(string, fret);
								}
							}
							else
							{
								if (guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getState() != 1 ||
									flagInvalidate)
								{
									guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].setState(1);
									redrawNoteInCell(string, fret);
								}
							}
						}
						else if (explorerSettings.getDisplayNotes() == ExplorerSettings.DN_ACCIDENTAL_NOTES)
						{
							if (!Note.isNaturalNote(guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getNote()))
							{
								if (guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getState() != 2 ||
									flagInvalidate)
								{
									guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].setState(2);
									redrawNoteInCell(string, fret);
								}
							}
							else
							{
								if (guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getState() != 1 ||
									flagInvalidate)
								{
									guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].setState(1);
									redrawNoteInCell(string, fret);
								}
							}
						}
						else
						{
							if (guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getState() != 1 ||
								flagInvalidate)
							{
								guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].setState(1);
								redrawNoteInCell(string, fret);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Styles one cell from its state. State 3 uses the highlight image and text, state 2 the note
	 * image with its name, and any other state is cleared. The font size is reapplied at the end,
	 * because setTextAppearance can change it.
	 */
	private void drawNote(ImageView iv, TextView tv, int string, int fret)
	{
		if (guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getState() == 3)
		{
			// highlighted notes
			if (explorerSettings.getDisplayFretboard() == ExplorerSettings.DF_REAL)
			{
				iv.setImageResource(getHighlightNoteImage());
				if (explorerSettings.getDisplayNotesColor() == ExplorerSettings.DN_NOTES_COLOR_3)
				{
					tv.setTextAppearance(getApplicationContext(), R.style.notStandardNoteText);
				}
				else
				{
					tv.setTextAppearance(getApplicationContext(), R.style.standardNoteText);
				}
				tv = applyShadowToNoteText(tv);
			}
			else
			{
				tv.setTextAppearance(getApplicationContext(), R.style.hlightedTextDiagramFretboard);
				tv = removeShadowAtNoteText(tv);
			}
			// Under a note highlight, the name uses the spelling chosen in the dialog. With root
			// distance on, a cell above the root octave shows the octave difference instead. For
			// example, root octave 2 and a cell in octave 4 give "2", while the root octave itself
			// keeps the name.
			if (explorerSettings.getHighlight().getGroup() == ExplorerSettings.HN_NOTE)
			{
				String noteName = Note.getName(guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getNote(), explorerSettings.getHighlight().getCategory(), explorerSettings.getNoteNaming());
				if (explorerSettings.getHighlight().getCategoryAccidental() != -1)
				{
					int distance = guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getOctave() - explorerSettings.getHighlight().getCategoryAccidental();
					if (distance > 0) noteName = String.valueOf(distance);
				}
				tv.setText(noteName);
			}
			else if (explorerSettings.getHighlight().getGroup() == ExplorerSettings.HN_OCTAVE)
			{
				// Under an octave highlight, categoryAccidental is passed as the spelling. This is
				// the accidental spinner position saved by the dialog.
				tv.setText(Note.getName(guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getNote(), explorerSettings.getHighlight().getCategoryAccidental(), explorerSettings.getNoteNaming()));
			}
		}
		else if (guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getState() == 2)
		{
			if (explorerSettings.getDisplayFretboard() == ExplorerSettings.DF_REAL)
			{
				boolean naturalNote = Note.isNaturalNote(guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getNote());
				iv.setImageResource(getNoteImage(naturalNote));
				// Colour 3 uses white balls for naturals, so their text takes the reversed style
				// without shadow. Black balls take the other style with a shadow.
				if (explorerSettings.getDisplayNotesColor() == ExplorerSettings.DN_NOTES_COLOR_3)
				{
					if (naturalNote) 
					{
						tv.setTextAppearance(getApplicationContext(), R.style.reverseNoteText);
						tv = removeShadowAtNoteText(tv);
					}
					else
					{
						tv.setTextAppearance(getApplicationContext(), R.style.notStandardNoteText);
						tv = applyShadowToNoteText(tv);
					}
				}
				else
				{
					tv.setTextAppearance(getApplicationContext(), R.style.standardNoteText);
					tv = applyShadowToNoteText(tv);
				}
			}
			else
			{
				tv.setTextAppearance(getApplicationContext(), R.style.simpleTextDiagramFretboard);
				tv = removeShadowAtNoteText(tv);
			}
			// Unhighlighted names use the accidental symbol setting rather than the highlight
			// spelling.
			tv.setText(Note.getName(guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getNote(), explorerSettings.getAccidentalSymbol(), explorerSettings.getNoteNaming()));
		}
		else
		{
			// The diagram view has no note image to clear, so only the text is emptied.
			if (explorerSettings.getDisplayFretboard() == ExplorerSettings.DF_REAL) iv.setImageResource(0);
			tv.setText("");
		}
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fretboardDrawer.getNoteTextSize(explorerSettings.getFontSizeOnFretboard()));
	}
	
	private TextView applyShadowToNoteText(TextView tv)
	{
		// Adds a 1 px shadow, offset by 1 px, in the note shadow colour. The same view is returned
		// so callers can reassign it.
		tv.setShadowLayer(1.0F, 1.0F, 1.0F, getResources().getColor(R.color.noteShadow));
		return tv;
	}
	
	private TextView removeShadowAtNoteText(TextView tv)
	{
		// A radius of 0 removes the shadow. The colour argument has no visible effect then.
		tv.setShadowLayer(0.0F, 0.0F, 0.0F, getResources().getColor(R.color.noteShadow));
		return tv;
	}

	/**
	 * Sets each menu button's label. The option arrays are indexed directly by the stored setting
	 * values, so those values must be valid positions in them.
	 */
	private void refreshMenus()
	{
		btnTuning.setText(tuning.getName());
		btnDisplayNotes.setText(optDisplayNotes[explorerSettings.getDisplayNotes()]);
		btnHighlight.setText(Note.convertAccidentalToUnicode(explorerSettings.getHighlight().getHighlightName(getApplicationContext(), explorerSettings.getNoteNaming(), explorerSettings.getOctaveNaming())));
		btnFretboard.setText(optFretboard[explorerSettings.getDisplayFretboard()]);
		btnAction.setText(optAction[explorerSettings.getAction()]);
	}
	
	/**
	 * A new display mode changes cell backgrounds and sizes, so the whole table is rebuilt before
	 * the choice is saved.
	 */
	private void getResultFretboard(int result)
	{
		if (result != explorerSettings.getDisplayFretboard())
		{
			explorerSettings.setDisplayFretboard(result);
			drawFretboard();
			explorerSettings.saveDisplayFretboard(database);
			btnFretboard.setText(optFretboard[explorerSettings.getDisplayFretboard()]);
		}
	}

	/**
	 * Only states change, so DRAW_BY_STATE redraws just the cells that move between hidden and
	 * shown.
	 */
	private void getResultDisplayNotes(int result)
	{
		if (result != explorerSettings.getDisplayNotes())
		{
			explorerSettings.setDisplayNotes(result);
			drawFretboardNotes(DRAW_BY_STATE);
			explorerSettings.saveDisplayNotes(database);
			btnDisplayNotes.setText(optDisplayNotes[explorerSettings.getDisplayNotes()]);
		}
	}

	/**
	 * Nothing is redrawn, because the action is read from explorerSettings at each tap.
	 */
	private void getResultAction(int result)
	{
		if (result != explorerSettings.getAction())
		{
			explorerSettings.setAction(result);
			explorerSettings.saveAction(database);
			btnAction.setText(optAction[explorerSettings.getAction()]);
		}
	}

	/**
	 * Called only after the highlight changed. Cells that were highlighted drop from state 3 to 1
	 * or 2, so DRAW_BY_STATE is enough to redraw them along with the new matches.
	 */
	private void getResultHighlight()
	{
		drawFretboardNotes(DRAW_BY_STATE);
		explorerSettings.saveHighlight(database);
		btnHighlight.setText(Note.convertAccidentalToUnicode(explorerSettings.getHighlight().getHighlightName(getApplicationContext(), explorerSettings.getNoteNaming(), explorerSettings.getOctaveNaming())));
	}
	
	/**
	 * Scans frets 0 to 3 on every string for the note and keeps the lowest octave found. 10 is the
	 * starting value and becomes -1 when nothing lowers it. For example, matches in octaves 3 and
	 * 2 return 2.
	 */
	private int getRootOctave(int note)
	{
		int octave = 10;
		for (int string = 0; string < guitarSettings.getNumberOfStringsTotal(); string++)
		{
			for (int fret = 0; fret <= guitarSettings.getNumberOfFretsTotal(); fret++)
			{
				// only first 4 frets
				if (fret > 3) break;
				if (guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getNote() == note)
				{
					if (guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getOctave() < octave)
					{
						octave = guitarNotes[string][fretboardDrawer.mirrorAdapter(fret)].getOctave();
					}
				}
			}
		}
		if (octave == 10) octave = -1;
		return octave;
	}
	
	/**
	 * A new tuning or string count can move the root, so the stored root octave is recomputed
	 * before the notes are drawn. This happens only when root distance is on for a note highlight.
	 */
	private void reloadRootOctave()
	{
		if (explorerSettings.getHighlight().getGroup() == ExplorerSettings.HN_NOTE && explorerSettings.getHighlight().getCategoryAccidental() != -1) 
		{
			explorerSettings.getHighlight().setCategoryAccidental(getRootOctave(explorerSettings.getHighlight().getItem()));
		}
	}
	
	/**
	 * True only for note 6 or 8 in octave 0 or 2. The staff dialog shrinks the Russian title for
	 * these.
	 */
	private boolean isNoteForTitleAdjustingRU(int note, int octave)
	{
		boolean isForAdjusting = false;
		if ((octave == 0 || octave == 2) && (note == 6 || note == 8)) isForAdjusting = true;
		return isForAdjusting;		
	}

}
