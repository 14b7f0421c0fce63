package io.landaria.player.Helpers.audio

import android.content.SharedPreferences
import io.landaria.player.App

/**
 * The equalizer as its screens drive it. Params are the effect numbers of AudioEffectsController:
 * 4 balance, 13 reverb, 16 bass boost, 17 loudness, 18 virtualizer.
 */
class AudioEngine(private val effects: AudioEffectsController) {
    val bandsCount: Int
        get() = effects.bandCount
    val audioSessionId: Int
        get() = effects.playbackState

    fun setParam(param: Int, value: Float) = effects.setBandLevel(param, value)

    fun setParamEnabled(param: Int, isEnabled: Boolean, value: Float = 0f) = effects.toggleEffect(param, isEnabled, value)

    fun getGain(level: Int, toDisplay: Boolean) = effects.eqGain(level.toFloat(), toDisplay)

    /**
     * Centre frequency in millihertz.
     */
    fun getBandFrequency(band: Int) = effects.getBandLevel(band)

    fun setBandLevel(level: Float, band: Int) = effects.updateBandGain(level, band)

    fun resetBands() = effects.releaseResources()

    fun reinit() = effects.reinitialize()

    /**
     * Switches the equalizer on with the saved band levels and circle effects.
     */
    fun enable() {
        effects.enableEqualizer()
        val preferences = App.preferences
        getBandLevels(preferences).forEachIndexed { band, level -> setBandLevel(level.toFloat(), band) }
        for (param in intArrayOf(16, 17))
            if (preferences.getBoolean("btn$param", false)) setParamEnabled(param, true, preferences.getFloat("equalF$param", 0f))
        if (preferences.getBoolean("btn13", false)) setParamEnabled(13, true)
    }

    /**
     * Switches the equalizer and the circle effects off; their saved values stay for enable.
     */
    fun disable() {
        effects.disableEqualizer()
        for (param in intArrayOf(13, 16, 17)) setParamEnabled(param, false)
    }

    companion object {
        fun getBandLevels(preferences: SharedPreferences) = AudioEffectsController.loadBandLevels(preferences)
    }
}
