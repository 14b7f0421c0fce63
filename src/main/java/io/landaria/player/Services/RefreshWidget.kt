/*
 * Loads the current track's cover for PushWidgetUpdate; with no current track it returns Unit.
 */
package io.landaria.player.Services

import kotlin.jvm.internal.Lambda

internal class RefreshWidget(val service: PlayingService) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = refreshWidget()

    fun refreshWidget() = PlayingService.currentAudio?.let { service.loadCover(it, PushWidgetUpdate(this)) } ?: Unit

}
