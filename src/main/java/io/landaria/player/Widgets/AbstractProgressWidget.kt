/*
 * Shared progress step for widget layouts that show playback position. It reads position and
 * duration from PlayingService.stateObservable, writes both as slot 2 styled text and fills the
 * progress bar. Widget4x1_1 and Widget4x2 call it last among their content bindings.
 */
package io.landaria.player.Widgets

import android.widget.RemoteViews
import io.dropp.player.R
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.SystemUtils

abstract class AbstractProgressWidget : AbstractWidget() {
    companion object {

        fun updateProgress(views: RemoteViews, data: WidgetPrefData) {
            val position = PlayingService.stateObservable.position
            val duration = PlayingService.stateObservable.duration

            views.setCharSequence(R.id.textElapsed, "setText",
                    PlayingService.styleText(data.textBold2, data.textItalic2, data.textFont2,
                            SystemUtils.formatSeconds(position)))
            views.setCharSequence(R.id.textTotal, "setText",
                    PlayingService.styleText(data.textBold2, data.textItalic2, data.textFont2,
                            SystemUtils.formatSeconds(duration)))
            // The bar has 2000 steps, so position 30 of duration 120 gives 30 * 2000 / 120 = 500,
            // a quarter full. A duration of 0 yields 0 rather than dividing by zero.
            views.setProgressBar(R.id.progressBar, 2000, if (duration == 0) 0 else position * 2000 / duration, false)
        }
    }
}
