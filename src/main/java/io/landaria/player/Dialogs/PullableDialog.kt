/*
 * Base for themed dialogs that load content asynchronously, adding pull-to-refresh and an error
 * panel inflated from a stub on first use. onViewCreated resolves the theme flags and attaches
 * pull-to-refresh, so the loading and error methods depend on it having run. Subclasses start work
 * in onRefreshStarted, register the running subscription with setDisposable, and send failures to
 * onError, which stops the spinner and shows the message. The error panel is itself registered as
 * refreshable, so pulling on it starts the refresh again.
 */
package io.landaria.player.Dialogs

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import io.dropp.player.R
import io.reactivex.disposables.Disposable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ThemeUtils
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher

abstract class PullableDialog : BaseColoredDialog(), uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {

    private var isPullToRefreshColored: Boolean = false
    private var disposable: Disposable? = null
    private var isErrorBackgroundColored: Boolean = false
    protected lateinit var attacher: DefaultHeaderTransformer
    protected lateinit var pullToRefresh: PullToRefreshAttacher

    protected lateinit var errorStub: ViewStub
    private var errorView: View? = null

    /**
     * Passed to AbsThemedDialog.attach; subclasses can override it to return false.
     */
    protected open val isPullToRefreshEnabled: Boolean
        get() = true

    /**
     * Does nothing until the error view has been inflated. showErrorView calls it with the current
     * filter right after inflation, so a panel created late still matches the theme.
     */
    private fun applyErrorColorFilter(filter: ColorFilter?) {
        if (errorView != null) {
            if (isErrorBackgroundColored) {
                val backgroundView = errorView!!.findViewById<ImageView>(R.id.linearBackground)
                backgroundView.setColorFilter(filter)
            }
        }
    }

    private fun showErrorView() {
        if (errorView == null) {
            errorView = errorStub.inflate()
            applyErrorColorFilter(AbsMainActivity.colorFilter)
        } else {
            errorView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Disposes the tracked subscription, if there is one, and forgets it, so a second call does
     * nothing.
     */
    protected open fun cancelLoading() {
        disposable?.dispose()
        disposable = null
    }

    protected open fun showLoading() {
        pullToRefresh.setRefreshing(true)
        // Starts loading the same way a user pull would, by calling the refresh callback directly
        // with no view.
        onRefreshStarted(null as View?)
    }

    protected fun showError(title: Int, subtitle: String) {
        showErrorView()
        pullToRefresh.addRefreshableView(errorView)
        val errorTitleText = errorView!!.findViewById<View>(R.id.textErrorTitle) as TextView
        val errorSubtitleText = errorView!!.findViewById<View>(R.id.textErrorSubtitle) as TextView
        errorTitleText.setText(title)
        errorSubtitleText.text = subtitle
    }

    protected fun showErrorResource(title: Int, subtitleResource: Int) {
        showError(title, getString(subtitleResource))
    }

    override fun applyColorFilter(filter: ColorFilter?) {
        super.applyColorFilter(filter)
        applyErrorColorFilter(filter)
        if (isPullToRefreshColored) {
            // Colors the progress bar with the main color rather than the filter argument.
            attacher.setProgressBarColor(AbsMainActivity.mainColor)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        errorStub = view.findViewById<View>(R.id.stubError) as ViewStub
        isErrorBackgroundColored = ThemeUtils.resolveBoolean(R.attr.error_bg_colored, activity!!)
        isPullToRefreshColored = ThemeUtils.resolveBoolean(R.attr.pull_to_refresh_dialog_colored, activity!!)
        attacher = DefaultHeaderTransformer()
        pullToRefresh = AbsThemedDialog.attach(view, this, attacher, isPullToRefreshColored, activity!!, isPullToRefreshEnabled)
    }

    protected fun setDisposable(disposable: Disposable?) {
        this.disposable = disposable
    }

    protected open fun onError(e: Throwable) {
        disposable = null
        pullToRefresh.setRefreshing(false)
        showError(R.string.error, Errors.getErrorMessage(e))
    }

    /**
     * Hides the panel rather than removing it, so showErrorView can show it again without
     * inflating it a second time.
     */
    protected fun hideErrorView() {
        if (errorView != null) {
            errorView!!.visibility = View.GONE
        }
    }
}
