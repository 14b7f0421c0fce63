/*
 * Finds a store entry by id, ignoring case, and either selects it in the list or opens its detail
 * screen. When apply is set, the list scrolls to the entry and PostClickAction clicks its install
 * button, unless the entry is already the current theme. For a paid entry with no purchasedPrices
 * value, that step is parked in afterPurchaseAction instead of running now.
 */
package io.landaria.player.Activities

import android.content.Intent
import io.landaria.player.Helpers.AppLogger

internal class OpenThemeAction(
        val activity: StoreActivity,
        val name: String,
        val apply: Boolean,
        val click: PostClickAction,
        val code: String?
): Function0<Unit> {
    override fun invoke() {
        openTheme()
    }

    fun openTheme() {
        // storeData must already be loaded when this runs; a name that matches no entry does
        // nothing.
        val item = activity.storeData!!.entries.firstOrNull { it.id.equals(name, true) }
        AppLogger.verbose("open theme found item = $item, appliedRightNow = ${item?.isCurrentTheme}")
        if (item != null) {
            if (apply && item.isCurrentTheme) {
                return
            }
            if (apply) {
                val whenPurchaseDataLoaded = {
                    val position = activity.storeData!!.entries.indexOf(item)
                    activity.recyclerView.scrollToPosition(position)
                    click.postDelayedClick(position)
                }
                if (item.type == "paid") {
                    if (activity.purchasedPrices[item.id] != null) {
                        whenPurchaseDataLoaded()
                    } else {
                        activity.afterPurchaseAction = {
                            whenPurchaseDataLoaded()
                        }
                    }
                } else {
                    whenPurchaseDataLoaded()
                }
            } else {
                val intent = Intent(activity, StoreEntryActivity::class.java).putExtra("icon", item)
                // The code extra is added only for paid, unapproved entries whose code is longer
                // than ten characters.
                if (code != null && code.length > 10 && item.type == "paid" && !item.isApproved) {
                    intent.putExtra("code", code)
                }
                activity.startActivityForResult(intent, 270)
            }
        }
    }
}
