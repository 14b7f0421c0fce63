/*
 * Builds local search results as a list of sections, each carrying its own LocalState for opening
 * the full list. createDataObservable marks a search as performed and runs getSearchCategories
 * with the filter and back-navigation fields from the current state. That method builds an
 * optional track section from a cached search source, a filtered track section, and album, artist,
 * playlist and genre sections via addCategory. saveSearchAudios stores the current search source
 * in the playlist database, and getSearchCategories reads it back when no source is set.
 * getBackFragment replaces the fragment's state with the previous one and picks the fragment for
 * that state.
 */
package io.landaria.player.Fragments.local

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import io.dropp.player.R
import io.reactivex.Observable
import io.landaria.player.Datas.LocalAudioSearchCategory
import io.landaria.player.Datas.LocalSection
import io.landaria.player.Datas.ItemList
import io.landaria.player.Datas.SearchCategory
import io.landaria.player.Datas.local.LocalListItem
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Helpers.getPlaylistDB2
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ThemeUtils
import io.landaria.player.menu.AppSettings

class LocalSearchResultFragment : SearchResultFragment() {
    /**
     * The title argument receives the search filter at each call here and becomes the new state's
     * filter. A category for the current section, when no title is set, is a top item. It asks the
     * loader with 0, is not trimmed and goes first. Other categories ask with 4 and are trimmed by
     * trimToThreeItems, whose result becomes the "more" flag. An empty result adds nothing.
     */
    private fun addCategory(
        sortOrder: Int,
        title: String, loader: (Int) -> List<LocalListItem>,
        list: MutableList<SearchCategory<*, *>>, nameRes: Int
    ) {
        var topItem =
            (sortOrder != AppSettings.ALL_SONGS_ID && sortOrder == state.section
                    && state.title.isNullOrEmpty())
        val itemTitles: MutableList<LocalListItem> = loader(if (topItem) 0 else 4).toMutableList()
        if (itemTitles.size > 0) {
            val withMore = if (!topItem) trimToThreeItems(itemTitles) else false
            val name = ThemeUtils.getString(nameRes)
            val newState =
                (state as LocalState).copyWithState(sortOrder, filter = title, saveState = false)
            val audios = ItemList(itemTitles)
            val searchCategory = LocalSection(
                name, audios, withMore, newState,
                state as LocalState
            )
            if (topItem) list.add(0, searchCategory) else list.add(searchCategory)
        }
    }

    /**
     * A null filter or previous fragment becomes an empty string, so the search always gets
     * non-null text.
     */
    override fun createDataObservable(): Observable<List<SearchCategory<*, *>>> {
        setSearchWasPerformed(true)
        return getSearchCategories(
            state.filter ?: "",
            state.previousFragmentInSearch ?: "",
            state.previousFilter
        )
    }

    /**
     * Without a previous state, the base class decides. Otherwise the fragment's state is replaced
     * by the restored one, even when no section matches and null is returned.
     */
    override fun getBackFragment(): Fragment? {
        val localState = state as LocalState
        if (!localState.hasPreviousState()) {
            return super.getBackFragment()
        }
        var backFragment: BaseFragment? = null
        state = localState.restorePreviousOptions()
        val sortOrder = state.section
        // A restored state that still has a filter always goes back to a track list, whatever its
        // section.
        backFragment = if (state.filter != null) {
            TracksLocalFragment()
        } else when {
            sortOrder == AppSettings.ALL_SONGS_ID -> TracksLocalFragment()
            sortOrder == AppSettings.ALL_GENRES_ALT_ID -> GenresFragment()
            sortOrder == AppSettings.ALL_ARTISTS_ALT_ID -> ArtistFragment()
            sortOrder == AppSettings.ALL_PLAYLISTS_ALT_ID -> PlaylistFragment()
            sortOrder == AppSettings.ALL_ALBUMS_ALT_ID -> AlbumFragment()
            sortOrder == AppSettings.ALL_ALBUMS_ID
                    || sortOrder == AppSettings.ALL_GENRES_ID
                    || sortOrder == AppSettings.ALL_ALBUMS_ID
                    || sortOrder == AppSettings.ALL_PLAYLISTS_ID
                    || sortOrder == AppSettings.ALL_ARTISTS_ID -> TracksLocalFragment()
            sortOrder == AppSettings.ALL_FOLDERS_ID -> LocalFolderFragment()
            else -> null
        }
        return backFragment?.withState(state)
    }

