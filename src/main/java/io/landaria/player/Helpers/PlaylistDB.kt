/*
 * Stores the local music library, a folder tree built from it, and user playlists in one SQLite
 * database, and reads them back as LocalAudio, CoverEntry and PlaylistRow objects. The table
 * alltracks holds the scanned tracks. The table tablefolders is derived from the parent column of
 * alltracks by refreshFolders, which adds each folder and its ancestors, counts their direct
 * tracks, then merges chains of empty single-child folders. Each playlist has a row in playlists
 * and its own table named 'playlist<id>'. The ids -1, 0 and 1 are reserved for a library copy, the
 * default list and "recently added". Writes that replace a whole list run inside a transaction on
 * the lazily opened writable handle, and the last search list is kept only in memory.
 */
package io.landaria.player.Helpers

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.provider.MediaStore
import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Datas.local.CoverEntry
import io.landaria.player.Datas.local.LocalListItem
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudioCue
import io.landaria.player.Fragments.local.PlaylistRow
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Tasks.bindNullableString
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.StorageUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.addColumnIfMissing
import io.landaria.player.media.audio.AudioFiles
import io.landaria.player.menu.AppSettings
import java.io.File

/**
 * Version 19 is what onUpgrade compares against. A fresh install runs onCreate instead and gets
 * every table at once.
 */
class PlaylistDB(context: Context) : SQLiteOpenHelper(context, "playlist.db", null, 19) {

    /**
     * The first access opens the database, which runs onCreate or onUpgrade when needed. The init
     * block touches it, so this happens at construction.
     */
    val db: SQLiteDatabase by lazy {
        writableDatabase
    }

    /**
     * A second name for the same handle. It never opens a separate connection.
     */
    val db2: SQLiteDatabase
        get() = db

    /** The list the last local search ran over, kept for the next search in this process. */
    private var searchAudios: List<LocalAudio> = ArrayList()

    /**
     * Keeps storage roots whose path lacks "emulated", reduced to their last path segment. For
     * example "/storage/ABCD-1234" gives "ABCD-1234". The order follows HashSet iteration, and
     * toSdcardPath numbers the cards by this order.
     */
    val sdcardNames: List<String> by lazy {
        storagePaths.filter { !it.contains("emulated") }.map { it.substring(it.lastIndexOf(File.separatorChar) + 1) }
    }

    private val storagePaths: HashSet<String> = StorageUtils.storages

    init {
        db.enableWriteAheadLogging()
    }

    /**
     * A NULL flag puts every track back into the result of getTracksNeedingCover.
     */
    fun clearCovers() {
        db.execSQL("UPDATE alltracks SET is_read_cover = NULL")
    }

    /**
     * Adds the playlists row first so its generated id can name the table. The db parameter lets
     * onCreate pass the database it is building.
     */
    fun createPlaylist(name: String,
                       canModify: Boolean = true,
                       db: SQLiteDatabase = this.db,
                       id: Long? = null,
                       addedAt: Long = System.currentTimeMillis()): Long {
        val plId = insertPlaylist(name, canModify, db, id, addedAt)
        createPlaylistTable(plId, db)
        return plId
    }

    /**
     * Matches the exact folder path. With no match it returns default, or the root row when
     * default is null.
     */
    fun findFolderByPath(path: String, default: PlaylistRow? = null): PlaylistRow {
        val cursor = playlistDb().db
                .rawQuery("SELECT parent_folder , _data , folder_name , field_count FROM tablefolders WHERE _data = ?", arrayOf(path))
        return cursor.use {
            if (it.moveToFirst())
                PlaylistRow.fromCursor(it)
            else
                default ?: getRootFolder()
        }
    }

