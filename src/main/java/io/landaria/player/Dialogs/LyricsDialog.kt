/*
 * Shows a pull-to-refresh dialog that looks up lyrics for one track, lists the candidates and lets
 * the user pick, edit, save or delete them, next to a small player with play/pause and a seek bar
 * for the same track. A refresh builds up to two load sources (audio-file lyrics merged with saved
 * lyrics, and a query search) and merges them into one stream. Each arriving list is added as
 * collapsed rows, or shown at once as one editable first row when it is the only text found.
 * lyricsItems and the children of lyricsContainer are kept in the same order, so one index names
 * the same entry in both. Writes go through requestFolderAccess, which may park them until
 * onActivityResult returns from the folder chooser, while playback progress is polled by a
 * background thread that posts to progressHandler between onStart and onStop.
 */
package io.landaria.player.Dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.dropp.player.R
import io.marketing.dialogs.MarketingDialogUtils
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.landaria.player.AbsMainActivity
import io.landaria.player.MainActivity
import io.landaria.player.App
import io.landaria.player.Datas.DataViewModel
import io.landaria.player.Datas.callbacks.ProgressListener
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.enums.LicenseChecker
import io.landaria.player.Datas.lyrics.LyricsData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Fragments.equalizer.AbsEqFragment
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Helpers.AppLogger as Logger
import io.landaria.player.Helpers.actioncontroller.MultipleActionLocalController
import io.landaria.player.Helpers.ad.BannerDialogHelper
import io.landaria.player.Helpers.ad.AdViews
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.CrashReporter
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.IntentUtils
import io.landaria.player.Utils.LyricsManager
import io.landaria.player.Utils.SystemUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.Views.ClickDrawEditText

import java.util.concurrent.Callable

/**
 * Acts as its own seek bar, playback progress and click listener; the view fields below are filled
 * in onViewCreated and read with !! afterwards, so they must not be used before that call.
 */
class LyricsDialog : PullableDialog(), SeekBar.OnSeekBarChangeListener, ProgressListener, View.OnClickListener {

    /**
     * True while the user drags the seek bar, so updateProgressView leaves the bar and time texts
     * alone instead of moving the thumb under the finger.
     */
    private var isSeeking = false

    private var audio: AbsAudio? = null
    /**
     * Position handed to playTrack or playFromList when play is tapped and this dialog's track is
     * not the current one.
     */
    private var trackIndex = 0
    private var isAudioFromList = false
    private var lyricsContainer: LinearLayout? = null
    private lateinit var inflater: LayoutInflater
    private var searchEdit: ClickDrawEditText? = null
    private var playPauseView: View? = null
    private var currentTimeText: TextView? = null
    private var totalTimeText: TextView? = null
    private var seekBar: SeekBar? = null
    private var trashImage: ImageView? = null
    private var editImage: ImageView? = null
    private var saveButton: Button? = null
    private var addLyricsButton: Button? = null
    private var savedSourceText: TextView? = null

    /**
     * Query of the last load; written by buildLoadSources, saved in onSaveInstanceState and put
     * back into the search field on restore.
     */
    private var currentRequest: String? = null
    /**
     * Theme flag read in onViewCreated; when set, applyColorFilter also tints the seek bar.
     */
    private var coloredProgress = false

    /**
     * Polling thread started by startProgressThread; null, or interrupted, means a new one may be
     * started.
     */
    private var progressThread: Thread? = null

    @SuppressLint("HandlerLeak")
    private inner class ProgressHandler : Handler() {
        /**
         * Ignores the message contents: any message just refreshes the time texts and seek bar on
         * the handler's thread, and the polling thread sends one about every 100 ms.
         */
        override fun handleMessage(msg: Message) {
            updateProgressView()
        }
    }

    private val progressHandler = ProgressHandler()

    /**
     * Stays 0 except below KitKat, where it becomes extra bottom padding on collapsed lyrics rows.
     */
    private var bottomMargin = 0
    /**
     * Set after a delete so the next buildLoadSources searches defaultQuery instead of the field
     * text, and then cleared there.
     */
    private var needReload = false
    /**
     * Identifier from LyricsManager set in onCreate; first query, cache key and reload query.
     */
    private var defaultQuery: String? = null

    /**
     * Cleared by cancelLoading; the main load itself is held through setDisposable.
     */
    private var refreshSubscription: Disposable? = null
    private var currentLyrics: String? = null
    /**
     * Holds whichever doAsync call ran last; each call replaces it, and onDestroyView disposes it.
     */
    private var loadSubscription: Disposable? = null

    /**
     * Write kept by requestFolderAccess while the folder chooser is open; run and cleared when
     * request 373 returns.
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * Number of load notifications still expected; set from the source count in
     * buildLoadObservable and decremented by doOnEach, so 0 marks the last one.
     */
    private var pendingCount = 0

    /**
     * Once true, showLyricsAt no longer replaces the rows; onRefreshStarted resets it.
     */
    private var isLyricsShown = false

    private var lyricsManager: LyricsManager? = null
    /**
     * Mirrors lyricsContainer's children in order; after showLyricsAt it holds exactly the one
     * shown entry, which the save button edits as item 0.
     */
    private val lyricsItems = mutableListOf<LyricsData>()
    /**
     * Base height from dimens; with a Locked license it grows by twice the ad height, for example
     * 400 px plus 2 × 50 px gives 500 px.
     */
    override fun getDialogHeight() = resources.getDimensionPixelSize(R.dimen.lyrics_height) + if (App.instance.license == ResolvedLicense.Locked) AdViews.getAdSize(requireContext()).getHeightInPixels(requireActivity()) * 2 else 0

    override fun getDialogWidth() = resources.getDimensionPixelSize(R.dimen.covers_width)

    override val layoutId = R.layout.dialog_lyrics

    /**
     * Besides the base class loading, drops the refresh subscription so its callbacks no longer
     * reach the views.
     */
    override fun cancelLoading() {
        super.cancelLoading()
        refreshSubscription?.dispose()
        refreshSubscription = null
    }

