package io.landaria.player.Views

import android.app.Activity
import android.graphics.ColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView
import io.dropp.player.R

/**
 * The message shown in place of an empty list, which is hidden while it shows. It joins the list's
 * parent the first time it shows.
 */
class EmptyLayout(activity: Activity?, private val listView: AbsListView?) {
    private val root: View = LayoutInflater.from(activity).inflate(R.layout.empty_layout, null)
    private val title: TextView = root.findViewById(R.id.textTitle)
    private val subtitle: TextView = root.findViewById(R.id.textSubTitle)
    private val icon: ImageView = root.findViewById(R.id.imageIcon)

    fun show() {
        if (root.parent == null) (listView?.parent as? ViewGroup)?.addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        root.visibility = View.VISIBLE
        listView?.visibility = View.INVISIBLE
    }

    fun showEmpty() {
        setTitle(null)
        setSubtitle(null)
        show()
    }

    fun hide() {
        root.visibility = View.GONE
        listView?.visibility = View.VISIBLE
    }

    fun setTitle(text: String?) = setText(title, text)

    fun setSubtitle(text: String?) = setText(subtitle, text)

    fun setColorFilter(filter: ColorFilter?) {
        icon.colorFilter = filter
    }

    private fun setText(view: TextView, text: String?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
