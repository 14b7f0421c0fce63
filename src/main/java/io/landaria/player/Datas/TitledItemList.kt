package io.landaria.player.Datas

interface TitledItemList {
    fun size(): Int

    operator fun get(position: Int): ListItem

    val size: Int
        get() = size()
}
