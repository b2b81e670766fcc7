/*
 * Decides, without Android classes, when a copied secret should be wiped from the clipboard. Only
 * a SHA-256 hex digest of the text and a deadline are kept, and decide compares a later clipboard
 * reading against them.
 */
package br.com.ralvaza

import java.security.MessageDigest

/** Código puro da limpeza de segredos no clipboard — a parte lógica é testável sem Android. */
object SensitiveClip {
    /** Prazo, em milissegundos, até o texto copiado ser limpo. */
    const val CLEAR_AFTER_MS = 30_000L

    /** Flag de "sensível" do [android.content.ClipDescription]. */
    const val EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"

    /** Extras a anexar ao ClipDescription do clipboard copiado. */
    val extras: Map<String, Boolean> = mapOf(EXTRA_IS_SENSITIVE to true)

    /** Hash do texto copiado e o instante em que vence o prazo. */
    class Pending(val digest: String, val dueAt: Long)

    /**
     * Outcome of one check; only Keep and Wait leave the pending copy in place.
     */
    enum class Action {
        Keep,   // ainda não venceu o prazo
        Wait,   // venceu, mas o clipboard não pode ser lido agora
        Clear,  // venceu e o que está lá ainda é o que copiamos
        Forget, // nada pendente, ou o clipboard já tem outro conteúdo
    }

    /** Hash SHA-256 do texto, em hexadecimal. */
    fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * The order matters. With dueAt 30000, now 29999 gives Keep whatever the clipboard holds; now
     * 30000 with a matching digest gives Clear. A null current means the clipboard is empty or not
     * text, and gives Forget. current must already be a digest, not raw text.
     */
    fun decide(p: Pending?, now: Long, readable: Boolean, current: String?): Action = when {
        p == null -> Action.Forget
        now < p.dueAt -> Action.Keep
        !readable -> Action.Wait
        current == p.digest -> Action.Clear
        else -> Action.Forget
    }
}
