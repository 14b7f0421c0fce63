/*
 * Dims a window by fading in and out a full-size overlay that is added on top of the decor view.
 * setDimmed creates the overlay only on the first request to dim, and starts an animation only
 * when the target alpha changes. dimAlpha holds the target, and a running animation cancels itself
 * once a newer target differs. The overlay is made visible when a fade starts and hidden when a
 * fade ends at zero alpha. bringOverlayToFront needs setDimmed(true) to have run first.
 */
package io.landaria.player.Helpers

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

class WindowDimmer(private val window: Window, private val backgroundResId: Int) {
    private var dimAlpha = 0f
    private var overlay: FrameLayout? = null

    private fun animateAlpha(alpha: Float) {
        dimAlpha = alpha

        overlay?.let {
            ObjectAnimator.ofFloat(it, View.ALPHA, alpha).apply {
                duration = if (alpha == 0f) 200 else 300
                // Stop once a newer target alpha has been requested
                addUpdateListener {
                    if (dimAlpha != alpha) cancel()
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        // A cancelled animation also reaches onAnimationEnd, so this reads the
                        // overlay's actual alpha instead of assuming the fade finished.
                        if (overlay!!.alpha == 0f)
                            overlay!!.visibility = View.INVISIBLE
                    }

                    override fun onAnimationStart(animation: Animator) {
                        overlay!!.visibility = View.VISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationRepeat(animation: Animator) {}
                })
                start()
            }
        }
    }

    private fun createOverlay() {
        overlay = FrameLayout(window.decorView.context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundResource(backgroundResId)
            visibility = View.INVISIBLE
            alpha = 0f

            (window.decorView as ViewGroup).addView(this)
        }


    }


    fun bringOverlayToFront() {
        overlay!!.bringToFront()
        // Before KitKat, bringToFront takes effect only after the parent lays out again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            window.decorView.requestLayout()
        }
    }

    fun setDimmed(dimmed: Boolean) {
        if (overlay == null) {
            if (!dimmed) {
                return
            }
            createOverlay()
        }
        val alpha = if (dimmed) 1f else 0f

        if (dimAlpha != alpha) {
            animateAlpha(alpha)
        }
    }

}
