/*
 * Loads a CUE sheet into memory, lets callers read and change album and per-track tags, and writes
 * the whole sheet back. Parsing splits lines three ways: header lines up to and including the
 * first FILE line go to one map; each TRACK line goes to that track's base map; the lines after it
 * go to that track's override map. Reads look in the override map first and then the header.
 * Writers may move a header value down into every track before storing the new one, and then
 * saveFile rebuilds the file from all three maps. create returns null when neither parse attempt
 * succeeds.
 */
package io.landaria.player.Helpers

import android.util.SparseArray
import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Utils.FileUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader

class CueManager private constructor(path: String, encoding: String?) {
    private val file: File
    /**
     * Header keys mapped to raw values with their quotes kept; a LinkedHashMap so lines are
     * written back in the order they were read.
     */
    private val globalTags = LinkedHashMap<String, String>()
    /**
     * Keyed by track number. Holds the TRACK line itself, such as "TRACK 01" to "AUDIO", plus
     * values that putTrackTag stores when the track has no override for that key.
     */
    private val trackTags = SparseArray<LinkedHashMap<String, String>>()
    /**
     * Lines that follow a track's TRACK line, such as TITLE or INDEX 01. Always created together
     * with the track's entry in trackTags, so both arrays have the same keys.
     */
    private val trackOverrides = SparseArray<LinkedHashMap<String, String>>()
    private var parsed: Boolean = false

    /**
     * Album title from the header TITLE line. Null when the line is missing or holds only quotes.
     */
    val title: String?
        get() = globalTags["TITLE"]?.unquote()

    init {
        file = File(path)
        try {
            if (file.canRead()) {
                // The first attempt passes null, so it uses UTF-16 detection or the platform
                // charset. The supplied encoding is tried only if that attempt fails.
                parsed = parseFile(null)
                if (!parsed && encoding != null) parsed = parseFile(encoding)
            }
        } catch (e: Exception) {
            AppLogger.error("Error during parse cue file", e)
        }
    }

    private fun checkFileMatch(): Boolean {
        if (!globalTags.containsKey("FILE") || trackTags.size() == 0) return false
        // A path with no parent counts as a mismatch.
        val parentPath = FileUtils.getParentPath(file.path) ?: return false
        // Checks that a referenced audio file exists next to the cue file
        val filesChecker = { fileName: String? -> fileName != null && File(parentPath, fileName).exists() }
        // The header FILE is checked first, then any FILE line found inside a track, so one
        // existing audio file among several is enough.
        if (filesChecker(PlaylistParser.parseFileName(globalTags["FILE"]))) return true
        for (i in 0 until trackOverrides.size()) {
            if (filesChecker(PlaylistParser.parseFileName(trackOverrides.valueAt(i)["FILE"]))) return true
        }
        return false
    }

    private fun isCommentOrLyrics(key: String): Boolean {
        return key.startsWith(REM_COMMENT) || key.startsWith(REM_LYRICS)
    }

    private fun parseFile(encoding: String?): Boolean {
        var line: String?
        var trackOverride: LinkedHashMap<String, String>? = null
        var endofHeader = false
        var br: BufferedReader? = null

        try {
            br = when {
                encoding != null -> BufferedReader(InputStreamReader(FileInputStream(file), encoding), BUFFER)
                PlaylistParser.isUtf16(file) -> BufferedReader(InputStreamReader(FileInputStream(file), "UTF-16"), BUFFER)
                else -> BufferedReader(InputStreamReader(FileInputStream(file)), BUFFER)
            }
            // On an empty file readLine returns null and trim throws. The catch below turns that
            // into a failed parse.
            line = br.readLine().trim()

            while (line != null) {
                // An empty line, such as one between tracks, carries nothing and is skipped.
                if (line.isEmpty()) {
                    line = br.readLine()?.trim()
                    continue
                }
                // A quoted value starts at the first space-quote pair, otherwise at the last
                // space. For example TITLE "My Song" gives key TITLE and value "My Song" with its
                // quotes. TRACK 01 AUDIO gives key "TRACK 01" and value AUDIO.
                var i = line.indexOf(" \"")
                if (i == -1) i = line.lastIndexOf(" ")
                // A line with no space at all fails the whole parse.
                if (i == -1) return false
                val key = line.substring(0, i).trim()
                val value = line.substring(i, line.length).trim()

                if (value.isNotEmpty()) {
                    // Every line up to and including the first FILE line is a header tag. A
                    // repeated header key keeps only its last value.
                    if (!endofHeader) {
                        globalTags[key] = value
                        if (key.startsWith("FILE")) endofHeader = true
                    } else if (key.startsWith(TRACK)) {
                        val spaceIndex = key.lastIndexOf(" ")
                        if (spaceIndex == -1) return false
                        // "TRACK 01" parses to 1. A non-numeric track number throws and fails the
                        // parse. A repeated number replaces both maps of that track.
                        val track = Integer.parseInt(key.substring(spaceIndex + 1, key.length))
                        trackTags.put(track, LinkedHashMap())
                        trackOverrides.put(track, LinkedHashMap())
                        trackTags.get(track)[key] = value
                        trackOverride = trackOverrides[track]
                    } else if (isCommentOrLyrics(key)) {
                        // A REM COMMENT or REM LYRICS line before any TRACK line throws here,
                        // failing the parse. Repeated lines are joined with newlines and unquoted; an
                        // empty quoted line gives an empty row.
                        if (trackOverride!!.containsKey(key))
                            trackOverride[key] = trackOverride[key] + "\n" + (value.unquote() ?: "")
                        else
                            trackOverride[key] = value.unquote() ?: ""
                    } else {
                        // Any other line, including a FILE line between tracks, goes to the
                        // current track's override map. A repeated key keeps its last value.
                        trackOverride!![key] = value
                    }
                }
                line = br.readLine()?.trim()
            }
            // When no referenced audio file exists, the maps are emptied so the next attempt
            // starts fresh.
            return if (checkFileMatch()) {
                true
            } else {
                clear()
                false
            }
        } catch (e: Exception) {
            AppLogger.error("Error during parse cue file", e)
            return false
        } finally {
            try {
                br?.close()
            } catch (e: IOException) {
            }

        }
    }

