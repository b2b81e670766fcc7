package br.com.ralvaza

import android.content.Context

// Lê os itens na lixeira da nuvem.
internal suspend fun loadCloudTrash(
    context: Context,
    vault: Vault
): CloudTrash = Cloud.trash(context, vault.root)
