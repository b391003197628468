package network

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The one source of HTTP clients. Every client shares the connection pool and threads of one
 * base client and differs only in its timeouts.
 */
object HttpClientProvider {

    private val baseClient = OkHttpClient()

    private val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The timeout applies to connecting, reading and writing each.
     */
    fun getClient(timeoutMs: Long): OkHttpClient = baseClient.newBuilder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()

    fun jsonMediaType(): MediaType = JSON_MEDIA_TYPE
}