    private fun saveFile() {
        val path = file.path
        try {
            // When findSdCardRoot returns a root, the file is copied to a cache file, rewritten
            // there, copied back and then the cache copy is deleted.
            if (NeoFile.findSdCardRoot(path) != null) {
                val sourceFile = NeoFile.newInstance(File(path))
                val cacheFile = NeoFile.getCacheFile(FileUtils.getFileName(path))
                if (!NeoFile.copyToFile(sourceFile, cacheFile)) {
                    throw IllegalStateException("Failed to copy file from Sdcard")
                }
                cacheFile!!.absolutePath
                val targetFile = cacheFile ?: file
                // toByteArray encodes UTF-8, so a saved sheet is UTF-8 whatever encoding it was
                // read with.
                FileOutputStream(targetFile).use { fos -> fos.write(buildContent().toByteArray()) }
                val result = NeoFile.copyFromFile(cacheFile, sourceFile)
                cacheFile?.delete()
                if (!result) {
                    throw IllegalStateException("Failed to copy file to Sdcard")
                }
            } else {
                FileOutputStream(file).use { fos -> fos.write(buildContent().toByteArray()) }
            }
        } catch (e: Exception) {
            // Failures are only logged. The in-memory maps keep the changes, and callers get no
            // signal.
            AppLogger.error("Error during save tag in cue file", e)
        }
    }

    private fun buildContent(): String {
        // Track lines are indented two spaces, except TRACK and FILE lines, which start at the
        // margin.
        fun putCue(cue: StringBuilder, key: String, value: String) {
            if (!key.startsWith(TRACK) && !key.startsWith("FILE")) {
                cue.append("  ")
            }
            cue.append("$key $value").appendln()
        }

        fun putEntry(cue: StringBuilder, key: String, value: String, isTrack: Boolean) {
            // Header entries use an unindented writer.
            val op = if (isTrack) ::putCue else { cue: StringBuilder, k: String, v: String ->
                cue.append("$k $v").appendln()
            }
            // Multi-line comments and lyrics are split back into one quoted line per row, undoing
            // the join done while parsing. For example "a\nb" becomes REM LYRICS "a" and REM
            // LYRICS "b".
            if (isCommentOrLyrics(key)) {
                val separator = '\n'
                val rows = value.split(separator)
                for (row in rows) {
                    op(cue, key, row.quote())
                }
            } else {
                op(cue, key, value)
            }
        }

        val genreCue = StringBuilder()
        //do main
        for ((key, value) in globalTags) {
            putEntry(genreCue, key, value, false)
        }
        // SparseArray keeps its keys sorted, so tracks are written in ascending number order. Each
        // track's base map comes before its overrides, which puts the TRACK line first.
        for (i in 0 until trackTags.size()) {
            val track = trackTags.keyAt(i)
            for ((key, value) in trackTags.get(track)) {
                putEntry(genreCue, key, value, true)
            }
            for ((key, value) in trackOverrides.get(track)) {
                putEntry(genreCue, key, value, true)
            }
        }
        return genreCue.toString()
    }

    private fun String.quote(): String {
        val sb = StringBuilder()
        // Quotes are added only where missing, so "\"a\"" stays as it is and an empty string
        // becomes "\"\"".
        if (!startsWith('"')) {
            sb.append('"')
        }
        sb.append(this)
        if (!endsWith('"')) {
            sb.append('"')
        }
        return sb.toString()
    }

    private fun String.unquote(): String? {
        // Strips every leading and trailing quote character. A result that is empty, such as for
        // "\"\"", becomes null.
        return trim { it == '"' }.ifEmpty { null }
    }

    private fun putTag(key: String, value: String) {
        val quote = '"'
        val tagValue = value.trim { it == quote }
        // A value that is blank once its quotes are stripped deletes the header key. Otherwise the
        // value is stored exactly as given.
        if (tagValue.isBlank()) {
            globalTags.remove(key)
        } else {
            globalTags[key] = value
        }
    }

