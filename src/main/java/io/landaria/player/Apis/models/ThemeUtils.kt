/*
 * Top-level helpers for the store models: per-package build numbers in App.preferences, price
 * selection and formatting, conversion of billing prices, and locations of theme and temp files.
 * Build-number keys lowercase the package id, so reads and writes ignore case.
 */
package io.landaria.player.Apis.models

import android.content.pm.PackageManager
import io.landaria.player.App
import io.landaria.player.Fragments.PrefFragment
import java.io.File
import java.text.DecimalFormat
import org.solovyev.android.checkout.Sku

val supportedLanguages = arrayListOf("en", "ru")

/**
 * Returns 0 when nothing has been stored for this id.
 */
fun getBuildNumber(packageId: String) =
    App.preferences.getInt("build_number_theme_${packageId.toLowerCase()}", 0)

fun setBuildNumber(packageId: String, buildNumber: Int) {
    App.preferences.edit()
            .putInt("build_number_theme_${packageId.toLowerCase()}", buildNumber)
            .apply()
}

fun formatOldPrice(price: Price) = formatWithCurrency(price, price.oldPrice)

fun formatAmount(price: Price): String = formatWithCurrency(price, price.amount)

/**
 * The pattern "0.##" drops trailing zeros; in an English locale, 2.5 with "usd" gives "2.5 USD"
 * and 3.0 gives "3 USD".
 */
private fun formatWithCurrency(price: Price, amount: Double) =
    "${DecimalFormat("0.##").format(amount)} ${price.currency.toUpperCase()}"

/**
 * Tries the requested language ignoring case, then "en", then the first entry; an empty list makes
 * first() throw NoSuchElementException.
 */
fun findPrice(list: List<Price>, lang: String = PrefFragment.languageCode): Price =
        list.firstOrNull { it.lang.equals(lang, true) }
                ?: list.firstOrNull { it.lang.equals("en", true) }
                ?: list.first()

fun priceFromPurchase(skuPrice: Sku.Price, setValues: List<Price>? = null): Price {
    // The divisor converts micro-units, so 1990000 becomes 1.99.
    val price = skuPrice.amount.toDouble() / 1000000
    // oldPrice and sale come from a configured price with the same currency and an exactly equal
    // amount; without such a match, both are zero.
    val setPrice = setValues?.firstOrNull { it.currency.equals(skuPrice.currency, true) && price == it.amount }
    return Price(
            "",
            price,
            skuPrice.currency,
            setPrice?.oldPrice ?: 0.0,
            setPrice?.sale ?: 0
    )
}

fun getPackageVersionCode(packageId: String) =
        try {
            App.instance.packageManager.getPackageInfo(packageId, 0).versionCode
        } catch (ex: PackageManager.NameNotFoundException) {
            // For a package that is not installed, uses the stored build number keyed by the text
            // after the last dot, so "a.b.black" reads "black".
            getBuildNumber(packageId.substringAfterLast('.'))
        }

fun getTempFile(id: String) = File(App.instance.cacheDir, "$id.temp")

fun getThemeFile(id: String): File {
    val dir = File(App.instance.filesDir, "themes")
    dir.mkdirs()
    return File(dir, "$id.landaria")
}

/**
 * Takes the third dash-separated part, cuts it at the first dot and drops a leading 'b':
 * "theme-black-b42.zip" gives "b42.zip", then "b42", then 42; fewer than three parts throws.
 */
fun parseBuildNumber(url: String): Int {
    var number: String = url.split("-")[2]
    val p = number.indexOf('.')
    if (p > 0) number = number.substring(0, p)
    if (number[0] == 'b') number = number.substring(1)
    return number.toInt()
}
