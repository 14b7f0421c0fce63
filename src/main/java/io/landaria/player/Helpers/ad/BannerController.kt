/*
 * Base for banner ads in the main activity. Subclasses supply the ad through createAdView, and
 * initAdView maps each emitted ad into the view passed to setBannerView, wrapping it with a close
 * button when the remote config flag ads_banner_show_close is on. getDefaultAdView inflates one of
 * the app's own banner layouts in rotation, wires its click to the menu fragment's promo opener
 * and logs an analytics event. The rotation position is read from preferences at construction and
 * written back only when saveLastIndex is called, so callers decide when it persists.
 */
package io.landaria.player.Helpers.ad

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import io.dropp.player.R
import io.landaria.player.Utils.PackageUtils
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.BaseActivity
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.Analytics.events.AnalyticsEvent
import io.landaria.player.ThemeHelper

/**
 * Each emitted AdView is cast to View, so subclasses must emit Android views or the map steps
 * throw.
 */
abstract class BannerController<AdView>(val activity: AbsMainActivity,
                                        val placement: String,
                                        val onAdLoaded: (Any) -> Unit,
                                        val onIndexChanged: (Int) -> Unit
) : AdBannerController() {
    companion object {
        /**
         * The key does not depend on placement, so every subclass and placement continues one
         * shared rotation position.
         */
        private const val defaultDefaultBannerLastIndexKey = "default_banner_last_index"
    }

    /**
     * The raw ad from the last emission, even when the displayed view is the close-button wrapper.
     */
    var adView: AdView? = null
    private var index = 0

    init {
        // This runs before layoutIds is built, and the restored value may exceed the current list
        // size; getDefaultAdView wraps it back to 0.
        index = App.preferences.getInt(defaultDefaultBannerLastIndexKey, 0)
    }

    // Layouts cycled through by getDefaultAdView
    private val layoutIds: List<Int> = defaultLayoutIds

    @SuppressLint("CheckResult")
    override fun initAdView(position: Int): Observable<View> {
        AppLogger.verbose("ads:  initAdView call $position")

        return createAdView(activity, position).run {
            // The flag is read once per call, so a later change only affects later initAdView
            // calls.
            if (ThemeHelper.remoteConfig.getBoolean("ads_banner_show_close")) {
                // map is lazy: the wrapper, adView and setBannerView updates happen for each
                // emitted ad after subscription, not during this call.
                map {
                    FrameLayout(activity).apply {
                        // Index 0 keeps the ad below the close button.
                        addView(it as View, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        val closeButton = AdViews.createCloseButton(activity)
                        addView(closeButton,
                            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                                // Only horizontal gravity is set, so the button sits at the
                                // top-right, over the ad.
                                gravity = Gravity.RIGHT
                            })
                        adView = it
                        // The wrapper, not the raw ad, is passed on here, while adView still
                        // points to the raw ad.
                        setBannerView(this)
                    }
                }
            } else {
                map {
                    adView = it
                    (it as View).apply {
                        setBannerView(this)
                    }
                }
            }
        }

    }

    /**
     * Each item this emits becomes one banner view in initAdView, for the given position.
     */
    protected abstract fun createAdView(activity: AbsMainActivity, position: Int): Observable<AdView>

    override fun saveLastIndex() {
        // Stores the index of the next layout to show, because getDefaultAdView increments after
        // picking.
        App.preferences.edit().putInt(defaultDefaultBannerLastIndexKey, index).apply()
    }

    override fun getDefaultAdView(): View {
        val layoutIds = layoutIds

        // Example: with two layouts a stored index of 2 wraps to 0; a saved 1 with only one layout
        // left also wraps.
        if (index >= layoutIds.size) {
            index = 0
        }

        val layoutId = layoutIds[index]

        // Picking before incrementing means index names the next layout, so with two layouts the
        // calls go 0, 1, 0, 1.
        index++

        AppLogger.verbose("ads: default ad view, current index = $index, size = $layoutIds")
        // Inflates without a parent; the cast requires every rotation layout to have a
        // RelativeLayout root.
        return (LayoutInflater.from(App.instance).inflate(
            layoutId,
            null,
            false
        ) as RelativeLayout).apply {
            var menuKey: String? = ""
            var activityClass: Class<out BaseActivity>? = null
            var url: String? = null
            var bannerName: String? = "com.widgets.music"

            // Branches on the inflated root's view id, not the layout resource id; any other id
            // goes to the purchase screen.
            when (id) {
                R.id.bannerStore -> {
                    menuKey = "list"
                    activityClass = StoreActivity::class.java
                    bannerName = StoreActivity::class.java.name
                }
                // The widgets banner opens a URL, keeps the initial bannerName and leaves
                // activityClass null.
                R.id.bannerWidgets -> {
                    menuKey = "list"
                    url = "com.widgets.music"
                }
                else -> {
                    menuKey = "list"
                    activityClass = BuyActivity::class.java
                    bannerName = BuyActivity::class.java.name
                }
            }
            // bannerName is non-null in every branch, so an event is sent each time a default view
            // is built.
            bannerName?.let {
                App.analyticManager.sendEvent(AnalyticsEvent.defaultBannerShown) { putString("banner_name", it) }
            }
            // menuKey is set in every branch, so its !! does not throw.
            setOnClickListener {
                activity.menuFragment.openPromo(
                    bannerName,
                    menuKey!!,
                    activityClass,
                    url
                )
            }

            // Added last, the close button draws over the banner content at the top-right.
            if (ThemeHelper.remoteConfig.getBoolean("ads_banner_show_close")) {
                val closeButtonView = AdViews.createCloseButton(activity)
                addView(
                    closeButtonView, RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    })
            }
        }
    }

    /**
     * Recomputed on every read, but layoutIds captures it once, so installing the widgets package
     * later leaves this controller's rotation unchanged.
     */
    val defaultLayoutIds: MutableList<Int>
        get() {
            val layoutIds = arrayListOf(R.layout.banner_buy_dropp)

            // The widgets banner joins only when PackageUtils.isInstalled reports that package
            // absent, giving one or two layouts.
            if (!PackageUtils.isInstalled(App.instance, "com.widgets.music")) {
                layoutIds.add(R.layout.banner_widgets)
            }

            return layoutIds
        }
}
