/*
 * Holds one banner's key, text, layout resource and an optional activity class or URL.
 */
package io.landaria.player.Helpers.ad

import io.landaria.player.Activities.BaseActivity

class BannerConfig(
    val key: String,
    val title: String,
    val description: String,
    val layoutResId: Int,
    val activityClass: Class<out BaseActivity>? = null,
    val url: String? = null
)
