package media

import network.HttpClientProvider
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Downloads media files. A file is written under a temporary name and renamed when complete, so
 * [dest] only ever holds a whole file, and a file already there is not fetched again. Downloads run
 * one at a time, so two requests for one file fetch it once.
 */
object MediaDownloader {

    private const val TIMEOUT_MS = 60000L

    /**
     * Blocking GET of [url] into [dest].
     *
     * @return true when [dest] holds the file
     */
    @Synchronized
    fun download(url: String, dest: File): Boolean {
        if (dest.exists()) {
            return true
        }
        val request = Request.Builder().url(url).build()
        return try {
            HttpClientProvider.getClient(TIMEOUT_MS).newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    return false
                }
                dest.parentFile?.mkdirs()
                val part = File(dest.path + ".part")
                part.outputStream().use { body.byteStream().copyTo(it) }
                part.renameTo(dest)
            }
        } catch (e: IOException) {
            false
        }
    }
}
