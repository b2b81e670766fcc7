package br.com.ralvaza

/**
 * Abre uma pasta do cofre: as pastas-pacote (quadro .lnt, caderno .lnb, tabela .lnd) abrem no
 * seu editor; as demais, na lista de pastas.
 */
fun abrirPasta(rel: String, ir: (Screen) -> Unit) {
    val pacote = screenFor(rel)?.takeIf { it is Screen.Board || it is Screen.Notebook || it is Screen.TableDoc }
    ir(pacote ?: Screen.Folder(rel))
}
