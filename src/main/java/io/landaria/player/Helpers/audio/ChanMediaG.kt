/*
 * Extends ChanMedia for gapless playback: a main-handler timer runs gaplessFire a few seconds
 * before the section ends, which asks the listener to ready the next channel and then locks
 * further scheduling. addSecondChannel links the next player through setNextMediaPlayer so it
 * starts when this one completes. switchToSecondChannel adopts that player, unlocks, releases the
 * old player after 100 ms and reschedules. Starting and seeking reschedule the timer, while
 * pausing and stopping cancel it.
 */
package io.landaria.player.Helpers.audio

import android.media.MediaPlayer
import android.os.Handler
import io.landaria.player.App
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AudioEntry
import io.landaria.player.Fragments.equalizer.EqualizerFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Services.PlayingService

class ChanMediaG(player: MediaPlayer, listener: ChanMedia.ChanListener, audio: AudioEntry<*>): ChanMedia(player, listener, audio), GaplessPlayback {

    private var nextAudio: AbsAudio? = null

    private var secondChannel: PlaybackControl? = null

    override fun setNextAudio(audio: AbsAudio?) {
        nextAudio = audio
    }

    override fun setSecondChannel(secondChannel: PlaybackControl?) {
        this.secondChannel = secondChannel
    }

    override fun getSecondChannel() = secondChannel

    override fun isGapless() = true

    /**
     * While true, scheduleGaplessCallback returns at once; only gaplessFire sets it and only
     * switchToSecondChannel clears it.
     */
    var gaplessLocked = false

    override fun seekTo(seconds: Int) {
        super.seekTo(seconds)
        if (PlayingService.isGaplessAllowed) {
            scheduleGaplessCallback()
        }
    }

    /**
     * Seconds before the section end at which gaplessFire should run.
     */
    private val gaplessLeadTime = 5
    private val gaplessFire = Runnable {
        AppLogger.verbose("gapless: fire gapless event, time until finish = ${getDuration() - getPlayedSeconds()}")
        listener.onGaplessChanReady(this@ChanMediaG)
        // Locks further scheduling until switchToSecondChannel switches players.
        gaplessLocked = true
    }

    override fun addSecondChannel(channel: PlaybackControl, audio: AbsAudio) {
        GaplessPlayback.GaplessUtils.addSecondChannel(this, channel, audio)
        // The channel must be a ChanMedia, or the cast throws.
        player.setNextMediaPlayer((channel as ChanMedia).player)
    }

    override fun stop() {
        super.stop()
        App.mainHandler.removeCallbacks(gaplessFire)
        // Stopping also stops the linked next channel, if any.
        secondChannel?.stop()
    }

    override fun startPlayer() {
        super.startPlayer()
        scheduleGaplessCallback()
    }

    /**
     * Pausing cancels the timer; startPlayer schedules it again.
     */
    override fun pausePlayer() {
        super.pausePlayer()
        App.mainHandler.removeCallbacks(gaplessFire)
    }

    override fun switchToSecondChannel(handler: Handler) {
        // Requires a ChanMedia second channel to be set; a null or other type makes the cast
        // throw.
        val chan2 = secondChannel as ChanMedia
        AppLogger.verbose("gapless: release first chan and add second ${player}, ${chan2.player}")
        val delPlayer = player
        // From here every inherited method drives the second player; delPlayer keeps the old one
        // for release.
        player = chan2.player
        secondChannel = null
        nextAudio = null

        gaplessLocked = false
        setVolume(1f)

        handler.postDelayed({ releasePlayer(delPlayer) }, 100)
        // Rescheduling is delayed 100 ms with token 1 and happens only while gapless playback is
        // allowed.
        HandlerUtils.postDelayed(handler, {
            if (PlayingService.isGaplessAllowed) {
                scheduleGaplessCallback()
            }
        }, 1, 100)
    }

    fun scheduleGaplessCallback() {
        if (gaplessLocked) return
        // Removing any pending run first keeps at most one gaplessFire queued.
        App.mainHandler.removeCallbacks(gaplessFire)
        // Section time is divided by playback speed to get real time: duration 180, 100 seconds
        // played and speed 1 give 180 - 100 - 5 = 75, posted as 75000 ms.
        val delayTime = (getDuration() - getPlayedSeconds() - gaplessLeadTime) / EqualizerFragment.playbackSpeed
        AppLogger.verbose("gapless: setGaplessCallback delayTime = $delayTime, totalTime = ${getDuration()}, currentPos = ${getPlayedSeconds()} speed = ${EqualizerFragment.playbackSpeed}")
        // Already within the lead time or past it, the event fires immediately instead of being
        // posted.
        if (delayTime <= 0) {
            gaplessFire.run()
        } else {
            App.mainHandler.postDelayed(gaplessFire, delayTime.toLong() * 1000)
        }
    }
}
