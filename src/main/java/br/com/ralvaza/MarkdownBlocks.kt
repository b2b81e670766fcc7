/*
 * Finds Markdown structure by character offsets in a text, without building a tree. fences scans
 * the text line by line and returns code fences sorted by start and non-overlapping. That list
 * feeds inside, which does a binary search, and regions, which widens edited ranges to whole lines
 * and whole fences. hangingPrefix splits a line's quote, list, task or number prefix into pieces,
 * and prefixWidth turns those pieces into a display width through a measure function the caller
 * supplies. emphasis works on one line at a time: it first collects delimiter runs, then pairs
 * them.
 */
package br.com.ralvaza

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.text.CharCategory

/** Análise de blocos e ênfases do Markdown por posições no texto. */
object MarkdownBlocks {

    /** Linha que abre uma cerca de código: "```" ou "~~~" (três ou mais) seguido da info. */
    private val ABRE = Regex("^[ \\t]*(`{3,}|~{3,})(.*)$")

    /** Uma cerca de código: abertura em `[start, openEnd)`, fechamento em `[closeStart, end)`;
     *  `closeStart` é -1 quando a cerca não fecha e vai até o fim do texto. */
    data class Fence(val start: Int, val openEnd: Int, val closeStart: Int, val end: Int)

    /**
     *  As cercas do texto, em ordem: cada abertura vai até a próxima linha que a fecha
     *  com a mesma marca e comprimento ao menos igual.
     */
    fun fences(text: String): List<Fence> {
        val achado = ArrayList<Fence>()
        // marca, tam, ini and fimAbre describe the fence that is currently open; aberto is -1
        // while no fence is open, and only its sign is ever read.
        var marca = ' '; var tam = 0; var ini = 0; var fimAbre = 0
        var aberto = -1
        var p = 0
        // The bound is inclusive so that an empty last line after a final newline is still
        // visited; on the last line fim is text.length, so p = fim + 1 always ends the loop.
        while (p <= text.length) {
            var fim = text.indexOf('\n', p); if (fim < 0) fim = text.length
            // Only lines whose first non-blank character is a backtick or tilde get a substring
            // and a regex run; a blank line yields c = ' '.
            var i = p; while (i < fim && (text[i] == ' ' || text[i] == '\t')) i++
            val c = if (i < fim) text[i] else ' '
            if (c == '`' || c == '~') {
                val linha = text.substring(p, fim)
                if (aberto < 0) {
                    val f = ABRE.matchEntire(linha)
                    // Cerca de crases não pode ter crase na info.
                    if (f != null && (f.groupValues[1][0] != '`' || '`' !in f.groupValues[2])) {
                        marca = f.groupValues[1][0]; tam = f.groupValues[1].length
                        ini = p; aberto = fim; fimAbre = fim
                    }
                } else if (fecha(linha, marca, tam)) {
                    // Example: for "```kt\ncode\n```" the opener is [0, 5) and the closer starts
                    // at 11, giving Fence(0, 5, 11, 14); end stops before the closer's newline, if
                    // there is one.
                    achado.add(Fence(ini, fimAbre, p, fim)); aberto = -1
                }
            }
            p = fim + 1
        }
        // Sem fecho: a cerca segue até o fim do texto.
        if (aberto >= 0) achado.add(Fence(ini, fimAbre, -1, text.length))
        return achado
    }

    /**
     *  `linha` fecha uma cerca de `marca` com pelo menos `tamanho` caracteres,
     *  seguida só de espaços?
     */
    private fun fecha(linha: String, marca: Char, tamanho: Int): Boolean {
        // Any amount of leading blanks is allowed: with marca '`' and tamanho 3, "````  " closes,
        // "``" and "```x" do not, and a run of the other marker never closes.
        val s = linha.trimStart(' ', '\t')
        var n = 0
        while (n < s.length && s[n] == marca) n++
        return n >= tamanho && s.substring(n).isBlank()
    }

