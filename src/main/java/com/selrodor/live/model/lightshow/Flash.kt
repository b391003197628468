package com.selrodor.live.model.lightshow

/**
 * One step of a light show. [type] is the request it becomes: 1 torch, 2 strobe, 3 tone,
 * 4 trigger, 5 vibrate, 6 link, 7 colour, 8 image, 9 play, 10 prefetch, 11 score.
 * Times are ms; [time] counts from the show's start.
 */
data class Flash(
    val type: Short = 0,
    val time: Long = 0L,
    /** torch or strobe: how long it stays; colour or image: fade time (0 = not animated) */
    val duration: Float = 0f,
    /** image, link, play or prefetch URL */
    val url: String? = null,
    /** colour step: "#RRGGBB" or "#AARRGGBB" */
    val color: String? = null,
    /** trigger step: the trigger id */
    val trigger: String? = null,
    /** play step: 0..1 */
    val volume: Float = 1f,
    /** play step: where to start in the audio */
    val seek: Float = 0f,
    /** strobe step: 0..1, 0 leaves the intensity as it is */
    val intensity: Float = 0f,
    /** strobe step: wait before it starts */
    val delay: Float = 0f,
    /** colour or image step: opacity 0..1 */
    val alpha: Float = 1f,
    /** torch step: on or off; strobe step: start or stop (null: intensity only); link step: open inside the app */
    val enabled: Boolean? = null,
    /** the section whose phones show this step; null: every phone */
    val section: String? = null,
    /** tone step: the service id to start; score step: the score */
    val value: Int? = null
) {

    /**
     * The form of the default-arguments constructor: each set bit of [mask] takes that parameter's
     * default instead of the given value.
     */
    constructor(
        type: Short, time: Long, duration: Float, url: String?, color: String?, trigger: String?,
        volume: Float, seek: Float, intensity: Float, delay: Float, alpha: Float,
        enabled: Boolean?, section: String?, value: Int?, mask: Int, @Suppress("UNUSED_PARAMETER") marker: Any?
    ) : this(
        if (mask and 0x1 != 0) 0.toShort() else type,
        if (mask and 0x2 != 0) 0L else time,
        if (mask and 0x4 != 0) 0f else duration,
        if (mask and 0x8 != 0) null else url,
        if (mask and 0x10 != 0) null else color,
        if (mask and 0x20 != 0) null else trigger,
        if (mask and 0x40 != 0) 1f else volume,
        if (mask and 0x80 != 0) 0f else seek,
        if (mask and 0x100 != 0) 0f else intensity,
        if (mask and 0x200 != 0) 0f else delay,
        if (mask and 0x400 != 0) 1f else alpha,
        if (mask and 0x800 != 0) null else enabled,
        if (mask and 0x1000 != 0) null else section,
        if (mask and 0x2000 != 0) null else value
    )
}
