/*
 * Wraps one MediaPlayer as a playback channel for an audio entry, working on a section of the file
 * that starts at offset and lasts duration seconds. startPlayback runs initPlayback, which reads
 * bitrate and sample rate from the player's first track or, failing that, from a MediaExtractor
 * opened on audio.title, then fixes offset and duration and routes completion to the listener.
 * slideFromOffset may then seek to the section start. Positions are whole seconds and become
 * milliseconds only in seekTo. Fades go through slideVolumeThen, which only runs its callback, so
 * every fade-then-act path acts at once.
 */
package io.landaria.player.Helpers.audio

import android.annotation.SuppressLint
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.VolumeShaper
import android.os.Build
import android.os.Handler
import io.landaria.player.App
import io.landaria.player.Datas.main.AudioEntry
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.media.audio.AudioFiles
import java.io.File

/**
 * The player property is var so ChanMediaG can swap in the next MediaPlayer; all inherited calls
 * then act on that player.
 */
open class ChanMedia(var player: MediaPlayer, protected val listener: ChanListener, val audio: AudioEntry<*>):
        PlaybackControl {

    /**
     * Always false, so the VolumeShaper block in initPlayback never runs.
     */
    private val useVolumeShaper = false

    /**
     * Bitrate from a media format is stored in kbit/s, sample rate in Hz, and duration is the
     * section length in seconds.
     */
    @Volatile private var bitrate = 0
    @Volatile private var sampleRate = 0
    @Volatile private var duration = 0
    /**
     * Section start in seconds within the file; it is added to section positions before seeking
     * and subtracted from the file position.
     */
    private var offset = 0

    @Volatile private var paused = false
    private var targetVolume = 0f

    /**
     * 100 is centred; it is read from the service's MediaPlayerHelper when the channel is built.
     */
    private var balance: Int
    private var volume = 1f

    interface ChanListener {
        fun onGaplessChanReady(media: ChanMediaG)
        fun onPlayerReleased(player: MediaPlayer)
        fun onChanCompleted(media: ChanMedia)
    }

    init {
        balance = (PlayingService.player as MediaPlayerHelper).eqBalanceValue
    }

    /**
     * Balance lowers only the side opposite to it: balance 150 at volume 1 gives left 1 - 50 * 2 /
     * 200 = 0.5 and right 1, and 100 leaves both at volume.
     */
    private fun updateVolume(volume: Float, balance: Int) {
        val left = (if (balance > 100) (1f - (balance - 100) * 2f / 200) * volume else volume)
        val right = (if (balance < 100) (1f - (100 - balance) * 2f / 200) * volume else volume)
        AppLogger.verbose("eq: updateVolume $volume, $balance, left = $left, right = $right")
        player.setVolume(left, right)
    }

    fun setVolume(volume: Float) {
        this.volume = volume
        updateVolume(volume, balance)
    }

    fun setBalance(balance: Int) {
        this.balance = balance
        updateVolume(volume, balance)
    }

    open fun seekTo(seconds: Int) {
        player.seekTo(seconds * 1000)
    }

    override fun seekToProgress(progress: Int, slide: Boolean) {
        // Progress is on a 0 to 2000 scale: duration 180, progress 1000 and offset 60 give 180 *
        // 1000 / 2000 + 60 = 150 seconds, with multiplication done first so integer division loses
        // less.
        val position = getDuration() * progress / 2000 + offset
        if (slide) {
            slideSeek(position.toFloat())
        } else {
            seekTo(position)
        }
    }

    @SuppressLint("NewApi")
    private fun initPlayback(timeStart: Int, timeEnd: Double) {
        if (useVolumeShaper) {
            val volumeShaperConfig: VolumeShaper.Configuration = VolumeShaper.Configuration.Builder()
                    .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                    .setDuration(100L)
                    .setCurve(floatArrayOf(0f, 1f), floatArrayOf(0f, 1f))
                    .build()
            player.createVolumeShaper(volumeShaperConfig)
        }

        var trackAdded = false

        fun applyFormat(format: MediaFormat) {
            // Bitrate prefers KEY_BIT_RATE, then KEY_MAX_BIT_RATE, then an estimate from the
            // player's duration in seconds and the size of the file at audio.title.
            val fileBitrate = if (format.containsKey(MediaFormat.KEY_BIT_RATE))
                format.getInteger(MediaFormat.KEY_BIT_RATE) / 1000
            else if (format.containsKey(MediaFormat.KEY_MAX_BIT_RATE))
                format.getInteger(MediaFormat.KEY_MAX_BIT_RATE) / 1000
            else
                AudioFiles.calculateBitrate(player.duration / 1000, File(audio.title).length())
            bitrate = fileBitrate
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            }
            // Set only once a format is applied, so it decides whether the extractor fallback
            // runs.
            trackAdded = true
        }

        // trackInfo is only queried on API levels above 19.
        if (Build.VERSION.SDK_INT > 19) {
            if (player.trackInfo.isNotEmpty()) {
                val firstTrackInfo = player.trackInfo[0]
                val format = firstTrackInfo.format
                if (format != null)
                    applyFormat(format)
            } else {
                AppLogger.verbose("media: track info is empty")
            }
        }

        // Fall back to reading the format straight from the file
        if (!trackAdded) {
            val ex = MediaExtractor()
            try {
                ex.setDataSource(audio.title)
                // Any exception from opening or reading the first track is passed to
                // CrashReporter.ignore, leaving bitrate and sample rate unchanged.
                applyFormat(ex.getTrackFormat(0))
            } catch (e: Exception) {
                CrashReporter.ignore(e)
            }

            // Runs after a caught failure as well, so the extractor is released either way.
            ex.release()
        }

        offset = timeStart
        val totalDuration = player.duration / 1000
        // With timeEnd 0, start 60 and a 240000 ms file, duration is 240 - 60 = 180.
        this.duration = when {
            // A nonzero timeEnd marks the section end in seconds, so the length is measured from
            // timeStart.
            timeEnd != 0.0 -> timeEnd.toInt() - timeStart
            timeStart == 0 -> totalDuration
            else -> totalDuration - timeStart
        }
        // Set last, after offset and duration are known.
        player.setOnCompletionListener { listener.onChanCompleted(this) }
    }

    private fun slideFromOffset(duration: Int, isVisible: Boolean, slide: Boolean) {
        // The seek to the section start happens only when the channel is not visible and the
        // offset is nonzero.
        if (!isVisible && offset != 0) {
            seekTo(offset)
        }
        if (duration != 0) {
            slideVolumeThen(0f, 1f, duration)
        }
    }

    // The volume is not faded here; only the completion callback is run
    @SuppressLint("NewApi")
    fun slideVolumeThen(from: Float, to: Float, time: Int, smooth: Boolean = true, onEnd: (() -> Unit)? = null) {
        onEnd?.invoke()
    }

    /**
     * lastSlideTime is shared by all instances, so seeks less than 150 ms after the last slide
     * seek skip the fade path and seek directly; targetVolume holds the seek position in seconds.
     */
    private fun slideSeek(position: Float) {
        val time = System.currentTimeMillis()
        if (lastSlideTime + 150 < time) {
            targetVolume = position
            slideVolumeThen(1f, 0f, 50) {
                seekTo(targetVolume.toInt())
                slideVolumeThen(0f, 1f, 100)
            }
            lastSlideTime = time
        } else {
            targetVolume = position
            seekTo(targetVolume.toInt())
        }
    }

    /**
     * Clearing the completion listener first keeps a released player from reporting completion;
     * the removal with token 1 drops the delayed volume restore that prepare posts with that
     * token.
     */
    fun releasePlayer(player: MediaPlayer) {
        player.setOnCompletionListener(null)
        player.reset()
        listener.onPlayerReleased(player)
        App.mainHandler.removeCallbacksAndMessages(1)
    }

    open fun setBitrate(bitrate: Int) {
        this.bitrate = bitrate
    }

    open fun setOffset(offset: Int) {
        this.offset = offset
    }

    open fun getOffset(): Int = offset

    open fun setSampleRate(sampleRate: Int) {
        this.sampleRate = sampleRate
    }

    open fun setDuration(duration: Int) {
        this.duration = duration
    }

    /**
     * The position is relative to the section start.
     */
    override fun seekInSection(position: Int, slide: Boolean) {
        if (slide) {
            slideSeek((position + offset).toFloat())
        } else {
            seekTo(position + offset)
        }
    }

    /**
     * Only a visible channel with a nonzero fade takes the fade path, which here closes at once;
     * close and the other branch both end in stop.
     */
    private fun slideCloseChan(duration: Int, isVisible: Boolean, handler: Handler?) {
        if (isVisible && duration != 0) {
            slideVolumeThen(1f, 0f, duration, false) { close(handler) }
        } else {
            stop()
        }
    }

    override fun stop() = releasePlayer(player)

    override fun startWithFade() {
        paused = false
        slideVolumeThen(0f, 1f, 450)
        startPlayer()
    }

    override fun pauseWithFade() {
        paused = true
        slideVolumeThen(1f, 0f, 450) {
            // startWithFade clears paused, so a startWithFade before this runs prevents the pause.
            if (paused) {
                pausePlayer()
                paused = false
            }
        }
    }

    override fun startPlayback(fadeDuration: Int, equalizerEnabled: Boolean, timeStart: Int, timeEnd: Int, gapless: Boolean, isVisible: Boolean) {
        initPlayback(timeStart, timeEnd.toDouble())
        slideFromOffset(fadeDuration, isVisible, equalizerEnabled)
    }

    override fun closeWithFade(fadeDuration: Int, isVisible: Boolean, handler: Handler?) {
        // Cleared first so a channel being closed does not report completion to the listener.
        player.setOnCompletionListener(null)
        slideCloseChan(fadeDuration, isVisible, handler)
    }

    override fun getBuffered(): Int = 0

    override fun getSampleRate(): Int = sampleRate

    override fun getDuration(): Int = duration

    /**
     * Seconds played within the section, not within the file.
     */
    override fun getPlayedSeconds(): Int = getFilePosition() - offset

    override fun prepare() {
        // The channel starts quiet and returns to full volume after 1400 ms, through a
        // main-handler post with token 1 that releasePlayer cancels.
        setVolume(0.05f)
        HandlerUtils.postDelayed(App.mainHandler, { setVolume(1f) }, 1, 1400)
    }

    override fun startPlayer() {
        player.start()
    }

    override fun getFilePosition(): Int = player.currentPosition / 1000

    override fun getBitrate(): Int = bitrate

    override fun pausePlayer() {
        player.pause()
    }

    /**
     * Fraction played within the section: offset 60, section length 120, position 150 gives 90 / 120
     * = 0.75. A zero length gives Infinity or NaN, not an exception.
     */
    override fun getProgress(): Float = (getFilePosition() - offset).toFloat() / getDuration()

    override fun pause() {
    }

    override fun close(handler: Handler?) {
        stop()
    }

    companion object {

        /**
         * Shared by every ChanMedia, so slide seek throttling spans channels.
         */
        private var lastSlideTime: Long = 0
    }
}
