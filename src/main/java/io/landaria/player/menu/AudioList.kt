/*
 * Keeps an ordered, mutable list of audio items behind the AbsAudios interface, so lookups, moves
 * and removals act on the items list directly. Bulk additions always call notifyChanged, moveItem
 * and addItem notify only when asked, and removals never do. Moving an item in the list
 * PlayingService is playing also rewrites PlayingService.index. Equality and hashing follow the
 * items in order.
 */
package io.landaria.player.menu

import io.landaria.player.Datas.ListItem
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Services.PlayingService

abstract class AudioList<T : AbsAudio>(
    state: AbsState<*>,
    var items: MutableList<T>
) : AbsAudios<T>(
    state
), Cloneable {
    /**
     * Gives the clone its own copy of the item list, so moving or removing items in one list does
     * not reorder the other; the audio objects themselves stay shared.
     */
    override fun clone(): AudioList<*> {
        val list = super<AbsAudios>.clone() as AudioList<T>
        list.items = list.items.toMutableList()
        return list
    }


    override fun getItem(position: Int): T {
        return items[position]
    }

    override fun indexOf(audio: AbsAudio): Int {
        return items.indexOf(audio)
    }

    override fun moveItem(position: Int, finalPosition: Int, needNotify: Boolean) {
        // Checked before the move because equals compares items in order: once the item moves, a
        // separate list with the same contents would no longer compare equal to the playing one.
        val isCurrent = this == PlayingService.audios

        val item = getItem(position)

        items.removeAt(position)
        items.add(finalPosition, item)

        if (isCurrent) {
            PlayingService.index = AbsAudios.getIndexAfterMove(position, finalPosition)
        }

        if (needNotify) {
            notifyChanged()
        }
    }

    override fun addItem(position: Int, audio: T, needNotify: Boolean) {
        items[position] = audio
        if (needNotify) {
            notifyChanged()
        }
    }

    override fun addAudios(it: AbsAudios<T>) {
        // Appends the other list's items at the end; the cast throws ClassCastException when the
        // argument is some other AbsAudios type.
        addItems(size(), (it as AudioList<T>).items)
    }

    override fun removeAt(position: Int) {
        items.removeAt(position)
    }

    override fun removeItems(audios: AbsAudios<T>) {
        // Removes every element equal to any item of the other list, duplicates included, without
        // notifying.
        items.removeAll((audios as AudioList<T>).items)
    }

    override fun addItems(position: Int, items: List<AbsAudio>) {
        val list = this.items
        list.addAll(position, items as List<T>)
        notifyChanged()
    }

    override fun replaceItems(items: List<AbsAudio>) {
        val list = this.items
        list.addAll(items as List<T>)
        notifyChanged()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so two different subclasses holding identical
        // items are never equal.
        if (other == null || javaClass != other.javaClass) return false

        val newList = other as AudioList<T>
        val size = this.size()

        if (size != newList.size()) {
            AppLogger.verbose("equalsCollections false size is different $size, ${newList.size()}")
            return false
        }
        for (i in 0 until size) {
            if (this.getItemOrNull(i) != newList.getItemOrNull(i)) {
                AppLogger.verbose("equalsCollections false this = ${this}, second = ${newList}")
                return false
            }
        }
        return true
    }

    override fun hashCode(): Int {
        return items.hashCode()
    }

    /**
     * Sums totalTime over all items in Int arithmetic; items of 180 and 240 give 420, and an empty
     * list gives 0.
     */
    val totalDuration: Int
        get() {
            var duration = 0
            for (audio in items) duration += audio.totalTime
            return duration
        }

    val itemsCopy: ArrayList<T>
        get() = ListUtils.toArrayList(items)

    /**
     * Returns the artist only when every item's artist is equal by ==; artists A, A, B give null,
     * and an empty list also gives null. getCommonAlbum and getCommonYear follow the same rule.
     */
    fun getCommonArtist(): String? {
        val size = items.size
        if (size <= 0) return null

        val base = items[0].artist
        for (i in 1 until size) {
            if (base != items[i].artist) return null
        }
        return base
    }

    fun getCommonAlbum(): String? {
        val size = items.size
        if (size <= 0) return null

        val base = items[0].album
        for (i in 1 until size) {
            if (base != items[i].album) return null
        }
        return base
    }

    fun getCommonYear(): Int? {
        val size = items.size
        if (size <= 0) return null

        val base = items[0].albumYear
        for (i in 1 until size) {
            if (base != items[i].albumYear) return null
        }
        return base
    }

    override fun size(): Int {
        return items.size
    }

    override fun get(position: Int): T {
        return getItem(position)
    }
}
