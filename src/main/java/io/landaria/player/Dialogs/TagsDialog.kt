/*
 * Shows a dialog for editing the tags of one or more audio tracks, with a cover preview and a
 * short info line. onCreate reads the tracks and their list positions from the arguments, and
 * onViewCreated binds the views. It then calls readMergedTags on a background thread, which fills
 * tagsList with each track's own tags and returns one merged array that the form shows. saveTags
 * compares the form with that merged array to find edited fields. For each track it builds a tag
 * array, updates the database through updateAudioTags, writes the file or cue sheet through
 * writeAudioTags, and passes the results to the callback. mapCueContent links reading and writing,
 * because a cue sheet can only be written if it was loaded during the read.
 */
package io.landaria.player.Dialogs

import android.annotation.SuppressLint
import android.content.ContentValues
import android.graphics.ColorFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.facebook.imagepipeline.image.ImageInfo

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.dropp.player.R
import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.TagEncData
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudioCue
import io.landaria.player.Fragments.withArguments
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.CueManager
import io.landaria.player.Helpers.ad.BannerDialogHelper
import io.landaria.player.Helpers.othersDb
import io.landaria.player.Helpers.playlistDB2
import io.landaria.player.MainActivity
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.ToastUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.extensions.toArrayList

import java.io.File
import java.util.concurrent.Callable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher

/**
 * All tag arrays in this class use the same slots: 0 artist, 1 title, 2 album, 3 genre, 4 track, 5
 * year, 6 comment. The merged array also uses 7 for the info text and 8 for the cover URL.
 */
class TagsDialog : BaseColoredDialog(), View.OnClickListener, TextView.OnEditorActionListener {

  /**
   * Comes from the "tracks" argument; tagsList follows the same order, index for index.
   */
  private lateinit var audioList: List<AbsAudio>

  private lateinit var textAudioPath: TextView
  private lateinit var textAudioInfo: TextView
  private lateinit var imageCover: SimpleDraweeView

  private lateinit var editArtist: EditText
  private lateinit var editTitle: EditText
  private lateinit var editAlbum: EditText // Album (several tracks)
  private lateinit var editAlbumOneTrack: EditText // Album (one track)
  private lateinit var editGenre: EditText
  private lateinit var editTrack: EditText
  private lateinit var editYear: EditText
  private lateinit var editComment: EditText

  private lateinit var buttonEditLyrics: View
  private var buttonSave: View? = null
  private lateinit var buttonFromFile: View
  private lateinit var buttonEditCover: View

  private lateinit var footer: View

  /**
   * Positions passed back unchanged through the callback; the lyrics button uses only the first
   * one.
   */
  private var positionList: List<Int>? = null
  private var isTrack = false
  private var isGroupByArtist = false
  /**
   * Invoked only after a successful save, with positionList and the rebuilt audio objects.
   */
  private var callback: ((List<Int>, List<AbsAudio>) -> Unit)? = null
  private lateinit var pullToRefreshAttacher: PullToRefreshAttacher
  /**
   * Set by saveTags and cleared by finishSaving, so a second save is refused while one is running.
   */
  private var isSaving = false
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Keyed by cue sheet path. Filled while tags are read and looked up when cue tracks are written,
   * so each sheet is parsed once per dialog.
   */
  private val mapCueContent by lazy { hashMapOf<String, CueManager>() }
  private val bannerHelper = BannerDialogHelper(this)

  /**
   * Merged values as first shown; saveTags compares the form against these to decide which fields
   * were edited.
   */
  private lateinit var originalTags: Array<String?>
  /**
   * Per-track tags in audioList order, assigned on the background thread by readMergedTags.
   */
  private lateinit var tagsList: List<Array<String?>>

  fun setCallback(callback: (List<Int>, List<AbsAudio>) -> Unit) {
    this.callback = callback
  }

