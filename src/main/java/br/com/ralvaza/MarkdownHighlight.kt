/*
 * Paints Markdown styling onto the editor's own Editable by attaching span objects, so the raw
 * text stays editable and only its look changes. apply optionally times the run; aplica chooses
 * between a full repaint and a repaint of the touched regions, using the closed/unclosed shape of
 * code fences cached in State; pinta then clears this object's spans in each region and re-adds
 * them with regexes and MarkdownBlocks helpers. Markers such as "#", "**" or "[[ ]]" stay visible
 * on the active line range and collapse to zero width elsewhere. The private span classes do the
 * drawing and measuring, and each has its own class so only these spans are ever removed.
 */
package br.com.ralvaza

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Editable
import android.text.Layout
import android.text.Spanned
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ReplacementSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UpdateLayout
import android.util.Log
import kotlin.math.roundToInt

/**
 * Realce de Markdown feito com spans sobre o próprio [Editable] do editor:
 * o texto puro segue editável. O custo é por região tocada ([MarkdownBlocks]).
 */
object MarkdownHighlight {
    /**
     * Fonte do código, consultada pelo span [Mono] a cada layout.
     * Null cai em [Typeface.MONOSPACE].
     */
    @Volatile var codeTypeface: Typeface? = null

    /**
     * Diagnóstico de performance: com true imprime no logcat µs e tamanho
     * de cada pintura.
     */
    @Volatile var measure = false

    /** Regex das tags do usuário; null desliga o realce de tags. */
    @Volatile var tagRegex: Regex? = null

    /** Acima deste tamanho o texto fica sem realce. */
    private const val TETO = 200_000

    /**
     * Heading of level 1 to 6: the hashes (group 1) must be followed by a space or tab, so "#tag"
     * at line start is not a heading.
     */
    private val heading = Regex("^(#{1,6})[ \\t].*$", RegexOption.MULTILINE)
    private val code = Regex("`[^`\\n]+`")
    private val wiki = Regex("\\[\\[[^\\]\\n]+\\]\\]")
    private val link = Regex("\\[[^\\]\\n]+\\]\\([^)\\n]+\\)")
    /**
     * Group 1 is indentation, any quote markers and the bullet with its space; group 2 is the
     * three-character box; group 3 is the rest of the line, possibly empty.
     */
    private val tarefa = Regex("^([ \\t]*(?:>[ \\t]?)*[ \\t]*[-*+] )(\\[[ xX]\\])(.*)$", RegexOption.MULTILINE)
    /**
     * The negative lookahead leaves task lines to tarefa, so a line never gets both a Caixa and a
     * Bala.
     */
    private val bala = Regex("^([ \\t]*(?:>[ \\t]?)*[ \\t]*)([-*+]) (?!\\[[ xX]\\])", RegexOption.MULTILINE)
    private val citacao = Regex("^[ \\t]*(>[ \\t]?)+.*$", RegexOption.MULTILINE)
    /**
     * Without MULTILINE, because it is run on the text of a single citacao match to find where its
     * markers end.
     */
    private val marcaCitacao = Regex("^[ \\t]*(>[ \\t]?)+")

    // Largura de uma coluna de recuo (0,6em).
    private fun larguraColuna(p: Paint) = p.textSize * 0.6f

    // Largura da caixa de tarefa (1,25em).
    private fun larguraCaixa(p: Paint) = (p.textSize * 1.25f).toInt()

    // Maior largura entre hífen e bala, para o texto após o marcador
    // começar na mesma coluna.
    private fun larguraBala(p: Paint) = maxOf(p.measureText("-").toInt(), p.measureText("•").toInt())

    /** Cache entre pinturas. */
    class State {
        /**
         * Forma das cercas da última pintura (se cada abertura tem
         * fechamento). Mudou a forma, o texto todo é repintado.
         */
        internal var forma: List<Boolean>? = null
    }

