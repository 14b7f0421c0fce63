/*
 * Translates playback callbacks into ArgsBuilder messages posted on the default EventBus. Each
 * message is keyed by an event name, and some carry a few extras. Loop, shuffle and destroy post a
 * bare name. A track change posts only when it is a real transition. Buffering and play-state
 * events add selected values. onTrackMetadata inherits the empty base body, so it posts nothing.
 */
package io.landaria.player.Services;

import io.landaria.player.App;
import io.landaria.player.Datas.args.ArgsBuilder;
import io.landaria.player.Datas.enums.Loop;
import io.landaria.player.Datas.main.AbsAudio;

import org.greenrobot.eventbus.EventBus;

/**
 * Рассылает playback-события через EventBus подписанным клиентам
 * (loop/shuffle/now-playing UI).
 */
public final class PlaybackEventBusNotifier extends CompositePlaybackListener.NoOpPlaybackListener {
    /**
     * Builds a message with no extras. Posting is synchronous to the EventBus, and delivery
     * depends on each subscriber's thread mode.
     */
    private final void sendEvent(String event) {
        EventBus.getDefault().post(new ArgsBuilder(event));
    }

    @Override
    public void onLoopChanged(Loop loop) {
        sendEvent(".loop");
    }

    @Override
    public void onTrackChanged(AbsAudio audio, int pos, int tracksCount, boolean isPlaying,
            boolean startedFromDownloads, boolean trackChanged) {
        // Position, count, play state and the audio itself are dropped. Only real transitions post
        // ".TrackChanged" and notify the app-level track change notifier, in that order.
        if (trackChanged) {
            sendEvent(".TrackChanged");
            App.Companion.getTrackChangeNotifier().onTrackChanged();
        }
    }

    @Override
    public void onShuffleChanged(boolean shuffle) {
        sendEvent(".shuffle");
    }

    @Override
    public void onTrackBuffered(boolean flag, int duration, int linkSize, int bitrate, int sampleRate) {
        // Only duration, bitrate and sample rate are sent; flag and linkSize are ignored. For
        // example, onTrackBuffered(true, 240, 5, 320, 44100) posts total_time=240, bitrate=320 and
        // sample_rate=44100.
        ArgsBuilder args = new ArgsBuilder(".TrackBuffered");
        args.withInt("total_time", duration);
        args.withInt("bitrate", bitrate);
        args.withInt("sample_rate", sampleRate);
        EventBus.getDefault().post(args);
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying, AbsAudio audio, boolean hideNotification) {
        // isPlaying and audio are not included, so subscribers receive only the hide_notif extra.
        ArgsBuilder args = new ArgsBuilder(".play");
        args.withBoolean("hide_notif", hideNotification);
        EventBus.getDefault().post(args);
    }

    @Override
    public void onPlayRequested(boolean play) {
        // Нулевой payload сбрасывает данные о буферизации у приёмников.
        onTrackBuffered(false, 0, 0, 0, 0);
        // The zeroed buffering event always goes out before ".play", and ".play" follows only when
        // play is true.
        if (play) {
            sendEvent(".play");
        }
    }

    @Override
    public void onDestroy() {
        // Destruction is reported as a bare ".play" message with no hide_notif extra.
        sendEvent(".play");
    }
}
