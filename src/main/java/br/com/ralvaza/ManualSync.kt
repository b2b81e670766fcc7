/*
 * Pure helpers behind the manual sync button: which destinations to sync, and when a Git result
 * earns a detailed toast.
 */
package br.com.ralvaza

// Resolução pura do botão de sincronização manual, fora da Activity.
object ManualSync {
    // Ordem fixa Git → Nuvem; `only` restringe a um destino vinculado.
    // Vazia = nada a enviar.
    fun targets(gitRepo: Boolean, cloudLinked: Boolean, only: SyncKind? = null): List<SyncKind> =
        buildList {
            // For example, both true with only = Cloud gives [Cloud].
            if (gitRepo) add(SyncKind.Git)
            if (cloudLinked) add(SyncKind.Cloud)
        }.filter { only == null || it == only }

    // Toast detalhado só quando há algo a dizer: envio real ou erro.
    // `deferred` não conta como erro.
    fun tellGit(r: SyncResult) = r.copies.isNotEmpty() || (!r.ok && r.errorCode != "deferred")
}
