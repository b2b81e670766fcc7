// Stand-in for the app's native engine library (ralvaza_mobile), which isn't part of this source:
// Markdown to HTML pages (commonmark-java), code pages with highlighting, notebooks, and HTML back
// to Markdown (jsoup).
package br.com.ralvaza

import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.ext.task.list.items.TaskListItemMarker
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.node.AbstractVisitor
import org.commonmark.node.BlockQuote
import org.commonmark.node.CustomBlock
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.Heading
import org.commonmark.node.Image
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.Text
import org.commonmark.parser.IncludeSourceSpans
import org.commonmark.parser.Parser
import org.commonmark.renderer.NodeRenderer
import org.commonmark.renderer.html.AttributeProvider
import org.commonmark.renderer.html.HtmlNodeRendererContext
import org.commonmark.renderer.html.HtmlRenderer
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

/** A `> [!type] Title` block quote. */
internal class Callout(val type: String, val title: String) : CustomBlock()

internal object EngineHtml {
    private val extensions = listOf(TablesExtension.create(), StrikethroughExtension.create(), TaskListItemsExtension.create())
    private val parser = Parser.builder().extensions(extensions).includeSourceSpans(IncludeSourceSpans.BLOCKS).build()
    private val CALLOUT = Regex("^\\[!([A-Za-z0-9_-]+)\\][+-]?\\s*(.*)$")
    private val IMAGES = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "svg")
    private const val MAX_IMAGE = 16L * 1024 * 1024

    fun page(css: String, body: String): String =
        "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" " +
            "content=\"width=device-width, initial-scale=1\"><style>$css</style></head><body>$body</body></html>"

    fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    fun href(path: String, fragment: String = ""): String =
        "file:///" + path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") } +
            (if (fragment.isEmpty()) "" else "#" + slug(fragment))

    /** The anchor id of a heading text (the last part of an `A#B` heading path). */
    fun slug(h: String): String =
        Md.fold(h.substringAfterLast('#')).trim().replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-')

    private fun escMd(s: String) = s.replace(Regex("([\\\\\\[\\]*_`<>])"), "\\\\$1")

    /** Wikilinks and embeds as Markdown links and images; the front matter blanked (line numbers kept). */
    private fun prepare(v: EngineVault, rel: String, text: String, o: JSONObject): String {
        val lines = Md.lines(text).toMutableList()
        val start = Md.bodyStart(lines)
        for (i in 0 until start) lines[i] = ""
        val code = Md.codeLines(lines)
        val idx by lazy { Links.Index(v) }
        for (i in lines.indices) {
            if (code[i] || !lines[i].contains("[[")) continue
            val l = lines[i]
            val masked = Md.noCode(l)
            val sb = StringBuilder()
            var last = 0
            for (m in Md.WIKI.findAll(masked)) {
                sb.append(l, last, m.range.first)
                last = m.range.last + 1
                val target = m.groupValues[2].trim()
                val heading = m.groupValues[3].removePrefix("#")
                val alias = m.groupValues[4]
                val path = idx.resolve(rel, target, true) ?: Links.missingPath(rel, target)
                val ext = Md.ext(path)
                val label = alias.ifEmpty { if (target.isEmpty()) heading else DisplayName.ofPath(target).name.ifEmpty { target } }
                sb.append(when {
                    m.groupValues[1] == "!" && ext in IMAGES -> "![${escMd(alias.ifEmpty { target })}](<${href(path)}>)"
                    m.groupValues[1] == "!" && ext == "canvas" ->
                        "[${escMd((o.optString("embedCanvas") + " " + Md.stem(path)).trim())}](<${href(path)}>)"
                    m.groupValues[1] == "!" && ext == "lnq" ->
                        "[${escMd((o.optString("embedBase") + " " + Md.stem(path)).trim())}](<${href(path)}>)"
                    target.isEmpty() -> "[${escMd(label)}](#${slug(heading)})"
                    else -> "[${escMd(label)}](<${href(path, heading)}>)"
                })
            }
            sb.append(l, last, l.length)
            lines[i] = sb.toString()
        }
        return lines.joinToString("\n")
    }

    /** Turns `> [!type] Title` block quotes into [Callout] blocks. */
    private fun callouts(doc: Node) {
        val quotes = ArrayList<BlockQuote>()
        doc.accept(object : AbstractVisitor() {
            override fun visit(b: BlockQuote) { quotes.add(b); visitChildren(b) }
        })
        for (q in quotes) {
            val p = q.firstChild as? Paragraph ?: continue
            val t = p.firstChild as? Text ?: continue
            val m = CALLOUT.matchEntire(t.literal) ?: continue
            val type = m.groupValues[1].lowercase()
            val title = m.groupValues[2].ifEmpty { type.replaceFirstChar { it.uppercase() } }
            val c = Callout(type, title)
            var n: Node? = t
            while (n != null && n !is SoftLineBreak) { val nx = n.next; n.unlink(); n = nx }
            n?.unlink()
            if (p.firstChild == null) p.unlink()
            var ch = q.firstChild
            while (ch != null) { val nx = ch.next; c.appendChild(ch); ch = nx }
            q.insertAfter(c)
            q.unlink()
        }
    }

    private fun line(n: Node): Int = n.sourceSpans.firstOrNull()?.lineIndex ?: -1

    private class Renderer(val ctx: HtmlNodeRendererContext, val tasks: Boolean) : NodeRenderer {
        private val html = ctx.writer

        override fun getNodeTypes(): Set<Class<out Node>> =
            setOf(Heading::class.java, ListItem::class.java, TaskListItemMarker::class.java,
                Callout::class.java, FencedCodeBlock::class.java)

        private fun children(n: Node) {
            var c = n.firstChild
            while (c != null) { val nx = c.next; ctx.render(c); c = nx }
        }

        override fun render(node: Node) {
            when (node) {
                is Heading -> {
                    val text = StringBuilder()
                    node.accept(object : AbstractVisitor() {
                        override fun visit(t: Text) { text.append(t.literal) }
                    })
                    html.line()
                    html.tag("h${node.level}", mapOf("id" to "ln-h-${line(node)}"))
                    html.raw("<a id=\"${esc(slug(text.toString()))}\"></a>")
                    children(node)
                    html.tag("/h${node.level}")
                    html.line()
                }
                is ListItem -> {
                    val marker = node.firstChild as? TaskListItemMarker
                    if (marker == null) html.tag("li") else html.tag("li", mapOf("class" to "task"))
                    children(node)
                    html.tag("/li")
                    html.line()
                }
                is TaskListItemMarker -> {
                    val box = "<input type=\"checkbox\" disabled" + (if (node.isChecked) " checked" else "") + ">"
                    if (tasks) html.raw("<a class=\"ln-task\" href=\"lntask:${line(node.parent)}\">$box</a> ")
                    else html.raw("$box ")
                }
                is Callout -> {
                    html.line()
                    html.tag("div", mapOf("class" to "callout callout-${node.type}"))
                    html.raw("<p class=\"callout-title\">${esc(node.title)}</p>")
                    children(node)
                    html.tag("/div")
                    html.line()
                }
                is FencedCodeBlock -> {
                    val lang = node.info.trim().substringBefore(' ')
                    html.line()
                    html.raw("<pre><code" + (if (lang.isEmpty()) "" else " class=\"language-${esc(lang)}\"") + ">")
                    html.raw(Highlight.html(node.literal, lang))
                    html.raw("</code></pre>")
                    html.line()
                }
            }
        }
    }

    /** Links to vault files as `file:///` paths; images of the vault inlined as data URIs. */
    private class Attrs(val v: EngineVault, val rel: String) : AttributeProvider {
        override fun setAttributes(node: Node, tagName: String, attributes: MutableMap<String, String>) {
            when (node) {
                is Link -> {
                    val dest = attributes["href"] ?: return
                    if (dest.startsWith("file:///")) return
                    vaultPath(dest)?.let { (p, frag) -> attributes["href"] = href(p, frag) }
                }
                is Image -> {
                    val (p, _) = vaultPath(attributes["src"] ?: return) ?: return
                    val f = runCatching { v.file(p) }.getOrNull() ?: return
                    val ext = Md.ext(p)
                    if (!f.isFile || ext !in IMAGES || f.length() > MAX_IMAGE) return
                    val mime = when (ext) { "jpg" -> "jpeg"; "svg" -> "svg+xml"; else -> ext }
                    attributes["src"] = "data:image/$mime;base64," + Base64.getEncoder().encodeToString(f.readBytes())
                }
            }
        }

        /** The vault path (and fragment) a relative or `file:///` destination points to. */
        private fun vaultPath(dest: String): Pair<String, String>? {
            val d = when {
                dest.startsWith("file:///") -> return decode(dest.removePrefix("file:///").substringBefore('#')) to ""
                dest.startsWith("#") || Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(dest) -> return null
                else -> dest
            }
            val path = decode(d.substringBefore('#'))
            val dir = rel.substringBeforeLast('/', "")
            val p = Links.normalize(if (path.startsWith("/") || dir.isEmpty()) path else "$dir/$path") ?: return null
            return p to decode(d.substringAfter('#', ""))
        }

        private fun decode(s: String) = runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }.getOrDefault(s)
    }

    /** The body HTML of Markdown [text] that lives at [rel]. */
    fun body(v: EngineVault, rel: String, text: String, o: JSONObject, tasks: Boolean): String {
        val doc = parser.parse(prepare(v, rel, NoteNewline.lf(text), o))
        callouts(doc)
        val r = HtmlRenderer.builder()
            .nodeRendererFactory { Renderer(it, tasks) }
            .attributeProviderFactory { Attrs(v, rel) }
            .extensions(extensions)
            .build()
        return r.render(doc)
    }

    fun noteHtml(v: EngineVault, rel: String, options: String): String {
        val o = Io.obj(options)
        val text = v.text(rel)
        return page(o.optString("css"), body(v, rel, text, o, o.optBoolean("tasks")))
    }

    fun textHtml(v: EngineVault, rel: String, text: String, options: String): String {
        val o = Io.obj(options)
        return page(o.optString("css"), body(v, rel, text, o, o.optBoolean("tasks")))
    }

    // ---- code ----

    private const val MAX_CODE_LINES = 5000

    fun codeHtml(v: EngineVault, rel: String, options: String): String {
        val o = Io.obj(options)
        val f = v.existing(rel)
        val lines = Md.lines(NoteNewline.lf(v.text(f)))
        val shown = lines.take(MAX_CODE_LINES).joinToString("\n")
        val cut = if (lines.size > MAX_CODE_LINES) "<p class=\"cut\">…</p>" else ""
        return page(o.optString("css"),
            "<pre class=\"code\">" + Highlight.html(shown, Highlight.language(f.name)) + "</pre>" + cut)
    }

    // ---- notebooks: each file of the bundle is a cell, in name order ----

    fun notebookHtml(v: EngineVault, bundle: String, options: String): String {
        val o = Io.obj(options)
        val labels = o.optJSONObject("labels") ?: JSONObject()
        val d = v.existing(bundle)
        val cells = (d.listFiles() ?: emptyArray()).filter { it.isFile && !it.name.startsWith(".") }.sortedBy { it.name }
        val sb = StringBuilder()
        if (cells.isEmpty()) sb.append("<p class=\"ln-empty\">").append(esc(labels.optString("empty"))).append("</p>")
        for (c in cells) {
            val md = Md.isNote(c.name)
            val lang = if (md) "markdown" else Highlight.language(c.name)
            sb.append("<section class=\"ln-cell\"><a class=\"ln-cell-head\" href=\"lncell:")
                .append(URLEncoder.encode(c.name, "UTF-8").replace("+", "%20")).append("\"><span class=\"ln-cell-name\">")
                .append(esc(c.name)).append("</span><span class=\"ln-cell-lang\">").append(esc(lang)).append("</span></a>")
            val text = NoteNewline.lf(v.text(c))
            when {
                text.isBlank() -> sb.append("<p class=\"ln-empty\">").append(esc(labels.optString("empty"))).append("</p>")
                md -> sb.append("<div class=\"ln-cell-md\">").append(body(v, v.rel(c), text, o, false)).append("</div>")
                else -> sb.append("<pre class=\"code\">").append(Highlight.html(text.trimEnd('\n'), lang)).append("</pre>")
            }
            sb.append("</section>")
        }
        return page(o.optString("css"), sb.toString())
    }

    // ---- HTML to Markdown ----

    fun htmlToMarkdown(html: String): String {
        val doc = Jsoup.parse(html)
        val sb = StringBuilder()
        blocks(doc.body(), sb, "")
        return sb.toString().replace(Regex("\n{3,}"), "\n\n").trim() + "\n"
    }

    private fun blocks(e: Element, sb: StringBuilder, prefix: String) {
        val inline = StringBuilder()
        fun flush() {
            val t = inline.toString().trim()
            if (t.isNotEmpty()) sb.append(prefix).append(t.replace("\n", "\n$prefix")).append("\n\n")
            inline.clear()
        }
        for (n in e.childNodes()) {
            if (n is TextNode) { inline.append(n.text()); continue }
            if (n !is Element) continue
            when (val tag = n.tagName().lowercase()) {
                "h1", "h2", "h3", "h4", "h5", "h6" -> {
                    flush(); sb.append(prefix).append("#".repeat(tag[1] - '0')).append(' ').append(inlines(n).trim()).append("\n\n")
                }
                "p", "div", "section", "article", "header", "footer", "main" -> { flush(); blocks(n, sb, prefix) }
                "ul", "ol" -> { flush(); list(n, sb, prefix, ""); sb.append("\n") }
                "blockquote" -> { flush(); blocks(n, sb, "$prefix> ") }
                "pre" -> {
                    flush()
                    sb.append(prefix).append("```\n").append(n.wholeText().trimEnd('\n')).append("\n```\n\n")
                }
                "hr" -> { flush(); sb.append(prefix).append("---\n\n") }
                "table" -> { flush(); table(n, sb, prefix) }
                "script", "style", "head" -> {}
                else -> inline.append(inline(n))
            }
        }
        flush()
    }

    private fun list(e: Element, sb: StringBuilder, prefix: String, indent: String) {
        var i = 1
        val ordered = e.tagName().equals("ol", true)
        for (li in e.children()) {
            if (!li.tagName().equals("li", true)) continue
            val box = li.selectFirst("> input[type=checkbox], > p > input[type=checkbox]")
            val mark = (if (ordered) "${i++}. " else "- ") +
                (if (box != null) (if (box.hasAttr("checked")) "[x] " else "[ ] ") else "")
            val own = StringBuilder()
            val subs = ArrayList<Element>()
            for (c in li.childNodes()) {
                if (c is Element && (c.tagName().equals("ul", true) || c.tagName().equals("ol", true))) subs.add(c)
                else if (c is Element && c.tagName().equals("p", true)) own.append(inlines(c)).append(' ')
                else if (c is Element && c.tagName().equals("input", true)) continue
                else if (c is Element) own.append(inline(c)) else if (c is TextNode) own.append(c.text())
            }
            sb.append(prefix).append(indent).append(mark).append(own.toString().trim().replace(Regex("\\s+"), " ")).append("\n")
            for (s in subs) list(s, sb, prefix, "$indent    ")
        }
    }

    private fun table(t: Element, sb: StringBuilder, prefix: String) {
        val rows = t.select("tr")
        if (rows.isEmpty()) return
        rows.forEachIndexed { i, r ->
            val cells = r.select("th, td").map { inlines(it).trim().replace("|", "\\|") }
            sb.append(prefix).append("| ").append(cells.joinToString(" | ")).append(" |\n")
            if (i == 0) sb.append(prefix).append("|").append(cells.joinToString("|") { " --- " }).append("|\n")
        }
        sb.append("\n")
    }

    private fun inlines(e: Element): String {
        val sb = StringBuilder()
        for (n in e.childNodes()) {
            if (n is TextNode) sb.append(n.text()) else if (n is Element) sb.append(inline(n))
        }
        return sb.toString()
    }

    private fun inline(e: Element): String {
        val inner = inlines(e)
        return when (e.tagName().lowercase()) {
            "strong", "b" -> if (inner.isBlank()) inner else "**${inner.trim()}**"
            "em", "i" -> if (inner.isBlank()) inner else "*${inner.trim()}*"
            "del", "s", "strike" -> "~~${inner.trim()}~~"
            "code" -> "`${e.text()}`"
            "br" -> "\n"
            "a" -> {
                val h = e.attr("href")
                if (h.isEmpty()) inner else "[${inner.trim()}]($h)"
            }
            "img" -> "![${e.attr("alt")}](${e.attr("src")})"
            "input" -> if (e.attr("type").equals("checkbox", true)) (if (e.hasAttr("checked")) "[x] " else "[ ] ") else ""
            "script", "style" -> ""
            else -> inner
        }
    }
}

