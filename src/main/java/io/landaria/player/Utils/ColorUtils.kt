/*
 * Derives a background and text color pair from a cover bitmap's palette, and provides general
 * color helpers for HSV value scaling, darkening, alpha, blending and color filters.
 * extractCoverColors takes the first palette entry as the background and passes up to four further
 * entries, with their counts, to findBestColor, which scores them for contrast. If the resulting
 * pair still differs in brightness by less than 450, the background is shifted. Brightness is a
 * weighted RGB sum on a 0..1000 scale, so the thresholds 300, 450, 550 and 800 all refer to it.
 * Several public functions are plain aliases of others.
 */
package io.landaria.player.Utils

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import io.landaria.player.Datas.CoverImageColor
import io.landaria.player.MainActivity
import kotlin.math.abs
import kotlin.math.min

object ColorUtils {

    data class CoverColors(
        val backgroundColor: Int = 0,
        val textColor: Int = 0
    )

    fun extractCoverColors(bitmap: Bitmap): CoverColors? {
        val color = CoverImageColor.extractColors(bitmap) ?: return null
        val colors = color.colors!!
        val bgColor = colors[0]
        /**
         * Caps the palette at the background plus four candidates, so entries 1 until size are the
         * text candidates.
         */
        val size = min(color.getColorsCount(), 5)
        val textColorCandidate = if (size > 1) {
            val subColors = colors.sliceArray(1 until size)
            val subCounts = color.colorCount!!.sliceArray(1 until size)
            findBestColor(bgColor, subColors, subCounts)
        } else {
            findBestColor(bgColor, null, null)
        }
        var textBricolor = textColorCandidate
        val bgBrightness = brightness(bgColor)
        val textBrightnessValue = brightness(textBricolor)
        /**
         * With too little contrast, the background moves away from the text. A brighter text
         * darkens it by 15%. A darker text gives a negative newValue, which raises the value: for
         * text 200 and background 500, newValue is -0.3 and the HSV value is scaled by 1.26,
         * capped at 1.
         */
        val backgroundColor = if (abs(bgBrightness - textBrightnessValue) < 450.0f) {
            if (textBrightnessValue > bgBrightness) {
                darken(bgColor, 0.15f)
            } else {
                adjustValue(bgColor, (textBrightnessValue - bgBrightness) / 1000.0f, 0.2f)
            }
        } else {
            bgColor
        }
        return CoverColors(backgroundColor, textBricolor)
    }

    // Picks a palette color that contrasts with targetColor, falling back to an adjusted color
    private fun findBestColor(targetColor: Int, colors: IntArray?, counts: IntArray?): Int {
        var resultColor = targetColor
        val targetBrightness = brightness(targetColor)
        val hsv = toHsv(targetColor)
        val hue = hsv[0]

        if (colors != null && colors.isNotEmpty()) {
            var maxScore = 0.0f
            var maxIndex = 0
            // Despite the name, these record the candidate with the largest brightness gap from
            // the target, which is the fallback when nothing scores.
            var minBrightnessDiff = 0
            var minBrightnessIndex = 0

            for (i in colors.indices) {
                val currentColor = colors[i]
                val currentBrightness = brightness(currentColor)
                val currentHsv = toHsv(currentColor)
                val currentHue = currentHsv[0]
                val currentSaturation = currentHsv[1]
                val currentValue = currentHsv[2]

                var hueDiff = abs(currentHue - hue)
                if (hueDiff > 180) {
                    hueDiff = 360.0f - hueDiff
                }

                val brightnessDiff = abs(currentBrightness - targetBrightness)
                if (minBrightnessDiff < brightnessDiff) {
                    minBrightnessDiff = brightnessDiff
                    minBrightnessIndex = i
                }

                // Candidates darker than 300 score zero. Others get weighted value, saturation and
                // hue, plus the integer quotient of their count over the first candidate's count.
                val score = if (currentBrightness < 300.0f) {
                    0.0f
                } else {
                    (currentValue * 0.2f) + (currentSaturation * 0.1f) + ((currentHue * 0.2f) / 360.0f) +
                            (counts!![i] / counts[0])
                }

                // A candidate replaces the best only if it scores higher, is brighter than the
                // target, and the target is below 550. Unless the target is darker than 300, its
                // hue must also differ by more than 40 degrees, measured around the wheel.
                if (maxScore < score &&
                    (targetBrightness < 300.0f || hueDiff > 40.0f) &&
                    (550 > targetBrightness || currentBrightness < targetBrightness) &&
                    (currentBrightness < 0 || targetBrightness < currentBrightness)
                ) {
                    maxScore = score
                    maxIndex = i
                }
            }
            resultColor = colors[if (maxScore != 0.0f) maxIndex else minBrightnessIndex]
        }

        val resultBrightness = brightness(resultColor)
        // Adjusts again when the gap is under 550 or the target lies outside 300..800. A target of
        // 900 darkens the color by 58.5%. A target of 200 gives newValue 0.25, so the value is
        // scaled by 2.2 and capped at 1. If that still sits within 450 of the target, opaque white
        // (-1) is used.
        if (abs(targetBrightness - resultBrightness) < 550 ||
            targetBrightness.toFloat() !in 300.0f..800.0f
        ) {
            resultColor = if (targetBrightness >= 800.0f) {
                darken(resultColor, (targetBrightness / 1000.0f) * 0.65f)
            } else {
                val adjusted = adjustValue(resultColor, targetBrightness / 800.0f, 1.6f)
                if (abs(brightness(adjusted) - targetBrightness) < 450.0f) {
                    -1 // Color.WHITE
                } else {
                    adjusted
                }
            }
        }
        return resultColor
    }

