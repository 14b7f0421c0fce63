/*
 * Base screen for a purchase page: it finds the price cards, the header and the scroll views, then
 * either moves the title into a sticky container or tracks the sticky state through scroll
 * callbacks. Price data moves from loadMonetization into onGetMonetization. loadMonetization reads
 * a cached JSON file first and, when the device is online, makes a network request.
 * onGetMonetization may subscribe to store product details and sends each resulting Price through
 * bindPriceViews to the green or white card. initViews must run before any method that touches a
 * view, because it assigns the lateinit views. initCheckout must create purchaseChecker before the
 * in-app path of onGetMonetization, which dereferences it with !!. Subclasses get results through
 * onPremiumPurchased, onBuyClicked, onEnterCodeClicked and onStickyHeaderShown.
 */
package io.landaria.player.Activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.build.flags.FeatureFlags
import com.amar.library.ui.StickyScrollView
import com.amar.library.ui.interfaces.IScrollViewListener
import com.facebook.imagepipeline.common.ResizeOptions
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.reactivex.functions.Consumer
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.writeReadFile
import io.landaria.player.Apis.models.LocalizedScreenshots
import io.landaria.player.Apis.models.Price
import io.landaria.player.Apis.models.PriceInfo
import io.landaria.player.Apis.models.formatAmount
import io.landaria.player.Apis.models.formatOldPrice
import io.landaria.player.Apis.models.priceFromPurchase
import io.landaria.player.App
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.Dialogs.FAQDialog
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.StatusBarHelper
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvent
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.Monetization
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.SystemUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ViewUtils
import androidx.core.content.ContextCompat
import io.landaria.player.ThemeHelper
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener

abstract class AbsBuyActivity : BaseActivity(), View.OnClickListener, IScrollViewListener {
    /**
     * Last sticky state seen by onScrollChanged; comparing against it makes the sticky callbacks
     * fire only when the state changes.
     */
    private var stickyActive = false
    /**
     * Height in pixels that recalculateImageHeight gives the main image and that resizeEmptyView
     * uses as the base of the spacer height; it is a Double, truncated with toInt where used.
     */
    var layoutHeight = .0
    lateinit var backButton: View
    lateinit var emptyView: View
    lateinit var behindImage: ImageView
    lateinit var paymentMethods: TextView
    lateinit var paymentMethodsDivider: View
    lateinit var mainImage: ImageView
    lateinit var greenCard: View
    lateinit var greenCardOnceText: TextView
    lateinit var greenCardPriceText: TextView
    lateinit var greenCardNoPriceText: TextView
    lateinit var greenCardOldPriceText: TextView
    lateinit var greenCardSale: FrameLayout
    lateinit var greenCardSaleText: TextView
    lateinit var whiteCard: View
    lateinit var whiteCardOnceText: TextView
    lateinit var whiteCardPriceText: TextView
    lateinit var whiteCardNoPriceText: TextView
    lateinit var whiteCardOldPriceText: TextView
    lateinit var whiteCardSale: FrameLayout
    lateinit var whiteCardSaleText: TextView
    lateinit var whiteCardForeverText: TextView
    lateinit var scrollView: StickyScrollView
    /**
     * Read once from remote config when the activity is constructed, so isDonateEnabled returns
     * this snapshot for the life of the instance.
     */
    private val donateEnabled = ThemeHelper.getRemoteConfig().getBoolean("in_app_purchase_donate")

    abstract val productId: String

    /**
     * Null until initCheckout creates it; the safe calls tolerate that, but the store callbacks in
     * onGetMonetization and initCheckout use !!.
     */
    var purchaseChecker: GooglePlayPurchaseChecker? = null

    /**
     * Turns true after onGetMonetization handles a non-null PriceInfo, and from then on the store
     * subscription is skipped; a null input leaves it false.
     */
    private var monetizationLoaded = false

    /**
     * Every call in this class passes hasPremium false and hasDonate true.
     */
    abstract fun onPremiumPurchased(
        hasPremium: Boolean = false,
        hasDonate: Boolean = false
    )

