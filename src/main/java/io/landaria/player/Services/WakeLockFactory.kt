/*
 * Factory for the partial wake lock, tagged landaria_wake, obtained from the system PowerManager.
 */
package io.landaria.player.Services

import android.content.Context
import android.os.PowerManager
import io.landaria.player.App
import kotlin.jvm.internal.Lambda

internal object WakeLockFactory : Lambda<PowerManager.WakeLock>(0), Function0<PowerManager.WakeLock> {
    override fun invoke() = (App.instance.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .run {
                // Reference counting is off, so a single release frees the lock however many
                // acquires came before.
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "landaria_wake")
                        .apply { setReferenceCounted(false) }
            }
}
