/*
 * Rebuilds the track table from the platform media store, then derives the folders and a recently
 * added playlist from it. startScan runs the scan on the schedulers set by applySchedulers and
 * reports through a callback or ScanErrorHandler. runScan does the same work on the calling thread
 * and catches failures itself. Both paths raise the volatile scanning flag before starting and
 * lower it when done, so other code can ask isScanning. All writes of one scan share one database
 * transaction.
 */
package io.landaria.player.Tasks

import android.annotation.SuppressLint
import android.database.sqlite.SQLiteStatement
import android.os.Build
import android.provider.MediaStore
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.args.ThrowableHolder
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.playlistDB2
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.VendorUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.media.audio.AudioFiles
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.ArrayList

class MediaScanner: Action {
    @SuppressLint("CheckResult")
    fun startScan() {
        scanning = true
        // The disposable from subscribe is not kept. On success the flag is lowered before
        // notifyUpdated runs; on failure the shared error handler takes over.
        Completable.fromAction(this).applySchedulers().subscribe(object : Action {
            override fun run() {
                setScanning(false)
                notifyUpdated(false)
            }
        }, ScanErrorHandler.instance)
    }

    fun runScan() {
        scanning = true
        try {
            run()
            // Reached only if the scan finished; unlike the async path, it asks notifyUpdated for
            // a restart.
            notifyUpdated(true)
        } catch (t: Exception) {
            // Any Exception is swallowed and handed to subscribers as a ThrowableHolder; finally
            // resets the flag in either case.
            CrashReporter.ignore(t)
            EventBus.getDefault().post(ThrowableHolder(t))
        } finally {
            scanning = false
        }
    }

    override fun run() {
        val t = System.currentTimeMillis()

        scanMediaStore()

        AppLogger.verbose("scan: END OF FAST SCAN time = " + (System.currentTimeMillis() - t))
    }

    /**
     * The order of the names fixes the bind indexes used in scanMediaStore: index i binds the i-th
     * name, so _data is 1 and cue_file_path is 15.
     */
    private fun compileInsertStatement(db: PlaylistDB): SQLiteStatement {
        val insertQuery = buildInsertQuery("alltracks",
                arrayOf("_data",
                        "album",
                        "artist",
                        "composer",
                        "parent",
                        "title",
                        "track",
                        "time1",
                        "time2",
                        "date_added",
                        "duration",
                        "bitrate",
                        "year",
                        "is_read_cover",
                        "cue_file_path"))
        return db.db2.compileStatement(insertQuery)
    }

    private fun fillRecentlyAdded(db: PlaylistDB) {
        var addDate: String
        var addInt: Int
        var timeLimit = Integer.MAX_VALUE
        val timeStart = System.currentTimeMillis()
        AppLogger.verbose("fillRecentlyAdded called t = $timeStart")
        // Playlist 1 is emptied first, so it holds only the tracks picked in this pass.
        db.clearPlaylist(1)
        // Distinct add times, newest first; each one opens a window over the hour before it.
        val cursorDates = db.db2.rawQuery("select date_added from alltracks group by date_added order by date_added desc", null)
        if (cursorDates.moveToFirst()) {
            val query = MediaScannerHelpers.buildInsertQuery("'playlist${1}'",
                    arrayOf("_data",
                            "artist",
                            "album",
                            "title",
                            "time1",
                            "time2",
                            "bitrate",
                            "composer",
                            "duration",
                            "track"))
            val insertRecent = db.db2.compileStatement(query)
            var limit = 0
            var addDatTmp: String
            do {
                addDatTmp = cursorDates.getInt(0).toString()
                // date_added comes from the media store in seconds, so the window reaches back
                // 3600 seconds.
                addInt = addDatTmp.toInt() - 3600
                addDate = addInt.toString()
                // Bounds are exclusive, and each pass caps the next at its own lower bound. With
                // dates 10000, 9500 and 5000, the first pass takes (6400, max) and gets both 10000
                // and 9500. The second takes (5900, 6400) and the third takes (1400, 5900).
                val cursor = db.db2.query("alltracks",
                        PlaylistDB.getColumns(),
                        "date_added > ? AND date_added < ?",
                        arrayOf(addDate, timeLimit.toString()), null, null, null)
                // The loop stops once 20 or more tracks are added or the dates run out, so the
                // playlist can exceed 20 by the size of the last window.
                limit += cursor.count
                timeLimit = addInt
                if (cursor.moveToFirst()) {
                    do {
                        // Source indexes follow PlaylistDB.getColumns() and target indexes follow
                        // the column list above; for example, artist at target 2 comes from source
                        // 3.
                        insertRecent.bindString(1, cursor.getString(1))
                        insertRecent.bindNullableString(2, cursor.getString(3))
                        insertRecent.bindNullableString(3, cursor.getString(2))
                        insertRecent.bindString(4, cursor.getString(0))
                        insertRecent.bindLong(5, cursor.getLong(5))
                        insertRecent.bindLong(6, cursor.getLong(6))
                        insertRecent.bindLong(7, cursor.getLong(9))
                        insertRecent.bindNullableString(8, cursor.getString(7))
                        insertRecent.bindLong(9, cursor.getLong(8))
                        insertRecent.bindLong(10, cursor.getLong(11))
                        insertRecent.executeInsert()
                    } while (cursor.moveToNext())
                }
                cursor.close()
            } while (limit < 20 && cursorDates.moveToNext())
            insertRecent.close()
        }
        cursorDates.close()
    }

