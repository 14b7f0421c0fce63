package io.landaria.player.Utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.imagepipeline.request.Postprocessor
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.App
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Helpers.ImagePathData
import io.landaria.player.Helpers.OthersDbHolder
import io.landaria.player.MainActivity
import io.reactivex.Observable
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.IOException

/**
 * Covers are cached under the cover folder as "<hash>.jpg", with a small thumbnail for list rows
 * and a larger preview for grids and headers. OthersDB keeps, under each audio key (see
 * AudioKeyBuilder), the cached paths and the hash of the cover chosen for it.
 */
object CoverUtils {

    /** Edge in pixels of a cached cover, from the "coversize" setting. */
    val maxSize get() = ThemeUtils.getCoverSize()

    /** Where covers read from the files' tags are cached. */
    val tagDir get() = File(getCoverFolder(true), "tags")

    private val thumbnailSize get() = ThemeUtils.dpToPx(80)
    private val previewSize get() = ThemeUtils.dpToPx(200)

    /**
     * The folder chosen in the settings ("folderalbumart"), else one in the app's files.
     */
    fun getCoverFolder(create: Boolean): String {
        val folder = App.preferences.getString("folderalbumart", null)
                ?: File(App.instance.getExternalFilesDir(null) ?: App.instance.filesDir, "covers").path
        if (create) File(folder).mkdirs()
        return folder
    }

    fun toFileUri(path: String?): String? = if (path.isNullOrEmpty()) path else Uri.fromFile(File(path)).toString()

    /**
     * The cover image that lies beside the music file, in its folder.
     */
    fun createPathResolver(url: String?): () -> String? = {
        url?.let { File(it).parent }?.let { toFileUri(MainActivity.coverPath(it)) }
    }

    /**
     * The first cover stored under the keys, as a file URI: mode 0 the cover itself, 1 its
     * preview, 2 its thumbnail (each falling back to the cover). Without one, the resolver's.
     */
    fun findCover(keys: List<String>, resolver: () -> String?, mode: Int, storedOnly: Boolean = false): String? {
        val othersDb = OthersDbHolder.getOthersDb()
        for (key in keys) {
            val data = othersDb.findImageById(key) ?: continue
            val sized = when (mode) {
                1 -> data.imageCachedPlaylistPath
                2 -> data.imageCachedPreviewPath
                else -> null
            }
            val path = if (isEmptyOrSpecial(sized)) data.imageCachedPath else sized
            if (!isEmptyOrSpecial(path)) return toFileUri(path)
        }
        return if (storedOnly) null else resolver()
    }

    fun getLocalCoverPath(artist: String?, title: String?, album: String?, musicFile: String?, mode: Int) =
            findCover(AudioKeyBuilder.buildKeys(artist, title, album, true), createPathResolver(musicFile), mode)

    /**
     * With preferStored the stored cover comes first; otherwise the resolver is asked first, so a
     * changed cover file shows.
     */
    fun getCoverUrl(artist: String?, title: String?, album: String?, resolver: () -> String?,
                    preferStored: Boolean, storedOnly: Boolean): String? {
        val keys = AudioKeyBuilder.buildKeys(artist, title, album, true)
        return if (preferStored || storedOnly) findCover(keys, resolver, 0, storedOnly)
        else resolver() ?: findCover(keys, resolver, 0, true)
    }

    fun getTitleCoverPath(audio: AbsAudio) = storedPath(AudioKeyBuilder.keyForAudio(audio, "title_"))

    fun getAlbumCoverPath(audio: AbsAudio) = storedPath(AudioKeyBuilder.keyForAudio(audio, "album_"))

    private fun storedPath(key: String?): String? {
        key ?: return null
        return OthersDbHolder.getOthersDb().findImageById(key)?.imageCachedPath?.takeUnless { isEmptyOrSpecial(it) }
    }

    /**
     * Calls action with the key a cover chosen for each audio is stored under: the album key when
     * forAlbum (with the artist only when groupByArtist), else the title key. The flag is set when
     * no key can be made, as for an audio without an album.
     */
    fun workWithAudioIdentifiers(audios: List<AbsAudio>, forAlbum: Boolean, groupByArtist: Boolean,
                                 action: (String, AbsAudio, Boolean) -> Unit) {
        for (audio in audios) {
            val key = if (forAlbum) AudioKeyBuilder.buildKey(if (groupByArtist) audio.artist else null, null, audio.album, "album_")
            else AudioKeyBuilder.keyForAudio(audio, "title_")
            action(key ?: "", audio, key == null)
        }
    }

    /**
     * Drops the images stored under the key from the image caches, so views load them again;
     * deleteFiles also deletes the cached files (never a picked gallery image). Without a new
     * coverPath, and unless error marks the key as not the cover's own, the stored cover is
     * cleared. notifyReload tells the lists.
     */
    fun updateCoverCache(key: String, deleteFiles: Boolean = false, notifyReload: Boolean = false,
                         coverPath: String? = null, error: Boolean = false) {
        val othersDb = OthersDbHolder.getOthersDb()
        val old = othersDb.findImageById(key)
        val pipeline = Fresco.getImagePipeline()
        listOfNotNull(old?.imageCachedPath, old?.imageCachedPreviewPath, old?.imageCachedPlaylistPath, coverPath)
                .filterNot { isEmptyOrSpecial(it) }
                .forEach { path ->
                    pipeline.evictFromCache(Uri.fromFile(File(path)))
                    if (deleteFiles && old?.isFromGallery == false && path != coverPath) File(path).delete()
                }
        if (coverPath == null && !error && old != null) othersDb.saveImage(key, "", "", false, null, null, null)
        if (notifyReload) EventBus.getDefault().post(ArgsBuilder(".reload_image"))
    }

