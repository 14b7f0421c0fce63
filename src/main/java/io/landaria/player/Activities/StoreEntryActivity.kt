package io.landaria.player.Activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Apis.models.findPrice
import io.landaria.player.Apis.models.formatAmount
import io.landaria.player.Apis.models.priceFromPurchase
import io.landaria.player.App
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.enums.LicenseChecker
import io.landaria.player.Dialogs.ActivationThemeDialog
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvents
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.PackageUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.applySchedulers
import org.greenrobot.eventbus.EventBus
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener

/**
 * One store entry: its pictures and text, and the button that buys, downloads or applies it. A
 * purchase or an activation is handed back to the store as RESULT_OK with the entry.
 */
class StoreEntryActivity : BaseActivity() {

    private lateinit var entry: StoreEntryData
    private lateinit var purchaseChecker: GooglePlayPurchaseChecker
    private lateinit var installButton: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var enterCodeView: View

    private var isPaid = false
    private var isGooglePlayPurchased = false
    private var priceText: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_entry)

        entry = intent.getParcelableExtra("icon")!!
        // A premium-only entry is owned with the player's licence, as the store's row decides it.
        isPaid = when (entry.type) {
            "paid" -> entry.isApproved
            "for_paid_player" -> LicenseChecker.isLicensed(App.instance.license)
            else -> true
        }

        val language = PrefFragment.languageCode
        findViewById<TextView>(R.id.textTitle).text = extractRightLanguage(entry.name, language)
        findViewById<TextView>(R.id.textDescription).text =
                (entry.fullDescription ?: entry.shortDescription)?.let { extractRightLanguage(it, language) }
        val iconSize = resources.getDimensionPixelSize(R.dimen.store_entry_icon_size)
        CoverUtils.loadImage(entry.icon, findViewById<SimpleDraweeView>(R.id.imageIcon),
                ResizeOptions.forSquareSize(iconSize)!!)

        val screenshotHeight = resources.getDimensionPixelSize(R.dimen.store_list_screenshot_height)
        val screenshots = findViewById<RecyclerView>(R.id.recyclerView)
        screenshots.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        screenshots.adapter = CoverAdapter(
                entry.screenshots.buildUrls(language),
                R.layout.item_screenshot_store_entry,
                entry.screenshots.buildSmallUrls(language),
                ResizeOptions.forDimensions((screenshotHeight * 0.564f).toInt(), screenshotHeight)!!,
                ThemeUtils.dpToPx(7))

        findViewById<View>(R.id.back_button).setOnClickListener { onBackPressed() }
        installButton = findViewById(R.id.textInstall)
        progressBar = findViewById(R.id.progressBar)
        enterCodeView = findViewById(R.id.enterCode)
        enterCodeView.setOnClickListener { showActivationDialog(null) }

        purchaseChecker = GooglePlayPurchaseChecker.create(this, PurchaseListener())
        val inAppId = entry.inAppId
        if (!isPaid && entry.type == "paid") {
            priceText = formatAmount(findPrice(entry.pricesFromSite))
            if (!inAppId.isNullOrEmpty()) {
                purchaseChecker.observeProduct(inAppId) { products ->
                    if (products.isSkuSupported(inAppId)) {
                        onGooglePlayPurchased()
                    } else {
                        products.getSkuDetails(inAppId)?.let {
                            priceText = formatAmount(priceFromPurchase(it, entry.saleInApp))
                            bindButton()
                        }
                    }
                }
            }
            resetActivation()
        }

        bindButton()

        val code = intent.getStringExtra("code")
        if (savedInstanceState == null && code != null && !isPaid) {
            showActivationDialog(code)
        }
    }

    /**
     * Asks again whether the theme is activated by a code or a bound key.
     */
    fun resetActivation() {
        checkThemeActivation(entry, {
            isPaid = true
            setResult(Activity.RESULT_OK, Intent().putExtra("icon", entry))
            bindButton()
        }, {
            CrashReporter.ignore(it)
        })
    }

    private fun onGooglePlayPurchased() {
        isPaid = true
        isGooglePlayPurchased = true
        purchaseChecker.trackSku(entry.inAppId!!, true)
        setResult(Activity.RESULT_OK, Intent()
                .putExtra("icon", entry)
                .putExtra("is_google_play_purchased", true))
        bindButton()
    }

    private fun showActivationDialog(code: String?) {
        ActivationThemeDialog.newInstance(entry, code)
                .show(supportFragmentManager, ActivationThemeDialog::class.java.simpleName)
    }

    private fun bindButton() {
        enterCodeView.visibility = if (isPaid) View.GONE else View.VISIBLE
        when {
            !isPaid && entry.type == "for_paid_player" -> {
                enterCodeView.visibility = View.GONE
                installButton.setText(R.string.store_get_premium)
                installButton.setOnClickListener {
                    startActivity(Intent(this, BuyActivity::class.java).putExtra("source", AnalyticsEvents.BuySource.STORE.value))
                }
            }

            !isPaid -> {
                installButton.text = getString(R.string.buy) + (priceText?.let { " $it" } ?: "")
                installButton.setOnClickListener {
                    val inAppId = entry.inAppId
                    if (inAppId.isNullOrEmpty()) {
                        showActivationDialog(null)
                    } else {
                        purchaseChecker.purchase(inAppId)
                    }
                }
            }

            !StoreEntryData.isThemeAvailable(entry.packageNames, entry.id) -> {
                installButton.setText(R.string.download)
                installButton.setOnClickListener { download() }
            }

            entry.isCurrentTheme -> {
                installButton.setText(R.string.store_applied)
                installButton.setOnClickListener(null)
            }

            else -> {
                installButton.setText(R.string.store_apply)
                installButton.setOnClickListener { applyTheme() }
                if (intent.getBooleanExtra("theme_apply", false)) {
                    intent.removeExtra("theme_apply")
                    applyTheme()
                }
            }
        }
    }

    private fun download() {
        installButton.setOnClickListener(null)
        installButton.setText(R.string.store_loading)
        progressBar.progress = 0
        progressBar.visibility = View.VISIBLE
        observeUpdateProgress(LandariaApi.getAllThemeApks(), entry.id)
                .applySchedulers()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({ progressBar.progress = it }, {
                    progressBar.visibility = View.GONE
                    Errors.toastErrorHandler(it)
                    bindButton()
                }, {
                    progressBar.visibility = View.GONE
                    bindButton()
                })
    }

    private fun applyTheme() {
        val purchase = if (isGooglePlayPurchased) entry.inAppId else null
        if (entry.packageNames.isEmpty()) {
            App.instance.loadDefaultTheme(entry.themeStyle)
        } else {
            val packageName = entry.packageNames.firstOrNull { PackageUtils.isInstalled(this, it) }
            if (packageName != null) {
                App.instance.loadCustomThemeResources(null, packageName, true, stringIdResourceId = purchase)
            } else {
                App.instance.loadCustomThemeResources(entry.themeFile, entry.packageNames.first(), true,
                        stringIdResourceId = purchase)
            }
        }
        EventBus.getDefault().post(ArgsBuilder(".theme_applied"))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        purchaseChecker.onActivityResult(requestCode, resultCode, data)
    }

    private inner class PurchaseListener : RequestListener<Purchase> {
        override fun onError(response: Int, e: Exception) {
            CrashReporter.ignore(e)
            ToastUtils.show(R.string.error)
        }

        override fun onSuccess(result: Purchase) {
            onGooglePlayPurchased()
        }
    }
}
