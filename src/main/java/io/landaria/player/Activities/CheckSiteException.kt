package io.landaria.player.Activities

/**
 * A theme's activation could not be confirmed: the reason as a message, or the failure as the cause.
 */
class CheckSiteException(message: String?, cause: Throwable?) : Exception(message, cause)
