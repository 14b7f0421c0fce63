/*
 * Shows the album cover of one track on a playback page and keeps it in step with the hosting
 * playback fragment. onCreate reads the track and page position from the arguments, and then
 * initView sizes the image, starts loadCover and registers for EventBus messages. loadCover turns
 * the track's cover URL into a decoded bitmap through the Fresco pipeline on a thread pool. The
 * result is posted back to the view, where showCover draws it with a fade or cross-fade, or
 * handleLoadingFailed puts up a tinted placeholder. The fragment holds one image reference at a
 * time and closes each one it replaces or abandons.
 */
package io.landaria.player.Fragments

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.makeramen.roundedimageview.RoundedImageView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.reactivex.functions.Consumer
import io.landaria.player.AbsMainActivity
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.device.BitmapRef
import io.landaria.player.Datas.device.toBitmap
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.OthersDbHolder
import io.landaria.player.MainActivity
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.AudioKeyBuilder
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.RxUtils
import io.landaria.player.Utils.isEmptyOrSpecial
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ViewUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The action of an EventBus message is the builder's name.
 */
private fun ArgsBuilder.getAction() = name

class AlbumCoverFragment : BaseFragment() {
    private var audio: AbsAudio? = null
    private var pagePosition: Int = 0
    private var imageView: ImageView? = null
    lateinit var coverId: String
        private set
    var currentUri: String? = null
        private set
    private var loadedImageKey: String? = null

    /**
     * The pipeline callbacks run on a pool thread and check this before touching the view or
     * keeping a result.
     */
    private fun isFragmentInactive() = isKilled
    private var dataSource: DataSource<CloseableReference<com.facebook.imagepipeline.image.CloseableImage>>? = null
    private var placeholderShown: Boolean = false
    private var imageReference: CloseableReference<com.facebook.imagepipeline.image.CloseableImage>? = null

    override val layoutId: Int
        get() = ThemeUtils.resolveResourceId(R.attr.layout_playback_page, activity!!)

    val position: Int
        get() = pagePosition

    private fun startFadeIn() {
        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.duration = FADE_DURATION.toLong()
        fadeIn.start()
        imageView!!.startAnimation(fadeIn)
    }

    override fun initView(view: View, bundle: Bundle?) {
        imageView = view.findViewById(R.id.imageAlbum)
        // The view does not save its own state, so after recreation the picture comes only from
        // loadCover.
        imageView!!.isSaveEnabled = false
        // In portrait, when the theme asks for it, the top padding is the gap between the actual
        // and the default status bar height.
        if (ThemeUtils.resolveBoolean(R.attr.page_additional_status_bar_height_portrait, context!!, false) && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            with(ViewUtils) { imageView!!.setPadding(top = AbsMainActivity.getStatusBarHeight(resources) - AbsMainActivity.getDefaultStatusBarHeight()) }
        }
        // A view with a background stays hidden until showCover or handleLoadingFailed makes it
        // visible.
        if (imageView!!.background != null) {
            imageView!!.visibility = View.INVISIBLE
        }
        updateCoverSize()
        loadCover()
        EventBus.getDefault().register(this)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        audio = arguments!!.getParcelable<Parcelable>("track")!! as AbsAudio
        pagePosition = arguments?.getInt(positionKey)!!
        // The first key for the track is kept as the cover id, which is passed on with the bitmap
        // and used in log lines.
        coverId = AudioKeyBuilder.keysForAudio(audio!!, true).first()
    }

    override fun onViewStateRestored(bundle: Bundle?) {
        super.onViewStateRestored(bundle)
        // Posting the resize lets it run after the restore pass has finished.
        imageView!!.postDelayed({ updateCoverSize() }, 1)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Closing the pending fetch keeps a late result from arriving after the view is gone, and
        // the unregister pairs with the register in initView.
        if (dataSource != null) {
            if (!dataSource!!.isClosed) {
                dataSource!!.close()
            }
        }

        EventBus.getDefault().unregister(this)
    }

    override fun onDetach() {
        super.onDetach()
        AppLogger.verbose("onDetach in page fragment position = " + pagePosition)
        // This releases the image reference still held for the cover on screen.
        imageReference?.close()
    }

