/*
 * Holds one lyrics result and parses a JSON reply whose "response" array yields one LyricsData per
 * element, in order. Lyrics come from lyrics_data.body.html, artist and title are split from
 * _title, all with HTML stripped, and id is always 0.
 */
package io.landaria.player.Datas.lyrics

import com.squareup.moshi.Json
import io.landaria.player.Utils.stripHtml
import org.json.JSONObject

data class LyricsData(
        @field:Json(name = "lyrics") var lyrics: String?,
        @field:Json(name = "artist") val artist: String?,
        @field:Json(name = "title") val title: String?,
        @field:Json(name = "id") var id: Long
) {
    companion object LyricsParser {
        fun parse(json: String): List<LyricsData> {
            val result = mutableListOf<LyricsData>()
            val responseArray = JSONObject(json).getJSONArray("response")
            val responseCount = responseArray.length()
            for (j in 0 until responseCount) {
                val response = responseArray.getJSONObject(j)
                // Splits at most once on a spaced dash, so "A – B – C" gives artist "A" and title
                // "B – C"; a missing _title reads as "", giving an empty artist and title.
                val titleArtist = response.optString("_title").split(" – ", limit = 2)
                val hasArtist = titleArtist.size == 2
                val artist = stripHtml(titleArtist.getOrElse(0) { "" })
                // Without the separator the whole _title becomes the artist and the title is
                // empty.
                val title = stripHtml(if (hasArtist) titleArtist.getOrElse(1) { "" } else "")
                // A missing lyrics_data, body or html throws JSONException and aborts the whole
                // parse, not just this entry.
                result.add(LyricsData(
                        stripHtml(response
                                .getJSONObject("lyrics_data")
                                .getJSONObject("body")
                                .getString("html")),
                        artist,
                        title,
                        0))
            }
            return result
        }
    }
}
