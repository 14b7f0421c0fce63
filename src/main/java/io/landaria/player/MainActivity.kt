package io.landaria.player

import android.graphics.Bitmap
import android.graphics.Color
import io.dropp.player.R
import io.landaria.player.Datas.CoverImageColor
import io.landaria.player.Datas.CoverImageData
import io.landaria.player.Datas.LyricsEncData
import io.landaria.player.Datas.TagEncData
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.FileUtils
import io.landaria.player.vk.api.GeniusWebViewController
import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.id3.AbstractID3v2Tag
import org.jaudiotagger.tag.id3.AbstractTagFrame
import org.jaudiotagger.tag.id3.ID3v1Tag
import org.jaudiotagger.tag.id3.valuepair.ImageFormats
import org.jaudiotagger.tag.id3.valuepair.TextEncoding
import org.jaudiotagger.tag.images.AndroidArtwork
import org.jaudiotagger.tag.reference.PictureTypes
import java.io.File
import java.security.MessageDigest

class MainActivity : AbsMainActivity() {

    private val colorFilterCallbacks = mutableSetOf<ColorFilterCallback>()

    override fun getLayoutResId() = R.layout.activity_main

    override fun addColorFilterCallback(callback: ColorFilterCallback) {
        colorFilterCallbacks.add(callback)
    }

    override fun removeColorFilterCallback(callback: ColorFilterCallback) {
        colorFilterCallbacks.remove(callback)
    }

    // The web view that the lyrics search runs in (LyricsManager.loadLyricsList)
    val geniusController by lazy { GeniusWebViewController() }

    companion object {
        // Tag calls: the file's tags are read and written through jaudiotagger
        val mainHelper = MainHelper

        // [0] track, [1] year, [2] duration in seconds, [3] bitrate in kbps, [4] sample rate
        fun getTrackInfo(path: String): IntArray {
            val audioFile = readAudioFile(path) ?: return IntArray(5)
            val tag = audioFile.tag
            val header = audioFile.audioHeader
            return intArrayOf(tag?.getFirst(FieldKey.TRACK)?.toIntOrNull() ?: 0, tag?.getFirst(FieldKey.YEAR)?.take(4)?.toIntOrNull() ?: 0,
                    header.trackLength, header.bitRateAsNumber.toInt(), header.sampleRateAsNumber)
        }

        fun updateFileTags(path: String, title: String?, artist: String?, album: String?, genre: String?, comment: String?,
                           year: Int, track: Int) = writeTag(path) {
            it.setText(FieldKey.TITLE, title)
            it.setText(FieldKey.ARTIST, artist)
            it.setText(FieldKey.ALBUM, album)
            it.setText(FieldKey.GENRE, genre)
            it.setText(FieldKey.COMMENT, comment)
            it.setText(FieldKey.YEAR, if (year > 0) year.toString() else null)
            it.setText(FieldKey.TRACK, if (track > 0) track.toString() else null)
        }

        // Empty lyrics remove the lyrics from the tag
        fun saveLyricsToTag(path: String, lyrics: String) = writeTag(path) { it.setText(FieldKey.LYRICS, lyrics) }

        // An empty image removes the cover from the tag
        fun writeTagCover(path: String, image: ByteArray) = writeTag(path) {
            it.deleteArtworkField()
            if (image.isNotEmpty()) it.setField(AndroidArtwork().apply {
                binaryData = image
                mimeType = ImageFormats.getMimeTypeForBinarySignature(image)
                pictureType = PictureTypes.DEFAULT_ID
            })
        }

        // The image's hash: the hex MD5 of its bytes
        fun coverFromImage(image: ByteArray) = MessageDigest.getInstance("MD5").digest(image).joinToString("") { "%02x".format(it) }

        fun getDominantColor(bitmap: Bitmap) = CoverImageColor.extractColors(bitmap)?.colors?.get(0) ?: Color.BLACK

        // The cover image in a music folder: one named cover, folder, front or albumart first, else the first image
        fun coverPath(folder: String): String? {
            val images = File(folder).listFiles { file -> file.isFile && FileUtils.isImageFile(file.path) } ?: return null
            return (images.firstOrNull { file -> coverNames.any { file.name.startsWith(it, true) } } ?: images.firstOrNull())?.path
        }

        private val coverNames = arrayOf("cover", "folder", "front", "albumart")

        private fun readAudioFile(path: String): AudioFile? = try {
            AudioFileIO.read(File(path))
        } catch (e: Exception) {
            AppLogger.error("Can't read the tags of $path", e)
            null
        }

        private fun writeTag(path: String, edit: (Tag) -> Unit) = try {
            val audioFile = AudioFileIO.read(File(path))
            edit(audioFile.tagAndConvertOrCreateAndSetDefault)
            audioFile.commit()
            true
        } catch (e: Exception) {
            AppLogger.error("Can't write the tags of $path", e)
            false
        }

        private fun Tag.setText(key: FieldKey, text: String?) = if (text.isNullOrEmpty()) deleteField(key) else setField(key, text)

        // 2 for text stored as ISO-8859-1, which the tags charset setting may re-read; 0 for the rest
        private fun Tag.encodingOf(key: FieldKey) = when (this) {
            is ID3v1Tag -> 2
            is AbstractID3v2Tag -> if ((getFirstField(key) as? AbstractTagFrame)?.body?.textEncoding == TextEncoding.ISO_8859_1) 2 else 0
            else -> 0
        }

        private fun Tag.text(key: FieldKey) = getFirst(key)?.takeIf { it.isNotEmpty() }
    }

