package br.com.ralvaza

import java.io.File
import java.nio.file.Files
import java.text.Normalizer

/**
 * Autocomplete de links [[ ]]: consulta = texto entre [[ e o cursor (sem [ / ] / | / # / \n,
 * no máximo 120 caracteres), alvos a partir dos caminhos das notas, ranqueamento e
 * completação (sem duplicar um `]]` que já exista), inclusive para `doc#seção`.
 */
object LinkSuggest {

    private const val MAX_CONSULTA = 120

    /** Sufixos de pasta cujas notas não entram nas sugestões. */
    private val PACOTES = listOf("", "", "")

    /** Normaliza (NFD), remove o que casa com a regex e passa para minúsculas. */
    fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace("".toRegex(), "")
            .lowercase()

    private fun isNote(p: String): Boolean = p.endsWith("", true) || p.endsWith(".markdown", true)

    /** Algum SEGMENTO de pasta tem de ser (= termina com) um sufixo de PACOTES, case-insensitive. */
    private fun inPackage(p: String): Boolean {
        val dirs = p.split('/').dropLast(1)
        return dirs.any { seg -> PACOTES.any { seg.endsWith(it, ignoreCase = true) } }
    }

    /** Início da consulta (logo após `[[`) antes do cursor; -1 se não houver link aberto válido. */
    fun queryStart(text: CharSequence, cursor: Int): Int {
        if (cursor < 2 || cursor > text.length) return -1
        var i = 0
        for (k in cursor - 1 downTo 1) {
            if (text[k] == '[' && text[k - 1] == '[') return k + 1
            val c = text[k]
            if (c == '\n' || c == '#' || c == '[' || c == ']' || c == '|') return -1
            if (++i > MAX_CONSULTA) return -1
        }
        return -1
    }

    /** Query = texto entre [[ e o cursor; null se ausente. */
    fun queryAt(text: CharSequence, cursor: Int): String? {
        val start = queryStart(text, cursor)
        return if (start < 0) null else text.subSequence(start, cursor).toString()
    }

    /** Substitui a consulta do link sob o cursor por [insert]; null fora de um link aberto. */
    fun complete(edit: TextEdit, insert: String): TextEdit? {
        val text = edit.text
        val cursor = maxOf(edit.start, edit.end).coerceIn(0, text.length)
        val start = queryStart(text, cursor)
        if (start < 0) return null
        var end = cursor
        while (end < text.length && text[end] != '[' && text[end] != ']' && text[end] != '|' &&
            text[end] != '#' && text[end] != '\n'
        ) end++
        return closing(text, text.substring(0, start) + insert, end, cursor)
    }

    /** Junta [antes] ao resto do texto; anexa `]]` só quando o link ainda não está fechado. */
    private fun closing(t: String, antes: String, fim: Int, cur: Int): TextEdit =
        if (t.startsWith("]]", fim)) {
            TextEdit(antes + t.substring(fim), antes.length + 2)
        } else if (fim < t.length && (t[fim] == '|' || t[fim] == '#')) {
            val lineEnd = t.indexOf('\n', fim).let { if (it < 0) t.length else it }
            val close = t.indexOf("]]", fim)
            val caret = if (close in fim until lineEnd) antes.length + (close - fim) + 2 else antes.length
            TextEdit(antes + t.substring(fim), caret)
        } else {
            TextEdit(antes + "]]" + t.substring(cur), antes.length + 2)
        }

    /** Para contexto `doc#query` (query PODE ser vazia: só `#`); null sem `#`. */
    fun sectionQueryAt(text: CharSequence, cursor: Int): SectionQuery? {
        val start = sectionStart(text, cursor)
        if (start < 0) return null
        val body = text.subSequence(start, cursor).toString()
        val hash = body.indexOf('#')
        if (hash >= 0) {
            val doc = body.substring(0, hash).trim()
            val query = body.substring(body.lastIndexOf('#') + 1)
            return SectionQuery(doc, query)
        }
        return null
    }

    /** Início do link (após `[[`), aceitando `#` no meio; -1 se houver `[`, `]`, `|` ou quebra. */
    private fun sectionStart(text: CharSequence, cursor: Int): Int {
        if (cursor < 2 || cursor > text.length) return -1
        var scanned = 0
        for (k in cursor - 1 downTo 1) {
            if (text[k] == '[' && text[k - 1] == '[') return k + 1
            val c = text[k]
            if (c == '\n' || c == '[' || c == ']' || c == '|') return -1
            if (++scanned > MAX_CONSULTA) return -1
        }
        return -1
    }

    /** Alvos de seção a partir dos títulos; títulos repetidos levam os ancestrais como prefixo. */
    fun sections(headings: List<LinkHeading>): List<LinkTarget> {
        val counts = headings.groupingBy { fold(it.text.trim()) }.eachCount()
        return headings.mapIndexedNotNull { i, heading ->
            val text = heading.text.trim()
            val ancestors = ArrayDeque(listOf(text))
            if (counts.getValue(fold(text)) > 1) {
                var below = heading.level
                for (j in i - 1 downTo 0) {
                    if (headings[j].level < below) {
                        ancestors.addFirst(headings[j].text.trim())
                        below = headings[j].level
                    }
                }
            }
            if (text.isEmpty() || ancestors.any { p -> p.any { c -> c in "" } }) {
                null
            } else {
                LinkTarget(
                    "",
                    text,
                    ancestors.dropLast(1).joinToString(" / "),
                    ancestors.joinToString("#"),
                    fold(text),
                    fold(text),
                )
            }
        }
    }

