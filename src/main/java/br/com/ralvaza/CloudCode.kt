/*
 * Holds the string codes that sync, network and vault results travel as; other classes compare
 * against these values, and CloudErrors also matches further literal codes not listed here.
 */
package br.com.ralvaza

/** Sync and network outcome codes, passed around as plain strings. */
object CloudCode {
    /**
     * OK is also the fallback CloudBadges.folder uses when a state's code is empty.
     */
    const val OK = "ok"
    const val INVALID = "invalid"
    const val UNAUTHORIZED = "unauthorized"
    const val NETWORK = "network"
    const val NO_TRANSPORT = "no_transport"
    const val NO_VAULT = "no_vault"
    const val LOCAL_ERROR = "local_error"
    const val CHANGED = "changed"
    /**
     * CloudErrors maps cancellation to no error by matching this same string as a literal.
     */
    const val CANCELLED = "cancelled"
    const val DEFERRED = "deferred"
    const val INTERNAL = "internal"
    const val WRONG = "wrong"
    const val BUSY = "busy"
    const val CONTENT_MISMATCH = "content_mismatch"
    const val MASS_REMOVAL = "mass_removal"
    const val ALREADY_LOCAL = "already_local"
    const val NOT_LOCAL = "not_local"
    const val NOT_IN_CLOUD = "not_in_cloud"
    const val NOT_LINKED = "not_linked"
    const val NOT_EMPTY = "not_empty"
    const val BAD_NAME = "bad_name"
    const val NO_ACCOUNT = "no_account"
    const val NO_COPY = "no_copy"
    const val NEWER_FORMAT = "newer_format"
    const val BAD_ENVELOPE = "bad_envelope"

    /** The vault could not be cleared. */
    const val VAULT_NOT_CLEARED = "vault_not_cleared"
}
