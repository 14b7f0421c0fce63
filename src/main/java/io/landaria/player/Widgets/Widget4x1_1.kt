/*
 * Builds the RemoteViews for the widget_4x1_1 layout. Besides the shared text, colors, cover,
 * play/pause icon and click targets, it binds shuffle and loop icons with their clicks, a count
 * line and, through AbstractProgressWidget.updateProgress, elapsed and total times plus the
 * progress bar. Every value is read from PlayingService when createViews runs, so the views show
 * that moment's state.
 */
package io.landaria.player.Widgets

import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews
import io.dropp.player.R
import io.landaria.player.Activities.WPref4x1_1Activity
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.main.AbsAudio

open class Widget4x1_1 : AbstractProgressWidget() {

    companion object {
        val widgetName = "Widget4x1_1"
        val variantName = "SmallWidget"

        fun createViews(context: Context, data: WidgetPrefData,
                        audio: AbsAudio, index: Int,
                        tracksCount: Int, bitmap: Bitmap?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_4x1_1)

            AbstractWidget.bindShuffleLoopClicks(views, context)
            AbstractWidget.bindLoopButton(views)
            AbstractWidget.bindShuffleButton(views)
            bindCommonViews(context, views, audio, data, index, tracksCount, bitmap)
            AbstractWidget.bindPlayButton(views)
            AbstractProgressWidget.updateProgress(views, data)
            AbstractWidget.bindClickIntents(views, context, WPref4x1_1Activity::class.java)
            return views
        }

        protected fun bindCommonViews(context: Context, views: RemoteViews,
                                      audio: AbsAudio, data: WidgetPrefData,
                                      index: Int, tracksCount: Int,
                                      bitmap: Bitmap?) {
            // The base sizes are 13 sp for artist and title and 7 sp for the count and time texts.
            AbstractWidget.bindTitleArtist(context, views, audio, data, index, tracksCount, 13, 13)
            AbstractWidget.bindCountText(context, views, audio, data, index, tracksCount, 7)
            AbstractWidget.bindColors(views, data)
            AbstractWidget.bindAlbumCover(bitmap, views, data.artColor, data.coverShow)
            // bindColors tints only next, play and previous, so loop and shuffle get iconsColor
            // here.
            views.setInt(R.id.widgetLoop, "setColorFilter", data.iconsColor)
            views.setInt(R.id.widgetShuffle, "setColorFilter", data.iconsColor)
        }
    }
}
