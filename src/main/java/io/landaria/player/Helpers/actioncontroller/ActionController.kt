package io.landaria.player.Helpers.actioncontroller

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.PopupMenu
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import io.landaria.player.Datas.TitledItem
import io.landaria.player.Dialogs.BaseDialog
import io.landaria.player.Dialogs.ContextMenuDialog
import io.landaria.player.Fragments.BaseFragment

/**
 * The actions of one list row: its menu is built by inflateMenu and fillMenu, shown in a
 * ContextMenuDialog headed by the row's item, and a picked entry goes to handleMenuItem.
 */
abstract class ActionController(val fragment: BaseFragment) {

    interface SavedStateListener {
        fun onSaveInstanceState(outState: Bundle)
        fun onRestoreInstanceState(savedInstanceState: Bundle)
    }

    val fragmentManager: FragmentManager?
        get() = fragment.fragmentManager

    abstract fun getItem(position: Int): TitledItem?

    abstract fun getStateName(): String?

    open fun inflateMenu(menu: PopupMenu, position: Int) {
    }

    open fun fillMenu(menu: Menu, position: Int) {
    }

    open fun handleMenuItem(@IdRes id: Int, position: Int): Boolean = false

    /** Results of what a menu action started; true when this controller handled the request. */
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    fun showContextMenu(position: Int, anchor: View, dismissListener: BaseDialog.DialogCallback?) {
        val manager = fragmentManager ?: return
        val popupMenu = PopupMenu(anchor.context, anchor)
        inflateMenu(popupMenu, position)
        fillMenu(popupMenu.menu, position)
        ContextMenuDialog.createDialog(manager, PopupMenu.OnMenuItemClickListener { handleMenuItem(it.itemId, position) },
                popupMenu.menu, getItem(position)).dismissListener = dismissListener
    }
}
