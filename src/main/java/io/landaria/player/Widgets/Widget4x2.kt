/*
 * Builds the RemoteViews for the widget_4x2 layout. On top of the set Widget4x1_1 binds (text,
 * count line, colors, cover, shuffle and loop, play/pause icon, progress through
 * AbstractProgressWidget.updateProgress and click targets), it fills widgetAdditional1 and
 * widgetAdditional2 from preference slots 3 and 4. Each extra line picks its content through
 * AbstractWidget.formatTrackCount and its look through PlayingService.styleText, as the artist and
 * title lines do.
 */
package io.landaria.player.Widgets

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.TypedValue
import android.widget.RemoteViews
import io.dropp.player.R
import io.landaria.player.Activities.WPref4x2Activity
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Services.PlayingService

open class Widget4x2 : AbstractProgressWidget() {

    companion object {
        val widgetName = "Widget4x2"
        val variantName = "SmallBiggerWidget"

        fun createViews(context: Context, data: WidgetPrefData,
                        audio: AbsAudio, index: Int,
                        tracksCount: Int, bitmap: Bitmap?): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_4x2)

            AbstractWidget.bindShuffleLoopClicks(views, context)
            AbstractWidget.bindLoopButton(views)
            AbstractWidget.bindShuffleButton(views)

            bindCommonViews(context, views, audio, data, index, tracksCount, bitmap)
            AbstractWidget.bindPlayButton(views)
            AbstractProgressWidget.updateProgress(views, data)
            AbstractWidget.bindClickIntents(views, context, WPref4x2Activity::class.java)
            return views
        }

        protected fun bindCommonViews(context: Context, views: RemoteViews,
                                      audio: AbsAudio, data: WidgetPrefData,
                                      index: Int, tracksCount: Int,
                                      bitmap: Bitmap?) {
            // The base sizes are 14 sp for artist and title and 8 sp for the count and time texts.
            AbstractWidget.bindTitleArtist(context, views, audio, data, index, tracksCount, 14, 14)
            AbstractWidget.bindCountText(context, views, audio, data, index, tracksCount, 8)
            AbstractWidget.bindColors(views, data)

            // Each slot has its own textLine choice. With textLine3 11, index 2 and 9 tracks, the
            // first extra line shows 3, the localized R.string.of word, then 9.
            views.setCharSequence(R.id.widgetAdditional1, "setText",
                    PlayingService.styleText(data.textBold3, data.textItalic3, data.textFont3,
                            AbstractWidget.formatTrackCount(data.textLine3, audio, tracksCount, context, index)))
            views.setCharSequence(R.id.widgetAdditional2, "setText",
                    PlayingService.styleText(data.textBold4, data.textItalic4, data.textFont4,
                            AbstractWidget.formatTrackCount(data.textLine4, audio, tracksCount, context, index)))

            AbstractWidget.bindAlbumCover(bitmap, views, data.artColor, data.coverShow)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The extra lines use a base of 14 sp, so textSize3 -2 gives 12sp; below API 16
                // the layout sizes stay.
                views.setTextViewTextSize(R.id.widgetAdditional1, TypedValue.COMPLEX_UNIT_SP, (data.textSize3 + 14).toFloat())
                views.setTextViewTextSize(R.id.widgetAdditional2, TypedValue.COMPLEX_UNIT_SP, (data.textSize4 + 14).toFloat())
            }
            views.setTextColor(R.id.widgetAdditional1, data.textColor3)
            views.setTextColor(R.id.widgetAdditional2, data.textColor4)

            // Loop and shuffle are tinted here because bindColors tints only next, play and
            // previous.
            views.setInt(R.id.widgetLoop, "setColorFilter", data.iconsColor)
            views.setInt(R.id.widgetShuffle, "setColorFilter", data.iconsColor)
        }
    }
}
