/*
 * Extends PlaybackControl with a second channel and a queued next audio for gapless transitions.
 * GaplessUtils supplies bodies that implementers can delegate to. Its addSecondChannel stores the
 * channel and then the next audio in one call, and hasSecondChannel is a null check on the
 * channel.
 */
package io.landaria.player.Helpers.audio;

import android.os.Handler;

import io.landaria.player.Datas.main.AbsAudio;
import io.landaria.player.Datas.main.AudioEntry;
import io.landaria.player.Helpers.AppLogger;

public interface GaplessPlayback extends PlaybackControl {

    void setNextAudio(AbsAudio audio);
    void setSecondChannel(PlaybackControl secondChannel);

    PlaybackControl getSecondChannel();

    /**
     * Sets the second channel and the audio that follows.
     *
     * @param playback second channel
     * @param nextAudioToPlay next audio
     */
    void addSecondChannel(PlaybackControl playback, AbsAudio nextAudioToPlay);

    void switchToSecondChannel(Handler handler);

    boolean isGapless();

    final class GaplessUtils {
        /**
         * Logs at verbose level, then stores both values without null checks, so passing a null
         * playback clears the channel.
         */
        public static void addSecondChannel(GaplessPlayback $this, PlaybackControl playback, AbsAudio nextAudioToPlay) {
            AppLogger.INSTANCE.verbose("gapless: addSecondChan call " + nextAudioToPlay);
            $this.setSecondChannel(playback);
            $this.setNextAudio(nextAudioToPlay);
        }

        public static boolean hasSecondChannel(GaplessPlayback $this) {
            return $this.getSecondChannel() != null;
        }
    }
}
