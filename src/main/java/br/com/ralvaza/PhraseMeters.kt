/*
 * Maps a server strength verdict to a meter state and a bar fill, where an unfilled field or a
 * missing verdict gives Empty. The named verdicts are checked before ok, and the score only
 * chooses between Strong and VeryStrong.
 */
package br.com.ralvaza

/**
 * Traduz o veredito do servidor num estado do medidor.
 *
 * Puro, sem Android.
 */
object PhraseMeters {

    fun of(s: CloudPhraseStrength?, filled: Boolean): PhraseMeter = when {
        !filled || s == null -> PhraseMeter.Empty
        s.verdict == "too_short" -> PhraseMeter.Short
        s.verdict == "too_common" -> PhraseMeter.Common
        s.verdict == "too_simple" -> PhraseMeter.Simple
        !s.ok -> PhraseMeter.Weak
        s.score >= 4 -> PhraseMeter.VeryStrong
        else -> PhraseMeter.Strong
    }

    /** Fração de 0 a 1 da barra preenchida, em quartos. */
    fun fill(s: CloudPhraseStrength?, filled: Boolean): Float =
        if (!filled || s == null) 0f else s.score.coerceIn(1, 4) / 4f
}
