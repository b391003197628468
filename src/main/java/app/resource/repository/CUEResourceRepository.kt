/*
 * Builds LiveData streams that warm a local cache of remote resources described by a CUEData
 * configuration. cacheResources gathers a deduplicated set of URLs from the demo fields and from
 * each light show, selfie cam and trivia game. It then hands the whole set to
 * CueServiceResources.prefetchResources and emits that single result. When the API key passes
 * TriggerUtils.isValidApiKey, only services matching a bundled or demo trigger contribute URLs.
 * prefetch handles one URL and emits a CUEResource describing its type and load outcome.
 */
package app.resource.repository

import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import app.cue.content.CueResourcesUtils
import app.cue.content.CueServiceResources
import app.cue.content.TriggerUtils
import com.selrodor.live.R
import com.selrodor.live.model.CUEData

class CUEResourceRepository(private val context: Context) {

    companion object {
        private val DEBUG = false
    }

    /**
     * Outcome of one prefetch; isLoaded is false when the type is "unknown", since no fetch is
     * attempted then.
     */
    data class CUEResource internal constructor(val url: String, val type: String, val isLoaded: Boolean)

    /**
     * Puts the bundled trigger string first, then the demo trigger if it is non-null; with a null
     * demo trigger the list holds one item.
     */
    private fun loadTriggerList(res: Resources, trigger: String?, resId: Int): List<String> {
        val bundledTrigger = res.getString(resId)
        val triggers = ArrayList<String>(listOf(bundledTrigger))
        if(trigger != null) {
            triggers.add(trigger)
        }
        return triggers
    }

    fun cacheResources(cueData: CUEData) = liveData {
        val res = context.resources
        // Computed once per call; when false, no service is filtered out, so every service's
        // resources are collected.
        val validAPIKey = TriggerUtils.isValidApiKey(DefaultConfig.apiKey())
        // A set, so a URL named by several services or demo fields is prefetched only once.
        val links = HashSet<String>()
        if(!TextUtils.isEmpty(cueData.clientImageUrl)) { links.add(cueData.clientImageUrl) }
        if(!TextUtils.isEmpty(cueData.demoTriggerLightShow)) { links.add(cueData.demoTriggerLightShow) }
        if(!TextUtils.isEmpty(cueData.demoTriggerSelfieCam)) { links.add(cueData.demoTriggerSelfieCam) }
        if(!TextUtils.isEmpty(cueData.demoTriggerTrivia)) { links.add(cueData.demoTriggerTrivia) }
        if(!TextUtils.isEmpty(cueData.demoTrackUrl)) { links.add(cueData.demoTrackUrl) }

        val services = cueData.services
        if(services != null) {
            val lightShows = services.lightShows
            if(lightShows != null) {
                val lsList = loadTriggerList(res, cueData.demoTriggerLightShow, R.string.cue_demo_ls_trigger_03)
                for(lightShow in lightShows) {
                    // A service is skipped only when the key is valid and it matches none of the
                    // triggers in the list.
                    if(validAPIKey && !TriggerUtils.hasAnyTrigger(lightShow, lsList)){
                        continue
                    }
                    val resources = CueServiceResources.lightShowResources(context, lightShow)
                    links.addAll(resources)
                }
            }

            val selfieCams = services.selfieCams
            if(selfieCams != null) {
                val scList = loadTriggerList(res, cueData.demoTriggerSelfieCam, R.string.cue_demo_sc_trigger_03)
                for(selfieCam in selfieCams) {
                    if(validAPIKey && !TriggerUtils.hasAnyTrigger(selfieCam, scList)){
                        continue
                    }
                    val resources = CueServiceResources.selfieCamResources(context, selfieCam)
                    links.addAll(resources)
                }
            }

            val triviaGames = services.triviaGames
            if(triviaGames != null) {
                val triviaList = loadTriggerList(res, cueData.demoTriggerTrivia, R.string.cue_demo_trivia_trigger_03)
                for(triviaGame in triviaGames) {
                    if(validAPIKey && !TriggerUtils.hasAnyTrigger(triviaGame, triviaList)){
                        continue
                    }
                    val resources = CueServiceResources.triviaResources(context, triviaGame)
                    links.addAll(resources)
                }
            }
        }

        // Runs after all three service groups are scanned, so the LiveData emits exactly once.
        val prefetched = CueServiceResources.prefetchResources(context, links)
        emit(prefetched)
    }

    public fun prefetch(url: String) = liveData {
        val type = CueResourcesUtils.getResourceType(url)
        // The "unknown" check comes before the empty-URL check, so an unknown type is reported
        // unloaded without any fetch.
        val resource = if (type == "unknown") {
            CUEResource(url, type, false)
        } else if (!TextUtils.isEmpty(url)) {
            val loaded = CueResourcesUtils.prefetch(context, url)
            CUEResource(url, type, loaded)
        } else {
            null
        }

        resource?.also {
            if (DEBUG) {
                Log.i("DownloadResourceRepo", "Loaded resource: $resource")
            }
            emit(it)
        }
    }
}
