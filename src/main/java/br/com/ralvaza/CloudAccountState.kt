/*
 * Holds one cloud account's snapshot: a code, its status, and optional identifying fields that
 * default to empty or false.
 */
package br.com.ralvaza

data class CloudAccountState(
    val code: String,
    val state: CloudAccountStatus,
    val accountId: String = "",
    val deviceId: String = "",
    val deviceName: String = "",
    val server: String = "",
    val hasAccountCode: Boolean = false,
)
