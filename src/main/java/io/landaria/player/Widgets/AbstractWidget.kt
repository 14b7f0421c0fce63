/*
 * Base provider and shared binding toolkit for the player widgets. On onUpdate, a running
 * PlayingService is asked to redraw through a broadcast; otherwise WidgetHelper.updateWidgetOnly
 * does it. Each companion bind method fills one part of a RemoteViews (text, cover, colors, button
 * icons or click intents), reading styling from WidgetPrefData and live state from PlayingService,
 * so each concrete widget's createViews calls only the pieces its layout has. limitBitmapSize
 * shrinks covers against a byte cap computed once from the screen.
 */
package io.landaria.player.Widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import io.dropp.player.R
import io.landaria.player.Activities.NotifPrefActivity
import io.landaria.player.App
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Helpers.WidgetHelper
import io.landaria.player.MainActivity
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.CoverUtils

abstract class AbstractWidget : AppWidgetProvider() {

    override fun onUpdate(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // When PlayingService.isRunning is set, the redraw is requested by broadcasting the action
        // ".update_widget"; otherwise WidgetHelper.updateWidgetOnly redraws directly.
        if (PlayingService.isRunning)
            context.sendBroadcast(Intent(".update_widget"))
        else
            WidgetHelper.updateWidgetOnly(context)
    }

    companion object {

        // Upper bound for a widget bitmap: two bytes per screen pixel
        val maxBitmapBytes: Int

        init {
            val metrics = App.instance.resources.displayMetrics
            // Computed once, when the companion is first used, from App.instance's display
            // metrics; a 1080 x 1920 screen gives 4,147,200 bytes.
            maxBitmapBytes = metrics.heightPixels * metrics.widthPixels * 2
        }

        /**
         * Returns null for null input. A bitmap comes back unchanged unless it reaches the byte
         * cap or is wider than the PlayingService.coverSize value by more than 10.
         */
        fun limitBitmapSize(bitmap: Bitmap?): Bitmap? {
            var resBitmap = bitmap
            var limitedWidth = 0
            if (resBitmap != null) {
                // Area counts real storage, row bytes times height, so a 2000 x 2000 ARGB_8888
                // bitmap counts 8000 * 2000 = 16,000,000.
                val area = resBitmap.rowBytes * resBitmap.height
                val oldWidth = resBitmap.width
                if (area >= maxBitmapBytes) {
                    // Width is cut by the ratio of the cap, less 20 bytes, to the area. For that
                    // bitmap this gives 4,147,180 / 16,000,000 * 2000 = 518.
                    limitedWidth = ((maxBitmapBytes - 20.0) / area.toDouble() * oldWidth.toDouble()).toInt()
                }

                val restoringSize = PlayingService.coverSize
                if (oldWidth > restoringSize + 10) {
                    // When both limits apply, the smaller width wins, so a coverSize of 512
                    // against 518 gives 512. The 10-pixel slack leaves bitmaps only slightly wider
                    // than coverSize unscaled.
                    limitedWidth = if (limitedWidth > 0)
                        Math.min(limitedWidth, restoringSize)
                    else
                        restoringSize
                }

                // limitedWidth stays 0 when neither limit applies, so the input bitmap is returned
                // as is.
                if (limitedWidth > 0) {
                    resBitmap = CoverUtils.scaleBitmap(resBitmap, limitedWidth)
                }
            }
            return resBitmap
        }

        fun bindAlbumCover(
                bitmap2: Bitmap?,
                views: RemoteViews,
                artColor: Int,
                coverShow: Boolean) {
            // With coverShow false, the album view is GONE and takes no layout space; the bitmap
            // is then ignored.
            if (coverShow) {
                views.setInt(R.id.widgetAlbum, "setVisibility", View.VISIBLE)
                if (bitmap2 != null) {
                    views.setImageViewBitmap(R.id.widgetAlbum, bitmap2)
                    // TRANSPARENT clears the artColor tint that the fallback branch applies, so a
                    // real cover keeps its own colors.
                    views.setInt(R.id.widgetAlbum, "setColorFilter", Color.TRANSPARENT)
                } else {
                    views.setImageViewResource(R.id.widgetAlbum, R.drawable.fallback_cover_widget)
                    views.setInt(R.id.widgetAlbum, "setColorFilter", artColor)
                }
            } else {
                views.setInt(R.id.widgetAlbum, "setVisibility", View.GONE)
            }
        }

        fun bindTitleArtist(
                context: Context,
                views: RemoteViews,
                audio: AbsAudio,
                data: WidgetPrefData,
                index: Int,
                tracksCount: Int,
                maxAuthorLines: Int,
                maxTitleLines: Int) {
            // Slot 0 feeds widgetArtist and slot 1 feeds widgetTitle. Each slot's textLine picks
            // the content through formatTrackCount, then styleText applies that slot's bold,
            // italic and font.
            views.setCharSequence(R.id.widgetArtist, "setText",
                    PlayingService.styleText(data.textBold0, data.textItalic0, data.textFont0,
                            formatTrackCount(data.textLine0, audio, tracksCount, context, index)))
            views.setCharSequence(R.id.widgetTitle, "setText",
                    PlayingService.styleText(data.textBold1, data.textItalic1, data.textFont1,
                            formatTrackCount(data.textLine1, audio, tracksCount, context, index)))
            // setTextViewTextSize needs API 16, so older devices keep the layout sizes. The size
            // in sp is the user offset plus the passed base: maxAuthorLines 12 with textSize0 2
            // gives 14sp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                views.setTextViewTextSize(R.id.widgetArtist, TypedValue.COMPLEX_UNIT_SP, (data.textSize0 + maxAuthorLines).toFloat())
                views.setTextViewTextSize(R.id.widgetTitle, TypedValue.COMPLEX_UNIT_SP, (data.textSize1 + maxTitleLines).toFloat())
            }
            views.setTextColor(R.id.widgetArtist, data.textColor0)
            views.setTextColor(R.id.widgetTitle, data.textColor1)
        }

