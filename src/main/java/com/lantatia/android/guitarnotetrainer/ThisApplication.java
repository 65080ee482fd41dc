package com.lantatia.android.guitarnotetrainer;

import android.app.Application;

/**
 * The application object: it holds the running mode screens, so that the mode button and the exit
 * dialog can stop what a screen is running before another screen opens.
 */
public class ThisApplication extends Application {
	public TrainerActivity trainerActivity;
	public PracticumActivity practicumActivity;
	public GameActivity gameActivity;
	public TunerActivity tunerActivity;
}
