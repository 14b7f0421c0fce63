/*
 * Common control surface for one playback channel: pausing, stopping, closing with or without
 * fade, seeking, and reading position, duration, buffer, sample rate and bitrate.
 */
package io.landaria.player.Helpers.audio;

import android.os.Handler;

public interface PlaybackControl {
    /**
     * The interface constant makes initialize run when the interface is initialized. That reads
     * Instance.INSTANCE and so creates the singleton; the value is always true.
     */
    boolean initialized = initialize();

    static boolean initialize() {
        Instance instance = Instance.INSTANCE;
        return true;
    }

    final class Instance {
        static final Instance INSTANCE = new Instance();
        private Instance() {
        }
    }

    void pause();

    void stop();
    void close(Handler handler);

    void closeWithFade(int fadeDuration, boolean isVisible, Handler handler);


    void seekToProgress(int progress, boolean slide);

    void startPlayback(int fadeDuration, boolean equalizerEnabled, int timeStart, int timeEnd, boolean gapless, boolean isVisible);

    int getBuffered();

    float getProgress();

    void prepare();


    int getPlayedSeconds();

    void startWithFade();

    int getDuration();

    int getFilePosition();

    int getSampleRate();

    void seekInSection(int position, boolean slide);

    void startPlayer();

    int getBitrate();

    void pausePlayer();

    void pauseWithFade();
}
