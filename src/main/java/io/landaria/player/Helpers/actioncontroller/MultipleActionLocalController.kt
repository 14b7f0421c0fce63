/*
 * Drives the multi-selection action mode over local tracks: each menu action reads the adapter's
 * checked flags, and the actions that touch files first ask for SD card write access when a path
 * is read-only. When access must be requested, the pending action is parked in the fragment's
 * arguments as a callback bundle under request code 3731 (delete) or 3732 (tags). The granted
 * result then goes from onActivityResult through onDialogResult, which resumes that action.
 * Deletion and playlist removal update both the adapter and the playlist database, and
 * MediaScanner's scanning flag blocks the delete and play actions while a scan or deletion runs.
 */
package io.landaria.player.Helpers.actioncontroller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.reactivex.Completable
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.BaseDialog
import io.landaria.player.Dialogs.CoversDialog
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Dialogs.TagsDialog
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Fragments.local.LocalTracksFragment
import io.landaria.player.Helpers.playlistDB2
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.menu.AppSettings
import io.landaria.player.menu.ListUtils

class MultipleActionLocalController(fragment: AbsTracksFragment<*, *>) : TracksActionModeCallback(fragment) {

    /**
     * Re-attaches the write-back callback to a tags dialog already present under
     * "TagsDialogMultiply", such as one opened earlier by showTagsDialog, so its edits still reach
     * the adapter; with no fragment manager nothing happens.
     */
    init {
        fragment.fragmentManager?.let {
            (it.findFragmentByTag("TagsDialogMultiply") as TagsDialog?)?.setCallback({ pos, newAudios ->
                pos.indices.forEach {
                    (adapter!!.audios as LocalAudios).addItem(pos[it], newAudios[it] as LocalAudio, true)
                }
            })
        }
    }

    companion object {
        /**
         * Returns the first non-null path for which NeoFile.findSdCardRoot finds a root, or null
         * when none does; for [null, a, b] where only b has a root, it returns b.
         */
        fun findFirstExistingPath(audios: List<String?>): String? {
            audios.forEach {
                if (it != null && NeoFile.findSdCardRoot(it) != null)
                    return it
            }
            return null
        }

        fun startFolderChooserForAudio(audio: LocalAudio, resultCode: Int, fragment: Fragment,
                                               argumentTag: Int): Boolean {
            return startFolderChooser(audio.sourceUrl, resultCode, fragment, argumentTag)
        }

        /**
         * Stores argumentTag under "callback_int" so it travels inside the callback bundle and
         * comes back with the result.
         */
        fun startFolderChooser(path: String, resultCode: Int, fragment: Fragment, argumentTag: Int): Boolean {
            val args = Bundle()
            args.putInt("callback_int", argumentTag)
            return requestFolderAccess(path, resultCode, fragment, args)
        }

        // Returns false when SD card access has to be requested first; the bundle is kept for the callback
        fun requestFolderAccess(path: String, resultCode: Int, fragment: Fragment,
                                      bundle: Bundle): Boolean {
            // Only a read-only SD card path triggers a request. The bundle replaces any earlier
            // "callback" entry, and resultCode is passed on, later returning as the requestCode
            // that onActivityResult checks.
            return if (NeoFile.isReadOnlySdCard(path)) {
                if (fragment.arguments == null)
                    fragment.arguments = Bundle().apply { putBundle("callback", bundle) }
                else
                    fragment.arguments!!.putBundle("callback", bundle)
                FoldersChooserDialog.getSdCardPermissionRequestIntent(fragment, resultCode)
                false
            } else true
        }
    }

