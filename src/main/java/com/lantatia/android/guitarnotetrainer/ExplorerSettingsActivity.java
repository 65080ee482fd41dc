package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;

public class ExplorerSettingsActivity extends Activity {
}
