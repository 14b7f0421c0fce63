package io.landaria.player.Helpers

import android.content.Context
import io.landaria.player.App
import io.landaria.player.Widgets.AbstractWidget

object WidgetHelper {
    /**
     * Widgets are refreshed from the loadCovers callback, with the bitmap converted by
     * AbstractWidget.limitBitmapSize first.
     */
    fun updateWidgetOnly(context: Context) {
        AudioCoverLoader.loadCovers {
            audio, position, playerStatus, bitmap, _ ->
            // The updater takes the two values in the reverse order
            WidgetUpdater(App.preferences, context).updateWidgets(audio, playerStatus, position,
                    AbstractWidget.limitBitmapSize(bitmap))
        }
    }
}
