package io.landaria.player

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.ContentValues
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.media.RingtoneManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.core.NativeCodeSetup
import okhttp3.OkHttpClient
import io.dropp.player.R
import io.landaria.player.Datas.lyrics.LyricsData
import io.landaria.player.Dialogs.CoversDialog
import io.landaria.player.Dialogs.LyricsDialog
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Dialogs.ShareDialog
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Dialogs.TagsDialog
import io.landaria.player.Dialogs.ToPlaylistDialog
import io.landaria.player.Helpers.CueManager
import io.landaria.player.Helpers.othersDb
import io.landaria.player.Helpers.playlistDB2
import io.landaria.player.server.PlayerApiServer
import io.landaria.player.Services.PlayingService
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.IntentUtils
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.BindException
import java.net.URI

/** The device's MediaStore over the audio files a test wrote: music rows are listed, rows are deleted and inserted as asked. */
class FilesMediaStore : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: ROWS[0].keys.toTypedArray()
        return MatrixCursor(columns).apply { ROWS.filter { it[MediaStore.Audio.Media.IS_MUSIC] != false }.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        ROWS.add(values!!.keySet().associateWith { values.get(it) })
        return Uri.withAppendedPath(uri, ROWS.size.toString())
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val before = ROWS.size
        ROWS.removeAll { it[MediaStore.Audio.Media.DATA] == args!![0] }
        return before - ROWS.size
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val ROWS = mutableListOf<Map<String, Any?>>()
    }
}

