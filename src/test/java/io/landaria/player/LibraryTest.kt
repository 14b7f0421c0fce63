package io.landaria.player

import android.Manifest
import android.app.Activity
import android.app.backup.BackupDataInputStream
import android.app.backup.BackupDataOutput
import android.app.backup.BackupManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.dropp.player.R
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Helpers.LandariaBackupAgent
import io.landaria.player.Helpers.OthersDbHolder
import io.landaria.player.Helpers.playlistDB2
import io.landaria.player.Services.PlayingService
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.BackupDataInputBuilder
import org.robolectric.shadows.BackupDataOutputFactory
import org.robolectric.shadows.ShadowBackupDataOutput
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout
import java.io.DataInputStream
import java.io.File

/** The device's MediaStore: audio rows of real files on external storage, and system playlists. */
class LibraryMediaStore : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val segments = uri.pathSegments
        val rows = when {
            "members" in segments -> MEMBERS[segments[segments.indexOf("playlists") + 1].toLong()].orEmpty()
            "playlists" in segments -> PLAYLISTS
            else -> if (sort?.startsWith("date_added DESC") == true) TRACKS.sortedByDescending { it["date_added"] as Long } else TRACKS
        }
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: arrayOf("_data")
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val TRACKS = ArrayList<Map<String, Any?>>()
        val PLAYLISTS = ArrayList<Map<String, Any?>>()
        val MEMBERS = HashMap<Long, List<Map<String, Any?>>>()

        /** A file on external storage and its MediaStore row. */
        fun track(dir: String, title: String, artist: String, album: String, number: Int): Map<String, Any?> {
            val file = File(Environment.getExternalStorageDirectory(), "$dir/$title.mp3")
            file.parentFile!!.mkdirs()
            file.writeBytes(ByteArray(1024))
            return mapOf("_data" to file.path, "album" to album, "artist" to artist, "title" to title, "track" to number,
                    "date_added" to 1_700_000_000L + number * 7200, "duration" to 180_000 + number * 1000, "_size" to 4_000_000)
        }
    }
}

/**
 * Android's native part of a file backup helper: a file goes out whole under its key, and a
 * restored entity is written back to its file. Robolectric has none.
 */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
class HostFileBackup {
    @Implementation
    fun writeFile(file: File, data: BackupDataInputStream): Boolean {
        file.writeBytes(ByteArray(data.size()).also { DataInputStream(data).readFully(it) })
        return true
    }

