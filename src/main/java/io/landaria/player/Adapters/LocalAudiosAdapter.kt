package io.landaria.player.Adapters

import android.content.Context
import android.widget.AbsListView
import io.dropp.player.R
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Helpers.actioncontroller.SingleActionFolderController
import io.landaria.player.Utils.ThemeUtils

/**
 * Local tracks after headerItemCount() rows of other items, which have their own controller.
 * bindPosition takes list positions.
 */
abstract class LocalAudiosAdapter(audios: LocalAudios,
                                  context: Context,
                                  controller: ActionController,
                                  val folderController: SingleActionFolderController,
                                  view: AbsListView
) : AbsTrackAdapter(audios, context, controller, view) {
    protected val imageSize = ThemeUtils.resolveDimension(R.attr.list_track_item_height, context)

    override val headerCount: Int
        get() = headerItemCount()

    open fun headerItemCount() = 0

    fun isFolderPosition(position: Int) = position < headerItemCount()

    /** A folder row's menu is its own controller's. */
    override fun invokeActionController(tag: Int, view: android.view.View) =
            if (isFolderPosition(tag + headerItemCount())) folderController.showContextMenu(tag + headerItemCount(), view, this) else super.invokeActionController(tag, view)

    override fun bindViewHolder(position: Int, holder: AbsAudiosAdapter.ViewHolder) {
        bindPosition(position + headerItemCount(), holder)
    }

    open fun bindPosition(position: Int, holder: AbsAudiosAdapter.ViewHolder) {
        val dataPosition = position - headerItemCount()
        super.bindViewHolder(dataPosition, holder)
        val audio = getItemAt(dataPosition) ?: return
        bindCachedState(holder, audio)
        bindAudio(holder, dataPosition, audio)
    }
}