    /**
     * The track number is compared as text, and the method returns null when no row matches both
     * the path and the number.
     */
    fun getCueFilePath(path: String, trackNumber: Int): String? {
        val cursor = db.query("alltracks", arrayOf("cue_file_path"), "_data = ? AND track = ?", arrayOf(path, trackNumber.toString()), null, null, null, null)
        return cursor.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /**
     * Rows for which CoverEntry.fromCursor returns null are skipped, so the result can be shorter
     * than the cursor count. The order is newest added_at first.
     */
    fun getPlaylists(db: SQLiteDatabase = this.db, canModify: Boolean? = null, excludedPlaylistId: Long? = null): ArrayList<CoverEntry> {
        return queryPlaylists(db, canModify, excludedPlaylistId).use {
            val result = ArrayList<CoverEntry>(it.count)
            if (it.moveToFirst()) {
                do {
                    CoverEntry.fromCursor(it)?.also { entry -> result.add(entry) }
                } while (it.moveToNext())
            }
            result
        }
    }

    /**
     * Dropping the table also loses cover flags and cue paths, and the table is recreated empty
     * with the current schema.
     */
    fun resetAllTracksTable(db: SQLiteDatabase = this.db) {
        db.execSQL("DROP TABLE IF EXISTS alltracks")
        createAllTracksTable(db)
    }

    /**
     * Deletes by the playlist table's own _id, compared with audio.audioId.
     */
    fun removeTrackFromPlaylist(audio: LocalAudio, playlistId: Long) {
        db.delete("'playlist$playlistId'", "_id = ? ", arrayOf(audio.audioId.toString()))
    }

    /**
     * Walks the path upward, adding each prefix. For example "/storage/emulated/0/Music" adds
     * itself, "/storage/emulated/0", "/storage/emulated" and "/storage", and the loop stops when
     * the remainder is empty. "/" is always added last, and the empty string never is.
     */
    fun addFolderAndParents(fullPath: String, outFolders: HashSet<String>) {
        var lastSlash = fullPath.lastIndexOf("/")
        var rest = fullPath
        while (lastSlash >= 0) {
            outFolders.add(rest)
            rest = rest.substring(0, lastSlash)
            lastSlash = rest.lastIndexOf("/")
        }
        outFolders.add("/")
    }

    /**
     * Each folder's count covers only tracks whose parent equals it exactly, not tracks in
     * subfolders.
     */
    fun insertFolders(folders: HashSet<String>) {
        folders.forEach { fullPath ->
            val total = countFolderTracks(fullPath)
            var parent = fullPath.substring(0, fullPath.lastIndexOf("/"))
            var folderName = fullPath.substring(fullPath.lastIndexOf("/") + 1, fullPath.length)

            // "/storage" splits into parent "" and name "storage", and this moves such a folder
            // under "/".
            if (folderName == "storage")
                parent = "/"

            // "/" splits into an empty parent and an empty name. Naming it "/" keeps it and leaves
            // its parent as "", which is the row getRootFolder looks up.
            if (fullPath == "/") {
                folderName = "/"
            }
            if (fullPath.isNotEmpty() && folderName.isNotEmpty())
                // The UNIQUE(_data) ON CONFLICT REPLACE constraint keeps one row per path when
                // folders are inserted again.
                db.execSQL("INSERT OR REPLACE INTO tablefolders (parent_folder, _data, folder_name, field_count) VALUES (?, ?, ?, ?)",
                        arrayOf(parent, fullPath, toSdcardPath(folderName), total))
        }
    }

    /**
     * Table 'playlist-1' is emptied and refilled in one exclusive transaction, so readers never
     * see it half-filled.
     */
    fun replaceAllTracks(tracks: List<LocalAudio>) {
        db.beginTransaction()
        clearPlaylist(-1)
        insertTracks(tracks, -1)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * With checkForExists false the tracks are appended after the rows already there.
     */
    fun replacePlaylistTracks(tracks: List<LocalAudio>, playlistId: Long, checkForExists: Boolean) {
        db.beginTransactionNonExclusive()
        if (checkForExists) {
            clearPlaylist(playlistId)
        }
        insertTracks(tracks, playlistId)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Imports MediaStore playlists, matched to local ones by name. Without isWipe, only names not
     * yet present are imported. With isWipe, matching local tables are emptied and refilled.
     */
    fun syncPlaylistsFromMediaStore(isWipe: Boolean) {
        val contentResolver = App.instance.contentResolver
        val cursorMediaStore = contentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME),
                null, null, null)

        if (cursorMediaStore != null) {
            // This list is read before the loop, so playlists created during the loop are not in
            // it.
            val allPlaylists = getAllPlaylists()
            db.beginTransactionNonExclusive()
            try {
            if (cursorMediaStore.moveToFirst()) {
                do {
                    // Column 1 is the playlist NAME, which is compared with CoverEntry.path.
                    val playlistPath = cursorMediaStore.getString(1)
                    val p = allPlaylists.firstOrNull { it.path == playlistPath }

                    if (isWipe || p == null) {
                        val plId: Long
                        if (p != null) {
                            plId = p.rowId
                            db.execSQL("DELETE FROM 'playlist${p.rowId}'")
                        } else {
                            plId = insertPlaylist(playlistPath, true)
                            createPlaylistTable(plId, db)
                        }

                        val mediaId = cursorMediaStore.getLong(0)
                        val copied = copyPlaylistMembers(mediaId, plId, contentResolver)

                        // A newly created playlist with no copied members is removed again. An
                        // existing one that was wiped stays, empty.
                        if (!copied && p == null) {
                            deletePlaylist(plId)
                        }
                    }
                } while (cursorMediaStore.moveToNext())
            }

            // Marking success before the finally block commits every import together.
            db.setTransactionSuccessful()
            } finally {
                cursorMediaStore.close()
                db.endTransaction()
            }
        }
    }

    /**
     * Rows are sorted A-Z case-insensitively in SQL. isReverse walks the same cursor from the end
     * to give Z-A.
     */
    fun getSubfolders(_data: String, isReverse: Boolean): Array<PlaylistRow> {
        val cursor = playlistDb().db
                .rawQuery("SELECT parent_folder,_data,folder_name,field_count FROM tablefolders WHERE parent_folder = ? ORDER BY folder_name COLLATE NOCASE ASC", arrayOf(_data))
        return cursor.use {
            val result = ArrayList<PlaylistRow>(cursor.count)
            if (isReverse) {
                if (it.moveToLast()) {
                    do {
                        PlaylistRow.fromCursor(it, true)?.also { playlistRow -> result.add(playlistRow) }
                    } while (it.moveToPrevious())
                }
            } else {
                if (it.moveToFirst()) {
                    do {
                        PlaylistRow.fromCursor(it, true)?.also { playlistRow -> result.add(playlistRow) }
                    } while (it.moveToNext())
                }
            }
            result.toTypedArray()
        }
    }

    /**
     * CONFLICT_REPLACE means an explicit id that already exists replaces that row, while its
     * 'playlist<id>' table is left as it is. The return value is the row id, or -1 if the insert
     * fails.
     */
    fun insertPlaylist(name: String, canModify: Boolean, db: SQLiteDatabase = this.db, id: Long? = null, addedAt: Long = System.currentTimeMillis()): Long {
        val cv = ContentValues()
        cv.put("playlist", name)
        cv.put("can_modify", if (canModify) 1 else 0)
        cv.put("added_at", addedAt)

        if (id != null) {
            cv.put("_id", id)
        }

        return db.insertWithOnConflict("playlists", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getAllPlaylists(): ArrayList<CoverEntry> {
        return getPlaylists(db)
    }

    /**
     * Table 'playlist0' gets no playlists row, so getPlaylists never lists it. The recently added
     * playlist is fixed at id 1, and its added_at of Long.MAX_VALUE sorts it first under added_at
     * DESC.
     */
    fun initializeData(db: SQLiteDatabase) {
        createPlaylistsTable(db)
        createPlaylistTable(0L, db)
        createPlaylist(ThemeUtils.getString(R.string.recently_added), false, db, 1L, Long.MAX_VALUE)
        createPlaylist("Default Playlist", true, db)
    }

    /**
     * The same clear-then-insert pattern as replaceAllTracks, applied to table 'playlist0'.
     */
    fun replaceDefaultTracks(tracks: List<LocalAudio>) {
        db.beginTransactionNonExclusive()
        clearPlaylist(0)
        insertTracks(tracks, 0)
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    fun getAllTracks(): ArrayList<LocalAudio> {
        return getPlaylistTracks(-1)
    }

    fun createPlaylistsTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS playlists(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "playlist TEXT," +
                "can_modify INTEGER," +
                "added_at INTEGER)")
    }

    /**
     * Counts only rows with can_modify = 1, so "recently added" is not counted.
     */
    fun countPlaylists(): Int {
        return queryPlaylists(db, true, null).use {
            it.count
        }
    }

    /**
     * Tracks directly inside path also match, because their _data starts with "path/".
     */
    fun countTracksInFolder(path: String): Int {
        val query = "SELECT COUNT(_data) FROM alltracks WHERE  _data LIKE ?"
        // Every track under path is counted, including those in subfolders, but not those of a
        // sibling folder whose name starts with the same text.
        return db.rawQuery(query, arrayOf("$path/%")).use {
            if (it.moveToFirst())
                it.getInt(0)
            else
                0
        }
    }

    /**
     * The shortest matching _data wins, so the shallowest folder under the prefix is returned.
     * With no match the root row is returned.
     */
    fun findFolderByPrefix(pathPrefix: String): PlaylistRow {
        val cursor = playlistDb().db
                .rawQuery("SELECT parent_folder , _data , folder_name , field_count FROM tablefolders WHERE _data LIKE ? ORDER BY LENGTH(_data) LIMIT 1", arrayOf("$pathPrefix%"))
        return cursor.use {
            if (it.moveToFirst())
                PlaylistRow.fromCursor(it)
            else
                getRootFolder()
        }
    }

    fun getDefaultTracks(): ArrayList<LocalAudio> {
        return getPlaylistTracks(0)
    }

    /**
     * COUNT returns one row even when nothing matches, so moveToFirst succeeds and getInt gives 0.
     */
    fun countFolderTracks(parent: String): Int {
        return playlistDb().db
                .rawQuery("SELECT COUNT(parent) FROM alltracks WHERE parent = ?", arrayOf(parent))
                .use {
                    it.moveToFirst()
                    it.getInt(0)
                }
    }

    /**
     * Any row whose name matches case-insensitively counts, for example "Rock" matches "rock".
     */
    fun playlistExists(name: String): Boolean {
        val cursor = db.query("playlists", null, "playlist = ? COLLATE NOCASE", arrayOf(name), null, null, null)
        val count = cursor.count
        cursor.close()
        return count > 0
    }

    /** Для старых девайсов не влияет
     */
    fun toSdcardPath(path: String): String {
        // The first card name found in path is replaced with "sdcard" plus its 1-based index. For
        // example, a name at index 0 becomes "sdcard1".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sdcardNames.forEachIndexed { index, s ->
                if (path.contains(s))
                    return path.replace(s, "sdcard${index + 1}")
            }
        }
        return path
    }

    fun clearPlaylist(playlistId: Long) {
        db.delete("'playlist$playlistId'", null, null)
    }

    /**
     * Both the playlists row and the member table go, and a missing table is ignored.
     */
    fun deletePlaylist(playlistId: Long) {
        db.delete("playlists", "_id = ?", arrayOf(playlistId.toString()))
        db.execSQL("DROP TABLE IF EXISTS 'playlist$playlistId'")
    }

    /**
     * The SQL order comes from the saved sort preference for this playlist id. The per-playlist
     * "_check" flag reads the cursor backwards, reversing that order.
     */
    fun getPlaylistTracks(playlistId: Long): ArrayList<LocalAudio> {
        val sortByDate = App.preferences.getBoolean("sortPlaylist${playlistId}_check", false)
        val cursor = db.query("'playlist$playlistId'", TRACK_COLUMNS, null, null, null, null,
                LocalListItem.getSortOrder(App.preferences, AppSettings.ALL_PLAYLISTS_FILES_ID, playlistId.toString()))

        val result = ArrayList<LocalAudio>(cursor.count)
        if (sortByDate) {
            if (cursor.moveToLast()) {
                do {
                    LocalAudio.fromCursor(cursor)?.also {
                        result.add(it)
                    }
                } while (cursor.moveToPrevious())
            }
        } else if (cursor.moveToFirst()) {
            do {
                LocalAudio.fromCursor(cursor)?.also {
                    result.add(it)
                }
            } while (cursor.moveToNext())
        }

        cursor.close()
        return result
    }

    /**
     * Table 'playlist-1' is created after the playlists data and has no playlists row.
     */
    override fun onCreate(db: SQLiteDatabase) {
        createAllTracksTable(db)
        createFoldersTable(db)
        initializeData(db)
        createPlaylistTable(-1L, db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Crossing 13, 14 or 15 rebuilds alltracks with the current schema, which already has
        // cue_file_path. That is why the ALTER for 16 is only in the else branch.
        if (OthersDB.versionCrossed(oldVersion, newVersion, 13) || OthersDB.versionCrossed(oldVersion, newVersion, 14)
                || OthersDB.versionCrossed(oldVersion, newVersion, 15)) {
            resetAllTracksTable(db)
        } else if (OthersDB.versionCrossed(oldVersion, newVersion, 16)) {
            db.execSQL("ALTER TABLE alltracks ADD COLUMN cue_file_path TEXT;")
        }
        // try to make sure 'track' column is available in playlists tables
        if (OthersDB.versionCrossed(oldVersion, newVersion, 16)) {
            for (playlist in getPlaylists(db, null)) {
                db.execSQL("ALTER TABLE 'playlist${playlist.rowId}' ADD COLUMN track INTEGER;")
            }
            db.execSQL("ALTER TABLE 'playlist0' ADD COLUMN track INTEGER;")
        } else if (OthersDB.versionCrossed(oldVersion, newVersion, 18)) {
            for (playlist in getPlaylists(db, null)) {
                // The 18 step only adds the column where it is absent.
                db.addColumnIfMissing("'playlist${playlist.rowId}'", "track", "INTEGER")
            }
            db.addColumnIfMissing("'playlist0'", "track", "INTEGER")
        }
        // Creates the library copy table for databases made before it existed.
        if (OthersDB.versionCrossed(oldVersion, newVersion, 19)) {
            createPlaylistTable(-1L, db)
        }
    }

    /**
     * The root is the row whose parent_folder is "". insertFolders gives that only to "/". An
     * empty PlaylistRow is returned when no folders exist yet.
     */
    fun getRootFolder(): PlaylistRow {
        val cursor = playlistDb().db
                .rawQuery("SELECT parent_folder , _data , folder_name , field_count FROM tablefolders WHERE parent_folder = ?", arrayOf(""))
        return cursor.use {
            if (it.moveToFirst())
                PlaylistRow.fromCursor(it)
            else
                PlaylistRow("", "", "", 0, 0)
        }
    }

    /**
     * Tracks whose cover has not been read have a NULL flag. clearCovers resets every track to
     * this state.
     */
    fun getTracksNeedingCover(): ArrayList<LocalAudio> {
        val cursor = db.query("alltracks", TRACK_COLUMNS, "is_read_cover is NULL",
                null, null, null, null)

        return cursor.use {
            LocalAudio.fromCursor(cursor, false)
        }
    }

    fun getTracksNeedingWriteCover(): ArrayList<LocalAudio> {
        val cursor = db.query("alltracks", TRACK_COLUMNS, "is_write_cover == 1",
                null, null, null, null)

        return cursor.use {
            LocalAudio.fromCursor(cursor, false)
        }
    }

    /**
     * The row keyed by _data takes parentFolder as its new _data. In collapseEmptyFolders this
     * re-keys the top folder of a chain to the deepest folder's path, so that folder's subfolders
     * list under it.
     */
    private fun updateFolder(_data: String, parentFolder: String,
                             folderName: String, fieldsCount: Int) {
        val cv = ContentValues()
        cv.put("_data", parentFolder)
        cv.put("folder_name", folderName)
        cv.put("field_count", fieldsCount)
        playlistDb().db.update("tablefolders", cv, "_data = ?", arrayOf(_data))
    }

    /**
     * The statement is compiled once and every one of the ten slots is rebound for each audio, so
     * no value carries over from the previous track.
     */
    private fun insertTracks(audios: List<LocalAudio>, playlistId: Long) {
        val columns = arrayOf("_data", "artist", "album", "title",
                "time1", "time2", "bitrate", "composer", "duration",
                "track")

        val statement = db.compileStatement(
                MediaScanner.buildInsertQuery("'playlist$playlistId'", columns)
        )
        for (audio in audios) {
            statement.bindString(1, audio.sourceUrl)
            statement.bindNullableString(2, audio.artist)
            statement.bindNullableString(3, audio.album)
            statement.bindString(4, audio.title)
            // Cue tracks store their start and end times and their track number. Whole files store
            // 0 and 0 with a NULL track, which the alltracks key (_data,time1,time2) also relies
            // on.
            if (audio is LocalAudioCue) {
                statement.bindLong(5, audio.timeStart.toLong())
                statement.bindLong(6, audio.timeEnd.toLong())
                statement.bindLong(10, audio.trackNumber.toLong())
            } else {
                statement.bindLong(5, 0)
                statement.bindLong(6, 0)
                statement.bindNull(10)
            }
            statement.bindLong(7, audio.bitrate.toLong())
            // Slot 8 is the composer position in columns and is filled from audio.genre.
            statement.bindNullableString(8, audio.genre)
            statement.bindLong(9, audio.totalTime.toLong())
            statement.executeInsert()
        }
        statement.close()
    }

    // returns false if the MediaStore playlist has no members or could not be queried
    private fun copyPlaylistMembers(sourcePlaylistId: Long,
                                    destPlaylistId: Long,
                                    contentResolver: ContentResolver): Boolean {
        val uri = MediaStore.Audio.Playlists.Members.getContentUri("external", sourcePlaylistId)
        val cursor = contentResolver.query(uri, arrayOf("_data", "artist",
                "album", "title", "_size", "duration"), null, null, null)
        var result = false
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Slots 5, 6 and 8 are the same for every member, so they are bound once.
                // SQLiteStatement keeps bindings across executeInsert.
                val statement = db.compileStatement(MediaScanner.buildInsertQuery("'playlist$destPlaylistId'",
                        arrayOf("_data", "artist", "album", "title",
                                "time1", "time2", "bitrate", "composer", "duration")))
                statement.bindLong(5, 0)
                statement.bindLong(6, 0)
                statement.bindNull(8)
                do {
                    // Cursor columns follow the projection: 0 _data, 1 artist, 2 album, 3 title, 4
                    // _size, 5 duration.
                    statement.bindString(1, cursor.getString(0))
                    statement.bindNullableString(2, cursor.getString(1))
                    statement.bindNullableString(3, cursor.getString(2))
                    statement.bindNullableString(4, cursor.getString(3))
                    // MediaStore gives milliseconds, so for example 215000 becomes 215 seconds.
                    // The bitrate is then derived from the seconds and the byte size.
                    val duration = cursor.getLong(5) / 1000
                    val size = cursor.getLong(4)
                    statement.bindLong(7, AudioFiles.calculateBitrate(duration.toInt(), size).toLong())
                    statement.bindLong(9, duration)
                    statement.executeInsert()
                } while (cursor.moveToNext())
                statement.close()
                result = true
            }
            cursor.close()
        }
        return result
    }

