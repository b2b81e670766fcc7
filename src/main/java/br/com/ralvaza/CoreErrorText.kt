package br.com.ralvaza

import android.content.Context

/**
 * O texto para o usuário de um erro do núcleo: os códigos conhecidos viram a frase do
 * recurso; qualquer outra mensagem aparece como veio.
 */
fun coreErrorText(ctx: Context, message: String): String = when (message.trim()) {
    "cannot-read" -> ctx.getString(R.string.core_err_cannot_read)
    "cannot-write" -> ctx.getString(R.string.core_err_cannot_write)
    "missing", "not-found" -> ctx.getString(R.string.core_err_missing)
    "newer-format" -> ctx.getString(R.string.core_err_newer_format)
    "no-vault" -> ctx.getString(R.string.core_err_no_vault)
    "outside" -> ctx.getString(R.string.core_err_outside)
    "too-large" -> ctx.getString(R.string.core_err_too_large)
    "unexpected" -> ctx.getString(R.string.core_err_unexpected)
    else -> message
}
