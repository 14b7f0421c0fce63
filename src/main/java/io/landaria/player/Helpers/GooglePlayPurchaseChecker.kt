/*
 * Tracks in-app purchase state for one activity through the Checkout billing library and mirrors
 * that state into shared preferences. The companion seeds the map of tracked skus from the stored
 * license and theme values. Each instance starts an ActivityCheckout in init and registers itself
 * as a lifecycle observer, so check runs on each ON_START, stop cancels a pending inventory load
 * on ON_STOP, and destroy tears everything down on ON_DESTROY. check compares every tracked flag
 * against the loaded inventory, flips the flags that changed and reports the results through the
 * SingleLiveEvent fields. The skus map is mutable state shared by create, trackSku, untrackSku,
 * applyLicenseForSku and check.
 */
package io.landaria.player.Helpers

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.FragmentStackHelper
import io.landaria.player.Activities.BaseActivity
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Dialogs.StoreDialog
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener
import org.solovyev.android.checkout.Sku

/**
 * skus maps each tracked sku to whether it is currently recorded as purchased. The map is changed
 * in place, so the caller's map reflects every update.
 */
class GooglePlayPurchaseChecker(activity: BaseActivity, purchasesListener: RequestListener<Purchase>?, val skus: MutableMap<String, Boolean>) :
        LifecycleObserver {

    /**
     * Wraps loaded inventory products. Both queries read only the "inapp" product type, and a null
     * sku yields null or false without touching the inventory.
     */
    class PurchaseData(private val inventoryData: Inventory.Products) {
        fun getSkuDetails(sku: String?): Sku.Price? {
            return sku?.let { inventoryData.get("inapp").getSku(it)?.detailedPrice }
        }

        fun isSkuSupported(sku: String?): Boolean {
            return sku != null && isPurchased(inventoryData.get("inapp"), sku)
        }
    }

    companion object {
        internal const val DIALOG_TYPE_LICENSE = 0
        internal const val DIALOG_TYPE_THEME = 1

        /**
         * Built once per process on first access through BillingFactory and shared by every
         * checker; lazy's default synchronized mode guards that first build.
         */
        private val billingLazy = lazy(BillingFactory)

        private val billingInstance: Billing
            get() = billingLazy.value

        /**
         * Seeds the sku map. The current theme sku is tracked as purchased only when both the
         * theme package and the sku are stored and isSkuActive on the package returns true. The
         * two license skus are tracked only when App.instance.license is non-null, and at most one
         * of them is true, taken from the stored playerLicense. Example: a stored Unlocked gives
         * dropp_all_inclusive=false and dropp_premium=true. Insertion order is theme sku first,
         * then all-inclusive, then premium.
         */
        fun create(activity: BaseActivity, purchasesListener: RequestListener<Purchase>? = null): GooglePlayPurchaseChecker {
            val skus = mutableMapOf<String, Boolean>()
            val theme = currentThemePackage
            val sku = currentThemeSku
            if (theme != null && sku != null && isSkuActive(theme) == true) {
                skus[sku] = true
            }
            App.instance.license?.let {
                skus["dropp_all_inclusive"] = playerLicense == ResolvedLicense.AllInclusive
                skus["dropp_premium"] = playerLicense == ResolvedLicense.Unlocked
            }
            return GooglePlayPurchaseChecker(activity, purchasesListener, skus)
        }

        /**
         * Returns the skus that check counts as purchased whatever the inventory says. They apply
         * only while the test flag is set and the current time is in the half-open window [start,
         * end). With both bounds missing they default to 0, so end > now fails and the list is
         * empty. Example: start=100 and end=200 make the test active at now=100 and at 199, but
         * not at 200.
         */
        private fun loadTestSkus(): List<String> {
            val skus = mutableListOf<String>()
            val preferences = App.preferences
            val currentTime = System.currentTimeMillis()
            val active = preferences.getBoolean("play_nbo_test_active", false)
                    && preferences.getLong("play_nbo_test_bound_start_time", 0) <= currentTime
                    && preferences.getLong("play_nbo_test_bound_end_time", 0) > currentTime
            if (active) {
                if (preferences.getBoolean("play_nbo_test_premium_enabled", false)) {
                    skus += "dropp_premium"
                }
                if (preferences.getBoolean("play_nbo_test_thegrand_enabled", false)) {
                    skus += "landaria_theme_the_grand"
                }
                if (preferences.getBoolean("play_nbo_test_exoblur_enabled", false)) {
                    skus += "landaria_theme_exo_blur"
                }
                if (preferences.getBoolean("play_nbo_test_flat_enabled", false)) {
                    skus += "landaria_theme_flat"
                }
            }
            AppLogger.debug("#Billing test: skus = $skus")
            return skus
        }

        val currentThemePackage: String?
            get() = App.preferences.getString("cur_theme_package_1", null)

        /**
         * The license type or a null theme opens BuyActivity. A theme package listed in the when
         * is mapped to a store theme name, which is either opened in place when the activity
         * already is a StoreActivity or passed to a new StoreActivity intent. Any other package
         * yields a null intent, so nothing is started.
         */
        fun openPurchaseScreen(activity: BaseActivity, type: Int, theme: String?) {
            val intent = if (type == GooglePlayPurchaseChecker.DIALOG_TYPE_LICENSE || theme == null) {
                Intent(activity, BuyActivity::class.java)
                        .putExtra("source", AnalyticsEvents.ANALYTICS_SOURCE_EXPLOR)
            } else {
                val themeName = when (theme) {
                    "io.landaria.player.skin.thegrand" -> "thegrand"
                    "io.landaria.player.skin.exoblur" -> "exoblur"
                    else -> null
                }
                if (themeName != null) {
                    if (activity is StoreActivity) {
                        activity.openThemeAfterLoad(themeName, null, false)
                        // Null here keeps startActivity from running, because the theme was
                        // already opened in the current StoreActivity.
                        null
                    } else {
                        Intent(activity, StoreActivity::class.java)
                                .putExtra("theme_name", themeName)
                                .putExtra("theme_apply", false)
                    }
                } else {
                    null
                }
            }
            intent?.let { activity.startActivity(it) }
        }

        /**
         * Stores the license as its enum ordinal, so reordering the ResolvedLicense constants
         * would change what playerLicense reads back.
         */
        fun savePlayerLicense(license: ResolvedLicense) {
            AppLogger.debug("#Billing savePlayerPurchased: $license")
            App.preferences.edit()
                    .putInt("is_player_purchased-2", license.ordinal)
                    .apply()
        }

        /**
         * A null sku removes the key instead of writing a value, so currentThemeSku then returns
         * null.
         */
        fun saveThemeSku(sku: String?) {
            AppLogger.debug("#Billing saveThemeSku: $sku")
            App.preferences.edit()
                    .also { p ->
                        sku?.let { p.putString("current_theme_sku", sku) }
                        if (sku == null) {
                            p.remove("current_theme_sku")
                        }
                    }
                    .apply()
        }

        val currentThemeSku: String?
            get() = App.preferences.getString("current_theme_sku", null)

        /**
         * A sku counts as owned when its status entry in secure preferences equals "ok" or its
         * purchase-data entry is non-empty. A null sku is never owned.
         */
        fun isSkuOwned(sku: String?): Boolean {
            return if (sku != null) {
                val str = securePreferences.get(sku + AbsMainActivity.getPurchaseStatusSuffix())
                val str2 = securePreferences.get(sku + AbsMainActivity.getPurchaseDataSuffix())

                ("ok" == str) || (str2?.isNotEmpty() ?: false)
            } else false
        }

        val playerLicense: ResolvedLicense
            get() {
                // Defaults to Locked's ordinal when no license has been saved yet.
                return ResolvedLicense.values()[App.preferences.getInt("is_player_purchased-2", ResolvedLicense.Locked.ordinal)]
            }

        /**
         * Returns null for a null sku. Otherwise it returns true only when the license status
         * entry is "ok" and isSkuOwned is false for the sku.
         */
        fun isSkuActive(sku: String?): Boolean? {
            return sku?.let {
                securePreferences.get(AbsMainActivity.getLicenseStatusKey()) == ("ok") && !isSkuOwned(sku)
            }
        }

        /**
         * Unknown theme names give null.
         */
        fun themeToSku(theme: String): String? {
            return when (theme) {
                "thegrand" -> "landaria_theme_the_grand"
                "flat" -> "landaria_theme_flat"
                "exoblur" -> "landaria_theme_exo_blur"
                else -> null
            }
        }

        fun isPurchaseEnabled(): Boolean {
            return true
        }
    }

    /**
     * Only the first showStoreDialog call looks for a StoreDialog already present in the fragment
     * manager under its tag; later calls always build a new dialog.
     */
    private var firstDialogCheck = true
    /**
     * Set while a store dialog is up so that repeated showStoreDialog calls return early. The
     * dialog's right-click and cancel callbacks clear it.
     */
    private var dialogShowing = false
    private val checkout: ActivityCheckout
    private val inventory: Inventory
    /**
     * Held weakly so the checker does not keep the activity alive; the activity getter also hides
     * an activity that is finishing.
     */
    private val activityRef = WeakReference(activity)
    /**
     * Collects observeProduct subscriptions; destroy disposes them.
     */
    private val disposables = CompositeDisposable()

    /**
     * Filled by check. This one receives theme skus whose flag changed from false to purchased,
     * purchasesSubject receives theme skus whose flag changed from true to not purchased together
     * with their price, and licenseSubject fires when a license becomes activated.
     */
    val skusSubject = SingleLiveEvent<List<String>>()
    val purchasesSubject = SingleLiveEvent<List<Pair<String, Sku.Price?>>>()
    val licenseSubject = SingleLiveEvent<Unit?>()
    val skuDetailsSubject = SingleLiveEvent<Sku.Price>()

    /**
     * start runs before makeInventory and createPurchaseFlow, so both use a started checkout. The
     * observer is added last because addObserver delivers ON_START at once for an already started
     * activity, which can run check inside this constructor.
     */
    init {
        AppLogger.debug("#Billing init: skus = $skus, currentThemeSku = $currentThemeSku, isPremiumInAppPurchased = $playerLicense")
        checkout = Checkout.forActivity(activity, billingInstance)
        checkout.start()
        inventory = checkout.makeInventory()
        // purchase() reports through checkout.purchaseFlow, and that flow is created only here
        // when a listener is given.
        purchasesListener?.let { checkout.createPurchaseFlow(purchasesListener) }
        activity.lifecycle.addObserver(this)
    }

    /**
     * Each subscription starts a new inventory load of inapp purchases plus details for
     * dropp_all_inclusive and the given skus. PurchasesListener emits one PurchaseData and then
     * completes. Exceptions thrown while building or starting the request go to onError.
     */
    fun loadSkuDetails(skuList: List<String>): Observable<PurchaseData> {
        return Observable.create { emitter ->
            try {
                val request = Inventory.Request.create()
                request.loadPurchases("inapp")
                request.loadSkus("inapp", listOf("dropp_all_inclusive", *skuList.toTypedArray()))
                inventory.load(request, PurchasesListener(emitter))
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
    }

    /**
     * Null once the activity is collected or is finishing; observeProduct and showStoreDialog then
     * do nothing.
     */
    private val activity: BaseActivity?
        get() {
            return activityRef.get()?.takeIf { !it.isFinishing }
        }

    /**
     * The subscription ends at the activity's ON_DESTROY and is also added to disposables. Load
     * errors are only logged, through LoadErrorLogger.
     */
    fun observeProduct(sku: String, onLoaded: (PurchaseData) -> Unit) {
        val disposable = activity?.let { activity ->
            loadSkuDetails(listOf(sku))
                    .bindUntilEvent(activity, Lifecycle.Event.ON_DESTROY)
                    .subscribe(onLoaded, LoadErrorLogger)
        }
        disposable?.let { disposables.add(it) }
    }

    /**
     * The license type sets the app license to Locked and posts a license_resolved event. Any
     * other type posts ThemeAppliedRunnable to the main handler with a 1000 ms delay.
     */
    fun onLicenseResolved(type: Int) {
        when (type) {
            GooglePlayPurchaseChecker.DIALOG_TYPE_LICENSE -> {
                App.instance.license = ResolvedLicense.Locked
                EventBus.getDefault().post(ArgsBuilder(".license_resolved"))
            }
            else -> {
                App.mainHandler.postDelayed(ThemeAppliedRunnable, 1000)
            }
        }
    }

    /**
     * The unsynchronized check is a fast path; the synchronized block checks again and sets
     * dialogShowing so that only one caller goes on. The dialog is either the one found by tag on
     * the first call or a new one from StoreDialogFactory, and only a new one is posted to be
     * shown. Both callbacks clear dialogShowing so a later dialog can appear.
     */
    fun showStoreDialog(type: Int) {
        val localActivity = activity ?: return
        if (dialogShowing) {
            return
        }
        synchronized(this) {
            if (dialogShowing) {
                return
            }
            dialogShowing = true
        }

        // Captured now, so the purchase screen uses the theme package that was stored when the
        // dialog was shown, not when it is clicked.
        val theme = currentThemePackage
        val dialogFactory = StoreDialogFactory(type)
        val dialog = if (firstDialogCheck) {
            firstDialogCheck = false
            localActivity.supportFragmentManager?.findFragmentByTag("StoreDialog") as? StoreDialog
        } else null
        val storeDialog = (dialog ?: dialogFactory()).also {
            if (dialog == null) {
                App.mainHandler.post(StoreDialogShower(it, localActivity))
            }
        }
        storeDialog.rightClickListener = {
            GooglePlayPurchaseChecker.openPurchaseScreen(localActivity, type, theme)
            dialogShowing = false
        }
        storeDialog.setCancelCallback {
            onLicenseResolved(type)
            dialogShowing = false
        }
    }

    /**
     * The hosting activity has to forward its onActivityResult here so the checkout's purchase
     * flow can finish.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        checkout.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Waits until billing is ready, then requests the purchase. The result is reported through the
     * purchase flow created in init.
     */
    fun purchase(sku: String) {
        checkout.whenReady(object : Checkout.EmptyListener() {
            override fun onReady(requests: BillingRequests) {
                requests.purchase("inapp", sku, null, checkout.purchaseFlow)
            }
        })
    }

    /**
     * Records the flag. For a license sku it also saves the matching license: dropp_premium maps
     * to Unlocked or Locked, and dropp_all_inclusive maps to AllInclusive or Locked. Other skus
     * only change the map. Example: trackSku("dropp_all_inclusive", false) saves Locked.
     */
    fun trackSku(sku: String, isPurchased: Boolean) {
        skus[sku] = isPurchased
        AppLogger.debug("#Billing trackingSku: $sku, $isPurchased, skus = $skus")
        if (sku == "dropp_premium") {
            savePlayerLicense(if (isPurchased) ResolvedLicense.Unlocked else ResolvedLicense.Locked)
            if (!isPurchased && sku.contains("dropp_all_inclusive")) {
                skus["dropp_all_inclusive"] = false
            }
        } else if (sku == "dropp_all_inclusive") {
            savePlayerLicense(if (isPurchased) ResolvedLicense.AllInclusive else ResolvedLicense.Locked)
        }
    }

    /**
     * Acts only when the sku is tracked and flagged false; an untracked sku reads as null, not
     * false, and is ignored. License skus resolve with the license type and the current theme sku
     * with the theme type.
     */
    fun applyLicenseForSku(sku: String) {
        if (skus[sku] == false) {
            if (sku == "dropp_premium" || sku == "dropp_all_inclusive") {
                onLicenseResolved(DIALOG_TYPE_LICENSE)
            } else if (sku == currentThemeSku) {
                onLicenseResolved(DIALOG_TYPE_THEME)
            }
        }
    }

    /**
     * Removing a license sku saves Locked. Once neither license sku is tracked, needsLicenseCheck
     * returns true and check stops doing anything.
     */
    fun untrackSku(sku: String) {
        skus.remove(sku)
        AppLogger.debug("#Billing untrackingSku: $sku, skus = $skus")
        if (sku == "dropp_premium" || sku == "dropp_all_inclusive") {
            savePlayerLicense(ResolvedLicense.Locked)
        }
    }

    /**
     * Runs on every ON_START. It is skipped while a load is running or when no license sku is
     * tracked. Otherwise it loads inapp purchases and details for all tracked skus. In the
     * callback it compares each tracked flag with the loaded state, counting skus from
     * loadTestSkus as purchased. Example: with {dropp_all_inclusive=false} and the inventory
     * reporting that sku purchased, the flag becomes true, licenseSubject fires and AllInclusive
     * is saved.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun check() {
        if (inventory.isLoading || needsLicenseCheck()) {
            return
        }
        try {
            val request = Inventory.Request.create()
            request.loadPurchases("inapp")
            request.loadSkus("inapp", skus.keys.toList())
            inventory.load(request, object : Inventory.Callback {
                override fun onLoaded(products: Inventory.Products) {
                    val preferences = SecurePreferences(App.instance)
                    val testSkus = loadTestSkus()
                    val purchases = products.get("inapp")
                    val skusRes = mutableListOf<String>()
                    val purchasesRes = mutableListOf<Pair<String, Sku.Price?>>()
                    var activatedPlayer: ResolvedLicense? = null
                    var allInclusiveSkuDetails: Sku.Price? = null
                    // The loop follows the map's own order. With create's map, a purchased
                    // dropp_all_inclusive that has not changed stops the loop before
                    // dropp_premium.
                    for ((skuItem, productPurchased) in skus) {
                        val purchased = testSkus.contains(skuItem) || isPurchased(purchases, skuItem)
                        if (productPurchased != purchased) {
                            // Overwriting the value of an existing key is not a structural change,
                            // so the iteration in progress carries on.
                            skus[skuItem] = !productPurchased
                            when (skuItem) {
                                "dropp_all_inclusive" -> {
                                    if (!productPurchased) {
                                        activatedPlayer = ResolvedLicense.AllInclusive
                                    } else if (!isPurchaseEnabled()) {
                                        allInclusiveSkuDetails= purchases.getSku(skuItem)?.detailedPrice
                                    }
                                }
                                "dropp_premium" -> {
                                    if (!isPurchaseEnabled()) {
                                        if (!productPurchased) {
                                            if (activatedPlayer != ResolvedLicense.AllInclusive) {
                                                activatedPlayer = ResolvedLicense.Unlocked
                                            }
                                        } else {
                                            allInclusiveSkuDetails = purchases.getSku(skuItem)?.detailedPrice
                                        }
                                    }
                                }
                                else -> {
                                    if (!isSkuOwned(themeToSku(skuItem))) {
                                        if (productPurchased) {
                                            purchasesRes += skuItem to purchases.getSku(skuItem)?.detailedPrice
                                        } else {
                                            skusRes += skuItem
                                        }
                                    }
                                }
                            }
                        } else if (productPurchased) {
                            // The all-inclusive purchase is still owned, the remaining skus are not checked
                            if (skuItem == "dropp_all_inclusive") {
                                break
                            }
                        }
                    }
                    // Each subject is fed only when there is something to report, so observers
                    // never receive an empty list.
                    if (skusRes.isNotEmpty()) {
                        skusSubject += skusRes
                    }
                    AppLogger.verbose("#Billing: activatedPlayer = $activatedPlayer, skus = $skus")
                    // Set only by the branches above when a license sku changed to purchased in
                    // this pass. An unchanged license leaves the stored value as it is.
                    activatedPlayer?.let {
                        licenseSubject += null
                        savePlayerLicense(it)
                    }
                    if (purchasesRes.isNotEmpty()) {
                        purchasesSubject += purchasesRes
                    }
                    if (purchasesRes.find { it.first == currentThemeSku } == null) {
                        allInclusiveSkuDetails?.let {
                            if (!FragmentStackHelper.isLicenseStored(preferences)) {
                                skuDetailsSubject += it
                                savePlayerLicense(ResolvedLicense.Locked)
                            }
                        }
                    }
                    AppLogger.debug("#Billing check: skus = $skus")
                }
            })
        } catch (e: Exception) {
            AppLogger.error("Error during load products", e)
        }
    }

    /**
     * Cancels any pending load through stop, stops the checkout and disposes the observeProduct
     * subscriptions.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        AppLogger.debug("#Billing destroy: hashcode = ${hashCode()}")
        activity?.lifecycle?.removeObserver(this)
        stop()
        checkout.stop()
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    /**
     * Any tracked license sku makes this false, whatever its flag.
     */
    fun needsLicenseCheck(): Boolean {
        AppLogger.verbose("#Billing: needToCheckLicenseInMainActivity skus = $skus")
        return !skus.containsKey("dropp_premium") && !skus.containsKey("dropp_all_inclusive")
    }

    /**
     * Runs at ON_STOP and is also called from destroy. It has no effect when nothing is loading.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun stop() {
        if (inventory.isLoading) {
            inventory.cancel()
        }
    }
}