    /**
     * Returns a value from 0 for black to 1000 for white, using integer division.
     */
    private fun brightness(color: Int): Int {
        val channels = rgbChannels(color)
        return (channels[0] * 299 + channels[1] * 587 + channels[2] * 114) / 255
    }

    fun adjustBitmapColor(bitmap: Bitmap, threshold: Float, factor: Float, value: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(MainActivity.getDominantColor(bitmap), hsv)
        if (hsv[1] < threshold) {
            // Raises low saturation to its square root, capped at threshold: 0.04 becomes 0.2 when
            // threshold is 0.2.
            hsv[1] = min(Math.pow(hsv[1].toDouble(), 0.5).toFloat(), threshold)
        }
        // The value is base value plus a boost that grows as saturation falls, limited to factor.
        // A threshold at or below zero gives no boost.
        hsv[2] = value + min(if (threshold <= 0) 0.0f else factor * ((1.0f - hsv[1]) / threshold), factor)
        return Color.HSVToColor(hsv)
    }

    fun multiplyAlpha(color: Int, factor: Float): Int {
        val alpha = Color.alpha(color)
        // Scales only the alpha byte and keeps RGB: alpha 255 with factor 0.5 rounds to 128.
        return (Math.round(alpha * factor) shl 24) or (0x00FFFFFF and color)
    }

    fun adjustValue(color: Int, newValue: Float, valueOffset: Float): Int {
        val hsv = FloatArray(3)
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv)
        // Multiplies the HSV value by 1 + offset - newValue * offset. newValue 1 leaves it
        // unchanged, and newValue 0 scales it by 1 + offset. The result is capped at 1.
        hsv[2] = hsv[2] * ((1.0f + valueOffset) - (newValue * valueOffset))
        if (hsv[2] > 1.0f) {
            hsv[2] = 1.0f
        }
        return Color.HSVToColor(hsv)
    }

    fun toHexString(color: Int): String {
        // Not zero-padded and includes alpha, so opaque red gives "#FFFF0000", while an alpha
        // below 0x10 yields fewer than eight digits.
        return "#" + Integer.toHexString(color).uppercase()
    }

    fun withAlpha(color: Int, alpha: Int): Int {
        // Replaces the alpha byte, and expects alpha in 0..255.
        return (color and 0x00FFFFFF) or (alpha shl 24)
    }

    fun blend(color1: Int, color2: Int, ratio: Float): Int {
        return blendChannels(
            Color.alpha(color1), Color.red(color1), Color.green(color1), Color.blue(color1),
            Color.alpha(color2), Color.red(color2), Color.green(color2), Color.blue(color2),
            ratio
        )
    }

    /**
     * ratio weights the first color: 1 gives the first and 0 the second. For red 200 and 100 at
     * ratio 0.25, the result is 50 + 75 = 125.
     */
    fun blendChannels(a1: Int, r1: Int, g1: Int, b1: Int, a2: Int, r2: Int, g2: Int, b2: Int, ratio: Float): Int {
        val factor = 1.0f - ratio
        val da1 = a1.toFloat()
        val da2 = a2.toFloat()

        val alpha = Math.round(da1 * ratio + da2 * factor)
        val red = Math.round(r1 * ratio + r2 * factor)
        val green = Math.round(g1 * ratio + g2 * factor)
        val blue = Math.round(b1 * ratio + b2 * factor)

        return Color.argb(alpha, red, green, blue)
    }

    fun createMatrixFilter(red: Int, green: Int, blue: Int): ColorFilter {
        val rF = red / 255.0f
        val gF = green / 255.0f
        val bF = blue / 255.0f
        // Each output channel is the sum of the input R, G and B scaled by that channel's factor,
        // not their average, so bright inputs saturate. Alpha passes through.
        val colorMatrix = floatArrayOf(
            rF, rF, rF, 0.0f, 0.0f,
            gF, gF, gF, 0.0f, 0.0f,
            bF, bF, bF, 0.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f, 0.0f
        )
        return ColorMatrixColorFilter(colorMatrix)
    }

    fun createMultiplyFilter(color: Int): ColorFilter {
        return PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }

    fun createGrayFilter(color: Int): ColorFilter {
        return createMatrixFilter(Color.red(color), Color.green(color), Color.blue(color))
    }

    /**
     * These aliases forward their arguments unchanged.
     */
    fun darkenColor(color: Int, factor: Float) = darken(color, factor)

    fun createColorFilter(color: Int) = createMultiplyFilter(color)

    fun createTintFilter(color: Int) = createGrayFilter(color)

    fun getAverageColor(bitmap: Bitmap, threshold: Float, factor: Float, value: Float) = adjustBitmapColor(bitmap, threshold, factor, value)

    fun darken(color: Int, factor: Float): Int {
        val channels = rgbChannels(color)
        darkenInPlace(channels, factor)
        // Color.rgb makes the result opaque, so the input's alpha is dropped.
        return Color.rgb(channels[0], channels[1], channels[2])
    }

    private fun toHsv(color: Int): FloatArray {
        val hsv = FloatArray(3)
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv)
        return hsv
    }

    fun rgbChannels(color: Int): IntArray {
        return intArrayOf(Color.red(color), Color.green(color), Color.blue(color))
    }

    fun darkenInPlace(channels: IntArray, factor: Float) {
        // Scales each channel by 1 - factor and clamps to 0..255, so a negative factor brightens.
        val r = Math.round(channels[0] * (1.0 - factor)).toInt().coerceIn(0, 255)
        val g = Math.round(channels[1] * (1.0 - factor)).toInt().coerceIn(0, 255)
        val b = Math.round(channels[2] * (1.0 - factor)).toInt().coerceIn(0, 255)
        channels[0] = r
        channels[1] = g
        channels[2] = b
    }
}
