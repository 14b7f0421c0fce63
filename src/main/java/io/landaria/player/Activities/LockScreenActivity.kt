/*
 * Shows a music lock screen over the keyguard and mirrors PlayingService state: current track,
 * cover art, play, shuffle and loop state, progress and a clock. Buttons, swipes and volume keys
 * become action intents sent to PlayingService, and service updates come back as ArgsBuilder
 * events through EventBus, which is registered from onResume to onPause. A worker thread started
 * in onStart and interrupted in onStop posts clock and progress updates to the UI thread. Cover
 * art is fetched through Fresco, optionally blurred, and shown, or a themed fallback is shown
 * instead. The activity owns the shown image reference and releases the old one on each swap.
 * Dragging the content up by contentOffset finishes the activity, and shorter drags bounce back.
 */
package io.landaria.player.Activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.BounceInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.facebook.cache.common.CacheKey
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.device.toBitmap
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Fragments.PlaybackFragment
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.StatusBarHelper
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.VolumeKeyController
import io.landaria.player.Helpers.VolumeSlider
import io.landaria.player.MainActivity
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.ImageUtils
import io.landaria.player.Utils.isEmptyOrSpecial
import io.landaria.player.Utils.StringUtils
import io.landaria.player.Utils.formatDuration
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Views.SeekBarView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The activity is its own click and touch listener: the root view's touch listener feeds both the
 * swipe detector and the tap-for-help logic.
 */
class LockScreenActivity : ToolbarActivity(), View.OnClickListener, View.OnTouchListener {
    private var textTime: TextView? = null
    private var textMinute: TextView? = null
    private var textArtist: TextView? = null
    private var textCount: TextView? = null
    private var textTitle: TextView? = null
    private var imageBackground: SimpleDraweeView? = null
    private var imageCover: ImageView? = null
    private var imageShuffle: ImageView? = null
    private var imageEqualizer: ImageView? = null
    private var imageLoop: ImageView? = null
    private var imageLock: View? = null
    private var imagePlay: ImageView? = null
    private var textHelp: TextView? = null
    private var seekTime: SeekBarView? = null
    private var textDuration: TextView? = null
    private var textElapsed: TextView? = null

    /**
     * Views listed by a theme attribute; they follow the full drag offset and fade out near the
     * unlock distance.
     */
    private var semitransparentViews: MutableList<View>? = null
    /**
     * Views listed by a theme attribute; they move by half the drag offset and never fade.
     */
    private var completeTransparentViews: MutableList<View>? = null
    /**
     * Lock icons whose bounds decide whether a tap shows the help text and nudges the content.
     */
    private var clickableViews: ArrayList<View>? = null

    /**
     * Read from lockscreen_shuffle_loop_selected_colored; when true, the shuffle and loop icons
     * are tinted with the current cover colors.
     */
    private var fallbackNoCover: Boolean = false
    /**
     * Read from lockscreen_play_colored; when true, the play button background gets
     * colorFilterBackground.
     */
    private var lockDragActive: Boolean = false
    /**
     * Themed drawable shown for Loop.No instead of the PlaybackFragment loop styling.
     */
    private var loopFallbackDrawable: Drawable? = null
    /**
     * Drawable resource ids; one is picked per track index when no cover bitmap is available.
     */
    private var fallbackBackgroundsList: IntArray? = null
    /**
     * Last filter built by setCoverColors, reused for the seek bar, shuffle, loop and play views.
     */
    private var colorFilterBackground: ColorFilter? = null
    /**
     * Zero means no blur postprocessor is added to cover requests.
     */
    var blurRadius: Int = 0
        private set
    private var coverFallbackRes: Int = 0
    /**
     * Alpha for imageCover while it shows the fallback resource; real covers reset it to 1.
     */
    private var fallbackCoverAlpha: Float = 1f

    private var volumeKeyController: VolumeKeyController? = null
    private var volumeSlider: VolumeSlider? = null

    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * Created on the main thread, so posted runnables run on the UI thread; onDestroy clears all
     * of them.
     */
    private val handler = Handler()
    /**
     * False only until the first onStart, so later starts go through onStartAgain.
     */
    private var isStartedFlag: Boolean = false
    /**
     * Keeps EventBus register and unregister calls paired across resume and pause.
     */
    private var isEventBusRegistered: Boolean = false

    /**
     * Holds the drawable id taken from fallbackBackgroundsList and passed to getDrawable; it is 0
     * while a real cover is shown. Comparing it avoids setting the same fallback twice.
     */
    private var backgroundFallbackIndex: Int = 0
    /**
     * Color computed from the last decoded cover; setCoverColors uses it instead of the per-index
     * colors.
     */
    var lastFallbackCover: Int? = null

    /**
     * Reference behind the shown background; the activity closes it when it is replaced and in
     * onDestroy.
     */
    private var imageRef: CloseableReference<CloseableImage>? = null
    /**
     * In-flight cover fetch; it is closed before a new fetch starts and in onDestroy.
     */
    var imageDataSource: DataSource<CloseableReference<CloseableImage>>? = null

    /**
     * Null while no ticker runs, which lets startClockThread start at most one.
     */
    private var clockThread: Thread? = null

    private var textDate: TextView? = null

