/*
 * Binds volume controls to the music stream. A seek bar maps 0..1000 onto 0..maxVolume, and plus
 * and minus buttons support both a tap and press-and-hold. Seek bar moves made by the user set the
 * stream volume directly; programmatic progress changes are ignored. Pressing a button schedules a
 * repeat message after the system long-press timeout. If it fires, the handler steps the volume
 * and reschedules every 100 ms until the limit. Releasing cancels the repeat and, if it never
 * fired, applies one step. refreshVolume must be called to resync the bar when the volume changes
 * elsewhere.
 */
package io.landaria.player.Helpers

import android.content.Context
import android.graphics.ColorFilter
import android.media.AudioManager
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Views.SeekBarView

class VolumeSlider(
    view: View,
    context: Context,
    private val seekView: SeekBarView?
) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    /**
     * Progress scale used in place of the raw step count. Example: with a maxVolume of 15,
     * progress 500 maps to 500 * 15 / 1000 = 7.
     */
    private val maxProgress = 1000

    private val seekCallbacks = SeekCallbacks()
    private val touchListener = VolumeTouchListener()

    /**
     * Queried from the AudioManager on every read, never cached.
     */
    val currentVolume get() = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    init {
        view.findViewById<View>(R.id.imageVolumePlus)
            ?.setOnTouchListener(touchListener)
        view.findViewById<View>(R.id.imageVolumeMinus)
            ?.setOnTouchListener(touchListener)

        seekView?.apply {
            setMaxProgress(maxProgress)
            updateProgress(currentVolume)
            setSeekableViewCallbacks(seekCallbacks)
        }
    }

    private fun updateProgress(volume: Int) {
        // Multiplying before dividing keeps integer division from collapsing small values.
        // Example: volume 7 of 15 gives 7000 / 15 = 466.
        seekView!!.setProgress((volume * maxProgress / maxVolume))
    }

    fun setColorFilter(colorFilter: ColorFilter) {
        seekView!!.setColorFilter(AbsMainActivity.getSeekBarColorMode(), colorFilter)
    }

    fun refreshVolume() {
        if (seekView != null) {
            updateProgress(currentVolume)
        }
    }

    private inner class SeekCallbacks : SeekBarView.SeekListener {
        override fun onStartTracking(seekBarView: SeekBarView) {}
        override fun onProgressChanged(seekBarView: SeekBarView, progress: Int, fromUser: Boolean) {
            // Skips programmatic updates, so updateProgress from refreshVolume does not write back
            // to the stream.
            if (!fromUser) return
            try {
                val volume = progress * maxVolume / maxProgress
                // Writes only when the level actually changes, so dragging within one step makes
                // no calls.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != volume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                }
            } catch (e: SecurityException) {
                AppLogger.error(e)
            }
        }

        override fun onStopTracking(seekBarView: SeekBarView) {}
    }

    private inner class VolumeTouchListener : View.OnTouchListener {

        /**
         * Becomes true once the repeat handler has fired. ACTION_UP then skips its single step.
         */
        private var longPressed = false

        /**
         * The no-argument Handler binds to the looper of the thread that constructs this
         * VolumeSlider.
         */
        inner class RepeatHandler : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what == MSG_VOLUME_UP) {
                    setLongPressed(true)
                    // Stops rescheduling at the maximum. longPressed stays true, so releasing the
                    // button adds no extra step.
                    if (currentVolume < maxVolume) {
                        try {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_RAISE,
                                0
                            )
                            // Rescheduled only after a successful adjustment, so a
                            // SecurityException ends the repeat.
                            sendEmptyMessageDelayed(MSG_VOLUME_UP, REPEAT_INTERVAL.toLong())
                        } catch (e: SecurityException) {
                            AppLogger.error(e)
                        }
                    }
                } else if (msg.what == MSG_VOLUME_DOWN) {
                    setLongPressed(true)
                    if (currentVolume != 0) {
                        try {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                AudioManager.ADJUST_LOWER,
                                0
                            )
                            sendEmptyMessageDelayed(MSG_VOLUME_DOWN, REPEAT_INTERVAL.toLong())
                        } catch (e: SecurityException) {
                            AppLogger.error(e)
                        }
                    }
                }
            }
        }

        private val repeatHandler = RepeatHandler()

        private fun isPlusButton(view: View) = view.id == R.id.imageVolumePlus

        fun setLongPressed(longPress: Boolean) {
            this.longPressed = longPress
        }

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            when (motionEvent.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    view.isPressed = true
                    // The first repeat waits for the long-press timeout. Releasing before it fires
                    // cancels it, and the press counts as a single tap.
                    repeatHandler.sendEmptyMessageDelayed(
                        if (isPlusButton(view)) MSG_VOLUME_UP else MSG_VOLUME_DOWN,
                        LONG_PRESS_TIMEOUT.toLong()
                    )
                }
                MotionEvent.ACTION_CANCEL -> {
                    view.isPressed = false
                    // Passing null removes every pending message of both kinds.
                    repeatHandler.removeCallbacksAndMessages(null)
                    longPressed = false
                }
                MotionEvent.ACTION_UP -> {
                    view.isPressed = false
                    repeatHandler.removeCallbacksAndMessages(null)
                    if (!longPressed) {
                        try {
                            audioManager.adjustStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                if (isPlusButton(view)) AudioManager.ADJUST_RAISE
                                else AudioManager.ADJUST_LOWER,
                                0
                            )
                        } catch (e: SecurityException) {
                            AppLogger.error(e)
                        }
                    }
                    longPressed = false
                }
            }
            // Consumes every event so that this view keeps receiving the later UP and CANCEL
            // events of the gesture.
            return true
        }
    }

    companion object {
        /**
         * These codes only need to differ from each other; the handler compares msg.what against
         * them.
         */
        private val MSG_VOLUME_UP = 928
        private val MSG_VOLUME_DOWN = 289
        private val REPEAT_INTERVAL = 100
        private val LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout()
    }
}
