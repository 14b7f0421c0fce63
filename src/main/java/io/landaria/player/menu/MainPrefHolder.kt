/*
 * Inflates the layout a subclass names as a CompoundMainPref using the parent's context without
 * attaching it, keeps that view and hands it to bindView; applyColorFilter reaches the kept view
 * and does nothing until createView has run.
 */
package io.landaria.player.menu

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import io.landaria.player.Views.Compound.CompoundMainPref

abstract class MainPrefHolder {
    private var prefView: CompoundMainPref? = null

    fun createView(parent: ViewGroup, savedInstanceState: Bundle?): CompoundMainPref {
        prefView =
            LayoutInflater.from(parent.context).inflate(layoutId, parent, false) as CompoundMainPref
        bindView(prefView!!, savedInstanceState)
        return prefView!!
    }

    abstract val layoutId: Int

    open fun release() {
    }

    abstract fun bindView(view: CompoundMainPref, savedInstanceState: Bundle?)

    fun applyColorFilter(filter: ColorFilter?) {
        prefView?.setColorFilter(filter)
    }
}
