/*
 * GridView that keeps its own clip rectangle and applies it to the canvas on every draw. On API 18
 * and later the clip-bounds getter and setter defer to View. Below that, they store a copy in
 * mClipRect and invalidate the affected area.
 */
package io.landaria.player.Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.widget.GridView

class CustomGridView : GridView {

    private var mClipRect: Rect? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?, styledAttributes: Int) : super(context, attrs, styledAttributes)

    public override fun draw(canvas: Canvas) {
        // mClipRect is only set below API 18, so on newer versions this step is skipped.
        if (mClipRect != null) {
            canvas.clipRect(mClipRect!!)
        }

        super.draw(canvas)
    }

    override fun getClipBounds(): Rect? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return super.getClipBounds()

        // Returns a copy, so callers cannot change the stored rectangle.
        return if (mClipRect != null) Rect(mClipRect) else null
    }

    override fun setClipBounds(clipRect: Rect?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            super.setClipBounds(clipRect)
        } else {
            // Rect equality compares coordinates, so an equal rectangle, or null replacing null,
            // causes no redraw.
            if (clipRect == mClipRect) {
                return
            }

            if (clipRect != null && mClipRect != null) {
                // Invalidates the union of the old and new rectangles, so both the uncovered and
                // the newly clipped areas repaint.
                invalidate(
                        Math.min(clipRect.left, mClipRect!!.left),
                        Math.min(clipRect.top, mClipRect!!.top),
                        Math.max(clipRect.right, mClipRect!!.right),
                        Math.max(clipRect.bottom, mClipRect!!.bottom)
                )
            } else {
                invalidate()
            }

            mClipRect = if (clipRect != null) Rect(clipRect) else null
        }
    }
}
