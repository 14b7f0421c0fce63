package io.landaria.player.Helpers.Analytics.events

/**
 * Names of the events sent through AnalyticManager.sendEvent.
 */
object AnalyticsEvent {
    const val defaultBannerShown = "default_banner_shown"

    fun codeCheck() = "code_check"

    fun purchaseClick() = "purchase_click"

    fun buyAllInclusiveClicked() = "buy_all_inclusive_clicked"
}
