/*
 * Shows a dialog for picking an integer between a minimum and a maximum in fixed steps, then hands
 * the picked value to a callback. newInstance packs the starting value, range, title, key and step
 * into the fragment arguments. onCreate unpacks them, and onViewCreated maps them onto a
 * zero-based seek bar whose progress counts steps. The live label, the OK click and state saving
 * each read the value back as progress times step plus minimum. The callback is set with
 * setValueListener; without it, OK only dismisses.
 */
package io.landaria.player.Dialogs

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Fragments.equalizer.AbsEqFragment
import io.landaria.player.Helpers.TouchConsumer
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Views.Compound.CompoundSeekPref

class PrefSeekDialog : BaseColoredDialog(), SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private lateinit var currentText: TextView
    private lateinit var seekBar: SeekBar
    private var maxValue: Int = 0
    private var minValue: Int = 0
    private lateinit var title: String
    private lateinit var okButton: View

    /**
     * Receives the chosen value; onClick, its only caller here, passes null for both the key and
     * the compound preference.
     */
    private var valueListener: ((Int, String?, CompoundSeekPref?) -> Unit)? = null
    var key: String? = null
        private set
    /**
     * Size of one seek bar step in value units; it must be nonzero because onViewCreated divides
     * by it.
     */
    private var adjustStep: Int = 0
    private var currentValue: Int = 0

    override fun getDialogWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }

    override val layoutId: Int
        get() = R.layout.dialog_seek_pref

    override fun applyColorFilter(filter: ColorFilter?) {
        super.applyColorFilter(filter)
        if (isRightButtonColored) {
            okButton.background.colorFilter = filter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val minText = view.findViewById<TextView>(R.id.textMin)
        val maxText = view.findViewById<TextView>(R.id.textMax)
        val titleText = view.findViewById<TextView>(R.id.textTitle)
        currentText = view.findViewById(R.id.textCurrent)
        seekBar = view.findViewById(R.id.seekBar)
        seekBar.setOnSeekBarChangeListener(this)
        // Example: min 10, max 50 and step 5 give a bar maximum of 8. For a current value of 27,
        // integer division gives progress 3, so the label reads 25 rather than 27.
        seekBar.max = (maxValue - minValue) / adjustStep
        seekBar.progress = (currentValue - minValue) / adjustStep
        currentText.text = (seekBar.progress * adjustStep + minValue).toString()
        // Registered after the listener, so setting max and progress above already updated nothing
        // but the label written on the next line.
        seekBar.setOnTouchListener(TouchConsumer())
        titleText.text = title
        minText.text = minValue.toString()
        maxText.text = maxValue.toString()
        okButton = view.findViewById(R.id.buttonOk)
        okButton.setOnClickListener(this)

        // The progress is tinted only when the theme asks for it, and the thumb only when its own
        // theme attribute is also set.
        if (ThemeUtils.resolveBoolean(R.attr.dialog_seek_progress_colored, activity!!)) {
            AbsEqFragment.setProgressColorFilter(seekBar,
                    AbsMainActivity.colorFilter,
                    ThemeUtils.resolveBoolean(R.attr.dialog_seek_thumb_colored, activity!!))
        }
    }

    fun setValueListener(valueListener: (Int, String?, CompoundSeekPref?) -> Unit) {
        this.valueListener = valueListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onViewCreated in the fragment lifecycle, so the range and step are known
        // when the seek bar is built; newInstance guarantees the arguments exist.
        val b = arguments!!
        currentValue = b.getInt("current", 0)
        maxValue = b.getInt("max", 0)
        minValue = b.getInt("min", 0)
        title = b.getString("title")!!
        key = b.getString("key")
        // A missing step entry reads as 0.
        adjustStep = b.getInt("adjust")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The chosen value is kept in the arguments so it is restored on recreation
        val b = arguments!!
        // The value is stored in value units, not as progress, so onCreate and onViewCreated
        // reconvert it with the same formula after recreation.
        b.putInt("current", seekBar.progress * adjustStep + minValue)
    }

    override fun onClick(v: View) {
        valueListener?.invoke(seekBar.progress * adjustStep + minValue, null, null)
        // Dismisses even if state has already been saved, so a late click does not throw.
        dismissAllowingStateLoss()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        currentText.text = (progress * adjustStep + minValue).toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

    interface OnValueSelectedListener {
        fun onValueSelected(value: Int, key: String?, compoundSeekPref: CompoundSeekPref?)
    }

    companion object {

        /**
         * current, min and max are in value units. Any remainder of (max - min) / adjust is
         * dropped when the bar maximum is computed, so the top of the range is reached only when
         * the range is a multiple of adjust.
         */
        fun newInstance(current: Int, min: Int, max: Int, title: String, key: String?, adjust: Int): PrefSeekDialog {
            val dialog = PrefSeekDialog()
            val b = Bundle()
            b.putInt("current", current)
            b.putInt("min", min)
            b.putInt("max", max)
            b.putString("title", title)
            b.putString("key", key)
            b.putInt("adjust", adjust)
            dialog.arguments = b
            return dialog
        }
    }
}
