package io.landaria.player.Helpers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.landaria.player.App
import io.landaria.player.Datas.NotifPrefData
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.lyrics.LyricsData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Utils.AudioKeyBuilder
import io.landaria.player.Utils.LyricsManager

/**
 * others.db: lyrics saved for tracks, the cover cache, and the widget and notification presets.
 * A lyrics row's main_id is the stored line's id, -1 while only found variants are kept, -2 when
 * the lyrics are in the file's tag.
 */
class OthersDB(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, 1) {

    val database: SQLiteDatabase by lazy {
        writableDatabase
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $lyricsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, $identifierColumn TEXT NOT NULL UNIQUE, main_id INTEGER)")
        db.execSQL("CREATE TABLE lyrics_lines (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, lyrics TEXT, artist TEXT, title TEXT)")
        db.execSQL("CREATE TABLE images (key TEXT PRIMARY KEY, path TEXT, url TEXT, from_gallery INTEGER, hash TEXT, preview_path TEXT, playlist_path TEXT)")
        db.execSQL("CREATE TABLE widget_prefs (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${WIDGET_COLUMNS.joinToString()})")
        db.execSQL("CREATE TABLE notif_prefs (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${NOTIF_COLUMNS.joinToString()})")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun getLyricsMainId(identifier: String): Long? {
        database.rawQuery("SELECT main_id FROM $lyricsTable WHERE $identifierColumn = ?", arrayOf(identifier)).use {
            return if (it.moveToFirst()) it.getLong(0) else null
        }
    }

    fun hasLyricsMainId(identifier: String) = (getLyricsMainId(identifier) ?: 0) > 0

    fun isLyricsPending(identifier: String) = getLyricsMainId(identifier) == -1L

    fun isLyricsNotFound(identifier: String) = getLyricsMainId(identifier) == -2L

    fun saveLyricsMainId(id: Long, identifier: String) {
        val cv = ContentValues()
        cv.put("main_id", id)
        if (database.update(lyricsTable, cv, "$identifierColumn = ?", arrayOf(identifier)) == 0) {
            cv.put(identifierColumn, identifier)
            database.insert(lyricsTable, null, cv)
        }
    }

    fun saveLyrics(lyricsData: LyricsData, identifier: String) {
        deleteLyricsMain(identifier)
        saveLyricsMainId(insertLine(lyricsData, null), identifier)
    }

    fun setLyricsText(identifier: String, lyrics: String) {
        val cv = ContentValues()
        cv.put("lyrics", lyrics)
        database.update("lyrics_lines", cv, "_id = ?", arrayOf(getLyricsMainId(identifier).toString()))
    }

    fun loadLyricsLine(id: Long): LyricsData? {
        database.rawQuery("SELECT lyrics, artist, title, _id FROM lyrics_lines WHERE _id = ?", arrayOf(id.toString())).use {
            return if (it.moveToFirst()) LyricsData(it.getString(0), it.getString(1), it.getString(2), it.getLong(3)) else null
        }
    }

    fun loadLyricsLines(parentId: Long): List<LyricsData> {
        database.rawQuery("SELECT lyrics, artist, title, _id FROM lyrics_lines WHERE parent_id = ? ORDER BY _id", arrayOf(parentId.toString())).use {
            val result = ArrayList<LyricsData>(it.count)
            while (it.moveToNext()) result.add(LyricsData(it.getString(0), it.getString(1), it.getString(2), it.getLong(3)))
            return result
        }
    }

    /** Keeps the found variants under the track's row, which stays -1 until one is chosen. */
    fun saveSecondaryLyrics(lyricsList: List<LyricsData>, identifier: String) {
        if (getLyricsMainId(identifier) == null) saveLyricsMainId(-1, identifier)
        val parentId = findLyricsRowId(identifier)
        lyricsList.forEach { insertLine(it, parentId) }
    }

