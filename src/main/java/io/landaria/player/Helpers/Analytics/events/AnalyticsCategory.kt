package io.landaria.player.Helpers.Analytics.events

/**
 * Base of the classes that hold analytics names.
 */
open class AnalyticsCategory
