/*
 * Draws one line built from the texts of its visible TextView children and scrolls it sideways
 * when that line is wider than the space it is given. The children are never laid out or drawn
 * themselves: measureTexts sums their widths, recordPicture paints their texts twice into a
 * Picture with a gap between the copies, and onDraw replays that picture shifted by the Marquee's
 * scrollOffset. onMeasure decides whether the text overflows and moves the Marquee to preparing,
 * and the next onDraw starts it. From then on, Choreographer callbacks advance the offset and
 * invalidate the view each frame, while text and window focus changes stop the scroll and rebuild
 * the measurements and picture.
 */
package io.landaria.player.Views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Picture
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.dropp.player.R.styleable as AppStyleables
import java.lang.ref.WeakReference
import kotlin.math.max

class MarqueeTextView : ViewGroup {

    private val defaultSpeed = 30 // dp/sec

    private val defaultDelay = 1200 // ms

    /**
     * Sum of every visible child's text width plus its left and right padding, in pixels.
     */
    private var textWidth = 0f
    private var textHeight = 0f
    private var maxAscent = 0f

    /**
     * A third of textWidth, so 300 px of text gives a 100 px gap and a 700 px wide picture.
     */
    private var gap = 0f

    private var picture: Picture? = null

    private var marquee: Marquee? = null

    private val textWatcher = TextChangeListener(this)

