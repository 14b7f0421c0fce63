/*
 * Runs playback through engine hooks that subclasses implement, and keeps the equalizer, gapless,
 * crossfade and fade-on-pause settings it reads from App.preferences. play stops the current
 * player when isPlayAllowed is false, then defers prepareAndPlay into a PlayerSubscription on
 * schedulers from RxUtils. prepareAndPlay either installs and starts the new player, or attaches
 * it as a second channel of a GaplessPlayback and may crossfade to it. Position, duration and
 * similar values come from the current player and read as zero when there is none. loadWaveform
 * decodes a local file and turns its frame gains into values from 0 to 1.
 */
package io.landaria.player.Helpers.audio

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.landaria.player.App
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudioCue
import io.landaria.player.Helpers.audio.soundfile.SoundFile
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.RxUtils
import io.landaria.player.Utils.SpannableUtils
import org.greenrobot.eventbus.EventBus
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Subclasses get a base-class constructor that has already called loadSettings, so
 * App.preferences must be ready before any controller is created.
 */
abstract class AudioEffectsController {
    abstract val currentPosition: Int
    abstract val playbackState: Int
    abstract val bandCount: Int
    abstract val equalizerPreamp: Float
    abstract val isPlaying: Boolean
    var isEqualizerEnabled: Boolean = false
        private set
    open val isCrossfadeSupported: Boolean = false
    /**
     * Converts a stored band level into a gain using the subclass's current preamp, as computeGain
     * shows.
     */
    open fun eqGain(gain: Float, force: Boolean = false): Float = computeGain(gain, equalizerPreamp)

    /**
     * Replaced by prepareAndPlay and cleared by stop, so every proxied property below falls back
     * to zero after a stop.
     */
    var player: PlaybackControl? = null
        protected set
    /**
     * Filled only by loadBandGains, which must run before updateBandGain or the lateinit access
     * throws.
     */
    lateinit var equalizerGains: FloatArray
    var isGapless: Boolean = false
        private set
    var listener: EffectsListener? = null

    /**
     * Stays 0 whenever "crossfadeonchange" is off, so stop(true) and crossfade starts then get no
     * fade length.
     */
    private var crossfadeLength: Int = 0
    private var fadeOnPause: Boolean = false

    init {
        loadSettings()
    }

    abstract fun readAudioBuffer(buffer: ByteBuffer, frames: Int): Int

    abstract fun getBandLevel(band: Int): Float

    abstract fun findEffectIndex(name: String?): Int

    /**
     * The cast throws inside Observable.create for audio that is not a LocalAudio, and RxJava
     * reports that through onError; the callback lets SoundFile.create ask whether the subscriber
     * is still there.
     */
    fun loadWaveform(timeStart: Int, timeEnd: Int, audio: AbsAudio?): Observable<FloatArray> = Observable.create<FloatArray> { emitter ->
        val soundFile = SoundFile.create((audio as LocalAudio).sourceUrl) {
            !emitter.isDisposed
        }
        // Nothing is emitted if the subscriber went away during decoding.
        if (!emitter.isDisposed) {
            if (soundFile == null) {
                failLoadWaveform(timeStart, timeEnd, audio, emitter)
            } else {
                emitter.onNext(computeWaveform(soundFile))
                emitter.onComplete()
            }
        }
    }

    @Throws(IOException::class)
    abstract fun createPlayer(d: PlayingService.LoadRequest): PlaybackControl

