/*
 * Shows banner and full-screen ads for the main activity, choosing an ad network from remote
 * config and building banner controllers for three kinds of slot: a list banner, a playback
 * banner, and on-demand banners. initAllAds reads the config modes and the network, then
 * initListAds and initListAdView create a controller and put its default view in the container.
 * When the load callback fires, that default view is swapped for the real banner. A failed load
 * retries once on the other network, and if the retry is not allowed it falls back to the default
 * view. The class observes the activity lifecycle to pause, resume and drop controllers.
 * loadAdView adds banners tied to other lifecycle owners and queues requests that arrive before a
 * network is known.
 */
package io.landaria.player.Helpers.ad

import android.annotation.SuppressLint
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdRequest
import com.squareup.moshi.Types
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.App
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.Services.PlayingService
import io.landaria.player.ThemeHelper
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.SystemUtils
import io.landaria.player.menu.SourceRegistry
import java.util.ArrayList

/**
 * Constructing an instance registers it on the activity lifecycle in init, so it receives events
 * without further setup; release is the only place that unregisters it.
 */
class AdController(private val activity: AbsMainActivity) : GenericLifecycleObserver {
    /**
     * Epoch milliseconds of the last interstitial show; restoreInterstitial reloads it from
     * preferences and isInterstitialDelayPassed compares it with interstitialTimeout.
     */
    private var interstitialLastShowTime: Long = 0

    /**
     * Read once on first access; when SourceRegistry.enabled the configured gap is halved, so a
     * configured 60000 becomes 30000 ms.
     */
    val interstitialTimeout: Long by lazy {
        ThemeHelper.remoteConfig().getLong("ads_fullscreen_min_interval").let { delay ->
            if (SourceRegistry.enabled) (delay / 2) else delay
        }
    }

    /**
     * Remote-config list mode; 5 makes the list banner native, selects the mode-5 ad unit in
     * createBannerController and removes retries through maxListRetries.
     */
    private var adBannerListMode = 0
    private var listBannerController: AdBannerController? = null
    private var playbackBannerController: AdBannerController? = null
    private var listAdView: View? = null

    private var interstitialPresenter: AdPresenter? = null

    private val maxListRetries: Int get() = if (adBannerListMode != 5) 1 else 0
    private var listRequestRetries: Int = 0
    /**
     * Passed as the mode to createBannerController and initAdView for the list banner; set by
     * computeListRequestLimit in initAllAds.
     */
    private var listRequestLimit: Int = 0

    /**
     * Remote-config playback mode: 0 disables playback ads in mayInitPlaybackAds, 2 marks the
     * banner native and disables retries, 3 selects the Facebook controller.
     */
    private var playbackAdsMode = 0

    /**
     * Heights reported by the last successful load; 0 means only a default view (or nothing) is
     * shown, which isListBannerEmpty and isPlaybackBannerEmpty rely on.
     */
    private var listBannerHeight: Int = 0
    private var playbackBannerHeight: Int = 0

    private var playbackAdView: View? = null

    private var adNetwork: String? = null

    /**
     * True in list mode 5; a native list view is never removed from bannerContainer when replaced
     * or when its load fails.
     */
    var isListNative: Boolean = false
        private set
    var isPlaybackNative: Boolean = false
        private set

    private var playbackRetries: Int = 0

    /**
     * Owners passed to loadAdView that carry loadLifecycleObserver; kept so release can detach it
     * from each of them.
     */
    private var lifecycleObservers: MutableList<LifecycleOwner>? = null

    private var requestIdCounter = 0
    /**
     * Each entry holds a request id, its callback and its banner mode, for loadAdView calls made
     * before a network or list controller existed.
     */
    private val pendingRequests: MutableList<Triple<Int, ((View, AdBannerController) -> Unit)?, Int>> =
        mutableListOf()
    /**
     * Controllers still loading, keyed by request id; the load callback removes the entry, so a
     * repeated load callback for the same id does nothing.
     */
    private val bannerControllers: MutableMap<Int, AdBannerController> = mutableMapOf()
    private val loadedBanners = ArrayList<AdBannerController>()

