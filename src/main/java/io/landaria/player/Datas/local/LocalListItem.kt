/*
 * Holds a list row's title, track count and icon resource, and provides the shared sort and limit
 * helpers for the SQL queries. getSortOrder calls getSortNames2 to pick a preference key and a
 * default for a screen, then maps the stored position to an ORDER BY clause. getLimitClause
 * supplies the LIMIT suffix for raw queries.
 */
package io.landaria.player.Datas.local

import android.content.SharedPreferences
import io.landaria.player.Datas.BaseItem
import io.landaria.player.Datas.TitledItem
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.menu.AppSettings

abstract class LocalListItem(private val title: String, val trackCount: Int, private val iconRes: Int) :
        BaseItem(), TitledItem {

    /**
     * Copies only the title; subclasses such as LocalAlbum call this and then add their own
     * fields.
     */
    override fun setState(state: AbsState<*>) {
        state.title = title
    }

    val title3: String
        get() = title

    /** The name the row shows: the album, artist, genre or playlist. */
    override fun getTitle(): String = title

    /**
     * Returns the icon resource id, and count returns the same value through position.
     */
    override fun getPosition(): Int
        = iconRes

    override fun getAlbum(): String
        = title

    override val count: Int
        get() = position

    override val path: String
        get() = title

    companion object {

        /**
         * Readable from anywhere but settable only here; LocalAlbum puts it between the track
         * count and its second number.
         */
        var separator = "\u2022"
            private set

        fun getSortOrder(preferences: SharedPreferences, item: Int, postfix: String? = null): String? {
            // Example: ALL_ALBUMS_ID with no postfix reads "sortAlbumInner_pos" with default 6,
            // which gives "track".
            val (settingName, defaultSort) = getSortNames2(item, postfix)
            val sortId = preferences.getInt("sort${settingName}_pos", defaultSort)
            AppLogger.verbose("sort: getSortOrderForTracks sortId $sortId, sortNames ${Pair(settingName, defaultSort)}")
            return when (sortId) {
                // For playlist files, position 0 or an unknown position returns null, so the query
                // applies no ORDER BY.
                0 -> if (item == AppSettings.ALL_PLAYLISTS_FILES_ID) null else "date_added"
                1 -> "artist, album COLLATE NOCASE"
                2 -> "title COLLATE NOCASE"
                3 -> "album COLLATE NOCASE"
                4 -> "composer COLLATE NOCASE"
                5 -> "parent COLLATE NOCASE"
                6 -> "track"
                7 -> "_data COLLATE NOCASE"
                else -> if (item == AppSettings.ALL_PLAYLISTS_FILES_ID) null else "date_added"
            }
        }

        /**
         * The leading space lets the result be appended directly after the ORDER BY clause.
         */
        fun getLimitClause(limit: Int): String = if (0 == limit) "" else " limit $limit"

        fun getSortNames2(item: Int, postfix: String?): Pair<String, Int> {
            var itemS = ""
            var defaultSort = 2
            // An item that matches no branch keeps an empty name and default 2 (title), so its key
            // becomes "sort_pos"; genres keep default 2 under their own name.
            when (item) {
                AppSettings.ALL_ARTISTS_ID -> {
                    itemS = "ArtistInner"
                    defaultSort = 0
                }
                AppSettings.ALL_ALBUMS_ID -> {
                    itemS = "AlbumInner"
                    defaultSort = 6
                }
                AppSettings.ALL_FOLDERS_ID -> {
                    itemS = "Folder"
                    defaultSort = 6
                }
                AppSettings.ALL_PLAYLISTS_ID, AppSettings.ALL_PLAYLISTS_FILES_ID -> {
                    itemS = "PlaylistInner"
                    defaultSort = 0
                }
                AppSettings.ALL_GENRES_ID -> {
                    itemS = "GenreInner"
                }
            }
            // The postfix extends the key; for example, "Folder" with postfix "X" reads
            // "sortFolderX_pos".
            if (postfix != null) {
                itemS += postfix
            }

            AppLogger.verbose("sort: getSortNames() itemS = $itemS, item = $item $postfix")
            return Pair(itemS, defaultSort)
        }

    }

}
