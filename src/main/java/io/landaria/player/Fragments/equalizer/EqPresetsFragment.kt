/*
 * Stores equalizer band values in the app preferences and reads band numbers from view tags. Each
 * save makes its own editor and applies it at once.
 */
package io.landaria.player.Fragments.equalizer

import android.view.View
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Dialogs.PresetsDialog
import io.landaria.player.Fragments.BaseFragment

abstract class EqPresetsFragment : BaseFragment(), AbsMainActivity.ColorFilterCallback, View.OnClickListener, NewPlaylistDialog.PlaylistCallback, PresetsDialog.PresetsListener {

    companion object EqPrefs {
        /**
         * Float values use the key "equalF" plus the band number, and ints use "equal" plus the
         * band number. EqualizerFragment reads "equal21" as the volume progress.
         */
        fun saveBandFloat(volume: Float, band: Int) {
            val e = App.preferences.edit()
            e.putFloat("equalF$band", volume)
            e.apply()
        }

        fun saveBandInt(progress: Int, band: Int) {
            val e = App.preferences.edit()
            e.putInt("equal$band", progress)
            e.apply()
        }

        /**
         * A String tag such as "3" gives 3. A non-numeric string makes toInt throw.
         */
        fun getTagValue(v: View): Int {
            val o = v.tag
            return when (o) {
                is Int -> o
                is String -> o.toInt()
                else -> throw IllegalArgumentException("tag not instance of Integer and String")
            }
        }
    }
}
