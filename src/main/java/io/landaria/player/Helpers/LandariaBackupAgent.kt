/*
 * Registers backup helpers for the main_pref shared preferences and two database files, and lets
 * callers tell BackupManager that the data changed.
 */
package io.landaria.player.Helpers

import android.app.backup.BackupAgentHelper
import android.app.backup.BackupManager
import android.app.backup.FileBackupHelper
import android.app.backup.SharedPreferencesBackupHelper
import android.content.Context

open class LandariaBackupAgent : BackupAgentHelper() {
    override fun onCreate() {
        addHelper("prefs", SharedPreferencesBackupHelper(this, "main_pref"))
        // FileBackupHelper takes names relative to the files folder; the databases lie beside it.
        addHelper("databases", FileBackupHelper(this, getDatabasePath(OthersDB.DB_NAME).relativeTo(filesDir).path,
                getDatabasePath("playlist.db").relativeTo(filesDir).path))
    }

    companion object {
        fun requestBackup(context: Context) {
            // Only marks the data as changed. The system decides when the helpers registered in
            // onCreate actually run.
            BackupManager(context).dataChanged()
        }
    }
}
