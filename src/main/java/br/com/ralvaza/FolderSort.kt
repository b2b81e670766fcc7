/*
 * Orders folder listing entries by the chosen mode, and maps stored key strings back to modes.
 */
package br.com.ralvaza

/**
 * A forma como a lista ordena as pastas e arquivos.
 */
enum class FolderSort(val key: String) {
    Name("nome"),
    Modified("modificado"),
    Created("criado"),
    ;

    /**
     * Pastas primeiro, depois arquivos. Pacotes contam como arquivos. Por data,
     * cada lado vai do mais recente para o mais antigo.
     */
    fun apply(list: List<Entry>): List<Entry> {
        if (this == Name) return DisplayName.foldersFirst(list)
        // Packages land with files even when isDir is true.
        val (pastas, resto) = list.partition { it.isDir && !DisplayName.isPackage(it.name) }
        // Created falls back to mtime when created is zero or negative; e.g. created=0, mtime=500
        // sorts as 500.
        val chave: (Entry) -> Long =
            if (this == Modified) {
                { it.mtime }
            } else {
                // Sem data de criação, usa a de modificação.
                { if (it.created > 0) it.created else it.mtime }
            }
        return pastas.sortedByDescending(chave) + resto.sortedByDescending(chave)
    }

    companion object {
        /**
         * A null or unknown key falls back to Name.
         */
        fun of(key: String?): FolderSort = entries.firstOrNull { it.key == key } ?: Name
    }
}
