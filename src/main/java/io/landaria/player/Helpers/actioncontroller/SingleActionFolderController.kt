/*
 * Handles the context menu for one folder in the local folder list: deleting it, hiding it from
 * the media store and editing its album tags. A menu action first calls
 * MultipleActionLocalController.startFolderChooser with a request code. When that returns true the
 * step runs at once. Otherwise a later onActivityResult with the same code reads the position from
 * the dialog result and runs the step through onActionResult. Delete and hide first ask for
 * confirmation, and createSureListener maps the confirmation key to the real work. Deleting and
 * renaming run as Callables through runInBackground, which sets the fragment's refreshing flag and
 * reloads the list on success.
 */
package io.landaria.player.Helpers.actioncontroller

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.widget.PopupMenu
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.Adapters.FolderAdapter
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.TitledItem
import io.landaria.player.Datas.local.LocalListItem
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.local.LocalFolderFragment
import io.landaria.player.Fragments.local.PlaylistRow
import io.landaria.player.Helpers.ActivityResultCallback
import io.landaria.player.Helpers.getPlaylistDB2
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import java.io.File
import java.util.concurrent.Callable

class SingleActionFolderController(fragment: BaseFragment, state: LocalState) :
        PlaylistActionController<LocalListItem>(fragment, state, null), ActivityResultCallback {
    /**
     * The fragment is cast again on each access, so building this controller with any fragment
     * other than a LocalFolderFragment throws on first use.
     */
    val fragment2: LocalFolderFragment
        get() = fragment as LocalFolderFragment

    override fun handleMenuAction(itemId: Int, position: Int): Boolean {
        // The parent handles its items first; only the three folder item ids are handled here, and
        // any other id returns false.
        if (super.handleMenuAction(itemId, position)) {
            return true
        }
        val path = fragment2.getFolderItem(position).name
        when (itemId) {
            // When startFolderChooser returns false nothing runs here; the step is resumed later
            // by onActivityResult with the same request code.
            R.id.itemDeleteFile -> if (MultipleActionLocalController.startFolderChooser(path, deleteCode, fragment, position)) confirmDelete(position)
            R.id.itemRemoveFromStore -> if (MultipleActionLocalController.startFolderChooser(path, hideStoreCode, fragment2, position)) confirmHide(position)
            R.id.itemEditAlbum -> if (MultipleActionLocalController.startFolderChooser(path, tagsCode, fragment, position)) showTagsDialog2(position)
            else -> return false
        }
        return true
    }

    private fun runDeleteFolder(folder: File) {
        runInBackground(DeleteFolderCallable(folder))
    }

    @SuppressLint("CheckResult")
    private fun runInBackground(callable: Callable<Boolean>) {
        // The refreshing flag is set before the work starts and cleared in the subscriber, which
        // is disposed on ON_DESTROY so the callback never touches a destroyed fragment.
        fragment2.isRefreshing = true
        Async.fromCallable(callable)
                .bindUntilEvent(fragment2, Lifecycle.Event.ON_DESTROY)
                .subscribe { result ->
                    fragment2.apply {
                        isRefreshing = false
                        if (result) {
                            reloadList()
                        } else {
                            // A false result from the Callable shows only a generic error toast
                            // and leaves the list as it is.
                            ToastUtils.show(ThemeUtils.getString(R.string.error_unknown))
                        }
                    }
                }
    }

    /**
     * If the user confirms, the listener from createSureListener for DELETE_FOLDER_NO_ASK_KEY
     * deletes the folder at this position.
     */
    private fun confirmDelete(position: Int) {
        confirm(
                position,
                DELETE_FOLDER_NO_ASK_KEY,
                ThemeUtils.getString(R.string.delete)
        )
    }

    private fun hideFolder(position: Int) {
        val path = fragment2.getFolderItem(position).name

        // A null result from createNoMediaFile counts as failure, and then no database rows are
        // removed.
        val ok = NeoFile.newInstance(path)
                .createNoMediaFile() != null
        if (ok) {
            // The pattern is the escaped path followed by a separator and %, so every track
            // under the folder is removed, including tracks in subfolders.
            val escapedPath = path.removeSuffix("/")
                    .replace("\\", "\\\\")
                    .replace("%", "\\%")
                    .replace("_", "\\_")
            // Backslash, percent and underscore are escaped so they match literally; for example
            // "/music/a_b/" becomes "/music/a\_b", giving the pattern "/music/a\_b/%".
            getPlaylistDB2().db2
                    .delete(
                            "alltracks",
                            "_data LIKE ? ESCAPE '\\' ",
                            arrayOf("$escapedPath/%")
                    )
            fragment2.reloadList()
        } else {
            ToastUtils.show(ThemeUtils.getString(R.string.error) + ": Can not hide this dir")
        }
    }

    private fun confirmHide(position: Int) {
        confirm(
                position,
                HIDE_STORE_NO_ASK_KEY,
                ThemeUtils.getString(R.string.hide)
        )
    }

    private fun showTagsDialog2(position: Int) {
        // The title passed on is the last path component of the item's path, while the folder name
        // goes in as the item.
        val folderItem = fragment2.getFolderItem(position)
        showTags(
                5,
                FileUtils.getFileName(folderItem.path),
                folderItem.name,
                null
        )
    }

    override fun getItem(position: Int): TitledItem {
        // The adapter must be a non-null FolderAdapter; a folder with no cached cover gets an
        // empty cover URL.
        val adapter = fragment2.adapter!! as FolderAdapter
        val folder = adapter.folders[position]
        val coverUrl = adapter.folderCovers[folder.name] ?: ""
        return LocalFolderItem(folder, coverUrl)
    }

    /**
     * Each no-ask key maps to its action; any other key gives a listener that does nothing.
     */
    override fun createSureListener(key: String): (Int) -> Unit = { position ->
        when (key) {
            DELETE_FOLDER_NO_ASK_KEY -> {
                val folderPath = fragment2.getFolderItem(position)
                runDeleteFolder(File(folderPath.name))
            }
            HIDE_STORE_NO_ASK_KEY -> {
                hideFolder(position)
            }
        }
    }

    override fun inflateMenu(menu: PopupMenu, position: Int) {
        super.inflateMenu(menu, position)
        menu.inflate(R.menu.action_local_folder)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Only RESULT_OK results with a folder request code are consumed; such a result returns
        // true even when the dialog result is null.
        if (resultCode == Activity.RESULT_OK && SingleActionFolderController.Companion.isFolderAction(requestCode)) {
            val result = FoldersChooserDialog.getSdCardResult(data, fragment)
            if (result != null) {
                // The position of the folder is carried back through callbackInt.
                onActionResult(result.callbackInt!!, requestCode)
            }
            return true
        }
        return false
    }

    override fun checkNameExists(name: String): Observable<Boolean> = Observable.fromCallable {
        // The name is checked under the current state's path, and only when the Observable is
        // subscribed.
        val folder = File((fragment2.state as LocalState).path, name)
        folder.exists()
    }

    override fun onNameSubmitted(name: String) {
        // pathToRename must already be set; the rename runs in the background and reloads the list
        // if it succeeds.
        val folder = File(pathToRename!!)
        runInBackground(FoldersChooserCallable(folder, name))
    }

    private class FoldersChooserCallable(private val file: File, private val name: String) : Callable<Boolean> {

        override fun call(): Boolean {
            return FoldersChooserDialog.renameFolder(file, name)
        }
    }

    private class DeleteFolderCallable(private val folder: File) : Callable<Boolean> {

        override fun call(): Boolean {
            return deleteFolderData(folder)
        }
    }

    override fun getMainState(index: Int): LocalAudios {
        val adapter = fragment2.adapter!! as FolderAdapter
        val folder = adapter.folders[index].name
        // The state is cloned so that setting the path for this folder leaves the controller's
        // shared state unchanged.
        val state = state.clone().also { it.path = folder }
        val folderFile = File(folder)
        return LocalAudios(state, LocalFolderFragment.queryTracksByFile(folderFile))
    }

    /**
     * Wraps a folder row as a TitledItem; the cover is emitted once through Observable.just.
     */
    private class LocalFolderItem(private val pRow: PlaylistRow, private val cover: String) : TitledItem {
        override val path: String?
            get() = pRow.path
        override val coverUrl: Observable<String>
            get() = Observable.just(cover)
        override val count: Int
            get() = R.attr.list_audio_default

    }

    companion object {
        /**
         * The local list action code is accepted too, so that result is routed here and
         * onActionResult opens showTagsDialog.
         */
        fun isFolderAction(requestCode: Int) =
                requestCode == deleteCode || requestCode == tagsCode || requestCode == hideStoreCode ||
                        requestCode == SingleActionLocalListController.localListActionCode
        val deleteCode = 375
        val tagsCode = 376
        val hideStoreCode = 374

        private const val DELETE_FOLDER_NO_ASK_KEY = "deleteFolderNoAsk"
        private const val HIDE_STORE_NO_ASK_KEY = "hideStoreNoAsk"

        // Deletes the folder recursively; fails as soon as any entry is not writable or not deleted
        fun isDeletableFolder(file: NeoFile): Boolean {
            if (!file.canWrite2()) {
                return false
            }
            if (file.isDirectory()) {
                val files = file.listFiles() ?: return false
                for (f in files) {
                    if (!isDeletableFolder(f)) {
                        return false
                    }
                }
            }
            return file.delete()
        }

        /**
         * Database rows are removed only if every file and directory was deleted. For
         * "/sdcard/Music/Rock" the pattern "/sdcard/Music/Rock/%" matches
         * "/sdcard/Music/Rock/a.mp3" but not "/sdcard/Music/Rocks/b.mp3".
         */
        fun deleteFolderData(folder: File): Boolean {

            val ok = isDeletableFolder(NeoFile.newInstance(folder))
            if (ok) {
                val canonicalPath = FileUtils.getCanonicalPathSafe(folder)
                val deletePath = arrayOf("$canonicalPath/%")
                // The track delete, the folder-table delete and refreshFolders all commit together
                // inside one transaction.
                getPlaylistDB2().db2.beginTransactionNonExclusive()
                getPlaylistDB2().db2.delete(
                        "alltracks",
                        "_data LIKE ? ",
                        deletePath
                )
                // This removes the folder's own row through the exact match and every subfolder
                // row through the prefix pattern.
                getPlaylistDB2().db2.delete(
                        "tablefolders",
                        "_data = ? OR _data like ? ",
                        arrayOf(canonicalPath, deletePath[0])
                )
                getPlaylistDB2().refreshFolders()
                getPlaylistDB2().db2.setTransactionSuccessful()
                getPlaylistDB2().db2.endTransaction()
            }
            return ok
        }
    }

    /**
     * Returns false for any request code not listed here, so the caller can tell the result was
     * not handled.
     */
    fun onActionResult(position: Int, requestCode: Int): Boolean {
        if (requestCode == hideStoreCode) {
            hideFolder(position)
            return true
        }
        if (requestCode == tagsCode) {
            showTagsDialog2(position)
            return true
        }
        if (requestCode == deleteCode) {
            confirmDelete(position)
            return true
        }
        if (requestCode == SingleActionLocalListController.localListActionCode) {
            showTagsDialog(position)
            return true
        }
        return false
    }
}
