/*
 * Builds a confirm dialog whose parts are all set from its arguments. onCreate reads the layout id
 * before the view exists. onViewCreated fills the subtitle, sets up both buttons and may hide the
 * title. A click runs the matching listener and then always dismisses the dialog.
 */
package io.landaria.player.Dialogs

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ViewUtils

/**
 * Behaviour comes entirely from the arguments Bundle. newInstance writes the keys that
 * onViewCreated and onCreate() read, so key names must match on both sides.
 */
open class AlertDialog : BaseColoredDialog(), View.OnClickListener {

    private var rightButton: Button? = null
    private var leftButton: View? = null
    /**
     * Public so callers can set it after newInstance; onClick passes it 0 when the right button is
     * tapped.
     */
    var rightClickListener: ((Int) -> Unit)? = null
    private var leftClickListener: (() -> Unit)? = null
    /**
     * Stays 0 until onCreate() copies the "layoutId" argument in, so getLayoutId() returns 0
     * before that point.
     */
    private var dialogLayoutId = 0

    override val layoutId: Int
        get() = dialogLayoutId

    protected open fun setLayoutId(layoutId: Int) {
        this.dialogLayoutId = layoutId
    }

    override fun getDialogWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }

    override fun applyColorFilter(colorFilter: ColorFilter?) {
        super.applyColorFilter(colorFilter)
        // rightButton is assigned in onViewCreated, and the base class first calls this from
        // onActivityCreated, which comes later. leftButton stays null unless the showLeftButton
        // key was present.
        if (isRightButtonColored) {
            rightButton!!.background.colorFilter = colorFilter
            leftButton?.background?.colorFilter = colorFilter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments!!
        val textViewTitle = view.findViewById<TextView>(R.id.textSubTitle)
        // When both keys are present, the resource id wins and subtitleText is ignored.
        when {
            args.containsKey("subtitle") -> textViewTitle.setText(args.getInt("subtitle"))
            args.containsKey("subtitleText") -> textViewTitle.text = args.getString("subtitleText")
        }
        if (args.containsKey("showLeftButton")) {
            val show = args.getBoolean("showLeftButton")
            leftButton = view.findViewById(R.id.buttonNo)
            leftButton!!.apply {
                // INVISIBLE rather than GONE keeps the button's space, so the right button does
                // not shift.
                visibility = if (show) View.VISIBLE else View.INVISIBLE
                setOnClickListener(this@AlertDialog)
            }
        }
        rightButton = view.findViewById(R.id.buttonSure)
        // newInstance writes this key only for a non-zero id, so the default 0 keeps the text from
        // the layout.
        if (args.containsKey("rightButtonResId")) {
            rightButton!!.setText(args.getInt("rightButtonResId"))
        }
        // A missing key counts as true. Hiding the title moves the subtitle down by 18dp of top
        // padding to make up for the lost header.
        if (!args.getBoolean("showTitle", true)) {
            view.findViewById<View>(R.id.textTitle).visibility = View.GONE
            with(ViewUtils) { textViewTitle.addPaddingTop(ThemeUtils.dpToPx(18)) }
        }
        rightButton!!.setOnClickListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments!!
        // getInt gives 0 for a missing key, which leaves layoutId at 0.
        setLayoutId(args.getInt("layoutId"))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonSure -> rightClickListener?.invoke(0)
            R.id.buttonNo -> leftClickListener?.invoke()
        }
        // Any click handled here closes the dialog, even one with no listener set. State loss is
        // allowed, so this also works after the host has saved its state.
        dismissAllowingStateLoss()
    }

    companion object {
        fun newInstance(
            subtitleResId: Int, showLeftButton: Boolean, rightButtonTextId: Int = 0,
            showTitle: Boolean = true
        ): AlertDialog {
            val dialog = AlertDialog()
            dialog.withArguments {
                putInt("subtitle", subtitleResId)
                putBoolean("showLeftButton", showLeftButton)
                // The layout is fixed here, so dialogs built by newInstance always inflate
                // dialog_alert.
                putInt("layoutId", R.layout.dialog_alert)
                if (rightButtonTextId != 0) {
                    putInt("rightButtonResId", rightButtonTextId)
                }
                putBoolean("showTitle", showTitle)
            }
            return dialog
        }
    }

}
