/*
 * Browses local music by folder: a header shows the current path and a star icon that marks the
 * beginning folder, and below it come the subfolders followed by the tracks directly inside the
 * folder. Navigation runs through openFolder, which stores the path in state and calls loadData;
 * loadFrom then resolves the path and queries subfolders and tracks, createAdapter wraps them in a
 * FolderAdapter, and onDataReceived refreshes the header and scroll position. Folder rows fill the
 * first list positions, so track positions are shifted by the folder count before they reach the
 * superclass. folderDepth is compared with state.previousStack to decide when a saved scroll
 * position is pushed, dropped or restored.
 */
package io.landaria.player.Fragments.local

import android.app.Activity
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.FolderAdapter
import io.landaria.player.App
import io.landaria.player.Datas.DataHolder
import io.landaria.player.Datas.FragmentsData
import io.landaria.player.Datas.local.LocalListItem
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Helpers.ActivityResultCallback
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.getPlaylistDB2
import io.landaria.player.Helpers.actioncontroller.SingleActionFolderController
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.menu.AppSettings
import java.io.File
import java.util.concurrent.Callable

class LocalFolderFragment : LocalTracksFragment<FolderAdapter>(), View.OnClickListener {

    private lateinit var titleView: TextView
    private lateinit var iconView: ImageView
    private var folderIconRes = 0
    private var phoneIconRes = 0
    private var startImageColored = false

    /**
     * Saved scroll positions keyed by string, created in onViewInitialized and handed to the
     * FolderAdapter; cleared on reload, on refreshes that are not file operations, and when the
     * view is destroyed.
     */
    private lateinit var scrollPositions: MutableMap<String, String?>
    private var emptyViewEnabled = false
    /**
     * Starts at the size of state.previousStack, grows by one per subfolder opened and shrinks,
     * never below zero, when going to the parent; a stack larger than this value means a scroll
     * position is waiting to be restored.
     */
    private var folderDepth = 0
    /**
     * Set after opening a subfolder so the next onDataReceived jumps to the top instead of
     * restoring a saved position.
     */
    private var scrollToTop = false

    override fun useDataViewModel(): Boolean {
        return false
    }

    /**
     * isActivated must be set before applyColorFilter, because the filter step reads it to decide
     * whether to tint.
     */
    private fun updateBeginningIcon() {
        if (App.preferences.getString("beginningfolder", "") == state.path) {
            iconView.setImageResource(ThemeUtils.resolveResourceId(R.attr.list_folder_indicator_star_image_active, context!!))
            iconView.isActivated = true
        } else {
            iconView.setImageResource(ThemeUtils.resolveResourceId(R.attr.list_folder_indicator_star_image, context!!))
            iconView.isActivated = false
        }
        applyColorFilter(AbsMainActivity.colorFilter)
    }

    /**
     * Only the activated (starred) icon is tinted; the inactive one has its filter cleared, and
     * nothing changes when the theme does not ask for a coloured start image.
     */
    private fun applyColorFilter(filter: ColorFilter?) {
        if (startImageColored) {
            iconView.setColorFilter(if (iconView.isActivated) filter else null)
        }
    }

    /**
     * With 3 folders, positions 0 to 2 are folders and position 3 is the first track.
     */
    private fun isFolderPosition(position: Int): Boolean {
        return position < adapter!!.folders.size
    }

    override fun showsNothingFound(): Boolean {
        return false
    }

    /**
     * Read once when the fragment is built; onBackPressed stops at this folder, and
     * attachShadowScrollListener can move it up to a parent.
     */
    private var beginningFolder: String = App.preferences.getString("beginningfolder", "")!!

    /**
     * Goes up one level. The parent comes from the folder record's playlistId, or from the file
     * path when the record has an empty name. If the beginning folder string starts with that
     * parent, it is raised to the parent, so later back presses can keep climbing. Nothing opens
     * at the root or at the default root path.
     */
    fun attachShadowScrollListener() {
        val db = getPlaylistDB2()
        val folder = db.findFolderByPath(state.path!!)
        var folderPath = folder.name
        val parent: String?
        if (folderPath.isEmpty()) {
            folderPath = state.path!!
            parent = FileUtils.getParentPath(folderPath)
        } else {
            parent = folder.playlistId
        }
        if (parent != null && beginningFolder.startsWith(parent)) {
            beginningFolder = parent
        }
        if (parent != null && folderPath != getPlaylistDB2().getRootFolder().name
                && folderPath != FoldersChooserDialog.getDefaultRootPath()) {
            if (folderDepth > 0)
                folderDepth--
            openFolder(parent)
        }
    }

    /**
     * Only clears the saved scroll positions.
     */
    fun getPlaylistData() {
        scrollPositions.clear()
    }

    /**
     * Reloads the current folder with no saved scroll positions.
     */
    fun getHeaderHolder() {
        getPlaylistData()
        openFolder(state.path)
    }


    override val isDividerEnabled: Boolean get() {
        return emptyViewEnabled
    }

    override fun createDataObservable(): Observable<DataHolder<*>> =
            Observable.fromCallable(Callable { loadFrom() })

