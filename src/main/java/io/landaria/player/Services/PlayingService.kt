package io.landaria.player.Services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.image.CloseableImage
import io.dropp.player.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.landaria.player.App
import io.landaria.player.MainActivity
import io.landaria.player.Activities.LockScreenActivity
import io.landaria.player.Activities.NotifPrefActivity
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.main.AudioEntry
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Helpers.WidgetUpdater
import io.landaria.player.Helpers.audio.ActionResult
import io.landaria.player.Helpers.audio.AudioEffectsController
import io.landaria.player.Helpers.audio.AudioEngine
import io.landaria.player.Helpers.audio.GaplessPlayback
import io.landaria.player.Helpers.audio.MediaPlayerHelper
import io.landaria.player.Helpers.audio.PlayerSubscription
import io.landaria.player.Utils.ColorUtils.CoverColors
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Random
import kotlin.jvm.internal.Ref

/**
 * Plays the queue through the player engine and mirrors every change to the notification, the
 * media session, the widgets, the scrobblers and EventBus. Queue, index and modes live in the
 * companion, so screens read them without binding.
 */
class PlayingService : Service(), AudioEffectsController.EffectsListener {

    val handler = Handler(Looper.getMainLooper())
    lateinit var notificationCreator: NotificationCreator
        private set
    lateinit var widgetPrefs: WidgetUpdater
        private set
    lateinit var mediaSessionReporter: MediaSessionReporter
        private set
    private lateinit var scrobblerListener: ScrobblerListener
    private lateinit var playbackListener: CompositePlaybackListener
    private lateinit var shakeDetector: ShakeDetector
    private var loadSubscription: PlayerSubscription? = null
    private var loadDisposable: Disposable? = null
    private var gaplessIndex = -1
    private val wentForeground = Ref.BooleanRef()
    private val pendingActions = ArrayList<() -> Unit>()
    /** Notices changes of MediaStore's audio while the service runs (CheckMediaChangeTask). */
    private val contentObserver by lazy(ContentObserverFactory)

    /**
     * Screen-off opens the lock-screen player; the other actions are the widget and dark-theme
     * broadcasts, handled like service intents.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                if (isPlaying && App.preferences.getBoolean("lockscreen", false))
                    startActivity(Intent(context, LockScreenActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else handleIntent(intent.action!!, false, intent)
        }
    }

    override fun onBind(intent: Intent): IBinder = Binder()

    override fun onCreate() {
        super.onCreate()
        instance = this
        notificationCreator = NotificationCreator()
        widgetPrefs = WidgetUpdater(App.preferences, this)
        mediaSessionReporter = MediaSessionReporter(this)
        scrobblerListener = ScrobblerListener(this, App.preferences)
        playbackListener = WidgetArtworkListener(listOf(PlaybackEventBusNotifier(), mediaSessionReporter,
                scrobblerListener, WakeLockStateReporter(), widgetPrefs, notificationCreator))
        player.listener = this
        if (player.isEqualizerEnabled) audioEngine.enable()
        EqualizerRestorer.run()
        shakeDetector = ShakeDetector(this) { handleIntent(".next", false, Intent(".next")) }
        shakeDetector.updateListening()
        val filter = IntentFilter().apply {
            listOf(Intent.ACTION_SCREEN_OFF, ".play", ".next", ".previous", ".loop", ".shuffle", ".update_widget").forEach(::addAction)
        }
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(receiver, filter)
        EventBus.getDefault().register(this)
        contentResolver.registerContentObserver(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, contentObserver)
        if (audios.size() == 0) restoreQueue() else mediaSessionReporter.updateQueue(audios)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (action == Intent.ACTION_MEDIA_BUTTON) MediaButtonReceiver.handleIntent(mediaSessionReporter.mediaSession, intent)
        else if (action != null) handleIntent(action, true, intent)
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent): Boolean {
        handler.post(DisposeRunnable)
        return false
    }

    override fun onDestroy() {
        savePosition()
        loadSubscription?.stop()
        loadDisposable?.dispose()
        player.stop(false)
        player.listener = null
        playbackListener.onDestroy()
        shakeDetector.stopListening()
        unregisterReceiver(receiver)
        contentResolver.unregisterContentObserver(contentObserver)
        EventBus.getDefault().unregister(this)
        handler.removeCallbacksAndMessages(null)
        isPlaying = false
        instance = null
        super.onDestroy()
    }

    /**
     * A start from outside (widget, headset, media key) first makes sure the service is in the
     * foreground, as API 26 requires of startForegroundService.
     */
    fun handleIntent(action: String, fromStartCommand: Boolean, intent: Intent) {
        if (fromStartCommand) EnsureForeground(this, wentForeground) {
            perform(action, intent)
            currentAudio?.let { loadCover(it, NotificationCoverCallback(notificationCreator)) }
        }.invoke { perform(action, intent) }
        else perform(action, intent)
    }

