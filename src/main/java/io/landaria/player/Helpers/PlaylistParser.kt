package io.landaria.player.Helpers

import android.content.Context
import io.landaria.player.Datas.main.LocalAudio
import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset

/**
 * Playlist files (.m3u, .m3u8 and .pls) turned into the library's tracks they name, and the file
 * names and encodings that cue sheets need.
 */
object PlaylistParser {
    fun isPlaylistPath(path: String) = path.endsWith(".m3u", true) || path.endsWith(".m3u8", true)

    fun isAltPlaylistPath(path: String) = path.endsWith(".pls", true)

    fun defaultEncoding(): String = Charset.defaultCharset().name()

    fun isUtf16(file: File): Boolean {
        val bom = ByteArray(2)
        val read = FileInputStream(file).use { it.read(bom) }
        return read == 2 && (bom[0] == 0xFF.toByte() && bom[1] == 0xFE.toByte() || bom[0] == 0xFE.toByte() && bom[1] == 0xFF.toByte())
    }

    /** A cue FILE value, e.g. "\"01 Song.flac\" WAVE", gives the name "01 Song.flac". */
    fun parseFileName(value: String?): String? {
        val text = value?.trim() ?: return null
        return if (text.startsWith("\"")) text.substring(1).substringBefore('"')
        else text.substringBeforeLast(' ', text)
    }

    /** The library's tracks for the playlist's entries, in the playlist's order; unknown files are skipped. */
    fun parse(file: File, context: Context): ArrayList<LocalAudio> {
        val charset = when {
            file.path.endsWith(".m3u8", true) -> Charsets.UTF_8
            isUtf16(file) -> Charsets.UTF_16
            else -> Charset.defaultCharset()
        }
        val entries = file.readLines(charset).map { it.trim() }.mapNotNull {
            when {
                isAltPlaylistPath(file.path) -> if (it.startsWith("File", true)) it.substringAfter('=', "").trim() else null
                it.isEmpty() || it.startsWith("#") -> null
                else -> it
            }
        }
        val result = ArrayList<LocalAudio>()
        for (entry in entries) {
            val path = if (entry.startsWith("/")) entry else File(file.parentFile, entry.replace('\\', '/')).canonicalPath
            playlistDB.db.query("alltracks", PlaylistDB.getColumns(), "_data = ?", arrayOf(path), null, null, null).use {
                if (it.moveToFirst()) LocalAudio.fromCursor(it)?.let(result::add)
            }
        }
        return result
    }
}
