/*
 * Turns the paths of conflict copies left by a save or a sync into one message, a line per copy.
 */
package br.com.ralvaza

import android.content.Context

/** Texto do aviso de cópias em conflito: uma linha por cópia. */
fun cloudConflictsText(ctx: Context, conflicts: List<String>): String =
    conflicts.joinToString("\n") { ctx.getString(R.string.conflict_copies, it) }
