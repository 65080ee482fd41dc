package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;

public class GameSettingsActivity extends Activity {
}
