/*
 * String helpers that join and split comma lists, count characters, hex-encode bytes and delegate
 * the unknown-artist fallback.
 */
package io.landaria.player.Utils

import java.math.BigInteger

object StringUtils {

    fun artistOrUnknown(artist: String?) = io.landaria.player.Utils.artistOrUnknown(artist)

    fun countChar(str: String, ch: Char) = str.toCharArray().count { it == ch }

    fun joinWithComma(values: Collection<*>?): String? {
        values ?: return null
        // Null and empty both return null. Otherwise the trailing comma is removed, so [1, 2]
        // gives "1,2".
        if (values.isEmpty()) return null

        val sBuilder = StringBuilder(values.size)
        values.forEach {
            sBuilder.append(it)
            sBuilder.append(",")
        }

        if (sBuilder.isNotEmpty()) {
            sBuilder.deleteCharAt(sBuilder.length - 1)
        }
        return sBuilder.toString()
    }

    fun parseIntList(str: String?): ArrayList<Int> {
        val values = arrayListOf<Int>()
        str?.let {
            // Trailing empty pieces are dropped, but a non-numeric or inner empty piece makes
            // toInt throw NumberFormatException.
            it.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                    .forEach {
                        values.add(it.toInt())
                    }
        }
        return values
    }

    fun toHexString(bytes: ByteArray): String {
        val bigInt = BigInteger(1, bytes)
        // Pads to two digits per byte, keeping leading zero bytes: {0x00, 0x0A} gives "000A".
        val formatString = "%0" + (bytes.size shl 1) + "X"
        return String.format(formatString, bigInt)
    }
}
