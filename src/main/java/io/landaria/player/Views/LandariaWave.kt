/*
 * A custom View that draws the current track's waveform as a row of bars and doubles as a seek
 * bar. Samples come from an Rx chain (createWaveformRequest, then the player's loadWaveform, then
 * interpolateData), are resampled to defaultDataSize bars and revealed by appearAnimator growing
 * barScale. Progress maps to a pixel offset on a track maxWidth long. In scrollable mode the bars
 * slide past the centre point halfWidth, driven by drags, by fling-driven scrollAnimator and,
 * while playing, by moveTimer ticks that onDraw turns into small steps; otherwise touch x maps
 * straight to progress. onLayout must run before the first touch, since it creates gestureDetector
 * and touchTimer.
 */
package io.landaria.player.Views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.os.CountDownTimer
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import androidx.annotation.Px
import androidx.annotation.UiThread
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle

import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Fragments.equalizer.EqualizerFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.ThemeUtils
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Arrays
import java.util.concurrent.Callable

class LandariaWave(context: Context, attrs: AttributeSet) : View(context, attrs), SeekBarView, GestureDetector.OnGestureListener {

    /**
     * Key for one waveform load: the track plus the player's visual channel index that the samples
     * are read from.
     */
    class WaveformParams(val audio: AbsAudio, val visualChannel: Int) {

        /**
         * Two params are equal only when both the audio and the channel match, so a channel change
         * for the same track counts as a different request.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            if (other !is WaveformParams) return false

            if (audio != other.audio
                || visualChannel != other.visualChannel
            ) return false

            return true
        }

        override fun hashCode(): Int {
            // Combines both fields with the usual 31 multiplier, so equal params always hash
            // alike.
            return audio.hashCode() * 31 + visualChannel
        }

        override fun toString(): String {
            return "LoadWaveform(curAudio=$audio, visChan=$visualChannel)"
        }
    }

    companion object {

        private const val STYLE_MIRROR = 0
        private const val STYLE_BOTTOM = 1
        private const val STYLE_SEPARATE = 2

        /**
         * Resamples data to exactly length values. A shorter target averages windows of source
         * samples. A longer target places each source sample at its scaled slot and linearly fills
         * the gaps between them. Equal sizes return the same array instance. Example upsampling
         * [4, 8] to 4: the factor is 0.5, so the slots are [4, -1, 8, -1]; slot 1 becomes 6, and
         * the trailing slot ramps toward 0 and becomes 4, giving [4, 6, 8, 4].
         */
        fun interpolateData(data: FloatArray, length: Int): FloatArray {
            if (length == data.size) {
                return data
            }

            val interpolationFactor = data.size.toFloat() / length
            val interpolationFactorWhole = interpolationFactor.toInt()
            val interpolationFactorFloating = interpolationFactor - interpolationFactorWhole

            if (interpolationFactor > 1) {
                // every new element is the average of the source elements it covers
                val prepared = FloatArray(length) {
                    var dataArrIndex = (it * interpolationFactor).toInt()
                    var prepareElements = interpolationFactorWhole
                    // When the fractional start position plus the factor's fractional part passes
                    // one, the window covers one more source sample. Example with factor 2.6:
                    // output 1 starts at 2.6, so the index is 2, and 0.6 + 0.6 = 1.2 adds a third
                    // element, averaging data[2..4].
                    if (it * interpolationFactor - dataArrIndex + interpolationFactorFloating > 1) {
                        prepareElements += 1
                    }
                    var sum = 0f

                    for (i in dataArrIndex until dataArrIndex + prepareElements) {
                        sum += data[i]
                    }

                    sum / prepareElements
                }

                return prepared
            }

            // -1f marks a slot no source sample landed on, so a real sample equal to -1f is also
            // treated as a gap and gets overwritten.
            val newArray = FloatArray(length) { -1f }
            data.indices.forEach {
                // With a factor below one, consecutive sources land at least one slot apart, so no
                // slot is written twice.
                newArray[(it / interpolationFactor).toInt()] = data[it]
            }

            var prevValue = 0f
            var prevIndex = 0
            fun lerp(i: Int, currentValue: Float) {
                if (prevIndex + 1 < i) {
                    // последнее занчение до пропуска и новое значение, следующее за пропуском
                    val elementsCount = i - prevIndex - 1 + 1 // число пустых элементов
                    var currentAdd = prevValue
                    val step = (currentValue - currentAdd) / elementsCount
                    for (j in prevIndex + 1 until i) {
                        currentAdd += step
                        newArray[j] = currentAdd
                    }
                }
            }

            newArray.forEachIndexed { i, currentValue ->
                if (currentValue != -1f) {
                    lerp(i, currentValue)
                    prevIndex = i
                    prevValue = currentValue
                }
            }
            // Closes the trailing gap by ramping from the last placed sample toward 0 at the
            // position just past the end.
            lerp(newArray.size, 0f)
            AppLogger.verbose("wave: interpolation finished. oldArray = ${Arrays.toString(data)} " +
                    "newArray = ${Arrays.toString(newArray)}")
            return newArray
        }
    }

