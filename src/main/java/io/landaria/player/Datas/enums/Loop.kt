/*
 * Playback loop modes whose declaration order is the cycle a toggle steps through, capped by a
 * default that depends on what PlayingService is playing.
 */
package io.landaria.player.Datas.enums

import io.landaria.player.Services.PlayingService
import io.landaria.player.menu.AppSettings
import io.landaria.player.menu.LocalSource

enum class Loop {
    No,
    List,
    Track,
    NextStop,
    NextList;

    fun nextLoop(): Loop = nextLoopAfter(getDefault())
    /**
     * Steps to the next ordinal until after is reached, then wraps to No. With NextList as the
     * cap, the cycle is No, List, Track, NextStop, NextList, No; with Track as the cap, it is No,
     * List, Track, No.
     */
    fun nextLoopAfter(after: Loop): Loop {
        return Loop.fromIndex(
            if (ordinal < after.ordinal) ordinal + 1 else 0
        )
    }

    fun isNextMode(): Boolean {
        return this == NextStop || this == NextList
    }

    fun isActive() = this != No

    companion object {
        fun getDefault(): Loop = if (isPlayingRegular()) {
            NextList
        } else {
            Track
        }

        /**
         * Counts as regular only when the local source is playing something other than the folders
         * or stream items; only then are the Next modes in the cycle.
         */
        fun isPlayingRegular(): Boolean {
            return PlayingService.playingState.pluginId == LocalSource.packageName &&
                    PlayingService.playingState.item != AppSettings.ALL_FOLDERS_ID &&
                    PlayingService.playingState.item != AppSettings.STREAM_ID
        }

        /**
         * Throws for an index outside 0 to 4.
         */
        fun fromIndex(i: Int): Loop = values()[i]

        fun getMaxIndex() = 3
    }
}
