/*
 * Gives fragments a vertical LinearLayout at once and fills it with the real layout later. On
 * first creation, layoutId is inflated off the main thread and attached once inflation finishes,
 * if the fragment is still attached. On recreation, super.onCreateView builds the view
 * synchronously. firstLaunchForAsync records whether onStart has run, so onFirstVisible fires
 * either from onStart or from the inflation callback.
 */
package io.landaria.player.Fragments.local

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.AppLogger

abstract class AsyncViewFragment : BaseFragment() {

    lateinit var container: LinearLayout
    /**
     * Stays null until inflation finishes; isNotAttached reports true until then.
     */
    var contentView: View? = null
    private var firstLaunchForAsync = true

    override val isNotAttached: Boolean get() {
        return super.isNotAttached || contentView == null
    }

    open fun attachContentView() {
        // Index 0 with height 0 and weight 1 puts the content first and lets it take the remaining
        // height.
        container.addView(contentView, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    open fun onFirstVisible(firstLaunch: Boolean) { }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.container = LinearLayout(activity)
        this.container.orientation = LinearLayout.VERTICAL
        this.container.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        if (savedInstanceState == null) {
            // First creation inflates the layout off the main thread
            runSafely {
                val t0 = System.currentTimeMillis()
                AsyncLayoutInflater(context!!).inflate(layoutId, this.container, object : AsyncLayoutInflater.OnInflateFinishedListener {
                    override fun onInflateFinished(view: View, resId: Int, parent: ViewGroup?) {
                        AppLogger.verbose("time: async inflating of " + this@AsyncViewFragment.javaClass.simpleName + " took = " + (System.currentTimeMillis() - t0))
                        contentView = view
                        if (!isNotAttached) {
                            attachContentView()
                            onViewInitialized(view, savedInstanceState)
                            // False here means onStart already ran before inflation finished and
                            // skipped onFirstVisible, so it is called now with true.
                            if (!firstLaunchForAsync) {
                                onFirstVisible(true)
                            }
                        }
                    }
                })
            }
        } else {
            contentView = super.onCreateView(inflater, container, savedInstanceState)
            attachContentView()
        }
        return this.container
    }

    override fun onStart() {
        super.onStart()
        // While inflation is still pending, onFirstVisible is deferred to the inflation callback.
        if (contentView != null) {
            onFirstVisible(firstLaunchForAsync)
        }
        // Every later onStart passes false to onFirstVisible.
        firstLaunchForAsync = false
    }
}
