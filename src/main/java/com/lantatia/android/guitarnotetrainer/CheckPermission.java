package com.lantatia.android.guitarnotetrainer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for the microphone, which the tuner and the practicum's note detection need; the activity
 * gets the answer in onRequestPermissionsResult with request code 100.
 */
public class CheckPermission {
	/**
	 * Index 0 is the only permission; the check, the rationale test and both requests read it from
	 * this array.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

	/**
	 * Does nothing if the microphone is already granted. Otherwise the answer comes later, in the
	 * activity's onRequestPermissionsResult.
	 */
	public CheckPermission(final Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED)
			return;

		// Once refused, the user is told why before being asked again.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0])) {
			new AlertDialog.Builder(activity)
				.setMessage(R.string.permissionExplanation)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The request is made only after OK, so the system prompt follows the
						// explanation instead of covering it.
						ActivityCompat.requestPermissions(activity, PERMISSIONS, 100);
					}
				})
				.show();
		} else {
			// Reached on the first ask, and after the user chose not to be asked again.
			ActivityCompat.requestPermissions(activity, PERMISSIONS, 100);
		}
	}
}
