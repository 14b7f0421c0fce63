package io.landaria.player.Dialogs

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Helpers.getPlaylistDB2
import java.io.File

/**
 * Browses folders from a start folder and hands the chosen one to the listener with the request
 * code. The companion keeps the SD card access: the document tree granted for each card.
 */
class FoldersChooserDialog : BaseColoredDialog(), AdapterView.OnItemClickListener, View.OnClickListener {
    private var folderChooseListener: ((MutableSet<String>, Int) -> Unit)? = null
    private lateinit var folder: File
    private lateinit var titleView: TextView
    private lateinit var adapter: ArrayAdapter<String>
    private var subfolders = emptyList<File>()

    override val layoutId: Int
        get() = R.layout.dialog_folders_chooser

    override fun getDialogWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }

    fun setFolderChooseListener(listener: (MutableSet<String>, Int) -> Unit) {
        folderChooseListener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleView = view.findViewById(R.id.textTitle)
        adapter = ArrayAdapter(activity!!, android.R.layout.simple_list_item_1)
        val listView = view.findViewById<ListView>(R.id.listView)
        listView.adapter = adapter
        listView.onItemClickListener = this
        view.findViewById<View>(R.id.buttonChoose).setOnClickListener(this)
        openFolder(File(savedInstanceState?.getString("path") ?: arguments!!.getString("path")!!))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (this::folder.isInitialized) outState.putString("path", folder.path)
    }

    // The first row leads up to the parent folder, the others into the subfolders
    private fun openFolder(newFolder: File) {
        folder = newFolder
        titleView.text = folder.path
        subfolders = folder.listFiles { file -> file.isDirectory && !file.isHidden }?.sortedBy { it.name.lowercase() } ?: emptyList()
        adapter.clear()
        adapter.add("..")
        adapter.addAll(subfolders.map { it.name })
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        openFolder(if (position == 0) folder.parentFile ?: folder else subfolders[position - 1])
    }

    override fun onClick(v: View) {
        folderChooseListener?.invoke(mutableSetOf(folder.path), arguments!!.getInt("request_code"))
        dismiss()
    }

    class SdCardResult(val bundle: Bundle?) {
        val callbackInt: Int?
            get() = bundle?.takeIf { it.containsKey("callback_int") }?.getInt("callback_int")
    }

    companion object {
        private const val SD_CARD_KEY = "sdcard_tree_"

        // One folder is chosen: the one shown when the button is pressed
        fun newInstance(requestCode: Int, path: String, singleChoice: Boolean) = FoldersChooserDialog().withArguments {
            putInt("request_code", requestCode)
            putString("path", path)
        }

        fun getDefaultRootPath(): String = Environment.getExternalStorageDirectory().path

        // Asks the user for an SD card's document tree; the answer comes to the fragment's onActivityResult
        fun getSdCardPermissionRequestIntent(fragment: Fragment, requestCode: Int) {
            fragment.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode)
        }

        /**
         * Keeps the granted tree for its card and gives back the bundle that requestFolderAccess
         * left in the fragment's arguments, dropped from there unless keepCallback. Null without a
         * tree.
         */
        fun getSdCardResult(data: Intent?, fragment: Fragment, keepCallback: Boolean = false): SdCardResult? {
            val uri = data?.data ?: return null
            val root = NeoFile.getPathFromTreeUri(uri.toString()) ?: return null
            App.instance.contentResolver.takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            App.preferences.edit().putString(SD_CARD_KEY + root, uri.toString()).apply()
            val bundle = fragment.arguments?.getBundle("callback")
            if (!keepCallback) fragment.arguments?.remove("callback")
            return SdCardResult(bundle)
        }

        fun getSdCardPath(sdCardRoot: String): String? = App.preferences.getString(SD_CARD_KEY + sdCardRoot, null)

        fun isWriteable(sdCardRoot: String): Boolean {
            val uri = getSdCardPath(sdCardRoot) ?: return false
            return App.instance.contentResolver.persistedUriPermissions.any { it.uri.toString() == uri && it.isWritePermission }
        }

        // Renames the folder and moves its tracks in the library to the new path
        fun renameFolder(folder: File, name: String): Boolean {
            if (!NeoFile.newInstance(folder, true).renameTo(name)) return false
            val oldPath = folder.path
            val newPath = File(folder.parentFile, name).path
            val start = (oldPath.length + 1).toString()
            val db = getPlaylistDB2().db2
            db.beginTransactionNonExclusive()
            db.execSQL("UPDATE alltracks SET _data = ? || substr(_data, ?), parent = ? || substr(parent, ?) WHERE parent = ? OR parent LIKE ?",
                    arrayOf(newPath, start, newPath, start, oldPath, "$oldPath/%"))
            db.delete("tablefolders", "_data = ? OR _data LIKE ?", arrayOf(oldPath, "$oldPath/%"))
            getPlaylistDB2().refreshFolders()
            db.setTransactionSuccessful()
            db.endTransaction()
            return true
        }
    }
}
