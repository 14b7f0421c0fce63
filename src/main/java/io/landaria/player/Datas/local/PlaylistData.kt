/*
 * Models a user playlist as an ArtistItem whose totals come from that playlist's own table, named
 * playlist followed by its row id; the playlists table holds ids, names and hidden flags.
 * loadPlaylists runs queryPlaylists and passes each row through fromCursor to loadPlaylist, which
 * reads the totals. setState hands the row id and hidden flag to the LocalState that opens the
 * playlist.
 */
package io.landaria.player.Datas.local

import android.database.Cursor
import android.database.SQLException
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Helpers.playlistDB

class PlaylistData(title: String, productCount: Int, iconId: Int, duration: Int, albumCount: Int,
									   covers: Observable<Set<String>>, rowId: Long, val isHidden: Boolean) :
		ArtistItem(title, productCount, iconId, duration, albumCount, covers.map { it.toList() }, rowId) {

	override fun setState(state: AbsState<*>) {
		// The state must be a LocalState or the cast throws ClassCastException; path carries the
		// row id as text, and addValue is 1 for a hidden playlist and 0 otherwise.
		super.setState(state)
		with(state as LocalState) {
			path = rowId.toString()
			addValue = if (isHidden) 1 else 0
		}
	}

	/** The playlist's row id in the playlists table. */
	val id: Long
		get() = rowId

	companion object {

		private fun getCoverUrls(id: Long, limit: Int): Observable<Set<String>> {
			return MediaCursorUtils.loadExistingPaths(limit) {
				playlistDB.db.rawQuery("select album,artist,title,_data from " + "'playlist" + id + "'", null)
			}
		}

		private fun loadPlaylist(id: Long, title: String, hidden: Boolean, covers: Int): PlaylistData {
			try {
				// Column 1 is the track count, column 2 the total duration and column 0 the
				// distinct album count, matching the constructor order of productCount, duration
				// and albumCount.
				val cursor = playlistDB.db.rawQuery("select count(DISTINCT album),count(_data),sum(duration) from " + "'playlist" + id + "'" + " limit 1", null)
				try {
					cursor.moveToFirst()
					return PlaylistData(
							title,
							cursor.getInt(1),
							R.attr.list_search_icon_playlist_default,
							cursor.getInt(2),
							cursor.getInt(0),
							getCoverUrls(id, covers),
							id,
							hidden
					)
				} finally {
					cursor.close()
				}
			} catch (e: SQLException) {
				// A failing query, such as one on a missing playlist table, still yields an entry
				// with zero totals and covers that emit the error, and the entry is always marked
				// not hidden.
				return PlaylistData(title, 0, R.attr.list_search_icon_playlist_default, 0, 0, Observable.error(e), id, false)
			}
		}

		fun queryPlaylists(filter: String, type: Int, equals: Boolean = false): Cursor {
			val filterQuery: String
			val filterArg: String
			if (equals) {
				filterQuery = "="
				filterArg = filter
			} else {
				filterQuery = "LIKE"
				filterArg = "%$filter%"
			}
			// With equals, the name must match exactly; otherwise any name containing filter
			// matches. The newest playlists come first.
			val query = "SELECT * FROM playlists" +
					" WHERE playlist $filterQuery ?" +
					" ORDER BY added_at DESC" +
					getLimitClause(type)
			return playlistDB.db.rawQuery(query, arrayOf(filterArg))
		}

		fun fromCursor(cursor: Cursor, countLimit: Int): PlaylistData {

			// Relies on SELECT * returning id, name and hidden flag as the first three columns; a
			// playlist counts as hidden only when the flag is exactly 1.
			return loadPlaylist(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) == 1, countLimit)
		}

		/**
		 * equals = true makes this an exact name match, giving null when no playlist has that
		 * name.
		 */
		fun findByName(name: String, type: Int = 4) = loadPlaylists(name, 1, type, true).firstOrNull()

		fun loadPlaylists(filter: String?, type: Int, countCovers: Int, equals: Boolean = false): List<PlaylistData> {
			val cursor = queryPlaylists(filter ?: "", type, equals)
			try {
				val result = ArrayList<PlaylistData>(cursor.count)
				if (cursor.moveToFirst()) {
					do {
						val item = fromCursor(cursor, countCovers)
						result.add(item)
					} while (cursor.moveToNext())
				}
				return result
			} finally {
				cursor.close()
			}
		}
	}
}
