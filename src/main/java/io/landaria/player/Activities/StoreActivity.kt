/*
 * Runs a store screen that lists theme entries with a banner pager above them, and tracks each
 * entry's install, download and purchase state. Store data comes first from the ViewModel or a
 * cache reader and then from the network. Each load goes through onStoreDataLoaded, which stores
 * the data, rebinds the list and banners, and loads prices the first time. Prices and purchase
 * results arrive through loadPrices callbacks, the purchase checker's LiveData subjects and
 * activity results, and all of them write into purchasedPrices and purchasedSkus before rebinding
 * rows. A package broadcast receiver and EventBus messages trigger further refreshes, and deep
 * links or extras open an entry, waiting in pendingAction until data exists.
 */
package io.landaria.player.Activities

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import com.zanlabs.widget.infiniteviewpager.InfiniteViewPager
import com.zanlabs.widget.infiniteviewpager.indicator.CirclePageIndicator
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.Banner
import io.landaria.player.Apis.models.StoreData
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Apis.models.findPrice
import io.landaria.player.Apis.models.formatAmount
import io.landaria.player.Apis.models.getPackageVersionCode
import io.landaria.player.Apis.models.priceFromPurchase
import io.landaria.player.App
import io.landaria.player.Datas.DataViewModel
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.enums.LicenseChecker
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.StatusBarHelper
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.SystemBarTinter
import io.landaria.player.MainActivity
import io.landaria.player.Utils.Async
import androidx.core.content.ContextCompat
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.menu.SourceRegistry
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

open class StoreActivity : BaseActivity() {

    /**
     * Created in onCreate before any data is loaded; its subjects and callbacks update
     * purchasedPrices and purchasedSkus, and the adapter asks it to track premium SKUs while
     * binding.
     */
    private lateinit var purchaseChecker: GooglePlayPurchaseChecker

    /**
     * Stays null until the first load reaches onStoreDataLoaded; the adapters, loadPrices and
     * reloadStoreData dereference it with !!, so they may only run after that.
     */
    var storeData: StoreData? = null
    /**
     * Built on the first reloadStoreData call. loadStoreData's error handler shows the error views
     * only while this is still null, that is, while nothing is on screen yet.
     */
    var adapter: StoreAdapter? = null
    lateinit var progressBar: ProgressBar
    lateinit var recyclerView: RecyclerView
    lateinit var viewPager: InfiniteViewPager
    lateinit var indicator: CirclePageIndicator
    lateinit var errorTitle: TextView
    lateinit var tryAgainView: TextView
    lateinit var bannerAdapter: BannerAdapter
    /**
     * Holds at most one deferred action from openThemeAfterLoad; a second call before data arrives
     * replaces the first. reloadStoreData runs and clears it.
     */
    private var pendingAction: (() -> Unit)? = null

    // Invoked once after the price or purchase state of an entry has been updated
    var afterPurchaseAction: (() -> Unit)? = null

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    lateinit var packageReceiver: BroadcastReceiver
    /**
     * Maps an entry id to the shared download-progress stream for that entry, not to a price. An
     * id stays in the map only until its stream finishes, so containsKey tells installStateBinder
     * that a download is still running.
     */
    val priceCache = hashMapOf<String, Observable<Int>>()
    /**
     * Maps an entry id to either the marker "purchased" or a formatted price string.
     * onStoreDataLoaded starts loadPrices only while this map is empty, and a paid row with no
     * value here shows the loading button.
     */
    val purchasedPrices = hashMapOf<String, String>()
    val purchasedSkus: MutableList<String> = ArrayList()

    /**
     * Its urls are passed to observeUpdateProgress when a download stream is created.
     */
    val apkUrlsHolder = ApkUrlsHolder()

    /**
     * The callback gets the changed package name. A plugin package can change the theme and the
     * set of entries, so the whole store is rebound: once at once with the current data and again
     * when refreshStoreData's cache read returns. Any other package only rebinds rows listing it
     * in packageNames, so their install, update or apply button is recomputed.
     */
    private fun registerPackageReceiver() {
        packageReceiver = registerPackageReceiver { packageName ->
            if (SourceRegistry.pluginPackages.any { it == packageName }) {
                App.instance.reloadThemeIfChanged()
                refreshStoreData()
                storeData?.let {
                    onStoreDataLoaded(it)
                }
            } else {
                storeData?.entries?.forEachIndexed { i, entry ->
                    if (packageName in entry.packageNames) {
                        adapter?.notifyItemChanged(i)
                    }
                }
            }
        }
    }

