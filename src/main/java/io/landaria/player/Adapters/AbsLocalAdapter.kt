/*
 * Extends DataAdapter for lists of LocalListItem. It adds per-row styling and passes every new
 * item list on to the local action controller. applyItemStyle marks the row's dots view with its
 * data position and registers the adapter as the click listener. onClick can then open the context
 * menu for that row, and the row is highlighted when its position matches stateToken.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.AbsListView
import io.dropp.player.R
import io.landaria.player.Datas.local.LocalListItem
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.Utils.ThemeUtils

abstract class AbsLocalAdapter<ITEM : LocalListItem, VIEW_HOLDER : AbsListAdapter.ItemViewHolder>(context: Context,
                                                                                                  list: List<ITEM>, private var localController: SingleActionLocalController<ITEM>?,
                                                                                                  view: AbsListView? = null,
                                                                                                  map: MutableMap<Long, List<String>> = LinkedHashMap()
) : DataAdapter<ITEM, VIEW_HOLDER>(context, list, localController, view, map) {
    init {
        ThemeUtils.resolveDrawable(R.attr.list_item_background, context)
    }

    private val manualBackground = ThemeUtils.resolveBoolean(R.attr.list_local_manual_background, context)

    protected abstract val defaultBackground: Drawable?

    protected open fun useManualBackground(): Boolean {
        return manualBackground
    }

    /**
     * Unlike the base version, this does not paint the parent view. The selector background comes
     * from applyItemStyle on the next bind.
     */
    override fun selectItem(position: Int, view: View) {
        if (actionController != null) {
            stateToken = position
            activateRow(view)
            invokeActionController(position, view)
        }
    }

    /**
     * When useManualBackground is true, only the activated state is set here and the background is
     * left alone. Otherwise the selected row gets selectorBackground, and other rows get the theme
     * item background, or no background when defaultBackground is null.
     */
    protected open fun applyItemStyle(content: View, dataPosition: Int, dotsView: View) {
        dotsView.tag = dataPosition
        dotsView.setOnClickListener(this)

        content.isActivated = stateToken == dataPosition
        if (!useManualBackground()) {
            if (stateToken == dataPosition) content.setBackgroundResource(selectorBackground)
            else if (defaultBackground == null) content.setBackgroundResource(0)
            else content.background = ThemeUtils.resolveDrawable(R.attr.list_item_background, context)
        }
    }

    override fun setItems(items: List<ITEM>) {
        super.setItems(items)
        localController?.setItems(items)
    }
}
