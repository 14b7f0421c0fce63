/*
 * Immutable snapshot of where playback should start: the audio source, the start position and
 * whether to begin playing automatically.
 */
package io.landaria.player.Datas.states;

import io.landaria.player.Datas.main.AbsAudios;

/**
 * Текущее состояние воспроизведения
 */
public final class PlayingState {
    private final AbsAudios<?> source;
    private final int position;
    private final boolean autoPlay;

    /**
     * Only source, position and autoPlay are kept; the playing flag is not stored in any field.
     */
    public PlayingState(AbsAudios<?> source, boolean playing, int position, boolean autoPlay) {
        this.source = source;
        this.position = position;
        this.autoPlay = autoPlay;
    }

    public final int getPosition() {
        return this.position;
    }

    public final boolean isAutoPlay() {
        return this.autoPlay;
    }

    public final AbsAudios<?> getSource() {
        return this.source;
    }
}
