/*
 * Shows a splash screen while a background task prepares the database, then opens the screen for
 * the stored mode and closes itself. On the first run, detected by the database file being absent,
 * the task writes every default record. On later runs it applies the version upgrade steps
 * instead. It then loads the app mode, records a start, loads the guitar settings and prepares
 * sounds. The activity and its inner task share context, appMode and dbExists, and a running task
 * is handed to the recreated activity through the retained non-configuration instance.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

public class StartActivity extends Activity {

	// saved instance state key
	private final String IS_DB_EXISTING = "IS_DB_EXISTING";

	private TextView startUpState;
	private TextView startUpStateAdditional;
	private Context context;
	private AppMode appMode;
	/**
	 * True when the database file existed before this launch; it picks both the messages shown and
	 * whether the task installs defaults or runs upgrades.
	 */
	private boolean dbExists;
	private LoadingData loadingData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		// Keeps the screen on during a possibly long install; onPostExecute clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// animated loading image
		ImageView imgLoading = (ImageView) findViewById(R.id.imgLoading);
		imgLoading.setImageResource(R.drawable.loading_2);

		// text layout
		startUpState = (TextView) findViewById(R.id.txtState);
		startUpStateAdditional = (TextView) findViewById(R.id.txtAdditionalStateString);

		// The task uses the application context, which outlives any one instance of this activity.
		context = getApplicationContext();
		appMode = new AppMode();

		// if activity was re-started
		if (savedInstanceState != null) {
			dbExists = savedInstanceState.getBoolean(IS_DB_EXISTING);
			// A screen turned while loading takes over the running task; after the process was
			// restored there is none, and the task starts again below.
			loadingData = (LoadingData) getLastNonConfigurationInstance();

		} else {

			// check if database already exists
			File db = context.getDatabasePath(context.getString(R.string.dbName));
			dbExists = db.exists();
		}

		// Null on a fresh start, or when no task was retained.
		if (loadingData == null) {
			loadingData = new LoadingData();
			loadingData.execute();
		}
		// The task opens the mode from, and finishes, the screen that shows when it ends.
		loadingData.activity = this;

		setStateMessages(dbExists);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(IS_DB_EXISTING, dbExists);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returned here, the task is picked up by the next instance through
		// getLastNonConfigurationInstance.
		return loadingData;
	}

	/**
	 * True shows the loading text and clears the extra line; false shows the installing text with
	 * its comment.
	 */
	private void setStateMessages(boolean dbExists) {

		if (dbExists) {
			startUpState.setText(R.string.startUpLoading);
			startUpStateAdditional.setText(null);

		} else {
			startUpState.setText(R.string.startUpInstalling);
			startUpStateAdditional.setText(R.string.startUpInstallingComment);
		}

	}

	/**
	 * doInBackground runs off the UI thread and only touches the database, settings and sounds;
	 * onPostExecute runs on the UI thread and uses the activity field.
	 */
	private class LoadingData extends AsyncTask<Void, Integer, Void> {

		/**
		 * Reassigned by each activity instance that takes over the task, so navigation acts on the
		 * live screen.
		 */
		private StartActivity activity;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {

			GuitarSettings gs = new GuitarSettings();
			Database db = Database.getDb(context);

			// if database does not exists
			if (!dbExists) {

				// remove old database
				context.deleteDatabase(context.getString(R.string.dbNameOld));

				// write installation date
				Calendar cal = Calendar.getInstance();
				long msec = cal.getTimeInMillis();
				appMode.setInstallationDate(msec);
				appMode.setActiveRateAppTimer(true);
				appMode.insert(db);

				// insert default guitar settings
				gs.insert(db);

				// insert default tuning settings
				Tuning at = new Tuning(4);
				// Each default record type is inserted once for each of the arguments 4, 5 and 6.
				at.insert(db);
				Tuning at1 = new Tuning(5);
				at1.insert(db);
				Tuning at2 = new Tuning(6);
				at2.insert(db);

				// insert default Explorer settings
				ExplorerSettings es = new ExplorerSettings(4);
				es.insert(db);
				ExplorerSettings es1 = new ExplorerSettings(5);
				es1.insert(db);
				ExplorerSettings es2 = new ExplorerSettings(6);
				es2.insert(db);

				// insert default Trainer
				Trainer atr = new Trainer(4);
				atr.insert(db);
				Trainer atr1 = new Trainer(5);
				atr1.insert(db);
				Trainer atr2 = new Trainer(6);
				atr2.insert(db);

				// insert default Trainer Settings
				TrainerSettings trs = new TrainerSettings(4);
				trs.insert(db);
				TrainerSettings trs1 = new TrainerSettings(5);
				trs1.insert(db);
				TrainerSettings trs2 = new TrainerSettings(6);
				trs2.insert(db);

				// insert default Practicum
				Practicum apr = new Practicum(4);
				apr.insert(db);
				Practicum apr1 = new Practicum(5);
				apr1.insert(db);
				Practicum apr2 = new Practicum(6);
				apr2.insert(db);

				// insert default Practicum Settings
				PracticumSettings prs = new PracticumSettings(4);
				prs.insert(db);
				PracticumSettings prs1 = new PracticumSettings(5);
				prs1.insert(db);
				PracticumSettings prs2 = new PracticumSettings(6);
				prs2.insert(db);

				// insert default Game
				GameSettings gms = new GameSettings(4);
				gms.insert(db);
				GameSettings gms1 = new GameSettings(5);
				gms1.insert(db);
				GameSettings gms2 = new GameSettings(6);
				gms2.insert(db);

				// insert default Tuner settings
				db.insertAllTunerSettings();

				// insert default Theory settings
				db.insertAllTheorySettings();

			} else {
				// Upgrade steps are cumulative. From old version 1 both blocks run; from version 2
				// only the theory settings are added; from version 3 or later nothing runs.
				if (db.getIsDatabaseUpgraded()) {
					if (db.getOldVersion() < 2) {
						db.insertAllTunerSettings();
						db.updateAllDefaultPracticumToVersion2();
					}

					// when upgraded from 2 to 3
					if (db.getOldVersion() < 3) {
						db.insertAllTheorySettings();
					}
				}
			}

			// load appMode
			appMode.load(db);
			appMode.setStart(true);
			appMode.saveStart(db);

			// load guitar settings
			gs.load(db);
			// sound pools
			Sound.getSound(context, gs.getGuitarSound());

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Void result) {

			// A mode with no matching case starts no activity, but the splash screen still
			// finishes.
			switch (appMode.getMode()) {

			case AppMode.NOTE_EXPLORER:
				activity.startActivity(new Intent(activity, ExplorerActivity.class));
				break;
			case AppMode.NOTE_TRAINER:
				activity.startActivity(new Intent(activity, TrainerActivity.class));
				break;
			case AppMode.NOTE_PRACTICUM:
				activity.startActivity(new Intent(activity, PracticumActivity.class));
				break;
			case AppMode.NOTE_GAME:
				activity.startActivity(new Intent(activity, GameActivity.class));
				break;
			case AppMode.NOTE_TUNER:
				activity.startActivity(new Intent(activity, TunerActivity.class));
				break;
			case AppMode.NOTE_THEORY:
				activity.startActivity(new Intent(activity, TheoryActivity.class));
				break;
			}

			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Finishing takes the splash screen off the back stack, so Back from the opened screen
			// does not return to it.
			activity.finish();
		}

	}

}
