/*
 * Lists the loop modes in a dialog; tapping one sets PlayingService.loop and closes the dialog.
 * The companion's loopItems list is built once and shared by the adapter (through items) and by
 * onItemClick, which indexes it by row position, so row order and list order are the same thing.
 * When Loop.isPlayingRegular() is false, the next modes are dimmed and unclickable, and a note
 * explaining this is added to the layout. applyColorFilter redraws the rows so tinted icons and
 * selected backgrounds pick up AbsMainActivity.colorFilter again.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.graphics.ColorFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.AbsListAdapter.ItemViewHolder
import io.landaria.player.Adapters.ItemListAdapter
import io.landaria.player.Datas.device.LoopData
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ThemeUtils
import java.util.ArrayList

class LoopDialog : BaseColoredDialog(), AdapterView.OnItemClickListener {


    /**
     * Uses the same width dimension as NewPlaylistDialog.
     */
    override fun getDialogWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }

    override val layoutId: Int
        get() = R.layout.dialog_list

    override fun applyColorFilter(colorFilter: ColorFilter?) {
        super.applyColorFilter(colorFilter)
        // adapter stays null until onViewCreated, so an earlier call skips the refresh.
        adapter?.notifyDataSetChanged()
    }

    private var adapter: LoopAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once per view creation and passed into the adapter, which keeps it; the rows do not
        // follow later playback changes while the dialog is open.
        val allItemsEnabled = Loop.isPlayingRegular()
        val listView = view.findViewById<ListView>(R.id.listView)
        adapter = LoopAdapter(activity!!, allItemsEnabled)
        listView.adapter = adapter
        listView.onItemClickListener = this
        listView.setPadding(0, ThemeUtils.dpToPx(8), 0, 0)


        val root = view.findViewById<ViewGroup>(R.id.root)
        root.setPadding(0, 0, 0, ThemeUtils.dpToPx(12))

        view.findViewById<TextView>(R.id.textTitle).setText(R.string.loop_dialog_title)

        // Index 2 makes the note the third child of root; addView throws if root has fewer than
        // two children at this point.
        if (!allItemsEnabled) {
            val textView = TextView(activity)
            textView.setTextColor(ThemeUtils.resolveColor(R.attr.dialog_text_secondary_color_active, activity!!))
            textView.setText(R.string.loop_dialog_next_unavailable)
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            val ll = ThemeUtils.dpToPx(16)
            textView.setPadding(ll, ThemeUtils.dpToPx(10), ll, ThemeUtils.dpToPx(5))
            root.addView(textView, 2, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * position indexes loopItems directly because the adapter shows that same list. ListView
     * delivers no clicks for rows whose isEnabled returns false, so blocked next modes never reach
     * this.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        PlayingService.loop = loopItems[position].loop
        dismiss()
    }


    /**
     * Backed by the shared items list. allItemsEnabled drives both which rows are clickable and
     * which are dimmed.
     */
    private class LoopAdapter(context: Context, private val allItemsEnabled: Boolean) : ItemListAdapter<LoopData>(context, items) {


        /**
         * Theme values are resolved once when the adapter is built and reused on every bind.
         */
        private val selectedBackgroundRes = ThemeUtils.resolveResourceId(R.attr.dialog_list_selected_background, context)

        private val coloredSelection = ThemeUtils.resolveBoolean(R.attr.dialog_list_selected_colored, context)
        private val coloredIcon = ThemeUtils.resolveBoolean(R.attr.dialog_loop_image_icon_colored, context)

        override fun areAllItemsEnabled(): Boolean {
            return allItemsEnabled
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val vh: ViewHolder
            if (view == null) {
                view = inflate(R.layout.item_loop, parent)
                vh = ViewHolder(view)
            } else {
                vh = view.tag as ViewHolder
            }
            val data = getItemAt(position)
            val s = data.loop
            // Dimming uses isNextMode(), while clickability uses Loop.getMaxIndex() in isEnabled,
            // so the two must pick out the same rows.
            val isDisabledByNotAllItemsEnabled = s.isNextMode() && !allItemsEnabled
            val isSelected = s === PlayingService.loop

            // Loop.No never gets the tint, so its icon keeps its own colors even when the theme
            // colors icons.
            if (coloredIcon && data.loop !== Loop.No) {
                vh.icon.setColorFilter(AbsMainActivity.colorFilter)
            } else {
                vh.icon.clearColorFilter()
            }

            val alpha: Float
            // The selected row always gets full alpha. For example, if the current loop is
            // NextStop while next modes are unavailable, that row is opaque with the selected
            // background but still cannot be clicked.
            if (isSelected) {
                val selectedBackground = context.resources.getDrawable(selectedBackgroundRes)
                if (coloredSelection) {
                    selectedBackground.setColorFilter(AbsMainActivity.colorFilter)
                }
                view!!.setBackgroundDrawable(selectedBackground)
                view.isActivated = true
                alpha = 1f
            } else {
                // Unselected rows for unavailable next modes get selectedAlpha (0.6); all others
                // get 1.
                alpha = if (isDisabledByNotAllItemsEnabled) {
                    selectedAlpha
                } else {
                    1f
                }
                // Background and activated state are reset because convertView may be a recycled
                // row that was selected before.
                view!!.setBackgroundDrawable(null)
                view.isActivated = false
            }
            view!!.alpha = alpha

            // iconRes is a theme attribute, so it is resolved to a drawable id on each bind.
            vh.icon.setImageResource(ThemeUtils.resolveResourceId(data.iconRes, context))
            vh.title.setText(data.titleRes)

            // A subtitleRes of 0 means no subtitle; in init only the two next modes have one. The
            // text is cleared so a recycled row cannot show an old subtitle.
            if (data.subtitleRes == 0) {
                vh.subtitle.visibility = View.GONE
                vh.subtitle.text = null
            } else {
                vh.subtitle.setText(data.subtitleRes)
                vh.subtitle.visibility = View.VISIBLE
            }

            return view
        }

        override fun isEnabled(position: Int): Boolean {
            // The enabled rows must form a prefix of the list. When next modes are unavailable,
            // only positions below Loop.getMaxIndex() can be clicked, so reordering the init
            // entries changes which rows are enabled.
            return allItemsEnabled || position < Loop.getMaxIndex()
        }
    }

    companion object {
        private val loopItems = ArrayList<LoopData>()
        /**
         * Alpha for rows that cannot be chosen.
         */
        private val selectedAlpha = .6f

        val items: ArrayList<LoopData>
            get() = loopItems

        /**
         * Insertion order is row order. onItemClick and isEnabled both depend on it, so reordering
         * these calls changes behavior.
         */
        init {
            loopItems.add(LoopData(Loop.No, R.attr.dialog_loop_1, R.string.loop_1_title, 0))
            loopItems.add(LoopData(Loop.List, R.attr.dialog_loop_2, R.string.loop_2_title, 0))
            loopItems.add(LoopData(Loop.Track, R.attr.dialog_loop_3, R.string.loop_3_title, 0))
            loopItems.add(LoopData(Loop.NextStop, R.attr.dialog_loop_4, R.string.loop_4_title, R.string.loop_4_subtitle))
            loopItems.add(LoopData(Loop.NextList, R.attr.dialog_loop_5, R.string.loop_5_title, R.string.loop_5_subtitle))
        }

        /**
         * getView reads this holder back from view.tag when it reuses a row.
         */
        class ViewHolder(view: View) : ItemViewHolder(view) {
            val title: TextView = view.findViewById(R.id.textTitle)
            val subtitle: TextView = view.findViewById(R.id.textSubTitle)
            val icon: ImageView = view.findViewById(R.id.icon)
        }
    }
}
