/*
 * Picks a space's kind: a cloud link wins over a remote; otherwise local.
 */
package br.com.ralvaza

object SpaceLines {
    fun kind(remote: String, cloudLinked: Boolean): SpaceKind = when {
        cloudLinked -> SpaceKind.Cloud
        remote.isNotEmpty() -> SpaceKind.Git
        else -> SpaceKind.Local
    }
}
