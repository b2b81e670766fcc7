/*
 * Formats a byte count the way the cloud screens show it: the platform's short size format, fed
 * through CloudBytes so the figure reads in powers of 1024.
 */
package br.com.ralvaza

import android.content.Context
import android.text.format.Formatter

/** Tamanho curto (`1,5 MB`) de um arquivo ou da conta. */
internal fun cloudSizeText(ctx: Context, bytes: Long): String =
    Formatter.formatShortFileSize(ctx, CloudBytes.siEquivalent(bytes))