    /**
     * Tick period in ms of moveTimer during playback; startMoveOnDraw needs more than two ticks of
     * remaining time.
     */
    private val animUpdateInterval = 35L
    private var primaryPaint: Paint = Paint()
    private var secondaryPaint: Paint = Paint()
    @ColorInt
    private var color: Int = 0

    /**
     * Set only when touchTimer finishes.
     */
    private var readyToLoad = false
    /**
     * Gates the appearAnimator listener, so barScale only changes after a track has buffered or a
     * lazy load has begun.
     */
    private var loaded = false
    /**
     * False until the first positive progress after a layout or ON_START; that first setProgress
     * jumps the offset directly.
     */
    private var progressSet = false
    /**
     * Allows moveTimer to start; set by setProgress in scrollable mode and cleared on a touch down
     * or a track change.
     */
    private var progressPending = false
    var inTouchMode = false
    private var firstLayout = true
    var waitingToLoadDataOnline = false
    /**
     * True while the current or last appear animation grows the bars (direction 1), false for a
     * collapse.
     */
    private var animAppearOrDissapear  = false

    private var data: FloatArray? = null

    @Px
    private var maxDiffProgress: Int = 0

    private var maxProgress: Int = 0
    private var secondaryProgress: Int = 0
    private var progress: Int = 0
    private var touchStartX: Float = 0.toFloat()
    /**
     * Pixel position of the wave under the centre line, kept within 0..maxWidth; bars are drawn
     * shifted by halfWidth - offset.
     */
    private var offset: Float = 0f

    @Px
    private var lastOffset: Float = 0f

    private var scrollable: Boolean = false
    private var brightness = 1f

    private var appearAnimator: ValueAnimator = ValueAnimator()
    private var scrollAnimator: ValueAnimator = ValueAnimator()
    private var moveTimer: CountDownTimer? = null
    private var touchTimer: CountDownTimer? = null
    /**
     * Vertical bar multiplier animated by appearAnimator: 0.1 up to 1 to show, 1 down to 0.07 to
     * collapse.
     */
    private var barScale = 0.07f

    private var gestureDetector: GestureDetectorCompat? = null
    private var seekableCallbacks: SeekBarView.SeekListener? = null

    @Px
    private var maxWidth: Int = 0
    @Px
    private var halfWidth: Int = 0

    @Px
    private var barSpacing: Float = 0f
    @Px
    private var barWidth: Int = 0
    @Px
    private var barThickness: Int = 0
    /**
     * Number of bars, recomputed in onMeasure; also the sample count requested from the player.
     */
    private var defaultDataSize = 150
    private var style: Int = 0
    private var heightScale: Float = 1.toFloat()
    /**
     * First resampled sample, or 1f; sets the baseline in drawBar and the denominator in
     * updateScale.
     */
    private var ratio = 1f
    private var darkenColors: Boolean = false
    @ColorInt
    private var primaryColor: Int = 0
    @ColorInt
    private var secondaryColor: Int = 0
    private var audio: AbsAudio? = null
    @Px
    private var primaryHeight: Float = 0.toFloat()
    @Px
    private var secondaryHeight: Float = 0.toFloat()

    private var loadDisposable: Disposable? = null

    /**
     * Loads the waveform when it runs; cancelPendingLoad removes it from the view's queue.
     */
    val loadDataOnlineRunnable = Runnable {
        loadWaveform()
        waitingToLoadDataOnline = false
    }

    @ColorInt
    fun adjustBrightness(@ColorInt color: Int): Int {
        if (!darkenColors) return color
        val alpha = Color.alpha(color)
        var red = Color.red(color).toFloat()
        var green = Color.green(color).toFloat()
        var blue = Color.blue(color).toFloat()
        red = Math.round(red * brightness).toFloat()
        green = Math.round(green * brightness).toFloat()
        blue = Math.round(blue * brightness).toFloat()
        return Color.argb(alpha, Math.min(red, 255f).toInt(),
                Math.min(green, 255f).toInt(), Math.min(blue, 255f).toInt())
    }

