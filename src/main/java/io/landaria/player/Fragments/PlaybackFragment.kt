package io.landaria.player.Fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentStatePagerAdapter
import io.dropp.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Dialogs.LoopDialog
import io.landaria.player.Datas.device.BitmapRef
import io.landaria.player.Helpers.actioncontroller.ActionController
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.BitmapBlur
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.formatDuration
import io.landaria.player.Views.LandariaWave
import io.landaria.player.Views.SeekBarView
import io.landaria.player.Views.ViewPager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The now-playing panel: the title bar, the covers of the playing list (one AlbumCoverFragment
 * page each), the waveform seek bar and the playback buttons.
 */
class PlaybackFragment : BaseFragment(), View.OnClickListener, SeekBarView.SeekListener,
        androidx.viewpager.widget.ViewPager.OnPageChangeListener, AbsMainActivity.ColorFilterCallback {

    override val layoutId: Int
        get() = R.layout.fragment_playback

    private lateinit var pager: ViewPager
    private lateinit var seekBar: LandariaWave
    private lateinit var imagePlay: ImageView
    private lateinit var imageShuffle: ImageView
    private lateinit var imageLoop: ImageView
    private lateinit var textTitle: TextView
    private lateinit var textArtist: TextView
    private lateinit var textElapsed: TextView
    private lateinit var textDuration: TextView
    lateinit var adContainer: ViewGroup
        private set
    private var hintView: View? = null
    private var colorFilter: ColorFilter? = null
    private var sliding = false
    private val handler = Handler()
    private val progressTick = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, 500)
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        pager = view.findViewById(R.id.pagerCovers)
        seekBar = view.findViewById(R.id.seekTime)
        imagePlay = view.findViewById(R.id.imagePlay)
        imageShuffle = view.findViewById(R.id.imageShuffle)
        imageLoop = view.findViewById(R.id.imageLoop)
        textTitle = view.findViewById(R.id.textTitle)
        textArtist = view.findViewById(R.id.textArtist)
        textElapsed = view.findViewById(R.id.textElapsed)
        textDuration = view.findViewById(R.id.textDuration)
        adContainer = view.findViewById(R.id.adContainer)
        hintView = view.findViewById(R.id.textHelp)
        for (id in intArrayOf(R.id.imagePlay, R.id.imageNext, R.id.imagePrevious, R.id.imageShuffle, R.id.imageLoop)) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
        view.findViewById<View>(R.id.playbackHeader).setOnClickListener { mainActivity?.getSlidingLayout()?.toggle() }
        view.findViewById<View>(R.id.imageQueue).setOnClickListener { mainActivity?.queueSlidingLayout?.toggle() }
        seekBar.setMaxProgress(SEEK_MAX)
        seekBar.setSeekableViewCallbacks(this)
        pager.setPageTransformer(false, AlphaPageTransformer.INSTANCE)
        pager.addOnPageChangeListener(this)
        pager.adapter = CoversAdapter()
        mainActivity?.addColorFilterCallback(this)
        EventBus.getDefault().register(this)
        refresh()
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        mainActivity?.removeColorFilterCallback(this)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // initView runs before the view is attached, so a track playing when the screen opens shows here.
        refresh()
        handler.post(progressTick)
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(progressTick)
    }

    /**
     * Shows the current track: its title and artist, its cover page, play and mode buttons.
     */
    fun refresh() {
        if (isNotAttached) return
        pager.adapter?.notifyDataSetChanged()
        val index = PlayingService.index
        val audio = PlayingService.audios.getItemOrNull(index)
        if (audio != null) {
            textTitle.text = audio.title
            textArtist.text = audio.artist.orEmpty()
            if (pager.currentItem != index) pager.setCurrentItem(index, false)
        } else {
            textTitle.text = ""
            textArtist.text = ""
        }
        imagePlay.isSelected = PlayingService.isPlaying
        applyFilter(imageShuffle, PlayingService.isShuffle, true, colorFilter)
        applyLoop(imageLoop, PlayingService.loop, true, colorFilter)
        seekBar.onTrackChanged()
        updateProgress()
    }

    private fun updateProgress() {
        if (sliding || isNotAttached) return
        val duration = PlayingService.stateObservable.duration
        val position = PlayingService.stateObservable.position
        seekBar.setProgress(if (duration == 0) 0 else (position.toLong() * SEEK_MAX / duration).toInt())
        textElapsed.text = formatDuration(position)
        textDuration.text = formatDuration(duration)
    }

    @Subscribe
    fun onMessageReceived(args: ArgsBuilder) {
        when (args.name) {
            ".TrackChanged", ".play", ".shuffle", ".loop", ".PlaylistChanged" -> refresh()
            ".TrackBuffered" -> seekBar.onTrackBuffered()
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.imagePlay -> sendServiceAction(".play")
            R.id.imageNext -> sendServiceAction(".next")
            R.id.imagePrevious -> sendServiceAction(".previous")
            R.id.imageShuffle -> sendServiceAction(".shuffle")
            R.id.imageLoop -> LoopDialog().show(activity!!.supportFragmentManager, "LoopDialog")
        }
    }

    override fun onStartTracking(seekBar: SeekBarView) {
        sliding = true
    }

    override fun onProgressChanged(seekBar: SeekBarView, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            textElapsed.text = formatDuration(PlayingService.stateObservable.duration * progress / SEEK_MAX)
        }
    }

    override fun onStopTracking(seekBar: SeekBarView) {
        sliding = false
        PlayingService.seekTo(seekBar.progress)
    }

    override fun onPageSelected(position: Int) {
        // Swiping the covers plays the track of the page.
        if (position != PlayingService.index) {
            mainActivity?.playFromQueue(position)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onColorFilterChanged(colorFilter: ColorFilter) {
        this.colorFilter = colorFilter
        seekBar.setColorFilter(AbsMainActivity.colorIndex, colorFilter)
        applyFilter(imageShuffle, PlayingService.isShuffle, true, colorFilter)
        applyLoop(imageLoop, PlayingService.loop, true, colorFilter)
    }

    fun onCoverLoaded(position: Int, ref: BitmapRef) {
        if (position == getCurrentPosition() && isBackgroundTintedByCover()) {
            onColorFilterChanged(io.landaria.player.Utils.ColorUtils.createMultiplyFilter(AbsMainActivity.extractCoverColor(ref.bitmap)))
        }
    }

    fun onCoverLoadFailed(position: Int) {
        if (position == getCurrentPosition()) {
            onColorFilterChanged(AbsMainActivity.getColorFilter(position))
        }
    }

    fun isPlaceholderTinted() = ThemeUtils.resolveBoolean(R.attr.playback_placeholder_tinted, activity!!)

    fun isBackgroundTinted() = ThemeUtils.resolveBoolean(R.attr.playback_background_tinted, activity!!)

    fun isBackgroundTintedByCover() = ThemeUtils.resolveBoolean(R.attr.playback_background_tinted_by_cover, activity!!)

    fun getCurrentPosition() = pager.currentItem

    fun isShownToUser() = mainActivity?.isPanelExpanded() == true

    /**
     * 0 keeps the page layout's own cover size.
     */
    fun getFixedCoverSize() = 0

    fun setHintShown(shown: Boolean) {
        hintView?.visibility = if (shown) View.VISIBLE else View.GONE
    }

    fun setAdShown(shown: Boolean) {
        adContainer.visibility = if (shown) View.VISIBLE else View.GONE
    }

    private inner class CoversAdapter : FragmentStatePagerAdapter(childFragmentManager) {
        override fun getCount() = PlayingService.audios.size()

        override fun getItem(position: Int) = AlbumCoverFragment.newInstance(PlayingService.audios.getItem(position) as AbsAudio, position)

        override fun getItemPosition(`object`: Any) = POSITION_NONE
    }

    companion object {
        private const val SEEK_MAX = 2000

        /**
         * Marks a mode button as on, tinted with the filter when colored.
         */
        fun applyFilter(view: ImageView, selected: Boolean, colored: Boolean, filter: ColorFilter?) {
            view.isSelected = selected
            view.colorFilter = if (colored && selected) filter else null
        }

        /**
         * Shows the loop mode as the drawable's level (the Loop ordinal); on when it loops at all.
         */
        fun applyLoop(view: ImageView, loop: Loop, colored: Boolean, filter: ColorFilter?) {
            view.setImageLevel(loop.ordinal)
            applyFilter(view, loop.isActive(), colored, filter)
        }

        /**
         * Blurs the view's background once it is laid out.
         */
        fun applyBlur(view: View) {
            view.post {
                val background = view.background ?: return@post
                if (view.width == 0 || view.height == 0) return@post
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                background.setBounds(0, 0, view.width, view.height)
                background.draw(Canvas(bitmap))
                view.background = BitmapDrawable(view.resources, BitmapBlur.INSTANCE.blur(bitmap, 20, true))
            }
        }

        /**
         * Results of the dialogs opened from a queue row go back to its action controller.
         */
        fun handleActivityResult(controller: ActionController?, requestCode: Int, resultCode: Int, data: Intent?) {
            (controller as? io.landaria.player.Helpers.ActivityResultCallback)?.onActivityResult(requestCode, resultCode, data)
        }
    }
}
