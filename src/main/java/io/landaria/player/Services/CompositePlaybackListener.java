/*
 * Fans each playback event out to a fixed group of PlaybackListener instances, calling them one
 * after another in the order they were given. The constructor copies the supplied list into a
 * CopyOnWriteArrayList, so later changes to the caller's list do not affect who is notified. Every
 * callback is a plain loop over that copy. onDestroy is the only method that changes the group:
 * after forwarding it empties the list, so events that arrive later reach nobody.
 * NoOpPlaybackListener gives subclasses empty bodies so they override only the events they need.
 */
package io.landaria.player.Services;

import android.graphics.Bitmap;

import io.landaria.player.Datas.enums.Loop;
import io.landaria.player.Datas.main.AbsAudio;
import io.landaria.player.Utils.ColorUtils.CoverColors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Композит-обёртка над набором PlaybackListener'ов: каждое событие
 * разворачивается на все зарегистрированные слушатели.
 */
public class CompositePlaybackListener implements PlaybackListener {

    /**
     * Owned copy of the listeners. Iterating a CopyOnWriteArrayList walks a snapshot, so a clear()
     * during dispatch does not throw ConcurrentModificationException.
     */
    private final List<PlaybackListener> listeners;

    public CompositePlaybackListener(List<? extends PlaybackListener> listeners) {
        // The copy is taken once. Passing null fails here with a NullPointerException. A listener
        // that appears twice in the input is called twice for each event.
        this.listeners = new CopyOnWriteArrayList<>(listeners);
    }

    @Override
    public void onLoopChanged(Loop loop) {
        // Listeners run synchronously in list order. An exception from one of them stops delivery
        // to the ones after it.
        for (PlaybackListener l : listeners) l.onLoopChanged(loop);
    }

    @Override
    public void onTrackChanged(AbsAudio track, int position, int tracksCount, boolean isPlaying,
            boolean downloaded, boolean trackChanged) {
        for (PlaybackListener l : listeners) l.onTrackChanged(track, position, tracksCount, isPlaying, downloaded, trackChanged);
    }

    @Override
    public void onTrackMetadata(AbsAudio track, int position, boolean isPlaying, int tracksCount,
            Bitmap artwork, String artworkThumb, CoverColors colors) {
        for (PlaybackListener l : listeners) l.onTrackMetadata(track, position, isPlaying, tracksCount, artwork, artworkThumb, colors);
    }

    @Override
    public void onShuffleChanged(boolean shuffle) {
        for (PlaybackListener l : listeners) l.onShuffleChanged(shuffle);
    }

    @Override
    public void onTrackBuffered(boolean flag, int duration, int linkSize, int bitrate, int sampleRate) {
        for (PlaybackListener l : listeners) l.onTrackBuffered(flag, duration, linkSize, bitrate, sampleRate);
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying, AbsAudio audio, boolean hideNotification) {
        for (PlaybackListener l : listeners) l.onPlayStateChanged(isPlaying, audio, hideNotification);
    }

    @Override
    public void onPlayRequested(boolean play) {
        for (PlaybackListener l : listeners) l.onPlayRequested(play);
    }

    @Override
    public void onDestroy() {
        for (PlaybackListener l : listeners) l.onDestroy();
        // Clearing only after the loop means every listener receives onDestroy first. Any later
        // call on this composite then loops over an empty list and does nothing.
        listeners.clear();
    }

    /** Пустая реализация — базовый класс, чтобы не переопределять все callback'и. */
    public static class NoOpPlaybackListener implements PlaybackListener {
        /**
         * Every callback here has an empty body, so a subclass that overrides one method silently
         * ignores all the others.
         */
        @Override
        public void onLoopChanged(Loop loop) {}

        @Override
        public void onTrackChanged(AbsAudio track, int position, int tracksCount, boolean isPlaying,
                boolean sendPosition, boolean trackChanged) {}

        @Override
        public void onTrackMetadata(AbsAudio track, int position, boolean isPlaying, int tracksCount,
                Bitmap artwork, String artworkThumb, CoverColors colors) {}

        @Override
        public void onShuffleChanged(boolean shuffle) {}

        @Override
        public void onTrackBuffered(boolean flag, int duration, int linkSize, int bitrate, int sampleRate) {}

        @Override
        public void onPlayStateChanged(boolean isPlaying, AbsAudio audio, boolean hideNotification) {}

        @Override
        public void onPlayRequested(boolean play) {}

        @Override
        public void onDestroy() {}
    }
}
