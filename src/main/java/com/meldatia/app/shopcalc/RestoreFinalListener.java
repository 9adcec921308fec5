/*
 * Carries out the restore after the second confirmation by removing the two base64 layers that
 * wrapTagged added. It then imports the settings and lists.
 */
package com.meldatia.app.shopcalc;

import android.content.DialogInterface;

import app.ui.BackupHelper;

class RestoreFinalListener implements DialogInterface.OnClickListener {

    final RestoreConfirmListener confirmListener;

    RestoreFinalListener(RestoreConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // extract body and fetch section tag data
        final PreferencesActivity activity = confirmListener.activity;
        // First layer: dropping the DATA checksum line and decoding yields the tagged SETTINGS and
        // LISTS sections.
        String body = activity.extractBackupBody(confirmListener.backupText);
        // Second layer: for each section, extractBackupBody skips its own checksum line and
        // decodes its base64 before import.
        String settings = activity.extractTag(body, "SETTINGS");
        String lists = activity.extractTag(body, "LISTS");

        // restore preferences
        BackupHelper.importSettings(activity.prefs, activity.extractBackupBody(settings));

        // restore list file data
        if (!lists.isEmpty()) {
            // A backup made without list data has no LISTS tag, so extractTag gave "" and the list
            // import is skipped.
            BackupHelper.importLists(activity.context, activity.prefs, activity.extractBackupBody(lists));
        }

        // restart app for new data
        activity.prefs.edit().putBoolean("RESTART", true).apply();
        // Sets the RESTART flag for other code to read and then closes the settings screen.
        activity.finish();
    }
}
