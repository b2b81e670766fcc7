/*
 * Scans the vault root for name entries and returns an empty list if scanning throws.
 */
package br.com.ralvaza

internal class NameScan(
    private val vault: Vault,
) {
    operator fun invoke(): List<br.com.ralvaza.NameEntry> = runCatching {
        br.com.ralvaza.NameSearch.scan(vault.root)
    }.getOrDefault(emptyList())
}