    /** Regiões a reprocessar: cada intervalo tocado é estendido às linhas inteiras e às
     *  cercas que cruza; as regiões são ordenadas e unidas quando se tocam. */
    fun regions(text: String, touched: List<IntRange>, fences: List<Fence>): List<Pair<Int, Int>> {
        val brutas = touched.filterNot { it.isEmpty() }.map { r ->
            val start = minOf(r.first, r.last).coerceIn(0, text.length)
            val end = maxOf(r.first, r.last).coerceIn(0, text.length)
            // s moves back to the start of the line holding start, and e moves forward to the
            // newline ending the line holding end; e.g. touching offset 7 of "ab\ncdefgh\nx" gives
            // (3, 9).
            var s = if (start == 0) 0 else text.lastIndexOf('\n', start - 1) + 1
            var e = text.indexOf('\n', end); if (e < 0) e = text.length
            // Uma cerca tocada entra inteira na região.
            for (c in fences) if (c.start <= e && c.end >= s) { s = min(s, c.start); e = max(e, c.end) }
            s to e
        }.sortedBy { it.first }
        val achados = ArrayList<Pair<Int, Int>>()
        // Because regions are sorted by start, each one either extends the last merged region or
        // starts a new one; a one-character gap such as the newline between (0, 5) and (6, 10)
        // still merges, giving (0, 10).
        for (b in brutas) {
            val ultimo = achados.lastOrNull()
            if (ultimo != null && b.first <= ultimo.second + 1) achados[achados.size - 1] = ultimo.first to max(ultimo.second, b.second)
            else achados.add(b)
        }
        return achados
    }

    /** `pos` está dentro de alguma cerca? Busca binária em [fences], ordenadas pelo início. */
    fun inside(fences: List<Fence>, pos: Int): Boolean {
        // Needs fences sorted by start and non-overlapping, as fences returns them; a fence covers
        // start up to but not including end.
        var lo = 0; var hi = fences.size - 1
        while (lo <= hi) {
            val m = (lo + hi) ushr 1
            val c = fences[m]
            when {
                pos < c.start -> hi = m - 1
                pos < c.end -> return true
                else -> lo = m + 1
            }
        }
        return false
    }

    /** Tipos de pedaço do prefixo de uma linha. */
    enum class Kind { Text, Indent, Mark, Box, Bullet }

    /** Um pedaço do prefixo em `[start, end)` da linha; `cols` é a largura da indentação em colunas. */
    data class Piece(val kind: Kind, val start: Int, val end: Int, val cols: Int = 0)

    private val QUOTE = Regex("^[ \\t]*(?:>[ \\t]?)+")
    private val TASK = Regex("^([ \\t]*)([-*+] )(\\[[ xX]\\])([ \\t]*)")
    private val BULLET = Regex("^([ \\t]*)([-*+])( [ \\t]*)")
    private val NUMBER = Regex("^([ \\t]*)(\\d{1,9}[.)] [ \\t]*)")

    /**
     * Adds one piece for a match range r taken from the line after offset, shifting it back to
     * line offsets; an empty group adds nothing, so an unindented line gets no Indent piece.
     */
    private fun hangingPrefixAdd(line: String, offset: Int, out: ArrayList<Piece>, kind: Kind, r: IntRange) {
        if (r.isEmpty()) return
        // Tabulação conta como quatro colunas.
        val cols = if (kind == Kind.Indent) {
            val ws = line.substring(offset + r.first, offset + r.last + 1)
            // E.g. "\t  " has 3 characters plus 3 for the tab, giving 6 columns.
            ws.length + 3 * ws.count { it == '\t' }
        } else 0
        out.add(Piece(kind, offset + r.first, offset + r.last + 1, cols))
    }

