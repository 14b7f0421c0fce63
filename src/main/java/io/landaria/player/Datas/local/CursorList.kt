/*
 * Presents a database cursor as a read-only List that maps rows to items on demand, optionally
 * reversed and with an extra head item. Every access moves the one shared cursor, so indexed
 * reads, iterators and searches on one instance must not interleave. close releases the cursor
 * opened at construction.
 */
package io.landaria.player.Datas.local

import android.database.Cursor
import android.util.SparseArray
import java.io.Closeable

class CursorList<ITEM>(private val cursorFactory: () -> Cursor,
                       val mapper: (Cursor) -> ITEM,
                       private val reversed: Boolean = false,
                       val headItem: ITEM? = null
) : List<ITEM>, Closeable {
    private val sparseArray = SparseArray<ITEM>()

    val cursor = cursorFactory()

    override fun close() = cursor.close()

    override fun contains(element: ITEM): Boolean {
        // contains and indexOf walk the list through an iterator, calling mapper once per row up
        // to the match.
        return !isEmpty() && iterator().asSequence().any { it == element }
    }

    override fun containsAll(elements: Collection<ITEM>) = elements.all { contains(it) }

    fun countItems(): Int {
        // With 3 rows and a head item, size is 4.
        return cursor.count + (if (headItem == null) 0 else 1)
    }

    override val size: Int
        get() = countItems()

    /**
     * Example with 3 rows and a head item: unreversed, index 0 is the head and index 2 reads row
     * 1; reversed, index 3 is the head and index 0 reads row 2.
     */
    override operator fun get(index: Int): ITEM {
        var index = index
        headItem?.let {
            if (index == 0 && !reversed) return it
            if (index == size - 1 && reversed) return it
            if (!reversed) index--
        }
        val realPosition = if (reversed) cursor.count - 1 - index else index
        cursor.moveToPosition(realPosition)
        return mapper(cursor)
    }

    override fun indexOf(element: ITEM) = iterator().asSequence().indexOfFirst { it == element }

    override fun isEmpty() = size == 0

    override fun iterator() = listIterator()

    override fun lastIndexOf(element: ITEM): Int {
        val it = listIterator(size)
        while (it.hasPrevious()) {
            if (it.previous() == element) {
                return cursor.position + if (headItem == null) 0 else 1
            }
        }
        return -1
    }

    override fun listIterator(): ListIterator<ITEM> = listIterator(0)

    override fun listIterator(index: Int): ListIterator<ITEM> {
        if (index > 0) cursor.moveToPosition(index + if (headItem == null) 0 else 1)
        else cursor.moveToPosition(-1)
        return object : ListIterator<ITEM> {
            // hasNext moves the cursor forward and next only maps the current row, so exactly one
            // hasNext must precede each next that reads a row.
            override fun hasNext() = if (!headReturned && headItem != null) true else cursor.moveToNext()
            // hasPrevious likewise moves the cursor back; previous returns the head item once the
            // cursor is before the first row.
            override fun hasPrevious() = if (cursor.moveToPrevious()) true else headReturned
            override fun next(): ITEM {
                return if (!headReturned && headItem != null) {
                    headReturned = true
                    headItem
                } else mapper(cursor)
            }

            override fun nextIndex() = cursor.position + (if (headReturned) 1 else 0) + 1
            override fun previous(): ITEM {
                return if (cursor.isBeforeFirst && headReturned && headItem != null) {
                    headReturned = false
                    headItem
                } else mapper(cursor)
            }

            override fun previousIndex() = cursor.position + (if (headReturned) 1 else 0) - 1
            // the head item counts as already passed when starting after the first position
            var headReturned = index > 0 && headItem != null
        }
    }

    override fun subList(fromIndex: Int, toIndex: Int) = TODO("not implemented")
}