    companion object {
        @JvmStatic
        @Implementation
        fun performBackup_checked(oldState: ParcelFileDescriptor?, data: BackupDataOutput, newState: ParcelFileDescriptor,
                                  files: Array<String>, keys: Array<String>) = files.zip(keys).forEach { (file, key) ->
            File(file).takeIf { it.exists() }?.readBytes()?.let { data.writeEntityHeader(key, it.size); data.writeEntityData(it, it.size) }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [HostFileBackup::class])
class LibraryTest {
    private lateinit var service: ServiceController<PlayingService>
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val content: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.content)
    private val db get() = playlistDB2.db

    @Before
    fun start() {
        LibraryMediaStore.TRACKS.clear()
        LibraryMediaStore.PLAYLISTS.clear()
        LibraryMediaStore.MEMBERS.clear()
        LibraryMediaStore.TRACKS += listOf(
                LibraryMediaStore.track("Music/Rock", "Alpha Song", "Ann Artist", "First Album", 1),
                LibraryMediaStore.track("Music/Rock", "Beta Song", "Bob Artist", "First Album", 2),
                LibraryMediaStore.track("Music/Jazz", "Gamma Song", "Ann Artist", "Second Album", 3),
                LibraryMediaStore.track("Music/Jazz", "Rock Anthem", "Rock Band", "Third Album", 4),
                LibraryMediaStore.track("Music", "Delta Song", "Cid Artist", "Rock Album", 5))
        Robolectric.setupContentProvider(LibraryMediaStore::class.java, MediaStore.AUTHORITY)
        // playlist.db lives as long as the process: playlists of earlier tests go.
        playlistDB2.getAllPlaylists().filter { it.rowId > 2 }.forEach { playlistDB2.deletePlaylist(it.rowId) }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // An installed app is signed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
        // The theme picker of the very first start was closed.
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

    // What the user sees and does

    private fun texts(view: View?): List<String> = when {
        view == null || !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun songs() = shown().filter { it.endsWith("Song") || it.endsWith("Anthem") }
    private fun listOf(fragment: Fragment?) = fragment!!.view!!.findViewById<AbsListView>(android.R.id.list)
    private fun shown(fragment: Fragment? = content) = texts(listOf(fragment))

    /** The row that shows text, and its list. */
    private fun row(root: View, text: String): Pair<AdapterView<*>, View> {
        var v = find(root, text) ?: throw AssertionError("'$text' not shown in ${texts(root)}")
        while (v.parent !is AdapterView<*>) v = v.parent as View
        return (v.parent as AdapterView<*>) to v
    }

    private fun tap(text: String, root: View = content!!.view!!) {
        val (list, row) = row(root, text)
        val position = list.getPositionForView(row)
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
        StartMain.settle()
    }

    private fun longPress(text: String, root: View = content!!.view!!) {
        val (list, row) = row(root, text)
        val position = list.getPositionForView(row)
        list.onItemLongClickListener.onItemLongClick(list, row, position, list.getItemIdAtPosition(position))
        StartMain.settle()
    }

    private fun dots(text: String) {
        row(content!!.view!!, text).second.findViewById<View>(R.id.imageDots).performClick()
        StartMain.settle()
    }

    private fun dialog(tag: String): View = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.window!!.decorView

    /** Picks an item of the action menu that a long press or the dots opened. */
    private fun menuItem(title: Int) = tap(activity.getString(title), dialog("ContextMenuDialog"))

    private fun openPage(menuId: Int) {
        activity.getSlidingMenu().showMenu(false)
        activity.menuFragment().view!!.findViewById<View>(menuId).performClick()
        StartMain.settle()
    }

    private fun option(id: Int) {
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        StartMain.settle()
    }

    private fun pullToRefresh() {
        val layout = content!!.view!!.let { it as? PullToRefreshLayout ?: findLayout(it) }!!
        val t = SystemClock.uptimeMillis()
        val h = layout.height.toFloat()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to h, MotionEvent.ACTION_UP to h)) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
    }

    private fun findLayout(view: View): PullToRefreshLayout? = when (view) {
        is PullToRefreshLayout -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findLayout(view.getChildAt(it)) }
        else -> null
    }

    private fun search(query: String) {
        activity.findViewById<View>(R.id.itemSearch).performClick()
        StartMain.settle()
        activity.searchHelper()!!.searchEdit.setText(query)
        StartMain.settle()
    }

    private fun nameDialog(name: String) {
        val view = dialog("NewPlaylistDialog")
        view.findViewById<EditText>(R.id.editNewPlaylist).setText(name)
        view.findViewById<View>(R.id.buttonSaveNewDialog).performClick()
        StartMain.settle()
    }

    private fun sure() {
        dialog("SureDialog").findViewById<View>(R.id.buttonSure).performClick()
        StartMain.settle()
    }

    // What playlist.db holds

    private fun column(sql: String, vararg args: String) = db.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
    private fun playlistId(name: String) = column("SELECT _id FROM playlists WHERE playlist = ?", name).single()
    private fun playlistTitles(name: String) = column("SELECT title FROM 'playlist${playlistId(name)}' ORDER BY _id")

    // Jobs