    /** Pedaços do prefixo (citação, lista, tarefa ou número) de uma linha; vazio se não houver. */
    fun hangingPrefix(line: String): List<Piece> {
        var ls = -1
        var i = 0
        // ls is the first non-blank index, or -1 for a blank line; any other first character ends
        // the work at once with no pieces.
        while (i < line.length) { if (i < line.length && (line[i] != ' ' && line[i] != '\t')) { ls = i; break }; i++ }
        if (ls < 0 || !(line[ls] == '>' || line[ls] == '-' || line[ls] == '*' || line[ls] == '+' || line[ls] in '0'..'9')) return emptyList()
        val out = ArrayList<Piece>()
        var off = 0
        // All leading '>' markers, with their indentation and one blank after each, become a
        // single Mark piece, and the list patterns are then tried on the remainder.
        QUOTE.find(line)?.let {
            hangingPrefixAdd(line, off, out, Kind.Mark, it.range)
            off = it.range.last + 1
        }
        val rest = line.substring(off)   // os demais padrões são buscados depois da citação
        // Task is tried before bullet because a task line also matches the bullet pattern; number
        // is tried last, and a line that matches none of them keeps only its quote piece, if it
        // has one.
        val t = TASK.find(rest); val b = if (t == null) BULLET.find(rest) else null; val n = if (t == null && b == null) NUMBER.find(rest) else null
        when {
            t != null -> {
                hangingPrefixAdd(line, off, out, Kind.Indent, t.groups[1]!!.range)
                // In a task, the bullet and its space form a Mark that prefixWidth can hide, while
                // the box always takes its fixed width.
                hangingPrefixAdd(line, off, out, Kind.Mark, t.groups[2]!!.range)
                hangingPrefixAdd(line, off, out, Kind.Box, t.groups[3]!!.range)
                hangingPrefixAdd(line, off, out, Kind.Text, t.groups[4]!!.range)
            }
            b != null -> {
                hangingPrefixAdd(line, off, out, Kind.Indent, b.groups[1]!!.range)
                hangingPrefixAdd(line, off, out, Kind.Bullet, b.groups[2]!!.range)
                hangingPrefixAdd(line, off, out, Kind.Text, b.groups[3]!!.range)
            }
            n != null -> {
                hangingPrefixAdd(line, off, out, Kind.Indent, n.groups[1]!!.range)
                // A number such as "12. " is measured as text; one to nine digits followed by '.'
                // or ')' are accepted.
                hangingPrefixAdd(line, off, out, Kind.Text, n.groups[2]!!.range)
            }
        }
        return out
    }

    /** Soma a largura do prefixo de uma linha na tela, arredondada. */
    fun prefixWidth(pieces: List<Piece>, marksVisible: Boolean, box: Float, bullet: Float, column: Float, measure: (Int, Int) -> Float): Int {
        // Widths are summed as floats and rounded only once at the end; measure receives the
        // piece's offsets within the line.
        var w = 0f
        for (p in pieces) w += when (p.kind) {
            Kind.Text -> measure(p.start, p.end)
            Kind.Indent -> p.cols * column
            Kind.Mark -> if (marksVisible) measure(p.start, p.end) else 0f // marca oculta não ocupa largura
            Kind.Box -> box
            Kind.Bullet -> bullet
        }
        return w.roundToInt()
    }

    /** Uma sequência de `*` ou `_`: posição, quantos ainda restam, tamanho original e se pode abrir/fechar. */
    private class Delim(val ch: Char, var pos: Int, var count: Int, val orig: Int, val canOpen: Boolean, val canClose: Boolean)

    /** Uma ênfase em `[start, end)`, incluindo os delimitadores; `strong` quando usa dois. */
    data class Emphasis(val start: Int, val end: Int, val strong: Boolean)

    /**
     * True for every Unicode punctuation and symbol category; the flanking tests treat both kinds
     * alike.
     */
    private fun pontuacao(c: Char): Boolean {   // pontuação ou símbolo
        val t = c.category
        return t == CharCategory.CONNECTOR_PUNCTUATION || t == CharCategory.DASH_PUNCTUATION ||
            t == CharCategory.START_PUNCTUATION || t == CharCategory.END_PUNCTUATION ||
            t == CharCategory.INITIAL_QUOTE_PUNCTUATION || t == CharCategory.FINAL_QUOTE_PUNCTUATION ||
            t == CharCategory.OTHER_PUNCTUATION || t == CharCategory.MATH_SYMBOL ||
            t == CharCategory.CURRENCY_SYMBOL || t == CharCategory.MODIFIER_SYMBOL ||
            t == CharCategory.OTHER_SYMBOL
    }

