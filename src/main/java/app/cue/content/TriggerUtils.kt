package app.cue.content

import android.content.Context
import android.provider.Settings
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.CUETriggerable

/**
 * Reads a service's triggers (trigger id to its ms offset after the service's start) and show
 * window from [com.selrodor.live.model.CUEService].
 */
object TriggerUtils {

    /**
     * True when the service lists the tone's trigger, or is the service the tone names by id (a
     * light show step's tone carries the id and an empty trigger).
     */
    fun matchesTone(triggerable: CUETriggerable, tone: CUETone): Boolean =
        triggerable.service.triggers?.containsKey(tone.trigger) == true
                || (tone.id > 0 && tone.id == triggerable.service.id)

    fun hasAnyTrigger(triggerable: CUETriggerable, triggers: List<String>): Boolean {
        val serviceTriggers = triggerable.service.triggers ?: return false
        return triggers.any { serviceTriggers.containsKey(it) }
    }

    /**
     * Ms since the service's start when the trigger was heard: the trigger's offset plus the
     * detection latency. An unknown trigger counts from the start.
     */
    @JvmStatic
    fun getTriggerTime(triggerable: CUETriggerable, trigger: String, detectionLatency: Long): Long =
        (triggerable.service.triggers?.get(trigger) ?: 0L) + detectionLatency

    /**
     * True when the tone was received outside the service's show window (0 leaves a side open).
     */
    fun isToneExpired(triggerable: CUETriggerable, tone: CUETone): Boolean {
        val service = triggerable.service
        return (service.startTime > 0 && tone.timestamp < service.startTime)
                || (service.endTime > 0 && tone.timestamp > service.endTime)
    }

    fun isValidApiKey(apiKey: String?): Boolean = !apiKey.isNullOrEmpty()

    /**
     * Identifies this install in score and form requests.
     */
    @JvmStatic
    fun getAndroidId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
