package io.landaria.player.Fragments.local

import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.GenreData
import java.util.concurrent.Callable

// Loads the genres list for the fragment's current filter.
internal class MainTask(private val fragment: GenresFragment) : Callable<CursorList<GenreData>> {
    fun getFragment() = fragment

    override fun call() = CursorList(MainTaskCursor(this), MainTaskGenreMapper)
}
