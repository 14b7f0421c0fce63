package io.landaria.player

/**
 * Runnable form of ChangeFragmentActionView2 for APIs that take a Runnable.
 */
internal class ShowFragmentRunnable(val changeFragment: ChangeFragmentActionView2) : Runnable {
    override fun run() {
        changeFragment.showLocalAudioFragment()
    }
}
