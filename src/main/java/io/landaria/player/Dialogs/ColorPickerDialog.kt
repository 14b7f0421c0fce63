/*
 * Shows a color wheel that starts from the "intColor" argument and reports the chosen color, with
 * the "id" argument, to a ColorPickerCallback. The wheel drives the new-color panel and the
 * underlined hex label through onColorChanged, while the old-color panel holds the reference
 * color. Tapping the label opens an InputDialog for typing a color, with this dialog acting as its
 * validator and receiver. The current wheel color is saved across recreation, and the restored
 * InputDialog's listener is reattached in onActivityCreated.
 */
package io.landaria.player.Dialogs

import afzkl.development.colorpickerview.view.ColorPanelView
import afzkl.development.colorpickerview.view.ColorPickerView
import android.graphics.Color
import android.graphics.ColorFilter
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ThemeUtils

class ColorPickerDialog : BaseColoredDialog(), ColorPickerView.OnColorChangedListener, View.OnClickListener, InputDialog.InputCallback {

    private lateinit var colorPickerView: ColorPickerView
    private lateinit var oldColorPanel: ColorPanelView
    private lateinit var newColorPanel: ColorPanelView
    private var listener: ColorPickerCallback? = null
    private var targetId: Int = 0
    private lateinit var colorTextView: TextView
    private lateinit var okButton: View

    override val layoutId: Int
        get() = R.layout.dialog_pick_color

    override fun applyColorFilter(filter: ColorFilter?) {
        super.applyColorFilter(filter)

        // The OK button is tinted only when the base reports the right button as colored.
        if (isRightButtonColored)
            okButton.background.setColorFilter(filter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val initColor = arguments!!.getInt("intColor", Color.WHITE)
        targetId = arguments!!.getInt("id")
        colorPickerView = view.findViewById<View>(R.id.color_picker_view) as ColorPickerView
        oldColorPanel = view.findViewById<View>(R.id.color_panel_old) as ColorPanelView
        colorTextView = view.findViewById<View>(R.id.textColor) as TextView
        newColorPanel = view.findViewById<View>(R.id.color_panel_new) as ColorPanelView
        okButton = view.findViewById(R.id.buttonOk)
        okButton.setOnClickListener(this)

        val isDark = App.instance.isBlackTheme
        // showAlpha is true only when the theme is neither custom nor dark; in that case the panel
        // row is padded to the wheel's drawing offset and the title is hidden.
        val showAlpha =  !App.instance.isCustomTheme && !isDark

        if (showAlpha) {
            val parent = oldColorPanel.parent as LinearLayout
            parent.setPadding(
                    Math.round(colorPickerView.drawingOffset),
                    0, Math.round(colorPickerView.drawingOffset), 0)
            view.findViewById<View>(R.id.textTitle).visibility = View.GONE
        }

        // The slider shows only when the caller asked for it and showAlpha is false. For example,
        // showAlphaPanel true with the dark theme shows it, while the default light theme hides it
        // either way.
        colorPickerView.setAlphaSliderVisible(
                arguments!!.getBoolean("showAlphaPanel") && !showAlpha
        )
        // The listener is registered before setColor below, so the initial color can reach
        // onColorChanged.
        colorPickerView.setOnColorChangedListener(this)
        // A color saved by a recreated dialog wins over the argument; the old panel still shows
        // the argument color.
        colorPickerView.setColor(savedInstanceState?.getInt("intColor", initColor) ?: initColor, true)
        oldColorPanel.setColor(initColor)
        colorTextView.setOnClickListener(this)
    }

    override fun shouldDismissOnLeft(): Boolean = false

    fun setListener(listener: ColorPickerCallback) {
        this.listener = listener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null) {
            // After recreation the FragmentManager restores the InputDialog, but its listener
            // field is not restored, so it is pointed back at this dialog. The tag must match the
            // one used when showing it.
            val inputDialog = fragmentManager!!.findFragmentByTag("InputDialog") as InputDialog?
            inputDialog?.setListener(this)
        }
    }

    override fun validateInput(text: String): String? {
        // Null means the text is accepted; any other string is shown by InputDialog as a toast,
        // and that dialog stays open.
        if (!TextUtils.isEmpty(text) && InputDialog.isValidColor(text)) return null
        else return getString(R.string.error) + ": " + getString(R.string.error_color_invalid)
    }

    override fun onColorChanged(newColor: Int) {
        // The `<u>` tags become an underline span on the hex label.
        colorTextView.text = Html.fromHtml("<u>" + ColorUtils.toHexString(newColor) + "</u>")
        newColorPanel.setColor(newColor)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("intColor", colorPickerView.color)
    }

    override fun onInputAccepted(text: String) {
        // validateInput has already accepted this text with the same parser. The typed color
        // replaces both the wheel color and the old-color panel, so it becomes the new reference
        // color.
        val color = Color.parseColor(text)
        colorPickerView.setColor(color, true)
        oldColorPanel.setColor(color)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonOk -> {
                // With no listener set, OK only dismisses without reporting anything.
                listener?.let {
                    val color = colorPickerView.color
                    it.onColorPicked(color, ColorUtils.toHexString(color), targetId)
                }
                dismiss()
            }
            R.id.textColor -> {
                // The arguments are the hint, the title, the current color's hex as starting text,
                // and null for the left label, so that label stays empty and inactive.
                val dialog = InputDialog.createInstance(
                        "#FFFFFFFF",
                        getString(R.string.enter_a_color),
                        ColorUtils.toHexString(colorPickerView.color),
                        null)
                dialog.setListener(this)
                dialog.show(fragmentManager!!, "InputDialog")
            }
        }
    }

    interface ColorPickerCallback {
        fun onColorPicked(color: Int, colorHex: String, id: Int)
    }

    companion object {
        fun createInstance(color: Int, id: Int, showAlphaPanel: Boolean): ColorPickerDialog {
            val dialog = ColorPickerDialog()
            val args = Bundle()
            args.putInt("intColor", color)
            args.putInt("id", id)
            args.putBoolean("showAlphaPanel", showAlphaPanel)
            dialog.arguments = args
            return dialog
        }
    }
}
