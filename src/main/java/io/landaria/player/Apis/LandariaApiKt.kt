@file:JvmName("LandariaApiKt")

package io.landaria.player.Apis

import android.os.Build
import com.squareup.moshi.JsonAdapter
import io.marketing.dialogs.MarketingDialogUtils
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.Apis.models.UpdateRequiredException
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.SystemUtils
import org.json.JSONObject

val writeReadPrefs: WriteRead by lazy { PrefsWriteRead() }

val writeReadFile: WriteRead by lazy { FileWriteRead() }

val THEME_CACHE_DELAY = MarketingDialogUtils.dayMillis / 2

fun Observable<String>.cachedThemeFlow(cacheKey: String, writeRead: WriteRead, cacheDelay: Int): Observable<String> {
  val lastTimeKey = cacheKey + "_last_time"
  val lastTime = App.preferences.getLong(lastTimeKey, 0)
  val cacheSource = Observable.fromCallable{ writeRead.read(cacheKey)!! }
      .doOnError { App.preferences.edit().remove(lastTimeKey).apply() }
  // Serve the cached copy while it is fresh or the network is unavailable
  if (lastTime != 0L && (lastTime + cacheDelay > System.currentTimeMillis() || !SystemUtils.isNetworkAvailable())) {
    return cacheSource
  }
  val networkSource = observeOn(Schedulers.io())
      .map {
        App.preferences.edit().putLong(lastTimeKey, System.currentTimeMillis()).apply()
        writeRead.write(cacheKey, it)
        it
      }
  return if (lastTime == 0L) networkSource
  else networkSource.onErrorResumeNext(cacheSource)
}

fun <T> Observable<T>.cachedThemeFlowWithMoshi(cacheKey: String, writeRead: WriteRead, cacheDelay: Int,
                                      jsonAdapter: JsonAdapter<T>): Observable<T> {
  return map{ jsonAdapter.toJson(it) }
      .cachedThemeFlow(cacheKey, writeRead, cacheDelay)
      .map { jsonAdapter.fromJson(it)!! }
}

fun extractThemeUrl(jsonStr: String, themeName: String, playerVersion: Int): String {
  AppLogger.verbose("store: extractThemeUrl themeName = $themeName, playerVersion = $playerVersion")
  val json = JSONObject(jsonStr)
  val jsonArray = json.getJSONObject("response")
      .getJSONArray(themeName.toLowerCase())
  val URL_KEY = if (Build.VERSION.SDK_INT >= 21) "url_21" else "url_19"
  for (i in 0 until jsonArray.length()) {
    val linkJson = jsonArray.getJSONObject(i)
    val fromVersion = linkJson.getInt("fromVersion")
    if (i == 0 && fromVersion > playerVersion) {
      throw UpdateRequiredException()
    }
    if (fromVersion <= playerVersion) {
      val url = linkJson.getString(URL_KEY)
      if (StoreActivity.latestBuildNumberForTheme("io.landaria.player.skin." + themeName.toLowerCase(),
              linkJson.getInt("build-number"))) {
        return url
      }
      throw Exception("There's no updates")
    }
  }
  throw Exception("there's no correct theme for this version of the player")
}

/**
 * The url of the newest build of a theme that this player version can run, with no check against
 * the build already installed.
 */
fun getThemeVersion(jsonStr: String, themeName: String, playerVersion: Int): String {
  val jsonArray = JSONObject(jsonStr).getJSONObject("response")
      .getJSONArray(themeName.toLowerCase())
  val urlKey = if (Build.VERSION.SDK_INT >= 21) "url_21" else "url_19"
  for (i in 0 until jsonArray.length()) {
    val linkJson = jsonArray.getJSONObject(i)
    if (linkJson.getInt("fromVersion") <= playerVersion) {
      return linkJson.getString(urlKey)
    }
  }
  throw UpdateRequiredException()
}