    /**
     * Builds the WHERE clause from the non-null filters. For example canModify=true and
     * playlistId=5 give "can_modify = ? AND _id != ?" with ["1","5"]. With both null the clause
     * stays empty and no row is filtered out.
     */
    private fun queryPlaylists(db: SQLiteDatabase, canModify: Boolean?, playlistId: Long?)
    : Cursor {
        val where = StringBuilder()
        val whereArgs = ArrayList<String>()

        if (canModify != null) {
            where.append("can_modify")
            where.append(" = ?")
            whereArgs.add((if (canModify) 1 else 0).toString())
        }

        if (playlistId != null) {
            if (where.isNotEmpty()) {
                where.append(" AND ")
            }
            where.append("_id")
            where.append(" != ?")
            whereArgs.add(playlistId.toString())
        }

        return db.query("playlists", null, where.toString(), whereArgs.toTypedArray(), null, null, "added_at DESC")
    }

    fun saveSearchAudios(audios: List<LocalAudio>) {
        // A copy is stored, so later changes to the caller's list do not show up here.
        searchAudios = ArrayList(audios)
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    fun loadSearchAudios() = searchAudios

    /** The playlist becomes the most recent one: lists ordered by added_at show it first. */
    fun updateRecentlyPlaylist(playlistId: Long) {
        db.execSQL("UPDATE playlists SET added_at = ? WHERE _id = ?", arrayOf(System.currentTimeMillis(), playlistId))
    }

    /**
     * No duplicate-name check is made here. playlistExists is a separate call.
     */
    fun renamePlaylist(playlistId: Long, newPlaylistName: String) {
        val cv = ContentValues()
        cv.put("playlist", newPlaylistName)
        db.update("playlists", cv, "_id = ?", arrayOf(playlistId.toString()))
    }

    private fun deleteFolderById(id: Int) {
        playlistDb().db.execSQL("DELETE FROM tablefolders WHERE _id = $id")
    }

    /**
     * The caller owns the cursor and must close it.
     */
    private fun queryChildFolders(parentFolder: String): Cursor {
        return playlistDb().db.rawQuery("SELECT * FROM tablefolders " +
                "WHERE parent_folder = ?", arrayOf(parentFolder))
    }

    /** Merges chains of track-less folders that hold a single subfolder into one entry. */
    fun collapseEmptyFolders() {
        val parsedFoldersSet = HashSet<String>()
        val cursorFoldersWithoutAudios = playlistDb().db.rawQuery("SELECT * FROM tablefolders WHERE field_count = 0 " +
                "ORDER BY LENGTH (_data) ASC", null)
        val idsToDelete = HashSet<Int>()

        while (cursorFoldersWithoutAudios.moveToNext()) {
            val parentFolder = cursorFoldersWithoutAudios.getString(2)
            var fieldsCount = cursorFoldersWithoutAudios.getInt(4)
            var folderPath = cursorFoldersWithoutAudios.getString(3)
            var cursorChildrenFolders = queryChildFolders(parentFolder)

            // A folder already absorbed into an earlier chain does not start a new one.
            if (!parsedFoldersSet.contains(parentFolder)) {
                var parentFolderCopy = parentFolder
                var sparseFolder = false

                // The chain continues while the current folder has no tracks and exactly one
                // subfolder. Each step appends the child's name, moves to the child's path, takes
                // its count and marks its row for deletion.
                while (cursorChildrenFolders.count == 1 && fieldsCount == 0 && !parsedFoldersSet.contains(parentFolderCopy)) {
                    parsedFoldersSet.add(parentFolderCopy)
                    cursorChildrenFolders.moveToFirst()

                    folderPath = FileUtils.combinePath(folderPath, cursorChildrenFolders.getString(3))
                    parentFolderCopy = cursorChildrenFolders.getString(2)

                    fieldsCount = cursorChildrenFolders.getInt(4)
                    idsToDelete.add(cursorChildrenFolders.getInt(0))

                    cursorChildrenFolders.close()
                    cursorChildrenFolders = queryChildFolders(parentFolderCopy)
                    sparseFolder = true
                }
                parsedFoldersSet.add(parentFolderCopy)

                if (sparseFolder) {
                    // A joined name with two or more separators keeps only its first and last
                    // segments, so "a/b/c" becomes "a/.. /c". With one separator or none,
                    // firstSlash - 1 equals lastSlash and the name is left unchanged.
                    var firstSlash = folderPath.indexOf(File.separatorChar)
                    firstSlash += 1
                    val lastSlash = folderPath.lastIndexOf(File.separatorChar)
                    if (firstSlash - 1 != lastSlash) {
                        folderPath = folderPath.replaceRange(firstSlash, lastSlash, ".. ")
                    }
                    updateFolder(parentFolder, parentFolderCopy, toSdcardPath(folderPath), fieldsCount)
                    idsToDelete.forEach {
                        deleteFolderById(it)
                    }
                    idsToDelete.clear()
                }
            }
            cursorChildrenFolders.close()
        }
        cursorFoldersWithoutAudios.close()
    }

    /**
     * Each distinct parent is expanded only once. Rows already in tablefolders are overwritten by
     * path but are not removed first. The returned set holds only folders that directly contain
     * tracks, not their ancestors.
     */
    fun refreshFolders(): HashSet<String> {
        val allFolders = HashSet<String>()
        val folders = HashSet<String>()
        val cursor = db.rawQuery("SELECT parent FROM alltracks", null)
        while (cursor.moveToNext()) {
            val parent = cursor.getString(0)
            if (!allFolders.contains(parent)) {
                addFolderAndParents(parent, folders)
            }
            allFolders.add(parent)
        }
        cursor.close()

        insertFolders(folders)
        collapseEmptyFolders()

        return allFolders
    }

    companion object {

        /**
         * alltracks and every playlist table have all these columns, so one projection serves
         * both.
         */
        private val TRACK_COLUMNS = arrayOf("title", "_data", "album", "artist", "_id", "time1",
                "time2", "composer", "duration", "bitrate",
                "year", "track"
        )

        /**
         * The quoted name allows negative ids such as 'playlist-1', and IF NOT EXISTS makes
         * repeated calls do nothing.
         */
        private fun createPlaylistTable(id: Long, db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS 'playlist$id' ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "_data TEXT NOT NULL,"
                    + "artist TEXT,"
                    + "title TEXT NOT NULL,"
                    + "album TEXT,"
                    + "time1 INTEGER,"
                    + "composer TEXT,"
                    + "time2 INTEGER,"
                    + "duration INTEGER,"
                    + "bitrate INTEGER,"
                    + "year INTEGER,"
                    + "track INTEGER"
                    + ")")
        }

        private fun createFoldersTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS tablefolders(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "parent_folder TEXT NOT NULL, " +
                    "_data TEXT NOT NULL, " +
                    "folder_name TEXT NOT NULL, " +
                    "field_count INTEGER, " +
                    "UNIQUE (_data) ON CONFLICT REPLACE)")
        }

