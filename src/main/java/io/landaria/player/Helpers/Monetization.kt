/*
 * Keeps the app's price information in memory and shares a single in-flight request for it. Once a
 * PriceInfo has been stored, requestMonetization returns it straight away. Otherwise it builds, or
 * reuses, one cached Observable that loads the data from the API through cachedThemeFlowWithMoshi
 * under the key "monetization_object". Each emitted value is stored after delivery, and the
 * pending request is cleared when the stream ends. Calls made while a request is running all get
 * the same stream.
 */
package io.landaria.player.Helpers

import android.annotation.SuppressLint
import io.reactivex.Observable
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.cachedThemeFlowWithMoshi
import io.landaria.player.Apis.THEME_CACHE_DELAY
import io.landaria.player.Apis.writeReadFile
import io.landaria.player.Apis.models.PriceInfo
import io.landaria.player.Datas.RxSourceWrapper

class Monetization private constructor() {

    companion object {
        private val INSTANCE = Monetization()

        fun getInstance(): Monetization {
            return INSTANCE
        }
    }

    /**
     * Non-null only while a request is outstanding. doFinally resets it, so a call after
     * completion builds a fresh request unless a value was stored.
     */
    private var monetizationRequest: Observable<PriceInfo>? = null

    private var monetization: PriceInfo? = null

    @SuppressLint("CheckResult")
    fun requestMonetization(cacheDelayInHours: Int = THEME_CACHE_DELAY): RxSourceWrapper<PriceInfo> {
        val currentMonetization = monetization
        if (currentMonetization != null) {
            AppLogger.verbose("monetization: already enabled $currentMonetization")
            return RxSourceWrapper.of(currentMonetization)
        }

        if (monetizationRequest == null) {
            AppLogger.verbose("monetization: first request")
            // The trailing cache() replays the emissions to every later subscriber instead of
            // calling the API again.
            monetizationRequest = LandariaApi.apiService
                .getPriceInfo()
                .map { it.response }
                .cachedThemeFlowWithMoshi(
                    cacheKey = "monetization_object",
                    writeRead = writeReadFile,
                    cacheDelay = cacheDelayInHours,
                    jsonAdapter = LandariaApi.moshi.adapter(PriceInfo::class.java)
                )
                .doAfterNext {
                    // doAfterNext runs after each subscriber has received the value, so the first
                    // subscriber sees the value before it is stored here.
                    AppLogger.verbose("monetization: doAfterNext is executed")
                    setMonetization(it)
                }
                .doFinally {
                    AppLogger.verbose("monetization: doFinally is executed")
                    setMonetizationRequest(null)
                }
                .cache()
        } else {
            AppLogger.verbose("monetization: already requested $monetizationRequest")
        }
        return RxSourceWrapper(monetizationRequest!!, true)
    }

    fun setMonetization(monetization: PriceInfo?) {
        this.monetization = monetization
    }

    fun setMonetizationRequest(monetizationRequest: Observable<PriceInfo>?) {
        this.monetizationRequest = monetizationRequest
    }
}
