/*
 * Holds a cover's colors and a parallel colorCount array, both filled in place by
 * mainHelper.fillCoverColors from a bitmap; extractColors returns the object only when the arrays
 * are usable, otherwise null.
 */
package io.landaria.player.Datas

import android.graphics.Bitmap
import io.landaria.player.MainActivity

/**
 * Контейнер цветов обложки.
 * Формируется через [Factory.extractColors], который возвращает `null`,
 * если массивы не согласованы между собой.
 */
class CoverImageColor {
    @JvmField
    var colors: IntArray? = null
    @JvmField
    var colorCount: IntArray? = null

    /**
     * Usable means both arrays are set, non-empty and of equal length, e.g. 5 colors with 5 counts
     * passes, 5 with 4 fails.
     */
    private fun hasValidColors(): Boolean {
        val c = colors
        val cc = colorCount
        return c != null && cc != null && c.isNotEmpty() && cc.size == c.size
    }

    fun getColorsCount() = colors!!.size

    companion object Factory {
        fun extractColors(bitmap: Bitmap): CoverImageColor? {
            val data = CoverImageColor()
            MainActivity.mainHelper.fillCoverColors(bitmap, data)
            return if (data.hasValidColors()) data else null
        }
    }
}
