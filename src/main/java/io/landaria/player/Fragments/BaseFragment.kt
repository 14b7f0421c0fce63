/*
 * Base class for the app's fragments, giving each subclass one inflate-and-initialize path and a
 * few navigation and messaging helpers. onCreateView inflates layoutId, then calls initView and
 * then onViewInitialized on the new view, all inside runSafely. If that fails while the host is a
 * ToolbarActivity, the error goes to its theme handler and the fragment gets no view; under any
 * other host it is rethrown. withFilter and withState store arguments and return the fragment so
 * calls can be chained. A popup menu listener is registered with the host in onResume and removed
 * in onPause.
 */
package io.landaria.player.Fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.ToolbarActivity
import io.landaria.player.App
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.Services.PlayingService

abstract class BaseFragment : Fragment() {

    /**
     * Routes popup menu clicks into onOptionsItemSelected, so subclasses handle toolbar and popup
     * items in one place. The host holds it only while the fragment is resumed.
     */
    private val menuItemClickListener = PopupMenu.OnMenuItemClickListener { item ->
        onOptionsItemSelected(item)
    }

    /**
     * Hook for subclasses, called from onCreateView on the freshly inflated view before
     * onViewInitialized. Anything it throws is handled by runSafely.
     */
    protected open fun initView(view: View, savedInstanceState: Bundle?) {}

    /** Runs after initView, on the same new view. */
    protected open fun onViewInitialized(view: View, savedInstanceState: Bundle?) {}

    abstract val layoutId: Int

    /**
     * The JVM name keeps this property's getter from clashing with the explicit getMainActivity()
     * below.
     */
    @get:JvmName("mainActivityOrNull")
    val mainActivity: MainActivity?
        get() = activity as MainActivity?

    fun getMainActivity() = mainActivity

    val absMainActivity: AbsMainActivity?
        get() = activity as AbsMainActivity?

    open val isNotAttached: Boolean
        get() = !isAdded || activity == null || view == null

    val isKilled: Boolean
        get() = isNotAttached

    /**
     * By default, only list fragments react; they re-sync their scroll position.
     */
    open fun refreshList() {
        (this as? AbsListFragment<*, *, *>)?.updateScrollPosition()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? = runSafely {
        // Not attached to the container here, because the fragment manager adds the returned view
        // itself.
        val view = inflater.inflate(layoutId, container, false)
        initView(view, savedInstanceState)
        onViewInitialized(view, savedInstanceState)
        view
    }

    /**
     * Stores the filter under "filter" and returns this, so calls chain, for example
     * fragment.withFilter(f).withState(s).
     */
    fun withFilter(filter: String?): BaseFragment {
        putArguments {
            it.putString("filter", filter)
        }
        return this
    }

    private fun putArguments(fill: (Bundle) -> Unit) = FragmentArgumentsKt.withArguments(this, fill)

    fun withState(state: AbsState<*>): BaseFragment {
        putArguments {
            it.putParcelable("extra.state", state)
        }
        return this
    }

    /**
     * Uses the application context, so the action reaches PlayingService even without an attached
     * activity.
     */
    fun sendServiceAction(action: String) {
        App.instance.startService(Intent(App.instance, PlayingService::class.java)
                .setAction(action))
    }

    fun switchContent(fragment: Fragment, allowBack: Boolean = false) {
        // Throws if the fragment is detached.
        val fm = activity!!.supportFragmentManager
        val tx = fm.beginTransaction()
        try {
            if (allowBack) {
                tx.addToBackStack(null)
            } else {
                // With a null name and the inclusive flag, the whole back stack is popped, so the
                // new content becomes the root screen.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            tx.replace(R.id.content, fragment)
            tx.commit()
        } catch (ignored: IllegalStateException) {
        }

    }

    fun replaceFragment(fragment: Fragment, allowBack: Boolean = false) = switchContent(fragment, allowBack)

    /** The toolbar shows the title with the icon of the given theme attribute. */
    protected fun setToolbarTitle(title: String?, iconAttr: Int, isChildScreen: Boolean) {
        (activity as? ToolbarActivity)?.setTitleAndIcon(title ?: "", iconAttr, isChildScreen)
    }

    protected fun notifyActivity(who: String, what: Int, obj: Boolean) {
        absMainActivity?.notifyActivity(who, what, obj)
    }

    /**
     * Returns the callback's value, or null when it threw and the host is a ToolbarActivity. Under
     * any other host the error is wrapped and rethrown.
     */
    fun <T> runSafely(callback: () -> T): T? {
        return try {
            callback()
        } catch (e: Throwable) {
            val activity = activity
            if (activity !is ToolbarActivity) {
                throw RuntimeException(e)
            } else {
                AppLogger.debug("theme", "onFailedToLoadTheme in fragment = ${javaClass.simpleName}")
                (activity as ToolbarActivity).handleThemeError(e)
                null
            }
        }
    }

    override fun onPause() {
        super.onPause()
        absMainActivity?.removeMenuItemClickListener(menuItemClickListener)
    }

    override fun onResume() {
        super.onResume()
        absMainActivity?.addMenuItemClickListener(menuItemClickListener)
    }
}
