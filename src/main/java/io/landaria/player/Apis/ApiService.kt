package io.landaria.player.Apis

import io.landaria.player.Apis.models.ApiResponse
import io.landaria.player.Apis.models.PriceInfo
import io.landaria.player.Apis.models.StoreData
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Headers

interface ApiService {
  @GET("api/themes/apks")
  fun themeApks(): Observable<ResponseBody>

  @GET("api/store")
  fun store(): Observable<ApiResponse<StoreData>>

  @GET("api/monetization")
  fun getPriceInfo(): Observable<ApiResponse<PriceInfo>>

  @GET("api/analytics/stub")
  fun analyticsStub(): Observable<ApiResponse<String>>

  @Headers("Cache-Control: no-cache")
  @GET("api/analytics/stub")
  fun analyticsStubUncached(): Observable<ApiResponse<String>>
}
