package br.com.ralvaza

/**
 * Edições Markdown puras sobre [TextEdit] — texto + seleção. Sem Android, sem Compose.
 *
 * Regra de ouro: toda edição devolve o texto novo E a seleção movida.
 */
object MarkdownText {

    private val CONTEUDO = Regex("")
    private val TAREFA = Regex("")
    private val NUMERO = Regex("")
    val ITEM = Regex("")
    private val ASPAS = Regex("")
    private val TITULO = Regex("")
    private val CERCA = Regex("")

    private fun ordenada(edit: TextEdit): Pair<Int, Int> {
        val a = minOf(edit.start, edit.end)
        val b = maxOf(edit.start, edit.end)
        return a.coerceIn(0, edit.text.length) to b.coerceIn(0, edit.text.length)
    }

    /**
     * Envolve a seleção em [antes]/[depois]. Se a seleção já vem envolta (por fora ou por dentro),
     * desembrulha; se cruza linhas, aplica linha a linha.
     */
    fun wrap(edit: TextEdit, antes: String, depois: String = antes): TextEdit {
        val (s, e) = ordenada(edit)
        val t = edit.text

        val nl = t.indexOf('\n', s)
        if (s <= nl && nl < e) return wrapPorLinha(t, s, e, antes, depois)

        // desembrulha quando a seleção está envolta por fora
        if (s >= antes.length && e + depois.length <= t.length &&
            t.regionMatches(s - antes.length, antes, 0, antes.length) &&
            t.regionMatches(e, depois, 0, depois.length) &&
            parInteiro(t, s - antes.length, e + depois.length, antes, depois)) {
            return TextEdit(
                t.substring(0, s - antes.length) + t.substring(s, e) +
                    t.substring(e + depois.length),
                s - antes.length, e - antes.length,
            )
        }
        // miolo embrulhado de ponta a ponta
        miolo(t.substring(s, e), antes, depois)?.let { sem ->
            return TextEdit(t.substring(0, s) + sem + t.substring(e), s, s + sem.length)
        }

        val novo = edit.text.substring(0, s) + antes + edit.text.substring(s, e) + depois +
            edit.text.substring(e)
        return if (s == e) TextEdit(novo, s + antes.length)
        else TextEdit(novo, s + antes.length, e + antes.length)
    }

    /** Tira [antes]…[depois] das pontas — só se não esbarrar em marcador maior de mesmo caractere. */
    private fun miolo(s: String, antes: String, depois: String): String? {
        if (s.length < antes.length + depois.length || !s.startsWith(antes) || !s.endsWith(depois)) return null
        val m = s.substring(antes.length, s.length - depois.length)
        // “**x**” cola os marcadores por dentro
        if (m.startsWith(antes[0]) || m.endsWith(depois.last())) return null
        return m
    }

    private fun corrida(t: String, de: Int, passo: Int, c: Char): Int {
        var i = de + if (passo < 0) -1 else 0; var n = 0
        while (i in t.indices && t[i] == c) { n++; i += passo }
        return n
    }

    /** O par encontrado é inteiro mesmo? Senão, a seleção está no MEIO de um marcador maior. */
    private fun parInteiro(t: String, ini: Int, fim: Int, antes: String, depois: String): Boolean {
        if (antes.any { it != antes[0] } || depois.any { it != depois[0] }) return true
        val abre = corrida(t, ini + antes.length, -1, antes[0])
        val fecha = corrida(t, fim - depois.length, +1, depois[0])
        val okA = abre == antes.length || abre >= 3
        val okF = fecha == depois.length || fecha >= 3
        return okA && okF
    }

