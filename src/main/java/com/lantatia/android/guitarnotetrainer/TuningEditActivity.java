/*
 * Screen for viewing, creating or editing a guitar tuning, with a name field and a note spinner
 * and an octave spinner for each string. onCreate reads the tuning names and the edit flag from
 * saved state or from the launching intent. It loads the selected tuning, or starts from defaults
 * when the selected name is empty, and picks note labels from the settings of the current app
 * mode. It then wires the Close, Reset and Save buttons and fills the widgets through
 * initActivityFields. Save checks the name and compares the widgets against the loaded copy. A
 * changed name alone is renamed everywhere it is stored, changed notes need confirmation and
 * delete dependent trainers and practicums, and a new tuning is inserted. finishActivityWithResult
 * returns a reply code and shows a notice whose buttons close the screen.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Registered as the item listener of every octave spinner; both listener methods have empty
 * bodies, so selecting an octave triggers nothing until Save reads the spinner positions.
 */
public class TuningEditActivity extends Activity implements AdapterView.OnItemSelectedListener{

    public static final int ACTIVITY_RESULT=6;

    private Database db;
    private GuitarSettings gs;

    /**
     * Taken from GuitarSettings; it sizes every per-string array and loop here, and a value of 7
     * triggers an extra screen adjustment.
     */
    private int numberStringsTotal;
    /**
     * Returned to the caller on exit; when it is not empty, finishActivityWithResult replaces it
     * with the saved name.
     */
    private String activeTuningName;
    /**
     * An empty value means a new tuning is being created rather than an existing one loaded.
     */
    private String selectedTuningName;
    /**
     * When false, every input is disabled and Save and Reset are hidden, so the screen only
     * displays the tuning.
     */
    private boolean editableTuning;

    private EditText edtName;
    private Spinner spnNote[];
    private Spinner spnOctave[];

    private int noteArray; /* holds the resource for either english, german, latin */
    private int noteArrayCut; /* same as above, but cut */

    private final int CUT_NOTES_ARRAY_ADAPTER=6;

    /**
     * A value of 1 selects the scientific octave labels; any other value selects the traditional
     * labels.
     */
    private int octaveNaming;
    /**
     * Holds the octave spinner index each string was initialised with, rebuilt on every
     * initActivityFields call.
     */
    private int[] spnOctaveSelection;

    /**
     * Copy of the tuning as loaded, used to detect edits and to know the old name; it stays null
     * when creating.
     */
    private Tuning in;
    /**
     * Tuning built from the widgets on each Save press; kept as a field so the confirmation dialog
     * can save it.
     */
    private Tuning ut;

    private boolean createTuning;
    /**
     * Fields rather than locals so the confirmation dialog's listener reads the values computed
     * when Save was pressed.
     */
    private boolean diffData;
    private boolean diffName;
    /**
     * Stays NO_ID for a new tuning; it is passed to the duplicate-name check and stamped on the
     * tuning being saved.
     */
    private int _id=Database.NO_ID;

