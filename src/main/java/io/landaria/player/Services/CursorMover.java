package io.landaria.player.Services;

import android.database.Cursor;

/**
 * Walks a cursor in one direction: moveToEdge goes to the starting row, move to the following one.
 */
public interface CursorMover {
    boolean move(Cursor cursor);

    boolean moveToEdge(Cursor cursor);
}