    /**
     * All work runs inside fromCallable, so state is read when the observable is subscribed, not
     * when this method is called.
     */
    fun getSearchCategories(
        filter: String,
        previous: String,
        prevFilter: String?
    ): Observable<List<SearchCategory<*, *>>> {
        return Observable.fromCallable<List<SearchCategory<*, *>>> {
            val isCorrectSort =
                state.section == AppSettings.ALL_ALBUMS_ID || state.section == AppSettings.ALL_ARTISTS_ID || state.section == AppSettings.ALL_PLAYLISTS_ID || state.section == AppSettings.ALL_GENRES_ID || state.section == AppSettings.ALL_FOLDERS_ID
            // Because && binds tighter than ||, a modified queue (queueModified != 0) enables this
            // section on its own, whatever the section.
            val needShowTracks = state.section != AppSettings.ALL_SONGS_ID && isCorrectSort
                    || state.queueModified != 0
            val newState =
                (state as LocalState).copyWithState(AppSettings.ALL_SONGS_ID, saveState = false)

            val isAllTracks = state.section == AppSettings.ALL_SONGS_ID

            // For example, in the songs section with an unmodified state, isCorrectSort is false
            // and isAllTracks is true, so topItem is false and tracks are not limited.
            val topItem = isCorrectSort || !isAllTracks || state.isModified
            val list: MutableList<SearchCategory<*, *>> = ArrayList()

            var searchedByExternal: AbsAudios<*>? = null
            if (needShowTracks) {
                // The search source is chosen only once. It is the saved list from the database if
                // that is non-empty, otherwise all audios for a modified queue, otherwise the
                // state's audios. Later searches reuse it.
                if (getSearchAudios() == null) {
                    val idsRepository = getPlaylistDB2()
                    var cache = idsRepository.loadSearchAudios()
                    var source: AbsAudios<*> = if (!cache.isEmpty())
                        LocalAudios(state as LocalState, cache)
                    else
                        if (state.queueModified != 0) state.allAudios else state.getAudios()
                    setSearchAudios(source)
                }
                if (getSearchAudios() != null) {
                    searchedByExternal = getSearchAudios()!!.filterAudiosWithArtist(filter)
                }
            }
            // With topItem, at most 4 matches are fetched; a fourth match sets isMore and is
            // removed, so 4 matches show 3 rows plus "more".
            val audios: AbsAudios<LocalAudio>
            audios =
                if (state.section == AppSettings.ALL_SONGS_ID) {
                    (newState.getAudios() as LocalAudios).filterAudiosWithArtist(
                        filter,
                        if (topItem) 4 else Int.MAX_VALUE
                    ) as LocalAudios
                } else {
                    (newState.getAudios() as LocalAudios)
                        .filterAudios(filter, if (topItem) 4 else Int.MAX_VALUE) as LocalAudios
                }
            if (audios.size() > 0) {
                if (searchedByExternal != null && !needShowTracks) {
                    audios.addAudios(searchedByExternal as AbsAudios<LocalAudio>)
                }
                // A plain songs search keeps an untitled section and the queue flag. Any other
                // case sets queueModified to 2 and titles the section "tracks".
                val simple = state.section == AppSettings.ALL_SONGS_ID && state.queueModified == 0
                newState.filter = filter
                newState.previousFragmentInSearch = previous
                newState.previousFilter = prevFilter
                if (!simple) {
                    newState.queueModified = 2
                }
                var isMore = false
                if (topItem) {
                    if (audios.size() > 3) {
                        isMore = true
                        audios.removeItem(3)
                    }
                }
                val title = if (simple) null else ThemeUtils.getString(R.string.tracks)
                list.add(LocalAudioSearchCategory(title, audios, isMore, newState))
            }

            // The categories are appended in this fixed order, except that one matching the
            // current section is inserted at the front by addCategory.
            addCategory(
                AppSettings.ALL_ALBUMS_ID, filter,
                albumLoader(this),
                list,
                R.string.albums
            )
            addCategory(
                AppSettings.ALL_ARTISTS_ID, filter,
                artistLoader(this),
                list,
                R.string.artists
            )
            addCategory(
                AppSettings.ALL_PLAYLISTS_ID, filter,
                playlistLoader(this),
                list,
                R.string.Playlists
            )
            addCategory(
                AppSettings.ALL_GENRES_ID, filter,
                genreLoader(this),
                list,
                R.string.genres
            )

            // This section is inserted at index 0 after everything else, so it comes before the
            // top category too. Its state copies the current section, title, path and
            // back-navigation fields, with the new filter.
            if (needShowTracks) {
                val searchedAudios = searchedByExternal
                if (searchedAudios != null) {
                    val locState = (state as LocalState).copyWithState(
                        state.section,
                        state.title,
                        (state as LocalState).path,
                        filter = filter,
                        previousFilter = prevFilter,
                        previousFragmentInSearch = previous,
                        queueModified = state.queueModified,
                        saveState = false
                    )
                    searchedAudios.state = locState
                    list.add(0, LocalAudioSearchCategory(null, searchedAudios, false, locState))
                }
            }
            list
        }
    }

    /**
     * A rescan already in progress is reported as an error, but rescan is still requested.
     */
    override fun onRefreshStarted(v: View) {
        if (MediaScanner.isScanning()) {
            Errors.reportError(IllegalStateException())
        }
        mainActivity!!.rescan()
    }

    /**
     * Only a LocalAudios source is stored; its items are what loadSearchAudios returns in later
     * searches.
     */
    override fun saveSearchAudios() {
        val audios = getSearchAudios()
        if (audios !is LocalAudios) {
            return
        }
        val tempRepo = getPlaylistDB2()
        tempRepo.saveSearchAudios(audios.items)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scroll position is restored only on fresh creation, not when the system recreates the
        // fragment from a saved instance.
        if (savedInstanceState == null && state is LocalState) {
            restoreScrollPositionData(state as LocalState)
        }
    }
}
