/*
 * Base for a list of tracks that both the screens and the playing service use. Subclasses supply
 * storage, item access and URL lookup. This class builds filtered, checked or reordered copies
 * through createWith, and removes items in place. When this list is the one playing, removals keep
 * PlayingService.index on the same track, and the service is asked to reload if the current track
 * changed. Each removal ends in notifyChanged, which reaches java.util.Observable observers. A
 * missing bitrate is worked out on demand from file or folder size and then cached on the track.
 */
package io.landaria.player.Datas.main

import android.content.Intent
import io.reactivex.functions.Function
import io.landaria.player.App
import io.landaria.player.Datas.AudioCollection
import io.landaria.player.Datas.DataHolder
import io.landaria.player.Datas.RxSourceWrapper
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.actioncontroller.SingleActionListController
import io.landaria.player.Services.PlayingService
import io.landaria.player.Services.StartServiceRunnable
import io.landaria.player.media.audio.AudioFiles
import java.io.File
import java.util.Observable
import java.util.TreeMap
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

abstract class AbsAudios<ITEM : AbsAudio>(
        var state: AbsState<*>) : Observable(), DataHolder<AbsAudios<*>>, AudioCollection, Cloneable {

    abstract override fun size(): Int

    abstract fun getItem(position: Int): ITEM

    abstract fun getUrlData(position: Int, dataSavingMode: Boolean = false,
                            correctLocalFile: Boolean = true): RxSourceWrapper<AudioEntry<*>>

    abstract fun indexOf(audio: AbsAudio): Int

    /**
     * Despite the name, this yields a bitrate. A stored value is returned at once, and so is -1
     * for streaming tracks. Otherwise the entry is resolved with correctLocalFile off and passed
     * through AudioSizeLoader, which also stores the result on the track, so later calls take the
     * first branch. The emission is delayed by 100 ms.
     */
    fun getSize(position: Int): RxSourceWrapper<Int> {
        val audio = getItem(position)
        val realBitRate = audio.bitrate
        return if (realBitRate == -1 && !audio.isStreaming) {
            val stream = getUrlData(position, correctLocalFile = false)
            RxSourceWrapper(stream.getSource().flatMap(AudioSizeLoader(audio))
                    .delay(100L, TimeUnit.MILLISECONDS), true)
        } else RxSourceWrapper.of(realBitRate)
    }

    fun filterAudios(query: String?, maxCount: Int = Int.MAX_VALUE): AbsAudios<*> {
        val listAudios = ArrayList<ITEM>()
        // A null query becomes empty, and every title contains the empty string, so all tracks
        // match up to maxCount.
        val lowerFilterQuery = (query ?: "").lowercase()
        for (i in 0 until size()) {
            val audio = getItem(i)
            if (audio.title.lowercase().contains(lowerFilterQuery)) {
                listAudios.add(audio)
                // The count is checked only after an add, so a maxCount of zero or less still
                // returns the first match.
                if (listAudios.size >= maxCount) {
                    break
                }
            }
        }
        return createWith(listAudios)
    }

    fun filterAudiosWithArtist(query: String?, maxCount: Int = Int.MAX_VALUE): AbsAudios<*> {
        val listAudios = ArrayList<ITEM>()
        val lowerFilterQuery = (query.orEmpty()).lowercase()
        for (i in 0 until size()) {
            val audio = getItem(i)
            val correctTitle = audio.title
            // A track with a null artist can match only by its title.
            if (correctTitle.lowercase().contains(lowerFilterQuery) || audio.artist?.lowercase()?.contains(lowerFilterQuery) == true) {
                listAudios.add(audio)
                if (listAudios.size >= maxCount) {
                    break
                }
            }
        }
        return createWith(listAudios)
    }

    abstract fun addItem(destPosition: Int, item: ITEM, updatePlaying: Boolean)

    abstract fun moveItem(from: Int, to: Int, updatePlaying: Boolean)

    fun removeChecked(check: BooleanArray) {
        var position = PlayingService.index
        val audio = PlayingService.currentAudio
        var removedCount = 0
        // Each removal shifts later items down by one, so i - removedCount is where flag i's track
        // now sits.
        for (i in check.indices) {
            if (check[i]) {
                val item = i - removedCount
                // size() is read before removeAt, so this matches getIndexAfterRemove. For
                // example, with 5 tracks and playing at 4, removing 1 gives 3; with 3 tracks and
                // playing at 2, removing 2 gives 1.
                if (item < position || position == size() - 1 && position != 0)
                    position--
                removeAt(item)
                removedCount++
            }
        }
        if (this === PlayingService.audios) {
            PlayingService.index = position
            // The ".load" intent is sent only if the current track differs after removal and
            // playback is on. From the background, the start is postponed by 1500 ms.
            if (audio != PlayingService.currentAudio && PlayingService.isPlaying) {
                val context = App.instance
                AppLogger.debug("sendMessagePlayingServiceForeground .load")
                val intent = Intent(context, PlayingService::class.java).setAction(".load")
                if (App.instance.isForegroundOrOldOs) {
                    context.startService(intent)
                } else {
                    // The service can't be started from the background right away
                    App.mainHandler.postDelayed(StartServiceRunnable(context, intent), 1500L)
                }
            }
        }
        notifyChanged()
    }

    fun removeItem(listId: Int) {
        val audio = PlayingService.currentAudio
        if (this === PlayingService.audios) {
            // This must run before removeAt, because getIndexAfterRemove compares against the size
            // before removal.
            PlayingService.index = getIndexAfterRemove(listId, size())
        }
        removeAt(listId)
        if (this === PlayingService.audios && audio != PlayingService.currentAudio && PlayingService.isPlaying) {
            val context = App.instance
            AppLogger.debug("sendMessagePlayingServiceForeground .load")
            val intent = Intent(context, PlayingService::class.java).setAction(".load")
            if (App.instance.isForegroundOrOldOs) {
                context.startService(intent)
            } else {
                // The service can't be started from the background right away
                App.mainHandler.postDelayed(StartServiceRunnable(context, intent), 1500L)
            }
        }
        notifyChanged()
    }

    fun subsetChecked(check: BooleanArray): AbsAudios<*> {
        val listAudios = getCheckedItems(check)
        return createWith(listAudios)
    }

    abstract fun createActionController(fragment: BaseFragment, showArtist: Boolean): SingleActionListController<*>

    abstract fun replaceItems(items: List<AbsAudio>)

    /** The tracks whose positions are checked in the selection (the action mode's name). */
    fun filterSelected(selection: BooleanArray): List<ITEM> = getCheckedItems(selection)

    fun getCheckedItems(check: BooleanArray): List<ITEM> {
        val listCheckPos = ArrayList<Int>()
        for (i in check.indices) {
            if (check[i])
                listCheckPos.add(i)
        }
        val listCheckSongs = ArrayList<ITEM>()
        for (i in listCheckPos) {
            listCheckSongs.add(getItem(i))
        }
        return listCheckSongs
    }

    abstract fun addItems(destPosition: Int, it: List<AbsAudio>)

    abstract fun addAudios(it: AbsAudios<ITEM>)

    abstract fun removeItems(audios: AbsAudios<ITEM>)

    /**
     * With fromPlayList, checkedItems[i] is the target slot of track i. The TreeMap orders tracks
     * by slot, and a repeated slot keeps only the last track given. Tracks past checkedItems.size
     * follow in their old order. Then the playing index is moved to wherever its track landed.
     * Otherwise, checkedItems are positions to copy in list order. An empty list returns itself,
     * not a copy.
     */
    fun moveItems(checkedItems: ArrayList<Int>, fromPlayList: Boolean): AbsAudios<*> {
        val size = size()
        if (size == 0) {
            return this
        }
        val listAudios = ArrayList<ITEM>(checkedItems.size)
        if (fromPlayList) {
            val tempMap = TreeMap<Int, AbsAudio>()
            for (i in checkedItems.indices) {
                if (i >= size) {
                    break
                }
                tempMap[checkedItems[i]] = getItem(i)
            }
            // For example, checkedItems [2, 0, 1] over tracks A, B, C gives B, C, A.
            listAudios.addAll(tempMap.values as Collection<ITEM>)

            if (checkedItems.size < size) {
                for (i in checkedItems.size until size) {
                    listAudios.add(getItem(i))
                }
            }
            val index = if (size > PlayingService.index) {
                listAudios.indexOf(getItem(PlayingService.index))
            } else -1
            if (index != -1) {
                PlayingService.index = index
            }
        } else {
            for (i in checkedItems.indices) {
                listAudios.add(getItem(checkedItems[i]))
            }
        }
        return createWith(listAudios)
    }

    protected abstract fun createWith(listAudios: List<ITEM>): AbsAudios<*>

    /**
     * DataHolder's source is the list itself.
     */
    override val source: AbsAudios<*> get() {
        return this
    }

    protected abstract fun removeAt(listId: Int)

    /**
     * Object.clone makes a shallow copy. The state is then replaced by state.clone(), so the copy
     * gets its own state object rather than this one's.
     */
    public override fun clone(): AbsAudios<*> {
        val clone = super.clone() as AbsAudios<*>
        clone.state = clone.state.clone()
        return clone
    }

    protected fun notifyChanged() {
        // java.util.Observable.notifyObservers does nothing unless setChanged was called first.
        setChanged()
        notifyObservers()
    }

    open fun release() {}

    open operator override fun get(position: Int): ITEM = getItem(position)

    fun positionOf(audio: AbsAudio): Int = indexOf(audio)

    /** Observers (the lists showing these audios) refresh. */
    fun invalidate() {
        notifyChanged()
    }

    fun state(): AbsState<*> = state

    fun getItemOrNull(position: Int): ITEM? {
        val size = size()
        // Out-of-range positions, negative ones included, give null instead of calling getItem.
        return if (position < 0 || size <= position) null else getItem(position)
    }

    /**
     * This turns a resolved entry into a bitrate from its byte size and the track's totalTime, and
     * writes it to audio.bitrate. A size of zero gives bitrate 0 without calling calculateBitrate.
     */
    private class AudioSizeLoader(val audio: AbsAudio) :
            Function<AudioEntry<*>, io.reactivex.Observable<Int>> {
        override fun apply(entry: AudioEntry<*>): io.reactivex.Observable<Int> {
            val result: io.reactivex.Observable<Int>
            if (!entry.isFolder) {
                // entry.title is used as the file path here. File.length reports 0 for a missing
                // file.
                val fileLength = File(entry.title).length()
                val bitrate = if (fileLength == 0L) 0
                else AudioFiles.calculateBitrate(audio.totalTime, fileLength)
                audio.bitrate = bitrate
                result = io.reactivex.Observable.just(bitrate)
            } else {
                // The folder is sized inside fromCallable, so the walk runs only when subscribed.
                result = io.reactivex.Observable.fromCallable(Callable {
                    val fileLength = AudioFiles.getFolderSize(entry.title)
                    val bitrate = if (fileLength == 0L) 0
                    else AudioFiles.calculateBitrate(audio.totalTime, fileLength)
                    audio.bitrate = bitrate
                    bitrate
                })
            }
            return result
        }
    }

    companion object {
        fun getIndexAfterRemove(listId: Int, sizeList: Int): Int {
            val position = PlayingService.index
            // The playing index drops by one when an earlier track is removed, or when the last
            // track plays and is not the only position.
            return if (listId < position || position == sizeList - 1 && position != 0) position - 1 else position
        }

        /**
         * For example, moving 1 to 3 while playing 2 gives 1, and moving 3 to 1 while playing 2
         * gives 3. Moving the playing track itself gives to.
         */
        fun getIndexAfterMove(from: Int, to: Int): Int {
            val playing = PlayingService.index
            return if (playing != from)
                when {
                    to > from && playing > from && playing <= to -> playing - 1
                    to < from && playing < from && playing >= to -> playing + 1
                    else -> playing
                }
            else to
        }
    }
}
