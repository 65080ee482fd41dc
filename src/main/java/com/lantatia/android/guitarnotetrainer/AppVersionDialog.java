/*
 * Opens store pages and shows the demo-limit dialog, all through the Context given at
 * construction. The two link methods parse a URI from a string resource and start an ACTION_VIEW
 * intent. dlgDemoOutOfRange builds a message that names the mode and offers a button that calls
 * getFullVersion.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class AppVersionDialog {

    private Context context;


    public AppVersionDialog(Context context) {

        this.context = context;

    }


    public void getFullVersion() {

        Uri uri      = Uri.parse(context.getString(R.string.marketFullVersionLink));
        Intent intent= new Intent(Intent.ACTION_VIEW, uri);
        // The intent carries no flags, so a non-Activity context fails here. If no installed app
        // handles the link, ActivityNotFoundException is thrown.
        context.startActivity(intent);

    }


    public void getRateAndReviewAppPage() {

        Uri uri      = Uri.parse(context.getString(R.string.marketRateAndReviewLink));
        Intent intent= new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);

    }


    public void dlgDemoOutOfRange(int mode) {

        // Modes other than trainer and practicum leave the mode name empty in the message.
        String modeName = "";

        switch (mode) {

        case AppMode.NOTE_TRAINER:

            modeName = context.getString(R.string.trainer);

        break;

        case AppMode.NOTE_PRACTICUM:

            modeName = context.getString(R.string.practicum);

        break;

        }

        AlertDialog.Builder dlgOutOf = new AlertDialog.Builder(context);

        dlgOutOf.setMessage(context.getString(R.string.msgDemoOutOfRange_F_mode_mediumAppName,
                modeName,
                context.getString(R.string.mediumAppName)));

        dlgOutOf.setNegativeButton(R.string.getFullVersion, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                getFullVersion();

            }
        });

        dlgOutOf.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

            }
        });

        AlertDialog alertDialog = dlgOutOf.create();
        alertDialog.show();

    }

}
