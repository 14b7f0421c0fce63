package io.landaria.player.Activities

import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.extractThemeUrl
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Utils.applySchedulers
import io.reactivex.Observable

/**
 * The theme download links from the server, loaded once per store screen.
 */
class ApkUrlsHolder {
    val urls: Observable<String> by lazy { LandariaApi.getAllThemeApks().cache() }

    private var loadedUrls: String? = null

    /**
     * Tells whether a newer build of the theme can be downloaded. Before the links have arrived
     * it answers false and calls onUpdate once they show an update.
     */
    fun checkActivation(item: StoreEntryData, activity: StoreActivity, onUpdate: () -> Unit): Boolean {
        val json = loadedUrls
        if (json != null) {
            return hasUpdate(json, item)
        }
        urls.applySchedulers()
                .bindUntilEvent(activity, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                    loadedUrls = it
                    if (hasUpdate(it, item)) onUpdate()
                }, ErrorLogger)
        return false
    }

    private fun hasUpdate(json: String, item: StoreEntryData): Boolean =
            try {
                extractThemeUrl(json, item.id, appVersionCode)
                true
            } catch (e: Exception) {
                false
            }
}
