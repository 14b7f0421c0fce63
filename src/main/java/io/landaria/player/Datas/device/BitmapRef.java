/*
 * Wraps a Fresco closeable image reference together with one integer, which is returned both as a
 * size and as a colour. It converts the reference to a Bitmap on demand.
 */
package io.landaria.player.Datas.device;

import android.graphics.Bitmap;

public final class BitmapRef {

    private final com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage> reference;
    private final int size;

    public BitmapRef(com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage> reference, int inSampleSize, String tag) {
        this.reference = reference;
        this.size = inSampleSize;
    }

    public final Bitmap getBitmap() {
        // With no reference it returns null; otherwise BitmapUtils converts the reference again on
        // each call.
        return reference != null ? BitmapUtils.toBitmap(reference) : null;
    }

    // AlbumCoverFragment builds its pages' refs with the cover's accent colour in this slot
    public final int getColor() {
        return size;
    }

    public final int getSize() {
        return size;
    }

    public final com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage> getReference() {
        return reference;
    }

}
