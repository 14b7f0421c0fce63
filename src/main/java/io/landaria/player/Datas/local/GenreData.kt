/*
 * Models a genre as an ArtistItem built from the composer column of the alltracks table.
 * queryComposersFiltered aggregates tracks per composer, fromCursor turns each row into a
 * GenreData with its covers, and loadComposers runs the query and collects the rows, closing the
 * cursor even on failure. loadTracks fetches the tracks of one genre.
 */
package io.landaria.player.Datas.local

import android.database.Cursor
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.Utils.genreOrUnknown
import io.landaria.player.menu.AppSettings

open class GenreData(title: String, productCount: Int, iconId: Int, duration: Int, albumCount: Int, covers: Observable<Set<String>>, rowId: Long) :
		ArtistItem(title, productCount, iconId, duration, albumCount, covers.map { it.toList() }, rowId) {

	override val path: String get() = genreOrUnknown(title3)

	/** Genres have no table of their own; rowId is the hash of the composer name. */
	fun genreId(): Long = rowId

	companion object {

		private fun getCoverUrls(composer: String, limit: Int): Observable<Set<String>> {
			// The query is passed as a lambda, so loadExistingPaths decides when it runs; the
			// composer match here is exact, unlike in loadTracks.
			return MediaCursorUtils.loadExistingPaths(limit) {
				playlistDB.db.rawQuery("select album,artist,title,_data from alltracks" + " where composer = ?", arrayOf(composer))
			}
		}

		fun queryComposers(filter: String?, type: Int): Cursor =
				queryComposersFiltered(filter ?: "", "composer,sum(duration),count(composer),count(DISTINCT album)", type)

		fun queryComposersFiltered(filter: String, columns: String, type: Int): Cursor {
			// Groups compare case-insensitively, so Rock and rock form one row. The filter is a
			// substring match, so an empty filter keeps every group. queryComposers selects
			// composer, total duration, track count and distinct album count in that order.
			val query = "SELECT " + columns +
					" FROM alltracks" +
					" GROUP BY lower(composer)" +
					" HAVING composer LIKE ?" +
					" ORDER BY composer COLLATE NOCASE ASC" +
					getLimitClause(type)
			return playlistDB.db.rawQuery(query, arrayOf("%$filter%"))
		}

		fun fromCursor(cursor: Cursor, countLimit: Int): GenreData? {
			// Column 2 becomes the track count and column 1 the duration, following the column
			// order of queryComposers.
			val title = cursor.getString(0)
			return GenreData(
					title,
					cursor.getInt(2),
					R.attr.list_search_icon_genre_default,
					cursor.getInt(1),
					cursor.getInt(3),
					getCoverUrls(title, countLimit),
					title.hashCode().toLong()
			)
		}

		fun loadTracks(composer: String): ArrayList<LocalAudio> {
			// The composer is used as a LIKE pattern with NOCASE, so case is ignored and any % or
			// _ in a name acts as a wildcard; the order comes from the genre sort preference.
			val cursor = playlistDB.db.query("alltracks", PlaylistDB.getColumns(), "composer like ? COLLATE NOCASE", arrayOf(composer),
					null, null, getSortOrder(App.preferences, AppSettings.ALL_GENRES_ID))
			val result = LocalAudio.fromCursor(cursor, App.preferences.getBoolean("sortGenre_check", false))
			cursor.close()
			return result
		}

		fun loadComposers(filter: String, type: Int, countCovers: Int): List<GenreData> {
			val cursor = queryComposers(filter, type)
			try {
				val result = ArrayList<GenreData>(cursor.count)
				if (cursor.moveToFirst()) {
					do {
						val item = fromCursor(cursor, countCovers) ?: continue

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
