/*
 * Cover load callback that pushes the track, its position and duration, and the loaded cover into
 * the owning service's widget preferences.
 */
package io.landaria.player.Services

import android.graphics.Bitmap
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Utils.ColorUtils.CoverColors
import io.landaria.player.Widgets.AbstractWidget
import kotlin.jvm.internal.Lambda

internal class PushWidgetUpdate(private val refresh: RefreshWidget) : Lambda<Unit>(6), Function6<AbsAudio, Int, Int, Bitmap?, String?, CoverColors?, Unit> {
    override fun invoke(audio: AbsAudio, playPos: Int, duration: Int, cover: Bitmap?, colorKey: String?, colors: CoverColors?) {
        // The cover goes through AbstractWidget.limitBitmapSize first, so widgets get the limited
        // bitmap instead of the raw one.
        refresh.service.widgetPrefs.updateWidgets(audio, duration, playPos,
                AbstractWidget.limitBitmapSize(cover))
    }

}
