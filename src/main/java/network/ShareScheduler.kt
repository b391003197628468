package network

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.selrodor.live.R
import com.selrodor.live.repository.worker.CUEShareWorker
import java.util.concurrent.TimeUnit

/**
 * Enqueues the video board uploads that CUEShareWorker runs. The upload URL and the photo type
 * come from the string resources cue_share_upload_url and cue_share_upload_mime.
 */
object ShareScheduler {

    /**
     * data names the photo file; tryCount counts from 0; the upload starts after delay seconds.
     * The device id goes in as the request's tag.
     */
    fun schedule(context: Context, deviceId: String, serviceId: Int, data: String, tryCount: Int, delay: Int) {
        val input = Data.Builder()
                .putString("arg:data", data)
                .putString("arg:serviceId", serviceId.toString())
                .putInt("arg:try", tryCount)
                .putString("arg:url", context.getString(R.string.cue_share_upload_url))
                .putString("arg:mime", context.getString(R.string.cue_share_upload_mime))
                .build()
        val request = OneTimeWorkRequest.Builder(CUEShareWorker::class.java)
                .setInputData(input)
                .setInitialDelay(delay.toLong(), TimeUnit.SECONDS)
                .addTag(deviceId)
                .build()
        WorkManager.getInstance(context).enqueue(request)
    }
}
