/*
 * An equalizer band control combining a title, a SeekBarView, a value label and a toggle button,
 * inflated from a layout chosen by the theme. Seek positions run from 0 to maxProgress and reach
 * CircleEqualizerListener as percentages: onProgressChanged2 on every user move and
 * onProgressCommitted on release. The button either resets a selected band to zero or asks the
 * listener to activate it. setButtonSelected then fades the seek bar and can recolor the title and
 * value in the accent color, depending on the hosting EqualizerActivity.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import io.dropp.player.R.styleable as AppStyleables
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Activities.ToolbarActivity
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.MultiViewPressHandler
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Views.SeekBarView

class CompoundCircleEqualizer @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {
    private var listener: CircleEqualizerListener? = null

    private val titleView: TextView
    private val seekView: SeekBarView
    private val equalTextView: TextView
    private val buttonView: ImageView
    private val titleColors: ColorStateList?
    private val equalColors: ColorStateList?

    val tagInt: Int


    val isButtonSelected: Boolean
        get() = buttonView.isSelected

    /**
     * Raw seek position, 0..maxProgress, not the percentage passed to listeners.
     */
    val progress: Float
        get() = seekView.progress.toFloat()


    // Converts the seek position into a percentage of maxProgress
    private val seekListener = object : SeekBarView.SeekListener {
        override fun onStopTracking(seekBar: SeekBarView) {
            onStopTrackingTouch(seekBar.progress.toFloat() * 100f / maxProgress)
        }

        override fun onProgressChanged(seekBar: SeekBarView, progress: Int, fromUser: Boolean) {
            // Programmatic moves are ignored here; setProgress notifies on its own when asked.
            if (fromUser) {
                val prog = progress.toFloat() * 100f / maxProgress
                notifyProgressChanged(prog)
            }
        }

        override fun onStartTracking(seekBar: SeekBarView) {}
    }

    init {
        clipChildren = false
        clipToPadding = false

        val a = context.obtainStyledAttributes(attrs,
                AppStyleables.CompoundCircleEqualizer, 0, 0)
        // A missing tag defaults to -1, which fails the check below, as does an empty title.
        tagInt = a.getInteger(0, -1)
        val textTitle = a.getString(1)

        if (TextUtils.isEmpty(textTitle) || tagInt < 0)
            throw IllegalArgumentException("CompoundCircleEqualizer should contains tag >= 0 and title != null")
        a.recycle()
        val layoutId = ThemeUtils.resolveResourceId(R.attr.layout_equalizer_compound_circle, context)
        val view = ToolbarActivity.inflateForContext(layoutId, this, true, context)!!

        titleView = view.findViewById(R.id.textTitle)
        seekView = view.findViewById(R.id.seekEqual)
        equalTextView = view.findViewById(R.id.textEqual)
        buttonView = view.findViewById(R.id.imageButton)

        seekView.setOnTouchListener(MultiViewPressHandler(equalTextView))
        seekView.setSeekableViewCallbacks(seekListener)
        buttonView.setOnClickListener { onClickButton() }
        // The seek range must match the maxProgress used in every percentage conversion.
        seekView.setMaxProgress(maxProgress)
        titleView.text = textTitle

        if (context is EqualizerActivity) {
            // Keeps the layout's original colors so deselecting can restore them; a null list
            // turns off accent recoloring for that view.
            titleColors = if (context.isCircleButtonColored())  titleView.textColors else null
            equalColors = if (context.isCircleTextColored())  equalTextView.textColors else null
        } else {
            // Outside EqualizerActivity both lists stay null, so applyColors never recolors
            // anything.
            equalColors = null
            titleColors = null
            AppLogger.info("WHAT THE FUCK, WHERE IS EqualizerActivity? for getting attrButtonActiveColored")
        }
    }


    /**
     * The listener is told first, then the label shows the rounded percentage, for example 37.6 as
     * "38".
     */
    private fun notifyProgressChanged(formattedProgress: Float) {
        listener?.onProgressChanged2(this, formattedProgress)
        equalTextView.text = ProgressFormatter.format(formattedProgress)
    }

    private fun applyColors(isSelected: Boolean) {
        if (titleColors != null) {
            buttonView.colorFilter = if (isSelected) AbsMainActivity.accentColorFilter() else null
            if (isSelected) titleView.setTextColor(AbsMainActivity.accentColor())
            else titleView.setTextColor(titleColors)
        }
        if (equalColors != null) {
            if (isSelected) equalTextView.setTextColor(AbsMainActivity.accentColor())
            else equalTextView.setTextColor(equalColors)
        }
    }

    private val isProgressZero: Boolean
        get() = Math.round(seekView.progress.toFloat() / 10) == 0

    fun onClickButton() {
        // A band already at zero ignores the button, whether or not it is selected.
        if (isProgressZero) return
        if (isButtonSelected) {
            seekView.setProgress(0)
            notifyProgressChanged(0f)
            // The reset reports both a change and a commit, as a finished drag would.
            onStopTrackingTouch(0f)
        } else {
            listener?.onActivate(this)
        }
    }

    fun onStopTrackingTouch(formattedProgress: Float) {
        listener?.onProgressCommitted(this, formattedProgress)
    }

    fun setButtonSelected(isSelected: Boolean) {
        buttonView.isSelected = isSelected
        seekView.setFaded(isSelected)
        titleView.isSelected = isSelected
        equalTextView.isSelected = isSelected
        applyColors(isSelected)
    }

    fun setColorFilter(filter: ColorFilter?) {
        seekView.applyColorFilter(AbsMainActivity.accentColor(), filter)
        // The seek bar always takes the new accent; title and value are recolored only while
        // selected, since deselected views keep their original colors.
        if (isButtonSelected) applyColors(true)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        seekView.isEnabled = enabled
        buttonView.isEnabled = enabled
    }

    fun setListener(listener: CircleEqualizerListener?) {
        this.listener = listener
    }

    fun setProgress(progress: Float, updateText: Boolean) {
        // Converts a percentage to a seek position: 25 becomes 250 with maxProgress 1000.
        seekView.setProgress((maxProgress * progress / 100).toInt())
        // With updateText false, only the label changes and the listener is not called; with true,
        // the listener is notified too.
        if (!updateText) equalTextView.text = ProgressFormatter.format(progress)
        else {
            notifyProgressChanged(progress)
        }
    }


    companion object ProgressFormatter {
        /**
         * Shared by every instance in the process; the seek bars and all conversions rely on it.
         */
        private var maxProgress = 1000

        fun format(formattedProgress: Float): String {
            // Rounds half up to a whole number, so 49.5 becomes "50".
            return Math.round(formattedProgress).toString()
        }
    }

    interface CircleEqualizerListener {

        fun onActivate(circleEqualizer: CompoundCircleEqualizer)

        fun onProgressCommitted(circleEqualizer: CompoundCircleEqualizer, formattedProgress: Float)

        fun onProgressChanged2(circleEqualizer: CompoundCircleEqualizer, formattedProgress: Float)
    }
}
