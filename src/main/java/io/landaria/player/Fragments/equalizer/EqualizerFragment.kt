package io.landaria.player.Fragments.equalizer

import android.view.View
import android.widget.SeekBar
import io.landaria.player.App
import io.landaria.player.Views.Compound.CompoundCircleEqualizer

abstract class EqualizerFragment : AbsEqFragment(), CompoundCircleEqualizer.CircleEqualizerListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    companion object VolumeMath {
        /**
         * Playback rate; the player plays at normal speed.
         */
        val playbackSpeed = 1f

        val savedVolume: Float
            get() {
                // A missing preference defaults to 100, i.e. volume 1.0.
                val progress = App.preferences.getInt("equal21", 100)
                return progressToVolume(progress)
            }

        // Progress 100 maps to 1.0; higher values add 1 per 50 steps, lower values scale up from 0.3
        fun progressToVolume(progress: Int): Float {
            val volume: Float
            if (progress > 100) {
                // E.g. 150 gives 2.0, 200 gives 3.0.
                volume = 1f + (progress - 100) / 50f
            } else if (progress < 100) {
                // E.g. 0 gives 0.3, 50 gives 0.65, 99 about 0.993, just under 1.0.
                volume = 0.3f + progress / 142.84f
            } else {
                volume = 1f
            }
            return volume
        }
    }

}
