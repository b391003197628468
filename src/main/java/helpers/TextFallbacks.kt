package helpers

/**
 * Picks a default for texts the data leaves out.
 */
object TextFallbacks {

    /**
     * @return [value], or [default] when it is null or empty
     */
    fun orDefault(value: String?, default: String): String =
        if (value.isNullOrEmpty()) default else value
}
