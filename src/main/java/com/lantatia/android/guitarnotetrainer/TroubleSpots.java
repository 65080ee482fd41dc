package com.lantatia.android.guitarnotetrainer;

public class TroubleSpots {
	public TroubleSpots(GuitarSettings gs, ProfileContainer pc) {
	}

	public boolean isEmptyTroubleSpots() {
		return true;
	}

	public void resetTroubleSpots() {
	}
}
