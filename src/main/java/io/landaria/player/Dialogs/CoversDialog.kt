/*
 * Shows a pull-to-refresh dialog that searches cover images for one or more audios, lays the
 * results out in a grid, and applies the one the user taps or picks from the gallery. A search
 * starts from the query box and feeds showCoverGroups, which builds one view per image and hands
 * them to layoutViews for row and column placement. Tapping a loaded cover either reuses a cached
 * image or fetches it through requestCover, and saveImage then stores it for every identifier from
 * forEachAudio. Each path that changes covers ends with notifyImageReload and then dismisses the
 * dialog.
 */
package io.landaria.player.Dialogs

import android.app.Activity
import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScaleTypeDrawable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.reactivex.Completable
import io.landaria.player.Apis.CoversApiService
import io.landaria.player.Apis.models.CoverGroup
import io.landaria.player.App
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.local.LocalAudioHelper
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Helpers.ImagePathData
import io.landaria.player.Helpers.OthersDbHolder
import io.landaria.player.Helpers.ad.AdViews
import io.landaria.player.Helpers.ad.BannerDialogHelper
import io.landaria.player.MainActivity
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.IntentUtils
import io.landaria.player.Utils.MediaUriResolver
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Views.ClickDrawEditText
import io.landaria.player.extensions.toArrayList
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.ResourceBundle

/**
 * Dialog that searches cover images for the given audios and applies the chosen one.
 */
class CoversDialog : PullableDialog(), View.OnClickListener {
    /**
     * Read from the "tracks" argument in onCreate; every later step assumes it holds at least one
     * audio.
     */
    private var audios: List<AbsAudio>? = null
    /**
     * Forwarded unchanged in the reload event so listeners know which list positions to refresh;
     * may be null.
     */
    private var positionList: List<Int>? = null
    private var grid: GridLayout? = null
    private var editText: ClickDrawEditText? = null
    /**
     * Only 2 and 3 are toggled by the columns label; the stored preference overwrites this initial
     * value in onViewCreated.
     */
    private var columnCount = 2
    private var columnsText: TextView? = null
    private var galleryButton: View? = null
    private var checkBox: CheckBox? = null
    /**
     * The checkbox button layer with id content, tinted together with the dialog in
     * applyColorFilter.
     */
    private var contentDrawable: Drawable? = null
    /**
     * The rounding, border and shadow values are resolved from the theme in onActivityCreated and
     * applied to each cover once its image has loaded.
     */
    private var borderSize: Float = 0f
    private var borderColor: Int = 0
    private var cornerRadius: Float = 0.toFloat()
    private var shadowDrawable: Drawable? = null
    private var underlineColumns = false
    private var groupByArtist = false
    private var isTrack = false
    @Volatile
    private var coverGroups: ArrayList<CoverGroup>? = null
    private val bannerHelper = BannerDialogHelper(this)

    override val layoutId: Int
        get() = R.layout.dialog_covers

    override fun getDialogWidth(): Int =
        resources.getDimensionPixelSize(R.dimen.covers_width)

