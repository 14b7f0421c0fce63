package io.landaria.player.menu

/**
 * What a local state's item shows. An item with a title (or path) shows that one album, artist,
 * genre, playlist or folder; its ALT id is the list it was opened from. The ids are stored
 * ("state.phone5.item"), so they keep their values.
 */
object AppSettings {
    const val ALL_SONGS_ID = 0
    const val ALL_ALBUMS_ID = 1
    const val ALL_ALBUMS_ALT_ID = 2
    const val ALL_ARTISTS_ID = 3
    const val ALL_ARTISTS_ALT_ID = 4
    const val ALL_GENRES_ID = 5
    const val ALL_GENRES_ALT_ID = 6
    const val ALL_PLAYLISTS_ID = 7
    const val ALL_PLAYLISTS_ALT_ID = 8
    /** A playlist file read from storage, kept in its own order. */
    const val ALL_PLAYLISTS_FILES_ID = 9
    const val ALL_FOLDERS_ID = 10
    const val ALL_FOLDERS_FILE_ID = 11
    /** A streamed source's tab; no local item has it. */
    const val STREAM_ID = 12
}