        /**
         * The unique key on (_data,time1,time2) lets a whole file and several cue tracks from it
         * coexist. Inserting the same range again replaces the old row.
         */
        private fun createAllTracksTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS alltracks(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "_data TEXT NOT NULL ," +
                    "album TEXT," +
                    "artist TEXT ," +
                    "composer TEXT ," +
                    "parent TEXT NOT NULL," +
                    "title TEXT NOT NULL," +
                    "track INTEGER, " +
                    "duration INTEGER," +
                    "bitrate INTEGER," +
                    "time1 INTEGER," +
                    "time2 INTEGER," +
                    "date_added INTEGER," +
                    "year INTEGER," +
                    "is_read_cover INTEGER," +
                    "is_write_cover INTEGER," +
                    "cue_file_path TEXT, " +
                    "UNIQUE (_data,time1,time2) ON CONFLICT REPLACE" +
                    ")")
        }

        /**
         * Returns the shared array, not a copy.
         */
        fun getColumns(): Array<String> {
            return TRACK_COLUMNS
        }

        /** The alltracks columns in the order LocalAudio.fromCursor reads them. */
        val schema = LocalAudioSchema

        object LocalAudioSchema {
            fun trackColumns(): Array<String> = TRACK_COLUMNS

            fun allColumns(): Array<String> = TRACK_COLUMNS
        }

        /**
         * Each read runs a fresh query sorted by the all-songs preference. The "sort_check" flag
         * is passed on to LocalAudio.fromCursor.
         */
        val libraryTracks: ArrayList<LocalAudio>
            get() {
                val cursor: Cursor? = playlistDb().db.query("alltracks", getColumns(), null, null, null, null,
                        LocalListItem.getSortOrder(App.preferences, AppSettings.ALL_SONGS_ID)
                )
                cursor?.let {
                    val result = LocalAudio.fromCursor(it, App.preferences.getBoolean("sort_check", false))
                    it.close()
                    return result
                }
                return ArrayList()
            }
    }
}
