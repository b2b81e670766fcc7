/*
 * Formats epoch-second timestamps as medium date plus short time in the default locale.
 */
package br.com.ralvaza

import java.text.DateFormat
import java.util.Date

internal fun dateTime(secs: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(secs * 1000))

fun recoveryDateTime(secs: Long): String = dateTime(secs)