    /**
     * Primary color goes to the price, no-price and extra label texts; secondary color goes to the
     * once, old-price and forever texts.
     */
    private fun setTextColors(primaryColor: Int, secondaryColor: Int) {
        whiteCardPriceText.setTextColor(primaryColor)
        whiteCardNoPriceText.setTextColor(primaryColor)
        findViewById<TextView>(R.id.stellioruTextView).setTextColor(primaryColor)
        whiteCardOnceText.setTextColor(secondaryColor)
        whiteCardOldPriceText.setTextColor(secondaryColor)
        whiteCardForeverText.setTextColor(secondaryColor)
    }

    fun applyWhiteCardStyle() {
        whiteCard.setBackgroundResource(R.drawable.activity_buy_white_card)

        val grayColor = ContextCompat.getColor(this, R.color.buy_activity_gray)
        val secondColor = ContextCompat.getColor(this, R.color.buy_activity_light_gray_transparent)

        setTextColors(grayColor, secondColor)
    }

    /**
     * Hides the spacer and moves the title from the main layout into the sticky container; the
     * header is registered in a post so it runs after that layout change.
     */
    open fun moveTitleToSticky() {
        findViewById<View>(R.id.emptyView).visibility = View.GONE

        val contentView = findViewById<ViewGroup>(R.id.mainLayout)
        val stickyContainer = findViewById<ViewGroup>(R.id.title)
        val title = findViewById<View>(R.id.toolbarTitle)
        // A view can have only one parent, so it has to leave the main layout before addView,
        // which would otherwise throw.
        contentView.removeView(title)
        stickyContainer.addView(title)

        stickyContainer.post {
            scrollView.setHeaderView(R.id.dummyStickyHeader)
        }
    }

    abstract fun onEnterCodeClicked()

    /**
     * Hides the separator and the green card and pushes the white card down by the green button's
     * top margin, so the white card takes the green card's place.
     */
    fun layoutWhiteCardButton() {
        findViewById<TextView>(R.id.or).visibility = View.GONE
        findViewById<View>(R.id.greenCard).visibility = View.GONE
        with(ViewUtils) { whiteCard.setMargins(top = resources.getDimensionPixelSize(R.dimen.buy_activity_green_button_top_margin)) }
    }

    /**
     * Turns the white card into the single green-styled button: repositions it, shows it, swaps
     * the background, keeps only side padding and switches to white and translucent white text.
     */
    fun styleGreenCard() {
        layoutWhiteCardButton()
        whiteCard.visibility = View.VISIBLE
        whiteCard.setBackgroundResource(R.drawable.activity_buy_green_card)
        whiteCard.setPadding(
            resources.getDimensionPixelSize(R.dimen.buy_activity_button_side_padding),
            0,
            resources.getDimensionPixelSize(R.dimen.buy_activity_button_side_padding),
            0
        )

        setTextColors(Color.WHITE, ContextCompat.getColor(this, R.color.buy_activity_white_transparent))
    }

    /**
     * The green card's visibility is left as it is; only the separator, the payment method texts
     * and the white card are hidden.
     */
    open fun hideAllCards() {
        findViewById<TextView>(R.id.or).visibility = View.GONE
        paymentMethodsDivider.visibility = View.GONE
        paymentMethods.visibility = View.GONE
        whiteCard.visibility = View.GONE
    }

    fun setupFaqText() {
        // The <u> tags make Html.fromHtml render the label underlined.
        val faqText = "<u>${getString(R.string.faq)}</u>"
        findViewById<TextView>(R.id.faq).text = Html.fromHtml(faqText)
    }

