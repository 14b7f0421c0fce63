/*
 * Activity base that derives a theme color and color filter from the cover of the currently
 * playing track. When the theme enables it, the activity also shows that cover, optionally
 * blurred, behind the layout. addStatusBarView starts each refresh (from onStart, reloadImages and
 * refreshSleepDialog) by subscribing to the track's cover url with a consumer bound to the index
 * playing at that moment. The consumer either loads the image into the cover view, fetches a
 * bitmap only for color extraction, or falls back to index-based colors. Every path writes the
 * shared AbsMainActivity.themeColor and colorFilter, then updateColors pushes them to registered
 * callbacks, the theme and the system bar tinter.
 */
package io.landaria.player.Activities

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import com.facebook.cache.common.CacheKey
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Helpers.SystemBarTinter
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.ThemeUtils
import java.util.ArrayList
import java.util.HashSet

abstract class CoverBackgroundActivity : AbsMainActivity() {

    /**
     * Non-null only when the theme attribute pref_cover_bg is true. Its presence selects the
     * image-loading branch in CoverUrlConsumer.
     */
    private var coverView: SimpleDraweeView? = null
    /**
     * Set in the same branch as coverView, so lookupFallback's non-null assertion holds whenever
     * coverView exists.
     */
    private var fallbackBackgrounds: IntArray? = null
    /**
     * Stays 0 unless cover backgrounds are on, and 0 means no blur postprocessor is attached.
     */
    private var blurRadius: Int = 0
    /**
     * A set, so registering the same callback twice still notifies it only once.
     */
    private val listeners = HashSet<ColorFilterCallback>()

    /**
     * Returns the blur radius. CoverUrlConsumer reads it both to decide whether to blur and as the
     * blur radius itself.
     */
    fun applySlidingMenuMargin() = blurRadius

