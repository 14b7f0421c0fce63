package io.landaria.player.Activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.os.Bundle
import android.view.View
import io.dropp.player.R
import io.landaria.player.Apis.models.findPrice
import io.landaria.player.Apis.models.priceFromPurchase
import io.landaria.player.App
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Dialogs.ActivationCodeDialog
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Utils.IntentUtils
import io.landaria.player.Utils.ToastUtils
import org.greenrobot.eventbus.EventBus

/**
 * The premium purchase screen: prices from the server or the store, the purchase itself, and the
 * way to a code.
 */
class BuyActivity : AbsBuyActivity() {

    override val productId: String
        get() = "dropp_premium"

    private val source: String?
        get() = intent.getStringExtra("source")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy)
        initViews()

        setupFaqText()
        for (id in intArrayOf(R.id.faq, R.id.enterCode)) {
            findViewById<View>(id).apply {
                visibility = View.VISIBLE
                setOnClickListener(this@BuyActivity)
            }
        }

        layoutHeight = resources.displayMetrics.heightPixels / 2.0
        recalculateImageHeight({ })

        initCheckout(productId) { products ->
            products.getSkuDetails(productId)?.let { bindPriceViews(priceFromPurchase(it)) }
        }
        loadMonetization { priceInfo ->
            priceInfo?.prices?.takeIf { it.isNotEmpty() }?.let { findPrice(it) }
        }
    }

    override fun onPremiumPurchased(hasPremium: Boolean, hasDonate: Boolean) {
        App.instance.license = GooglePlayPurchaseChecker.playerLicense
        EventBus.getDefault().post(ArgsBuilder(".license_resolved"))
        ToastUtils.show(R.string.successfully)
        hideAllCards()
    }

    override fun onEnterCodeClicked() {
        ActivationCodeDialog.newInstance(source ?: "buy")
                .show(supportFragmentManager, ActivationCodeDialog::class.java.simpleName)
    }

    override fun onBuyClicked() {
        purchaseProduct(productId)
    }

    override fun onStickyHeaderShown() {
        behindImage.setImageDrawable(mainImage.drawable)
    }

    companion object {
        /**
         * Opens the site's purchase page.
         */
        fun openPurchasePage(activity: Activity, source: String?, url: String) {
            try {
                activity.startActivity(IntentUtils.createWebIntent(url))
            } catch (e: ActivityNotFoundException) {
                ToastUtils.show(R.string.fnct_not_available)
            }
        }
    }
}
