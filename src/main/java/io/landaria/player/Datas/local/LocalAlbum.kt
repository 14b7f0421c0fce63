/*
 * Represents one album row of the local library and loads album lists and album track lists from
 * the alltracks table of the playlist database. queryAlbums groups tracks into albums, and
 * fromCursor turns each grouped row into a LocalAlbum whose cover lookup is deferred into an
 * Observable; getAlbums drives that loop and closes the cursor. queryAlbumTracks selects the
 * tracks of one album, and countTracks and getAlbumTracks read that cursor as a count or as
 * LocalAudio items. When topCheck is null, both queries read the same "sortAlbums_top_check_add"
 * preference, which splits albums by artist as well as by name.
 */
package io.landaria.player.Datas.local

import android.database.Cursor
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.getPlaylistDB2
import io.landaria.player.Utils.AudioKeyBuilder
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.albumOrUnknown
import io.landaria.player.Utils.artistOrUnknown
import io.landaria.player.Utils.textOrResource
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.menu.AppSettings
import java.util.concurrent.Callable

/**
 * The superclass keeps albumName as its title, so getAlbum yields the album name while getTitle
 * here yields the artist text.
 */
class LocalAlbum(
        val albumName: String,
        tracks: Int,
        icon: Int,
        private var artistName: String,
        private val songCount: Int,
        private val coverSource: Observable<String>,
        val artists: List<String>
): LocalListItem(albumName, tracks, icon) {

    fun setArtistName(artistName: String) {
        this.artistName = artistName
    }

    override fun getTitle() = artistName

    override fun getArtist() = artistName

    override fun getCovers(): io.reactivex.Observable<String> = coverSource

    /**
     * The base call stores the album name as the state title. The cast then requires a LocalState
     * and throws ClassCastException otherwise; the state's path is set to the joined artist text.
     */
    override fun setState(state: AbsState<*>) {
        super.setState(state)
        (state as LocalState).path = getTitle()
    }

    override fun getGenre(): String {
            // songCount is filled by fromCursor from the fifth cursor column, which is year in the
            // default columns, and zero leaves out the suffix. Example: trackCount 12 and
            // songCount 1999 give "<tracks label>: 12 • 1999", while songCount 0 gives "<tracks
            // label>: 12".
            val sb = if (songCount == 0) "" else " ${LocalListItem.separator} $songCount"
            return ThemeUtils.getString(R.string.tracks) + ": $trackCount" + sb
        }

    override val coverUrl: Observable<String>
        get() {
            return covers
        }

    override val subtitle: String
        get() {
            return albumOrUnknown(albumName)
        }

    /**
     * Derived from the artist text rather than the album name used by the base class.
     */
    override val path get() = artistOrUnknown(getTitle())

    companion object {
        // fromCursor reads these columns by index: 0 album, 1 artists joined with the divider
        // (empty when every artist is null), 2 file path, 3 grouped track count, 4 year.
        private var ALBUM_COLUMNS = "album,IFNULL(GROUP_CONCAT(artist, '_ARTIST_DIVIDER_'), ''),_data,count(album),year"

        fun getColumns() = ALBUM_COLUMNS

        // Maps the stored position to an ORDER BY clause for the album list; the default 2 sorts
        // by album name ignoring case, and any unknown position falls back to date added.
        fun getSortColumn() = when (val sortRes = App.preferences.getInt("sortAlbums_top_pos", 2)) {
            0 -> "date_added"
            1 -> "artist, album COLLATE NOCASE"
            2 -> "album COLLATE NOCASE"
            3 -> "year COLLATE NOCASE"
            else -> "date_added"
        }

        /**
         * Возвращает курсор на выборку списка альбомов, название которых содержит данную строку
         * @param artistName подстрока в названии альбома
         * @return курсор на итоговую выборку
         */
        fun queryAlbums(
                artistName: String? = null,
                cols: String = getColumns(),
                limit: Int = 0,
                parentContext: String? = null,
                contextAlbum: String? = null,
                contextName: String? = "composer",
                hideUnknown: Boolean = false,
                topCheck: Boolean? = null
        ): Cursor {
            // Each filter appends its placeholder and its argument in the same order, so args
            // stays aligned with the ? marks. A null search becomes "%%", which matches any
            // non-null album.
            val context = StringBuilder("album LIKE ? AND album is not null")
            var args = mutableListOf("%${artistName ?: ""}%")
            // An explicit topCheck overrides the stored preference.
            val isAddTop = topCheck ?: App.preferences.getBoolean("sortAlbums_top_check_add", false)
            if (isAddTop && parentContext != null) {
                context.append(" AND artist = ? COLLATE NOCASE")
                args.add(parentContext)
            }

            if (contextAlbum != null && contextName != null) {
                // contextName goes into the SQL text as a column name and is not bound, so it must
                // name a column of alltracks. contextAlbum is matched with LIKE, so any % or _ in
                // it acts as a wildcard.
                context.append(" AND $contextName like ? COLLATE NOCASE")
                args.add(contextAlbum)
            }

            if (hideUnknown) {
                context.append(" AND album != ?")
                args.add("")
            }

            // Grouping on lowercased, trimmed names merges "Abbey Road" and " abbey road" into one
            // row; with the artist split on, the same album by two artists gives two rows.
            val groupBy = StringBuilder("lower(trim(album))")
             if (isAddTop) {
                 groupBy.append(",lower(trim(artist))")
             }

            val mainDb = getPlaylistDB2().db2
            // getLimitClause supplies its own leading space, so limit 0 adds nothing and 20 adds "
            // limit 20".
            return mainDb.rawQuery("SELECT $cols FROM alltracks WHERE $context GROUP BY $groupBy ORDER BY ${getSortColumn()}${LocalListItem.getLimitClause(limit)}",
                    args.toTypedArray()
            )
        }

        fun countTracks(albumName: String, artistName: String?, topCheck: Boolean?): Int {
            // COUNT(*) is the only column, so the cursor holds a single row; a missing row still
            // returns 0, and the cursor is closed on every path.
            val cur = queryAlbumTracks(albumName, artistName, topCheck, arrayOf("COUNT(*)"))
            try {
                if (cur.moveToFirst()) {
                    return cur.getInt(0)
                }
                return 0
            } finally {
                cur.close()
            }
        }

        fun countAlbumTracks(audio: AbsAudio, topCheck: Boolean?): Int {
            // The audio's album must be non-null, or the !! throws NullPointerException.
            return countTracks(audio.album!!, audio.artist, topCheck)
        }

        fun queryAlbumTracks(
                albumName: String,
                artistName: String?,
                topCheck: Boolean? = null,
                cols: Array<String>,
                contextAlbum: String? = null,
                contextName: String? = "composer"
        ): Cursor {

            val args = ArrayList<String>()
            var context: String

            var topCheckFlag = topCheck
            if (topCheckFlag == null) {
                topCheckFlag = App.preferences.getBoolean("sortAlbums_top_check_add", false)
            }

            // An empty name does not use LIKE; it selects tracks whose album column is empty or
            // holds the text "null".
            if (albumName.isEmpty()) {
                context = "(album = ? or album = ?)"
                args.add("null")
                args.add("")
            } else {
                // LIKE without % markers matches the whole name ignoring case, though % and _
                // inside the name still act as wildcards.
                context = "album like ? COLLATE NOCASE"
                args.add(albumName)
            }

            if (topCheckFlag && artistName != null) {
                context += " AND artist COLLATE NOCASE = ?"
                args.add(artistName)
            }

            if (contextAlbum != null && contextName != null) {
                context += " AND $contextName like ?"
                args.add(contextAlbum)
            }

            // Tracks follow the album-inner sort setting, which defaults to track number (see
            // getSortOrder).
            val mainDb = getPlaylistDB2().db2
            return mainDb.query(
                    "alltracks",
                    cols,
                    context,
                    args.toTypedArray(),
                    null,
                    null,
                    getSortOrder(App.preferences, AppSettings.ALL_ALBUMS_ID)
            )
        }

        fun fromCursor(cursor: Cursor, isFullCover: Boolean = false): LocalAlbum? {
            val name = cursor.getString(0)

            val path = cursor.getString(2)
            // Splits the concatenated artists, drops duplicates and sorts them, so
            // "B_ARTIST_DIVIDER_A_ARTIST_DIVIDER_B" becomes [A, B].
            val artists = cursor.getString(1).split("_ARTIST_DIVIDER_").distinct().sorted()

            // An album without a name gets an empty cover at once. Otherwise the lookup runs only
            // when the Observable is subscribed, and a missing cover is emitted as an empty string
            // because fromCallable may not return null.
            val covers = if (name.isNullOrEmpty()) {
                Observable.just("")
            } else {
                Observable
                        .fromCallable(Callable {
                            val cover = CoverUtils.findCover(
                                    AudioKeyBuilder.buildKeysForList(artists, null, name, false),
                                    CoverUtils.createPathResolver(path),
                                    if (isFullCover) 1 else 2
                            )
                            cover ?: ""
                        })
                        .applySchedulers()
            }

            // Column 3, the grouped count, becomes the track count, and column 4 (year in the
            // default columns) becomes songCount.
            return LocalAlbum(
                    name,
                    cursor.getInt(3),
                    R.attr.list_search_icon_album_default,
                    joinArtists(artists),
                    cursor.getInt(4),
                    covers,
                    artists
            )
        }

        fun joinArtists(artists: List<String>): String {
            // The list must hold at least one element, and split in fromCursor always yields one.
            // A single artist is returned as stored; two or more are each passed through
            // textOrResource with the unknown string and joined with ", ", so [A, B] gives "A, B".
            return if (artists.size <= 1) artists[0]
            else artists.map { textOrResource(it, R.string.unknown) }.joinToString(", ")
        }

        fun getAlbums(
                albumName: String? = null,
                limit: Int = 0,
                parentContext: String? = null,
                contextAlbum: String? = null,
                contextName: String? = "composer",
                topCheck: Boolean? = null,
                isFull: Boolean = true
        ): ArrayList<LocalAlbum> {

            val cur = queryAlbums(albumName, limit = limit, parentContext = parentContext,
                    contextAlbum = contextAlbum, contextName = contextName, topCheck = topCheck)

            // Capacity is sized from the cursor row count.
            val ret = ArrayList<LocalAlbum>(cur.count)

            try {
                val sortTop = App.preferences.getBoolean("sortAlbums_top_check", false)

                // With "sortAlbums_top_check" set, the cursor is read from the last row to the
                // first, which reverses the SQL order without running a second query.
                if (sortTop) {
                    if (cur.moveToLast()) {
                        do {
                            // The elvis continue skips a null result, and the cursor still
                            // advances through the while condition.
                            ret.add(fromCursor(cur, isFull) ?: continue)
                        } while (cur.moveToPrevious())
                    }
                } else {
                    if (cur.moveToFirst()) {
                        do {
                            ret.add(fromCursor(cur, isFull) ?: continue)
                        } while (cur.moveToNext())
                    }
                }
            } finally {
                cur.close()
            }

            return ret
        }

        fun getAlbumTracks(
                albumName: String,
                artistName: String?,
                topCheck: Boolean? = null,
                contextAlbum: String? = null,
                contextName: String? = "composer"
        ): ArrayList<LocalAudio> {
            val cursor = LocalAlbum.queryAlbumTracks(albumName, artistName, topCheck,
                    PlaylistDB.schema.trackColumns(), contextAlbum, contextName)
            try {
                // The "sortAlbum_check" preference is passed to LocalAudio.fromCursor, and the
                // cursor is closed once the list is built.
                return LocalAudio.fromCursor(cursor, App.preferences.getBoolean("sortAlbum_check", false))
            } finally {
                cursor.close()
            }
        }
    }
}
