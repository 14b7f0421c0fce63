/*
 * Wraps playlistDB.playlistExists(name) in a Callable so that an Observable can use it.
 */
package io.landaria.player.Helpers

import java.util.concurrent.Callable

class PlaylistExistsCallable(private val name: String): Callable<Boolean> {
    override fun call() =
            playlistDB.playlistExists(name)
}
