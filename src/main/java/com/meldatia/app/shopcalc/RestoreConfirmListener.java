/*
 * Shows the second restore confirmation after the first RESTORE is pressed. It keeps the activity
 * and the DATA body that passed the checksum, then passes itself to RestoreFinalListener. That
 * listener reads both fields from it, so neither is copied again. Pressing CANCEL here ends the
 * restore with nothing changed.
 */
package com.meldatia.app.shopcalc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;

class RestoreConfirmListener implements DialogInterface.OnClickListener {

    final PreferencesActivity activity;
    final String backupText;

    RestoreConfirmListener(PreferencesActivity activity, String backupText) {
        this.activity = activity;
        this.backupText = backupText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // confirm the action with user
        new AlertDialog.Builder(activity.context)
            .setIcon(activity.warningIcon(R.drawable.warning))
            .setTitle("Re-Confirm Full Restore!")
            .setMessage(Html.fromHtml(
                            "You have chosen to <b>lose all your lists</b> " +
                            "and Settings and replace them with ones in your backup.<br><br>Please confirm once more."))
            .setPositiveButton("RESTORE", new RestoreFinalListener(this))
            .setNegativeButton("CANCEL", null)
            .show();
    }
}