    // Fills the data holders of Datas from a file's tags and from images
    object MainHelper {
        fun fillTagData(path: String, data: TagEncData, isFirstPass: Boolean) {
            val audioFile = readAudioFile(path) ?: return
            data.duration = audioFile.audioHeader.trackLength
            data.bitrate = audioFile.audioHeader.bitRateAsNumber.toInt()
            val tag = audioFile.tag ?: return
            data.title = tag.text(FieldKey.TITLE)
            data.artist = tag.text(FieldKey.ARTIST)
            data.album = tag.text(FieldKey.ALBUM)
            data.genre = tag.text(FieldKey.GENRE)
            data.comment = tag.text(FieldKey.COMMENT)
            data.encTitle = tag.encodingOf(FieldKey.TITLE)
            data.encArtist = tag.encodingOf(FieldKey.ARTIST)
            data.encAlbum = tag.encodingOf(FieldKey.ALBUM)
            data.encGenre = tag.encodingOf(FieldKey.GENRE)
            data.encComment = tag.encodingOf(FieldKey.COMMENT)
        }

        fun fillLyrics(path: String, data: LyricsEncData) {
            val tag = readAudioFile(path)?.tag ?: return
            data.lyrics = tag.text(FieldKey.LYRICS)
            data.encLyrics = tag.encodingOf(FieldKey.LYRICS)
        }

        fun fillCoverData(path: String, data: CoverImageData) {
            val image = readAudioFile(path)?.tag?.firstArtwork?.binaryData ?: return
            data.imageData = image
            data.imageHash = coverFromImage(image).toByteArray()
        }

        // The bitmap's colours, most frequent first, each with its pixel count
        fun fillCoverColors(bitmap: Bitmap, data: CoverImageColor) {
            val pixels = IntArray(COLOR_SAMPLE_SIZE * COLOR_SAMPLE_SIZE)
            Bitmap.createScaledBitmap(bitmap, COLOR_SAMPLE_SIZE, COLOR_SAMPLE_SIZE, true)
                    .getPixels(pixels, 0, COLOR_SAMPLE_SIZE, 0, 0, COLOR_SAMPLE_SIZE, COLOR_SAMPLE_SIZE)
            // Colours are counted with 4 bits a channel, so near shades count as one
            val counts = pixels.filter { Color.alpha(it) >= 128 }.groupingBy { it and 0xF0F0F0 or 0xFF080808.toInt() }.eachCount()
                    .entries.sortedByDescending { it.value }.take(COLOR_COUNT)
            data.colors = counts.map { it.key }.toIntArray()
            data.colorCount = counts.map { it.value }.toIntArray()
        }

        fun createFile(content: String, file: File) = try {
            file.writeText(content)
            true
        } catch (e: Exception) {
            AppLogger.error("Can't create $file", e)
            false
        }

        private const val COLOR_SAMPLE_SIZE = 32
        private const val COLOR_COUNT = 16
    }
}
