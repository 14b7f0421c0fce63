/*
 * Runs an action at once when the notification is visible or the API level is below 26; otherwise
 * it loads covers first and lets ShowForeground decide.
 */
package io.landaria.player.Services

import android.os.Build
import io.landaria.player.Helpers.AudioCoverLoader
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.Lambda

internal class EnsureForeground(val service: PlayingService, val wentForeground: Ref.BooleanRef, val onWasFine: () -> Unit) : Lambda<Unit>(1), Function1<() -> Unit, Unit> {

    override fun invoke(action: () -> Unit) {
        if (PlayingService.notifVisible || Build.VERSION.SDK_INT < 26) action()
        else AudioCoverLoader.loadCovers(ShowForeground(this, action))
    }

}
