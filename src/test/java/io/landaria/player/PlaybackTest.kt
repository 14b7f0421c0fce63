package io.landaria.player

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.media.MediaPlayer
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.ResultReceiver
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.media.session.MediaButtonReceiver
import io.dropp.player.R
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Helpers.audio.ChanMedia
import io.landaria.player.Services.CommonReceiver
import io.landaria.player.Services.PlayingService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The host's part of a media key that a controller sends to a session: Android's system server hands
 * it to the session's callback stub. Robolectric has no such server; the app's one session is
 * PlayingService's.
 */
@Implements(MediaController::class)
class SessionMediaController : ShadowMediaController() {
    @Implementation
    fun dispatchMediaButtonEvent(event: KeyEvent): Boolean {
        val session = PlayingService.instance!!.mediaSessionReporter.mediaSession.mediaSession as MediaSession
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(session)
        stub.javaClass.getMethod("onMediaButton", String::class.java, Int::class.java, Int::class.java, Intent::class.java,
                Int::class.java, ResultReceiver::class.java)
                .invoke(stub, "com.android.systemui", 0, 0, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event), 0, null)
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [SessionMediaController::class])
class PlaybackTest {
    private lateinit var service: ServiceController<PlayingService>
    private lateinit var controller: ActivityController<MainActivity>
    private val app get() = RuntimeEnvironment.getApplication()
    private val activity get() = controller.get()
    private val content: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.content)
    private val panel: View get() = activity.findViewById(R.id.fragmentPlayback)
    private val events = ArrayList<String>()

    @Subscribe
    fun onEvent(args: ArgsBuilder) {
        events += args.name
    }

    @Before
    fun start() {
        DeviceMediaStore.TRACKS.forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it[MediaStore.Audio.Media.DATA] as String), ShadowMediaPlayer.MediaInfo(180_000, 0))
        }
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        service = StartMain.startHost()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartMain.settle()
        EventBus.getDefault().register(this)
    }

    @After
    fun stop() {
        EventBus.getDefault().unregister(this)
        controller.pause().stop().destroy()
        service.destroy()
    }

    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tapTrack(title: String) {
        val list = content!!.view!!.findViewById<ListView>(android.R.id.list)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { title in texts(it) }
        list.performItemClick(row, list.getPositionForView(row), list.adapter.getItemId(list.getPositionForView(row)))
        StartMain.settle()
    }

    private fun tap(id: Int) {
        panel.findViewById<View>(id).performClick()
        StartMain.settle()
    }

    private val mediaPlayer: MediaPlayer get() = (PlayingService.player.player as ChanMedia).player
    private val notification: Notification get() = shadowOf(PlayingService.instance!!).lastForegroundNotification

    /** What plays: the panel's title, the player's file, and whether it sounds. */
    private fun playing(): Triple<String, String, Boolean> = Triple(panel.findViewById<TextView>(R.id.textTitle).text.toString(),
            shadowOf(mediaPlayer).dataSource.toString(), shadowOf(mediaPlayer).state == ShadowMediaPlayer.State.STARTED)

    private fun assertPlaying(title: String, sounds: Boolean = true) {
        assertEquals(title, panel.findViewById<TextView>(R.id.textTitle).text.toString())
        assertEquals(DataSource.toDataSource("/sdcard/Music/$title.mp3"), shadowOf(mediaPlayer).dataSource)
        assertEquals(sounds, shadowOf(mediaPlayer).state == ShadowMediaPlayer.State.STARTED)
        assertEquals(sounds, PlayingService.isPlaying)
        assertEquals(sounds, panel.findViewById<View>(R.id.imagePlay).isSelected)
    }

    private fun mediaKey(vararg codes: Int) {
        for (code in codes) app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonReceiver::class.java)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, code)))
        StartMain.settle()
    }

    private fun widget(action: String) {
        app.sendBroadcast(Intent(action).setClass(app, CommonReceiver::class.java))
        StartMain.settle()
    }

    @Test
    fun tappedTrackPlaysAndShowsInPanelNotificationAndSession() {
        tapTrack("Beta Song")
        assertPlaying("Beta Song")
        assertEquals("Bob Artist", panel.findViewById<TextView>(R.id.textArtist).text.toString())
        assertEquals("Beta Song", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Bob Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The media session's metadata goes out with the music apps' broadcast.
        val meta = shadowOf(app).broadcastIntents.last { it.action == "com.android.music.metachanged" }
        assertEquals("Beta Song", meta.getStringExtra("track"))
        assertEquals("Bob Artist", meta.getStringExtra("artist"))
        assertEquals(PlayingService.instance!!.mediaSessionReporter.sessionToken.token, notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION))
        assertTrue(".TrackChanged" in events)
    }

    @Test
    fun panelAndNotificationControlPlayback() {
        tapTrack("Beta Song")
        tap(R.id.imagePlay)
        assertPlaying("Beta Song", false)
        tap(R.id.imagePlay)
        assertPlaying("Beta Song")
        tap(R.id.imageNext)
        assertPlaying("Gamma Song")
        tap(R.id.imagePrevious)
        assertPlaying("Beta Song")
        // The notification's actions: previous, play/pause, next.
        notification.actions[2].actionIntent.send()
        StartMain.settle()
        assertPlaying("Gamma Song")
        notification.actions[1].actionIntent.send()
        StartMain.settle()
        assertPlaying("Gamma Song", false)
        notification.actions[0].actionIntent.send()
        StartMain.settle()
        assertPlaying("Beta Song", false)
        // A touch in the middle of the wave seeks to the middle of the track.
        val wave = panel.findViewById<View>(R.id.seekTime)
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            wave.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, wave.width / 2f, wave.height / 2f, 0))
        StartMain.settle()
        assertEquals(90, mediaPlayer.currentPosition / 1000)
    }

    @Test
    fun mediaButtonsAndWidgetsControlPlayback() {
        tapTrack("Beta Song")
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK)
        assertPlaying("Beta Song", false)
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK)
        assertPlaying("Beta Song")
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK)
        assertPlaying("Gamma Song")
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_HEADSETHOOK)
        assertPlaying("Beta Song")
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertPlaying("Gamma Song")
        widget(".previous_from_widget")
        assertPlaying("Beta Song")
        widget(".play_from_widget")
        assertPlaying("Beta Song", false)
        widget(".next_from_widget")
        assertPlaying("Gamma Song", false)
        widget(".play_from_widget")
        assertPlaying("Gamma Song")
    }
}
