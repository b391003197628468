package app.cue.content

import android.content.Context
import com.selrodor.live.model.lightshow.LightShow
import com.selrodor.live.model.selfiecam.SelfieCam
import com.selrodor.live.model.trivia.TriviaGame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists the images and audio files a service shows or plays, and prefetches them.
 */
object CueServiceResources {

    /** Image, play and prefetch steps carry media URLs. */
    private val MEDIA_STEPS = setOf(8, 9, 10)

    fun lightShowResources(context: Context, lightShow: LightShow): Collection<String> =
        remote(context, lightShow.flashes.orEmpty().filter { it.type.toInt() in MEDIA_STEPS }.map { it.url })

    fun selfieCamResources(context: Context, selfieCam: SelfieCam): Collection<String> =
        remote(context, listOf(selfieCam.bottomImageUrl) + selfieCam.filters.orEmpty().map { it.url })

    fun triviaResources(context: Context, triviaGame: TriviaGame): Collection<String> =
        remote(context, listOf(triviaGame.sponsorImageURL))

    /** Bundled resources need no fetch. */
    private fun remote(context: Context, urls: List<String?>): List<String> =
        urls.filterNotNull().filter { it.isNotEmpty() && !CueResourcesUtils.isLocalResource(context, it) }

    /**
     * Prefetches each URL off the main thread: images into Fresco's disk cache, audio into the
     * file LightShowUtils.getFilePath names.
     *
     * @return how many were prefetched
     */
    suspend fun prefetchResources(context: Context, links: Set<String>): Int = withContext(Dispatchers.IO) {
        links.count { CueResourcesUtils.prefetch(context, it) }
    }
}
