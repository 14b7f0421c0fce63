package io.landaria.player.Services

import android.os.Build
import io.landaria.player.Helpers.AudioCoverLoader
import kotlin.jvm.internal.Ref
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class EnsureForeground(val service: PlayingService, val wentForeground: Ref.BooleanRef, val onWasFine: () -> Unit) : Lambda(1), Function1<() -> Unit, Unit> {

    override fun invoke(action: () -> Unit) {
        // On API levels below 26, or while the service is alive, the action runs at once.
        // Otherwise covers load first and ShowForeground decides.
        if (PlayingService.isAlive || Build.VERSION.SDK_INT < 26) action()
        else AudioCoverLoader.loadCovers(ShowForeground(this, action))
    }

}