    @Throws(IOException::class)
    open fun prepareAndPlay(d: PlayingService.LoadRequest, subscription: PlayerSubscription): ActionResult {
        val audio = d.audio.audio
        val timeStart = audio.timeStart
        val timeEnd = audio.timeEnd
        val playback = createPlayer(d)

        // A stop that arrives while createPlayer runs discards the new player, and the exception
        // errors the observable.
        if (subscription.isStopped) {
            playback.stop()
            throw IllegalStateException("canceled")
        }

        if (d.isPlayAllowed) {
            val current = player
            // Only a GaplessPlayback can take the new player as a second channel; in every other
            // case the new player is stopped and nothing changes.
            if (current is GaplessPlayback) {
                if (isCrossfadeSupported) {
                    // The new player is held paused so it stays silent until crossfadeTo switches
                    // to it.
                    playback.pause()
                }
                if (subscription.isCancelled) {
                    // The new player joins only when its sample rate matches the current one, or
                    // when crossfade is unsupported.
                    if (playback.sampleRate == current.sampleRate || !isCrossfadeSupported) {
                        val q = PlayingService.index
                        // The size check keeps the index lookup in range, and the crossfade only
                        // goes ahead if the queue entry at PlayingService.index is still this
                        // audio.
                        if (PlayingService.audios.size > q && SpannableUtils.areEqual(PlayingService.audios[q], audio)) {
                            current.addSecondChannel(playback, audio)
                            crossfadeTo(current, audio)
                            return ActionResult(ActionResult.ACTION_PLAY)
                        } else {
                            playback.stop()
                            return ActionResult(ActionResult.ACTION_STOP)
                        }
                    } else {
                        playback.stop()
                        return ActionResult(ActionResult.ACTION_STOP)
                    }
                } else {
                    // When the request was not cancelled, the new player is only queued as a
                    // second channel for a later switch.
                    if (playback.sampleRate == current.sampleRate || !isCrossfadeSupported) {
                        current.addSecondChannel(playback, audio)
                    } else {
                        playback.stop()
                    }
                    return ActionResult(ActionResult.ACTION_NONE)
                }
            } else {
                playback.stop()
                return ActionResult(ActionResult.ACTION_NONE)
            }
        } else {
            // Through play, stop has already closed the previous player before this branch is
            // reached, so replacing the reference closes nothing else.
            player = playback
            playback.startPlayback(
                    if (PlayingService.isGaplessAllowed && d.isCrossfade) crossfadeLength else 0,
                    isEqualizerEnabled, timeStart, timeEnd, isGapless, false)
        }
        return ActionResult(ActionResult.ACTION_PLAY)
    }

    abstract fun toggleEffect(effect: Int, isEnabled: Boolean, value: Float = 0f)

    /**
     * band must be below equalizerGains.size; the converted gain is stored and then pushed to the
     * engine.
     */
    fun updateBandGain(gain: Float, band: Int) {
        equalizerGains[band] = eqGain(gain)
        setBandGain(equalizerGains[band], band)
    }

    abstract fun disableEqualizer()

    abstract fun enableEqualizer()

    abstract fun setPreampGain(gain: Float)

    abstract fun setBandGain(gain: Float, band: Int)

    abstract fun setBandLevel(band: Int, value: Float)

    abstract fun initialize(context: Context)

    fun crossfadeTo(nextPlayer: GaplessPlayback, audio: AbsAudio) {
        // Stats are recorded first, while player still points to the outgoing track.
        updatePlaybackStats()

        nextPlayer.switchToSecondChannel(App.mainHandler)
        var timeStart = 0
        var timeEnd = 0
        // Only a LocalAudioCue supplies section bounds; other audio starts with 0 and 0.
        if (audio is LocalAudioCue) {
            timeStart = audio.timeStart
            timeEnd = audio.timeEnd
        }
        nextPlayer.startPlayback(0, isEqualizerEnabled, timeStart, timeEnd, true, true)
    }

    /**
     * annotation carries the boolean setting, value is read only for "crossfadelength", and
     * unknown keys are ignored.
     */
    open fun onPreferenceChanged(pref: String?, annotation: Boolean, value: Int) {
        when (pref) {
            "equalizer" -> {
                isEqualizerEnabled = annotation
                if (annotation)
                    enableEqualizer()
                else
                    disableEqualizer()
            }
            "gapless" -> {
                isGapless = annotation
                // Posts the current file position so listeners can react to the gapless change.
                EventBus.getDefault().post(PlayingService.Placeholder(filePosition))
            }
            "fadeonpause" -> {
                fadeOnPause = annotation
            }
            "crossfadeonchange" -> {
                crossfadeLength = if (annotation) App.preferences.getInt("crossfadelength", 1400) else 0
            }
            "crossfadelength" -> {
                // A new length takes effect only while "crossfadeonchange" is on, which defaults
                // to true.
                crossfadeLength = if (!App.preferences.getBoolean("crossfadeonchange", true)) 0 else value
            }
        }
    }

    /**
     * Signals failure by default; a subclass can override this to emit something else.
     */
    open fun failLoadWaveform(timeStart: Int, timeEnd: Int, audio: AbsAudio, it: ObservableEmitter<FloatArray>) {
        it.onError(NullPointerException("sound file is null"))
    }

