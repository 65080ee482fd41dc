package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

/**
 * The btnSettings button of a mode screen: it stops what the screen runs, as AppModeButton does,
 * then opens the common guitar settings with request code 1.
 */
public class SettingsButton {

	public SettingsButton(final AppMode appMode, final Activity activity) {
		View btnSettings = activity.findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ThisApplication app = (ThisApplication) activity.getApplicationContext();

				switch (appMode.getMode()) {
				case AppMode.NOTE_TRAINER:
					app.trainerActivity.stopQuizzing();
					break;
				case AppMode.NOTE_PRACTICUM:
					app.practicumActivity.stopQuizzing();
					break;
				case AppMode.NOTE_GAME:
					final GameActivity gameActivity = app.gameActivity;
					// A running game is stopped only if the user agrees.
					if (gameActivity.getGameState() == GameActivity.PLAY) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(R.string.stopGame);
						builder.setCancelable(Define.OFF);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The game may have ended while the dialog was open.
								if (gameActivity.getGameState() == GameActivity.PLAY)
									gameActivity.stopGame();
								openGuitarSettings(activity);
							}
						});
						builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.create().show();
						return;
					}
					break;
				case AppMode.NOTE_TUNER:
					// The tuner starts again in its onResume.
					app.tunerActivity.stopTuner();
					break;
				}

				openGuitarSettings(activity);
			}
		});
	}

	private void openGuitarSettings(Activity activity) {
		activity.startActivityForResult(new Intent(activity, GuitarSettingsActivity.class), 1);
	}
}
