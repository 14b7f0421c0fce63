package io.landaria.player.Datas

import io.landaria.player.Datas.main.AbsAudios

/**
 * Anything built from an audio collection and able to return it.
 */
interface DataHolder<T : AbsAudios<*>> {
    val source: T

    fun items(): T = source
}