    /**
     * Assigns every lateinit view, so it must run before the other view methods; the FAQ and
     * enter-code views start hidden.
     */
    open fun initViews() {
        window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        findViewById<View>(R.id.faq).visibility = View.GONE
        findViewById<View>(R.id.enterCode).visibility = View.GONE

        backButton = findViewById(R.id.back_button)
        backButton.setOnClickListener(this)

        emptyView = findViewById(R.id.emptyView)
        mainImage = findViewById(R.id.mainImage)

        greenCard = findViewById(R.id.greenCard)
        greenCardOnceText = findViewById(R.id.greenCardOnceTextView)
        greenCardPriceText = findViewById(R.id.greenCardPriceTextView)
        greenCardNoPriceText = findViewById(R.id.greenCardOnceTextViewNoPrice)
        greenCardSale = findViewById(R.id.greenCardSale)
        greenCardSaleText = findViewById(R.id.greenCardSaleTextView)
        greenCardOldPriceText = findViewById(R.id.greenCardOldPriceTextView)
        greenCardNoPriceText = findViewById(R.id.greenCardOnceTextViewNoPrice)

        whiteCard = findViewById(R.id.whiteCard)
        whiteCardOnceText = findViewById(R.id.whiteCardOnceTextView)
        whiteCardPriceText = findViewById(R.id.whiteCardPriceTextView)
        whiteCardSaleText = findViewById(R.id.whiteCardSaleTextView)
        whiteCardSale = findViewById(R.id.whiteCardSale)
        whiteCardOldPriceText = findViewById(R.id.whiteCardOldPriceTextView)
        whiteCardNoPriceText = findViewById(R.id.whiteCardOnceTextViewNoPrice)
        whiteCardForeverText = findViewById(R.id.whiteCardForeverTextView)

        scrollView = findViewById(R.id.scrollView)
        behindImage = findViewById(R.id.behindImage)
        paymentMethods = findViewById(R.id.paymentMethods)
        paymentMethodsDivider = findViewById(R.id.paymentMethodsDivider)

        // Posted so the reset to the top runs after the first layout pass.
        scrollView.post {
            scrollView.scrollTo(0, 0)
        }

        behindImage.post { behindImage.setImageBitmap(null) }

        // With a non-black theme and no main-block adjustment, the title lives in the sticky
        // header; otherwise the scroll listener tracks stickiness and setupWindowFlags styles the
        // window.
        if (!App.instance.isBlackTheme && !ThemeUtils.shouldAdjustMainBlocks()) {
            moveTitleToSticky()
        } else {
            scrollView.setScrollViewListener(this)
            setupWindowFlags()
        }

        findViewById<TextView>(R.id.mailto).text = Html.fromHtml(getString(R.string.buy_activity_mailto))
    }

