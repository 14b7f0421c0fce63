/*
 * Shows a list of strings with checkboxes, where tapping a row flips its state. Confirming hands
 * the states and the optional main checkbox to a callback; this class writes nothing to
 * preferences. onViewCreated builds CheckboxAdapter from a BooleanArray stored under defPosKey and
 * the item strings. onItemClick toggles that array in place, and onClick checks that at least one
 * item is selected before it calls onSelectionConfirmed and dismisses.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import io.dropp.player.R
import io.landaria.player.Adapters.BaseListAdapter
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils

class PrefMultipleDialog : BasePrefListDialog() {

    companion object {

        /**
         * Stops at the first true. An empty array gives false, so confirming a list with no items
         * is blocked.
         */
        fun anyChecked(checkboxValues: BooleanArray): Boolean {
            for (checkValue in checkboxValues) {
                if (checkValue) {
                    return true
                }
            }
            return false
        }

        private val checkboxValueArgument = "checkbox_value"
    }

    override val layoutId: Int = R.layout.dialog_pref_multiple_list
    protected lateinit var adapter: CheckboxAdapter
    private var onSelectionConfirmed: ((BooleanArray, Boolean) -> Unit)? = null


    /**
     * The initial state of the main checkbox comes from the "checkbox_value" argument, not from
     * preferences.
     */
    override val isCheckedByDefault: Boolean get() = arguments!!.getBoolean(checkboxValueArgument)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = CheckboxAdapter(
            activity!!,
            arguments!!.getBooleanArray(
                BasePrefListDialog.defPosKey
            )!!,
            arguments!!.getStringArray(BasePrefListDialog.datasKey)!!
        )
        listView.adapter = adapter
    }

    fun setOnSelectionConfirmed(action: (BooleanArray, Boolean) -> Unit) {
        this.onSelectionConfirmed = action
    }

    override fun onClick(v: View) {
        // If nothing is checked, a toast is shown and the dialog stays open without calling the
        // callback.
        if (!anyChecked(adapter.getCheckedStates())) {
            ToastUtils.show(getString(R.string.error) + getString(R.string.error_select_atleast_one))
            return
        }
        // The flag is true only when the dialog has its checkbox and the checkbox is ticked.
        onSelectionConfirmed?.invoke(adapter.getCheckedStates(), hasCheckBox && checkBox.isChecked)
        dismiss()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        adapter.toggleItem(position)
    }

    interface SelectionListener {
        fun onClickPref(checkedStates: BooleanArray?, isChecked: Boolean)
    }

    protected inner class CheckboxAdapter(
        context: Context, private var checkedStates: BooleanArray, private val items: Array<String>
    ) : BaseListAdapter(context) {

        fun toggleItem(position: Int) {
            // Flips the state in the array the adapter was given, then re-binds so the row shows
            // the new state.
            checkedStates[position] = !checkedStates[position]
            notifyDataSetChanged()
        }


        /**
         * Items are not exposed through the adapter; clicks use only the position.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: BasePrefListDialog.ItemHolder
            if (convertView == null) {
                view = inflate(R.layout.item_preset, parent)
                view.findViewById<View>(R.id.imageClose).visibility = View.GONE
                holder = BasePrefListDialog.ItemHolder(view)
                view.tag = holder
                holder.radioButton.setButtonDrawable(ThemeUtils.resolveResourceId(R.attr.pref_dialog_checkbox, context))
            } else {
                view = convertView
                holder = convertView.tag as BasePrefListDialog.ItemHolder
            }
            holder.textView.text = items[position]

            // Any change listener is cleared before the state is set from checkedStates, so
            // setting it here cannot fire one.
            holder.radioButton.setOnCheckedChangeListener(null)
            holder.radioButton.isChecked = checkedStates[position]

            return view
        }

        /**
         * Returns the adapter's own array, not a copy, so it reflects every toggle.
         */
        fun getCheckedStates(): BooleanArray {
            return checkedStates
        }

    }

}
