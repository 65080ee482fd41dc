/*
 * Builds and shows, as soon as it is constructed, a yes/no exit prompt. Yes stops a running game,
 * closes the database and finishes the activity; No only dismisses. The dialog is kept so that
 * dismiss() can close it from outside.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

public class ExitProgramDialog {
	private AlertDialog ad;
	
	public ExitProgramDialog(final AppMode am, final Activity activity, final Database db)
	{
		AlertDialog.Builder dlb = new AlertDialog.Builder(activity);
		dlb.setTitle(activity.getString(R.string.appName));
		dlb.setMessage(activity.getString(R.string.exitProgram));
		// Back presses and outside taps cannot close it; only a button or dismiss() can.
		dlb.setCancelable(false);

		dlb.setPositiveButton(R.string.yes, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// In game mode the game state is set to STOP before the database is closed and the
				// activity finished.
				if (am.getMode() == AppMode.NOTE_GAME) {
					((ThisApplication)activity.getApplicationContext())
					.gameActivity.setGameState(GameActivity.STOP);
				}				
				db.close();
				activity.finish();
			}
		});

		dlb.setNegativeButton(R.string.no, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        
		ad = dlb.create();
		ad.show();
	}
	
	public void dismiss() 
	{
		ad.dismiss();
	}
}
