/*
 * Turns the theme API's JSON into an UpdateInfo for checkUpdates. If the current theme package has
 * a newer build, a download is started from inside apply, and its completion sets isUpdated. If
 * the player itself has a newer build number, url is filled. Both downloads use consumers that
 * ignore success values and errors.
 */
package io.landaria.player

import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.landaria.player.Activities.appVersionCode
import io.landaria.player.Activities.downloadStoreFile
import io.landaria.player.Apis.getThemeVersion
import io.landaria.player.Apis.models.getBuildNumber
import io.landaria.player.Apis.models.parseBuildNumber
import org.json.JSONObject

/**
 * checkAlways comes from checkUpdates' silently flag; when it is false, each player build is
 * offered only once.
 */
internal class PlayerUpdateFetcher(private val checkAlways: Boolean) : Function<String, AbsMainActivity.UpdateInfo> {

    override fun apply(t: String): AbsMainActivity.UpdateInfo {
        val updateInfo = AbsMainActivity.UpdateInfo(false, null)
        val packageName = App.preferences.getString("cur_theme_package_1", null)
        if (packageName != null) {
            // The theme id is the text after the last dot (example: "a.b.c" gives "c"), or the
            // whole name if there is no dot.
            val id = packageName.substringAfterLast('.')
            val vstr = getThemeVersion(t, id, appVersionCode)
            val newVersion = parseBuildNumber(vstr)
            val currentVersion = getBuildNumber(id)

            if (newVersion > currentVersion) {
                downloadStoreFile(id, vstr)
                        .subscribe(SuccessConsumer.instance, ErrorConsumer.instance,
                                ThemeDownloadAction(updateInfo))
            }
        }

        val json = JSONObject(t)
        val object_ = json.getJSONObject("response")

        val jplayer = object_.getJSONObject("player")

        val buildNumber = appVersionCode

        // A "checked" flag is stored for each installed build; once set, a non-forced check
        // returns no URL, and commit writes it synchronously.
        if ((checkAlways || !App.preferences.getBoolean("checked_player_$buildNumber", false))
                && jplayer.getInt("build-number") > buildNumber) {

            updateInfo.url = jplayer.getString("url")
            App.preferences.edit().putBoolean("checked_player_$buildNumber", true).commit()
        }

        return updateInfo
    }

    /**
     * Marks the shared UpdateInfo as updated when the theme download completes.
     */
    private class ThemeDownloadAction(private val updateInfo: AbsMainActivity.UpdateInfo) : Action {

        override fun run() {
            updateInfo.isUpdated = true
        }
    }

    class SuccessConsumer<T> : Consumer<Int> {

        override fun accept(t: Int) {
        }

        companion object {
            val instance: SuccessConsumer<*> = SuccessConsumer<Any?>()
        }
    }

    class ErrorConsumer<T> : Consumer<Throwable> {

        override fun accept(t: Throwable) {

        }

        companion object {
            val instance: ErrorConsumer<*> = ErrorConsumer<Any?>()
        }
    }
}
