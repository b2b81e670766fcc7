/*
 * Converts HTML to markdown by delegating to the vault.
 */
package br.com.ralvaza

/** Converte HTML para markdown. */
internal class HtmlToMarkdownTask(
    private val vault: Vault,
) {
    suspend operator fun invoke(html: String): String =
        vault.htmlToMarkdown(html)
}
