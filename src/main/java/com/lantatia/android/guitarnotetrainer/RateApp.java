/*
 * Shows a rate-and-review dialog from the constructor when the rate timer is active and at least
 * seven whole days have passed since the stored date. Each of the three buttons saves its choice
 * through AppMode before closing the dialog. The constructor always clears the stored auto-start
 * flag afterwards, whether the dialog appeared or not.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

public class RateApp {

	private final int RATE_APP_TIME_OUT_DAYS = 7;

	private final Activity activity;
	private final Database db;
	private final AppMode am;
	/**
	 * Assigned only after the listeners are built, but before show, so a button click always finds
	 * the dialog set.
	 */
	private AlertDialog adlg;

	public RateApp(Activity act, AppMode mode) {
		activity = act;
		am = mode;
		db = Database.getDb(activity);

		// Send ask dialog box to rate and review application
		if (am.getActiveRateAppTimer()) {
			Calendar now = Calendar.getInstance(); 
			// day = total millisecond / (24 hours * 60 min * 60 sec * 1000 ms)
			long days = (now.getTimeInMillis() - am.getInstallationDate()) / 86400000;  

			if (days >= RATE_APP_TIME_OUT_DAYS) {
				AlertDialog.Builder dlgb = new AlertDialog.Builder(activity);
				
				// Not cancelable, so the dialog closes only through one of its three buttons.
				dlgb.setCancelable(false);
				dlgb.setTitle(activity.getString(R.string.rateAppTitle_F_mediumAppName, activity.getString(R.string.mediumAppName)));

				View dlg = View.inflate(activity, R.layout.dlg_rate_app, null);
				
				TextView message = (TextView) dlg.findViewById(R.id.rateAppMessage);
				message.setText(activity.getString(R.string.rateAppMessage_F_mediumAppName, activity.getString(R.string.mediumAppName)));

				Button btnRateAppYes = (Button) dlg.findViewById(R.id.rateAppYes);
				btnRateAppYes.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Open rate and review app page
						new AppVersionDialog(activity).getRateAndReviewAppPage();

						// Close Rate application dialog
						am.setActiveRateAppTimer(false); // Set unactive rate app timer
						am.saveRateAppData(db);
						adlg.dismiss();
					}
				});

				Button btnRateAppNotNow = (Button) dlg.findViewById(R.id.rateAppNotNow);
				btnRateAppNotNow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Calendar now = Calendar.getInstance(); 
						// "Not now" restarts the count from today, so the dialog comes back after
						// another seven days.
						am.setInstallationDate(now.getTimeInMillis());
						am.saveRateAppData(db);
						adlg.dismiss();
					}
				});

				Button btnRateAppNo = (Button) dlg.findViewById(R.id.rateAppNo);
				btnRateAppNo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// "No" turns the timer off for good without opening the rating page.
						am.setActiveRateAppTimer(false);
						am.saveRateAppData(db);
						adlg.dismiss();
					}
				});

				dlgb.setView(dlg);

				// Show ask to rate and review application
				adlg = dlgb.create();
				adlg.show();
			}
		}
		
		// Reset auto start
		am.setStart(false);
		am.saveStart(db);

	}
}
