/*
 * Keeps an ordered list of menu sources and routes title lookups, state requests and fragment
 * requests to them. At construction the list is filled with a LocalSource and sorted by tabId, and
 * then App.inject is called on the registry; reload clears the list and repeats these steps. A
 * lookup that matches no title falls back to the first entry. A source that is not visible is
 * replaced by the one titled LocalSource.packageName.
 */
package io.landaria.player.menu

import io.landaria.player.App
import io.landaria.player.Datas.device.FragmentHolder
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.MenuFragment
import io.landaria.player.Fragments.PrefFragment

class SourceRegistry {

    @Suppress("ObjectPropertyName")
    companion object RegistryCompanion {
        private const val packagePrefix = "ru.landaria.plugin"
        val pluginPackages = listOf(
                "$packagePrefix.vk",
                "$packagePrefix.vkontakte",
                "$packagePrefix.vk2",
                "$packagePrefix.vk3",
                "com.mysterious.music",
                "com.ruthless.software.player",
                "merciless.music.audio65",
                "cloud.sound.saturated88",
                "audio.waves.vibration306",
                "perfect.mobile.player937",
                "digital.flying.bass.snare369",
                "juicy.snare.music942",
                "bark.dog.audio931",
                "hover.cover.power983",
                "flying.crying.music911",
                "echo.vibro.turbo288")
        val enabled = false

        /**
         * Three-way comparison that returns -1, 0 or 1; for example, compare(0, 2) gives -1, so
         * tab 0 sorts before tab 2.
         */
        fun compare(a: Int, b: Int) = if (a < b) -1 else if (a == b) 0 else 1
    }

    /**
     * Must never be empty, because getState and getSourceOrDefault index sources[0] when no title
     * matches.
     */
    private val sources = mutableListOf<MenuSource<*>>()

    init {
        addDefaultSources()
    }

    private object SourceComparator: Comparator<MenuSource<*>> {
        override fun compare(a: MenuSource<*>, b: MenuSource<*>): Int {
            return SourceRegistry.compare(a.tabId, b.tabId)
        }
    }

    private fun addDefaultSources() {
        sources.add(LocalSource())
        // Sorting puts the lowest tabId at index 0, which is the entry that failed lookups fall
        // back to.
        sources.sortWith(SourceComparator)
        // Injection runs only after the list is filled and sorted, and it runs again on every
        // reload.
        App.inject(this)
    }

    fun reload() {
        sources.clear()
        addDefaultSources()
    }

    /**
     * Returns the first source whose title equals the argument, or null if none does. When two
     * titles are the same, the one earlier in tab order wins.
     */
    fun findSource(title: String): MenuSource<*>?
            = sources.firstOrNull { it.title == title }

    fun getState(title: String = AbsState.defaultSource): AbsState<*> {
        val source = findSource(title) ?: sources[0]
        // A hidden source is never used here; the local source's state is returned instead. That
        // lookup can itself fall back to sources[0].
        return if (source.visible) source.getState()
        else getSourceOrDefault(LocalSource.packageName).getState()
    }

    fun getSourceOrDefault(title: String) = findSource(title) ?: sources[0]

    fun getPlayerData(title: String): FragmentHolder {
        val source = getSourceOrDefault(title)

        // Uses the same visibility fallback as getState, but returns the fragment holder instead
        // of the state.
        return if (source.visible) source.getStateSource()
        else getSourceOrDefault(LocalSource.packageName).getStateSource()
    }

    fun getMainMenuItems(fragment: MenuFragment) = sources.map { it.createMainMenu(fragment) }
    /**
     * mapNotNull drops every source whose createPrefMenu returns null, so LocalSource adds nothing
     * to this list.
     */
    fun getMainPrefItems(fragment: PrefFragment) = sources.mapNotNull { it.createPrefMenu(fragment) }

    fun getScanners() = sources.map { it.getScanner() }

    fun getWriters() = sources.map { it.getWriter() }

    fun getPlugins() = sources.mapNotNull { it.service }

    /**
     * map runs eagerly, so createState is called on every visible source before firstOrNull picks
     * the first non-null state. The result is null when no source gives one.
     */
    fun findSourceForAudio(audio: AbsAudio) = sources.map {
        if (it.visible) it.createState(audio)
        else null
    }.firstOrNull { it != null }
}
