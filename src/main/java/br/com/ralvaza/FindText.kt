/*
 * Finds and replaces text without Android types. matches returns the start offsets of
 * case-insensitive hits that never overlap. replaceAt and replaceAll each build a new TextEdit
 * from the old text and cursor.
 */
package br.com.ralvaza

/**
 * Logica pura da busca. Sem Android, testavel sem dispositivo.
 */
object FindText {

    /** Posicoes, em caracteres, de cada ocorrencia de [query], sem distinguir maiusculas de minusculas. */
    fun matches(text: CharSequence, query: String): List<Int> {
        if (query.isEmpty()) return emptyList()
        val s = text.toString()
        val out = ArrayList<Int>()
        var i = s.indexOf(query, startIndex = 0, ignoreCase = true)
        while (i >= 0) {
            out += i
            // Searching resumes after the whole match, so "aa" in "aaaa" gives 0 and 2, not 0, 1
            // and 2.
            i = s.indexOf(query, startIndex = i + query.length, ignoreCase = true)
        }
        return out
    }

    /** Substitui o trecho que comeca em [start], com [length] caracteres, por [by]. Devolve o cursor logo
     * apos o texto inserido. */
    fun replaceAt(e: TextEdit, start: Int, length: Int, by: String): TextEdit {
        val t = e.text
        // Both ends are clamped, so a start past the end just appends by, and f never falls before
        // s.
        val s = start.coerceIn(0, t.length)
        val f = (start + length).coerceIn(s, t.length)
        val novo = t.substring(0, s) + by + t.substring(f)
        return TextEdit(novo, s + by.length)
    }

    /**
     * Substitui todas as ocorrencias numa so passada, sem copiar o texto a cada troca. O cursor vai sendo
     * deslocado pelas trocas feitas ANTES dele, assim ele continua no mesmo ponto logico. Uma ocorrencia
     * que o engole o leva ao fim do texto inserido.
     *
     * @return o mesmo [e] quando nao ha o que trocar.
     */
    fun replaceAll(e: TextEdit, query: String, by: String): TextEdit {
        val text = e.text
        val positions = matches(text, query)
        if (positions.isEmpty()) return e
        val ini = e.start.coerceIn(0, text.length)
        val b = StringBuilder(text.length)
        var cursor = ini
        var ultimo = 0
        for (pos in positions) {
            b.append(text, ultimo, pos).append(by)
            when {
                // With the cursor at 10 and "ab" replaced by "xyz", a match at 3 ends at 5, which
                // is at or before 10, so the cursor moves to 11. A match at 9 straddles 10, so the
                // cursor jumps to the end of the inserted text. Matches at or after 10 leave it as
                // it is.
                pos + query.length <= ini -> cursor += by.length - query.length
                pos < ini -> cursor = b.length
            }
            ultimo = pos + query.length
        }
        b.append(text, ultimo, text.length)
        return TextEdit(b.toString(), cursor.coerceIn(0, b.length))
    }
}