    fun pause(forFade: Boolean = false) {
        // Fades only when the caller asks and the user setting allows it; without a player this
        // does nothing.
        if (forFade && fadeOnPause) {
            player?.pauseWithFade()
        } else {
            player?.pausePlayer()
        }
    }

    fun play(d: PlayingService.LoadRequest): PlayerSubscription {
        if (!d.isPlayAllowed) {
            // Stops with a fade only for a crossfade request while gapless is allowed.
            stop(if (d.isCrossfade) PlayingService.isGaplessAllowed else false)
        }
        val subscription = PlayerSubscription(d)
        // fromCallable defers prepareAndPlay, so it runs when this observable is subscribed, not
        // inside play.
        subscription.setSource(RxUtils.applySchedulers(Observable.fromCallable { prepareAndPlay(d, subscription) }))
        return subscription
    }

    fun seekTo(position: Int) {
        // fadeOnPause also decides whether seeks fade.
        player?.seekInSection(position, fadeOnPause)
    }

    fun seekWithFade(progress: Int) {
        player?.seekToProgress(progress, fadeOnPause)
    }

    fun stop(force: Boolean) {
        val current = player
        if (current != null) {
            if (force) {
                // A forced stop fades out over crossfadeLength; player is cleared either way, so
                // later calls do nothing.
                current.closeWithFade(crossfadeLength, true, null)
            } else {
                current.close(null)
            }
            player = null
        }
    }

    abstract fun releaseResources()

    fun start(force: Boolean = false) {
        // Mirrors pause: the fade needs both the caller's request and fadeOnPause.
        if (force && fadeOnPause) {
            player?.startWithFade()
        } else {
            player?.startPlayer()
        }
    }

    val bitrate: Int
        get() = player?.bitrate ?: 0

    val filePosition: Int
        get() = player?.filePosition ?: 0

    val playedSeconds: Int
        get() = player?.playedSeconds ?: 0

    val buffered: Int
        get() = player?.buffered ?: 0

    val duration: Int
        get() = player?.duration ?: 0

    val progress: Float
        get() = player?.progress ?: 0f

    val sampleRate: Int
        get() = player?.sampleRate ?: 0

    /**
     * Reloads the crossfade, gapless, equalizer and fade-on-pause settings from the preferences
     */
    fun loadSettings() {
        // Defaults match onPreferenceChanged: crossfade on with length 1400, and gapless,
        // equalizer and fade-on-pause all on.
        crossfadeLength = if (App.preferences.getBoolean("crossfadeonchange", true))
            App.preferences.getInt("crossfadelength", 1400)
        else 0
        isGapless = App.preferences.getBoolean("gapless", true)
        isEqualizerEnabled = App.preferences.getBoolean("equalizer", true)
        fadeOnPause = App.preferences.getBoolean("fadeonpause", true)
    }

    /**
     * Depends on the subclass's bandCount and equalizerPreamp, so call it after subclass setup,
     * not from the base init; an unset band reads 50, which gives gain 0.
     */
    fun loadBandGains() {
        val bandLevels = loadBandLevels(App.preferences, bandCount)
        equalizerGains = FloatArray(bandLevels.size)
        for (b in bandLevels.indices) {
            equalizerGains[b] = eqGain(bandLevels[b].toFloat())
        }
    }

    abstract fun releaseCrossfade()

    abstract fun reinitialize()

    fun closePlayer() {
        // Delegates to the current player's prepare and does nothing without a player.
        player?.prepare()
    }

    fun updatePlaybackStats() {
        val player = player
        if (player != null) {
            val secondsPlayed = player.playedSeconds.toLong()
            // Example: 42 seconds played adds 1 to "songs_played" and 42 to
            // "songs_seconds_played"; 10 seconds or less records nothing.
            if (secondsPlayed > 10) {
                //if played more than 10 sec, count this as a valid play
                val songsPlayed = App.preferences.getLong("songs_played", 0)
                val songsSecondsPlayed = App.preferences.getLong("songs_seconds_played", 0)
                App.preferences.edit()
                        .putLong("songs_played", songsPlayed + 1)
                        .putLong("songs_seconds_played", songsSecondsPlayed + secondsPlayed)
                        .apply()
            }
        }
    }

    interface EffectsListener {

