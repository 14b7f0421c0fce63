/*
 * Keeps a pool of MediaPlayer instances that all share one audio session, and attaches Android
 * audio effects to that session. acquirePlayer reuses a player marked free or builds one through
 * setupPlayer. The first player built fixes audioSessionId, and every later player joins that
 * session. createPlayer prepares a pooled player from a load request and wraps it in ChanMedia or
 * ChanMediaG, whose listener hands the player back through releasePlayer. Effects are created
 * lazily on the shared session, and reinitialize releases every player and effect and resets the
 * session id to 0.
 */
package io.landaria.player.Helpers.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.os.Build
import android.os.PowerManager
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.CrashReporter
import java.nio.ByteBuffer

class MediaPlayerHelper : AudioEffectsController() {
    /**
     * A true value means the player is in use and false means acquirePlayer may hand it out again;
     * entries are removed only by reinitialize.
     */
    private val players = mutableMapOf<MediaPlayer, Boolean>()

    /**
     * Balance value read from the "equal15" preference with a default of 100; only setBandLevel
     * with index 4 changes it.
     */
    var eqBalanceValue: Int = App.preferences.getInt("equal15", 100)
        get() = field
        private set
    /**
     * 0 means no session yet; setupPlayer copies the first player's id here, and enableEqualizer
     * does nothing while it is 0.
     */
    private var audioSessionId = 0
    var equalizer: Equalizer? = null
        private set
    private var bassBoost: BassBoost? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    private var virtualizer: Virtualizer? = null
    private var presetReverb: PresetReverb? = null

    // Upper band level in dB (millibels / 100), 15 dB when the equalizer gives no range
    private val mEqBandDbMax: Float by lazy {
        (equalizer?.bandLevelRange?.get(1)?.toFloat() ?: 1500f) / 100f
    }

    /**
     * Acquiring a player here creates the first pooled player, so audioSessionId is set (and the
     * equalizer possibly enabled) before loadBandGains runs.
     */
    init {
        acquirePlayer()
        loadBandGains()
    }

    /**
     * Returns the session id whatever name is passed; readAudioBuffer below reads nothing and
     * reports 0.
     */
    override fun findEffectIndex(name: String?) = audioSessionId
    override fun readAudioBuffer(buffer: ByteBuffer, endOfStream: Int) = 0

    override fun createPlayer(request: PlayingService.LoadRequest): PlaybackControl {
        val player = acquirePlayer()
        player.setDataSource(request.audio.title)
        player.prepare()
        // Start offset is curTime plus the track's timeStart, scaled by 1000 for seekTo's
        // milliseconds; for example 30 and 12 give seekTo(42000), and a sum of 0 skips the seek.
        if (request.curTime + request.audio.audio.timeStart != 0) {
            player.seekTo((request.curTime + request.audio.audio.timeStart) * 1000)
        }
        // The gapless wrapper is chosen only when gapless mode is on and the request does not
        // allow playback right away.
        return if (isGapless && !request.isPlayAllowed)
            ChanMediaG(player, mediaListener, request.audio)
        else
            ChanMedia(player, mediaListener, request.audio)
    }

    /**
     * Shared by every wrapper: a released player goes back to the pool instead of being destroyed.
     */
    private val mediaListener = object : ChanMedia.ChanListener {
        override fun onPlayerReleased(player: MediaPlayer) {
            releasePlayer(player)
        }

        override fun onChanCompleted(media: ChanMedia) {
            listener?.onPlayerReleased()
        }

        override fun onGaplessChanReady(g: ChanMediaG) {
            listener?.onCrossfadeReady(g)
        }
    }

    override fun disableEqualizer() {
        equalizer?.enabled = false
        equalizer?.release()
        equalizer = null
    }

    override fun setPreampGain(progress: Float) {

    }

