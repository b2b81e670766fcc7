/*
 * Wraps an open handle to the native core and turns each vault operation into a suspend call that
 * runs on Dispatchers.IO through the private io helper. Each call hands the core the handle plus
 * UTF-8 byte arrays or JSON option strings and parses its JSON reply into app types. The companion
 * loads the core once, opens vaults and tracks the open one in aberto. Git calls and close share
 * gitLock, so connecting, syncing and closing never overlap; once close sets fechado, git calls
 * return a not-a-repo result and setEditing stops calling the core. Renames, deletes, trashing,
 * export and import first wait for pending note writes through NoteWrites, and importZip swaps in
 * a freshly opened handle afterwards.
 */
package br.com.ralvaza

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.zip.ZipFile

/**
 * Um cofre aberto. As chamadas ao núcleo nativo rodam em `Dispatchers.IO`.
 */
class Vault internal constructor(
    val root: File,
    @Volatile internal var handle: Long,
    private val replica: String,
) {
    /** Marcado ao fechar: o git e `setEditing` deixam de tocar o handle. */
    @Volatile private var fechado = false
    /** Pede ao núcleo os rótulos da revisão em português. */
    private val portugues = Locale.getDefault().language == "pt"

    /** Uma operação git por vez (conectar, sincronizar e fechar). */
    private val gitLock = Mutex()

    /**
     * Reads handle on every access, so after importZip swaps the handle callers get the new one;
     * holding on to an old value would leave them with a closed handle.
     */
    internal val coreHandle: Long get() = handle

    /**
     * The vault directory's name doubles as its id; gitConnect passes it to Spaces.setRemote and
     * gitSyncLocked passes it to SyncLog.record.
     */
    val id: String get() = root.name
    val trashDir: File get() = Spaces.trashDirFor(root)

    /** Pasta das notas diárias, como o núcleo a devolveu. */
    @Volatile
    var dailyFolder: String = ""
        /**
         * Only setDailyFolder writes this, storing the core's reply after normalization, so it can
         * differ from the folder the caller passed in.
         */
        internal set

    /**
     * name and dir are required and getString or getBoolean throws JSONException when they are
     * missing; title and preview fall back to an empty string, and mtime and created fall back to
     * 0.
     */
    suspend fun list(relDir: String): List<Entry> = io {
        val a = JSONArray(Native.listDir(handle, relDir))
        List(a.length()) {
            val o = a.getJSONObject(it)
            Entry(
                o.getString("name"), o.getBoolean("dir"), o.optString("title"),
                o.optString("preview"), o.optLong("mtime"), o.optLong("created"),
            )
        }
    }

    suspend fun read(relPath: String): OpenNote = io {
        // O núcleo recusa a nota grande demais e diz o tamanho dela.
        val res = JSONObject(Native.noteRead(handle, relPath))
        // A too-large reply becomes an exception carrying the reported size, which is 0 when the
        // core sends no size.
        if (res.optString("error") == "too-large") {
            throw NoteTooLargeException(res.optLong("size"))
        }
        // Arguments are evaluated left to right, so the text is read before apply removes it from
        // res; the second value is the rest of the reply as JSON. For example
        // {"text":"hi","mtime":5} gives "hi" and {"mtime":5}.
        OpenNote(res.getString("text"), res.apply { remove("text") }.toString())
    }

    /** Chave que agrupa as gravações pendentes da nota. */
    fun writeKey(relPath: String): String = File(root, relPath).path

    /**
     * The core's return value is dropped, so this caller gets no success or failure signal back.
     */
    suspend fun write(relPath: String, text: String, meta: String) {
        io {
            Native.noteWrite(handle, relPath, text.toByteArray(Charsets.UTF_8), meta)
        }
    }

    /** Grava passando a base da leitura (null = sem base). */
    suspend fun writeBase(relPath: String, text: String, base: String?, meta: String?): NoteSave = io {
        // The reply is parsed together with the text that was sent. A null base is passed through
        // as a null byte array rather than an empty one.
        NoteSave.parse(
            Native.noteWriteBase(
                handle, relPath, text.toByteArray(Charsets.UTF_8),
                base?.toByteArray(Charsets.UTF_8), meta.orEmpty(),
            ),
            text,
        )
    }

    /** Mescla a três vias; null quando não mescla limpo. */
    suspend fun merge3(base: String, mine: String, theirs: String): String? = io {
        val res = JSONObject(
            Native.textMerge3(
                base.toByteArray(Charsets.UTF_8),
                mine.toByteArray(Charsets.UTF_8),
                theirs.toByteArray(Charsets.UTF_8),
            ),
        )
        // Returns the merged text only when clean is true; a reply with no clean field counts as
        // not clean and yields null.
        if (res.optBoolean("clean")) res.getString("text") else null
    }

    // ---- cápsulas (trancar/destrancar) ---------------------------------

    suspend fun secureRead(rel: String, passphrase: String): String = io {
        // The passphrase goes to the core as UTF-8 bytes, and the core's string comes back
        // unchanged.
        Native.secureRead(handle, rel, passphrase.toByteArray(Charsets.UTF_8))
    }

    suspend fun secureWrite(rel: String, text: String, passphrase: String): String = io {
        // Returns the core's string reply unchanged; both the text and the passphrase are sent as
        // UTF-8 bytes.
        Native.secureWrite(handle, rel, text.toByteArray(Charsets.UTF_8),
            passphrase.toByteArray(Charsets.UTF_8))
    }

    // ---- renderização para o WebView ----

    suspend fun textHtml(rel: String, text: String, page: PageStyle, widthDp: Int, density: Float): String = io {
        // The options carry dark mode, the width in dp, the pixel ratio and the note CSS;
        // comCartoes then adds the current embedCanvas and embedBase values, so a render always
        // picks up whatever the companion holds at call time.
        Native.textHtml(handle, rel, text.toByteArray(Charsets.UTF_8),
            JSONObject().put("dark", page.dark).put("width", widthDp).put("dpr", density)
                .put("css", page.noteCss).comCartoes().toString())
    }

    suspend fun codeHtml(rel: String, page: PageStyle): String = io {
        // Code views get only the code CSS, with no width, theme or embed fields.
        Native.codeHtml(handle, rel, JSONObject().put("css", page.codeCss).toString())
    }

    /** HTML do caderno: cada célula vira uma seção; [labels] traz os
     *  rótulos localizados. */
    suspend fun notebookHtml(rel: String, page: PageStyle, widthDp: Int,
            density: Float, labels: JSONObject): String = io {
        // These rules style the cell sections, cell headers, run output and hint paragraphs of a
        // notebook; they only take effect on elements that carry these class names.
        val extra = """
            section.ln-cell { margin: 0 0 18px; border: 1px solid #8884; border-radius: 8px; overflow: hidden; }
            a.ln-cell-head { display: flex; align-items: center; justify-content: space-between; min-height: 36px; padding: 4px 12px; background: #8881; border-bottom: 1px solid #8884; color: inherit; text-decoration: none; font: 13px 'Cascadia Mono', monospace; }
            a.ln-cell-head .ln-cell-name::after { content: "  ✎"; opacity: .6; }
            .ln-cell-lang { opacity: .6; }
            .ln-cell-md { padding: 2px 12px; }
            section.ln-cell > pre.code { margin: 0; padding: 10px 12px; border-radius: 0; font: 13px/1.5 'Cascadia Mono', monospace; white-space: pre; overflow-x: auto; }
            section.ln-cell > pre.code .r0 { font-style: italic; }
            details.ln-run { border-top: 1px dashed #8886; padding: 6px 12px 10px; font-size: 13px; }
            details.ln-run summary { opacity: .7; }
            details.ln-run-fail summary { color: #d1242f; opacity: 1; }
            pre.ln-out { margin: 6px 0 0; max-height: 18em; overflow: auto; font: 12px/1.45 'Cascadia Mono', monospace; white-space: pre; }
            p.ln-empty { opacity: .6; }
            p.ln-hint { margin: 0 0 14px; font-size: 13px; opacity: .7; }
        """.trimIndent()
        // extra is appended after the note CSS and separated by newlines, so its rules come later
        // in the sheet and win ties of equal specificity. The labels object is sent whole.
        Native.notebookHtml(handle, rel, JSONObject()
            .put("dark", page.dark).put("width", widthDp).put("dpr", density)
            .put("css", page.noteCss + "\n" + extra + "\n")
            .put("labels", labels).comCartoes().toString())
    }

    suspend fun html(relPath: String, page: PageStyle, widthDp: Int, density: Float, extraCss: String = ""): String = io {
        // Tasks are always enabled here. extraCss is joined to noteCss with no separator, so it
        // must be complete rules that can follow the note CSS directly.
        Native.noteHtml(handle, relPath, JSONObject().put("dark", page.dark).put("width", widthDp)
            .put("dpr", density).put("tasks", true)
            .put("css", page.noteCss + extraCss).comCartoes().toString())
    }

    /** Caminhos das notas que apontam para [relPath]. */
    suspend fun backlinks(relPath: String): List<String> = io {
        // The reply is a plain array of path strings.
        val a = JSONArray(Native.backlinks(handle, relPath))
        List(a.length()) { a.getString(it) }
    }

    /** Os vínculos da nota: backlinks, links de saída, tags e roteiro. */
    suspend fun connections(relPath: String): NoteConnections = io {
        val o = JSONObject(Native.noteConnections(handle, relPath))
        // A missing section reads as an empty array, so an absent key gives an empty list instead
        // of an exception.
        fun arr(k: String) = o.optJSONArray(k) ?: JSONArray()
        val backlinks = arr("backlinks")
        val outgoing = arr("outgoing")
        val tags = arr("tags")
        val outline = arr("outline")
        NoteConnections(
            List(backlinks.length()) {
                val b = backlinks.getJSONObject(it)
                // For backlinks the path is required, while the title and snippet fall back to an
                // empty string.
                ConnectionLink(b.getString("path"), b.optString("title"), b.optString("snippet"))
            },
            List(outgoing.length()) {
                val b = outgoing.getJSONObject(it)
                // Outgoing links may have an empty path, always get an empty snippet, and keep the
                // raw target text.
                ConnectionLink(
                    b.optString("path"), b.optString("title"), "", b.optString("target"),
                )
            },
            List(tags.length()) { tags.getString(it) },
            List(outline.length()) {
                val b = outline.getJSONObject(it)
                // An outline entry's level defaults to 1 and its line to -1 when the core omits
                // them.
                OutlineEntry(b.optInt("level", 1), b.optString("text"), b.optInt("line", -1))
            },
        )
    }

    /** Painel Tags: a árvore de tags com as contagens. */
    suspend fun tagTree(): List<TagNode> = io {
        // Recurses through each node's children array, and a missing children key ends that
        // branch, so the tree's depth follows the nesting of the JSON.
        fun leia(a: JSONArray): List<TagNode> = List(a.length()) {
            val t = a.getJSONObject(it)
            TagNode(
                t.getString("name"), t.getString("full"),
                t.optInt("notes"), t.optInt("own"),
                leia(t.optJSONArray("children") ?: JSONArray()),
            )
        }
        leia(JSONArray(Native.tagTree(handle)))
    }

    /** As notas que a tag abrange. */
    suspend fun tagNotes(tag: String): List<Pair<String, String>> = io {
        val a = JSONArray(Native.tagNotes(handle, tag))
        // Each pair is the note path and its title, with the title empty when missing.
        List(a.length()) { a.getJSONObject(it).getString("path") to a.getJSONObject(it).optString("title") }
    }

    suspend fun canvas(rel: String): CanvasDoc = io { CanvasDoc.parse(Native.canvas(handle, rel)) }

    suspend fun board(rel: String): Board = io {
        // Board JSON is read field by field into Column, TaskCard and BoardTag values.
        val o = JSONObject(Native.board(handle, rel))
        // Quadro de formato mais novo que o núcleo: vazio, com a marca.
        if (o.optString("error") == "newer-format")
            // A board in a newer format returns empty columns and tasks with the third flag set,
            // so the caller can tell it apart from a board that is simply empty.
            return@io Board(emptyList(), emptyList(), true)
        val st = o.getJSONArray("statuses")
        val ta = o.getJSONArray("tasks")
        // Tag definitions are optional, and a missing array gives an empty tagDefs list.
        val michacs = o.optJSONArray("tags") ?: JSONArray()
        Board(
            List(st.length()) {
                val c = st.getJSONObject(it)
                Column(c.getInt("id"), c.getString("name"), c.optString("color"), c.optBoolean("done"))
            },
            List(ta.length()) {
                val t = ta.getJSONObject(it)
                // Every task must carry a checklist array, even an empty one; getJSONArray throws
                // when it is absent. Assignees and deps fall back to empty lists.
                val cl = t.getJSONArray("checklist")
                val asg = t.optJSONArray("assignees")
                TaskCard(
                    t.getInt("id"), t.getString("title"), t.getInt("status"),
                    t.optString("due"),
                    List(cl.length()) { i ->
                        val c = cl.getJSONObject(i)
                        CheckItem(c.getString("text"), c.getBoolean("done"))
                    },
                    t.optString("files"),
                    t.optInt("priority"),
                    tags = List(t.optJSONArray("tags")?.length() ?: 0) {
                        // The tags array is looked up again for each index. The list size is 0
                        // when it is absent, so this lambda only runs when it exists.
                        t.optJSONArray("tags")!!.getInt(it)
                    },
                    marker = t.optInt("marker"),
                    startDate = t.optString("start"),
                    endDate = t.optString("end"),
                    assignees = if (asg == null) emptyList() else List(asg.length()) { asg.getString(it) },
                    percent = t.optDouble("percent", 0.0),
                    recurrence = t.optString("recurrence"),
                    deps = t.optJSONArray("deps").let { d ->
                        if (d == null) emptyList() else List(d.length()) { d.getInt(it) }
                    },
                    note = t.optString("note"),
                    estimate = t.optDouble("effort", 0.0),
                    notePath = t.optString("notePath"),
                    guid = t.optString("guid"),
                )
            },
            tagDefs = List(michacs.length()) {
                val t = michacs.getJSONObject(it)
                BoardTag(t.getInt("id"), t.getString("name"), t.optString("color"))
            },
        )
    }

    /** Propriedades do frontmatter da nota. */
    suspend fun noteProps(rel: String): List<NoteProp> = io {
        // The reply must contain a props array; a missing one throws JSONException.
        val a = JSONObject(Native.noteProps(handle, rel)).getJSONArray("props")
        List(a.length()) {
            val p = a.getJSONObject(it)
            val items = p.optJSONArray("items")
            NoteProp(
                p.getString("key"), p.optString("value"),
                if (items == null) emptyList() else List(items.length()) { i -> items.getString(i) },
                p.optBoolean("nested"), p.optString("kind"),
            )
        }
    }

    /** Aplica as alterações nas propriedades, na ordem dada. */
    suspend fun applyProps(rel: String, ops: List<PropOp>) {
        io {
            val a = JSONArray()
            // All ops go into one array in list order and reach the core in a single call:
            // SetValue becomes set with a value, SetList becomes list with items, and Remove
            // carries only the key.
            for (op in ops) a.put(when (op) {
                is PropOp.SetValue -> JSONObject().put("op", "set").put("key", op.key).put("value", op.value)
                is PropOp.SetList -> JSONObject().put("op", "list").put("key", op.key)
                    .put("items", JSONArray(op.items))
                is PropOp.Remove -> JSONObject().put("op", "remove").put("key", op.key)
            })
            Native.notePropsApply(handle, rel, a.toString())
        }
    }

    suspend fun moveTask(rel: String, id: Int, status: Int): Int = io {
        // This and the task edits below pass straight to the core and return its integer result
        // unchanged; unlike toggleTask, they do not wait for pending note writes.
        Native.taskSetStatus(handle, rel, id, status)
    }

    suspend fun checkTask(rel: String, id: Int, item: Int, done: Boolean): Int = io {
        Native.taskCheck(handle, rel, id, item, done)
    }

    suspend fun renameTask(rel: String, id: Int, title: String): Int = io {
        Native.taskRename(handle, rel, id, title)
    }

    suspend fun createTask(rel: String, title: String, status: Int): Int = io {
        Native.taskCreate(handle, rel, title, status)
    }

    suspend fun setTaskDue(rel: String, id: Int, iso: String): Int = io {
        Native.taskSetDue(handle, rel, id, iso)
    }

    suspend fun setTaskPriority(rel: String, id: Int, priority: Int): Int = io {
        Native.taskSetPriority(handle, rel, id, priority)
    }

    suspend fun setTaskRecurrence(rel: String, id: Int, rule: String): Int = io {
        Native.taskSetRecurrence(handle, rel, id, rule)
    }

    suspend fun archiveTask(rel: String, id: Int): Int = io {
        // Always passes true as the last argument.
        Native.taskArchive(handle, rel, id, true)
    }

    suspend fun deleteTask(rel: String, id: Int): Int = io {
        Native.taskDelete(handle, rel, id)
    }

    suspend fun editChecklist(rel: String, id: Int, item: Int, text: String): Int = io {
        Native.taskChecklistEdit(handle, rel, id, item, text)
    }

    /** Cria o quadro em [rel] com as colunas iniciais. */
    suspend fun createBoard(rel: String, columns: List<String>): Int = io {
        // The column names are sent as a JSON array string in the given order.
        Native.boardCreate(handle, rel, JSONArray(columns).toString())
    }

    /** Linha de tarefa da captura rápida, com o prazo que o núcleo achar
     *  no texto (relativo a hoje). */
    suspend fun quickTaskLine(text: String): String = io {
        // Today is taken from the device's default time zone and sent as yyyy-MM-dd, so a relative
        // phrase in the text is resolved against the local date.
        CaptureEntry.taskLine(Native.pinDue(text.toByteArray(Charsets.UTF_8), LocalDate.now().toString()))
    }

    /** Tarefas abertas do cofre, até [limit]; o total conta todas. */
    suspend fun openTasks(limit: Int = 200): OpenTasks = io {
        // total comes from the core's total field and can be larger than the returned list, which
        // is bounded by limit.
        val o = JSONObject(Native.openTasks(handle, LocalDate.now().toString(), limit))
        val arr = o.getJSONArray("tasks")
        OpenTasks(
            o.getInt("total"),
            List(arr.length()) {
                val t = arr.getJSONObject(it)
                NoteTodo(t.getString("path"), t.getInt("line"), t.getString("title"), t.optString("due"))
            },
        )
    }

    suspend fun search(query: String, filters: SearchFilters = SearchFilters()): List<Hit> = io {
        // The filters are resolved against today's date into a map, sent as a JSON string, and
        // results are capped at 200 hits.
        val fields = JSONObject(filters.fields(LocalDate.now())).toString()
        val a = JSONArray(Native.searchFiltered(handle, query, fields, 200))
        List(a.length()) {
            val o = a.getJSONObject(it)
            Hit(o.getString("path"), o.getInt("line"), o.getString("text"))
        }
    }

    /** Consulta uma base na visão pedida: visões, colunas e linhas. */
    suspend fun baseQuery(rel: String, view: String): BaseResult = io {
        val o = JSONObject(Native.baseQuery(handle, rel, view, 500))
        // An error key turns into an IllegalStateException whose message is the core's error text.
        if (o.has("error")) error(o.getString("error"))
        val viewsArr = o.getJSONArray("views")
        val colsArr = o.getJSONArray("columns")
        BaseResult(
            List(viewsArr.length()) { i ->
                val v = viewsArr.getJSONObject(i)
                BaseView(v.getString("id"), v.optString("name"), v.optString("layout"))
            },
            o.optString("active"),
            List(colsArr.length()) { i -> baseColumnOf(colsArr.getJSONObject(i)) },
            run {
            val ra = o.getJSONArray("rows")
            List(ra.length()) { i ->
                val r = ra.getJSONObject(i)
                val ca = r.getJSONArray("cells")
                // The card values are optional, and when absent the row gets an empty card list.
                val ka = r.optJSONArray("card")
                BaseRow(r.getString("path"), r.optString("title"),
                    List(ca.length()) { j -> ca.optString(j) },
                    if (ka == null) emptyList()
                        else List(ka.length()) { j -> ka.optString(j) },
                    r.optString("cover"),
                    r.optString("group"),
                    r.optString("date"),
                    r.optString("end"))
                }
            },
            o.optBoolean("truncated"),
            o.optString("layout"),
            o.optJSONArray("cardColumns")
                ?.let { ff -> List(ff.length()) { i ->
                    val c = ff.getJSONObject(i)
                    BaseColumn(c.getString("field"), c.optString("label"))
                } } ?: emptyList(),
            o.optJSONArray("groups")
                ?.let { g -> List(g.length()) { j -> g.optString(j) } }
                ?: emptyList(),
            o.optString("groupField"),
            o.optString("dateLabel"),
            o.optString("endField"),
        )
    }

    /**
     * Builds one column description from the core's JSON.
     */
    private fun baseColumnOf(o: JSONObject): BaseColumn {
        fun mapa(key: String): Map<String, String> {
            // A missing tones or labels object gives an empty map; otherwise every key maps to its
            // optString value.
            val m = o.optJSONObject(key) ?: return emptyMap()
            return m.keys().asSequence().associateWith { k -> m.optString(k) }
        }
        val opts = o.optJSONArray("options")
        // kind defaults to text, and readOnly defaults to true, so a column is editable only when
        // the core explicitly sends readOnly false.
        return BaseColumn(o.getString("field"), o.optString("label"), o.optString("kind", "text"),
            o.optBoolean("readOnly", true),
            if (opts == null) emptyList()
            else List(opts.length()) { j -> opts.optString(j) },
            mapa("tones"),
            mapa("labels"))
    }

    /** Grava uma célula editada de volta no frontmatter da nota via núcleo. */
    suspend fun baseSetCell(relNote: String, field: String, value: String) {
        io {
            // The core's result is ignored.
            Native.baseSetCell(handle, relNote, field, value)
        }
    }

    suspend fun flashDue(): List<FlashCard> = io {
        // The current instant is truncated to whole seconds before it is formatted as UTF
        // ISO-8601; a time with milliseconds reaches the core without them. At most 300 due cards
        // are requested, with labels in Portuguese when the device language is pt.
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        val a = JSONObject(Native.flashDue(handle, now, 300, portugues)).getJSONArray("cards")
        List(a.length()) {
            val c = a.getJSONObject(it)
            val iv = c.getJSONArray("intervals")
            FlashCard(
                c.getString("note"), c.optString("title"), c.getString("card"),
                c.getString("q"), c.getString("a"),
                List(iv.length()) { j -> iv.getInt(j) },
            )
        }
    }

    /** Registra a resposta dada ao cartão. */
    suspend fun flashAnswer(card: FlashCard, grade: Int): Int = io {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        // Also passes replica, the value Spaces.replica returned when the vault was opened.
        Native.flashAnswer(handle, card.note, card.id, grade, now, replica, portugues)
    }

    /** Intervalos de cada resposta do cartão; vazio se o núcleo não os dá. */
    suspend fun flashIntervals(card: FlashCard): List<Int> = io {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        // When the reply has no intervals array, the lambda returns early with an empty list.
        val a = JSONObject(Native.flashIntervals(handle, card.note, card.id, now, portugues)).optJSONArray("intervals") ?: return@io emptyList()
        List(a.length()) { a.getInt(it) }
    }

    /** Lembretes a disparar agora e os próximos, dado o que já foi notificado. */
    suspend fun reminders(now: LocalDateTime, notifiedJson: String): ReminderCheck = io {
        // Local date and time go to the core to minute precision, with no seconds or zone, for
        // example 09:30 rather than 09:30:15.
        val nowIso = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
        val out = JSONObject(Native.reminders(handle, nowIso,
            notifiedJson, 30))
        fun leia(key: String) = out.getJSONArray(key).let { a ->
            List(a.length()) {
                val r = a.getJSONObject(it)
                Reminder(
                    r.getString("key"), r.getString("title"),
                    r.optString("board"),
                    r.getString("due"), r.optString("time"), r.optString("path"),
                )
            }
        }
        // The updated notified array comes back as a JSON string, for the caller to keep and pass
        // in as notifiedJson on the next check.
        ReminderCheck(leia("notify"), out.getJSONArray("notified").toString(), leia("upcoming"))
    }

    // ---- git ----------------------------------------------------------

    private fun syncResult(json: String): SyncResult = parseSync(json)

    suspend fun testClone(url: String, dir: String): SyncResult = io {
        // Uses no handle and empty credentials, so it does not depend on the vault being open.
        syncResult(Native.gitClone(url, dir, "", ""))
    }

    suspend fun gitInfo(): GitInfo = io { GitInfo.parse(Native.gitInfo(handle)) }

    fun setEditing(rel: String) {
        // Runs on the caller's thread and outside gitLock; the fechado check only skips the call
        // once close has marked the vault.
        if (!fechado) Native.setEditing(handle, rel)
    }

    suspend fun gitSetAuthor(name: String, email: String): Int = io {
        // Name and email are trimmed before they are stored.
        Native.gitSetAuthor(handle, name.trim(), email.trim())
    }

    suspend fun gitConnect(context: Context, url: String): SyncResult {
        return gitLock.withLock {
            // After close the result is a fixed not-a-repo failure with empty lists, and the
            // handle is never touched.
            if (fechado) return@withLock SyncResult(false, "not-a-repo", "", false, 0, false, emptyList())
            val clean = url.trim()
            val res = io {
                // Credentials are looked up for the trimmed URL inside io, because Accounts may do
                // blocking work.
                val (user, token) = Accounts.credentialsFor(context, clean)
                syncResult(Native.gitConnect(handle, clean, user, token))
            }
            // The remote is stored for this space only when the core reports success.
            if (res.ok) Spaces.setRemote(context, id, clean)
            res
        }
    }

    suspend fun gitSync(context: Context, keepPath: String = ""): SyncResult {
        val kind = SyncKind.Git
        // The running mark is set before gitLock is acquired, so time spent waiting for another
        // git call counts as running. The finally block clears it even when the sync throws or is
        // cancelled.
        SyncRunning.started(kind)
        try {
            return gitSyncLocked(context, keepPath)
        } finally {
            SyncRunning.finished(kind)
        }
    }

    private suspend fun gitSyncLocked(context: Context, keepPath: String): SyncResult {
        return gitLock.withLock {
            if (fechado) return@withLock SyncResult(false, "not-a-repo", "", false, 0, false, emptyList())
            // Git info is read first, because the remote it reports chooses both the author
            // account and the credentials.
            val info = io { GitInfo.parse(Native.gitInfo(handle)) }
            // Repositório sem autor: usa o da conta do remoto, se houver.
            if (info.repo && info.authorName.isEmpty() && info.authorEmail.isEmpty()) {
                Accounts.authorFor(context, info.remote)?.let { (name, email) ->
                    io { runCatching { Native.gitSetAuthor(handle, name, email) } }
                }
            }
            io {
                val (user, token) = Accounts.credentialsFor(context, info.remote)
                // The commit, merge and side-label texts come from string resources, so they
                // follow the device language; keepPath is passed through unchanged.
                val result = syncResult(Native.gitSync(handle, user, token,
                    context.getString(R.string.git_save_message),
                    context.getString(R.string.git_merge_message),
                    context.getString(R.string.git_side_label), keepPath))
                // The result is logged under this vault's id before it is returned, including
                // failed results.
                SyncLog.record(context, id, result)
                result
            }
        }
    }

    // ---- arquivos e lixeira --------------------------------------------

    suspend fun rename(fromRel: String, toRel: String) {
        // Waiting for every pending write first keeps a queued save from landing on the old path
        // after it has moved.
        NoteWrites.awaitAll()
        io { Native.pathRename(handle, fromRel, toRel) }
    }

    suspend fun delete(rel: String) {
        NoteWrites.awaitAll()
        io { Native.pathDelete(handle, rel) }
    }

    /** Move para a lixeira; devolve o id do item. */
    suspend fun trash(rel: String): String {
        NoteWrites.awaitAll()
        return io {
            // Returns an empty string when the core's reply has no id.
            JSONObject(Native.pathTrash(handle, rel, trashDir.absolutePath)).optString("id")
        }
    }

    suspend fun trashList(): List<TrashItem> = io {
        // When the trash directory does not exist, this returns an empty list without calling the
        // core.
        if (!trashDir.isDirectory) return@io emptyList()
        val a = JSONArray(Native.trashList(handle, trashDir.absolutePath))
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            TrashItem(o.getString("id"), o.getString("path"), o.optBoolean("dir"), o.optLong("deletedAt"))
        }
    }

    /** Restaura da lixeira; devolve o caminho restaurado. */
    suspend fun restore(id: String): String = io {
        // The reply must contain path; a missing one throws JSONException.
        JSONObject(Native.trashRestore(handle, trashDir.absolutePath, id)).getString("path")
    }

    suspend fun purgeTrash(id: String = "", before: Long = Long.MAX_VALUE): Int = io {
        // Returns 0 without calling the core when the trash directory does not exist.
        if (!trashDir.isDirectory) 0
        else Native.trashPurge(handle, trashDir.absolutePath, id, before)
    }

    suspend fun makeDir(rel: String): Int = io { Native.makeDir(handle, rel) }

    suspend fun toggleTask(rel: String, line: Int): Boolean {
        // Waits only for this note's pending writes, using the same key as writeKey, so the core
        // toggles the line in saved text. The result is true only when the core returns exactly 1.
        NoteWrites.await(writeKey(rel))
        return io { Native.taskToggle(handle, rel, line) } == 1
    }

    suspend fun close() {
        // Holding gitLock lets a running connect or sync finish before the handle is released.
        // fechado is set and aberto cleared before vaultClose, and aberto is cleared only when it
        // points to this very instance.
        gitLock.withLock {
            io {
                fechado = true
                if (aberto === this) aberto = null
                Native.vaultClose(handle)
            }
        }
    }

    suspend fun recordFiles(relBundle: String, key: String): List<String> = io {
        // An empty key returns an empty list without calling the core.
        if (key.isEmpty()) return@io emptyList()
        val a = JSONArray(Native.recordFiles(handle, relBundle, key))
        List(a.length()) { a.getString(it) }
    }

    // ---- tabelas --------------------------------------------------------

    suspend fun tableDoc(rel: String): TableDoc = io {
        val o = JSONObject(Native.tableOpen(handle, rel))
        if (o.optString("error") == "newer-format")
            // The newer-format case mirrors board: empty columns and rows, with the flag set.
            return@io TableDoc(emptyList(), emptyList(), true)
        val cols = o.getJSONArray("columns")
        val rows = o.getJSONArray("rows")
        TableDoc(
            List(cols.length()) {
                val c = cols.getJSONObject(it)
                val opts = c.getJSONArray("options")
                TableColumn(
                    c.getString("id"), c.getString("name"), c.getString("type"),
                    c.getBoolean("editable"), List(opts.length()) { i -> opts.getString(i) },
                )
            },
            List(rows.length()) {
                val r = rows.getJSONObject(it)
                val cells = r.getJSONObject("cells")
                // LinkedHashMap keeps the cells in the order cells.keys() yields them. Each value
                // pairs the raw v, or null when v is absent, with the display text t.
                val map = LinkedHashMap<String, Pair<Any?, String>>()
                for (k in cells.keys()) {
                    val c = cells.getJSONObject(k)
                    map[k] = (if (c.has("v")) c.get("v") else null) to c.optString("t")
                }
                TableRecord(r.getString("id"), map)
            },
        )
    }

    suspend fun tableSet(rel: String, rowId: String, colId: String, text: String): Int = io {
        // The cell text goes to the core as UTF-8 bytes.
        Native.tableSet(handle, rel, rowId, colId, text.toByteArray(Charsets.UTF_8))
    }

    suspend fun tableAddRow(rel: String): String = io { Native.tableAddRow(handle, rel) }

    suspend fun tableReveal(rel: String, rowId: String, colId: String, passphrase: String): String = io {
        // The passphrase is sent as UTF-8 bytes, and the revealed string is returned unchanged.
        Native.tableReveal(handle, rel, rowId, colId, passphrase.toByteArray(Charsets.UTF_8))
    }

    suspend fun delimited(rel: String): DelimitedTable = io {
        // At most 2000 rows are requested, and truncated tells whether more exist.
        val o = JSONObject(Native.tableDelimited(handle, rel, 2000))
        val cols = o.getJSONArray("columns")
        val rows = o.getJSONArray("rows")
        DelimitedTable(
            List(cols.length()) { cols.getString(it) },
            List(rows.length()) {
                val r = rows.getJSONArray(it)
                List(r.length()) { j -> r.getString(j) }
            },
            o.optBoolean("truncated"),
        )
    }

    // ---- notas diárias -------------------------------------------------

    suspend fun todayNote(): String = dailyNote(LocalDate.now())

    suspend fun dailyNote(date: LocalDate): String = io {
        // The date is sent as yyyy-MM-dd from LocalDate.toString.
        Native.dailyNote(handle, date.toString())
    }

    /** Dias do mês que têm nota diária. */
    suspend fun dailyMonth(month: YearMonth): Set<Int> = io {
        // The month is sent as yyyy-MM, and the reply's day numbers are collected into a set, so
        // duplicates collapse.
        val a = JSONArray(Native.dailyMonth(handle, month.toString()))
        (0 until a.length()).map { a.getInt(it) }.toSet()
    }

    /** Anterior e seguinte da nota diária; null se [rel] não é diária. */
    suspend fun dailyNeighbors(rel: String): DailyNeighbors? = io {
        val o = JSONObject(Native.dailyNeighbors(handle, rel))
        // A reply without a date marks a note that is not a daily note and yields null; a missing
        // prev or next becomes an empty string.
        if (!o.has("date")) null
        else DailyNeighbors(o.optString("prev"), o.optString("next"))
    }

    suspend fun setDailyFolder(folder: String): String = io {
        // The folder is normalized before it is sent, and the core's reply is both cached in
        // dailyFolder and returned.
        Native.setDailyFolder(handle, DailyFolder.normalize(folder)).also { dailyFolder = it }
    }

    suspend fun linkHeadings(from: String, target: String): List<LinkHeading> = io {
        // Lists the headings of target as seen from the note at from, each with its level and
        // text.
        val a = JSONArray(Native.linkHeadings(handle, from, target))
        List(a.length()) {
            val o = a.getJSONObject(it)
            LinkHeading(o.getInt("level"), o.getString("text"))
        }
    }

    // ---- captura, anexos e importação ---------------------------------

    suspend fun capture(text: String) {
        io {
            // The text is sent as UTF-8 bytes, and the core's result is ignored.
            Native.capture(handle, text.toByteArray(Charsets.UTF_8))
        }
    }

    suspend fun appendToNote(relPath: String, text: String) {
        io {
            // Sends the text as UTF-8 bytes to be appended to the note at relPath; the result is
            // ignored.
            Native.noteAppend(handle, relPath, text.toByteArray(Charsets.UTF_8))
        }
    }

    suspend fun captureFile(input: InputStream, name: String): String = io {
        // The stream is copied to a temp file, with a 64 MiB cap, before the core reads it by
        // path. Going over the cap throws too-large, and finally deletes the temp file on success
        // or failure.
        val tmp = File.createTempFile("ralvaza-share", ".bin")
        try {
            if (copyCapped(input, tmp, 67108864L) < 0L) throw RuntimeException("too-large")
            Native.captureFile(handle, tmp.absolutePath, name)
        } finally {
            tmp.delete()
        }
    }

    suspend fun attachFile(noteRel: String, input: InputStream, name: String): Attachment = io {
        val tmp = File.createTempFile("ralvaza-attach", ".bin")
        try {
            // Uses the same 64 MiB cap as captureFile. The reply must contain path and markdown,
            // while image defaults to false.
            if (copyCapped(input, tmp, 67108864L) < 0L) throw RuntimeException("too-large")
            val o = JSONObject(Native.attachFile(handle, noteRel, tmp.absolutePath, name))
            Attachment(o.getString("path"), o.getString("markdown"), o.optBoolean("image"))
        } finally {
            tmp.delete()
        }
    }

    suspend fun htmlToMarkdown(html: String): String = io {
        // Does not use the handle, so it does not depend on this vault's state.
        Native.htmlToMarkdown(html.toByteArray(Charsets.UTF_8))
    }

    suspend fun exportZip(output: OutputStream): Int {
        // Pending writes are flushed first, so the zip holds saved content; the zip is built from
        // the files on disk under root.
        NoteWrites.awaitAll()
        return io { zipFolder(root, output) }
    }

    suspend fun templates(): List<Template> = io {
        val a = JSONArray(Native.templates(handle))
        List(a.length()) {
            val o = a.getJSONObject(it)
            Template(o.getString("key"), o.getString("name"), o.optString("description"))
        }
    }

    suspend fun fromTemplate(key: String, relPath: String, title: String, answers: List<String>) {
        io {
            // The answers are sent as a JSON array in the order the fields were asked.
            Native.noteFromTemplate(handle, key, relPath, title, JSONArray(answers).toString())
        }
    }

    suspend fun applyTemplate(key: String, relPath: String, answers: List<String>) {
        io {
            // Answers are sent as a JSON array in field order, like fromTemplate, but for a note
            // that already exists at relPath.
            Native.noteApplyTemplate(handle, key, relPath, JSONArray(answers).toString())
        }
    }

    suspend fun templateFields(key: String, title: String, bodyOnly: Boolean): List<TemplateField> = io {
        // Each field must carry an options array, even an empty one.
        val a = JSONArray(Native.templateFields(handle, key, title, bodyOnly))
        List(a.length()) {
            val o = a.getJSONObject(it)
            val opts = o.getJSONArray("options")
            TemplateField(o.getString("label"), List(opts.length()) { i -> opts.getString(i) })
        }
    }

    suspend fun importZip(input: InputStream): ZipImport {
        NoteWrites.awaitAll()
        return io {
            val tmp = File.createTempFile("ralvaza-import", ".zip")
            try {
                // The stream is copied in full to a temp file, with no cap at this step, because
                // ZipFile needs random access to the archive.
                FileOutputStream(tmp).use { input.copyTo(it) }
                val result = importZipFile(tmp)
                // Reabre o núcleo para que ele veja os arquivos importados.
                val fresh = Native.vaultOpen(root.absolutePath)
                val old = handle
                handle = fresh
                Native.vaultClose(old)
                result
            } finally {
                tmp.delete()
            }
        }
    }

    /** Extrai o zip no cofre: pula lixo do macOS, o `.git` e caminhos que
     *  escapam da raiz; renomeia em colisão; limita 64 MiB por arquivo e
     *  2 GiB no total. */
    private fun importZipFile(zipFile: File): ZipImport {
        // Extracts the archive and counts files imported, renamed and rejected for size.
        val base = root.canonicalFile
        ZipFile(zipFile).use { zip ->
            val entries = zip.entries().asSequence().filter { !it.isDirectory }.toList()
            val prefix = ZipImportRules.commonRoot(entries.map { it.name })
            var imported = 0
            var renamed = 0
            var skipped = 0
            var total = 0L
            for (entry in entries) {
                val name = entry.name
                // This test uses the full entry name, before the prefix is stripped.
                if (name.startsWith("__MACOSX/")) continue
                val rel = entry.name.removePrefix(prefix)
                // Skips an entry that is the stripped prefix itself, files whose last segment
                // starts with ._, and anything inside the git directory.
                if (rel.isEmpty() || rel.substringAfterLast('/').startsWith("._") ||
                    ZipImportRules.insideGit(rel)) continue
                val dest = File(base, rel).canonicalFile
                // An entry such as ../x.md canonicalizes outside the vault and is skipped
                // silently, without being counted in skipped.
                if (!dest.path.startsWith(base.path + File.separator)) continue
                val parent = dest.parentFile ?: continue
                // room is what is left of the 2 GiB total. ZipEntry.size is -1 when unknown, so an
                // unknown size passes this check and the capped copy below enforces the limits
                // instead.
                val room = 2147483648L - total
                if (entry.size > 67108864L || entry.size > room) {
                    skipped++
                    continue
                }
                parent.mkdirs()
                // freeName is asked for a name not yet taken in the parent, so an existing file is
                // never overwritten.
                val free = ZipImportRules.freeName(dest.name) { File(parent, it).exists() }
                val out = File(parent, free)
                // The copy is capped at the smaller of 64 MiB and room, so a lying or unknown size
                // cannot go past either limit.
                val copied = zip.getInputStream(entry).use { copyCapped(it, out, minOf(67108864L, room)) }
                if (copied < 0L) {
                    // Exceeding the cap leaves a partial file, so it is deleted and the entry
                    // counted as skipped.
                    out.delete()
                    skipped++
                    continue
                }
                total += copied
                // The rename count compares the final name with the one the archive asked for.
                if (out.name != dest.name) renamed++
                imported++
            }
            // skipped counts only size rejections; filtered or escaping entries are left out of
            // all three counts.
            return ZipImport(imported, renamed, skipped)
        }
    }

    /** Copia até [limit] bytes; -1 se a entrada passa disso. */
    private fun copyCapped(input: InputStream, dest: File, limit: Long): Long {
        // The count is checked before each write, so a chunk that crosses the limit is never
        // written. With a limit of 100000 and two full 65536-byte reads, the second read brings
        // copied to 131072 and the method returns -1 with 65536 bytes on disk, leaving the partial
        // file for the caller to delete.
        val buf = ByteArray(65536)
        FileOutputStream(dest).use { out ->
            var copied = 0L
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                copied += read
                if (copied > limit) return -1L
                out.write(buf, 0, read)
            }
            return copied
        }
    }

    /** O arquivo em [relPath], só se existe e fica dentro do cofre. */
    fun file(relPath: String): File? {
        // Canonical paths resolve .. and symlinks before the prefix check. The result is null for
        // anything outside root, for root itself, for directories and for missing paths.
        val base = root.canonicalFile
        val f = File(base, relPath).canonicalFile
        return if (!f.path.startsWith(base.path + File.separator) || !f.isFile) null else f
    }

    /**
     * Every core call in this class goes through here, so the blocking JNI and file work stays off
     * the caller's dispatcher.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    companion object {
        const val SITE = "https://app.example"
        const val WELCOME = "RalvaZa.md"

        /**
         * The currently open vault; close clears it only when it is the instance being closed.
         */
        @Volatile internal var aberto: Vault? = null
        /**
         * Set only after every check passes, so a failed init is retried on the next call.
         */
        @Volatile private var initialized = false
        internal val initLock = Any()

        /** Vão a toda renderização de nota (ver comCartoes). */
        @Volatile var embedCanvas: String = ""
        @Volatile var embedBase: String = ""

        /**
         * The embed values are read when each render builds its options, so changing them affects
         * the next render.
         */
        private fun JSONObject.comCartoes(): JSONObject =
            put("embedCanvas", embedCanvas).put("embedBase", embedBase)

        /** Carrega o núcleo uma vez e confere a versão da API dele. */
        internal fun ensureInit(context: Context) {
            // Guarding with initLock keeps two threads from loading and initializing the core at
            // the same time.
            synchronized(initLock) {
                if (initialized) return
                // A library that fails to link reports version -1, so the user sees the localized
                // mismatch message instead of a raw UnsatisfiedLinkError.
                val apiVersion = try {
                    Native.apiVersion()
                } catch (e: UnsatisfiedLinkError) {
                    -1
                }
                // check throws IllegalStateException unless the core reports exactly the version
                // this code was built against, 27.
                check(apiVersion == 27) {
                    context.getString(R.string.core_version_mismatch, apiVersion, 27)
                }
                // The core gets the system font directory and the app's native library directory,
                // and any nonzero return aborts init.
                check(Native.init("/system/fonts", context.applicationInfo.nativeLibraryDir) == 0) {
                    "o núcleo não iniciou"
                }
                // A tag pattern that fails to load or compile leaves tagRegex null, without
                // aborting init.
                MarkdownHighlight.tagRegex = runCatching { TagSyntax.regex(Native.tagPattern()) }.getOrNull()
                initialized = true
            }
        }

        suspend fun isEmpty(v: Vault): Boolean = withContext(Dispatchers.IO) {
            // A vault counts as empty when listing its root directory returns no entries.
            v.list("").isEmpty()
        }

        suspend fun seedWelcome(context: Context, v: Vault) {
            withContext(Dispatchers.IO) {
                // writeText replaces any existing file with the same name.
                File(v.root, WELCOME).writeText(welcomeText(context))
            }
        }

        /**
         * Clones a remote into a new space and returns the space together with the clone result.
         */
        suspend fun cloneSpace(context: Context, url: String, name: String, user: String, token: String,
                authorName: String = "", authorEmail: String = ""): Pair<Space, SyncResult> =
            withContext(Dispatchers.IO) {
                ensureInit(context)
                val space = Spaces.add(context, name)
                val dir = Spaces.dir(context, space.id)
                // The space is created first, so the clone has a directory to write into.
                val result = parseSync(Native.gitClone(url, dir.absolutePath, user, token))
                if (result.ok) {
                    // The remote is saved only on success, and an author is stored only when the
                    // caller gave a name or email.
                    Spaces.setRemote(context, dir.name, url)
                    if (authorName.isNotBlank() || authorEmail.isNotBlank()) {
                        // The author is set through a temporary handle that finally closes even
                        // when gitSetAuthor throws.
                        val h = Native.vaultOpen(dir.absolutePath)
                        try {
                            Native.gitSetAuthor(h, authorName.trim(), authorEmail.trim())
                        } finally {
                            Native.vaultClose(h)
                        }
                    }
                }
                space to result
            }

        suspend fun gitInfoAt(context: Context, space: Space): GitInfo = withContext(Dispatchers.IO) {
            // Opens a temporary vault just to read git info, and finally closes it even when the
            // read fails. It is not registered as aberto, so closing it leaves the open vault alone.
            ensureInit(context)
            val v = Spaces.dir(context, space.id).let { Vault(it, Native.vaultOpen(it.absolutePath), "") }
            try {
                v.gitInfo()
            } finally {
                v.close()
            }
        }

        /** Sincroniza um espaço que não está aberto. */
        suspend fun syncClosed(context: Context, space: Space): SyncResult = withContext(Dispatchers.IO) {
            // The temporary vault goes through the normal gitSync path, including the running mark
            // and the log, and is closed in finally. Like gitInfoAt's, it is not registered as aberto.
            ensureInit(context)
            val v = Spaces.dir(context, space.id).let { Vault(it, Native.vaultOpen(it.absolutePath), "") }
            try {
                v.gitSync(context)
            } finally {
                v.close()
            }
        }

        /**
         * Every field is optional: a missing one becomes false, an empty string, 0 or an empty
         * list, so a reply without ok reads as failure.
         */
        internal fun parseSync(json: String): SyncResult {
            val o = JSONObject(json)
            val copies = o.optJSONArray("copies") ?: JSONArray()
            val large = o.optJSONArray("skippedLarge") ?: JSONArray()
            val secret = o.optJSONArray("skippedSecret") ?: JSONArray()
            return SyncResult(
                o.optBoolean("ok"), o.optString("errorCode"), o.optString("error"),
                o.optBoolean("committed"), o.optInt("received"), o.optBoolean("pushed"),
                List(copies.length()) { copies.getString(it) },
                List(large.length()) { large.getString(it) },
                List(secret.length()) { secret.getString(it) },
            )
        }

        /** A nota de boas-vindas, nas strings do aparelho. */
        internal fun welcomeText(context: Context): String {
            // Builds the welcome note from localized strings.
            fun t(id: Int): String = context.getString(id)
            // The lines are joined with a newline, and the trailing empty element makes the note
            // end with one. The escaped dollar signs keep the math block literal instead of string
            // templates.
            return listOf(
                "# RalvaZa", "",
                t(R.string.welcome_body), "",
                "[" + t(R.string.welcome_desktop) + "]($SITE)", "",
                "## " + t(R.string.welcome_tasks), "",
                "- [x] " + t(R.string.welcome_task_done),
                "- [ ] " + t(R.string.welcome_task_open), "",
                "## " + t(R.string.welcome_lists), "",
                "1. " + t(R.string.welcome_list_1),
                "2. " + t(R.string.welcome_list_2),
                "3. " + t(R.string.welcome_list_3), "",
                "## " + t(R.string.welcome_code), "", "```python", "def greet(name):",
                "    return f\"Hello, {name}!\"", "```", "", "## " + t(R.string.welcome_math),
                "", "\$\$\\int_0^1 x^2\\,dx = \\frac{1}{3}\$\$", "",
                "## " + t(R.string.welcome_diagrams), "", "```mermaid", "graph TD",
                "A[" + t(R.string.welcome_phone) + "] --> B[" + t(R.string.welcome_core) + "]",
                "B --> C[" + t(R.string.welcome_computer) + "]", "```", "",
                t(R.string.welcome_edit_hint), "",
                "[" + t(R.string.help) + "](" + helpUrl(t(R.string.help_page), "comecar") + ")", "",
            ).joinToString("\n")
        }
    }
}
