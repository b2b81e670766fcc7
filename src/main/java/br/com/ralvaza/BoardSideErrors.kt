/*
 * Shows in the board's snackbar the writes of this vault's notes that failed in the background
 * (NoteWrites.failures), so a failed save made elsewhere is not lost in silence while the board is
 * open. Each failure is shown once, as long as it stays in the failures map.
 */
package br.com.ralvaza

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun BoardSideErrors(vault: Vault, snack: SnackbarHostState) {
    val ctx = LocalContext.current
    LaunchedEffect(vault, snack) {
        // Write keys are absolute paths (Vault.writeKey), so this vault's keys start with its root.
        val raiz = vault.root.path + "/"
        var vistas = emptySet<String>()
        NoteWrites.failures.collect { falhas ->
            val desta = falhas.filterKeys { it.startsWith(raiz) }
            for ((chave, erro) in desta) {
                if (chave in vistas) continue
                snack.showSnackbar(chave.removePrefix(raiz) + ": " + coreErrorText(ctx, erro))
            }
            vistas = desta.keys
        }
    }
}
