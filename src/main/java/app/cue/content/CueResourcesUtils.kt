/*
 * Resolves and preloads the images and audio that cue content refers to by URL. A URL that starts
 * with the bundle filename string names a packaged resource, which getResourceId maps to a
 * drawable or raw id from its extension; every other URL is remote. Remote images are decoded or
 * disk-cached through the Fresco image pipeline, with subscriber classes that close each data
 * source and pass on the outcome. Remote audio is downloaded on an IO coroutine. Debug logging is
 * controlled by a compile-time constant.
 */
package app.cue.content

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.selrodor.live.R
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import analytics.Analytics
import media.MediaDownloader
import java.io.File
import java.util.concurrent.CountDownLatch

object CueResourcesUtils {

    /**
     * Set to false, so every debug log call in this object is skipped.
     */
    private const val DEBUG = false


    private fun getBundleFilename(context: Context): String {
        return context.getString(R.string.cue_bundle_filename)
    }

    @JvmStatic
    fun getResourceType(url: String) :String {
        // Images are checked before audio, and anything that matches neither list is "unknown".
        return when {
            isImageUrl(url) -> "drawable"
            isAudioUrl(url) -> "raw"
            else -> "unknown"
        }
    }

    private fun hasExtension(url: String, vararg extensions: String): Boolean {
        // Only the last four characters are lowercased and searched. So "photo.JPEG" gives "jpeg"
        // and matches, "a.png" gives ".png" and matches "png", and URLs shorter than four
        // characters never match.
        if (url.length > 3) {
            val ending = url.substring(url.length - 4).lowercase()
            for (extension in extensions) {
                if (ending.contains(extension)) {
                    return true
                }
            }
        }
        return false
    }

    private fun isImageUrl(url: String?): Boolean = url != null && hasExtension(url, "gif", "png", "jpg", "jpeg")

    private fun isAudioUrl(url: String?): Boolean = url != null && hasExtension(url, "wav", "mp3")

    @JvmStatic
    fun isLocalResource(context: Context, url: String?) :Boolean {
        // A URL counts as local only when it begins with the bundle filename string; a null URL is
        // never local.
        return url != null && url.startsWith(getBundleFilename(context))
    }

    @JvmStatic
    fun loadDrawable(context: Context, url: String, callback: (Drawable?) -> Unit) {
        // Local resources are resolved synchronously, so the callback runs before this returns;
        // remote ones call back later from the pipeline.
        if (isLocalResource(context, url)) {
            callback(context.resources.getDrawable(getResourceId(context, url)))
        } else {
            fetchImageDrawable(context, url, callback)
        }
    }

    private fun fetchImageDrawable(context: Context, url: String, callback: (Drawable?) -> Unit) {

        // The resize options ask the pipeline to decode the image at about 1920 by 1920 at most.
        val imageRequest = ImageRequestBuilder
            .newBuilderWithSource(Uri.parse(url))
            .setResizeOptions(ResizeOptions(1920, 1920))
            .build()

        val pipeline = Fresco.getImagePipeline()
        val deferredImage = pipeline.fetchDecodedImage(imageRequest, null)
        // CallerThreadExecutor runs the subscriber on the thread that delivers the result, so the
        // callback is not switched to the main thread.
        deferredImage.subscribe(ImageDrawableSubscriber(deferredImage, callback, context), CallerThreadExecutor.getInstance())
    }

