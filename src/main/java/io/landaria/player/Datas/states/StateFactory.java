/*
 * Builds playback start states from a source and classifies numeric player states.
 */
package io.landaria.player.Datas.states;

import io.landaria.player.Datas.main.AbsAudios;
import io.landaria.player.Services.PlayingService;

/**
 * Фабрика для создания состояний воспроизведения
 */
public final class StateFactory {
    /**
     * Определяет, воиспроизводится с этого состояния сейчас плеер или нет
     */
    public final static boolean isActiveState(int playerState) {
        // Only the values 1 and 3 count as active; every other value returns false.
        return playerState == 1 || playerState == 3;
    }

    public final static PlayingState createState(AbsAudios<?> source, boolean isPlayNow) {
        int foundPosition = PlayingService.Companion.findAudioPosition(source);
        int audioPosition = foundPosition;
        // A negative result means the source's audio was not found, and the start clamps to the
        // first item.
        if (audioPosition < 0) {
            audioPosition = 0;
        }

        // autoPlay depends on the unclamped result. For example, -1 gives position 0 with autoPlay
        // false, while 4 gives position 4 with autoPlay true.
        return new PlayingState(source, isPlayNow, audioPosition, foundPosition >= 0);
    }
}
