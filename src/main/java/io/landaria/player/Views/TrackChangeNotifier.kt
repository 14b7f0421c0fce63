package io.landaria.player.Views

import java.util.Collections
import java.util.WeakHashMap

// Tells the seek waves on screen (playback panel, lock screen) that the service moved to another track
object TrackChangeNotifier {
    private val waves = Collections.newSetFromMap(WeakHashMap<LandariaWave, Boolean>())

    fun register(wave: LandariaWave) = waves.add(wave)

    fun unregister(wave: LandariaWave) = waves.remove(wave)

    fun onTrackChanged() = waves.toList().forEach { it.onTrackChanged() }
}
