/*
 * Drives a lyrics page in a WebView through the base controller. A page counts as valid only when
 * its URL contains the site's host, and loadLyrics sends a getLyrics request with the given name
 * and parses the replies into LyricsData lists.
 */
package io.landaria.player.vk.api

import io.reactivex.Observable
import io.landaria.player.Datas.lyrics.LyricsData

class GeniusWebViewController : BaseWebViewController() {

    override val jsInterfaceName: String
        get() = "LandariaGenius"

    override val initialUrl: String
        get() = "https://genius.com/static/licensing"

    override fun isValidPage(url: String?): Boolean = url != null && url.contains("genius.com")

    fun loadLyrics(name: String): Observable<List<LyricsData>> {
        val request = JsRequest("getLyrics").setParams(name)
        return loadRequest(request, LyricsData.LyricsParser::parse)
    }
}