    // 3731: delete files, 3732: show tags dialog, both after SD card access was granted
    private fun onDialogResult(data: Bundle?, requestCode: Int, intent: Intent?) {
        when (requestCode) {
            3731 -> {
                // Resumes deletion after an 800 ms delay, only if action mode is still active and
                // the fragment attached; it goes on only when the number of selected positions
                // equals the adapter count, then closes action mode.
                fragment.view!!.postDelayed({
                    if (isActive && !fragment.isNotAttached) {
                        val poses = adapter!!.selectedItems!!
                        if (poses.size == adapter!!.count) {
                            onActionSelected(R.id.itemDeleteFile, poses)
                            finishActionMode()
                        }
                    }
                }, 800)
            }
            3732 -> {
                // A missing array makes showTagsDialog do nothing.
                val booleanArray = data?.getBooleanArray("callback_boolean_array")
                showTagsDialog(booleanArray)
            }
        }
    }

    private fun showTagsDialog(booleanArray: BooleanArray?) {
        if (booleanArray != null) {
            val audios = adapter!!.audios.getCheckedItems(booleanArray)
            val checkedAudios = ListUtils.toArrayList(audios)

            // Positions of the true flags, parallel to the audios from getCheckedItems; for
            // example, [false, true, true] gives [1, 2].
            val checkedList = booleanArray.indices.filter { booleanArray[it] }
            val checked = ListUtils.toArrayList(checkedList)

            val te = TagsDialog.newInstance(checkedAudios, checked, true,
                    adapter!!.dataHolder.source.state.item)
            // The dialog returns parallel lists, and each edited audio is put back at its matching
            // position through addItem.
            te.setCallback({ pos, newAudios ->
                pos.indices.forEach {
                    (adapter!!.audios as LocalAudios).addItem(pos[it], newAudios[it] as LocalAudio, true)
                }
            })
            // This is the tag the init block looks up to re-attach the callback.
            te.show(fragment.activity!!.supportFragmentManager, "TagsDialogMultiply")
        }
    }

