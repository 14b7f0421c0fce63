/*
 * LocalState describes what the local-library screen shows: a list id in item, plus title, path,
 * filter and extra values, and how to load the matching tracks from the playlist database, media
 * queries, folders or playlist files. Navigation pushes the current fields onto previousStack as
 * PreviousData before copying into a new state. Going back pops or peeks that stack, and falls
 * back to an overview id when the stack is empty. The state round-trips through SharedPreferences
 * (writeState and the SharedPreferences constructor, with the stack stored as parallel lists) and
 * through Parcel, where write and read order must match. createLoader runs getAudios and wraps the
 * result in a holder type chosen by item.
 */
package io.landaria.player.Datas.states

import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import io.dropp.player.R
import io.reactivex.Completable
import io.reactivex.Observable
import io.landaria.player.App
import io.landaria.player.Datas.AlbumData
import io.landaria.player.Datas.DataHolder
import io.landaria.player.Datas.DataWithTracks
import io.landaria.player.Datas.PlaylistDetailData
import io.landaria.player.Datas.local.ArtistItem
import io.landaria.player.Datas.local.GenreData
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Fragments.local.LocalFolderFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.PlaylistParser
import io.landaria.player.Helpers.actioncontroller.MultipleActionLocalController
import io.landaria.player.Helpers.actioncontroller.TracksActionModeCallback
import io.landaria.player.Helpers.playlistDB2
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.Utils.applySchedulers
import io.landaria.player.Utils.subscribeWithLog
import io.landaria.player.menu.AppSettings
import io.landaria.player.menu.LocalSource
import java.io.File
import java.util.Stack

class LocalState : AbsState<LocalAudios> {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocalState> = object : Parcelable.Creator<LocalState> {
            override fun createFromParcel(opt: Parcel): LocalState {
                return LocalState(opt)
            }