    private fun perform(action: String, intent: Intent) {
        if (isRestoring) {
            pendingActions += { perform(action, intent) }
            return
        }
        when (action) {
            ".play" -> if (isPlaying) pause() else play()
            ".Instantly.Play" -> if (!isPlaying) play()
            ".Instantly.Pause" -> if (isPlaying) pause()
            ".next" -> next(false)
            ".previous" -> previous()
            ".load" -> {
                loadTrack(intent.getIntExtra("index_track", index), isPlaying || playOnSelect, intent.getIntExtra("Landaria.CurTime", 0))
                playOnSelect = false
            }
            ".reload_track" -> loadTrack(index, isPlaying, player.playedSeconds)
            ".shuffle" -> if (intent.getBooleanExtra("shuffle_toggle", true)) isShuffle = !isShuffle
            ".loop" -> loop = if (intent.hasExtra("loop_extra_enum")) Loop.fromIndex(intent.getIntExtra("loop_extra_enum", 0)) else loop.nextLoop()
            ".close" -> stopPlayback()
            ".Notif_prefChanged" -> currentAudio?.let { loadCover(it, NotificationCoverCallback(notificationCreator)) }
            ".widget_pref_change" -> {
                widgetPrefs.updateWidgetByName(intent.getStringExtra("wname"))
                RefreshWidget(this).refreshWidget()
            }
            ".update_widget" -> RefreshWidget(this).refreshWidget()
            ".SettingsChanged" -> onSettingsChanged(intent.getStringExtra("Landaria.Key"),
                    intent.getBooleanExtra("Landaria.SettingsValue", false), intent.getIntExtra("Landaria.SettingsValueint", 0))
        }
    }

    private fun onSettingsChanged(key: String?, value: Boolean, intValue: Int) {
        when (key) {
            "scrobble" -> scrobblerListener.setScrobbleEnabled(value)
            "translatelockscreen" -> mediaSessionReporter.setTranslateLockscreen(value)
            "sensor_value" -> shakeDetector.reload()
            else -> player.onPreferenceChanged(key, value, intValue)
        }
    }