    override fun getLayoutResId() = R.layout.activity_secondary

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)

        val useCoverBg = ThemeUtils.resolveBoolean(R.attr.pref_cover_bg, this)

        if (useCoverBg) {
            // Inflated with the layout root as parent so its layout params resolve, but not
            // attached until the explicit addView below.
            coverView = LayoutInflater.from(this).inflate(R.layout.include_bg_image,
                    ((findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup), false) as SimpleDraweeView
            // The cover goes beneath all other views of the layout root
            ((findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup).addView(coverView, 0)
            fallbackBackgrounds = ThemeUtils.resolveIntArray(R.attr.fallback_cover_background, this)
            blurRadius = ThemeUtils.resolveInt(R.attr.list_background_blur_radius, this)
        }

        // A top spacer is added when the status bar is colored and content can reach under it,
        // either because of the cover background or a transparent status bar.
        if (hasStatusBarColor() && (useCoverBg || isStatusBarTransparent)) {
            addTopSpacer()
        }

        val systemBarTinter = systemBarTinter
        systemBarTinter?.addViews(listOf(
                SystemBarTinter.createContent(findViewById<View>(R.id.actionBarShadow), false, true, true, true),
                SystemBarTinter.createContent(findViewById<View>(R.id.ptr_container), false, true, true, true)))
    }

    override fun addColorFilterCallback(callback: ColorFilterCallback) {
        listeners.add(callback)
    }

    override fun removeColorFilterCallback(callback: ColorFilterCallback) {
        listeners.remove(callback)
    }

    /**
     * An open sliding menu consumes back. Otherwise the end transition animation is applied,
     * unless ToolbarActivity's overlay flag is set.
     */
    override fun onBackPressed() {
        if (slidingMenu.isMenuOpen) {
            closeMenu()
        } else {
            super.onBackPressed()
            if (!ToolbarActivity.isOverlayEnabled()) {
                overridePendingTransition(R.anim.activity_end_enter, R.anim.activity_end_exit)
            }
        }
    }

    private fun lookupFallback(index: Int): Int {
        val bgs = fallbackBackgrounds!!
        return bgs[pickIndex(index, bgs.size)]
    }

    override fun reloadImages(changedRequestIds: ArrayList<Int>?) {
        // Refreshes only while isStarted is true; otherwise onStart performs the refresh when the
        // activity next starts.
        if (isStarted) {
            addStatusBarView()
        }
    }

    private fun updateColors() {
        // Each callback gets the current colorFilter and is skipped while that filter is null. The
        // tinter receives the theme color darkened by factor 0.55.
        for (listener in listeners) {
            colorFilter?.let { listener.onColorFilterChanged(it) }
        }
        if (isColored) {
            applyThemeColor(AbsMainActivity.themeColor)
        }
        systemBarTinter?.setContentColor(ColorUtils.darken(AbsMainActivity.themeColor, 0.55f))
    }

    /**
     * The index is captured before the asynchronous url lookup, so later callbacks can tell
     * whether the track changed in the meantime. The subscription is disposed on ON_DESTROY. With
     * nothing playing, colors fall back by index and the cover view is cleared with resource id 0.
     */
    @SuppressLint("CheckResult")
    fun addStatusBarView() {
        val index = PlayingService.index
        val audio = PlayingService.currentAudio
        if (audio != null) {
            Async.applySchedulers(audio.coverUrl)
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe(CoverUrlConsumer(index))
        } else {
            AbsMainActivity.themeColor = AbsMainActivity.fallbackColor(index)
            AbsMainActivity.colorFilter = AbsMainActivity.fallbackFilter(index)
            updateColors()
            coverView?.setActualImageResource(0)
        }
    }

    // Receives the cover url of the track and applies it as background and theme color
    private inner class CoverUrlConsumer(private val audioIndex: Int) : io.reactivex.functions.Consumer<String> {

        /**
         * Runs for each url the cover observable emits; an empty or null url means there is no
         * cover.
         */
        override fun accept(s: String?) {
            if (coverView != null) {
                if (TextUtils.isEmpty(s)) {
                    // Without a url, the view shows a fallback drawable picked from
                    // fallbackBackgrounds by the current index, and colors fall back for that same
                    // index.
                    coverView!!.setImageResource(lookupFallback(PlayingService.currentIndexSafe))
                    applyCoverAndRefresh(null, PlayingService.currentIndexSafe)
                } else {
                    val requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(s))
                    // Decoding is limited to a square of the view's shorter side. For example, a
                    // 1080x1920 view requests 1080x1080.
                    requestBuilder.setResizeOptions(ResizeOptions.forSquareSize(Math.min(coverView!!.width, coverView!!.height)))
                    if (applySlidingMenuMargin() != 0) {
                        requestBuilder.setPostprocessor(object : com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor(applySlidingMenuMargin()) {
                            // A null key means the pipeline keeps no cached copy of the blurred
                            // bitmap.
                            override fun getPostprocessorCacheKey(): CacheKey? {
                                return null
                            }
                        })
                    }

                    // Passing the old controller lets Fresco reuse it. The listener extracts
                    // colors once the final image is set.
                    val controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(requestBuilder.build())
                            .setOldController(coverView!!.controller)
                            .setControllerListener(CoverControllerListener())
                            .build()
                    coverView!!.controller = controller
                }
            } else {
                // Without a cover view, a bitmap is fetched only in cover color mode; otherwise
                // colors come straight from the captured index.
                if (isCoverColorMode) {
                    if (TextUtils.isEmpty(s)) {
                        applyCoverAndRefresh(null, PlayingService.currentIndexSafe)
                    } else {
                        // The decoded bitmap is delivered on AsyncTask's thread pool, not on the
                        // main thread.
                        Fresco.getImagePipeline()
                                .fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(Uri.parse(s)).build(), null)
                                .subscribe(CoverBitmapSubscriber(), AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                } else {
                    themeColor = AbsMainActivity.fallbackColor(audioIndex)
                    colorFilter = AbsMainActivity.fallbackFilter(audioIndex)
                    updateColors()
                }
            }
        }

        private inner class CoverControllerListener : BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
            override fun onFinalImageSet(id: String?, imageInfo: com.facebook.imagepipeline.image.ImageInfo?, anim: Animatable?) {
                // Only bitmap images carry pixels to extract colors from; other image types leave
                // the colors unchanged.
                if (imageInfo is com.facebook.imagepipeline.image.CloseableBitmap) {
                    runOnUiThread(SetCoverBitmapRunnable(imageInfo))
                }
            }

            private inner class SetCoverBitmapRunnable(private val result: com.facebook.imagepipeline.image.ImageInfo) : Runnable {

                override fun run() {
                    val bitmap = (result as com.facebook.imagepipeline.image.CloseableBitmap).underlyingBitmap
                    // Ignore covers of a track that is no longer current
                    if (!bitmap.isRecycled && audioIndex == PlayingService.currentIndexSafe) {
                        applyCoverAndRefresh(bitmap, PlayingService.currentIndexSafe)
                    }
                }
            }
        }

        /**
         * Colors must be written before updateColors reads them.
         */
        private fun applyCoverAndRefresh(bitmap: Bitmap?, index: Int) {
            applyCover(bitmap, index)
            updateColors()
        }

        /**
         * Outside cover color mode, or when there is no bitmap, colors come from the index
         * fallbacks. Otherwise the extracted cover color also becomes a multiply color filter.
         */
        private fun applyCover(bitmap: Bitmap?, index: Int) {
            if (isCoverColorMode) {
                if (bitmap != null) {
                    val themeColor = AbsMainActivity.extractCoverColor(bitmap)
                    AbsMainActivity.themeColor = themeColor
                    AbsMainActivity.colorFilter = ColorUtils.createMultiplyFilter(themeColor)
                } else {
                    AbsMainActivity.themeColor = AbsMainActivity.fallbackColor(index)
                    AbsMainActivity.colorFilter = AbsMainActivity.fallbackFilter(index)
                }
            } else {
                AbsMainActivity.themeColor = AbsMainActivity.fallbackColor(index)
                AbsMainActivity.colorFilter = AbsMainActivity.fallbackFilter(index)
            }
        }

        private inner class CoverBitmapSubscriber : com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
            /**
             * Runs on the thread pool. Colors are computed here while the bitmap is still valid
             * inside this callback, and only the UI refresh is posted to the main thread. Results
             * for a destroyed activity or for a track that is no longer current are dropped.
             */
            override fun onNewResultImpl(bitmap: Bitmap?) {
                if (!isDestroyed() && audioIndex == PlayingService.currentIndexSafe) {
                    applyCover(bitmap, audioIndex)
                    runOnUiThread(CoverRefreshRunnable())
                }
            }

            private inner class CoverRefreshRunnable : Runnable {
                override fun run() {
                    updateColors()
                }
            }

            /**
             * A failed fetch for the still-current track falls back to index-based colors on the
             * main thread.
             */
            override fun onFailureImpl(dataSource: DataSource<CloseableReference<com.facebook.imagepipeline.image.CloseableImage>>) {
                if (!isDestroyed() && audioIndex == PlayingService.currentIndexSafe) {
                    runOnUiThread(DefaultCoverRunnable())
                }
            }

            private inner class DefaultCoverRunnable : Runnable {

                override fun run() {
                    AbsMainActivity.themeColor = AbsMainActivity.fallbackColor(audioIndex)
                    AbsMainActivity.colorFilter = AbsMainActivity.fallbackFilter(audioIndex)
                    updateColors()
                }
            }
        }
    }

    /**
     * Each start recomputes colors for whatever is playing at that moment.
     */
    override fun onStart() {
        super.onStart()
        addStatusBarView()
    }


    /**
     * After the parent's refresh, a started activity also reloads its cover colors.
     */
    override fun refreshSleepDialog() {
        super.refreshSleepDialog()
        if (isStarted) {
            addStatusBarView()
        }
    }
}
