/*
 * Sends the push token together with the device's Android id as one JSON POST. The body is built
 * on the caller's thread and sent on the shared background executor, through a client from
 * HttpClientProvider with a 30-second connect, read and write timeout. Nothing is returned or
 * retried.
 */
package network

import android.content.Context
import android.util.Log
import app.cue.content.TriggerUtils
import com.selrodor.live.R
import concurrency.AppExecutors
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

/**
 * Registers the device's push token with the backend at the setting cue_token_url.
 */
object TokenRegistrar {
    private const val TAG = "TokenRegistrar"

    /**
     * Posts {"token", "deviceId"} as JSON off the main thread; a failure is only logged.
     */
    fun register(token: String, context: Context) {
        // The URL and body are read before the task is queued, so the Context is not used on the
        // background thread.
        val url = context.getString(R.string.cue_token_url)
        val body = JSONObject()
            .put("token", token)
            .put("deviceId", TriggerUtils.getAndroidId(context))
            .toString()

        AppExecutors.getInstance().backgroundExecutor.execute {
            val request = Request.Builder()
                .url(url)
                .post(body.toRequestBody(HttpClientProvider.jsonMediaType()))
                .build()
            try {
                // use closes the response on both success and failure; a non-success status is
                // logged with its code, while network errors reach the IOException branch.
                HttpClientProvider.getClient(30000L).newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "Token not registered: " + response.code)
                    }
                }
            } catch (e: IOException) {
                Log.w(TAG, "Token not registered", e)
            }
        }
    }
}