    fun deleteLyricsSecondary(identifier: String) {
        database.delete("lyrics_lines", "parent_id = ?", arrayOf(findLyricsRowId(identifier).toString()))
    }

    fun deleteLyricsMain(identifier: String) {
        val id = getLyricsMainId(identifier) ?: return
        if (id > 0) database.delete("lyrics_lines", "_id = ?", arrayOf(id.toString()))
        database.delete(lyricsTable, "$identifierColumn = ?", arrayOf(identifier))
    }

    private fun findLyricsRowId(identifier: String): Long? {
        database.rawQuery("SELECT _id FROM $lyricsTable WHERE $identifierColumn = ?", arrayOf(identifier)).use {
            return if (it.moveToFirst()) it.getLong(0) else null
        }
    }

    private fun insertLine(lyricsData: LyricsData, parentId: Long?): Long {
        val cv = ContentValues()
        cv.put("parent_id", parentId)
        cv.put("lyrics", lyricsData.lyrics)
        cv.put("artist", lyricsData.artist)
        cv.put("title", lyricsData.title)
        return database.insert("lyrics_lines", null, cv)
    }

    fun saveImage(key: String, path: String?, url: String?, isFromGallery: Boolean, hash: String?,
                  previewPath: String?, playlistPath: String?) {
        val cv = ContentValues()
        cv.put("key", key)
        cv.put("path", path)
        cv.put("url", url)
        cv.put("from_gallery", if (isFromGallery) 1 else 0)
        cv.put("hash", hash)
        cv.put("preview_path", previewPath)
        cv.put("playlist_path", playlistPath)
        database.insertWithOnConflict("images", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun findImageById(key: String) = findImage("key", key)

    fun getImagePathData(url: String) = findImage("url", url)

    fun hasImagePath(key: String) = !findImageById(key)?.imageCachedPath.isNullOrEmpty()

    private fun findImage(column: String, value: String): ImagePathData? {
        database.rawQuery("SELECT path, preview_path, hash, from_gallery, playlist_path FROM images WHERE $column = ?", arrayOf(value)).use {
            return if (it.moveToFirst())
                ImagePathData(it.getString(0), it.getString(1), it.getString(2), it.getInt(3) == 1, it.getString(4))
            else null
        }
    }

    /** After a tag edit, the saved cover and lyrics follow the track to its new artist and title. */
    fun updateAudio(audio: AbsAudio, newAudio: AbsAudio) {
        AudioKeyBuilder.keysForAudio(audio, false).zip(AudioKeyBuilder.keysForAudio(newAudio, false)).forEach { (old, new) ->
            database.execSQL("UPDATE OR REPLACE images SET key = ? WHERE key = ?", arrayOf(new, old))
        }
        database.execSQL("UPDATE OR REPLACE $lyricsTable SET $identifierColumn = ? WHERE $identifierColumn = ?",
                arrayOf(LyricsManager(newAudio).identifier, LyricsManager(audio).identifier))
    }

    /** The widget's saved presets; the first start offers the widget's current settings. */
    fun loadWidgetPrefs(widgetName: String): ArrayList<WidgetPrefData> {
        database.query("widget_prefs", WIDGET_COLUMNS, "widget = ?", arrayOf(widgetName), null, null, "_id").use {
            val result = ArrayList<WidgetPrefData>(it.count)
            while (it.moveToNext()) result.add(WidgetPrefData(it, widgetName))
            if (result.isEmpty()) result.add(WidgetPrefData(App.preferences, widgetName))
            return result
        }
    }

    fun replaceWidgetPrefs(widgetDatas: List<WidgetPrefData>, widgetName: String) {
        database.beginTransaction()
        database.delete("widget_prefs", "widget = ?", arrayOf(widgetName))
        for (data in widgetDatas) {
            val cv = ContentValues()
            cv.put("name", data.widgetName)
            cv.put("widget", widgetName)
            cv.put("background", data.backgroundColor)
            cv.put("art", data.artColor)
            cv.put("icons", data.iconsColor)
            cv.put("cover_show", data.coverShow)
            putTextGroup(cv, 0, data.textBold0, data.textColor0, data.textFont0, data.textSize0, data.textLine0, data.textItalic0)
            putTextGroup(cv, 1, data.textBold1, data.textColor1, data.textFont1, data.textSize1, data.textLine1, data.textItalic1)
            putTextGroup(cv, 2, data.textBold2, data.textColor2, data.textFont2, data.textSize2, data.textLine2, data.textItalic2)
            putTextGroup(cv, 3, data.textBold3, data.textColor3, data.textFont3, data.textSize3, data.textLine3, data.textItalic3)
            putTextGroup(cv, 4, data.textBold4, data.textColor4, data.textFont4, data.textSize4, data.textLine4, data.textItalic4)
            database.insert("widget_prefs", null, cv)
        }
        database.setTransactionSuccessful()
        database.endTransaction()
    }

    /** The notification's saved presets; the first start offers one preset of default values. */
    fun loadNotifPrefs(): ArrayList<NotifPrefData> {
        database.query("notif_prefs", NOTIF_COLUMNS, null, null, null, null, "_id").use {
            val result = ArrayList<NotifPrefData>(it.count)
            while (it.moveToNext()) result.add(NotifPrefData(it, 3))
            if (result.isEmpty()) result.add(NotifPrefData())
            return result
        }
    }

    fun saveNotifPrefs(dataList: List<NotifPrefData>) {
        database.beginTransaction()
        database.delete("notif_prefs", null, null)
        for (data in dataList) {
            val cv = ContentValues()
            cv.put("title", data.title)
            cv.put("background", data.backgroundColor)
            cv.put("art", data.artColor)
            cv.put("icons", data.iconsColor)
            putTextGroup(cv, 0, data.textBold0, data.notifTextColor0, data.textFont0, data.textSize0, data.textLine0, data.textItalic0)
            putTextGroup(cv, 1, data.textBold1, data.notifTextColor1, data.textFont1, data.textSize1, data.textLine1, data.textItalic1)
            putTextGroup(cv, 2, data.textBold2, data.notifTextColor2, data.textFont2, data.textSize2, data.textLine2, data.textItalic2)
            putTextGroup(cv, 3, data.textBold3, data.notifTextColor3, data.textFont3, data.textSize3, data.textLine3, data.textItalic3)
            database.insert("notif_prefs", null, cv)
        }
        database.setTransactionSuccessful()
        database.endTransaction()
    }

    private fun putTextGroup(cv: ContentValues, group: Int, bold: Boolean, color: Int, font: Int, size: Int, line: Int, italic: Boolean) {
        cv.put("bold$group", bold)
        cv.put("color$group", color)
        cv.put("font$group", font)
        cv.put("size$group", size)
        cv.put("line$group", line)
        cv.put("italic$group", italic)
    }

    companion object {
        const val DB_NAME = "others.db"
        const val lyricsTable = "lyrics"
        const val identifierColumn = "identifier"

        private fun textColumns(groups: Int) = (0 until groups).flatMap { listOf("bold$it", "color$it", "font$it", "size$it", "line$it", "italic$it") }

        /** Column order read by WidgetPrefData(Cursor, String) and NotifPrefData(Cursor, 3). */
        private val WIDGET_COLUMNS = (listOf("name", "widget", "background", "art", "icons", "cover_show") + textColumns(5)).toTypedArray()
        private val NOTIF_COLUMNS = (listOf("title", "background", "art", "icons") + textColumns(4)).toTypedArray()

        /** The cover cache's path and url for a track whose cover was searched for and not found. */
        fun notFoundValue() = "not_found"

        fun versionCrossed(oldVersion: Int, newVersion: Int, version: Int) = oldVersion < version && version <= newVersion
    }
}

val othersDb: OthersDB
    get() = OthersDbHolder.getOthersDb()
