/*
 * Wires up the mode button, whose label is the current mode's entry in optionsAppMode. A tap first
 * stops what the current mode runs (quizzing, the game after a confirmation, or the tuner) and
 * then opens a list dialog of all modes. Picking a different mode sets and saves it, starts that
 * mode's activity and finishes the current one. Picking the same mode or cancelling only closes
 * the dialog, restarting the tuner in tuner mode. The running activities are read from fields on
 * ThisApplication, so those must be set before the button is tapped.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

public class AppModeButton {

    private final String[]    optMode;
    /**
     * Holds the dialog from the most recent appModeWindow call, kept in a field so the item
     * listener can dismiss it.
     */
    private       AlertDialog ad;

    public AppModeButton(final AppMode appMode,
                         final Activity activity,
                         final Database db) {

        optMode = activity.getResources().getStringArray(R.array.optionsAppMode);

        Button btnMode = (Button)activity.findViewById(R.id.btnMode);
        // The mode code indexes the label array directly, so every mode code must stay within the
        // array's length.
        btnMode.setText(optMode[appMode.getMode()]);
        // A null transformation method shows the label exactly as written, removing any default
        // text transformation such as all caps.
        btnMode.setTransformationMethod(null);

        btnMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (appMode.getMode()) {

                case AppMode.NOTE_EXPLORER:

                    appModeWindow(appMode, activity, db);

                break;

                case AppMode.NOTE_TRAINER:

                    final TrainerActivity trainerActivity = ((ThisApplication)activity
                                                                              .getApplicationContext())
                                                                              .trainerActivity;

                    // Quizzing stops before the dialog opens and is not resumed if the user picks
                    // Trainer again or cancels.
                    trainerActivity.stopQuizzing();

                    appModeWindow(appMode, activity, db);

                break;

                case AppMode.NOTE_PRACTICUM:

                    final PracticumActivity practicumActivity = ((ThisApplication)activity
                                                                                  .getApplicationContext())
                                                                                  .practicumActivity;

                    practicumActivity.stopQuizzing();

                    appModeWindow(appMode, activity, db);

                break;

                case AppMode.NOTE_GAME:

                    final GameActivity gameActivity = ((ThisApplication)activity
                                                                        .getApplicationContext())
                                                                        .gameActivity;

                    // Leaving a running game needs confirmation.
                    if (gameActivity.getGameState() == GameActivity.PLAY) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.stopGame);
                            builder.setCancelable(Define.OFF);
                            builder.setPositiveButton(R.string.yes,
                                                      new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Rechecked so that stopGame runs only if the game is still in
                                    // PLAY when Yes is pressed.
                                    if (gameActivity.getGameState() == GameActivity.PLAY) {

                                        gameActivity.stopGame();

                                    }

                                    appModeWindow(appMode, activity, db);

                                }
                            });

                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();

                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    } else {

                        appModeWindow(appMode, activity, db);

                    }

                break;

                case AppMode.NOTE_TUNER:

                    final TunerActivity tunerActivity = ((ThisApplication)activity
                                                                           .getApplicationContext())
                                                                           .tunerActivity;

                    // The tuner stops here; restartTunerEngine starts it again if the user stays
                    // in tuner mode.
                    tunerActivity.stopTuner();

                    appModeWindow(appMode, activity, db);

                break;

                case AppMode.NOTE_THEORY:
                default:

                    appModeWindow(appMode, activity, db);

                break;

                }

            }
        });

    }

    private void appModeWindow(final AppMode appMode,
                               final Activity activity,
                               final Database db) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setItems(optMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

            // When the same mode is chosen, only the tuner is restarted, because the button tap
            // had stopped it.
            if (which == appMode.getMode()) {

                ad.dismiss();

                if (appMode.getMode() == AppMode.NOTE_TUNER)
                    restartTunerEngine(activity);

            } else {

                // which is the tapped row index, matched against the mode codes. A row with no
                // matching case still saves the unchanged mode and finishes the activity.
                switch (which) {

                case AppMode.NOTE_EXPLORER:
                    appMode.setMode(AppMode.NOTE_EXPLORER);
                    activity.startActivity(new Intent(activity, ExplorerActivity.class));
                break;

                case AppMode.NOTE_TRAINER:
                    appMode.setMode(AppMode.NOTE_TRAINER);
                    activity.startActivity(new Intent(activity, TrainerActivity.class));
                break;

                case AppMode.NOTE_PRACTICUM:
                    appMode.setMode(AppMode.NOTE_PRACTICUM);
                    activity.startActivity(new Intent(activity, PracticumActivity.class));
                break;

                case AppMode.NOTE_GAME:
                    appMode.setMode(AppMode.NOTE_GAME);
                    activity.startActivity(new Intent(activity, GameActivity.class));
                break;

                case AppMode.NOTE_TUNER:
                    appMode.setMode(AppMode.NOTE_TUNER);
                    activity.startActivity(new Intent(activity, TunerActivity.class));
                break;

                case AppMode.NOTE_THEORY:
                    appMode.setMode(AppMode.NOTE_THEORY);
                    activity.startActivity(new Intent(activity, TheoryActivity.class));
                break;

                }

                // The mode is saved and the current activity finished only after the new activity
                // starts, so the finished activity leaves the back stack.
                appMode.saveMode(db);

                activity.finish();

            }

        }});

        ad = builder.create();
        ad.show();
        // The cancel listener is attached after show(). Cancelling by back press or an outside tap
        // restarts the tuner in tuner mode, since the button tap stopped it.
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {

                    if (appMode.getMode() == AppMode.NOTE_TUNER)
                        restartTunerEngine(activity);

            }
        } );

    }

    /**
     * Starts the tuner of the TunerActivity held by ThisApplication again.
     */
    private void restartTunerEngine(Activity activity) {

        final TunerActivity tunerActivity = ((ThisApplication)activity
                                                               .getApplicationContext())
                                                               .tunerActivity;

        tunerActivity.startTuner();

    }

}
