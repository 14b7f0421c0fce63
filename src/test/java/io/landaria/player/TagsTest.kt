package io.landaria.player

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.dropp.player.R
import io.landaria.player.Helpers.playlistDB2
import io.landaria.player.Services.PlayingService
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.io.File

/** The device's MediaStore over the audio files a test wrote: rows are deleted and inserted as asked. */
class FilesMediaStore : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: ROWS[0].keys.toTypedArray()
        return MatrixCursor(columns).apply { ROWS.filter { it[MediaStore.Audio.Media.IS_RINGTONE] == null }.forEach { row -> addRow(columns.map { row[it] }) } }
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TagsTest {
    private lateinit var service: ServiceController<PlayingService>
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val content: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.content)
    private lateinit var music: File

    /** A short MPEG-1 Layer III file (128 kbps, 44.1 kHz frames of silence) tagged through jaudiotagger. */
    private fun mp3(name: String, title: String, artist: String, album: String, track: Int): File {
        val file = File(music, "$name.mp3")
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
        music = File(Environment.getExternalStorageDirectory(), "Music").apply { mkdirs() }
        FilesMediaStore.ROWS.clear()
        mp3("01. Ann Artist - Alpha Song", "Alpha Song", "Ann Artist", "First Album", 1)
        mp3("Beta Song", "Beta Song", "Bob Artist", "First Album", 2)
        Robolectric.setupContentProvider(FilesMediaStore::class.java, MediaStore.AUTHORITY)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // An installed package is signed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0102"))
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

    private fun views(view: View?): List<View> =
            listOfNotNull(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun texts(view: View?) = views(view).filterIsInstance<TextView>().map { it.text.toString() }

    private fun column(name: String, file: File) = playlistDB2.db2.rawQuery("SELECT $name FROM alltracks WHERE _data = ?", arrayOf(file.path))
            .use { it.moveToFirst(); it.getString(0) }

    private fun page(id: Int) {
        activity.menuFragment().view!!.findViewById<View>(id).performClick()
        StartMain.settle()
    }

    private inline fun <reified T : DialogFragment> dialog(): T =
            activity.supportFragmentManager.fragments.filterIsInstance<T>().last()

    /** Opens the action menu of the list row showing [row] by its dots and picks the entry titled [item]. */
    private fun menu(row: String, item: Int) {
        val list = content!!.view!!.findViewById<android.widget.AbsListView>(android.R.id.list)
        val rowView = (0 until list.childCount).map { list.getChildAt(it) }.first { row in texts(it) }
        rowView.findViewById<View>(R.id.imageDots).performClick()
        StartMain.settle()
        val menu = activity.supportFragmentManager.fragments.last() as DialogFragment
        val entry = views(menu.dialog!!.window!!.decorView).filterIsInstance<TextView>().first { it.text == activity.getString(item) }
        val row2 = generateSequence(entry as View) { it.parent as? View }.first { it.hasOnClickListeners() || it.parent is ListView }
        if (row2.parent is ListView) (row2.parent as ListView).let { it.performItemClick(row2, it.getPositionForView(row2), 0) } else row2.performClick()
        StartMain.settle()
    }

    @Test
    fun editsTagsOfOneTrack() {
        menu("Beta Song", R.string.menu_info)
        val dialog = dialog<io.landaria.player.Dialogs.TagsDialog>()
        val view = dialog.view!!
        StartMain.settle()
        assertEquals("Beta Song", view.findViewById<EditText>(R.id.editTitle).text.toString())
        view.findViewById<EditText>(R.id.editTitle).setText("New Title")
        view.findViewById<EditText>(R.id.editYear).setText("1999")
        view.findViewById<View>(R.id.buttonSave).performClick()
        StartMain.settle()
        val file = File(music, "Beta Song.mp3")
        assertEquals("New Title", tag(file, FieldKey.TITLE))
        assertEquals("1999", tag(file, FieldKey.YEAR))
        assertEquals("New Title", column("title", file))
        assertTrue("New Title" in texts(content!!.view))
    }

    @Test
    fun editsTagsOfSeveralTracksFromTheirAlbum() {
        page(R.id.menuAlbums)
        menu("First Album", R.string.menu_info)
        val view = dialog<io.landaria.player.Dialogs.TagsDialog>().view!!
        StartMain.settle()
        view.findViewById<EditText>(R.id.editAlbum).setText("Second Album")
        view.findViewById<View>(R.id.buttonSave).performClick()
        StartMain.settle()
        for (file in music.listFiles()!!) {
            assertEquals("Second Album", tag(file, FieldKey.ALBUM))
            assertEquals("Second Album", column("album", file))
        }
    }
}