    /**
     * The saved queue is loaded once, when the service starts with none; actions that arrive
     * meanwhile run after it.
     */
    private fun restoreQueue() {
        isRestoring = true
        playingState.loadQueueStates().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            if (audios.size() == 0) {
                audios = it.source
                index = it.position
                // The screens showing the queue (the now-playing covers) learn of it.
                EventBus.getDefault().post(ArgsBuilder(".PlaylistChanged"))
            }
            finishRestore()
        }, {
            ErrorLogConsumer.accept(it)
            finishRestore()
        })
    }

    private fun finishRestore() {
        isRestoring = false
        pendingActions.toList().forEach { it() }
        pendingActions.clear()
    }

    private fun play() {
        if (player.player == null) loadTrack(index, true, App.preferences.getInt("Landaria.CurTime", 0))
        else {
            player.start(true)
            setPlaying(true)
        }
    }

    private fun pause() {
        player.pause(true)
        setPlaying(false)
    }

    private fun setPlaying(playing: Boolean, hideNotification: Boolean = false) {
        isPlaying = playing
        playbackListener.onPlayStateChanged(playing, currentAudio, hideNotification)
        savePosition()
    }

    fun stopPlayback() {
        if (isPlaying) player.pause(false)
        setPlaying(false, true)
        stopSelf()
    }

    /**
     * Loops other than Track act only at the end of the list: List wraps, the next modes move on
     * to the next section item, and No stops on the first track.
     */
    private fun next(auto: Boolean) {
        val size = audios.size()
        val play = auto || isPlaying
        when {
            size == 0 -> return
            auto && loop == Loop.Track -> loadTrack(index, true)
            isShuffle -> loadTrack(randomPosition(size, index), play, isCrossfade = true)
            index + 1 < size -> loadTrack(index + 1, play, isCrossfade = true)
            loop.isNextMode() -> loadNextList(false, play)
            else -> loadTrack(0, play && !(auto && loop == Loop.No), isCrossfade = true)
        }
    }

    private fun previous() {
        val size = audios.size()
        when {
            size == 0 -> return
            isShuffle -> loadTrack(randomPosition(size, index), isPlaying, isCrossfade = true)
            index > 0 -> loadTrack(index - 1, isPlaying, isCrossfade = true)
            loop.isNextMode() -> loadNextList(true, isPlaying)
            else -> loadTrack(size - 1, isPlaying, isCrossfade = true)
        }
    }

    /**
     * The getter returns the index one step before the list's start in the direction of travel.
     * NextStop ends playback once the section wraps.
     */
    private fun loadNextList(reverse: Boolean, play: Boolean) {
        loadDisposable?.dispose()
        loadDisposable = Observable.fromCallable { NextListGetter(reverse, loop == Loop.NextStop).getNextList() }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    audios = result.audios
                    result.state.saveState(false)
                    loadTrack(Math.floorMod(result.index + if (reverse) -1 else 1, audios.size()), play, isCrossfade = true)
                }, {
                    ErrorLogConsumer.accept(it)
                    if (isPlaying) pause()
                })
    }

    private fun loadTrack(position: Int, play: Boolean, curTime: Int = 0, isCrossfade: Boolean = false) {
        loadSubscription?.stop()
        loadDisposable?.dispose()
        if (position !in 0 until audios.size()) return
        index = position
        isPlaying = play
        playbackListener.onPlayRequested(play)
        announceTrack()
        loadDisposable = audios.getUrlData(position).observeOnIfNeeded().subscribe({ entry ->
            val request = LoadRequest(entry, curTime, false, isCrossfade)
            loadSubscription = player.play(request).apply {
                subscribe({ onLoaded(it, play) }, {
                    ErrorLogConsumer.accept(it)
                    setPlaying(false)
                }, {})
            }
        }, ErrorLogConsumer)
    }

    private fun onLoaded(result: ActionResult, play: Boolean) {
        if (result.code != ActionResult.ACTION_PLAY) return
        // A session made anew (after the engine's reinit) gets the saved bands and effects.
        if (player.isEqualizerEnabled) audioEngine.enable()
        playbackListener.onTrackBuffered(true, player.duration, 0, player.bitrate, player.sampleRate)
        if (play) player.start()
        setPlaying(play)
    }

    private fun announceTrack() {
        val audio = currentAudio ?: return
        playbackListener.onTrackChanged(audio, index, audios.size(), isPlaying, false, true)
        App.preferences.edit()
                .putInt("index_track", index)
                .putInt("last_tracks_count", audios.size())
                .putString("last_title", audio.title)
                .putString("last_album", audio.album)
                .putString("last_artist", audio.artist)
                .putString("last_genre", audio.genre)
                .putInt("last_track_total_time", audio.totalTime)
                .putInt("last_track_bitrate", audio.bitrate)
                .putString("last_track_url", audio.url)
                .apply()
        playingState.saveState(false)
        loadCover(audio) { track, position, count, cover, url, colors ->
            playbackListener.onTrackMetadata(track, position, isPlaying, count, cover, url, colors)
        }
    }

    private fun savePosition() {
        if (player.player != null) App.preferences.edit().putInt("Landaria.CurTime", player.playedSeconds).apply()
    }

    fun loadCover(audio: AbsAudio, callback: (AbsAudio, Int, Int, Bitmap?, String?, CoverColors?) -> Unit) {
        audio.getCoverUrl().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(CoverLoadConsumer(callback, audio, index, audios.size(),
                Ref.ObjectRef<DataSource<CloseableReference<CloseableImage>>?>(), null), ErrorLogConsumer)
    }

    /**
     * Five seconds before a gapless track ends, the next one is prepared as its second channel.
     */
    override fun onCrossfadeReady(nextPlayer: GaplessPlayback) {
        val size = audios.size()
        gaplessIndex = when {
            loop == Loop.Track -> index
            isShuffle -> randomPosition(size, index)
            index + 1 < size -> index + 1
            loop == Loop.List -> 0
            else -> return
        }
        audios.getUrlData(gaplessIndex).observeOnIfNeeded().subscribe({ entry ->
            player.play(LoadRequest(entry, 0, true, false)).subscribe({}, { ErrorLogConsumer.accept(it) }, {})
        }, ErrorLogConsumer)
    }

    /**
     * The track ended: a prepared second channel takes over, otherwise the next track loads.
     */
    override fun onPlayerReleased() {
        val current = player.player
        val nextAudio = if (gaplessIndex >= 0) audios.getItemOrNull(gaplessIndex) else null
        if (current is GaplessPlayback && current.secondChannel != null && nextAudio != null) {
            player.crossfadeTo(current, nextAudio)
            index = gaplessIndex
            announceTrack()
            playbackListener.onTrackBuffered(true, player.duration, 0, player.bitrate, player.sampleRate)
        } else next(true)
        gaplessIndex = -1
    }

    @Subscribe
    fun onServiceContent(content: ServiceContent) {
        audios = content.audios
        index = content.index
    }

    @Subscribe
    fun onMessage(args: ArgsBuilder) {
        if (args.name == "io.stelio.player.action.service-should-notify-shuffle") playbackListener.onShuffleChanged(isShuffle)
    }

    class LoadRequest(val audio: AudioEntry<*>, val curTime: Int, val isPlayAllowed: Boolean, val isCrossfade: Boolean)

    class ServiceContent(val audios: AbsAudios<*>, val index: Int)

    class Placeholder(val duration: Int)

    /**
     * Position and duration of the playing track in seconds, read from the player when asked.
     */
    class StateObservable {
        val position: Int
            get() = player.playedSeconds
        val duration: Int
            get() = player.duration
    }

    /**
     * The media notification, shown in the foreground while playing and dismissible when paused.
     * Its text lines follow the notification preferences.
     */
    inner class NotificationCreator : CompositePlaybackListener.NoOpPlaybackListener() {
        private val manager: NotificationManager
            get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        private fun serviceIntent(action: String) = PendingIntent.getService(this@PlayingService, action.hashCode(),
                Intent(this@PlayingService, PlayingService::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE)

        fun buildNotification(cover: Bitmap?, audio: AbsAudio, tracksCount: Int, colors: CoverColors?, ongoing: Boolean = false): Notification {
            if (Build.VERSION.SDK_INT >= 26)
                manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW))
            val preferences = App.preferences
            fun line(group: Int, default: Int) = NotifPrefActivity.formatAudioText(preferences.getInt("wnotif_text_line$group", default), audio, tracksCount, index)
            return NotificationCompat.Builder(this@PlayingService, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notif_small)
                    .setLargeIcon(cover)
                    .setContentTitle(line(0, 1))
                    .setContentText(line(1, 2))
                    .setSubText(line(2, 0))
                    .setColor(colors?.backgroundColor ?: preferences.getInt("wnotif_background", 0))
                    .setOngoing(ongoing || isPlaying)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(this@PlayingService, 0,
                            Intent(this@PlayingService, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                    .setDeleteIntent(PendingIntent.getBroadcast(this@PlayingService, 0,
                            Intent(".notif_closed").setClass(this@PlayingService, CommonReceiver::class.java), PendingIntent.FLAG_IMMUTABLE))
                    .addAction(R.drawable.ic_notif_previous, getString(R.string.playback_previous), serviceIntent(".previous"))
                    .addAction(if (isPlaying) R.drawable.dr_widget_pause else R.drawable.dr_widget_play,
                            getString(R.string.playback_play_pause), serviceIntent(".play"))
                    .addAction(R.drawable.ic_notif_next, getString(R.string.playback_next), serviceIntent(".next"))
                    .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(mediaSessionReporter.sessionToken).setShowActionsInCompactView(0, 1, 2))
                    .build()
        }

        fun showNotification(notification: Notification, foreground: Boolean = false) {
            if (foreground || isPlaying) startForeground(NOTIFICATION_ID, notification)
            else {
                stopForeground(false)
                manager.notify(NOTIFICATION_ID, notification)
            }
            notifVisible = true
        }

        override fun onTrackMetadata(track: AbsAudio, position: Int, isPlaying: Boolean, tracksCount: Int,
                                     artwork: Bitmap?, artworkThumb: String?, colors: CoverColors?) {
            showNotification(buildNotification(artwork, track, tracksCount, colors))
        }

        override fun onPlayStateChanged(isPlaying: Boolean, audio: AbsAudio?, hideNotification: Boolean) {
            if (hideNotification) onDestroy()
            else if (audio != null) loadCover(audio, NotificationCoverCallback(this))
        }

        override fun onDestroy() {
            stopForeground(true)
            notifVisible = false
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "playback"

        var instance: PlayingService? = null
            private set
        val isRunning: Boolean
            get() = instance != null
        var audios: AbsAudios<*> = LocalAudios(LocalState(App.preferences), ArrayList())
            set(value) {
                field = value
                instance?.mediaSessionReporter?.updateQueue(value)
            }
        var index = 0
        val currentAudio: AbsAudio?
            get() = audios.getItemOrNull(index)
        val lastAudio: AbsAudio
            get() = currentAudio ?: WidgetUpdater.loadLastAudio(App.preferences)
        val playingState: AbsState<*>
            get() = audios.state
        var isPlaying = false
            private set
        var isShuffle = App.preferences.getBoolean("shuffle_save", false)
            set(value) {
                field = value
                App.preferences.edit().putBoolean("shuffle_save", value).apply()
                instance?.playbackListener?.onShuffleChanged(value)
            }
        var loop: Loop = Loop.fromIndex(App.preferences.getInt("loop_save", 0))
            set(value) {
                field = value
                App.preferences.edit().putInt("loop_save", value.ordinal).apply()
                instance?.playbackListener?.onLoopChanged(value)
            }
        var playOnSelect = false
        var isRestoring = false
        var notifVisible = false
        val player: AudioEffectsController by lazy { MediaPlayerHelper() }
        val audioEngine by lazy { AudioEngine(player) }
        val stateObservable = StateObservable()
        val isGaplessAllowed: Boolean
            get() = player.isGapless
        val currentIndexSafe: Int
            get() = index.coerceIn(0, Math.max(audios.size() - 1, 0))
        val nextIndex: Int
            get() = if (index + 1 < audios.size()) index + 1 else 0
        val random = Random()
        val coverSize: Int
            get() = App.preferences.getInt("coversize", 600)

        /**
         * A uniform position in 0 until count other than exclude; -1 excludes nothing.
         */
        fun randomPosition(count: Int, exclude: Int): Int {
            if (count <= 1) return 0
            if (exclude !in 0 until count) return random.nextInt(count)
            val position = random.nextInt(count - 1)
            return if (position >= exclude) position + 1 else position
        }

        fun findAudioPosition(list: AbsAudios<*>) = list.indexOf(lastAudio)

        /**
         * Progress runs 0..2000 over the track.
         */
        fun seekTo(progress: Int) {
            player.seekWithFade(progress)
            instance?.mediaSessionReporter?.schedulePlaybackState()
        }

        /**
         * Font is the fonts spinner position: default, sans, serif, monospace.
         */
        fun styleText(bold: Boolean, italic: Boolean, font: Int, text: CharSequence?): CharSequence? {
            val styled = SpannableString(text ?: return null)
            styled.setSpan(StyleSpan((if (bold) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0)), 0, styled.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (font != 0) styled.setSpan(TypefaceSpan(arrayOf("", "sans-serif", "serif", "monospace")[font]), 0, styled.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return styled
        }

        /**
         * Covers are fetched from the net while the download option is on, unless power saving is on with its art flag.
         */
        fun isCoverDownloadNeeded(audio: AbsAudio) = !audio.isExternal
                && !(App.preferences.getBoolean("powersaving", false) && App.preferences.getBoolean("powertranslate", true))
                && App.preferences.getBoolean("downloadartphone", true)

        /**
         * Without a running service the given updater redraws the widgets itself.
         */
        fun setLoopFromWidget(updater: WidgetUpdater) {
            loop = loop.nextLoop()
            if (instance == null) updater.onLoopChanged(loop)
        }

        /**
         * Stops an idle service once no screen is started.
         */
        fun tryDispose(): Boolean {
            val service = instance
            if (service == null || isPlaying || MainActivity.isActivityStarted) return false
            service.stopSelf()
            return true
        }
    }
}
