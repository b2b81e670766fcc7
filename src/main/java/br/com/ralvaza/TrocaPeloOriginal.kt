package br.com.ralvaza

/** Sai da tela atual e abre [rel] no lugar dela (por exemplo, o original de uma cópia). */
fun trocaPeloOriginal(voltar: () -> Unit, activity: MainActivity, vault: Vault?, rel: String, ir: (Screen) -> Unit) {
    voltar()
    abrirArquivo(vault, activity, rel, ir)
}
