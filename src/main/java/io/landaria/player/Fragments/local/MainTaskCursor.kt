package io.landaria.player.Fragments.local

import android.database.Cursor
import io.landaria.player.Datas.local.GenreData
import io.landaria.player.Datas.states.LocalState

// Opens the genres cursor for the fragment's current filter.
internal class MainTaskCursor(private val task: MainTask) : Function0<Cursor> {
    override fun invoke(): Cursor {
        return GenreData.queryComposers((task.getFragment().state as LocalState).filter, 0)
    }
}
