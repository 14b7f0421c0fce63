/*
 * Playback listener that holds a partial wake lock while playback runs and releases it when
 * playback stops or the listener is destroyed. Metadata callbacks and play state callbacks both go
 * through updateWakeLock. The lock is created on first access through WakeLockFactory.
 */
package io.landaria.player.Services

import android.graphics.Bitmap
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Utils.ColorUtils.CoverColors

class WakeLockStateReporter: CompositePlaybackListener.NoOpPlaybackListener() {

    val wakeLock by lazy(WakeLockFactory)

    override fun onTrackMetadata(audio: AbsAudio, playPos: Int, isPlaying: Boolean, tracksCount: Int, cover: Bitmap?, colorKey: String?, colors: CoverColors?){
        super.onTrackMetadata(audio, playPos, isPlaying, tracksCount, cover, colorKey, colors)

        // The lock follows the play state passed with the metadata.
        updateWakeLock(isPlaying)
    }

    override fun onPlayStateChanged(playing: Boolean, audio: AbsAudio?, hideNotification: Boolean) {
        super.onPlayStateChanged(playing, audio, hideNotification)

        updateWakeLock(playing)
    }

    /**
     * The lock is acquired only when it is not held, so repeated playing events do not restart the
     * three-hour timeout.
     */
    fun updateWakeLock(playing: Boolean) {
        if (playing) {
            if (!wakeLock.isHeld) {
                wakeLock.acquire(60L * 60L * 1000L * 3L /*3 hours*/)
            }
        } else if (wakeLock.isHeld) wakeLock.release()
    }

    override fun onDestroy() {
        super.onDestroy()

        wakeLock.release()
    }
}
