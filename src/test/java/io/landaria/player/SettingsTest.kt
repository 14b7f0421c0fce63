package io.landaria.player

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.PresetReverb
import android.media.audiofx.Virtualizer
import android.os.Bundle
import android.os.Parcel
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import io.dropp.player.R
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Activities.NotifPrefActivity
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.Activities.WidgetPrefActivity
import io.landaria.player.Dialogs.ColorPickerDialog
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Dialogs.PresetsDialog
import io.landaria.player.Helpers.PresetsDatabase
import io.landaria.player.Helpers.playlistDB2
import io.landaria.player.Helpers.audio.AudioEffectsController
import io.landaria.player.Helpers.audio.AudioEngine
import io.landaria.player.Helpers.audio.MediaPlayerHelper
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Widgets.Widget3x1
import io.landaria.player.Widgets.Widget3x3
import io.landaria.player.Widgets.Widget4x1_1
import io.landaria.player.Widgets.Widget4x1_2
import io.landaria.player.Widgets.Widget4x2
import java.io.File
import java.util.Locale
import io.landaria.player.StartMain.Companion.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor

/**
 * The host's wallpaper, a plain grey. Robolectric's own WallpaperManager shadow can't load on SDK 35:
 * it names android.app.wallpaper.WallpaperDescription, a class of SDK 36.
 */
@Implements(WallpaperManager::class)
class HostWallpaperManager {
    @Implementation
    fun getDrawable(): Drawable = ColorDrawable(Color.GRAY)
}

/** A device's equalizer, with its band level range of ±15 dB; Robolectric's reports none. */
@Implements(Equalizer::class)
class DeviceEqualizer : ShadowEqualizer() {
    @Implementation
    fun getBandLevelRange() = shortArrayOf(-1500, 1500)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [HostWallpaperManager::class, DeviceEqualizer::class])
class SettingsTest {
    private lateinit var service: ServiceController<PlayingService>
    private lateinit var main: ActivityController<MainActivity>
    private val opened = mutableListOf<ActivityController<*>>()

