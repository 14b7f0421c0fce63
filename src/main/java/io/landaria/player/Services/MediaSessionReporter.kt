/*
 * Mirrors the player's state into a MediaSessionCompat and turns session commands and media keys
 * back into service intents. As a playback listener it gets play-state, track, loop and shuffle
 * events. While translateLockscreen is on, it writes metadata and playback state to the session,
 * and the play-state and meta-changed broadcasts go out either way. Commands come in through
 * MediaSessionCallback and handleMediaKeyIntent, and both call service.handleIntent with an action
 * string such as ".next" or ".load". The queue is built through an Rx chain held in disposable.
 * onDestroy disposes that chain and releases the session, so nothing may use the object
 * afterwards.
 */
package io.landaria.player.Services

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.media.session.MediaButtonReceiver

import io.dropp.player.R
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Fragments.equalizer.EqualizerFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.RxUtils
import io.landaria.player.Utils.SystemUtils
import io.landaria.player.Utils.albumOrUnknown
import io.landaria.player.Utils.artistOrUnknown
import io.landaria.player.Utils.genreOrUnknown
import io.landaria.player.menu.AudioList

import java.util.concurrent.Callable

import music.widgets.meta.CoverMetadata

class MediaSessionReporter(private val service: PlayingService) : CompositePlaybackListener.NoOpPlaybackListener() {

    /**
     * Read once from preferences, default true, and changed afterwards only through
     * setTranslateLockscreen. When it is false, most session updates are skipped.
     */
    private var translateLockscreen = App.preferences.getBoolean("translatelockscreen", true)
    /**
     * One builder is reused for every state push. The action set is fixed here, so each update
     * changes only setState.
     */
    private val stateBuilder =  PlaybackStateCompat.Builder().apply {
        setActions( PlaybackStateCompat.ACTION_STOP or PlaybackStateCompat.ACTION_PAUSE
                or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_FAST_FORWARD
                or PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_PLAY_PAUSE
                or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
                or PlaybackStateCompat.ACTION_SET_REPEAT_MODE or PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE)
    }
    private val componentName = ComponentName(service, MediaButtonReceiver::class.java)
    /**
     * The same PendingIntent goes to the session constructor and to setMediaButtonReceiver,
     * routing media-button broadcasts to MediaButtonReceiver.
     */
    private val broadcast = PendingIntent.getBroadcast(service, 0,
            Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(componentName), 0)

    val mediaSession = MediaSessionCompat(service, "PlayerServiceTag", componentName, broadcast).apply {
        setMediaButtonReceiver(broadcast)
        setSessionActivity(PendingIntent.getActivity(service, 469,
                Intent(service, io.landaria.player.MainActivity::class.java), 0))
        setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        // The callback is an inner class, so it reaches service, currentAudios and
        // handleMediaKeyIntent directly.
        setCallback(MediaSessionCallback())
    }

    /**
     * Window in which further play/pause presses are counted by sendControlAction before the
     * pending action runs.
     */
    private val delayMs = 400L
    /**
     * Presses seen in the current window. It is reset to 0 whenever a posted action runs, or when
     * the third press fires.
     */
    private var pendingCount = 0
    /**
     * Null when the current list is not an AudioList, and then play-from-id and skip-to-queue-item
     * do nothing.
     */
    private fun currentAudios() = (PlayingService.audios as? AudioList)?.items

    init {
        // Runs after stateBuilder and mediaSession are initialized, because it comes after them in
        // the class body. If playing, this also activates the session.
        updateSessionState(PlayingService.isPlaying)
    }

    /**
     * pos is in milliseconds. The default converts the player's seconds: 12 played seconds gives
     * 12000.
     */
    fun updatePlaybackState(play: Boolean = PlayingService.isPlaying,
                            pos: Long = PlayingService.player.playedSeconds.toLong() * 1000) {
        if (!translateLockscreen) return
        try {
            val stateBuilder = stateBuilder
            stateBuilder.setState(if (play) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                    pos, EqualizerFragment.playbackSpeed)
            mediaSession.setPlaybackState(stateBuilder.build())
        } catch (e: IllegalStateException) {
            CrashReporter.recordException(e)
        }
    }

    fun schedulePlaybackState(play: Boolean = PlayingService.isPlaying, delay: Long = 100) {
        if (!translateLockscreen) return
        // play is captured when this is called, but pos takes its default inside
        // updatePlaybackState when the posted block runs, so it reflects the position after the
        // delay.
        App.mainHandler.postDelayed({ updatePlaybackState(play) }, delay)
    }

