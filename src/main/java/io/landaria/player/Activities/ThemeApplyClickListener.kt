/*
 * Applies a store item's theme when its view is clicked. Items with package names use the first
 * installed package, or else the downloaded theme file under the first package name. Items without
 * package names load the default theme for their style. The inAppId is passed only when the
 * purchased SKUs contain it. After any theme loads, a ".theme_applied" event is posted and the
 * whole list redraws.
 */
package io.landaria.player.Activities

import android.view.View
import io.landaria.player.App
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Utils.PackageUtils
import org.greenrobot.eventbus.EventBus

class ThemeApplyClickListener(
    private val activity: StoreActivity,
    private val item: StoreEntryData,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        if (item.packageNames.isNotEmpty()) {
            // For packages [a, b] where only b is installed, b is chosen; if neither is installed,
            // the theme file is tried.
            val packageName = item.packageNames.firstOrNull { PackageUtils.isInstalled(activity, it) }
            val purchase = if (activity.purchasedSkus.contains(item.inAppId)) item.inAppId else null
            if (packageName != null) {
                App.instance.loadCustomThemeResources(null, packageName, true, stringIdResourceId = purchase)
                EventBus.getDefault().post(ArgsBuilder(".theme_applied"))
                activity.adapter?.notifyDataSetChanged()
            } else {
                val themeFile = item.themeFile
                if (themeFile.exists()) {
                    App.instance.loadCustomThemeResources(
                        themeFile,
                        item.packageNames.first(),
                        true,
                        stringIdResourceId = purchase
                    )
                    EventBus.getDefault().post(ArgsBuilder(".theme_applied"))
                    activity.adapter?.notifyDataSetChanged()
                } else {
                    // With no installed package and no file, no theme is applied and only this row
                    // is refreshed.
                    activity.adapter?.notifyItemChanged(position)
                }
            }
        } else {
            val themeStyle = item.themeStyle
            App.instance.loadDefaultTheme(themeStyle)
            EventBus.getDefault().post(ArgsBuilder(".theme_applied"))
            activity.adapter?.notifyDataSetChanged()
        }
    }
}
