package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;

public class TrainerSettingsActivity extends Activity {
}
