/*
 * Moves the saved local playback state to the neighbouring artist, album, genre, folder or
 * playlist, and loads that item's tracks. A LocalState is read from App.preferences at
 * construction, and each step rewrites its title, path or addValue in place. getNextList returns
 * that state together with the loaded audios. When a search passes the end of its list it wraps
 * back to the starting edge and sets isEnd, which getNextList turns into a stop if stopRequested
 * is true.
 */
package io.landaria.player.Services

import android.database.Cursor
import io.landaria.player.App
import io.landaria.player.Datas.local.CoverEntry
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.local.ArtistItem
import io.landaria.player.Datas.local.GenreData
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.getPlaylistDB2
import io.landaria.player.menu.AppSettings

class NextListGetter(private val reverse: Boolean, private val stopRequested: Boolean) {

    /**
     * Carries the reason getNextList failed, so callers can tell a stop, missing data and repeated
     * empty items apart.
     */
    class NextListException(val reason: Reason) : Exception() {
        enum class Reason {
            StoppedException,
            GettingDataException,
            TooManyAttemptsException,
            Unknown
        }
    }

    open class IndexHolder(val index: Int)
    class NextListResult(index: Int,
                         val audios: AbsAudios<*>,
                         val state: LocalState) : IndexHolder(index)

    /**
     * Owned by this instance and mutated by every advance step. The same object is handed out in
     * the result.
     */
    private val state: LocalState = LocalState(App.preferences)
    /**
     * Set when a search wraps past the last entry and never cleared, so a single wrap marks the
     * whole getNextList call.
     */
    private var isEnd = false

    init {
        // Throws unless the last saved section is this state's plugin. The next item's list is
        // unmodified, so getAudios reads the section's own tracks.
        if (AbsState.lastSavedSection != state.pluginId) {
            throw IllegalStateException("onChangeTrackNextMode savedItemPhone = ${state.item} " + "lastSavedSection = ${AbsState.lastSavedSection}")
        }
        state.queueModified = 0
    }

    /**
     * Playlists store the row id as text in path so the next lookup can compare it with
     * CoverEntry.rowId. addValue holds the enabled flag as 1 or 0.
     */
    private fun applyPlaylistItem(playlistData: CoverEntry) {
        state.title = playlistData.path
        state.addValue = if (playlistData.isEnabled) 1 else 0
        state.path = playlistData.rowId.toString()
    }

    private fun getNextItemArtistAlbumGenre(
            cursorProvider: () -> Cursor,
            matchPath: Boolean = false,
            invertOrder: Boolean = false,
            converter: ((columnnIndex: Int, value: String?) -> String?)? = null
    ): Boolean {
        if (state.title == null) return false

        val c = cursorProvider.invoke()
        // The direction flag is !reverse, flipped when invertOrder is set, as it is for the album
        // sort preference.
        val moveHelper = CursorMoverFactory.createCursorMover(
                if (invertOrder) reverse else !reverse
        )

        // A converter result of null falls back to the raw column text.
        fun getColumnValue(cursor: Cursor, columnIndex: Int): String? = converter?.let {
            return it(columnIndex, cursor.getString(columnIndex)) ?: cursor.getString(columnIndex)
        } ?: cursor.getString(columnIndex)

        if (moveHelper.moveToEdge(c)) {
            do {
                val currentAlbum = getColumnValue(c, 0)
                // Column 0 must equal the saved title. With matchPath, column 1 must also equal
                // the saved path, so two albums that share a name but not their artists stay
                // distinct.
                if (state.title == currentAlbum &&
                        (matchPath.not() || state.path == getColumnValue(c, 1))) {
                    if (moveHelper.move(c)) {
                        state.title = getColumnValue(c, 0)
                        if (matchPath)
                            state.path = getColumnValue(c, 1)
                    } else {
                        moveHelper.moveToEdge(c)
                        isEnd = true
                        state.title = getColumnValue(c, 0)
                        if (matchPath)
                            state.path = getColumnValue(c, 1)
                    }
                    c.close()
                    return true
                }
            } while (moveHelper.move(c))
        }
        c.close()
        return false
    }

    private fun nextItemInPlaylist(): Boolean {
        // In playlist mode an empty path means there is no current playlist to advance from.
        if (state.item == AppSettings.ALL_PLAYLISTS_ID) {
            if (state.path.isNullOrEmpty()) return false
        }

        val moveHelper = CursorMoverFactory.createCursorMover(!reverse)
        val c = PlaylistData.queryPlaylists("", 0)
        try {
            if (moveHelper.moveToEdge(c)) {
                do {
                    val playlistData = CoverEntry.fromCursor(c)
                    if (state.path!!.toLong() == playlistData.rowId) {
                        if (moveHelper.move(c).not()) {
                            moveHelper.moveToEdge(c)
                            isEnd = true
                        }
                        // Reading the row after the move picks the neighbour, or the starting-edge
                        // row when the search wraps.
                        applyPlaylistItem(CoverEntry.fromCursor(c))
                        return true
                    }
                } while (moveHelper.move(c))
            }
            return false
        } finally {
            c.close()
        }
    }

