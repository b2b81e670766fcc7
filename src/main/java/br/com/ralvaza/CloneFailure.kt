/*
 * A clone that the engine refused. resId is the message for a known error code (0 when the code
 * is not known), detail an optional argument for that message, and raw the engine's own text.
 */
package br.com.ralvaza

import androidx.annotation.StringRes

/** Falha do clone, já com a mensagem escolhida pelo código do erro. */
class CloneFailure(
    @StringRes val resId: Int,
    val detail: String? = null,
    val raw: String = "",
) : Exception(raw)
