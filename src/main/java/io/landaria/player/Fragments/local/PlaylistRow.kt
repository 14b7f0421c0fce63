/*
 * Builds a playlist row from cursor columns 0 to 3. The track count is looked up by name only when
 * initTrackCount is true, and is 0 otherwise. extra is accepted by the constructor but not stored.
 */
package io.landaria.player.Fragments.local

import android.database.Cursor
import io.landaria.player.Helpers.getPlaylistDB2

class PlaylistRow(
        val playlistId: String,
        val name: String,
        val path: String,
        extra: Int,
        val trackCount: Int
) {

    companion object {
        fun fromCursor(cursor: Cursor, initTrackCount: Boolean = false): PlaylistRow {
            val name = cursor.getString(1)
            val playlistId = cursor.getString(0)
            val path = cursor.getString(2)
            val extra = cursor.getInt(3)
            val trackCount = if (initTrackCount) getPlaylistDB2().countTracksInFolder(name) else 0

            return PlaylistRow(playlistId, name, path, extra, trackCount)
        }
    }

}