    /** Substitui a consulta após `#` por [insert], fechando com `]]` quando preciso;
     * null fora de um contexto `[[doc#`. */
    fun completeSection(edit: TextEdit, insert: String): TextEdit? {
        val text = edit.text
        val cursor = maxOf(edit.start, edit.end).coerceIn(0, text.length)
        if (sectionQueryAt(text, cursor) == null) return null
        val hash = text.indexOf('#', sectionStart(text, cursor))
        var end = cursor
        while (end < text.length && text[end] != '[' && text[end] != ']' && text[end] != '|' &&
            text[end] != '\n'
        ) end++
        return closing(text, text.substring(0, hash + 1) + insert, end, cursor)
    }

    /** Caminho relativo "fromDir → to" (prefixo comum + ".."). */
    fun relative(fromDir: String, to: String): String {
        val a = if (fromDir.isEmpty()) emptyList() else fromDir.split('/')
        val b = to.split('/')
        var i = 0
        while (i < a.size && i < b.size - 1 && a[i] == b[i]) i++
        return (List(a.size - i) { ".." } + b.drop(i)).joinToString("/")
    }

    /** Alvos completáveis a partir da lista de paths. [fromDir] é a pasta da nota que linka (""
     * na raiz); usado pra desambiguar duplicata como caminho relativo. */
    fun targets(paths: List<String>, fromDir: String = ""): List<LinkTarget> {
        val notes = paths.filter(::isNote)
        val nm = notes.groupingBy { ntxt(it).lowercase() }.eachCount()
        return notes
            .asSequence()
            .filterNot(::inPackage)
            .map { p ->
                val stem = ntxt(p)
                val pathNoExt = p.substringBeforeLast('.')
                val insert = if ((nm[stem.lowercase()] ?: 0) > 1) relative(fromDir, pathNoExt) else stem
                LinkTarget(
                    p,
                    stem,
                    p.substringBeforeLast('/', ""),
                    insert,
                    fold(stem),
                    fold(pathNoExt),
                )
            }
            .filterNot { it.insert.isBlank() || it.insert.any { c -> c in "[]|#" } }
            .sortedWith(compareBy({ it.key }, { it.pathKey }))
            .toList()
    }

    private fun ntxt(s: String): String = s.substringAfterLast('/').substringBeforeLast('.')

    /** Ordena por recência: alvos cujo path está em [recent] primeiro, na ordem de [recent]
     * (índice menor = mais recente); não-recentes vêm depois, na ordem original. */
    fun byRecency(targets: List<LinkTarget>, recent: List<String>): List<LinkTarget> {
        val idx = recent.withIndex().associate { (i, p) -> p to i }
        return targets.sortedBy { idx[it.path] ?: Int.MAX_VALUE }
    }

    /** 0 = prefixo, 1 = ocorrência no início de uma palavra, 2 = ocorrência no meio;
     * null se [k] não contém [q]. */
    private fun rank(k: String, q: String): Int? = when {
        k.startsWith(q) -> 0
        else -> {
            val first = k.indexOf(q, 1)
            if (first < 0) null
            else {
                var i = first
                var boundary = false
                while (i >= 0) {
                    if (!k[i - 1].isLetterOrDigit()) {
                        boundary = true
                        break
                    }
                    i = k.indexOf(q, i + 1)
                }
                if (boundary) 1 else 2
            }
        }
    }

    fun filter(targets: List<LinkTarget>, query: String, limit: Int = 5): List<LinkTarget> {
        val q = fold(query.trim())
        if (q.isEmpty()) return targets.take(limit)
        // Query com '/' casa o CAMINHO relativo; sem '/', casa o NOME (stem).
        val byPath = q.contains('/')
        return targets
            .mapNotNull { t -> rank(if (byPath) t.pathKey else t.key, q)?.let { it to t } }
            .sortedWith(compareBy({ it.first }, { it.second.key }, { it.second.pathKey }))
            .take(limit)
            .map { it.second }
    }

    /**
     * Varre a árvore sob [root] e devolve os caminhos relativos das notas, até [max] delas.
     * Não atravessa pastas ocultas nem symlinks.
     */
    fun scan(root: File, max: Int = 20_000): List<String> {
        val out = mutableListOf<String>()
        val stack = ArrayDeque<Pair<File, String>>()
        stack.addLast(root to "")
        while (stack.isNotEmpty() && out.size < max) {
            val (dir, rel) = stack.removeLast()
            val children = dir.listFiles() ?: continue
            for (f in children) {
                if (Files.isSymbolicLink(f.toPath())) continue
                val path = if (rel.isEmpty()) f.name else "$rel/${f.name}"
                when {
                    f.isDirectory -> if (!f.name.startsWith(".")) stack.addLast(f to path)
                    isNote(f.name) -> {
                        out += path
                        if (out.size >= max) break
                    }
                }
            }
        }
        return out
    }
}