    /**
     * Writes the image into the audios' tags; a null image removes their covers.
     */
    fun applyCoverToAudios(audios: List<AbsAudio>, imagePath: String?) {
        val paths = audios.mapNotNull { it.url }
        if (paths.isEmpty()) return
        App.globalState.getWriters().forEach { it.tryWriteCoverList(paths, imagePath) }
    }

    /**
     * Writes the image into the audio's tag, or into the tags of every track of its album.
     */
    fun saveCoverToTag(imagePath: String, audio: AbsAudio, isAlbum: Boolean) {
        if (!isAlbum) {
            applyCoverToAudios(listOf(audio), imagePath)
            return
        }
        val paths = ArrayList<String>()
        LocalAlbum.queryAlbumTracks(audio.album!!, audio.artist, null, arrayOf("_data")).use {
            while (it.moveToNext()) paths.add(it.getString(0))
        }
        App.globalState.getWriters().forEach { it.tryWriteCoverList(paths, imagePath) }
    }

    /**
     * Downloads the image, caches it under its hash and returns its paths; null when it is not an
     * image.
     */
    @Throws(IOException::class)
    fun loadCoverFromUrl(url: String): ImagePathData? {
        val bytes = LandariaApi.newClientBuilder().build()
                .newCall(Request.Builder().url(url).build()).execute()
                .use { response ->
                    if (!response.isSuccessful) throw IOException("Cover request failed: ${response.code()}")
                    response.body()!!.bytes()
                }
        return createCachedImage(File(getCoverFolder(true)), bytes, MainActivity.coverFromImage(bytes), maxSize)
    }

    fun createCachedImage(dir: File, data: ByteArray, hash: String, maxSize: Int): ImagePathData? {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        dir.mkdirs()
        val file = File(dir, "$hash.jpg")
        writeJpeg(scaleBitmap(bitmap, maxSize), file)
        return ImagePathData(file.path, getCoverThumbnail(hash, file.path, true), hash, false,
                getCoverPreview(hash, file.path, true))
    }

    fun getCoverThumbnail(hash: String, sourcePath: String, create: Boolean) =
            sizedCopy(File(getCoverFolder(true), "${hash}_thumb.jpg"), sourcePath, thumbnailSize, create)

    fun getCoverPreview(hash: String, sourcePath: String, create: Boolean) =
            sizedCopy(File(getCoverFolder(true), "${hash}_preview.jpg"), sourcePath, previewSize, create)

    private fun sizedCopy(file: File, sourcePath: String, width: Int, create: Boolean): String? {
        if (file.exists()) return file.path
        if (!create) return null
        val bitmap = BitmapFactory.decodeFile(sourcePath) ?: return null
        writeJpeg(scaleBitmap(bitmap, width), file)
        return file.path
    }

    private fun writeJpeg(bitmap: Bitmap, file: File) {
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * Scales down to the width, keeping the proportions; a narrower bitmap is returned as it is.
     */
    fun scaleBitmap(bitmap: Bitmap, width: Int): Bitmap =
            if (bitmap.width <= width) bitmap
            else Bitmap.createScaledBitmap(bitmap, width, bitmap.height * width / bitmap.width, true)

    /**
     * Saves the file at url to file, emitting the percentage received.
     */
    fun downloadImage(url: String, file: File): Observable<Int> = Observable.create { emitter ->
        LandariaApi.newClientBuilder().build().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Download failed: ${response.code()}")
            val body = response.body()!!
            val total = body.contentLength()
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var received = 0L
                    var count = input.read(buffer)
                    while (count != -1) {
                        output.write(buffer, 0, count)
                        received += count
                        if (total > 0) emitter.onNext((received * 100 / total).toInt())
                        count = input.read(buffer)
                    }
                }
            }
        }
        emitter.onComplete()
    }

    fun loadCoverInto(uri: String?, view: SimpleDraweeView, size: Int, postprocessor: Postprocessor? = null,
                      listener: ControllerListener<in ImageInfo>? = null) {
        show(view, uri, ResizeOptions.forSquareSize(size), postprocessor, listener)
    }

    fun loadImage(url: String?, view: SimpleDraweeView, resizeOptions: ResizeOptions) {
        show(view, url, resizeOptions, null, null)
    }

    private fun show(view: SimpleDraweeView, uri: String?, resizeOptions: ResizeOptions?, postprocessor: Postprocessor?,
                     listener: ControllerListener<in ImageInfo>?) {
        val request = if (uri.isNullOrEmpty()) null
        else ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
                .setResizeOptions(resizeOptions)
                .setPostprocessor(postprocessor)
                .build()
        view.controller = Fresco.newDraweeControllerBuilder()
                .setOldController(view.controller)
                .setImageRequest(request)
                .setControllerListener(listener)
                .build()
    }
}
