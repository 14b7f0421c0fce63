package io.landaria.player.Datas.local

import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Helpers.othersDb
import io.landaria.player.Utils.AudioKeyBuilder

object LocalAudioHelper {
    /**
     * 1 when the track shows the cover saved for its album (by artist too when groupByArtist),
     * 0 when a cover is saved for the track itself or none is.
     */
    fun getCoverType(audio: AbsAudio, groupByArtist: Boolean): Int {
        val albumKey = AudioKeyBuilder.buildKey(if (groupByArtist) audio.artist else null, audio.title, audio.album, "album_")
        val trackKey = AudioKeyBuilder.keyForAudio(audio, "title_")
        return if (!othersDb.hasImagePath(trackKey) && albumKey != null && othersDb.hasImagePath(albumKey)) 1 else 0
    }
}