/**
 * Track and folder actions from the menus of the list rows (tags, covers, lyrics, share, ringtone,
 * playlist, delete, folder rename/hide/delete) on real tagged MP3 files under the device's storage.
 * Native graphics: the image library's decoder needs a BitmapFactory that honours inBitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TagsTest {
    private lateinit var service: ServiceController<PlayingService>
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val content: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.content)
    private lateinit var music: File

    /** A short MPEG-1 Layer III file (128 kbps, 44.1 kHz frames of silence) tagged through jaudiotagger. */
    private fun mp3(name: String, title: String, artist: String, album: String, track: Int): File {
        val file = File(music, "$name.mp3").apply { parentFile.mkdirs() }
        val frame = ByteArray(417).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x90.toByte(); it[3] = 0x64 }
        file.outputStream().use { out -> repeat(40) { out.write(frame) } }
        val audio = AudioFileIO.read(file)
        audio.tagOrCreateAndSetDefault.apply {
            setField(FieldKey.TITLE, title); setField(FieldKey.ARTIST, artist); setField(FieldKey.ALBUM, album)
            setField(FieldKey.TRACK, track.toString())
        }
        audio.commit()
        FilesMediaStore.ROWS.add(mapOf(MediaStore.Audio.Media.DATA to file.path, MediaStore.Audio.Media.ALBUM to album,
                MediaStore.Audio.Media.ARTIST to artist, MediaStore.Audio.Media.TITLE to title, MediaStore.Audio.Media.TRACK to track,
                MediaStore.Audio.Media.DATE_ADDED to 1_700_000_000 + track, MediaStore.Audio.Media.DURATION to 180_000,
                MediaStore.Audio.Media.SIZE to file.length()))
        return file
    }

    private fun tag(file: File, key: FieldKey): String = AudioFileIO.read(file).tag.getFirst(key)

    @Before
    fun start() {
        java.util.logging.Logger.getLogger("org.jaudiotagger").level = java.util.logging.Level.SEVERE
        // A new process has no scan running (the sandbox keeps the app's statics between tests).
        MediaScanner.setScanning(false)
        music = File(Environment.getExternalStorageDirectory(), "Music").apply { mkdirs() }
        FilesMediaStore.ROWS.clear()
        mp3("01. Ann Artist - Alpha Song", "Alpha Song", "Ann Artist", "First Album", 1)
        mp3("Beta Song", "Beta Song", "Bob Artist", "First Album", 2)
        mp3("Live/Gamma Song", "Gamma Song", "Cy Artist", "Live Album", 3)
        mp3("Demo/Delta Song", "Delta Song", "Cy Artist", "Demos", 4)
        Robolectric.setupContentProvider(FilesMediaStore::class.java, MediaStore.AUTHORITY)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // An installed package is signed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
        // The image library's native code is not on this host: it keeps images in Java memory.
        NativeCodeSetup.setUseNativeCode(false)
        Fresco.shutDown()
        Fresco.initialize(app, OkHttpImagePipelineConfigFactory.newBuilder(app, OkHttpClient())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build())
        // A gallery app picks images.
        shadowOf(app.packageManager).addResolveInfoForIntent(IntentUtils.createImagePickIntent(),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Gallery" } })
        App.preferences.edit().putBoolean("need_to_show_pick_theme", false).commit()
        service = StartMain.startHost()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartMain.settle()
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        service.destroy()
        // The API server outlives a test: the covers served here would reach the tracks of other tests.
        File(System.getProperty("player.api.data")!!, "covers").deleteRecursively()
        // So do the app's databases: lyrics kept for a track would show in the next test's dialog.
        othersDb.database.delete("lyrics_lines", null, null)
        othersDb.database.delete("lyrics", null, null)
    }

    private fun views(view: View?): List<View> =
            listOfNotNull(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(view: View?) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    /** A small real PNG image. */
    private fun png(file: File, rgb: Int): File {
        val image = java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, rgb)
        javax.imageio.ImageIO.write(image, "png", file.apply { parentFile.mkdirs() })
        return file
    }

    private fun artwork(file: File) = AudioFileIO.read(file).tag.firstArtwork?.binaryData

    private fun storedImages() = othersDb.database.rawQuery("SELECT url, path FROM images WHERE path != ''", null)
            .use { generateSequence { if (it.moveToNext()) it.getString(0) to it.getString(1) else null }.toList() }

    private fun count(file: File) = playlistDB2.db2.rawQuery("SELECT _id FROM alltracks WHERE _data = ?", arrayOf(file.path)).use { it.count }

    private fun column(name: String, file: File) = playlistDB2.db2.rawQuery("SELECT $name FROM alltracks WHERE _data = ?", arrayOf(file.path))
            .use { it.moveToFirst(); it.getString(0) }

    /** The host runs on until the background work shows its result (or some 20 s pass). */
    private fun eventually(check: () -> Boolean): Boolean {
        repeat(20) { if (check()) return true; StartMain.settle() }
        return check()
    }

    private fun page(id: Int) {
        activity.menuFragment().view!!.findViewById<View>(id).performClick()
        StartMain.settle()
    }

    private inline fun <reified T : DialogFragment> dialog(): T =
            activity.supportFragmentManager.fragments.filterIsInstance<T>().last()

    /** Opens the action menu of the list row showing [row] by its dots; the menu's window. */
    private fun openMenu(row: String): View {
        val list = content!!.view!!.findViewById<android.widget.AbsListView>(android.R.id.list)
        val rowView = (0 until list.childCount).map { list.getChildAt(it) }.first { row in texts(it) }
        rowView.findViewById<View>(R.id.imageDots).performClick()
        StartMain.settle()
        return (activity.supportFragmentManager.fragments.last() as DialogFragment).dialog!!.window!!.decorView
    }

    /** Opens the action menu of the list row showing [row] and picks the entry titled [item]. */
    private fun menu(row: String, item: Int) {
        val entry = views(openMenu(row)).filterIsInstance<TextView>().first { it.text == activity.getString(item) }
        val row2 = generateSequence(entry as View) { it.parent as? View }.first { it.hasOnClickListeners() || it.parent is ListView }
        if (row2.parent is ListView) (row2.parent as ListView).let { it.performItemClick(row2, it.getPositionForView(row2), 0) } else row2.performClick()
        StartMain.settle()
    }

    @Test
    fun actionMenuShowsItsEntriesOnTheirRowsUnderAWholeHeader() {
        val menu = openMenu("Beta Song")
        val entry = views(menu).filterIsInstance<TextView>().first { it.text == activity.getString(R.string.action_play_next) }
        val row = generateSequence(entry as View) { it.parent as? View }.first { it.parent is ListView }
        val background = ((row.background as RippleDrawable).getDrawable(0) as ShapeDrawable).paint.color
        assertTrue(ColorUtils.calculateContrast(entry.currentTextColor, background) >= 4.5)
        // The header's third line, the artist, has the height of its text.
        val artist = menu.findViewById<TextView>(R.id.textThirdLine)
        assertEquals("Bob Artist", artist.text.toString())
        assertTrue(artist.height >= artist.lineHeight)
    }

    @Test
    fun editsTagsOfOneTrack() {
        menu("Beta Song", R.string.menu_info)
        val view = dialog<TagsDialog>().view!!
        val title = view.findViewById<EditText>(R.id.editTitle)
        assertTrue(eventually { title.text.toString() == "Beta Song" })
        title.setText("New Title")
        view.findViewById<EditText>(R.id.editYear).setText("1999")
        view.findViewById<View>(R.id.buttonSave).performClick()
        val file = File(music, "Beta Song.mp3")
        assertTrue(eventually { tag(file, FieldKey.TITLE) == "New Title" && "New Title" in texts(content!!.view) })
        assertEquals("1999", tag(file, FieldKey.YEAR))
        assertEquals("New Title", column("title", file))
    }

    /** Opens the tags of album [from] from the Albums page, renames it [to] and saves. */
    private fun renameAlbum(from: String, to: String) {
        page(R.id.menuAlbums)
        menu(from, R.string.menu_info)
        val view = dialog<TagsDialog>().view!!
        val album = view.findViewById<EditText>(R.id.editAlbum)
        assertTrue(eventually { album.text.toString() == from })
        album.setText(to)
        view.findViewById<View>(R.id.buttonSave).performClick()
    }

    @Test
    fun editsTagsOfSeveralTracksFromTheirAlbum() {
        val beta = File(music, "Beta Song.mp3")
        AudioFileIO.read(beta).apply { tag.setField(FieldKey.TITLE, "Beta-Song") }.commit()
        renameAlbum("First Album", "Second Album")
        for (file in music.listFiles()!!.filter { it.isFile }) {
            assertTrue(eventually { tag(file, FieldKey.ALBUM) == "Second Album" })
            assertEquals("Second Album", column("album", file))
        }
        // Fields left alone keep their values, a hyphen in a title too.
        assertEquals("Beta-Song", tag(beta, FieldKey.TITLE))
        assertEquals("Bob Artist", tag(beta, FieldKey.ARTIST))
    }

    /**
     * The API server stand-in of this run (the build gives its URL and data folder), with a cover
     * image named "[artist] - [album]".
     */
    private fun serveCover(artist: String, album: String) {
        png(File(System.getProperty("player.api.data")!!, "covers/$artist - $album.png"), 0x3366CC)
        try {
            PlayerApiServer.start(File(System.getProperty("player.api.data")!!), URI(System.getProperty("player.api.url")).port)
        } catch (e: BindException) {
            // another test class started it
        }
    }

    @Test
    fun coverIsSearchedPickedFromTheGalleryAndReset() {
        serveCover("Bob Artist", "First Album")
        val file = File(music, "Beta Song.mp3")
        menu("Beta Song", R.string.menu_cover)
        val grid = dialog<CoversDialog>().view!!.findViewById<View>(R.id.grid)
        // A found cover can be picked once its image is shown.
        assertTrue(eventually { views(grid).any { it is SimpleDraweeView && it.hasOnClickListeners() } })
        views(grid).single { it is SimpleDraweeView }.performClick()
        assertTrue(eventually { storedImages().any { it.first.endsWith("/covers/Bob%20Artist%20-%20First%20Album.png") && File(it.second).exists() } })
        assertTrue(eventually { artwork(file)?.isNotEmpty() == true })
        val picked = png(File(music.parentFile, "Pictures/mine.png"), 0xCC3333)
        menu("Beta Song", R.string.menu_cover)
        dialog<CoversDialog>().view!!.findViewById<View>(R.id.buttonFromGallery).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertTrue(eventually { artwork(file)?.contentEquals(picked.readBytes()) == true })
        assertTrue(storedImages().any { it.first == "none" && it.second == picked.path })
        assertEquals(Uri.fromFile(picked).toString(), CoverUtils.getLocalCoverPath("Bob Artist", "Beta Song", "First Album", null, 0))
        menu("Beta Song", R.string.menu_cover)
        dialog<CoversDialog>().view!!.findViewById<View>(R.id.imageTrash).performClick()
        assertTrue(eventually { artwork(file) == null })
        assertTrue(storedImages().none { it.first == "none" })
    }

    @Test
    fun aPlayingTrackWithoutArtworkGetsItsCoverUnlessTheSettingsSayNo() {
        serveCover("Cy Artist", "Demos")
        fun fetched() = storedImages().any { it.first.endsWith("/covers/Cy%20Artist%20-%20Demos.png") }
        fun settings(vararg values: Pair<String, Boolean>) = App.preferences.edit().remove("powersaving").remove("downloadartphone")
                .apply { values.forEach { (key, value) -> putBoolean(key, value) } }.commit()
        // Power saving with its art flag at its default: nothing is fetched.
        settings("powersaving" to true)
        val list = content!!.view!!.findViewById<ListView>(android.R.id.list)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { "Delta Song" in texts(it) }
        list.performItemClick(row, list.getPositionForView(row), 0)
        repeat(4) { StartMain.settle() }
        assertFalse(fetched())
        // The art download switched off: nothing either. The screen shown anew asks again.
        settings("downloadartphone" to false)
        controller.recreate()
        repeat(4) { StartMain.settle() }
        assertFalse(fetched())
        settings()
        controller.recreate()
        assertTrue(eventually { fetched() })
        // The playing track's cover is the stored image (the image library's JPEG decoding stalls on this host).
        val stored = storedImages().single { it.first.endsWith("/covers/Cy%20Artist%20-%20Demos.png") }.second
        assertTrue(File(stored).exists())
        assertEquals(Uri.fromFile(File(stored)).toString(), PlayingService.currentAudio!!.getCoverUrl().blockingFirst())
    }

    @Test
    fun lyricsAreReadFromTheTagEditedSavedAndDeleted() {
        val file = File(music, "Beta Song.mp3")
        AudioFileIO.read(file).apply { tag.setField(FieldKey.LYRICS, "La la la") }.commit()
        menu("Beta Song", R.string.lyrics)
        val view = dialog<LyricsDialog>().view!!
        assertTrue(eventually { view.findViewById<EditText>(R.id.textLyrics)?.text?.toString() == "La la la" })
        view.findViewById<EditText>(R.id.textLyrics).setText("New words")
        view.findViewById<View>(R.id.buttonSave).performClick()
        assertTrue(eventually { tag(file, FieldKey.LYRICS) == "New words" })
        view.findViewById<View>(R.id.imageTrash).performClick()
        assertTrue(eventually { tag(file, FieldKey.LYRICS) == "" })
    }

    @Test
    fun trackIsSharedSetAsRingtoneAndAddedToAPlaylist() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("audio/*"), ResolveInfo().apply {
            nonLocalizedLabel = "Mail"; activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Send" }
        })
        val file = File(music, "Beta Song.mp3")
        menu("Beta Song", R.string.menu_share)
        val targets = dialog<ShareDialog>().view!!.findViewById<ListView>(R.id.listView)
        assertEquals("Mail", texts(targets.getChildAt(0)).single())
        targets.performItemClick(targets.getChildAt(0), 0, 0)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals("Send", sent.component!!.className)
        // The receiving app reads the file through the granted content URI.
        assertTrue(app.contentResolver.openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM)!!)!!.use { it.readBytes() }.contentEquals(file.readBytes()))

        menu("Beta Song", R.string.set_as_ringtone)
        assertTrue(eventually { RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null })
        assertTrue(FilesMediaStore.ROWS.any { it[MediaStore.Audio.Media.DATA] == file.path && it[MediaStore.Audio.Media.IS_RINGTONE] == true })

        val playlist = playlistDB2.createPlaylist("Road")
        menu("Beta Song", R.string.menu_to_playlist)
        val playlists = dialog<ToPlaylistDialog>().view!!.findViewById<ListView>(R.id.listDialogFromPlay)
        val road = (0 until playlists.childCount).single { "Road" in texts(playlists.getChildAt(it)) }
        playlists.performItemClick(playlists.getChildAt(road), road, 0)
        assertTrue(eventually { playlistDB2.db2.rawQuery("SELECT _data FROM 'playlist$playlist'", null).use { it.moveToFirst() && it.getString(0) == file.path && it.count == 1 } })
    }

    @Test
    fun foldersAreRenamedHiddenAndDeleted() {
        page(R.id.menuFolders)
        menu("Live", R.string.change_folder_name)
        val rename = dialog<NewPlaylistDialog>().view!!
        rename.findViewById<EditText>(R.id.editNewPlaylist).setText("Concert")
        rename.findViewById<View>(R.id.buttonSaveNewDialog).performClick()
        val moved = File(music, "Concert/Gamma Song.mp3")
        assertTrue(eventually { moved.exists() && "Concert" in texts(content!!.view) })
        assertEquals("Gamma Song", column("title", moved))

        menu("Concert", R.string.menu_remove_from_store)
        dialog<SureDialog>().view!!.findViewById<View>(R.id.buttonSure).performClick()
        assertTrue(eventually { File(music, "Concert/.nomedia").exists() })
        assertEquals(0, count(moved))

        val demo = File(music, "Demo/Delta Song.mp3")
        menu("Demo", R.string.menu_delete_file)
        dialog<SureDialog>().view!!.findViewById<View>(R.id.buttonSure).performClick()
        assertTrue(eventually { !demo.parentFile.exists() && "Demo" !in texts(content!!.view) })
        assertEquals(0, count(demo))
    }

    @Test
    fun tagsDialogTakesTagsFromTheFileNameAndRefusesAWrongTrackNumber() {
        menu("Alpha Song", R.string.menu_info)
        val view = dialog<TagsDialog>().view!!
        val (title, artist, track) = listOf(R.id.editTitle, R.id.editArtist, R.id.editTrack).map { view.findViewById<EditText>(it) }
        assertTrue(eventually { title.text.toString() == "Alpha Song" })
        listOf(title, artist, track).forEach { it.setText("") }
        // "01. Ann Artist - Alpha Song.mp3"
        view.findViewById<View>(R.id.buttonFromFile).performClick()
        assertEquals(listOf("Alpha Song", "Ann Artist", "01"), listOf(title, artist, track).map { it.text.toString() })
        track.setText("1x")
        view.findViewById<View>(R.id.buttonSave).performClick()
        StartMain.settle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error)))
        assertTrue(dialog<TagsDialog>().isAdded)
        assertEquals("1", tag(File(music, "01. Ann Artist - Alpha Song.mp3"), FieldKey.TRACK))
    }

    /** A cue sheet (no dates) splitting "Live/Gamma Song.mp3" into "Opening" and "Closing", its tracks listed. */
    private fun liveCueSheet(): File {
        val file = File(music, "Live/Gamma Song.mp3")
        val cue = File(music, "Live/Live.cue").apply {
            writeText("PERFORMER \"Cy Artist\"\nTITLE \"Live Album\"\nFILE \"Gamma Song.mp3\" MP3\nTRACK 01 AUDIO\n  TITLE \"Opening\"\n" +
                    "  INDEX 01 00:00:00\nTRACK 02 AUDIO\n  TITLE \"Closing\"\n  INDEX 01 00:00:30\n")
        }
        // The tracks of the sheet, as a scan of cue sheets stores them
        listOf("Opening" to 0, "Closing" to 30_000).forEachIndexed { i, (title, start) ->
            playlistDB2.db2.insert("alltracks", null, ContentValues().apply {
                put("_data", file.path); put("title", title); put("artist", "Cy Artist"); put("album", "Live Album")
                put("parent", file.parent); put("track", i + 1); put("time1", start); put("time2", start + 30_000)
                put("date_added", 1_700_000_100); put("duration", 30); put("cue_file_path", cue.path)
            })
        }
        page(R.id.menuAlbums)
        page(R.id.menuAllSongs)
        return cue
    }

    @Test
    fun tagsOfATrackOfACueSheetAreWrittenIntoTheSheet() {
        val file = File(music, "Live/Gamma Song.mp3")
        val cue = liveCueSheet()
        menu("Closing", R.string.menu_info)
        val view = dialog<TagsDialog>().view!!
        val title = view.findViewById<EditText>(R.id.editTitle)
        assertTrue(eventually { title.text.toString() == "Closing" })
        title.setText("Encore")
        view.findViewById<View>(R.id.buttonSave).performClick()
        assertTrue(eventually { "TITLE \"Encore\"" in cue.readText() })
        assertTrue("TITLE \"Opening\"" in cue.readText())
        assertEquals("Gamma Song", tag(file, FieldKey.TITLE))
        assertEquals(1, playlistDB2.db2.rawQuery("SELECT _id FROM alltracks WHERE title = 'Encore' AND track = 2", null).use { it.count })
    }

    @Test
    fun albumWithDatelessCueTracksIsSavedWithItsYearLeftAsItWas() {
        val file = File(music, "Live/Gamma Song.mp3")
        val cue = liveCueSheet()
        renameAlbum("Live Album", "Encore Album")
        assertTrue(eventually { "TITLE \"Encore Album\"" in cue.readText() && tag(file, FieldKey.ALBUM) == "Encore Album" })
        assertEquals(2, playlistDB2.db2.rawQuery("SELECT _id FROM alltracks WHERE album = 'Encore Album' AND cue_file_path = ?", arrayOf(cue.path)).use { it.count })
    }

    @Test
    fun tagsDialogOpensForAFileWithoutExtensionInADottedFolder() {
        val file = File(music, "v1.0/track").apply { parentFile.mkdirs() }
        File(music, "Beta Song.mp3").copyTo(file)
        playlistDB2.db2.insert("alltracks", null, ContentValues().apply {
            put("_data", file.path); put("title", "Bare Track"); put("artist", "Bob Artist"); put("album", "Bare")
            put("parent", file.parent); put("date_added", 1_700_000_200); put("duration", 180)
        })
        page(R.id.menuAlbums)
        page(R.id.menuAllSongs)
        menu("Bare Track", R.string.menu_info)
        val view = dialog<TagsDialog>().view!!
        assertEquals(file.path, view.findViewById<TextView>(R.id.textAudioPath).text.toString())
        // "track" has no '.' or '-' to take tags from.
        assertEquals(View.GONE, view.findViewById<View>(R.id.buttonFromFile).visibility)
    }

    @Test
    fun lyricsOfACueTrackGoIntoTheSheetNotIntoTheSharedFile() {
        val file = File(music, "Live/Gamma Song.mp3")
        AudioFileIO.read(file).apply { tag.setField(FieldKey.LYRICS, "Whole show") }.commit()
        val cue = liveCueSheet()
        menu("Closing", R.string.lyrics)
        val view = dialog<LyricsDialog>().view!!
        view.findViewById<View>(R.id.buttonAddLyrics).performClick()
        StartMain.settle()
        // A blank line parts the stanzas.
        view.findViewById<EditText>(R.id.textLyrics).setText("Goodnight words\n\nSleep well")
        view.findViewById<View>(R.id.buttonSave).performClick()
        // Track 2's index is the sheet's last line: the whole sheet is written.
        assertTrue(eventually { cue.readText().let { "Goodnight words" in it && "INDEX 01 00:00:30" in it } })
        StartMain.settle()
        assertEquals("Whole show", tag(file, FieldKey.LYRICS))
        assertEquals("Goodnight words\n\nSleep well", CueManager.create(cue.path)!!.getLyrics(2))
    }

    @Test
    fun aCueTracksTitleAndAlbumGenreAreClearedInASheetWithBlankLines() {
        val cue = liveCueSheet()
        // The album's genre stands in the header, and a blank line parts the tracks.
        cue.writeText(cue.readText().replace("FILE", "REM GENRE \"Rock\"\nFILE").replace("TRACK 02", "\nTRACK 02"))
        menu("Closing", R.string.menu_info)
        val view = dialog<TagsDialog>().view!!
        val title = view.findViewById<EditText>(R.id.editTitle)
        assertTrue(eventually { title.text.toString() == "Closing" })
        title.setText("")
        view.findViewById<EditText>(R.id.editGenre).apply { assertEquals("Rock", text.toString()) }.setText("")
        view.findViewById<View>(R.id.buttonSave).performClick()
        assertTrue(eventually { cue.readText().let { "TITLE \"Closing\"" !in it && "INDEX 01 00:00:30" in it } })
        val sheet = CueManager.create(cue.path)!!
        assertEquals("Rock", sheet.getGenre(1))
        assertNull(sheet.getGenre(2))
    }

    @Test
    fun lyricsDialogListsTheResultsCachedForItsTrack() {
        // An earlier search for the track found these two.
        othersDb.saveSecondaryLyrics(listOf(LyricsData("First found", "Bob Artist", "Beta Song", 0),
                LyricsData("Second found", "Bob Artist", "Beta Song", 0)), "Bob Artist - Beta Song")
        menu("Beta Song", R.string.lyrics)
        val view = dialog<LyricsDialog>().view!!
        assertTrue(eventually { texts(view).containsAll(listOf("First found", "Second found")) })
    }

    @Test
    fun selectedTrackIsDeletedWithItsFile() {
        val file = File(music, "Beta Song.mp3")
        val list = content!!.view!!.findViewById<ListView>(android.R.id.list)
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { "Beta Song" in texts(it) }
        list.onItemLongClickListener.onItemLongClick(list, row, list.getPositionForView(row), 0)
        StartMain.settle()
        activity.currentActionMode()!!.menu.performIdentifierAction(R.id.itemDeleteFile, 0)
        StartMain.settle()
        dialog<SureDialog>().view!!.findViewById<View>(R.id.buttonSure).performClick()
        assertTrue(eventually { !file.exists() && count(file) == 0 })
        assertTrue(FilesMediaStore.ROWS.none { it[MediaStore.Audio.Media.DATA] == file.path })
        assertTrue(File(music, "01. Ann Artist - Alpha Song.mp3").exists())
    }
}
