package app.cue.repository

import android.content.Context

/**
 * Keeps the raw text of the last client data document that parsed.
 */
class CueDataCache(context: Context) {

    private val preferences = context.getSharedPreferences("cue_data_cache", Context.MODE_PRIVATE)

    fun save(data: String) {
        preferences.edit().putString(KEY_DATA, data).apply()
    }

    fun cachedUrl(): String? = preferences.getString(KEY_DATA, null)

    private companion object {
        const val KEY_DATA = "data"
    }
}
