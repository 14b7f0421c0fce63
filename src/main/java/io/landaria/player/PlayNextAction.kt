/*
 * Inserts the list it holds into the queue right after the current playing index.
 */
package io.landaria.player

import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Services.PlayingService

internal class PlayNextAction(val list: List<AbsAudio>) : (AbsAudios<*>) -> Unit {
    override fun invoke(it: AbsAudios<*>) {
        // An empty queue inserts at 0. With size 5 and current index 2 it inserts at 3. With a
        // current index of 5 or more it inserts at 4.
        val nextPosition = if (it.size() == 0) {
            0
        } else if (it.size() > PlayingService.currentIndexSafe) {
            PlayingService.currentIndexSafe + 1
        } else {
            it.size() - 1
        }

        it.addItems(nextPosition, list)
    }
}
