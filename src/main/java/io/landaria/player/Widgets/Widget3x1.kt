/*
 * Builds the RemoteViews for the widget_3x1 layout from the shared AbstractWidget pieces: styled
 * artist and title text, background and icon colors, album cover, play/pause icon and click
 * targets. createViews runs bindCommonViews first, then the play icon and click intents.
 * widgetRight opens WPref3x1Activity. No shuffle, loop, count line or progress is bound for this
 * layout.
 */
package io.landaria.player.Widgets

import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews
import io.dropp.player.R
import io.landaria.player.Activities.WPref3x1Activity
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.main.AbsAudio

open class Widget3x1 : AbstractWidget() {

    companion object {
        val widgetName = "Widget3x1"
        val variantName = "MiddleWidget"

        fun createViews(context: Context, data: WidgetPrefData,
                        audio: AbsAudio, index: Int,
                        tracksCount: Int, bitmap: Bitmap?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_3x1)

            bindCommonViews(context, views, audio, data, index, tracksCount, bitmap)
            AbstractWidget.bindPlayButton(views)
            AbstractWidget.bindClickIntents(views, context, WPref3x1Activity::class.java)
            return views
        }

        protected fun bindCommonViews(context: Context, views: RemoteViews,
                                      audio: AbsAudio, data: WidgetPrefData,
                                      index: Int, tracksCount: Int, bitmap: Bitmap?) {
            // A base of 12 sp is added to both the artist and title size offsets, so offsets of 0
            // give 12sp text.
            AbstractWidget.bindTitleArtist(context, views, audio, data, index, tracksCount, 12, 12)
            AbstractWidget.bindColors(views, data)
            AbstractWidget.bindAlbumCover(bitmap, views, data.artColor, data.coverShow)
        }
    }
}
