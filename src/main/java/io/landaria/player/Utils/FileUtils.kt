/*
 * Resolves audio files to LocalAudio metadata, first from the alltracks table keyed by canonical
 * path and otherwise from the file's tags, and supplies string helpers for joining, normalizing
 * and splitting paths. Extension checks go through getExtension, so each compares the text after
 * the last dot, ignoring case, against fixed lists. Storage helpers report the external storage
 * state and build paths under the public Downloads directory.
 */
package io.landaria.player.Utils

import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import io.landaria.player.App
import io.landaria.player.Datas.TagEncData
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.PlaylistParser
import io.landaria.player.Helpers.playlistDB2
import java.io.File
import java.io.IOException

object FileUtils {

    private val bufferedTracksFolder = "buffered_tracks"
    val bufferedTracksFolderName: String get() = bufferedTracksFolder

    private val moduleExtensions = arrayOf(".mo3", ".xm", ".mod", ".mo3", ".s3m", ".it", ".mtm", ".umx")

    private val imageExtensions = arrayOf(".jpg", ".jpeg", ".bmp", ".png")

    private val EXTENSIONS: Array<String> by lazy {
        getAudioExtensions(false, false)
    }

    fun getLocalAudio(file: File): LocalAudio {
        // The canonical path is compared with the DATA column, so different relative forms of the
        // same file resolve to one lookup key.
        val path = getCanonicalPathSafe(file)

        val cursor = playlistDB2.db2.query(
                "alltracks", PlaylistDB.schema.allColumns(),
                "${MediaStore.Audio.Media.DATA} = ? ", arrayOf(path),
                null, null, MediaStore.Audio.Media.DATA)

        val audio = try {
            if (cursor.moveToFirst()) {
                LocalAudio.fromCursor(cursor)!!
            } else {
                readLocalAudio(getCanonicalPathSafe(file))
            }
        } finally {
            // Closed in finally so the cursor is released whether the row is parsed, the tag
            // fallback runs, or either throws.
            cursor.close()
        }

        return audio
    }

    fun readLocalAudio(path: String): LocalAudio {
        val dataFromTag = TagEncData.fromFile(path)
        // All fields are read only after decrypt() has run on the tag data.
        dataFromTag.decrypt()

        val tagAlbum = dataFromTag.album
        val tagArtist = dataFromTag.artist
        // A missing or empty title becomes the file name with its extension, e.g. /music/a.mp3
        // gives a.mp3, or <unknown> when the path ends in a separator.
        val tagTitle = if (TextUtils.isEmpty(dataFromTag.title)) {
            FileUtils.getNameOrUnknown(FileUtils.getFileName(path))
        } else dataFromTag.title!!

        val tagGenre = dataFromTag.genre
        val duration = dataFromTag.duration
        val tagBitrate = dataFromTag.bitrate

        return LocalAudio(tagAlbum, tagArtist, tagTitle, path, 0, tagGenre, duration, tagBitrate)
    }

    fun combinePath(path1: String, path2: String): String {

        val sb = StringBuilder()
        // A separator is inserted only when neither side supplies one at the join: a + b and a/ +
        // b both give a/b, a/ + /b gives a//b, and an empty path1 with b gives /b.
        if ((path1.isNotEmpty() && path1[path1.length - 1] == File.separatorChar)
                || (path2.isNotEmpty() && path2[0] == File.separatorChar)) {
            sb.append(path1)
        } else {
            sb.append(path1).append(File.separatorChar)
        }

        return sb.append(path2).toString()
    }

    fun getBeginningFolder(makeIfNeed: Boolean): String {
        val path = App.preferences
                .getString("beginningfolder", FoldersChooserDialog.getDefaultRootPath())!!

        if (makeIfNeed) {
            // The mkdirs result is ignored, so the path is returned even if the folder could not
            // be created.
            File(path).mkdirs()
        }

        return path
    }

    fun hasExtension(path: String, extensions: Array<String>): Boolean {
        // Without a dot getExtension returns null and concatenation gives .null, which matches
        // none of the lists here.
        val extension = "." + FileUtils.getExtension(path)

        return extensions.any { it.equals(extension, true) }
    }

