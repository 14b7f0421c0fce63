/*
 * Zero-argument function that builds a new ContentChangeObserver with a null handler on each call.
 */
package io.landaria.player.Services

import kotlin.jvm.internal.Lambda

internal object ContentObserverFactory : Lambda<ContentChangeObserver>(0), Function0<ContentChangeObserver> {
    override fun invoke(): ContentChangeObserver {
        return ContentChangeObserver(null)
    }

}
