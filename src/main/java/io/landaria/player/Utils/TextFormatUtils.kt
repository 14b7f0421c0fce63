/*
 * Formats durations and replaces missing tags with localized placeholders from ThemeUtils.
 * "<unknown>" counts as empty everywhere except albumOrUnknown.
 */
@file:JvmName("TextFormatUtils")

package io.landaria.player.Utils

import android.text.Html
import android.text.TextUtils
import io.dropp.player.R

/**
 * Takes seconds and rounds to whole minutes when more than 30 seconds remain. For example, 3700
 * gives hours 1, minutes 1 and seconds 40, so it shows 1 hour 2 minutes. 3599 shows 60 minutes,
 * without carrying into hours.
 */
fun formatDuration(duration: Int): String {
    val hours = duration / 3600
    var minutes = duration % 3600 / 60
    val seconds = duration % 60
    if (seconds > 30) {
        minutes++
    }
    val hoursText = if (hours > 0) "$hours ${ThemeUtils.getString(R.string.time_hour_short)} " else ""
    return "$hoursText$minutes ${ThemeUtils.getString(R.string.time_minute_short)}"
}

fun stripHtml(text: String) = Html.fromHtml(text).trim().toString()

fun textOrResource(text: String?, res: Int): String {
    return if (text.isNullOrEmpty() || text == "<unknown>") ThemeUtils.getString(res) else text
}

fun isUnknownOrEmpty(text: String?) = TextUtils.isEmpty(text) || "<unknown>" == text

fun albumOrUnknown(album: String?) =
        if (album.isNullOrEmpty()) ThemeUtils.getString(R.string.unknown_album) else album

fun artistOrUnknown(artist: String?) = textOrResource(artist, R.string.unknown_artist)

fun genreOrUnknown(genre: String?) = textOrResource(genre, R.string.unknown_genre)
