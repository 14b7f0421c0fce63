package io.landaria.player.Apis

import android.annotation.SuppressLint
import io.landaria.player.App

class PrefsWriteRead : WriteRead {
  override fun read(cacheKey: String): String? =
      App.preferences.getString(cacheKey, null)

  @SuppressLint("ApplySharedPref")
  override fun write(cacheKey: String, cacheValue: String) {
    App.preferences.edit().putString(cacheKey, cacheValue).commit()
  }
}