    /**
     * Ênfases de uma linha, pelas regras de delimitadores do CommonMark:
     * escapes e código em linha são pulados, e cada delimitador que fecha
     * casa com o abridor compatível mais próximo.
     */
    fun emphasis(line: String): List<Emphasis> {
        // The scan records each run of '*' or '_' that can open or close; the loop after it pairs
        // those runs.
        val runs = ArrayList<Delim>()
        var p = 0
        while (p < line.length) {
            val c = line[p]
            when (c) {
                '\\' -> p += 2   // pula o caractere escapado
                '`' -> {      // dentro de código em linha não há delimitadores
                    // A code span closes only at a backtick run of exactly the same length;
                    // shorter or longer runs inside it are skipped.
                    var q = p; while (q < line.length && line[q] == '`') q++
                    var close = -1; var x = q
                    while (x < line.length && close < 0) {
                        if (line[x] == '`') {
                            var e = x; while (e < line.length && line[e] == '`') e++
                            if (e - x == q - p) close = e
                            x = e
                        } else x++
                    }
                    if (close >= 0) p = close else p = q // não fechou: só as crases de abertura são puladas
                }
                '*', '_' -> {
                    var q = p; while (q < line.length && line[q] == c) q++
                    val count = q - p
                    // Caracteres antes e depois da sequência; as bordas da linha contam como espaço.
                    val fora = if (p == 0) ' ' else line[p - 1]
                    val dentro = if (q < line.length) line[q] else ' '
                    // A run is left-flanking when the next character is not blank and, if that
                    // character is punctuation, the run is preceded by a blank or by punctuation;
                    // right-flanking mirrors this.
                    val left = !dentro.isWhitespace() && (!pontuacao(dentro) || fora.isWhitespace() || pontuacao(fora))
                    val right = !fora.isWhitespace() && (!pontuacao(fora) || dentro.isWhitespace() || pontuacao(dentro))
                    // '_' inside a word can neither open nor close: in "snake_case" letters lie on
                    // both sides of the run, so it is not recorded.
                    val open = if (c == '*') left else left && (!right || pontuacao(fora))
                    val close = if (c == '*') right else right && (!left || pontuacao(dentro))
                    if (open || close) runs.add(Delim(c, p, count, count, open, close))
                    p = q
                }
                else -> p++
            }
        }
        val out = ArrayList<Emphasis>()
        var c = 0
        while (c < runs.size) {
            val closer = runs[c]
            if (!closer.canClose || closer.count == 0) { c++; continue }
            var o = c - 1                      // procura o abridor mais próximo
            while (o >= 0) {
                val opener = runs[o]
                // Regra do múltiplo de três do CommonMark.
                val multiplo = (opener.canClose || closer.canOpen) &&
                    (opener.orig + closer.orig) % 3 == 0 && (opener.orig % 3 != 0 || closer.orig % 3 != 0)
                // E.g. an opener of length 1 and a closer of length 2, where either one can both
                // open and close, sum to 3 and cannot pair, because neither length is a multiple
                // of 3.
                if (opener.ch == closer.ch && opener.canOpen && opener.count > 0 && !multiplo) break
                o--
            }
            // With no compatible opener the closer stays unmatched, but it can still serve as an
            // opener for a later run.
            if (o < 0) { c++; continue }
            val opener = runs[o]
            // Two delimiters are used when both sides have at least two, giving strong; the opener
            // gives up its innermost characters and the closer gives up its first ones.
            val usado = if (opener.count >= 2 && closer.count >= 2) 2 else 1
            opener.count -= usado
            // Example: "***x***" first gives strong (1, 6) with one delimiter left on each side;
            // retrying the same closer then gives emphasis (0, 7), so inner spans are listed
            // before outer ones.
            out.add(Emphasis(opener.pos + opener.count, closer.pos + usado, usado == 2))
            closer.pos += usado; closer.count -= usado
            // Delimitadores entre o abridor e o fechador ficam sem uso.
            for (j in o + 1 until c) runs[j].count = 0
            // O mesmo fechador é tentado de novo com o que lhe resta.
        }
        return out
    }
}