    /** Seleção cruza '\n': aplica LINHA A LINHA. */
    private fun wrapPorLinha(t: String, ini: Int, fim: Int, antes: String, depois: String): TextEdit {
        val linhas = ArrayList<Pair<Int, Int>>(); var a = if (ini == 0) 0 else t.lastIndexOf('\n', ini - 1) + 1
        while (a < fim) {
            val fimLinha = t.indexOf('\n', a).let { if (it < 0) t.length else it }
            val lin = t.substring(a, fimLinha)
            val p = CONTEUDO.find(lin)?.value?.length ?: 0
            val b = maxOf(ini, a + p); val c = minOf(fim, fimLinha)
            var f = c; while (f > b && t[f - 1].isWhitespace()) f--
            // apara os espaços das duas pontas
            var c0 = b; while (c0 < f && t[c0].isWhitespace()) c0++
            if (f > c0) linhas.add(c0 to f)
            a = fimLinha + 1
        }
        if (linhas.isEmpty()) return TextEdit(t, ini, fim)
        // envolve todas — ou desembrulha todas, se TODAS já vieram assim
        val todasJa = linhas.all { (la, lb) -> miolo(t.substring(la, lb), antes, depois).let { it != null && it.isNotEmpty() } }
        val novo = StringBuilder(t)
        // de trás pra frente pra índice não sair do lugar
        linhas.asReversed().forEach { (la, lb) ->
            val txt = t.substring(la, lb)
            val sem = miolo(txt, antes, depois)
            when {
                todasJa && sem != null -> novo.replace(la, lb, sem)
                todasJa -> Unit
                !sem.isNullOrEmpty() -> Unit
                else -> novo.replace(la, lb, antes + txt + depois)
            }
        }
        val outro = novo.toString()
        return TextEdit(outro, ini, (fim + (novo.length - t.length)).coerceIn(ini, outro.length))
    }

    private fun ehTarefa(resto: String) = TAREFA.containsMatchIn(resto)
    private fun ehBala(resto: String) = resto.startsWith("- ") || resto.startsWith("* ") || resto.startsWith("+ ")
    private fun ehNumerada(resto: String) = NUMERO.containsMatchIn(resto)

    /** Largura da marca de lista, sem contar a caixa de tarefa. */
    private fun larguraDaMarca(marca: String) =
        if (marca.endsWith("] ")) marca.length - 4 else marca.length

    private fun tem(resto: String, prefixo: String): Boolean = when (prefixo) {
        "- [ ] " -> ehTarefa(resto)
        "- " -> ehBala(resto) && !ehTarefa(resto)
        "1. " -> ehNumerada(resto) && !ehTarefa(resto)
        else -> resto.startsWith(prefixo)
    }

    /** Tira a marca de tarefa, bala ou número do começo do resto da linha. */
    private fun semMarcador(resto: String): String = when {
        ehTarefa(resto) -> resto.substring(TAREFA.find(resto)!!.value.length)
        ehBala(resto) -> resto.substring(2)
        ehNumerada(resto) -> resto.substring(NUMERO.find(resto)!!.value.length)
        else -> resto
    }

    private val CABECA = Regex("")

    private fun cabeca(l: String) = CABECA.find(l)?.value?.length ?: 0

    /**
     * Liga/desliga um prefixo em TODAS as linhas da seleção:
     * '- ' lista, '1. ' numerada, '- [ ] ' tarefa, '> ' citação.
     * Regra: se TODAS as linhas já têm o prefixo, tira de todas; senão, põe em todas.
     */
    fun toggleLinePrefix(edit: TextEdit, prefixo: String): TextEdit {
        val (a, b, linhas) = linhasDa(edit)

        // em seleção de várias linhas, as linhas em branco ficam de fora
        fun pula(s: String) = linhas.size > 1 && s.isBlank()

        val split = linhas.map { l -> val p = cabeca(l); l.substring(0, p) to l.substring(p) }
        val onlyDobra = split.filter { (_, r) -> !pula(r) }
        val todas = if (onlyDobra.isEmpty()) false
            else onlyDobra.all { (_, r) -> tem(r, prefixo) }

        var i = 0
        val novas = split.map { (dobra, resto) ->
            when {
                pula(resto) -> dobra + resto
                else -> {
                    i++
                    val marca = if (prefixo == "1. ") "$i. " else prefixo
                    when {
                        todas -> dobra + semMarcador(resto)
                        tem(resto, prefixo) -> dobra + resto
                        else -> dobra + marca + semMarcador(resto)
                    }
                }
            }
        }
        return troca(edit, a, b, novas)
    }

