/*
 * Lets the user view, create or edit a trainer: a range of frets and strings, a tuning, a set of
 * question types, a selection state per note and a play-at-beginning flag. onCreate reads the
 * trainer names and the edit flag from saved state or the launching intent, loads the trainer from
 * the Database (or starts a blank one when the selected name is empty), wires the buttons and
 * spinners, and fills the widgets through initActivityFields. Spinner changes and the tuning and
 * note sub-activities change the in-memory trainer. Save checks the name and the note selection,
 * then runs SavingData, which compares the result with the snapshot taken at load, writes it and
 * finishes with a reply code; closing without saving sends a different reply code through
 * onBackPressed.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

public class TrainerEditActivity extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * Public so other classes can use it when starting this activity for a result; it is not read
     * anywhere in this class.
     */
    public final static int ACTIVITY_RESULT = 5;
    /**
     * Passed to Trainer.save so the note states are written too, and to
     * AppVersionDialog.dlgDemoOutOfRange.
     */
    public final static int INCLUDE_PROFILE_NOTES = 1;
    /**
     * Passed to ProfileContainer and to Trainer.save when only the trainer's other settings need
     * writing.
     */
    private final static int WITHOUT_PROFILE_NOTES = 0;

    private Database db;
    private GuitarSettings gs;
    private TrainerSettings trs;
    private int numberFretsTotal;
    private int numberStringsTotal;

    /**
     * Name of the trainer that is active in the calling screen. An empty value means a trainer is
     * being added, which selects reply 3 in SavingData and forces reply 4 in onBackPressed.
     */
    private String activeTrainerName;
    /**
     * Name of the trainer to show; an empty string means a new trainer is being created.
     */
    private String selectedTrainerName;
    private boolean createTrainer;
    /**
     * Set from the tuning list's ACTIVE_TUNING_DATA_EDITED extra and kept across recreation under
     * THIS_TRAINER_IS_DELETED; onBackPressed uses it to choose reply 5 over reply 4.
     */
    private boolean thisTrainerIsDeleted;
    private final String THIS_TRAINER_IS_DELETED = "THIS_TRAINER_IS_DELETED";

    /**
     * When false, initActivityFields disables the name, spinners and checkbox and hides Save and
     * Reset.
     */
    private boolean editableTrainer;

    /**
     * Working copy that all editors change; SavingData builds the record to store from it.
     */
    private Trainer trainer;
    private EditText edtName;
    private Spinner spnFretBegin;
    private Spinner spnFretEnd;
    private Spinner spnStringBegin;
    private Spinner spnStringEnd;
    private Button btnTuning;
    private Button btnNotes;
    private CheckBox chkPlayAtBeginning;

    private Button btnSave;
    private Button btnReset;

    /**
     * Stays -1 on create. It is passed to isTrainerNameExistent so an existing trainer does not
     * clash with its own name, and it is set on the saved Trainer.
     */
    private int _id = -1; // the value for creating a new trainer
    /**
     * Snapshot of the trainer as loaded, used by SavingData to detect changes. It stays null when
     * creating, and SavingData only reads it when createTrainer is false.
     */
    private Trainer initialTrainer;
    /**
     * The tuning text and the checkbox state are read on the UI thread before SavingData starts,
     * so the background task does not read those widgets.
     */
    private String tuningText;
    private boolean chkPlayAtBeginningState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
            // To turn off the bar at the top of the device screen

        setContentView(R.layout.activity_trainer_edit);

        ActivityConfig ac = new ActivityConfig(this, getWindowManager());
        ac.adjustActivityToScreenResolution(getWindow());

        // Saved state wins over the intent, so rotation keeps thisTrainerIsDeleted, which only
        // onActivityResult can set.
        if (savedInstanceState != null) {
            activeTrainerName = savedInstanceState.getString("ACTIVE_TRAINER_NAME");
            selectedTrainerName = savedInstanceState.getString("SELECTED_TRAINER_NAME");
            editableTrainer = savedInstanceState.getBoolean("EDITABLE_TRAINER");
            thisTrainerIsDeleted = savedInstanceState.getBoolean(THIS_TRAINER_IS_DELETED);
        }
        else {
            Intent intent = getIntent();
            activeTrainerName = intent.getStringExtra("ACTIVE_TRAINER_NAME");
            selectedTrainerName = intent.getStringExtra("SELECTED_TRAINER_NAME");
            editableTrainer = intent.getBooleanExtra("EDITABLE_TRAINER", false);
            thisTrainerIsDeleted = false;
        }

        db = Database.getDb(getApplicationContext());
        gs = new GuitarSettings(db);

        numberFretsTotal = gs.getNumberOfFretsTotal();
        numberStringsTotal = gs.getNumberOfStringsTotal();

        // Seven-string layouts get an extra screen adjustment on top of the general one above.
        if (numberStringsTotal == 7) {
            ac.adjustActivityToScreenResolution7strings(getWindow(), true, gs.getLargeFretboardView());
        }

        trs = new TrainerSettings(numberStringsTotal, db);

        trainer = new Trainer(numberStringsTotal);

        createTrainer = false;
        // selectedTrainerName must not be null here, or equals throws; a missing intent extra
        // would cause that.
        if (selectedTrainerName.equals("")) {
            createTrainer = true;
            trainer.setName(selectedTrainerName);
        }
        else {
            // An existing trainer is loaded, and initialTrainer gets a copy of it through update,
            // so later edits to trainer leave the snapshot as it was at load.
            trainer.load(selectedTrainerName, db);
            _id = trainer.get_id();

            initialTrainer = new Trainer(numberStringsTotal);
            initialTrainer.update(trainer);
        }

        spnFretBegin = (Spinner) findViewById(R.id.trainerFretBegin);
        spnFretBegin.setOnItemSelectedListener(this);

        spnFretEnd = (Spinner) findViewById(R.id.trainerFretEnd);
        spnFretEnd.setOnItemSelectedListener(this);

        spnStringBegin = (Spinner) findViewById(R.id.trainerStringBegin);
        spnStringBegin.setOnItemSelectedListener(this);

        spnStringEnd = (Spinner) findViewById(R.id.trainerStringEnd);
        spnStringEnd.setOnItemSelectedListener(this);

        btnTuning = (Button) findViewById(R.id.btnTuning);
        btnTuning.setTransformationMethod(null);
        // The tuning list is started with request code 0, which onActivityResult matches. Nothing
        // happens for the trainer named "Default".
        btnTuning.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isDefaultTrainer()) {
                    Intent intent = new Intent(TrainerEditActivity.this, TuningListActivity.class);
                    intent.putExtra("ACTIVE_TUNING_NAME", trainer.getTuningName());
                    startActivityForResult(intent, 0);
                }
            }
        });

        Button btnQuestions = (Button) findViewById(R.id.btnQuestions);
        btnQuestions.setTransformationMethod(null);
        btnQuestions.setOnClickListener(new View.OnClickListener() {
           // Holds the dialog so the warning's OK button below can show the same dialog again.
           AlertDialog dlgOpt;

            @Override
            public void onClick(View v) {
                AlertDialog.Builder dlgb = new AlertDialog.Builder(TrainerEditActivity.this);
                dlgb.setCancelable(false);

                // Seeds the checkboxes from the trainer's current question types; the array is
                // rebuilt on every click, so it always starts from the trainer.
                final boolean[] typeQuest = new boolean[Trainer.NR_OF_TOQ];
                for (int type = 0; type < Trainer.NR_OF_TOQ; type++) {
                    typeQuest[type] = trainer.getTypeOfQuestions(type);
                }

                dlgb.setMultiChoiceItems(R.array.trainerQuestions, typeQuest,
                        new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                        // For the "Default" trainer the user's toggle is undone: the tracked value
                        // is flipped back and applied to the list row, so the checkbox shows its
                        // old state and the trainer is not changed.
                        if (isDefaultTrainer()) {
                            typeQuest[indexSelected] = typeQuest[indexSelected] ? false : true;
                            ((android.app.AlertDialog) dialog).getListView().setItemChecked(indexSelected,
                                    typeQuest[indexSelected]);
                        }
                        else {
                            // For other trainers each toggle is written to the trainer at once, so
                            // the choice sticks even though the dialog has no cancel button.
                            if (isChecked) {
                                trainer.setTypeOfQuestions(indexSelected, true);
                            } else {
                                trainer.setTypeOfQuestions(indexSelected, false);
                            }
                        }
                    }
                }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog closes on OK. If every question type is now unchecked, a
                        // warning is shown, and its OK reopens dlgOpt, so the user cannot leave
                        // with no question type chosen.
                        if (!isDefaultTrainer()) {
                            // Checking if the question selection is not empty:
                            boolean allUnchecked = true;
                            for (int type = 0; type < Trainer.NR_OF_TOQ; type++) {
                                if (trainer.getTypeOfQuestions(type)) {
                                    allUnchecked = false;
                                    break;
                                }
                            }
                            if (allUnchecked) {
                                AlertDialog.Builder dlg = new AlertDialog.Builder(TrainerEditActivity.this);
                                dlg.setCancelable(false);
                                dlg.setMessage(getString(R.string.trainerQuestionsSelection));
                                dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        dlgOpt.show();
                                    }
                                });
                                AlertDialog alert = dlg.create();
                                alert.show();
                            }
                        }
                    }
                });

                dlgOpt = dlgb.create();

                // Only on API 23 does a scroll listener refresh the drawable state of each visible
                // CheckedTextView row, so the checkbox images match the checked state as rows
                // scroll.
                if (Build.VERSION.SDK_INT == 23) {
                    // Enabling checkboxes updating in OS v.6.0 (API 23):
                    ListView lv = dlgOpt.getListView();
                    lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            for (int i = 0, size = view.getChildCount(); i < size; ++i) {
                                View v = view.getChildAt(i);
                                if (v instanceof CheckedTextView) {
                                    v.refreshDrawableState();
                                }
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            for (int i = 0, size = view.getChildCount(); i < size; ++i) {
                                View v = view.getChildAt(i);
                                if (v instanceof CheckedTextView) {
                                    v.refreshDrawableState();
                                }
                            }
                        }
                    });
                }

                dlgOpt.show();
            }
        });

        btnNotes = (Button) findViewById(R.id.btnNotes);
        btnNotes.setTransformationMethod(null);
        btnNotes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isDefaultTrainer()) {
                    // A fretBegin above 3 shows the out-of-range dialog in place of the note
                    // editor.
                    if (trainer.getFretBegin() > 3) {
                        AppVersionDialog avd = new AppVersionDialog(TrainerEditActivity.this);
                        avd.dlgDemoOutOfRange(INCLUDE_PROFILE_NOTES);
                    }
                    else {
                        // The typed name is copied into the trainer first, so the ProfileContainer
                        // sent to ProfileNoteActivity carries the current name.
                        trainer.setName(edtName.getText().toString());

                        ProfileContainer pc = new ProfileContainer(TrainerEditActivity.this,
                                trainer,
                                trs,
                                WITHOUT_PROFILE_NOTES,
                                gs.getNumberOfFretsTotal());

                        Intent intent = new Intent(TrainerEditActivity.this, ProfileNoteActivity.class);
                        intent.putExtra("PROFILE_NOTE", pc);
                        // The request code ProfileNoteActivity.ACTIVITY_RESULT is what
                        // onActivityResult matches to copy the edited notes back.
                        startActivityForResult(intent, ProfileNoteActivity.ACTIVITY_RESULT);
                    }
                }
            }
        });

        chkPlayAtBeginning = (CheckBox) findViewById(R.id.chkPlayAtBeginning);

        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setTransformationMethod(null);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close uses the same path as the Back key, so both return the same reply.
                onBackPressed();
            }
        });

        btnReset = (Button) findViewById(R.id.btnReset);
        btnReset.setTransformationMethod(null);
        btnReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A fresh Trainer holds the constructor defaults. The typed name is kept, the
                // working trainer takes all other values from rtr, and the widgets are refilled
                // from it.
                Trainer rtr = new Trainer(numberStringsTotal); // rtr - reseted trainer
                rtr.setName(edtName.getText().toString());
                trainer.update(rtr);
                initActivityFields(rtr);
            }
        });

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setTransformationMethod(null);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The name is trimmed, so a name of only spaces counts as empty and is rejected.
                final String name = edtName.getText().toString().trim();

                String dlgMessage = "";
                boolean invalidName = false;
                if (name.equals("")) {
                    dlgMessage = String.format(getString(R.string.profileIncorrect), getString(R.string.trainer));
                    invalidName = true;
                }
                else {
                    // _id is passed so that when editing, the trainer's own row is not reported as
                    // a duplicate; a new trainer passes -1.
                    if (db.isTrainerNameExistent(name, _id, numberStringsTotal)) {
                        dlgMessage = String.format(getString(R.string.profileExists), getString(R.string.trainer), getString(R.string.trainer));
                        invalidName = true;
                    }
                }

                if (invalidName) {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(TrainerEditActivity.this);
                    dlg.setMessage(dlgMessage);

                    dlg.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = dlg.create();
                    alert.show();
                }
                else {
                    // Checking if profileNotes are not selected:
                    boolean emptyNotes = true;
                    // Only notes inside the current string and fret range are checked; at least
                    // one must be STATE_SELECTED for saving to go on.
                    for (int string = trainer.getStringBegin(); string <= trainer.getStringEnd(); string++) {
                        for (int fret = trainer.getFretBegin(); fret <= trainer.getFretEnd(); fret++) {
                            if (trainer.getProfileNotes()[string][fret].getState() == Profile.STATE_SELECTED) {
                                emptyNotes = false;
                                break;
                            }
                        }
                        if (!emptyNotes) {
                            break;
                        }
                    }

                    if (emptyNotes) {
                        AlertDialog.Builder dlgb = new AlertDialog.Builder(TrainerEditActivity.this);
                        dlgb.setMessage(getString(R.string.pnMsgSelection));
                        dlgb.setCancelable(false);

                        dlgb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        dlgb.create().show();
                    }
                    else {
                        // These widget values are captured here on the UI thread because
                        // SavingData reads these fields from its background thread.
                        tuningText = btnTuning.getText().toString();
                        chkPlayAtBeginningState = chkPlayAtBeginning.isChecked();

                        final String namef = name;

                        // Shown in the message below; this value does not limit anything in this
                        // class.
                        final int MAX_ACTIVE_FRETS = 4;

                        AlertDialog.Builder dlgDemoVersion = new AlertDialog.Builder(TrainerEditActivity.this);
                        dlgDemoVersion.setMessage(getString(R.string.msgDemoVersionProfile_F_mediumAppName_appName_ActiveNrFrets,
                                getString(R.string.mediumAppName),
                                getString(R.string.appName),
                                MAX_ACTIVE_FRETS));

                        dlgDemoVersion.setNegativeButton(R.string.getFullVersion, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AppVersionDialog avd = new AppVersionDialog(TrainerEditActivity.this);
                                avd.getFullVersion();
                            }
                        });

                        // Close on this message is the only way to save: with fretBegin above 3 it
                        // shows the out-of-range dialog, otherwise it starts SavingData with the
                        // trimmed name.
                        dlgDemoVersion.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (trainer.getFretBegin() > 3) {
                                    AppVersionDialog avd = new AppVersionDialog(TrainerEditActivity.this);
                                    avd.dlgDemoOutOfRange(INCLUDE_PROFILE_NOTES);
                                }
                                else {
                                    new SavingData().execute(namef);
                                }
                            }
                        });

                        dlgDemoVersion.create().show();
                    }
                }
            }
        });

        initActivityFields(trainer);
    }

    @Override
    protected void  onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("ACTIVE_TRAINER_NAME", activeTrainerName);
        outState.putString("SELECTED_TRAINER_NAME", selectedTrainerName);
        outState.putBoolean("EDITABLE_TRAINER", editableTrainer);
        outState.putBoolean(THIS_TRAINER_IS_DELETED, thisTrainerIsDeleted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String selectedTuningName = extras.getString("SELECTED_TUNING_NAME");
                // Overwrites the flag on every RESULT_OK from the tuning list, so only the last
                // reply counts.
                thisTrainerIsDeleted = extras.getBoolean("ACTIVE_TUNING_DATA_EDITED");
                int replyMessage = extras.getInt("REPLY_MESSAGE");

                // Only reply codes 1 and 2 carry a tuning to take; for any other code the trainer
                // keeps its tuning.
                switch (replyMessage) {
                    case 1:
                    case 2:
                        trainer.setTuningName(selectedTuningName);
                        btnTuning.setText(trainer.getTuningName());
                        break;

                    default:
                        break;
                }
            }
        }
        else if (requestCode == ProfileNoteActivity.ACTIVITY_RESULT) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                int replyMessage = extras.getInt("REPLY_MESSAGE");
                // Unless the user left with BACK_CLOSE, every note on every string and on frets 0
                // through numberOfFretsTotal (the +1 covers fret 0) is copied into the trainer,
                // and the Notes button label is then updated.
                if (replyMessage != ProfileNoteActivity.BACK_CLOSE) {
                    ProfileContainer pc = (ProfileContainer) data.getSerializableExtra("PROFILE_NOTE");

                    // Assigning the trainer the profile notes :
                    for (int string = 0; string < numberStringsTotal; string++) {
                        for (int fret = 0; fret < gs.getNumberOfFretsTotal() + 1; fret++) {
                            trainer.getProfileNote(string, fret).update(pc.p.getProfileNote(string, fret));
                        }
                    }

                    refreshNoteSpinnerBtn();
                }
            }
        }
    }

    /**
     * Called once at the end of onCreate and again by Reset. edtName is only looked up here, so it
     * is null until this first call.
     */
    private void initActivityFields(Trainer trainer) {
        edtName = (EditText) findViewById(R.id.editTrainerName);
        edtName.setText(trainer.getName());

        ArrayList<String> list = new ArrayList<>();
        // Holds fret numbers 0 through numberFretsTotal, so each spinner position equals the fret
        // number; with 22 frets there are 23 entries, "0" to "22".
        for (int fret = 0; fret < numberFretsTotal + 1; fret++) {
            list.add(String.valueOf(fret));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(),
                android.R.layout.simple_spinner_item,
                list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnFretBegin.setAdapter(adapter);
        // setSelection takes the fret number directly as the position. The later onItemSelected
        // callbacks call updateProfileNotes, which fits the note states to the range.
        spnFretBegin.setSelection(trainer.getFretBegin());

        // Both fret spinners share one adapter, and likewise both string spinners share adapter1.
        spnFretEnd.setAdapter(adapter);
        spnFretEnd.setSelection(trainer.getFretEnd());

        ArrayList<String> list1 = new ArrayList<>();
        // String labels are 1-based while positions are 0-based: position 0 shows "1", so the
        // trainer's 0-based string index can be used as the position.
        for (int string = 0; string < numberStringsTotal; string++) {
            list1.add(String.valueOf(string + 1));
        }
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getApplicationContext(),
                android.R.layout.simple_spinner_item,
                list1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnStringBegin.setAdapter(adapter1);
        spnStringBegin.setSelection(trainer.getStringBegin());

        spnStringEnd.setAdapter(adapter1);
        spnStringEnd.setSelection(trainer.getStringEnd());

        btnTuning.setText(trainer.getTuningName());

        refreshNoteSpinnerBtn();

        chkPlayAtBeginning.setChecked(trainer.getPlayAtBeginning());

        // Tuning and Notes are not disabled here; their click handlers only refuse the "Default"
        // trainer.
        if (!editableTrainer) {
            edtName.setEnabled(false);
            spnFretBegin.setEnabled(false);
            spnFretEnd.setEnabled(false);
            spnStringBegin.setEnabled(false);
            spnStringEnd.setEnabled(false);
            chkPlayAtBeginning.setEnabled(false);
            btnSave.setVisibility(View.INVISIBLE);
            btnReset.setVisibility(View.INVISIBLE);
        }
    }
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();

        int replyMessage;
        if (thisTrainerIsDeleted && !activeTrainerName.equals("")) {
            replyMessage = 5;
        }
        else {
            replyMessage = 4;
        }
        intent.putExtra("ACTIVE_TRAINER_NAME", activeTrainerName);
        intent.putExtra("REPLY_MESSAGE", replyMessage);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        boolean onFocusedArea = false;

        // when fretBegin is greater than fretEnd change fretEnd by fretBegin and reverse :
        switch (parent.getId()) {
            // Switching on the view id as case labels relies on R.id values being constants, as
            // they are in an app module.
            case R.id.trainerFretBegin:
                if (position > spnFretEnd.getSelectedItemPosition()) {
                    spnFretEnd.setSelection(position);
                }
                onFocusedArea = true;
                break;

            case R.id.trainerFretEnd:
                if (position < spnFretBegin.getSelectedItemPosition()) {
                    spnFretBegin.setSelection(position);
                }
                onFocusedArea = true;
                break;

            case R.id.trainerStringBegin:
                if (position > spnStringEnd.getSelectedItemPosition()) {
                    spnStringEnd.setSelection(position);
                }
                onFocusedArea = true;
                break;

            case R.id.trainerStringEnd:
                if (position < spnStringBegin.getSelectedItemPosition()) {
                    spnStringBegin.setSelection(position);
                }
                onFocusedArea = true;
                break;
        }

        if (onFocusedArea) {
            // Adjusting the profileNotes to new values of begins and ends:
            updateProfileNotes(trainer);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Only the exact name "Default", case-sensitive, counts. The check reads the trainer's stored
     * name, not the text box, so typing "Default" does not count until the name is copied into the
     * trainer.
     */
    private boolean isDefaultTrainer() {
        boolean defaultTrainer = false;

        if (trainer.getName().equals("Default")) {
            defaultTrainer = true;
        }

        return defaultTrainer;
    }

    /**
     * Returns false as soon as one note inside the range is STATE_UNSELECTED. Notes in any other
     * state, and notes outside the range, do not count.
     */
    private boolean areAllNotesSelected() {
        boolean allNotesSelected = true;

        for (int string = trainer.getStringBegin(); string <= trainer.getStringEnd(); string++) {
            for (int fret = trainer.getFretBegin(); fret <= trainer.getFretEnd(); fret++) {
                // If at least one note is unselected:
                if (trainer.getProfileNotes()[string][fret].getState() == Profile.STATE_UNSELECTED) {
                    allNotesSelected = false;
                    break;
                }
            }
            if (!allNotesSelected) {
                break;
            }
        }

        return allNotesSelected;
    }

    /**
     * The label switches between the all-notes and custom-notes texts; it is called after the
     * widgets are filled and after notes come back from the note editor.
     */
    private void refreshNoteSpinnerBtn() {
        if (areAllNotesSelected()) {
            btnNotes.setText(R.string.pnBtnAllNotes);
        }
        else {
            btnNotes.setText(R.string.pnBtnCustomNotes);
        }
    }

    /**
     * First copies the spinner range into target. Then every note outside the range becomes
     * STATE_HIDDEN, and notes inside it that were hidden become STATE_SELECTED; notes inside that
     * were already selected or unselected keep their state. So after shrinking and then widening
     * the range, the notes that come back are all selected.
     */
    private void updateProfileNotes(Trainer target) {
        updateBeginsAndEnds(target);

        // Initiating of profilenotes:
        for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
            // The +1 covers fret 0, so the loop runs over frets 0 through numberOfFretsTotal, the
            // same as the spinner entries.
            for (int fret = 0; fret < gs.getNumberOfFretsTotal() + 1; fret++) {

                if (string >= target.getStringBegin() &&
                        string <= target.getStringEnd() &&
                        fret >= target.getFretBegin() &&
                        fret <= target.getFretEnd()) {
                    if (target.getProfileNotes()[string][fret].getState() == Profile.STATE_HIDDEN) {
                        target.getProfileNotes()[string][fret].setState(Profile.STATE_SELECTED);
                    }
                }
                else {
                    target.getProfileNotes()[string][fret].setState(Profile.STATE_HIDDEN);
                }
            }
        }
    }

    private void updateBeginsAndEnds(Trainer target){
        // Reads the range back from the spinner text: fret labels equal fret numbers, and string
        // labels are 1-based, so one is taken off to get the 0-based string index.
        target.setFrets(Integer.parseInt(spnFretBegin.getSelectedItem().toString()),
                Integer.parseInt(spnFretEnd.getSelectedItem().toString()));
        target.setStrings(Integer.parseInt(spnStringBegin.getSelectedItem().toString()) - 1,
                Integer.parseInt(spnStringEnd.getSelectedItem().toString()) - 1);
    }

    /**
     * Shows a progress dialog, builds and stores the trainer off the UI thread, sets the activity
     * result and finishes; onPostExecute then dismisses the progress dialog.
     */
    private class SavingData extends AsyncTask<String, Integer, Void> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(TrainerEditActivity.this, null, null);
            progress.setContentView(R.layout.dlg_progress);
        }

        @Override
        protected Void doInBackground(String... params) {
            String name = params[0];

            // utr is built from the range in the spinners, the captured tuning text and checkbox
            // state, and the question types and note states of the working trainer.
            Trainer utr = new Trainer(numberStringsTotal); // utr - updated trainer
            utr.setName(name);
            updateBeginsAndEnds(utr);
            utr.setTuningName(tuningText);
            for (int type = 0; type < Trainer.NR_OF_TOQ; type++) {
                utr.setTypeOfQuestions(type, trainer.getTypeOfQuestions(type));
            }

            for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
                for (int fret = 0; fret < gs.getNumberOfFretsTotal() + 1; fret++) {
                    // Before copying, each note above fret 3 in the working trainer is set to
                    // state 0, so utr receives state 0 for those frets.
                    if (fret > 3) {
                        trainer.getProfileNotes()[string][fret].setState(0);
                    }
                    utr.getProfileNotes()[string][fret].setState(trainer.getProfileNotes()[string][fret].getState());
                }
            }
            utr.setPlayAtBeginning(chkPlayAtBeginningState);

            utr.set_id(_id);

            boolean questionsDifference = false;
            boolean nameDifference = false;
            boolean profileNoteDifference = false;
            int replyMessage;
            // When editing, each changed part is compared with initialTrainer. A changed range,
            // tuning or note state also marks the statistics for reset; a changed question type or
            // play flag marks a question change without a reset.
            if (!createTrainer) {
                boolean resetStatistics = false;

                // Check for trainer name changes:
                if (!utr.getName().equals(initialTrainer.getName())) {
                    nameDifference = true;
                }

                // Check for trainer configuration changes other than type of questions:
                if (utr.getFretBegin() != initialTrainer.getFretBegin() ||
                        utr.getFretEnd() != initialTrainer.getFretEnd() ||
                        utr.getStringBegin() != initialTrainer.getStringBegin() ||
                        utr.getStringEnd() != initialTrainer.getStringEnd()) {
                    questionsDifference = true;
                    profileNoteDifference = true;
                    resetStatistics = true;
                }

                if (!utr.getTuningName().equals(initialTrainer.getTuningName())) {
                    questionsDifference = true;
                    resetStatistics = true;
                }

                // Check for trainer question changes:
                for (int type = 0; type < Trainer.NR_OF_TOQ; type++) {
                    if (utr.getTypeOfQuestions(type) != initialTrainer.getTypeOfQuestions(type)) {
                        questionsDifference = true;
                        break;
                    }
                }


                // The scan stops at the first note whose state differs from the snapshot. Since
                // the states above fret 3 were just set to 0, those frets count as changed
                // whenever the snapshot had another state there.
                for (int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
                    for (int fret = 0; fret < gs.getNumberOfFretsTotal() + 1; fret++) {
                        if (utr.getProfileNotes()[string][fret].getState() != initialTrainer.getProfileNotes()[string][fret].getState()) {
                            profileNoteDifference = true;
                            questionsDifference = true;
                            resetStatistics = true;
                            break;
                        }
                    }
                    if (profileNoteDifference) {
                        break;
                    }
                }

                if (utr.getPlayAtBeginning() != initialTrainer.getPlayAtBeginning()) {
                    questionsDifference = true;
                }

                // A trainer whose record still exists is saved only if something changed, and
                // includes note states only when they changed. If the record is gone it is
                // inserted again and counted as a question change.
                if (utr.existent(db)) {
                    if (questionsDifference || nameDifference || profileNoteDifference) {
                        if (profileNoteDifference) {
                            utr.save(db, INCLUDE_PROFILE_NOTES);
                        }
                        else {
                            utr.save(db, WITHOUT_PROFILE_NOTES);
                        }
                    }
                    if (resetStatistics) {
                        // The first argument is passed as is; the second is the id of the stored
                        // trainer.
                        db.resetStatistics(1, utr.get_id());
                    }
                }
                else {
                    questionsDifference = true;
                    utr.insert(db);
                }
            }
            else {
                utr.insert(db);
            }

            Intent intent = new Intent();
            intent.putExtra("SELECTED_TRAINER_NAME", utr.getName());

            // Reply 3 when no trainer was active. Otherwise the code follows the biggest change: 2
            // for any question change, 1 for a rename only, 0 for none. The saved name then
            // becomes the active one.
            if (activeTrainerName.equals("")) {
                // 'Adding a trainer' case
                replyMessage = 3;
            }
            else {
                if (questionsDifference) {
                    replyMessage = 2;
                }
                else {
                    if (nameDifference) {
                        replyMessage = 1;
                    }
                    else {
                        replyMessage = 0;
                    }
                }

                activeTrainerName = utr.getName();
            }

            intent.putExtra("ACTIVE_TRAINER_NAME", activeTrainerName);
            intent.putExtra("REPLY_MESSAGE", replyMessage);
            // The result is set and finish is called from the background thread, before
            // onPostExecute runs.
            setResult(RESULT_OK, intent);
            TrainerEditActivity.this.finish();

            return null;
        }


        @Override
        protected void onProgressUpdate (Integer...values){}

        @Override
        protected void onPostExecute (Void result){
            // Runs on the UI thread after doInBackground returns, by which time finish has already
            // been called.
            progress.dismiss();
        }
    }
}
