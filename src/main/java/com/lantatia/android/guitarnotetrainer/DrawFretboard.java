/*
 * Builds and styles the fretboard and note-button views from the shared GuitarSettings, which
 * every method reads for handedness, string and fret counts and the large-view flag. Cell images
 * are picked by composing a drawable name and resolving it at run time. Left-handed mode is
 * handled at three levels: fret indices are mirrored, cell backgrounds are flipped, and each new
 * cell is inserted at the front of its row so rows grow right to left. The note-button footer
 * keeps one of three inflated schemes and then looks up, labels and styles the buttons in it. Text
 * sizes for notes and fret numbers depend on the font setting and the large view.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class DrawFretboard {
	/**
	 * Cell states passed to getCellImage; only HIGHLITED_STRING adds the "_v" part to the drawable
	 * name.
	 */
	public static final int UNHIGHLITED_STRING = 0;
	public static final int HIGHLITED_STRING = 1;
	
	/**
	 * Font setting codes understood by getNoteTextSize.
	 */
	private static final int NORMAL_FONT = 1;
	private static final int LARGE_FONT = 2;
	private static final int HUGE_FONT = 3;
	
	private final GuitarSettings gs;
	
	public DrawFretboard(GuitarSettings gs) {
		this.gs = gs;
	}
	
	/**
	 * Resolves a cell's drawable by name and returns 0 from getIdentifier when no drawable has
	 * that name. The cell number is string * 25 + fret + 1, so string 2, fret 5 gives 56. On a
	 * 6-string board with marker setting 1 and the string highlighted, that cell resolves to
	 * "b6_v_56_c1". With marker 0 and no highlight it resolves to "b6_56".
	 */
	public int getCellImage(Context context, int string, int fret, int state) {
		boolean isVisibleDot = true;		
		boolean isColorDot = false;		
		
		int imgId =  string * 25 + fret + 1;

		// A marker setting of 0 turns the coloured dot off, so the switch is skipped and no "_c"
		// suffix is added.
		if (isVisibleDot && gs.getMarkerDotOn5th() != 0) {
			switch (gs.getNumberOfStringsTotal()) {
			case 6:
				// These ids are the fixed cells that take the coloured dot for a 6-string board;
				// 5 and 4 strings have their own, and any other string count stays uncoloured.
				if (imgId == 56 || imgId == 81 || imgId == 68 || imgId == 93) {
					isColorDot = true;
				} 
				break;

			case 5:
				if (imgId == 81 || imgId == 106 || imgId == 93 || imgId == 118) {
					isColorDot = true;
				} 
				break;
				
			case 4:
				if (imgId == 31 || imgId == 56 || imgId == 43 || imgId == 68) {
					isColorDot = true;
				} 
				break;
			}
		}

		String guitarId = "b";
		return context.getResources().getIdentifier(guitarId + gs.getNumberOfStringsTotal() + 
				(state == HIGHLITED_STRING ? "_v" : "") +
				"_" + imgId + 
				(isVisibleDot ? (isColorDot ? "_c" + gs.getMarkerDotOn5th() : "") : "_n"), 
				"drawable", context.getPackageName());
	}
	
	/**
	 * Maps a fret to its display column. Left-handed boards count from the other end, so with 12
	 * frets, fret 3 becomes 9 and fret 0 becomes 12. Applying it twice gives back the original
	 * fret.
	 */
	public int mirrorAdapter(int fret)
	{
		if (gs.getLeftHanded()) {
			return gs.getNumberOfFretsTotal() - fret;
		}

		return fret;
	}	

	/**
	 * Adds an empty ImageView centred in the cell and returns it for the caller to fill; the -1
	 * passed with CENTER_IN_PARENT is RelativeLayout.TRUE.
	 */
	public ImageView drawEmptyNote(Context context, RelativeLayout cell) 
	{
		RelativeLayout.LayoutParams layoutParams = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1); 
		ImageView iv = new ImageView(context);
		iv.setLayoutParams(layoutParams);
		cell.addView(iv);
		
		return iv;
	}
		
	
	/**
	 * Adds a full-width, single-line TextView; full width plus centre gravity keeps the label
	 * centred horizontally whatever its length.
	 */
	public TextView drawEmptyTextNote(Context context, RelativeLayout cell) 
	{
		RelativeLayout.LayoutParams lp = 
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		TextView tv = new TextView(context);
		tv.setLayoutParams(lp);
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine();
		cell.addView(tv);	
		
		return tv;
	}
	
	/**
	 * Decodes the resource and returns a horizontally flipped copy as a drawable, used for
	 * left-handed cell backgrounds.
	 */
	public Drawable mirrorOutlook(Context context, int imgRes)
	{
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), imgRes);

		Matrix matrix = new Matrix();
		// horizontal flip
		matrix.preScale(-1f, 1f);
		// Passing the matrix makes createBitmap return a transformed copy; filtering is off, which
		// an exact mirror by -1 does not need.
		Bitmap mBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);

		return new BitmapDrawable(context.getResources(), mBmp);
	}
	
	/**
	 * Left-handed boards are pinned to the end edge so the mirrored board lines up with the
	 * opposite side from the right-handed one.
	 */
	public void alignFretboard(Activity activity)
	{			
		LinearLayout tbAlign = (LinearLayout) activity.findViewById(R.id.mainFretboardAlign);
		
		if (gs.getLeftHanded()) {
			tbAlign.setGravity(Gravity.END);
		} else {
			tbAlign.setGravity(Gravity.START);
		}
	}
	
	/**
	 * Appends the cell for right-handed boards. For left-handed ones it flips the background and
	 * inserts the cell at index 0, so cells added in rising fret order lay out right to left.
	 */
	public void addCellToRow(RelativeLayout cell, TableRow tr, Context context, int imgRes)
	{			
		if (!gs.getLeftHanded()) {
			cell.setBackgroundResource(imgRes);
			tr.addView(cell);
		} else {
			Drawable dBmp = mirrorOutlook(context, imgRes);
			cell.setBackgroundDrawable(dBmp);
			tr.addView(cell, 0);
		}   
	}
	
	/**
	 * Same ordering rule as the overload above, for cells whose background is set elsewhere.
	 */
	public void addCellToRow(RelativeLayout cell, TableRow tr)
	{			
		if (!gs.getLeftHanded()) {
			tr.addView(cell);
		} else {
			tr.addView(cell, 0);
		}   
	}
	
	/**
	 * Maps the font setting to a note text size, with a bigger set for the large fretboard view. A
	 * code other than the three font constants falls back to 12, or 21 in the large view. For
	 * example, LARGE_FONT gives 16, or 27 when the large view is on.
	 */
	public float getNoteTextSize(int fontSize)
	{
		float size = 12f;

		switch (fontSize) {
		case NORMAL_FONT:
			size = 14f;
			break;
		case LARGE_FONT:
			size = 16f;
			break;
		case HUGE_FONT:
			size = 18f;
			break;
		}

		// The large view replaces the size chosen above rather than scaling it.
		if (gs.getLargeFretboardView()) {
			size = 21f;

			switch (fontSize) {
			case NORMAL_FONT:
				size = 24f;
				break;
			case LARGE_FONT:
				size = 27f;
				break;
			case HUGE_FONT:
				size = 30f;
				break;
			}
		}

		return size;
	}
	
	
	/**
	 * Posting to the view's queue lets the scroll run after the pending layout, when the content
	 * width is known. Right-handed boards start at the left end and left-handed ones at the right,
	 * matching the mirrored order.
	 */
	public void updateScroll(final HorizontalScrollView hsv) 
	{
		//Set Scrol Position
		hsv.post(new Runnable() {
			public void run() {
				if (!gs.getLeftHanded()) {
					hsv.fullScroll(View.FOCUS_LEFT);
				} else {
					hsv.fullScroll(View.FOCUS_RIGHT);
				}  
			}
		});
	}
		
	/**
	 * Height is in pixels, 10 or 20 for the large view; changing the layout params in place does
	 * not trigger a layout pass by itself, hence requestLayout.
	 */
	public void setFooterSeparatorSize(Activity activity)
	{
		View vSep = activity.findViewById(R.id.footerSeparator);
				
		if (!gs.getLargeFretboardView()) {
			vSep.getLayoutParams().height = 10;
		} else {
			vSep.getLayoutParams().height = 20;
		} 
		vSep.requestLayout();
	}
	
	/**
	 * Adds the fret number to the string's open note. The remainder by Note.NR_OF_NOTES is the
	 * note within the octave, and the quotient is added to the string's octave, so frets past an
	 * octave boundary carry over. The result is stored at the mirrored column so the array matches
	 * the displayed order.
	 */
	public void setGuitarNote(Tuning at, GuitarNote[][] gn, int row, int col)
	{
		int note = at.getNoteByString(row) + col;
		int octave = at.getOctaveByString(row);
		gn[row][mirrorAdapter(col)].setGuitarNote(note % Note.NR_OF_NOTES, note / Note.NR_OF_NOTES + octave);
	}
	
	/**
	 * The large view allows only button arrangement 0, so any other value is reset; true tells the
	 * caller the mode settings changed.
	 */
	public boolean fitNoteBtnArrange(ModeSettings ms)
	{
		boolean isBtnArrangeChanged = false;
		
		if (gs.getLargeFretboardView()) {
			if (ms.getNoteBtnArrange() > 0) {	
				ms.setNoteBtnArrange(0);
				isBtnArrangeChanged = true;
			}	
		}
		return isBtnArrangeChanged;
	}
	
	/**
	 * Shows the footer for the current arrangement, refills btnNote with its buttons and styles
	 * them. Returns whether fitNoteBtnArrange changed the arrangement.
	 */
	public boolean drawNoteBtn(Activity activity, ModeSettings ms, Button[] btnNote)
	{		
		boolean isBtnArrangeChanged = fitNoteBtnArrange(ms);
		
		// Removes the other two schemes' layouts first, so only the active scheme remains when
		// buttons are looked up by id below; the active one is kept if already present.
		for (int schCnt = 0; schCnt < 3; schCnt++) {
			int resId  = activity.getResources().getIdentifier("btn_note_scheme" + schCnt, "id", activity.getPackageName());	
			LinearLayout hiddenLayout = (LinearLayout) activity.findViewById(resId);
			if (hiddenLayout != null) {
				if (ms.getNoteBtnArrange() != schCnt) {	
					ViewGroup parent = (ViewGroup) hiddenLayout.getParent();
					parent.removeView(hiddenLayout);
				}	
			}
		}
		
		int resId = activity.getResources().getIdentifier("btn_note_scheme" + ms.getNoteBtnArrange(), "id", activity.getPackageName());
				
		LinearLayout hiddenLayout = (LinearLayout) activity.findViewById(resId);
		// The active scheme is not yet in the hierarchy, so it is inflated and appended to the
		// footer.
		if (hiddenLayout == null) {
			LinearLayout footer = (LinearLayout) activity.findViewById(R.id.footerNotes);

			int resLayout = activity.getResources().getIdentifier("btn_note_scheme" + ms.getNoteBtnArrange(), "layout", activity.getPackageName());
			
			View hiddenInfo = activity.getLayoutInflater().inflate(resLayout, null, false);		
			LayoutParams contentViewLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			hiddenInfo.setLayoutParams(contentViewLayout);
			footer.addView(hiddenInfo);		
		}
		
		// Each entry is found by the id name btnNote plus its index, so btnNote needs at least
		// Note.NR_OF_NOTES slots.
		for (int note = 0; note < Note.NR_OF_NOTES; note++) {
			btnNote[note] = (Button) activity.findViewById(activity.getResources().getIdentifier("btnNote" + note, "id", activity.getPackageName()));
		}
		
		applyBtnStyle(activity, ms, btnNote);
		
		return isBtnArrangeChanged;
	}
	
	
	public void applyBtnStyle(Activity activity, ModeSettings ms, Button[] btnNote)
	{		
		for (int note = 0; note < Note.NR_OF_NOTES; note++) {
			applyBtnStyleToOneBtn(activity, ms, btnNote[note], note);
		}	
	}
	
	/**
	 * With colour setting 0, every button shares one style. Otherwise natural notes get the
	 * reversed white look and the rest get the piano-style background.
	 */
	public void applyBtnStyleToOneBtn(Activity activity, ModeSettings ms, Button btnNote, int note)
	{		

		int resStyle;
		int resBkgImg;
		
		if (ms.getNoteBtnColor() == 0) {
			resStyle = R.style.btnNote;
			resBkgImg = R.drawable.btn_note_footer;
		} else {
			if (Note.isNaturalNote(note)) {
				resStyle = R.style.btnNoteReversColor;
				resBkgImg = R.drawable.btn_note_white_footer;
			} else {
				resStyle = R.style.btnNote;
				resBkgImg = R.drawable.btn_note_footer_piano;
			}
		}
		
		btnNote.setTextAppearance(activity.getApplicationContext(), resStyle);
		btnNote.setBackgroundResource(resBkgImg);
		
		String noteName = null;		
		// SHARP_AND_FLAT shows naturals once and accidentals with both spellings on two lines.
		// Any other value leaves the text null.
		switch (ms.getAccidentalSymbol()) {
		case Note.SHARP:
			noteName = Note.convertAccidentalToUnicode(Note.getName(note, Note.SHARP, ms.getNoteNaming()));
			break;
		case Note.FLAT:
			noteName = 	Note.convertAccidentalToUnicode(Note.getName(note, Note.FLAT, ms.getNoteNaming()));
			break;
		case Note.SHARP_AND_FLAT:
			if (Note.isNaturalNote(note)) {
				noteName = Note.getName(note, Note.SHARP, ms.getNoteNaming());
			} else {				
				noteName = Note.convertAccidentalToUnicode(Note.getName(note, Note.SHARP, ms.getNoteNaming())) + "\n" +
						Note.convertAccidentalToUnicode(Note.getName(note, Note.FLAT, ms.getNoteNaming()));
			}
			break;
		}

		btnNote.setText(noteName);
		
		// The size is set last so the text appearance applied above cannot override it; naming
		// scheme 2 gets 17 instead of 18.
		float textSize = 18f;
		
		if (ms.getNoteNaming() == 2) {
			textSize = 17f;
		}
		
		btnNote.setTextSize(TypedValue.COMPLEX_UNIT_DIP , textSize);
	}	
	
	/**
	 * Fret-number size: 13, or 17 in the large view.
	 */
	private float getFretboardNumberingTextSize() 
	{
		float size = 13f;

		if (gs.getLargeFretboardView()) {
			size = 17f;
		}
		
		return size;
	}
		
	/**
	 * Fills tr with fret numbers from 0 to the total fret count inclusive, so 12 frets give 13
	 * cells, then adds the row to tl. Left-handed rows insert each cell at the front, so the
	 * numbers read from high to low.
	 */
	public void drawFretboardHeader(Activity activity, TableLayout tl, TableRow tr)
	{
		
		for(int col = 0; col <= gs.getNumberOfFretsTotal(); col++) {
			TextView tv = new TextView(activity);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tv.setLayoutParams(lp);
			tv.setText(String.valueOf(col));
				
			int color = activity.getResources().getColor(R.color.numberFret);
			
			// These fret numbers get the dot colour; all others keep the plain numbering colour.
			switch (col) {
			case 3:
			case 5:
			case 7:
			case 9:
			case 12:
			case 15:
			case 17:
			case 19:
			case 21:
				color = activity.getResources().getColor(R.color.numberFretDot);
				break;
			}
			
			tv.setTextColor(color);
			tv.setGravity(Gravity.CENTER);
			tv.setTextAppearance(activity, R.style.fretboardNumbering);
			// Set after the text appearance so the style's size does not replace it.
			tv.setTextSize(getFretboardNumberingTextSize());
			RelativeLayout cell = new RelativeLayout(activity);
			cell.addView(tv);
			
			cell.setBackgroundColor(Color.BLACK);
						
			if (!gs.getLeftHanded()) {
				tr.addView(cell);
			} else {
				tr.addView(cell, 0);
			}
		}
		tl.addView(tr);
	}
	
	/**
	 * Reads only the image's bounds: with inJustDecodeBounds set, no bitmap is allocated, and the
	 * size comes back in outWidth and outHeight of the returned options.
	 */
	public BitmapFactory.Options getImageSize(Activity activity, int imgRes) 
	{
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		dimensions.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(activity.getResources(), imgRes, dimensions);
		
		return dimensions;
	}
}
