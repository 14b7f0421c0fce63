package io.landaria.player.extensions

import io.landaria.player.menu.ListUtils

fun <T> List<T>.toArrayList(): ArrayList<T> = ListUtils.toArrayList(this)
