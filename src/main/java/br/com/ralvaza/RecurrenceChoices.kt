/*
 * Lists the recurrence options while keeping an unrecognized stored value selectable.
 */
package br.com.ralvaza

/**
 * The recurrence selector's options, in their display order.
 */
object RecurrenceChoices {

    /**
     * of("hourly") returns these five followed by "hourly".
     */
    val PRESETS: List<String> = listOf("", "daily", "weekly", "monthly", "yearly")

    /** The presets, plus [current] once when it is a value the selector could not show. */
    fun of(current: String): List<String> =
        if (current.isEmpty() || current in PRESETS) PRESETS else PRESETS + current
}
