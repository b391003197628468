package helpers

import java.util.Calendar

/**
 * Clock helpers for scheduling.
 */
object TimeHelper {

    /**
     * @param time a time of day, "HH:mm"
     * @return today at that time, in the default time zone
     */
    fun parseTime(time: String): Calendar {
        val (hour, minute) = time.split(":").map { it.trim().toInt() }
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
    }

    /** Epoch ms. */
    fun now(): Long = System.currentTimeMillis()
}