    /**
     * Sizes the banner pages. On phones in portrait the margin is dpToPx(-11) and the padding is
     * dpToPx(8). In landscape, for example with a 1200 px wide screen, the margin loses 600 and
     * the padding gains 300. On a tablet in landscape, with 1800 px, the margin loses 1200 and the
     * padding gains 600. Each page is the screen width minus twice the padding, and BannerAdapter
     * applies the same padding inside every page.
     */
    fun setupViewPager() {
        var margin = ThemeUtils.dpToPx(-11)
        var padding = ThemeUtils.dpToPx(8)
        val screenWidth = ThemeUtils.getScreenWidth(windowManager)
        val isTablet = ThemeUtils.isTablet()

        if (ThemeUtils.isLandscape() || isTablet) {
            var width: Int
            if (isTablet && ThemeUtils.isLandscape()) {
                width = screenWidth
                width = (width / 1.5f).toInt()
                margin -= width

                width = screenWidth / 3
                padding += width
            } else {
                margin -= screenWidth / 2
                padding += screenWidth / 4
            }
        }

        val width = screenWidth - padding * 2
        viewPager.pageMargin = margin
        // Fixes the banner aspect ratio; a 1000 px wide page gets a height of 489 px.
        val height = (width * 0.4893f).toInt()

        with(ViewUtils) { viewPager.setHeight(height) }

        // The adapter starts empty; reloadStoreData fills it once data is loaded.
        bannerAdapter = BannerAdapter(emptyList(), padding, width, height)

        viewPager.setAutoScrollTime(5000L)
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = bannerAdapter
        indicator.setViewPager(viewPager)

        // Lets the header containing the pager scroll with the list. Needs recyclerView to be
        // assigned already, which onCreate does before calling this method.
        val header = findViewById<RecyclerViewHeader>(R.id.header)
        header.attachTo(recyclerView)

        recyclerView.setHasFixedSize(true)
    }

    /**
     * Fetches the store from the API and maps it with StoreDataMapper. The subscription is
     * disposed on ON_DESTROY, so callbacks never reach a destroyed activity.
     */
    fun loadStoreData() {
        LandariaApi.apiService.store().map(StoreDataMapper)
                .applySchedulers()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .doOnNext {
                    // Runs before the success handler, so the spinner is hidden for each emitted
                    // value.
                    progressBar.visibility = View.GONE
                }
                .subscribe({ data ->
                    errorTitle.visibility = View.GONE
                    tryAgainView.visibility = View.GONE
                    // Network data replaces any cached data that is already shown.
                    onStoreDataLoaded(data)
                }, { throwable ->
                    if (adapter == null) {
                        if (adapter != null) {
                            adapter = null
                            recyclerView.adapter = null
                            storeData = null
                            @Suppress("UNCHECKED_CAST")
                            (ViewModelProviders.of(this).get(DataViewModel::class.java) as DataViewModel<StoreData>).value = null
                            bannerAdapter.setBanners(emptyList())
                            viewPager.visibility = View.GONE
                            indicator.visibility = View.GONE
                        }
                        progressBar.visibility = View.GONE
                        errorTitle.visibility = View.VISIBLE
                        tryAgainView.visibility = View.VISIBLE
                        errorTitle.text = Errors.getErrorMessage(throwable)
                        CrashReporter.recordException(throwable)
                        // Retrying resets the views to the loading state and calls this method
                        // again, which subscribes anew with the same error handling.
                        tryAgainView.setOnClickListener {
                            errorTitle.visibility = View.GONE
                            tryAgainView.visibility = View.GONE
                            progressBar.visibility = View.VISIBLE
                            loadStoreData()
                        }
                    }
                })
    }

    /**
     * Only entries with a non-empty inAppId take part in the SKU lookup, and all entries are
     * passed along so the callbacks can get the matching entry. The first callback marks an entry
     * as bought, and the second gives it a display price.
     */
    fun loadPrices() {
        val skuList = storeData!!.entries.filter {
            !it.inAppId.isNullOrEmpty()
        }.mapNotNull { it.inAppId }

        val entries = storeData!!.entries
        loadPrices(
            this, skuList, entries, { data, skuDetails ->
                purchasedPrices[data.id] = "purchased"

                if (skuDetails && data.inAppId != null) {
                    purchasedSkus.add(data.inAppId)
                }

                // The one-shot hook runs and is cleared, so it fires for the first update to
                // arrive only.
                afterPurchaseAction?.invoke()
                afterPurchaseAction = null
                adapter?.notifyItemChanged(storeData!!.entries.indexOf(data))
            }, { data, price, _, _ ->
                purchasedPrices[data.id] = price?.let { formatAmount(it) } ?: formatAmount(findPrice(data.pricesFromSite))
                if (data.inAppId != null) {
                    purchasedSkus.remove(data.inAppId)
                }

                afterPurchaseAction?.invoke()
                afterPurchaseAction = null
                adapter?.notifyItemChanged(storeData!!.entries.indexOf(data))
            }, purchaseChecker)
    }

