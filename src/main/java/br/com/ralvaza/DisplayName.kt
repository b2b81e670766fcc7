/*
 * Splits file names into a display name and an uppercase extension tag, picks a list headline, and
 * orders list entries. Everything runs through [of]: it drops app extensions silently, hides
 * package extensions on folders, and tags only short alphanumeric extensions that contain a
 * letter. [headline] and [foldersFirst] build on it and on [isPackage]. It is pure string work and
 * never touches the disk.
 */
package br.com.ralvaza

import java.util.ArrayList

/**
 * O nome de um arquivo para exibição: a PALAVRA PRIMEIRO, a extensão no final, como uma etiqueta
 * discreta.
 *
 * * `nota.md`         → name "nota",       tag ""
 * * `nota.lnt`        → name "nota",       tag ""
 * * `LEIAME`          → name "LEIAME",     tag ""     (sem extensão: nada inventado)
 * * `leiame.txt`      → name "leiame",     tag "TXT"
 * * a pasta `notas.lnd` → name "notas"            (o pacote ESCONDE a extensão)
 * * a pasta `fotos`        → name "fotos"
 */
object DisplayName {
    /** Extensões que NÃO viram etiqueta: são o padrão do app, e o que importa é a palavra.
     * [PACOTES] são o subconjunto que, numa pasta, marca um pacote: a extensão some do nome. */
    private val SEM_ETIQUETA = setOf("md", "markdown", "lnt", "lnd", "lnb", "lnq")

    /** Os pacotes: pasta com essa extensão é pacote-pasta e esconde a extensão. */
    private val PACOTES = setOf("lnt", "lnd", "lnb")

    /**
     * Uma extensão É etiqueta quando é CURTA: 1 a 8 caracteres alfanuméricos com ao menos uma letra.
     * Extensão longa ou só numérica (`2026-06-28.7448`) fica no nome COMPLETO, etiqueta nenhuma.
     */
    private val ETIQUETA = Regex("[A-Za-z0-9]{1,8}")

    /** `<nome-base> (<algo>)` - a forma de uma CÓPIA DE CONFLITO, como `nota (Android)`. */
    private val COPIA = Regex(".+ \\([^()]+\\)")

    /** @param fileName o nome no disco. @param isDir é PASTA? Numa pasta o que vem depois do último ponto
     * é PARTE DO NOME, exceto nos [PACOTES]. */
    fun of(fileName: String, isDir: Boolean = false): Parts {
        // O ponto ÚLTIMO separa a extensão.
        val dot = fileName.lastIndexOf('.')
        // Sem extensão, nome oculto (`.obsidian`) ou ponto no fim (`100.`): nada a separar.
        if (dot <= 0 || dot == fileName.length - 1) return Parts(fileName, "")
        // PASTA: o que vem depois do último ponto é PARTE DO NOME; só os PACOTES (lnt/lnd/lnb) escondem a extensão.
        if (isDir) return if (fileName.substring(dot + 1).lowercase(java.util.Locale.ROOT) in PACOTES)
            // A non-package folder keeps its full name, so a folder `v1.2` shows as `v1.2` and a
            // folder never gets a tag.
            Parts(fileName.substring(0, dot), "") else Parts(fileName, "")
        val ext = fileName.substring(dot + 1)
        val base = fileName.substring(0, dot)
        // Lowercasing with the ROOT locale makes the checks case-insensitive and independent of
        // the device language, so `NOTA.MD` also becomes `nota`.
        val key = ext.lowercase(java.util.Locale.ROOT)
        if (key in SEM_ETIQUETA) return Parts(base, "")
        // A etiqueta é exibida em MAIÚSCULA (`TXT`).
        if (ext.matches(ETIQUETA) && ext.any { it.isLetter() }) return Parts(base, ext.uppercase(java.util.Locale.ROOT))
        // Reached for extensions that are long, contain symbols or have no letter: `log.123` has
        // ext `123` with no letter, so the whole `log.123` stays as the name.
        return Parts(fileName, "")
    }

    /** De um caminho RELATIVO: usa só o nome depois da última `/`. */
    fun ofPath(rel: String, isDir: Boolean = false) = of(rel.substringAfterLast('/'), isDir)

    /**
     * O nome (sem a extensão) com cara de CÓPIA DE CONFLITO (`nota (Android).txt`). É pergunta de exibição:
     * nunca muda o nome no disco.
     */
    fun conflictShaped(fileName: String): Boolean {
        // Only the last extension is removed, so `nota (Android).txt` tests `nota (Android)` and
        // matches; `(Android)` alone fails because a non-empty base and a space must come before
        // the parenthesis.
        val dot = fileName.lastIndexOf('.')
        val base = if (dot > 0) fileName.substring(0, dot) else fileName
        return COPIA.matches(base)
    }

    /**
     * A LINHA PRINCIPAL da lista: o título, ou o nome quando não há título ou quando o arquivo parece
     * cópia de conflito (herdar o título do original seria mentir - o arquivo É outro). Pasta nunca conta
     * como cópia.
     *
     * @param title O título do documento ("" = sem título: aí é o nome).
     */
    fun headline(fileName: String, title: String, isDir: Boolean = false): String =
        if (title.isEmpty() || (!isDir && conflictShaped(fileName))) of(fileName, isDir).name else title

    /** A extensão é de um PACOTE ([PACOTES]). */
    fun isPackage(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase(java.util.Locale.ROOT) in PACOTES

    /** Pastas primeiro, depois arquivos - preservando a ordem dada dentro de cada grupo. Um PACOTE-pasta
     * (`notas.lnd`) entra junto dos arquivos. */
    fun foldersFirst(entries: List<Entry>): List<Entry> {
        // One pass fills two lists, so the split is stable: the given order survives inside the
        // folder group and inside the file group.
        val dirs = ArrayList<Entry>()
        val files = ArrayList<Entry>()
        for (entry in entries) {
            // Pacote é PASTA POR DENTRO, mas ARQUIVO NA LISTA.
            if (entry.isDir && !isPackage(entry.name)) dirs.add(entry) else files.add(entry)
        }
        return dirs + files
    }

    /**
     * [tag] is empty unless a short extension qualifies.
     */
    data class Parts(val name: String, val tag: String)
}
