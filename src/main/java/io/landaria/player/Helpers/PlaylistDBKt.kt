@file:JvmName("PlaylistDBKt")

package io.landaria.player.Helpers

import io.landaria.player.App

private val lazy = kotlin.lazy { PlaylistDB(App.instance) }

val playlistDB
	get() = lazy.value
