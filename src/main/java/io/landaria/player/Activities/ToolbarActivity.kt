/*
 * Base activity that wires up the support toolbar, tracks the action bar shadow's visibility,
 * optionally binds to PlayingService, and manages the app-wide theme. setTheme always applies
 * App's theme id. The inflation helpers catch errors from custom themes, switch to the black theme
 * and recreate the activity. Each onResume schedules themeAppliedPoster, which posts a
 * ".theme_applied" event one second later when App reports that a theme was applied.
 * onMessageReceived recreates the activity on that event.
 */
package io.landaria.player.Activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Resources
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class ToolbarActivity : BaseActivity() {

    /**
     * Set only by setupToolbar and null before it runs, which is why methods touching it use safe
     * calls.
     */
    @get:JvmName("toolbarView")
    var toolbar: Toolbar? = null
        private set
    @get:JvmName("actionBarShadowView")
    @set:JvmName("actionBarShadowView")
    var actionBarShadow: View? = null
    /**
     * Visibility requested through setShadowVisibility, where null means VISIBLE. It is applied
     * only while shadowVisible is true; otherwise it is kept until showShadow.
     */
    private var shadowVisibility: Int? = null

    private var currentThemeRes: Int = 0
    private var shadowVisible = true
    /**
     * Holds the connection only after a successful bind, so onDestroy unbinds only what was
     * actually bound.
     */
    private var serviceConnection: ServiceConnection? = null
    var isShowActionBarIcon = false
        private set

    /**
     * Only logs connect and disconnect events. Binding with BIND_AUTO_CREATE keeps the service
     * created for as long as the binding exists.
     */
    class PlayerServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            AppLogger.verbose("onServiceConnected name = $name")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            AppLogger.verbose("onServiceDisconnected name = $name")
        }
    }

    fun getToolbar() = toolbar

    fun setActionBarShadow(view: View?) {
        actionBarShadow = view
    }

    protected open fun onToolbarNavigationClick() {
        onBackPressed()
    }

    protected open fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        this.toolbar = toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // When the theme hides the action bar icon, the up indicator is cleared here, and
            // setTitleAndIcon does not set one either.
            isShowActionBarIcon = ThemeUtils.resolveBoolean(R.attr.action_bar_show_icon, this@ToolbarActivity)
            if (!isShowActionBarIcon)
                setHomeAsUpIndicator(null)
        }

        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onToolbarNavigationClick()
            }
        })
        toolbar.overflowIcon = ThemeUtils.resolveDrawable(R.attr.action_bar_dots, this)
        // Only the first TextView child of the toolbar gets the theme's typeface style.
        for (i in 0 until toolbar.childCount) {
            val view = toolbar.getChildAt(i)
            if (view is TextView) {
                view.setTypeface(view.typeface, ThemeUtils.resolveInt(R.attr.action_bar_text_stylish, this))
                break
            }
        }
    }

    protected fun bindPlayingService() {
        serviceConnection = PlayerServiceConnection()
        val bindRes = bindService(Intent(this, PlayingService::class.java), serviceConnection!!,
                Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)
        // bindService returned false, so nothing must be unbound later.
        if (!bindRes) {
            serviceConnection = null
        }
    }

    fun setShadowVisibility(value: Int?) {
        // Repeated values are ignored. Example: after hideShadow,
        // setShadowVisibility(View.INVISIBLE) only stores the value, and showShadow later applies
        // INVISIBLE.
        if (shadowVisibility != value) {
            shadowVisibility = value
            if (shadowVisible) {
                actionBarShadow?.visibility = value ?: View.VISIBLE
            }
        }
    }

    open fun setTitleAndIcon(title: String, resIcon: Int, isChildScreen: Boolean) {
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setTitle(title)
            if (isShowActionBarIcon)
                setHomeAsUpIndicator(ThemeUtils.resolveDrawable(resIcon, this@ToolbarActivity))
        }
        // The back icon keeps the last forceRed value, with isChildScreen passed as
        // isMainActivity.
        setBackIcon(isChildScreen, backIconEnabled)
    }

    fun hideShadow() {
        shadowVisible = false
        supportActionBar?.hide()
        actionBarShadow?.visibility = View.GONE
    }

    fun showShadow() {
        shadowVisible = true
        supportActionBar?.show()
        actionBarShadow?.visibility = shadowVisibility ?: View.VISIBLE
    }

    /**
     * Returns null instead of throwing when inflation fails, and the error is handled as a theme
     * failure.
     */
    fun inflateSafely(layoutId: Int, root: ViewGroup? = null, attachToRoot: Boolean = false): View? {
        return try {
            LayoutInflater.from(this).inflate(layoutId, root, attachToRoot)
        } catch (e: Throwable) {
            handleThemeError(e)
            null
        }
    }

    fun handleThemeError(e: Throwable) {
        // Only custom themes are recovered: the failure is logged, a toast names the stored theme
        // path, the app falls back to the black theme and the activity is recreated. A failing
        // toast is ignored so the fallback still runs. Any other error is rethrown wrapped in a
        // RuntimeException.
        if (App.instance.isCustomTheme) {
            Log.e("Landaria", "onFailedToLoadTheme", e)
            try {
                ToastUtils.show("failed to load theme ${App.preferences.getString("cur_theme_path_1", null)} resetting to default")
            } catch (e: Throwable) {

            }
            App.instance.fallbackToBlackTheme()
            recreate()
        } else {
            throw RuntimeException(e)
        }
    }

    override fun onBackPressed() {
        try {
            // An IllegalStateException from the default back handling is caught and handled by
            // supportFinishAfterTransition().
            super.onBackPressed()
        } catch (e: IllegalStateException) {
            supportFinishAfterTransition()
        }
    }

    override fun onDestroy() {
        // The theme reload runs before super.onDestroy. The service is unbound afterwards, but
        // only if a bind succeeded.
        App.instance.reloadThemeIfChanged()
        super.onDestroy()
        serviceConnection?.let { unbindService(it) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onMessageReceived(args: ArgsBuilder) {
        when (args.name) {
            ".theme_applied" -> recreate()
        }
    }

    override fun onResume() {
        super.onResume()
        // Posted on every resume. The runnable is a single shared object, so it checks App state
        // rather than the state of this activity.
        App.mainHandler.postDelayed(themeAppliedPoster, 1000)
    }

    private var backIconEnabled = false

    /**
     * isMainActivity true shows the theme's homeAsUpIndicator, with its activated state set from
     * forceRed. False shows the navigation_icon_back drawable. forceRed is remembered for
     * setTitleAndIcon.
     */
    fun setBackIcon(isMainActivity: Boolean, forceRed: Boolean) {
        if (isMainActivity) {
            toolbar?.apply {
                navigationIcon = ThemeUtils.resolveDrawable(android.R.attr.homeAsUpIndicator, this@ToolbarActivity)
                isActivated = forceRed
            }
        } else {
            toolbar?.navigationIcon = ThemeUtils.resolveDrawable(R.attr.navigation_icon_back, this)
        }
        backIconEnabled = forceRed
    }

    /**
     * Returns false, instead of throwing, after a theme failure has been handled.
     */
    fun setContentViewSafely(layoutId: Int): Boolean {
        return try {
            setContentView(layoutInflater.inflate(layoutId, null))
            true
        } catch (e: Throwable) {
            handleThemeError(e)
            false
        }
    }

    /**
     * Application resources are returned, so anything reading this activity's resources, including
     * BaseActivity.applyLocale, reads and changes the application-wide configuration.
     */
    override fun getResources(): Resources {
        return applicationContext.resources
    }


    // Always applies the app-wide theme instead of the requested one
    override fun setTheme(resid: Int) {
        // The requested resid is ignored. super.setTheme runs only when App's theme id differs
        // from the one already applied.
        val themeRes = App.instance.themeId
        if (themeRes != currentThemeRes) {
            this.currentThemeRes = themeRes
            super.setTheme(themeRes)
        }
    }

    companion object ThemeCompanion {
        /**
         * Shared by all instances. CoverBackgroundActivity checks it to skip its end transition.
         */
        private var overlayEnabled = false

        fun isOverlayEnabled(): Boolean {
            return overlayEnabled
        }


        fun setOverlayEnabled(overlay: Boolean) {
            overlayEnabled = overlay
        }

        /**
         * cur_theme_path_1 is read back by handleThemeError for its toast. The product id is
         * passed to GooglePlayPurchaseChecker.
         */
        fun saveTheme(themeId: Int, packageName: String?, path: String?, productId: String? = null) {
            App.preferences
                    .edit()
                    .putInt("cur_theme_id_1", themeId)
                    .putString("cur_theme_package_1", packageName)
                    .putString("cur_theme_path_1", path)
                    .apply()
            GooglePlayPurchaseChecker.saveThemeSku(productId)
        }

        fun inflateForContext(layoutId: Int, root: ViewGroup?, attachToRoot: Boolean, context: Context): View? {
            // Only a ToolbarActivity context gets theme-error recovery. Other contexts inflate
            // directly and let exceptions propagate.
            return if (context is ToolbarActivity) {
                context.inflateSafely(layoutId, root, attachToRoot)
            } else {
                LayoutInflater.from(context).inflate(layoutId, root, attachToRoot)
            }
        }
    }

    object themeAppliedPoster : Runnable {
        override fun run() {
            if (App.instance.isThemeApplied) {
                EventBus.getDefault().post(ArgsBuilder(".theme_applied"))
            }
        }
    }

}
