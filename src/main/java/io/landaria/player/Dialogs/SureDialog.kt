/*
 * Asks the user to confirm an action, optionally offering a checkbox whose state is saved in
 * App.preferences under the key passed in arguments. newInstance packs the key, texts, callback id
 * and checkbox default into the arguments; onCreate reads the key and id, and onViewCreated builds
 * the view from the rest. Tapping the sure button hands the callback id to the result listener and
 * closes the dialog. showOnce reads the same preference key, so once the checkbox has been ticked,
 * later calls skip the dialog and invoke the callback directly.
 */
package io.landaria.player.Dialogs

import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ViewUtils

class SureDialog : BaseColoredDialog(), View.OnClickListener {

    lateinit var checkBox: CheckBox

    var key: String? = null
        private set

    private var resultListener: ((Int) -> Unit)? = null

    private var sureButton: View? = null

    private var contentDrawable: Drawable? = null

    /**
     * Opaque id passed unchanged to the result listener, so one listener can tell several
     * confirmations apart; 0 when the argument is absent.
     */
    private var callbackId: Int = 0

    override val layoutId: Int
        get() = R.layout.dialog_sure

    override fun getDialogWidth() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    override fun applyColorFilter(colorFilter: ColorFilter?) {
        super.applyColorFilter(colorFilter)
        // The sure button is tinted only when the base says the right button is colored; the
        // checkbox content layer is tinted whenever it was found.
        if (isRightButtonColored)
            sureButton!!.background.colorFilter = colorFilter
        contentDrawable?.colorFilter = colorFilter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        key = arguments!!.getString("key")
        callbackId = arguments!!.getInt("callback")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.checkBox = view.findViewById<View>(R.id.checkBox) as CheckBox
        // Without a key there is nothing to persist, so the checkbox is hidden but keeps its space
        // in the layout.
        if (key == null) {
            this.checkBox.visibility = View.INVISIBLE
        } else {
            this.checkBox.isChecked = App.preferences.getBoolean(key, arguments!!.getBoolean("defaultCheckboxValue"))
            // Each toggle is written at once, so the preference follows the box even if the dialog
            // is closed without confirming.
            this.checkBox.setOnCheckedChangeListener { _: CompoundButton, checked ->
                App.preferences.edit().putBoolean(key, checked).apply()
            }
            val cbDrawable = ThemeUtils.resolveDrawable(R.attr.dialog_checkbox_button, context!!)
            this.checkBox.buttonDrawable = cbDrawable
            // Only a layered drawable can expose the content layer that applyColorFilter tints.
            if (cbDrawable is LayerDrawable) {
                contentDrawable = cbDrawable.findDrawableByLayerId(R.id.content)
            }
        }

        this.sureButton = view.findViewById(R.id.buttonSure)
        sureButton!!.setOnClickListener(this)
        val textTitle = view.findViewById<TextView>(R.id.textTitle)
        val textSubTitle = view.findViewById<TextView>(R.id.textSubTitle)

        val title = arguments!!.getString("title")
        if (title != null) {
            textTitle.text = title
            with(ViewUtils) { textSubTitle.addPaddingTop(ThemeUtils.dpToPx(0)) }
        } else {
            textTitle.visibility = View.GONE
            // Without a title the subtitle moves to the top, so it gets 6dp of top padding and no
            // bottom padding.
            textSubTitle.setPadding(textSubTitle.paddingLeft, ThemeUtils.dpToPx(6),
                    textSubTitle.paddingRight, 0)
        }

        arguments!!.getString("subtitle")?.let {
            textSubTitle.text = it
        }

        val cbText = arguments?.getString("checkboxText")
        // A null or empty text keeps whatever label the layout defines.
        if (cbText.isNullOrEmpty().not()) {
            checkBox.text = cbText
        }
    }

    override fun onClick(v: View) {
        resultListener?.invoke(callbackId)
        dismiss()
    }

    fun setOnAcceptListener(callback: (Int) -> Unit) = setResultListener(callback)

    fun setResultListener(callback: (Int) -> Unit) {
        this.resultListener = callback
    }

    companion object {

        fun newInstance(key: String, title: String?, callback: Int, checkboxText: String? = null, subtitle: String? = null,
                        defaultCheckboxValue: Boolean = false): SureDialog {
            val dlg = SureDialog()
            val args = Bundle()
            args.putString("key", key)
            args.putString("title", title)
            args.putInt("callback", callback)
            args.putString("checkboxText", checkboxText)
            args.putString("subtitle", subtitle)
            args.putBoolean("defaultCheckboxValue", defaultCheckboxValue)
            dlg.arguments = args
            return dlg
        }

        fun showOnce(callback: (Int) -> Unit, fragment: Fragment, key: String, title: String?, callbackId: Int = 0) {
            // Defaults to false, so the dialog keeps showing until the user ticks the checkbox for
            // this key.
            if (App.preferences.getBoolean(key, false)) {
                callback(callbackId)
                return
            }

            val dlg = SureDialog.newInstance(key, title, callbackId)
            dlg.setResultListener(callback)
            dlg.isCancelable = true
            dlg.showDialog(fragment.fragmentManager!!, "SureDialog")
        }
    }
}
