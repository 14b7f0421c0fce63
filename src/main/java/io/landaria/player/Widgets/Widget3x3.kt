/*
 * Builds the RemoteViews for the widget_3x3 layout with the same bindings as Widget3x1: artist and
 * title text at base 12 sp, colors, album cover, play/pause icon and click targets. Only the
 * layout and the widgetRight target, WPref3x3Activity, differ. All state is read from
 * PlayingService when createViews runs.
 */
package io.landaria.player.Widgets

import android.content.Context
import android.graphics.Bitmap
import android.widget.RemoteViews
import io.dropp.player.R
import io.landaria.player.Activities.WPref3x3Activity
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.main.AbsAudio

open class Widget3x3 : AbstractWidget() {

    companion object {
        val widgetName = "Widget3x3"
        val variantName = "MiddleBiggerWidget"
        
        fun createViews(context: Context,
                        data: WidgetPrefData,
                        audio: AbsAudio, index: Int, tracksCount: Int,
                        bitmap: Bitmap?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_3x3)

            bindCommonViews(context, views, audio, data, index, tracksCount, bitmap)
            AbstractWidget.bindPlayButton(views)
            AbstractWidget.bindClickIntents(views, context, WPref3x3Activity::class.java)
            return views
        }

        protected fun bindCommonViews(context: Context, views: RemoteViews,
                                      audio: AbsAudio, data: WidgetPrefData,
                                      index: Int, tracksCount: Int,
                                      bitmap: Bitmap?) {
            AbstractWidget.bindTitleArtist(context, views, audio, data, index, tracksCount, 12, 12)
            AbstractWidget.bindColors(views, data)
            // Cover visibility follows data.coverShow, and a null bitmap shows the fallback
            // drawable tinted with data.artColor.
            AbstractWidget.bindAlbumCover(bitmap, views, data.artColor, data.coverShow)
        }
    }
}
