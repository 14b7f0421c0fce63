/*
 * Extension helpers for sizing, padding, margins and animating views, plus helpers for lists. Each
 * height animation runs a 200 ms ValueAnimator that writes into the view's layout params and calls
 * requestLayout on every frame. setActionBarScrollListener wires ActionBarTouchListener and
 * ActionBarScrollListener to one shared set of Ref state. scrollListBy posts a ListScrollRunnable
 * to the list.
 */
package io.landaria.player.Utils

import android.animation.Animator
import android.animation.PropertyValuesHolder.ofFloat
import android.animation.PropertyValuesHolder.ofInt
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import io.landaria.player.Fragments.AbsListFragment
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

object ViewUtils {
    fun View.setPadding(
            left: Int = paddingLeft,
            top: Int = paddingTop,
            right: Int = paddingRight,
            bottom: Int = paddingBottom) {
        // This resolves to View's own four-argument setPadding, because a member wins over an
        // extension, so it does not recurse. The defaults let callers change only the sides they
        // name.
        setPadding(left, top, right, bottom)
    }

    fun View.animateHeight(toValue: Int, animateValue: Int,
                           listener: Animator.AnimatorListener?, useMargin: Boolean = false) {
        val animator = ValueAnimator.ofPropertyValuesHolder(ofInt("height", animateValue, toValue))
        animator.duration = 200

        // The cast is unconditional, so the layout params must be MarginLayoutParams or this
        // throws.
        val lp = layoutParams as ViewGroup.MarginLayoutParams

        // The margin path ignores the height holder. Growing goes from 0 up to toValue, and
        // shrinking goes from animateValue down to 0. Example: toValue 100, animateValue 0 and
        // fraction 0.25 give a margin of 25, while animateValue 100, toValue 0 and fraction 0.25
        // give 75.
        animator.addUpdateListener { animation ->
            val margin = if (toValue > animateValue) {
                val fraction = animation.animatedFraction
                kotlin.math.ceil(toValue * fraction)
            } else {
                val fraction = 1 - animation.animatedFraction
                kotlin.math.ceil(animateValue * fraction)
            }

            val height = animation.getAnimatedValue("height") as Int
            if (useMargin) {
                lp.topMargin = margin.toInt()
            } else {
                layoutParams.height = height

            }
            requestLayout()
        }

        listener?.let {animator.addListener(it)}

        animator.start()
    }

    fun View.animateHeightTo(value: Int, listener: Animator.AnimatorListener?) {
        // Starts from the current laid-out height, so a view not yet laid out animates from 0.
        val animator = ValueAnimator.ofPropertyValuesHolder(ofInt("height", this.height, value))
        animator.duration = 200
        val lp = layoutParams
        animator.addUpdateListener { animation ->
            val heightValue = animation.getAnimatedValue("height") as Int
            lp.height = heightValue
            requestLayout()}
        listener?.let { animator.addListener(it) }

        animator.start()
    }

    fun View.collapseWithGradient(gradient: View, toHeight: Int = 0) {
        // Rotates the gradient view from 180 to 0 degrees while the height shrinks from its
        // current value to toHeight. expandWithGradient pairs the two the other way round.
        val animator = ValueAnimator.ofPropertyValuesHolder(ofFloat("grad", 180F,0F),
                ofInt("height", height, toHeight))

        animator.duration = 200
        val lp = layoutParams
        animator.addUpdateListener {
            gradient.rotation = it.getAnimatedValue("grad") as Float
            val value = it.getAnimatedValue("height") as Int
            lp.height = value
            requestLayout()
        }
        animator.start()
    }

    fun View.expandWithGradient(gradient: View, toHeight: Int, fromHeight: Int = 0) {
        val animator = ValueAnimator.ofPropertyValuesHolder(ofFloat("grad", 0F,180F),
                ofInt("height",  fromHeight, toHeight))

        animator.duration = 200
        val lp = layoutParams
        animator.addUpdateListener {
            gradient.rotation = it.getAnimatedValue("grad") as Float
            val value = it.getAnimatedValue("height") as Int
            lp.height = value
            requestLayout()
        }
        animator.start()
    }

