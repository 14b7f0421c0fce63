package io.landaria.player.Apis

import io.landaria.player.Apis.models.ApiResponse
import io.landaria.player.Apis.models.CoverGroup
import io.landaria.player.Datas.main.AbsAudio
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Cover search on the API server: groups of found covers by text, and the full image URL of a
 * found cover.
 */
object CoversApiService {

  private interface Endpoints {
    @GET("api/covers/search")
    fun searchCovers(@Query("q") query: String): Observable<ApiResponse<List<CoverGroup>>>

    @GET("api/covers/url")
    fun getCoverUrl(@Query("source") source: Int, @Query("url") url: String): Observable<ApiResponse<String>>
  }

  // Made for each request, so a changed server address is followed
  private val endpoints get() = Retrofit.Builder()
      .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
      .client(LandariaApi.httpClient)
      .addConverterFactory(MoshiConverterFactory.create(LandariaApi.moshi))
      .baseUrl(LandariaApi.baseUrl)
      .build()
      .create(Endpoints::class.java)

  fun searchCovers(query: String): Observable<List<CoverGroup>> = endpoints.searchCovers(query).map { it.response }

  // By the audio's artist and album, or its title when it has no album
  fun searchCoversForAudio(audio: AbsAudio) = searchCovers(listOfNotNull(audio.artist, audio.album ?: audio.title).joinToString(" "))

  fun getCoverUrl(source: Int, url: String): Observable<String> = endpoints.getCoverUrl(source, url).map { it.response }
}