    /**
     * Only successful results are handled; any other result code leaves the dialog unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                183 -> {
                    // Request 183 is the speech search started from the search field's right
                    // drawable; the first recognized phrase becomes the query and a new load
                    // starts.
                    val matches = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

                    if (matches.size > 0) {
                        searchEdit!!.setText(matches[0])
                        showLoading()
                        onRefreshStarted(null)
                    }
                }
                // Request 373 is the folder-access request from requestFolderAccess; a parked
                // action wins, else the task described in the chooser's bundle is rebuilt by
                // handleSaveTask.
                373 -> {
                    val folder = FoldersChooserDialog.getSdCardResult(data, this)
                    if (resultCode == Activity.RESULT_OK && folder != null) {
                        val action = pendingAction
                        if (action != null) {
                            action()
                        } else {
                            handleSaveTask(folder.bundle)
                        }
                    }
                    // Cleared even when no folder came back, so a stale write cannot run on a
                    // later result.
                    pendingAction = null
                }
            }
        }
    }

    /**
     * Buttons are tinted only when the theme marks the right button as colored; the play/pause
     * background is always tinted.
     */
    override fun applyColorFilter(cf: ColorFilter?) {
        super.applyColorFilter(cf)
        if (coloredProgress) {
            AbsEqFragment.setThumbColor(seekBar!!, cf, false)
        }

        if (isRightButtonColored) {
            saveButton!!.background?.colorFilter = cf
            addLyricsButton!!.background?.colorFilter = cf
        }

        playPauseView!!.background?.colorFilter = cf
    }

    /**
     * Resets the list and loading state, then subscribes to the merged sources; each emitted list
     * either shows its single text directly or is added as rows, and doFinally decides what is
     * left on screen.
     */
    override fun onRefreshStarted(view: View?) {
        isLyricsShown = false
        hideErrorView()
        cancelLoading()
        showLoading()

        setControlsVisible(false)

        lyricsContainer!!.removeAllViews()
        lyricsItems.clear()

        // Kept outside the chain so doFinally can tell an error from an empty result; errors from
        // the sources are turned into empty lists, so only other failures land here.
        var loadError: Throwable? = null
        setDisposable(buildLoadObservable()
                .applySchedulers()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .doFinally {
                    // No rows at the end: a recorded error is reported through onError, otherwise
                    // the nothing-found message asks the user to pull again.
                    if (lyricsContainer!!.childCount == 0) {
                        val error = loadError
                        if (error != null) {
                            onError(error)
                        } else {
                            showError(R.string.nothing_found, getString(R.string.pull_to_refresh))
                        }
                    } else if (lyricsContainer!!.childCount == 1) {
                        // Exactly one row at the end is taken as the chosen text and written
                        // through lyricsManager on a background thread.
                        doAsync({
                            lyricsManager!!.setLyrics(lyricsItems[0])
                        })()
                    }
                    hideLoadingDelayed()
                }
                .doOnEach {
                    // Runs before the subscriber for every notification, completion included; with
                    // two sources, the first list leaves 1 and the second leaves 0.
                    pendingCount--
                }
                .subscribe({ lyrics: List<LyricsData> ->
                    if (lyrics.isNotEmpty()) {
                        // The direct show needs the last pending notification, no rows yet and one
                        // text; for example search returning one hit after audio and cache gave
                        // nothing.
                        if (pendingCount == 0 && lyricsContainer!!.childCount == 0 && lyrics.size == 1) {
                            showLyricsAt(lyrics[0], 0)
                        } else {
                            addLyricsItems(lyrics)
                        }
                    }
                }, { e: Throwable ->
                    loadError = e
                    Logger.error("Error during get data", e)
                }))
    }

    /**
     * Binds views and listeners, then prefills rows from the cached search results for the default
     * query before any load starts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lyricsContainer = view.findViewById<View>(R.id.linearContainer) as LinearLayout
        val scrollView: ScrollView = view.findViewById<View>(R.id.scrollView) as ScrollView
        searchEdit = view.findViewById<View>(R.id.editNewPlaylist) as ClickDrawEditText
        playPauseView = view.findViewById(R.id.imagePlayPause)
        currentTimeText = view.findViewById<View>(R.id.textCurrent) as TextView
        totalTimeText = view.findViewById<View>(R.id.textTotal) as TextView
        seekBar = view.findViewById<View>(R.id.seekBar) as SeekBar
        trashImage = view.findViewById<View>(R.id.imageTrash) as ImageView
        trashImage!!.setOnClickListener(this)
        editImage = view.findViewById<View>(R.id.imageEdit) as ImageView
        editImage!!.setOnClickListener(this)
        saveButton = view.findViewById<View>(R.id.buttonSave) as Button
        saveButton!!.setOnClickListener(this)
        addLyricsButton = view.findViewById<View>(R.id.buttonAddLyrics) as Button
        addLyricsButton!!.setOnClickListener(this)
        savedSourceText = view.findViewById<View>(R.id.textSavedSource) as TextView

        playPauseView!!.setOnClickListener(this)
        seekBar!!.setOnSeekBarChangeListener(this)
        // The bar works on a 0..2000 scale; updateProgressView maps played seconds onto it.
        seekBar!!.max = 2000

        searchEdit!!.setDrawableClickListener(object : ClickDrawEditText.DrawableClickListener {
            override fun onDrawableClick(target: ClickDrawEditText.DrawableClickListener.DrawablePosition) {
                if (target == ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
                    try {
                        // A failure to start speech recognition, for example no recognizer
                        // installed, is shown as a toast instead of crashing.
                        startActivityForResult(
                                IntentUtils.createSpeechRecognitionIntent("Say something..."),
                                183
                        )

                    } catch (e: Exception) {
                        ToastUtils.show(R.string.fnct_not_available)

                    }

                }
            }

        })
        // Search, Done, Go and Next all start a search and consume the event; other actions fall
        // through to the default handling.
        searchEdit!!.setOnEditorActionListener(TextView.OnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                startSearch()

                return@OnEditorActionListener true
            }

            false
        })
        coloredProgress = ThemeUtils.resolveBoolean(R.attr.dialog_download_progress_colored, activity!!)
        // Only older platforms read the theme margin; on newer ones bottomMargin stays 0 and no
        // padding is added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            bottomMargin = ThemeUtils.resolveDimension(R.attr.dialog_lyrics_margin_bottom, context!!)
        }
        inflater = LayoutInflater.from(activity)
        // Uses the Companion extension declared below, which reads the list cached for
        // defaultQuery or gives an empty list.
        addLyricsItems(AbsMainActivity.lyricsCache())
        bannerHelper.showTopBannerAdIfNeed(view)
    }

    override fun onError(t: Throwable) {
        super.onError(t)
        CrashReporter.ignore(t)

        setDisposable(null)
    }

    /**
     * A fresh dialog searches the default query; a recreated one restores the query text and
     * either reuses the lyrics list kept in the ViewModel or searches again.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        inflater = LayoutInflater.from(activity)

        if (savedInstanceState == null) {
            searchEdit!!.setText(defaultQuery!!)
            startSearch()
        } else {
            currentRequest = savedInstanceState.getString("currentRequest")

            searchEdit!!.setText(currentRequest)

            @Suppress("UNCHECKED_CAST")
            val model = ViewModelProviders.of(this).get(DataViewModel::class.java) as DataViewModel<List<LyricsData>>
            // An empty model means nothing was kept; the current lyricsItems is stored and a new
            // search fills it.
            if (model.value == null) {
                model.value = lyricsItems
                startSearch()
            } else {
                val savedLyricsItems = model.value as List<LyricsData>

                // One kept entry was the chosen text, so it is shown editable; several are shown
                // as rows.
                if (savedLyricsItems.size == 1) {
                    showLyricsAt(savedLyricsItems[0], 0)
                } else {
                    addLyricsItems(savedLyricsItems)
                }
            }
        }
    }

    /**
     * Any progress tick just re-syncs the player controls; updatePlaybackState ignores the value
     * passed in.
     */
    override fun onProgress(progress: Int) {
        updatePlaybackState()
    }