  /**
   * Picks the visible fields from the track count and from whether the single track has a path.
   * One track with a URL shows the path, title, track number and one-track album field. Several
   * tracks show only the shared album field, and the footer is pulled up by 10dp.
   */
  private fun updateVisibility() {
    val audiosSize = audioList.size
    val isOneTrack = audiosSize == 1
    val isLocalAudio = isOneTrack && audioList[0].url != null

    // The extra bottom margin is added only when the lyrics button is hidden.
    if (!(isOneTrack && positionList!!.isNotEmpty())) {
      with(ViewUtils) { editComment.setMargins(bottom = ThemeUtils.dpToPx(15)) }
    }

    textAudioPath.visibility = if (isLocalAudio) View.VISIBLE else {
      textAudioInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
      View.GONE
    }
    if (isLocalAudio) {
      val fileName = audioList[0].url!!

      // Uses the same split as the "from file" handler, so the button only appears when that
      // handler has something to split. Example: "01. Song" has a '.' at index 2; "Song" has
      // neither '.' nor '-' and hides the button.
      var initial = fileNameWithoutExtension(fileName)
      var aIndex = initial.indexOf('.')
      if (aIndex == -1) aIndex = initial.indexOf('-')

      buttonFromFile.visibility = if (aIndex != -1) View.VISIBLE else {
        if (isLocalAudio) {
          with(ViewUtils) { textAudioPath.setMargins(top = ThemeUtils.dpToPx(10)) }
        } else {
          with(ViewUtils) { textAudioInfo.setMargins(top = ThemeUtils.dpToPx(6)) }
        }
        View.GONE
      }
    } else buttonFromFile.visibility = View.GONE

    editTrack.visibility = if (isLocalAudio) View.VISIBLE else View.GONE
    editYear.visibility = View.VISIBLE

    editAlbumOneTrack.visibility = if (isOneTrack) View.VISIBLE else {
      with(ViewUtils) { footer.setMargins(top = ThemeUtils.dpToPx(-10)) }
      View.GONE
    }

    editComment.visibility = View.VISIBLE
    editTitle.visibility = if (isOneTrack) View.VISIBLE else View.GONE
    buttonEditLyrics.visibility = if (isOneTrack && positionList!!.isNotEmpty()) View.VISIBLE else View.GONE

    editAlbum.visibility = if (isOneTrack) View.GONE else View.VISIBLE
  }

  /**
   * The 100 ms delay keeps the refresh indicator visible briefly before it is hidden.
   */
  private fun stopRefreshDelayed() {
    handler.postDelayed({ pullToRefreshAttacher.setRefreshing(false) }, 100)
  }

  @SuppressLint("CheckResult")
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    if (audioList.isEmpty()) {
      dismissAllowingStateLoss()
      return
    }

    textAudioPath = view.findViewById(R.id.textAudioPath)
    textAudioInfo = view.findViewById(R.id.textAudioInfo)
    imageCover = view.findViewById(R.id.imageCover)
    buttonSave = view.findViewById(R.id.buttonSave)
    buttonEditLyrics = view.findViewById(R.id.buttonEditLyrics)
    buttonFromFile = view.findViewById(R.id.buttonFromFile)
    buttonEditCover = view.findViewById(R.id.buttonEditCover)
    footer = view.findViewById(R.id.footer)
    editArtist = view.findViewById(R.id.editArtist)
    editTitle = view.findViewById(R.id.editTitle)
    editAlbum = view.findViewById(R.id.editAlbum)
    editAlbumOneTrack = view.findViewById(R.id.editAlbumOneTrack)
    editGenre = view.findViewById(R.id.editGenre)
    editTrack = view.findViewById(R.id.editTrack)
    editYear = view.findViewById(R.id.editYear)
    editComment = view.findViewById(R.id.editComment)

    pullToRefreshAttacher = attachPullToRefresh(view, null)

    updateVisibility()

    if (audioList.size == 1) textAudioPath.text = audioList[0].url

    imageCover.applyFallbackCover()

    // The indicator stays on until the background read ends; doFinally hides it on success and on
    // error.
    pullToRefreshAttacher.setRefreshing(true)

    bannerHelper.showTopBannerAdIfNeed(view)

