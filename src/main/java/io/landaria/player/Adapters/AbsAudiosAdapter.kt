package io.landaria.player.Adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.AbsListView
import android.widget.TextView
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.RxSourceWrapper
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.albumOrUnknown
import io.landaria.player.Utils.artistOrUnknown
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.formatDuration

/**
 * Rows of audios: cover, title line, subtitle line and an additional field, each line showing the
 * field the preferences choose (0 none, 1 title, 2 artist, 3 album, 4 duration).
 */
abstract class AbsAudiosAdapter<VIEW_HOLDER : AbsAudiosAdapter.ViewHolder>(context: Context,
                                                                         actionController: ActionController?,
                                                                         listView: AbsListView?,
                                                                         val isElementsColored: Boolean
) : AbsListAdapter<VIEW_HOLDER>(context, actionController, listView) {

    open class ViewHolder(view: View, val isCatalog: Boolean, content: View = view) : AbsListAdapter.ItemViewHolder(view) {
        val iconView: SimpleDraweeView = content.findViewById(R.id.imageIcon)
        val titleView: TextView = content.findViewById(R.id.textTitle)
        val subTitleView: TextView = content.findViewById(R.id.textSubTitle)
        val bitrateView: TextView = content.findViewById(R.id.textCount)
        val cachedView: View = content.findViewById(R.id.imageCached)
        val dotsView: View? = content.findViewById(R.id.imageDots)
        val dragView: View? = content.findViewById(R.id.imageDrag)
        var textColors: ColorStateList? = null
    }

    val selectedBackgroundColor = ThemeUtils.resolveResourceId(R.attr.list_selected_background, context)
    val isSelectedColored = ThemeUtils.resolveBoolean(R.attr.list_selected_colored, context)
    val isImageCachedColored = ThemeUtils.resolveBoolean(R.attr.list_image_cached_colored, context)
    val itemBackground = ThemeUtils.resolveResourceId(R.attr.list_item_background, context)

    open fun isCachedAudio(audio: AbsAudio, state: Boolean) = false

    open fun isItemSelected(position: Int) = stateToken == position

    override fun bindViewHolder(position: Int, holder: VIEW_HOLDER) {
        holder.dotsView?.tag = position
        holder.dotsView?.setOnClickListener(this)
        holder.iconView.tag = position
        if (isElementsColored) applyTheme(holder) else resetTextColors(holder)
        updateBackground(holder, position)
    }

    fun configureImage(holder: VIEW_HOLDER) {
        saveTextColor(holder)
        holder.iconView.aspectRatio = 1f
    }

    fun bindCachedState(holder: VIEW_HOLDER, audio: AbsAudio) {
        val cached = isCachedAudio(audio, false)
        holder.cachedView.visibility = if (cached) View.VISIBLE else View.INVISIBLE
        if (cached && isImageCachedColored) holder.cachedView.background?.colorFilter = AbsMainActivity.colorFilter
    }

    fun bindFields(holder: VIEW_HOLDER, audio: AbsAudio, isLocal: Boolean, audios: AbsAudios<*>, position: Int) {
        holder.titleView.text = fieldText(audio, topFieldPos)
        holder.subTitleView.text = fieldText(audio, bottomFieldPos)
        bindAdditionalField(holder, position, audio)
    }

    fun bindAdditionalField(holder: VIEW_HOLDER, position: Int, audio: AbsAudio) {
        holder.bitrateView.text = fieldText(audio, additionalFieldPos)
    }

    fun bindCoverImage(holder: VIEW_HOLDER, audio: AbsAudio, isPlaying: Boolean, position: Int, size: Int) {
        holder.primaryView.isActivated = isPlaying || isItemSelected(position)
        if (isPlaying) setHolderAlpha(holder, 1f)
        loadImage(RxSourceWrapper(audio.coverUrl, true), holder, position, size, null)
    }

    /** A row recycled for another position while its cover loads keeps the other cover. */
    fun loadImage(source: RxSourceWrapper<String>, holder: VIEW_HOLDER, position: Int, size: Int,
                  postprocessor: com.facebook.imagepipeline.request.Postprocessor?) {
        source.subscribe({
            if (holder.iconView.tag == position)
                CoverUtils.loadCoverInto(it, holder.iconView, size, postprocessor = postprocessor)
        }, {})
    }

    fun updateBackground(holder: VIEW_HOLDER, position: Int) {
        if (isItemSelected(position)) {
            val background = context.resources.getDrawable(selectedBackgroundColor)
            if (isSelectedColored) background.colorFilter = AbsMainActivity.colorFilter
            holder.primaryView.background = background
            holder.primaryView.isActivated = true
        } else if (itemBackground == 0) {
            holder.primaryView.background = null
        } else {
            holder.primaryView.setBackgroundResource(itemBackground)
        }
    }

    open fun setHolderAlpha(holder: VIEW_HOLDER, alpha: Float) {
        holder.titleView.alpha = alpha
        holder.subTitleView.alpha = alpha
        holder.bitrateView.alpha = alpha
        holder.iconView.alpha = alpha
    }

    open fun applyTheme(holder: VIEW_HOLDER) {
        holder.titleView.setTextColor(AbsMainActivity.accentColor)
    }

    open fun saveTextColor(holder: VIEW_HOLDER) {
        holder.textColors = holder.titleView.textColors
    }

    open fun resetTextColors(holder: VIEW_HOLDER) {
        holder.textColors?.let { holder.titleView.setTextColor(it) }
    }

    private fun fieldText(audio: AbsAudio, field: Int): String? = when (field) {
        1 -> audio.title
        2 -> artistOrUnknown(audio.artist)
        3 -> albumOrUnknown(audio.album)
        4 -> formatDuration(audio.totalTime)
        else -> null
    }

    companion object {
        private var topFieldPos = App.preferences.getInt("topfield_pos", 1)
        private var bottomFieldPos = App.preferences.getInt("bottomfield_pos", 2)
        private var additionalFieldPos = App.preferences.getInt("additionalfield_pos", 3)

        fun setTopFieldPos(pos: Int) {
            topFieldPos = pos
        }

        fun setBottomFieldPos(pos: Int) {
            bottomFieldPos = pos
        }

        fun setAdditionalFieldPos(pos: Int) {
            additionalFieldPos = pos
        }

        /** The cover view shows its background colour while its image loads or when none loads; a loaded cover replaces it. */
        fun getCoverColor(view: View, background: Drawable?): ControllerListener<ImageInfo> = object : BaseControllerListener<ImageInfo>() {
            override fun onSubmit(id: String?, callerContext: Any?) {
                view.background = background
            }

            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                view.background = null
            }
        }
    }
}
