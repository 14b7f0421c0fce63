/*
 * Lazily creates one PlaylistDB on App.instance; every accessor below returns that same object.
 */
@file:JvmName("PlaylistDBKt")

package io.landaria.player.Helpers

import io.landaria.player.App

private val lazy = kotlin.lazy { PlaylistDB(App.instance) }

val playlistDB
	get() = lazy.value

/**
 * The getter is renamed so that its JVM name does not clash with the function getPlaylistDB2().
 */
@get:JvmName("playlistDB2")
val playlistDB2
	get() = lazy.value

fun getPlaylistDB2() = lazy.value

fun playlistDb() = lazy.value
