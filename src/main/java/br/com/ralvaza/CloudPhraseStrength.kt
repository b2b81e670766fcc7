/*
 * Wraps a passphrase verdict string; ok holds only when it equals OK, so any other or unknown
 * verdict counts as failing.
 */
package br.com.ralvaza

/** Verdict for a cloud vault passphrase, with its score and the minimum
 *  length (PhraseRules.MIN_CHARS by default). */
data class CloudPhraseStrength(val verdict: String, val score: Int, val minChars: Int = PhraseRules.MIN_CHARS) {
    val ok: Boolean get() = verdict == "ok"

    companion object {
        const val OK = "ok"
        const val TOO_SHORT = "too_short"
        const val TOO_SIMPLE = "too_simple"
        const val TOO_WEAK = "too_weak"
        const val TOO_COMMON = "too_common"
    }
}