    // Shows whichever of the two views is lower on screen and hides the other one
    fun setVisibilityByPosition(it: View, else_v: View, first: (Int) -> Unit = { visibility -> it.visibility = visibility }, second: (Int) -> Unit = { else_v.visibility = it }) {
        val arr = IntArray(2)
        it.getLocationOnScreen(arr)
        val one = arr[1]
        else_v.getLocationOnScreen(arr)
        val otherOne = arr[1]
        // A larger y means lower on screen. When both y values are equal, the second view is
        // shown.
        if (one > otherOne) {
            first(View.VISIBLE)
            second(View.INVISIBLE)
        } else {
            first(View.INVISIBLE)
            second(View.VISIBLE)
        }
    }

    /**
     * Null arguments keep the current margin. A null view, or params without margins, makes this a
     * no-op.
     */
    fun View?.setMargins(
            left: Int? = null,
            top: Int? = null,
            right: Int? = null,
            bottom: Int? = null
    ) {
        this?.let {
            val mlp = it.layoutParams as? ViewGroup.MarginLayoutParams ?: return@let

            top?.let { mlp.topMargin = it }
            right?.let { mlp.rightMargin = it }
            left?.let { mlp.leftMargin = it }
            bottom?.let { mlp.bottomMargin = it }
            it.requestLayout()
        }
    }

    fun View.removeFromParent() {
        (this.parent as? ViewGroup)?.removeView(this)
    }

    fun View?.addTopMargin(margin: Int) {
        this?.let {
            val mlp = it.layoutParams as? ViewGroup.MarginLayoutParams?: return
            mlp.topMargin += margin
            it.requestLayout()
        }

    }

    fun View.setViewSize(width: Int, height: Int) {
        var lp = layoutParams

        // With no params yet, a plain ViewGroup.LayoutParams is created. An unchanged size returns
        // early and skips the relayout.
        if (lp == null) {
            lp = ViewGroup.LayoutParams(width, height)
        } else {
            if (lp.height == height && lp.width == width) return

            lp.height = height
            lp.width = width
        }

        layoutParams = lp
    }

    fun scrollListBy(list: AbsListView, range: Int) {
        // Posted rather than run at once, so the scroll runs on the list's thread after work
        // already queued there.
        list.post(ListScrollRunnable(list, range))
    }

    fun AbsListView.setActionBarScrollListener(
            fragment: AbsListFragment<*, *, *>,
            onScrollChanged: (Boolean, Int?, Boolean) -> Unit
    ) {
        // -1 marks that there is no baseline, and 0 for lastScrollState is SCROLL_STATE_IDLE. The
        // other holders start as null or false.
        val lastFirstVisible = IntRef()
        lastFirstVisible.element = -1
        val lastTop = ObjectRef<Int?>()
        val lastHeight = ObjectRef<Int?>()

        val lastScrollState = ObjectRef<Int?>()
        lastScrollState.element = 0
        val isUserTouch = BooleanRef()

        // Replaces any touch or scroll listener already set on the list. The touch listener
        // returns false, so the list still handles the gestures.
        setOnTouchListener(ActionBarTouchListener(isUserTouch))

        this.setOnScrollListener(ActionBarScrollListener(
                this, lastFirstVisible, lastTop, lastHeight, lastScrollState,
                isUserTouch, fragment, onScrollChanged
        ))
    }

    fun View?.setHeight(height: Int) {
        this ?: return
        val lp = this.layoutParams

        if (lp == null) {
            // Creates full-width AbsListView.LayoutParams for views placed in a list. An unchanged
            // height skips the relayout.
            this.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        } else if (lp.height != height) {
            lp.height = height
            this.requestLayout()
        }
    }

    fun View?.addPadding(left: Int, top: Int, right: Int, bottom: Int) {
        this ?: return
        // Adds to the current padding rather than replacing it. addPaddingTop does the same for
        // the top only.
        setPadding(paddingLeft + left, paddingTop + top,
                paddingRight + right, paddingBottom + bottom)
    }

    fun View?.addPaddingTop(top: Int) {
        this ?: return
        setPadding(paddingLeft, paddingTop + top,
                paddingRight, paddingBottom)
    }

    // True when the rows, with extraHeight added below the last one, do not fit in the list
    fun isListScrollable(list: AbsListView?, extraHeight: Int): Boolean {
        list ?: return false
        // An empty list has no last child and counts as not scrollable.
        val lastChild = list.getChildAt(list.childCount - 1) ?: return false
        // Any item outside the visible range makes the list scrollable. Otherwise, example: last
        // bottom 900 plus extraHeight 200 is 1100, which is more than a height of 1000, so the
        // result is true.
        if (list.firstVisiblePosition > 0 || list.lastVisiblePosition < list.count - 1) return true
        return lastChild.bottom + extraHeight > list.height
    }
}
