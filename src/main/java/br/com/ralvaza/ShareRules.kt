/*
 * Routes shared subject and text either to one line for today's note or to a new named note. Short
 * single-line content, or a lone URL of any length, becomes a Daily line that joins title and body
 * with " — ". Multiline or longer content becomes a NewNote.
 */
package br.com.ralvaza

/** Regra pura do compartilhamento: o que entra como linha na nota de hoje e o que vira nota nova. */
object ShareRules {
    const val SHORT_MAX = 280

    sealed interface Target
    /** Uma linha só, para a nota de hoje. */
    data class Daily(val line: String) : Target
    data class NewNote(val name: String, val text: String) : Target

    fun route(subject: String?, text: String?, stamp: String): Target? {
        val body = text?.trim().orEmpty()
        var title = subject?.trim().orEmpty()
        // A subject that repeats the start of the body is dropped; "Foo" with "Foo bar" yields
        // Daily("Foo bar").
        if (title.isNotEmpty() && body.startsWith(title)) title = ""
        if (body.isEmpty() && title.isEmpty()) return null
        val multiline = body.contains('\n')
        // Uma URL solta vira linha, mesmo que passe do limite
        val asUrl = !multiline && ' ' !in body && "://" in body
        if (!multiline && (asUrl || title.length + body.length <= SHORT_MAX)) {
            val line = listOf(title, body).filter { it.isNotEmpty() }.joinToString(" — ")
            return Daily(line)
        }
        // With no usable title, the name is suggested from the body and the stamp.
        val name = NoteName.clean(title).ifEmpty { NoteName.suggest(body, stamp) }
        return NewNote(name, body)
    }
}
