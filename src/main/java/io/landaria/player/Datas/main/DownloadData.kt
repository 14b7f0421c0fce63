/*
 * Shares one OkHttp client for downloads, built on first access and reused after that. It follows
 * redirects, retries failed connections, keeps up to 3 idle connections for 4 minutes, and allows
 * 15 s to connect and 60 s per read.
 */
package io.landaria.player.Datas.main

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class DownloadData {

    companion object {
        val okHttpClientDownload: OkHttpClient by lazy {
            OkHttpClient.Builder().apply {
                followRedirects(true)
                followSslRedirects(true)
                retryOnConnectionFailure(true)
                connectionPool(ConnectionPool(3, 4, TimeUnit.MINUTES))
                readTimeout(60, TimeUnit.SECONDS)
                connectTimeout(15, TimeUnit.SECONDS)
            }.build()
        }
    }
}
