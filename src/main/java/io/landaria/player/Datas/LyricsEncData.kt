package io.landaria.player.Datas

import io.landaria.player.MainActivity
import io.landaria.player.Tasks.MediaScanner

/**
 * Текст lyrics и id его кодировки.
 * [Factory.fromString] исправляет кодировку и возвращает `null`, если текста нет.
 */
class LyricsEncData {
    @JvmField
    var lyrics: String? = null
    @JvmField
    var encLyrics: Int = 0

    fun hasLyrics() = !lyrics.isNullOrBlank()

    companion object Factory {
        fun fromFile(encryptedLyricsString: String): LyricsEncData? {
            val lyricsEnc = LyricsEncData()
            MainActivity.mainHelper.fillLyrics(encryptedLyricsString, lyricsEnc)
            // Encoding is fixed before the blank check, so text that ends up blank after
            // conversion also yields null.
            lyricsEnc.lyrics = MediaScanner.convertEncoding(lyricsEnc.lyrics, lyricsEnc.encLyrics)
            return if (lyricsEnc.hasLyrics()) lyricsEnc else null
        }
    }
}
