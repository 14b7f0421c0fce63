package io.landaria.player.Services

import android.graphics.Bitmap
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Utils.ColorUtils.CoverColors
import kotlin.jvm.internal.Lambda

internal class ShowForeground(private val outer: EnsureForeground, private val action: () -> Unit) : Lambda<Unit>(5), Function5<AbsAudio, Int, Int, Bitmap?, CoverColors?, Unit> {
    /**
     * Checks the foreground state and shows or updates the notification before running the action.
     */
    override fun invoke(audio: AbsAudio, playPos: Int, duration: Int, cover: Bitmap?, colors: CoverColors?) {
        // With an empty queue or while the queue is restoring, the foreground notification is posted
        // before the action. Otherwise the action does not run here and onWasFine is called.
        if (PlayingService.audios.size() == 0 || PlayingService.isRestoring) {
            // Set before posting so the caller can see that the foreground path was taken.
            outer.wentForeground.element = true
            with(outer.service.notificationCreator) {
                showNotification(
                        buildNotification(cover, audio, duration, colors, true) , true)
            }
            action()
        } else outer.onWasFine()
    }
}
