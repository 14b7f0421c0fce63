package io.landaria.player

/**
 * Runnable form of ShowLocalAudioAction for APIs that take a Runnable.
 */
internal class ShowFragmentRunnable(val changeFragment: ShowLocalAudioAction) : Runnable {
    override fun run() {
        changeFragment.showLocalAudioFragment()
    }
}
