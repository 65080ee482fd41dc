/*
 * Holds the explorer mode's display settings for one string count, on top of what ModeSettings
 * keeps, with a nested Highlight that records what is highlighted. Each constructor runs create,
 * then init for defaults, then optionally overlays another instance or the settings the database
 * loads for this string count. update copies values field by field into existing objects, so a
 * copy shares no Highlight with its source. The save methods pass this instance to the matching
 * Database call.
 */
package com.lantatia.android.guitarnotetrainer;

import android.content.Context;

public class ExplorerSettings extends ModeSettings {
	
	private int numberOfStringsTotal;
	private Highlight hn;
	private int displayNotes, displayNotesColor, displayFretboard, action;
	private String tuningName;
	
	public ExplorerSettings(int nrStringsTotal) 
	{
		create(nrStringsTotal);
		init();
	}
	
	public ExplorerSettings(ExplorerSettings es) 
	{
		create(es.getNumberOfStringsTotal());
		init();
		update(es);
	}
	
	/**
	 * Settings are loaded by string count, so each count keeps its own stored values.
	 */
	public ExplorerSettings(int nrStringsTotal, Database db) 
	{
		create(nrStringsTotal);
		init();
		update(db.loadExplorerSettings(numberOfStringsTotal));
	}
	
	private void create(int nrStringsTotal)
	{
		numberOfStringsTotal = nrStringsTotal;		
		// Highlight is an inner class, so it is created through this instance.
		hn = this.new Highlight();	
	}
	
	private void init() 
	{
		displayNotes = DN_ALL_NOTES;
		displayNotesColor = DN_NOTES_COLOR_1;
		displayFretboard = DF_REAL;
		action = A_SHOW_STAFF_AND_PLAY;
		tuningName  = "Standard";
	}
	
	/**
	 * Copies the base settings, then the highlight fields into this instance's own Highlight, then
	 * the explorer fields.
	 */
	public void update(ExplorerSettings es) 
	{
		super.update(es);
		hn.update(es.getHighlight());
		displayNotes = es.displayNotes;
		displayNotesColor = es.displayNotesColor;
		displayFretboard = es.displayFretboard;
		action = es.action;
		tuningName = es.tuningName;
	}
	
	public void insert(Database db) 
	{
		db.insertExplorerSettings(this);
	}

	/**
	 * Replaces current values with those stored for this string count.
	 */
	public void load(Database db) 
	{
		update(db.loadExplorerSettings(numberOfStringsTotal));
	}
	
    public static final int DN_ALL_NOTES = 0;
    public static final int DN_NATURAL_NOTES = 2;
    public static final int DN_ACCIDENTAL_NOTES = 3;
    
    public void setDisplayNotes(int dn) 
    {
    	displayNotes = dn;
    }
    
    public int getDisplayNotes()
    {
    	return displayNotes;
    }
    
    public void saveDisplayNotes(Database db)
    {
    	db.saveDisplayNotes(this);
    }

    public static final int DN_NOTES_COLOR_1 = 0;
    public static final int DN_NOTES_COLOR_2 = 1;
    public static final int DN_NOTES_COLOR_3 = 2;
    
    public void setDisplayNotesColor(int nc) 
    {
    	displayNotesColor = nc;
    }
    
    public int getDisplayNotesColor() 
    {
    	return displayNotesColor;
    }
    
    public void saveDisplayNotesColor(Database db) 
    {
    	db.saveDisplayNotesColor(this);
    }
    
    public void saveAccidentalSymbol(Database db)
    {
    	db.saveAccidentalSymbol(this);
    }
        
    public void saveFontSizeOnFretboard(Database db)
    {
    	db.saveFontSizeOnFretboard(this);
    }
    
    public void saveExtraData(Database db)
    {
    	db.saveExtraData(this);
    }
      
    
	/**
	 * Highlight choice: group says whether nothing, a note or an octave is highlighted, item says
	 * which one, and category qualifies the name built by getHighlightName.
	 */
	public class Highlight {
		private int group = 0;
		private int item;
		private int category;
		private int categoryAccidental;
		
