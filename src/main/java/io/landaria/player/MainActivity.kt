package io.landaria.player

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import androidx.appcompat.view.ActionMode
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import io.dropp.player.R
import io.landaria.player.Datas.CoverImageColor
import io.landaria.player.Datas.CoverImageData
import io.landaria.player.Datas.LyricsEncData
import io.landaria.player.Datas.TagEncData
import io.landaria.player.Datas.callbacks.ProgressListener
import io.landaria.player.Datas.listeners.OnActivityEventListener
import io.landaria.player.Datas.listeners.OnListRefreshListener
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Dialogs.PermissionDialog
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.PlaybackFragment
import io.landaria.player.Fragments.QueueFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.CreatePlaylistHelper
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.LandariaBackupAgent
import io.landaria.player.Helpers.SearchBar
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Views.SlidingPanel
import io.landaria.player.vk.api.GeniusWebViewController
import io.reactivex.Maybe
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.security.MessageDigest
import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.id3.AbstractID3v2Tag
import org.jaudiotagger.tag.id3.AbstractTagFrame
import org.jaudiotagger.tag.id3.ID3v1Tag
import org.jaudiotagger.tag.id3.valuepair.ImageFormats
import org.jaudiotagger.tag.id3.valuepair.TextEncoding
import org.jaudiotagger.tag.images.AndroidArtwork
import org.jaudiotagger.tag.reference.PictureTypes
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout

/**
 * The launcher: the side menu, the list pages, the toolbar search and the now-playing and queue
 * panels that slide up from the bottom.
 */
class MainActivity : AbsMainActivity() {

    private val colorFilterCallbacks = mutableSetOf<ColorFilterCallback>()
    private val colorChangeListeners = mutableSetOf<OnColorChangeListener>()
    private val toolbarDoubleClickListeners = mutableListOf<() -> Boolean>()
    // A page sets itself when its view is made and clears it when the view goes; the fragment
    // library may clear it after the next page has set itself, so the page shown stands in then.
    private var listRefreshListener: OnListRefreshListener? = null
        get() = field ?: supportFragmentManager.findFragmentById(R.id.content) as? OnListRefreshListener
    private var activityEventListener: OnActivityEventListener? = null
        get() = field ?: supportFragmentManager.findFragmentById(R.id.content) as? OnActivityEventListener
    private var progressListener: ProgressListener? = null

    @get:JvmName("playbackSlidingPanel")
    lateinit var slidingLayout: SlidingPanel
        private set
    @get:JvmName("queueSlidingPanel")
    lateinit var queueSlidingLayout: SlidingPanel
        private set
    @get:JvmName("playbackFragmentOrNull")
    var playbackFragment: PlaybackFragment? = null
        private set
    var queueFragment: QueueFragment? = null
        private set
    var toolbarHelper: SearchHelper? = null
        private set
    val onLicenseSubject: PublishSubject<Unit> = PublishSubject.create()

    // The web view that the lyrics search runs in (LyricsManager.loadLyricsList)
    val geniusController by lazy { GeniusWebViewController() }
    private var actionMode: ActionMode? = null
    private var stopped = true

    val isAdsShown: Boolean
        get() = adController?.hasListAdView() == true

    val isStatusBarIconsBlack: Boolean
        get() = ThemeUtils.resolveBoolean(android.R.attr.windowLightStatusBar, this)

    override fun getLayoutResId() = R.layout.activity_main

    override fun initViews(bundle: Bundle?) {
        super.initViews(bundle)
        layoutInflater.inflate(R.layout.main_panels, findViewById<ViewGroup>(R.id.relativeContainer), true)
        slidingLayout = findViewById(R.id.playbackSlidingLayout)
        queueSlidingLayout = findViewById(R.id.queueSlidingLayout)
        val collapsedHeight = ThemeUtils.resolveDimension(R.attr.control_height, this)
        slidingLayout.collapsedHeight = collapsedHeight
        queueSlidingLayout.collapsedHeight = 0
        val fm = supportFragmentManager
        if (bundle == null) {
            fm.beginTransaction()
                    .replace(R.id.fragmentPlayback, PlaybackFragment(), "PlaybackFragment")
                    .replace(R.id.fragmentQueue, QueueFragment(), "QueueFragment")
                    .commitNow()
        }
        playbackFragment = fm.findFragmentByTag("PlaybackFragment") as PlaybackFragment?
        queueFragment = fm.findFragmentByTag("QueueFragment") as QueueFragment?
        queueSlidingLayout.setOnStateChangeListener { expanded ->
            queueFragment?.setScrollTracking(expanded)
            if (expanded) queueFragment?.initListView()
        }
        toolbar?.setOnClickListener { toolbarDoubleClickListeners.any { it() } }
        bindPlayingService()
        if (bundle == null) {
            // The default page of the side menu, or the one another screen asked for.
            menuFragment.selectItem(intent.getIntExtra("itemId", menuFragment.selectedItemId), true)
        }
        CreatePlaylistHelper.subscribeResult(this, CreatePlaylistCallback(this)())
        handler.post(InitViewsRunnable(this))
        // Ads go under the list, placed as on the equalizer screen, once the licence check finds it locked
        bannerContainer = findViewById(if (ThemeUtils.isTablet()) R.id.relativeContainer else R.id.viewAnim)
        MainPackageLicenseChecker(this).check(null)
        checkStoragePermissionAndScan()
    }

