/*
 * Shows the playlist list, building a fresh CursorList from the cursor provider and mapper on each
 * subscription. Importing playlists runs off the main thread while the MediaScanner scanning flag
 * is raised. isTaskRunning reads that same flag to block playlist creation with a toast. A click
 * opens TracksLocalFragment with a state derived from the clicked playlist and passes the scroll
 * position along.
 */
package io.landaria.player.Fragments.local

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.PlaylistListFragment
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Helpers.actioncontroller.SingleActionPlaylistController
import io.landaria.player.Helpers.getPlaylistDB2
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.menu.AppSettings

class PlaylistFragment : PlaylistListFragment() {
    /**
     * fromCallable defers building the list until subscription, so the provider reads the filter
     * at that moment.
     */
    override fun createDataObservable(): Observable<CursorList<PlaylistData>> = Observable.fromCallable {
        CursorList(PlaylistCursorProvider(this), PlaylistDataMapper)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.bar_import_playlist, menu)
    }

    override fun checkNameExists(s: String): Observable<Boolean> = Observable.fromCallable {
        getPlaylistDB2().playlistExists(s)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.itemImportPlaylists -> {
                // The work is disposed on ON_DESTROY. Success and error both clear the refresh
                // indicator and reload, so a failed import still refreshes the list.
                Completable.fromAction(ImportPlaylistsAction).applySchedulers()
                        .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                        .subscribe(Action {
                            setRefreshing(false)
                            loadData()
                        }, Consumer {
                            setRefreshing(false)
                            loadData()
                        })
                setRefreshing(true)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun createActionController(cursorList: CursorList<PlaylistData>): ActionController = SingleActionPlaylistController(this, state as LocalState, cursorList, true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = arguments?.getString("filter")
        // The state is always reset to the alternate all-playlists id, with the filter argument as
        // its search. Scroll position is restored only on a fresh creation.
        state = LocalState(item = AppSettings.ALL_PLAYLISTS_ALT_ID, search = filter)
        if (savedInstanceState == null)
            restoreScrollPositionData(state)
    }

    public override fun onNameSubmitted(s: String) {
        // While the scanning flag is set, a toast is shown and no playlist is created.
        if (isTaskRunning) return
        getPlaylistDB2().createPlaylist(s, true)
        loadData()
    }

    fun playlistState(position: Int): LocalState {
        val data = adapter!!.getDataItem(position)
        // Copies the current state with ALL_PLAYLISTS_ID, the playlist title, its id as a string,
        // and 1 or 0 for the hidden flag.
        return (state as LocalState).copy(AppSettings.ALL_PLAYLISTS_ID, data.title, data.id.toString(), if (data.isHidden) 1 else 0)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val f = TracksLocalFragment().withState(playlistState(position))
        // The scroll position goes into the new fragment's arguments before the switch.
        f.withArguments {
            transferScrollPositionData(this)
        }
        switchContent(f, true)
    }

    override val listMode: Int
        get() = getPlaylistDB2().countPlaylists()

    // Imports the system playlists while the scanner flag is raised
    private object ImportPlaylistsAction : Action {
        // The finally block clears the scanning flag even when the sync throws, so isTaskRunning
        // does not stay true.
        override fun run() {
            MediaScanner.setScanning(true)
            try {
                getPlaylistDB2().syncPlaylistsFromMediaStore(true)
            } finally {
                MediaScanner.setScanning(false)
            }
        }

    }


    companion object {
        /**
         * Each read shows a toast as a side effect whenever a scan is running.
         */
        val isTaskRunning: Boolean
            get() {
                val mediaScanning = MediaScanner.isScanning()
                if (mediaScanning) {
                    ToastUtils.show(R.string.please_wait)
                }
                return mediaScanning
            }
    }
}