/** A small highlighter: comments r0, keywords r1, strings r2, numbers and constants r3, calls and types r4, annotations and variables r5. */
internal object Highlight {
    private val BY_EXT = mapOf(
        "kt" to "kotlin", "kts" to "kotlin", "java" to "java", "py" to "python", "js" to "javascript", "mjs" to "javascript",
        "cjs" to "javascript", "jsx" to "javascript", "ts" to "typescript", "tsx" to "typescript", "json" to "json",
        "xml" to "xml", "html" to "html", "htm" to "html", "css" to "css", "scss" to "css", "sh" to "bash", "bash" to "bash",
        "zsh" to "bash", "yaml" to "yaml", "yml" to "yaml", "toml" to "toml", "ini" to "ini", "c" to "c", "h" to "c",
        "cpp" to "cpp", "cc" to "cpp", "hpp" to "cpp", "cs" to "csharp", "rs" to "rust", "go" to "go", "rb" to "ruby",
        "php" to "php", "sql" to "sql", "swift" to "swift", "lua" to "lua", "r" to "r", "dart" to "dart",
        "scala" to "scala", "pl" to "perl", "hs" to "haskell", "ex" to "elixir", "exs" to "elixir", "txt" to "text",
        "log" to "text", "gradle" to "groovy", "groovy" to "groovy", "ps1" to "powershell", "bat" to "batch",
        "lnc" to "text", "lnh" to "text", "lns" to "text", "diff" to "diff", "patch" to "diff", "tex" to "latex",
        "m" to "objectivec", "vue" to "html", "svg" to "xml", "csv" to "text", "tsv" to "text",
    )
    private val BY_NAME = mapOf("makefile" to "make", "dockerfile" to "dockerfile", "cmakelists.txt" to "cmake",
        "gemfile" to "ruby", "rakefile" to "ruby", "jenkinsfile" to "groovy")

