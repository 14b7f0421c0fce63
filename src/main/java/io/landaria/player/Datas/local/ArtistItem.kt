/*
 * Builds artist list entries from the alltracks table and resolves local cover paths for each
 * artist only when asked. The companion queries one summary row per artist, grouped
 * case-insensitively, and turns each row into an ArtistItem via fromCursor. fromCursor also counts
 * the artist's albums with a second query and wraps cover lookup in an Observable. That lookup
 * runs only on subscription: CoverLoader scans the artist's albums, then single tracks, until it
 * holds coversMax existing cover files. loadTracks separately fetches one artist's full track rows
 * in the saved sort order.
 */
package io.landaria.player.Datas.local

import android.database.Cursor
import android.net.Uri
import io.dropp.player.R
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.landaria.player.App
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.playlistDB2
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.isEmptyOrSpecial
import io.landaria.player.Utils.artistOrUnknown
import io.landaria.player.Utils.formatDuration
import io.landaria.player.Utils.isUnknownOrEmpty
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.menu.AppSettings
import java.io.File
import java.util.HashSet
import java.util.concurrent.Callable

/**
 * duration is the summed track duration from the summary row; an albumCount or trackCount of -1
 * makes subtitle or getDetails return null.
 */
open class ArtistItem(
        title: String, trackCount: Int, iconRes: Int,
        // source:
        // + artist list: select artist, sum(duration), count(artist), _id
        // + cover: albums by artist
        private val duration: Int, val albumCount: Int,
        private val covers: Observable<List<String>>, val rowId: Long) : LocalListItem(title, trackCount, iconRes) {

    override val subtitle: String? get() =
            if (albumCount == -1) null else "${ThemeUtils.getString(R.string.albums)}: $albumCount"

    override fun getDetails(): String? =
            if (trackCount == -1) null else "${ThemeUtils.getString(R.string.tracks)}: $trackCount — ${durationText}"

    /**
     * Emits only the first path of the cover list, or the marker "#empty_track" when the list is
     * empty; getCovers2 exposes the whole list.
     */
    override fun getCovers(): Observable<String> = covers.map(FirstItemMapper)
    override fun getCoverForList(): Observable<String> = getCovers()
    fun getCovers2(): Observable<List<String>> = covers
    val durationText: String
        get() = formatDuration(duration)

    override val path: String get() {
        return artistOrUnknown(title3)
    }

    private object FirstItemMapper : Function<List<String>, String> {
        override fun apply(t: List<String>): String = first(t)
        fun first(list: List<String>): String = list.firstOrNull() ?: "#empty_track"
    }

    companion object {

        /**
         * @param c should match [queryArtistSummary]
         */
        fun fromCursor(c: Cursor, coversMax: Int, coversOnline: Boolean = false): ArtistItem {
            // Column order follows queryArtistSummary: 0 artist, 1 summed duration, 2 track count,
            // 3 _id; the constructor takes the count before the duration.
            val artist = c.getString(0)
            return ArtistItem(artist, c.getInt(2), R.attr.list_search_icon_artist_default, c.getInt(1),
                    countAlbums(artist), loadCovers(artist, coversMax, coversOnline), c.getLong(3))
        }

        /**
         * Runs its own query on each call, so building a list issues one extra album query per
         * artist row; albums named "" or the literal "null" are not counted.
         */
        fun countAlbums(artist: String) = queryAlbums(artist).use(Cursor::getCount)

        /**
         * Returns one ArtistItem per matching artist in the summary cursor's order, with online
         * cover lookup enabled; use closes the cursor even if mapping throws.
         */
        fun listAlbums(filter: String?, coversMax: Int, sortMode: Int): List<ArtistItem> {
            return queryArtistSummary(filter, sortMode).use { c ->
                ArrayList<ArtistItem>(c.count).also {
                    if (c.moveToFirst()) do {
                        fromCursor(c, coversMax, coversOnline = true)?.let(it::add)
                    } while (c.moveToNext())
                }
            }
        }

        /**
         * A null filter becomes an empty string, so the LIKE pattern is "%%" and every artist with
         * a non-null name matches.
         */
        fun queryArtistSummary(filter: String?, sortMode: Int): Cursor =
                queryArtists("artist, sum(duration),count(artist), _id", filter
                        ?: "", sortMode)

        /**
         * Grouping by trimmed, lower-cased album and artist collapses spelling variants into one
         * row, whose _data serves as the music file for cover lookup.
         */
        private fun queryAlbums(artist: String) =
                playlistDB2.db2.rawQuery("SELECT album, _data FROM alltracks GROUP BY lower(trim(album)), lower(trim(artist)) HAVING artist = ? COLLATE NOCASE AND album != ? AND album != ?",
                        arrayOf(artist, "null", ""))

        private fun queryTracks(artist: String) =
                playlistDB2.db2.rawQuery("SELECT album, title, _data FROM alltracks WHERE artist = ?",
                        arrayOf(artist))

        /**
         * columns is pasted into the SQL text while filter is bound as a parameter; the limit
         * clause for sortMode follows the ORDER BY.
         */
        fun queryArtists(columns: String, filter: String, sortMode: Int): Cursor =
                playlistDB2.db2.rawQuery(
                        "select $columns from alltracks group by lower(trim(artist)) " +
                                "having artist LIKE ? " +
                                "ORDER BY artist COLLATE NOCASE ASC${LocalListItem.getLimitClause(sortMode)}", arrayOf("%$filter%"))

        /**
         * With coversMax 0 no database work happens; otherwise the callable runs on each
         * subscription, so every subscriber repeats the queries.
         */
        private fun loadCovers(artist: String, coversMax: Int, coversOnline: Boolean): Observable<List<String>> =
                if (coversMax == 0) Observable.just(emptyList())
                else Observable.fromCallable(CoverLoader(coversMax, artist, coversOnline))

        private class CoverLoader(
                private val count: Int,
                private val artist: String,
                private val coversOnline: Boolean) : Callable<List<String>> {
            override fun call(): List<String> {
                val covers = ArrayList<String>(count)
                val skippedAlbums = HashSet<String>()

                queryAlbums(artist).use { c ->
                    if (c.moveToFirst()) do {
                        val album = c.getString(0)
                        val musicFile = c.getString(1)
                        if (!isUnknownOrEmpty(album)) {
                            // The last argument is 1 when online lookup is allowed, otherwise 2
                            // once a cover has been found and 0 before; the track pass uses the
                            // same rule.
                            val uri = CoverUtils.getLocalCoverPath(artist, null, album, musicFile,
                                    if (coversOnline) 1 else if (covers.size >= 1) 2 else 0)
                            // A path counts only if it is not empty or special, names an existing
                            // file and is not already collected.
                            if (!isEmptyOrSpecial(uri) && File(Uri.parse(uri).path).exists() && !covers.contains(uri)) {
                                covers.add(uri!!)
                                if (covers.size >= count) break
                            }
                            // Each examined album is recorded, with or without a cover, so the
                            // track pass skips it while at least one cover exists.
                            skippedAlbums.add(album)
                        }
                    } while (c.moveToNext())
                }
                if (covers.size < count) {
                    queryTracks(artist).use { c ->
                        if (c.moveToFirst()) do {
                            val album = c.getString(0)
                            // Example: count 3, album A with a cover and B without leave one cover
                            // and skip {A, B}, so only tracks of other albums are checked; with no
                            // cover found, every track is checked.
                            if (album !in skippedAlbums || covers.isEmpty()) {
                                val title = c.getString(1)
                                val musicFile = c.getString(2)
                                val uri = CoverUtils.getLocalCoverPath(artist, title, album, musicFile,
                                        if (coversOnline) 1 else if (covers.size >= 1) 2 else 0)
                                if (!isEmptyOrSpecial(uri) && uri !in covers && File(Uri.parse(uri).path).exists()) {
                                    covers.add(uri!!)
                                    if (covers.size >= count) break
                                }
                            }
                        } while (c.moveToNext())
                    }
                }
                // An empty result becomes the single marker entry; otherwise sorting makes
                // getCovers emit the lexicographically smallest path, not the first one found.
                if (covers.size == 0) {
                    covers += "#empty_track"
                } else {
                    covers.sort()
                }

                return covers
            }
        }

        fun loadTracks(artist: String): ArrayList<LocalAudio> {
            val preferences = App.preferences

            // Matches the artist case-insensitively and orders rows by the sort order stored for
            // ALL_ARTISTS_ID; the cursor is closed only after LocalAudio.fromCursor has built the
            // list.
            val cursor = playlistDB2.db2.query("alltracks", PlaylistDB.getColumns(),
                    "artist COLLATE NOCASE = ?", arrayOf(artist), null, null,
                    LocalListItem.getSortOrder(preferences, AppSettings.ALL_ARTISTS_ID))
            val tracks = LocalAudio.fromCursor(cursor, preferences.getBoolean("sortArtist_check", false))
            cursor.close()
            return tracks
        }
    }
}