    @Test
    fun firstStartScansAndPullToRefreshRescansAndMediaChangeIsNoticed() {
        assertEquals(setOf("Alpha Song", "Beta Song", "Gamma Song", "Rock Anthem", "Delta Song"), column("SELECT title FROM alltracks").toSet())
        val music = File(Environment.getExternalStorageDirectory(), "Music").path
        assertTrue(column("SELECT _data FROM tablefolders").containsAll(listOf("$music/Rock", "$music/Jazz")))
        assertEquals(5, column("SELECT _id FROM 'playlist1'").size)
        assertFalse(activity.refreshingShown())

        LibraryMediaStore.TRACKS += LibraryMediaStore.track("Music/Pop", "Epsilon Song", "Eve Artist", "Pop Album", 6)
        pullToRefresh()
        assertTrue(activity.refreshingShown())
        StartMain.settle()
        assertTrue(column("SELECT title FROM alltracks").contains("Epsilon Song"))
        assertTrue(column("SELECT _data FROM tablefolders").contains("$music/Pop"))
        assertFalse(activity.refreshingShown())
        assertTrue("Epsilon Song" in shown())

        LibraryMediaStore.TRACKS.removeAll { it["title"] == "Beta Song" }
        activity.contentResolver.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null)
        StartMain.settle()
        assertFalse(column("SELECT title FROM alltracks").contains("Beta Song"))
    }

    @Test
    fun allSongsFollowSortChoice() {
        assertEquals(listOf("Alpha Song", "Beta Song", "Delta Song", "Gamma Song", "Rock Anthem"), songs())
        option(R.id.itemSort)
        tap(activity.resources.getStringArray(R.array.sort_array)[0], dialog("PrefDialog"))
        // by date added: the tracks were added in their numbers' order
        assertEquals(listOf("Alpha Song", "Beta Song", "Gamma Song", "Rock Anthem", "Delta Song"), songs())
        option(R.id.itemSort)
        tap(activity.resources.getStringArray(R.array.sort_array)[1], dialog("PrefDialog"))
        // by artist: Ann (Alpha, Gamma), Bob, Cid, Rock Band
        assertEquals(listOf("Alpha Song", "Gamma Song", "Beta Song", "Delta Song", "Rock Anthem"), songs())
    }

    @Test
    fun albumsArtistsAndGenresOpenTheirTracks() {
        openPage(R.id.menuAlbums)
        tap("First Album")
        assertEquals(listOf("Alpha Song", "Beta Song"), shown().filter { it.endsWith("Song") })
        openPage(R.id.menuArtists)
        tap("Ann Artist")
        assertEquals(listOf("Alpha Song", "Gamma Song"), shown().filter { it.endsWith("Song") })
        // Genres come from the tags editor, which keeps them in the composer column.
        db.execSQL("UPDATE alltracks SET composer = 'Jazz' WHERE parent LIKE '%Jazz'")
        search("jazz")
        tap("Jazz")
        assertEquals(listOf("Gamma Song", "Rock Anthem"), songs())
    }

    /** A sibling of Jazz whose name starts with "Jazz", found by a rescan. */
    private fun addJazzFusion() {
        LibraryMediaStore.TRACKS += LibraryMediaStore.track("Music/JazzFusion", "Fusion Song", "Eve Artist", "Fusion Album", 6)
        activity.contentResolver.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null)
        StartMain.settle()
    }

    @Test
    fun foldersBrowseUpSetBeginningAndHide() {
        addJazzFusion()
        playlistDB2.createPlaylist("Folder Mix")
        openPage(R.id.menuFolders)
        // The storage root holds only Music, so the page opens there: subfolders, then tracks.
        assertEquals(listOf("Jazz", "Rock", "Delta Song"), shown().filter { it in listOf("Jazz", "Rock", "Delta Song", "Alpha Song") })
        // A folder's count and its tracks leave out those of JazzFusion.
        assertEquals(activity.getString(R.string.tracks) + ": 2", texts(row(content!!.view!!, "Jazz").second)[1])
        longPress("Jazz")
        menuItem(R.string.menu_to_playlist)
        tap("Folder Mix", dialog("ToPlaylistDialog"))
        assertEquals(listOf("Gamma Song", "Rock Anthem"), playlistTitles("Folder Mix").sorted())
        tap("Rock")
        assertEquals(listOf("Alpha Song", "Beta Song"), shown().filter { it.endsWith("Song") })
        val rock = File(Environment.getExternalStorageDirectory(), "Music/Rock")
        content!!.view!!.findViewById<View>(R.id.imageIcon).performClick()
        assertEquals(rock.path, App.preferences.getString("beginningfolder", null))
        content!!.view!!.findViewById<View>(R.id.textTitle).performClick()
        StartMain.settle()
        assertTrue(shown().containsAll(listOf("Jazz", "Rock", "Delta Song")))
        longPress("Jazz")
        menuItem(R.string.menu_remove_from_store)
        sure()
        assertTrue(File(rock.parentFile, "Jazz/.nomedia").exists())
        assertEquals(emptyList<String>(), column("SELECT title FROM alltracks WHERE parent LIKE '%Jazz'"))
        assertEquals(listOf("Fusion Song"), column("SELECT title FROM alltracks WHERE parent LIKE '%JazzFusion'"))
        openPage(R.id.menuAllSongs)
        openPage(R.id.menuFolders)
        assertEquals(listOf("Alpha Song", "Beta Song"), shown().filter { it.endsWith("Song") })
    }

    @Test
    fun deletingAFolderKeepsASiblingWhoseNameStartsTheSame() {
        addJazzFusion()
        openPage(R.id.menuFolders)
        longPress("Jazz")
        menuItem(R.string.menu_delete_file)
        sure()
        assertFalse(File(Environment.getExternalStorageDirectory(), "Music/Jazz").exists())
        assertEquals(listOf("Fusion Song"), column("SELECT title FROM alltracks WHERE parent LIKE '%Jazz%'"))
        assertTrue("JazzFusion" in shown())
    }

    @Test
    fun playlistsCreateImportAddReorderRemoveRenameDelete() {
        LibraryMediaStore.PLAYLISTS += mapOf("_id" to 7L, "name" to "Imported Mix")
        LibraryMediaStore.MEMBERS[7L] = LibraryMediaStore.TRACKS.filter { it["artist"] == "Ann Artist" }
        openPage(R.id.menuPlaylists)
        option(R.id.itemNewPlaylist)
        nameDialog("Road Trip")
        assertTrue("Road Trip" in shown())
        option(R.id.itemImportPlaylists)
        assertEquals(listOf("Alpha Song", "Gamma Song"), playlistTitles("Imported Mix"))
        assertTrue("Imported Mix" in shown())

        openPage(R.id.menuAllSongs)
        for (title in listOf("Beta Song", "Delta Song", "Alpha Song")) {
            dots(title)
            menuItem(R.string.menu_to_playlist)
            tap("Road Trip", dialog("ToPlaylistDialog"))
        }
        assertEquals(listOf("Beta Song", "Delta Song", "Alpha Song"), playlistTitles("Road Trip"))

        openPage(R.id.menuPlaylists)
        tap("Road Trip")
        longPress("Beta Song")
        activity.currentActionMode()!!.menu.performIdentifierAction(R.id.itemDeleteTrack, 0)
        StartMain.settle()
        assertEquals(listOf("Delta Song", "Alpha Song"), playlistTitles("Road Trip"))
        // The end of a drag of the last row to the top.
        (content as AbsTracksFragment<*, *>).drop(1, 0)
        StartMain.settle()
        assertEquals(listOf("Alpha Song", "Delta Song"), playlistTitles("Road Trip"))

        openPage(R.id.menuPlaylists)
        dots("Road Trip")
        menuItem(R.string.edit_playlist)
        nameDialog("Long Trip")
        assertTrue("Long Trip" in shown())
        assertEquals(listOf("Alpha Song", "Delta Song"), playlistTitles("Long Trip"))
        dots("Long Trip")
        menuItem(R.string.delete)
        sure()
        assertEquals(emptyList<String>(), column("SELECT _id FROM playlists WHERE playlist = ?", "Long Trip"))
        assertFalse("Long Trip" in shown())
    }

    /**
     * The main screen opened anew, as on a new device: no storage access, never asked for (the
     * rationale flag is false until a request is answered), and a track added since the last scan.
     */
    private fun reopenWithoutStorageAccess() {
        controller.pause().stop().destroy()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false)
        LibraryMediaStore.TRACKS += LibraryMediaStore.track("Music/Pop", "Epsilon Song", "Eve Artist", "Pop Album", 6)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartMain.settle()
        // The system asks first; the app's dialog waits for its answer.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("PermissionDialog"))
        assertFalse("Epsilon Song" in songs())
    }

    /** The system's answer to the last request for storage access: a grant, a denial, or a denial for good ("don't ask again"). */
    private fun answerStorageRequest(granted: Boolean, forGood: Boolean = false) {
        assertEquals(AbsMainActivity.requestCodeWriteStorage(), shadowOf(activity).lastRequestedPermission.requestCode)
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (granted) shadowOf(activity.application).grantPermissions(permission)
        else shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, !forGood)
        activity.onRequestPermissionsResult(AbsMainActivity.requestCodeWriteStorage(), arrayOf(permission),
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        StartMain.settle()
    }

    @Test
    fun withoutStorageAccessTheSystemIsAskedAndAGrantScans() {
        reopenWithoutStorageAccess()
        answerStorageRequest(true)
        assertTrue("Epsilon Song" in songs())
    }

    @Test
    fun aDenialShowsTheDialogWhichAsksAgainThenOpensTheAppSettingsAndAGrantThereScans() {
        reopenWithoutStorageAccess()
        // Denied: the dialog says why access is needed, and its OK asks the system again.
        answerStorageRequest(false)
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(activity.getString(R.string.permission_text_write) in texts(dialog("PermissionDialog")))
        dialog("PermissionDialog").findViewById<View>(R.id.buttonOk).performClick()
        assertTrue(request !== shadowOf(activity).lastRequestedPermission)
        // Denied for good: the dialog's button now opens the app's details.
        answerStorageRequest(false, forGood = true)
        val ask = dialog("PermissionDialog")
        assertTrue(activity.getString(R.string.permission_text_write_after_dont_show) in texts(ask))
        ask.findViewById<View>(R.id.buttonOk).performClick()
        val details = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:" + activity.packageName, details.dataString)
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(activity).receiveResult(details, Activity.RESULT_CANCELED, null)
        StartMain.settle()
        assertTrue("Epsilon Song" in songs())
    }

    @Test
    fun refusingStorageAccessClosesTheMainScreen() {
        reopenWithoutStorageAccess()
        answerStorageRequest(false)
        dialog("PermissionDialog").findViewById<View>(R.id.buttonNo).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aChangedSettingAndANewPlaylistAreBackedUpAndRestored() {
        option(R.id.itemSort)
        tap(activity.resources.getStringArray(R.array.sort_array)[1], dialog("PrefDialog"))
        val sort = App.preferences.all.keys.single { it.startsWith("sort") && it.endsWith("_pos") }
        openPage(R.id.menuPlaylists)
        option(R.id.itemNewPlaylist)
        nameDialog("Road Trip")
        controller.pause().stop()
        assertTrue(shadowOf(BackupManager(activity)).isDataChanged)
        // The databases' writes reach their files once checkpointed, as when the app closes them. The
        // process keeps them open in the data folder of its first test; this test's folder gets copies.
        val dbs = listOf(playlistDB2.db, OthersDbHolder.othersDb.readableDatabase)
        val files = listOf(File(activity.dataDir, "shared_prefs/main_pref.xml")) + dbs.map { activity.getDatabasePath(File(it.path).name) }
        for (db in dbs) {
            db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }
            File(db.path).let { if (it != activity.getDatabasePath(it.name)) it.copyTo(activity.getDatabasePath(it.name), true) }
        }
        val saved = files.map { it.readBytes() }
        assertTrue("<int name=\"$sort\" value=\"1\" />" in String(saved[0]))

        // The host runs the agent's backup, then its restore on a fresh install (the files moved aside).
        val agent = Robolectric.buildBackupAgent(LandariaBackupAgent::class.java).create().get()
        ParcelFileDescriptor.open(File(activity.cacheDir, "backup_state"), ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE).use { state ->
            val backup = BackupDataOutputFactory.newInstance()
            agent.onBackup(null, backup, state)
            files.forEach { assertTrue(it.renameTo(File("$it.old"))) }
            val entities = Shadow.extract<ShadowBackupDataOutput>(backup).entities
            agent.onRestore(BackupDataInputBuilder.newBuilder().apply { entities.forEach { addEntity(it) } }.build(), 1, state)
        }
        for ((file, bytes) in files.zip(saved)) {
            assertArrayEquals(bytes, file.readBytes())
            assertTrue(file.delete() && File("$file.old").renameTo(file))
        }
    }

    @Test
    fun searchShowsEachKindAndTappingTrackPlaysIt() {
        playlistDB2.createPlaylist("Rock Party")
        db.execSQL("UPDATE alltracks SET composer = 'Rock' WHERE title = 'Alpha Song'")
        search("rock")
        assertTrue(content is SearchResultFragment)
        val results = texts(content!!.view)
        assertTrue(results.containsAll(listOf("Rock Anthem", "Rock Album", "Rock Band", "Rock Party", "Rock")))
        tap("Rock Anthem")
        assertEquals("Rock Anthem", PlayingService.currentAudio?.title)
    }


    // Rules the jobs rest on

    @Test
    fun reverseOrderCheckboxReversesTheChosenSort() {
        option(R.id.itemSort)
        dialog("PrefDialog").findViewById<CheckBox>(R.id.checkBox).isChecked = true
        dialog("PrefDialog").findViewById<View>(R.id.buttonOk).performClick()
        StartMain.settle()
        assertEquals(listOf("Rock Anthem", "Gamma Song", "Delta Song", "Beta Song", "Alpha Song"), songs())
    }

    @Test
    fun backGoesUpUntilTheBeginningFolderWhoseStarResetsToTheRoot() {
        openPage(R.id.menuFolders)
        tap("Rock")
        activity.onBackPressed()
        StartMain.settle()
        assertTrue(shown().containsAll(listOf("Jazz", "Rock", "Delta Song")))
        assertFalse(activity.isFinishing)
        tap("Rock")
        val star = content!!.view!!.findViewById<View>(R.id.imageIcon)
        star.performClick()
        star.performClick()
        assertEquals(File(Environment.getExternalStorageDirectory(), "Music").path, App.preferences.getString("beginningfolder", null))
        star.performClick()
        openPage(R.id.menuAllSongs)
        openPage(R.id.menuFolders)
        assertEquals(listOf("Alpha Song", "Beta Song"), songs())
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchSectionShowsThreeAndAMoreMarkThatOpensThemAll() {
        search("album")
        val albums = listOf("First Album", "Second Album", "Third Album", "Rock Album")
        assertEquals(3, texts(content!!.view).count { it in albums })
        assertTrue(activity.getString(R.string.search_more) in texts(content!!.view))
        tap(activity.getString(R.string.albums))
        assertTrue(texts(content!!.view).containsAll(albums))
    }

    @Test
    fun takenPlaylistNameKeepsTheDialogOpenAndReimportRefillsWithoutEmptyLists() {
        openPage(R.id.menuPlaylists)
        option(R.id.itemNewPlaylist)
        nameDialog("default playlist")
        assertEquals(activity.getString(R.string.already_exist), dialog("NewPlaylistDialog").findViewById<TextView>(R.id.textDialogWrongName).text.toString())
        assertEquals(listOf("Default Playlist"), column("SELECT playlist FROM playlists WHERE playlist LIKE 'default playlist'"))
        (activity.supportFragmentManager.findFragmentByTag("NewPlaylistDialog") as DialogFragment).dismiss()
        LibraryMediaStore.PLAYLISTS += listOf(mapOf("_id" to 7L, "name" to "Imported Mix"), mapOf("_id" to 8L, "name" to "Empty List"))
        LibraryMediaStore.MEMBERS[7L] = LibraryMediaStore.TRACKS.filter { it["artist"] == "Ann Artist" }
        option(R.id.itemImportPlaylists)
        option(R.id.itemImportPlaylists)
        assertEquals(listOf("Alpha Song", "Gamma Song"), playlistTitles("Imported Mix"))
        assertEquals(emptyList<String>(), column("SELECT _id FROM playlists WHERE playlist = 'Empty List'"))
    }

    @Test
    fun saveTappedTwiceBeforeTheNameCheckAnswersCreatesOnePlaylist() {
        openPage(R.id.menuPlaylists)
        option(R.id.itemNewPlaylist)
        val view = dialog("NewPlaylistDialog")
        view.findViewById<EditText>(R.id.editNewPlaylist).setText("Road Trip")
        view.findViewById<View>(R.id.buttonSaveNewDialog).apply { performClick(); performClick() }
        StartMain.settle()
        assertEquals(listOf("Road Trip"), column("SELECT playlist FROM playlists WHERE playlist = 'Road Trip'"))
    }

    @Test
    fun mediaChangeRescansOnlyWhenMediaStoreDiffersAndTheScanSkipsShortTracks() {
        val scanned = App.preferences.getLong(AbsMainActivity.prefKey, 0)
        activity.contentResolver.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null)
        StartMain.settle()
        assertEquals(scanned, App.preferences.getLong(AbsMainActivity.prefKey, 0))
        App.preferences.edit().putInt("skipshorttime_pos", 5).apply()
        LibraryMediaStore.TRACKS += LibraryMediaStore.track("Music", "Jingle", "Eve Artist", "Ads", 6) + ("duration" to 30_000)
        LibraryMediaStore.TRACKS += LibraryMediaStore.track("Music", "Epsilon Song", "Eve Artist", "Pop Album", 7)
        activity.contentResolver.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null)
        StartMain.settle()
        assertTrue(App.preferences.getLong(AbsMainActivity.prefKey, 0) > scanned)
        // Only tracks longer than the chosen 30 seconds stay.
        assertEquals(listOf("Epsilon Song"), column("SELECT title FROM alltracks WHERE artist = 'Eve Artist'"))
    }
}

/** The spinner of the main screen's pull to refresh. */
private fun MainActivity.refreshingShown() = AbsMainActivity::class.java.getDeclaredField("pullToRefreshAttacher")
        .apply { isAccessible = true }.get(this).let { (it as uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher).isRefreshing }