    private fun putTrackTag(track: Int, key: String, value: String) {
        val quote = '"'
        val tagValue = value.trim { it == quote }
        // Blank removes the value from both of the track's maps. An existing override is updated
        // in place. Otherwise the value goes to the track's base map.
        if (tagValue.isBlank()) {
            // The track must be a number seen in a TRACK line. Otherwise get returns null and this
            // call throws.
            trackOverrides.get(track).remove(key)
            trackTags.get(track).remove(key)
        } else if (trackOverrides[track].containsKey(key)) {
            trackOverrides.get(track)[key] = value
        } else {
            trackTags.get(track)[key] = value
        }
    }

    private fun getTrackTag(track: Int, key: String): String? {
        // Looks only in the track's override map and then the header. The track's base map is not
        // read.
        val tag = trackOverrides[track][key] ?: globalTags[key]
        return tag?.unquote()
    }

    private fun setTrackTag(track: Int, value: String, key: String) {
        // Compares the unquoted stored value with the new value, so an unchanged value causes no
        // change at all.
        if (getTrackTag(track, key) == value) return
        val keyValue = globalTags[key]
        // A header value is moved down to every track that has no override of its own, so other
        // tracks keep it once it leaves the header. For example, with REM GENRE Rock in the
        // header, setGenre(2, "Jazz") gives each track a base REM GENRE Rock, and track 2 then
        // gets "Jazz" in quotes.
        if (keyValue != null) {
            globalTags.remove(key)
            for (i in 0 until trackTags.size()) {
                val tagTrack = trackTags.keyAt(i)
                if (!trackOverrides.get(tagTrack).containsKey(key)) {
                    putTrackTag(tagTrack, key, keyValue)
                }
            }
        }
        // Comments and lyrics are stored unquoted because buildContent quotes each row. An empty
        // value stays empty so putTrackTag removes it.
        val cueValue = if (isCommentOrLyrics(key) || value.isEmpty()) value else value.quote()
        putTrackTag(track, key, cueValue)
    }

    private fun setTitle(value: String) {
        // The header TITLE line holds the album name. An empty name becomes a pair of quotes and
        // is then removed by putTag.
        putTag(TITLE, value.quote())
    }

    private fun setComment(track: Int, comment: String) {
        setTrackTag(track, comment, REM_COMMENT)
    }

    private fun setDate(track: Int, date: String) {
        setTrackTag(track, date, REM_DATE)
    }

    private fun setGenre(track: Int, genre: String) {
        setTrackTag(track, genre, REM_GENRE)
    }

    private fun setTrackTitle(track: Int, title: String) {
        // Bypasses setTrackTag, so the header TITLE, which is the album, is never moved into
        // tracks.
        putTrackTag(track, TITLE, title.quote())
    }

    fun setLyrics(track: Int, lyrics: String) {
        putLyrics(track, lyrics)
        // Writes the file at once for this single change.
        saveFile()
    }

    private fun clear() {
        globalTags.clear()
        trackTags.clear()
        trackOverrides.clear()
    }

    private fun putLyrics(track: Int, lyrics: String) {
        setTrackTag(track, lyrics, REM_LYRICS)
    }

    private fun setPerformer(track: Int, performer: String) {
        setTrackTag(track, performer, PERFORMER)
    }

    fun updateAll(track: Int, title: String, performer: String, album: String, genre: String,
                  comment: String, date: String) {
        setGenre(track, genre)
        setTrackTitle(track, title)
        setPerformer(track, performer)
        setTitle(album)
        setComment(track, comment)
        setDate(track, date)
        // All six changes are applied in memory first, and the file is written once at the end.
        saveFile()
    }

    fun getComment(track: Int): String? {
        return getTrackTag(track, REM_COMMENT)
    }

    fun getDate(track: Int): String? {
        return getTrackTag(track, REM_DATE)
    }

    fun getGenre(track: Int): String? {
        return getTrackTag(track, REM_GENRE)
    }

    fun getLyrics(track: Int): String? {
        return getTrackTag(track, REM_LYRICS)
    }

    fun getPerformer(track: Int): String? {
        return getTrackTag(track, PERFORMER)
    }

    fun getTrackTitle(track: Int): String? {
        // Reads only the override map, because the header TITLE holds the album name.
        return trackOverrides[track][TITLE]?.unquote()
    }

    companion object {
        private const val TRACK = "TRACK"
        private const val TITLE = "TITLE"
        private const val PERFORMER = "PERFORMER"
        private const val REM_COMMENT = "REM COMMENT"
        private const val REM_DATE = "REM DATE"
        private const val REM_GENRE = "REM GENRE"
        private const val REM_LYRICS = "REM LYRICS"
        /**
         * Character buffer size for the readers in parseFile.
         */
        private const val BUFFER = 8192

        /**
         * The default encoding comes from the saved preference, falling back to
         * PlaylistParser.defaultEncoding.
         */
        fun create(path: String, encoding: String? = PrefFragment.getEncoding(App.preferences)
                ?: PlaylistParser.defaultEncoding()): CueManager? {
            val cueManager = CueManager(path, encoding)
            return if (!cueManager.parsed) null else cueManager
        }
    }
}
