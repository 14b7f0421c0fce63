package io.landaria.player.Services

import android.graphics.Bitmap
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Utils.ColorUtils.CoverColors
import kotlin.jvm.internal.Lambda

/**
 * Rebuilds the notification from the loaded cover and colors and posts it through the one-argument
 * showNotification; playPos and coverUrl are not passed on.
 */
internal class NotificationCoverCallback(private val notificationCreator: PlayingService.NotificationCreator) : Lambda<Unit>(6), Function6<AbsAudio, Int, Int, Bitmap?, String?, CoverColors?, Unit> {
    override fun invoke(audio: AbsAudio, playPos: Int, tracksCount: Int, cover: Bitmap?, coverUrl: String?, colors: CoverColors?) {
        notificationCreator.let {
            it.showNotification(
                    it.buildNotification(cover, audio, tracksCount, colors))
        }
    }
}
