package io.landaria.player.Utils

import android.database.sqlite.SQLiteDatabase

fun SQLiteDatabase.hasColumn(table: String, column: String): Boolean? {
    val cursor = try {
        rawQuery("PRAGMA table_info(" + table + ")", null)
    } catch (e: Exception) {
        CrashReporter.ignore(e)
        return null
    }

    try {
        cursor.use {
            if (!it.moveToFirst()) return null

            while (true) {
                if (column == it.getString(1)) {
                    return true
                }
                if (!it.moveToNext()) return false
            }
        }
    } catch (e: Exception) {
        CrashReporter.ignore(e)
    }
    return null
}

fun SQLiteDatabase.addColumnIfMissing(table: String, column: String, type: String) {
    // Only a definite false alters the table, so an unknown result leaves the schema as it is.
    if (this.hasColumn(table, column) == false) {
        execSQL("ALTER TABLE $table ADD COLUMN $column $type;")
    }
}
