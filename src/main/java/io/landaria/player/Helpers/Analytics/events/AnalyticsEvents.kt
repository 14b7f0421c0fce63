package io.landaria.player.Helpers.Analytics.events

open class AnalyticsEvents: AnalyticsCategory() {
    /**
     * These values are readable from anywhere but can be set only inside this companion.
     */
    companion object {
        var actionView: String = "action_view"
            private set

        var category: String = "store"
            private set
    }
}
