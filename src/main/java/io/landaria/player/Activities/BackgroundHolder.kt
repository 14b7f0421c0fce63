package io.landaria.player.Activities

/**
 * The backdrop of the preview screens: the home screen's wallpaper.
 */
object BackgroundHolder {
    fun backgroundDrawable() = WidgetPrefActivity.wallpaperDrawable
}
