/*
 * A queue action that calls replaceItems on the given audios with the list it holds.
 */
package io.landaria.player

import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios

internal class PlayLaterAction(val list: List<AbsAudio>) : (AbsAudios<*>) -> Unit {
    override fun invoke(it: AbsAudios<*>) {
        it.replaceItems(list)
    }
}
