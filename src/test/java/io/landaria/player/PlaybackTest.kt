package io.landaria.player

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Looper
import android.os.ResultReceiver
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.media.session.MediaButtonReceiver
import com.mobeta.android.dslv.DragSortListView
import io.dropp.player.R
import io.landaria.player.Activities.LockScreenActivity
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.ContextMenuDialog
import io.landaria.player.Helpers.audio.ChanMedia
import io.landaria.player.Helpers.getPlaylistDB2
import io.landaria.player.Services.CommonReceiver
import io.landaria.player.Services.HeadsetMiniService
import io.landaria.player.Services.PlayingService
import io.landaria.player.Views.LandariaWave
import java.time.Duration
import io.landaria.player.StartMain.Companion.texts
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource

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

/** The host's part of setNextMediaPlayer: Android starts the next player as this one completes. */
@Implements(MediaPlayer::class)
class GaplessMediaPlayer : ShadowMediaPlayer() {
    private var next: MediaPlayer? = null

    @Implementation
    fun setNextMediaPlayer(player: MediaPlayer?) {
        next = player
    }

    override fun invokeCompletionListener() {
        next?.start()
        super.invokeCompletionListener()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [SessionMediaController::class, GaplessMediaPlayer::class])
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

    /** A new process: what the last one held in memory is gone. */
    private fun freshProcess() {
        PlayingService.audios = LocalAudios(LocalState(App.preferences), ArrayList())
        PlayingService.index = 0
        PlayingService.isShuffle = App.preferences.getBoolean("shuffle_save", false)
        PlayingService.loop = Loop.fromIndex(App.preferences.getInt("loop_save", 0))
    }

