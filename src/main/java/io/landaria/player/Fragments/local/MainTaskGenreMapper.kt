package io.landaria.player.Fragments.local

import android.database.Cursor
import io.landaria.player.Datas.local.GenreData

// Maps a cursor row to a genre item.
internal object MainTaskGenreMapper : Function1<Cursor, GenreData> {
    override fun invoke(cursor: Cursor): GenreData {
        return GenreData.fromCursor(cursor, 4)!!
    }
}