    /**
     * [touched] = faixas alteradas desde a última pintura e [state] = cache
     * entre pinturas: repinta só as regiões dessas faixas. Ausentes, pinta
     * o texto todo.
     */
    fun apply(
        e: Editable,
        dark: Boolean,
        ativa: IntRange = IntRange.EMPTY,
        paint: Paint? = null,
        state: State? = null,
        touched: List<IntRange>? = null
    ) {
        // Fast path with no timing; the measured path below does the same work and only adds one
        // log line.
        if (!measure) return aplica(e, dark, ativa, paint, state, touched)
        val t0 = SystemClock.elapsedRealtimeNanos()
        aplica(e, dark, ativa, paint, state, touched)
        Log.i("RalvaZa", "medida: realce=${(SystemClock.elapsedRealtimeNanos() - t0) / 1000}us len=${e.length}")
    }

    /** Spans nossos, por classe (os alheios ficam). */
    private fun nosso(s: Any) =
        s is Bold || s is Italic || s is Mono || s is Big || s is Tint ||
            s is Fundo || s is Feita || s is Caixa || s is Bala || s is Barra ||
            s is Oculto || s is Recuo || s is Bloco || s is Espaco

    private fun aplica(
        e: Editable,
        dark: Boolean,
        ativa: IntRange,
        paint: Paint?,
        state: State?,
        touched: List<IntRange>?
    ) {
        // Guarda de tamanho: acima do teto, limpa os spans nossos e sai.
        if (e.length > TETO) {
            // Foreign spans are kept; only classes accepted by nosso are removed.
            e.getSpans(0, e.length, Any::class.java).forEach { if (nosso(it)) e.removeSpan(it) }
            // A null shape never equals a fence list, so the next call under the limit repaints
            // everything.
            state?.forma = null
            return
        }
        val s = e.toString()
        val cercas = MarkdownBlocks.fences(s)
        // One Boolean per fence, true when it has a closing fence. Example: typing the closing ```
        // turns [false] into [true].
        val forma = cercas.map { it.closeStart >= 0 }
        // Sem faixas tocadas, sem cache ou com troca na forma das cercas,
        // repinta o texto todo; senão só as regiões tocadas.
        val total = touched == null || state == null || state.forma != forma
        state?.forma = forma
        // touched!! holds because total is false only when touched is not null.
        val regioes = if (total) listOf(0 to s.length) else MarkdownBlocks.regions(s, touched!!, cercas)
        for ((a, b) in regioes) pinta(e, s, a, b, cercas, dark, ativa, paint)
    }

