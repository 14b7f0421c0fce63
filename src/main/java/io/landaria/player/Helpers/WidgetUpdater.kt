/*
 * Keeps the app's home-screen widgets (five provider types) in step with playback by pushing
 * RemoteViews through AppWidgetManager. Playback callbacks feed one of two paths. updateWidgets
 * rebuilds every placed widget in full through each type's createViews. The other path sends
 * partial updates that patch only the play, loop or shuffle buttons. While playback runs, a single
 * background thread stored in progressThread refreshes the progress views of the 4x2 and 4x1_1
 * widgets. Both paths start or stop that thread after they update the views.
 */
package io.landaria.player.Helpers

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.RemoteViews
import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Services.CompositePlaybackListener
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Widgets.AbstractProgressWidget
import io.landaria.player.Widgets.AbstractWidget
import io.landaria.player.Widgets.Widget3x1
import io.landaria.player.Widgets.Widget3x3
import io.landaria.player.Widgets.Widget4x1_1
import io.landaria.player.Widgets.Widget4x1_2
import io.landaria.player.Widgets.Widget4x2

class WidgetUpdater(preferences: SharedPreferences, val context: Context) : CompositePlaybackListener.NoOpPlaybackListener() {
    /**
     * Each WidgetPrefData is keyed by its widget class's simple name, so every widget type has its
     * own settings. These objects are passed to createViews and updateProgress, and
     * updateWidgetByName reloads them.
     */
    private val widget4x1_1Pref = WidgetPrefData(preferences, Widget4x1_1::class.java.simpleName)
    private val widget4x1_2Pref = WidgetPrefData(preferences, Widget4x1_2::class.java.simpleName)
    private val widget4x2Pref = WidgetPrefData(preferences, Widget4x2::class.java.simpleName)
    private val widget3x3Pref = WidgetPrefData(preferences, Widget3x3::class.java.simpleName)
    private val widget3x1Pref = WidgetPrefData(preferences, Widget3x1::class.java.simpleName)

    private val appWidgetManager = AppWidgetManager.getInstance(context)
    /**
     * Non-null from startProgressUpdates until stopProgressUpdates runs. That stop can come from a
     * pause or from the thread itself once no progress widget remains.
     */
    private var progressThread: Thread? = null


    /**
     * Only the playing flag is used here; the audio and the notification flag are ignored.
     */
    override fun onPlayStateChanged(playing: Boolean, audio: AbsAudio?, hideNotification: Boolean) {
        updateWidgetsPlayState(playing)
    }

    override fun onPlayRequested(play: Boolean) {
        // Widgets are refreshed only when play is true.
        if (play)
            updateWidgetsPlayState()
    }