    /**
     * Enter numa linha de lista: cria a próxima (`- `, `1. `, `- [ ]`, `N. `).
     * Enter num item vazio seguido de linha vazia recua o item ou, sem recuo, sai da lista.
     * Devolve null se essa linha não é de lista — aí o Enter normal segue.
     */
    fun continueList(text: String, nl: Int): TextEdit? {
        if (nl !in text.indices || text[nl] != '\n') return null
        val s = if (nl == 0) 0 else text.lastIndexOf('\n', nl - 1) + 1
        val linha = text.substring(s, nl)
        val lista = ITEM.matchEntire(linha)?.takeIf { it.groups.size > 5 } ?: return null
        // dentro de bloco cercado não é lista
        if (MarkdownBlocks.inside(MarkdownBlocks.fences(text), s)) return null

        val indent = lista.groupValues[1]; val marca = lista.groupValues[2]
        val restoNaLinha = lista.groupValues[5]
        val prox = nl + 1; val fimProx = text.indexOf('\n', prox)
            .let { if (it < 0) text.length else it }

        if (restoNaLinha.isBlank() && text.substring(prox, fimProx).isBlank()) {
            val live = aspas(indent)
            val totalIndent = indent.length - live
            if (totalIndent > 0) {
                // recua até o recuo do item anterior menos recuado
                val novoIndent = indent.dropLast(minOf(totalIndent, larguraDoAnterior(text, s, indent.length)))
                val novo = text.substring(0, s) + novoIndent + marca + text.substring(prox)
                val cursor = novoIndent.length + s + marca.length
                return renumera(TextEdit(novo, cursor), s, cursor)
            }
            val saiu = indent.substring(0, live)
            val novo = text.substring(0, s) + saiu + text.substring(prox)
            return TextEdit(novo, s + saiu.length)
        }

        // N → N+1
        val novaMarca = if (lista.groupValues[3].isNotEmpty())
            "${lista.groupValues[3].toLong() + 1}${lista.groupValues[4]} "
        else marca.substring(0, 2)
        val abertura = indent + if (marca.endsWith("] ")) "$novaMarca[ ] " else novaMarca
        val cursor = abertura.length + prox
        val novo = text.substring(0, prox) + abertura + text.substring(prox)
        return renumera(TextEdit(novo, cursor), prox, cursor)
    }

    /** Quanto recuar até o recuo do item anterior menos recuado que [recuoAtual]. */
    private fun larguraDoAnterior(text: String, ini: Int, recuoAtual: Int): Int {
        var p = ini - 1
        while (p > 0) {
            val b = text.lastIndexOf('\n', p - 1)
            val linha = text.substring(b + 1, p)
            val largura = ITEM.matchEntire(linha)?.groupValues?.getOrNull(1)?.length
            if (largura != null && largura < recuoAtual) return recuoAtual - largura
            p = b
        }
        return recuoAtual
    }

    private fun colunaDoItemAcima(text: String, ini: Int): Int? {
        if (ini == 0) return null
        val a = text.lastIndexOf('\n', ini - 2) + 1
        val linha = text.substring(a, ini - 1)
        val m = ITEM.matchEntire(linha)?.takeIf { it.groups.size > 2 } ?: return null
        return m.groupValues[1].length + larguraDaMarca(m.groupValues[2])
    }

