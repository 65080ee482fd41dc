package com.lantatia.android.guitarnotetrainer;

import java.util.ArrayList;

/**
 * Started by TrainerActivity with request code 4 and ACTIVE_TRAINER_NAME.
 */
public class TrainerListActivity extends ProfileListActivity {

	public TrainerListActivity() {
		super("TRAINER", Trainer.DEFAULT_TRAINER, TrainerEditActivity.class, TrainerEditActivity.ACTIVITY_RESULT,
				R.menu.trainer_list, R.id.trainerCreateNew, R.string.trainerListTitle,
				new int[] {R.string.trainerView, R.string.trainerEdit, R.string.trainerDelete},
				R.string.trainerDeleting);
	}

	@Override
	protected ArrayList<String> getAllNames(Database db, int nrStringsTotal) {
		return db.getAllNamesOfTrainers(nrStringsTotal);
	}

	@Override
	protected void delete(Database db, String name, int nrStringsTotal) {
		db.deleteTrainer(name, nrStringsTotal);
	}
}
