/*
 * Base for preference dialogs that show a titled ListView with an optional checkbox and OK button.
 * onViewCreated reads the title and checkbox text from the arguments under the KeyProvider keys
 * and hooks up item and button clicks for subclasses to handle. Drawables gathered there are
 * tinted together whenever applyColorFilter runs; its first call comes from onActivityCreated,
 * after they are gathered.
 */
package io.landaria.player.Dialogs

import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.Utils.ThemeUtils

abstract class BasePrefListDialog : BaseColoredDialog(), AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Initialised only when hasCheckBox is true; reading it otherwise throws.
     */
    protected lateinit var checkBox: CheckBox
    private var okButton: View? = null
    protected var hasCheckBox = false
        private set
    protected lateinit var listView: ListView
    /**
     * Every drawable here is tinted by applyColorFilter and is never removed.
     */
    private val drawables = ArrayList<Drawable>()

    protected abstract val isCheckedByDefault: Boolean

    override fun getDialogWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }
    
    override val layoutId: Int
        get() = R.layout.dialog_pref_multiple_list

    /**
     * Only the content layer of a LayerDrawable is registered for tinting; a drawable of any other
     * type is returned untinted.
     */
    fun createCheckBoxDrawable(): Drawable? {
        val checkBoxButton = ThemeUtils.resolveDrawable(
            R.attr.dialog_checkbox_button,
            context!!
        )
        (checkBoxButton as? LayerDrawable)?.let {
            drawables.add(it.findDrawableByLayerId(R.id.content))
        }
        return checkBoxButton
    }

    override fun applyColorFilter(colorFilter: ColorFilter?) {
        super.applyColorFilter(colorFilter)
        drawables.forEach {
            it.colorFilter = colorFilter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val bundle = arguments!!

        val t = view.findViewById<TextView>(R.id.textTitle)
        t.text = bundle.getString(KeyProvider.titleKey)

        val checkBoxTitle = bundle.getString(KeyProvider.checkboxKey)
        // The checkbox row appears only when the arguments hold a non-null string under
        // checkboxKey.
        hasCheckBox = checkBoxTitle != null
        if (hasCheckBox) {
            checkBox = view.findViewById(R.id.checkBox)
            checkBox.text = checkBoxTitle
            checkBox.isChecked = isCheckedByDefault

            okButton = view.findViewById(R.id.buttonOk)
            okButton?.setOnClickListener(this)

            // The OK button background is tinted only when the right button is meant to be
            // coloured.
            if (isRightButtonColored) {
                (okButton?.background)?.let { drawables.add(it) }
            }
            checkBox.setButtonDrawable(createCheckBoxDrawable())
        } else {
            // The whole checkbox row is hidden, so checkBox and okButton stay unset.
            view.findViewById<View>(R.id.linearCheck).visibility = View.GONE
        }

        listView = view.findViewById<View>(R.id.listView) as ListView
        listView.onItemClickListener = this
    }

    /**
     * Caches the radio button and label of one list row.
     */
    class ItemHolder constructor(view: View) {
        val radioButton = view.findViewById<View>(R.id.radioPreset) as CompoundButton
        val textView = view.findViewById<View>(R.id.textItem) as TextView
    }

    companion object KeyProvider {
        val checkboxKey = "checkbox"
        val datasKey = "datas"
        val defPosKey = "def_pos"
        val titleKey = "title"
    }
}
