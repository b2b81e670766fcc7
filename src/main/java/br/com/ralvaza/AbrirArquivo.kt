package br.com.ralvaza

/**
 * Abre um arquivo do cofre no visualizador do seu tipo; sem visualizador, oferece o arquivo a
 * outro app. Um caminho que não existe mais vira um aviso.
 */
fun abrirArquivo(vault: Vault?, activity: MainActivity, rel: String, ir: (Screen) -> Unit) {
    val tela = screenFor(rel)
    if (tela != null) {
        ir(tela)
        return
    }
    val f = vault?.file(rel)
    if (f == null) activity.toast(activity.getString(R.string.cannot_show))
    else openWith(activity, f)
}
