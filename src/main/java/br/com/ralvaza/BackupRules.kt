/*
 * Holds the naming and retention rules for backup zips. fileName builds a name from the prefix,
 * the slug, the space id and a fixed-width timestamp. toDelete later parses that same shape to
 * find a space's old copies. The two must stay in step: changing the prefix or the timestamp
 * pattern would make existing zips invisible to cleanup. folderLabel is a separate display helper
 * for tree document ids.
 */
package br.com.ralvaza

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Decide que forma o nome do zip tem e quais zips uma corrida apaga.
 *
 * Puro de propósito: string e padrão, sem Android.
 */
object BackupRules {

    /** Prefixo que marca uma cópia como "nossa". */
    const val PREFIX = "RalvaZa-"

    /** Cópias mantidas por space. */
    const val KEEP = 5

    /** Intervalos de backup, em dias. */
    val INTERVALS = listOf(0, 1, 7)

    /**
     * The stamp is eight digits, a hyphen and six digits. toDelete's regex expects exactly that
     * shape, and its sort relies on the fixed width.
     */
    private val CARIMBO = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

    /**
     * O nome do space, no formato que sai num arquivo: o que não for letra,
     * dígito ou `_` vira hífen, hífens repetidos viram um só, hífens das pontas
     * caem e o resultado tem no máximo 40 caracteres; vazio vira "espaco".
     */
    fun slug(name: String): String =
        name.trim()
            .map { if (it.isLetterOrDigit() || it == '_') it else '-' }
            .joinToString("")
            .replace(Regex("-{2,}"), "-")
            .trim('-')
            .take(40)
            .trimEnd('-')
            .ifEmpty { "espaco" }

    /**
     * `RalvaZa-meu-espaco-9f3a1c2e-20260828-193000.zip`.
     *
     * O nome do space na frente; o id depois separa as cópias de spaces com o
     * mesmo nome, e é por ele que as antigas são achadas.
     */
    fun fileName(spaceName: String, spaceId: String, now: LocalDateTime): String =
        PREFIX + slug(spaceName) + "-" + spaceId + "-" + now.format(CARIMBO) + ".zip"

    /**
     * Das cópias *deste* space na pasta, as que devem cair: todas menos as [keep]
     * mais recentes. Ordena pelo carimbo embutido no nome.
     *
     * Casa o id do space: cópias de outro space na mesma pasta não são tocadas.
     */
    fun toDelete(names: List<String>, spaceId: String, keep: Int = KEEP): List<String> {
        // O `^` ancora o prefixo: `MyRalvaZa-...` não casa.
        val dna = Regex("^${Regex.escape(PREFIX)}(?:.*-)?${Regex.escape(spaceId)}-(\\d{8}-\\d{6})\\.zip$")
        // With keep 5 and seven matching names, the sort puts the newest first and drop removes
        // five, so the two oldest are returned. Names that don't match, including zips from other
        // spaces, are discarded first by mapNotNull.
        return names
            .mapNotNull { n -> dna.find(n)?.let { it.groupValues[1] to n } }
            // Carimbo fixo e de mesmo tamanho: ordem de string é ordem de tempo.
            // `keep.coerceAtLeast(1)`: com `keep` zero, `drop(0)` apagaria tudo.
            .sortedByDescending { it.first }
            .drop(keep.coerceAtLeast(1))
            .map { it.second }
    }

    /**
     * A árvore vem como `primary:Documents/Notes/work`; a tela mostra só o que
     * vem depois do `:`. Cai no id inteiro se não houver `:`; vazio vira `/`.
     */
    fun folderLabel(treeDocumentId: String): String =
        treeDocumentId.substringAfter(':', treeDocumentId).ifEmpty { "/" }
}
