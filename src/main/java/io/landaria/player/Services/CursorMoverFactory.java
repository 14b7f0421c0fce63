/*
 * Turns a direction flag into a CursorMover. For true it walks forward and its edge is the first
 * row. For false it walks backward and its edge is the last row. A caller can start at moveToEdge
 * and repeat move to visit every row in either order.
 */
package io.landaria.player.Services;

import android.database.Cursor;

/**
 * Фабрика превращает флаг направления в конкретный CursorMover.
 */
public final class CursorMoverFactory {

    public static final CursorMover createCursorMover(boolean forward) {
        // Both variants return the Cursor's own boolean result, so an empty cursor gives false
        // from moveToEdge in either direction.
        return forward ? new CursorMover() {
            @Override
            public boolean move(Cursor cursor) {
                return cursor.moveToNext();
            }

            @Override
            public boolean moveToEdge(Cursor cursor) {
                return cursor.moveToFirst();
            }
        } : new CursorMover() {
            @Override
            public boolean move(Cursor cursor) {
                return cursor.moveToPrevious();
            }

            @Override
            public boolean moveToEdge(Cursor cursor) {
                return cursor.moveToLast();
            }
        };
    }
}
