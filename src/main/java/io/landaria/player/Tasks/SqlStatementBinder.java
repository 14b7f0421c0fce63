package io.landaria.player.Tasks;

import android.database.sqlite.SQLiteStatement;

/**
 * Привязка строки к SQLiteStatement с пустой строкой вместо null.
 */
public final class SqlStatementBinder {
    /**
     * null is stored as an empty string, so the column never gets SQL NULL from here.
     */
    public static final void bindNullableString(SQLiteStatement bind, int index, String text) {
        bind.bindString(index, text == null ? "" : text);
    }
}