    /**
     * Repaints the half-open range [inicio, fimRegiao); every regex runs on the substring, so its
     * offsets are relative and get inicio added when spans are set.
     */
    private fun pinta(
        e: Editable,
        texto: String,
        inicio: Int,
        fimRegiao: Int,
        cercas: List<MarkdownBlocks.Fence>,
        dark: Boolean,
        ativa: IntRange,
        paint: Paint?
    ) {
        // Remove só os spans nossos da região.
        e.getSpans(inicio, fimRegiao, Any::class.java).forEach { if (nosso(it)) e.removeSpan(it) }
        val s = texto.substring(inicio, fimRegiao)

        val cor = if (dark) 0xFF7FB3FF.toInt() else 0xFF0969DA.toInt()        // links, caixa, bala
        val marcador = if (dark) 0xFF8B9198.toInt() else 0xFF8C959F.toInt()   // marcadores visíveis
        val fundo = if (dark) 0x33FFFFFF else 0x1A000000                      // código
        val feita = if (dark) 0xFF7D8590.toInt() else 0xFF8C959F.toInt()      // tarefa concluída
        val caixa = if (dark) 0xFF0D1117.toInt() else 0xFFFFFFFF.toInt()      // visto da caixa marcada

        // An empty ativa means there is no active line, and every marker is shown tinted instead
        // of collapsed.
        val temAtiva = !ativa.isEmpty()

        // Offsets relativos à região; spans saem em coordenadas do texto todo.
        fun of(iniRel: Int, fimRel: Int, span: Any) =
            e.setSpan(span, inicio + iniRel, inicio + fimRel, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // IntRange is inclusive, so its end becomes last + 1 to match the exclusive span end.
        fun of(r: IntRange, span: Any) = of(r.first, r.last + 1, span)
        // Marcador: visível na linha ativa, senão colapsa.
        fun apaga(iniRel: Int, fimRel: Int) {
            // An empty or inverted range would give a zero-length span, so nothing is set.
            if (fimRel <= iniRel) return
            // Tint keeps the marker readable on the active line; Oculto collapses it to 0px
            // everywhere else.
            of(iniRel, fimRel, if (visivel(temAtiva, inicio, ativa, iniRel, fimRel)) Tint(marcador) else Oculto())
        }

        // Código cercado: mono e fundo de linha; as cercas na cor de marcador.
        val regioes = cercas.filter { it.start >= inicio && it.end <= fimRegiao }
        // Only fences lying wholly inside the region are styled here; the rest are left to
        // whichever repaint covers them.
        for (r in regioes) {
            // Rebased to the region, keeping -1 for a fence with no closing line.
            val local = MarkdownBlocks.Fence(
                r.start - inicio, r.openEnd - inicio,
                if (r.closeStart >= 0) r.closeStart - inicio else -1, r.end - inicio)
            e.setSpan(Mono(), inicio + local.start, inicio + local.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            e.setSpan(Bloco(fundo), inicio + local.start, inicio + local.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            of(local.start, local.openEnd, Tint(marcador))
            if (local.closeStart >= 0) of(local.closeStart, local.end, Tint(marcador))
            // Without a Paint there is no text size to scale from, so fenced blocks get no side
            // margin. Example: textSize 40 gives a 20px margin on every line.
            paint?.let { p ->
                val recuo = (p.textSize * 0.5f).roundToInt()
                of(local.start, local.end, Recuo(recuo, recuo))
            }
        }

        // cabeçalho: negrito e maior conforme o nível; a marca "# " colapsa.
        fora(s, cercas, inicio, heading).forEach { c ->
            val n = c.groupValues[1].length
            of(c.range, Bold())
            val g = when (n) { 1 -> 1.6f; 2 -> 1.35f; 3 -> 1.15f; else -> 1.05f }
            of(c.range, Big(g))
            apaga(c.range.first, c.range.first + n + 1)
        }

        // ênfase por linha, fora de cercas; os delimitadores colapsam.
        var linha = 0
        // Uses <= so the empty line after a final '\n' is also visited; linha = fim + 1 then steps
        // past the end and the loop stops.
        while (linha <= s.length) {
            val quebra = s.indexOf('\n', linha)
            val fim = if (quebra < 0) s.length else quebra
            // Cheap scan for '*' or '_' before calling MarkdownBlocks.emphasis; the fence test
            // uses the absolute line start.
            if ((linha until fim).any { s[it] == '*' || s[it] == '_' } &&
                !MarkdownBlocks.inside(cercas, inicio + linha)
            ) {
                for (d in MarkdownBlocks.emphasis(s.substring(linha, fim))) {
                    // d.start and d.end are relative to the line, so the line offset is added; n
                    // is the delimiter width, 2 for strong and 1 otherwise.
                    val a = linha + d.start; val b = linha + d.end
                    val n = if (d.strong) 2 else 1
                    e.setSpan(if (d.strong) Bold() else Italic(), inicio + a, inicio + b,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // Hides the opening delimiter and the closing one separately; the inner text
                    // stays visible.
                    apaga(a, a + n); apaga(b - n, b)
                }
            }
            linha = fim + 1
        }

        // inline code `código`
        fora(s, cercas, inicio, code).forEach { c ->
            of(c.range, Mono())
            of(c.range, Fundo(fundo))
            // c.range.last is the closing backtick, so exactly one character is hidden on each
            // side.
            apaga(c.range.first, c.range.first + 1); apaga(c.range.last, c.range.last + 1)
        }

        // wikilink [[nota]] / link [texto](url)
        fora(s, cercas, inicio, wiki).forEach { c ->
            of(c.range.first + 2, c.range.last - 1, Tint(cor))
            apaga(c.range.first, c.range.first + 2)
            apaga(c.range.last - 1, c.range.last + 1)
        }
        fora(s, cercas, inicio, link).forEach { c ->
            val abre = c.value.indexOf("](")
            of(c.range.first + 1, c.range.first + abre, Tint(cor))
            apaga(c.range.first, c.range.first + 1)
            apaga(c.range.first + abre, c.range.last + 1)
        }

        // #tag do usuário: cor e fundo, por linha e fora de cerca.
        tagRegex?.let { re ->
            if (s.indexOf('#') >= 0) {
                val tag = if (dark) 0xFFD2A8FF.toInt() else 0xFF8250DF.toInt()
                val fundoTag = if (dark) 0x26D2A8FF else 0x1A8250DF
                var l = 0
                while (l <= s.length) {
                    val q = s.indexOf('\n', l)
                    val fim = if (q < 0) s.length else q
                    if (!MarkdownBlocks.inside(cercas, inicio + l)) {
                        // TagSyntax.ranges gives inclusive ranges relative to the line, hence the
                        // l offset and the + 1 on the end.
                        for (t in TagSyntax.ranges(s.substring(l, fim), re)) {
                            of(l + t.first, l + t.last + 1, Tint(tag))
                            of(l + t.first, l + t.last + 1, Fundo(fundoTag))
                        }
                    }
                    l = fim + 1
                }
            }
        }

        // citação: régua na margem; as marcas `>` colapsam.
        fora(s, cercas, inicio, citacao).forEach { c ->
            of(c.range, Barra(marcador))
            // citacao already requires this marker prefix at the start of the match, so find
            // returns a match.
            val marca = marcaCitacao.find(c.value)!!
            // The marker match starts with [ \t]*, so any leading indentation collapses together
            // with the '>' characters.
            apaga(c.range.first + marca.range.first, c.range.first + marca.range.last + 1)
        }

        // Tarefa: caixa desenhada sobre o "[ ]", marcador colapsa e o texto
        // fica riscado se concluída. Lista comum: o marcador vira bala.
        fora(s, cercas, inicio, tarefa).forEach { c ->
            val abre = c.groups[2]!!.range
            // Only "[ ]" counts as open; "[x]" and "[X]" draw a filled box and strike the rest of
            // the line.
            val aberto = c.groupValues[2] == "[ ]"
            of(abre, Caixa(!aberto, cor, caixa))
            val marc = c.groups[1]!!.range
            // Group 1 ends with the bullet and a space. Example "- [ ] a": group 1 is 0..1 and
            // apaga hides 0..2.
            apaga(marc.last - 1, marc.last + 1)
            if (!aberto) {
                val rest = c.groups[3]!!.range
                // A bare "- [x]" has an empty group 3, so no strike or tint is added.
                if (!rest.isEmpty()) { of(rest, Feita()); of(rest, Tint(feita)) }
            }
        }
        // Group 2 is the single bullet character, replaced by a drawn bullet of fixed width.
        fora(s, cercas, inicio, bala).forEach { c ->
            of(c.groups[2]!!.range, Bala(cor))
        }

        // Recuo pendurado em listas e citações, pelo modelo de
        // MarkdownBlocks.hangingPrefix.
        if (paint != null) {
            // Same widths the Caixa, Bala and Espaco spans return from getSize, so the computed
            // hanging margin matches what is drawn.
            val wCaixa = larguraCaixa(paint).toFloat()
            val wBala = larguraBala(paint).toFloat()
            val wColuna = larguraColuna(paint)
            var l = 0
            while (l <= s.length) {
                val q = s.indexOf('\n', l)
                val fimLinha = if (q < 0) s.length else q
                // Só linhas cujo primeiro caractere não branco pode abrir um prefixo.
                var p0 = l
                // p0 is the first non-blank character of the line, or fimLinha on a blank line.
                while (p0 < fimLinha && (s[p0] == ' ' || s[p0] == '\t')) p0++
                if (p0 < fimLinha && (s[p0] == '>' || s[p0] == '-' || s[p0] == '*' || s[p0] == '+' ||
                        s[p0] in '0'..'9') &&
                    !MarkdownBlocks.inside(cercas, inicio + l)
                ) {
                    val linhaS = s.substring(l, fimLinha)
                    val prefixo = MarkdownBlocks.hangingPrefix(linhaS)
                    if (prefixo.isNotEmpty()) {
                        val espaco = prefixo.filter { it.kind == MarkdownBlocks.Kind.Indent }
                        // Each Indent piece of the prefix is drawn as blank space p.cols columns
                        // wide instead of its raw characters.
                        for (p in espaco) of(l + p.start, l + p.end, Espaco(p.cols))
                        // Visibility decides whether collapsed markers take width, so the margin
                        // matches what the line shows.
                        val vis = visivel(temAtiva, inicio, ativa, l, fimLinha)
                        val col = MarkdownBlocks.prefixWidth(
                            prefixo, vis, wCaixa, wBala, wColuna) { a, b -> paint.measureText(linhaS, a, b) }
                        // First-line margin 0 because the prefix itself fills that space; wrapped
                        // lines start at col, giving a hanging indent.
                        if (col > 0) of(l, fimLinha, Recuo(0, col))
                    }
                }
                l = fimLinha + 1
            }
        }
    }

    // Sem linha ativa, tudo visível; senão só o que a linha ativa toca.
    private fun visivel(temAtiva: Boolean, base: Int, ativa: IntRange, iniRel: Int, fimRel: Int) =
        !temAtiva || (fimRel + base > ativa.first && base + iniRel <= ativa.last)

    /**
     * A match is dropped when its first character is inside a fence; only the start offset is
     * checked.
     */
    private fun fora(s: String, c: List<MarkdownBlocks.Fence>, base: Int, re: Regex) =
        re.findAll(s).filterNot { MarkdownBlocks.inside(c, base + it.range.first) }

    /** Intervalo [início, fim) da linha (sem o \n) que contém [pos]. */
    fun lineAt(t: CharSequence, pos: Int): IntRange {
        // The result's end is exclusive: the '\n' position or the text length. Example: "ab\ncd"
        // with pos 4 gives 3..5.
        val p = pos.coerceIn(0, t.length)
        var a = p
        while (a > 0 && t[a - 1] != '\n') a--
        var b = p
        while (b < t.length && t[b] != '\n') b++
        return a..b
    }

    /**
     * Offset do "[" do checkbox tocado no offset [pos], ou -1. Consulta só
     * os spans em volta do toque.
     */
    fun checkboxAt(e: Editable, pos: Int): Int {
        if (pos < 0 || pos > e.length) return -1
        // Looks one character on each side of pos, so a touch at either edge of the box still
        // finds it.
        val p = (pos - 1).coerceAtLeast(0)
        val q = (pos + 1).coerceAtMost(e.length)
        val span = e.getSpans(p, q, Caixa::class.java).firstOrNull() ?: return -1
        val abre = e.getSpanStart(span)
        // Returns the start only if it really holds '[' and two more characters follow it;
        // otherwise -1.
        return if (abre < 0 || abre + 2 >= e.length) -1
        else if (e[abre] == '[') abre else -1
    }

    /**
     * Each style has its own subclass so nosso can tell these spans from spans attached by other
     * code.
     */
    private class Tint(cor: Int) : ForegroundColorSpan(cor)
    private class Bold : StyleSpan(Typeface.BOLD)
    private class Italic : StyleSpan(Typeface.ITALIC)
    /** Recuo de leading margin só nas linhas do span (1ª vs demais). */
    private class Recuo(val primeira: Int, val demais: Int) : LeadingMarginSpan, UpdateLayout {
        override fun getLeadingMargin(first: Boolean) = if (first) primeira else demais
        override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?) {}
    }
    /** Espaço invisível de [cols] colunas de recuo. */
    private class Espaco(val cols: Int) : ReplacementSpan() {
        /**
         * Fills fm with the paint's own metrics so the replaced text does not change the line
         * height.
         */
        override fun getSize(paint: Paint, t: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            if (fm != null) paint.getFontMetricsInt(fm)
            return (larguraColuna(paint) * cols).roundToInt()
        }
        override fun draw(c: Canvas, t: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {}
    }

    /** Caixa de tarefa — contorno arredondado vazio ou preenchido com visto. */
    private class Caixa(val marcada: Boolean, val cor: Int, val visto: Int) : ReplacementSpan() {
        override fun getSize(paint: Paint, t: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            if (fm != null) paint.getFontMetricsInt(fm)
            return larguraCaixa(paint)
        }
        override fun draw(c: Canvas, t: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            // The box side is 0.95em, inset 0.1em from x, with its bottom 0.3 of the descent below
            // the baseline.
            val lado = paint.textSize * 0.95f
            val l = x + paint.textSize * 0.1f
            val topo = y + paint.descent() * 0.3f - lado
            val r = RectF(l, topo, l + lado, y + paint.descent() * 0.3f)
            // The Paint is shared with the rest of the line, so color, style and stroke width are
            // saved here and restored at the end.
            val cv = paint.color; val st = paint.style; val sw = paint.strokeWidth
            paint.color = cor; paint.strokeWidth = paint.textSize * 0.09f
            if (marcada) {
                paint.style = Paint.Style.FILL
                c.drawRoundRect(r, lado * 0.2f, lado * 0.2f, paint)
                paint.color = visto; paint.style = Paint.Style.STROKE; paint.strokeWidth = paint.textSize * 0.12f
                // Check mark drawn as two strokes at fixed fractions of the box side, in the
                // contrasting visto color.
                val p = Path().apply {
                    moveTo(r.left + lado * 0.22f, r.top + lado * 0.52f)
                    lineTo(r.left + lado * 0.42f, r.top + lado * 0.72f)
                    lineTo(r.left + lado * 0.78f, r.top + lado * 0.30f)
                }
                c.drawPath(p, paint)
            } else {
                paint.style = Paint.Style.STROKE
                c.drawRoundRect(r, lado * 0.2f, lado * 0.2f, paint)
            }
            paint.color = cv; paint.style = st; paint.strokeWidth = sw
        }
    }

    /** Marcador de lista não-tarefa desenhado como bala. */
    private class Bala(val cor: Int) : ReplacementSpan() {
        override fun getSize(paint: Paint, t: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            if (fm != null) paint.getFontMetricsInt(fm)
            return larguraBala(paint)
        }
        override fun draw(c: Canvas, t: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            // The bullet is drawn at the baseline y in this span's color; the paint color is
            // restored afterwards.
            val cv = paint.color; paint.color = cor
            c.drawText("•", x, y.toFloat(), paint)
            paint.color = cv
        }
    }

    private class Big(s: Float) : RelativeSizeSpan(s)
    private class Fundo(cor: Int) : BackgroundColorSpan(cor)
    /** Fundo da linha inteira de um bloco de código cercado. */
    private class Bloco(val cor: Int) : LineBackgroundSpan {
        /**
         * Fills from left to right of the whole line, so the code background spans the full width
         * and not just the glyphs.
         */
        override fun drawBackground(c: Canvas, p: Paint, left: Int, right: Int, top: Int,
                                    baseline: Int, bottom: Int, text: CharSequence,
                                    start: Int, end: Int, lineNumber: Int) {
            val mz = p.color; val mst = p.style
            p.color = cor; p.style = Paint.Style.FILL
            c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), p)
            p.color = mz; p.style = mst
        }
    }
    /**
     * Keeps the font metrics so a line whose text is all collapsed markers keeps its normal
     * height.
     */
    private class Oculto : ReplacementSpan() {   // marcador colapsado: ocupa 0px
        override fun getSize(
            paint: Paint, t: CharSequence, start: Int, end: Int,
            fm: Paint.FontMetricsInt?
        ) = run { if (fm != null) paint.getFontMetricsInt(fm); 0 }
        override fun draw(
            c: Canvas, t: CharSequence, start: Int, end: Int, x: Float,
            top: Int, y: Int, bottom: Int, paint: Paint
        ) {}
    }
    private class Feita : StrikethroughSpan()   // tarefa concluída riscada
    /** Barra da citação: régua vertical na margem à esquerda. */
    private class Barra(val cor: Int) : LeadingMarginSpan, UpdateLayout {
        /**
         * Fixed 14px margin on every line; the rule drawn at x is 5px wide, leaving a gap before
         * the text.
         */
        override fun getLeadingMargin(first: Boolean) = 14
        override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int, text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout?) {
            val mz = p.color; val mst = p.style
            p.color = cor; p.style = Paint.Style.FILL
            c.drawRect(x.toFloat(), top.toFloat(), x.toFloat() + 5f, bottom.toFloat(), p)
            p.color = mz; p.style = mst
        }
    }
    /**
     * Reads codeTypeface on every measure and draw, so a new font applies at the next layout with
     * no repaint of spans.
     */
    private class Mono : MetricAffectingSpan() {
        override fun updateMeasureState(p: TextPaint) {
            p.typeface = codeTypeface ?: Typeface.MONOSPACE
        }
        override fun updateDrawState(tp: TextPaint) {
            tp.typeface = codeTypeface ?: Typeface.MONOSPACE
        }
    }
}