    /**
     * On the first call this creates the adapter with stable ids (hashes of entry ids) and
     * attaches it. Later calls only ask for a full rebind, because the adapter reads storeData on
     * each bind.
     */
    fun reloadStoreData() {
        if (adapter == null) {
            adapter = StoreAdapter()
            adapter!!.setHasStableIds(true)
            recyclerView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }

        // Banner work is posted to the pager's queue, so it runs after the current call returns;
        // pendingAction below therefore runs before the banners are set.
        viewPager.post {
            // Banners of premium-only entries are hidden from users who already have premium
            val banners = storeData!!.banners

            // Works as a filter. Banners whose name matches no entry id are always kept.
            val filterBanners = banners.mapNotNullTo(arrayListOf()) { banner ->
                val entryData = storeData!!.entries.find { it.id == banner.name }

                val hiddenForPremium = entryData?.type == "for_paid_player" &&
                        LicenseChecker.isLicensed(App.instance.license)

                if (hiddenForPremium) {
                    null
                } else {
                    banner
                }
            }

            // setBanners does not notify by itself, so the explicit notify is needed.
            bannerAdapter.setBanners(filterBanners)
            bannerAdapter.notifyDataSetChanged()


            if (filterBanners.isEmpty()) {
                viewPager.visibility = View.GONE
                indicator.visibility = View.GONE
            } else {
                viewPager.visibility = View.VISIBLE

                // Move to the last page and back to the first one
                viewPager.post {
                    viewPager.setCurrentItem(filterBanners.size - 1, false)
                    viewPager.setCurrentItem(0, false)
                }

                viewPager.startAutoScroll()
            }
        }

        // Runs any deep-link or extras request that was waiting for data, and then clears it so it
        // runs only once.
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * Does nothing until some data has been loaded. Otherwise it reads the cache again and rebinds
     * with the result; a failure is only reported.
     */
    fun refreshStoreData() {
        if (storeData != null) {
            Async.fromCallable(StoreDataCacheReader)
                    .subscribe({
                        onStoreDataLoaded(it)
                    }, {
                        CrashReporter.recordException(it)
                    })
        }
    }

    /**
     * Gives one shared progress stream per entry. Rebinding a row, which happens after every
     * notifyItemChanged, therefore subscribes to the running download instead of starting another
     * one. doFinally removes the cache entry on completion, error or disposal, so a later call
     * starts a fresh download. share() keeps one upstream while at least one subscriber is
     * attached.
     */
    fun downloadProgress(entry: StoreEntryData): Observable<Int> {
        var observable = priceCache[entry.id]
        if (observable == null) {
            observable = observeUpdateProgress(apkUrlsHolder.urls, entry.id)
                    .doFinally {
                        priceCache.remove(entry.id)
                    }
                    .applySchedulers()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .share()
            priceCache[entry.id] = observable
        }
        return observable
    }

    /**
     * When SourceRegistry is disabled, the entry with id "vk" is removed from the list that is
     * passed in, before the data is stored anywhere. The data is also put into the DataViewModel
     * so that onCreate can reuse it after recreation.
     */
    fun onStoreDataLoaded(data: StoreData) {
        if (!SourceRegistry.enabled) {
            val vkEntry = data.entries.find { it.id == "vk" }
            if (vkEntry != null) {
                data.entries.remove(vkEntry)
            }
        }
        storeData = data
        @Suppress("UNCHECKED_CAST")
        (ViewModelProviders.of(this).get(DataViewModel::class.java) as DataViewModel<StoreData>).value = data
        reloadStoreData()
        // Prices are requested only while no price or purchase state is known yet, so later
        // reloads keep the existing values.
        if (purchasedPrices.size == 0) {
            loadPrices()
        }
    }

    /**
     * Finds an entry whose id or one of whose package names equals packageName and opens its
     * detail screen for result 270, passing the apply flag. If no entry matches, nothing happens.
     * Without data yet, the lookup waits in pendingAction.
     */
    fun openThemeAfterLoad(packageName: String, apkName: String?, apply: Boolean) {
        val openEntry = { entry: StoreEntryData, applyAfterInstall: Boolean ->
            startActivityForResult(Intent(this, StoreEntryActivity::class.java)
                    .putExtra("icon", entry)
                    .putExtra("theme_apply", applyAfterInstall), 270)
        }
        val openTheme = {
            val entry = storeData!!.entries.find { it.id == packageName || packageName in it.packageNames }
            if (entry != null) {
                openEntry(entry, apply)
            }
        }
        if (storeData != null) {
            openTheme()
        } else {
            pendingAction = {
                openTheme()
            }
        }
    }

    /**
     * Accepts links with scheme "dropp" and host "player" whose second path segment is "item". The
     * third segment is the package name, the optional fourth the apk name, and a fifth equal to
     * "apply" sets the apply flag. For example, segments [x, item, io.example.theme, file.apk,
     * apply] open io.example.theme with apply set to true.
     */
    fun handleDeepLink(intent: Intent) {
        if (intent.data?.scheme == "dropp") {
            if (intent.data?.host == "player") {
                val pathSegments = intent.data?.pathSegments
                if (pathSegments != null && pathSegments.getOrNull(1) == "item") {
                    if (pathSegments.size >= 3) {
                        val packageName = pathSegments[2]
                        val apkName = pathSegments.getOrNull(3)
                        val isApplyExist = pathSegments.getOrNull(4) == "apply"

                        openThemeAfterLoad(packageName, apkName, isApplyExist)
                    }
                }
                // Runs whenever the host matches, even if the path did not, so getIntent no longer
                // returns the link afterwards.
                this.intent = Intent()
            }
        }
    }

    /**
     * Handles results from the entry detail screen, which every store request starts with code
     * 270. A successful result that carries an entry marks it as purchased. The Google Play flag
     * decides whether its SKU is tracked as owned or untracked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        if (requestCode == 270) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    storeData?.let { storeData ->
                        val storeEntry = intent.getParcelableExtra<StoreEntryData>("icon")

                        val isGooglePlayPurchased = intent.getBooleanExtra("is_google_play_purchased", false)
                        when {
                            isGooglePlayPurchased && storeEntry.inAppId != null -> {
                                purchasedSkus.add(storeEntry.inAppId)
                                purchaseChecker.trackSku(storeEntry.inAppId, true)
                            }

                            else -> {
                                // This branch needs a non-null inAppId because of the !!.
                                purchaseChecker.untrackSku(storeEntry.inAppId!!)
                                purchasedSkus.remove(storeEntry.inAppId)
                            }
                        }

                        // Set for both branches, so the row is bound as owned afterwards.
                        purchasedPrices.put(storeEntry.id, "purchased")
                    }
                }
            }

            // Runs for any result code for 270, so the rows pick up installs made on the detail
            // screen.
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * When the store is the only activity in its task, for example when it is opened from a link,
     * back leads to MainActivity instead of leaving the app.
     */
    override fun onBackPressed() {
        if (isTaskRoot) {
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Window flags and the background are set before super.onCreate and setContentView. The views
     * are then looked up and the purchase observers attached, before any data is loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        var navMenuHelper: SystemBarTinter? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    StatusBarHelper.setLightStatusBar(this.window, false)
                }
                // Only created on Lollipop and later; below that the status bar is just made
                // translucent.
                navMenuHelper = SystemBarTinter.create(this, R.array.navbar_store_color)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }

        window.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.store_background)))

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_store)

        SystemBarTinter.applyToView(this, keepView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)

        if (navMenuHelper != null) {
            navMenuHelper.addViewInsets(findViewById<View>(R.id.root))
        }

        findViewById<View>(R.id.back_button).setOnClickListener {
            onBackPressed()
        }

        recyclerView = findViewById(R.id.recyclerView)

        // Phones in portrait get a single-column list. Other cases get a grid with 3 columns on
        // wide tablets and 2 otherwise, and the same span count goes to the spacing decoration.
        if (!ThemeUtils.isTablet() && !ThemeUtils.isLandscape()) {
            val layoutManager = LinearLayoutManager(this)
            recyclerView.layoutManager = layoutManager
            val decoration = SpaceItemDecoration(-ThemeUtils.dpToPx(7), 1)
            recyclerView.addItemDecoration(decoration)
        } else {
            val spanCount: Int =
                if (ThemeUtils.isTablet() && ThemeUtils.isWideScreen())
                    3
                else
                    2

            val layoutManager = GridLayoutManager(this, spanCount)
            recyclerView.layoutManager = layoutManager

            val decoration = SpaceItemDecoration(-ThemeUtils.dpToPx(7), spanCount)
            recyclerView.addItemDecoration(decoration)
        }

        progressBar = findViewById(R.id.progressBar)
        errorTitle = findViewById(R.id.textErrorTitle)
        tryAgainView = findViewById(R.id.textTryAgain)
        viewPager = findViewById(R.id.viewPager)
        indicator = findViewById(R.id.indicator)

        errorTitle.visibility = View.GONE
        tryAgainView.visibility = View.GONE

        // Must follow the view lookups above, since it uses viewPager, indicator and recyclerView.
        setupViewPager()

        purchaseChecker = GooglePlayPurchaseChecker.create(this).apply {
            // Runs on activation: it records the premium SKU and stores the license in App. It
            // then posts ".license_resolved", which onMessageReceiver turns into a rebind. A
            // license that LicenseChecker does not accept makes this throw.
            licenseSubject.observe(this@StoreActivity, Observer {
                AppLogger.debug("#Billing StoreActivity playerWasActivated")

                purchasedSkus.add("dropp_premium")

                val license = GooglePlayPurchaseChecker.playerLicense
                if (!LicenseChecker.isLicensed(license)) {
                    throw IllegalStateException()
                }

                App.instance.license = license

                EventBus.getDefault().post(ArgsBuilder(".license_resolved"))
            })

            // Runs on deactivation: it drops the premium SKU and reports license state 0 to the
            // checker.
            skuDetailsSubject.observe(this@StoreActivity, Observer {
                AppLogger.debug("#Billing StoreActivity playerWasDeactivated")
                purchasedSkus.remove("dropp_premium")

                purchaseChecker.onLicenseResolved(0)
            })

            // Marks each reported SKU's entry as purchased and rebinds its row. If the data is not
            // loaded, or a SKU has no matching entry, the return stops processing the rest of the
            // list.
            skusSubject.observe(this@StoreActivity, Observer { skus ->
                if (skus != null) {
                    for (sku in skus) {
                        AppLogger.debug("#Billing StoreActivity themeWasActivated")
                        storeData?.entries?.let { data ->
                            data.find { it.inAppId == sku }?.let { entry ->
                                purchasedPrices[entry.id] = "purchased"

                                afterPurchaseAction?.invoke()
                                afterPurchaseAction = null
                                adapter?.notifyItemChanged(storeData!!.entries.indexOf(entry))
                                purchasedSkus.add(sku)

                            } ?: return@Observer
                        } ?: return@Observer
                    }
                }
            })

            // Each pair holds a SKU and an optional purchase. "dropp_all_inclusive" reports
            // license state 1. A matching entry gets a price derived from the purchase and its
            // saleInApp, or else the site price. As above, an unmatched SKU stops the loop.
            purchasesSubject.observe(this@StoreActivity, Observer { skus ->
                if (skus != null) {
                    for ((first, second) in skus) {
                        AppLogger.debug("#Billing StoreActivity themeWasDeactivated, sku = $first")
                        if (first == "dropp_all_inclusive") {
                            purchaseChecker.onLicenseResolved(1)
                        }

                        storeData?.entries?.let { data ->
                            data.find { it.inAppId == first }?.let { entry ->
                                purchasedPrices[entry.id] =
                                        second?.let { priceFromPurchase(it, entry.saleInApp) }?.let { formatAmount(it) }
                                                ?: formatAmount(findPrice(entry.pricesFromSite))

                                afterPurchaseAction?.invoke()
                                afterPurchaseAction = null
                                adapter?.notifyItemChanged(storeData!!.entries.indexOf(entry))
                                purchasedSkus.remove(first)

                            } ?: return@Observer
                        } ?: return@Observer
                    }
                }
            })
        }

        // Reuses data kept by the ViewModel across recreation; the cast succeeds only for a
        // StoreData value or null.
        storeData = ViewModelProviders.of(this).get(DataViewModel::class.java).value as StoreData?

        if (storeData == null) {
            // Cached data is shown first, then the network is asked anyway. If the cache read
            // fails, the spinner shows until the network answers.
            Observable.fromCallable(StoreDataCacheReader)
                    .applySchedulers()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe({
                        onStoreDataLoaded(it)
                        loadStoreData()
                    }, {
                        progressBar.visibility = View.VISIBLE
                        loadStoreData()
                    })
        } else {
            reloadStoreData()
            loadStoreData()
        }

        // Registered after the data load starts; onDestroy unregisters both the receiver and the
        // EventBus.
        registerPackageReceiver()

        EventBus.getDefault().register(this)


        if (intent != null) {
            // Only ACTION_VIEW intents with data are treated as links. Otherwise a "theme_name"
            // extra opens that entry, and the apply flag defaults to true when absent.
            if (intent.getData() != null && (intent.action == Intent.ACTION_VIEW)) {
                handleDeepLink(intent)
            } else {
                val storePackageName = intent.getStringExtra("theme_name")
                if (!storePackageName.isNullOrEmpty()) {
                    val autoApply = intent.getBooleanExtra("theme_apply", true)

                    openThemeAfterLoad(storePackageName, null, autoApply)
                }
            }
        }
    }

    /**
     * Undoes the two registrations made at the end of onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(packageReceiver)
        EventBus.getDefault().unregister(this)
    }

    /**
     * ".license_resolved" is posted by this activity's own license observer and rebinds only once
     * the list exists. ".theme_applied" closes the store through the back handling, and
     * ".vk_plugin_changed" rereads the cache.
     */
    @Subscribe
    fun onMessageReceiver(message: ArgsBuilder) {
        when (message.name) {
            ".license_resolved" -> {
                if (adapter != null) {
                    reloadStoreData()
                }
            }

            ".theme_applied" -> onBackPressed()

            ".vk_plugin_changed" -> refreshStoreData()
        }
    }

    /**
     * New intents are only checked for links; "theme_name" extras are read in onCreate alone.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            handleDeepLink(intent)
        }
    }

    /**
     * Looks up each row's views once, so binding does not repeat findViewById.
     */
    class StoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: SimpleDraweeView = view.findViewById(R.id.imageIcon)
        val title: TextView = view.findViewById(R.id.textTitle)
        val horizontalList: RecyclerView = view.findViewById(R.id.recyclerHorizontal)
        val category: TextView = view.findViewById(R.id.textCategory)
        val badge: TextView = view.findViewById(R.id.textBadge)
        val badgeContainer: ViewGroup = view.findViewById(R.id.containerBadge)
        val badgeIcon: SimpleDraweeView = view.findViewById(R.id.iconBadge)
        val installButton: TextView = view.findViewById(R.id.textInstall)
        val frame: View = view.findViewById(R.id.frameClickTitle)
        val downloadLeft: TextView = view.findViewById(R.id.textDownloadLeft)
        val downloadRight: TextView = view.findViewById(R.id.textDownloadRight)
        val progress: ProgressBar = view.findViewById(R.id.progressBar)

        init {
            view.findViewById<View>(R.id.infoNbo)
        }
    }

    /**
     * Reads storeData on every call instead of keeping its own copy, so notifying is enough after
     * storeData changes. It is created only once data exists.
     */
    inner class StoreAdapter : RecyclerView.Adapter<StoreViewHolder>() {

        val activity: StoreActivity
            get() = this@StoreActivity

        /**
         * Shared by every row's horizontal screenshot list, so screenshot views can be reused
         * across rows.
         */
        private val sharedPool = RecyclerView.RecycledViewPool()

        override fun getItemCount(): Int {
            return storeData!!.entries.size
        }

        override fun getItemId(position: Int): Long {
            return storeData!!.entries[position].id.hashCode().toLong()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreViewHolder {
            val itemView = layoutInflater.inflate(R.layout.item_store_entry, parent, false)
            val holder = StoreViewHolder(itemView)

            holder.horizontalList.layoutManager = LinearLayoutManager(this@StoreActivity, LinearLayoutManager.HORIZONTAL, false)
            holder.horizontalList.setHasFixedSize(true)
            holder.horizontalList.setRecycledViewPool(sharedPool)

            return holder
        }

        override fun onBindViewHolder(holder: StoreViewHolder, position: Int) {
            val storeEntryData = storeData!!.entries[position]

            // The progress callback compares this tag with the position it captured, to skip
            // updates for a holder that now shows another entry.
            holder.itemView.tag = position
            holder.itemView.setOnLongClickListener { true }

            val language = PrefFragment.languageCode

            holder.title.text = extractRightLanguage(storeEntryData.name, language)

            val icon = storeEntryData.icon

            // Decodes the icon at its display size instead of full resolution; setOldController
            // lets Fresco reuse the holder's previous controller.
            val size = resources.getDimensionPixelSize(R.dimen.store_entry_icon_size)
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(icon))
                    .setResizeOptions(ResizeOptions.forSquareSize(size))
                    .build()

            val controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(holder.icon.controller)
                    .setControllerListener(BaseControllerListener<ImageInfo>())
                    .build()

            holder.icon.controller = controller

            val screenshotHeight = resources.getDimensionPixelSize(R.dimen.store_list_screenshot_height)
            // Screenshot thumbnails are 0.564 times as wide as they are high; a height of 300 px
            // gives 169 px.
            holder.horizontalList.adapter = CoverAdapter(
                    storeEntryData.screenshots.buildUrls(language),
                    R.layout.item_screenshot_store_entry,
                    storeEntryData.screenshots.buildSmallUrls(language),
                    ResizeOptions.forDimensions((screenshotHeight * 0.564f).toInt(), screenshotHeight)!!,
                    ThemeUtils.dpToPx(7))

            // Entries without a known category get no label and no outline.
            val categoryData = storeData!!.categories.find { it.id == storeEntryData.categoryId }
            if (categoryData != null) {
                val categoryColor = Color.parseColor(categoryData.color)
                holder.category.text = extractRightLanguage(categoryData.name, language)
                holder.category.setTextColor(categoryColor)

                val background = GradientDrawable()
                background.setStroke(ThemeUtils.dpToPx(1), categoryColor)
                background.setColor(Color.TRANSPARENT)
                background.cornerRadius = ThemeUtils.dpToPx(8f).toFloat()

                holder.category.setBackgroundDrawable(background)
            } else {
                holder.category.text = null
                holder.category.setBackgroundDrawable(null)
            }

            // Badges are matched by id as well; without a match the whole badge container is
            // hidden and its icon cleared.
            val badgeData = storeData!!.badges.find { it.id == storeEntryData.badgeId }
            if (badgeData != null) {
                holder.badge.text = extractRightLanguage(badgeData.label, language)

                val background = GradientDrawable()
                background.setColor(Color.parseColor(badgeData.color))
                background.cornerRadius = ThemeUtils.dpToPx(10f).toFloat()

                holder.badgeIcon.setImageURI(badgeData.icon)
                holder.badgeContainer.setBackgroundDrawable(background)

                holder.badgeContainer.visibility = View.VISIBLE
            } else {
                holder.badge.text = null
                holder.badgeIcon.setImageURI(null as String?)

                holder.badgeContainer.visibility = View.GONE
            }

            // Premium-only entries send users without a license to BuyActivity; every other case
            // opens the entry detail screen for result 270.
            holder.frame.setOnClickListener {
                val allowPaidPlayerFeature = storeEntryData.type == "for_paid_player"
                val isRealPlayerPlaying = !LicenseChecker.isLicensed(App.instance.license)

                if (allowPaidPlayerFeature && isRealPlayerPlaying) {
                    startActivity(Intent(this@StoreActivity, BuyActivity::class.java)
                            .putExtra("source", AnalyticsEvents.BuySource.STORE.value))
                } else {
                    startActivityForResult(Intent(this@StoreActivity, StoreEntryActivity::class.java)
                            .putExtra("icon", storeEntryData), 270)
                }

            }

            // Shows the install button in the colour of the entry's category
            val installButtonBinder = { textRes: Int ->
                val buttonColor = if (categoryData != null) Color.parseColor(categoryData.color)
                else ContextCompat.getColor(this@StoreActivity, R.color.store_button_buy_text)
                holder.installButton.visibility = View.VISIBLE
                holder.installButton.setBackgroundDrawable(createRoundedBackground(buttonColor, resources.getDimension(R.dimen.store_bg_corner_radius)))
                holder.installButton.setTextColor(Color.WHITE)
                holder.installButton.setText(textRes)
            }

            // Shows either the progress views or the install button, never both.
            val progressVisibilityBinder = { visible: Boolean ->
                val visibility = if (visible) View.VISIBLE else View.GONE
                holder.progress.visibility = visibility
                holder.downloadLeft.visibility = visibility
                holder.downloadRight.visibility = visibility
                holder.installButton.visibility = if (visible) View.GONE else View.VISIBLE
            }

            // Each bind starts a new subscription to the shared stream. Both error and completion
            // rebind the row, so installStateBinder can show the new install state.
            val startDownloadBinder = {
                progressVisibilityBinder(true)
                downloadProgress(storeEntryData).subscribe({ percent ->
                    // The holder may already show another entry
                    if (holder.itemView.tag == position) {
                        holder.progress.progress = percent
                    }
                }, {
                    notifyItemChanged(position)
                }, {
                    notifyItemChanged(position)
                })
            }

            val updateActionBinder = {
                installButtonBinder(R.string.store_update)
                holder.installButton.setOnClickListener {
                    startDownloadBinder()
                }
            }

            // Uses the first of the entry's package names that is installed. A running download
            // takes priority. Then it shows Install when nothing is installed, Update when
            // isThemeFresh rejects the installed version code, and Apply otherwise.
            val installStateBinder = {
                val installedPackage = storeEntryData.packageNames.mapNotNull { packageName ->
                    try {
                        packageManager.getPackageInfo(packageName, 0)
                    } catch (e: PackageManager.NameNotFoundException) {
                        null
                    }
                }.firstOrNull()

                when {
                    priceCache.containsKey(storeEntryData.id) -> startDownloadBinder()

                    installedPackage == null -> {
                        installButtonBinder(R.string.store_install)
                        holder.installButton.setOnClickListener {
                            startDownloadBinder()
                        }
                    }

                    !isThemeFresh(installedPackage.packageName, installedPackage.versionCode) -> updateActionBinder()

                    else -> {
                        installButtonBinder(R.string.store_apply)
                        holder.installButton.setOnClickListener {
                            startActivityForResult(Intent(this@StoreActivity, StoreEntryActivity::class.java)
                                    .putExtra("icon", storeEntryData), 270)
                        }
                    }
                }
            }

                // Chooses the button by entry type. Free entries go straight to the install state.
                // Premium-only entries need a license. Paid entries depend on purchasedPrices, and
                // any other type hides the button.
                when (storeEntryData.type) {
                    "free" -> installStateBinder()

                    "for_paid_player" -> {
                        if (LicenseChecker.isLicensed(App.instance.license)) {
                            // When the checker asks for it, the SKU matching the resolved license
                            // is tracked as owned: "dropp_premium" for Unlocked and
                            // "dropp_all_inclusive" for AllInclusive.
                            if (purchaseChecker.needsLicenseCheck()) {
                                val license = GooglePlayPurchaseChecker.playerLicense
                                if (license == ResolvedLicense.Unlocked) {
                                    purchaseChecker.trackSku("dropp_premium", true)
                                } else if (license == ResolvedLicense.AllInclusive) {
                                    purchaseChecker.trackSku("dropp_all_inclusive", true)
                                }
                            }

                            installStateBinder()
                        } else {
                            // Without a license the premium SKU is tracked as not owned, and the
                            // button leads to BuyActivity.
                            purchaseChecker.trackSku("dropp_premium", false)
                            holder.installButton.setBackgroundResource(R.drawable.store_buy_bg)
                            holder.installButton.setTextColor(ContextCompat.getColor(this@StoreActivity, R.color.store_button_buy_text))
                            holder.installButton.visibility = View.VISIBLE

                            holder.installButton.setText(R.string.store_get_premium)
                            holder.installButton.setOnClickListener {
                                startActivity(Intent(this@StoreActivity, BuyActivity::class.java)
                                        .putExtra("source", AnalyticsEvents.BuySource.STORE.value))
                            }
                        }
                    }

                    "paid" -> {
                        holder.installButton.visibility = View.VISIBLE
                        holder.installButton.setTextColor(ContextCompat.getColor(this@StoreActivity, R.color.store_button_buy_text))

                        val price = purchasedPrices[storeEntryData.id]
                        when {
                            price != null -> {
                                // "purchased" is the marker written by the purchase paths; any
                                // other value is a price and is shown as "Buy" followed by that
                                // price.
                                if (price == "purchased") {
                                    installStateBinder()
                                } else {
                                    holder.installButton.setBackgroundResource(R.drawable.store_buy_bg)
                                    holder.installButton.text = ThemeUtils.getString(R.string.buy) + " " + purchasedPrices[storeEntryData.id]
                                    holder.installButton.setOnClickListener {
                                        startActivityForResult(Intent(this@StoreActivity, StoreEntryActivity::class.java)
                                                .putExtra("icon", storeEntryData), 270)
                                    }
                                }
                            }

                            else -> {
                                // No price is known yet. The inactive look and the empty click
                                // listener also replace any listener left on a recycled holder.
                                holder.installButton.setBackgroundDrawable(createRoundedBackground(ContextCompat.getColor(this@StoreActivity, R.color.store_button_inactive_bg), resources.getDimension(R.dimen.store_bg_corner_radius)))
                                holder.installButton.setText(R.string.store_loading)
                                holder.installButton.setTextColor(ContextCompat.getColor(this@StoreActivity, R.color.store_button_inactive_text))
                                holder.installButton.setOnClickListener { }
                            }
                        }
                    }

                    else ->
                        holder.installButton.visibility = View.GONE
            }
        }
    }

    /**
     * Pages use the padding and size computed in setupViewPager. A banner's image is its own
     * promo, or else the promo of the entry whose id matches the banner name, ignoring case.
     */
    inner class BannerAdapter(private var banners: List<Banner>, private val padding: Int, private val width: Int, private val height: Int) : com.zanlabs.widget.infiniteviewpager.InfinitePagerAdapter() {

        override fun getView(position: Int, convertView: View?, parentContainer: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.store_banner_page, parentContainer, false)
            val imageIcon = view.findViewById<SimpleDraweeView>(R.id.imageIcon)

            view.setPadding(padding, 0, padding, 0)

            val bannerData = banners[position]
            val imageUrl = bannerData.promo ?: storeData!!.entries.find { bannerData.name.equals(it.id, ignoreCase = true) }?.promo

            // The URL is formatted with the current language code before it is loaded at the page
            // size.
            CoverUtils.loadImage(imageUrl?.formatUrl(PrefFragment.languageCode), imageIcon, ResizeOptions.forDimensions(width, height)!!)

            // Applies the same premium gate as the list rows. A banner that matches no entry only
            // reacts when the BuyActivity branch applies.
            imageIcon.setOnClickListener {
                val data = storeData!!.entries.find { bannerData.name.equals(it.id, ignoreCase = true) }

                val allowPaidPlayerFeature = data?.type == "for_paid_player"
                val isRealPlayerPlaying = !LicenseChecker.isLicensed(App.instance.license)

                if (allowPaidPlayerFeature && isRealPlayerPlaying) {
                    startActivity(Intent(this@StoreActivity, BuyActivity::class.java)
                            .putExtra("source", AnalyticsEvents.BuySource.STORE.value))
                } else if (data != null) {
                    startActivityForResult(Intent(this@StoreActivity, StoreEntryActivity::class.java)
                            .putExtra("icon", data), 270)
                }
            }

            return view
        }

        override fun getItemCount(): Int {
            return banners.size
        }

        /**
         * Only swaps the list; callers must notify the adapter themselves, as reloadStoreData
         * does.
         */
        fun setBanners(banners: List<Banner>) {
            this.banners = banners
        }
    }

    companion object {

        /**
         * True when the server's build of a theme is newer than the one installed or downloaded.
         */
        fun latestBuildNumberForTheme(packageName: String, buildNumber: Int): Boolean =
                buildNumber > getPackageVersionCode(packageName)

        /**
         * Version codes below 10000 are compared as they are, and larger ones pass through
         * dropLeadingDigits first. The result is checked against a per-package minimum, and
         * packages that are not listed always count as fresh. For example, redline at version code
         * 30 fails 30 >= 31, so its row offers Update.
         */
        fun isThemeFresh(packageName: String, versionCode: Int): Boolean {
            AppLogger.debug("isThemeFresh versionCode = $versionCode, packageName = $packageName")
            // Long version codes are shortened before they are compared with the minimal versions
            val versionCodeAfterRemoval = if (versionCode < 10000) versionCode
            else dropLeadingDigits(versionCode, 3)
            AppLogger.debug("isThemeFresh versionCodeAfterRemoval = $versionCodeAfterRemoval, packageName = $packageName")

            return when (packageName) {
                "io.landaria.player.skin.redline"    -> versionCodeAfterRemoval >= 31
                "io.landaria.player.skin.flat"       -> versionCodeAfterRemoval >= 13
                "io.landaria.player.skin.material"   -> versionCodeAfterRemoval >= 37
                "io.landaria.player.skin.thegrand"   -> versionCodeAfterRemoval >= 19
                "io.landaria.player.skin.exoblur"    -> versionCodeAfterRemoval >= 26
                else -> true
            }
        }
    }
}
