package io.landaria.player.Utils

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.common.references.CloseableReference

object ImageUtils {
    fun setTextOrHide(view: TextView?, text: CharSequence?) {
        view ?: return
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Shows the drawable, then releases the reference that backed the previous one.
     */
    fun setDrawable(view: ImageView, drawable: Drawable, oldImage: CloseableReference<*>?) {
        view.setImageDrawable(drawable)
        oldImage?.close()
    }
}