            override fun newArray(i: Int): Array<LocalState?> {
                return arrayOfNulls(i)
            }
        }

    }

    /**
     * Picks between two string resources: one when the state is the playlist list, the other for
     * every other item.
     */
    override fun getTitle4(): String {
        if (item == AppSettings.ALL_PLAYLISTS_ID) return App.instance.getString(R.string.click_on_for_add_to_playlist)
        return App.instance.getString(R.string.pull_for_scanning)
    }

    /**
     * Builds the state back navigation would reach without popping (canPop = false), so it can be
     * called repeatedly; null when there is neither a saved entry nor an alternate id.
     */
    override fun getParent(): LocalState? {
        return if (hasPreviousState()) restorePreviousState2(false) else null
    }

    /**
     * Only the albums and playlists lists can report an empty queue; for any other item this is
     * false even when super reports empty.
     */
    override fun isEmptyQueue(): Boolean {
        return super.isEmptyQueue() && (item == AppSettings.ALL_ALBUMS_ID
                || item == AppSettings.ALL_PLAYLISTS_ID)
    }

    override fun needsFullLoad() = (item == AppSettings.ALL_PLAYLISTS_ID)

    override val isPersistable: Boolean
        get() = false

    /**
     * Meaning depends on item: a folder path for folders, a file path for folder-file and
     * playlist-file items, and the playlist id as a string for playlists (parsed with toLong in
     * queueAudios).
     */
    var path: String? = null
    /**
     * Persisted under the can_be_modified key; queueAudios compares it with ALL_GENRES_ID to
     * decide whether album tracks are queried with the composer column.
     */
    var addValue: Int = 0
        set(value) = run { field = value }
    /**
     * Settable only inside the class, through the constructors, restore and copy paths; forwarded
     * to LocalAlbum.getAlbumTracks for albums.
     */
    var param: String? = null
        private set

    val item2: Int
        get() = item

    /**
     * Back-navigation history; each entry is a snapshot pushed by savePreviousData2. It is saved
     * to preferences and parcels separately from the scalar fields.
     */
    var previousStack = PreviousDataStack()

    /**
     * Null scroll lists become empty lists so super always receives non-null lists; the source
     * package is fixed to LocalSource.packageName.
     */
    constructor(item: Int, title: String? = null,
                search: String? = null, previousFragment: String? = null,
                path: String? = null, previousFilter: String? = null,
                addValue: Int = 1, scrollPositions: ArrayList<Int>? = null,
                scrollPaddingTop: ArrayList<Int>? = null,
                param: String? = null, queueModified: Int = 0)
        : super(item, LocalSource.packageName, title, search, previousFragment,
            previousFilter, scrollPositions ?: ArrayList(), scrollPaddingTop ?: ArrayList(),
            queueModified) {
        this.path = path
        this.addValue = addValue
        this.param = param
    }

    /**
     * Restores what writeState saved; each key here must match the one written there. Missing keys
     * fall back to ALL_SONGS_ID, addValue 1 and queueModified 0, and non-numeric scroll entries
     * become 0.
     */
    constructor(settings: SharedPreferences) : this(
            settings.getInt("state.phone5.item", AppSettings.ALL_SONGS_ID),
            settings.getString("state.phone5.title", null),
            settings.getString("state.phone5.search", null),
            settings.getString("state.phone5.previous_fragment", null),
            settings.getString("state.phone5.path", null),
            settings.getString("state.phone5.previous_filter", null),
            settings.getInt("state.phone5.can_be_modified", 1),
            settings.getStringList("state.phone5scroll_position", null) { (it?.toIntOrNull()
                    ?: 0) },
            settings.getStringList("state.phone5.scroll_padding_top", null) { (it?.toIntOrNull()
                    ?: 0) },
            settings.getString("state.phone5.3_param", null),
            settings.getInt("state.phone5.queue_modified", 0)
    ) {
        // Runs after the delegated constructor has set previousStack to a fresh empty stack, so
        // the saved entries are added to that empty stack.
        previousStack.readFromPreferences(settings)

    }

    /**
     * Reads in the exact order writeToParcel writes after super: path, addValue, param, then the
     * stack; a null stack is replaced by an empty one.
     */
    protected constructor(opt: Parcel) : super(opt) {
        this.path = opt.readString()
        this.addValue = opt.readInt()
        this.param = opt.readString()
        this.previousStack = opt.readParcelable<PreviousDataStack>(PreviousDataStack::class.java.classLoader) ?: PreviousDataStack()
    }

    /**
     * An empty stack still counts when the item has an overview id, e.g. ALL_ARTISTS_ID with
     * nothing saved returns true.
     */
    fun hasPreviousState() = !previousStack.isEmpty() || getAlternateItemId() != null

    /**
     * Maps each list id to the overview id back navigation falls to once the stack is empty; both
     * playlist variants share one overview. Other ids, including the overview ids themselves, give
     * null, which ends back navigation.
     */
    private fun getAlternateItemId(): Int? {
        return when (item) {
            AppSettings.ALL_ARTISTS_ID -> AppSettings.ALL_ARTISTS_ALT_ID
            AppSettings.ALL_GENRES_ID -> AppSettings.ALL_GENRES_ALT_ID
            AppSettings.ALL_ALBUMS_ID -> AppSettings.ALL_ALBUMS_ALT_ID
            AppSettings.ALL_PLAYLISTS_ID -> AppSettings.ALL_PLAYLISTS_ALT_ID
            AppSettings.ALL_PLAYLISTS_FILES_ID -> AppSettings.ALL_PLAYLISTS_ALT_ID
            else -> null
        }
    }

    /**
     * Snapshots exactly the fields that copyWithState and restorePreviousState2 overwrite; the two
     * sets must stay the same, or a restore would leave stale values in the new state.
     */
    fun savePreviousData2() {
        previousStack.push(PreviousData(
                item,
                title,
                path,
                addValue,
                param,
                filter,
                previousFilter,
                previousFragmentInSearch,
                queueModified
        ))
        AppLogger.debug("#SaveState savePreviousData(" + previousStack.size + "), stack = " + previousStack)
    }

    /**
     * canPop true removes the top entry; false only peeks it with lastOrNull, which on a Stack is
     * the top. Example: ALL_GENRES_ID with an empty stack yields a clone whose item is
     * ALL_GENRES_ALT_ID and whose other fields are unchanged.
     */
    fun restorePreviousState2(canPop: Boolean = true): LocalState {
        var newState: LocalState? = if (hasPreviousState()) {
            val data = if (canPop && !previousStack.isEmpty()) previousStack.pop() else previousStack.lastOrNull()
            data?.let {
                clone().also { state ->
                    state.item = it.item
                    state.title = it.title
                    state.path = it.path
                    state.addValue = it.addValue
                    state.param = it.param
                    state.filter = it.filter
                    state.previousFilter = it.previousFilter
                    state.previousFragmentInSearch = it.previousFragmentInSearch
                    state.queueModified = it.queueModified
                }
            }
        } else {
            null
        }
        if (newState == null) {
            // -1 is reached only when hasPreviousState was false, because a true result with an
            // empty stack implies an alternate id exists.
            newState = clone().apply { item = getAlternateItemId() ?: -1 }
        }
        AppLogger.debug("#SaveState restorePreviousState(" + canPop + ", " + previousStack.size + "), stack = "
                + previousStack)
        return newState
    }

    /**
     * A null or empty title picks a label by item. For albums, artists and genres a null title
     * gives the list label, while an empty non-null title gives the unknown label, e.g. "" on
     * ALL_ARTISTS_ID yields unknown_artist. Unlisted ids return the title unchanged.
     */
    override val defaultTitle: String? get() {
        if (TextUtils.isEmpty(title)) {
            return when (item2) {
                AppSettings.ALL_SONGS_ID -> ThemeUtils.getString(R.string.all_songs)
                AppSettings.ALL_FOLDERS_ID,
                AppSettings.ALL_FOLDERS_FILE_ID -> ThemeUtils.getString(R.string.folders)
                AppSettings.ALL_ALBUMS_ID,
                AppSettings.ALL_ALBUMS_ALT_ID -> ThemeUtils.getString(if (title == null) R.string.albums else R.string.unknown_album)
                AppSettings.ALL_ARTISTS_ID,
                AppSettings.ALL_ARTISTS_ALT_ID -> ThemeUtils.getString(if (title == null) R.string.artists else R.string.unknown_artist)
                AppSettings.ALL_GENRES_ID,
                AppSettings.ALL_GENRES_ALT_ID -> ThemeUtils.getString(if (title == null) R.string.genres else R.string.unknown_genre)
                AppSettings.ALL_PLAYLISTS_ID,
                AppSettings.ALL_PLAYLISTS_FILES_ID,
                AppSettings.ALL_PLAYLISTS_ALT_ID -> ThemeUtils.getString(R.string.Playlists)
                else -> title
            }
        }
        return title
    }

    override fun createActionController(fragment: AbsTracksFragment<*, *>): TracksActionModeCallback =
            MultipleActionLocalController(fragment)

    /**
     * Always built from the default track list in playlistDB2, whatever item is; a non-empty
     * filter narrows it with filterAudios.
     */
    override val allAudios: LocalAudios
        get() {
            var localAudios = LocalAudios(this, playlistDB2.getDefaultTracks())
            if (!TextUtils.isEmpty(filter)) {
                localAudios = localAudios.filterAudios(filter!!) as LocalAudios
            }
            return localAudios
        }

    /**
     * Branches that use title!! or path!! throw if that field is null. The folder and file
     * branches return an empty list when the path is empty or the file is missing. Unlisted ids,
     * including the overview ids, give an empty list.
     */
    override val queueAudios: LocalAudios get() {
        val list = when (item2) {
            AppSettings.ALL_SONGS_ID -> PlaylistDB.libraryTracks
            AppSettings.ALL_ARTISTS_ID -> ArtistItem.loadTracks(title!!)
            // The composer column is passed only when addValue is ALL_GENRES_ID, matching the
            // choice wrapData makes for the genres item.
            AppSettings.ALL_ALBUMS_ID -> LocalAlbum.getAlbumTracks(title!!, path,
                    isSortAlbumsTopChecked, param, if (addValue == AppSettings.ALL_GENRES_ID) MediaStore.Audio.AudioColumns.COMPOSER else null)
            AppSettings.ALL_PLAYLISTS_ID -> {
                // A playlist whose name no longer exists yields an empty list instead of querying
                // the id held in path.
                if (playlistDB2.playlistExists(title!!)) {
                    playlistDB2.getPlaylistTracks(path!!.toLong())
                } else {
                    ArrayList()
                }
            }
            AppSettings.ALL_FOLDERS_ID -> {
                if (!path.isNullOrEmpty()) {
                    LocalFolderFragment.queryTracksByFolder(path!!, "")
                } else {
                    ArrayList()
                }
            }
            AppSettings.ALL_FOLDERS_FILE_ID -> {
                val file = File(path!!)
                if (file.exists()) LocalFolderFragment.queryTracksByFile(file) else ArrayList()
            }
            AppSettings.ALL_PLAYLISTS_FILES_ID -> {
                // A missing file yields an empty list rather than an exception from the parser.
                if (File(path!!).exists())
                    PlaylistParser.parse(File(path!!), App.instance)
                else
                    ArrayList()
            }
            AppSettings.ALL_GENRES_ID -> GenreData.loadTracks(title!!)
            else -> ArrayList()
        }
        // The filter is applied after loading, so every branch is narrowed the same way.
        var localAudios = LocalAudios(this, list)
        if (!TextUtils.isEmpty(filter)) {
            localAudios = localAudios.filterAudios(filter!!) as LocalAudios
        }
        return localAudios
    }

    /**
     * Always an empty LocalAudios bound to this state.
     */
    override val audioList: LocalAudios
        get() = LocalAudios(this, ArrayList())

    /**
     * Returns theme attribute ids. It throws for any id not listed, such as the -1 that
     * restorePreviousState2 can assign.
     */
    override val unmodifiedIconRes: Int get() {
        return when (item2) {
            AppSettings.ALL_SONGS_ID -> R.attr.menu_ic_music
            AppSettings.ALL_ALBUMS_ID -> R.attr.menu_ic_album
            AppSettings.ALL_ALBUMS_ALT_ID -> R.attr.menu_ic_album
            AppSettings.ALL_PLAYLISTS_ID -> R.attr.menu_ic_playlist
            AppSettings.ALL_PLAYLISTS_FILES_ID -> R.attr.menu_ic_playlist
            AppSettings.ALL_PLAYLISTS_ALT_ID -> R.attr.menu_ic_playlist
            AppSettings.ALL_ARTISTS_ID -> R.attr.menu_ic_artist
            AppSettings.ALL_ARTISTS_ALT_ID -> R.attr.menu_ic_artist
            AppSettings.ALL_GENRES_ID -> R.attr.menu_ic_genre
            AppSettings.ALL_GENRES_ALT_ID -> R.attr.menu_ic_genre
            AppSettings.ALL_FOLDERS_FILE_ID -> R.attr.menu_ic_folder
            AppSettings.ALL_FOLDERS_ID -> R.attr.menu_ic_folder
            else -> throw IllegalArgumentException("Unknown ItemList")
        }
    }

    /**
     * Writes the items as the default track list on a Completable and returns false without
     * waiting for the write to finish.
     */
    override fun persistQueue(audios: AbsAudios<*>): Boolean {
        audios as LocalAudios
        Completable.fromCallable {
            if (false) {
                playlistDB2.replacePlaylistTracks(audios.items, path!!.toLong(), true)
            } else
                playlistDB2.replaceDefaultTracks(audios.items)
        }.applySchedulers().subscribe()
        return false
    }

    /**
     * Replaces the default track list with an empty one inside a Completable.
     */
    override fun resetQueue() {
        Completable.fromCallable {
            playlistDB2.replaceDefaultTracks(ArrayList())
        }.applySchedulers().subscribeWithLog()
    }

    /**
     * Deferred: getAudios and wrapData run only when the Observable is subscribed, on whatever
     * scheduler the subscriber chooses.
     */
    override fun createLoader(): Observable<DataHolder<*>> {
        return Observable.fromCallable {
            wrapData(getAudios())
        }
    }

    /**
     * A modified queue is returned bare. Otherwise artists and genres get their albums attached, a
     * named playlist that still exists becomes PlaylistDetailData, and albums become AlbumData. A
     * playlist with a blank title or no match falls out of the when to the final return.
     */
    fun wrapData(audios: LocalAudios): DataHolder<*> {
        if (queueModified != 0) return audios
        when (item) {
            AppSettings.ALL_ARTISTS_ID,
            AppSettings.ALL_GENRES_ID -> {
                // The artist title fills the artist argument and the genre title the genre
                // argument, never both; the composer column goes with genres only.
                return DataWithTracks(audios, LocalAlbum.getAlbums(filter, 0,
                        if (item == AppSettings.ALL_ARTISTS_ID) title else null,
                        if (item == AppSettings.ALL_GENRES_ID) title else null,
                        if (item == AppSettings.ALL_GENRES_ID) MediaStore.Audio.AudioColumns.COMPOSER else null,
                        isSortAlbumsTopChecked, false))
            }
            AppSettings.ALL_PLAYLISTS_ID -> {
                if (!title.isNullOrBlank()) {
                    // Looked up by title, not by the id stored in path.
                    val p = PlaylistData.findByName(title!!)
                    if (p != null) {
                        return PlaylistDetailData(audios, p)
                    }
                }
            }
            AppSettings.ALL_ALBUMS_ID -> {
                return AlbumData(audios)
            }

            else -> {
                return audios
            }
        }
        return audios
    }

    /**
     * Saves the current fields first unless saveState is false, then returns a clone with every
     * navigation field replaced. Omitted arguments clear the field, e.g. leaving out title sets it
     * to null, not to the current title.
     */
    fun copyWithState(item: Int = -1, title: String? = null, path: String? = null,
                      addValue: Int = 0, param: String? = null, filter: String? = null,
                      previousFilter: String? = null, previousFragmentInSearch: String? = null,
                      queueModified: Int = 0, saveState: Boolean = true): LocalState {
        if (saveState) savePreviousData2()
        return clone().apply {
            this.item = item
            this.title = title
            this.path = path
            this.addValue = addValue
            this.param = param
            this.filter = filter
            this.previousFilter = previousFilter
            this.previousFragmentInSearch = previousFragmentInSearch
            this.queueModified = queueModified
        }
    }

    /**
     * Artists always sort albums to the top. The all-albums list (empty title) is off unless its
     * parent is the genres list. Every other case follows the sortAlbums_top_check_add preference,
     * default false. Each call goes through getParent, which builds a clone.
     */
    val isSortAlbumsTopChecked: Boolean
        get() {
            if (item == AppSettings.ALL_ARTISTS_ID) {
                return true
            }
            if (getParent()?.item != AppSettings.ALL_GENRES_ID && title.isNullOrEmpty() && item == AppSettings.ALL_ALBUMS_ID) {
                return false
            }
            return App.preferences.getBoolean("sortAlbums_top_check_add", false)
        }

    /**
     * Clears only the navigation history; the current fields stay as they are.
     */
    override fun reset() {
        previousStack.clear()
    }

    override fun isValid(): Boolean = super.isValid()

    /**
     * Keys must mirror the SharedPreferences constructor. filter is stored under the search key
     * and comes back as the search argument. Scroll positions come from queueIndexes and padding
     * from queue. The stack is written through the same editor, so the caller's single apply or
     * commit saves both.
     */
    override fun writeState(editor: SharedPreferences.Editor) {
        val stateEditor = editor.putString("state.phone5.title", title)
                .putInt("state.phone5.item", item)
                .putString("state.phone5.search", filter)
                .putString("state.phone5.previous_fragment", previousFragmentInSearch)
                .putString("state.phone5.previous_filter", previousFilter)
                .putString("state.phone5.path", path)
                .putInt("state.phone5.can_be_modified", addValue)
        stateEditor.putStringList("state.phone5scroll_position", queueIndexes)
        stateEditor.putStringList("state.phone5.scroll_padding_top", queue)
        stateEditor.putString("state.phone5.3_param", param)
                .putInt("state.phone5.queue_modified", queueModified)

        previousStack.saveToPreferences(editor)
    }

    /**
     * Narrows the return type so callers get a LocalState without casting.
     */
    override fun clone(): LocalState {
        return super.clone() as LocalState
    }

    /**
     * Adds only path to the superclass comparison; addValue, param and the stack are ignored, so
     * states that differ only there compare equal. hashCode uses the same extra field, which keeps
     * the two consistent.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        if (!super.equals(other)) return false
        other as LocalState
        if (path != other.path) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (path?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "LocalState(path=$path, addValue=$addValue) ${super.toString()}"
    }

    /**
     * Order must match the Parcel constructor: super fields, path, addValue, param, then the
     * stack.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(this.path)
        dest.writeInt(this.addValue)
        dest.writeString(this.param)
        dest.writeParcelable(this.previousStack, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /** Album, artist, genre and playlist overviews are not track lists; everything else is. */
    override fun isTracksList(): Boolean = item != AppSettings.ALL_ALBUMS_ALT_ID && item != AppSettings.ALL_ARTISTS_ALT_ID
            && item != AppSettings.ALL_GENRES_ALT_ID && item != AppSettings.ALL_PLAYLISTS_ALT_ID

    /** A playlist's own order is edited in the database (TracksLocalFragment.onDrop). */
    override fun isEditableInPlace(): Boolean = isUnmodified && item == AppSettings.ALL_PLAYLISTS_ID

    /** One album or playlist, shown under its header (playlist_top). */
    override fun hasTopHeader(): Boolean = isUnmodified && !title.isNullOrEmpty()
            && (item == AppSettings.ALL_ALBUMS_ID || item == AppSettings.ALL_PLAYLISTS_ID)

    /**
     * Same condition as hasTopHeader, limited to albums.
     */
    override fun isAlbumList(): Boolean = isUnmodified && !title.isNullOrEmpty() && item == AppSettings.ALL_ALBUMS_ID

    val isFolderMode: Boolean
        get() = item == AppSettings.ALL_FOLDERS_ID || item == AppSettings.ALL_FOLDERS_FILE_ID

    /**
     * Pops the top entry (canPop defaults to true), unlike getParent, which only peeks.
     */
    fun restorePreviousOptions(): LocalState = restorePreviousState2()

    /**
     * Shorthand for copyWithState that always saves the current state and resets filter, previous
     * filter, search fragment and queueModified; mode becomes addValue and extra becomes param.
     */
    fun copy(item: Int, title: String?, path: String? = null, mode: Int = 0, extra: String? = null): LocalState =
            copyWithState(item, title, path, mode, extra)

    /** addValue records the list a track list was opened from (see getQueueAudios). */
    val mode: Int
        get() = addValue

    val extra: String?
        get() = param

    /**
     * Newest entry sits at the end of the list. It parcels as a typed array and persists to
     * preferences as nine parallel lists, one per PreviousData field, matched by index.
     */
    class PreviousDataStack() : Stack<PreviousData?>(), Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Always written, so that the reading constructor never consumes foreign data
            val datas = arrayOfNulls<PreviousData>(size)
            // Copies bottom to top, so index 0 is the oldest entry and addAll on the read side
            // rebuilds the same order.
            for (i in 0 until size) {
                datas[i] = get(i)
            }
            dest.writeTypedArray(datas, 0)
        }

        /**
         * Named CREATOR so the companion compiles to the static CREATOR field Parcel expects.
         */
        companion object CREATOR : Parcelable.Creator<PreviousDataStack> {
            override fun createFromParcel(opt: Parcel): PreviousDataStack = PreviousDataStack(opt)
            override fun newArray(i: Int): Array<PreviousDataStack?> {
                return arrayOfNulls(i)
            }
        }

        /**
         * A null or empty array leaves the stack empty.
         */
        constructor(opt: Parcel) : this() {
            val localarray = opt.createTypedArray<PreviousData>(PreviousData.CREATOR)
            if (localarray?.isNotEmpty() == true) {
                addAll(localarray)
            }
        }

        /**
         * Each list is written in stack order, so element i of every list belongs to the same
         * entry. An empty stack removes all nine keys, so a later read restores nothing.
         */
        fun saveToPreferences(editor: SharedPreferences.Editor) {
            if (!isEmpty()) {
                editor.putStringList("state.phone5.previous_item_list", map { it?.item })
                editor.putStringList("state.phone5.previous_title_list", map { it?.title })
                editor.putStringList("state.phone5.previous_path_list", map { it?.path })
                editor.putStringList("state.phone5.previous_add_value_list", map { it?.addValue })
                editor.putStringList("state.phone5.previous_param_list", map { it?.param })
                editor.putStringList("state.phone5.previous_filter_list", map { it?.filter })
                editor.putStringList("state.phone5.previous_prev_filter_list", map { it?.previousFilter })
                editor.putStringList("state.phone5.previous_fragment_in_search_list", map { it?.previousFragmentInSearch })
                editor.putStringList("state.phone5.previous_queue_modified_list", map { it?.queueModified })
                AppLogger.debug("#SaveState savePreferences(" + size + "), stack = " + this)
            } else {
                editor.remove("state.phone5.previous_item_list")
                        .remove("state.phone5.previous_title_list")
                        .remove("state.phone5.previous_path_list")
                        .remove("state.phone5.previous_add_value_list")
                        .remove("state.phone5.previous_param_list")
                        .remove("state.phone5.previous_filter_list")
                        .remove("state.phone5.previous_prev_filter_list")
                        .remove("state.phone5.previous_fragment_in_search_list")
                        .remove("state.phone5.previous_queue_modified_list")
            }
        }

        /**
         * Rebuilds entries only when the item list exists and every other list is present with the
         * same length. Example: three items but two titles restores nothing. Entries are pushed in
         * list order onto whatever the stack already holds, so the last saved element is the top
         * again.
         */
        fun readFromPreferences(settings: SharedPreferences) {
            // Non-numeric item entries fall back to ALL_SONGS_ID; addValue and queueModified
            // entries fall back to 0 below.
            val stack = settings.getStringList("state.phone5.previous_item_list", null) { it?.toIntOrNull() ?: AppSettings.ALL_SONGS_ID }
            if (stack != null && stack.isNotEmpty()) {
                val titles = settings.getStringList("state.phone5.previous_title_list", null) { it }
                val paths = settings.getStringList("state.phone5.previous_path_list", null) { it }
                val addValues = settings.getStringList("state.phone5.previous_add_value_list", null) { it?.toIntOrNull() ?: 0 }
                val params = settings.getStringList("state.phone5.previous_param_list", null) { it }
                val filters = settings.getStringList("state.phone5.previous_filter_list", null) { it }
                val prevFilter = settings.getStringList("state.phone5.previous_prev_filter_list", null) { it }
                val searchPreviousFragments = settings.getStringList("state.phone5.previous_fragment_in_search_list", null) { it }
                val queueModifies = settings.getStringList("state.phone5.previous_queue_modified_list", null) { it?.toIntOrNull() ?: 0 }
                if (titles != null && titles.size == stack.size
                        && paths != null && paths.size == stack.size
                        && addValues != null && addValues.size == stack.size
                        && params != null && params.size == stack.size
                        && filters != null && filters.size == stack.size
                        && prevFilter != null && prevFilter.size == stack.size
                        && searchPreviousFragments != null && searchPreviousFragments.size == stack.size
                        && queueModifies != null && queueModifies.size == stack.size) {
                    stack.forEachIndexed { index, from ->
                        val title = titles.getOrNull(index)
                        val path = paths[index]
                        val addValue = addValues[index]
                        val param = params[index]
                        val filter = filters[index]
                        val previousFilter = prevFilter[index]
                        val fragmentInSearch = searchPreviousFragments[index]
                        val queueModified = queueModifies[index]
                        super.push(PreviousData(
                                from,
                                title,
                                path,
                                addValue,
                                param,
                                filter,
                                previousFilter,
                                fragmentInSearch,
                                queueModified
                        ))
                    }
                }
            }

            AppLogger.debug("#SaveState readPreferences(" + size + "), stack = " + this)
        }
    }

    /**
     * Immutable snapshot of one navigation step; its fields are the ones savePreviousData2 copies.
     * equals and hashCode cover all nine.
     */
    class PreviousData(
            val item: Int = -1,
            val title: String? = null,
            val path: String? = null,
            val addValue: Int = 0,
            val param: String? = null,
            val filter: String? = null,
            val previousFilter: String? = null,
            val previousFragmentInSearch: String? = null,
            val queueModified: Int = 0
    ) : Parcelable {

        override fun describeContents() = 0

        /**
         * Field order must match the Parcel constructor; the trailing Unit makes the with block
         * return Unit, as the override needs.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
            writeInt(item)
            writeString(title)
            writeString(path)
            writeInt(addValue)
            writeString(param)
            writeString(filter)
            writeString(previousFilter)
            writeString(previousFragmentInSearch)
            writeInt(queueModified)
            Unit
        }

        companion object CREATOR : Parcelable.Creator<PreviousData> {
            override fun createFromParcel(opt: Parcel): PreviousData = PreviousData(opt)
            override fun newArray(i: Int): Array<PreviousData?> = arrayOfNulls(i)
        }

        override fun hashCode(): Int {
            var result = item
            result = 31 * result + (title?.hashCode() ?: 0)
            result = 31 * result + (path?.hashCode() ?: 0)
            result = 31 * result + addValue
            result = 31 * result + (param?.hashCode() ?: 0)
            result = 31 * result + (filter?.hashCode() ?: 0)
            result = 31 * result + (previousFilter?.hashCode() ?: 0)
            result = 31 * result + (previousFragmentInSearch?.hashCode() ?: 0)
            result = 31 * result + queueModified
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PreviousData) return false
            return item == other.item &&
                    title == other.title &&
                    path == other.path &&
                    addValue == other.addValue &&
                    param == other.param &&
                    filter == other.filter &&
                    previousFilter == other.previousFilter &&
                    previousFragmentInSearch == other.previousFragmentInSearch &&
                    queueModified == other.queueModified
        }

        override fun toString(): String {
            return "PreviousData(item=$item, title=$title, path=$path, addValue=$addValue, param=$param, filter=$filter, previousFilter=$previousFilter, previousFragmentInSearch=$previousFragmentInSearch, queueModified=$queueModified)"
        }

        /**
         * Reads the nine values in writeToParcel's order; reordering either side shifts every
         * later field.
         */
        constructor(opt: Parcel) : this(
                opt.readInt(),
                opt.readString(),
                opt.readString(),
                opt.readInt(),
                opt.readString(),
                opt.readString(),
                opt.readString(),
                opt.readString(),
                opt.readInt()
        )
    }
}
