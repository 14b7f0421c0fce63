/*
 * Custom view that plots a polyline of points over a dashed horizontal midline and a dashed level
 * line, with an optional drawable between the two layers. setData stores the axis minimums and
 * ranges, computes pixel scales and marks the view ready; until then onDraw draws nothing.
 * valueToY and pointToX map data coordinates into the padded area, with Y inverted so larger
 * values sit higher. setPoints, setPoint and setLevel replace data and invalidate, while layout
 * recomputes the scales from the current size.
 */
package io.landaria.player.Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import io.landaria.player.Utils.ThemeUtils

class ChartView : View {

    /**
     * Data-space Y value at which the dashed level line is drawn.
     */
    private var level: Float = 0.toFloat()

    private var levelForeground: Drawable? = null

    /**
     * Held by reference, so setPoint edits the caller's own list; it must be set before drawChart
     * runs, since that method dereferences it.
     */
    private var points: MutableList<PointF>? = null
    private val path: Path = Path()
    private val levelPaint: Paint
    private val gridPaint: Paint
    private val linePaint: Paint


    private var minX: Float = 0.toFloat()
    private var rangeX: Float = 0.toFloat()
    private var minY: Float = 0.toFloat()
    private var rangeY: Float = 0.toFloat()

    /**
     * Pixels per data unit, computed in updateScale and zero until then.
     */
    private var scaleX: Float = 0.toFloat()
    private var scaleY: Float = 0.toFloat()

    var mode: Int = 0

    private var ready = false

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(
            context: Context, attrs: AttributeSet?,
            defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {

        setWillNotDraw(false)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        levelPaint = Paint()
        levelPaint.isAntiAlias = true
        levelPaint.style = Paint.Style.STROKE
        levelPaint.strokeWidth = ThemeUtils.dpToPx(1f)
        levelPaint.color = 0xffffffff.toInt()

        gridPaint = Paint()
        gridPaint.isAntiAlias = true
        gridPaint.style = Paint.Style.STROKE
        gridPaint.strokeWidth = ThemeUtils.dpToPx(1f)
        gridPaint.color = 0xffffffff.toInt()

        linePaint = Paint()
        linePaint.isAntiAlias = true
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = ThemeUtils.dpToPx(1.4f)
        linePaint.strokeCap = Paint.Cap.ROUND
        linePaint.strokeJoin = Paint.Join.ROUND
        linePaint.pathEffect = CornerPathEffect(ThemeUtils.dpToPx(25f))

        val lineWidth = ThemeUtils.dpToPx(1f)
        val gap = lineWidth * 3

        // Grid dashes are three line widths on and three off with a phase of 1.5 widths; the level
        // line uses one-width dashes and gaps with a half-width phase.
        gridPaint.pathEffect = DashPathEffect(floatArrayOf(gap, gap), 3 * (lineWidth / 2))

        levelPaint.pathEffect = DashPathEffect(floatArrayOf(lineWidth, lineWidth), lineWidth / 2)
    }

    /**
     * Inverts Y so that minY + rangeY maps to paddingTop and minY to the bottom of the padded
     * area. For example, minY 0, rangeY 10 and height 110 with no padding give scaleY 11, so value
     * 10 maps to 0 and value 0 to 110.
     */
    private fun valueToY(value: Float): Float {
        return (paddingTop
                + scaleY * (rangeY - value + minY))
    }

    private fun pointToX(value: PointF): Float {
        return paddingLeft + scaleX * (value.x - minX)
    }

    private fun updateScale() {
        // A rangeX or rangeY of 0 makes float division give an infinite or NaN scale.
        scaleX = (width - paddingRight - paddingLeft) / rangeX
        scaleY = (height - paddingBottom - paddingTop) / rangeY
    }

    private fun drawGrid(canvas: Canvas) {
        val startX = paddingLeft.toFloat()
        val endX = (width - paddingRight).toFloat()

        val levelY = valueToY(level)
        // The midline sits at (rangeY - minY) / 2 in data units; with minY 0 and rangeY 10 that is
        // 5, the vertical centre.
        val zeroY = valueToY((rangeY - minY) / 2)

        canvas.drawLine(startX, zeroY, endX, zeroY, gridPaint)
        canvas.drawLine(startX, levelY, endX, levelY, levelPaint)
    }

    private fun pointToY(value: PointF): Float {
        return valueToY(value.y)
    }

    private fun drawChart(canvas: Canvas) {

        path.reset()
        // Requires points to be set; setData always sets them in the same call that makes the view
        // ready.
        val weightenedPoints = points!!
        var isFirst = true
        for ((i, point) in weightenedPoints.withIndex()) {
            if (isFirst) {
                path.moveTo(pointToX(point), pointToY(point))
                isFirst = false

            } else {
                // The last point is drawn 16 dp further right than its mapped X.
                val pointX = if (weightenedPoints.size - 1 == i)
                    pointToX(point) + ThemeUtils.dpToPx(16)
                else
                    pointToX(point)

                path.lineTo(pointX, pointToY(point))
            }
        }

        canvas.drawPath(path, linePaint)
    }

    fun setData(
            minX: Float, endX: Float, minY: Float, endY: Float,
            points: MutableList<PointF>, level: Float
    ) {
        // endX is stored as the range itself, so x = minX + endX maps to the right padding edge;
        // callers pass a span, not a maximum coordinate.
        this.rangeX = endX
        this.minX = minX
        this.rangeY = endY
        this.minY = minY

        // Uses the current width and height, which are 0 before the first layout; onLayout
        // recomputes the scales afterwards.
        updateScale()

        ready = true
        setPoints(points, level)
    }

    fun setColors(mainColor: Int, secondaryColor: Int, needReplace: Boolean) {
        linePaint.color = mainColor

        // Grid and level colours change only when needReplace is true, while the line colour
        // always changes.
        if (needReplace) {
            levelPaint.color = secondaryColor
            gridPaint.color = secondaryColor
        }

        // Before setData, new colours are only stored and appear with the first drawn data.
        if (ready) {
            invalidate()
        }
    }

    fun setPoint(index: Int, point: PointF) {
        // Replaces a point in place, so the index must already exist in the current list.
        points!![index] = point
        invalidate()
    }

    fun setPoints(points: MutableList<PointF>, percent: Float) {
        this.points = points
        level = percent
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (!ready) {
            return
        }

        // The drawing order sets the layers: grid lines at the bottom, then the foreground
        // drawable over the full view bounds, then the chart path on top.
        drawGrid(canvas)


        if (levelForeground != null) {
            levelForeground!!.setBounds(0, 0, width, height)
            levelForeground!!.draw(canvas)
        }

        drawChart(canvas)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        if (ready) {
            updateScale()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Rescales after every layout pass, so size changes keep the chart fitted to the padded
        // area.
        if (ready) {
            updateScale()
        }
    }

    fun setLevel(level: Float) {
        this.level = level
        invalidate()
    }

    fun setLevelForeground(levelForeground: Drawable) {
        // Does not invalidate, so the drawable appears on the next redraw.
        this.levelForeground = levelForeground
    }
}