    // bindUntilEvent drops the result once the dialog is destroyed, so a slow read does not touch
    // dead views.
    Async.fromCallable(Callable { readMergedTags() })
        .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
        .doFinally { stopRefreshDelayed() }
        .subscribe({ audioData ->
          originalTags = audioData

          editComment.setOnEditorActionListener(this)

          buttonSave!!.setOnClickListener(this)
          buttonEditLyrics.setOnClickListener(this)

          buttonEditCover.setOnClickListener(this)

          imageCover.isSaveEnabled = false

          // For several tracks slot 8 is null unless every cover URL matched, and loadCover then
          // shows the fallback.
          loadCover(audioData[8])

          editArtist.setText(audioData[0])
          editGenre.setText(audioData[3])
          editComment.setText(audioData[6])

          // "0" marks a missing year, so the field is left blank rather than showing 0.
          if (audioData[5] != "0") editYear.setText(audioData[5])

          textAudioInfo.text = audioData[7]

          if (audioList.size == 1) {
            editTitle.setText(audioData[1])
            editAlbumOneTrack.setText(audioData[2])

            if (audioData[4] != "0") editTrack.setText(audioData[4])

            // Parsing the file name only makes sense for a single track, so this listener is set
            // only in that case.
            buttonFromFile.setOnClickListener(this)
          } else {
            editAlbum.setText(audioData[2])
          }
        }, { imageCover.applyFallbackCover() })
    // Registered here and unregistered in onDestroy, so cover reload events only reach a live
    // dialog.
    EventBus.getDefault().register(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    EventBus.getDefault().unregister(this)
  }

  override fun onClick(v: View) {
    when (v.id) {
      R.id.buttonEditCover -> {
        // The cover dialog gets the full track and position lists, so all edited tracks share the
        // cover change.
        val coversDialog = CoversDialog.createInstance(
            audioList.toArrayList(),
            positionList!!.toArrayList(),
            isTrack,
            isGroupByArtist
        )
        coversDialog.show(fragmentManager!!, CoversDialog::class.java.simpleName)
      }

      R.id.buttonEditLyrics -> {
        val audio = audioList[0]
        val index = positionList!![0]
        // Both values were written by newInstance; the lyrics dialog edits only the first track.
        val isAudioFromList = arguments!!.getBoolean("isAudioFromList")
        LyricsDialog.newInstance(
            audio,
            index,
            isAudioFromList,
            arguments!!.getInt("icon")
        ).show(fragmentManager!!, LyricsDialog::class.java.simpleName)
      }

      // Guesses the track number, artist and title from the file name. Example: "/m/03. Artist
      // (ft. Guest) - Song.mp3" becomes "03. Artist, Guest - Song" after the "(ft." rewrite. The
      // numeric prefix "03" goes to the track field. The dash then splits the rest into artist
      // "Artist, Guest" and title "Song".
      R.id.buttonFromFile -> run {
        val fileName = audioList[0].url!!

        var initial = fileNameWithoutExtension(fileName)

        if (initial.indexOf("(ft.") != -1) {
          initial = initial
              .replace("(ft.", ",")
              .replace(")", "")
              .replace(" ,", ",")
        }

        var aIndex = initial.indexOf('.')
        if (aIndex == -1) aIndex = initial.indexOf('-')
        if (aIndex != -1) {
          val first = initial.substring(0, aIndex)
          // Only a numeric prefix is taken as a track number. In "Mr. X - Y" the prefix "Mr" is
          // kept, and the dash split gives artist "Mr. X".
          if (first.toIntOrNull() != null) {
            editTrack.setText(first)
            initial = initial.substring(aIndex + 1)
          }
        }

        var artistAndTitle: Pair<String, String>? = null

        aIndex = initial.indexOf('-')
        if (aIndex != -1) {
          artistAndTitle = Pair(
              initial.substring(0, aIndex),
              initial.substring(aIndex + 1)
          )
        }

        val artist = if (artistAndTitle == null) null else artistAndTitle.first
        val trackTitle = if (artistAndTitle == null) initial.trim() else artistAndTitle.second.trim()

        if (artist != null) editArtist.setText(artist.trim())
        // For a cue track the title text goes into the one-track album field instead of the title
        // field.
        if (audioList[0] is LocalAudioCue) editAlbumOneTrack.setText(trackTitle)
        else editTitle.setText(trackTitle)
      }

      R.id.buttonSave -> saveTags()
    }
  }