    /** Coluna do filho do item de recuo [atual] logo acima; linha em branco interrompe a busca. */
    private fun colunaDoFilho(text: String, ini: Int, atual: Int): Int? {
        var p = ini - 1
        var menor: Int? = null
        while (p >= 0) {
            val b = text.lastIndexOf('\n', p - 1)
            val linha = text.substring(b + 1, p)
            if (linha.isBlank()) return null
            val m = ITEM.matchEntire(linha)
            if (m != null) {
                val largura = m.groupValues[1].length
                if (largura <= atual) {
                    if (largura < atual) return null
                    return menor ?: (larguraDaMarca(m.groupValues[2]) + largura)
                }
                menor = minOf(menor ?: largura, largura)
            }
            p = b
        }
        return null
    }

    /**
     * Renumera as listas numeradas contíguas às linhas ini..fim e remapeia a seleção.
     */
    private fun renumera(edit: TextEdit, ini: Int, fim: Int): TextEdit {
        class Nivel(val recuo: Int, var num: Long?, var delim: String)

        fun naLista(s: String) = s.isNotBlank() && (ITEM.matches(s) || s[0] == ' ' || s[0] == '\t')

        val t = edit.text
        // sobe até o começo da lista contígua
        var i = ini
        while (i > 0) {
            val a = t.lastIndexOf('\n', i - 2) + 1
            if (!naLista(t.substring(a, i - 1))) break
            i = a
        }
        val pilha = ArrayList<Nivel>()
        val sb = StringBuilder(t.length).append(t, 0, i)
        // trocas como (índice, delta) — a seleção é remapeada no fim
        val trocas = ArrayList<Pair<Int, Int>>()

        fun mapa(pos: Int) = pos + trocas.filter { it.first < pos }.sumOf { it.second }

        while (i <= t.length) {
            val b = t.indexOf('\n', i).let { if (it < 0) t.length else it }
            var l = t.substring(i, b)
            if (i > fim && !naLista(l)) break
            ITEM.matchEntire(l)?.takeIf { it.groups.size > 4 }?.let { m ->
                val recuo = m.groupValues[1].length
                while (pilha.isNotEmpty() && pilha.last().recuo > recuo) pilha.removeAt(pilha.lastIndex)
                val topo = pilha.lastOrNull()?.takeIf { it.recuo == recuo }
                val grupo = m.groups[3]
                val delim = m.groupValues[4]
                val num: Long? = if (grupo != null) {
                    val anterior = topo?.takeIf { it.delim == delim }?.num
                    val n = when {
                        i < ini -> grupo.value.toLong()
                        anterior != null -> anterior + 1L
                        i > fim && (topo != null || pilha.isEmpty()) -> grupo.value.toLong()
                        else -> 1L
                    }
                    if (i >= ini && n.toString() != grupo.value) {
                        val novo = l.substring(0, grupo.range.first) + n + l.substring(grupo.range.last + 1)
                        trocas.add((i + grupo.range.first) to (novo.length - l.length))
                        l = novo
                    }
                    n
                } else null
                if (topo != null) {
                    topo.num = num
                    topo.delim = delim
                } else pilha.add(Nivel(recuo, num, delim))
            }
            sb.append(l); if (b < t.length) sb.append('\n')
            i = b + 1
        }
        if (i < t.length) sb.append(t, i, t.length)
        return TextEdit(sb.toString(), mapa(edit.start), mapa(edit.end))
    }

    /** Recua as linhas até a coluna do filho ou do item acima; sem referência, 2 espaços. */
    fun indent(edit: TextEdit): TextEdit {
        val (a, b, linhas) = linhasDa(edit)
        val q = aspas(linhas.first())
        val col = q + linhas.first().substring(q).takeWhile { it == ' ' }.length
        val alvo = colunaDoFilho(edit.text, a, col) ?: colunaDoItemAcima(edit.text, a)
        val passo = alvo?.let { it - col }?.takeIf { it > 0 } ?: 2
        val novas = linhas.map { l ->
            val ql = aspas(l)
            if (l.substring(ql).isBlank()) l
            else l.substring(0, ql) + " ".repeat(passo) + l.substring(ql)
        }
        return renumera(troca(edit, a, b, novas), a, fimDoBloco(a, novas))
    }

