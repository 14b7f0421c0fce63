package io.landaria.player.Apis

import io.landaria.player.Datas.main.AbsAudio
import io.reactivex.Observable

class CoverSearch {
  companion object Finder {
    // The full image URL of the first cover found for the audio, "" when there is none
    fun findCover(audio: AbsAudio): Observable<String> = CoversApiService.searchCoversForAudio(audio).flatMap { groups ->
      val source = groups.flatMap { it.covers }.firstOrNull { it.images.isNotEmpty() }
      if (source == null) Observable.just("") else CoversApiService.getCoverUrl(source.source, source.images[0])
    }
  }
}