    @SuppressLint("CheckResult")
    private fun loadCover() {
        // Covers are decoded as a square with the screen width as its side, for example 1080×1080
        // on a 1080-pixel-wide screen.
        val size = ThemeUtils.getScreenWidth(activity!!.windowManager)

        // Each call opens a new subscription, which is dropped at ON_DESTROY, so every emitted URL
        // goes through the steps below.
        RxUtils.applySchedulers(audio!!.getCoverUrl())
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(Consumer<String> setDataSource@{
            currentUri = it
            val imageKey = OthersDbHolder.othersDb.getImagePathData(it)?.imageHash
            // та же картинка уже загружена
            if (loadedImageKey == imageKey && loadedImageKey != null) return@setDataSource
            // A null image hash never matches, so URLs without a stored hash are always fetched
            // again.
            loadedImageKey = imageKey

            if (isEmptyOrSpecial(it)) {
                handleLoadingFailed(PlayingService.isCoverDownloadNeeded(audio!!))
            } else {
                val dataSourceSupplier = com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
                val uri = Uri.parse(it)

                // A remote track whose image is not in the memory cache shows the no-cover
                // resource while the fetch runs, whereas local or cached images go straight to the
                // fetch.
                if (audio!! !is LocalAudio && !dataSourceSupplier.isInBitmapMemoryCache(uri)) {
                    imageView!!.setImageResource(getMainActivity()?.getNoCoverResId() ?: 0)
                }

                val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                imageRequest.setResizeOptions(com.facebook.imagepipeline.common.ResizeOptions.forSquareSize(size))

                dataSource = dataSourceSupplier.fetchDecodedImage(imageRequest.build(), null)
                dataSource!!.subscribe(object : BaseDataSubscriber<CloseableReference<com.facebook.imagepipeline.image.CloseableImage>>() {
                    override fun onFailureImpl(dataSource: DataSource<CloseableReference<com.facebook.imagepipeline.image.CloseableImage>>) {
                        if (!isFragmentInactive()) {
                            imageView!!.post { handleLoadingFailed(PlayingService.isCoverDownloadNeeded(audio!!)) }
                        }
                    }

                    override fun onNewResultImpl(dataSource: DataSource<CloseableReference<com.facebook.imagepipeline.image.CloseableImage>>) {
                        // Intermediate results are ignored and only the final result is handled.
                        if (!dataSource.isFinished) return

                        val reference = dataSource.result

                        // After the fragment is gone nobody will take ownership of the result, so
                        // it is closed here.
                        if (isFragmentInactive()) {
                            reference?.close()
                            return
                        }

                        if (reference == null) {
                            imageView!!.post { handleLoadingFailed(PlayingService.isCoverDownloadNeeded(audio!!)) }
                            return
                        }

                        // The colour is computed on the pool thread, either taken from the cover
                        // bitmap or resolved as the accent colour for this page position.
                        val bitmapRef = BitmapRef(reference,
                                if (AbsMainActivity.useCoverColor())
                                    AbsMainActivity.extractCoverColor(toBitmap(reference))
                                else
                                    AbsMainActivity.resolveAccentColor(position),
                                coverId)

                        // The bitmap is applied on the UI thread through the view's queue.
                        imageView!!.post { showCover(bitmapRef) }
                    }
                }, AsyncTask.THREAD_POOL_EXECUTOR)
            }
        })
    }

    private fun showCover(ref: BitmapRef) {
        // The previous reference is kept so that it can be closed after the new image replaces it.
        val previousReference = imageReference
        imageReference = ref.getReference()

        val bitmap = ref.getBitmap()

        val activity = getMainActivity()
        if (activity != null) {
            // The playback fragment is told about the new cover before this page restyles its own
            // view.
            activity.getPlaybackFragment()!!.onCoverLoaded(pagePosition, ref)

            if (activity.getPlaybackFragment()!!.isPlaceholderTinted()) {
                imageView!!.clearColorFilter()
            }

            if (activity.getPlaybackFragment()!!.isBackgroundTintedByCover()) {
                imageView!!.background?.setColorFilter(ColorUtils.createMultiplyFilter(ref.getColor()))
            }

            if (isTransitionAllowed(activity)) {
                // A RoundedImageView or an empty view gets the bitmap directly, fading in only
                // when it had no drawable, while any other view cross-fades from its current
                // drawable over 550 ms.
                if (imageView is RoundedImageView || imageView!!.drawable == null) {
                    if (imageView!!.drawable == null) {
                        startFadeIn()
                    }
                    imageView!!.setImageBitmap(bitmap)
                } else {
                    val transition = TransitionDrawable(arrayOf<Drawable>(imageView!!.drawable, BitmapDrawable(resources, bitmap)))
                    transition.isCrossFadeEnabled = true
                    imageView!!.setImageDrawable(transition)
                    transition.startTransition(FADE_DURATION)
                }
            } else {
                imageView!!.setImageBitmap(bitmap)
            }
        } else {
            // Without a main activity the bitmap is never shown, so its reference is released at
            // once.
            imageReference?.close()
            imageReference = null
        }

        if (imageView!!.background != null) {
            imageView!!.visibility = View.VISIBLE
        }
        // Not activated marks a real cover, while handleLoadingFailed sets activated for the
        // placeholder.
        imageView!!.setActivated(false)
        placeholderShown = false
        // The previous cover may still be drawn by the cross-fade, so it is released once that ends.
        if (previousReference != null) {
            imageView!!.postDelayed({ previousReference.close() }, FADE_DURATION.toLong())
        }
    }

