/*
 * Unwraps StoreData from an API response inside an RxJava chain. Before returning it, it saves the
 * data as JSON under store_data_cache, so the cache readers can parse it later.
 */
package io.landaria.player.Activities

import io.reactivex.functions.Function
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.writeReadFile
import io.landaria.player.Apis.models.ApiResponse
import io.landaria.player.Apis.models.StoreData

internal object StoreDataMapper: Function<ApiResponse<StoreData>, StoreData> {
    override fun apply(apiResponse: ApiResponse<StoreData>): StoreData {
        writeReadFile.write("store_data_cache", LandariaApi.moshi.adapter(StoreData::class.java).toJson(apiResponse.response))

        return apiResponse.response
    }
}
