/*
 * Describes one track list screen: its plugin, optional filter query, two saved integer lists, and
 * a queueModified code where 0 means the queue is the unmodified source list. Subclasses supply
 * the audio collections, the loader and persistence, and this class picks between them by that
 * code: an unmodified state reads queueAudios or createLoader, and a modified one reads allAudios.
 * saveQueue and clearQueue change the code, clear the service notification flag and post a shuffle
 * notification event. saveState writes through the subclass into the app preferences. The state
 * round-trips through a Parcel, and the many small accessors map it onto screen behaviour.
 */
package io.landaria.player.Datas.states

import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.DataHolder
import io.landaria.player.Datas.args.ArgsBuilder
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.actioncontroller.TracksActionModeCallback
import io.landaria.player.Services.PlayingService
import io.landaria.player.Datas.states.StateFactory.createState
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.menu.LocalSource
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.Callable

/**
 * queueModified is an integer code, not a flag: 0 counts as unmodified and any other value as
 * modified, and saveQueue stores 2 by default.
 */
abstract class AbsState<T : AbsAudios<*>>(
        id: Int, pluginId: String, title: String?,
        // filter — это query для поиска/фильтрации
        // null — значит фильтрации нет
        var filter: String?,
        var previousFragmentInSearch: String?, var previousFilter: String?,
        var queueIndexes: ArrayList<Int>, var queue: ArrayList<Int>,
        var queueModified: Int):
        BaseState(id, title, pluginId), Parcelable, Cloneable{
    abstract val audioList: T

    companion object {
        /**
         * The companion init block replaces this literal with LocalSource.packageName when the
         * companion first loads, so defaultSource and defaultTag return that package name.
         */
        var applicationId: String = "air.landaria.player.local"
            private set

        val defaultSource get() = applicationId

        fun defaultTag() = applicationId

        /**
         * Plugin of the state saved last; the next-list loop modes move on only within it.
         */
        var lastSavedSection: String? = null
            private set

        init {
            applicationId = LocalSource.packageName
        }
    }

    open fun getParent(): AbsState<*>?
        = null

    open fun isEmptyQueue(): Boolean
        = isUnmodified

    val isUnmodified: Boolean
        get() = queueModified == 0

    val isModified: Boolean
        get() = queueModified != 0

    open val isShuffleAllowed: Boolean
        get() = false

    /** Whether the queue of this state is kept between runs. */
    open val isPersistable: Boolean
        get() = true

    protected abstract val unmodifiedIconRes: Int

    /**
     * Example: an unmodified state with defaultTitle "Songs" and filter "rock" gives "Songs:
     * rock", and a blank filter gives just "Songs". Any modified queue shows the playing-next
     * string whatever the title.
     */
    val displayTitle: String?
        get() = if (isModified)
            ThemeUtils.getString(R.string.playing_next)
        else {
            val title = defaultTitle
            if (!title.isNullOrEmpty()) {
                if (!filter.isNullOrBlank()) "$title: $filter"
                else title
            } else title
        }

    open val isDefaultState: Boolean
        get() = isUnmodified

    /**
     * A modified queue always needs loading because it is read from allAudios; an unmodified one
     * asks the subclass.
     */
    val isLoadRequired: Boolean
        get() = if (isUnmodified) needsFullLoad() else true

    val iconRes: Int
        get() = if (isUnmodified) unmodifiedIconRes else R.attr.menu_ic_music

    abstract fun getTitle4(): String

    protected abstract val defaultTitle: String?

    protected constructor(parcel: Parcel) : this(
            parcel.readInt(), parcel.readString()!!, parcel.readString(), parcel.readString(),
            parcel.readString(), parcel.readString(), parcel.readSerializable() as ArrayList<Int>, parcel.readSerializable() as ArrayList<Int>,
            parcel.readInt()) {
    }

    open fun isValid(): Boolean {
        return true
    }

    protected abstract fun needsFullLoad(): Boolean

    abstract fun createActionController(fragment: AbsTracksFragment<*, *>): TracksActionModeCallback

    /**
     * Reads allAudios on subscription, and a non-empty result becomes one state built with true.
     * When it is empty, queueModified is reset to 0 before loadQueueItems runs, so that call takes
     * the createLoader branch and each emitted holder's source becomes a state built with false.
     */
    fun loadQueueStates(): Observable<PlayingState> {
        return Observable.fromCallable(Callable { allAudios })
                .flatMap { audios ->
                    if (audios.size() != 0)
                        Observable.just(createState(audios, true))
                    else {
                        queueModified = 0
                        loadQueueItems().map { createState(it.source, false) } }
                }
    }

    fun loadQueueItems(): Observable<DataHolder<*>> =
        if (isUnmodified) createLoader()
        else Observable.fromCallable(Callable { allAudios }) // Если случайная очередь, то загружаем полную

    protected abstract fun createLoader(): Observable<DataHolder<*>>

    abstract val allAudios: T

    open fun reset() {}

    fun getAudios() =
        if (isUnmodified) queueAudios
        else allAudios

    protected abstract val queueAudios: T

    protected abstract fun writeState(editor: SharedPreferences.Editor)

    /**
     * Object.clone copies field by field, so the clone shares the same queueIndexes and queue list
     * instances with this state.
     */
    public override fun clone(): AbsState<*> {
        return super.clone() as AbsState<*>
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * resetQueue always runs and the event is always posted. Only with changeQueueModified true
     * does the state fall back to unmodified and the notification flag get cleared.
     */
    fun clearQueue(changeQueueModified: Boolean) {
        AppLogger.debug("#QueueShuffle clearQueue: changeQueueModified = $changeQueueModified")
        resetQueue()
        if (changeQueueModified) {
            queueModified = 0

            PlayingService.notifVisible = false
        }
        EventBus.getDefault().post(ArgsBuilder("io.stelio.player.action.service-should-notify-shuffle"))
    }

    protected abstract fun resetQueue()

    protected abstract fun persistQueue(audios: AbsAudios<*>): Boolean

    /**
     * persistQueue runs first, and its result is returned whatever happens to the code. Passing
     * null keeps the current queueModified and notification flag, while the default 2 marks the
     * state modified. The event is posted in every case.
     */
    fun saveQueue(audios: AbsAudios<*>, queueModified: Int? = 2): Boolean {
        AppLogger.debug("#QueueShuffle saveQueue: queueModified = $queueModified, audios.size = ${audios.size()}")
        val res = persistQueue(audios)
        if (queueModified != null) {
            this.queueModified = queueModified
            PlayingService.notifVisible = false
        }
        EventBus.getDefault().post(ArgsBuilder("io.stelio.player.action.service-should-notify-shuffle"))
        return res
    }

    /**
     * writeState fills the editor before apply, so subclass writes go out in one asynchronous
     * commit; lastSavedSection is set to this plugin before that apply.
     */
    fun saveState(force: Boolean) {
        AppLogger.debug("#QueueShuffle saveState state = $this")
        val editor = App.preferences.edit()
        writeState(editor)
        lastSavedSection = pluginId

        editor.apply()
    }

    /**
     * Adds filter, the two search fields and queueModified to BaseState's item, title and
     * pluginId. The queueIndexes and queue lists are left out, so states that differ only in them
     * are equal, and hashCode uses the same fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other))
            return false

        other as AbsState<*>

        if (filter != other.filter) return false
        if (previousFragmentInSearch != other.previousFragmentInSearch)
            return false
        if (previousFilter != other.previousFilter)
            return false
        if (queueModified != other.queueModified)
            return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (filter?.hashCode() ?: 0)
        result = 31 * result + (previousFragmentInSearch?.hashCode() ?: 0)
        result = 31 * result + (previousFilter?.hashCode() ?: 0)
        result = 31 * result + queueModified
        return result
    }

    override fun toString(): String {
        return "AbsState(filter=$filter, previousFragmentInSearch=$previousFragmentInSearch, previousFilter=$previousFilter, queueModified=$queueModified) ${super.toString()}"
    }

    /**
     * Must write in the order the Parcel constructor reads: item, pluginId, title, filter,
     * previousFragmentInSearch, previousFilter, both lists as Serializable, then queueModified.
     * The constructor asserts pluginId non-null with !!.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(item)
        dest.writeString(pluginId)
        dest.writeString(title)
        dest.writeString(filter)
        dest.writeString(previousFragmentInSearch)
        dest.writeString(previousFilter)
        dest.writeSerializable(queueIndexes)

        dest.writeSerializable(queue)
        dest.writeInt(queueModified)
    }

    /** queueIndexes and queue hold the saved scroll positions and paddings of the list screens. */
    fun scrollPositionList(): ArrayList<Int> = queueIndexes

    fun scrollPaddingTopList(): ArrayList<Int> = queue

    fun setScrollPositionList(list: ArrayList<Int>) {
        queueIndexes = list
    }

    fun setScrollPaddingTopList(list: ArrayList<Int>) {
        queue = list
    }

    /** The toolbar title and its icon attribute. */
    fun title(): String? = displayTitle

    fun titleType(): Int = iconRes

    val section: Int
        get() = item

    fun itemType(): Int = item

    fun searchQuery(): String? = filter

    val modified: Boolean
        get() = isModified

    fun isInSearch(): Boolean = !previousFragmentInSearch.isNullOrEmpty()

    fun parentState(): AbsState<*>? = getParent()

    /** The item whose tracks this list shows, or the page a search started from; null for a top-level list. */
    fun parentData(): String? = title ?: previousFragmentInSearch?.ifEmpty { null }

    fun isNeedProgress(): Boolean = isLoadRequired

    fun loadData(): io.reactivex.Observable<DataHolder<*>> = loadQueueItems()

    fun emptyHint(): String = getTitle4()

    fun createActionModeCallback(fragment: AbsTracksFragment<*, *>): TracksActionModeCallback = createActionController(fragment)

    /** The modified queue is the list now playing, shown as "playing next". */
    fun isCurrentPlaylist(): Boolean = isModified

    /** Removing rows edits the queue, so only a modified queue allows it. */
    fun listType(): Int = queueModified

    fun canSaveAsPlaylist(): Boolean = isModified

    open fun isTracksList(): Boolean = true

    open fun isEditableInPlace(): Boolean = false

    /**
     * Dragging is allowed when the subclass edits in place or the queue is modified.
     */
    fun isDraggable(): Boolean = isEditableInPlace() || isModified

    open fun hasTopHeader(): Boolean = false

    open fun isAlbumList(): Boolean = false

    fun hasAdditionalIcons(): Boolean = isAlbumList()

    open fun isGrid(): Boolean = false

    /** States without a grid view ignore the view type. */
    open fun setViewType(viewType: Int) {}

    open val isLocal: Boolean
        get() = pluginId == LocalSource.packageName

    fun fieldsFormat(): Boolean = isLocal

    /** Local files take tags and covers. */
    fun isEditable(): Boolean = isLocal

    /** Catalog (streamed) lists dim the drag handle; no local list is one. */
    open fun isCatalog(): Boolean = false
}
