/*
 * Turns a failed file operation into the text shown to the user.
 */
package br.com.ralvaza

import android.content.Context

/**
 * O núcleo falha com um código curto na mensagem: "exists" tem texto próprio das operações de
 * arquivo, os demais códigos passam por coreErrorText, e sem mensagem fica o texto genérico.
 */
fun fileOpError(ctx: Context, e: Throwable): String {
    val msg = e.message
    return when {
        msg.isNullOrEmpty() -> ctx.getString(R.string.err_file_op)
        msg == "exists" -> ctx.getString(R.string.err_exists)
        else -> coreErrorText(ctx, msg)
    }
}