    /**
     * Adds the banner ad height only when the license is Locked, so unlocked users get the plain
     * lyrics height.
     */
    override fun getDialogHeight(): Int =
        resources.getDimensionPixelSize(R.dimen.lyrics_height) + (if (App.instance.license !== ResolvedLicense.Locked) 0 else AdViews.getAdSize(this.requireContext()).getHeightInPixels(requireContext()))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The keys read here match those written by createInstance.
        audios = arguments!!.getParcelableArrayList<AbsAudio>("tracks")!!
        positionList = arguments!!.getIntegerArrayList("positionList")
        isTrack = arguments!!.getBoolean("is_track")
        groupByArtist = arguments!!.getBoolean("is_group_by_artist")
    }

    override fun onSaveInstanceState(outstate: Bundle) {
        super.onSaveInstanceState(outstate)
        // Restored under the same key in onActivityCreated.
        if (coverGroups != null) outstate.putParcelableArrayList("listCoverGroup", coverGroups)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        underlineColumns = ThemeUtils.resolveBoolean(R.attr.dialog_cover_text_column_underline, context!!)

        val preferences = App.preferences
        // Defaults to 3 columns when the user has never toggled the label.
        columnCount = preferences.getInt("column_count", 3)

        checkBox = view.findViewById<View>(R.id.checkBox) as CheckBox
        val firstAudio = audios!![0]
        // The checkbox is hidden unless the dialog was opened for a single track that has an album
        // and whose cover type is not 1; its checked state is still read by forEachAudio.
        if (!isTrack || audios!!.size > 1 || firstAudio.album.isNullOrEmpty() || LocalAudioHelper.getCoverType(firstAudio, groupByArtist) == 1) {
            checkBox!!.visibility = View.GONE
            val frameLayout =
                view.findViewById<View>(R.id.frameContent)
            val params = frameLayout.layoutParams as RelativeLayout.LayoutParams
            // With the checkbox gone, the content frame is anchored above the bottom bar and given
            // the theme's extra bottom margin.
            params.bottomMargin = params.bottomMargin + ThemeUtils.resolveDimension(R.attr.dialog_cover_content_checkbox_hide_margin_bottom, context!!)
            params.addRule(RelativeLayout.ABOVE, R.id.linearBottom)
            frameLayout.layoutParams = params
        } else {

            val existPathTitle = CoverUtils.getTitleCoverPath(firstAudio)
            // Checked by default when the track has no title cover path yet.
            if (existPathTitle == null || existPathTitle.isEmpty()) checkBox!!.isChecked = true
            val buttonDrawable = ThemeUtils.resolveDrawable(R.attr.dialog_cover_checkbox_button, context!!)
            checkBox!!.buttonDrawable = buttonDrawable
            if (buttonDrawable is LayerDrawable) {
                contentDrawable = buttonDrawable.findDrawableByLayerId(R.id.content)
            }
        }

        galleryButton = view.findViewById(R.id.buttonFromGallery)
        galleryButton!!.setOnClickListener(this)

        columnsText = view.findViewById(R.id.textColumns)
        columnsText!!.setOnClickListener(this)
        setColumnsText()

        view.findViewById<View>(R.id.imageTrash).setOnClickListener(this)

        grid = view.findViewById(R.id.grid)
        grid!!.columnCount = columnCount
        grid!!.useDefaultMargins = false

        editText = view.findViewById<View>(R.id.editNewPlaylist) as ClickDrawEditText
        editText!!.setDrawableClickListener(object : ClickDrawEditText.DrawableClickListener {

            override fun onDrawableClick(target: ClickDrawEditText.DrawableClickListener.DrawablePosition) {
                // Only the right-hand drawable starts voice input; its result returns with request
                // code 183.
                if (target === ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
                    try {
                        startActivityForResult(IntentUtils.createSpeechRecognitionIntent("Say something..."), 183)
                    } catch (e: Exception) {
                        ToastUtils.show(R.string.fnct_not_available)
                    }

                }
            }
        })
        editText!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Any of the four keyboard actions runs the search, so it works whatever action
                // the IME shows.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_NEXT) {
                    startSearch()
                    return true
                }

                return false
            }
        })

        bannerHelper.showTopBannerAdIfNeed(view)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        shadowDrawable = ThemeUtils.resolveDrawable(R.attr.dialog_cover_image_shadow, activity!!)
        cornerRadius = ThemeUtils.resolveFloat(R.attr.dialog_cover_image_corners, activity!!)
        borderSize = ThemeUtils.resolveFloat(R.attr.dialog_cover_image_border_size, activity!!)
        // The border colour is resolved only when a border is used, matching the check in
        // CoverImageListener.
        if (borderSize != 0f) borderColor = ThemeUtils.resolveColor(R.attr.dialog_cover_image_border_color, activity!!)

        // A fresh dialog fills the query from the audios and starts loading; a restored one
        // redraws the saved results or loads again when none were saved.
        if (savedInstanceState == null) {
            setSearchTextFromAudios()
            showLoading()
        } else {
            coverGroups = savedInstanceState.getParcelableArrayList("listCoverGroup")
            if (coverGroups != null) {
                // The grid needs its width before the restored covers can be laid out
                grid!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    // Guards against drawing twice if another layout pass fires before the
                    // listener is removed.
                    private var handled = false
                    override fun onGlobalLayout() {
                        if (!handled) {
                            handled = true
                            // layoutViews divides the grid width, which is zero before the first
                            // layout, so drawing waits for this callback.
                            showCoverGroups(coverGroups!!)
                        }
                        grid!!.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                })
            } else {
                showLoading()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 666 is the gallery pick request; any result other than cancel with no URI is reported as
        // a missing image.
        if (resultCode != Activity.RESULT_CANCELED && requestCode == 666) {
            if (data!!.data == null) {
                ToastUtils.show(getString(R.string.error_image_doesnt_exist))
            } else {
                onChooseCover(data)
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 183) {
            // The recognizer's first candidate becomes the query and immediately starts a new
            // search.
            val resultsArray = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)!!
            if (resultsArray.size > 0) {
                editText!!.setText(resultsArray[0])
                startSearch()
            }
        }
    }

    override fun applyColorFilter(filter: ColorFilter?) {
        super.applyColorFilter(filter)
        // The gallery button background is only tinted when the base dialog colours its right
        // button.
        if (isRightButtonColored) {
            val background = galleryButton!!.background
            background?.colorFilter = filter
        }
        contentDrawable?.colorFilter = filter
    }

    override fun onRefreshStarted(view: View?) {
        ResourceBundle.clearCache()

        val query = editText!!.text.toString().trim()
        // An empty query stops the refresh animation, shows an error and reopens the keyboard
        // instead of calling the API.
        if (query.isEmpty()) {
            resetProgress()

            showError(R.string.error, getString(R.string.enter_text_search))
            LyricsDialog.showKeyboard(context, editText!!)
            return
        }

        // For a single audio whose artist equals the query, ignoring case, the audio-specific
        // search is used; any other query does a plain text search.
        val disposable = (if (audios!!.size == 1 && query.equals(audios!![0].artist, true)) {
            CoversApiService
                .searchCoversForAudio(audios!![0])
        } else {
            CoversApiService.searchCovers(query)
        }).applySchedulers()
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe({
                showCoverGroups(it)
            }, { error ->
                setDisposable(null)
                coverGroups = null
                resetProgress()
                grid!!.removeAllViews()
                if (error != null) AppLogger.error(error)
                showError(R.string.error, Errors.getErrorMessage(error))
            })
        // Stored so a later search can cancel this one; showCoverGroups clears it on success.
        setDisposable(disposable)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.buttonFromGallery -> {
                val intent = IntentUtils.createImagePickIntent()
                if (IntentUtils.isIntentResolvable(activity!!, intent)) {
                    startActivityForResult(intent, 666)
                } else {
                    ToastUtils.show(R.string.fnct_not_available)
                }
            }
            R.id.imageTrash -> {
                deleteImage()
                notifyImageReload()
                dismissAllowingStateLoss()
            }
            R.id.textColumns -> {
                // Toggles 3 to 2 and 2 to 3; any other stored value is left as it is.
                if (columnCount == 2) {
                    columnCount = 3
                } else if (columnCount == 3) {
                    columnCount = 2
                }
                App.preferences.edit().putInt("column_count", columnCount).apply()
                val count = grid!!.childCount
                val views = arrayOfNulls<View>(count)
                // Each pass takes child 0, because removing it shifts the rest down, so the array
                // keeps the original order.
                for (i in 0 until count) {
                    views[i] = grid!!.getChildAt(0)
                    grid!!.removeView(views[i])
                }
                grid!!.columnCount = columnCount
                // The same views are placed again with new sizes for the changed column count.
                layoutViews(views)
                setColumnsText()
            }
        }
    }

    private fun showCoverGroups(groups: List<CoverGroup>) {
        // The finished request is dropped and the refresh indicator hidden before redrawing.
        setDisposable(null)
        resetProgress()

        grid!!.removeAllViews()

        // The copy is kept even when nothing was found, so a restored dialog shows the same
        // outcome.
        coverGroups = ArrayList(groups)
        if (!groups.any { it.hasImages() }) {
            showErrorResource(R.string.nothing_found, R.string.cover_not_found)
            return
        }

        errorStub.visibility = View.GONE

        val imageViews = ArrayList<View>()

        for (group in groups) {
            // Titles are added only when there is more than one group and this group has images.
            if (group.hasImages() && groups.size > 1) {
                imageViews.add(TextView(context, null, R.attr.dialog_cover_image_title_style).also { it.text = group.title })
            }

            for (source in group.covers) {
                val theSource = source.source

                for (cover in source.images) {
                    // Each image remembers the numeric source it came from, which requestCover
                    // later needs.
                    imageViews.add(createCoverView(theSource, cover))
                }
            }
        }

        layoutViews(imageViews.toTypedArray())
    }

    private fun forEachAudio(it: (String, AbsAudio, Boolean) -> Unit) {
        // The callback receives an identifier, its audio and an error flag; the checkbox state is
        // passed along with the grouping option.
        CoverUtils.workWithAudioIdentifiers(audios!!, checkBox!!.isChecked, groupByArtist, it)
    }

    private fun layoutViews(views: Array<out View?>) {
        val padding = resources.getDimension(R.dimen.cover_item_padding)
        // Example: a 600 px grid, 3 columns and 8 px padding give 600 / 3 − 16 = 184 px square
        // covers.
        val imageSize = Math.round(grid!!.width / columnCount.toFloat() - padding * 2)

        var column = 0
        var row = 0
        for (item in views) {
            val v = item!!
            // Existing grid params are reused so re-layout after a column change only updates
            // sizes and specs.
            val params = if (v.layoutParams != null) v.layoutParams as GridLayout.LayoutParams else GridLayout.LayoutParams()

            if (v is TextView) {
                // A title closes a partly filled row, then takes a whole row spanning all columns.
                if (column != 0) {
                    row += 1
                    column = 0
                }

                params.rowSpec = GridLayout.spec(row++)
                params.columnSpec = GridLayout.spec(0, columnCount)
            } else if (v is ImageView) {
                params.height = imageSize
                params.width = params.height
                val paddingInt = padding.toInt()
                params.setMargins(paddingInt, paddingInt, paddingInt, paddingInt)

                params.rowSpec = GridLayout.spec(row)
                // Covers fill the current row left to right and wrap once the column index reaches
                // the column count.
                params.columnSpec = GridLayout.spec(column++)
                if (column == columnCount) {
                    row += 1
                    column = 0
                }
            }

            grid!!.addView(v, params)
        }
    }

    /**
     * Attaches to each cover request and turns the view into a clickable, styled cover only when
     * its final image arrives.
     */
    private inner class CoverImageListener(
            private val view: SimpleDraweeView,
            private val url: String,
            private val source: Int
    ) : BaseControllerListener<ImageInfo>() {

        override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
            // Setting the click here means a cover that is still loading or failed cannot be
            // chosen.
            view.setOnClickListener { download() }

            // The loading placeholder and themed background are dropped so only the image with its
            // rounding and shadow remains.
            view.hierarchy.setPlaceholderImage(null)
            view.hierarchy.setBackgroundImage(null as Drawable?)

            val roundingParams = RoundingParams.fromCornersRadius(cornerRadius)
            if (borderSize != 0f) roundingParams.setBorder(borderColor, borderSize)

            view.hierarchy.roundingParams = roundingParams
            view.background = shadowDrawable
        }

        override fun onFailure(id: String, throwable: Throwable?) {
            // Load failures are only reported; the view keeps its loading placeholder and stays
            // unclickable.
            throwable?.let { Errors.reportError(it) }
        }

        private fun download() = downloadCover(url, source)
    }

    private fun createCoverView(source: Int, cover: String): ImageView {
        val view = SimpleDraweeView(activity)
        // No fade, a themed background and a centred loading image are set until the listener
        // swaps them out.
        view.hierarchy.setFadeDuration(0)
        view.hierarchy.setBackgroundImage(ThemeUtils.resolveDrawable(R.attr.dialog_cover_image_background, activity!!))
        view.hierarchy.setPlaceholderImage(ScaleTypeDrawable(ThemeUtils.resolveDrawable(R.attr.dialog_cover_image_loading, activity!!)!!, ScalingUtils.ScaleType.CENTER_INSIDE))
        view.background = null
        val builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(cover))
        // Both caches are disabled for these preview requests.
        builder.disableDiskCache()
        builder.disableMemoryCache()
        val request = builder.build()
        val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setControllerListener(CoverImageListener(view, cover, source))
                .build()
        view.controller = controller
        return view
    }

    private fun onChooseCover(data: Intent) {
        // Builds the thumbnail and preview from the file's bytes, saves them with "none" as the
        // URL, then reloads and closes.
        val onCover = {
            s: String ->
            val coverFromImage = MainActivity.coverFromImage(File(s).readBytes())

            val pathSmall = CoverUtils.getCoverThumbnail(coverFromImage, s, true)
            val pathBig = CoverUtils.getCoverPreview(coverFromImage, s, true)
            val imagePathData = ImagePathData(s, pathSmall, coverFromImage, true, pathBig)

            saveImage("none", imagePathData)
            notifyImageReload()
            dismissAllowingStateLoss()
        }

        // A path counts only when it is non-empty, exists on disk and is an image file.
        val isValidPath = { path: String? -> !path.isNullOrEmpty() && File(path).exists() && FileUtils.isImageFile(path) }

        try {
            val uri = data.data
            var path = uri?.path
            var wasFound = isValidPath(path)
            // When the URI's own path is not usable, the file path is resolved through the content
            // resolver.
            if (!wasFound) {
                path = MediaUriResolver.getImageDataPath(activity!!.contentResolver, uri!!)
                wasFound = isValidPath(path)
            }

            if (wasFound) {
                onCover(path!!)
            } else {
                ToastUtils.show(getString(R.string.error_image_doesnt_exist))
            }
        } catch (e: IllegalArgumentException) {
            ToastUtils.show(e.message)
        } catch (e: IllegalStateException) {
            ToastUtils.show(e.message)
        }

    }

    // Uses the already cached image if there is one, otherwise loads it from the server
    private fun downloadCover(url: String, source: Int) {
        val imagePathData = OthersDbHolder.othersDb.getImagePathData(url)
        // A cached entry is reused only while its file still exists; otherwise the cover is
        // fetched again.
        if (imagePathData != null && File(imagePathData.imageCachedPath).exists()) {
            saveImage(url, imagePathData)
            notifyImageReload()
            dismissAllowingStateLoss()
        } else {
            // The refresh indicator stays on until requestCover's subscriber resets it.
            pullToRefresh.isRefreshing = true
            requestCover(url, source)
        }
    }

    private fun requestCover(url: String, source: Int) {
        CoversApiService
                .getCoverUrl(source, url)
                .flatMapCompletable { s ->
                    val imagePathData = CoverUtils.loadCoverFromUrl(s)
                    if (imagePathData != null) {
                        // Saved with the grid URL, the same value downloadCover queries with,
                        // rather than the resolved address.
                        saveImage(url, imagePathData)
                        Completable.complete()
                    } else {
                        // A failed load becomes an error so the subscriber can show a message and
                        // leave the dialog open.
                        Completable.error(IllegalArgumentException("Error during image creation"))
                    }
                }
                .applySchedulers()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                    resetProgress()
                    notifyImageReload()
                    dismissAllowingStateLoss()
                }, { error ->
                    resetProgress()
                    // On failure the dialog stays open so another cover can be picked.
                    ToastUtils.show(Errors.getErrorMessage(error))
                })
    }

    private fun saveImage(url: String, imagePathData: ImagePathData) {
        val audiosForSave = ArrayList<AbsAudio>()
        // Every identifier updates its cover cache, but only those without an error are written to
        // the database and receive the new cover.
        forEachAudio { identifier, track, error ->
            CoverUtils.updateCoverCache(identifier, coverPath = imagePathData.imageCachedPath, error = error)
            if (!error) {
                OthersDbHolder.othersDb.saveImage(
                        identifier,
                        imagePathData.imageCachedPath,
                        url,
                        imagePathData.isFromGallery,
                        imagePathData.imageHash,
                        imagePathData.imageCachedPreviewPath,
                        imagePathData.imageCachedPlaylistPath
                )
                audiosForSave.add(track)
            }
        }
        CoverUtils.applyCoverToAudios(audiosForSave, imagePathData.imageCachedPath)
    }

    // Deletes the custom covers and resets them to default
    private fun deleteImage() {
        val audiosForRemove = ArrayList<AbsAudio>()
        forEachAudio { identifier, track, error ->
            val isHttp = error || CoverUtils.getAlbumCoverPath(track) != null && CoverUtils.getTitleCoverPath(track) != null

            CoverUtils.updateCoverCache(identifier, error = isHttp)
            // Every audio is collected, whatever its flag, so all of them have their cover
            // cleared.
            audiosForRemove.add(track)
        }
        CoverUtils.applyCoverToAudios(audiosForRemove, null)
    }


    private fun resetProgress() {
        // Posted with a 100 ms delay through the query box's handler, then stops the refresh and
        // hides the pull header.
        editText!!.postDelayed({
            pullToRefresh.isRefreshing = false
            attacher.hideHeaderView()
        }, 100)
    }

    private fun notifyImageReload() {
        val event = ArgsBuilder(".reload_image")
        // The position list may be null, for example when the dialog was built by newInstance.
        event.withIntList("positionList", positionList?.toArrayList())
        EventBus.getDefault().post(event)
    }

    private fun startSearch() {
        // Cancels any running request before loading again, so only the newest query fills the
        // grid.
        cancelLoading()
        showLoading()
    }

    private fun setColumnsText() {
        // For example, with 3 columns the label reads the columns string followed by ": 3".
        val spanny = SpannableString(getString(R.string.columns) + ": " + columnCount)
        if (underlineColumns)
            spanny.setSpan(UnderlineSpan(), 0, spanny.length, 0)
        columnsText!!.text = spanny
    }

    private fun setSearchTextFromAudios() {
        val first = audios!![0]
        var artist: String? = first.artist
        // For a single audio the title takes the album's place in the query.
        var album = if (audios!!.size == 1) first.title else first.album
        var genre: String? = first.genre

        for (i in 1 until audios!!.size) {
            val thatAudio = audios!![i]
            // A field becomes null as soon as any audio differs, so only values shared by all
            // audios remain.
            if (artist != null && artist != thatAudio.artist) artist = null
            if (album != null && album != thatAudio.album) album = null
            if (genre != null && genre != thatAudio.genre) genre = null
        }
        // Prefers the shared artist, then album, then genre; for two tracks by the same artist
        // with different genres the artist is used.
        editText!!.setText(
                if (!TextUtils.isEmpty(artist))
                    artist
                else if (!TextUtils.isEmpty(album))
                    album
                else if (!TextUtils.isEmpty(genre))
                    genre
                else
                    ""
        )
    }

    companion object Factory {


        /**
         * Wraps one audio and passes no position list.
         */
        fun newInstance(audio: AbsAudio, isTrack: Boolean, groupByArtist: Boolean?): CoversDialog {
            return createInstance(arrayListOf(audio), null, isTrack, groupByArtist)
        }

        fun createInstance(audios: ArrayList<AbsAudio>, positionList: ArrayList<Int>?, isTrack: Boolean = false, groupByArtist: Boolean? = null): CoversDialog {
            val fragment = CoversDialog()
            val bundle = Bundle()
            // When no grouping is given, the "sortAlbums_top_check_add" preference decides,
            // defaulting to false.
            bundle.putBoolean("is_group_by_artist", groupByArtist ?: (App.preferences.getBoolean("sortAlbums_top_check_add", false)))
            bundle.putBoolean("is_track", isTrack)

            bundle.putParcelableArrayList("tracks", audios)
            bundle.putIntegerArrayList("positionList", positionList)
            fragment.arguments = bundle
            return fragment
        }
    }

}