    /**
     * The holder must be a FragmentsData, or the cast throws; listView and scrollPositions must
     * already exist, which onViewInitialized ensures.
     */
    override fun createAdapter(data: DataHolder<*>): FolderAdapter {
        val holder = data as FragmentsData
        val source = holder.source
        return FolderAdapter(source, activity!!,
                holder.source.createActionController(this, true)!!,
                holder.fragments,
                SingleActionFolderController(this, state),
                scrollPositions,
                listView!!)
    }

    /**
     * Results other than RESULT_OK are dropped entirely. For folder actions, the returned
     * callbackInt selects the adapter's controller; super only runs when that controller is
     * missing, is not an ActivityResultCallback or reports the result as not handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            var handled: Boolean? = null
            if (SingleActionFolderController.isFolderAction(requestCode)) {
                val result = FoldersChooserDialog.getSdCardResult(intent, this@LocalFolderFragment, true)
                val callbackInt = result?.callbackInt
                if (callbackInt != null) {
                    val controller = adapter?.getController(callbackInt)
                    handled = (controller as? ActivityResultCallback)?.onActivityResult(requestCode, resultCode, intent)
                }
            }
            if (handled != true)
                super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onChangeColor(filter: ColorFilter?) {
        super.onChangeColor(filter)
        applyColorFilter(filter)
    }

    /**
     * Trace: depth 0, open a subfolder (stack 1, depth 1), go back (depth 0); the stack size 1 is
     * greater than 0, so the saved position is popped after layout.
     */
    override fun onDataReceived(data: DataHolder<*>, forward: Boolean, firstOpen: Boolean) {
        super.onDataReceived(data, forward, firstOpen)
        val path = state.path!!
        if (path == getPlaylistDB2().getRootFolder().name) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(phoneIconRes, 0, 0, 0)
        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(folderIconRes, 0, 0, 0)
        }
        titleView.text = getPlaylistDB2().toSdcardPath(path)
        if (scrollToTop) {
            setScrollPosition(0, 0)
            scrollToTop = false
        } else
            listView?.post {
                if (state.previousStack.size > folderDepth)
                    popScrollPosition(state)
            }
    }

    /**
     * A single-item rebuild after a file operation removes the cached cover for that position.
     */
    override fun onNeedToRefresh(fileOperation: Boolean, rebuild: Boolean, position: Int?, positions: ArrayList<Int>?) {
        if (!fileOperation)
            scrollPositions.clear()
        else
            if (rebuild && positions != null && positions.size == 1)
                adapter?.removeCover(positions[0])
        super.onNeedToRefresh(fileOperation, rebuild, position, positions)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        folderDepth = state.previousStack.size
    }

    /**
     * The header is inserted at index 0 of the root view, which must be a ViewGroup.
     */
    override fun onViewInitialized(view: View, savedInstanceState: Bundle?) {
        super.onViewInitialized(view, savedInstanceState)
        val parent = view as ViewGroup
        LayoutInflater.from(activity).inflate(R.layout.include_fs_title, parent, false).run {
            parent.addView(this, 0)
        }
        titleView = parent.findViewById(R.id.textTitle)
        iconView = parent.findViewById(R.id.imageIcon)
        scrollPositions = HashMap()
        titleView.setOnClickListener(this)
        iconView.setOnClickListener(this)
        folderIconRes = ThemeUtils.resolveResourceId(R.attr.list_folder_icon_small_folder, activity!!)
        phoneIconRes = ThemeUtils.resolveResourceId(R.attr.list_folder_icon_small_phone, activity!!)
        startImageColored = ThemeUtils.resolveBoolean(R.attr.list_folder_start_image_colored, activity!!)
        val path = state.path

        // determine actual path
        (if (FileUtils.isBlank(path) || !File(path).exists()) FileUtils.getBeginningFolder(true) else path).let { File(it) }.run {
            state.path = FileUtils.getCanonicalPathSafe(this)
        }
        updateBeginningIcon()
    }

    /**
     * The JvmName keeps the generated setter from clashing with the inherited setRefreshing that
     * it delegates to.
     */
    var isRefreshing: Boolean
        get() = pullToRefreshLayout.isRefreshing
        @JvmName("changeRefreshing") set(value) = setRefreshing(value)

    fun reloadList() {
        getHeaderHolder()
    }

    /**
     * The path is stored before loadData so loadFrom reads the new folder, and the star icon is
     * then matched against it.
     */
    fun openFolder(path: String?) {
        state.path = path
        loadData(false)
        updateBeginningIcon()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        getPlaylistData()
        adapter?.release()
    }

    /**
     * Maps a track index to a list position: track 2 with 3 folders is row 5.
     */
    override fun adjustPosition(position: Int): Int {
        return position + adapter!!.folders.size
    }

    /**
     * Search and action mode are closed first; at the beginning folder or the root this returns
     * false so the caller handles the back press, and otherwise it goes to the parent and consumes
     * the press.
     */
    override fun onBackPressed(): Boolean {
        if (closeSearchIfOpened()) {
            return true
        }
        if (actionController!!.finishActionMode()) {
            return true
        }
        val db = getPlaylistDB2()
        val folder = db.findFolderByPath(state.path!!)
        val folderPath = if (folder.name.isNotEmpty()) folder.name else state.path!!
        if (folderPath == beginningFolder || folderPath == getPlaylistDB2().getRootFolder().name) {
            return false
        }
        attachShadowScrollListener()
        return true
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Toggles the star: a starred non-root folder resets the preference to the root, an
            // unstarred folder becomes the beginning folder, and a starred root stays unchanged.
            iconView.id -> {
                val isBeginningFolder = App.preferences.getString("beginningfolder", "") == state.path
                if (isBeginningFolder && state.path != getPlaylistDB2().getRootFolder().name) {
                    App.preferences.edit().putString("beginningfolder", getPlaylistDB2().getRootFolder().name).apply()
                    ToastUtils.show(ThemeUtils.getString(R.string.beginning_folder_msg_reset))
                } else if (!isBeginningFolder) {
                    App.preferences.edit().putString("beginningfolder", state.path).apply()
                    ToastUtils.show(ThemeUtils.getString(R.string.beginning_folder_msg_set))
                }
                updateBeginningIcon()
            }
            titleView.id -> {
                if (!(actionController?.isActive() ?: false)) {
                    attachShadowScrollListener()
                }
            }
        }
    }

    /**
     * Before pushing, a leftover saved position from an earlier level is dropped, so the stack
     * holds one entry per level descended.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        if (position < adapter!!.folders.size) {
            if (actionController!!.isActive())
                return
            if (state.previousStack.size > folderDepth) {
                dropLastScrollPosition(state)
            }
            folderDepth++
            pushScrollPosition(state)
            openFolder(adapter!!.folders[position].name)
            scrollToTop = true
        } else {
            super.onItemClick(parent, view, position - adapter!!.folders.size, id)
        }
    }

    /**
     * Returns false during action mode; otherwise the folder is selected with its dots image as
     * the anchor.
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
        if (isFolderPosition(position)) {
            if (actionController!!.isActive())
                return false
            adapter!!.selectItem(position, view!!.findViewById(R.id.imageDots))
            return true
        } else
            return super.onItemLongClick(parent, view, position - adapter!!.folders.size, id)
    }

    fun getFolderItem(position: Int): PlaylistRow {
        return adapter!!.folders[position]
    }

    /**
     * The root path maps to the root's name; any other path is looked up by prefix and replaced by
     * the record's name unless the record has an empty path. state.path is overwritten with the
     * result, and the state is cloned so the data keeps a snapshot.
     */
    private fun loadFrom(): FragmentsData {
        val root = getPlaylistDB2().getRootFolder()
        val path = state.path!!
        val plainState = path == root.name
        val fPath = if (!plainState && path.isNotEmpty()) {
            val folder = getPlaylistDB2().findFolderByPrefix(path)
            if (folder.path.isEmpty()) path else folder.name
        } else {
            root.name
        }
        val folders = getPlaylistDB2().getSubfolders(fPath, false)
        val tracks = queryTracksByFolder(fPath, "")
        state.path = fPath
        return FragmentsData(LocalAudios(state.clone(), tracks), folders)
    }

    companion object {
        private val storagePath: String

        /**
         * Uses /storage when it exists and File.list() is non-null (a listable directory),
         * otherwise /mnt; computed once at class initialisation.
         */
        init {
            val f = File("/storage")
            storagePath = if (f.exists() && f.list() != null)
                "/storage"
            else
                "/mnt"
        }

        fun getStoragePath(): String {
            return storagePath
        }

        fun queryTracksByFile(file: File): ArrayList<LocalAudio> {
            val folderCanonical = FileUtils.getCanonicalPathSafe(file)
            // Prefix match on _data below the folder path, so tracks in nested folders below the
            // path are included too.
            val cursor = getPlaylistDB2().db2.query("alltracks", PlaylistDB.getColumns(),
                    "_data LIKE ? ", arrayOf("$folderCanonical/%"),
                    null, null,
                    LocalListItem.getSortOrder(App.preferences, AppSettings.ALL_FOLDERS_ID))
            // The cursor is closed only after it has been converted into the list.
            val audios = LocalAudio.fromCursor(cursor, App.preferences.getBoolean("sortFolder_check", false))
            cursor.close()
            return audios
        }

        /**
         * parent must equal the folder exactly, so only direct children match; the query is a
         * substring filter on _data, an empty query gives "%%" and matches every non-null path,
         * and % or _ typed into the query act as LIKE wildcards.
         */
        fun queryTracksByFolder(folder: String, query: String): ArrayList<LocalAudio> {
            val cursor = getPlaylistDB2().db2.query("alltracks", PlaylistDB.getColumns(),
                    "parent = ? AND _data LIKE ? ",
                    arrayOf(folder, "%$query%"), null, null,
                    LocalListItem.getSortOrder(App.preferences, AppSettings.ALL_FOLDERS_ID))
            val audios = LocalAudio.fromCursor(cursor, App.preferences.getBoolean("sortFolder_check", false))
            cursor.close()
            return audios
        }
    }


}
