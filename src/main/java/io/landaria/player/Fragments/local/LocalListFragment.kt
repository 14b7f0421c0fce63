/*
 * Base for fragments that list local media items held in a CursorList, with the data coming from a
 * ClosableHolder view model. Each delivery either shows content or an empty layout, and also
 * starts a refresh when storage is not mounted. On the first delivery, bindData lets the subclass
 * build the adapter through showData. Later deliveries install a new action controller, close the
 * old list and swap in the new one. Pull-to-refresh and showing the page both lead to a rescan or
 * refresh.
 */
package io.landaria.player.Fragments.local

import android.view.View
import android.widget.AdapterView
import androidx.lifecycle.ViewModelProviders
import io.dropp.player.R
import io.landaria.player.Adapters.DataAdapter
import io.landaria.player.Datas.DataViewModel
import io.landaria.player.Datas.local.ClosableHolder
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.LocalListItem
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.FileUtils

abstract class LocalListFragment<ADAPTER : DataAdapter<DATA_ITEM, *>, DATA_ITEM : LocalListItem>
    : AbsListFragment<LocalState, ADAPTER, CursorList<DATA_ITEM>>() {
    private var searchActive = false

    override val isDividerEnabled: Boolean
        get() = this.searchActive

    /**
     * Pull-to-refresh always asks the main activity to rescan. If a scan is already running it
     * first reports an IllegalStateException through Errors, and mainActivity must be non-null.
     */
    override fun onRefreshStarted(view: View) {
        if (MediaScanner.isScanning()) {
            Errors.reportError(IllegalStateException())
        }

        mainActivity!!.rescan()
    }

    protected abstract fun showData(data: CursorList<DATA_ITEM>)

    override fun onDataReceived(d: CursorList<DATA_ITEM>, isNotified: Boolean, filtering: Boolean) {
        super.onDataReceived(d, isNotified, filtering)

        // An unmounted storage triggers a refresh on top of displaying whatever list was just
        // delivered.
        if (!FileUtils.isStorageMounted()) {
            this.startRefresh()
        }

        // An empty list shows nothing_found, with the text from getFragmentTag passed as the
        // second argument.
        if (!d.isEmpty()) {
            showContent(d)
        } else {
            this.showEmptyLayout(R.string.nothing_found, getFragmentTag())
        }
    }

    override fun onNeedToRefresh(isOk: Boolean, updateState: Boolean, updatePlayingIndex: Int?, arrayList: ArrayList<Int>?) {
        // Only a change list holding exactly one index refreshes that single adapter row. Every
        // update is still passed on to the base class afterwards.
        if (updateState && arrayList != null && arrayList.size == 1) {
            adapter?.refreshItem((arrayList[0] as Number).toInt())
        }
        super.onNeedToRefresh(isOk, updateState, updatePlayingIndex, arrayList)
    }

    override fun bindData(d: CursorList<DATA_ITEM>) {
        // With no adapter yet, the subclass creates it from this list and nothing is closed or
        // swapped.
        if (this.adapter == null) {
            showData(d)
            return
        }

        // The controller is built from the incoming list before the adapter's items are replaced.
        adapter!!.actionController = createActionController(d)
        // The previous cursor list is replaced, so release it first
        (adapter!!.items as CursorList<DATA_ITEM>).close()

        adapter!!.setItems(d)
    }

    override fun createSearchFragment(): SearchResultFragment {
        return LocalSearchResultFragment()
    }

    override fun onProgress(length: Int) {
        // do nothing
    }

    /**
     * The holder is scoped to this fragment and cast to a DataViewModel over the same CursorList
     * type the fragment binds.
     */
    protected override fun createDataViewModel(): DataViewModel<CursorList<DATA_ITEM>> {
        return ViewModelProviders.of(this).get(
                ClosableHolder::class.java) as DataViewModel<CursorList<DATA_ITEM>>
    }

    override fun onShow() {
        startRefresh()
    }

    /**
     * Selection is anchored on the row's imageDots view, and returning true consumes the long
     * click.
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
        adapter!!.selectItem(position, view.findViewById(R.id.imageDots))
        return true
    }

    /**
     * Subclasses can override this to change the second text of the empty layout.
     */
    protected open fun getFragmentTag(): String = getString(R.string.nothing_found_pull)
}
