/*
 * Builds the RemoteViews for the widget_4x1_2 layout: artist and title text, a count line, colors,
 * cover, shuffle and loop icons with their clicks, the play/pause icon and click targets, with
 * widgetRight opening WPref4x1_2Activity. It extends AbstractWidget, not AbstractProgressWidget,
 * and never calls updateProgress, so no position, duration or progress bar is written here.
 */
package io.landaria.player.Widgets

import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews
import io.dropp.player.R
import io.landaria.player.Activities.WPref4x1_2Activity
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.main.AbsAudio

open class Widget4x1_2 : AbstractWidget() {

    companion object {
        val widgetName = "Widget4x1_2"
        val variantName = "SmallPrwWidget"

        fun createViews(context: Context, data: WidgetPrefData,
                        audio: AbsAudio, index: Int,
                        tracksCount: Int, bitmap: Bitmap?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_4x1_2)

            // Shuffle and loop clicks use getService on every API level, because
            // bindShuffleLoopClicks passes inMyProcess false.
            AbstractWidget.bindShuffleLoopClicks(views, context)
            AbstractWidget.bindLoopButton(views)
            AbstractWidget.bindShuffleButton(views)
            bindCommonViews(context, views, audio, data, index, tracksCount, bitmap)
            AbstractWidget.bindPlayButton(views)
            AbstractWidget.bindClickIntents(views, context, WPref4x1_2Activity::class.java)
            return views
        }

        protected fun bindCommonViews(context: Context, views: RemoteViews,
                                      audio: AbsAudio, data: WidgetPrefData,
                                      index: Int, tracksCount: Int,
                                      bitmap: Bitmap?) {
            // The base sizes are 12 sp for artist and title and 7 sp for the count line.
            AbstractWidget.bindTitleArtist(context, views, audio, data, index, tracksCount, 12, 12)
            AbstractWidget.bindCountText(context, views, audio, data, index, tracksCount, 7)
            AbstractWidget.bindColors(views, data)
            AbstractWidget.bindAlbumCover(bitmap, views, data.artColor, data.coverShow)
            // bindColors leaves loop and shuffle untinted, so they take iconsColor here.
            views.setInt(R.id.widgetLoop, "setColorFilter", data.iconsColor)
            views.setInt(R.id.widgetShuffle, "setColorFilter", data.iconsColor)
        }
    }
}