    // distance the content has to be dragged to unlock
    private var contentOffset: Int = 0
    // current drag offset of the content
    private var hideDimOffset: Int = 0

    /**
     * Reused by updateClock, which only runs on the UI thread.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Read from lockscreen_time_attach_semicolon (default true); when set, a colon separates hours
     * and minutes.
     */
    private var hourFormatShown: Boolean = false

    /**
     * Clears sliding after a seek; it is created lazily and then reused so it can be cancelled.
     */
    private var unlockRunnable: Runnable? = null
    private var gestureDetector: GestureDetector? = null

    /**
     * Whether ACTION_DOWN landed on a lock icon; a tap counts only if both down and up land on
     * one.
     */
    private var lastTouchDown: Boolean = false

    /**
     * True while the seek bar is dragged and for 700 ms after release; it stops progress ticks
     * from moving the thumb.
     */
    private var sliding: Boolean = false
    /**
     * Set while a drag animation runs; it blocks scrolls and new taps so two animators never drive
     * hideDimOffset.
     */
    private var isAnimating: Boolean = false

    /**
     * Releases the pressed look on the next button 200 ms after a fling set it; prevSwipeRunnable
     * does the same for previous.
     */
    val unlockSwipeRunnable = Runnable { textHandlerNextView!!.isPressed = false }
    val prevSwipeRunnable = Runnable { textHandlerPrevView!!.isPressed = false }

    private var textHandlerNextView: View? = null
    private var textHandlerPrevView: View? = null
    /**
     * True from the moment a tap shows textHelp until hideTextRunnable starts fading it.
     */
    private var shownHelp: Boolean = false

    /**
     * Fades textHelp out over 250 ms and then makes it INVISIBLE. It is posted 3 s after a tap, or
     * run at once when a drag starts.
     */
    private val hideTextRunnable = Runnable {
        shownHelp = false
        val animation = AlphaAnimation(1f, 0f)
        animation.duration = 250L
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                textHelp!!.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        textHelp!!.startAnimation(animation)
    }

    /**
     * The seek bar runs from 0 to 2000, and progress maps in proportion to the track duration.
     */
    private val seekListener: SeekBarView.SeekListener
        get() = object : SeekBarView.SeekListener {

            // Cancels a pending reset so sliding stays true through a second drag started within
            // 700 ms.
            override fun onStartTracking(seeker: SeekBarView) {
                if (unlockRunnable != null)
                    handler.removeCallbacks(unlockRunnable!!)
                sliding = true
            }

            // Seeks only when tracking had started. sliding stays true for another 700 ms so a
            // progress tick reading the old position cannot snap the thumb back.
            override fun onStopTracking(seeker: SeekBarView) {
                if (sliding) {
                    PlayingService.seekTo(seeker.progress)
                    if (unlockRunnable == null) {
                        unlockRunnable = Runnable { sliding = false }
                    } else handler.removeCallbacks(unlockRunnable!!)
                    handler.postDelayed(unlockRunnable!!, 700)
                }
            }

            override fun onProgressChanged(seeker: SeekBarView, progress: Int, fromUser: Boolean) {
                if (fromUser)
                    // Shows the time under the thumb; for example, duration 240000 at progress 500
                    // gives 60000, a quarter of the track.
                    textElapsed?.text = formatDuration(PlayingService.stateObservable.duration * progress / 2000)
            }
        }

    /**
     * Used when the layout has neither a seek bar nor an elapsed label: it refreshes the clock
     * every snapshotTime. An interrupt during sleep throws and breaks the loop; an interrupt at
     * any other moment ends it at the next loop check.
     */
    private val clockRunnable: Runnable
        get() = Runnable {
            while (!Thread.interrupted()) {
                this@LockScreenActivity.runOnUiThread { updateClock() }
                try {
                    Thread.sleep(snapshotTime)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }


    /**
     * Gives an animation length in ms that shrinks from 450 toward 50 as start nears finish; a
     * zero argument gives 450. For example, start 80 and finish 320 give (1 - 0.25) * 400 + 50 =
     * 350, and equal values give 50.
     */
    private fun computeMarginTop(start: Int, finish: Int): Int {
        return if (finish == 0 || start == 0) 450 else (Math.abs((1f - Math.abs(start.toFloat()) / Math.abs(finish.toFloat())) * 400f)).toInt() + 50
    }

    /**
     * Looks up each id from the theme array and skips ids missing from the current layout; the
     * array itself must resolve.
     */
    private fun collectViews(holder: Int, list: MutableList<View>) {
        val ids = ThemeUtils.resolveIntArray(holder, this)!!
        for (id in ids) {
            val view = findViewById<View>(id)
            if (view != null)
                list.add(view)
        }
    }

    /**
     * Needs imageLock to be present, because it is added to clickableViews with a non-null
     * assertion.
     */
    private fun initViews(bundle: Bundle?) {
        if (imageBackground != null) {
            imageBackground!!.scaleType = ImageView.ScaleType.CENTER_CROP
            imageBackground!!.setSaveEnabled(false)
            imageBackground!!.isSaveFromParentEnabled
        }

        if (seekTime != null) {
            // 2000 steps is the scale shared with updateProgressTick, hideHelp and
            // onProgressChanged.
            seekTime!!.setMaxProgress(2000)
            seekTime!!.setSeekableViewCallbacks(seekListener)
        }
        textDuration?.text = formatDuration(PlayingService.stateObservable.duration)
        textHandlerNextView?.setOnClickListener(this)
        textHandlerPrevView?.setOnClickListener(this)
        imagePlay?.setOnClickListener(this)
        imagePlay?.isSelected = PlayingService.isPlaying
        imageShuffle?.setOnClickListener(this)
        imageLoop?.setOnClickListener(this)
        imageEqualizer?.setOnClickListener(this)
        // Lock icons do not consume touches themselves; the root's touch listener checks their
        // bounds instead.
        imageLock?.isClickable = false
        clickableViews = ArrayList()
        clickableViews!!.add(imageLock!!)
        val imageLock2 = findViewById<View>(R.id.imageLock2)
        if (imageLock2 != null) {
            imageLock2.isClickable = false
            clickableViews!!.add(imageLock2)
        }
        // With long press disabled, a held finger keeps producing scroll events for the
        // drag-to-unlock.
        gestureDetector = GestureDetector(this, SwipeGestureListener())
        gestureDetector!!.setIsLongpressEnabled(false)
        val root = findViewById<View>(R.id.root)
        root.setOnTouchListener(this)
        // Bottom padding is half the navigation bar height, or 25 if the dimension is missing (its
        // default is 50).
        root.setPadding(0, 0, 0, ThemeUtils.getDimensionByName("navigation_bar_height", 50) / 2)
        root.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // The unlock distance is one sixth of the root height, measured once at the first
                // layout; a 1920 px root gives 320.
                contentOffset = root.height / 6
                root.removeOnLayoutChangeListener(this)
            }
        })
        // Volume keys skip tracks through volumeCallbacks rather than changing volume.
        volumeKeyController = VolumeKeyController(volumeCallbacks, this)

