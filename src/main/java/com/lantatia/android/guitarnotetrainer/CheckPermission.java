package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;

public class CheckPermission {
	public CheckPermission(Activity activity) {
	}
}