    /**
     * Adds raw window flags only on API 19 and above; API 21+ also gets a transparent status bar
     * with light mode off, while API 19–20 get a different extra flag instead.
     */
    fun setupWindowFlags() {
        if (Build.VERSION.SDK_INT >= 19) {
            window.addFlags(68864)

            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(Int.MIN_VALUE)
                StatusBarHelper.setLightStatusBar(this.window, false)
                window.statusBarColor = Color.TRANSPARENT
            } else {
                window.addFlags(67108864)
            }
        }
    }

    /**
     * Only the header's sticky state matters, not the offsets. Example: successive scrolls that
     * read false, true, true cause one onStickyHeaderShown call, and a later false clears the
     * backdrop once.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        if (stickyActive != scrollView.isHeaderSticky()) {
            stickyActive = scrollView.isHeaderSticky()
            if (stickyActive) {
                onStickyHeaderShown()
            } else {
                clearBehindImage()
            }
        }
    }

    override fun onScrollStopped(isStopped: Boolean) {
    }

    /**
     * Sets up a horizontal list of screenshot covers. The adapter's third argument is the full URL
     * list when enableZoom is true and the small URL list otherwise; both lists are built from
     * PrefFragment.languageCode.
     */
    fun initRecyclerView(
        screenshots: LocalizedScreenshots,
        layoutId: Int,
        startSpace: Int,
        resizingMode: ResizeOptions,
        enableZoom: Boolean = false,
        recyclerId: Int = R.id.recyclerView
    ) {
        val recyclerView = findViewById<RecyclerView>(recyclerId)
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        val targetWidth = PrefFragment.languageCode
        recyclerView.adapter =
            CoverAdapter(
                screenshots.buildUrls(targetWidth),
                layoutId,
                if (enableZoom) screenshots.buildUrls(targetWidth) else screenshots.buildSmallUrls(targetWidth),
                resizingMode,
                startSpace
            )

        // Horizontal drags on the screenshots must not be taken over by the outer scroll view
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            // Raw position from the previous event, including the down event, used to find the
            // direction of each move.
            private var lastX = 0f
            private var lastY = 0f

            override fun onTouchEvent(view: RecyclerView, event: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(flag: Boolean) {
            }

            // If a move is more horizontal than vertical, the outer scroll view is told not to
            // intercept, so the list keeps the drag. Example: going from (100, 200) to (130, 210)
            // gives dx 30 > dy 10, so interception is blocked. Returning false never claims the
            // event here.
            override fun onInterceptTouchEvent(view: RecyclerView, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_MOVE &&
                    Math.abs(lastX - event.rawX) > Math.abs(lastY - event.rawY)
                ) {
                    scrollView.requestDisallowInterceptTouchEvent(true)
                }
                lastY = event.rawY
                lastX = event.rawX
                return false
            }
        })
    }

    /**
     * Binds a price into the green card's views.
     */
    fun bindPriceViews(price: Price?) {
        bindPriceViews(
            price,
            greenCardOnceText,
            greenCardPriceText,
            greenCardNoPriceText,
            greenCardOldPriceText,
            greenCardSale,
            greenCardSaleText
        )
    }

    /**
     * A null price shows only the no-price view. Sale views appear only when both sale and
     * oldPrice are above zero. Example: with sale 30 and oldPrice 10, the card shows "-30%", a
     * struck-through old price and " / " before the once label. Otherwise the sale views are
     * hidden and the once label has no prefix.
     */
    fun bindPriceViews(
        price: Price?,
        onceTextView: TextView,
        priceTextView: TextView,
        noPriceTextView: View,
        oldPriceTextView: TextView,
        saleContainer: View,
        saleTextView: TextView
    ) {
        if (price == null) {
            onceTextView.visibility = View.GONE
            priceTextView.visibility = View.GONE
            noPriceTextView.visibility = View.VISIBLE
            oldPriceTextView.visibility = View.GONE
            saleContainer.visibility = View.GONE
        } else {
            if (price.sale > 0 && price.oldPrice > 0) {
                saleContainer.visibility = View.VISIBLE
                oldPriceTextView.visibility = View.VISIBLE
                saleTextView.text = "-${price.sale}%"
                val oldPrice = SpannableString(formatOldPrice(price))
                // The strikethrough spans the whole formatted old price.
                oldPrice.setSpan(StrikethroughSpan(), 0, oldPrice.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                oldPriceTextView.text = oldPrice
                onceTextView.text = " / " + getString(R.string.buy_activity_once)
            } else {
                oldPriceTextView.visibility = View.GONE
                saleContainer.visibility = View.GONE
                onceTextView.text = getString(R.string.buy_activity_once)
            }
            priceTextView.text = formatAmount(price)
            onceTextView.visibility = View.VISIBLE
            priceTextView.visibility = View.VISIBLE
            noPriceTextView.visibility = View.GONE
        }
    }

    /**
     * Called with cached data and again with network data. Runs only when the sale flag is on and
     * mon is null or available. Owning the all-inclusive SKU or inAppId reports a purchase;
     * otherwise store prices fill the green card, with mon's sale, and the white card. Then both
     * card clicks are wired. With the flag off, the green-styled white card shows
     * monetizationPrice; with it on, the cards are hidden.
     */
    open fun onGetMonetization(
        mon: PriceInfo?,
        inAppId: String,
        monetizationPrice: Price?
    ) {
        if (FeatureFlags.saleInAppEnabled) {
            if ((mon == null || mon.isAvailable) && !monetizationLoaded) {
                purchaseChecker!!.observeProduct(inAppId) { licenseService ->
                    AppLogger.verbose("in-app: products loaded $licenseService, isPurchased = ${licenseService.isSkuSupported(inAppId)}, appId = $inAppId, ")
                    // The all-inclusive SKU is checked first, so owning it takes precedence over
                    // owning the single product.
                    if (licenseService.isSkuSupported("dropp_all_inclusive")) {
                        purchaseChecker!!.trackSku("dropp_all_inclusive", true)
                        onPremiumPurchased(false, true)
                    } else if (licenseService.isSkuSupported(inAppId)) {
                        purchaseChecker!!.trackSku(inAppId, true)
                        onPremiumPurchased(false, true)
                    } else {
                        val skuProduct = licenseService.getSkuDetails(inAppId)
                        if (skuProduct?.amount != null) {
                            bindPriceViews(
                                priceFromPurchase(skuProduct, mon?.saleInAppDrop)
                            )
                        }

                        val skuProductAllInclusive =
                            licenseService.getSkuDetails("dropp_all_inclusive")

                        if (skuProductAllInclusive?.amount != null)
                            bindWhiteCardPrice(priceFromPurchase(skuProductAllInclusive))

                    }
                }

                // Each license change seen while this activity's lifecycle is active goes to
                // PlayerActivatedListener.
                purchaseChecker!!.licenseSubject.observe(this, PlayerActivatedListener)
            }
        }

        if (mon != null) monetizationLoaded = true

        // With the flag on and the product available or unknown, a tap buys the all-inclusive SKU
        // only when donate is enabled and otherwise does nothing; in every other case the subclass
        // decides through onBuyClicked.
        whiteCard.setOnClickListener {
            if (FeatureFlags.saleInAppEnabled && (mon == null || mon.isAvailable)) {
                if (FeatureFlags.saleInAppEnabled && isDonateEnabled()) {
                    App.analyticManager.sendEvent(
                        AnalyticsEvent.buyAllInclusiveClicked()
                    )
                    purchaseChecker?.purchase("dropp_all_inclusive")
                }
            } else {
                onBuyClicked()
            }
        }

        greenCard.setOnClickListener {
            purchaseProduct(inAppId)
        }

        if (!FeatureFlags.saleInAppEnabled) {
            showGreenCard(monetizationPrice)
        } else {
            hideAllCards()
        }
    }

    /**
     * Creates the purchase checker with PurchaseListener and watches inAppId. If it is owned, the
     * purchase is reported; otherwise the caller gets the store data so it can display a price.
     */
    fun initCheckout(
        inAppId: String,
        doWhenNeedDisplayPrice: (GooglePlayPurchaseChecker.PurchaseData) -> Unit
    ) {
        purchaseChecker = GooglePlayPurchaseChecker.create(this, PurchaseListener()).also {
            it.observeProduct(inAppId) { licenseService ->
                if (licenseService.isSkuSupported(inAppId)) {
                    purchaseChecker!!.trackSku(inAppId, true)
                    onPremiumPurchased(false, true)
                } else {
                    doWhenNeedDisplayPrice(licenseService)
                }
            }
        }
    }

    /**
     * After layout, runs the caller's animation on the main image, sets its height to layoutHeight
     * and resizes the spacer. The title becomes the sticky header in a second post, after the
     * spacer change has been laid out.
     */
    fun recalculateImageHeight(
        startAnimation: (image: ImageView) -> Unit,
        additionalHeight: Int = 0
    ) {
        mainImage.post {
            startAnimation(mainImage)
            with(ViewUtils) { mainImage.setHeight(layoutHeight.toInt()) }
            resizeEmptyView(additionalHeight)

            emptyView.post {
                scrollView.setHeaderView(R.id.title)
            }
        }
    }

    /**
     * Shows cached monetization at once, then refreshes from the network when it is available. A
     * read or parse failure, or an empty parse result, turns the cache into null, which
     * onGetMonetization accepts. The subscription ends at ON_DESTROY, and its errors go to
     * ErrorLogger.
     */
    @SuppressLint("CheckResult")
    fun loadMonetization(monetizationPriceCallback: (PriceInfo?) -> Price?) {
        val storedMonetization = try {
            LandariaApi.moshi.adapter(PriceInfo::class.java)
                .fromJson(writeReadFile.read("monetization_object"))
                ?: throw NullPointerException("cache is null")
        } catch (e: Exception) {
            null
        }

        this.onGetMonetization(
            storedMonetization,
            productId,
            monetizationPriceCallback(storedMonetization)
        )

        if (SystemUtils.isNetworkAvailable()) {
            Monetization.getInstance().requestMonetization(0)
                .observeOnIfNeeded()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(Consumer<PriceInfo> { monetization ->
                    this.onGetMonetization(
                        monetization,
                        productId,
                        monetizationPriceCallback(monetization)
                    )
                }, ErrorLogger)
        }
    }

    fun bindWhiteCardPrice(product: Price?) {
        bindPriceViews(
            price = product,
            onceTextView = whiteCardOnceText,
            priceTextView = whiteCardPriceText,
            noPriceTextView = whiteCardNoPriceText,
            oldPriceTextView = whiteCardOldPriceText,
            saleContainer = whiteCardSale,
            saleTextView = whiteCardSaleText
        )
    }

    abstract fun onBuyClicked()

    /**
     * Open so subclasses can change how a product is bought; nothing happens while purchaseChecker
     * is null.
     */
    open fun purchaseProduct(product: String) {
        purchaseChecker?.purchase(product)
    }

    /**
     * A failed purchase flow is only handed to CrashReporter.ignore; a success marks the SKU as
     * owned and reports the purchase.
     */
    inner class PurchaseListener : RequestListener<Purchase> {
        override fun onError(response: Int, e: Exception) {
            CrashReporter.ignore(e)
        }

        override fun onSuccess(result: Purchase) {
            purchaseChecker?.trackSku(result.sku, true)
            onPremiumPurchased(false, true)
        }
    }

    open fun clearBehindImage() {
        behindImage.setImageDrawable(null)
    }

    open fun showGreenCard(monetizationPrice: Price?) {
        styleGreenCard()
        bindWhiteCardPrice(monetizationPrice)
    }

    abstract fun onStickyHeaderShown()

    /**
     * Spacer height = layoutHeight − green button top margin − half the button height + su,
     * truncated toward zero. Example: 1000 − 40 − 56/2 + 10 = 942 pixels.
     */
    fun resizeEmptyView(su: Int) {
        val layoutParams = emptyView.layoutParams
        layoutParams.height =
            ((layoutHeight - resources.getDimension(R.dimen.buy_activity_green_button_top_margin) - resources.getDimension(
                R.dimen.buy_activity_button_height
            ) / 2) + su).toInt()
        emptyView.requestLayout()
    }

    /**
     * Every activity result is also passed to the purchase checker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        purchaseChecker?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Asks the purchase checker to apply the premium SKU's license before the normal back handling
     * runs.
     */
    override fun onBackPressed() {
        purchaseChecker?.applyLicenseForSku("dropp_premium")
        super.onBackPressed()
    }

    /**
     * In this class only the back button registers this listener; the enterCode and faq branches
     * take effect when a subclass registers those views.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.back_button -> onBackPressed()
            R.id.enterCode -> onEnterCodeClicked()
            R.id.faq -> {
                FAQDialog.createInstance(true).show(supportFragmentManager, FAQDialog::class.java.simpleName)
            }
        }
    }

    /**
     * Detaches the listener so scroll callbacks stop reaching this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        scrollView.setScrollViewListener(null)
    }

    /**
     * Window flags are reapplied on every resume for the themes that use the scroll-listener
     * layout.
     */
    override fun onResume() {
        super.onResume()

        if (App.instance.isBlackTheme || ThemeUtils.shouldAdjustMainBlocks()) {
            setupWindowFlags()
        }
    }

    fun isDonateEnabled() = donateEnabled

    fun isStickyActive() = stickyActive

}