    private fun nextItemInFolders(): Boolean {
        val currentFolderPath = state.path ?: return false
        val db = getPlaylistDB2()
        // Subfolders are listed under the folder found for the current path, ordered by !reverse,
        // and the current folder is then located among them by name.
        val folderId = db.findFolderByPath(currentFolderPath).playlistId
        var isThisFolder = false

        val folders = db.getSubfolders(folderId, !reverse)
        for (f in folders) {
            val folder = f.name
            if (!isThisFolder) {
                if (state.path == folder) {
                    isThisFolder = true
                }
            } else {
                // next folder
                val hasTracks = db.countTracksInFolder(folder) > 0
                if (hasTracks) {
                    state.path = folder
                    if (state.item == AppSettings.ALL_FOLDERS_FILE_ID) {
                        state.title = f.path
                    }
                    return true
                }
            }
        }
        isEnd = true // we have nothing in loop to select => it is end
        // The wrap runs only when the current folder was found. It can select the current folder
        // again if that folder alone has tracks, e.g. from c in [a, b, c] the result is a.
        if (isThisFolder) {
            // start from root loop
            for (f in folders) {
                val folder = f.name
                val count = db.countTracksInFolder(folder)
                AppLogger.verbose("loop: iterate over next folder from start path = $folder count = $count")
                if (count > 0) {
                    state.path = folder
                    if (state.item == AppSettings.ALL_FOLDERS_FILE_ID) {
                        state.title = f.path
                    }
                    return true
                }
            }
        }
        return false
    }


    private fun nextItemData(): Boolean {
        val mode = state.item
        when {
            mode == AppSettings.ALL_ARTISTS_ID -> return getNextItemArtistAlbumGenre(
                    {ArtistItem.queryArtistSummary("", -1) }
            )
            mode == AppSettings.ALL_ALBUMS_ID -> {
                // For genre and artist contexts the album query is narrowed by state.param or
                // state.path. Otherwise those filters are null.
                val composer = if (state.addValue == AppSettings.ALL_GENRES_ID) state.param else null
                val genre = if (state.addValue == AppSettings.ALL_GENRES_ID) "composer" else null

                val artist = if (state.addValue == AppSettings.ALL_ARTISTS_ID) state.path else null
                val isAlbumArtist = if (state.addValue == AppSettings.ALL_ARTISTS_ID) true else null
                return getNextItemArtistAlbumGenre(
                        {
                            // Column 1 concatenates the album's artists with the divider. The
                            // converter splits and deduplicates it so it can be compared with
                            // state.path.
                            LocalAlbum.queryAlbums(cols = "album,IFNULL(GROUP_CONCAT(artist, '_ARTIST_DIVIDER_'), '')",
                                    parentContext = artist,
                                    contextAlbum = composer,
                                    contextName = genre,
                                    topCheck = isAlbumArtist)
                        },
                        matchPath = true,
                        invertOrder = App.preferences.getBoolean("sortAlbums_top_check", false),
                        converter = { columnIndex, str ->
                            if (columnIndex == 0 || str == null) str
                            else str
                                    .split("_ARTIST_DIVIDER_")
                                    .distinct()
                                    .toMutableList()
                                    .let(LocalAlbum::joinArtists)
                        }
                )
            }
            mode == AppSettings.ALL_GENRES_ID -> return getNextItemArtistAlbumGenre(
                    { GenreData.queryComposers(null, 0) }
            )
            mode == AppSettings.ALL_FOLDERS_ID || mode == AppSettings.ALL_FOLDERS_FILE_ID -> {
                return nextItemInFolders()
            }
            mode == AppSettings.ALL_PLAYLISTS_ID -> return nextItemInPlaylist()
        }
        // An unrecognised mode yields false, which getNextList reports as GettingDataException.
        return false
    }

    fun getNextList(): NextListResult {
        var info: AbsAudios<*>? = null
        // The range 0..maxReachCount is inclusive, so with maxReachCount 2 up to three items are
        // tried. An item with no tracks makes the loop advance to the next one.
        for (i in 0..maxReachCount) {
            if (nextItemData() == false)
                throw NextListException(NextListException.Reason.GettingDataException)
            // The stop check comes before tracks are loaded, so a wrapped list is rejected without
            // querying audios.
            if (stopRequested && isEnd) {
                throw NextListException(NextListException.Reason.StoppedException)
            }
            info = state.getAudios()
            if (info.size != 0) break
            if (i == maxReachCount) {
                throw NextListException(NextListException.Reason.TooManyAttemptsException)
            }
        }

        if (info == null || info.size == 0)
            throw NextListException(NextListException.Reason.GettingDataException)
        // Forward mode returns the last track index and reverse mode returns 0; e.g. five tracks
        // in forward mode give 4.
        return NextListResult(if (!reverse) info.size - 1 else 0, info, state)
    }

    companion object {
        private val maxReachCount = 2
    }

}