    /** Storage access was denied: the permission dialog explains it and asks again, and a grant scans. */
    private fun askStoragePermission() {
        PermissionDialog.newInstance(requestCodeWriteStorage()).setGrantedAction(::rescan).show(supportFragmentManager, "PermissionDialog")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == requestCodeWriteStorage()) if (hasStoragePermission()) rescan() else askStoragePermission()
    }

    override fun onCreate(bundle: Bundle?) {
        // Each start of the launcher is a session: ads and dialogs wait for the session their config names.
        if (bundle == null) App.preferences.edit().putInt("session_num", App.preferences.getInt("session_num", 0) + 1).apply()
        super.onCreate(bundle)
        // The first start shows the theme picker, which opens this screen again when it closes.
        if (App.preferences.getBoolean("need_to_show_pick_theme", true)) {
            startActivity(Intent(this, io.landaria.player.Activities.PickThemeActivity::class.java).putExtra("on_close_to_list", true))
            finish()
        } else if (bundle == null && !hasStoragePermission())
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCodeWriteStorage())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.action == ".menu_item") {
            menuFragment.selectItem(intent.getIntExtra("itemId", menuFragment.selectedItemId), true)
            closeMenu()
        }
    }

    override fun onStart() {
        super.onStart()
        stopped = false
        isActivityStarted = true
    }

    override fun onResume() {
        super.onResume()
        inForeground = true
        isActive = true
    }

    override fun onPause() {
        super.onPause()
        inForeground = false
    }

    override fun onStop() {
        super.onStop()
        // The settings and playlists that the backup holds change while the main screen is in use.
        LandariaBackupAgent.requestBackup(this)
        stopped = true
        isActivityStarted = false
    }

    override fun onDestroy() {
        isActive = false
        super.onDestroy()
    }

    override fun onBackPressed() {
        when {
            queueSlidingLayout.isExpanded() -> queueSlidingLayout.collapse()
            slidingLayout.isExpanded() -> slidingLayout.collapse()
            getSlidingMenu().isMenuShowing -> closeMenu()
            activityEventListener?.onBackPressed() == true -> {}
            else -> super.onBackPressed()
        }
    }

    override fun addColorFilterCallback(callback: ColorFilterCallback) {
        colorFilterCallbacks.add(callback)
    }

    override fun removeColorFilterCallback(callback: ColorFilterCallback) {
        colorFilterCallbacks.remove(callback)
    }

    fun addColorChangeListener(listener: OnColorChangeListener) {
        colorChangeListeners.add(listener)
    }

    fun removeColorChangeListener(listener: OnColorChangeListener) {
        colorChangeListeners.remove(listener)
    }

    fun setListRefreshListener(listener: OnListRefreshListener?) {
        listRefreshListener = listener
    }

    fun setActivityEventListener(listener: OnActivityEventListener?) {
        activityEventListener = listener
    }

    fun setProgressListener(listener: ProgressListener?) {
        progressListener = listener
    }

    fun addToolbarDoubleClickListener(listener: () -> Boolean) {
        toolbarDoubleClickListeners.add(listener)
    }

    fun removeToolbarDoubleClickListener(listener: () -> Boolean) {
        toolbarDoubleClickListeners.remove(listener)
    }

    override fun reloadImages(p: ArrayList<Int>?) {
        super.reloadImages(p)
        listRefreshListener?.onNeedToRefresh(true, true, null, p)
    }

    override fun onLicenseResolved(r: io.landaria.player.Datas.enums.ResolvedLicense) {
        super.onLicenseResolved(r)
        if (!io.landaria.player.Datas.enums.LicenseChecker.isLicensed(r)) initAdController()
        activityEventListener?.onLicenseResolved(r)
    }

    // Pages

    fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss()
        closeMenu()
    }

    fun openFragment(fragment: Fragment, addToBackStack: Boolean, closeMenu: Boolean, clearBackStack: Boolean) {
        val fm = supportFragmentManager
        if (clearBackStack) {
            fm.popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        val transaction = fm.beginTransaction().replace(R.id.content, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
        if (closeMenu) closeMenu()
    }

    fun initViews(fragment: Fragment) {
        showFragment(fragment)
    }

    fun menuFragment() = menuFragment

    fun adController() = adController

    fun toolbar() = toolbar

    fun handler() = handler

    fun actionBarView(): View? = toolbar

    fun actionBarTop() = toolbar?.top ?: 0

    fun actionBarBottom() = toolbar?.bottom ?: 0

    fun showActionBar() {
        showShadow()
        scrollActionBar(false)
    }

    fun scrollActionBar(animate: Boolean = true) {
        val toolbar = toolbar ?: return
        if (animate) toolbar.animate().translationY(0f) else toolbar.translationY = 0f
    }

    fun setToolbarShadowVisibility(visibility: Int?) {
        setShadowVisibility(visibility)
    }

    fun updateMenuState(state: AbsState<*>, force: Boolean = false) {
        menuFragment.selectItemByState(state, force)
    }

    /**
     * A page created while a scan runs shows its refresh until the finished scan reloads it.
     */
    fun onListFragmentCreated() {
        if (io.landaria.player.Tasks.MediaScanTask.isRunning()) listRefreshListener?.onShow()
    }

    /** The finished scan reloads the shown page, which then stops its refresh. */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onScanFinishedReload(m: io.landaria.player.Datas.events.ScanFinishedEvent) {
        (listRefreshListener as? AbsListFragment<*, *, *>)?.setRefreshing(false)
        listRefreshListener?.onNeedToRefresh(false, false)
    }

    fun shouldClipList(list: AbsListView, adapter: Any?) = list.childCount > 0 && adapter != null && list.getChildAt(0).top < actionBarBottom()

    fun shouldSkipListAnimation() = powerSaving || !powerAnimations

    fun setupPullToRefresh(fragment: AbsListFragment<*, *, *>, layout: PullToRefreshLayout) {
        attachPullToRefresh(fragment, layout)
    }

    /**
     * A progress circle in the theme's accent for the list's update button container.
     */
    fun createWaitIndicator(group: ViewGroup): Pair<View, Drawable?> {
        val view = android.widget.ProgressBar(this)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Pair(view, view.indeterminateDrawable)
    }

    fun currentActionMode() = actionMode

    override fun onSupportActionModeStarted(mode: ActionMode) {
        super.onSupportActionModeStarted(mode)
        actionMode = mode
        hookActionMode(mode)
    }

    override fun onSupportActionModeFinished(mode: ActionMode) {
        super.onSupportActionModeFinished(mode)
        actionMode = null
    }

    fun isInBackground() = !inForeground

    fun isStopped() = stopped

    // Empty when the activity has no ad controller
    fun <T : Any> withAdController(action: (io.landaria.player.Helpers.ad.AdController) -> T): Maybe<T> =
            Maybe.fromCallable { adController?.let(action) }

    val purchaseChecker by lazy { GooglePlayPurchaseChecker.create(this) }

    // Search

    fun searchHelper() = toolbarHelper

    fun startSearch(text: String?) {
        if (toolbarHelper == null) {
            toolbarHelper = SearchHelper(SearchBar(toolbar!!, this))
        }
        text?.let { toolbarHelper!!.bar.setText(it) }
    }

    fun setSearchText(text: String?) {
        if (text != null && text != toolbarHelper?.text) toolbarHelper?.bar?.setText(text)
    }

    // Leaving the search results page ends the search: the toolbar's field goes too.
    fun resetSearch() = closeSearch()

    fun closeSearch() {
        toolbarHelper?.let {
            it.hideKeyboard()
            it.bar.removeFromToolbar()
        }
        toolbarHelper = null
    }

    /**
     * The toolbar's search field, as the list pages use it.
     */
    class SearchHelper(val bar: SearchBar) {
        // The results page's text listener and a list page's query listener are kept apart, so a
        // page that goes clears only its own.
        private var textChangedListener: ((android.text.Editable?) -> Unit)? = null
        private var queryChangedListener: ((String?) -> Unit)? = null

        init {
            bar.setTextChangedListener { textChangedListener?.invoke(it); queryChangedListener?.invoke(it?.toString()) }
        }

        val text: String
            get() = bar.getText()
        val searchEdit: android.widget.EditText
            get() = bar.getSearchEdit()

        fun expand() = bar.showKeyboard()

        fun showKeyboard() = bar.showKeyboard()

        fun hideKeyboard() = bar.hideKeyboard()

        fun setTextChangedListener(listener: (android.text.Editable?) -> Unit) {
            textChangedListener = listener
        }

        fun setOnQueryChangedListener(listener: ((String?) -> Unit)?) {
            queryChangedListener = listener
        }
    }

    // Playback and queue

    fun getPlaybackFragment() = playbackFragment

    fun playbackFragment() = playbackFragment

    fun getQueueSlidingLayout() = queueSlidingLayout

    fun getSlidingLayout() = slidingLayout

    fun slidingPanel() = slidingLayout

    fun isPanelExpanded() = slidingLayout.isExpanded()

    fun showPlayer() {
        slidingLayout.expand()
    }

    fun getNoCoverResId() = R.drawable.fallback_cover

    fun refreshPlaybackViews() {
        playbackFragment?.refresh()
        queueFragment?.refresh(true, false, true)
    }

    fun restoreTrackScroll() {
        queueFragment?.refresh(true, false, false)
    }

    fun onPlaylistChanged() {
        refreshPlaybackViews()
    }

    fun onCurrentItemClick() {
        queueSlidingLayout.collapse()
    }

    /**
     * Makes audios the playing list and loads the track at index; seek is the start offset in ms.
     */
    fun playAudios(audios: AbsAudios<*>, index: Int, searchPlaying: Boolean, playOnSelect: Boolean?, showPlayer: Boolean, seek: Int = 0, refreshQueue: Boolean = true) {
        playOnSelect?.let { PlayingService.playOnSelect = it }
        PlayingService.audios = audios
        PlayingService.index = index
        loadTrack(index, seek)
        if (showPlayer) showPlayer()
        if (refreshQueue) refreshPlaybackViews()
    }

    fun startPlayback(audios: AbsAudios<*>, index: Int, searchPlaying: Boolean, playOnSelect: Boolean?, showPlayer: Boolean, seek: Int = 0) {
        playAudios(audios, index, searchPlaying, playOnSelect, showPlayer, seek)
    }

    /**
     * Plays the audios when the library has them, or scans the storage first.
     */
    fun startScanOrPlay(audios: AbsAudios<*>, index: Int, searchPlaying: Boolean, found: Boolean, showPlayer: Boolean) {
        if (found && audios.size() > 0) {
            playAudios(audios, index, searchPlaying, true, showPlayer)
        } else {
            rescan()
        }
    }

    fun playFromQueue(position: Int) {
        loadTrack(position)
    }

    fun playItem(position: Int) {
        playFromQueue(position)
    }

    fun playTrack(position: Int) {
        PlayingService.playOnSelect = true
        playFromQueue(position)
    }

    fun playPause() {
        sendToPlayingService(".play")
    }

    private fun loadTrack(index: Int, seek: Int = 0) {
        startService(Intent(this, PlayingService::class.java).setAction(".load").putExtra("index_track", index).putExtra("Landaria.CurTime", seek))
    }

    fun playNext(list: List<AbsAudio>) {
        editQueue(PlayNextAction(list))
    }

    fun playLater(list: List<AbsAudio>) {
        editQueue(PlayLaterAction(list))
    }

    /**
     * Changes the playing list in place, saves it as the playing state's queue and refreshes the queue panel.
     */
    fun editQueue(action: (AbsAudios<*>) -> Unit) {
        action(PlayingService.audios)
        PlayingService.playingState.run { saveQueue(PlayingService.audios); saveState(false) }
        queueFragment?.refresh(true, false, true)
    }

    fun runOnQueue(action: (AbsAudios<*>) -> Unit) {
        editQueue(action)
    }

    fun saveQueueAsPlaylist() {
        val audios = PlayingService.audios
        CreatePlaylistHelper.showCreatePlaylistDialog(supportFragmentManager, (0 until audios.size()).map { audios.getItem(it) as AbsAudio })
        CreatePlaylistHelper.subscribeResult(this, CreatePlaylistCallback(this)())
    }

    fun saveAsPlaylist() {
        saveQueueAsPlaylist()
    }

    /**
     * The licence check at start: the purchases the billing reports resolve the player's licence.
     */
    class MainPackageLicenseChecker(val mainActivity: MainActivity) {
        fun check(previousError: String?) {
            mainActivity.purchaseChecker.loadSkuDetails(listOf("dropp_premium"))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(MainPackageLicenseCheckerInApp(this, previousError), ErrorLogger)
        }
    }

    companion object {
        // Tag calls: the file's tags are read and written through jaudiotagger
        val mainHelper = MainHelper

        // [0] track, [1] year, [2] duration in seconds, [3] bitrate in kbps, [4] sample rate
        fun getTrackInfo(path: String): IntArray {
            val audioFile = readAudioFile(path) ?: return IntArray(5)
            val tag = audioFile.tag
            val header = audioFile.audioHeader
            return intArrayOf(tag?.getFirst(FieldKey.TRACK)?.toIntOrNull() ?: 0, tag?.getFirst(FieldKey.YEAR)?.take(4)?.toIntOrNull() ?: 0,
                    header.trackLength, header.bitRateAsNumber.toInt(), header.sampleRateAsNumber)
        }

        fun updateFileTags(path: String, title: String?, artist: String?, album: String?, genre: String?, comment: String?,
                           year: Int, track: Int) = writeTag(path) {
            it.setText(FieldKey.TITLE, title)
            it.setText(FieldKey.ARTIST, artist)
            it.setText(FieldKey.ALBUM, album)
            it.setText(FieldKey.GENRE, genre)
            it.setText(FieldKey.COMMENT, comment)
            it.setText(FieldKey.YEAR, if (year > 0) year.toString() else null)
            it.setText(FieldKey.TRACK, if (track > 0) track.toString() else null)
        }

        // Empty lyrics remove the lyrics from the tag
        fun saveLyricsToTag(path: String, lyrics: String) = writeTag(path) { it.setText(FieldKey.LYRICS, lyrics) }

        // An empty image removes the cover from the tag
        fun writeTagCover(path: String, image: ByteArray) = writeTag(path) {
            it.deleteArtworkField()
            if (image.isNotEmpty()) it.setField(AndroidArtwork().apply {
                binaryData = image
                mimeType = ImageFormats.getMimeTypeForBinarySignature(image)
                pictureType = PictureTypes.DEFAULT_ID
            })
        }

        // The image's hash: the hex MD5 of its bytes
        fun coverFromImage(image: ByteArray) = MessageDigest.getInstance("MD5").digest(image).joinToString("") { "%02x".format(it) }

        fun getDominantColor(bitmap: Bitmap) = CoverImageColor.extractColors(bitmap)?.colors?.get(0) ?: Color.BLACK

        // The cover image in a music folder: one named cover, folder, front or albumart first, else the first image
        fun coverPath(folder: String): String? {
            val images = File(folder).listFiles { file -> file.isFile && FileUtils.isImageFile(file.path) } ?: return null
            return (images.firstOrNull { file -> coverNames.any { file.name.startsWith(it, true) } } ?: images.firstOrNull())?.path
        }

        private val coverNames = arrayOf("cover", "folder", "front", "albumart")

        private fun readAudioFile(path: String): AudioFile? = try {
            AudioFileIO.read(File(path))
        } catch (e: Exception) {
            AppLogger.error("Can't read the tags of $path", e)
            null
        }

        private fun writeTag(path: String, edit: (Tag) -> Unit) = try {
            val audioFile = AudioFileIO.read(File(path))
            edit(audioFile.tagAndConvertOrCreateAndSetDefault)
            audioFile.commit()
            true
        } catch (e: Exception) {
            AppLogger.error("Can't write the tags of $path", e)
            false
        }

        private fun Tag.setText(key: FieldKey, text: String?) = if (text.isNullOrEmpty()) deleteField(key) else setField(key, text)

        // 2 for text stored as ISO-8859-1, which the tags charset setting may re-read; 0 for the rest
        private fun Tag.encodingOf(key: FieldKey) = when (this) {
            is ID3v1Tag -> 2
            is AbstractID3v2Tag -> if ((getFirstField(key) as? AbstractTagFrame)?.body?.textEncoding == TextEncoding.ISO_8859_1) 2 else 0
            else -> 0
        }

        private fun Tag.text(key: FieldKey) = getFirst(key)?.takeIf { it.isNotEmpty() }

        private var inForeground = false
        private var coldStart = true

        @JvmStatic
        var isActive = false
            private set

        @JvmStatic
        var isActivityStarted = false
            private set

        val isSessionActive: Boolean
            get() = isActive

        const val PROMO_KEY = "promo_status"
        const val CODE_KEY = "promo_code"
        const val CODE_VALUE_KEY = "promo_code_value"
        const val KEY_LICENSE_STATUS = "license_status"
        const val KEY_IS_LICENSE_EXISTS = "license_exists"
        const val LICENSE_STATUS = KEY_LICENSE_STATUS
        const val LICENSE_CHECK_ACCOUNT_NAME = "license_account_name"

        @JvmStatic
        fun getOkKey() = KEY_LICENSE_STATUS

        @JvmStatic
        fun getLicenseCodeKey() = "license_code"

        @JvmStatic
        fun getLastCodeKey() = getLicenseCodeKey()

        @JvmStatic
        fun licenseKey() = KEY_LICENSE_STATUS

        @JvmStatic
        fun isInForeground() = inForeground

        @JvmStatic
        fun getPurchaseChecker(activity: MainActivity) = activity.purchaseChecker

        /**
         * True only for the first list shown since the process started.
         */
        @JvmStatic
        fun isColdStart(): Boolean {
            val result = coldStart
            coldStart = false
            return result
        }

        @JvmStatic
        fun daysToMillis(days: Int) = days * 24L * 60 * 60 * 1000

        /**
         * The secrets below are not in the sources: they stay empty, and nothing they guard opens.
         */
        @JvmStatic
        fun cipherKey() = ""

        @JvmStatic
        fun playerLock() = ""

        @JvmStatic
        fun themesLock() = ""
    }

    // Fills the data holders of Datas from a file's tags and from images
    object MainHelper {
        fun fillTagData(path: String, data: TagEncData, isFirstPass: Boolean) {
            val audioFile = readAudioFile(path) ?: return
            data.duration = audioFile.audioHeader.trackLength
            data.bitrate = audioFile.audioHeader.bitRateAsNumber.toInt()
            val tag = audioFile.tag ?: return
            data.title = tag.text(FieldKey.TITLE)
            data.artist = tag.text(FieldKey.ARTIST)
            data.album = tag.text(FieldKey.ALBUM)
            data.genre = tag.text(FieldKey.GENRE)
            data.comment = tag.text(FieldKey.COMMENT)
            data.encTitle = tag.encodingOf(FieldKey.TITLE)
            data.encArtist = tag.encodingOf(FieldKey.ARTIST)
            data.encAlbum = tag.encodingOf(FieldKey.ALBUM)
            data.encGenre = tag.encodingOf(FieldKey.GENRE)
            data.encComment = tag.encodingOf(FieldKey.COMMENT)
        }

        fun fillLyrics(path: String, data: LyricsEncData) {
            val tag = readAudioFile(path)?.tag ?: return
            data.lyrics = tag.text(FieldKey.LYRICS)
            data.encLyrics = tag.encodingOf(FieldKey.LYRICS)
        }

        fun fillCoverData(path: String, data: CoverImageData) {
            val image = readAudioFile(path)?.tag?.firstArtwork?.binaryData ?: return
            data.imageData = image
            data.imageHash = coverFromImage(image).toByteArray()
        }

        // The bitmap's colours, most frequent first, each with its pixel count
        fun fillCoverColors(bitmap: Bitmap, data: CoverImageColor) {
            val pixels = IntArray(COLOR_SAMPLE_SIZE * COLOR_SAMPLE_SIZE)
            Bitmap.createScaledBitmap(bitmap, COLOR_SAMPLE_SIZE, COLOR_SAMPLE_SIZE, true)
                    .getPixels(pixels, 0, COLOR_SAMPLE_SIZE, 0, 0, COLOR_SAMPLE_SIZE, COLOR_SAMPLE_SIZE)
            // Colours are counted with 4 bits a channel, so near shades count as one
            val counts = pixels.filter { Color.alpha(it) >= 128 }.groupingBy { it and 0xF0F0F0 or 0xFF080808.toInt() }.eachCount()
                    .entries.sortedByDescending { it.value }.take(COLOR_COUNT)
            data.colors = counts.map { it.key }.toIntArray()
            data.colorCount = counts.map { it.value }.toIntArray()
        }

        fun createFile(content: String, file: File) = try {
            file.writeText(content)
            true
        } catch (e: Exception) {
            AppLogger.error("Can't create $file", e)
            false
        }

        private const val COLOR_SAMPLE_SIZE = 32
        private const val COLOR_COUNT = 16
    }
}
