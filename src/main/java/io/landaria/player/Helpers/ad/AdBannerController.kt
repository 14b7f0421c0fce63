package io.landaria.player.Helpers.ad

import android.view.View
import io.reactivex.Observable

/**
 * One banner slot: builds the ad's view, loads the ad into it, and offers a house banner while no
 * ad is shown.
 */
abstract class AdBannerController {
    private var bannerView: View? = null

    /**
     * The view to place on screen, the ad with its close button if it has one.
     */
    fun getBannerView(): View? = bannerView

    fun setBannerView(view: View) {
        bannerView = view
    }

    abstract fun initAdView(position: Int): Observable<View>

    abstract fun getDefaultAdView(): View

    abstract fun isLoaded(): Boolean

    abstract fun loadAd()

    abstract fun pause()

    abstract fun resume()

    /**
     * Releases the ad view; the next banner of the house rotation is remembered.
     */
    abstract fun saveLastIndex()
}
