/*
 * Holds the item number, optional title and plugin id shared by list states, with value equality
 * over those three fields and a check against the plugin of the state PlayingService is playing.
 */
package io.landaria.player.Datas.states

import io.landaria.player.Services.PlayingService

open class BaseState(
    var item: Int,
    open var title: String?,
    val pluginId: String
) {
    /**
     * Reads PlayingService.playingState on each access, so the result follows whichever state is
     * playing at that moment.
     */
    val isPlayingPlugin: Boolean
        get() = pluginId == PlayingService.playingState.pluginId

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as BaseState

        if (item != other.item) return false
        if (title != other.title) return false
        return pluginId == other.pluginId
    }

    override fun hashCode(): Int {
        var result = item
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + pluginId.hashCode()
        return result
    }

    override fun toString(): String {
        return "BaseState{" +
                "item=" + item +
                ", title='" + title + '\''.toString() +
                ", pluginId='" + pluginId + '\''.toString() +
                '}'.toString()
    }
}
