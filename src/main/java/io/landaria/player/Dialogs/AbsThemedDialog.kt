/*
 * Base for dialogs that inflate a layout chosen by the subclass and tint parts of it from theme
 * attributes, plus a helper that wires pull-to-refresh into such a layout. createDialogView reads
 * the title and right-button flags from the activity theme each time it builds the view and stores
 * them. Subclasses should read isTitleColored and isRightButtonColored only after that has run.
 * attach builds the pull-to-refresh attacher around the view's ptr_container, registers the
 * listener, optionally hooks up the pullToRefresh layout, and picks the progress bar color.
 */
package io.landaria.player.Dialogs

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.ToolbarActivity
import io.landaria.player.MainActivity
import io.landaria.player.Utils.ThemeUtils
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer
import uk.co.senab.actionbarpulltorefresh.library.Options
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener

abstract class AbsThemedDialog : BaseDialog() {
    private var titleColored: Boolean = false
    protected var isRightButtonColored = false
        private set

    /**
     * Casts the host on every access, so it fails when the dialog is detached or hosted by a
     * different activity type.
     */
    val absMainActivity: AbsMainActivity
        get() = activity as AbsMainActivity

    abstract val layoutId: Int

    val mainActivity: MainActivity
        get() = activity as MainActivity

    protected fun isTitleColored(): Boolean {
        return this.titleColored
    }

    protected fun attachPullToRefresh(view: View, listener: OnRefreshListener?): PullToRefreshAttacher {
        // The coloring flag comes from the theme, and attachToLayout is true, so the children of a
        // pullToRefresh layout become pullable.
        return attach(view, listener, DefaultHeaderTransformer(), ThemeUtils.resolveBoolean(R.attr.pull_to_refresh_dialog_colored, activity!!), activity!!, true)
    }

    override fun createDialogView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The window feature is requested before inflating, because window features can only be
        // requested before content is set.
        dialog!!.window!!.requestFeature(1)
        return try {
            val view = inflater.inflate(layoutId, container, false)
            titleColored = ThemeUtils.resolveBoolean(R.attr.dialog_title_colored, activity!!)
            isRightButtonColored = ThemeUtils.resolveBoolean(R.attr.dialog_right_button_background_colored, activity!!)
            if (titleColored) {
                val text = view.findViewById<TextView>(R.id.textTitle)
                text?.setTextColor(AbsMainActivity.getAccentColor())
            }
            view
        } catch (throwable: Throwable) {
            if (activity is ToolbarActivity) {
                (activity as ToolbarActivity).handleThemeError(throwable)
                null
            } else {
                throw RuntimeException(throwable)
            }
        }
    }

    companion object {

        fun attach(view: View, listener: OnRefreshListener?, headerTransformer: DefaultHeaderTransformer, colored: Boolean, activity: Activity, attachToLayout: Boolean): PullToRefreshAttacher {
            // Throws if the view has no ptr_container FrameLayout; the header is inflated from
            // dialog_header.
            val attacher = PullToRefreshAttacher(activity, Options.Builder().headerTransformer(headerTransformer).headerLayout(R.layout.dialog_header).build(), view.findViewById<View>(R.id.ptr_container) as FrameLayout)
            attacher.setOnRefreshListener(listener)
            if (attachToLayout) {
                // A missing pullToRefresh layout is tolerated: the attacher is still returned, but
                // no children are registered as pullable.
                val pullToRefreshLayout = view.findViewById<View>(R.id.pullToRefresh) as PullToRefreshLayout?
                if (pullToRefreshLayout != null) {
                    pullToRefreshLayout.setPullToRefreshAttacher(attacher)
                    pullToRefreshLayout.addAllChildrenAsPullable()
                }
            }
            // Colored headers use the app accent color; otherwise the color is resolved from the
            // dialog's theme attribute.
            if (colored) {
                headerTransformer.setProgressBarColor(AbsMainActivity.getAccentColor())
            } else {
                headerTransformer.setProgressBarColor(ThemeUtils.resolveColor(R.attr.pull_to_refresh_dialog_color, activity))
            }
            return attacher
        }
    }
}
