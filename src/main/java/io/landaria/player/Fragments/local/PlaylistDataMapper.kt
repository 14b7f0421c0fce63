/*
 * Maps the current cursor row to PlaylistData.
 */
package io.landaria.player.Fragments.local

import android.database.Cursor
import io.landaria.player.Datas.local.PlaylistData

internal object PlaylistDataMapper : (Cursor) -> PlaylistData {

    override fun invoke(c: Cursor): PlaylistData = PlaylistData.fromCursor(c, 4)

}
