package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;

public class SettingsButton {
	public SettingsButton(AppMode appMode, Activity activity) {
	}
}