        fun onCrossfadeReady(nextPlayer: GaplessPlayback)

        fun onPlayerReleased()
    }

    companion object {

        /**
         * Each inner frame becomes the mean of itself and its two neighbours, and the end frames
         * average with their one neighbour; for example, gains [3, 6, 9] become [4.5, 6, 7.5], and
         * zero frames give an empty result.
         */
        private fun computeWaveform(soundFile: SoundFile): FloatArray {
            // Smooth the per-frame gains with their neighbours
            val frameGains = soundFile.frameGains

            var smoothedGains = DoubleArray(soundFile.numFrames)
            if (soundFile.numFrames == 1) {
                smoothedGains[0] = frameGains[0].toDouble()
            } else if (soundFile.numFrames == 2) {
                smoothedGains[0] = frameGains[0].toDouble()
                smoothedGains[1] = frameGains[1].toDouble()
            } else if (soundFile.numFrames > 2) {
                smoothedGains[0] = (frameGains[0] / 2.0 + frameGains[1] / 2.0).toDouble()
                for (i in 1 until soundFile.numFrames - 1) {
                    smoothedGains[i] = (frameGains[i - 1] / 3.0 + frameGains[i] / 3.0
                            + frameGains[i + 1] / 3.0).toDouble()
                }
                smoothedGains[soundFile.numFrames - 1] = (frameGains[soundFile.numFrames - 2] / 2.0
                        + frameGains[soundFile.numFrames - 1] / 2.0).toDouble()
            }

            // Make sure the range is no more than 0 - 255
            var maxGain = 1.0
            for (i in smoothedGains.indices) {
                if (smoothedGains[i] > maxGain) {
                    maxGain = smoothedGains[i]
                }
            }
            var scaleFactor = 1.0
            if (maxGain > 255.0) {
                scaleFactor = 255 / maxGain
            }

            // Build histogram of 0 - 255 and find the gain which exceeds 5% of all gains
            val histogram = IntArray(256)
            var maxFound = 0.0
            run {
                var i = 0
                while (i < smoothedGains.size) {
                    var value = (smoothedGains[i] * scaleFactor).toInt()
                    if (value < 0) {
                        value = 0
                    }
                    if (value > 255) {
                        value = 255
                    }
                    if (value.toDouble() > maxFound) {
                        maxFound = value.toDouble()
                    }
                    histogram[value]++
                    i++
                }
            }
            var minFound = 0.0
            var count = 0
            // minFound stops at the first level where the running count reaches 5% of the frames;
            // with fewer than 20 frames the limit is 0 and minFound stays 0.
            while (minFound < 255 && count < smoothedGains.size / 20) {
                count += histogram[minFound.toInt()]
                minFound++
            }

            // Remove outliers
            count = 0
            // Trims the top 1% of the frames from maxFound, never going below 2; with fewer than
            // 100 frames nothing is trimmed.
            while (maxFound > 2 && count < smoothedGains.size / 100) {
                count += histogram[maxFound.toInt()]
                maxFound--
            }

            val gains = FloatArray(smoothedGains.size)
            val diff = maxFound - minFound
            for (i in gains.indices) {
                // Maps minFound to 0 and maxFound to 1, then squares the result; for example, with
                // a range from 10 to 110, a value of 60 gives 0.5 and then 0.25.
                var value = (smoothedGains[i] * scaleFactor - minFound) / diff
                if (value < 0.0) {
                    value = 0.0
                }
                if (value > 1.0) {
                    value = 1.0
                }
                gains[i] = (value * value).toFloat()
            }
            return gains
        }

        /**
         * Levels are read from keys "equal0", "equal1" and so on, defaulting to 50, and bandCount
         * defaults to that of PlayingService.player.
         */
        fun loadBandLevels(preferences: SharedPreferences, bandCount: Int = PlayingService.player.bandCount): IntArray {
            val bandLevels = IntArray(bandCount)
            for (i in bandLevels.indices) {
                bandLevels[i] = preferences.getInt("equal$i", 50)
            }
            return bandLevels
        }

        fun computeGain(level: Float, preamp: Float): Float {
            // Level 50 gives 0, 100 gives +preamp and 0 gives -preamp; for example, with preamp 12
            // and level 75, 75 × 12 / 50 − 12 gives 6.
            return level * 1f * preamp / 50 - preamp
        }
    }
}