    fun language(fileName: String): String {
        val n = fileName.substringAfterLast('/').lowercase()
        BY_NAME[n]?.let { return it }
        return BY_EXT[n.substringAfterLast('.', "")] ?: ""
    }

    private val HASH_COMMENTS = setOf("python", "bash", "yaml", "toml", "ruby", "r", "perl", "make", "dockerfile",
        "powershell", "cmake", "elixir", "ini")
    private val DASH_COMMENTS = setOf("sql", "lua", "haskell")
    private val KEYWORDS = ("abstract and as assert async await break case catch class const continue def default del do " +
        "elif else enum export extends final finally fn for fun func from function go if impl implements import in " +
        "interface is lambda let loop match mod module mut namespace new not object of or override package pass private " +
        "protected pub public raise return select self static struct super switch this throw throws trait try type " +
        "typeof use val var void when where while with yield select insert update delete from where join on group order " +
        "by create table values into set begin end then local function nil None True False").split(' ').toSet()
    private val CONSTANTS = setOf("true", "false", "null", "nil", "None", "True", "False", "undefined", "NaN")

    fun html(code: String, lang: String): String {
        val l = lang.lowercase()
        if (l == "" || l == "text" || l == "markdown" || l == "mermaid") return EngineHtml.esc(code)
        val comment = when {
            l in HASH_COMMENTS -> "#[^\\n]*"
            l in DASH_COMMENTS -> "--[^\\n]*"
            l == "html" || l == "xml" -> "<!--[\\s\\S]*?-->"
            l == "css" -> "/\\*[\\s\\S]*?\\*/"
            else -> "//[^\\n]*|/\\*[\\s\\S]*?\\*/"
        }
        val re = Regex("($comment)|(\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*'|`[^`]*`)|" +
            "(\\b(?:0x[0-9a-fA-F]+|\\d+(?:\\.\\d+)?)\\b)|(@[A-Za-z_]\\w*|\\$[A-Za-z_{]\\w*)|([A-Za-z_]\\w*)(?=\\s*\\()|([A-Za-z_]\\w*)")
        val sb = StringBuilder()
        var last = 0
        for (m in re.findAll(code)) {
            sb.append(EngineHtml.esc(code.substring(last, m.range.first)))
            last = m.range.last + 1
            val t = EngineHtml.esc(m.value)
            val cls = when {
                m.groups[1] != null -> "r0"
                m.groups[2] != null -> "r2"
                m.groups[3] != null -> "r3"
                m.groups[4] != null -> "r5"
                m.value in CONSTANTS -> "r3"
                m.value in KEYWORDS -> "r1"
                m.groups[5] != null -> "r4"
                m.value[0].isUpperCase() -> "r4"
                else -> null
            }
            if (cls == null) sb.append(t) else sb.append("<span class=\"").append(cls).append("\">").append(t).append("</span>")
        }
        sb.append(EngineHtml.esc(code.substring(last)))
        return sb.toString()
    }
}
