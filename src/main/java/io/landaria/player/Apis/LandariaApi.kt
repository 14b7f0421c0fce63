package io.landaria.player.Apis

import android.text.TextUtils
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.marketing.dialogs.ParamsBuilder
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.landaria.player.App
import io.landaria.player.Datas.lyrics.LyricsData
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.Services.CommonReceiver
import io.landaria.player.Utils.deviceId
import io.landaria.player.Utils.PackageUtils
import io.landaria.player.Utils.SystemUtils
import io.landaria.player.vk.api.GeniusWebViewController
import java.io.IOException
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.jvm.internal.Ref
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

object LandariaApi {

  class WebSocketHandle(val socket: WebSocket,
                        val onConnected: () -> Boolean)

  fun connectWebSocketWorker(controller: GeniusWebViewController): WebSocketHandle {
    val request = Request.Builder()
        .url("ws://worker-host.example:1100/worker?user=g")
        .build()
    val client = OkHttpClient.Builder()
        .followSslRedirects(true)
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()
    val busy = Ref.BooleanRef().apply { element = false }
    val listener = WorkerWebSocketListener(busy, controller)
    return WebSocketHandle(client.newWebSocket(request, listener),
        { busy.element })
  }

  val moshi: Moshi = Moshi.Builder().build()
  private val unsafeOkHttpClient: OkHttpClient.Builder by lazy {
    try {
      // Certificates are checked by the platform's default trust manager
      val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
      trustManagerFactory.init(null as KeyStore?)
      val defaultTrustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
      val trustManagers = arrayOf<TrustManager>(object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) {
          defaultTrustManager.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) {
          defaultTrustManager.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> {
          return defaultTrustManager.acceptedIssuers
        }
      })
      val sslContext = SSLContext.getInstance("SSL")
      sslContext.init(null, trustManagers, java.security.SecureRandom())
      val sslSocketFactory = sslContext.socketFactory
      val builder = OkHttpClient.Builder()
      builder.sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
      builder
    } catch (e: Exception) {
      OkHttpClient.Builder()
    }.apply {
      followSslRedirects(true)
    }
  }

  private val captchaHttpClient by lazy {
    val client = OkHttpClient.Builder()
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)

    client
        .connectTimeout(50, TimeUnit.SECONDS)
        .readTimeout(50, TimeUnit.SECONDS)

    client.build()
  }

  // The API server; a run points the "player.api.url" system property at a server of its own
  val baseUrl: String get() = System.getProperty("player.api.url", "https://player-api.example")
  private val retrofit: Retrofit
  val apiService: ApiService
  private var connectTimeoutMs = 16000
  private var writeTimeoutMs = 25000

  val httpClient: OkHttpClient = newClientBuilder()
      .followRedirects(false)
      .build()

  init {
    retrofit = Retrofit.Builder()
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        .client(httpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .baseUrl(baseUrl)
        .build()
    apiService = retrofit.create(ApiService::class.java)
  }


  private fun checkStatus(status: String): Boolean {
    return when {
      "ok" == status -> true
      "error" == status -> false
      else -> throw IOException("Unknown server response $status")
    }
  }

  private class WorkerWebSocketListener(private val busy: Ref.BooleanRef,
                                        private val controller: GeniusWebViewController): WebSocketListener() {
    // A worker request is done: its controller lets its WebView go once no other request waits on it
    private fun GeniusWebViewController.release() = destroyIfIdle()

    override fun onFailure(webSocket: WebSocket?, t: Throwable, response: Response?) {
      super.onFailure(webSocket, t, response)
      AppLogger.verbose("websocket: worker Failure response = $response t = $t")
      webSocket!!.close(1000, "Failure")
    }

    override fun onMessage(webSocket: WebSocket?, text: String?) {
      if (!TextUtils.isEmpty(text)) {
        try {
          val json = JSONObject(text)
          val method = json.optString("method")
          if (LyricsSource.method == method) {
            val q = json.optString("q")
            if (q != null) {
              busy.element = true
              controller.loadLyrics(q)
                  .map(ListJsonMapper)
                  .doFinally(Action { controller.release() ; busy.element = false })
                  .subscribe(ResponseSender(json, webSocket), ErrorIgnorer)
            }
          }
        } catch (e: JSONException) {
          AppLogger.error(e)
        }
      }
    }

    private class ResponseSender(private val json: JSONObject,
                                 private val socket: WebSocket?): Consumer<String> {
      override fun accept(t: String) {
        try {
          json.put("response", t)
          socket!!.send(json.toString())
        } catch (e: JSONException) {
          AppLogger.error(e)
        }
      }
    }

    private object ErrorIgnorer: Consumer<Throwable> {
      override fun accept(t: Throwable) {
        // ignore
      }
    }

    private object ListJsonMapper: Function<List<LyricsData>, String> {
      override fun apply(o: List<LyricsData>): String = serialize(o)

      fun serialize(o: List<LyricsData>): String {
        return moshi.adapter<List<LyricsData>>(
            Types.newParameterizedType(List::class.java, LyricsData::class.java))
            .toJson(o)
      }
    }
  }

  fun postParams(url: String, params: ParamsBuilder, client: OkHttpClient = httpClient): String {
    val request = Request.Builder()
        .url(url)
        .post(params.build())
        .build()
    return executeRequest(request, client)
  }

  fun executeRequest(request: Request, client: OkHttpClient): String {
    val response = client.newCall(request).execute()
    val result = response.body()?.string()
    response.close()
    if (result == null) throw IOException("empty result")
    return result
  }

  fun checkLicense(licence: String?, bind: String?): Boolean {
    val params = ParamsBuilder()
    params.add("key", licence ?: "")
    params.add("android_id", deviceId)
    params.add("imei", SystemUtils.getDeviceId(App.app))
    params.add("lock", MainActivity.playerLock())
    CommonReceiver.fillStoredUtm(params)
    if (bind != null) {
      params.add("bind", bind)
    }
    val result = postParams("$baseUrl/api/license/player", params)
    return checkStatus(result)
  }

  fun checkThemeLicense(licence: String?, themeName: String, bind: String?): Boolean {
    val app = App.app
    val params = ParamsBuilder()
    if (licence != null) params.add("key", licence)
    params.add("android_id", deviceId)
    params.add("imei", SystemUtils.getDeviceId(App.app))
    params.add("lock", MainActivity.themesLock())
    params.add("version", PackageUtils.getVersionName(app).orEmpty())
    params.add("theme", themeName.toLowerCase())
    CommonReceiver.fillStoredUtm(params)
    if (bind != null) {
      params.add("bind", bind)
    }
    val result = postParams("$baseUrl/api/license/themes", params)
    return checkStatus(result)
  }

  fun newClientBuilder(): OkHttpClient.Builder {
    val builder = OkHttpClient.Builder()
        .followSslRedirects(true)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(3, 4, TimeUnit.MINUTES))
        .readTimeout(writeTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
        .connectTimeout(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
    return builder
  }

  private object BodyStringMapper: Function<ResponseBody, String> {
    override fun apply(t: ResponseBody): String = t.string()
  }

  fun getAllThemeApks(): Observable<String> {
    return apiService.themeApks()
        .map(BodyStringMapper)
        .cachedThemeFlow("theme_all_apks", writeReadFile, 3600000)
  }
}
