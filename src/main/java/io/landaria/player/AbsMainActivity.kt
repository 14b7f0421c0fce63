/*
 * Builds the shared main screen on top of a sliding-menu activity. onCreate sets the status-bar
 * window flags first, then inflates the subclass layout and the menu layout and runs initViews,
 * which wires the toolbar, colours, pull-to-refresh, sliding menu, key handling, package receiver
 * and event-bus registration in a fixed order. Refresh requests from many callers are tracked in
 * refreshingSources and summed in refreshCount, and the spinner runs whenever that sum is above
 * zero. Top offsets for the status bar, action bar, tabs and ad banner are all recomputed together
 * in refreshLayoutMargins. The companion object holds process-wide colour state built by
 * initColors, which its many alias accessors read, and it also holds preference-key suffixes and
 * view helpers.
 */
package io.landaria.player

import io.landaria.player.Helpers.MarketingDataSupplier
import io.marketing.dialogs.MarketingDialogManager
import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.landaria.player.Activities.BaseActivity
import io.landaria.player.Activities.EqualizerActivity
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.Activities.ShowCaseDialog
import io.landaria.player.Activities.SlidingMenuActivity
import io.landaria.player.Activities.registerPackageReceiver
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Datas.colors.ColorHolder
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.enums.LicenseChecker
import io.landaria.player.Datas.events.MessageEvent
import io.landaria.player.Datas.events.ScanFinishedEvent
import io.landaria.player.Dialogs.BaseDialog
import io.landaria.player.Dialogs.ContextMenuDialog
import io.landaria.player.Dialogs.SleepDialog
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.MenuFragment
import io.landaria.player.Helpers.StatusBarHelper
import io.landaria.player.Helpers.InstallApkHelper
import io.landaria.player.Helpers.KeyEventHandler
import io.landaria.player.Helpers.WindowDimmer
import io.landaria.player.Helpers.AppLogger as Logger
import io.landaria.player.Helpers.SystemBarTinter
import io.landaria.player.Helpers.ad.AdController
import io.landaria.player.Helpers.shouldScanOnStart
import io.landaria.player.Services.PlayingService
import io.landaria.player.Services.StartServiceRunnable
import io.landaria.player.Tasks.MediaScanTask
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.StorageUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.menu.SourceRegistry
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout

abstract class AbsMainActivity : SlidingMenuActivity(), SlidingMenu.OnOpenListener {

    /**
     * The overflow dialog opened from onOptionsItemSelected asks these listeners in insertion
     * order, and the first one to return true stops the chain; if none does, the activity handles
     * the item itself.
     */
    private var menuItemClickListeners = mutableListOf<PopupMenu.OnMenuItemClickListener>()
    lateinit var menuFragment: MenuFragment

    /**
     * Created in initActionBarPullToRefresh and destroyed in onDestroy; until it exists, every use
     * goes through a safe call, so earlier refresh calls change counts but never touch the
     * spinner.
     */
    private var pullToRefreshAttacher: uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher? = null
    /**
     * Holds the header transformer handed to the attacher's options; its action-mode hook hides or
     * fades in the toolbar or tab children while the refresh header is shown.
     */
    lateinit var pullToRefreshLayout: uk.co.senab.actionbarpulltorefresh.library.ActionBarHeaderTransformer

    /**
     * After recreation, initViews finds the dialog again by its "SleepDialog" tag so
     * refreshSleepDialog can still update a dialog that was opened before.
     */
    private var sleepDialog: SleepDialog? = null

    /**
     * onDestroy removes every callback and message posted to this handler.
     */
    val handler = Handler()
    /**
     * Both flags are read from preferences in initViews and default to false and true
     * respectively.
     */
    var powerSaving = false
    var powerAnimations = false
    val isPowerSaving get() = powerSaving

    private var pullToRefreshColored = false
    var isColored = false
        private set

    /**
     * These three fields are written only in initStatusBar, which runs before super.onCreate.
     */
    var isStatusBarTransparent: Boolean = false
        private set
    var statusBarTransparentThing: SystemBarTinter? = null
        private set
    var isStatusBarTransparentColored: Boolean = false
        private set

    var actionModeView: ActionBarContextView? = null

    protected var optionsMenu: Menu? = null
        private set

    var contentContainer: ViewGroup? = null
        private set

    protected lateinit var statusBarSpacer: View
    /**
     * Created only on KitKat when the status bar is not transparent; setStatusBarColor2 tints
     * through it on that API level and skips it when it is null.
     */
    private var statusBarTinter: com.readystatesoftware.systembartint.SystemBarTintManager? = null
    var statusBarHeight: Int = 0
        private set
    /**
     * Filled only when the theme's action-bar background is a plain ColorDrawable, and used by
     * addTopSpacer as the spacer's starting colour (0 otherwise).
     */
    private var statusBarColor: Int = 0
    private var hasStatusBarColor: Boolean = false

    val sideMenuController: SideMenuController? = null

    /**
     * Fetched and mutated once in applyActionBarColor, so that later tint filters land on this
     * activity's own copy of the drawable state.
     */
    private var actionBarBackground: Drawable? = null

    /**
     * Sum of active refresh symbols that were registered with show = true, across all caller tags;
     * the spinner is on while this is above zero.
     */
    private var refreshCount: Int = 0
    /**
     * A stack of dimmers in which lightenLayer, the activity's own overlay, sits at the bottom;
     * both stay null until the first addLightenLayer call.
     */
    private var lightenLayers: MutableList<WindowDimmer>? = null
    private var lightenLayer: WindowDimmer? = null

    private var broadcastReceiver: BroadcastReceiver? = null
    private var ptrContainer: FrameLayout? = null
    /**
     * Maps a caller tag to the refresh symbols that caller currently has active, so
     * clearRefreshing can drop all of one caller's symbols at once.
     */
    private val refreshingSources = hashMapOf<String, ArrayList<String>>()
    lateinit var bannerContainer: ViewGroup
    var actionBarHeight: Int = 0
        private set
    /**
     * Set by refreshLayoutMargins to the margin it receives when tabs are shown, and to 0 when
     * they are not.
     */
    var bannerMargin: Int = 0
        private set
    private var listShadowView: View? = null
    private var keyHandler: KeyEventHandler? = null
    /**
     * When this returns true, addBannerView and removeAdController leave the margins alone; a null
     * condition counts as false.
     */
    private var bannerCondition: (() -> Boolean)? = null

    /**
     * Remembered so that later refreshBannerMarginToContent calls using the default argument reuse
     * the last extra offset.
     */
    var additionalMargin = 0
        private set
    var adController: AdController? = null
    lateinit var marketingDialogManager: MarketingDialogManager
        private set
    /**
     * Read from the theme in initViews; when it is false, addLightenLayer and removeLightenLayer
     * return at once and the dimmer stack is never created.
     */
    private var dialogBehindLighten: Boolean = false

    abstract fun addColorFilterCallback(callback: ColorFilterCallback)

    abstract fun removeColorFilterCallback(callback: ColorFilterCallback)

    /**
     * KeyEventHandler reports previous and next key gestures here, and they become playback
     * actions sent to PlayingService; onKeyCount does nothing.
     */
    private val menuCallback = object : KeyEventHandler.Callback {

        override fun onPrevious() {
            sendToPlayingService(".previous")
        }

        override fun onNext() {
            sendToPlayingService(".next")
        }

        override fun onKeyCount(count: Int) {

        }

    }

    open val isWithTabs: Boolean
        get() = false

    /**
     * Content is laid out under the status bar only when it is transparent, so only then do views
     * need to move down by its height.
     */
    val topOffset: Int
        get() = if (isStatusBarTransparent) statusBarHeight else 0

    abstract fun getLayoutResId(): Int

