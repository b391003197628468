package app.resource.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import app.cue.content.LightShowUtils
import com.selrodor.live.model.CUEData
import kotlinx.coroutines.Dispatchers
import java.io.File

/**
 * Resolves the audio tracks of the data to something a player can open: the downloaded file when
 * there is one, otherwise the URL.
 */
class ResourceUrlRepository(private val application: Application) {

    /**
     * [trackIndex] 0 is the demo track, then the play steps of the light shows in data order.
     */
    class Request(val cueData: CUEData, val trackIndex: Int)

    /** Emits nothing when there is no track at that index. */
    fun getUrl(request: Request): LiveData<String> = liveData(Dispatchers.IO) {
        val url = tracks(request.cueData).getOrNull(request.trackIndex) ?: return@liveData
        val file = File(LightShowUtils.getFilePath(application, url))
        emit(if (file.exists()) file.path else url)
    }

    private fun tracks(cueData: CUEData): List<String> {
        val lightShows = cueData.services?.lightShows.orEmpty()
        val playSteps = lightShows.flatMap { it.flashes.orEmpty() }.filter { it.type.toInt() == 9 }
        return (listOf(cueData.demoTrackUrl) + playSteps.map { it.url }).filterNotNull().filter { it.isNotEmpty() }
    }
}
