/*
 * Rebuilds StoreData with Moshi from the JSON stored under store_data_cache, which StoreDataMapper
 * writes, and throws NullPointerException when parsing yields null.
 */
package io.landaria.player.Activities

import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.writeReadFile
import io.landaria.player.Apis.models.StoreData
import java.util.concurrent.Callable

internal object StoreDataCacheLoader: Callable<StoreData> {
    override fun call(): StoreData {
        return LandariaApi.moshi.adapter(StoreData::class.java).fromJson(writeReadFile.read("store_data_cache")) ?: throw NullPointerException("cache is null")
    }
}
