/*
 * Finds tag ranges in a line, spots the partial tag typed just before a cursor, completes it, and
 * ranks or flattens tags. queryStart does the shared backward scan: queryAt and complete both
 * build on its result, and filter compares tags through LinkSuggest.fold.
 */
package br.com.ralvaza

object TagSyntax {

    private const val MAX_CONSULTA = 120

    private val CODIGO = Regex("`[^`]*`")

    /**
     * (?U) makes character classes Unicode-aware, so letters outside ASCII count.
     */
    fun regex(corePattern: String): Regex = Regex("(?U)$corePattern")

    fun ranges(line: String, re: Regex): List<IntRange> {
        if (line.indexOf('#') < 0) return emptyList()
        // Blank out inline code spans so tags inside them are not matched
        val mascarada = if (line.indexOf('`') >= 0) CODIGO.replace(line) { " ".repeat(it.value.length) } else line
        // Each range runs from one character before group 1 through its end, and matches without
        // group 1 are dropped.
        return re.findAll(mascarada).mapNotNull { m ->
            val g = m.groups[1] ?: return@mapNotNull null
            (g.range.first - 1)..g.range.last
        }.toList()
    }

    private fun corpo(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '/' || c == '-'

    private fun abre(c: Char): Boolean = c.isWhitespace() || c == '(' || c == '[' || c == '>' || c == '{'

    fun queryStart(text: CharSequence, cursor: Int): Int {
        // There must be room for the '#' and at least one character before the cursor.
        if (cursor < 2 || cursor > text.length) return -1
        var i = cursor - 1
        var n = 0
        while (i >= 0 && corpo(text[i])) {
            // The scan gives up once the run passes MAX_CONSULTA body characters, so very long
            // runs yield no query.
            if (++n > MAX_CONSULTA) return -1
            i--
        }
        // A '#' directly before the cursor means an empty query, which is rejected.
        if (i < 0 || text[i] != '#' || i == cursor - 1) return -1
        if (i > 0 && !abre(text[i - 1])) return -1
        // A '#' right after "[[" or "](" does not start a query.
        if (i >= 2 && text[i - 1] == '[' && text[i - 2] == '[' ||
            i >= 2 && text[i - 1] == '(' && text[i - 2] == ']'
        ) return -1
        // For "see #ab" with cursor 7, i stops at 4, so this returns 5 and queryAt gives "ab".
        return i + 1
    }

    fun queryAt(text: CharSequence, cursor: Int): String? {
        val inicio = queryStart(text, cursor)
        if (inicio < 0) return null
        return text.subSequence(inicio, cursor).toString()
    }

    fun complete(e: TextEdit, tag: String): TextEdit? {
        val text = e.text
        // The later end of the selection serves as the cursor.
        val cursor = maxOf(e.start, e.end).coerceIn(0, text.length)
        val inicio = queryStart(text, cursor)
        if (inicio < 0) return null
        var fim = cursor
        // Extends over the rest of the word after the cursor, so the whole word is replaced.
        while (fim < text.length && corpo(text[fim])) fim++
        val head = text.substring(0, inicio) + tag
        // An existing following space is reused; otherwise one is inserted. Either way the new
        // position, head.length + 1, lands just after that space.
        return if (fim < text.length && text[fim] == ' ')
            TextEdit(head + text.substring(fim), head.length + 1)
        else
            TextEdit("$head ${text.substring(fim)}", head.length + 1)
    }

    fun filter(tags: List<String>, query: String, limit: Int = 5): List<String> {
        val q = LinkSuggest.fold(query)
        if (q.isEmpty()) return emptyList()
        val pref = mutableListOf<String>()
        val inner = mutableListOf<String>()
        for (t in tags) {
            val n = LinkSuggest.fold(t)
            // Exact matches are skipped, and prefix matches rank before inner-segment matches:
            // with query "wo", "work" comes before "home/work".
            if (n == q) continue
            when {
                n.startsWith(q) -> pref.add(t)
                n.split('/').any { it.startsWith(q) } -> inner.add(t)
            }
        }
        return (pref + inner).take(limit)
    }

    /**
     * Returns a pre-order list of every full tag path.
     */
    fun flatten(nodes: List<TagNode>): List<String> =
        nodes.flatMap { listOf(it.full) + flatten(it.children) }

    fun rows(nodes: List<TagNode>, open: Set<String>, depth: Int = 0): List<TagRow> =
        nodes.flatMap { node ->
            listOf(TagRow(node, depth)) +
                if (node.children.isNotEmpty() && node.full in open) {
                    rows(node.children, open, depth + 1)
                } else {
                    emptyList()
                }
        }
}
