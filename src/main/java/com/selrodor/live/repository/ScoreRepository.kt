/*
 * Sends a game score and a contact form to HTTP endpoints read from string resources, and reports
 * each outcome through single-shot LiveData streams. submitScore hands a SubmitBundle to a private
 * HandlerThread created by startHandler. There the score JSON is posted, then a leaderboard poll
 * is scheduled that repeats until a Rank arrives or the configured timeout passes, and the outcome
 * lands in resultLiveData. submitFormData runs on the shared background executor and answers
 * through formResult. startHandler must run before submitScore, and stopHandler cancels pending
 * polls and ends the thread.
 */
package com.selrodor.live.repository

import analytics.Analytics
import analytics.AnalyticsEvent
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import com.selrodor.live.R
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import concurrency.AppExecutors
import livedata.SingleLiveEvent
import network.HttpClientProvider
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.Random

class ScoreRepository(context: Context) {
    companion object {
        private const val TAG = "ScoreRepository"
        private const val DEBUG = false
        private val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
    private val context = context.applicationContext
    private val submitUrl = context.getString(R.string.cue_trivia_submit_score_url)
    private val leaderboardUrl = context.getString(R.string.cue_trivia_leaderboard_url)
    private val userDetailsUrl = context.getString(R.string.cue_trivia_user_details_url)
    private val gson = Gson()
    private val random = Random(System.currentTimeMillis())
    /**
     * Every submitFormData call returns this same instance, so all observers share one stream;
     * true or false follows the HTTP status and null means the request threw.
     */
    private val formResult = SingleLiveEvent<Boolean?>()
    /**
     * Every submitScore call returns this same instance, so all submissions share one result
     * stream; null means a network or submit failure.
     */
    private val resultLiveData = SingleLiveEvent<Results?>()
    private var handler: Handler? = null

    @Keep
    class FormData(@field:SerializedName("name") val fullname: String,
                   @field:SerializedName("email") val email: String,
                   @field:SerializedName("phone") val phone: String,
                   @field:SerializedName("deviceId") val deviceId: String,
                   @field:SerializedName("serviceId") val gameId: Int)

    @Keep
    data class ScoreData(@field:SerializedName("serviceId") val mGameId: Int,
                         @field:SerializedName("deviceId") val mDeviceId: String,
                         @field:SerializedName("score") private val mScore: Int,
                         @field:SerializedName("triviaGameLastModified") private val mLastModified: Long)

    @Keep
    data class Rank(@field:SerializedName("rank") val rank: Int, @field:SerializedName("of") val of: Int) {
        companion object {
            private const val TIMEOUT_RANK = Int.MIN_VALUE
            /**
             * A rank of Int.MIN_VALUE with of 0 marks a rank that never arrived, whether the
             * server answered 417 or polling ran past mTimeout; it is always paired with isWinner
             * false.
             */
            fun timeout(): Rank = Rank(TIMEOUT_RANK, 0)
        }
    }

    @Keep
    data class SubmitConfig(val mIsDemo: Boolean,
                            val mType: String,
                            val mWinners: Int,
                            val mRankDelay: Long,
                            val mRankRetry: Long,
                            val mMaxDelay: Long,
                            val mTimeout: Long)

    data class Results(val rank: Rank, val isWinner: Boolean)
    data class SubmitBundle(val mConfig: SubmitConfig, val mScoreData: ScoreData)

    /**
     * Runs the POST synchronously on the calling thread, so it is only called from the handler
     * thread or the background executor, and each caller closes the response.
     */
    private fun executeRequest(url: String, body: String): Response {
        val request = Request.Builder()
                .url(url)
                .post(body.toRequestBody(JSON_MEDIA_TYPE))
                .build()
        return HttpClientProvider.getClient(30000L).newCall(request).execute()
    }

    private fun runSubmitLoop(bundle: SubmitBundle, submitHandler: Handler) {
        val startTime = System.currentTimeMillis()
        try {
            val data = bundle.mScoreData
            val config = bundle.mConfig
            val json = gson.toJson(data)
            // Up to two submit attempts before giving up
            for (i in 2 downTo 1) {
                if (DEBUG) {
                    Log.d(TAG, "Submit request: $json")
                }
                val response = executeRequest(submitUrl, json)
                if (DEBUG && response.body != null) {
                    Log.d(TAG, "Submit response: " + response.body!!.string())
                }
                response.close()
                // A 417 ends submission at once with a timeout result; any other failure on the
                // first pass tries again immediately, and on the second pass posts null.
                if (response.isSuccessful) {
                    break
                } else if (response.code == 417) {
                    resultLiveData.postValue(Results(Rank.timeout(), false))
                    return
                } else if (i == 1) {
                    resultLiveData.postValue(null)
                    return
                }
            }
            val elapsed = System.currentTimeMillis() - startTime
            // Waits out what remains of mRankDelay plus random jitter below mMaxDelay: with
            // mRankDelay 5000, 800 ms already spent and a draw of 300, the first poll runs after
            // 4500 ms.
            val delay = config.mRankDelay - elapsed + random.nextInt(config.mMaxDelay.toInt())
            submitHandler.postDelayed(createRankPollTask(data, config, startTime), delay)
        } catch (e: IOException) {
            Log.w(TAG, "Failed to send score", e)
            resultLiveData.postValue(null)
        }
    }

    // Polls the leaderboard until a rank arrives or the configured timeout has passed
    private fun createRankPollTask(scoreData: ScoreData, config: SubmitConfig, startTime: Long): Runnable = object : Runnable {
        override fun run() {
            try {
                val json = gson.toJson(scoreData)
                val response = executeRequest(leaderboardUrl, json)
                if (response.isSuccessful && response.code == 200) {
                    val responseBody = response.body!!.string()
                    if (DEBUG && response.body != null) {
                        Log.d(TAG, "Leaderboard response: $responseBody")
                    }
                    val rank = gson.fromJson(responseBody, Rank::class.java)
                    // With mWinners 3, ranks 1 to 3 win and rank 4 does not.
                    val winner = rank.rank <= config.mWinners
                    if (DEBUG) {
                        Log.d(TAG, "Winner: $winner")
                    }
                    resultLiveData.postValue(Results(rank, winner))
                } else if (System.currentTimeMillis() - startTime > config.mTimeout) {
                    if (DEBUG) {
                        Log.d(TAG, "Leaderboard request timeout: " + response.code)
                    }
                    if (config.mType == "trivia") {
                        Analytics.logEvent(context, AnalyticsEvent.EventBuilder(if (config.mIsDemo) "trivia_timeout_demo" else "trivia_timeout")
                                .put("service", scoreData.mGameId.toString())
                                .build())
                    }
                    resultLiveData.postValue(Results(Rank.timeout(), false))
                } else {
                    if (DEBUG) {
                        Log.d(TAG, "Leaderboard request failed: " + response.code)
                    }
                    // Re-posts onto the current handler field rather than the one it ran on, so
                    // once stopHandler clears it a failed poll stops retrying and no result is
                    // posted.
                    if (handler != null) {
                        handler!!.postDelayed(this, config.mRankRetry)
                    }
                }
                response.close()
            } catch (e: IOException) {
                Log.w(TAG, "Failed to send score", e)
                resultLiveData.postValue(null)
            }
        }
    }

    private fun sendUserDetails(formData: FormData) {
        try {
            val json = gson.toJson(formData)
            val response = executeRequest(userDetailsUrl, json)
            if (DEBUG) {
                Log.d(TAG, "Submit user info: " + response.isSuccessful)
            }
            formResult.postValue(response.isSuccessful)
        } catch (e: IOException) {
            Log.w(TAG, "Failed to send user data", e)
            formResult.postValue(null)
        }
    }

    fun startHandler() {
        // Quits any earlier looper before replacing it, so repeated calls leave one running
        // thread.
        if (handler != null) {
            handler!!.looper?.quit()
        }
        val thread = HandlerThread("ScoreRepository")
        thread.start()
        handler = Handler(thread.looper)
    }

    fun stopHandler() {
        // Removing callbacks first drops any delayed rank poll before the looper stops.
        handler?.removeCallbacksAndMessages(null)
        handler?.looper?.quit()
        handler = null
    }

    fun submitFormData(formData: FormData): LiveData<Boolean?> {
        AppExecutors.getInstance().backgroundExecutor.execute { sendUserDetails(formData) }
        return formResult
    }

    fun submitScore(bundle: SubmitBundle): LiveData<Results?> {
        // Without startHandler nothing is submitted and the caller gets the stream back with no
        // new value.
        val submitHandler = handler ?: return resultLiveData
        submitHandler.post { runSubmitLoop(bundle, submitHandler) }
        return resultLiveData
    }
}
