/*
 * Fresco controller listener that passes image load failures to CrashReporter.ignore, skipping
 * null throwables, and does nothing once the final image is set.
 */
package io.landaria.player.Activities

import android.graphics.drawable.Animatable
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.drawee.controller.BaseControllerListener
import io.landaria.player.Utils.CrashReporter

class ImageLoadListener internal constructor() : BaseControllerListener<ImageInfo>() {
    override fun onFailure(id: String?, ex: Throwable?) {
        if (ex != null)
            CrashReporter.ignore(ex)
    }

    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
        // Do nothing
    }
}
