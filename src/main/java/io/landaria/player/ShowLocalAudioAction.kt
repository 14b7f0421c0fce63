/*
 * Starts scanning or playing local audios, then sets up the activity's views for the fragment. The
 * list, index and found flag are read from the Ref holders at call time, so later changes to them
 * are used.
 */
package io.landaria.player

import androidx.fragment.app.Fragment
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import kotlin.jvm.internal.Ref

internal class ShowLocalAudioAction(
        private val activity: MainActivity,
        private val state: LocalState,
        private val localAudios: Ref.ObjectRef<*>,
        private val index: Ref.IntRef,
        private val found: Ref.BooleanRef,
        private val fragment: Fragment
) : () -> Unit {

    override fun invoke() {
        showLocalAudioFragment()
    }

    fun showLocalAudioFragment() {
        // localAudios.element must hold an ArrayList of LocalAudio. Playback starts before
        // initViews runs.
        activity.startScanOrPlay(LocalAudios(state, localAudios.element as ArrayList<LocalAudio>),
                index.element, false,
                found.element, true)
        activity.initViews(fragment)
    }
}