    private fun notifyUpdated(isRestartNeeded: Boolean) {
        // Stores the finish time under the main activity's pref key.
        App.preferences.edit().putLong(AbsMainActivity.prefKey, System.currentTimeMillis()).apply()

        App.coverImageTagManager.startScan(0,
                true,
                false,
                true,
                isRestartNeeded)

        // A holder with no throwable marks success; failures post a holder that carries the error.
        EventBus.getDefault().post(ThrowableHolder())
    }

    private fun getSkipShortTime(): Int {
        // Maps the stored choice to seconds. A position outside 0..5 throws, which ends the scan
        // before its transaction opens.
        val pos = App.preferences.getInt("skipshorttime_pos", 0)
        return when (pos) {
            0 -> 0
            1 -> 5 // 5 sec             0.08 min
            2 -> 10 // 10 sec            0.16 min
            3 -> 15 // 15 sec            0.25 min
            4 -> 20 // 20 sec            0.33 min
            5 -> 30 // 30 sec            0.50 min
            else -> throw IllegalArgumentException("Unknown value preference skipshorttime")
        }
    }

    private fun scanMediaStore() {
        val minSecs = getSkipShortTime()
        val db = playlistDB2.db2
        // The reset, all inserts, the folder rebuild and the recent playlist commit together. An
        // exception anywhere skips setTransactionSuccessful, so endTransaction rolls back and the
        // old tables stay.
        db.beginTransactionNonExclusive()
        try {
        playlistDB2.resetAllTracksTable()
        val insertStmt = compileInsertStatement(playlistDB2)
        val resolver = App.instance.contentResolver
        // Reads only rows whose IS_MUSIC is not 0; the projection order gives the column indexes
        // used below.
        val cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.DATE_ADDED,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.SIZE)
                ,"${MediaStore.Audio.Media.IS_MUSIC} != ?",
                arrayOf("0"), null)

