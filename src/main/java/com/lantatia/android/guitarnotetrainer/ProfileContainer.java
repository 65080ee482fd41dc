package com.lantatia.android.guitarnotetrainer;

import android.content.Context;

import java.io.Serializable;

/**
 * Carries a profile with the settings of its mode between screens (extra "PROFILE_NOTE"); the
 * title is taken when it is made, since a context does not travel.
 */
public class ProfileContainer implements Serializable {
	private static final long serialVersionUID = 1L;

	public Profile p;
	private final ModeSettings ms;
	private final String titleName;
	private final int nrOfFrets;

	/**
	 * fra: 0 notes, 1 statistics, 2 trouble spots (see Profile.getTitle)
	 */
	public ProfileContainer(Context context, Profile p, ModeSettings ms, int fra, int nrOfFrets) {
		this.p = p;
		this.ms = ms;
		this.titleName = p.getTitle(context, fra);
		this.nrOfFrets = nrOfFrets;
	}

	public ModeSettings getModeSettings() {
		return ms;
	}

	public String getTitleName() {
		return titleName;
	}

	public int getNrOfFrets() {
		return nrOfFrets;
	}
}
