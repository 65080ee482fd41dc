/*
 * Edits or creates one practicum, meaning a guitar exercise with a fret and string range, a
 * tuning, question types, a grid of note states and answering options. It saves the result on a
 * background thread and reports the outcome to the caller through a numbered REPLY_MESSAGE. The
 * working copy spr is shown in the widgets, and every range spinner change reshapes its note grid.
 * The tuning list, the questions dialog and the note editor each write their changes back into
 * spr. When an existing practicum is loaded, a second copy, in, keeps the stored values. On save,
 * SavingData compares the two copies to decide whether to write the notes, whether to reset
 * statistics and which reply to send.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Acts as the item-selected listener for the four range spinners only. The waiting-time and repeat
 * spinners get no listener, so their values are read only when saving.
 */
public class PracticumEditActivity extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * Request code this activity is started with by its caller; results come back with
     * REPLY_MESSAGE 0-5 as set in onBackPressed and SavingData.
     */
    public final static int ACTIVITY_RESULT = 12;

    /**
     * Passed to Practicum.save as its second argument. SavingData picks INCLUDE_PROFILE_NOTES only
     * when the range or some note state differs from the loaded copy.
     */
    public final static int WITHOUT_PROFILE_NOTES = 0;
    public final static int INCLUDE_PROFILE_NOTES = 1;

    /**
     * Bundle key for thisPracticumIsDeleted. That flag is set from the tuning list's
     * ACTIVE_TUNING_DATA_EDITED extra and makes onBackPressed reply 5 when an active practicum
     * name is set.
     */
    private final String THIS_PRACTICUM_IS_DELETED = "THIS_PRACTICUM_IS_DELETED";
    /**
     * activePracticumName goes back to the caller unchanged on close and is replaced by the saved
     * name after a save. An empty selectedPracticumName means a new practicum is being created.
     */
    private String activePracticumName,
                selectedPracticumName,
                tuningText,
                spnWaitingTimeBeforeSelectedItem,
                spnNrOfRepeatingSelectedItem;
    /**
     * The two ...State flags, the two ...SelectedItem strings and tuningText are snapshots taken
     * on the UI thread in the save click. SavingData builds most of its record from these
     * snapshots rather than from the widgets.
     */
    private boolean editablePracticum,
                    thisPracticumIsDeleted,
                    chkPlayAtBeginningState,
                    chkDetectPlayingNoteState;
    /**
     * Read once from GuitarSettings in onCreate. Fret loops run to numberFretsTotal inclusive
     * because fret 0, the open string, counts as a position.
     */
    private int numberFretsTotal,
                numberStringsTotal;
    /**
     * in is assigned only when an existing practicum is loaded, and SavingData reads it only when
     * createPracticum is false. For a new practicum it stays null and is never dereferenced.
     */
    private Practicum spr,              // selected practicum
                      in;               // practicum as it was loaded
    private Spinner spnFretBegin,
                    spnFretEnd,
                    spnStringBegin,
                    spnStringEnd,
                    spnWaitingTimeBefore,
                    spnNrOfRepeating;
    private Button btnTuning,
                   btnNotes,
                   btnSave,
                   btnReset;
    private CheckBox chkPlayAtBeginning,
                     chkDetectPlayingNote;
    /**
     * Container of the auto-answer options; it is hidden while note detection is checked.
     */
    private View isAutoansweringParcticum;
    private EditText edtName;
    private PracticumSettings prs;
    private GuitarSettings gs;
    private Database db;
    /**
     * True when onCreate received an empty practicum name. SavingData then inserts the record
     * without comparing it against in.
     */
    private boolean createPracticum;
    /**
     * NO_ID marks a practicum not yet stored; it is passed to the name-exists check so that an
     * existing practicum is not reported as a duplicate of itself.
     */
    private int _id = Database.NO_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_practicum_edit);

        ActivityConfig ac = new ActivityConfig(this, getWindowManager());
        ac.adjustActivityToScreenResolution(getWindow());

        // A recreated instance takes the names and flags from the saved bundle, so the
        // tuning-edited flag survives recreation. A fresh start reads the caller's extras and
        // clears that flag.
        if(savedInstanceState != null) {
            activePracticumName = savedInstanceState.getString("ACTIVE_PRACTICUM_NAME");
            selectedPracticumName = savedInstanceState.getString("SELECTED_PRACTICUM_NAME");
            editablePracticum = savedInstanceState.getBoolean("EDITABLE_PRACTICUM");
            thisPracticumIsDeleted = savedInstanceState.getBoolean(THIS_PRACTICUM_IS_DELETED);
        }else{
            Intent intent = getIntent();
            activePracticumName = intent.getStringExtra("ACTIVE_PRACTICUM_NAME");
            selectedPracticumName = intent.getStringExtra("SELECTED_PRACTICUM_NAME");
            editablePracticum = intent.getBooleanExtra("EDITABLE_PRACTICUM", false);
            thisPracticumIsDeleted = false;
        }

        db = Database.getDb(getApplicationContext());
        gs = new GuitarSettings(db);
        numberFretsTotal = gs.getNumberOfFretsTotal();
        numberStringsTotal = gs.getNumberOfStringsTotal();
        // Seven-string guitars get an extra layout adjustment, which also depends on the
        // large-fretboard setting.
        if(numberStringsTotal == 7)
            ac.adjustActivityToScreenResolution7strings(getWindow(), true,
                                                        gs.getLargeFretboardView());
        prs = new PracticumSettings(numberStringsTotal, db);
        spr = new Practicum(numberStringsTotal);
        createPracticum = false;
        // An empty name selects creation: spr keeps its constructor defaults and _id stays NO_ID.
        // Otherwise the stored practicum is loaded and copied into in. SavingData diffs against in
        // to decide what to write and whether statistics are reset.
        if(selectedPracticumName.equals("")){
            createPracticum = true;
            spr.setName(selectedPracticumName);
        }else {
            spr.load(selectedPracticumName, db);
            _id = spr.get_id();
            in = new Practicum(numberStringsTotal);
            in.update(spr);
        }

        // Only these four spinners notify onItemSelected, and each selection change there reshapes
        // the note grid.
        spnFretBegin = (Spinner)findViewById(R.id.practicumFretBegin);
        spnFretBegin.setOnItemSelectedListener(this);
        spnFretEnd = (Spinner)findViewById(R.id.practicumFretEnd);
        spnFretEnd.setOnItemSelectedListener(this);
        spnStringBegin = (Spinner)findViewById(R.id.practicumStringBegin);
        spnStringBegin.setOnItemSelectedListener(this);
        spnStringEnd = (Spinner)findViewById(R.id.practicumStringEnd);
        spnStringEnd.setOnItemSelectedListener(this);
        spnWaitingTimeBefore = (Spinner)findViewById(R.id.practicumWaitingTimeBefore);
        spnNrOfRepeating = (Spinner)findViewById(R.id.practicumNrOfRepeating);

        btnTuning = (Button) findViewById(R.id.btnTuning);
        btnTuning.setTransformationMethod(null);
        btnTuning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Default practicum cannot change its tuning. The tuning list is started with
                // request code 0, which the first case of onActivityResult handles.
                if(! isDefaultPracticum()) {
                    Intent intent = new Intent(PracticumEditActivity.this, TuningListActivity.class);
                    intent.putExtra("ACTIVE_TUNING_NAME", PracticumEditActivity.this.spr.getTuningName());
                    startActivityForResult(intent, 0);
                }
            }
        });

        final Button btnQuestions = (Button) findViewById(R.id.btnQuestions);
        btnQuestions.setTransformationMethod(null);
        btnQuestions.setOnClickListener(new View.OnClickListener() {
            // Kept in the listener so the warning dialog below can reopen the dialog built on the
            // latest click.
            AlertDialog dlgOpt;

            @Override
            public void onClick(View v) {

                AlertDialog.Builder dlgb = new AlertDialog.Builder(PracticumEditActivity.this);
                dlgb.setCancelable(false);

                // Copy of spr's question-type flags, used as the initial checks of the dialog
                // list. For a non-default practicum the real changes go straight into spr as each
                // row is clicked.
                final boolean[] typeQuest = new boolean[Practicum.NR_OF_TOQ];
                for(int type = 0; type < Practicum.NR_OF_TOQ; type++){
                    typeQuest[type] = spr.getTypeOfQuestions(type);
                }

                dlgb
                    .setMultiChoiceItems(R.array.practicumQuestions, typeQuest,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    public void onClick(DialogInterface dialog, int indexSelected,
                                                        boolean isChecked) {
                                        // The Default practicum is read-only here. spr is left
                                        // unchanged, and the row's check is set again from the
                                        // inverted flag in the copy.
                                        if (isDefaultPracticum()) {
                                            typeQuest[indexSelected] = (typeQuest[indexSelected]) ? false : true;
                                            ((AlertDialog) dialog).getListView().setItemChecked(indexSelected, typeQuest[indexSelected]);
                                        }else {
                                            if(isChecked)
                                                spr.setTypeOfQuestions(indexSelected, true);
                                            else
                                                spr.setTypeOfQuestions(indexSelected, false);
                                        }
                                    }
                                }
                        )
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Leaving with no question type checked is refused: a message
                                // appears and its OK reopens dlgOpt. dlgOpt is already assigned by
                                // then, because this button can only be pressed after the show
                                // call below. Example: unchecking every type and pressing OK
                                // brings the list back.
                                if (!isDefaultPracticum()) {
                                    boolean allUnchecked = true;
                                    for (int type = 0; type < Practicum.NR_OF_TOQ; type++) {
                                        if(spr.getTypeOfQuestions(type)){
                                            allUnchecked = false;
                                            break;
                                        }
                                    }
                                    if(allUnchecked){
                                        AlertDialog.Builder dlg = new AlertDialog.Builder(PracticumEditActivity.this);
                                        dlg.setCancelable(false);
                                        dlg.setMessage(getString(R.string.practicumQuestionsSelection));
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
                        }
                    );
                dlgOpt =  dlgb.create();
                // On Android 6.0 refresh the check marks of the list items while scrolling
                if (Build.VERSION.SDK_INT == 23) {
                    ListView lv = dlgOpt.getListView();
                    lv.setOnScrollListener(new AbsListView.OnScrollListener(){

                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            int size = view.getChildCount();
                            for (int i=0;i<size;i++){
                                View v = view.getChildAt(i);
                                if (v instanceof CheckedTextView)
                                    v.refreshDrawableState();
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                             int totalItemCount) {
                            int size = view.getChildCount();
                            for (int i=0;i<size;i++){
                                View v = view.getChildAt(i);
                                if (v instanceof CheckedTextView)
                                    v.refreshDrawableState();
                            }
                        }
                    });
                }
                dlgOpt.show();
            }
        });

        btnNotes = (Button)findViewById(R.id.btnNotes);
        btnNotes.setTransformationMethod(null);
        btnNotes.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Notes cannot be edited for Default. When fret begin is above 3, an
                // AppVersionDialog out-of-range message with argument 2 is shown instead of the
                // editor.
                if(! isDefaultPracticum()) {
                    if (spr.getFretBegin() > 3) {
                        AppVersionDialog dlg = new AppVersionDialog(PracticumEditActivity.this);
                        dlg.dlgDemoOutOfRange(2);
                    } else {
                        // The typed name is copied into spr first, so the container handed to the
                        // note editor carries it. The editor's result is merged back in
                        // onActivityResult.
                        spr.setName(edtName.getText().toString());
                        ProfileContainer pc = new ProfileContainer(
                                PracticumEditActivity.this,
                                spr,
                                prs,
                                0,
                                gs.getNumberOfFretsTotal());
                        Intent intent = new Intent(PracticumEditActivity.this, ProfileNoteActivity.class);
                        intent.putExtra("PROFILE_NOTE", pc);
                        startActivityForResult(intent, ProfileNoteActivity.ACTIVITY_RESULT);
                    }
                }
            }
        });

        chkPlayAtBeginning = (CheckBox)findViewById(R.id.chkPlayAtBeginning);
        isAutoansweringParcticum = findViewById(R.id.isAutoansweringPracticum);
        chkDetectPlayingNote = (CheckBox)findViewById(R.id.chkDetectPlayingNote);
        // Also records the state in chkDetectPlayingNoteState, which initActivityFields checks
        // right after setting the box. The save click refreshes that field from the box anyway.
        chkDetectPlayingNote.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    isAutoansweringParcticum.setVisibility(View.GONE);
                    chkDetectPlayingNoteState = true;
                }else {
                    isAutoansweringParcticum.setVisibility(View.VISIBLE);
                    chkDetectPlayingNoteState = false;
                }
            }
        });

        Button btnClose = (Button)findViewById(R.id.btnClose);
        btnClose.setTransformationMethod(null);
        // Delegates to onBackPressed, so closing sends the same reply 4 or 5 as the back key.
        btnClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onBackPressed();
            }
        });

        btnReset = (Button)findViewById(R.id.btnReset);
        btnReset.setTransformationMethod(null);
        btnReset.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // A fresh Practicum supplies the defaults, and only the typed name is kept. spr is
                // overwritten in place, so _id, in and createPracticum are untouched. A later save
                // therefore still compares with, and writes to, the loaded record.
                Practicum rpr = new Practicum(numberStringsTotal);
                rpr.setName(edtName.getText().toString());
                spr.update(rpr);
                initActivityFields(rpr);
            }
        });

        btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setTransformationMethod(null);
        btnSave.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // The trimmed name is validated and later saved, while the text field keeps its
                // untrimmed content.
                String name = edtName.getText().toString();
                name = name.trim();
                boolean invalidName = false;
                String dlgMessage = "";
                if (name.equals("")) {
                    dlgMessage = String.format(getString(R.string.profileIncorrect),
                            getString(R.string.practicum)
                    );
                    invalidName = true;
                } else {
                    // _id and the string count are passed along with the name. A new practicum
                    // passes NO_ID.
                    if (db.isPracticumNameExistent(name, _id, numberStringsTotal)) {
                        dlgMessage = String.format(getString(R.string.profileExists),
                                getString(R.string.practicum),
                                getString(R.string.practicum)
                        );
                        invalidName = true;
                    }
                }
                if (! invalidName) {
                    // At least one note in the chosen range must be STATE_SELECTED, and the
                    // labelled break stops at the first one found. Example: strings 0-1, frets 0-2
                    // with only [1][2] selected scans all six cells and finds it at the sixth.
                    boolean emptyNotes = true;
                    out:
                    for (int string = spr.getStringBegin()
                         ; string <= spr.getStringEnd()
                         ; string++) {
                        for (int fret = spr.getFretBegin()
                             ; fret <= spr.getFretEnd()
                             ; fret++) {
                            if(spr.getProfileNotes()[string][fret].getState()
                               == Profile.STATE_SELECTED) {
                                emptyNotes = false;
                                break out;
                            }
                        }
                    }
                    if (emptyNotes) {
                        AlertDialog.Builder dlgb = new AlertDialog.Builder(PracticumEditActivity.this);
                        dlgb.setMessage(getString(R.string.pnMsgSelection));
                        dlgb.setCancelable(false);
                        dlgb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dlg = dlgb.create();
                        dlg.show();
                    }else {
                        // Widget values are captured here on the UI thread, before the dialog and
                        // the background task. SavingData reads these fields instead of the
                        // checkboxes and the two non-range spinners.
                        tuningText = btnTuning.getText().toString();
                        chkPlayAtBeginningState = chkPlayAtBeginning.isChecked();
                        chkDetectPlayingNoteState = chkDetectPlayingNote.isChecked();
                        spnWaitingTimeBeforeSelectedItem = spnWaitingTimeBefore.getSelectedItem().toString();
                        spnNrOfRepeatingSelectedItem = spnNrOfRepeating.getSelectedItem().toString();

                        final String namef = name;
                        // The save happens only from this dialog's positive button. Its message is
                        // filled from two app-name strings and the number 4. The negative button
                        // hands over to AppVersionDialog.getFullVersion without saving.
                        AlertDialog.Builder dlgDemoVersion = new AlertDialog.Builder(PracticumEditActivity.this);
                        dlgDemoVersion.setMessage(getString(R.string.msgDemoVersionProfile_F_mediumAppName_appName_ActiveNrFrets,
                                                            getString(R.string.mediumAppName),
                                                            getString(R.string.appName),
                                                            4
                                                  ));
                        dlgDemoVersion.setNegativeButton(R.string.getFullVersion, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                new AppVersionDialog(PracticumEditActivity.this).getFullVersion();
                            }
                        });
                        dlgDemoVersion.setPositiveButton(R.string.close, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which){
                                dialog.cancel();
                                // Same fret limit as the notes button: with fret begin above 3,
                                // the out-of-range message appears and nothing is saved.
                                if(spr.getFretBegin() > 3){
                                    AppVersionDialog dlg = new AppVersionDialog(PracticumEditActivity.this);
                                    dlg.dlgDemoOutOfRange(2);
                                }else {
                                    SavingData sd = new SavingData();
                                    sd.execute(namef);
                                }
                            }
                        });
                        AlertDialog dlg = dlgDemoVersion.create();
                        dlg.show();
                    }
                } else {
                    // For an empty or duplicate name, the prepared message is shown and the editor
                    // stays open.
                    AlertDialog.Builder dlg = new AlertDialog.Builder(PracticumEditActivity.this);
                    dlg.setMessage(dlgMessage);
                    dlg.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id){
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = dlg.create();
                    alert.show();
                }
            }

        });

        // Runs after every listener is attached and every view field is assigned, because
        // initActivityFields uses btnTuning, btnNotes, btnSave and btnReset.
        initActivityFields(spr);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // Stores the four values onCreate restores. spr itself is not stored and is rebuilt from
        // the database or defaults on recreation.
        super.onSaveInstanceState(outState);
        outState.putString("ACTIVE_PRACTICUM_NAME", activePracticumName);
        outState.putString("SELECTED_PRACTICUM_NAME", selectedPracticumName);
        outState.putBoolean("EDITABLE_PRACTICUM", editablePracticum);
        outState.putBoolean(THIS_PRACTICUM_IS_DELETED, thisPracticumIsDeleted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Request code 0 is the tuning list started from btnTuning.
            case 0:
                if (resultCode == RESULT_OK){
                    Bundle extras = data.getExtras();
                    String selectedTuningName = extras.getString("SELECTED_TUNING_NAME");
                    // Recorded whatever the reply message is, and later used by onBackPressed.
                    thisPracticumIsDeleted = extras.getBoolean("ACTIVE_TUNING_DATA_EDITED");
                    int replyMessage = extras.getInt("REPLY_MESSAGE");

                    // Only replies 1 and 2 take the returned tuning name; other replies leave
                    // spr's tuning as it was.
                    switch(replyMessage){
                        case 1:
                        case 2:
                            spr.setTuningName(selectedTuningName);
                            btnTuning.setText(spr.getTuningName());
                            break;
                        default:
                            break;
                    }
                }
                break;
            case ProfileNoteActivity.ACTIVITY_RESULT:
                // A BACK_CLOSE reply from the note editor means no changes are taken over. Otherwise
                // every note, including the open-string fret 0 (hence +1), is copied from the
                // returned container.
                if (resultCode == RESULT_OK && data.getExtras().getInt("REPLY_MESSAGE") != ProfileNoteActivity.BACK_CLOSE) {
                    ProfileContainer pc = (ProfileContainer) data.getSerializableExtra("PROFILE_NOTE");
                    for(int string = 0; string < numberStringsTotal; string++){
                        for(int fret = 0; fret < gs.getNumberOfFretsTotal() + 1; fret++){
                            spr.getProfileNote(string, fret).update(pc.p.getProfileNote(string, fret));
                        }
                    }
                    // The returned notes may change whether the whole range is selected, so the
                    // notes button label is recomputed.
                    refreshNoteSpinnerBtn();
                }
                break;
        }

    }

    /**
     * The parameter shadows the field. Widgets are filled from the given practicum: spr on start,
     * or the fresh defaults on reset.
     */
    private void initActivityFields(Practicum spr){
        edtName = (EditText)findViewById(R.id.editPracticumName);
        edtName.setText(spr.getName());

        ArrayList<String> list;
        ArrayAdapter<String> adapter;

        // Fret labels run from 0 to numberFretsTotal, so a position equals its fret number and
        // setSelection takes the fret value directly. Both fret spinners share one adapter.
        list = new ArrayList<>();
        for(int fret = 0; fret < numberFretsTotal + 1; fret++)
            list.add(String.valueOf(fret));
        adapter = new ArrayAdapter<String>(
                getApplicationContext(),
                android.R.layout.simple_spinner_item,
                list
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnFretBegin.setAdapter(adapter);
        spnFretBegin.setSelection(spr.getFretBegin());
        spnFretEnd.setAdapter(adapter);
        spnFretEnd.setSelection(spr.getFretEnd());

        list = new ArrayList<>();
        // String labels are 1-based while Practicum stores 0-based indexes. Index 0 shows as "1",
        // so the position still equals the stored index.
        for(int string = 0; string < numberStringsTotal; string++)
            list.add(String.valueOf(string + 1));
        adapter = new ArrayAdapter<String>(
                getApplicationContext(),
                android.R.layout.simple_spinner_item,
                list
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnStringBegin.setAdapter(adapter);
        spnStringBegin.setSelection(spr.getStringBegin());
        spnStringEnd.setAdapter(adapter);
        spnStringEnd.setSelection(spr.getStringEnd());

        btnTuning.setText(spr.getTuningName());

        refreshNoteSpinnerBtn();

        chkPlayAtBeginning.setChecked(spr.getPlayAtBeginning());
        chkDetectPlayingNote.setChecked(spr.getDetectPlayingNote());
        // Hides the auto-answer panel when detection is on, using the flag the checkbox listener
        // updates.
        if(chkDetectPlayingNoteState)
            isAutoansweringParcticum.setVisibility(View.GONE);

        list = new ArrayList<>();
        // Labels run from 1 to the maximum, so a stored seconds value sits at position value - 1.
        // Example: a stored 3 selects position 2.
        for(int sec = 0; sec < Practicum.MAX_WAITING_TIME_BEFORE_AUTO_ANSWER; sec++)
            list.add(String.valueOf(sec + 1));
        adapter = new ArrayAdapter<String>(
                getApplicationContext(),
                android.R.layout.simple_spinner_item,
                list
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnWaitingTimeBefore.setAdapter(adapter);
        spnWaitingTimeBefore.setSelection(spr.getWaitingTimeBeforeAutoAnswer() - 1);

        list = new ArrayList<>();
        // Same 1-based labelling as the waiting time: a stored count n is shown at position n - 1.
        for(int nr = 0; nr < Practicum.MAX_NR_OF_REPEATING_ANSWER; nr++)
            list.add(String.valueOf(nr + 1));
        adapter = new ArrayAdapter<String>(
                getApplicationContext(),
                android.R.layout.simple_spinner_item,
                list
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnNrOfRepeating.setAdapter(adapter);
        spnNrOfRepeating.setSelection(spr.getNumberOfRepeatingAnswers() - 1);

        // Read-only mode disables the inputs and hides save and reset. The tuning, questions and
        // notes buttons stay clickable and are guarded only by the Default-name check.
        if(! editablePracticum) {
            edtName.setEnabled(false);
            spnFretBegin.setEnabled(false);
            spnFretEnd.setEnabled(false);
            spnStringBegin.setEnabled(false);
            spnStringEnd.setEnabled(false);
            chkPlayAtBeginning.setEnabled(false);
            chkDetectPlayingNote.setEnabled(false);
            spnWaitingTimeBefore.setEnabled(false);
            spnNrOfRepeating.setEnabled(false);

            btnSave.setVisibility(View.INVISIBLE);
            btnReset.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Closing without saving replies 4, or 5 when tuning data was reported edited and an
        // active practicum name exists. The active name goes back unchanged.
        int replyMessage = 4;
        if (thisPracticumIsDeleted && ! activePracticumName.equals(""))
            replyMessage = 5;
        intent.putExtra("ACTIVE_PRACTICUM_NAME", activePracticumName);
        intent.putExtra("REPLY_MESSAGE", replyMessage);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Keeps begin <= end for frets and strings by moving the opposite spinner along. Example:
        // choosing fret begin 7 while end is 5 moves end to 7; choosing string end 2 while begin
        // is 4 moves begin to 2. Any of the four selections then re-derives the note grid.
        boolean onFocusedArea = false;
        switch (parent.getId()) {
            case R.id.practicumFretBegin:
                if(position > spnFretEnd.getSelectedItemPosition())
                    spnFretEnd.setSelection(position);
                onFocusedArea = true;
                break;
            case R.id.practicumFretEnd:
                if(position < spnFretBegin.getSelectedItemPosition())
                    spnFretBegin.setSelection(position);
                onFocusedArea = true;
                break;
            case R.id.practicumStringBegin:
                if(position > spnStringEnd.getSelectedItemPosition())
                    spnStringEnd.setSelection(position);
                onFocusedArea = true;
                break;
            case R.id.practicumStringEnd:
                if(position < spnStringBegin.getSelectedItemPosition())
                    spnStringBegin.setSelection(position);
                onFocusedArea = true;
                break;
        }
        if(onFocusedArea) {
            updateProfileNotes(spr);
        }
    }

    @Override
    public void onNothingSelected(AdapterView <?> parent) {
    }

    private boolean isDefaultPracticum(){
        // Matches only the exact, case-sensitive name Default. It reads spr's current name, which
        // the notes button and reset overwrite from the text field.
        boolean defaultPracticum = false;
        if(spr.getName().equals("Default")) defaultPracticum = true;
        return defaultPracticum;
    }

    private boolean areAllNotesSelected(){
        // True unless some note inside the range is STATE_UNSELECTED. Hidden notes and any other
        // state do not count against it.
        boolean allNotesSelected = true;
        out:
        for (int string = spr.getStringBegin()
             ; string <= spr.getStringEnd()
             ; string++) {
            for (int fret = spr.getFretBegin()
                 ; fret <= spr.getFretEnd()
                 ; fret++) {
                if(spr.getProfileNotes()[string][fret].getState()
                   == Profile.STATE_UNSELECTED) {
                    allNotesSelected = false;
                    break out;
                }
            }
        }
        return allNotesSelected;
    }

    private void refreshNoteSpinnerBtn(){
        // The label shows whether the whole range is in use or only a custom subset of notes.
        if(areAllNotesSelected()){
            btnNotes.setText(R.string.pnBtnAllNotes);
        }else{
            btnNotes.setText(R.string.pnBtnCustomNotes);
        }
    }

    private void updateProfileNotes(Practicum pr){
        // Reads the range from the spinners into pr, then walks the whole grid including fret 0.
        // Cells outside the range become STATE_HIDDEN, hidden cells inside become STATE_SELECTED,
        // and cells inside with any other state keep it. Example: an unselected note pushed out of
        // range and back returns as selected.
        updateBeginsAndEnds(pr);
        for(int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
            for(int fret = 0; fret < gs.getNumberOfFretsTotal() + 1; fret++) {
                if( string >= pr.getStringBegin()
                        && string <= pr.getStringEnd()
                        && fret >= pr.getFretBegin()
                        && fret <= pr.getFretEnd()
                        ){
                    if (pr.getProfileNotes()[string][fret].getState() == Profile.STATE_HIDDEN)
                        pr.getProfileNotes()[string][fret].setState(Profile.STATE_SELECTED);
                }else
                    pr.getProfileNotes()[string][fret].setState(Profile.STATE_HIDDEN);
            }
        }
    }

    private void updateBeginsAndEnds(Practicum pr){
        // Fret labels parse to the fret number directly. String labels are 1-based, so "1" becomes
        // index 0 and "6" becomes index 5.
        pr.setFrets(Integer.parseInt(spnFretBegin.getSelectedItem().toString()),
                    Integer.parseInt(spnFretEnd.getSelectedItem().toString()));
        pr.setStrings(Integer.parseInt(spnStringBegin.getSelectedItem().toString()) - 1,
                      Integer.parseInt(spnStringEnd.getSelectedItem().toString()) - 1);
    }

    /**
     * Runs the save on a background thread behind a progress dialog. It builds the record from the
     * snapshot fields and spr, compares it with in, writes to the database and ends the activity
     * with a reply.
     */
    private class SavingData extends AsyncTask<String, Integer, Void>{

        ProgressDialog progress;

        @Override
        protected void onPreExecute(){
            // Shown without title or message; its look comes from dlg_progress.
            progress = ProgressDialog.show(PracticumEditActivity.this, null, null);
            progress.setContentView(R.layout.dlg_progress);
        }

        @Override
        protected Void doInBackground(String... params) {

            String name = params[0];

            Practicum upr = new Practicum(numberStringsTotal);
            upr.setName(name);
            // The range is read from the spinners, as in updateProfileNotes, so upr gets the
            // bounds spr was last reshaped with.
            updateBeginsAndEnds(upr);
            upr.setTuningName(tuningText);
            for(int type = 0; type < Practicum.NR_OF_TOQ; type++){
                upr.setTypeOfQuestions(type, spr.getTypeOfQuestions(type));
            }
            // Frets above 3 are forced to state 0 in spr before the copy, so upr stores state 0
            // there whatever was chosen. Frets 0 through 3 keep their states.
            for(int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
                for(int fret = 0; fret < gs.getNumberOfFretsTotal() + 1; fret++) {
                    if(fret > 3)
                        spr.getProfileNotes()[string][fret].setState(0);
                    upr.getProfileNotes()[string][fret].setState(spr.getProfileNotes()[string][fret].getState());
                }
            }
            upr.setPlayAtBeginning(chkPlayAtBeginningState);
            upr.setDetectPlayingNote(chkDetectPlayingNoteState);
            upr.setWaitingTimeBeforeAutoAnswer(Integer.parseInt(
                    spnWaitingTimeBeforeSelectedItem));
            upr.setNumberOfRepeatingAnswers(Integer.parseInt(spnNrOfRepeatingSelectedItem));
            // Carries NO_ID for a new practicum and the loaded id otherwise, so save targets the
            // original record even after a rename.
            upr.set_id(_id);

            boolean diffData = false;
            boolean diffName = false;
            boolean diffProfileNotes = false;
            // Each difference sets flags. A name change alone sets diffName. Range and note-state
            // changes set diffData, diffProfileNotes and resetStatistics. Tuning and
            // note-detection changes set diffData and resetStatistics. Question types,
            // play-at-beginning, waiting time and repeat count set diffData only.
            if(! createPracticum) {
                boolean resetStatistics = false;
                if(! upr.getName().equals(in.getName()))
                    diffName = true;

                if(    upr.getFretBegin() != in.getFretBegin()
                    || upr.getFretEnd() != in.getFretEnd()
                    || upr.getStringBegin() != in.getStringBegin()
                    || upr.getStringEnd() != in.getStringEnd()
                        ) {
                    diffData = true;
                    diffProfileNotes = true;
                    resetStatistics = true;
                }

                if(! upr.getTuningName().equals(in.getTuningName())) {
                    diffData = true;
                    resetStatistics = true;
                }

                for(int type = 0; type < Practicum.NR_OF_TOQ; type++) {
                    if(upr.getTypeOfQuestions(type) != in.getTypeOfQuestions(type)) {
                        diffData = true;
                        break;
                    }
                }

                // The inner break, together with the check after the inner loop, stops both loops
                // at the first differing note.
                for(int string = 0; string < gs.getNumberOfStringsTotal(); string++) {
                    for (int fret = 0; fret < gs.getNumberOfFretsTotal() + 1; fret++) {
                        if(upr.getProfileNotes()[string][fret].getState()
                            != in.getProfileNotes()[string][fret].getState()) {
                            diffProfileNotes = true;
                            diffData = true;
                            resetStatistics = true;
                            break;
                        }
                    }
                    if(diffProfileNotes) break;
                }

                if(upr.getPlayAtBeginning() != in.getPlayAtBeginning())
                    diffData = true;

                if(upr.getDetectPlayingNote() != in.getDetectPlayingNote()){
                    diffData = true;
                    resetStatistics = true;
                }
                if(upr.getWaitingTimeBeforeAutoAnswer() != in.getWaitingTimeBeforeAutoAnswer())
                    diffData = true;
                if(upr.getNumberOfRepeatingAnswers() != in.getNumberOfRepeatingAnswers())
                    diffData = true;

                // A changed record is saved, including the notes only if a note or the range
                // changed. Statistics are reset via resetStatistics with 2 and the id when range,
                // tuning, notes or detection differ. If the record no longer exists, it is
                // inserted and counted as changed data.
                if(upr.existent(db)){
                    if(diffData||diffName||diffProfileNotes) { // if something was changed
                        if (diffProfileNotes)
                            upr.save(db, INCLUDE_PROFILE_NOTES);
                        else
                            upr.save(db, WITHOUT_PROFILE_NOTES);
                    }
                    if(resetStatistics)
                        db.resetStatistics(2, upr.get_id());
                }else{
                    diffData = true;
                    upr.insert(db);
                }
            }else {
                // New practicums are inserted without any comparison.
                upr.insert(db);
            }
            Intent intent = new Intent();
            intent.putExtra("SELECTED_PRACTICUM_NAME", upr.getName());
            // Reply 3 when there is no active practicum. Otherwise the reply is 0 when nothing
            // changed, 2 when data changed (this wins over a rename) and 1 for a rename alone, and
            // the active name follows the saved name. Example: renaming an existing active
            // practicum and nothing else gives 1.
            int replyMessage = 3;
            if(! activePracticumName.equals("")) {
                replyMessage = 0;
                if(diffData)
                    replyMessage = 2;
                else if(diffName)
                    replyMessage = 1;
                activePracticumName = upr.getName();
            }
            intent.putExtra("ACTIVE_PRACTICUM_NAME", activePracticumName);
            intent.putExtra("REPLY_MESSAGE", replyMessage);

            // The result is set and the activity finished from within doInBackground;
            // onPostExecute then dismisses the progress dialog.
            setResult(RESULT_OK, intent);
            finish();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Void result) {
            progress.dismiss();
        }
    }


}
