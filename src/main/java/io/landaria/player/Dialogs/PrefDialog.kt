/*
 * Shows a single-choice list of strings as radio rows and saves the choice to App.preferences.
 * prefKey holds the item text, prefKey+"_pos" its index, prefKey+"_check" the optional main
 * checkbox and prefKey+"_check_add" an optional extra checkbox. The companion builds the
 * arguments, onViewCreated builds PrefAdapter from them and may insert the extra checkbox, and
 * onItemClick saves and closes. onClick saves only the checkbox states and then runs
 * onConfirmAction. PrefAdapter tracks the highlighted row and keeps the drawables that
 * applyColorFilter later retints.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.LinearLayout
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.BaseListAdapter
import io.landaria.player.App
import io.landaria.player.Utils.ThemeUtils

class PrefDialog : BasePrefListDialog() {
    companion object {
        /**
         * Bundle key under which newInstanceWithExtras stores prefKey; newInstance leaves it
         * absent, so prefKey reads as null.
         */
        private var keyArgumentName = "key"

        fun newInstance(selectedPosition: Int, items: Array<String>, title: String) = PrefDialog().apply {
            arguments = createArgs(selectedPosition, items, title)
        }

        fun newInstanceWithExtras(
            selectedPosition: Int,
            items: Array<String>,
            title: String,
            prefKey: String,
            checkboxTitle: String,
            additionalCheckbox: Int? = null
        ) =
            PrefDialog().apply {
                val args = createArgs(selectedPosition, items, title)
                args.putString(keyArgumentName, prefKey)
                args.putString(BasePrefListDialog.checkboxKey, checkboxTitle)
                if (additionalCheckbox != null) {
                    // This is a string resource id, later passed to setText. It is stored only
                    // when given; a missing value reads back as 0 in onViewCreated.
                    args.putInt("additionalCheckbox", additionalCheckbox)
                }
                arguments = args
            }

        private fun createArgs(
            selectedPosition: Int,
            items: Array<String>,
            title: String
        ): Bundle {
            val args = Bundle()
            // The single-choice defaults use the shared BasePrefListDialog keys, with defPosKey
            // holding an Int index.
            args.putStringArray(BasePrefListDialog.datasKey, items)
            args.putInt(BasePrefListDialog.defPosKey, selectedPosition)
            args.putString(BasePrefListDialog.titleKey, title)
            return args
        }
    }

    private var prefKey: String? = null
    private var adapter: PrefAdapter? = null
    private var onConfirmAction: (() -> Unit)? = null
    private var itemClickInterceptor: ((Int) -> Boolean)? = null
    private var additionalCheckBox: CheckBox? = null

    /**
     * Reads the stored main-checkbox state; this dereferences prefKey, so it fails if prefKey is
     * null.
     */
    override val isCheckedByDefault: Boolean get() = App.preferences.getBoolean(prefKey!! + "_check", false)

    override fun applyColorFilter(filter: ColorFilter?) {
        super.applyColorFilter(filter)
        adapter?.applyColorFilter(filter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // prefKey is read before super.onViewCreated, so isCheckedByDefault already has its key if
        // the base class reads it there.
        prefKey = arguments!!.getString(keyArgumentName)
        super.onViewCreated(view, savedInstanceState)

        val finalContext = activity!!
        val bundle = arguments!!
        adapter = PrefAdapter(
            finalContext,
            bundle.getInt(BasePrefListDialog.defPosKey),
            bundle.getStringArray(BasePrefListDialog.datasKey)!!
        )
        listView.adapter = adapter
        val additionalCheckboxRes = bundle.getInt("additionalCheckbox", 0)
        // Resource ids are never 0, so 0 means no extra checkbox was requested.
        if (additionalCheckboxRes != 0) {
            val linearLayout = view.findViewById<LinearLayout>(R.id.linearRoot)
            val argCheckBox = LayoutInflater.from(requireActivity())
                .inflate(R.layout.item_pref_checkbox, linearLayout, false) as CheckBox
            argCheckBox.setText(additionalCheckboxRes)
            val margin = ThemeUtils.resolveDimension(R.attr.dialog_pref_multiple_list_margin_left, requireActivity())
            argCheckBox.isChecked = App.preferences.getBoolean(prefKey!! + "_check_add", false)
            // Uses the same checkbox drawable as the base dialog, so the extra box matches the
            // main one.
            argCheckBox.buttonDrawable = createCheckBoxDrawable()
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The left margin is the main checkbox row's left padding plus the theme margin, so
            // both boxes line up. The top margin is 12dp, the right the theme margin and the
            // bottom 5dp.
            layoutParams.setMargins(
                linearLayout.findViewById<LinearLayout>(R.id.linearCheck).paddingLeft + margin, ThemeUtils.dpToPx(
                    12
                ), margin, ThemeUtils.dpToPx(5)
            )
            linearLayout.addView(
                argCheckBox,
                linearLayout.indexOfChild(listView) + 1,
                layoutParams
            )
            additionalCheckBox = argCheckBox
        }
    }

    fun setOnConfirmAction(action: () -> Unit) {
        onConfirmAction = action
    }

    fun setItemClickInterceptor(interceptor: ((Int) -> Boolean)?) {
        itemClickInterceptor = interceptor
    }

    override fun onClick(v: View?) {
        // Confirming saves only the checkbox states, not the list choice; the choice is saved on
        // item tap.
        App.preferences.edit().putBoolean(prefKey!! + "_check", checkBox.isChecked).apply()
        additionalCheckBox?.let {
            App.preferences.edit().putBoolean(prefKey!! + "_check_add", it.isChecked).apply()
        }
        dismiss()
        onConfirmAction?.invoke()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        adapter!!.setSelectedPosition(position)
        // The interceptor may take over the click; the dialog is dismissed either way
        if (itemClickInterceptor?.invoke(position) != true && prefKey != null) {
            App.preferences.edit()
                .putInt(prefKey!! + "_pos", position)
                .putString(prefKey, adapter!!.getItems()[position])
                .apply {
                    if (hasCheckBox) {
                        putBoolean(prefKey!! + "_check", checkBox.isChecked)
                    }
                }.apply()
        }

        dismiss()
    }

    /**
     * Owns the highlighted index: setSelectedPosition changes it and re-binds every row.
     */
    private class PrefAdapter(
        context: Context,
        private var selectedPosition: Int,
        private val items: Array<String>
    ) :
        BaseListAdapter(context) {
        private val selectedBackgroundRes: Int = ThemeUtils.resolveResourceId(R.attr.dialog_list_selected_background, context)
        private val coloredSelection: Boolean =
            ThemeUtils.resolveBoolean(R.attr.dialog_list_selected_colored, this.context)
        /**
         * Null unless the theme colours the selected radio button. Then it gathers the checked
         * layer of each newly inflated row so applyColorFilter can retint them all later.
         */
        private var checkedDrawables: MutableList<Drawable>? = null

        init {
            if (ThemeUtils.resolveBoolean(R.attr.dialog_radio_button_selected_colored, this.context)) {
                checkedDrawables = ArrayList()
            }
        }

        fun setSelectedPosition(position: Int) {
            selectedPosition = position
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return items.size
        }

        fun applyColorFilter(filter: ColorFilter?) {
            checkedDrawables?.forEach {
                it.setColorFilter(filter)
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {


            val view: View
            val holder: BasePrefListDialog.ItemHolder
            if (convertView == null) {
                view = inflate(R.layout.item_preset, parent)
                view.findViewById<View>(R.id.imageClose).visibility = View.GONE
                holder = BasePrefListDialog.ItemHolder(view)
                val drawable = ThemeUtils.resolveDrawable(R.attr.dialog_radio_button, context)
                holder.radioButton.buttonDrawable = drawable
                // Only rows whose radio drawable is a LayerDrawable contribute. The layer with id
                // android.R.id.content is tinted with the accent at creation. Recycled views add
                // nothing, so the list grows only with inflated rows.
                if (checkedDrawables != null && drawable is LayerDrawable) {
                    val checkedDrawable = drawable.findDrawableByLayerId(android.R.id.content)
                    checkedDrawable.setColorFilter(AbsMainActivity.accentColorFilter())
                    checkedDrawables!!.add(checkedDrawable)
                }
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as BasePrefListDialog.ItemHolder
            }

            holder.textView.text = items[position]

            if (position == selectedPosition) {
                // Each bind of the selected row gets a new background drawable, so tinting it
                // cannot affect other rows.
                val backgroundDrawable = context.resources.getDrawable(selectedBackgroundRes)
                if (coloredSelection) {
                    backgroundDrawable.setColorFilter(AbsMainActivity.accentColorFilter())
                }
                holder.radioButton.isChecked = true
                view.setBackgroundDrawable(backgroundDrawable)
                view.isActivated = true
            } else {
                // Recycled views may carry a previous row's highlight, so unselected rows must
                // clear the background, the check and the activated state.
                view.setBackgroundDrawable(null)
                holder.radioButton.isChecked = false
                view.isActivated = false
            }

            return view
        }

        fun getItems(): Array<String> {
            return items
        }

    }
}
