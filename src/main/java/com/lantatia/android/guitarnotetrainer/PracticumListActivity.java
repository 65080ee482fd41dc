package com.lantatia.android.guitarnotetrainer;

import java.util.ArrayList;

/**
 * Started by PracticumActivity with request code 11 and ACTIVE_PRACTICUM_NAME.
 */
public class PracticumListActivity extends ProfileListActivity {

	public PracticumListActivity() {
		super("PRACTICUM", Practicum.DEFAULT_PRACTICUM, PracticumEditActivity.class, PracticumEditActivity.ACTIVITY_RESULT,
				R.menu.practicum_list, R.id.practicumCreateNew, R.string.practicumListTitle,
				new int[] {R.string.practicumView, R.string.practicumEdit, R.string.practicumDelete},
				R.string.practicumDeleting);
	}

	@Override
	protected ArrayList<String> getAllNames(Database db, int nrStringsTotal) {
		return db.getAllNamesOfPracticums(nrStringsTotal);
	}

	@Override
	protected void delete(Database db, String name, int nrStringsTotal) {
		db.deletePracticum(name, nrStringsTotal);
	}
}
