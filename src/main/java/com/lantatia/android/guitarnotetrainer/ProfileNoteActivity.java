/*
 * Lets the user choose which fretboard positions belong to a profile, which arrives as a
 * serialized ProfileContainer in the intent or in the saved state after a restart. init copies
 * each profile note state into the grid gn, and drawFretboard builds one table cell per string and
 * fret; tapping a cell flips that one note. The All, Natural, Accidental and per-note buttons flip
 * whole groups through isNoteSelected and toggleProfileNotes. Edits stay in gn until Save copies
 * the states inside the profile's string and fret range back into the profile and returns it;
 * Cancel and Back return only BACK_CLOSE.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ProfileNoteActivity extends Activity {

	/**
	 * SAVE and BACK_CLOSE are the values sent back under REPLY_MESSAGE, so the caller can tell a
	 * saved profile from a plain close.
	 */
	private static final int SAVE = 0;
	public static final int BACK_CLOSE = 1;
	
	public static final int ACTIVITY_RESULT = 7;
	
	/**
	 * Passed as the note argument whenever the type is not ONE_NOTE, where no single note is
	 * meant.
	 */
	private final int NOT_ONLY_ONE = -1;
	/**
	 * Group types shared by toggleProfileNotes and isNoteSelected, which must switch on the same
	 * values.
	 */
	private final int ALL_NOTES = 0;
	private final int NATURAL_NOTES = 1;
	private final int ACCIDENTAL_NOTES = 2;
	private final int ONE_NOTE = 3;
	
	private ActivityConfig ac;
	private Button btnNote[];
	private TableLayout tl;
	private DrawFretboard df;
	private Database db;
	private GuitarSettings gs;
	/**
	 * Working copy of every note state, indexed by string and by the column that df.mirrorAdapter
	 * gives for a fret, while the profile itself is indexed by the fret.
	 */
	private GuitarNote gn[][];
	private ProfileContainer pc;
	
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile_notes);

		ac = new ActivityConfig(this, getWindowManager());
		ac.adjustActivityToScreenResolution(getWindow());

		// After a rotation the saved state holds the edited profile (see onSaveInstanceState), so
		// it takes priority over the intent's original.
		if (savedInstanceState != null) {
			pc = (ProfileContainer) savedInstanceState.getSerializable("PROFILE_NOTE");
		} else {
			pc = (ProfileContainer) getIntent().getSerializableExtra("PROFILE_NOTE");
		}
		
		TextView tv = (TextView) findViewById(R.id.profileNotesTitle);
		tv.setText(pc.getTitleName());

		// Create application assets
		// Init db connection (guitar settings)
		db = Database.getDb(getApplicationContext());
		gs = new GuitarSettings(db);

		// Seven-string guitars get an extra layout adjustment, which depends on the
		// large-fretboard setting.
		if (gs.getNumberOfStringsTotal() == 7) {
			ac.adjustActivityToScreenResolution7strings(getWindow(), true, gs.getLargeFretboardView());
		}
		
		// Create object to draw fretboard
		df = new DrawFretboard(gs);
		
		// init needs pc, gs and df, so it must run after they are set; it also fills gn before any
		// drawing or button handler reads it.
		init();
		
		tl = (TableLayout) findViewById(R.id.mainFretboard);

		// Set all profile notes events
		Button btnAllNotes;
		btnAllNotes = (Button) findViewById(R.id.btnAllNotes);
		btnAllNotes.setTransformationMethod(null);
		btnAllNotes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// If every matching note is already selected this click deselects them all;
				// otherwise it selects them all.
				boolean selected = isNoteSelected(ALL_NOTES, NOT_ONLY_ONE);
				toggleProfileNotes(ALL_NOTES, NOT_ONLY_ONE, !selected);
			}
		});
		
		Button btnNatural;
		btnNatural = (Button) findViewById(R.id.btnNatural);
		btnNatural.setTransformationMethod(null);
		btnNatural.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				boolean selected = isNoteSelected(NATURAL_NOTES, NOT_ONLY_ONE);
				toggleProfileNotes(NATURAL_NOTES, NOT_ONLY_ONE, !selected);
			}
		});
		
		Button btnAccidental;
		btnAccidental = (Button) findViewById(R.id.btnAccidental);
		btnAccidental.setTransformationMethod(null);
		btnAccidental.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				boolean selected = isNoteSelected(ACCIDENTAL_NOTES, NOT_ONLY_ONE);
				toggleProfileNotes(ACCIDENTAL_NOTES, NOT_ONLY_ONE, !selected);
			}
		});
		
		Button btnSave;
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setTransformationMethod(null);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				// Saving is refused while no note in the profile's range is STATE_SELECTED; the
				// user must first pick at least one.
				if (areAllNotesUnselected()) {
					AlertDialog.Builder dlgb = new AlertDialog.Builder(ProfileNoteActivity.this);
					dlgb.setMessage(getString(R.string.pnMsgSelection));
					dlgb.setCancelable(false);
					dlgb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					dlgb.create().show();
				} else {
					// Only the profile's own string and fret range is written back; gn cells
					// outside it are never saved.
					for (int string = pc.p.getStringBegin(); string <= pc.p.getStringEnd(); string++) {
						for (int fret = pc.p.getFretBegin(); fret <= pc.p.getFretEnd(); fret++) {
							pc.p.getProfileNote(string, fret).setState(gn[string][df.mirrorAdapter(fret)].getState());
						}
					}
					
					Intent intent = new Intent();
					intent.putExtra("PROFILE_NOTE", pc);
					intent.putExtra("REPLY_MESSAGE", SAVE);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		
		Button btnCancel;
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setTransformationMethod(null);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Cancel shares the Back path, so it returns BACK_CLOSE and discards the edits.
				onBackPressed();
			}
		});
		
		// drawFretboard needs tl, which is looked up above, and the listener loop below needs
		// btnNote, which is filled before the loop runs.
		drawFretboard();
		df.drawNoteBtn(this, pc.getModeSettings(), btnNote);
		
		// Set on click note profile listener.
		for (int note = 0; note < Note.NR_OF_NOTES; note ++) {
			// A final copy lets each anonymous listener keep its own note index.
			final int notef = note;
			btnNote[note].setTransformationMethod(null);
			btnNote[note].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					boolean selected = isNoteSelected(ONE_NOTE, notef);
					toggleProfileNotes(ONE_NOTE, notef, !selected);
				}
			});
		}
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The edits live in gn until saved; they go into the profile so that a turn keeps them.
		for (int string = pc.p.getStringBegin(); string <= pc.p.getStringEnd(); string++) {
			for (int fret = pc.p.getFretBegin(); fret <= pc.p.getFretEnd(); fret++) {
				pc.p.getProfileNote(string, fret).setState(gn[string][df.mirrorAdapter(fret)].getState());
			}
		}
		// Stored under the same key onCreate reads back.
		outState.putSerializable("PROFILE_NOTE", pc);
	}
	
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("REPLY_MESSAGE", BACK_CLOSE);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Builds the gn grid for every string and fret of the guitar, not just the profile range, so
	 * every table cell has a note behind it.
	 */
	private void init() {
		// Initial objects for guitar with tuning
		Tuning tuning = new Tuning(pc.p.getTuningName(), gs.getNumberOfStringsTotal(), db);

		// One extra column per string holds fret 0; for example 6 strings and 22 frets give a 6 by
		// 23 grid.
		gn = new GuitarNote[gs.getNumberOfStringsTotal()][gs.getNumberOfFretsTotal() + 1];
		
		// Init states of note on guitar
		for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
			for (int fret = 0; fret < gs.getNumberOfFretsTotal() + 1; fret++) {
				gn[string][fret] = new GuitarNote();
			}			
		}

		// Set notes on guitar
		for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
			for (int fret = 0; fret < gs.getNumberOfFretsTotal() + 1; fret++) {
				// Each cell gets its note from the tuning before its state is copied below.
				df.setGuitarNote(tuning, gn, string, fret);
				
				// This writes state 0 into the profile object itself, so the copy on the next line
				// loads those cells with that state.
				if (fret > 3) {
					pc.p.getProfileNote(string, fret).setState(0);
				}
				
				// The profile is read at fret while gn is written at the mirrored column, the same
				// mapping every other method uses.
				gn[string][df.mirrorAdapter(fret)].setState(pc.p.getProfileNote(string, fret).getState());
			}
		}

		// Created empty here; each element is dereferenced by the listener loop in onCreate, after
		// df.drawNoteBtn has received the array.
		btnNote = new Button[Note.NR_OF_NOTES];
	}

	private void drawFretboard() {
		Context context = getApplicationContext();
		
		// Clears old rows so a second call does not stack a new fretboard under the previous one.
		tl.removeAllViews();
		
		df.alignFretboard(this);
		
		// Table row index equals the string index; redrawNoteInCell relies on this.
		for (int row = 0; row < gs.getNumberOfStringsTotal(); row++) {
			TableRow tr = new TableRow(context);
			
			for (int col = 0; col < gs.getNumberOfFretsTotal() + 1; col++) {
				RelativeLayout cell = new RelativeLayout(context);
				
				int imgRes = df.getCellImage(context, row, col, 0);
				
				df.addCellToRow(cell, tr, context, imgRes);
				
				// In the small view each cell is sized to half the image size scaled by screen
				// density; a 100-pixel-high image at density 1.5 gives a cell height of 75.
				if (!gs.getLargeFretboardView()) {
					BitmapFactory.Options dimensions = df.getImageSize(this, imgRes);
					
					cell.getLayoutParams().height = Math.round(dimensions.outHeight * ac.getDisplayDensity() / 2);
					cell.getLayoutParams().width = Math.round(dimensions.outWidth * ac.getDisplayDensity() / 2);
				}
				
				// redrawNoteInCell reads a cell's children by position, so the image must be child
				// 0 and the text child 1.
				final ImageView ivf = df.drawEmptyNote(context, cell);
				final TextView tvf = df.drawEmptyTextNote(context, cell);
				
				final int rowf = row;
				final int colf = col;
				cell.setSoundEffectsEnabled(false);

				cell.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// State 0 = hidden, 1 = unselected, 2 = selected
						if (gn[rowf][df.mirrorAdapter(colf)].getState() != Profile.STATE_HIDDEN) {
							gn[rowf][df.mirrorAdapter(colf)].setState((gn[rowf][df.mirrorAdapter(colf)].getState() == Profile.STATE_SELECTED) 
									? Profile.STATE_UNSELECTED : Profile.STATE_SELECTED);
							
							drawNote(ivf, tvf, rowf, colf);
						}
					}
				});
				
				// Draws the starting state once; after that only taps and group toggles redraw a
				// cell.
				drawNote(ivf, tvf, row, col);
			}
		
			tl.addView(tr);
		}
		HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.scrollFretboard);
		df.updateScroll(hsv);
	}
	
	@SuppressWarnings("deprecation")
	private void drawNote(ImageView iv, TextView tv, int string, int fret) {
		if (gn[string][df.mirrorAdapter(fret)].getState() != Profile.STATE_HIDDEN) {
			iv.setImageResource(	gn[string][df.mirrorAdapter(fret)].getState() == Profile.STATE_SELECTED
									? (gs.getLargeFretboardView() ? R.drawable.ball_excellent_1 : R.drawable.ball_excellent)
									: (gs.getLargeFretboardView() ? R.drawable.ball_black_1 : R.drawable.ball_black));

			tv.setTextAppearance(getApplicationContext(), R.style.standardNoteText);
			tv.setShadowLayer(1, 1, 1, getResources().getColor(R.color.noteShadow));
			tv.setText(Note.getName(gn[string][df.mirrorAdapter(fret)].getNote(), pc.getModeSettings().getAccidentalSymbol(), pc.getModeSettings().getNoteNaming()));
		} else {
			iv.setImageResource(0);
			tv.setText("");
		}
		
		// Applied in both branches, so a hidden cell keeps the same text size as the rest.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, df.getNoteTextSize(pc.getModeSettings().getFontSizeOnFretboard()));
	}
	
	private void redrawNoteInCell(int string, int fret) {
		TableRow trow = (TableRow) tl.getChildAt(string);
		// The column is found through mirrorAdapter, matching how gn is indexed.
		RelativeLayout cell = (RelativeLayout) trow.getChildAt(df.mirrorAdapter(fret));
		
		ImageView iv = (ImageView) cell.getChildAt(0);
		TextView tv = (TextView) cell.getChildAt(1);

		drawNote(iv, tv, string, fret);
	}
	
	/**
	 * Sets every note in the profile range that matches the group to the given state, skipping
	 * hidden notes, and redraws only the cells it changed.
	 */
	private void toggleProfileNotes(int type, int note, boolean selected) {
		/*
			Type       | Condition
			-----------|----------
			ALL_NOTES  | toggle = true
			NATURAL    | isNaturalNote = true
			ACCIDENTAL | isNaturalNote = false
			ONE_NOTE   | note = GuitarNote.getNote
		 */
		for (int string = pc.p.getStringBegin(); string <= pc.p.getStringEnd(); string++) {
			for (int fret = pc.p.getFretBegin(); fret <= pc.p.getFretEnd(); fret++) {
				boolean toggle = false;
				
				switch (type) {
				case ALL_NOTES:
					toggle = true;
					break;

				case NATURAL_NOTES:
					if (Note.isNaturalNote(gn[string][df.mirrorAdapter(fret)].getNote()))
						toggle = true;
					break;

				case ACCIDENTAL_NOTES:
					if (!Note.isNaturalNote(gn[string][df.mirrorAdapter(fret)].getNote()))
						toggle = true;
					break;

				case ONE_NOTE:
					if (gn[string][df.mirrorAdapter(fret)].getNote() == note)
						toggle = true;
					break;
				}
				
				// Hidden notes (state 0, the frets above 3) stay hidden, as a tap leaves them.
				if (toggle && gn[string][df.mirrorAdapter(fret)].getState() != Profile.STATE_HIDDEN) {
					gn[string][df.mirrorAdapter(fret)].setState(selected ? Profile.STATE_SELECTED : Profile.STATE_UNSELECTED);
					redrawNoteInCell(string, fret);
				}
			}
		}
	}
	
	/**
	 * Returns true unless some matching note in the profile range is STATE_UNSELECTED; hidden
	 * notes never count. For example, three of four natural notes selected gives false, so the
	 * Natural button then selects all four.
	 */
	private boolean isNoteSelected(int type, int note) {
		boolean result = true;
		boolean selected = true;

		for (int string = pc.p.getStringBegin(); string <= pc.p.getStringEnd(); string++) {
			for (int fret = pc.p.getFretBegin(); fret <= pc.p.getFretEnd(); fret++) {
				switch (type) {
				case ALL_NOTES:
					if (gn[string][df.mirrorAdapter(fret)].getState() == Profile.STATE_UNSELECTED)
						selected = false;
					break;

				case NATURAL_NOTES:
					if (Note.isNaturalNote(gn[string][df.mirrorAdapter(fret)].getNote()) && 
							gn[string][df.mirrorAdapter(fret)].getState() == Profile.STATE_UNSELECTED)
						selected = false;
					break;

				case ACCIDENTAL_NOTES:
					if (!Note.isNaturalNote(gn[string][df.mirrorAdapter(fret)].getNote()) && 
							gn[string][df.mirrorAdapter(fret)].getState() == Profile.STATE_UNSELECTED)
						selected = false;
					break;

				case ONE_NOTE:
					if (gn[string][df.mirrorAdapter(fret)].getNote() == note && 
							gn[string][df.mirrorAdapter(fret)].getState() == Profile.STATE_UNSELECTED)
						selected = false;
					break;
				}
				
				if (!selected) {
					result = false;
					// This break leaves only the fret loop, but result stays false, so the answer
					// is already fixed.
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns on the first selected note found; a range with every note hidden or unselected
	 * counts as all unselected.
	 */
	private boolean areAllNotesUnselected() {
		for (int string = pc.p.getStringBegin(); string <= pc.p.getStringEnd(); string++) {
			for (int fret = pc.p.getFretBegin(); fret <= pc.p.getFretEnd(); fret++) {
				if (gn[string][df.mirrorAdapter(fret)].getState() == Profile.STATE_SELECTED) {
					return false;
				}
			}
		}
		
		return true;
	}
}
