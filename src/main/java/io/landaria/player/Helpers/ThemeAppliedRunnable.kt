/*
 * Posted with a delay by onLicenseResolved for theme dialogs. It reloads the theme if it changed,
 * then posts a theme_applied event.
 */
package io.landaria.player.Helpers

import io.landaria.player.App
import io.landaria.player.Datas.args.ArgsBuilder
import org.greenrobot.eventbus.EventBus

internal object ThemeAppliedRunnable : Runnable {
    override fun run() {
        App.instance.reloadThemeIfChanged()
        EventBus.getDefault().post(ArgsBuilder(".theme_applied"))
    }
}
