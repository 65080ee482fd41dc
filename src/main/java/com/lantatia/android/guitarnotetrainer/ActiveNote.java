/*
 * Stores one fretboard position (string, fret, note, octave), which never changes after
 * construction, and a display state that starts as IDLE_NOTE and changes only through setState.
 */
package com.lantatia.android.guitarnotetrainer;

public class ActiveNote {

    /**
     * These are the state codes for setState and getState. setState accepts any int, so callers
     * must pass one of these three.
     */
    public static final int IDLE_NOTE = 0;
    public static final int FOUND_NOTE = 1;
    public static final int ACTIVE_NOTE = 2;

    private final int string;
    private final int fret;
    private final int note;
    private final int octave;
    private int state;

    public ActiveNote(int string, int fret, int note, int octave) {

        this.string  = string;
        this.fret    = fret;
        this.note    = note;
        this.octave  = octave;
        state        = IDLE_NOTE;

    }

    public int getString() {

        return string;

    }

    public int getFret() {

        return fret;

    }

    public int getNote() {

        return note;

    }

    public int getOctave() {

        return octave;

    }

    public void setState(int state) {

        this.state = state;

    }

    public int getState() {

        return state;

    }

}
