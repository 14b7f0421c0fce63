/*
 * Base for fragments listing local tracks under a LocalState. The sort menu appears only while
 * state.queueModified is 0. Its dialog reads and writes a per-list preference and reloads the data
 * after a choice or a confirmation. Back navigation falls back to the state's previous options
 * when the base class does not handle it. Companion helpers remove MediaStore audio rows by file
 * path and open the add-to-playlist dialog, targeting the current playlist when one is open.
 */
package io.landaria.player.Fragments.local

import android.content.Context
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentManager
import io.dropp.player.R
import io.landaria.player.Adapters.AbsTrackAdapter
import io.landaria.player.App
import io.landaria.player.Datas.DataHolder
import io.landaria.player.Datas.local.LocalListItem
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.PrefDialog
import io.landaria.player.Dialogs.ToPlaylistDialog
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.menu.AppSettings

abstract class LocalTracksFragment<T : AbsTrackAdapter> : AbsTracksFragment<LocalState, T>() {

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Requires a non-null state; any nonzero queueModified leaves the sort menu out.
        if (state!!.queueModified == 0)
            inflater.inflate(R.menu.bar_sort, menu)
    }

    /**
     * Same rescan path as the cursor lists: a running scan is reported as an error, but the rescan
     * still happens.
     */
    override fun onRefreshStarted(view: View) {
        if (MediaScanner.isScanning()) {
            Errors.reportError(IllegalStateException())
        }

        mainActivity!!.rescan()
    }

    override fun onDataReceived(dataHolder: DataHolder<*>, isNotified: Boolean, filtering: Boolean) {
        super.onDataReceived(dataHolder, isNotified, filtering)
        if (!FileUtils.isStorageMounted()) this.startRefresh()
    }

    /**
     * The error is recorded with CrashReporter only after the base class has handled it.
     */
    override fun onLoadError(e: Throwable) {
        super.onLoadError(e)
        CrashReporter.recordException(e)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.itemSort -> {
                // Copies sort_array into a mutable list so that entries can be appended or cut
                // below.
                var list: MutableList<String> = ArrayList(resources.getStringArray(R.array.sort_array).asList())
                var s: String? = null
                state!!.let { state ->
                    if (state.item == AppSettings.ALL_PLAYLISTS_ID || state.item == AppSettings.ALL_ARTISTS_ID) {
                        s = if (state.item == AppSettings.ALL_PLAYLISTS_ID)
                            state.path
                        else
                            state.title
                        list = list.subList(0, 4)
                    } else {
                        list.add(ThemeUtils.getString(R.string.sort_by_file))
                    }
                }
                // The pair gives the preference name suffix and the default position. For example,
                // a pair ("X", 2) reads "sortX_pos" and falls back to 2 when nothing is stored.
                val pair = LocalListItem.getSortNames2(state!!.item, s)
                val posSort = App.preferences.getInt("sort" + pair.first + "_pos", pair.second)
                // The dialog gets the key without the "_pos" suffix, together with the translated
                // sort title and the reverse-order label.
                val f = PrefDialog.newInstanceWithExtras(posSort, list.toTypedArray(), getString(R.string.sort), "sort" + pair.first, getString(R.string.reverse_order))
                // The page reloads in the chosen order once the dialog has saved it.
                f.setItemClickInterceptor { App.mainHandler.post { loadData() }; false }
                // Confirming reloads directly, while an item click posts the reload to the main
                // handler.
                f.setOnConfirmAction { loadData() }
                f.show(fragmentManager!!, "PrefDialog")
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun createSearchFragment(): SearchResultFragment {
        val f = LocalSearchResultFragment()
        // The adapter may be absent, in which case the search fragment gets null audios.
        f.setSearchAudios(adapter?.audios)
        return f
    }

    override fun onShow() {
        startRefresh()
    }

    override fun onBackPressed(): Boolean {
        val onBackPressed = super.onBackPressed()
        // When the base class did not consume back, the state is replaced by its previous options
        // and false is still returned, so the caller goes on handling back.
        if (!onBackPressed) {
            state = (state as LocalState).restorePreviousOptions()
        }
        return onBackPressed
    }


    companion object {
        val deleteFileKey = "deleteFileNoAsk"


        /**
         * Deletes MediaStore external audio rows whose _data column equals path. A null resolver
         * or path does nothing, and any exception is swallowed, so a failure is silent.
         */
        fun deleteFileNoAsk(context: Context, path: String?) {
            try {
                val resolver = context.contentResolver
                if (resolver != null && path != null) {
                    resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data = ?", arrayOf(path))
                }
            } catch (ignored: Exception) {
            }

        }

        fun showToPlaylistDialog(audios: ArrayList<LocalAudio>, state: AbsState<*>, fm: FragmentManager) {
            // In the all-playlists view the state's path must hold a numeric playlist id, since a
            // null or non-numeric value throws. Other views open the dialog with no target
            // playlist.
            val dialogFragment = if (state.item == AppSettings.ALL_PLAYLISTS_ID)
                ToPlaylistDialog.newInstance(audios, (state as LocalState).path!!.toLong())
            else
                ToPlaylistDialog.newInstance(audios)
            dialogFragment.show(fm, "ToPlaylistDialog")
        }
    }
}
