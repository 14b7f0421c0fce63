/*
 * Binds one track row by filling in the cached state, the fields, the cover and the entry
 * animation for the track at that position.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.widget.AbsListView
import io.landaria.player.Datas.DataHolder
import io.landaria.player.Helpers.actioncontroller.ActionController

open class TrackAdapter(dataHolder: DataHolder<*>,
                        context: Context,
                        actionController: ActionController?,
                        listView: AbsListView?,
                        elementsColored: Boolean = false
) : AbsTrackAdapter(dataHolder, context, actionController, listView, elementsColored) {

    /**
     * Rows whose position lies past the end of audios keep only the base binding. In catalog
     * lists, the drag view is dimmed as well.
     */
    override fun bindViewHolder(position: Int, holder: AbsAudiosAdapter.ViewHolder) {
        super.bindViewHolder(position, holder)
        val audio = getItemAt(position) ?: return
        val isCatalog = audios.state.isCatalog()
        setItemDimmed(holder.dragView, isCatalog)
        bindCachedState(holder, audio)
        bindFields(holder, audio, audios.state.fieldsFormat(), audios, position)
        bindAudio(holder, position, audio)
        animateItem(holder.primaryView, position)
    }
}
