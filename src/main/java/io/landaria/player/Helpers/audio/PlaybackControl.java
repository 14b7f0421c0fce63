package io.landaria.player.Helpers.audio;

import android.os.Handler;

public interface PlaybackControl {
    /**
     * Interface constant, evaluated once when the interface initializes. Evaluating it loads
     * Instance.
     */
    boolean initialized = initialize();

    static boolean initialize() {
        Instance instance = Instance.INSTANCE;
        return true;
    }

    /**
     * Singleton holder with no state. Its INSTANCE exists only once initialize has run.
     */
    final class Instance {
        static final Instance INSTANCE = new Instance();
        private Instance() {
        }
    }

    void pause();

    void stop();
    void setHandler(Handler handler);

    void playAt(int position, boolean notify, Handler handler);


    void seek(int position, boolean notify);

    void startPlayback(int position, boolean notify, int fadeOffset, int fadeDuration, boolean streaming, boolean clearOld);

    int getBuffered();

    float getProgress();

    void prepare();


    int getPlayedSeconds();

    void reset();

    int getDuration();

    int getFilePosition();

    int getSampleRate();

    void play(int position, boolean notify);

    void finish();

    int getBitrate();

    void toggle();

    void resume();
}
