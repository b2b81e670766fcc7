/*
 * Turns an ordered list of backlink paths into display rows and counts how many stay hidden. rows
 * and hidden should get the same expanded flag, so the visible rows plus the hidden count always
 * add up to the total.
 */
package br.com.ralvaza

/**
 * Lista recolhível de backlinks — mostra até [PREVIEW] e esconde o resto
 * atrás de um clique, sem limite fixo. Puro, sem Android.
 *
 * A função preserva a ordem da entrada (`take(PREVIEW)` quando `!expanded`)
 * e calcula nome + pasta via [DisplayName] / `substringBeforeLast('/', ...)`.
 */
object BacklinkList {
    const val PREVIEW = 8

    /**
     * @param paths backlinks já ordenados pelo caller.
     * @param expanded estado recolhível (toggle UI).
     * @return linhas visíveis. Com `!expanded`, até `PREVIEW` linhas; com
     *   `expanded`, lista inteira.
     */
    fun rows(paths: List<String>, expanded: Boolean): List<Row> {
        // With 11 paths collapsed, this shows 8 rows and hidden(11, false) reports 3. With 5
        // paths, it shows all 5 and hidden reports 0.
        val visibleSource = if (expanded) paths else paths.take(PREVIEW)
        // A path without '/' gets an empty folder; for example, "note.md" yields "".
        return visibleSource.map { p ->
            Row(
                path = p,
                name = DisplayName.ofPath(p).name,
                folder = p.substringBeforeLast('/', ""),
            )
        }
    }

    /**
     * Quantos backlinks ficam escondidos quando recolhido. 0 quando expandido
     * OU quando a lista já é curta o bastante pra caber no preview.
     */
    fun hidden(total: Int, expanded: Boolean): Int =
        if (expanded) 0 else maxOf(0, total - PREVIEW)

    data class Row(val path: String, val name: String, val folder: String)
}
