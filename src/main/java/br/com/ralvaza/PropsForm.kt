/*
 * The pure side of the properties dialog: it turns loaded properties into editable rows, checks
 * keys, and turns the edited rows back into the operations that change only what the user
 * changed. It also saves rows as strings for rememberSaveable and gives the template form its
 * first answers. No Android types.
 */
package br.com.ralvaza

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Formulário de propriedades da nota: linhas, validação e as operações do diff. */
internal object PropsForm {

    /** Caracteres que não cabem numa chave simples do frontmatter. */
    private val PROIBIDOS = ":#[]{},&*!|>'\"%@`"

    /** Valores que o frontmatter lê como verdadeiro. */
    private val VERDADEIROS = setOf("true", "yes", "on")

    /** O tipo da propriedade, pelo `kind` do núcleo; sem ele, pela forma do valor. */
    private fun kindOf(p: NoteProp): PropKind {
        if (p.nested) return PropKind.Nested
        PropKind.entries.firstOrNull { it.name.equals(p.kind, ignoreCase = true) }?.let { return it }
        return when {
            p.items.isNotEmpty() -> PropKind.List
            p.value.lowercase() in VERDADEIROS || p.value.lowercase() == "false" -> PropKind.Checkbox
            dateOf(p.value) != null -> PropKind.Date
            p.value.toDoubleOrNull() != null -> PropKind.Number
            else -> PropKind.Text
        }
    }

    /** Uma linha por propriedade, na ordem do arquivo. */
    fun rows(props: List<NoteProp>): List<PropRow> =
        props.map { PropRow(it.key, kindOf(it), it.value, it.items) }

    /** Linha nova e vazia do tipo [kind]; a caixa começa desmarcada. */
    fun newRow(kind: PropKind): PropRow =
        PropRow("", kind, if (kind == PropKind.Checkbox) "false" else "", isNew = true)

    /**
     * As operações que levam [loaded] às [rows] editadas: remoções das linhas apagadas, escrita das
     * novas e das que mudaram. Linhas aninhadas e linhas sem mudança não geram nada.
     */
    fun ops(loaded: List<NoteProp>, rows: List<PropRow>): List<PropOp> {
        val antes = rows(loaded).associateBy { it.key }
        return rows.mapNotNull { row ->
            val key = row.key.trim()
            when {
                row.kind == PropKind.Nested -> null
                // A new row that was removed again never reached the file.
                row.removed -> if (row.isNew) null else PropOp.Remove(row.key)
                row.isNew || antes[row.key] != row ->
                    if (row.kind == PropKind.List) PropOp.SetList(key, row.items)
                    else PropOp.SetValue(key, row.value)
                else -> null
            }
        }
    }

    /** Pode gravar quando toda linha nova visível tem chave válida e única. */
    fun canSave(rows: List<PropRow>): Boolean =
        rows.withIndex().all { (i, row) ->
            !row.isNew || row.removed || keyProblem(
                row.key,
                rows.filterIndexed { j, r -> j != i && !r.removed }.map { it.key.trim() },
            ) == null
        }

    /** O problema da chave [key] diante das chaves [others]; null se não há. */
    fun keyProblem(key: String, others: List<String>): KeyProblem? {
        val k = key.trim()
        return when {
            k.isEmpty() -> KeyProblem.Empty
            k != key || k.startsWith("-") || k.any { it in PROIBIDOS || it == '\n' || it == '\t' } -> KeyProblem.Invalid
            k in others -> KeyProblem.Duplicate
            else -> null
        }
    }

    fun isChecked(value: String): Boolean = value.trim().lowercase() in VERDADEIROS

    /** Acrescenta aos [items] o que foi digitado em [draft], separado por vírgulas. */
    fun addItems(items: List<String>, draft: String): List<String> =
        items + draft.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** A data no começo de [value] (`aaaa-mm-dd`), ou null. */
    fun dateOf(value: String): LocalDate? =
        runCatching { LocalDate.parse(value.trim().take(10)) }.getOrNull()

    /** [value] com a data trocada por [date]; uma hora depois da data fica. */
    fun withDate(value: String, date: LocalDate): String {
        val v = value.trim()
        val resto = if (dateOf(v) != null) v.drop(10) else ""
        return date.toString() + resto
    }

    /** Uma resposta vazia por campo. */
    fun initialAnswers(fields: List<TemplateField>): ArrayList<String> =
        ArrayList(fields.map { "" })

    /** Cada linha como um objeto JSON, para o estado salvo. */
    fun encode(rows: List<PropRow>): ArrayList<String> =
        ArrayList(rows.map {
            JSONObject().put("key", it.key).put("kind", it.kind.name).put("value", it.value)
                .put("items", JSONArray(it.items)).put("isNew", it.isNew).put("removed", it.removed)
                .toString()
        })

    fun decode(saved: List<String>): List<PropRow> =
        saved.map {
            val o = JSONObject(it)
            val items = o.getJSONArray("items")
            PropRow(
                o.getString("key"), PropKind.valueOf(o.getString("kind")), o.getString("value"),
                List(items.length()) { i -> items.getString(i) },
                o.getBoolean("isNew"), o.getBoolean("removed"),
            )
        }
}