    open val isMenuKeyEnabled: Boolean
        get() = false

    /**
     * PlayerUpdateFetcher fills this object: a non-null url means a newer player build exists, and
     * isUpdated is set when a theme download completes.
     */
    class UpdateInfo(var isUpdated: Boolean, var url: String?)

    /**
     * onCreate calls this before super.onCreate and setContentView so the window flags are in
     * place before any content exists. There are three branches: a transparent bar gets both
     * fullscreen flags plus the bar-background flag (Lollipop) or the translucent flag (KitKat);
     * an opaque bar on Lollipop gets the bar-background flag; an opaque bar on KitKat gets the
     * translucent flag and a tint manager. Below KitKat, no flags are added.
     */
    @SuppressLint("InlinedApi")
    protected open fun initStatusBar() {
        statusBarTransparentThing = SystemBarTinter.create(this)
        /**
         * Transparency needs both KitKat or later and the theme attribute, so an older device with
         * a transparent theme still counts as opaque.
         */
        isStatusBarTransparent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ThemeUtils.resolveBoolean(
                R.attr.status_bar_transparent, this)
        /**
         * Always measured, even for an opaque bar, because addStatusBarView and addTopSpacer size
         * their views with it.
         */
        statusBarHeight = getStatusBarHeight(resources)

        if (isStatusBarTransparent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            (getActionBarBackground(this) as? ColorDrawable)?.let {
                statusBarColor = it.color
                hasStatusBarColor = true
            }
            isStatusBarTransparentColored = ThemeUtils.resolveBoolean(R.attr.status_bar_transparent_colored, this)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            statusBarTinter = createStatusBarTint(this)
        }

        /**
         * Dark or light status-bar icons follow the theme's windowLightStatusBar attribute,
         * whichever branch ran above.
         */
        StatusBarHelper.setLightStatusBar(this.window, ThemeUtils.resolveBoolean(android.R.attr.windowLightStatusBar, this))
    }

