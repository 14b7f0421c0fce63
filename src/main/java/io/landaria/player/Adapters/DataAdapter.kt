package io.landaria.player.Adapters

import android.content.Context
import android.widget.AbsListView
import io.landaria.player.Helpers.actioncontroller.ActionController

/**
 * A list adapter over a list of items, with a cache of the cover paths loaded for them keyed by
 * getRowId.
 */
abstract class DataAdapter<ITEM, VIEW_HOLDER : AbsListAdapter.ItemViewHolder>(context: Context,
                                                                           list: List<ITEM>,
                                                                           actionController: ActionController?,
                                                                           view: AbsListView?,
                                                                           val coverCache: MutableMap<Long, List<String>> = LinkedHashMap()
) : AbsListAdapter<VIEW_HOLDER>(context, actionController, view) {
    private var list: List<ITEM> = list

    val items: List<ITEM>
        get() = list

    override val dataCount: Int
        get() = list.size

    open fun setItems(items: List<ITEM>) {
        list = items
        notifyDataSetChanged()
    }

    fun getDataItem(position: Int): ITEM = list[position]

    /** The key of the item's covers in coverCache. */
    open fun getRowId(position: Int): Long = position.toLong()

    fun refreshItem(position: Int) {
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any? = list.getOrNull(toDataPosition(position))
}