        cursor?.use {
            if (it.moveToFirst()) {
                do {
                    // Duration is in milliseconds and the division truncates. With the 5 second
                    // setting, a 5900 ms track gives 5 and is skipped, while 6000 ms is kept. With
                    // setting 0, only tracks under one second are dropped.
                    val sec = it.getInt(6) / 1000
                    if (minSecs < sec) {
                        val data = it.getString(0)
                        val parent = FileUtils.getParentPath(data)
                        val size = it.getLong(7)
                        // Indexes 8, 9, 13 and 15 are never bound, so time1, time2, year and
                        // cue_file_path are inserted as NULL; composer and is_read_cover are set
                        // to NULL explicitly.
                        insertStmt.bindString(1, data)
                        insertStmt.bindNullableString(2, it.getString(1))
                        insertStmt.bindNullableString(3, it.getString(2))
                        insertStmt.bindNull(4)
                        insertStmt.bindString(5, parent)
                        insertStmt.bindString(6, it.getString(3))
                        insertStmt.bindLong(7, it.getInt(4).toLong())
                        insertStmt.bindLong(10, it.getInt(5).toLong())
                        insertStmt.bindLong(11, sec.toLong())
                        // The bitrate is estimated from the file size and the whole seconds
                        // computed above.
                        insertStmt.bindLong(12, AudioFiles.calculateBitrate(sec, size).toLong())
                        insertStmt.bindNull(14)
                        insertStmt.executeInsert()
                    }
                } while (it.moveToNext())
            }
            it.close()
        }
        insertStmt.close()
        // The folders are rebuilt from the new tracks, as a delete of files does.
        db.delete("tablefolders", null, null)
        playlistDB2.refreshFolders()
        // Runs inside the same transaction, so it reads the tracks just inserted.
        fillRecentlyAdded(playlistDB2)
        db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object MediaScannerHelpers {
        /**
         * Volatile because it is written on the scan's threads and read from others through
         * isScanning.
         */
        @Volatile private var scanning: Boolean = false
        fun isScanning() = scanning
        fun setScanning(value: Boolean) {
            scanning = value
        }

        private fun addIfExists(path: String, list: MutableList<String>) {
            if (File(path).exists()) {
                list.add(path)
            }
        }

        // mode 1 re-reads the text as UTF-8 bytes, mode 2 as ISO8859_1 bytes
        fun convertEncoding(text: String?, mode: Int,
                            charsetName: String? = PrefFragment.getEncoding(App.preferences)): String? {
            var result = text
            // The text comes back unchanged when it or the charset is null, or when the mode is
            // not 1 or 2. When the caller omits the charset, the default is read from preferences
            // on each call.
            if (charsetName != null && text != null && 1 <= mode && 2 >= mode) {
                result = if (mode == 2) {
                    fromLatin1(text, charsetName)
                } else {
                    fromUtf8(text, charsetName)
                }
            }
            return result
        }

        fun fromUtf8(text: String, charsetName: String?): String {
            var result = text
            if (charsetName != null) {
                try {
                    // The text is turned into UTF-8 bytes, and those bytes are read again as
                    // charsetName.
                    val bytes = text.toByteArray(Charsets.UTF_8)
                    val charset = Charset.forName(charsetName)
                    result = String(bytes, charset)
                } catch (e: UnsupportedEncodingException) {
                }
            }
            return result
        }

        fun fromLatin1(text: String, charsetName: String?): String {
            var result = text
            if (charsetName != null) {
                try {
                    // Each char up to U+00FF becomes one byte and any other char becomes '?'. The
                    // bytes are then read as charsetName, so 'Ã©' read as UTF-8 gives 'é'.
                    val bytes = text.toByteArray(Charset.forName("ISO8859_1"))
                    val charset = Charset.forName(charsetName)
                    result = String(bytes, charset)
                } catch (e: UnsupportedEncodingException) {
                }
            }
            return result
        }

        fun buildInsertQuery(tableName: String,
                             items: Array<String>): String {
            // For table t and items a, b the result is INSERT OR REPLACE INTO t (a ,b) VALUES(  ?
            // , ?). Items must not be empty, since each delete strips the two characters of a
            // trailing separator.
            val sb = StringBuilder()
            // OR REPLACE lets a row that conflicts on a unique key replace the old row instead of
            // failing.
            sb.append("INSERT OR REPLACE INTO ")
            sb.append(tableName)
            sb.append(" (")
            for (c in items) {
                sb.append(c)
                    .append(" ,")
            }
            // remove last comma
            val len = sb.length
            sb.delete(len - 2, len) // " ,"
            sb.append(") VALUES( ")
            for (c in items)
                sb.append(" ? ,")
            // remove last comma
            val len2 = sb.length
            sb.delete(len2 - 2, len2) // " ,"
            sb.append(")")

            return sb.toString()
        }

        // Returns only those of the listed storage alias and system paths that exist on the device
        fun getIgnoredPaths(includeExtra: Boolean, includeSystem: Boolean): Array<String> {
            val list = ArrayList<String>()
            // The alias paths are added only when the primary emulated storage exists, and each
            // one only if present.
            if (File("/storage/emulated/0").exists()) {
                addIfExists("/storage/emulated/legacy", list)
                addIfExists("/storage/sdcard", list)
                addIfExists("/sdcard", list)
                addIfExists("/mnt/sdcard", list)
            }
            // Below API 23, each of sdcard0 to sdcard2 that exists under /storage adds its
            // /mnt/media_rw counterpart, if present.
            if (Build.VERSION.SDK_INT < 23) {
                for (i in 0..2) {
                    if (File("/storage/sdcard$i").exists()) {
                        addIfExists("/mnt/media_rw/sdcard$i", list)
                    }
                }
            }
            if (includeExtra) {
                // includeSystem takes effect only together with includeExtra.
                if (includeSystem) {
                    addIfExists("/system", list)
                    addIfExists("/dev", list)
                    addIfExists("/sys", list)
                    addIfExists("/vendor", list)
                    addIfExists("/etc", list)
                    addIfExists("/d", list)
                    addIfExists("/tmp-mksh", list)
                    addIfExists("/acct", list)
                    addIfExists("/proc", list)
                    addIfExists("/res", list)
                    addIfExists("/cust", list)
                }
                if (VendorUtils.isHtc()) {
                    addIfExists("/storage/emulated/0/HTCSpeakData", list)
                }
            }
            return list.toTypedArray()
        }
    }
}
