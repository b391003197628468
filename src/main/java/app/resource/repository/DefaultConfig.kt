package app.resource.repository

import android.content.Context
import com.selrodor.live.R

/**
 * The settings the CUE code runs with: the client API key and the MQTT topic root.
 */
object DefaultConfig {

    private var apiKey: String? = null

    private lateinit var clientApiKey: String

    /** The MQTT topic is live/<topicRoot>. */
    lateinit var topicRoot: String
        private set

    fun init(context: Context) {
        clientApiKey = context.getString(R.string.cue_client_api_key)
        topicRoot = context.getString(R.string.cue_mqtt_topic_root)
    }

    /** A null key makes [apiKey] fall back to the client key of the settings. */
    fun setApiKey(key: String?) {
        apiKey = key
    }

    fun apiKey(): String = apiKey ?: clientApiKey
}
