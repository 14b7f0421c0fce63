package app.build.flags

object FeatureFlags {
    /** A store build offers no purchase on the website. */
    const val hideSitePurchase = StoreFlags.ISGOOGLEMARKET

    /** The vk plugin is off, as SourceRegistry.enabled says. */
    const val isVkEnabled = false

    /** In-app sale prices and purchases, as GooglePlayPurchaseChecker.isPurchaseEnabled says. */
    const val saleInAppEnabled = true
}
