/*
 * Turns textual account-state codes into enum values, and maps any code it does not recognize to a
 * fallback.
 */
package br.com.ralvaza

/**
 * Estados da conta/vault, cada um com o seu código textual em [wire].
 * Códigos desconhecidos resultam em [UNKNOWN].
 */
enum class CloudAccountStatus(val wire: String) {
    NO_VAULT("no_vault"),
    NO_ACCOUNT("no_account"),
    VAULT_UNREADABLE("vault_unreadable"),
    VAULT_NEWER("vault_newer"),
    NEEDS_INIT("needs_init"),
    NEEDS_PROOF("needs_proof"),
    ACTIVE("active"),
    REVOKED("revoked"),
    UNKNOWN("");

    companion object {
        /**
         * Checks entries in declaration order and never matches UNKNOWN itself, which is returned
         * only as the fallback. Matching is exact and case-sensitive: of("active") gives ACTIVE,
         * while of("Active") gives UNKNOWN.
         */
        fun of(wire: String): CloudAccountStatus =
            entries.firstOrNull { it != UNKNOWN && it.wire == wire } ?: UNKNOWN
    }
}
