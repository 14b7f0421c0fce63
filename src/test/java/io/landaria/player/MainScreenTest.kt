package io.landaria.player

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ShapeDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.dropp.player.R
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.Dialogs.SleepDialog
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Fragments.local.AlbumFragment
import io.landaria.player.Fragments.local.ArtistFragment
import io.landaria.player.Fragments.local.LocalFolderFragment
import io.landaria.player.Fragments.local.PlaylistFragment
import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.Services.PlayingService
import io.landaria.player.StartMain.Companion.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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

/** The device's MediaStore, holding the tracks that the app's scan reads. */
class DeviceMediaStore : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: TRACKS[0].keys.toTypedArray()
        return MatrixCursor(columns).apply { TRACKS.forEach { track -> addRow(columns.map { track[it] }) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val TRACKS = listOf("Alpha Song" to "Ann Artist", "Beta Song" to "Bob Artist", "Gamma Song" to "Ann Artist")
                .mapIndexed { i, (title, artist) ->
                    mapOf(MediaStore.Audio.Media.DATA to "/sdcard/Music/$title.mp3", MediaStore.Audio.Media.ALBUM to "First Album",
                            MediaStore.Audio.Media.ARTIST to artist, MediaStore.Audio.Media.TITLE to title,
                            MediaStore.Audio.Media.TRACK to i + 1, MediaStore.Audio.Media.DATE_ADDED to 1_700_000_000 + i,
                            MediaStore.Audio.Media.DURATION to 180_000, MediaStore.Audio.Media.SIZE to 4_000_000)
                }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainScreenTest {
    private lateinit var service: ServiceController<PlayingService>
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val content: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.content)

    @Before
    fun start() {
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Not the first start: the theme picker was closed then (StoreTest starts the first).
        App.preferences.edit().putBoolean("need_to_show_pick_theme", false).commit()
        service = StartMain.startHost()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartMain.settle()
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        service.destroy()
    }

    private fun openSideMenu() {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        StartMain.settle()
        assertTrue(activity.getSlidingMenu().isMenuShowing)
    }

    private fun listTexts(fragment: Fragment?) = texts(fragment!!.view!!.findViewById<ListView>(android.R.id.list))

    @Test
    fun opensWithToolbarSideMenuAndDefaultPage() {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertTrue(toolbar.isShown)
        assertEquals(activity.getString(R.string.all_songs), toolbar.title)
        assertEquals(ContextCompat.getColor(activity, R.color.dark_toolbar), (toolbar.background as ColorDrawable).color)
        val menuTexts = texts(activity.menuFragment().view)
        for (item in intArrayOf(R.string.playing_next, R.string.all_songs, R.string.albums, R.string.artists, R.string.Playlists,
                R.string.folders, R.string.settings, R.string.equalizer)) {
            assertTrue(activity.getString(item), activity.getString(item) in menuTexts)
        }
        assertTrue(content is TracksLocalFragment && content!!.isVisible)
        assertTrue(listTexts(content).containsAll(listOf("Alpha Song", "Beta Song", "Gamma Song")))
    }

    @Test
    fun sideMenuItemsAndMenuItemIntentOpenTheirPages() {
        val pages = mapOf(R.id.menuAlbums to AlbumFragment::class.java, R.id.menuArtists to ArtistFragment::class.java,
                R.id.menuPlaylists to PlaylistFragment::class.java, R.id.menuFolders to LocalFolderFragment::class.java,
                R.id.menuAllSongs to TracksLocalFragment::class.java, R.id.menuCurrent to TracksLocalFragment::class.java)
        for ((id, page) in pages) {
            openSideMenu()
            activity.menuFragment().view!!.findViewById<View>(id).performClick()
            StartMain.settle()
            assertEquals(page, content!!.javaClass)
            assertFalse(activity.getSlidingMenu().isMenuShowing)
        }
        // Another screen's side menu sends its item to this activity.
        val screen = Robolectric.buildActivity(PrefActivity::class.java).setup()
        val settings = screen.get()
        StartMain.settle()
        settings.findViewById<View>(R.id.menuArtists).performClick()
        openSideMenu()
        controller.newIntent(shadowOf(settings).nextStartedActivity)
        StartMain.settle()
        assertEquals(ArtistFragment::class.java, content!!.javaClass)
        assertFalse(activity.getSlidingMenu().isMenuShowing)
        // Destroyed as the host does: the event bus outlives the test.
        screen.pause().stop().destroy()
    }

    @Test
    fun searchTakesQueryShowsResultsAndBackClosesIt() {
        activity.findViewById<View>(R.id.itemSearch).performClick()
        StartMain.settle()
        activity.searchHelper()!!.searchEdit.append("A")
        StartMain.settle()
        val results = content as SearchResultFragment
        assertTrue("Beta Song" in texts(results.view))
        "lpha".forEach {
            activity.searchHelper()!!.searchEdit.append(it.toString())
            StartMain.settle()
            assertSame(results, content)
        }
        assertTrue("Alpha Song" in texts(content!!.view))
        assertFalse("Beta Song" in texts(content!!.view))
        // One more letter matches nothing: the message stands in place of the results; deleting it brings them back.
        val edit = activity.searchHelper()!!.searchEdit
        edit.append("x")
        StartMain.settle()
        val list = content!!.view!!.findViewById<View>(android.R.id.list)
        assertFalse(list.isShown)
        assertTrue(activity.getString(R.string.nothing_found) in texts(content!!.view))
        edit.text.delete(edit.length() - 1, edit.length())
        StartMain.settle()
        assertTrue(list.isShown && "Alpha Song" in texts(list))
        activity.onBackPressed()
        StartMain.settle()
        assertNull(activity.searchHelper())
        assertTrue(content is TracksLocalFragment)
        assertEquals(activity.getString(R.string.all_songs), activity.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun nowPlayingPanelShowsTrackAndExpandsAndQueuePanelListsQueue() {
        val list = content!!.view!!.findViewById<ListView>(android.R.id.list)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { "Beta Song" in texts(it) }
        list.performItemClick(row, list.getPositionForView(row), list.adapter.getItemId(list.getPositionForView(row)))
        StartMain.settle()
        val panel = activity.findViewById<View>(R.id.fragmentPlayback)
        assertEquals("Beta Song", panel.findViewById<TextView>(R.id.textTitle).text.toString())
        assertEquals("Bob Artist", panel.findViewById<TextView>(R.id.textArtist).text.toString())
        val cover = panel.findViewById<ViewGroup>(R.id.pagerCovers)
        val covers = (0 until cover.childCount).map { cover.getChildAt(it).findViewById<ImageView>(R.id.imageAlbum) }
        assertTrue(covers.any { it.isShown && it.drawable != null })
        // A track of the restored queue plays in place and leaves the panel as it was (playback stream).
        if (!activity.getSlidingLayout().isExpanded()) panel.findViewById<View>(R.id.playbackHeader).performClick()
        assertTrue(activity.getSlidingLayout().isExpanded())
        panel.findViewById<View>(R.id.playbackHeader).performClick()
        assertFalse(activity.getSlidingLayout().isExpanded())
        panel.findViewById<View>(R.id.playbackHeader).performClick()
        assertTrue(activity.getSlidingLayout().isExpanded())
        panel.findViewById<View>(R.id.imageQueue).performClick()
        StartMain.settle()
        assertTrue(activity.getQueueSlidingLayout().isExpanded())
        assertTrue(listTexts(activity.queueFragment).containsAll(listOf("Alpha Song", "Beta Song", "Gamma Song")))
    }

    @Test
    fun optionsMenuItemsOpenWhatTheyName() {
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.itemSettings, 0)
        assertEquals(PrefActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.itemEqualizer, 0)
        assertEquals(EqualizerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        menu.performIdentifierAction(R.id.itemSleepTimer, 0)
        StartMain.settle()
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("SleepDialog") as? SleepDialog)
        // The page's Sort dialog shows on a panel of its own: its content has an opaque background.
        menu.performIdentifierAction(R.id.itemSort, 0)
        StartMain.settle()
        val sort = (activity.supportFragmentManager.findFragmentByTag("PrefDialog") as DialogFragment).view as ViewGroup
        assertEquals(255, (sort.getChildAt(0).background as? ShapeDrawable)?.paint?.color?.let(Color::alpha))
    }

    @Test
    fun helpShowsOneStepAtATime() {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.itemHelp, 0)
        StartMain.settle()
        val root = (activity.supportFragmentManager.findFragmentByTag("ShowCaseDialog") as DialogFragment).view!!
        fun bars(view: View): List<View> = if (view.id == R.id.linearCaseButtons) listOf(view)
            else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { bars(g.getChildAt(it)) } }.orEmpty()
        val first = bars(root).single()
        first.findViewById<View>(R.id.textNext).performClick()
        StartMain.settle()
        // Step 1's Close/Next bar went with it; the next step has its own.
        assertFalse(first in bars(root))
        assertEquals(1, bars(root).size)
    }
}
