package io.landaria.player.Helpers

import android.content.Context
import android.view.KeyEvent

/**
 * The main screen's volume keys: a long press skips to the previous or next track (see
 * VolumeKeyController), a short press steps the volume.
 */
class KeyEventHandler(private val callback: Callback, context: Context) : VolumeKeyController.VolumeCallbacks {

    private val controller = VolumeKeyController(this, context)

    override fun onVolumeDown() = callback.onPrevious()

    override fun onVolumeUp() = callback.onNext()

    override fun setVolume(value: Int) = callback.onKeyCount(value)

    fun onKeyDown(keyCode: Int, event: KeyEvent) = controller.onKeyDown(keyCode, event)

    fun onKeyUp(keyCode: Int, event: KeyEvent) = controller.onKeyUp(keyCode, event)

    fun onKeyLongPress(keyCode: Int, event: KeyEvent) = controller.onKeyLongPress(keyCode, event)

    interface Callback {
        fun onPrevious()
        fun onNext()
        fun onKeyCount(count: Int)
    }
}
