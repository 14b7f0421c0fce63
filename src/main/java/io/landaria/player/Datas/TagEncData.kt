/*
 * Holds a file's tag strings with one encoding id per string, plus duration and bitrate, all
 * filled in place by mainHelper.fillTagData. decrypt must run afterwards to convert each string
 * with its own id; fromFile does not call it.
 */
package io.landaria.player.Datas

import io.landaria.player.App
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.MainActivity
import io.landaria.player.Tasks.MediaScanner

/**
 * Зашифрованные теги файла + битрейт/длительность.
 * Формат строки парсится в [MainActivity.mainHelper.fillTagData]. После
 * заполнения нужно вызвать [decrypt], чтобы получить читаемые значения.
 */
class TagEncData {
    @JvmField
    var title: String? = null
    @JvmField
    var artist: String? = null
    @JvmField
    var album: String? = null
    @JvmField
    var genre: String? = null
    @JvmField
    var comment: String? = null
    @JvmField
    var duration: Int = 0
    @JvmField
    var bitrate: Int = 0

    @JvmField
    var encTitle: Int = 0
    @JvmField
    var encArtist: Int = 0
    @JvmField
    var encAlbum: Int = 0
    @JvmField
    var encGenre: Int = 0
    @JvmField
    var encComment: Int = 0

    /**
     * The default mode is read from the encoding preference on each call; when it is null nothing
     * changes, otherwise title, artist, album, genre and comment are each passed through
     * convertEncoding with their own id and overwritten.
     */
    fun decrypt(mode: String? = PrefFragment.getEncoding(App.preferences)) {
        if (mode != null) {
            title = MediaScanner.convertEncoding(title, encTitle, mode)
            artist = MediaScanner.convertEncoding(artist, encArtist, mode)
            album = MediaScanner.convertEncoding(album, encAlbum, mode)
            genre = MediaScanner.convertEncoding(genre, encGenre, mode)
            comment = MediaScanner.convertEncoding(comment, encComment, mode)
        }
    }

    override fun toString(): String {
        return "TagEncData{" +
                "title='" + title + '\''.toString() +
                ", artist='" + artist + '\''.toString() +
                ", album='" + album + '\''.toString() +
                ", duration=" + duration +
                ", bitrate=" + bitrate +
                '}'.toString()
    }

    companion object Factory {
        /**
         * isFirstPass is passed straight to fillTagData, and the object is returned without
         * checking which fields were filled.
         */
        fun fromFile(taggedString: String, isFirstPass: Boolean = true): TagEncData {
            val tagEncData = TagEncData()
            MainActivity.mainHelper.fillTagData(taggedString, tagEncData, isFirstPass)
            return tagEncData
        }
    }
}