		public void update(Highlight hl) {
			group = hl.group;
			item = hl.item;
			category = hl.category;
			categoryAccidental = hl.categoryAccidental;
		}

		public void setGroup(int group) {
			this.group = group;
		}

		public int getGroup() {
			return this.group;
		}

		public void setItem(int item) {
			this.item = item;
		}

		public int getItem() {
			return this.item;
		}	
		
		public void setCategory(int category) {
			this.category = category;
		}

		public int getCategory() {
			return this.category;
		}
		
		public void setCategoryAccidental(int category) {
			this.categoryAccidental = category;
		}

		public int getCategoryAccidental() {
			return this.categoryAccidental;
		}
		
		/**
		 * Returns the hlNone text for HN_NOTHING or any unknown group, and the note name for
		 * HN_NOTE, with category passed to Note.getName. For HN_OCTAVE it returns the octave name,
		 * followed by a bracketed natural or accidental tag unless category is
		 * HN_NATURAL_AND_ACCIDENTAL.
		 */
		public String getHighlightName(Context context, int noteNaming, int octaveNaming)
		{
			String name = context.getString(R.string.hlNone);
			
			if (group == HN_NOTE) {
				name = Note.getName(item, category, noteNaming);
			} else if(group == HN_OCTAVE) {
				name = Octave.getName(item, octaveNaming);
				
				if (category != HN_NATURAL_AND_ACCIDENTAL) {
					String bracket = " (";
					if(category == HN_NATURAL){
						bracket += context.getString(R.string.hlNaturalLow); 
					} else if (category == HN_ACCIDENTAL) {
						bracket += context.getString(R.string.hlAccidentalLow); 
					}
					bracket += ")";
					name += bracket;
				}
			}
			return name;			
		}
	}
	
	public static final int DF_REAL = 0;
	public static final int DF_DIAGRAM = 1;
	
	public void setDisplayFretboard(int df) 
	{
		displayFretboard = df;
	}
	
	public int getDisplayFretboard() 
	{
		return displayFretboard;
	}
	
	public void saveDisplayFretboard(Database db) 
	{
		db.saveDisplayFretboard(this);
	}


	public static final int A_SHOW_STAFF = 0;
	public static final int A_PLAY_NOTE = 1;
	public static final int A_SHOW_STAFF_AND_PLAY = 2;
	public static final int A_PLAY_SOLO = 3;
	
	public void setAction(int a) 
	{
		action = a;
	}
	
	public int getAction() 
	{
		return action;
	}
	
	public void saveAction(Database db) 
	{
		db.saveAction(this);
	}
	
	
	public void setTuningName(String tn) 
	{
		tuningName = tn;
	}
	
	public String getTuningName() 
	{
		return tuningName;
	}
	
	public void saveActiveTuningName(Database db) 
	{
		db.saveActiveTuningName(this);
	}
	public int getNumberOfStringsTotal()
	{
		return numberOfStringsTotal;
	}
		
    /**
     * Highlight categories: for a note highlight the value goes to Note.getName, and the last
     * three tag an octave highlight.
     */
    public static final int HN_SHARP = 0;
    public static final int HN_FLAT = 1;
    public static final int HN_NATURAL = 2;
    public static final int HN_ACCIDENTAL = 3;
    public static final int HN_NATURAL_AND_ACCIDENTAL = 4;
    
    /**
     * Highlight groups; a new Highlight starts at HN_NOTHING.
     */
    public static final int HN_NOTHING = 0;
    public static final int HN_NOTE = 1;
    public static final int HN_OCTAVE = 2;
    
    public Highlight getHighlight() 
    {
    	return hn;
    }
    
    public void saveHighlight(Database db) 
    {
    	db.saveHighlight(this);
    }
}
