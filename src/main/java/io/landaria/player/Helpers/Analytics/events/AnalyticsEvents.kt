package io.landaria.player.Helpers.Analytics.events

open class AnalyticsEvents: AnalyticsCategory() {
    enum class Event(val eventName: String) {
        BANNER_CLICK("banner_click")
    }

    /**
     * The "source" extra of the purchase screen.
     */
    enum class BuySource(val value: String) {
        STORE("store")
    }

    /**
     * These values are readable from anywhere but can be set only inside this companion.
     */
    companion object {
        var actionView: String = "action_view"
            private set

        var category: String = "store"
            private set

        /** The "source" extra of the purchase screen opened from a premium offer. */
        const val ANALYTICS_SOURCE_EXPLOR = "explor"
    }
}
