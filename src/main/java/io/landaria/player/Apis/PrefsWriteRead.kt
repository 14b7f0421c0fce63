package io.landaria.player.Apis

import android.annotation.SuppressLint
import io.landaria.player.App

class PrefsWriteRead : WriteRead {
  override fun read(cacheKey: String): String? =
      App.prefs.getString(cacheKey, null)

  @SuppressLint("ApplySharedPref")
  override fun write(cacheKey: String, cacheValue: String) {
    App.prefs.edit().putString(cacheKey, cacheValue).commit()
  }
}