    private fun pxToDp(px: Float): Float {
        // Divides by the pixel count of one millimetre (COMPLEX_UNIT_MM), so fling speed comes out
        // in millimetres per second for the thresholds in onFling.
        return px / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, context.resources.displayMetrics)
    }

    private fun animateScrollTo(fromX: Int, toX: Int) {
        scrollAnimator.setIntValues(fromX, toX)
        scrollAnimator.start()
    }

    /**
     * Sets up but does not start the animator; callers call start(). cancel() first ends any
     * previous run, whose one-shot end listener then fires and removes itself. A collapse that
     * ends with no audio and barScale under 0.1 clears the view via reset().
     */
    private fun startAppearAnimation(duration: Long, direction: Int) {
        appearAnimator.cancel()
        animAppearOrDissapear = direction == 1
        if (animAppearOrDissapear) {
            appearAnimator.setFloatValues(0.1f, 1f)
        } else {
            appearAnimator.setFloatValues(1f, 0.07f)
        }

        appearAnimator.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                if (direction == 0 && audio == null && barScale < 0.1f) {
                    reset()
                }
                appearAnimator.removeListener(this)
            }
        })

        appearAnimator.duration = duration
    }

    init {
        // halfWidth is the centre the played position is drawn at, and maxWidth, one and a half
        // screen widths, is the pixel length of the whole track.
        halfWidth = ThemeUtils.getScreenWidth(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) / 2
        maxWidth = (ThemeUtils.getScreenWidth(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) * 1.5).toInt()
        this.offset = halfWidth.toFloat()
        this.lastOffset = this.offset
        // Drift in px between the expected and actual offset beyond which setProgress snaps the
        // wave.
        maxDiffProgress = ThemeUtils.dpToPx(10)

        // Attributes are read by index within R.styleable.LandariaWave, so the indices must follow
        // that styleable's declared order.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.LandariaWave, 0, 0)
        try {
            barWidth = typedArray.getDimension(8, 3f).toInt()
            barSpacing = typedArray.getDimension(9, 0f)
            barThickness = typedArray.getDimension(10, 2f).toInt()
            style = typedArray.getInteger(0, 0)
            primaryHeight = typedArray.getFloat(5, 0f)
            secondaryHeight = typedArray.getFloat(4, 0f)
            primaryColor = typedArray.getColor(3, 0x000000)
            secondaryColor = typedArray.getColor(6, 0x000000)
            brightness = typedArray.getFloat(7, 1f)
            darkenColors = typedArray.getBoolean(2, false)
            scrollable = typedArray.getBoolean(1, false)
        } finally {
            typedArray.recycle()
        }

        ratio = 1f
        initAnimators()

        appearAnimator.interpolator = LinearInterpolator()
    }

    private fun initAnimators() {
        // Each animated step goes through setScrollOffset, which can cap the step at the buffered
        // position and cancel the scroll, then through clampOffsetAndProgress, and then reports
        // the new progress to the listener.
        scrollAnimator.addUpdateListener { animation ->
            val position = animation.animatedValue as Int
            setScrollOffset(position.toFloat(), true)
            clampOffsetAndProgress()

            seekableCallbacks!!.onSeekProgress(this@LandariaWave, progress, true)
            invalidate()
        }

        scrollAnimator.addListener(object : AnimatorListenerAdapter() {

            // Saves where the fling stopped for the next drag; while a finger is still down, the
            // seek end is left to ACTION_UP.
            override fun onAnimationEnd(animation: Animator) {
                lastOffset = offset
                if (!inTouchMode) {
                    seekableCallbacks?.onSeekEnd(this@LandariaWave)
                }
            }
        })
    }

    val lifecycleObserver by lazy {
        GenericLifecycleObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                // the next setProgress() moves the wave straight to the current position
                progressSet = false
            }
        }
    }

    val MAX_DIFF_PROGRESS: Int
        get() = maxDiffProgress

    fun setAnimAppearOrDissapear(animAppearOrDissapear: Boolean) {
        this.animAppearOrDissapear = animAppearOrDissapear
    }

    override fun setMaxProgress(@IntRange(from = 0, to = Integer.MAX_VALUE.toLong()) maxProgress: Int) {
        this.maxProgress = maxProgress
    }

    override fun getProgress() = progress

    override fun setProgress(@IntRange(from = 0, to = Integer.MAX_VALUE.toLong()) progress: Int) {
        this.progress = progress
        // Expected offset for this progress. Example: maxProgress 2000, maxWidth 1620, progress
        // 500 gives 405 px.
        val tempShift = progress.toFloat() / maxProgress * maxWidth
        fun diff() = Math.abs(offset - tempShift) > maxDiffProgress

        var invalidated = false
        // Snaps when this is the first positive progress since a layout or start, or when the
        // drift is over maxDiffProgress and no appear animation runs; otherwise moveTimer advances
        // the offset smoothly.
        if (!progressSet && this.progress > 0 || diff() && !appearAnimator.isRunning) {
            moveTimer?.cancel()
            moveTimer = null

            this.offset = progress.toFloat() / maxProgress * maxWidth
            lastOffset = this.offset
            progressSet = true
            invalidated = true
            invalidate()
        }

        if (this.progress > 0 && scrollable) {
            progressPending = true
        }

        // A paused player stops auto-scrolling; while playing, moveTimer starts only if nothing
        // else moves the wave: no timer, no fling and no finger.
        if (!PlayingService.isPlaying) {
            moveTimer?.cancel()
            moveTimer = null
        } else if (moveTimer == null && progressPending
            && !scrollAnimator.isRunning && !inTouchMode) {
            startMoveOnDraw()
        }

        // Scrollable views are redrawn by moveTimer ticks, so only the static view needs a redraw
        // on each progress update.
        if (!scrollable && !invalidated) {
            invalidate()
        }
    }

    override fun setSecondaryProgress(@IntRange(from = 0, to = Integer.MAX_VALUE.toLong()) secondaryProgress: Int) {
        // Buffered limit; it caps scrolling and picks the colour of the buffered bars.
        this.secondaryProgress = secondaryProgress
        // While a scrollable view plays, moveTimer redraws anyway.
        if (!scrollable || !PlayingService.isPlaying) {
            invalidate()
        }
    }

    override fun setFaded(fade: Boolean) {}

    override fun setSeekableViewCallbacks(callbacks: SeekBarView.SeekListener?) {
        this.seekableCallbacks = callbacks
    }

    /**
     * Draws one bar whose left edge is x moved by halfWidth - offset; the height argument is used
     * as the rectangle's horizontal width. Example in STYLE_SEPARATE with ratio 1, primaryHeight
     * 0.6, heightScale 100, value 0.5 and barScale 1: the upper bar spans 30..60 px below
     * paddingTop, and the lower one starts barSpacing below 60 and grows downward.
     */
    private fun drawBar(canvas: Canvas, value: Float, x: Int, height: Int) {
        when (style) {
            STYLE_MIRROR -> canvas.drawRect(
                    Rect(halfWidth + x - offset.toInt(),
                            (paddingTop + (ratio - value * barScale) * primaryHeight * heightScale).toInt(),
                            x + height + halfWidth - offset.toInt(),
                            paddingTop + (ratio * primaryHeight * heightScale * barScale).toInt()),
                    primaryPaint)
            STYLE_BOTTOM -> canvas.drawRect(
                    Rect(halfWidth + x - offset.toInt(),
                            paddingTop,
                            x + height + halfWidth - offset.toInt(),
                            (paddingTop + value * secondaryHeight * heightScale * barScale).toInt()),
                    secondaryPaint)
            STYLE_SEPARATE -> {
                canvas.drawRect(
                        Rect(halfWidth + x - offset.toInt(),
                                (paddingTop + (ratio - barScale * value) * primaryHeight * heightScale).toInt(),
                                halfWidth + (x + height) - offset.toInt(),
                                (ratio * primaryHeight * heightScale + paddingTop).toInt()),
                        primaryPaint)

                canvas.drawRect(
                        Rect(halfWidth + x - offset.toInt(),
                                (barSpacing + (ratio * primaryHeight * heightScale + paddingTop)).toInt(),
                                halfWidth + (x + height) - offset.toInt(),
                                (paddingTop + barSpacing + (ratio * primaryHeight + value * secondaryHeight * barScale) * heightScale).toInt()),
                        secondaryPaint)
            }
        }
    }

    private val dataSize: Int
        get() = if (data != null) data!!.size else defaultDataSize

    private fun getDataValue(i: Int): Float {
        // Gives 0.5 for missing samples, so a flat half-height wave is drawn before data arrives.
        return data?.getOrNull(i) ?: 0.5f
    }

    /**
     * Drops the track and its data and returns the geometry to its empty state; updateScale runs
     * again because ratio changed.
     */
    private fun reset() {
        audio = null
        data = null
        ratio = 1f
        progress = 0
        offset = 0f
        lastOffset = 0f
        updateScale()
        invalidate()
    }

    /**
     * Stops every source of movement and any load in flight and rewinds to zero. If the shown
     * audio is no longer current, it forgets it and collapses the bars over 200 ms, unless they
     * are already small or already collapsing.
     */
    fun onTrackChanged() {
        AppLogger.verbose("wave: onTrackChanged")
        cancelPendingLoad()
        progressPending = false
        moveTimer?.cancel()
        moveTimer = null
        scrollAnimator.cancel()
        loadDisposable?.dispose()
        loadDisposable = null
        progress = 0
        offset = 0f
        lastOffset = 0f
        invalidate()

        if (audio != PlayingService.currentAudio) {
            audio = null
            if (barScale > 0.1f && (!appearAnimator.isRunning || animAppearOrDissapear)) {
                startAppearAnimation(200, 0)
                appearAnimator.start()
            }
        }
    }

    fun updateScale() {
        // Relative height the chosen style stacks up; heightScale turns it into pixels.
        val height = when (style) {
            STYLE_MIRROR -> ratio * primaryHeight
            STYLE_BOTTOM -> ratio * secondaryHeight
            STYLE_SEPARATE -> ratio * (primaryHeight + secondaryHeight)
            else -> 0f
        }

        // Example: layout height 120 with padding 10 and 10, mirror style, ratio 1, primaryHeight
        // 0.5 gives heightScale 100 / 0.5 = 200. This reads the fixed layoutParams height, not the
        // measured height.
        heightScale = ((layoutParams.height - paddingTop - paddingBottom) / height)
    }

    fun cancelPendingLoad() {
        waitingToLoadDataOnline = false
        removeCallbacks(loadDataOnlineRunnable)
    }

    override fun setColorFilter(@ColorInt color: Int, colorFilter: ColorFilter?) {
        // Stores only the base colour used for played bars; the ColorFilter argument is ignored.
        this.color = color
    }

    /**
     * Takes the offset unless it maps past the buffered progress, in which case the offset is
     * pinned at the buffered point and an animated scroll is stopped. Example: maxProgress 2000,
     * maxWidth 1620, secondary 1000, offset 900 gives 1111 > 1000, so the offset becomes 1000 *
     * 1620 / 2000 = 810.
     */
    fun setScrollOffset(@Px offset: Float, fromAnimation: Boolean) {
        if (secondaryProgress != 0
            && ((maxProgress * offset / maxWidth).toInt() > secondaryProgress)) {
            this.offset = (secondaryProgress * maxWidth / maxProgress).toFloat()
            if (fromAnimation) {
                scrollAnimator.cancel()
            }
        } else {
            this.offset = offset
        }
    }

    @UiThread
    private fun clampOffsetAndProgress() {
        // Keeps the offset within 0..maxWidth. Reaching the end during a fling finishes the seek
        // at maxProgress, since no touch-up will follow.
        if (offset <= 0) {
            offset = 0f
        }
        if (offset >= maxWidth) {
            offset = maxWidth.toFloat()
            if (!inTouchMode && scrollAnimator.isRunning) {
                scrollAnimator.cancel()
                progress = maxProgress
                seekableCallbacks!!.onSeekProgress(this@LandariaWave, progress, true)
                seekableCallbacks!!.onSeekEnd(this@LandariaWave)
            }
        }

        // Progress is derived back from the clamped offset and may not pass a non-zero buffered
        // limit, in which case the offset is moved to match.
        progress = (offset * maxProgress / maxWidth).toInt()
        if (progress >= secondaryProgress && secondaryProgress != 0) {
            progress = secondaryProgress
            offset = progress.toFloat() / maxProgress * maxWidth
        }
    }

    /**
     * Deferred: the callable runs on subscription. It fails when there is no player. With withVis
     * and no channel yet, a local or cached track resolves its channel from the source title,
     * blocking the subscribing thread on blockingFirst. It fails when there is no audio, no bars
     * or still no channel. Every failure reaches the error handler in loadWaveform.
     */
    fun createWaveformRequest(withVis: Boolean): Observable<WaveformParams> {
        return Observable.fromCallable(Callable {
            val curPlayer = PlayingService.player.player
            val audio = PlayingService.currentAudio
            var vis = visChan

            if (curPlayer == null) {
                throw IllegalStateException("wave: empty chan")
            } else if (vis == 0 && withVis) {
                if (audio != null && (!audio.isExternal || audio.isInCache(false))) {
                    val url = PlayingService.audios.getUrlData(PlayingService.index, true)
                        .getSource().blockingFirst()
                        .title
                    if (url.isEmpty()) {
                        throw IllegalStateException("wave: empty url on when create vis chan")
                    } else {
                        vis = PlayingService.player.findEffectIndex(url)
                        if (vis == 0) {
                            throw IllegalStateException("wave: error to create visChan")
                        }
                    }
                }
            }

            if (audio == null || defaultDataSize == 0 || vis == 0) {
                throw NullPointerException()
            }

            WaveformParams(audio, vis)
        })
    }

    private fun loadWaveform(withVis: Boolean = false) {
        // Drops a queued load and disposes the previous request, so only the newest load can
        // update the view.
        cancelPendingLoad()
        System.currentTimeMillis()
        loadDisposable?.dispose()

        loadDisposable = createWaveformRequest(withVis)
            .flatMap {
                PlayingService.player.loadWaveform(defaultDataSize, it.visualChannel, it.audio)
            }
            .map {
                // The player is asked for defaultDataSize samples, but the result is still
                // resampled to that size.
                interpolateData(it, defaultDataSize)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // ratio takes the first resampled sample, or 1f for an empty or silent start. It feeds
                // both the bar geometry and the updateScale call made after data is assigned.
                ratio = it.firstOrNull()?.takeIf { first -> first > 0f } ?: 1f
                data = it
                updateScale()
                // The result is tied to the service's last audio, which refreshWaveform and
                // onTrackBuffered later compare against the current one.
                audio = PlayingService.lastAudio
                startAppearAnimation(300, 1)
                appearAnimator.start()
            }, {
                CrashReporter.ignore(it)
                // Any failure in the chain leaves an empty, collapsed view.
                reset()
            })
    }

    /**
     * Marks the view loaded so appear animations take effect, starts a load for a new local or
     * cached track, and jumps to the player's position. The flag is passed to loadWaveform as
     * withVis.
     */
    fun onTrackBuffered(shouldIgnoreCache: Boolean = false) {
        AppLogger.verbose("wave: onTrackBuffered")
        cancelPendingLoad()
        loaded = true

        if (audio != PlayingService.currentAudio) {
            audio = null
            val cacheExists = PlayingService.lastAudio.isInCache(false)
            if (!PlayingService.lastAudio.isExternal || cacheExists) {
                loadWaveform(shouldIgnoreCache)
            }
        }

        // The same player value is scaled by 2000 for progress and by maxWidth for the offset.
        progress = (PlayingService.player.progress.toFloat() * 2000).toInt()
        offset = maxWidth.toFloat() * PlayingService.player.progress
        invalidate()
    }

    /**
     * Set by each moveTimer tick and consumed by the next onDraw, which then moves the wave one
     * step.
     */
    var moveOnDraw = false
    var moveOnDrawWholePath: Float = 0f
    var moveOnDrawDuration: Long = 0
    var moveOnDrawLastTime: Long = 0

    /**
     * Spreads the remaining track length (maxWidth - offset) over the remaining playback time.
     * Example: totalTime 200 multiplied by 1000 gives 200000 ms; at progress 500/2000 and speed 1
     * that is 150000 ms. With 70 ms or less left, nothing starts.
     */
    private fun startMoveOnDraw() {
        if (maxWidth <= this.offset) {
            return
        }

        val duration = (PlayingService.currentAudio?.let { it.totalTime } ?: 0).toDouble() *
                1000.0 * (1.0 - progress / maxProgress.toDouble()) / EqualizerFragment.playbackSpeed
        moveOnDrawDuration = duration.toLong()
        if (moveOnDrawDuration > animUpdateInterval * 2) {
            moveOnDrawWholePath = maxWidth - this.offset
            moveOnDrawLastTime = System.currentTimeMillis()
            if (moveTimer != null) {
                moveTimer!!.cancel()
                moveTimer = null
            }

            // Ticks every 35 ms only to trigger redraws; the distance is computed in onDraw from
            // real elapsed time.
            moveTimer = object : CountDownTimer(moveOnDrawDuration, animUpdateInterval) {
                override fun onTick(millisUntilFinished: Long) {
                    moveOnDraw = true
                    invalidate()
                }

                override fun onFinish() {
                    moveTimer = null
                }
            }
            moveTimer?.start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registered while attached; the lifecycle observer is added so a return to ON_START
        // re-enables the direct jump in setProgress.
        TrackChangeNotifier.register(this)
        if (context is FragmentActivity) {
            (context as FragmentActivity).lifecycle.addObserver(lifecycleObserver)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        TrackChangeNotifier.unregister(this)
        // Detach drops any load in flight and stops auto-scrolling.
        loadDisposable?.dispose()
        loadDisposable = null
        moveTimer?.cancel()
        moveTimer = null

        if (context is FragmentActivity) {
            (context as FragmentActivity).lifecycle.removeObserver(lifecycleObserver)
        }
    }

    override fun onDown(e: MotionEvent): Boolean {
        // A touch during a fling restarts the 50 ms touchTimer, which then cancels the fling.
        if (scrollAnimator.isRunning) {
            touchTimer?.cancel()
            touchTimer?.start()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Step equals the whole path times elapsed time over total duration, so speed stays
        // constant. Example: path 1215 px, 150000 ms, 35 ms elapsed gives about 0.28 px.
        if (moveOnDraw && progress != 0) {
            moveOnDraw = false
            val now = System.currentTimeMillis()
            val delta = now - moveOnDrawLastTime
            moveOnDrawLastTime = now

            val tickRemaining = moveOnDrawDuration / delta.toFloat()
            val tickOffset = moveOnDrawWholePath / tickRemaining

            setScrollOffset(this.offset + tickOffset, false)
            if (this.offset <= 0) {
                this.offset = 0f
                moveTimer?.cancel()
                moveTimer = null
            }
            if (this.offset > maxWidth) {
                this.offset = maxWidth.toFloat()
                moveTimer?.cancel()
                moveTimer = null
            }
            lastOffset = this.offset
        }

        val dataSize = dataSize

        // Progress in bars. Example: progress 500 of 2000 with 150 bars gives 37.5: 37 whole
        // played bars, and bar 37 split at its middle.
        val progressData = (progress * dataSize).toFloat() / maxProgress
        val normalizedProgressData = progressData.toInt()
        val tailChunk = progressData - normalizedProgressData

        // Played bars use the base colour; the second paint may be brightness-adjusted.
        primaryPaint.color = color
        secondaryPaint.color = adjustBrightness(color)

        if (!scrollable) {
            // A static view cancels the shift, so bar 0 starts at the left edge.
            this.offset = halfWidth.toFloat()
        }

        var i = 0
        var x = 0
        while (i < normalizedProgressData) {
            // Bars are barThickness wide and spaced barThickness + barWidth apart; bars outside
            // about one step left of the screen or right of its width are skipped but still
            // advance x.
            if (dataSize > i && x + halfWidth - this.offset >= -(barThickness + barWidth)
                && x + halfWidth - this.offset <= halfWidth * 2) {
                drawBar(canvas, getDataValue(i), x, barThickness)
            }
            x += barThickness + barWidth
            i++
        }

        // The rest of the track is drawn only when progress falls inside the data: first the
        // played part of the split bar, then its remainder, then the bars after it.
        if (normalizedProgressData >= 0 && dataSize > normalizedProgressData) {
            val secondary = (secondaryProgress * dataSize).toFloat() / maxProgress

            if (x + halfWidth - this.offset >= -(barThickness + barWidth)
                && x + halfWidth - this.offset <= halfWidth * 2) {
                drawBar(canvas, getDataValue(normalizedProgressData), x,
                    (barThickness * tailChunk).toInt())
            }

            x += (barThickness * tailChunk).toInt()

            var colorIsSecondary: Boolean? = null
            // Bars before the buffered position get secondaryColor, or a darkened blend of the
            // base colour when it is 0; later bars get primaryColor. colorIsSecondary stops the
            // paints being reset on every bar.
            fun changeColor(idx: Int) {
                if (secondary > idx) {
                    if (colorIsSecondary == true) return

                    if (secondaryColor != 0) {
                        primaryPaint.color = secondaryColor
                        secondaryPaint.color = adjustBrightness(secondaryColor)
                    } else {
                        primaryPaint.color = ColorUtils.blend(ColorUtils.darken(color, 0.25f), primaryColor, 0.7f)
                        secondaryPaint.color = ColorUtils.blend(ColorUtils.darken(adjustBrightness(color), 0.25f), primaryColor, 0.7f)
                    }
                    colorIsSecondary = true
                } else {
                    if (colorIsSecondary == false) return

                    primaryPaint.color = primaryColor
                    secondaryPaint.color = adjustBrightness(primaryColor)
                    colorIsSecondary = false
                }
            }

            if (x + halfWidth - this.offset >= -(barThickness + barWidth)
                && x + halfWidth - this.offset <= halfWidth * 2) {
                changeColor(normalizedProgressData)
                drawBar(canvas, getDataValue(normalizedProgressData), x,
                    barThickness - (barThickness * tailChunk).toInt())
            }

            x += barThickness - (tailChunk * barThickness).toInt()

            for (i in normalizedProgressData + 1 until dataSize) {
                x += barWidth
                if (x + halfWidth - this.offset >= -(barThickness + barWidth)
                    && x + halfWidth - this.offset <= halfWidth * 2) {
                    changeColor(i)
                    drawBar(canvas, getDataValue(i), x, barThickness)
                }
                x += barThickness
            }
        }
    }

    /**
     * Picks a share of maxWidth and a duration from the fling speed and scrolls against the
     * finger's direction. Example: a speed of 250 gives factor 0.1 and 1000 ms, so 162 px when
     * maxWidth is 1620. A fling while one already runs only changes the deceleration.
     */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        if (scrollable) {
            var factor = 0f
            var duration: Long = 500
            if (scrollAnimator.isRunning) {
                scrollAnimator.interpolator = DecelerateInterpolator(3.0f)
            } else {
                scrollAnimator.interpolator = DecelerateInterpolator(1.5f)
            }

            val velocity = pxToDp(velocityX)
            val abs = Math.abs(velocity)

            // the speed is matched against whole-number ranges
            when (abs.toInt()) {
                in 25..100 -> {
                    factor = 0.01f
                    duration = 1000
                }
                in 100..200 -> {
                    factor = 0.05f
                    duration = 900
                }
                in 200..300 -> {
                    factor = 0.1f
                    duration = 1000
                }
                in 300..400 -> {
                    factor = 0.2f
                    duration = 1100
                }
                in 400..500 -> {
                    factor = 0.3f
                    duration = 1100
                }
                in 500..600 -> {
                    factor = 0.4f
                    duration = 1100
                }
                in 600..700 -> {
                    factor = 0.5f
                    duration = 1100
                }
                in 700..800 -> {
                    factor = 0.8f
                    duration = 1100
                }
                in 800..900 -> {
                    factor = 0.9f
                    duration = 1100
                }
                in 900..10000 -> {
                    factor = 1f
                    duration = 1300
                }
            }

            val correctOffset = (factor * Math.signum(velocity) * maxWidth).toInt()
            scrollAnimator.duration = duration

            if (!scrollAnimator.isRunning) {
                animateScrollTo(this.offset.toInt(), (this.offset - correctOffset).toInt())
            }
        }
        return false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (firstLayout) {
            firstLayout = false
            // Started from onDown while a fling runs; when it finishes, the fling is cancelled.
            touchTimer = object : CountDownTimer(50, 50) {
                override fun onTick(millisUntilFinished: Long) {}

                override fun onFinish() {
                    scrollAnimator.cancel()
                    readyToLoad = true
                }
            }

            gestureDetector = GestureDetectorCompat(context, this)

            // Added only once, here, so appear animations move barScale only after layout and once
            // loaded is set.
            appearAnimator.addUpdateListener { animator ->
                if (loaded) {
                    barScale = animator.animatedValue as Float
                    invalidate()
                }
            }
            AppLogger.verbose("wave: onLayoutFirstTime call")
            refreshWaveform(true)
        }
    }

    override fun onLongPress(e: MotionEvent) {}

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Bar count filling the width. Example: maxWidth 1620 with steps of 9 px gives 180. A
        // barThickness of 0 gives 0 bars, and then createWaveformRequest always fails.
        defaultDataSize = if (barThickness != 0) {
            if (!scrollable) {
                measuredWidth / (barThickness + barWidth)
            } else {
                maxWidth / (barWidth + barThickness)
            }
        }
        else 0

        updateScale()
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float) = false
    override fun onShowPress(e: MotionEvent) {}
    override fun onSingleTapUp(e: MotionEvent) = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees every event first, so flings and onDown run before the manual handling
        // below.
        gestureDetector!!.onTouchEvent(event)
        if (scrollable) {
            when (event.action) {
                // A finger down stops auto-scrolling; clearing progressPending keeps it off until
                // a later setProgress sets it again.
                MotionEvent.ACTION_DOWN -> {
                    inTouchMode = true
                    if (moveTimer != null) {
                        moveTimer!!.cancel()
                        moveTimer = null
                    }

                    parent.requestDisallowInterceptTouchEvent(true)
                    touchStartX = event.rawX
                    progressPending = false
                    seekableCallbacks?.onSeekStart(this)
                    invalidate()
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    inTouchMode = false
                    // During a fling, lastOffset and the seek end are left to the scroll
                    // animator's end listener.
                    if (!scrollAnimator.isRunning) {
                        lastOffset = this.offset
                        parent.requestDisallowInterceptTouchEvent(false)
                        seekableCallbacks?.onSeekEnd(this)
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // Dragging left advances the wave. Example: lastOffset 400, start x 500, now
                    // 440 gives 460.
                    this.offset = lastOffset + (touchStartX - event.rawX).toInt()
                    clampOffsetAndProgress()

                    seekableCallbacks?.onSeekProgress(this, progress, true)
                    invalidate()
                }
            }
        } else {
            fun touchEvent() {
                // Maps the touch x over the full bar span. Example: x 270 over 9 px steps times
                // 150 bars (1350 px) with maxProgress 2000 gives 400, then clamped and capped at
                // the buffered limit.
                progress = (event.x / ((barThickness + barWidth) * dataSize) * maxProgress).toInt()
                if (progress < 0) progress = 0
                if (progress > maxProgress) progress = maxProgress
                if (progress >= secondaryProgress && secondaryProgress != 0) {
                    progress = secondaryProgress
                }
                seekableCallbacks?.onSeekProgress(this, progress, true)
            }
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    inTouchMode = true
                    parent.requestDisallowInterceptTouchEvent(true)
                    seekableCallbacks?.onSeekStart(this)
                    touchEvent()
                    invalidate()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    lastOffset = this.offset
                    parent.requestDisallowInterceptTouchEvent(false)
                    seekableCallbacks?.onSeekEnd(this)
                    inTouchMode = false
                }
                MotionEvent.ACTION_MOVE -> {
                    touchEvent()
                    invalidate()
                }
            }
        }
        return true
    }

    fun refreshWaveform(force: Boolean = false) {
        val curAudio = PlayingService.currentAudio

        // Acts only when a track plays, no load is in flight and the track is local or cached.
        if (curAudio != null && PlayingService.isPlaying && loadDisposable == null
            && (!curAudio.isExternal || curAudio.isInCache(false))) {
            // A forced refresh with nothing shown either asks the service to reload the track when
            // no channel exists yet, or treats the track as buffered.
            if (force) {
                if (audio == null) {
                    if (visChan == 0) {
                        val intent = Intent(App.instance, PlayingService::class.java)
                            .setAction(".reload_track")
                        App.instance.startService(intent)
                    } else if (PlayingService.isPlaying) {
                        onTrackBuffered()
                    }
                }
            } else if (curAudio != audio) {
                // A non-forced refresh handles a changed track as a change followed by a buffer
                // event.
                onTrackChanged()
                onTrackBuffered(true)
            }
        }
    }

    fun onScrollChanged() {
        // Loads lazily with channel creation allowed when nothing is shown; setting loaded lets
        // the appear animation show.
        if (audio == null) {
            loaded = true
            loadWaveform(true)
        }
    }

    val ANIM_UPDATE_INTERVAL: Long
        get() = animUpdateInterval

    fun getAnimAppearOrDissapear(): Boolean {
        return animAppearOrDissapear
    }

    /**
     * Read from the player's playbackState; 0 means no channel is available, which the request
     * code treats as missing.
     */
    val visChan: Int
        get() = PlayingService.player.playbackState
}
