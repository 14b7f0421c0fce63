/*
 * Lets the user add a list of local tracks to one of the modifiable playlists, or to a newly
 * created one. The list comes from the playlist database, minus an optional playlist id passed as
 * "hidePls", and is shown through the nested PlaylistAdapter. Choosing or creating a playlist
 * writes the tracks on the database scheduler, notifies the playing queue when it holds local
 * audios, and dismisses the dialog.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import io.reactivex.Completable
import io.reactivex.Observable
import io.landaria.player.Datas.local.CoverEntry
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Adapters.BaseListAdapter
import io.landaria.player.Fragments.local.ArtistFragment
import io.landaria.player.Helpers.getPlaylistDB2
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.RxUtils
import io.landaria.player.Utils.ThemeUtils
import io.dropp.player.R
import java.util.concurrent.Callable

class ToPlaylistDialog : AbsToPlaylistDialog<LocalAudio>() {
    private var adapter: PlaylistAdapter? = null

    fun isCreateNewVisible(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bundle.getLong returns 0 when "hidePls" was not set, as with the one-argument
        // newInstance.
        val pls = getPlaylistDB2().getPlaylists(canModify = true, excludedPlaylistId = arguments!!.getLong("hidePls"))
        adapter = PlaylistAdapter(activity!!, pls)

        updateCountText()
        listView.adapter = adapter
    }

    /**
     * The write runs asynchronously while dismiss happens right away, so the dialog closes without
     * waiting for the database.
     */
    fun addTrackToPlaylist(pls: CoverEntry) {
        RxUtils.applySchedulers(Completable.fromAction {
            getPlaylistDB2().replacePlaylistTracks(tracks, pls.rowId, false)
        }, Async.dbScheduler)
                .subscribe {
                    // The queue is told about the change only when it is a LocalAudios instance;
                    // other queue types are left alone.
                    if (PlayingService.audios is LocalAudios) {
                        (PlayingService.audios as LocalAudios).onPlaylistChanged(pls)
                    }
                }
        dismiss()
    }

    override fun checkNameExists(name: String): Observable<Boolean> {
        return Observable.fromCallable(Callable { getPlaylistDB2().playlistExists(name) })
    }

    /**
     * Reloads the list after creating so the new playlist's row can be found by name; if no
     * entry's path matches, the tracks go to the first playlist.
     */
    override fun onNameSubmitted(name: String) {
        getPlaylistDB2().createPlaylist(name)
        adapter!!.changeItems(getPlaylistDB2().getPlaylists(canModify = true, excludedPlaylistId = arguments!!.getLong("hidePls")))
        updateCountText()
        val pls = adapter!!.items.firstOrNull { it.path == name } ?: adapter!!.items[0]
        addTrackToPlaylist(pls)
    }

    override val playlistsCount: Int
        get() = adapter!!.items.size

    override fun onItemClick(parent: AdapterView<*>, view: View, index: Int, id: Long) {
        addTrackToPlaylist(adapter!!.items[index])
    }

    /**
     * Rows show each playlist's path as its name; changeItems swaps the list and refreshes the
     * ListView.
     */
    class PlaylistAdapter(context: Context, items: ArrayList<CoverEntry>) : BaseListAdapter(context) {

        var items: ArrayList<CoverEntry> = items
            private set

        override fun getCount(): Int {
            return items.size
        }

        fun changeItems(items: ArrayList<CoverEntry>) {
            this.items = items
            notifyDataSetChanged()
        }

        override fun getView(position: Int, _convertView: View?, parent: ViewGroup?): View {
            val convertView: View
            val holder: ArtistFragment.DialogsViewHolder

            // A fresh row hides the count and dots views and drops its background; recycled rows
            // reuse the holder kept in their tag.
            if (_convertView == null) {

                convertView = inflate(R.layout.dialog_item_playlist, parent)
                holder = ArtistFragment.DialogsViewHolder(convertView, ThemeUtils.resolveResourceId(R.attr.dialog_icon_to_playlist, context))
                holder.count3.visibility = View.GONE
                holder.dots.visibility = View.GONE
                convertView.setBackgroundDrawable(null)

            } else {
                convertView = _convertView
                holder = convertView.tag as ArtistFragment.DialogsViewHolder
            }

            holder.title.text = items[position].path
            return convertView
        }


    }

    companion object {

        fun newInstance(trackInfoArray: ArrayList<LocalAudio>): ToPlaylistDialog {
            val dialog = ToPlaylistDialog()
            val args = Bundle()
            args.putParcelableArrayList("tracks", trackInfoArray)
            dialog.arguments = args
            return dialog
        }

        fun newInstance(tracks: ArrayList<LocalAudio>, hidePlaylistId: Long): ToPlaylistDialog {
            // Starts from the one-argument form and adds the playlist id to hide to the same
            // arguments.
            return newInstance(tracks).apply {
                arguments?.putLong("hidePls", hidePlaylistId)
            }
        }
    }
}
