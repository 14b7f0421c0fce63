/*
 * Supplies the always-visible menu source for on-device music, on tab 0 and titled by the
 * companion's packageName. It provides a cover scanner and writer, a main menu item, and no
 * preference menu. It chooses which fragment to show from a LocalState read out of
 * App.preferences. Each getState call builds a fresh LocalState, and getStateSource hands that one
 * state to both the chosen fragment and the holder.
 */
package io.landaria.player.menu

import io.landaria.player.App
import io.landaria.player.Datas.device.FragmentHolder
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.MenuFragment
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Fragments.local.LocalFolderFragment
import io.landaria.player.Fragments.local.LocalSearchResultFragment
import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.Helpers.CoverImageTagScanner
import io.landaria.player.Helpers.CoverImageTagWriter

class LocalSource : MenuSource<LocalState>() {
    override fun getVisible() = true

    override fun getTabId() = 0

    override fun getTitle(): String = packageName

    override fun getScanner() = CoverImageTagScanner(CoverImageTagScanner.LocalCoverScanSource())

    override fun getWriter() = CoverImageTagWriter(CoverImageTagWriter.LocalCoverWriteSource())

    override fun createMainMenu(fragment: MenuFragment) = LocalMenuItem(fragment, this)

    override fun createPrefMenu(fragment: PrefFragment): MainPrefHolder? = null

    override fun getStateSource(): FragmentHolder {
        val state = getState()
        // The order of the checks matters. A modified state wins over a search, and a search wins
        // over the all-folders id, so a state that is modified and also has a
        // previousFragmentInSearch opens TracksLocalFragment. Any other item also falls back to
        // TracksLocalFragment.
        val fragment: BaseFragment = when {
            state.modified -> TracksLocalFragment()
            state.previousFragmentInSearch != null -> LocalSearchResultFragment()
            state.item == AppSettings.ALL_FOLDERS_ID -> LocalFolderFragment()
            else -> TracksLocalFragment()
        }
        return FragmentHolder(fragment.withState(state), state)
    }

    override fun getState(): LocalState = LocalState(App.preferences)

    companion object {
        val packageName = "air.landaria.player.local"
        // This is a getter that reads packageName on each access, so pluginId and packageName are
        // the same value.
        val pluginId get() = packageName
    }
}
