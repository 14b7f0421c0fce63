/*
 * Holds cover bytes and a hash, both filled in place by mainHelper.fillCoverData from a metadata
 * string; fromString returns the object without checking whether anything was filled.
 */
package io.landaria.player.Datas

import io.landaria.player.MainActivity

/**
 * Байты обложки и её hash.
 * Заполняется в [Factory.fromString].
 */
class CoverImageData {
    @JvmField
    var imageData: ByteArray? = null
    @JvmField
    var imageHash: ByteArray? = null

    /**
     * Null when the hash is missing or empty; otherwise its bytes are decoded as UTF-8 text.
     */
    val imageHashString: String?
        get() = imageHash?.takeIf { it.isNotEmpty() }?.let { String(it) }

    override fun toString(): String {
        return "CoverImageData{" +
                "imageData.size = " + imageData?.size +
                ", imageHash = '" + imageHashString + '\''.toString() +
                '}'.toString()
    }

    companion object Factory {
        fun fromString(coverMetaData: String): CoverImageData {
            val imageData = CoverImageData()
            MainActivity.mainHelper.fillCoverData(coverMetaData, imageData)
            return imageData
        }
    }
}