    private Button btnSave;
    private Button btnReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tuning_edit);

        ActivityConfig ac=new ActivityConfig(this,this.getWindowManager());
        ac.adjustActivityToScreenResolution(this.getWindow());

        // Saved state takes precedence over the intent extras; the keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState!=null){
            activeTuningName=savedInstanceState.getString("ACTIVE_TUNING_NAME");
            //for getting back the name in case of creating new tuning
            selectedTuningName=savedInstanceState.getString("SELECTED_TUNING_NAME");
            editableTuning=savedInstanceState.getBoolean("EDITABLE_TUNING");
        }else{
            Intent intent=getIntent();
            activeTuningName=intent.getStringExtra("ACTIVE_TUNING_NAME");
            selectedTuningName=intent.getStringExtra("SELECTED_TUNING_NAME");
            // A missing extra defaults to false, which opens the tuning read-only.
            editableTuning=intent.getBooleanExtra("EDITABLE_TUNING",false);
        }

        db=Database.getDb(getApplicationContext());
        gs=new GuitarSettings(db);

        numberStringsTotal=gs.getNumberOfStringsTotal();
        if (numberStringsTotal==7){
            ac.adjustActivityToScreenResolution7strings(this.getWindow(), true, gs.getLargeFretboardView());
        }

        // When creating, this instance keeps the default notes and octaves of a new Tuning, so a
        // new tuning starts from the same values that Reset restores.
        Tuning st=new Tuning(numberStringsTotal);

        int resIdString;
        // String rows are found by resource name, so for 6 strings the views tuningString1 through
        // tuningString6 are made visible; rows above the count keep their layout visibility.
        for (int string=0;string<numberStringsTotal;string++){
            /* we have to use the id to get access to the view */
            resIdString=getResources().getIdentifier("tuningString"+(string+1),"id",getPackageName());
            findViewById(resIdString).setVisibility(View.VISIBLE);
        }

        createTuning=false;
        // In the create branch, in stays null and _id stays NO_ID, which the Save handler relies
        // on through createTuning.
        if (selectedTuningName.equals("")) {
            createTuning=true;
            /* create a new tuning */
            st.setName(selectedTuningName);
        } else {
            /* load the selected tuning */
            st.load(selectedTuningName,db);
            _id=st.get_id();
            // A separate copy is kept so that later widget edits can be compared with the values
            // as loaded.
            in=new Tuning(numberStringsTotal);
            in.update(st); /* store the input values */
        }

        AppMode am=new AppMode(db);
        // If the mode matches no case, -1 survives and the English note labels are used below.
        int noteNaming=-1;
        switch(am.getMode()){
            case AppMode.NOTE_EXPLORER:{
                ExplorerSettings es=new ExplorerSettings(numberStringsTotal,db);
                noteNaming=es.getNoteNaming();
                octaveNaming=es.getOctaveNaming();
                break;
            }
            case AppMode.NOTE_TRAINER:{
                TrainerSettings trs=new TrainerSettings(numberStringsTotal,db);
                noteNaming=trs.getNoteNaming();
                octaveNaming=trs.getOctaveNaming();
                break;
            }
            case AppMode.NOTE_PRACTICUM:{
                PracticumSettings ps=new PracticumSettings(numberStringsTotal,db);
                noteNaming=ps.getNoteNaming();
                octaveNaming=ps.getOctaveNaming();
                break;
            }
            case AppMode.NOTE_GAME:{
                GameSettings gms=new GameSettings(numberStringsTotal,db);
                noteNaming=gms.getNoteNaming();
                octaveNaming=gms.getOctaveNaming();
                break;
            }
            case AppMode.NOTE_TUNER:{
                TunerSettings ts=new TunerSettings(numberStringsTotal,db);
                noteNaming=ts.getNoteNaming();
                octaveNaming=ts.getOctaveNaming();
                break;
            }
        }
        // 1 selects German labels and 2 selects Latin labels; anything else falls back to English.
        if (noteNaming==1){
            noteArray=R.array.germanNotes;
            noteArrayCut=R.array.germanNotesCut;
        }else if (noteNaming==2){
            noteArray=R.array.latinNotes;
            noteArrayCut=R.array.latinNotesCut;
        }else{
            noteArray=R.array.englishNotes;
            noteArrayCut=R.array.englishNotesCut;
        }
        Button btnClose=(Button)findViewById(R.id.btnClose);
        // Clearing the transformation method shows the button label exactly as written instead of
        // the button's default text transform.
        btnClose.setTransformationMethod(null);
        btnClose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Close goes through onBackPressed, so it returns reply 4 and saves nothing.
                onBackPressed();
            }
        });
        btnReset=(Button)findViewById(R.id.btnReset);
        btnReset.setTransformationMethod(null);
        btnReset.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Reset keeps the typed name but restores default notes and octaves;
                // initActivityFields rebuilds the spinners and their adapters from this tuning.
                Tuning rt=new Tuning(numberStringsTotal); /* set the default values */
                rt.setName(edtName.getText().toString());
                initActivityFields(rt);
            }
        });
        btnSave=(Button)findViewById(R.id.btnSave);
        btnSave.setTransformationMethod(null);
        btnSave.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String name=edtName.getText().toString();
                // Trimming happens before the empty check, so a name of only spaces counts as
                // empty.
                name=name.trim(); // eliminate whitespace at beginning and end
                boolean showDlg=false;
                String dlgMessage="";
                if (name.equals("")){
                    /* tuning has incorrect name (empty) */
                    dlgMessage=getString(R.string.tuningIncorrect);
                    showDlg=true;
                }else{
                    /* check if tuning exist */
                    if (db.isTuningNameExistent(name, _id,numberStringsTotal)){
                        dlgMessage=getString(R.string.tuningExists);
                        showDlg=true;
                    }
                }
                if (showDlg==true){ /* name exists or name is empty */
                    AlertDialog.Builder dlg=new AlertDialog.Builder(TuningEditActivity.this);
                    dlg.setMessage(dlgMessage);
                    dlg.setPositiveButton(getString(R.string.close),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert=dlg.create();
                    alert.show();
                }else{
                    /* save the tuning */
                    int[] note=new int[numberStringsTotal];
                    int[] octave=new int[numberStringsTotal];
                    int string;
                    for (string=0;string<numberStringsTotal;string++){
                        // Spinner positions are offsets from the octaveBegin resource; with an
                        // octaveBegin of 1, position 2 stores octave 3, and initActivityFields
                        // subtracts the same value to go back.
                        octave[string]=spnOctave[string].getSelectedItemPosition()+getResources().getInteger(R.integer.octaveBegin);
                        // The note is stored as the spinner index, so the same stored tuning maps
                        // to the German, Latin or English label at that index.
                        note[string]=spnNote[string].getSelectedItemPosition();
                    }

                    ut=new Tuning(numberStringsTotal);
                    ut.setTuning(name, note, octave);
                    ut.set_id(_id);
                    // Both flags are cleared on every press because they are fields and may still
                    // hold values from an earlier press whose dialog was answered No.
                    diffData=false;
                    diffName=false;
                    // The loop stops at the first string whose note or octave differs, since one
                    // difference is enough to set diffData.
                    if (createTuning==false){
                        for (string=0;string<numberStringsTotal;string++){
                            if (ut.getNoteByString(string)!=in.getNoteByString(string)){
                                diffData=true;
                                break;
                            }
                            if (ut.getOctaveByString(string)!=in.getOctaveByString(string)){
                                diffData=true;
                                break;
                            }
                        }
                        if (!ut.getName().equals(in.getName())){
                            diffName=true;
                            // Rename-only path: references in views, trainers, practicums, game
                            // and tuner are renamed and the tuning is saved without any dialog;
                            // the return skips the checks below.
                            if (diffData==false){
                                /* only the tuning name is different */
                                /* Automatically change the name of the tuning for all views and all trainers */
                                db.renameTuningForAllViews(in.getName(), ut.getName(),numberStringsTotal);
                                db.renameTuningForAllTrainers(in.getName(), ut.getName(),numberStringsTotal);
                                db.renameTuningForAllPracticums(in.getName(), ut.getName(),numberStringsTotal);
                                db.renameTuningForGame(in.getName(), ut.getName(),numberStringsTotal);
                                // GameSettings is loaded on its own so the active game tuning name
                                // can follow the rename when it matched the old name.
                                GameSettings gms=new GameSettings(numberStringsTotal);
                                gms.load(db);
                                if (gms.getTuningName().equals(in.getName())){
                                    gms.setTuningName(ut.getName());
                                    gms.saveActiveTuningName(db);
                                }
                                db.renameTuningForTuner(in.getName(), ut.getName(),numberStringsTotal);
                                ut.save(db);
                                finishActivityWithResult(ut.getName(),diffData,diffName);
                                return;
                            }
                        }
                        // When nothing changed, the activity finishes with no database write.
                        if (diffName==false && diffData==false){
                            /* nothing changed, nothing to store in db */
                            finishActivityWithResult(ut.getName(),diffData,diffName);
                        }else if (diffData==true){
                            /* ok show a picker dialog because of changing tuning values */
                            AlertDialog.Builder dlgb=new AlertDialog.Builder(TuningEditActivity.this);
                            dlgb.setTitle(ut.getName());
                            dlgb.setMessage(getResources().getString(R.string.tuningModifying));
                            // Not cancelable, so the dialog can only be left through Yes or No.
                            dlgb.setCancelable(false);
                            // Yes deletes the trainers and practicums that use the old tuning and
                            // resets the game best score; because those trainers and practicums
                            // are gone, only views, game and tuner are renamed afterwards.
                            dlgb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    /* delete all trainers with the in tuning */
                                    db.deleteAllTrainersWithTuning(in.getName(),numberStringsTotal);
                                    db.deleteAllPracticumsWithTuning(in.getName(),numberStringsTotal);
                                    db.resetBestScoreForGame(in.getName(),numberStringsTotal);
                                    GameSettings gms=new GameSettings(numberStringsTotal);
                                    gms.load(db);
                                    if (gms.getTuningName().equals(in.getName())){
                                        // If the game uses the old tuning, its stored state is
                                        // replaced by a new Game carrying the old name; any rename
                                        // below runs after this.
                                        Game g=new Game(numberStringsTotal);
                                        g.setTuningName(in.getName());
                                        g.saveState(db);
                                    }
                                    if (diffName==true){
                                        /* the same for the renaming functionality of for example views */
                                        db.renameTuningForAllViews(in.getName(), ut.getName(),numberStringsTotal);
                                        db.renameTuningForGame(in.getName(), ut.getName(),numberStringsTotal);
                                        // gms was loaded before the rename calls, so this still
                                        // compares against the old name.
                                        if (gms.getTuningName().equals(in.getName())){
                                            gms.setTuningName(ut.getName());
                                            gms.saveActiveTuningName(db);
                                        }
                                        db.renameTuningForTuner(in.getName(), ut.getName(),numberStringsTotal);
                                    }
                                    // The tuning itself is saved only after the dependent records
                                    // have been updated.
                                    ut.save(db); /* change the tuning */
                                    finishActivityWithResult(ut.getName(),diffData,diffName);
                                }
                            });
                            dlgb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // No just closes the dialog, leaving the edits on screen so
                                    // they can be changed or saved again.
                                    dialog.cancel();
                                }
                            });
                            AlertDialog dlg=dlgb.create();
                            dlg.show();
                        }
                    }else{
                        // A new tuning is inserted rather than saved; both flags are still false,
                        // so the reply code depends only on activeTuningName.
                        ut.insert(db);
                        finishActivityWithResult(ut.getName(),diffData,diffName);
                    }
                }
            }
        });
        // This call must come after the buttons are assigned, because a read-only tuning hides
        // btnSave and btnReset inside initActivityFields.
        initActivityFields(st);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones onCreate reads back when savedInstanceState is not null.
        outState.putString("ACTIVE_TUNING_NAME", activeTuningName);
        /* the selected tuning name is the same as the active tuning name excepting if we're defining a new tuning */
        outState.putString("SELECTED_TUNING_NAME",selectedTuningName);
        outState.putBoolean("EDITABLE_TUNING",editableTuning);
    }

    /**
     * Each call creates new spinner arrays and adapters, so selections come only from st and
     * earlier widget changes are discarded.
     */
    private void initActivityFields(Tuning st){
        //Tuning Name
        edtName=(EditText)findViewById(R.id.editTuningName);
        edtName.setText(st.getName());
        spnNote=new Spinner[numberStringsTotal];
        spnOctave=new Spinner[numberStringsTotal];
        spnOctaveSelection=new int[numberStringsTotal];
        int string;
        for (string=0;string<numberStringsTotal;string++){
            /* NOTES */
            populateSpnNotes(string,noteArray);
            // The adapter must already be set by populateSpnNotes, because the selection is an
            // index into the chosen note array.
            spnNote[string].setSelection(st.getNoteByString(string));
            /* OCTAVES */
            int resIdOctave=getResources().getIdentifier("octaveString"+(string+1), "id", getApplicationContext().getPackageName());
            spnOctave[string]=(Spinner)findViewById(resIdOctave);
                int octRes;
                if (octaveNaming==1){
                    octRes=R.array.limitOctavesBassGuitarScientific;
                }else{
                    octRes=R.array.limitOctavesBassGuitarTraditional;
                }
                ArrayAdapter<String> spnArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,getResources().getStringArray(octRes));
                // Drop down layout style - list view with radio button
                spnArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnOctave[string].setAdapter(spnArrayAdapter);
            // The stored octave is converted back to a spinner position; with an octaveBegin of 1,
            // octave 3 selects position 2.
            int currentOctave=st.getOctaveByString(string)-getResources().getInteger(R.integer.octaveBegin);
            spnOctave[string].setSelection(currentOctave);
            spnOctaveSelection[string]=currentOctave;
            spnOctave[string].setOnItemSelectedListener(this);
        }/* End For */

        // Read-only mode disables the name and every spinner and hides Save and Reset, while Close
        // stays available.
        if (editableTuning==false){
            edtName.setEnabled(false);
            for (string=0;string<numberStringsTotal;string++){
                spnNote[string].setEnabled(false);
                spnOctave[string].setEnabled(false);
            }
            btnSave.setVisibility(View.INVISIBLE);
            btnReset.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Finds the note spinner for the given zero-based string by the name noteString1 onward and
     * attaches an adapter over the chosen note labels.
     */
    private void populateSpnNotes(int string,int noteRes){
        int resIdNote=getResources().getIdentifier("noteString"+(string+1), "id", getApplicationContext().getPackageName());
        spnNote[string]=(Spinner)findViewById(resIdNote);
        ArrayAdapter<String> spnArrayAdapterNotes = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,getResources().getStringArray(noteRes));
        // Drop down layout style - list view with radio button
        spnArrayAdapterNotes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnNote[string].setAdapter(spnArrayAdapterNotes);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Leaves without saving, returning the unchanged activeTuningName with reply 4 and no
     * SELECTED_TUNING_NAME extra.
     */
    @Override
    public void onBackPressed(){
        Intent intent=new Intent();
        intent.putExtra("ACTIVE_TUNING_NAME", activeTuningName);
        intent.putExtra("REPLY_MESSAGE",4);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Reply codes: 3 when activeTuningName is empty, otherwise 2 if data changed, 1 if only the
     * name changed and 0 if nothing changed; a rename of "A" to "B" with a non-empty active name
     * returns 1 and "B" as the active name.
     */
    private void finishActivityWithResult(String name,boolean diffData,boolean diffName){
        Intent intent=new Intent();
        /* because we change the name of the selected tuning, we also have to do this here */
        intent.putExtra("SELECTED_TUNING_NAME", name);
        int replyMessage=3;
        if (!activeTuningName.equals("")){
            replyMessage=0;
            if (diffData){
                replyMessage=2;
            }else if (diffName){
                replyMessage=1;
            }
            activeTuningName=name; /* if the tuning is renamed the name has to be changed */
        }
        intent.putExtra("ACTIVE_TUNING_NAME",activeTuningName);
        intent.putExtra("REPLY_MESSAGE",replyMessage);
        // The result is set before the notice is shown; the activity finishes only when one of the
        // notice's buttons is pressed.
        setResult(RESULT_OK,intent);
        /* show a AlertDialog with the demo version notice before finishing */
        AlertDialog.Builder dlgDemoVersion=new AlertDialog.Builder(this);
        dlgDemoVersion.setMessage(getString(R.string.msgDemoVersionTuning_F_mediumAppName_appName_ActiveNrFrets,getString(R.string.mediumAppName),getString(R.string.appName),4));
        dlgDemoVersion.setNegativeButton(R.string.getFullVersion,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The full-version dialog is started first, then the notice is closed and this
                // activity finishes.
                new AppVersionDialog(TuningEditActivity.this).getFullVersion();
                dialog.cancel();
                TuningEditActivity.this.finish();
            }
        });
        dlgDemoVersion.setPositiveButton(R.string.close,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Close also finishes the activity, so either button returns the result set above.
                TuningEditActivity.this.finish();
            }
        });
        AlertDialog alert=dlgDemoVersion.create();
        alert.show();
    }

  }
