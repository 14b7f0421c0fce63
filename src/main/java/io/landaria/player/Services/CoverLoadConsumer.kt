/*
 * Turns a cover URL from an RxJava stream into a decoded bitmap plus extracted colors, and passes
 * them to onResult together with the audio, position and list size fixed at construction. A null
 * or zero-length URL reports nulls at once. Otherwise a Fresco request, resized to a square of the
 * theme's cover size, is started. Its data source is stored in ref and handed to the optional
 * callback before anyone subscribes to it. Success and failure each end in an onResult call,
 * delivered on the AsyncTask thread pool.
 */
package io.landaria.player.Services

import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder

import io.reactivex.functions.Consumer
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ThemeUtils

import kotlin.jvm.internal.Ref

class CoverLoadConsumer(private val onResult: (audio: AbsAudio, pos: Int,
                                                  audiosSize: Int, raw: Bitmap?,
                                                  url: String?, colors: ColorUtils.CoverColors?) -> Unit,
                           private val audio: AbsAudio,
                           private val pos: Int,
                           private val audiosSize: Int,
                           private val ref: Ref.ObjectRef<DataSource<CloseableReference<CloseableImage>>?>,
                           private val callback: ((dataSource: DataSource<CloseableReference<CloseableImage>>) -> Unit)?) : Consumer<String?> {

        override fun accept(url: String?) {
            if (TextUtils.isEmpty(url))
                onResult(audio, pos, audiosSize, null, null, null)
            else {
                // The request is squared to ThemeUtils.getCoverSize(), so the bitmap is decoded at
                // that size rather than at the source's full size.
                val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                        .setResizeOptions(com.facebook.imagepipeline.common.ResizeOptions.forSquareSize(ThemeUtils.getCoverSize())).build()
                // ref is written before callback runs, so the caller's holder and the callback
                // both see the same data source.
                ref.element = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null)

                callback?.invoke(ref.element!!)

                ref.element!!.subscribe(object : BaseBitmapDataSubscriber() {
                    // Colors are extracted only from a non-null bitmap, so a null bitmap still
                    // reports the url, with null raw and null colors.
                    override fun onNewResultImpl(bitmap :Bitmap?) {
                        onResult(audio, pos, audiosSize,
                                bitmap,
                                url,
                                bitmap?.let { ColorUtils.extractCoverColors(it) })
                    }

                    // Failure drops the url as well, so onResult cannot tell it apart from the
                    // empty-URL case.
                    override fun onFailureImpl(dataSource : DataSource<CloseableReference<CloseableImage>>) {
                        onResult(audio, pos, audiosSize, null, null, null)
                    }

                }, AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }
