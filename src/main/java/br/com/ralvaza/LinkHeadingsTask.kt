/*
 * Fetches a target note's headings from the vault for heading links.
 */
package br.com.ralvaza

import androidx.compose.runtime.MutableState

/** Títulos de uma nota, para links de cabeçalho. */
internal class LinkHeadingsTask(
    private val vault: Vault,
    private val rel: MutableState<String>,
) {
    /**
     * Reads rel on every call.
     */
    suspend operator fun invoke(target: String): List<LinkHeading> =
        vault.linkHeadings(rel.value, target)
}
