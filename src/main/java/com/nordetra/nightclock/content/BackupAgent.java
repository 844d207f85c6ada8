/*
 * Backs up and restores alarms and settings through the platform backup service, then reschedules
 * alarms after a restore. Below API 23, onCreate registers two file helpers: one for the database
 * file and one for a settings file that it first writes from AlarmStore. A restore on those
 * versions reads that file back into AlarmStore, deletes it and reschedules. onRestoreFinished
 * reschedules whatever the API level.
 */
package com.nordetra.nightclock.content;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.FileBackupHelper;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.nordetra.nightclock.NightclockApplication;

import java.io.File;
import java.io.IOException;

public class BackupAgent extends BackupAgentHelper {

    private static final boolean needsLegacyBackup = Build.VERSION.SDK_INT < 23;

    private File settingsBackupFile;

    @Override
    public void onCreate() {

        if (needsLegacyBackup) {

            // Helper paths are relative to the files directory, so this reaches the DB file in the
            // sibling databases directory.
            addHelper("alarms_backup", new FileBackupHelper(this, "../databases/DB"));

            settingsBackupFile = new File(getFilesDir(), "settings_backup");

            try {
                AlarmStore.getInstance(this).writePrefsBackup(settingsBackupFile);
            } catch (IOException e) {
                Log.d("TAG", "Exception", e);
            }

            addHelper("prefs_backup", new FileBackupHelper(this, settingsBackupFile.getName()));

        }

    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {

        // The helpers first write the restored files, and only then is the settings file read
        // below.
        super.onRestore(data, appVersionCode, newState);

        if (needsLegacyBackup) {

            AlarmStore.getInstance(this).readPrefsBackup(settingsBackupFile);

            settingsBackupFile.delete();

            reloadAlarmsAfterRestore();

        }

    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();

        reloadAlarmsAfterRestore();

    }

    private void reloadAlarmsAfterRestore() {
        final NightclockApplication nightclockApplication = (NightclockApplication) getApplicationContext();
        nightclockApplication.getAlarmRegistrar().reschedule();
    }

}
