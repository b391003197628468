/*
 * Loads CUE data as LiveData on the IO dispatcher, from either the network or the local cache.
 * fetch asks the network source for JSON, parses it, stores the raw JSON in the cache and then
 * emits the parsed data. get reads the cached JSON and parses it the same way. A null result at
 * any step ends the block, so the LiveData emits nothing.
 */
package app.cue.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import app.resource.repository.DefaultConfig
import com.selrodor.live.model.CUEData
import kotlinx.coroutines.Dispatchers
import analytics.Analytics

class CUEDataRepository @JvmOverloads constructor(
    private val context: Context,
    private val localData: CueDataCache = CueDataCache(context),
    private val networkData: CueDataApi = CueDataApi(context),
    private val parser: CueDataParser = CueDataParser(Analytics(context))
) {

    private var debug = false
    private val TAG = "CUEDataRepository"

    @JvmOverloads
    fun fetch(apiKey: String = DefaultConfig.apiKey()): LiveData<CUEData> = liveData(Dispatchers.IO) {

        if (debug) { Log.i(TAG, "fetch") }
        val json = networkData.fetchUrl(apiKey) ?: return@liveData

        if (debug) { Log.i(TAG, "CUE data loaded from network") }
        // Network JSON that fails to parse is never written to the cache.
        val data = parser.parse(json) ?: return@liveData

        localData.save(data = json) // save to cache as raw network data
        if (debug) { Log.i(TAG, "CUE data cached") }

        emit(data) // only successfully parsed server responses are emitted
    }

    fun get() :LiveData<CUEData> = liveData(Dispatchers.IO) {

        if (debug) { Log.i(TAG, "get") }
        val json = localData.cachedUrl() ?: return@liveData

        if (debug) { Log.i(TAG, "CUE data loaded from cache") }
        val data = parser.parse(json) ?: return@liveData

        emit(data)
    }
}
