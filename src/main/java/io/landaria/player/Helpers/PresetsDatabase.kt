package io.landaria.player.Helpers

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.landaria.player.App
import io.landaria.player.Datas.PresetData
import io.landaria.player.Services.PlayingService

/**
 * presets.db: equalizer presets in the column order PresetData(Cursor) reads, listed in the order
 * they were added. The band columns are made for the audio engine's band count at creation.
 */
class PresetsDatabase(context: Context) : SQLiteOpenHelper(context, "presets.db", null, 1) {

    val database: SQLiteDatabase by lazy {
        writableDatabase
    }

    val presetsCount: Int
        get() = DatabaseUtils.queryNumEntries(database, TABLE).toInt()

    override fun onCreate(db: SQLiteDatabase) {
        val bandCount = PlayingService.audioEngine.bandsCount
        val bandColumns = (0 until bandCount).joinToString { "band$it INTEGER" }
        db.execSQL("CREATE TABLE $TABLE (name TEXT NOT NULL UNIQUE, $bandColumns, preamp INTEGER, button13 INTEGER, button14 INTEGER, balance INTEGER, effect16 INTEGER, effect17 INTEGER, wave_damp REAL, wave_length REAL, wave_blocks INTEGER, wave_amplitude INTEGER, wave_reflect REAL, wave_wet REAL, wave_dry REAL, rotate_bass INTEGER, standard INTEGER, swap_channels INTEGER)")
        // The flat preset that the equalizer starts on ("preset_name" defaults to it); it can't be deleted.
        addPreset("Flat", List(bandCount) { 50 }, 0, false, false, 100, 0f, 0f, 0f, 0f, 100, 100, 0f, 0f, 0f, false, false, true, db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun getPresets(): ArrayList<PresetData> {
        database.rawQuery("SELECT * FROM $TABLE ORDER BY rowid", null).use {
            val presets = ArrayList<PresetData>(it.count)
            while (it.moveToNext()) presets.add(PresetData(it))
            return presets
        }
    }

    fun hasPreset(name: String) = DatabaseUtils.queryNumEntries(database, TABLE, "name = ?", arrayOf(name)) > 0

    fun deletePreset(name: String) {
        database.delete(TABLE, "name = ?", arrayOf(name))
    }

    fun addPreset(name: String, bands: List<Int>, preamp: Int, isButton13: Boolean, isButton14: Boolean, balance: Int,
                  effect16: Float, effect17: Float, waveDamp: Float, waveLength: Float, waveBlocks: Int, waveAmplitude: Int,
                  waveReflect: Float, waveWet: Float, waveDry: Float, rotateBass: Boolean, swapChannels: Boolean,
                  isStandard: Boolean = false, db: SQLiteDatabase = database) {
        val cv = ContentValues()
        cv.put("name", name)
        bands.forEachIndexed { band, level -> cv.put("band$band", level) }
        cv.put("preamp", preamp)
        cv.put("button13", isButton13)
        cv.put("button14", isButton14)
        cv.put("balance", balance)
        cv.put("effect16", effect16)
        cv.put("effect17", effect17)
        cv.put("wave_damp", waveDamp)
        cv.put("wave_length", waveLength)
        cv.put("wave_blocks", waveBlocks)
        cv.put("wave_amplitude", waveAmplitude)
        cv.put("wave_reflect", waveReflect)
        cv.put("wave_wet", waveWet)
        cv.put("wave_dry", waveDry)
        cv.put("rotate_bass", rotateBass)
        cv.put("standard", isStandard)
        cv.put("swap_channels", swapChannels)
        db.insert(TABLE, null, cv)
    }

    companion object {
        private const val TABLE = "presets"

        private val presetsDatabase by lazy { PresetsDatabase(App.instance) }

        fun getInstance() = presetsDatabase
    }
}
