/*
 * Words the outcome of one cloud pass: the line for its code, then the conflict copies it made.
 */
package br.com.ralvaza

import android.content.Context

/** O texto de um resultado da nuvem; vazio quando não há nada a dizer. */
internal fun cloudResultText(context: Context, result: CloudSyncResult): String =
    listOf(
        cloudLineText(context, CloudLines.of(result.code, result.removal?.count ?: 0)).orEmpty(),
        if (result.conflicts.isEmpty()) "" else cloudConflictsText(context, result.conflicts),
    ).filter { it.isNotEmpty() }.joinToString("\n")
