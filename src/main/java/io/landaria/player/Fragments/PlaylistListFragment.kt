/*
 * Shows the user's local playlists, each item showing its title, track count, details and a set of
 * cover images that are fetched asynchronously and cached by playlist id. onViewInitialized
 * resolves the themed item layout and, when the theme supplies one, sets up a grid whose computed
 * item width is later handed to the adapter that showData builds. The options menu adds a
 * new-playlist entry that opens NewPlaylistDialog unless a media scan is running.
 * onActivityCreated re-attaches this fragment as the callback of a dialog already shown under the
 * same tag.
 */
package io.landaria.player.Fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView

import io.dropp.player.R
import io.reactivex.functions.Consumer
import io.landaria.player.Adapters.AbsListAdapter
import io.landaria.player.Adapters.AbsLocalAdapter
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Fragments.local.LocalListFragment
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.applySchedulers

abstract class PlaylistListFragment : LocalListFragment<PlaylistListFragment.PlaylistAdapter, PlaylistData>(), NewPlaylistDialog.PlaylistCallback {
    /**
     * Supplied by subclasses; here it is only passed on to NewPlaylistDialog.newInstance.
     */
    abstract val listMode: Int
    /**
     * Stays 0 when the theme attribute does not resolve, in which case the grid is not set up and
     * columnCount and itemWidth also stay 0.
     */
    private var itemLayoutId = 0
    private var columnCount = 0
    private var itemWidth = 0

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        addNewPlaylistItem(menu)
    }

    override fun getFragmentTag(): String {
        return getString(R.string.click_to_new_playlist)
    }

    /**
     * A new adapter is built on each data delivery, using the layout id and width set in
     * onViewInitialized, so that method must have run first.
     */
    override fun showData(data: CursorList<PlaylistData>) {
        adapter = PlaylistAdapter(activity!!, data, createActionController(data) as SingleActionLocalController<PlaylistData>, itemLayoutId, itemWidth)
    }

    override fun onComplete() {

    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        // The tag must match the one used in onOptionsItemSelected, or a dialog restored after
        // recreation would keep no callback.
        val dialog = fragmentManager!!.findFragmentByTag("NewPlaylistDialog")
        if (dialog != null) (dialog as NewPlaylistDialog).setCallback(this)
    }

    class PlaylistAdapter(context: Context, list: List<PlaylistData>, controller: SingleActionLocalController<PlaylistData>, private val itemLayout: Int, private val itemWidth: Int) : AbsLocalAdapter<PlaylistData, PlaylistViewHolder>(context, list, controller) {
        private var placeholder: Drawable? = null

        override val defaultBackground: Drawable?
            get() = placeholder

        override fun bindViewHolder(position: Int, holder: PlaylistViewHolder) {
            applyItemStyle(holder.primaryView, position, holder.dots)

            val item = getDataItem(position)
            CoverLayoutHelper.resetCovers(holder.cover)
            holder.title.text = item.title
            // For a playlist with 3 tracks this gives the plural "tracks" string for 3, then " -
            // ", then the details text.
            holder.subtitle.text = context.resources.getQuantityString(R.plurals.tracks, item.trackCount, item.trackCount) + " - " + item.details

            // The position tag lets the asynchronous cover callback detect that this holder was
            // rebound before the load finished.
            holder.primaryView.setTag(R.id.position, position)
            // On a cache miss the covers are fetched asynchronously. A result that arrives for a
            // rebound holder is dropped without being cached, so a later bind fetches it again. On
            // a hit, the cached list is loaded at once.
            if (coverCache[item.id] == null) {
                item.getCovers2().applySchedulers().subscribe(object : Consumer<List<String>> {
                    override fun accept(list: List<String>) {
                        // The holder may have been rebound to another position meanwhile
                        if (holder.primaryView.getTag(R.id.position) == position) {
                            coverCache.put(item.id, list)
                            CoverLayoutHelper.loadCovers(itemWidth, list, holder.cover, context)
                        }
                    }
                })
            } else CoverLayoutHelper.loadCovers(itemWidth, coverCache[item.id]!!, holder.cover, context)

            // The play button is optional because findViewById returns null when the item layout
            // has no imagePlay view.
            if (holder.playButton != null) {
                // The tag is refreshed on every bind so the listener set in createViewHolder reads
                // the current position when clicked.
                holder.playButton.tag = position
            }
        }

        override fun createViewHolder(i: Int, group: ViewGroup): PlaylistViewHolder {
            val view = inflate(itemLayout, group)
            val holder = PlaylistViewHolder(view)
            val layoutParams = view.layoutParams
            // The width is applied only when the inflated view already has layout params.
            layoutParams?.width = itemWidth
            CoverLayoutHelper.setFadeDurations(holder.cover)
            CoverLayoutHelper.computeCoverSize(itemWidth, holder.cover)
            if (holder.playButton != null)
                // This listener is set once per holder and reads the position from the button tag
                // at click time, not at creation.
                holder.playButton.setOnClickListener { actionController!!.handleMenuItem(R.id.itemPlayAll, holder.playButton.tag as Int) }
            return holder
        }

        /**
         * Row ids are the playlist ids, the same key used for coverCache.
         */
        override fun getRowId(i: Int): Long {
            return items[i].id
        }
    }

    class PlaylistViewHolder(view: View) : AbsListAdapter.ItemViewHolder(view) {
        val cover: CoverHolder = CoverHolder(view)
        val title: TextView = view.findViewById(R.id.textTitle)
        val subtitle: TextView = view.findViewById(R.id.textSubTitle)
        val dots: ImageView = view.findViewById(R.id.imageDots)
        val playButton: View? = view.findViewById(R.id.imagePlay)
    }

    /**
     * Holds one large cover view and four small ones from the item layout.
     */
    class CoverHolder(val rootView: View) {
        val bigImage: SimpleDraweeView = rootView.findViewById(R.id.bigImageIcon)
        val image1: SimpleDraweeView = rootView.findViewById(R.id.imageIcon1)
        val image2: SimpleDraweeView = rootView.findViewById(R.id.imageIcon2)
        val image3: SimpleDraweeView = rootView.findViewById(R.id.imageIcon3)
        val image4: SimpleDraweeView = rootView.findViewById(R.id.imageIcon4)

    }

    override fun onViewInitialized(view: View, bundle: Bundle?) {
        itemLayoutId = ThemeUtils.resolveResourceId(R.attr.list_playlist_grid_item, activity!!)
        super.onViewInitialized(view, bundle)
        if (itemLayoutId != 0) {
            columnCount = context!!.resources.getInteger(R.integer.list_grid_column_count_playlist)
            val spacing = context!!.resources.getDimension(R.dimen.playlist_distance_ver_hor).toInt()
            // The same spacing is used both horizontally and vertically. The returned width is
            // what each item and its cover size are based on.
            itemWidth = setupGridView(columnCount, spacing, spacing)
        }
        mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.itemNewPlaylist -> {
                // While a scan runs, a toast is shown instead of the dialog and the menu event is
                // still reported as handled.
                if (MediaScanner.isScanning()) {
                    ToastUtils.show(R.string.please_wait)
                    return true
                }
                val dialog = NewPlaylistDialog.newInstance(1, null, listMode)
                dialog.setCallback(this)
                dialog.show(fragmentManager!!, "NewPlaylistDialog")
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