    /**
     * One observer shared by every owner from loadAdView: an event from any owner pauses or
     * resumes all loaded extra banners, and a destroy drops all of them and forgets that owner.
     */
    private val loadLifecycleObserver by lazy {
        GenericLifecycleObserver { source, e ->
            when (e) {
                Lifecycle.Event.ON_RESUME -> {
                    loadedBanners.forEach {
                        it.resume()
                    }
                }
                Lifecycle.Event.ON_PAUSE -> {
                    loadedBanners.forEach {
                        it.pause()
                    }
                }
                Lifecycle.Event.ON_DESTROY -> {
                    destroyLoadedBanners()
                    lifecycleObservers?.remove(source)
                }
                else -> {}
            }
        }
    }

    init {
        activity.lifecycle.addObserver(this)
    }

    /**
     * Compares the stored theme id, defaulting to Skin1_jfrost, with Skin1_black;
     * mayInitPlaybackAds uses this as a gate.
     */
    fun isBlackTheme(): Boolean {
        return App.preferences.getInt("cur_theme_id_1", R.style.Skin1_jfrost) ==
                R.style.Skin1_black
    }

	/**
	 * Reuses an existing controller and reloads it only if it is unloaded, not already the shown
	 * view and not native. Otherwise it creates a controller, initializes it asynchronously and
	 * loads it once that finishes, with errors passed to CrashReporter.ignore.
	 */
	@SuppressLint("CheckResult")
	private fun initPlaybackAds() {
		isPlaybackNative = playbackAdsMode == 2
		playbackBannerController?.let {
			if (!it.isLoaded() && it.getBannerView() != playbackAdView && !isPlaybackNative) {
				it.loadAd()
			}
		} ?: run {
			// The callbacks route load results to onPlaybackAdFailed and onPlaybackAdLoaded.
			playbackBannerController = getPlaybackBannerController({ onPlaybackAdFailed(it) },
					{ onPlaybackAdLoaded(it) })

			playbackBannerController!!.initAdView(2).subscribe({
				playbackBannerController?.loadAd()
				AppLogger.verbose("ads: playback banner controller is initialized")
			}, {
				CrashReporter.ignore(it)
			})
		}
	}

    private fun isListBannerEmpty() = listBannerHeight == 0
    private fun isPlaybackBannerEmpty() = playbackBannerHeight == 0

    fun hasListAdView() = listAdView != null

    /**
     * Does nothing without a playback fragment container; otherwise it also tells the fragment the
     * ad is hidden.
     */
    private fun removePlaybackBanner() {
        getPlaybackContainer()?.let {
            it.removeView(playbackAdView)
            (activity as MainActivity).playbackFragment?.setAdShown(false)
        }
    }

    /**
     * In list mode 5, any mode other than 1 gets an AdMob controller with the mode-5 unit, and the
     * passed adUnitId is ignored. Otherwise the shared adNetwork decides: FACEBOOK gets the
     * placement id, and anything else gets AdMob with the feed unit for mode 1, or else adUnitId,
     * or else adUnitIdFor.
     */
    private fun createBannerController(mode: Int, onFailed: (Any?) -> Unit,
                                       onLoaded: (Int) -> Unit,
                                       adUnitId: String?): AdBannerController {
        return if (mode != 1 && adBannerListMode == 5) {
            AdMobBannerController(activity, adUnitIdFor(adBannerListMode), onFailed, onLoaded)
        } else {
            when (adNetwork) {
                FACEBOOK ->
                    FacebookBannerController(activity, placementIdFor(adBannerListMode), onFailed,
                            onLoaded)
                else -> {
                    AdMobBannerController(activity,
                            if (mode == 1)
                                ThemeUtils.getString(R.string.admob_feed_ad_unit_id)
                            else adUnitId ?: adUnitIdFor(adBannerListMode), onFailed, onLoaded)
                }
            }
        }
    }

    /**
     * Chosen by playbackAdsMode alone, not by adNetwork: mode 3 is Facebook and every other mode
     * is AdMob, each with the unit id for the same mode.
     */
    private fun getPlaybackBannerController(onFailed: (Any?) -> Unit, onLoaded: (Int) -> Unit):
            AdBannerController {
        AppLogger.verbose("ads: getPlaybackBannerController mode = $playbackAdsMode")
        return when (playbackAdsMode) {
            2 -> AdMobBannerController(activity, getPlaybackAdUnitId(), onFailed, onLoaded)
            3 -> FacebookBannerController(activity, getPlaybackAdUnitId(), onFailed, onLoaded)
            else -> AdMobBannerController(activity, getPlaybackAdUnitId(), onFailed, onLoaded)
        }
    }

