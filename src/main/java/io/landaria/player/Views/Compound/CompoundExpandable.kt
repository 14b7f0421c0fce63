/*
 * Builds a header row with a collapsible container beneath it, from a layout that each subclass
 * names through layoutId and that must contain the five ids looked up in init. A one-shot global
 * layout listener records the container's natural height in heightContainer. It then either leaves
 * the container open with the arrow turned to 180 degrees or squeezes it to zero height. Clicks on
 * linearItem go through toggle, where an optional ExpandInterceptor can swallow the click before
 * the expand or collapse helpers run. Only the expanded flag is saved and restored.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.graphics.ColorFilter
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.Utils.ViewUtils.collapseWithGradient
import io.landaria.player.Utils.ViewUtils.expandWithGradient

abstract class CompoundExpandable @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) :
        LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Optional hook run right after the container height has been measured and the expanded or
     * collapsed look applied.
     */
    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var clickListener: ExpandInterceptor? = null

    protected val imageIcon: ImageView
    protected val textTitle: TextView
    protected val imageArrow: ImageView
    protected val linearContainer: LinearLayout
    protected val linearItem: LinearLayout

    private var expanded = false
    /**
     * Natural height of linearContainer in pixels. It stays 0 until a layout pass reports a
     * non-zero height, and expanding uses it as the target height.
     */
    protected var heightContainer = 0


    /**
     * Each read builds a new listener object; init reads it once, and the removal inside uses
     * this, so the same instance is detached.
     */
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
        get() = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val heightCur = linearContainer.height
                // The listener detaches itself right after the first capture, so finding a height
                // already stored is treated as a broken state.
                if (heightContainer != 0) {
                    throw IllegalStateException()
                }
                if (heightCur == 0) { //layout not performed yet
                    return
                }
                heightContainer = heightCur
                linearContainer.viewTreeObserver.removeGlobalOnLayoutListener(this)
                if (isExpanded)
                    imageArrow.rotation = 180f
                else
                    linearContainer.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
                layoutListener?.onGlobalLayout()

            }
        }


    /**
     * Read from the base init block before subclass properties are initialized, so an override
     * must return its value from a getter rather than a subclass field.
     */
    protected abstract val layoutId: Int

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(layoutId, this, true)
        imageIcon = findViewById(R.id.imageIcon)
        textTitle = findViewById(R.id.textTitle)
        imageArrow = findViewById(R.id.imageArrow)
        linearContainer = findViewById(R.id.linearContainer)
        linearItem = findViewById(R.id.linearItem)
        linearItem.setOnClickListener { toggle() }
        val observer = linearContainer.viewTreeObserver
        observer.addOnGlobalLayoutListener(globalLayoutListener)

    }

    fun animateExpand() {
        setExpandedValue(true)
        linearContainer.expandWithGradient(imageArrow, heightContainer)
    }

    fun collapseInstantly() {
        setExpandedValue(false)
        linearContainer.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
        imageArrow.rotation = 0f
    }

    fun animateCollapse() {
        setExpandedValue(false)
        linearContainer.collapseWithGradient(imageArrow)
    }

    var isExpanded: Boolean
        get() = expanded
        protected set(value) {
            expanded = value
        }

    /**
     * Only allowed before the first measurement, because the layout listener reads this flag to
     * decide whether to collapse the container to zero height.
     */
    fun setInitialExpandedValue(value: Boolean) {
        if (heightContainer != 0) {
            throw IllegalStateException()
        }
        expanded = value
    }

    protected open fun setExpandedValue(value: Boolean) {
        expanded = value
    }

    protected open fun toggle() {
        val interceptor = clickListener
        // A true result from the interceptor cancels the toggle entirely.
        if (interceptor?.intercept(this) == true) return
        if (expanded) {
            animateCollapse()
        } else {
            animateExpand()
        }
    }

    fun expandInstantly() {
        setExpandedValue(true)
        // Uses the measured height, so before the first layout pass this sets the container to
        // height 0.
        linearContainer.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightContainer)
        imageArrow.rotation = 180f
    }

    fun setTitle(s: String?) {
        textTitle.text = s
    }

    /**
     * Does nothing when the view is already in the requested state.
     */
    fun setExpandedAndPerformInstantly(value: Boolean) {
        if (value != expanded) {
            if (value) {
                expandInstantly()
            } else {
                collapseInstantly()
            }
        }
    }

    fun getContainerChildCount(): Int {
        return linearContainer.childCount
    }

    /**
     * Moves children declared inside this view in XML into linearContainer and keeps the first two
     * children in place. With four children, the loop moves the child at index 2, then the former
     * index 3, which has shifted to index 2, so their order is preserved.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        while (childCount > 2) {
            val child = getChildAt(2)
            removeViewAt(2)
            linearContainer.addView(child)
        }
    }

    public override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        super.onRestoreInstanceState(state.superState)

        // Only the flag is restored; the container height and arrow rotation are not touched here.
        expanded = state.expanded
    }

    public override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        val ss = SavedState(superState!!)

        ss.expanded = expanded
        return ss
    }

    open fun setColorFilter(colorFilter: ColorFilter?) {
        linearItem.background.colorFilter = colorFilter
        linearItem.invalidate()
    }

    fun setArrowVisibility(visibility: Int) {
        imageArrow.visibility = visibility
    }

    fun setOnClickCompoundExpandableClickListener(listerner: ExpandInterceptor?) {
        this.clickListener = listerner
    }

    class SavedState : View.BaseSavedState {
        var expanded = false

        constructor(superState: Parcelable) : super(superState)

        /**
         * Reads the flag as an int, matching writeToParcel, where 1 means expanded.
         */
        private constructor(`in`: Parcel) : super(`in`) {
            expanded = `in`.readInt() == 1
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(if (expanded) 1 else 0)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(`in`: Parcel): SavedState {
                    return SavedState(`in`)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
