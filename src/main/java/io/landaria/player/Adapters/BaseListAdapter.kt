package io.landaria.player.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * BaseAdapter with the context and inflater its subclasses build rows with. Items and ids default
 * to none and the position.
 */
abstract class BaseListAdapter(val context: Context) : BaseAdapter() {
    private val inflater = LayoutInflater.from(context)

    fun inflate(layoutId: Int, parent: ViewGroup?): View = inflater.inflate(layoutId, parent, false)

    fun inflateView(layoutId: Int, parent: ViewGroup?): View = inflate(layoutId, parent)

    override fun getItem(position: Int): Any? = null

    override fun getItemId(position: Int): Long = position.toLong()
}