    override fun setBandLevel(index: Int, progress: Float) {
        AppLogger.verbose("eq: updateEffect $index, value ${progress}")
        // Index 4 is the balance slot rather than an effect, and toggleEffect routes index 4 back
        // here, so both paths end in this else branch.
        if (index != 4) {
            toggleEffect(index, true, progress)
        } else {
            eqBalanceValue = progress.toInt()
            (player as? ChanMedia)?.setBalance(eqBalanceValue)
        }
    }

    override fun toggleEffect(index: Int, enable: Boolean, progress: Float) {
        AppLogger.verbose("media: toggleEffect $index, enable $enable, value $progress")

        // Index 18 is the virtualizer, 16 bass boost, 17 loudness, 13 reverb, and other indices
        // are ignored; each effect is built once at priority 100000 and kept until disabled.
        when (index) {
            4 -> setBandLevel(index, progress)
            18 -> {
                if (enable) {
                    try {
                        if (virtualizer == null) {
                            virtualizer = Virtualizer(100000, getSessionId())
                            virtualizer?.enabled = true
                        }
                        // Progress is scaled by 10 into the effect's strength, so progress 55.0
                        // gives strength 550.
                        val normal = progress * 10
                        virtualizer?.setStrength(normal.toInt().toShort())
                    } catch (e: Exception) {
                        CrashReporter.ignore(e)
                    }
                } else {
                    virtualizer?.release()
                    virtualizer = null
                }
            }

            16 -> {
                if (enable) {
                    try {
                        if (bassBoost == null) {
                            bassBoost = BassBoost(100000, audioSessionId)
                            bassBoost?.enabled = true
                        }
                        val normal = progress * 10
                        bassBoost?.setStrength(normal.toInt().toShort())
                    } catch (e: Exception) {
                        CrashReporter.ignore(e)
                    }
                } else {
                    bassBoost?.release()
                    bassBoost = null
                }
            }

            // LoudnessEnhancer exists only from API 19, so index 17 does nothing on older devices.
            17 -> if (Build.VERSION.SDK_INT >= 19) {
                if (enable) {
                    try {
                        if (loudnessEnhancer == null) {
                            loudnessEnhancer = LoudnessEnhancer(audioSessionId)
                            loudnessEnhancer?.enabled = true
                        }
                        // Target gain is in millibels at 30 per progress step, so progress 40.0
                        // gives 1200 mB.
                        loudnessEnhancer?.setTargetGain((progress * 30).toInt())
                    } catch (e: Exception) {
                        CrashReporter.ignore(e)
                    }
                } else {
                    loudnessEnhancer?.release()
                    loudnessEnhancer = null
                }
            }

            13 -> {
                if (enable) {
                    try {
                        if (presetReverb == null) {
                            presetReverb = PresetReverb(100000, getSessionId())
                        }
                        // Reverb takes no strength: progress is ignored and the medium hall preset
                        // is always applied.
                        presetReverb?.enabled = true
                        presetReverb?.preset = PresetReverb.PRESET_MEDIUMHALL
                    } catch (e: Exception) {
                        CrashReporter.ignore(e)
                    }
                } else {
                    presetReverb?.release()
                    presetReverb = null
                }
            }
        }
    }

    override fun initialize(appCtx: Context) { }