        /**
         * textLine 11 gives a 1-based position, so index 0 of 5 tracks shows "1 <of> 5" with the
         * localized word. Every other value is handed to NotifPrefActivity.formatAudioText.
         */
        fun formatTrackCount(textLine: Int, audio: AbsAudio, tracksCount: Int, context: Context, index: Int): String? {
            return if (textLine == 11)
                "${index + 1} ${context.getString(R.string.of)} $tracksCount"
            else {
                // orEmpty turns a null from formatAudioText into "", so the result is never null
                // despite the String? type.
                NotifPrefActivity.formatAudioText(textLine, audio, tracksCount, index).orEmpty()
            }
        }

        fun bindCountText(
                context: Context,
                views: RemoteViews,
                audio: AbsAudio,
                data: WidgetPrefData,
                index: Int,
                tracksCount: Int,
                maxTitleLines: Int) {
            // Slot 2 styling is shared by the count text and by the elapsed and total times, which
            // updateProgress fills with the same slot.
            views.setCharSequence(R.id.textCount, "setText",
                    PlayingService.styleText(data.textBold2, data.textItalic2, data.textFont2,
                            formatTrackCount(data.textLine2, audio, tracksCount, context, index)))
            // All three sizes are textSize2 plus the base, so Widget4x1_1's base 7 with textSize2
            // 3 gives 10sp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                views.setTextViewTextSize(R.id.textCount, TypedValue.COMPLEX_UNIT_SP, (data.textSize2 + maxTitleLines).toFloat())
                views.setTextViewTextSize(R.id.textElapsed, TypedValue.COMPLEX_UNIT_SP, (data.textSize2 + maxTitleLines).toFloat())
                views.setTextViewTextSize(R.id.textTotal, TypedValue.COMPLEX_UNIT_SP, (data.textSize2 + maxTitleLines).toFloat())
            }
            views.setTextColor(R.id.textCount, data.textColor2)
            views.setTextColor(R.id.textElapsed, data.textColor2)
            views.setTextColor(R.id.textTotal, data.textColor2)
        }

        fun createPendingIntent(context: Context?, action: String?, component: ComponentName?, inMyProcess: Boolean = true): PendingIntent {
            // The request code is the action's hash, so each action gets its own PendingIntent. On
            // API 26+ with inMyProcess true, the service is started in the foreground and must
            // call startForeground. Otherwise a plain service start is used. A null action throws
            // at action!!.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && inMyProcess) {
                PendingIntent.getForegroundService(context, action!!.hashCode(),
                        Intent(action).apply { setComponent(component); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }, 0)
            } else {
                PendingIntent.getService(context, action!!.hashCode(),
                        Intent(action).apply { setComponent(component); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }, 0)
            }
        }

        fun bindClickIntents(views: RemoteViews, context: Context, cls: Class<*>) {
            val serviceName = ComponentName(context, PlayingService::class.java)
            // Play, next and previous keep inMyProcess true, so on API 26+ they start
            // PlayingService in the foreground.
            views.setOnClickPendingIntent(R.id.widgetPlay, createPendingIntent(context, ".play", serviceName))
            views.setOnClickPendingIntent(R.id.widgetNext, createPendingIntent(context, ".next", serviceName))
            views.setOnClickPendingIntent(R.id.widgetPrevious, createPendingIntent(context, ".previous", serviceName))

            val intent = Intent(context, cls)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // widgetRight opens the activity class cls supplied by each widget, keyed by
            // cls.hashCode(). FLAG_UPDATE_CURRENT updates an existing matching PendingIntent with
            // this intent's extras.
            views.setOnClickPendingIntent(R.id.widgetRight, PendingIntent.getActivity(context, cls.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT))

            // The album cover and the background share one PendingIntent that opens MainActivity
            // under a fixed request code.
            val pendingIntent2 = PendingIntent.getActivity(context, 459, Intent(context, MainActivity::class.java), 0)
            views.setOnClickPendingIntent(R.id.widgetAlbum, pendingIntent2)
            views.setOnClickPendingIntent(R.id.imageBackground, pendingIntent2)
        }

        fun bindShuffleLoopClicks(views: RemoteViews, context: Context) {
            val serviceName = ComponentName(context, PlayingService::class.java)
            // Shuffle and loop pass inMyProcess false, so they use PendingIntent.getService even
            // on API 26+.
            views.setOnClickPendingIntent(R.id.widgetShuffle, createPendingIntent(context, ".shuffle", serviceName, false))
            views.setOnClickPendingIntent(R.id.widgetLoop, createPendingIntent(context, ".loop", serviceName, false))
        }

        /**
         * The default argument reads PlayingService.isPlaying at call time: true shows the pause
         * icon, false the play icon.
         */
        fun bindPlayButton(views: RemoteViews, isPlaying: Boolean = PlayingService.isPlaying) {
            views.setImageViewResource(R.id.widgetPlay,
                    if (isPlaying)
                        R.drawable.dr_widget_pause
                    else
                        R.drawable.dr_widget_play)
        }

        fun bindShuffleButton(views: RemoteViews) {
            views.setImageViewResource(R.id.widgetShuffle,
                    if (PlayingService.isShuffle) R.drawable.shuffle_active_si else R.drawable.shuffle_si)
        }

        fun bindLoopButton(views: RemoteViews) {
            views.setImageViewResource(R.id.widgetLoop,
                    when (PlayingService.loop) {
                        Loop.List -> R.drawable.loop_2_widget
                        Loop.Track -> R.drawable.loop_3_widget
                        Loop.NextStop -> R.drawable.loop_4_widget
                        Loop.NextList -> R.drawable.loop_5_widget
                        else -> R.drawable.loop_1_widget
                    })
        }

        fun bindColors(views: RemoteViews, data: WidgetPrefData) {
            // Opacity and hue are split: the color's alpha goes to setAlpha and its opaque form to
            // the tint. For example, 0x80FF0000 gives alpha 128 and filter 0xFFFF0000.
            views.setInt(R.id.imageBackground, "setAlpha", Color.alpha(data.backgroundColor))
            views.setInt(R.id.imageBackground, "setColorFilter", ColorUtils.withAlpha(data.backgroundColor, 255))
            // Only next, play and previous are tinted here; widgets that have shuffle and loop
            // tint those themselves.
            views.setInt(R.id.widgetNext, "setColorFilter", data.iconsColor)
            views.setInt(R.id.widgetPlay, "setColorFilter", data.iconsColor)
            views.setInt(R.id.widgetPrevious, "setColorFilter", data.iconsColor)
        }
    }
}
