package br.com.ralvaza

import android.content.Context

/** A pasta raiz deste cofre está vinculada à nuvem? */
internal suspend fun firstFolderLinked(context: Context, vault: Vault): Boolean =
    Cloud.folderState(context, vault.root).linked