    /**
     * Routes the player as music media and holds a partial wake lock while it plays. The first
     * player defines the shared session, and later players are assigned it, so effects bound to
     * the session reach all of them.
     */
    fun setupPlayer(mp: MediaPlayer) {
        if (Build.VERSION.SDK_INT >= 21) {
            mp.setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build())
        } else {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }
        mp.setWakeMode(App.instance, PowerManager.PARTIAL_WAKE_LOCK)
        if (audioSessionId == 0) {
            audioSessionId = mp.audioSessionId
            if (isEqualizerEnabled) {
                enableEqualizer()
            }
        } else {
            mp.audioSessionId = audioSessionId
        }
    }

    override fun enableEqualizer() {
        // An effect cannot attach without a session, and setupPlayer calls this again once the id
        // is known.
        if (audioSessionId == 0) {
            return
        }
        if (equalizer == null) {
            try {
                equalizer = Equalizer(100000, audioSessionId)
                AppLogger.verbose("media: enable equalizer. Number of bands = ${equalizer?.numberOfBands}, ${equalizer?.properties}")
                equalizer?.enabled = true
            } catch (e: Exception) {
                CrashReporter.ignore(e)
            }
        }
    }

    override fun setBandGain(progress: Float, index: Int) {
        // Progress is truncated straight to a band level in millibels; eqGain multiplies
        // non-display values by 100, so 3.5 becomes 350.
        val newVal = (progress).toInt().toShort()
        AppLogger.verbose("media: update band newVal = $newVal")
        equalizer?.setBandLevel(index.toShort(), newVal)
    }

    fun releasePlayer(player: MediaPlayer) {
        AppLogger.verbose("media: release call $player")
        // Only marks the player free for the next acquirePlayer; the native player stays alive
        // until reinitialize.
        players[player] = false
    }

    fun acquirePlayer(): MediaPlayer {
        // mutableMapOf keeps insertion order, so the oldest free player is reused first; changing
        // a value for an existing key is not a structural change, so the loop is not disturbed.
        for ((key, value) in players) {
            if (!value) {
                players[key] = true
                return key
            }
        }
        val instance = MediaPlayer()
        setupPlayer(instance)
        players[instance] = true
        AppLogger.verbose("media: create new instance of mediaPlayer. size ${players.size}")
        return instance
    }

    fun getSessionId(): Int {
        return audioSessionId
    }

    override fun getBandLevel(index: Int): Float {
        try {
            // Reports Equalizer.getCenterFreq for the band in milliHertz, or 0 when there is no
            // equalizer or it throws IllegalStateException.
            return equalizer?.getCenterFreq(index.toShort())?.toFloat() ?: 0f
        } catch (e: IllegalStateException) {
            CrashReporter.ignore(e)
            return 0f
        }
    }

    override fun eqGain(progress: Float, toDisplay: Boolean): Float {
        val res = super.eqGain(progress, toDisplay)
        AppLogger.verbose("media: eqGain progress = $progress, toDisplay = $toDisplay, res = $res")
        return if (!toDisplay) res * 100f else res
    }

    /**
     * mEqBandDbMax is computed on first read, so a 15 dB fallback read before the equalizer exists
     * stays cached afterwards.
     */
    override val equalizerPreamp: Float
        get() = mEqBandDbMax

    override val bandCount: Int
        get() {
            AppLogger.verbose("media: getEqBandsNumber = ${equalizer?.numberOfBands}")
            // Five bands are assumed when there is no equalizer or querying it fails.
            var count: Short = 5
            try {
                equalizer?.let { count = it.numberOfBands }
            } catch (e: IllegalStateException) {
                CrashReporter.ignore(e)
            }
            return count.toInt()
        }

    override val playbackState: Int
        get() = audioSessionId

    override val currentPosition: Int
        get() = playedSeconds

    override val isPlaying = false

    override fun releaseCrossfade() {

    }

    override fun releaseResources() {
        // Pushes progress 50.0 to every band through updateBandGain.
        for (i in 0 until bandCount) {
            updateBandGain(50.0f, i)
        }
    }

    override fun reinitialize() {
        // Stops playback first, then destroys every pooled player. The session id is reset so the
        // next acquirePlayer starts a new session, and each effect is released because it is bound
        // to the old one.
        stop(false)

        for (mediaPlayer in players.keys) {
            mediaPlayer.release()
        }
        players.clear()

        audioSessionId = 0
        disableEqualizer()
        bassBoost?.release()
        bassBoost = null
        loudnessEnhancer?.release()
        loudnessEnhancer = null
        virtualizer?.release()
        virtualizer = null
        presetReverb?.release()
        presetReverb = null
    }

    companion object
}