  /**
   * The comment field's keyboard action (search, done, go or next) saves through the same path as
   * the save button. Returning true consumes the action.
   */
  override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
        actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
      onClick(buttonSave!!)
      return true
    }
    return false
  }

  /**
   * The save button is tinted only when isRightButtonColored is set. For the lyrics button, only
   * the layer with id background is tinted.
   */
  override fun applyColorFilter(filter: ColorFilter?) {
    super.applyColorFilter(filter)

    if (isRightButtonColored) buttonSave?.background?.colorFilter = filter

    val buttonBackground = buttonEditLyrics.background
    if (buttonBackground is LayerDrawable) {
      buttonBackground.findDrawableByLayerId(R.id.background)?.colorFilter = filter
    }
  }

  override val layoutId = R.layout.dialog_tags

  override fun getDialogWidth(): Int {
    return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
  }

  /**
   * The keys match those written by newInstance. A missing track or position list throws here.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    audioList = arguments!!.getParcelableArrayList<AbsAudio>("tracks")!!
    positionList = arguments!!.getIntegerArrayList("positionList")!!
    isTrack = arguments!!.getBoolean("is_track", false)
    isGroupByArtist = arguments!!.getBoolean("is_group_by_artist", false)
  }

  @SuppressLint("CheckResult")
  private fun saveTags() {
    if (MediaScanner.isScanning() || isSaving) {
      ToastUtils.show(R.string.please_wait)
      return
    }

    val year: Int
    val track: Int

    // Blank year or track becomes 0. Text such as "20x" raises NumberFormatException, which shows
    // a toast and returns before anything is written. With several tracks the track field is
    // ignored and stays 0.
    try {
      val yearText = editYear.text.toString().trim()
      year = if (yearText.isEmpty()) 0 else yearText.toInt()
      track = if (audioList.size == 1) {
        val trackText = editTrack.text.toString().trim()
        if (trackText.isEmpty()) 0 else trackText.toInt()
      } else 0
    } catch (e: NumberFormatException) {
      ToastUtils.show("${getString(R.string.error)}: ${e.message}")
      return
    }

    val artist = editArtist.text.toString().trim()
    val comment = editComment.text.toString().trim()
    val genre = editGenre.text.toString().trim()

    // With several tracks the title is null. The merged title is also null, so titleChanged is
    // false and each track keeps its own title.
    val (title, albumText) = when {
      audioList.size == 1 -> Pair(editTitle.text.toString().trim(), editAlbumOneTrack.text.toString())
      else -> Pair(null, editAlbum.text.toString())
    }
    val album = albumText.trim()

    // A field counts as edited only if it differs from what was shown. A blank year gives "0",
    // which equals a shown "0", so the stored years are kept.
    val artistChanged = !isEqualOrBothEmpty(artist, originalTags[0])
    val titleChanged = !isEqualOrBothEmpty(title, originalTags[1])
    val albumChanged = !isEqualOrBothEmpty(album, originalTags[2])
    val genreChanged = !isEqualOrBothEmpty(genre, originalTags[3])
    val trackChanged = !isEqualOrBothEmpty(track.toString(), originalTags[4])
    val yearChanged = !isEqualOrBothEmpty(year.toString(), originalTags[5])
    val commentChanged = !isEqualOrBothEmpty(comment, originalTags[6])

    // Both flags are set before the background work starts and are cleared only in finishSaving.
    isSaving = true
    MediaScanner.setScanning(true)

    pullToRefreshAttacher.setRefreshing(true)

    // Runs off the main thread. If an exception occurs partway through, tracks processed before it
    // keep their changes and the error handler receives the exception.
    Async.fromCallable(Callable<List<AbsAudio>> {
      val updatedAudios = ArrayList<AbsAudio>()
      for (index in audioList.indices) {
        val audio = audioList[index]
        val filePath = audio.url
        // Fields that were not edited keep the track's own value
        val tags = arrayOf(
            (if (artistChanged) artist else tagsList[index][0]) ?: "",
            (if (titleChanged) title else tagsList[index][1])
                ?: if (filePath != null) FileUtils.getFileName(filePath) else "",
            (if (albumChanged) album else tagsList[index][2]) ?: "",
            (if (genreChanged) genre else tagsList[index][3]) ?: "",
            if (trackChanged) track.toString() else tagsList[index][4] ?: "0",
            if (yearChanged) year.toString() else tagsList[index][5] ?: "0",
            (if (commentChanged) comment else tagsList[index][6]) ?: ""
        )

        // The database is always updated. The file itself is written only for tracks that are not
        // external, or that are external but cached.
        val updated = updateAudioTags(audio, tags)
        if (updated != null && updated.isNotEmpty()) updatedAudios.addAll(updated)

        if (!audio.isExternal || audio.isInCache(false)) {
          writeAudioTags(audio, tags)
        }
      }
      updatedAudios
    })
        .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
        .subscribe({ updatedAudios ->
          finishSaving(Runnable { callback?.invoke(positionList!!, updatedAudios) }, true)
        }, { e ->
          finishSaving(Runnable { Errors.toastErrorHandler(e) }, false)
        })
  }

  /**
   * Both flags are cleared before the state check, so the scanning flag is reset even when the
   * dialog is already gone. In that case the runnable is skipped.
   */
  private fun finishSaving(runnable: Runnable, toDismiss: Boolean) {
    isSaving = false
    MediaScanner.setScanning(false)
    if (isStateInvalid()) return
    runnable.run()
    if (toDismiss) dismissAllowingStateLoss()
    else stopRefreshDelayed()
  }

  /**
   * Slots 4 and 5 are parsed as integers. A value of 0 leaves the year or track column out of the
   * update, so the stored value stays. Genre from slot 3 goes into the "composer" column.
   */
  private fun updateAudioTags(
      audio: AbsAudio,
      tags: Array<String>
  ): MutableList<AbsAudio>? {
    val resultAudios = mutableListOf<AbsAudio>()

    val year = tags[5].toInt()
    val cv = ContentValues().apply {
      put("title", tags[1])
      put("artist", tags[0])
      put("album", tags[2])

      if (year != 0) put("year", year)

      if (tags[4].toInt() != 0) put("track", tags[4])

      put("composer", tags[3])
    }
    // A track without a path gets null, and the caller adds nothing for it.
    val filePath = audio.url ?: return null
    if (audio is LocalAudioCue) {
      // Cue tracks share one audio file, so the row is matched by both path and track number.
      playlistDB2.db2.update(
          "alltracks",
          cv,
          "_data = ? AND track = ?",
          arrayOf(filePath, audio.trackNumber.toString())
      )
      // The new object takes its text fields from the tags and its timing and identity fields from
      // the old object. Cue tracks keep their old album year.
      resultAudios.add(
          LocalAudioCue(
              tags[2],
              tags[0],
              tags[1],
              filePath,
              audio.aid,
              tags[3],
              audio.totalTime,
              audio.bitrate,
              audio.albumYear,
              audio.timeStart,
              audio.timeEnd,
              audio.trackNumber
          )
      )
    } else if (audio is LocalAudio) {
      playlistDB2.db2.update(
          "alltracks",
          cv,
          "_data = ?",
          arrayOf(filePath)
      )
      resultAudios.add(
          LocalAudio(
              tags[2],
              tags[0],
              tags[1],
              audio.url!!,
              audio.aid,
              tags[3],
              audio.totalTime,
              audio.bitrate,
              if (year == 0) audio.albumYear else year
          )
      )
    }

    // Only the first rebuilt object is passed on, and only when one was built.
    if (!resultAudios.isEmpty()) othersDb.updateAudio(audio, resultAudios[0])

    return resultAudios
  }

  /**
   * Cue tracks are written through the CueManager loaded during the read; if none was loaded for
   * that sheet, nothing is written. Other files on an SD card root are copied to the cache, tagged
   * there, and copied back. Other paths are tagged in place. Copy failures throw to saveTags'
   * error handler.
   */
  private fun writeAudioTags(audio: AbsAudio, tags: Array<String>) {
    val filePath = audio.url ?: return
    if (audio is LocalAudioCue) {
      val realPath = playlistDB2.getCueFilePath(filePath, audio.trackNumber) ?: return
      mapCueContent[realPath]?.updateAll(
          audio.trackNumber,
          tags[1],
          tags[0],
          tags[2],
          tags[3],
          tags[6],
          tags[5]
      )
    } else {
      val root = NeoFile.findSdCardRoot(filePath)
      if (root != null) {
        // copy to cache
        val neoFile = NeoFile.newInstance(File(filePath))

        val cacheFile = NeoFile.getCacheFile(FileUtils.getFileName(filePath))
        if (!NeoFile.copyToFile(neoFile, cacheFile)) {
          throw IllegalStateException("Failed to copy file from Sdcard")
        } else {
          MainActivity.updateFileTags(
              cacheFile.absolutePath,
              tags[1],
              tags[0],
              tags[2],
              tags[3],
              tags[6],
              tags[5].toInt(),
              tags[4].toInt()
          )

          // copy to sdcard from cache
          val copied = NeoFile.copyFromFile(cacheFile, neoFile)
          // The cache copy is deleted before the result is checked, so it is removed on failure as
          // well.
          cacheFile.delete()
          if (!copied) {
            throw IllegalStateException("Failed to copy file to Sdcard")
          }
        }
      } else {
        MainActivity.updateFileTags(
            filePath,
            tags[1],
            tags[0],
            tags[2],
            tags[3],
            tags[6],
            tags[5].toInt(),
            tags[4].toInt()
        )
      }
    }
  }

  /**
   * Disk and memory caches are turned off so a cover that was just changed is fetched again. A
   * loaded image clears the placeholder, and a failure or null URL shows the fallback.
   */
  private fun loadCover(url: String?) = with(imageCover) {
    if (url != null) {
      val imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
      imageRequestBuilder.disableDiskCache()
      imageRequestBuilder.disableMemoryCache()
      val imageRequest = imageRequestBuilder.build()

      val controller = Fresco.newDraweeControllerBuilder()
          .setImageRequest(imageRequest)
          .setControllerListener(object : BaseControllerListener<ImageInfo>() {

            override fun onFinalImageSet(
                id: String?,
                imageInfo: ImageInfo?,
                animatable: Animatable?
            ) {
              imageCover.hierarchy.setPlaceholderImage(null)
            }

            override fun onFailure(
                id: String?,
                throwable: Throwable?
            ) = imageCover.applyFallbackCover()
          })
          .build()
      this.controller = controller
    } else applyFallbackCover()
  }

  /**
   * Runs on the background thread. Besides the merged tags it sums duration and file size into the
   * info text. Bitrate and sample rate are taken from the last track read.
   */
  private fun readMergedTags(): Array<String?> {
    var totalDuration = 0
    var totalFileSize = 0f
    val audioPathList = ArrayList<String>()
    var bitrate = 0
    var sampleRate = 0

    fun getLocalTagInfo(audio: AbsAudio): Array<String?> {
      // Nine slots; a track with no path, or a cue sheet that cannot be found or parsed, returns
      // them all null.
      val tags = arrayOfNulls<String>(9)
      val path = audio.url ?: return tags
      // [0] track, [1] year, [2] duration, [3] bitrate, [4] sample rate
      val info = MainActivity.getTrackInfo(path)
      if (audio is LocalAudioCue) {
        val cuePath = playlistDB2.getCueFilePath(path, audio.trackNumber) ?: return tags
        // A cached manager is reused; otherwise one is created and stored for writeAudioTags.
        val manager = mapCueContent[cuePath] ?: CueManager.create(cuePath) ?: return tags
        if (!mapCueContent.containsKey(cuePath)) {
          mapCueContent[cuePath] = manager
        }
        val cueTrack = audio.trackNumber
        tags[0] = manager.getPerformer(cueTrack)
        tags[1] = manager.getTrackTitle(cueTrack)
        tags[2] = manager.title
        tags[3] = manager.getGenre(cueTrack)
        tags[4] = cueTrack.toString()
        tags[5] = manager.getDate(cueTrack)
        tags[6] = manager.getComment(cueTrack)
      } else {
        val data = TagEncData.fromFile(path)
        data.decrypt()
        tags[0] = data.artist
        tags[1] = data.title
        tags[2] = data.album
        tags[3] = data.genre
        tags[4] = info[0].toString()
        tags[5] = info[1].toString()
        tags[6] = data.comment
      }
      val file = File(path)
      // Tracks sharing a path, such as cue tracks of one file, add their size only once, in
      // kilobytes.
      if (!audioPathList.contains(path)) {
        audioPathList.add(path)
        totalFileSize += file.length() / 1024.0f
      }
      // A single track uses the duration read from the file. Several tracks sum their stored
      // totalTime values.
      totalDuration += if (audioList.size == 1) info[2] else audio.totalTime
      bitrate = info[3]
      sampleRate = info[4]

      // A title in the form "artist - title" is split into both fields
      val title = tags[1]
      // For a track without an artist tag, the first dash splits the title. "Artist - Song" gives
      // artist "Artist" and title "Song".
      if (title != null && tags[0].isNullOrEmpty()) {
        val dashIndex = title.indexOf("-")
        if (dashIndex != -1) {
          tags[0] = title.substring(0, dashIndex).trim()
          tags[1] = title.substring(dashIndex + 1, title.length).trim()
        }
      }
      return tags
    }

    fun getTagInfo(audio: AbsAudio): Array<String?> {
      val tags = getLocalTagInfo(audio)
      // getCoverUrlSync blocks, which is fine here because this only runs inside the background
      // read.
      tags[8] = audio.getCoverUrlSync()
      return tags
    }

    val allTags = ArrayList<Array<String?>>()
    val firstTags = getTagInfo(audioList[0])
    allTags.add(firstTags)
    // The copy keeps allTags[0] unchanged while the merged values are cleared. Example: artists
    // "A","A" stay "A"; albums "X","Y" become null, so the field is shown blank.
    val tagList = firstTags.clone()
    if (audioList.size > 1) {
      // Title and track number never merge across tracks, so they are cleared before the loop.
      tagList[1] = null
      tagList[4] = "0"

      // Only values shared by all tracks are kept
      for (i in 1 until audioList.size) {
        val data = getTagInfo(audioList[i])
        allTags.add(data)
        if (tagList[0] != null && tagList[0] != data[0]) tagList[0] = null
        if (tagList[2] != null && tagList[2] != data[2]) tagList[2] = null
        if (tagList[3] != null && tagList[3] != data[3]) tagList[3] = null
        // A year that differs is reset to "0", the same marker used for a missing year.
        if (tagList[5] != "0" && tagList[5] != data[5]) tagList[5] = "0"
        if (tagList[6] != null && tagList[6] != data[6]) tagList[6] = null
        if (tagList[8] != null && tagList[8] != data[8]) tagList[8] = null
      }
    }

    // Example: 3725 s, 320 kbps, 44100 Hz and 10240 KB give "1 h 2 m, 320 kbps, 44100 Hz, 10MB".
    val tagsInfo = StringBuilder().apply {
      if (totalDuration != 0) append(formatDuration(totalDuration))
      if (bitrate != 0) append(", $bitrate kbps")
      if (sampleRate != 0) append(", $sampleRate Hz")
      if (totalFileSize != 0f) append(", ${formatFileSize(totalFileSize)}")
    }.toString()

    tagList[7] = tagsInfo

    // Assigned last, after every track was read, for saveTags to use later.
    tagsList = allTags

    return tagList
  }

  // Size is given in kilobytes
  private fun formatFileSize(size: Float): String {
    // Example: 1536.5 KB gives 0 GB, 1 MB and 512.5 KB, which prints as "1MB 512KB". With no
    // megabytes the fraction stays, so 500.25 gives "500.25KB". Kilobytes are not shown when
    // gigabytes are present.
    val gigabytes = (size / 1048576).toInt()
    val rest = size - 1048576 * gigabytes
    val megabytes = (rest / 1024).toInt()
    val kilobytes = rest - megabytes * 1024
    val builder = StringBuilder()
    if (gigabytes != 0) builder.append("${gigabytes}GB")
    if (megabytes != 0) builder.append(" ${megabytes}MB ")
    if (gigabytes == 0 && kilobytes > 0f) {
      builder.append(if (megabytes == 0) kilobytes else kilobytes.toInt())
      builder.append("KB")
    }
    return builder.toString().trim()
  }

  /**
   * Takes seconds. With hours present, seconds are not shown but round the minutes up when over
   * 30. Example: 3691 gives "1 h 2 m", 3690 gives "1 h 1 m", and 95 gives "1 m 35 s".
   */
  private fun formatDuration(duration: Int): String {
    val hours = duration / 3600
    var minutes = duration % 3600 / 60
    val seconds = duration % 60
    if (hours != 0 && seconds > 30) minutes++
    val builder = StringBuilder()
    if (hours != 0) builder.append("$hours h")
    if (minutes != 0) builder.append(" $minutes m")
    if (hours == 0 && seconds != 0) builder.append(" $seconds s")
    return builder.toString().trim()
  }

  /**
   * A dot before the last separator is not taken as an extension: "/a/b.c/track" gives "track",
   * and "/m/01. Song.mp3" gives "01. Song".
   */
  private fun fileNameWithoutExtension(fileName: String): String {
    val start = fileName.lastIndexOf(File.separatorChar) + 1
    var end = fileName.lastIndexOf(".")
    if (end < start) end = fileName.length
    return fileName.substring(start, end)
  }

  /**
   * Uses the theme's small fallback cover as a center-cropped placeholder. It needs the dialog's
   * context, so it can only be called while the dialog is attached.
   */
  private fun SimpleDraweeView.applyFallbackCover() {
    val hierarchy = hierarchy
    hierarchy.setPlaceholderImage(
        ThemeUtils.resolveResourceId(R.attr.fallback_cover_small, this@TagsDialog.context!!),
        ScalingUtils.ScaleType.CENTER_CROP
    )
  }

  /**
   * Runs on the main thread. On ".reload_image" the first track's cover URL is fetched again and
   * shown.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageReceived(event: ArgsBuilder) {
    if (event.name == ".reload_image") {
      audioList[0].getCoverUrl().applySchedulers()
          .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
          .subscribe({ loadCover(it) })
          { AppLogger.error("Error during getting image path", it) }
    }
  }

  companion object {

    /**
     * Writes every key that onCreate and onClick read. A null isGroupByArtist falls back to the
     * stored preference.
     */
    fun newInstance(
      audios: ArrayList<AbsAudio>,
      positions: ArrayList<Int>,
      isAudioFromList: Boolean = true,
      icon: Int = 0,
      isTrack: Boolean = false,
      isGroupByArtist: Boolean? = null
    ): TagsDialog {
      val dialog = TagsDialog()

      dialog.withArguments {
        putParcelableArrayList("tracks", audios)
        putIntegerArrayList("positionList", positions)
        putBoolean("isAudioFromList", isAudioFromList)
        putBoolean("is_track", isTrack)
        putInt("icon", icon)
        putBoolean(
              "is_group_by_artist",
              isGroupByArtist ?: App.preferences.getBoolean("sortAlbums_top_check_add", false)
        )
      }

      return dialog
    }

    /**
     * The single-track form wraps the track and its index in one-element lists.
     */
    fun newInstance(
      audio: AbsAudio,
      index: Int,
      isAudioFromList: Boolean,
      icon: Int,
      isTrack: Boolean,
      isGroupByArtist: Boolean?
    ): TagsDialog = newInstance(ArrayList<AbsAudio>(1).apply { add(audio) },
        ArrayList<Int>(1).apply { add(index) }, isAudioFromList, icon,
        isTrack, isGroupByArtist)

    /**
     * Null and "" count as equal, so clearing an already empty field is not an edit. Example:
     * (null, "") is true, and ("a", null) is false.
     */
    fun isEqualOrBothEmpty(first: String?, second: String?): Boolean {
      return (first.isNullOrEmpty() && second.isNullOrEmpty()) || first == second
    }
  }
}
