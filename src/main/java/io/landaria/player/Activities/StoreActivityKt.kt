/*
 * Helpers for the store screen. They derive a trimmed version code, watch package installs and
 * removals, download theme files, pick localized text out of an XML fragment, check theme
 * activation and load prices for paid entries. Price loading zips Google Play SKU details with the
 * monetization state through PurchaseCombiner. For each paid entry it then either marks the entry
 * purchased or falls back to the activation check, whose failure ends in setPrice. Failures are
 * mostly reported to CrashReporter and turned into callbacks rather than thrown.
 */
package io.landaria.player.Activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.Xml
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.marketing.dialogs.MarketingDialogUtils
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.extractThemeUrl
import io.landaria.player.Apis.models.Price
import io.landaria.player.Apis.models.PriceInfo
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Apis.models.getTempFile
import io.landaria.player.Apis.models.getThemeFile
import io.landaria.player.Apis.models.parseBuildNumber
import io.landaria.player.Apis.models.priceFromPurchase
import io.landaria.player.Apis.models.setBuildNumber
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.Monetization
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.MainActivity
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.PackageUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.RxUtils
import io.landaria.player.Utils.SystemUtils
import app.build.flags.FeatureFlags
import org.xmlpull.v1.XmlPullParser
import java.io.ByteArrayInputStream
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * Recomputed on every read from the installed package's version code, with its first two digits
 * removed.
 */
internal val appVersionCode: Int
    get() {
        val app = App.instance
        return dropLeadingDigits(PackageUtils.getVersionCode(app.packageName, app), 2)
    }

/**
 * Removes the first count decimal digits. For example, 1234 with count 2 gives 34, and 1204 gives
 * 4 because parsing drops the leading zero. Values with count digits or fewer, such as 12, are
 * returned unchanged.
 */
internal fun dropLeadingDigits(versionCode: Int, count: Int): Int {
    val strValue = versionCode.toString()
    return if (strValue.isEmpty() || strValue.length <= count) {
        versionCode
    } else
        Integer.parseInt(strValue.substring(count, strValue.length))

}

/**
 * Registers for package added and removed broadcasts and passes each changed package name to the
 * callback. The returned receiver is what the caller needs in order to unregister it later.
 */
internal fun Context.registerPackageReceiver(onPackageChanged: (String) -> Unit): BroadcastReceiver {
    val mPackageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val packageName = intent.dataString
            // Broadcasts without a data string are ignored.
            if (!TextUtils.isEmpty(packageName)) {
                val packageNameChecked: String
                if (packageName!!.startsWith("package:")) {
                    // Drops the package: prefix so that only the package name is passed on.
                    packageNameChecked = packageName.substring(8)
                } else
                    packageNameChecked = packageName


                onPackageChanged(packageNameChecked)
            }
        }
    }

    val mPackageFilters = IntentFilter()
    mPackageFilters.addAction(Intent.ACTION_PACKAGE_ADDED)
    mPackageFilters.addAction(Intent.ACTION_PACKAGE_REMOVED)
    mPackageFilters.addDataScheme("package")

    registerReceiver(mPackageReceiver, mPackageFilters)
    return mPackageReceiver
}

internal fun createRoundedBackground(color: Int, radius: Float): Drawable {
    val drawable = GradientDrawable()
    drawable.setColor(color)
    drawable.cornerRadius = radius
    return drawable
}

/**
 * Maps each emitted fragment key to a download URL for this id and the trimmed version code.
 * concatMap runs the downloads one after another, so progress values of one file never interleave
 * with the next.
 */
internal fun observeUpdateProgress(source: Observable<String>, id: String): Observable<Int> {
    return source
        .map(Function { fragmentKey -> extractThemeUrl(fragmentKey, id, appVersionCode) })
        .concatMap(Function { url -> downloadStoreFile(id, url) })
}

/**
 * Returns the text inside the element named lang, otherwise the language chosen by
 * MarketingDialogUtils.pickLanguage, otherwise the whole input. For example,
 * <en>Hi</en><de>Hallo</de> with lang de yields Hallo.
 */
