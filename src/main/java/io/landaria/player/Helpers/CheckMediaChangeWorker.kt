package io.landaria.player.Helpers

import android.content.Context
import android.provider.MediaStore
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Tasks.MediaScanTask

/**
 * Compares the music files MediaStore lists with the tracks of playlist.db and rescans the library
 * when they differ.
 */
class CheckMediaChangeWorker {
    class Result(val anyChangedCount: Int, val anyCleared: Boolean, val clearedReport: String) {
        override fun toString() = "Result(anyChangedCount=$anyChangedCount, anyCleared=$anyCleared)"
    }

    companion object {
        /** Time of the last finished scan in seconds, the unit of MediaStore's date_added. */
        fun getLastMediaScanTime() = App.preferences.getLong(AbsMainActivity.prefKey, 0) / 1000

        fun checkForChanges(context: Context): Result {
            val mediaPaths = HashSet<String>()
            context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.DATA),
                    "${MediaStore.Audio.Media.IS_MUSIC} != ?", arrayOf("0"), null)?.use {
                while (it.moveToNext()) mediaPaths.add(it.getString(0))
            }
            val libraryPaths = HashSet<String>()
            playlistDB.db.rawQuery("SELECT DISTINCT _data FROM alltracks", null).use {
                while (it.moveToNext()) libraryPaths.add(it.getString(0))
            }
            val removed = libraryPaths - mediaPaths
            val added = mediaPaths - libraryPaths
            return Result(added.size + removed.size, removed.isNotEmpty(), removed.joinToString("\n"))
        }

        fun notifyChanges(anyCleared: Boolean, anyChangedCount: Int, clearedReport: String, context: Context) {
            AppLogger.verbose("worker: $anyChangedCount changed, cleared = $anyCleared $clearedReport")
            if (!MediaScanTask.isRunning()) MediaScanTask().start()
        }
    }
}

/** A scan runs on start when none has finished yet or MediaStore got music added since the last. */
fun shouldScanOnStart(context: Context) =
        CheckMediaChangeWorker.getLastMediaScanTime() == 0L || MediaStoreChecker.isMediaStoreUpdated(context)
