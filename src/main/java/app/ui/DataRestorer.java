package app.ui;

import android.content.Intent;

import com.meldatia.app.shopcalc.BaseAdActivity;
import com.meldatia.app.shopcalc.MainActivity;

/**
 * Imports the settings and lists that StartActivity's export hands over with IMPORT=true.
 */
public class DataRestorer {
    private final MainActivity activity;

    public DataRestorer(MainActivity activity) {
        this.activity = activity;
    }

    public void restore() {
        Intent intent = activity.getIntent();
        if (!intent.getBooleanExtra("IMPORT", false))
            return;
        // Removed so that the recreated screen does not import again.
        intent.removeExtra("IMPORT");
        String settings = intent.getStringExtra("IMPORT_SP");
        String lists = intent.getStringExtra("IMPORT_FILE");
        BackupHelper.importSettings(BaseAdActivity.prefs, settings);
        if (!lists.trim().isEmpty())
            BackupHelper.importLists(activity, BaseAdActivity.prefs, lists);
        // As after a restore from the settings screen: items is static and outlives recreate.
        MainActivity.items = activity.loadItemList("LISTVALUES");
        activity.recreate();
    }
}
