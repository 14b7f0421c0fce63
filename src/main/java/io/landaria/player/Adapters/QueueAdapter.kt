package io.landaria.player.Adapters

import android.content.Context
import android.widget.AbsListView
import io.landaria.player.Datas.DataHolder
import io.landaria.player.Helpers.actioncontroller.ActionController

/**
 * The rows of the queue panel: the playing list, the playing row marked by its position alone.
 */
class QueueAdapter(dataHolder: DataHolder<*>, context: Context, actionController: ActionController?) :
        TrackAdapter(dataHolder, context, actionController, null) {

    @set:JvmName("landscape")
    var isLandscape = false
        set(value) {
            field = value
            setLandscape(value)
        }

    fun runWhileScrolling(listView: AbsListView, action: () -> Unit) = runAfterDrop(listView, action)
}
