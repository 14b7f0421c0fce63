/*
 * Loads the cover image for the last saved track and passes it, with colours taken from it, to a
 * caller's callback. loadCovers reads the saved track, its index and the track count from
 * preferences, then subscribes a CoverUriConsumer to the track's cover URL stream. The consumer
 * builds a Fresco request resized to the theme's square cover size, stores the started data source
 * in the shared ref, and attaches a CoverSubscriber on the AsyncTask thread pool. The subscriber
 * extracts colours and calls the callback. An empty URL or a failed fetch calls it with a null
 * cover and null colours.
 */
package io.landaria.player.Helpers

import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import io.reactivex.functions.Consumer
import io.landaria.player.App
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ThemeUtils
import kotlin.jvm.internal.Ref

object AudioCoverLoader {

    @JvmStatic
    fun loadCovers(callback: (audio: AbsAudio, index: Int, lastTracksIndex: Int, cover: Bitmap?, colors: ColorUtils.CoverColors?) -> Unit) {
        val currentAudio = WidgetUpdater.loadLastAudio(App.preferences)
        // Both values default to 0 when never saved. Each is passed twice: once as the consumer's
        // own fields and once as the values the callback reports back.
        val index = App.preferences.getInt("index_track", 0)
        val lastTracksCount = App.preferences.getInt("last_tracks_count", 0)

        // The consumer writes the running data source into this holder. No onPrepare hook is given
        // here, and the holder is not read again in this method.
        var ref: Ref.ObjectRef<DataSource<CloseableReference<CloseableImage>>> = Ref.ObjectRef()
        currentAudio.getCoverUrl()
            .subscribe(CoverUriConsumer(currentAudio, index, lastTracksCount, ref, null, callback, index, lastTracksCount))
    }

    /**
     * Turns one cover URL into one callback call. callbackIndex and callbackTrackCount are what
     * the callback reports. The optional onPrepare hook receives the data source before any
     * subscriber is attached.
     */
    class CoverUriConsumer(private val audio: AbsAudio,
                           private val index: Int,
                           private val lastTracksCount: Int,
                           private val ref: Ref.ObjectRef<DataSource<CloseableReference<CloseableImage>>>,
                           private val onPrepare: ((DataSource<CloseableReference<CloseableImage>>) -> Unit)?,
                           private val callback: (audio: AbsAudio, index: Int, lastTracksIndex: Int, cover: Bitmap?, colors: ColorUtils.CoverColors?) -> Unit,
                           private val callbackIndex: Int,
                           private val callbackTrackCount: Int
                           ) : Consumer<String> {

        override fun accept(uri: String?) {
            // A null or empty URL still produces a callback, so the caller gets an answer even
            // when the track has no cover.
            if (TextUtils.isEmpty(uri)) {
                callback(audio, callbackIndex, callbackTrackCount, null, null)
                return
            }

            val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
                .setResizeOptions(ResizeOptions.forSquareSize(ThemeUtils.getCoverSize()))
                .build()

            // The data source is stored first so that both onPrepare and the subscribe call below
            // act on this same fetch.
            ref.element =  Fresco.getImagePipeline().fetchDecodedImage(request, null)
            onPrepare?.invoke(ref.element!!)
            // Results are delivered on the AsyncTask thread pool, so the callback runs off the
            // main thread.
            ref.element!!.subscribe(CoverSubscriber(uri), AsyncTask.THREAD_POOL_EXECUTOR)
        }

        inner class CoverSubscriber(private val uri: String?) : BaseBitmapDataSubscriber() {

            override fun onNewResultImpl(bitmap: Bitmap?) {
                // Colours are extracted only when a bitmap arrived. A null bitmap gives null
                // colours.
                val colors = bitmap?.let { ColorUtils.extractCoverColors(it) }
                callback(audio, callbackIndex, callbackTrackCount, bitmap, colors)
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                callback(audio, callbackIndex, callbackTrackCount, null, null)
            }
        }
    }
}
