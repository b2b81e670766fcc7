/*
 * Outcome for a space created from a link: reuse an existing one, optionally joining the open one,
 * create a new one, or refuse with a reason.
 */
package br.com.ralvaza

/**
 * Para onde o espaço que nasceu do link vai.
 */
sealed interface FollowTarget {
    /**
     * Usa um espaço existente. [join] diz se deve unir ao espaço aberto.
     */
    data class Existing(
        val spaceId: String,
        val join: Boolean = false,
    ) : FollowTarget

    /** Cria um espaço próprio. */
    data object NewSpace : FollowTarget

    /** Recusado, com o motivo. */
    data class Refused(val reason: Reason) : FollowTarget

    enum class Reason { AlreadyLinked }
}
