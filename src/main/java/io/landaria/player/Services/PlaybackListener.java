package io.landaria.player.Services;

import android.graphics.Bitmap;

import io.landaria.player.Datas.enums.Loop;
import io.landaria.player.Datas.main.AbsAudio;
import io.landaria.player.Utils.ColorUtils.CoverColors;

/**
 * Наблюдатель за сменой playback-состояния: loop, shuffle, смена трека,
 * буферизация, play.
 */
public interface PlaybackListener {
    /** Сменился loop-режим. */
    void onLoopChanged(Loop loop);

    /** Сменился трек; `trackChanged` — признак реального перехода. */
    void onTrackChanged(AbsAudio track, int position, int tracksCount, boolean isPlaying,
            boolean sendPosition, boolean trackChanged);

    /** Пришли обложка и цвета трека. */
    void onTrackMetadata(AbsAudio track, int position, boolean isPlaying, int tracksCount,
            Bitmap artwork, String artworkThumb, CoverColors colors);

    /** Сменилось состояние shuffle. */
    void onShuffleChanged(boolean shuffle);

    /** Трек забуферизован: длительность, битрейт и частота дискретизации. */
    void onTrackBuffered(boolean flag, int duration, int linkSize, int bitrate, int sampleRate);

    /** Воспроизведение запущено или поставлено на паузу. */
    void onPlayStateChanged(boolean isPlaying, AbsAudio audio, boolean hideNotification);

    /**
     * Playback was requested; play is forwarded unchanged to every listener by the composite.
     */
    void onPlayRequested(boolean play);

    /**
     * Last event for a composite: after forwarding it the composite clears its listeners and
     * delivers nothing more.
     */
    void onDestroy();
}
