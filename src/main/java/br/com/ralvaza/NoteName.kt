package br.com.ralvaza

import java.time.LocalDateTime
import kotlin.text.RegexOption

/**
 * Helpers puros de nome de nota — funções de string, sem nada de Android.
 */
object NoteName {
    private val PROIBIDO = Regex("")
    private val RESERVADO = Regex("", RegexOption.IGNORE_CASE)
    private val ESPACOS = Regex("")
    private val MARCA_INICIAL = Regex("")
    // [[alvo|alias]]
    private val WIKI = Regex("\\[\\[([^\\]|]+)(?:\\|([^\\]]+))?\\]\\]")
    private val LINK = Regex("")
    private val ENFASE = Regex("")

    /** Comprimento máximo de um nome limpo. */
    const val MAX = 60

    /** Limpa [s] para uso como nome de arquivo: aplica PROIBIDO e ESPACOS, apara,
     *  corta acima de [MAX] e acrescenta `_` quando casa com RESERVADO. */
    fun clean(s: String): String {
        var kept = PROIBIDO.replace(s, " ").replace(ESPACOS, " ").trim().trimStart(*charArrayOf()).trimEnd(*charArrayOf())
        if (kept.length > MAX) kept = cut(kept)
        return if (RESERVADO.matches(kept)) "${kept}_" else kept
    }

    /** Corta [t] em até [MAX] chars sem partir um par substituto, de preferência
     *  no último espaço. */
    private fun cut(t: String): String {
        val end = if (Character.isHighSurrogate(t[MAX - 1])) MAX - 1 else MAX
        val cut = t.substring(0, end)
        val last = cut.lastIndexOf(' ')
        // só corta no espaço se ele não cair cedo demais
        return (if (last >= MAX / 2) cut.substring(0, last) else cut).trimEnd(*charArrayOf())
    }

    /** Primeira linha com conteúdo de [text], pulando um frontmatter inicial
     *  (`---` até `---` ou `...`), depois de aplicar MARCA_INICIAL, WIKI, LINK e
     *  ENFASE; vazio se não houver nenhuma. */
    fun fromFirstLine(text: String): String {
        val lines = text.lines()
        val start = if (lines.firstOrNull()?.trim() == "---") {
            val close = (1 until lines.size).firstOrNull {
                lines[it].trim() == "---" || lines[it].trim() == "..."
            }
            close?.plus(1) ?: lines.size
        } else {
            0
        }
        for (idx in start until lines.size) {
            val line = lines[idx]
            val stripped = line.replace(MARCA_INICIAL, "")
            val noWiki = stripped.replace(WIKI) { it.groupValues[2].ifEmpty { it.groupValues[1] } }
            val noLinks = noWiki.replace(LINK) { it.groupValues.getOrElse(1) { "" } }
            val noEmph = noLinks.replace(ENFASE, "").trim()
            if (noEmph.isNotEmpty()) return noEmph
        }
        return ""
    }

    /** Carimbo de [t] (ano, mês, dia, hora e minuto). */
    fun stamp(t: LocalDateTime): String = "".format(t.year, t.monthValue, t.dayOfMonth, t.hour, t.minute)

    /** Nome sugerido: [clean] da primeira linha de [text], ou [stamp] se ficar vazio. */
    fun suggest(text: String, stamp: String): String {
        val cleaned = clean(fromFirstLine(text))
        return cleaned.ifEmpty { stamp }
    }

    private fun freeNome(ext: String, nome: String): String {
        val completo = if (ext.isEmpty()) {
            nome
        } else {
            "$nome.$ext"
        }
        return completo.lowercase()
    }

    /** Primeiro nome a partir de [base] (`base`, `base 2`, `base 3`…) que, com [ext],
     *  não está em [taken], comparando sem diferenciar maiúsculas.
     */
    fun free(base: String, ext: String, taken: Collection<String>): String {
        val takenLow = HashSet<String>()
        for (t in taken) takenLow.add(t.lowercase())
        if (freeNome(ext, base) !in takenLow) return base
        var i = 2
        while (freeNome(ext, "$base $i") in takenLow) i++
        return "$base $i"
    }

    /** Nome para uma entrada digitada: limpa a base e a extensão (pastas não têm
     *  extensão), desconsidera [current] entre os ocupados e resolve colisões com
     *  [free]. `null` se a base limpa ficar vazia. */
    fun forEntry(typed: String, isDir: Boolean, taken: Collection<String>, current: String = ""): String? {
        val t = typed.trim()
        val dot = if (isDir) {
            -1 // pastas não têm extensão
        } else {
            t.lastIndexOf('.')
        }
        val rawBase = if (dot > 0) t.substring(0, dot) else t
        val base = clean(rawBase)
        val ext = if (dot > 0) clean(t.substring(dot + 1)) else ""
        if (base.isEmpty()) return null
        val others = taken.filter { it != current }
        val free = free(base, ext, others)
        return if (ext.isEmpty()) free else "$free.$ext"
    }
}