    /**
     * Reads the arguments written by newInstance; a missing track throws at once through !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        audio = arguments!!.getParcelable<AbsAudio>("track")!!
        trackIndex = arguments!!.getInt("index_track")
        isAudioFromList = arguments!!.getBoolean("isAudioFromList")
        // LyricsManager is bound to this one track for the dialog's life, and its identifier
        // becomes the default query.
        lyricsManager = LyricsManager(audio!!)
        defaultQuery = lyricsManager!!.identifier
    }

    /**
     * Compares the service's current audio with this dialog's track: a match enables the bar and
     * polling, anything else resets the controls to 0:00 and stops polling.
     */
    fun updatePlaybackState() {
        if (isCurrentAudioPlaying) {
            playPauseView!!.isSelected = PlayingService.isPlaying
            seekBar!!.isEnabled = true
            startProgressThread()
        } else {
            playPauseView!!.isSelected = false
            totalTimeText!!.text = "0:00"
            currentTimeText!!.text = "0:00"
            seekBar!!.isEnabled = false
            seekBar!!.progress = 0;
            stopProgressThread()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("currentRequest", currentRequest)
    }

    /**
     * Drops pending progress messages and delayed loading hides, and stops any running doAsync
     * work, so no callback touches destroyed views.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        progressHandler.removeCallbacksAndMessages(null)
        loadSubscription?.let { if (!it.isDisposed) it.dispose() }
    }

    override fun onComplete() {
        if (isCurrentAudioPlaying) {
            playPauseView!!.isSelected = PlayingService.isPlaying
        }
    }

    /**
     * Unregisters from the activity's progress ticks, clears queued messages and stops polling;
     * onStart registers again and restarts it through updatePlaybackState.
     */
    override fun onStop() {
        super.onStop()

        mainActivity.setProgressListener(null as ProgressListener?)

        progressHandler.removeCallbacksAndMessages(null)

        stopProgressThread()
    }

    override fun onStart() {
        super.onStart()

        mainActivity.setProgressListener(this)
        updatePlaybackState()
    }

    /**
     * Routes the dialog's own buttons; row buttons get their own listeners in createItemView.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonAddLyrics -> {
                hideErrorView()
                cancelLoading()
                hideLoadingDelayed()

                // Shows a fresh lyrics entry from createLyricsInfo as the editable first row and
                // opens the keyboard on it.
                showLyricsAt(lyricsManager!!.createLyricsInfo(), 0)
                showKeyboard(context, findEditText())
            }
            R.id.buttonSave -> {
                val newLyrics: String? = findEditText()?.text?.toString()
                // Only a non-null text that differs from the loaded one is saved; otherwise the
                // dialog just closes.
                if (newLyrics != null && currentLyrics != newLyrics) {
                    lyricsItems[0].lyrics = newLyrics

                    showLoading()

                    // First action saves then closes, used right away or after the chooser; second
                    // runs when access must be requested, saving and showing the source; task 1
                    // lets handleSaveTask rebuild it.
                    requestFolderAccess(doAsync({
                        lyricsManager!!.setLyrics(lyricsItems[0])
                    }, {
                        dismiss()
                    }, { error: Throwable ->
                        Errors.toastErrorHandler(error)
                    }), doAsync({
                        lyricsManager!!.setLyrics(lyricsItems[0])
                    }, {
                        currentLyrics = null
                        hideLoadingDelayed()
                        showSavedSource(lyricsItems[0])
                    }), 1, lyricsItems[0].lyrics)
                } else {
                    dismiss()
                }
            }
            R.id.imageEdit -> showKeyboard(context, findEditText())
            R.id.imagePlayPause -> {
                // Tracks from a list play through the on-screen tracks page with the icon
                // argument; others toggle or start playback in the activity.
                if (isAudioFromList) {
                    mainActivity.listController?.playFromList(trackIndex, arguments!!.getInt("icon"))
                } else {
                    if (isCurrentAudioPlaying) {
                        mainActivity.playPause()
                    } else {
                        // Sets the service flag before playTrack so the selected track starts
                        // playing.
                        PlayingService.playOnSelect = true

                        mainActivity.playTrack(trackIndex)
                    }
                }

            }
            R.id.imageTrash -> {
                // Deleting uses the same action for both paths, then forces a reload of the
                // default query; task 0 lets handleSaveTask rebuild it.
                val trashAction = doAsync({
                    lyricsManager!!.deleteLyrics()
                }, {
                    needReload = true
                    startSearch()
                })
                requestFolderAccess(trashAction, trashAction, 0, null)
            }
        }
    }

    /**
     * Only user drags seek; the raw bar value goes to seekTo and the current time text is updated
     * at once.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            PlayingService.seekTo(progress)
            currentTimeText!!.text = SystemUtils.formatSeconds(PlayingService.player.playedSeconds)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        isSeeking = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        isSeeking = false
    }

    /**
     * Computed once per dialog; licensed builds never show the ad, others need a stored day
     * threshold and a counter.
     */
    private val needToDisplayAdView: Boolean by lazy {
        if (LicenseChecker.isLicensed(App.instance.license)) {
            false
        } else {
            var dayForShowingAds = App.preferences.getInt("dayForShowingAdsInLyrics", Integer.MIN_VALUE)
            if (dayForShowingAds == Integer.MIN_VALUE) {
                // Threshold in days since first open, drawn once from 0..12 and raised to at least
                // 2, then stored; for example a draw of 1 becomes 2.
                dayForShowingAds = PlayingService.random.nextInt(13)
                if (dayForShowingAds < 2) {
                    dayForShowingAds = 2
                }

                App.preferences.edit().putInt("dayForShowingAdsInLyrics", dayForShowingAds).apply()
            }

            if (MarketingDialogUtils.daysSinceFirstOpen(App.preferences) < dayForShowingAds) {
                false
            } else {
                // Counter in preferences: negative gives false, 0 stores -1 and gives true once, a
                // positive value n stores n - 1 and gives false.
                var timeForShowingAds = App.preferences.getInt("timeForShowingAdsInLyrics", Integer.MIN_VALUE)
                if (timeForShowingAds < 0) {
                    false
                } else {
                    if (timeForShowingAds == Integer.MIN_VALUE) {
                        timeForShowingAds = PlayingService.random.nextInt(3) + 1
                    }
                    if (timeForShowingAds == 0) {
                        App.preferences.edit().putInt("timeForShowingAdsInLyrics", -1).apply()
                        true
                    } else {
                        App.preferences.edit().putInt("timeForShowingAdsInLyrics", timeForShowingAds - 1).apply()
                        false
                    }
                }
            }
        }
    }

    private val bannerHelper = BannerDialogHelper(this)

    /**
     * First rows are fully shown and editable with no header; other rows are read-only previews
     * that collapse to a theme height, with a save or expand button and an artist and title line.
     */
    private fun createItemView(lyricsData: LyricsData, first: Boolean, vkItem: Boolean,
                               fromDatabase: Boolean, chooserItem: Boolean): View {
        val view = inflater!!.inflate(R.layout.item_lyrics, null)

        val lyricsView = view.findViewById<EditText>(R.id.textLyrics)
        val shadowView = view.findViewById<View>(R.id.textLyricsShadow)
        val arrowView = view.findViewById<ImageView>(R.id.imageArrow)

        // Trimmed text is shown; a null lyrics value throws here.
        lyricsView.setText(lyricsData.lyrics!!.trim())

        // The first row hides the shadow, arrow and audio header and drops its top margin, so it
        // reads as one open editor.
        if (first) {
            view.visibility = View.VISIBLE
            shadowView.visibility = View.GONE

            view.findViewById<View>(R.id.linearAudio).visibility = View.GONE
            arrowView.visibility = View.GONE

            lyricsView.setPadding(ThemeUtils.dpToPx(2), ThemeUtils.dpToPx(8), 0, 0)

            with(ViewUtils) { lyricsView.setMargins(null, 0, null, null) }
        } else {
            // Rows from a tag, database or chooser source show a source label and an edit icon,
            // and their button expands instead of saving.
            val isSpecialSource = vkItem || fromDatabase || chooserItem

            val saveButton = view.findViewById<ImageView>(R.id.imageSave)

            if (isSpecialSource) {
                val sourceText = view.findViewById<TextView>(R.id.textSource)
                sourceText.visibility = View.VISIBLE
                // The label follows the first matching flag in order: vkItem, then fromDatabase,
                // else chooser.
                sourceText.setText(when {
                    vkItem -> R.string.dialog_lyrics_text_from_tag
                    fromDatabase -> R.string.dialog_lyrics_text_from_database
                    else -> R.string.dialog_lyrics_text_from_vk
                })

                val editImage = view.findViewById<View>(R.id.imageEdit)
                editImage.visibility = View.VISIBLE
                editImage.setOnClickListener {
                    cancelLoading()
                    hideLoadingDelayed()

                    showLyricsAt(lyricsData, 0)
                    showKeyboard(context, findEditText())
                }

                // Special rows show the expand icon at once; normal rows keep the save icon hidden
                // until the row is known to be short or is expanded.
                saveButton.setImageResource(ThemeUtils.resolveResourceId(R.attr.dialog_lyrics_ic_expand, context!!))
                saveButton.visibility = View.VISIBLE
            } else {
                saveButton.setImageResource(ThemeUtils.resolveResourceId(R.attr.dialog_lyrics_ic_save, context!!))
            }

            // Tapping the button shows loading; special rows open the text through expandLyricsTag
            // or expandLyricsVkOrCache, normal rows save it as task 3 and then show it.
            saveButton.setOnClickListener {
                cancelLoading()
                showLoading()

                if (isSpecialSource) {
                    if (vkItem) {
                        expandLyricsTag(lyricsData, vkItem)
                    } else {
                        expandLyricsVkOrCache(lyricsData)
                    }
                } else {
                    val saveAction = doAsync({
                        lyricsManager!!.setLyrics(lyricsData)
                    }, {
                        hideLoadingDelayed()
                        showLyricsAt(lyricsData, 0)
                    }, { error: Throwable ->
                        Errors.toastErrorHandler(error)
                    })
                    requestFolderAccess(saveAction, saveAction, 3, lyricsData.lyrics)
                }
            }

            // An optional theme drawable is laid over the row, bottom-aligned, as a fade; its
            // height is added to the collapsed height later.
            val shadow = ThemeUtils.resolveDrawable(R.attr.dialog_lyrics_item_hidden_background, activity!!)
            val backgroundView: View?
            if (shadow != null) {
                backgroundView = FrameLayout(activity!!)
                backgroundView.setBackgroundDrawable(shadow);

                val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

                (view as ViewGroup).addView(backgroundView, lp)
            } else {
                backgroundView = null
            }

            val artistView: TextView = view.findViewById(R.id.textArtist)
            val titleView: TextView = view.findViewById(R.id.textTitle)

            var artist = lyricsData.artist ?: ""
            var title = lyricsData.title ?: ""

            // A blank title with a hyphen in the artist splits it: "Song - Band" gives title
            // "Song" and artist "Band".
            if (title.isBlank()) {
                val hyphenPos = artist.indexOf('-')
                if (hyphenPos != -1) {
                    title = artist.substring(0, hyphenPos).trim()
                    artist = artist.substring(hyphenPos + 1).trim()
                }
            }

            artistView.text = artist

            if (!title.isBlank()) {
                // The title gets a leading " - " only when an artist is shown, so the line reads
                // "Band - Song" or just "Song".
                titleView.text = "${if (!artist.isBlank()) " - " else ""}$title"
            }

            // The tag stores the row's expanded state, starting collapsed; the click listener
            // flips it.
            view.tag = false
            lyricsView.isFocusable = false
            lyricsView.isFocusableInTouchMode = false
            lyricsView.isCursorVisible = false

            if (bottomMargin != 0) {
                with(ViewUtils) { lyricsView.addPadding(0, 0, 0, bottomMargin) }
            }

            // Posted so the text has been laid out and its full height is known; skipped when the
            // dialog state is no longer valid.
            lyricsView.post {
                if (isStateInvalid())
                    return@post

                val height = lyricsView.height
                // Collapsed height is the theme row height plus the fade drawable's intrinsic
                // height, for example 120 px plus 24 px gives 144 px.
                var collapsedHeight = ThemeUtils.resolveDimension(R.attr.dialog_lyrics_item_height, requireActivity())
                if (backgroundView != null) {
                    collapsedHeight += backgroundView.background.intrinsicHeight
                }

                with(ViewUtils) { lyricsView.setViewSize(ViewGroup.LayoutParams.MATCH_PARENT, collapsedHeight) }

                view.visibility = View.VISIBLE
                // Text shorter than the collapsed height needs no toggle, so arrow and shadow are
                // hidden and a normal row shows its save button.
                if (height < collapsedHeight) {
                    arrowView.visibility = View.GONE
                    shadowView.visibility = View.GONE
                    if (!isSpecialSource) {
                        saveButton.visibility = View.VISIBLE
                    }
                } else {
                    // Longer rows toggle between collapsed and full height on tap, showing the
                    // save button only while a normal row is expanded.
                    view.setOnClickListener { v ->
                        val viewExpanded = v.tag as Boolean

                        if (viewExpanded) {
                            with(ViewUtils) { lyricsView.collapseWithGradient(arrowView, collapsedHeight) }
                            if (!isSpecialSource) {
                                saveButton.visibility = View.GONE
                            }
                            shadowView.visibility = View.VISIBLE
                        } else {
                            with(ViewUtils) { lyricsView.expandWithGradient(arrowView, height, collapsedHeight) }
                            if (!isSpecialSource) {
                                saveButton.visibility = View.VISIBLE
                            }
                            shadowView.visibility = View.GONE
                        }

                        // Reads the state from before this tap: collapsing shows the fade again,
                        // expanding hides it.
                        backgroundView?.visibility = if (viewExpanded) View.VISIBLE else View.GONE

                        v.tag = !viewExpanded
                    }

                    // The text view would otherwise take the tap, so it forwards it to the row.
                    lyricsView.setOnClickListener { view.performClick() }
                }
            }
        }

        return view
    }

    /**
     * When mark is set and no lyrics are linked to the track, resetLyrics runs on a background
     * thread first; then the entry is shown as the editable row.
     */
    private fun expandLyricsTag(lyricsData: LyricsData, mark: Boolean) {
        val isMarkLyricsAdFromTag = mark && !lyricsManager!!.isLyricsLinked()
        doAsync({
            if (isMarkLyricsAdFromTag) {
                lyricsManager!!.resetLyrics()
            }
        }, {
            hideLoadingDelayed()
            showLyricsAt(lyricsData, 0)
        })()
    }

    /**
     * The editable text of the first row, or null when the container is empty.
     */
    private fun findEditText(): EditText? {
        return lyricsContainer!!.getChildAt(0)?.findViewById(R.id.textLyrics)
    }

    /**
     * Shows the save button only while the text differs from currentLyrics and is non-empty;
     * lyricsChanged records the last state so visibility is set only on a change.
     */
    private fun bindEditWatcher(editText: EditText, saveButton: View) {
        var lyricsChanged = false
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int,
                                       count: Int) {
                // The xor is true only when the new state differs from the stored one, for example
                // typing a first letter into an empty row flips it to changed.
                if (lyricsChanged xor (currentLyrics != editText.text.toString() && editText.text.toString().isNotEmpty())) {
                    lyricsChanged = if (lyricsChanged) {
                        saveButton.visibility = View.INVISIBLE
                        false
                    } else {
                        saveButton.visibility = View.VISIBLE
                        true
                    }
                }
            }
        })
    }

    /**
     * A given entry wins over the index; on the first show since a refresh the container and
     * lyricsItems are reduced to that one entry as an editable row.
     */
    private fun showLyricsAt(lyricsData: LyricsData?, index: Int) {
        val shown = lyricsData ?: lyricsItems.getOrNull(index)

        if (shown != null) {
            if (!isLyricsShown) {
                isLyricsShown = true

                // Taken from the argument, so showing by index alone leaves currentLyrics null and
                // any non-empty text counts as a change.
                currentLyrics = lyricsData?.lyrics

                lyricsContainer!!.removeAllViews()
                // Flags come from the id: -2 marks vkItem, any positive id marks fromDatabase and
                // -3 marks chooserItem.
                lyricsContainer!!.addView(createItemView(shown, true, shown.id == -2L, shown.id > 0L, shown.id == -3L))
                lyricsItems.clear()
                lyricsItems.add(shown)

                setControlsVisible(true)
            }

            // The saved-source label is updated even when the rows are already in place.
            showSavedSource(shown)
        }
    }

    /**
     * Writes the entry as the track's lyrics, task 2, then shows it as the editable row.
     */
    private fun expandLyricsVkOrCache(lyricsData: LyricsData) {
        val expandLyricsVkAction = doAsync({
            lyricsManager!!.setLyrics(lyricsData)
        }, {
            hideLoadingDelayed()
            showLyricsAt(lyricsData, 0)
        })
        requestFolderAccess(expandLyricsVkAction, expandLyricsVkAction, 2, lyricsData.lyrics)
    }

    /**
     * Returns a lambda that does nothing until invoked; each call runs onAction on the scheduler
     * set by applySchedulers, then onSubscribeAction on success or hides loading and calls
     * onErrorAction on failure.
     */
    private fun doAsync(onAction: () -> Unit, onSubscribeAction: (() -> Unit)? = null,
                        onErrorAction: ((error: Throwable) -> Unit)? = null): () -> Unit {
        return {
            // The subscription ends with the destroy event and replaces loadSubscription on each
            // call.
            loadSubscription = Async.fromCallable(Callable { onAction() })
                    .applySchedulers()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe({
                        onSubscribeAction?.invoke()
                    }, { error: Throwable ->
                        hideLoadingDelayed()
                        onErrorAction?.invoke(error)
                        Logger.error("Error during working with lyrics", error)
                    })
        }
    }

    // Runs the action right away when the track's folder is writable, otherwise asks for access
    // and keeps the action until the folder chooser returns
    private fun requestFolderAccess(action: () -> Unit, onRequestAction: (() -> Unit)?, taskIndex: Int, lyrics: String?) {
        // A track with no url skips the access check and runs the action at once.
        val url = audio!!.url
        if (url != null && !MultipleActionLocalController.requestFolderAccess(url, 373, this, buildFolderArgs(taskIndex, lyrics))) {
            onRequestAction?.invoke()
            pendingAction = action
        } else {
            action()
        }
    }

    /**
     * Maps ids to the label resources: -2 to the tag string, -3 to the vk string, anything else to
     * the database string.
     */
    private fun getSourceTextRes(lyricsData: LyricsData): Int {
        return when (lyricsData.id) {
            -2L -> R.string.dialog_lyrics_text_from_tag
            -3L -> R.string.dialog_lyrics_text_from_vk
            else -> R.string.dialog_lyrics_text_from_database
        }
    }

    /**
     * Bundle handed to the folder chooser and read back by handleSaveTask; the task index says
     * what to redo and the text lets it be redone without this dialog's list.
     */
    private fun buildFolderArgs(taskIndex: Int, lyrics: String?): Bundle {
        return Bundle().apply {
            putInt("task_sdcard_arg_index", taskIndex)
            // The index is always 0, so handleSaveTask replays the first list entry when it
            // exists.
            putInt("task_sdcard_arg_lyrics_index", 0)

            val text = if (lyrics == null) {
                lyricsItems.getOrNull(0)?.lyrics
            } else lyrics

            if (text != null) {
                putString("task_sdcard_arg_lyrics", text)
            }
        }
    }

    /**
     * Keeps an item only when its trimmed text is not already listed and no later item repeats it,
     * so the last copy wins; [A, B, A] with A already absent gives [B, A].
     */
    private fun filterDuplicateLyrics(lyrics: List<LyricsData>): List<LyricsData> {
        val newLyrics = mutableListOf<LyricsData>()

        for (i in 0 until lyrics.size) {
            val item = lyrics[i]
            if (indexOfLyrics(item) == null) {
                var found = false
                for (j in i + 1 until lyrics.size) {
                    if (item.lyrics!!.trim() == lyrics[j].lyrics!!.trim()) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    newLyrics.add(item)
                }
            }
        }

        return newLyrics
    }

    /**
     * Linear search by trimmed text; null means not present.
     */
    private fun indexOfLyrics(item: LyricsData): Int? {
        for (j in 0 until lyricsItems.size) {
            if (lyricsItems[j].lyrics!!.trim() == item.lyrics!!.trim()) {
                return j
            }
        }

        return null
    }

    private fun showSavedSource(lyricsData: LyricsData) {
        savedSourceText!!.setText(getSourceTextRes(lyricsData))
    }

    /**
     * With both sources the lists are combined, the cache list dropped when its first text equals
     * the audio's first text; with one source that source is used, with none null.
     */
    private fun mergeLyricsSources(lyricsFromAudio: Observable<List<LyricsData>>?, lyricsFromCache: Observable<List<LyricsData>>?): Observable<List<LyricsData>>? {
        return when {
            lyricsFromAudio == null && lyricsFromCache == null -> {
                null
            }
            lyricsFromAudio == null -> {
                lyricsFromCache
            }
            lyricsFromCache != null -> {
                // For example audio ["x"] and cache ["x "] give just ["x"] after trimming, while
                // audio [] and cache ["y"] give ["y"].
                Observable.combineLatest(lyricsFromAudio, lyricsFromCache, BiFunction<List<LyricsData>, List<LyricsData>, List<LyricsData>> { p1, p2 ->
                    mutableListOf<LyricsData>() + p1 + if (p2.isNotEmpty() && (p1.isEmpty() || p1[0].lyrics!!.trim() != p2[0].lyrics!!.trim())) p2 else emptyList()
                })
            }
            else -> {
                lyricsFromAudio
            }
        }
    }

    /** The search results cached for the track's default query. */
    private fun AbsMainActivity.Companion.lyricsCache(): List<LyricsData> =
            defaultQuery?.let { lyricsManager?.getLyricsList(it) } ?: emptyList()

    /**
     * Skips texts already shown; tag, database and saved-text rows go to the top, the rest are
     * appended, and the list and container get the same index.
     */
    private fun addLyricsItems(items: List<LyricsData>) {
        for (lyricsData in items) {
            if (indexOfLyrics(lyricsData) != null) {
                continue
            }

            val vkItem = lyricsData.id == -2L
            val fromDatabase = lyricsData.id == -3L
            val chooserItem = !vkItem
                    && !fromDatabase
                    && lyricsManager!!.getSavedLyrics() == lyricsData.lyrics

            // Several special items each take index 0, so the last one added ends up first.
            val index = if (vkItem || fromDatabase || chooserItem) 0 else lyricsItems.size
            val view = createItemView(lyricsData, false,
                    vkItem, chooserItem,
                    fromDatabase)

            lyricsItems.add(index, lyricsData)
            lyricsContainer!!.addView(view, index)
        }
    }

    /**
     * Rebuilds a write after the folder chooser when no action was parked: 0 deletes, 1 to 3 save
     * text by index or from the bundle text, then react like the original click.
     */
    private fun handleSaveTask(bundle: Bundle?) {
        if (bundle != null) {
            val taskIndex = bundle.getInt("task_sdcard_arg_index", -1)
            // Missing or out-of-range task indices are ignored.
            if (taskIndex in 0..3) {
                var lyricsIndex = -1
                var lyrics: String? = null
                when (taskIndex) {
                    1, 2, 3 -> {
                        lyricsIndex = bundle.getInt("task_sdcard_arg_lyrics_index", -1)
                        lyrics = bundle.getString("task_sdcard_arg_lyrics")

                        val lyricsSize = lyricsItems.size
                        // A save needs either a valid list index or bundle text; with neither
                        // there is nothing to write.
                        if (lyricsIndex !in 0 until lyricsSize && lyrics == null) {
                            return
                        }
                    }
                }

                doAsync({
                    if (taskIndex != 0) {
                        val size = lyricsItems.size
                        // An index outside the current list falls back to the text carried in the
                        // bundle.
                        if (lyricsIndex !in 0 until size) {
                            lyricsManager!!.setLyrics(lyrics = lyrics)
                        } else {
                            lyricsManager!!.setLyrics(lyricsItems[lyricsIndex])
                        }
                    } else {
                        lyricsManager!!.deleteLyrics()
                    }
                }, {
                    when (taskIndex) {
                        0 -> {
                            needReload = true
                            startSearch()
                        }
                        1 -> {
                            dismiss()
                        }
                        else -> {
                            hideLoadingDelayed()
                            showLyricsAt(null, lyricsIndex)
                        }
                    }
                }, { error: Throwable ->
                    if (taskIndex == 1 || taskIndex == 3) {
                        Errors.toastErrorHandler(error)
                    }
                })()
            }
        }
    }

    /**
     * Hides the refresh spinner and header 100 ms later through progressHandler, so removing its
     * callbacks in onStop or onDestroyView also cancels a pending hide.
     */
    private fun hideLoadingDelayed() {
        progressHandler.postDelayed({
            pullToRefresh.setRefreshing(false)
            attacher.hideHeaderView()
        }, 100L)
    }

    override fun showLoading() {
        pullToRefresh.setRefreshing(true)
    }

    private fun startSearch() {
        showLoading()
        onRefreshStarted(null)
    }

    /**
     * With true, trash, edit and source label show and the add button hides; with false the
     * reverse, and the save button is gone.
     */
    private fun setControlsVisible(visible: Boolean) {
        val toggleVisibillity = { v: View? -> v!!.visibility = if (visible) View.VISIBLE else View.GONE }
        toggleVisibillity(trashImage)
        toggleVisibillity(editImage)
        toggleVisibillity(savedSourceText)

        // Showing controls binds a new text watcher to the first row and starts the save button
        // INVISIBLE until the text changes.
        addLyricsButton!!.visibility = if (!visible) View.VISIBLE else View.GONE
        saveButton!!.visibility = if (visible) {
            findEditText()?.let { bindEditWatcher(it, saveButton!!) }
            View.INVISIBLE
        } else {
            View.GONE
        }
    }

    private fun updateProgressView() {
        if (!isSeeking) {
            val position: Int = PlayingService.player.playedSeconds
            val duration: Int = PlayingService.player.duration
            // Maps played seconds onto the 0..2000 bar: 30 s of 120 s gives 30 × 2000 / 120 = 500;
            // a zero duration gives 0 to avoid dividing by zero.
            val progress: Int = if(duration == 0) 0 else position * 2000 / duration

            totalTimeText!!.text = SystemUtils.formatSeconds(duration)
            currentTimeText!!.text = SystemUtils.formatSeconds(position)
            seekBar!!.progress = progress
        }
    }

    /**
     * A non-null, uninterrupted thread is treated as running, so repeated calls from progress
     * ticks do not start a second poller.
     */
    private fun startProgressThread() {
        if (progressThread != null && !progressThread!!.isInterrupted)
            return

        progressThread = Thread(Runnable {
            // Stops when interrupted or once the dialog state is invalid; an interrupt during the
            // sleep also ends the loop.
            while (!Thread.interrupted() && !isStateInvalid()) {
                progressHandler.sendEmptyMessage(2957)

                try {
                    Thread.sleep(100)
                } catch (exc: InterruptedException) {
                    break
                }

            }
        })
        progressThread!!.priority = Thread.MIN_PRIORITY
        progressThread!!.start()
    }

    /**
     * Interrupting and clearing the field lets the next startProgressThread create a fresh thread.
     */
    private fun stopProgressThread() {
        if (progressThread != null && !progressThread!!.isInterrupted) {
            progressThread!!.interrupt()
            progressThread = null
        }
    }

    /**
     * pendingCount is set before subscription so doOnEach can count down against the number of
     * sources.
     */
    private fun buildLoadObservable(): Observable<List<LyricsData>> {
        val sources = buildLoadSources()
        pendingCount = sources.size
        return Observable.merge(sources)
    }

    /**
     * Chooses the query, then adds a local source (file tag and saved lyrics) and, when needed, a
     * search source; the caller merges them.
     */
    private fun buildLoadSources(): List<Observable<List<LyricsData>>> {
        val sources = ArrayList<Observable<List<LyricsData>>>()
        var found = false
        // After a delete the default query is used once, whatever the field shows.
        val query: String = if (needReload) {
            needReload = false

            defaultQuery!!
        } else {
            searchEdit!!.text.toString()
        }
        currentRequest = query

        // Reading lyrics from the file needs a url; a failure becomes an empty list.
        val lyricsFromAudio: Observable<List<LyricsData>>? = if (audio!!.url == null) {
            null
        } else {
            Observable.fromCallable<List<LyricsData>> {
                val tagLyrics = lyricsManager!!.loadLyrics()
                if (tagLyrics != null) listOf(tagLyrics) else emptyList()
            }.onErrorResumeNext(EmptyListOnErrorAudio)
        }
        // Linked lyrics count as found, which can skip the search for the default query.
        if (lyricsFromAudio != null && lyricsManager!!.isLyricsLinked()) {
            found = true
        }

        // Saved lyrics are read only when the manager reports a cache for the default query;
        // failures become an empty list.
        val lyricsFromCache: Observable<List<LyricsData>>?
        if (lyricsManager!!.hasCachedLyrics(defaultQuery!!)) {
            lyricsFromCache = Observable.fromCallable<List<LyricsData>> {
                val cachedLyrics = lyricsManager!!.loadSavedLyrics()
                if (cachedLyrics != null) listOf(cachedLyrics) else emptyList()
            }.onErrorResumeNext(EmptyListOnErrorCache)
            found = true
        } else {
            lyricsFromCache = null
        }

        val merged = mergeLyricsSources(lyricsFromAudio, lyricsFromCache)
        if (merged != null) {
            sources.add(merged)
        }

        // The search runs for any edited query, or for the default query when nothing local was
        // found; for example the default query with cached lyrics gives no search source.
        if (query != defaultQuery!! || !found) {
            val search = lyricsManager!!.loadLyricsList(mainActivity, query).map { result: List<LyricsData> ->
                val filtered = filterDuplicateLyrics(result)
                if (filtered.isNotEmpty()) {
                    lyricsManager!!.replaceLyricsList(filtered, query)
                }
                filtered
            }.onErrorResumeNext(EmptyListOnErrorSearch)

            // Cached results for the query are preferred; an empty or missing cache blocks on the
            // first search result inside the callable's thread.
            if (lyricsManager!!.hasLyricsFor(query)) {
                sources.add(Observable.fromCallable<List<LyricsData>> {
                    val cached = lyricsManager!!.getLyricsList(query)
                    if (cached == null || cached.isEmpty()) search.blockingFirst() else cached
                }.onErrorResumeNext(EmptyListOnError))
            } else {
                sources.add(search)
            }
        }
        return sources
    }

    /**
     * True when the service's current audio equals this dialog's track, whether or not it is
     * playing.
     */
    private val isCurrentAudioPlaying: Boolean
        get() {
            val current = PlayingService.currentAudio
            return current == audio
        }

    companion object {
        /**
         * Arguments are read back in onCreate and onClick under the same keys.
         */
        fun newInstance(audio: AbsAudio, track: Int, fromList: Boolean, icon: Int): LyricsDialog {
            return LyricsDialog().withArguments {
                putParcelable("track", audio)
                putInt("index_track", track)
                putBoolean("isAudioFromList", fromList)
                putInt("icon", icon)
            }
        }

        /**
         * Does nothing without both context and field; otherwise focuses the field, puts the
         * cursor at the end and toggles the soft keyboard.
         */
        fun showKeyboard(context: Context?, edit: EditText?) {
            if (edit == null || context == null) {
                return
            }

            edit.requestFocus()
            edit.setSelection(edit.text.length)
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
        }
    }

    /**
     * Replaces an error with one empty list, so a failing source still completes, the merge keeps
     * running and pendingCount still counts down.
     */
    private object EmptyListOnError : Function<Throwable, ObservableSource<List<LyricsData>>> {
        override fun apply(t: Throwable): ObservableSource<List<LyricsData>> = Observable.just(emptyList<LyricsData>())
    }

    private object EmptyListOnErrorCache : Function<Throwable, ObservableSource<List<LyricsData>>> {
        override fun apply(t: Throwable): ObservableSource<List<LyricsData>> = Observable.just(emptyList<LyricsData>())
    }

    private object EmptyListOnErrorSearch : Function<Throwable, ObservableSource<List<LyricsData>>> {
        override fun apply(t: Throwable): ObservableSource<List<LyricsData>> = Observable.just(emptyList<LyricsData>())
    }

    private object EmptyListOnErrorAudio : Function<Throwable, ObservableSource<List<LyricsData>>> {
        override fun apply(t: Throwable): ObservableSource<List<LyricsData>> = Observable.just(emptyList<LyricsData>())
    }
}

/** The tracks page on screen: the list a track row was picked from. */
private val MainActivity.listController: AbsTracksFragment<*, *>?
    get() = supportFragmentManager.findFragmentById(R.id.content) as? AbsTracksFragment<*, *>

/** The seek bar's progress tint; colored tints its thumb too. */
private fun AbsEqFragment.EqHelper.setThumbColor(bar: SeekBar, filter: ColorFilter?, colored: Boolean) =
        setProgressColorFilter(bar, filter, colored)
