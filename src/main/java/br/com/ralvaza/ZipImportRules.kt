/*
 * Pure rules for unpacking a zip into the vault: the single top folder every entry shares, the
 * git folder that is never imported, and a free name when the wanted one is taken.
 */
package br.com.ralvaza

/** Regras do import de zip. Puras, sem Android. */
object ZipImportRules {

    /**
     * The top folder shared by every entry, with its slash (`"Notas/"`), or `""` when the entries
     * do not all sit in one folder. macOS metadata (`__MACOSX/`) and git's folder do not count,
     * since the import skips them.
     */
    fun commonRoot(names: List<String>): String {
        val reais = names.filter { !it.startsWith("__MACOSX/") && !insideGit(it) }
        if (reais.isEmpty()) return ""
        val primeira = reais.first().substringBefore('/', "")
        if (primeira.isEmpty()) return ""
        val prefixo = "$primeira/"
        return if (reais.all { it.startsWith(prefixo) }) prefixo else ""
    }

    /** O caminho está dentro de uma pasta `.git` (ou é o próprio `.git`). */
    fun insideGit(rel: String): Boolean = rel.split('/').any { it == ".git" }

    /**
     * [name] itself when free, otherwise `base 2.ext`, `base 3.ext`… the first one [taken] does not
     * claim.
     */
    fun freeName(name: String, taken: (String) -> Boolean): String {
        if (!taken(name)) return name
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var i = 2
        while (taken("$base $i$ext")) i++
        return "$base $i$ext"
    }
}