internal fun extractRightLanguage(xml: String, lang: String): String {
    try {
        // The root wrapper lets several top-level language elements parse as one document.
        val inputStream = ByteArrayInputStream("<root>$xml</root>".toByteArray())
        inputStream.use { ins ->
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(ins, null)
            parser.nextTag()
            val languages = mutableSetOf<String>()
            parser.require(XmlPullParser.START_TAG, null, "root")
            // Cuts the raw text between the first opening tag and the first closing tag of that
            // name, so markup nested inside a language element is returned as is. It gives null
            // when the opening tag is absent.
            val extract = { tag: String ->
                val tagStart = xml.indexOf("<$tag>")
                if (tagStart < 0)
                    null
                else {
                    val tagEnd = xml.indexOf("</$tag>")
                    xml.substring(tagStart + "<$tag>".length, tagEnd)
                }
            }
            while (true) {
                val eventType = parser.next()
                if (eventType == XmlPullParser.END_DOCUMENT) break
                // Depth 2 means a direct child of root, so only the language elements are
                // considered, not tags nested inside them.
                if (parser.depth != 2 || eventType != XmlPullParser.START_TAG) continue
                val eName = parser.name
                if (eName == lang) {
                    return extract(lang) ?: xml
                } else {
                    languages += eName
                }
            }
            // Reached only when lang was not found among the children. An empty set leaves the
            // full input as the result.
            if (languages.isNotEmpty())
                return extract(MarketingDialogUtils.pickLanguage(lang, languages.toList())) ?: xml

        }
    } catch (e: Exception) {
        // Malformed input is reported but not rethrown, so every path returns a string.
        CrashReporter.ignore(e)
    }
    return xml
}

/**
 * Calls at most one of activated or onError, and neither if the activity is destroyed before the
 * license check answers.
 */
fun BaseActivity.checkThemeActivation(
    data: StoreEntryData,
    activated: () -> Unit,
    onError: (CheckSiteException) -> Unit
) {
    // When offline, an approved entry counts as activated without any license lookup.
    if (!SystemUtils.isNetworkAvailable() && data.isApproved) {
        activated()
    } else {
        val id = data.id
        // Activation values are stored per entry under its id plus a key suffix. The bind falls
        // back to the global license value when the entry has none.
        val codeValue = securePreferences.get(id + AbsMainActivity.codeKey())
        var bindValue = securePreferences.get(id + AbsMainActivity.bindKey())
        if (TextUtils.isEmpty(bindValue))
            bindValue = securePreferences.get(MainActivity.licenseKey())

        // The server check runs only when the stored code is ok or some bind value exists.
        if (codeValue == "ok" || !TextUtils.isEmpty(bindValue)) {
            val activationDate = securePreferences.get(id + AbsMainActivity.activatedKey())
            if (activationDate == null && bindValue == null) {
                onError(CheckSiteException("Theme was activated via code, but code or bind is null", null))
            } else {
                // check license
                Async.fromCallable(Callable {
                    LandariaApi.checkThemeLicense(
                        activationDate,
                        data.id,
                        bindValue
                    )
                })
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe(Consumer {
                        if (it) {
                            activated()
                        } else {
                            data.resetStatus()
                            onError(CheckSiteException(ThemeUtils.getString(R.string.code_is_wrong), null))
                        }
                    }, Consumer {
                        CrashReporter.ignore(it)
                        // A failed check is an error only for entries not yet approved. Approved
                        // ones stay activated.
                        if (!data.isApproved) {
                            onError(CheckSiteException(null, it))
                        } else {
                            // даже если не смогли проверить код (например что то с сервером)
                            activated()
                        }
                    })
            }
        } else {
            onError(CheckSiteException("Theme wasn't activated before by a code or bind", null))
        }
    }
}

/**
 * Resolves every list entry of type paid to onPurchased or setPrice, using SKU details for ids and
 * the monetization state.
 */