    private fun isCallbackRequest(requestCode: Int): Boolean {
        return requestCode == 3731 || requestCode == 3732
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs first so the base class still sees every result; only RESULT_OK for 3731 or
        // 3732 is handled here, and a null from getSdCardResult drops it.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && isCallbackRequest(requestCode)) {
            FoldersChooserDialog.getSdCardResult(data, fragment)
                    ?.let { onDialogResult(it.bundle, requestCode, data) }
        }
    }

    override fun addMenuItems(menu: Menu) {
        super.addMenuItems(menu)
        // Track removal is offered only when the state item is ALL_PLAYLISTS_ID and queueModified
        // is 0; any other state removes the menu item.
        if (adapter!!.audios.state.item != AppSettings.ALL_PLAYLISTS_ID
                || adapter!!.audios.state.queueModified != 0)
            menu.removeItem(R.id.itemDeleteTrack)
    }

    override fun onActionSelected(id: Int, checked: BooleanArray): Boolean {
        when (id) {
            R.id.itemCover -> {
                val checkedAudios = adapter!!.audios.getCheckedItems(checked)
                val audios = ListUtils.toArrayList(checkedAudios)
                // Indices of the checked positions, passed alongside the audios.
                val checkedList = checked.indices.filter { checked[it] }
                val checkedIds: ArrayList<Int> = ListUtils.toArrayList(checkedList)
                val coversDialog: BaseDialog = CoversDialog.createInstance(audios, checkedIds)
                coversDialog.show(fragment.activity!!.supportFragmentManager, CoversDialog::class.java.simpleName)
            }
            R.id.itemInfo -> {
                val audios = adapter!!.audios.getCheckedItems(checked).map { it.url }
                // When a path with an SD card root exists and access is missing, the checked flags
                // are parked for request 3732 and the tags dialog waits for onActivityResult;
                // otherwise it opens at once.
                val first = findFirstExistingPath(audios)
                if (first != null) {
                    if (!requestFolderAccess(first, 3732, fragment,
                                    Bundle().apply { putBooleanArray("callback_boolean_array", checked) }))
                        return true
                }
                showTagsDialog(checked)
            }
            R.id.itemDeleteFile -> {
                if (MediaScanner.isScanning()) {
                    ToastUtils.show(R.string.please_wait)
                    return true
                }
                // The Int argument is ignored. If any checked file still needs SD card access, the
                // lambda returns before anything is removed, and request 3731 resumes the deletion
                // later.
                val action = action@{ _: Int ->
                    val checkedAudios = adapter!!.audios.getCheckedItems(checked)
                    checkedAudios.forEach {
                        it as LocalAudio
                        if (!startFolderChooserForAudio(it, 3731, fragment, id))
                            return@action
                    }
                    adapter!!.audios.removeChecked(checked)

                    fragment.setRefreshing(true)
                    Completable.fromAction {
                        // Raising the scanning flag makes the delete and play actions show
                        // please_wait until the work ends; the outer finally lowers it even when
                        // deletion throws.
                        MediaScanner.setScanning(true)
                        try {
                        playlistDB2.db2.beginTransactionNonExclusive()
                        try {
                        // For each file: delete it from storage, drop it from every playlist and
                        // from playlist id 0, then remove its rows in alltracks and MediaStore by
                        // matching _data to the path.
                        checkedAudios.forEach {
                            it as LocalAudio
                            val path = it.sourceUrl
                            NeoFile.newInstance(path).delete()
                            playlistDB2.getAllPlaylists().forEach { p ->
                                playlistDB2.removeTrackFromPlaylist(it, p.rowId)
                            }
                            playlistDB2.removeTrackFromPlaylist(it, 0L)
                            playlistDB2.db2.delete("alltracks", "_data = ?", arrayOf(path))
                            fragment.activity!!.contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", arrayOf(path))
                        }
                        // The folder table is cleared and refreshFolders is called after all
                        // deletions, inside the same transaction.
                        playlistDB2.db2.delete("tablefolders", null, null)
                        playlistDB2.refreshFolders()

                        // Without this call endTransaction rolls back every database deletion made
                        // above.
                        playlistDB2.db2.setTransactionSuccessful()
                        } finally {
                            playlistDB2.db2.endTransaction()
                        }
                        } finally {
                            MediaScanner.setScanning(false)
                        }
                    }.applySchedulers().bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY).subscribe {
                        fragment.setRefreshing(false)
                    }
                }
                SureDialog.showOnce(action, fragment, "delete_files_multiple_no_ask",
                        ThemeUtils.getString(R.string.delete))
            }
            R.id.itemDeleteTrack -> {
                if (MediaScanner.isScanning()) {
                    ToastUtils.show(R.string.please_wait)
                    return true
                }
                // Only in the ALL_PLAYLISTS_ID state are rows removed from the database, from the
                // playlist whose id is the state's path parsed as a Long; in other states only the
                // adapter list changes.
                if (adapter!!.audios.state.item == AppSettings.ALL_PLAYLISTS_ID) {
                    playlistDB2.db2.beginTransactionNonExclusive()

                    // Read before removeChecked shifts the positions the checked flags point to.
                    val checkedItems = adapter!!.audios.getCheckedItems(checked)
                    adapter!!.audios.removeChecked(checked)

                    checkedItems.forEach {
                        playlistDB2.removeTrackFromPlaylist(it as LocalAudio, (adapter!!.audios.state as LocalState).path!!.toLong())
                    }

                    playlistDB2.db2.setTransactionSuccessful()
                    playlistDB2.db2.endTransaction()
                } else
                    adapter!!.audios.removeChecked(checked)
            }
            R.id.itemToPlaylist -> {
                val audios = ListUtils.toArrayList(adapter!!.audios.getCheckedItems(checked)) as ArrayList<LocalAudio>
                LocalTracksFragment.showToPlaylistDialog(audios, adapter!!.audios.state, fragment.fragmentManager!!)
            }
            R.id.itemPlayAll -> {
                if (MediaScanner.isScanning()) {
                    ToastUtils.show(R.string.please_wait)
                    return true
                }
                // Plays only the checked subset, starting at its first item.
                fragment.mainActivity!!.playAudios(adapter!!.audios.subsetChecked(checked), 0, false, false, true)
            }
            else -> return super.onActionSelected(id, checked)
        }
        // Every handled id reports true; unknown ids go to the base class.
        return true
    }

    override fun getMenuRes(): Int =
        R.menu.action_mode_option
}
