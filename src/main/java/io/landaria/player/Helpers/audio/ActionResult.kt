/*
 * Holds one of the three action codes below as a plain Int, which nothing validates.
 */
package io.landaria.player.Helpers.audio

class ActionResult(val code: Int) {

    companion object {
        const val ACTION_NONE = 0
        const val ACTION_STOP = 1
        const val ACTION_PLAY = 2
    }
}
