package io.landaria.player.Apis

import android.content.Context
import io.landaria.player.App
import io.landaria.player.vk.api.readText
import io.landaria.player.vk.api.writeString

class FileWriteRead: WriteRead {
  override fun read(cacheKey: String): String {
    val fis = App.app.openFileInput(cacheKey)
    return readText(fis)
  }

  override fun write(cacheKey: String, cacheValue: String) {
    val fos = App.app.openFileOutput(cacheKey, Context.MODE_PRIVATE)
    writeString(fos, cacheValue)
  }
}