    /**
     * Partial updates touch only the play-state views and keep title, cover and progress on
     * screen. Playing state defaults to PlayingService.isPlaying.
     */
    fun updateWidgetsPlayState(playing: Boolean = PlayingService.isPlaying) {
        // Each block below repeats one pattern: fetch the placed instances of one provider class
        // and, only if there are any, send a RemoteViews that holds just the play button.
        // partiallyUpdateAppWidget merges it into the views already shown rather than replacing
        // them.
        val appWidgetIds42 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget4x2::class.java))
        // The 4x2 and 4x1_1 flags are kept because they decide at the end whether the progress
        // thread is needed.
        val hasWidget42 = appWidgetIds42.isNotEmpty()

        if (hasWidget42) {
            val widget = RemoteViews(context.packageName, R.layout.widget_4x2)
            AbstractWidget.bindPlayButton(widget, playing)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds42, widget)
        }

        val appWidgetIds41 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget4x1_1::class.java))
        val hasWidget41 = appWidgetIds41.isNotEmpty()

        if (hasWidget41) {
            val widget = RemoteViews(context.packageName, R.layout.widget_4x1_1)
            AbstractWidget.bindPlayButton(widget, playing)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds41, widget)
        }

        val appWidgetIds412 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget4x1_2::class.java))
        if (appWidgetIds412.isNotEmpty()) {
            val widget = RemoteViews(context.packageName, R.layout.widget_4x1_2)
            AbstractWidget.bindPlayButton(widget, playing)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds412, widget)
        }

        val appWidgetIds31 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget3x1::class.java))
        if (appWidgetIds31.isNotEmpty()) {
            val widget = RemoteViews(context.packageName, R.layout.widget_3x1)
            AbstractWidget.bindPlayButton(widget, playing)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds31, widget)
        }

        val appWidgetIds33 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget3x3::class.java))
        if (appWidgetIds33.isNotEmpty()) {
            val widget = RemoteViews(context.packageName, R.layout.widget_3x3)
            AbstractWidget.bindPlayButton(widget, playing)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds33, widget)
        }

        // Only the 4x2 and 4x1_1 widgets are refreshed by the thread, so it starts only if one of
        // them is placed. For example, with only a 3x3 on screen, playing=true changes the button
        // and starts nothing. Any pause stops the thread, whichever widgets exist.
        if (playing) {
            if (hasWidget41 || hasWidget42) {
                startProgressUpdates()
            }
        } else {
            stopProgressUpdates()
        }
    }

    // Refreshes the progress of the 4x2 and 4x1_1 widgets until none of them is left
    private fun startProgressUpdates() {
        // run is inline, so this return leaves startProgressUpdates itself. A live thread is kept,
        // and this method never starts a second loop beside it.
        progressThread?.run {
            if (isAlive)
                return
        }
        val newThread = Thread {
            // Ids are fetched again on every pass, so widgets added or removed during playback are
            // picked up within one tick.
            while (true) {
                val appWidgetIds42 = appWidgetManager.getAppWidgetIds(
                        ComponentName(context, Widget4x2::class.java))
                val hasWidget42 = appWidgetIds42.isNotEmpty()
                if (hasWidget42) {
                    val widget42 = RemoteViews(context.packageName, R.layout.widget_4x2)
                    AbstractProgressWidget.updateProgress(widget42, widget4x2Pref)
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds42, widget42)
                }

                val appWidgetIds41 = appWidgetManager.getAppWidgetIds(
                        ComponentName(context, Widget4x1_1::class.java))
                val hasWidget41 = appWidgetIds41.isNotEmpty()
                if (hasWidget41) {
                    val widget41 = RemoteViews(context.packageName, R.layout.widget_4x1_1)
                    AbstractProgressWidget.updateProgress(widget41, widget4x1_1Pref)
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetIds41, widget41)
                }
                // When no progress widget is left, the loop clears progressThread and ends, so a
                // later start builds a new thread.
                if (!hasWidget42 && !hasWidget41) {
                    stopProgressUpdates()
                    break
                }
                try {
                    // About 850 ms between refreshes. An interrupt from stopProgressUpdates ends
                    // the wait with InterruptedException. If the interrupt arrives mid-update, the
                    // interrupt flag stays set and the next sleep throws at once, so the loop
                    // still exits within one pass.
                    Thread.sleep(850)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
        progressThread = newThread
        newThread.start()
    }

    private fun stopProgressUpdates() {
        // interrupt only asks the thread to stop, while the field is cleared at once. So a start
        // right after a stop creates a new thread while the old one may still finish its current
        // pass.
        progressThread?.let {
            it.interrupt()
            progressThread = null
        }
    }

    /**
     * Full rebuild: updateAppWidget replaces all views of every placed widget with what
     * createViews builds from the audio, position, list size and cover. Note the order here: list
     * size comes before position.
     */
    fun updateWidgets(audio: AbsAudio?, songsListSize: Int, trackPos: Int, track: Bitmap?) {
        // With no audio given, the item at trackPos in the playing list is used, or the saved last
        // audio when trackPos is at or past the list's end.
        val audio = audio ?: pickAudio(trackPos, songsListSize)
        val appWidgetIds42 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget4x2::class.java))
        val hasWidget42 = appWidgetIds42.isNotEmpty()
        if (hasWidget42) {
            val widget = Widget4x2.createViews(context, widget4x2Pref, audio, trackPos, songsListSize, track)
            appWidgetManager.updateAppWidget(appWidgetIds42, widget)
        }

        val appWidgetIds41 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget4x1_1::class.java))
        val hasWidget41 = appWidgetIds41.isNotEmpty()
        if (hasWidget41) {
            val widget = Widget4x1_1.createViews(context, widget4x1_1Pref, audio, trackPos, songsListSize, track)
            appWidgetManager.updateAppWidget(appWidgetIds41, widget)
        }
        AppLogger.verbose("widget: updateAppWidget " + appWidgetIds41)

        val appWidgetIds412 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget4x1_2::class.java))
        if (appWidgetIds412.isNotEmpty()) {
            val widget = Widget4x1_2.createViews(context, widget4x1_2Pref, audio, trackPos, songsListSize, track)
            appWidgetManager.updateAppWidget(appWidgetIds412, widget)
        }

        val appWidgetIds31 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget3x1::class.java))
        if (appWidgetIds31.isNotEmpty()) {
            val widget = Widget3x1.createViews(context, widget3x1Pref, audio, trackPos, songsListSize, track)
            appWidgetManager.updateAppWidget(appWidgetIds31, widget)
        }

        val appWidgetIds33 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget3x3::class.java))
        if (appWidgetIds33.isNotEmpty()) {
            val widget = Widget3x3.createViews(context, widget3x3Pref, audio, trackPos, songsListSize, track)
            appWidgetManager.updateAppWidget(appWidgetIds33, widget)
        }

        // Same progress-thread rule as in updateWidgetsPlayState, but the state is read from
        // PlayingService.isPlaying instead of being passed in.
        if (PlayingService.isPlaying) {
            if (hasWidget41 || hasWidget42) {
                startProgressUpdates()
            }
        } else {
            stopProgressUpdates()
        }
    }

    override fun onTrackChanged(audio: AbsAudio?, trackPos: Int, tracksCount: Int, isPlaying: Boolean, songChanged: Boolean, trackChanged: Boolean) {
        // The widgets are rebuilt here only when songChanged is false, and with a null bitmap, so
        // no cover is passed on this path. onTrackMetadata rebuilds with the bitmap it receives.
        if (!songChanged) {
            updateWidgets(audio, tracksCount, trackPos, null)
        }
    }

    /**
     * Rebuilds every placed widget with the given cover bitmap on each call; placeholder and
     * coverColors are not used here.
     */
    override fun onTrackMetadata(audio: AbsAudio?, trackPos: Int, isPlaying: Boolean, tracksCount: Int,
                                 track: Bitmap?, placeholder: String?, coverColors: ColorUtils.CoverColors?) {
        AppLogger.verbose("onChangeTrack -> Widget")
        updateWidgets(audio, tracksCount, trackPos, track)
    }

    /**
     * Only reloads the named widget's settings from App.preferences into its WidgetPrefData.
     * Nothing is redrawn until a later update reads them. A name matching none of the five
     * widgetName values is ignored.
     */
    fun updateWidgetByName(name: String?) {
        when (name) {
            Widget4x1_1.widgetName -> widget4x1_1Pref.loadFrom(App.preferences)
            Widget4x2.widgetName -> widget4x2Pref.loadFrom(App.preferences)
            Widget4x1_2.widgetName -> widget4x1_2Pref.loadFrom(App.preferences)
            Widget3x1.widgetName -> widget3x1Pref.loadFrom(App.preferences)
            Widget3x3.widgetName -> widget3x3Pref.loadFrom(App.preferences)
        }
    }

    /**
     * Each call patches only the loop button of the placed widgets of one type; the loop value
     * itself is not passed on.
     */
    override fun onLoopChanged(loop: Loop) {
        updateWidgetsOnPlay(Widget4x2::class.java, R.layout.widget_4x2, context)
        updateWidgetsOnPlay(Widget4x1_1::class.java, R.layout.widget_4x1_1, context)
        updateWidgetsOnPlay(Widget4x1_2::class.java, R.layout.widget_4x1_2, context)
        updateWidgetsOnPlay(Widget4x2::class.java, R.layout.widget_4x2, context)
        updateWidgetsOnPlay(Widget3x1::class.java, R.layout.widget_3x1, context)
        updateWidgetsOnPlay(Widget3x3::class.java, R.layout.widget_3x3, context)
    }

    /**
     * Each call patches only the shuffle button of one widget type; the pos argument is not passed
     * on.
     */
    override fun onShuffleChanged(pos: Boolean) {
        updateWidgetsOnPause(Widget4x2::class.java, R.layout.widget_4x2, context)
        updateWidgetsOnPause(Widget4x1_1::class.java, R.layout.widget_4x1_1, context)
        updateWidgetsOnPause(Widget4x1_2::class.java, R.layout.widget_4x1_2, context)
        updateWidgetsOnPause(Widget4x2::class.java, R.layout.widget_4x2, context)
        updateWidgetsOnPause(Widget3x1::class.java, R.layout.widget_3x1, context)
        updateWidgetsOnPause(Widget3x3::class.java, R.layout.widget_3x3, context)
    }

    /**
     * Binds the loop button into a fresh RemoteViews of layoutId and merges it into every placed
     * instance of widgetClass. It does nothing when none is placed.
     */
    private fun updateWidgetsOnPlay(widgetClass: Class<out AbstractWidget>, layoutId: Int, context: Context) {
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, widgetClass)
        )
        if (appWidgetIds.isNotEmpty()) {
            val rViews = RemoteViews(context.packageName, layoutId)
            AbstractWidget.bindLoopButton(rViews)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, rViews)
        }
    }

    /**
     * Same lookup as updateWidgetsOnPlay, but only the shuffle button is bound before the partial
     * update.
     */
    private fun updateWidgetsOnPause(widgetClass: Class<out AbstractWidget>, layoutId: Int, context: Context) {
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, widgetClass)
        )
        if (appWidgetIds.isNotEmpty()) {
            val rViews = RemoteViews(context.packageName, layoutId)
            AbstractWidget.bindShuffleButton(rViews)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, rViews)
        }
    }

    /**
     * For example, with 5 items, index 5 gives the saved last audio and index 2 gives item 2 of
     * PlayingService.audios.
     */
    private fun pickAudio(index: Int, songsListSize: Int): AbsAudio =
            if (index >= songsListSize)
                loadLastAudio(App.preferences)
            else
                PlayingService.audios.getItem(index)

    override fun onTrackBuffered(p0: Boolean, p1: Int, p2: Int, p3: Int, p4: Int) {
        // do nothing
    }

    /**
     * Leaves every placed widget showing the non-playing button and, through the playing=false
     * branch, stops the progress thread.
     */
    override fun onDestroy() {
        updateWidgetsPlayState(false)
    }

    companion object {
        // Restores the last played audio saved in shared prefs
        fun loadLastAudio(sharedPreferences: SharedPreferences): AbsAudio {
            // Missing keys fall back to an "<unknown>" title, null album, artist and genre, 0
            // duration and bitrate, and an empty URL. So with nothing saved yet, this still
            // returns a LocalAudio.
            val track = sharedPreferences.getString("last_title", "<unknown>")!!
            val album = sharedPreferences.getString("last_album", null)
            val artist = sharedPreferences.getString("last_artist", null)
            val genre = sharedPreferences.getString("last_genre", null)
            val totalTime = sharedPreferences.getInt("last_track_total_time", 0)
            val trackBitrate = sharedPreferences.getInt("last_track_bitrate", 0)
            val trackURL = sharedPreferences.getString("last_track_url", "")!!
            return LocalAudio(album, artist, track, trackURL, 0, genre, totalTime, trackBitrate)
        }
    }

}
