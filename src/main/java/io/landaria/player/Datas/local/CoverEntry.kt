/*
 * Holds one cover row; column 2 equal to 1 means enabled.
 */
package io.landaria.player.Datas.local

import android.database.Cursor

class CoverEntry(val rowId: Long, val path: String, val isEnabled: Boolean) {

    companion object {

        fun fromCursor(c: Cursor): CoverEntry {
            return CoverEntry(c.getLong(0), c.getString(1), c.getInt(2) == 1)
        }
    }
}
