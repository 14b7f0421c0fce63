package io.marketing.dialogs

import android.content.Context
import io.landaria.player.Apis.LandariaApi
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The marketing endpoints of the player's API server.
 */
class MarketingApiClient(private val appId: Int, private val lang: String) {
    val client: OkHttpClient
        get() = LandariaApi.httpClient

    fun fetchDialogJson(debug: Boolean): String {
        val request = Request.Builder()
                .url("${LandariaApi.baseUrl}/api/marketing/dialogs?app_id=$appId&lang=$lang&debug=$debug")
                .build()
        return LandariaApi.executeRequest(request, client)
    }

    fun sendShown(dialogId: Int, language: String?) {
        send("shown", ParamsBuilder().add("id", dialogId.toString()).add("lang", language ?: lang))
    }

    fun sendClick(dialogId: Int, language: String?) {
        send("click", ParamsBuilder().add("id", dialogId.toString()).add("lang", language ?: lang))
    }

    fun sendRating(pkg: String, language: String, rating: Float, context: Context) {
        send("rating", ParamsBuilder()
                .add("package", pkg)
                .add("lang", language)
                .add("rating", rating.toString())
                .add("version", MarketingDialogUtils.getVersionCode(context).toString()))
    }

    private fun send(event: String, params: ParamsBuilder) {
        LandariaApi.postParams("${LandariaApi.baseUrl}/api/marketing/$event", params.add("app_id", appId.toString()), client)
    }
}
