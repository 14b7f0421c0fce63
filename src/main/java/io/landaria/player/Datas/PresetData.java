/*
 * Holds an equalizer preset: a name, a list of band levels, a preamp, an enabled flag, a standard
 * flag and a few effect values. A database row is decoded with a column layout whose width depends
 * on the band count reported by the audio engine. A second constructor builds a preset from values
 * already in memory.
 */
package io.landaria.player.Datas;

import android.database.Cursor;

import io.landaria.player.Services.PlayingService;

import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.List;

public final class PresetData {

    private String name;
    private boolean standart;

    private List<Integer> bands;
    private int preamp;
    private boolean enabled;

    private int band15;

    private float reverb;
    private float bass;

    /**
     * Column 0 is the name and columns 1 to bandCount are the bands, so the engine's band count
     * must match the stored row. With bandCount 10, preamp is column 11, enabled 12, the value
     * behind getBalance 14, reverb 15, bass 16 and standart 25, and the last read is column 26.
     * Reverb and bass are read as ints and widened to float.
     */
    public PresetData(Cursor cursor) {
        name = cursor.getString(0);
        bands = new ArrayList<>();
        int bandCount = PlayingService.Companion.getAudioEngine().getBandsCount();
        for (int i : RangesKt.until(0, bandCount)) {
            bands.add(cursor.getInt(i + 1));
        }
        preamp = cursor.getInt(bandCount + 1);
        enabled = cursor.getInt(bandCount + 2) == 1;

        // columns that this class does not keep are still read in order
        int r = 3;
        cursor.getInt(bandCount + r++);
        band15 = cursor.getInt(bandCount + r++);
        reverb = cursor.getInt(bandCount + r++);
        bass = cursor.getInt(bandCount + r++);

        cursor.getInt(bandCount + r++);
        cursor.getInt(bandCount + r++);
        cursor.getInt(bandCount + r++);
        cursor.getInt(bandCount + r++);

        cursor.getInt(bandCount + r++);
        cursor.getInt(bandCount + r++);
        cursor.getInt(bandCount + r++);
        cursor.getInt(bandCount + r++);
        this.standart = cursor.getInt(bandCount + r++) == 1;
        cursor.getInt(bandCount + r);
    }

    /**
     * Keeps the given band list itself rather than a copy, so later changes to the caller's list
     * show through. Name stays null and standart false, and none of the wave or channel parameters
     * is stored.
     */
    public PresetData(List<Integer> bands,
                      int preamp, boolean enabled, boolean standart,
                      int _15,
                      float reverb, float bass,
                      float waveDamp,
                      float waveLength,
                      int waveBlocks,
                      int waveAmplitude,
                      float waveReflect,
                      float waveWet,
                      float waveDry,
                      boolean rotateBass,
                      boolean swapChannels) {
        this.bands = bands;
        this.preamp = preamp;
        this.enabled = enabled;
        this.band15 = _15;

        this.reverb = reverb;
        this.bass = bass;
    }

    public final int getPreamp() {
        return preamp;
    }

    /**
     * Returns the value read from column bandCount + 4, or the _15 argument.
     */
    public final int getBalance() {
        return band15;
    }

    public final float getEffect16() {
        return reverb;
    }

    public final float getEffect17() {
        return bass;
    }

    public final List<Integer> getBands() {
        return bands;
    }

    public final boolean isButton13() {
        return enabled;
    }

    public final String getName() {
        return name;
    }

    public final boolean isStandard() {
        return standart;
    }

    @Override
    public String toString() {
        return "PresetData(name=" + name + ", isStandart=" + standart + ", bands=" + bands + ", band15=" + band15 + ')';
    }
}