    /**
     * Turns the pipeline's decoded result into a BitmapDrawable for the callback, and closes the
     * data source once it has reported.
     */
    private class ImageDrawableSubscriber(
        private val dataSource: DataSource<CloseableReference<CloseableImage>>,
        private val callback: (Drawable?) -> Unit,
        private val context: Context
    ) : BaseBitmapDataSubscriber() {

        override fun onNewResultImpl(bitmap: Bitmap?) {
            // The callback fires once the source is finished; an image with no static bitmap (an
            // animated GIF) gives null, as a failure does. The source is closed after the callback.
            if (dataSource.isFinished) {
                callback(bitmap?.let { BitmapDrawable(context.resources, it) })
                dataSource.close()
            }
        }

        /**
         * A failed fetch also gives the callback null before the source is closed.
         */
        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            callback(null)
            dataSource.close()
        }
    }

    /**
     * Lets prefetchImage block until the disk prefetch ends. Each of the three terminal callbacks
     * closes the source and counts the latch down once, so await returns whether the prefetch
     * succeeded, failed or was cancelled.
     */
    private class PrefetchSubscriber(
        private val url: String,
        private val latch: CountDownLatch
    ) : DataSubscriber<Void?> {

        override fun onCancellation(dataSource: DataSource<Void?>) {
            if (isDebug()) Log.w("CUEResourcesUtils", "Image cache canceled: $url")
            dataSource.close()
            latch.countDown()
        }

        override fun onNewResult(dataSource: DataSource<Void?>) {
            if (isDebug()) Log.i("CUEResourcesUtils", "Image cache success: $url")
            dataSource.close()

            latch.countDown()
        }

        override fun onFailure(dataSource: DataSource<Void?>) {
            if (isDebug()) Log.w("CUEResourcesUtils", "Image cache failed: $url")
            dataSource.close()
            latch.countDown()
        }

        override fun onProgressUpdate(dataSource: DataSource<Void?>) {}
    }

    /**
     * Maps a bundle URL to a packaged resource id. It returns 0 for an empty URL, a URL outside
     * the bundle, nothing after the prefix, or an unknown extension.
     */
    @JvmStatic
    fun getResourceId(context: Context, url: String): Int {

        if (TextUtils.isEmpty(url)) {
            return 0
        }

        val filename = getBundleFilename(context)
        if (!url.startsWith(filename)) {
            return 0
        }

        // startsWith guarantees that indexOf is 0, so this is the text after the prefix.
        var resourceName = url.substring(url.indexOf(filename) + filename.length)
        if (resourceName.isEmpty()) {
            return 0
        }

        // An unknown extension is logged to analytics and returns 0 from the whole method.
        val resourceType = when {
            isImageUrl(url) -> "drawable"
            isAudioUrl(url) -> "raw"
            else -> return 0.also { Analytics.log(context, "Unknown resource type: $url") }
        }

        // With prefix P and URL P + "Cue-Icon.PNG", the extension is cut to give "Cue-Icon", which
        // is then lowercased with hyphens removed to "cueicon" and looked up as a drawable in this
        // package. getIdentifier returns 0 if no such resource exists.
        resourceName = resourceName.substring(0, resourceName.lastIndexOf('.'))
        resourceName = resourceName.lowercase().replace("-", "")

        return context.resources.getIdentifier(resourceName, resourceType, context.packageName)
    }

    @JvmStatic
    fun prefetch(context: Context, url: String) :Boolean {

        // An empty or local URL returns false without fetching anything.
        if (url.isEmpty()) {
            return false
        }

        if (isLocalResource(context, url)) {
            return false
        }

        if (DEBUG) {
            Log.d("CUEResourcesUtils", "Pre-fetch.. $url")
        }

        // Audio is checked before images here, but no four-character ending can match both lists,
        // so the order doesn't change the outcome.
        var result = false
        if (isAudioUrl(url)) {
            result = prefetchMedia(context, url)
        } else if (isImageUrl(url)) {
            result = prefetchImage(url)
        } else {
            val message = "Unknown resource type: $url"

            if (DEBUG) {
                Log.w("CUEResourcesUtils", message)
            }

            Analytics.log(context, message)
        }
        return result
    }

    private fun prefetchImage(url: String):Boolean {

        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            .setResizeOptions(ResizeOptions(1920, 1920)).build()

        val latch = CountDownLatch(1)
        val pipeline = Fresco.getImagePipeline()

        if (pipeline.isInDiskCacheSync(imageRequest)) {

            if (DEBUG) {
                Log.i("CUEResourcesUtils", "Image cache already exists: $url")
            }

            return true
        }

        // prefetchToDiskCache stores the encoded image on disk without decoding it, and the
        // subscriber below ends the wait.
        val deferredImage = pipeline.prefetchToDiskCache(imageRequest, null)
        deferredImage.subscribe(PrefetchSubscriber(url, latch), CallerThreadExecutor.getInstance())

        try {
            // This blocks the calling thread until PrefetchSubscriber counts down, so prefetch
            // holds its caller for the whole image download.
            latch.await()
        } catch (e: InterruptedException) {
            // Interruption ends the wait before the prefetch finished: the flag is restored and
            // false is returned.
            Thread.currentThread().interrupt()
            return false
        }

        return true
    }

    private fun prefetchMedia(context: Context, url: String) :Boolean {
        // The download is launched on an IO coroutine in a new scope, so true is returned as soon
        // as it is launched, before it runs.
        CoroutineScope(Dispatchers.IO).launch {
            val audioFile = File(LightShowUtils.getFilePath(context, url))
            MediaDownloader.download(url, audioFile)
        }
        return true
    }

    @JvmStatic
    fun isDebug(): Boolean {
        return DEBUG
    }

}