    private fun addPlaybackBanner(adView: View,
                                  height: Int = com.google.android.gms.ads.AdSize.SMART_BANNER.getHeightInPixels(activity)) {
        getPlaybackContainer()?.let {
            it.addView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    height))
            (activity as MainActivity).playbackFragment?.setAdShown(true)
        }
    }

    /**
     * Fallback height used when placing default views and by getListBannerHeight before any load
     * reports a height.
     */
    private fun getBannerHeight() = AdViews.getAdSize(activity).getHeightInPixels(activity)

    /**
     * An existing view with height 0 is kept as it is. A native view with a height only has its
     * height reset. Any other existing view is removed, and the controller's default view is added
     * at getBannerHeight with the height reset to 0.
     */
    private fun initListAdView() {
        AppLogger.verbose("ads: init default ad view, $listBannerController, listAdView = $listAdView" +
                ", bannerHeight = $listBannerHeight, listDefaultAdViewEquals = $isListNative")
        listAdView?.let {
            if (isListBannerEmpty()) {
                return
            }

            if (isListNative) {
                listBannerHeight = 0
                return
            }

            activity.bannerContainer.removeView(listAdView)
        }
        listBannerHeight = 0
        listAdView = listBannerController?.getDefaultAdView()
        listAdView?.let {
            activity.addBannerView(it, getBannerHeight())
        }
    }

    /**
     * Same steps as initListAdView, applied to the playback container and height.
     */
    private fun initPlaybackAdView() {
        AppLogger.verbose("ads: playback init default ad view, playbackBannerHeight = $playbackBannerHeight")
        playbackAdView?.let {
            if (isPlaybackBannerEmpty()) {
                return
            }

            if (isPlaybackNative) {
                playbackBannerHeight = 0
                return
            }

            removePlaybackBanner()
        }
        playbackBannerHeight = 0
        playbackAdView = playbackBannerController?.getDefaultAdView()
        playbackAdView?.let {
            addPlaybackBanner(it)
        }
    }

    /**
     * Casts the activity to MainActivity; returns null when it has no playback fragment.
     */
    fun getPlaybackContainer(): ViewGroup? =
            (activity as MainActivity).playbackFragment?.adContainer

    /**
     * Modes 2 and 3 each have their own id and every other mode shares the last one; only mode 5
     * differs in adUnitIdFor.
     */
    fun getPlaybackAdUnitId() = when (playbackAdsMode) {
        2 -> "ca-app-pub-0000000000000000/0000000004"
        3 -> "000000000000000_000000000000002"
        else -> "ca-app-pub-0000000000000000/0000000003"
    }

    fun adUnitIdFor(mode: Int) = when (mode) {
        5 -> "ca-app-pub-0000000000000000/0000000002"
        else -> "ca-app-pub-0000000000000000/0000000001"
    }

    fun placementIdFor(mode: Int) = "000000000000000_000000000000001"

    /**
     * Returns the controller created for this call at once, before its ad loads, or null when the
     * request was queued.
     */
    fun loadAdView(
        lifecycleOwner: LifecycleOwner?,
        mode: Int,
        adUnitId: String?,
        onAdLoaded: ((View, AdBannerController) -> Unit)?
    ): AdBannerController? {
        // Each owner gets the shared observer only once, however many banners it requests.
        if (lifecycleObservers == null) {
            lifecycleObservers = mutableListOf()
        }
        if (lifecycleOwner != null && lifecycleObservers?.contains(lifecycleOwner) == false) {
            lifecycleObservers?.add(lifecycleOwner)
            lifecycleOwner.lifecycle.addObserver(loadLifecycleObserver)
        }

        var result: AdBannerController? = null
        // Incremented on every call, including replay calls that do not use the new id.
        val requestId = requestIdCounter++

        // Requests made before an ad network is known are queued and retried by a later call without a callback
        fun tryLoad(id: Int, loaded: ((View, AdBannerController) -> Unit)?, bannerMode: Int = 1): Boolean {
            // Neither a list controller nor a network exists yet, so the request is stored once
            // per id and reported as not started.
            if (listBannerController == null && (adNetwork.isNullOrEmpty())) {
                if (pendingRequests.none { it.first == id }) {
                    pendingRequests.add(Triple(id, loaded, bannerMode))
                }
                return false
            }

            // The failure callback is empty. On load, the controller moves from bannerControllers
            // to loadedBanners so the shared observer can pause, resume and destroy it.
            val controller = createBannerController(bannerMode, {
            }, { _ ->
                bannerControllers.remove(id)?.let { item ->
                    loadedBanners.add(item)
                    loaded?.invoke(item.getBannerView()!!, item)
                }
            }, adUnitId)

            bannerControllers[id] = controller

            // In replay mode this ends up holding the last controller created by the loop.
            result = controller
            controller.initAdView(bannerMode).subscribe({
                controller.loadAd()
            }, {
                CrashReporter.ignore(it)
            })

            return true
        }

        // With a callback, only this request is started or queued. Without one, the call just
        // replays the queue. It iterates over a copy because removeAll changes pendingRequests,
        // and it removes only the requests that started.
        if (onAdLoaded != null) {
            tryLoad(requestId, onAdLoaded, mode)
        } else {
            ArrayList(pendingRequests).forEach { (id, loaded, bannerMode) ->
                if (tryLoad(id, loaded, bannerMode)) {
                    pendingRequests.removeAll { it.first == id }
                }
            }
        }

        return result
    }

    /**
     * adUnitId is used only when a new controller is created.
     */
    @SuppressLint("CheckResult")
    private fun initListAds(adUnitId: String?) {
        AppLogger.verbose("ads: initListAds bannerController = $listBannerController")
        isListNative = adBannerListMode == 5
        listBannerController?.let {
            // If view is already created, we don't need to load the ad
            if (!it.isLoaded() && (it.getBannerView() != listAdView) && !isListNative) {
                it.loadAd()
            }
        } ?: run {
            listBannerController = createBannerController(listRequestLimit, this::onListAdFailedToLoad,
                    this::onListAdLoaded, adUnitId)

			listBannerController!!.initAdView(listRequestLimit).subscribe({
				listBannerController?.loadAd()
			}, {
				CrashReporter.ignore(it)
			})
        }
    }

    /**
     * If the failing controller's view is the one shown and is not native, it is removed before
     * retrying or falling back.
     */
    private fun onListAdFailedToLoad(adError: Any?) {
        if (activity.isActivityDestroyed()) {
            return
        }
        AppLogger.verbose("ads: list onAdFailed to load $adError bannerSize = ${getBannerHeight()}" +
                ", network = $adNetwork")
        if (listBannerController?.getBannerView() == listAdView && !isListNative) {
            activity.bannerContainer.removeView(listAdView)
        }
        onListAdFailed(adError)
    }

    @SuppressLint("CheckResult")
    private fun onListAdFailed(adError: Any?) {
        if (listRequestRetries < maxListRetries && SystemUtils.isNetworkAvailable()) {
            listRequestRetries++
            if (switchNetwork(adError)) {
                listBannerController?.saveLastIndex()
                listBannerController = null
                if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                        !activity.isDestroyed) {
                    initListAds(null)
                    initListAdView()
                }
            }
        } else {
            initListAdView()
        }
    }

    /**
     * The height is stored before the destroyed check. If the shown view is already this banner
     * nothing changes; otherwise the old non-native view is removed and the banner is added only
     * if it has no parent.
     */
    private fun onListAdLoaded(height: Int) {
        AppLogger.verbose("ads: list onAdLoaded height = $height, adView = $listAdView")
        listBannerHeight = height

        if (activity.isActivityDestroyed()) {
            return
        }

        listAdView?.let {
            if (it == listBannerController?.getBannerView()) {
                return
            }
            if (!isListNative) {
                activity.bannerContainer.removeView(listAdView)
            }
        }

        listAdView = listBannerController?.getBannerView()
        if (listBannerController?.getBannerView()?.parent == null) {
            activity.addBannerView(listAdView!!, height)
        }

    }

    /**
     * Resets the height and removes the shown failing banner unless it is native; every path calls
     * retryPlaybackAds exactly once.
     */
    private fun onPlaybackAdFailed(adError: Any?) {
        if (activity.isActivityDestroyed()) {
            return
        }
        AppLogger.verbose("ads: playback onAdFailed to load $adError bannerSize = \$${getBannerHeight()}")
        playbackBannerHeight = 0

        if (playbackBannerController?.getBannerView() == playbackAdView) {
            if (!isPlaybackNative) {
                removePlaybackBanner()
            }
        } else {
            if (playbackAdView != null) {
                retryPlaybackAds(adError)
                return
            }
        }
        retryPlaybackAds(adError)
    }

    /**
     * Retries once, outside mode 2 and only with an existing controller and a network. The network
     * flip changes the shared adNetwork read by list and on-demand banners, while the new playback
     * controller is still chosen by playbackAdsMode.
     */
    @SuppressLint("CheckResult")
    private fun retryPlaybackAds(adError: Any?) {
        if (playbackAdsMode != 2 && playbackBannerController != null && playbackRetries < 1 &&
                SystemUtils.isNetworkAvailable()) {
            playbackRetries++
            setAdNetwork(when (adNetwork) {
                ADMOB -> FACEBOOK
                else -> ADMOB
            })
            playbackBannerController?.saveLastIndex()
            playbackBannerController = null
            initPlaybackAds()
            initPlaybackAdView()
        } else {
            initPlaybackAdView()
        }
    }

    /**
     * Mirrors onListAdLoaded for the playback container: same height bookkeeping, same replacement
     * check and same parent test before adding.
     */
    private fun onPlaybackAdLoaded(height: Int) {
        AppLogger.verbose("ads: playback onAdLoaded height = $height, adView = $listAdView")
        playbackBannerHeight = height

        if (activity.isActivityDestroyed()) {
            return
        }

        if (playbackAdView != null) {
            if (playbackAdView == playbackBannerController?.getBannerView()) {
                AppLogger.verbose("ads: playback ad is already added")
                return
            } else {
                if (!isPlaybackNative) {
                    removePlaybackBanner()
                }
            }
        }
        playbackAdView = playbackBannerController?.getBannerView()

        AppLogger.verbose("ads: playbackAdView = $playbackAdView")

        if (playbackBannerController?.getBannerView()?.parent == null) {
            addPlaybackBanner(playbackAdView!!, height)
        }
    }

    private fun loadInterstitial() {
    }

    /**
     * Proceeds only when the license is Locked, the presenter reports isShowing and the interval
     * has passed. With a delay, the presenter is looked up again when the posted task runs. The
     * timestamp is saved immediately and persisted, and true means a show was issued or scheduled.
     */
    fun checkShowInterstitialWithDelay(delay: Int = 0): Boolean {
        AppLogger.verbose("ads: checkShowInterstitialWithDelay delay = $delay " +
                "checkInterstitialTime = ${isInterstitialDelayPassed()} " +
                "isLoaded = ${interstitialPresenter?.isShowing()}")
        if (App.instance.license == ResolvedLicense.Locked &&
                interstitialPresenter?.isShowing() == true && isInterstitialDelayPassed()) {
            if (delay != 0) {
                App.mainHandler.postDelayed({
                    interstitialPresenter?.let {
                        it.show(null)
                    }
                }, delay.toLong())
            } else {
                interstitialPresenter?.show(null)
            }

            interstitialLastShowTime = System.currentTimeMillis()
            App.preferences.edit().putLong("interstitialAdLastShowTime1", interstitialLastShowTime).apply()
            return true
        }
        return false
    }

    /**
     * For example, with a timeout of 60000 and a last show at 1000, this passes once the clock
     * exceeds 61000.
     */
    private fun isInterstitialDelayPassed(): Boolean {
        return (interstitialTimeout + interstitialLastShowTime < System.currentTimeMillis())
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                listBannerController?.resume()
                playbackBannerController?.resume()
            }
            Lifecycle.Event.ON_PAUSE -> {
                listBannerController?.pause()
                playbackBannerController?.pause()
            }
            Lifecycle.Event.ON_DESTROY -> {
                destroyAll()
            }
            // Calls initListAdView only when a view exists and no loaded height is recorded.
            Lifecycle.Event.ON_START -> {
                if (isListBannerEmpty() && listAdView != null) {
                    initListAdView()
                }
            }
            else -> {}
        }
    }

    /**
     * Each controller saves its index before being dropped; views stay in their containers, and
     * release removes them.
     */
    private fun destroyAll() {
        interstitialPresenter?.hide()
        interstitialPresenter = null
        listBannerController?.saveLastIndex()
        listBannerController = null
        playbackBannerController?.saveLastIndex()
        playbackBannerController = null
        destroyLoadedBanners()
    }

    private fun destroyLoadedBanners() {
        loadedBanners.forEach {
            it.saveLastIndex()
        }
        loadedBanners.clear()
    }

    /**
     * Lowercasing lets config values in any case match the ADMOB and FACEBOOK constants.
     */
    fun setAdNetwork(adNetwork: String?) {
        this.adNetwork = adNetwork?.toLowerCase()
    }

    /**
     * ADMOB becomes FACEBOOK, and any other value, including null, becomes ADMOB; it always
     * returns true, so onListAdFailed always proceeds with the retry.
     */
    fun switchNetwork(adError: Any?): Boolean {
        setAdNetwork(when (adNetwork) {
            ADMOB -> FACEBOOK
            else -> ADMOB
        })
        return true
    }

    /**
     * Depends only on listRequestRetries: 1 gives 2 and anything else gives 0, so the first
     * initAllAds yields 0.
     */
    fun computeListRequestLimit(mode: Int): Int {
        return when (listRequestRetries) {
            1 -> 2
            else -> 0
        }
    }

    @SuppressLint("CheckResult")
    fun restoreInterstitial() {
        interstitialLastShowTime = App.preferences.getLong("interstitialAdLastShowTime1", 0L)
        initAllAds()
    }

    /**
     * For example, a config threshold of 3 with session_num 2 returns early. After that, playback
     * ads start only with no controller, a nonzero mode, portrait orientation and the black theme.
     */
    fun mayInitPlaybackAds() {
        AppLogger.verbose("ads: mayInitPlaybackAds, $playbackBannerController, " +
                "$playbackAdsMode, orientation = ${activity.resources.configuration.orientation} " +
                "canShowAdsOnTheme = ${isBlackTheme()}")
        if (ThemeHelper.remoteConfig().getLong("show_playback_ads_on_session")
                        > App.preferences.getInt("session_num", 0)) {
            return
        }

        if (playbackBannerController == null && playbackAdsMode != 0 &&
                activity.resources.configuration.orientation == ORIENTATION_PORTRAIT &&
                isBlackTheme()) {
            initPlaybackAds()
            initPlaybackAdView()
        }
    }

    /**
     * The modes must be set before computeListRequestLimit and onConfigActivated, which read them.
     */
    fun initAllAds() {
        adBannerListMode = ThemeHelper.remoteConfig().getLong("ad_banner_list_mode").toInt()
        playbackAdsMode = ThemeHelper.remoteConfig().getLong("ads_main_screen_mode").toInt()
        listRequestLimit = computeListRequestLimit(adBannerListMode)

        val types = Types.newParameterizedType(List::class.java, String::class.java)
        val networksAdapter = LandariaApi.moshi.adapter<List<String>>(types)
        val adNetworks = networksAdapter.fromJson(ThemeHelper.remoteConfig().getString("ad_networks"))

        // In list mode 2, ADMOB is replaced by FACEBOOK. List ads are built only once the activity
        // is at least CREATED, and playback ads only for a MainActivity with black status bar
        // icons.
        fun onConfigActivated() {
            if (getAdNetwork() == ADMOB && getAdBannerListMode() == 2) {
                setAdNetwork(FACEBOOK)
            }
            if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                initListAds(null)
                initListAdView()

                if (activity is MainActivity && activity.isStatusBarIconsBlack) {
                    mayInitPlaybackAds()
                }

                if (SystemUtils.isNetworkAvailable()) {
                    loadInterstitial()
                }
            }
        }

        // One configured network is used as is and several are chosen at random; a null or empty
        // list falls back to ADMOB.
        if (adNetworks?.isNotEmpty() == true) {
            setAdNetwork(if (adNetworks.size == 1) {
                adNetworks[0]
            } else {
                adNetworks[PlayingService.random.nextInt(adNetworks.size)]
            })

            AppLogger.verbose(
                    "ads: initialized, hasInternetConnection = ${SystemUtils.isNetworkAvailable()}")
        } else {
            setAdNetwork(ADMOB)
        }

        onConfigActivated()

        AppLogger.verbose("ads: initAllAds!, network = $adNetwork, ad_mode = $adBannerListMode")
    }

    /**
     * Needs a network and a resumed activity; initListAds reloads an unloaded controller or
     * creates one if it is null.
     */
    fun onStartCheck() {
        if (SystemUtils.isNetworkAvailable() &&
                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (listAdView != null) {
                initListAds(null)
            }

            if (interstitialPresenter == null) {
                loadInterstitial()
            }
        }
    }

    fun getActivity(): AbsMainActivity {
        return activity
    }

    fun getAdNetwork() = adNetwork

    fun getListAdView() = listAdView

    /**
     * Falls back to getBannerHeight while no load has reported a height.
     */
    fun getListBannerHeight(): Int {
        return if (listBannerHeight == 0) {
            getBannerHeight()
        } else {
            listBannerHeight
        }
    }

    fun setListAdView(view: View?) {
        listAdView = view
    }

    fun getPlaybackAdView() = playbackAdView

    fun setPlaybackAdView(view: View?) {
        playbackAdView = view
    }

    fun getAdBannerListMode(): Int = adBannerListMode

    /**
     * Tears everything down, removes both placed views and detaches this class and the shared
     * observer from every lifecycle, leaving the owner list empty.
     */
    fun release() {
        destroyAll()

        loadedBanners.forEach {
            it.saveLastIndex()
        }

        listAdView?.let {
            activity.bannerContainer.removeView(it)
            listAdView = null
        }

        if (playbackAdView != null) {
            removePlaybackBanner()
        }

        activity.lifecycle.removeObserver(this)

        lifecycleObservers?.forEach {
            it.lifecycle.removeObserver(loadLifecycleObserver)
        }

        lifecycleObservers?.clear()
    }

    /**
     * Loads lazily on the first show. When an ad loads, its view is added only if the container is
     * empty, and the container becomes visible only once show has been requested. Later show calls
     * just make it visible.
     */
    inner class DialogAdBanner(
        private val container: ViewGroup,
        private val onBannerShown: ((DialogAdBanner, AdBannerController) -> Unit)? = null,
        onReady: ((DialogAdBanner) -> Unit)? = null,
        private val requestMode: Int = 2,
        private val lifecycleOwner: LifecycleOwner? = null,
        private val onAdLoaded: ((AdBannerController) -> Unit)? = null,
        private val adUnitId: String? = null
    ) {
        /**
         * Starts as the controller returned by loadAdView, which is null while the request is
         * queued, and is replaced by the loaded controller.
         */
        private var banner: AdBannerController? = null
        private var showRequested = false
        private var initialized = false
        private var visible = false

        private fun initAdBanner() {
            if (!initialized) {
                initialized = true
                // onAdLoaded runs on every load, even when the container already holds a view.
                banner = loadAdView(lifecycleOwner, requestMode, adUnitId) { adView, adBanner ->
                    visible = true
                    onAdLoaded?.invoke(adBanner)
                    if (container.childCount == 0) {
                        banner = adBanner
                        container.addView(adView)
                        if (showRequested) {
                            container.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }

        fun destroy() {
            banner?.saveLastIndex()
        }

        fun getContainer(): ViewGroup = container

        fun getOnAdLoaded(): ((AdBannerController) -> Unit)? = onAdLoaded

        fun show() {
            AppLogger.verbose("ads: showBanner $showRequested, $onBannerShown")
            if (visible) {
                container.visibility = View.VISIBLE
            } else {
                initAdBanner()
            }
            showRequested = true
            if (onBannerShown != null) {
                // onBannerShown is invoked only when a controller is known, so a queued first
                // request skips it.
                banner?.let { onBannerShown.invoke(this, it) }
            }
        }
    }

    /**
     * The network names are lowercase to match the values stored by setAdNetwork.
     */
    companion object {
        private const val ADMOB = "admob"
        private const val FACEBOOK = "facebook"

        fun createAdRequest() = AdRequest.Builder().build()
    }
}
