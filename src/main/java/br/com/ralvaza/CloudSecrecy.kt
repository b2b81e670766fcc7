/*
 * Decides from the activation stage whether the window is secured and whether screenshots are
 * allowed.
 */
package br.com.ralvaza

object CloudSecrecy {
    /**
     * These stages secure the window even with no code shown.
     */
    private val SECRET = setOf(
        ActStage.Code, ActStage.Phrase, ActStage.Recovery,
        ActStage.Proof, ActStage.Done,
    )

    /** Tela protegida quando o código está visível ou a etapa é secreta. */
    fun window(stage: ActStage, codeShown: Boolean) = codeShown || stage in SECRET

    /** Capturas de tela só são permitidas em builds debuggable com a opção ligada. */
    fun shotsAllowed(debuggable: Boolean, debugShots: Boolean) = debuggable && debugShots
}
