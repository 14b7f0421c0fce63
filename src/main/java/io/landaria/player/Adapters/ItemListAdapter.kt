package io.landaria.player.Adapters

import android.content.Context

abstract class ItemListAdapter<ITEM>(context: Context, private val items: List<ITEM>) : BaseListAdapter(context) {

    fun getItemAt(position: Int): ITEM = items[position]

    override fun getItem(position: Int): Any? = items[position]

    override fun getCount() = items.size
}
