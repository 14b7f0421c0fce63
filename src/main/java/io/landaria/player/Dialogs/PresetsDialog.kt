/*
 * Lists the stored presets as a single-choice dialog: tapping a row selects it, and a close icon
 * deletes a preset that is not standard. The starting selection arrives through the arguments, is
 * scrolled into view once the activity exists, and is copied into the inner adapter, which tracks
 * the selection on its own from then on. Selection, deletion and the resulting index shifts are
 * all reported through PresetsListener, so the host can keep its own state in step. Theme
 * attributes decide whether the selected row background and the radio buttons follow the app's
 * shared color filter.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.BaseListAdapter
import io.landaria.player.Datas.PresetData
import io.landaria.player.Helpers.PresetsDatabase
import io.landaria.player.Utils.ThemeUtils

class PresetsDialog : BaseColoredDialog(), AdapterView.OnItemClickListener {

    /**
     * Index read from the arguments; -1 means nothing is selected and skips the scroll in
     * onActivityCreated.
     */
    private var selectedPosition: Int = 0
    private lateinit var listView: ListView
    private lateinit var adapter: PresetsAdapter
    private var listener: PresetsListener? = null

    override val layoutId: Int
        get() = R.layout.dialog_list

    override fun applyColorFilter(filter: ColorFilter?) {
        super.applyColorFilter(filter)
        // A filter can arrive before onViewCreated has built the adapter, so the lateinit check
        // avoids an exception.
        if (::adapter.isInitialized) {
            adapter.applyColorFilter(filter)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.textTitle).setText(R.string.presets)
        listView = view.findViewById(R.id.listView)
        // The adapter works on the list returned by the database and removes entries from it when
        // a preset is deleted.
        adapter = PresetsAdapter(activity!!, PresetsDatabase.getInstance().getPresets(), selectedPosition)
        listView.adapter = adapter
        listView.onItemClickListener = this
    }

    fun setListener(listener: PresetsListener) {
        this.listener = listener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (selectedPosition != -1) {
            listView.setSelection(selectedPosition)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = arguments!!
        selectedPosition = b.getInt(POSITION_KEY)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Marks the tapped row, reports the preset and its index to the optional listener, then
        // closes.
        adapter.setSelectedPosition(position)
        listener?.onPresetSelected(adapter.presets[position], position)
        dismiss()
    }

    /**
     * An inner class, so it reads the dialog's listener directly. Its own selectedPosition starts
     * from the dialog's value and then moves independently with taps and deletions.
     */
    private inner class PresetsAdapter(context: Context, val presets: ArrayList<PresetData>, private var selectedPosition: Int) : BaseListAdapter(context), View.OnClickListener {
        /**
         * Holds a drawable resource id resolved from the theme; it is loaded through getDrawable
         * each time a selected row is bound.
         */
        private val selectedBackgroundColor: Int = ThemeUtils.resolveResourceId(R.attr.dialog_list_selected_background, context)
        private val isSelectedColored: Boolean = ThemeUtils.resolveBoolean(R.attr.dialog_list_selected_colored, context)
        /**
         * Non-null only when the theme colors radio buttons. It collects each inflated row's
         * tinted content layer, so later filter changes also reach rows that were already built.
         */
        private var colorFilterDrawables: MutableList<Drawable?>? = null

        init {
            if (ThemeUtils.resolveBoolean(R.attr.dialog_radio_button_selected_colored, context)) {
                colorFilterDrawables = ArrayList()
            }
        }

        fun setSelectedPosition(selectedPosition: Int) {
            this.selectedPosition = selectedPosition
            notifyDataSetChanged()
        }

        fun applyColorFilter(filter: ColorFilter?) {
            if (colorFilterDrawables != null) {
                colorFilterDrawables!!.forEach { it?.colorFilter = filter }
            }
        }

        override fun getCount(): Int {
            return presets.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val h: ViewHolder
            val view: View
            val item = presets[position]
            if (convertView == null) {
                // Only freshly inflated rows get a radio drawable and a holder; recycled rows
                // reuse both through the view tag.
                view = inflate(R.layout.item_preset, parent)
                h = ViewHolder(view)
                val drawable = ThemeUtils.resolveDrawable(R.attr.dialog_radio_button, context)
                h.radioButton.setButtonDrawable(drawable)
                // Only the content layer is tinted, and only when the theme drawable is a
                // LayerDrawable; its other layers keep their own colors.
                if (colorFilterDrawables != null && drawable is LayerDrawable) {
                    val layerDrawable = drawable
                    val contentDrawable = layerDrawable.findDrawableByLayerId(android.R.id.content)
                    contentDrawable.colorFilter = AbsMainActivity.colorFilter
                    colorFilterDrawables!!.add(contentDrawable)
                }
                view.tag = h
            } else {
                view = convertView
                h = view.tag as ViewHolder
            }

            h.titleText.text = item.name
            // Both branches set every state explicitly, because a recycled row may still carry the
            // opposite state.
            if (position == selectedPosition) {
                val background = context.resources.getDrawable(selectedBackgroundColor)
                if (isSelectedColored) {
                    background.colorFilter = AbsMainActivity.colorFilter
                }
                view.setBackgroundDrawable(background)
                h.radioButton.isChecked = true
                view.isActivated = true
                h.closeImage.isActivated = true
            } else {
                view.setBackgroundDrawable(null)
                h.radioButton.isChecked = false
                view.isActivated = false
                h.closeImage.isActivated = false
            }
            // Standard presets cannot be deleted. Other presets get a dimmed close icon tagged
            // with the row's current position. The tag is renewed on every bind, so a recycled row
            // reports the right index.
            if (item.isStandard) {
                h.closeImage.visibility = View.GONE
            } else {
                h.closeImage.visibility = View.VISIBLE
                h.closeImage.alpha = 0.5f
                h.closeImage.tag = position
                h.closeImage.setOnClickListener(this)
            }
            return view
        }

        /**
         * Example: with preset 3 selected, deleting 1 moves the selection to 2 and reports it;
         * deleting 3 clears it to -1; deleting 5 leaves it unchanged. The listener learns the
         * deleted name before the entry leaves the list.
         */
        override fun onClick(v: View) {
            val position = v.tag as Int
            // Keep the selection on the same preset once the removed one is gone
            if (position < selectedPosition) {
                selectedPosition -= 1
                listener?.onSelectionShifted(selectedPosition)
            } else if (position == selectedPosition) {
                selectedPosition = -1
                listener?.onSelectionCleared()
            }
            listener?.onPresetDeleted(presets[position].name!!)
            presets.removeAt(position)
            notifyDataSetChanged()
        }
    }

    /**
     * Caches the row's three child views, so getView looks them up only when a row is inflated.
     */
    private class ViewHolder internal constructor(view: View) {
        val radioButton: RadioButton = view.findViewById(R.id.radioPreset)
        val titleText: TextView = view.findViewById(R.id.textItem)
        val closeImage: ImageView = view.findViewById(R.id.imageClose)

    }

    /**
     * Implemented by the host to mirror the dialog's selection. onSelectionShifted gives the index
     * the selection will have once the deleted row is removed.
     */
    interface PresetsListener {
        fun onPresetSelected(preset: PresetData, position: Int)

        fun onSelectionShifted(newSelectedPosition: Int)

        fun onPresetDeleted(presetName: String)

        fun onSelectionCleared()
    }

    companion object {
        /**
         * Bundle key shared by newInstance and onCreate.
         */
        val POSITION_KEY = "pos"

        fun newInstance(selectedPosition: Int): PresetsDialog {
            val dialog = PresetsDialog()
            val b = Bundle()
            b.putInt(POSITION_KEY, selectedPosition)
            dialog.arguments = b
            return dialog
        }
    }

}
