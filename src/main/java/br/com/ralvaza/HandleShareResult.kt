/*
 * Routes a shared item into the vault: a daily line becomes a bullet line captured into today's note,
 * and a new note is written under a free name and then linked from today's note. On success rev is
 * bumped and the result name goes to pedido; any failure shows a toast.
 */
package br.com.ralvaza

suspend fun MainActivity.handleShareResult(target: ShareRules.Target, vault: Vault) {
    runCatching {
        when (target) {
            is ShareRules.Daily -> {
                ExternalEdits.intoToday(vault) {
                    val fim = "- ${target.line}"
                    vault.capture(fim)
                }
                "*hoje"
            }
            is ShareRules.NewNote -> {
                val name = target.name
                val files = vault.root.list()?.toList() ?: emptyList()
                // Picks a base name not already taken by the root's files; a null listing counts
                // as an empty folder.
                val base = NoteName.free(name, "md", files)
                val file = "$base.md"
                vault.write(file, target.text + "\n", "")
                // Regista-se na nota de hoje depois de existir no disco.
                ExternalEdits.intoToday(vault) {
                    vault.capture("* Nova nota ([[$base]])")
                }
                Recents.add(this@handleShareResult, vault.id, file)
                file
            }
        }
    }.onSuccess { nome ->
        rev.intValue++
        pedido.value = nome
    }.onFailure { toast(it.message) }
}