    private fun isTransitionAllowed(activity: MainActivity): Boolean {
        // Animation runs only when this page is the current one and is shown, the queue panel is
        // collapsed, and the activity is not both in the background and stopped.
        return (!activity.isInBackground() || !activity.isStopped()) && activity.getPlaybackFragment()!!.getCurrentPosition() == pagePosition && activity.getPlaybackFragment()!!.isShownToUser() && !activity.getQueueSlidingLayout().isExpanded()
    }

    private fun updateCoverSize() {
        val activity = getMainActivity()
        if (activity != null && activity.getPlaybackFragment() != null) {
            val size = activity.getPlaybackFragment()!!.getFixedCoverSize()
            // A size of 0 means no fixed cover size, and the layout is left as it is.
            if (size != 0) {
                imageView!!.layoutParams.height = size
                imageView!!.layoutParams.width = size
                imageView!!.requestLayout()
            }
        }
    }

    private fun handleLoadingFailed(needToDownload: Boolean) {
        AppLogger.verbose("onLoadingFailed needToDownload cover = $needToDownload, id = " + coverId)
        val activity = getMainActivity()
        if (activity == null) return

        if (needToDownload) {
            // For a track that needs it, a reload of its image is requested, and the playback
            // fragment is always told that the load failed.
            AudioTasks.reloadAudioImage(audio!!)
        }
        activity.getPlaybackFragment()!!.onCoverLoadFailed(pagePosition)

        // When the placeholder is already up and a drawable is present, the tint, the image and
        // the fade are not applied again.
        if (imageView!!.drawable == null || !placeholderShown) {
            // When neither the placeholder nor the background is tinted, leftover filters from an
            // earlier cover colour are cleared, and otherwise the filter for this page position is
            // applied to whichever of the two is tinted.
            if (!activity.getPlaybackFragment()!!.isPlaceholderTinted() && !activity.getPlaybackFragment()!!.isBackgroundTinted()) {
                imageView!!.clearColorFilter()
                imageView!!.background?.clearColorFilter()
            } else {
                val filter = AbsMainActivity.getColorFilter(pagePosition)
                if (activity.getPlaybackFragment()!!.isPlaceholderTinted()) {
                    imageView!!.setColorFilter(filter)
                }
                if (activity.getPlaybackFragment()!!.isBackgroundTinted()) {
                    imageView!!.background.setColorFilter(filter)
                }
            }

            imageView!!.setImageResource(getMainActivity()?.getNoCoverResId() ?: 0)
            if (imageView!!.background != null) {
                imageView!!.visibility = View.VISIBLE
            }

            if (isTransitionAllowed(activity)) {
                startFadeIn()
            }
        }
        imageView!!.setActivated(true)
        placeholderShown = true
    }

    @Subscribe
    fun onMessageReceived(argsBuilder: ArgsBuilder) {
        // ".reload_image" fetches the cover URL again, and "fixed_size_change" reapplies the fixed
        // size from the playback fragment.
        when (argsBuilder.getAction()) {
            ".reload_image" -> loadCover()
            "fixed_size_change" -> updateCoverSize()
        }
    }

    companion object {
        @JvmStatic
        val positionKey = "pos"
        /**
         * The duration in milliseconds shared by the fade-in, the cross-fade and the delayed
         * release of the replaced cover.
         */
        private val FADE_DURATION = 550

        /**
         * The argument keys must match those read in onCreate().
         */
        fun newInstance(audio: AbsAudio, position: Int): AlbumCoverFragment {
            val f = AlbumCoverFragment()
            val args = Bundle()
            args.putInt(positionKey, position)
            args.putParcelable("track", audio)
            f.arguments = args
            return f
        }
    }
}