    /**
     * pausedOnTrackHead is the only case that calls setActive(false). A plain pause leaves it
     * alone.
     */
    private fun updateSessionState(play: Boolean, pausedOnTrackHead: Boolean = false) {
        updatePlaybackState(play)

        val stateBuilder = stateBuilder
        stateBuilder.setState(if (play) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                (PlayingService.player.playedSeconds * 1000).toLong(), EqualizerFragment.playbackSpeed)
        mediaSession.setPlaybackState(stateBuilder.build())

        // setActive(true) is tried only while playing and when isActive is false. Any exception
        // from it is dropped.
        if (play && !mediaSession.isActive)
            try {
                mediaSession.setActive(true)
            } catch (ignore: Exception) {
            }
        else if (pausedOnTrackHead && mediaSession.isActive)
            mediaSession.setActive(false)
    }

    private fun sendPlayStateBroadcast(play: Boolean) {
        val intent = Intent("com.android.music.playstatechanged")
        intent.putExtra("playing", play)
        service.sendBroadcast(intent)
    }

    private fun sendMetaChangedBroadcast(audio: AbsAudio) {
        val intent = Intent("com.android.music.metachanged")
        intent.putExtra("track", audio.title)
        intent.putExtra("album", audio.album)
        intent.putExtra("artist", audio.artist)
        // playing is read from PlayingService at send time, not passed in with the track.
        intent.putExtra("playing", PlayingService.isPlaying)
        service.sendBroadcast(intent)
    }

    // Counts repeated presses within the delay: one press runs the action, two skip forward, three skip back.
    private fun sendControlAction(action: String) {
        // Removes every pending callback and message on service.handler, not only those posted
        // here. A second press therefore cancels the first press's action. Example: two presses
        // 300 ms apart, where the first posts the action, and the second cancels it and posts
        // .next, which runs 400 ms later and resets the count.
        service.handler.removeCallbacksAndMessages(null)
        when (pendingCount) {
            0 -> {
                pendingCount++
                service.handler.postDelayed({
                    service.handleIntent(action, false, Intent(action))
                    pendingCount = 0
                }, delayMs)
            }
            1 -> {
                pendingCount++
                service.handler.postDelayed({
                    service.handleIntent(".next", false, Intent(".next"))
                    pendingCount = 0
                }, delayMs)
            }
            else -> {
                // The third press runs .previous at once, without posting, after the clear above
                // has removed the pending .next.
                service.handleIntent(".previous", false, Intent(".previous"))
                pendingCount = 0
            }
        }
    }

    /**
     * Returns true when the key is handled, so callers stop there. Only ACTION_DOWN is acted on,
     * and nothing while SystemUtils.isInCall reports a call. Key-up events and unknown keys return
     * false.
     */
    fun handleMediaKeyIntent(intent: Intent): Boolean {
        val keyEvent =  intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        if (keyEvent != null) {
            AppLogger.verbose("focus: action in Mreceiver = ${intent.action} keyCode ${keyEvent.keyCode} action "
                    +"${keyEvent.action} isLongPress ${keyEvent.isLongPress} repeat count${keyEvent.repeatCount}"
                    +" timeDown ${keyEvent.downTime} eventTIme ${keyEvent.eventTime}")
            if (keyEvent.action == KeyEvent.ACTION_DOWN  && !SystemUtils.isInCall(App.instance)) {
                when (keyEvent.keyCode) {
                    KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                        service.handleIntent(".next", false, Intent(".next"))
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                        service.handleIntent(".previous", false, Intent(".previous"))
                        return true
                    }
                    // Headset hook, record and play/pause share the press-counting path, so a
                    // double or triple click skips instead of toggling.
                    KeyEvent.KEYCODE_HEADSETHOOK,
                    KeyEvent.KEYCODE_MEDIA_RECORD,
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                        sendControlAction(".play")
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_PLAY -> {
                        sendControlAction(".Instantly.Play")
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                        sendControlAction(".Instantly.Pause")
                        return true
                    }
                    // Stop maps to an immediate pause. Only MEDIA_CLOSE stops playback.
                    KeyEvent.KEYCODE_MEDIA_STOP -> {
                        service.handleIntent(".Instantly.Pause", false, Intent(".Instantly.Pause"))
                        return true
                    }
                    KeyEvent.KEYCODE_MEDIA_CLOSE -> {
                        service.stopPlayback()
                        return true
                    }

                    else -> return false
                }
            }
        }