    /**
     * True only while the measured width is smaller than textWidth; onDraw applies the scroll
     * offset only when it is set.
     */
    private var overflowing = false

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
    ) {
        init(context, attrs)
    }

    override fun checkLayoutParams(param: LayoutParams?): Boolean = param is MarqueeLayoutParams

    /**
     * Left empty so the children are not drawn; their text reaches the screen only through the
     * recorded picture.
     */
    override fun dispatchDraw(canvas: Canvas) {}

    /**
     * Paints the visible children left to right starting at x and returns the x just past the last
     * one, padding included.
     */
    private fun drawTexts(canvas: Canvas, x: Float): Float {
        var result = x

        for (i in 0 until childCount) {
            val child = getChildAt(i)

            if (child is TextView && child.visibility == View.VISIBLE) {
                val paint = child.paint.apply { color = child.currentTextColor }
                val text = child.text.toString()
                val textStart = result + child.paddingLeft
                // Places the baseline half the tallest ascent below the vertical middle of the
                // line height.
                val textBaseline = (textHeight / 2 + maxAscent / 2)

                canvas.drawText(text, textStart, textBaseline, paint)

                result += paint.measureText(text) + child.paddingLeft + child.paddingRight
            }
        }

        return result
    }

    override fun generateDefaultLayoutParams(): MarqueeLayoutParams =
            super.generateDefaultLayoutParams() as MarqueeLayoutParams

    override fun generateLayoutParams(attrs: AttributeSet?): MarqueeLayoutParams = MarqueeLayoutParams(context, attrs)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        (0 until childCount)
                .map { getChildAt(it) }
                .filterIsInstance(TextView::class.java)
                .filter { it.visibility == View.VISIBLE }
                .forEach {
                    // Removing first keeps a repeated attach from registering the same watcher
                    // twice on one child.
                    it.removeTextChangedListener(textWatcher)
                    it.addTextChangedListener(textWatcher)
                }

        // Visibility must be settled before measuring, because only visible children count towards
        // width and height.
        applyChildVisibility()
        measureTexts()
        recordPicture()
    }

    override fun onDraw(canvas: Canvas) {
        // The clip keeps the picture's second copy from showing past the text width.
        canvas.clipRect(0f, 0f, textWidth, textHeight)

        if (overflowing) {
            marquee!!.apply {
                when {
                    // A marquee prepared by onMeasure starts on the first draw after it.
                    isPreparing() -> startScroll()
                    isRunning() -> canvas.translate(-scrollOffset, 0f)
                    // An idle marquee here clears overflowing, so later draws show the text
                    // unshifted.
                    isIdle() -> stopMarquee()
                }
            }
        }

        // The picture is first recorded in onAttachedToWindow, so drawing needs that to have run.
        canvas.drawPicture(picture!!)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = resolveSize(textWidth.toInt(), widthMeasureSpec)

        // With an AT_MOST spec of 200 px and 300 px of text, the width resolves to 200, so the
        // marquee is prepared.
        overflowing = if (measuredWidth < textWidth) {
            prepareMarquee()
            true
        } else {
            false
        }

        setMeasuredDimension(
                measuredWidth,
                resolveSize(textHeight.toInt(), heightMeasureSpec)
        )
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)

        // Gaining focus rechecks overflow and restarts the scroll; losing it stops the scroll and
        // resets the offset to zero.
        if (hasWindowFocus) {
            overflowing = measuredWidth < textWidth
            prepareMarquee()
            startScroll()
        } else {
            stopMarquee()
        }
    }

    /**
     * Takes decision about text visibility on empty or null text value
     */
    private fun applyChildVisibility() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val param = getChildAt(i).layoutParams as MarqueeLayoutParams
            param.applyVisibility(this, child)
        }
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // Below API 23 a hardware-accelerated canvas cannot replay a Picture, so the view draws in
        // software there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // A ViewGroup skips onDraw unless this flag is cleared.
        setWillNotDraw(false)

        // Attributes, when given, override the default marquee settings.
        marquee = Marquee(this, defaultSpeed, defaultDelay.toLong())
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, AppStyleables.MarqueeTextView)

            try {
                // Styleable index 0 is read as speed in dp per second and index 1 as the delay in
                // ms, each falling back to the defaults.
                val speedDp = a.getInteger(0, defaultSpeed)
                val startDelay = a.getInteger(1, defaultDelay)
                marquee = Marquee(this, speedDp, startDelay.toLong())
            } finally {
                a.recycle()
            }
        }
    }

    private fun measureTexts() {
        // Only the width is reset; textHeight and maxAscent keep the largest values seen over all
        // calls.
        textWidth = 0f

        for (i in 0 until childCount) {
            val child = getChildAt(i)

            if (child is TextView && child.visibility == View.VISIBLE) {
                val paint = child.paint
                val metrics = paint.fontMetrics
                val text = child.text.toString()

                textWidth += paint.measureText(text) + child.paddingLeft + child.paddingRight
                textHeight = max(textHeight, metrics.bottom - metrics.top)
                maxAscent = max(maxAscent, -metrics.ascent)
            }
        }

        gap = textWidth / 3
    }

    private fun recordPicture() {
        picture = Picture()

        picture!!.apply {
            // Two copies are recorded, the second starting at textWidth + gap, so scrolling by
            // exactly that distance shows the same image as offset zero.
            val canvas = beginRecording((textWidth.toInt() * 2) + gap.toInt(), textHeight.toInt())
            drawTexts(canvas, 0f)
            drawTexts(canvas, textWidth + gap)
            endRecording()
        }
    }

    private fun prepareMarquee() {
        marquee!!.prepare()
    }

    private fun startScroll() {
        // Scrolling restarts at the point where the second copy lines up with the first, so each
        // pass ends where the next one begins.
        marquee!!.start(repeat = 3, restartAt = textWidth + gap)
    }

    private fun stopMarquee() {
        marquee!!.stop()
        overflowing = false
    }

    @JvmName("resolveMarqueeSize")
    private fun resolveSize(size: Int, measureSpec: Int): Int {
        val specSize = MeasureSpec.getSize(measureSpec)

        return when (MeasureSpec.getMode(measureSpec)) {
            // AT_MOST caps the size at the spec, EXACTLY takes the spec and UNSPECIFIED keeps the
            // requested size.
            MeasureSpec.AT_MOST -> Math.min(size, specSize)
            MeasureSpec.EXACTLY -> specSize
            else -> size
        }
    }

    /**
     * Moves through idle, preparing and running: prepare works only from idle, start only from
     * preparing and stop only from running.
     */
    class Marquee(view: MarqueeTextView,
                  speedDp: Int,
                  private val restartDelay: Long) {

        /**
         * Nanoseconds per second, turning frame time deltas into seconds.
         */
        private val timeScale: Float = 1000000000F

        private val STATE_IDLE = 0.toByte()
        private val STATE_RUNNING = 1.toByte()
        private val STATE_PREPARING = 2.toByte()

        /**
         * Held weakly so pending frame callbacks do not keep the view alive; once the view is
         * gone, onFrame posts nothing more and the loop ends.
         */
        private var viewRef: WeakReference<MarqueeTextView> = WeakReference(view)
        private var choreographer: Choreographer? = null

        // Marquee params
        private var speed = speedDp * view.resources.displayMetrics.density
        /**
         * Pixels the picture is shifted left, between zero and maxScrollOffset.
         */
        var scrollOffset = 0f
            private set

        private var maxScrollOffset = 0f
        private var lastFrameTime = 0L
        private var repeatCount = 0

        private var state = STATE_IDLE

        fun prepare() {
            if (state != STATE_IDLE) return

            state = STATE_PREPARING
            choreographer = Choreographer.getInstance()
        }

        fun start(repeat: Int, restartAt: Float) {
            if (repeat == 0) return
            if (state != STATE_PREPARING) return

            state = STATE_RUNNING
            repeatCount = repeat
            scrollOffset = 0f
            maxScrollOffset = restartAt

            // The first restart is posted with no delay, so scrolling begins on the next frame.
            choreographer!!.postFrameCallback(restartCallback)
        }

        fun isRunning(): Boolean {
            return state == STATE_RUNNING
        }

        fun isPreparing(): Boolean {
            return state == STATE_PREPARING
        }

        fun isIdle(): Boolean {
            return state == STATE_IDLE
        }

        fun stop() {
            // A preparing marquee is left as it is, so a later start can still run it.
            if (state != STATE_RUNNING) {
                return
            }

            val view = viewRef.get() ?: return
            state = STATE_IDLE

            // Both callbacks are removed because either may be pending, depending on whether a
            // pass is moving or waiting to restart.
            choreographer!!.removeFrameCallback(restartCallback)
            choreographer!!.removeFrameCallback(stepCallback)

            scrollOffset = 0f
            view.invalidate()
        }

        /**
         * Lazy so the same instance is posted and removed each time.
         */
        private val restartCallback by lazy {
            Choreographer.FrameCallback { frameTimeNanos ->
                if (state == STATE_RUNNING) {
                    scrollOffset = 0f

                    // With repeat 3, restarts count 3 down to 0 and give three passes; the restart
                    // at 0 only resets the offset and posts nothing, leaving the state running.
                    if (repeatCount > 0) {
                        // Clearing the last frame time makes the first frame of a pass move by
                        // zero, so the restart delay is not counted as scroll time.
                        lastFrameTime = 0L
                        repeatCount--
                        onFrame(frameTimeNanos)
                    }
                }
            }
        }

        private val stepCallback by lazy {
            Choreographer.FrameCallback { frameTimeNanos ->
                onFrame(frameTimeNanos)
            }
        }

        private fun onFrame(frameTimeNanos: Long) {
            if (state != STATE_RUNNING) return

            val view = viewRef.get() ?: return

            val timeDelta = if (lastFrameTime != 0L) {
                (frameTimeNanos - lastFrameTime)
            } else {
                0L
            }

            lastFrameTime = frameTimeNanos
            // At 30 dp/s and density 2 the speed is 60 px/s, so a 16.7 ms frame moves about 1 px.
            scrollOffset += (timeDelta / timeScale) * speed

            if (scrollOffset > maxScrollOffset) {
                scrollOffset = maxScrollOffset
                // The offset is clamped to the end, and the next pass begins after the restart
                // delay.
                choreographer!!.postFrameCallbackDelayed(restartCallback, restartDelay)
            } else {
                choreographer!!.postFrameCallback(stepCallback)
            }

            view.invalidate()
        }
    }

    class MarqueeLayoutParams(context: Context,
                              attrs: AttributeSet?) : LayoutParams(context, attrs) {

        private var resourceId = -1

        init {
            val a = context.obtainStyledAttributes(attrs, AppStyleables.MarqueeTextView_Layout)

            try {
                resourceId = a.getResourceId(0, -1)
            } finally {
                a.recycle()
            }
        }

        fun applyVisibility(parent: MarqueeTextView, child: View) {
            // With no id set, the child's visibility is left as it is.
            if (resourceId == -1) return

            // The child is hidden when the referenced TextView's text is null or blank; otherwise
            // it copies that view's visibility.
            parent.findViewById<View>(resourceId)?.let {
                child.visibility = when {
                    it is TextView -> {
                        val text = it.text
                        if (text == null || text.isBlank()) View.GONE else it.visibility
                    }
                    else -> it.visibility
                }
            }
        }
    }

    class TextChangeListener internal constructor(private val view: MarqueeTextView) : TextWatcher {

        override fun afterTextChanged(s: Editable?) {
            // Stopping only acts on a running marquee, which resets its offset before the texts
            // are measured again.
            if (!view.marquee!!.isIdle()) {
                view.marquee!!.stop()
            }

            view.applyChildVisibility()
            view.measureTexts()
            view.recordPicture()
            // The new layout runs onMeasure, which decides again whether the new text overflows
            // and prepares the marquee if so.
            view.requestLayout()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }
}
