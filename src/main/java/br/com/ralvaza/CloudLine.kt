/*
 * Each result has one of four shapes, so a caller's when over CloudLine needs no else branch.
 * Every value is built by CloudLines.of from a string code.
 */
package br.com.ralvaza

// نتيجة المزامنة بسطر واحد: Ok، أو Retry، أو Action بنوع، أو MassRemoval بعدد.
// رمز مجهول = Action(Other, code).
sealed interface CloudLine {
    data object Ok : CloudLine
    data class Retry(val code: String) : CloudLine
    data class Action(val kind: Kind, val code: String) : CloudLine
    data class MassRemoval(val count: Int) : CloudLine

    /**
     * Several codes share one Kind. For example, forbidden and read_only both become ReadOnly.
     */
    enum class Kind {
        ReadOnly,
        Proof,
        Quota,
        SpaceLimit,
        Revoked,
        NoAccount,
        SpaceDeleted,
        OldClient,
        Other,
    }
}