        return false
    }

    fun updateQueue(audios: AbsAudios<*>) {
        // Disposes any earlier build so that only the latest queue reaches setQueue.
        disposable?.dispose()
        disposable = RxUtils.applySchedulers(Observable.fromCallable(Callable {
            val items = (audios as? AudioList)?.items
                    ?: throw IllegalStateException("audios are null or not local")
            // Queue ids are list indices from 0, and onSkipToQueueItem turns them back into an
            // index with toInt.
            var i = 0L
            val result = mutableListOf<MediaSessionCompat.QueueItem>()
            // One builder is reused for all items. Every field, including a null icon URI, is set
            // on each pass, so nothing carries over from the previous item.
            val builder = MediaDescriptionCompat.Builder()
            items.forEach {
                builder.setTitle(it.title)
                builder.setSubtitle(it.artist)
                builder.setDescription(it.totalTime.toString() as CharSequence)
                builder.setMediaId(it.aidString)
                // The cover URL is fetched synchronously, per item, inside the callable.
                builder.setIconUri(it.getCoverUrlSync(false)?.let { Uri.parse(it) })
                result += MediaSessionCompat.QueueItem(builder.build(), i++)
            }
            result
        })).subscribe({
            mediaSession.setQueue(it)
        }, ThrowableLogger)
    }

    /**
     * Holds only the most recent queue subscription, which updateQueue and onDestroy dispose.
     */
    private var disposable: Disposable? = null

    /**
     * Turning this off calls setActive(false) at once. Turning it on pushes nothing until the next
     * playback event.
     */
    fun setTranslateLockscreen(translateLockscreen: Boolean) {
        this.translateLockscreen = translateLockscreen
        if (!this.translateLockscreen) {
            mediaSession.setActive(false)
        }
    }

    val sessionToken: MediaSessionCompat.Token
        get() = mediaSession.sessionToken

    override fun onPlayStateChanged(play: Boolean, audio: AbsAudio, pausedOnTrackHead: Boolean) {
        // The session update is gated by translateLockscreen, but the broadcast is sent
        // regardless.
        if (translateLockscreen) updateSessionState(play, pausedOnTrackHead)
        sendPlayStateBroadcast(play)
    }

    override fun onTrackMetadata(audio: AbsAudio, positionInPlayer: Int, isPlaying: Boolean, tracksCount: Int, cover_raw: Bitmap?, cover_url: String?, colors: ColorUtils.CoverColors?) {
        sendMetaChangedBroadcast(audio)
        // Metadata, shuffle, loop, activation and then a playback state at position 0 are pushed
        // in that order, so each new track starts at 0 in the session.
        if (translateLockscreen) {
            AppLogger.verbose("mediaSession: onChangeTrack called first time")
            val builder = MediaMetadataCompat.Builder()
            // Track number is 1-based: position 0 is reported as 1.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, positionInPlayer + 1L)
            builder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, tracksCount.toLong())
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audio.aidString)
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistOrUnknown(audio.artist))
            builder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genreOrUnknown(audio.genre))
            // totalTime is in seconds, so 215 becomes 215000 ms.
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, audio.totalTime * 1000L)
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumOrUnknown(audio.album))
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, audio.title)

            var bitmap = cover_raw
            var isCoverDefault = false
            if (bitmap == null) {
                // Missing art falls back to the bundled cover, and the metadata gets the custom
                // default-cover key with CoverMetadata.DEFAULT_COVER_FLAG.
                bitmap = BitmapFactory.decodeResource(service.resources, R.drawable.fallback_cover)
                builder.putLong("com.widgets.music.cover_default", CoverMetadata.DEFAULT_COVER_FLAG)
                isCoverDefault = true
            }
            // A bitmap with a null config is dropped, so the album-art key is set to null. The
            // case is reported to CrashReporter without throwing.
            if (bitmap != null && bitmap.config == null) {
                bitmap = null
                CrashReporter.ignore(IllegalStateException("mediaSessionReporter: config in bitmap is null, isCoverDefault = $isCoverDefault"))
            }
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
            mediaSession.setMetadata(builder.build())
            onShuffleChanged(PlayingService.isShuffle)
            onLoopChanged(PlayingService.loop)
            // Activated whenever metadata is pushed, whether or not playback is running.
            mediaSession.setActive(true)
            updatePlaybackState(pos = 0)
        }
    }

    override fun onTrackChanged(audio: AbsAudio,
                                positionInPlayer: Int,
                                tracksCount: Int,
                                isPlaying: Boolean,
                                byMedia: Boolean,
                                trackChanged: Boolean) {
        // isPlaying is passed without pausedOnTrackHead, so a track change never deactivates the
        // session.
        if (translateLockscreen) updateSessionState(isPlaying)
    }

    override fun onLoopChanged(loop: Loop) {
        // 100 and 101 are non-standard repeat modes for the extra loop variants
        val currentLoop = when (loop) {
            Loop.List -> PlaybackStateCompat.REPEAT_MODE_ALL
            Loop.Track -> PlaybackStateCompat.REPEAT_MODE_ONE
            Loop.NextStop -> 100
            Loop.NextList -> 101
            else -> PlaybackStateCompat.REPEAT_MODE_NONE
        }
        mediaSession.setRepeatMode(currentLoop)
    }

    /**
     * Any shuffle state other than true is reported as SHUFFLE_MODE_NONE.
     */
    override fun onShuffleChanged(isShuffling: Boolean) =
            mediaSession.setShuffleMode(if (isShuffling) PlaybackStateCompat.SHUFFLE_MODE_ALL else PlaybackStateCompat.SHUFFLE_MODE_NONE)

    override fun onPlayRequested(play: Boolean) {
        // Only play requests act. They push a paused state, and this path does not check
        // translateLockscreen.
        if (play) updateSessionState(false)
    }

    override fun onDestroy() {
        // Disposed before release, so a late queue result cannot reach setQueue on a released
        // session.
        disposable?.dispose()
        mediaSession.setActive(false)
        mediaSession.release()
    }

    /**
     * Error sink for the queue chain. Errors are passed to CrashReporter.ignore rather than
     * thrown.
     */
    private object ThrowableLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            CrashReporter.ignore(throwable)
        }
    }

    inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        override fun onStop() {
            val intent = Intent(".close")
            service.handleIntent(".close", false, intent)
        }

        override fun onPlay() {
            service.handleIntent(".Instantly.Play", false, Intent(".Instantly.Play"))
        }

        override fun onPause() {
            AppLogger.verbose("mediaSession: onPause")
            val intent = Intent(".Instantly.Pause")
            service.handleIntent(".Instantly.Pause", false, intent)
        }

        override fun onRewind() {

        }

        override fun onSkipToNext() {
            AppLogger.verbose("mediaSession: onSkipToNext")
            service.handleIntent(".next", false, Intent(".next"))
        }

        override fun onSkipToPrevious() {
            AppLogger.verbose("mediaSession: onSkipToPrevious")
            service.handleIntent(".previous", false,
                    Intent(".previous"))
        }

        override fun onMediaButtonEvent(intent: Intent): Boolean {
            // Keys that handleMediaKeyIntent does not handle fall back to the base class's
            // media-button handling.
            return handleMediaKeyIntent(intent)|| super.onMediaButtonEvent(intent)
        }

        /**
         * Linear search by aidString. With no match, index stays -1 and skipToIndex ignores it.
         */
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            val audios = currentAudios() ?: return
            var index = -1
            for (i in audios.indices) {
                val task = audios[i]
                if (task.aidString == mediaId) {
                    index = i
                    break
                }
            }

            skipToIndex(index)
        }

        override fun onSkipToQueueItem(id: Long) {
            val audios = currentAudios() ?: return
            val index = id.toInt()
            // Ids outside the current list are ignored.
            if (index >= 0 && index < audios.size) {
                skipToIndex(index)
            }
        }

        private fun skipToIndex(index: Int) {
            if (index == -1) return
            // Sets the shared playOnSelect flag before sending .load with the index under
            // index_track.
            PlayingService.playOnSelect = true
            val intent = Intent(".load")
            intent.putExtra("index_track", index)
            service.handleIntent(".load", false, intent)
        }

        override fun onFastForward() {}

        override fun onSeekTo(pos: Long) {
            // pos is in milliseconds and is truncated to whole seconds: 65900 becomes 65.
            PlayingService.player.seekTo((pos / 1000f).toInt())
        }

        /**
         * REPEAT_MODE_GROUP is treated as List. Codes 100 and 101 map back to the extended loops
         * only when Loop.isPlayingRegular(). Otherwise anything besides ALL, GROUP and ONE
         * becomes No.
         */
        override fun onSetRepeatMode(repeatType: Int) {
            val loop = when {
                repeatType == PlaybackStateCompat.REPEAT_MODE_ALL
                        || repeatType == PlaybackStateCompat.REPEAT_MODE_GROUP -> Loop.List
                repeatType == PlaybackStateCompat.REPEAT_MODE_ONE -> Loop.Track
                !Loop.isPlayingRegular() -> Loop.No
                repeatType == 100 -> Loop.NextStop
                repeatType == 101 -> Loop.NextList

                else -> Loop.No
            }
            val intent = Intent(".loop")
            // Sent by ordinal, so the receiver must read it with the same Loop enum order.
            intent.putExtra("loop_extra_enum", loop.ordinal)
            service.handleIntent(".loop", false, intent)
        }

        override fun onSetShuffleMode(shuffleMode: Int) {
            if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_INVALID) return
            val isShuffling = shuffleMode != PlaybackStateCompat.SHUFFLE_MODE_NONE
            // shuffle_toggle is true only when the requested mode differs from the current one.
            // Requesting ALL while already shuffling gives false, and requesting NONE while
            // shuffling gives true.
            val isActive = isShuffling xor PlayingService.isShuffle
            val intent = Intent(".shuffle")
            intent.putExtra("shuffle_toggle", isActive)
            service.handleIntent(".shuffle", false, intent)
        }
    }

}
