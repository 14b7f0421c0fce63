package io.landaria.player.Dialogs

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Datas.events.MessageEvent
import io.landaria.player.Services.PlayingService
import org.greenrobot.eventbus.EventBus

/**
 * Sets the sleep timer in minutes; when it runs out playback stops and ".sleep" closes the main
 * screen. Zero minutes cancels it.
 */
class SleepDialog : BaseColoredDialog(), SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private lateinit var currentText: TextView
    private lateinit var seekBar: SeekBar

    override fun getDialogWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }

    override val layoutId: Int
        get() = R.layout.dialog_seek_pref

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.textTitle).setText(R.string.sleep_timer)
        view.findViewById<TextView>(R.id.textMin).text = "0"
        view.findViewById<TextView>(R.id.textMax).text = maxMinutes.toString()
        currentText = view.findViewById(R.id.textCurrent)
        seekBar = view.findViewById(R.id.seekBar)
        seekBar.max = maxMinutes
        seekBar.progress = remainingMinutes
        seekBar.setOnSeekBarChangeListener(this)
        view.findViewById<View>(R.id.buttonOk).setOnClickListener(this)
        updateTime()
    }

    /**
     * Shows the time left while the timer runs, otherwise the chosen minutes.
     */
    fun updateTime() {
        val left = sleepAt - System.currentTimeMillis()
        currentText.text = if (left > 0) DateUtils.formatElapsedTime(left / 1000)
        else getString(R.string.sleep_timer_minutes, seekBar.progress)
    }

    override fun onClick(v: View) {
        schedule(seekBar.progress)
        dismiss()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) currentText.text = getString(R.string.sleep_timer_minutes, progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    companion object {
        private const val maxMinutes = 120

        var sleepAt = 0L
            private set

        private val sleepRunnable = Runnable {
            sleepAt = 0
            PlayingService.instance?.stopPlayback()
            EventBus.getDefault().post(MessageEvent(".sleep"))
        }

        val remainingMinutes: Int
            get() = Math.max(0L, (sleepAt - System.currentTimeMillis() + 59999) / 60000).toInt()

        fun schedule(minutes: Int) {
            App.mainHandler.removeCallbacks(sleepRunnable)
            sleepAt = if (minutes == 0) 0 else System.currentTimeMillis() + minutes * 60000L
            if (minutes != 0) App.mainHandler.postDelayed(sleepRunnable, minutes * 60000L)
        }
    }
}
