/*
 * Suspend action that saves a chosen year, month and day as a task's due value, as the ISO text
 * that LocalDate.toString produces.
 */
package br.com.ralvaza

import java.time.LocalDate

internal class TaskFieldsEscolherLambda(
    private val `$vault`: Vault,
    private val `$relBundle`: String,
    private val `$y`: Int,
    private val `$m`: Int,
    private val `$dia`: Int,
) : suspend (Int) -> Unit {
    override suspend fun invoke(
        lightindex: Int,
    ) {
        // Month is zero-based here; LocalDate expects 1..12
        val date = LocalDate.of(
            `$y`,
            `$m` + 1,
            `$dia`,
        ).toString()
        // This runs only if LocalDate.of accepted the values; an impossible day, such as the 31st
        // of a 30-day month, throws DateTimeException before it.
        `$vault`.setTaskDue(`$relBundle`, lightindex, date,)
    }
}
