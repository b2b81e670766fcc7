package br.com.ralvaza

/** Mapa de conexões da nota aberta: backlinks, saída, tags e títulos (outline). */
data class NoteConnections(
    val backlinks: List<ConnectionLink>,
    val outgoing: List<ConnectionLink>,
    val tags: List<String>,
    val outline: List<OutlineEntry>,
) {
    fun isEmpty(): Boolean = backlinks.isEmpty() && outgoing.isEmpty() && tags.isEmpty() && outline.isEmpty()

    companion object {
        /** Rótulo visível de um link do mapa
         *  (título; senão o nome de exibição do destino; senão o alvo cru). */
        fun label(link: ConnectionLink): String =
            link.title.ifEmpty {
                if (link.path.isNotEmpty()) DisplayName.ofPath(link.path).name else link.target
            }

        /** JS que rola a prévia até o heading de [line] (id `ln-h-<line>`). */
        fun scrollScript(line: Int): String =
            "(function(){var e=document.getElementById('ln-h-$line');if(e)e.scrollIntoView({block:'start'});})()"

        /** Índice do primeiro caractere da linha [line] em [text], ou -1 se o
         *  texto tem menos linhas ou [line] é negativa. */
        fun lineOffset(text: CharSequence, line: Int): Int {
            var start = 0
            var l = line
            if (l < 0) return -1
            while (l > 0) {
                val nl = text.indexOf('\n', start)
                if (nl < 0) return -1
                start = nl + 1
                l--
            }
            return start
        }
    }
}