    @Before
    fun start() {
        freshProcess()
        // playlist.db lives as long as the test process: a queue that an earlier test saved goes.
        getPlaylistDB2().replaceDefaultTracks(ArrayList())
        DeviceMediaStore.TRACKS.forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it[MediaStore.Audio.Media.DATA] as String), ShadowMediaPlayer.MediaInfo(180_000, 0))
        }
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        App.preferences.edit().putBoolean("need_to_show_pick_theme", false).commit()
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

    private fun tapRow(title: String) {
        val list = content!!.view!!.findViewById<AbsListView>(android.R.id.list)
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

    /** The panel shows the track, the player holds its file, and it sounds or not. */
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

    private fun idle(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        StartMain.settle()
    }

    /** The playing track runs to its end (the next one is prepared five seconds before). */
    private fun playOut() {
        idle(180L - mediaPlayer.currentPosition / 1000 - 4)
        idle(5)
    }

    private fun chooseLoop(title: Int) {
        tap(R.id.imageLoop)
        val list = activity.supportFragmentManager.findFragmentByTag("LoopDialog")!!.view!!.findViewById<ListView>(R.id.listView)
        val row = (0 until list.childCount).first { activity.getString(title) in texts(list.getChildAt(it)) }
        list.performItemClick(list.getChildAt(row), row, list.adapter.getItemId(row))
        StartMain.settle()
    }

    private fun queue() = texts(activity.queueFragment!!.view!!.findViewById<ListView>(android.R.id.list)).filter { it.endsWith(" Song") }

    private fun rowMenu(title: String, item: Int) {
        val list = content!!.view!!.findViewById<ListView>(android.R.id.list)
        list.getChildAt((0 until list.childCount).first { title in texts(list.getChildAt(it)) }).findViewById<View>(R.id.imageDots).performClick()
        StartMain.settle()
        clickMenuItem(item)
    }

    private fun clickMenuItem(item: Int) {
        val dialog = activity.supportFragmentManager.fragments.first { it is ContextMenuDialog }
        val list = (dialog as DialogFragment).dialog!!.window!!.decorView.let { findList(it)!! }
        val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == activity.getString(item) }
        list.performItemClick(null, row, 0)
        StartMain.settle()
    }

    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    private fun widget(action: String) {
        app.sendBroadcast(Intent(action).setClass(app, CommonReceiver::class.java))
        StartMain.settle()
    }

    @Test
    fun tappedTrackPlaysAndShowsInPanelNotificationAndSession() {
        tapRow("Beta Song")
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
        tapRow("Beta Song")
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
        // Its bars show: they have height, and the unplayed ones a visible colour apart from the played ones'.
        fun wave(field: String) = LandariaWave::class.java.getDeclaredField(field).apply { isAccessible = true }.get(wave)
        assertTrue(wave("primaryHeight") as Float > 0f && Color.alpha(wave("primaryColor") as Int) > 0)
        assertNotEquals(wave("color"), wave("primaryColor"))
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            wave.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, wave.width / 2f, wave.height / 2f, 0))
        StartMain.settle()
        assertEquals(90, mediaPlayer.currentPosition / 1000)
    }

    @Test
    fun mediaButtonsAndWidgetsControlPlayback() {
        tapRow("Beta Song")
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

    @Test
    fun shuffleAndRepeatModesChooseWhatPlaysNext() {
        tapRow("Beta Song")
        chooseLoop(R.string.loop_3_title)
        assertEquals(Loop.Track, PlayingService.loop)
        playOut()
        assertPlaying("Beta Song")
        chooseLoop(R.string.loop_2_title)
        playOut()
        assertPlaying("Gamma Song")
        playOut()
        assertPlaying("Alpha Song")
        chooseLoop(R.string.loop_1_title)
        tap(R.id.imagePrevious)
        assertPlaying("Gamma Song")
        playOut()
        assertPlaying("Alpha Song", false)
        tap(R.id.imagePlay)
        tap(R.id.imageShuffle)
        assertTrue(PlayingService.isShuffle)
        repeat(5) {
            val before = PlayingService.currentAudio!!.title
            tap(R.id.imageNext)
            assertTrue(PlayingService.currentAudio!!.title != before)
            assertTrue(PlayingService.isPlaying)
        }
    }

    @Test
    fun queueTakesPlayNextAndLaterReordersRemovesAndSavesAsPlaylist() {
        tapRow("Alpha Song")
        rowMenu("Gamma Song", R.string.action_play_next)
        rowMenu("Alpha Song", R.string.action_play_later)
        tap(R.id.imageQueue)
        assertEquals(listOf("Alpha Song", "Gamma Song", "Beta Song", "Gamma Song", "Alpha Song"), queue())
        val list = activity.queueFragment!!.view!!.findViewById<DragSortListView>(android.R.id.list)
        list.moveItem(3, 0)
        StartMain.settle()
        assertEquals(listOf("Gamma Song", "Alpha Song", "Gamma Song", "Beta Song", "Alpha Song"), queue())
        assertEquals(1, PlayingService.index)
        list.removeItem(2)
        StartMain.settle()
        assertEquals(listOf("Gamma Song", "Alpha Song", "Beta Song", "Alpha Song"), queue())
        tap(R.id.imageNext)
        assertPlaying("Beta Song")
        activity.queueFragment!!.view!!.findViewById<View>(R.id.textSaveAsPlaylist).performClick()
        StartMain.settle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("CreatePlaylistDialog")!!.view!!
        dialog.findViewById<TextView>(R.id.editNewPlaylist).text = "Road Mix"
        dialog.findViewById<View>(R.id.buttonSaveNewDialog).performClick()
        StartMain.settle()
        // The queue now plays from the new playlist, which holds its tracks in order.
        val playlist = PlayingService.playingState as LocalState
        assertEquals("Road Mix", playlist.title)
        assertEquals(listOf("Gamma Song", "Alpha Song", "Beta Song", "Alpha Song"),
                getPlaylistDB2().getPlaylistTracks(playlist.path!!.toLong()).map { it.title })
    }

    @Test
    fun sleepTimerStopsPlaybackWhenItRunsOut() {
        tapRow("Beta Song")
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.itemSleepTimer, 0)
        StartMain.settle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("SleepDialog")!!.view!!
        dialog.findViewById<SeekBar>(R.id.seekBar).progress = 2
        dialog.findViewById<View>(R.id.buttonOk).performClick()
        idle(60)
        assertPlaying("Beta Song")
        idle(61)
        assertFalse(PlayingService.isPlaying)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer).state)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun headsetPlugAndBluetoothStartPlaybackAndShakeSkipsWherePreferencesSaySo() {
        tapRow("Beta Song")
        tap(R.id.imagePlay)
        val plug = Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1)
        App.preferences.edit().putBoolean("headsetpluggedplay", false).commit()
        app.sendBroadcast(plug)
        StartMain.settle()
        assertPlaying("Beta Song", false)
        App.preferences.edit().putBoolean("headsetpluggedplay", true).commit()
        app.sendBroadcast(plug)
        StartMain.settle()
        assertPlaying("Beta Song")
        // Bluetooth: the headset service that boot starts below Android O.
        tap(R.id.imagePlay)
        App.preferences.edit().putBoolean("bluetoothcon", true).commit()
        val headsetService = Robolectric.buildService(HeadsetMiniService::class.java).create()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        StartMain.settle()
        assertPlaying("Beta Song")
        headsetService.destroy()
        // Shake: the settings screen sets its sensitivity and tells the service.
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accelerometer)
        App.preferences.edit().putInt("sensor_value", 10).commit()
        app.startService(Intent(app, PlayingService::class.java).setAction(".SettingsChanged").putExtra("Landaria.Key", "sensor_value")
                .putExtra("Landaria.SettingsValueint", 10))
        StartMain.settle()
        for (z in floatArrayOf(9.8f, 9.8f, 30f)) shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, z)).build())
        StartMain.settle()
        assertPlaying("Gamma Song")
    }

    @Test
    fun lockScreenShowsOverKeyguardAndControlsPlayback() {
        App.preferences.edit().putBoolean("lockscreen", true).commit()
        tapRow("Beta Song")
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        StartMain.settle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LockScreenActivity::class.java.name, started.component!!.className)
        val screen = Robolectric.buildActivity(LockScreenActivity::class.java, started).setup()
        val lock = screen.get()
        StartMain.settle()
        assertTrue(lock.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        assertEquals("Beta Song", lock.findViewById<TextView>(R.id.textTitle).text.toString())
        lock.findViewById<View>(R.id.imageNext).performClick()
        StartMain.settle()
        assertPlaying("Gamma Song")
        assertEquals("Gamma Song", lock.findViewById<TextView>(R.id.textTitle).text.toString())
        lock.findViewById<View>(R.id.imagePlay).performClick()
        StartMain.settle()
        assertPlaying("Gamma Song", false)
        assertFalse(lock.findViewById<View>(R.id.imagePlay).isSelected)
        // Destroyed as the host does: the event bus and its clock outlive the test.
        screen.pause().stop().destroy()
    }

    @Test
    fun playingStateIsRestoredOnTheNextStart() {
        tapRow("Beta Song")
        tap(R.id.imageShuffle)
        idle(30)
        tap(R.id.imagePlay)
        val position = mediaPlayer.currentPosition / 1000
        stop()
        freshProcess()
        // With the app's screen closed, the widget's play resumes where playback stopped.
        service = StartMain.startHost()
        widget(".play_from_widget")
        assertEquals("Beta Song", notification.extras.getString(Notification.EXTRA_TITLE))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartMain.settle()
        assertPlaying("Beta Song")
        assertTrue(mediaPlayer.currentPosition / 1000 - position in 0..2)
        assertTrue(PlayingService.isShuffle)
    }

    @Test
    fun anEditedQueueIsRestoredWholeOnTheNextStart() {
        tapRow("Gamma Song")
        rowMenu("Alpha Song", R.string.action_play_later)
        rowMenu("Beta Song", R.string.action_play_next)
        tap(R.id.imageQueue)
        val list = activity.queueFragment!!.view!!.findViewById<DragSortListView>(android.R.id.list)
        list.moveItem(4, 0)
        StartMain.settle()
        list.removeItem(1)
        StartMain.settle()
        val edited = queue()
        assertEquals(listOf("Alpha Song", "Beta Song", "Gamma Song", "Beta Song"), edited)
        idle(30)
        tap(R.id.imagePlay)
        val position = mediaPlayer.currentPosition / 1000
        stop()
        freshProcess()
        service = StartMain.startHost()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartMain.settle()
        tap(R.id.imagePlay)
        assertPlaying("Gamma Song")
        assertEquals(2, PlayingService.index)
        assertTrue(mediaPlayer.currentPosition / 1000 - position in 0..2)
        tap(R.id.imageQueue)
        assertEquals(edited, queue())
    }

    @Test
    fun nextModesMoveOnToTheNextArtist() {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        StartMain.settle()
        activity.menuFragment().view!!.findViewById<View>(R.id.menuArtists).performClick()
        StartMain.settle()
        tapRow("Ann Artist")
        tapRow("Gamma Song")
        chooseLoop(R.string.loop_5_title)
        assertEquals(Loop.NextList, PlayingService.loop)
        playOut()
        assertPlaying("Beta Song")
        assertEquals("Bob Artist", PlayingService.playingState.title)
        // Bob is the last artist: next-stop ends playback there instead of wrapping to Ann.
        chooseLoop(R.string.loop_4_title)
        playOut()
        assertFalse(PlayingService.isPlaying)
        assertEquals("Bob Artist", PlayingService.playingState.title)
    }

    @Test
    fun widgetLoopButtonCyclesTheRepeatModes() {
        tapRow("Beta Song")
        val seen = (1..5).map { widget(".loop_from_widget"); PlayingService.loop }
        assertEquals(listOf(Loop.List, Loop.Track, Loop.NextStop, Loop.NextList, Loop.No), seen)
        assertEquals(Loop.No.ordinal, App.preferences.getInt("loop_save", -1))
    }

    @Test
    fun aMediaKeyActsOnPressNotOnRelease() {
        tapRow("Beta Song")
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonReceiver::class.java)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)))
        StartMain.settle()
        assertPlaying("Beta Song")
    }

    @Test
    fun anUnreadableTrackDoesNotPlayAndTheNextTapStillDoes() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/Gamma Song.mp3"), java.io.IOException("unreadable"))
        tapRow("Gamma Song")
        assertFalse(PlayingService.isPlaying)
        assertFalse(panel.findViewById<View>(R.id.imagePlay).isSelected)
        tapRow("Alpha Song")
        assertPlaying("Alpha Song")
    }

    @Test
    fun removingThePlayingTrackPlaysTheOneInItsPlace() {
        tapRow("Beta Song")
        tap(R.id.imageQueue)
        val list = activity.queueFragment!!.view!!.findViewById<DragSortListView>(android.R.id.list)
        list.removeItem(1)
        StartMain.settle()
        assertPlaying("Gamma Song")
        // The last track removed while it plays: the one before it takes over.
        list.removeItem(1)
        StartMain.settle()
        assertPlaying("Alpha Song")
        assertEquals(listOf("Alpha Song"), queue())
    }
}
