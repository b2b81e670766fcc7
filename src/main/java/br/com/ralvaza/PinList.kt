/*
 * Runs pure list operations on pinned paths, which are kept oldest first. A pin covers its own
 * path and anything below it after a slash, which rename and forget use to carry or drop nested
 * pins.
 */
package br.com.ralvaza

/**
 * Fixados do cofre. Puro, sem Android.
 */
object PinList {
    /** Máximo de fixados; ao passar, os mais antigos saem. */
    const val MAX = 24

    /** `true` se [p] é o alvo de [rel] ou cai dentro da pasta dele. */
    private fun under(p: String, rel: String): Boolean = p == rel || p.startsWith("$rel/")

    /** Alterna o pin; ao fixar, vai pro fim. */
    fun toggle(list: List<String>, rel: String): List<String> =
        if (rel in list) list - rel else (list + rel).takeLast(MAX)

    /** Acompanha o rename: o pin e os que estão dentro dele passam para o novo caminho. */
    fun rename(list: List<String>, from: String, to: String): List<String> {
        if (from == to) return list
        // Pins que já estão em `to` (ou dentro dele) saem antes de renomear.
        val base = list.filterNot { under(it, to) }
        // Example: [a, a/b, c] renamed from a to c first drops c, then yields [c, c/b]; ab would
        // not count as under a, thanks to the slash.
        return base.map { if (under(it, from)) to + it.substring(from.length) else it }
    }

    /** Remove o pin de [rel] e de tudo dentro dele. */
    fun forget(list: List<String>, rel: String): List<String> = list.filterNot { under(it, rel) }
}