    fun getAudioExtensions(modulesOnly: Boolean, isXiaomi: Boolean): Array<String> {
        val extensions = arrayListOf(".mp1", ".mp2", ".mp3", ".wav",
                ".aif", ".aiff", ".aifc", ".flac",
                ".alac", ".mus", ".kar", ".aac", ".m4a", ".m4b",
                ".wv", ".wvc", ".ape", ".mpc", ".mpp", ".mp+", ".opus", ".spx")

        // modulesOnly only decides whether .mp4 is added; the common and module extensions are
        // always included, and isXiaomi drops .ogg and .oga.
        extensions.addAll(moduleExtensions)
        if (!isXiaomi) {
            extensions.add(".ogg")
            extensions.add(".oga")
        }

        if (!modulesOnly) {
            extensions.add(".mp4")
        }

        return extensions.toTypedArray()
    }

    fun getCanonicalPathSafe(file: File): String {
        return try {
            file.canonicalPath
        } catch (e: IOException) {
            file.absolutePath
        }
    }

    /**
     * Compacts characters in place, writing each kept one at index start and skipping any slash
     * that follows another.
     */
    fun normalizeSlashes(path: String): String {
        val array = path.toCharArray()

        var start = 0
        var prevChar = false
        for (index in array.indices) {
            val char = array[index]
            if (char == '/') {
                if (prevChar) continue

                prevChar = true
                array[start++] = File.separatorChar
            } else {
                prevChar = false
                array[start++] = char
            }
        }
        // A trailing slash is dropped unless it is the only character left, so a//b/ becomes a/b
        // while / and // both become /.
        if (prevChar && start > 1) start--

        return if (start != array.size) {
            String(array, 0, start)
        } else {
            path
        }
    }

    fun isStorageAvailable() = isStorageMounted()

    fun isStorageMounted(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state || Environment.MEDIA_MOUNTED_READ_ONLY == state
    }

    fun getDownloadPath(folder: String): String {
        return combinePath(FileUtils.getCanonicalPathSafe(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)), "landaria_$folder")
    }

    /**
     * Null if the path has no point
     */
    fun getExtension(path: String): String? {
        val index = path.lastIndexOf('.')
        return if (index != -1) {
            // The last dot anywhere counts, so dir.v2/file gives v2/file and a.tar.gz gives gz.
            path.substring(index + 1)
        } else {
            null
        }
    }

    fun getFileName(filePath: String): String {
        val fileNameIndex = filePath.lastIndexOf(File.separatorChar)
        return if (fileNameIndex >= 0) {
            filePath.substring(fileNameIndex + 1, filePath.length)
        } else filePath
    }

    fun getParentPath(filePath: String): String? {
        val len = filePath.length

        var offset = 0
        // On backslash-separator systems a drive prefix such as C: is skipped so the separator
        // after it is treated as the root.
        if (File.separatorChar == '\\' && len > 2 && filePath[1] == ':') {
            offset = 2
        }

        var index = filePath.lastIndexOf(File.separatorChar)
        if (index == -1 && offset > 0) {
            index = 2
        }

        // No separator or a trailing separator gives null; a root separator that is also the last
        // one is kept, so /music gives / while /music/a.mp3 gives /music.
        return if (index != -1 && filePath[len - 1] != File.separatorChar) {
            if (filePath.indexOf(File.separatorChar) == index
                    && filePath[offset] == File.separatorChar) {
                filePath.substring(0, index + 1)
            } else {
                filePath.substring(0, index)
            }
        } else {
            null
        }
    }

    fun getNameOrUnknown(name: String?) =
            if (TextUtils.isEmpty(name)) "<unknown>" else name!!

    fun isBlank(value: String?): Boolean {
        return value == null || value.trim().isEmpty()
    }

    fun isImageFile(filePath: String) =
            hasExtension(filePath, imageExtensions)

    fun isPlaylistFile(filePath: String): Boolean {
        return PlaylistParser.isPlaylistPath(filePath) ||
                PlaylistParser.isAltPlaylistPath(filePath)
    }

    fun removeExtension(source: String): String {
        val slashIndex = source.lastIndexOf('.')

        // Everything from the last dot is cut, so a.tar.gz gives a.tar.
        return source.substring(0, slashIndex)
    }
}