    /** Desfaz o recuo até o recuo do item anterior menos recuado. */
    fun outdent(edit: TextEdit): TextEdit {
        val (a, b, linhas) = linhasDa(edit)
        val q = aspas(linhas.first())
        val esp = espacosEm(linhas.first(), q)
        if (esp == 0) return edit
        val largura = larguraDoAnterior(edit.text, a, q + esp)
        val novas = linhas.map { l ->
            val ql = aspas(l)
            l.substring(0, ql) + l.substring(ql + minOf(espacosEm(l, ql), largura))
        }
        return renumera(troca(edit, a, b, novas), a, fimDoBloco(a, novas))
    }

    private fun aspas(l: String) = ASPAS.find(l)?.value?.length ?: 0

    private fun espacosEm(l: String, de: Int): Int {
        var i = de
        while (i < l.length && (l[i] == ' ' || l[i] == '\t')) i++
        return i - de
    }

    private fun fimDoBloco(ini: Int, novas: List<String>) = ini + novas.sumOf { it.length } + novas.size - 1

    /** Sem título → `#`, depois `##`, `###`, e volta a sem título. */
    fun cycleHeading(edit: TextEdit): TextEdit {
        val (a, b, linhas) = linhasDa(edit)
        val novas = linhas.map { l ->
            val m = TITULO.find(l)?.takeIf { it.groups.size > 2 }
            val pre = m?.groupValues?.get(1) ?: ""
            val nivel = m?.groups?.get(2)?.value?.count { it == '#' } ?: 0
            val resto = if (m == null) l else l.substring(m.range.last + 1)
            if (linhas.size > 1 && nivel == 0 && resto.isBlank()) l
            else when {
                nivel == 0 -> pre + "# " + resto
                nivel >= 3 -> pre + resto
                else -> pre + "#".repeat(nivel + 1) + " " + resto
            }
        }
        return troca(edit, a, b, novas)
    }

    fun isListItemLine(text: CharSequence, pos: Int): Boolean {
        var fim = pos.coerceIn(0, text.length)
        var ini = fim
        while (ini > 0 && text[ini - 1] != '\n') ini--
        while (fim < text.length && text[fim] != '\n') fim++
        return ITEM.matches(text.subSequence(ini, fim))
    }

    private fun citada(l: String) = l.startsWith("> ") || l == ">"

    /** Se todas as linhas já são citação, tira; senão, cita as que faltam. */
    fun toggleQuote(edit: TextEdit): TextEdit {
        val (a, b, linhas) = linhasDa(edit)
        val todas = linhas.all { citada(it) }
        val novas = linhas.map { l ->
            when {
                todas -> if (l == ">") "" else l.substring(2)
                citada(l) -> l
                l.isEmpty() -> if (linhas.size == 1) "> " else ">"
                else -> "> " + l
            }
        }
        return troca(edit, a, b, novas)
    }

    private fun cercasAntes(t: String, ate: Int) =
        t.substring(0, ate).split(*charArrayOf()).count { CERCA.containsMatchIn(it) }