internal fun loadPrices(
    activity: BaseActivity,
    ids: List<String>,
    list: List<StoreEntryData>,
    onPurchased: (StoreEntryData, Boolean) -> Unit,
    setPrice: (StoreEntryData, Price?, CheckSiteException?, PriceInfo?) -> Unit,
    googlePlayPurchaseChecker: GooglePlayPurchaseChecker
) {
    // Reports a price for an entry that is not owned. Its SKU is tracked as not purchased, and if
    // its first package name is the current theme package, its SKU is saved as the theme SKU.
    fun updatePrice(
        data: StoreEntryData,
        price: Price?,
        checkException: CheckSiteException?,
        priceInfo: PriceInfo?
    ) {
        data.inAppId?.let {
            googlePlayPurchaseChecker.trackSku(it, false)
        }
        if (GooglePlayPurchaseChecker.currentThemePackage == data.packageNames.first()) {
            GooglePlayPurchaseChecker.saveThemeSku(data.inAppId)
        }
        setPrice(data, price, checkException, priceInfo)
    }
    // Reports ownership. Only a true paidValue also tracks the SKU as purchased; activation by
    // code or bind arrives with false.
    fun paid(data: StoreEntryData, paidValue: Boolean = false) {
        if (paidValue) {
            data.inAppId?.let {
                googlePlayPurchaseChecker.trackSku(it, true)
            }
        }
        onPurchased(data, paidValue)
    }

    // zip runs the success path only after both sources have emitted. A SKU lookup slower than 20
    // seconds fails the zip and sends every paid entry down the error path.
    Observable.zip(
        googlePlayPurchaseChecker
            .loadSkuDetails(ids)
            .timeout(20L, TimeUnit.SECONDS),
        Monetization.getInstance()
            .requestMonetization()
            .observeOnIfNeeded(),
        PurchaseCombiner
    )
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(Consumer { products ->
            list.forEachIndexed { index, data ->
                if (data.type == "paid") {
                    // Fallback for entries not bought through Google Play. The activation check
                    // decides, and on failure the entry shows the given sale price, or none,
                    // together with the error.
                    val work = { priceOnFailGooglePlay: Price? ->
                        activity.checkThemeActivation(
                            data,
                            { paid(data, false) },
                            {
                                updatePrice(data, priceOnFailGooglePlay, it, products.model)
                            }
                        )
                    }
                    val inAppId = data.inAppId
                    if (inAppId != null && inAppId.isNotEmpty()) {
                        // A SKU that the purchase checker reports as supported is treated as
                        // already bought.
                        if (products.purchaseChecker.isSkuSupported(inAppId)) {
                            googlePlayPurchaseChecker.trackSku(inAppId, true)
                            paid(data, true)
                        } else {
                            var priceData: Price? = null
                            // A sale price is derived only when the monetization model is
                            // available and the sale flag is on. Otherwise the fallback receives
                            // null.
                            if (products.model.isAvailable && FeatureFlags.saleInAppEnabled) {
                                val details = products.purchaseChecker.getSkuDetails(inAppId)
                                if (details != null) {
                                    priceData = priceFromPurchase(
                                        details,
                                        data.saleInApp
                                    )
                                }
                            }

                            work.invoke(priceData)
                        }
                    } else {
                        work.invoke(null)
                    }
                }
            }
        }, Consumer { throwable ->
            CrashReporter.ignore(throwable)
            // Without SKU details or monetization data, approved entries are still treated as
            // paid, and the others receive the error instead of a price.
            list.forEachIndexed { index, data ->
                if (data.type == "paid") {
                    if (data.isApproved) {
                        paid(data)
                    } else {
                        updatePrice(
                            data,
                            null,
                            CheckSiteException(null, throwable),
                            null
                        )
                    }
                }
            }
        })
}

/**
 * Downloads into a temp file. After completion it records the build number parsed from url,
 * deletes the current theme file and moves the temp file into its place. The download is wrapped
 * by RxUtils.retryWithDelay with a 20 millisecond delay.
 */
internal fun downloadStoreFile(key: String, url: String): Observable<Int> {
    return RxUtils.retryWithDelay(
        CoverUtils.downloadImage(url, getTempFile(key))
            .doOnComplete {
                setBuildNumber(key, parseBuildNumber(url))
                getThemeFile(key).delete()
                if (!getTempFile(key).renameTo(getThemeFile(key))) {
                    // A failed rename throws inside doOnComplete, which becomes an error of the
                    // returned stream.
                    throw IllegalStateException("Unable to move file")
                }
            }, 20L, TimeUnit.MILLISECONDS
    )
}