    @Before
    fun start() {
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        App.preferences.edit().putBoolean("need_to_show_pick_theme", false).commit()
        // A new process makes its audio engine on this device's equalizer: the sandbox keeps the one an
        // earlier test class made on Robolectric's, which has no level range.
        val made = MediaPlayerHelper()
        for ((name, value) in listOf("player" to made, "audioEngine" to AudioEngine(made)))
            PlayingService::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(null)
                    .let { lazy -> lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, value) }
        // The device's music files: each plays for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, 0) }
        service = StartMain.startHost()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartMain.settle()
    }

    @After
    fun stop() {
        opened.reversed().forEach { it.pause().stop().destroy() }
        main.pause().stop().destroy()
        service.destroy()
    }

    /** Opens the screen that an options menu item of [from] starts, as the host does. */
    private fun <T : Activity> open(from: Activity, item: Int): T {
        from.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)
        return start(shadowOf(from).nextStartedActivity ?: error("nothing started"))
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> start(intent: Intent): T {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        opened += controller
        StartMain.settle()
        return controller.get()
    }

    /** A finger drags across [view] from its left edge to [fraction] of its width. */
    private fun drag(view: View, fraction: Float) {
        val x = view.width * fraction
        val y = view.height / 2f
        fun send(action: Int, at: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, y, 0))
        send(MotionEvent.ACTION_DOWN, 1f)
        send(MotionEvent.ACTION_MOVE, x)
        send(MotionEvent.ACTION_UP, x)
        StartMain.settle()
    }

    private val engine get() = PlayingService.player as MediaPlayerHelper

    /** The engine's effect of the given field, as the audio session holds it. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> fx(name: String) = MediaPlayerHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.get(engine) as T?

    private fun bands(eq: Activity) = eq.findViewById<ViewGroup>(R.id.linearContent).let { rows ->
        (0 until rows.childCount).mapNotNull { rows.getChildAt(it).findViewById<SeekBar>(R.id.seekEqual) }
    }

    @Test
    fun equalizerValuesReachTheEngineAndPersist() {
        play("Alpha Song")
        var eq = open<EqualizerActivity>(main.get(), R.id.itemEqualizer)
        assertEquals(engine.bandCount, bands(eq).size)
        drag(bands(eq)[1], 0.8f)
        drag(eq.findViewById(R.id.seekEqual12), 0.5f)
        drag(eq.findViewById(R.id.seekEqual15), 0.3f)
        drag(eq.findViewById<View>(R.id.seekEqual16).findViewById(R.id.seekEqual), 0.6f)
        drag(eq.findViewById<View>(R.id.seekEqual17).findViewById(R.id.seekEqual), 0.5f)
        eq.findViewById<View>(R.id.button13).performClick()
        val band = bands(eq)[1].progress
        val gain = engine.equalizer!!.getBandLevel(1)
        assertTrue(gain > 0)
        val loudness = fx<LoudnessEnhancer>("loudnessEnhancer")!!.targetGain
        val preamp = eq.findViewById<SeekBar>(R.id.seekEqual12).progress
        val balance = eq.findViewById<SeekBar>(R.id.seekEqual15).progress
        assertTrue(band > 50 && preamp > 0 && balance in 1..99)
        // The chart draws its middle line, then the balance's level line: a balance below the middle
        // draws it lower.
        val lines = lineHeights(eq.findViewById(R.id.chart_view))
        assertTrue(lines[1] > lines[0])
        assertEquals((preamp * 10).toShort(), fx<Virtualizer>("virtualizer")!!.roundedStrength)
        assertEquals(balance, engine.eqBalanceValue)
        assertEquals(600.toShort(), fx<BassBoost>("bassBoost")!!.roundedStrength)
        assertTrue(fx<PresetReverb>("presetReverb")!!.enabled)
        assertEquals(eq.getString(R.string.unsaved), eq.findViewById<TextView>(R.id.textCompoundTitle).text.toString())
        // Switched off from its menu, the engine drops the equalizer; on again, it is back.
        eq.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(948753, 0)
        StartMain.settle()
        assertNull(engine.equalizer)
        assertNull(fx<BassBoost>("bassBoost") ?: fx<PresetReverb>("presetReverb") ?: fx<LoudnessEnhancer>("loudnessEnhancer"))
        assertFalse(bands(eq)[1].isEnabled)
        eq.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(294034, 0)
        StartMain.settle()
        assertTrue(App.preferences.getBoolean("equalizer", false))
        // The track that plays next has the saved bands and effects.
        main.get().findViewById<View>(R.id.fragmentPlayback).findViewById<View>(R.id.imageNext).performClick()
        StartMain.settle()
        assertTrue(PlayingService.isPlaying)
        assertEquals(gain, engine.equalizer!!.getBandLevel(1))
        assertEquals(600.toShort(), fx<BassBoost>("bassBoost")!!.roundedStrength)
        assertEquals(loudness, fx<LoudnessEnhancer>("loudnessEnhancer")!!.targetGain, 0f)
        assertTrue(fx<PresetReverb>("presetReverb")!!.enabled)
        // A new screen shows what was saved.
        eq = open(main.get(), R.id.itemEqualizer)
        assertEquals(band, bands(eq)[1].progress)
        assertEquals(preamp, eq.findViewById<SeekBar>(R.id.seekEqual12).progress)
        assertEquals(balance, eq.findViewById<SeekBar>(R.id.seekEqual15).progress)
        assertTrue("60" in texts(eq.findViewById(R.id.seekEqual16)))
        assertTrue(eq.findViewById<View>(R.id.button13).isSelected)
    }

    /** The heights of the lines that [view] draws, in their order. */
    private fun lineHeights(view: View) = mutableListOf<Float>().also { heights ->
        view.draw(object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
            override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
                heights += startY
            }
        })
    }

    /** Types [name] into the new-preset dialog that the save item of the screen's menu opens and saves it. */
    private fun savePreset(eq: FragmentActivity, name: String): NewPlaylistDialog {
        eq.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.itemNewPlaylist, 0)
        StartMain.settle()
        val dialog = eq.supportFragmentManager.findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog
        dialog.view!!.findViewById<TextView>(R.id.editNewPlaylist).text = name
        dialog.view!!.findViewById<View>(R.id.buttonSaveNewDialog).performClick()
        StartMain.settle()
        return dialog
    }

    /** The rows of the presets dialog that the preset name in the toolbar opens. */
    private fun presetRows(eq: EqualizerActivity): List<View> {
        eq.findViewById<View>(R.id.linearPresets).performClick()
        StartMain.settle()
        val list = (eq.supportFragmentManager.findFragmentByTag("PresetsDialog") as PresetsDialog).view!!.findViewById<ListView>(R.id.listView)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun pick(rows: List<View>, name: String) = rows.first { name in texts(it) }.let { row ->
        val list = row.parent as ListView
        list.performItemClick(row, list.getPositionForView(row), 0)
        StartMain.settle()
    }

    @Test
    fun presetsSaveUnderANameAndPickingOneAppliesIt() {
        val eq = open<EqualizerActivity>(main.get(), R.id.itemEqualizer)
        drag(bands(eq)[0], 0.2f)
        drag(eq.findViewById<View>(R.id.seekEqual16).findViewById(R.id.seekEqual), 0.6f)
        eq.findViewById<View>(R.id.button13).performClick()
        val band = bands(eq)[0].progress
        savePreset(eq, "Mine")
        assertEquals("Mine", eq.findViewById<TextView>(R.id.textCompoundTitle).text.toString())
        pick(presetRows(eq), "Flat")
        assertEquals("Flat", eq.findViewById<TextView>(R.id.textCompoundTitle).text.toString())
        assertTrue(bands(eq).all { it.progress == 50 })
        assertEquals(0.toShort(), fx<BassBoost>("bassBoost")!!.roundedStrength)
        // The picked preset's button 13 and band labels show too.
        assertFalse(eq.findViewById<View>(R.id.button13).isSelected)
        assertEquals(listOf("0 db"), bands(eq).map { (it.parent as View).findViewById<TextView>(R.id.textEqualizerDb).text.toString() }.distinct())
        pick(presetRows(eq), "Mine")
        assertEquals(band, bands(eq)[0].progress)
        assertEquals(band, App.preferences.getInt("equal0", 0))
        assertTrue("60" in texts(eq.findViewById(R.id.seekEqual16)))
        assertTrue(eq.findViewById<View>(R.id.button13).isSelected)
    }

    @Test
    fun anEmptyPresetNameTakesTheHintOnceThenIsRefusedAndOnlyOwnPresetsDelete() {
        val eq = open<EqualizerActivity>(main.get(), R.id.itemEqualizer)
        val hint = eq.getString(R.string.new_preset)
        assertFalse(savePreset(eq, "").isAdded)
        assertEquals(hint, eq.findViewById<TextView>(R.id.textCompoundTitle).text.toString())
        val refused = savePreset(eq, "")
        assertTrue(refused.isAdded)
        assertEquals(eq.getString(R.string.already_exist), refused.view!!.findViewById<TextView>(R.id.textDialogWrongName).text.toString())
        refused.dismiss()
        StartMain.settle()
        val rows = presetRows(eq)
        assertFalse(rows.first { "Flat" in texts(it) }.findViewById<View>(R.id.imageClose).isShown)
        rows.first { hint in texts(it) }.findViewById<View>(R.id.imageClose).performClick()
        StartMain.settle()
        assertFalse(PresetsDatabase.getInstance().hasPreset(hint))
        assertTrue(PresetsDatabase.getInstance().hasPreset("Flat"))
        assertEquals(eq.getString(R.string.unsaved), eq.findViewById<TextView>(R.id.textCompoundTitle).text.toString())
    }

    @Test
    fun resetFlattensBandsAndSwitchesEffectsOff() {
        val eq = open<EqualizerActivity>(main.get(), R.id.itemEqualizer)
        drag(bands(eq)[2], 0.9f)
        drag(eq.findViewById<View>(R.id.seekEqual16).findViewById(R.id.seekEqual), 0.5f)
        eq.findViewById<View>(R.id.button13).performClick()
        eq.findViewById<View>(R.id.textReset).performClick()
        StartMain.settle()
        assertTrue(bands(eq).all { it.progress == 50 })
        assertEquals(50, App.preferences.getInt("equal2", 0))
        assertNull(fx<BassBoost>("bassBoost"))
        assertNull(fx<PresetReverb>("presetReverb"))
        assertFalse(eq.findViewById<View>(R.id.button13).isSelected)
        assertFalse(App.preferences.getBoolean("btn16", true))
    }

    private fun dialog(activity: FragmentActivity, tag: String) = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).view!!

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        StartMain.settle()
    }

    private fun pickRow(list: ListView, position: Int) {
        list.performItemClick(list.getChildAt(position), position, 0)
        StartMain.settle()
    }

    @Test
    fun preferencesOpenTheirDialogsAndAreSaved() {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val prefs = open<PrefActivity>(main.get(), R.id.itemSettings)
        click(prefs, R.id.prefSensorValue)
        drag(dialog(prefs, "PrefSeekDialog").findViewById(R.id.seekBar), 0.5f)
        dialog(prefs, "PrefSeekDialog").findViewById<View>(R.id.buttonOk).performClick()
        StartMain.settle()
        assertEquals(5, App.preferences.getInt("sensor_value", 0))
        assertTrue(prefs.getString(R.string.shake_sensitivity, 5) in texts(prefs.findViewById(R.id.prefSensorValue)))
        // The playing service listens for shakes now.
        assertEquals(1, sensors.listeners.size)
        click(prefs, R.id.prefDisableRotate)
        assertTrue(App.preferences.getBoolean("disable_auto_rotate", false))
        // The fades show on, as the engine has them on a fresh device; one tap turns each off there.
        fun isOn(field: String) = AudioEffectsController::class.java.getDeclaredField(field).apply { isAccessible = true }.get(engine)
                .let { it == true || it is Int && it > 0 }
        for ((id, field) in listOf(R.id.prefCrossFadeOnChange to "crossfadeLength", R.id.prefCrossFadeOnPause to "fadeOnPause")) {
            assertTrue(prefs.findViewById<View>(id).findViewById<CompoundButton>(R.id.switchCompoundPref).isChecked)
            assertTrue(isOn(field))
            click(prefs, id)
            assertFalse(isOn(field))
        }
        // The album-art folder chooser goes up one folder and picks it.
        val covers = CoverUtils.getCoverFolder(false)
        click(prefs, R.id.prefAlbumArtFolder)
        pickRow(dialog(prefs, "FoldersChooserDialog").findViewById(R.id.listView), 0)
        dialog(prefs, "FoldersChooserDialog").findViewById<View>(R.id.buttonChoose).performClick()
        StartMain.settle()
        assertEquals(File(covers).parent, App.preferences.getString("folderalbumart", null))
        assertTrue(File(covers).parent in texts(prefs.findViewById(R.id.prefAlbumArtFolder)))
        // A language is picked from its list; the screen comes back in it.
        click(prefs, R.id.prefLanguages)
        pickRow(dialog(prefs, "PrefDialog").findViewById(R.id.listView), 1)
        assertEquals("Russian - ru", App.preferences.getString("language", null))
        assertEquals("ru", Locale.getDefault().language)
        assertTrue("Russian - ru" in texts(opened.last().get().findViewById<View>(R.id.prefLanguages)))
    }

    @Test
    fun settingsActionsResetTheDatabaseShowLicencesAndShareAndRate() {
        val prefs = open<PrefActivity>(main.get(), R.id.itemSettings)
        assertTrue(App.preferences.getLong(AbsMainActivity.prefKey, 0) > 0)
        click(prefs, R.id.prefDropDb)
        assertEquals(0L, App.preferences.getLong(AbsMainActivity.prefKey, -1))
        click(prefs, R.id.prefLicenses)
        assertTrue("Fresco" in dialog(prefs, "LicenseDialog").findViewById<TextView>(R.id.textLicense).text)
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
        shadowOf(prefs.packageManager).addResolveInfoForIntent(share, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "messenger"; name = "Share" }
        })
        click(prefs, R.id.prefShareApp)
        val shared = shadowOf(prefs).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=" + prefs.packageName))
        click(prefs, R.id.prefEvaluateApp)
        assertTrue(shadowOf(prefs).nextStartedActivity.dataString!!.contains("id=" + prefs.packageName))
    }

    @Test
    fun aScannerSettingChangeResetsTheScanButKeepsTheSavedPlaylists() {
        // The first scan filled the recently-added playlist.
        val recent = { playlistDB2.db.rawQuery("SELECT title FROM 'playlist1'", null).use { it.count } }
        val saved = recent()
        assertTrue(saved > 0)
        open<PrefActivity>(main.get(), R.id.itemSettings)
        // A scanner option changes while the settings screen is open: the scan is reset.
        App.preferences.edit().putInt("skipshorttime_pos", 1).apply()
        StartMain.settle()
        assertEquals(0L, App.preferences.getLong(AbsMainActivity.prefKey, -1))
        assertEquals(saved, recent())
    }

    @Test
    fun aListRowWithoutSubtitleShowsThePickedEntry() {
        val prefs = open<PrefActivity>(main.get(), R.id.itemSettings)
        val subtitle = prefs.findViewById<View>(R.id.prefAnimateList).findViewById<TextView>(R.id.textCompoundSubTitle)
        assertFalse(subtitle.isShown)
        click(prefs, R.id.prefAnimateList)
        pickRow(dialog(prefs, "PrefDialog").findViewById(R.id.listView), 2)
        assertTrue(subtitle.isShown)
        assertEquals("Fade in", subtitle.text.toString())
    }

    @Test
    fun aListDialogRestoredAfterRecreationSavesUnderItsOwnRow() {
        val prefs = open<PrefActivity>(main.get(), R.id.itemSettings)
        click(prefs, R.id.prefAnimateList)
        opened.last().recreate()
        StartMain.settle()
        pickRow(dialog(opened.last().get() as FragmentActivity, "PrefDialog").findViewById(R.id.listView), 2)
        assertEquals("Fade in", App.preferences.getString("animatelist", null))
        assertNull(App.preferences.getString("language", null))
    }

    /** Plays a track from the main screen's list, as a tap on its row does. */
    private fun play(title: String) {
        val page = main.get().supportFragmentManager.findFragmentById(R.id.content)!!
        val list = page.view!!.findViewById<ListView>(android.R.id.list)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { title in texts(it) }
        list.performItemClick(row, list.getPositionForView(row), list.adapter.getItemId(list.getPositionForView(row)))
        StartMain.settle()
    }

    /** Picks [hex] in the colour dialog that [button] opens, typing it into the dialog's input. */
    private fun pickColor(activity: FragmentActivity, button: Int, hex: String) {
        click(activity, button)
        val picker = activity.supportFragmentManager.fragments.first { it is ColorPickerDialog } as ColorPickerDialog
        picker.view!!.findViewById<View>(R.id.textColor).performClick()
        StartMain.settle()
        dialog(activity, "InputDialog").findViewById<TextView>(R.id.editNewPlaylist).text = hex
        dialog(activity, "InputDialog").findViewById<View>(R.id.buttonSaveNewDialog).performClick()
        StartMain.settle()
        picker.view!!.findViewById<View>(R.id.buttonOk).performClick()
        StartMain.settle()
    }

    @Test
    fun notificationStyleIsAppliedToThePlayingNotification() {
        play("Beta Song")
        val notification = { shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).getNotification(1) }
        assertEquals("Beta Song", notification().extras.getString(Notification.EXTRA_TITLE))
        val prefs = open<PrefActivity>(main.get(), R.id.itemSettings)
        click(prefs, R.id.prefNotifPref)
        val notif = start<NotifPrefActivity>(shadowOf(prefs).nextStartedActivity)
        // The title line shows the album; the panel is blue.
        notif.findViewById<Spinner>(R.id.spinnerTextLine).setSelection(5)
        StartMain.settle()
        pickColor(notif, R.id.buttonBackground, "#FF336699")
        click(notif, R.id.buttonApply)
        assertTrue(notif.isFinishing)
        assertEquals("First Album", notification().extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Color.parseColor("#FF336699"), notification().color)
    }

    private val sizes = listOf(Widget3x1::class.java to R.layout.widget_3x1, Widget3x3::class.java to R.layout.widget_3x3,
            Widget4x1_1::class.java to R.layout.widget_4x1_1, Widget4x1_2::class.java to R.layout.widget_4x1_2, Widget4x2::class.java to R.layout.widget_4x2)

    private val widgets get() = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))

    /** The home screen adds a widget of [provider]; its view as the home screen shows it. */
    private fun addWidget(provider: Class<out AppWidgetProvider>, layout: Int): () -> View {
        val id = widgets.createWidget(provider, layout)
        StartMain.settle()
        return { widgets.getViewFor(id) }
    }

    @Test
    fun widgetsShowTheTrackAndTheirButtonsActOnPlayback() {
        play("Beta Song")
        for ((provider, layout) in sizes) {
            val widget = addWidget(provider, layout)
            val current = PlayingService.currentAudio!!.title
            assertTrue(provider.simpleName, current in texts(widget()))
            widget().findViewById<View>(R.id.widgetNext).performClick()
            StartMain.settle()
            val next = PlayingService.currentAudio!!.title
            assertTrue(next != current && next in texts(widget()))
            widget().findViewById<View>(R.id.widgetPrevious).performClick()
            StartMain.settle()
            assertTrue(current in texts(widget()))
            val playing = PlayingService.isPlaying
            widget().findViewById<View>(R.id.widgetPlay).performClick()
            StartMain.settle()
            assertEquals(!playing, PlayingService.isPlaying)
        }
    }

    @Test
    fun widgetSettingsApplyColoursAndTexts() {
        play("Beta Song")
        for ((provider, layout) in sizes) {
            val widget = addWidget(provider, layout)
            widget().findViewById<View>(R.id.widgetRight).performClick()
            val pref = start<WidgetPrefActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
            // The first line shows the album; the background is blue.
            pref.findViewById<Spinner>(R.id.spinnerTextLine).setSelection(5)
            StartMain.settle()
            pickColor(pref, R.id.buttonBackground, "#FF336699")
            click(pref, R.id.buttonApply)
            assertTrue(pref.isFinishing)
            assertEquals(provider.simpleName, "First Album", widget().findViewById<TextView>(R.id.widgetArtist).text.toString())
            assertEquals(Color.parseColor("#FF336699"), (widget().findViewById<ImageView>(R.id.imageBackground).colorFilter as PorterDuffColorFilter).color)
        }
    }

    @Test
    fun deletingTheShownPresetAppliesTheOneAfterIt() {
        play("Beta Song")
        val widget = addWidget(Widget4x2::class.java, R.layout.widget_4x2)
        widget().findViewById<View>(R.id.widgetRight).performClick()
        val pref = start<WidgetPrefActivity>(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // Four edited copies are saved under names, on pages 1 to 4.
        for ((hex, name) in listOf("#FF112233" to "First", "#FF336699" to "Second", "#FF445566" to "Third", "#FFAA0000" to "Fourth")) {
            pickColor(pref, R.id.buttonBackground, hex)
            savePreset(pref, name)
        }
        // Back on page 3, Third is deleted from the menu; Fourth takes its place.
        pref.findViewById<Spinner>(R.id.itemSpinnerAction).setSelection(3)
        StartMain.settle()
        pref.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.itemDelete, 0)
        StartMain.settle()
        click(pref, R.id.buttonApply)
        assertEquals(Color.parseColor("#FFAA0000"), (widget().findViewById<ImageView>(R.id.imageBackground).colorFilter as PorterDuffColorFilter).color)
    }

    /** The toolbar's preset names on the widget settings screen. */
    private fun presetNames(pref: Activity) = pref.findViewById<Spinner>(R.id.itemSpinnerAction).adapter.let { names ->
        (0 until names.count).map { names.getItem(it).toString() }
    }

    @Test
    fun widgetPresetsOfA4x1WidgetOutliveTheProcess() {
        play("Beta Song")
        val widget = addWidget(Widget4x1_1::class.java, R.layout.widget_4x1_1)
        widget().findViewById<View>(R.id.widgetRight).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val pref = start<WidgetPrefActivity>(intent)
        pickColor(pref, R.id.buttonBackground, "#FF336699")
        savePreset(pref, "Blue")
        val names = presetNames(pref)
        // The system keeps the screen's state as a parcel while the process is gone.
        val parcel = Parcel.obtain()
        Bundle().also { opened.last().saveInstanceState(it) }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val kept = Bundle.CREATOR.createFromParcel(parcel).apply { classLoader = WidgetPrefActivity::class.java.classLoader }
        opened.last().pause().stop().destroy()
        opened.removeAt(opened.size - 1)
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<WidgetPrefActivity>
        val restored = Robolectric.buildActivity(screen, intent).setup(kept).also { opened += it }.get()
        StartMain.settle()
        assertEquals(names, presetNames(restored))
        click(restored, R.id.buttonApply)
        assertEquals(Color.parseColor("#FF336699"), (widget().findViewById<ImageView>(R.id.imageBackground).colorFilter as PorterDuffColorFilter).color)
    }
}