        val seekVolume = findViewById<View>(R.id.seekVolume) as SeekBarView?
        if (seekVolume != null) {
            volumeSlider = VolumeSlider(window.decorView, this, seekVolume)
        }
        setupToolbar()
        initLists()
        // The showcase dialog appears only on a fresh creation and only while showcaseCount is 0.
        AbsMainActivity.showShowCaseDialog(bundle == null && AbsMainActivity.showcaseCount == 0, this)
    }

    /**
     * Takes ownership of image. The previous reference is either closed here or handed to
     * ImageUtils.setDrawable with the new drawable. A null image or one without a bitmap switches
     * to the themed fallback cover and background.
     */
    private fun setBackgroundImage(image: CloseableReference<CloseableImage>?) {
        val oldImage = imageRef
        imageRef = image
        val bitmap: Bitmap? = if (image != null) toBitmap(image) else null
        AppLogger.verbose("setImageBackground image = $image, bitmap = $bitmap")
        try {
            if (bitmap == null) {
                val oldIndex = backgroundFallbackIndex
                if (fallbackBackgroundsList != null && fallbackBackgroundsList!!.isNotEmpty())
                    // The current track index, passed through computeIndex with the list size,
                    // picks the fallback background, so different tracks can get different
                    // backgrounds.
                    backgroundFallbackIndex = fallbackBackgroundsList!![AbsMainActivity.computeIndex(PlayingService.index, fallbackBackgroundsList!!.size)]
                else backgroundFallbackIndex = 0

                imageCover?.run {
                    alpha = fallbackCoverAlpha
                    setImageResource(coverFallbackRes)
                }
                // The background drawable is replaced only when the fallback id changes; otherwise
                // the old reference is simply closed.
                if (oldIndex != backgroundFallbackIndex) {
                    ImageUtils.setDrawable(imageBackground!!, getDrawable(backgroundFallbackIndex)!!, oldImage)
                } else oldImage?.close()

                setCoverColors(null)
                return
            }
            backgroundFallbackIndex = 0
            // Same bitmap object as the one already shown, so there is nothing to redraw; only the
            // old reference is released.
            if (bitmap === (if (oldImage != null) toBitmap(oldImage) else null)) {
                oldImage?.close()
                return
            }
            ImageUtils.setDrawable(imageBackground!!, BitmapDrawable(resources, bitmap), oldImage)
            imageCover?.alpha = 1f
            imageCover?.setImageBitmap(bitmap)

            setCoverColors(lastFallbackCover)
        } catch (e: OutOfMemoryError) {
            CrashReporter.recordException(e)
        }
    }

    /**
     * Resolves the cover URL on the Async schedulers, bound to ON_DESTROY so no result arrives
     * after destruction. The previous fetch is closed first so only the newest request stays open.
     */
    private fun loadCoverBackground(audio: AbsAudio) {
        if (imageBackground == null) return
        imageDataSource?.close()
        Async.applySchedulers(audio.getCoverUrl()).bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe { coverUrl ->
            if (isEmptyOrSpecial(coverUrl)) {
                AppLogger.verbose("lockscreenImage: emptyCoverUrl")
                setBackgroundImage(null)
            } else {
                val imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(coverUrl))
                // Decodes at a square the size of the shorter side of the background view.
                imageRequestBuilder.setResizeOptions(ResizeOptions.forSquareSize(Math.min(imageBackground!!.width, imageBackground!!.height)))
                if (blurRadius != 0) {
                    // A null postprocessor cache key keeps the blurred result out of Fresco's
                    // postprocessed-image cache.
                    imageRequestBuilder.setPostprocessor(object : IterativeBoxBlurPostProcessor(blurRadius) {
                        override fun getPostprocessorCacheKey(): CacheKey? {
                            return null
                        }
                    })
                }
                imageDataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequestBuilder.build(), null)
                imageDataSource!!.subscribe(object : BaseDataSubscriber<CloseableReference<CloseableImage>>() {
                    // Runs on the executor thread, so the fallback is posted to the UI thread.
                    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                        AppLogger.verbose("lockscreenImage: onFailureImpl")
                        handler.post { setBackgroundImage(null) }
                    }

                    override fun onNewResultImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                        // Only the final result is applied; intermediate results are ignored.
                        if (dataSource.isFinished) {
                            val result = dataSource.result
                            // The cover color is computed here, off the UI thread, and only when
                            // some view uses cover colors.
                            if (AbsMainActivity.isBlur && (fallbackNoCover || seekTime != null)) {
                                val bitmap = if (result != null) toBitmap(result) else null
                                if (bitmap != null)
                                    lastFallbackCover = AbsMainActivity.computeFallback(bitmap)
                            }
                            AppLogger.verbose("lockscreenImage: onNewResultIml ref = $result")
                            // Ownership of result passes to setBackgroundImage on the UI thread.
                            handler.post { setBackgroundImage(result) }
                        }
                    }
                }, AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * A null color means there is no cover: the filter comes from the track index. Otherwise a
     * multiply filter is built from the cover color. Seek bar and icon tinting happen only when a
     * theme uses colors or a seek bar exists.
     */
    private fun setCoverColors(color: Int?) {
        if (fallbackNoCover || seekTime != null) {
            colorFilterBackground = if (color == null) AbsMainActivity.getColorFilter(PlayingService.index) else ColorUtils.createMultiplyFilter(color)
            seekTime?.setColorFilter(color ?: AbsMainActivity.getIndexColor(PlayingService.index), colorFilterBackground)
            if (fallbackNoCover) {
                setShuffleFilter(PlayingService.isShuffle)
                setLoopIcon(PlayingService.loop)
            }
        }
        // Uses whatever filter was last built, which stays null until a colored branch has run.
        if (lockDragActive) imagePlay?.background?.colorFilter = colorFilterBackground
    }

    private fun setShuffleFilter(shuffle: Boolean) {
        imageShuffle?.run { PlaybackFragment.applyFilter(this, shuffle, fallbackNoCover, colorFilterBackground) }
    }

    /**
     * For Loop.No with a themed drawable, that drawable is shown, and its tint is cleared when
     * fallbackNoCover is set so its own colors show. Every other case goes to
     * PlaybackFragment.applyLoop.
     */
    private fun setLoopIcon(loop: Loop) {
        imageLoop?.let { it ->
            if (loopFallbackDrawable != null && loop === Loop.No) {
                it.setImageDrawable(loopFallbackDrawable)
                if (fallbackNoCover)
                    it.colorFilter = null
            } else
                PlaybackFragment.applyLoop(it, loop, fallbackNoCover, colorFilterBackground)
        }
    }

    /**
     * True if the event falls inside any of the lock icons.
     */
    private fun isInsideView(event: MotionEvent): Boolean {
        for (v in clickableViews!!) {
            if (isInside(event, v)) return true
        }
        return false
    }

    /**
     * Builds, without starting, the ticker used when progress views exist: progress is updated
     * every tickInterval, and the clock when elapsedTime runs out. With the defaults, 2500 drops
     * by 300 per sleep and first reaches 0 or below after nine sleeps, so the clock refreshes
     * about every 2.7 s.
     */
    private fun startUnlockThread(): Runnable {
        return object : Runnable {
            var elapsedTime = 0L
            override fun run() {
                while (!Thread.interrupted()) {
                    this@LockScreenActivity.runOnUiThread {
                        if (elapsedTime <= 0L) {
                            elapsedTime = snapshotTime
                            updateClock()
                        }
                        updateProgressTick()
                    }
                    try {
                        Thread.sleep(tickInterval)
                    } catch (e: InterruptedException) {
                        break
                    }

                    elapsedTime -= tickInterval
                }
            }
        }
    }

    /**
     * position is zero-based; position 4 and count 10 show 5, the R.string.of text, then 10.
     */
    private fun setElapsedText(position: Int, count: Int) {
        textCount?.text = (position + 1).toString() + " " + getString(R.string.of) + " " + count
    }

    /**
     * Must run after the layout is set, since collectViews looks views up by id.
     */
    private fun initLists() {
        semitransparentViews = ArrayList()
        completeTransparentViews = ArrayList()
        collectViews(R.attr.lockscreen_semitransparent_views, semitransparentViews!!)
        collectViews(R.attr.lockscreen_completetransparent_views, completeTransparentViews!!)
    }

    /**
     * In 12-hour mode hour 0 shows as 12, and both fields are zero-padded. At 00:07 a single label
     * shows 12:07 with the colon option or 1207 without; split labels show 12 and ": 07".
     */
    fun updateClock() {
        calendar.timeInMillis = System.currentTimeMillis()
        val is24h = DateFormat.is24HourFormat(this)
        val h = calendar.get(if (is24h) Calendar.HOUR_OF_DAY else Calendar.HOUR).let { if (!is24h && it == 0) 12 else it }
        val hString = if (h < 10) "0$h" else h.toString()
        val m = calendar.get(Calendar.MINUTE)
        val mString = if (m < 10) "0$m" else m.toString()

        if (textMinute == null) {
            val time = (if (hourFormatShown) "$hString:" else hString) + mString
            textTime?.text = time
        } else {
            textTime?.text = hString
            textMinute?.text = if (hourFormatShown) ": $mString" else mString
        }
    }

    /**
     * Resolves views by id; layouts without an id leave that field null.
     */
    private fun findViews() {
        textTime = findViewById(R.id.textTime)
        textMinute = findViewById(R.id.textMinute)
        textArtist = findViewById(R.id.textArtist)
        textTitle = findViewById(R.id.textTitle)
        textHandlerNextView = findViewById(R.id.imageNext)
        textHandlerPrevView = findViewById(R.id.imagePrevious)
        textDate = findViewById(R.id.textDate)
        imageBackground = findViewById(R.id.imageBackground)
        imageCover = findViewById(R.id.imageCover)
        imageShuffle = findViewById(R.id.imageShuffle)
        imageEqualizer = findViewById(R.id.imageEqualizer)
        imageLoop = findViewById(R.id.imageLoop)
        imageLock = findViewById(R.id.imageLock)
        imagePlay = findViewById(R.id.imagePlay)
        textHelp = findViewById(R.id.textHelp)
        seekTime = findViewById(R.id.seekTime)
        textDuration = findViewById(R.id.textDuration)
        textElapsed = findViewById(R.id.textElapsed)
        textCount = findViewById(R.id.textCount)
    }

    /**
     * Fallback for layouts that tag views instead of giving them ids. Every field set here is
     * overwritten, even if an id lookup had found it; fields not set here keep their id results.
     */
    private fun findViewsByTag() {
        val decorView = window.decorView
        textTime = decorView.findViewWithTag("textTime")
        textMinute = decorView.findViewWithTag("textMinute")
        textArtist = decorView.findViewWithTag("textArtist")
        textTitle = decorView.findViewWithTag("toolbarTitle")
        textHandlerNextView = decorView.findViewWithTag("imageNext")
        textHandlerPrevView = decorView.findViewWithTag("imagePrevious")
        textDate = decorView.findViewWithTag("textDate")
        imageBackground = decorView.findViewWithTag("imageBackground")
        imageShuffle = decorView.findViewWithTag("imageShuffle")
        imageLoop = decorView.findViewWithTag("imageLoop")
        imageLock = decorView.findViewWithTag("imageLock")
        imagePlay = decorView.findViewWithTag("imagePlay")
        textHelp = decorView.findViewWithTag("textHelp")
    }

    /**
     * Volume up skips to the next track and volume down to the previous; setVolume is ignored.
     */
    private val volumeCallbacks = object : VolumeKeyController.VolumeCallbacks {
        override fun onVolumeUp() {
            handleNext()
        }

        override fun onVolumeDown() {
            handlePrevious()
        }

        override fun setVolume(volume: Int) {}
    }

    /**
     * With a valid index, it loads the cover and fills artist, title and counter. Otherwise only
     * the counter is set, from position 0 and count 0.
     */
    private fun updateTrackInfo() {
        val audios = PlayingService.audios
        val index = PlayingService.index

        if (audios.size > index) {
            val audio = audios[index]
            loadCoverBackground(audio)
            textArtist?.text = StringUtils.artistOrUnknown(audio.artist)
            textTitle?.text = audio.title
            setElapsedText(index, audios.size)
        } else setElapsedText(0, 0)
        imagePlay?.isSelected = PlayingService.isPlaying
    }

    /**
     * Skipped while the user drags the thumb. For example, position 60000 of duration 240000 gives
     * progress 500; a zero duration gives 0 instead of dividing by zero.
     */
    private fun updateProgressTick() {
        if (!sliding) {
            val duration = PlayingService.stateObservable.duration
            val position = PlayingService.stateObservable.position
            val progress = if (duration == 0) 0 else position * 2000 / duration
            seekTime?.progress = progress
            textElapsed?.text = formatDuration(position)
        }
    }

    /**
     * value is the negative drag offset, so the views move up. Alpha stays 1 until hideDimOffset
     * passes 70% of contentOffset and reaches 0 at contentOffset; with contentOffset 320, the
     * limit is 224 and an offset of 272 gives 1 - 48/96 = 0.5.
     */
    private fun refreshLayoutMargins(value: Int) {
        val halfValue = value / 2
        completeTransparentViews!!.forEach { it.translationY = halfValue.toFloat() }
        val limit = 7 * contentOffset / 10
        val alpha = if (hideDimOffset > limit) {
            1f - (hideDimOffset - limit).toFloat() / (contentOffset - limit)
        } else 1f
        semitransparentViews!!.forEach {
            it.translationY = value.toFloat()
            it.alpha = alpha
        }
    }

    /**
     * Called on .TrackBuffered: it resets the progress display to 0 unless the user is dragging,
     * in which case the elapsed label follows the thumb. The duration label is refreshed either
     * way.
     */
    private fun hideHelp() {
        if (!sliding) {
            textElapsed?.text = formatDuration(0)
            seekTime?.progress = 0
        } else if (seekTime != null)
            textElapsed?.text = formatDuration(PlayingService.stateObservable.duration * seekTime!!.progress / 2000)
        textDuration?.text = formatDuration(PlayingService.stateObservable.duration)
    }

    /**
     * Chooses the clock-only loop when the layout has no progress views; it does nothing if a
     * ticker already runs.
     */
    private fun startClockThread() {
        if (clockThread == null) {
            clockThread = Thread(if (seekTime == null && textElapsed == null) clockRunnable else startUnlockThread())
            clockThread!!.start()
        }
    }

    /**
     * The interrupt ends the loop, but an update already posted with runOnUiThread can still run
     * once.
     */
    private fun stopClockThread() {
        clockThread?.let {
            it.interrupt()
            clockThread = null
        }
    }

    fun onTrackPlayingChanged() {
        updateTrackInfo()
    }

    /**
     * Each control maps to a service action string; the equalizer opens EqualizerActivity instead.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.imagePlay -> {
                sendToPlayingService(".play")
            }
            R.id.imagePrevious -> {
                handlePrevious()
            }
            R.id.imageNext -> {
                handleNext()
            }
            R.id.imageShuffle -> {
                sendToPlayingService(".shuffle")
            }
            R.id.imageLoop -> {
                sendToPlayingService(".loop")
            }
            R.id.imageEqualizer -> startActivity(Intent(this, EqualizerActivity::class.java))
            R.id.imageLock -> finish()
        }
    }

    private fun handleNext() {
        sendToPlayingService(".next")
    }

    private fun handlePrevious() {
        sendToPlayingService(".previous")
    }

    // The lock screen drives playback, so it holds the service bound while it lives
    private fun invokeSuperOnCreate() = bindPlayingService()

    private fun trySetContentView(layoutId: Int) = setContentViewSafely(layoutId)

    /**
     * The action string becomes the intent action, delivered explicitly to PlayingService through
     * startService.
     */
    private fun sendToPlayingService(action: String) {
        val intent = Intent(action)
        intent.setClass(this, PlayingService::class.java)
        startService(intent)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun onCreate(savedInstanceState: Bundle?) {
        val window = window
        // Shows the window over the keyguard and dismisses a non-secure keyguard;
        // setWindowAnimations(0) removes the window transition.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setWindowAnimations(0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            // Hides the navigation bar in immersive mode and lays content out behind it.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = Color.TRANSPARENT
                // Dark status bar icons are used only on M and later, and only when the theme asks
                // for them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ThemeUtils.resolveBoolean(R.attr.lockscreen_statusbar_grey_icons, this)) {
                    StatusBarHelper.setLightStatusBar(this@LockScreenActivity.window, true)
                }
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }

        super.onCreate(savedInstanceState)
        invokeSuperOnCreate()
        // Phones are locked to portrait; tablets keep any orientation.
        if (!ThemeUtils.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // If the content view cannot be set, setup stops here and all views stay null.
        if (!trySetContentView(ThemeUtils.resolveResourceId(R.attr.layout_lockscreen, this)))
            return

        // Theme attributes are read before views are set up, because initViews and the first image
        // load depend on them.
        fallbackBackgroundsList = ThemeUtils.resolveIntArray(R.attr.fallback_cover_background_lockscreen, this)
        fallbackNoCover = ThemeUtils.resolveBoolean(R.attr.lockscreen_shuffle_loop_selected_colored, this)
        lockDragActive = ThemeUtils.resolveBoolean(R.attr.lockscreen_play_colored, this)
        loopFallbackDrawable = ThemeUtils.resolveDrawable(R.attr.lockscreen_loop, this)
        blurRadius = ThemeUtils.resolveInt(R.attr.lockscreen_background_blur_radius, this)
        hourFormatShown = ThemeUtils.resolveBoolean(R.attr.lockscreen_time_attach_semicolon, this, true)
        fallbackCoverAlpha = ThemeUtils.resolveFloat(R.attr.lockscreen_fallback_cover_alpha, this)
        coverFallbackRes = ThemeUtils.resolveResourceId(R.attr.fallback_cover_lockscreen, this)

        findViews()
        // If any core view is missing by id, all views are resolved again by tag.
        if (textTitle == null ||
                imageBackground == null ||
                textArtist == null ||
                textHandlerNextView == null ||
                textHandlerPrevView == null ||
                imagePlay == null ||
                textDate == null) findViewsByTag()
        initViews(savedInstanceState)

        // On secure devices (M and later) the real keyguard still has to be passed, so the
        // activity closes once ACTION_USER_PRESENT reports an unlock.
        val keyguardManager = this.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (keyguardManager.isDeviceSecure) {
                broadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        finish()
                    }
                }
                registerReceiver(broadcastReceiver, IntentFilter(Intent.ACTION_USER_PRESENT))
            }
        }
    }

    /**
     * Cancels every pending handler callback, including swipe, help-text and seek resets. The
     * service is stopped only when the main activity is not active and the service is not
     * restoring. Finally the image fetch and shown reference are released.
     */
    override fun onDestroy() {
        super.onDestroy()
        broadcastReceiver?.let { unregisterReceiver(it) }
        handler.removeCallbacksAndMessages(null)
        if (!MainActivity.isActive && !PlayingService.isRestoring)
            stopService(Intent(this, PlayingService::class.java))
        imageDataSource?.close()
        imageRef?.close()
        imageRef = null
    }

    /**
     * Back is always consumed, so it cannot leave the lock screen. Other keys go to the volume
     * controller first and then to super, and false is returned only when neither handles them.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            if (!volumeKeyController!!.onKeyDown(keyCode, event) && !super.onKeyDown(keyCode, event)) {
                return false
            }
        }
        return true
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return volumeKeyController!!.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return volumeKeyController!!.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event)
    }

    /**
     * Unregisters so that events are handled only while the activity is resumed.
     */
    override fun onPause() {
        super.onPause()
        if (isEventBusRegistered) {
            EventBus.getDefault().unregister(this)
            isEventBusRegistered = false
        }
    }

    @Subscribe
    fun onReceiveMessage(args: ArgsBuilder) {
        val name = args.name
        when (name) {
            ".shuffle" -> {
                setShuffleState()
            }
            ".play" -> {
                // The service asks to hide the player through hide_notif; the lock screen then
                // closes.
                val hide = args.bundle.getBoolean("hide_notif", false)
                setPlayHidden(hide)
            }
            ".TrackBuffered" -> {
                hideHelp()
            }
            ".TrackChanged" -> {
                onTrackPlayingChanged()
            }
            ".loop" -> {
                refreshLoopIcon()
            }
            "android.media.VOLUME_CHANGED_ACTION" -> {
                volumeChanged()
            }
            ".SHOW_CASE_FINISHED" -> {
                // When the showcase ends, the lock screen closes unless the lockscreen preference
                // is enabled.
                if (!App.preferences.getBoolean("lockscreen", false))
                    finish()
            }
            ".reload_image" -> {
                reloadImage()
            }
        }
    }

    fun volumeChanged() {
        volumeSlider?.refreshVolume()
    }

    fun refreshLoopIcon() {
        setLoopIcon(PlayingService.loop)
    }

    fun setPlayHidden(hide: Boolean) {
        if (hide) {
            finish()
        } else {
            imagePlay!!.isSelected = PlayingService.isPlaying
        }
    }

    /**
     * Loads the cover of PlayingService.nextIndex, not the current index, and refreshes the play
     * state.
     */
    fun reloadImage() {
        val audios = PlayingService.audios
        val nextIndex = PlayingService.nextIndex

        if (audios.size > nextIndex) {
            loadCoverBackground(audios[nextIndex])
        }
        imagePlay!!.isSelected = PlayingService.isPlaying
    }

    fun setShuffleState() {
        setShuffleFilter(PlayingService.isShuffle)
    }

    override fun onResume() {
        super.onResume()
        if (!isEventBusRegistered) {
            EventBus.getDefault().register(this)
            isEventBusRegistered = true
        }
    }

    /**
     * Refreshes every displayed value, since service state may have changed while the activity was
     * stopped.
     */
    override fun onStart() {
        super.onStart()
        AppLogger.verbose("onStartLockscreen called! startCalled = " + isStartedFlag)
        if (isStartedFlag)
            onStartAgain()
        else isStartedFlag = true
        startClockThread()
        updateTrackInfo()
        imagePlay?.isSelected = PlayingService.isPlaying
        setShuffleState()
        refreshLoopIcon()
        // Formats today's date in the language chosen in PrefFragment.
        textDate?.text = SimpleDateFormat("EEE, dd MMM yyyy", Locale(PrefFragment.language)).format(Date())
        volumeSlider?.refreshVolume()
        updateElapsedLabel()
    }


    private fun onStartAgain() {}

    private fun updateElapsedLabel() {
        if (textCount != null) {
            val count = PlayingService.audios.size
            setElapsedText(PlayingService.index, count)
        }
    }

    /**
     * Stops the ticker so no UI updates are posted while the activity is not visible.
     */
    override fun onStop() {
        super.onStop()
        stopClockThread()
    }

    /**
     * Thresholds are 1.5 times the system paging slop and minimum fling velocity.
     */
    private inner class SwipeGestureListener : GestureDetector.SimpleOnGestureListener() {

        private val SWIPE_MIN_DISTANCE: Int
        private val SWIPE_THRESHOLD_VELOCITY: Int

        init {
            val configuration = ViewConfiguration.get(this@LockScreenActivity)
            this.SWIPE_MIN_DISTANCE = (configuration.scaledPagingTouchSlop * 1.5f).toInt()
            this.SWIPE_THRESHOLD_VELOCITY = (configuration.scaledMinimumFlingVelocity * 1.5f).toInt()
        }

        /**
         * Returning true on down is what keeps GestureDetector delivering scroll and fling events
         * for the gesture.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        /**
         * A positive distanceX means the finger moved left, which plays the next track; the second
         * check catches rightward flings, which play the previous one. Horizontal travel must be
         * over twice the vertical: moving 300 left and 100 up counts. The matching button looks
         * pressed for 200 ms as feedback.
         */
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val distanceY = e1.y - e2.y
            val distanceX = e1.x - e2.x
            val absX = Math.abs(distanceX)
            val absY = Math.abs(distanceY)
            val absVelY = Math.abs(velocityY)
            val absVelX = Math.abs(velocityX)
            if (distanceX > SWIPE_MIN_DISTANCE && absVelX > SWIPE_THRESHOLD_VELOCITY && distanceX > absY * 2) {
                handleNext()
                handler.removeCallbacks(unlockSwipeRunnable)
                textHandlerNextView!!.isPressed = true
                handler.postDelayed(unlockSwipeRunnable, 200)
                return true
            }
            if (absX > SWIPE_MIN_DISTANCE && absVelX > SWIPE_THRESHOLD_VELOCITY && absX > absY * 2) {
                handlePrevious()
                handler.removeCallbacks(prevSwipeRunnable)
                textHandlerPrevView!!.isPressed = true
                handler.postDelayed(prevSwipeRunnable, 200)
                return true
            }
            return false
        }

        /**
         * distanceY is positive when the finger moves up, so hideDimOffset adds up the upward drag
         * and is clamped at 0. A downward pull while already at 0 is not consumed. Reaching
         * contentOffset finishes the activity.
         */
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (!isAnimating && distanceY != 0f) {
                val previous = hideDimOffset == 0
                hideDimOffset += distanceY.toInt()
                val zero = hideDimOffset <= 0
                if (zero) hideDimOffset = 0
                if (zero && previous) {
                    return false
                }
                if (shownHelp) {
                    handler.removeCallbacks(hideTextRunnable)
                    hideTextRunnable.run()
                }
                refreshLayoutMargins(-hideDimOffset)
                if (hideDimOffset >= contentOffset) {
                    this@LockScreenActivity.finish()
                }
                return true
            }
            return false
        }
    }

    /**
     * Always returns true so the root keeps the whole touch stream. Releasing after a drag bounces
     * the content back. A tap on a lock icon shows the help text for 3 s and nudges the content up
     * to half the unlock distance, then bounces it down.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        gestureDetector!!.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchDown = isInsideView(event)
            }
            MotionEvent.ACTION_UP -> {
                if (!isAnimating && hideDimOffset != 0) {
                    animateBounce()
                } else if (lastTouchDown && !isAnimating && isInsideView(event)) {
                    textHelp?.let {
                        shownHelp = true
                        handler.removeCallbacks(hideTextRunnable)
                        it.visibility = View.VISIBLE
                        handler.postDelayed(hideTextRunnable, 3_000)
                    }
                    hideDimOffset = contentOffset / 2
                    val animator = ValueAnimator.ofInt(0, this.hideDimOffset)
                    // With a start of 0, computeMarginTop returns 450, so the nudge lasts 225 ms.
                    animator.duration = (computeMarginTop(0, this.hideDimOffset) / 2).toLong()
                    animator.addUpdateListener { valueAnimator ->
                        val currentValue = valueAnimator.animatedValue as Int
                        hideDimOffset = currentValue
                        refreshLayoutMargins(-currentValue)
                    }
                    animator.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {
                            isAnimating = true
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            animateBounce()
                        }

                        override fun onAnimationCancel(animation: Animator) {

                        }

                        override fun onAnimationRepeat(animation: Animator) {

                        }
                    })
                    animator.start()
                }
            }
        }
        return true
    }

    /**
     * Animates the offset from its current value back to 0 with a bounce. Duration is 100 plus
     * computeMarginTop of the remaining distance: with contentOffset 320 and offset 160 it is 100
     * + 250 = 350 ms.
     */
    private fun animateBounce() {
        val animator = ValueAnimator.ofInt(-this.hideDimOffset, 0)
        animator.duration = (100 + computeMarginTop((contentOffset - hideDimOffset), contentOffset)).toLong()
        animator.interpolator = BounceInterpolator()
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            hideDimOffset = -value
            refreshLayoutMargins(value)
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                isAnimating = true
            }

            override fun onAnimationEnd(animation: Animator) {
                // Forces the offset to exactly 0 and re-enables dragging once the bounce ends.
                hideDimOffset = 0
                isAnimating = false
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        animator.start()
    }

    companion object {
        val showcaseKey = "showcase_lockscreen1"
        val askLaterKey = "lockscreen_ask_later"

        /**
         * Mutable and read on every tick, so changes apply to a running ticker.
         */
        var snapshotTime = 2500L
        var tickInterval = 300L

        /**
         * The horizontal bounds come from the view's left within its parent, and the vertical ones
         * from its on-screen visible top. Both are compared with the event's coordinates in the
         * root, and points on an edge count as outside.
         */
        private fun isInside(event: MotionEvent, view: View): Boolean {
            val x = event.x
            val y = event.y
            val left = view.left
            val top = getTopOffset(view)
            val right = left + view.measuredWidth
            val bottom = top + view.measuredHeight
            return x > left && x < right && y > top && y < bottom
        }

        /**
         * Returns the top of the view's visible rectangle in screen coordinates.
         */
        fun getTopOffset(view: View): Int {
            val rect = Rect()
            view.getGlobalVisibleRect(rect)
            return rect.top
        }
    }
}
