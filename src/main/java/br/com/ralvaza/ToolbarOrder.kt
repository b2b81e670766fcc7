/*
 * Turns a saved list of button ids into an effective order and splits it between a visible bar and
 * an overflow panel. Every function goes through chosen first, so unknown or repeated ids are
 * dropped before anything is placed. promote and demote change nothing here; they return a new
 * list for ToolbarPrefs to store.
 */
package br.com.ralvaza

/**
 * Ordem dos botões da barra do editor: o que cabe na barra visível e o que
 * fica no painel. Puro: o número de slots entra decidido, não é lido aqui;
 * a persistência fica em [ToolbarPrefs].
 */
object ToolbarOrder {

    /** Os oito botões padrão da barra. */
    val DEFAULT = listOf("bold", "italic", "heading", "list", "task", "link", "numbered", "code")

    /** Botões extras, disponíveis além do padrão. */
    val EXTRAS = listOf(
        "strike", "quote", "codeblock", "rule",
        "date", "time", "table",
        "image", "camera", "scan", "audio",
    )

    /** Indentação: avançar/recuar. */
    val INDENT = listOf("indent", "outdent")

    /** Todos os botões que podem ir pra barra. */
    val ALL = DEFAULT + EXTRAS

    /** Dentro de lista, sobem pra logo depois da indentação. */
    private val NA_LISTA = listOf("task", "list")

    /**
     * A ordem efetiva: o salvo (filtrado ao que existe hoje, sem repetidos)
     * ou o padrão.
     */
    fun chosen(saved: List<String>?): List<String> =
        saved?.filter { it in ALL }?.distinct() ?: DEFAULT

    data class Layout(val bar: List<String>, val panel: List<String>)

    /**
     * Divide a ordem entre a barra visível (até [slots] botões) e o painel.
     * O painel recebe o que sobrou da ordem e os botões disponíveis fora dela.
     *
     * [inList]: a indentação entra logo depois dos dois primeiros botões,
     * seguida de [NA_LISTA]; fora de lista, ela fica no fim do painel.
     */
    fun layout(
        saved: List<String>?,
        inList: Boolean,
        slots: Int,
        available: Set<String>,
    ): Layout {
        /**
         * Filtering happens after chosen. A saved id that is unavailable right now is hidden from
         * both bar and panel but stays in the stored order.
         */
        val chosen = chosen(saved).filter { it in available }
        val order = if (!inList) chosen
        else {
            // Em lista: os dois primeiros, a indentação e os itens de lista
            // vêm antes do resto.
            val tail = chosen.drop(2)
            // If task or list is already among the first two, the filter on tail leaves it out, so
            // nothing appears twice. With the default order this gives bold, italic, indent,
            // outdent, task, list, heading, link, numbered, code.
            val pinned = chosen.take(2) + INDENT + NA_LISTA.filter { it in tail }
            pinned + tail.filter { it !in NA_LISTA }
        }
        /**
         * take rejects a negative count, so zero or fewer slots give an empty bar and everything
         * goes to the panel.
         */
        val head = order.take(slots.coerceAtLeast(0))
        val panel = order.drop(head.size) +
            ALL.filter { it in available && it !in order } +
            if (inList) emptyList() else INDENT
        return Layout(head, panel)
    }

    /** Puxar pra barra: o item vai pra posição 0; id desconhecido não muda nada. */
    fun promote(saved: List<String>?, id: String): List<String> =
        if (id !in ALL) chosen(saved) else listOf(id) + chosen(saved).minus(id)

    /** Recolher: o item some, os outros mantêm a ordem relativa. */
    fun demote(saved: List<String>?, id: String): List<String> = chosen(saved).minus(id)

    /** A ordem atual é exatamente o padrão. */
    fun isDefault(saved: List<String>?): Boolean = chosen(saved) == DEFAULT
}
