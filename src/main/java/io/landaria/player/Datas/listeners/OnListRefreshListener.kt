package io.landaria.player.Datas.listeners

/**
 * Asks the current list page to reload or redraw; the other calls report the page's loading.
 */
interface OnListRefreshListener {
    fun onNeedToRefresh(justNotify: Boolean, reloadImages: Boolean, item: Int? = null, exceptItems: ArrayList<Int>? = null)
    fun onResultReceived(showEmptyView: Boolean?, showProgressBar: Boolean?) {}
    fun onRangeChanged(first: Int, last: Int) {}
    fun onShow() {}
    fun onProgress(progress: Int) {}
    fun onComplete() {}
}
