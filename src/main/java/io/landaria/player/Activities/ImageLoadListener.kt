package io.landaria.player.Activities

import android.graphics.drawable.Animatable
import c.b.c.i.e_2
import com.facebook.drawee.controller.b_2
import io.landaria.player.Utils.CrashReporter

class ImageLoadListener internal constructor() : b_2<e_2>() {
    override fun a(id: String?, ex: Throwable?) {
        // Load failures go to the crash reporter as ignored, never rethrown; a null error is
        // skipped.
        if (ex != null)
            CrashReporter.ignore(ex)
    }

    override fun a(id: String?, imageInfo: e_2?, animatable: Animatable?) {
        // Do nothing
    }
}
