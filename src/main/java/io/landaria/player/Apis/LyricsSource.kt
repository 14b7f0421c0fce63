package io.landaria.player.Apis

class LyricsSource {
    companion object LyricsSourceHolder {
        private var lyricsMethod = "lyrics2"

        private val lyricsUrl = "ws://worker-host.example:1100/api?method=$lyricsMethod&q="

        val method get() = lyricsMethod
    }
}
