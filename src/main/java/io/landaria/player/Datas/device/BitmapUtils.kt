/*
 * Unwraps the Bitmap behind a Fresco image reference; a non-bitmap image fails the cast, and the
 * bitmap is usable only while the reference stays open.
 */
@file:JvmName("BitmapUtils")

package io.landaria.player.Datas.device

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage

fun toBitmap(reference: CloseableReference<CloseableImage>): Bitmap {
    return (reference.get() as CloseableBitmap).underlyingBitmap
}