    /**
     * Steps run in this order: window flags, super, subclass layout, menu layout, initViews, then
     * the extra status-bar view. Any Throwable raised after super.onCreate goes to onCreateFailed,
     * so the lateinit fields that initViews would have set may stay unset.
     */
    override fun onCreate(bundle: Bundle?) {
        initStatusBar()

        super.onCreate(bundle)

        try {
            val inflater = layoutInflater
            // Inflated without a parent, so setContentView supplies the root's layout params.
            val inf = inflater.inflate(getLayoutResId(), null)
            setContentView(inf)
            setBehindContentView(R.layout.sliding_menu)

            initViews(bundle)

            // Adds the coloured status-bar view only on API 21–22, or on KitKat when the device
            // reports a translucent status bar.
            if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.LOLLIPOP_MR1
                    || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && DeviceUtils.hasTranslucentStatusBar()) {
                addStatusBarView()
            }
        } catch (e: Throwable) {
            onCreateFailed(e)
        }
    }

    /**
     * Lets a subclass run the sliding-menu activity's onCreate directly, without this class's
     * status-bar setup and view initialisation.
     */
    fun callSuperOnCreate(bundle: Bundle?) {
        super.onCreate(bundle)
    }

    /**
     * Order matters here. actionBarHeight is needed by the later margin code. setupToolbar must
     * come before initActionBarPullToRefresh, which unwraps the toolbar. marketingDialogManager
     * must exist before initSlidingMenu registers onOpen, which uses it. The non-null cast of the
     * menu fragment throws if no fragment is tagged "menuFragment".
     */
    open fun initViews(bundle: Bundle?) {
        actionBarHeight = ThemeUtils.resolveDimension(android.R.attr.actionBarSize, this)
        contentContainer = findViewById(R.id.content)
        disablePermanentMenuKey()
        setupToolbar()
        initActionBar()
        // The current colour is applied only on a fresh launch while colorIndex is still 0, so a
        // colour already chosen in this process is kept across recreation.
        initColors(bundle == null && colorIndex == 0, this)
        setActionBarShadow(findViewById<View>(R.id.actionBarShadow))
        if (bundle != null) {
            sleepDialog = supportFragmentManager.findFragmentByTag("SleepDialog") as SleepDialog?
        }
        menuFragment = supportFragmentManager.findFragmentByTag("menuFragment") as MenuFragment
        marketingDialogManager = MarketingDialogManager(this, App.preferences, 1, MarketingDataSupplier(this))
        marketingDialogManager.checkDialogRequest(bundle != null, true)
        initActionBarPullToRefresh()
        initSlidingMenu()
        powerSaving = App.preferences.getBoolean("powersaving", false)
        powerAnimations = App.preferences.getBoolean("poweranimations", true)
        keyHandler = KeyEventHandler(menuCallback, this)
        createBroadcastReceiver()
        // With a transparent status bar, the toolbar, its shadow and the pull-to-refresh container
        // are pushed down by the status-bar height.
        if (isStatusBarTransparent) {
            with(ViewUtils) { toolbar.addTopMargin(statusBarHeight) }
            with(ViewUtils) { actionBarShadow.addTopMargin(statusBarHeight) }
            with(ViewUtils) { ptrContainer.setMargins(top = statusBarHeight) }
        }
        addTabletDivider()
        // If a scan started earlier is still running, the spinner is shown again under the same
        // tag, and onScanFinished will clear it.
        if (MediaScanTask.isRunning()) {
            setRefreshing("scanner", true, javaClass.name)
        }
        EventBus.getDefault().register(this)
        toolbar?.let { statusBarTransparentThing?.addViewInsets(it, false, true, true, true) }
        dialogBehindLighten = ThemeUtils.resolveBoolean(R.attr.dialog_behind_lighten, this)
    }

    /**
     * Overlays a view of status-bar height on the sliding menu, using the theme's drawable; when
     * the attribute does not resolve (0), nothing is added.
     */
    private fun addStatusBarView() {
        val xml = ThemeUtils.resolveResourceId(R.attr.status_bar_drawable, this)
        if (xml != 0) {
            val v = View(this)
            val plp = RelativeLayout.LayoutParams(MATCH_PARENT, statusBarHeight)
            v.setBackgroundResource(xml)
            getSlidingMenu().addView(v, plp)
        }
    }

    /**
     * On tablets, the toolbar is moved right by the sliding-menu width; banners, the list shadow,
     * the top spacer and the divider use the same offset elsewhere.
     */
    private fun applySlidingMenuMargin() {
        val toolbar = toolbar
        if (ThemeUtils.isTablet() && toolbar != null) {
            val mlp = toolbar.layoutParams as ViewGroup.MarginLayoutParams
            mlp.leftMargin = resources.getDimensionPixelOffset(R.dimen.slidingmenu_width)

            toolbar.requestLayout()
        }
    }

    /**
     * On a tablet the home button acts as back; on a phone it toggles the sliding menu with
     * animation.
     */
    override fun onHomeClicked() {
        if (ThemeUtils.isTablet()) {
            onBackPressed()
        } else {
            getSlidingMenu().toggle(true)
        }
    }

    override fun setupToolbar() {
        super.setupToolbar()
        applySlidingMenuMargin()
    }

    /**
     * Stores the license globally. A licensed result activates the menu and releases the ad
     * controller; an unlicensed one only deactivates the menu and leaves any ad controller in
     * place.
     */
    open fun onLicenseResolved(r: ResolvedLicense) {
        App.instance.license = r

        if (LicenseChecker.isLicensed(r)) {
            menuFragment.onLicenseActivated()
            removeAdController()
        } else {
            menuFragment.onLicenseDeactivated()
        }
    }

    /**
     * The chain fetches the theme API response, maps it through PlayerUpdateFetcher with silently
     * as its checkAlways flag, applies the app's schedulers and is disposed at ON_DESTROY. When
     * silently is true, the per-build "checked" flag is ignored, failures are reported, and a
     * theme update shows a toast.
     */
    @SuppressLint("CheckResult")
    fun checkUpdates(silently: Boolean) {
        LandariaApi.getAllThemeApks().map(PlayerUpdateFetcher(silently))
                .applySchedulers()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ updateInfo ->
                    val updateUrl = updateInfo.url
                    if (!updateUrl.isNullOrEmpty()) {
                        val installer = InstallApkHelper(applicationContext, updateInfo.url!!)

                        // A valid cached APK gets the set-up prompt title; otherwise the update
                        // prompt title is used.
                        val titleId = if (installer.isCachedApkValid(true))
                            R.string.setup_do_you_want
                        else
                            R.string.update_do_you_want

                        val d = SureDialog.newInstance("check_player_update", null, 0, ThemeUtils.getString(R.string.update_check_automatically)!!,
                                getString(titleId), true)

                        // A failed download is always logged, and it is also reported when the
                        // check ran with silently set.
                        d.setOnAcceptListener { _ ->
                            try {
                                installer.downloadUpdate()
                            } catch (e1: Exception) {
                                if (silently) {
                                    Errors.reportError(e1)
                                }
                                AppLogger.error(e1)
                            }
                        }
                        // The dialog is retained across configuration changes, and showNow commits
                        // the fragment transaction at once under the "UpdateSureDialog" tag.
                        d.setRetainInstance(true)
                        d.showNow(supportFragmentManager, "UpdateSureDialog")
                    } else if (silently && updateInfo.isUpdated) {
                        ToastUtils.show(getString(R.string.update_theme_success))
                    }
                }, UpdateErrorConsumer(silently))
    }

    /**
     * On tablets, resetCount is forced to false, so counters there are never reset.
     */
    override fun updateCounter(tag: String, count: Int, resetCount: Boolean) {
        super.updateCounter(tag, count, resetCount && !ThemeUtils.isTablet())
    }

    /**
     * Does nothing until the attacher exists. The fragment becomes the refresh listener, and every
     * child of the layout can start a pull.
     */
    fun attachPullToRefresh(fragment: AbsListFragment<*, *, *>,
                            pullToRefreshLayout: PullToRefreshLayout) {
        pullToRefreshAttacher?.let {
            it.setOnRefreshListener(fragment)
            pullToRefreshLayout.setPullToRefreshAttacher(pullToRefreshAttacher)
            pullToRefreshLayout.addAllChildrenAsPullable()
        }
    }

    /**
     * The first call creates the activity's own dimmer at the bottom of the stack. Each call dims
     * every layer already in the stack and then pushes the new one. Example: stack [activity];
     * adding A gives [activity dimmed, A]; adding B dims A too, giving [activity, A, B] with only
     * B undimmed.
     */
    fun addLightenLayer(ll: WindowDimmer) {
        if (!dialogBehindLighten) {
            return
        }
        if (lightenLayer == null) {
            lightenLayer = WindowDimmer(window,
                    R.drawable.lighten_layer_activity)
            lightenLayers = mutableListOf(lightenLayer!!)

        }
        lightenLayers!!.forEach { it.setDimmed(true) }

        lightenLayers!!.add(ll)
    }

    /**
     * Removes the given layer and undims whatever is now on top. Example: removing B from
     * [activity, A, B] undims A while the activity stays dimmed. When dialogBehindLighten is true,
     * addLightenLayer must have run first, because the stack is created there.
     */
    fun removeLightenLayer(ll: WindowDimmer) {
        if (!dialogBehindLighten) {
            return
        }

        lightenLayers!!.remove(ll)

        lightenLayers!!.run {
            (size - 1)
                    .takeIf { it >= 0 }
                    ?.let { get(it) }
                    ?.setDimmed(false)
        }
    }

    /**
     * When a package event names one of the registered plugin packages, global state is reloaded
     * and the activity is recreated; onDestroy unregisters the receiver.
     */
    protected open fun createBroadcastReceiver() {
        broadcastReceiver = registerPackageReceiver { t ->
            if (SourceRegistry.pluginPackages.contains(t)) {
                App.globalState.reload()

                recreate()
            }
        }
    }

    /**
     * Handler callbacks are removed with a null token, which clears every pending message; after
     * that the attacher, the event-bus subscription and the receiver are released.
     */
    override fun onDestroy() {
        super.onDestroy()

        handler.removeCallbacksAndMessages(null)
        pullToRefreshAttacher?.destroy()
        EventBus.getDefault().unregister(this)

        broadcastReceiver?.let { unregisterReceiver(it) }
    }

    /**
     * Once the activity's own dimmer exists, each resume raises its overlay to the front again.
     */
    override fun onResume() {
        super.onResume()

        if (lightenLayer != null) {
            lightenLayer!!.bringOverlayToFront()
        }
    }

    /**
     * Every screen started here uses request code 729 and the app's start-enter and start-exit
     * animations.
     */
    fun startActivityWithAnim(c: Class<*>) {
        startActivityForResult(Intent(this, c), 729)
        overridePendingTransition(R.anim.activity_start_enter, R.anim.activity_start_exit)
    }

    /**
     * When the app is in the foreground or the OS is old, the service is started at once.
     * Otherwise the start is posted on the main handler with a 1500 ms delay through
     * StartServiceRunnable.
     */
    fun sendToPlayingService(action: String) {
        Logger.info("sendMessagePlayingServiceForeground $action")
        val intent = Intent(this, PlayingService::class.java).setAction(action)
        if (App.instance.isForegroundOrOldOs) {
            startService(intent)
        } else {
            App.mainHandler.postDelayed(StartServiceRunnable(this, intent), 1500)
        }
    }

    fun rescan() {
        startScan(false)
    }

    /**
     * Returns early while a scan is running. Without storage, it shows a toast and stops the
     * spinner only when no other refresh is active (refreshCount 0). Otherwise it resets progress,
     * registers the "scanner" symbol under this class name, refreshes storages and starts the
     * task; the end arrives as a ScanFinishedEvent.
     */
    fun startScan(firstLaunch: Boolean) {
        Logger.debug("scan: rescanning, ${MediaScanTask.isRunning()}, firstLaunch = $firstLaunch")
        if (MediaScanTask.isRunning()) {
            return
        }
        if (!FileUtils.isStorageAvailable()) {
            ToastUtils.show(R.string.memory_not_available)
            if (refreshCount == 0) {
                pullToRefreshAttacher?.setRefreshing(false)
            }
            return
        }
        App.scanProgress = 0
        setRefreshing("scanner", true, javaClass.name)
        StorageUtils.refreshStorages()
        MediaScanTask().start()
    }

    /**
     * Rescans only when the permission is not missing (before Marshmallow, or already granted) and
     * shouldScanOnStart agrees; this method never requests the permission.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun checkStoragePermissionAndScan() {
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                && shouldScanOnStart(this)) {
            rescan()
        }
    }

    fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Runs on the main thread and removes the "scanner" symbol under the same tag that startScan
     * used; a repeated event is a no-op because the symbol is already gone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScanFinished(m: ScanFinishedEvent) {
        setRefreshing("scanner", false, javaClass.name)
        Logger.debug("scan: onScanFinished $m")
    }

    /**
     * Each tag holds a set of symbols, so adding one already present or removing one absent
     * changes nothing. Example: two calls with ("scanner", true, "Main") raise refreshCount by one
     * in total, and one call with false brings it back to 0 and stops the spinner. With show =
     * false, the list changes but refreshCount does not.
     */
    fun setRefreshing(refSymbol: String, isRefreshing: Boolean, pullToRefreshCallerTag: String, show: Boolean = true) {
        val old = refreshingSources[pullToRefreshCallerTag] ?: arrayListOf()

        Logger.debug("setRefreshing old = $old, refreshing = $isRefreshing, called = $pullToRefreshCallerTag, show = $show")

        val shouldAdd = isRefreshing && !old.contains(refSymbol)
        val shouldRemove = !isRefreshing && old.contains(refSymbol)
        if (shouldAdd || shouldRemove) {
            val countModifier = if (isRefreshing) 1 else -1

            if (show) {
                updateLightenLayersCount(countModifier)
            }

            if (isRefreshing) {
                old.add(refSymbol)
            } else {
                old.remove(refSymbol)
            }

            refreshingSources[pullToRefreshCallerTag] = old
        }
    }

    /**
     * Drops every symbol under the tag and subtracts their number in one step; an unknown tag does
     * nothing.
     */
    fun clearRefreshing(pullToRefreshCallerTag: String) {
        val sources = refreshingSources[pullToRefreshCallerTag]
        if (sources != null) {
            refreshingSources.remove(pullToRefreshCallerTag)
            updateLightenLayersCount(-sources.size)
        }
    }

    /**
     * With tabs and no forced update, nothing happens. Otherwise the extra margin is stored and
     * the layout is recomputed using the current bannerMargin.
     */
    open fun refreshBannerMarginToContent(additionalMargin: Int = this.additionalMargin, isForceUpdate: Boolean = true) {
        Logger.debug("ads: refreshBannerMarginToContent additional = $additionalMargin, isForceUpdate = $isForceUpdate, isWithTabs = $isWithTabs")

        if (isForceUpdate || !isWithTabs) {
            this.additionalMargin = additionalMargin
            refreshLayoutMargins(bannerMargin, true)
        }
    }

    /**
     * Example: status offset 24, ad height 50, action bar 56. Without tabs this gives 24 + 50 + 56
     * = 130; with tabs it gives only 24, because the tab layout handles the rest.
     */
    open fun computeMarginTop(topOffset: Int, adHeight: Int, withTabs: Boolean) =
            topOffset + if (withTabs) 0 else adHeight + actionBarHeight

    /**
     * With tabs, the margin becomes bannerOffset: the toolbar moves up by that amount and is
     * clipped to its lower part. Example: actionBarHeight 56 and margin 20 give a visible height
     * of 36, a toolbar top of status − 20, and a clip from y = 20 to 56; a margin of 56 hides the
     * toolbar. Without tabs, the offset is always 0.
     */
    protected fun refreshLayoutMargins(margin: Int, updateContent: Boolean) {
        val withTabs = isWithTabs
        val bannerOffset = if (withTabs) margin else 0
        this.bannerMargin = bannerOffset
        val statusOffset = this.topOffset
        // The ad height counts only when a controller exists and reports a list ad view; otherwise
        // it is 0.
        val adShown = adController?.hasListAdView() == true
        val adHeight = if (adShown) adController!!.getListBannerHeight() else 0
        val visibleActionBarHeight = actionBarHeight - bannerOffset
        val marginTop = computeMarginTop(statusOffset, adHeight, withTabs)

        // When updateContent is false, only the pull container, toolbar, list shadow and ad view
        // move; the tabs, shadows and content container keep their margins.
        if (updateContent) {
            if (withTabs) {
                with(ViewUtils) { findViewById<View>(R.id.pagerTabs).setMargins(top = additionalMargin) }
                with(ViewUtils) { findViewById<View>(R.id.tabs).setMargins(top = visibleActionBarHeight) }
                with(ViewUtils) { findViewById<View>(R.id.actionBarHostShadow).setMargins(top = adHeight) }
            } else {
                with(ViewUtils) { actionBarShadow.setMargins(top = statusOffset + visibleActionBarHeight + adHeight) }
            }
            with(ViewUtils) { contentContainer.setMargins(top = marginTop) }
        }
        // With tabs the top is additionalMargin − bannerOffset + statusOffset; without tabs it is
        // just statusOffset.
        with(ViewUtils) { ptrContainer.setMargins(top = (if (withTabs) additionalMargin - bannerOffset else 0) + statusOffset) }

        val toolbar = getToolbar()
        if (toolbar != null) {
            // A fully hidden bar gets both zero alpha and INVISIBLE, so it keeps its layout space
            // but draws nothing.
            if (visibleActionBarHeight == 0) {
                toolbar.alpha = 0.0f
                toolbar.visibility = View.INVISIBLE
            } else {
                toolbar.alpha = 1.0f
                toolbar.visibility = View.VISIBLE
            }
            with(ViewUtils) { toolbar.setMargins(top = statusOffset - bannerOffset) }
            // A null rect removes any earlier clipping once the offset returns to 0.
            val rect = if (bannerOffset == 0) {
                null
            } else {
                Rect(0, bannerOffset, toolbar.width, actionBarHeight)
            }
            ViewCompat.setClipBounds(toolbar, rect)
        }

        // Example without tabs: additionalMargin 0 and marginTop 130 put the shadow at 130; with
        // tabs, the visible action-bar height and the ad height are added on top of marginTop.
        with(ViewUtils) { listShadowView.setMargins(
                top = additionalMargin + marginTop + if (withTabs) visibleActionBarHeight + adHeight else 0) }

        // The list ad sits directly under the visible part of the toolbar, plus the status offset
        // and the extra margin.
        if (adShown) {
            if (adController?.getListAdView() != null) {
                with(ViewUtils) { adController!!.getListAdView().setMargins(
                        top = visibleActionBarHeight + statusOffset + additionalMargin) }
            }
        }
    }

    /**
     * Keeps refreshCount in step with the spinner. A negative count is logged as an
     * IllegalStateException, clamped to 0 and stops the spinner; zero stops it; any positive count
     * starts it.
     */
    private fun updateLightenLayersCount(delta: Int) {
        refreshCount += delta
        when {
            refreshCount < 0 -> {
                AppLogger.error(IllegalStateException())

                refreshCount = 0

                pullToRefreshAttacher?.setRefreshing(false)
            }

            refreshCount == 0 -> pullToRefreshAttacher?.setRefreshing(false)

            else -> pullToRefreshAttacher?.setRefreshing(true)
        }
    }

    /**
     * The dialog is updated only while it is visible; this runs on track changes and from
     * reloadImages.
     */
    open fun refreshSleepDialog() {
        sleepDialog?.let {
            if (it.isVisible) {
                it.updateTime()
            }
        }
    }

    /**
     * The base version ignores the positions; subclasses can override it and use them.
     */
    protected open fun reloadImages(p: ArrayList<Int>?) {
        refreshSleepDialog()
    }

    protected fun getListShadowHolder(): FrameLayout? {
        return ptrContainer
    }

    fun setViewListShadow(view: View?) {
        listShadowView = view
    }

    /**
     * Inserts the banner just after the content container in bannerContainer; if the container is
     * not a child, indexOfChild gives −1 and the banner goes first. Unless bannerCondition holds,
     * the margins are then recomputed with an extra margin of 0.
     */
    fun addBannerView(v: View, height: Int) {
        val index = bannerContainer.indexOfChild(contentContainer)

        val mlp = ViewGroup.MarginLayoutParams(MATCH_PARENT, height)
        if (ThemeUtils.isTablet()) {
            mlp.leftMargin = resources.getDimensionPixelOffset(R.dimen.slidingmenu_width)
        }

        bannerContainer.addView(v, index + 1, mlp)
        Logger.debug("ads: addBannerToList ")

        statusBarTransparentThing?.addViewInsets(v, false, true, true, true)

        if (bannerCondition == null || !bannerCondition!!()) {
            refreshBannerMarginToContent(0)
        }
    }

    /**
     * Adds a theme-drawn shadow that fills the group except for margins: its bottom margin is the
     * control height minus the list padding (example: 64 − 8 = 56), its top sits below the action
     * bar and also the status bar when transparent, and on tablets it starts after the menu width.
     * It is inserted at index 1 when the theme puts it at the top, otherwise at 0. Nothing is
     * added when the attribute does not resolve.
     */
    protected fun addListShadow(group: ViewGroup) {
        val shadow = ThemeUtils.resolveResourceId(R.attr.list_shadow, this)
        if (shadow != 0) {
            listShadowView = View(this)
            listShadowView!!.setBackgroundResource(shadow)

            val params = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            params.bottomMargin = ThemeUtils.resolveDimension(R.attr.control_height, this) -
                    ThemeUtils.resolveDimension(R.attr.control_list_padding_bottom, this)
            params.topMargin = resources.getDimensionPixelOffset(R.dimen.action_bar_height)
            if (ThemeUtils.isTablet()) {
                params.leftMargin = resources.getDimensionPixelOffset(R.dimen.slidingmenu_width)
            }
            if (isStatusBarTransparent) {
                params.topMargin += statusBarHeight
            }

            val index = if (ThemeUtils.resolveBoolean(R.attr.list_shadow_at_top, this)) 1 else 0
            group.addView(listShadowView, index, params)

            statusBarTransparentThing?.addViewInsets(listShadowView!!, true, true, true, true)
        }
    }

    /**
     * Acts only when a focused view with a window token exists; otherwise there is no keyboard to
     * close.
     */
    protected fun hideKeyboard() {
        if (currentFocus != null && currentFocus!!.windowToken != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Configures the menu as a left-side, full-screen-touch menu sized from dimensions, with this
     * activity as open listener. The theme's shadows, fades and fade colour are applied only when
     * their attributes resolve to a non-zero resource; a missing fade attribute turns that fade
     * off.
     */
    protected fun initSlidingMenu() {
        getSlidingMenu().mode = SlidingMenu.LEFT
        getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset)
        getSlidingMenu().setSlidingEnabled(true)
        getSlidingMenu().touchModeAbove = SlidingMenu.TOUCHMODE_FULLSCREEN
        getSlidingMenu().setFadingEdgeLength(ThemeUtils.dpToPx(20))
        getSlidingMenu().setBehindWidthRes(R.dimen.slidingmenu_width)
        getSlidingMenu().setOnOpenListener(this)

        val left_shadow = ThemeUtils.resolveResourceId(R.attr.menu_sliding_left_shadow_drawable, this)
        if (left_shadow != 0) {
            getSlidingMenu().setInnerShadowDrawable(left_shadow)
            getSlidingMenu().setInnerShadowWidth(ThemeUtils.resolveDimension(R.attr.menu_sliding_left_shadow_width, this))
        }

        val right_shadow = ThemeUtils.resolveResourceId(R.attr.menu_sliding_right_shadow_drawable, this)
        if (right_shadow != 0) {
            getSlidingMenu().setOuterShadowDrawable(right_shadow)
            getSlidingMenu().setOuterShadowWidth(
                    ThemeUtils.resolveDimension(R.attr.menu_sliding_right_shadow_width, this))
        }

        val left_fade_degree = ThemeUtils.resolveResourceId(R.attr.menu_sliding_left_fade_degree, this)
        if (left_fade_degree != 0) {
            getSlidingMenu().setFadeEnabled(true)
            // With base and parent base both 1, a fraction resource of 50% gives 0.5.
            getSlidingMenu().setFadeDegree(
                    resources.getFraction(left_fade_degree, 1, 1))
        } else {
            getSlidingMenu().setFadeEnabled(false)
        }

        val right_fade_degree = ThemeUtils.resolveResourceId(R.attr.menu_sliding_right_fade_degree, this)
        if (right_fade_degree != 0) {
            getSlidingMenu().setContentFadeEnabled(true)
            getSlidingMenu().setContentFadeDegree(
                    resources.getFraction(right_fade_degree, 1, 1))
            val right_fade_color = ThemeUtils.resolveResourceId(R.attr.menu_sliding_right_fade_color, this)
            if (right_fade_color != 0) {
                getSlidingMenu().setContentFadeColor(
                        resources.getColor(right_fade_color))
            }
        } else {
            getSlidingMenu().setContentFadeEnabled(false)
        }

        if (sideMenuController != null) {
            updateSideMenu(
                    if (getSlidingMenu().isMenuShowing) 1.0f else 0.0f)
        }

        getSlidingMenu().setBehindCanvasTransformer(
                { canvas, percentOpen ->
                    if (sideMenuController != null) {
                        updateSideMenu(percentOpen)
                    }
                })
    }

    private fun updateSideMenu(percentOpen: Float) {
        sideMenuController!!.getColor()
        throw NullPointerException()
    }

    /**
     * Showing the refresh header hides the children of the tab bar (or the toolbar when there is
     * no tab view) at once; hiding the header fades them back in over 200 ms.
     */
    private fun createActionModeHook(toolbar: Toolbar): uk.co.senab.actionbarpulltorefresh.library.ActionBarHeaderTransformer.ActionModeHook {
        return object : uk.co.senab.actionbarpulltorefresh.library.ActionBarHeaderTransformer.ActionModeHook {

            override fun onHeaderShown() {
                animateChildrenAlpha(4, false, findViewById<ViewGroup>(R.id.tabs) ?: toolbar)
            }

            override fun onHeaderHidden() {
                animateChildrenAlpha(0, true, findViewById<ViewGroup>(R.id.tabs) ?: toolbar)
            }
        }
    }

    /**
     * Requires the toolbar, because the hook unwraps it. The attacher refreshes on release and
     * drives the container found here. When the action bar is not coloured on KitKat or later, the
     * status bar takes the theme's status_bar_color if that attribute resolves.
     */
    protected fun initActionBarPullToRefresh() {
        ptrContainer = findViewById(R.id.ptr_container)

        pullToRefreshLayout = uk.co.senab.actionbarpulltorefresh.library.ActionBarHeaderTransformer()
        pullToRefreshLayout.setActionModeHook(createActionModeHook(toolbar!!))

        val builder = uk.co.senab.actionbarpulltorefresh.library.Options.Builder()
        builder.headerTransformer(pullToRefreshLayout)
        builder.headerLayout(R.layout.default_header)
        builder.refreshOnUp(true)
        var options = builder.build()

        pullToRefreshAttacher = uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher(this, options, ptrContainer)

        pullToRefreshColored = ThemeUtils.resolveBoolean(R.attr.pull_to_refresh_colored, this)
        isColored = ThemeUtils.resolveBoolean(R.attr.action_bar_colored, this)

        pullToRefreshLayout.setActionBarColored(isColored)

        pullToRefreshLayout.setUseAccentColor(true)

        // A colourless refresh header gets an explicit progress colour from the theme; the
        // coloured case uses the accent colour through the call below.
        if (!pullToRefreshColored) {
            pullToRefreshLayout.setProgressBarColor(
                    ThemeUtils.resolveColor(R.attr.pull_to_refresh_color, this))
        }
        pullToRefreshLayout.setUseAccentColor(pullToRefreshColored)

        if (!isColored && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val color = ThemeUtils.resolveResourceId(R.attr.status_bar_color, this)
            if (color != 0) {
                setStatusBarColor2(resources.getColor(color))
            }
        }
    }

    fun applyThemeColor(color: Int) = applyActionBarColor(color)

    /**
     * The status bar gets the colour darkened by a factor of 0.55. The background drawable is
     * fetched and mutated only on the first call, then re-tinted on each call, and the toolbar
     * must exist because it is unwrapped.
     */
    fun applyActionBarColor(color: Int) {
        setStatusBarColor2(ColorUtils.darkenColor(color, 0.55f))
        if (actionBarBackground == null) {
            actionBarBackground = getActionBarBackground(this)
            val mutated = actionBarBackground!!.mutate()
            if (mutated != null) {
                actionBarBackground = mutated
            }
        }
        actionBarBackground!!.colorFilter = ColorUtils.createTintFilter(color)
        getToolbar()!!.setBackgroundDrawable(actionBarBackground)
    }

    /**
     * The spacer is coloured only for a transparent coloured status bar, and addTopSpacer must
     * have run before that, since it sets the lateinit spacer. Lollipop sets the window colour,
     * KitKat tints through the manager if one exists, and older versions do nothing.
     */
    fun setStatusBarColor2(color: Int) {
        if (isStatusBarTransparentColored) {
            statusBarSpacer.setBackgroundColor(color)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarTinter?.setTintColor(color)
        }
    }

    /**
     * Inserts a status-bar-high view just before the toolbar in the toolbar's parent. It uses
     * RelativeLayout params when the parent is a RelativeLayout, starts with the colour captured
     * in initStatusBar, and is offset by the menu width on tablets.
     */
    protected fun addTopSpacer() {
        val parent = getToolbar()!!.parent as ViewGroup

        statusBarSpacer = FrameLayout(this)
        statusBarSpacer.setBackgroundColor(statusBarColor)
        var params: ViewGroup.MarginLayoutParams = if (parent is RelativeLayout) {
            RelativeLayout.LayoutParams(0, 0)
        } else {
            ViewGroup.MarginLayoutParams(0, 0)
        }
        params.height = statusBarHeight
        params.width = MATCH_PARENT
        if (ThemeUtils.isTablet()) {
            params.leftMargin = resources.getDimensionPixelOffset(R.dimen.slidingmenu_width)
        }

        statusBarSpacer.layoutParams = params
        parent.addView(statusBarSpacer, parent.indexOfChild(getToolbar()), params)

        statusBarTransparentThing?.addViewInsets(statusBarSpacer, false, true, true, true)
    }

    /**
     * Only on tablets, and only when both the theme drawable and the relative container exist: the
     * divider is aligned to the menu fragment's right edge, starts below the action bar (and the
     * status bar when transparent) and is inserted at index 1.
     */
    protected fun addTabletDivider() {
        if (ThemeUtils.isTablet()) {
            val xml = ThemeUtils.resolveResourceId(R.attr.menu_tablet_divider, this)
            if (xml == 0) {
                return
            }

            val container = findViewById<RelativeLayout>(R.id.relativeContainer)
            if (container != null) {
                val v = FrameLayout(this)
                v.setBackgroundResource(xml)

                val plp = RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT)
                var topMargin = ThemeUtils.resolveDimension(android.R.attr.actionBarSize, this)

                if (isStatusBarTransparent) {
                    topMargin += statusBarHeight
                }

                plp.topMargin = topMargin
                plp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.fragmentMenu)
                container.addView(v, 1, plp)
            }
        }
    }

    /**
     * Sets ViewConfiguration's private sHasPermanentMenuKey to false through reflection, for the
     * configuration of this context.
     */
    protected fun disablePermanentMenuKey() {
        try {
            val config = ViewConfiguration.get(this)
            val menuKeyField = ViewConfiguration::class.java.getDeclaredField("sHasPermanentMenuKey")
            menuKeyField.isAccessible = true
            menuKeyField.setBoolean(config, false)
        } catch (ex: Exception) {
            // поведение по умолчанию
        }
    }

    /**
     * Releases and forgets the controller, then recomputes margins with no extra offset unless
     * bannerCondition holds.
     */
    fun removeAdController() {
        adController?.release()
        adController = null

        if (bannerCondition == null || !bannerCondition!!()) {
            refreshBannerMarginToContent(0)
        }
    }

    /**
     * Creates the controller once the stored session number reaches the remote threshold. Example:
     * a threshold of 3 with session 2 shows no ads; session 3 creates the controller and restores
     * the interstitial. An existing controller is kept as it is.
     */
    open fun initAdController() {
        val currentSession = App.preferences.getInt("session_num", 0)

        Logger.debug("ads: init ad controller if need, show_ads_on_session = " +
                "${ThemeHelper.getRemoteConfig().getLong("show_ads_on_session")} currentSession = $currentSession")
        if (ThemeHelper.getRemoteConfig().getLong("show_ads_on_session") <= currentSession) {
            if (adController == null) {
                adController = AdController(this)
                adController!!.restoreInterstitial()
            }
        }
    }

    /**
     * Opening the sliding menu hides the keyboard, informs the menu fragment and shows any
     * marketing dialog that was waiting.
     */
    override fun onOpen() {
        hideKeyboard()
        menuFragment.onMenuOpened()
        marketingDialogManager.showPendingDialog()
    }

    protected fun hasStatusBarColor(): Boolean {
        return hasStatusBarColor
    }

    /**
     * Works only with a transparent status bar. It reads AppCompat's private action-mode view
     * through reflection, gives it insets, and posts its status-bar top margin to run after the
     * current main-thread message; any reflection failure is logged.
     */
    fun hookActionMode(actionMode: ActionMode) {
        if (!isStatusBarTransparent) {
            return
        }

        val appCompatDelegate = delegate
        try {
            val actionModeField = Class.forName("androidx.appcompat.app.AppCompatDelegateImpl")
                    .getDeclaredField("mActionModeView")
            actionModeField.isAccessible = true
            actionModeView = actionModeField.get(appCompatDelegate) as ActionBarContextView
            statusBarTransparentThing?.addViewInsets(actionModeView!!, false, true, true, true)
            App.mainHandler.post { with(ViewUtils) { actionModeView.setMargins(top = statusBarHeight) } }
        } catch (ex: Exception) {
            AppLogger.error(ex)
        }

    }

    interface ColorFilterCallback {

        fun onColorFilterChanged(colorFilter: ColorFilter)
        {
            applyColorFilter(colorFilter)
        }

        // The form the views and the queue take the filter in; each callback overrides one of the two.
        fun applyColorFilter(colorFilter: ColorFilter?) {
            colorFilter?.let { onColorFilterChanged(it) }
        }
    }

    interface OnColorChangeListener {

        fun onChangeColor(filter: ColorFilter?)
    }

    /**
     * The colour filter last handed to the colour callbacks.
     */
    object LAST_COLOR_CALLBACK {
        val colorFilter: ColorFilter?
            get() = AbsMainActivity.colorFilter
    }

    val systemBarTinter: SystemBarTinter?
        get() = statusBarTransparentThing

    fun registerColorFilterCallback(callback: ColorFilterCallback) = addColorFilterCallback(callback)

    /**
     * This goes through the updateCounter override above, so on tablets the reset flag is dropped.
     */
    fun notifyActivity(who: String, what: Int, obj: Boolean) = updateCounter(who, what, obj)

    fun unregisterSlideListener(callback: ColorFilterCallback) = removeColorFilterCallback(callback)

    class SideMenuController {

        fun getColor(): Int {
            throw NullPointerException()
        }
    }

    /**
     * Keeps the menu so the overflow dialog can list its items, and adds an always-visible dots
     * item that opens that dialog.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        optionsMenu = menu
        menu.add(0, R.id.itemAdditional, 11, R.string.tap_to_options_menu)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .icon = ThemeUtils.resolveDrawable(R.attr.action_bar_dots, this)

        return super.onCreateOptionsMenu(menu)
    }

    fun addMenuItemClickListener(listener: PopupMenu.OnMenuItemClickListener) {
        menuItemClickListeners.add(listener)
    }

    fun removeMenuItemClickListener(listener: PopupMenu.OnMenuItemClickListener) {
        menuItemClickListeners.remove(listener)
    }

    /**
     * Back is always consumed and turned into onBackPressed. The menu key is consumed only when
     * isMenuKeyEnabled is true and never reaches super. Any other key goes to the key handler
     * first and to super only if the handler does not take it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }

        return if (keyCode == KeyEvent.KEYCODE_MENU) {
            isMenuKeyEnabled
        } else keyHandler?.onKeyDown(keyCode,
                event) == true || super.onKeyDown(keyCode, event)
    }

    /**
     * Both this and the long-press handler expect initViews to have created keyHandler.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return keyHandler!!.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return keyHandler!!.onKeyLongPress(keyCode,
                event) || super.onKeyLongPress(keyCode, event)
    }

    /**
     * Runs on the main thread and dispatches on the action string. ".license_resolved" expects
     * App.instance.license to be set before the event is posted, ".sleep" finishes this activity,
     * and plugin changes reload global state and recreate it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageReceived(eventMessage: MessageEvent) {
        super.onMessageReceived(eventMessage)

        when (eventMessage.action) {
            ".TrackChanged" -> refreshSleepDialog()
            ".vk_plugin_changed" -> {
                App.globalState.reload()

                recreate()
            }
            ".reload_image" ->
                reloadImages(eventMessage.extras
                        .getIntegerArrayList("positionList"))
            ".sleep" -> finish()
            ".license_resolved" -> {
                val resolvedLicense = App.instance.license!!
                onLicenseResolved(resolvedLicense)
            }
        }
    }

    /**
     * Super gets the first chance. Equalizer and settings open their screens unless that item is
     * already current in the menu, in which case the menu closes. The sleep timer shows a new
     * dialog each time and remembers it. Unknown items return false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (super.onOptionsItemSelected(item)) {
            return true
        }

        when (item.itemId) {
            R.id.itemEqualizer -> {
                if (menuFragment.getCurrentItemId() != R.id.itemEqualizer) {
                    startActivityWithAnim(EqualizerActivity::class.java)
                } else {
                    closeMenu()
                }
                return true
            }
            R.id.itemSleepTimer -> {
                sleepDialog = SleepDialog()
                sleepDialog!!.show(supportFragmentManager, "SleepDialog")
                return true
            }
            R.id.itemAdditional -> {
                if (optionsMenu == null) {
                    return true
                }

                // The item picked in the dialog goes to the registered listeners in order, and
                // then back into this method if none of them handled it.
                ContextMenuDialog.show(this,
                        PopupMenu.OnMenuItemClickListener { menuItem ->
                            var processed = false

                            for (listener in menuItemClickListeners) {
                                processed = listener.onMenuItemClick(menuItem)
                                if (processed) {
                                    break
                                }
                            }

                            processed || this@AbsMainActivity.onOptionsItemSelected(menuItem)
                        }, ContextMenuDialog.menuToItems(optionsMenu!!, this), fromMenuButton = true)

                return true
            }
            R.id.itemSettings -> {
                if (menuFragment.getCurrentItemId() != R.id.itemSettings) {
                    startActivityWithAnim(PrefActivity::class.java)
                } else {
                    closeMenu()
                }
                return true
            }
        }
        return false
    }

    fun isDialogBehindLighten(): Boolean {
        return dialogBehindLighten
    }

    fun showShowCaseDialog(createMode: ShowCaseDialog.ShowCaseMode) {
        showShowCaseDialog(createMode, 0, false)
    }

    /**
     * Shows the showcase dialog and then closes the sliding menu if it is open, so the menu does
     * not cover the dialog.
     */
    open fun showShowCaseDialog(createMode: ShowCaseDialog.ShowCaseMode, singleId: Int, readyToNext: Boolean) {
        BaseDialog.showDialog(supportFragmentManager, "ShowCaseDialog",
                ShowCaseDialog.newInstance(singleId, createMode, readyToNext))
        if (getSlidingMenu().isMenuShowing) {
            getSlidingMenu().toggle(true)
        }
    }

    /**
     * True while the activity is started or resumed.
     */
    val isStarted: Boolean get() {
        return lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    fun isActivityDestroyed() = isDestroyedOrFinishing

    companion object {

        val prefKey = "oldscantime1.0.10"
        val lightenKey = "_l"
        val themeAppliedKey = "_theme_was_applied"
        val keyKey = "_k"
        val bindKey = "_bind"

        // Store entries keep their activation under the entry id (a sku for purchases) followed by these keys
        fun getThemeKey() = "_theme"
        /**
         * Each alias below returns one of a few strings ("_theme", "_theme_was_applied", "_k",
         * "_bind"), so an entry written under one name is read back by any alias that shares its
         * value.
         */
        fun codeKey() = getThemeKey()
        fun getStatusKeySuffix() = getThemeKey()
        val licenseKeySuffix get() = getThemeKey()
        fun getAppliedKey() = themeAppliedKey
        fun getApprovedKeySuffix() = themeAppliedKey
        fun getCodeKey() = keyKey
        fun getDataKeySuffix() = keyKey
        fun activatedKey() = keyKey
        val boundSuffix get() = keyKey
        fun bindKey() = bindKey
        fun getExtraDataKeySuffix() = bindKey
        val accountSuffix get() = bindKey
        val verifiedSuffix = "_verified"
        fun getPurchaseStatusSuffix() = "_purchase_status"
        fun getPurchaseDataSuffix() = "_purchase_data"
        fun getLicenseStatusKey() = MainActivity.KEY_LICENSE_STATUS
        val permissionRequestCode = 12
        fun requestCodeWriteStorage() = 11

        /**
         * Holds the colour value that getFilterColor returns, not a position; a value of 0 means
         * no colour has been applied yet in this process.
         */
        var colorIndex: Int = 0
        @Volatile
        var colorFilter: ColorFilter? = null
        @Volatile
        var filterEnabled = false

        @Volatile
        private var filterColors: IntArray? = null
        @Volatile
        private var filterColorFilters: List<ColorFilter>? = null
        @Volatile
        private var filterColorFilters2: List<ColorFilter>? = null

        @Volatile
        private var filterEdgeSaturation = 0f
        @Volatile
        private var filterMinValue = 0f
        @Volatile
        private var filterMaxAdditional = 0f

        val keyColorA = 0x93
        val keyColorB = 0x17
        val keyColorC = 0x7A

        // The current colour and filter under the names the screens use
        @get:JvmName("accentColorValue")
        val accentColor: Int
            get() = colorIndex
        @get:JvmName("accentColorFilterValue")
        val accentColorFilter: ColorFilter?
            get() = colorFilter
        /**
         * Writing themeColor sets colorIndex directly, so every colour alias reads the new value.
         */
        var themeColor: Int
            get() = colorIndex
            set(value) {
                colorIndex = value
            }
        val mainColor: Int
            get() = colorIndex
        val themeFilter: ColorFilter?
            get() = colorFilter
        val isCoverColorMode: Boolean
            get() = filterEnabled

        fun accentColor() = colorIndex
        fun getAccentColor() = colorIndex
        fun getCurrentColor() = colorIndex
        fun getActiveColor() = colorIndex
        fun getSeekBarColorMode() = colorIndex
        fun accentColorFilter() = colorFilter
        fun getAccentColorFilter() = colorFilter
        fun colorFilter() = colorFilter
        fun getCurrentColorFilter() = colorFilter
        fun getActiveColorFilter() = colorFilter
        fun getIndexColor(position: Int) = getFilterColor(position)
        fun resolveAccentColor(position: Int) = getFilterColor(position)
        fun fallbackColor(position: Int) = getFilterColor(position)
        fun fallbackFilter(position: Int) = getColorFilter(position)
        fun extractCoverColor(bitmap: Bitmap) = getAverageColor(bitmap)
        fun useCoverColor() = filterEnabled
        fun setAverageColor(enabled: Boolean) { filterEnabled = enabled }
        fun updateColor(applyCurrentColor: Boolean, activity: BaseActivity) = initColors(applyCurrentColor, activity)
        fun getDefaultStatusBarHeight() = defaultStatusBarHeight()
        fun statusBarHeight(res: Resources) = getStatusBarHeight(res)
        fun computeIndex(value: Int, max: Int) = wrapIndex(value, max)
        fun pickIndex(value: Int, max: Int) = wrapIndex(value, max)
        val isBlur: Boolean
            get() = filterEnabled
        fun computeFallback(bitmap: Bitmap) = getAverageColor(bitmap)

        // How often the lock screen's showcase has been shown
        val showcaseCount: Int
            get() = App.preferences.getInt("showcase_lockscreen_count", 0)

        /**
         * Raises the stored showcase count before showing the lock-screen showcase; with show
         * false, nothing happens.
         */
        fun showShowCaseDialog(show: Boolean, activity: androidx.fragment.app.FragmentActivity) {
            if (show) {
                App.preferences.edit().putInt("showcase_lockscreen_count", showcaseCount + 1).apply()
                BaseDialog.showDialog(activity.supportFragmentManager, "ShowCaseDialog",
                        ShowCaseDialog.newInstance(0, ShowCaseDialog.ShowCaseMode.Lockscreen, false))
            }
        }

        /**
         * The 35 dp fallback is used whenever the system status-bar dimension is missing or not
         * positive.
         */
        fun defaultStatusBarHeight(): Int {
            return ThemeUtils.dpToPx(35)
        }

        /**
         * A plain remainder: 7 with max 5 gives 2, −1 gives −1, and a max of 0 throws
         * ArithmeticException.
         */
        fun wrapIndex(value: Int, max: Int): Int {
            return value % max
        }

        /**
         * Requires initColors to have run. Example with three colours: 4 maps to index 1, while −1
         * stays −1 and returns 0.
         */
        fun getFilterColor(i: Int): Int {
            val colors = filterColors!!
            val colorsk = filterColors!!
            val index = wrapIndex(i, colorsk.size)

            return if (index >= 0 && index < colors.size) colors[index] else 0
        }

        /**
         * Cover colours are on when "averagecolor" is set, unless both power saving and
         * "powercolors" are on (true, true, true gives false). When on, the palette is the theme's
         * default colours; otherwise it is one user colour taken from "intColor", falling back to
         * the first default or a fixed constant. Two filter lists follow, one darkened by 0.7 and
         * one tint, and both are indexed like the palette.
         */
        fun initColors(applyCurrentColor: Boolean, activity: BaseActivity) {
            val prefs = App.preferences
            filterEnabled = prefs.getBoolean("averagecolor", false) && (!App.preferences.getBoolean("powersaving", false) || !App.preferences.getBoolean(
                    "powercolors", true))

            val defaultColors = ThemeUtils.resolveIntArray(R.attr.default_colors, activity)
            if (filterEnabled) {
                filterColors = defaultColors
            } else {
                filterColors = intArrayOf(App.preferences.getInt("intColor",
                        defaultColors?.getOrNull(0) ?: 0xFF5C88F7.toInt()))
            }

            filterColorFilters = filterColors?.map { ColorUtils.createColorFilter(ColorUtils.darkenColor(it, 0.7f)) }

            filterColorFilters2 = filterColors?.map { ColorUtils.createTintFilter(it) }

            // The current colour and filter are taken at PlayingService.index, so they follow the
            // track position when the palette has several colours.
            if (applyCurrentColor) {
                val q = PlayingService.index
                colorIndex = getFilterColor(q)
                colorFilter = getColorFilter(q)
            }

            // These thresholds feed getAverageColor; before the first initColors call they are all
            // 0.
            filterEdgeSaturation = ThemeUtils.resolveFloat(R.attr.filter_edge_saturation, activity)
            filterMaxAdditional = ThemeUtils.resolveFloat(R.attr.filter_max_additional_value, activity)
            filterMinValue = ThemeUtils.resolveFloat(R.attr.filter_min_value, activity)
        }

        /**
         * In single-colour mode the list has one entry, so every position maps to index 0.
         */
        fun getColorFilter(position: Int): ColorFilter {
            return filterColorFilters2!![wrapIndex(position, filterColorFilters2!!.size)]
        }

        fun getDimmedColorFilter(position: Int): ColorFilter {
            return filterColorFilters!![wrapIndex(position, filterColorFilters!!.size)]
        }

        fun createColorHolder(position: Int): ColorHolder {
            return ColorHolder(null, getFilterColor(position), null)
        }

        /**
         * A visibility of 0 means show (alpha 1); any other value means hide (alpha 0). Children
         * already at the target alpha are skipped. Animated shows start from the current alpha and
         * hides from 1, all played together over 200 ms; no set is started when nothing changes.
         */
        fun animateChildrenAlpha(visibility: Int, animate: Boolean, vp: ViewGroup) {
            val childCount = vp.childCount

            val animators: MutableList<Animator>? = if (animate) ArrayList() else null
            for (i in 0 until childCount) {
                val child = vp.getChildAt(i)

                val alpha = if (visibility == 0) 1f else 0f
                val start = if (visibility == 0) child.alpha else 1f
                if (child.alpha != alpha) {
                    if (animate) {
                        val alphaAnim = ObjectAnimator.ofFloat(child,
                                "alpha", start, alpha)
                        animators!!.add(alphaAnim)
                    } else {
                        child.alpha = alpha
                    }
                }
            }

            if (animate && animators!!.size > 0) {
                val as_ = AnimatorSet()
                as_.playTogether(animators)
                as_.duration = 200
                as_.start()
            }
        }

        /**
         * Looks the system dimension up by name; if it is missing or not positive, the 35 dp
         * default is used.
         */
        fun getStatusBarHeight(res: Resources): Int {
            val resourceId = res.getIdentifier("status_bar_height", "dimen", "android")
            val sbHeight = if (resourceId > 0) res.getDimensionPixelSize(resourceId) else 0

            return if (sbHeight <= 0) {
                defaultStatusBarHeight()
            } else sbHeight
        }

        /**
         * Returns the theme's action-bar drawable if there is one, otherwise a ColorDrawable of
         * the theme colour; initStatusBar takes its colour only in the ColorDrawable case.
         */
        fun getActionBarBackground(activity: Activity): Drawable {
            val bitmapDrawable = ThemeUtils.resolveDrawable(R.attr.list_action_bar, activity)
            return bitmapDrawable ?: ColorDrawable(
                    ThemeUtils.resolveColor(R.attr.action_bar_background, activity))
        }

        // The root of the activity's own layout
        fun rootView(activity: Activity): View? = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

        /**
         * Looks up the platform's action-bar container by its resource name; the result is null
         * when the decor view has no such view.
         */
        fun getActionBarContainer(activity: Activity): View? {
            return activity.window.decorView.findViewById(activity.resources.getIdentifier("action_bar_container", "id", "android"))
        }

        /**
         * Uses the edge-saturation, max-additional and min-value thresholds that initColors last
         * loaded.
         */
        fun getAverageColor(b: Bitmap): Int {
            return ColorUtils.getAverageColor(b, filterEdgeSaturation, filterMaxAdditional, filterMinValue)
        }
    }
}

private fun createStatusBarTint(activity: Activity) = AppUtils.createColorPicker(activity)

/**
 * The dispatch in onMessageReceived reads the event's name as its action and its bundle as its
 * extras.
 */
private val MessageEvent.action: String get() = name

private val MessageEvent.extras: Bundle get() = bundle