    /** Cerca a seleção num bloco de código, ou tira a cerca se ela já está lá. */
    fun toggleCodeBlock(edit: TextEdit): TextEdit {
        val (s, e) = ordenada(edit)
        if (s == e) return blocoProprio(edit, "", 4, false)
        val t = edit.text
        val (a, b, linhas) = linhasDa(edit)
        // a seleção inclui as cercas
        if (linhas.size >= 2 && CERCA.containsMatchIn(linhas.first()) && CERCA.containsMatchIn(linhas.last()) &&
            cercasAntes(t, a) % 2 == 0) {
            val dentro = linhas.subList(1, linhas.size - 1).joinToString("\n")
            return TextEdit(t.substring(0, a) + dentro + t.substring(b), a, a + dentro.length)
        }
        // as cercas estão logo acima e logo abaixo da seleção
        if (a > 0 && b < t.length) {
            val acima = t.lastIndexOf('\n', a - 2) + 1
            val prox = b + 1
            val fimAbaixo = t.indexOf('\n', prox).let { if (it < 0) t.length else it }
            if (CERCA.containsMatchIn(t.substring(acima, a - 1)) &&
                CERCA.containsMatchIn(t.substring(prox, fimAbaixo)) &&
                cercasAntes(t, acima) % 2 == 0) {
                val corpo = linhas.joinToString("\n")
                return TextEdit(t.substring(0, acima) + corpo + t.substring(fimAbaixo), acima, acima + corpo.length)
            }
        }
        val corpo = linhas.joinToString("\n")
        val novo = t.substring(0, a) + "" + corpo + "" + t.substring(b)
        val cursor = a + 4
        return TextEdit(novo, cursor, cursor + corpo.length)
    }

    fun horizontalRule(edit: TextEdit): TextEdit = blocoProprio(edit, "", 4, false)

    fun table(edit: TextEdit): TextEdit = blocoProprio(edit, "", 2, true)

    /** Troca a seleção por [trecho] e põe o cursor logo depois. */
    fun insert(edit: TextEdit, trecho: String): TextEdit {
        val (a, b) = ordenada(edit)
        val novo = edit.text.substring(0, a) + trecho + edit.text.substring(b)
        return TextEdit(novo, a + trecho.length)
    }

    /** Põe [bloco] em parágrafo próprio, separado por linha em branco do que vem antes. */
    private fun blocoProprio(edit: TextEdit, bloco: String, cursorNoBloco: Int, depois: Boolean): TextEdit {
        val t = edit.text
        val fim = ordenada(edit).second
        val ini = if (fim == 0) 0 else t.lastIndexOf('\n', fim - 1) + 1
        val fimLinha = t.indexOf('\n', fim).let { if (it < 0) t.length else it }
        val linha = t.substring(ini, fimLinha)
        val antesDoBloco = if (linha.isBlank()) {
            val separa = ini > 0 && t.substring(t.lastIndexOf('\n', ini - 2) + 1, ini - 1).isNotBlank()
            t.substring(0, ini) + (if (separa) "\n" else "")
        } else {
            t.substring(0, fimLinha) + "\n\n"
        }
        val resto = t.substring(fimLinha)
        val colado = resto.startsWith("\n") && resto.substring(1).substringBefore('\n').isNotBlank()
        val comFim = if (depois && colado) bloco + "\n" else bloco
        return TextEdit(antesDoBloco + comFim + resto, antesDoBloco.length + cursorNoBloco)
    }

    /** Início e fim das linhas tocadas pela seleção, e as próprias linhas. */
    private fun linhasDa(edit: TextEdit): Triple<Int, Int, List<String>> {
        val t = edit.text
        val (s, e) = ordenada(edit)
        val ini = if (s == 0) 0 else t.lastIndexOf('\n', s - 1) + 1
        val fim = t.indexOf('\n', e).let { if (it < 0) t.length else it }
        return Triple(ini, fim, t.substring(ini, fim).split(*charArrayOf()))
    }

    /** Troca o trecho ini..fim pelas linhas novas; seleção cobre o trecho, cursor vai pro fim dele. */
    private fun troca(edit: TextEdit, ini: Int, fim: Int, novas: List<String>): TextEdit {
        val junto = novas.joinToString("\n")
        val novo = edit.text.substring(0, ini) + junto + edit.text.substring(fim)
        return if (edit.start != edit.end) TextEdit(novo, ini, ini + junto.length)
        else TextEdit(novo, ini + junto.length)
    }
}
